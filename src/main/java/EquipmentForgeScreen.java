/*
 * Runs a village screen that hosts shops, a forge, an inn, quests and scripted scenes on top of
 * GameMenu. Keys reach handleVillageKey, which turns each press into a numeric command code
 * through queueCommand, chosen by state and then by frame. render advances timers, can queue codes
 * itself once a delay runs out, draws the current view and then calls handleMenuAction.
 * handleMenuAction runs the code held in pendingCommand, changes state and frame, edits gold and
 * the four parallel bag vectors in GameState, and usually clears the code with queueCommand(999,
 * true). Fields such as forgeMode, focusIndex, pickIndexes, slotLabels and materialList are
 * written by the actions and read by the draw helpers.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

/**
 * The shown code dispatches keys first on state, then on subState. Each key is answered by queuing
 * a numeric code through queueCommand, always with false.
 */
public final class EquipmentForgeScreen extends GameMenu {

    private int[] costs = { 0, 0 };
    private short cursor1 = 0;
    private int it = 0;
    private int[] gemIds = { 0, 0 };
    private int r = 0;
    /**
     * Upper bound for sellCount while frame 154 is stepping a quantity. Action 25 sets it to 1 for
     * loaded ids up to 1599 and to the bag[1] stack count for higher ids, and action 27 compares
     * sellCount to it to decide between a partial and a full sale.
     */
    private int sellLimit;
    /**
     * Selects which forge job is open. 0 enhances equipment (action 35), 1 enhances gems (action
     * 37), 2 inlays a gem into a weapon (action 39) and 3 crafts from a recipe list (action 41).
     * Key routing, cost rules, the rollForge phase and the dialog captions all branch on it.
     */
    private int forgeMode = 0;
    private short[] damageTable;
    /**
     * Outcome of the last rollForge call. Actions 57, 59 and 63 branch on it. Action 69 sets it to
     * true itself. drawForgeResult prints the item label only while it is true.
     */
    private boolean succeeded;
    /**
     * Makes the kind-9014 check in findNearbyNpc run once per screen instance. It is set after the
     * first check whether or not the story flag started the script.
     */
    private boolean tutorialChecked = false;
    /**
     * In forge modes 0 to 2 this is the pick row under the cursor, 0 for the target and 1 for the
     * material. In recipe mode 3 it is the visible row 0 to 3 of the recipe list. Many draws index
     * slotLabels and pickIcons with it, so it must stay inside those arrays.
     */
    private short focusIndex = 0;
    /**
     * Slot of the cursor inside the seven visible slots of the first item row. moveSelection
     * writes it together with itemScroll, and selectedIndex becomes their sum.
     */
    private short itemCursor = 0;
    /**
     * Cursor state passed to moveSelection for secondItemIds.
     */
    private short secondItemCursor = 0;
    /**
     * Caption shown by drawForgeResult. Actions 57, 59, 63 and 69 set it to their success or
     * failure text.
     */
    private String resultText;

    /**
     * Toggle for the lower half of drawCraftPanel: 0 shows the item details and 1 the material
     * list. Action 41 resets it to 0 and key0 flips it.
     */
    private int craftView = 0;
    /**
     * Row counter reused by drawCraftPanel while it lays out the four visible recipe rows.
     */
    private int rowIndex = 0;
    /**
     * Highlighted row of the frame-103 menu. The bound passed to cycleDown and cycleUp is the last
     * row index: 2 in the shops, 4 in the forge and 3 in the inn, which matches the 3, 5 and 4
     * rows the draw code prints.
     */
    private int menuRow = 0;
    private int repeatCount = 0;

    /**
     * Row of seven shorts that loadRecipe reads for the selected recipe. Action 67 compares its
     * amounts with ownedAmounts, and action 69 counts those amounts down to zero while it consumes
     * materials.
     */
    private short[] materialList;
    /**
     * Display name for each recipe material, in the same order as the pairs in materialList.
     * Filled by loadRecipe from the item name files.
     */
    private String[] materialNames;
    /**
     * Per-material totals, summed over every bag row whose id matches. The array has three
     * entries, so at most three materials can be counted.
     */
    private short[] ownedAmounts;
    private int[] counters;
    /**
     * Per-row text. In forge modes 0 to 2 it holds the two pick labels. In mode 3 it holds the
     * names of the four recipe rows on screen.
     */
    private String[] slotLabels;
    /**
     * Left and right arrow images that drawQuantityArrows places on either side of a quantity.
     */
    private Image []quantityArrows;
    private Image []buttonIcons;
    private Image []itemIcons;
    /**
     * Pair of captions indexed by craftView. Action 41 loads them and action 51 drops them.
     */
    private Image []viewToggleImages;

    /**
     * Stores the canvas and the screen origin that every panel offset is added to. Nothing else is
     * loaded until a command runs.
     */
    public EquipmentForgeScreen(GameCanvas canvas, int offsetX, int offsetY) {
        this.canvas = canvas;
        this.originX = offsetX;
        this.originY = offsetY;
    }

    // Key handling. Codes: -1 up, -2 down, -3 left, -4 right, -5 select, -6/-7 soft keys.
    // Yes/no dialogs: key1 or select on choice 0 confirms, key3, -7 or select on choice 1 declines.
    public final void handleVillageKey(int key) {
        // Keys are dropped while a transition is outstanding: 999 in both pendingCommand and
        // currentState means nothing is queued. A key pressed between queueCommand and its
        // processing does nothing.
        if (keysEnabled && pendingCommand == 999 && currentState == 999) {
            // While the pause menu is up, every key is sent to handlePauseKey at the bottom of
            // this method instead.
            if (!canvas.pauseRequested) {
                // playState is free walking. Soft key -6 queues 3, which calls returnToTitle, and
                // -7 queues 995, which opens the pause menu.
                if (state == playState) {
                    if (key == -6) {
                        queueCommand(3, false);
                        return;
                    }
                    if (key == -7) {
                        queueCommand(995, false);
                        return;
                    }
                    // Directions, keys 2/4/6/8, 35, 42 and key0 skip this block and reach
                    // moveActor below.
                    if (key != -1 && key != -2 && key != -3 && key != -4
                            && key != canvas.key2 && key != canvas.key4 && key != canvas.key6 && key != canvas.key8
                            && key != 35 && key != 42 && key != canvas.key0) {
                        if (key != -5 && key != canvas.key5) {
                            // The corner digits are kept in commandKey so that state 131 can tell
                            // which one was pressed.
                            if (key == canvas.key1 || key == canvas.key3 || key == canvas.key7 || key == canvas.key9) {
                                commandKey = key;
                                queueCommand(131, false);
                            }
                        } else if (GameState.npcIndex != -1) {
                            if (actors[GameState.npcIndex].type != 0 && actors[GameState.npcIndex].type != 15) {
                                if (actors[GameState.npcIndex].type != 1 && actors[GameState.npcIndex].type != 2
                                        && actors[GameState.npcIndex].type != 4
                                        && actors[GameState.npcIndex].type != 16 && actors[GameState.npcIndex].type != 17) {
                                    if (actors[GameState.npcIndex].type == 5) {
                                        queueCommand(33, false);
                                    } else if (actors[GameState.npcIndex].type == 6) {
                                        queueCommand(31, false);
                                    } else if (actors[GameState.npcIndex].chatId != -1 && actors[GameState.npcIndex].chatId != -2) {
                                        queueCommand(105, false);
                                    } else if (actors[GameState.npcIndex].questId != -1) {
                                        queueCommand(96, false);
                                    } else if (actors[GameState.npcIndex].type != 14) {
                                        queueCommand(101, false);
                                    }
                                } else {
                                    queueCommand(5, false);
                                }
                            } else {
                                queueCommand(7, false);
                            }
                        } else if (portalPos[0] != -1 && portalPos[1] != -1
                                && actors[0].position[0] >= basePos[0] + portalPos[0]
                                && actors[0].position[0] <= basePos[0] + portalPos[0] + 36
                                && actors[0].position[1] >= basePos[1] + portalPos[1]
                                && actors[0].position[1] <= basePos[1] + portalPos[1] + 36) {
                            queueCommand(113, false);
                        }
                        // an action was started: stop the player
                        if (pendingCommand == 7 || pendingCommand == 5 || pendingCommand == 33 || pendingCommand == 31
                                || pendingCommand == 105 || pendingCommand == 96 || pendingCommand == 101
                                || pendingCommand == 113 || pendingCommand == 131) {
                            // Held directions are cleared and the player is set idle, so the actor
                            // is not still walking when the queued screen opens.
                            clearHeldDirections();
                            actors[0].action = idleAction;
                            actors[0].actionStep = 0;
                        }
                        // Keys that reach this block never move the actor, even when none of the
                        // tests above queued anything.
                        return;
                    }
                    // moveActor receives the directions and the other keys excluded above.
                    moveActor(0, key);
                    return;
                }

                // States 3 and 4 share one key map. The frame tells which sub-screen of the shop
                // is showing.
                if (state == 3 || state == 4) {
                    // Frame 103 is the three-row shop menu. Its rows queue 9 (load the store
                    // list), 11 (load the bag for selling) and 97 (talk to the keeper), and -7
                    // closes the shop with 23.
                    if (frame == 103) {
                        if (key == -7) {
                            queueCommand(23, false);
                            return;
                        }
                        if (key == -1 || key == canvas.key2) {
                            menuRow = GameCanvas.cycleDown(menuRow, 2);
                            return;
                        }
                        if (key == -2 || key == canvas.key8) {
                            menuRow = GameCanvas.cycleUp(menuRow, 2);
                            return;
                        }
                        if (key == -5 || key == canvas.key5) {
                            if (menuRow == 0) {
                                queueCommand(9, false);
                                return;
                            }
                            if (menuRow == 1) {
                                queueCommand(11, false);
                                return;
                            }
                            if (menuRow == 2) {
                                queueCommand(97, false);
                                return;
                            }
                        }
                        return;
                    }
                    // Quest detail, notice and talk frames reuse the shared handlers, so those
                    // keys behave the same in every shop state.
                    if (frame == 7 || frame == 162) {
                        handleQuestDetailKey(key);
                        return;
                    }
                    if (frame == 114 || frame == 136 || frame == 135) {
                        handleNoticeKey(key);
                        return;
                    }
                    if (frame == 134) {
                        handleTalkKey(key);
                        return;
                    }
                    if (frame == 161) {
                        // Only select, 2/8, up/down and -7 are forwarded to handleQuestListKey. Other
                        // keys are dropped here, not passed on with the rest.
                        if (key == -5 || key == canvas.key5 || key == canvas.key8
                                || key == -2 || key == canvas.key2 || key == -1 || key == -7) {
                            handleQuestListKey(key);
                        }
                        return;
                    }
                    // Frame 500 is an alert that only select dismisses, with code 93. render
                    // queues the same code after the alert delay.
                    if (frame == 500) {
                        if (key == -5 || key == canvas.key5) {
                            queueCommand(93, false);
                        }
                        return;
                    }
                    if (frame == 104) {
                        if (key == -7) {
                            queueCommand(15, false);
                            return;
                        }
                        // Directions go to 13 with the key kept in commandKey, as in subState 105.
                        // Select queues 17 here but 25 there.
                        if (key == -1 || key == -2 || key == -3 || key == -4
                                || key == canvas.key2 || key == canvas.key4 || key == canvas.key6 || key == canvas.key8) {
                            commandKey = key;
                            queueCommand(13, false);
                            return;
                        }
                        if (key == -5 || key == canvas.key5) {
                            queueCommand(17, false);
                        }
                        return;
                    }
                    if (frame == 106 || frame == 158) {
                        // && binds tighter than ||, so key1 confirms whatever confirmIndex holds.
                        // Select confirms only while choice 0 is highlighted. 106 queues 19, and
                        // 158 queues 141.
                        if (key == canvas.key1 || (key == -5 || key == canvas.key5) && confirmIndex == 0) {
                            if (frame == 106) {
                                queueCommand(19, false);
                                return;
                            }
                            queueCommand(141, false);
                            return;
                        }
                        if (key == canvas.key3 || key == -7 || (key == -5 || key == canvas.key5) && confirmIndex == 1) {
                            queueCommand(21, false);
                            return;
                        }
                        // Left and right toggle the highlighted answer. With bound 1, confirmIndex
                        // only takes the values 0 and 1.
                        if (key == -3 || key == canvas.key4) {
                            confirmIndex = GameCanvas.cycleDown(confirmIndex, 1);
                            return;
                        }
                        if (key == -4 || key == canvas.key6) {
                            confirmIndex = GameCanvas.cycleUp(confirmIndex, 1);
                        }
                        return;
                    }
                    if (frame == 153) {
                        if (key == -1 || key == canvas.key2 || key == -2 || key == canvas.key8
                                || key == -3 || key == canvas.key4 || key == -4 || key == canvas.key6) {
                            // Every direction key goes to stepQuantity, with quantity bounded by 99.
                            buyCount = stepQuantity(key, buyCount, maxStack);
                            return;
                        }
                        // Select goes on to the purchase confirmation (action 18 sets frame 106),
                        // and -7 returns to the list with 21.
                        if (key == -5 || key == canvas.key5) {
                            queueCommand(18, false);
                            return;
                        }
                        if (key == -7) {
                            queueCommand(21, false);
                        }
                        return;
                    }
                    // 155 and 165 follow a purchase. Any of the three keys returns to the buy list
                    // through 20.
                    if (frame == 155 || frame == 165) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            queueCommand(20, false);
                        }
                        return;
                    }
                    if (frame == 107) {
                        if (key == -5 || key == canvas.key5) {
                            queueCommand(21, false);
                        }
                        return;
                    }
                    // Frame 105 is the sell list. Directions queue 13 to move the cursor, and
                    // select queues 25, which checks whether the row may be sold.
                    if (frame == 105) {
                        if (key == -7) {
                            queueCommand(15, false);
                            return;
                        }
                        if (key == -1 || key == -2 || key == -3 || key == -4
                                || key == canvas.key2 || key == canvas.key4 || key == canvas.key6 || key == canvas.key8) {
                            commandKey = key;
                            queueCommand(13, false);
                            return;
                        }
                        if (key == -5 || key == canvas.key5) {
                            queueCommand(25, false);
                        }
                        return;
                    }
                    // Frame 108 confirms a sale. Yes queues 27, which pays and updates the bag,
                    // and no queues 29 to go back to the list.
                    if (frame == 108) {
                        if (key == canvas.key1 || (key == -5 || key == canvas.key5) && confirmIndex == 0) {
                            queueCommand(27, false);
                            return;
                        }
                        if (key == canvas.key3 || key == -7 || (key == -5 || key == canvas.key5) && confirmIndex == 1) {
                            queueCommand(29, false);
                            return;
                        }
                        if (key == -3 || key == canvas.key4) {
                            confirmIndex = GameCanvas.cycleDown(confirmIndex, 1);
                            return;
                        }
                        if (key == -4 || key == canvas.key6) {
                            confirmIndex = GameCanvas.cycleUp(confirmIndex, 1);
                        }
                        return;
                    }
                    if (frame == 154) {
                        if (key == -1 || key == canvas.key2 || key == -2 || key == canvas.key8
                                || key == -3 || key == canvas.key4 || key == -4 || key == canvas.key6) {
                            // Same stepping as subState 153, but sellCount is bounded by sellLimit
                            // instead of 99.
                            sellCount = stepQuantity(key, sellCount, sellLimit);
                            return;
                        }
                        // Select returns to confirmation frame 108 through action 26, and -7 goes
                        // back to the list.
                        if (key == -5 || key == canvas.key5) {
                            queueCommand(26, false);
                            return;
                        }
                        if (key == -7) {
                            queueCommand(29, false);
                        }
                        return;
                    }
                    if (frame == 109) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            queueCommand(29, false);
                        }
                        return;
                    }
                    // Frame 156 follows a sale. Action 28 recomputes the row total before the list
                    // is shown again.
                    if (frame == 156) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            queueCommand(28, false);
                        }
                        return;
                    }
                    // Frame 201 is a script box shown inside a shop, and select pages it with 110.
                    if (frame == 201) {
                        if (key == -5 || key == canvas.key5) {
                            queueCommand(110, false);
                        }
                        return;
                    }
                    // Frame 166 is the notice shown once by action 9. Select continues to the list
                    // with 10, and -7 closes the list with 15.
                    if (frame == 166) {
                        if (key == -5 || key == canvas.key5) {
                            queueCommand(10, false);
                            return;
                        }
                        if (key == -7) {
                            queueCommand(15, false);
                        }
                    }
                    return;
                }

                // State 5 is the forge. Frame 110 picks two items, frame 113 lists recipes, and
                // the other frames are its alerts, confirmations, progress bar and result.
                if (state == 5) {
                    if (frame == 103) {
                        if (key == -7) {
                            queueCommand(23, false);
                            return;
                        }
                        // The forge menu has five rows, so the bound is 4.
                        if (key == -1 || key == canvas.key2) {
                            menuRow = GameCanvas.cycleDown(menuRow, 4);
                            return;
                        }
                        if (key == -2 || key == canvas.key8) {
                            menuRow = GameCanvas.cycleUp(menuRow, 4);
                            return;
                        }
                        if (key == -5 || key == canvas.key5) {
                            // attributeCount maps menuRow 0..3 to 35, 37, 39 and 41. It is assigned
                            // before the index-4 test, so it holds 43 when 97 is queued instead.
                            attributeCount = 35 + (menuRow << 1);
                            if (menuRow == 4) {
                                queueCommand(97, false);
                                return;
                            }
                            queueCommand(attributeCount, false);
                        }
                        return;
                    }
                    // Frame 110 is the two-pick screen. Up/down switch between the picks (61),
                    // left/right move along the item row (45), select records the pick (47), key1
                    // tries to start the job (49), and key3 or -7 leave (51).
                    if (frame == 110) {
                        if (key == -1 || key == canvas.key2 || key == -2 || key == canvas.key8) {
                            commandKey = key;
                            queueCommand(61, false);
                            return;
                        }
                        if (key == -3 || key == canvas.key4 || key == -4 || key == canvas.key6) {
                            commandKey = key;
                            queueCommand(45, false);
                            return;
                        }
                        if (key == -5 || key == canvas.key5) {
                            queueCommand(47, false);
                            return;
                        }
                        if (key == canvas.key1) {
                            queueCommand(49, false);
                            return;
                        }
                        if (key == canvas.key3 || key == -7) {
                            queueCommand(51, false);
                        }
                        return;
                    }
                    // Frame 115 is an alert over the pick screen, and 53 returns to the screen
                    // underneath.
                    if (frame == 115) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            queueCommand(53, false);
                        }
                        return;
                    }
                    // 116 confirms a two-pick job and 121 a recipe craft. Yes starts the progress
                    // bar with 55, and no goes back with 53.
                    if (frame == 116 || frame == 121) {
                        if (key == canvas.key1 || (key == -5 || key == canvas.key5) && confirmIndex == 0) {
                            queueCommand(55, false);
                            return;
                        }
                        if (key == canvas.key3 || key == -7 || (key == -5 || key == canvas.key5) && confirmIndex == 1) {
                            queueCommand(53, false);
                            return;
                        }
                        if (key == -3 || key == canvas.key4) {
                            confirmIndex = GameCanvas.cycleDown(confirmIndex, 1);
                            return;
                        }
                        if (key == -4 || key == canvas.key6) {
                            confirmIndex = GameCanvas.cycleUp(confirmIndex, 1);
                        }
                        return;
                    }
                    if (frame == 118) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            // mode 0, 1 and 2 return to 35, 37 and 39, the same codes attributeCount
                            // takes for menuRow 0..2. Any other mode leaves the key unanswered.
                            if (forgeMode == 0) {
                                queueCommand(35, false);
                                return;
                            }
                            if (forgeMode == 1) {
                                queueCommand(37, false);
                                return;
                            }
                            if (forgeMode == 2) {
                                queueCommand(39, false);
                                return;
                            }
                        }
                        return;
                    }
                    // Frame 119 is the alert for an empty pick list. Any key closes the forge view
                    // through 51, and render does the same after the delay.
                    if (frame == 119) {
                        queueCommand(51, false);
                        return;
                    }
                    if (frame == 113) {
                        if (key == canvas.key0) {
                            // With bound 1, key0 flips craftView between 0 and 1 on each press.
                            craftView = GameCanvas.cycleDown(craftView, 1);
                            return;
                        }
                        // Up/down on the recipe list queue 65 with the key kept in commandKey, and
                        // select queues 67, which checks the materials.
                        if (key == -1 || key == canvas.key2 || key == -2 || key == canvas.key8) {
                            commandKey = key;
                            queueCommand(65, false);
                            return;
                        }
                        if (key == -5 || key == canvas.key5) {
                            queueCommand(67, false);
                            return;
                        }
                        if (key == -7) {
                            queueCommand(51, false);
                        }
                        return;
                    }
                    // Frame 120 is the missing-materials or full-bag alert, and 73 returns to the
                    // recipe list.
                    if (frame == 120) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            queueCommand(73, false);
                        }
                        return;
                    }
                    // Frame 123 is the craft result. Action 71 reloads the recipe, because action
                    // 69 used up materialList.
                    if (frame == 123) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            queueCommand(71, false);
                        }
                        return;
                    }
                    if (frame == 7 || frame == 162) {
                        handleQuestDetailKey(key);
                        return;
                    }
                    if (frame == 114 || frame == 136 || frame == 135) {
                        handleNoticeKey(key);
                        return;
                    }
                    if (frame == 134) {
                        handleTalkKey(key);
                        return;
                    }
                    if (frame == 161) {
                        if (key == -5 || key == canvas.key5 || key == canvas.key8
                                || key == -2 || key == canvas.key2 || key == -1 || key == -7) {
                            handleQuestListKey(key);
                        }
                        return;
                    }
                    if (frame == 500) {
                        if (key == -5 || key == canvas.key5) {
                            queueCommand(93, false);
                        }
                    }
                    return;
                }

                // State 6 is the inn. Its four menu rows queue 75 (save-point prompt), 81 (paid
                // recovery), 41 (recipe crafting, shared with the forge) and 97 (talk).
                if (state == 6) {
                    if (frame == 103) {
                        if (key == -7) {
                            queueCommand(23, false);
                            return;
                        }
                        if (key == -1 || key == canvas.key2) {
                            menuRow = GameCanvas.cycleDown(menuRow, 3);
                            return;
                        }
                        if (key == -2 || key == canvas.key8) {
                            menuRow = GameCanvas.cycleUp(menuRow, 3);
                            return;
                        }
                        if (key == -5 || key == canvas.key5) {
                            if (menuRow == 0) {
                                queueCommand(75, false);
                                return;
                            }
                            if (menuRow == 1) {
                                queueCommand(81, false);
                                return;
                            }
                            if (menuRow == 2) {
                                queueCommand(41, false);
                                return;
                            }
                            if (menuRow == 3) {
                                queueCommand(97, false);
                                return;
                            }
                        }
                        return;
                    }
                    // Frame 124 is the save-point question. Yes queues 79, which records the
                    // current map in savePointMap, and no queues 77 back to the menu.
                    if (frame == 124) {
                        if (key == canvas.key1 || (key == -5 || key == canvas.key5) && confirmIndex == 0) {
                            queueCommand(79, false);
                            return;
                        }
                        if (key == canvas.key3 || key == -7 || (key == -5 || key == canvas.key5) && confirmIndex == 1) {
                            queueCommand(77, false);
                            return;
                        }
                        if (key == -3 || key == canvas.key4) {
                            confirmIndex = GameCanvas.cycleDown(confirmIndex, 1);
                            return;
                        }
                        if (key == -4 || key == canvas.key6) {
                            confirmIndex = GameCanvas.cycleUp(confirmIndex, 1);
                        }
                        return;
                    }
                    // Only -5 answers here, not key5. render also queues 80 once alertTimer passes
                    // 20.
                    if (frame == 125) {
                        if (key == -5) {
                            queueCommand(80, false);
                        }
                        return;
                    }
                    // Frame 126 asks whether to pay for recovery. Yes queues 87, which checks
                    // gold, and no returns to the menu.
                    if (frame == 126) {
                        if (key == canvas.key1 || (key == -5 || key == canvas.key5) && confirmIndex == 0) {
                            queueCommand(87, false);
                            return;
                        }
                        if (key == canvas.key3 || key == -7 || (key == -5 || key == canvas.key5) && confirmIndex == 1) {
                            queueCommand(77, false);
                            return;
                        }
                        if (key == -3 || key == canvas.key4) {
                            confirmIndex = GameCanvas.cycleDown(confirmIndex, 1);
                            return;
                        }
                        if (key == -4 || key == canvas.key6) {
                            confirmIndex = GameCanvas.cycleUp(confirmIndex, 1);
                        }
                        return;
                    }
                    // 128 is the not-enough-gold alert and 129 the recovery message. Both go back
                    // to the inn menu.
                    if (frame == 128 || frame == 129) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            queueCommand(77, false);
                        }
                        return;
                    }
                    if (frame == 127) {
                        if (key == canvas.key0) {
                            // Same key map as subState 113 in state 5: key0 flips craftView,
                            // up/down queue 65, select queues 67, -7 queues 51.
                            craftView = GameCanvas.cycleDown(craftView, 1);
                            return;
                        }
                        if (key == -1 || key == canvas.key2 || key == -2 || key == canvas.key8) {
                            commandKey = key;
                            queueCommand(65, false);
                            return;
                        }
                        if (key == -5 || key == canvas.key5) {
                            queueCommand(67, false);
                            return;
                        }
                        if (key == -7) {
                            queueCommand(51, false);
                        }
                        return;
                    }
                    // Frame 131 is the inn's version of the crafting alert, and 73 returns to
                    // recipe frame 127.
                    if (frame == 131) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            queueCommand(73, false);
                        }
                        return;
                    }
                    // Frame 130 confirms an inn craft and uses the same codes as forge frames 116
                    // and 121.
                    if (frame == 130) {
                        if (key == canvas.key1 || (key == -5 || key == canvas.key5) && confirmIndex == 0) {
                            queueCommand(55, false);
                            return;
                        }
                        if (key == canvas.key3 || key == -7 || (key == -5 || key == canvas.key5) && confirmIndex == 1) {
                            queueCommand(53, false);
                            return;
                        }
                        if (key == -3 || key == canvas.key4) {
                            confirmIndex = GameCanvas.cycleDown(confirmIndex, 1);
                            return;
                        }
                        if (key == -4 || key == canvas.key6) {
                            confirmIndex = GameCanvas.cycleUp(confirmIndex, 1);
                        }
                        return;
                    }
                    // Frame 133 is the inn craft result. Action 71 reloads the recipe and shows
                    // frame 127 again.
                    if (frame == 133) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            queueCommand(71, false);
                        }
                        return;
                    }
                    if (frame == 7 || frame == 162) {
                        handleQuestDetailKey(key);
                        return;
                    }
                    if (frame == 114 || frame == 136 || frame == 135) {
                        handleNoticeKey(key);
                        return;
                    }
                    if (frame == 134) {
                        handleTalkKey(key);
                        return;
                    }
                    if (frame == 161) {
                        if (key == -5 || key == canvas.key5 || key == canvas.key8
                                || key == -2 || key == canvas.key2 || key == -1 || key == -7) {
                            handleQuestListKey(key);
                        }
                        return;
                    }
                    if (frame == 500) {
                        if (key == -5 || key == canvas.key5) {
                            queueCommand(93, false);
                        }
                    }
                    return;
                }

                if (state == 7 || state == 162) {
                    if (frame == 7 || frame == 162) {
                        if (key == -1 || key == canvas.key2) {
                            // The list scroll clamps at 0 and detailScrollMax rather than wrapping
                            // as the menus do.
                            if (detailScroll > 0) {
                                detailScroll--;
                            }
                            return;
                        }
                        if (key == -2 || key == canvas.key8) {
                            if (detailScroll < detailScrollMax) {
                                detailScroll++;
                            }
                            return;
                        }
                        // key1 accepts the quest. Frame 7 (a single offered quest) queues 89, and
                        // frame 162 (a quest picked from a list) queues 1005.
                        if (key == canvas.key1) {
                            if (frame == 7) {
                                queueCommand(89, false);
                                return;
                            }
                            queueCommand(1005, false);
                            return;
                        }
                        // key3 or -7 decline. Frame 7 queues 91 to close the view. Frame 162
                        // queues 1003, which closes the view or returns to the list.
                        if (key == canvas.key3 || key == -7) {
                            if (frame == 7) {
                                queueCommand(91, false);
                                return;
                            }
                            queueCommand(1003, false);
                        }
                        return;
                    }
                    if (frame == 500) {
                        if (key == -5 || key == canvas.key5) {
                            queueCommand(93, false);
                        }
                    }
                    return;
                }

                // Notice states close with 103, which goes back to play or starts a cutscene if
                // cutsceneActive is set.
                if (state == 114 || state == 136 || state == 135) {
                    if (key == -5 || key == canvas.key5 || key == -7) {
                        queueCommand(103, false);
                    }
                    return;
                }

                if (state == 134) {
                    if (frame == 201) {
                        if (key == -5 || key == canvas.key5) {
                            queueCommand(110, false);
                        }
                        return;
                    }
                    // select pages through the event text; the last page triggers the event
                    if (key == -5 || key == canvas.key5) {
                        // canvas.scrollPage serves as the page counter. On reaching scrollPageCount it
                        // is stepped back by one before the event fires. So with scrollPageCount
                        // 5 and the counter at 4, a press takes it to 5, sets it back to 4, then
                        // queues 108 if prepareHandIn returns true or 107 if not.
                        canvas.scrollPage++;
                        if (canvas.scrollPage == canvas.scrollPageCount) {
                            canvas.scrollPage--;
                            if (prepareHandIn(GameState.npcIndex)) {
                                queueCommand(108, false);
                                return;
                            }
                            queueCommand(107, false);
                        }
                    }
                    return;
                }

                // State 8 is the door shop. Up/down wrap shopCursor within shopSize, and select
                // queues 902 to confirm when gold covers itemPrices[shopCursor], or 903 for an
                // alert.
                if (state == 8) {
                    if (key == -7) {
                        queueCommand(115, false);
                        return;
                    }
                    if (key == -1 || key == canvas.key2) {
                        shopCursor = GameCanvas.cycleDown(shopCursor, shopSize);
                        return;
                    }
                    if (key == -2 || key == canvas.key8) {
                        shopCursor = GameCanvas.cycleUp(shopCursor, shopSize);
                        return;
                    }
                    if (key == -5 || key == canvas.key5) {
                        // Example: 120 gold and a price of 150 give -30, so 903 is queued and no
                        // purchase is flagged.
                        if (GameState.gold - itemPrices[shopCursor] >= 0) {
                            GameState.purchasePending = true;
                            queueCommand(902, false);
                            return;
                        }
                        queueCommand(903, false);
                    }
                    return;
                }

                // State 157 confirms a door-shop purchase. The gold is taken here in the key
                // handler, before 899 starts the tile wipe.
                if (state == 157) {
                    if (key == canvas.key1 || (key == -5 || key == canvas.key5) && confirmIndex == 0) {
                        GameState.gold -= itemPrices[shopCursor];
                        queueCommand(899, false);
                        return;
                    }
                    if (key == canvas.key3 || key == -7 || (key == -5 || key == canvas.key5) && confirmIndex == 1) {
                        queueCommand(905, false);
                        return;
                    }
                    if (key == -3 || key == canvas.key4) {
                        confirmIndex = GameCanvas.cycleDown(confirmIndex, 1);
                        return;
                    }
                    if (key == -4 || key == canvas.key6) {
                        confirmIndex = GameCanvas.cycleUp(confirmIndex, 1);
                    }
                    return;
                }

                // State 139 is the not-enough-gold alert of the door shop, and 905 returns to
                // play.
                if (state == 139) {
                    if (key == -5 || key == canvas.key5) {
                        queueCommand(905, false);
                    }
                    return;
                }

                // During the auto-scroll of script 2002 select is ignored. render queues 110
                // itself when the scroll reaches its last phase.
                if (state == 201) {
                    if ((key == -5 || key == canvas.key5) && scriptStep != 2002) {
                        queueCommand(110, false);
                    }
                    return;
                }

                // State 151 is the ending dialogue. Scripts 256 to 273 and 276 to 289 continue
                // with 119, script 274 loads the next map through 121, and script 290 starts the
                // thanks roll with 125.
                if (state == 151) {
                    if (key == -5 || key == canvas.key5) {
                        if (scriptStep >= 256 && scriptStep <= 273 || scriptStep >= 276 && scriptStep <= 289) {
                            queueCommand(119, false);
                            return;
                        }
                        if (scriptStep == 274) {
                            queueCommand(121, false);
                            return;
                        }
                        if (scriptStep == 290) {
                            queueCommand(125, false);
                            return;
                        }
                    }
                    return;
                }

                // State 141 is the area map. key0 or -7 close it with 909.
                if (state == 141) {
                    if (key == canvas.key0 || key == -7) {
                        queueCommand(909, false);
                    }
                    return;
                }

                // State 140 is the world map. Directions and key 42 queue 913 with the key kept in
                // commandKey, and -7 leaves with 915.
                if (state == 140) {
                    if (key == -7) {
                        queueCommand(915, false);
                        return;
                    }
                    if (key == -1 || key == canvas.key2 || key == -2 || key == canvas.key8
                            || key == -3 || key == canvas.key4 || key == -4 || key == canvas.key6
                            || key == 42) {
                        commandKey = key;
                        queueCommand(913, false);
                    }
                    return;
                }

                // In the credits (state 152) key 35 skips to 127. render queues the same code once
                // sceneFrame reaches sceneLength.
                if (state == 152) {
                    if (key == 35) {
                        queueCommand(127, false);
                    }
                    return;
                }

                if (state == 9) {
                    if (key == -5 || key == canvas.key5 || key == -7) {
                        // A queued action always closes with 129. Otherwise an actor amount of 0
                        // closes with 129 and any other amount leads to 1007. GameState.npcIndex
                        // indexes actors here.
                        if (savedCommand != 999) {
                            queueCommand(129, false);
                            return;
                        }
                        if (this.actors[GameState.npcIndex].questCount == 0) {
                            queueCommand(129, false);
                            return;
                        }
                        queueCommand(1007, false);
                    }
                    return;
                }

                // State 161 is the quest list. Only the keys listed are passed on.
                if (state == 161) {
                    if (key == -5 || key == canvas.key5 || key == canvas.key8
                            || key == -2 || key == canvas.key2 || key == -1 || key == -7) {
                        handleQuestListKey(key);
                    }
                    return;
                }

                // State 300 is an alert that select closes with 1009.
                if (state == 300) {
                    if (key == -5 || key == canvas.key5) {
                        queueCommand(1009, false);
                    }
                }
            } else {
                handlePauseKey(key);
            }
        }
    }

    /**
     * Frames counted while inn frame 163 is up. drawInnPanel paints that frame black, and render
     * queues 88 once the count reaches 10.
     */
    private int restFadeTimer = 0;

    // 方向键处理
    private void handleQuestDetailKey(int key) {
        // detailScroll is kept within 0..detailScrollMax.
        if (key == -1 || key == canvas.key2) { if (detailScroll > 0) { detailScroll--; } return; } // 上
        if (key == -2 || key == canvas.key8) { if (detailScroll < detailScrollMax) { detailScroll++; } return; } // 下
        // Same codes as the state 7/162 branch of handleVillageKey. Frame 7 accepts with 89, and
        // any other frame with 1005.
        if (key == canvas.key1) { if (frame == 7) queueCommand(89, false); else queueCommand(1005, false); return; } // 左
        if (key == canvas.key3 || key == -7) { if (frame == 7) queueCommand(91, false); else queueCommand(1003, false); } // 右
    }

    /**
     * Select and -7 both queue 99, which returns to menu frame 103. Both tests can match only
     * different keys, so a single press queues once.
     */
    private void handleNoticeKey(int key) {
        if (key == -5 || key == canvas.key5) queueCommand(99, false);           // 确认
        if (key == -7) queueCommand(99, false);                                 // 取消
    }

    // 每帧更新并绘制
    public final void render(Graphics g) {
        // graphics is kept on the instance, so every draw helper called below paints onto this
        // frame's Graphics.
        graphics = g; updateTimers();
        if (!canvas.pauseRequested) {
            // alertTimer counts up to 20 frames and is then held at 99. From then on, alert frames
            // that are still showing close themselves with the same codes their keys would queue.
            // Actions reset it to 0 whenever they show an alert.
            if (alertTimer < 20) alertTimer++; else {
                alertTimer = 99;
                // The auto-close only runs while nothing is queued, so it never replaces a command
                // a key has already queued.
                if (pendingCommand == 999) {
                    if (state == 5) {
                        if (frame == 115) queueCommand(53, false);
                        else if (frame == 120) queueCommand(73, false);
                        else if (frame == 119) queueCommand(51, false);
                        else if (frame == 500) queueCommand(93, false);
                        else if (frame == 135) queueCommand(99, false);
                    } else if (state == 6) {
                        if (frame == 131) queueCommand(73, false);
                        else if (frame == 128) queueCommand(77, false);
                        else if (frame == 500) queueCommand(93, false);
                        else if (frame == 135) queueCommand(99, false);
                        else if (frame == 125) queueCommand(80, false);
                    } else if (state == 3 || state == 4) {
                        if (frame == 155) queueCommand(20, false);
                        else if (frame == 107) queueCommand(21, false);
                        else if (frame == 156) queueCommand(28, false);
                        else if (frame == 109) queueCommand(29, false);
                        else if (frame == 500) queueCommand(93, false);
                        else if (frame == 135) queueCommand(99, false);
                    } else if (state == 139) queueCommand(905, false);
                    else if (state == 9) {
                        if (savedCommand != 999) queueCommand(129, false);
                        else {
                            if (actors[GameState.npcIndex].questCount == 0) queueCommand(129, false);
                            else queueCommand(1007, false);
                        }
                    } else if (state == 135) queueCommand(103, false);
                }
            }
            if (state == playState) {
                // bonusTick is pinned at 99 after 20 frames. That value turns on the name banner
                // in render.
                if (bonusTick < 20) bonusTick++; else bonusTick = 99;
            }
            // blinkFrame cycles 0 to 5 while a shop, forge or inn is open.
            if (state == 3 || state == 5 || state == 6 || state == 4) {
                if (blinkFrame < 5) blinkFrame++; else blinkFrame = 0;
            }
            if (state == 5) {
                if (frame == 117 || frame == 122) {
                    // When progressFrame reaches 29, forgeMode 0-3 picks the next state. Any other
                    // forgeMode value queues nothing.
                    progressFrame = GameCanvas.cycleUp(progressFrame, 29);
                    if (progressFrame == 29) { if (forgeMode == 0) queueCommand(57, false); else if (forgeMode == 1) queueCommand(59, false); else if (forgeMode == 2) queueCommand(63, false); else if (forgeMode == 3) queueCommand(69, false); }
                }
            } else if (state == 6) {
                // Frame 132 is the inn's craft progress bar. At 29 it always queues 69, the
                // crafting action.
                if (frame == 132) {
                    progressFrame = GameCanvas.cycleUp(progressFrame, 29);
                    if (progressFrame == 29) queueCommand(69, false);
                } else if (frame == 163) {
                    // restFadeTimer is not reset here, so once it reaches 10, state 88 is queued again on
                    // every following frame.
                    if (restFadeTimer < 10) restFadeTimer++; else queueCommand(88, false);
                }
            } else if (state == 150) {
                // State 150 plays a cutscene for the sceneLength frames set by action 103. After
                // that, scripts 254 and 275 continue with 119, and 251 to 253 end the cutscene
                // through 117, which reloads the map actors.
                if (sceneFrame < sceneLength) sceneFrame++;
                else {
                    if (scriptStep == 254) queueCommand(119, false);
                    else if (scriptStep == 275) { mapNameTimer = 99; queueCommand(119, false); }
                    else if (scriptStep >= 251 && scriptStep <= 253) queueCommand(117, false);
                }
            } else if (state == 152) {
                // The credits run for the sceneLength set by action 125, then 127 returns to play.
                if (sceneFrame < sceneLength) sceneFrame++; else queueCommand(127, false);
            } else if (state == 201 && scriptStep == 2002) {                                                       // 自动移动：按四个阶段依次滚动地图
                // Auto-scroll runs in four phases: 0 scrolls right, 1 up, 2 left, 3 down.
                // scrollPhase[0] is the current phase, wrapping from 3 to 0, and scrollPhase[1] is the
                // phase where the scroll stops. A finished phase falls through into the next block
                // in the same frame, so these blocks must stay in this order.
                int stepX = 0, stepY = 0; boolean scrolled = false;
                // Phase 0 moves the map right 8 px while basePos[0] is still negative. Java's
                // remainder keeps the sign of the dividend, so with basePos[0] = -49 the test -49
                // % 24 == -1 holds, tileStart[0] drops by one, and basePos[0] becomes -41.
                if (scrollPhase[0] == 0) {
                    if (basePos[0] + 8 < 0) {
                        scrolled = true; stepX = 8;
                        if (basePos[0] % 24 == -1 && tileStart[0] > 0) tileStart[0]--;
                        basePos[0] += 8;
                    } else { if (scrollPhase[0] == 3) scrollPhase[0] = 0; else scrollPhase[0]++; }
                }
                // Phase 1 moves the map up 8 px while it stays at or above mapBounds[3]. The tile
                // index advances when the offset reaches -17 mod 24, for example at -65, which
                // then becomes -73.
                if (scrollPhase[0] == 1) {
                    if (basePos[1] - 8 >= mapBounds[3]) {
                        scrolled = true; stepY = -8;
                        if (basePos[1] % 24 == -17 && tileStart[1] + tileCount[0] < mapSize[0]) tileStart[1]++;
                        basePos[1] -= 8;
                    } else {
                        if (scrollPhase[0] == 3) scrollPhase[0] = 0; else scrollPhase[0]++;
                        if (scrollPhase[0] == scrollPhase[1]) { scrolled = false; queueCommand(110, false); } // 到达目标阶段
                    }
                }
                // The pendingCommand test stops phase 2 from running in a frame where phase 1 has
                // already queued 110 to end the scroll.
                if (scrollPhase[0] == 2 && pendingCommand != 110) {
                    if (basePos[0] - 8 >= mapBounds[1]) {
                        scrolled = true; stepX = -8;
                        if (basePos[0] % 24 == -17 && tileStart[0] + tileCount[1] < mapSize[1]) tileStart[0]++;
                        basePos[0] -= 8;
                    } else { if (scrollPhase[0] == 3) scrollPhase[0] = 0; else scrollPhase[0]++; }
                }
                // Phase 3 moves the map down until basePos[1] reaches 0, using the mirror of the
                // tile rule in phase 0.
                if (scrollPhase[0] == 3) {
                    if (basePos[1] + 8 < 0) {
                        scrolled = true; stepY = 8;
                        if (basePos[1] % 24 == -1 && tileStart[1] > 0) tileStart[1]--;
                        basePos[1] += 8;
                    } else {
                        if (scrollPhase[0] == 3) scrollPhase[0] = 0; else scrollPhase[0]++;
                        if (scrollPhase[0] == scrollPhase[1]) { scrolled = false; queueCommand(110, false); } // 到达目标阶段
                    }
                }
                // Actors 0 through GameState.actorCounts[0] inclusive move by the same step as the map, so
                // they stay fixed to their tiles.
                if (scrolled) {
                    for (int i = 0; i < GameState.actorCounts[0] + 1; i++) {
                        actors[i].position[0] += stepX;
                        actors[i].position[1] += stepY;
                    }
                }
            }
        }
        // 执行调试
        System.out.println("GVillage_gFlag===" + state); System.out.println("gState==" + frame);
        // 调试结束
        if (state == startState) queueCommand(1, false);
        // Nothing is drawn in startState or in the credits state 152. The credits are drawn
        // further down on their own black background.
        if (state != startState && state != 152) {
            graphics.setColor(0);
            drawBackground();
            drawUpperTiles();
            // Actors are drawn after the depth sort, in the order held by drawOrder.
            sortActorsByY();
            drawActors();

            if (state == 150) drawScriptScene();
            drawStatusBar();
            if (state == 159) drawTileWipe(wipeStep);
            // 顶部显示当前角色名
            if (GameState.npcIndex != -1 && state == playState && !canvas.pauseRequested) {
                // bonusTick reaches 99 only after 20 frames of play, so the NPC name banner is
                // delayed after each return to walking.
                if (bonusTick == 99) {
                    if (mapNameTimer != 99) mapNameTimer = 99;
                    fillRect(0, 0, 38, GameCanvas.screenWidth, 20);
                    graphics.setColor(16777215);
                    // Anchor 17 is TOP|HCENTER, so the name is centred on the screen width.
                    graphics.drawString(actors[GameState.npcIndex].name, GameCanvas.screenWidth / 2, 39, 17);
                }
            }
            drawStatusPanel(0);
            drawTeleportPrompt();
            drawMpHint();
            if (state == playState) drawMapNameBanner();
        }
        if (state == playState) {
            stepActors(true, true, false);
            findNearbyNpc();
            // Standing in the 20 px exit square at basePos + exitPos leaves for the next map
            // (900, then 901 and enterMap), as in the field.
            if (exitPos[0] != -1 && pendingCommand == 999 && actors[0].position[0] >= basePos[0] + exitPos[0]
                    && actors[0].position[0] <= basePos[0] + exitPos[0] + 20 && actors[0].position[1] >= basePos[1] + exitPos[1]
                    && actors[0].position[1] <= basePos[1] + exitPos[1] + 20) {
                queueCommand(900, false);
            }
        }
        if (state == 3 || state == 4) {
            // (rowGap << 2) + rowGap is 5 * rowGap. For example, 3 pages give a box
            // height of 70 + 15 = 85.
            if (frame == 103) canvas.drawFramedBox(originX + 10, originY + 71, 155, 70 + ((canvas.rowGap << 2) + canvas.rowGap), 1);
            else if (frame != 114 && frame != 134 && frame != 500 && frame != 135 && frame != 136 && frame != 201 && frame != 161 && frame != 166) drawPanelFrame(0, 9);
            drawShopPanel(9);
        } else if (state == 5) {
            // rowGap << 3 is 8 * rowGap. For example, 3 pages give 106 + 24 = 130.
            if (frame == 103) canvas.drawFramedBox(originX + 10, originY + 56, 155, 106 + (canvas.rowGap << 3), 1);
            else if (frame != 119 && frame != 117 && frame != 118 && frame != 122 && frame != 123 && frame != 114 && frame != 134 && frame != 500 && frame != 135 && frame != 136 && frame != 201 && frame != 161) drawPanelFrame(0, 1);
            drawForgeScene(1);
            // The help icon is left out on the same full-screen and dialog frames that skip the
            // panel frame.
            if (frame != 119 && frame != 117 && frame != 118 && frame != 122 && frame != 123 && frame != 114 && frame != 134 && frame != 500 && frame != 135 && frame != 136 && frame != 201 && frame != 161) graphics.drawImage(canvas.helpIcon, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
        } else if (state == 6) {
            // Inn menu box height is 90 + 6 × rowGap, for example 102 when rowGap is 2. The yes/no
            // and message frames use 72 + 3 × rowGap.
            if (frame == 103) canvas.drawFramedBox(originX + 10, originY + 63, 155, 90 + canvas.rowGap * 6, 1);
            else if (frame == 124 || frame == 125 || frame == 126 || frame == 129) canvas.drawFramedBox(originX + 10, originY + 70, 155, 72 + canvas.rowGap * 3, 1);
            else if (frame != 128 && frame != 132 && frame != 133 && frame != 114 && frame != 134 && frame != 500 && frame != 135 && frame != 136 && frame != 201 && frame != 161 && frame != 163) drawPanelFrame(0, 1);
            drawInnPanel(9);
            if (frame != 128 && frame != 132 && frame != 133 && frame != 114 && frame != 134 && frame != 500 && frame != 135 && frame != 136 && frame != 201 && frame != 161 && frame != 163) graphics.drawImage(canvas.helpIcon, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
        } else if (state == 7 || state == 162) {
            if (frame == 7 || frame == 162) {
                drawQuestDetail();
                graphics.drawImage(canvas.helpIcon, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
            } else if (frame == 500) drawAlert();
        } else if (state == 114 || state == 134) {
            // In the talk state, frame 201 shows the script box unless the quest is being finished
            // by 107 or 109.
            if (state == 134 && frame == 201) {
                if (pendingCommand == 107 || pendingCommand == 109) drawQuestChat(); else drawScriptBox();
            }
            else drawQuestChat();
        } else if (state == 135 || state == 136 || state == 139) drawAlert();
        else if (state == 9) drawHelpScreen();
        else if (state == 8) drawDoorShop();
        else if (state == 157) drawBuyConfirm();
        else if (state == 201) {
            if (scriptStep != 2000 && scriptStep != 2002 && scriptStep != 2009) drawScriptBox();
        } else if (state == 151) drawScriptScene();
        else if (state == 140) {
            drawWorldMap();
            graphics.drawImage(canvas.helpIcon, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
        } else if (state == 141) {
            drawAreaMap();
            graphics.drawImage(canvas.helpIcon, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
        } else if (state == 152) drawCredits();
        else if (state == 161) {
            drawQuestList(9);
            graphics.drawImage(canvas.helpIcon, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
        } else if (state == 300) drawAlert();
        if (canvas.pauseRequested) {             //对话框选择判定
            drawPauseMenuBox();
            drawPauseMenuRows();
        }
        // playStarted is shared on the canvas, so keysEnabled is set only the first time state 102
        // is drawn.
        if (state == playState && !canvas.playStarted) {
            canvas.playStarted = true; keysEnabled = true;
        }
        // handleMenuAction runs after all drawing, so a change it makes appears on the next frame.
        processPending();
        clearPendingFlag();
        handleMenuAction();
        updateTargetMarker();
        if (!canvas.pauseRequested) showAlert();
        // toBeContinued covers the screen for 30 frames and then leaves by setting state 999 and
        // switching the canvas to screen 4. MIDP's setColor(int) ignores the high byte, so the
        // overlay is black.
        if (toBeContinued) {
            toBeContinuedTimer++;
            if (toBeContinuedTimer < 30) {
                graphics.setColor(0xd0000000);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0xffffff);
                graphics.drawString("待续", GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 - 20, 0);
            } else {
                graphics.setColor(0xd0000000);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0xffffff);
                graphics.drawString("待续", GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 - 20, 0);
                // state is assigned directly here, not through setState, and the flags are reset
                // so the overlay does not run again.
                state = 999; canvas.setScreen(4);
                toBeContinuedTimer = 0; toBeContinued = false;
            }
        }
    }

    /**
     * Screen state for the forge, shop and quest menus, plus the dispatcher that runs whichever action
     * is pending in pendingCommand. Two picks are made for enhancing: a target (pick 0) and a material
     * (pick 1).
     */
    /**
     * Icons of the two picks, indexed by focusIndex.
     */
    private Image[] pickIcons;
    private Image[] softKeyImages;
    private short forgeCost = 0;
    private short[] pickIndexes;
    private short[] recipe;
    private short[] ownedCounts;
    private int[] pickValues = {0, 0};
    private int pickRow = 0;
    private int pickLevel = 0;
    private int[] pickIds = {0, 0};
    private int weaponLevel = 0;
    private int[] scrollPhase;
    private String[] tokens;
    private int progressFrame = 0;

    /**
     * Runs the pending menu action in pendingCommand and moves on to the screen that follows it.
     */
    private void handleMenuAction() {
        // Most branches end with queueCommand(999, true), which clears the action. Branches
        // that assign pendingCommand directly and return chain into that action on the next call
        // instead. Examples are 900 to 901, 121 to 123, and the jump to 51.
        if (pendingCommand == 1) {
            // Action 1 loads a map in stages and reports progress 1 to 9 to canvas.drawProgress
            // between them.
            canvas.drawProgress(1);
            // Restoring a save reuses the stored position. A fresh entry loads the actors, the map
            // header and the NPCs and places the player.
            if (canvas.restoringSave) {
                canvas.drawProgress(2);
                loadSavedPosition(0);
                canvas.drawProgress(3);
                canvas.restoringSave = false;
                // The ending comes back here (123): its script 275 walks the player up among the
                // villagers of its scene, which command 123 dropped with the last map.
                if (canvas.endingActive) {
                    setScriptStep(275, 0, 0);
                    loadSceneImages();
                    setState(150);
                }
                canvas.drawProgress(4);
            } else {
                canvas.drawProgress(2);
                loadMapActors();
                loadMapHeader();
                placePlayer(0);
                canvas.drawProgress(3);
                loadNpcs();
                loadNpcImages();
                canvas.drawProgress(4);
            }
            refreshEquipImages();
            canvas.drawProgress(5);
            loadFieldImages();
            canvas.drawProgress(6);
            refreshQuestStatus();
            mapNameTimer = 0;
            canvas.hasPendingAction = false;
            canvas.endLoading();
            canvas.dialogIndex = 99;
            canvas.drawProgress(7);
            // On a new game (tutorialDone 0) script 2000 starts in state 201, and 108 is queued to
            // lay out its text. The check before loadMapImage keeps that 108 pending.
            if (GameState.tutorialDone == 0) {
                setScriptStep(2000, 27, 27);
                queueCommand(108, false);
                setState(201);
            } else if (state != 150) {
                setState(playState);
            }
            releaseWipeImage();
            canvas.drawProgress(8);
            GameState.returnToSavePoint = false;
            GameState.purchasePending = false;
            if (pendingCommand != 108) {
                pendingCommand = 999;
            }
            loadMapImage();
            canvas.drawProgress(9);
            canvas.loadingStep = 99;
            canvas.playStageMusic();
            return;
        }
        // Action 3 forgets lastSound values in these ranges before returning to the title.
        if (pendingCommand == 3) {
            if (lastSound >= 1 && lastSound <= 14 || lastSound == 24 || lastSound == 89
                    || lastSound == 90) {
                lastSound = -1;
            }
            returnToTitle();
            return;
        }
        // Actions 5, 7, 31 and 33 open a service menu the same way. The player stops, the labels
        // for that service are read, menuRow is reset, and the state changes to 3, 4, 5 or 6 with
        // frame 103.
        if (pendingCommand == 5) {
            clearHeldDirections();
            this.actors[0].action = idleAction;
            this.actors[0].actionStep = 0;
            System.gc();
            loadListMarker();
            loadMenuLabels(0);
            menuRow = 0;
            loadButtonImages();
            setState(3);
            setFrame(103);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 7) {
            clearHeldDirections();
            this.actors[0].action = idleAction;
            this.actors[0].actionStep = 0;
            System.gc();
            loadListMarker();
            loadMenuLabels(0);
            menuRow = 0;
            loadButtonImages();
            setState(4);
            setFrame(103);
            queueCommand(999, true);
            return;
        }
        // Action 9 opens the buy list. The store file is chosen by storeId / 20 and the column by
        // storeId % 20, so storeId 45 reads store_2.txt at column 5.
        if (pendingCommand == 9) {
            loadPanelImages();
            loadQuantityArrows();
            arrowImage = canvas.loadImage("/img/ui/41");
            loadPanelTitle(0);
            storeId = this.actors[GameState.npcIndex].shopId;
            storeRow = this.actors[GameState.npcIndex].shopRow;
            // A shopRow above 1000 has 1000 removed before the row is read. Action 41 reads the
            // row without this step.
            if (storeRow > 1000) {
                storeRow -= 1000;
            }
            loadStoreList(
                    canvas.readShortRow((new StringBuffer()).append("/data/store/store_").append(storeId / 20).append(".txt").toString(), storeRow,
                            storeId % 20), false);
            buildImages(1);
            if (state == 3) {
                resetSelection(difficulty - 1);
                refreshItem(true, false, false);
            } else if (state == 4) {
                resetSelection(difficulty + 1);
                refreshItem(false, true, false);
            }
            System.gc();
            // The first state-4 visit sets shopNoticeShown to 1 and saves it, so state 166 is only
            // queued once.
            if (state == 4 && canvas.shopNoticeShown == 0) {
                canvas.shopNoticeShown = 1;
                canvas.saveOptions();
                setFrame(166);
            } else
                setFrame(104);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 10) {
            setFrame(104);
            queueCommand(999, true);
            return;
        }
        // Action 11 opens the sell list from the bag. Rows that are worn are marked and the sell
        // total is computed for the first row.
        if (pendingCommand == 11) {
            loadPanelImages();
            loadQuantityArrows();
            arrowImage = canvas.loadImage("/img/ui/40");
            loadPanelTitle(1);
            loadItemList(true, true);
            buildImages(1);
            markEquipped();
            buildSellList();
            computeSellPrice(canvas.subtitleText);
            setFrame(105);
            queueCommand(999, true);
            return;
        }
        // Action 13 moves the list cursor by commandKey. The buy list reloads store data for the
        // new row. The sell list reloads the item with its bonuses and socket gem from the bag row
        // and then recomputes the total.
        if (pendingCommand == 13) {
            moveListCursor();
            if (frame == 104) {
                if (state == 3)
                    refreshItem(true, false, false);
                else if (state == 4)
                    refreshItem(false, true, false);
            } else if (frame == 105 && itemIds.length > 0) {
                short itemId = itemIds[selectedIndex];
                loadItem(itemId, selectedIndex, 102, true, true);
                applyGearBonus(itemId, 0, 102, bonusStatsAlt);
                addSocketGem(itemId, selectedIndex, 102);
                computeSellPrice(canvas.subtitleText);
            }
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 15) {
            releaseListIcons();
            clearList();
            clearSelectionState();
            setFrame(103);
            queueCommand(999, true);
            return;
        }
        // Action 17 starts a purchase with buyCount 1 and yes highlighted. In state 4, ids 3240 to
        // 3272 and 3424 to 3437 go to the bundle confirmation (158) and others to quantity
        // selection (153). State 3 goes straight to confirmation 106.
        if (pendingCommand == 17) {
            buyCount = 1;
            confirmIndex = 0;
            if (state == 4) {
                if (itemIds[selectedIndex] < 3240 || itemIds[selectedIndex] > 3272) {
                    if (itemIds[selectedIndex] < 3424 || itemIds[selectedIndex] > 3437)
                        setFrame(153);
                    else
                        setFrame(158);
                } else
                    setFrame(158);
            } else
                setFrame(106);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 18) {
            setFrame(106);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 19) {
            // The bag holds bagPages × 7 rows. A full bag shows alert 0 and nothing is charged.
            if (GameState.bag[0].size() < GameState.bagPages * 7) {
                int canAfford = 0;
                // Type-4 keepers charge GameState.shopPrices for one item. Others charge
                // bonusStatsAlt[9] times buyCount, so a price of 30 with buyCount 4 costs 120.
                if (this.actors[GameState.npcIndex].type == 4) {
                    if (GameState.gold - GameState.shopPrices[selectedIndex] >= 0)
                        canAfford = 1;
                } else if (GameState.gold - bonusStatsAlt[9] * buyCount >= 0)
                    canAfford = 1;
                if (canAfford != 0) {
                    if (this.actors[GameState.npcIndex].type == 4)
                        GameState.gold -= GameState.shopPrices[selectedIndex];
                    else
                        GameState.gold -= bonusStatsAlt[9] * buyCount;
                    final short itemId = itemIds[selectedIndex];
                    // A bag row is four entries at the same index in bag[0] to bag[3]. From state
                    // 3, bag[1] gets -1 and bag[2] the shop level or 1. From state 4, bag[1] gets
                    // the count and bag[2] gets 1 for ids 2200 to 2399 or -1 otherwise.
                    GameState.bag[0].addElement(new Integer(itemId));
                    if (state == 3) {
                        GameState.bag[1].addElement(new Integer(-1));
                        if (this.actors[GameState.npcIndex].type == 4)
                            GameState.bag[2].addElement(new Integer(GameState.shopLevels[selectedIndex]));
                        else
                            GameState.bag[2].addElement(new Integer(1));
                    } else if (state == 4) {
                        GameState.bag[1].addElement(new Integer(buyCount));
                        if (itemId >= 2200 && itemId < 2400)
                            GameState.bag[2].addElement(new Integer(1));
                        else
                            GameState.bag[2].addElement(new Integer(-1));
                    }
                    GameState.bag[3].addElement(new Integer(-1));
                    // alertTimer is reset so that render closes result frame 155 by itself after
                    // 20 frames.
                    alertTimer = 0;
                    setFrame(155);
                } else {
                    alertTimer = 0;
                    setFrame(107);
                    alertId = 3;
                    canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                }
            } else {
                alertTimer = 0;
                setFrame(107);
                alertId = 0;
                canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
            }
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 20) {
            setFrame(104);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 21) {
            setFrame(104);
            queueCommand(999, true);
            return;
        }
        // Action 23 leaves a service. List, panel and forge images are released, store data is
        // dropped, and the screen returns to play.
        if (pendingCommand == 23) {
            releaseListMarker();
            releasePanelImages();
            arrowImage = null;
            softKeyImages = null;
            canvas.menuLabels = null;
            secondItemIds = null;
            itemIds = null;
            secondItemRows = null;
            itemRows = null;
            clearList();
            pickIcons = null;
            slotLabels = null;
            clearClickState();
            System.gc();
            releaseForgeImages();
            releaseStoreData();
            System.gc();
            setState(playState);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 25) {
            // Rows marked 1 in wornFlags cannot be sold.
            if (wornFlags[selectedIndex] == 1) {
                alertId = 2;
                canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                alertTimer = 0;
                setFrame(109);
            } else {
                int canSell = 1;
                // A row also stays unsold if any quest whose state is not 8001 lists the item's id
                // among its three requirements. The test compares ids, so every row holding that
                // id is blocked.
                for (int i = 0; i < GameState.questList.size(); i++) {
                    for (int j = 0; j < 3; j++) {
                        if (GameState.questStates[i] != 8001)
                            if (GameState.questRequirements[i][j] == ((Integer) GameState.bag[0].elementAt(selectedIndex)).shortValue())
                                canSell = 0;
                    }
                }
                if (canSell != 0) {
                    sellCount = 1;
                    confirmIndex = 0;
                    // Ids up to 1599 sell one at a time. Higher ids may sell up to their stack
                    // count. sellLimit is only set in states 3 and 4.
                    if (state == 3 || state == 4) {
                        if (loadedItemId <= 1599)
                            sellLimit = 1;
                        else
                            sellLimit = (Integer) GameState.bag[1].elementAt(selectedIndex);
                    }
                    // Ids 3240 to 3248 and 3424 to 3437 price from bonusStatsAlt[7], and others
                    // from bonusStatsAlt[9]. Both pay 2% with a floor of 1, so 1250 gives 25 and
                    // 40 gives 0, which is raised to 1.
                    if (itemIds[selectedIndex] >= 3240 && itemIds[selectedIndex] <= 3248 || itemIds[selectedIndex] >= 3424
                            && itemIds[selectedIndex] <= 3437) {
                        sellPrice = bonusStatsAlt[7]
                                * 20 / 1000;
                    } else {
                        sellPrice = bonusStatsAlt[9]
                                * 20 / 1000;
                        System.out.println((new StringBuffer()).append("sellMoney2========").append(sellPrice).toString());
                    }
                    if (sellPrice == 0)
                        sellPrice = 1;
                    System.out.println((new StringBuffer()).append("sellMoney2444444=====").append(sellPrice).toString());
                    // Only stacks above id 1599 with more than one unit get the quantity frame
                    // 154. Others confirm one unit in frame 108.
                    if (loadedItemId >= 1600 && sellLimit != 1)
                        setFrame(154);
                    else
                        setFrame(108);
                } else {
                    alertId = 29;
                    canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                    alertTimer = 0;
                    setFrame(109);
                }
            }
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 26) {
            setFrame(108);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 27) {
            // Gold is capped at 9999999. Example: 9999950 gold plus a sale of 100 stores 9999999.
            if (GameState.gold + sellPrice * sellCount <= 9999999)
                GameState.gold += sellPrice * sellCount;
            else
                GameState.gold = 9999999;
            // A partial sale keeps the row with the rest. Example: sellLimit 5, sell 2, leaves 3.
            // Selling the whole stack removes the row from all four vectors and rebuilds the list.
            if (sellCount < sellLimit)
                GameState.bag[1].setElementAt(new Integer(sellLimit - sellCount), selectedIndex);
            else if (sellCount == sellLimit) {
                // loadedItemId is reused to hold the sold item's id before its row goes away.
                loadedItemId = itemIds[selectedIndex];
                // Shortcut and equipment references are shifted while selectedIndex still names
                // the sold row, before the four vectors lose that row.
                shiftBagRowRefs(loadedItemId, selectedIndex, true);
                GameState.bag[0].removeElementAt(selectedIndex);
                GameState.bag[1].removeElementAt(selectedIndex);
                GameState.bag[2].removeElementAt(selectedIndex);
                GameState.bag[3].removeElementAt(selectedIndex);
                // The list and its images are rebuilt from the smaller bag, and quest status is
                // refreshed because quest requirements can depend on owned items.
                clearList();
                bonusStatsAlt = null;
                System.gc();
                loadItemList(true, false);
                buildImages(1);
                markEquipped();
                computeSellPrice(canvas.subtitleText);
                refreshQuestStatus();
                System.gc();
            }
            alertTimer = 0;
            setFrame(156);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 28) {
            computeSellPrice(canvas.subtitleText);
            setFrame(105);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 29) {
            setFrame(105);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 31) {
            clearHeldDirections();
            this.actors[0].action = idleAction;
            this.actors[0].actionStep = 0;
            System.gc();
            loadListMarker();
            loadMenuLabels(1);
            menuRow = 0;
            loadButtonImages();
            setState(5);
            setFrame(103);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 33) {
            clearHeldDirections();
            this.actors[0].action = idleAction;
            this.actors[0].actionStep = 0;
            System.gc();
            loadListMarker();
            loadMenuLabels(2);
            menuRow = 0;
            loadButtonImages();
            setState(6);
            setFrame(103);
            queueCommand(999, true);
            return;
        }
        // Actions 35 and 37 open the two enhancement jobs. Both load the panel images and soft-key
        // captions, set forgeMode and the title, and fill the two pick lists.
        if (pendingCommand == 35 || pendingCommand == 37) {
            loadPanelImages();
            loadQuantityArrows();
            arrowImage = canvas.loadImage("/img/ui/41");
            softKeyImages = new Image[2];
            if (pendingCommand == 35) {
                softKeyImages[0] = canvas.loadImage("/img/ui_text/74");
                softKeyImages[1] = canvas.loadImage("/img/ui_text/75");
                forgeMode = 0;
                loadPanelTitle(2);
            } else if (pendingCommand == 37) {
                softKeyImages[0] = canvas.loadImage("/img/ui_text/74");
                softKeyImages[1] = canvas.loadImage("/img/ui_text/75");
                forgeMode = 1;
                loadPanelTitle(3);
            }
            // Mode 0 fills both lists from ids 0 to 1599, using list kinds 1 and 3. Mode 1 fills
            // them from 2200 to 2399, using kinds 1 and 4.
            if (forgeMode == 0) {
                filterItems(0, 1599, 1);
                filterItems(0, 1599, 3);
            } else if (forgeMode == 1) {
                filterItems(2200, 2399, 1);
                filterItems(2200, 2399, 4);
            }
            // Both lists must be non-empty to open frame 110. Otherwise an alert (frame 119) is
            // shown.
            if (itemIds.length > 0 && secondItemIds.length > 0) {
                buildImages(1);
                buildImages(2);
                pickIcons = new Image[2];
                slotLabels = new String[2];
                if (forgeMode == 0) {
                    slotLabels[0] = "欲强化装备";
                    slotLabels[1] = "强化材料";
                } else {
                    slotLabels[0] = "欲强化宝石";
                    slotLabels[1] = "强化材料";
                }
                // -1 in pickIndexes means that pick has not been made. Action 49 refuses to go on while
                // either is -1.
                pickIndexes = new short[]{-1, -1};
                succeeded = false;
                focusIndex = 0;
                selectedIndex = 0;
                itemScroll = 0;
                itemCursor = 0;
                secondSelectedIndex = 0;
                secondItemScroll = 0;
                secondItemCursor = 0;
                // focusIndex was just zeroed, so this test reduces to mode == 0. Equipment gets its
                // gear bonus recalculated; gems only fill the slot.
                if (forgeMode == 0 && focusIndex == 0) {
                    final short slotIndex = ((Integer) itemRows.elementAt(selectedIndex)).shortValue();
                    loadItem(itemIds[selectedIndex], slotIndex, 102, true, true);
                    applyGearBonus(itemIds[selectedIndex], 0, 102, bonusStatsAlt);
                    addSocketGem(itemIds[selectedIndex], slotIndex, 102);
                } else {
                    loadItem(itemIds[selectedIndex], ((Integer) itemRows.elementAt(selectedIndex)).shortValue(), 102, true, true);
                }
                forgeCost = 0;
                setFrame(110);
                queueCommand(999, true);
                return;
            }
            // On a return from result frame 118 with nothing left to pick, pendingCommand is set
            // to 51 and the screen closes on the next call, without an alert.
            if (frame == 118) {
                pendingCommand = 51;
                return;
            }
            // Alert 4 covers empty lists in mode 0 and alert 5 in mode 1.
            if (forgeMode == 0)
                alertId = 4;
            else if (forgeMode == 1)
                alertId = 5;
            canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
            alertTimer = 0;
            setFrame(119);
            queueCommand(999, true);
            return;
        }
        // Action 39 opens inlaying (mode 2). Weapons come from ids 200 to 399 and gems from 2200
        // to 2399, and the first weapon is loaded with its bonuses and socket gem.
        if (pendingCommand == 39) {
            forgeMode = 2;
            loadPanelImages();
            loadQuantityArrows();
            loadPanelTitle(4);
            arrowImage = canvas.loadImage("/img/ui/41");
            filterItems(200, 399, 1);
            filterItems(2200, 2399, 2);
            if (itemIds.length > 0 && secondItemIds.length > 0) {
                softKeyImages = new Image[2];
                softKeyImages[0] = canvas.loadImage("/img/ui_text/76");
                softKeyImages[1] = canvas.loadImage("/img/ui_text/75");
                buildImages(1);
                buildImages(2);
                pickIcons = new Image[2];
                slotLabels = new String[2];
                slotLabels[0] = "选择武器";
                slotLabels[1] = "选择宝石";
                pickIndexes = new short[]{-1, -1};
                succeeded = false;
                focusIndex = 0;
                selectedIndex = 0;
                itemScroll = 0;
                itemCursor = 0;
                secondSelectedIndex = 0;
                secondItemScroll = 0;
                secondItemCursor = 0;
                final short slotIndex = ((Integer) itemRows.elementAt(selectedIndex)).shortValue();
                loadItem(itemIds[selectedIndex], slotIndex, 102, true, true);
                applyGearBonus(itemIds[selectedIndex], 0, 102, bonusStatsAlt);
                addSocketGem(itemIds[selectedIndex], slotIndex, 102);
                setFrame(110);
                queueCommand(999, true);
                return;
            }
            if (frame == 118) {
                pendingCommand = 51;
                return;
            }
            // Alert 6 means there is no weapon and alert 7 means there is no gem.
            if (itemIds.length == 0)
                alertId = 6;
            else if (secondItemIds.length == 0)
                alertId = 7;
            canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
            alertTimer = 0;
            setFrame(119);
            queueCommand(999, true);
            return;
        }
        // Action 41 opens recipe crafting (mode 3) in the forge or the inn. The recipe ids come
        // from the keeper's store row, and the first recipe's materials and the four visible names
        // are loaded.
        if (pendingCommand == 41) {
            loadPanelImages();
            loadQuantityArrows();
            loadViewToggleImages();
            arrowImage = canvas.loadImage("/img/ui/41");
            craftView = 0;
            forgeMode = 3;
            if (state == 5)
                loadPanelTitle(5);
            else if (state == 6)
                loadPanelTitle(6);
            storeId = this.actors[GameState.npcIndex].shopId;
            storeRow = this.actors[GameState.npcIndex].shopRow;
            loadStoreList(canvas.readShortRow((new StringBuffer()).append("/data/store/store_").append(storeId / 20).append(".txt").toString(),
                    storeRow, storeId % 20), true);
            buildImages(1);
            selectedIndex = 0;
            itemScroll = 0;
            focusIndex = 0;
            itemIndex = 0;
            refreshItem(false, false, false);
            loadRecipe();
            recipeScroll = 0;
            slotLabels = new String[4];
            updateRecipeNames(2);
            // The forge shows recipes in frame 113 and the inn in frame 127. Both frames share the
            // same key map.
            if (state == 5)
                setFrame(113);
            else if (state == 6)
                setFrame(127);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 43) {
            setFrame(114);
            queueCommand(999, true);
            return;
        }
        // Unwinding the negations: modes 0 to 2 with focus 0 move the first row and rebuild its
        // bonuses. Modes 0 and 1 with focus 1 move the second row and add bonuses only for ids
        // below 1600. Mode 2 with focus 1 moves the second row without bonuses. Mode 3 does
        // nothing here.
        if (pendingCommand == 45) {
            if (forgeMode != 0 && forgeMode != 1 && forgeMode != 2 || focusIndex != 0) {
                if (forgeMode != 0 && forgeMode != 1 || focusIndex != 1) {
                    if (forgeMode == 2 && focusIndex == 1) {
                        moveSelection(secondItemIds, secondItemCursor, secondItemScroll);
                        loadItem(secondItemIds[secondSelectedIndex],
                                ((Integer) secondItemRows.elementAt(secondSelectedIndex)).shortValue(), 102, true, true);
                    }
                } else {
                    moveSelection(secondItemIds, secondItemCursor, secondItemScroll);
                    if (secondItemIds[secondSelectedIndex] >= 0 && secondItemIds[secondSelectedIndex] < 1600) {
                        final short slotIndex = ((Integer) secondItemRows.elementAt(secondSelectedIndex)).shortValue();
                        loadItem(secondItemIds[secondSelectedIndex], slotIndex, 102, true, true);
                        applyGearBonus(secondItemIds[secondSelectedIndex], 0, 102, bonusStatsAlt);
                        addSocketGem(secondItemIds[secondSelectedIndex], slotIndex, 102);
                    } else
                        loadItem(secondItemIds[secondSelectedIndex], ((Integer) secondItemRows.elementAt(secondSelectedIndex)).shortValue(), 102, true, true);
                }
            } else {
                moveSelection(itemIds, itemCursor, itemScroll);
                final short slotIndex = ((Integer) itemRows.elementAt(selectedIndex)).shortValue();
                loadItem(itemIds[selectedIndex], slotIndex, 102, true, true);
                applyGearBonus(itemIds[selectedIndex], 0, 102, bonusStatsAlt);
                addSocketGem(itemIds[selectedIndex], slotIndex, 102);
            }
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 47) {
            short itemId = 0;
            short slot = 0;
            if ((forgeMode == 0 || forgeMode == 1 || forgeMode == 2) && focusIndex == 1) {
                itemId = secondItemIds[secondSelectedIndex];
                slot = secondSelectedIndex;
            } else {
                itemId = itemIds[selectedIndex];
                slot = selectedIndex;
            }
            // Records the highlighted entry as pick focusIndex, with its icon and label. A level of -1
            // is shown as 1.
            pickIcons[focusIndex] = getItemImage(itemId);
            if (itemId < 2200 || itemId > 2399) {
                if (itemId < 3432 || itemId > 3437) {
                    if (itemLevel == -1)
                        itemLevel = 1;
                    slotLabels[focusIndex] = (new StringBuffer()).append(bonusStatsAlt[0]).append("[").append(itemLevel).append("]").append(canvas.subtitleText)
                            .toString();
                } else
                    slotLabels[focusIndex] = canvas.subtitleText;
            } else {
                if (itemLevel == -1)
                    itemLevel = 1;
                slotLabels[focusIndex] = (new StringBuffer()).append("[").append(itemLevel).append("]").append(canvas.subtitleText).toString();
            }
            pickIndexes[focusIndex] = slot;
            // Mode 0 bases the cost on the target's calcPower scaled by level × 10 percent, except
            // at level 9, where the full power is used. Example: power 500 at level 3 gives 150.
            if (forgeMode == 0) {
                if (focusIndex == 0) {
                    pickValues[0] = calcPower(bonusStatsAlt);
                    pickRow = ((Integer) itemRows.elementAt(pickIndexes[0])).intValue();
                    pickLevel = getBagInt(2, pickRow);
                    targetLevel = pickLevel;
                    if (pickLevel != 9)
                        pickValues[0] = pickValues[0] * (pickLevel * 10) / 100;
                }
            } else if (forgeMode == 1) {
                // In mode 1 pickValues hold grades, the bag[2] level of each pick. These feed the
                // phase-1 chance in rollForge.
                if (focusIndex == 0) {
                    pickRow = ((Integer) itemRows.elementAt(pickIndexes[0])).intValue();
                    pickLevel = getBagInt(2, pickRow);
                    pickIds[focusIndex] = itemIds[pickIndexes[focusIndex]];
                    pickValues[focusIndex] = pickLevel;
                } else if (focusIndex == 1) {
                    pickRow = ((Integer) secondItemRows.elementAt(pickIndexes[1])).intValue();
                    pickLevel = getBagInt(2, pickRow);
                    pickIds[focusIndex] = secondItemIds[pickIndexes[focusIndex]];
                    final int option;
                    if ((option = getBagInt(0, pickRow)) >= 3435 && option <= 3437)
                        pickValues[focusIndex] = 1;
                    else
                        pickValues[focusIndex] = pickLevel;
                }
            } else if (forgeMode == 2) {
                if (focusIndex == 0) {
                    pickValues[0] = calcPower(bonusStatsAlt);
                    pickRow = ((Integer) itemRows.elementAt(pickIndexes[0])).intValue();
                    pickLevel = getBagInt(2, pickRow);
                    targetLevel = pickLevel;
                } else if (focusIndex == 1)
                    pickValues[1] = calcPower(bonusStatsAlt);
            }
            // Cost once both picks are made. Mode 0 uses pickValues[0]. Mode 1 uses ten times the
            // summed grades, so grades 2 and 3 cost 50. Mode 2 uses 10% of each power, so 400 and
            // 150 cost 40 + 15 = 55. When the ids match in modes 0 and 1, forgeCost keeps its
            // previous value.
            if (pickIndexes[0] != -1 && pickIndexes[1] != -1) {
                if (forgeMode == 0 && itemIds[pickIndexes[0]] != secondItemIds[pickIndexes[1]])
                    forgeCost = (short) pickValues[0];
                else if (forgeMode == 1 && itemIds[pickIndexes[0]] != secondItemIds[pickIndexes[1]])
                    forgeCost = (short) ((pickValues[0] + pickValues[1]) * 10);
                else if (forgeMode == 2)
                    forgeCost = (short) (pickValues[0] * 10 / 100 + pickValues[1] * 10 / 100);
            }
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 49) {
            // grades and slots are filled only when both picks exist. Otherwise they stay 0, and
            // the sameness tests below cannot pass because they also require both picks.
            final int[] grades = new int[2];
            if (forgeMode == 1 && pickIndexes[0] != -1 && pickIndexes[1] != -1) {
                grades[0] = getBagInt(2,
                        ((Integer) itemRows.elementAt(pickIndexes[0])).intValue());
                grades[1] = getBagInt(2,
                        ((Integer) secondItemRows.elementAt(pickIndexes[1])).intValue());
            }
            final int[] slots = new int[2];
            if (forgeMode == 0 && pickIndexes[0] != -1 && pickIndexes[1] != -1) {
                slots[0] = ((Integer) itemRows.elementAt(pickIndexes[0])).intValue();
                slots[1] = ((Integer) secondItemRows.elementAt(pickIndexes[1])).intValue();
            }
            // The checks run in order: gold against forgeCost, both picks made, mode 0 not using
            // the same bag row twice, and mode 1 not combining the same id at the same grade.
            // Passing all of them opens confirmation frame 116.
            if (GameState.gold - forgeCost < 0) {
                alertId = 3;
                canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                alertTimer = 0;
                setFrame(115);
            } else if (pickIndexes[0] == -1 || pickIndexes[1] == -1) {
                if (forgeMode == 0)
                    alertId = 8;
                else if (forgeMode == 1)
                    alertId = 9;
                else if (forgeMode == 2)
                    if (pickIndexes[0] == -1)
                        alertId = 8;
                    else if (pickIndexes[1] == -1)
                        alertId = 9;
                canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                alertTimer = 0;
                setFrame(115);
            } else if (forgeMode != 2 && forgeMode != 1 && itemIds[pickIndexes[0]] == secondItemIds[pickIndexes[1]]
                    && slots[0] == slots[1] && pickIndexes[0] != -1 && pickIndexes[1] != -1) {
                alertId = 13;
                canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                alertTimer = 0;
                setFrame(115);
            } else if (forgeMode == 1 && itemIds[pickIndexes[0]] == secondItemIds[pickIndexes[1]]
                    && grades[0] == grades[1] && pickIndexes[0] != -1 && pickIndexes[1] != -1) {
                alertId = 14;
                canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                alertTimer = 0;
                setFrame(115);
            } else {
                confirmIndex = 0;
                setFrame(116);
            }
            queueCommand(999, true);
            return;
        }
        // Action 51 leaves a forge job. The lists, labels, stat arrays and view captions are
        // dropped, and the menu (frame 103) is shown again.
        if (pendingCommand == 51) {
            itemIds = null;
            clearList();
            pickIcons = null;
            slotLabels = null;
            bonusStatsAlt = null;
            bonusStats = null;
            releaseViewToggleImages();
            setFrame(103);
            queueCommand(999, true);
            return;
        }
        // Action 53 returns from an alert or a refused confirmation to the list that was open.
        // That is frame 113 for recipes, 110 for picks, and 127 in the inn.
        if (pendingCommand == 53) {
            if (state == 5) {
                if (forgeMode == 3)
                    setFrame(113);
                else
                    setFrame(110);
            } else if (state == 6)
                setFrame(127);
            queueCommand(999, true);
            return;
        }
        // Action 55 restarts progressFrame at 0. render counts it to 29 and then queues the job
        // for the current mode.
        if (pendingCommand == 55) {
            progressFrame = 0;
            if (state == 5) {
                if (forgeMode == 3)
                    setFrame(122);
                else
                    setFrame(117);
            } else if (state == 6)
                setFrame(132);
            queueCommand(999, true);
            return;
        }
        // Action 57 enhances equipment. It charges forgeCost, rolls, changes the target's level by
        // one and consumes one material.
        if (pendingCommand == 57) {
            GameState.gold -= forgeCost;
            rollForge(0);
            lookupItem(itemIds[pickIndexes[0]], ((Integer) itemRows.elementAt(pickIndexes[0])).intValue(), true);
            final int weaponSlot = ((Integer) itemRows.elementAt(pickIndexes[0])).intValue();
            boolean isEquipped = false;
            // The equip check compares each of the first eight equipped entries with the target
            // row's bag[0] id, so it matches by item id.
            for (int k = 0; k < 8; ++k) {
                if (GameState.equipped[k] == getBagInt(0, weaponSlot)) {
                    isEquipped = true;
                    break;
                }
            }
            // The equipped bonus is taken off with the old level before the level changes, then
            // put back with the new one after it (addWornBonus). Swapping this order would leave
            // the wrong bonus on the player.
            if (isEquipped) {
                loadItem(itemIds[pickIndexes[0]], (short) weaponSlot, 101, true, true);
                applyGearBonus(itemIds[pickIndexes[0]], 0, 101, bonusStats);
                addSocketGem(itemIds[pickIndexes[0]], (short) weaponSlot, 101);
                removeWornBonus();
            }
            // succeeded being true takes the raising branch. The level stays within 1..9: up one on
            // this branch, down one on the other.
            if (succeeded) {
                if (itemLevel < 9)
                    ++itemLevel;
                resultText = "强化成功";
            } else if (!succeeded) {
                if (itemLevel > 1)
                    --itemLevel;
                resultText = "强化失败";
            }
            loadItem(itemIds[pickIndexes[0]], (short) weaponSlot, 102, true, false);
            applyGearBonus(itemIds[pickIndexes[0]], 0, 102, bonusStatsAlt);
            addSocketGem(itemIds[pickIndexes[0]], (short) weaponSlot, 102);
            if (isEquipped) {
                addWornBonus();
            }
            // The new level is written to bag[2] of the target row, and the label is rebuilt with
            // the new level.
            GameState.bag[2].setElementAt(new Integer(itemLevel), weaponSlot);
            slotLabels[0] = (new StringBuffer()).append(bonusStatsAlt[0]).append("[").append(itemLevel).append("]")
                    .append(canvas.subtitleText).toString();
            final int cellIndexAt = ((Integer) secondItemRows.elementAt(pickIndexes[1])).intValue();
            boolean removeGem = true;
            int gemCount;
            // stackable materials lose one from the stack instead of the whole slot
            if (secondItemIds[pickIndexes[1]] >= 3432 && secondItemIds[pickIndexes[1]] <= 3434
                    && (gemCount = ((Integer) GameState.bag[1].elementAt(cellIndexAt)).intValue()) > 1) {
                removeGem = false;
                --gemCount;
                GameState.bag[1].setElementAt(new Integer(gemCount), cellIndexAt);
            }
            if (removeGem) {
                unlinkBagRow(cellIndexAt, secondItemIds[pickIndexes[1]]);
                for (int l = 0; l < 4; ++l) {
                    GameState.bag[l].removeElementAt(cellIndexAt);
                }
            }
            // Reaching level 9 on an id from 200 to 349 unlocks mission 6.
            if (itemIds[pickIndexes[0]] >= 200 && itemIds[pickIndexes[0]] <= 349 && itemLevel == 9) {
                canvas.unlockMission(6);
            }
            changeLevelImages(1);
            // The game is saved right after the result, so the roll cannot be undone by leaving
            // the screen.
            saveGame(canvas.selectedSaveSlot);
            canvas.saveTimes();
            forgeCost = 0;
            setFrame(118);
            queueCommand(999, true);
            return;
        }
        // Action 59 combines gems. On success the gem gets the target's id at one grade higher,
        // capped at 9.
        if (pendingCommand == 59) {
            short gemId = -1;
            rollForge(1);
            if (succeeded) {
                gemId = itemIds[pickIndexes[0]];
                if (pickValues[0] < 9)
                    gemLevel = (short) (pickValues[0] + 1);
                else
                    gemLevel = 9;
                resultText = "强化宝石成功";
            } else if (!succeeded) {
                resultText = "强化宝石失败";
            }
            final int[] slots = {-1, -1};
            slots[0] = ((Integer) itemRows.elementAt(pickIndexes[0])).intValue();
            slots[1] = ((Integer) secondItemRows.elementAt(pickIndexes[1])).intValue();
            if (succeeded) {
                int index = 0;
                boolean stored = false;
                // The new gem first tries to stack on a row with the same id and level below
                // maxStack, then a new row if there is room. Failing that, it replaces a pick row
                // whose count is 1. If none of these fit, alert 0 shows and nothing is spent.
                for (int row = 0; row < GameState.bag[0].size(); ++row) {
                    final short rowItemId = getBagShort(0, row);
                    final short rowCount = getBagShort(1, row);
                    final short rowLevel = getBagShort(2, row);
                    if (gemId == rowItemId && gemLevel == rowLevel && rowCount < maxStack) {
                        GameState.bag[1].setElementAt(new Integer((short) (rowCount + 1)), row);
                        stored = true;
                        break;
                    }
                }
                if (!stored) {
                    if (GameState.bag[0].size() < GameState.bagPages * 7) {
                        GameState.bag[0].addElement(new Integer(gemId));
                        GameState.bag[1].addElement(new Integer(1));
                        GameState.bag[2].addElement(new Integer(gemLevel));
                        GameState.bag[3].addElement(new Integer(-1));
                        stored = true;
                    } else if (((Integer) GameState.bag[1].elementAt(slots[0])).intValue() == 1) {
                        index = slots[0];
                        GameState.bag[0].setElementAt(new Integer(gemId), index);
                        GameState.bag[1].setElementAt(new Integer(1), index);
                        GameState.bag[2].setElementAt(new Integer(gemLevel), index);
                        GameState.bag[3].setElementAt(new Integer(-1), index);
                        stored = true;
                        // A pick row reused for the result is marked -1, so the consumption loop
                        // below skips it.
                        slots[0] = -1;
                    } else if (((Integer) GameState.bag[1].elementAt(slots[1])).intValue() == 1) {
                        index = slots[1];
                        GameState.bag[0].setElementAt(new Integer(gemId), index);
                        GameState.bag[1].setElementAt(new Integer(1), index);
                        GameState.bag[2].setElementAt(new Integer(gemLevel), index);
                        GameState.bag[3].setElementAt(new Integer(-1), index);
                        stored = true;
                        slots[1] = -1;
                    }
                }
                if (succeeded && !stored) {
                    alertId = 0;
                    canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                    alertTimer = 0;
                    setFrame(115);
                } else {
                    GameState.gold -= forgeCost;
                    // Each remaining pick loses one unit. If the first pick's row is removed and
                    // sat above the second, the second index drops by one. Example: picks at rows
                    // 2 and 5; when row 2 goes, the second pick becomes row 4.
                    for (int i = 0; i < 2; ++i) {
                        if (slots[i] != -1 && consumeItem((short) pickIds[i], 1, slots[i])) {
                            unlinkBagRow(slots[i], -1);
                            if (i == 0 && slots[0] < slots[1]) {
                                --slots[1];
                            }
                        }
                    }
                    // Loads the new gem with no bag row (-1) so that subtitleText holds its name
                    // for the label.
                    loadItem(gemId, (short) (-1), 102, false, false);
                    slotLabels[0] = (new StringBuffer()).append("[").append(gemLevel).append("]").append(canvas.subtitleText).toString();
                    setFrame(118);
                }
            } else {
                // On failure both picks are still consumed and the cost is charged, but no gem is
                // added.
                GameState.gold -= forgeCost;
                for (int i = 0; i < 2; ++i) {
                    if (consumeItem((short) pickIds[i], 1, slots[i])) {
                        unlinkBagRow(slots[i], -1);
                        if (i == 0 && slots[0] < slots[1]) {
                            --slots[1];
                        }
                    }
                }
                setFrame(118);
            }
            saveGame(canvas.selectedSaveSlot);
            forgeCost = 0;
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 61) {
            // -1 and -2 are the up and down key codes
            if (commandKey != -1 && commandKey != canvas.key2) {
                // cycleUp and cycleDown with limit 1 toggle focusIndex between the two picks. The
                // detail panel is then refreshed by the same rules as action 45.
                if (commandKey == -2 || commandKey == canvas.key8)
                    focusIndex = (short) GameCanvas.cycleUp(focusIndex, 1);
            } else
                focusIndex = (short) GameCanvas.cycleDown(focusIndex, 1);
            // The detail panel is refreshed for the newly focused pick by the same rules as action
            // 45.
            if (forgeMode == 0) {
                if (focusIndex == 0) {
                    final short slotIndex = ((Integer) itemRows.elementAt(selectedIndex)).shortValue();
                    loadItem(itemIds[selectedIndex], slotIndex, 102, true, true);
                    applyGearBonus(itemIds[selectedIndex], 0, 102, bonusStatsAlt);
                    addSocketGem(itemIds[selectedIndex], slotIndex, 102);
                } else if (focusIndex == 1) {
                    final short slotIndex = ((Integer) secondItemRows.elementAt(secondSelectedIndex)).shortValue();
                    if (secondItemIds[secondSelectedIndex] >= 0 && secondItemIds[secondSelectedIndex] < 1600) {
                        loadItem(secondItemIds[secondSelectedIndex], slotIndex, 102, true, true);
                        applyGearBonus(secondItemIds[secondSelectedIndex], 0, 102, bonusStatsAlt);
                        addSocketGem(secondItemIds[secondSelectedIndex], slotIndex, 102);
                    } else
                        loadItem(secondItemIds[secondSelectedIndex], slotIndex, 102, true, true);
                }
            } else if (forgeMode == 1) {
                if (focusIndex == 0)
                    loadItem(itemIds[selectedIndex], ((Integer) itemRows.elementAt(selectedIndex)).shortValue(), 102, true, true);
                else if (focusIndex == 1)
                    loadItem(secondItemIds[secondSelectedIndex],
                            ((Integer) secondItemRows.elementAt(secondSelectedIndex)).shortValue(), 102, true, true);
            } else if (forgeMode == 2) {
                if (focusIndex == 0) {
                    final short slotIndex = ((Integer) itemRows.elementAt(selectedIndex)).shortValue();
                    loadItem(itemIds[selectedIndex], slotIndex, 102, true, true);
                    applyGearBonus(itemIds[selectedIndex], 0, 102, bonusStatsAlt);
                    addSocketGem(itemIds[selectedIndex], slotIndex, 102);
                } else if (focusIndex == 1)
                    loadItem(secondItemIds[secondSelectedIndex],
                            ((Integer) secondItemRows.elementAt(secondSelectedIndex)).shortValue(), 102, true, true);
            }
            queueCommand(999, true);
            return;
        }
        // Action 63 inlays a gem. It charges forgeCost, rolls, and on success records the gem id
        // in bag[1] and its level in bag[3] of the weapon row.
        if (pendingCommand == 63) {
            GameState.gold -= forgeCost;
            rollForge(0);
            if (succeeded) {
                resultText = "镶嵌宝石成功";
                boolean isEquipped = false;
                final short weaponSlot = ((Integer) itemRows.elementAt(pickIndexes[0])).shortValue();
                int socketGem = getBagInt(1, weaponSlot);
                int socketLevel = getBagInt(3, weaponSlot);
                // equipped[8] to [15] hold bag row indices, so this check matches the weapon's
                // row, unlike action 57, which checks ids in equipped[0] to [7].
                for (int k = 0; k < 8; ++k) {
                    if (GameState.equipped[k + 8] == weaponSlot) {
                        isEquipped = true;
                        break;
                    }
                }
                // For a worn weapon, the worn bonus with the old gem is removed first, then
                // rebuilt with the new gem's stats and added back.
                if (isEquipped) {
                    if (socketGem != -1) {
                        loadItem(itemIds[pickIndexes[0]], weaponSlot, 101, true, true);
                        loadItemStats((short) socketGem, 102);
                        bonusStatsAlt = addGemStats(bonusStatsAlt, (short) socketLevel);
                        bonusStats = addStats(bonusStats, bonusStatsAlt);
                        removeWornBonus();
                    } else {
                        loadItem(itemIds[pickIndexes[0]], weaponSlot, 101, true, true);
                        removeWornBonus();
                    }
                    loadItem(itemIds[pickIndexes[0]], weaponSlot, 102, true, true);
                    loadItem(secondItemIds[pickIndexes[1]], ((Integer) secondItemRows.elementAt(pickIndexes[1])).shortValue(), 101, true, true);
                    bonusStatsAlt = addStats(bonusStatsAlt, bonusStats);
                    addWornBonus();
                }
                // For equipment rows, column 1 holds the socketed gem id and column 3 its level,
                // matching what GameMenu.addSocketGem reads; the level is the picked gem row's.
                GameState.bag[1].setElementAt(new Integer(secondItemIds[pickIndexes[1]]), weaponSlot);
                GameState.bag[3].setElementAt(new Integer(getBagInt(2, ((Integer) secondItemRows.elementAt(pickIndexes[1])).intValue())), weaponSlot);
            } else if (!succeeded) {
                resultText = "镶嵌宝石失败";
            }
            // The gem is consumed whether or not the inlay succeeded.
            final int cellIndexAt = ((Integer) secondItemRows.elementAt(pickIndexes[1])).intValue();
            if (consumeItem(secondItemIds[pickIndexes[1]], 1, cellIndexAt))
                unlinkBagRow(cellIndexAt, -1);
            saveGame(canvas.selectedSaveSlot);
            canvas.saveTimes();
            setFrame(118);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 65) {
            // Four recipe rows are visible at once. focusIndex is the row on the page and cursorCol is
            // the page offset. Moving past the bottom scrolls by one and wraps to the top at the
            // end. Moving above the top wraps to the last page. Example: with 10 recipes, wrapping
            // sets cursorCol 6 and focusIndex 3, which selects index 9.
            if (commandKey != -1 && commandKey != canvas.key2) {
                if (commandKey == -2 || commandKey == canvas.key8) {
                    if (focusIndex < 3)
                        ++focusIndex;
                    else if (itemIndex < itemIds.length - 4) {
                        ++itemIndex;
                        updateRecipeNames(1);
                    } else {
                        focusIndex = 0;
                        itemIndex = 0;
                        updateRecipeNames(2);
                    }
                }
            } else if (focusIndex > 0) {
                --focusIndex;
            } else if (itemIndex > 0) {
                --itemIndex;
                updateRecipeNames(0);
            } else {
                itemIndex = itemIds.length - 4;
                focusIndex = 3;
                updateRecipeNames(2);
            }
            // selectedIndex is the page start plus the row, so itemIndex 6 and focusIndex 3 select
            // recipe 9.
            selectedIndex = (short) (itemIndex + focusIndex);
            refreshItem(false, false, false);
            loadRecipe();
            canvas.setTextArray(
                    canvas.readTextLine((new StringBuffer()).append("/data/item/item_name_").append(itemIds[selectedIndex] / 200).append(".txt").toString(), itemIds[selectedIndex] % 200), 1,
                    104);
            // Each visible row keeps its own wrapped name in slotLabels.
            slotLabels[focusIndex] = canvas.footerText;
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 67) {
            // Three materials must be covered: ownedAmounts[i] against materialList[2 + 2i].
            if (ownedAmounts[0] >= materialList[2] && ownedAmounts[1] >= materialList[4]
                    && ownedAmounts[2] >= materialList[6]) {
                if (state == 5) {
                    confirmIndex = 0;
                    setFrame(121);
                } else if (state == 6) {
                    confirmIndex = 0;
                    setFrame(130);
                }
            } else {
                alertId = 10;
                canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                alertTimer = 0;
                if (state == 5)
                    setFrame(120);
                else if (state == 6)
                    setFrame(131);
            }
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 69) {
            // succeeded is set true up front, so the success branch below runs on every craft.
            succeeded = true;
            boolean stored = false;
            final short itemId = itemIds[selectedIndex];
            short level = 0;
            if (succeeded) {
                if (state == 5)
                    resultText = "加工宝石成功";
                else if (state == 6)
                    resultText = "烹饪完成";
                // A crafted item stacks on a row with the same id at level 1 and below maxStack.
                // Inn rows are treated as level 1. Otherwise a new row is added if the bag has
                // room.
                for (int row = 0; row < GameState.bag[0].size(); ++row) {
                    final short rowItemId = getBagShort(0, row);
                    final short rowCount = getBagShort(1, row);
                    if (state == 5)
                        level = getBagShort(2, row);
                    else if (state == 6)
                        level = 1;
                    if (itemIds[selectedIndex] == rowItemId && level == 1 && rowCount < maxStack) {
                        GameState.bag[1].setElementAt(new Integer((short) (rowCount + 1)), row);
                        stored = true;
                        break;
                    }
                }
                // Forge crafts store level 1 in bag[2]. Inn crafts store bonusStatsAlt[0] there.
                if (!stored && GameState.bag[0].size() < GameState.bagPages * 7) {
                    GameState.bag[0].addElement(new Integer(itemId));
                    GameState.bag[1].addElement(new Integer(1));
                    if (state == 5)
                        GameState.bag[2].addElement(new Integer(1));
                    else if (state == 6)
                        GameState.bag[2].addElement(new Integer(bonusStatsAlt[0]));
                    GameState.bag[3].addElement(new Integer(-1));
                    stored = true;
                }
                // With no room the crafting alert is shown. Frame 120 or 131 then skips the
                // material consumption below.
                if (!stored) {
                    alertId = 0;
                    canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                    alertTimer = 0;
                    if (state == 5)
                        setFrame(120);
                    else if (state == 6)
                        setFrame(131);
                }
            } else if (!succeeded) {
                if (state == 5) {
                    resultText = "加工宝石失败";
                    setFrame(123);
                } else if (state == 6) {
                    resultText = "烹饪失败";
                    setFrame(133);
                }
            }
            // frame is still 120 or 131 only when the bag was full, so in that case no materials
            // are taken and nothing is saved.
            if (frame != 120 && frame != 131) {
                // materialList holds the material count followed by (item id, amount) pairs
                boolean done = false;
                // Precondition: action 67 has already checked that every required amount is owned.
                // Each pass takes what it can from matching rows and lowers its amounts in place.
                // The loop only exits once materialList[2], [4] and [6] are all 0, so an amount
                // that can never be met keeps it running. Example: 5 needed, rows holding 3 and 4,
                // so it takes 3 and then 2.
                while (!done) {
                    for (int index = 0; index < materialList[0]; ++index) {
                        for (int row = 0; row < GameState.bag[0].size(); ++row) {
                            final short rowItemId = getBagShort(0, row);
                            final short rowCount = getBagShort(1, row);
                            // Material ids sit at odd indices and amounts at the even index after
                            // them. A row is used only while its amount is still above 0.
                            if (rowItemId == materialList[1 + (index << 1)] && materialList[2 + (index << 1)] > 0) {
                                short used;
                                if (rowCount >= materialList[2 + (index << 1)]) {
                                    used = materialList[2 + (index << 1)];
                                    materialList[2 + (index << 1)] = 0;
                                } else {
                                    used = rowCount;
                                    materialList[2 + (index << 1)] = (short) (materialList[2 + (index << 1)] - used);
                                }
                                // When consumeItem returns true the row's references are fixed by
                                // unlinkBagRow.
                                if (consumeItem(rowItemId, used, row)) {
                                    unlinkBagRow(row, -1);
                                }
                            }
                        }
                        if (materialList[2] == 0 && materialList[4] == 0 && materialList[6] == 0) {
                            done = true;
                            break;
                        }
                    }
                }
                // materialList is now drained to zeros. Action 71 calls loadRecipe before the
                // list is shown again.
                saveGame(canvas.selectedSaveSlot);
                canvas.saveTimes();
                if (state == 5)
                    setFrame(123);
                else if (state == 6)
                    setFrame(133);
            }
            queueCommand(999, true);
            return;
        }
        // Action 71 reloads the recipe, because the crafting loop zeroed the amounts in
        // materialList.
        if (pendingCommand == 71) {
            loadRecipe();
            if (state == 5)
                setFrame(113);
            else if (state == 6)
                setFrame(127);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 73) {
            if (state == 5) {
                setFrame(113);
            } else if (state == 6) {
                setFrame(127);
            }
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 75) {
            confirmIndex = 0;
            setFrame(124);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 77) {
            setFrame(103);
            queueCommand(999, true);
            return;
        }
        // savePointMap stores the world and map as (worldIndex + 1) × 100 + mapIndex, so world 0,
        // map 7 gives 107.
        if (pendingCommand == 79) {
            GameState.savePointMap = (short) ((GameState.worldIndex + 1) * 100 + GameState.mapIndex);
            setFrame(125);
            alertTimer = 0;
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 80) {
            setFrame(103);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 81) {
            confirmIndex = 0;
            setFrame(126);
            queueCommand(999, true);
            return;
        }
        // Recovery costs playerLevel × 5 gold. At level 12 it takes 60 and sets hp[0] and mp[0] to
        // the maxima held in hp[1] and mp[1].
        if (pendingCommand == 87) {
            if (GameState.gold - GameState.playerLevel * 5 >= 0) {
                GameState.gold -= GameState.playerLevel * 5;
                GameState.hp[0] = GameState.hp[1];
                GameState.mp[0] = GameState.mp[1];
                setFrame(129);
                queueCommand(999, true);
                return;
            }
            alertId = 3;
            canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
            alertTimer = 0;
            setFrame(128);
            queueCommand(999, true);
            return;
        }
        // Action 88 does the same refill without the gold check.
        if (pendingCommand == 88) {
            GameState.gold -= GameState.playerLevel * 5;
            GameState.hp[0] = GameState.hp[1];
            GameState.mp[0] = GameState.mp[1];
            setFrame(129);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 89) {
            addQuest(GameState.npcIndex, 0);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 91) {
            closeQuestView();
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 93) {
            closeQuestView();
            queueCommand(999, true);
            return;
        }
        // Action 95 shows the quest the NPC offers in detail view 7 and resets the list position.
        if (pendingCommand == 95) {
            System.gc();
            showOfferedQuest(GameState.npcIndex);
            setState(7);
            setFrame(7);
            itemIndex = 0;
            listScroll = 0;
            queueCommand(999, true);
            return;
        }
        // Action 96 sizes questIds by the NPC's questCount. A single quest opens its detail (162)
        // directly and several open the list (161). The state changes only from playState, so
        // inside a shop only the frame changes.
        if (pendingCommand == 96) {
            clearHeldDirections();
            this.actors[0].action = idleAction;
            this.actors[0].actionStep = 0;
            questIds = new int[this.actors[GameState.npcIndex].questCount];
            addQuestIds(GameState.npcIndex - 1, GameState.npcIndex, 1);
            listScroll = 0;
            itemIndex = 0;
            if (iconImages == null) {
                loadListMarker();
            }
            loadQuestImages();
            if (this.actors[GameState.npcIndex].questCount == 1) {
                setupQuestList(this.actors[GameState.npcIndex].questCount, 1, questIds[0]);
                loadQuest(questIds[itemIndex + listScroll], 1);
                acceptPromptImage = canvas.loadImage("/img/ui_text/15");
                if (state == playState)
                    setState(162);
                setFrame(162);
            } else {
                setupQuestList(this.actors[GameState.npcIndex].questCount, 2, 0);
                if (state == playState)
                    setState(161);
                setFrame(161);
            }
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 97) {
            // chatId -1 and -2 mean the NPC has no chat text. The chat file is chatId / 40 and the
            // line chatId % 40.
            if (this.actors[GameState.npcIndex].chatId != -1 && this.actors[GameState.npcIndex].chatId != -2) {
                bonusTick = 99;
                canvas.layoutScrollText(this.actors[GameState.npcIndex].chatId % 40, (new StringBuffer()).append("/data/quest_com_chat_")
                        .append(this.actors[GameState.npcIndex].chatId / 40).append(".txt").toString(), 108);
                setFrame(134);
            } else if (this.actors[GameState.npcIndex].questId != -1) {
                queueCommand(96, false);
            } else {
                loadNpcChat(520);
                setFrame(114);
            }
            // When 96 was queued above it stays pending and runs on the next call, instead of
            // being cleared here.
            if (pendingCommand != 96) {
                queueCommand(999, true);
                return;
            }
        } else {
            if (pendingCommand == 99) {
                setFrame(103);
                queueCommand(999, true);
                return;
            }
            if (pendingCommand == 101) {
                clearHeldDirections();
                this.actors[0].action = idleAction;
                this.actors[0].actionStep = 0;
                if (this.actors[GameState.npcIndex].type == 3) {
                    loadNpcChat(520);
                } else {
                    loadNpcChat(0);
                }
                setState(114);
                setFrame(114);
                queueCommand(999, true);
                return;
            }
            if (pendingCommand == 103) {
                canvas.textLines = null;
                if (cutsceneActive) {
                    if (scriptStep == 251) {
                        bodyImages = new Image[3];
                        for (int i = 0; i < 3; ++i) {
                            bodyImages[i] = canvas.loadImage((new StringBuffer()).append("/img/mon/34_").append(i + 9).toString());
                        }
                        sceneActorPos = new int[2];
                        // The effect starts below the base and sceneLength counts 12-pixel steps to
                        // the screen bottom. Example: screen height 320, start 284 from a base of
                        // 0, gives (320 - 284) / 12 + 1 = 4 steps, ending at 332.
                        sceneActorPos[0] = basePos[0] + 168 + 4;
                        sceneActorPos[1] = basePos[1] + 264 + 4 + 16;
                        sceneFrame = 0;
                        sceneLength = (GameCanvas.screenHeight - sceneActorPos[1]) / 12 + 1;
                        sceneActorPos[1] = sceneActorPos[1] + sceneLength * 12;
                    } else if (scriptStep == 252 || scriptStep == 253) {
                        bodyImages = new Image[3];
                        for (int i = 0; i < 3; ++i) {
                            bodyImages[i] = canvas.loadImage((new StringBuffer()).append("/img/mon/34_").append(i).toString());
                        }
                        sceneActorPos = new int[2];
                        if (scriptStep == 252) {
                            sceneActorPos[0] = basePos[0] + 168 + 4 + 1;
                            sceneActorPos[1] = basePos[1] + 216 + 4 + 1;
                        } else {
                            sceneActorPos[0] = basePos[0] + 240 + 4 + 1;
                            sceneActorPos[1] = basePos[1] + 144 + 4 + 1;
                        }
                        sceneFrame = 0;
                        sceneLength = (GameCanvas.screenWidth - sceneActorPos[0]) / 12 + 1;
                        sceneActorPos[0] = sceneActorPos[0] + sceneLength * 12;
                    } else if (scriptStep == 254) {
                        // The CRC table is built only around the recoloured loads and released
                        // straight after.
                        bodyImages = new Image[3];
                        canvas.buildCrcTable();
                        for (int i = 0; i < 3; ++i) {
                            bodyImages[i] = loadRecoloredImage((new StringBuffer()).append("/img/mon/4_").append(i).append(".png").toString(),
                                    0, -1, -1, -1);
                        }
                        canvas.releaseCrcTable();
                        sceneActorPos = new int[4];
                        sceneActorPos[1] = basePos[1] + 312;
                        sceneActorPos[3] = sceneActorPos[1] + 8;
                        sceneFrame = 0;
                        // sceneLength counts 12 px steps so the two walkers end 24 and 36 px left
                        // of the player. Example: player x 100 gives (100 − 24) / 12 + 1 = 7 steps
                        // and a start x of 100 − 24 − 84 = −8.
                        sceneLength = (this.actors[0].position[0] - 24) / 12 + 1;
                        sceneActorPos[0] = this.actors[0].position[0] - 24 - sceneLength * 12;
                        sceneActorPos[2] = sceneActorPos[0] - 12;
                    } else if (scriptStep == 20000) {
                        queueCommand(117, false);
                    }
                    // When 117 was queued for script 20000 the state is left alone, and 117 stays
                    // pending for the next call.
                    if (pendingCommand != 117) {
                        keysEnabled = false;
                        setState(150);
                    }
                } else {
                    setState(playState);
                }
                if (pendingCommand != 117) {
                    queueCommand(999, true);
                    return;
                }
            } else {
                // Action 105 opens quest chat in state 134. The page counter of layoutScrollText
                // then steps on select.
                if (pendingCommand == 105) {
                    clearHeldDirections();
                    this.actors[0].action = idleAction;
                    this.actors[0].actionStep = 0;
                    bonusTick = 99;
                    canvas.layoutScrollText(this.actors[GameState.npcIndex].chatId % 40, (new StringBuffer()).append("/data/quest_com_chat_")
                            .append(this.actors[GameState.npcIndex].chatId / 40).append(".txt").toString(), 108);
                    setState(134);
                    setFrame(134);
                    queueCommand(999, true);
                    return;
                }
                // Actions 107 and 109 finish the NPC's quest, drop the emotes and reset the script
                // view.
                if (pendingCommand == 107 || pendingCommand == 109) {
                    completeQuest(GameState.npcIndex);
                    releaseEmotes();
                    resetScriptView();
                    queueCommand(999, true);
                    return;
                }
                // Scripts 2000 and 2009 step to 2001 and 2010 before their text is laid out, so
                // the tutorial lines start one script later.
                if (pendingCommand == 108) {
                    if (scriptStep == 2000 || scriptStep == 2009) {
                        ++scriptStep;
                    }
                    if (scriptStep == 21 || scriptStep == 23 || scriptStep == 26 || scriptStep == 27 || scriptStep == 32 || scriptStep == 34
                            || scriptStep == 35 || scriptStep == 41 || scriptStep == 42 || scriptStep == 2001 || scriptStep == 2010) {
                        canvas.layoutScrollText(scriptLine, "/data/script_chat_quest.txt", 107);
                    }
                    clearUiImagesA();
                    setScriptEmotes();
                    loadSceneImages();
                    // Script 34 requests vibration only when the option is on and the game is not
                    // paused.
                    if (scriptStep == 34 && canvas.vibrationLevel >= 1 && !canvas.pauseRequested)
                        this.vibrateRequested = true;
                    setFrame(201);
                    queueCommand(999, true);
                    return;
                }
                if (pendingCommand == 110) {
                    ++canvas.scrollPage;
                    // Script transitions only fire once the step counter reaches scrollPageCount. Most
                    // of them chain to the next script through setScriptStep.
                    if (canvas.scrollPage == canvas.scrollPageCount) {
                        if (scriptStep == 21) {
                            setScriptStep(22, 1, 1);
                        } else if (scriptStep == 22 || scriptStep == 25 || scriptStep == 26 || scriptStep == 31 || scriptStep == 32
                                || scriptStep == 34 || scriptStep == 36 || scriptStep == 41 || scriptStep == 43) {
                            // Queues 107 or 109 to finish the quest, then parks scriptStep at 9999.
                            if (state == 134)
                                queueCommand(107, false);
                            else
                                queueCommand(109, false);
                            scriptStep = 9999;
                        } else if (scriptStep == 37 || scriptStep == 38 || scriptStep == 40 || scriptStep == 45 || scriptStep == 2007
                                || scriptStep == 2012) {
                            releaseEmotes();
                            if (state == 3 || state == 4 || state == 5 || state == 6)
                                setFrame(103);
                            else {
                                // Ending script 2007 outside the shop states sets GameState.tutorialDone to
                                // 1, which stops the tutorial branch at 65.
                                if (scriptStep == 2007)
                                    GameState.tutorialDone = 1;
                                setState(playState);
                            }
                        } else if (scriptStep == 23) {
                            setScriptStep(24, 3, 3);
                        } else if (scriptStep == 24) {
                            setScriptStep(25, 4, 4);
                        } else if (scriptStep == 27) {
                            setScriptStep(28, 7, 7);
                        } else if (scriptStep == 28) {
                            setScriptStep(29, 8, 8);
                        } else if (scriptStep == 29) {
                            setScriptStep(30, 9, 9);
                        } else if (scriptStep == 30) {
                            setScriptStep(31, 10, 10);
                        } else if (scriptStep == 35) {
                            setScriptStep(36, 15, 15);
                        } else if (scriptStep == 39) {
                            setScriptStep(40, 19, 19);
                        } else if (scriptStep == 42) {
                            setScriptStep(43, 22, 22);
                        } else if (scriptStep == 44) {
                            setScriptStep(45, 25, 25);
                        } else if (scriptStep == 2001) {
                            // 2001 restarts the counter with scrollPageCount 1 and keeps the player's
                            // facing in both slots of scrollPhase.
                            ++scriptStep;
                            canvas.scrollPage = 0;
                            canvas.scrollPageCount = 1;
                            scrollPhase = new int[2];
                            scrollPhase[0] = (scrollPhase[1] = this.actors[0].facing);
                        } else if (scriptStep == 2002) {
                            setScriptStep(2003, 29, 29);
                        } else if (scriptStep == 2003) {
                            setScriptStep(2005, 30, 30);
                        } else if (scriptStep == 2005) {
                            setScriptStep(2007, 31, 31);
                        } else if (scriptStep == 2010) {
                            setScriptStep(2011, 33, 33);
                        } else if (scriptStep == 2011) {
                            setScriptStep(2012, 34, 34);
                        }
                        if (scriptStep == 22 || scriptStep == 24 || scriptStep == 25 || scriptStep == 28 || scriptStep == 29 || scriptStep == 30
                                || scriptStep == 31 || scriptStep == 36 || scriptStep == 40 || scriptStep == 43 || scriptStep == 45
                                || scriptStep >= 2003 && scriptStep <= 2007 || scriptStep >= 2010 && scriptStep <= 2012) {
                            canvas.layoutScrollText(scriptLine, "/data/script_chat_quest.txt", 107);
                        }
                        if (scriptStep == 30 && canvas.vibrationLevel >= 1 && !canvas.pauseRequested)
                            this.vibrateRequested = true;
                    }
                    setScriptEmotes();
                    // While script 2001 has pages left, 110 stays pending and runs again on the
                    // next call, turning one page per frame.
                    if (pendingCommand == 110 && scriptStep != 2001) {
                        queueCommand(999, true);
                        return;
                    }
                } else {
                    if (pendingCommand == 111) {
                        this.actors[0].action = 1005;
                        this.actors[0].actionStep = -1;
                        this.actors[0].lastActionStep = 2;
                        queueCommand(999, true);
                        return;
                    }
                    // Action 113 loads the door shop and switches to state 8.
                    if (pendingCommand == 113) {
                        loadDoorShop();
                        loadButtonImages();
                        setState(8);
                        queueCommand(999, true);
                        return;
                    }
                    // Action 115 closes the door shop and drops its icons and names.
                    if (pendingCommand == 115) {
                        clearClickState();
                        shopIcons = null;
                        itemNames = null;
                        setState(playState);
                        queueCommand(999, true);
                        return;
                    }
                    if (pendingCommand == 117) {
                        if (canvas.carriedPlayer == null)
                            canvas.carriedPlayer = new GameConfig();
                        // The player's position and facing are kept in canvas.carriedPlayer across the
                        // actor reload. They must be stored before this.actors is cleared.
                        canvas.carriedPlayer.position[0] = this.actors[0].position[0];
                        canvas.carriedPlayer.position[1] = this.actors[0].position[1];
                        canvas.carriedPlayer.facing = this.actors[0].facing;
                        this.actors = null;
                        mapSprites = null;
                        GameState.actorKinds = null;
                        GameState.actorInfo = null;
                        loadMapActors();
                        loadNpcs();
                        loadNpcImages();
                        this.actors[0].position[0] = canvas.carriedPlayer.position[0];
                        this.actors[0].position[1] = canvas.carriedPlayer.position[1];
                        this.actors[0].facing = canvas.carriedPlayer.facing;
                        cutsceneActive = false;
                        refreshQuestStatus();
                        // 103 took the keys away for the cutscene; play takes them again.
                        keysEnabled = true;
                        setState(playState);
                        queueCommand(999, true);
                        return;
                    }
                    // Action 119 reads the next script triple from script_info_end.txt at row
                    // scriptStep − 254, so script 256 reads row 2. Scripts 254, 275 and 287 move
                    // on without waiting for the last page.
                    if (pendingCommand == 119) {
                        ++canvas.scrollPage;
                        if (canvas.scrollPage == canvas.scrollPageCount || scriptStep == 254 || scriptStep == 275 || scriptStep == 287) {
                            final short[] row = canvas.readShortRow("/data/script_info_end.txt", 3, scriptStep - 254);
                            setScriptStep(row[0], row[1], row[2]);
                            if (scriptStep == 274) {
                                canvas.textLines = new String[11];
                                for (int i = 0; i < 11; ++i) {
                                    canvas.setTextLine(canvas.readTextLine("/data/script_chat_end2.txt", i), i);
                                }
                            } else if (scriptStep == 287) {
                                canvas.textLines = new String[8];
                                for (int i = 0; i < 8; ++i) {
                                    canvas.setTextLine(canvas.readTextLine("/data/script_chat_end2.txt", i + 12), i);
                                }
                            } else {
                                canvas.layoutScrollText(scriptLine, "/data/script_chat_end.txt", 164);
                                if (scriptStep == 256 || scriptStep == 276) {
                                    if (scriptStep != 256) {
                                        if (scriptStep == 276) {
                                            // Script 276 moves the player up by sceneFrame * 8
                                            // pixels.
                                            this.actors[0].position[1] = (short) (this.actors[0].position[1] - (sceneFrame << 3));
                                        }
                                    }
                                    clearUiImagesA();
                                    setScriptEmotes();
                                    loadSceneImages();
                                    // 103 took the keys away for the cutscene (state 150); the
                                    // talk of state 151 goes on with select.
                                    keysEnabled = true;
                                    setState(151);
                                }
                            }
                        }
                        queueCommand(999, true);
                        return;
                    }
                    // Action 121 starts the loading screen and hands over to 123, which enters the
                    // next map on the following call.
                    if (pendingCommand == 121) {
                        canvas.beginLoading();
                        pendingCommand = 123;
                        return;
                    }
                    if (pendingCommand == 123 || pendingCommand == 125) {
                        bodyImages = null;
                        sceneActorPos = null;
                        resetScriptView();
                        releaseEmotes();
                        if (pendingCommand == 123) {
                            canvas.endingActive = true;
                            enterMap();
                        } else if (pendingCommand == 125) {
                            // The thanks roll lasts 366 frames. drawCredits raises the text 2 px
                            // per frame, so it moves 732 px in all.
                            sceneFrame = 0;
                            sceneLength = 366;
                            canvas.textLines = new String[2];
                            for (int i = 0; i < 2; ++i) {
                                canvas.setTextLine(canvas.readTextLine("/data/thanks.txt", i), i);
                            }
                            bodyImages = new Image[1];
                            bodyImages[0] = canvas.loadImage("/img/ui/63");
                            canvas.playSoundEffect(true, 15, canvas.volumeLevel);
                            setState(152);
                        }
                        // 123 clears the action directly, without queueCommand.
                        if (pendingCommand == 123) {
                            pendingCommand = 999;
                            return;
                        }
                        queueCommand(999, true);
                        return;
                    } else {
                        // Action 127 ends the credits, clears endingActive and restarts the stage
                        // music.
                        if (pendingCommand == 127) {
                            canvas.endingActive = false;
                            bodyImages = null;
                            setState(playState);
                            canvas.playStageMusic();
                            queueCommand(999, true);
                            return;
                        }
                        if (pendingCommand == 129) {
                            releaseListMarker();
                            acceptPromptImage = null;
                            releaseQuestData();
                            // 999 marks "nothing saved" in savedState, savedFrame and savedCommand.
                            // A restored 103 or 117 stays pending.
                            if (savedState != 999) {
                                setState(savedState);
                                savedState = 999;
                            }
                            if (savedFrame != 999) {
                                setFrame(savedFrame);
                                savedFrame = 999;
                            }
                            if (savedCommand != 999)
                                pendingCommand = savedCommand;
                            if (pendingCommand != 103 && pendingCommand != 117) {
                                queueCommand(999, true);
                                return;
                            }
                        } else {
                            if (pendingCommand == 131) {
                                if (this.actors[0].lifeState == 0) {
                                    // four shortcut slots per page
                                    short slot = (short) (shortcutPage << 2);
                                    if (commandKey == canvas.key3) {
                                        ++slot;
                                    } else if (commandKey == canvas.key7) {
                                        slot += 2;
                                    } else if (commandKey == canvas.key9) {
                                        slot += 3;
                                    }
                                    // -1 is an empty slot. Values 20–39 are skills and go to useSkill.
                                    // Values 1600–1800 and 3200–4299 are items and go to consumeItem.
                                    if (GameState.shortcuts[0][slot] != -1) {
                                        if (GameState.shortcuts[0][slot] >= 20 && GameState.shortcuts[0][slot] < 40)
                                            useSkill(slot);
                                        else if (GameState.shortcuts[0][slot] >= 1600 && GameState.shortcuts[0][slot] <= 1800
                                                || GameState.shortcuts[0][slot] >= 3200 && GameState.shortcuts[0][slot] < 4300) {
                                            consumeItem(GameState.shortcuts[0][slot], GameState.shortcuts[1][slot],
                                                    false, slot);
                                        }
                                    }
                                }
                                queueCommand(999, true);
                                return;
                            }
                            if (pendingCommand == 137 || pendingCommand == 139) {
                                setFrame(165);
                                queueCommand(999, true);
                                return;
                            }
                            if (pendingCommand == 141) {
                                if (GameState.bag[0].size() < GameState.bagPages * 7) {
                                    // The price is bonusStatsAlt[9]. The count stored is what
                                    // getBundleUnits returns for the bundle id. The game saves right
                                    // after the purchase.
                                    if (GameState.gold - bonusStatsAlt[9] >= 0) {
                                        GameState.gold -= bonusStatsAlt[9];
                                        short itemId = itemIds[selectedIndex];
                                        buyCount = getBundleUnits(itemIds[selectedIndex]);
                                        // bundles are stored as their base item
                                        if (itemId == 3250 || itemId == 3251) {
                                            itemId = 3249;
                                        } else if (itemId == 3253 || itemId == 3254) {
                                            itemId = 3252;
                                        } else if (itemId == 3256 || itemId == 3257) {
                                            itemId = 3255;
                                        } else if (itemId == 3259 || itemId == 3260) {
                                            itemId = 3258;
                                        } else if (itemId == 3262 || itemId == 3263) {
                                            itemId = 3261;
                                        } else if (itemId == 3265 || itemId == 3266) {
                                            itemId = 3264;
                                        } else if (itemId == 3268 || itemId == 3269) {
                                            itemId = 3267;
                                        } else if (itemId == 3271 || itemId == 3272) {
                                            itemId = 3270;
                                        } else if (itemId == 3426 || itemId == 3427) {
                                            itemId = 3425;
                                        } else if (itemId == 3429 || itemId == 3430) {
                                            itemId = 3428;
                                        }
                                        GameState.bag[0].addElement(new Integer(itemId));
                                        GameState.bag[1].addElement(new Integer(buyCount));
                                        GameState.bag[2].addElement(new Integer(-1));
                                        GameState.bag[3].addElement(new Integer(-1));
                                        saveGame(canvas.selectedSaveSlot);
                                        alertTimer = 0;
                                        setFrame(155);
                                    } else {
                                        alertTimer = 0;
                                        setFrame(107);
                                        alertId = 3;
                                        canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                                    }
                                } else {
                                    alertTimer = 0;
                                    setFrame(107);
                                    alertId = 0;
                                    canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                                }
                                queueCommand(999, true);
                                return;
                            }
                            // Action 899 starts the tile wipe in state 159 after a door-shop
                            // purchase. It passes false to queueCommand here.
                            if (pendingCommand == 899) {
                                clearClickState();
                                loadWipeImage();
                                wipeStep = -1;
                                playSound(24, false);
                                setState(159);
                                queueCommand(999, false);
                                return;
                            }
                            if (pendingCommand == 900) {
                                ++pendingCommand;
                                return;
                            }
                            // Action 901 stops the audio before enterMap loads the next map, then
                            // clears the command directly.
                            if (pendingCommand == 901) {
                                canvas.stopAudio();
                                enterMap();
                                pendingCommand = 999;
                                return;
                            }
                            if (pendingCommand == 902) {
                                clearClickState();
                                confirmIndex = 0;
                                setState(157);
                                queueCommand(999, true);
                                return;
                            }
                            if (pendingCommand == 903) {
                                clearClickState();
                                alertId = 23;
                                canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                                alertTimer = 0;
                                setState(139);
                                queueCommand(999, true);
                                return;
                            }
                            // Action 905 clears the purchase flag and returns to play.
                            if (pendingCommand == 905) {
                                GameState.purchasePending = false;
                                clearClickState();
                                setState(playState);
                                queueCommand(999, true);
                                return;
                            }
                            // Action 907 opens the world map at the current world and area.
                            // areaInfo takes six ints from the area's row, and the area name comes
                            // from that world's map_name.txt.
                            if (pendingCommand == 907) {
                                if (lastSound >= 1 && lastSound <= 14 || lastSound == 24 || lastSound == 89
                                        || lastSound == 90) {
                                    lastSound = -1;
                                }
                                shownWorld = GameState.worldIndex;
                                shownArea = GameState.mapIndex;
                                stepDelay = 0;
                                areaInfo = new int[6];
                                areaInfo = canvas.readIntRow((new StringBuffer()).append("/data/map/world_map_").append(shownWorld)
                                        .append(".txt").toString(), 6, shownArea);
                                for (int i = 0; i < areaInfo.length; ++i) {
                                    System.out.println((new StringBuffer()).append("2222wPos[").append(i).append("]===").append(areaInfo[i])
                                            .toString());
                                }
                                canvas.setTextArray(
                                        canvas.readTextLine((new StringBuffer()).append("/data/map/a").append(shownWorld)
                                                .append("/map_name.txt").toString(), shownArea), 1, 3);
                                loadWorldMapImages();
                                setState(140);
                                queueCommand(999, true);
                                return;
                            }
                            // Action 913 pans the world map by commandKey.
                            if (pendingCommand == 913) {
                                moveWorldMap(commandKey);
                                queueCommand(999, true);
                                return;
                            }
                            if (pendingCommand == 915) {
                                releaseWorldMapImages();
                                areaInfo = null;
                                setState(playState);
                                queueCommand(999, true);
                                return;
                            }
                            if (pendingCommand == 909) {
                                closeAreaMap();
                                queueCommand(999, true);
                                return;
                            }
                            // Action 990 saves from the pause menu.
                            if (pendingCommand == 990) {
                                saveFromPauseMenu();
                                queueCommand(999, true);
                                return;
                            }
                            if (pendingCommand == 993) {
                                clearHeldDirections();
                                this.actors[0].action = idleAction;
                                this.actors[0].actionStep = 0;
                                queueCommand(999, true);
                                return;
                            }
                            // Action 995 stops the player and the audio and opens the pause menu
                            // at page 1000 with the first choice highlighted.
                            if (pendingCommand == 995) {
                                clearHeldDirections();
                                this.actors[0].action = idleAction;
                                this.actors[0].actionStep = 0;
                                if (lastSound >= 1 && lastSound <= 14 || lastSound == 24) {
                                    lastSound = -1;
                                }
                                canvas.stopAudio();
                                loadButtonImages();
                                canvas.pauseRequested = true;
                                pausePage = 1000;
                                confirmIndex = 0;
                                queueCommand(999, true);
                                return;
                            }
                            // Action 1000 closes the quest list. Play resumes from state 161, and
                            // inside a shop the menu frame returns.
                            if (pendingCommand == 1000) {
                                questIds = null;
                                releaseQuestData();
                                releaseListMarker();
                                questImages = null;
                                if (state == 161) {
                                    setState(playState);
                                } else
                                    setFrame(103);
                                queueCommand(999, true);
                                return;
                            }
                            // Action 1001 opens the quest at the list position itemIndex +
                            // listScroll.
                            if (pendingCommand == 1001) {
                                this.loadQuest(questIds[itemIndex + listScroll], 1);
                                acceptPromptImage = canvas.loadImage("/img/ui_text/15");
                                if (state == 161)
                                    setState(162);
                                setFrame(162);
                                queueCommand(999, true);
                                return;
                            }
                            if (pendingCommand == 1003) {
                                if (this.actors[GameState.npcIndex].questCount == 1) {
                                    closeQuestView();
                                } else {
                                    if (state == 162)
                                        setState(161);
                                    setFrame(161);
                                }
                                queueCommand(999, true);
                                return;
                            }
                            // Action 1005 accepts the quest at the list position, not the NPC
                            // index that action 89 uses.
                            if (pendingCommand == 1005) {
                                addQuest(itemIndex + listScroll, 1);
                                queueCommand(999, true);
                                return;
                            }
                            // Action 1007 rebuilds the quest list for the NPC after a quest has
                            // been handed in.
                            if (pendingCommand == 1007) {
                                releaseQuestData();
                                questIds = null;
                                questIds = new int[this.actors[GameState.npcIndex].questCount];
                                addQuestIds(GameState.npcIndex - 1, GameState.npcIndex, 1);
                                setupQuestList(this.actors[GameState.npcIndex].questCount, 2, 0);
                                listScroll = 0;
                                itemIndex = 0;
                                // With nothing saved in savedState, the state field is assigned
                                // directly, without calling setState.
                                if (savedState == 999)
                                    state = 161;
                                else {
                                    setState(savedState);
                                    savedState = 999;
                                }
                                frame = 161;
                                queueCommand(999, true);
                                return;
                            }
                            // Action 1009 clears the chat state that state 300 showed.
                            if (pendingCommand == 1009) {
                                clearChatState();
                                queueCommand(999, true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Level of the piece picked first to enhance or inlay (action 47); the chance of both is
     * keyed on it (rollForge).
     */
    private int targetLevel = 0;









	  /**
	   * Takes the first actor from index 1 within 32 px of the player on both axes, so with two
	   * NPCs in reach the lower index wins. npcIndex stays -1 when none is close.
	   */
	  private void findNearbyNpc() {
	    GameState.npcIndex = -1;
	    for (int index = 1; index < GameState.actorCounts[0] + 1; index++) {
	      if (actors[index].position[0] >= (actors[0].position[0] - 32)
	          && actors[index].position[0] <= (actors[0].position[0] + 32)
	          && actors[index].position[1] >= (actors[0].position[1] - 32)
	          && actors[index].position[1] <= (actors[0].position[1] + 32)) {
	        GameState.npcIndex = (short) index;
	        break;
	      }
	    }
	    // GameState.actorKinds is indexed one below the actor index.
	    if ((GameState.npcIndex != -1) && (GameState.actorKinds[GameState.npcIndex - 1] == 9014)) {
	      if (!tutorialChecked) {
	        // With story flag 20 set, meeting the kind-9014 actor starts script 2009. It assigns
	        // state 201 directly and queues 108 to lay out the text.
	        if (GameState.storyFlags[20] == 1) {
	          actors[0].action = idleAction;
	          actors[0].actionStep = 0;
	          clearHeldDirections();
	          setScriptStep(2009, 32, 32);
	          state = 201;
	          queueCommand(108, false);
	        }
	        tutorialChecked = true;
	      }
	    }
	  }

    private void loadRecipe() {
        // The recipe row is the selected id % 200. attributeIndex and attributeCount are scratch
        // fields reused for several values in this method.
        this.attributeIndex = itemIds[this.selectedIndex] % 200;
        this.ownedAmounts = new short[3];
        if (this.state == 5) {
            this.materialList = canvas.readShortRow(
                    "/data/item/jewel_material_no.txt", 7, this.attributeIndex);
        } else if (this.state == 6) {
            this.materialList = canvas.readShortRow(
                    "/data/item/cooking_material_no.txt", 7, this.attributeIndex);
        }
        // Each bag row is matched against every material id, and its bag[1] count is added to that
        // material's total.
        this.attributeCount = 0;
        for (int index = 0; index < GameState.bag[0].size(); index++) {
            this.attributeCount = getBagInt(0, index);
            // materialList[0] holds the pair count, and material ids sit at 1, 3, 5 and so on. The
            // count must not exceed 3, the size of ownedAmounts.
            for (int j = 0; j < this.materialList[0]; j++) {
                if (this.attributeCount != this.materialList[1 + (j << 1)]) {
                    continue;
                }
                this.attributeIndex = getBagInt(1, index);
                // Rows with a bag[1] of -1 add nothing.
                if (this.attributeIndex != -1) {
                    this.ownedAmounts[j] = (short) (this.ownedAmounts[j] + this.attributeIndex);
                }
            }
        }
        // Names follow the same file and line rule as elsewhere: id / 200 for the file and id %
        // 200 for the line.
        this.materialNames = new String[this.materialList[0]];
        for (int index = 0; index < this.materialList[0]; index++) {
            this.exitCode = (short) (this.materialList[1 + (index << 1)] / 200);
            this.attributeCount = (short) (this.materialList[1 + (index << 1)] % 200);
            canvas.setTextArray(
                    canvas.readTextLine("/data/item/item_name_"
                            + this.exitCode + ".txt", this.attributeCount),
                    1, 104);
            this.materialNames[index] = canvas.footerText;
        }
    }

    /**
     * Action 0 shifts the four labels down one row for a scroll up, and action 1 shifts them up
     * one row for a scroll down. The row left over keeps its old text until action 65 fills it.
     * Action 2 rereads all four from itemIndex.
     */
    private void updateRecipeNames(int action) {
        int j;
        int k;
        if (action == 0) {
            for (j = 3; j > 0; j--) {
                this.slotLabels[j] = this.slotLabels[j - 1];
            }
        } else if (action == 1) {
            for (j = 0; j < 3; j++) {
                this.slotLabels[j] = this.slotLabels[j + 1];
            }
        } else if (action == 2) {
            j = 0;
            this.attributeIndex = 0;
            // Reads itemIds[itemIndex] to itemIds[itemIndex + 3], so the list needs at least
            // itemIndex + 4 entries.
            for (k = itemIndex; k < itemIndex + 4; k++) {
                this.attributeCount = itemIds[k] % 200;
                j = itemIds[k] / 200;
                canvas.setTextArray(
                        canvas.readTextLine(
                                "/data/item/item_name_" + j + ".txt",
                                this.attributeCount),
                        1, 104);
                this.slotLabels[this.attributeIndex] = canvas.footerText;
                this.attributeIndex++;
            }
        }
    }

    /**
     * Index 0, 1 and 2 select the shop, forge and inn menus, as passed by actions 5 and 7, 31 and
     * 33.
     */
    private void loadMenuLabels(int index) {
        canvas.setTextArray(
                canvas.readTextLine("/data/chat/menu_list.txt", index),
                5, 2);
    }

    /**
     * Total for the whole selected stack. For loaded ids outside 0 to 1599, 2% of the price field
     * with a floor of 1 is multiplied by the bag[1] count at selectedIndex. Example: price 500
     * gives 10, and a stack of 3 shows 30.
     */
    private void computeSellPrice(String text) {
        // A null name means no item is loaded, so the total shows 0.
        if (text == null) {
            this.sellMoney = 0;
        } else {
            if ((this.loadedItemId < 0) || (this.loadedItemId >= 1600)) {
                if (((itemIds[this.selectedIndex] >= 3240) && (itemIds[this.selectedIndex] <= 3272)) || ((itemIds[this.selectedIndex] >= 3424) && (itemIds[this.selectedIndex] <= 3437))) {
                    this.attributeCount = bonusStatsAlt[7];
                } else {
                    this.attributeCount = bonusStatsAlt[9];
                }
                this.attributeCount = 20 * this.attributeCount / 1000;
                if (this.attributeCount == 0) {
                    this.attributeCount = 1;
                }
                this.sellMoney = (((Integer) GameState.bag[1]
                        .elementAt(this.selectedIndex)).intValue())
                        * (this.attributeCount);
                System.out.println("sellMoney111111====" + this.sellMoney);
            } else {
                // For loadedItemId 0..1599 the price is 2% of the computed value with no minimum.
                // 1000 gives 20, and under 50 gives 0.
                this.attributeCount = GameMenu.computeItemValue(bonusStatsAlt);
                this.sellMoney = 20 * this.attributeCount / 1000;
                System.out.println("sellMoney222===" + this.sellMoney);
            }
        }
    }

    // Up/down step by 10, left/right by 1 with wrap-around, within 1..max.
    private int stepQuantity(int key, int value, int max) {
        int result = value;
        if ((key == -1) || (key == canvas.key2)) {
            // Example with max 99: 95 up gives 99, 5 down gives 1, 1 left wraps to 99, and 99
            // right wraps to 1.
            if (result + 10 <= max) {
                result = result + 10;
            } else {
                result = max;
            }
        } else if ((key == -2) || (key == canvas.key8)) {
            if (result - 10 >= 1) {
                result = result - 10;
            } else {
                result = 1;
            }
        } else if ((key == -3) || (key == canvas.key4)) {
            if (result > 1) {
                result = result - 1;
            } else {
                result = max;
            }
        } else if ((key == -4) || (key == canvas.key6)) {
            if (result < max) {
                result = result + 1;
            } else {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Works on copies of the passed cursor and scroll and writes them back to whichever selection
     * is active. list is used only for its length. Seven slots are visible: the cursor walks slots
     * 0 to 3, then the row scrolls, then the cursor walks 4 to 6 at the end.
     */
    private void moveSelection(short[] list, short cursorIndex, short scrollOffset) {
        short row = cursorIndex;
        short scroll = scrollOffset;
        if ((commandKey != -3) && (commandKey != canvas.key4)) {
            if ((commandKey == -4) || (commandKey == canvas.key6)) {
                // Lists of three or fewer entries never scroll, and the cursor stops at the last
                // entry.
                if (list.length <= 3) {
                    if (row < list.length - 1) {
                        row++;
                    }
                } else if (row < 3) {
                    row++;
                } else if (row == 3) {
                    // Example: with 10 items and the cursor on slot 3, scroll runs 0 to 3 (10 −
                    // 7). The cursor then walks to slot 6, which selects index 9.
                    if (scroll < list.length - 7) {
                        scroll++;
                    } else if (row + 1 < list.length - scroll) {
                        row++;
                    }
                } else if (row > 3
                        && row + scroll < list.length - 1) {
                    row++;
                }
            }
        } else if (list.length <= 3) {
            if (row > 0) {
                row--;
            }
        } else if (row > 0 && row < 3) {
            row--;
        } else if (row == 3) {
            // Moving left on slot 3 scrolls back first, and the cursor leaves slot 3 only when
            // scroll is 0.
            if (scroll > 0) {
                scroll--;
            } else {
                row--;
            }
        } else if (row > 3) {
            row--;
        }
        // The same movement drives two separate selections. The focusIndex list in modes 0..2 stores
        // into secondItemCursor, secondItemScroll and secondSelectedIndex. Every other case sets
        // itemCursor, itemScroll and selectedIndex.
        if (((forgeMode == 0) || (forgeMode == 1) || (forgeMode == 2)) && (focusIndex == 1)) {
            secondItemCursor = row;
            secondItemScroll = scroll;
            secondSelectedIndex = (short) (secondItemScroll + secondItemCursor);
        } else {
            itemCursor = row;
            this.itemScroll = scroll;
            this.selectedIndex = (short) (this.itemScroll + itemCursor);
        }
    }

    // Random roll compared against the chance for the chosen item or level.
    private void rollForge(int phase) {
        int minProb = 0;
        // forgeRoll keeps the value, and both phases compare it with minProb.
        forgeRoll = canvas.randomInt(100);
        if (phase == 0) {
            if (secondItemIds[pickIndexes[1]] == 3432) {
                minProb = 60;
            } else if (secondItemIds[pickIndexes[1]] == 3433) {
                minProb = 80;
            } else if (secondItemIds[pickIndexes[1]] == 3434) {
                minProb = 100;
            } else if (targetLevel == 1) {
                minProb = 100;
            } else if (targetLevel == 2) {
                minProb = 80;
            } else if (targetLevel == 3) {
                minProb = 60;
            } else if (targetLevel == 4) {
                minProb = 40;
            } else if (targetLevel == 5) {
                minProb = 20;
            } else if (targetLevel == 6) {
                minProb = 10;
            } else if (targetLevel == 7) {
                minProb = 5;
            } else if (targetLevel == 8) {
                minProb = 2;
            } else if (targetLevel == 9) {
                minProb = -1;
            }
            // A larger minProb makes failure more likely, because failure is a roll below it. The
            // item ids tested first win over targetLevel. A targetLevel outside 1..9 leaves minProb at
            // 0.
            if (forgeRoll < minProb) {
                succeeded = true;
            } else {
                succeeded = false;
            }
        } else if (phase == 1) {
            if (pickValues[0] >= pickValues[1]) {
                // Of the picks' grades (pickValues) the smaller counts once and the larger nine
                // times, so {2, 5} gives 100 - (2 + 45) = 53.
                minProb = 100 - (pickValues[1] + pickValues[0] * 9);
            } else if (pickValues[0] < pickValues[1]) {
                minProb = 100 - (pickValues[0] + pickValues[1] * 9);
            }
            // These item ids replace the grade formula outright, whatever the grades are.
            if (secondItemIds[pickIndexes[1]] == 3435) {
                minProb = 60;
            } else if (secondItemIds[pickIndexes[1]] == 3436) {
                minProb = 80;
            } else if (secondItemIds[pickIndexes[1]] == 3437) {
                minProb = 100;
            }
            if (forgeRoll < minProb) {
                succeeded = true;
            } else {
                succeeded = false;
            }
        }
    }

    /**
     * Index 0 to 6 loads ui_text images 48 to 54.
     */
    private void loadPanelTitle(int index) {
        this.panelTitleImage = canvas.loadImage("/img/ui_text/"
                + (index + 48));
    }

    /**
     * Loads the shared panel art. The list marker is loaded only if iconImages is still null, so
     * it is not loaded twice.
     */
    private void loadPanelImages() {
        loadIconImages();
        loadNumberImages();
        loadLabelImages();
        loadShadeImage();
        this.cornerIcons = new Image[4];
        for (int i = 0; i < this.cornerIcons.length; i++) {
            this.cornerIcons[i] = canvas
                    .loadImage("/img/ui/" + (i + 81));
        }
        buyImage = canvas.loadImage("/img/ui_text/33");
        portraitIcon = canvas.loadImage("/img/no/15");
        if (iconImages == null) {
            loadListMarker();
        }
    }

    /**
     * Drops the images loaded by loadPanelImages and the quantity arrows. The list marker is
     * released separately.
     */
    private void releasePanelImages() {
        panelTitleImage = null;
        headerIcons = null;
        statusIcons = null;
        markIcons = null;
        this.quantityArrows = null;
        cornerIcons = null;
        buyImage = null;
        portraitIcon = null;
    }

    private void loadQuantityArrows() {
        this.quantityArrows = new Image[2];
        this.quantityArrows[0] = canvas.loadImage("/img/ui/47");
        this.quantityArrows[1] = canvas.loadImage("/img/ui/48");
    }

    private void loadViewToggleImages() {
        this.viewToggleImages = new Image[2];
        this.viewToggleImages[0] = canvas.loadImage("/img/ui_text/58");
        this.viewToggleImages[1] = canvas.loadImage("/img/ui_text/59");
    }

    private void releaseViewToggleImages() {
        this.viewToggleImages = null;
    }

    private void setScriptEmotes() {
        // Both indices start at -1, so unlisted scriptStep values set neither.
        npcEmote = -1;
        playerEmote = -1;
        if ((scriptStep == 30) || (scriptStep == 35)
                || (scriptStep == 41)) {
            playerEmote = 0;
        } else if (scriptStep == 32) {
            playerEmote = 2;
        } else if ((scriptStep == 21) || (scriptStep == 26)
                || (scriptStep == 27) || (scriptStep == 29)
                || (scriptStep == 34)) {
            playerEmote = 3;
        } else if (scriptStep == 24) {
            npcEmote = 0;
        } else if ((scriptStep == 28) || (scriptStep == 31)) {
            npcEmote = 1;
        } else if ((scriptStep == 22) || (scriptStep == 36)) {
            npcEmote = 2;
        }
    }

    /**
     * Keeps references in step after bag row slot is removed. Shortcut rows above it move down
     * one, a worn item on that row is unequipped with its bonus taken off, and equipped rows above
     * it move down. Example: equipped rows 3 and 7 with row 5 removed become 3 and 6.
     */
    private void unlinkBagRow(int slot, int item) {
        for (int j = 0; j < 8; j++) {
            if (slot < GameState.shortcuts[1][j]) {
                GameState.shortcuts[1][j]--;
            }
        }
        for (int j = 8; j < 16; j++) {
            if (GameState.equipped[j] == slot) {
                loadItem((short) item, (short) slot, 101, true,
                        true);
                applyGearBonus((short) item, 0, 101, bonusStats);
                addSocketGem((short) item, (short) slot, 101);
                removeWornBonus();
                GameState.equipped[j - 8] = -1;
                GameState.equipped[j] = -1;
            }
        }
        for (int j = 8; j < 16; j++) {
            if (GameState.equipped[j] > slot) {
                GameState.equipped[j]--;
            }
        }
    }

    /**
     * Walks drawOrder for the player plus all map actors.
     */
    private void drawActors() {
        for (int index = 0; index < GameState.actorCounts[0] + 1; index++) {
            this.drawIndex = drawOrder[index];
            drawX = actors[this.drawIndex].position[0];
            rowCount = actors[this.drawIndex].position[1];
            if (this.drawIndex == 0) {
                // && binds tighter than ||, so a walking player is always drawn, and an idle
                // player is drawn unless the ending is showing script 275, where drawScriptScene
                // draws the player instead.
                if (((!canvas.endingActive) || ((canvas.endingActive && (scriptStep != 275)))) && (actors[0].action == idleAction)
                        || (actors[0].action == walkAction)) {
                    drawShadow(actors[0].position[0],
                            actors[0].position[1] + 3);
                    if (spawnTimer <= 4) {
                        drawSpawnEffect(0);
                    }
                    // The alternate idle image is used while blinkTick / 3 is 0, that is during
                    // ticks 0 to 2 for non-negative values.
                    if ((actors[this.drawIndex].action == idleAction)
                            && (blinkTick / 3 == 0)) {
                        drawPlayerAlt();
                    } else {
                        drawPlayer();
                    }
                    if (spawnTimer <= 4) {
                        drawSpawnEffect(1);
                    }
                }
            } else {
                drawShadow(drawX, rowCount + 3);
                if (actors[this.drawIndex].type == 14) {
                    // Adding the type to blinkTick offsets each type's blink phase. Image type +
                    // 15 is the second frame.
                    if ((this.blinkTick + actors[this.drawIndex].type) / 3 % 2 == 0) {
                        graphics.drawImage(npcImages[actors[this.drawIndex].type],
                                drawX, rowCount, 33);
                    } else {
                        graphics.drawImage(npcImages[actors[this.drawIndex].type + 15],
                                drawX, rowCount, 33);
                    }
                } else if (actors[this.drawIndex].type == 13) {
                    if ((this.blinkTick + actors[this.drawIndex].type) / 3 % 2 == 0) {
                        graphics.drawImage(npcImages[actors[this.drawIndex].type],
                                drawX - 5, rowCount + 9, 33);
                    } else {
                        graphics.drawImage(npcImages[actors[this.drawIndex].type + 15],
                                drawX - 5, rowCount + 9, 33);
                    }
                } else if (actors[this.drawIndex].type >= 15) {
                    // Types 15 and above all use image 13 and its second frame 28, with the same
                    // offset as type 13.
                    if ((this.blinkTick + 13) / 3 % 2 == 0) {
                        graphics.drawImage(npcImages[13],
                                drawX - 5, rowCount + 9, 33);
                    } else {
                        graphics.drawImage(npcImages[28], drawX - 5,
                                rowCount + 9, 33);
                    }
                } else if ((this.blinkTick + actors[this.drawIndex].type) / 3 % 2 == 0) {
                    graphics.drawImage(npcImages[actors[this.drawIndex].type],
                            drawX, rowCount, 33);
                } else {
                    graphics.drawImage(npcImages[actors[this.drawIndex].type + 15],
                            drawX, rowCount, 33);
                }
                // The sprite is raised by a per-actor offset from GameState.actorInfo, indexed one below
                // the actor.
                drawNpcMark(this.drawIndex, drawX,
                        rowCount - GameState.actorInfo[this.drawIndex - 1][9]);
            }
        }
    }

    private void drawShopPanel(int mode) {
        // Frame 103 draws three menu labels, with the highlight bar at menuRow on the same line
        // pitch.
        if (frame == 103) {
            canvas.drawHighlightBar(0x8C8060, barEndImages[0], barEndImages[1], originX + 36,
                    originY + 78 + menuRow * canvas.lineHeight, 104);
            graphics.setColor(0x000000);
            for (int i = 0; i < 3; i++) {
                if (i == menuRow)
                    graphics.setColor(0xFBEFC5);
                else
                    graphics.setColor(0x6C6143);
                graphics.drawString(canvas.menuLabels[i], GameCanvas.screenWidth / 2,
                        originY + 78 + i * canvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (frame == 104 || frame == 106 ||
                frame == 155 || frame == 107 || frame
                == 153 || frame == 158 || frame == 164 || frame == 165) {
            canvas.fillRectColor(0xFAEFC2, originX + 14, originY + 9 + 10, 7, 7);
            drawMarker(
                    originX + 15,
                    originY + 9 + 11, 1);
            canvas.fillRectColor(0xFAEFC2, originX + 155,
                    originY + 9 + 10,
                    7, 7);
            drawMarker(
                    originX + 156,
                    originY + 9 + 11, 1);

            // npcIndex must be a valid index into actors. An actor of type 4 gets the other variant
            // of the owner bar.
            if (actors[GameState.npcIndex].type == 4) {
                drawGoldBar(originX + 14, originY + 9 + 26, true);
            } else {
                drawGoldBar(originX + 14, originY + 9 + 26, false);
            }
            drawHeader(originX + 84, originY + 9 + 27);

            // State 3 shows the item, a page indicator and the bonus stats in three boxes. Type-4
            // keepers pass true as the last argument.
            if (state == 3) {
                canvas.drawStripedBox(0x928565, originX + 15, originY + 9 + 41, 145, 47);
                canvas.drawStripedBox(0x928565, originX + 15, originY + 9 + 90, 145, 37);
                canvas.drawStripedBox(0x928565, originX + 10, originY + 9 + 129, 155, 47);
                drawItemInfo(primaryStats, canvas.titleText,
                        redThreshold, originX + 22, originY + 9 + 36, 0, -1,
                        itemIds, selectedIndex, -1, false);

                countListPages(0);
                drawPageIndicator(
                        originX + 24,
                        originY + 9 + 92,
                        6, listPages - 1, true);
                if (actors[GameState.npcIndex].type == 4) {
                    drawItemInfo(bonusStatsAlt, canvas.subtitleText,
                            (short) -1,
                            originX + 22,
                            originY + 9 + 124,
                            99, -1, itemIds, selectedIndex, -1, true);

                } else {
                    drawItemInfo(bonusStatsAlt, canvas.subtitleText,
                            (short) -1,
                            originX + 22,
                            originY + 9 + 124,
                            99, -1, itemIds, selectedIndex, -1, false);
                }
            } else if (state == 4) {
                canvas.drawStripedBox(0x928565, originX + 15, originY + 9 + 41, 145, 71);
                canvas.drawStripedBox(0x928565, originX + 10, originY + 9 + 126, 155, 62);

                countListPages(0);
                drawPageIndicator(
                        originX + 24,
                        originY + 9 + 43,
                        6, listPages - 1, true);
                drawMarker(
                        originX + 16,
                        originY + 9 + 116, 24);

                graphics.setColor(0x000000);

                // items in these id ranges have their own detail view
                if (itemIds[selectedIndex] >= 3240 && itemIds[selectedIndex] <= 3272 ||
                        itemIds[selectedIndex] >= 3424 && itemIds[selectedIndex] <= 3437) {
                    drawSpecialItem(itemIds[selectedIndex], 9);
                } else
                    drawItemInfo(bonusStatsAlt,
                            canvas.subtitleText,
                            (short) -1,
                            originX + 22,
                            originY + 9 + 121,
                            99, 1, itemIds, selectedIndex, -1, false);
            }

            // Frame 106 in state 3 asks about one item. In state 4 it also shows the quantity and
            // its total.
            if (frame == 106) {
                if (state == 3) {
                    canvas.drawFramedBox(originX + 14,
                            originY + 70,
                            150, 70 + canvas.rowGap * 5, 1);
                    graphics.setColor(0xFCF2C4);
                    graphics.drawString("购买", GameCanvas.screenWidth / 2,
                            originY + 78,
                            Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString(canvas.subtitleText.trim() + "吗?", GameCanvas.screenWidth / 2,
                            originY + 78 + canvas.lineHeight,
                            Graphics.HCENTER | Graphics.TOP);
                    drawYesNo("1.是",
                            "3.否",
                            GameCanvas.screenWidth / 2 - 60,
                            GameCanvas.screenWidth / 2 + 60,
                            originY + 78 + (canvas.lineHeight << 1),
                            confirmIndex);

                } else if (state == 4) {
                    canvas.drawFramedBox(originX + 14,
                            originY + 52,
                            150, 150 + canvas.rowGap * 7, 1);
                    canvas.drawHighlightBar(0x8C8060, barEndImages[0], barEndImages[1], originX + 22,
                            originY + 60 + canvas.lineHeight, 136);
                    canvas.drawHighlightBar(0x8C8060, barEndImages[0], barEndImages[1], originX + 22,
                            originY + 60 + (canvas.lineHeight << 2), 136);

                    graphics.setColor(0xFCF2C4);
                    graphics.drawString("购买", GameCanvas.screenWidth / 2,
                            originY + 60,
                            Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString(canvas.subtitleText.trim() + "吗?",
                            GameCanvas.screenWidth / 2,
                            originY + 60 + canvas.lineHeight,
                            Graphics.HCENTER | Graphics.TOP);
                    graphics.setColor(0x000000);
                    graphics.drawString("[购买数量]",
                            GameCanvas.screenWidth / 2, originY + 60 + (canvas.lineHeight << 1),
                            Graphics.HCENTER | Graphics.TOP);

                    drawNumber(2, buyCount,
                            originX + 80,
                            originY + 63 + canvas.lineHeight * 3, 6,
                            false);
                    drawQuantityArrows(originY + 63 + canvas.lineHeight * 3, 30);
                    graphics.drawString("[购买金额]", GameCanvas.screenWidth / 2,
                            originY + 60 + (canvas.lineHeight << 2),
                            Graphics.HCENTER | Graphics.TOP);
                    // The total is bonusStatsAlt[9] × buyCount, so 30 × 4 shows 120.
                    drawNumber(7, bonusStatsAlt[9] * buyCount,
                            originX + 56,
                            originY + 60 + canvas.lineHeight * 5, 6,
                            false);
                    graphics.drawImage(numberImages[14], originX + 101,
                            originY + 60 + canvas.lineHeight * 5,
                            Graphics.TOP | Graphics.LEFT);

                    drawYesNo("1.是",
                            "3.否",
                            GameCanvas.screenWidth / 2 - 60,
                            GameCanvas.screenWidth / 2 + 60,
                            originY + 55 + canvas.lineHeight * 6,
                            confirmIndex);
                }
            } else if (frame == 153) {
                canvas.drawFramedBox(originX + 14, originY + 52, 150,
                        140 + canvas.rowGap * 5, 1);
                canvas.drawHighlightBar(0x8C8060, barEndImages[0], barEndImages[1], originX + 22,
                        originY + 60 + canvas.lineHeight, 136);
                canvas.drawHighlightBar(0x8C8060, barEndImages[0], barEndImages[1], originX + 22,
                        originY + 60 + (canvas.lineHeight * 3), 136);

                graphics.setColor(0xFCF2C4);
                graphics.drawString(canvas.subtitleText.trim(), GameCanvas.screenWidth / 2,
                        originY + 60,
                        Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0x000000);
                graphics.drawString("[购买数量]",
                        GameCanvas.screenWidth / 2, originY + 60 + canvas.lineHeight,
                        Graphics.HCENTER | Graphics.TOP);

                drawNumber(2, buyCount,
                        originX + 80,
                        originY + 63 + (canvas.lineHeight << 1), 6,
                        false);
                drawQuantityArrows(originY + 63 + (canvas.lineHeight << 1), 30);
                graphics.drawString("[购买金额]", GameCanvas.screenWidth / 2,
                        originY + 60 + (canvas.lineHeight * 3),
                        Graphics.HCENTER | Graphics.TOP);
                drawNumber(7, bonusStatsAlt[9] * buyCount,
                        originX + 56,
                        originY + 60 + (canvas.lineHeight << 2), 6,
                        false);
                graphics.drawImage(numberImages[14], originX + 101,
                        originY + 60 + (canvas.lineHeight << 2),
                        Graphics.TOP | Graphics.LEFT);
            } else if (frame == 158) {
                drawBundleConfirm();
            } else if (frame == 155) {
                drawSaleResult(0);
            } else if (frame == 107) {
                drawAlert();
            }
            graphics.setColor(0xFCF2C4);
        } else if (frame == 105 || frame == 108 || frame == 156 || frame == 109 || frame == 154) {
            drawSellPanel(false, 9);
            drawMoneyBar(originX + 14, originY + 9 + 26, sellMoney);
            System.out.println("test   sellMoney");

            if (frame == 108) {
                canvas.drawFramedBox(originX + 14, originY + 52,
                        150, 150 + canvas.rowGap * 7, 1);
                canvas.drawHighlightBar(0x8C8060, barEndImages[0], barEndImages[1], originX + 22,
                        originY + 60 + canvas.lineHeight, 134);
                canvas.drawHighlightBar(0x8C8060, barEndImages[0], barEndImages[1], originX + 22,
                        originY + 60 + (canvas.lineHeight * 3), 134);

                graphics.setColor(0xFCF2C4);
                graphics.drawString("卖出", GameCanvas.screenWidth / 2,
                        originY + 60,
                        Graphics.HCENTER | Graphics.TOP);
                graphics.drawString(canvas.subtitleText.trim() + "吗?",
                        GameCanvas.screenWidth / 2,
                        originY + 60 + canvas.lineHeight,
                        Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0);
                graphics.drawString("[贩卖数量]", GameCanvas.screenWidth / 2,
                        originY + 60 + (canvas.lineHeight << 1),
                        Graphics.HCENTER | Graphics.TOP);

                // sellCount is shown as the sale quantity here.
                drawNumber(2, sellCount,
                        originX + 80,
                        originY + 60 + canvas.lineHeight * 3, 6,
                        false);

                graphics.drawString("[贩卖金额]", GameCanvas.screenWidth / 2,
                        originY + 60 + (canvas.lineHeight << 2),
                        Graphics.HCENTER | Graphics.TOP);

                // The total is sellCount times sellPrice, for example 4 × 25 = 100. Only the
                // product is shown, and it is not stored.
                drawNumber(6, sellCount * sellPrice,
                        originX + 62,
                        originY + 60 + canvas.lineHeight * 5, 6,
                        false);
                graphics.drawImage(numberImages[14], originX + 101,
                        originY + 60 + canvas.lineHeight * 5,
                        Graphics.TOP | Graphics.LEFT);
                System.out.println(" sellMoney2 * sellCnt22222==" + (sellCount * sellPrice));

                drawYesNo("1.是",
                        "3.否",
                        GameCanvas.screenWidth / 2 - 60,
                        GameCanvas.screenWidth / 2 + 60,
                        originY + 55 + canvas.lineHeight * 6,
                        confirmIndex);

            } else if (frame == 154) {
                canvas.drawFramedBox(originX + 14, originY + 52,
                        150, 140 + canvas.rowGap * 7, 1);
                canvas.drawHighlightBar(0x8C8060, barEndImages[0], barEndImages[1], originX + 22,
                        originY + 60 + canvas.lineHeight, 134);
                canvas.drawHighlightBar(0x8C8060, barEndImages[0], barEndImages[1], originX + 22,
                        originY + 60 + (canvas.lineHeight * 3), 134);

                graphics.setColor(0xFCF2C4);
                graphics.drawString(canvas.subtitleText.trim(), GameCanvas.screenWidth / 2,
                        originY + 60,
                        Graphics.HCENTER | Graphics.TOP);

                graphics.setColor(0);
                graphics.drawString("[贩卖数量]", GameCanvas.screenWidth / 2,
                        originY + 60 + canvas.lineHeight,
                        Graphics.HCENTER | Graphics.TOP);

                drawNumber(2, sellCount,
                        originX + 80,
                        originY + 62 + (canvas.lineHeight << 1), 6,
                        false);

                drawQuantityArrows(originY + 63 + (canvas.lineHeight << 1), 30);

                graphics.drawString("[贩卖金额]", GameCanvas.screenWidth / 2,
                        originY + 60 + (canvas.lineHeight * 3),
                        Graphics.HCENTER | Graphics.TOP);

                drawNumber(6, sellCount * sellPrice,
                        originX + 62,
                        originY + 62 + (canvas.lineHeight << 2), 6,
                        false);
                graphics.drawImage(numberImages[14], originX + 101,
                        originY + 62 + (canvas.lineHeight << 2),
                        Graphics.TOP | Graphics.LEFT);
                System.out.println(" sellMoney2 * sellCnt11111==" + (sellCount * sellPrice));
            } else if (frame == 156) {
                drawSaleResult(1);
            } else if (frame == 109) {
                drawAlert();
            }
        } else if (frame == 7 || frame == 162) {
            drawQuestDetail();
        } else if (frame == 500 || frame == 135 || frame == 136) {
            drawAlert();
        } else if (frame == 114 || frame == 134 && pendingCommand != 107 && pendingCommand != 109) {
            drawQuestChat();
        } else if (frame == 201) {
            drawScriptBox();
        } else if (frame == 161) {
            drawQuestList(9);
        } else if (frame == 166) {
            canvas.drawFramedBox(originX + 14, originY + 57, 150, 70 + (canvas.rowGap << 2), 1);
            graphics.setColor(0xFCF2C4);
            graphics.drawString("购买物品", GameCanvas.screenWidth / 2,
                    originY + 68,
                    Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("时需要支", GameCanvas.screenWidth / 2,
                    originY + 68 + canvas.lineHeight,
                    Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("付费用", GameCanvas.screenWidth / 2,
                    originY + 68 + (canvas.lineHeight << 1),
                    Graphics.HCENTER | Graphics.TOP);
        }

        // The help icon is left out over alerts, script boxes and NPC chat.
        if (frame != 500 && frame != 135 &&
                frame != 136 && frame != 201 && frame != 114 && !(frame == 134 && pendingCommand != 107 && pendingCommand != 109)) {
            graphics.drawImage(canvas.helpIcon, GameCanvas.screenWidth - 45,
                    GameCanvas.screenHeight - 40,
                    0);
        }
    }

    /**
     * arrowImage is the icon chosen by the opening action (ui 41 or 40). The number sits in a 48 ×
     * 14 box starting 20 px to its right.
     */
    private void drawMoneyBar(int x, int y, int amount) {
        graphics.drawImage(arrowImage, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
        drawBorderedBox(0x3A2F13, 0xFBEEC4, x + 20, y - 1, 48, 14);
        drawNumber(5, amount, x + 23, y + 1, 6, false);
        graphics.drawImage(numberImages[14], x + 56, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * This is the forge counterpart of drawShopPanel. Its menu has five rows, so menuLabels needs
     * at least five entries here.
     */
    private void drawForgeScene(int mode) {
        // The forge menu has five labels at the line pitch, highlighted at menuRow.
        if (frame == 103) {
            canvas.drawHighlightBar(0x8C8060, barEndImages[0], barEndImages[1], originX + 41,
                    originY + 61 + menuRow * canvas.lineHeight, 100);
            graphics.setColor(0x000000);
            for (int i = 0; i < 5; i++) {
                if (i == menuRow)
                    graphics.setColor(0xFBEFC5);
                else
                    graphics.setColor(0x6C6143);
                graphics.drawString(canvas.menuLabels[i], GameCanvas.screenWidth / 2,
                        originY + 61 + i * canvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (frame == 119) {
            drawAlert();
        } else if (frame == 110 || frame == 115 || frame == 116) {
            canvas.fillRectColor(0xFAEFC2, originX + 14, originY + 1 + 10, 7, 7);
            drawMarker(originX + 15, originY + 1 + 11, 1);
            canvas.fillRectColor(0xFAEFC2, originX + 155, originY + 1 + 10, 7, 7);
            drawMarker(originX + 156, originY + 1 + 11, 1);
            drawHeader(originX + 84, originY + 1 + 27);
            // The money bar shows forgeCost here, not gold.
            drawMoneyBar(originX + 14, originY + 1 + 26, forgeCost);
            drawMarker(originX + 16, originY + 1 + 89, 24);
            drawMarker(originX + 16, originY + 1 + 114, 24);

            // There are two rows, 24 px apart, so pickIcons and slotLabels each need at least
            // two entries. A null icon leaves the dark square empty.
            int listX = originX + 15;
            int listY = originY + 1 + 42;
            canvas.drawStripedBox(0x928565, listX, listY, 145, 44);
            for (int row = 0; row < 2; row++) {
                canvas.fillRectColor(0x3C2E14, listX + 6, listY + 2 + row * 24, 16, canvas.lineHeight);
                graphics.setColor(0x000000);
                if (pickIcons[row] != null) {
                    graphics.drawImage(pickIcons[row], listX + 7, listY + 2 + row * 24, Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawString(slotLabels[row], listX + 28, listY + row * 24, Graphics.TOP | Graphics.LEFT);
            }
            // focusIndex (0 or 1) picks the row under the cursor and which slot set is shown below.
            drawCursor(listX + 6, listY + 2 + focusIndex * 24);

            // Row 0 pairs itemScroll, itemCursor and itemIds. Row 1 pairs secondItemScroll,
            // secondItemCursor and secondItemIds. forgeMode values outside 0–2 draw no slot row.
            if ((this.forgeMode == 0 || this.forgeMode == 1 || this.forgeMode == 2) && focusIndex == 0) {
                drawItemRow(originX + 30, originY + 1 + 96, itemScroll, itemCursor, itemIds, firstSlotImages);
            } else if ((this.forgeMode == 0 || this.forgeMode == 1 || this.forgeMode == 2) && focusIndex == 1) {
                drawItemRow(originX + 30, originY + 1 + 96, secondItemScroll, secondItemCursor, secondItemIds, secondSlotImages);
            }

            canvas.drawStripedBox(0x928565, originX + 10, originY + 1 + 132, 155, 55);
            // forgeMode 0 or 2 on row 0 shows plain info. forgeMode 1 always looks up the bag[1]
            // entry. forgeMode 2 on row 1 does the same.
            if ((this.forgeMode == 0 || this.forgeMode == 2) && focusIndex == 0) {
                drawItemInfo(bonusStatsAlt, canvas.subtitleText, redThreshold, originX + 22, originY + 1 + 117,
                        99, -1, itemIds, selectedIndex, -1, false);
            } else if (this.forgeMode == 0 && focusIndex == 1) {
                // secondItemRows maps the selected row to a row of GameState.bag. A bag[0] value
                // from 0 to 1599 is shown with the -1 entry. Any other value switches to the
                // bag[1] entry at the same row, and that entry is passed
                // in.
                cellIndex = (Integer) secondItemRows.elementAt(secondSelectedIndex);
                entryValue = (Integer) GameState.bag[0].elementAt(cellIndex);
                if (entryValue >= 0 && entryValue < 1600) {
                    drawItemInfo(bonusStatsAlt, canvas.subtitleText, redThreshold, originX + 22, originY + 1 + 117,
                            99, -1, secondItemIds, secondSelectedIndex, -1, false);
                } else {
                    entryValue = (Integer) GameState.bag[1].elementAt(cellIndex);
                    drawItemInfo(bonusStatsAlt, canvas.subtitleText, redThreshold, originX + 22, originY + 1 + 117,
                            99, entryValue, secondItemIds, secondSelectedIndex, -1, false);
                }
            } else if (this.forgeMode == 1) {
                if (itemIds.length == 0) {
                    drawItemInfo(bonusStatsAlt, null, redThreshold, originX + 22, originY + 1 + 117,
                            99, entryValue, itemIds, selectedIndex, -1, false);
                } else if (focusIndex == 0) {
                    cellIndex = (Integer) itemRows.elementAt(selectedIndex);
                    entryValue = (Integer) GameState.bag[1].elementAt(cellIndex);
                    drawItemInfo(bonusStatsAlt, canvas.subtitleText, redThreshold, originX + 22, originY + 1 + 117,
                            99, entryValue, itemIds, selectedIndex, -1, false);
                } else if (focusIndex == 1) {
                    cellIndex = (Integer) secondItemRows.elementAt(secondSelectedIndex);
                    entryValue = (Integer) GameState.bag[1].elementAt(cellIndex);
                    drawItemInfo(bonusStatsAlt, canvas.subtitleText, redThreshold, originX + 22, originY + 1 + 117,
                            99, entryValue, secondItemIds, secondSelectedIndex, -1, false);
                }
            } else if (this.forgeMode == 2 && focusIndex == 1) {
                cellIndex = (Integer) secondItemRows.elementAt(secondSelectedIndex);
                entryValue = (Integer) GameState.bag[1].elementAt(cellIndex);
                drawItemInfo(bonusStatsAlt, canvas.subtitleText, redThreshold, originX + 22, originY + 1 + 117,
                        99, entryValue, secondItemIds, secondSelectedIndex, -1, false);
            }

            // soft-key frames with their icons
            Image leftIcon = softKeyImages[0];
            Image rightIcon = softKeyImages[1];
            canvas.fillRectColor(0x000000, originX + 5, originY + 1 + 182, 48, 18);
            canvas.fillRectColor(0xFBF0C3, originX + 7, originY + 1 + 183, 45, 15);
            canvas.fillRectColor(0x382F12, originX + 8, originY + 1 + 184, 43, 13);
            canvas.fillRectColor(0x000000, originX + 123, originY + 1 + 182, 48, 18);
            canvas.fillRectColor(0xFBF0C3, originX + 124, originY + 1 + 183, 45, 15);
            canvas.fillRectColor(0x382F12, originX + 125, originY + 1 + 184, 43, 13);
            graphics.drawImage(leftIcon, originX + 10, originY + 1 + 185, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(rightIcon, originX + 127, originY + 1 + 185, Graphics.TOP | Graphics.LEFT);

            if (frame == 115) {
                drawAlert();
            } else if (frame == 116) {
                drawConfirmDialog();
            }
        } else if (frame == 117) {
            drawProgressDialog();
        } else if (frame == 118) {
            drawForgeResult();
        } else if (frame == 113 || frame == 120 || frame == 121) {
            drawCraftPanel(1);
            if (frame == 120) {
                drawAlert();
            } else if (frame == 121) {
                drawConfirmDialog();
            }
        } else if (frame == 122) {
            drawProgressDialog();
        } else if (frame == 123) {
            drawForgeResult();
        } else if (frame == 7 || frame == 162) {
            drawQuestDetail();
        } else if (frame == 500 || frame == 135 || frame == 136) {
            drawAlert();
        } else if (frame == 114 || frame == 134 && pendingCommand != 107 && pendingCommand != 109) {
            drawQuestChat();
        } else if (frame == 161) {
            drawQuestList(9);
        }
    }

    /**
     * Forge screen drawing. The mode field (0 to 3) picks the dialog text variant and stage 5 or 6
     * picks the caption set. Anchors follow MIDP Graphics: 20 is TOP|LEFT, 17 is TOP|HCENTER, 24 is
     * TOP|RIGHT and 33 is BOTTOM|HCENTER.
     */
    // Draws a row of seven item slots starting at the given index, with the cursor on one of them.
    private void drawItemRow(int x, int y, short start, short cursor, short items[], Image icons[]) {
        // cellIndex is a shared field reused as the visible slot counter 0 to 6.
        cellIndex = 0;
        for (int k = start; k < start + 7; k++) {
            canvas.fillRectColor(0x392f14, x + cellIndex * 17, y, 16, canvas.lineHeight);
            // Slots past the end of the list show only the dark square.
            if (k < items.length) {
                graphics.drawImage(icons[k], x + cellIndex * 17 + 1, y + 1, 20);
                // The shadow overlay appears only in modes 0 and 2, only while focusIndex is 0, and
                // only on items whose itemFlags entry is 1.
                if ((forgeMode == 0 || forgeMode == 2) && focusIndex == 0 && itemFlags[k] == 1)
                    graphics.drawImage(shadowImage, x + cellIndex * 17 + 1, y + 1, 20);
            }
            cellIndex++;
        }

        // The cursor sits at the visible slot, 17 px per slot.
        drawCursor(x + cursor * 17, y);
    }

    private void drawConfirmDialog() {
        // Modes 0 and 3 use a shorter box with 5 px per page. Modes 1 and 2 use 6 px per page.
        // With rowGap 2, mode 0 gives a box 138 high with buttons at originY + 155.
        if (forgeMode == 0 || forgeMode == 3) {
            canvas.drawFramedBox(originX, originY + 54, 176, 128 + canvas.rowGap * 5, 1);
            graphics.setColor(0);
            drawYesNo("1.\u662F", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, originY + 145 + canvas.rowGap * 5, confirmIndex);
        } else {
            canvas.drawFramedBox(originX, originY + 54, 176, 140 + canvas.rowGap * 6, 1);
            graphics.setColor(0);
            drawYesNo("1.\u662F", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, originY + 157 + canvas.rowGap * 6, confirmIndex);
        }
        // Mode 0 names only the target, from slotLabels[0].
        if (forgeMode == 0) {
            graphics.setColor(0xff0000);
            graphics.drawString("\u5F3A\u5316\u540E\u7684\u88C5\u5907", GameCanvas.screenWidth / 2, originY + 61, 17);
            graphics.drawString("\u81EA\u52A8\u653E\u5165\u80CC\u5305", GameCanvas.screenWidth / 2, originY + 61 + canvas.lineHeight, 17);
            graphics.setColor(0xfaefc2);
            graphics.drawString("\u8981\u5F3A\u5316", GameCanvas.screenWidth / 2, originY + 61 + (canvas.lineHeight << 1), 17);
            graphics.drawString(slotLabels[0].trim() + "\u5417?", GameCanvas.screenWidth / 2, originY + 61 + canvas.lineHeight * 3, 17);
        } else if (forgeMode == 1) {
            graphics.setColor(0xff0000);
            graphics.drawString("\u5F3A\u5316\u540E\u7684\u88C5\u5907", GameCanvas.screenWidth / 2, originY + 61, 17);
            graphics.drawString("\u81EA\u52A8\u653E\u5165\u80CC\u5305", GameCanvas.screenWidth / 2, originY + 61 + canvas.lineHeight, 17);
            graphics.setColor(0xfaefc2);
            // Mode 1 lists both picks on separate lines.
            graphics.drawString(slotLabels[0].trim(), originX + 30, originY + 61 + (canvas.lineHeight << 1), 20);
            graphics.drawString(slotLabels[1].trim(), originX + 30, originY + 61 + canvas.lineHeight * 3, 20);
            graphics.drawString("\u8981\u5F3A\u5316\u5417\uFF1F", GameCanvas.screenWidth / 2, originY + 61 + (canvas.lineHeight << 2), 17);
        } else if (forgeMode == 2) {
            graphics.setColor(0xff0000);
            graphics.drawString("\u88C5\u5907\u81EA\u52A8\u4FDD", GameCanvas.screenWidth / 2, originY + 62, 17);
            graphics.drawString("\u5B58\u5230\u9053\u5177\u680F", GameCanvas.screenWidth / 2, originY + 62 + canvas.lineHeight, 17);
            graphics.setColor(0xfaefc2);
            graphics.drawString("\u4F60\u60F3\u88C5\u5907", originX + 30, originY + 62 + (canvas.lineHeight << 1), 20);
            // Mode 2 names the gem (label 1) above the weapon (label 0).
            graphics.drawString(slotLabels[1].trim() + "", originX + 30, originY + 62 + canvas.lineHeight * 3, 20);
            graphics.drawString("\u5230" + slotLabels[0].trim(), GameCanvas.screenWidth / 2, originY + 62 + (canvas.lineHeight << 2), 17);
        } else if (forgeMode == 3) {
            graphics.setColor(0xff0000);
            graphics.drawString("\u81EA\u52A8\u4FDD\u5B58", GameCanvas.screenWidth / 2, originY + 63, 17);
            graphics.drawString("\u5230\u9053\u5177\u680F", GameCanvas.screenWidth / 2, originY + 63 + canvas.lineHeight, 17);
            graphics.setColor(0xfaefc2);
            // Mode 3 indexes slotLabels by focusIndex, so focusIndex must stay within that array.
            graphics.drawString("\u8981\u5236\u4F5C\u5417?" + slotLabels[focusIndex].trim(), GameCanvas.screenWidth / 2, originY + 63 + (canvas.lineHeight << 1), 17);
        }
    }

    /**
     * The caption is chosen by state and forgeMode, and the red fill grows with progressFrame.
     */
    private void drawProgressDialog() {
        canvas.drawFramedBox(originX + 14, originY + 69, 150, 62, 1);
        graphics.setColor(0xfaefc2);
        if (state == 5) {
            if (forgeMode == 0)
                graphics.drawString("\u88C5\u5907\u5F3A\u5316\u4E2D", GameCanvas.screenWidth / 2, originY + 89, 17);
            else if (forgeMode == 1)
                graphics.drawString("\u88C5\u5907\u5408\u6210\u4E2D", GameCanvas.screenWidth / 2, originY + 89, 17);
            else if (forgeMode == 2)
                graphics.drawString("\u88C5\u5907\u9576\u5D4C\u4E2D", GameCanvas.screenWidth / 2, originY + 89, 17);
            else if (forgeMode == 3)
                graphics.drawString("\u52A0\u5DE5\u88C5\u5907\u4E2D", GameCanvas.screenWidth / 2, originY + 89, 17);
        } else if (state == 6)
            graphics.drawString("\u70F9\u996A\u4E2D", GameCanvas.screenWidth / 2, originY + 89, 17);
        canvas.fillRectColor(0xfaefc2, originX + 29, originY + 109, 118, 4);
        // The inner track is 116 px wide (118 minus a 1 px border on each side). At 4 px per
        // frame, progressFrame 29 fills it, and larger values draw past the track.
        canvas.fillRectColor(0xec3d3d, originX + 30, originY + 110, 4 * progressFrame, 2);
    }

    /**
     * Draws over the job screen until a key or render moves on.
     */
    private void drawForgeResult() {
        canvas.drawFramedBox(originX + 14, originY + 69, 150, 62, 1);
        graphics.setColor(0xfaefc2);
        graphics.drawString(resultText, GameCanvas.screenWidth / 2, originY + 83, 17);
        if (succeeded) {
            // Matches the confirm dialog: mode 3 names the entry at focusIndex, the other modes name
            // entry 0.
            if (forgeMode == 3)
                graphics.drawString(slotLabels[focusIndex].trim(), GameCanvas.screenWidth / 2, originY + 101, 17);
            else
                graphics.drawString(slotLabels[0].trim(), GameCanvas.screenWidth / 2, originY + 101, 17);
        }
    }

    /**
     * top shifts the whole panel. The forge passes 1 and the inn −1.
     */
    private void drawCraftPanel(int top) {
        canvas.fillRectColor(0xfaefc2, originX + 14, originY + top, 7, 7);
        drawMarker(originX + 15, originY + top + 1, 1);
        canvas.fillRectColor(0xfaefc2, originX + 155, originY + top, 7, 7);
        drawMarker(originX + 156, originY + top + 1, 1);
        canvas.drawStripedBox(0x928565, originX + 10, originY + top + 27, 155, 79);
        // Absolute index of the highlighted row: cursorCol is the top visible row and focusIndex is
        // the row offset.
        pageFirst = itemIndex + focusIndex;
        // pageFirst and pageLast feed the scroll bar with the highlighted row and the last recipe.
        pageLast = itemIds.length - 1;
        drawListBackground(originX + 13, originY + top + 28, 138, 77);
        drawScrollBar(originX + 13, originY + top + 28, 138, 77, 3);
        graphics.setColor(0xffffff);
        rowIndex = 0;
        // Always draws four rows, so itemImages needs at least cursorCol + 4 entries. Names are
        // read by row (0 to 3), not by j, so slotLabels holds the visible rows only.
        for (int j = itemIndex; j < itemIndex + 4; j++) {
            graphics.drawImage(firstSlotImages[j], originX + 14, originY + top + 28 + rowIndex * 20, 20);
            if (state == 5)
                graphics.drawString("[1]" + slotLabels[rowIndex],
                        originX + 34,
                        originY + top + 27 + rowIndex * 20,
                        20);
            else if (state == 6)
                graphics.drawString(slotLabels[rowIndex],
                        originX + 34,
                        originY + top + 27 + rowIndex * 20,
                        20);
            rowIndex++;
        }

        // Uses the same 20 px row pitch as the list, so focusIndex must be 0 to 3.
        drawCursor(originX + 13, originY + top + 28 + focusIndex * 20);
        drawMarker(originX + 15, originY + top + 112, 14);
        // craftView also indexes viewToggleImages. A value of 0 shows item details and any other value
        // shows the material list.
        graphics.drawImage(viewToggleImages[craftView], originX + 154, originY + top + 109, 24);
        canvas.drawStripedBox(0x928565, originX + 10, originY + top + 124, 155, 69);
        graphics.setColor(0);
        if (craftView == 0)
            drawItemInfo(bonusStatsAlt,
                    canvas.subtitleText,
                    (short) 1,
                    originX + 22,
                    originY + top + 119,
                    99, 1,
                    itemIds,
                    selectedIndex,
                    -1,
                    false);
        else
            drawMaterialList(originX + 22, originY + top + 131);
    }

    // Lists each required material as "name (owned/needed)".
    private void drawMaterialList(int x, int y) {
        graphics.setColor(0);
        // materialList[0] is the row count and the needed amounts sit at even indices from 2, so
        // row 2 reads index 6. materialNames and ownedAmounts need at least that many entries.
        for (int k = 0; k < materialList[0]; k++) {
            graphics.drawString(materialNames[k], x, y + k * canvas.lineHeight, 20);
            graphics.drawString("(" + ownedAmounts[k] + "/" + materialList[2 + (k << 1)] + ")",
                    GameCanvas.screenWidth - x, y + k * canvas.lineHeight, 24);
        }

    }

    /**
     * Frames 103 to 129 are menu dialogs, 127 to 131 reuse the craft panel, 132 and 133 are
     * progress and result, and 163 is a black screen.
     */
    private void drawInnPanel(int i) {
        if (frame == 103 || frame == 124 || frame == 125 || frame == 126 || frame == 128 || frame == 129) {
            if (frame == 103) {
                // The highlight bar uses the same row pitch as the labels, so menuRow selects
                // one of the four rows below.
                canvas.drawHighlightBar(0x8c8060, barEndImages[0], barEndImages[1], originX + 36, originY + 68 + menuRow * canvas.lineHeight, 114);
                graphics.setColor(0);
                for (int k = 0; k < 4; k++) {
                    if (k == menuRow)
                        graphics.setColor(0xfbefc5);
                    else
                        graphics.setColor(0x6c6143);
                    graphics.drawString(canvas.menuLabels[k], GameCanvas.screenWidth / 2, originY + 68 + k * canvas.lineHeight, 17);
                }

                return;
            }
            if (frame == 124) {
                graphics.setColor(0xfaefc2);
                graphics.drawString("\u5728\u8FD9\u4E2A\u6751\u5B50", GameCanvas.screenWidth / 2, originY + 79, 17);
                graphics.drawString("\u7ED1\u5B9A\u5417\uFF1F", GameCanvas.screenWidth / 2, originY + 79 + canvas.lineHeight, 17);
                drawYesNo("1.\u662F", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, originY + 79 + (canvas.lineHeight << 1), confirmIndex);
            } else if (frame == 125) {
                graphics.setColor(0xfaefc2);
                graphics.drawString("\u7ED1\u5B9A", GameCanvas.screenWidth / 2, originY + 88, 17);
                graphics.drawString("\u662F", GameCanvas.screenWidth / 2, originY + 88 + canvas.lineHeight, 17);
            } else if (frame == 126) {
                graphics.setColor(0xfaefc2);
                // The price shown is playerLevel × 5, the same amount action 87 charges, so level
                // 12 shows 60.
                graphics.drawString(GameState.playerLevel * 5 + " \u652F\u4ED8\u91D1\u94B1", GameCanvas.screenWidth / 2, originY + 79, 17);
                graphics.drawString("\u8981\u4F11\u606F\u5417\uFF1F", GameCanvas.screenWidth / 2, originY + 79 + canvas.lineHeight, 17);
                drawYesNo("1.\u662F", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, originY + 79 + (canvas.lineHeight << 1), confirmIndex);
            } else if (frame == 128)
                drawAlert();
            else if (frame == 129) {
                graphics.setColor(0xfaefc2);
                graphics.drawString("\u4F53\u529B\u548C\u6CD5\u529B", GameCanvas.screenWidth / 2, originY + 88, 17);
                graphics.drawString("\u5168\u90E8\u6062\u590D\u4E86\u3002", GameCanvas.screenWidth / 2, originY + 88 + canvas.lineHeight, 17);
            }
        } else if (frame == 127 || frame == 130 || frame == 131) {
            // The inn draws the craft panel 1 px higher than the forge, with its own confirmation
            // box for frame 130.
            drawCraftPanel(-1);
            if (frame == 130) {
                canvas.drawFramedBox(originX + 14, originY + 75, 150, 108, 1);
                graphics.setColor(0xfaefc2);
                graphics.drawString("\u60F3\u8981\u5236\u9020", GameCanvas.screenWidth / 2, originY + 78, 17);
                graphics.drawString(slotLabels[focusIndex].trim() + "\u5417?", GameCanvas.screenWidth / 2, originY + 78 + canvas.lineHeight, 17);
                drawYesNo("1.\u662F", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, originY + 78 + (canvas.lineHeight << 1), confirmIndex);
            } else if (frame == 131)
                drawAlert();
        } else if (frame == 132 || frame == 133) {
            if (frame == 132)
                drawProgressDialog();
            else if (frame == 133)
                drawForgeResult();
        } else if (frame == 7 || frame == 162)
            drawQuestDetail();
        else if (frame == 500 || frame == 135 || frame == 136)
            drawAlert();
        else if (frame == 114 || frame == 134 && pendingCommand != 107 && pendingCommand != 109)
            drawQuestChat();
        else if (frame == 161)
            drawQuestList(9);
        else if (frame == 163)
            fillRect(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private void drawQuantityArrows(int y, int j) {
        // The arrows sit 30 px either side of the centre. Anchor 20 is TOP|LEFT on the left and
        // anchor 24 is TOP|RIGHT on the right.
        graphics.drawImage(quantityArrows[0], GameCanvas.screenWidth / 2 - 30, y, 20);
        graphics.drawImage(quantityArrows[1], GameCanvas.screenWidth / 2 + 30, y, 24);
    }

    private void drawQuestDetail() {
        // questImages[8] and [9] are used as the two soft-key captions.
        drawQuestPanel(1);
        drawSoftKeys(1, questImages[8], questImages[9]);
    }

    // Draws the scripted scene for the current script number.
    private void drawScriptScene() {
        // drawX and rowCount are shared fields reused here as the x and y scene offsets.
        drawX = 0;
        rowCount = 0;
        // Script 251 moves up and 252 and 253 move left, at 12 px per sceneFrame. Frame 3 shifts
        // by 36 px.
        if (scriptStep >= 251 && scriptStep <= 253) {
            if (scriptStep == 251)
                rowCount = sceneFrame * 12;
            else if (scriptStep == 252 || scriptStep == 253)
                drawX = sceneFrame * 12;
            drawWalkFrame(sceneFrame, sceneActorPos[0] - drawX, sceneActorPos[1] - rowCount);
        } else if (scriptStep >= 254 && scriptStep <= 274) {
            // Two walkers read their positions from the pairs sceneActorPos[0..1] and [2..3], and
            // both move right 12 px per frame.
            for (int i = 0; i < 2; i++)
                drawWalkFrame(sceneFrame,
                        sceneActorPos[i << 1] + sceneFrame * 12,
                        sceneActorPos[(i << 1) + 1]);

            if (scriptStep >= 256 && scriptStep < 274)
                drawScriptBox();
            else if (scriptStep == 274) {
                canvas.fillRectColor(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0xffffff);
                for (int j = 0; j < 11; j++)
                    graphics.drawString(canvas.textLines[j], originX + 19, originY + 13 + j * canvas.lineHeight, 20);

            }
        } else if (scriptStep >= 275) {
            // Six props take their offsets from sceneActorPos pairs (12 entries). Each shadow is
            // drawn 3 px below its image, before it, so the image covers it.
            for (int k = 0; k < 6; k++) {
                drawShadow(basePos[0] + sceneActorPos[k << 1], basePos[1] + sceneActorPos[(k << 1) + 1] + 3);
                graphics.drawImage(bodyImages[k], basePos[0] + sceneActorPos[k << 1], basePos[1] + sceneActorPos[(k << 1) + 1], 33);
            }

            if (scriptStep == 275) {
                // Script 275 walks the player up 8 px per sceneFrame with a base, +1, base, +2
                // sprite cycle, the same rhythm as drawWalkFrame.
                drawShadow(actors[0].position[0], actors[0].position[1] - (sceneFrame << 3) + 3);
                if (sceneFrame % 4 == 0 || sceneFrame % 4 == 2)
                    drawSpriteFrames(actors[0].position[0], actors[0].position[1] - (sceneFrame << 3), GameState.playerSpriteBase + actors[0].facing * 3);
                else if (sceneFrame % 4 == 1)
                    drawSpriteFrames(actors[0].position[0], actors[0].position[1] - (sceneFrame << 3), 1 + GameState.playerSpriteBase + actors[0].facing * 3);
                else if (sceneFrame % 4 == 3)
                    drawSpriteFrames(actors[0].position[0], actors[0].position[1] - (sceneFrame << 3), 2 + GameState.playerSpriteBase + actors[0].facing * 3);
            }

            // Scripts 276 to 286 and 289 show the script box, and 289 shows it on a black screen.
            if (scriptStep >= 276 & scriptStep <= 286 || scriptStep >= 289 && scriptStep <= 289) {
                if (scriptStep >= 289 && scriptStep <= 289)
                    canvas.fillRectColor(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                drawScriptBox();
            } else if (scriptStep == 287 || scriptStep == 290) {
                canvas.fillRectColor(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0xffffff);
                if (scriptStep == 287) {
                    for (int l = 0; l < 8; l++)
                        graphics.drawString(canvas.textLines[l], originX + 19, originY + 37 + l * canvas.lineHeight, 20);

                } else if (scriptStep == 290) {
                    for (int i1 = 0; i1 < 2; i1++) {
                        // Two lines per page, starting at scrollPage * 2. The bounds check drops
                        // the second line when the line count is odd.
                        if ((i1 + (canvas.scrollPage << 1) <= canvas.wrappedLines.length - 1))
                            graphics.drawString(canvas.wrappedLines[i1 + (canvas.scrollPage << 1)].trim(),
                                    GameCanvas.screenWidth / 2,
                                    GameCanvas.screenHeight / 2 - 6 + i1 * canvas.lineHeight,
                                    17);
                    }

                }
            }
        }
    }

    /**
     * Four-step walk cycle: image 0 on even steps, then 1 and 2 in turn on the odd steps.
     */
    private void drawWalkFrame(int step, int x, int y) {
        if (step % 4 == 0 || step % 4 == 2)
            graphics.drawImage(bodyImages[0], x, y, 33);
        else if (step % 4 == 1)
            graphics.drawImage(bodyImages[1], x, y, 33);
        else if (step % 4 == 3)
            graphics.drawImage(bodyImages[2], x, y, 33);
    }

    private void drawScriptBox() {
        // scriptStep 9999, set when a quest script finishes, hides the box.
        if (scriptStep != 9999) {
            canvas.drawFramedBox(0, GameCanvas.screenHeight - canvas.lineHeight * 3 - 10, GameCanvas.screenWidth, canvas.lineHeight * 3 + 12, 2);
            graphics.setColor(0);
            System.out.println("scriptNo===" + scriptStep);
            // The speaker label is chosen by script number. Odd scripts from 256 all share the
            // first label. Other scripts fall back to the NPC's name when one is in reach.
            if (scriptStep == 21 || scriptStep == 23 || scriptStep == 25 || scriptStep == 26 || scriptStep == 27 || scriptStep == 29 || scriptStep == 30 || scriptStep == 32 || scriptStep == 34 || scriptStep == 35 || scriptStep == 38 || scriptStep == 39 || scriptStep == 41 || scriptStep == 42 || scriptStep >= 256 && scriptStep % 2 == 1)
                graphics.drawString("\u7C73\u4E3D\u5A05\u5A1C", 15, GameCanvas.screenHeight - canvas.lineHeight * 3 - 9, 20);
            else if (scriptStep == 256 || scriptStep == 258 || scriptStep == 264 || scriptStep == 268 || scriptStep == 270 || scriptStep == 272)
                graphics.drawString("\u8003\u535A\u6797", 15, GameCanvas.screenHeight - canvas.lineHeight * 3 - 9, 20);
            else if (scriptStep == 260 || scriptStep == 262 || scriptStep == 266)
                graphics.drawString("\u54C8\u574E", 15, GameCanvas.screenHeight - canvas.lineHeight * 3 - 9, 20);
            else if (scriptStep == 276 || scriptStep == 280 || scriptStep == 282)
                graphics.drawString("\u6D77\u56E0\u514B", 15, GameCanvas.screenHeight - canvas.lineHeight * 3 - 9, 20);
            else if (scriptStep == 278 || scriptStep == 284)
                graphics.drawString("\u8BF6\u5229", 15, GameCanvas.screenHeight - canvas.lineHeight * 3 - 9, 20);
            else if (scriptStep == 286)
                graphics.drawString("\u5E02\u6C11", 15, GameCanvas.screenHeight - canvas.lineHeight * 3 - 9, 20);
            else if (GameState.npcIndex != -1)
                graphics.drawString("" + actors[GameState.npcIndex].name + "", 15, GameCanvas.screenHeight - canvas.lineHeight * 3 - 9, 20);
            graphics.setColor(0xffffff);
            // Two lines per page from wrappedLines, starting at scrollPage × 2.
            for (int i = 0; i < 2; i++)
                if (i + (canvas.scrollPage << 1) <= canvas.wrappedLines.length - 1)
                    graphics.drawString(canvas.wrappedLines[i + (canvas.scrollPage << 1)], 10, GameCanvas.screenHeight - (canvas.lineHeight << 1) - 5 + i * canvas.lineHeight, 20);

            // Icon floats 30 px above actor 0. The second icon below sits 34 px above the actor at
            // npcIndex.
            if (playerEmote != -1)
                graphics.drawImage(emoteImages[playerEmote], actors[0].position[0], actors[0].position[1] - 30, 33);
            // Indexes actors by npcIndex without checking for -1, so npcEmote may be set only
            // while npcIndex points at an actor.
            if (npcEmote != -1)
                graphics.drawImage(emoteImages[npcEmote], actors[GameState.npcIndex].position[0], actors[GameState.npcIndex].position[1] - 34, 33);
        }
    }

    // Scrolls the text lines upward inside a clipped band.
    private void drawCredits() {
        // Clips to a 120 px band starting at originY + 40. Lines start at the band's bottom edge
        // and rise 2 px per sceneFrame.
        canvas.fillRectColor(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setClip(0, originY + 40, GameCanvas.screenWidth, 120);
        graphics.setColor(0xffffff);
        for (int i = 0; i < canvas.textLines.length; i++)
            graphics.drawString(canvas.textLines[i].trim(), GameCanvas.screenWidth / 2, originY + 160 + i * canvas.lineHeight - (sceneFrame << 1), 17);

        // The clip is reset so the corner image and later drawing are not cut off.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(bodyImages[0], GameCanvas.screenWidth - 29, GameCanvas.screenHeight - 9, 20);
    }

}
