/*
 * Runs the in-game field screen: input, per-frame drawing and the transitions between field play,
 * scripted scenes, shops, doors, the world map and boss fights. `gameFlag` selects what
 * `renderFrame` draws and how `handleKey` reads keys. `state` holds a transition code; 999 means
 * none. `handleKey` acts only while `state` is 999, and its branches pass codes to `gotoState`;
 * `runStateMachine`, called later in the same `renderFrame`, tests `state` against those codes and
 * does the work. Most branches then return to 999. Actors live in `states[]`, with index 0 as the
 * player. `tables.ratioCodes[0]` holds the actor the player faces, `ratioCodes[1]` the monster
 * attacking the player, and `tables.timeBonus` the drop under the player.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScreen extends BaseScreen {
    public final short screenType = 114;
    /**
     * Three walking frames loaded in state 135 when scene 200 becomes 201. `drawScriptDialog`
     * picks one by `bossFrame % 4`. State 143 clears this array.
     */
    Image[] bossFrames;
    /**
     * Single image loaded when scene 211 becomes 212. It is drawn 40 px right of and 10 px below
     * the player's anchor.
     */
    Image bossSprite;
    /**
     * Type of the actor `drawActors` is drawing. It picks the `frameTable` rows and the `typeInfo`
     * row for that actor.
     */
    short spriteType = 0;
    /**
     * Frame number looked up in `frameTable` for the current actor. Added to `spriteType * 20`, it
     * gives the image index.
     */
    short frameIndex = 0;
    /**
     * Result of `directionTo` for the monster `updateChasers` is handling; it is stored as that
     * monster's direction or walking direction.
     */
    short facing = 0;
    // chase range and reach per monster kind, pairs of (range, reach)
    short[] chaseRanges = {64, 48, 80, 56, 32};
    short highlightIndex = -1;
    /**
     * Cycles 0 to 5 and back to 0 in `updateTimers`, one step per field frame.
     */
    short blinkTimer = 0;
    /**
     * Text for the pickup banner when no auto-pickup lines are shown. State 115 sets it to the
     * gold amount, the item name, or the message used when `consumeItem` refuses the item.
     */
    String dropText;
    /**
     * Screen position of the walking boss sprite in scene 201. The x value holds only the
     * remainder after the 8 px steps counted by `bossFrame` are taken out.
     */
    int[] bossPos;
    /**
     * Step counter for the scene 201 walk: `updateTimers` adds one per frame until it reaches
     * `bossFrameMax`, and each step moves the sprite 8 px right.
     */
    int bossFrame = 0;
    int bossFrameMax = 0;
    /**
     * Frames waited in scene 212; after 10 frames `updateTimers` requests state 135.
     */
    int waitTimer = 0;
    /**
     * Set by `updateChasers` when the player is inside the current monster's attack reach. It is
     * cleared again for each monster in the loop.
     */
    boolean touching = false;
    /**
     * Set by states 145 and 147 so that the boss-approach check in `updateChasers` requests state
     * 145 only once per stage.
     */
    boolean bossTriggered = false;
    /**
     * Lets scene 221 play the player's phase sequence twice: the first pass sets it, the second
     * pass ends the scene.
     */
    boolean actionRepeated = false;

    /**
     * Keeps the owning canvas for image loading and shared flags. `posY` is used later as the top
     * offset of the ending text.
     */
    public MapScreen(GameCanvas parent, int x, int y) {
        this.canvas = parent;
        this.posX = x;
        this.posY = y;
    }

    // negative key codes are the device's navigation (-1..-5) and soft keys (-6, -7)
    public void handleKey(int key) {
        System.out.println("keyOk===" + ready);
        // Input is dropped until the screen is `ready` and while any transition (`state`) or
        // sub-transition (`subState`) is still pending. This way a key can't start a second
        // transition before `runStateMachine` has handled the first.
        if (!ready || state != 999 || subState != 999) return;
        // While the canvas shows its dialog, every key goes to `handleAltKey` and none of the mode
        // handling below runs.
        if (canvas.dialogOpen) {
            handleAltKey(key);
            return;
        }

        // Modes 102 and 202 are normal field play. Keys are read only while the player's
        // `lifeState` is 0 (alive).
        if (gameFlag == 102 || gameFlag == 202) {
            System.out.println("ch[0].live===" + states[0].lifeState);
            System.out.println("kc===" + key);
            if (states[0].lifeState == 0) {
                // Left soft key leaves to the menu through state 3. Right soft key opens the
                // in-game menu through state 995, which stops the player and sets `dialogOpen`.
                if (key == -6) {
                    gotoState(3, false);
                } else if (key == -7) {
                    gotoState(995, false);
                } else if (key == -1
                        || key == -2
                        || key == -3
                        || key == -4
                        || key == canvas.KEY_2
                        || key == canvas.KEY_4
                        || key == canvas.KEY_6
                        || key == canvas.KEY_8) {
                    // Direction keys count only while the player is idle (1001), walking (1002) or
                    // attacking (1005). Idle and walking pass the key to `sendKeyEvent` at once.
                    // During an attack the key is stored in `pendingKeys` as up, left, down or
                    // right (slots 0 to 3); `setPlayerAction` replays it when the attack ends.
                    if (states[0].action == 1001 || states[0].action == 1002 || states[0].action == 1005) {
                        if (states[0].action != 1005) {
                            sendKeyEvent(0, key);
                        } else if (key == -1 || key == canvas.KEY_2) {
                            pendingKeys[0] = true;
                        } else if (key == -3 || key == canvas.KEY_4) {
                            pendingKeys[1] = true;
                        } else if (key == -2 || key == canvas.KEY_8) {
                            pendingKeys[2] = true;
                        } else if (key == -4 || key == canvas.KEY_6) {
                            pendingKeys[3] = true;
                        }
                    }
                } else if (key == 106 || key == 117 || key == canvas.KEY_0) {
                    sendKeyEvent(0, key);
                } else {
                    handleCharKey(0, key);
                }
            }
        } else if (gameFlag == 201) {
            if (key == canvas.KEY_5 || key == -5) {
                if (sceneId != 201) {
                    gotoState(135, false);
                }
            }
        } else if (gameFlag == 7 || gameFlag == 162) {
            // Item list (`charCode` 7 or 162): up and down move `itemCursor` between 0 and
            // `itemCount` without wrapping. `KEY_1` requests state 1005, which shows item details;
            // `KEY_3` or the right soft key requests 1003, which goes back.
            if (charCode == 7 || charCode == 162) {
                if (key == canvas.KEY_2 || key == -1) {
                    if (itemCursor > 0) {
                        itemCursor--;
                    }
                } else if (key == canvas.KEY_8 || key == -2) {
                    if (itemCursor < itemCount) {
                        itemCursor++;
                    }
                } else if (key == canvas.KEY_1) {
                    gotoState(1005, false);
                } else if (key == canvas.KEY_3 || key == -7) {
                    gotoState(1003, false);
                }
            } else if (charCode == 500) {
                if (key == canvas.KEY_5 || key == -5) {
                    gotoState(127, false);
                }
            }
        } else if (gameFlag == 114 || gameFlag == 136 || gameFlag == 135) {
            // Cutscene modes 114, 135 and 136 close to the field through state 121 on fire or the
            // right soft key.
            if (key == canvas.KEY_5 || key == -5 || key == -7) {
                gotoState(121, false);
            }
        } else if (gameFlag == 134) {
            handleSceneKey(key);
        } else if (gameFlag == 8) {
            if (key == -7) {
                gotoState(131, false);
            } else if (key == canvas.KEY_2 || key == -1) {
                // Door scene: up and down cycle `slot` with wrap-around, bounded by `slotMax`.
                slot = canvas.decrementWrap(slot, slotMax);
            } else if (key == canvas.KEY_8 || key == -2) {
                slot = canvas.incrementWrap(slot, slotMax);
            } else if (key == -5 || key == canvas.KEY_5) {
                // Fire checks whether `bestTime` covers the chosen slot's cost; it is not
                // subtracted yet. Example: `bestTime` 500 and cost 300 go to 902 (the confirm
                // screen, mode 157); cost 600 goes to 903 (an alert, mode 139).
                if (tables.bestTime - slotCosts[slot] >= 0) {
                    tables.isGameOver = true;
                    gotoState(902, false);
                } else {
                    gotoState(903, false);
                }
            }
        } else if (gameFlag == 157) {
            // `&&` binds tighter than `||`, so `KEY_1` confirms whatever the cursor is, while fire
            // confirms only with `menuCursor` 0. Confirming pays the slot cost and goes to state
            // 899.
            if (key == canvas.KEY_1 || (key == -5 || key == canvas.KEY_5) && menuCursor == 0) {
                tables.bestTime -= slotCosts[slot];
                gotoState(899, false);
            } else if (key == canvas.KEY_3 || key == -7 ||
                    (key == -5 || key == canvas.KEY_5) && menuCursor == 1) {
                gotoState(905, false);
            } else if (key == canvas.KEY_4 || key == -3) {
                // Left and right toggle `menuCursor` between 0 and 1; the wrap maximum passed is
                // 1.
                menuCursor = canvas.decrementWrap(menuCursor, 1);
            } else if (key == canvas.KEY_6 || key == -4) {
                menuCursor = canvas.incrementWrap(menuCursor, 1);
            }
        } else if (gameFlag == 139) {
            if (key == canvas.KEY_5 || key == -5) {
                gotoState(905, false);
            }
        } else if (gameFlag == 138) {
            if (key == canvas.KEY_5 || key == -5) {
                // Fire does the same as the idle timeout for mode 138 in `updateTimers`: mark
                // `tables` dirty, enable debug, and close through state 139.
                tables.isDirty = true;
                canvas.enableDebug();
                gotoState(139, false);
            }
        } else if (gameFlag == 141) {
            if (key == canvas.KEY_0 || key == -7) {
                gotoState(909, false);
            }
        } else if (gameFlag == 140) {
            // World map: the right soft key closes it (state 915), and so does code 117 when
            // `mapSelect` is 1.
            if (key == -7) {
                gotoState(915, false);
            } else if (key == 117 && mapSelect == 1) {
                gotoState(915, false);
            } else if ((key == -5 || key == canvas.KEY_5) && mapSelect == 1
                    || key == -1
                    || key == canvas.KEY_2
                    || key == -2
                    || key == canvas.KEY_8
                    || key == -3
                    || key == canvas.KEY_4
                    || key == -4
                    || key == canvas.KEY_6
                    || (key == 117 && mapSelect == 0)) {
                pendingKey = key;
                gotoState(913, false);
            }
        } else if (gameFlag == 9) {
            if (key == canvas.KEY_5 || key == -5 || key == -7) {
                gotoState(149, false);
            }
        } else if (gameFlag == 161) {
            // List mode 161 forwards only fire, up, down and the right soft key to
            // `handleListKey`.
            if (key == canvas.KEY_5 || key == -5 || key == canvas.KEY_8 || key == -2
                    || key == canvas.KEY_2 || key == -1 || key == -7) {
                handleListKey(key);
            }
        } else if (gameFlag == 300) {
            if (key == canvas.KEY_5 || key == -5) {
                gotoState(1009, false);
            }
        }
    }

    /**
     * Releasing a direction key in field play requests state 993, which stops the player and turns
     * walking into idle. The exit sequence (states 900 and 901) is left alone so the request
     * doesn't replace it.
     */
    public void handleKeyReleased(int key) {
        if (gameFlag == 102 || gameFlag == 202) {
            if (key != canvas.KEY_2 && key != -1 && key != canvas.KEY_4 && key != -3
                    && key != canvas.KEY_8 && key != -2 &&
                    key != canvas.KEY_6 && key != -4) {
                return;
            }
            if ((states[0].action == 1001 || states[0].action == 1002 || states[0].action == 1005) &&
                    state != 900 && state != 901) {
                gotoState(993, false);
            }
        }
    }

    /**
     * Each frame runs in this order: timers, then drawing for the current `gameFlag`, then field
     * logic, then `runStateMachine`, then NPC movement or the dialog panel, then buffer flushes,
     * and the minimap last. Timers run first, so a timer that runs out and requests a state has
     * that state handled before the frame ends.
     */
    public void renderFrame(Graphics g) {
        graphics = g;
        clearFrame();
        System.out.println("GFeild_gFlag===" + gameFlag);
        updateTimers();

        // Mode 101 is the entry into a stage: nothing is drawn, and state 1 does the full map load
        // in `runStateMachine` later in this frame.
        if (gameFlag == 101) {
            gotoState(1, false);
        } else {
            // Mode 202 draws one more field frame and requests 133, which loads the intro scene
            // and switches to scene mode 201.
            if (gameFlag == 202) {
                gotoState(133, false);
            }
            scrollCamera();
            updateHud();
            updateEffects();
            drawActors();
            // `preProjectileHook` and `postProjectileHook` have empty bodies in this class.
            if (gameFlag == 102) {
                preProjectileHook();
            }
            updateProjectiles();
            postProjectileHook();
            if (gameFlag == 102) {
                damageNumbersDraw();
            }
            drawSelectionMarker();
            // Mode 159 draws the layer chosen by `layerIndex`; state 899 sets that to -1. Scene
            // 2022 draws the layer given by `bossTimer`, which `updateTimers` counts up.
            if (gameFlag == 159) {
                drawLayer(layerIndex);
            } else if (gameFlag == 201 && sceneId == 2022) {
                drawLayer(bossTimer);
            }
            drawTopBar(1);
            drawProgressBanner();
            drawPickupBanner();
            drawOverlay();
            if (gameFlag == 102 && !canvas.extraMode) {
                drawFadeOut();
            }
        }

        // Field logic runs in this order: the exit tile test (which may request 900), monster
        // chasing, then `findFacingTarget`. That last step refreshes `ratioCodes[0]` and
        // `timeBonus`, which `handleCharKey` reads on the next key press. Actor updates and the
        // warp test come after.
        if (gameFlag == 102 || gameFlag == 202) {
            checkExitTile();
            updateChasers();
            findFacingTarget();
            updateActors(true, true, false);
            checkWarpZone();
        } else if (gameFlag == 201) {
            if (sceneId == 2027 || sceneId == 2028) {
                drawEndingText();
            } else if (sceneId != 2022) {
                System.out.println("dScript();=====");
                drawScriptDialog();
            }
            // Scene mode marks the screen ready on its first frame, so `handleKey` starts taking
            // fire presses to advance the script.
            if (!ready) {
                ready = true;
            }
        } else if (gameFlag == 7 || gameFlag == 162) {
            if (charCode == 7 || charCode == 162) {
                drawQuestList();
            } else if (charCode == 500) {
                drawBossFight();
            }
        } else if (gameFlag == 114 || gameFlag == 134) {
            drawCutsceneA();
        } else if (gameFlag == 135 || gameFlag == 136 || gameFlag == 138 || gameFlag == 139) {
            drawBossFight();
        } else if (gameFlag == 8) {
            drawDoorScene();
        } else if (gameFlag == 157) {
            drawStageScene();
        } else if (gameFlag == 140) {
            drawObjectA();
            // The loading overlay sits 45 px from the right edge and 40 px from the bottom edge.
            graphics.drawImage(canvas.loadingOverlay, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
        } else if (gameFlag == 141) {
            drawObjectB();
            graphics.drawImage(canvas.loadingOverlay, GameCanvas.screenWidth - 45, GameCanvas.screenHeight - 40, 0);
        } else if (gameFlag == 9) {
            drawObjectC();
        } else if (gameFlag == 161) {
            setLoadStep(9);
        } else if (gameFlag == 300) {
            drawBossFight();
        }

        // Runs after drawing, so a state requested by `updateTimers` or during drawing (for
        // example event 90 or a boss trigger) is handled in this same frame.
        runStateMachine();
        if (!canvas.dialogOpen) {
            if (gameFlag == 102 && tables.blockCodes != null) {
                // While the dialog is closed, idle monsters may start random moves and walking
                // NPCs advance. In boss mode (`isPaused` with `scrollOffset` 1), NPC walking is
                // skipped.
                updateIdleMonsters(-99);
                if (!canvas.isPaused || canvas.isPaused && canvas.scrollOffset == 0) {
                    // Actors 1 through `blockCodes[0]` are the non-player actors; index 0 is the
                    // player and is skipped.
                    for (int i = 1; i < tables.blockCodes[0] + 1; i++) {
                        if (states[i].lifeState == 0) {
                            updateNpc(i);
                        }
                    }
                }
                finishActionIfDone();
                postNpcHook();
            }
        } else {
            drawDialogPanel();
            drawDialogText();
        }
        // First field frame of a stage: `stageStarted` latches and input is enabled. This is held
        // back while state 145 (boss intro) is pending, so keys stay blocked until the scripted
        // intro takes over.
        if (gameFlag == 102 && !canvas.stageStarted && state != 145) {
            canvas.stageStarted = true;
            ready = true;
        }
        endFrame();
        clearDirty();
        flushBuffers();
        // The minimap is drawn after the buffers are flushed, and not in extra mode or while the
        // dialog is open.
        if (!canvas.extraMode && !canvas.dialogOpen) {
            drawMinimap();
        }
    }

    /**
     * Maps a level code (world × 100 + level, as states 135, 145 and 147 build it) to a boss chat
     * file index from 0 to 12. Example: 818 gives file 6, or file 12 in extra mode. Any other code
     * loads nothing. `bossTimer` is passed as the first argument.
     */
    public void loadBossScript(int levelCode) {
        int scriptIndex = -1;
        if (levelCode == 217) {
            scriptIndex = 0;
        } else if (levelCode == 313) {
            scriptIndex = 1;
        } else if (levelCode == 415) {
            scriptIndex = 2;
        } else if (levelCode == 514) {
            scriptIndex = 3;
        } else if (levelCode == 616) {
            scriptIndex = 4;
        } else if (levelCode == 721) {
            scriptIndex = 5;
        } else if (levelCode == 818) {
            if (canvas.extraMode) {
                scriptIndex = 12;
            } else {
                scriptIndex = 6;
            }
        } else if (levelCode == 903) {
            scriptIndex = 7;
        } else if (levelCode == 907) {
            scriptIndex = 8;
        } else if (levelCode == 911) {
            scriptIndex = 9;
        } else if (levelCode == 915) {
            scriptIndex = 10;
        } else if (levelCode == 916) {
            scriptIndex = 11;
        }

        if (scriptIndex != -1) {
            canvas.loadStageInfo(bossTimer, "/data/script_chat_boss_" + scriptIndex + ".txt", 176);
        }
    }

    /**
     * Each call handles the transition in `state`, if any. Most branches end with `gotoState(999,
     * true)`; a few set `state` to 999 directly. In state 1, each `setBackgroundFrame` step from 1
     * to 9 is called between loading stages.
     */
    public void runStateMachine() {
        if (state == 1) {
            canvas.setBackgroundFrame(1);
            // A restore from a save rebuilds through `setMapPhase(0)`. A fresh start loads map 0,
            // resets the player, refreshes the map and clears enemies.
            if (canvas.restoring) {
                canvas.setBackgroundFrame(2);
                setMapPhase(0);
                canvas.setBackgroundFrame(3);
                canvas.restoring = false;
                canvas.setBackgroundFrame(4);
            } else {
                canvas.setBackgroundFrame(2);
                loadMapData(0);
                resetPlayerState();
                refreshMap();
                canvas.setBackgroundFrame(3);
                clearEnemies();
                // When `moveCodes[0]` is 5, 29 or 35, `applyMapRules` is skipped, and the same
                // three values also block the increment below.
                if (tables.moveCodes[0] != 5 && tables.moveCodes[0] != 29 && tables.moveCodes[0] != 35) {
                    applyMapRules();
                }
                canvas.setBackgroundFrame(4);
            }

            resetBossStage();
            loadNumberImages();
            canvas.setBackgroundFrame(5);
            placeScene();
            if (tables.isPaused) {
                drawCursor();
            }

            canvas.setBackgroundFrame(6);
            clearAllTimers();
            bubbleTimer = 0;
            canvas.isDebugOn = false;
            tables.isNewGame = tables.isPaused = false;
            canvas.setBackgroundFrame(7);
            canvas.selectedIndex = 99;
            resetSaveState();
            canvas.disableDebug();
            tables.isDirty = tables.isGameOver = false;
            canvas.setBackgroundFrame(8);
            // A pending advance in boss mode (`isPaused` with `scrollOffset` 1) moves
            // `moveCodes[0]` forward by one, then clears the flag.
            if (canvas.advancePending && canvas.isPaused && canvas.scrollOffset == 1) {
                canvas.advancePending = false;
                if (tables.moveCodes[0] != 5 && tables.moveCodes[0] != 29 && tables.moveCodes[0] != 35) {
                    tables.moveCodes[0]++;
                }
            }

            canvas.setBackgroundFrame(9);
            canvas.backgroundFrame = 99;
            computeSlot();
            canvas.showStateDialog();
            canvas.advancePending = false;
            // Loading ends in field mode 102 with input enabled.
            setStatePhase(102);
            if (!ready) {
                ready = true;
            }

            state = 999;
        } else if (state == 3) {
            // Before leaving for the menu, event codes 1 to 14, 23, 24, 89 and 90 are cleared.
            // Other codes survive the exit.
            if (eventCode >= 1 && eventCode <= 14 || eventCode == 23 || eventCode == 24 || eventCode == 89 || eventCode == 90) {
                eventCode = -1;
            }
            exitToMenu();
        } else if (state == 899) {
            // After paying at the door screen: pending events are dropped, event 24 is queued, and
            // mode 159 is shown with no layer (`layerIndex` -1).
            clearPendingEvents();
            layerIndex = -1;
            queueEvent(24, false);
            setStatePhase(159);
            gotoState(999, false);
        } else if (state == 900) {
            // The exit sequence takes two frames: 900 only moves on to 901, and the next frame's
            // 901 releases the NPC slot and closes menus. `handleKeyReleased` won't overwrite
            // either state in between.
            state++;
        } else if (state == 901) {
            canvas.releaseNpcSlot();
            clearMenus();
            state = 999;
        } else if (state == 902) {
            resetPlayerAction();
            // Opens the confirm screen (mode 157) with the cursor on the confirm choice.
            menuCursor = 0;
            setStatePhase(157);
            gotoState(999, true);
        } else if (state == 903) {
            resetPlayerAction();
            textTimer = 23;
            canvas.setTextList(canvas.readTextLine("/data/chat/alert.txt", textTimer, 50), 25, 2, 3);
            idleTimer = 0;
            setStatePhase(139);
            gotoState(999, true);
        } else if (state == 905) {
            tables.isGameOver = false;
            resetPlayerAction();
            setStatePhase(102);
            gotoState(999, true);
        } else if (state == 907) {
            // Opening the world map clears event codes 1 to 14, 24, 89 and 90, and releases the
            // NPC slot held for them.
            if (eventCode >= 1 && eventCode <= 14 || eventCode == 24 || eventCode == 89 || eventCode == 90) {
                eventCode = -1;
                canvas.releaseNpcSlot();
            }
            worldId = tables.maxLevel;
            startLvl = tables.startLevel;
            mapSelect = 0;

            worldPos = new int[6];
            // Reads row `startLvl` (6 values) of the world map file for `worldId`, and the
            // matching name line below. The cursor starts on `mapSelect` 0.
            worldPos = canvas.readIntArray("/data/map/world_map_" + worldId + ".txt", 6, startLvl);
            for (int i = 0; i < worldPos.length; i++) {
                System.out.println("3333wPos[" + i + "]===" + worldPos[i]);
            }

            canvas.setTextList(canvas.readTextLine("/data/map/a" + worldId + "/map_name.txt", startLvl, 15), 15, 1, 3);
            prepareWorldMap();
            setStatePhase(140);
            gotoState(999, true);
        } else if (state == 913) {
            moveMapCursor(pendingKey);
            gotoState(999, true);
        } else if (state == 915) {
            clearBossState();
            worldPos = null;
            setStatePhase(102);
            gotoState(999, true);
        } else if (state == 111) {
            // A plain attack: turn toward the facing actor or the attacker, then start action 1005
            // from phase -1 with `lastPhase` 2. `handleCharKey` can extend `lastPhase` to 4 and 10
            // for combo steps, and `finishActionIfDone` ends the attack when `phase` reaches
            // `lastPhase`.
            pickTarget();
            states[0].action = 1005;
            states[0].phase = -1;
            states[0].lastPhase = 2;
            markPending();
            gotoState(999, true);
        } else if (state == 113) {
            if (states[0].lifeState == 0) {
                // each slot row holds four entries, picked by keys 1, 3, 7 and 9
                short idx = (short) (slotBase * 4);
                if (pendingKey == canvas.KEY_3) {
                    idx += 1;
                } else if (pendingKey == canvas.KEY_7) {
                    idx += 2;
                } else if (pendingKey == canvas.KEY_9) {
                    idx += 3;
                }

                // -1 marks an empty entry. `canAfford` sets `blocked`.
                if (tables.mapGrid[0][idx] != -1) {
                    blocked = canAfford(tables.mapGrid[0][idx]);
                    if (!blocked) {
                        // Entries below 20 cost `tmpB` from `sizeLimits[0]`; god mode skips the
                        // deduction. If `sizeLimits[0]` is below `tmpB`, only `textColor` is set
                        // to 0.
                        if (tables.mapGrid[0][idx] < 20) {
                            if (tables.sizeLimits[0] - tmpB >= 0) {
                                stopPlayer();
                                states[0].action = 1001;
                                states[0].phase = 0;
                                if (!canvas.godMode) {
                                    tables.sizeLimits[0] = (short) (tables.sizeLimits[0] - tmpB);
                                }
                                states[0].phase = -1;
                            } else {
                                textColor = 0;
                            }
                        } else if (tables.mapGrid[0][idx] < 40) {
                        }
                    }
                }
            }
            gotoState(999, true);
        } else if (state == 115) {
            // Runs only while the drop under the player still has `lifeState` 2. Otherwise the
            // state just returns to idle.
            if (tables.timeBonus != -1 && states[tables.timeBonus].lifeState == 2) {
                boolean taken = false;

                if (tables.timeBonus != -1) {
                    if (dropCount != -1) {
                        dropCount = -1;
                    }
                    short kind = states[tables.timeBonus].pickStep;
                    // `pickStep` 0 is gold. It is added to `bestTime` with a cap of 9999999:
                    // 9999990 plus 50 gives 9999999. Reaching 100000 calls `markMissionDone(5)`.
                    if (kind == 0) {
                        if (tables.bestTime + states[tables.timeBonus].dropValues[0] < 9999999) {
                            tables.bestTime += states[tables.timeBonus].dropValues[0];
                        } else {
                            tables.bestTime = 9999999;
                        }
                        dropText = new StringBuffer().append(states[tables.timeBonus].dropValues[0]).append(" 金").toString();
                        aliveTimer = 0;
                        textColor = 99;
                        taken = true;
                        if (tables.bestTime >= 100000) {
                            canvas.markMissionDone(5);
                        }
                    } else {
                        // Steps 1 and 2 are items. If `consumeItem` refuses one, `taken` stays
                        // false, so `pickStep` doesn't advance and the same item can be tried
                        // again.
                        if (kind == 1 || kind == 2) {
                            taken = consumeItem(tables.timeBonus, kind);
                            if (taken) {
                                dropText = states[tables.timeBonus].dropNames[kind - 1].trim();
                            } else {
                                dropText = "存储空间不足";
                            }
                            aliveTimer = 0;
                            textColor = 99;
                            dropAmounts[0] = dropAmounts[1] = -1;
                        }
                    }
                    if (taken) {
                        if (kind > 0) {
                            applyItemEffect(tables.timeBonus, kind);
                        }
                        states[tables.timeBonus].pickStep++;
                        // A drop is used up when `pickStep` reaches `pickTotal`, or when
                        // `pickTotal` is -1. It is then marked 3, its data is dropped, and
                        // `timeBonus` is cleared.
                        if (states[tables.timeBonus].pickTotal == states[tables.timeBonus].pickStep
                                || states[tables.timeBonus].pickTotal == -1) {
                            states[tables.timeBonus].lifeState = 3;
                            // This code adds `startLevel` to `maxLevel * 100` without adding 1, so
                            // the listed codes are the boss codes of `loadBossScript` minus 100
                            // (117 matches 217). On those stages `respawn` is left unchanged;
                            // elsewhere it is set to 0.
                            tmpCode = tables.maxLevel * 100 + tables.startLevel;
                            if (tmpCode != 117 && tmpCode != 213 &&
                                    tmpCode != 315 && tmpCode != 414 && tmpCode != 516 && tmpCode != 621
                                    && tmpCode != 718 && tmpCode != 803 && tmpCode != 807 && tmpCode != 811 &&
                                    tmpCode != 815 && tmpCode != 816)
                                states[tables.timeBonus].respawn = 0;
                            states[tables.timeBonus].pickTotal = -1;
                            states[tables.timeBonus].pickStep = -1;
                            states[tables.timeBonus].dropValues = null;
                            states[tables.timeBonus].dropNames = null;
                            tables.timeBonus = -1;
                        }
                    }
                }
                // If a call above has already requested 141, 143 or 147, that request is kept
                // instead of returning to idle.
                if (state != 141 && state != 143 && state != 147) {
                    gotoState(999, true);
                }
            } else {
                gotoState(999, true);
            }
        } else if (state == 117) {
            listTimer = 99;
            resetAllActors();
            // The NPC's `questId` chooses both the file and the entry. Example: `questId` 85 reads
            // file 2 (85 / 40) at entry 5 (85 % 40). `lastKey` remembers which NPC was spoken to.
            canvas.loadStageInfo(states[tables.ratioCodes[0]].questId % 40, "/data/quest_com_chat_" + states[tables.ratioCodes[0]].questId / 40 + ".txt", 108);
            dialogStep = 0;
            tables.lastKey = tables.ratioCodes[0];
            setStatePhase(134);
            setStateNext(134);
            gotoState(999, true);
        } else if (state == 119) {
            selectChoice(tables.ratioCodes[0]);
            gotoState(999, true);
        } else if (state == 121) {
            canvas.stageNames = null;
            setStatePhase(102);
            gotoState(999, true);
        } else if (state == 123) {
            resetAllActors();
            System.gc();
            // Non-player actors are stopped and a collection is run before the item list is
            // allocated with one slot per shop item. Image slots 2 to 5 of `spriteImages` are left
            // empty here.
            itemList = new int[states[tables.ratioCodes[0]].shopSize];
            drawItemPage(tables.ratioCodes[0] - 1, tables.ratioCodes[0], 1);
            listBase = 0;
            listIndex = 0;
            spriteImages = new Image[10];
            spriteImages[0] = canvas.loadImage("/img/ui_text/46");
            spriteImages[1] = canvas.loadImage("/img/ui_text/47");
            spriteImages[6] = canvas.loadImage("/img/ui/23");
            spriteImages[7] = canvas.loadImage("/img/ui/24");
            spriteImages[8] = canvas.loadImage("/img/ui_text/72");
            spriteImages[9] = canvas.loadImage("/img/ui_text/73");
            // A shop with one item goes straight to the detail view (mode 162) for that item.
            // Larger shops show the list (mode 161); the current phase is switched only from field
            // mode 102.
            if (states[tables.ratioCodes[0]].shopSize == 1) {
                setupItemSlots(states[tables.ratioCodes[0]].shopSize, 1,
                        itemList[0]);
                loadItemImage(itemList[listIndex + listBase], 1);

                itemImage = canvas.loadImage("/img/ui_text/14");
                setStatePhase(162);
                setStateNext(162);
            } else {
                setupItemSlots(states[tables.ratioCodes[0]].shopSize, 2, 0);
                if (gameFlag == 102) {
                    setStatePhase(161);
                }
                setStateNext(161);
            }
            gotoState(999, true);
        } else if (state == 125) {
            showItemInfo(tables.ratioCodes[0], 0);
            gotoState(999, true);
        } else if (state == 127) {
            itemImage = null;
            clearMenuState();
            setStatePhase(102);
            gotoState(999, true);
        } else if (state == 129) {
            // Entering a door resets stage data and timers, then opens the door scene (mode 8)
            // with its slot selector.
            resetStage();
            resetTimers();
            setStatePhase(8);
            gotoState(999, true);
        } else if (state == 131) {
            resetPlayerAction();
            mapBuffer = null;
            mapData = null;
            setStatePhase(102);
            gotoState(999, true);

        } else if (state == 133) {
            loadIntroScene();
            setStatePhase(201);
            gotoState(999, true);

        } else if (state == 135) {
            // Level code for this stage, using `maxLevel + 1` the same way `loadBossScript` does:
            // world 2, level 13 gives 313.
            tmpCode = (tables.maxLevel + 1) * 100 + tables.startLevel;

            canvas.chatPage++;
            // The script moves on when its last page has been shown. The timed scenes 201, 212 and
            // 221 move on at once, because `updateTimers` requests 135 only when they finish.
            if (canvas.chatPage == canvas.chatPageCount || sceneId == 201 || sceneId == 212 || sceneId == 221) {
                // Scenes in these ranges continue with another script. Each stage file is indexed
                // from its own first scene: stage 313 with scene 72 reads row 2 of its info file.
                // That row gives `startScript` its three arguments.
                if ((sceneId >= 50 && sceneId <= 55) || (sceneId >= 57 && sceneId <= 67) ||
                        (sceneId >= 70 && sceneId <= 75) || (sceneId >= 78 && sceneId <= 85) ||
                        (sceneId >= 91 && sceneId <= 97) || (sceneId >= 100 && sceneId <= 104) ||
                        (sceneId >= 107 && sceneId <= 113) || sceneId == 116 ||
                        (sceneId >= 120 && sceneId <= 126) || sceneId == 128 ||
                        (sceneId >= 130 && sceneId <= 133) || (sceneId >= 135 && sceneId <= 138) ||
                        (sceneId >= 141 && sceneId <= 142) || sceneId == 144 || (sceneId >= 146 && sceneId <= 151) ||
                        (sceneId >= 154 && sceneId <= 158) || (sceneId >= 160 && sceneId <= 167) ||
                        (sceneId >= 169 && sceneId <= 173) || (sceneId >= 176 && sceneId <= 178) ||
                        (sceneId >= 180 && sceneId <= 183) || (sceneId >= 186 && sceneId <= 188) ||
                        (sceneId >= 190 && sceneId <= 194) || (sceneId >= 196 && sceneId <= 199) ||
                        (sceneId >= 201 && sceneId <= 210) || (sceneId >= 212 && sceneId <= 218) ||
                        (sceneId >= 221 && sceneId <= 232) || (sceneId >= 2000 && sceneId <= 2016) ||
                        (sceneId >= 2019 && sceneId <= 2020) || (sceneId >= 2024 && sceneId <= 2025)) {
                    short[] info = new short[3];
                    if (tmpCode == 217) {
                        info = canvas.readShortRow("/data/script_info_0.txt", 3, sceneId - 50);
                    } else if (tmpCode == 313) {
                        info = canvas.readShortRow("/data/script_info_1.txt", 3, sceneId - 70);
                    } else if (tmpCode == 415) {
                        info = canvas.readShortRow("/data/script_info_2.txt", 3, sceneId - 90);
                    } else if (tmpCode == 514) {
                        info = canvas.readShortRow("/data/script_info_3.txt", 3, sceneId - 107);
                    } else if (tmpCode == 616) {
                        info = canvas.readShortRow("/data/script_info_4.txt", 3, sceneId - 120);
                    } else if (tmpCode == 721) {
                        info = canvas.readShortRow("/data/script_info_5.txt", 3, sceneId - 190);
                    } else if (tmpCode == 818) {
                        if (canvas.extraMode) {
                            info = canvas.readShortRow("/data/script_info_12.txt", 3, sceneId - 2000);
                        } else {
                            info = canvas.readShortRow("/data/script_info_6.txt", 3, sceneId - 130);
                        }
                    } else if (tmpCode == 903) {
                        info = canvas.readShortRow("/data/script_info_7.txt", 3, sceneId - 141);
                    } else if (tmpCode == 907) {
                        info = canvas.readShortRow("/data/script_info_8.txt", 3, sceneId - 146);
                    } else if (tmpCode == 911) {
                        info = canvas.readShortRow("/data/script_info_9.txt", 3, sceneId - 160);
                    } else if (tmpCode == 915) {
                        info = canvas.readShortRow("/data/script_info_10.txt", 3, sceneId - 169);
                    } else if (tmpCode == 916) {
                        info = canvas.readShortRow("/data/script_info_11.txt", 3, sceneId - 180);
                    }
                    startScript(info[0], info[1], info[2]);
                    loadBossScript(tmpCode);
                    // Scenes 60, 75 and 135 set the hint flag when hints are enabled and no dialog
                    // is open.
                    if ((sceneId == 60 || sceneId == 75 || sceneId == 135) && canvas.hintLevel >= 1 && !canvas.dialogOpen) {
                        hintShown = true;
                    }
                    // These scenes set speaker label 0 to a fixed name; `drawScriptDialog` prints
                    // that label for even scenes.
                    if (sceneId == 202 || sceneId == 216 || sceneId == 220 || sceneId == 228 || sceneId == 232) {
                        tables.labels[0] = "海因克";
                    }
                } else if (!(sceneId == 68 || sceneId == 86 || sceneId == 105
                        || sceneId == 117 || sceneId == 129 || sceneId == 139 || sceneId == 145 ||
                        sceneId == 159 || sceneId == 179 || sceneId == 189 || sceneId == 233)) {

                    // Scene 200 becomes the boss walk-in (scene 201). The three frames are loaded
                    // between `initCrcTable` and `releaseCrcTable`.
                    if (sceneId == 200) {
                        sceneId = 201;
                        canvas.initCrcTable();
                        bossFrames = new Image[3];
                        for (int i = 0; i < 3; i++) {
                            bossFrames[i] = loadImageAt("/img/mon/34_" + i + ".png", 0, -1, -1, -1);
                        }
                        canvas.releaseCrcTable();
                        bossFrame = 0;
                        bossPos = new int[2];
                        if (states[0].pos[0] < limitX[0]) {
                            bossPos[0] = states[0].pos[0];
                        } else {
                            bossPos[0] = states[0].pos[0] - 20;
                        }

                        // The target x is split into whole 8 px steps and a remainder. Example: x
                        // 100 gives `bossFrameMax` 12 and start x 4, so drawing at 4 + `bossFrame`
                        // × 8 reaches 100 on step 12.
                        bossFrameMax = bossPos[0] / 8;
                        bossPos[0] = bossPos[0] - bossFrameMax * 8;
                        // The sprite goes 24 px below the player when the player is higher than
                        // `viewOrigin[1]` + 288, and 24 px above otherwise.
                        if (states[0].pos[1] < viewOrigin[1] + 288) {
                            bossPos[1] = states[0].pos[1] + 24;
                        } else {
                            bossPos[1] = states[0].pos[1] - 24;
                        }

                    } else if (sceneId == 211) {
                        sceneId = 212;
                        bossSprite = canvas.loadImage("/img/mon/33_0");
                        if (canvas.hintLevel >= 1) {
                            if (!canvas.dialogOpen) {
                                hintShown = true;
                            }
                        }
                        waitTimer = 0;

                    } else if (sceneId == 220) {
                        sceneId = 221;
                        states[0].direction = 2;
                        states[0].phase = -1;
                        states[0].lastPhase = 1;
                        actionRepeated = false;
                    } else {
                        // Scenes that neither continue nor end return to field mode 102 with the
                        // player's state reset.
                        resetCharState();
                        updateCharState();
                        setStatePhase(102);
                    }
                } else {
                    // Scenes 68, 86, 105, 117, 129, 139, 145, 159, 179, 189 and 233 end the
                    // scripted sequence. Scene 9999 makes `drawScriptDialog` draw nothing while
                    // state 143 cleans up.
                    canvas.enableDebug();
                    sceneId = 9999;
                    gotoState(143, false);
                }
                resetScriptMarkers();
            }
            // State 143 requested above must not be overwritten by the return to idle.
            if (state != 143) {
                gotoState(999, true);
            }

        } else if (state == 137) {
            textTimer = 22;
            canvas.setTextList(canvas.readTextLine("/data/chat/alert.txt", textTimer, 50), 25, 2, 3);
            idleTimer = 0;
            setStatePhase(138);
            gotoState(999, true);
        } else if (state == 139) {
            // `frameCounter` is raised to at least 1, and `pointLimits[0]` is set to 10 before the
            // dialog closes.
            if (tables.frameCounter == 0) {
                tables.frameCounter = 1;
            }
            tables.pointLimits[0] = 10;
            canvas.dialogOpen = false;
            clearMenus();
            state = 999;
        } else if (state == 141) {
            // Moves `moveCodes[0]` on by one and makes the player idle. Mode 168 then counts
            // `waitCount` to 11 in `updateTimers`, and state 142 returns to the field.
            tables.moveCodes[0]++;
            canvas.disableDebug();
            stopPlayer();
            states[0].action = 1001;
            waitCount = 0;
            setStatePhase(168);
            gotoState(999, true);
        } else if (state == 142) {
            waitCount = 99;
            setStatePhase(102);
            gotoState(999, true);
        } else if (state == 143) {
            // Ends a scripted sequence. Boss images are freed and the banner timers are set to 99
            // so no banner shows. The player's `eventId` and `scriptId` are reset to -1 and 999;
            // 999 is the value idle and chasing monsters are required to have.
            bossFrames = null;
            bossSprite = null;
            bossPos = null;
            aliveTimer = 99;
            textColor = 99;
            flashTimer = 99;
            dropAmounts[0] = dropAmounts[1] = -1;
            canvas.isPaused = false;
            canvas.sceneFinished = true;
            states[0].eventId = -1;
            states[0].scriptId = 999;
            if (canvas.saveHelper != null) {
                canvas.saveHelper.marker = -1;
            }
            clearMenus();
            canvas.releaseNpcSlot();
            canvas.disableDebug();
            state = 999;
        } else if (state == 145 || state == 147) {
            aliveTimer = 99;
            textColor = 99;
            flashTimer = 99;
            // Setting `bossTriggered` stops `updateChasers` from requesting 145 again. The player
            // is made idle before the scene starts.
            bossTriggered = true;
            dropAmounts[0] = dropAmounts[1] = -1;
            stopPlayer();
            states[0].action = 1001;
            states[0].phase = -1;
            tmpCode = (tables.maxLevel + 1) * 100 + tables.startLevel;
            loadIntroScene();
            // State 145 starts the stage's boss opening script and state 147 its closing script,
            // both keyed by the level code. A code missing from a list starts no script. In extra
            // mode, stage 818 uses the 2000-series scenes, and scene 2022 also resets the save
            // state.
            if (state == 145) {
                if (tmpCode == 217) {
                    startScript(50, 0, 0);
                } else if (tmpCode == 313) {
                    startScript(70, 0, 0);
                } else if (tmpCode == 415) {
                    startScript(91, 0, 0);
                } else if (tmpCode == 514) {
                    startScript(107, 0, 0);
                } else if (tmpCode == 616) {
                    startScript(120, 0, 0);
                } else if (tmpCode == 721) {
                    startScript(190, 0, 0);
                } else if (tmpCode == 818) {
                    if (canvas.extraMode) {
                        startScript(2001, 1, 0);
                    } else {
                        startScript(130, 0, 0);
                    }
                } else if (tmpCode == 903) {
                    startScript(141, 0, 0);
                } else if (tmpCode == 907) {
                    startScript(146, 0, 0);
                } else if (tmpCode == 911) {
                    startScript(160, 0, 0);
                } else if (tmpCode == 915) {
                    startScript(169, 0, 0);
                } else if (tmpCode == 916) {
                    startScript(180, 0, 0);
                }
            } else if (state == 147) {
                if (tmpCode == 217) {
                    startScript(58, 7, 7);
                } else if (tmpCode == 313) {
                    startScript(78, 7, 7);
                } else if (tmpCode == 415) {
                    startScript(100, 8, 8);
                } else if (tmpCode == 514) {
                    startScript(116, 8, 8);
                } else if (tmpCode == 616) {
                    startScript(128, 8, 8);
                } else if (tmpCode == 721) {
                    startScript(196, 6, 6);
                } else if (tmpCode == 818) {
                    if (canvas.extraMode) {
                        if (sceneId == 2022) {
                            resetSaveState();
                            startScript(2024, 24, 24);
                        } else {
                            startScript(2019, 19, 19);
                        }
                    } else {
                        startScript(135, 5, 5);
                    }
                } else if (tmpCode == 903) {
                    startScript(144, 3, 3);
                } else if (tmpCode == 907) {
                    startScript(154, 7, 7);
                } else if (tmpCode == 915) {
                    startScript(176, 6, 6);
                } else if (tmpCode == 916) {
                    startScript(186, 5, 5);
                }
            }
            loadBossScript(tmpCode);
            resetScriptMarkers();
            // The closing script also shows the state dialog and resets the canvas selection.
            if (state == 147) {
                canvas.showStateDialog();
                canvas.selectedIndex = 99;
            }
            setStatePhase(201);
            state = 999;
        } else if (state == 149) {
            // Applies a queued transition. For `queuedState`, `queuedPhase` and `nextState`, the
            // value 999 means nothing was queued. A queued state of 103 is left pending instead of
            // being replaced by idle.
            if (listTimer == 99) {
                clearMenuState();
            }
            if (queuedState != 999) {
                setStatePhase(queuedState);
            }
            if (queuedPhase != 999) {
                setStateNext(queuedPhase);
            }
            if (nextState != 999) {
                state = nextState;
            }
            if (state != 103) {
                gotoState(999, true);
            }

        } else if (state == 909) {
            drawStatusBar();
            gotoState(999, true);
        } else if (state == 990) {
            updateMenuState();
            gotoState(999, true);
        } else if (state == 993) {
            stopPlayer();
            if (states[0].action == 1001 || states[0].action == 1002) {
                states[0].action = 1001;
                states[0].phase = 0;
            }
            gotoState(999, true);
        } else if (state == 995) {
            // Opens the in-game menu: the player stops, walking becomes idle, event codes 1 to 14
            // and 24 are cleared, and the dialog opens with the cursor at the top.
            stopPlayer();
            if (states[0].action == 1002) {
                states[0].action = 1001;
                states[0].phase = 0;
            }
            if (eventCode >= 1 && eventCode <= 14 || eventCode == 24) {
                eventCode = -1;
            }
            canvas.releaseNpcSlot();
            resetStage();
            canvas.dialogOpen = true;
            waitLimit = 1000;
            menuCursor = 0;
            gotoState(999, true);
        } else if (state == 1000) {
            itemList = null;
            clearMenuState();
            spriteImages = null;
            setStatePhase(102);
            gotoState(999, true);
        } else if (state == 1001) {
            // Opens the detail view (mode 162) for the item at `listBase` + `listIndex` in the
            // current shop list.
            loadItemImage(itemList[listIndex + listBase], 1);
            itemImage = canvas.loadImage("/img/ui_text/14");

            setStatePhase(162);
            setStateNext(162);
            gotoState(999, true);
        } else if (state == 1003) {
            // Going back from the detail view closes a one-item shop to the field, and returns a
            // larger shop to its list.
            if (states[tables.ratioCodes[0]].shopSize == 1) {
                itemImage = null;
                clearMenuState();
                setStatePhase(102);
            } else {
                setStatePhase(161);
                setStateNext(161);
            }
            gotoState(999, true);

        } else if (state == 1005) {
            showItemInfo(listIndex + listBase, 1);
            gotoState(999, true);
        } else if (state == 1007) {
            // Rebuilds the shop list from the NPC's `shopSize` and moves the cursor back to the
            // first entry.
            clearMenuState();
            itemList = null;
            itemList = new int[states[tables.ratioCodes[0]].shopSize];
            drawItemPage(tables.ratioCodes[0] - 1, tables.ratioCodes[0], 1);
            setupItemSlots(states[tables.ratioCodes[0]].shopSize, 2, 0);
            listBase = 0;
            listIndex = 0;
            setStatePhase(161);
            setStateNext(161);
            gotoState(999, true);
        } else if (state == 1009) {
            advanceHint();
            gotoState(999, true);
        }
    }

    /**
     * Handles non-direction keys for actor `index`. Keys 1, 3, 7 and 9 request a skill (state 113)
     * while the player is idle or walking. Fire either extends the current attack or picks one
     * action in priority order: talk or shop, door, pickup, attack.
     */
    public void handleCharKey(int index, int key) {
        if (key != -5 && key != canvas.KEY_5) {
            if ((key == canvas.KEY_1 || key == canvas.KEY_3 || key == canvas.KEY_7 || key == canvas.KEY_9)
                    && (states[0].action == 1001 || states[0].action == 1002)) {
                pendingKey = key;
                gotoState(113, false);
            }
        } else {
            System.out.println("ch[idx].cSt==" + states[index].action);
            if (states[index].action != 1001 && states[index].action != 1002) {
                if (states[index].action == 1005) {
                    // With weapon type 0, fire during an attack queues the next combo step by
                    // raising `lastPhase` (2 to 4, then 4 to 10). This works only before the
                    // current step's last phase; phases 2, 4 and 10 accept no extension.
                    if (tables.weaponType == 0 && states[index].phase != 2 && states[index].phase != 4
                            && states[index].phase != 10) {
                        // chain the next combo step while the current one is still running
                        if (states[0].lastPhase == 2 && states[0].phase >= 0 && states[0].phase <= 1) {
                            states[0].lastPhase = 4;
                        } else if (states[0].lastPhase == 4 && states[0].phase == 3) {
                            states[0].lastPhase = 10;
                        }
                    }
                }
            } else if (tables.ratioCodes[0] != -1 && states[tables.ratioCodes[0]].stats == null) {
                if (states[tables.ratioCodes[0]].questId != -1 && states[tables.ratioCodes[0]].questId != -2) {
                    gotoState(117, false);
                } else if (states[tables.ratioCodes[0]].shopId != -1) {
                    gotoState(123, false);
                }
            } else if (doorPos[0] != -1 && doorPos[1] != -1 && states[0].pos[0] >= viewOrigin[0] + doorPos[0]
                    && states[0].pos[0] <= viewOrigin[0] + doorPos[0] + 36 && states[0].pos[1] >= viewOrigin[1] + doorPos[1]
                    && states[0].pos[1] <= viewOrigin[1] + doorPos[1] + 36) {
                gotoState(129, false);
            } else if (tables.timeBonus != -1 && states[tables.timeBonus].lifeState == 2
                    && tables.ratioCodes[0] == -1 && tables.ratioCodes[1] == -1) {
                gotoState(115, false);
            } else {
                gotoState(111, false);
            }
        }
        // For any action requested above, the player stops and idles at phase 0 while the
        // transition is pending. State 111 then sets the attack action itself.
        if (state == 117 || state == 123 || state == 129 || state == 111 || state == 115 || state == 113) {
            stopPlayer();
            states[0].action = 1001;
            states[0].phase = 0;
        }
    }

    // turns the player towards the current target
    public void pickTarget() {
        short target = -1;
        // The facing actor (`ratioCodes[0]`) is preferred over the attacker (`ratioCodes[1]`).
        if (tables.ratioCodes[0] == -1 && tables.ratioCodes[1] == -1) {
            return;
        }
        tmpX = states[0].pos[0];
        tmpY = states[0].pos[1];
        if (tables.ratioCodes[0] != -1) {
            target = tables.ratioCodes[0];
        } else if (tables.ratioCodes[1] != -1) {
            target = tables.ratioCodes[1];
        }
        if (target != -1) {
            tmpA = states[target].pos[0];
            tmpB = states[target].pos[1];
            // Each direction has a box 50 px long and 16 px to each side. Example: a target 30 px
            // left and 5 px down gives direction 0. If the target is in none of the boxes, the
            // direction stays as it was.
            if (tmpA >= tmpX - 50 && tmpA <= tmpX && tmpB >= tmpY - 16 && tmpB <= tmpY + 16) {
                states[0].direction = 0;
            } else if (tmpA >= tmpX - 16 && tmpA <= tmpX + 16 && tmpB >= tmpY && tmpB <= tmpY + 50) {
                states[0].direction = 1;
            } else if (tmpA >= tmpX && tmpA <= tmpX + 50 && tmpB >= tmpY - 16 && tmpB <= tmpY + 16) {
                states[0].direction = 2;
            } else if (tmpA >= tmpX - 16 && tmpA <= tmpX + 16 && tmpB >= tmpY - 50 && tmpB <= tmpY) {
                states[0].direction = 3;
            }
        }
    }

    // finds the actor in front of the player and a dropped item under the player
    public void findFacingTarget() {
        // The search reaches 72 px in boss mode, 16 px facing left, and 32 px in the other
        // directions.
        int reach;
        if (canvas.isPaused && canvas.scrollOffset == 1) {
            reach = 72;
        } else if (states[0].direction == 0) {
            reach = 16;
        } else {
            reach = 32;
        }
        tmpX = states[0].pos[0];
        tmpY = states[0].pos[1];
        if (tables.ratioCodes[0] != -1 && states[tables.ratioCodes[0]].stats == null) {
            tables.ratioCodes[0] = -1;
        }
        // The drop under the player is searched again every frame.
        tables.timeBonus = -1;
        int found = -1;
        for (int k = 1; k < tables.blockCodes[1] + 1; k++) {
            tmpA = states[k].pos[0];
            tmpB = states[k].pos[1];
            // The first live, visible actor inside the facing box is chosen. For left and right,
            // the box is widened by half the sprite width (`typeInfo` column 8 / 2). Example:
            // facing right at x 100, with reach 32, an actor at 140 with width 20 counts because
            // 140 − 10 ≤ 132.
            if (states[k].lifeState == 0 && states[k].visible && found == -1) {
                tmpCode = tables.typeInfo[states[k].type][8] / 2;
                if (states[0].direction == 0 && (tmpA >= tmpX - reach || tmpA + tmpCode >= tmpX - reach)
                        && (tmpA <= tmpX || tmpA + tmpCode <= tmpX) && tmpB >= tmpY - 16 && tmpB <= tmpY + 16) {
                    found = k;
                } else if (states[0].direction == 1 && tmpA >= tmpX - 16 && tmpA <= tmpX + 16 && tmpB >= tmpY
                        && tmpB <= tmpY + reach) {
                    found = k;
                } else if (states[0].direction == 2 && (tmpA >= tmpX || tmpA - tmpCode >= tmpX)
                        && (tmpA <= tmpX + reach || tmpA - tmpCode <= tmpX + reach) && tmpB >= tmpY - 16
                        && tmpB <= tmpY + 16) {
                    found = k;
                } else if (states[0].direction == 3 && tmpA >= tmpX - 16 && tmpA <= tmpX + 16
                        && tmpB >= tmpY - reach && tmpB <= tmpY) {
                    found = k;
                }
            } else if (states[k].lifeState == 2 && tmpA >= tmpX - 16 && tmpA <= tmpX + 16 && tmpB >= tmpY - 16
                    && tmpB <= tmpY + 16) {
                tables.timeBonus = k;
            }
            if (found != -1 && tables.timeBonus != -1) {
                break;
            }
        }
        tables.ratioCodes[0] = (short) found;
    }

    public void updateNpc(int index) {
        if (states[index].action == 1002) {
            // `moveNpc` reports whether the walk goes on. On odd phases the NPC steps one unit in
            // its direction; when the walk is over it stops.
            npcMoved = moveNpc(index);
            if (npcMoved) {
                if (states[index].phase % 2 == 1) {
                    if (states[index].direction == 3) {
                        moveUp(index, -1, false);
                    } else if (states[index].direction == 0) {
                        moveLeft(index, -1, false);
                    } else if (states[index].direction == 1) {
                        moveDown(index, -1, false, false);
                    } else if (states[index].direction == 2) {
                        moveRight(index, -1, false, false);
                    }
                }
            } else {
                stopActor(index);
            }
        }
    }

    public void finishActionIfDone() {
        // An attack ends when its phase reaches `lastPhase`. `setPlayerAction` then makes the
        // player idle and replays a direction pressed during the attack.
        if ((gameFlag == 102 || gameFlag == 202) && states[0].action == 1005
                && states[0].phase == states[0].lastPhase) {
            setPlayerAction((short) 1001, (short) 0);
        }
    }

    /**
     * Returns 0 for the left-facing cases: direction 0, direction 1 with mirror 1, and direction 3
     * with mirror 0. Returns 1 for direction 2, direction 1 with mirror 0, and direction 3 with
     * mirror 1. Any other mirror value leaves 0.
     */
    public int facingSide(int index) {
        int side = 0;
        if (states[index].direction != 0 && (states[index].direction != 1 || states[index].mirror != 1)
                && (states[index].direction != 3 || states[index].mirror != 0)) {
            if (states[index].direction == 2 || states[index].direction == 1 && states[index].mirror == 0
                    || states[index].direction == 3 && states[index].mirror == 1) {
                side = 1;
            }
        } else {
            side = 0;
        }
        return side;
    }

    // moves monsters towards the player and starts their attacks when close enough
    public void updateChasers() {
        if (states[0].lifeState == 0) {
            int nearCount = 0;
            tmpX = states[0].pos[0];
            tmpY = states[0].pos[1];
            // 16 is the player's half-width, used for the side-reach tests below.
            tmpCode = 16;
            engaged = false;
            // Loop index `k` stands for actor `k + 1`, which covers actors 1 through
            // `blockCodes[1]`.
            for (int k = 0; k < tables.blockCodes[1]; k++) {
                touching = false;
                if (states[0].lifeState != 0) {
                    states[k].action = 1001;
                    states[k].phase = 0;
                } else if (canvas.isPaused && canvas.scrollOffset != 0) {
                    // Boss mode: the boss attacks while the player is inside a box from 90 px left
                    // to 70 px right and 50 px up or down. Once the player leaves the box, an
                    // attacking boss goes back to walking with `lastPhase` 5.
                    if (canvas.isPaused && canvas.scrollOffset == 1) {
                        targetX = states[k + 1].pos[0];
                        targetY = states[k + 1].pos[1];
                        if (states[k + 1].lifeState == 0 && tmpX >= targetX - 90 && tmpX <= targetX + 70
                                && tmpY >= targetY - 50 && tmpY <= targetY + 50) {
                            if (states[k + 1].action == 1002 || states[k + 1].action == 1001) {
                                states[k + 1].action = 1005;
                                states[k + 1].phase = -1;
                                states[k + 1].lastPhase = 7;
                            }
                        } else if (states[k + 1].lifeState == 0 && states[k + 1].action == 1005) {
                            states[k + 1].action = 1002;
                            states[k + 1].phase = -1;
                            states[k + 1].lastPhase = 5;
                        }
                        // As soon as the first actor is within 72 px of the right screen edge, the
                        // boss intro (state 145) is requested once.
                        if (canvas.isPaused && !bossTriggered) {
                            int edge = states[1].pos[0] - 72;
                            if (edge < GameCanvas.screenWidth) {
                                gotoState(145, false);
                            }
                        }
                    }
                } else if (states[k + 1].lifeState == 0 && states[k + 1].visible && states[k + 1].scriptId == 999
                        && states[k + 1].stats != null && nearCount <= 3) {
                    targetX = states[k + 1].pos[0];
                    targetY = states[k + 1].pos[1];
                    tmpA = tables.typeInfo[states[k + 1].type][5];
                    short range = chaseRanges[tmpA * 2];
                    int reachX;
                    if (tmpA == 0) {
                        reachX = tables.typeInfo[states[k + 1].type][8] / 2;
                    } else {
                        reachX = chaseRanges[tmpA * 2 + 1];
                    }
                    int reachY;
                    if (tmpA == 0) {
                        reachY = chaseRanges[4];
                    } else {
                        reachY = reachX;
                    }
                    // Inside the chase box, the monster attacks if the player is within reach
                    // above, below, left or right. Otherwise it steps toward the player and gives
                    // up the attacker slot.
                    if (tmpX >= targetX - range && tmpX <= targetX + range && tmpY >= targetY - range
                            && tmpY <= targetY + range) {
                        nearCount++;
                        if (tmpX >= targetX - 16 && tmpX <= targetX + 16 && tmpY >= targetY - reachY && tmpY <= targetY) {
                            touching = true;
                        } else if (tmpX >= targetX - 16 && tmpX <= targetX + 16 && tmpY >= targetY
                                && tmpY <= targetY + reachY) {
                            touching = true;
                        } else if (tmpY >= targetY - 16 && tmpY <= targetY + 16 && tmpX + tmpCode >= targetX - reachX
                                && tmpX <= targetX) {
                            touching = true;
                        } else if (tmpY >= targetY - 16 && tmpY <= targetY + 16 && tmpX >= targetX
                                && tmpX - tmpCode <= targetX + reachX) {
                            touching = true;
                        }
                        facing = directionTo(tmpX, targetX, tmpY, targetY, k);
                        if (touching) {
                            states[k + 1].mirror = 0;
                            states[k + 1].direction = facing;
                            engaged = true;
                            engageActor(k + 1);
                        } else {
                            stepActor(facing, k + 1);
                            startWalking(facing, k + 1);
                            if (tables.ratioCodes[1] == k + 1) {
                                tables.ratioCodes[1] = -1;
                            }
                        }
                    } else if (states[k + 1].alertTimer > 0) {
                        facing = directionTo(tmpX, targetX, tmpY, targetY, k);
                        stepActor(facing, k + 1);
                        startWalking(facing, k + 1);
                        if (states[k + 1].alertTimer > 0) {
                            states[k + 1].alertTimer--;
                        }
                    } else {
                        releaseChaser(k + 1);
                    }
                    if (canvas.isPaused && !bossTriggered) {
                        // Outside boss mode, the boss trigger uses a 12 px margin instead of 72.
                        int edge = states[1].pos[0] - 12;
                        if (edge < GameCanvas.screenWidth) {
                            gotoState(145, false);
                        }
                    }
                } else if (states[k + 1].alertTimer > 0) {
                    states[k + 1].alertTimer = 0;
                }
            }
        }
    }

    // direction from the first point to the second along the larger axis: 0 left, 1 down, 2 right, 3 up
    public short directionTo(int x1, int x2, int y1, int y2, int index) {
        int direction = 0;
        if (x1 <= x2 && y1 <= y2) {
            if (x2 - x1 >= y2 - y1) {
                direction = 0;
            } else {
                direction = 3;
            }
        } else if (x1 <= x2 && y1 > y2) {
            if (x2 - x1 >= y1 - y2) {
                direction = 0;
            } else {
                direction = 1;
            }
        } else if (x1 > x2 && y1 <= y2) {
            if (x1 - x2 >= y2 - y1) {
                direction = 2;
            } else {
                direction = 3;
            }
        } else if (x1 > x2 && y1 > y2) {
            if (x1 - x2 >= y1 - y2) {
                direction = 2;
            } else {
                direction = 1;
            }
        }
        return (short) direction;
    }

    public void onAttack(boolean enabled) {
    }

    // mode 0 hits monsters in front of the player, mode 1 every monster on screen
    public void areaAttack(int mode, int percent, boolean preview) {
        // Mode 0 covers a box 50 px ahead of the player and 50 px to each side. Mode 1 covers one
        // screen width and height around the player. With `preview` true, targets are tested but
        // not harmed.
        int rangeAhead = 50;
        int rangeSide = 50;
        short px = states[0].pos[0];
        short py = states[0].pos[1];
        if (mode == 0) {
            for (int k = 1; k < tables.blockCodes[1] + 1; k++) {
                boolean hit = false;
                if (states[k].visible && states[k].lifeState == 0 && states[k].stats != null) {
                    short ex = states[k].pos[0];
                    short ey = states[k].pos[1];
                    if (states[0].direction == 0 && ex >= px - rangeAhead && ex <= px && ey >= py - rangeSide
                            && ey <= py + rangeSide) {
                        hit = true;
                    } else if (states[0].direction == 1 && ex >= px - rangeSide && ex <= px + rangeSide && ey >= py
                            && ey <= py + rangeAhead) {
                        hit = true;
                    } else if (states[0].direction == 2 && ex >= px && ex <= px + rangeAhead && ey >= py - rangeSide
                            && ey <= py + rangeSide) {
                        hit = true;
                    } else if (states[0].direction == 3 && ex >= px - rangeSide && ex <= px + rangeSide
                            && ey >= py - rangeAhead && ey <= py) {
                        hit = true;
                    }
                    if (hit && !preview) {
                        // Damage is `percent` × (attack + bonus attack − target defence + the
                        // target's `damageBonus`) / 100, with a minimum of 1. Example: `percent`
                        // 150 with a base of 40 gives 60. `stats[3]` is the target's remaining HP.
                        targetX = tables.playerStats[0] + tables.playerStats[6] - states[k].stats[2]
                                + states[k].damageBonus;
                        int damage = percent * targetX / 100;
                        if (damage <= 0) {
                            damage = 1;
                        }
                        showDamage(k, damage);
                        if (states[k].stats[3] - damage > 0) {
                            states[k].stats[3] = states[k].stats[3] - damage;
                            states[k].alertTimer = 30;
                        } else {
                            killActor(k);
                        }
                    }
                }
            }
            return;
        }
        if (mode == 1) {
            short screenH = (short) GameCanvas.screenHeight;
            short screenW = (short) GameCanvas.screenWidth;
            for (int k = 1; k < tables.blockCodes[1] + 1; k++) {
                boolean hit = false;
                if (states[k].visible && states[k].lifeState == 0 && states[k].stats != null) {
                    short ex = states[k].pos[0];
                    short ey = states[k].pos[1];
                    if (ex >= px - screenW && ex <= px + screenW && ey >= py - screenH && ey <= py + screenH) {
                        hit = true;
                    }
                    if (hit && !preview) {
                        targetX = tables.playerStats[0] + tables.playerStats[6] - states[k].stats[2]
                                + states[k].damageBonus;
                        // Here the damage is cast to `short`, unlike mode 0.
                        short damage = (short) (percent * targetX / 100);
                        if (damage <= 0) {
                            damage = 1;
                        }
                        showDamage(k, damage);
                        if (states[k].stats[3] - damage > 0) {
                            states[k].stats[3] = states[k].stats[3] - damage;
                            states[k].alertTimer = 30;
                        } else {
                            killActor(k);
                        }
                    }
                }
            }
        }
    }

    public void hitPlayer() {
        int scale = 100;
        // Damage comes from actor 1's `stats[1]`: 50% of it minus 80% of the player's two defence
        // values, plus 30% of it. Example: power 100 and defence 40 give 50 − 32 + 30 = 48. If the
        // first part is 0 or less, only the 30% is dealt. `scale` 100 leaves the value unchanged.
        int base = 50 * states[1].stats[1] / 100;
        tmpA = base - (tables.playerStats[2] + tables.playerStats[8]) * 80 / 100;
        if (tmpA <= 0) {
            tmpA = 30 * states[1].stats[1] / 100;
        } else {
            tmpA += 30 * states[1].stats[1] / 100;
        }
        int damage = scale * tmpA / 100;
        if (damage <= 0) {
            damage = 1;
        }
        showDamage(0, damage);
        // `pointLimits[0]` holds the player's HP. A lethal hit sets it to 0, defeats the player,
        // and returns actor 1 to idle.
        if (tables.pointLimits[0] - damage > 0) {
            if (!canvas.godMode) {
                tables.pointLimits[0] = tables.pointLimits[0] - damage;
            }
        } else {
            tables.pointLimits[0] = 0;
            onActorDefeated(0);
            states[1].action = 1001;
            states[1].phase = 0;
        }
    }

    public void checkWarpZone() {
        if (warpActive) {
            // The warp rectangle is stored relative to `viewOrigin`. Clearing `warpActive` after
            // the jump makes it fire once.
            tmpA = viewOrigin[0] + warpX;
            tmpB = viewOrigin[1] + warpY;
            tmpX = warpW;
            tmpY = warpH;
            if (states[0].pos[0] >= tmpA && states[0].pos[0] <= tmpA + tmpX && states[0].pos[1] >= tmpB
                    && states[0].pos[1] <= tmpB + tmpY) {
                warpTo(clearAllTimers());
                warpActive = false;
            }
        }
    }

    public void checkExitTile() {
        // The exit is a 20 px square relative to `viewOrigin`. It is checked only while no
        // transition is pending, so the 900 request isn't repeated during the exit sequence.
        if (exitPos[0] != -1 && state == 999 && states[0].pos[0] >= viewOrigin[0] + exitPos[0]
                && states[0].pos[0] <= viewOrigin[0] + exitPos[0] + 20
                && states[0].pos[1] >= viewOrigin[1] + exitPos[1]
                && states[0].pos[1] <= viewOrigin[1] + exitPos[1] + 20) {
            tables.exitReached = true;
            gotoState(900, false);
        }
    }

    /**
     * With weapon type 0, attack phases 1, 3 and 6 return mark 0 and phases 2, 4 and 7 return mark
     * 1. Anything else returns -1, and no mark is drawn.
     */
    public int attackSide() {
        int side = -1;
        if (tables.weaponType == 0 && (states[0].phase == 1 || states[0].phase == 3 || states[0].phase == 6)) {
            side = 0;
        } else if (tables.weaponType == 0 && (states[0].phase == 2 || states[0].phase == 4 || states[0].phase == 7)) {
            side = 1;
        }
        return side;
    }

    public void postNpcHook() {
    }

    /**
     * Called first in `renderFrame`. Scene timers request their next state when they run out, and
     * the dialog-free counters drive banners and automatic closes.
     */
    public void updateTimers() {
        if (gameFlag == 201) {
            // Scene 201 walks one 8 px step per frame until `bossFrameMax`. Scene 212 waits 10
            // frames. Scene 221 plays the player's phases twice. Scene 2022 counts `bossTimer` up
            // to `bossTimerMax` and then requests the closing script.
            if (sceneId == 201) {
                if (bossFrame < bossFrameMax) {
                    bossFrame++;
                } else {
                    gotoState(135, false);
                }
            } else if (sceneId == 212) {
                if (waitTimer < 10) {
                    waitTimer++;
                } else {
                    gotoState(135, false);
                }
            } else if (sceneId == 221) {
                if (states[0].phase < states[0].lastPhase) {
                    states[0].phase++;
                } else if (!actionRepeated) {
                    states[0].phase = -1;
                    actionRepeated = true;
                } else {
                    states[0].phase = 0;
                    gotoState(135, false);
                }
            } else if (sceneId == 2022) {
                if (bossTimer < bossTimerMax) {
                    bossTimer++;
                } else {
                    gotoState(147, false);
                }
            }
        }
        if (!canvas.dialogOpen) {
            // Alert and info screens close themselves once `idleTimer` passes 20. It then stays at
            // 99, so the close is requested on every idle frame until the mode changes.
            if (idleTimer < 20) {
                idleTimer++;
            } else {
                idleTimer = 99;
                if (state == 999) {
                    if (gameFlag != 7) {
                        if (gameFlag == 139) {
                            gotoState(905, false);
                        } else if (gameFlag == 9) {
                            gotoState(149, false);
                        } else if (gameFlag == 138) {
                            tables.isDirty = true;
                            canvas.enableDebug();
                            gotoState(139, false);
                        } else if (gameFlag == 135) {
                            gotoState(121, false);
                        }
                    } else if (charCode == 500) {
                        gotoState(127, false);
                    }
                }
            }
        }
        if (!canvas.dialogOpen && (gameFlag == 102 || gameFlag == 202)) {
            // `aliveTimer` drives the pickup banner. Reaching 20 sets it to 99, hides the banner,
            // and clears the stored item amounts.
            if (aliveTimer < 20) {
                aliveTimer++;
            } else if (aliveTimer == 20) {
                aliveTimer = 99;
                dropAmounts[0] = dropAmounts[1] = -1;
            }
            if (flashTimer < 20) {
                flashTimer++;
            } else {
                flashTimer = 99;
            }
            // `blinkTimer` cycles through 0 to 5.
            if (blinkTimer < 5) {
                blinkTimer++;
            } else {
                blinkTimer = 0;
            }
            if (listTimer < 20) {
                listTimer++;
            } else {
                // `listTimer` clears the menu state once it passes 20; state 117 sets it to 99.
                listTimer = 99;
                clearMenuState();
            }
        }
        if (!canvas.dialogOpen && gameFlag == 168) {
            // Mode 168 waits 11 frames, then state 142 returns to the field.
            if (waitCount <= 10) {
                waitCount++;
            } else {
                gotoState(142, false);
            }
        }
    }

    // sets the player's action and replays a direction key pressed during the previous attack
    public void setPlayerAction(short action, short phase) {
        states[0].action = action;
        states[0].phase = phase;
        // When several directions were stored, the priority is up, left, down, right. All four
        // flags are cleared afterwards, so only one key is replayed.
        if (pendingKeys[0]) {
            sendKeyEvent(0, -1);
        } else if (pendingKeys[1]) {
            sendKeyEvent(0, -3);
        } else if (pendingKeys[2]) {
            sendKeyEvent(0, -2);
        } else if (pendingKeys[3]) {
            sendKeyEvent(0, -4);
        }
        for (int k = 0; k < 4; k++) {
            pendingKeys[k] = false;
        }
    }

    public void updateIdleMonsters(int tick) {
        for (int k = 1; k < tables.blockCodes[0] + 1; k++) {
            // Only free, idle monsters count, and not in boss mode. When `idleTicks[0]` reaches
            // `idleTicks[1]`, the monster is sent key 50 plus twice `randomInt(4)`, with
            // `lastPhase` set from `typeInfo` column 0. Example: column 0 = 3 gives `lastPhase` 7.
            if (states[k].action == 1001 && states[k].lifeState == 0 && states[k].scriptId == 999
                    && states[k].stats != null && (!canvas.isPaused || canvas.scrollOffset != 1)) {
                if (states[k].idleTicks[0] < states[k].idleTicks[1]) {
                    states[k].idleTicks[0]++;
                } else {
                    states[k].phase = -1;
                    states[k].lastPhase = (short) ((tables.typeInfo[states[k].type][0] + 1) * 2 - 1);
                    sendKeyEvent(k, (short) (50 + canvas.randomInt(4) * 2));
                }
            }
        }
    }

    public void startWalking(int direction, int index) {
        states[index].direction = (short) direction;
        // The walk length comes from `typeInfo` column 0, the same formula used for idle moves: a
        // value of 2 gives `lastPhase` 5.
        states[index].lastPhase = (short) ((tables.typeInfo[states[index].type][0] + 1) * 2 - 1);
        states[index].action = 1002;
        states[index].walking = true;
    }

    public void engageActor(int index) {
        // The attack length comes from `typeInfo` column 1. An idle or walking monster starts
        // attacking from phase -1. An attacking monster keeps its attack.
        if (states[index].action == 1001 || states[index].action == 1002) {
            states[index].action = 1005;
            states[index].phase = -1;
            states[index].lastPhase = (short) ((tables.typeInfo[states[index].type][1] + 1) * 2 - 1);
            if (states[index].alertTimer == 0) {
                states[index].alertTimer = 30;
            }
        }
        // The first monster to engage takes the attacker slot. `drawActors` reads its phase to
        // draw hit marks on the player.
        if (tables.ratioCodes[1] == -1) {
            tables.ratioCodes[1] = (short) index;
        }
    }

    public void releaseChaser(int index) {
        // Gives up the attacker slot only if this monster holds it, stops an attack, and clears
        // the alert.
        if (tables.ratioCodes[1] == index) {
            tables.ratioCodes[1] = -1;
        }
        if (states[index].action == 1005) {
            stopActor(index);
        }
        states[index].alertTimer = 0;
    }

    public void idleHook() {
    }

    public void releaseEffectImages() {
        // Releases effect images 245 to 262 and 274 to 311, except 297, 301 and 305. Also releases
        // 377 to 384, 313 and 317. 263 to 268 stay loaded. 269 to 273 are released only for weapon
        // types 0 and 2. 312 and 316 stay loaded for the hit marks.
        for (int k = 295; k < 297; k++) {
            canvas.images[k] = null;
        }
        for (int k = 298; k < 301; k++) {
            canvas.images[k] = null;
        }
        for (int k = 302; k < 305; k++) {
            canvas.images[k] = null;
        }
        for (int k = 306; k < 312; k++) {
            canvas.images[k] = null;
        }
        for (int k = 245; k < 261; k++) {
            canvas.images[k] = null;
        }
        for (int k = 281; k < 295; k++) {
            canvas.images[k] = null;
        }
        for (int k = 261; k < 263; k++) {
            canvas.images[k] = null;
        }
        if (tables.weaponType == 0 || tables.weaponType == 2) {
            for (int k = 269; k < 274; k++) {
                canvas.images[k] = null;
            }
        }
        for (int k = 274; k < 281; k++) {
            canvas.images[k] = null;
        }
        for (int k = 377; k < 385; k++) {
            canvas.images[k] = null;
        }
        canvas.images[313] = null;
        canvas.images[317] = null;
        System.gc();
    }

    // digits 0..9 in yellow, then 0..9 in red, then the red miss mark
    public void loadNumberImages() {
        // Callers choose the colour with an offset: 0 for yellow, 10 for red. Index 20 is drawn
        // for a player popup value of 0 or less.
        digitImages = new Image[21];
        for (int k = 0; k < 10; k++) {
            digitImages[k] = canvas.loadImage("/img/no/y_" + k);
        }
        for (int k = 10; k < 20; k++) {
            digitImages[k] = canvas.loadImage("/img/no/r_" + (k - 10));
        }
        digitImages[20] = canvas.loadImage("/img/no/r_10");
    }

    public void unloadNumberImages() {
        digitImages = null;
    }

    public void resetScriptMarkers() {
        // Scene 50 starts at marker 0 and scenes 54 and 56 at marker 3; every other scene has no
        // marker (-1).
        scriptMarker = -1;
        scriptFrame = -1;
        if (sceneId == 50) {
            scriptMarker = 0;
        } else if (sceneId == 54 || sceneId == 56) {
            scriptMarker = 3;
        }
    }

    public void resetAllActors() {
        for (int k = 1; k < tables.blockCodes[0] + 1; k++) {
            stopActor(k);
        }
    }

    public void drawActors() {
        // Actors are drawn in `drawOrder` sequence. Alive actors (0) are drawn, dying actors (1)
        // while `fadeTimer` is below 99, and drops (2).
        for (int k = 0; k < tables.blockCodes[1] + 1; k++) {
            drawIndex = drawOrder[k];
            if (states[drawIndex].lifeState == 0
                    || states[drawIndex].lifeState == 1 && states[drawIndex].fadeTimer < 99
                    || states[drawIndex].lifeState == 2) {
                if (drawIndex == 0) {
                    drawShadow(states[0].pos[0], states[0].pos[1] + 3);
                    // The player's extra layers are drawn only at detail levels up to 4.
                    if (detailLevel <= 4) {
                        drawPlayerLayer(0);
                    }
                    if (states[0].action != 1001 && states[0].action != 1002) {
                        drawPlayerAttack();
                    } else if (states[0].action == 1001) {
                        if (states[0].lifeState == 0) {
                            // Scenes 2023 to 2029 hide the player. Scene 221 draws the player in
                            // `drawScriptDialog` instead.
                            if (sceneId >= 2022 && sceneId <= 2029) {
                                if (sceneId == 2022) {
                                    drawPlayer();
                                }
                            } else if (sceneId != 221) {
                                // `blinkFrame` values 0 to 2 show the blink frame.
                                if (blinkFrame / 3 == 0) {
                                    drawPlayerBlink();
                                } else {
                                    drawPlayer();
                                }
                            }
                        } else if (states[0].lifeState == 1
                                && (states[0].fadeTimer / 2 == 1 || states[0].fadeTimer / 2 == 3)) {
                            drawPlayer();
                        }
                    } else if (states[0].lifeState == 0) {
                        drawPlayer();
                    } else if (states[0].lifeState == 1
                            && (states[0].fadeTimer / 2 == 1 || states[0].fadeTimer / 2 == 3)) {
                        drawPlayer();
                    }
                    if (detailLevel <= 4) {
                        drawPlayerLayer(1);
                    }
                    if (tables.ratioCodes[1] != -1 && states[tables.ratioCodes[1]].action == 1005) {
                        // the hit frame depends on the attacker's move set
                        int group = tables.moveCodes[states[tables.ratioCodes[1]].type] / 6;
                        short code = tables.moveCodes[states[tables.ratioCodes[1]].type];
                        if (code < 162 && (group == 0 || group == 1 || group == 4 || group == 5 || group == 6
                                || group == 8 || group == 9 || group == 11 || group == 14 || group == 16
                                || group == 18 || group == 20 || group == 21 || group == 24 || group == 15)
                                || code == 163 || code == 164 || code == 166 || code == 167 || code == 169
                                || code == 171 || code == 173 || code >= 175 && code <= 184
                                || code >= 192 && code <= 193 || code == 200 || code == 209
                                || code >= 213 && code <= 231 || code >= 241 && code <= 255
                                || code >= 261 && code <= 271 || code >= 277 && code <= 278) {
                            if (states[tables.ratioCodes[1]].phase == 6) {
                                queueEvent(90, false);
                                drawHitMark(0);
                            } else if (states[tables.ratioCodes[1]].phase == 7) {
                                drawHitMark(1);
                            }
                        } else if (code < 162 && (group == 2 && code != 17 || group == 3 || group == 10
                                || group == 26 || group == 12 || group == 22 || group == 23 || group == 25
                                || code == 162) || code >= 201 && code <= 207 || code >= 210 && code <= 212
                                || code >= 232 && code <= 240 || code >= 256 && code <= 260
                                || code >= 272 && code <= 276) {
                            if (states[tables.ratioCodes[1]].phase == 3) {
                                queueEvent(90, false);
                                drawHitMark(0);
                            } else if (states[tables.ratioCodes[1]].phase == 4) {
                                drawHitMark(1);
                            }
                        } else if (code < 162 && (group == 7 || group == 13 || group == 17 || group == 19)
                                || code >= 185 && code <= 191 || code >= 194 && code <= 199 || code == 208) {
                            if (states[tables.ratioCodes[1]].phase == 2) {
                                queueEvent(90, false);
                                drawHitMark(0);
                            } else if (states[tables.ratioCodes[1]].phase == 3) {
                                drawHitMark(1);
                            }
                        }
                    }
                } else if (states[drawIndex].stats == null) {
                    // An actor without stats is drawn as the first image of its type, 2 px lower
                    // when both `startLevel` and `maxLevel` are 0. Its name tag sits 35 px above
                    // it.
                    if (tables.startLevel == 0 && tables.maxLevel == 0) {
                        drawShadow(states[drawIndex].pos[0], states[drawIndex].pos[1] + 3);
                        graphics.drawImage(actorImages[states[drawIndex].type * 20], states[drawIndex].pos[0],
                                states[drawIndex].pos[1] + 2, Graphics.HCENTER | Graphics.BOTTOM);
                    } else {
                        drawShadow(states[drawIndex].pos[0], states[drawIndex].pos[1] + 3);
                        graphics.drawImage(actorImages[states[drawIndex].type * 20], states[drawIndex].pos[0],
                                states[drawIndex].pos[1], Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    drawNameTag(drawIndex, states[drawIndex].pos[0], states[drawIndex].pos[1] - 35);
                } else {
                    tmpA = tables.typeInfo[states[drawIndex].type][6] / 2;
                    tmpB = tables.typeInfo[states[drawIndex].type][7] / 2;
                    tmpX = states[drawIndex].pos[0];
                    tmpY = states[drawIndex].pos[1];
                    // Monsters are culled with half their width (column 6) and their full height
                    // (column 7). The `visible` flag set here is what targeting, chasing and area
                    // attacks require, so off-screen monsters are ignored by all three.
                    if (tmpX + tmpA > 0 && tmpX - tmpA < GameCanvas.screenWidth
                            && tmpY + tables.typeInfo[states[drawIndex].type][7] > 0
                            && tmpY - tables.typeInfo[states[drawIndex].type][7] < GameCanvas.screenHeight) {
                        states[drawIndex].visible = true;
                        spriteType = states[drawIndex].type;
                        if (states[drawIndex].lifeState == 2) {
                            if (states[drawIndex].lifeTicks >= 130 && states[drawIndex].lifeTicks >= 130
                                    && states[drawIndex].lifeTicks / 2 % 2 == 0) {
                            }
                        } else {
                            // Example: direction 2 and phase 5 give column 10. Walking uses rows
                            // `type * 4` + mirror and attacks use rows `type * 4` + 2 + mirror,
                            // with 20 images per type.
                            animIndex = states[drawIndex].direction * 4 + states[drawIndex].phase / 2;
                            if (states[drawIndex].action == 1005) {
                                frameIndex = tables.frameTable[spriteType * 4 + 2 + states[drawIndex].mirror][animIndex];
                            } else {
                                frameIndex = tables.frameTable[spriteType * 4 + states[drawIndex].mirror][animIndex];
                            }
                            frameId = spriteType * 20 + frameIndex;
                            int offsetX = 0;
                            int offsetY = 0;
                            // the targeted actor is nudged once away from the player
                            if (drawIndex == tables.ratioCodes[0]
                                    && (!canvas.isPaused || canvas.isPaused && canvas.scrollOffset == 0)) {
                                // The offset is 8 px in the player's facing direction and lasts
                                // one frame. `nudgeStep` then goes to 9 and no further nudge
                                // happens.
                                if (states[drawIndex].nudgeStep == 0) {
                                    if (states[0].direction == 0) {
                                        offsetX = -8;
                                    } else if (states[0].direction == 1) {
                                        offsetY = 8;
                                    } else if (states[0].direction == 2) {
                                        offsetX = 8;
                                    } else if (states[0].direction == 3) {
                                        offsetY = -8;
                                    }
                                    tmpX += offsetX;
                                    tmpY += offsetY;
                                    states[drawIndex].nudgeStep++;
                                } else if (states[drawIndex].nudgeStep == 1) {
                                    states[drawIndex].nudgeStep = 9;
                                }
                            }
                            if (states[drawIndex].lifeState == 0 && states[drawIndex].scriptId != 999
                                    || states[drawIndex].lifeState != 0 || states[drawIndex].eventId != 999) {
                            }
                            if (canvas.isPaused && canvas.scrollOffset == 1) {
                                if (states[drawIndex].fadeTimer == 99 || states[drawIndex].fadeTimer < 6
                                        && (states[drawIndex].fadeTimer / 2 == 1 || states[drawIndex].fadeTimer / 2 == 3)) {
                                    // Boss mode draws the boss from nine parts at `viewOrigin` +
                                    // (126, 100), with offsets from the `frameTable` row for
                                    // `phase / 2`. Attack rows are shifted by 2, and parts 7 and 8
                                    // switch to images 12, 13 or 14 in some rows. Attack phase 4
                                    // queues event 90.
                                    tmpCode = states[1].phase / 2;
                                    if (states[1].action != 1002 && states[1].action != 1001) {
                                        if (states[1].action == 1005) {
                                            if (states[1].phase == 4) {
                                                queueEvent(90, false);
                                            }
                                            if (tmpCode > 0) {
                                                tmpCode += 2;
                                            }
                                            // the boss is drawn from nine parts
                                            for (int part = 0; part < 9; part++) {
                                                Image image;
                                                if (tmpCode == 3 && part == 8) {
                                                    image = actorImages[14];
                                                } else if (tmpCode == 3 && part == 7) {
                                                    image = actorImages[12];
                                                } else if (tmpCode != 4 && tmpCode != 5 || part != 7) {
                                                    image = actorImages[part];
                                                } else {
                                                    image = actorImages[13];
                                                }
                                                graphics.drawImage(image,
                                                        viewOrigin[0] + 126 + tables.frameTable[tmpCode][part * 2],
                                                        viewOrigin[1] + 100 + tables.frameTable[tmpCode][part * 2 + 1],
                                                        Graphics.LEFT | Graphics.TOP);
                                            }
                                        }
                                    } else if (gameFlag == 168) {
                                        for (int part = 0; part < 9; part++) {
                                            graphics.drawImage(actorImages[part],
                                                    viewOrigin[0] + 126 + tables.frameTable[tmpCode][part * 2],
                                                    viewOrigin[1] + 100 + tables.frameTable[tmpCode][part * 2 + 1],
                                                    Graphics.LEFT | Graphics.TOP);
                                        }
                                    } else {
                                        for (int part = 0; part < 9; part++) {
                                            graphics.drawImage(actorImages[part],
                                                    viewOrigin[0] + 126 + tables.frameTable[tmpCode][part * 2],
                                                    viewOrigin[1] + 100 + tables.frameTable[tmpCode][part * 2 + 1],
                                                    Graphics.LEFT | Graphics.TOP);
                                        }
                                    }
                                }
                            } else if (states[drawIndex].fadeTimer == 99 || states[drawIndex].fadeTimer < 6
                                    && (states[drawIndex].fadeTimer / 2 == 1 || states[drawIndex].fadeTimer / 2 == 3)) {
                                // Sprites 45 px or wider get the large shadow. The draw goes ahead
                                // only if `frameId` and the `typeInfo` row are valid and the image
                                // is loaded; column 3 is the vertical offset.
                                if (tables.typeInfo[states[drawIndex].type][6] >= 45) {
                                    drawLargeShadow(tmpX, tmpY + 5);
                                } else {
                                    drawShadow(tmpX, tmpY + 3);
                                }
                                if (frameId >= 0 && tables.typeInfo != null && actorImages != null
                                        && frameId < actorImages.length && spriteType < tables.typeInfo.length
                                        && tables.typeInfo[spriteType] != null && 3 < tables.typeInfo[spriteType].length
                                        && actorImages[frameId] != null) {
                                    graphics.drawImage(actorImages[frameId], tmpX, tmpY + tables.typeInfo[spriteType][3],
                                            Graphics.HCENTER | Graphics.BOTTOM);
                                }
                            }
                            if (states[drawIndex].action == 1005 && (!canvas.isPaused || canvas.scrollOffset != 1
                                    || states[drawIndex].phase != 4 && states[drawIndex].phase != 5)) {
                                tmpA = effectInfo(tables.moveCodes[spriteType])[1];
                                if (tmpA != 0 && tmpA != 1 && tmpA != 5 && tmpA != 8 && tmpA != 9 && tmpA != 11
                                        && tmpA != 14 && tmpA != 15 && tmpA != 16 && tmpA != 20
                                        && (tmpA < 27 || tmpA > 33)) {
                                    if (tmpA != 4 && tmpA != 18 && tmpA == 21) {
                                    }
                                } else if (tmpA != 5 && tmpA != 8 && tmpA != 27 && tmpA != 32 && tmpA == 33) {
                                }
                            }
                            // While the player's attack on this actor is past phase 1, a hit mark
                            // from `attackSide` is drawn over it. It is 40 px up for mark 0 and 48
                            // px up for mark 1, and uses `markImages` when `useImageMarks` is set.
                            if (states[0].action == 1005 && tables.ratioCodes[0] == drawIndex && states[0].phase >= 1) {
                                int side = attackSide();
                                if (side == 0) {
                                    if (useImageMarks) {
                                        graphics.drawImage(markImages[0], tmpX, tmpY - 40, Graphics.HCENTER | Graphics.TOP);
                                    } else {
                                        drawImageById(graphics, 312, tmpX, tmpY - 40, 1, 16);
                                    }
                                } else if (side == 1) {
                                    if (useImageMarks) {
                                        graphics.drawImage(markImages[1], tmpX, tmpY - 48, Graphics.HCENTER | Graphics.TOP);
                                    } else {
                                        drawImageById(graphics, 316, tmpX, tmpY - 48, 1, 16);
                                    }
                                }
                            }
                        }
                    } else {
                        states[drawIndex].visible = false;
                    }
                }
            }
        }
    }

    public void preProjectileHook() {
    }

    public void drawHitMark(int kind) {
        // The same two marks as on a monster, drawn above the player when the attacker lands a
        // hit.
        if (kind == 0) {
            drawImageById(graphics, 312, states[0].pos[0], states[0].pos[1] - 40, 1, 16);
        } else if (kind == 1) {
            drawImageById(graphics, 316, states[0].pos[0], states[0].pos[1] - 48, 1, 16);
        }
    }

    public void drawPlayerAttack() {
        if (states[0].action == 1005) {
            // Attack frame index is `spriteBase` + phase + 12 + direction × 11. Example: direction
            // 2 and phase 3 give base + 37. Image 229 is drawn under the feet.
            drawImageById(graphics, 229, states[0].pos[0], states[0].pos[1] + 3, 1, 32);
            drawSprite(states[0].pos[0], states[0].pos[1],
                    tables.spriteBase + states[0].phase + 12 + states[0].direction * 11, false);
        }
    }

    public void postProjectileHook() {
    }

    public void drawLargeShadow(int x, int y) {
        graphics.drawImage(largeShadow, x, y, Graphics.HCENTER | Graphics.BOTTOM);
    }

    // floating damage numbers above each actor, three per actor
    public void damageNumbersDraw() {
        for (int k = 0; k < tables.blockCodes[1] + 1; k++) {
            tmpX = states[k].pos[0];
            // Each actor has three popup slots, drawn from slot 2 down to 0. A popup rises 12 px
            // per unit of age until `popupMaxAge`. Player popups start 35 px up and use red
            // digits; monster popups start at `typeInfo` column 9 and use yellow digits.
            for (int entry = 2; entry >= 0; entry--) {
                if (states[k].popupAge[entry] < popupMaxAge) {
                    if (k == 0) {
                        tmpY = states[k].pos[1] - 35 - states[k].popupAge[entry] * 12;
                    } else {
                        tmpY = states[k].pos[1] - tables.typeInfo[states[k].type][9] - states[k].popupAge[entry] * 12;
                    }
                    if (k == 0) {
                        if (states[k].popupValues[entry] <= 0) {
                            graphics.drawImage(digitImages[20], tmpX, tmpY, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            drawNumber(5, states[k].popupValues[entry], tmpX - 25, tmpY, 10, 10);
                        }
                    } else if (k > 0) {
                        drawNumber(5, states[k].popupValues[entry], tmpX - 25, tmpY, 10, 0);
                    }
                }
            }
        }
    }

    // draws a number of up to five digits without leading zeros
    public void drawNumber(int digits, int value, int x, int y, int spacing, int imageOffset) {
        digitBuffer = new int[digits];
        int rest = value;
        // The digits are split from ten thousands down to ones; values of 100000 or more don't fit
        // five digits.
        digitBuffer[0] = rest / 10000;
        digitBuffer[1] = (rest - digitBuffer[0] * 10000) / 1000;
        digitBuffer[2] = (rest - digitBuffer[0] * 10000 - digitBuffer[1] * 1000) / 100;
        digitBuffer[3] = (rest - digitBuffer[0] * 10000 - digitBuffer[1] * 1000 - digitBuffer[2] * 100) / 10;
        digitBuffer[4] = rest - digitBuffer[0] * 10000 - digitBuffer[1] * 1000 - digitBuffer[2] * 100 - digitBuffer[3] * 10;
        boolean started = false;
        int drawn = 0;
        for (int k = 0; k < digits; k++) {
            if (started) {
                graphics.drawImage(digitImages[digitBuffer[k] + imageOffset], x + drawn * spacing, y,
                        Graphics.LEFT | Graphics.TOP);
                drawn++;
            } else if (digitBuffer[k] != 0 || k == digits - 1) {
                // Each skipped leading zero moves the start 5 px, half the usual 10 px spacing, so
                // the number stays centred. Example: 305 starts 10 px in and draws 3, 0, 5 at 10
                // px intervals. Zero draws only its last digit, 20 px in.
                x += k * 5;
                graphics.drawImage(digitImages[digitBuffer[k] + imageOffset], x + drawn * spacing, y,
                        Graphics.LEFT | Graphics.TOP);
                started = true;
                drawn = 1;
            }
        }
        digitBuffer = null;
    }

    public void drawSelectionMarker() {
        // Frame 0 uses image 0 at 30 px above the actor. Frames 1 and 2 both use image 1 at 32 px.
        if (markerTarget != -1 && markerFrame >= 0 && markerFrame <= 2) {
            if (markerFrame >= 1) {
                graphics.drawImage(markerImages[1], states[markerTarget].pos[0], states[markerTarget].pos[1] - 30 - 2,
                        Graphics.HCENTER | Graphics.TOP);
            } else {
                graphics.drawImage(markerImages[markerFrame], states[markerTarget].pos[0],
                        states[markerTarget].pos[1] - 30 - markerFrame * 2, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    public void drawProgressBanner() {
        if (flashTimer <= 16 && progressCount[0] != -1) {
            int row = 0;
            // `dropCount` (the pickup banner's line count) places this banner below the pickup
            // lines.
            if (dropCount > 0) {
                row = dropCount - 1;
            }
            // the panel slides in, stays, then slides out
            int width = 0;
            // Width by `flashTimer`: frames 0 to 5 grow from 30 to 150 px, 24 px per frame. Frames
            // 6 to 12 hold 150 px. Frames 13 to 15 shrink to 110, 70 and 30 px. Frame 16 gives
            // width 0. The text centre at width − 80 moves with the panel.
            if (flashTimer <= 5) {
                width = flashTimer * 24 + 30;
            } else if (flashTimer >= 6 && flashTimer <= 12) {
                width = 150;
            } else if (flashTimer >= 13 && flashTimer <= 15) {
                width = (15 - flashTimer) * 40 + 30;
            }
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(0, 83 + row * canvas.lineHeight + (row + 1) * canvas.lineGap, width, canvas.lineHeight);
            // Boss mode uses a translucent white fill instead of black.
            if (canvas.isPaused) {
                fillAlphaRect(0xFFFFFF, 140, 0, 84 + row * canvas.lineHeight + (row + 1) * canvas.lineGap, width,
                        canvas.lineHeight + 2);
            } else {
                fillAlphaRect(0, 140, 0, 84 + row * canvas.lineHeight + (row + 1) * canvas.lineGap, width,
                        canvas.lineHeight + 2);
            }
            graphics.setColor(0xFFFFFF);
            graphics.drawString(progressLabel + "" + progressCount[0] + "/" + progressCount[1] + "", -80 + width,
                    85 + row * canvas.lineHeight + (row + 1) * canvas.lineGap + canvas.textOffset,
                    Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void drawPickupBanner() {
        // Same slide timing as the progress banner, driven by `aliveTimer`, which state 115 resets
        // to 0 when a drop is taken.
        if (aliveTimer < 16) {
            int rows = 1;
            if (dropCount > 0) {
                rows = dropCount;
            }
            int width = 0;
            if (aliveTimer <= 5) {
                width = aliveTimer * 24 + 30;
            } else if (aliveTimer >= 6 && aliveTimer <= 12) {
                width = 150;
            } else if (aliveTimer >= 13 && aliveTimer <= 15) {
                width = (15 - aliveTimer) * 40 + 30;
            }
            if (dropCount > 0) {
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(0, 62, width, canvas.lineHeight * rows + 1);
                if (canvas.isPaused) {
                    fillAlphaRect(0xFFFFFF, 140, 0, 63, width, canvas.lineHeight * rows + 2);
                } else {
                    fillAlphaRect(0, 140, 0, 63, width, canvas.lineHeight * rows + 2);
                }
            } else if (dropAmounts[0] != -1) {
                graphics.setColor(0xFFFFFF);
                graphics.drawRect(0, 62, width, canvas.lineHeight * rows + 1);
                if (canvas.isPaused) {
                    fillAlphaRect(0xFFFFFF, 140, 0, 63, width, canvas.lineHeight * rows + 2);
                } else {
                    fillAlphaRect(0, 140, 0, 63, width, canvas.lineHeight * rows + 2);
                }
            }
            graphics.setColor(0xFFFFFF);
            if (dropCount > 0) {
                if (dropCount >= 1) {
                    graphics.drawString((states[tables.autoPickIndex].dropValues[0] + " \u91d1").trim(), -80 + width,
                            62 + canvas.textOffset, Graphics.HCENTER | Graphics.TOP);
                    System.out.println("(ch[n.autoGetIdx].dropItem[0] + \u91d1).trim()=="
                            + (states[tables.autoPickIndex].dropValues[0] + " \u91d1").trim());
                }
                if (dropCount >= 2) {
                    if (states[tables.autoPickIndex].dropValues.length >= 2
                            && states[tables.autoPickIndex].dropValues[1] != -1) {
                        if (dropAmounts[0] != -1) {
                            graphics.drawString(states[tables.autoPickIndex].dropNames[0].trim() + "" + dropAmounts[0]
                                    + "/" + dropAmounts[1] + "", -80 + width,
                                    62 + canvas.lineHeight + canvas.textOffset, Graphics.HCENTER | Graphics.TOP);
                        } else {
                            graphics.drawString(states[tables.autoPickIndex].dropNames[0].trim(), -80 + width,
                                    62 + canvas.lineHeight + canvas.textOffset, Graphics.HCENTER | Graphics.TOP);
                        }
                        System.out.println("(ch[n.autoGetIdx].dropItemStr[0]).trim()=="
                                + states[tables.autoPickIndex].dropNames[0].trim());
                    }
                }
                if (dropCount >= 3) {
                    if (states[tables.autoPickIndex].dropValues.length >= 3
                            && states[tables.autoPickIndex].dropValues[2] != -1
                            && states[tables.autoPickIndex].dropNames[1] != null) {
                        graphics.drawString(states[tables.autoPickIndex].dropNames[1].trim(), -80 + width,
                                62 + canvas.lineHeight * 2 + canvas.textOffset, Graphics.HCENTER | Graphics.TOP);
                        System.out.println("ch[n.autoGetIdx].dropItemStr[1]).trim()=="
                                + states[tables.autoPickIndex].dropNames[1].trim());
                    }
                }
            } else {
                // Without auto-pickup lines, `dropText` is shown with its amounts when they are
                // set. Without amounts, the message set when an item is refused is left out.
                if (dropAmounts[0] != -1) {
                    graphics.drawString(dropText + "" + dropAmounts[0] + "/" + dropAmounts[1] + "", -80 + width,
                            64 + canvas.textOffset, Graphics.HCENTER | Graphics.TOP);
                } else if (!dropText.equals("存储空间不足")) {
                    graphics.drawString(dropText, -80 + width, 64 + canvas.textOffset, Graphics.HCENTER | Graphics.TOP);
                }
                System.out.println("dropItemStr===" + dropText);
            }
        }
    }

    public void drawQuestList() {
        // Uses `spriteImages` 8 and 9, loaded in state 123, for the soft keys.
        drawItemList(1);
        drawSoftKeys(1, spriteImages[8], spriteImages[9]);
    }

    public void drawScriptDialog() {
        // Scene 9999, set while a scripted sequence ends, draws nothing.
        if (sceneId != 9999) {
            if (sceneId == 201) {
                // The walk cycle follows `bossFrame % 4`: 0 and 2 use frame 0, 1 uses frame 1, and
                // 3 uses frame 2.
                if (bossFrame % 4 != 0 && bossFrame % 4 != 2) {
                    if (bossFrame % 4 == 1) {
                        graphics.drawImage(bossFrames[1], bossPos[0] + bossFrame * 8, bossPos[1],
                                Graphics.HCENTER | Graphics.BOTTOM);
                    } else if (bossFrame % 4 == 3) {
                        graphics.drawImage(bossFrames[2], bossPos[0] + bossFrame * 8, bossPos[1],
                                Graphics.HCENTER | Graphics.BOTTOM);
                    }
                } else {
                    graphics.drawImage(bossFrames[0], bossPos[0] + bossFrame * 8, bossPos[1],
                            Graphics.HCENTER | Graphics.BOTTOM);
                }
            } else if (sceneId == 212) {
                graphics.drawImage(bossSprite, states[0].pos[0] + 40, states[0].pos[1] + 10,
                        Graphics.HCENTER | Graphics.BOTTOM);
                graphics.drawImage(bossFrames[0], bossPos[0] + bossFrame * 8, bossPos[1],
                        Graphics.HCENTER | Graphics.BOTTOM);
            } else if (sceneId == 221) {
                if (sceneId >= 201) {
                    graphics.drawImage(bossFrames[0], bossPos[0] + bossFrame * 8, bossPos[1],
                            Graphics.HCENTER | Graphics.BOTTOM);
                }
                if (sceneId >= 214) {
                    drawBossSprite();
                }
                drawSprite(states[0].pos[0], states[0].pos[1],
                        tables.spriteBase + states[0].phase + 12 + states[0].direction * 11, false);
            } else {
                if (sceneId >= 201 && sceneId < 2000) {
                    graphics.drawImage(bossFrames[0], bossPos[0] + bossFrame * 8, bossPos[1],
                            Graphics.HCENTER | Graphics.BOTTOM);
                }
                if (sceneId >= 214 && sceneId <= 230) {
                    drawBossSprite();
                }
                // The text panel covers the bottom three text lines plus 12 px.
                canvas.drawPanel(0, GameCanvas.screenHeight - canvas.lineHeight * 3 - 12, GameCanvas.screenWidth,
                        canvas.lineHeight * 3 + 12, 2);
                graphics.setColor(0);
                // the speaker's name
                if (sceneId != 33 && (sceneId < 51 || sceneId % 2 != 1)) {
                    if (sceneId >= 50 && sceneId % 2 == 0 && sceneId != 136 && (sceneId <= 140 || sceneId >= 190)
                            && sceneId != 210 && sceneId < 2000) {
                        graphics.drawString("" + tables.labels[0] + "", 15,
                                GameCanvas.screenHeight - canvas.lineHeight * 3 - 11 + canvas.textOffset,
                                Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    graphics.drawString("\u7c73\u4e3d\u5a05\u5a1c", 15,
                            GameCanvas.screenHeight - canvas.lineHeight * 3 - 11 + canvas.textOffset,
                            Graphics.LEFT | Graphics.TOP);
                }
                graphics.setColor(0xFFFFFF);
                for (int line = 0; line < 2; line++) {
                    if (canvas.chatPage * 2 + line <= canvas.chatLines.length - 1) {
                        graphics.drawString(canvas.chatLines[canvas.chatPage * 2 + line].trim(), 10,
                                GameCanvas.screenHeight - 45 + line * canvas.lineHeight + canvas.textOffset,
                                Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
    }

    public void drawEndingText() {
        // Ending scenes 2027 and 2028 show two centred lines on black, 16 px apart, placed below
        // `posY`.
        canvas.fillColorRect(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        graphics.setColor(0xFFFFFF);
        if (sceneId == 2027) {
            graphics.drawString("\u4e0d\u662f\u2026\u2026\u73b0\u5728\u7684\u9f99\u738b", GameCanvas.screenWidth / 2,
                    posY + 90 + canvas.textOffset, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u7edd\u5bf9\u4e0d\u662f\u4ee5\u524d\u7684\u9f99\u738b\u2026\u2026",
                    GameCanvas.screenWidth / 2, posY + 106 + canvas.textOffset, Graphics.HCENTER | Graphics.TOP);
        } else if (sceneId == 2028) {
            graphics.drawString("\u628a\u8fd9\u4e2a\u53ef\u6015\u7684\u4e8b\u60c5", GameCanvas.screenWidth / 2,
                    posY + 90 + canvas.textOffset, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("\u544a\u8bc9\u5927\u5bb6\u2026\u2026", GameCanvas.screenWidth / 2,
                    posY + 106 + canvas.textOffset, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void drawBossSprite() {
        graphics.drawImage(bossSprite, states[0].pos[0] + 40, states[0].pos[1] + 10, Graphics.HCENTER | Graphics.BOTTOM);
    }
}
