import javax.microedition.lcdui.Image;

/**
 * Forge screen drawing. The mode field (0 to 3) picks the dialog text variant and stage 5 or 6
 * picks the caption set. Anchors follow MIDP Graphics: 20 is TOP|LEFT, 17 is TOP|HCENTER, 24 is
 * TOP|RIGHT and 33 is BOTTOM|HCENTER.
 */
public final class EquipmentForgeScreen extends GameMenu {
    private Image[] buttonImages5;
    private Image[] handImages;
    private short[] materialList;
    private short[] currentValues;
    private int mode = 0;
    private String[] itemNames2;
    private String[] materialNames;
    private String title;
    private boolean failed;
    private short flagsA = 0;
    private int frameIndex = 0;
    private int cooldown = 0;
    private int rowIndex = 0;
    private int cycleIndex = 0;

    // Draws a row of seven item slots starting at the given index, with the cursor on one of them.
    private void drawItemRow(int x, int y, short start, short cursor, short items[], Image icons[]) {
        // Reset so the first slot sits at x. Slots are 17 px apart (16 px fill plus a 1 px gap),
        // so slot 3 starts at x + 51.
        cellIndex = 0;
        for (int k = start; k < start + 7; k++) {
            canvas.fillRectColor(0x392f14, x + cellIndex * 17, y, 16, canvas.lineHeight);
            // Slots past the end of items get only the background fill. icons must have at least
            // as many entries as items.
            if (k < items.length) {
                graphics.drawImage(icons[k], x + cellIndex * 17 + 1, y + 1, 20);
                // The shadow overlay appears only in modes 0 and 2, only while flagsA is 0, and
                // only on items whose itemFlags entry is 1.
                if ((mode == 0 || mode == 2) && flagsA == 0 && itemFlags[k] == 1)
                    graphics.drawImage(shadowImage, x + cellIndex * 17 + 1, y + 1, 20);
            }
            cellIndex++;
        }

        // cursor is a position within the row (0 to 6), not an index into items.
        drawCursor(x + cursor * 17, y);
    }

    private void drawConfirmDialog() {
        // Modes 0 and 3 use a shorter box with 5 px per page. Modes 1 and 2 use 6 px per page.
        // With pageCount 2, mode 0 gives a box 138 high with buttons at originY + 155.
        if (mode == 0 || mode == 3) {
            canvas.drawFramedBox(originX, originY + 54, 176, 128 + canvas.pageCount * 5, 1);
            graphics.setColor(0);
            drawYesNo("1.\u662F", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, originY + 145 + canvas.pageCount * 5, confirmIndex);
        } else {
            canvas.drawFramedBox(originX, originY + 54, 176, 140 + canvas.pageCount * 6, 1);
            graphics.setColor(0);
            drawYesNo("1.\u662F", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, originY + 157 + canvas.pageCount * 6, confirmIndex);
        }
        if (mode == 0) {
            graphics.setColor(0xff0000);
            graphics.drawString("\u5F3A\u5316\u540E\u7684\u88C5\u5907", GameCanvas.screenWidth / 2, originY + 61, 17);
            graphics.drawString("\u81EA\u52A8\u653E\u5165\u80CC\u5305", GameCanvas.screenWidth / 2, originY + 61 + canvas.lineHeight, 17);
            graphics.setColor(0xfaefc2);
            graphics.drawString("\u8981\u5F3A\u5316", GameCanvas.screenWidth / 2, originY + 61 + (canvas.lineHeight << 1), 17);
            graphics.drawString(itemNames2[0].trim() + "\u5417?", GameCanvas.screenWidth / 2, originY + 61 + canvas.lineHeight * 3, 17);
        } else if (mode == 1) {
            graphics.setColor(0xff0000);
            graphics.drawString("\u5F3A\u5316\u540E\u7684\u88C5\u5907", GameCanvas.screenWidth / 2, originY + 61, 17);
            graphics.drawString("\u81EA\u52A8\u653E\u5165\u80CC\u5305", GameCanvas.screenWidth / 2, originY + 61 + canvas.lineHeight, 17);
            graphics.setColor(0xfaefc2);
            graphics.drawString(itemNames2[0].trim(), originX + 30, originY + 61 + (canvas.lineHeight << 1), 20);
            graphics.drawString(itemNames2[1].trim(), originX + 30, originY + 61 + canvas.lineHeight * 3, 20);
            graphics.drawString("\u8981\u5F3A\u5316\u5417\uFF1F", GameCanvas.screenWidth / 2, originY + 61 + (canvas.lineHeight << 2), 17);
        } else if (mode == 2) {
            graphics.setColor(0xff0000);
            graphics.drawString("\u88C5\u5907\u81EA\u52A8\u4FDD", GameCanvas.screenWidth / 2, originY + 62, 17);
            graphics.drawString("\u5B58\u5230\u9053\u5177\u680F", GameCanvas.screenWidth / 2, originY + 62 + canvas.lineHeight, 17);
            graphics.setColor(0xfaefc2);
            graphics.drawString("\u4F60\u60F3\u88C5\u5907", originX + 30, originY + 62 + (canvas.lineHeight << 1), 20);
            graphics.drawString(itemNames2[1].trim() + "", originX + 30, originY + 62 + canvas.lineHeight * 3, 20);
            graphics.drawString("\u5230" + itemNames2[0].trim(), GameCanvas.screenWidth / 2, originY + 62 + (canvas.lineHeight << 2), 17);
        } else if (mode == 3) {
            graphics.setColor(0xff0000);
            graphics.drawString("\u81EA\u52A8\u4FDD\u5B58", GameCanvas.screenWidth / 2, originY + 63, 17);
            graphics.drawString("\u5230\u9053\u5177\u680F", GameCanvas.screenWidth / 2, originY + 63 + canvas.lineHeight, 17);
            graphics.setColor(0xfaefc2);
            // Mode 3 indexes itemNames2 by flagsA, so flagsA must stay within that array.
            graphics.drawString("\u8981\u5236\u4F5C\u5417?" + itemNames2[flagsA].trim(), GameCanvas.screenWidth / 2, originY + 63 + (canvas.lineHeight << 1), 17);
        }
    }

    private void drawProgressDialog() {
        canvas.drawFramedBox(originX + 14, originY + 69, 150, 62, 1);
        graphics.setColor(0xfaefc2);
        // Any stage other than 5 or 6 draws the bar with no caption.
        if (stage == 5) {
            if (mode == 0)
                graphics.drawString("\u88C5\u5907\u5F3A\u5316\u4E2D", GameCanvas.screenWidth / 2, originY + 89, 17);
            else if (mode == 1)
                graphics.drawString("\u88C5\u5907\u5408\u6210\u4E2D", GameCanvas.screenWidth / 2, originY + 89, 17);
            else if (mode == 2)
                graphics.drawString("\u88C5\u5907\u9576\u5D4C\u4E2D", GameCanvas.screenWidth / 2, originY + 89, 17);
            else if (mode == 3)
                graphics.drawString("\u52A0\u5DE5\u88C5\u5907\u4E2D", GameCanvas.screenWidth / 2, originY + 89, 17);
        } else if (stage == 6)
            graphics.drawString("\u70F9\u996A\u4E2D", GameCanvas.screenWidth / 2, originY + 89, 17);
        canvas.fillRectColor(0xfaefc2, originX + 29, originY + 109, 118, 4);
        // The inner track is 116 px wide (118 minus a 1 px border on each side). At 4 px per
        // frame, frameIndex 29 fills it, and larger values draw past the track.
        canvas.fillRectColor(0xec3d3d, originX + 30, originY + 110, 4 * frameIndex, 2);
    }

    private void drawScrollText() {
        canvas.drawFramedBox(originX + 14, originY + 69, 150, 62, 1);
        graphics.setColor(0xfaefc2);
        graphics.drawString(title, GameCanvas.screenWidth / 2, originY + 83, 17);
        if (failed) {
            // Matches the confirm dialog: mode 3 names the entry at flagsA, the other modes name
            // entry 0.
            if (mode == 3)
                graphics.drawString(itemNames2[flagsA].trim(), GameCanvas.screenWidth / 2, originY + 101, 17);
            else
                graphics.drawString(itemNames2[0].trim(), GameCanvas.screenWidth / 2, originY + 101, 17);
        }
    }

    private void drawCraftPanel(int i) {
        canvas.fillRectColor(0xfaefc2, originX + 14, originY + i, 7, 7);
        drawIcon(originX + 15, originY + i + 1, 1);
        canvas.fillRectColor(0xfaefc2, originX + 155, originY + i, 7, 7);
        drawIcon(originX + 156, originY + i + 1, 1);
        canvas.drawStripedBox(0x928565, originX + 10, originY + i + 27, 155, 79);
        // Absolute index of the highlighted row: cursorCol is the top visible row and flagsA is
        // the row offset.
        pageFirst = cursorCol + flagsA;
        pageLast = itemIds.length - 1;
        drawListBackground(originX + 13, originY + i + 28, 138, 77);
        drawScrollBar(originX + 13, originY + i + 28, 138, 77, 3);
        graphics.setColor(0xffffff);
        rowIndex = 0;
        // Always draws four rows, so itemImages needs at least cursorCol + 4 entries. Names are
        // read by row (0 to 3), not by j, so itemNames2 holds the visible rows only.
        for (int j = cursorCol; j < cursorCol + 4; j++) {
            graphics.drawImage(itemImages[j], originX + 14, originY + i + 28 + rowIndex * 20, 20);
            if (stage == 5)
                graphics.drawString("[1]" + itemNames2[rowIndex],
                        originX + 34,
                        originY + i + 27 + rowIndex * 20,
                        20);
            else if (stage == 6)
                graphics.drawString(itemNames2[rowIndex],
                        originX + 34,
                        originY + i + 27 + rowIndex * 20,
                        20);
            rowIndex++;
        }

        // Uses the same 20 px row pitch as the list, so flagsA must be 0 to 3.
        drawCursor(originX + 13, originY + i + 28 + flagsA * 20);
        drawIcon(originX + 15, originY + i + 112, 14);
        // cooldown also indexes handImages. A value of 0 shows item details and any other value
        // shows the material list.
        graphics.drawImage(handImages[cooldown], originX + 154, originY + i + 109, 24);
        canvas.drawStripedBox(0x928565, originX + 10, originY + i + 124, 155, 69);
        graphics.setColor(0);
        if (cooldown == 0)
            drawItemDetails(bonusStatsAlt,
                    canvas.subtitleText,
                    (short) 1,
                    originX + 22,
                    originY + i + 119,
                    99, 1,
                    itemIds,
                    selectedIndex,
                    -1,
                    false);
        else
            drawMaterialList(originX + 22, originY + i + 131);
    }

    // Lists each required material as "name (owned/needed)".
    private void drawMaterialList(int i, int j) {
        graphics.setColor(0);
        // materialList[0] is the row count and the needed amounts sit at even indices from 2, so
        // row 2 reads index 6. materialNames and currentValues need at least that many entries.
        for (int k = 0; k < materialList[0]; k++) {
            graphics.drawString(materialNames[k], i, j + k * canvas.lineHeight, 20);
            // Right-anchored at screenWidth - i so the right margin mirrors the left one.
            graphics.drawString("(" + currentValues[k] + "/" + materialList[2 + (k << 1)] + ")",
                    GameCanvas.screenWidth - i, j + k * canvas.lineHeight, 24);
        }

    }

    private void drawOverlay(int i) {
        if (frame == 103 || frame == 124 || frame == 125 || frame == 126 || frame == 128 || frame == 129) {
            if (frame == 103) {
                // The highlight bar uses the same row pitch as the labels, so cycleIndex selects
                // one of the four rows below.
                canvas.drawIconButton(0x8c8060, barIcons[0], barIcons[1], originX + 36, originY + 68 + cycleIndex * canvas.lineHeight, 114);
                graphics.setColor(0);
                for (int k = 0; k < 4; k++) {
                    if (k == cycleIndex)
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
                // The price is stageIndex * 5, so stage 4 shows 20.
                graphics.drawString(GameState.stageIndex * 5 + " \u652F\u4ED8\u91D1\u94B1", GameCanvas.screenWidth / 2, originY + 79, 17);
                graphics.drawString("\u8981\u4F11\u606F\u5417\uFF1F", GameCanvas.screenWidth / 2, originY + 79 + canvas.lineHeight, 17);
                drawYesNo("1.\u662F", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, originY + 79 + (canvas.lineHeight << 1), confirmIndex);
            } else if (frame == 128)
                drawDialog();
            else if (frame == 129) {
                graphics.setColor(0xfaefc2);
                graphics.drawString("\u4F53\u529B\u548C\u6CD5\u529B", GameCanvas.screenWidth / 2, originY + 88, 17);
                graphics.drawString("\u5168\u90E8\u6062\u590D\u4E86\u3002", GameCanvas.screenWidth / 2, originY + 88 + canvas.lineHeight, 17);
            }
        } else if (frame == 127 || frame == 130 || frame == 131) {
            // The craft panel is drawn first so the dialogs for frames 130 and 131 land on top of
            // it.
            drawCraftPanel(-1);
            if (frame == 130) {
                canvas.drawFramedBox(originX + 14, originY + 75, 150, 108, 1);
                graphics.setColor(0xfaefc2);
                graphics.drawString("\u60F3\u8981\u5236\u9020", GameCanvas.screenWidth / 2, originY + 78, 17);
                graphics.drawString(itemNames2[flagsA].trim() + "\u5417?", GameCanvas.screenWidth / 2, originY + 78 + canvas.lineHeight, 17);
                drawYesNo("1.\u662F", "3.\u5426", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60, originY + 78 + (canvas.lineHeight << 1), confirmIndex);
            } else if (frame == 131)
                drawDialog();
        } else if (frame == 132 || frame == 133) {
            if (frame == 132)
                drawProgressDialog();
            else if (frame == 133)
                drawScrollText();
        } else if (frame == 7 || frame == 162)
            drawCardSlots();
        else if (frame == 500 || frame == 135 || frame == 136)
            drawDialog();
        else if (frame == 114 || frame == 134 && menuIndex2 != 107 && menuIndex2 != 109)
            drawMessageBar();
        else if (frame == 161)
            drawSubMenu(9);
        else if (frame == 163)
            fillRect(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
    }

    private void drawSoftkeys(int i, int j) {
        // The left image is anchored by its left edge and the right image by its right edge, 30 px
        // either side of centre.
        graphics.drawImage(buttonImages5[0], GameCanvas.screenWidth / 2 - 30, i, 20);
        graphics.drawImage(buttonImages5[1], GameCanvas.screenWidth / 2 + 30, i, 24);
    }

    private void drawCardSlots() {
        drawPanel(1);
        drawSlotPair(1, damageImages[8], damageImages[9]);
    }

    // Draws the scripted scene for the current script number.
    private void drawScriptScene() {
        drawX = 0;
        rowCount = 0;
        // Script 251 moves up and 252 and 253 move left, at 12 px per cursorFrame. Frame 3 shifts
        // by 36 px.
        if (scriptNo >= 251 && scriptNo <= 253) {
            if (scriptNo == 251)
                rowCount = cursorFrame * 12;
            else if (scriptNo == 252 || scriptNo == 253)
                drawX = cursorFrame * 12;
            drawWalkFrame(cursorFrame, cursorCell[0] - drawX, cursorCell[1] - rowCount);
        } else if (scriptNo >= 254 && scriptNo <= 274) {
            // Two walkers read their positions from the pairs cursorCell[0..1] and [2..3], and
            // both move right 12 px per frame.
            for (int i = 0; i < 2; i++)
                drawWalkFrame(cursorFrame,
                        cursorCell[i << 1] + cursorFrame * 12,
                        cursorCell[(i << 1) + 1]);

            // Scripts 254 and 255 draw the walkers without a text box.
            if (scriptNo >= 256 && scriptNo < 274)
                checkQuestFlag();
            else if (scriptNo == 274) {
                canvas.fillRectColor(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0xffffff);
                for (int j = 0; j < 11; j++)
                    graphics.drawString(canvas.mapNames[j], originX + 19, originY + 13 + j * canvas.lineHeight, 20);

            }
        } else if (scriptNo >= 275) {
            // Six props take their offsets from cursorCell pairs (12 entries). Each shadow is
            // drawn 3 px below its image, before it, so the image covers it.
            for (int k = 0; k < 6; k++) {
                drawShadow(basePos[0] + cursorCell[k << 1], basePos[1] + cursorCell[(k << 1) + 1] + 3);
                graphics.drawImage(backgroundImages[k], basePos[0] + cursorCell[k << 1], basePos[1] + cursorCell[(k << 1) + 1], 33);
            }

            if (scriptNo == 275) {
                // The actor rises 8 px per frame, so frame 5 is 40 px up.
                drawShadow(actors[0].pos[0], actors[0].pos[1] - (cursorFrame << 3) + 3);
                // Walk cycle 0,1,0,2: frames 0 and 2 share the base pose. Each direction owns
                // three consecutive frames, hence direction * 3.
                if (cursorFrame % 4 == 0 || cursorFrame % 4 == 2)
                    drawActorFrame(actors[0].pos[0], actors[0].pos[1] - (cursorFrame << 3), GameState.combo + actors[0].direction * 3);
                else if (cursorFrame % 4 == 1)
                    drawActorFrame(actors[0].pos[0], actors[0].pos[1] - (cursorFrame << 3), 1 + GameState.combo + actors[0].direction * 3);
                else if (cursorFrame % 4 == 3)
                    drawActorFrame(actors[0].pos[0], actors[0].pos[1] - (cursorFrame << 3), 2 + GameState.combo + actors[0].direction * 3);
            }

            // With boolean operands & gives the same result as &&. The 289 range is just scriptNo
            // == 289, which gets a black backdrop before the text box.
            if (scriptNo >= 276 & scriptNo <= 286 || scriptNo >= 289 && scriptNo <= 289) {
                if (scriptNo >= 289 && scriptNo <= 289)
                    canvas.fillRectColor(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                checkQuestFlag();
            } else if (scriptNo == 287 || scriptNo == 290) {
                canvas.fillRectColor(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0xffffff);
                if (scriptNo == 287) {
                    for (int l = 0; l < 8; l++)
                        graphics.drawString(canvas.mapNames[l], originX + 19, originY + 37 + l * canvas.lineHeight, 20);

                } else if (scriptNo == 290) {
                    for (int i1 = 0; i1 < 2; i1++) {
                        // Two lines per page, starting at scrollStart * 2. The bounds check drops
                        // the second line when the line count is odd.
                        if ((i1 + (canvas.scrollStart << 1) <= canvas.wrappedLines.length - 1))
                            graphics.drawString(canvas.wrappedLines[i1 + (canvas.scrollStart << 1)].trim(),
                                    GameCanvas.screenWidth / 2,
                                    GameCanvas.screenHeight / 2 - 6 + i1 * canvas.lineHeight,
                                    17);
                    }

                }
            }
        }
    }

    private void drawWalkFrame(int i, int j, int k) {
        // Same 0,1,0,2 cycle as the actor, with frames 0 and 2 on the first image.
        if (i % 4 == 0 || i % 4 == 2)
            graphics.drawImage(backgroundImages[0], j, k, 33);
        else if (i % 4 == 1)
            graphics.drawImage(backgroundImages[1], j, k, 33);
        else if (i % 4 == 3)
            graphics.drawImage(backgroundImages[2], j, k, 33);
    }

    private void checkQuestFlag() {
        // Script 9999 suppresses the text box entirely.
        if (scriptNo != 9999) {
            canvas.drawFramedBox(0, GameCanvas.screenHeight - canvas.lineHeight * 3 - 10, GameCanvas.screenWidth, canvas.lineHeight * 3 + 12, 2);
            graphics.setColor(0);
            System.out.println("scriptNo===" + scriptNo);
            // && binds tighter than ||, so every odd script from 256 up takes this first speaker
            // label.
            if (scriptNo == 21 || scriptNo == 23 || scriptNo == 25 || scriptNo == 26 || scriptNo == 27 || scriptNo == 29 || scriptNo == 30 || scriptNo == 32 || scriptNo == 34 || scriptNo == 35 || scriptNo == 38 || scriptNo == 39 || scriptNo == 41 || scriptNo == 42 || scriptNo >= 256 && scriptNo % 2 == 1)
                graphics.drawString("\u7C73\u4E3D\u5A05\u5A1C", 15, GameCanvas.screenHeight - canvas.lineHeight * 3 - 9, 20);
            else if (scriptNo == 256 || scriptNo == 258 || scriptNo == 264 || scriptNo == 268 || scriptNo == 270 || scriptNo == 272)
                graphics.drawString("\u8003\u535A\u6797", 15, GameCanvas.screenHeight - canvas.lineHeight * 3 - 9, 20);
            else if (scriptNo == 260 || scriptNo == 262 || scriptNo == 266)
                graphics.drawString("\u54C8\u574E", 15, GameCanvas.screenHeight - canvas.lineHeight * 3 - 9, 20);
            else if (scriptNo == 276 || scriptNo == 280 || scriptNo == 282)
                graphics.drawString("\u6D77\u56E0\u514B", 15, GameCanvas.screenHeight - canvas.lineHeight * 3 - 9, 20);
            else if (scriptNo == 278 || scriptNo == 284)
                graphics.drawString("\u8BF6\u5229", 15, GameCanvas.screenHeight - canvas.lineHeight * 3 - 9, 20);
            else if (scriptNo == 286)
                graphics.drawString("\u5E02\u6C11", 15, GameCanvas.screenHeight - canvas.lineHeight * 3 - 9, 20);
            else if (GameState.lastKey != -1)
                graphics.drawString("" + actors[GameState.lastKey].name + "", 15, GameCanvas.screenHeight - canvas.lineHeight * 3 - 9, 20);
            // Shows two wrapped lines per page, using the same paging rule as script 290.
            graphics.setColor(0xffffff);
            for (int i = 0; i < 2; i++)
                if (i + (canvas.scrollStart << 1) <= canvas.wrappedLines.length - 1)
                    graphics.drawString(canvas.wrappedLines[i + (canvas.scrollStart << 1)], 10, GameCanvas.screenHeight - (canvas.lineHeight << 1) - 5 + i * canvas.lineHeight, 20);

            // Icon floats 30 px above actor 0. The second icon below sits 34 px above the actor at
            // lastKey.
            if (lastIconIndex != -1)
                graphics.drawImage(slotImages[lastIconIndex], actors[0].pos[0], actors[0].pos[1] - 30, 33);
            // Indexes actors by lastKey without checking for -1, so lastIconState is valid only
            // while lastKey points at an actor.
            if (lastIconState != -1)
                graphics.drawImage(slotImages[lastIconState], actors[GameState.lastKey].pos[0], actors[GameState.lastKey].pos[1] - 34, 33);
        }
    }

    // Scrolls the text lines upward inside a clipped band.
    private void drawCredits() {
        canvas.fillRectColor(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Text is drawn only inside a 120 px band starting at originY + 40.
        graphics.setClip(0, originY + 40, GameCanvas.screenWidth, 120);
        graphics.setColor(0xffffff);
        for (int i = 0; i < canvas.mapNames.length; i++)
            graphics.drawString(canvas.mapNames[i].trim(), GameCanvas.screenWidth / 2, originY + 160 + i * canvas.lineHeight - (cursorFrame << 1), 17);

        // Restore the full clip before the corner image so it, and any later drawing, is not cut
        // to the band.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.drawImage(backgroundImages[0], GameCanvas.screenWidth - 29, GameCanvas.screenHeight - 9, 20);
    }

}
