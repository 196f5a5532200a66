import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EquipmentForgeScreen extends GameMenu {

    private Image[] barIcons;

    private Image[] softKeyIcons;

    private short questLevel = 0;

    private int toggle = 0;

    private String[] extraItemStats;

    private short pairOne = 0;

    private short pairTwo = 0;

    private short pairThree = 0;

    private int sceneFrame = 0;

    /**
     * Draws the shop screen for the current frame. Each frame value selects one layout, and the
     * later branches draw dialogs over the panels drawn earlier in the same call. The mode
     * argument is not read here.
     */
    private void initSceneState(int mode) {
        if (frame == 103) {
            canvas.drawIconButton(0x8C8060, spriteSheet[0], spriteSheet[1], originX + 36,
                    originY + 78 + sceneFrame * canvas.lineHeight, 104);
            graphics.setColor(0x000000);
            for (int i = 0; i < 3; i++) {
                if (i == sceneFrame)
                    graphics.setColor(0xFBEFC5);
                else
                    graphics.setColor(0x6C6143);
                // Exactly three labels are drawn, so menuLabels needs at least three entries.
                // sceneFrame (0 to 2) picks both the highlighted label and the button row drawn
                // above.
                graphics.drawString(canvas.menuLabels[i], GameCanvas.screenWidth / 2,
                        originY + 78 + i * canvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (frame == 104 || frame == 106 ||
                frame == 155 || frame == 107 || frame
                == 153 || frame == 158 || frame == 164 || frame == 165) {
            canvas.fillRect(0xFAEFC2, originX + 14, originY + 9 + 10, 7, 7);
            drawMarker(
                    originX + 15,
                    originY + 9 + 11, 1);
            canvas.fillRect(0xFAEFC2, originX + 155,
                    originY + 9 + 10,
                    7, 7);
            drawMarker(
                    originX + 156,
                    originY + 9 + 11, 1);

            // lastKey must be a valid index into actors. An actor of type 4 gets the other variant
            // of the owner bar.
            if (actors[GameState.lastKey].type == 4) {
                drawOwnerBar(originX + 14, originY + 9 + 26, true);
            } else {
                drawOwnerBar(originX + 14, originY + 9 + 26, false);
            }
            drawHeader(originX + 84, originY + 9 + 27);

            // State 3 lays out three panels: stats, page indicator and bonus info. State 4 uses
            // two taller panels with a separator marker between them.
            if (state == 3) {
                canvas.drawStripedBox(0x928565, originX + 15, originY + 9 + 41, 145, 47);
                canvas.drawStripedBox(0x928565, originX + 15, originY + 9 + 90, 145, 37);
                canvas.drawStripedBox(0x928565, originX + 10, originY + 9 + 129, 155, 47);
                drawItemInfo(primaryStats, canvas.titleText,
                        redThreshold, originX + 22, originY + 9 + 36, 0, -1,
                        itemIds, selectedIndex, -1, false);

                updatePageBounds(0);
                drawPageIndicator(
                        originX + 24,
                        originY + 9 + 92,
                        6, credits - 1, true);
                if (actors[GameState.lastKey].type == 4) {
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

                updatePageBounds(0);
                drawPageIndicator(
                        originX + 24,
                        originY + 9 + 43,
                        6, credits - 1, true);
                drawMarker(
                        originX + 16,
                        originY + 9 + 116, 24);

                graphics.setColor(0x000000);

                // items in these id ranges have their own detail view
                if (itemIds[selectedIndex] >= 3240 && itemIds[selectedIndex] <= 3272 ||
                        itemIds[selectedIndex] >= 3424 && itemIds[selectedIndex] <= 3437) {
                    // Ids 3240–3272 and 3424–3437 bypass drawItemInfo entirely.
                    drawSpecialItem(itemIds[selectedIndex], 9);
                } else
                    drawItemInfo(bonusStatsAlt,
                            canvas.subtitleText,
                            (short) -1,
                            originX + 22,
                            originY + 9 + 121,
                            99, 1, itemIds, selectedIndex, -1, false);
            }

            // The dialogs below are drawn after the panels so they sit on top of them. Moving them
            // earlier would let the panels cover them.
            if (frame == 106) {
                if (state == 3) {
                    // The box grows by 5 px for each page, so taller page counts push the bottom
                    // edge down.
                    canvas.drawFramedBox(originX + 14,
                            originY + 70,
                            150, 70 + canvas.pageCount * 5, 1);
                    graphics.setColor(0xFCF2C4);
                    graphics.drawString("购买", GameCanvas.screenWidth / 2,
                            originY + 78,
                            Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString(canvas.subtitleText.trim() + "吗?", GameCanvas.screenWidth / 2,
                            originY + 78 + canvas.lineHeight,
                            Graphics.HCENTER | Graphics.TOP);
                    drawYesNoOptions("1.是",
                            "3.否",
                            GameCanvas.screenWidth / 2 - 60,
                            GameCanvas.screenWidth / 2 + 60,
                            originY + 78 + (canvas.lineHeight << 1),
                            confirmIndex);

                } else if (state == 4) {
                    canvas.drawFramedBox(originX + 14,
                            originY + 52,
                            150, 150 + canvas.pageCount * 7, 1);
                    // The two buttons sit on line 1 and line 4 (lineHeight << 2), behind the
                    // quantity and amount values.
                    canvas.drawIconButton(0x8C8060, spriteSheet[0], spriteSheet[1], originX + 22,
                            originY + 60 + canvas.lineHeight, 136);
                    canvas.drawIconButton(0x8C8060, spriteSheet[0], spriteSheet[1], originX + 22,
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

                    drawNumber(2, newItemId,
                            originX + 80,
                            originY + 63 + canvas.lineHeight * 3, 6,
                            false);
                    drawValueArrows(originY + 63 + canvas.lineHeight * 3, 30);
                    graphics.drawString("[购买金额]", GameCanvas.screenWidth / 2,
                            originY + 60 + (canvas.lineHeight << 2),
                            Graphics.HCENTER | Graphics.TOP);
                    // The total is the unit value times the chosen quantity, for example 120 × 3 =
                    // 360. It is plain int arithmetic with no clamp.
                    drawNumber(7, bonusStatsAlt[9] * newItemId,
                            originX + 56,
                            originY + 60 + canvas.lineHeight * 5, 6,
                            false);
                    // This icon sits at a fixed x of originX + 101 whatever the number's length,
                    // so the digits drawn before it must end left of that point.
                    graphics.drawImage(numberImages[14], originX + 101,
                            originY + 60 + canvas.lineHeight * 5,
                            Graphics.TOP | Graphics.LEFT);

                    drawYesNoOptions("1.是",
                            "3.否",
                            GameCanvas.screenWidth / 2 - 60,
                            GameCanvas.screenWidth / 2 + 60,
                            originY + 55 + canvas.lineHeight * 6,
                            confirmIndex);
                }
            } else if (frame == 153) {
                // This box uses the same 7 px per page growth as frame 106, but starts 10 px
                // shorter.
                canvas.drawFramedBox(originX + 14, originY + 52, 150,
                        140 + canvas.pageCount * 5, 1);
                canvas.drawIconButton(0x8C8060, spriteSheet[0], spriteSheet[1], originX + 22,
                        originY + 60 + canvas.lineHeight, 136);
                canvas.drawIconButton(0x8C8060, spriteSheet[0], spriteSheet[1], originX + 22,
                        originY + 60 + (canvas.lineHeight * 3), 136);

                graphics.setColor(0xFCF2C4);
                graphics.drawString(canvas.subtitleText.trim(), GameCanvas.screenWidth / 2,
                        originY + 60,
                        Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(0x000000);
                graphics.drawString("[购买数量]",
                        GameCanvas.screenWidth / 2, originY + 60 + canvas.lineHeight,
                        Graphics.HCENTER | Graphics.TOP);

                drawNumber(2, newItemId,
                        originX + 80,
                        originY + 63 + (canvas.lineHeight << 1), 6,
                        false);
                drawValueArrows(originY + 63 + (canvas.lineHeight << 1), 30);
                graphics.drawString("[购买金额]", GameCanvas.screenWidth / 2,
                        originY + 60 + (canvas.lineHeight * 3),
                        Graphics.HCENTER | Graphics.TOP);
                drawNumber(7, bonusStatsAlt[9] * newItemId,
                        originX + 56,
                        originY + 60 + (canvas.lineHeight << 2), 6,
                        false);
                graphics.drawImage(numberImages[14], originX + 101,
                        originY + 60 + (canvas.lineHeight << 2),
                        Graphics.TOP | Graphics.LEFT);
            } else if (frame == 158) {
                drawPurchaseResult();
            } else if (frame == 155) {
                drawSaleResult(0);
            } else if (frame == 107) {
                drawMessageBox();
            }
            // The colour is reset so later drawing starts from the light text colour rather than
            // whatever a dialog last set.
            graphics.setColor(0xFCF2C4);
        } else if (frame == 105 || frame == 108 || frame == 156 || frame == 109 || frame == 154) {
            // These are the sell frames. Frame 108 asks for confirmation with yes/no, and frame
            // 154 adjusts the quantity with arrows.
            drawSkillButtons(false, 9);
            drawMoneyBar(originX + 14, originY + 9 + 26, stageCounter);
            System.out.println("test   sellMoney");

            if (frame == 108) {
                canvas.drawFramedBox(originX + 14, originY + 52,
                        150, 150 + canvas.pageCount * 7, 1);
                canvas.drawIconButton(0x8C8060, spriteSheet[0], spriteSheet[1], originX + 22,
                        originY + 60 + canvas.lineHeight, 134);
                canvas.drawIconButton(0x8C8060, spriteSheet[0], spriteSheet[1], originX + 22,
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

                // spawnRate is shown as the sale quantity here.
                drawNumber(2, spawnRate,
                        originX + 80,
                        originY + 60 + canvas.lineHeight * 3, 6,
                        false);

                graphics.drawString("[贩卖金额]", GameCanvas.screenWidth / 2,
                        originY + 60 + (canvas.lineHeight << 2),
                        Graphics.HCENTER | Graphics.TOP);

                // The total is spawnRate times roundCounter, for example 4 × 25 = 100. Only the
                // product is shown, and it is not stored.
                drawNumber(6, spawnRate * roundCounter,
                        originX + 62,
                        originY + 60 + canvas.lineHeight * 5, 6,
                        false);
                graphics.drawImage(numberImages[14], originX + 101,
                        originY + 60 + canvas.lineHeight * 5,
                        Graphics.TOP | Graphics.LEFT);
                System.out.println(" sellMoney2 * sellCnt22222==" + (spawnRate * roundCounter));

                drawYesNoOptions("1.是",
                        "3.否",
                        GameCanvas.screenWidth / 2 - 60,
                        GameCanvas.screenWidth / 2 + 60,
                        originY + 55 + canvas.lineHeight * 6,
                        confirmIndex);

            } else if (frame == 154) {
                // This box is 10 px shorter than frame 108's because the question line and the
                // yes/no row are absent.
                canvas.drawFramedBox(originX + 14, originY + 52,
                        150, 140 + canvas.pageCount * 7, 1);
                canvas.drawIconButton(0x8C8060, spriteSheet[0], spriteSheet[1], originX + 22,
                        originY + 60 + canvas.lineHeight, 134);
                canvas.drawIconButton(0x8C8060, spriteSheet[0], spriteSheet[1], originX + 22,
                        originY + 60 + (canvas.lineHeight * 3), 134);

                graphics.setColor(0xFCF2C4);
                graphics.drawString(canvas.subtitleText.trim(), GameCanvas.screenWidth / 2,
                        originY + 60,
                        Graphics.HCENTER | Graphics.TOP);

                graphics.setColor(0);
                graphics.drawString("[贩卖数量]", GameCanvas.screenWidth / 2,
                        originY + 60 + canvas.lineHeight,
                        Graphics.HCENTER | Graphics.TOP);

                drawNumber(2, spawnRate,
                        originX + 80,
                        originY + 62 + (canvas.lineHeight << 1), 6,
                        false);

                drawValueArrows(originY + 63 + (canvas.lineHeight << 1), 30);

                graphics.drawString("[贩卖金额]", GameCanvas.screenWidth / 2,
                        originY + 60 + (canvas.lineHeight * 3),
                        Graphics.HCENTER | Graphics.TOP);

                drawNumber(6, spawnRate * roundCounter,
                        originX + 62,
                        originY + 62 + (canvas.lineHeight << 2), 6,
                        false);
                graphics.drawImage(numberImages[14], originX + 101,
                        originY + 62 + (canvas.lineHeight << 2),
                        Graphics.TOP | Graphics.LEFT);
                System.out.println(" sellMoney2 * sellCnt11111==" + (spawnRate * roundCounter));
            } else if (frame == 156) {
                drawSaleResult(1);
            } else if (frame == 109) {
                drawMessageBox();
            }
        } else if (frame == 7 || frame == 162) {
            drawHelpPage();
        } else if (frame == 500 || frame == 135 || frame == 136) {
            drawMessageBox();
        } else if (frame == 114 || frame == 134 && lastCommand != 107 && lastCommand != 109) {
            drawSystemMenu();
        } else if (frame == 201) {
            checkQuestFlag();
        } else if (frame == 161) {
            drawItemList(9);
        } else if (frame == 166) {
            canvas.drawFramedBox(originX + 14, originY + 57, 150, 70 + (canvas.pageCount << 2), 1);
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

        // This list must match the branches above that fill the screen: frames 500, 135, 136, 201,
        // 114, and 134 under the same lastCommand test. The help icon is skipped for those, so
        // change both places together. Frame 134 with lastCommand 107 or 109 falls through and
        // still gets the icon.
        if (frame != 500 && frame != 135 &&
                frame != 136 && frame != 201 && frame != 114 && !(frame == 134 && lastCommand != 107 && lastCommand != 109)) {
            graphics.drawImage(canvas.helpIcon, GameCanvas.screenWidth - 45,
                    GameCanvas.screenHeight - 40,
                    0);
        }
    }

    /**
     * The box is 48 px wide and holds at most 5 digits starting at x + 23. The trailing icon at x
     * + 56 lands inside the box, so wider amounts overlap it.
     */
    private void drawMoneyBar(int x, int y, int amount) {
        graphics.drawImage(arrowImage, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
        drawBorderedBox(0x3A2F13, 0xFBEEC4, x + 20, y - 1, 48, 14);
        drawNumber(5, amount, x + 23, y + 1, 6, false);
        graphics.drawImage(numberImages[14], x + 56, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * This is the forge counterpart of initSceneState. Its menu has five rows, so menuLabels needs
     * at least five entries here.
     */
    private void drawForgeScene(int mode) {
        if (frame == 103) {
            canvas.drawIconButton(0x8C8060, spriteSheet[0], spriteSheet[1], originX + 41,
                    originY + 61 + sceneFrame * canvas.lineHeight, 100);
            graphics.setColor(0x000000);
            for (int i = 0; i < 5; i++) {
                if (i == sceneFrame)
                    graphics.setColor(0xFBEFC5);
                else
                    graphics.setColor(0x6C6143);
                graphics.drawString(canvas.menuLabels[i], GameCanvas.screenWidth / 2,
                        originY + 61 + i * canvas.lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
        } else if (frame == 119) {
            drawMessageBox();
        } else if (frame == 110 || frame == 115 || frame == 116) {
            canvas.fillRect(0xFAEFC2, originX + 14, originY + 1 + 10, 7, 7);
            drawMarker(originX + 15, originY + 1 + 11, 1);
            canvas.fillRect(0xFAEFC2, originX + 155, originY + 1 + 10, 7, 7);
            drawMarker(originX + 156, originY + 1 + 11, 1);
            drawHeader(originX + 84, originY + 1 + 27);
            drawMoneyBar(originX + 14, originY + 1 + 26, questLevel);
            drawMarker(originX + 16, originY + 1 + 89, 24);
            drawMarker(originX + 16, originY + 1 + 114, 24);

            // There are two rows, 24 px apart, so barIcons and extraItemStats each need at least
            // two entries. A null icon leaves the dark square empty.
            int listX = originX + 15;
            int listY = originY + 1 + 42;
            canvas.drawStripedBox(0x928565, listX, listY, 145, 44);
            for (int row = 0; row < 2; row++) {
                canvas.fillRect(0x3C2E14, listX + 6, listY + 2 + row * 24, 16, canvas.lineHeight);
                graphics.setColor(0x000000);
                if (barIcons[row] != null) {
                    graphics.drawImage(barIcons[row], listX + 7, listY + 2 + row * 24, Graphics.TOP | Graphics.LEFT);
                }
                graphics.drawString(extraItemStats[row], listX + 28, listY + row * 24, Graphics.TOP | Graphics.LEFT);
            }
            // pairOne (0 or 1) picks the row under the cursor and which slot set is shown below.
            drawCursor(listX + 6, listY + 2 + pairOne * 24);

            // Row 0 pairs firstSlotBase, pairTwo and itemIds. Row 1 pairs secondSlotBase,
            // pairThree and secondItemIds. Toggle values outside 0–2 draw no slot row.
            if ((toggle == 0 || toggle == 1 || toggle == 2) && pairOne == 0) {
                drawSlotRow(originX + 30, originY + 1 + 96, firstSlotBase, pairTwo, itemIds, firstSlotImages);
            } else if ((toggle == 0 || toggle == 1 || toggle == 2) && pairOne == 1) {
                drawSlotRow(originX + 30, originY + 1 + 96, secondSlotBase, pairThree, secondItemIds, secondSlotImages);
            }

            canvas.drawStripedBox(0x928565, originX + 10, originY + 1 + 132, 155, 55);
            // Toggle 0 or 2 on row 0 shows plain info. Toggle 1 always looks up the itemTables[1]
            // entry. Toggle 2 on row 1 does the same.
            if ((toggle == 0 || toggle == 2) && pairOne == 0) {
                drawItemInfo(bonusStatsAlt, canvas.subtitleText, redThreshold, originX + 22, originY + 1 + 117,
                        99, -1, itemIds, selectedIndex, -1, false);
            } else if (toggle == 0 && pairOne == 1) {
                // secondIndexList maps the selected row to an index into GameState.itemTables. An
                // itemTables[0] value from 0 to 1599 is shown with the -1 entry. Any other value
                // switches to the itemTables[1] entry at the same index, and that entry is passed
                // in.
                entryIndex = (Integer) secondIndexList.elementAt(secondSelectedIndex);
                entryValue = (Integer) GameState.itemTables[0].elementAt(entryIndex);
                if (entryValue >= 0 && entryValue < 1600) {
                    drawItemInfo(bonusStatsAlt, canvas.subtitleText, redThreshold, originX + 22, originY + 1 + 117,
                            99, -1, secondItemIds, secondSelectedIndex, -1, false);
                } else {
                    entryValue = (Integer) GameState.itemTables[1].elementAt(entryIndex);
                    drawItemInfo(bonusStatsAlt, canvas.subtitleText, redThreshold, originX + 22, originY + 1 + 117,
                            99, entryValue, secondItemIds, secondSelectedIndex, -1, false);
                }
            } else if (toggle == 1) {
                // With an empty list there is no row to look up. The name text is null, and
                // entryValue is whatever an earlier frame left in it.
                if (itemIds.length == 0) {
                    drawItemInfo(bonusStatsAlt, null, redThreshold, originX + 22, originY + 1 + 117,
                            99, entryValue, itemIds, selectedIndex, -1, false);
                } else if (pairOne == 0) {
                    entryIndex = (Integer) firstIndexList.elementAt(selectedIndex);
                    entryValue = (Integer) GameState.itemTables[1].elementAt(entryIndex);
                    drawItemInfo(bonusStatsAlt, canvas.subtitleText, redThreshold, originX + 22, originY + 1 + 117,
                            99, entryValue, itemIds, selectedIndex, -1, false);
                } else if (pairOne == 1) {
                    entryIndex = (Integer) secondIndexList.elementAt(secondSelectedIndex);
                    entryValue = (Integer) GameState.itemTables[1].elementAt(entryIndex);
                    drawItemInfo(bonusStatsAlt, canvas.subtitleText, redThreshold, originX + 22, originY + 1 + 117,
                            99, entryValue, secondItemIds, secondSelectedIndex, -1, false);
                }
            } else if (toggle == 2 && pairOne == 1) {
                entryIndex = (Integer) secondIndexList.elementAt(secondSelectedIndex);
                entryValue = (Integer) GameState.itemTables[1].elementAt(entryIndex);
                drawItemInfo(bonusStatsAlt, canvas.subtitleText, redThreshold, originX + 22, originY + 1 + 117,
                        99, entryValue, secondItemIds, secondSelectedIndex, -1, false);
            }

            // soft-key frames with their icons
            Image leftIcon = softKeyIcons[0];
            Image rightIcon = softKeyIcons[1];
            // Each soft-key frame is three nested rects: a 48×18 black outline, a light border,
            // then a dark 43×13 fill that the icon is drawn onto.
            canvas.fillRect(0x000000, originX + 5, originY + 1 + 182, 48, 18);
            canvas.fillRect(0xFBF0C3, originX + 7, originY + 1 + 183, 45, 15);
            canvas.fillRect(0x382F12, originX + 8, originY + 1 + 184, 43, 13);
            canvas.fillRect(0x000000, originX + 123, originY + 1 + 182, 48, 18);
            canvas.fillRect(0xFBF0C3, originX + 124, originY + 1 + 183, 45, 15);
            canvas.fillRect(0x382F12, originX + 125, originY + 1 + 184, 43, 13);
            graphics.drawImage(leftIcon, originX + 10, originY + 1 + 185, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(rightIcon, originX + 127, originY + 1 + 185, Graphics.TOP | Graphics.LEFT);

            // The message and upgrade dialogs are drawn last so they cover the list and the soft
            // keys.
            if (frame == 115) {
                drawMessageBox();
            } else if (frame == 116) {
                drawUpgradeDialog();
            }
        } else if (frame == 117) {
            // The same progress view serves frames 117 and 122. The outcome view is likewise
            // shared by 118 and 123.
            drawUpgradeProgress();
        } else if (frame == 118) {
            drawUpgradeOutcome();
        } else if (frame == 113 || frame == 120 || frame == 121) {
            // Frames 120 and 121 keep the material panel visible underneath their dialogs.
            drawMaterialPanel(1);
            if (frame == 120) {
                drawMessageBox();
            } else if (frame == 121) {
                drawUpgradeDialog();
            }
        } else if (frame == 122) {
            drawUpgradeProgress();
        } else if (frame == 123) {
            drawUpgradeOutcome();
        } else if (frame == 7 || frame == 162) {
            drawHelpPage();
        } else if (frame == 500 || frame == 135 || frame == 136) {
            drawMessageBox();
        } else if (frame == 114 || frame == 134 && lastCommand != 107 && lastCommand != 109) {
            drawSystemMenu();
        } else if (frame == 161) {
            drawItemList(9);
        }
    }

}
