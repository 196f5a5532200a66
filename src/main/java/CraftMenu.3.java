import javax.microedition.lcdui.Graphics;

public class CraftMenu extends BaseScreen {

	public void moveCursor(int dir) {
		// Raw codes -1 and -2 are accepted alongside the mapped keys. The cursor stays within
		// 0..cursorMax inclusive.
		if (dir == -1 || dir == canvas.keyUp) {
			if (cursorIndex > 0) {
				cursorIndex--;
			}
		} else if (dir == -2 || dir == canvas.keyDown) {
			if (cursorIndex < cursorMax) {
				cursorIndex++;
			}
		} else if (dir == canvas.keyLeft) {
			if (gameState == 7) {
				changeState(89, false);
			} else {
				changeState(1005, false);
			}
		} else if (dir == canvas.keyRight || dir == -7) {
			if (gameState == 7) {
				changeState(91, false);
			} else {
				changeState(1003, false);
			}
		}
	}

	public void confirmAction(int key) {
		if (key == -5 || key == canvas.keySelect || key == -7) {
			changeState(99, false);
		}
	}

	public void handleKey(int key) {
		// Any direction, back or menu key jumps to 993, but only on flag 102 with item 1001 or
		// 1002 in slot 0 and neither dialog 900 nor 901 open.
		if (villageFlag == 102
				&& (key == -1 || key == canvas.keyUp || key == -3 || key == canvas.keyBack || key == -2
						|| key == canvas.keyDown || key == -4 || key == canvas.keyMenu)
				&& (slots[0].itemId == 1001 || slots[0].itemId == 1002) && dialogId != 900
				&& dialogId != 901) {
			changeState(993, false);
		}
	}

	public void paintScreen(Graphics g) {
		// Store the context first, because every draw helper below paints through graphics.
		graphics = g;
		refresh();
		updateTick();
		System.out.println("GVillage_gFlag===" + villageFlag);
		System.out.println("gState==" + gameState);
		// The state changes, but this frame still finishes painting.
		if (villageFlag == 101) {
			changeState(1, false);
		}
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
			if (villageFlag == 159) {
				drawSlots(dataIndex);
			}
			drawSelectedItemName();
			drawNewBar(0);
			drawNewPanel();
			drawExtras();
			if (villageFlag == 102) {
				drawTitle();
			}
		}
		if (villageFlag == 102) {
			setFlags(true, true, false);
			selectUnderCursor();
		}
		if (villageFlag == 3 || villageFlag == 4) {
			if (gameState == 103) {
				// Box height grows with text rows, e.g. lineHeight 16 gives 70 + 80 = 150.
				canvas.drawBox(offsetX + 10, offsetY + 71, 155, 70 + canvas.lineHeight * 5, 1);
			} else if (gameState != 114 && gameState != 134 && gameState != 500 && gameState != 135 && gameState != 136
					&& gameState != 201 && gameState != 161 && gameState != 166) {
				drawFallback(0, 9);
			}
			drawMenu(9);
		} else if (villageFlag == 5) {
			if (gameState == 103) {
				canvas.drawBox(offsetX + 10, offsetY + 56, 155, 106 + canvas.lineHeight * 8, 1);
			} else if (gameState != 119 && gameState != 117 && gameState != 118 && gameState != 122 && gameState != 123
					&& gameState != 114 && gameState != 134 && gameState != 500 && gameState != 135
					&& gameState != 136 && gameState != 201 && gameState != 161) {
				drawFallback(0, 1);
			}
			drawByState(1);
			if (gameState != 119 && gameState != 117 && gameState != 118 && gameState != 122 && gameState != 123
					&& gameState != 114 && gameState != 134 && gameState != 500 && gameState != 135 && gameState != 136
					&& gameState != 201 && gameState != 161) {
				graphics.drawImage(canvas.cornerIcon, canvas.screenWidth - 45, canvas.screenHeight - 40, 0);
			}
		} else if (villageFlag == 6) {
			if (gameState == 103) {
				canvas.drawBox(offsetX + 10, offsetY + 63, 155, 90 + canvas.lineHeight * 6, 1);
			} else if (gameState == 124 || gameState == 125 || gameState == 126 || gameState == 129) {
				canvas.drawBox(offsetX + 10, offsetY + 70, 155, 72 + canvas.lineHeight * 3, 1);
			} else if (gameState != 128 && gameState != 132 && gameState != 133 && gameState != 114
					&& gameState != 134 && gameState != 500 && gameState != 135 && gameState != 136
					&& gameState != 201 && gameState != 161 && gameState != 163) {
				drawFallback(0, 1);
			}
			handleState(9);
			if (gameState != 128 && gameState != 132 && gameState != 133 && gameState != 114 && gameState != 134
					&& gameState != 500 && gameState != 135 && gameState != 136 && gameState != 201
					&& gameState != 161 && gameState != 163) {
				graphics.drawImage(canvas.cornerIcon, canvas.screenWidth - 45, canvas.screenHeight - 40, 0);
			}
		} else if (villageFlag != 7 && villageFlag != 162) {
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
			beginTransition();
			graphics.drawImage(canvas.cornerIcon, canvas.screenWidth - 45, canvas.screenHeight - 40, 0);
		} else if (gameState == 500) {
			drawCharacter();
		}
		// The old dialog is flushed before the next one opens.
		if (canvas.dialogActive) {
			flushDialog();
			openDialog();
		}
		// Runs once per entry, because villageEntered stays set afterwards.
		if (villageFlag == 102 && !canvas.villageEntered) {
			canvas.villageEntered = true;
			tabSwitched = true;
		}
		updatePanels();
		updateEffects();
		dispatchState();
		updateFrame();
		// The overlay is left out while a dialog is showing, so it cannot cover it.
		if (!canvas.dialogActive) {
			drawOverlay();
		}
		if (pausedFlag) {
			// The counter rises before the test, so ticks 1 to 29 only draw the overlay, and tick
			// 30 draws it once more and then leaves.
			pauseTicks++;
			if (pauseTicks < 30) {
				// setColor ignores the top byte of this value, so the fill is opaque black;
				// 16777215 is white text.
				graphics.setColor(-805306368);
				graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
				graphics.setColor(16777215);
				TextRenderer.getInstance().drawString(graphics, "\u5f85\u7eed", canvas.screenWidth / 2 - 10, canvas.screenHeight / 2 - 20, 0);
			} else {
				graphics.setColor(-805306368);
				graphics.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
				graphics.setColor(16777215);
				TextRenderer.getInstance().drawString(graphics, "\u5f85\u7eed", canvas.screenWidth / 2 - 10, canvas.screenHeight / 2 - 20, 0);
				// Leaving resets pauseTicks and pausedFlag, so a later pause starts its 30-tick
				// count from zero.
				sendCommand(999);
				canvas.changeScreen(4);
				pauseTicks = 0;
				pausedFlag = false;
			}
		}
	}

}
