import javax.microedition.lcdui.Image;

/**
 * Screen state machine for the shop, selling, enhancing, gem setting, crafting, cooking and the
 * map. The bag is four parallel Vectors, gameData.slotLists[0..3], indexed by the same slot
 * number, so any add or remove has to touch all four to keep them aligned. A bag counts as full at
 * gameData.maxSlots * 7 entries.
 */
public class CraftMenu extends BaseScreen {
    Image[] icons;
    Image[] buttonImages;
    /**
     * Gold price of the pending enhance or gem action, reset to 0 after each result. Being a
     * short, totals above 32767 wrap.
     */
    short cost;
    /**
     * Index chosen in each of the two panels; -1 means nothing picked yet, and state 49 refuses to
     * proceed while either is -1.
     */
    short[] selectedSlots;
    short[] itemCounts;
    short[] haveCounts;
    /**
     * Per-panel cost inputs: scaled totals in modes 0 and 2, grades in mode 1.
     */
    int[] costParts;
    int menuByte4;
    int itemGrade;
    int[] slotTable;
    int skillLevel;
    int shiftState;
    int mode;
    int[] moveState;
    String[] itemNames;
    String message;
    boolean canSucceed;
    short cursor;
    short itemListTop;
    short ingredientListTop;
    int counter;
    int craftStep;
    int entryStep;

    // Runs the work queued for the current state, then picks the next state.
    public void updateState() {
        if (state == 1) {
            canvas.setLoadingStep(1);
            // A pending resume restores save 0 in place of loading the map, layer and actors from
            // data. setLoadingStep calls run 1 through 9 in order on both paths.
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
            // initFlag 0 starts the first-run script 2000 and queues state 108. Script 2007
            // reaching its end in state 110 sets the flag to 1.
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
            // Unless state 108 was queued above, the machine goes idle at 999 after loading.
            if (state != 108) {
                state = 999;
            }
            finishLoading();
            canvas.setLoadingStep(9);
            canvas.lastCommand = 99;
            canvas.refreshScreen();
        } else if (state == 3) {
            if ((menuCursor >= 1 && menuCursor <= 14) || menuCursor == 24
                    || menuCursor == 89 || menuCursor == 90) {
                menuCursor = -1;
            }
            clearCraftPanels();
        } else if (state == 5) {
            // States 5, 7, 31 and 33 share this preparation and differ only in the chat entry
            // shown (0, 0, 1, 2) and the target state (3, 4, 5, 6).
            resetActorSlots();
            this.actors[0].nextAction = 1001;
            this.actors[0].activeFlag = 0;
            clearCraftState();
            System.gc();
            loadNameCache();
            showChatEntry(0);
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
            showChatEntry(0);
            entryStep = 0;
            resetTextPanel();
            changeState(4);
            setScript(103);
            setNextState(999, true);
        } else if (state == 9) {
            loadImages();
            loadIconImages();
            headerImage = this.canvas.loadImage("/img/ui/41");
            loadTextImage(0);
            storeBase = this.actors[gameData.selectedActor].storeCode;
            storeSize = this.actors[gameData.selectedActor].storeCount;
            // Counts above 1000 drop the 1000, so 1012 loads 12 entries. State 41 reads storeCount
            // without this adjustment.
            if (storeSize > 1000) {
                storeSize -= 1000;
            }
            // Twenty stores share one file. Store code 47 reads row 7 of store_2.txt.
            loadShopItems(canvas
                    .loadShortRow("/data/store/store_" + storeBase / 20 + ".txt",
                            storeSize, storeBase % 20), false);
            shiftIndexList(1);
            if (command == 3) {
                moveSelectionUp(pagePos - 1);
                setFlags(true, false, false);
            } else if (command == 4) {
                moveSelectionUp(pagePos + 1);
                setFlags(false, true, false);
            }
            System.gc();
            // busy guards the timer so it is only started once; it is set to 1 before startTimer
            // runs.
            if (command == 4 && canvas.busy == 0) {
                canvas.busy = 1;
                canvas.startTimer();
                setScript(166);
            } else {
                setScript(104);
            }
            setNextState(999, true);
        } else if (state == 10) {
            setScript(104);
            setNextState(999, true);
        } else if (state == 11) {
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
            refreshCraftList();
            clearList();
            refreshList();
            setScript(103);
            setNextState(999, true);
        } else if (state == 17) {
            costMultiplier = 1;
            chatFlag = 0;
            if (command == 4) {
                // && binds tighter than ||, so this is two id ranges, 3240–3272 and 3424–3437,
                // both sent to script 158.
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
            setScript(106);
            setNextState(999, true);
        } else if (state == 19) {
            // The bag must have room for one more entry. With maxSlots 4, purchases stop at 28
            // entries.
            if (gameData.slotLists[0].size() < gameData.maxSlots * 7) {
                boolean affordable = false;
                // Kind 4 actors price by costTable[selectionIndex]; all others charge stats[9] *
                // costMultiplier. Gold is checked before it is deducted, so this path never takes
                // gold below zero.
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
                    // For commands 3 and 4 each of the four lists receives exactly one entry,
                    // keeping them the same length.
                    gameData.slotLists[0].addElement(new Integer(itemId));
                    // slotLists[1] holds -1 for command 3 and the bought quantity for command 4.
                    // slotLists[2] is 1 for ids 2200–2399 and -1 for the rest under command 4.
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
            pendingShop = 99;
            canvas.infoText = null;
            setScript(104);
            setNextState(999, true);
        } else if (state == 21) {
            setScript(104);
            setNextState(999, true);
        } else if (state == 23) {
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
            // Slots flagged 1 can never be sold (alert 2).
            if (slotFlags[selectionIndex] != 1) {
                // items still needed by a quest cannot be sold
                boolean sellable = true;
                for (int k3 = 0; k3 < gameData.shopEntries.size(); k3++) {
                    for (int i4 = 0; i4 < 3; i4++) {
                        // Entries of kind 8001 are skipped; every other entry blocks the sale if
                        // any of its three item ids matches the slot's id.
                        if (gameData.questKinds[k3] != 8001) {
                            if (gameData.questItemIds[k3][i4] == ((Integer) gameData.slotLists[0]
                                    .elementAt(selectionIndex)).shortValue()) {
                                sellable = false;
                            }
                        }
                    }
                }
                if (sellable) {
                    sellCount = 1;
                    chatFlag = 0;
                    if (command == 3 || command == 4) {
                        // Ids up to 1599 always count as a single item. Higher ids sell from the
                        // stack count in slotLists[1].
                        if (sellItemId <= 1599) {
                            shiftState = 1;
                        } else {
                            shiftState = ((Integer) gameData.slotLists[1]
                                    .elementAt(selectionIndex)).intValue();
                        }
                    }
                    // The sell price is 2% of the stat price: a price of 1250 pays 25. This range
                    // stops at 3248, narrower than the 3240–3272 buy range in state 17.
                    if (itemIds[selectionIndex] >= 3240 && itemIds[selectionIndex] <= 3248
                            || itemIds[selectionIndex] >= 3424
                            && itemIds[selectionIndex] <= 3437) {
                        sellMoney = stats[7] * 20 / 1000;
                    } else {
                        sellMoney = stats[9] * 20 / 1000;
                        System.out.println("sellMoney2========" + sellMoney);
                    }
                    // Integer division can give 0 (any price below 50), so every sale pays at
                    // least 1.
                    if (sellMoney == 0) {
                        sellMoney = 1;
                    }
                    System.out.println("sellMoney2444444=====" + sellMoney);
                    // Stacks of more than one item go to script 154 to choose a quantity; singles
                    // go straight to confirmation.
                    if (sellItemId >= 1600 && shiftState != 1) {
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
            setScript(108);
            setNextState(999, true);
        } else if (state == 27) {
            // Gold is capped at 9,999,999.
            if (gameData.gold + sellMoney * sellCount <= 9999999) {
                gameData.gold += sellMoney * sellCount;
            } else {
                gameData.gold = 9999999;
            }
            // A partial sale only lowers the stack count. Selling the whole stack removes the slot
            // from all four lists. A sellCount above shiftState changes no slot.
            if (sellCount < shiftState) {
                gameData.slotLists[1].setElementAt(new Integer(shiftState
                        - sellCount), selectionIndex);
            } else if (sellCount == shiftState) {
                sellItemId = itemIds[selectionIndex];
                // This runs before the four removals so it still sees the entry at selectionIndex.
                loadSlotDetail(sellItemId, selectionIndex, true);
                gameData.slotLists[0].removeElementAt(selectionIndex);
                gameData.slotLists[1].removeElementAt(selectionIndex);
                gameData.slotLists[2].removeElementAt(selectionIndex);
                gameData.slotLists[3].removeElementAt(selectionIndex);
                clearList();
                // stats is dropped and the sell list rebuilt because every index after the removed
                // slot has shifted down by one.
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
            drawResultImage(canvas.resultText);
            setScript(105);
            setNextState(999, true);
        } else if (state == 29) {
            setScript(105);
            setNextState(999, true);
        } else if (state == 31) {
            resetActorSlots();
            this.actors[0].nextAction = 1001;
            this.actors[0].activeFlag = 0;
            clearCraftState();
            System.gc();
            loadNameCache();
            showChatEntry(1);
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
            showChatEntry(2);
            entryStep = 0;
            resetTextPanel();
            changeState(6);
            setScript(103);
            setNextState(999, true);
        } else if (state == 35 || state == 37) {
            loadImages();
            loadIconImages();
            headerImage = this.canvas.loadImage("/img/ui/41");
            buttonImages = new Image[2];
            // Both modes load the same two button images; they differ in mode and text image.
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
            // Mode 0 lists item ids 0–1599 for both panels. Mode 1 lists ids 2200–2399.
            if (mode == 0) {
                setRowRange(0, 1599, 1);
                setRowRange(0, 1599, 3);
            } else if (mode == 1) {
                setRowRange(2200, 2399, 1);
                setRowRange(2200, 2399, 4);
            }
            // Both panels need at least one entry. Otherwise charCode 118 jumps directly to the
            // cleanup in state 51 on the next update, and any other caller gets alert 4 or 5.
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
                // All panel cursors and list positions restart at the top. Panel 0 is focused
                // first.
                selectedSlots = new short[] { -1, -1 };
                canSucceed = false;
                cursor = 0;
                selectionIndex = 0;
                itemListPos = 0;
                itemListTop = 0;
                ingredientIndex = 0;
                ingredientListPos = 0;
                ingredientListTop = 0;
                // cursor was just set to 0, so the else branch only runs in mode 1.
                if (mode == 0 && cursor == 0) {
                    short slotRef = ((Integer) stackList.elementAt(selectionIndex)).shortValue();
                    drawItemRow(itemIds[selectionIndex], slotRef, 102, true, true);
                    drawItemRowInfo(itemIds[selectionIndex], 0, 102, stats);
                    drawItemLabel(itemIds[selectionIndex], slotRef, 102);
                } else {
                    short slotRef = ((Integer) stackList.elementAt(selectionIndex)).shortValue();
                    drawItemRow(itemIds[selectionIndex], slotRef, 102, true, true);
                }
                cost = 0;
                setScript(110);
                setNextState(999, true);
            } else {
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
            // Mode 2 pairs weapons (ids 200–399) in panel 1 with gems (ids 2200–2399) in panel 2.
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
                canSucceed = false;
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
                    // Alert 6 reports no weapons and alert 7 no gems. A missing weapon takes
                    // precedence.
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
            loadImages();
            loadIconImages();
            loadTabImages();
            headerImage = this.canvas.loadImage("/img/ui/41");
            craftStep = 0;
            mode = 3;
            // Command 5 and command 6 share this setup. They differ in text image and script, 113
            // or 127.
            if (command == 5) {
                loadTextImage(5);
            } else if (command == 6) {
                loadTextImage(6);
            }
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
            // Four names match the four-row window scrolled in state 65.
            itemNames = new String[4];
            updateNameList(2);
            if (command == 5) {
                setScript(113);
            } else if (command == 6) {
                setScript(127);
            }
            setNextState(999, true);
        } else if (state == 43) {
            setScript(114);
            setNextState(999, true);
        } else if (state == 45) {
            // Moves within the list of the focused panel. Full detail rows are only drawn for the
            // item panel, and for ingredient ids 0–1599 in modes 0 and 1.
            if ((mode == 0 || mode == 1 || mode == 2) && cursor == 0) {
                moveSelection(itemIds, itemListTop, itemListPos);
                short slotRef = ((Integer) stackList.elementAt(selectionIndex)).shortValue();
                drawItemRow(itemIds[selectionIndex], slotRef, 102, true, true);
                drawItemRowInfo(itemIds[selectionIndex], 0, 102, stats);
                drawItemLabel(itemIds[selectionIndex], slotRef, 102);
            } else if ((mode == 0 || mode == 1) && cursor == 1) {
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
            // Commits the highlighted entry into the focused panel, then recomputes the cost.
            if ((mode == 0 || mode == 1 || mode == 2) && cursor == 1) {
                itemId = ingredientIds[ingredientIndex];
                slot = ingredientIndex;
            } else {
                itemId = itemIds[selectionIndex];
                slot = selectionIndex;
            }
            icons[cursor] = drawIcon(itemId);
            // Gems show as "[level]name", ids 3432–3437 as the plain name, and everything else as
            // stats[0] followed by "[level]name". A level of -1 is shown as 1.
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
            // Mode 0 cost is the item's total scaled by grade × 10%: a total of 500 at grade 3
            // costs 150. Grade 9 keeps the full total, and grade 0 costs nothing.
            if (mode == 0) {
                if (cursor == 0) {
                    costParts[0] = calcTotal(stats);
                    menuByte4 = ((Integer) stackList.elementAt(selectedSlots[0])).intValue();
                    itemGrade = calcGrade(2, menuByte4);
                    skillLevel = itemGrade;
                    if (itemGrade != 9) {
                        costParts[0] = costParts[0] * (itemGrade * 10) / 100;
                    }
                }
            } else if (mode == 1) {
                // Mode 1 costParts hold grades rather than prices. Base ids 3435–3437 count as
                // grade 1.
                if (cursor == 0) {
                    menuByte4 = ((Integer) stackList.elementAt(selectedSlots[0])).intValue();
                    itemGrade = calcGrade(2, menuByte4);
                    slotTable[cursor] = itemIds[selectedSlots[cursor]];
                    costParts[cursor] = itemGrade;
                } else if (cursor == 1) {
                    menuByte4 = ((Integer) slotDetailList.elementAt(selectedSlots[1])).intValue();
                    itemGrade = calcGrade(2, menuByte4);
                    slotTable[cursor] = ingredientIds[selectedSlots[cursor]];
                    int baseId = calcGrade(0, menuByte4);
                    if (baseId >= 3435 && baseId <= 3437) {
                        costParts[cursor] = 1;
                    } else {
                        costParts[cursor] = itemGrade;
                    }
                }
            } else if (mode == 2) {
                if (cursor == 0) {
                    costParts[0] = calcTotal(stats);
                    menuByte4 = ((Integer) stackList.elementAt(selectedSlots[0])).intValue();
                    itemGrade = calcGrade(2, menuByte4);
                    skillLevel = itemGrade;
                } else if (cursor == 1) {
                    costParts[1] = calcTotal(stats);
                }
            }
            // The cost is only recomputed once both panels are filled. In modes 0 and 1, picking
            // the same item id in both panels leaves the previous cost in place.
            if (selectedSlots[0] != -1 && selectedSlots[1] != -1) {
                if (mode == 0 && itemIds[selectedSlots[0]] != ingredientIds[selectedSlots[1]]) {
                    cost = (short) costParts[0];
                } else if (mode == 1 && itemIds[selectedSlots[0]] != ingredientIds[selectedSlots[1]]) {
                    // Mode 1: grades 3 and 2 cost (3 + 2) * 10 = 50.
                    cost = (short) ((costParts[0] + costParts[1]) * 10);
                } else if (mode == 2) {
                    // Mode 2: 10% of each total, each part rounded down. Totals of 800 and 305
                    // cost 80 + 30 = 110.
                    cost = (short) (costParts[0] * 10 / 100 + costParts[1] * 10 / 100);
                }
            }
            setNextState(999, true);
        } else if (state == 49) {
            // Checks run in this order: gold, then same-item rules, then confirmation. Grades and
            // slot refs are only read when both panels are filled.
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
            // Gold is checked before the panels, so an empty selection with cost 0 still passes
            // this check and falls through to alert 8 or 9.
            if (gameData.gold - cost < 0) {
                alertCode = 3;
                canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt",
                        alertCode, 50), 25, 2, 3);
                confirmPending = 0;
                setScript(115);
            } else if (selectedSlots[0] != -1 && selectedSlots[1] != -1) {
                // Mode 0 refuses to use an item as its own material, meaning the same id and the
                // same bag slot (alert 13).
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
                    alertCode = 14;
                    canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt",
                            alertCode, 50), 25, 2, 3);
                    confirmPending = 0;
                    setScript(115);
                } else {
                    chatFlag = 0;
                    setScript(116);
                }
            } else {
                // In modes 0 and 1 the alert does not depend on which panel is empty; mode 2
                // reports the first empty one.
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
            // The price is charged before the outcome is known, so failure still costs gold.
            gameData.gold -= cost;
            setRollState(0);
            applyEnhance(itemIds[selectedSlots[0]], -1, true);
            int slotRef = ((Integer) stackList
                    .elementAt(selectedSlots[0])).intValue();
            boolean equipped = false;
            // The item counts as worn if calcGrade(0, slotRef) matches one of equipSlots 0–7. A
            // worn item is redrawn with 101 before the change and refreshPanels runs after it, so
            // worn stats follow the new level.
            for (int l3 = 0; l3 < 8; l3++) {
                if (gameData.equipSlots[l3] == calcGrade(0, slotRef)) {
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
            // Success raises the level by one up to 9; failure lowers it by one down to 1.
            if (canSucceed) {
                if (itemLevel < 9) {
                    itemLevel++;
                }
                message = "强化成功";
            } else if (!canSucceed) {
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
            // slotRef is the bag index of the item, so the new level is written straight into that
            // slot's entry in slotLists[2].
            gameData.slotLists[2].setElementAt(new Integer(itemLevel), slotRef);
            itemNames[0] = new StringBuffer().append(stats[0]).append("[")
                    .append(itemLevel).append("]").append(canvas.resultText)
                    .toString();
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
            // Any other material is removed entirely, from all four lists at the same index.
            if (consume) {
                removeItemSlot(ingredientSlot, ingredientIds[selectedSlots[1]]);
                for (int i3 = 0; i3 < 4; i3++) {
                    gameData.slotLists[i3].removeElementAt(ingredientSlot);
                }
            }
            // Weapons with ids 200–349 that reach level 9 play effect 6.
            if (itemIds[selectedSlots[0]] >= 200 && itemIds[selectedSlots[0]] <= 349 && itemLevel == 9)
                canvas.playEffect(6);
            clearSelectionFlags(1);
            updateActorFlags(canvas.selectedMember);
            canvas.refreshCraft();
            cost = 0;
            setScript(118);
            setNextState(999, true);
        } else if (state == 59) {
            // Gem combine. On success the result is gem id itemIds[selectedSlots[0]] at level
            // costParts[0] + 1, capped at 9.
            short newItemId = -1;
            setRollState(1);
            boolean stored = false;
            if (canSucceed) {
                newItemId = itemIds[selectedSlots[0]];
                if (costParts[0] < 9) {
                    gemLevel = (short) (costParts[0] + 1);
                } else {
                    gemLevel = 9;
                }
                message = "强化宝石成功";
            } else if (!canSucceed) {
                message = "强化宝石失败";
            }
            int[] slots = { -1, -1 };
            slots[0] = ((Integer) stackList.elementAt(selectedSlots[0])).intValue();
            slots[1] = ((Integer) slotDetailList.elementAt(selectedSlots[1])).intValue();
            if (canSucceed) {
                // The result first stacks onto an existing entry with the same id and level that
                // is below sellLimit.
                for (int i6 = 0; i6 < gameData.slotLists[0].size(); i6++) {
                    short slotId = slotValue(0, i6);
                    short slotCount = slotValue(1, i6);
                    short slotLevel = slotValue(2, i6);
                    if (newItemId == slotId && gemLevel == slotLevel && slotCount < sellLimit) {
                        gameData.slotLists[1].setElementAt(new Integer((short) (slotCount + 1)), i6);
                        stored = true;
                        break;
                    }
                }
                if (!stored) {
                    // a full bag reuses one of the two consumed single slots
                    if (gameData.slotLists[0].size() < gameData.maxSlots * 7) {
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
                        // Marking a reused slot -1 keeps it out of the removal loop below.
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
            // Gold is only charged on success when the result found a place. A full bag with no
            // reusable slot costs nothing and shows alert 0.
            if (canSucceed) {
                if (stored) {
                    gameData.gold -= cost;
                    for (int i4 = 0; i4 < 2; i4++) {
                        if (slots[i4] != -1 && checkSlotRemove((short) slotTable[i4], 1, slots[i4])) {
                            removeItemSlot(slots[i4], -1);
                            // Removing the first slot shifts later indexes down by one. For slots
                            // {3, 7}, removing 3 moves the second slot to 6.
                            if (i4 == 0 && slots[0] < slots[1]) {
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
                // Failure charges gold and removes both inputs.
                gameData.gold -= cost;
                for (int i5 = 0; i5 < 2; i5++) {
                    if (checkSlotRemove((short) slotTable[i5], 1, slots[i5])) {
                        removeItemSlot(slots[i5], -1);
                        if (i5 == 0 && slots[0] < slots[1]) {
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
                // Key -1 or keyPointer, and key -2 or keyRight, change the focused panel. The
                // panel then redraws its highlighted entry.
                cursor = (short) canvas
                        .pointerCursor(cursor, 1);
            } else if (this.lastKey == -2 || this.lastKey == canvas.keyRight) {
                cursor = (short) canvas
                        .moveCursor(cursor, 1);
            }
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
            // Gem setting charges before the outcome is known.
            gameData.gold -= cost;
            setRollState(0);
            if (canSucceed) {
                message = "镶嵌宝石成功";
                boolean equipped = false;
                short slotRef = ((Integer) stackList
                        .elementAt(selectionIndex)).shortValue();
                int gemId = calcGrade(1, slotRef);
                int gemStat = calcGrade(3, slotRef);
                // Socketed items are looked up in equipSlots 8–15, compared directly with the bag
                // index.
                for (int l3 = 0; l3 < 8; l3++) {
                    if (gameData.equipSlots[l3 + 8] == slotRef) {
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
                            .elementAt(ingredientIndex)).shortValue();
                    drawItemRow(ingredientIds[selectedSlots[1]], ingredientRef, 101,
                            true, true);
                    stats = mergeStats(stats, equippedStats);
                    refreshPanels();
                }
                // On success the weapon's slotLists[1] entry stores the gem id and slotLists[3]
                // stores itemLevel.
                gameData.slotLists[1].setElementAt(new Integer(
                        ingredientIds[selectedSlots[1]]), slotRef);
                gameData.slotLists[3].setElementAt(new Integer(
                        itemLevel), slotRef);
            } else if (!canSucceed) {
                message = "镶嵌宝石失败";
            }
            // The gem is consumed on both success and failure.
            int ingredientSlot = ((Integer) slotDetailList
                    .elementAt(selectedSlots[1])).intValue();
            if (checkSlotRemove(ingredientIds[selectedSlots[1]], 1, ingredientSlot)) {
                removeItemSlot(ingredientSlot, -1);
            }
            updateActorFlags(canvas.selectedMember);
            canvas.refreshCraft();
            setScript(118);
            setNextState(999, true);
        } else if (state == 65) {
            // A four-row window over itemIds. Scrolling up past the top wraps to the last window
            // with cursor 3; scrolling down past the end wraps to the first window. With 10 items,
            // listOffset runs 0–6.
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
            // With listOffset 5 and cursor 2, the selection is item 7.
            selectionIndex = (short) (listOffset + cursor);
            setFlags(false, false, false);
            refreshRecipe();
            // Item names are stored 200 per file: id 3437 reads line 37 of item_name_17.txt.
            int nameIndex = itemIds[selectionIndex] % 200;
            int nameFile = itemIds[selectionIndex] / 200;
            canvas.showMessage(canvas.loadTextLines("/data/item/item_name_"
                    + nameFile + ".txt", nameIndex, 12), 12, 1, 104);
            itemNames[cursor] = canvas.nameText;
            setNextState(999, true);
        } else if (state == 67) {
            // itemCounts holds the material count at [0], then (id, amount) pairs at [1 + 2i] and
            // [2 + 2i]. The three required amounts sit at [2], [4] and [6] and are compared with
            // haveCounts[0..2].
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
            // canSucceed is set true right here, so the failure branch below never runs.
            canSucceed = true;
            boolean stored = false;
            short newItemId = itemIds[selectionIndex];
            short gradeFlag = 0;
            if (canSucceed) {
                if (command == 5) {
                    message = "加工宝石成功";
                } else if (command == 6) {
                    message = "烹饪完成";
                }
                for (int i5 = 0; i5 < gameData.slotLists[0].size(); i5++) {
                    short slotId = slotValue(0, i5);
                    short slotCount = slotValue(1, i5);
                    // Gems stack only onto entries whose flag in slotLists[2] is 1. Cooking treats
                    // every entry as flag 1, so dishes stack by id alone.
                    if (command == 5) {
                        gradeFlag = slotValue(2, i5);
                    } else if (command == 6) {
                        gradeFlag = 1;
                    }
                    if (itemIds[selectionIndex] == slotId && gradeFlag == 1
                            && slotCount < sellLimit) {
                        gameData.slotLists[1].setElementAt(new Integer(
                                (short) (slotCount + 1)), i5);
                        stored = true;
                        break;
                    }
                }
                if (!stored) {
                    if (gameData.slotLists[0].size() < gameData.maxSlots * 7) {
                        gameData.slotLists[0].addElement(new Integer(newItemId));
                        gameData.slotLists[1].addElement(new Integer(1));
                        // A new gem entry starts at level 1; a dish stores stats[0] in
                        // slotLists[2].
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
            } else if (!canSucceed) {
                if (command == 5) {
                    message = "加工宝石失败";
                    setScript(123);
                } else if (command == 6) {
                    message = "烹饪失败";
                    setScript(133);
                }
            }
            // Materials are not taken when charCode is 120 or 131.
            if (this.charCode != 120 && this.charCode != 131) {
                // take the recipe's materials out of the bag until all counts are met
                boolean consumed = false;
                while (!consumed) {
                    // Each pass takes up to the remaining amount from every matching slot. The
                    // amounts in itemCounts are drained to 0, so the recipe has to be reloaded
                    // (refreshRecipe in state 71) before it can be reused.
                    for (int i6 = 0; i6 < itemCounts[0]; i6++) {
                        for (int i7 = 0; i7 < gameData.slotLists[0].size(); i7++) {
                            short slotId = slotValue(0, i7);
                            short slotCount = slotValue(1, i7);
                            if (slotId == itemCounts[1 + i6 * 2]
                                    && itemCounts[2 + i6 * 2] > 0) {
                                short num;
                                if (slotCount >= itemCounts[2 + i6 * 2]) {
                                    num = itemCounts[2 + i6 * 2];
                                    itemCounts[2 + i6 * 2] = 0;
                                } else {
                                    num = slotCount;
                                    itemCounts[2 + i6 * 2] = (short) (itemCounts[2 + i6 * 2] - num);
                                }
                                if (checkSlotRemove(slotId, num, i7)) {
                                    removeItemSlot(i7, -1);
                                }
                            }
                        }
                        // The loop only ends once [2], [4] and [6] are all 0, so a recipe with
                        // fewer than three materials needs 0 in its unused amounts.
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
            chatFlag = 0;
            setScript(124);
            setNextState(999, true);
        } else if (state == 77) {
            setScript(103);
            setNextState(999, true);
        } else if (state == 79) {
            // World 2, area 5 gives map code 305.
            gameData.mapCode = (short) ((gameData.mapWorld + 1) * 100 + gameData.mapArea);
            setScript(125);
            confirmPending = 0;
            setNextState(999, true);
        } else if (state == 80) {
            setScript(103);
            setNextState(999, true);
        } else if (state == 81) {
            chatFlag = 0;
            setScript(126);
            setNextState(999, true);
        } else if (state == 87) {
            // Costs five costUnits and copies baseStats[1] and bonusStats[1] into slot 0.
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
            // Same effect as state 87, without its gold check.
            gameData.gold = gameData.gold - gameData.costUnit * 5;
            gameData.baseStats[0] = gameData.baseStats[1];
            gameData.bonusStats[0] = gameData.bonusStats[1];
            setScript(129);
            setNextState(999, true);
        } else if (state == 89) {
            selectListItem(gameData.selectedActor, 0);
            setNextState(999, true);
        } else if (state == 91) {
            closeCraft();
            setNextState(999, true);
        } else if (state == 93) {
            closeCraft();
            setNextState(999, true);
        } else if (state == 95) {
            clearCraftState();
            System.gc();
            openCraftList(gameData.selectedActor);
            changeState(7);
            setScript(7);
            listOffset = 0;
            listCursor = 0;
            setNextState(999, true);
        } else if (state == 96) {
            resetActorSlots();
            this.actors[0].nextAction = 1001;
            this.actors[0].activeFlag = 0;
            // rowIndices is sized to the actor's entry count. A single entry opens straight into
            // the detail view (162); more open the list (161).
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
            // targetIndex -1 and -2 mean no pending quest chat. Chat lines are stored 40 per file:
            // index 85 reads line 5 of quest_com_chat_2.txt.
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
            // The check keeps the state 96 queued above from being overwritten.
            if (state != 96) {
                setNextState(999, true);
            }
        } else if (state == 99) {
            setScript(103);
            setNextState(999, true);
        } else if (state == 101) {
            resetActorSlots();
            this.actors[0].nextAction = 1001;
            this.actors[0].activeFlag = 0;
            if (this.actors[gameData.selectedActor].kind == 3) {
                clearChatPanel(520);
            } else
                clearChatPanel(0);
            changeState(114);
            setScript(114);
            setNextState(999, true);
        } else if (state == 103) {
            this.canvas.messageList = null;
            // Scripts 251–254 place an animation start point beyond a screen edge. rowCount counts
            // 12-pixel steps to that edge.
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
                    // With screenHeight 320 and slotPos[1] 300, rowCount = 20 / 12 + 1 = 2, and
                    // the start moves to 324, just past the bottom.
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
                    // With the player at x 120, rowCount = 96 / 12 + 1 = 9, and slotPos[0] = 96 -
                    // 108 = -12, just off the left edge.
                    rowCount = (this.actors[0].position[0] - 24) / 12 + 1;
                    slotPos[0] = this.actors[0].position[0] - 24 - rowCount
                            * 12;
                    slotPos[2] = slotPos[0] - 12;
                } else if (scriptId == 20000) {
                    setNextState(117, false);
                }
                // Script 20000 queues state 117, which skips the change to state 150 and the idle
                // reset.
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
            loadActorState(gameData.selectedActor);
            leaveCraftPanel();
            clearAll2();
            setNextState(999, true);
        } else if (state == 108) {
            // Scripts 2000 and 2009 move to 2001 and 2010 before the list check, so the following
            // chat text is loaded for them.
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
            updateKeyAction();
            finishScript();
            // An autosave is only requested after progress level 1 and only if none has happened
            // yet.
            if (scriptId == 34 && canvas.progressLevel >= 1 && !canvas.autoSaved)
                pendingSave = true;
            setScript(201);
            setNextState(999, true);
        } else if (state == 110) {
            // Advances one chat line and picks the next script step only on the last line.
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
                            // both moveState entries take the player's charCode.
                            scriptId++;
                            canvas.chatStep = 0;
                            canvas.chatMax = 1;
                            moveState = new int[2];
                            moveState[0] = moveState[1] = this.actors[0].charCode;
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
                        // The end of these scripts closes the panel. Outside shop commands 3–6 it
                        // returns to state 102, and script 2007 marks the first-run sequence as
                        // finished.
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
                if (scriptId == 22 || scriptId == 24 || scriptId == 25
                        || scriptId == 28 || scriptId == 29 || scriptId == 30
                        || scriptId == 31 || scriptId == 36 || scriptId == 40
                        || scriptId == 43 || scriptId == 45
                        || (scriptId >= 2003 && scriptId <= 2007)
                        || (scriptId >= 2010 && scriptId <= 2012)) {
                    canvas.loadTextFile(chatText,
                            "/data/script_chat_quest.txt", 107);
                }

                if (scriptId == 30 && canvas.progressLevel >= 1 && !canvas.autoSaved) {
                    pendingSave = true;
                }

            }
            updateKeyAction();
            // While script 2001 still has lines left, the state stays at 110, so its lines advance
            // on every update without further input.
            if (state == 110 && scriptId != 2001) {
                setNextState(999, true);
            }
        } else if (state == 111) {
            this.actors[0].nextAction = 1005;
            this.actors[0].activeFlag = -1;
            this.actors[0].actionParam = 2;
            setNextState(999, true);
        } else if (state == 113) {
            leaveScreen2();
            resetTextPanel();
            changeState(8);
            setNextState(999, true);
        } else if (state == 115) {
            releaseCraftState();
            extraTable = null;
            extraImages = null;
            changeState(102);
            setNextState(999, true);
        } else if (state == 117) {
            // tempOfs carries the player's position and charCode across spawnActors, which
            // rebuilds actors.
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
            canvas.chatStep++;
            // Scripts 254, 275 and 287 jump ahead without waiting for the last chat line.
            if (canvas.chatStep == canvas.chatMax || scriptId == 254
                    || scriptId == 275 || scriptId == 287) {
                // Rows start at script 254: script 254 reads row 0 and 287 reads row 33, so
                // scriptId must be at least 254 here.
                short[] sparam = canvas.loadShortRow(
                        "/data/script_info_end.txt", 3, scriptId - 254);
                setScriptStep(sparam[0], sparam[1], sparam[2]);
                if (scriptId == 274) {
                    canvas.messageList = new String[11];
                    // Eleven lines come from rows 0–10. The 287 branch uses rows 12–19.
                    for (int i3 = 0; i3 < 11; i3++) {
                        canvas.setTextLine(canvas.loadTextLines(
                                "/data/script_chat_end2.txt", i3, 24), 24, 1, i3);
                    }
                } else if (scriptId == 287) {
                    canvas.messageList = new String[8];
                    for (int i3 = 0; i3 < 8; i3++) {
                        canvas.setTextLine(canvas.loadTextLines(
                                "/data/script_chat_end2.txt", i3 + 12, 24), 24,
                                1, i3);
                    }
                } else {
                    canvas.loadTextFile(chatText,
                            "/data/script_chat_end.txt", 164);

                    if (scriptId == 256) {
                        clearLayout();
                        updateKeyAction();
                        finishScript();
                        changeState(151);
                    } else if (scriptId == 276) {
                        // The player is moved up 8 pixels per animation step taken.
                        this.actors[0].position[1] = (short) (this.actors[0].position[1] - animStep * 8);
                        clearLayout();
                        updateKeyAction();
                        finishScript();
                        changeState(151);
                    }
                }
            }
            setNextState(999, true);
        } else if (state == 121) {
            canvas.prepareEnding();
            // No setNextState here, so the next update runs the state 123 cleanup.
            state = 123;
        } else if (state == 123 || state == 125) {
            charImages = null;
            slotPos = null;
            clearAll2();
            leaveCraftPanel();
            if (state == 123) {
                canvas.charPanel = true;
                exitCraft();
            } else if (state == 125) {
                animStep = 0;
                rowCount = 366;
                canvas.messageList = new String[2];
                for (int i3 = 0; i3 < 2; i3++) {
                    canvas.setTextLine(canvas.loadTextLines(
                            "/data/thanks.txt", i3, 18), 18, 1, i3);
                }
                charImages = new Image[1];
                charImages[0] = canvas.loadImage("/img/ui/63");
                canvas.playSound(true, 15, canvas.volume);
                changeState(152);
            }
            // State 123 goes idle at 999 directly; state 125 goes through setNextState.
            if (state == 123) {
                state = 999;
            } else {
                setNextState(999, true);
            }
        } else if (state == 127) {
            canvas.charPanel = false;
            charImages = null;
            changeState(102);
            canvas.refreshScreen();
            setNextState(999, true);
        } else if (state == 129) {
            releaseCraftData();
            cursorImage = null;
            clearNames();
            // 999 marks each pending field as empty, and each is cleared after it is used.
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
            // A pending 103 or 117 is kept so it runs on the next update.
            if (!(state == 103 || state == 117))
                setNextState(999, true);
        } else if (state == 131) {
            if (this.actors[0].mode == 0) {
                // Four quick slots per row, picked by key: with quickRow 2, keyPrev selects slot
                // 10.
                short slot = (short) (quickRow * 4);
                if (this.lastKey == this.canvas.keyFire)
                    slot++;
                else if (this.lastKey == this.canvas.keyPrev)
                    slot += 2;
                else if (this.lastKey == this.canvas.keyNext)
                    slot += 3;
                if (gameData.entryTable[0][slot] != -1) {
                    // Ids 20–39 apply a bonus; ids 1600–1800 and 3200–4299 apply an item effect.
                    // Other ids do nothing.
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
            setScript(165);
            setNextState(999, true);
        } else if (state == 141) {
            if (gameData.slotLists[0].size() < gameData.maxSlots * 7) {
                // The check and the charge use stats[9] alone, while slotLists[1] stores the
                // quantity from calcItemMultiplier.
                if (gameData.gold - stats[9] >= 0) {
                    gameData.gold -= stats[9];
                    short itemId = itemIds[selectionIndex];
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
                    // Without braces the else binds to the inner if, so member 1 is only chosen
                    // when memberSlots[0] is taken and memberSlots[2] is free.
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
            releaseCraftState();
            resetAll();
            selectedRow = -1;
            startSequence(24, false);
            changeState(159);
            setNextState(999, false);
        } else if (state == 900) {
            // One extra update passes before state 901 exits.
            state++;
        } else if (state == 901) {
            canvas.resetInput();
            exitCraft();
            state = 999;
        } else if (state == 902) {
            releaseCraftState();
            chatFlag = 0;
            changeState(157);
            setNextState(999, true);
        } else if (state == 903) {
            releaseCraftState();
            alertCode = 23;
            canvas.showMessage(canvas.loadTextLines("/data/chat/alert.txt", alertCode,
                    50), 25, 2, 3);
            confirmPending = 0;
            changeState(139);
            setNextState(999, true);
        } else if (state == 905) {
            gameData.newGameFlag = false;
            releaseCraftState();
            changeState(102);
            setNextState(999, true);
        } else if (state == 907) {
            if ((menuCursor >= 1 && menuCursor <= 14) || menuCursor == 24
                    || menuCursor == 89 || menuCursor == 90) {
                menuCursor = -1;
            }
            worldId = gameData.mapWorld;
            areaId = gameData.mapArea;
            desindex = 0;
            worldPos = new int[6];
            // The array allocated above is replaced by the list read from the file.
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
            clearBuffers();
            setNextState(999, true);
        } else if (state == 913) {
            loadMapName(this.lastKey);
            setNextState(999, true);
        } else if (state == 915) {
            clearMapState();
            worldPos = null;
            changeState(102);
            setNextState(999, true);
        } else if (state == 990) {
            releaseAll();
            setNextState(999, true);
        } else if (state == 993) {
            resetActorSlots();
            this.actors[0].nextAction = 1001;
            this.actors[0].activeFlag = 0;
            setNextState(999, true);
        } else if (state == 995) {
            resetActorSlots();
            this.actors[0].nextAction = 1001;
            this.actors[0].activeFlag = 0;
            // Unlike states 3 and 907, values 89 and 90 are left in menuCursor.
            if ((menuCursor >= 1 && menuCursor <= 14) || menuCursor == 24) {
                menuCursor = -1;
            }
            canvas.resetInput();
            resetTextPanel();
            // exitTimer starts at 1000 with autoSaved set, so no further autosave is requested.
            canvas.autoSaved = true;
            exitTimer = 1000;
            chatFlag = 0;
            setNextState(999, true);
        } else if (state == 1000) {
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
            setRowPos(rowIndices[listOffset + listCursor], 1);
            cursorImage = this.canvas.loadImage("/img/ui_text/15");
            if (command == 161) {
                changeState(162);
            }
            setScript(162);
            setNextState(999, true);
        } else if (state == 1003) {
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
            selectListItem(listOffset + listCursor, 1);
            setNextState(999, true);
        } else if (state == 1007) {
            clearNames();
            rowIndices = null;
            rowIndices = new int[this.actors[gameData.selectedActor].count];
            setupRows(gameData.selectedActor - 1, gameData.selectedActor, 1);
            setRowCount(this.actors[gameData.selectedActor].count, 2, 0);
            listCursor = 0;
            listOffset = 0;
            // With nothing pending the list falls back to command 161; otherwise the pending state
            // is entered and cleared.
            if (pendingScript == 999) {
                command = 161;
            } else {
                changeState(pendingScript);
                pendingScript = 999;
            }
            this.charCode = 161;
            setNextState(999, true);
        } else if (state == 1009) {
            releaseCraftState2();
            setNextState(999, true);
        }
    }

}
