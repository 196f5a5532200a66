import javax.microedition.lcdui.Image;

/**
 * Equipment manufacturing and augmentation screen for the equipment forge menu.
 */
public final class EquipmentForgeScreen extends GameMenu {

    private Image[] buttonImages5;

    private Image[] handImages;

    private short[] damageTable;

    private short[] materialList;

    private short[] currentValues;

    private int costs[] = { 0, 0 };

    private int luckLevel = 0;

    private int mode = 0;

    private String[] itemNames2;

    private String[] materialNames;

    private boolean failed;

    private boolean active2 = false;

    private short flagsA = 0;

    private short flagsB = 0;

    private short flagsC = 0;

	  private void loadUiImages2() {
	    lastKey = -1;
	    for (int index = 1; index < ghostCache[0] + 1; index++) {
	      // Picks the first actor whose position lies within 32 on both axes of actor 0.
	      if (actors[index].position[0] >= (actors[0].position[0] - 32)
	          && actors[index].position[0] <= (actors[0].position[0] + 32)
	          && actors[index].position[1] >= (actors[0].position[1] - 32)
	          && actors[index].position[1] <= (actors[0].position[1] + 32)) {
	        lastKey = (short) index;
	        break;
	      }
	    }
	    // levelCache is indexed one below the actor index.
	    if ((lastKey != -1) && (levelCache[lastKey - 1] == 9014)) {
	      if (!active2) {
	        if (scoreCache[20] == 1) {
	          actors[0].id = 1001;
	          actors[0].state = 0;
	          resetFlags();
	          setSavedPosition(2009, 32, 32);
	          stage = 201;
	          queueState(108, false);
	        }
	        // Set whether or not the transition ran, so the check fires only once per activation.
	        active2 = true;
	      }
	    }
	  }

    private void clearCaches() {
        this.attributeIndex = itemCounts[this.selectedItem] % 200;
        this.currentValues = new short[3];
        // Only stages 5 and 6 load a list. Any other stage keeps the list loaded earlier.
        if (this.stage == 5) {
            this.materialList = canvas.readShortRow(
                    "/data/item/jewel_material_no.txt", 7, this.attributeIndex);
        } else if (this.stage == 6) {
            this.materialList = canvas.readShortRow(
                    "/data/item/cooking_material_no.txt", 7, this.attributeIndex);
        }
        this.attributeCount = 0;
        for (int index = 0; index < queues[0].size(); index++) {
            this.attributeCount = getOptionInt(0, index);
            // materialList[0] holds the pair count, and material ids sit at 1, 3, 5 and so on. The
            // count must not exceed 3, the size of currentValues.
            for (int j = 0; j < this.materialList[0]; j++) {
                if (this.attributeCount != this.materialList[1 + (j << 1)]) {
                    continue;
                }
                this.attributeIndex = getOptionInt(1, index);
                // Amounts of -1 are skipped. Matching entries add into the slot of the material
                // they match.
                if (this.attributeIndex != -1) {
                    this.currentValues[j] = (short) (this.currentValues[j] + this.attributeIndex);
                }
            }
        }
        this.materialNames = new String[this.materialList[0]];
        for (int index = 0; index < this.materialList[0]; index++) {
            // Item ids pack the name file and the line: id / 200 picks item_name_N.txt and id %
            // 200 the line. 3432 reads line 32 of item_name_17.txt.
            this.exitCode = (short) (this.materialList[1 + (index << 1)] / 200);
            this.attributeCount = (short) (this.materialList[1 + (index << 1)] % 200);
            canvas.setTextArray(
                    canvas.readTextLine("/data/item/item_name_"
                            + this.exitCode + ".txt", this.attributeCount),
                    1, 104);
            this.materialNames[index] = canvas.footerText;
        }
    }

    private void loadStateImages(int action) {
        int j;
        int k;
        if (action == 0) {
            // Shifts names down one slot and leaves slot 0 duplicated for the caller to overwrite.
            // Action 1 shifts up and leaves slot 3 duplicated. Both need at least four entries.
            for (j = 3; j > 0; j--) {
                this.itemNames2[j] = this.itemNames2[j - 1];
            }
        } else if (action == 1) {
            for (j = 0; j < 3; j++) {
                this.itemNames2[j] = this.itemNames2[j + 1];
            }
        } else if (action == 2) {
            j = 0;
            this.attributeIndex = 0;
            // Fills the four visible names from itemCounts starting at itemIndex.
            for (k = itemIndex; k < itemIndex + 4; k++) {
                this.attributeCount = itemCounts[k] % 200;
                j = itemCounts[k] / 200;
                canvas.setTextArray(
                        canvas.readTextLine(
                                "/data/item/item_name_" + j + ".txt",
                                this.attributeCount),
                        1, 104);
                this.itemNames2[this.attributeIndex] = canvas.footerText;
                this.attributeIndex++;
            }
        }
    }

    private void unloadStateImages(int index) {
        canvas.setTextArray(
                canvas.readTextLine("/data/chat/menu_list.txt", index),
                5, 2);
    }

    private void computeSellPrice(String text) {
        if (text == null) {
            this.sellMoney = 0;
        } else {
            if ((this.tradeState < 0) || (this.tradeState >= 1600)) {
                if (((itemCounts[this.selectedItem] >= 3240) && (itemCounts[this.selectedItem] <= 3272)) || ((itemCounts[this.selectedItem] >= 3424) && (itemCounts[this.selectedItem] <= 3437))) {
                    this.attributeCount = effectData[7];
                } else {
                    this.attributeCount = effectData[9];
                }
                // Takes 2% of the value, rounded down but at least 1. 480 gives 9, 30 gives 1.
                this.attributeCount = 20 * this.attributeCount / 1000;
                if (this.attributeCount == 0) {
                    this.attributeCount = 1;
                }
                this.sellMoney = (((Integer) queues[1]
                        .elementAt(this.selectedItem)).intValue())
                        * (this.attributeCount);
                System.out.println("sellMoney111111====" + this.sellMoney);
            } else {
                // For tradeState 0..1599 the price is 2% of the computed value with no minimum.
                // 1000 gives 20, and under 50 gives 0.
                this.attributeCount = GameMenu.computeItemValue(effectData);
                this.sellMoney = 20 * (int) this.attributeCount / 1000;
                System.out.println("sellMoney222===" + this.sellMoney);
            }
        }
    }

    // Up/down step by 10, left/right by 1 with wrap-around, within 1..max.
    private int addItemStack(int key, int value, int max) {
        int result = value;
        if ((key == -1) || (key == canvas.key2)) {
            // Up adds 10 but caps at max. With max 25, 20 goes to 25.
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
            // Right wraps from max back to 1, and left wraps from 1 to max.
            if (result < max) {
                result = result + 1;
            } else {
                result = 1;
            }
        }
        return result;
    }

    private void moveSelection(short[] list, short cursorIndex, short scrollOffset) {
        short row = cursorIndex;
        short scroll = scrollOffset;
        if ((sliderX != -3) && (sliderX != canvas.key4)) {
            if ((sliderX == -4) || (sliderX == canvas.key6)) {
                if (list.length <= 3) {
                    if (row < list.length - 1) {
                        row++;
                    }
                } else if (row < 3) {
                    row++;
                } else if (row == 3) {
                    // In lists longer than 3, the cursor walks to row 3 first and then scrolls
                    // until scroll reaches length - 7. After that the row moves on. With 10
                    // entries, scroll stops at 3.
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
            if (scroll > 0) {
                scroll--;
            } else {
                row--;
            }
        } else if (row > 3) {
            row--;
        }
        // The same movement drives two separate selections. The flagsA list in modes 0..2 stores
        // into flagsC, maxLevel and continues. Every other case sets selectedItem = pageOffset +
        // row.
        if (((mode == 0) || (mode == 1) || (mode == 2)) && (flagsA == 1)) {
            flagsC = row;
            maxLevel = scroll;
            continues = (short) (maxLevel + flagsC);
        } else {
            flagsB = row;
            this.pageOffset = scroll;
            this.selectedItem = (short) (this.pageOffset + flagsB);
        }
    }

    // Random roll compared against the chance for the chosen item or level.
    private void applyIncreaseAt(int phase) {
        int minProb = 0;
        valueY = canvas.randomInt(100);
        if (phase == 0) {
            if (extraItemIds[damageTable[1]] == 3432) {
                minProb = 60;
            } else if (extraItemIds[damageTable[1]] == 3433) {
                minProb = 80;
            } else if (extraItemIds[damageTable[1]] == 3434) {
                minProb = 100;
            } else if (luckLevel == 1) {
                minProb = 100;
            } else if (luckLevel == 2) {
                minProb = 80;
            } else if (luckLevel == 3) {
                minProb = 60;
            } else if (luckLevel == 4) {
                minProb = 40;
            } else if (luckLevel == 5) {
                minProb = 20;
            } else if (luckLevel == 6) {
                minProb = 10;
            } else if (luckLevel == 7) {
                minProb = 5;
            } else if (luckLevel == 8) {
                minProb = 2;
            } else if (luckLevel == 9) {
                minProb = -1;
            }
            // A larger minProb makes failure more likely, because failure is a roll below it. The
            // item ids tested first win over luckLevel. A luckLevel outside 1..9 leaves minProb at
            // 0.
            if (valueY < minProb) {
                failed = true;
            } else {
                failed = false;
            }
        } else if (phase == 1) {
            if (costs[0] >= costs[1]) {
                // The smaller cost counts once and the larger nine times, so {2, 5} gives 100 - (2
                // + 45) = 53. Equal costs of 0 give 100.
                minProb = 100 - (costs[1] + costs[0] * 9);
            } else if (costs[0] < costs[1]) {
                minProb = 100 - (costs[0] + costs[1] * 9);
            }
            // These item ids replace the cost formula outright, whatever the costs are.
            if (extraItemIds[damageTable[1]] == 3435) {
                minProb = 60;
            } else if (extraItemIds[damageTable[1]] == 3436) {
                minProb = 80;
            } else if (extraItemIds[damageTable[1]] == 3437) {
                minProb = 100;
            }
            if (valueY < minProb) {
                failed = true;
            } else {
                failed = false;
            }
        }
    }

    private void applyDecreaseAt(int index) {
        this.selectIcon = canvas.loadImage("/img/ui_text/"
                + (index + 48));
    }

    private void clearItemList() {
        loadIconImages();
        loadNumberImages();
        loadLabelImages();
        loadTextImages();
        this.cornerIcons = new Image[4];
        for (int i = 0; i < this.cornerIcons.length; i++) {
            this.cornerIcons[i] = canvas
                    .loadImage("/img/ui/" + (i + 81));
        }
        buyImage = canvas.loadImage("/img/ui_text/33");
        portraitIcon = canvas.loadImage("/img/no/15");
        // Slot images load only on first use and stay loaded afterwards.
        if (effectIcons == null) {
            loadSlotImages();
        }
    }

    private void initTabs() {
        selectIcon = null;
        headerIcons = null;
        statusIcons = null;
        classIcons = null;
        this.buttonImages5 = null;
        cornerIcons = null;
        buyImage = null;
        portraitIcon = null;
    }

    private void releaseTabs() {
        this.buttonImages5 = new Image[2];
        this.buttonImages5[0] = canvas.loadImage("/img/ui/47");
        this.buttonImages5[1] = canvas.loadImage("/img/ui/48");
    }

    private void loadSystemMenu() {
        this.handImages = new Image[2];
        this.handImages[0] = canvas.loadImage("/img/ui_text/58");
        this.handImages[1] = canvas.loadImage("/img/ui_text/59");
    }

    private void releaseChatMenu() {
        this.handImages = null;
    }

    private void moveCursorLeft() {
        // Both indices start at -1, so unlisted cameraLimit values set neither.
        iconCols = -1;
        lastIconIndex = -1;
        if ((cameraLimit == 30) || (cameraLimit == 35)
                || (cameraLimit == 41)) {
            lastIconIndex = 0;
        } else if (cameraLimit == 32) {
            lastIconIndex = 2;
        } else if ((cameraLimit == 21) || (cameraLimit == 26)
                || (cameraLimit == 27) || (cameraLimit == 29)
                || (cameraLimit == 34)) {
            lastIconIndex = 3;
        } else if (cameraLimit == 24) {
            iconCols = 0;
        } else if ((cameraLimit == 28) || (cameraLimit == 31)) {
            iconCols = 1;
        } else if ((cameraLimit == 22) || (cameraLimit == 36)) {
            iconCols = 2;
        }
    }

    private void loadPlayerImage(int slot, int item) {
        for (int j = 0; j < 8; j++) {
            if (slot < boardRows[1][j]) {
                boardRows[1][j]--;
            }
        }
        for (int j = 8; j < 16; j++) {
            if (boardGrid[j] == slot) {
                setItemSlot((short) item, (short) slot, 101, true,
                        true);
                applyGearBonus((short) item, 0, 101, bonusStats);
                assignItemSlot((short) item, (short) slot, 101);
                applyDecrease();
                // Slots 8..15 pair with entries 0..7 at j - 8. Both halves are cleared together.
                boardGrid[j - 8] = -1;
                boardGrid[j] = -1;
            }
        }
        // This runs after the removal loop, so matching uses the old slot numbers. Later slots
        // then close the gap.
        for (int j = 8; j < 16; j++) {
            if (boardGrid[j] > slot) {
                boardGrid[j]--;
            }
        }
    }

    private void unloadSkillImages() {
        for (int index = 0; index < ghostCache[0] + 1; index++) {
            this.animFrame = drawOrder[index];
            boxX = actors[this.animFrame].position[0];
            boxY = actors[this.animFrame].position[1];
            if (this.animFrame == 0) {
                if (((!canvas.isReady) || ((canvas.isReady && (cameraLimit != 275)))) && (actors[0].id == 1001)
                        || (actors[0].id == 1002)) {
                    drawPlayerAt(actors[0].position[0],
                            actors[0].position[1] + 3);
                    if (stageCounter <= 4) {
                        drawLeaderMarker(0);
                    }
                    if ((actors[this.animFrame].id == 1001)
                            && (animTick2 / 3 == 0)) {
                        drawPlayer();
                    } else {
                        drawActorIcon();
                    }
                    if (stageCounter <= 4) {
                        drawLeaderMarker(1);
                    }
                }
            } else {
                drawPlayerAt(boxX, boxY + 3);
                if (actors[this.animFrame].kind == 14) {
                    // Frames alternate every 3 ticks. Adding kind staggers actors so they do not
                    // blink in step. The second frame sits 15 icons later.
                    if ((this.animTick2 + actors[this.animFrame].kind) / 3 % 2 == 0) {
                        // Anchor 33 is HCENTER | BOTTOM, so the icon sits centred above the point.
                        graphics.drawImage(tabIcons[actors[this.animFrame].kind],
                                boxX, boxY, 33);
                    } else {
                        graphics.drawImage(tabIcons[actors[this.animFrame].kind + 15],
                                boxX, boxY, 33);
                    }
                } else if (actors[this.animFrame].kind == 13) {
                    if ((this.animTick2 + actors[this.animFrame].kind) / 3 % 2 == 0) {
                        graphics.drawImage(tabIcons[actors[this.animFrame].kind],
                                boxX - 5, boxY + 9, 33);
                    } else {
                        graphics.drawImage(tabIcons[actors[this.animFrame].kind + 15],
                                boxX - 5, boxY + 9, 33);
                    }
                } else if (actors[this.animFrame].kind >= 15) {
                    if ((this.animTick2 + 13) / 3 % 2 == 0) {
                        graphics.drawImage(tabIcons[13],
                                boxX - 5, boxY + 9, 33);
                    } else {
                        graphics.drawImage(tabIcons[28], boxX - 5,
                                boxY + 9, 33);
                    }
                } else if ((this.animTick2 + actors[this.animFrame].kind) / 3 % 2 == 0) {
                    graphics.drawImage(tabIcons[actors[this.animFrame].kind],
                            boxX, boxY, 33);
                } else {
                    graphics.drawImage(tabIcons[actors[this.animFrame].kind + 15],
                            boxX, boxY, 33);
                }
                // The sprite is raised by a per-actor offset from flashCache, indexed one below
                // the actor.
                drawActorSprite(this.animFrame, boxX,
                        boxY - flashCache[this.animFrame - 1][9]);
            }
        }
    }

}
