import javax.microedition.lcdui.Graphics;

public final class EquipmentForgeScreen extends GameMenu {

    private int tabLeft = 0;
    private int[] movePhase;
    private int seekIndex = 0;
    private int amount = 0;

    // 方向键处理
    private void loadSkillInfo(int skill) {
        // sliderPos is kept within 0..hp3.
        if (skill == -1 || skill == canvas.key2) { if (sliderPos > 0) { sliderPos--; } return; } // 上
        if (skill == -2 || skill == canvas.key8) { if (sliderPos < hp3) { sliderPos++; } return; } // 下
        // Frame 7 has its own left and right targets. All other frames use states 1005 and 1003.
        if (skill == canvas.key1) { if (frame == 7) queueState(89, false); else queueState(1005, false); return; } // 左
        if (skill == canvas.key3 || skill == -7) { if (frame == 7) queueState(91, false); else queueState(1003, false); } // 右
    }

    private void chooseAction(int i1) {
        // Both confirm and -7 lead to state 99.
        if (i1 == -5 || i1 == canvas.key5) queueState(99, false);           // 确认
        if (i1 == -7) queueState(99, false);                                 // 取消
    }

    // 每帧更新并绘制
    public final void render(Graphics g) {
        graphics = g; updateTimers();
        if (!canvas.pauseRequested) {
            // After 20 frames alertTimer stays at 99. From then on, the dispatch on command 999
            // runs every frame until lastCommand changes.
            if (alertTimer < 20) alertTimer++; else {
                alertTimer = 99;
                if (lastCommand == 999) {
                    if (state == 5) {
                        if (frame == 115) queueState(53, false);
                        else if (frame == 120) queueState(73, false);
                        else if (frame == 119) queueState(51, false);
                        else if (frame == 500) queueState(93, false);
                        else if (frame == 135) queueState(99, false);
                    } else if (state == 6) {
                        if (frame == 131) queueState(73, false);
                        else if (frame == 128) queueState(77, false);
                        else if (frame == 500) queueState(93, false);
                        else if (frame == 135) queueState(99, false);
                        else if (frame == 125) queueState(80, false);
                    } else if (state == 3 || state == 4) {
                        if (frame == 155) queueState(20, false);
                        else if (frame == 107) queueState(21, false);
                        else if (frame == 156) queueState(28, false);
                        else if (frame == 109) queueState(29, false);
                        else if (frame == 500) queueState(93, false);
                        else if (frame == 135) queueState(99, false);
                    } else if (state == 139) queueState(905, false);
                    else if (state == 9) {
                        if (counter != 999) queueState(129, false);
                        else {
                            if (oppCache[GameData.lastKey].status == 0) queueState(129, false);
                            else queueState(1007, false);
                        }
                    } else if (state == 135) queueState(103, false);
                }
            }
            if (state == 102) {
                // bannerTimer is pinned at 99 after 20 frames. That value turns on the name banner
                // at line 147.
                if (bannerTimer < 20) bannerTimer++; else bannerTimer = 99;
            }
            if (state == 3 || state == 5 || state == 6 || state == 4) {
                if (blinkFrame < 5) blinkFrame++; else blinkFrame = 0;
            }
            if (state == 5) {
                if (frame == 117 || frame == 122) {
                    // When seekIndex reaches 29, tabLeft 0-3 picks the next state. Any other
                    // tabLeft value queues nothing.
                    seekIndex = GameCanvas.cycleUp(seekIndex, 29);
                    if (seekIndex == 29) { if (tabLeft == 0) queueState(57, false); else if (tabLeft == 1) queueState(59, false); else if (tabLeft == 2) queueState(63, false); else if (tabLeft == 3) queueState(69, false); }
                }
            } else if (state == 6) {
                if (frame == 132) {
                    seekIndex = GameCanvas.cycleUp(seekIndex, 29);
                    if (seekIndex == 29) queueState(69, false);
                } else if (frame == 163) {
                    // amount is not reset here, so once it reaches 10, state 88 is queued again on
                    // every following frame.
                    if (amount < 10) amount++; else queueState(88, false);
                }
            } else if (state == 150) {
                if (sun < tuple) sun++;
                else {
                    if (terrain == 254) queueState(119, false);
                    else if (terrain == 275) { expression = 99; queueState(119, false); }
                    else if (terrain >= 251 && terrain <= 253) queueState(117, false);
                }
            } else if (state == 152) {
                if (sun < tuple) sun++; else queueState(127, false);
            } else if (state == 201 && terrain == 2002) {                                                       // 自动移动：按四个阶段依次滚动地图
                // Auto-scroll runs in four phases: 0 scrolls right, 1 up, 2 left, 3 down.
                // movePhase[0] is the current phase, wrapping from 3 to 0, and movePhase[1] is the
                // phase where the scroll stops. A finished phase falls through into the next block
                // in the same frame, so these blocks must stay in this order.
                int xf = 0, yf = 0; boolean sf = false;
                if (movePhase[0] == 0) {
                    if (mapOffset[0] + 8 < 0) {
                        sf = true; xf = 8;
                        // Java's % keeps the sign, so -25 % 24 is -1. With 24-pixel tiles, the
                        // first visible column drops one just before the offset moves from -25 to
                        // -17. It never goes below 0.
                        if (mapOffset[0] % 24 == -1 && tileStart[0] > 0) tileStart[0]--;
                        mapOffset[0] += 8;
                    } else { if (movePhase[0] == 3) movePhase[0] = 0; else movePhase[0]++; }
                }
                if (movePhase[0] == 1) {
                    if (mapOffset[1] - 8 >= mapBounds[3]) {
                        sf = true; yf = -8;
                        // The first row only advances while the window of tileCount[0] rows still
                        // fits inside mapSize[0].
                        if (mapOffset[1] % 24 == -17 && tileStart[1] + tileCount[0] < mapSize[0]) tileStart[1]++;
                        mapOffset[1] -= 8;
                    } else {
                        if (movePhase[0] == 3) movePhase[0] = 0; else movePhase[0]++;
                        if (movePhase[0] == movePhase[1]) { sf = false; queueState(110, false); } // 到达目标阶段
                    }
                }
                // This phase is skipped once state 110 has become the last command, so the stop
                // from phase 1 is not overridden in the same frame.
                if (movePhase[0] == 2 && lastCommand != 110) {
                    if (mapOffset[0] - 8 >= mapBounds[1]) {
                        sf = true; xf = -8;
                        if (mapOffset[0] % 24 == -17 && tileStart[0] + tileCount[1] < mapSize[1]) tileStart[0]++;
                        mapOffset[0] -= 8;
                    } else { if (movePhase[0] == 3) movePhase[0] = 0; else movePhase[0]++; }
                }
                if (movePhase[0] == 3) {
                    if (mapOffset[1] + 8 < 0) {
                        sf = true; yf = 8;
                        if (mapOffset[1] % 24 == -1 && tileStart[1] > 0) tileStart[1]--;
                        mapOffset[1] += 8;
                    } else {
                        if (movePhase[0] == 3) movePhase[0] = 0; else movePhase[0]++;
                        if (movePhase[0] == movePhase[1]) { sf = false; queueState(110, false); } // 到达目标阶段
                    }
                }
                // Actors 0 through ghostCache[0] inclusive move by the same step as the map, so
                // they stay fixed to their tiles.
                if (sf) {
                    for (int i = 0; i < GameData.ghostCache[0] + 1; i++) {
                        oppCache[i].pos[0] += xf;
                        oppCache[i].pos[1] += yf;
                    }
                }
            }
        }
        // 执行调试
        System.out.println("GVillage_gFlag===" + state); System.out.println("gState==" + frame);
        // 调试结束
        if (state == 101) queueState(1, false);
        // States 101 and 152 skip all map drawing. State 152 draws only its quest view further
        // down.
        if (state != 101 && state != 152) {
            graphics.setColor(0);
            drawBackground();
            drawArrowMarkers();
            sortActorsByY();
            unloadSkillImages();

            if (state == 150) checkTriggerCell();
            drawMapOverlay();
            if (state == 159) drawVerticalTiles(bonusTick);
            // 顶部显示当前角色名
            if (GameData.lastKey != -1 && state == 102 && !canvas.pauseRequested) {
                if (bannerTimer == 99) {
                    if (expression != 99) expression = 99;
                    fillRect(0, 0, 38, GameCanvas.screenWidth, 20);
                    graphics.setColor(16777215);
                    graphics.drawString(oppCache[GameData.lastKey].name, GameCanvas.screenWidth / 2, 39, 17);
                }
            }
            drawStatusPanel(0);
            drawCompleteBanner();
            drawNotEnoughPower();
            if (state == 102) drawNoticeBar();
        }
        if (state == 102) {
            steerActor(true, true, false);
            loadUiImages2();
        }
        if (state == 3 || state == 4) {
            // (pageCount << 2) + pageCount is 5 * pageCount. For example, 3 pages give a box
            // height of 70 + 15 = 85.
            if (frame == 103) canvas.drawFramedBox(originX + 10, originY + 71, 155, 70 + ((canvas.pageCount << 2) + canvas.pageCount), 1);
            else if (frame != 114 && frame != 134 && frame != 500 && frame != 135 && frame != 136 && frame != 201 && frame != 161 && frame != 166) drawFrames(0, 9);
            loadSkillImages(9);
        } else if (state == 5) {
            // pageCount << 3 is 8 * pageCount. For example, 3 pages give 106 + 24 = 130.
            if (frame == 103) canvas.drawFramedBox(originX + 10, originY + 56, 155, 106 + (canvas.pageCount << 3), 1);
            else if (frame != 119 && frame != 117 && frame != 118 && frame != 122 && frame != 123 && frame != 114 && frame != 134 && frame != 500 && frame != 135 && frame != 136 && frame != 201 && frame != 161) drawFrames(0, 1);
            setStatColor(1);
            if (frame != 119 && frame != 117 && frame != 118 && frame != 122 && frame != 123 && frame != 114 && frame != 134 && frame != 500 && frame != 135 && frame != 136 && frame != 201 && frame != 161) graphics.drawImage(canvas.helpIcon, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
        } else if (state == 6) {
            if (frame == 103) canvas.drawFramedBox(originX + 10, originY + 63, 155, 90 + canvas.pageCount * 6, 1);
            else if (frame == 124 || frame == 125 || frame == 126 || frame == 129) canvas.drawFramedBox(originX + 10, originY + 70, 155, 72 + canvas.pageCount * 3, 1);
            else if (frame != 128 && frame != 132 && frame != 133 && frame != 114 && frame != 134 && frame != 500 && frame != 135 && frame != 136 && frame != 201 && frame != 161 && frame != 163) drawFrames(0, 1);
            changeLevelImages(9);
            if (frame != 128 && frame != 132 && frame != 133 && frame != 114 && frame != 134 && frame != 500 && frame != 135 && frame != 136 && frame != 201 && frame != 161 && frame != 163) graphics.drawImage(canvas.helpIcon, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
        } else if (state == 7 || state == 162) {
            if (frame == 7 || frame == 162) {
                drawCardSlots();
                graphics.drawImage(canvas.helpIcon, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
            } else if (frame == 500) drawHudPanel();
        } else if (state == 114 || state == 134) {
            if (state == 134 && frame == 201) {
                if (lastCommand == 107 || lastCommand == 109) drawMessageBar(); else checkQuestFlag();
            }
            else drawMessageBar();
        } else if (state == 135 || state == 136 || state == 139) drawHudPanel();
        else if (state == 9) drawQuestInfo();
        else if (state == 8) drawShopList();
        else if (state == 157) drawTeleportPrompt();
        else if (state == 201) {
            if (terrain != 2000 && terrain != 2002 && terrain != 2009) checkQuestFlag();
        } else if (state == 151) checkTriggerCell();
        else if (state == 140) {
            drawPortraitFrame();
            graphics.drawImage(canvas.helpIcon, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
        } else if (state == 141) {
            drawMinimap();
            graphics.drawImage(canvas.helpIcon, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
        } else if (state == 152) getQuestState();
        else if (state == 161) {
            drawItemList(9);
            graphics.drawImage(canvas.helpIcon, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
        } else if (state == 300) drawHudPanel();
        if (canvas.pauseRequested) {             //对话框选择判定
            drawCursor();
            updateBars();
        }
        // isFirstRun is shared on the canvas, so showCancel is set only the first time state 102
        // is drawn.
        if (state == 102 && !canvas.isFirstRun) {
            canvas.isFirstRun = true; showCancel = true;
        }
        // Pending actions and the state step run after the frame is drawn. showAlert comes last so
        // the alert sits on top.
        processPending();
        clearPendingFlag();
        useSkillShortcut();
        processState();
        if (!canvas.pauseRequested) showAlert();
        // The overlay stays up for 29 frames. On the 30th frame it is drawn once more, the screen
        // switches to 4 and the counter and flag are reset. setColor ignores the top byte, so the
        // fill is plain black.
        if (isBoss) {
            lockIndex++;
            if (lockIndex < 30) {
                graphics.setColor(0xd0000000);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0xffffff);
                graphics.drawString("待续", GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 - 20, 0);
            } else {
                graphics.setColor(0xd0000000);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.setColor(0xffffff);
                graphics.drawString("待续", GameCanvas.screenWidth / 2 - 10, GameCanvas.screenHeight / 2 - 20, 0);
                state = 999; canvas.setScreen(4);
                lockIndex = 0; isBoss = false;
            }
        }
    }

}
