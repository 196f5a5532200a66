/*
 * Runs a village screen's menus for buying, selling, equipment and gem enhancement, gem socketing,
 * gem processing, cooking, inn rest, quest chat and scripted scenes. pointerKey turns taps into
 * key codes. handleKeyPressed acts only while state and subState are both 999, and turns keys into
 * numbered state requests chosen by menuId and cmd. updateState runs the branch for that number,
 * edits gameData such as gold and the four parallel slotLists, and usually ends with
 * setNextState(999, true). paintScreen calls updateTick each frame to fire timed follow-ups, then
 * draws the panel chosen by villageFlag and gameState through the draw helpers below.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;

public class CraftMenu extends BaseScreen {
    /**
     * Each constant holds the number in its name; the same numbers appear as cmd, gameState and
     * stateId values in the key and draw code below.
     */
    public final short STATE_105 = 105;
    public final short STATE_108 = 108;
    public final short STATE_109 = 109;
    public final short STATE_110 = 110;
    public final short STATE_113 = 113;
    public final short STATE_114 = 114;
    public final short STATE_115 = 115;
    public final short STATE_116 = 116;
    public final short STATE_117 = 117;
    public final short STATE_118 = 118;
    public final short STATE_119 = 119;
    public final short STATE_120 = 120;
    public final short STATE_121 = 121;
    public final short STATE_122 = 122;
    public final short STATE_123 = 123;
    public final short STATE_124 = 124;
    public final short STATE_125 = 125;
    public final short STATE_126 = 126;
    public final short STATE_127 = 127;
    public final short STATE_128 = 128;
    public final short STATE_129 = 129;
    public final short STATE_130 = 130;
    public final short STATE_131 = 131;
    public final short STATE_132 = 132;
    public final short STATE_133 = 133;
    public final short STATE_151 = 151;
    public final short STATE_154 = 154;
    public final short STATE_156 = 156;
    public final short STATE_163 = 163;
    /**
     * cost is the fee for the current enhance or socket job: set once both picks are made in state
     * 47, checked in state 49 and charged in states 57, 59 and 63. cursor selects the item strip
     * (0) or material strip (1) in modes 0 to 2, and the visible row 0 to 3 in mode 3. scrollX and
     * localScrollX are the column positions moveSelection writes for the two strips.
     */
    short cost = 0, cursor = 0, scrollX = 0, localScrollX = 0;
    /**
     * selectedSlots holds the list index picked for the item (entry 0) and for the material (entry
     * 1), and -1 means nothing is picked yet. itemCounts is a recipe row: entry 0 is the number of
     * materials, and material m then has its id at 1 + 2m and its needed count at 2 + 2m.
     * haveCounts holds how many of each recipe material the bag holds.
     */
    short[] selectedSlots, itemCounts, haveCounts;
    /**
     * rollValues feeds the two-value formula of calcSuccessRate type 1, and slotItemIds is indexed
     * there by selectedSlots[1] to find the items that override the rate.
     */
    int[] rollValues = {0, 0}, slotItemIds = {0, 0};
    /**
     * mode picks the workbench job: 0 is equipment enhance (state 35), 1 gem enhance (state 37), 2
     * socketing (state 39) and 3 the recipe list of state 41. targetGrade is the picked item's
     * grade, which calcSuccessRate type 0 turns into a success rate, and bestValue keeps the
     * larger of the two roll values.
     */
    int selectedItemId = 0, grade = 0, targetGrade = 0, bestValue = 0, mode = 0;
    /**
     * tabIndex flips the recipe list between the item view (0) and the material-count view.
     * countdownSteps rises once per tick up to 10 before the paid rest starts, and it also sets
     * the alpha of the fade overlay.
     */
    int tabIndex = 0, rowIndex = 0, countdownSteps = 0;
    int[] values;
    String[] itemNames, labels;

    /**
     * Stack size offered for sale: 1 for item ids up to 1599, otherwise the slot's count from
     * slotLists[1]. It bounds the sell quantity cursor and decides in state 27 whether a sale
     * empties the slot.
     */
    int sellableCount = 0;
    /**
     * handleKeyPressed ignores every key unless this is 999 as well as state.
     */
    int subState = 0;
    /**
     * Ticks of the working animation: reset to 0 in state 55 and stepped by canvas.cycle up to 29
     * in updateTick, which then starts the result state. drawProgress draws it as a bar counter *
     * 4 pixels wide.
     */
    int counter = 0;
    /**
     * Outcome of the last roll, read by the result states and by drawSelectedName.
     */
    boolean success = false;
    /**
     * Result text that drawSelectedName shows after an enhance, socket or craft.
     */
    String message;
    /**
     * Guard for the one-time event check in findNearbyNpc.
     */
    boolean npcEventChecked = false;
    /**
     * flankImages are the two arrows drawn beside a number by drawFlankImages, tabLabelImages the
     * two tab captions of the recipe list, and buttonImages the two button captions loaded in
     * states 35 to 39.
     */
    Image[] flankImages, tabLabelImages, buttonImages, iconImages;

    /**
     * Stores the canvas, the screen id and the option; images and lists are loaded later by the
     * updateState branches, not here.
     */
    public CraftMenu(GameCanvas canvas, int screenId, int option) {
        this.canvas = canvas;
        this.screenId = screenId;
        this.option = option;
    }

    // -------------------------------------------------------------------------
    // Maps a tap at (x, y) to a key code by comparing it against the
    // hotspot rects of the current menuId and its sub-state. While the
    // canvas is busy the tap is handed to defaultPointerKey instead.
    // -------------------------------------------------------------------------
    public int pointerKey(int x, int y) {
        // Zero is the result when no hotspot matches.
        int key = 0;

        if (!canvas.busy) {
            // Bottom-right corner above the soft-key strip.
            if (y > GameCanvas.height - 40 && y < GameCanvas.height - 20
                    && x > GameCanvas.width - 30 && x < GameCanvas.width) {
                // A menu hotspot below that matches assigns key again and replaces this -7.
                key = -7;
            }
            // Menu 102 has a bottom strip split into 22-pixel cells from the left edge and from x
            // 174 on the right. Every test is strict, so a tap exactly on a boundary such as x 22
            // or 44 matches no cell. Most cells return at once; the rightmost cell sets key to 35
            // and reaches the final return.
            if (menuId == 102) {
                if (y > GameCanvas.height - 20 && y < GameCanvas.height && x > 0   && x < 22)  return 42;
                if (y > GameCanvas.height - 20 && y < GameCanvas.height && x > 22  && x < 44)  return canvas.leftSoftKey;
                if (y > GameCanvas.height - 20 && y < GameCanvas.height && x > 44  && x < 66)  return canvas.rightSoftKey;
                // The centre button sits in the 13-pixel row just above the strip, between x 95
                // and 145.
                if (y > GameCanvas.height - 33 && y < GameCanvas.height - 20 && x > 95 && x < 145) return canvas.centerKey;
                if (y > GameCanvas.height - 20 && y < GameCanvas.height && x > 174 && x < 195) return canvas.upKey;
                if (y > GameCanvas.height - 20 && y < GameCanvas.height && x > 195 && x < 217) return canvas.downKey;
                if (y > GameCanvas.height - 20 && y < GameCanvas.height && x > 217 && x < 240) key = 35;
            } else if (menuId == 3 || menuId == 4) {
                // Menus 3 and 4 map taps only while the keyCode field is 7 or 162. The two
                // soft-key buttons lie in the band y 240 to 270, the left one at x 33 to 90 and
                // the right one at 148 to 205.
                if      (keyCode != 103 && keyCode == 7 || keyCode == 162){ if (y > 240 && y < 270 && x > 33 && x < 90) key = canvas.leftSoftKey;
                    else if (y > 240 && y < 270 && x > 148 && x < 205) key = canvas.rightSoftKey;
                }
            } else if (menuId == 5) {
                // Menu 5 picks its hotspots by the keyCode field: 110, 7 and 162 use the two
                // soft-key buttons, while 113 and 120 map the box at x 135 to 189, y 164 to 181,
                // to the centre key.
                if      (keyCode == 110) { if (y > 240 && y < 270 && x > 33 && x < 90) key = canvas.leftSoftKey;
                    else if (y > 240 && y < 270 && x > 148 && x < 205) key = canvas.rightSoftKey; }
                else if (keyCode == 113) { if (y > 164 && y < 181 && x > 135 && x < 189) key = canvas.centerKey; }
                else if (keyCode == 120) { if (y > 164 && y < 181 && x > 135 && x < 189) key = canvas.centerKey; }
                else if (keyCode == 7 || keyCode == 162){ if (y > 240 && y < 270 && x > 33 && x < 90) key = canvas.leftSoftKey;
                    else if (y > 240 && y < 270 && x > 148 && x < 205) key = canvas.rightSoftKey;
                }
            } else if (menuId == 6) {
                // Menu 6 follows menu 5 with keyCode 127, 130 and 131 for the centre box, whose
                // lower edge here is y 182 instead of 181.
                if      (keyCode == 127) { if (y > 164 && y < 182 && x > 135 && x < 189) key = canvas.centerKey; }
                else if (keyCode == 130) { if (y > 164 && y < 182 && x > 135 && x < 189) key = canvas.centerKey; }
                else if (keyCode == 131) { if (y > 164 && y < 182 && x > 135 && x < 189) key = canvas.centerKey; }
                else if (keyCode == 7 || keyCode == 162){ if (y > 240 && y < 270 && x > 33 && x < 90) key = canvas.leftSoftKey;
                    else if (y > 240 && y < 270 && x > 148 && x < 205) key = canvas.rightSoftKey;
                }
            } else if (menuId == 7 || menuId == 162) {
                // Menus 7 and 162 have only the two soft-key buttons, and only while keyCode is 7
                // or 162.
                if (keyCode == 7 || keyCode == 162){ if (y > 240 && y < 270 && x > 33 && x < 90) key = canvas.leftSoftKey;
                    else if (y > 240 && y < 270 && x > 148 && x < 205) key = canvas.rightSoftKey;
                }
            } else if (menuId == 114 || menuId == 136) {
                // no hotspots
            } else if (menuId == 135) {
                // no hotspots
            } else if (menuId == 8 || menuId == 157) {
                // no hotspots
            } else if (menuId == 141) {
                // Menu 141 has only the centre button of the menu 102 layout.
                if (y > GameCanvas.height - 33 && y < GameCanvas.height - 20 && x > 95 && x < 145)
                    key = canvas.centerKey;
            } else if (menuId == 140) {
                // Menu 140 has only the leftmost strip cell, mapped to 42 as on menu 102.
                if (y > GameCanvas.height - 20 && y < GameCanvas.height && x > 0 && x < 22)
                    key = 42;
            }
            // Reached whether or not a hotspot matched, so key may still hold the -7 from the
            // corner test.
            return key;
        }
        return defaultPointerKey(x, y);
    }

    /**
     * Row index of the service menus opened with cmd 103. The highest row the code handles, and
     * the value passed to wrapInc and decWrap, is 4 in menu 5, 3 in menu 6 and 2 in menus 3 and 4.
     * OK requests a state chosen from this row.
     */
    int menuCursor;  // 菜单光标

    /**
     * Dispatches a key press to the current menu and command.
     * Negative key codes are the device's navigation and soft keys; 35 and 42 are '#' and '*'.
     */
    public void handleKeyPressed(int key) {
        // Keys count only when the screen is ready and no state request is pending, meaning state
        // and subState both read 999.
        if (ready && state == 999 && subState == 999) {
            // A locked actor sends every key to handleOther instead of the menus.
            if (!actor.locked) {
                // On the village map, -6 opens the service menu through state 3 and -7 requests
                // state 995.
                if (menuId == 102) {
                    if (key == -6) {
                        switchTo(3, false);
                    } else {
                        if (key == -7) {
                            switchTo(995, false);
                        } else {
                            // Keys -1, -2, -3, -4, the actor's four direction keys, 35, 42 and
                            // keyTab all fall through to handleNumKey; any other key goes to
                            // handleKey and returns.
                            if (key != -1) {
                                if (key != -2) {
                                    if (key != -3) {
                                        if (key != -4 && key != actor.keyUp && key != actor.keyLeft && key != actor.keyRight && key != actor.keyDown) {
                                            if (key != 35) {
                                                if (key != 42 && key != actor.keyTab) {
                                                    handleKey(0, key);
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            handleNumKey(0, key);
                        }
                    }
                } else if (menuId != 3 && menuId != 4) {
                    if (menuId == 5) {
                        // cmd 103 is the five-row jewel menu. Up and down wrap menuCursor over
                        // rows 0 to 4, and OK requests 35 + menuCursor * 2: row 0 gives 35, row 1
                        // gives 37, row 2 gives 39 and row 3 gives 41, while row 4 is sent to 97
                        // instead of 43. -7 leaves through 23.
                        if (cmd == 103) {
                            if (key == -7) {
                                switchTo(23, false);
                            } else {
                                if (key != -1 && key != actor.keyUp) {
                                    if (key != -2 && key != actor.keyDown) {
                                        if (key == -5 || key == actor.keyOk) {
                                            target = 35 + menuCursor * 2;
                                            if (menuCursor == 4) {
                                                switchTo(97, false);
                                            } else {
                                                switchTo(target, false);
                                            }
                                        }
                                    } else {
                                        menuCursor = actor.wrapInc(menuCursor, 4);
                                    }
                                } else {
                                    menuCursor = actor.decWrap(menuCursor, 4);
                                }
                            }
                        } else if (cmd == 110) {
                            // cmd 110 is the workbench. Up and down store the key and request 61
                            // to switch strips; left and right store it and request 45 to move
                            // inside the strip; OK requests 47 to pick; keyBack requests 49 to
                            // check and confirm; keyAlt or -7 request 51 to leave.
                            if (key != -1 && key != actor.keyUp) {
                                if (key != -2 && key != actor.keyDown) {
                                    if (key != -3 && key != actor.keyLeft) {
                                        if (key != -4 && key != actor.keyRight) {
                                            if (key != -5 && key != actor.keyOk) {
                                                if (key == actor.keyBack) {
                                                    switchTo(49, false);
                                                    return;
                                                }
                                                if (key != actor.keyAlt) {
                                                    if (key != -7) {
                                                        return;
                                                    }
                                                }
                                                switchTo(51, false);
                                                return;
                                            }
                                            switchTo(47, false);
                                            return;
                                        }
                                    }
                                    // Left and right keep the pressed key in lastKey before state
                                    // 45 is requested.
                                    this.lastKey = key;
                                    switchTo(45, false);
                                    return;
                                }
                            }
                            // Up and down land here; lastKey keeps the key, and state 61 compares
                            // it to choose the strip direction.
                            this.lastKey = key;
                            switchTo(61, false);
                        } else if (cmd == 115) {
                            // cmd 115 is the alert after a failed check; OK or -7 go back to the
                            // panel through state 53.
                            if (key != -5 && key != actor.keyOk) {
                                if (key != -7) {
                                    return;
                                }
                            }
                            switchTo(53, false);
                        } else if (cmd != 116 && cmd != 121) {
                            // cmd 118 shows a result. OK or -7 reopen the same job by mode, 0 to
                            // state 35, 1 to 37 and 2 to 39, and those states rebuild the lists
                            // the job changed. Mode 3 matches none of these, so the key does
                            // nothing there.
                            if (cmd == 118) {
                                if (key != -5 && key != actor.keyOk) {
                                    if (key != -7) {
                                        return;
                                    }
                                }
                                if (mode == 0) {
                                    switchTo(35, false);
                                } else if (mode == 1) {
                                    switchTo(37, false);
                                } else if (mode == 2) {
                                    switchTo(39, false);
                                }
                            } else if (cmd == 119) {
                                // cmd 119 follows an empty-list alert; any key leaves through
                                // state 51.
                                switchTo(51, false);
                            } else if (cmd == 113) {
                                // cmd 113 is the recipe list. keyTab flips tabIndex, up and down
                                // store the key and request 65 to scroll, OK requests 67 to check
                                // the materials, and -7 leaves through 51.
                                if (key == actor.keyTab) {
                                    tabIndex = actor.decWrap(tabIndex, 1);
                                } else {
                                    if (key != -1 && key != actor.keyUp) {
                                        if (key != -2 && key != actor.keyDown) {
                                            if (key != -5 && key != actor.keyOk) {
                                                if (key == -7) {
                                                    switchTo(51, false);
                                                }
                                                return;
                                            }
                                            switchTo(67, false);
                                            return;
                                        }
                                    }
                                    this.lastKey = key;
                                    switchTo(65, false);
                                }
                            } else if (cmd == 120) {
                                // cmd 120 is the alert after a failed material check; OK or -7 go
                                // back to the list through 73.
                                if (key != -5 && key != actor.keyOk) {
                                    if (key != -7) {
                                        return;
                                    }
                                }
                                switchTo(73, false);
                            } else if (cmd == 123) {
                                // cmd 123 shows the craft result; state 71 reloads the recipe,
                                // because crafting used up the counts in itemCounts.
                                if (key != -5 && key != actor.keyOk) {
                                    if (key != -7) {
                                        return;
                                    }
                                }
                                switchTo(71, false);
                            } else if (cmd != 7 && cmd != 162) {
                                if (cmd != 114 && cmd != 136 && cmd != 135) {
                                    if (cmd == 134) {
                                        handleSpecial(key);
                                    } else if (cmd == 161) {
                                        if (key != -5 && key != actor.keyOk && key != actor.keyDown) {
                                            if (key != -2 && key != actor.keyUp) {
                                                if (key != -1) {
                                                    if (key != -7) {
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                        handleAction(key);
                                    } else if (cmd == 500) {
                                        if (key == -5 || key == actor.keyOk) {
                                            switchTo(93, false);
                                        }
                                    }
                                } else {
                                    confirmAction(key);
                                }
                            } else {
                                moveCursor(key);
                            }
                        } else {
                            // Yes/no dialog for cmd 116 and 121, where sub 0 means yes and sub 1
                            // means no. keyBack, or OK on sub 0, requests 55 to start the work;
                            // keyAlt, -7, or OK on sub 1 request 53 to go back; left and right
                            // flip sub between 0 and 1. Example: sub 0, right makes it 1, and OK
                            // then cancels.
                            if (key != actor.keyBack) {
                                if (key != -5 && key != actor.keyOk || sub != 0) {
                                    if (key != actor.keyAlt) {
                                        if (key != -7) {
                                            if (key != -5 && key != actor.keyOk || sub != 1) {
                                                if (key != -3 && key != actor.keyLeft) {
                                                    if (key != -4 && key != actor.keyRight) {
                                                        return;
                                                    }
                                                    sub = actor.wrapInc(sub, 1);
                                                    return;
                                                }
                                                sub = actor.decWrap(sub, 1);
                                                return;
                                            }
                                        }
                                    }
                                    switchTo(53, false);
                                    return;
                                }
                            }
                            switchTo(55, false);
                        }
                    } else if (menuId == 6) {
                        // Inn menu rows 0 to 3: row 0 requests 75 for the bind prompt, row 1
                        // requests 81 for the rest prompt, row 2 requests 41 for the cooking list
                        // and row 3 requests 97 for quest talk. -7 leaves through 23.
                        if (cmd == 103) {
                            if (key == -7) {
                                switchTo(23, false);
                            } else {
                                if (key != -1 && key != actor.keyUp) {
                                    if (key != -2 && key != actor.keyDown) {
                                        if (key == -5 || key == actor.keyOk) {
                                            if (menuCursor == 0) {
                                                switchTo(75, false);
                                            } else if (menuCursor == 1) {
                                                switchTo(81, false);
                                            } else if (menuCursor == 2) {
                                                switchTo(41, false);
                                            } else if (menuCursor == 3) {
                                                switchTo(97, false);
                                            }
                                        }
                                    } else {
                                        menuCursor = actor.wrapInc(menuCursor, 3);
                                    }
                                } else {
                                    menuCursor = actor.decWrap(menuCursor, 3);
                                }
                            }
                        } else if (cmd == 124) {
                            // cmd 124, the bind prompt, uses the same yes/no keys: yes requests
                            // 79, which stores the map code, and no requests 77, which returns to
                            // the menu.
                            if (key != actor.keyBack) {
                                if (key != -5 && key != actor.keyOk || sub != 0) {
                                    if (key != actor.keyAlt) {
                                        if (key != -7) {
                                            if (key != -5 && key != actor.keyOk || sub != 1) {
                                                if (key != -3 && key != actor.keyLeft) {
                                                    if (key != -4 && key != actor.keyRight) {
                                                        return;
                                                    }
                                                    sub = actor.wrapInc(sub, 1);
                                                    return;
                                                }
                                                sub = actor.decWrap(sub, 1);
                                                return;
                                            }
                                        }
                                    }
                                    switchTo(77, false);
                                    return;
                                }
                            }
                            switchTo(79, false);
                        } else if (cmd == 125) {
                            // cmd 125 accepts only the raw -5 key, not actor.keyOk, and requests
                            // 80.
                            if (key == -5) {
                                switchTo(80, false);
                            }
                        } else if (cmd == 126) {
                            // cmd 126, the rest prompt: yes requests 87 to pay and rest, no
                            // requests 77.
                            if (key != actor.keyBack) {
                                if (key != -5 && key != actor.keyOk || sub != 0) {
                                    if (key != actor.keyAlt) {
                                        if (key != -7) {
                                            if (key != -5 && key != actor.keyOk || sub != 1) {
                                                if (key != -3 && key != actor.keyLeft) {
                                                    if (key != -4 && key != actor.keyRight) {
                                                        return;
                                                    }
                                                    sub = actor.wrapInc(sub, 1);
                                                    return;
                                                }
                                                sub = actor.decWrap(sub, 1);
                                                return;
                                            }
                                        }
                                    }
                                    switchTo(77, false);
                                    return;
                                }
                            }
                            switchTo(87, false);
                        } else if (cmd != 128 && cmd != 129) {
                            if (cmd == 127) {
                                // cmd 127 is the cooking list and uses the same keys as cmd 113 of
                                // menu 5.
                                if (key == actor.keyTab) {
                                    tabIndex = actor.decWrap(tabIndex, 1);
                                } else {
                                    if (key != -1 && key != actor.keyUp) {
                                        if (key != -2 && key != actor.keyDown) {
                                            if (key != -5 && key != actor.keyOk) {
                                                if (key == -7) {
                                                    switchTo(51, false);
                                                }
                                                return;
                                            }
                                            switchTo(67, false);
                                            return;
                                        }
                                    }
                                    this.lastKey = key;
                                    switchTo(65, false);
                                }
                            } else if (cmd == 131) {
                                // cmd 131 is the alert after a failed cooking material check; OK
                                // or -7 go back through 73.
                                if (key != -5 && key != actor.keyOk) {
                                    if (key != -7) {
                                        return;
                                    }
                                }
                                switchTo(73, false);
                            } else if (cmd == 130) {
                                // cmd 130 confirms cooking: yes requests 55 to start the progress
                                // bar, no requests 53.
                                if (key != actor.keyBack) {
                                    if (key != -5 && key != actor.keyOk || sub != 0) {
                                        if (key != actor.keyAlt) {
                                            if (key != -7) {
                                                if (key != -5 && key != actor.keyOk || sub != 1) {
                                                    if (key != -3 && key != actor.keyLeft) {
                                                        if (key != -4 && key != actor.keyRight) {
                                                            return;
                                                        }
                                                        sub = actor.wrapInc(sub, 1);
                                                        return;
                                                    }
                                                    sub = actor.decWrap(sub, 1);
                                                    return;
                                                }
                                            }
                                        }
                                        switchTo(53, false);
                                        return;
                                    }
                                }
                                switchTo(55, false);
                            } else if (cmd == 133) {
                                // cmd 133 shows the cooking result and returns through 71 so the
                                // recipe counts are loaded again.
                                if (key != -5 && key != actor.keyOk) {
                                    if (key != -7) {
                                        return;
                                    }
                                }
                                switchTo(71, false);
                            } else if (cmd != 7 && cmd != 162) {
                                if (cmd != 114 && cmd != 136 && cmd != 135) {
                                    if (cmd == 134) {
                                        handleSpecial(key);
                                    } else if (cmd == 161) {
                                        if (key != -5 && key != actor.keyOk && key != actor.keyDown) {
                                            if (key != -2 && key != actor.keyUp) {
                                                if (key != -1) {
                                                    if (key != -7) {
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                        handleAction(key);
                                    } else if (cmd == 500) {
                                        if (key == -5 || key == actor.keyOk) {
                                            switchTo(93, false);
                                        }
                                    }
                                } else {
                                    confirmAction(key);
                                }
                            } else {
                                moveCursor(key);
                            }
                        } else {
                            if (key != -5 && key != actor.keyOk) {
                                if (key != -7) {
                                    return;
                                }
                            }
                            switchTo(77, false);
                        }
                    } else if (menuId != 7 && menuId != 162) {
                        // Menus 114, 136 and 135 take the else at the end, where OK or -7 request
                        // 103.
                        if (menuId != 114 && menuId != 136 && menuId != 135) {
                            if (menuId == 134) {
                                // Menu 134 pages through a chat. Each OK raises actor.count, and
                                // when it reaches actor.max it is stepped back to max - 1 and the
                                // chat ends. Example: max 3 and count 2; OK makes it 3, then 2
                                // again, and the exit state is requested.
                                if (cmd == 201) {
                                    if (key == -5 || key == actor.keyOk) {
                                        switchTo(110, false);
                                    }
                                } else {
                                    if (key == -5 || key == actor.keyOk) {
                                        actor.count++;
                                        if (actor.count == actor.max) {
                                            actor.count--;
                                            // isUnlocked chooses between state 108, which finishes
                                            // the script, and state 107, which leaves the panel.
                                            if (isUnlocked(GameData.current)) {
                                                switchTo(108, false);
                                            } else {
                                                switchTo(107, false);
                                            }
                                        }
                                    }
                                }
                            } else if (menuId == 8) {
                                // Menu 8, the shop list: -7 requests 115 to leave, up and down
                                // wrap shopCursor over shopItemCount, and OK checks the price
                                // before asking to confirm.
                                if (key == -7) {
                                    switchTo(115, false);
                                } else {
                                    if (key != -1 && key != actor.keyUp) {
                                        if (key != -2 && key != actor.keyDown) {
                                            if (key == -5 || key == actor.keyOk) {
                                                // The purchase is allowed when gold minus the price
                                                // is zero or more, and purchasePending marks it for
                                                // menu 157 to confirm. Example: gold 500 and price
                                                // 500 leave 0, so 902 is requested; price 501
                                                // requests 903.
                                                if (GameData.gold - prices[shopCursor] >= 0) {
                                                    GameData.purchasePending = true;
                                                    switchTo(902, false);
                                                } else {
                                                    switchTo(903, false);
                                                }
                                            }
                                        } else {
                                            shopCursor = actor.wrapInc(shopCursor, shopItemCount);
                                        }
                                    } else {
                                        shopCursor = actor.decWrap(shopCursor, shopItemCount);
                                    }
                                }
                            } else if (menuId == 157) {
                                // Menu 157 confirms the shop purchase with the yes/no keys: yes
                                // takes prices[shopCursor] from gold here and requests 899, no
                                // requests 905.
                                if (key != actor.keyBack) {
                                    if (key != -5 && key != actor.keyOk || sub != 0) {
                                        if (key != actor.keyAlt) {
                                            if (key != -7) {
                                                if (key != -5 && key != actor.keyOk || sub != 1) {
                                                    if (key != -3 && key != actor.keyLeft) {
                                                        if (key != -4 && key != actor.keyRight) {
                                                            return;
                                                        }
                                                        sub = actor.wrapInc(sub, 1);
                                                        return;
                                                    }
                                                    sub = actor.decWrap(sub, 1);
                                                    return;
                                                }
                                            }
                                        }
                                        switchTo(905, false);
                                        return;
                                    }
                                }
                                // Gold is taken inside the key handler itself; state 899 only
                                // resets the screen and starts sequence 24.
                                GameData.gold -= prices[shopCursor];
                                switchTo(899, false);
                            } else if (menuId == 139) {
                                if (key == -5 || key == actor.keyOk) {
                                    switchTo(905, false);
                                }
                            } else if (menuId == 201) {
                                // Menu 201 ignores OK while eventId is 2002.
                                if ((key == -5 || key == actor.keyOk) && eventId != 2002) {
                                    switchTo(110, false);
                                }
                            } else if (menuId == 151) {
                                if (key == -5 || key == actor.keyOk) {
                                    // Ending scripts: eventIds 256 to 273 and 276 to 289 step on
                                    // through state 119, 274 requests 121 and 290 requests 125.
                                    // 275 is in neither range, so OK does nothing for it.
                                    if (eventId >= 256 && eventId <= 273 || eventId >= 276 && eventId <= 289) {
                                        switchTo(119, false);
                                    } else if (eventId == 274) {
                                        switchTo(121, false);
                                    } else if (eventId == 290) {
                                        switchTo(125, false);
                                    }
                                }
                            } else if (menuId == 141) {
                                // Menu 141 closes through 909 on keyTab or -7.
                                if (key != actor.keyTab) {
                                    if (key != -7) {
                                        return;
                                    }
                                }
                                switchTo(909, false);
                            } else if (menuId == 140) {
                                // Menu 140, the world map: -7, or 42 with selectedOption 1, close
                                // through 915. OK with selectedOption 1, any direction key, or 42
                                // with selectedOption 0 store the key and request 913.
                                if (key == -7) {
                                    switchTo(915, false);
                                } else {
                                    if (key == 42 && selectedOption == 1) {
                                        switchTo(915, false);
                                    } else {
                                        if (key != -5 && key != actor.keyOk || selectedOption != 1) {
                                            if (key != -1 && key != actor.keyUp) {
                                                if (key != -2 && key != actor.keyDown) {
                                                    if (key != -3 && key != actor.keyLeft) {
                                                        if (key != -4 && key != actor.keyRight) {
                                                            if (key != 42 || selectedOption != 0) {
                                                                return;
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        this.lastKey = key;
                                        switchTo(913, false);
                                    }
                                }
                            } else if (menuId == 152) {
                                // Menu 152 reacts only to key 35, which ends the thanks screen
                                // through 127.
                                if (key == 35) {
                                    switchTo(127, false);
                                }
                            } else if (menuId == 9) {
                                // Menu 9: OK or -7 request 129 when a pendingState is queued or
                                // the current member's state is 0; otherwise they request 1007.
                                if (key != -5 && key != actor.keyOk) {
                                    if (key != -7) {
                                        return;
                                    }
                                }
                                if (pendingState != 999) {
                                    switchTo(129, false);
                                } else {
                                    if (members[GameData.current].state == 0) {
                                        switchTo(129, false);
                                    } else {
                                        switchTo(1007, false);
                                    }
                                }
                            } else if (menuId == 161) {
                                // Menu 161 passes only OK, up, down and -7 on to handleAction.
                                if (key != -5 && key != actor.keyOk && key != actor.keyDown) {
                                    if (key != -2 && key != actor.keyUp) {
                                        if (key != -1) {
                                            if (key != -7) {
                                                return;
                                            }
                                        }
                                    }
                                }
                                handleAction(key);
                            } else if (menuId == 300) {
                                if (key == -5 || key == actor.keyOk) {
                                    switchTo(1009, false);
                                }
                            }
                        } else {
                            // OK or -7 request 103, which closes the chat.
                            if (key != -5 && key != actor.keyOk) {
                                if (key != -7) {
                                    return;
                                }
                            }
                            switchTo(103, false);
                        }
                    } else if (cmd != 7 && cmd != 162) {
                        // Menus 7 and 162 outside cmd 7 and 162 only react to OK on cmd 500.
                        if (cmd == 500) {
                            if (key == -5 || key == actor.keyOk) {
                                switchTo(93, false);
                            }
                        }
                    } else {
                        // Quest list: up and down move pos within 0 to posMax without wrapping.
                        // keyBack requests 89 on cmd 7 or 1005 on cmd 162, and keyAlt or -7
                        // request 91 or 1003.
                        if (key != -1 && key != actor.keyUp) {
                            if (key != -2 && key != actor.keyDown) {
                                if (key == actor.keyBack) {
                                    if (cmd == 7) {
                                        switchTo(89, false);
                                    } else {
                                        switchTo(1005, false);
                                    }
                                } else {
                                    if (key != actor.keyAlt) {
                                        if (key != -7) {
                                            return;
                                        }
                                    }
                                    if (cmd == 7) {
                                        switchTo(91, false);
                                    } else {
                                        switchTo(1003, false);
                                    }
                                }
                            } else if (pos < posMax) {
                                pos++;
                            }
                        } else if (pos > 0) {
                            pos--;
                        }
                    }
                } else if (cmd == 103) {
                    // Menus 3 and 4, cmd 103: three rows, where row 0 requests 9 for the buy list,
                    // row 1 requests 11 for the sell list and row 2 requests 97; -7 leaves through
                    // 23.
                    if (key == -7) {
                        switchTo(23, false);
                    } else {
                        if (key != -1 && key != actor.keyUp) {
                            if (key != -2 && key != actor.keyDown) {
                                if (key == -5 || key == actor.keyOk) {
                                    if (menuCursor == 0) {
                                        switchTo(9, false);
                                    } else if (menuCursor == 1) {
                                        switchTo(11, false);
                                    } else if (menuCursor == 2) {
                                        switchTo(97, false);
                                    }
                                }
                            } else {
                                menuCursor = actor.wrapInc(menuCursor, 2);
                            }
                        } else {
                            menuCursor = actor.decWrap(menuCursor, 2);
                        }
                    }
                } else if (cmd != 7 && cmd != 162) {
                    if (cmd != 114 && cmd != 136 && cmd != 135) {
                        if (cmd == 134) {
                            handleSpecial(key);
                        } else if (cmd == 161) {
                            if (key != -5 && key != actor.keyOk && key != actor.keyDown) {
                                if (key != -2 && key != actor.keyUp) {
                                    if (key != -1) {
                                        if (key != -7) {
                                            return;
                                        }
                                    }
                                }
                            }
                            handleAction(key);
                        } else if (cmd == 500) {
                            if (key == -5 || key == actor.keyOk) {
                                switchTo(93, false);
                            }
                        } else if (cmd == 104) {
                            // cmd 104, the buy list: -7 requests 15, direction keys store the key
                            // and request 13, and OK requests 17.
                            if (key == -7) {
                                switchTo(15, false);
                            } else {
                                if (key != -1) {
                                    if (key != -2) {
                                        if (key != -3) {
                                            if (key != -4 && key != actor.keyUp && key != actor.keyLeft && key != actor.keyRight && key != actor.keyDown) {
                                                if (key != -5 && key != actor.keyOk) {
                                                    return;
                                                }
                                                switchTo(17, false);
                                                return;
                                            }
                                        }
                                    }
                                }
                                this.lastKey = key;
                                switchTo(13, false);
                            }
                        } else if (cmd != 106 && cmd != 158) {
                            if (cmd == 153) {
                                // cmd 153 sets the buy quantity: direction keys adjust cursorA
                                // with 99 as the bound, OK requests 18 and -7 requests 21.
                                if (key != -1 && key != actor.keyUp) {
                                    if (key != -2 && key != actor.keyDown) {
                                        if (key != -3 && key != actor.keyLeft) {
                                            if (key != -4 && key != actor.keyRight) {
                                                if (key != -5 && key != actor.keyOk) {
                                                    if (key == -7) {
                                                        switchTo(21, false);
                                                    }
                                                    return;
                                                }
                                                switchTo(18, false);
                                                return;
                                            }
                                        }
                                    }
                                }
                                cursorA = adjustCursor(key, cursorA, 99);
                            } else if (cmd != 155 && cmd != 165) {
                                // cmd 107 is the alert after a refused purchase; OK returns to the
                                // list through 21.
                                if (cmd == 107) {
                                    if (key == -5 || key == actor.keyOk) {
                                        switchTo(21, false);
                                    }
                                } else if (cmd == 105) {
                                    // cmd 105, the sell list: -7 requests 15, direction keys
                                    // request 13, and OK requests 25 to check the chosen slot.
                                    if (key == -7) {
                                        switchTo(15, false);
                                    } else {
                                        if (key != -1) {
                                            if (key != -2) {
                                                if (key != -3) {
                                                    if (key != -4 && key != actor.keyUp && key != actor.keyLeft && key != actor.keyRight
                                                            && key != actor.keyDown) {
                                                        if (key != -5 && key != actor.keyOk) {
                                                            return;
                                                        }
                                                        switchTo(25, false);
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                        this.lastKey = key;
                                        switchTo(13, false);
                                    }
                                } else if (cmd == 108) {
                                    // cmd 108 confirms a sale: yes requests 27 to sell, no
                                    // requests 29 to return to the sell list.
                                    if (key != actor.keyBack) {
                                        if (key != -5 && key != actor.keyOk || sub != 0) {
                                            if (key != actor.keyAlt) {
                                                if (key != -7) {
                                                    if (key != -5 && key != actor.keyOk || sub != 1) {
                                                        if (key != -3 && key != actor.keyLeft) {
                                                            if (key != -4 && key != actor.keyRight) {
                                                                return;
                                                            }
                                                            sub = actor.wrapInc(sub, 1);
                                                            return;
                                                        }
                                                        sub = actor.decWrap(sub, 1);
                                                        return;
                                                    }
                                                }
                                            }
                                            switchTo(29, false);
                                            return;
                                        }
                                    }
                                    switchTo(27, false);
                                } else if (cmd == 154) {
                                    // cmd 154 chooses how many of a stack to sell: OK requests 26
                                    // to show the confirm dialog and -7 requests 29.
                                    if (key != -1 && key != actor.keyUp) {
                                        if (key != -2 && key != actor.keyDown) {
                                            if (key != -3 && key != actor.keyLeft) {
                                                if (key != -4 && key != actor.keyRight) {
                                                    if (key != -5 && key != actor.keyOk) {
                                                        if (key == -7) {
                                                            switchTo(29, false);
                                                        }
                                                        return;
                                                    }
                                                    switchTo(26, false);
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                    // Same as cmd 153, except the third argument is the sellableCount
                                    // field rather than a fixed 99, so the call uses whatever
                                    // sellableCount holds at the time.
                                    cursorB = adjustCursor(key, cursorB, sellableCount);
                                } else if (cmd == 109) {
                                    // cmd 109 follows a refused sale; OK or -7 go back through 29.
                                    if (key != -5 && key != actor.keyOk) {
                                        if (key != -7) {
                                            return;
                                        }
                                    }
                                    switchTo(29, false);
                                } else if (cmd == 156) {
                                    // cmd 156 follows a finished sale; state 28 redraws the result
                                    // image before the sell list returns.
                                    if (key != -5 && key != actor.keyOk) {
                                        if (key != -7) {
                                            return;
                                        }
                                    }
                                    switchTo(28, false);
                                } else if (cmd == 201) {
                                    // cmd 201 requests 110 on OK.
                                    if (key == -5 || key == actor.keyOk) {
                                        switchTo(110, false);
                                    }
                                } else if (cmd == 166) {
                                    // cmd 166 is the notice shown on the first buy visit; OK
                                    // requests 10 to go on to the list and -7 requests 15.
                                    if (key != -5 && key != actor.keyOk) {
                                        if (key == -7) {
                                            switchTo(15, false);
                                        }
                                    } else {
                                        switchTo(10, false);
                                    }
                                }
                            } else {
                                // cmd 155 and 165: OK or -7 request 20, which clears pendingShop
                                // and infoText.
                                if (key != -5 && key != actor.keyOk) {
                                    if (key != -7) {
                                        return;
                                    }
                                }
                                switchTo(20, false);
                            }
                        } else {
                            // cmd 106 and 158 confirm a purchase with the yes/no keys: yes
                            // requests 19 for cmd 106 or 141 for cmd 158, and no requests 21.
                            if (key != actor.keyBack) {
                                if (key != -5 && key != actor.keyOk || sub != 0) {
                                    if (key != actor.keyAlt) {
                                        if (key != -7) {
                                            if (key != -5 && key != actor.keyOk || sub != 1) {
                                                if (key != -3 && key != actor.keyLeft) {
                                                    if (key != -4 && key != actor.keyRight) {
                                                        return;
                                                    }
                                                    sub = actor.wrapInc(sub, 1);
                                                    return;
                                                }
                                                sub = actor.decWrap(sub, 1);
                                                return;
                                            }
                                        }
                                    }
                                    switchTo(21, false);
                                    return;
                                }
                            }
                            if (cmd == 106) {
                                switchTo(19, false);
                            } else {
                                switchTo(141, false);
                            }
                        }
                    } else {
                        confirmAction(key);
                    }
                } else {
                    moveCursor(key);
                }
            } else {
                handleOther(key);
            }
        }
    }

	/**
	 * Moves cursorIndex by one within 0 to cursorMax without wrapping. Left and right leave the
	 * list instead, and gameState 7 chooses which states they request.
	 */
	public void moveCursor(int dir) {
		if (dir == -1 || dir == canvas.keyUp) {
			if (cursorIndex > 0) {
				cursorIndex--;
			}
		} else if (dir == -2 || dir == canvas.keyDown) {
			if (cursorIndex < cursorMax) {
				cursorIndex++;
			}
		} else if (dir == canvas.keyLeft) {
			// Left requests 89 on gameState 7 and 1005 otherwise; both end in selectListItem.
			if (gameState == 7) {
				changeState(89, false);
			} else {
				changeState(1005, false);
			}
		} else if (dir == canvas.keyRight || dir == -7) {
			// Right or -7 requests 91 on gameState 7, which closes the view, and 1003 otherwise.
			if (gameState == 7) {
				changeState(91, false);
			} else {
				changeState(1003, false);
			}
		}
	}

	/**
	 * OK, keySelect or -7 request state 99, which restores menu script 103; other keys do nothing.
	 */
	public void confirmAction(int key) {
		if (key == -5 || key == canvas.keySelect || key == -7) {
			changeState(99, false);
		}
	}

	/**
	 * On the village map, releasing a direction, back or menu key requests state 993 while the
	 * first slot holds item 1001 or 1002 and dialogId is neither 900 nor 901. State 993 resets the
	 * actor slots and sets the player's next action to 1001.
	 */
	public void handleKeyReleased(int key) {
		if (villageFlag == 102
				&& (key == -1 || key == canvas.keyUp || key == -3 || key == canvas.keyBack || key == -2
						|| key == canvas.keyDown || key == -4 || key == canvas.keyMenu)
				&& (slots[0].itemId == 1001 || slots[0].itemId == 1002) && dialogId != 900
				&& dialogId != 901) {
			changeState(993, false);
		}
	}

	/**
	 * Each frame: advance the timers, draw the map unless villageFlag is 101 or 152, draw the
	 * panel for the current villageFlag and gameState, then run the per-frame updates and the
	 * pause overlay.
	 */
	public void paintScreen(Graphics g) {
		graphics = g;
		// refresh and updateTick run before anything is drawn, ahead of every villageFlag and
		// gameState test below.
		refresh();
		updateTick();
		System.out.println("GVillage_gFlag===" + villageFlag);
		System.out.println("gState==" + gameState);
		// villageFlag 101 requests state 1, the loading branch of updateState, and is also left
		// out of the map drawing below.
		if (villageFlag == 101) {
			changeState(1, false);
		}
		// Flags 101 and 152 draw no map; 152 is the thanks screen, which paints its own black
		// background.
		if (villageFlag != 101 && villageFlag != 152) {
			graphics.setColor(0);
			layoutScreen();
			drawHud();
			drawHeader();
			drawUnits();
			if (villageFlag == 150) {
				drawScript();
			}
			drawFooter();
			// villageFlag 159 is the screen that state 899 changes to after a shop purchase; it
			// adds the slot view for dataIndex.
			if (villageFlag == 159) {
				drawSlots(dataIndex);
			}
			drawNearbyNpcName();
			drawNewBar(0);
			drawNewPanel();
			drawExtras();
			if (villageFlag == 102) {
				drawTitle();
			}
		}
		// On the village map the nearby NPC is searched again every frame, after drawing.
		if (villageFlag == 102) {
			setFlags(true, true, false);
			findNearbyNpc();
		}
		// Shop menus 3 and 4: gameState 103 draws the menu box sized for five lines, other states
		// draw the fallback frame unless they paint their own window, and drawShopPanel runs in
		// every case.
		if (villageFlag == 3 || villageFlag == 4) {
			if (gameState == 103) {
				canvas.drawBox(offsetX + 10, offsetY + 71, 155, 70 + canvas.lineHeight * 5, 1);
			} else if (gameState != 114 && gameState != 134 && gameState != 500 && gameState != 135 && gameState != 136
					&& gameState != 201 && gameState != 161 && gameState != 166) {
				drawFallback(0, 9);
			}
			drawShopPanel(9);
		} else if (villageFlag == 5) {
			// Jewel menu 5: the menu box is taller, for eight lines, and the corner icon is hidden
			// in the same states that skip the fallback frame.
			if (gameState == 103) {
				canvas.drawBox(offsetX + 10, offsetY + 56, 155, 106 + canvas.lineHeight * 8, 1);
			} else if (gameState != 119 && gameState != 117 && gameState != 118 && gameState != 122 && gameState != 123
					&& gameState != 114 && gameState != 134 && gameState != 500 && gameState != 135
					&& gameState != 136 && gameState != 201 && gameState != 161) {
				drawFallback(0, 1);
			}
			drawJewelPanel(1);
			if (gameState != 119 && gameState != 117 && gameState != 118 && gameState != 122 && gameState != 123
					&& gameState != 114 && gameState != 134 && gameState != 500 && gameState != 135 && gameState != 136
					&& gameState != 201 && gameState != 161) {
				graphics.drawImage(canvas.cornerIcon, canvas.screenWidth - 45, canvas.screenHeight - 40, 0);
			}
		} else if (villageFlag == 6) {
			// Inn menu 6: the prompts 124, 125, 126 and 129 use a smaller box for three lines.
			if (gameState == 103) {
				canvas.drawBox(offsetX + 10, offsetY + 63, 155, 90 + canvas.lineHeight * 6, 1);
			} else if (gameState == 124 || gameState == 125 || gameState == 126 || gameState == 129) {
				canvas.drawBox(offsetX + 10, offsetY + 70, 155, 72 + canvas.lineHeight * 3, 1);
			} else if (gameState != 128 && gameState != 132 && gameState != 133 && gameState != 114
					&& gameState != 134 && gameState != 500 && gameState != 135 && gameState != 136
					&& gameState != 201 && gameState != 161 && gameState != 163) {
				drawFallback(0, 1);
			}
			drawInnPanel(9);
			if (gameState != 128 && gameState != 132 && gameState != 133 && gameState != 114 && gameState != 134
					&& gameState != 500 && gameState != 135 && gameState != 136 && gameState != 201
					&& gameState != 161 && gameState != 163) {
				graphics.drawImage(canvas.cornerIcon, canvas.screenWidth - 45, canvas.screenHeight - 40, 0);
			}
		} else if (villageFlag != 7 && villageFlag != 162) {
			// Menus without a workbench draw one helper each; villageFlag 134 uses the bottom chat
			// bar only while gameState is 201 and dialogId is neither 107 nor 109.
			if (villageFlag == 114 || villageFlag == 134) {
				if (villageFlag == 134 && gameState == 201 && dialogId != 107 && dialogId != 109) {
					drawBottomBar();
				} else {
					drawDefault();
				}
			} else if (villageFlag == 135 || villageFlag == 136 || villageFlag == 139) {
				drawCharacter();
			} else if (villageFlag == 9) {
				drawTabA();
			} else if (villageFlag == 8) {
				drawTabB();
			} else if (villageFlag == 157) {
				drawTabC();
			} else if (villageFlag == 201) {
				// Maps 2000, 2002 and 2009 draw no bottom bar for menu 201.
				if (mapId != 2000 && mapId != 2002 && mapId != 2009) {
					drawBottomBar();
				}
			} else if (villageFlag == 151) {
				drawScript();
			} else if (villageFlag == 140) {
				drawList();
				graphics.drawImage(canvas.cornerIcon, canvas.screenWidth - 45, canvas.screenHeight - 40, 0);
			} else if (villageFlag == 141) {
				drawTabD();
				graphics.drawImage(canvas.cornerIcon, canvas.screenWidth - 45, canvas.screenHeight - 40, 0);
			} else if (villageFlag == 152) {
				drawCreditsScroll();
			} else if (villageFlag == 161) {
				drawPanel(9);
				graphics.drawImage(canvas.cornerIcon, canvas.screenWidth - 45, canvas.screenHeight - 40, 0);
			} else if (villageFlag == 300) {
				drawCharacter();
			}
		} else if (gameState == 7 || gameState == 162) {
			// Quest list menus 7 and 162 draw only while gameState matches one of them; gameState
			// 500 draws the character panel instead.
			drawQuestList();
			graphics.drawImage(canvas.cornerIcon, canvas.screenWidth - 45, canvas.screenHeight - 40, 0);
		} else if (gameState == 500) {
			drawCharacter();
		}
		// An active dialog is flushed and reopened before the per-frame updates.
		if (canvas.dialogActive) {
			flushDialog();
			openDialog();
		}
		// First frame on the village map: villageEntered is set, so this runs only while it was
		// false, and tabSwitched is raised.
		if (villageFlag == 102 && !canvas.villageEntered) {
			canvas.villageEntered = true;
			tabSwitched = true;
		}
		// Update order is panels, effects, state dispatch and then frame counters; the overlay is
		// drawn last and only when no dialog is active.
		updatePanels();
		updateEffects();
		dispatchState();
		updateFrame();
		if (!canvas.dialogActive) {
			drawOverlay();
		}
		// Pause overlay: pauseTicks rises by one per call. On the call where it reaches 30 the
		// overlay is drawn one last time, command 999 is sent, the canvas moves to screen 4, and
		// the counter and flag are cleared, so ticks 1 to 30 give 30 frames of overlay.
		if (pausedFlag) {
			pauseTicks++;
			if (pauseTicks < 30) {
				graphics.setColor(-805306368);
				graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
				graphics.setColor(16777215);
				TextRenderer.getInstance().drawString(graphics, "\u5f85\u7eed", canvas.screenWidth / 2 - 10, canvas.screenHeight / 2 - 20, 0);
			} else {
				graphics.setColor(-805306368);
				graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
				graphics.setColor(16777215);
				TextRenderer.getInstance().drawString(graphics, "\u5f85\u7eed", canvas.screenWidth / 2 - 10, canvas.screenHeight / 2 - 20, 0);
				sendCommand(999);
				canvas.changeScreen(4);
				pauseTicks = 0;
				pausedFlag = false;
			}
		}
	}

    /**
     * Icons of the picked item and material that drawEntryPair shows, indexed by cursor in state
     * 47.
     */
    Image[] icons;
    /**
     * Parts of the workbench fee: in mode 0 entry 0 is the scaled stat total, in mode 1 the two
     * grades, and in mode 2 the two stat totals.
     */
    int[] costParts;
    /**
     * Bag index of the last picked item or material, taken from stackList or slotDetailList and
     * passed to calcGrade.
     */
    int pickedBagIndex;
    /**
     * Grade read through calcGrade(2, …) for the last pick.
     */
    int itemGrade;
    /**
     * Item ids of both picks in mode 1, used when the used slots are removed in state 59.
     */
    int[] selectedItemIds;
    /**
     * Walk directions of the scripted scene: entry 0 is the current direction 0 to 3, entry 1 the
     * direction at which the walk ends; state 110 seeds both with the player's charCode.
     */
    int[] walkDirs;
    /**
     * First shown index of the item strip, reset to 0 by the workbench setup states.
     */
    short itemListTop;
    /**
     * First shown index of the material strip, reset with itemListTop.
     */
    short ingredientListTop;
    /**
     * Set to 0 when the recipe list opens in state 41.
     */
    int craftStep;
    /**
     * Set to 0 by the menu entry states 5, 7, 31 and 33.
     */
    int entryStep;

    // Runs the work queued for the current state, then picks the next state.
    public void updateState() {
        // State 1 loads the map, with setLoadingStep reporting steps 1 to 9. A pending resume
        // restores save slot 0, and when charPanel is set it queues script 275 and changes to 150.
        // Otherwise the map data, layer 0, layout and actors are built from scratch.
        if (state == 1) {
            canvas.setLoadingStep(1);
            if (canvas.resumePending) {
                canvas.setLoadingStep(2);
                restoreSave(0);
                canvas.setLoadingStep(3);
                canvas.resumePending = false;
                if (canvas.charPanel) {
                    setScriptStep(275, 0, 0);
                    changeState(150);
                }
                canvas.setLoadingStep(4);
            } else {
                canvas.setLoadingStep(2);
                leaveScreen();
                loadMapData();
                loadLayer(0);
                canvas.setLoadingStep(3);
                restoreLayout2();
                spawnActors();
                canvas.setLoadingStep(4);
            }
            initLayers();
            canvas.setLoadingStep(5);
            initCamera();
            canvas.setLoadingStep(6);
            refreshScene();
            frameCount = 0;
            canvas.inputBlocked = false;
            canvas.clearKeyState();
            canvas.pendingKey = 99;
            canvas.setLoadingStep(7);
            // A game whose initFlag is still 0 starts script 2000 and asks for state 108;
            // otherwise the screen changes to 102 unless command is 150.
            if (gameData.initFlag == 0) {
                setScriptStep(2000, 27, 27);
                setNextState(108, false);
                changeState(201);
            } else if (command != 150) {
                changeState(102);
            }
            initHud();
            canvas.setLoadingStep(8);
            gameData.pauseFlag = false;
            gameData.newGameFlag = false;
            // Unless state now reads 108, the machine is parked at 999.
            if (state != 108) {
                state = 999;
            }
            finishLoading();
            canvas.setLoadingStep(9);
            canvas.lastCommand = 99;
            canvas.refreshScreen();
        } else if (state == 3) {
            // menuCursor values 1 to 14, 24, 89 and 90 are cleared to -1 before the craft panels
            // are cleared.
            if ((menuCursor >= 1 && menuCursor <= 14) || menuCursor == 24
                    || menuCursor == 89 || menuCursor == 90) {
                menuCursor = -1;
            }
            clearCraftPanels();
        } else if (state == 5) {
            // States 5, 7, 31 and 33 open a service menu the same way and differ only in the
            // menu_list row (0, 0, 1, 2) and the menu id given to changeState (3, 4, 5, 6). The
            // player's slots are reset and its next action set to 1001 first.
            resetActorSlots();
            this.actors[0].nextAction = 1001;
            this.actors[0].activeFlag = 0;
            clearCraftState();
            System.gc();
            loadNameCache();
            loadMenuRows(0);
            entryStep = 0;
            resetTextPanel();
            changeState(3);
            setScript(103);
            setNextState(999, true);
        } else if (state == 7) {
            resetActorSlots();
            this.actors[0].nextAction = 1001;
            this.actors[0].activeFlag = 0;
            clearCraftState();
            System.gc();
            loadNameCache();
            loadMenuRows(0);
            entryStep = 0;
            resetTextPanel();
            changeState(4);
            setScript(103);
            setNextState(999, true);
        } else if (state == 9) {
            // Buy list setup: images, the buy header and the store's item row for the shop actor
            // that was selected.
            loadImages();
            loadIconImages();
            headerImage = this.canvas.loadImage("/img/ui/41");
            loadTextImage(0);
            storeBase = this.actors[gameData.selectedActor].storeCode;
            storeSize = this.actors[gameData.selectedActor].storeCount;
            // A storeCount above 1000 is lowered by 1000 before it is used as the row length, so
            // 1005 becomes 5.
            if (storeSize > 1000) {
                storeSize -= 1000;
            }
            // Store rows come 20 to a file: storeCode 47 reads row 7 of store_2.txt.
            loadShopItems(canvas
                    .loadShortRow("/data/store/store_" + storeBase / 20 + ".txt",
                            storeSize, storeBase % 20), false);
            shiftIndexList(1);
            // Commands 3 and 4 differ in the page step (pagePos - 1 or + 1) and in which of
            // setFlags' first two flags is raised.
            if (command == 3) {
                moveSelectionUp(pagePos - 1);
                setFlags(true, false, false);
            } else if (command == 4) {
                moveSelectionUp(pagePos + 1);
                setFlags(false, true, false);
            }
            System.gc();
            // On command 4, the first visit while canvas.busy is 0 sets busy, starts the timer and
            // shows notice script 166; later visits go straight to list script 104.
            if (command == 4 && canvas.busy == 0) {
                canvas.busy = 1;
                canvas.startTimer();
                setScript(166);
            } else {
                setScript(104);
            }
            setNextState(999, true);
        } else if (state == 10) {
            // Continues from the buy notice (cmd 166) to list script 104.
            setScript(104);
            setNextState(999, true);
        } else if (state == 11) {
            // Sell list setup: loads the sell header and builds the list from the bag.
            loadImages();
            loadIconImages();
            headerImage = this.canvas.loadImage("/img/ui/40");
            loadTextImage(1);
            setModeFlags(true, true);
            shiftIndexList(1);
            updateSellView();
            buildSellList();
            drawResultImage(canvas.resultText);
            setScript(105);
            setNextState(999, true);
        } else if (state == 13) {
            // Redraw after a move in the buy list (charCode 104) or sell list (charCode 105); the
            // sell path shows the row, info and label of the selected id and is skipped for an
            // empty list.
            updateCraftCount();
            if (this.charCode == 104) {
                if (command == 3) {
                    setFlags(true, false, false);
                } else if (command == 4) {
                    setFlags(false, true, false);
                }
            } else if (this.charCode == 105 && itemIds.length > 0) {
                short itemId = itemIds[selectionIndex];
                drawItemRow(itemId, selectionIndex, 102, true, true);
                drawItemRowInfo(itemId, 0, 102, stats);
                drawItemLabel(itemId, selectionIndex, 102);
                drawResultImage(canvas.resultText);
            }
            setNextState(999, true);
        } else if (state == 15) {
            // Leaving a list clears and refreshes it and returns to the three-row menu script 103.
            refreshCraftList();
            clearList();
            refreshList();
            setScript(103);
            setNextState(999, true);
        } else if (state == 17) {
            // A new purchase starts at multiplier 1. On command 4, ids 3240 to 3272 and 3424 to
            // 3437 go to yes/no script 158, which ends in state 141, and other ids go to quantity
            // script 153; command 3 goes straight to confirm script 106.
            costMultiplier = 1;
            chatFlag = 0;
            if (command == 4) {
                if (itemIds[selectionIndex] >= 3240
                        && itemIds[selectionIndex] <= 3272
                        || itemIds[selectionIndex] >= 3424
                        && itemIds[selectionIndex] <= 3437) {
                    setScript(158);
                } else {
                    setScript(153);
                }
            } else {
                setScript(106);
            }
            setNextState(999, true);
        } else if (state == 18) {
            // After the quantity is chosen, confirm script 106 is shown.
            setScript(106);
            setNextState(999, true);
        } else if (state == 19) {
            // Buying needs a free bag slot; the bag holds maxSlots * 7 entries, so maxSlots 3
            // allows 21.
            if (gameData.slotLists[0].size() < gameData.maxSlots * 7) {
                boolean affordable = false;
                // The price is costTable[selectionIndex] when the shop actor's kind is 4 and
                // stats[9] * costMultiplier otherwise, and the purchase goes ahead when gold
                // covers it. Example: stats[9] 120, multiplier 3 and gold 400; 360 is taken and 40
                // stays.
                if (this.actors[gameData.selectedActor].kind == 4) {
                    if (gameData.gold - gameData.costTable[selectionIndex] >= 0) {
                        affordable = true;
                    }
                } else if (gameData.gold - stats[9] * costMultiplier >= 0) {
                    affordable = true;
                }
                if (affordable) {
                    if (this.actors[gameData.selectedActor].kind == 4) {
                        gameData.gold = gameData.gold - gameData.costTable[selectionIndex];
                    } else {
                        gameData.gold -= stats[9] * costMultiplier;
                    }
                    short itemId = itemIds[selectionIndex];
                    // Each of the four slotLists gets one entry so they stay the same length: the
                    // id, then a count or multiplier, then a level or flag, then -1.
                    gameData.slotLists[0].addElement(new Integer(itemId));
                    // Command 3 stores -1 as the count and either flagsTable[selectionIndex] (kind
                    // 4) or 1 as the third value; command 4 stores the bought multiplier, and
                    // level 1 only for gem ids 2200 to 2399.
                    if (command == 3) {
                        gameData.slotLists[1].addElement(new Integer(-1));
                        if (this.actors[gameData.selectedActor].kind == 4)
                            gameData.slotLists[2].addElement(new Integer(
                                    gameData.flagsTable[selectionIndex]));
                        else
                            gameData.slotLists[2].addElement(new Integer(1));
                    } else if (command == 4) {
                        gameData.slotLists[1].addElement(new Integer(
                                costMultiplier));
                        if (itemId >= 2200 && itemId < 2400)
                            gameData.slotLists[2].addElement(new Integer(1));
                        else
                            gameData.slotLists[2].addElement(new Integer(-1));
                    }
                    gameData.slotLists[3].addElement(new Integer(-1));
                    confirmPending = 0;
                    setScript(155);
                } else {
                    // Short gold shows alert row 3 of alert.txt and a full bag shows row 0; both
                    // use script 107.
                    confirmPending = 0;
                    setScript(107);
                    alertCode = 3;
                    canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt",
                            alertCode, 50), 25, 2, 3);
                }
            } else {
                confirmPending = 0;
                setScript(107);
                alertCode = 0;
                canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt",
                        alertCode, 50), 25, 2, 3);
            }
            setNextState(999, true);
        } else if (state == 20) {
            // Clears the pending shop marker and info text before the buy list returns.
            pendingShop = 99;
            canvas.infoText = null;
            setScript(104);
            setNextState(999, true);
        } else if (state == 21) {
            // Back to the buy list script after an alert or a cancel.
            setScript(104);
            setNextState(999, true);
        } else if (state == 23) {
            // Leaving the shop or workbench drops every list, image and name array, reloads the
            // shared data and returns the screen to 102. gc is called after each batch of
            // references is dropped.
            releaseCraftData();
            unloadImages();
            headerImage = null;
            buttonImages = null;
            canvas.chatView = null;
            ingredientIds = null;
            itemIds = null;
            slotDetailList = null;
            stackList = null;
            clearList();
            icons = null;
            itemNames = null;
            releaseCraftState();
            System.gc();
            reloadAll();
            clearAll();
            reloadStores();
            System.gc();
            changeState(102);
            setNextState(999, true);
        } else if (state == 25) {
            // A slot whose slotFlags entry is 1 cannot be sold and gets alert row 2.
            if (slotFlags[selectionIndex] != 1) {
                // items still needed by a quest cannot be sold
                boolean sellable = true;
                // All shopEntries.size() quests and their three item entries are scanned, and
                // quests of kind 8001 are skipped; a match gives alert row 29.
                for (int quest = 0; quest < gameData.shopEntries.size(); quest++) {
                    for (int entry = 0; entry < 3; entry++) {
                        if (gameData.questKinds[quest] != 8001) {
                            if (gameData.questItemIds[quest][entry] == ((Integer) gameData.slotLists[0]
                                    .elementAt(selectionIndex)).shortValue()) {
                                sellable = false;
                            }
                        }
                    }
                }
                if (sellable) {
                    // A sale starts at one unit. sellableCount is 1 for item ids up to 1599 and
                    // the slot's stack count otherwise.
                    sellCount = 1;
                    chatFlag = 0;
                    if (command == 3 || command == 4) {
                        if (sellItemId <= 1599) {
                            sellableCount = 1;
                        } else {
                            sellableCount = ((Integer) gameData.slotLists[1]
                                    .elementAt(selectionIndex)).intValue();
                        }
                    }
                    // The unit price is 2 percent of stats[7] for ids 3240 to 3248 and 3424 to
                    // 3437, and of stats[9] otherwise, using integer division with a floor of 1.
                    // Example: stats[9] 1250 gives 25000 / 1000 = 25; stats[9] 40 gives 0, which
                    // is raised to 1.
                    if (itemIds[selectionIndex] >= 3240 && itemIds[selectionIndex] <= 3248
                            || itemIds[selectionIndex] >= 3424
                            && itemIds[selectionIndex] <= 3437) {
                        sellMoney = stats[7] * 20 / 1000;
                    } else {
                        sellMoney = stats[9] * 20 / 1000;
                        System.out.println("sellMoney2========" + sellMoney);
                    }
                    if (sellMoney == 0) {
                        sellMoney = 1;
                    }
                    System.out.println("sellMoney2444444=====" + sellMoney);
                    // Stacks of ids 1600 and up with more than one unit ask for a quantity (script
                    // 154); everything else goes to the yes/no confirm (script 108).
                    if (sellItemId >= 1600 && sellableCount != 1) {
                        setScript(154);
                    } else {
                        setScript(108);
                    }
                } else {
                    alertCode = 29;
                    canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt", alertCode,
                            50), 25, 2, 3);
                    confirmPending = 0;
                    setScript(109);
                }
            } else {
                alertCode = 2;
                canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt", alertCode,
                        50), 25, 2, 3);
                confirmPending = 0;
                setScript(109);
            }
            setNextState(999, true);
        } else if (state == 26) {
            // After a quantity is chosen, confirm script 108 is shown.
            setScript(108);
            setNextState(999, true);
        } else if (state == 27) {
            // Gold is capped at 9999999: 9999990 plus 2 units at 25 would be 10000040, so gold
            // becomes 9999999.
            if (gameData.gold + sellMoney * sellCount <= 9999999) {
                gameData.gold += sellMoney * sellCount;
            } else {
                gameData.gold = 9999999;
            }
            // A partial sale only lowers the stack count. Selling the whole stack removes the slot
            // from all four lists. A sellCount above sellableCount changes no slot.
            if (sellCount < sellableCount) {
                gameData.slotLists[1].setElementAt(new Integer(sellableCount
                        - sellCount), selectionIndex);
            } else if (sellCount == sellableCount) {
                // The slot's details are loaded before its entries leave the four lists, and the
                // sell view is rebuilt afterwards.
                sellItemId = itemIds[selectionIndex];
                loadSlotDetail(sellItemId, selectionIndex, true);
                gameData.slotLists[0].removeElementAt(selectionIndex);
                gameData.slotLists[1].removeElementAt(selectionIndex);
                gameData.slotLists[2].removeElementAt(selectionIndex);
                gameData.slotLists[3].removeElementAt(selectionIndex);
                clearList();
                stats = null;
                System.gc();
                setModeFlags(true, false);
                shiftIndexList(1);
                updateSellView();
                drawResultImage(canvas.resultText);
                refreshScene();
                System.gc();
            }
            confirmPending = 0;
            setScript(156);
            setNextState(999, true);
        } else if (state == 28) {
            // Redraws the result image and returns to sell list script 105.
            drawResultImage(canvas.resultText);
            setScript(105);
            setNextState(999, true);
        } else if (state == 29) {
            // Back to the sell list after a cancel or alert.
            setScript(105);
            setNextState(999, true);
        } else if (state == 31) {
            resetActorSlots();
            this.actors[0].nextAction = 1001;
            this.actors[0].activeFlag = 0;
            clearCraftState();
            System.gc();
            loadNameCache();
            loadMenuRows(1);
            entryStep = 0;
            resetTextPanel();
            changeState(5);
            setScript(103);
            setNextState(999, true);
        } else if (state == 33) {
            resetActorSlots();
            this.actors[0].nextAction = 1001;
            this.actors[0].activeFlag = 0;
            clearCraftState();
            System.gc();
            loadNameCache();
            loadMenuRows(2);
            entryStep = 0;
            resetTextPanel();
            changeState(6);
            setScript(103);
            setNextState(999, true);
        } else if (state == 35 || state == 37) {
            // Enhance setup for equipment (state 35, mode 0) or gems (state 37, mode 1); both use
            // the same two button captions.
            loadImages();
            loadIconImages();
            headerImage = this.canvas.loadImage("/img/ui/41");
            buttonImages = new Image[2];
            if (state == 35) {
                buttonImages[0] = this.canvas.loadImage("/img/ui_text/74");
                buttonImages[1] = this.canvas.loadImage("/img/ui_text/75");
                mode = 0;
                loadTextImage(2);
            } else if (state == 37) {
                buttonImages[0] = this.canvas.loadImage("/img/ui_text/74");
                buttonImages[1] = this.canvas.loadImage("/img/ui_text/75");
                mode = 1;
                loadTextImage(3);
            }
            // setRowRange is called with ids 0 to 1599 and third arguments 1 and 3 in mode 0, and
            // with ids 2200 to 2399 and third arguments 1 and 4 in mode 1.
            if (mode == 0) {
                setRowRange(0, 1599, 1);
                setRowRange(0, 1599, 3);
            } else if (mode == 1) {
                setRowRange(2200, 2399, 1);
                setRowRange(2200, 2399, 4);
            }
            // The panel opens only when both the item list and the material list have entries.
            if (itemIds.length > 0 && ingredientIds.length > 0) {
                shiftIndexList(1);
                shiftIndexList(2);
                icons = new Image[2];
                itemNames = new String[2];
                if (mode == 0) {
                    itemNames[0] = "欲强化装备";
                    itemNames[1] = "强化材料";
                } else {
                    itemNames[0] = "欲强化宝石";
                    itemNames[1] = "强化材料";
                }
                // Both picks start at -1 and every cursor and list position at 0, so the first
                // item is shown.
                selectedSlots = new short[] { -1, -1 };
                success = false;
                cursor = 0;
                selectionIndex = 0;
                itemListPos = 0;
                itemListTop = 0;
                ingredientIndex = 0;
                ingredientListPos = 0;
                ingredientListTop = 0;
                // cursor was just set to 0, so mode decides: mode 0 draws the row, info and label,
                // and mode 1 only the row.
                if (mode == 0 && cursor == 0) {
                    short slotRef = ((Integer) stackList.elementAt(selectionIndex)).shortValue();
                    drawItemRow(itemIds[selectionIndex], slotRef, 102, true, true);
                    drawItemRowInfo(itemIds[selectionIndex], 0, 102, stats);
                    drawItemLabel(itemIds[selectionIndex], slotRef, 102);
                } else {
                    short slotRef = ((Integer) stackList.elementAt(selectionIndex)).shortValue();
                    drawItemRow(itemIds[selectionIndex], slotRef, 102, true, true);
                }
                // cost restarts at 0 until both picks are made in state 47.
                cost = 0;
                setScript(110);
                setNextState(999, true);
            } else {
                // With charCode 118 an empty list leaves through state 51 without an alert;
                // otherwise alert row 4 (mode 0) or 5 (mode 1) is shown with script 119.
                if (this.charCode == 118) {
                    state = 51;
                } else {
                    if (mode == 0)
                        alertCode = 4;
                    else if (mode == 1)
                        alertCode = 5;
                    canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt", alertCode,
                            50), 25, 2, 3);
                    confirmPending = 0;
                    setScript(119);
                    setNextState(999, true);
                }
            }
        } else if (state == 39) {
            // Socket setup, mode 2: weapons are ids 200 to 399 and gems 2200 to 2399.
            mode = 2;
            loadImages();
            loadIconImages();
            loadTextImage(4);
            headerImage = this.canvas.loadImage("/img/ui/41");
            setRowRange(200, 399, 1);
            setRowRange(2200, 2399, 2);
            if (itemIds.length > 0 && ingredientIds.length > 0) {
                buttonImages = new Image[2];
                buttonImages[0] = this.canvas.loadImage("/img/ui_text/76");
                buttonImages[1] = this.canvas.loadImage("/img/ui_text/75");
                shiftIndexList(1);
                shiftIndexList(2);
                icons = new Image[2];
                itemNames = new String[2];
                itemNames[0] = "选择武器";
                itemNames[1] = "选择宝石";
                selectedSlots = new short[] { -1, -1 };
                success = false;
                cursor = 0;
                selectionIndex = 0;
                itemListPos = 0;
                itemListTop = 0;
                ingredientIndex = 0;
                ingredientListPos = 0;
                ingredientListTop = 0;
                short slotRef = ((Integer) stackList
                        .elementAt(selectionIndex)).shortValue();
                drawItemRow(itemIds[selectionIndex], slotRef, 102, true, true);
                drawItemRowInfo(itemIds[selectionIndex], 0, 102, stats);
                drawItemLabel(itemIds[selectionIndex], slotRef, 102);
                setScript(110);
                setNextState(999, true);
            } else {
                if (this.charCode == 118) {
                    state = 51;
                } else {
                    // Alert row 6 when there are no weapons, otherwise row 7 when there are no
                    // gems.
                    if (itemIds.length == 0)
                        alertCode = 6;
                    else if (ingredientIds.length == 0)
                        alertCode = 7;
                    canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt", alertCode,
                            50), 25, 2, 3);
                    confirmPending = 0;
                    setScript(119);
                    setNextState(999, true);
                }
            }
        } else if (state == 41) {
            // Recipe list setup, mode 3: command 5 lists gems to process and command 6 dishes to
            // cook.
            loadImages();
            loadIconImages();
            loadTabImages();
            headerImage = this.canvas.loadImage("/img/ui/41");
            craftStep = 0;
            mode = 3;
            if (command == 5) {
                loadTextImage(5);
            } else if (command == 6) {
                loadTextImage(6);
            }
            // Unlike state 9, storeCount is used unchanged here, and loadShopItems gets true.
            storeBase = this.actors[gameData.selectedActor].storeCode;
            storeSize = this.actors[gameData.selectedActor].storeCount;
            loadShopItems(canvas
                    .loadShortRow("/data/store/store_" + storeBase / 20 + ".txt",
                            storeSize, storeBase % 20), true);
            shiftIndexList(1);
            selectionIndex = 0;
            itemListPos = 0;
            cursor = 0;
            listOffset = 0;
            setFlags(false, false, false);
            refreshRecipe();
            menuCursor2 = 0;
            // Four names for the four visible rows, filled by updateNameList(2) from the first
            // row.
            itemNames = new String[4];
            updateNameList(2);
            if (command == 5) {
                setScript(113);
            } else if (command == 6) {
                setScript(127);
            }
            setNextState(999, true);
        } else if (state == 43) {
            // Shows script 114.
            setScript(114);
            setNextState(999, true);
        } else if (state == 45) {
            // Left and right move inside the active strip, where cursor 0 is the item strip in
            // modes 0 to 2; the selected item's row, info and label are then redrawn.
            if ((mode == 0 || mode == 1 || mode == 2) && cursor == 0) {
                moveSelection(itemIds, itemListTop, itemListPos);
                short slotRef = ((Integer) stackList.elementAt(selectionIndex)).shortValue();
                drawItemRow(itemIds[selectionIndex], slotRef, 102, true, true);
                drawItemRowInfo(itemIds[selectionIndex], 0, 102, stats);
                drawItemLabel(itemIds[selectionIndex], slotRef, 102);
            } else if ((mode == 0 || mode == 1) && cursor == 1) {
                // Material strip in modes 0 and 1: ids 0 to 1599 get the full info, other ids only
                // the row.
                moveSelection(ingredientIds, ingredientListTop, ingredientListPos);
                if (ingredientIds[ingredientIndex] >= 0
                        && ingredientIds[ingredientIndex] < 1600) {
                    short slotRef = ((Integer) slotDetailList
                            .elementAt(ingredientIndex)).shortValue();
                    drawItemRow(ingredientIds[ingredientIndex], slotRef, 102,
                            true, true);
                    drawItemRowInfo(ingredientIds[ingredientIndex], 0, 102,
                            stats);
                    drawItemLabel(ingredientIds[ingredientIndex], slotRef, 102);
                } else {
                    drawItemRow(ingredientIds[ingredientIndex], ((Integer) slotDetailList
                            .elementAt(ingredientIndex)).shortValue(), 102,
                            true, true);
                }
            } else if (mode == 2 && cursor == 1) {
                moveSelection(ingredientIds, ingredientListTop, ingredientListPos);
                drawItemRow(ingredientIds[ingredientIndex], ((Integer) slotDetailList
                        .elementAt(ingredientIndex)).shortValue(), 102,
                        true, true);
            }
            setNextState(999, true);
        } else if (state == 47) {
            short itemId;
            short slot;
            // Takes the entry under the cursor: the material strip when cursor is 1 in modes 0 to
            // 2, else the item strip.
            if ((mode == 0 || mode == 1 || mode == 2) && cursor == 1) {
                itemId = ingredientIds[ingredientIndex];
                slot = ingredientIndex;
            } else {
                itemId = itemIds[selectionIndex];
                slot = selectionIndex;
            }
            icons[cursor] = drawIcon(itemId);
            // Names carry the level in brackets: gems 2200 to 2399 as [level]name, ids 3432 to
            // 3437 as the plain name, and others as stats[0], then [level], then the name. A level
            // of -1 is shown as 1.
            if (itemId >= 2200 && itemId <= 2399) {
                if (itemLevel == -1) {
                    itemLevel = 1;
                }
                itemNames[cursor] = new StringBuffer().append("[")
                        .append(itemLevel).append("]").append(
                                canvas.resultText).toString();
            } else if (itemId >= 3432 && itemId <= 3437) {
                itemNames[cursor] = canvas.resultText;
            } else {
                if (itemLevel == -1) {
                    itemLevel = 1;
                }
                itemNames[cursor] = new StringBuffer().append(stats[0])
                        .append("[").append(itemLevel).append("]")
                        .append(canvas.resultText).toString();
            }
            selectedSlots[cursor] = slot;
            // Mode 0 fee: the stat total scaled by grade * 10 percent, except that grade 9 keeps
            // the whole total. Example: total 500 and grade 3 give 500 * 30 / 100 = 150.
            if (mode == 0) {
                if (cursor == 0) {
                    costParts[0] = calcTotal(stats);
                    pickedBagIndex = ((Integer) stackList.elementAt(selectedSlots[0])).intValue();
                    itemGrade = calcGrade(2, pickedBagIndex);
                    targetGrade = itemGrade;
                    if (itemGrade != 9) {
                        costParts[0] = costParts[0] * (itemGrade * 10) / 100;
                    }
                }
            } else if (mode == 1) {
                // Mode 1 keeps the two grades as fee parts, and materials with base ids 3435 to
                // 3437 count as 1.
                if (cursor == 0) {
                    pickedBagIndex = ((Integer) stackList.elementAt(selectedSlots[0])).intValue();
                    itemGrade = calcGrade(2, pickedBagIndex);
                    selectedItemIds[cursor] = itemIds[selectedSlots[cursor]];
                    costParts[cursor] = itemGrade;
                } else if (cursor == 1) {
                    pickedBagIndex = ((Integer) slotDetailList.elementAt(selectedSlots[1])).intValue();
                    itemGrade = calcGrade(2, pickedBagIndex);
                    selectedItemIds[cursor] = ingredientIds[selectedSlots[cursor]];
                    int baseId = calcGrade(0, pickedBagIndex);
                    if (baseId >= 3435 && baseId <= 3437) {
                        costParts[cursor] = 1;
                    } else {
                        costParts[cursor] = itemGrade;
                    }
                }
            } else if (mode == 2) {
                // Mode 2 keeps the stat totals of the weapon (cursor 0) and of the gem (cursor 1).
                if (cursor == 0) {
                    costParts[0] = calcTotal(stats);
                    pickedBagIndex = ((Integer) stackList.elementAt(selectedSlots[0])).intValue();
                    itemGrade = calcGrade(2, pickedBagIndex);
                    targetGrade = itemGrade;
                } else if (cursor == 1) {
                    costParts[1] = calcTotal(stats);
                }
            }
            // With both picks made the fee is set. Mode 0 uses part 0 when the ids differ; mode 1
            // uses (part 0 + part 1) * 10 when the ids differ, so grades 2 and 3 cost 50; mode 2
            // takes 10 percent of each part, so totals 400 and 255 cost 40 + 25 = 65. The short
            // cast keeps the low 16 bits.
            if (selectedSlots[0] != -1 && selectedSlots[1] != -1) {
                if (mode == 0 && itemIds[selectedSlots[0]] != ingredientIds[selectedSlots[1]]) {
                    cost = (short) costParts[0];
                } else if (mode == 1 && itemIds[selectedSlots[0]] != ingredientIds[selectedSlots[1]]) {
                    cost = (short) ((costParts[0] + costParts[1]) * 10);
                } else if (mode == 2) {
                    cost = (short) (costParts[0] * 10 / 100 + costParts[1] * 10 / 100);
                }
            }
            setNextState(999, true);
        } else if (state == 49) {
            // Checks before the confirm dialog. grades holds both grades in mode 1 and slotRefs
            // both bag indices in mode 0, filled only when both picks exist.
            int[] grades = new int[2];
            if (mode == 1 && selectedSlots[0] != -1 && selectedSlots[1] != -1) {
                grades[0] = calcGrade(2,
                        ((Integer) stackList.elementAt(selectedSlots[0])).intValue());
                grades[1] = calcGrade(2,
                        ((Integer) slotDetailList.elementAt(selectedSlots[1])).intValue());
            }
            int[] slotRefs = new int[] { 0, 0 };
            if (mode == 0 && selectedSlots[0] != -1 && selectedSlots[1] != -1) {
                slotRefs[0] = ((Integer) stackList.elementAt(selectedSlots[0])).intValue();
                slotRefs[1] = ((Integer) slotDetailList.elementAt(selectedSlots[1])).intValue();
            }
            // Short gold is checked before everything else and gives alert row 3 with script 115.
            if (gameData.gold - cost < 0) {
                alertCode = 3;
                canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt",
                        alertCode, 50), 25, 2, 3);
                confirmPending = 0;
                setScript(115);
            } else if (selectedSlots[0] != -1 && selectedSlots[1] != -1) {
                // Mode 0 refuses to use an item as its own material: the same id at the same bag
                // index gives alert row 13.
                if (mode != 2 && mode != 1
                        && itemIds[selectedSlots[0]] == ingredientIds[selectedSlots[1]]
                        && slotRefs[0] == slotRefs[1]
                        && selectedSlots[0] != -1
                        && selectedSlots[1] != -1) {
                    alertCode = 13;
                    canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt",
                            alertCode, 50), 25, 2, 3);
                    confirmPending = 0;
                    setScript(115);
                } else if (mode == 1
                        && itemIds[selectedSlots[0]] == ingredientIds[selectedSlots[1]]
                        && grades[0] == grades[1]
                        && selectedSlots[0] != -1
                        && selectedSlots[1] != -1) {
                    // Mode 1 refuses two gems with the same id and the same grade.
                    alertCode = 14;
                    canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt",
                            alertCode, 50), 25, 2, 3);
                    confirmPending = 0;
                    setScript(115);
                } else {
                    // Every check passed, so yes/no confirm script 116 is shown with chatFlag
                    // cleared.
                    chatFlag = 0;
                    setScript(116);
                }
            } else {
                // A missing pick gives row 8 for the item and row 9 for the material; mode 2 tells
                // which one is missing, and mode 3 leaves alertCode as it was.
                if (mode == 0)
                    alertCode = 8;
                else if (mode == 1)
                    alertCode = 9;
                else if (mode == 2) {
                    if (selectedSlots[0] == -1)
                        alertCode = 8;
                    else if (selectedSlots[1] == -1)
                        alertCode = 9;
                }
                canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt",
                        alertCode, 50), 25, 2, 3);
                confirmPending = 0;
                setScript(115);
            }
            setNextState(999, true);
        } else if (state == 51) {
            // Leaving the workbench drops its lists, names and stats and returns to menu script
            // 103.
            itemIds = null;
            clearList();
            icons = null;
            itemNames = null;
            stats = null;
            equippedStats = null;
            unloadTabImages();
            setScript(103);
            setNextState(999, true);
        } else if (state == 53) {
            // Back to the panel: command 5 returns to the recipe list (113) in mode 3 or to the
            // workbench (110) otherwise, and command 6 returns to the cooking list (127).
            if (command == 5) {
                if (mode == 3) {
                    setScript(113);
                } else {
                    setScript(110);
                }
            } else if (command == 6) {
                setScript(127);
            }
            setNextState(999, true);
        } else if (state == 55) {
            // Starts the working animation: counter restarts at 0, and updateTick starts the
            // result state when it reaches 29.
            counter = 0;
            if (command == 5) {
                if (mode == 3) {
                    setScript(122);
                } else {
                    setScript(117);
                }
            } else if (command == 6) {
                setScript(132);
            }
            setNextState(999, true);
        } else if (state == 57) {
            // Equipment enhance result; the fee is taken first, whether or not the roll succeeds.
            gameData.gold -= cost;
            setRollState(0);
            applyEnhance(itemIds[selectedSlots[0]], -1, true);
            int slotRef = ((Integer) stackList
                    .elementAt(selectedSlots[0])).intValue();
            boolean equipped = false;
            // The item counts as equipped when any of the eight equipSlots matches calcGrade(0,
            // slotRef); an equipped item's 101 views are drawn and clearAllSlots runs before the
            // level changes.
            for (int equipSlot = 0; equipSlot < 8; equipSlot++) {
                if (gameData.equipSlots[equipSlot] == calcGrade(0, slotRef)) {
                    equipped = true;
                    break;
                }
            }
            if (equipped) {
                drawItemRow(itemIds[selectedSlots[0]], (short) slotRef, 101, true, true);
                drawItemRowInfo(itemIds[selectedSlots[0]], 0, 101, equippedStats);
                drawItemLabel(itemIds[selectedSlots[0]], (short) slotRef, 101);
                clearAllSlots();
            }
            // The level moves by one within 1 to 9: success at 9 stays 9 and failure at 1 stays 1.
            if (success) {
                if (itemLevel < 9) {
                    itemLevel++;
                }
                message = "强化成功";
            } else if (!success) {
                if (itemLevel > 1) {
                    itemLevel--;
                }
                message = "强化失败";
            }
            drawItemRow(itemIds[selectedSlots[0]], (short) slotRef, 102, true, false);
            drawItemRowInfo(itemIds[selectedSlots[0]], 0, 102, stats);
            drawItemLabel(itemIds[selectedSlots[0]], (short) slotRef, 102);
            if (equipped) {
                refreshPanels();
            }
            // The new level is stored in slotLists[2] at the item's bag index.
            gameData.slotLists[2].setElementAt(new Integer(itemLevel), slotRef);
            itemNames[0] = new StringBuffer().append(stats[0]).append("[")
                    .append(itemLevel).append("]").append(canvas.resultText)
                    .toString();
            // ingredientSlot is the material's bag index and the index used by every list edit
            // below.
            int ingredientSlot = ((Integer) slotDetailList
                    .elementAt(selectedSlots[1])).intValue();
            boolean consume = true;
            // stacked materials lose one from the stack instead of the whole slot
            if (ingredientIds[selectedSlots[1]] >= 3432
                    && ingredientIds[selectedSlots[1]] <= 3434) {
                int count = ((Integer) gameData.slotLists[1]
                        .elementAt(ingredientSlot)).intValue();
                if (count > 1) {
                    count--;
                    gameData.slotLists[1].setElementAt(new Integer(count),
                            ingredientSlot);
                    consume = false;
                }
            }
            // A used-up material slot is first passed to updateSlotsAfterRemoval, which shifts the
            // stored bag indices, and only then removed from all four lists.
            if (consume) {
                updateSlotsAfterRemoval(ingredientSlot, ingredientIds[selectedSlots[1]]);
                for (int i = 0; i < 4; i++) {
                    gameData.slotLists[i].removeElementAt(ingredientSlot);
                }
            }
            // Reaching level 9 on ids 200 to 349 plays effect 6.
            if (itemIds[selectedSlots[0]] >= 200 && itemIds[selectedSlots[0]] <= 349 && itemLevel == 9)
                canvas.playEffect(6);
            clearSelectionFlags(1);
            updateActorFlags(canvas.selectedMember);
            canvas.refreshCraft();
            // cost is reset so the next job starts from 0.
            cost = 0;
            setScript(118);
            setNextState(999, true);
        } else if (state == 59) {
            // Gem enhance result; newItemId stays -1 unless the roll succeeded.
            short newItemId = -1;
            setRollState(1);
            boolean stored = false;
            if (success) {
                newItemId = itemIds[selectedSlots[0]];
                // The new level is the first gem's grade plus one, capped at 9, so grade 4 becomes
                // 5.
                if (costParts[0] < 9) {
                    gemLevel = (short) (costParts[0] + 1);
                } else {
                    gemLevel = 9;
                }
                message = "强化宝石成功";
            } else if (!success) {
                message = "强化宝石失败";
            }
            int[] slots = { -1, -1 };
            slots[0] = ((Integer) stackList.elementAt(selectedSlots[0])).intValue();
            slots[1] = ((Integer) slotDetailList.elementAt(selectedSlots[1])).intValue();
            if (success) {
                // The new gem first tries to join a stack with the same id and level whose count
                // is below sellLimit.
                for (int k = 0; k < gameData.slotLists[0].size(); k++) {
                    short slotId = slotValue(0, k);
                    short slotCount = slotValue(1, k);
                    short slotLevel = slotValue(2, k);
                    if (newItemId == slotId && gemLevel == slotLevel && slotCount < sellLimit) {
                        gameData.slotLists[1].setElementAt(new Integer((short) (slotCount + 1)), k);
                        stored = true;
                        break;
                    }
                }
                if (!stored) {
                    // a full bag reuses one of the two consumed single slots
                    if (gameData.slotLists[0].size() < gameData.maxSlots * 7) {
                        // With room in the bag the gem gets a new slot with count 1 and its new
                        // level.
                        gameData.slotLists[0].addElement(new Integer(newItemId));
                        gameData.slotLists[1].addElement(new Integer(1));
                        gameData.slotLists[2].addElement(new Integer(gemLevel));
                        gameData.slotLists[3].addElement(new Integer(-1));
                        stored = true;
                    } else if (((Integer) gameData.slotLists[1].elementAt(slots[0])).intValue() == 1) {
                        gameData.slotLists[0].setElementAt(new Integer(newItemId), slots[0]);
                        gameData.slotLists[1].setElementAt(new Integer(1), slots[0]);
                        gameData.slotLists[2].setElementAt(new Integer(gemLevel), slots[0]);
                        gameData.slotLists[3].setElementAt(new Integer(-1), slots[0]);
                        stored = true;
                        // The reused slot is marked -1 here so the removal loop below skips it.
                        slots[0] = -1;
                    } else if (((Integer) gameData.slotLists[1].elementAt(slots[1])).intValue() == 1) {
                        gameData.slotLists[0].setElementAt(new Integer(newItemId), slots[1]);
                        gameData.slotLists[1].setElementAt(new Integer(1), slots[1]);
                        gameData.slotLists[2].setElementAt(new Integer(gemLevel), slots[1]);
                        gameData.slotLists[3].setElementAt(new Integer(-1), slots[1]);
                        stored = true;
                        slots[1] = -1;
                    }
                }
            }
            // Gold and the two used gems are taken only once the new gem is stored; a full bag
            // gives alert row 0 and leaves gold and gems as they were.
            if (success) {
                if (stored) {
                    gameData.gold -= cost;
                    for (int entry = 0; entry < 2; entry++) {
                        // Each remaining used slot goes through checkSlotRemove. After entry 0 is
                        // handled, slots[1] is lowered by one when it was above slots[0], so slots
                        // {3, 7} become {3, 6}.
                        if (slots[entry] != -1 && checkSlotRemove((short) selectedItemIds[entry], 1, slots[entry])) {
                            updateSlotsAfterRemoval(slots[entry], -1);
                            if (entry == 0 && slots[0] < slots[1]) {
                                slots[1]--;
                            }
                        }
                    }
                    drawItemRow(newItemId, (short) -1, 102, false, false);
                    itemNames[0] = new StringBuffer().append("[").append(gemLevel).append("]")
                            .append(canvas.resultText).toString();
                    setScript(118);
                } else {
                    alertCode = 0;
                    canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt",
                            alertCode, 50), 25, 2, 3);
                    confirmPending = 0;
                    setScript(115);
                }
            } else {
                // On failure the fee and both gems are taken anyway.
                gameData.gold -= cost;
                for (int entry = 0; entry < 2; entry++) {
                    if (checkSlotRemove((short) selectedItemIds[entry], 1, slots[entry])) {
                        updateSlotsAfterRemoval(slots[entry], -1);
                        if (entry == 0 && slots[0] < slots[1]) {
                            slots[1]--;
                        }
                    }
                }
                setScript(118);
            }
            updateActorFlags(canvas.selectedMember);
            cost = 0;
            setNextState(999, true);
        } else if (state == 61) {
            // switch between the item panel and the material panel
            if (this.lastKey == -1 || this.lastKey == canvas.keyPointer) {
                // Keys -1 and keyPointer go through canvas.pointerCursor, and -2 and keyRight
                // through canvas.moveCursor, both given 1 as their last argument.
                cursor = (short) canvas
                        .pointerCursor(cursor, 1);
            } else if (this.lastKey == -2 || this.lastKey == canvas.keyRight) {
                cursor = (short) canvas
                        .moveCursor(cursor, 1);
            }
            // The detail box is redrawn for the newly active strip; mode 1 only ever shows rows.
            if (mode == 0) {
                if (cursor == 0) {
                    short slotRef = ((Integer) stackList
                            .elementAt(selectionIndex)).shortValue();
                    drawItemRow(itemIds[selectionIndex], slotRef, 102, true,
                            true);
                    drawItemRowInfo(itemIds[selectionIndex], 0, 102, stats);
                    drawItemLabel(itemIds[selectionIndex], slotRef, 102);
                } else if (cursor == 1) {
                    short slotRef = ((Integer) slotDetailList
                            .elementAt(ingredientIndex)).shortValue();
                    if (ingredientIds[ingredientIndex] >= 0
                            && ingredientIds[ingredientIndex] < 1600) {
                        drawItemRow(ingredientIds[ingredientIndex], slotRef, 102,
                                true, true);
                        drawItemRowInfo(ingredientIds[ingredientIndex], 0, 102,
                                stats);
                        drawItemLabel(ingredientIds[ingredientIndex], slotRef,
                                102);
                    } else {
                        drawItemRow(ingredientIds[ingredientIndex], slotRef, 102,
                                true, true);
                    }
                }
            } else {
                if (mode == 1) {
                    if (cursor == 0) {
                        drawItemRow(itemIds[selectionIndex], ((Integer) stackList
                                .elementAt(selectionIndex)).shortValue(), 102,
                                true, true);
                    } else if (cursor == 1) {
                        drawItemRow(ingredientIds[ingredientIndex], ((Integer) slotDetailList
                                .elementAt(ingredientIndex)).shortValue(), 102,
                                true, true);
                    }
                } else if (mode == 2) {
                    if (cursor == 0) {
                        short slotRef = ((Integer) stackList
                                .elementAt(selectionIndex)).shortValue();
                        drawItemRow(itemIds[selectionIndex], slotRef, 102,
                                true, true);
                        drawItemRowInfo(itemIds[selectionIndex], 0, 102, stats);
                        drawItemLabel(itemIds[selectionIndex], slotRef, 102);
                    } else if (cursor == 1) {
                        drawItemRow(ingredientIds[ingredientIndex], ((Integer) slotDetailList
                                .elementAt(ingredientIndex)).shortValue(), 102,
                                true, true);
                    }
                }
            }
            setNextState(999, true);
        } else if (state == 63) {
            // Socket result; the fee is taken first, and the gem is used up whether or not the
            // roll succeeds.
            gameData.gold -= cost;
            setRollState(0);
            if (success) {
                message = "镶嵌宝石成功";
                boolean equipped = false;
                short slotRef = ((Integer) stackList
                        .elementAt(selectedSlots[0])).shortValue();
                // calcGrade(1, …) and calcGrade(3, …) give a gem id and a stat for the weapon. A
                // weapon found in equipSlots 8 to 15 has its views redrawn, and unless the gem id
                // is -1 its stat is added through addStat and mergeStats.
                int gemId = calcGrade(1, slotRef);
                int gemStat = calcGrade(3, slotRef);
                for (int equipSlot = 0; equipSlot < 8; equipSlot++) {
                    if (gameData.equipSlots[equipSlot + 8] == slotRef) {
                        equipped = true;
                        break;
                    }
                }
                if (equipped) {
                    if (gemId != -1) {
                        drawItemRow(itemIds[selectedSlots[0]], slotRef, 101,
                                true, true);
                        drawItemIcon((short) gemId, 102);
                        stats = addStat(stats, (short) gemStat);
                        equippedStats = mergeStats(equippedStats, stats);
                        clearAllSlots();
                    } else {
                        drawItemRow(itemIds[selectedSlots[0]], slotRef, 101,
                                true, true);
                        clearAllSlots();
                    }
                    drawItemRow(itemIds[selectedSlots[0]], slotRef, 102, true, true);
                    short ingredientRef = ((Integer) slotDetailList
                            .elementAt(selectedSlots[1])).shortValue();
                    drawItemRow(ingredientIds[selectedSlots[1]], ingredientRef, 101,
                            true, true);
                    stats = mergeStats(stats, equippedStats);
                    refreshPanels();
                }
                // On success the weapon's slotLists[1] entry stores the gem id and slotLists[3]
                // the gem's level.
                gameData.slotLists[1].setElementAt(new Integer(
                        ingredientIds[selectedSlots[1]]), slotRef);
                gameData.slotLists[3].setElementAt(new Integer(calcGrade(2, ((Integer) slotDetailList
                        .elementAt(selectedSlots[1])).intValue())), slotRef);
            } else if (!success) {
                message = "镶嵌宝石失败";
            }
            // The gem's slot goes through checkSlotRemove, and updateSlotsAfterRemoval runs when
            // that returns true.
            int ingredientSlot = ((Integer) slotDetailList
                    .elementAt(selectedSlots[1])).intValue();
            if (checkSlotRemove(ingredientIds[selectedSlots[1]], 1, ingredientSlot)) {
                updateSlotsAfterRemoval(ingredientSlot, -1);
            }
            updateActorFlags(canvas.selectedMember);
            canvas.refreshCraft();
            setScript(118);
            setNextState(999, true);
        } else if (state == 65) {
            // Scrolls the four-row recipe list with wrap-around: cursor moves within 0 to 3, then
            // listOffset within 0 to length - 4, and past either end both jump to the other end.
            // Example: 10 recipes at offset 6 with cursor 3 (index 9); down gives offset 0 and
            // cursor 0.
            if (this.lastKey == -1 || this.lastKey == canvas.keyPointer) {
                if (cursor > 0)
                    cursor--;
                else if (listOffset > 0) {
                    listOffset--;
                    updateNameList(0);
                } else {
                    listOffset = itemIds.length - 4;
                    cursor = 3;
                    updateNameList(2);
                }
            } else if (this.lastKey == -2 || this.lastKey == canvas.keyRight) {
                if (cursor < 3)
                    cursor++;
                else if (listOffset < itemIds.length - 4) {
                    listOffset++;
                    updateNameList(1);
                } else {
                    cursor = 0;
                    listOffset = 0;
                    updateNameList(2);
                }
            }
            // The selected recipe is listOffset + cursor.
            selectionIndex = (short) (listOffset + cursor);
            setFlags(false, false, false);
            refreshRecipe();
            // Item names come 200 to a file: id 3245 reads row 45 of item_name_16.txt.
            int nameIndex = itemIds[selectionIndex] % 200;
            int nameFile = itemIds[selectionIndex] / 200;
            canvas.showMessage(canvas.loadTextLines("/data/item/item_name_"
                    + nameFile + ".txt", nameIndex, 12), 12, 1, 104);
            itemNames[cursor] = canvas.nameText;
            setNextState(999, true);
        } else if (state == 67) {
            // Crafting needs each owned count to reach its needed count: haveCounts[0], [1] and
            // [2] against itemCounts[2], [4] and [6]. Example: needing 5 and owning 4 gives alert
            // row 10.
            if (haveCounts[0] >= itemCounts[2]
                    && haveCounts[1] >= itemCounts[4]
                    && haveCounts[2] >= itemCounts[6]) {
                if (command == 5) {
                    chatFlag = 0;
                    setScript(121);
                } else if (command == 6) {
                    chatFlag = 0;
                    setScript(130);
                }
            } else {
                alertCode = 10;
                canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt",
                        alertCode, 50), 25, 2, 3);
                confirmPending = 0;
                if (command == 5)
                    setScript(120);
                else if (command == 6)
                    setScript(131);
            }
            setNextState(999, true);
        } else if (state == 69) {
            // success is set true right here, so the failure branch below never runs.
            success = true;
            boolean stored = false;
            // The new item joins a stack when the id matches, the third list value is 1 and the
            // count is below sellLimit; cooking (command 6) does not check the third value.
            short newItemId = itemIds[selectionIndex];
            short gradeFlag = 0;
            if (success) {
                if (command == 5) {
                    message = "加工宝石成功";
                } else if (command == 6) {
                    message = "烹饪完成";
                }
                for (int entry = 0; entry < gameData.slotLists[0].size(); entry++) {
                    short slotId = slotValue(0, entry);
                    short slotCount = slotValue(1, entry);
                    if (command == 5) {
                        gradeFlag = slotValue(2, entry);
                    } else if (command == 6) {
                        gradeFlag = 1;
                    }
                    if (itemIds[selectionIndex] == slotId && gradeFlag == 1
                            && slotCount < sellLimit) {
                        gameData.slotLists[1].setElementAt(new Integer(
                                (short) (slotCount + 1)), entry);
                        stored = true;
                        break;
                    }
                }
                // A new slot gets 1 for command 5, or stats[0] for command 6, as its third value.
                if (!stored) {
                    if (gameData.slotLists[0].size() < gameData.maxSlots * 7) {
                        gameData.slotLists[0].addElement(new Integer(newItemId));
                        gameData.slotLists[1].addElement(new Integer(1));
                        if (command == 5) {
                            gameData.slotLists[2].addElement(new Integer(1));
                        } else if (command == 6) {
                            gameData.slotLists[2].addElement(new Integer(
                                    stats[0]));
                        }
                        gameData.slotLists[3].addElement(new Integer(-1));
                        stored = true;
                    }
                }
                // A full bag shows alert row 0 and sends the list script 120 or 131.
                if (!stored) {
                    alertCode = 0;
                    canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt",
                            alertCode, 50), 25, 2, 3);
                    confirmPending = 0;
                    if (command == 5)
                        setScript(120);
                    else if (command == 6)
                        setScript(131);
                }
            } else if (!success) {
                if (command == 5) {
                    message = "加工宝石失败";
                    setScript(123);
                } else if (command == 6) {
                    message = "烹饪失败";
                    setScript(133);
                }
            }
            // charCode 120 and 131 match the scripts set on the full-bag path; with either one the
            // materials are kept.
            if (this.charCode != 120 && this.charCode != 131) {
                // take the recipe's materials out of the bag until all counts are met
                boolean consumed = false;
                while (!consumed) {
                    for (int k = 0; k < itemCounts[0]; k++) {
                        for (int j = 0; j < gameData.slotLists[0].size(); j++) {
                            short slotId = slotValue(0, j);
                            short slotCount = slotValue(1, j);
                            // From each matching slot the loop takes the smaller of the slot count
                            // and what is still needed. Example: needing 5 from slots holding 3
                            // and 4 takes 3 and then 2, leaving 0.
                            if (slotId == itemCounts[1 + k * 2]
                                    && itemCounts[2 + k * 2] > 0) {
                                short num;
                                if (slotCount >= itemCounts[2 + k * 2]) {
                                    num = itemCounts[2 + k * 2];
                                    itemCounts[2 + k * 2] = 0;
                                } else {
                                    num = slotCount;
                                    itemCounts[2 + k * 2] = (short) (itemCounts[2 + k * 2] - num);
                                }
                                if (checkSlotRemove(slotId, num, j)) {
                                    updateSlotsAfterRemoval(j, -1);
                                }
                            }
                        }
                        // The loop stops once all three needed counts are 0. itemCounts changes in
                        // place, which is why the result returns through state 71 to reload the
                        // recipe.
                        if (itemCounts[2] == 0 && itemCounts[4] == 0 && itemCounts[6] == 0) {
                            consumed = true;
                            break;
                        }
                    }
                }
                updateActorFlags(canvas.selectedMember);
                canvas.refreshCraft();
                if (command == 5)
                    setScript(123);
                else if (command == 6)
                    setScript(133);
            }
            setNextState(999, true);
        } else if (state == 71) {
            // Reloads the recipe so itemCounts is whole again after crafting.
            refreshRecipe();
            if (command == 5) {
                setScript(113);
            } else if (command == 6) {
                setScript(127);
            }
            setNextState(999, true);
        } else if (state == 73) {
            if (command == 5) {
                setScript(113);
            } else if (command == 6) {
                setScript(127);
            }
            setNextState(999, true);
        } else if (state == 75) {
            // Shows bind prompt script 124.
            chatFlag = 0;
            setScript(124);
            setNextState(999, true);
        } else if (state == 77) {
            // Back to menu script 103.
            setScript(103);
            setNextState(999, true);
        } else if (state == 79) {
            // Binding stores the map code as (world + 1) * 100 + area: world 2 and area 5 give
            // 305.
            gameData.mapCode = (short) ((gameData.mapWorld + 1) * 100 + gameData.mapArea);
            setScript(125);
            confirmPending = 0;
            setNextState(999, true);
        } else if (state == 80) {
            // Back to menu script 103 after the bind notice.
            setScript(103);
            setNextState(999, true);
        } else if (state == 81) {
            // Shows rest prompt script 126.
            chatFlag = 0;
            setScript(126);
            setNextState(999, true);
        } else if (state == 87) {
            // Rest costs costUnit * 5, so 100 when costUnit is 20, and copies index 1 of baseStats
            // and bonusStats into index 0. Short gold gives alert row 3 and script 128.
            if (gameData.gold - gameData.costUnit * 5 >= 0) {
                gameData.gold = gameData.gold - gameData.costUnit * 5;
                gameData.baseStats[0] = gameData.baseStats[1];
                gameData.bonusStats[0] = gameData.bonusStats[1];
                setScript(129);
                setNextState(999, true);
            } else {
                alertCode = 3;
                canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt",
                        alertCode, 50), 25, 2, 3);
                confirmPending = 0;
                setScript(128);
                setNextState(999, true);
            }
        } else if (state == 88) {
            // Started by updateTick after ten countdown steps; it charges without a gold check.
            gameData.gold = gameData.gold - gameData.costUnit * 5;
            gameData.baseStats[0] = gameData.baseStats[1];
            gameData.bonusStats[0] = gameData.bonusStats[1];
            setScript(129);
            setNextState(999, true);
        } else if (state == 89) {
            // Calls selectListItem for the selected actor with 0.
            selectListItem(gameData.selectedActor, 0);
            setNextState(999, true);
        } else if (state == 91) {
            // States 91 and 93 both close through closeCraft.
            closeCraft();
            setNextState(999, true);
        } else if (state == 93) {
            closeCraft();
            setNextState(999, true);
        } else if (state == 95) {
            // Opens the quest list for the selected actor with offset and cursor at 0.
            clearCraftState();
            System.gc();
            openCraftList(gameData.selectedActor);
            changeState(7);
            setScript(7);
            listOffset = 0;
            listCursor = 0;
            setNextState(999, true);
        } else if (state == 96) {
            // Sets up the selected actor's quest rows. One row goes straight to the single view
            // (162) and several rows show the list (161); entries 2 to 5 of tabImages stay empty.
            resetActorSlots();
            this.actors[0].nextAction = 1001;
            this.actors[0].activeFlag = 0;
            rowIndices = new int[this.actors[gameData.selectedActor].count];
            setupRows(gameData.selectedActor - 1, gameData.selectedActor, 1);
            listCursor = 0;
            listOffset = 0;
            if (nameCache == null)
                loadNameCache();
            tabImages = new Image[10];
            tabImages[0] = this.canvas.loadImage("/img/ui_text/46");
            tabImages[1] = this.canvas.loadImage("/img/ui_text/47");
            tabImages[6] = this.canvas.loadImage("/img/ui/23");
            tabImages[7] = this.canvas.loadImage("/img/ui/24");
            tabImages[8] = this.canvas.loadImage("/img/ui_text/72");
            tabImages[9] = this.canvas.loadImage("/img/ui_text/73");
            if (this.actors[gameData.selectedActor].count == 1) {
                setRowCount(this.actors[gameData.selectedActor].count, 1,
                        rowIndices[0]);
                setRowPos(rowIndices[listOffset + listCursor], 1);
                cursorImage = this.canvas.loadImage("/img/ui_text/15");
                if (command == 102) {
                    changeState(162);
                }
                setScript(162);
            } else {
                setRowCount(this.actors[gameData.selectedActor].count, 2, 0);
                if (command == 102) {
                    changeState(161);
                }
                setScript(161);
            }
            setNextState(999, true);
        } else if (state == 97) {
            // A targetIndex other than -1 and -2 loads row targetIndex % 40 of quest_com_chat_
            // followed by targetIndex / 40, so 85 reads row 5 of file 2. Otherwise a targetId
            // requests the quest rows (96), and failing that chat 520 is shown.
            if (this.actors[gameData.selectedActor].targetIndex != -1
                    && this.actors[gameData.selectedActor].targetIndex != -2) {
                storeFlag = 99;
                int chatLine = this.actors[gameData.selectedActor].targetIndex % 40;
                StringBuffer stringbuffer = new StringBuffer();
                stringbuffer.append("/data/quest_com_chat_");
                stringbuffer.append(this.actors[gameData.selectedActor].targetIndex / 40);
                stringbuffer.append(".txt");
                canvas.loadChatFile(chatLine, stringbuffer.toString(), 108);
                chatIndex = 0;
                setScript(134);
            } else if (this.actors[gameData.selectedActor].targetId != -1) {
                setNextState(96, false);
            } else {
                clearChatPanel(520);
                setScript(114);
            }
            // The idle hand-off is skipped when state 96 was requested above.
            if (state != 96) {
                setNextState(999, true);
            }
        } else if (state == 99) {
            // Back to menu script 103.
            setScript(103);
            setNextState(999, true);
        } else if (state == 101) {
            resetActorSlots();
            this.actors[0].nextAction = 1001;
            this.actors[0].activeFlag = 0;
            // Chat panel 520 for kind 3 actors, 0 for the rest.
            if (this.actors[gameData.selectedActor].kind == 3) {
                clearChatPanel(520);
            } else
                clearChatPanel(0);
            changeState(114);
            setScript(114);
            setNextState(999, true);
        } else if (state == 103) {
            // Closing a chat: in monster scenes 251 to 254 the walk frames are loaded and placed
            // off-screen, otherwise the screen returns to the map (102).
            this.canvas.messageList = null;
            if (monsterBattle) {
                if (scriptId == 251) {
                    charImages = new Image[3];
                    for (int i = 0; i < 3; i++) {
                        charImages[i] = this.canvas
                                .loadImage("/img/mon/34_" + (9 + i));
                    }
                    slotPos = new int[2];
                    slotPos[0] = menuOrigin[0] + 168 + 4;
                    slotPos[1] = menuOrigin[1] + 264 + 4 + 16;
                    animStep = 0;
                    // The start point is pushed past the bottom in steps of 12: screenHeight 320
                    // and slotPos[1] 300 give rowCount 2 and slotPos[1] 324.
                    rowCount = (GameCanvas.screenHeight - slotPos[1]) / 12 + 1;
                    slotPos[1] = slotPos[1] + rowCount * 12;
                } else if (scriptId == 252 || scriptId == 253) {
                    charImages = new Image[3];
                    for (int i = 0; i < 3; i++) {
                        charImages[i] = this.canvas
                                .loadImage("/img/mon/34_" + i);
                    }
                    slotPos = new int[2];
                    if (scriptId == 252) {
                        slotPos[0] = menuOrigin[0] + 168 + 4 + 1;
                        slotPos[1] = menuOrigin[1] + 216 + 4 + 1;
                    } else {
                        slotPos[0] = menuOrigin[0] + 240 + 4 + 1;
                        slotPos[1] = menuOrigin[1] + 144 + 4 + 1;
                    }
                    animStep = 0;
                    // Scripts 252 and 253 do the same along x, past screenWidth.
                    rowCount = (GameCanvas.screenWidth - slotPos[0]) / 12 + 1;
                    slotPos[0] = slotPos[0] + rowCount * 12;
                } else if (scriptId == 254) {
                    charImages = new Image[3];
                    this.canvas.beginImageLoad();
                    for (int i = 0; i < 3; i++) {
                        charImages[i] = loadImageFrame("/img/mon/4_" + i
                                + ".png", 0, -1, -1, -1);
                    }
                    this.canvas.endImageLoad();
                    slotPos = new int[4];
                    slotPos[1] = menuOrigin[1] + 312;
                    slotPos[3] = slotPos[1] + 8;
                    animStep = 0;
                    // Script 254 places the walkers left of the player: x 120 gives rowCount 9 and
                    // slotPos[0] = 96 - 108 = -12, and the second walker is 12 further left.
                    rowCount = (this.actors[0].position[0] - 24) / 12 + 1;
                    slotPos[0] = this.actors[0].position[0] - 24 - rowCount
                            * 12;
                    slotPos[2] = slotPos[0] - 12;
                } else if (scriptId == 20000) {
                    // Script 20000 hands over to state 117, which rebuilds the map, and skips the
                    // scene change and the idle hand-off.
                    setNextState(117, false);
                }
                if (state != 117) {
                    scrolling = false;
                    changeState(150);
                }
            } else {
                changeState(102);
            }
            if (state != 117) {
                setNextState(999, true);
            }
        } else if (state == 105) {
            // Opens quest chat directly, like state 97 with a valid targetIndex, and changes the
            // screen to 134.
            resetActorSlots();
            this.actors[0].nextAction = 1001;
            this.actors[0].activeFlag = 0;
            storeFlag = 99;
            int chatLine = this.actors[gameData.selectedActor].targetIndex % 40;
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("/data/quest_com_chat_");
            stringbuffer.append(this.actors[gameData.selectedActor].targetIndex / 40);
            stringbuffer.append(".txt");
            canvas.loadChatFile(chatLine, stringbuffer.toString(), 108);
            chatIndex = 0;
            changeState(134);
            setScript(134);
            setNextState(999, true);
        } else if (state == 107 || state == 109) {
            // Leaves a chat that was started from a service screen.
            loadActorState(gameData.selectedActor);
            leaveCraftPanel();
            clearAll2();
            setNextState(999, true);
        } else if (state == 108) {
            // Scripts 2000 and 2009 move to the next id before the chat file is chosen.
            if (scriptId == 2000 || scriptId == 2009) {
                scriptId++;
            }
            if (scriptId == 21 || scriptId == 23 || scriptId == 26
                    || scriptId == 27 || scriptId == 32 || scriptId == 34
                    || scriptId == 35 || scriptId == 41 || scriptId == 42
                    || scriptId == 2001 || scriptId == 2010) {
                canvas.loadTextFile(chatText,
                        "/data/script_chat_quest.txt", 107);
            }
            clearLayout();
            setStageFlags();
            finishScript();
            // Script 34 asks for a save when progressLevel is 1 or more and no autosave has run.
            if (scriptId == 34 && canvas.progressLevel >= 1 && !canvas.autoSaved)
                pendingSave = true;
            setScript(201);
            setNextState(999, true);
        } else if (state == 110) {
            // Advances one chat line. When the last line is reached the next script is chosen:
            // listed ids move on with setScriptStep, scene-ending ids close the panel, and the
            // rest end the chat through 107 or 109 with scriptId set to 9999, which drawBottomBar
            // skips.
            canvas.chatStep++;
            if (canvas.chatStep == canvas.chatMax) {
                if (scriptId == 21) {
                    setScriptStep(22, 1, 1);
                } else if (!(scriptId == 22 || scriptId == 25 || scriptId == 26
                        || scriptId == 31 || scriptId == 32 || scriptId == 34
                        || scriptId == 36 || scriptId == 41 || scriptId == 43)) {
                    if (!(scriptId == 37 || scriptId == 38 || scriptId == 40
                            || scriptId == 45 || scriptId == 2007 || scriptId == 2012)) {
                        if (scriptId == 23) {
                            setScriptStep(24, 3, 3);
                        } else if (scriptId == 24) {
                            setScriptStep(25, 4, 4);
                        } else if (scriptId == 27) {
                            setScriptStep(28, 7, 7);
                        } else if (scriptId == 28) {
                            setScriptStep(29, 8, 8);
                        } else if (scriptId == 29) {
                            setScriptStep(30, 9, 9);
                        } else if (scriptId == 30) {
                            setScriptStep(31, 10, 10);
                        } else if (scriptId == 35) {
                            setScriptStep(36, 15, 15);
                        } else if (scriptId == 39) {
                            setScriptStep(40, 19, 19);
                        } else if (scriptId == 42) {
                            setScriptStep(43, 22, 22);
                        } else if (scriptId == 44) {
                            setScriptStep(45, 25, 25);
                        } else if (scriptId == 2001) {
                            // Script 2001 moves to 2002 in place, with a single chat line, and
                            // both walkDirs entries take the player's charCode.
                            scriptId++;
                            canvas.chatStep = 0;
                            canvas.chatMax = 1;
                            walkDirs = new int[2];
                            walkDirs[0] = walkDirs[1] = this.actors[0].charCode;
                        } else if (scriptId == 2002) {
                            setScriptStep(2003, 29, 29);
                        } else if (scriptId == 2003) {
                            setScriptStep(2005, 30, 30);
                        } else if (scriptId == 2005) {
                            setScriptStep(2007, 31, 31);
                        } else if (scriptId == 2010) {
                            setScriptStep(2011, 33, 33);
                        } else if (scriptId == 2011) {
                            setScriptStep(2012, 34, 34);
                        }
                    } else {
                        // Scripts 37, 38, 40, 45, 2007 and 2012 close the panel and go back to the
                        // map (102), or to menu script 103 when entered from commands 3 to 6.
                        // Script 2007 also sets initFlag to 1, so state 1 does not start the
                        // opening script again.
                        leaveCraftPanel();
                        if (command != 3 && command != 4
                                && command != 5 && command != 6) {
                            if (scriptId == 2007) {
                                gameData.initFlag = 1;
                            }
                            changeState(102);
                        } else {
                            setScript(103);
                        }
                    }
                } else {
                    if (command == 134) {
                        setNextState(107, false);
                    } else {
                        setNextState(109, false);
                    }
                    scriptId = 9999;
                }
                // The scripts reached above reload the quest chat text.
                if (scriptId == 22 || scriptId == 24 || scriptId == 25
                        || scriptId == 28 || scriptId == 29 || scriptId == 30
                        || scriptId == 31 || scriptId == 36 || scriptId == 40
                        || scriptId == 43 || scriptId == 45
                        || (scriptId >= 2003 && scriptId <= 2007)
                        || (scriptId >= 2010 && scriptId <= 2012)) {
                    canvas.loadTextFile(chatText,
                            "/data/script_chat_quest.txt", 107);
                }

                // Script 30 asks for a save under the same conditions as script 34 in state 108.
                if (scriptId == 30 && canvas.progressLevel >= 1 && !canvas.autoSaved) {
                    pendingSave = true;
                }

            }
            setStageFlags();
            // While script 2001 is still mid-chat the idle hand-off is not requested.
            if (state == 110 && scriptId != 2001) {
                setNextState(999, true);
            }
        } else if (state == 111) {
            // Gives the player next action 1005 with activeFlag -1 and parameter 2.
            this.actors[0].nextAction = 1005;
            this.actors[0].activeFlag = -1;
            this.actors[0].actionParam = 2;
            setNextState(999, true);
        } else if (state == 113) {
            // Opens shop menu 8.
            leaveScreen2();
            resetTextPanel();
            changeState(8);
            setNextState(999, true);
        } else if (state == 115) {
            // Leaves shop menu 8 back to the map.
            releaseCraftState();
            extraTable = null;
            extraImages = null;
            changeState(102);
            setNextState(999, true);
        } else if (state == 117) {
            // Rebuilds the map after a monster scene. The player's position and charCode go
            // through canvas.tempOfs, because actors is set to null before spawnActors.
            if (canvas.tempOfs == null) {
                canvas.tempOfs = new Actor();
            }
            canvas.tempOfs.position[0] = this.actors[0].position[0];
            canvas.tempOfs.position[1] = this.actors[0].position[1];
            canvas.tempOfs.charCode = this.actors[0].charCode;
            this.actors = null;
            backgroundImages = null;
            gameData.tileImages = null;
            gameData.filterList = (short[][]) null;
            leaveScreen();
            restoreLayout2();
            spawnActors();
            this.actors[0].position[0] = canvas.tempOfs.position[0];
            this.actors[0].position[1] = canvas.tempOfs.position[1];
            this.actors[0].charCode = canvas.tempOfs.charCode;
            monsterBattle = false;
            refreshScene();
            changeState(102);
            setNextState(999, true);
        } else if (state == 119) {
            // Ending scenes: the next step comes from row scriptId - 254 of script_info_end.txt,
            // so script 256 reads row 2. Scripts 254, 275 and 287 step on without waiting for the
            // chat to end.
            canvas.chatStep++;
            if (canvas.chatStep == canvas.chatMax || scriptId == 254
                    || scriptId == 275 || scriptId == 287) {
                short[] info = canvas.loadShortRow(
                        "/data/script_info_end.txt", 3, scriptId - 254);
                setScriptStep(info[0], info[1], info[2]);
                // Script 274 loads 11 lines from rows 0 to 10 of script_chat_end2.txt and script
                // 287 loads 8 lines from rows 12 to 19; other scripts load script_chat_end.txt.
                if (scriptId == 274) {
                    canvas.messageList = new String[11];
                    for (int i = 0; i < 11; i++) {
                        canvas.setTextLine(canvas.loadTextLines(
                                "/data/script_chat_end2.txt", i, 24), 24, 1, i);
                    }
                } else if (scriptId == 287) {
                    canvas.messageList = new String[8];
                    for (int i = 0; i < 8; i++) {
                        canvas.setTextLine(canvas.loadTextLines(
                                "/data/script_chat_end2.txt", i + 12, 24), 24,
                                1, i);
                    }
                } else {
                    canvas.loadTextFile(chatText,
                            "/data/script_chat_end.txt", 164);

                    if (scriptId == 256) {
                        clearLayout();
                        setStageFlags();
                        finishScript();
                        changeState(151);
                    } else if (scriptId == 276) {
                        // Script 276 moves the player up by animStep * 8 before finishing.
                        this.actors[0].position[1] = (short) (this.actors[0].position[1] - animStep * 8);
                        clearLayout();
                        setStageFlags();
                        finishScript();
                        changeState(151);
                    }
                }
            }
            setNextState(999, true);
        } else if (state == 121) {
            // Prepares the ending and moves straight to 123 without a hand-off.
            canvas.prepareEnding();
            state = 123;
        } else if (state == 123 || state == 125) {
            charImages = null;
            slotPos = null;
            clearAll2();
            leaveCraftPanel();
            // 123 raises charPanel, exits and parks at 999. 125 sets up the thanks scroll:
            // rowCount 366, two lines of thanks.txt, image ui/63, sound 15 and screen 152.
            if (state == 123) {
                canvas.charPanel = true;
                exitCraft();
            } else if (state == 125) {
                animStep = 0;
                rowCount = 366;
                canvas.messageList = new String[2];
                for (int i = 0; i < 2; i++) {
                    canvas.setTextLine(canvas.loadTextLines(
                            "/data/thanks.txt", i, 18), 18, 1, i);
                }
                charImages = new Image[1];
                charImages[0] = canvas.loadImage("/img/ui/63");
                canvas.playSound(true, 15, canvas.volume);
                changeState(152);
            }
            if (state == 123) {
                state = 999;
            } else {
                setNextState(999, true);
            }
        } else if (state == 127) {
            // Leaves the thanks screen back to the map.
            canvas.charPanel = false;
            charImages = null;
            changeState(102);
            canvas.refreshScreen();
            setNextState(999, true);
        } else if (state == 129) {
            // Applies any queued pendingScript and pendingSetup, resetting each to 999, then
            // pendingState; there is no idle hand-off when the state became 103 or 117.
            releaseCraftData();
            cursorImage = null;
            clearNames();
            if (pendingScript != 999) {
                changeState(pendingScript);
                pendingScript = 999;
            }
            if (pendingSetup != 999) {
                setScript(pendingSetup);
                pendingSetup = 999;
            }
            if (pendingState != 999) {
                state = pendingState;
            }
            if (!(state == 103 || state == 117))
                setNextState(999, true);
        } else if (state == 131) {
            // Quick slot use while the player's mode is 0: slot is quickRow * 4 plus 1 for
            // keyFire, 2 for keyPrev, 3 for keyNext and 0 for other keys. Example: quickRow 2 with
            // keyPrev gives slot 10.
            if (this.actors[0].mode == 0) {
                short slot = (short) (quickRow * 4);
                if (this.lastKey == this.canvas.keyFire)
                    slot++;
                else if (this.lastKey == this.canvas.keyPrev)
                    slot += 2;
                else if (this.lastKey == this.canvas.keyNext)
                    slot += 3;
                // Entry values 20 to 39 apply a bonus, 1600 to 1800 and 3200 to 4299 apply an item
                // effect, and -1 or other values do nothing.
                if (gameData.entryTable[0][slot] != -1) {
                    if (gameData.entryTable[0][slot] >= 20
                            && gameData.entryTable[0][slot] < 40) {
                        applyBonus(slot);
                    } else if ((gameData.entryTable[0][slot] >= 1600 && gameData.entryTable[0][slot] <= 1800)
                            || (gameData.entryTable[0][slot] >= 3200 && gameData.entryTable[0][slot] < 4300)) {
                        applyEffect(gameData.entryTable[0][slot],
                                gameData.entryTable[1][slot], false, slot);
                    }
                }
            }
            setNextState(999, true);
        } else if (state == 137 || state == 139) {
            // Shows script 165.
            setScript(165);
            setNextState(999, true);
        } else if (state == 141) {
            // Buys a pack item after the yes/no of script 158, priced at stats[9] with no
            // multiplier.
            if (gameData.slotLists[0].size() < gameData.maxSlots * 7) {
                if (gameData.gold - stats[9] >= 0) {
                    gameData.gold -= stats[9];
                    short itemId = itemIds[selectionIndex];
                    // calcItemMultiplier's result is stored as the slot's count. Ids in each
                    // listed pair map to the id just below the pair, so 3251 is stored as 3249.
                    costMultiplier = calcItemMultiplier(itemIds[selectionIndex]);
                    // bought packs are stored under their base item id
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
                    gameData.slotLists[0].addElement(new Integer(itemId));
                    gameData.slotLists[1].addElement(new Integer(costMultiplier));
                    gameData.slotLists[2].addElement(new Integer(-1));
                    gameData.slotLists[3].addElement(new Integer(-1));
                    // With autoSelect on, member 0 is picked when memberSlots[0] is -1, otherwise
                    // member 1 when memberSlots[2] is -1.
                    if (canvas.autoSelect)
                        if (canvas.memberSlots[0] == -1)
                            canvas.selectedMember = 0;
                        else if (canvas.memberSlots[2] == -1)
                            canvas.selectedMember = 1;
                    updateActorFlags(canvas.selectedMember);
                    confirmPending = 0;
                    setScript(155);
                } else {
                    confirmPending = 0;
                    setScript(107);
                    alertCode = 3;
                    canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt",
                            alertCode, 50), 25, 2, 3);
                }
            } else {
                confirmPending = 0;
                setScript(107);
                alertCode = 0;
                canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt",
                        alertCode, 50), 25, 2, 3);
            }
            setNextState(999, true);
        } else if (state == 899) {
            // After a shop purchase: resets the screen, clears selectedRow, starts sequence 24 and
            // shows screen 159.
            releaseCraftState();
            resetAll();
            selectedRow = -1;
            startSequence(24, false);
            changeState(159);
            setNextState(999, false);
        } else if (state == 900) {
            // 900 steps to 901, so the exit runs one update later.
            state++;
        } else if (state == 901) {
            // Resets input, exits and parks at 999.
            canvas.resetInput();
            exitCraft();
            state = 999;
        } else if (state == 902) {
            // Shows purchase confirm menu 157.
            releaseCraftState();
            chatFlag = 0;
            changeState(157);
            setNextState(999, true);
        } else if (state == 903) {
            // Not enough gold: alert row 23, then menu 139.
            releaseCraftState();
            alertCode = 23;
            canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt", alertCode,
                    50), 25, 2, 3);
            confirmPending = 0;
            changeState(139);
            setNextState(999, true);
        } else if (state == 905) {
            // Leaves the shop back to the map with newGameFlag cleared.
            gameData.newGameFlag = false;
            releaseCraftState();
            changeState(102);
            setNextState(999, true);
        } else if (state == 907) {
            // World map: the six values come from row areaId of world_map_ plus worldId, and the
            // area name from row areaId of map_name.txt in folder a plus worldId.
            if ((menuCursor >= 1 && menuCursor <= 14) || menuCursor == 24
                    || menuCursor == 89 || menuCursor == 90) {
                menuCursor = -1;
            }
            worldId = gameData.mapWorld;
            areaId = gameData.mapArea;
            desindex = 0;
            worldPos = new int[6];
            worldPos = canvas.readIntList("/data/map/world_map_"
                    + worldId + ".txt", 6, areaId);
            for (int i = 0; i < worldPos.length; i++) {
                System.out.println("2222wPos[" + i + "]===" + worldPos[i]);
            }
            StringBuffer stringbuffer = new StringBuffer();
            stringbuffer.append("/data/map/a");
            stringbuffer.append(worldId);
            stringbuffer.append("/map_name.txt");
            canvas.showMessage(canvas.loadTextLines(stringbuffer.toString(),
                    areaId, 15), 15, 1, 3);
            showMap();
            changeState(140);
            setNextState(999, true);
        } else if (state == 909) {
            // Clears the buffers of menu 141.
            clearBuffers();
            setNextState(999, true);
        } else if (state == 913) {
            // loadMapName receives the key that menu 140 stored.
            loadMapName(this.lastKey);
            setNextState(999, true);
        } else if (state == 915) {
            // Leaves the world map back to the village.
            clearMapState();
            worldPos = null;
            changeState(102);
            setNextState(999, true);
        } else if (state == 990) {
            // Releases everything.
            releaseAll();
            setNextState(999, true);
        } else if (state == 993) {
            // Resets the player's slots and action after a key release.
            resetActorSlots();
            this.actors[0].nextAction = 1001;
            this.actors[0].activeFlag = 0;
            setNextState(999, true);
        } else if (state == 995) {
            resetActorSlots();
            this.actors[0].nextAction = 1001;
            this.actors[0].activeFlag = 0;
            // Leaving the map: menuCursor 1 to 14 and 24 are cleared, input is reset, autoSaved is
            // raised and exitTimer is set to 1000.
            if ((menuCursor >= 1 && menuCursor <= 14) || menuCursor == 24) {
                menuCursor = -1;
            }
            canvas.resetInput();
            resetTextPanel();
            canvas.autoSaved = true;
            exitTimer = 1000;
            chatFlag = 0;
            setNextState(999, true);
        } else if (state == 1000) {
            // Leaves the quest list; from command 161 it goes to the map, otherwise to menu script
            // 103.
            rowIndices = null;
            clearNames();
            releaseCraftData();
            tabImages = null;
            if (command == 161) {
                changeState(102);
            } else
                setScript(103);
            setNextState(999, true);
        } else if (state == 1001) {
            // Single quest view for the row at listOffset + listCursor.
            setRowPos(rowIndices[listOffset + listCursor], 1);
            cursorImage = this.canvas.loadImage("/img/ui_text/15");
            if (command == 161) {
                changeState(162);
            }
            setScript(162);
            setNextState(999, true);
        } else if (state == 1003) {
            // Back from the single view: an actor with one quest closes, otherwise the list is
            // shown again.
            if (this.actors[gameData.selectedActor].count == 1) {
                closeCraft();
            } else {
                if (command == 162) {
                    changeState(161);
                }
                setScript(161);
            }
            setNextState(999, true);
        } else if (state == 1005) {
            // Calls selectListItem for the row at listOffset + listCursor with 1.
            selectListItem(listOffset + listCursor, 1);
            setNextState(999, true);
        } else if (state == 1007) {
            // Rebuilds the quest rows and resets the list position; a queued pendingScript takes
            // over, otherwise command becomes 161.
            clearNames();
            rowIndices = null;
            rowIndices = new int[this.actors[gameData.selectedActor].count];
            setupRows(gameData.selectedActor - 1, gameData.selectedActor, 1);
            setRowCount(this.actors[gameData.selectedActor].count, 2, 0);
            listCursor = 0;
            listOffset = 0;
            if (pendingScript == 999) {
                command = 161;
            } else {
                changeState(pendingScript);
                pendingScript = 999;
            }
            this.charCode = 161;
            setNextState(999, true);
        } else if (state == 1009) {
            // Releases the second craft state.
            releaseCraftState2();
            setNextState(999, true);
        }
    }

	short listFocus;

	/**
	 * OK or keyA talks to the selected actor by kind. Kinds 0 and 15 start 7 and kinds 1, 2, 4, 16
	 * and 17 start 5, which open shop menus 4 and 3; kind 5 starts 33 (inn menu 6) and kind 6
	 * starts 31 (jewel menu 5). Other kinds start 105 for a targetId, 96 for a timer, or 101
	 * unless the kind is 14.
	 */
	public void onMapKey(int keyType, int key) {
		if (key == -5 || key == canvas.keyA) {
			if (gameData.selectedActor != -1) {
				if (actors[gameData.selectedActor].kind != 0 && actors[gameData.selectedActor].kind != 15) {
					if (actors[gameData.selectedActor].kind != 1 && actors[gameData.selectedActor].kind != 2 && actors[gameData.selectedActor].kind != 4 && actors[gameData.selectedActor].kind != 16 && actors[gameData.selectedActor].kind != 17) {
						if (actors[gameData.selectedActor].kind == 5) {
							startAction(33, false);
						} else if (actors[gameData.selectedActor].kind == 6) {
							startAction(31, false);
						} else if (actors[gameData.selectedActor].targetId != -1 && actors[gameData.selectedActor].targetId != -2) {
							startAction(105, false);
						} else if (actors[gameData.selectedActor].timer != -1) {
							startAction(96, false);
						} else if (actors[gameData.selectedActor].kind != 14) {
							startAction(101, false);
						}
					} else {
						startAction(5, false);
					}
				} else {
					startAction(7, false);
				}
			} else if (cursorOffset[0] != -1 && cursorOffset[1] != -1 && actors[0].pos[0] >= cursorOrigin[0] + cursorOffset[0]
					&& actors[0].pos[0] <= cursorOrigin[0] + cursorOffset[0] + 36 && actors[0].pos[1] >= cursorOrigin[1] + cursorOffset[1]
					&& actors[0].pos[1] <= cursorOrigin[1] + cursorOffset[1] + 36) {
				// With no actor near, standing inside the 36-pixel square at cursorOrigin +
				// cursorOffset starts 113, which opens shop menu 8.
				startAction(113, false);
			}
		} else if (key == canvas.keyB || key == canvas.keyC || key == canvas.keyD || key == canvas.keyE) {
			// Keys B to E are stored in command and start the quick slot use of 131.
			command = key;
			startAction(131, false);
		}
		// After any of these starts, the selection is cleared and the player's next kind set to
		// 1001 with phase 0.
		if (screenId == 7 || screenId == 5 || screenId == 33 || screenId == 31 || screenId == 105 || screenId == 96 || screenId == 101 || screenId == 113
				|| screenId == 131) {
			clearSelection();
			actors[0].nextKind = 1001;
			actors[0].phase = 0;
		}
	}

	/**
	 * Selects the first actor, in index order from 1, whose position lies within 32 pixels of the
	 * player on both axes, or -1 when none does.
	 */
	public void findNearbyNpc() {
		int rangeX = 32;
		int rangeY = 32;
		gameData.selectedActor = -1;
		for (int i = 1; i < gameData.actorTotals[0] + 1; i++) {
			if (actors[i].pos[0] >= actors[0].pos[0] - rangeX && actors[i].pos[0] <= actors[0].pos[0] + rangeX && actors[i].pos[1] >= actors[0].pos[1] - rangeY
					&& actors[i].pos[1] <= actors[0].pos[1] + rangeY) {
				gameData.selectedActor = (short) i;
				break;
			}
		}
		// itemTypes is indexed from actor 1. npcEventChecked is set even when flag 20 is not 1, so
		// this check runs only once.
		if (gameData.selectedActor != -1 && gameData.itemTypes[gameData.selectedActor - 1] == 9014 && !npcEventChecked) {
			// With flag 20 at 1 the event starts: the player is stopped, placeCursor gets 2009, 32
			// and 32, effect 201 plays and action 108 starts.
			if (gameData.flags[20] == 1) {
				actors[0].nextKind = 1001;
				actors[0].phase = 0;
				clearSelection();
				placeCursor(2009, 32, 32);
				playEffect(201);
				startAction(108, false);
			}
			npcEventChecked = true;
		}
	}

	/**
	 * Loads the recipe of the selected item from the jewel (craftType 5) or cooking (craftType 6)
	 * material file, row id % 200, sums matching bag counts into haveCounts and loads each
	 * material's name into labels.
	 */
	public void loadMaterialData() {
		index = itemIds[selectedIndex] % 200;
		haveCounts = new short[3];
		if (craftType == 5) {
			itemCounts = canvas.loadShorts("/data/item/jewel_material_no.txt", 7, index);
		} else if (craftType == 6) {
			itemCounts = canvas.loadShorts("/data/item/cooking_material_no.txt", 7, index);
		}
		value = 0;
		// Each bag slot adds its count to every recipe material with the same id, and a count of
		// -1 adds nothing. Example: two slots of id 3433 holding 2 and 3 give 5.
		for (int i = 0; i < gameData.lists[0].size(); i++) {
			value = listValue(0, i); // 物品材料 id
			for (int m = 0; m < itemCounts[0]; m++) {
				// material ids sit at odd positions after the count
				if (value == itemCounts[1 + m * 2]) {
					index = listValue(1, i);
					if (index != -1) {
						haveCounts[m] += index;
					}
				}
			}
		}
		// Names use the same id split: id 3433 reads row 33 of item_name_17.txt.
		labels = new String[itemCounts[0]];
		for (int m = 0; m < itemCounts[0]; m++) {
			fileGroup = (short)(itemCounts[1 + m * 2] / 200);
			value = (short)(itemCounts[1 + m * 2] % 200);
			canvas.layoutText(canvas.readTextLines(new StringBuffer().append("/data/item/item_name_").append(fileGroup).append(".txt").toString(), value, 12), 12, 1,
					104);
			labels[m] = canvas.lastText;
		}
	}

	/**
	 * Moves the four row names for a one-row scroll, and the freed row keeps its old name until
	 * the caller fills it; direction 2 reloads all four from scrollStart.
	 */
	public void shiftNameList(int direction) {
		if (direction == 0) // shift entries down
		{
			for (int i = 3; i > 0; i--) {
				itemNames[i] = itemNames[i - 1];
			}
		} else if (direction == 1) // shift entries up
		{
			for (int i = 0; i < 3; i++) {
				itemNames[i] = itemNames[i + 1];
			}
		} else if (direction == 2) // reload the four visible names
		{
			index = 0;
			for (int slot = scrollStart; slot < scrollStart + 4; slot++) {
				value = itemIds[slot] % 200;
				int group = itemIds[slot] / 200;
				canvas.layoutText(canvas.readTextLines(new StringBuffer().append("/data/item/item_name_").append(group).append(".txt").toString(), value, 12), 12, 1,
						104);
				itemNames[index++] = canvas.lastText;
			}
		}
	}

	/**
	 * Passes row line of menu_list.txt, read with width 40, to layoutText with 8, 5 and 2.
	 */
	public void loadMenuRows(int line) {
		canvas.layoutText(canvas.readTextLines("/data/chat/menu_list.txt", line, 40), 8, 5, 2);
	}

	public void updateTick() {
		if (!canvas.paused) {
			// idleTicks counts up to 20. After that it is set to 99 and stays above 20, so the
			// follow-up below is dispatched on every tick while screenId is 999.
			if (idleTicks < 20) {
				idleTicks++;
			} else {
				idleTicks = 99;
				// Follow-ups by screen type and chosenId: alerts and results on the jewel (5),
				// cooking (6) and shop (3, 4) screens return to their lists without a key press.
				if (screenId == 999) {
					if (craftType == 5) {
						if (chosenId == 115) {
							startAction(53, false);
						} else if (chosenId == 120) {
							startAction(73, false);
						} else if (chosenId == 119) {
							startAction(51, false);
						} else if (chosenId == 500) {
							startAction(93, false);
						} else if (chosenId == 135) {
							startAction(99, false);
						}
					} else if (craftType == 6) {
						if (chosenId == 131) {
							startAction(73, false);
						} else if (chosenId == 128) {
							startAction(77, false);
						} else if (chosenId == 500) {
							startAction(93, false);
						} else if (chosenId == 135) {
							startAction(99, false);
						} else if (chosenId == 125) {
							startAction(80, false);
						}
					} else if (craftType == 3 || craftType == 4) {
						if (chosenId == 155) {
							startAction(20, false);
						} else if (chosenId == 107) {
							startAction(21, false);
						} else if (chosenId == 156) {
							startAction(28, false);
						} else if (chosenId == 109) {
							startAction(29, false);
						} else if (chosenId == 500) {
							startAction(93, false);
						} else if (chosenId == 135) {
							startAction(99, false);
						}
					} else if (craftType == 139) {
						// Screen 139 leaves through 905, screen 135 through 103, and screen 9
						// chooses 129 or 1007 from pickedId and the selected actor's owned value.
						startAction(905, false);
					} else if (craftType == 9) {
						if (pickedId != 999) {
							startAction(129, false);
						} else if (actors[gameData.selectedActor].owned == 0) {
							startAction(129, false);
						} else {
							startAction(1007, false);
						}
					} else if (craftType == 135) {
						startAction(103, false);
					}
				}
			}
			// animFrame counts to 20 on the map and then rests at 99; blinkFrame cycles through 0
			// to 5 on the four service screens.
			if (craftType == 102) {
				if (animFrame < 20) {
					animFrame++;
				} else {
					animFrame = 99;
				}
			}
			if (craftType == 3 || craftType == 5 || craftType == 6 || craftType == 4) {
				if (blinkFrame < 5) {
					blinkFrame++;
				} else {
					blinkFrame = 0;
				}
			}
			if (craftType == 5) {
				// While the working animation shows (117 or 122), counter cycles to 29, and then
				// the result state for the mode starts: 57, 59, 63 or 69.
				if (chosenId == 117 || chosenId == 122) {
					counter = canvas.cycle(counter, 29);
					if (counter == 29) {
						if (mode == 0) {
							startAction(57, false);
						} else if (mode == 1) {
							startAction(59, false);
						} else if (mode == 2) {
							startAction(63, false);
						} else if (mode == 3) {
							startAction(69, false);
						}
					}
				}
			} else if (craftType == 6) {
				// Cooking uses 132 for the animation and 69 for the result; chosenId 163 counts
				// countdownSteps up to 10 and then starts the paid rest 88.
				if (chosenId == 132) {
					counter = canvas.cycle(counter, 29);
					if (counter == 29) {
						startAction(69, false);
					}
				} else if (chosenId == 163) {
					if (countdownSteps < 10) {
						countdownSteps++;
					} else {
						startAction(88, false);
					}
				}
			} else if (craftType == 150) {
				// Scene text moves one step per tick. At the end, keyCode 254 and 275 go on to 119
				// (275 also sets quantity to 99), and 251 to 253 go to 117.
				if (textPos < textMax) {
					textPos++;
				} else if (keyCode == 254) {
					startAction(119, false);
				} else if (keyCode == 275) {
					quantity = 99;
					startAction(119, false);
				} else if (keyCode >= 251 && keyCode <= 253) {
					startAction(117, false);
				}
			} else if (craftType == 152) {
				// The thanks scroll runs until textMax, then 127 ends it.
				if (textPos < textMax) {
					textPos++;
				} else {
					startAction(127, false);
				}
			} else if (craftType == 201 && keyCode == 2002) {
				// Several direction blocks below can run in one tick, because each tests
				// walkDirs[0] after the block before may have advanced it. Directions go 0 to 3
				// and wrap back to 0.
				int dx = 0;
				int dy = 0;
				boolean moved = false;
				// Direction 0 moves right while cursorOrigin[0] + 8 stays negative. At -25, -25 %
				// 24 is -1, so the tile offset drops by one as the position crosses a 24-pixel
				// boundary.
				if (walkDirs[0] == 0) {
					if (cursorOrigin[0] + 8 < 0) {
						moved = true;
						if (cursorOrigin[0] % 24 == -1 && offset[0] > 0) {
							offset[0]--;
						}
						cursorOrigin[0] += 8;
						dx = 8;
					} else if (walkDirs[0] == 3) {
						walkDirs[0] = 0;
					} else {
						walkDirs[0]++;
					}
				}
				if (walkDirs[0] == 1) {
					// Direction 1 moves up down to minPos[3]; the tile offset rises when the
					// position % 24 is -17 and the view is not at its limit.
					if (cursorOrigin[1] - 8 >= minPos[3]) {
						moved = true;
						if (cursorOrigin[1] % 24 == -17 && offset[1] + extent[0] < maxOffset[0]) {
							offset[1]++;
						}
						cursorOrigin[1] -= 8;
						dy = -8;
					} else {
						if (walkDirs[0] == 3) {
							walkDirs[0] = 0;
						} else {
							walkDirs[0]++;
						}
						// Only the vertical directions check for a full turn. When the rotation
						// comes back to walkDirs[1], the walk stops and action 110 starts.
						if (walkDirs[0] == walkDirs[1]) {
							moved = false;
							startAction(110, false);
						}
					}
				}
				// Direction 2 moves left down to minPos[1] and is skipped while screenId is 110.
				if (walkDirs[0] == 2 && screenId != 110) {
					if (cursorOrigin[0] - 8 >= minPos[1]) {
						moved = true;
						if (cursorOrigin[0] % 24 == -17 && offset[0] + extent[1] < maxOffset[1]) {
							offset[0]++;
						}
						cursorOrigin[0] -= 8;
						dx = -8;
					} else if (walkDirs[0] == 3) {
						walkDirs[0] = 0;
					} else {
						walkDirs[0]++;
					}
				}
				if (walkDirs[0] == 3) {
					// Direction 3 moves down while cursorOrigin[1] + 8 stays negative.
					if (cursorOrigin[1] + 8 < 0) {
						moved = true;
						if (cursorOrigin[1] % 24 == -1 && offset[1] > 0) {
							offset[1]--;
						}
						cursorOrigin[1] += 8;
						dy = 8;
					} else {
						if (walkDirs[0] == 3) {
							walkDirs[0] = 0;
						} else {
							walkDirs[0]++;
						}
						if (walkDirs[0] == walkDirs[1]) {
							moved = false;
							startAction(110, false);
						}
					}
				}
				// Every actor, the player included, shifts by the same step, so all keep their
				// place relative to the moved view.
				if (moved) {
					for (int i = 0; i < gameData.actorTotals[0] + 1; i++) {
						actors[i].pos[0] += dx;
						actors[i].pos[1] += dy;
					}
				}
			}
		}
	}

	/**
	 * Sets sellMoney, or 0 for a null argument. Equipment ids 0 to 1599 are priced at 2 percent of
	 * calcStatPrice(stats).
	 */
	public void calcSellPrice(String which) {
		if (which == null) {
			sellMoney = 0;
		} else {
			if (sellId >= 0 && sellId < 1600) {
				value = calcStatPrice(stats);
				sellMoney = value * 20 / 1000;
				System.out.println(new StringBuffer().append("sellMoney222===").append(sellMoney).toString());
			} else {
				// Other items use stats[7] for ids 3240 to 3272 and 3424 to 3437 and stats[9]
				// otherwise, at 2 percent with a floor of 1, times the slot's count. Example:
				// stats[9] 300 gives 6, and a count of 4 gives 24.
				if (itemIds[selectedIndex] >= 3240 && itemIds[selectedIndex] <= 3272 || itemIds[selectedIndex] >= 3424 && itemIds[selectedIndex] <= 3437) {
					value = stats[7] * 20 / 1000;
				} else {
					value = stats[9] * 20 / 1000;
				}
				if (value == 0) {
					value = 1;
				}
				sellMoney = value;
				sellMoney *= ((Integer) gameData.lists[1].elementAt(selectedIndex)).intValue();
				System.out.println(new StringBuffer().append("sellMoney111111====").append(sellMoney).toString());
			}
		}
	}

	/**
	 * Quantity cursor from 1 to max: up adds 10 and stops at max, down takes 10 and stops at 1,
	 * and left and right step by one and wrap. Example: max 99; from 95 up gives 99, and from 1
	 * left gives 99.
	 */
	public int moveCursor(int key, int pos, int max) {
		int next = pos;
		if (key == -1 || key == canvas.keyUp) {
			if (next + 10 <= max) {
				next += 10;
			} else {
				next = max;
			}
		} else {
			if (key == -2 || key == canvas.keyDown) {
				if (next - 10 >= 1) {
					next -= 10;
				} else {
					next = 1;
				}
			} else {
				if (key == -3 || key == canvas.keyLeft) {
					if (next > 1) {
						next--;
					} else {
						next = max;
					}
				} else {
					if (key == -4 || key == canvas.keyRight) {
						if (next < max) {
							next++;
						} else {
							next = 1;
						}
					}
				}
			}
		}
		return next;
	}

	/**
	 * Moves a seven-cell strip selection, where col is the cell and offset the first shown entry,
	 * reading the direction from command. Lists of three or fewer entries only move col within the
	 * list.
	 */
	public void moveSelection(short[] list, short col, short offset) {
		if (command == -3 || command == canvas.keyLeft) {
			if (list.length <= 3) {
				if (col > 0) {
					col--;
				}
			} else if (col > 0 && col < 3) {
				col--;
			} else if (col == 3) {
				if (offset > 0) {
					offset--;
				} else {
					col--;
				}
			} else if (col > 3) {
				col--;
			}
		} else {
			if (command == -4 || command == canvas.keyRight) {
				if (list.length <= 3) {
					if (col < list.length - 1) {
						col++;
					}
				} else if (col < 3) {
					col++;
				} else if (col == 3) {
					// Going right at column 3 scrolls until offset reaches length - 7, then moves
					// the cell. Example: 10 entries, col 3, offset 0; right gives offset 1, 2, 3,
					// then col 4, 5, 6, which is entry 9.
					if (offset < list.length - 7) {
						offset++;
					} else if (col + 1 < list.length - offset) {
						col++;
					}
				} else if (col > 3 && col + offset < list.length - 1) {
					col++;
				}
			}
		}
		// The results go to the material strip fields when listFocus is 1 in modes 0 to 2,
		// otherwise to cursor, scrollX and selectedIndex; the new index is offset + col.
		if ((mode == 0 || mode == 1 || mode == 2) && listFocus == 1) {
			localScrollY = offset;
			localScrollX = col;
			localSelected = (short)(localScrollY + localScrollX);
		} else {
			cursor = col;
			scrollX = offset;
			selectedIndex = (short)(scrollX + cursor);
		}
	}

	public void calcSuccessRate(int type) {
		// successRoll comes from canvas.randomInt(100), and the roll succeeds when it is below the
		// rate.
		successRoll = canvas.randomInt(100);
		int succRate = 0;
		if (type == 0) {
			// These three items override the target-grade rate.
			if (slotItemIds[selectedSlots[1]] == 3432) {
				succRate = 60;
			} else if (slotItemIds[selectedSlots[1]] == 3433) {
				succRate = 80;
			} else if (slotItemIds[selectedSlots[1]] == 3434) {
				// Target grade rates: 1 gives 100, 2 gives 80, 3 gives 60, 4 gives 40, 5 gives 20,
				// 6 gives 10, 7 gives 5, 8 gives 2 and 9 gives -1, so any roll of zero or more
				// fails at grade 9.
				succRate = 100;
			} else if (targetGrade == 1) {
				succRate = 100;
			} else if (targetGrade == 2) {
				succRate = 80;
			} else if (targetGrade == 3) {
				succRate = 60;
			} else if (targetGrade == 4) {
				succRate = 40;
			} else if (targetGrade == 5) {
				succRate = 20;
			} else if (targetGrade == 6) {
				succRate = 10;
			} else if (targetGrade == 7) {
				succRate = 5;
			} else if (targetGrade == 8) {
				succRate = 2;
			} else if (targetGrade == 9) {
				succRate = -1;
			}
			if (successRoll < succRate) {
				success = true;
			} else {
				success = false;
			}
		} else if (type == 1) {
			// The type 1 rate is 100 minus (smaller + 9 * larger) of the two roll values: {3, 2}
			// gives 100 - (2 + 27) = 71. Equal values take the first branch.
			if (rollValues[0] >= rollValues[1]) {
				bestValue = rollValues[0];
				succRate = 100 - (rollValues[1] + rollValues[0] * 9);
			} else if (rollValues[0] < rollValues[1]) {
				bestValue = rollValues[1];
				succRate = 100 - (rollValues[0] + rollValues[1] * 9);
			}
			// Items 3435, 3436 and 3437 replace the formula with 60, 80 and 100.
			if (slotItemIds[selectedSlots[1]] == 3435) {
				succRate = 60;
			} else if (slotItemIds[selectedSlots[1]] == 3436) {
				succRate = 80;
			} else if (slotItemIds[selectedSlots[1]] == 3437) {
				succRate = 100;
			}
			if (successRoll < succRate) {
				success = true;
			} else {
				success = false;
			}
		}
	}

	/**
	 * Caption image ui_text/(48 + idx): idx 2 loads ui_text/50.
	 */
	public void loadTextImage(int idx) {
		textImage = canvas.loadImage(new StringBuffer().append("/img/ui_text/").append(idx + 48).toString());
	}

	public void clearTextImage() {
		textImage = null;
	}

	/**
	 * Loads the shared workbench images, including ui/81 to ui/84, and loads the default text only
	 * when it is still null.
	 */
	public void loadImages() {
		loadBackground();
		loadFrames();
		loadButtons();
		loadCursor();
		loadBorders();
		uiImages = new Image[4];
		for (int i = 0; i < 4; i++) {
			uiImages[i] = canvas.loadImage(new StringBuffer().append("/img/ui/").append(81 + i).toString());
		}
		titleImage = canvas.loadImage("/img/ui_text/33");
		noImage = canvas.loadImage("/img/no/15");
		if (defaultText == null) {
			loadDefaultText();
		}
	}

	/**
	 * Drops what loadImages and loadIconImages loaded; the default text stays loaded.
	 */
	public void unloadImages() {
		clearTextImage();
		unloadBackground();
		unloadFrames();
		unloadButtons();
		unloadCursor();
		unloadIconImages();
		uiImages = null;
		titleImage = null;
		noImage = null;
	}

	/**
	 * The two side arrows, ui/47 and ui/48.
	 */
	public void loadIconImages() {
		flankImages = new Image[2];
		flankImages[0] = canvas.loadImage("/img/ui/47");
		flankImages[1] = canvas.loadImage("/img/ui/48");
	}

	public void unloadIconImages() {
		flankImages = null;
	}

	/**
	 * Tab captions indexed by tabIndex in drawListPanel.
	 */
	public void loadTabImages() {
		tabLabelImages = new Image[2];
		tabLabelImages[0] = canvas.loadImage("/img/ui_text/58");
		tabLabelImages[1] = canvas.loadImage("/img/ui_text/59");
	}

	public void unloadTabImages() {
		tabLabelImages = null;
	}

	/**
	 * Both markers start at -1, and keyCode sets at most one of them: actionIndex 0, 2 or 3 for
	 * the listed codes, or cursorIndex 0, 1 or 2.
	 */
	public void setStageFlags() {
		cursorIndex = -1;
		actionIndex = -1;
		if (keyCode == 30 || keyCode == 35 || keyCode == 41) {
			actionIndex = 0;
		} else if (keyCode == 32) {
			actionIndex = 2;
		} else if (keyCode == 21 || keyCode == 26 || keyCode == 27 || keyCode == 29 || keyCode == 34) {
			actionIndex = 3;
		} else if (keyCode == 24) {
			cursorIndex = 0;
		} else if (keyCode == 28 || keyCode == 31) {
			cursorIndex = 1;
		} else if (keyCode == 22 || keyCode == 36) {
			cursorIndex = 2;
		}
	}

	/**
	 * Keeps stored bag indices valid before a bag entry is removed: references above bagIndex move
	 * down by one, and equipped references to bagIndex itself are unequipped.
	 */
	public void updateSlotsAfterRemoval(int bagIndex, int itemId) {
		// levels[1] entries greater than bagIndex drop by one.
		for (int i = 0; i < 8; i++) {
			if (bagIndex < gameData.levels[1][i]) {
				gameData.levels[1][i]--;
			}
		}
		for (int slot = 8; slot < 16; slot++) {
			// An equipped reference equal to bagIndex is cleared with its stats and display, and
			// both halves, slot - 8 and slot, are set to -1. This runs before the shift, so the -1
			// stays as it is. Example: bagIndex 4 with references 6, 4 and 2 ends as 5, -1 and 2.
			if (gameData.slotIds[slot] == bagIndex) {
				removeSlotEntry((short) itemId, (short) bagIndex, 101, true, true);
				removeSlotStats((short) itemId, 0, 101, statFlag);
				removeSlotValue((short) itemId, (short) bagIndex, 101);
				refreshSlots();
				gameData.slotIds[slot - 8] = -1;
				gameData.slotIds[slot] = -1;
			}
		}
		// indices above the removed one move down by one
		for (int slot = 8; slot < 16; slot++) {
			if (gameData.slotIds[slot] > bagIndex) {
				gameData.slotIds[slot]--;
			}
		}
	}

    public void drawUnits() {
        
        // Draws every actor in drawOrder: layerCounts[0] + 1 entries, the player included.
        for (int k = 0; k < data.layerCounts[0] + 1; k++) {
            actorIndex = drawOrder[k];

            actorX = actors[actorIndex].pos[0];
            actorY = actors[actorIndex].pos[1];

            if (actorIndex == 0) {
                // 玩家
                if ((!canvas.charMode || (canvas.charMode && lastKey != 275)) && actors[0].type == 1001 || actors[0].type == 1002) {
                    this.setCursor(actors[0].pos[0], actors[0].pos[1] + 3);
                    // Layers 0 and 1 go under and over the player only while layerLevel is 4 or
                    // less.
                    if (layerLevel <= 4) {
                        this.drawLayer(0);
                    }
                    if (actors[actorIndex].type == 1001 && frame / 3 == 0){
                        this.drawFaceActor();
                    } else {
                        this.drawPlainActor();
                    }
                    if (layerLevel <= 4) {
                        this.drawLayer(1);
                    }
                }
            } else {
                this.setCursor(actorX, actorY + 3);
                if (actors[actorIndex].kind == 14) {
                    // NPC sprites switch between kind and kind + 15 every three frames, and adding
                    // kind to frame shifts each kind's timing. Example: frame 4 and kind 2 give 6
                    // / 3 = 2, which is even, so sprite 2 is drawn.
                    if ((frame + actors[actorIndex].kind) / 3 % 2 == 0) {
                        graphics.drawImage(sprites[actors[actorIndex].kind], actorX, actorY, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        graphics.drawImage(sprites[actors[actorIndex].kind + 15], actorX, actorY, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                } else if (actors[actorIndex].kind == 13) {
                    if ((frame + actors[actorIndex].kind) / 3 % 2 == 0) {
                        graphics.drawImage(this.sprites[actors[actorIndex].kind], actorX - 5, 9 + actorY, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        graphics.drawImage(this.sprites[(actors[actorIndex].kind + 15)], actorX - 5, 9 + actorY, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                } else if (actors[actorIndex].kind >= 15) {
                    if ((frame + 13) / 3 % 2 == 0) {
                        graphics.drawImage(this.sprites[13], actorX - 5, 9 + actorY, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        graphics.drawImage(this.sprites[28], actorX - 5, 9 + actorY, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                } else if ((frame + actors[actorIndex].kind) / 3 % 2 == 0) {
                    graphics.drawImage(this.sprites[actors[actorIndex].kind], actorX, actorY, Graphics.HCENTER | Graphics.BOTTOM);
                } else {
                    graphics.drawImage(this.sprites[(actors[actorIndex].kind + 15)], actorX, actorY, Graphics.HCENTER | Graphics.BOTTOM);
                }
                // The name label sits above the sprite by offsets[actorIndex - 1][9]; offsets is
                // indexed from actor 1.
                this.drawActorLabel(actorIndex, actorX, actorY - data.offsets[actorIndex - 1][9]);
                
            }

        }

    }
    
    
    public void drawShopPanel(int offset) {
        // Menu 103 draws the three-row menu, with the row under menuCursor in one colour and the
        // rest in another.
        if (menuType == 103) {
            // 三项菜单
            this.canvas.drawPanel(9207904, frameIcons[0], frameIcons[1], originX + 36, originY + 78 + menuCursor * this.canvas.lineHeight, 104);
            this.graphics.setColor(0);
            for (int row = 0; row < 3; row++) {
                if (row == menuCursor) {
                    this.graphics.setColor(16510917);
                } else {
                    this.graphics.setColor(7102787);
                }
                TextRenderer.instance().drawText(graphics, this.canvas.menuLabels[row], GameCanvas.screenWidth / 2, originY + 78 + row * this.canvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
            }
        } else if (menuType != 104 && menuType != 106 && menuType != 155 && menuType != 107 &&
     			menuType != 153 && menuType != 158 && menuType != 164 && menuType != 165) {
            // Sell screens 105, 108, 156, 109 and 154 take the else below, which shows the price
            // row with sellMoney and then the dialog for the current step.
            if (menuType != 105 &&
         			menuType != 108 && menuType != 156 && 
         			menuType != 109 && menuType != 154) {
         		// Other menus draw their own windows; 114 draws the prompt, and so does 134 unless
         		// subMenu is 107 or 109.
         		if (menuType == 7 || menuType == 162) {
                    this.drawQuestList();
                } else if (menuType == 500 || menuType == 135 || menuType == 136) {
         			this.confirmDeal();
         		} else if (menuType != 114 && (menuType != 134 || subMenu == 107 || subMenu == 109)) {
                    if (menuType == 201) {
             			this.drawBottomBar();
             		} else if (menuType == 161) {
             			this.changeMenu(9);
             		} else if (menuType == 166) {
             			this.drawBuyItemPrompt();
     				}
     			} else {
         			this.drawPrompt();
         		}
             } else {
                this.showPanel(false, 9);
                this.drawQuantityRow(originX + 14, originY + offset + 26, sellMoney);
                System.out.println("test   sellMoney");
                if (menuType == 108) {
                	this.drawSellConfirm();
                }
                else if (menuType == 154) {
                    this.drawSellQuantity();                    
                }
                else if (menuType == 156) {        
                    this.selectOption(1);
                }
                else if (menuType == 109) {
        			this.confirmDeal();
        		}
            }
        } else {
        	//进货/出货
        	this.canvas.drawRoundRect(16445378, originX + 14, originY + offset + 10, 7, 7);
            // Buy screens: two framed icons at the top, the status row (its last argument true for
            // kind 4 shops) and the tag.
            this.drawIcon(originX + 14 + 1, originY + offset + 10 + 1, 1);
            this.canvas.drawRoundRect(16445378, originX + 14 + 141, originY + offset + 10, 7, 7);
            this.drawIcon(originX + 14 + 1 + 141, originY + offset + 10 + 1, 1);
            if (actors[data.playerIndex].kind == 4) {
                this.drawStatus(originX + 14, originY + offset + 16 + 10, true);
            }
            else {
                this.drawStatus(originX + 14, originY + offset + 16 + 10, false);
            }
            this.drawTag(originX + 14 + 70, originY + offset + 16 + 11);
            
            // The mode 3 layout has three boxes, the item list and a price list; the mode 4 layout
            // has two boxes and shows item info for ids 3240 to 3272 and 3424 to 3437, otherwise
            // the price list.
            if (mode == 3) {
            	this.canvas.drawBox(9602405, originX + 15, originY + offset + 41, 145, 71 - 24);
                this.canvas.drawBox(9602405, originX + 15, originY + offset + 41 + 49, 145, 37);
                this.canvas.drawBox(9602405, originX + 10, originY + offset + 41 + 50 + 38, 145 + 10, 47);
                drawItemList(this.itemSprites, this.canvas.itemIcons, this.itemHeader, originX + 22, originY + offset + 12 + 24, 0, -1, this.itemIds, this.itemIndex, -1, false);
                this.drawHeading(0);
                this.drawSelector(originX + 24, originY + offset + 42 + 50, 6, this.maxCount - 1, true);
                if (actors[data.playerIndex].kind == 4) {
                    this.drawPriceList(this.prices, this.canvas.targetName, (short)(-1), originX + 22, originY + offset + 124, 99, -1, this.itemIds, this.itemIndex, -1, true);
                }
                else {
                    this.drawPriceList(this.prices, this.canvas.targetName, (short)(-1), originX + 22, originY + offset + 124, 99, -1, this.itemIds, this.itemIndex, -1, false);
                }
            }
            else if (mode == 4) {
            	this.canvas.drawBox(9602405, originX + 15, originY + offset + 41, 145, 71);
                this.canvas.drawBox(9602405, originX + 10, originY + offset + 41 + 85, 145 + 10, 47 + 15);
                this.drawHeading(0);
                this.drawSelector(originX + 24, originY + offset + 41 + 2, 6, this.maxCount - 1, true);
                this.drawIcon(originX + 16, originY + offset + 41 + 10 + 65, 24);
                this.graphics.setColor(0);
                if ((this.itemIds[this.itemIndex] >= 3240 && this.itemIds[this.itemIndex] <= 3272) || 
                		(this.itemIds[this.itemIndex] >= 3424 && this.itemIds[this.itemIndex] <= 3437)) {
                    this.drawItemInfo(this.itemIds[this.itemIndex], offset);
                }
                else {                
                	this.drawPriceList(this.prices, this.canvas.targetName, (short)(-1), originX + 22, originY + offset + 121, 99, 1, this.itemIds, this.itemIndex, -1, false);
                }
            }
       
        	
        	// The dialog of the current buy step goes on top: 106 by mode, 153 quantity, 158
        	// count, 155 result and 107 alert.
        	if (menuType == 106) {
                if (mode == 3) {     
                	this.drawBuyConfirm();
                }
                else if (mode == 4) {                                                      			
                	this.drawBuyTotal();  
                }
                   
            }
            else if (menuType == 153) {
                this.drawBuyQuantity();
            }
            else if (menuType == 158) {
                this.drawSellCount();
            }
            else if (menuType == 155) {
               this.selectOption(0);
            }
            else if (menuType == 107) {
            	this.confirmDeal();
            }
        	this.graphics.setColor(16577220);
        }
        // The soft-key image is hidden on menus 500, 135, 136, 201 and 114, and on 134 unless
        // subMenu is 107 or 109.
        if (!(menuType == 500 || menuType == 135 || menuType == 136 || menuType == 201 || menuType == 114 
        		|| (menuType == 134 && subMenu != 107 && subMenu != 109))) {
			graphics.drawImage(canvas.softKeyImage, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
		}
	
    }

    
	/**
	 * Draws a number in a bar with the coin image: the panel at the left, a 48 by 14 bar 20 pixels
	 * in, the value in five digits and icons[14] after it.
	 */
	public void drawQuantityRow(int startX, int startY, int value) {
		
		graphics.drawImage(panel, startX - 1, startY + 1, Graphics.LEFT | Graphics.TOP);
		
		drawBar(3813139, 16510660, startX + 20,  startY - 1, 48, 14);
		
		drawNumber(5, value, startX + 23, startY + 1, 6,
				false, false);
		graphics.drawImage(icons[14], startX + 56, startY + 1, Graphics.LEFT | Graphics.TOP);
	}
	
	
//////////////////////////////////////////////////////////////////////////////
    
    
    public void drawBuyConfirm() {
        // Buy confirm: the item name and the yes/no choices, placed 60 pixels either side of the
        // centre.
        canvas.drawFrame(originX + 14, originY + 70, 150, 70 + canvas.itemCount * 5, 1);
        graphics.setColor(16577220);
		
		TextRenderer.instance().drawText(graphics, "购买", GameCanvas.screenWidth / 2, originY + 78, Graphics.HCENTER | Graphics.TOP);
		TextRenderer.instance().drawText(graphics, canvas.targetName.trim() + "吗?", GameCanvas.screenWidth / 2, originY + 78 + canvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
		
        drawChoice("1.是", "3.否", GameCanvas.screenWidth / 2  -60, GameCanvas.screenWidth / 2 + 60, originY + 78 + canvas.lineHeight * 2, buttonStyle);
    }
    
    /**
     * Quantity entry: the amount between two arrows and the total prices[9] * quantity in seven
     * digits, so 120 * 3 shows 360.
     */
    public void drawBuyQuantity() {
        canvas.drawFrame(originX + 14, originY + 52, 150, 140 + canvas.itemCount * 5, 1);
        canvas.drawPanel(9207904, frameIcons[0], frameIcons[1], originX + 22, originY + 60 + canvas.lineHeight, 136);
        canvas.drawPanel(9207904, frameIcons[0], frameIcons[1], originX + 22, originY + 60 + canvas.lineHeight * 3, 136);
        graphics.setColor(16577220);
        TextRenderer.instance().drawText(graphics, canvas.targetName.trim(), GameCanvas.screenWidth / 2, originY + 60, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0);
        String str = "[购买数量]";
        TextRenderer.instance().drawText(graphics, str, GameCanvas.screenWidth / 2, originY + 60 + canvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
        drawNumber(2, quantity, originX + 80, originY + 63 + canvas.lineHeight*2, 6, false, false);
        drawFlankImages(originY + 63 + canvas.lineHeight*2, 30);
        str = "[购买金额]";
        TextRenderer.instance().drawText(graphics,str, GameCanvas.screenWidth / 2, originY + 60 + canvas.lineHeight * 3, Graphics.HCENTER | Graphics.TOP);
        drawNumber(7, prices[9] * quantity, originX + 56, originY + 60 + canvas.lineHeight * 4, 6, false, false);
        graphics.drawImage(icons[14], originX + 101, originY + 60 + canvas.lineHeight * 4, Graphics.LEFT | Graphics.TOP);
    }
    
    
    /**
     * Same as drawBuyQuantity with a title and a yes/no row, each line one lineHeight lower.
     */
    public void drawBuyTotal() {    	
        canvas.drawFrame(originX + 14, originY + 52, 150, 150 + canvas.itemCount * 7, 1);
        canvas.drawPanel(9207904, frameIcons[0], frameIcons[1], originX + 22, originY + 60 + canvas.lineHeight, 136);
        canvas.drawPanel(9207904, frameIcons[0], frameIcons[1], originX + 22, originY + 60 + canvas.lineHeight * 4, 136);
        graphics.setColor(16577220);
        TextRenderer.instance().drawText(graphics, "购买", GameCanvas.screenWidth / 2, originY + 60, Graphics.HCENTER | Graphics.TOP);
        TextRenderer.instance().drawText(graphics, canvas.targetName.trim() + "吗?", GameCanvas.screenWidth / 2, originY + 60 + canvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(0);
        
        String str = "[购买数量]";
        TextRenderer.instance().drawText(graphics, str, GameCanvas.screenWidth / 2, originY + 60  + canvas.lineHeight * 2, Graphics.HCENTER | Graphics.TOP);
        drawNumber(2, quantity, originX + 80, originY + 63 + canvas.lineHeight*3, 6, false, false);
        drawFlankImages(originY + 63 + canvas.lineHeight*3, 30);
        str = "[购买金额]";
        TextRenderer.instance().drawText(graphics, str, GameCanvas.screenWidth / 2, originY + 60 + canvas.lineHeight * 4, Graphics.HCENTER | Graphics.TOP);
        drawNumber(7, prices[9] * quantity, originX + 56, originY + 60 + canvas.lineHeight *5, 6, false, false);
        graphics.drawImage(icons[14], originX + 101, originY + 60 + canvas.lineHeight * 5, Graphics.LEFT | Graphics.TOP);
        
        drawChoice("1.是", "3.否", GameCanvas.screenWidth / 2  -60, GameCanvas.screenWidth / 2 + 60, originY + 55 + canvas.lineHeight * 6, buttonStyle);
    }
    
	/**
	 * Sell quantity: sellCount between arrows and sellPrice * sellCount in six digits.
	 */
	public void drawSellQuantity() {
	        canvas.drawFrame(originX + 14, originY + 52, 150, 140 + canvas.itemCount * 7, 1);
	        canvas.drawPanel(9207904, frameIcons[0], frameIcons[1], originX + 22, originY + 60 + canvas.lineHeight, 134);
	        canvas.drawPanel(9207904, frameIcons[0], frameIcons[1], originX + 22, originY + 60 + canvas.lineHeight *3, 134);
	        graphics.setColor(16577220);
	        TextRenderer.instance().drawText(graphics, canvas.targetName.trim(), GameCanvas.screenWidth / 2, originY + 60, Graphics.HCENTER | Graphics.TOP);
	        graphics.setColor(0);
	        String str = "[贩卖数量]";
	        TextRenderer.instance().drawText(graphics, str, GameCanvas.screenWidth / 2, originY + 60 + canvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
	        drawNumber(2, sellCount, originX + 80, originY + 62 + canvas.lineHeight*2, 6, false, false);
	        drawFlankImages(originY + 63 + canvas.lineHeight*2, 30);
	        str = "[贩卖金额]";
	        TextRenderer.instance().drawText(graphics,str, GameCanvas.screenWidth / 2, originY + 60 + canvas.lineHeight * 3, Graphics.HCENTER | Graphics.TOP);
	        drawNumber(6, sellPrice * sellCount, originX + 62, originY + 62 + canvas.lineHeight * 4, 6, false, false);
	        graphics.drawImage(icons[14], originX + 101, originY + 62 + canvas.lineHeight * 4, Graphics.LEFT | Graphics.TOP);
	        
	        System.out.println(" sellMoney2 * sellCnt11111==" + sellPrice * sellCount );		
	}

	/**
	 * Sell confirm: the same totals as drawSellQuantity without arrows, plus the yes/no row.
	 */
	public void drawSellConfirm() {
        canvas.drawFrame(originX + 14, originY + 52, 150, 150 + canvas.itemCount * 7, 1);
        canvas.drawPanel(9207904, frameIcons[0], frameIcons[1], originX + 22, originY + 60 + canvas.lineHeight, 134);
        canvas.drawPanel(9207904, frameIcons[0], frameIcons[1], originX + 22, originY + 60 + canvas.lineHeight *3, 134);
        graphics.setColor(16577220);
		
		TextRenderer.instance().drawText(graphics, "卖出", GameCanvas.screenWidth / 2, originY + 60, Graphics.HCENTER | Graphics.TOP);
		TextRenderer.instance().drawText(graphics, canvas.targetName.trim() + "吗?", GameCanvas.screenWidth / 2, originY + 60 + canvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
	
		graphics.setColor(0);
        String str = "[贩卖数量]";
        TextRenderer.instance().drawText(graphics, str, GameCanvas.screenWidth / 2, originY + 60  + canvas.lineHeight *2, Graphics.HCENTER | Graphics.TOP);
        drawNumber(2, sellCount, originX + 80, originY + 60 + canvas.lineHeight*3, 6, false, false);
        
        str = "[贩卖金额]";
        TextRenderer.instance().drawText(graphics,str, GameCanvas.screenWidth / 2, originY + 60 + canvas.lineHeight * 4, Graphics.HCENTER | Graphics.TOP);
        drawNumber(6, sellPrice * sellCount, originX + 62, originY + 60 + canvas.lineHeight * 5, 6, false, false);
        graphics.drawImage(icons[14], originX + 101, originY + 60 + canvas.lineHeight * 5, Graphics.LEFT | Graphics.TOP);
        
        System.out.println(" sellMoney2 * sellCnt22222==" + sellPrice * sellCount );
        
        drawChoice("1.是", "3.否", GameCanvas.screenWidth / 2  -60, GameCanvas.screenWidth / 2 + 60, originY + 55 + canvas.lineHeight * 6, buttonStyle);
    }
	
	
	/**
	 * Three fixed lines in a frame, shown by menu 166.
	 */
	public void drawBuyItemPrompt() {
        canvas.drawFrame(originX + 14, originY + 57, 150, 70 + canvas.itemCount * 4, 1);
        graphics.setColor(16577220);
        
		TextRenderer.instance().drawText(graphics, "购买物品", GameCanvas.screenWidth / 2, originY + 68, Graphics.HCENTER | Graphics.TOP);
		TextRenderer.instance().drawText(graphics, "时需要支", GameCanvas.screenWidth / 2, originY + 68 + canvas.lineHeight, Graphics.HCENTER | Graphics.TOP);
		TextRenderer.instance().drawText(graphics, "付费用", GameCanvas.screenWidth / 2, originY + 68 + canvas.lineHeight * 2, Graphics.HCENTER | Graphics.TOP);
    }

        /*两个条目的图标*/
        
        /*按标签页显示的图片*/
        
        /*按键图标
        0为按钮左图标，1为按键右图标
        */
        
        /*数量栏显示的数值*/
        
        /*要显示的物品或说明数量*/
        /*要合成或强化显示的背包里有的该物品数量*/
        
        /*0为强化，1为合成*/
        
        /*强化或合成中显示的物品名称*/
        
        /*材料名称*/
        
        /*显示的提示文字*/
        
        /*合成或强化是否成功*/
        
        /*位置等参数*/

        
        public void drawCostBox(int x, int y) {
                // Shows the workbench fee in the quantity row.
                this.drawQuantityRow(x, y, this.cost);
        }
        
        public void drawEntryPair(final int x, final int y) {
                // Two rows 24 pixels apart for the item (0) and the material (1), each with its
                // icon once picked and its name; the cursor frame marks the active row.
                this.canvas.fillRect(9602405, x, y, 145, 44);
                for (int i = 0; i < 2; ++i) {
                        this.canvas.drawRect(3943956, x + 6, y + 2 + i * 24, 16, this.canvas.rowHeight);
                        this.graphics.setColor(0);
                        if (this.icons[i] != null) {
                                this.graphics.drawImage(this.icons[i], x + 7, y + 2 + i * 24, 16 | 4);
                        }
                        TextRenderer.instance().drawText(this.graphics, this.itemNames[i], x + 28, y + i * 24, 16 | 4);
                }
                this.drawCursor(x + 6, y + 2 + this.cursor * 24);
        }
        
        /**
         * Draws seven cells 17 pixels apart from list index start, and cells past the list end
         * stay empty frames. In modes 0 and 2 on the item strip, entries with slotFlags 1, the
         * flag that blocks selling in state 25, get an overlay.
         */
        public void drawSlotRow(final int x, final int y, final short start, final short selected, final short[] slots, final Image[] images) {
                /*列计数使用slotIndex字段*/
                this.slotIndex = 0;
                for (int i = start; i < start + 7; ++i) {
                        this.canvas.drawRect(3747604, x + this.slotIndex * 17, y, 16, this.canvas.rowHeight);
                        if (i < slots.length) {
                                this.graphics.drawImage(images[i], x + this.slotIndex * 17 + 1, y + 1, 16 | 4);
                                if ((this.mode == 0 || this.mode == 2) && this.cursor == 0 && this.slotFlags[i] == 1) {
                                        this.graphics.drawImage(this.bottomImage, x + this.slotIndex * 17 + 1, y + 1, 16 | 4);
                                }
                        }
                        ++this.slotIndex;
                }
                // The cursor is placed by the selected column, not by the list index.
                this.drawCursor(x + selected * 17, y);
        }
        
        /**
         * Confirm dialog: modes 0 and 3 use the smaller frame and modes 1 and 2 the taller one,
         * and each mode adds its own text with the item names.
         */
        public void drawConfirmPrompt() {
                if (this.mode == 0 || this.mode == 3) {
                        this.canvas.drawFrame(this.baseX, this.baseY + 54, 176, 128 + this.canvas.lineHeight * 5, 1);
                        this.graphics.setColor(0);
                        this.drawChoices("1.\u662f", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, this.baseY + 145 + this.canvas.lineHeight * 5, this.choiceColor);
                }
                else {
                        this.canvas.drawFrame(this.baseX, this.baseY + 54, 176, 140 + this.canvas.lineHeight * 6, 1);
                        this.graphics.setColor(0);
                        this.drawChoices("1.\u662f", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, this.baseY + 157 + this.canvas.lineHeight * 6, this.choiceColor);
                }
                if (this.mode == 0) {
                        this.graphics.setColor(16711680);
                        TextRenderer.instance().drawText(this.graphics, "\u5f3a\u5316\u540e\u7684\u88c5\u5907", GameCanvas.screenWidth / 2, this.baseY + 61, 16 | 1);
                        TextRenderer.instance().drawText(this.graphics, "\u81ea\u52a8\u653e\u5165\u80cc\u5305", GameCanvas.screenWidth / 2, this.baseY + 61 + this.canvas.rowHeight, 16 | 1);
                        this.graphics.setColor(16445378);
                        TextRenderer.instance().drawText(this.graphics, "\u8981\u5f3a\u5316", GameCanvas.screenWidth / 2, this.baseY + 61 + this.canvas.rowHeight * 2, 16 | 1);
                        TextRenderer.instance().drawText(this.graphics, String.valueOf(this.itemNames[0].trim()) + "\u5417?", GameCanvas.screenWidth / 2, this.baseY + 61 + this.canvas.rowHeight * 3, 16 | 1);
                }
                else if (this.mode == 1) {
                        this.graphics.setColor(16711680);
                        TextRenderer.instance().drawText(this.graphics, "\u5f3a\u5316\u540e\u7684\u88c5\u5907", GameCanvas.screenWidth / 2, this.baseY + 61, 16 | 1);
                        TextRenderer.instance().drawText(this.graphics, "\u81ea\u52a8\u653e\u5165\u80cc\u5305", GameCanvas.screenWidth / 2, this.baseY + 61 + this.canvas.rowHeight, 16 | 1);
                        this.graphics.setColor(16445378);
                        TextRenderer.instance().drawText(this.graphics, this.itemNames[0].trim(), this.baseX + 30, this.baseY + 61 + this.canvas.rowHeight * 2, 4 | 16);
                        TextRenderer.instance().drawText(this.graphics, this.itemNames[1].trim(), this.baseX + 30, this.baseY + 61 + this.canvas.rowHeight * 3, 4 | 16);
                        TextRenderer.instance().drawText(this.graphics, "\u8981\u5f3a\u5316\u5417\uff1f", GameCanvas.screenWidth / 2, this.baseY + 61 + this.canvas.rowHeight * 4, 16 | 1);
                }
                else if (this.mode == 2) {
                        this.graphics.setColor(16711680);
                        TextRenderer.instance().drawText(this.graphics, "\u88c5\u5907\u81ea\u52a8\u4fdd", GameCanvas.screenWidth / 2, this.baseY + 62, 16 | 1);
                        TextRenderer.instance().drawText(this.graphics, "\u5b58\u5230\u9053\u5177\u680f", GameCanvas.screenWidth / 2, this.baseY + 62 + this.canvas.rowHeight, 16 | 1);
                        this.graphics.setColor(16445378);
                        TextRenderer.instance().drawText(this.graphics, "\u4f60\u60f3\u88c5\u5907", this.baseX + 30, this.baseY + 62 + this.canvas.rowHeight * 2, 4 | 16);
                        TextRenderer.instance().drawText(this.graphics, String.valueOf(this.itemNames[1].trim()) + "", this.baseX + 30, this.baseY + 62 + this.canvas.rowHeight * 3, 4 | 16);
                        TextRenderer.instance().drawText(this.graphics, "\u5230" + this.itemNames[0].trim(), GameCanvas.screenWidth / 2, this.baseY + 62 + this.canvas.rowHeight * 4, 16 | 1);
                }
                else if (this.mode == 3) {
                        this.graphics.setColor(16711680);
                        TextRenderer.instance().drawText(this.graphics, "\u81ea\u52a8\u4fdd\u5b58", GameCanvas.screenWidth / 2, this.baseY + 63, 16 | 1);
                        TextRenderer.instance().drawText(this.graphics, "\u5230\u9053\u5177\u680f", GameCanvas.screenWidth / 2, this.baseY + 63 + this.canvas.rowHeight, 16 | 1);
                        this.graphics.setColor(16445378);
                        TextRenderer.instance().drawText(this.graphics, String.valueOf("\u8981\u5236\u4f5c\u5417?") + this.itemNames[this.cursor].trim(), GameCanvas.screenWidth / 2, this.baseY + 63 + this.canvas.rowHeight * 2, 16 | 1);
                }
        }
        
        /**
         * Jewel screen drawing by stateId: 103 is the menu, 119 a close notice, 117 and 122
         * progress, 118 and 123 the result, 113, 120 and 121 the recipe list, and 110, 115 and 116
         * the workbench.
         */
        public void drawJewelPanel(final int offset) {
                if (this.stateId == 103 || this.stateId == 119) {
                        if (this.stateId == 103) {
                                // Five rows, with the highlight bar under menuCursor.
                                this.canvas.drawBar(9207904, this.barPos[0], this.barPos[1], this.baseX + 41, this.baseY + 61 + this.menuCursor * this.canvas.rowHeight, 100);
                                this.graphics.setColor(0);
                                for (int i = 0; i < 5; ++i) {
                                        if (i == this.menuCursor) {
                                                this.graphics.setColor(16510917);
                                        }
                                        else {
                                                this.graphics.setColor(7102787);
                                        }
                                        TextRenderer.instance().drawText(this.graphics, this.canvas.names[i], GameCanvas.screenWidth / 2, this.baseY + 61 + i * this.canvas.rowHeight, 16 | 1);
                                }
                        }
                        else if (this.stateId == 119) {
                                this.drawClose();
                        }
                }
                else if (this.stateId == 117 || this.stateId == 118) {
                        if (this.stateId == 117) {
                                this.drawProgress();
                        }
                        else if (this.stateId == 118) {
                                this.drawSelectedName();
                        }
                }
                else if (this.stateId == 122 || this.stateId == 123) {
                        if (this.stateId == 122) {
                                this.drawProgress();
                        }
                        else if (this.stateId == 123) {
                                this.drawSelectedName();
                        }
                }
                else if (this.stateId == 113 || this.stateId == 120 || this.stateId == 121) {
                        this.drawListPanel(offset);
                        if (this.stateId == 120) {
                                this.drawClose();
                        }
                        else if (this.stateId == 121) {
                                this.drawConfirmPrompt();
                        }
                }
                else if (this.stateId == 110 || this.stateId == 115 || this.stateId == 116) {
                        // Workbench: header icons, title, fee row, the two picks and the strip
                        // chosen by cursor.
                        this.canvas.drawRect(16445378, this.baseX + 14, this.baseY + offset + 10, 7, 7);
                        this.drawIcon(this.baseX + 15, this.baseY + offset + 11, 1);
                        this.canvas.drawRect(16445378, this.baseX + 155, this.baseY + offset + 10, 7, 7);
                        this.drawIcon(this.baseX + 156, this.baseY + offset + 11, 1);
                        this.drawTitle(this.baseX + 84, this.baseY + offset + 27);
                        this.drawCostBox(this.baseX + 14, this.baseY + offset + 26);
                        this.drawIcon(this.baseX + 16, this.baseY + offset + 89, 24);
                        this.drawIcon(this.baseX + 16, this.baseY + offset + 114, 24);
                        this.drawEntryPair(this.baseX + 15, this.baseY + offset + 42);
                        if ((this.mode == 0 || this.mode == 1 || this.mode == 2) && this.cursor == 0) {
                                this.drawSlotRow(this.baseX + 30, this.baseY + offset + 96, this.startIndex, this.scrollX, this.items, this.itemImages);
                        }
                        else if ((this.mode == 0 || this.mode == 1 || this.mode == 2) && this.cursor == 1) {
                                this.drawSlotRow(this.baseX + 30, this.baseY + offset + 96, this.altStartIndex, this.localScrollX, this.altItems, this.altImages);
                        }
                        this.canvas.fillRect(9602405, this.baseX + 10, this.baseY + offset + 132, 155, 55);
                        // The detail box shows the selected entry. In mode 0, materials with ids 0
                        // to 1599 are shown like equipment, and others also pass their value from
                        // tables[1].
                        if ((this.mode == 0 || this.mode == 2) && this.cursor == 0) {
                                this.drawItemEntry(this.frame, this.canvas.atlas, this.frameIndex, this.baseX + 22, this.baseY + offset + 117, 99, -1, this.items, this.listIndex, -1, false);
                        }
                        else if (this.mode == 0 && this.cursor == 1) {
                                this.slotIndex = (Integer) this.idList.elementAt(this.selIndex);
                                this.itemId = (Integer) this.data.tables[0].elementAt(this.slotIndex);
                                if (this.itemId >= 0 && this.itemId < 1600) {
                                        this.drawItemEntry(this.frame, this.canvas.atlas, this.frameIndex, this.baseX + 22, this.baseY + offset + 117, 99, -1, this.altItems, this.selIndex, -1, false);
                                }
                                else {
                                        this.itemId = (Integer) this.data.tables[1].elementAt(this.slotIndex);
                                        this.drawItemEntry(this.frame, this.canvas.atlas, this.frameIndex, this.baseX + 22, this.baseY + offset + 117, 99, this.itemId, this.altItems, this.selIndex, -1, false);
                                }
                        }
                        else if (this.mode == 1) {
                                // Mode 1 with no items draws the entry with a null atlas.
                                if (this.items.length == 0) {
                                        this.drawItemEntry(this.frame, null, this.frameIndex, this.baseX + 22, this.baseY + offset + 117, 99, this.itemId, this.items, this.listIndex, -1, false);
                                }
                                else if (this.cursor == 0) {
                                        this.slotIndex = (Integer) this.listIds.elementAt(this.listIndex);
                                        this.itemId = (Integer) this.data.tables[1].elementAt(this.slotIndex);
                                        this.drawItemEntry(this.frame, this.canvas.atlas, this.frameIndex, this.baseX + 22, this.baseY + offset + 117, 99, this.itemId, this.items, this.listIndex, -1, false);
                                }
                                else if (this.cursor == 1) {
                                        this.slotIndex = (Integer) this.idList.elementAt(this.selIndex);
                                        this.itemId = (Integer) this.data.tables[1].elementAt(this.slotIndex);
                                        this.drawItemEntry(this.frame, this.canvas.atlas, this.frameIndex, this.baseX + 22, this.baseY + offset + 117, 99, this.itemId, this.altItems, this.selIndex, -1, false);
                                }
                        }
                        else if (this.mode == 2 && this.cursor == 1) {
                                this.slotIndex = (Integer) this.idList.elementAt(this.selIndex);
                                this.itemId = (Integer) this.data.tables[1].elementAt(this.slotIndex);
                                this.drawItemEntry(this.frame, this.canvas.atlas, this.frameIndex, this.baseX + 22, this.baseY + offset + 117, 99, this.itemId, this.altItems, this.selIndex, -1, false);
                        }
                        // Button captions loaded in states 35 to 39; 115 adds the close notice and
                        // 116 the confirm dialog.
                        this.drawButtonRow(offset, this.buttonImages[0], this.buttonImages[1]);
                        if (this.stateId == 115) {
                                this.drawClose();
                        }
                        else if (this.stateId == 116) {
                                this.drawConfirmPrompt();
                        }
                }
                else if (this.stateId == 134 && this.subState != 107 && this.subState != 109 || this.stateId == 114) {
                        this.drawNotice();
                }
                else if (this.stateId == 161) {
                        this.setState(9);
                }
                else if (this.stateId == 7 || this.stateId == 162) {
                        this.drawQuestList();
                }
                else if (this.stateId == 136 || this.stateId == 135 || this.stateId == 500) {
                        this.drawClose();
                }
        }
        
        /**
         * Progress window: the title depends on busyState (5 by mode, 6 a single text), and the
         * bar fill is counter * 4 pixels inside a 118-pixel frame, so counter 29 gives 116.
         */
        public void drawProgress() {
                this.canvas.drawFrame(this.baseX + 14, this.baseY + 69, 150, 62, 1);
                this.graphics.setColor(16445378);
                if (this.busyState == 5) {
                        if (this.mode == 0) {
                                TextRenderer.instance().drawText(this.graphics, "\u88c5\u5907\u5f3a\u5316\u4e2d", GameCanvas.screenWidth / 2, this.baseY + 89, 16 | 1);
                        }
                        else if (this.mode == 1) {
                                TextRenderer.instance().drawText(this.graphics, "\u88c5\u5907\u5408\u6210\u4e2d", GameCanvas.screenWidth / 2, this.baseY + 89, 16 | 1);
                        }
                        else if (this.mode == 2) {
                                TextRenderer.instance().drawText(this.graphics, "\u88c5\u5907\u9576\u5d4c\u4e2d", GameCanvas.screenWidth / 2, this.baseY + 89, 16 | 1);
                        }
                        else if (this.mode == 3) {
                                TextRenderer.instance().drawText(this.graphics, "\u52a0\u5de5\u88c5\u5907\u4e2d", GameCanvas.screenWidth / 2, this.baseY + 89, 16 | 1);
                        }
                }
                else if (this.busyState == 6) {
                        TextRenderer.instance().drawText(this.graphics, "\u70f9\u996a\u4e2d", GameCanvas.screenWidth / 2, this.baseY + 89, 16 | 1);
                }
                this.canvas.drawRect(16445378, this.baseX + 29, this.baseY + 109, 118, 4);
                this.canvas.drawRect(15482173, this.baseX + 30, this.baseY + 110, this.counter * 4, 2);
        }
        
        public void drawSelectedName() {
                this.canvas.drawFrame(this.baseX + 14, this.baseY + 69, 150, 62, 1);
                this.graphics.setColor(16445378);
                // The message is always shown. The item name line appears only when success is
                // set, and mode 3 takes the name at the cursor instead of the first.
                TextRenderer.instance().drawText(this.graphics, this.message, GameCanvas.screenWidth / 2, this.baseY + 83, 16 | 1);
                if (this.success) {
                        if (this.mode == 3) {
                                TextRenderer.instance().drawText(this.graphics, this.itemNames[this.cursor].trim(), GameCanvas.screenWidth / 2, this.baseY + 101, 16 | 1);
                        }
                        else {
                                TextRenderer.instance().drawText(this.graphics, this.itemNames[0].trim(), GameCanvas.screenWidth / 2, this.baseY + 101, 16 | 1);
                        }
                }
        }
        
        /**
         * Recipe list: four rows 20 pixels apart from firstIcon, with a [1] prefix on busyState 5
         * rows, the tab caption, and below them either the item entry (tab 0) or the material
         * counts.
         */
        public void drawListPanel(final int offset) {
                this.canvas.drawRect(16445378, this.baseX + 14, this.baseY + offset, 7, 7);
                this.drawIcon(this.baseX + 15, this.baseY + offset + 1, 1);
                this.canvas.drawRect(16445378, this.baseX + 155, this.baseY + offset, 7, 7);
                this.drawIcon(this.baseX + 156, this.baseY + offset + 1, 1);
                this.canvas.fillRect(9602405, this.baseX + 10, this.baseY + offset + 27, 155, 79);
                // selectedIcon is firstIcon + cursor and lastIcon the last index of items.
                this.selectedIcon = this.firstIcon + this.cursor;
                this.lastIcon = this.items.length - 1;
                this.drawPanelBorder(this.baseX + 13, this.baseY + offset + 28, 138, 77, 3);
                this.drawPanelFill(this.baseX + 13, this.baseY + offset + 28, 138, 77, 3);
                this.graphics.setColor(16777215);
                this.rowIndex = 0;
                for (int i = this.firstIcon; i < this.firstIcon + 4; ++i) {
                        this.graphics.drawImage(this.itemImages[i], this.baseX + 14, this.baseY + offset + 28 + this.rowIndex * 20, 16 | 4);
                        if (this.busyState == 5) {
                                TextRenderer.instance().drawText(this.graphics, "[1]" + this.itemNames[this.rowIndex], this.baseX + 34, this.baseY + offset + 27 + this.rowIndex * 20, 16 | 4);
                        }
                        else if (this.busyState == 6) {
                                TextRenderer.instance().drawText(this.graphics, this.itemNames[this.rowIndex], this.baseX + 34, this.baseY + offset + 27 + this.rowIndex * 20, 16 | 4);
                        }
                        ++this.rowIndex;
                }
                this.drawCursor(this.baseX + 13, this.baseY + offset + 28 + this.cursor * 20);
                this.drawIcon(this.baseX + 15, this.baseY + offset + 112, 14);
                this.graphics.drawImage(this.tabLabelImages[this.tabIndex], this.baseX + 154, this.baseY + offset + 109, 8 | 16);
                this.canvas.fillRect(9602405, this.baseX + 10, this.baseY + offset + 124, 155, 69);
                this.graphics.setColor(0);
                if (this.tabIndex == 0) {
                        this.drawItemEntry(this.frame, this.canvas.atlas, (short)1, this.baseX + 22, this.baseY + offset + 119, 99, 1, this.items, this.listIndex, -1, false);
                }
                else {
                        this.drawCountList(this.baseX + 22, this.baseY + offset + 131);
                }
        }
        
        /**
         * One row per recipe material: its name on the left and (owned/needed) right-aligned, for
         * example (2/5).
         */
        public void drawCountList(final int x, final int y) {
                this.graphics.setColor(0);
                for (int i = 0; i < this.itemCounts[0]; ++i) {
                        TextRenderer.instance().drawText(this.graphics, this.labels[i], x, y + i * this.canvas.rowHeight, 4 | 16);
                        TextRenderer.instance().drawText(this.graphics, "(" + this.haveCounts[i] + "/" + this.itemCounts[2 + i * 2] + ")", GameCanvas.screenWidth - x, y + i * this.canvas.rowHeight, 8 | 16);
                }
        }

   /**
    * Inn drawing by state: the menu and prompts for 103 to 129, progress and result for 132 and
    * 133, and the cooking list for 127, 130 and 131, drawn 10 pixels higher.
    */
   public void drawInnPanel(int offset) {
      if(this.state == 103 || this.state == 124 || this.state == 125 || this.state == 126 || this.state == 128 || this.state == 129) {
         if(this.state == 103) {
            this.canvas.drawHighlight(9207904, this.anchor[0], this.anchor[1], this.originX + 36, this.originY + 68 + this.menuCursor * this.canvas.lineHeight, 114);
            this.graphics.setColor(0);

            for(int i = 0; i < 4; ++i) {
               if(i == this.menuCursor) {
                  this.graphics.setColor(16510917);
               } else {
                  this.graphics.setColor(7102787);
               }

               TextRenderer.getInstance().drawString(this.graphics, this.canvas.menuLabels[i], GameCanvas.screenWidth / 2, this.originY + 68 + i * this.canvas.lineHeight, 0 | 1 | 16);
            }
         } else if(this.state == 124) {
            this.drawBindVillagePrompt();
         } else if(this.state == 125) {
            this.drawBindConfirm();
         } else if(this.state == 126) {
            this.drawRestPrompt();
         } else if(this.state == 128) {
            this.drawSubWindow();
         } else if(this.state == 129) {
            this.drawRecoveryMessage();
         }
      } else if(this.state != 127 && this.state != 130 && this.state != 131) {
         if(this.state == 132 || this.state == 133) {
            if(this.state == 132) {
               this.drawProgress();
            } else if(this.state == 133) {
               this.drawSelectedName();
            }
         } else if(this.state == 7 || this.state == 162) {
            this.drawQuestList();
         } else if(this.state != 500 && this.state != 135 && this.state != 136) {
            if(this.state != 114 && (this.state != 134 || this.subState == 107 || this.subState == 109)) {
               if(this.state == 161) {
                  this.drawPanel(9);
               } else if(this.state == 163) {
                  this.drawFadeOverlay();
               }
            } else {
               this.drawTalkWindow();
            }
         } else {
            this.drawSubWindow();
         }
      } else {
         this.drawListPanel(offset - 10);
         if(this.state == 130) {
            this.drawCraftPrompt();
         } else if(this.state == 131) {
            this.drawSubWindow();
         }
      }

   }

   public void drawBindVillagePrompt() {
      this.graphics.setColor(16445378);
      TextRenderer.getInstance().drawString(this.graphics, "\u5728\u8fd9\u4e2a\u6751\u5b50", GameCanvas.screenWidth / 2, this.originY + 79, 0 | 1 | 16);
      TextRenderer.getInstance().drawString(this.graphics, "\u7ed1\u5b9a\u5417\uff1f", GameCanvas.screenWidth / 2, this.originY + 79 + this.canvas.lineHeight, 0 | 1 | 16);
      this.drawChoices("1.\u662f", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, this.originY + 79 + this.canvas.lineHeight * 2, this.optionColor);
   }

   public void drawBindConfirm() {
      this.graphics.setColor(16445378);
      TextRenderer.getInstance().drawString(this.graphics, "\u7ed1\u5b9a", GameCanvas.screenWidth / 2, this.originY + 88, 0 | 1 | 16);
      TextRenderer.getInstance().drawString(this.graphics, "\u662f", GameCanvas.screenWidth / 2, this.originY + 88 + this.canvas.lineHeight, 0 | 1 | 16);
   }

   /**
    * Shows restPriceUnit * 5 as the price, above the rest question and the yes/no choices.
    */
   public void drawRestPrompt() {
      this.graphics.setColor(16445378);
      TextRenderer.getInstance().drawString(this.graphics, this.data.restPriceUnit * 5 + " \u652f\u4ed8\u91d1\u94b1", GameCanvas.screenWidth / 2, this.originY + 79, 0 | 1 | 16);
      TextRenderer.getInstance().drawString(this.graphics, "\u8981\u4f11\u606f\u5417\uff1f", GameCanvas.screenWidth / 2, this.originY + 79 + this.canvas.lineHeight, 0 | 1 | 16);
      this.drawChoices("1.\u662f", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, this.originY + 79 + this.canvas.lineHeight * 2, this.optionColor);
   }

   public void drawFadeOverlay() {
      // overlay becomes more transparent as the countdown advances
      int alpha = 255 - this.countdownSteps * 20;
      // Example: 0 steps give alpha 255 and 10 steps give 55.
      this.fillAlphaRect(0, alpha, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
   }

   public void drawRecoveryMessage() {
      this.graphics.setColor(16445378);
      TextRenderer.getInstance().drawString(this.graphics, "\u4f53\u529b\u548c\u6cd5\u529b", GameCanvas.screenWidth / 2, this.originY + 88, 0 | 1 | 16);
      TextRenderer.getInstance().drawString(this.graphics, "\u5168\u90e8\u6062\u590d\u4e86\u3002", GameCanvas.screenWidth / 2, this.originY + 88 + this.canvas.lineHeight, 0 | 1 | 16);
   }

   public void drawCraftPrompt() {
      this.canvas.drawFrame(this.originX + 14, this.originY + 75, 150, 108, 1);
      this.graphics.setColor(16445378);
      TextRenderer.getInstance().drawString(this.graphics, "\u60f3\u8981\u5236\u9020", GameCanvas.screenWidth / 2, this.originY + 78, 0 | 1 | 16);
      TextRenderer.getInstance().drawString(this.graphics, this.itemNames[this.cursor].trim() + "\u5417?", GameCanvas.screenWidth / 2, this.originY + 78 + this.canvas.lineHeight, 0 | 1 | 16);
      this.drawChoices("1.\u662f", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, this.originY + 78 + this.canvas.lineHeight * 2, this.optionColor);
   }

   /**
    * Image 0 is anchored by its left edge at centre - halfGap and image 1 by its right edge at
    * centre + halfGap, so both sit inside the 2 * halfGap span.
    */
   public void drawFlankImages(int y, int halfGap) {
      this.graphics.drawImage(this.flankImages[0], GameCanvas.screenWidth / 2 - halfGap, y, 16 | 4);
      this.graphics.drawImage(this.flankImages[1], GameCanvas.screenWidth / 2 + halfGap, y, 16 | 8);
   }

   /**
    * Sets phase 1 and moves actor 1 to bounds[8], bounds[9]; nothing is painted directly here.
    */
   public void drawQuestList() {
      this.setPhase(1);
      this.moveActorTo(1, this.bounds[8], this.bounds[9]);
   }

   /**
    * Shows the talk target's name in a translucent band at y 38 while lastKey is 102, no menu is
    * open and subMode is 99.
    */
   public void drawNearbyNpcName() {
      if(this.data.talkTarget != -1 && this.lastKey == 102 && !this.canvas.menuOpen && this.subMode == 99) {
         if(this.markState != 99) {
            this.markState = 99;
         }

         this.fillAlphaRect(0, 155, 0, 38, GameCanvas.screenWidth, 20);
         this.graphics.setColor(16777215);
         TextRenderer.getInstance().drawString(this.graphics, this.actors[this.data.talkTarget].name, GameCanvas.screenWidth / 2, 39, 0 | 1 | 16);
      }

   }

   /**
    * Draws scripted scenes by scriptNo, with both offsets restarting at 0 on each call.
    */
   public void drawScript() {
      this.offsetY = 0;
      this.offsetX = 0;
      int i;
      // Scripts 251 to 253 move one walker 12 pixels per frame, up for 251 and left for 252 and
      // 253.
      if(this.scriptNo >= 251 && this.scriptNo <= 253) {
         if(this.scriptNo == 251) {
            this.offsetY = this.frame * 12;
         } else if(this.scriptNo == 252 || this.scriptNo == 253) {
            this.offsetX = this.frame * 12;
         }

         this.drawWalkFrame(this.frame, this.points[0] - this.offsetX, this.points[1] - this.offsetY);
      } else if(this.scriptNo >= 254 && this.scriptNo <= 274) {
         for(i = 0; i < 2; ++i) {
            this.drawWalkFrame(this.frame, this.points[i * 2] + this.frame * 12, this.points[i * 2 + 1]);
         }

         if(this.scriptNo >= 256 && this.scriptNo < 274) {
            this.drawBottomBar();
         } else if(this.scriptNo == 274) {
            this.canvas.fillRect(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            this.graphics.setColor(16777215);

            for(i = 0; i < 11; ++i) {
               TextRenderer.getInstance().drawString(this.graphics, this.canvas.textLines[i], this.originX + 19, this.originY + 13 + i * this.canvas.lineHeight, 4 | 16);
            }
         }
      } else if(this.scriptNo >= 275) {
         // From 275 on, six figures are drawn with shadows; 275 also raises the player 8 pixels
         // per frame through a four-frame cycle of the base, +1, base and +2 sprites.
         for(i = 0; i < 6; ++i) {
            this.drawShadow(this.basePos[0] + this.points[i * 2], this.basePos[1] + this.points[i * 2 + 1] + 3);
            this.graphics.drawImage(this.images[i], this.basePos[0] + this.points[i * 2], this.basePos[1] + this.points[i * 2 + 1], 1 | 32);
         }

         if(this.scriptNo == 275) {
            this.drawShadow(this.actors[0].pos[0], this.actors[0].pos[1] - this.frame * 8 + 3);
            if(this.frame % 4 == 0 || this.frame % 4 == 2) {
               this.drawSprite(this.actors[0].pos[0], this.actors[0].pos[1] - this.frame * 8, this.data.spriteBase + this.actors[0].facing * 3, false);
            } else if(this.frame % 4 == 1) {
               this.drawSprite(this.actors[0].pos[0], this.actors[0].pos[1] - this.frame * 8, this.data.spriteBase + 1 + this.actors[0].facing * 3, false);
            } else if(this.frame % 4 == 3) {
               this.drawSprite(this.actors[0].pos[0], this.actors[0].pos[1] - this.frame * 8, this.data.spriteBase + 2 + this.actors[0].facing * 3, false);
            }
         }

         // The bit operators evaluate as ((s < 276 or s > 286) and s < 289) or s > 289, which is
         // true for 275, 287, 288 and above 289. Scripts 276 to 286 and 289 take the else, where
         // 289 also blacks out the screen before the chat bar.
         if((this.scriptNo < 276 | this.scriptNo > 286) & !(this.scriptNo >= 289) | !(this.scriptNo <= 289)) {
            if(this.scriptNo == 287 || this.scriptNo == 290) {
               this.canvas.fillRect(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
               this.graphics.setColor(16777215);
               int line;
               if(this.scriptNo == 287) {
                  for(line = 0; line < 8; ++line) {
                     TextRenderer.getInstance().drawString(this.graphics, this.canvas.textLines[line], this.originX + 19, this.originY + 37 + line * this.canvas.lineHeight, 4 | 16);
                  }
               } else if(this.scriptNo == 290) {
                  for(line = 0; line < 2; ++line) {
                     if(this.canvas.dialogPage * 2 + line <= this.canvas.dialogLines.length - 1) {
                        TextRenderer.getInstance().drawString(this.graphics, this.canvas.dialogLines[this.canvas.dialogPage * 2 + line].trim(), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - 6 + line * this.canvas.lineHeight, 0 | 1 | 16);
                     }
                  }
               }
            }
         } else {
            if(this.scriptNo >= 289 && this.scriptNo <= 289) {
               this.canvas.fillRect(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }

            this.drawBottomBar();
         }
      }

   }

   /**
    * Four-step cycle: steps 0 and 2 use image 0, step 1 image 1 and step 3 image 2.
    */
   public void drawWalkFrame(int step, int x, int y) {
      if(step % 4 == 0 || step % 4 == 2) {
         this.graphics.drawImage(this.images[0], x, y, 1 | 32);
      } else if(step % 4 == 1) {
         this.graphics.drawImage(this.images[1], x, y, 1 | 32);
      } else if(step % 4 == 3) {
         this.graphics.drawImage(this.images[2], x, y, 1 | 32);
      }

   }

   /**
    * Chat bar of three text lines at the bottom, skipped for script 9999, which state 110 sets
    * when a chat ends.
    */
   public void drawBottomBar() {
      if(this.scriptNo != 9999) {
         this.canvas.drawFrame(0, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 12, GameCanvas.screenWidth, this.canvas.lineHeight * 3 + 12, 2);
         this.graphics.setColor(0);
         System.out.println("scriptNo===" + this.scriptNo);
         // speaker portrait and name for the current script line
         if(this.scriptNo == 21 || this.scriptNo == 23 || this.scriptNo == 25 || this.scriptNo == 26 || this.scriptNo == 27 || this.scriptNo == 29 || this.scriptNo == 30 || this.scriptNo == 32 || this.scriptNo == 34 || this.scriptNo == 35 || this.scriptNo == 38 || this.scriptNo == 39 || this.scriptNo == 41 || this.scriptNo == 42 || this.scriptNo >= 256 && this.scriptNo % 2 == 1) {
            this.drawPortrait(this.graphics, 0, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9);
            TextRenderer.getInstance().drawString(this.graphics, "\u7c73\u4e3d\u5a05\u5a1c", 15, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9, 4 | 16);
         } else {
            if(this.scriptNo == 44 || this.scriptNo == 45) {
               this.drawPortrait(this.graphics, 0, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9);
            } else if(this.scriptNo == 276 || this.scriptNo == 280 || this.scriptNo == 282) {
               this.drawPortrait(this.graphics, 1, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9);
            }

            if(this.scriptNo == 256 || this.scriptNo == 258 || this.scriptNo == 264 || this.scriptNo == 268 || this.scriptNo == 270 || this.scriptNo == 272) {
               TextRenderer.getInstance().drawString(this.graphics, "\u8003\u535a\u6797", 15, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9, 4 | 16);
            } else if(this.scriptNo == 260 || this.scriptNo == 262 || this.scriptNo == 266) {
               TextRenderer.getInstance().drawString(this.graphics, "\u54c8\u574e", 15, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9, 4 | 16);
            } else if(this.scriptNo == 276 || this.scriptNo == 280 || this.scriptNo == 282) {
               TextRenderer.getInstance().drawString(this.graphics, "\u6d77\u56e0\u514b", 15, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9, 4 | 16);
            } else if(this.scriptNo == 278 || this.scriptNo == 284) {
               TextRenderer.getInstance().drawString(this.graphics, "\u8bf6\u5229", 15, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9, 4 | 16);
            } else if(this.scriptNo == 286) {
               TextRenderer.getInstance().drawString(this.graphics, "\u5e02\u6c11", 15, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9, 4 | 16);
            } else if(this.data.talkTarget != -1) {
               TextRenderer.getInstance().drawString(this.graphics, "" + this.actors[this.data.talkTarget].name + "", 15, GameCanvas.screenHeight - this.canvas.lineHeight * 3 - 9, 4 | 16);
            }
         }

         this.graphics.setColor(16777215);

         for(int i = 0; i < 2; ++i) {
            if(this.canvas.dialogPage * 2 + i <= this.canvas.dialogLines.length - 1) {
               TextRenderer.getInstance().drawString(this.graphics, this.canvas.dialogLines[i + this.canvas.dialogPage * 2], 10, GameCanvas.screenHeight - this.canvas.lineHeight * 2 - 5 + i * this.canvas.lineHeight, 4 | 16);
            }
         }

         // Arrow marks appear above the player and the talk target when their indices are set.
         if(this.leftIndex != -1) {
            this.graphics.drawImage(this.arrows[this.leftIndex], this.actors[0].pos[0], this.actors[0].pos[1] - 30, 1 | 32);
         }

         if(this.rightIndex != -1) {
            this.graphics.drawImage(this.arrows[this.rightIndex], this.actors[this.data.talkTarget].pos[0], this.actors[this.data.talkTarget].pos[1] - 34, 1 | 32);
         }
      }

   }

   /**
    * Lines rise 2 pixels per frame from originY + 160, clipped to a 120-pixel band starting at
    * originY + 40, so line i reaches the band's lower edge once frame * 2 equals i * lineHeight.
    * The clip is restored before the corner image is drawn.
    */
   public void drawCreditsScroll() {
      this.canvas.fillRect(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.graphics.setClip(0, this.originY + 40, GameCanvas.screenWidth, 120);
      this.graphics.setColor(16777215);

      for(int i = 0; i < this.canvas.textLines.length; ++i) {
         TextRenderer.getInstance().drawString(this.graphics, this.canvas.textLines[i].trim(), GameCanvas.screenWidth / 2, this.originY + 160 + i * this.canvas.lineHeight - this.frame * 2, 0 | 1 | 16);
      }

      this.graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
      this.graphics.drawImage(this.images[0], GameCanvas.screenWidth - 29, GameCanvas.screenHeight - 9, 16 | 4);
   }
}
