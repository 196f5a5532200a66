import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Common base of the field (BossScene, screen 6) and the village (EquipmentForgeScreen, screen 7):
 * actors, map and camera, the queued-command machine, HUD, alerts and dialogs, pause menu, quests,
 * world map, items and image loading. A subclass constructor sets canvas, originX and originY;
 * GameCanvas.setScreen then sets state = startState, and the first render turns 101 into command 1. The
 * subclass supplies render and its own command dispatcher, which runs pendingCommand once per frame.
 */
public abstract class GameMenu {
    // ---- owner, layout origin and the values GameCanvas reads through the subclass types ----
    GameCanvas canvas;
    int originX;
    int originY;
    final int startState = 101; // start state; GameCanvas.setScreen sets state = startState
    final int playState = 102; // play (walking) state
    final short walkAction = 1002; // actor action code: walking
    final short idleAction = 1001; // actor action code: idle
    Graphics graphics; // Graphics of the current frame, set by the first line of render

    // Draws and updates one frame; GameCanvas.paint calls it for screens 6 and 7. It starts with
    // graphics = g; updateTimers(); and turns state 101 into queueCommand(1, false).
    abstract void render(Graphics g);

    // ---- queued commands, states, frame steps and timers ----
    int state; // main state: 101 start, 102 play, 201 script, 8 shop, 140 world map, ...
    int frame; // sub-state inside the state
    int pendingCommand = 999; // queued command; 999 = none, and keys are taken only then
    int currentState = 999; // second busy marker; keys are taken only while it is 999
    boolean keysEnabled; // input ready, set at the end of command 1
    int lastSound = -1; // sound cue last started by playSound
    // command, state and frame restored by command 149 (field) / 129 (village); 999 = keep
    int savedCommand = 999;
    int savedState = 999;
    int savedFrame = 999;
    int commandKey; // key code kept for the command just queued
    // Timers count to 20 after a handler zeroes them, then park at 99.
    int alertTimer = 99; // alert box
    int bonusTick = 99; // quest/name banner
    int pickupBannerTimer = 99; // pick-up banner, drawn while below 16
    int progressBannerTimer = 99; // quest-progress banner, drawn while 16 or less
    int fightStartTimer; // timer of state 168
    int hintTimer = 99; // "not enough MP" hint; 0 starts it, 99 = off
    int mapNameTimer; // hint/intro flag: 0 after loading, 99 after the banner
    int spawnTimer; // appear effect, drawn while 4 or less
    int blinkTick; // idle-blink tick 0..5
    int blinkFrame; // village menu blink 0..5
    int scriptStep; // script step
    int scriptLine; // first dialog line of the step
    int scriptLastLine; // last dialog line of the step
    int sceneFrame; // village ending/credits scroll frame
    int sceneLength; // length of that scroll
    int wipeStep; // step of the vertical tile wipe
    int pausePage; // pause-menu page
    boolean toBeContinued; // "to be continued" overlay request
    int toBeContinuedTimer; // its frame counter
    int bossActionTimer = 99; // boss action timer of the combo fight; 99 = off
    int bossEffectFrame; // frame of the boss skill effect
    int bossEffectLastFrame; // last frame of that effect
    int bossSkill; // current boss attack 4..6
    int randomRoll; // scratch random value
    boolean vibrateRequested; // vibration request

    // Queues command cmd for the subclass dispatcher, which runs it once per frame;
    // queueCommand(999, true) ends the running command. done is true on the "command finished"
    // calls and false on new requests; no caller shows any other effect of it, so only
    // pendingCommand is set.
    void queueCommand(int cmd, boolean done) {
        pendingCommand = cmd;
    }

    // Sets the main state (BossScene writes state = N inline for the same thing).
    void setState(int s) {
        state = s;
    }

    // Sets the sub-state inside the state.
    void setFrame(int f) {
        frame = f;
    }

    // Starts sound cue sound and remembers it in lastSound; commands 3, 907 and 995 reset
    // the short cues to -1 and stop the audio. playSoundEffect drops ids up to 14 and 23, 24,
    // 89, 90 (the cues the field uses) before they reach the player.
    void playSound(int sound, boolean loop) {
        lastSound = sound;
        canvas.playSoundEffect(loop, sound, canvas.volumeLevel);
    }

    // Starts script step step with dialog lines firstLine to lastLine (a row of script_info).
    void setScriptStep(int step, int firstLine, int lastLine) {
        scriptStep = step;
        scriptLine = firstLine;
        scriptLastLine = lastLine;
    }

    // Frame step 1, right after graphics = g. The canvas makes its sprite and tile tables only
    // in an out-of-memory branch, so they are created here before the first sprite or tile is
    // loaded. Then the frame is cleared to black and the base timers that no subclass advances
    // move on; like the subclass timers they stand still while the pause menu is open.
    void updateTimers() {
        if (canvas.spriteImages == null) {
            canvas.spriteImages = new Image[385];
        }
        if (canvas.tileImages == null) {
            canvas.tileImages = new Image[320];
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (!canvas.pauseRequested) {
            // blinkTick cycles 0 to 5; blinkTick / 3 picks one of the two idle poses.
            if (blinkTick < 5) {
                blinkTick++;
            } else {
                blinkTick = 0;
            }
            // The appear effect is drawn while spawnTimer is 4 or less. It counts to 20 and
            // then parks at 99, as the banner timers do.
            if (spawnTimer < 20) {
                spawnTimer++;
            } else {
                spawnTimer = 99;
            }
        }
    }

    // The four end-of-frame steps, called in this order after the overlays and the dispatcher;
    // showAlert is skipped while a pause is pending.

    // End-of-frame step 1: a hit, a skill or a script step asked for a vibration (vibrateRequested, set only
    // while the vibration option canvas.vibrationLevel is on and no pause is pending); the phone
    // vibrates once and the request is used up.
    void processPending() {
        if (vibrateRequested) {
            vibrateRequested = false;
            Display.getDisplay(canvas.game).vibrate(200);
        }
    }

    // End-of-frame steps 2 and 4. No caller, timer, comment or field that nothing else reads
    // shows anything they must do beyond their place in the frame, so they do nothing.
    void clearPendingFlag() {
    }

    void showAlert() {
    }

    // End-of-frame step 3: the marker the field draws over the actor the player targets
    // (markedActor, which nothing else sets) follows the target of this frame,
    // GameState.targetActors[0] (-1: none), and turns through its three frames (animPhase).
    void updateTargetMarker() {
        markedActor = GameState.targetActors[0];
        animPhase = (animPhase + 1) % 3;
    }

    // Stops held input before a new action: the directions pressed during an attack are
    // forgotten (callers then set actor 0 to idle).
    void clearHeldDirections() {
        for (int i = 0; i < 4; i++) {
            heldDirections[i] = false;
        }
    }

    // Helpers of single commands.

    // Command 990, the pause menu's save: the game goes into the slot in play,
    // canvas.selectedSaveSlot (the one Continue loaded, or the one the new game took), as the
    // village's own saves do; the pause menu then shows its notice page (pausePage 990) until a key.
    void saveFromPauseMenu() {
        saveGame(canvas.selectedSaveSlot);
        pausePage = 990;
    }

    // Command 3 (-6 in play, or the pause menu): back to the title's menu, the way the canvas
    // leaves for it (setScreen(4), which also ends a pause). This screen's state becomes 999, so
    // the rest of its frame leaves the title alone.
    void returnToTitle() {
        state = 999;
        canvas.setScreen(4);
    }

    // Leaves this screen for the next map (after 901, the exit square; 139, the player's death;
    // 143, the end of a boss script; 123, the ending): in the ending (123 sets canvas.endingActive)
    // this same map again, restored (canvas.restoringSave), where the village's command 1 goes on with
    // script 275; after a death (138 sets returnToSavePoint) the village the player is bound to,
    // GameState.savePointMap; otherwise the map the exit of this one leads to (row 2 of its
    // map_<code>.txt, see loadMapHeader).
    void enterMap() {
        if (canvas.endingActive) {
            canvas.restoringSave = true;
            goToMap((GameState.worldIndex + 1) * 100 + GameState.mapIndex);
        } else if (GameState.returnToSavePoint) {
            goToMap(GameState.savePointMap);
        } else {
            goToMap(readMapRow(3, 2)[2]);
        }
    }

    // Row `row` of the current map's map_<code>.txt, `count` values. (levelSelect holds the code
    // only while the map loads: the field uses it as scratch every frame.)
    private short[] readMapRow(int count, int row) {
        return canvas.readShortRow(new StringBuffer().append("/data/map/map_")
                .append((GameState.worldIndex + 1) * 100 + GameState.mapIndex).append(".txt").toString(), count, row);
    }

    // Enters map `code` at its start (the map's own data: the canvas holds no place to enter at),
    // on the screen its tier chooses as Continue and the new game do: a village (tier 1) on
    // screen 7, any other map on screen 6. The player's actor goes along in canvas.carriedPlayer, so
    // the field keeps its status (syncStats). This screen's state becomes 999, as when the
    // village leaves for the title, so the rest of its frame leaves the new screen alone.
    private void goToMap(int code) {
        canvas.carriedPlayer = actors[0];
        state = 999;
        GameState.exitReached = false;
        GameState.worldIndex = (short) (code / 100 - 1);
        GameState.mapIndex = (short) (code % 100);
        canvas.savedPlayerPos[0] = -1;
        // A boss map (isBossMap) is entered with its fight to set up, as a save made there
        // comes back (bossFightOn, and mapJustEntered as Continue sets it); no fight is under way.
        canvas.bossFightOn = canvas.isBossMap();
        canvas.mapJustEntered = true;
        canvas.bossForm = 0;
        GameState.mapTier = 0;
        GameState.mapTier = (short) GameCanvas.mapTier(code);
        if (GameState.mapTier == 1) {
            canvas.setScreen(7);
        } else {
            canvas.setScreen(6);
        }
    }

    // A boss script ends in play (the screen sets state 102 next): the player stands as it was
    // (the script stopped it at step -1), and the script's emotes go.
    void endScript() {
        actors[0].action = idleAction;
        actors[0].actionStep = 0;
        npcEmote = -1;
        playerEmote = -1;
    }

    // End of command 111 (attack start): the target may escape the blows of this attack, one
    // time in ten; canceled holds the roll until the attack ends (landBlow).
    void rollEscapeChance() {
        canceled = canvas.randomInt(10) == 0;
    }

    // The boss of the combo fight (actor 1) casts its attack cmd, 4 to 6 (bossSkill). Its effect
    // runs bossEffectFrame from 0 up to bossEffectLastFrame, the frames the screen draws: 2 to 7 for attacks
    // 4 and 6, 2 to 10 for 5; the boss casts (1006) as long, and the screen's counter-attack
    // hits the player as the effect ends.
    void startBossAttack(int cmd) {
        bossSkill = cmd;
        bossEffectFrame = 0;
        bossEffectLastFrame = cmd == 5 ? 11 : 8;
        actors[1].action = 1006;
        actors[1].actionStep = -1;
        actors[1].lastActionStep = (short) bossEffectLastFrame;
    }

    // ---- actors, movement, collision and scratch registers ----
    // Actors stand in screen pixels (position: the feet, x centred), facing facing: 0 left,
    // 1 down, 2 right, 3 up. action is what it does: 1001 idle, 1002 walking, 1005 attacking,
    // 1006 a skill; actionStep counts the steps of the action and lastActionStep is its last step.
    // [0] is the player; the map loaders rebuild the array (in the village loadMapActors). One
    // actor is there from the start, because render and the key code read actors[0] as soon as
    // command 1 has set state 102.
    GameConfig[] actors = {new GameConfig()};
    int[] drawOrder; // actor indices by y, filled by sortActorsByY
    int drawIndex;
    boolean[] heldDirections = new boolean[4]; // up, left, down, right pressed during an attack
    int markedActor = -1; // actor under the selection marker; -1 = none
    int animPhase;
    boolean canceled;
    boolean canMove;
    boolean inCombat;
    int tempX;
    int tempY;
    int cellIndex;
    int effect;
    int drawX;
    int rowCount;
    int levelSelect;
    int attributeCount;
    int attributeIndex;
    short exitCode;
    int frameIndex;
    int spriteIndex;
    int npcEmote = -1; // script emote over the NPC; -1 = none
    int playerEmote = -1; // script emote over the player; -1 = none
    int damageRiseMax;

    // Feeds a direction key to actor index: -1 or 2 up, -2 or 8 down, -3 or 4 left, -4 or 6
    // right. A monster's idle walk hands in the codes of the keys 2, 4, 6 and 8 (50 to 56). The
    // actor turns that way and walks (1002); stepActors takes the steps, frame by frame, until
    // the walk is stopped (993 when the key is released). The other play keys handed in here move
    // nothing: * opens the world map (907; * is one of its keys there too), 0 the area map
    // (state 141, which 0 closes again), and # turns the shortcut page: the eight shortcuts of
    // GameState.shortcuts make two pages of four for the keys 1, 3, 7 and 9 (shortcutPage).
    void moveActor(int index, int key) {
        if (key == -3 || key == canvas.key4) {
            actors[index].facing = 0;
        } else if (key == -2 || key == canvas.key8) {
            actors[index].facing = 1;
        } else if (key == -4 || key == canvas.key6) {
            actors[index].facing = 2;
        } else if (key == -1 || key == canvas.key2) {
            actors[index].facing = 3;
        } else {
            if (key == 42) {
                queueCommand(907, false);
            } else if (key == canvas.key0) {
                setState(141);
            } else if (key == 35) {
                shortcutPage = 1 - shortcutPage;
            }
            return;
        }
        actors[index].action = walkAction;
    }

    // One step of actor index toward smaller x (facing 0), step pixels or, with -1, the walk step
    // of 8 (the map's scripted scroll moves by the same). With follow the camera follows.
    void moveActorLeft(int index, int step, boolean follow) {
        walkActor(index, -1, 0, step, follow);
    }

    // The same toward smaller y (facing 3).
    void moveActorUp(int index, int step, boolean follow) {
        walkActor(index, 0, -1, step, follow);
    }

    // The same toward larger x (facing 2). No caller passes true for the last flag, and nothing
    // shows what it would change.
    void moveActorRight(int index, int step, boolean follow, boolean b) {
        walkActor(index, 1, 0, step, follow);
    }

    // The same toward larger y (facing 1).
    void moveActorDown(int index, int step, boolean follow, boolean b) {
        walkActor(index, 0, 1, step, follow);
    }

    // Moves actor index by step (8 for -1) in the direction (dx, dy), or as far short of that as
    // it can stand (canStand), up to the wall, the edge or the actor in its way. With follow, the camera keeps the actor in the middle of the screen while the
    // map has room to scroll that way: the map and every actor move back by as much as the
    // actor passed the middle, at most the step, so the actor stays put on the screen.
    private void walkActor(int index, int dx, int dy, int step, boolean follow) {
        if (step == -1) {
            step = 8;
        }
        GameConfig actor = actors[index];
        while (step > 0 && !canStand(index, actor.position[0] - basePos[0] + dx * step,
                actor.position[1] - basePos[1] + dy * step)) {
            step--;
        }
        if (step == 0) {
            return;
        }
        actor.position[0] += dx * step;
        actor.position[1] += dy * step;
        if (follow) {
            int middleX = GameCanvas.screenWidth / 2;
            int middleY = GameCanvas.screenHeight / 2;
            int scrollX = 0;
            int scrollY = 0;
            if (dx > 0 && actor.position[0] > middleX) {
                scrollX = -Math.min(Math.min(step, actor.position[0] - middleX),
                        Math.max(0, basePos[0] - mapBounds[1]));
            } else if (dx < 0 && actor.position[0] < middleX) {
                scrollX = Math.min(Math.min(step, middleX - actor.position[0]), Math.max(0, -basePos[0]));
            } else if (dy > 0 && actor.position[1] > middleY) {
                scrollY = -Math.min(Math.min(step, actor.position[1] - middleY),
                        Math.max(0, basePos[1] - mapBounds[3]));
            } else if (dy < 0 && actor.position[1] < middleY) {
                scrollY = Math.min(Math.min(step, middleY - actor.position[1]), Math.max(0, -basePos[1]));
            }
            if (scrollX != 0 || scrollY != 0) {
                basePos[0] += scrollX;
                basePos[1] += scrollY;
                for (int i = 0; i < actors.length; i++) {
                    actors[i].position[0] += scrollX;
                    actors[i].position[1] += scrollY;
                }
                // The first tile drawn is the one the left or top screen edge cuts (as the
                // scripted scroll keeps it), no further than the last screenful of the map.
                tileStart[0] = (short) Math.max(0, Math.min((-basePos[0] - 1) / 24, mapSize[1] - tileCount[1]));
                tileStart[1] = (short) Math.max(0, Math.min((-basePos[1] - 1) / 24, mapSize[0] - tileCount[0]));
            }
        }
    }

    // Whether actor index can stand with its feet at map position (x, y): its 16 x 16 footprint
    // around the feet lies inside the map and on no blocked cell (an upper-layer tile, see
    // loadMapImage), and it does not press into another actor that is there (alive, or an NPC)
    // any closer than 16 pixels on both axes. An actor it already stands that close to does not
    // hold it, so the two can part.
    private boolean canStand(int index, int x, int y) {
        if (x - 8 < 0 || y - 8 < 0 || x + 8 > mapSize[1] * 24 || y + 8 > mapSize[0] * 24) {
            return false;
        }
        for (int corner = 0; corner < 4; corner++) {
            int cellX = (x - 8 + (corner & 1) * 15) / 24;
            int cellY = (y - 8 + (corner >> 1) * 15) / 24;
            if (GameState.tileMap[mapSize[0] + cellY][cellX] != 0) {
                return false;
            }
        }
        for (int i = 0; i < actors.length; i++) {
            if (i != index && actors[i].lifeState == 0) {
                int otherX = actors[i].position[0] - basePos[0];
                int otherY = actors[i].position[1] - basePos[1];
                if (Math.abs(otherX - x) < 16 && Math.abs(otherY - y) < 16
                        && (Math.abs(actors[i].position[0] - actors[index].position[0]) >= 16
                                || Math.abs(actors[i].position[1] - actors[index].position[1]) >= 16)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Whether walking monster index has room for a whole step (8 px) where it faces; if not,
    // the screen stands it idle.
    boolean isPathClear(int index) {
        GameConfig actor = actors[index];
        return canStand(index, actor.position[0] - basePos[0] + (actor.facing == 0 ? -8 : actor.facing == 2 ? 8 : 0),
                actor.position[1] - basePos[1] + (actor.facing == 3 ? -8 : actor.facing == 1 ? 8 : 0));
    }

    // Puts actor index back to idle, its idle wait (idleTimer[0]) counting from 0 again.
    void resetEntity(int index) {
        actors[index].action = idleAction;
        actors[index].actionStep = 0;
        actors[index].idleTimer[0] = 0;
    }

    // Monster `index` turns toward dir (the chase then sets its facing). Turning up or down it
    // keeps looking to the side it looked before (flip picks the mirrored frames): facing down,
    // flip 0 looks right; facing up, flip 1 does.
    void turnActor(short dir, int index) {
        GameConfig actor = actors[index];
        boolean right = actor.facing == 2 || actor.facing == 1 && actor.flip == 0 || actor.facing == 3 && actor.flip == 1;
        if (dir == 1) {
            actor.flip = (short) (right ? 0 : 1);
        } else if (dir == 3) {
            actor.flip = (short) (right ? 1 : 0);
        }
    }

    // The per-frame step of the actors in play (both screens pass true, true, false): with
    // player actor 0, with others the rest; no caller passes true for the last flag, and nothing
    // shows what it would change. A walking player (1002) takes one walk step a frame in its
    // facing, the camera following, and actionStep counts its walk cycle 0 to 3. Any other action
    // counts actionStep up to its last step, lastActionStep: the player's attack and skills are ended there
    // by the screen (its blows land on the way, see landBlow; the effects of skills 4, 6, 10 and
    // 11 run after it, see stepSkillEffects); the others' walks and attacks end here and they
    // stand idle again (a monster walks on the odd steps, moved by the screen), the attack of
    // the monster that attacks the player (GameState.targetActors[1]) hitting it (hitPlayer).
    // Then the timers the actors carry: the dying blink (deathTimer, see defeatMonster and
    // defeatUnit), the age of a drop on the ground (dropTimer), a freeze (freezeTimer, 999 none)
    // and another status (statusTimer, 999 none), and the ages of the damage numbers.
    void stepActors(boolean player, boolean others, boolean c) {
        for (int i = 0; i < actors.length; i++) {
            if (i == 0 ? !player : !others) {
                continue;
            }
            GameConfig actor = actors[i];
            if (i == 0 && actor.action == walkAction) {
                walkActor(0, actor.facing == 0 ? -1 : actor.facing == 2 ? 1 : 0,
                        actor.facing == 3 ? -1 : actor.facing == 1 ? 1 : 0, -1, true);
                actor.actionStep = (short) ((actor.actionStep + 1) % 4);
            } else if (actor.action != idleAction) {
                if (actor.actionStep < actor.lastActionStep) {
                    actor.actionStep++;
                    if (i == 0 && actor.action == 1005) {
                        landBlow();
                    }
                } else if (i != 0) {
                    if (actor.action == 1005 && i == GameState.targetActors[1]) {
                        hitPlayer(i);
                    }
                    resetEntity(i);
                } else if (actor.action == 1006) {
                    stepSkillEffects();
                }
            }
            if (actor.lifeState == 1) {
                actor.deathTimer++;
                if (i == 0 && actor.deathTimer == 8) {
                    queueCommand(137, false);
                } else if (i != 0 && actor.deathTimer == 6) {
                    dropLoot(i);
                }
            } else if (actor.lifeState == 2 && ++actor.dropTimer == 160) {
                actor.lifeState = 3;
            }
            if (actor.freezeTimer != 999 && --actor.freezeTimer <= 0) {
                actor.freezeTimer = 999;
                actor.statusType = -1;
            }
            if (actor.statusTimer != 999 && actor.statusTimer > 0 && --actor.statusTimer == 0) {
                actor.statusTimer = 999;
                actor.statusType = -1;
            }
            for (int j = 0; j < 3; j++) {
                if (actor.damageAges[j] < damageRiseMax) {
                    actor.damageAges[j]++;
                }
            }
        }
    }

    // A blow of the player's attack lands on the steps its sparks show, by weapon
    // (GameState.weaponType): 1, 3 and 6 for 0, 4, 8 and 18 for 1, 2 for 2. It hurts the target,
    // GameState.targetActors[0], if it has stats: the player's attack (playerStats 0 and 6) less the
    // target's defence (stats[2]), plus its damageBonus, at least 1, or nothing when the target
    // escaped this attack (rollEscapeChance). The target is pushed back (hitShake) and chases
    // the player for 30 frames; one with no hp left dies.
    private void landBlow() {
        short step = actors[0].actionStep;
        short target = GameState.targetActors[0];
        if (target == -1 || actors[target].stats == null || actors[target].lifeState != 0
                || !(GameState.weaponType == 0 && (step == 1 || step == 3 || step == 6)
                        || GameState.weaponType == 1 && (step == 4 || step == 8 || step == 18)
                        || GameState.weaponType == 2 && step == 2)) {
            return;
        }
        int damage = 0;
        if (!canceled) {
            damage = Math.max(1, GameState.playerStats[0] + GameState.playerStats[6] - actors[target].stats[2]
                    + actors[target].damageBonus);
        }
        addDamageNumber(target, damage);
        actors[target].hitShake = 0;
        actors[target].chaseTimer = 30;
        actors[target].stats[3] -= damage;
        if (actors[target].stats[3] <= 0) {
            defeatMonster(target);
        }
    }

    // Monster `index` ends an attack on the player: half its attack (stats[1]) less four fifths
    // of the player's defence (playerStats 2 and 8), plus three tenths of its attack, or only those
    // three tenths when the first part is gone (the boss's counter-attack counts the same), at
    // least 1. At no hp left the player dies (defeatUnit).
    private void hitPlayer(int index) {
        if (actors[0].lifeState != 0) {
            return;
        }
        int damage = 50 * actors[index].stats[1] / 100 - (GameState.playerStats[2] + GameState.playerStats[8]) * 80 / 100;
        damage = Math.max(1, (damage <= 0 ? 0 : damage) + 30 * actors[index].stats[1] / 100);
        addDamageNumber(0, damage);
        if (GameState.hp[0] - damage > 0) {
            GameState.hp[0] -= damage;
        } else {
            GameState.hp[0] = 0;
            defeatUnit(0);
        }
    }

    // The effects of skills 4, 6, 10 and 11 run once the player's cast has reached its last step.
    // They have GameState.effectSlotCount slots, whose frame is GameState.effectSlotFrames (-1 not started); a slot
    // finishes as effectSlotDone marks it. Skill 4: each slot runs to the cast's last step (the screen
    // marks it there), goes, and starts the next; the screen hits when the last one has gone.
    // Skills 6, 10 and 11: slot i runs effectSlotLengths[i] frames, the next starting at the third
    // frame; when all have run, effectSlotDone[0] marks the skill done and the player stands up
    // (actionStep 0), which ends it.
    private void stepSkillEffects() {
        if (GameState.currentSkill == 4) {
            for (int i = 0; i < GameState.effectSlotCount; i++) {
                if (GameState.effectSlotDone[i] == 1) {
                    GameState.effectSlotFrames[i] = -1;
                } else if (GameState.effectSlotFrames[i] != -1) {
                    GameState.effectSlotFrames[i]++;
                } else if (i == 0 || GameState.effectSlotDone[i - 1] == 1) {
                    GameState.effectSlotFrames[i] = 0;
                    return;
                }
            }
        } else if (GameState.currentSkill == 6 || GameState.currentSkill == 10 || GameState.currentSkill == 11) {
            boolean running = false;
            for (int i = 0; i < GameState.effectSlotCount; i++) {
                if (GameState.effectSlotFrames[i] == -1 ? i == 0 || GameState.effectSlotFrames[i - 1] >= 3 : GameState.effectSlotFrames[i] < GameState.effectSlotLengths[i]) {
                    GameState.effectSlotFrames[i]++;
                }
                running |= GameState.effectSlotFrames[i] < GameState.effectSlotLengths[i];
            }
            if (!running) {
                GameState.effectSlotDone[0] = 1;
                actors[0].actionStep = 0;
            }
        }
    }

    // Frame step 3: fills drawOrder with the actor indices sorted by y (position[1]), so that an
    // actor lower on the screen is drawn later, over the ones above it; equal y keeps index order.
    // drawOrder is made with the actor array, one entry per actor.
    void sortActorsByY() {
        for (int i = 0; i < drawOrder.length; i++) {
            int j = i;
            while (j > 0 && actors[drawOrder[j - 1]].position[1] > actors[i].position[1]) {
                drawOrder[j] = drawOrder[j - 1];
                j--;
            }
            drawOrder[j] = i;
        }
    }

    // Starts a rising damage number over an actor.
    // The number goes in the actor's oldest of three slots (damageNumbers, its age in damageAges) and
    // rises from there while stepActors ages it up to damageRiseMax.
    void addDamageNumber(int actor, int value) {
        int oldest = 0;
        for (int j = 1; j < 3; j++) {
            if (actors[actor].damageAges[j] > actors[actor].damageAges[oldest]) {
                oldest = j;
            }
        }
        actors[actor].damageNumbers[oldest] = (short) value;
        actors[actor].damageAges[oldest] = 0;
    }

    // Monster `index` is killed: it stops and blinks (lifeState 1, deathTimer from 0, see
    // stepActors) before its loot lies there (dropLoot), and the player gains its experience
    // (stats[4]) in GameState.experience {now, needed}: reaching what is needed makes a level
    // (GameState.playerLevel) and the rest carries over.
    void defeatMonster(int index) {
        GameConfig actor = actors[index];
        actor.lifeState = 1;
        actor.deathTimer = 0;
        actor.action = idleAction;
        actor.actionStep = 0;
        if (GameState.targetActors[1] == index) {
            GameState.targetActors[1] = -1;
        }
        GameState.experience[0] += actor.stats[4];
        while (GameState.experience[0] >= GameState.experience[1]) {
            GameState.experience[0] -= GameState.experience[1];
            GameState.playerLevel++;
        }
    }

    // After the dying blink, a killed monster leaves its loot where it fell, a drop (lifeState 2)
    // that command 115 picks up entry by entry (dropEntry): its gold (stats[5]) and its item (stats[6],
    // named in dropNames[0]), dropEntryCount entries in all; with neither it is gone (lifeState 3). The
    // drop blinks from dropTimer 130 and is gone at 160 (stepActors).
    private void dropLoot(int index) {
        GameConfig actor = actors[index];
        int item = actor.stats[6];
        if (actor.stats[5] == 0 && item == 0) {
            actor.lifeState = 3;
            return;
        }
        actor.lifeState = 2;
        actor.dropTimer = 0;
        actor.dropValues = new short[] {(short) actor.stats[5], (short) (item == 0 ? -1 : item), -1};
        actor.dropNames = new String[] {"", ""};
        actor.dropEntry = (short) (actor.stats[5] == 0 ? 1 : 0);
        actor.dropEntryCount = (short) (item == 0 ? 1 : 2);
        if (item != 0) {
            actor.dropNames[0] = canvas.readTextLine(new StringBuffer().append("/data/item/item_name_").append(item / 200)
                    .append(".txt").toString(), item % 200);
        }
    }

    // The player (actor 0) is killed: it stops and blinks (lifeState 1, deathTimer from 0); at
    // the end of the blink stepActors queues the death alert (137).
    void defeatUnit(int index) {
        clearHeldDirections();
        actors[index].lifeState = 1;
        actors[index].deathTimer = 0;
        actors[index].action = idleAction;
        actors[index].actionStep = 0;
    }

    // Puts entry `kind` (1 or 2) of drop `actor`, an item id, into the bag
    // (GameState.bag: id, count, level, extra). Items from 2200 up stack: one more on a
    // row of the same id and level that holds fewer than 99 (the most the shops sell at once);
    // otherwise the item takes a new row, as the shops add them: equipment (below 2200) {id,
    // -1, 1, -1}, gems (2200 to 2399) {id, 1, 1, -1}, other items {id, 1, -1, -1}. A new row
    // needs room: the bag holds bagPages * 7 rows; false when it is full.
    boolean tryAddItem(int actor, int kind) {
        int id = actors[actor].dropValues[kind];
        int level = id < 2400 ? 1 : -1;
        for (int row = 0; id >= 2200 && row < GameState.bag[0].size(); row++) {
            int count = ((Integer) GameState.bag[1].elementAt(row)).intValue();
            if (((Integer) GameState.bag[0].elementAt(row)).intValue() == id
                    && ((Integer) GameState.bag[2].elementAt(row)).intValue() == level && count < maxStack) {
                GameState.bag[1].setElementAt(new Integer(count + 1), row);
                return true;
            }
        }
        if (GameState.bag[0].size() >= GameState.bagPages * 7) {
            return false;
        }
        GameState.bag[0].addElement(new Integer(id));
        GameState.bag[1].addElement(new Integer(id < 2200 ? -1 : 1));
        GameState.bag[2].addElement(new Integer(level));
        GameState.bag[3].addElement(new Integer(-1));
        return true;
    }

    // After a pick-up (command 115): when the item just taken, entry kind of the drop of actor
    // (dropValues), is one a held quest asks for, the pick-up banner shows how many of it the bag
    // holds against the need (pickupCount) and the quest-progress banner under it shows the
    // quest's name with the same count (questProgressName, questProgress; progressBannerTimer 0 starts it).
    // On a boss map (canvas.bossFightOn) the item the boss (actor 1) left is its prize, and the
    // script after the fight starts (147; 115 leaves it queued).
    void showPickupProgress(int actor, int kind) {
        int id = actors[actor].dropValues[kind];
        for (int i = 0; i < GameState.questList.size(); i++) {
            for (int j = 0; j < 3; j++) {
                if (GameState.questStates[i] != 8001 && GameState.questRequirements[i][j] == id) {
                    questProgress[0] = pickupCount[0] = bagCount(id);
                    questProgress[1] = pickupCount[1] = GameState.questRequirements[i][j + 3];
                    questProgressName = questName(questAt(i));
                    progressBannerTimer = 0;
                }
            }
        }
        if (canvas.bossFightOn && actor == 1) {
            queueCommand(147, false);
        }
    }

    // A sale is about to take bag row row (item itemId) away (command 27; a worn row is never
    // sold): the bag rows the worn pieces (GameState.equipped[8] to [15]) and the shortcut keys
    // (GameState.shortcuts[1]) point at move up one past it, as the forge does with its own
    // rows. The one caller passes true.
    void shiftBagRowRefs(int itemId, short row, boolean b) {
        for (int j = 0; j < 8; j++) {
            if (GameState.shortcuts[1][j] > row) {
                GameState.shortcuts[1][j]--;
            }
            if (GameState.equipped[j + 8] > row) {
                GameState.equipped[j + 8]--;
            }
        }
    }

    // ---- map, camera, tiles, events and map loading ----
    short[] basePos = {0, 0}; // screen position of the map origin (camera offset)
    short[] mapBounds = new short[4]; // smallest basePos: [1] x, [3] y
    short[] mapSize = new short[2]; // map size in tiles: rows, columns
    short[] tileCount = new short[2]; // tiles a screen can show: rows, columns
    short[] tileStart = new short[2]; // first tile drawn: column, row
    short[] portalPos = {-1, -1}; // shop-door square from basePos; -1 = none
    short[] exitPos = {-1, -1}; // map-exit square from basePos; -1 = no exit
    boolean eventArmed;
    int eventX;
    int eventY;
    int eventWidth;
    int eventHeight;
    int[] anchorPos;
    int[] sceneActorPos;
    boolean cutsceneActive;
    Image[] monsterImages;

    // The event square of the field map, row 3 of map_<code>.txt {x, y, width, height, event}
    // (x -1: none): it is armed (eventArmed) at eventX, eventY from basePos, eventWidth wide
    // and eventHeight high, and its event is returned. Command 1 arms it when the map loads; the
    // square fires once, and render (or load step 8 resuming a fight) disarms it until the map is
    // entered again.
    int armEventSquare() {
        short[] row = readMapRow(5, 3);
        eventArmed = row[0] != -1;
        eventX = row[0];
        eventY = row[1];
        eventWidth = row[2];
        eventHeight = row[3];
        return row[4];
    }

    // Fires event `event` of the event square: a warp to the map of that code, entered at its
    // start; a negative event is the command -event of the screen, as 141, the boss's arena
    // that starts the combo fight.
    void fireEvent(int event) {
        if (event < 0) {
            queueCommand(-event, false);
            return;
        }
        canvas.stopAudio();
        goToMap(event);
    }

    // Frame step 1: the ground layer of the map (see loadMapImage) at basePos; the camera itself
    // follows the player as it walks.
    void drawBackground() {
        drawTiles(0);
    }

    // Frame step 2: the upper layer of the map, the things that block the way, over the ground
    // and under the actors.
    void drawUpperTiles() {
        drawTiles(mapSize[0]);
    }

    // Draws the tiles of a layer of GameState.tileMap (its first row given) that the screen shows:
    // tileCount rows and columns from tileStart, inside the map. Tile 0 is no tile.
    private void drawTiles(int firstRow) {
        for (int row = tileStart[1]; row < tileStart[1] + tileCount[0] && row < mapSize[0]; row++) {
            for (int column = tileStart[0]; column < tileStart[0] + tileCount[1] && column < mapSize[1]; column++) {
                Image tile = canvas.tileImages[GameState.tileMap[firstRow + row][column]];
                if (tile != null) {
                    graphics.drawImage(tile, basePos[0] + column * 24, basePos[1] + row * 24, 20);
                }
            }
        }
    }

    // The tile wipe, step 0 to 10 (state 159 after a door-shop purchase, wipeStep from -1; the
    // field's script 2022, scriptLine): columns of the wipe tile, 24 px wide, close over the
    // screen, even columns from the top, odd ones from the bottom, until step 5 covers it, and
    // open again. In state 159 the wipe moves on a step a frame; at its end the purchase is
    // delivered, the door shop's entry shopCursor joining the bag as the shops add a row
    // (equipment at level 1 with no gem, goods one with level 1 for a gem, -1 else), and play
    // goes on (905).
    void drawTileWipe(int step) {
        int height = GameCanvas.screenHeight * Math.max(0, 5 - Math.abs(step - 5)) / 5;
        for (int x = 0; x < GameCanvas.screenWidth; x += 24) {
            int top = x / 24 % 2 == 0 ? 0 : GameCanvas.screenHeight - height;
            canvas.fillRectColor(0, x, top, 24, height);
            for (int y = top; y < top + height; y += 24) {
                graphics.drawImage(wipeImages[0], x, y, 20);
            }
        }
        if (state == 159) {
            if (wipeStep < 10) {
                wipeStep++;
            } else if (pendingCommand == 999) {
                if (GameState.purchasePending) {
                    short id = itemIds[shopCursor];
                    GameState.bag[0].addElement(new Integer(id));
                    GameState.bag[1].addElement(new Integer(id < 1600 ? -1 : 1));
                    GameState.bag[2].addElement(new Integer(id < 1600 || id >= 2200 && id < 2400 ? 1 : -1));
                    GameState.bag[3].addElement(new Integer(-1));
                }
                queueCommand(905, false);
            }
        }
    }

    // Readies the tile wipe (door-shop command 899, the field's script step 2021): its tile,
    // /img/ui/28, into wipeImages, which the end of the next loading frees (releaseWipeImage).
    void loadWipeImage() {
        wipeImages = new Image[] {canvas.loadImage("/img/ui/28")};
    }

    // Field load step 2 (mode 0, the only one passed: a fresh map). A field map has the
    // village's files (see loadMapActors) with these differences:
    //   map_<code>.txt row 1 {actors, drawn, types}: actors 1 to actorCounts[0] are the monsters and
    //     NPCs, and actorCounts[1] of them are drawn (more would be drop slots, none of the maps has
    //     them); row 3 the event square (armEventSquare);
    //   npc_<code>.txt: column 1 is the actor's type, a row of mon_<code>.txt (the actor's
    //     type); the other columns as in the village;
    //   mon_<code>.txt: one row per type {kind, level, attack, defence, hp, exp, gold, item,
    //     idle}: the kinds go to GameState.actorKinds (the tables of /data/mon are per kind), the
    //     rest to the actors of the type (initStats); a type with hp 0 is an NPC.
    void loadFieldActors(int mode) {
        loadMapHeader();
        String map = new StringBuffer().append("/data/map/map_").append(levelSelect).append(".txt").toString();
        GameState.actorCounts = canvas.readShortRow(map, 3, 1);
        short[][] types = canvas.readShortMatrix(new StringBuffer().append("/data/map/mon_").append(levelSelect)
                .append(".txt").toString(), GameState.actorCounts[2], 9);
        GameState.actorKinds = new short[GameState.actorCounts[2]];
        for (int i = 0; i < GameState.actorCounts[2]; i++) {
            GameState.actorKinds[i] = types[i][0];
        }
        actors = new GameConfig[GameState.actorCounts[1] + 1];
        drawOrder = new int[actors.length];
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new GameConfig();
            actors[i].action = idleAction;
        }
        placePlayer(0);
        short[][] table = canvas.readShortMatrix(new StringBuffer().append("/data/map/npc_").append(levelSelect)
                .append(".txt").toString(), GameState.actorCounts[0], 10);
        for (int i = 1; i < GameState.actorCounts[0] + 1; i++) {
            actors[i].type = table[i - 1][1];
            actors[i].position[0] = (short) (basePos[0] + table[i - 1][2]);
            actors[i].position[1] = (short) (basePos[1] + table[i - 1][3]);
            actors[i].chatId = table[i - 1][4];
            actors[i].questId = table[i - 1][5];
            actors[i].questCount = table[i - 1][6];
            actors[i].name = canvas.readTextLine(new StringBuffer().append("/data/map/npc_name_")
                    .append(levelSelect).append(".txt").toString(), i - 1);
        }
    }

    // Load step 2 of a game that Continue has loaded (canvas.restoringSave, set by
    // GameCanvas.handleLoadSlotKey): the saved map with its actors as the map's files have them, and
    // the camera and the player at the saved place (placePlayer takes it from the canvas, where
    // loadFullState put it). A village (tier 1 in GameState.mapTier, by which Continue picked the
    // screen) loads as command 1 loads any map; the field too, but without syncStats: the actor
    // in canvas.carriedPlayer is the one of the map left before the title, not of this game.
    void loadSavedPosition(int mode) {
        if (GameState.mapTier == 1) {
            loadMapActors();
            loadMapHeader();
            placePlayer(mode);
            loadNpcs();
            loadNpcImages();
        } else {
            loadFieldActors(mode);
            initStats();
            finishStats();
            if (GameState.actorKinds[0] != 5 && GameState.actorKinds[0] != 29 && GameState.actorKinds[0] != 35) {
                loadMonsterTables();
            }
        }
    }

    // Field load step 2b: the player arrives as it left the last map (canvas.carriedPlayer, see
    // goToMap): its status effect and how long that lasts (143 clears them in both).
    void syncStats() {
        if (canvas.carriedPlayer != null) {
            actors[0].statusType = canvas.carriedPlayer.statusType;
            actors[0].statusTimer = canvas.carriedPlayer.statusTimer;
            actors[0].freezeTimer = canvas.carriedPlayer.freezeTimer;
        }
    }

    // Field load step 2c: every monster gets the stats of its type (mon_<code>.txt, see
    // loadFieldActors) in rows: {level, attack, defence, hp, exp, gold, item} (the fight reads
    // attack [1], defence [2] and hp [3]), and waits idleTimer[1] frames between its idle walks.
    // An NPC (hp 0) has no stats; it counts as on screen from the start, as a monster does once
    // drawn, so that it can be talked to.
    void initStats() {
        short[][] types = canvas.readShortMatrix(new StringBuffer().append("/data/map/mon_").append(levelSelect)
                .append(".txt").toString(), GameState.actorCounts[2], 9);
        for (int i = 1; i < GameState.actorCounts[0] + 1; i++) {
            short[] type = types[actors[i].type];
            if (type[4] == 0) {
                actors[i].onScreen = true;
            } else {
                actors[i].stats = new int[7];
                for (int j = 0; j < 7; j++) {
                    actors[i].stats[j] = type[j + 1];
                }
                actors[i].idleTimer[1] = type[8];
            }
        }
    }

    // Field load step 3a: no target, attacker or drop of the last map is kept (targetActors, dropActor),
    // and damage numbers rise for 6 steps.
    void finishStats() {
        GameState.targetActors[0] = -1;
        GameState.targetActors[1] = -1;
        GameState.dropActor = -1;
        damageRiseMax = 6;
    }

    // Field load step 3b (skipped for the fight caches 5, 29 and 35, whose tables come with
    // their fight): for each monster type the table of its kind, /data/mon/mon_<kind>.txt:
    // row 0 goes to GameState.actorInfo (walk and attack lengths, y offset, range class, width,
    // height, reach and label height), rows 1 to 4 to GameState.frameTable (the frames, 16 a row,
    // of walking and of attacking, unflipped and flipped); each frame n is /img/mon/<kind>_<n>.png
    // in monsterImages[type * 20 + n].
    void loadMonsterTables() {
        GameState.actorInfo = new short[GameState.actorKinds.length][];
        GameState.frameTable = new short[GameState.actorKinds.length * 4][];
        monsterImages = new Image[GameState.actorKinds.length * 20];
        for (int type = 0; type < GameState.actorKinds.length; type++) {
            short[][] table = canvas.readShortMatrix(new StringBuffer().append("/data/mon/mon_")
                    .append(GameState.actorKinds[type]).append(".txt").toString(), 5, 16);
            GameState.actorInfo[type] = table[0];
            for (int row = 0; row < 4; row++) {
                GameState.frameTable[(type << 2) + row] = table[row + 1];
                for (int column = 0; column < 16; column++) {
                    int frame = table[row + 1][column];
                    if (monsterImages[type * 20 + frame] == null) {
                        monsterImages[type * 20 + frame] = canvas.loadImage(new StringBuffer().append("/img/mon/")
                                .append(GameState.actorKinds[type]).append("_").append(frame).toString());
                    }
                }
            }
        }
    }

    // The village loaders read the files of the current map, named by its map code
    // (worldIndex + 1) * 100 + mapIndex, 517 for the new game, which they keep in levelSelect:
    //   /data/map/map_<code>.txt, brace groups of shorts (readShortRow):
    //     row 0 {rows, cols, startX, startY, facing, doorX, doorY}
    //     row 1 {npcs, actors}, which becomes GameState.actorCounts
    //   /data/map/npc_<code>.txt, one brace group of 10 shorts per NPC (readShortMatrix):
    //     {id, kind, x, y, chatId, questId, questCount, shopId, shopRow, markHeight}
    //   /data/map/npc_name_<code>.txt, text with BOM and CRLF lines (readTextLine): line i - 1
    //     is the name of actor i.
    // Map positions are pixels from the map origin; tiles are 24 px. Actors stand in screen
    // pixels: a map position plus basePos, the screen position of the map origin.

    // Village load step 2, and command 117 after it has nulled actors, actorKinds and actorInfo: builds
    // the actor array. Row 1 of map_<code>.txt goes to GameState.actorCounts: [0] the NPCs, actors 1
    // to actorCounts[0], which the village walks and draws; [1] the actors after the player that the
    // field draws, its drop slots included; in the village both are the NPC count. The NPC table
    // npc_<code>.txt goes to GameState.actorInfo, row i - 1 for actor i (render reads [9], the
    // height of the name mark), and its ids to GameState.actorKinds (9014 is the tutorial NPC).
    // Actor 0 is the player. Every actor starts idle (1001), the state the key code moves from.
    void loadMapActors() {
        levelSelect = (GameState.worldIndex + 1) * 100 + GameState.mapIndex;
        GameState.actorCounts = canvas.readShortRow(new StringBuffer().append("/data/map/map_")
                .append(levelSelect).append(".txt").toString(), 2, 1);
        GameState.actorInfo = canvas.readShortMatrix(new StringBuffer().append("/data/map/npc_")
                .append(levelSelect).append(".txt").toString(), GameState.actorCounts[0], 10);
        GameState.actorKinds = new short[GameState.actorCounts[0]];
        for (int i = 0; i < GameState.actorCounts[0]; i++) {
            GameState.actorKinds[i] = GameState.actorInfo[i][0];
        }
        actors = new GameConfig[GameState.actorCounts[0] + 1];
        drawOrder = new int[actors.length];
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new GameConfig();
            actors[i].action = idleAction;
        }
    }

    // Village load step 2 (and the field's, through loadFieldActors): reads the map header, row 0 of
    // map_<code>.txt: the map size in tiles (mapSize: rows, columns) and the shop-door square
    // from the map origin (portalPos; -1, -1 = none), where select opens the shop. From the size
    // follow the scroll limits, the smallest basePos (mapBounds [1] for x, [3] for y; the largest
    // is 0), and the tiles a screen can show (tileCount: rows, columns). Row 2 is the exit
    // {x, y, next map code}: the 20-pixel square at basePos + exitPos (-1: none) that leaves
    // for the next map (enterMap).
    void loadMapHeader() {
        levelSelect = (GameState.worldIndex + 1) * 100 + GameState.mapIndex;
        short[] row = canvas.readShortRow(new StringBuffer().append("/data/map/map_")
                .append(levelSelect).append(".txt").toString(), 7, 0);
        mapSize[0] = row[0];
        mapSize[1] = row[1];
        mapBounds[1] = (short) (GameCanvas.screenWidth - mapSize[1] * 24);
        mapBounds[3] = (short) (GameCanvas.screenHeight - mapSize[0] * 24);
        tileCount[0] = (short) (GameCanvas.screenHeight / 24 + 2);
        tileCount[1] = (short) (GameCanvas.screenWidth / 24 + 2);
        portalPos[0] = row[5];
        portalPos[1] = row[6];
        row = canvas.readShortRow(new StringBuffer().append("/data/map/map_").append(levelSelect)
                .append(".txt").toString(), 3, 2);
        exitPos[0] = row[0];
        exitPos[1] = row[1];
    }

    // Village load step 2 (mode 0, the only one passed: a fresh load): places the camera and the
    // player. The canvas keeps the place to enter at (startNewGame sets it, loadFullState
    // restores it, saveFullState writes it): savedBasePos is basePos (<= 0), savedTileStart is tileStart
    // (first tile column and row drawn) and savedPlayerPos the player's screen position. Without one
    // (savedPlayerPos -1, as resetGameState leaves it) the player stands on the map start, startX and
    // startY of row 0 of map_<code>.txt, with the camera centred on it within mapBounds. The
    // facing is always the map's (0 left, 1 down, 2 right, 3 up): no save keeps one.
    void placePlayer(int mode) {
        levelSelect = (GameState.worldIndex + 1) * 100 + GameState.mapIndex;
        short[] row = canvas.readShortRow(new StringBuffer().append("/data/map/map_")
                .append(levelSelect).append(".txt").toString(), 7, 0);
        if (canvas.savedPlayerPos[0] != -1) {
            basePos[0] = canvas.savedBasePos[0];
            basePos[1] = canvas.savedBasePos[1];
            tileStart[0] = canvas.savedTileStart[0];
            tileStart[1] = canvas.savedTileStart[1];
            actors[0].position[0] = canvas.savedPlayerPos[0];
            actors[0].position[1] = canvas.savedPlayerPos[1];
        } else {
            basePos[0] = (short) Math.max(mapBounds[1],
                    Math.min(0, GameCanvas.screenWidth / 2 - row[2]));
            basePos[1] = (short) Math.max(mapBounds[3],
                    Math.min(0, GameCanvas.screenHeight / 2 - row[3]));
            // The first tile drawn is the one the left or top screen edge cuts, as the scrolling
            // keeps it: 0 down to basePos -24, 1 from -25, and so on.
            tileStart[0] = (short) ((-basePos[0] - 1) / 24);
            tileStart[1] = (short) ((-basePos[1] - 1) / 24);
            actors[0].position[0] = (short) (basePos[0] + row[2]);
            actors[0].position[1] = (short) (basePos[1] + row[3]);
        }
        actors[0].facing = row[4];
    }

    // Village load step 3 (also command 117, with the camera kept): sets up the NPCs, actors 1 to
    // actorCounts[0], from their GameState.actorInfo rows: screen position basePos + (x, y); kind
    // (type: the npcImages sprite, and what select does: 0/15 queue 7, 1/2/4/16/17 queue 5,
    // 5 queues 33, 6 queues 31, the others talk or show quests); chat line (chatId: line
    // chatId % 40 of /data/quest_com_chat_<chatId / 40>.txt; -1 none); quest list (questId,
    // questCount; -1, 0 none); shop (shopId: row shopId % 20 of /data/store/store_<shopId / 20>
    // .txt, shopRow items; -1 none). The name (title) is line i - 1 of npc_name_<code>.txt;
    // render shows the name of the NPC the player stands next to.
    void loadNpcs() {
        levelSelect = (GameState.worldIndex + 1) * 100 + GameState.mapIndex;
        for (int i = 1; i < GameState.actorCounts[0] + 1; i++) {
            actors[i].type = GameState.actorInfo[i - 1][1];
            actors[i].position[0] = (short) (basePos[0] + GameState.actorInfo[i - 1][2]);
            actors[i].position[1] = (short) (basePos[1] + GameState.actorInfo[i - 1][3]);
            actors[i].chatId = GameState.actorInfo[i - 1][4];
            actors[i].questId = GameState.actorInfo[i - 1][5];
            actors[i].questCount = GameState.actorInfo[i - 1][6];
            actors[i].shopId = GameState.actorInfo[i - 1][7];
            actors[i].shopRow = GameState.actorInfo[i - 1][8];
            actors[i].name = canvas.readTextLine(new StringBuffer().append("/data/map/npc_name_")
                    .append(levelSelect).append(".txt").toString(), i - 1);
        }
    }

    // Village load step 3 (also command 117): loads the NPC sprites render draws into npcImages,
    // for the kinds on this map: /img/npc/<k>.png and the second pose /img/npc/<k + 15>.png
    // (render alternates them every 3 blink ticks). Kinds 15 and up are drawn with 13 and 28.
    void loadNpcImages() {
        npcImages = new Image[30];
        for (int i = 1; i < GameState.actorCounts[0] + 1; i++) {
            int icon = actors[i].type < 15 ? actors[i].type : 13;
            npcImages[icon] = canvas.loadImage(new StringBuffer().append("/img/npc/").append(icon)
                    .toString());
            npcImages[icon + 15] = canvas.loadImage(new StringBuffer().append("/img/npc/")
                    .append(icon + 15).toString());
        }
    }

    // Commands 145/147, a boss script starts: the name of the one the player talks to, the boss
    // (actor 1's name), for the script box's even steps (GameState.speakerNames[0], which some steps
    // change), and anchorPos {x} from row 4 of map_<code>.txt {fight, anchor x}: left of it the
    // boss of step 200 walks in in line with the player, right of it beside it.
    void initBossScript() {
        GameState.speakerNames = new String[] {actors[1].name};
        anchorPos = new int[] {basePos[0] + readMapRow(2, 4)[1]};
    }

    // After the combo fight, when the player had status 1 (143: its stats are given back from
    // GameState.lostStats first). Nothing gives the player status 1 or fills lostStats, so 143 never
    // comes here, and nothing shows what it would restore: it does nothing.
    void loadDungeonTiles(int mode) {
    }

    // Last load step of both screens: the tile grid of the map, /data/map/tile_<code>.txt,
    // mapSize[0] brace groups of mapSize[1] shorts for the ground layer and as many for the upper
    // layer, into GameState.tileMap (the map data resetGameState clears), and its tiles: tile n is
    // /img/tile/<n>.png in canvas.tileImages, 0 is no tile, and a cell whose upper tile is not 0
    // is blocked. A map without the file is open ground with nothing drawn.
    void loadMapImage() {
        levelSelect = (GameState.worldIndex + 1) * 100 + GameState.mapIndex;
        GameState.tileMap = canvas.readShortMatrix(new StringBuffer().append("/data/map/tile_")
                .append(levelSelect).append(".txt").toString(), mapSize[0] * 2, mapSize[1]);
        canvas.tileImages = new Image[320];
        for (int row = 0; row < GameState.tileMap.length; row++) {
            for (int column = 0; column < mapSize[1]; column++) {
                short tile = GameState.tileMap[row][column];
                if (tile != 0 && canvas.tileImages[tile] == null) {
                    canvas.tileImages[tile] = canvas.loadImage(new StringBuffer().append("/img/tile/")
                            .append(tile).toString());
                }
            }
        }
    }

    // Load step 4 to 5 of command 1: the player's frames as its equipment shows them, from
    // /img/player/<n> into canvas.spriteImages: standing and walking, three frames for each
    // facing from GameState.playerSpriteBase (as the ending script draws them), and its shadow, 229.
    void refreshEquipImages() {
        for (int i = GameState.playerSpriteBase; i < GameState.playerSpriteBase + 12; i++) {
            canvas.spriteImages[i] = canvas.loadImage(new StringBuffer().append("/img/player/").append(i).toString());
        }
        canvas.spriteImages[229] = canvas.loadImage("/img/player/229");
    }

    // ---- drawing helpers and HUD ----
    int[] digits = new int[5]; // digit buffer of drawNumber
    Image[] digitImages;
    Image[] numberImages;
    Image[] statusEffectImages;
    Image bigShadow;
    Image dropImage;
    Image npcBlinkImage;
    Image[] markerImages;
    Image[] hitImages;
    boolean useHitImages;
    Image[] emoteImages;
    Image[] bossEffectImages;
    Image[] bodyImages;
    Image[] npcImages;
    Image shadowImage;
    Image[] barEndImages;
    int pickupLines = -1; // lines of the pick-up banner; -1 = cleared
    int[] pickupCount = {-1, -1}; // have/need count in the pick-up banner; -1 = none
    int[] questProgress = {-1, -1}; // quest progress in its banner; -1 = none
    String questProgressName;

    // The status panel at the top left of the map screens (both pass a mode; nothing shows what
    // it would change): the player's level, GameState.playerLevel, and its HP and MP bars, what is left
    // of the most (hp, mp).
    void drawStatusPanel(int mode) {
        fillRect(0, 0, 0, 86, 22);
        graphics.setColor(0xffffff);
        graphics.drawString(new StringBuffer().append("Lv").append(GameState.playerLevel).toString(), 2, 3, 20);
        drawBar(0xe03030, GameState.hp, 4);
        drawBar(0x3060e0, GameState.mp, 13);
    }

    // A bar of the status panel: filled as far as value[0] goes toward value[1].
    private void drawBar(int rgb, int[] value, int y) {
        graphics.setColor(0x404040);
        graphics.fillRect(36, y, 46, 5);
        graphics.setColor(rgb);
        graphics.fillRect(36, y, (int) ((long) 46 * Math.max(0, value[0]) / Math.max(1, value[1])), 5);
    }

    // Frame step after the actors (projectiles / map overlay). Nothing that calls it, counts
    // for it or waits on it shows what it draws, so it draws nothing.
    void drawStatusBar() {
    }

    // HUD overlay after the two banners. Nothing shows what it draws, so it draws nothing.
    void drawTeleportPrompt() {
    }

    // The "not enough MP" hint: the shortcut command (113) zeroes hintTimer when a skill costs
    // more MP than is left. The hint shows while the timer counts to 20, then it parks at 99.
    void drawMpHint() {
        if (hintTimer < 20) {
            fillRect(0, 0, 104, GameCanvas.screenWidth, 20);
            graphics.setColor(0xffffff);
            graphics.drawString("魔法值不足", GameCanvas.screenWidth / 2, 105, 17);
            if (!canvas.pauseRequested) {
                hintTimer++;
            }
        } else if (hintTimer == 20) {
            hintTimer = 99;
        }
    }

    // Play state only: the name of the map just entered (line mapIndex of
    // /data/map/a<worldIndex>/map_name.txt, kept in canvas.titleText) in the name banner under
    // the status panel. Command 1 zeroes mapNameTimer; the name shows while it counts to 20, then
    // it parks at 99, and the village parks it as soon as an NPC's name takes the banner.
    void drawMapNameBanner() {
        if (mapNameTimer == 0) {
            canvas.setTextArray(canvas.readTextLine(new StringBuffer().append("/data/map/a")
                    .append(GameState.worldIndex).append("/map_name.txt").toString(), GameState.mapIndex), 1, 101);
        }
        if (mapNameTimer < 20) {
            fillRect(0, 0, 38, GameCanvas.screenWidth, 20);
            graphics.setColor(0xffffff);
            graphics.drawString(canvas.titleText.trim(), GameCanvas.screenWidth / 2, 39, 17);
            if (!canvas.pauseRequested) {
                mapNameTimer++;
            }
        } else if (mapNameTimer == 20) {
            mapNameTimer = 99;
        }
    }

    // Draws frame `frame` of the player's sprites (canvas.spriteImages) with its feet at x, y.
    void drawSpriteFrames(int x, int y, int frame) {
        drawEffect(graphics, frame, x, y, 1, 32);
    }

    // Draws sprite or effect image id of canvas.spriteImages at x, y with anchor anchorH |
    // anchorV. An image that is not loaded (a frame whose art is missing) is skipped.
    void drawEffect(Graphics g, int id, int x, int y, int anchorH, int anchorV) {
        if (canvas.spriteImages[id] != null) {
            g.drawImage(canvas.spriteImages[id], x, y, anchorH | anchorV);
        }
    }

    // Draws the player: frame GameState.playerSpriteBase + facing * 3 standing; walking (1002) it steps
    // through frames 0, 1, 0, 2 of its facing, as the ending script walks it.
    void drawPlayer() {
        int step = 0;
        if (actors[0].action == walkAction && actors[0].actionStep % 2 == 1) {
            step = actors[0].actionStep == 1 ? 1 : 2;
        }
        drawSpriteFrames(actors[0].position[0], actors[0].position[1], GameState.playerSpriteBase + actors[0].facing * 3 + step);
    }

    // The idle player's other pose (render shows it half the time): the standing frame one
    // pixel lower, so that the standing player breathes.
    void drawPlayerAlt() {
        drawSpriteFrames(actors[0].position[0], actors[0].position[1] + 1, GameState.playerSpriteBase + actors[0].facing * 3);
    }

    // The shadow under an actor, image 229 with its bottom at x, y (drawn 3 px below the feet;
    // the attack drawing puts the same image there itself).
    void drawShadow(int x, int y) {
        drawEffect(graphics, 229, x, y, 1, 32);
    }

    // The player appearing on the map, while spawnTimer is 4 or less: a ring of light widening on
    // the ground (layer 0, under the player) and a column of light narrowing over it (layer 1).
    void drawSpawnEffect(int layer) {
        int x = actors[0].position[0];
        int y = actors[0].position[1];
        if (layer == 0) {
            int radius = 6 + spawnTimer * 4;
            graphics.setColor(0xffffff);
            graphics.drawArc(x - radius, y - radius / 2, radius * 2, radius, 0, 360);
        } else {
            int width = 20 - spawnTimer * 4;
            fillAlphaRect(graphics, 0x80ffffff, x - width / 2, 0, width, y);
        }
    }

    // The name of NPC actor over its head, its bottom at x, y.
    void drawNpcMark(int actor, int x, int y) {
        graphics.setColor(0xffffff);
        graphics.drawString(actors[actor].name, x, y, 33);
    }

    // A translucent box behind the banners: rgb at alpha 140.
    void fillRect(int rgb, int x, int y, int w, int h) {
        fillAlphaRect(graphics, 0x8c000000 | rgb, x, y, w, h);
    }

    // A solid box of colour rgb (the lines of the beam the player's ranged attack draws).
    void drawColorBox(int rgb, int x, int y, int w, int h) {
        graphics.setColor(rgb);
        graphics.fillRect(x, y, w, h);
    }

    // The two soft-key labels of a panel: left at the bottom-left corner, right at the
    // bottom-right (the one mode passed, 1, changes nothing).
    void drawSoftKeys(int mode, Image left, Image right) {
        graphics.drawImage(left, 0, GameCanvas.screenHeight, 36);
        graphics.drawImage(right, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
    }

    // The frame of a village panel (states 3 to 6, every frame but the menu and the talks), from
    // a px right of originX and b px under originY down to the foot of the 202 px layout, with
    // the corner marks cornerIcons at its corners.
    void drawPanelFrame(int inset, int top) {
        int w = 176 - (inset << 1);
        int h = 202 - top;
        canvas.drawFramedBox(originX + inset, originY + top, w, h, 0);
        graphics.drawImage(cornerIcons[0], originX + inset + 3, originY + top + 3, 20);
        graphics.drawImage(cornerIcons[1], originX + inset + w - 3, originY + top + 3, 24);
        graphics.drawImage(cornerIcons[2], originX + inset + 3, originY + top + h - 3, 36);
        graphics.drawImage(cornerIcons[3], originX + inset + w - 3, originY + top + h - 3, 40);
    }

    // The cursor: a red frame round the 16 px slot at x, y.
    void drawCursor(int x, int y) {
        graphics.setColor(0xff0000);
        graphics.drawRect(x - 1, y - 1, 17, canvas.lineHeight + 1);
    }

    // The title of the open panel (panelTitleImage, /img/ui_text/48 to 54), centred on x.
    void drawHeader(int x, int y) {
        graphics.drawImage(panelTitleImage, x, y, 17);
    }

    // Mark icon (see loadIconImages) at x, y.
    void drawMarker(int x, int y, int icon) {
        graphics.drawImage(markIcons[icon], x, y, 20);
    }

    // Value in digitCount digit places from x, spacing px apart, with the digit images
    // numberImages: the places before its first digit stay empty, and a value with more digits
    // shows its last digitCount. No caller passes true for the last flag.
    void drawNumber(int digitCount, int value, int x, int y, int spacing, boolean b) {
        int place = 1;
        for (int i = 1; i < digitCount; i++) {
            place *= 10;
        }
        boolean started = false;
        for (int i = 0; i < digitCount; i++, place /= 10) {
            int digit = value / place % 10;
            started = started || digit != 0 || i == digitCount - 1;
            if (started) {
                graphics.drawImage(numberImages[digit], x + i * spacing, y, 20);
            }
        }
    }

    // A w x h box of colour fill in a 1 px border of colour border.
    void drawBorderedBox(int border, int fill, int x, int y, int w, int h) {
        canvas.fillRectColor(border, x, y, w, h);
        canvas.fillRectColor(fill, x + 1, y + 1, w - 2, h - 2);
    }

    // The gold the player has, in the buy panels (frames 104 to 107, 153 to 165) at x, y: the
    // list's mark arrowImage, the sum in a box and the gold mark. The kind-4 shop's variant (b)
    // shows the same.
    void drawGoldBar(int x, int y, boolean b) {
        graphics.drawImage(arrowImage, x - 1, y + 1, 20);
        drawBorderedBox(0x3A2F13, 0xFBEEC4, x + 20, y - 1, 48, 14);
        drawNumber(7, GameState.gold, x + 23, y + 1, 6, false);
        graphics.drawImage(numberImages[14], x + 70, y + 1, 20);
    }

    // The page of list 1 that holds the cursor, perPage icons (firstSlotImages) from x, y, 17 px
    // apart, the cursor on the highlighted one, then the page's number of lastPage + 1. The last
    // flag is passed true only.
    void drawPageIndicator(int x, int y, int perPage, int lastPage, boolean e) {
        int first = selectedIndex / perPage * perPage;
        for (int i = first; i < first + perPage && i < itemIds.length; i++) {
            graphics.drawImage(firstSlotImages[i], x + (i - first) * 17 + 1, y + 1, 20);
        }
        drawCursor(x + (selectedIndex - first) * 17, y);
        graphics.setColor(0);
        graphics.drawString(new StringBuffer().append(selectedIndex / perPage + 1).append("/").append(lastPage + 1)
                .toString(), x + perPage * 17 + 3, y, 20);
    }

    // The pages of list 1, six entries a page (listPages, read for drawPageIndicator); the one
    // mode passed, 0, changes nothing.
    void countListPages(int mode) {
        listPages = Math.max(1, (itemIds.length + 5) / 6);
    }

    // The dark ground of a list, w x h at x, y.
    void drawListBackground(int x, int y, int w, int h) {
        canvas.fillRectColor(0x3C2E14, x, y, w, h);
    }

    // The scroll bar at the right of a list w x h at x, y showing rows + 1 rows: its thumb stands
    // as far down as the cursor's row pageFirst is toward the last, pageLast.
    void drawScrollBar(int x, int y, int w, int h, int rows) {
        int thumb = Math.min(h, h * (rows + 1) / (pageLast + 1));
        canvas.fillRectColor(0x928565, x + w + 1, y, 4, h);
        canvas.fillRectColor(0xFAEFC2, x + w + 1, y + (h - thumb) * pageFirst / Math.max(1, pageLast), 4, thumb);
    }

    // A yes/no row: yes from xYes, no ending at xNo, the one of choice sel (0 yes, 1 no) light,
    // the other dim, as the menus show their rows.
    void drawYesNo(String yes, String no, int xYes, int xNo, int y, int sel) {
        graphics.setColor(sel == 0 ? 0xFBEFC5 : 0x6C6143);
        graphics.drawString(yes, xYes, y, 20);
        graphics.setColor(sel == 1 ? 0xFBEFC5 : 0x6C6143);
        graphics.drawString(no, xNo, y, 24);
    }

    // ---- alerts, dialogs, chat and script text ----
    int alertId;

    // The alert box (states 135, 136, 138, 139, 300; frame 500; village frames 107, 109, 119,
    // 120, 128, 131): the lines that setTextArray left in canvas.textLines, centred.
    void drawAlert() {
        canvas.drawFramedBox(originX + 14, originY + 69, 150, 62, 1);
        graphics.setColor(0xfaefc2);
        for (int i = 0; i < canvas.textLines.length; i++) {
            graphics.drawString(canvas.textLines[i], GameCanvas.screenWidth / 2, originY + 83 + i * canvas.lineHeight, 17);
        }
    }

    // The talk window (states 114 and 134, and frames 114 and 134 of the village menus): the
    // name of the NPC talked to, GameState.npcIndex, and page canvas.scrollPage of the text, two
    // of canvas.wrappedLines a page, as the script box shows them.
    void drawQuestChat() {
        canvas.drawFramedBox(0, GameCanvas.screenHeight - canvas.lineHeight * 3 - 10, GameCanvas.screenWidth, canvas.lineHeight * 3 + 12, 2);
        graphics.setColor(0);
        graphics.drawString(actors[GameState.npcIndex].name, 15, GameCanvas.screenHeight - canvas.lineHeight * 3 - 9, 20);
        graphics.setColor(0xffffff);
        for (int i = 0; i < 2 && i + (canvas.scrollPage << 1) < canvas.wrappedLines.length; i++) {
            graphics.drawString(canvas.wrappedLines[i + (canvas.scrollPage << 1)], 10,
                    GameCanvas.screenHeight - (canvas.lineHeight << 1) - 5 + i * canvas.lineHeight, 20);
        }
    }

    // Keys of the talk window where the screen hands them here (the field's state 134, the
    // village's menu frame 134): select turns the page, and after the last page the talk closes:
    // in the village back to the menu's list (99); in the field the NPC talked to
    // (GameState.targetActors[0]) gives its quest if it still offers one (125, addQuest), takes a
    // held one in if its condition is met (119, completeQuest), or the talk just ends (121).
    void handleTalkKey(int key) {
        if (key == -5 || key == canvas.key5) {
            canvas.scrollPage++;
            if (canvas.scrollPage == canvas.scrollPageCount) {
                canvas.scrollPage--;
                if (state != 134) {
                    queueCommand(99, false);
                } else if (actors[GameState.targetActors[0]].questId != -1
                        && questRow(actors[GameState.targetActors[0]].questId) == -1) {
                    queueCommand(125, false);
                } else if (handInRow(GameState.targetActors[0]) != -1) {
                    queueCommand(119, false);
                } else {
                    queueCommand(121, false);
                }
            }
        }
    }

    // Command 1009: dismisses state 300. No quest step opens state 300 (the quest popups are
    // state 9, closed by 129 and 149), so nothing shows what closing it must restore.
    void clearChatState() {
    }

    // Frees the quest texts once the quest view or popup has closed (127, 129, 149, 1000, 1003,
    // 1007; in the field every play frame): the detail text loadQuest laid out in
    // canvas.wrappedLines and the list's names.
    void releaseQuestData() {
        canvas.wrappedLines = null;
        questNames = null;
    }

    // Before a script shows (145, 147, 133): the emotes its box can show over the player and
    // the one talked to, /img/ui/emote_<n> (0 to 3).
    void loadEmoteImages() {
        emoteImages = new Image[4];
        for (int i = 0; i < 4; i++) {
            emoteImages[i] = canvas.loadImage(new StringBuffer().append("/img/ui/emote_").append(i).toString());
        }
    }

    // The talk of an NPC that has no chat of its own: talk line `line`, numbered as the NPCs'
    // chat lines are (line % 40 of /data/quest_com_chat_<line / 40>.txt), 520 for the villagers.
    void loadNpcChat(int line) {
        canvas.layoutScrollText(line % 40, new StringBuffer().append("/data/quest_com_chat_").append(line / 40)
                .append(".txt").toString(), 108);
    }

    // A talk or script has ended (107, 109, 123, 125): its text goes. Where the screen goes on
    // is the caller's: completeQuest leaves the NPC, 123 the map, 125 shows the credits.
    void resetScriptView() {
        canvas.wrappedLines = null;
    }

    // Frees the emotes the script scene showed over the player and the NPC.
    void releaseEmotes() {
        emoteImages = null;
        npcEmote = -1;
        playerEmote = -1;
    }

    // Runs before a village script scene (commands 108/119). Nothing shows what it frees before
    // the scene, so it does nothing.
    void clearUiImagesA() {
    }

    // Starts a village script scene (commands 108 and 119, and command 1 for script 275): the
    // scenes of the ending after the return to the village (275 to 290) stand six villagers
    // (bodyImages, /img/npc/3) at their map positions (sceneActorPos, x and y pairs from the map
    // origin) around the square the player walks up into in script 275, 8 px a frame for sceneLength
    // frames; the other scenes get the emote bubbles setScriptEmotes picks over the player and the
    // NPC (emoteImages, /img/ui/emote_<n>), which releaseEmotes frees.
    void loadSceneImages() {
        if (scriptStep >= 275 && scriptStep <= 290) {
            sceneActorPos = new int[] {181, 225, 205, 209, 229, 201, 253, 209, 277, 225, 277, 265};
            bodyImages = new Image[6];
            Image villager = canvas.loadImage("/img/npc/3");
            for (int i = 0; i < 6; i++) {
                bodyImages[i] = villager;
            }
            sceneFrame = 0;
            sceneLength = 5;
        } else {
            emoteImages = new Image[4];
            for (int i = 0; i < 4; i++) {
                emoteImages[i] = canvas.loadImage(new StringBuffer().append("/img/ui/emote_").append(i).toString());
            }
        }
    }

    // Whether NPC npc takes a quest in now (then the talk goes on to its script, 108, else 107):
    // one of its quests is held and its condition met (handInRow). The script step and its lines
    // (columns 7 to 9 of the quest's row of /data/quest_info.txt) are set for 108.
    boolean prepareHandIn(int npc) {
        int row = handInRow(npc);
        if (row == -1) {
            return false;
        }
        short[] info = questInfo(questAt(row));
        setScriptStep(info[7], info[8], info[9]);
        return true;
    }

    // Command 95: the quest NPC npc offers (its questId), in the detail view of state 7, whose
    // key 1 accepts it (89): the view's images and the quest's text.
    void showOfferedQuest(int npc) {
        loadQuestImages();
        acceptPromptImage = canvas.loadImage("/img/ui_text/15");
        loadQuest(actors[npc].questId, 0);
    }

    // The quest list of state 161 (frame 161 in a village menu): under its title
    // (questImages[0]) the names of the NPC's quests (questNames), rows rows of them from
    // listScroll, the cursor row (itemIndex) marked with iconImages[0] and highlighted.
    void drawQuestList(int rows) {
        int top = originY + 40;
        canvas.drawFramedBox(originX + 8, top, 160, 28 + rows * canvas.lineHeight, 1);
        graphics.drawImage(questImages[0], GameCanvas.screenWidth / 2, top + 8, 17);
        for (int i = 0; i < rows && listScroll + i < questNames.length; i++) {
            int y = top + 24 + i * canvas.lineHeight;
            if (i == itemIndex) {
                canvas.fillRectColor(0x8c8060, originX + 16, y, 144, canvas.lineHeight);
                graphics.drawImage(iconImages[0], originX + 18, y, 20);
                graphics.setColor(0xfbefc5);
            } else {
                graphics.setColor(0x6c6143);
            }
            graphics.drawString(questNames[listScroll + i].trim(), originX + 30, y, 20);
        }
    }

    // The quest detail of frame 7/162 (the one mode passed, 1, changes nothing): under its title
    // (questImages[1]) five of the text lines loadQuest laid out, from detailScroll, with the
    // arrows up (questImages[6]) and down ([7]) while more lines lie that way, and the prompt
    // to accept (acceptPromptImage) at the bottom; the screen then draws the soft keys.
    void drawQuestPanel(int mode) {
        int top = originY + 40;
        canvas.drawFramedBox(originX + 8, top, 160, 44 + 5 * canvas.lineHeight, 1);
        graphics.drawImage(questImages[1], GameCanvas.screenWidth / 2, top + 8, 17);
        graphics.setColor(0x3c2e14);
        for (int i = 0; i < 5 && detailScroll + i < canvas.wrappedLines.length; i++) {
            graphics.drawString(canvas.wrappedLines[detailScroll + i], originX + 18, top + 24 + i * canvas.lineHeight, 20);
        }
        if (detailScroll > 0) {
            graphics.drawImage(questImages[6], originX + 156, top + 24, 17);
        }
        if (detailScroll < detailScrollMax) {
            graphics.drawImage(questImages[7], originX + 156, top + 24 + 5 * canvas.lineHeight, 33);
        }
        graphics.drawImage(acceptPromptImage, GameCanvas.screenWidth / 2, top + 28 + 5 * canvas.lineHeight, 17);
    }

    // The keys of play, as the pause menu's help shows them.
    private static final String[] HELP_LINES = {"方向键、2468键：移动", "5键：攻击、交谈", "1、3、7、9键：快捷栏",
        "*键：世界地图", "0键：区域地图", "#键：快捷栏翻页", "右软键：系统菜单", "左软键：返回标题"};

    // State 9, the popup that the pause menu's help and a quest taken or handed in
    // (openQuestPopup) open: the lines left in canvas.textLines, centred in a box as high as they
    // need.
    void drawHelpScreen() {
        canvas.drawFramedBox(originX + 10, originY + 40, 156, canvas.textLines.length * canvas.lineHeight + 24, 1);
        graphics.setColor(0xfaefc2);
        for (int i = 0; i < canvas.textLines.length; i++) {
            graphics.drawString(canvas.textLines[i], GameCanvas.screenWidth / 2, originY + 52 + i * canvas.lineHeight, 17);
        }
    }

    // ---- pause menu and the door shop ----
    // The pause menu: -7 in play queues 995, which stops the player, loads the menu's images
    // (loadButtonImages), sets canvas.pauseRequested and opens page pausePage 1000 with the cursor
    // confirmIndex on row 0. While the pause lasts, keys go to handlePauseKey and every frame draws
    // the menu (drawPauseMenuBox, then drawPauseMenuRows) over the frozen screen.
    // The door shop: select on the door square (portalPos) opens it (village 113, field 129,
    // state 8); select on an entry the player can pay for sets GameState.purchasePending (a purchase
    // pending) and asks (902, state 157); yes takes the price and starts the tile wipe (899,
    // state 159), at whose end the entry is delivered and play goes on (905, which clears
    // purchasePending).
    int confirmIndex;
    int shopCursor;
    int shopSize;
    int[] itemPrices;
    Image[] shopIcons;
    String[] itemNames;

    // The rows of page 1000, one for each way the code leaves open from the pause menu.
    private static final String[] PAUSE_ROWS = {"继续游戏", "世界地图", "区域地图", "帮助", "保存进度", "返回标题"};

    // Keys while canvas.pauseRequested. On page 1000 up and down (or 2 and 8) move the cursor,
    // -7 resumes (the key that paused), select (or 5) takes the row: resume; the world map
    // (907), the area map (state 141) or help (state 9), each after resuming; save (990, the
    // menu stays open on the notice page 990, which any key closes); back to the title (3).
    void handlePauseKey(int key) {
        if (pausePage != 1000) {
            pausePage = 1000;
        } else if (key == -1 || key == canvas.key2) {
            confirmIndex = GameCanvas.cycleDown(confirmIndex, PAUSE_ROWS.length - 1);
        } else if (key == -2 || key == canvas.key8) {
            confirmIndex = GameCanvas.cycleUp(confirmIndex, PAUSE_ROWS.length - 1);
        } else if (key == -7) {
            resume();
        } else if (key == -5 || key == canvas.key5) {
            if (confirmIndex == 4) {
                queueCommand(990, false);
            } else if (confirmIndex == 5) {
                queueCommand(3, false);
            } else {
                resume();
                if (confirmIndex == 1) {
                    queueCommand(907, false);
                } else if (confirmIndex == 2) {
                    setState(141);
                } else if (confirmIndex == 3) {
                    // Help closes by select or -7, or once alertTimer has counted 20 frames; 149
                    // (the village: 129) then puts back the state and frame kept here. savedCommand
                    // keeps no command to run after it (0 is none), but is not 999 either: with
                    // nothing kept, the village's state 9 closes into the quest list of the NPC
                    // next to the player.
                    savedState = state;
                    savedFrame = frame;
                    savedCommand = 0;
                    alertTimer = 0;
                    canvas.textLines = HELP_LINES;
                    setState(9);
                }
            }
        }
    }

    // The pause ends: play goes on, and the music that 995 stopped starts again.
    private void resume() {
        canvas.pauseRequested = false;
        canvas.playStageMusic();
    }

    // Pause menu, first draw step: its box and, on page 1000, the cursor bar on row
    // confirmIndex, with the two ends loadButtonImages loads.
    void drawPauseMenuBox() {
        canvas.drawFramedBox(originX + 38, originY + 50, 100, PAUSE_ROWS.length * canvas.lineHeight + 20, 1);
        if (pausePage == 1000) {
            canvas.drawHighlightBar(0x8c8060, barEndImages[0], barEndImages[1], originX + 46,
                    originY + 60 + confirmIndex * canvas.lineHeight, 84);
        }
    }

    // Pause menu, second draw step: the rows of page 1000, or the notice of page 990 (saved).
    void drawPauseMenuRows() {
        graphics.setColor(0xfaefc2);
        if (pausePage == 1000) {
            for (int i = 0; i < PAUSE_ROWS.length; i++) {
                graphics.drawString(PAUSE_ROWS[i], GameCanvas.screenWidth / 2, originY + 60 + i * canvas.lineHeight, 17);
            }
        } else {
            graphics.drawString("进度已保存", GameCanvas.screenWidth / 2, originY + 60 + 2 * canvas.lineHeight, 17);
        }
    }

    // The two ends of the highlight bar (barEndImages, /img/ui/21 and 22 as the title's menus
    // have them) that the lists draw with canvas.drawHighlightBar: the door shop (113, 129), the
    // village services (5, 7, 31, 33) and the pause menu (995) load them as they open.
    void loadButtonImages() {
        barEndImages = new Image[] {canvas.loadImage("/img/ui/21"), canvas.loadImage("/img/ui/22")};
    }

    // State 8, the door shop's list: each entry's icon, name and price, the highlight bar on
    // shopCursor, and the gold the player has under it.
    void drawDoorShop() {
        canvas.drawFramedBox(originX + 10, originY + 40, 155, 40 + (shopSize + 2) * canvas.lineHeight, 1);
        canvas.drawHighlightBar(0x8C8060, barEndImages[0], barEndImages[1], originX + 18, originY + 50 + shopCursor
                * canvas.lineHeight, 139);
        for (int i = 0; i <= shopSize; i++) {
            int y = originY + 50 + i * canvas.lineHeight;
            graphics.drawImage(shopIcons[i], originX + 22, y + 1, 20);
            graphics.setColor(i == shopCursor ? 0xFBEFC5 : 0x6C6143);
            graphics.drawString(itemNames[i].trim(), originX + 40, y, 20);
            graphics.drawString(String.valueOf(itemPrices[i]), originX + 154, y, 24);
        }
        graphics.setColor(0xFBEFC5);
        graphics.drawString(new StringBuffer().append("金钱 ").append(GameState.gold).toString(),
                originX + 22, originY + 55 + (shopSize + 1) * canvas.lineHeight, 20);
    }

    // State 157: whether to buy the door shop's entry shopCursor at its price.
    void drawBuyConfirm() {
        canvas.drawFramedBox(originX + 14, originY + 69, 150, 62, 1);
        graphics.setColor(0xfaefc2);
        graphics.drawString(new StringBuffer().append("购买").append(itemNames[shopCursor].trim()).append("吗?")
                .toString(), GameCanvas.screenWidth / 2, originY + 75, 17);
        graphics.drawString(new StringBuffer().append("价格 ").append(itemPrices[shopCursor]).toString(),
                GameCanvas.screenWidth / 2, originY + 75 + canvas.lineHeight, 17);
        drawYesNo("1.是", "3.否", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60,
                originY + 75 + (canvas.lineHeight << 1), confirmIndex);
    }

    // Opens the door shop (village 113, field 129): the wares of the map, one brace group in
    // /data/map/door_<code>.txt {n, id1, price1, ..., idn, pricen} (n first, as the recipe rows
    // count their pairs): their ids in itemIds, prices in itemPrices, names in itemNames and icons
    // in shopIcons; shopSize is the last index, over which the keys move shopCursor, which
    // starts on the first.
    void loadDoorShop() {
        levelSelect = (GameState.worldIndex + 1) * 100 + GameState.mapIndex;
        String path = new StringBuffer().append("/data/map/door_").append(levelSelect).append(".txt").toString();
        short[] row = canvas.readShortRow(path, 1 + 2 * canvas.readShortRow(path, 1, 0)[0], 0);
        shopSize = row[0] - 1;
        shopCursor = 0;
        itemIds = new short[row[0]];
        itemPrices = new int[row[0]];
        itemNames = new String[row[0]];
        shopIcons = new Image[row[0]];
        for (int i = 0; i < row[0]; i++) {
            itemIds[i] = row[1 + (i << 1)];
            itemPrices[i] = row[2 + (i << 1)];
            itemNames[i] = itemName(itemIds[i]);
            shopIcons[i] = getItemImage(itemIds[i]);
        }
    }

    // ---- quests: NPC quest list and detail panel ----
    // A quest is a quest id q, with its row q of /data/quest_info.txt (brace groups of shorts):
    //   {item0, item1, item2, count0, count1, count2, task, script, firstLine, lastLine, gold,
    //    talk, ending}
    // its name, line q of /data/quest_name.txt, and its detail text, line q of
    // /data/quest_text.txt ('|' breaks the lines). An NPC's quests are the ids questId to
    // questId + questCount - 1 of its row of npc_<code>.txt. A quest taken (addQuest) is added to
    // GameState.questList, and its row there indexes GameState.questStates (0 held, 8001 done) and
    // GameState.questRequirements (columns 0 to 6 of its quest_info row: the items it asks for, how many of
    // each, and the quest that must be done first, -1 none; the shop will not buy those items
    // while the quest is held). Its condition is met when the bag holds them all and the task
    // quest is done; talking to its NPC then runs its script (script, firstLine, lastLine, see
    // prepareHandIn) and completeQuest takes the items, pays gold and marks it done; a quest whose
    // ending column is 1 then starts the ending (script 254). While one of an NPC's quests is
    // held, the NPC says that quest's talk (chatId talk, see refreshQuestStatus).
    int[] questIds; // the quests the NPC offers, in list order
    int listScroll; // first row of the list shown
    int itemIndex; // cursor row among those shown
    int detailScroll; // first line of the detail text shown
    int detailScrollMax; // its largest value
    String[] questNames; // names of questIds, for the list
    Image[] iconImages; // list-row marker
    Image[] questImages; // quest view images, loaded by the screens (96, 123)
    Image acceptPromptImage; // the detail's prompt to accept

    // Keys of the quest list (state 161): up and down (also 2 and 8) move the cursor, scrolling
    // the list past the nine rows drawQuestList shows; select opens the detail of the quest under
    // it (1001); -7 closes the list (1000).
    void handleQuestListKey(int key) {
        if (key == -1 || key == canvas.key2) {
            if (itemIndex > 0) {
                itemIndex--;
            } else if (listScroll > 0) {
                listScroll--;
            }
        } else if (key == -2 || key == canvas.key8) {
            if (listScroll + itemIndex < questIds.length - 1) {
                if (itemIndex < 8) {
                    itemIndex++;
                } else {
                    listScroll++;
                }
            }
        } else if (key == -5 || key == canvas.key5) {
            queueCommand(1001, false);
        } else if (key == -7) {
            queueCommand(1000, false);
        }
    }

    // Takes a quest: mode 0 the one NPC idx offers (village 89 from frame 7, field 125 after the
    // talk), mode 1 row idx of the list shown (1005). It joins GameState.questList, held (questStates 0),
    // with what it asks for in questRequirements; the NPCs offer and say what follows from it, and the popup
    // tells that it is taken.
    void addQuest(int idx, int mode) {
        int quest = mode == 0 ? actors[idx].questId : questIds[idx];
        short[] info = questInfo(quest);
        int row = GameState.questList.size();
        GameState.questList.addElement(new Integer(quest));
        GameState.questStates[row] = 0;
        for (int j = 0; j < 7; j++) {
            GameState.questRequirements[row][j] = info[j];
        }
        refreshQuestStatus();
        openQuestPopup(new StringBuffer().append("接受任务|").append(questName(quest)).toString(),
                mode == 0 ? idx : GameState.npcIndex, 999);
    }

    // Fills questIds with the quests the NPC of npc_<code>.txt row `from` (actor from + 1) still
    // offers: those of its row not yet in GameState.questList (the callers size questIds by the
    // actor's questCount, as refreshQuestStatus counts them).
    void addQuestIds(int from, int to, int mode) {
        short[] npc = npcTable()[from];
        int n = 0;
        for (int quest = npc[5]; quest < npc[5] + npc[6]; quest++) {
            if (questRow(quest) == -1) {
                questIds[n++] = quest;
            }
        }
    }

    // The detail text of quest questId (mode 0 from the NPC, 1 from the list: the same text),
    // laid out into canvas.wrappedLines as the talks are, shown from its first line; detailScrollMax
    // is how far the five lines drawQuestPanel shows can scroll down.
    void loadQuest(int questId, int mode) {
        canvas.layoutScrollText(questId, "/data/quest_text.txt", 108);
        detailScroll = 0;
        detailScrollMax = Math.max(0, canvas.wrappedLines.length - 5);
    }

    // Leaves NPC npc after its talk or script (107, 109; the field's 119). If one of its quests
    // can be handed in (handInRow), it is: the items it asks for leave the bag, the gold comes
    // (at most 9,999,999), the quest is done (8001) and the popup says so; a quest that ends the
    // story also sets off the ending: the cutscene of script 254, which command 103 starts when
    // the popup's close (129) restores it. Otherwise play comes back (102), or the menu's list
    // (frame 103) when the talk was held from a village menu.
    void completeQuest(int npc) {
        int row = handInRow(npc);
        if (row == -1) {
            backToPlay();
            return;
        }
        short[] info = questInfo(questAt(row));
        for (int j = 0; j < 3; j++) {
            int need = GameState.questRequirements[row][j + 3];
            for (int i = GameState.bag[0].size() - 1; i >= 0 && need > 0; i--) {
                if (((Integer) GameState.bag[0].elementAt(i)).intValue() == GameState.questRequirements[row][j]) {
                    int count = ((Integer) GameState.bag[1].elementAt(i)).intValue();
                    if (count > need) {
                        GameState.bag[1].setElementAt(new Integer(count - need), i);
                    } else {
                        shiftBagRowRefs(GameState.questRequirements[row][j], (short) i, true);
                        for (int k = 0; k < 4; k++) {
                            GameState.bag[k].removeElementAt(i);
                        }
                    }
                    need -= count;
                }
            }
        }
        GameState.gold = Math.min(9999999, GameState.gold + info[10]);
        GameState.questStates[row] = 8001;
        refreshQuestStatus();
        int command = 999;
        if (info[12] == 1) {
            cutsceneActive = true;
            setScriptStep(254, 0, 0);
            command = 103;
        }
        openQuestPopup(new StringBuffer().append("完成任务|").append(questName(questAt(row))).append("|获得")
                .append(info[10]).append("金").toString(), npc, command);
    }

    // The names the quest list shows: those of the count quests in questIds (mode 2, the list;
    // mode 1, a single quest, firstId = questIds[0], whose name the list then shows alone).
    void setupQuestList(int count, int mode, int firstId) {
        questNames = new String[count];
        for (int i = 0; i < count; i++) {
            questNames[i] = questName(questIds[i]);
        }
    }

    // What the NPCs offer and say follows from the quests taken (load step 6 of both screens,
    // the field's only when GameState.questRefreshPending; after a sale, a reload of the NPCs (117) and each
    // quest taken or handed in): of each NPC's quests, questId becomes the first it still offers
    // (not in GameState.questList) and questCount how many (-1 and 0: none, and select then talks);
    // while one of them is held its chatId is that quest's talk (column 11 of quest_info.txt),
    // so that talking hands it in, otherwise the NPC's own. The next field map loaded does the
    // same for its NPCs (GameState.questRefreshPending asks it to; its command 1 clears the flag).
    void refreshQuestStatus() {
        GameState.questRefreshPending = true;
        short[][] table = npcTable();
        for (int i = 1; i < GameState.actorCounts[0] + 1; i++) {
            actors[i].questId = -1;
            actors[i].questCount = 0;
            actors[i].chatId = table[i - 1][4];
            for (int quest = table[i - 1][5]; quest < table[i - 1][5] + table[i - 1][6]; quest++) {
                int row = questRow(quest);
                if (row == -1) {
                    if (actors[i].questCount++ == 0) {
                        actors[i].questId = (short) quest;
                    }
                } else if (GameState.questStates[row] != 8001) {
                    actors[i].chatId = questInfo(quest)[11];
                }
            }
        }
    }

    // Closes the quest view (village 91, 93 and 1003 with a single quest; BossScene writes the
    // same inline): its images and texts go, and play comes back, or a village menu's list.
    void closeQuestView() {
        releaseListMarker();
        acceptPromptImage = null;
        releaseQuestData();
        backToPlay();
    }

    // Frees the list-row marker (1000, 1003, 129).
    void releaseListMarker() {
        iconImages = null;
    }

    // Loads the list-row marker /img/ui/list_0 (the callers load it only while it is not).
    void loadListMarker() {
        iconImages = new Image[1];
        iconImages[0] = canvas.loadImage("/img/ui/list_0");
    }

    // Back to play (102) after a talk or the quest view, or to the list of the village menu it
    // was opened from (states 3 to 6, frame 103).
    private void backToPlay() {
        if (state >= 3 && state <= 6) {
            setFrame(103);
        } else {
            setState(playState);
        }
    }

    // Opens the quest popup of state 9 (drawHelpScreen) with text (lines split at '|') after a
    // quest of NPC npc is taken or handed in, and saves where its close goes: the state, frame
    // and command (savedState, savedFrame, savedCommand; 999 none) that the village's 129 and the
    // field's 149 restore. Over a village menu (states 3 to 6) that is the menu's list (frame
    // 103), elsewhere play (102), with command (999 none) to run next. In the village, while the
    // NPC offers more quests and no command waits, the close is 1007 instead: the NPC's list, in
    // the saved menu state or, with none saved, in state 161.
    private void openQuestPopup(String text, int npc, int command) {
        boolean toList = command == 999 && this instanceof EquipmentForgeScreen && actors[npc].questCount > 0;
        // After a talk the list's images are not loaded.
        if (toList) {
            loadQuestImages();
            loadListMarker();
        }
        canvas.setTextArray(text, 2, 3);
        alertTimer = 0;
        savedCommand = command;
        savedFrame = 999;
        if (state >= 3 && state <= 6) {
            savedState = state;
            savedFrame = 103;
        } else if (toList) {
            savedState = 999;
        } else {
            savedState = playState;
        }
        setState(9);
    }

    // The images of the quest view (village 96, field 123, and the list or detail opened after a
    // talk): the titles of the list and the detail (questImages 0, 1), the detail's arrows (6,
    // 7) and soft-key labels (8, 9).
    void loadQuestImages() {
        questImages = new Image[10];
        questImages[0] = canvas.loadImage("/img/ui_text/46");
        questImages[1] = canvas.loadImage("/img/ui_text/47");
        questImages[6] = canvas.loadImage("/img/ui/23");
        questImages[7] = canvas.loadImage("/img/ui/24");
        questImages[8] = canvas.loadImage("/img/ui_text/72");
        questImages[9] = canvas.loadImage("/img/ui_text/73");
    }

    // The row of GameState.questList holding a quest of NPC npc whose condition is met and that is not
    // done yet, or -1.
    private int handInRow(int npc) {
        short[] row = npcTable()[npc - 1];
        for (int i = 0; i < GameState.questList.size(); i++) {
            if (questAt(i) >= row[5] && questAt(i) < row[5] + row[6] && GameState.questStates[i] != 8001 && questMet(i)) {
                return i;
            }
        }
        return -1;
    }

    // Whether the quest in row row of GameState.questList has what it asks for: each of its items
    // (questRequirements columns 0 to 2, -1 none) in the bag as many times as column 3 to 5 says, and its
    // task quest (column 6, -1 none) done.
    private boolean questMet(int row) {
        for (int j = 0; j < 3; j++) {
            if (GameState.questRequirements[row][j] != -1 && bagCount(GameState.questRequirements[row][j]) < GameState.questRequirements[row][j + 3]) {
                return false;
            }
        }
        int task = GameState.questRequirements[row][6];
        return task == -1 || questRow(task) != -1 && GameState.questStates[questRow(task)] == 8001;
    }

    // How many of item id the bag holds: the counts (bag[1]) of its rows.
    private int bagCount(int id) {
        int count = 0;
        for (int i = 0; i < GameState.bag[0].size(); i++) {
            if (((Integer) GameState.bag[0].elementAt(i)).intValue() == id) {
                count += ((Integer) GameState.bag[1].elementAt(i)).intValue();
            }
        }
        return count;
    }

    // The quest in row row of GameState.questList.
    private int questAt(int row) {
        return ((Integer) GameState.questList.elementAt(row)).intValue();
    }

    // The row of GameState.questList holding quest quest, or -1 while it is not taken.
    private int questRow(int quest) {
        return GameState.questList.indexOf(new Integer(quest));
    }

    private short[] questInfo(int quest) {
        return canvas.readShortRow("/data/quest_info.txt", 13, quest);
    }

    private String questName(int quest) {
        return canvas.readTextLine("/data/quest_name.txt", quest).trim();
    }

    // The NPC table of the current map, npc_<code>.txt: row i - 1 for actor i (see
    // loadNpcs and loadFieldActors).
    private short[][] npcTable() {
        return canvas.readShortMatrix(new StringBuffer().append("/data/map/npc_")
                .append((GameState.worldIndex + 1) * 100 + GameState.mapIndex).append(".txt").toString(), GameState.actorCounts[0], 10);
    }

    // ---- world map and area map ----
    // The world map (state 140) opens with command 907 (* in play, or the pause menu): world
    // shownWorld (GameState.worldIndex), its area shownArea (GameState.mapIndex), the row of that area in
    // /data/map/world_map_<world>.txt in areaInfo {x, y of the area's middle in the 176 x
    // 202 layout, then the area up, down, left and right of it, -1 = none}, and the area's name
    // (line shownArea of /data/map/a<world>/map_name.txt) in canvas.textLines. Its keys queue 913
    // (directions and *, moveWorldMap) and 915 (-7: back to play).
    int shownWorld;
    int shownArea;
    int stepDelay;
    int[] areaInfo;
    Image[] worldMapImages;

    // State 140: the picture of the world, the cursor on the area of areaInfo and its name.
    void drawWorldMap() {
        canvas.drawFramedBox(originX, originY, 176, 202, 1);
        graphics.drawImage(worldMapImages[0], originX, originY, 20);
        graphics.setColor(0xe03030);
        graphics.drawRect(originX + areaInfo[0] - 6, originY + areaInfo[1] - 6, 11, 11);
        graphics.setColor(0xfaefc2);
        graphics.drawString(canvas.textLines[0].trim(), GameCanvas.screenWidth / 2, originY + 12, 17);
    }

    // State 141, the area map (0 in play, or the pause menu): the map in small, one square a tile
    // as large as fits 160 x 160 pixels: open ground light, blocked cells (the upper layer, see
    // loadMapImage) dark, the exit square (exitPos) red and the player white; the map's name
    // (canvas.titleText, see drawMapNameBanner) above it.
    void drawAreaMap() {
        int cell = Math.min(160 / mapSize[1], 160 / mapSize[0]);
        int left = (GameCanvas.screenWidth - mapSize[1] * cell) / 2;
        int top = originY + 30;
        canvas.drawFramedBox(left - 8, top - 22, mapSize[1] * cell + 16, mapSize[0] * cell + 30, 1);
        for (int row = 0; row < mapSize[0]; row++) {
            for (int column = 0; column < mapSize[1]; column++) {
                canvas.fillRectColor(GameState.tileMap[mapSize[0] + row][column] != 0 ? 0x5a4a30 : 0xd8c890,
                        left + column * cell, top + row * cell, cell, cell);
            }
        }
        if (exitPos[0] != -1) {
            canvas.fillRectColor(0xe03030, left + exitPos[0] * cell / 24, top + exitPos[1] * cell / 24,
                    20 * cell / 24, 20 * cell / 24);
        }
        canvas.fillRectColor(0xffffff, left + (actors[0].position[0] - basePos[0]) * cell / 24 - 2,
                top + (actors[0].position[1] - basePos[1]) * cell / 24 - 2, 4, 4);
        graphics.setColor(0xfaefc2);
        graphics.drawString(canvas.titleText.trim(), GameCanvas.screenWidth / 2, top - 18, 17);
    }

    // Command 913: the world-map key kept in commandKey. A direction moves the cursor to the area
    // the row links that way (none: it stays); * turns to the next world (0 to 9 in turn), on the
    // player's area in the player's world, else on the world's area 0.
    void moveWorldMap(int key) {
        int area;
        if (key == 42) {
            shownWorld = GameCanvas.cycleUp(shownWorld, 9);
            area = shownWorld == GameState.worldIndex ? GameState.mapIndex : 0;
            loadWorldMapImages();
        } else if (key == -1 || key == canvas.key2) {
            area = areaInfo[2];
        } else if (key == -2 || key == canvas.key8) {
            area = areaInfo[3];
        } else if (key == -3 || key == canvas.key4) {
            area = areaInfo[4];
        } else {
            area = areaInfo[5];
        }
        if (area != -1) {
            shownArea = area;
            areaInfo = canvas.readIntRow(new StringBuffer().append("/data/map/world_map_").append(shownWorld)
                    .append(".txt").toString(), 6, shownArea);
            canvas.setTextArray(canvas.readTextLine(new StringBuffer().append("/data/map/a").append(shownWorld)
                    .append("/map_name.txt").toString(), shownArea), 1, 3);
        }
    }

    // Command 909 (0 or -7 in the area map): back to play.
    void closeAreaMap() {
        setState(playState);
    }

    // The world map's picture, /img/map/world_<shownWorld> (907, and 913 on a new world).
    void loadWorldMapImages() {
        worldMapImages = new Image[1];
        worldMapImages[0] = canvas.loadImage(new StringBuffer().append("/img/map/world_").append(shownWorld).toString());
    }

    // Frees the world-map images (command 915 does the same inline).
    void releaseWorldMapImages() {
        worldMapImages = null;
    }

    // ---- shortcut bar, skills, items, saving ----
    int shortcutPage; // the page of four shortcuts the keys 1, 3, 7 and 9 use (# turns it)

    // A shortcut whose value is 20 to 39 (both screens send those here). No data puts such a
    // value on a shortcut and nothing shows what it would do, so it does nothing.
    void useSkill(short slot) {
    }

    // Whether shortcut value `id` can't be used now: a skill (below 20) the player hasn't learnt
    // (its level GameState.skillLevels[0][id] is 0), an item (40 and up) the bag holds none of.
    boolean isShortcutUnusable(short id) {
        if (id < 20) {
            return GameState.skillLevels[0][id] < 1;
        }
        if (id >= 40) {
            return bagCount(id) < 1;
        }
        return false;
    }

    // A shortcut key uses the item on its slot (ids 1600 to 1800 and 3200 to 4299; the field
    // takes any from 40): the bag row the slot points at (GameState.shortcuts[1]) gives one up,
    // and the player gets back the HP and MP its row of /data/item/item_use_<id / 200>.txt
    // {hp, mp} says (a potion), up to the most. A row left with none goes (the rows after it
    // move up, shiftBagRowRefs) and the slot is emptied. No caller passes true.
    void consumeItem(short id, short row, boolean b, int slot) {
        short[] use = canvas.readShortRow(new StringBuffer().append("/data/item/item_use_").append(id / 200).append(".txt")
                .toString(), 2, id % 200);
        GameState.hp[0] = Math.min(GameState.hp[1], GameState.hp[0] + use[0]);
        GameState.mp[0] = Math.min(GameState.mp[1], GameState.mp[0] + use[1]);
        if (consumeItem(id, 1, row)) {
            shiftBagRowRefs(id, row, true);
            GameState.shortcuts[0][slot] = -1;
            GameState.shortcuts[1][slot] = -1;
        }
    }

    // Uses count of item id from bag row row; a row left with none goes from all four Vectors
    // (the later rows move up one, which the callers then allow for) and gives true.
    boolean consumeItem(short id, int count, int row) {
        int left = getBagInt(1, row) - count;
        if (left > 0) {
            GameState.bag[1].setElementAt(new Integer(left), row);
            return false;
        }
        for (int i = 0; i < 4; i++) {
            GameState.bag[i].removeElementAt(row);
        }
        return true;
    }

    // The combo fight's boss drawn in parts (141, and load step 8 when the fight is under way):
    // /data/mon/boss_<code>.txt, 11 rows of 9 {x, y} part offsets into GameState.frameTable (the
    // pose: row 0 standing, 1 and 2 walking, 3 to 5 attacking, 6 to 9 casting attack 4, 10 the
    // arm of attacks 5 and 6), and /img/mon/boss_<code>_<n>.png: the parts 0 to 14 in
    // monsterImages and the frames of attack 4's effect, 15 to 20, in bossEffectImages.
    void loadBossImages() {
        int code = (GameState.worldIndex + 1) * 100 + GameState.mapIndex;
        GameState.frameTable = canvas.readShortMatrix(new StringBuffer().append("/data/mon/boss_").append(code).append(".txt")
                .toString(), 11, 18);
        monsterImages = new Image[15];
        bossEffectImages = new Image[6];
        for (int i = 0; i < 21; i++) {
            Image image = canvas.loadImage(new StringBuffer().append("/img/mon/boss_").append(code).append("_").append(i).toString());
            if (i < 15) {
                monsterImages[i] = image;
            } else {
                bossEffectImages[i - 15] = image;
            }
        }
    }

    // Script step 2028: the fight's boss images go.
    void releaseBossImages() {
        monsterImages = null;
        bossEffectImages = null;
    }

    // Load step 8 on a boss map entered afresh (canvas.bossFightOn, no fight yet): the form of its
    // fight, row 4 of map_<code>.txt {fight, anchor x}, goes to canvas.bossForm: 1, the boss
    // drawn in parts that casts attacks 4 to 6 (its images then), 0 a boss that fights as the
    // monsters do.
    void loadBossFight() {
        canvas.bossForm = readMapRow(2, 4)[0];
        if (canvas.bossForm == 1) {
            loadBossImages();
        }
    }

    // Writes the game into save slot `slot` (0 or 1): the place (the camera basePos, the first
    // tile drawn tileStart and the player's screen position, which placePlayer puts back), the
    // map, stats, bag, equipment, gold and quests (saveFullState: DF2_data<slot>), the shortcut
    // skills (saveSkillState: DF2_skill<slot>), and what the title's Continue lists (saveTimes:
    // DF2_saveExist, DF2_saveTime): the slot in use, its map as worldIndex * 100 + mapIndex
    // (the a<world>/map_name.txt line), the level, and the play time: the slot's total plus the
    // time since the game was loaded or last saved (updatePlayTime).
    void saveGame(int slot) {
        canvas.savedSlots[slot << 1] = 1;
        canvas.savedSlots[(slot << 1) + 1] = GameState.worldIndex * 100 + GameState.mapIndex;
        canvas.savedSlots[slot + 4] = GameState.playerLevel;
        canvas.endTime = System.currentTimeMillis();
        canvas.updatePlayTime(slot);
        canvas.startTime = canvas.endTime;
        canvas.saveFullState(basePos, tileStart, actors[0].position, canvas.selectedSlot, slot);
        canvas.saveSkillState(slot, canvas.activeSkill, canvas.activeSlotA, canvas.activeSlotB);
        canvas.saveTimes();
    }

    // ---- village item lists, shop, sell, forge and equipment ----
    // The bag is GameState.bag, a row in its four Vectors: [0] the item id, [1] the count
    // (for equipment the id of the gem set in it, -1 none), [2] the level (-1 none), [3] the
    // level of the gem set in it. An item id names its data: line id % 200 of
    // /data/item/item_name_<id / 200>.txt is its name, the brace group id % 200 of
    // /data/item/item_stat_<id / 200>.txt its stat block of 10 shorts: [0] its grade, [1] to [6]
    // the bonuses that wearing it adds to GameState.playerStats[6] to [11] ([1] attack, [3]
    // defence), [7] the sale base of ids 3240 to 3272 and 3424 to 3437, [8] the units a bundle
    // holds, [9] the price. Ids below 1600 are equipment, worn in slot id / 200 of
    // GameState.equipped ([k] the worn id, [k + 8] its bag row); 2200 to 2399 are gems.
    // List 1 (itemIds, with their bag rows in itemRows) is the list a service shows, list 2
    // (secondItemIds, rows in secondItemRows) the forge's second one.
    short[] itemIds;
    short selectedIndex;
    short itemScroll;
    Vector itemRows;
    short[] secondItemIds;
    short secondSelectedIndex;
    short secondItemScroll;
    Vector secondItemRows;
    short[] wornFlags;
    short[] itemFlags;
    short[] bonusStats;
    short[] bonusStatsAlt;
    short[] primaryStats;
    short redThreshold;
    int buyCount;
    int sellCount;
    int sellPrice;
    int sellMoney;
    int loadedItemId;
    int maxStack = 99; // the most a bag row stacks, as many as one purchase takes
    short gemLevel;
    int itemLevel;
    int forgeRoll;
    int difficulty;
    int storeId;
    int storeRow;
    int recipeScroll;
    int entryValue;
    int listPages;
    int pageFirst;
    int pageLast;

    // The info of an item in the shop, sell and forge panels, from x, y: its name and, from its
    // stat block stats, its attack and defence bonuses and its price. Nothing is drawn without
    // either (no piece worn to compare with in state 3, an empty forge list); the other
    // arguments change nothing that is shown.
    void drawItemInfo(short[] stats, String name, short a, int x, int y, int b, int c,
            short[] ids, short idx, int d, boolean e) {
        if (stats == null || name == null) {
            return;
        }
        graphics.setColor(0);
        graphics.drawString(name.trim(), x, y + 6, 20);
        graphics.drawString(new StringBuffer().append("攻击+").append(stats[1]).append(" 防御+").append(stats[3])
                .toString(), x, y + 6 + canvas.lineHeight, 20);
        graphics.drawString(new StringBuffer().append("价格 ").append(stats[9]).toString(), x,
                y + 6 + (canvas.lineHeight << 1), 20);
    }

    // Frame 158: whether to buy the highlighted bundle (ids 3240 to 3272, 3424 to 3437) at its
    // price.
    void drawBundleConfirm() {
        canvas.drawFramedBox(originX + 14, originY + 69, 150, 62, 1);
        graphics.setColor(0xfaefc2);
        graphics.drawString(new StringBuffer().append("购买").append(canvas.subtitleText.trim()).append("吗?")
                .toString(), GameCanvas.screenWidth / 2, originY + 75, 17);
        drawNumber(7, bonusStatsAlt[9], originX + 56, originY + 75 + canvas.lineHeight, 6, false);
        drawYesNo("1.是", "3.否", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60,
                originY + 75 + (canvas.lineHeight << 1), confirmIndex);
    }

    // The word after a purchase (mode 0, frame 155) or a sale (1, frame 156).
    void drawSaleResult(int mode) {
        canvas.drawFramedBox(originX + 14, originY + 69, 150, 62, 1);
        graphics.setColor(0xfaefc2);
        graphics.drawString(mode == 0 ? "购买成功" : "出售成功", GameCanvas.screenWidth / 2, originY + 92, 17);
    }

    // The sell panel (frames 105, 108, 109, 154 and 156), n px under originY: its title, the bag
    // six items a page with the cursor, and the highlighted item's info. No caller passes true.
    void drawSellPanel(boolean b, int n) {
        drawHeader(originX + 84, originY + n + 27);
        canvas.drawStripedBox(0x928565, originX + 15, originY + n + 41, 145, 71);
        canvas.drawStripedBox(0x928565, originX + 10, originY + n + 126, 155, 62);
        countListPages(0);
        drawPageIndicator(originX + 24, originY + n + 43, 6, listPages - 1, true);
        drawItemInfo(bonusStatsAlt, canvas.subtitleText, (short) -1, originX + 22, originY + n + 121, 99, -1,
                itemIds, selectedIndex, -1, false);
    }

    // State 4's info of the dishes, bundles and charms (ids 3240 to 3272, 3424 to 3437), n px
    // under originY: the name, the units it holds and the price, from the data refreshItem
    // loaded for id.
    void drawSpecialItem(short id, int n) {
        graphics.drawString(canvas.subtitleText.trim(), originX + 22, originY + n + 127, 20);
        graphics.drawString(new StringBuffer().append("数量 ").append(bonusStatsAlt[8]).append(" 价格 ")
                .append(bonusStatsAlt[9]).toString(), originX + 22, originY + n + 127 + canvas.lineHeight, 20);
    }

    // The bag rows whose ids lie in minId to maxId make list 1 (itemIds, the rows in
    // itemRows, the worn ones marked by markEquipped) or list 2 (secondItemIds, secondItemRows). Lists
    // 3 and 4 are list 2 with the charms the forge takes as a second pick: those of the enhance
    // (3432 to 3434) or of the combine (3435 to 3437).
    void filterItems(int minId, int maxId, int list) {
        Vector rows = new Vector();
        for (int i = 0; i < GameState.bag[0].size(); i++) {
            int id = getBagInt(0, i);
            if (id >= minId && id <= maxId || list == 3 && id >= 3432 && id <= 3434
                    || list == 4 && id >= 3435 && id <= 3437) {
                rows.addElement(new Integer(i));
            }
        }
        short[] ids = new short[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = getBagShort(0, ((Integer) rows.elementAt(i)).intValue());
        }
        if (list == 1) {
            itemIds = ids;
            itemRows = rows;
            markEquipped();
        } else {
            secondItemIds = ids;
            secondItemRows = rows;
        }
    }

    // The sell list (commands 11 and 27): every bag row, in list 1. The cursor starts on the
    // first row (fromStart) or stays where it was, on the last row at most. With detail the
    // highlighted row is loaded as a cursor move loads it (command 13), the sale price reads it;
    // with the bag empty its name is cleared, which makes that price 0.
    void loadItemList(boolean detail, boolean fromStart) {
        filterItems(Short.MIN_VALUE, Short.MAX_VALUE, 1);
        selectedIndex = (short) (fromStart ? 0 : Math.max(0, Math.min(selectedIndex, itemIds.length - 1)));
        if (detail && itemIds.length > 0) {
            loadItem(itemIds[selectedIndex], selectedIndex, 102, true, true);
            applyGearBonus(itemIds[selectedIndex], 0, 102, bonusStatsAlt);
            addSocketGem(itemIds[selectedIndex], selectedIndex, 102);
        } else if (detail) {
            canvas.subtitleText = null;
        }
    }

    // A store row, the ids a shop sells or (recipe) the results of the craft or cooking list, is
    // list 1.
    void loadStoreList(short[] row, boolean recipe) {
        itemIds = row;
    }

    // The icons of list 1 (firstSlotImages) or list 2 (secondSlotImages).
    void buildImages(int list) {
        short[] ids = list == 1 ? itemIds : secondItemIds;
        Image[] icons = new Image[ids.length];
        for (int i = 0; i < ids.length; i++) {
            icons[i] = getItemImage(ids[i]);
        }
        if (list == 1) {
            firstSlotImages = icons;
        } else {
            secondSlotImages = icons;
        }
    }

    // Command 11, once the sell list, its icons and its marks are made: loadItemList has loaded
    // the highlighted row already (and must again after a sale, in command 27, which does not
    // call this), and nothing after reads anything more, so it does nothing.
    void buildSellList() {
    }

    // Marks the entries of list 1 whose bag row is worn (GameState.equipped[8] to [15]): 1 in
    // wornFlags, which may not be sold, and in itemFlags, which the forge shades.
    void markEquipped() {
        wornFlags = new short[itemIds.length];
        for (int i = 0; i < itemIds.length; i++) {
            for (int k = 8; k < 16; k++) {
                if (GameState.equipped[k] == ((Integer) itemRows.elementAt(i)).intValue()) {
                    wornFlags[i] = 1;
                }
            }
        }
        itemFlags = wornFlags;
    }

    // Command 13: the cursor of list 1 steps back (up, left) or on (down, right), as the key in
    // commandKey says, round the list.
    void moveListCursor() {
        if (commandKey == -1 || commandKey == -3 || commandKey == canvas.key2 || commandKey == canvas.key4) {
            selectedIndex = (short) GameCanvas.cycleDown(selectedIndex, itemIds.length - 1);
        } else {
            selectedIndex = (short) GameCanvas.cycleUp(selectedIndex, itemIds.length - 1);
        }
    }

    // Loads the highlighted entry of a store or recipe list, as it would come into the bag
    // (level 1): its name and stat block (bonusStatsAlt). In an equipment shop (worn) the piece
    // worn in its slot comes first, to compare with: its stat block is primaryStats and its name
    // canvas.titleText, none worn leaves primaryStats null. The last flag is passed false only.
    void refreshItem(boolean worn, boolean goods, boolean c) {
        short id = itemIds[selectedIndex];
        primaryStats = null;
        if (worn && id < 1600 && GameState.equipped[id / 200] != -1) {
            short row = GameState.equipped[id / 200 + 8];
            loadItem(GameState.equipped[id / 200], row, 101, true, true);
            applyGearBonus(GameState.equipped[id / 200], 0, 101, bonusStats);
            addSocketGem(GameState.equipped[id / 200], row, 101);
            primaryStats = bonusStats;
            canvas.titleText = canvas.subtitleText;
        }
        itemLevel = 1;
        loadItem(id, (short) -1, 102, true, false);
    }

    // A store list opens (command 9) on its first entry; dir, the shop kind's -1 or +1, changes
    // nothing that is shown.
    void resetSelection(int dir) {
        selectedIndex = 0;
        itemScroll = 0;
    }

    // Drops the two item lists (leaving a list, a forge result, a sale).
    void clearList() {
        itemIds = null;
        itemRows = null;
        secondItemIds = null;
        secondItemRows = null;
    }

    // Command 15, leaving a list: the data of its highlighted entry and its marks go.
    void clearSelectionState() {
        bonusStatsAlt = null;
        primaryStats = null;
        wornFlags = null;
        itemFlags = null;
    }

    // Command 15: the icons of the lists go.
    void releaseListIcons() {
        firstSlotImages = null;
        secondSlotImages = null;
    }

    // Command 23, leaving a service: the images its panels were drawn with go.
    void releaseForgeImages() {
        releaseListIcons();
        barEndImages = null;
        numberImages = null;
        shadowImage = null;
    }

    // Command 23: the item data the service loaded go.
    void releaseStoreData() {
        clearSelectionState();
        bonusStats = null;
    }

    // Loads item id, from bag row row (-1 for one not in the bag), as the screens show and weigh
    // it: its name (canvas.subtitleText) and id (loadedItemId, which the sale reads), with bagLevel
    // the row's level (itemLevel), and with stats its stat block at that level, a gem's
    // bonuses times its level (the level of equipment is applyGearBonus's), into bonusStats
    // (mode 101: a piece being taken off or worn) or bonusStatsAlt (102: the highlighted one).
    void loadItem(short id, short row, int mode, boolean stats, boolean bagLevel) {
        loadedItemId = id;
        canvas.setTextArray(itemName(id), 1, 102);
        if (bagLevel) {
            itemLevel = getBagInt(2, row);
        }
        if (stats) {
            loadItemStats(id, mode);
            if (id >= 2200 && id < 2400) {
                addGemStats(mode == 101 ? bonusStats : bonusStatsAlt, (short) itemLevel);
            }
        }
    }

    // The gem set in an equipment row (bag columns 1 and 3) adds its bonuses at its level to the
    // stat block of mode that loadItem and applyGearBonus made for the row.
    void addSocketGem(short id, short row, int mode) {
        if (id < 1600 && getBagInt(1, row) != -1) {
            addStats(mode == 101 ? bonusStats : bonusStatsAlt,
                    addGemStats(itemStats(getBagShort(1, row)), getBagShort(3, row)));
        }
    }

    // The enhance level of an equipment piece in its stat block stats, as loadItem loaded it
    // at itemLevel: each level above 1 adds a tenth to the six bonuses. Other items have none.
    void applyGearBonus(short id, int a, int mode, short[] stats) {
        for (int i = 1; i < 7 && id < 1600; i++) {
            stats[i] += stats[i] * Math.max(0, itemLevel - 1) / 10;
        }
    }

    // Loads the stat block of item gemId as its row gives it, at no level, into bonusStats (mode
    // 101) or bonusStatsAlt (102).
    void loadItemStats(short id, int mode) {
        if (mode == 101) {
            bonusStats = itemStats(id);
        } else {
            bonusStatsAlt = itemStats(id);
        }
    }

    // A piece is worn or comes back with a new level: its bonuses (bonusStatsAlt) go onto the
    // player's stats, GameState.playerStats[6] to [11], the part the worn pieces give.
    void addWornBonus() {
        for (int i = 0; i < 6; i++) {
            GameState.playerStats[6 + i] += bonusStatsAlt[1 + i];
        }
    }

    // A piece is taken off, or changes: its bonuses as they were (bonusStats) come off again.
    void removeWornBonus() {
        for (int i = 0; i < 6; i++) {
            GameState.playerStats[6 + i] -= bonusStats[1 + i];
        }
    }

    // Loads the item a forge result is about (command 57, the piece it raises or lowers): its
    // name and, with level, its level, from bag row row.
    void lookupItem(short id, int row, boolean level) {
        loadItem(id, (short) row, 102, false, level);
    }

    // Command 57 calls it with 1 once a level has changed. The result frame (118) shows only the
    // result's name and leaves through command 35, which builds the lists and their icons anew,
    // so nothing waits for anything here.
    void changeLevelImages(int mode) {
    }

    // The power of a stat block, its six bonuses together; the forge's costs are parts of it.
    int calcPower(short[] stats) {
        int power = 0;
        for (int i = 1; i < 7; i++) {
            power += stats[i];
        }
        return power;
    }

    // Column col of bag row row (GameState.bag).
    int getBagInt(int col, int row) {
        return ((Integer) GameState.bag[col].elementAt(row)).intValue();
    }

    // The same, as a short.
    short getBagShort(int col, int row) {
        return ((Integer) GameState.bag[col].elementAt(row)).shortValue();
    }

    // The units a bundle of id holds (its stat block's [8]).
    int getBundleUnits(short id) {
        return itemStats(id)[8];
    }

    // The icon of item id: the icon of its kind, /img/item/<id / 200>.png.
    Image getItemImage(short id) {
        return canvas.loadImage(new StringBuffer().append("/img/item/").append(id / 200).toString());
    }

    // A gem's bonuses at level level: its six bonuses in stats times the level. Returns stats.
    short[] addGemStats(short[] stats, short level) {
        for (int i = 1; i < 7; i++) {
            stats[i] *= level;
        }
        return stats;
    }

    // Adds the six bonuses of stat block b to those of a. Returns a.
    short[] addStats(short[] a, short[] b) {
        for (int i = 1; i < 7; i++) {
            a[i] += b[i];
        }
        return a;
    }

    // The name of item id, line id % 200 of /data/item/item_name_<id / 200>.txt.
    private String itemName(short id) {
        return canvas.readTextLine(new StringBuffer().append("/data/item/item_name_").append(id / 200).append(".txt")
                .toString(), id % 200);
    }

    // The stat block of item id, row id % 200 of /data/item/item_stat_<id / 200>.txt.
    private short[] itemStats(short id) {
        return canvas.readShortRow(new StringBuffer().append("/data/item/item_stat_").append(id / 200).append(".txt")
                .toString(), 10, id % 200);
    }

    // ---- image loading and releasing ----
    Image[] wipeImages; // the tile of the wipe (loadWipeImage), freed at the end of loading
    Image effectImage;
    Image spriteImage;
    Image[] mapSprites;
    Image arrowImage;
    Image buyImage;
    Image portraitIcon;
    Image panelTitleImage;
    Image[] cornerIcons;
    Image[] markIcons;
    Image[] headerIcons;
    Image[] statusIcons;
    Image[] firstSlotImages;
    Image[] secondSlotImages;

    // Loads a PNG (full name, with .png) through the canvas recolour path: mode 0 mirrors, 1
    // mirrors and recolours, 2 recolours. Callers build the CRC table around it. Returns null
    // when the file or its data is bad, like canvas.loadImage.
    Image loadRecoloredImage(String pathWithPng, int mode, int colorRow, int colorCount,
            int colorTable) {
        byte[] data = canvas.loadRecoloredPng(pathWithPng, mode, colorRow, colorCount, colorTable);
        if (data == null) {
            return null;
        }
        try {
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    // Load step 5 of command 1: the sprites the field draws over the actors: the status icons
    // (statusEffectImages: 0 frozen, 1 and 2 a monster's other statuses, 3 to 8 the player's statuses 0, 1
    // and 3, two frames each) from /img/ui/state_<n>, the target marker (markerImages) from
    // /img/ui/mark_<n>, the drop lying on the ground (/img/ui/drop) and the shadow of a big
    // monster (/img/ui/shadow). (The village's panels load their own images as they open.)
    void loadFieldImages() {
        statusEffectImages = new Image[9];
        for (int i = 0; i < 9; i++) {
            statusEffectImages[i] = canvas.loadImage(new StringBuffer().append("/img/ui/state_").append(i).toString());
        }
        markerImages = new Image[2];
        for (int i = 0; i < 2; i++) {
            markerImages[i] = canvas.loadImage(new StringBuffer().append("/img/ui/mark_").append(i).toString());
        }
        dropImage = canvas.loadImage("/img/ui/drop");
        bigShadow = canvas.loadImage("/img/ui/shadow");
    }

    // Load step 7 to 8: frees the images used while loading.
    void releaseWipeImage() {
        wipeImages = null;
    }

    // Frees the popup image when a shop or confirm box closes.
    void clearClickState() {
        effectImage = null;
    }

    // The four loaders a village panel calls as it opens (commands 9, 11, 35 to 41). 1: the
    // marks drawMarker draws, /img/ui/<n> into markIcons[n] for the marks 1, 14 and 24 in use.
    void loadIconImages() {
        short[] marks = {1, 14, 24};
        markIcons = new Image[25];
        for (int i = 0; i < marks.length; i++) {
            markIcons[marks[i]] = canvas.loadImage(new StringBuffer().append("/img/ui/").append(marks[i]).toString());
        }
    }

    // 2: the panels' digits, /img/no/0 to /img/no/9, and /img/no/10 to /img/no/14 after them,
    // [14] the gold mark put after a sum (/img/no/15 is loaded as portraitIcon).
    void loadNumberImages() {
        numberImages = new Image[15];
        for (int i = 0; i < 15; i++) {
            numberImages[i] = canvas.loadImage(new StringBuffer().append("/img/no/").append(i).toString());
        }
    }

    // 3: the panels' labels are strings and the title panelTitleImage, which the screens load
    // themselves, so nothing is left for it to load.
    void loadLabelImages() {
    }

    // 4: the shade the forge lays over a worn piece in its list (/img/ui/85).
    void loadShadeImage() {
        shadowImage = canvas.loadImage("/img/ui/85");
    }

    // ---- static helpers ----
    // Fills a w x h rectangle with a translucent ARGB colour through drawRGB, e.g. the title's
    // menu highlight 0x8000FFFF every frame.
    static void fillAlphaRect(Graphics g, int argb, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        g.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    // What the fight knows of monster kind `kind`: {kind, its species}. Six kinds make a species
    // (kind / 6, as the hit timing of the monsters' attacks groups them), and the species picks
    // the swing effect of its attack.
    static int[] monsterInfo(int kind) {
        return new int[] {kind, kind / 6};
    }

    // The value of an item by its stat block: its price, of which a sale pays 2 %.
    static int computeItemValue(short[] stats) {
        return stats[9];
    }
}
