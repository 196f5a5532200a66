import javax.microedition.lcdui.Image;

/**
 * The shown code dispatches keys first on state, then on subState. Each key is answered by queuing
 * a numeric code through queueState, always with false.
 */
public final class EquipmentForgeScreen extends GameMenu {

    private int[] costs = { 0, 0 };
    private short cursor1 = 0;
    private int it = 0;
    private int lastKey = 0;
    private int[] gemIds = { 0, 0 };
    private int r = 0;
    private int limit;
    private int mode = 0;
    private short[] damageTable;
    private boolean failed;
    private boolean active2 = false;
    private short flagsA = 0;
    private short flagsB = 0;
    private short flagsC = 0;
    private String title;

    private int counter = 0;
    private int cooldown = 0;
    private int rowIndex = 0;
    private int cycleIndex = 0;
    private int repeatCount = 0;

    private short[] materialList;
    private String[] materialNames;
    private short[] currentValues;
    private int[] counters;
    private String[] itemNames2;
    private Image []buttonImages5;
    private Image []buttonIcons;
    private Image []itemIcons;
    private Image []handImages;

    public EquipmentForgeScreen(GameCanvas canvas, int offsetX, int offsetY) {
        this.canvas = canvas;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    // Key handling. Codes: -1 up, -2 down, -3 left, -4 right, -5 select, -6/-7 soft keys.
    // Yes/no dialogs: key1 or select on choice 0 confirms, key3, -7 or select on choice 1 declines.
    public final void changeSkill(int key) {
        // Keys are dropped while a transition is outstanding: 999 in both pendingAction and
        // pendingScreen means nothing is queued. A key pressed between queueState and its
        // processing does nothing.
        if (active && pendingAction == 999 && pendingScreen == 999) {
            if (!canvas.pauseRequested) {
                if (state == 102) {
                    // The soft keys are checked before the action and move tests, so they work
                    // whatever is selected.
                    if (key == -6) {
                        queueState(3, false);
                        return;
                    }
                    if (key == -7) {
                        queueState(995, false);
                        return;
                    }
                    // Directional keys, 2/4/6/8, key0, and the MIDP codes 35 (#) and 42 (*) skip
                    // this block and reach moveActor below. Every other key is treated as a
                    // possible action.
                    if (key != -1 && key != -2 && key != -3 && key != -4
                            && key != canvas.key2 && key != canvas.key4 && key != canvas.key6 && key != canvas.key8
                            && key != 35 && key != 42 && key != canvas.key0) {
                        if (key != -5 && key != canvas.key5) {
                            // The corner digits are kept in actionCode so that state 131 can tell
                            // which one was pressed.
                            if (key == canvas.key1 || key == canvas.key3 || key == canvas.key7 || key == canvas.key9) {
                                actionCode = key;
                                queueState(131, false);
                            }
                        } else if (GameState.lastKey != -1) {
                            // Order matters. Kinds 0 and 15 queue 7. Kinds 1, 2, 4, 16 and 17
                            // queue 5. Kind 5 queues 33 and kind 6 queues 31. After that, a
                            // targetId other than -1 or -2 wins over itemId. Kind 14 with neither
                            // queues nothing.
                            if (actors[GameState.lastKey].kind != 0 && actors[GameState.lastKey].kind != 15) {
                                if (actors[GameState.lastKey].kind != 1 && actors[GameState.lastKey].kind != 2
                                        && actors[GameState.lastKey].kind != 4
                                        && actors[GameState.lastKey].kind != 16 && actors[GameState.lastKey].kind != 17) {
                                    if (actors[GameState.lastKey].kind == 5) {
                                        queueState(33, false);
                                    } else if (actors[GameState.lastKey].kind == 6) {
                                        queueState(31, false);
                                    } else if (actors[GameState.lastKey].targetId != -1 && actors[GameState.lastKey].targetId != -2) {
                                        queueState(105, false);
                                    } else if (actors[GameState.lastKey].itemId != -1) {
                                        queueState(96, false);
                                    } else if (actors[GameState.lastKey].kind != 14) {
                                        queueState(101, false);
                                    }
                                } else {
                                    queueState(5, false);
                                }
                            } else {
                                queueState(7, false);
                            }
                        } else if (markerOffset[0] != -1 && markerOffset[1] != -1
                                && actors[0].pos[0] >= viewOrigin[0] + markerOffset[0]
                                && actors[0].pos[0] <= viewOrigin[0] + markerOffset[0] + 36
                                && actors[0].pos[1] >= viewOrigin[1] + markerOffset[1]
                                && actors[0].pos[1] <= viewOrigin[1] + markerOffset[1] + 36) {
                            queueState(113, false);
                        }
                        // an action was started: stop the player
                        if (pendingAction == 7 || pendingAction == 5 || pendingAction == 33 || pendingAction == 31
                                || pendingAction == 105 || pendingAction == 96 || pendingAction == 101
                                || pendingAction == 113 || pendingAction == 131) {
                            clearInput();
                            actors[0].command = 1001;
                            actors[0].frame = 0;
                        }
                        // Returning here keeps action keys, including unmatched ones, from ever
                        // reaching moveActor.
                        return;
                    }
                    moveActor(0, key);
                    return;
                }

                if (state == 3 || state == 4) {
                    if (subState == 103) {
                        if (key == -7) {
                            queueState(23, false);
                            return;
                        }
                        if (key == -1 || key == canvas.key2) {
                            // The bound passed is the last index: entries 0..2 are handled below.
                            // Up steps down and down steps up through the list.
                            cycleIndex = GameCanvas.cycleDown(cycleIndex, 2);
                            return;
                        }
                        if (key == -2 || key == canvas.key8) {
                            cycleIndex = GameCanvas.cycleUp(cycleIndex, 2);
                            return;
                        }
                        if (key == -5 || key == canvas.key5) {
                            if (cycleIndex == 0) {
                                queueState(9, false);
                                return;
                            }
                            if (cycleIndex == 1) {
                                queueState(11, false);
                                return;
                            }
                            if (cycleIndex == 2) {
                                queueState(97, false);
                                return;
                            }
                        }
                        return;
                    }
                    // Lists, notices and events are delegated to shared helpers. States 5 and 6
                    // repeat these same checks.
                    if (subState == 7 || subState == 162) {
                        handleListKey(key);
                        return;
                    }
                    if (subState == 114 || subState == 136 || subState == 135) {
                        handleNoticeKey(key);
                        return;
                    }
                    if (subState == 134) {
                        handleEventKey(key);
                        return;
                    }
                    if (subState == 161) {
                        // Only select, 2/8, up/down and -7 are forwarded to handleKeyInput. Other
                        // keys are dropped here, not passed on with the rest.
                        if (key == -5 || key == canvas.key5 || key == canvas.key8
                                || key == -2 || key == canvas.key2 || key == -1 || key == -7) {
                            handleKeyInput(key);
                        }
                        return;
                    }
                    if (subState == 500) {
                        if (key == -5 || key == canvas.key5) {
                            queueState(93, false);
                        }
                        return;
                    }
                    if (subState == 104) {
                        if (key == -7) {
                            queueState(15, false);
                            return;
                        }
                        // Directions go to 13 with the key kept in actionCode, as in subState 105.
                        // Select queues 17 here but 25 there.
                        if (key == -1 || key == -2 || key == -3 || key == -4
                                || key == canvas.key2 || key == canvas.key4 || key == canvas.key6 || key == canvas.key8) {
                            actionCode = key;
                            queueState(13, false);
                            return;
                        }
                        if (key == -5 || key == canvas.key5) {
                            queueState(17, false);
                        }
                        return;
                    }
                    if (subState == 106 || subState == 158) {
                        // && binds tighter than ||, so key1 confirms whatever confirmChoice holds.
                        // Select confirms only while choice 0 is highlighted. 106 queues 19, and
                        // 158 queues 141.
                        if (key == canvas.key1 || (key == -5 || key == canvas.key5) && confirmChoice == 0) {
                            if (subState == 106) {
                                queueState(19, false);
                                return;
                            }
                            queueState(141, false);
                            return;
                        }
                        if (key == canvas.key3 || key == -7 || (key == -5 || key == canvas.key5) && confirmChoice == 1) {
                            queueState(21, false);
                            return;
                        }
                        if (key == -3 || key == canvas.key4) {
                            // Left and right move between the two choices, 0 and 1.
                            confirmChoice = GameCanvas.cycleDown(confirmChoice, 1);
                            return;
                        }
                        if (key == -4 || key == canvas.key6) {
                            confirmChoice = GameCanvas.cycleUp(confirmChoice, 1);
                        }
                        return;
                    }
                    if (subState == 153) {
                        if (key == -1 || key == canvas.key2 || key == -2 || key == canvas.key8
                                || key == -3 || key == canvas.key4 || key == -4 || key == canvas.key6) {
                            // Every direction key goes to stepValue, with quantity bounded by 99.
                            quantity = stepValue(key, quantity, 99);
                            return;
                        }
                        if (key == -5 || key == canvas.key5) {
                            queueState(18, false);
                            return;
                        }
                        if (key == -7) {
                            queueState(21, false);
                        }
                        return;
                    }
                    if (subState == 155 || subState == 165) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            queueState(20, false);
                        }
                        return;
                    }
                    if (subState == 107) {
                        if (key == -5 || key == canvas.key5) {
                            queueState(21, false);
                        }
                        return;
                    }
                    if (subState == 105) {
                        if (key == -7) {
                            queueState(15, false);
                            return;
                        }
                        if (key == -1 || key == -2 || key == -3 || key == -4
                                || key == canvas.key2 || key == canvas.key4 || key == canvas.key6 || key == canvas.key8) {
                            actionCode = key;
                            queueState(13, false);
                            return;
                        }
                        if (key == -5 || key == canvas.key5) {
                            queueState(25, false);
                        }
                        return;
                    }
                    if (subState == 108) {
                        if (key == canvas.key1 || (key == -5 || key == canvas.key5) && confirmChoice == 0) {
                            queueState(27, false);
                            return;
                        }
                        if (key == canvas.key3 || key == -7 || (key == -5 || key == canvas.key5) && confirmChoice == 1) {
                            queueState(29, false);
                            return;
                        }
                        if (key == -3 || key == canvas.key4) {
                            confirmChoice = GameCanvas.cycleDown(confirmChoice, 1);
                            return;
                        }
                        if (key == -4 || key == canvas.key6) {
                            confirmChoice = GameCanvas.cycleUp(confirmChoice, 1);
                        }
                        return;
                    }
                    if (subState == 154) {
                        if (key == -1 || key == canvas.key2 || key == -2 || key == canvas.key8
                                || key == -3 || key == canvas.key4 || key == -4 || key == canvas.key6) {
                            // Same stepping as subState 153, but selectedCount is bounded by limit
                            // instead of 99.
                            selectedCount = stepValue(key, selectedCount, limit);
                            return;
                        }
                        if (key == -5 || key == canvas.key5) {
                            queueState(26, false);
                            return;
                        }
                        if (key == -7) {
                            queueState(29, false);
                        }
                        return;
                    }
                    if (subState == 109) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            queueState(29, false);
                        }
                        return;
                    }
                    if (subState == 156) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            queueState(28, false);
                        }
                        return;
                    }
                    if (subState == 201) {
                        if (key == -5 || key == canvas.key5) {
                            queueState(110, false);
                        }
                        return;
                    }
                    if (subState == 166) {
                        if (key == -5 || key == canvas.key5) {
                            queueState(10, false);
                            return;
                        }
                        if (key == -7) {
                            queueState(15, false);
                        }
                    }
                    return;
                }

                if (state == 5) {
                    if (subState == 103) {
                        if (key == -7) {
                            queueState(23, false);
                            return;
                        }
                        if (key == -1 || key == canvas.key2) {
                            // Five entries, 0..4. Index 4 leaves through 97, as the last entry
                            // does in the other state menus.
                            cycleIndex = GameCanvas.cycleDown(cycleIndex, 4);
                            return;
                        }
                        if (key == -2 || key == canvas.key8) {
                            cycleIndex = GameCanvas.cycleUp(cycleIndex, 4);
                            return;
                        }
                        if (key == -5 || key == canvas.key5) {
                            // menuAction maps cycleIndex 0..3 to 35, 37, 39 and 41. It is assigned
                            // before the index-4 test, so it holds 43 when 97 is queued instead.
                            menuAction = 35 + (cycleIndex << 1);
                            if (cycleIndex == 4) {
                                queueState(97, false);
                                return;
                            }
                            queueState(menuAction, false);
                        }
                        return;
                    }
                    if (subState == 110) {
                        if (key == -1 || key == canvas.key2 || key == -2 || key == canvas.key8) {
                            actionCode = key;
                            queueState(61, false);
                            return;
                        }
                        if (key == -3 || key == canvas.key4 || key == -4 || key == canvas.key6) {
                            actionCode = key;
                            queueState(45, false);
                            return;
                        }
                        if (key == -5 || key == canvas.key5) {
                            queueState(47, false);
                            return;
                        }
                        if (key == canvas.key1) {
                            queueState(49, false);
                            return;
                        }
                        if (key == canvas.key3 || key == -7) {
                            queueState(51, false);
                        }
                        return;
                    }
                    if (subState == 115) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            queueState(53, false);
                        }
                        return;
                    }
                    if (subState == 116 || subState == 121) {
                        if (key == canvas.key1 || (key == -5 || key == canvas.key5) && confirmChoice == 0) {
                            queueState(55, false);
                            return;
                        }
                        if (key == canvas.key3 || key == -7 || (key == -5 || key == canvas.key5) && confirmChoice == 1) {
                            queueState(53, false);
                            return;
                        }
                        if (key == -3 || key == canvas.key4) {
                            confirmChoice = GameCanvas.cycleDown(confirmChoice, 1);
                            return;
                        }
                        if (key == -4 || key == canvas.key6) {
                            confirmChoice = GameCanvas.cycleUp(confirmChoice, 1);
                        }
                        return;
                    }
                    if (subState == 118) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            // mode 0, 1 and 2 return to 35, 37 and 39, the same codes menuAction
                            // takes for cycleIndex 0..2. Any other mode leaves the key unanswered.
                            if (mode == 0) {
                                queueState(35, false);
                                return;
                            }
                            if (mode == 1) {
                                queueState(37, false);
                                return;
                            }
                            if (mode == 2) {
                                queueState(39, false);
                                return;
                            }
                        }
                        return;
                    }
                    if (subState == 119) {
                        // Any key at all, including ones ignored elsewhere, moves on to 51.
                        queueState(51, false);
                        return;
                    }
                    if (subState == 113) {
                        if (key == canvas.key0) {
                            // With bound 1, key0 flips cooldown between 0 and 1 on each press.
                            cooldown = GameCanvas.cycleDown(cooldown, 1);
                            return;
                        }
                        if (key == -1 || key == canvas.key2 || key == -2 || key == canvas.key8) {
                            actionCode = key;
                            queueState(65, false);
                            return;
                        }
                        if (key == -5 || key == canvas.key5) {
                            queueState(67, false);
                            return;
                        }
                        if (key == -7) {
                            queueState(51, false);
                        }
                        return;
                    }
                    if (subState == 120) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            queueState(73, false);
                        }
                        return;
                    }
                    if (subState == 123) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            queueState(71, false);
                        }
                        return;
                    }
                    if (subState == 7 || subState == 162) {
                        handleListKey(key);
                        return;
                    }
                    if (subState == 114 || subState == 136 || subState == 135) {
                        handleNoticeKey(key);
                        return;
                    }
                    if (subState == 134) {
                        handleEventKey(key);
                        return;
                    }
                    if (subState == 161) {
                        if (key == -5 || key == canvas.key5 || key == canvas.key8
                                || key == -2 || key == canvas.key2 || key == -1 || key == -7) {
                            handleKeyInput(key);
                        }
                        return;
                    }
                    if (subState == 500) {
                        if (key == -5 || key == canvas.key5) {
                            queueState(93, false);
                        }
                    }
                    return;
                }

                if (state == 6) {
                    if (subState == 103) {
                        if (key == -7) {
                            queueState(23, false);
                            return;
                        }
                        if (key == -1 || key == canvas.key2) {
                            // Four entries, 0..3, each queuing a fixed code. 3 queues 97.
                            cycleIndex = GameCanvas.cycleDown(cycleIndex, 3);
                            return;
                        }
                        if (key == -2 || key == canvas.key8) {
                            cycleIndex = GameCanvas.cycleUp(cycleIndex, 3);
                            return;
                        }
                        if (key == -5 || key == canvas.key5) {
                            if (cycleIndex == 0) {
                                queueState(75, false);
                                return;
                            }
                            if (cycleIndex == 1) {
                                queueState(81, false);
                                return;
                            }
                            if (cycleIndex == 2) {
                                queueState(41, false);
                                return;
                            }
                            if (cycleIndex == 3) {
                                queueState(97, false);
                                return;
                            }
                        }
                        return;
                    }
                    if (subState == 124) {
                        if (key == canvas.key1 || (key == -5 || key == canvas.key5) && confirmChoice == 0) {
                            queueState(79, false);
                            return;
                        }
                        if (key == canvas.key3 || key == -7 || (key == -5 || key == canvas.key5) && confirmChoice == 1) {
                            queueState(77, false);
                            return;
                        }
                        if (key == -3 || key == canvas.key4) {
                            confirmChoice = GameCanvas.cycleDown(confirmChoice, 1);
                            return;
                        }
                        if (key == -4 || key == canvas.key6) {
                            confirmChoice = GameCanvas.cycleUp(confirmChoice, 1);
                        }
                        return;
                    }
                    if (subState == 125) {
                        // Only the device select code -5 continues here. key5 is ignored, unlike
                        // in the neighbouring subStates.
                        if (key == -5) {
                            queueState(80, false);
                        }
                        return;
                    }
                    if (subState == 126) {
                        if (key == canvas.key1 || (key == -5 || key == canvas.key5) && confirmChoice == 0) {
                            queueState(87, false);
                            return;
                        }
                        if (key == canvas.key3 || key == -7 || (key == -5 || key == canvas.key5) && confirmChoice == 1) {
                            queueState(77, false);
                            return;
                        }
                        if (key == -3 || key == canvas.key4) {
                            confirmChoice = GameCanvas.cycleDown(confirmChoice, 1);
                            return;
                        }
                        if (key == -4 || key == canvas.key6) {
                            confirmChoice = GameCanvas.cycleUp(confirmChoice, 1);
                        }
                        return;
                    }
                    if (subState == 128 || subState == 129) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            queueState(77, false);
                        }
                        return;
                    }
                    if (subState == 127) {
                        if (key == canvas.key0) {
                            // Same key map as subState 113 in state 5: key0 flips cooldown,
                            // up/down queue 65, select queues 67, -7 queues 51.
                            cooldown = GameCanvas.cycleDown(cooldown, 1);
                            return;
                        }
                        if (key == -1 || key == canvas.key2 || key == -2 || key == canvas.key8) {
                            actionCode = key;
                            queueState(65, false);
                            return;
                        }
                        if (key == -5 || key == canvas.key5) {
                            queueState(67, false);
                            return;
                        }
                        if (key == -7) {
                            queueState(51, false);
                        }
                        return;
                    }
                    if (subState == 131) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            queueState(73, false);
                        }
                        return;
                    }
                    if (subState == 130) {
                        if (key == canvas.key1 || (key == -5 || key == canvas.key5) && confirmChoice == 0) {
                            queueState(55, false);
                            return;
                        }
                        if (key == canvas.key3 || key == -7 || (key == -5 || key == canvas.key5) && confirmChoice == 1) {
                            queueState(53, false);
                            return;
                        }
                        if (key == -3 || key == canvas.key4) {
                            confirmChoice = GameCanvas.cycleDown(confirmChoice, 1);
                            return;
                        }
                        if (key == -4 || key == canvas.key6) {
                            confirmChoice = GameCanvas.cycleUp(confirmChoice, 1);
                        }
                        return;
                    }
                    if (subState == 133) {
                        if (key == -5 || key == canvas.key5 || key == -7) {
                            queueState(71, false);
                        }
                        return;
                    }
                    if (subState == 7 || subState == 162) {
                        handleListKey(key);
                        return;
                    }
                    if (subState == 114 || subState == 136 || subState == 135) {
                        handleNoticeKey(key);
                        return;
                    }
                    if (subState == 134) {
                        handleEventKey(key);
                        return;
                    }
                    if (subState == 161) {
                        if (key == -5 || key == canvas.key5 || key == canvas.key8
                                || key == -2 || key == canvas.key2 || key == -1 || key == -7) {
                            handleKeyInput(key);
                        }
                        return;
                    }
                    if (subState == 500) {
                        if (key == -5 || key == canvas.key5) {
                            queueState(93, false);
                        }
                    }
                    return;
                }

                if (state == 7 || state == 162) {
                    if (subState == 7 || subState == 162) {
                        if (key == -1 || key == canvas.key2) {
                            // The list scroll clamps at 0 and listScrollMax rather than wrapping
                            // as the menus do.
                            if (listScroll > 0) {
                                listScroll--;
                            }
                            return;
                        }
                        if (key == -2 || key == canvas.key8) {
                            if (listScroll < listScrollMax) {
                                listScroll++;
                            }
                            return;
                        }
                        // subState 7 answers key1 and key3/-7 with 89 and 91. subState 162 answers
                        // with 1005 and 1003.
                        if (key == canvas.key1) {
                            if (subState == 7) {
                                queueState(89, false);
                                return;
                            }
                            queueState(1005, false);
                            return;
                        }
                        if (key == canvas.key3 || key == -7) {
                            if (subState == 7) {
                                queueState(91, false);
                                return;
                            }
                            queueState(1003, false);
                        }
                        return;
                    }
                    if (subState == 500) {
                        if (key == -5 || key == canvas.key5) {
                            queueState(93, false);
                        }
                    }
                    return;
                }

                // Used as a main state, any of these notices returns to 103 on select or -7.
                if (state == 114 || state == 136 || state == 135) {
                    if (key == -5 || key == canvas.key5 || key == -7) {
                        queueState(103, false);
                    }
                    return;
                }

                if (state == 134) {
                    if (subState == 201) {
                        if (key == -5 || key == canvas.key5) {
                            queueState(110, false);
                        }
                        return;
                    }
                    // select pages through the event text; the last page triggers the event
                    if (key == -5 || key == canvas.key5) {
                        // attackDelay serves as the page counter. On reaching halfScreenHeight it
                        // is stepped back by one before the event fires. So with halfScreenHeight
                        // 5 and the counter at 4, a press takes it to 5, sets it back to 4, then
                        // queues 108 if triggerEvent returns true or 107 if not.
                        canvas.attackDelay++;
                        if (canvas.attackDelay == canvas.halfScreenHeight) {
                            canvas.attackDelay--;
                            if (triggerEvent(GameState.lastKey)) {
                                queueState(108, false);
                                return;
                            }
                            queueState(107, false);
                        }
                    }
                    return;
                }

                if (state == 8) {
                    if (key == -7) {
                        queueState(115, false);
                        return;
                    }
                    if (key == -1 || key == canvas.key2) {
                        shopCursor = GameCanvas.cycleDown(shopCursor, shopLastIndex);
                        return;
                    }
                    if (key == -2 || key == canvas.key8) {
                        shopCursor = GameCanvas.cycleUp(shopCursor, shopLastIndex);
                        return;
                    }
                    if (key == -5 || key == canvas.key5) {
                        // Equality is enough: gold 50 buys an item priced 50. Gold is not deducted
                        // here, only after confirmation in state 157. shopCursor must be a valid
                        // index into prices.
                        if (GameState.gold - prices[shopCursor] >= 0) {
                            GameState.purchasePending = true;
                            queueState(902, false);
                            return;
                        }
                        queueState(903, false);
                    }
                    return;
                }

                if (state == 157) {
                    if (key == canvas.key1 || (key == -5 || key == canvas.key5) && confirmChoice == 0) {
                        // The price is read again through the current shopCursor, and
                        // affordability is not checked again. This relies on state 8 having tested
                        // the same item before queuing the confirmation.
                        GameState.gold -= prices[shopCursor];
                        queueState(899, false);
                        return;
                    }
                    if (key == canvas.key3 || key == -7 || (key == -5 || key == canvas.key5) && confirmChoice == 1) {
                        queueState(905, false);
                        return;
                    }
                    if (key == -3 || key == canvas.key4) {
                        confirmChoice = GameCanvas.cycleDown(confirmChoice, 1);
                        return;
                    }
                    if (key == -4 || key == canvas.key6) {
                        confirmChoice = GameCanvas.cycleUp(confirmChoice, 1);
                    }
                    return;
                }

                if (state == 139) {
                    if (key == -5 || key == canvas.key5) {
                        queueState(905, false);
                    }
                    return;
                }

                if (state == 201) {
                    // While eventId is 2002, this state cannot be left with select. The subState
                    // 201 handlers under states 3/4 and 134 make no such check.
                    if ((key == -5 || key == canvas.key5) && eventId != 2002) {
                        queueState(110, false);
                    }
                    return;
                }

                if (state == 151) {
                    if (key == -5 || key == canvas.key5) {
                        // && binds tighter than ||, so the two inclusive ranges 256..273 and
                        // 276..289 both queue 119. 274 and 290 have their own codes. 275 and every
                        // other eventId ignore select.
                        if (eventId >= 256 && eventId <= 273 || eventId >= 276 && eventId <= 289) {
                            queueState(119, false);
                            return;
                        }
                        if (eventId == 274) {
                            queueState(121, false);
                            return;
                        }
                        if (eventId == 290) {
                            queueState(125, false);
                            return;
                        }
                    }
                    return;
                }

                if (state == 141) {
                    // Only key0 or -7 close this state. Select is ignored.
                    if (key == canvas.key0 || key == -7) {
                        queueState(909, false);
                    }
                    return;
                }

                if (state == 140) {
                    if (key == -7) {
                        queueState(915, false);
                        return;
                    }
                    if (key == -1 || key == canvas.key2 || key == -2 || key == canvas.key8
                            || key == -3 || key == canvas.key4 || key == -4 || key == canvas.key6
                            || key == 42) {
                        actionCode = key;
                        queueState(913, false);
                    }
                    return;
                }

                if (state == 152) {
                    // Only # (35) leaves this state.
                    if (key == 35) {
                        queueState(127, false);
                    }
                    return;
                }

                if (state == 9) {
                    if (key == -5 || key == canvas.key5 || key == -7) {
                        // A queued action always closes with 129. Otherwise an actor amount of 0
                        // closes with 129 and any other amount leads to 1007. GameState.lastKey
                        // indexes actors here.
                        if (queuedAction != 999) {
                            queueState(129, false);
                            return;
                        }
                        if (this.actors[GameState.lastKey].amount == 0) {
                            queueState(129, false);
                            return;
                        }
                        queueState(1007, false);
                    }
                    return;
                }

                if (state == 161) {
                    if (key == -5 || key == canvas.key5 || key == canvas.key8
                            || key == -2 || key == canvas.key2 || key == -1 || key == -7) {
                        handleKeyInput(key);
                    }
                    return;
                }

                if (state == 300) {
                    if (key == -5 || key == canvas.key5) {
                        queueState(1009, false);
                    }
                }
            } else {
                // While a pause is requested, every key goes to the pause handler and none reach
                // the state tests.
                handlePausedKey(key);
            }
        }
    }
}
