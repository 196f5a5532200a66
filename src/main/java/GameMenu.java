import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Common base of the field (BossScene, screen 6) and the village (EquipmentForgeScreen, screen 7):
 * actors, map and camera, the queued-command machine, HUD, alerts and dialogs, pause menu, quests,
 * world map, items and image loading. A subclass constructor sets canvas, pageIndex and originY;
 * GameCanvas.setScreen then sets state = kind, and the first render turns 101 into command 1. The
 * subclass supplies render and its own command dispatcher, which runs menuIndex2 once per frame.
 */
public abstract class GameMenu {
    // ---- owner, layout origin and the values GameCanvas reads through the subclass types ----
    GameCanvas canvas;
    int pageIndex;
    int originY;
    final int kind = 101; // start state; GameCanvas.setScreen sets state = kind
    final int keyRightCode = 102; // play (walking) state
    final short boardHeight = 1002; // actor action code: walking
    final short boardWidth = 1001; // actor action code: idle
    Graphics graphics; // Graphics of the current frame, set by the first line of render

    // Draws and updates one frame; GameCanvas.paint calls it for screens 6 and 7. It starts with
    // graphics = g; updateTimers(); and turns state 101 into queueState(1, false).
    abstract void render(Graphics g);

    // ---- queued commands, states, frame steps and timers ----
    int state; // main state: 101 start, 102 play, 201 script, 8 shop, 140 world map, ...
    int frame; // sub-state inside the state
    int menuIndex2 = 999; // queued command; 999 = none, and keys are taken only then
    int currentState = 999; // second busy marker; keys are taken only while it is 999
    boolean dirty; // input ready, set at the end of command 1
    int pendingAction = -1; // sound cue last started by setPendingAction
    // command, state and frame restored by command 149 (field) / 129 (village); 999 = keep
    int counter = 999;
    int cursor2 = 999;
    int lastPendingStage = 999;
    int actionCode; // key code kept for the command just queued
    // Timers count to 20 after a handler zeroes them, then park at 99.
    int alertTimer = 99; // alert box
    int bonusTick = 99; // quest/name banner
    int commandId = 99; // pick-up banner, drawn while below 16
    int lastGroupIndex = 99; // quest-progress banner, drawn while 16 or less
    int healthDisplay; // timer of state 168
    int hintTimer = 99; // "not enough MP" hint; 0 starts it, 99 = off
    int stepCounter; // hint/intro flag: 0 after loading, 99 after the banner
    int spawnTimer; // appear effect, drawn while 4 or less
    int blinkTick; // idle-blink tick 0..5
    int blinkFrame; // village menu blink 0..5
    int cameraLimit; // script step
    int cameraMinY; // first dialog line of the step
    int cameraMaxY; // last dialog line of the step
    int cursorFrame; // village ending/credits scroll frame
    int mapStyle; // length of that scroll
    int bossTick; // step of the vertical tile wipe
    int menuId; // pause-menu page
    boolean isBoss; // "to be continued" overlay request
    int lockIndex; // its frame counter
    int orderX = 99; // boss action timer of the combo fight; 99 = off
    int bottomRank; // frame of the boss skill effect
    int menuPosition; // last frame of that effect
    int bossSkill; // current boss attack 4..6
    int dialogCount; // scratch random value
    boolean active; // screen-shake request

    // Queues command cmd for the subclass dispatcher, which runs it once per frame;
    // queueState(999, true) ends the running command. done is true on the "command finished"
    // calls and false on new requests; no caller shows any other effect of it, so only
    // menuIndex2 is set.
    void queueState(int cmd, boolean done) {
        menuIndex2 = cmd;
    }

    // Sets the main state (BossScene writes state = N inline for the same thing).
    void setState(int s) {
        state = s;
    }

    // Sets the sub-state inside the state.
    void setFrame(int f) {
        frame = f;
    }

    // Starts sound cue sound and remembers it in pendingAction; commands 3, 907 and 995 reset
    // the short cues to -1 and stop the audio. playSoundEffect drops ids up to 14 and 23, 24,
    // 89, 90 (the cues the field uses) before they reach the player.
    void setPendingAction(int sound, boolean loop) {
        pendingAction = sound;
        canvas.playSoundEffect(loop, sound, canvas.effectLevel);
    }

    // Starts script step step with dialog lines firstLine to lastLine (a row of script_info).
    void setSavedPosition(int step, int firstLine, int lastLine) {
        cameraLimit = step;
        cameraMinY = firstLine;
        cameraMaxY = lastLine;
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

    // End-of-frame step 1: a hit, a skill or a script step asked for a shake (active, set only
    // while the shake option canvas.displayMode is on and no pause is pending); the phone
    // vibrates once and the request is used up.
    void processPending() {
        if (active) {
            active = false;
            Display.getDisplay(canvas.game).vibrate(200);
        }
    }

    // End-of-frame steps 2 to 4. No caller, timer, comment or field that nothing else reads
    // shows anything they must do beyond their place in the frame, so they do nothing.
    void clearPendingFlag() {
    }

    void processState() {
    }

    void showAlert() {
    }

    // Stops held input before a new action: the directions pressed during an attack are
    // forgotten (callers then set actor 0 to idle).
    void chooseAction() {
        for (int i = 0; i < 4; i++) {
            heldDirections[i] = false;
        }
    }

    // Helpers of single commands. They belong to the later parts (leaving the screen, the pause
    // and save menus, combat), so they do nothing yet.

    // Command 990 (by the other versions' names, the save menu).
    void reset() {
    }

    // Command 3: leaves for the title menu.
    void reloadScreen() {
    }

    // Leaves this screen for the next map (after 901 exit, 139 death, 143 script end).
    void enterMap() {
    }

    // Script end: restores the player before setState(102).
    void clearPendingFlagAlt() {
    }

    // End of command 111 (attack start).
    void rollEscapeChance() {
    }

    // Makes the boss (actor 1) start attack cmd 4..6.
    void applyCommand(int cmd) {
    }

    // ---- actors, movement, collision and scratch registers ----
    // Actors stand in screen pixels (boardSize: the feet, x centred), facing startCol: 0 left,
    // 1 down, 2 right, 3 up. restart is the action: 1001 idle, 1002 walking, 1005 attacking,
    // 1006 a skill; startRow counts the steps of the action and minCol is its last step.
    // Methods not filled yet do nothing and return 0, false or null.
    // [0] is the player; the map loaders rebuild the array (in the village loadMapMonsters). One
    // actor is there from the start, because render and the key code read actors[0] as soon as
    // command 1 has set state 102.
    GameConfig[] actors = {new GameConfig()};
    int[] drawOrder; // actor indices by y, filled by sortActorsByY
    int drawIndex;
    boolean[] heldDirections = new boolean[4]; // up, left, down, right pressed during an attack
    int actingUnit = -1; // actor under the selection marker; -1 = none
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
    // actor turns that way and walks (1002); steerActor takes the steps, frame by frame, until
    // the walk is stopped (993 when the key is released). Other keys (0, * and # in play) move
    // nothing.
    void moveActor(int index, int key) {
        if (key == -3 || key == canvas.key4) {
            actors[index].startCol = 0;
        } else if (key == -2 || key == canvas.key8) {
            actors[index].startCol = 1;
        } else if (key == -4 || key == canvas.key6) {
            actors[index].startCol = 2;
        } else if (key == -1 || key == canvas.key2) {
            actors[index].startCol = 3;
        } else {
            return;
        }
        actors[index].restart = boardHeight;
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
    void moveHorizontally(int index, int step, boolean follow, boolean b) {
        walkActor(index, 1, 0, step, follow);
    }

    // The same toward larger y (facing 1).
    void moveVertically(int index, int step, boolean follow, boolean b) {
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
        while (step > 0 && !canStand(index, actor.boardSize[0] - basePos[0] + dx * step,
                actor.boardSize[1] - basePos[1] + dy * step)) {
            step--;
        }
        if (step == 0) {
            return;
        }
        actor.boardSize[0] += dx * step;
        actor.boardSize[1] += dy * step;
        if (follow) {
            int middleX = GameCanvas.screenWidth / 2;
            int middleY = GameCanvas.screenHeight / 2;
            int scrollX = 0;
            int scrollY = 0;
            if (dx > 0 && actor.boardSize[0] > middleX) {
                scrollX = -Math.min(Math.min(step, actor.boardSize[0] - middleX),
                        Math.max(0, basePos[0] - mapBounds[1]));
            } else if (dx < 0 && actor.boardSize[0] < middleX) {
                scrollX = Math.min(Math.min(step, middleX - actor.boardSize[0]), Math.max(0, -basePos[0]));
            } else if (dy > 0 && actor.boardSize[1] > middleY) {
                scrollY = -Math.min(Math.min(step, actor.boardSize[1] - middleY),
                        Math.max(0, basePos[1] - mapBounds[3]));
            } else if (dy < 0 && actor.boardSize[1] < middleY) {
                scrollY = Math.min(Math.min(step, middleY - actor.boardSize[1]), Math.max(0, -basePos[1]));
            }
            if (scrollX != 0 || scrollY != 0) {
                basePos[0] += scrollX;
                basePos[1] += scrollY;
                for (int i = 0; i < actors.length; i++) {
                    actors[i].boardSize[0] += scrollX;
                    actors[i].boardSize[1] += scrollY;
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
            if (GameState.data9[mapSize[0] + cellY][cellX] != 0) {
                return false;
            }
        }
        for (int i = 0; i < actors.length; i++) {
            if (i != index && actors[i].hardDrop == 0) {
                int otherX = actors[i].boardSize[0] - basePos[0];
                int otherY = actors[i].boardSize[1] - basePos[1];
                if (Math.abs(otherX - x) < 16 && Math.abs(otherY - y) < 16
                        && (Math.abs(actors[i].boardSize[0] - actors[index].boardSize[0]) >= 16
                                || Math.abs(actors[i].boardSize[1] - actors[index].boardSize[1]) >= 16)) {
                    return false;
                }
            }
        }
        return true;
    }

    // Whether chasing monster index can step; false makes the caller reset it.
    boolean isPathClear(int index) {
        return false;
    }

    // Puts actor index back to idle, its idle wait (idleTimer[0]) counting from 0 again.
    void resetEntity(int index) {
        actors[index].restart = boardWidth;
        actors[index].startRow = 0;
        actors[index].idleTimer[0] = 0;
    }

    // Makes monster index face or step toward dir.
    void turnActor(short dir, int index) {
    }

    // The per-frame step of the actors in play (both screens pass true, true, false): with
    // player actor 0, with others the rest; no caller passes true for the last flag, and nothing
    // shows what it would change. A walking player (1002) takes one walk step a frame in its
    // facing, the camera following, and startRow counts its walk cycle 0 to 3. Any other action
    // counts startRow up to its last step, minCol: the player's attack and skills are ended there
    // by the screen, the others' walks and attacks end here and they stand idle again (a
    // monster walks on the odd steps, moved by the screen).
    void steerActor(boolean player, boolean others, boolean c) {
        for (int i = 0; i < actors.length; i++) {
            if (i == 0 ? !player : !others) {
                continue;
            }
            if (i == 0 && actors[0].restart == boardHeight) {
                walkActor(0, actors[0].startCol == 0 ? -1 : actors[0].startCol == 2 ? 1 : 0,
                        actors[0].startCol == 3 ? -1 : actors[0].startCol == 1 ? 1 : 0, -1, true);
                actors[0].startRow = (short) ((actors[0].startRow + 1) % 4);
            } else if (actors[i].restart != boardWidth) {
                if (actors[i].startRow < actors[i].minCol) {
                    actors[i].startRow++;
                } else if (i != 0) {
                    resetEntity(i);
                }
            }
        }
    }

    // Frame step 3: fills drawOrder with the actor indices sorted by y (boardSize[1]), so that an
    // actor lower on the screen is drawn later, over the ones above it; equal y keeps index order.
    // drawOrder is made with the actor array, one entry per actor.
    void sortActorsByY() {
        for (int i = 0; i < drawOrder.length; i++) {
            int j = i;
            while (j > 0 && actors[drawOrder[j - 1]].boardSize[1] > actors[i].boardSize[1]) {
                drawOrder[j] = drawOrder[j - 1];
                j--;
            }
            drawOrder[j] = i;
        }
    }

    // Starts a rising damage number over an actor.
    void addDamageNumber(int actor, int value) {
    }

    // Monster killed: death and drop handling.
    void defeatMonster(int index) {
    }

    // Player (actor 0) defeated.
    void defeatUnit(int index) {
    }

    // Puts drop item kind of actor into the bag; false when the bag is full.
    boolean tryAddItem(int actor, int kind) {
        return false;
    }

    // After a pick-up: updates quest and item counts.
    void removeSkillSlot(int actor, int kind) {
    }

    // A sale is about to take bag row row (item itemId) away (command 27; a worn row is never
    // sold): the bag rows the worn pieces (GameState.FContain[8] to [15]) and the shortcut keys
    // (GameState.FContains[1]) point at move up one past it, as the forge does with its own
    // rows. The one caller passes true.
    void removeSkillSlot(int itemId, short row, boolean b) {
        for (int j = 0; j < 8; j++) {
            if (GameState.FContains[1][j] > row) {
                GameState.FContains[1][j]--;
            }
            if (GameState.FContain[j + 8] > row) {
                GameState.FContain[j + 8]--;
            }
        }
    }

    // ---- map, camera, tiles, events and map loading ----
    // Methods not filled yet do nothing and return 0, false or null.
    short[] basePos = {0, 0}; // screen position of the map origin (camera offset)
    short[] mapBounds = new short[4]; // smallest basePos: [1] x, [3] y
    short[] mapSize = new short[2]; // map size in tiles: rows, columns
    short[] tileCount = new short[2]; // tiles a screen can show: rows, columns
    short[] tileStart = new short[2]; // first tile drawn: column, row
    short[] portalPos = {-1, -1}; // shop-door square from basePos; -1 = none
    short[] cursorCell = {-1, -1}; // map-exit square from basePos; -1 = no exit
    boolean hasKey;
    int bonusPoints;
    int bonusSlots;
    int coinCount;
    int coinValue;
    int[] anchorPos;
    int[] effectPos;
    boolean cutsceneActive;
    Image[] monsterImages;

    // Index of the event for the trigger square.
    int findEventIndex() {
        return 0;
    }

    // Fires the event of the trigger square.
    void startQuest(int event) {
    }

    // Frame step 1: the ground layer of the map (see loadMapImage) at basePos; the camera itself
    // follows the player as it walks.
    void drawBackground() {
        drawTiles(0);
    }

    // Frame step 2: the upper layer of the map, the things that block the way, over the ground
    // and under the actors.
    void drawArrowMarkers() {
        drawTiles(mapSize[0]);
    }

    // Draws the tiles of a layer of GameState.data9 (its first row given) that the screen shows:
    // tileCount rows and columns from tileStart, inside the map. Tile 0 is no tile.
    private void drawTiles(int firstRow) {
        for (int row = tileStart[1]; row < tileStart[1] + tileCount[0] && row < mapSize[0]; row++) {
            for (int column = tileStart[0]; column < tileStart[0] + tileCount[1] && column < mapSize[1]; column++) {
                Image tile = canvas.tileImages[GameState.data9[firstRow + row][column]];
                if (tile != null) {
                    graphics.drawImage(tile, basePos[0] + column * 24, basePos[1] + row * 24, 20);
                }
            }
        }
    }

    // The tile wipe, step 0 to 10 (state 159 after a door-shop purchase, bossTick from -1; the
    // field's script 2022, cameraMinY): columns of the wipe tile, 24 px wide, close over the
    // screen, even columns from the top, odd ones from the bottom, until step 5 covers it, and
    // open again. In state 159 the wipe moves on a step a frame; at its end the purchase is
    // delivered, the door shop's entry shopCursor joining the bag as the shops add a row
    // (equipment at level 1 with no gem, goods one with level 1 for a gem, -1 else), and play
    // goes on (905).
    void drawVerticalTiles(int step) {
        int height = GameCanvas.screenHeight * Math.max(0, 5 - Math.abs(step - 5)) / 5;
        for (int x = 0; x < GameCanvas.screenWidth; x += 24) {
            int top = x / 24 % 2 == 0 ? 0 : GameCanvas.screenHeight - height;
            canvas.fillRectColor(0, x, top, 24, height);
            for (int y = top; y < top + height; y += 24) {
                graphics.drawImage(effectImages2[0], x, y, 20);
            }
        }
        if (state == 159) {
            if (bossTick < 10) {
                bossTick++;
            } else if (menuIndex2 == 999) {
                if (GameState.isStarted) {
                    short id = itemIds[shopCursor];
                    GameState.StoreData[0].addElement(new Integer(id));
                    GameState.StoreData[1].addElement(new Integer(id < 1600 ? -1 : 1));
                    GameState.StoreData[2].addElement(new Integer(id < 1600 || id >= 2200 && id < 2400 ? 1 : -1));
                    GameState.StoreData[3].addElement(new Integer(-1));
                }
                queueState(905, false);
            }
        }
    }

    // Readies the tile wipe (door-shop command 899, the field's script step 2021): its tile,
    // /img/ui/28, into effectImages2, which the end of the next loading frees (clearUiImagesB).
    void loadUiImagesB() {
        effectImages2 = new Image[] {canvas.loadImage("/img/ui/28")};
    }

    // Load step 2 of a fresh field map: map data and actors.
    void shiftActorTo(int mode) {
    }

    // Load step 2 when restoring a save (canvas.isDirty).
    void loadSavedPosition(int mode) {
    }

    // Field load step 2b.
    void syncStats() {
    }

    // Field load step 2c.
    void initStats() {
    }

    // Field load step 3a.
    void finishStats() {
    }

    // Field load step 3b (skipped for level caches 5, 29, 35).
    void loadStatsTables() {
    }

    // The village loaders read the files of the current map, named by its map code
    // (RemainTime + 1) * 100 + Game_state, 517 for the new game, which they keep in levelSelect:
    //   /data/map/map_<code>.txt, brace groups of shorts (readShortRow):
    //     row 0 {rows, cols, startX, startY, facing, doorX, doorY}
    //     row 1 {npcs, actors}, which becomes GameState.data3
    //   /data/map/npc_<code>.txt, one brace group of 10 shorts per NPC (readShortMatrix):
    //     {id, kind, x, y, chatId, questId, questCount, shopId, shopRow, markHeight}
    //   /data/map/npc_name_<code>.txt, text with BOM and CRLF lines (readTextLine): line i - 1
    //     is the name of actor i.
    // Map positions are pixels from the map origin; tiles are 24 px. Actors stand in screen
    // pixels: a map position plus basePos, the screen position of the map origin.

    // Village load step 2, and command 117 after it has nulled actors, data4 and data8: builds
    // the actor array. Row 1 of map_<code>.txt goes to GameState.data3: [0] the NPCs, actors 1
    // to data3[0], which the village walks and draws; [1] the actors after the player that the
    // field draws, its drop slots included; in the village both are the NPC count. The NPC table
    // npc_<code>.txt goes to GameState.data8, row i - 1 for actor i (render reads [9], the
    // height of the name mark), and its ids to GameState.data4 (9014 is the tutorial NPC).
    // Actor 0 is the player. Every actor starts idle (1001), the state the key code moves from.
    void loadMapMonsters() {
        levelSelect = (GameState.RemainTime + 1) * 100 + GameState.Game_state;
        GameState.data3 = canvas.readShortRow(new StringBuffer().append("/data/map/map_")
                .append(levelSelect).append(".txt").toString(), 2, 1);
        GameState.data8 = canvas.readShortMatrix(new StringBuffer().append("/data/map/npc_")
                .append(levelSelect).append(".txt").toString(), GameState.data3[0], 10);
        GameState.data4 = new short[GameState.data3[0]];
        for (int i = 0; i < GameState.data3[0]; i++) {
            GameState.data4[i] = GameState.data8[i][0];
        }
        actors = new GameConfig[GameState.data3[0] + 1];
        drawOrder = new int[actors.length];
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new GameConfig();
            actors[i].restart = boardWidth;
        }
    }

    // Village load step 2: reads the map header, row 0 of map_<code>.txt: the map size in tiles
    // (mapSize: rows, columns) and the shop-door square from the map origin (portalPos; -1, -1 =
    // none), where select opens the shop. From the size follow the scroll limits, the smallest
    // basePos (mapBounds [1] for x, [3] for y; the largest is 0), and the tiles a screen can show
    // (tileCount: rows, columns).
    void loadNextMaps() {
        levelSelect = (GameState.RemainTime + 1) * 100 + GameState.Game_state;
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
    }

    // Village load step 2 (mode 0, the only one passed: a fresh load): places the camera and the
    // player. The canvas keeps the place to enter at (startNewGame sets it, loadFullState
    // restores it, saveFullState writes it): targetPosA is basePos (<= 0), originPos is tileStart
    // (first tile column and row drawn) and targetPosB the player's screen position. Without one
    // (targetPosB -1, as resetGameState leaves it) the player stands on the map start, startX and
    // startY of row 0 of map_<code>.txt, with the camera centred on it within mapBounds. The
    // facing is always the map's (0 left, 1 down, 2 right, 3 up): no save keeps one.
    void loadMapData(int mode) {
        levelSelect = (GameState.RemainTime + 1) * 100 + GameState.Game_state;
        short[] row = canvas.readShortRow(new StringBuffer().append("/data/map/map_")
                .append(levelSelect).append(".txt").toString(), 7, 0);
        if (canvas.targetPosB[0] != -1) {
            basePos[0] = canvas.targetPosA[0];
            basePos[1] = canvas.targetPosA[1];
            tileStart[0] = canvas.originPos[0];
            tileStart[1] = canvas.originPos[1];
            actors[0].boardSize[0] = canvas.targetPosB[0];
            actors[0].boardSize[1] = canvas.targetPosB[1];
        } else {
            basePos[0] = (short) Math.max(mapBounds[1],
                    Math.min(0, GameCanvas.screenWidth / 2 - row[2]));
            basePos[1] = (short) Math.max(mapBounds[3],
                    Math.min(0, GameCanvas.screenHeight / 2 - row[3]));
            // The first tile drawn is the one the left or top screen edge cuts, as the scrolling
            // keeps it: 0 down to basePos -24, 1 from -25, and so on.
            tileStart[0] = (short) ((-basePos[0] - 1) / 24);
            tileStart[1] = (short) ((-basePos[1] - 1) / 24);
            actors[0].boardSize[0] = (short) (basePos[0] + row[2]);
            actors[0].boardSize[1] = (short) (basePos[1] + row[3]);
        }
        actors[0].startCol = row[4];
    }

    // Village load step 3 (also command 117, with the camera kept): sets up the NPCs, actors 1 to
    // data3[0], from their GameState.data8 rows: screen position basePos + (x, y); kind
    // (animFrame: the tabIcons sprite, and what select does: 0/15 queue 7, 1/2/4/16/17 queue 5,
    // 5 queues 33, 6 queues 31, the others talk or show quests); chat line (chatId: line
    // chatId % 40 of /data/quest_com_chat_<chatId / 40>.txt; -1 none); quest list (questId,
    // questCount; -1, 0 none); shop (shopId: row shopId % 20 of /data/store/store_<shopId / 20>
    // .txt, shopRow items; -1 none). The name (title) is line i - 1 of npc_name_<code>.txt;
    // render shows the name of the NPC the player stands next to.
    void loadMonsterSpawns() {
        levelSelect = (GameState.RemainTime + 1) * 100 + GameState.Game_state;
        for (int i = 1; i < GameState.data3[0] + 1; i++) {
            actors[i].animFrame = GameState.data8[i - 1][1];
            actors[i].boardSize[0] = (short) (basePos[0] + GameState.data8[i - 1][2]);
            actors[i].boardSize[1] = (short) (basePos[1] + GameState.data8[i - 1][3]);
            actors[i].chatId = GameState.data8[i - 1][4];
            actors[i].questId = GameState.data8[i - 1][5];
            actors[i].questCount = GameState.data8[i - 1][6];
            actors[i].shopId = GameState.data8[i - 1][7];
            actors[i].shopRow = GameState.data8[i - 1][8];
            actors[i].title = canvas.readTextLine(new StringBuffer().append("/data/map/npc_name_")
                    .append(levelSelect).append(".txt").toString(), i - 1);
        }
    }

    // Village load step 3 (also command 117): loads the NPC sprites render draws into tabIcons,
    // for the kinds on this map: /img/npc/<k>.png and the second pose /img/npc/<k + 15>.png
    // (render alternates them every 3 blink ticks). Kinds 15 and up are drawn with 13 and 28.
    void loadMonsterImages() {
        tabIcons = new Image[30];
        for (int i = 1; i < GameState.data3[0] + 1; i++) {
            int icon = actors[i].animFrame < 15 ? actors[i].animFrame : 13;
            tabIcons[icon] = canvas.loadImage(new StringBuffer().append("/img/npc/").append(icon)
                    .toString());
            tabIcons[icon + 15] = canvas.loadImage(new StringBuffer().append("/img/npc/")
                    .append(icon + 15).toString());
        }
    }

    // Commands 145/147: load script data for the boss map.
    void loadNextMapsAlt() {
    }

    // After the combo fight (statusType 1): restore stats/tiles.
    void loadDungeonTiles(int mode) {
    }

    // Last load step of both screens: the tile grid of the map, /data/map/tile_<code>.txt,
    // mapSize[0] brace groups of mapSize[1] shorts for the ground layer and as many for the upper
    // layer, into GameState.data9 (the map data resetGameState clears), and its tiles: tile n is
    // /img/tile/<n>.png in canvas.tileImages, 0 is no tile, and a cell whose upper tile is not 0
    // is blocked. A map without the file is open ground with nothing drawn.
    void loadMapImage() {
        levelSelect = (GameState.RemainTime + 1) * 100 + GameState.Game_state;
        GameState.data9 = canvas.readShortMatrix(new StringBuffer().append("/data/map/tile_")
                .append(levelSelect).append(".txt").toString(), mapSize[0] * 2, mapSize[1]);
        canvas.tileImages = new Image[320];
        for (int row = 0; row < GameState.data9.length; row++) {
            for (int column = 0; column < mapSize[1]; column++) {
                short tile = GameState.data9[row][column];
                if (tile != 0 && canvas.tileImages[tile] == null) {
                    canvas.tileImages[tile] = canvas.loadImage(new StringBuffer().append("/img/tile/")
                            .append(tile).toString());
                }
            }
        }
    }

    // Load step 4 to 5 of command 1: the player's frames as its equipment shows them, from
    // /img/player/<n> into canvas.spriteImages: standing and walking, three frames for each
    // facing from GameState.Level (as the ending script draws them), and its shadow, 229.
    void refreshEquipImages() {
        for (int i = GameState.Level; i < GameState.Level + 12; i++) {
            canvas.spriteImages[i] = canvas.loadImage(new StringBuffer().append("/img/player/").append(i).toString());
        }
        canvas.spriteImages[229] = canvas.loadImage("/img/player/229");
    }

    // ---- drawing helpers and HUD ----
    // Methods not filled yet do nothing and return 0, false or null.
    int[] digits = new int[5]; // digit buffer of drawNumber
    Image[] badgeImages;
    Image[] numberImages;
    Image[] bgImages;
    Image bigShadow;
    Image dropImage;
    Image npcBlinkImage;
    Image[] slotImages;
    Image[] hitImages;
    boolean useHitImages;
    Image[] emoteImages;
    Image[] bossEffectImages;
    Image[] bodyImages;
    Image[] tabIcons;
    Image shadowImage;
    Image[] spriteSheet;
    int comboCount = -1; // lines of the pick-up banner; -1 = cleared
    int[] lastSelection = {-1, -1}; // have/need count in the pick-up banner; -1 = none
    int[] statusBuffer = {-1, -1}; // quest progress in its banner; -1 = none
    String loadingText;

    // The status panel at the top left of the map screens (both pass a mode; nothing shows what
    // it would change): the player's level, GameState.diff, and its HP and MP bars, what is left
    // of the most (record1_2, record5_6).
    void drawStatusPanel(int mode) {
        fillRect(0, 0, 0, 86, 22);
        graphics.setColor(0xffffff);
        graphics.drawString(new StringBuffer().append("Lv").append(GameState.diff).toString(), 2, 3, 20);
        drawBar(0xe03030, GameState.record1_2, 4);
        drawBar(0x3060e0, GameState.record5_6, 13);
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
    void drawMinimap() {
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

    // Play state only: the name of the map just entered (line Game_state of
    // /data/map/a<RemainTime>/map_name.txt, kept in canvas.titleText) in the name banner under
    // the status panel. Command 1 zeroes stepCounter; the name shows while it counts to 20, then
    // it parks at 99, and the village parks it as soon as an NPC's name takes the banner.
    void drawPortraitFrame() {
        if (stepCounter == 0) {
            canvas.setTextArray(canvas.readTextLine(new StringBuffer().append("/data/map/a")
                    .append(GameState.RemainTime).append("/map_name.txt").toString(), GameState.Game_state), 1, 101);
        }
        if (stepCounter < 20) {
            fillRect(0, 0, 38, GameCanvas.screenWidth, 20);
            graphics.setColor(0xffffff);
            graphics.drawString(canvas.titleText.trim(), GameCanvas.screenWidth / 2, 39, 17);
            if (!canvas.pauseRequested) {
                stepCounter++;
            }
        } else if (stepCounter == 20) {
            stepCounter = 99;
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

    // Draws the player: frame GameState.Level + facing * 3 standing; walking (1002) it steps
    // through frames 0, 1, 0, 2 of its facing, as the ending script walks it.
    void drawPlayer() {
        int step = 0;
        if (actors[0].restart == boardHeight && actors[0].startRow % 2 == 1) {
            step = actors[0].startRow == 1 ? 1 : 2;
        }
        drawSpriteFrames(actors[0].boardSize[0], actors[0].boardSize[1], GameState.Level + actors[0].startCol * 3 + step);
    }

    // The idle player's other pose (render shows it half the time): the standing frame one
    // pixel lower, so that the standing player breathes.
    void drawPlayerAlt() {
        drawSpriteFrames(actors[0].boardSize[0], actors[0].boardSize[1] + 1, GameState.Level + actors[0].startCol * 3);
    }

    // The shadow under an actor, image 229 with its bottom at x, y (drawn 3 px below the feet;
    // the attack drawing puts the same image there itself).
    void drawPlayerAt(int x, int y) {
        drawEffect(graphics, 229, x, y, 1, 32);
    }

    // The player appearing on the map, while spawnTimer is 4 or less: a ring of light widening on
    // the ground (layer 0, under the player) and a column of light narrowing over it (layer 1).
    void drawSpawnEffect(int layer) {
        int x = actors[0].boardSize[0];
        int y = actors[0].boardSize[1];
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
        graphics.drawString(actors[actor].title, x, y, 33);
    }

    // A translucent box behind the banners: rgb at alpha 140.
    void fillRect(int rgb, int x, int y, int w, int h) {
        fillAlphaRect(graphics, 0x8c000000 | rgb, x, y, w, h);
    }

    // Solid coloured rectangle.
    void drawColorBox(int rgb, int x, int y, int w, int h) {
    }

    // The two soft-key labels of a panel: left at the bottom-left corner, right at the
    // bottom-right (the one mode passed, 1, changes nothing).
    void drawSoftKeys(int mode, Image left, Image right) {
        graphics.drawImage(left, 0, GameCanvas.screenHeight, 36);
        graphics.drawImage(right, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
    }

    // The frame of a village panel (states 3 to 6, every frame but the menu and the talks), from
    // a px right of pageIndex and b px under originY down to the foot of the 202 px layout, with
    // the corner marks cornerIcons at its corners.
    void drawFrames(int a, int b) {
        int w = 176 - (a << 1);
        int h = 202 - b;
        canvas.drawFramedBox(pageIndex + a, originY + b, w, h, 0);
        graphics.drawImage(cornerIcons[0], pageIndex + a + 3, originY + b + 3, 20);
        graphics.drawImage(cornerIcons[1], pageIndex + a + w - 3, originY + b + 3, 24);
        graphics.drawImage(cornerIcons[2], pageIndex + a + 3, originY + b + h - 3, 36);
        graphics.drawImage(cornerIcons[3], pageIndex + a + w - 3, originY + b + h - 3, 40);
    }

    // The cursor: a red frame round the 16 px slot at x, y.
    void drawCursor(int x, int y) {
        graphics.setColor(0xff0000);
        graphics.drawRect(x - 1, y - 1, 17, canvas.lineHeight + 1);
    }

    // The title of the open panel (selectIcon, /img/ui_text/48 to 54), centred on x.
    void drawHeader(int x, int y) {
        graphics.drawImage(selectIcon, x, y, 17);
    }

    // Mark icon (see loadIconImages) at x, y.
    void drawMarker(int x, int y, int icon) {
        graphics.drawImage(classIcons[icon], x, y, 20);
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
    void drawOwnerBar(int x, int y, boolean b) {
        graphics.drawImage(arrowImage, x - 1, y + 1, 20);
        drawBorderedBox(0x3A2F13, 0xFBEEC4, x + 20, y - 1, 48, 14);
        drawNumber(7, GameState.totalSteps, x + 23, y + 1, 6, false);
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

    // The pages of list 1, six entries a page (credits, read for drawPageIndicator); the one
    // mode passed, 0, changes nothing.
    void updatePageBounds(int mode) {
        credits = Math.max(1, (itemIds.length + 5) / 6);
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
    // Methods not filled yet do nothing and return 0, false or null.
    int alertId;

    // The alert box (states 135, 136, 138, 139, 300; frame 500; village frames 107, 109, 119,
    // 120, 128, 131): the lines that setTextArray left in canvas.mapNames, centred.
    void drawAlert() {
        canvas.drawFramedBox(pageIndex + 14, originY + 69, 150, 62, 1);
        graphics.setColor(0xfaefc2);
        for (int i = 0; i < canvas.mapNames.length; i++) {
            graphics.drawString(canvas.mapNames[i], GameCanvas.screenWidth / 2, originY + 83 + i * canvas.lineHeight, 17);
        }
    }

    // The talk window (states 114 and 134, and frames 114 and 134 of the village menus): the
    // name of the NPC talked to, GameState.lastKey, and page canvas.scrollStart of the text, two
    // of canvas.wrappedLines a page, as the script box shows them.
    void drawQuestChat() {
        canvas.drawFramedBox(0, GameCanvas.screenHeight - canvas.lineHeight * 3 - 10, GameCanvas.screenWidth, canvas.lineHeight * 3 + 12, 2);
        graphics.setColor(0);
        graphics.drawString(actors[GameState.lastKey].title, 15, GameCanvas.screenHeight - canvas.lineHeight * 3 - 9, 20);
        graphics.setColor(0xffffff);
        for (int i = 0; i < 2 && i + (canvas.scrollStart << 1) < canvas.wrappedLines.length; i++) {
            graphics.drawString(canvas.wrappedLines[i + (canvas.scrollStart << 1)], 10,
                    GameCanvas.screenHeight - (canvas.lineHeight << 1) - 5 + i * canvas.lineHeight, 20);
        }
    }

    // Keys of the talk window where the screen hands them here (the field's state 134, the
    // village's menu frame 134): select turns the page, and after the last page the talk closes,
    // back to play in the field (121), back to the menu's list in the village (99).
    void handleItemKey(int key) {
        if (key == -5 || key == canvas.key5) {
            canvas.scrollStart++;
            if (canvas.scrollStart == canvas.scrollHalf) {
                canvas.scrollStart--;
                queueState(state == 134 ? 121 : 99, false);
            }
        }
    }

    // Command 1009: dismiss state 300.
    void clearChatState() {
    }

    // Frees quest dialog data/text.
    void releaseQuestData() {
    }

    // Loads the images of a boss script before state 201 (command 133).
    void loadAlertImages() {
    }

    // The talk of an NPC that has no chat of its own: talk line `line`, numbered as the NPCs'
    // chat lines are (line % 40 of /data/quest_com_chat_<line / 40>.txt), 520 for the villagers.
    void loadNpcChat(int line) {
        canvas.layoutScrollText(line % 40, new StringBuffer().append("/data/quest_com_chat_").append(line / 40)
                .append(".txt").toString(), 108);
    }

    // A talk or script has ended: its text goes and play comes back (102), or the menu's list
    // (frame 103) when it was opened from a village menu (states 3 to 6).
    void resetScriptView() {
        canvas.wrappedLines = null;
        if (state >= 3 && state <= 6) {
            setFrame(103);
        } else {
            setState(102);
        }
    }

    // Frees the emotes the script scene showed over the player and the NPC.
    void releaseMapImage() {
        emoteImages = null;
        npcEmote = -1;
        playerEmote = -1;
    }

    // Runs before a village script scene (commands 108/119).
    void clearUiImagesA() {
    }

    // Starts a village script scene (commands 108/119).
    void applyChatEntry() {
    }

    // Whether the NPC's event condition is met (then 108, else 107).
    boolean triggerEvent(int npc) {
        return false;
    }

    // Command 95 (opens state 7).
    void showActorTitle(int npc) {
    }

    // State-161 quest list (called with 9 rows).
    void drawQuestList(int rows) {
    }

    // Quest detail panel for frame 7/162 (called with 1).
    void drawQuestPanel(int mode) {
    }

    // State-9 overlay (help/info popup).
    void drawHelpScreen() {
    }

    // ---- pause menu and the door shop ----
    // The pause menu's methods (handleKey, syncMapState, updateBars) get their bodies in a later
    // step; until then they do nothing.
    // The door shop: select on the door square (portalPos) opens it (village 113, field 129,
    // state 8); select on an entry the player can pay for sets GameState.isStarted (a purchase
    // pending) and asks (902, state 157); yes takes the price and starts the tile wipe (899,
    // state 159), at whose end the entry is delivered and play goes on (905, which clears
    // isStarted).
    int confirmIndex;
    int shopCursor;
    int shopSize;
    int[] itemPrices;
    Image[] bossStats;
    String[] itemNames;

    // Keys while canvas.pauseRequested (pause/system menu).
    void handleKey(int key) {
    }

    // Pause dialog, first draw step (while pauseRequested).
    void syncMapState() {
    }

    // Pause dialog, second draw step.
    void updateBars() {
    }

    // The two ends of the highlight bar (spriteSheet, /img/ui/21 and 22 as the title's menus
    // have them) that the lists draw with canvas.drawIconButton: the door shop (113, 129), the
    // village services (5, 7, 31, 33) and the pause menu (995) load them as they open.
    void loadButtonImages() {
        spriteSheet = new Image[] {canvas.loadImage("/img/ui/21"), canvas.loadImage("/img/ui/22")};
    }

    // State 8, the door shop's list: each entry's icon, name and price, the highlight bar on
    // shopCursor, and the gold the player has under it.
    void drawSystemMenu() {
        canvas.drawFramedBox(pageIndex + 10, originY + 40, 155, 40 + (shopSize + 2) * canvas.lineHeight, 1);
        canvas.drawIconButton(0x8C8060, spriteSheet[0], spriteSheet[1], pageIndex + 18, originY + 50 + shopCursor
                * canvas.lineHeight, 139);
        for (int i = 0; i <= shopSize; i++) {
            int y = originY + 50 + i * canvas.lineHeight;
            graphics.drawImage(bossStats[i], pageIndex + 22, y + 1, 20);
            graphics.setColor(i == shopCursor ? 0xFBEFC5 : 0x6C6143);
            graphics.drawString(itemNames[i].trim(), pageIndex + 40, y, 20);
            graphics.drawString(String.valueOf(itemPrices[i]), pageIndex + 154, y, 24);
        }
        graphics.setColor(0xFBEFC5);
        graphics.drawString(new StringBuffer().append("金钱 ").append(GameState.totalSteps).toString(),
                pageIndex + 22, originY + 55 + (shopSize + 1) * canvas.lineHeight, 20);
    }

    // State 157: whether to buy the door shop's entry shopCursor at its price.
    void drawBuyConfirm() {
        canvas.drawFramedBox(pageIndex + 14, originY + 69, 150, 62, 1);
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
    // in bossStats; shopSize is the last index, over which the keys move shopCursor, which
    // starts on the first.
    void clearCellData() {
        levelSelect = (GameState.RemainTime + 1) * 100 + GameState.Game_state;
        String path = new StringBuffer().append("/data/map/door_").append(levelSelect).append(".txt").toString();
        short[] row = canvas.readShortRow(path, 1 + 2 * canvas.readShortRow(path, 1, 0)[0], 0);
        shopSize = row[0] - 1;
        shopCursor = 0;
        itemIds = new short[row[0]];
        itemPrices = new int[row[0]];
        itemNames = new String[row[0]];
        bossStats = new Image[row[0]];
        for (int i = 0; i < row[0]; i++) {
            itemIds[i] = row[1 + (i << 1)];
            itemPrices[i] = row[2 + (i << 1)];
            itemNames[i] = itemName(itemIds[i]);
            bossStats[i] = getItemImage(itemIds[i]);
        }
    }

    // ---- quests: NPC quest list and detail panel ----
    // The methods of this part get their bodies in a later step; until then they do nothing
    // and return 0, false or null.
    int[] questIds;
    int listScroll;
    int itemIndex;
    int bulletSpeed;
    int bulletCount;
    Image[] iconImages;
    Image[] damageImages;
    Image cursorImage;

    // Keys of the quest list (state 161).
    void handleSelectKey(int key) {
    }

    // Accepts or advances a quest (mode 0: NPC's quest, command 125; 1: list row, 1005).
    void addQuest(int idx, int mode) {
    }

    // Fills questIds with the quests of NPC cursorPos[0].
    void addQuestIds(int from, int to, int mode) {
    }

    // Loads the quest text for the detail view.
    void loadQuest(int questId, int mode) {
    }

    // Command 119: finish/hand in the NPC's quest.
    void completeQuest(int npc) {
    }

    // Sets up the quest list layout (mode 1 single quest, 2 list).
    void setupQuestList(int count, int mode, int firstId) {
    }

    // Load step 5b: refreshes the quest state (in the field only when GameState.isOver).
    void refreshQuestStatus() {
    }

    // Closes the quest panel.
    void closeQuestView() {
    }

    // Frees list icons and quest-panel images (1000, 1003).
    void releaseLists() {
    }

    // Loads iconImages if not loaded yet.
    void loadSkillIcon() {
    }

    // ---- world map and area map ----
    // The methods of this part get their bodies in a later step; until then they do nothing
    // and return 0, false or null.
    int portraitOffsetWorld;
    int stepLimit;
    int stepDelay;
    int[] portraitOffset;
    Image[] worldMapImages;

    // State-140 world-map overlay.
    void drawWorldMap() {
    }

    // State-141 area-map overlay.
    void drawAreaMap() {
    }

    // Moves the world-map cursor (command 913, key in actionCode).
    void moveWorldMap(int key) {
    }

    // Command 909: close the area map.
    void refreshBubbles() {
    }

    // Loads the world-map images (907).
    void loadWorldMapImages() {
    }

    // Frees the world-map images (command 915 does the same inline).
    void releaseWorldMapImages() {
        worldMapImages = null;
    }

    // ---- shortcut bar, skills, items, saving ----
    // The methods of this part get their bodies in a later step; until then they do nothing
    // and return 0, false or null.
    int shortcutPage;

    // Uses shortcut slot whose value is 20..39 (a skill).
    void useSkill(short slot) {
    }

    // True if the shortcut skill/item cannot be used now.
    boolean isTypeAllowed(short id) {
        return false;
    }

    // Uses the item bound to a shortcut slot (value >= 40).
    void consumeItem(short id, short count, boolean b, int slot) {
    }

    // Uses count of item id from bag row row; a row left with none goes from all four Vectors
    // (the later rows move up one, which the callers then allow for) and gives true.
    boolean consumeItem(short id, int count, int row) {
        int left = getOptionInt(1, row) - count;
        if (left > 0) {
            GameState.StoreData[1].setElementAt(new Integer(left), row);
            return false;
        }
        for (int i = 0; i < 4; i++) {
            GameState.StoreData[i].removeElementAt(row);
        }
        return true;
    }

    // Combo fight: load images (command 141, load step 8).
    void loadSkillSlotImages() {
    }

    // Script step 2028: free those images.
    void releaseSkillSlotImages() {
    }

    // Combo-fight set-up when canvas.selectedSkill == 0.
    void loadSkillsFromConfig() {
    }

    // Writes a save slot (followed by canvas.commitSave).
    void saveGame(int slot) {
    }

    // ---- village item lists, shop, sell, forge and equipment ----
    // The bag is GameState.StoreData, a row in its four Vectors: [0] the item id, [1] the count
    // (for equipment the id of the gem set in it, -1 none), [2] the level (-1 none), [3] the
    // level of the gem set in it. An item id names its data: line id % 200 of
    // /data/item/item_name_<id / 200>.txt is its name, the brace group id % 200 of
    // /data/item/item_stat_<id / 200>.txt its stat block of 10 shorts: [0] its grade, [1] to [6]
    // the bonuses that wearing it adds to GameState.TempLines[6] to [11] ([1] attack, [3]
    // defence), [7] the sale base of ids 3240 to 3272 and 3424 to 3437, [8] the units a bundle
    // holds, [9] the price. Ids below 1600 are equipment, worn in slot id / 200 of
    // GameState.FContain ([k] the worn id, [k + 8] its bag row); 2200 to 2399 are gems.
    // List 1 (itemIds, with their bag rows in activeSprites) is the list a service shows, list 2
    // (wrapping, rows in eventList) the forge's second one.
    short[] itemIds;
    short selectedIndex;
    short itemScroll;
    Vector activeSprites;
    short[] wrapping;
    short secondSelectedIndex;
    short wrappingScroll;
    Vector eventList;
    short[] cellIndexes;
    short[] itemFlags;
    short[] bonusStats;
    short[] bonusStatsAlt;
    short[] primaryStats;
    short redThreshold;
    int newItemId;
    int sellCount;
    int sellPrice;
    int sellMoney;
    int cellCount;
    int cursor = 99; // the most a bag row stacks, as many as one purchase takes
    short gemLevel;
    int itemLevel;
    int valueY;
    int difficulty;
    int storeId;
    int storeRow;
    int recipeScroll;
    int entryValue;
    int credits;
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
    void drawPurchaseResult() {
        canvas.drawFramedBox(pageIndex + 14, originY + 69, 150, 62, 1);
        graphics.setColor(0xfaefc2);
        graphics.drawString(new StringBuffer().append("购买").append(canvas.subtitleText.trim()).append("吗?")
                .toString(), GameCanvas.screenWidth / 2, originY + 75, 17);
        drawNumber(7, bonusStatsAlt[9], pageIndex + 56, originY + 75 + canvas.lineHeight, 6, false);
        drawYesNo("1.是", "3.否", GameCanvas.screenWidth / 2 - 60, GameCanvas.screenWidth / 2 + 60,
                originY + 75 + (canvas.lineHeight << 1), confirmIndex);
    }

    // The word after a purchase (mode 0, frame 155) or a sale (1, frame 156).
    void drawSaleResult(int mode) {
        canvas.drawFramedBox(pageIndex + 14, originY + 69, 150, 62, 1);
        graphics.setColor(0xfaefc2);
        graphics.drawString(mode == 0 ? "购买成功" : "出售成功", GameCanvas.screenWidth / 2, originY + 92, 17);
    }

    // The sell panel (frames 105, 108, 109, 154 and 156), n px under originY: its title, the bag
    // six items a page with the cursor, and the highlighted item's info. No caller passes true.
    void drawSkillButtons(boolean b, int n) {
        drawHeader(pageIndex + 84, originY + n + 27);
        canvas.drawStripedBox(0x928565, pageIndex + 15, originY + n + 41, 145, 71);
        canvas.drawStripedBox(0x928565, pageIndex + 10, originY + n + 126, 155, 62);
        updatePageBounds(0);
        drawPageIndicator(pageIndex + 24, originY + n + 43, 6, credits - 1, true);
        drawItemInfo(bonusStatsAlt, canvas.subtitleText, (short) -1, pageIndex + 22, originY + n + 121, 99, -1,
                itemIds, selectedIndex, -1, false);
    }

    // State 4's info of the dishes, bundles and charms (ids 3240 to 3272, 3424 to 3437), n px
    // under originY: the name, the units it holds and the price, from the data refreshItem
    // loaded for id.
    void drawSpecialItem(short id, int n) {
        graphics.drawString(canvas.subtitleText.trim(), pageIndex + 22, originY + n + 127, 20);
        graphics.drawString(new StringBuffer().append("数量 ").append(bonusStatsAlt[8]).append(" 价格 ")
                .append(bonusStatsAlt[9]).toString(), pageIndex + 22, originY + n + 127 + canvas.lineHeight, 20);
    }

    // The bag rows whose ids lie in minId to maxId make list 1 (itemIds, the rows in
    // activeSprites, the worn ones marked by markEquipped) or list 2 (wrapping, eventList). Lists
    // 3 and 4 are list 2 with the charms the forge takes as a second pick: those of the enhance
    // (3432 to 3434) or of the combine (3435 to 3437).
    void filterItems(int minId, int maxId, int list) {
        Vector rows = new Vector();
        for (int i = 0; i < GameState.StoreData[0].size(); i++) {
            int id = getOptionInt(0, i);
            if (id >= minId && id <= maxId || list == 3 && id >= 3432 && id <= 3434
                    || list == 4 && id >= 3435 && id <= 3437) {
                rows.addElement(new Integer(i));
            }
        }
        short[] ids = new short[rows.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = getOptionShort(0, ((Integer) rows.elementAt(i)).intValue());
        }
        if (list == 1) {
            itemIds = ids;
            activeSprites = rows;
            markEquipped();
        } else {
            wrapping = ids;
            eventList = rows;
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
            setItemSlot(itemIds[selectedIndex], selectedIndex, 102, true, true);
            applyGearBonus(itemIds[selectedIndex], 0, 102, bonusStatsAlt);
            assignItemSlot(itemIds[selectedIndex], selectedIndex, 102);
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
        short[] ids = list == 1 ? itemIds : wrapping;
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

    // Marks the entries of list 1 whose bag row is worn (GameState.FContain[8] to [15]): 1 in
    // cellIndexes, which may not be sold, and in itemFlags, which the forge shades.
    void markEquipped() {
        cellIndexes = new short[itemIds.length];
        for (int i = 0; i < itemIds.length; i++) {
            for (int k = 8; k < 16; k++) {
                if (GameState.FContain[k] == ((Integer) activeSprites.elementAt(i)).intValue()) {
                    cellIndexes[i] = 1;
                }
            }
        }
        itemFlags = cellIndexes;
    }

    // Command 13: the cursor of list 1 steps back (up, left) or on (down, right), as the key in
    // actionCode says, round the list.
    void moveSkillCursor() {
        if (actionCode == -1 || actionCode == -3 || actionCode == canvas.key2 || actionCode == canvas.key4) {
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
        if (worn && id < 1600 && GameState.FContain[id / 200] != -1) {
            short row = GameState.FContain[id / 200 + 8];
            setItemSlot(GameState.FContain[id / 200], row, 101, true, true);
            applyGearBonus(GameState.FContain[id / 200], 0, 101, bonusStats);
            assignItemSlot(GameState.FContain[id / 200], row, 101);
            primaryStats = bonusStats;
            canvas.titleText = canvas.subtitleText;
        }
        itemLevel = 1;
        setItemSlot(id, (short) -1, 102, true, false);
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
        activeSprites = null;
        wrapping = null;
        eventList = null;
    }

    // Command 15, leaving a list: the data of its highlighted entry and its marks go.
    void clearSelectionState() {
        bonusStatsAlt = null;
        primaryStats = null;
        cellIndexes = null;
        itemFlags = null;
    }

    // Command 15: the icons of the lists go.
    void refreshCraftList() {
        firstSlotImages = null;
        secondSlotImages = null;
    }

    // Command 23, leaving a service: the images its panels were drawn with go.
    void releaseForgeImages() {
        refreshCraftList();
        spriteSheet = null;
        numberImages = null;
        shadowImage = null;
    }

    // Command 23: the item data the service loaded go.
    void releaseStoreData() {
        clearSelectionState();
        bonusStats = null;
    }

    // Loads item id, from bag row row (-1 for one not in the bag), as the screens show and weigh
    // it: its name (canvas.subtitleText) and id (cellCount, which the sale reads), with bagLevel
    // the row's level (itemLevel), and with stats its stat block at that level, a gem's
    // bonuses times its level (the level of equipment is applyGearBonus's), into bonusStats
    // (mode 101: a piece being taken off or worn) or bonusStatsAlt (102: the highlighted one).
    void setItemSlot(short id, short row, int mode, boolean stats, boolean bagLevel) {
        cellCount = id;
        canvas.setTextArray(itemName(id), 1, 102);
        if (bagLevel) {
            itemLevel = getOptionInt(2, row);
        }
        if (stats) {
            applyGemStats(id, mode);
            if (id >= 2200 && id < 2400) {
                addGemStats(mode == 101 ? bonusStats : bonusStatsAlt, (short) itemLevel);
            }
        }
    }

    // The gem set in an equipment row (bag columns 1 and 3) adds its bonuses at its level to the
    // stat block of mode that setItemSlot and applyGearBonus made for the row.
    void assignItemSlot(short id, short row, int mode) {
        if (id < 1600 && getOptionInt(1, row) != -1) {
            addStats(mode == 101 ? bonusStats : bonusStatsAlt,
                    addGemStats(itemStats(getOptionShort(1, row)), getOptionShort(3, row)));
        }
    }

    // The enhance level of an equipment piece in its stat block stats, as setItemSlot loaded it
    // at itemLevel: each level above 1 adds a tenth to the six bonuses. Other items have none.
    void applyGearBonus(short id, int a, int mode, short[] stats) {
        for (int i = 1; i < 7 && id < 1600; i++) {
            stats[i] += stats[i] * Math.max(0, itemLevel - 1) / 10;
        }
    }

    // Loads the stat block of item gemId as its row gives it, at no level, into bonusStats (mode
    // 101) or bonusStatsAlt (102).
    void applyGemStats(short gemId, int mode) {
        if (mode == 101) {
            bonusStats = itemStats(gemId);
        } else {
            bonusStatsAlt = itemStats(gemId);
        }
    }

    // A piece is worn or comes back with a new level: its bonuses (bonusStatsAlt) go onto the
    // player's stats, GameState.TempLines[6] to [11], the part the worn pieces give.
    void applyIncrease() {
        for (int i = 0; i < 6; i++) {
            GameState.TempLines[6 + i] += bonusStatsAlt[1 + i];
        }
    }

    // A piece is taken off, or changes: its bonuses as they were (bonusStats) come off again.
    void applyDecrease() {
        for (int i = 0; i < 6; i++) {
            GameState.TempLines[6 + i] -= bonusStats[1 + i];
        }
    }

    // Loads the item a forge result is about (command 57, the piece it raises or lowers): its
    // name and, with level, its level, from bag row row or, for -1, from the first row holding
    // it.
    void lookupItem(short id, int row, boolean level) {
        for (int i = 0; row == -1 && i < GameState.StoreData[0].size(); i++) {
            if (getOptionInt(0, i) == id) {
                row = i;
            }
        }
        setItemSlot(id, (short) row, 102, false, level);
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

    // Column col of bag row row (GameState.StoreData).
    int getOptionInt(int col, int row) {
        return ((Integer) GameState.StoreData[col].elementAt(row)).intValue();
    }

    // The same, as a short.
    short getOptionShort(int col, int row) {
        return ((Integer) GameState.StoreData[col].elementAt(row)).shortValue();
    }

    // The units a bundle of id holds (its stat block's [8]).
    int getItemPrice(short id) {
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
    Image[] effectImages2; // the tile of the wipe (loadUiImagesB), freed at the end of loading
    Image effectImage;
    Image spriteImage;
    Image[] mapSprites;
    Image arrowImage;
    Image buyImage;
    Image portraitIcon;
    Image selectIcon;
    Image[] cornerIcons;
    Image[] classIcons;
    Image[] headerIcons;
    Image[] statusIcons;
    Image[] firstSlotImages;
    Image[] secondSlotImages;

    // Loads a PNG (full name, with .png) through the canvas recolour path: mode 0 mirrors, 1
    // mirrors and recolours, 2 recolours. Callers build the CRC table around it. Returns null
    // when the file or its data is bad, like canvas.loadImage.
    Image loadSizedImage(String pathWithPng, int mode, int colorRow, int colorCount,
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

    // Load step 5 of command 1. Nothing the village draws after loading needs an image from
    // here (its panels load theirs as they open); what the field's needs is its own part's.
    void loadSystemMenuImages() {
    }

    // Load step 7 to 8: frees the images used while loading.
    void clearUiImagesB() {
        effectImages2 = null;
    }

    // Frees the popup image when a shop or confirm box closes.
    void clearClickState() {
        effectImage = null;
    }

    // The four loaders a village panel calls as it opens (commands 9, 11, 35 to 41). 1: the
    // marks drawMarker draws, /img/ui/<n> into classIcons[n] for the marks 1, 14 and 24 in use.
    void loadIconImages() {
        short[] marks = {1, 14, 24};
        classIcons = new Image[25];
        for (int i = 0; i < marks.length; i++) {
            classIcons[marks[i]] = canvas.loadImage(new StringBuffer().append("/img/ui/").append(marks[i]).toString());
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

    // 3: the panels' labels are strings and the title selectIcon, which the screens load
    // themselves, so nothing is left for it to load.
    void loadLabelImages() {
    }

    // 4: the shade the forge lays over a worn piece in its list (/img/ui/85).
    void loadTextImages() {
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

    // Row of monster data; [1] is used as an x offset. The table behind it comes later.
    static int[] monsterInfo(int type) {
        return null;
    }

    // The value of an item by its stat block: its price, of which a sale pays 2 %.
    static int computeItemValue(short[] stats) {
        return stats[9];
    }
}
