import javax.microedition.lcdui.Image;

public class CraftMenu extends BaseScreen {

	Image flankImages[];
	Image slotImages[];
	short[] selectedSlots;
	short[] itemCounts;
	short[] haveCounts;
	int[] rollValues;
	int skillLevel;
	int bestValue;
	int mode;
	int[] moveState;
	String itemNames[];
	String labels[];
	boolean canSucceed;
	boolean hasShownHint;
	short listFocus;
	short cursor;
	short localScrollX;
	int counter;
	int countdownSteps;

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
				startAction(113, false);
			}
		} else if (key == canvas.keyB || key == canvas.keyC || key == canvas.keyD || key == canvas.keyE) {
			command = key;
			startAction(131, false);
		}
		// This runs whether or not a branch above fired. It resets the selection and actor 0 when
		// screenId is one of these screens.
		if (screenId == 7 || screenId == 5 || screenId == 33 || screenId == 31 || screenId == 105 || screenId == 96 || screenId == 101 || screenId == 113
				|| screenId == 131) {
			clearSelection();
			actors[0].nextKind = 1001;
			actors[0].phase = 0;
		}
	}

	public void selectUnderCursor() {
		int rangeX = 32;
		int rangeY = 32;
		gameData.selectedActor = -1;
		// Actor 0 is the cursor, so the search starts at 1 and takes the first actor within 32
		// pixels on both axes.
		for (int i = 1; i < gameData.actorTotals[0] + 1; i++) {
			if (actors[i].pos[0] >= actors[0].pos[0] - rangeX && actors[i].pos[0] <= actors[0].pos[0] + rangeX && actors[i].pos[1] >= actors[0].pos[1] - rangeY
					&& actors[i].pos[1] <= actors[0].pos[1] + rangeY) {
				gameData.selectedActor = (short) i;
				break;
			}
		}
		// itemTypes is indexed from actor 1. hasShownHint is set even when flag 20 is not 1, so
		// this check runs only once.
		if (gameData.selectedActor != -1 && gameData.itemTypes[gameData.selectedActor - 1] == 9014 && !hasShownHint) {
			if (gameData.flags[20] == 1) {
				actors[0].nextKind = 1001;
				actors[0].phase = 0;
				clearSelection();
				placeCursor(2009, 32, 32);
				playEffect(201);
				startAction(108, false);
			}
			hasShownHint = true;
		}
	}

	public void loadMaterialData() {
		index = itemIds[selectedIndex] % 200;
		haveCounts = new short[3];
		// For other craft types itemCounts keeps whatever it held before.
		if (craftType == 5) {
			itemCounts = canvas.loadShorts("/data/item/jewel_material_no.txt", 7, index);
		} else if (craftType == 6) {
			itemCounts = canvas.loadShorts("/data/item/cooking_material_no.txt", 7, index);
		}
		value = 0;
		for (int i = 0; i < gameData.lists[0].size(); i++) {
			value = listValue(0, i); // 物品材料 id
			// itemCounts holds the number of materials first, then one id at every odd position.
			// With 7 shorts loaded this fits three materials, which matches haveCounts.
			for (int m = 0; m < itemCounts[0]; m++) {
				// material ids sit at odd positions after the count
				if (value == itemCounts[1 + m * 2]) {
					index = listValue(1, i);
					// A quantity of -1 is not added to the total.
					if (index != -1) {
						haveCounts[m] += index;
					}
				}
			}
		}
		labels = new String[itemCounts[0]];
		for (int m = 0; m < itemCounts[0]; m++) {
			// An item id splits into a file group and a line. For example, 3432 reads line 32 of
			// item_name_17.txt.
			fileGroup = (short)(itemCounts[1 + m * 2] / 200);
			value = (short)(itemCounts[1 + m * 2] % 200);
			canvas.layoutText(canvas.readTextLines(new StringBuffer().append("/data/item/item_name_").append(fileGroup).append(".txt").toString(), value, 12), 12, 1,
					104);
			labels[m] = canvas.lastText;
		}
	}

	public void shiftNameList(int param1) {
		if (param1 == 0) // shift entries down
		{
			// Entry 0 is left as a copy of entry 1 for the caller to overwrite. The up shift below
			// leaves entry 3 the same way.
			for (int i = 3; i > 0; i--) {
				itemNames[i] = itemNames[i - 1];
			}
		} else if (param1 == 1) // shift entries up
		{
			for (int i = 0; i < 3; i++) {
				itemNames[i] = itemNames[i + 1];
			}
		} else if (param1 == 2) // reload the four visible names
		{
			index = 0;
			// itemIds must hold at least scrollStart + 4 entries.
			for (int slot = scrollStart; slot < scrollStart + 4; slot++) {
				value = itemIds[slot] % 200;
				int group = itemIds[slot] / 200;
				canvas.layoutText(canvas.readTextLines(new StringBuffer().append("/data/item/item_name_").append(group).append(".txt").toString(), value, 12), 12, 1,
						104);
				itemNames[index++] = canvas.lastText;
			}
		}
	}

	public void showChatEntry(int line) {
		canvas.layoutText(canvas.readTextLines("/data/chat/menu_list.txt", line, 40), 8, 5, 2);
	}

	public void updateTick() {
		if (!canvas.paused) {
			if (idleTicks < 20) {
				idleTicks++;
			} else {
				// After 20 ticks idleTicks is pinned at 99, so the dispatch below runs on every
				// later tick while screenId stays 999.
				idleTicks = 99;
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
			if (craftType == 102) {
				if (animFrame < 20) {
					animFrame++;
				} else {
					animFrame = 99;
				}
			}
			if (craftType == 3 || craftType == 5 || craftType == 6 || craftType == 4) {
				// blinkFrame cycles through 0..5.
				if (blinkFrame < 5) {
					blinkFrame++;
				} else {
					blinkFrame = 0;
				}
			}
			if (craftType == 5) {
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
				if (textPos < textMax) {
					textPos++;
				} else if (keyCode == 254) {
					startAction(119, false);
				} else if (keyCode == 275) {
					// Key 275 sets quantity to 99 before taking the same action as key 254.
					quantity = 99;
					startAction(119, false);
				} else if (keyCode >= 251 && keyCode <= 253) {
					startAction(117, false);
				}
			} else if (craftType == 152) {
				if (textPos < textMax) {
					textPos++;
				} else {
					startAction(127, false);
				}
			} else if (craftType == 201 && keyCode == 2002) {
				// Several direction blocks below can run in one tick, because each tests
				// moveState[0] after the block before may have advanced it. Directions go 0 to 3
				// and wrap back to 0.
				int dx = 0;
				int dy = 0;
				boolean moved = false;
				if (moveState[0] == 0) {
					if (cursorOrigin[0] + 8 < 0) {
						moved = true;
						// Java's % keeps the sign of the dividend, so a negative origin such as
						// -25 gives -1. The tile offset changes each time the 8-pixel step crosses
						// a 24-pixel boundary.
						if (cursorOrigin[0] % 24 == -1 && offset[0] > 0) {
							offset[0]--;
						}
						cursorOrigin[0] += 8;
						dx = 8;
					} else if (moveState[0] == 3) {
						moveState[0] = 0;
					} else {
						moveState[0]++;
					}
				}
				if (moveState[0] == 1) {
					if (cursorOrigin[1] - 8 >= minPos[3]) {
						moved = true;
						if (cursorOrigin[1] % 24 == -17 && offset[1] + extent[0] < maxOffset[0]) {
							offset[1]++;
						}
						cursorOrigin[1] -= 8;
						dy = -8;
					} else {
						if (moveState[0] == 3) {
							moveState[0] = 0;
						} else {
							moveState[0]++;
						}
						// Only the vertical directions check for a full turn. When the rotation
						// comes back to moveState[1], the walk stops and action 110 starts.
						if (moveState[0] == moveState[1]) {
							moved = false;
							startAction(110, false);
						}
					}
				}
				if (moveState[0] == 2 && screenId != 110) {
					if (cursorOrigin[0] - 8 >= minPos[1]) {
						moved = true;
						if (cursorOrigin[0] % 24 == -17 && offset[0] + extent[1] < maxOffset[1]) {
							offset[0]++;
						}
						cursorOrigin[0] -= 8;
						dx = -8;
					} else if (moveState[0] == 3) {
						moveState[0] = 0;
					} else {
						moveState[0]++;
					}
				}
				if (moveState[0] == 3) {
					if (cursorOrigin[1] + 8 < 0) {
						moved = true;
						if (cursorOrigin[1] % 24 == -1 && offset[1] > 0) {
							offset[1]--;
						}
						cursorOrigin[1] += 8;
						dy = 8;
					} else {
						if (moveState[0] == 3) {
							moveState[0] = 0;
						} else {
							moveState[0]++;
						}
						if (moveState[0] == moveState[1]) {
							moved = false;
							startAction(110, false);
						}
					}
				}
				if (moved) {
					// Every actor, actor 0 included, moves by the same delta so they stay placed
					// against the scrolled origin.
					for (int i = 0; i < gameData.actorTotals[0] + 1; i++) {
						actors[i].pos[0] += dx;
						actors[i].pos[1] += dy;
					}
				}
			}
		}
	}

	public void calcSellPrice(String which) {
		if (which == null) {
			sellMoney = 0;
		} else {
			if (sellId >= 0 && sellId < 1600) {
				value = calcStatPrice(stats);
				// The price is 2% of the stat price, rounded down. For example, 5000 gives 100.
				sellMoney = value * 20 / 1000;
				System.out.println(new StringBuffer().append("sellMoney222===").append(sellMoney).toString());
			} else {
				if (itemIds[selectedIndex] >= 3240 && itemIds[selectedIndex] <= 3272 || itemIds[selectedIndex] >= 3424 && itemIds[selectedIndex] <= 3437) {
					value = stats[7] * 20 / 1000;
				} else {
					value = stats[9] * 20 / 1000;
				}
				// The unit price is at least 1. For example, stats[9] = 40 gives 800 / 1000 = 0,
				// which becomes 1.
				if (value == 0) {
					value = 1;
				}
				sellMoney = value;
				// The price is multiplied by the quantity stored in list 1 at selectedIndex.
				sellMoney *= ((Integer) gameData.lists[1].elementAt(selectedIndex)).intValue();
				System.out.println(new StringBuffer().append("sellMoney111111====").append(sellMoney).toString());
			}
		}
	}

	/**
	 * Positions run from 1 to max. Up and down move by 10 and clamp, while left and right move by
	 * 1 and wrap. For example, with max 25, up from 20 gives 25 and left from 1 gives 25.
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
	 * The arguments are copies, so the results are written back to fields at the end.
	 */
	public void moveSelection(short[] list, short _cursor, short current) {
		if (command == -3 || command == canvas.keyLeft) {
			if (list.length <= 3) {
				if (_cursor > 0) {
					_cursor--;
				}
			} else if (_cursor > 0 && _cursor < 3) {
				_cursor--;
			} else if (_cursor == 3) {
				if (current > 0) {
					current--;
				} else {
					_cursor--;
				}
			} else if (_cursor > 3) {
				_cursor--;
			}
		} else {
			if (command == -4 || command == canvas.keyRight) {
				if (list.length <= 3) {
					if (_cursor < list.length - 1) {
						_cursor++;
					}
				} else if (_cursor < 3) {
					_cursor++;
				} else if (_cursor == 3) {
					if (current < list.length - 7) {
						current++;
					} else if (_cursor + 1 < list.length - current) {
						_cursor++;
					}
				} else if (_cursor > 3 && _cursor + current < list.length - 1) {
					_cursor++;
				}
			}
		}
		// With mode 0..2 and listFocus 1, the local list fields are updated instead of the main
		// ones.
		if ((mode == 0 || mode == 1 || mode == 2) && listFocus == 1) {
			localScrollY = current;
			localScrollX = _cursor;
			localSelected = (short)(localScrollY + localScrollX);
		} else {
			cursor = _cursor;
			scrollX = current;
			selectedIndex = (short)(scrollX + cursor);
		}
	}

	public void calcSuccessRate(int type) {
		successRoll = canvas.randomInt(100);
		int succRate = 0;
		if (type == 0) {
			// These three items override the skill-level rate.
			if (slotItemIds[selectedSlots[1]] == 3432) {
				succRate = 60;
			} else if (slotItemIds[selectedSlots[1]] == 3433) {
				succRate = 80;
			} else if (slotItemIds[selectedSlots[1]] == 3434) {
				succRate = 100;
			} else if (skillLevel == 1) {
				succRate = 100;
			} else if (skillLevel == 2) {
				succRate = 80;
			} else if (skillLevel == 3) {
				succRate = 60;
			} else if (skillLevel == 4) {
				succRate = 40;
			} else if (skillLevel == 5) {
				succRate = 20;
			} else if (skillLevel == 6) {
				succRate = 10;
			} else if (skillLevel == 7) {
				succRate = 5;
			} else if (skillLevel == 8) {
				succRate = 2;
			} else if (skillLevel == 9) {
				succRate = -1;
			}
			// The check passes when successRoll is below succRate, so a rate of -1 never succeeds.
			if (successRoll < succRate) {
				canSucceed = true;
			} else {
				canSucceed = false;
			}
		} else if (type == 1) {
			if (rollValues[0] >= rollValues[1]) {
				bestValue = rollValues[0];
				// The larger roll weighs nine times as much. For example, rolls 5 and 3 give 100 -
				// (3 + 45) = 52. Equal rolls take this branch.
				succRate = 100 - (rollValues[1] + rollValues[0] * 9);
			} else if (rollValues[0] < rollValues[1]) {
				bestValue = rollValues[1];
				succRate = 100 - (rollValues[0] + rollValues[1] * 9);
			}
			// These items replace the computed rate.
			if (slotItemIds[selectedSlots[1]] == 3435) {
				succRate = 60;
			} else if (slotItemIds[selectedSlots[1]] == 3436) {
				succRate = 80;
			} else if (slotItemIds[selectedSlots[1]] == 3437) {
				succRate = 100;
			}
			if (successRoll < succRate) {
				canSucceed = true;
			} else {
				canSucceed = false;
			}
		}
	}

	public void loadTextImage(int idx) {
		// For example, idx 2 loads "/img/ui_text/50".
		textImage = canvas.loadImage(new StringBuffer().append("/img/ui_text/").append(idx + 48).toString());
	}

	public void clearTextImage() {
		textImage = null;
	}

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

	public void loadIconImages() {
		flankImages = new Image[2];
		flankImages[0] = canvas.loadImage("/img/ui/47");
		flankImages[1] = canvas.loadImage("/img/ui/48");
	}

	public void unloadIconImages() {
		flankImages = null;
	}

	public void loadTabImages() {
		slotImages = new Image[2];
		slotImages[0] = canvas.loadImage("/img/ui_text/58");
		slotImages[1] = canvas.loadImage("/img/ui_text/59");
	}

	public void unloadTabImages() {
		slotImages = null;
	}

	public void updateKeyAction() {
		// Both are reset first, so at most one of them is set afterwards.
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

	public void removeItemSlot(int slotIndex, int slotId) {
		for (int i = 0; i < 8; i++) {
			// Level entries that point past the removed index move down by one to stay aligned.
			if (slotIndex < gameData.levels[1][i]) {
				gameData.levels[1][i]--;
			}
		}
		for (int slot = 8; slot < 16; slot++) {
			if (gameData.slotIds[slot] == slotIndex) {
				removeSlotEntry((short) slotId, (short) slotIndex, 101, true, true);
				removeSlotStats((short) slotId, 0, 101, statFlag);
				removeSlotValue((short) slotId, (short) slotIndex, 101);
				refreshSlots();
				// Each slot in 8..15 is paired with the entry eight below it, and both are emptied
				// together.
				gameData.slotIds[slot - 8] = -1;
				gameData.slotIds[slot] = -1;
			}
		}
		// indices above the removed one move down by one
		for (int slot = 8; slot < 16; slot++) {
			if (gameData.slotIds[slot] > slotIndex) {
				gameData.slotIds[slot]--;
			}
		}
	}

}
