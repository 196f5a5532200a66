/**
 * Key routing for a set of menus, chosen first by menuId and then by cmd. A handled key leads to
 * at most one switchTo call, always with false, or to one of the shared handlers; unhandled keys
 * change nothing.
 */
public class CraftMenu extends BaseScreen {
    /**
     * Third argument passed to adjustCursor for cursorB under cmd 154.
     */
    int shiftState;
    /**
     * Read under cmd 118 to choose between 35, 37 and 39. Values outside 0 to 2 make that command
     * ignore OK and -7.
     */
    int mode;
    /**
     * Stepped back by keyTab under cmd 113 and 127.
     */
    int tabIndex;
    /**
     * Shared by the cursor lists of menu 5 (positions 0 to 4), menu 6 (0 to 3) and menus 3 and 4
     * (0 to 2). A value carried over from a longer list makes OK match no position in a shorter
     * one.
     */
    int menuCursor;

    /**
     * Dispatches a key press to the current menu and command.
     * Negative key codes are the device's navigation and soft keys; 35 and 42 are '#' and '*'.
     */
    public void handleKey2(int key) {
        // Keys are dropped unless ready is set and both state and subState hold 999. Nothing is
        // queued for later.
        if (ready && state == 999 && subState == 999) {
            // While actor.locked is set, every key goes to handleOther and none of the menu
            // branches run.
            if (!actor.locked) {
                if (menuId == 102) {
                    if (key == -6) {
                        switchTo(3, false);
                    } else {
                        if (key == -7) {
                            switchTo(995, false);
                        } else {
                            // The raw direction codes -1 to -4, the remapped direction keys, '#',
                            // '*' and keyTab all go to handleNumKey; only keys outside that set
                            // reach handleKey. -6 and -7 are tested first, so they never reach
                            // either handler.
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
                        if (cmd == 103) {
                            if (key == -7) {
                                switchTo(23, false);
                            } else {
                                if (key != -1 && key != actor.keyUp) {
                                    if (key != -2 && key != actor.keyDown) {
                                        if (key == -5 || key == actor.keyOk) {
                                            // Cursor positions 0 to 3 map to every second state
                                            // from 35: 0 gives 35, 1 gives 37, 2 gives 39 and 3
                                            // gives 41. Position 4 would compute 43, but it is
                                            // sent to 97 instead, while target is still
                                            // overwritten with 43.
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
                            // Up or down records lastKey and goes to 61, and left or right records
                            // lastKey and goes to 45. OK goes to 47, keyBack to 49, and keyAlt or
                            // -7 to 51. keyBack is tested before keyAlt, so if both share one
                            // code, keyBack wins.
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
                                    // lastKey is set before switchTo, so it already holds the
                                    // pressed key during that call.
                                    this.lastKey = key;
                                    switchTo(45, false);
                                    return;
                                }
                            }
                            this.lastKey = key;
                            switchTo(61, false);
                        } else if (cmd == 115) {
                            if (key != -5 && key != actor.keyOk) {
                                if (key != -7) {
                                    return;
                                }
                            }
                            switchTo(53, false);
                        } else if (cmd != 116 && cmd != 121) {
                            if (cmd == 118) {
                                if (key != -5 && key != actor.keyOk) {
                                    if (key != -7) {
                                        return;
                                    }
                                }
                                // Modes 0, 1 and 2 give 35, 37 and 39 (35 + mode * 2), the same
                                // states menu 5 reaches from cursor 0 to 2. Any other mode makes
                                // the key do nothing.
                                if (mode == 0) {
                                    switchTo(35, false);
                                } else if (mode == 1) {
                                    switchTo(37, false);
                                } else if (mode == 2) {
                                    switchTo(39, false);
                                }
                            } else if (cmd == 119) {
                                // Every key goes to 51, including keys no other branch accepts.
                                switchTo(51, false);
                            } else if (cmd == 113) {
                                // keyTab is tested before the direction and OK keys, so if it
                                // shares a code with one of them, the tab step wins. Up and down
                                // record lastKey and go to 65, OK goes to 67, and -7 goes to 51.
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
                                if (key != -5 && key != actor.keyOk) {
                                    if (key != -7) {
                                        return;
                                    }
                                }
                                switchTo(73, false);
                            } else if (cmd == 123) {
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
                                        // Only OK, the raw and remapped up and down keys, and -7
                                        // reach handleAction; left, right and all other keys are
                                        // ignored.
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
                            // Two-choice prompt for cmd 116 and 121, with sub as the highlighted
                            // choice that left and right toggle. keyBack, or OK while sub is 0,
                            // goes to 55. keyAlt, -7, or OK while sub is 1, goes to 53. Other keys
                            // are ignored. The same shape recurs below with other targets.
                            if (key != actor.keyBack) {
                                if (key != -5 && key != actor.keyOk || sub != 0) {
                                    if (key != actor.keyAlt) {
                                        if (key != -7) {
                                            if (key != -5 && key != actor.keyOk || sub != 1) {
                                                if (key != -3 && key != actor.keyLeft) {
                                                    if (key != -4 && key != actor.keyRight) {
                                                        return;
                                                    }
                                                    // The upper argument is 1, the only other value the
                                                    // OK tests expect. With sub at any value other than
                                                    // 0 or 1, OK falls through every test and does
                                                    // nothing.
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
                        if (cmd == 103) {
                            if (key == -7) {
                                switchTo(23, false);
                            } else {
                                if (key != -1 && key != actor.keyUp) {
                                    if (key != -2 && key != actor.keyDown) {
                                        if (key == -5 || key == actor.keyOk) {
                                            // Positions 0 to 3 map to 75, 81, 41 and 97.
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
                            // Same two-choice prompt as in menu 5: keyBack, or OK with sub 0, goes
                            // to 79; keyAlt, -7, or OK with sub 1, goes to 77.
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
                            // Only the raw -5 code is accepted here; actor.keyOk and -7 are not
                            // checked.
                            if (key == -5) {
                                switchTo(80, false);
                            }
                        } else if (cmd == 126) {
                            // Same two-choice prompt: keyBack, or OK with sub 0, goes to 87;
                            // keyAlt, -7, or OK with sub 1, goes to 77.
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
                                if (key != -5 && key != actor.keyOk) {
                                    if (key != -7) {
                                        return;
                                    }
                                }
                                switchTo(73, false);
                            } else if (cmd == 130) {
                                // Same two-choice prompt with the targets of cmd 116 and 121 in
                                // menu 5: 55 for keyBack or OK with sub 0, and 53 otherwise.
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
                        if (menuId != 114 && menuId != 136 && menuId != 135) {
                            if (menuId == 134) {
                                if (cmd == 201) {
                                    if (key == -5 || key == actor.keyOk) {
                                        switchTo(110, false);
                                    }
                                } else {
                                    if (key == -5 || key == actor.keyOk) {
                                        // Each OK press adds one to actor.count. On reaching
                                        // actor.max it is stepped back to max - 1 before
                                        // switching, so count stays below max and every further OK
                                        // press reaches max again and repeats the switch. For
                                        // example, with max 5 and count 4, OK takes count to 5,
                                        // back to 4, then to 108 or 107 depending on isUnlocked.
                                        actor.count++;
                                        if (actor.count == actor.max) {
                                            actor.count--;
                                            if (isUnlocked(GameData.current)) {
                                                switchTo(108, false);
                                            } else {
                                                switchTo(107, false);
                                            }
                                        }
                                    }
                                }
                            } else if (menuId == 8) {
                                if (key == -7) {
                                    switchTo(115, false);
                                } else {
                                    if (key != -1 && key != actor.keyUp) {
                                        if (key != -2 && key != actor.keyDown) {
                                            if (key == -5 || key == actor.keyOk) {
                                                // An exact spend is allowed: with 100 gold, a price
                                                // of 100 leaves 0 and passes, while a price of 101
                                                // goes to 903. No gold is deducted here; only
                                                // purchasePending is set, and the deduction is made
                                                // under menu 157.
                                                if (GameData.gold - prices[shopCursor] >= 0) {
                                                    GameData.purchasePending = true;
                                                    switchTo(902, false);
                                                } else {
                                                    switchTo(903, false);
                                                }
                                            }
                                        } else {
                                            // shopCursor is later used to index prices, so every
                                            // position it can reach here needs an entry in prices.
                                            shopCursor = actor.wrapInc(shopCursor, shopItemCount);
                                        }
                                    } else {
                                        shopCursor = actor.decWrap(shopCursor, shopItemCount);
                                    }
                                }
                            } else if (menuId == 157) {
                                // Two-choice prompt for the purchase. keyBack, or OK while sub is
                                // 0, deducts the price and goes to 899. keyAlt, -7, or OK while
                                // sub is 1, goes to 905 with gold unchanged.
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
                                // The charge reads prices[shopCursor] again, the same entry tested
                                // in menu 8, so it equals the checked price only while shopCursor
                                // is unchanged since then.
                                GameData.gold -= prices[shopCursor];
                                switchTo(899, false);
                            } else if (menuId == 139) {
                                if (key == -5 || key == actor.keyOk) {
                                    switchTo(905, false);
                                }
                            } else if (menuId == 201) {
                                // OK is ignored while eventId is 2002.
                                if ((key == -5 || key == actor.keyOk) && eventId != 2002) {
                                    switchTo(110, false);
                                }
                            } else if (menuId == 151) {
                                if (key == -5 || key == actor.keyOk) {
                                    // Event ids 256 to 273 and 276 to 289 share one target, while
                                    // 274 and 290 each have their own. For 275 and every id
                                    // outside these ranges, OK does nothing.
                                    if (eventId >= 256 && eventId <= 273 || eventId >= 276 && eventId <= 289) {
                                        switchTo(119, false);
                                    } else if (eventId == 274) {
                                        switchTo(121, false);
                                    } else if (eventId == 290) {
                                        switchTo(125, false);
                                    }
                                }
                            } else if (menuId == 141) {
                                // keyTab and -7 both go to 909; no other key acts.
                                if (key != actor.keyTab) {
                                    if (key != -7) {
                                        return;
                                    }
                                }
                                switchTo(909, false);
                            } else if (menuId == 140) {
                                if (key == -7) {
                                    switchTo(915, false);
                                } else {
                                    if (key == 42 && selectedOption == 1) {
                                        switchTo(915, false);
                                    } else {
                                        // OK acts only while selectedOption is 1, and '*' only
                                        // while it is 0. Both of these, like every direction key,
                                        // record lastKey and go to 913. '*' with selectedOption 1
                                        // was already sent to 915 above, and any other option
                                        // value leaves OK and '*' ignored.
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
                                // Only '#' acts in this menu.
                                if (key == 35) {
                                    switchTo(127, false);
                                }
                            } else if (menuId == 9) {
                                if (key != -5 && key != actor.keyOk) {
                                    if (key != -7) {
                                        return;
                                    }
                                }
                                // Any pendingState other than 999 goes straight to 129. Only with
                                // 999 does the current member's state decide: 0 gives 129 and
                                // anything else gives 1007. GameData.current must index a valid
                                // entry of members on that path.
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
                            if (key != -5 && key != actor.keyOk) {
                                if (key != -7) {
                                    return;
                                }
                            }
                            switchTo(103, false);
                        }
                    } else if (cmd != 7 && cmd != 162) {
                        if (cmd == 500) {
                            if (key == -5 || key == actor.keyOk) {
                                switchTo(93, false);
                            }
                        }
                    } else {
                        // This list does not wrap: pos stops at 0 going up and at posMax going
                        // down.
                        if (key != -1 && key != actor.keyUp) {
                            if (key != -2 && key != actor.keyDown) {
                                // cmd is 7 or 162 here, so each else target belongs to 162.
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
                    if (key == -7) {
                        switchTo(23, false);
                    } else {
                        if (key != -1 && key != actor.keyUp) {
                            if (key != -2 && key != actor.keyDown) {
                                if (key == -5 || key == actor.keyOk) {
                                    // Positions 0 to 2 map to 9, 11 and 97.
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
                            if (key == -7) {
                                switchTo(15, false);
                            } else {
                                // The raw direction codes and the remapped direction keys record
                                // lastKey and go to 13. OK goes to 17 and -7 to 15.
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
                                // All four directions, raw or remapped, go to adjustCursor with 99
                                // as its third argument. OK goes to 18 and -7 to 21.
                                cursorA = adjustCursor(key, cursorA, 99);
                            } else if (cmd != 155 && cmd != 165) {
                                if (cmd == 107) {
                                    if (key == -5 || key == actor.keyOk) {
                                        switchTo(21, false);
                                    }
                                } else if (cmd == 105) {
                                    if (key == -7) {
                                        switchTo(15, false);
                                    } else {
                                        // Same as cmd 104, except OK goes to 25.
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
                                    // Same two-choice prompt: keyBack, or OK with sub 0, goes to
                                    // 27; keyAlt, -7, or OK with sub 1, goes to 29.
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
                                    // Same as cmd 153, except the third argument is the shiftState
                                    // field rather than a fixed 99, so the call uses whatever
                                    // shiftState holds at the time.
                                    cursorB = adjustCursor(key, cursorB, shiftState);
                                } else if (cmd == 109) {
                                    if (key != -5 && key != actor.keyOk) {
                                        if (key != -7) {
                                            return;
                                        }
                                    }
                                    switchTo(29, false);
                                } else if (cmd == 156) {
                                    if (key != -5 && key != actor.keyOk) {
                                        if (key != -7) {
                                            return;
                                        }
                                    }
                                    switchTo(28, false);
                                } else if (cmd == 201) {
                                    if (key == -5 || key == actor.keyOk) {
                                        switchTo(110, false);
                                    }
                                } else if (cmd == 166) {
                                    // OK goes to 10 and -7 to 15; other keys are ignored.
                                    if (key != -5 && key != actor.keyOk) {
                                        if (key == -7) {
                                            switchTo(15, false);
                                        }
                                    } else {
                                        switchTo(10, false);
                                    }
                                }
                            } else {
                                // Commands 155 and 165 land here: OK or -7 goes to 20.
                                if (key != -5 && key != actor.keyOk) {
                                    if (key != -7) {
                                        return;
                                    }
                                }
                                switchTo(20, false);
                            }
                        } else {
                            // Shared by cmd 106 and 158. keyBack, or OK with sub 0, goes to 19 for
                            // 106 and to 141 for 158. keyAlt, -7, or OK with sub 1, goes to 21 for
                            // both.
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
}
