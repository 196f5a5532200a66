/*
 * Runs each frame of map play and of the scripted boss event: render advances the banner, icon and
 * fight timers, draws the map, actors and overlays, runs monster AI and targeting, and then hands
 * control to runCommand, which executes the one command held in pendingCommand. Commands arrive
 * through queueCommand, and 999 in pendingCommand means none is waiting; most handlers change
 * state, load or release images and then put 999 back. A player attack or skill starts in command
 * 111 or 113, which set the action and its last step. drawPlayerAction and updatePlayerAction then
 * apply damage through applySkillDamage or applyAreaDamage at fixed animation steps. All methods
 * share the actors array, GameState's static tables and the canvas, and they reuse scratch fields
 * such as drawX, rowCount, cellIndex, effect and levelSelect, so a value in one of those only
 * holds within the block that sets it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scene for map play and the boss script. render runs one frame, and runCommand runs the
 * command waiting in pendingCommand. Actor 0 is the player, and the other actors start at index 1. In
 * the fight drawn as a multi-part body (canvas.bossFightOn with bossForm 1), actor 1 is the
 * boss.
 */
public final class BossScene extends GameMenu {
    /**
     * Three recolored walker frames built when script step 200 turns into 201. drawBossEvent picks
     * one by bossFrame % 4, and command 143 drops them when the script ends.
     */
    private Image[] bossFrames;
    /**
     * Image loaded from /img/mon/33_0 when step 211 turns into 212; it is drawn 40 px right of and
     * 10 px below the player by drawBossEvent and drawBossSprite, and nulled by command 143.
     */
    private Image bossSprite;
    /**
     * Type of the actor drawActors is drawing at the moment. It selects the frameTable rows and
     * the block of 20 images in monsterImages that belongs to that type.
     */
    private short monsterType = 0;
    /**
     * Frame number read from frameTable for the actor being drawn; added to monsterType * 20 to
     * give spriteIndex.
     */
    private short monsterFrame = 0;
    /**
     * Facing that directionTo returns for the monster being checked in updateMonsterAi; it is then
     * handed to the attack, turn or chase code for that monster.
     */
    private short faceDir = 0;
    // aggro range and reach per monster range class
    private short[] aggroRanges = {64, 48, 80, 56, 32};
    /**
     * Shared six-frame tick used both by the player's status icon and by the status icons drawn
     * over monsters in drawActors.
     */
    private short iconTick = 0;
    /**
     * Banner text set by command 115 for the latest pickup: the gold amount, the item name or the
     * fixed text shown when tryAddItem fails. The pickup banner uses it when pickupLines is 0 or
     * less.
     */
    private String dropText;
    /**
     * Walker position in the boss script. x starts as the remainder left after bossFrameMax steps
     * of 8 px have been taken off, so the walker ends exactly at the x chosen in step 200.
     */
    private int[] bossPos;
    /**
     * Walk step of the scripted walker. render raises it once per frame in step 201, and
     * drawBossEvent places the walker 8 px further right for each step.
     */
    private int bossFrame = 0;
    /**
     * Number of 8 px steps the scripted walker takes in step 201; set to its target x divided by
     * 8.
     */
    private int bossFrameMax = 0;
    /**
     * Frame counter for script step 212, reset when step 211 begins it; render queues 135 once it
     * reaches 10.
     */
    private int waitTimer = 0;
    /**
     * Reset for every monster in updateMonsterAi and set when the player lies in one of that
     * monster's four reach strips.
     */
    private boolean inAttackRange = false;
    /**
     * Set by commands 145 and 147. Once set, updateMonsterAi no longer queues 145 when the boss
     * comes on screen.
     */
    private boolean bossTriggered = false;
    /**
     * Marks that step 221's player animation has already played once; step 220 clears it, and the
     * second finish is what queues 135.
     */
    private boolean bossPhaseFlag = false;

    /**
     * @param canvas 渲染容器
     * @param x      x坐标
     * @param y      y坐标
     */
    public BossScene(GameCanvas canvas, int x, int y) {
        // The scene draws through this canvas, and originX and originY offset the skill effect
        // positions used outside boss fights and the text lines of script steps 2027 and 2028.
        this.canvas = canvas;
        this.originX = x;
        this.originY = y;
    }

    /**
     * Runs one frame in a fixed order: script animation, timeout follow-ups, fight timers, the map
     * and its overlays, then either the state's screen or the exit check with monster AI and
     * targeting, then runCommand, movement, player actions, and last the pending and alert
     * handling. Each block reads values that an earlier block may have set in the same frame, so
     * changing the order changes which frame a change shows up in.
     */
    public final void render(Graphics g) {
        // The helper draw methods use this field rather than a parameter, so it must be set before
        // any of them runs in this frame.
        this.graphics = g;
        updateTimers();
        System.out.println(new StringBuffer().append("GFeild_gFlag===").append(state).toString());
        // State 201 plays the scripted event. Each scriptStep step animates until done and then
        // queues the next command. 201 walks the boss in, 212 holds for 10 frames, 221 plays the
        // player's animation, and 2022 scrolls scriptLine up to scriptLastLine.
        if (state == 201) {
            if (scriptStep == 201) {
                if (bossFrame < bossFrameMax) {
                    bossFrame++;
                } else {
                    // bossFrame stays at bossFrameMax once the walk is done, so 135 is queued
                    // again on every frame until command 135 changes scriptStep.
                    queueCommand(135, false);
                }
            } else if (scriptStep == 212) {
                // Step 212 only waits. waitTimer goes from 0 to 10 over ten frames, and 135 is
                // queued from the eleventh frame on, while drawBossEvent keeps the boss sprite and
                // the walker on screen.
                if (waitTimer < 10) {
                    waitTimer++;
                } else {
                    queueCommand(135, false);
                }
            } else if (scriptStep == 221) {
                // lastActionStep is 1 here, set by step 220. The steps run 0 and 1, then
                // actionStep returns to -1 and bossPhaseFlag is set; the steps run -1, 0 and 1
                // again, and only this second finish resets actionStep to 0 and queues 135.
                if (actors[0].actionStep < actors[0].lastActionStep) {
                    actors[0].actionStep++;
                } else if (!bossPhaseFlag) {
                    actors[0].actionStep = -1;
                    bossPhaseFlag = true;
                } else {
                    actors[0].actionStep = 0;
                    queueCommand(135, false);
                }
            } else if (scriptStep == 2022) {
                // scriptLine rises by one per frame, and in this step drawTileWipe below is fed
                // scriptLine, so the wipe advances one step each frame. At scriptLastLine command
                // 147 restarts the map's script at its later step.
                if (scriptLine < scriptLastLine) {
                    scriptLine++;
                } else {
                    queueCommand(147, false);
                }
            }
        }
        if (!canvas.pauseRequested) {
            // alertTimer counts to 20 after a handler zeroes it, then is held at 99. From then on
            // each frame queues the follow-up for the current state, but only while pendingCommand is
            // 999, the value handlers leave once their command is done. A command already waiting
            // is therefore not overwritten.
            if (alertTimer < 20) {
                alertTimer++;
            } else {
                alertTimer = 99;
                if (pendingCommand == 999) {
                    // States 7 and 162 show the quest panel. The timeout closes it through 127
                    // only when frame has been switched to 500, which is the frame that draws an
                    // alert over the panel.
                    if (state == 7 || state == 162) {
                        if (frame == 500) {
                            queueCommand(127, false);
                        }
                    } else if (state == 139) {
                        queueCommand(905, false);
                    } else if (state == 9) {
                        // State 9 draws the help screen. Command 149 puts back whichever of
                        // savedState, savedFrame and savedCommand holds a value other than 999.
                        queueCommand(149, false);
                    } else if (state == 138) {
                        GameState.returnToSavePoint = true;
                        canvas.beginLoading();
                        queueCommand(139, false);
                    } else if (state == 135) {
                        // State 135 ends through 121, which drops canvas.textLines and returns to
                        // play.
                        queueCommand(121, false);
                    }
                }
            }
        }
        if (!canvas.pauseRequested && (state == playState || state == 202)) {
            // bossActionTimer counts only while bossForm is 1 and is otherwise forced to 99.
            // findTarget zeroes it when the player loses the target, and reaching 45 makes the
            // boss act further down.
            if (canvas.bossForm == 1 && bossActionTimer < 45) {
                bossActionTimer++;
            } else {
                bossActionTimer = 99;
            }
            // pickupBannerTimer times the pickup banner. It is drawn below 16, and at 20 it clears
            // pickupCount once and parks at 99. The pickup handler restarts it from 0.
            if (pickupBannerTimer < 20) {
                pickupBannerTimer++;
            } else if (pickupBannerTimer == 20) {
                pickupBannerTimer = 99;
                pickupCount[1] = -1;
                pickupCount[0] = -1;
            }
            // progressBannerTimer times the quest progress banner the same way; the banner is drawn
            // while the value is 16 or less.
            if (progressBannerTimer < 20) {
                progressBannerTimer++;
            } else {
                progressBannerTimer = 99;
            }
            // iconTick cycles 0 to 5. Divided by 2 it gives 0, 0, 1, 1, 2, 2 for three-frame
            // icons; divided by 3 it gives 0, 0, 0, 1, 1, 1 for two-frame bobbing.
            if (iconTick < 5) {
                iconTick++;
            } else {
                iconTick = 0;
            }
            // bonusTick is parked at 99 by command 117 or after 20 frames. While it stays at 99
            // this else branch runs on every frame of these states and calls releaseQuestData each
            // time; command 149 also tests for 99 before it releases the quest data.
            if (bonusTick < 20) {
                bonusTick++;
            } else {
                bonusTick = 99;
                releaseQuestData();
            }
            // bossEffectFrame climbs to bossEffectLastFrame and selects the frame of the boss skill effect.
            if (bossEffectFrame < bossEffectLastFrame) {
                bossEffectFrame++;
            }
        }
        if (!canvas.pauseRequested && state == 168) {
            // State 168 lasts while fightStartTimer goes from 0, set by command 141, up to 11.
            // Command 142 then returns to play.
            if (fightStartTimer <= 10) {
                fightStartTimer++;
            } else {
                queueCommand(142, false);
            }
        }
        if (state == startState) {
            // The first frame in startState queues command 1, which loads the map and sets
            // playState directly. The map drawing in the else branch is skipped on that frame.
            queueCommand(1, false);
        } else if (state != startState) {
            if (state == 202) {
                // State 202 draws the map and queues 133 on each frame; 133 loads the emote images
                // and moves to state 201, so the script takes over on the next frame.
                queueCommand(133, false);
            }
            // Each call paints over the ones before it. sortActorsByY has to run before
            // drawActors, because drawActors walks drawOrder to decide which actor overlaps which.
            drawBackground();
            drawUpperTiles();
            sortActorsByY();
            drawActors();
            // status effect icon over the player
            if (state == playState) {
                // Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER, so each icon's bottom center
                // sits the given distance above the player. The alternating offsets make it bob
                // with iconTick.
                if (actors[0].statusType == 0) {
                    // With statusType 0, iconTick 0 and 1 draw statusEffectImages[3] 45 px up, 2
                    // and 3 draw the same image 40 px up, and 4 and 5 switch to
                    // statusEffectImages[4] at 38 px. This gives a three-frame cycle that repeats
                    // every six frames.
                    if (iconTick / 2 == 0) {
                        graphics.drawImage(statusEffectImages[3], actors[0].position[0], actors[0].position[1] - 45, 33);
                    } else if (iconTick / 2 == 1) {
                        graphics.drawImage(statusEffectImages[3], actors[0].position[0], actors[0].position[1] - 40, 33);
                    } else {
                        graphics.drawImage(statusEffectImages[4], actors[0].position[0], actors[0].position[1] - 38, 33);
                    }
                } else if (actors[0].statusType == 1) {
                    if (iconTick / 3 == 0) {
                        graphics.drawImage(statusEffectImages[5], actors[0].position[0], actors[0].position[1] - 43, 33);
                    } else {
                        graphics.drawImage(statusEffectImages[6], actors[0].position[0], actors[0].position[1] - 38, 33);
                    }
                } else if (actors[0].statusType == 2) {
                    if (iconTick / 3 == 0) {
                        graphics.drawImage(statusEffectImages[0], actors[0].position[0], actors[0].position[1] - 43, 33);
                    } else {
                        graphics.drawImage(statusEffectImages[0], actors[0].position[0], actors[0].position[1] - 38, 33);
                    }
                } else if (actors[0].statusType == 3) {
                    if (iconTick / 3 == 0) {
                        graphics.drawImage(statusEffectImages[7], actors[0].position[0], actors[0].position[1] - 38, 33);
                    } else {
                        graphics.drawImage(statusEffectImages[8], actors[0].position[0], actors[0].position[1] - 38, 33);
                    }
                }
            }
            drawStatusBar();
            // drawActors skips the player during skill 11, so the body is drawn here, after
            // the status bar. Steps 0 and 1 show the player standing, 3 and 4 show frame 282, and
            // 5 and up show 278 + actionStep (5 gives 283). Step 2 draws nothing.
            if (actors[0].action == 1006 && GameState.currentSkill == 11) {
                if (actors[0].actionStep != 0 && actors[0].actionStep != 1) {
                    if (actors[0].actionStep >= 3) {
                        if (actors[0].actionStep != 3 && actors[0].actionStep != 4) {
                            if (actors[0].actionStep >= 5) {
                                drawSpriteFrames(actors[0].position[0] + 40, actors[0].position[1] + 35, 278 + actors[0].actionStep);
                            }
                        } else {
                            drawSpriteFrames(actors[0].position[0] + 40, actors[0].position[1] + 35, 282);
                        }
                    }
                } else {
                    drawShadow(actors[0].position[0], actors[0].position[1] + 3);
                    drawSpriteFrames(actors[0].position[0], actors[0].position[1], GameState.playerSpriteBase + actors[0].facing * 3);
                }
            }
            if (state == playState) {
                drawDamageNumbers();
            }
            // animPhase 0 draws markerImages[0] 30 px up, while 1 and 2 draw markerImages[1] 32 px up.
            // Anchor 17 is TOP | HCENTER.
            if (markedActor != -1 && animPhase >= 0 && animPhase <= 2) {
                if (animPhase >= 1) {
                    graphics.drawImage(markerImages[1], actors[markedActor].position[0], actors[markedActor].position[1] - 30 - 2, 17);
                } else {
                    graphics.drawImage(markerImages[animPhase], actors[markedActor].position[0], actors[markedActor].position[1] - 30 - (animPhase << 1), 17);
                }
            }
            if (state == 159) {
                // State 159 is the wipe started by command 899, which sets wipeStep to -1. Script
                // step 2022 reuses the same wipe with scriptLine as its step counter.
                drawTileWipe(wipeStep);
            } else if (state == 201 && scriptStep == 2022) {
                drawTileWipe(scriptLine);
            }
            drawStatusPanel(1);
            // This banner sits under the pickup banner: with pickupLines 2 it takes line 1, at y 83
            // + lineHeight + 2 * rowGap. Width grows 30, 54, ... 150 over ticks 0 to 5, holds
            // 150 through 12, then shrinks to 110, 70 and 30 over 13 to 15.
            if (progressBannerTimer <= 16 && questProgress[0] != -1) {
                int line = 0;
                if (pickupLines > 0) {
                    line = pickupLines - 1;
                }
                int width = 0;
                if (progressBannerTimer <= 5) {
                    // With progressBannerTimer 3 the width is 3 * 24 + 30 = 102. A timer of 16
                    // falls in no branch, so on that last drawn frame the box is 0 wide.
                    width = progressBannerTimer * 24 + 30;
                } else if (progressBannerTimer >= 6 && progressBannerTimer <= 12) {
                    width = 150;
                } else if (progressBannerTimer >= 13 && progressBannerTimer <= 15) {
                    width = (15 - progressBannerTimer) * 40 + 30;
                }
                graphics.setColor(0xffffff);
                graphics.drawRect(0, 83 + line * canvas.lineHeight + (line + 1) * canvas.rowGap, width, canvas.lineHeight + 2);
                // fillRect gets 0xffffff as its first argument during bossFightOn fights and 0
                // otherwise. The outline and the text that follows are set to white in both cases.
                if (canvas.bossFightOn) {
                    fillRect(0xffffff, 0, 84 + line * canvas.lineHeight + (line + 1) * canvas.rowGap, width, canvas.lineHeight);
                } else {
                    fillRect(0, 0, 84 + line * canvas.lineHeight + (line + 1) * canvas.rowGap, width, canvas.lineHeight);
                }
                graphics.setColor(0xffffff);
                // The text x is width - 73 with a TOP | HCENTER anchor, so the label slides in
                // with the box: at width 30 its center sits at -43, off the left edge, and at the
                // full width of 150 it sits at 77.
                graphics.drawString(new StringBuffer().append(questProgressName).append("(").append(questProgress[0]).append("/")
                        .append(questProgress[1]).append(")").toString(), width - 73,
                        85 + line * canvas.lineHeight + (line + 1) * canvas.rowGap, 17);
            }
            // picked-up item banner
            if (pickupBannerTimer < 16) {
                // The pickup banner draws one line per pickupLines, or a single line when
                // pickupLines is 0 or -1. Its box starts at y 62, just above the progress banner,
                // and uses the same width curve over the same ticks.
                int lines = 1;
                if (pickupLines > 0) {
                    lines = pickupLines;
                }
                int width = 0;
                if (pickupBannerTimer <= 5) {
                    width = pickupBannerTimer * 24 + 30;
                } else if (pickupBannerTimer >= 6 && pickupBannerTimer <= 12) {
                    width = 150;
                } else if (pickupBannerTimer >= 13 && pickupBannerTimer <= 15) {
                    width = (15 - pickupBannerTimer) * 40 + 30;
                }
                graphics.setColor(0xffffff);
                graphics.drawRect(0, 62, width, canvas.lineHeight * lines + 1);
                if (canvas.bossFightOn) {
                    fillRect(0xffffff, 0, 63, width, canvas.lineHeight * lines);
                } else {
                    fillRect(0, 0, 63, width, canvas.lineHeight * lines + 2);
                }
                graphics.setColor(0xffffff);
                // A positive pickupLines draws from the drop of actor shownDropActor: gold on the
                // first line, then up to two item names. Otherwise the single line shows dropText,
                // which command 115 builds for the latest pickup.
                if (pickupLines > 0) {
                    if (pickupLines >= 1) {
                        graphics.drawString(new StringBuffer().append(actors[GameState.shownDropActor].dropValues[0]).append(" 金").toString()
                                .trim(), width - 80, 62, 17);
                        System.out.println(new StringBuffer().append("(ch[n.autoGetIdx].dropItem[0] + 金).trim()==")
                                .append(new StringBuffer().append(actors[GameState.shownDropActor].dropValues[0]).append(" 金").toString().trim())
                                .toString());
                    }
                    // The second line needs a second drop value other than -1. It shows
                    // dropNames[0], followed by a (count/total) pair whenever pickupCount[0] is
                    // not -1.
                    if (pickupLines >= 2 && actors[GameState.shownDropActor].dropValues.length >= 2 && actors[GameState.shownDropActor].dropValues[1] != -1) {
                        if (pickupCount[0] != -1) {
                            graphics.drawString(new StringBuffer().append(actors[GameState.shownDropActor].dropNames[0].trim()).append("(")
                                    .append(pickupCount[0]).append("/").append(pickupCount[1]).append(")").toString(), width - 80,
                                    62 + canvas.lineHeight, 17);
                        } else {
                            graphics.drawString(actors[GameState.shownDropActor].dropNames[0].trim(), width - 80, 62 + canvas.lineHeight, 17);
                        }
                        System.out.println(new StringBuffer().append("(ch[n.autoGetIdx].dropItemStr[0]).trim()==")
                                .append(actors[GameState.shownDropActor].dropNames[0].trim()).toString());
                    }
                    // The third line also needs a non-null dropNames[1], and is drawn two line
                    // heights below y 62.
                    if (pickupLines >= 3 && actors[GameState.shownDropActor].dropValues.length >= 3 && actors[GameState.shownDropActor].dropValues[2] != -1
                            && actors[GameState.shownDropActor].dropNames[1] != null) {
                        graphics.drawString(actors[GameState.shownDropActor].dropNames[1].trim(), width - 80, 62 + (canvas.lineHeight << 1), 17);
                    }
                } else {
                    // Single-line form at y 64: dropText alone, or dropText with the (count/total)
                    // pair while pickupCount[0] is not -1.
                    if (pickupCount[0] != -1) {
                        graphics.drawString(new StringBuffer().append(dropText).append("(").append(pickupCount[0]).append("/")
                                .append(pickupCount[1]).append(")").toString(), width - 80, 64, 17);
                    } else {
                        graphics.drawString(dropText, width - 80, 64, 17);
                    }
                    System.out.println(new StringBuffer().append("dropItemStr===").append(dropText).toString());
                }
            }
            drawTeleportPrompt();
            drawMpHint();
            if (state == playState) {
                drawMapNameBanner();
            }
        }
        // Outside states 102 and 202 the overlay for the state is drawn. Those two states run the
        // exit check, monster AI, targeting and steering in the else branch instead, unless the
        // pause menu holds play.
        if (state != playState && state != 202) {
            if (state == 201) {
                if (scriptStep != 2027 && scriptStep != 2028) {
                    if (scriptStep != 2022) {
                        drawBossEvent();
                    }
                } else {
                    canvas.fillRectColor(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    graphics.setColor(0xffffff);
                    if (scriptStep == 2027) {
                        graphics.drawString("不是……现在的龙王", GameCanvas.screenWidth / 2, originY + 90, 17);
                        graphics.drawString("绝对不是以前的龙王……", GameCanvas.screenWidth / 2, originY + 106, 17);
                    } else if (scriptStep == 2028) {
                        graphics.drawString("把这个可怕的事情", GameCanvas.screenWidth / 2, originY + 90, 17);
                        graphics.drawString("告诉大家……", GameCanvas.screenWidth / 2, originY + 106, 17);
                    }
                }
                // The 2021 step of command 135 turns keysEnabled off. While state stays 201, it is
                // turned back on here on every frame.
                if (!keysEnabled) {
                    keysEnabled = true;
                }
            } else if (state != 7 && state != 162) {
                if (state != 114 && state != 134) {
                    if (state != 135 && state != 136 && state != 138 && state != 139) {
                        if (state == 8) {
                            drawDoorShop();
                        } else if (state == 157) {
                            drawBuyConfirm();
                        } else if (state == 140) {
                            drawWorldMap();
                        } else if (state == 141) {
                            drawAreaMap();
                        } else if (state == 9) {
                            drawHelpScreen();
                        } else if (state == 161) {
                            drawQuestList(9);
                        } else if (state == 300) {
                            drawAlert();
                        }
                    } else {
                        drawAlert();
                    }
                } else {
                    drawQuestChat();
                }
            } else if (frame != 7 && frame != 162) {
                if (frame == 500) {
                    drawAlert();
                }
            } else {
                drawQuestPanel(1);
                drawSoftKeys(1, questImages[8], questImages[9]);
            }
        } else if (!canvas.pauseRequested) {
            // Standing in the 20 px square at basePos + exitPos marks the map clear and queues
            // 900. exitPos[0] of -1 means there is no exit. The pendingCommand test keeps this from
            // queueing over another command.
            if (exitPos[0] != -1 && pendingCommand == 999 && actors[0].position[0] >= basePos[0] + exitPos[0]
                    && actors[0].position[0] <= basePos[0] + exitPos[0] + 20 && actors[0].position[1] >= basePos[1] + exitPos[1]
                    && actors[0].position[1] <= basePos[1] + exitPos[1] + 20) {
                GameState.exitReached = true;
                queueCommand(900, false);
            }
            // updateMonsterAi sets monster actions and targetActors[1] first; findTarget then sets
            // targetActors[0] and dropActor from the same positions, and stepActors runs after
            // both.
            updateMonsterAi();
            findTarget();
            stepActors(true, true, false);
            // The trigger is a square of side eventHeight at basePos offset by (eventX,
            // eventY). Entering it starts the event, and clearing eventArmed makes it fire only
            // once.
            if (eventArmed) {
                // cellIndex, effect, drawX and rowCount are scratch fields shared with findTarget,
                // command 111 and drawActors. Here they hold the trigger square's corner and size,
                // and only for this test.
                cellIndex = basePos[0] + eventX;
                effect = basePos[1] + eventY;
                drawX = eventWidth;
                rowCount = eventHeight;
                if (actors[0].position[0] >= cellIndex && actors[0].position[0] <= cellIndex + rowCount && actors[0].position[1] >= effect
                        && actors[0].position[1] <= effect + rowCount) {
                    // fireEvent takes the value armEventSquare returns here, while command 1 calls
                    // armEventSquare on each map load and ignores its result.
                    fireEvent(armEventSquare());
                    eventArmed = false;
                }
            }
        }
        // runCommand comes after the exit check and the AI, so a command they queue runs in this
        // same frame. For example, 900 queued on the exit square becomes 901 here, and enterMap
        // follows on the next frame.
        runCommand();
        if (!canvas.pauseRequested) {
            // Only actors 1 to actorCounts[0] move, and none do while bossFightOn is set with a
            // bossForm other than 0.
            if (state == playState && GameState.actorCounts != null) {
                updateIdleMonsters();
                if (!canvas.bossFightOn || canvas.bossFightOn && canvas.bossForm == 0) {
                    for (int i = 1; i < GameState.actorCounts[0] + 1; i++) {
                        if (actors[i].lifeState == 0) {
                            if (actors[i].action == walkAction) {
                                // A chasing monster (1002) whose path is blocked is reset.
                                // Otherwise it steps only on odd actionStep values.
                                canMove = isPathClear(i);
                                if (canMove) {
                                    if (actors[i].actionStep % 2 == 1) {
                                        // facing uses the same codes as directionTo and the
                                        // player's attack boxes: 0 toward smaller x, 2 toward
                                        // larger x, 3 toward smaller y, 1 toward larger y. That is
                                        // why code 3 calls moveActorUp.
                                        if (actors[i].facing == 3) {
                                            moveActorUp(i, -1, false);
                                        } else if (actors[i].facing == 0) {
                                            moveActorLeft(i, -1, false);
                                        } else if (actors[i].facing == 1) {
                                            moveActorDown(i, -1, false, false);
                                        } else if (actors[i].facing == 2) {
                                            moveActorRight(i, -1, false, false);
                                        }
                                    }
                                } else {
                                    resetEntity(i);
                                }
                            }
                        }
                    }
                }
                // Player actions are checked after monster movement, so an attack or skill that
                // ends here leaves the player idle before processPending and the target marker
                // update run.
                updatePlayerAction();
                // The boss acts every 45 frames while the player has no target and it still
                // stands (lifeState 0). The command is offset by 4, matching the bossSkill values 4
                // to 6 handled by the damage and drawing code.
                if (bossActionTimer == 45 && actors[1].lifeState == 0) {
                    bossActionTimer = 0;
                    randomRoll = canvas.randomInt(3);
                    startBossAttack(randomRoll + 4);
                }
            }
        } else {
            // While the pause menu is open, monster movement, player action endings and boss
            // attacks are all skipped, and the menu box and its rows are drawn over the frame.
            drawPauseMenuBox();
            drawPauseMenuRows();
        }
        // setScreen clears playStarted before it creates each field or village screen, so this runs
        // once per screen, and it is deferred while command 145 waits.
        if (state == playState && !canvas.playStarted && pendingCommand != 145) {
            canvas.playStarted = true;
            keysEnabled = true;
        }
        // processPending, clearPendingFlag and updateTargetMarker run on every frame, paused or
        // not; only showAlert is held back under pause.
        processPending();
        clearPendingFlag();
        updateTargetMarker();
        if (!canvas.pauseRequested) {
            showAlert();
        }
    }

    /**
     * Loads dialog for script step scriptLine. levelCode is (worldIndex + 1) * 100 + mapIndex.
     * The twelve boss maps map to script_chat_boss_0 to _11, and any other code reads line
     * scriptLine of script_chat.txt.
     */
    private void loadScriptText(int levelCode) {
        int scriptIndex = -1;
        // worldIndex 4 with mapIndex 14 gives levelCode 514, which selects index 3 and so
        // script_chat_boss_3.txt, read at line scriptLine.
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
            scriptIndex = 6;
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
        if (scriptIndex == -1) {
            // The plain file goes through readTextLine and setTextArray with 2 and 3, while the
            // boss files go through layoutScrollText with 176. drawBossEvent pages
            // canvas.wrappedLines two lines at a time by scrollPage.
            canvas.setTextArray(canvas.readTextLine("/data/script_chat.txt", scriptLine), 2, 3);
            return;
        }
        canvas.layoutScrollText(scriptLine, new StringBuffer().append("/data/script_chat_boss_").append(scriptIndex).append(".txt").toString(), 176);
    }

    /**
     * Runs the command in pendingCommand, one per frame. Every branch returns; most end with
     * queueCommand(999, true) and a few set pendingCommand to 999 directly. Values not listed do
     * nothing.
     */
    private void runCommand() {
        if (pendingCommand == 1) {
            // Command 1 loads in steps reported through drawProgress 1 to 9. restoringSave chooses
            // restoring the saved position over a fresh setup. GameState.actorKinds[0] 5, 29 and 35 skip
            // loadMonsterTables and the level increment below.
            canvas.drawProgress(1);
            // restoringSave is cleared once it has been used, so only the first load after a
            // restore takes the saved position. Every other load builds the actors fresh and runs
            // syncStats, initStats and finishStats in that order.
            if (canvas.restoringSave) {
                canvas.drawProgress(2);
                loadSavedPosition(0);
                canvas.drawProgress(3);
                canvas.restoringSave = false;
            } else {
                canvas.drawProgress(2);
                loadFieldActors(0);
                syncStats();
                initStats();
                canvas.drawProgress(3);
                finishStats();
                if (GameState.actorKinds[0] != 5 && GameState.actorKinds[0] != 29 && GameState.actorKinds[0] != 35) {
                    loadMonsterTables();
                }
            }
            canvas.drawProgress(4);
            refreshEquipImages();
            // Images 0 to 9 are the y_ digits, 10 to 19 the r_ digits, and 20 is r_10. drawNumber
            // picks a set with imageOffset 0 or 10, and drawDamageNumbers uses index 20 for a player
            // value of 0 or less.
            digitImages = new Image[21];
            for (int i = 0; i < 10; i++) {
                digitImages[i] = canvas.loadImage(new StringBuffer().append("/img/no/y_").append(i).toString());
            }
            for (int i = 10; i < 20; i++) {
                digitImages[i] = canvas.loadImage(new StringBuffer().append("/img/no/r_").append(i - 10).toString());
            }
            digitImages[20] = canvas.loadImage("/img/no/r_10");
            canvas.drawProgress(5);
            loadFieldImages();
            // questRefreshPending is read here and cleared a few steps later, so the quest status
            // refresh runs at most once per load.
            if (GameState.questRefreshPending) {
                refreshQuestStatus();
            }
            canvas.drawProgress(6);
            // The value returned by armEventSquare is ignored here; render passes the result of
            // its own call to fireEvent when the trigger square is entered.
            armEventSquare();
            mapNameTimer = 0;
            canvas.hasPendingAction = false;
            GameState.isPause = false;
            GameState.questRefreshPending = false;
            canvas.drawProgress(7);
            canvas.dialogIndex = 99;
            wipeImages = null;
            canvas.endLoading();
            // returnToSavePoint, which render sets before the revive in state 138, is cleared here
            // once the map has been loaded.
            GameState.returnToSavePoint = false;
            GameState.purchasePending = false;
            canvas.drawProgress(8);
            // mapJustEntered limits this branch to the first load after entering a map while a
            // fight is on; it is cleared at the end of command 1 in every case. bossForm 0 sets up
            // a fresh fight through loadBossFight.
            if (canvas.mapJustEntered && canvas.bossFightOn) {
                if (canvas.bossForm == 1) {
                    // A fight under way goes on: its form steps up here, as the arena's 141 does,
                    // so the arena square is not armed again.
                    canvas.mapJustEntered = false;
                    eventArmed = false;
                    if (GameState.actorKinds[0] != 5 && GameState.actorKinds[0] != 29 && GameState.actorKinds[0] != 35) {
                        GameState.actorKinds[0] = (short) (GameState.actorKinds[0] + 1);
                    }
                    loadBossImages();
                } else if (canvas.bossForm == 0) {
                    loadBossFight();
                }
            }
            canvas.drawProgress(9);
            canvas.loadingStep = 99;
            loadMapImage();
            canvas.playStageMusic();
            canvas.mapJustEntered = false;
            // The state is set directly here, not queued, and pendingCommand returns to 999 without
            // queueCommand.
            state = playState;
            if (!keysEnabled) {
                keysEnabled = true;
            }
            pendingCommand = 999;
            return;
        }
        if (pendingCommand == 3) {
            // lastSound codes 1 to 14, 23, 24, 89 and 90 are cleared before the reload; other
            // codes are kept.
            if (lastSound >= 1 && lastSound <= 14 || lastSound == 23 || lastSound == 24 || lastSound == 89
                    || lastSound == 90) {
                lastSound = -1;
            }
            returnToTitle();
            return;
        }
        if (pendingCommand == 899) {
            // The same wipe image load and sound 24 also start the scripted wipe of step 2021 in
            // command 135.
            loadWipeImage();
            // wipeStep -1 feeds drawTileWipe, which render calls in state 159.
            wipeStep = -1;
            playSound(24, false);
            state = 159;
            queueCommand(999, false);
            return;
        }
        if (pendingCommand == 900) {
            // 900 only steps to 901 and returns, so enterMap runs one frame after the exit square
            // is reached, and the frame in between is drawn as usual.
            pendingCommand++;
            return;
        }
        if (pendingCommand == 901) {
            // Audio stops before enterMap. pendingCommand is set to 999 directly, as commands 1,
            // 139, 143, 145 and 147 also do, rather than through queueCommand.
            canvas.stopAudio();
            enterMap();
            pendingCommand = 999;
            return;
        }
        if (pendingCommand == 902) {
            // 902 opens the buy confirmation in state 157 with option 0 selected; render draws it
            // with drawBuyConfirm.
            effectImage = null;
            confirmIndex = 0;
            state = 157;
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 903) {
            effectImage = null;
            alertId = 23;
            canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
            alertTimer = 0;
            state = 139;
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 905) {
            // 905 is the end of that timeout: the purchase flag is cleared, the effect image
            // dropped and play resumed.
            GameState.purchasePending = false;
            effectImage = null;
            state = playState;
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 907) {
            // Unlike command 3, this list leaves code 23 alone, and audio stops only when
            // lastSound held one of the listed codes.
            if (lastSound >= 1 && lastSound <= 14 || lastSound == 24 || lastSound == 89 || lastSound == 90) {
                lastSound = -1;
                canvas.stopAudio();
            }
            // The world map opens on the current world and map. readIntRow reads six ints from row
            // shownArea of that world's map file, and the area's name comes from line shownArea of
            // the world's map_name.txt.
            shownWorld = GameState.worldIndex;
            shownArea = GameState.mapIndex;
            stepDelay = 0;
            areaInfo = new int[6];
            areaInfo = canvas.readIntRow(new StringBuffer().append("/data/map/world_map_").append(shownWorld).append(".txt").toString(), 6, shownArea);
            for (int i = 0; i < areaInfo.length; i++) {
                System.out.println(new StringBuffer().append("3333wPos[").append(i).append("]===").append(areaInfo[i])
                        .toString());
            }
            canvas.setTextArray(canvas.readTextLine(new StringBuffer().append("/data/map/a").append(shownWorld).append("/map_name.txt").toString(), shownArea), 1,
                    3);
            loadWorldMapImages();
            state = 140;
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 913) {
            // 913 moves the world map selection by commandKey and leaves state at 140.
            moveWorldMap(commandKey);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 915) {
            // 915 closes the world map: its images and areaInfo are dropped before play resumes.
            worldMapImages = null;
            areaInfo = null;
            state = playState;
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 111) {
            // turn the player toward the current target before attacking
            short target = -1;
            // The player's own target, targetActors[0], is preferred over the monster attacking the
            // player, targetActors[1].
            if (GameState.targetActors[0] != -1 || GameState.targetActors[1] != -1) {
                drawX = actors[0].position[0];
                rowCount = actors[0].position[1];
                if (GameState.targetActors[0] != -1) {
                    target = GameState.targetActors[0];
                } else if (GameState.targetActors[1] != -1) {
                    target = GameState.targetActors[1];
                }
                if (target != -1) {
                    cellIndex = actors[target].position[0];
                    effect = actors[target].position[1];
                    // Each facing box is 50 px deep in that direction and 16 px to either side.
                    // The first box holding the target sets facing; a target outside all four
                    // leaves the facing unchanged.
                    if (cellIndex >= drawX - 50 && cellIndex <= drawX && effect >= rowCount - 16 && effect <= rowCount + 16) {
                        actors[0].facing = 0;
                    } else if (cellIndex >= drawX - 16 && cellIndex <= drawX + 16 && effect >= rowCount && effect <= rowCount + 50) {
                        actors[0].facing = 1;
                    } else if (cellIndex >= drawX && cellIndex <= drawX + 50 && effect >= rowCount - 16 && effect <= rowCount + 16) {
                        actors[0].facing = 2;
                    } else if (cellIndex >= drawX - 16 && cellIndex <= drawX + 16 && effect >= rowCount - 50 && effect <= rowCount) {
                        actors[0].facing = 3;
                    }
                }
            }
            // 1005 is the normal attack. updatePlayerAction idles the player when actionStep
            // reaches lastActionStep, and drawActors uses the same action to time the hit flash
            // drawn over the target.
            actors[0].action = 1005;
            actors[0].actionStep = -1;
            // Attack length in steps before updatePlayerAction ends it: 3 for weaponType 2, 5 for 1, 2
            // otherwise.
            if (GameState.weaponType == 2) {
                actors[0].lastActionStep = 3;
            } else if (GameState.weaponType == 1) {
                actors[0].lastActionStep = 5;
            } else {
                actors[0].lastActionStep = 2;
            }
            rollEscapeChance();
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 113) {
            if (actors[0].lifeState == 0) {
                // Four slots per page, and the key adds 0 to 3: page 2 with key7 is slot
                // 10. A key matching none of the three uses the first slot of the page.
                short slot = (short) (shortcutPage << 2);
                if (commandKey == canvas.key3) {
                    slot++;
                } else if (commandKey == canvas.key7) {
                    slot += 2;
                } else if (commandKey == canvas.key9) {
                    slot += 3;
                }
                // Slot values below 20 are skills paid from mp[0]. Values 20 to 39 go to
                // useSkill. Values 40 and up are items, with their count in shortcuts[1].
                if (GameState.shortcuts[0][slot] != -1) {
                    canceled = isShortcutUnusable(GameState.shortcuts[0][slot]);
                    if (!canceled) {
                        if (GameState.shortcuts[0][slot] < 20) {
                            GameState.currentSkill = GameState.shortcuts[0][slot];
                            System.out.println(new StringBuffer().append("n.cSkillNo").append(GameState.currentSkill).toString());
                            // base skill cost
                            if (GameState.currentSkill == 0) {
                                cellIndex = 8;
                            } else if (GameState.currentSkill == 1) {
                                cellIndex = 16;
                            } else if (GameState.currentSkill == 2) {
                                cellIndex = 24;
                            } else if (GameState.currentSkill == 3) {
                                cellIndex = 152;
                            } else if (GameState.currentSkill == 4) {
                                cellIndex = 160;
                            } else if (GameState.currentSkill == 5) {
                                cellIndex = 168;
                            } else if (GameState.currentSkill == 6) {
                                cellIndex = 240;
                            } else if (GameState.currentSkill == 7) {
                                cellIndex = 392;
                            } else if (GameState.currentSkill == 8) {
                                cellIndex = 400;
                            } else if (GameState.currentSkill == 9) {
                                cellIndex = 408;
                            } else if (GameState.currentSkill == 10) {
                                cellIndex = 560;
                            } else if (GameState.currentSkill == 11) {
                                cellIndex = 720;
                            }
                            // At level 1 the cost is the base value. Each later level adds a share
                            // of the base: 30% for skills 0 to 2, 22% for 3 to 5, 15% for 6, 10%
                            // for 7, 13% for 8, 9 and 11, and 12% for 10. Skill 3 at level 3 costs
                            // 152 + 2 * 22 * 152 / 100 = 152 + 66 = 218.
                            if (GameState.skillLevels[0][GameState.currentSkill] == 1) {
                                effect = cellIndex;
                            } else if (GameState.currentSkill != 0 && GameState.currentSkill != 1 && GameState.currentSkill != 2) {
                                if (GameState.currentSkill != 3 && GameState.currentSkill != 4 && GameState.currentSkill != 5) {
                                    if (GameState.currentSkill == 6) {
                                        effect = cellIndex + (GameState.skillLevels[0][GameState.currentSkill] - 1) * 15 * cellIndex / 100;
                                    } else if (GameState.currentSkill == 7) {
                                        effect = cellIndex + (GameState.skillLevels[0][GameState.currentSkill] - 1) * 10 * cellIndex / 100;
                                    } else if (GameState.currentSkill != 8 && GameState.currentSkill != 9 && GameState.currentSkill != 11) {
                                        if (GameState.currentSkill == 10) {
                                            effect = cellIndex + (GameState.skillLevels[0][GameState.currentSkill] - 1) * 12 * cellIndex / 100;
                                        }
                                    } else {
                                        effect = cellIndex + (GameState.skillLevels[0][GameState.currentSkill] - 1) * 13 * cellIndex / 100;
                                    }
                                } else {
                                    effect = cellIndex + (GameState.skillLevels[0][GameState.currentSkill] - 1) * 22 * cellIndex / 100;
                                }
                            } else {
                                effect = cellIndex + (GameState.skillLevels[0][GameState.currentSkill] - 1) * 30 * cellIndex / 100;
                            }
                            // If mp[0] can't cover the cost, nothing is spent, the
                            // animation is left as it was, and only hintTimer is reset.
                            if (GameState.mp[0] - effect >= 0) {
                                clearHeldDirections();
                                actors[0].action = idleAction;
                                actors[0].actionStep = 0;
                                // The cost leaves mp[0] at zero or above, because the check just
                                // above only lets the cast through when mp[0] minus the cost is
                                // not negative.
                                GameState.mp[0] = (short) (GameState.mp[0] - effect);
                                actors[0].actionStep = -1;
                                // lastActionStep is the skill's last animation step. GameState.effectSlotCount is
                                // its number of effect slots, and timer -1 marks a slot not yet
                                // started. For skill 4, updatePlayerAction sets effectSlotDone to 1 as each
                                // slot finishes; skill 9 uses effectSlotDone[0] to mark its second pass.
                                if (GameState.currentSkill != 0 && GameState.currentSkill != 2 && GameState.currentSkill != 3 && GameState.currentSkill != 1) {
                                    if (GameState.currentSkill == 4) {
                                        GameState.effectSlotCount = GameState.skillLevels[0][4];
                                        for (int i = 0; i < GameState.effectSlotCount; i++) {
                                            GameState.effectSlotFrames[i] = -1;
                                            GameState.effectSlotDone[i] = 0;
                                        }
                                        actors[0].lastActionStep = 4;
                                    } else if (GameState.currentSkill == 9) {
                                        GameState.effectSlotDone[0] = 0;
                                        actors[0].lastActionStep = 4;
                                    } else if (GameState.currentSkill == 8) {
                                        actors[0].lastActionStep = 4;
                                    } else if (GameState.currentSkill != 5 && GameState.currentSkill != 7) {
                                        if (GameState.currentSkill == 6) {
                                            // Skills 6, 10 and 11 load their large frames here;
                                            // updatePlayerAction frees the same ranges when the skill
                                            // ends.
                                            loadSkillFrames();
                                            actors[0].lastActionStep = 7;
                                            GameState.effectSlotCount = 3;
                                            for (int i = 0; i < 3; i++) {
                                                GameState.effectSlotFrames[i] = -1;
                                                GameState.effectSlotLengths[i] = 5;
                                            }
                                            GameState.effectSlotDone[0] = 0;
                                        } else if (GameState.currentSkill == 10) {
                                            loadSkillFrames();
                                            actors[0].lastActionStep = 5;
                                            GameState.effectSlotCount = 4;
                                            for (int i = 0; i < 4; i++) {
                                                GameState.effectSlotFrames[i] = -1;
                                                if (i == 0) {
                                                    GameState.effectSlotLengths[i] = 13;
                                                } else {
                                                    GameState.effectSlotLengths[i] = 9;
                                                }
                                            }
                                            GameState.effectSlotDone[0] = 0;
                                        } else if (GameState.currentSkill == 11) {
                                            loadSkillFrames();
                                            actors[0].lastActionStep = 10;
                                            GameState.effectSlotCount = 3;
                                            for (int i = 0; i < 3; i++) {
                                                GameState.effectSlotFrames[i] = -1;
                                                GameState.effectSlotLengths[i] = 5;
                                            }
                                            GameState.effectSlotDone[0] = 0;
                                        }
                                    } else {
                                        actors[0].lastActionStep = 3;
                                    }
                                } else {
                                    // Skills 0 to 3 run to step 5, and skills 5 and 7 to step 3.
                                    // Setting action 1006 last marks the player as casting for
                                    // drawActors, drawPlayerAction and updatePlayerAction once the
                                    // slots are ready.
                                    actors[0].lastActionStep = 5;
                                }
                                actors[0].action = 1006;
                            } else {
                                hintTimer = 0;
                            }
                        } else if (GameState.shortcuts[0][slot] < 40) {
                            useSkill(slot);
                        } else {
                            consumeItem(GameState.shortcuts[0][slot], GameState.shortcuts[1][slot], false, slot);
                        }
                    }
                }
            }
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 115) {
            // Command 115 picks up the drop that findTarget found under the player. dropEntry is
            // the index of the next item in it: kind 0 is gold, 1 and 2 are items named in
            // dropNames[kind - 1].
            if (GameState.dropActor != -1 && actors[GameState.dropActor].lifeState == 2) {
                boolean taken = false;
                if (GameState.dropActor != -1) {
                    // pickupLines -1 switches the pickup banner to its single-line dropText form
                    // for this pickup.
                    if (pickupLines != -1) {
                        pickupLines = -1;
                    }
                    short kind;
                    if ((kind = actors[GameState.dropActor].dropEntry) == 0) {
                        // Gold is capped at 9999999: 9999990 plus a drop of 20 gives exactly
                        // 9999999. The banner timer restarts at 0 and hintTimer is parked at 99.
                        if (GameState.gold + actors[GameState.dropActor].dropValues[0] < 9999999) {
                            GameState.gold += actors[GameState.dropActor].dropValues[0];
                        } else {
                            GameState.gold = 9999999;
                        }
                        dropText = new StringBuffer().append(actors[GameState.dropActor].dropValues[0]).append(" 金").toString();
                        pickupBannerTimer = 0;
                        hintTimer = 99;
                        taken = true;
                        // Mission 5 is unlocked on any gold pickup that leaves the total at 100000
                        // or more.
                        if (GameState.gold >= 100000) {
                            canvas.unlockMission(5);
                        }
                    } else if (kind == 1 || kind == 2) {
                        // taken records whether tryAddItem found room. Either way the banner
                        // restarts, and pickupCount is cleared so that a count appears only if
                        // showPickupProgress sets one.
                        if (taken = tryAddItem(GameState.dropActor, kind)) {
                            dropText = actors[GameState.dropActor].dropNames[kind - 1].trim();
                        } else {
                            dropText = "存储空间不足";
                        }
                        pickupBannerTimer = 0;
                        hintTimer = 99;
                        pickupCount[1] = -1;
                        pickupCount[0] = -1;
                    }
                    if (taken) {
                        if (kind > 0) {
                            showPickupProgress(GameState.dropActor, kind);
                        }
                        // dropEntry moves to the next entry only after a successful take, so an
                        // item that did not fit is tried again on the next 115.
                        actors[GameState.dropActor].dropEntry++;
                        // The drop is used up when dropEntry reaches dropEntryCount, or after the first item
                        // when dropEntryCount is -1. Its lists are then nulled and dropActor
                        // cleared.
                        if (actors[GameState.dropActor].dropEntryCount == actors[GameState.dropActor].dropEntry
                                || actors[GameState.dropActor].dropEntryCount == -1) {
                            // lifeState 3 takes the drop out of drawing and targeting, which only
                            // look at lifeStates 0, 1 and 2.
                            actors[GameState.dropActor].lifeState = 3;
                            levelSelect = GameState.worldIndex * 100 + GameState.mapIndex;
                            // These are the twelve boss map codes of loadScriptText minus 100,
                            // because levelSelect here is computed without adding 1 to worldIndex.
                            // On those maps respawn is kept when the last drop is taken.
                            if (levelSelect != 117 && levelSelect != 213 && levelSelect != 315 && levelSelect != 414 && levelSelect != 516
                                    && levelSelect != 621 && levelSelect != 718 && levelSelect != 803 && levelSelect != 807
                                    && levelSelect != 811 && levelSelect != 815 && levelSelect != 816) {
                                actors[GameState.dropActor].respawn = 0;
                            }
                            actors[GameState.dropActor].dropEntryCount = -1;
                            actors[GameState.dropActor].dropEntry = -1;
                            actors[GameState.dropActor].dropValues = null;
                            actors[GameState.dropActor].dropNames = null;
                            GameState.dropActor = -1;
                        }
                    }
                }
                // queueCommand(999, true) is skipped when pendingCommand now holds 141, 143 or 147, so
                // those commands run next frame.
                if (pendingCommand != 141 && pendingCommand != 143 && pendingCommand != 147) {
                    queueCommand(999, true);
                }
                return;
            }
            // With no drop under the player, or a drop that is no longer lifeState 2, nothing is
            // taken.
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 117) {
            bonusTick = 99;
            idleAllMonsters();
            // chatId picks both file and line: 85 reads line 5 (85 % 40) of quest_com_chat_2.txt
            // (85 / 40).
            canvas.layoutScrollText(actors[GameState.targetActors[0]].chatId % 40,
                    new StringBuffer().append("/data/quest_com_chat_").append(actors[GameState.targetActors[0]].chatId / 40).append(".txt")
                            .toString(), 108);
            GameState.npcIndex = GameState.targetActors[0];
            // Both state and frame become 134; render draws that state with drawQuestChat, and
            // npcIndex keeps the index of the NPC that was talked to.
            state = 134;
            frame = 134;
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 119) {
            completeQuest(GameState.targetActors[0]);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 121) {
            canvas.textLines = null;
            state = playState;
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 123) {
            idleAllMonsters();
            System.gc();
            // questIds holds one id per quest of the targeted NPC and is filled by addQuestIds.
            // One quest opens its detail at once in state and frame 162 with the accept prompt;
            // more open the list in frame 161, and state moves to 161 only from playState.
            questIds = new int[actors[GameState.targetActors[0]].questCount];
            addQuestIds(GameState.targetActors[0] - 1, GameState.targetActors[0], 1);
            listScroll = 0;
            itemIndex = 0;
            if (iconImages == null) {
                loadListMarker();
            }
            loadQuestImages();
            if (actors[GameState.targetActors[0]].questCount == 1) {
                setupQuestList(actors[GameState.targetActors[0]].questCount, 1, questIds[0]);
                loadQuest(questIds[itemIndex + listScroll], 1);
                acceptPromptImage = canvas.loadImage("/img/ui_text/15");
                state = 162;
                frame = 162;
            } else {
                setupQuestList(actors[GameState.targetActors[0]].questCount, 2, 0);
                if (state == playState) {
                    state = 161;
                }
                frame = 161;
            }
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 125) {
            addQuest(GameState.targetActors[0], 0);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 127) {
            // 127 closes the quest panel: the list marker and accept prompt images and the quest
            // data are released before play resumes.
            iconImages = null;
            acceptPromptImage = null;
            releaseQuestData();
            state = playState;
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 129) {
            // 129 opens the door shop in state 8, drawn by drawDoorShop. 131 is its exit, which
            // drops the effect image, the shop icons and the item names.
            loadButtonImages();
            loadDoorShop();
            state = 8;
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 131) {
            effectImage = null;
            shopIcons = null;
            itemNames = null;
            state = playState;
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 133) {
            // 133 is queued by render from state 202. It loads the emote images that drawBossEvent
            // draws and enters state 201, where the script runs.
            loadEmoteImages();
            state = 201;
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 135) {
            // levelSelect here adds 1 to worldIndex. That gives the same codes that loadScriptText
            // and the 145 and 147 tables compare against.
            levelSelect = (GameState.worldIndex + 1) * 100 + GameState.mapIndex;
            canvas.scrollPage++;
            // scrollPage counts two-line pages of the current dialog, and drawBossEvent shows
            // lines 2 * scrollPage and the one after. The script step changes when scrollPage
            // reaches scrollPageCount. The animated steps 201, 212 and 221 change on every call,
            // because render only queues 135 once their animation is done.
            if (canvas.scrollPage == canvas.scrollPageCount || scriptStep == 201 || scriptStep == 212 || scriptStep == 221) {
                // script steps that continue with the next dialog line
                if (scriptStep >= 50 && scriptStep <= 55 || scriptStep >= 57 && scriptStep <= 67 || scriptStep >= 70 && scriptStep <= 75
                        || scriptStep >= 78 && scriptStep <= 85 || scriptStep >= 91 && scriptStep <= 97 || scriptStep >= 100 && scriptStep <= 104
                        || scriptStep >= 107 && scriptStep <= 113 || scriptStep == 116 || scriptStep >= 120 && scriptStep <= 126
                        || scriptStep == 128 || scriptStep >= 130 && scriptStep <= 133 || scriptStep >= 135 && scriptStep <= 138
                        || scriptStep >= 141 && scriptStep <= 142 || scriptStep == 144 || scriptStep >= 146 && scriptStep <= 151
                        || scriptStep >= 154 && scriptStep <= 158 || scriptStep >= 160 && scriptStep <= 167
                        || scriptStep >= 169 && scriptStep <= 173 || scriptStep >= 176 && scriptStep <= 178
                        || scriptStep >= 180 && scriptStep <= 183 || scriptStep >= 186 && scriptStep <= 188
                        || scriptStep >= 190 && scriptStep <= 194 || scriptStep >= 196 && scriptStep <= 199
                        || scriptStep >= 201 && scriptStep <= 210 || scriptStep >= 212 && scriptStep <= 218
                        || scriptStep >= 221 && scriptStep <= 232 || scriptStep >= 2000 && scriptStep <= 2016
                        || scriptStep >= 2019 && scriptStep <= 2020 || scriptStep >= 2024 && scriptStep <= 2025) {
                    // Each boss map reads row scriptStep minus its own base from its script_info
                    // file. On map 514, step 110 reads row 3 of script_info_3.txt. The three
                    // values go to setScriptStep. A levelSelect not listed here leaves restols
                    // as three zeros.
                    short[] scriptRow = new short[3];
                    if (levelSelect == 217) {
                        scriptRow = canvas.readShortRow("/data/script_info_0.txt", 3, scriptStep - 50);
                    } else if (levelSelect == 313) {
                        scriptRow = canvas.readShortRow("/data/script_info_1.txt", 3, scriptStep - 70);
                    } else if (levelSelect == 415) {
                        scriptRow = canvas.readShortRow("/data/script_info_2.txt", 3, scriptStep - 90);
                    } else if (levelSelect == 514) {
                        scriptRow = canvas.readShortRow("/data/script_info_3.txt", 3, scriptStep - 107);
                    } else if (levelSelect == 616) {
                        scriptRow = canvas.readShortRow("/data/script_info_4.txt", 3, scriptStep - 120);
                    } else if (levelSelect == 721) {
                        scriptRow = canvas.readShortRow("/data/script_info_5.txt", 3, scriptStep - 190);
                    } else if (levelSelect == 818) {
                        scriptRow = canvas.readShortRow("/data/script_info_6.txt", 3, scriptStep - 130);
                    } else if (levelSelect == 903) {
                        scriptRow = canvas.readShortRow("/data/script_info_7.txt", 3, scriptStep - 141);
                    } else if (levelSelect == 907) {
                        scriptRow = canvas.readShortRow("/data/script_info_8.txt", 3, scriptStep - 146);
                    } else if (levelSelect == 911) {
                        scriptRow = canvas.readShortRow("/data/script_info_9.txt", 3, scriptStep - 160);
                    } else if (levelSelect == 915) {
                        scriptRow = canvas.readShortRow("/data/script_info_10.txt", 3, scriptStep - 169);
                    } else if (levelSelect == 916) {
                        scriptRow = canvas.readShortRow("/data/script_info_11.txt", 3, scriptStep - 180);
                    }
                    // setScriptStep receives the row's three values, and loadScriptText runs after
                    // it, reading scriptLine for this map.
                    setScriptStep(scriptRow[0], scriptRow[1], scriptRow[2]);
                    loadScriptText(levelSelect);
                    // Steps 60, 75 and 135 set vibrateRequested under the same vibrationLevel and pause rule as
                    // the skills.
                    if ((scriptStep == 60 || scriptStep == 75 || scriptStep == 135) && canvas.vibrationLevel >= 1 && !canvas.pauseRequested) {
                        vibrateRequested = true;
                    }
                    // These steps fill the name slot that drawBossEvent shows over the dialog box
                    // for even steps.
                    if (scriptStep == 202 || scriptStep == 216 || scriptStep == 220 || scriptStep == 228 || scriptStep == 232) {
                        GameState.speakerNames[0] = "海因克";
                    }
                } else if (scriptStep != 68 && scriptStep != 86 && scriptStep != 105 && scriptStep != 117 && scriptStep != 129
                        && scriptStep != 139 && scriptStep != 145 && scriptStep != 159 && scriptStep != 179 && scriptStep != 189
                        && scriptStep != 233) {
                    // The remaining steps start a special event and switch scriptStep to the step
                    // that render animates: 200 becomes 201, 211 becomes 212 and 220 becomes 221.
                    if (scriptStep == 200) {
                        scriptStep = 201;
                        // The CRC table is built only around these three recolored loads and is
                        // released right after them.
                        canvas.buildCrcTable();
                        bossFrames = new Image[3];
                        for (int i = 0; i < 3; i++) {
                            bossFrames[i] = loadRecoloredImage(new StringBuffer().append("/img/mon/34_").append(i).append(".png").toString(),
                                    0, -1, -1, -1);
                        }
                        canvas.releaseCrcTable();
                        bossFrame = 0;
                        bossPos = new int[2];
                        // The walker's target x is the player's x, or 20 px left of it when the
                        // player stands at or right of anchorPos[0]. A target of 80 gives
                        // bossFrameMax 10 and a start x of 0, and ten 8 px steps bring the walker
                        // to 80.
                        if (actors[0].position[0] < anchorPos[0]) {
                            bossPos[0] = actors[0].position[0];
                        } else {
                            bossPos[0] = actors[0].position[0] - 20;
                        }
                        bossFrameMax = bossPos[0] / 8;
                        bossPos[0] = bossPos[0] - (bossFrameMax << 3);
                        // The walker's row is 24 px below the player when the player is above
                        // basePos[1] + 288, and 24 px above otherwise.
                        if (actors[0].position[1] < basePos[1] + 288) {
                            bossPos[1] = actors[0].position[1] + 24;
                        } else {
                            bossPos[1] = actors[0].position[1] - 24;
                        }
                    } else if (scriptStep == 211) {
                        scriptStep = 212;
                        // Step 212 loads the boss sprite drawn beside the player, may request
                        // vibration, and restarts the 10-frame wait counted in render.
                        bossSprite = canvas.loadImage("/img/mon/33_0");
                        if (canvas.vibrationLevel >= 1 && !canvas.pauseRequested) {
                            vibrateRequested = true;
                        }
                        waitTimer = 0;
                    } else if (scriptStep == 220) {
                        scriptStep = 221;
                        // Step 221 turns the player toward larger x and plays a two-step animation
                        // twice in render; bossPhaseFlag false marks the first pass.
                        actors[0].facing = 2;
                        actors[0].actionStep = -1;
                        actors[0].lastActionStep = 1;
                        bossPhaseFlag = false;
                    } else if (scriptStep == 2021) {
                        // Step 2021 begins the scripted wipe: setScriptStep moves to 2022 with 0
                        // and 10, render then advances scriptLine to scriptLastLine, and keys are
                        // disabled.
                        loadWipeImage();
                        setScriptStep(2022, 0, 10);
                        playSound(24, false);
                        keysEnabled = false;
                    } else if (scriptStep != 2026 && scriptStep != 2027) {
                        if (scriptStep == 2028) {
                            releaseBossImages();
                            canvas.stopAudio();
                        } else {
                            spriteImage = null;
                            endScript();
                            setState(playState);
                        }
                    } else {
                        scriptStep++;
                        canvas.scrollPage = 0;
                        canvas.scrollPageCount = 1;
                    }
                } else {
                    canvas.beginLoading();
                    scriptStep = 9999;
                    queueCommand(143, false);
                }
                // Emotes are set for the new scriptStep, so this must follow the step change
                // above.
                setScriptEmotes();
            }
            // A 143 queued above must survive, so queueCommand(999, true) is skipped for it.
            if (pendingCommand != 143) {
                queueCommand(999, true);
            }
            return;
        }
        if (pendingCommand == 137) {
            alertId = 22;
            canvas.setTextArray(canvas.readTextLine("/data/chat/alert.txt", alertId), 2, 3);
            alertTimer = 0;
            setState(138);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 139) {
            // 139 revives the player with 10 hp, marks revived when it was still 0, lifts any
            // pause and reloads the map through enterMap.
            if (GameState.revived == 0) {
                GameState.revived = 1;
            }
            GameState.hp[0] = 10;
            canvas.pauseRequested = false;
            enterMap();
            pendingCommand = 999;
            return;
        }
        if (pendingCommand == 141) {
            // fightStartTimer 0 starts state 168's count in render, which queues 142 once the
            // timer passes 10. The player is stopped and the held direction keys are cleared
            // first.
            GameState.actorKinds[0] = (short) (GameState.actorKinds[0] + 1);
            loadBossImages();
            canvas.endLoading();
            clearHeldDirections();
            actors[0].action = idleAction;
            fightStartTimer = 0;
            setState(168);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 142) {
            // 142 parks fightStartTimer at 99 so render stops counting it, then returns to play.
            fightStartTimer = 99;
            setState(playState);
            queueCommand(999, true);
            return;
        }
        // Command 143 leaves the boss script. Event images and banners are cleared, the bossFightOn
        // fight ends, and the player's status is removed from the actor and from canvas.carriedPlayer.
        // statusType 1 first adds lostStats back into the six playerStats.
        if (pendingCommand == 143) {
            bossFrames = null;
            bossSprite = null;
            bossPos = null;
            pickupBannerTimer = 99;
            hintTimer = 99;
            progressBannerTimer = 99;
            pickupCount[1] = -1;
            pickupCount[0] = -1;
            canvas.bossFightOn = false;
            canvas.isFinished = true;
            if (actors[0].statusType == 1) {
                for (int i = 0; i < 6; i++) {
                    GameState.playerStats[i] = GameState.playerStats[i] + GameState.lostStats[i];
                }
                GameState.lostStats = null;
                loadDungeonTiles(1);
            }
            // statusTimer -1 and freezeTimer 999 leave the player without a running status.
            // loadDungeonTiles(1) is called only in the statusType 1 case.
            actors[0].statusType = -1;
            actors[0].statusTimer = -1;
            actors[0].freezeTimer = 999;
            if (canvas.carriedPlayer != null) {
                canvas.carriedPlayer.statusType = -1;
                canvas.carriedPlayer.statusTimer = -1;
            }
            // enterMap reloads the map before audio stops and loading ends, and pendingCommand is
            // set to 999 directly.
            enterMap();
            canvas.stopAudio();
            canvas.endLoading();
            pendingCommand = 999;
            return;
        }
        // 145 starts a boss map's script at its first step and 147 at a later step. bossTriggered
        // keeps updateMonsterAi from queueing 145 again.
        if (pendingCommand == 145 || pendingCommand == 147) {
            // The banners are parked at 99 so none is drawn during the script, and the player is
            // stopped with the held keys cleared.
            pickupBannerTimer = 99;
            hintTimer = 99;
            progressBannerTimer = 99;
            bossTriggered = true;
            pickupCount[1] = -1;
            pickupCount[0] = -1;
            clearHeldDirections();
            actors[0].action = idleAction;
            actors[0].actionStep = -1;
            levelSelect = (GameState.worldIndex + 1) * 100 + GameState.mapIndex;
            loadEmoteImages();
            initBossScript();
            // 145 starts each map at its first step with zeros. 147 starts at a later step and
            // passes one value twice, for example 58, 7, 7 on map 217.
            if (pendingCommand == 145) {
                if (levelSelect == 217) {
                    setScriptStep(50, 0, 0);
                } else if (levelSelect == 313) {
                    setScriptStep(70, 0, 0);
                } else if (levelSelect == 415) {
                    setScriptStep(91, 0, 0);
                } else if (levelSelect == 514) {
                    setScriptStep(107, 0, 0);
                } else if (levelSelect == 616) {
                    setScriptStep(120, 0, 0);
                } else if (levelSelect == 721) {
                    setScriptStep(190, 0, 0);
                } else if (levelSelect == 818) {
                    setScriptStep(130, 0, 0);
                } else if (levelSelect == 903) {
                    setScriptStep(141, 0, 0);
                } else if (levelSelect == 907) {
                    setScriptStep(146, 0, 0);
                } else if (levelSelect == 911) {
                    setScriptStep(160, 0, 0);
                } else if (levelSelect == 915) {
                    setScriptStep(169, 0, 0);
                } else if (levelSelect == 916) {
                    setScriptStep(180, 0, 0);
                }
            } else if (pendingCommand == 147) {
                if (levelSelect == 217) {
                    setScriptStep(58, 7, 7);
                } else if (levelSelect == 313) {
                    setScriptStep(78, 7, 7);
                } else if (levelSelect == 415) {
                    setScriptStep(100, 8, 8);
                } else if (levelSelect == 514) {
                    setScriptStep(116, 8, 8);
                } else if (levelSelect == 616) {
                    setScriptStep(128, 8, 8);
                } else if (levelSelect == 721) {
                    setScriptStep(196, 6, 6);
                } else if (levelSelect == 818) {
                    setScriptStep(135, 5, 5);
                } else if (levelSelect == 903) {
                    setScriptStep(144, 3, 3);
                } else if (levelSelect == 907) {
                    setScriptStep(154, 7, 7);
                } else if (levelSelect == 915) {
                    setScriptStep(176, 6, 6);
                } else if (levelSelect == 916) {
                    setScriptStep(186, 5, 5);
                }
            }
            loadScriptText(levelSelect);
            setScriptEmotes();
            // Only 147 starts the stage music and sets dialogIndex to 99 before the script
            // starts.
            if (pendingCommand == 147) {
                canvas.playStageMusic();
                canvas.dialogIndex = 99;
            }
            // State 201 is set and pendingCommand returns to 999 directly, so render plays the
            // script from the next frame.
            setState(201);
            pendingCommand = 999;
            return;
        }
        if (pendingCommand == 149) {
            // 149 releases the quest data only when bonusTick is parked at 99, then restores
            // whatever was saved; 999 in a saved field means nothing was saved there.
            if (bonusTick == 99) {
                releaseQuestData();
            }
            if (savedState != 999) {
                setState(savedState);
            }
            if (savedFrame != 999) {
                setFrame(savedFrame);
            }
            if (savedCommand != 999) {
                pendingCommand = savedCommand;
            }
            // A restored command 103 is left in pendingCommand so it runs on the next frame; any
            // other value is replaced by queueing 999.
            if (pendingCommand != 103) {
                queueCommand(999, true);
            }
            return;
        }
        if (pendingCommand == 909) {
            closeAreaMap();
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 990) {
            saveFromPauseMenu();
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 993) {
            // 993 releases the direction keys. A walking or idle player is set to idle at step 0,
            // while an attack or skill keeps running.
            clearHeldDirections();
            if (actors[0].action == idleAction || actors[0].action == walkAction) {
                actors[0].action = idleAction;
                actors[0].actionStep = 0;
            }
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 995) {
            clearHeldDirections();
            if (actors[0].action == walkAction) {
                actors[0].action = idleAction;
                actors[0].actionStep = 0;
            }
            // 995 opens the pause menu. A walk is stopped, lastSound codes 1 to 14 and 24 are
            // cleared, and pauseRequested makes render skip timers and AI.
            if (lastSound >= 1 && lastSound <= 14 || lastSound == 24) {
                lastSound = -1;
            }
            canvas.stopAudio();
            loadButtonImages();
            canvas.pauseRequested = true;
            pausePage = 1000;
            confirmIndex = 0;
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 1000) {
            // 1000 closes the quest list, dropping the ids, the quest data, the list marker and
            // the quest images.
            questIds = null;
            releaseQuestData();
            releaseListMarker();
            questImages = null;
            setState(playState);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 1001) {
            // 1001 opens the detail of the highlighted entry, questIds[itemIndex + listScroll],
            // together with the accept prompt image.
            loadQuest(questIds[itemIndex + listScroll], 1);
            acceptPromptImage = canvas.loadImage("/img/ui_text/15");
            setState(162);
            setFrame(162);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 1003) {
            // 1003 backs out of a quest detail. With only one quest there is no list to return to,
            // so the panel closes to play; otherwise the list comes back.
            if (actors[GameState.targetActors[0]].questCount == 1) {
                releaseListMarker();
                acceptPromptImage = null;
                releaseQuestData();
                setState(playState);
            } else {
                setState(161);
                setFrame(161);
            }
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 1005) {
            // 1005 adds the highlighted entry, itemIndex + listScroll, with 1, where command 125
            // adds targetActors[0] with 0.
            addQuest(itemIndex + listScroll, 1);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 1007) {
            // 1007 rebuilds the quest list from scratch and puts the cursor back at the top.
            releaseQuestData();
            questIds = null;
            questIds = new int[actors[GameState.targetActors[0]].questCount];
            addQuestIds(GameState.targetActors[0] - 1, GameState.targetActors[0], 1);
            setupQuestList(actors[GameState.targetActors[0]].questCount, 2, 0);
            listScroll = 0;
            itemIndex = 0;
            setState(161);
            setFrame(161);
            queueCommand(999, true);
            return;
        }
        if (pendingCommand == 1009) {
            clearChatState();
            queueCommand(999, true);
        }
    }

    // picks the monster in front of the player as the attack target and finds a drop under the player
    private void findTarget() {
        // Reach of the attack box: 72 in the multi-part boss fight (96 with weapon 2), otherwise
        // 72 for weapon 2, 16 when facing 0, and 32 for the other facings.
        int range;
        if (canvas.bossFightOn && canvas.bossForm == 1) {
            range = 72;
            if (GameState.weaponType == 2) {
                range = 96;
            }
        } else if (GameState.weaponType == 2) {
            range = 72;
        } else if (actors[0].facing == 0) {
            range = 16;
        } else {
            range = 32;
        }
        drawX = actors[0].position[0];
        rowCount = actors[0].position[1];
        if (GameState.targetActors[0] != -1 && actors[GameState.targetActors[0]].stats == null) {
            GameState.targetActors[0] = -1;
        }
        if (GameState.weaponType == 2) {
            // Weapon 2 starts each scan with no target, so if the scan finds nothing the old
            // target is not kept.
            GameState.targetActors[0] = -1;
        }
        // dropActor is cleared on each call, so it only holds while the player is standing on a
        // drop.
        GameState.dropActor = -1;
        int target = -1;
        for (int i = 1; i < GameState.actorCounts[1] + 1; i++) {
            cellIndex = actors[i].position[0];
            effect = actors[i].position[1];
            // The target is the first live, on-screen actor in the box. levelSelect is half the
            // actor's width, so when facing left or right the actor's center or near edge may be
            // in range. A drop (lifeState 2) within 16 px on both axes is stored in dropActor
            // for command 115.
            if (actors[i].lifeState == 0 && actors[i].onScreen && target == -1) {
                levelSelect = GameState.actorInfo[actors[i].type][8] / 2;
                // Player at x 100 facing 0 with reach 32, monster at x 60 with a width of 30:
                // levelSelect is 15, 60 is below 68 but 60 + 15 = 75 reaches it, and 60 is at most
                // 100, so the monster counts if its y is within 16.
                if (actors[0].facing == 0 && (cellIndex >= drawX - range || cellIndex + levelSelect >= drawX - range)
                        && (cellIndex <= drawX || cellIndex + levelSelect <= drawX) && effect >= rowCount - 16 && effect <= rowCount + 16) {
                    target = i;
                } else if (actors[0].facing == 1 && cellIndex >= drawX - 16 && cellIndex <= drawX + 16 && effect >= rowCount
                        && effect <= rowCount + range) {
                    target = i;
                } else if (actors[0].facing == 2 && (cellIndex >= drawX || cellIndex - levelSelect >= drawX)
                        && (cellIndex <= drawX + range || cellIndex - levelSelect <= drawX + range) && effect >= rowCount - 16
                        && effect <= rowCount + 16) {
                    target = i;
                } else if (actors[0].facing == 3 && cellIndex >= drawX - 16 && cellIndex <= drawX + 16 && effect >= rowCount - range
                        && effect <= rowCount) {
                    target = i;
                }
            } else if (actors[i].lifeState == 2 && cellIndex >= drawX - 16 && cellIndex <= drawX + 16 && effect >= rowCount - 16
                    && effect <= rowCount + 16) {
                GameState.dropActor = i;
            }
            // The scan stops as soon as both a target and a drop are found; until then later
            // actors can still set the drop.
            if (target != -1 && GameState.dropActor != -1) {
                break;
            }
        }
        if (GameState.weaponType == 2) {
            // With weaponType 2 an NPC (stats null) is targeted only within the short reach of 16
            // or 32, and otherwise targetActors[0] stays -1. Monsters with stats are targeted at the
            // full reach.
            if (target != -1) {
                if (actors[target].stats == null) {
                    int nearRange;
                    if (actors[0].facing == 0) {
                        nearRange = 16;
                    } else {
                        nearRange = 32;
                    }
                    int index = target;
                    int found = -1;
                    if (actors[index].lifeState == 0 && actors[index].onScreen) {
                        cellIndex = actors[index].position[0];
                        effect = actors[index].position[1];
                        levelSelect = GameState.actorInfo[actors[index].type][8] / 2;
                        if (actors[0].facing == 0 && (cellIndex >= drawX - nearRange || cellIndex + levelSelect >= drawX - nearRange)
                                && (cellIndex <= drawX || cellIndex + levelSelect <= drawX) && effect >= rowCount - 16
                                && effect <= rowCount + 16) {
                            found = index;
                        } else if (actors[0].facing == 1 && cellIndex >= drawX - 16 && cellIndex <= drawX + 16 && effect >= rowCount
                                && effect <= rowCount + nearRange) {
                            found = index;
                        } else if (actors[0].facing == 2 && (cellIndex >= drawX || cellIndex - levelSelect >= drawX)
                                && (cellIndex <= drawX + nearRange || cellIndex - levelSelect <= drawX + nearRange)
                                && effect >= rowCount - 16 && effect <= rowCount + 16) {
                            found = index;
                        } else if (actors[0].facing == 3 && cellIndex >= drawX - 16 && cellIndex <= drawX + 16
                                && effect >= rowCount - nearRange && effect <= rowCount) {
                            found = index;
                        }
                        // found stays -1 for an NPC outside the short reach, so targetActors[0] is
                        // cleared in that case.
                        GameState.targetActors[0] = (short) found;
                    }
                } else {
                    GameState.targetActors[0] = (short) target;
                }
            }
        } else {
            GameState.targetActors[0] = (short) target;
        }
        // With no target, bossActionTimer restarts from 0 so the boss acts 45 frames later. Having a target
        // holds bossActionTimer at 99.
        if (GameState.targetActors[0] == -1 && bossActionTimer == 99) {
            bossActionTimer = 0;
            return;
        }
        if (GameState.targetActors[0] != -1) {
            bossActionTimer = 99;
        }
    }

    /**
     * Ends the player's attacks and skills on the right step, applies their damage once, and frees
     * the large skill frames. render calls it once per frame after movement, in playState or state
     * 202.
     */
    private void updatePlayerAction() {
        if (state == playState || state == 202) {
            if (actors[0].action == 1006 && GameState.targetActors[0] != -1) {
                // Impact sounds land on fixed steps: skill 9 on step 6, skills 0 and 5 on step 2,
                // and only while there is a target. vibrateRequested is only set when canvas.vibrationLevel is
                // at least 1 and the game isn't paused.
                if (GameState.currentSkill == 9 && actors[0].actionStep == 6) {
                    playSound(11, false);
                    if (canvas.vibrationLevel >= 1 && !canvas.pauseRequested) {
                        vibrateRequested = true;
                    }
                } else if (GameState.currentSkill == 0 && actors[0].actionStep == 2) {
                    playSound(11, false);
                    if (canvas.vibrationLevel >= 1 && !canvas.pauseRequested) {
                        vibrateRequested = true;
                    }
                } else if (GameState.currentSkill == 5 && actors[0].actionStep == 2) {
                    playSound(13, false);
                    if (canvas.vibrationLevel >= 1 && !canvas.pauseRequested) {
                        vibrateRequested = true;
                    }
                }
            }
            // A normal attack (1005) ends when actionStep reaches the lastActionStep set by command 111.
            if (actors[0].action == 1005 && actors[0].actionStep == actors[0].lastActionStep) {
                finishAction(idleAction, (short) 0);
            } else if (actors[0].action == 1006 && GameState.currentSkill == 4) {
                // Skill 4 marks a slot finished when its timer reaches lastActionStep. Damage lands once
                // the last slot is finished and its timer is back at -1.
                for (int i = 0; i < GameState.effectSlotCount; i++) {
                    if (GameState.effectSlotFrames[i] == actors[0].lastActionStep) {
                        GameState.effectSlotDone[i] = 1;
                    } else if (GameState.effectSlotDone[GameState.effectSlotCount - 1] == 1 && GameState.effectSlotFrames[GameState.effectSlotCount - 1] == -1 && i == GameState.effectSlotCount - 1) {
                        applySkillDamage(false);
                        finishAction(idleAction, (short) 0);
                    }
                }
            } else if (actors[0].action == 1006 && (GameState.currentSkill == 6 || GameState.currentSkill == 10 || GameState.currentSkill == 11)) {
                // Skills 6, 10 and 11 end when effectSlotDone[0] is 1 and the player's animation is back
                // at 0. The sprite ranges freed below are exactly the ones loadSkillFrames loads
                // for these three skills, so any change to one list needs the same change in the
                // other.
                if (GameState.effectSlotDone[0] == 1 && actors[0].actionStep == 0) {
                    applySkillDamage(false);
                    // free the large skill effect frames
                    for (int i = 295; i < 297; i++) {
                        canvas.spriteImages[i] = null;
                    }
                    for (int i = 298; i < 301; i++) {
                        canvas.spriteImages[i] = null;
                    }
                    for (int i = 302; i < 305; i++) {
                        canvas.spriteImages[i] = null;
                    }
                    for (int i = 306; i < 312; i++) {
                        canvas.spriteImages[i] = null;
                    }
                    for (int i = 245; i < 261; i++) {
                        canvas.spriteImages[i] = null;
                    }
                    for (int i = 281; i < 295; i++) {
                        canvas.spriteImages[i] = null;
                    }
                    for (int i = 261; i < 263; i++) {
                        canvas.spriteImages[i] = null;
                    }
                    if (GameState.weaponType == 0 || GameState.weaponType == 2) {
                        for (int i = 269; i < 274; i++) {
                            canvas.spriteImages[i] = null;
                        }
                    }
                    for (int i = 274; i < 281; i++) {
                        canvas.spriteImages[i] = null;
                    }
                    for (int i = 377; i < 385; i++) {
                        canvas.spriteImages[i] = null;
                    }
                    canvas.spriteImages[313] = null;
                    canvas.spriteImages[317] = null;
                    // System.gc asks the VM to reclaim the freed frames right away.
                    System.gc();
                    finishAction(idleAction, (short) 0);
                }
            } else if (actors[0].action == 1006 && actors[0].actionStep == actors[0].lastActionStep) {
                // Skill 9 plays twice. The first pass to lastActionStep 4 restarts with lastActionStep 10 and
                // effectSlotDone[0] set to 1, and damage lands at the end of the second pass.
                if (GameState.currentSkill == 9) {
                    if (GameState.effectSlotDone[0] == 0) {
                        actors[0].actionStep = -1;
                        actors[0].lastActionStep = 10;
                        GameState.effectSlotDone[0] = 1;
                    } else if (GameState.effectSlotDone[0] == 1) {
                        applySkillDamage(false);
                        finishAction(idleAction, (short) 0);
                    }
                } else if (GameState.currentSkill == 0 || GameState.currentSkill == 2 || GameState.currentSkill == 3 || GameState.currentSkill == 8
                        || GameState.currentSkill == 1 || GameState.currentSkill == 7 || GameState.currentSkill == 5) {
                    applySkillDamage(false);
                    finishAction(idleAction, (short) 0);
                }
            }
            // The counterattack fires one frame before bossEffectFrame reaches bossEffectLastFrame.
            if (canvas.bossFightOn && canvas.bossForm == 1 && actors[1].action == 1006 && (bossSkill == 4 || bossSkill == 5 || bossSkill == 6)
                    && bossEffectFrame == bossEffectLastFrame - 1) {
                bossCounterAttack();
            }
        }
    }

    // 0 when the actor faces left, 1 when it faces right
    private int facingSide(int index) {
        int side = 0;
        // Returns 1 for facing 2, for facing 1 with flip 0, and for facing 3 with flip 1.
        // Every other combination returns 0.
        if (actors[index].facing != 0 && (actors[index].facing != 1 || actors[index].flip != 1)
                && (actors[index].facing != 3 || actors[index].flip != 0)) {
            if (actors[index].facing == 2 || actors[index].facing == 1 && actors[index].flip == 0
                    || actors[index].facing == 3 && actors[index].flip == 1) {
                side = 1;
            }
        } else {
            side = 0;
        }
        return side;
    }

    // monster chase and attack decisions
    private void updateMonsterAi() {
        if (actors[0].lifeState == 0) {
            // Monster AI runs only while the player is alive (lifeState 0). levelSelect 16 widens
            // the horizontal reach by 16 px. targetActors[1] holds the monster attacking the player.
            int nearCount = 0;
            drawX = actors[0].position[0];
            rowCount = actors[0].position[1];
            levelSelect = 16;
            inCombat = false;
            // i runs from 0 to actorCounts[1] - 1 while every test uses actor i + 1, so the
            // monsters handled are actors 1 to actorCounts[1] and the player is never one of them.
            for (int i = 0; i < GameState.actorCounts[1]; i++) {
                inAttackRange = false;
                if (actors[0].lifeState != 0) {
                    actors[i].action = idleAction;
                    actors[i].actionStep = 0;
                } else if (canvas.bossFightOn && (!canvas.bossFightOn || canvas.bossForm != 0)) {
                    if (canvas.bossFightOn && canvas.bossForm == 1) {
                        tempX = actors[i + 1].position[0];
                        tempY = actors[i + 1].position[1];
                        // In the multi-part fight an actor attacks when the player is from 90 px
                        // left to 70 px right of it and within 50 px vertically. Its attack runs
                        // to step 7, and it starts only from idle or walking.
                        if (actors[i + 1].lifeState == 0 && drawX >= tempX - 90 && drawX <= tempX + 70 && rowCount >= tempY - 50
                                && rowCount <= tempY + 50) {
                            if (actors[i + 1].action == walkAction || actors[i + 1].action == idleAction) {
                                actors[i + 1].action = 1005;
                                actors[i + 1].actionStep = -1;
                                actors[i + 1].lastActionStep = 7;
                            }
                        } else if (actors[i + 1].lifeState == 0
                                && (actors[i + 1].action == 1005 || actors[i + 1].action != 1006 && actors[i + 1].action != walkAction)) {
                            actors[i + 1].action = walkAction;
                            actors[i + 1].actionStep = -1;
                            actors[i + 1].lastActionStep = 5;
                        }
                        if (canvas.bossFightOn && !bossTriggered && actors[1].position[0] - 72 < GameCanvas.screenWidth) {
                            queueCommand(145, false);
                        }
                    }
                } else if (actors[i + 1].lifeState == 0 && actors[i + 1].onScreen && actors[i + 1].freezeTimer == 999
                        && actors[i + 1].stats != null && nearCount <= 3) {
                    // Only monsters without a timed status (freezeTimer 999), with stats and on
                    // screen react. At most four engage per frame, because nearCount is tested
                    // before it is raised.
                    tempX = actors[i + 1].position[0];
                    tempY = actors[i + 1].position[1];
                    cellIndex = GameState.actorInfo[actors[i + 1].type][5];
                    // aggroRanges is indexed by the range class c from actorInfo[..][5]. [2c] is
                    // the aggro range and [2c + 1] the reach. Class 0 instead takes its horizontal
                    // reach from half the monster's width and its vertical reach from [4]. Class 0
                    // therefore notices the player within 64 px, and class 1 within 80 px with a
                    // reach of 56.
                    short range = aggroRanges[cellIndex << 1];
                    int reachX;
                    if (cellIndex == 0) {
                        reachX = GameState.actorInfo[actors[i + 1].type][8] / 2;
                    } else {
                        reachX = aggroRanges[(cellIndex << 1) + 1];
                    }
                    int reachY;
                    if (cellIndex == 0) {
                        reachY = aggroRanges[4];
                    } else {
                        reachY = reachX;
                    }
                    // Monster of class 1 at (100, 100) with the player at (120, 104): the player
                    // is within 80, y is within 16 and x lies from 100 to 120 - 16 = 104 <= 156,
                    // so the last strip matches and the monster attacks.
                    if (drawX >= tempX - range && drawX <= tempX + range && rowCount >= tempY - range && rowCount <= tempY + range) {
                        nearCount++;
                        if (drawX >= tempX - 16 && drawX <= tempX + 16 && rowCount >= tempY - reachY && rowCount <= tempY) {
                            inAttackRange = true;
                        } else if (drawX >= tempX - 16 && drawX <= tempX + 16 && rowCount >= tempY && rowCount <= tempY + reachY) {
                            inAttackRange = true;
                        } else if (rowCount >= tempY - 16 && rowCount <= tempY + 16 && drawX + levelSelect >= tempX - reachX && drawX <= tempX) {
                            inAttackRange = true;
                        } else if (rowCount >= tempY - 16 && rowCount <= tempY + 16 && drawX >= tempX && drawX - levelSelect <= tempX + reachX) {
                            inAttackRange = true;
                        }
                        // The second point passed is the monster, and directionTo gives 0 when
                        // that point is at larger x. A monster right of the player therefore faces
                        // smaller x, toward the player.
                        faceDir = directionTo(drawX, tempX, rowCount, tempY);
                        if (inAttackRange) {
                            actors[i + 1].flip = 0;
                            actors[i + 1].facing = faceDir;
                            inCombat = true;
                            int index = i + 1;
                            if (actors[index].action == idleAction || actors[index].action == walkAction) {
                                actors[index].action = 1005;
                                actors[index].actionStep = -1;
                                // The attack length is 2 * (actorInfo[type][1] + 1) - 1 steps, so
                                // a table value of 2 gives 5. chaseTimer is armed only if it was
                                // 0, so an attack does not extend a running chase.
                                actors[index].lastActionStep = (short) ((GameState.actorInfo[actors[index].type][1] + 1 << 1) - 1);
                                if (actors[index].chaseTimer == 0) {
                                    actors[index].chaseTimer = 30;
                                }
                            }
                            // Only the first monster to reach the player claims targetActors[1];
                            // drawActors times the player's hit flash to that monster's attack.
                            if (GameState.targetActors[1] == -1) {
                                GameState.targetActors[1] = (short) index;
                            }
                        } else {
                            // Inside aggro range but out of reach, the monster turns and chases.
                            // It also gives up the attacker slot targetActors[1] if it held it.
                            turnActor(faceDir, i + 1);
                            startChase(faceDir, i + 1);
                            if (GameState.targetActors[1] == i + 1) {
                                GameState.targetActors[1] = -1;
                            }
                        }
                    } else if (actors[i + 1].chaseTimer > 0) {
                        faceDir = directionTo(drawX, tempX, rowCount, tempY);
                        turnActor(faceDir, i + 1);
                        startChase(faceDir, i + 1);
                        if (actors[i + 1].chaseTimer > 0) {
                            actors[i + 1].chaseTimer--;
                        }
                    } else {
                        // With no chase left, the monster gives up the attacker slot, stops an
                        // attack through resetEntity, and chaseTimer is zeroed.
                        int index = i + 1;
                        if (GameState.targetActors[1] == index) {
                            GameState.targetActors[1] = -1;
                        }
                        if (actors[index].action == 1005) {
                            resetEntity(index);
                        }
                        actors[index].chaseTimer = 0;
                    }
                    if (canvas.bossFightOn && !bossTriggered && actors[1].position[0] - 12 < GameCanvas.screenWidth) {
                        queueCommand(145, false);
                    }
                } else if (actors[i + 1].chaseTimer > 0) {
                    actors[i + 1].chaseTimer = 0;
                }
            }
        }
    }

    // direction from (x1, y1) toward (x2, y2): 0 left, 1 up, 2 right, 3 down
    private static short directionTo(int x1, int x2, int y1, int y2) {
        int dir = 0;
        // The quadrant comes from the signs of x2 - x1 and y2 - y1, then the larger distance wins,
        // with ties going to the x axis. The second point at larger x gives 0, at smaller x 2, at
        // larger y 3 and at smaller y 1. From (50, 100) to (100, 110) the x distance 50 beats 10,
        // giving 0.
        if (x1 <= x2 && y1 <= y2) {
            if (x2 - x1 >= y2 - y1) {
                dir = 0;
            } else {
                dir = 3;
            }
        } else if (x1 <= x2 && y1 > y2) {
            if (x2 - x1 >= y1 - y2) {
                dir = 0;
            } else {
                dir = 1;
            }
        } else if (x1 > x2 && y1 <= y2) {
            if (x1 - x2 >= y2 - y1) {
                dir = 2;
            } else {
                dir = 3;
            }
        } else if (x1 > x2 && y1 > y2) {
            if (x1 - x2 >= y1 - y2) {
                dir = 2;
            } else {
                dir = 1;
            }
        }
        return (short) dir;
    }

    /**
     * Skills 0, 2, 5 and 9 hit targetActors[0] alone and need a target with stats. The others always
     * go through applyAreaDamage. soundOnly changes only the area skills: they then play the
     * impact sound instead of dealing damage, while the single-target skills still deal damage.
     */
    private void applySkillDamage(boolean soundOnly) {
        boolean canHit = false;
        // canHit is false only for a single-target skill without a target that has stats; area
        // skills always continue.
        if (GameState.currentSkill != 0 && GameState.currentSkill != 2 && GameState.currentSkill != 5 && GameState.currentSkill != 9
                || GameState.targetActors[0] != -1 && actors[GameState.targetActors[0]].stats != null) {
            canHit = true;
        }
        if (canHit) {
            if (GameState.currentSkill == 0 || GameState.currentSkill == 2 || GameState.currentSkill == 5 || GameState.currentSkill == 9) {
                // Base damage is attack (playerStats 0 and 6) minus the target's defense stats[2]
                // plus its damageBonus. The skill's percent then scales it: skill 0 at level 3 on
                // a base of 50 deals 220 * 50 / 100 = 110.
                tempX = GameState.playerStats[0] + GameState.playerStats[6] - actors[GameState.targetActors[0]].stats[2]
                        + actors[GameState.targetActors[0]].damageBonus;
            }
            if (GameState.currentSkill == 0) {
                effect = 180 + (GameState.skillLevels[0][0] - 1) * 20;
                cellIndex = effect * tempX / 100;
            } else if (GameState.currentSkill == 2) {
                effect = 220 + (GameState.skillLevels[0][2] - 1) * 20;
                cellIndex = effect * tempX / 100;
                // Skill 2 also sets status 2 on the target with statusTimer 30 * level - 1, so 59 at
                // level 2.
                actors[GameState.targetActors[0]].statusTimer = (short) (30 + (GameState.skillLevels[0][2] - 1) * 30 - 1);
                actors[GameState.targetActors[0]].statusType = 2;
                actors[GameState.targetActors[0]].freezeTimer = 999;
            } else if (GameState.currentSkill == 5) {
                effect = 180 + (GameState.skillLevels[0][5] - 1) * 10;
                cellIndex = effect * tempX / 100;
                actors[GameState.targetActors[0]].statusTimer = 99;
                actors[GameState.targetActors[0]].statusType = 5;
                actors[GameState.targetActors[0]].freezeTimer = 999;
            } else if (GameState.currentSkill == 9) {
                // Skill 9 deals 250% of the base and then multiplies by its level, so a base of 40
                // at level 2 gives 100 * 2 = 200.
                effect = 250;
                cellIndex = effect * tempX / 100;
                cellIndex *= GameState.skillLevels[0][9];
            } else if (GameState.currentSkill == 3) {
                // Area percents: skill 3 deals 300 plus 25 per level above 1, skill 4 a flat 250,
                // and skill 7 200 plus 25, all in the line mode 0. Skill 1 deals a flat 100, while
                // 6, 8, 10 and 11 deal 300, 240, 400 and 600 plus 20, 20, 20 and 25 per level, all
                // in the box mode 1.
                effect = 300 + (GameState.skillLevels[0][3] - 1) * 25;
                applyAreaDamage(0, effect, soundOnly);
            } else if (GameState.currentSkill == 4) {
                effect = 250;
                applyAreaDamage(0, effect, soundOnly);
            } else if (GameState.currentSkill == 7) {
                effect = 200 + (GameState.skillLevels[0][7] - 1) * 25;
                applyAreaDamage(0, effect, soundOnly);
            } else if (GameState.currentSkill == 1) {
                effect = 100;
                applyAreaDamage(1, effect, soundOnly);
            } else if (GameState.currentSkill == 6) {
                effect = 300 + (GameState.skillLevels[0][GameState.currentSkill] - 1) * 20;
                applyAreaDamage(1, effect, soundOnly);
            } else if (GameState.currentSkill == 8) {
                effect = 240 + (GameState.skillLevels[0][GameState.currentSkill] - 1) * 20;
                applyAreaDamage(1, effect, soundOnly);
            } else if (GameState.currentSkill == 10) {
                effect = 400 + (GameState.skillLevels[0][10] - 1) * 20;
                applyAreaDamage(1, effect, soundOnly);
            } else if (GameState.currentSkill == 11) {
                effect = 600 + (GameState.skillLevels[0][11] - 1) * 25;
                applyAreaDamage(1, effect, soundOnly);
            }
            // A base below the target's defense would go negative, so the single-target value is
            // clamped at 0 and a 0 is shown. Only the single-target skills read cellIndex after
            // this point.
            if (cellIndex <= 0) {
                cellIndex = 0;
            }
            if (GameState.currentSkill == 0 || GameState.currentSkill == 2 || GameState.currentSkill == 5 || GameState.currentSkill == 9) {
                addDamageNumber(GameState.targetActors[0], cellIndex);
                // Actor 1 loses 20 times the shown value, any other actor the shown value. When
                // the shown value would leave nothing, defeatMonster runs instead.
                if (actors[GameState.targetActors[0]].stats[3] - cellIndex > 0) {
                    if (GameState.targetActors[0] == 1) {
                        actors[GameState.targetActors[0]].stats[3] = actors[GameState.targetActors[0]].stats[3] - 20 * cellIndex;
                    } else {
                        actors[GameState.targetActors[0]].stats[3] = actors[GameState.targetActors[0]].stats[3] - cellIndex;
                    }
                    // A monster that survives a hit chases the player for the next 30 frames of
                    // updateMonsterAi.
                    actors[GameState.targetActors[0]].chaseTimer = 30;
                } else {
                    defeatMonster(GameState.targetActors[0]);
                }
            }
        }
        // Each call, including the sound-only calls made mid-animation, triggers the boss's
        // counterattack while actor 1 is using a skill in the multi-part fight.
        if (canvas.bossFightOn && canvas.bossForm == 1 && actors[1].action == 1006) {
            bossCounterAttack();
        }
    }

    // mode 0 hits monsters in a line in front of the player, mode 1 hits monsters in a box around the player
    private void applyAreaDamage(int mode, int power, boolean soundOnly) {
        // Mode 0 defaults to a reach of 50 and 50 px to each side, which skill 3 keeps. Skill 4
        // narrows the strip to 16 and reaches 25 + 28 per level, 81 at level 2, while skill 7
        // narrows it to 16 with a reach of 70.
        short reach = 50;
        int halfWidth = 50;
        short playerX = actors[0].position[0];
        short playerY = actors[0].position[1];
        if (mode == 0) {
            if (GameState.currentSkill == 4) {
                halfWidth = 16;
                reach = (short) (25 + GameState.skillLevels[0][4] * 28);
            } else if (GameState.currentSkill == 7) {
                halfWidth = 16;
                reach = 70;
            }
            for (int i = 1; i < GameState.actorCounts[1] + 1; i++) {
                boolean hit = false;
                if (actors[i].onScreen && actors[i].lifeState == 0 && actors[i].stats != null) {
                    short x = actors[i].position[0];
                    short y = actors[i].position[1];
                    // The four boxes use the same facing codes as command 111: 0 toward smaller x,
                    // 1 toward larger y, 2 toward larger x and 3 toward smaller y.
                    if (actors[0].facing == 0 && x >= playerX - reach && x <= playerX && y >= playerY - halfWidth && y <= playerY + halfWidth) {
                        hit = true;
                    } else if (actors[0].facing == 1 && x >= playerX - halfWidth && x <= playerX + halfWidth && y >= playerY && y <= playerY + reach) {
                        hit = true;
                    } else if (actors[0].facing == 2 && x >= playerX && x <= playerX + reach && y >= playerY - halfWidth && y <= playerY + halfWidth) {
                        hit = true;
                    } else if (actors[0].facing == 3 && x >= playerX - halfWidth && x <= playerX + halfWidth && y >= playerY - reach && y <= playerY) {
                        hit = true;
                    }
                    if (hit) {
                        // drawPlayerAction makes sound-only calls partway through the animation so
                        // each monster in range gives an impact sound. Skill 4 sounds only once
                        // its last slot is done and at lastActionStep.
                        if (soundOnly) {
                            if (GameState.currentSkill == 3) {
                                playSound(11, false);
                                if (canvas.vibrationLevel >= 1 && !canvas.pauseRequested) {
                                    this.vibrateRequested = true;
                                }
                            }
                            if (GameState.currentSkill == 4) {
                                if (GameState.effectSlotDone[GameState.effectSlotCount - 1] == 1 && GameState.effectSlotFrames[GameState.effectSlotCount - 1] == actors[0].lastActionStep) {
                                    playSound(11, false);
                                    if (canvas.vibrationLevel >= 1 && !canvas.pauseRequested) {
                                        this.vibrateRequested = true;
                                    }
                                }
                            } else if (GameState.currentSkill == 7) {
                                playSound(13, false);
                                if (canvas.vibrationLevel >= 1 && !canvas.pauseRequested) {
                                    this.vibrateRequested = true;
                                }
                            }
                        } else {
                            // The area damage has a floor of 1, where the single-target path
                            // allows 0. Power 300 on a base of 40 gives 300 * 40 / 100 = 120.
                            tempX = GameState.playerStats[0] + GameState.playerStats[6] - actors[i].stats[2] + actors[i].damageBonus;
                            int damage;
                            if ((damage = power * tempX / 100) <= 0) {
                                damage = 1;
                            }
                            addDamageNumber(i, damage);
                            if (actors[i].stats[3] - damage > 0) {
                                if (i == 1) {
                                    actors[i].stats[3] = actors[i].stats[3] - damage * 20;
                                } else {
                                    actors[i].stats[3] = actors[i].stats[3] - damage;
                                }
                                actors[i].chaseTimer = 30;
                            } else {
                                defeatMonster(i);
                            }
                        }
                    }
                }
            }
            return;
        }
        if (mode == 1) {
            short rangeY;
            short rangeX;
            if (GameState.currentSkill == 1) {
                rangeY = 70;
                rangeX = 70;
            } else if (GameState.currentSkill == 8) {
                rangeY = 50;
                rangeX = 50;
            } else {
                // Skills other than 1 and 8 reach a full screen width and height in each
                // direction, so in practice any live on-screen monster with stats is hit.
                rangeY = (short) GameCanvas.screenHeight;
                rangeX = (short) GameCanvas.screenWidth;
            }
            for (int i = 1; i < GameState.actorCounts[1] + 1; i++) {
                boolean hit = false;
                if (actors[i].onScreen && actors[i].lifeState == 0 && actors[i].stats != null) {
                    short x = actors[i].position[0];
                    short y = actors[i].position[1];
                    if (x >= playerX - rangeX && x <= playerX + rangeX && y >= playerY - rangeY && y <= playerY + rangeY) {
                        hit = true;
                    }
                    if (hit) {
                        if (soundOnly) {
                            if (GameState.currentSkill == 8) {
                                playSound(11, false);
                                if (canvas.vibrationLevel >= 1 && !canvas.pauseRequested) {
                                    this.vibrateRequested = true;
                                }
                            } else if (GameState.currentSkill == 1) {
                                playSound(13, false);
                                if (canvas.vibrationLevel >= 1 && !canvas.pauseRequested) {
                                    this.vibrateRequested = true;
                                }
                            }
                        } else {
                            tempX = GameState.playerStats[0] + GameState.playerStats[6] - actors[i].stats[2] + actors[i].damageBonus;
                            short damage;
                            if ((damage = (short) (power * tempX / 100)) <= 0) {
                                damage = 1;
                            }
                            addDamageNumber(i, damage);
                            if (actors[i].stats[3] - damage > 0) {
                                if (i == 1) {
                                    actors[i].stats[3] = actors[i].stats[3] - damage * 20;
                                } else {
                                    actors[i].stats[3] = actors[i].stats[3] - damage;
                                }
                                actors[i].chaseTimer = 30;
                                // chance to freeze the monster
                                if (GameState.currentSkill == 1 && !canvas.bossFightOn) {
                                    // Freeze chance is 15 + 2 * (level - 1) against a roll of
                                    // randomInt(100), so level 4 gives 21. A frozen monster stops
                                    // for 30 + 10 * (level - 1) frames (60 at level 4). Freezing
                                    // is skipped during bossFightOn fights.
                                    int chance = 15 + (GameState.skillLevels[0][1] - 1 << 1);
                                    randomRoll = canvas.randomInt(100);
                                    if (randomRoll <= chance) {
                                        actors[i].action = idleAction;
                                        actors[i].actionStep = 0;
                                        actors[i].statusType = 1;
                                        actors[i].freezeTimer = (short) (30 + (GameState.skillLevels[0][1] - 1) * 10);
                                        actors[i].statusTimer = 999;
                                    }
                                }
                            } else {
                                defeatMonster(i);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies the boss's hit to the player. updatePlayerAction calls it one frame before the boss
     * skill effect ends, and applySkillDamage calls it after each player skill damage while actor
     * 1 is in action 1006.
     */
    private void bossCounterAttack() {
        int percent = 0;
        // Boss damage is 50% of the boss's stats[1] minus 80% of the player's defense
        // (playerStats 2 and 8), plus 30% of stats[1]. When the first part is 0 or less, only the
        // 30% remains. Attack 200 against defense 100 gives 100 - 80 + 60 = 80, and bossSkill 4
        // turns that into 250 * 80 / 100 = 200.
        cellIndex = 50 * actors[1].stats[1] / 100 - (GameState.playerStats[2] + GameState.playerStats[8]) * 80 / 100;
        if (cellIndex <= 0) {
            cellIndex = 30 * actors[1].stats[1] / 100;
        } else {
            cellIndex += 30 * actors[1].stats[1] / 100;
        }
        // Only these actorKinds values give the boss skills a percent. On any other level percent
        // stays 0, and every counterattack deals 1.
        if (GameState.actorKinds[0] == 165 || GameState.actorKinds[0] == 5 || GameState.actorKinds[0] == 168 || GameState.actorKinds[0] == 170
                || GameState.actorKinds[0] == 29 || GameState.actorKinds[0] == 172 || GameState.actorKinds[0] == 35 || GameState.actorKinds[0] == 174) {
            if (bossSkill == 4) {
                percent = 250;
            } else if (bossSkill == 5) {
                percent = 140;
            } else if (bossSkill == 6) {
                percent = 130;
            }
        }
        int damage;
        if ((damage = percent * cellIndex / 100) <= 0) {
            damage = 1;
        }
        addDamageNumber(0, damage);
        // A hit that would leave 0 or less sets hp to 0, defeats the player through defeatUnit(0),
        // and returns the boss to idle.
        if (GameState.hp[0] - damage > 0) {
            GameState.hp[0] = GameState.hp[0] - damage;
            return;
        }
        GameState.hp[0] = 0;
        defeatUnit(0);
        actors[1].action = idleAction;
        actors[1].actionStep = 0;
    }

    // returns the player to idle and resumes a held direction
    private void finishAction(short action, short frameNo) {
        this.actors[0].action = idleAction;
        this.actors[0].actionStep = 0;
        // A direction held during the action resumes at once: held key 0 moves with -1, 1 with -3,
        // 2 with -2 and 3 with -4. Only the first held key counts, and all four are then released.
        if (heldDirections[0]) {
            moveActor(0, -1);
        } else if (heldDirections[1]) {
            moveActor(0, -3);
        } else if (heldDirections[2]) {
            moveActor(0, -2);
        } else if (heldDirections[3]) {
            moveActor(0, -4);
        }
        for (int i = 0; i < 4; i++) {
            heldDirections[i] = false;
        }
    }

    private void updateIdleMonsters() {
        // The loop covers actors 1 to actorCounts[0], the same range render's move loop steps.
        for (int i = 1; i < GameState.actorCounts[0] + 1; i++) {
            if (actors[i].action == idleAction && actors[i].lifeState == 0 && actors[i].freezeTimer == 999 && actors[i].stats != null
                    && (!canvas.bossFightOn || canvas.bossForm != 1)) {
                // An idle monster waits idleTimer[1] frames and then starts a walk. The walk is 2
                // * (actorInfo[type][0] + 1) - 1 steps long (5 for a table value of 2), with an
                // even move argument from 50 up. No idle walks happen in the multi-part fight.
                if (actors[i].idleTimer[0] < actors[i].idleTimer[1]) {
                    actors[i].idleTimer[0]++;
                } else {
                    actors[i].actionStep = -1;
                    actors[i].lastActionStep = (short) ((GameState.actorInfo[actors[i].type][0] + 1 << 1) - 1);
                    moveActor(i, (short) (50 + (canvas.randomInt(4) << 1)));
                }
            }
        }
    }

    /**
     * Same step count rule as an idle walk; action 1002 marks the actor as chasing.
     */
    private void startChase(int direction, int index) {
        // actionStep is not reset, so a chase renewed on each frame by updateMonsterAi keeps its
        // step count running; only the facing, the length and the action change.
        actors[index].facing = (short) direction;
        actors[index].lastActionStep = (short) ((GameState.actorInfo[actors[index].type][0] + 1 << 1) - 1);
        actors[index].action = walkAction;
    }

    /**
     * Loads the large effect frames for skills 6, 10 and 11 into canvas.spriteImages. The frames
     * stay loaded until updatePlayerAction frees the same ranges when the skill ends. Weapons 0 and 2
     * also need frames 269 to 273.
     */
    private void loadSkillFrames() {
        // Skill 6 loads frames 245 to 260 and four ranges between 295 and 311. drawPlayerAction
        // draws frames 246, 247 and 248 onward from them.
        if (GameState.currentSkill == 6) {
            for (int i = 295; i < 297; i++) {
                canvas.spriteImages[i] = canvas.loadImage(new StringBuffer().append("/img/player/").append(i).toString());
            }
            for (int i = 298; i < 301; i++) {
                canvas.spriteImages[i] = canvas.loadImage(new StringBuffer().append("/img/player/").append(i).toString());
            }
            for (int i = 302; i < 305; i++) {
                canvas.spriteImages[i] = canvas.loadImage(new StringBuffer().append("/img/player/").append(i).toString());
            }
            for (int i = 306; i < 312; i++) {
                canvas.spriteImages[i] = canvas.loadImage(new StringBuffer().append("/img/player/").append(i).toString());
            }
            for (int i = 245; i < 261; i++) {
                canvas.spriteImages[i] = canvas.loadImage(new StringBuffer().append("/img/player/").append(i).toString());
            }
            return;
        }
        if (GameState.currentSkill == 10) {
            // Skill 10 loads frames 281 to 294 and 261 to 262; drawPlayerAction draws 256 and 257
            // for the body and slot frames from 258 and 271.
            for (int i = 281; i < 295; i++) {
                canvas.spriteImages[i] = canvas.loadImage(new StringBuffer().append("/img/player/").append(i).toString());
            }
            for (int i = 261; i < 263; i++) {
                canvas.spriteImages[i] = canvas.loadImage(new StringBuffer().append("/img/player/").append(i).toString());
            }
            if (GameState.weaponType == 0 || GameState.weaponType == 2) {
                for (int i = 269; i < 274; i++) {
                    canvas.spriteImages[i] = canvas.loadImage(new StringBuffer().append("/img/player/").append(i).toString());
                }
                return;
            }
        } else if (GameState.currentSkill == 11) {
            // Skill 11 loads 274 to 280, 377 to 384, and 313 and 317. render draws frames 278 +
            // actionStep and 282 for the body, and drawPlayerAction draws slot frames from 294.
            for (int i = 274; i < 281; i++) {
                canvas.spriteImages[i] = canvas.loadImage(new StringBuffer().append("/img/player/").append(i).toString());
            }
            for (int i = 377; i < 385; i++) {
                canvas.spriteImages[i] = canvas.loadImage(new StringBuffer().append("/img/player/").append(i).toString());
            }
            canvas.spriteImages[313] = canvas.loadImage("/img/player/313");
            canvas.spriteImages[317] = canvas.loadImage("/img/player/317");
            if (GameState.weaponType == 0 || GameState.weaponType == 2) {
                for (int i = 269; i < 274; i++) {
                    canvas.spriteImages[i] = canvas.loadImage(new StringBuffer().append("/img/player/").append(i).toString());
                }
            }
        }
    }

    private void setScriptEmotes() {
        // Both emotes are cleared on each call, so an emote shows only on the step that sets it.
        // In this method only the NPC emote is set: 0 on step 50 and 3 on steps 54 and 56.
        npcEmote = -1;
        playerEmote = -1;
        if (scriptStep == 50) {
            npcEmote = 0;
            return;
        }
        if (scriptStep == 54 || scriptStep == 56) {
            npcEmote = 3;
        }
    }

    private void idleAllMonsters() {
        // Commands 117 and 123 call this before the quest chat and the quest list open.
        for (int i = 1; i < GameState.actorCounts[0] + 1; i++) {
            resetEntity(i);
        }
    }

    // draws the player, monsters, NPCs and drops in draw order
    private void drawActors() {
        // Walks drawOrder over actors 0 to actorCounts[1]. Live actors, dying ones until deathTimer
        // reaches 99, and drops are drawn.
        for (int i = 0; i < GameState.actorCounts[1] + 1; i++) {
            drawIndex = drawOrder[i];
            if (actors[drawIndex].lifeState == 0 || actors[drawIndex].lifeState == 1 && actors[drawIndex].deathTimer < 99 || actors[drawIndex].lifeState == 2) {
                if (drawIndex == 0) {
                    // During skills 6, 10 and 11 the player's shadow and body come from
                    // drawPlayerAction and from render instead.
                    if (actors[0].action != 1006 || actors[0].action == 1006 && GameState.currentSkill != 6 && GameState.currentSkill != 10 && GameState.currentSkill != 11) {
                        drawShadow(actors[0].position[0], actors[0].position[1] + 3);
                    }
                    // The spawn effect is drawn in two layers, 0 before the player's body and 1
                    // after it, while spawnTimer is 4 or less.
                    if (spawnTimer <= 4) {
                        drawSpawnEffect(0);
                    }
                    // Attacks and skills go through drawPlayerAction. An idle player alternates
                    // drawPlayerAlt and drawPlayer by blinkTick / 3. Script steps 2022 to 2029
                    // draw the player only at 2022, and step 221 leaves the drawing to
                    // drawBossEvent.
                    if (actors[0].action != idleAction && actors[0].action != walkAction) {
                        drawPlayerAction();
                    } else if (actors[0].action == idleAction) {
                        if (actors[0].lifeState == 0) {
                            if (scriptStep >= 2022 && scriptStep <= 2029) {
                                if (scriptStep == 2022) {
                                    drawPlayer();
                                }
                            } else if (scriptStep != 221) {
                                if (blinkTick / 3 == 0) {
                                    drawPlayerAlt();
                                } else {
                                    drawPlayer();
                                }
                            }
                        } else if (actors[0].lifeState == 1 && (actors[0].deathTimer / 2 == 1 || actors[0].deathTimer / 2 == 3)) {
                            drawPlayer();
                        }
                    } else if (actors[0].lifeState == 0) {
                        drawPlayer();
                    } else if (actors[0].lifeState == 1 && (actors[0].deathTimer / 2 == 1 || actors[0].deathTimer / 2 == 3)) {
                        drawPlayer();
                    }
                    if (spawnTimer <= 4) {
                        drawSpawnEffect(1);
                    }
                    // hit flash on the player, timed to the attacking monster's animation
                    if (GameState.targetActors[1] != -1 && actors[GameState.targetActors[1]].action == 1005) {
                        // The kind is the actorKinds entry for the attacker's type, and group is
                        // kind / 6. The kind decides which step of its attack lands. The first set
                        // flashes on steps 6 and 7, the second on 3 and 4, the third on 2 and 3.
                        // The first step of each pair also queues pending action 90.
                        int group = GameState.actorKinds[actors[GameState.targetActors[1]].type] / 6;
                        short kind;
                        // Kind 13 gives group 2, so it falls in the second set and flashes on
                        // steps 3 and 4. Kind 17 also gives group 2 but is excluded there, and
                        // with no other set naming it, no flash is drawn.
                        if ((kind = GameState.actorKinds[actors[GameState.targetActors[1]].type]) < 162 && (group == 0 || group == 1 || group == 4 || group == 5 || group == 6
                                || group == 8 || group == 9 || group == 11 || group == 14 || group == 16 || group == 18 || group == 20
                                || group == 21 || group == 24 || group == 15) || kind == 163 || kind == 164 || kind == 166 || kind == 167
                                || kind == 169 || kind == 171 || kind == 173 || kind >= 175 && kind <= 184 || kind >= 192 && kind <= 193
                                || kind == 200 || kind == 209 || kind >= 213 && kind <= 231 || kind >= 241 && kind <= 255
                                || kind >= 261 && kind <= 271 || kind >= 277 && kind <= 278) {
                            if (actors[GameState.targetActors[1]].actionStep == 6) {
                                playSound(90, false);
                                drawHitEffect(0);
                            } else if (actors[GameState.targetActors[1]].actionStep == 7) {
                                drawHitEffect(1);
                            }
                        } else if (kind < 162 && (group == 2 && kind != 17 || group == 3 || group == 10 || group == 26 || group == 12
                                || group == 22 || group == 23 || group == 25 || kind == 162) || kind >= 201 && kind <= 207
                                || kind >= 210 && kind <= 212 || kind >= 232 && kind <= 240 || kind >= 256 && kind <= 260
                                || kind >= 272 && kind <= 276) {
                            if (actors[GameState.targetActors[1]].actionStep == 3) {
                                playSound(90, false);
                                drawHitEffect(0);
                            } else if (actors[GameState.targetActors[1]].actionStep == 4) {
                                drawHitEffect(1);
                            }
                        } else if (kind < 162 && (group == 7 || group == 13 || group == 17 || group == 19) || kind >= 185 && kind <= 191
                                || kind >= 194 && kind <= 199 || kind == 208) {
                            if (actors[GameState.targetActors[1]].actionStep == 2) {
                                playSound(90, false);
                                drawHitEffect(0);
                            } else if (actors[GameState.targetActors[1]].actionStep == 3) {
                                drawHitEffect(1);
                            }
                        }
                    }
                } else if (actors[drawIndex].stats == null) {
                    // NPCs have no stats. On map 0 of world 0 they switch between npcBlinkImage
                    // and the first image of their type, 2 px lower; elsewhere they draw that
                    // first image. drawNpcMark puts their mark 35 px above.
                    if (GameState.mapIndex == 0 && GameState.worldIndex == 0) {
                        drawShadow(actors[drawIndex].position[0], actors[drawIndex].position[1] + 3);
                        if (blinkTick / 3 == 0) {
                            graphics.drawImage(npcBlinkImage, actors[drawIndex].position[0], actors[drawIndex].position[1] + 2, 33);
                        } else {
                            graphics.drawImage(monsterImages[actors[drawIndex].type * 20], actors[drawIndex].position[0], actors[drawIndex].position[1] + 2, 33);
                        }
                    } else {
                        drawShadow(actors[drawIndex].position[0], actors[drawIndex].position[1] + 3);
                        graphics.drawImage(monsterImages[actors[drawIndex].type * 20], actors[drawIndex].position[0], actors[drawIndex].position[1], 33);
                    }
                    drawNpcMark(drawIndex, actors[drawIndex].position[0], actors[drawIndex].position[1] - 35);
                } else {
                    // An actor counts as visible within half its width (actorInfo[6] / 2)
                    // horizontally and its full height (actorInfo[7]) vertically of the screen.
                    // onScreen is set only here. Targeting, monster AI and area damage all require
                    // it.
                    cellIndex = GameState.actorInfo[actors[drawIndex].type][6] / 2;
                    effect = GameState.actorInfo[actors[drawIndex].type][7] / 2;
                    drawX = actors[drawIndex].position[0];
                    rowCount = actors[drawIndex].position[1];
                    if (drawX + cellIndex > 0 && drawX - cellIndex < GameCanvas.screenWidth && rowCount + GameState.actorInfo[actors[drawIndex].type][7] > 0
                            && rowCount - GameState.actorInfo[actors[drawIndex].type][7] < GameCanvas.screenHeight) {
                        actors[drawIndex].onScreen = true;
                        monsterType = actors[drawIndex].type;
                        // lifeState 2 is a drop. From dropTimer 130 it is drawn only while
                        // dropTimer / 2 is even, so steps 130 and 131 show and 132 and 133 don't.
                        if (actors[drawIndex].lifeState == 2) {
                            // dropped item blinks before it disappears
                            if (actors[drawIndex].dropTimer < 130 || actors[drawIndex].dropTimer >= 130 && actors[drawIndex].dropTimer / 2 % 2 == 0) {
                                drawShadow(drawX, rowCount + 1);
                                graphics.drawImage(dropImage, drawX, rowCount, 33);
                            }
                        } else {
                            if (actors[drawIndex].action == 1005) {
                                // Frame lookup: the frameTable row is type * 4 + flip for walking,
                                // and 2 higher for attacking. The column is facing * 4 +
                                // actionStep / 2, giving 4 frames per direction with each frame
                                // shown for 2 steps. Type 3, attacking, flip 1, facing 2,
                                // actionStep 5 reads row 15, column 10. Each type owns 20 images in
                                // monsterImages, from type * 20.
                                frameIndex = (actors[drawIndex].facing << 2) + actors[drawIndex].actionStep / 2;
                                monsterFrame = GameState.frameTable[(monsterType << 2) + 2 + actors[drawIndex].flip][frameIndex];
                            } else {
                                frameIndex = (actors[drawIndex].facing << 2) + actors[drawIndex].actionStep / 2;
                                monsterFrame = GameState.frameTable[(monsterType << 2) + actors[drawIndex].flip][frameIndex];
                            }
                            // spriteIndex is the type's block of 20 images plus the frame read
                            // above, and it is checked against monsterImages' length before
                            // drawing.
                            spriteIndex = monsterType * 20 + monsterFrame;
                            int shakeX = 0;
                            int shakeY = 0;
                            // The monster the player is hitting is pushed 8 px in the player's
                            // facing for one frame: hitShake goes from 0 to 1 on that frame and
                            // then to 9. This shake is skipped in the multi-part fight.
                            if (drawIndex == GameState.targetActors[0] && (!canvas.bossFightOn || canvas.bossFightOn && canvas.bossForm == 0)) {
                                if (actors[drawIndex].hitShake == 0) {
                                    if (actors[0].facing == 0) {
                                        shakeX = -8;
                                    } else if (actors[0].facing == 1) {
                                        shakeY = 8;
                                    } else if (actors[0].facing == 2) {
                                        shakeX = 8;
                                    } else if (actors[0].facing == 3) {
                                        shakeY = -8;
                                    }
                                    drawX += shakeX;
                                    rowCount += shakeY;
                                    actors[drawIndex].hitShake++;
                                } else if (actors[drawIndex].hitShake == 1) {
                                    actors[drawIndex].hitShake = 9;
                                }
                            }
                            // A freeze from skill 1 (freezeTimer set, statusTimer 999) shows
                            // statusEffectImages[0]. Statuses from skills 2 and 5 (freezeTimer 999, statusTimer
                            // set) show statusEffectImages[1] and [2]. Both sit actorInfo[9] px above the
                            // monster.
                            if (actors[drawIndex].lifeState == 0 && actors[drawIndex].freezeTimer != 999) {
                                if (iconTick / 3 == 0) {
                                    graphics.drawImage(statusEffectImages[0], drawX, rowCount - GameState.actorInfo[actors[drawIndex].type][9] - 5, 33);
                                } else {
                                    graphics.drawImage(statusEffectImages[0], drawX, rowCount - GameState.actorInfo[actors[drawIndex].type][9], 33);
                                }
                            } else if (actors[drawIndex].lifeState == 0 && actors[drawIndex].statusTimer != 999) {
                                if (iconTick / 2 == 0) {
                                    graphics.drawImage(statusEffectImages[1], drawX, rowCount - GameState.actorInfo[actors[drawIndex].type][9] - 5, 33);
                                } else if (iconTick / 2 == 1) {
                                    graphics.drawImage(statusEffectImages[1], drawX, rowCount - GameState.actorInfo[actors[drawIndex].type][9] - 2, 33);
                                } else {
                                    graphics.drawImage(statusEffectImages[2], drawX, rowCount - GameState.actorInfo[actors[drawIndex].type][9], 33);
                                }
                            }
                            if (canvas.bossFightOn && canvas.bossForm == 1) {
                                // multi-part boss body
                                if (actors[drawIndex].deathTimer == 99 || actors[drawIndex].deathTimer < 6 && (actors[drawIndex].deathTimer / 2 == 1 || actors[drawIndex].deathTimer / 2 == 3)) {
                                    // Nine body parts are placed at basePos + (126, 100) plus the
                                    // offset pair in columns 2p and 2p + 1 of the frameTable row in
                                    // levelSelect. The row is actionStep / 2, moved up by 2 while
                                    // attacking and by 5 for bossSkill 4, with row 0 kept as is.
                                    // bossSkill 5 and 6 use row 0 or 1 and take part 6's offset
                                    // from row 10. While dying, only deathTimer 2 and 3 are drawn.
                                    levelSelect = actors[1].actionStep / 2;
                                    if (actors[1].action != walkAction && actors[1].action != idleAction) {
                                        if (actors[1].action == 1005) {
                                            // The attack sound plays on step 4. actionStep 5 gives
                                            // row 5 / 2 = 2, raised by 2 to row 4, where part 7 is
                                            // swapped for image 13; row 3 swaps parts 8 and 7 for
                                            // images 14 and 12.
                                            if (actors[1].actionStep == 4) {
                                                playSound(90, false);
                                            }
                                            if (levelSelect > 0) {
                                                levelSelect += 2;
                                            }
                                            for (int part = 0; part < 9; part++) {
                                                if (levelSelect == 3 && part == 8) {
                                                    graphics.drawImage(monsterImages[14], basePos[0] + 126 + GameState.frameTable[levelSelect][part << 1],
                                                            basePos[1] + 100 + GameState.frameTable[levelSelect][(part << 1) + 1], 20);
                                                } else if (levelSelect == 3 && part == 7) {
                                                    graphics.drawImage(monsterImages[12], basePos[0] + 126 + GameState.frameTable[levelSelect][part << 1],
                                                            basePos[1] + 100 + GameState.frameTable[levelSelect][(part << 1) + 1], 20);
                                                } else if (levelSelect != 4 && levelSelect != 5 || part != 7) {
                                                    graphics.drawImage(monsterImages[part], basePos[0] + 126 + GameState.frameTable[levelSelect][part << 1],
                                                            basePos[1] + 100 + GameState.frameTable[levelSelect][(part << 1) + 1], 20);
                                                } else {
                                                    graphics.drawImage(monsterImages[13], basePos[0] + 126 + GameState.frameTable[levelSelect][part << 1],
                                                            basePos[1] + 100 + GameState.frameTable[levelSelect][(part << 1) + 1], 20);
                                                }
                                            }
                                        } else if (actors[1].action == 1006) {
                                            // For bossSkill 4, actionStep 3 gives row 1 + 5 = 6.
                                            // Sounds play on rows 6 and 8, and rows 6 to 9 swap
                                            // parts 4, 5 and 6 for images 11, 10 and 9.
                                            if (bossSkill == 4) {
                                                if (levelSelect > 0) {
                                                    levelSelect += 5;
                                                }
                                                if (levelSelect == 6) {
                                                    playSound(4, false);
                                                }
                                                if (levelSelect == 8) {
                                                    playSound(8, false);
                                                }
                                                for (int part = 0; part < 9; part++) {
                                                    if (levelSelect >= 6 && levelSelect <= 9 && part == 4) {
                                                        graphics.drawImage(monsterImages[11], basePos[0] + 126 + GameState.frameTable[levelSelect][part << 1],
                                                                basePos[1] + 100 + GameState.frameTable[levelSelect][(part << 1) + 1], 20);
                                                    } else if (levelSelect >= 6 && levelSelect <= 9 && part == 5) {
                                                        graphics.drawImage(monsterImages[10], basePos[0] + 126 + GameState.frameTable[levelSelect][part << 1],
                                                                basePos[1] + 100 + GameState.frameTable[levelSelect][(part << 1) + 1], 20);
                                                    } else if (levelSelect >= 6 && levelSelect <= 9 && part == 6) {
                                                        graphics.drawImage(monsterImages[9], basePos[0] + 126 + GameState.frameTable[levelSelect][part << 1],
                                                                basePos[1] + 100 + GameState.frameTable[levelSelect][(part << 1) + 1], 20);
                                                    } else {
                                                        graphics.drawImage(monsterImages[part], basePos[0] + 126 + GameState.frameTable[levelSelect][part << 1],
                                                                basePos[1] + 100 + GameState.frameTable[levelSelect][(part << 1) + 1], 20);
                                                    }
                                                }
                                            } else if (bossSkill == 5) {
                                                // For bossSkill 5, actionSteps 2 to 9 use row 1,
                                                // which also draws part 6 as image 9 at row 10's
                                                // offset; all other steps use row 0.
                                                if (actors[1].actionStep == 4) {
                                                    playSound(8, false);
                                                }
                                                if (levelSelect >= 1 && levelSelect <= 4) {
                                                    levelSelect = 1;
                                                } else {
                                                    levelSelect = 0;
                                                }
                                                for (int part = 0; part < 9; part++) {
                                                    if (levelSelect == 1 && part == 6) {
                                                        graphics.drawImage(monsterImages[9], basePos[0] + 126 + GameState.frameTable[10][part << 1],
                                                                basePos[1] + 100 + GameState.frameTable[10][(part << 1) + 1], 20);
                                                    } else {
                                                        graphics.drawImage(monsterImages[part], basePos[0] + 126 + GameState.frameTable[levelSelect][part << 1],
                                                                basePos[1] + 100 + GameState.frameTable[levelSelect][(part << 1) + 1], 20);
                                                    }
                                                }
                                            } else if (bossSkill == 6) {
                                                // For bossSkill 6 only actionSteps 2 to 5 use row 1,
                                                // and the sound plays on step 1.
                                                if (actors[1].actionStep == 1) {
                                                    playSound(7, false);
                                                }
                                                if (levelSelect >= 1 && levelSelect <= 2) {
                                                    levelSelect = 1;
                                                } else {
                                                    levelSelect = 0;
                                                }
                                                for (int part = 0; part < 9; part++) {
                                                    if (levelSelect == 1 && part == 6) {
                                                        graphics.drawImage(monsterImages[9], basePos[0] + 126 + GameState.frameTable[10][part << 1],
                                                                basePos[1] + 100 + GameState.frameTable[10][(part << 1) + 1], 20);
                                                    } else {
                                                        graphics.drawImage(monsterImages[part], basePos[0] + 126 + GameState.frameTable[levelSelect][part << 1],
                                                                basePos[1] + 100 + GameState.frameTable[levelSelect][(part << 1) + 1], 20);
                                                    }
                                                }
                                            }
                                        }
                                    } else if (state == 168) {
                                        // In state 168 and while idle or walking, all nine parts
                                        // use their plain images at row actionStep / 2.
                                        for (int part = 0; part < 9; part++) {
                                            graphics.drawImage(monsterImages[part], basePos[0] + 126 + GameState.frameTable[levelSelect][part << 1],
                                                    basePos[1] + 100 + GameState.frameTable[levelSelect][(part << 1) + 1], 20);
                                        }
                                    } else {
                                        for (int part = 0; part < 9; part++) {
                                            graphics.drawImage(monsterImages[part], basePos[0] + 126 + GameState.frameTable[levelSelect][part << 1],
                                                    basePos[1] + 100 + GameState.frameTable[levelSelect][(part << 1) + 1], 20);
                                        }
                                    }
                                }
                            } else if (actors[drawIndex].deathTimer == 99 || actors[drawIndex].deathTimer < 6 && (actors[drawIndex].deathTimer / 2 == 1 || actors[drawIndex].deathTimer / 2 == 3)) {
                                // Monsters at least 45 px wide get bigShadow; smaller ones get the
                                // shadow drawn by drawShadow.
                                if (GameState.actorInfo[actors[drawIndex].type][6] >= 45) {
                                    graphics.drawImage(bigShadow, drawX, rowCount + 5, 33);
                                } else {
                                    drawShadow(drawX, rowCount + 3);
                                }
                                // actorInfo[type][3] is the vertical offset of the sprite. If the
                                // index or any table is out of range, the monster's body is
                                // skipped but its shadow stays.
                                if (spriteIndex >= 0 && GameState.actorInfo != null && monsterImages != null && spriteIndex < monsterImages.length
                                        && monsterType < GameState.actorInfo.length && GameState.actorInfo[monsterType] != null
                                        && 3 < GameState.actorInfo[monsterType].length && monsterImages[spriteIndex] != null) {
                                    graphics.drawImage(monsterImages[spriteIndex], drawX, rowCount + GameState.actorInfo[monsterType][3], 33);
                                }
                            }
                            if (actors[drawIndex].action == 1005) {
                                // attack swing effect
                                if (canvas.bossFightOn && canvas.bossForm == 1 && (actors[drawIndex].actionStep == 4 || actors[drawIndex].actionStep == 5)) {
                                    drawEffect(graphics, 354, actors[drawIndex].position[0] - 95, actors[drawIndex].position[1] - 20, 4, 16);
                                } else {
                                    // The swing effect depends on the class in
                                    // monsterInfo(kind)[1]. It is drawn only on steps 6 to 8
                                    // (actionStep / 3 == 2), on the side given by facingSide. Class
                                    // 33 draws both sides when facing along y.
                                    cellIndex = GameMenu.monsterInfo(GameState.actorKinds[monsterType])[1];
                                    // Because the test is negated, classes 0, 1, 5, 8, 9, 11, 14,
                                    // 15, 16, 20 and 27 to 33 take the else branch, and only 4, 18
                                    // and 21 draw in this first branch. In the else branch 5 and 8
                                    // use the last offsets, 27, 32 and 33 their own, and the rest
                                    // the default.
                                    if (cellIndex != 0 && cellIndex != 1 && cellIndex != 5 && cellIndex != 8 && cellIndex != 9 && cellIndex != 11
                                            && cellIndex != 14 && cellIndex != 15 && cellIndex != 16 && cellIndex != 20
                                            && (cellIndex < 27 || cellIndex > 33)) {
                                        if (cellIndex == 4 || cellIndex == 18 || cellIndex == 21) {
                                            if (facingSide(drawIndex) == 0 && actors[drawIndex].actionStep / 3 == 2) {
                                                drawEffect(graphics, 336, drawX - GameState.actorInfo[actors[drawIndex].type][6] / 2, rowCount - 42, 4, 16);
                                            } else if (facingSide(drawIndex) == 1 && actors[drawIndex].actionStep / 3 == 2) {
                                                drawEffect(graphics, 321, drawX + GameState.actorInfo[actors[drawIndex].type][6] / 2 - 38, rowCount - 42, 4, 16);
                                            }
                                        }
                                    } else if (cellIndex != 5 && cellIndex != 8) {
                                        if (cellIndex == 27) {
                                            if (facingSide(drawIndex) == 0 && actors[drawIndex].actionStep / 3 == 2) {
                                                drawEffect(graphics, 354, drawX - GameState.actorInfo[actors[drawIndex].type][6] / 2 - 3, rowCount - 46, 4, 16);
                                            } else if (facingSide(drawIndex) == 1 && actors[drawIndex].actionStep / 3 == 2) {
                                                drawEffect(graphics, 355, drawX + GameState.actorInfo[actors[drawIndex].type][6] / 2 - 47, rowCount - 36, 4, 16);
                                            }
                                        } else if (cellIndex == 32) {
                                            if (facingSide(drawIndex) == 0 && actors[drawIndex].actionStep / 3 == 2) {
                                                drawEffect(graphics, 354, drawX - GameState.actorInfo[actors[drawIndex].type][6] / 2 - 3, rowCount - 22, 4, 16);
                                            } else if (facingSide(drawIndex) == 1 && actors[drawIndex].actionStep / 3 == 2) {
                                                drawEffect(graphics, 355, drawX + GameState.actorInfo[actors[drawIndex].type][6] / 2 - 47, rowCount - 12, 4, 16);
                                            }
                                        } else if (cellIndex == 33) {
                                            if (actors[drawIndex].facing == 1 && actors[drawIndex].actionStep / 3 == 2) {
                                                drawEffect(graphics, 354, drawX - GameState.actorInfo[actors[drawIndex].type][6] / 2 - 13, rowCount - 46, 4, 16);
                                                drawEffect(graphics, 355, drawX + GameState.actorInfo[actors[drawIndex].type][6] / 2 - 33, rowCount - 46, 4, 16);
                                            } else if (actors[drawIndex].facing == 3 && actors[drawIndex].actionStep / 3 == 2) {
                                                drawEffect(graphics, 354, drawX - GameState.actorInfo[actors[drawIndex].type][6] / 2 - 13, rowCount - 46, 4, 16);
                                                drawEffect(graphics, 355, drawX + GameState.actorInfo[actors[drawIndex].type][6] / 2 - 33, rowCount - 46, 4, 16);
                                            } else if (facingSide(drawIndex) == 0 && actors[drawIndex].actionStep / 3 == 2) {
                                                drawEffect(graphics, 354, drawX - GameState.actorInfo[actors[drawIndex].type][6] / 2 - 13, rowCount - 46, 4, 16);
                                            } else if (facingSide(drawIndex) == 1 && actors[drawIndex].actionStep / 3 == 2) {
                                                drawEffect(graphics, 355, drawX + GameState.actorInfo[actors[drawIndex].type][6] / 2 - 33, rowCount - 46, 4, 16);
                                            }
                                        } else if (facingSide(drawIndex) == 0 && actors[drawIndex].actionStep / 3 == 2) {
                                            drawEffect(graphics, 354, drawX - GameState.actorInfo[actors[drawIndex].type][6] / 2 - 13, rowCount - 46, 4, 16);
                                        } else if (facingSide(drawIndex) == 1 && actors[drawIndex].actionStep / 3 == 2) {
                                            drawEffect(graphics, 355, drawX + GameState.actorInfo[actors[drawIndex].type][6] / 2 - 33, rowCount - 46, 4, 16);
                                        }
                                    } else if (facingSide(drawIndex) == 0 && actors[drawIndex].actionStep / 3 == 2) {
                                        drawEffect(graphics, 354, drawX - GameState.actorInfo[actors[drawIndex].type][6] / 2 - 3, rowCount - 46, 4, 16);
                                    } else if (facingSide(drawIndex) == 1 && actors[drawIndex].actionStep / 3 == 2) {
                                        drawEffect(graphics, 355, drawX + GameState.actorInfo[actors[drawIndex].type][6] / 2 - 43, rowCount - 46, 4, 16);
                                    }
                                }
                            } else if (actors[drawIndex].action == 1006 && canvas.bossFightOn && canvas.bossForm == 1) {
                                // boss skill effects
                                if (bossSkill == 4 && bossEffectFrame >= 2) {
                                    if (bossEffectFrame == 2) {
                                        graphics.drawImage(bossEffectImages[0], actors[drawIndex].position[0] - 74, actors[drawIndex].position[1] - 28, 24);
                                    } else if (bossEffectFrame == 3) {
                                        graphics.drawImage(bossEffectImages[1], actors[drawIndex].position[0] - 74, actors[drawIndex].position[1] - 28, 24);
                                    } else if (bossEffectFrame == 4) {
                                        graphics.drawImage(bossEffectImages[2], actors[drawIndex].position[0] - 74, actors[drawIndex].position[1] - 28, 24);
                                    } else if (bossEffectFrame >= 5 && bossEffectFrame <= 7) {
                                        graphics.drawImage(bossEffectImages[bossEffectFrame - 2], basePos[0] - 40, GameCanvas.screenHeight - 58, 36);
                                        graphics.drawImage(bossEffectImages[bossEffectFrame - 2], basePos[0] + 22, GameCanvas.screenHeight - 25, 36);
                                        graphics.drawImage(bossEffectImages[bossEffectFrame - 2], basePos[0] + 97, GameCanvas.screenHeight - 46, 36);
                                        graphics.drawImage(bossEffectImages[bossEffectFrame - 2], basePos[0] + 161, GameCanvas.screenHeight - 26, 36);
                                    }
                                } else if (bossSkill == 5 && bossEffectFrame >= 2 && bossEffectFrame <= 10) {
                                    // For bossSkill 5, frames 2 to 10 show sprites 258 to 266 at
                                    // one point and 271 to 279 at three others, all measured from
                                    // basePos[0] and the screen bottom.
                                    drawSpriteFrames(basePos[0] + 95, GameCanvas.screenHeight - 26, 258 + bossEffectFrame - 2);
                                    if (bossEffectFrame >= 2 && bossEffectFrame <= 10) {
                                        drawSpriteFrames(basePos[0] + 26, GameCanvas.screenHeight - 58, 271 + bossEffectFrame - 2);
                                    }
                                    if (bossEffectFrame >= 2 && bossEffectFrame <= 10) {
                                        drawSpriteFrames(basePos[0] + 192, GameCanvas.screenHeight - 25, 271 + bossEffectFrame - 2);
                                    }
                                    if (bossEffectFrame >= 2 && bossEffectFrame <= 10) {
                                        drawSpriteFrames(basePos[0] + 244, GameCanvas.screenHeight - 29, 271 + bossEffectFrame - 2);
                                    }
                                } else if (bossSkill == 6 && bossEffectFrame >= 2 && bossEffectFrame <= 7) {
                                    // For bossSkill 6, frames 2 to 7 show sprites 248 to 253 at
                                    // four points along the bottom of the screen.
                                    drawSpriteFrames(basePos[0] + 46, GameCanvas.screenHeight - 41, 248 + bossEffectFrame - 2);
                                    drawSpriteFrames(basePos[0] + 119, GameCanvas.screenHeight - 17, 248 + bossEffectFrame - 2);
                                    drawSpriteFrames(basePos[0] + 216, GameCanvas.screenHeight - 25, 248 + bossEffectFrame - 2);
                                    drawSpriteFrames(basePos[0] + 292, GameCanvas.screenHeight - 16, 248 + bossEffectFrame - 2);
                                }
                            }
                            // player's normal attack hitting this monster
                            if (actors[0].action == 1005 && GameState.targetActors[0] == drawIndex && actors[0].actionStep >= 1) {
                                // Hit flashes by weapon: weapon 0 shows frame 0 on steps 1, 3 and
                                // 6 and frame 1 on 2, 4 and 7; weapon 1 shows them on 4, 8, 18 and
                                // 5, 9, 19; weapon 2 on 2 and 3. useHitImages chooses images over
                                // effect sprites 312 and 316.
                                int hitFrame = -1;
                                if (GameState.weaponType == 0 && (actors[0].actionStep == 1 || actors[0].actionStep == 3 || actors[0].actionStep == 6)) {
                                    hitFrame = 0;
                                } else if (GameState.weaponType == 0 && (actors[0].actionStep == 2 || actors[0].actionStep == 4 || actors[0].actionStep == 7)) {
                                    hitFrame = 1;
                                } else if (GameState.weaponType == 1 && (actors[0].actionStep == 4 || actors[0].actionStep == 8 || actors[0].actionStep == 18)) {
                                    hitFrame = 0;
                                } else if (GameState.weaponType == 1 && (actors[0].actionStep == 5 || actors[0].actionStep == 9 || actors[0].actionStep == 19)) {
                                    hitFrame = 1;
                                } else if (GameState.weaponType == 2 && actors[0].actionStep == 2) {
                                    hitFrame = 0;
                                } else if (GameState.weaponType == 2 && actors[0].actionStep == 3) {
                                    hitFrame = 1;
                                }
                                if (hitFrame == 0) {
                                    if (useHitImages) {
                                        graphics.drawImage(hitImages[0], drawX, rowCount - 40, 17);
                                    } else {
                                        drawEffect(graphics, 312, drawX, rowCount - 40, 1, 16);
                                    }
                                } else if (hitFrame == 1) {
                                    if (useHitImages) {
                                        graphics.drawImage(hitImages[1], drawX, rowCount - 48, 17);
                                    } else {
                                        drawEffect(graphics, 316, drawX, rowCount - 48, 1, 16);
                                    }
                                }
                            }
                        }
                    } else {
                        actors[drawIndex].onScreen = false;
                    }
                }
            }
        }
    }

    private void drawHitEffect(int frameNo) {
        // The player's hit flash uses the same sprites and heights (40 and 48 px up) as the flash
        // drawn over a monster the player hits.
        if (frameNo == 0) {
            drawEffect(graphics, 312, actors[0].position[0], actors[0].position[1] - 40, 1, 16);
            return;
        }
        if (frameNo == 1) {
            drawEffect(graphics, 316, actors[0].position[0], actors[0].position[1] - 48, 1, 16);
        }
    }

    // draws the player while attacking or casting a skill
    private void drawPlayerAction() {
        if (actors[0].action == 1005) {
            // Ground effect 229 is drawn under the player before the attack frame.
            drawEffect(graphics, 229, actors[0].position[0], actors[0].position[1] + 3, 1, 32);
            // Player sprite numbers are GameState.playerSpriteBase plus a per-action base, plus the step,
            // plus the facing times a stride. A weapon 0 attack uses base 12 and stride 11.
            if (GameState.weaponType == 0) {
                // Weapon 0 at actionStep 2 facing 3 draws playerSpriteBase + 2 + 12 + 33 =
                // playerSpriteBase + 47.
                drawSpriteFrames(actors[0].position[0], actors[0].position[1], GameState.playerSpriteBase + actors[0].actionStep + 12 + actors[0].facing * 11);
                return;
            }
            if (GameState.weaponType == 1) {
                // Weapon 1 shows steps 0 to 5 as actionStep / 2, holds frame 3 for steps 6 to 9, and
                // uses actionStep - 6 from step 10 on. Step 11 is frame 5.
                if (actors[0].actionStep >= 6 && actors[0].actionStep <= 9) {
                    drawSpriteFrames(actors[0].position[0], actors[0].position[1], GameState.playerSpriteBase + 3 + 12 + actors[0].facing * 10);
                    return;
                }
                if (actors[0].actionStep >= 10) {
                    drawSpriteFrames(actors[0].position[0], actors[0].position[1], GameState.playerSpriteBase + (actors[0].actionStep - 6) + 12 + actors[0].facing * 10);
                    return;
                }
                drawSpriteFrames(actors[0].position[0], actors[0].position[1], GameState.playerSpriteBase + actors[0].actionStep / 2 + 12 + actors[0].facing * 10);
                return;
            }
            if (GameState.weaponType == 2) {
                // Weapon 2 plays its sound on step 1 and leaves the beam and the body to
                // drawRangedAttack.
                if (actors[0].actionStep == 1) {
                    playSound(3, false);
                }
                drawRangedAttack();
                return;
            }
        } else if (actors[0].action == 1006) {
            // Skills 6, 10 and 11 leave out the ground effect, like the shadow that drawActors
            // leaves out for them.
            if (GameState.currentSkill != 6 && GameState.currentSkill != 10 && GameState.currentSkill != 11) {
                drawEffect(graphics, 229, actors[0].position[0], actors[0].position[1] + 3, 1, 32);
            }
            if (GameState.currentSkill == 0) {
                if (actors[0].actionStep == 0) {
                    playSound(2, false);
                }
                // Skill 0 uses base 64 with a stride of 6 per facing: step 1 facing 2 draws
                // playerSpriteBase + 1 + 64 + 12 = playerSpriteBase + 77.
                drawSpriteFrames(actors[0].position[0], actors[0].position[1], GameState.playerSpriteBase + actors[0].actionStep + 64 + actors[0].facing * 6);
                return;
            }
            if (GameState.currentSkill == 4) {
                // Skill 4 draws each running slot 23 px (vertical) or 28 px (horizontal) further
                // out along the facing, from frame playerSpriteBase + 88 + slot timer. Slots above
                // the player are drawn before the body so it covers them, and the other facings
                // after it.
                for (int i = 0; i < GameState.effectSlotCount; i++) {
                    if (GameState.effectSlotFrames[i] == 4 && GameState.effectSlotDone[i] == 1) {
                        applySkillDamage(true);
                    }
                    if (GameState.effectSlotFrames[i] != -1 && actors[0].facing == 3) {
                        drawSpriteFrames(actors[0].position[0], actors[0].position[1] - 25 - i * 23, GameState.playerSpriteBase + GameState.effectSlotFrames[i] + 88);
                    }
                }
                drawSpriteFrames(actors[0].position[0], actors[0].position[1], GameState.playerSpriteBase + actors[0].facing * 3);
                for (int i = 0; i < GameState.effectSlotCount; i++) {
                    if (GameState.effectSlotFrames[i] == 4 && GameState.effectSlotDone[i] == 1) {
                        applySkillDamage(true);
                    }
                    if (GameState.effectSlotFrames[i] != -1 && actors[0].facing == 0) {
                        drawSpriteFrames(actors[0].position[0] - 25 - i * 28, actors[0].position[1], GameState.playerSpriteBase + GameState.effectSlotFrames[i] + 88);
                    }
                    if (GameState.effectSlotFrames[i] != -1 && actors[0].facing == 1) {
                        drawSpriteFrames(actors[0].position[0], actors[0].position[1] + 25 + i * 23, GameState.playerSpriteBase + GameState.effectSlotFrames[i] + 88);
                    }
                    if (GameState.effectSlotFrames[i] != -1 && actors[0].facing == 2) {
                        drawSpriteFrames(actors[0].position[0] + 25 + i * 28, actors[0].position[1], GameState.playerSpriteBase + GameState.effectSlotFrames[i] + 88);
                    }
                }
                return;
            }
            if (GameState.currentSkill == 9) {
                // Skill 9 reuses the weapon 0 attack frames, base 12 with a stride of 11.
                drawSpriteFrames(actors[0].position[0], actors[0].position[1], GameState.playerSpriteBase + actors[0].actionStep + 12 + actors[0].facing * 11);
                return;
            }
            if (GameState.currentSkill == 2) {
                if (actors[0].actionStep == 1) {
                    playSound(2, false);
                } else if (actors[0].actionStep == 3) {
                    playSound(8, false);
                    if (canvas.vibrationLevel >= 1 && !canvas.pauseRequested) {
                        vibrateRequested = true;
                    }
                }
                // Skill 2 uses base 60 with a stride of 6 and requests vibration on step 3 under
                // the usual rule.
                drawSpriteFrames(actors[0].position[0], actors[0].position[1], GameState.playerSpriteBase + actors[0].actionStep + 60 + actors[0].facing * 6);
                return;
            }
            if (GameState.currentSkill == 3) {
                if (actors[0].actionStep == 1) {
                    playSound(2, false);
                } else if (actors[0].actionStep == 2) {
                    applySkillDamage(true);
                }
                // Skill 3 makes its sound-only damage call on step 2; the real damage follows in
                // updatePlayerAction at lastActionStep.
                drawSpriteFrames(actors[0].position[0], actors[0].position[1], GameState.playerSpriteBase + actors[0].actionStep + 89 + actors[0].facing * 6);
                return;
            }
            if (GameState.currentSkill == 8) {
                if (actors[0].actionStep == 1) {
                    playSound(6, false);
                } else if (actors[0].actionStep == 3) {
                    applySkillDamage(true);
                }
                // Skill 8 uses base 84 with no facing stride, and skill 1 below uses base 32 the
                // same way.
                drawSpriteFrames(actors[0].position[0], actors[0].position[1], GameState.playerSpriteBase + actors[0].actionStep + 84);
                return;
            }
            if (GameState.currentSkill == 1) {
                if (actors[0].actionStep == 1) {
                    playSound(6, false);
                } else if (actors[0].actionStep == 4) {
                    applySkillDamage(true);
                }
                drawSpriteFrames(actors[0].position[0], actors[0].position[1], GameState.playerSpriteBase + actors[0].actionStep + 32);
                return;
            }
            if (GameState.currentSkill == 5) {
                if (actors[0].actionStep == 0) {
                    playSound(4, false);
                }
                // Skill 5 draws two effect copies 24 px apart along the facing on steps 2 and 3,
                // then the beam and body of drawRangedAttack; skill 7 below does the same with 27
                // px spacing.
                if (actors[0].actionStep == 2 || actors[0].actionStep == 3) {
                    if (actors[0].facing == 0) {
                        for (int i = 0; i < 2; i++) {
                            drawEffect(graphics, 267, actors[0].position[0] - 68 + i * 24, actors[0].position[1] - 28, 4, 16);
                        }
                    } else if (actors[0].facing == 1) {
                        for (int i = 0; i < 2; i++) {
                            drawEffect(graphics, 266, actors[0].position[0] - 17, actors[0].position[1] + 1 + i * 24, 4, 16);
                        }
                    } else if (actors[0].facing == 2) {
                        for (int i = 0; i < 2; i++) {
                            drawEffect(graphics, 267, actors[0].position[0] + 21 + i * 24, actors[0].position[1] - 28, 4, 16);
                        }
                    } else if (actors[0].facing == 3) {
                        for (int i = 0; i < 2; i++) {
                            drawEffect(graphics, 266, actors[0].position[0] - 12, actors[0].position[1] - 80 + i * 24, 4, 16);
                        }
                    }
                }
                drawRangedAttack();
                return;
            }
            if (GameState.currentSkill == 7) {
                if (actors[0].actionStep == 0) {
                    playSound(5, false);
                } else if (actors[0].actionStep == 2) {
                    applySkillDamage(true);
                }
                if (actors[0].actionStep == 2 || actors[0].actionStep == 3) {
                    if (actors[0].facing == 0) {
                        for (int i = 0; i < 2; i++) {
                            drawEffect(graphics, 265, actors[0].position[0] - 71 + i * 27, actors[0].position[1] - 30, 4, 16);
                        }
                    } else if (actors[0].facing == 1) {
                        for (int i = 0; i < 2; i++) {
                            drawEffect(graphics, 264, actors[0].position[0] - 18, actors[0].position[1] - 4 + i * 27, 4, 16);
                        }
                    } else if (actors[0].facing == 2) {
                        for (int i = 0; i < 2; i++) {
                            drawEffect(graphics, 265, actors[0].position[0] + 18 + i * 27, actors[0].position[1] - 30, 4, 16);
                        }
                    } else if (actors[0].facing == 3) {
                        for (int i = 0; i < 2; i++) {
                            drawEffect(graphics, 264, actors[0].position[0] - 10, actors[0].position[1] - 86 + i * 27, 4, 16);
                        }
                    }
                }
                drawRangedAttack();
                return;
            }
            if (GameState.currentSkill == 6) {
                // Skill 6 shows the player standing on steps 0 and 1, nothing on step 2, sprite
                // 246 on steps 3 and 4, and 247 from step 5. Three effects follow from 248: the
                // second starts once the first's timer reaches 3, and the third once the second's
                // does.
                if (actors[0].actionStep == 0 || actors[0].actionStep == 1) {
                    drawShadow(actors[0].position[0], actors[0].position[1] + 3);
                    drawSpriteFrames(actors[0].position[0], actors[0].position[1], GameState.playerSpriteBase + actors[0].facing * 3);
                    return;
                }
                if (actors[0].actionStep >= 3) {
                    if (actors[0].actionStep == 3 || actors[0].actionStep == 4) {
                        drawSpriteFrames(actors[0].position[0], actors[0].position[1], 246);
                        return;
                    }
                    if (actors[0].actionStep >= 5) {
                        // The sound and the vibration request repeat on each frame while any of
                        // these conditions holds.
                        if (actors[0].actionStep == 5 || GameState.effectSlotFrames[0] == 3 || GameState.effectSlotFrames[1] == 3) {
                            playSound(7, false);
                            if (canvas.vibrationLevel >= 1 && !canvas.pauseRequested) {
                                vibrateRequested = true;
                            }
                        }
                        drawSpriteFrames(actors[0].position[0], actors[0].position[1], 247);
                        // In bossFightOn fights the effects sit at fixed heights above the screen
                        // bottom; elsewhere they are placed relative to originX and originY.
                        if (canvas.bossFightOn) {
                            drawSpriteFrames(originX + 200, GameCanvas.screenHeight - 40, 248 + GameState.effectSlotFrames[0]);
                            if (GameState.effectSlotFrames[0] >= 3) {
                                drawSpriteFrames(originX + 30, GameCanvas.screenHeight - 40, 248 + GameState.effectSlotFrames[1]);
                            }
                            if (GameState.effectSlotFrames[1] >= 3) {
                                drawSpriteFrames(originX + 140, GameCanvas.screenHeight - 20, 248 + GameState.effectSlotFrames[2]);
                                return;
                            }
                        } else {
                            drawSpriteFrames(originX + 140, originY + 150, 248 + GameState.effectSlotFrames[0]);
                            if (GameState.effectSlotFrames[0] >= 3) {
                                drawSpriteFrames(originX + 30, originY + 110, 248 + GameState.effectSlotFrames[1]);
                            }
                            if (GameState.effectSlotFrames[1] >= 3) {
                                drawSpriteFrames(originX + 110, originY + 40, 248 + GameState.effectSlotFrames[2]);
                                return;
                            }
                        }
                    }
                }
            } else if (GameState.currentSkill == 10) {
                if (actors[0].actionStep != 0 && actors[0].actionStep != 1) {
                    if (actors[0].actionStep >= 3) {
                        if (actors[0].actionStep != 3 && actors[0].actionStep != 4) {
                            if (actors[0].actionStep == 5) {
                                drawSpriteFrames(actors[0].position[0], actors[0].position[1], 257);
                            }
                        } else {
                            drawSpriteFrames(actors[0].position[0], actors[0].position[1], 256);
                        }
                    }
                } else {
                    drawShadow(actors[0].position[0], actors[0].position[1] + 3);
                    drawSpriteFrames(actors[0].position[0], actors[0].position[1], GameState.playerSpriteBase + actors[0].facing * 3);
                }
                // The first slot's frames run 0 to 12 from sprite 258, and the other three 0 to 8
                // from 271; these match the slot lengths 13 and 9 set by command 113.
                if (GameState.effectSlotFrames[0] == 6 || GameState.effectSlotFrames[1] == 3 || GameState.effectSlotFrames[2] == 3 || GameState.effectSlotFrames[3] == 3) {
                    playSound(8, false);
                    if (canvas.vibrationLevel >= 1 && !canvas.pauseRequested) {
                        vibrateRequested = true;
                    }
                }
                if (canvas.bossFightOn) {
                    if (GameState.effectSlotFrames[0] >= 0 && GameState.effectSlotFrames[0] <= 12) {
                        drawSpriteFrames(originX + 20, GameCanvas.screenHeight - 50, 258 + GameState.effectSlotFrames[0]);
                    }
                    if (GameState.effectSlotFrames[1] >= 0 && GameState.effectSlotFrames[1] <= 8) {
                        drawSpriteFrames(originX + 80, GameCanvas.screenHeight - 5, 271 + GameState.effectSlotFrames[1]);
                    }
                    if (GameState.effectSlotFrames[2] >= 0 && GameState.effectSlotFrames[2] <= 8) {
                        drawSpriteFrames(originX + 130, GameCanvas.screenHeight - 35, 271 + GameState.effectSlotFrames[2]);
                    }
                    if (GameState.effectSlotFrames[3] >= 0 && GameState.effectSlotFrames[3] <= 8) {
                        drawSpriteFrames(originX + 200, GameCanvas.screenHeight - 40, 271 + GameState.effectSlotFrames[3]);
                        return;
                    }
                } else {
                    if (GameState.effectSlotFrames[0] >= 0 && GameState.effectSlotFrames[0] <= 12) {
                        drawSpriteFrames(originX + 90, originY + 150, 258 + GameState.effectSlotFrames[0]);
                    }
                    if (GameState.effectSlotFrames[1] >= 0 && GameState.effectSlotFrames[1] <= 8) {
                        drawSpriteFrames(originX + 160, originY + 100, 271 + GameState.effectSlotFrames[1]);
                    }
                    if (GameState.effectSlotFrames[2] >= 0 && GameState.effectSlotFrames[2] <= 8) {
                        drawSpriteFrames(originX + 26, originY + 84, 271 + GameState.effectSlotFrames[2]);
                    }
                    if (GameState.effectSlotFrames[3] >= 0 && GameState.effectSlotFrames[3] <= 8) {
                        drawSpriteFrames(originX + 90, originY + 36, 271 + GameState.effectSlotFrames[3]);
                        return;
                    }
                }
            } else if (GameState.currentSkill == 11) {
                // Skill 11's three slots run frames 0 to 4 from sprite 294, matching their length
                // of 5; render draws the player's body for this skill.
                if (actors[0].actionStep == 6) {
                    playSound(4, false);
                }
                if (GameState.effectSlotFrames[0] == 1 || GameState.effectSlotFrames[1] == 1 || GameState.effectSlotFrames[2] == 1) {
                    playSound(8, false);
                    if (canvas.vibrationLevel >= 1 && !canvas.pauseRequested) {
                        vibrateRequested = true;
                    }
                }
                if (canvas.bossFightOn) {
                    if (GameState.effectSlotFrames[0] >= 0 && GameState.effectSlotFrames[0] <= 4) {
                        drawSpriteFrames(originX + 20, GameCanvas.screenHeight - 20, 294 + GameState.effectSlotFrames[0]);
                    }
                    if (GameState.effectSlotFrames[1] >= 0 && GameState.effectSlotFrames[1] <= 4) {
                        drawSpriteFrames(originX + 120, GameCanvas.screenHeight - 40, 294 + GameState.effectSlotFrames[1]);
                    }
                    if (GameState.effectSlotFrames[2] >= 0 && GameState.effectSlotFrames[2] <= 4) {
                        drawSpriteFrames(originX + 200, GameCanvas.screenHeight - 25, 294 + GameState.effectSlotFrames[2]);
                        return;
                    }
                } else {
                    if (GameState.effectSlotFrames[0] >= 0 && GameState.effectSlotFrames[0] <= 4) {
                        drawSpriteFrames(originX + 88, originY + 164, 294 + GameState.effectSlotFrames[0]);
                    }
                    if (GameState.effectSlotFrames[1] >= 0 && GameState.effectSlotFrames[1] <= 4) {
                        drawSpriteFrames(originX + 152, originY + 111, 294 + GameState.effectSlotFrames[1]);
                    }
                    if (GameState.effectSlotFrames[2] >= 0 && GameState.effectSlotFrames[2] <= 4) {
                        drawSpriteFrames(originX + 82, originY + 52, 294 + GameState.effectSlotFrames[2]);
                    }
                }
            }
        }
    }

    private void drawRangedAttack() {
        // Step 1 draws a short 20 px beam with a muzzle effect, and steps 2 and 3 a 50 px beam
        // with a 1 px end cap; the beam's side and offsets follow the facing. Facing 2 on step 1
        // draws the beam from x + 21 to x + 41.
        if (actors[0].actionStep == 1) {
            if (actors[0].facing == 0) {
                drawBeam(actors[0].position[0] - 40, actors[0].position[1] - 13, 20, 3, 0);
                drawEffect(graphics, 127, actors[0].position[0] - 50, actors[0].position[1] - 24, 4, 16);
            } else if (actors[0].facing == 1) {
                drawBeam(actors[0].position[0] - 1, actors[0].position[1] + 1, 3, 14, 1);
                drawEffect(graphics, 107, actors[0].position[0] - 12, actors[0].position[1] + 15, 4, 16);
            } else if (actors[0].facing == 2) {
                drawBeam(actors[0].position[0] + 21, actors[0].position[1] - 13, 20, 3, 0);
                drawEffect(graphics, 376, actors[0].position[0] + 41, actors[0].position[1] - 24, 4, 16);
            } else if (actors[0].facing == 3) {
                drawBeam(actors[0].position[0] + 4, actors[0].position[1] - 52, 3, 20, 1);
                drawEffect(graphics, 121, actors[0].position[0] + 4, actors[0].position[1] - 62, 4, 16);
            }
        } else if (actors[0].actionStep == 2 || actors[0].actionStep == 3) {
            if (actors[0].facing == 0) {
                drawBeam(actors[0].position[0] - 70, actors[0].position[1] - 13, 50, 3, 0);
                drawColorBox(7564643, actors[0].position[0] - 70, actors[0].position[1] - 13, 1, 3);
            } else if (actors[0].facing == 1) {
                drawBeam(actors[0].position[0] - 1, actors[0].position[1] + 1, 3, 44, 1);
                drawColorBox(7564643, actors[0].position[0] - 1, actors[0].position[1] + 44, 3, 1);
            } else if (actors[0].facing == 2) {
                drawBeam(actors[0].position[0] + 21, actors[0].position[1] - 13, 50, 3, 0);
                drawColorBox(7564643, actors[0].position[0] + 70, actors[0].position[1] - 13, 1, 3);
            } else if (actors[0].facing == 3) {
                drawBeam(actors[0].position[0] + 4, actors[0].position[1] - 82, 3, 50, 1);
                drawColorBox(7564643, actors[0].position[0] + 4, actors[0].position[1] - 82, 3, 1);
            }
        }
        // Step 3 reuses step 2's frame, so actionStep 3 draws frame 14, the same as actionStep 2.
        int frameNo = actors[0].actionStep + 12;
        if (actors[0].actionStep == 3) {
            frameNo--;
        }
        drawSpriteFrames(actors[0].position[0], actors[0].position[1], GameState.playerSpriteBase + frameNo + actors[0].facing * 3);
    }

    // orientation 0 is horizontal, 1 is vertical
    private void drawBeam(int x, int y, int width, int height, int orientation) {
        if (orientation == 0) {
            // The outer box uses color 7564643, and a white box is drawn over it inset by 1 px on
            // the thin axis, so a 3 px beam shows a 1 px white core.
            drawColorBox(7564643, x, y, width, height);
            drawColorBox(0xffffff, x, y + 1, width, height - 2);
            return;
        }
        if (orientation == 1) {
            drawColorBox(7564643, x, y, width, height);
            drawColorBox(0xffffff, x + 1, y, width - 2, height);
        }
    }

    // rising damage numbers over actors
    private void drawDamageNumbers() {
        for (int i = 0; i < GameState.actorCounts[1] + 1; i++) {
            drawX = actors[i].position[0];
            // Each actor shows up to three numbers, drawn oldest slot last. A number rises 12 px
            // per damageAges step and disappears at damageRiseMax. The player's numbers start 35
            // px up in the r_ digits, with badge 20 for a value of 0 or less. Monster numbers
            // start actorInfo[9] px up in the y_ digits.
            for (int j = 2; j >= 0; j--) {
                if (actors[i].damageAges[j] < damageRiseMax) {
                    if (i == 0) {
                        rowCount = actors[i].position[1] - 35 - actors[i].damageAges[j] * 12;
                    } else {
                        rowCount = actors[i].position[1] - GameState.actorInfo[actors[i].type][9] - actors[i].damageAges[j] * 12;
                    }
                    if (i == 0) {
                        if (actors[i].damageNumbers[j] <= 0) {
                            graphics.drawImage(digitImages[20], drawX, rowCount, 17);
                        } else {
                            // The player's numbers start 25 px left with image offset 10, the r_
                            // digits; monsters use offset 0, the y_ digits.
                            drawNumber(5, actors[i].damageNumbers[j], drawX - 25, rowCount, 10, 10);
                        }
                    } else if (i > 0) {
                        drawNumber(5, actors[i].damageNumbers[j], drawX - 25, rowCount, 10, 0);
                    }
                }
            }
        }
    }

    // draws up to five digits, skipping leading zeros; imageOffset picks the digit color set
    private void drawNumber(int digitCount, int value, int x, int y, int spacing, int imageOffset) {
        // The value is split into five decimal digits: 3072 gives 0, 3, 0, 7, 2.
        digits = new int[5];
        int number = value;
        digits[0] = number / 10000;
        digits[1] = (number - digits[0] * 10000) / 1000;
        digits[2] = (number - digits[0] * 10000 - digits[1] * 1000) / 100;
        digits[3] = (number - digits[0] * 10000 - digits[1] * 1000 - digits[2] * 100) / 10;
        digits[4] = number - digits[0] * 10000 - digits[1] * 1000 - digits[2] * 100 - digits[3] * 10;
        boolean started = false;
        int drawn = 0;
        for (int i = 0; i < 5; i++) {
            if (started) {
                graphics.drawImage(digitImages[digits[i] + imageOffset], x + drawn * 10, y, 20);
                drawn++;
            } else if (digits[i] != 0 || i == 4) {
                x += i * 5;
                graphics.drawImage(digitImages[digits[i] + imageOffset], x + drawn * 10, y, 20);
                started = true;
                drawn = 1;
            }
        }
        // The digit array is allocated and dropped on each call, so no digits are kept between
        // numbers.
        digits = null;
    }

    /**
     * Draws the boss script screen for the current scriptStep: the walker in its walk cycle, the
     * boss sprite, then the dialog box with emotes, the speaker name and two wrapped lines of
     * text.
     */
    private void drawBossEvent() {
        // scriptStep 9999, set when a script ends in command 135, draws nothing.
        if (scriptStep != 9999) {
            if (scriptStep == 201) {
                // The walk cycle shows frames 0, 1, 0, 2 on bossFrame % 4, with x at bossPos[0] +
                // 8 * bossFrame.
                if (bossFrame % 4 == 0 || bossFrame % 4 == 2) {
                    graphics.drawImage(bossFrames[0], bossPos[0] + (bossFrame << 3), bossPos[1], 33);
                    return;
                }
                if (bossFrame % 4 == 1) {
                    graphics.drawImage(bossFrames[1], bossPos[0] + (bossFrame << 3), bossPos[1], 33);
                    return;
                }
                if (bossFrame % 4 == 3) {
                    graphics.drawImage(bossFrames[2], bossPos[0] + (bossFrame << 3), bossPos[1], 33);
                    return;
                }
            } else {
                if (scriptStep == 212) {
                    // Step 212 shows the boss sprite beside the player and the walker standing at
                    // its final position.
                    graphics.drawImage(bossSprite, actors[0].position[0] + 40, actors[0].position[1] + 10, 33);
                    graphics.drawImage(bossFrames[0], bossPos[0] + (bossFrame << 3), bossPos[1], 33);
                    return;
                }
                if (scriptStep == 221) {
                    // Step 221 draws the walker, the boss sprite and the player's attack frame in
                    // the weapon 0 layout, base 12 with a stride of 11, with no dialog box.
                    if (scriptStep >= 201) {
                        graphics.drawImage(bossFrames[0], bossPos[0] + (bossFrame << 3), bossPos[1], 33);
                    }
                    if (scriptStep >= 214) {
                        drawBossSprite();
                    }
                    drawSpriteFrames(actors[0].position[0], actors[0].position[1], GameState.playerSpriteBase + actors[0].actionStep + 12 + actors[0].facing * 11);
                    return;
                }
                // Later steps keep the walker for steps 201 to 1999 and the boss sprite for 214 to
                // 230, then draw a dialog box three lines high at the bottom of the screen.
                if (scriptStep >= 201 && scriptStep < 2000) {
                    graphics.drawImage(bossFrames[0], bossPos[0] + (bossFrame << 3), bossPos[1], 33);
                }
                if (scriptStep >= 214 && scriptStep <= 230) {
                    drawBossSprite();
                }
                canvas.drawFramedBox(0, GameCanvas.screenHeight - canvas.lineHeight * 3 - 10, GameCanvas.screenWidth, canvas.lineHeight * 3 + 12, 2);
                if (playerEmote != -1) {
                    // Emotes are drawn 30 px above the player and 34 px above actor 1; -1 means no
                    // emote.
                    graphics.drawImage(emoteImages[playerEmote], actors[0].position[0], actors[0].position[1] - 30, 33);
                }
                if (npcEmote != -1) {
                    graphics.drawImage(emoteImages[npcEmote], actors[1].position[0], actors[1].position[1] - 34, 33);
                }
                graphics.setColor(0);
                // speaker name
                if (scriptStep != 33 && (scriptStep < 51 || scriptStep % 2 != 1)) {
                    // Step 33 and the odd steps from 51 show the fixed name. Even steps from 50,
                    // except 136 and 210, show GameState.speakerNames[0].
                    if (scriptStep >= 50 && scriptStep % 2 == 0 && scriptStep != 136 && scriptStep != 210) {
                        graphics.drawString(new StringBuffer().append("").append(GameState.speakerNames[0]).append("").toString(), 15,
                                GameCanvas.screenHeight - canvas.lineHeight * 3 - 9, 20);
                    }
                } else {
                    graphics.drawString("米丽娅娜", 15, GameCanvas.screenHeight - canvas.lineHeight * 3 - 9, 20);
                }
                graphics.setColor(0xffffff);
                // Two lines per page: scrollPage 2 shows wrappedLines[4] and [5]. Lines past the
                // end of wrappedLines are skipped.
                for (int i = 0; i < 2; i++) {
                    if ((canvas.scrollPage << 1) + i <= canvas.wrappedLines.length - 1) {
                        graphics.drawString(canvas.wrappedLines[(canvas.scrollPage << 1) + i].trim(), 10, GameCanvas.screenHeight - (canvas.lineHeight << 1) - 5 + i * canvas.lineHeight, 20);
                    }
                }
            }
        }
    }

    private void drawBossSprite() {
        // The same spot as in step 212: 40 px right of and 10 px below the player, anchored at its
        // bottom center.
        graphics.drawImage(bossSprite, actors[0].position[0] + 40, actors[0].position[1] + 10, 33);
    }
}
