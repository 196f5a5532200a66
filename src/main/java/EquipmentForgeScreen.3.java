import javax.microedition.lcdui.Image;

/**
 * Screen state for the forge, shop and quest menus, plus the dispatcher that runs whichever action
 * is pending in menuIndex2. Two picks are made for enhancing: a target (pick 0) and a material
 * (pick 1).
 */
public final class EquipmentForgeScreen extends GameMenu {
    /**
     * Icons of the two picks, indexed by flagsA.
     */
    private Image[] images2;
    private Image[] images;
    /**
     * Gold cost of the current forge, computed in action 47.
     */
    private short cursor3 = 0;
    /**
     * Inventory rows of the two picks, with -1 when a pick is not made.
     */
    private short[] index3;
    private short[] recipe;
    /**
     * Owned amounts of the three recipe materials, compared in action 67.
     */
    private short[] ownedCounts;
    private int[] slotValues = {0, 0};
    private int influence = 0;
    private int continues = 0;
    /**
     * Item ids of the two picks in mode 1, passed to consumeItem.
     */
    private int[] integers = {0, 0};
    private int weaponLevel = 0;
    private int limit;
    /**
     * 0 is equipment with material, 1 is gem with gem, 2 is weapon with gem, and 3 is the store
     * recipe list.
     */
    private int mode = 0;
    private int[] integers2;
    /**
     * Labels for the two picks, or for the four visible recipe rows in mode 3.
     */
    private String[] tokens;
    private String title;
    /**
     * True selects the raising branch in actions 57, 59, 63 and 69.
     */
    private boolean failed;
    /**
     * The focused pick (0 or 1), or the row on the page in mode 3.
     */
    private short flagsA = 0;
    /**
     * Cursor state passed to moveSelection for itemIds.
     */
    private short flagsB = 0;
    /**
     * Cursor state passed to moveSelection for wrapping.
     */
    private short flagsC = 0;
    private int frameIndex = 0;
    private int cooldown = 0;
    private int cycleIndex = 0;

    /**
     * Runs the pending menu action in menuIndex2 and moves on to the screen that follows it.
     */
    private void handleMenuAction() {
        // Most branches end with setPendingAction(999, true), which clears the action. Branches
        // that assign menuIndex2 directly and return chain into that action on the next call
        // instead. Examples are 900 to 901, 121 to 123, and the jump to 51.
        if (menuIndex2 == 1) {
            canvas.drawProgress(1);
            if (canvas.isDirty) {
                canvas.drawProgress(2);
                reloadMap(0);
                canvas.drawProgress(3);
                canvas.isDirty = false;
                if (canvas.endingPending) {
                    setSavedPosition(275, 0, 0);
                    setState(150);
                }
                canvas.drawProgress(4);
            } else {
                canvas.drawProgress(2);
                loadMapMonsters();
                loadNextMaps();
                loadMapData(0);
                canvas.drawProgress(3);
                loadMonsterSpawns();
                loadMonsterImages();
                canvas.drawProgress(4);
            }
            refreshEquipImages();
            canvas.drawProgress(5);
            loadMenuImages();
            canvas.drawProgress(6);
            refreshQuestStatus();
            idleTimer = 0;
            canvas.battleStarted = false;
            canvas.endLoading();
            canvas.dialogIndex = 99;
            canvas.drawProgress(7);
            if (GameData.tutorialState == 0) {
                setSavedPosition(2000, 27, 27);
                setPendingAction(108, false);
                setState(201);
            } else if (state != 150) {
                setState(102);
            }
            clearUiImagesB();
            canvas.drawProgress(8);
            GameData.eventPending = false;
            GameData.eventActive = false;
            // Keeps 108 when the tutorial branch queued it. Any other value is cleared to 999.
            if (menuIndex2 != 108) {
                menuIndex2 = 999;
            }
            drawMapTiles();
            canvas.drawProgress(9);
            canvas.pageIndex = 99;
            canvas.chooseScreenByStage();
            return;
        }
        if (menuIndex2 == 3) {
            // These event ids are cleared before the screen reloads.
            if (currentEventId >= 1 && currentEventId <= 14 || currentEventId == 24 || currentEventId == 89
                    || currentEventId == 90) {
                currentEventId = -1;
            }
            reloadScreen();
            return;
        }
        if (menuIndex2 == 5) {
            resetFlags();
            this.actors[0].spriteId = 1001;
            this.actors[0].stateCode = 0;
            System.gc();
            loadSlotImages();
            unloadStateImages(0);
            cycleIndex = 0;
            initTabs();
            setState(3);
            queueState(103);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 7) {
            resetFlags();
            this.actors[0].spriteId = 1001;
            this.actors[0].stateCode = 0;
            System.gc();
            loadSlotImages();
            unloadStateImages(0);
            cycleIndex = 0;
            initTabs();
            setState(4);
            queueState(103);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 9) {
            clearItemList();
            releaseTabs();
            arrowImage = canvas.loadImage("/img/ui/41");
            applyDecreaseAt(0);
            storeId = this.actors[GameData.npcIndex].shopId;
            storeRow = this.actors[GameData.npcIndex].shopRow;
            // Rows above 1000 have 1000 taken off. Example: 1003 becomes 3.
            if (storeRow > 1000) {
                storeRow -= 1000;
            }
            // storeId / 20 picks the store file and storeId % 20 is the last argument to
            // readShortRow. Example: storeId 45 gives store_2.txt with 5.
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
            // The first state-4 visit sets languageIndex to 1 and saves it, so state 166 is only
            // queued once.
            if (state == 4 && canvas.languageIndex == 0) {
                canvas.languageIndex = 1;
                canvas.saveOptions();
                queueState(166);
            } else
                queueState(104);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 10) {
            queueState(104);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 11) {
            clearItemList();
            releaseTabs();
            arrowImage = canvas.loadImage("/img/ui/40");
            applyDecreaseAt(1);
            loadItemList(true, true);
            buildImages(1);
            markEquipped();
            loadAlertImages();
            computeSellPrice(canvas.subtitleText);
            queueState(105);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 13) {
            moveSkillCursor();
            if (nextState == 104) {
                if (state == 3)
                    refreshItem(true, false, false);
                else if (state == 4)
                    refreshItem(false, true, false);
            } else if (nextState == 105 && itemIds.length > 0) {
                int n = 0;
                short itemId = itemIds[selectedIndex];
                setItemSlot(itemId, selectedIndex, 102, true, true);
                applyGearBonus(itemId, 0, 102, bonusStatsAlt);
                assignItemSlot(itemId, selectedIndex, 102);
                computeSellPrice(canvas.subtitleText);
            }
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 15) {
            releaseLists();
            clearCaches();
            clearSelectionState();
            queueState(103);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 17) {
            newItemId = 1;
            confirmIndex = 0;
            if (state == 4) {
                // In state 4, ids 3240–3272 and 3424–3437 go to 158 and other ids to 153. State 3
                // always goes to 106.
                if (itemIds[selectedIndex] < 3240 || itemIds[selectedIndex] > 3272) {
                    if (itemIds[selectedIndex] < 3424 || itemIds[selectedIndex] > 3437)
                        queueState(153);
                    else
                        queueState(158);
                } else
                    queueState(158);
            } else
                queueState(106);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 18) {
            queueState(106);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 19) {
            // The bag holds bagPages * 7 rows. Example: 3 pages hold 21.
            if (GameData.inventory[0].size() < GameData.bagPages * 7) {
                int canAfford = 0;
                // npcType 4 shops charge shopPrices[selectedIndex]. Others charge bonusStatsAlt[9]
                // times the quantity, which action 17 set to 1.
                if (this.actors[GameData.npcIndex].npcType == 4) {
                    if (GameData.gold - GameData.shopPrices[selectedIndex] >= 0)
                        canAfford = 1;
                } else if (GameData.gold - bonusStatsAlt[9] * newItemId >= 0)
                    canAfford = 1;
                if (canAfford != 0) {
                    if (this.actors[GameData.npcIndex].npcType == 4)
                        GameData.gold -= GameData.shopPrices[selectedIndex];
                    else
                        GameData.gold -= bonusStatsAlt[9] * newItemId;
                    // The inventory is four parallel Vectors: 0 is id, 1 is count, 2 is level, 3
                    // is the last field, with -1 meaning unused. Every add or remove touches all
                    // four so that indexes stay aligned.
                    final short itemId = itemIds[selectedIndex];
                    GameData.inventory[0].addElement(new Integer(itemId));
                    // In state 3 the count is -1 and the level comes from shopLevels or is 1. In
                    // state 4 the count is the bought quantity, and ids 2200–2399 get level 1.
                    if (state == 3) {
                        GameData.inventory[1].addElement(new Integer(-1));
                        if (this.actors[GameData.npcIndex].npcType == 4)
                            GameData.inventory[2].addElement(new Integer(GameData.shopLevels[selectedIndex]));
                        else
                            GameData.inventory[2].addElement(new Integer(1));
                    } else if (state == 4) {
                        GameData.inventory[1].addElement(new Integer(newItemId));
                        if (itemId >= 2200 && itemId < 2400)
                            GameData.inventory[2].addElement(new Integer(1));
                        else
                            GameData.inventory[2].addElement(new Integer(-1));
                    }
                    GameData.inventory[3].addElement(new Integer(-1));
                    alertTimer = 0;
                    queueState(155);
                } else {
                    alertTimer = 0;
                    queueState(107);
                    alertId = 3;
                    canvas.layoutScrollText(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                }
            } else {
                alertTimer = 0;
                queueState(107);
                alertId = 0;
                canvas.layoutScrollText(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
            }
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 20) {
            queueState(104);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 21) {
            queueState(104);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 23) {
            releaseSlotImages();
            releaseSystemMenuState();
            arrowImage = null;
            images = null;
            canvas.overlayImage = null;
            wrapping = null;
            itemIds = null;
            eventList = null;
            activeSprites = null;
            clearCaches();
            images2 = null;
            tokens = null;
            clearClickState();
            System.gc();
            releaseForgeImages();
            releaseStoreData();
            System.gc();
            setState(102);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 25) {
            // Rows marked 1 in cellIndexes cannot be sold.
            if (cellIndexes[selectedIndex] == 1) {
                alertId = 2;
                canvas.layoutScrollText(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                alertTimer = 0;
                queueState(109);
            } else {
                int canSell = 1;
                // An item named by any quest whose state is not 8001 cannot be sold.
                for (int i = 0; i < GameData.questList.size(); i++) {
                    for (int j = 0; j < 3; j++) {
                        if (GameData.questStates[i] != 8001)
                            if (GameData.questItems[i][j] == ((Integer) GameData.inventory[0].elementAt(selectedIndex)).shortValue())
                                canSell = 0;
                    }
                }
                if (canSell != 0) {
                    sellCount = 1;
                    confirmIndex = 0;
                    // Ids up to 1599 sell one at a time. Higher ids may sell up to their stack
                    // count. limit is only set in states 3 and 4.
                    if (state == 3 || state == 4) {
                        if (cellCount <= 1599)
                            limit = 1;
                        else
                            limit = (Integer) GameData.inventory[1].elementAt(selectedIndex);
                    }
                    // The sell price is 2% of bonusStatsAlt[7] for ids 3240–3248 and 3424–3437,
                    // and 2% of bonusStatsAlt[9] otherwise. Example: 1250 * 20 / 1000 = 25. Any
                    // value under 50 truncates to 0 and is raised to 1 below.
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
                    // A stack holding more than one goes to state 154. Everything else goes
                    // straight to 108.
                    if (cellCount >= 1600 && limit != 1)
                        queueState(154);
                    else
                        queueState(108);
                } else {
                    alertId = 29;
                    canvas.layoutScrollText(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                    alertTimer = 0;
                    queueState(109);
                }
            }
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 26) {
            queueState(108);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 27) {
            // Gold is capped at 9999999. Example: 9999990 + 25 gives 9999999.
            if (GameData.gold + sellPrice * sellCount <= 9999999)
                GameData.gold += sellPrice * sellCount;
            else
                GameData.gold = 9999999;
            // A partial sale keeps the row with the rest. Example: limit 5, sell 2, leaves 3.
            // Selling the whole stack removes the row from all four vectors and rebuilds the list.
            if (sellCount < limit)
                GameData.inventory[1].setElementAt(new Integer(limit - sellCount), selectedIndex);
            else if (sellCount == limit) {
                // cellCount is reused to hold the sold item's id before its row goes away.
                cellCount = itemIds[selectedIndex];
                removeSkillSlot(cellCount, selectedIndex, true);
                GameData.inventory[0].removeElementAt(selectedIndex);
                GameData.inventory[1].removeElementAt(selectedIndex);
                GameData.inventory[2].removeElementAt(selectedIndex);
                GameData.inventory[3].removeElementAt(selectedIndex);
                clearCaches();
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
            queueState(156);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 28) {
            computeSellPrice(canvas.subtitleText);
            queueState(105);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 29) {
            queueState(105);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 31) {
            resetFlags();
            this.actors[0].spriteId = 1001;
            this.actors[0].stateCode = 0;
            System.gc();
            loadSlotImages();
            unloadStateImages(1);
            cycleIndex = 0;
            initTabs();
            setState(5);
            queueState(103);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 33) {
            resetFlags();
            this.actors[0].spriteId = 1001;
            this.actors[0].stateCode = 0;
            System.gc();
            loadSlotImages();
            unloadStateImages(2);
            cycleIndex = 0;
            initTabs();
            setState(6);
            queueState(103);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 35 || menuIndex2 == 37) {
            clearItemList();
            releaseTabs();
            arrowImage = canvas.loadImage("/img/ui/41");
            images = new Image[2];
            if (menuIndex2 == 35) {
                images[0] = canvas.loadImage("/img/ui_text/74");
                images[1] = canvas.loadImage("/img/ui_text/75");
                mode = 0;
                applyDecreaseAt(2);
            } else if (menuIndex2 == 37) {
                images[0] = canvas.loadImage("/img/ui_text/74");
                images[1] = canvas.loadImage("/img/ui_text/75");
                mode = 1;
                applyDecreaseAt(3);
            }
            if (mode == 0) {
                filterItems(0, 1599, 1);
                filterItems(0, 1599, 3);
            } else if (mode == 1) {
                filterItems(2200, 2399, 1);
                filterItems(2200, 2399, 4);
            }
            // Both the target list and the material list need at least one entry, or an alert is
            // shown instead.
            if (itemIds.length > 0 && wrapping.length > 0) {
                buildImages(1);
                buildImages(2);
                images2 = new Image[2];
                tokens = new String[2];
                if (mode == 0) {
                    tokens[0] = "欲强化装备";
                    tokens[1] = "强化材料";
                } else {
                    tokens[0] = "欲强化宝石";
                    tokens[1] = "强化材料";
                }
                // -1 in index3 means that pick has not been made. Action 49 refuses to go on while
                // either is -1.
                index3 = new short[]{-1, -1};
                failed = false;
                flagsA = 0;
                selectedIndex = 0;
                itemScroll = 0;
                flagsB = 0;
                cellIndex = 0;
                wrappingScroll = 0;
                flagsC = 0;
                // flagsA was just zeroed, so this test reduces to mode == 0. Equipment gets its
                // gear bonus recalculated; gems only fill the slot.
                if (mode == 0 && flagsA == 0) {
                    final short slotIndex = ((Integer) activeSprites.elementAt(selectedIndex)).shortValue();
                    setItemSlot(itemIds[selectedIndex], slotIndex, 102, true, true);
                    applyGearBonus(itemIds[selectedIndex], 0, 102, bonusStatsAlt);
                    assignItemSlot(itemIds[selectedIndex], slotIndex, 102);
                } else {
                    final short slotIndex = ((Integer) activeSprites.elementAt(selectedIndex)).shortValue();
                    setItemSlot(itemIds[selectedIndex], slotIndex, 102, true, true);
                }
                cursor3 = 0;
                queueState(110);
                setPendingAction(999, true);
                return;
            }
            // When the result screen (118) is queued, an empty list jumps to cleanup action 51
            // rather than showing an alert.
            if (nextState == 118) {
                menuIndex2 = 51;
                return;
            }
            if (mode == 0)
                alertId = 4;
            else if (mode == 1)
                alertId = 5;
            canvas.layoutScrollText(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
            alertTimer = 0;
            queueState(119);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 39) {
            mode = 2;
            clearItemList();
            releaseTabs();
            applyDecreaseAt(4);
            arrowImage = canvas.loadImage("/img/ui/41");
            filterItems(200, 399, 1);
            filterItems(2200, 2399, 2);
            if (itemIds.length > 0 && wrapping.length > 0) {
                images = new Image[2];
                images[0] = canvas.loadImage("/img/ui_text/76");
                images[1] = canvas.loadImage("/img/ui_text/75");
                buildImages(1);
                buildImages(2);
                images2 = new Image[2];
                tokens = new String[2];
                tokens[0] = "选择武器";
                tokens[1] = "选择宝石";
                index3 = new short[]{-1, -1};
                failed = false;
                flagsA = 0;
                selectedIndex = 0;
                itemScroll = 0;
                flagsB = 0;
                cellIndex = 0;
                wrappingScroll = 0;
                flagsC = 0;
                final short slotIndex = ((Integer) activeSprites.elementAt(selectedIndex)).shortValue();
                setItemSlot(itemIds[selectedIndex], slotIndex, 102, true, true);
                applyGearBonus(itemIds[selectedIndex], 0, 102, bonusStatsAlt);
                assignItemSlot(itemIds[selectedIndex], slotIndex, 102);
                queueState(110);
                setPendingAction(999, true);
                return;
            }
            if (nextState == 118) {
                menuIndex2 = 51;
                return;
            }
            // No weapons gives alert 6, which is checked before alert 7 for no gems.
            if (itemIds.length == 0)
                alertId = 6;
            else if (wrapping.length == 0)
                alertId = 7;
            canvas.layoutScrollText(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
            alertTimer = 0;
            queueState(119);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 41) {
            clearItemList();
            releaseTabs();
            loadSystemMenu();
            arrowImage = canvas.loadImage("/img/ui/41");
            cooldown = 0;
            mode = 3;
            if (state == 5)
                applyDecreaseAt(5);
            else if (state == 6)
                applyDecreaseAt(6);
            storeId = this.actors[GameData.npcIndex].shopId;
            storeRow = this.actors[GameData.npcIndex].shopRow;
            loadStoreList(canvas.readShortRow((new StringBuffer()).append("/data/store/store_").append(storeId / 20).append(".txt").toString(),
                    storeRow, storeId % 20), true);
            buildImages(1);
            selectedIndex = 0;
            itemScroll = 0;
            flagsA = 0;
            cursorCol = 0;
            refreshItem(false, false, false);
            refreshRecipe();
            recipeScroll = 0;
            tokens = new String[4];
            loadSkillImages(2);
            if (state == 5)
                queueState(113);
            else if (state == 6)
                queueState(127);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 43) {
            queueState(114);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 45) {
            // Moves the cursor in the list that belongs to the focused pick: itemIds for pick 0,
            // wrapping for pick 1. Materials with ids below 1600 get the full gear-bonus refresh.
            // Modes outside 0–2 move nothing.
            if (mode != 0 && mode != 1 && mode != 2 || flagsA != 0) {
                if (mode != 0 && mode != 1 || flagsA != 1) {
                    if (mode == 2 && flagsA == 1) {
                        moveSelection(wrapping, flagsC, wrappingScroll);
                        setItemSlot(wrapping[cellIndex],
                                ((Integer) eventList.elementAt(cellIndex)).shortValue(), 102, true, true);
                    }
                } else {
                    moveSelection(wrapping, flagsC, wrappingScroll);
                    if (wrapping[cellIndex] >= 0 && wrapping[cellIndex] < 1600) {
                        final short slotIndex = ((Integer) eventList.elementAt(cellIndex)).shortValue();
                        setItemSlot(wrapping[cellIndex], slotIndex, 102, true, true);
                        applyGearBonus(wrapping[cellIndex], 0, 102, bonusStatsAlt);
                        assignItemSlot(wrapping[cellIndex], slotIndex, 102);
                    } else
                        setItemSlot(wrapping[cellIndex], ((Integer) eventList.elementAt(cellIndex)).shortValue(), 102, true, true);
                }
            } else {
                moveSelection(itemIds, flagsB, itemScroll);
                final short slotIndex = ((Integer) activeSprites.elementAt(selectedIndex)).shortValue();
                setItemSlot(itemIds[selectedIndex], slotIndex, 102, true, true);
                applyGearBonus(itemIds[selectedIndex], 0, 102, bonusStatsAlt);
                assignItemSlot(itemIds[selectedIndex], slotIndex, 102);
            }
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 47) {
            short itemId = 0;
            short slot = 0;
            if ((mode == 0 || mode == 1 || mode == 2) && flagsA == 1) {
                itemId = wrapping[cellIndex];
                slot = cellIndex;
            } else {
                itemId = itemIds[selectedIndex];
                slot = selectedIndex;
            }
            // Records the highlighted entry as pick flagsA, with its icon and label. A level of -1
            // is shown as 1.
            images2[flagsA] = getItemImage(itemId);
            if (itemId < 2200 || itemId > 2399) {
                // Ids 3432–3437 are labelled by name alone. Other non-gem items carry
                // bonusStatsAlt[0] in front of the level.
                if (itemId < 3432 || itemId > 3437) {
                    if (itemLevel == -1)
                        itemLevel = 1;
                    tokens[flagsA] = (new StringBuffer()).append(bonusStatsAlt[0]).append("[").append(itemLevel).append("]").append(canvas.subtitleText)
                            .toString();
                } else
                    tokens[flagsA] = canvas.subtitleText;
            } else {
                if (itemLevel == -1)
                    itemLevel = 1;
                tokens[flagsA] = (new StringBuffer()).append("[").append(itemLevel).append("]").append(canvas.subtitleText).toString();
            }
            index3[flagsA] = slot;
            // Mode 0 cost is the target's power scaled by grade * 10%, except at grade 9, where
            // the full power is kept. Example: power 500 at grade 3 gives 500 * 30 / 100 = 150.
            if (mode == 0) {
                if (flagsA == 0) {
                    slotValues[0] = calcPower(bonusStatsAlt);
                    influence = ((Integer) activeSprites.elementAt(index3[0])).intValue();
                    continues = getOptionInt(2, influence);
                    weaponLevel = continues;
                    if (continues != 9)
                        slotValues[0] = slotValues[0] * (continues * 10) / 100;
                }
            } else if (mode == 1) {
                // In mode 1 each pick's value is its grade. Materials with ids 3435–3437 count as
                // grade 1.
                if (flagsA == 0) {
                    influence = ((Integer) activeSprites.elementAt(index3[0])).intValue();
                    continues = getOptionInt(2, influence);
                    integers[flagsA] = itemIds[index3[flagsA]];
                    slotValues[flagsA] = continues;
                } else if (flagsA == 1) {
                    influence = ((Integer) eventList.elementAt(index3[1])).intValue();
                    continues = getOptionInt(2, influence);
                    integers[flagsA] = wrapping[index3[flagsA]];
                    final int option;
                    if ((option = getOptionInt(0, influence)) >= 3435 && option <= 3437)
                        slotValues[flagsA] = 1;
                    else
                        slotValues[flagsA] = continues;
                }
            } else if (mode == 2) {
                // In mode 2 each pick's value is its power.
                if (flagsA == 0) {
                    slotValues[0] = calcPower(bonusStatsAlt);
                    influence = ((Integer) activeSprites.elementAt(index3[0])).intValue();
                    continues = getOptionInt(2, influence);
                    weaponLevel = continues;
                } else if (flagsA == 1)
                    slotValues[1] = calcPower(bonusStatsAlt);
            }
            // The cost is only set once both picks exist. Mode 1 example: grades 3 and 2 give (3 +
            // 2) * 10 = 50. Mode 2 example: powers 420 and 95 give 42 + 9 = 51. In modes 0 and 1,
            // a pair with the same id leaves the earlier cost unchanged.
            if (index3[0] != -1 && index3[1] != -1) {
                if (mode == 0 && itemIds[index3[0]] != wrapping[index3[1]])
                    cursor3 = (short) slotValues[0];
                else if (mode == 1 && itemIds[index3[0]] != wrapping[index3[1]])
                    cursor3 = (short) ((slotValues[0] + slotValues[1]) * 10);
                else if (mode == 2)
                    cursor3 = (short) (slotValues[0] * 10 / 100 + slotValues[1] * 10 / 100);
            }
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 49) {
            // grades and slots stay 0 unless both picks are set.
            final int[] grades = new int[2];
            if (mode == 1 && index3[0] != -1 && index3[1] != -1) {
                grades[0] = getOptionInt(2,
                        ((Integer) activeSprites.elementAt(index3[0])).intValue());
                grades[1] = getOptionInt(2,
                        ((Integer) eventList.elementAt(index3[1])).intValue());
            }
            final int[] slots = new int[2];
            if (mode == 0 && index3[0] != -1 && index3[1] != -1) {
                slots[0] = ((Integer) activeSprites.elementAt(index3[0])).intValue();
                slots[1] = ((Integer) eventList.elementAt(index3[1])).intValue();
            }
            // Checks run in this order: gold against the cost, then a missing pick, then the same
            // row or the same grade picked twice. Only when all pass does it go on to the confirm
            // state 116.
            if (GameData.gold - cursor3 < 0) {
                alertId = 3;
                canvas.layoutScrollText(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                alertTimer = 0;
                queueState(115);
            } else if (index3[0] == -1 || index3[1] == -1) {
                // A missing pick gives alert 8 in mode 0 and 9 in mode 1. Mode 2 names the pick
                // that is missing.
                if (mode == 0)
                    alertId = 8;
                else if (mode == 1)
                    alertId = 9;
                else if (mode == 2)
                    if (index3[0] == -1)
                        alertId = 8;
                    else if (index3[1] == -1)
                        alertId = 9;
                canvas.layoutScrollText(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                alertTimer = 0;
                queueState(115);
            } else if (mode != 2 && mode != 1 && itemIds[index3[0]] == wrapping[index3[1]]
                    && slots[0] == slots[1] && index3[0] != -1 && index3[1] != -1) {
                alertId = 13;
                canvas.layoutScrollText(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                alertTimer = 0;
                queueState(115);
            } else if (mode == 1 && itemIds[index3[0]] == wrapping[index3[1]]
                    && grades[0] == grades[1] && index3[0] != -1 && index3[1] != -1) {
                alertId = 14;
                canvas.layoutScrollText(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                alertTimer = 0;
                queueState(115);
            } else {
                confirmIndex = 0;
                queueState(116);
            }
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 51) {
            itemIds = null;
            clearCaches();
            images2 = null;
            tokens = null;
            bonusStatsAlt = null;
            bonusStats = null;
            clearItemList2();
            queueState(103);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 53) {
            if (state == 5) {
                if (mode == 3)
                    queueState(113);
                else
                    queueState(110);
            } else if (state == 6)
                queueState(127);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 55) {
            frameIndex = 0;
            if (state == 5) {
                if (mode == 3)
                    queueState(122);
                else
                    queueState(117);
            } else if (state == 6)
                queueState(132);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 57) {
            // Gold is taken before the outcome is known, so it is spent on both branches.
            GameData.gold -= cursor3;
            applyIncreaseAt(0);
            lookupItem(itemIds[index3[0]], -1, true);
            final int weaponSlot = ((Integer) activeSprites.elementAt(index3[0])).intValue();
            boolean isEquipped = false;
            for (int k = 0; k < 8; ++k) {
                if (GameData.equipped[k] == getOptionInt(0, weaponSlot)) {
                    isEquipped = true;
                    break;
                }
            }
            // The equipped bonus is taken off with the old level before the level changes, then
            // put back with the new one at 791. Swapping this order would leave the wrong bonus on
            // the player.
            if (isEquipped) {
                setItemSlot(itemIds[index3[0]], (short) weaponSlot, 101, true, true);
                applyGearBonus(itemIds[index3[0]], 0, 101, bonusStats);
                assignItemSlot(itemIds[index3[0]], (short) weaponSlot, 101);
                applyDecrease();
            }
            // failed being true takes the raising branch. The level stays within 1..9: up one on
            // this branch, down one on the other.
            if (failed) {
                if (itemLevel < 9)
                    ++itemLevel;
                title = "强化成功";
            } else if (!failed) {
                if (itemLevel > 1)
                    --itemLevel;
                title = "强化失败";
            }
            setItemSlot(itemIds[index3[0]], (short) weaponSlot, 102, true, false);
            applyGearBonus(itemIds[index3[0]], 0, 102, bonusStatsAlt);
            assignItemSlot(itemIds[index3[0]], (short) weaponSlot, 102);
            if (isEquipped) {
                applyIncrease();
            }
            // The level is written to the weapon's row before the material row is removed below.
            // Removing a row shifts every later row down by one, so weaponSlot must be used first.
            GameData.inventory[2].setElementAt(new Integer(itemLevel), weaponSlot);
            tokens[0] = (new StringBuffer()).append(bonusStatsAlt[0]).append("[").append(itemLevel).append("]")
                    .append(canvas.subtitleText).toString();
            final int cellIndexAt = ((Integer) eventList.elementAt(index3[1])).intValue();
            boolean removeGem = true;
            int gemCount;
            // stackable materials lose one from the stack instead of the whole slot
            if (wrapping[index3[1]] >= 3432 && wrapping[index3[1]] <= 3434
                    && (gemCount = ((Integer) GameData.inventory[1].elementAt(cellIndexAt)).intValue()) > 1) {
                removeGem = false;
                --gemCount;
                GameData.inventory[1].setElementAt(new Integer(gemCount), cellIndexAt);
            }
            if (removeGem) {
                loadPlayerImage(cellIndexAt, wrapping[index3[1]]);
                for (int l = 0; l < 4; ++l) {
                    GameData.inventory[l].removeElementAt(cellIndexAt);
                }
            }
            // Ids 200–349 that reach level 9 unlock mission 6. This runs every time such a result
            // happens.
            if (itemIds[index3[0]] >= 200 && itemIds[index3[0]] <= 349 && itemLevel == 9) {
                canvas.unlockMission(6);
            }
            changeLevelImages(1);
            // The result is saved and committed at once, so reloading cannot replay the roll.
            saveGame(canvas.selectedSaveSlot);
            canvas.commitSave();
            cursor3 = 0;
            queueState(118);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 59) {
            short gemId = -1;
            boolean consumed = false;
            applyIncreaseAt(1);
            if (failed) {
                // On the raising branch the gem id comes from the first pick and its new level is
                // one above its grade, capped at 9. Example: grade 4 gives 5.
                gemId = itemIds[index3[0]];
                if (slotValues[0] < 9)
                    gemLevel = (short) (slotValues[0] + 1);
                else
                    gemLevel = 9;
                title = "强化宝石成功";
            } else if (!failed) {
                title = "强化宝石失败";
            }
            final int[] slots = {-1, -1};
            slots[0] = ((Integer) activeSprites.elementAt(index3[0])).intValue();
            slots[1] = ((Integer) eventList.elementAt(index3[1])).intValue();
            if (failed) {
                int index = 0;
                boolean stored = false;
                for (int row = 0; row < GameData.inventory[0].size(); ++row) {
                    final short rowItemId = getOptionShort(0, row);
                    final short rowCount = getOptionShort(1, row);
                    final short rowLevel = getOptionShort(2, row);
                    // The new gem first joins a stack with the same id and level whose count is
                    // below cursor.
                    if (gemId == rowItemId && gemLevel == rowLevel && rowCount < cursor) {
                        GameData.inventory[1].setElementAt(new Integer((short) (rowCount + 1)), row);
                        stored = true;
                        break;
                    }
                }
                if (!stored) {
                    // With no stack to join, it takes a new row if the bag has room. Otherwise it
                    // reuses a picked row holding exactly one item, since that row would be freed
                    // anyway.
                    if (GameData.inventory[0].size() < GameData.bagPages * 7) {
                        GameData.inventory[0].addElement(new Integer(gemId));
                        GameData.inventory[1].addElement(new Integer(1));
                        GameData.inventory[2].addElement(new Integer(gemLevel));
                        GameData.inventory[3].addElement(new Integer(-1));
                        stored = true;
                    } else if (((Integer) GameData.inventory[1].elementAt(slots[0])).intValue() == 1) {
                        index = slots[0];
                        GameData.inventory[0].setElementAt(new Integer(gemId), index);
                        GameData.inventory[1].setElementAt(new Integer(1), index);
                        GameData.inventory[2].setElementAt(new Integer(gemLevel), index);
                        GameData.inventory[3].setElementAt(new Integer(-1), index);
                        stored = true;
                        slots[0] = -1;
                    } else if (((Integer) GameData.inventory[1].elementAt(slots[1])).intValue() == 1) {
                        index = slots[1];
                        GameData.inventory[0].setElementAt(new Integer(gemId), index);
                        GameData.inventory[1].setElementAt(new Integer(1), index);
                        GameData.inventory[2].setElementAt(new Integer(gemLevel), index);
                        GameData.inventory[3].setElementAt(new Integer(-1), index);
                        stored = true;
                        slots[1] = -1;
                    }
                }
                // If there was nowhere to put the gem, nothing is consumed and no gold is taken.
                if (failed && !stored) {
                    alertId = 0;
                    canvas.layoutScrollText(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                    alertTimer = 0;
                    queueState(115);
                } else {
                    GameData.gold -= cursor3;
                    // Both picks are consumed here. A slot set to -1 above was reused to hold the
                    // new gem and is skipped. When consumeItem reports true and the first row lay
                    // before the second, the second index shifts down by one. Example: rows 2 and
                    // 5 become 2 and 4.
                    for (int i = 0; i < 2; ++i) {
                        if (slots[i] != -1 && (consumed = consumeItem((short) integers[i], 1, slots[i]))) {
                            loadPlayerImage(slots[i], -1);
                            if (i == 0 && slots[0] < slots[1]) {
                                --slots[1];
                            }
                        }
                    }
                    setItemSlot(gemId, (short) (-1), 102, false, false);
                    tokens[0] = (new StringBuffer()).append("[").append(gemLevel).append("]").append(canvas.subtitleText).toString();
                    queueState(118);
                }
            } else {
                // On this branch both picks are consumed and gold is taken, but no new gem is
                // made.
                GameData.gold -= cursor3;
                for (int i = 0; i < 2; ++i) {
                    if (consumed = consumeItem((short) integers[i], 1, slots[i])) {
                        loadPlayerImage(slots[i], -1);
                        if (i == 0 && slots[0] < slots[1]) {
                            --slots[1];
                        }
                    }
                }
                queueState(118);
            }
            saveGame(canvas.selectedSaveSlot);
            cursor3 = 0;
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 61) {
            // -1 and -2 are the up and down key codes
            if (actionCode != -1 && actionCode != canvas.key2) {
                // cycleUp and cycleDown with limit 1 toggle flagsA between the two picks. The
                // detail panel is then refreshed by the same rules as action 45.
                if (actionCode == -2 || actionCode == canvas.key8)
                    flagsA = (short) MainCanvas.cycleUp(flagsA, 1);
            } else
                flagsA = (short) MainCanvas.cycleDown(flagsA, 1);
            if (mode == 0) {
                if (flagsA == 0) {
                    final short slotIndex = ((Integer) activeSprites.elementAt(selectedIndex)).shortValue();
                    setItemSlot(itemIds[selectedIndex], slotIndex, 102, true, true);
                    applyGearBonus(itemIds[selectedIndex], 0, 102, bonusStatsAlt);
                    assignItemSlot(itemIds[selectedIndex], slotIndex, 102);
                } else if (flagsA == 1) {
                    final short slotIndex = ((Integer) eventList.elementAt(cellIndex)).shortValue();
                    if (wrapping[cellIndex] >= 0 && wrapping[cellIndex] < 1600) {
                        setItemSlot(wrapping[cellIndex], slotIndex, 102, true, true);
                        applyGearBonus(wrapping[cellIndex], 0, 102, bonusStatsAlt);
                        assignItemSlot(wrapping[cellIndex], slotIndex, 102);
                    } else
                        setItemSlot(wrapping[cellIndex], slotIndex, 102, true, true);
                }
            } else if (mode == 1) {
                if (flagsA == 0)
                    setItemSlot(itemIds[selectedIndex], ((Integer) activeSprites.elementAt(selectedIndex)).shortValue(), 102, true, true);
                else if (flagsA == 1)
                    setItemSlot(wrapping[cellIndex],
                            ((Integer) eventList.elementAt(cellIndex)).shortValue(), 102, true, true);
            } else if (mode == 2) {
                if (flagsA == 0) {
                    final short slotIndex = ((Integer) activeSprites.elementAt(selectedIndex)).shortValue();
                    setItemSlot(itemIds[selectedIndex], slotIndex, 102, true, true);
                    applyGearBonus(itemIds[selectedIndex], 0, 102, bonusStatsAlt);
                    assignItemSlot(itemIds[selectedIndex], slotIndex, 102);
                } else if (flagsA == 1)
                    setItemSlot(wrapping[cellIndex],
                            ((Integer) eventList.elementAt(cellIndex)).shortValue(), 102, true, true);
            }
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 63) {
            // The cost is charged before the outcome on both branches.
            GameData.gold -= cursor3;
            applyIncreaseAt(0);
            if (failed) {
                title = "镶嵌宝石成功";
                boolean isEquipped = false;
                final short weaponSlot = ((Integer) activeSprites.elementAt(selectedIndex)).shortValue();
                int socketGem = getOptionInt(1, weaponSlot);
                int socketLevel = getOptionInt(3, weaponSlot);
                for (int k = 0; k < 8; ++k) {
                    if (GameData.equipped[k + 8] == weaponSlot) {
                        isEquipped = true;
                        break;
                    }
                }
                // The second half of GameData.equipped (indexes 8–15) is compared to inventory
                // rows. Stats from the weapon and any gem already socketed are removed before the
                // new gem's stats are added.
                if (isEquipped) {
                    if (socketGem != -1) {
                        setItemSlot(itemIds[index3[0]], weaponSlot, 101, true, true);
                        applyGemStats((short) socketGem, 102);
                        bonusStatsAlt = addGemStats(bonusStatsAlt, (short) socketLevel);
                        bonusStats = addStats(bonusStats, bonusStatsAlt);
                        applyDecrease();
                    } else {
                        setItemSlot(itemIds[index3[0]], weaponSlot, 101, true, true);
                        applyDecrease();
                    }
                    setItemSlot(itemIds[index3[0]], weaponSlot, 102, true, true);
                    final short gemSlot = ((Integer) eventList.elementAt(cellIndex)).shortValue();
                    setItemSlot(wrapping[index3[1]], gemSlot, 101, true, true);
                    bonusStatsAlt = addStats(bonusStatsAlt, bonusStats);
                    applyIncrease();
                }
                // For equipment rows, column 1 holds the socketed gem id and column 3 its level,
                // matching the reads at 962 and 963.
                GameData.inventory[1].setElementAt(new Integer(wrapping[index3[1]]), weaponSlot);
                GameData.inventory[3].setElementAt(new Integer(itemLevel), weaponSlot);
            } else if (!failed) {
                title = "镶嵌宝石失败";
            }
            // The gem is consumed whether or not the inlay took.
            final int cellIndexAt = ((Integer) eventList.elementAt(index3[1])).intValue();
            boolean consumed;
            if (consumed = consumeItem(wrapping[index3[1]], 1, cellIndexAt))
                loadPlayerImage(cellIndexAt, -1);
            saveGame(canvas.selectedSaveSlot);
            canvas.commitSave();
            queueState(118);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 65) {
            // Four recipe rows are visible at once. flagsA is the row on the page and cursorCol is
            // the page offset. Moving past the bottom scrolls by one and wraps to the top at the
            // end. Moving above the top wraps to the last page. Example: with 10 recipes, wrapping
            // sets cursorCol 6 and flagsA 3, which selects index 9.
            if (actionCode != -1 && actionCode != canvas.key2) {
                if (actionCode == -2 || actionCode == canvas.key8) {
                    if (flagsA < 3)
                        ++flagsA;
                    else if (cursorCol < itemIds.length - 4) {
                        ++cursorCol;
                        loadSkillImages(1);
                    } else {
                        flagsA = 0;
                        cursorCol = 0;
                        loadSkillImages(2);
                    }
                }
            } else if (flagsA > 0) {
                --flagsA;
            } else if (cursorCol > 0) {
                --cursorCol;
                loadSkillImages(0);
            } else {
                cursorCol = itemIds.length - 4;
                flagsA = 3;
                loadSkillImages(2);
            }
            selectedIndex = (short) (cursorCol + flagsA);
            refreshItem(false, false, false);
            refreshRecipe();
            // The name is line id % 200 of item_name_(id / 200). Example: id 3425 reads line 25 of
            // item_name_17.
            final int line = itemIds[selectedIndex] % 200;
            final int file = itemIds[selectedIndex] / 200;
            canvas.layoutScrollText(
                    canvas.readTextLine((new StringBuffer()).append("/data/item/item_name_").append(file).append(".txt").toString(), line), 1,
                    104);
            // Each visible row keeps its own wrapped name in tokens.
            tokens[flagsA] = canvas.wrappedLines;
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 67) {
            // Three materials must be covered: ownedCounts[i] against recipe[2 + 2i].
            if (ownedCounts[0] >= recipe[2] && ownedCounts[1] >= recipe[4] && ownedCounts[2] >= recipe[6]) {
                if (state == 5) {
                    confirmIndex = 0;
                    queueState(121);
                } else if (state == 6) {
                    confirmIndex = 0;
                    queueState(130);
                }
            } else {
                alertId = 10;
                canvas.layoutScrollText(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                alertTimer = 0;
                if (state == 5)
                    queueState(120);
                else if (state == 6)
                    queueState(131);
            }
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 69) {
            // failed is set true up front, so the branch at 1066 runs on every craft.
            failed = true;
            boolean stored = false;
            final short itemId = itemIds[selectedIndex];
            int count = 0;
            int total = 0;
            short level = 0;
            if (failed) {
                if (state == 5)
                    title = "加工宝石成功";
                else if (state == 6)
                    title = "烹饪完成";
                for (int row = 0; row < GameData.inventory[0].size(); ++row) {
                    final short rowItemId = getOptionShort(0, row);
                    final short rowCount = getOptionShort(1, row);
                    if (state == 5)
                        level = getOptionShort(2, row);
                    else if (state == 6)
                        level = 1;
                    // In state 5 a result only stacks onto level-1 rows. State 6 treats every row
                    // as level 1. Stacks stop growing at cursor.
                    if (itemIds[selectedIndex] == rowItemId && level == 1 && rowCount < cursor) {
                        GameData.inventory[1].setElementAt(new Integer((short) (rowCount + 1)), row);
                        stored = true;
                        break;
                    }
                }
                if (!stored && GameData.inventory[0].size() < GameData.bagPages * 7) {
                    GameData.inventory[0].addElement(new Integer(itemId));
                    GameData.inventory[1].addElement(new Integer(1));
                    if (state == 5)
                        GameData.inventory[2].addElement(new Integer(1));
                    else if (state == 6)
                        GameData.inventory[2].addElement(new Integer(bonusStatsAlt[0]));
                    GameData.inventory[3].addElement(new Integer(-1));
                    stored = true;
                }
                if (!stored) {
                    alertId = 0;
                    canvas.layoutScrollText(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                    alertTimer = 0;
                    if (state == 5)
                        queueState(120);
                    else if (state == 6)
                        queueState(131);
                }
            } else if (!failed) {
                if (state == 5) {
                    title = "加工宝石失败";
                    queueState(123);
                } else if (state == 6) {
                    title = "烹饪失败";
                    queueState(133);
                }
            }
            // Materials are only taken when the full-bag alert (120 or 131) was not queued.
            if (nextState != 120 && nextState != 131) {
                // recipe holds the material count followed by (item id, amount) pairs
                boolean done = false;
                // Precondition: action 67 has already checked that every required amount is owned.
                // Each pass takes what it can from matching rows and lowers the recipe amounts in
                // place. The loop only exits once recipe[2], recipe[4] and recipe[6] are all 0, so
                // an amount that can never be met keeps it running. Example: 5 needed, rows
                // holding 3 and 4, so it takes 3 and then 2.
                while (!done) {
                    for (int index = 0; index < recipe[0]; ++index) {
                        for (int row = 0; row < GameData.inventory[0].size(); ++row) {
                            final short rowItemId = getOptionShort(0, row);
                            final short rowCount = getOptionShort(1, row);
                            if (rowItemId == recipe[1 + (index << 1)] && recipe[2 + (index << 1)] > 0) {
                                short used;
                                if (rowCount >= recipe[2 + (index << 1)]) {
                                    used = recipe[2 + (index << 1)];
                                    recipe[2 + (index << 1)] = 0;
                                } else {
                                    used = rowCount;
                                    recipe[2 + (index << 1)] = (short) (recipe[2 + (index << 1)] - used);
                                }
                                if (consumeItem(rowItemId, used, row)) {
                                    loadPlayerImage(row, -1);
                                }
                            }
                        }
                        if (recipe[2] == 0 && recipe[4] == 0 && recipe[6] == 0) {
                            done = true;
                            break;
                        }
                    }
                }
                // The recipe array is now drained to zeros. Action 71 calls refreshRecipe before
                // the list is shown again.
                saveGame(canvas.selectedSaveSlot);
                canvas.commitSave();
                if (state == 5)
                    queueState(123);
                else if (state == 6)
                    queueState(133);
            }
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 71) {
            refreshRecipe();
            if (state == 5)
                queueState(113);
            else if (state == 6)
                queueState(127);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 73) {
            if (state == 5) {
                queueState(113);
            } else if (state == 6) {
                queueState(127);
            }
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 75) {
            confirmIndex = 0;
            queueState(124);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 77) {
            queueState(103);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 79) {
            // Example: world 2, map 7 gives 307.
            GameData.returnMap = (short) ((GameData.worldId + 1) * 100 + GameData.mapId);
            queueState(125);
            alertTimer = 0;
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 80) {
            queueState(103);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 81) {
            confirmIndex = 0;
            queueState(126);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 87) {
            // The cost is playerLevel * 5. Example: level 12 costs 60. hp and mp are refilled from
            // index 1 into index 0.
            if (GameData.gold - GameData.playerLevel * 5 >= 0) {
                GameData.gold -= GameData.playerLevel * 5;
                GameData.hp[0] = GameData.hp[1];
                GameData.mp[0] = GameData.mp[1];
                queueState(129);
                setPendingAction(999, true);
                return;
            }
            alertId = 3;
            canvas.layoutScrollText(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
            alertTimer = 0;
            queueState(128);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 88) {
            // Charges and heals without the gold check made in 87.
            GameData.gold -= GameData.playerLevel * 5;
            GameData.hp[0] = GameData.hp[1];
            GameData.mp[0] = GameData.mp[1];
            queueState(129);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 89) {
            addQuest(GameData.npcIndex, 0);
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 91) {
            closeQuestView();
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 93) {
            closeQuestView();
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 95) {
            System.gc();
            showActorTitle(GameData.npcIndex);
            setState(7);
            queueState(7);
            cursorCol = 0;
            listScroll = 0;
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 96) {
            resetFlags();
            this.actors[0].spriteId = 1001;
            this.actors[0].stateCode = 0;
            // questCount 1 opens the single quest directly (state 162). More than one opens the
            // list (161). The screen state only changes when coming from 102.
            questIds = new int[this.actors[GameData.npcIndex].questCount];
            loadQuestIds(GameData.npcIndex - 1, GameData.npcIndex, 1);
            listScroll = 0;
            cursorCol = 0;
            if (slotImages == null) {
                loadSlotImages();
            }
            questImages = new Image[10];
            questImages[0] = canvas.loadImage("/img/ui_text/46");
            questImages[1] = canvas.loadImage("/img/ui_text/47");
            questImages[6] = canvas.loadImage("/img/ui/23");
            questImages[7] = canvas.loadImage("/img/ui/24");
            questImages[8] = canvas.loadImage("/img/ui_text/72");
            questImages[9] = canvas.loadImage("/img/ui_text/73");
            if (this.actors[GameData.npcIndex].questCount == 1) {
                setupQuestList((int) this.actors[GameData.npcIndex].questCount, 1, questIds[0]);
                loadQuest(questIds[cursorCol + listScroll], 1);
                cursorImage = canvas.loadImage("/img/ui_text/15");
                if (state == 102)
                    setState(162);
                queueState(162);
            } else {
                setupQuestList((int) this.actors[GameData.npcIndex].questCount, 2, 0);
                if (state == 102)
                    setState(161);
                queueState(161);
            }
            setPendingAction(999, true);
            return;
        }
        if (menuIndex2 == 97) {
            // chatId -1 and -2 mean the NPC has no chat. Otherwise line chatId % 40 of
            // quest_com_chat_(chatId / 40) is loaded. Example: 85 reads line 5 of file 2.
            if (this.actors[GameData.npcIndex].chatId != -1 && this.actors[GameData.npcIndex].chatId != -2) {
                bannerTimer = 99;
                canvas.loadChatLines(this.actors[GameData.npcIndex].chatId % 40, (new StringBuffer()).append("/data/quest_com_chat_")
                        .append(this.actors[GameData.npcIndex].chatId / 40).append(".txt").toString(), 108);
                queueState(134);
            } else if (this.actors[GameData.npcIndex].questId != -1) {
                setPendingAction(96, false);
            } else {
                loadNpcChat(520);
                queueState(114);
            }
            // If 96 was queued above, it is left pending so that it runs on the next call.
            if (menuIndex2 != 96) {
                setPendingAction(999, true);
                return;
            }
        } else {
            if (menuIndex2 == 99) {
                queueState(103);
                setPendingAction(999, true);
                return;
            }
            if (menuIndex2 == 101) {
                resetFlags();
                this.actors[0].spriteId = 1001;
                this.actors[0].stateCode = 0;
                if (this.actors[GameData.npcIndex].npcType == 3) {
                    loadNpcChat(520);
                } else {
                    loadNpcChat(0);
                }
                setState(114);
                queueState(114);
                setPendingAction(999, true);
                return;
            }
            if (menuIndex2 == 103) {
                canvas.mapNames = null;
                if (cutsceneActive) {
                    if (scriptId == 251) {
                        bodyImages = new Image[3];
                        for (int i = 0; i < 3; ++i) {
                            bodyImages[i] = canvas.loadImage((new StringBuffer()).append("/img/mon/34_").append(i + 9).toString());
                        }
                        effectPos = new int[2];
                        // The effect starts below the base and mapStyle counts 12-pixel steps to
                        // the screen bottom. Example: screen height 320, start 284 from a base of
                        // 0, gives (320 - 284) / 12 + 1 = 4 steps, ending at 332.
                        effectPos[0] = basePos[0] + 168 + 4;
                        effectPos[1] = basePos[1] + 264 + 4 + 16;
                        cursorFrame = 0;
                        mapStyle = (MainCanvas.screenHeight - effectPos[1]) / 12 + 1;
                        effectPos[1] = effectPos[1] + mapStyle * 12;
                    } else if (scriptId == 252 || scriptId == 253) {
                        bodyImages = new Image[3];
                        for (int i = 0; i < 3; ++i) {
                            bodyImages[i] = canvas.loadImage((new StringBuffer()).append("/img/mon/34_").append(i).toString());
                        }
                        effectPos = new int[2];
                        if (scriptId == 252) {
                            effectPos[0] = basePos[0] + 168 + 4 + 1;
                            effectPos[1] = basePos[1] + 216 + 4 + 1;
                        } else {
                            effectPos[0] = basePos[0] + 240 + 4 + 1;
                            effectPos[1] = basePos[1] + 144 + 4 + 1;
                        }
                        cursorFrame = 0;
                        // Same as above, but stepping horizontally to the right edge of the
                        // screen.
                        mapStyle = (MainCanvas.screenWidth - effectPos[0]) / 12 + 1;
                        effectPos[0] = effectPos[0] + mapStyle * 12;
                    } else if (scriptId == 254) {
                        bodyImages = new Image[3];
                        // The CRC table is only needed while these images load and is released
                        // right after.
                        canvas.buildCrcTable();
                        for (int i = 0; i < 3; ++i) {
                            bodyImages[i] = loadSizedImage((new StringBuffer()).append("/img/mon/4_").append(i).append(".png").toString(),
                                    0, -1, -1, -1);
                        }
                        canvas.releaseCrcTable();
                        effectPos = new int[4];
                        effectPos[1] = basePos[1] + 312;
                        effectPos[3] = effectPos[1] + 8;
                        cursorFrame = 0;
                        // Steps leftward from the player, 12 pixels at a time.
                        mapStyle = (this.actors[0].pos[0] - 24) / 12 + 1;
                        effectPos[0] = this.actors[0].pos[0] - 24 - mapStyle * 12;
                        effectPos[2] = effectPos[0] - 12;
                    } else if (scriptId == 20000) {
                        setPendingAction(117, false);
                    }
                    // scriptId 20000 queues action 117 instead, and the cutscene state is not
                    // entered.
                    if (menuIndex2 != 117) {
                        dirty = false;
                        setState(150);
                    }
                } else {
                    setState(102);
                }
                // When 117 was queued it is left pending rather than cleared.
                if (menuIndex2 != 117) {
                    setPendingAction(999, true);
                    return;
                }
            } else {
                if (menuIndex2 == 105) {
                    resetFlags();
                    this.actors[0].spriteId = 1001;
                    this.actors[0].stateCode = 0;
                    bannerTimer = 99;
                    canvas.loadChatLines(this.actors[GameData.npcIndex].chatId % 40, (new StringBuffer()).append("/data/quest_com_chat_")
                            .append(this.actors[GameData.npcIndex].chatId / 40).append(".txt").toString(), 108);
                    setState(134);
                    queueState(134);
                    setPendingAction(999, true);
                    return;
                }
                if (menuIndex2 == 107 || menuIndex2 == 109) {
                    completeQuest(GameData.npcIndex);
                    releaseMapImage();
                    resetScriptView();
                    setPendingAction(999, true);
                    return;
                }
                if (menuIndex2 == 108) {
                    // 2000 and 2009 advance by one so that they load chat as 2001 and 2010.
                    if (scriptId == 2000 || scriptId == 2009) {
                        ++scriptId;
                    }
                    if (scriptId == 21 || scriptId == 23 || scriptId == 26 || scriptId == 27 || scriptId == 32 || scriptId == 34
                            || scriptId == 35 || scriptId == 41 || scriptId == 42 || scriptId == 2001 || scriptId == 2010) {
                        canvas.loadChatLines(cameraMinY, "/data/script_chat_quest.txt", 107);
                    }
                    clearUiImagesA();
                    moveCursorLeft();
                    loadMapImage();
                    if (scriptId == 34 && canvas.displayMode >= 1 && !canvas.pendingExit)
                        this.active = true;
                    queueState(201);
                    setPendingAction(999, true);
                    return;
                }
                if (menuIndex2 == 110) {
                    ++canvas.scrollStart;
                    // Script transitions only fire once the step counter reaches scrollHalf. Most
                    // of them chain to the next script through setSavedPosition.
                    if (canvas.scrollStart == canvas.scrollHalf) {
                        if (scriptId == 21) {
                            setSavedPosition(22, 1, 1);
                        } else if (scriptId == 22 || scriptId == 25 || scriptId == 26 || scriptId == 31 || scriptId == 32
                                || scriptId == 34 || scriptId == 36 || scriptId == 41 || scriptId == 43) {
                            // Queues 107 or 109 to finish the quest, then parks scriptId at 9999.
                            if (state == 134)
                                setPendingAction(107, false);
                            else
                                setPendingAction(109, false);
                            scriptId = 9999;
                        } else if (scriptId == 37 || scriptId == 38 || scriptId == 40 || scriptId == 45 || scriptId == 2007
                                || scriptId == 2012) {
                            releaseMapImage();
                            if (state == 3 || state == 4 || state == 5 || state == 6)
                                queueState(103);
                            else {
                                // Ending script 2007 outside the shop states sets tutorialState to
                                // 1, which stops the tutorial branch at 65.
                                if (scriptId == 2007)
                                    GameData.tutorialState = 1;
                                setState(102);
                            }
                        } else if (scriptId == 23) {
                            setSavedPosition(24, 3, 3);
                        } else if (scriptId == 24) {
                            setSavedPosition(25, 4, 4);
                        } else if (scriptId == 27) {
                            setSavedPosition(28, 7, 7);
                        } else if (scriptId == 28) {
                            setSavedPosition(29, 8, 8);
                        } else if (scriptId == 29) {
                            setSavedPosition(30, 9, 9);
                        } else if (scriptId == 30) {
                            setSavedPosition(31, 10, 10);
                        } else if (scriptId == 35) {
                            setSavedPosition(36, 15, 15);
                        } else if (scriptId == 39) {
                            setSavedPosition(40, 19, 19);
                        } else if (scriptId == 42) {
                            setSavedPosition(43, 22, 22);
                        } else if (scriptId == 44) {
                            setSavedPosition(45, 25, 25);
                        } else if (scriptId == 2001) {
                            // 2001 restarts the counter with scrollHalf 1 and keeps the player's
                            // facing in both slots of integers2.
                            ++scriptId;
                            canvas.scrollStart = 0;
                            canvas.scrollHalf = 1;
                            integers2 = new int[2];
                            integers2[0] = (integers2[1] = this.actors[0].dir);
                        } else if (scriptId == 2002) {
                            setSavedPosition(2003, 29, 29);
                        } else if (scriptId == 2003) {
                            setSavedPosition(2005, 30, 30);
                        } else if (scriptId == 2005) {
                            setSavedPosition(2007, 31, 31);
                        } else if (scriptId == 2010) {
                            setSavedPosition(2011, 33, 33);
                        } else if (scriptId == 2011) {
                            setSavedPosition(2012, 34, 34);
                        }
                        if (scriptId == 22 || scriptId == 24 || scriptId == 25 || scriptId == 28 || scriptId == 29 || scriptId == 30
                                || scriptId == 31 || scriptId == 36 || scriptId == 40 || scriptId == 43 || scriptId == 45
                                || scriptId >= 2003 && scriptId <= 2007 || scriptId >= 2010 && scriptId <= 2012) {
                            canvas.loadChatLines(cameraMinY, "/data/script_chat_quest.txt", 107);
                        }
                        if (scriptId == 30 && canvas.displayMode >= 1 && !canvas.pendingExit)
                            this.active = true;
                    }
                    moveCursorLeft();
                    // While scriptId is 2001 the counter has not finished, so 110 stays pending
                    // and runs again. A queued 107 or 109 is also left in place.
                    if (menuIndex2 == 110 && scriptId != 2001) {
                        setPendingAction(999, true);
                        return;
                    }
                } else {
                    if (menuIndex2 == 111) {
                        this.actors[0].spriteId = 1005;
                        this.actors[0].stateCode = -1;
                        this.actors[0].mode = 2;
                        setPendingAction(999, true);
                        return;
                    }
                    if (menuIndex2 == 113) {
                        loadPortals();
                        initTabs();
                        setState(8);
                        setPendingAction(999, true);
                        return;
                    }
                    if (menuIndex2 == 115) {
                        clearClickState();
                        menuImages = null;
                        itemNames = null;
                        setState(102);
                        setPendingAction(999, true);
                        return;
                    }
                    if (menuIndex2 == 117) {
                        if (canvas.storage == null)
                            canvas.storage = new GameConfig();
                        // The player's position and facing are kept in canvas.storage across the
                        // actor reload. They must be stored before this.actors is cleared.
                        canvas.storage.pos[0] = this.actors[0].pos[0];
                        canvas.storage.pos[1] = this.actors[0].pos[1];
                        canvas.storage.dir = this.actors[0].dir;
                        this.actors = null;
                        mapSprites = null;
                        GameData.mapActors = null;
                        GameData.mapObjects = null;
                        loadMapMonsters();
                        loadMonsterSpawns();
                        loadMonsterImages();
                        this.actors[0].pos[0] = canvas.storage.pos[0];
                        this.actors[0].pos[1] = canvas.storage.pos[1];
                        this.actors[0].dir = canvas.storage.dir;
                        cutsceneActive = false;
                        refreshQuestStatus();
                        setState(102);
                        setPendingAction(999, true);
                        return;
                    }
                    if (menuIndex2 == 119) {
                        ++canvas.scrollStart;
                        // Scripts 254, 275 and 287 skip the wait for the counter. Their row is
                        // scriptId - 254 in script_info_end.txt. Example: 275 reads row 21.
                        if (canvas.scrollStart == canvas.scrollHalf || scriptId == 254 || scriptId == 275 || scriptId == 287) {
                            final short[] row = canvas.readShortRow("/data/script_info_end.txt", 3, scriptId - 254);
                            setSavedPosition(row[0], row[1], row[2]);
                            if (scriptId == 274) {
                                canvas.mapNames = new String[11];
                                for (int i = 0; i < 11; ++i) {
                                    canvas.setScriptLine(canvas.readTextLine("/data/script_chat_end2.txt", i), i);
                                }
                            } else if (scriptId == 287) {
                                canvas.mapNames = new String[8];
                                for (int i = 0; i < 8; ++i) {
                                    canvas.setScriptLine(canvas.readTextLine("/data/script_chat_end2.txt", i + 12), i);
                                }
                            } else {
                                canvas.loadChatLines(cameraMinY, "/data/script_chat_end.txt", 164);
                                if (scriptId == 256 || scriptId == 276) {
                                    if (scriptId != 256) {
                                        if (scriptId == 276) {
                                            // Script 276 moves the player up by cursorFrame * 8
                                            // pixels.
                                            this.actors[0].pos[1] = (short) (this.actors[0].pos[1] - (cursorFrame << 3));
                                        }
                                    }
                                    clearUiImagesA();
                                    moveCursorLeft();
                                    loadMapImage();
                                    setState(151);
                                }
                            }
                        }
                        setPendingAction(999, true);
                        return;
                    }
                    if (menuIndex2 == 121) {
                        // Loading starts here, and the ending work in 123 runs on the next call.
                        canvas.beginLoading();
                        menuIndex2 = 123;
                        return;
                    }
                    if (menuIndex2 == 123 || menuIndex2 == 125) {
                        bodyImages = null;
                        effectPos = null;
                        resetScriptView();
                        releaseMapImage();
                        if (menuIndex2 == 123) {
                            canvas.endingPending = true;
                            enterMap();
                        } else if (menuIndex2 == 125) {
                            cursorFrame = 0;
                            mapStyle = 366;
                            canvas.mapNames = new String[2];
                            for (int i = 0; i < 2; ++i) {
                                canvas.setScriptLine(canvas.readTextLine("/data/thanks.txt", i), i);
                            }
                            bodyImages = new Image[1];
                            bodyImages[0] = canvas.loadImage("/img/ui/63");
                            canvas.playSoundEffect(true, 15, canvas.effectLevel);
                            setState(152);
                        }
                        // 123 clears the action directly, without setPendingAction.
                        if (menuIndex2 == 123) {
                            menuIndex2 = 999;
                            return;
                        }
                        setPendingAction(999, true);
                        return;
                    } else {
                        if (menuIndex2 == 127) {
                            canvas.endingPending = false;
                            bodyImages = null;
                            setState(102);
                            canvas.chooseScreenByStage();
                            setPendingAction(999, true);
                            return;
                        }
                        if (menuIndex2 == 129) {
                            releaseSlotImages();
                            cursorImage = null;
                            releaseQuestData();
                            // 999 marks "nothing saved" in cursor2, lastPendingStage and counter.
                            // A restored 103 or 117 stays pending.
                            if (cursor2 != 999) {
                                setState(cursor2);
                                cursor2 = 999;
                            }
                            if (lastPendingStage != 999) {
                                queueState(lastPendingStage);
                                lastPendingStage = 999;
                            }
                            if (counter != 999)
                                menuIndex2 = counter;
                            if (menuIndex2 != 103 && menuIndex2 != 117) {
                                setPendingAction(999, true);
                                return;
                            }
                        } else {
                            if (menuIndex2 == 131) {
                                if (this.actors[0].blocked == 0) {
                                    // four shortcut slots per page
                                    short slot = (short) (bonusPoints << 2);
                                    if (actionCode == canvas.shortcutKey1) {
                                        ++slot;
                                    } else if (actionCode == canvas.shortcutKey2) {
                                        slot += 2;
                                    } else if (actionCode == canvas.shortcutKey3) {
                                        slot += 3;
                                    }
                                    // -1 is an empty slot. Values 20–39 queue the slot number as a
                                    // state. Values 1600–1800 and 3200–4299 go to loadStateImage.
                                    if (GameData.hotkeys[0][slot] != -1) {
                                        if (GameData.hotkeys[0][slot] >= 20 && GameData.hotkeys[0][slot] < 40)
                                            queueState(slot);
                                        else if (GameData.hotkeys[0][slot] >= 1600 && GameData.hotkeys[0][slot] <= 1800
                                                || GameData.hotkeys[0][slot] >= 3200 && GameData.hotkeys[0][slot] < 4300) {
                                            loadStateImage(GameData.hotkeys[0][slot], GameData.hotkeys[1][slot],
                                                    false, slot);
                                        }
                                    }
                                }
                                setPendingAction(999, true);
                                return;
                            }
                            if (menuIndex2 == 137 || menuIndex2 == 139) {
                                queueState(165);
                                setPendingAction(999, true);
                                return;
                            }
                            if (menuIndex2 == 141) {
                                if (GameData.inventory[0].size() < GameData.bagPages * 7) {
                                    // The price is bonusStatsAlt[9]. The count stored is what
                                    // getItemPrice returns for the bundle id. The game saves right
                                    // after the purchase.
                                    if (GameData.gold - bonusStatsAlt[9] >= 0) {
                                        GameData.gold -= bonusStatsAlt[9];
                                        short itemId = itemIds[selectedIndex];
                                        newItemId = getItemPrice(itemIds[selectedIndex]);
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
                                        GameData.inventory[0].addElement(new Integer(itemId));
                                        GameData.inventory[1].addElement(new Integer(newItemId));
                                        GameData.inventory[2].addElement(new Integer(-1));
                                        GameData.inventory[3].addElement(new Integer(-1));
                                        saveGame(canvas.selectedSaveSlot);
                                        alertTimer = 0;
                                        queueState(155);
                                    } else {
                                        alertTimer = 0;
                                        queueState(107);
                                        alertId = 3;
                                        canvas.layoutScrollText(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                                    }
                                } else {
                                    alertTimer = 0;
                                    queueState(107);
                                    alertId = 0;
                                    canvas.layoutScrollText(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                                }
                                setPendingAction(999, true);
                                return;
                            }
                            if (menuIndex2 == 899) {
                                clearClickState();
                                clearMapState();
                                menuSelection = -1;
                                switchState(24, false);
                                setState(159);
                                setPendingAction(999, false);
                                return;
                            }
                            if (menuIndex2 == 900) {
                                // 900 advances to 901 so that the map is entered on the following
                                // call.
                                ++menuIndex2;
                                return;
                            }
                            if (menuIndex2 == 901) {
                                canvas.stopAudio();
                                enterMap();
                                menuIndex2 = 999;
                                return;
                            }
                            if (menuIndex2 == 902) {
                                clearClickState();
                                confirmIndex = 0;
                                setState(157);
                                setPendingAction(999, true);
                                return;
                            }
                            if (menuIndex2 == 903) {
                                clearClickState();
                                alertId = 23;
                                canvas.layoutScrollText(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
                                alertTimer = 0;
                                setState(139);
                                setPendingAction(999, true);
                                return;
                            }
                            if (menuIndex2 == 905) {
                                GameData.eventActive = false;
                                clearClickState();
                                setState(102);
                                setPendingAction(999, true);
                                return;
                            }
                            if (menuIndex2 == 907) {
                                if (currentEventId >= 1 && currentEventId <= 14 || currentEventId == 24 || currentEventId == 89
                                        || currentEventId == 90) {
                                    currentEventId = -1;
                                }
                                stepCounter = GameData.worldId;
                                stepLimit = GameData.mapId;
                                stepDelay = 0;
                                portraitOffset = new int[6];
                                // Reads a 6-value row for the current map from its world file.
                                // This replaces the array allocated just above.
                                portraitOffset = canvas.readIntRow((new StringBuffer()).append("/data/map/world_map_").append(stepCounter)
                                        .append(".txt").toString(), 6, stepLimit);
                                for (int i = 0; i < portraitOffset.length; ++i) {
                                    System.out.println((new StringBuffer()).append("2222wPos[").append(i).append("]===").append(portraitOffset[i])
                                            .toString());
                                }
                                canvas.layoutScrollText(
                                        canvas.readTextLine((new StringBuffer()).append("/data/map/a").append(stepCounter)
                                                .append("/map_name.txt").toString(), stepLimit), 1, 3);
                                loadWorldMapImages2();
                                setState(140);
                                setPendingAction(999, true);
                                return;
                            }
                            if (menuIndex2 == 913) {
                                moveWorldMap(actionCode);
                                setPendingAction(999, true);
                                return;
                            }
                            if (menuIndex2 == 915) {
                                releaseWorldMapImages();
                                portraitOffset = null;
                                setState(102);
                                setPendingAction(999, true);
                                return;
                            }
                            if (menuIndex2 == 909) {
                                updateMapSelection();
                                setPendingAction(999, true);
                                return;
                            }
                            if (menuIndex2 == 990) {
                                reset();
                                setPendingAction(999, true);
                                return;
                            }
                            if (menuIndex2 == 993) {
                                resetFlags();
                                this.actors[0].spriteId = 1001;
                                this.actors[0].stateCode = 0;
                                setPendingAction(999, true);
                                return;
                            }
                            if (menuIndex2 == 995) {
                                resetFlags();
                                this.actors[0].spriteId = 1001;
                                this.actors[0].stateCode = 0;
                                // This list leaves out 89 and 90, unlike the ones at 86 and 1743.
                                if (currentEventId >= 1 && currentEventId <= 14 || currentEventId == 24) {
                                    currentEventId = -1;
                                }
                                canvas.stopAudio();
                                initTabs();
                                canvas.pendingExit = true;
                                screenId = 1000;
                                confirmIndex = 0;
                                setPendingAction(999, true);
                                return;
                            }
                            if (menuIndex2 == 1000) {
                                questIds = null;
                                releaseQuestData();
                                releaseSlotImages();
                                questImages = null;
                                if (state == 161) {
                                    setState(102);
                                } else
                                    queueState(103);
                                setPendingAction(999, true);
                                return;
                            }
                            if (menuIndex2 == 1001) {
                                this.loadQuest(questIds[cursorCol + listScroll], 1);
                                cursorImage = canvas.loadImage("/img/ui_text/15");
                                if (state == 161)
                                    setState(162);
                                queueState(162);
                                setPendingAction(999, true);
                                return;
                            }
                            if (menuIndex2 == 1003) {
                                if (this.actors[GameData.npcIndex].questCount == 1) {
                                    closeQuestView();
                                } else {
                                    if (state == 162)
                                        setState(161);
                                    queueState(161);
                                }
                                setPendingAction(999, true);
                                return;
                            }
                            if (menuIndex2 == 1005) {
                                addQuest(cursorCol + listScroll, 1);
                                setPendingAction(999, true);
                                return;
                            }
                            if (menuIndex2 == 1007) {
                                releaseQuestData();
                                questIds = null;
                                questIds = new int[this.actors[GameData.npcIndex].questCount];
                                loadQuestIds(GameData.npcIndex - 1, GameData.npcIndex, 1);
                                setupQuestList((int) this.actors[GameData.npcIndex].questCount, 2, 0);
                                listScroll = 0;
                                cursorCol = 0;
                                // With nothing saved in cursor2, the state field is assigned
                                // directly, without calling setState.
                                if (cursor2 == 999)
                                    state = 161;
                                else {
                                    setState(cursor2);
                                    cursor2 = 999;
                                }
                                nextState = 161;
                                setPendingAction(999, true);
                                return;
                            }
                            if (menuIndex2 == 1009) {
                                clearChatState();
                                setPendingAction(999, true);
                            }
                        }
                    }
                }
            }
        }
    }
}
