/*
 * Runs a MIDP game from one full-screen canvas. A java.util.Timer schedules GameTimerTask objects
 * that are built with this canvas as the Runnable. run() schedules the next task and calls
 * repaint, so each paint call advances one frame. The int field state chooses which screen object
 * gets keys and paint calls: the intro (2), the title and menu (4), the BossScene (6) or the
 * EquipmentForgeScreen (7). Static GameState fields hold player progress, and record stores keep
 * slots, play times, options and missions as big-endian int arrays staged in saveBuffer. Helpers
 * read resource text, wrap lines, and rewrite PNG palettes or pixel rows with new CRC-32 and Adler
 * checksums.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Set at the start of each paint call. fillRectColor, drawProgress and the panel-drawing
     * helpers all draw through it, so none of them can be used before the first paint.
     */
    private Graphics screenGraphics;
    Graphics bufferGraphics;
    /**
     * A 480 by 480 off-screen image created in the constructor. bufferGraphics draws into it.
     */
    Image bufferImage;
    /**
     * The MIDlet that owns the canvas. Exits go through its destroyApp, notifyDestroyed and
     * platformRequest methods.
     */
    GGame game;
    /**
     * Created by setScreen(2) and set to null by setScreen(3), (6) and (7). At most one of the
     * four screen fields is rebuilt per call.
     */
    private SoundEffects introScreen;
    private TitleScreen menuScreen;
    private BossScene battleScreen;
    private EquipmentForgeScreen mapScreen;
    /**
     * Created only in setScreen(1). hideNotify, stopAudio, playSoundEffect and the screen switches
     * all call it, so setScreen(1) has to run before any of them.
     */
    MidiPlayer audio;
    GameConfig carriedPlayer;
    public boolean pendingExit = false;
    public boolean needsRedraw = false;
    public boolean isExiting = false;
    private Random random = new Random();
    /**
     * A single Timer. Each frame is a one-shot task, and run() schedules the next one.
     */
    private Timer timer;
    /**
     * Key codes 48 to 57 are the character codes of '0' to '9', which MIDP reports for the number
     * keys. keyPressed pairs key2, key4, key6, key8 and key5 with the negative direction and
     * select codes.
     */
    public int key0 = 48;
    public int key1 = 49;
    public int key2 = 50;
    public int key3 = 51;
    public int key4 = 52;
    public int key5 = 53;
    public int key6 = 54;
    public int key7 = 55;
    public int key8 = 56;
    public int key9 = 57;
    /**
     * Filled by initCharWidth from the constructor. layoutScrollText divides by it and refills it
     * if it is still 0.
     */
    private static int cjkCharWidth; // width of one CJK character in the default font
    /**
     * Values used: 1 makes the first paint open the intro, 2 is the intro, 4 is the title and menu
     * (setScreen maps 3 and 12 to it), 6 is the BossScene and 7 is the EquipmentForgeScreen.
     */
    private int state = 0; // current screen id, set by setScreen()
    /**
     * Null until buildCrcTable runs. computeCrc indexes it on every byte.
     */
    private int[] crcTable; // CRC-32 lookup table
    /**
     * Read once in the constructor after full-screen mode is set. All centring and layout maths
     * use these static copies.
     */
    static int screenWidth;
    static int screenHeight;
    static int globalAlpha = 255; // title fade alpha (0–255), written by TitleScreen.updateFade
    /**
     * Filled by loadOptionIcons at indexes 2 to 11 only. The title screen sets it back to null
     * when it closes a subscreen.
     */
    private Image[] optionIcons;
    /**
     * Filled by loadMethodIcons at indexes 3, 4 and 5 to 15. drawMethodPanel indexes the
     * page-number digits from 5 upwards.
     */
    private Image[] numberIcons;
    /**
     * loadImage replaces this and spriteImages with new empty arrays (320 and 385 entries) when
     * image creation throws an Error. Anything cached in them is lost at that point.
     */
    Image[] tileImages;
    Image[] spriteImages;
    Image[] effectImages;
    /**
     * Images 25, 26 and 27 from /img/ui. drawProgress alternates entries 0 and 1 and always draws
     * entry 2 under them.
     */
    private Image[] loadingIcons;
    /**
     * Loaded lazily by drawFramedBox style 2 and kept from then on.
     */
    private Image cornerImage;
    /**
     * Built by loadFrameImages with seven entries. drawTitleCard uses 0 to 3 and 6, and 4 and 5
     * serve as left and right caps for the highlight bars.
     */
    Image[] frameImages;
    Image[] extraImages;
    /**
     * run() uses entry 4 (5 ms) for states 1, 3 and 4, and entry speedLevel + 1 for the play
     * screens. Example: speedLevel 2 gives frameDelays[3], 55 ms between frames.
     */
    private int[] frameDelays = {210, 160, 110, 55, 5}; // timer delays in ms
    /**
     * Ranges over 0 to 3 through handleOptionKey. It is restored from int 0 of the options record
     * without a range check.
     */
    private int speedLevel = 2;
    /**
     * Ranges over 0 to 4. The intro's sound choice sets it to 2 or 0, and each playSoundEffect
     * call passes it as the master volume.
     */
    int volumeLevel = 2;
    /**
     * Any value other than 0 makes playSoundEffect drop every cue.
     */
    int soundMode = 0;
    int vibrationLevel = 1;
    int autoPickup = 0;
    /**
     * Holds the data for one record at a time. readRecord fills it only when the record exists, so
     * every caller sets it back to null after use, and a null after a read means no record was
     * found.
     */
    private int[] saveBuffer; // ints read from or written to a record store
    /**
     * On refocus in states 6 and 7, the value 99 decides whether the music cue is restarted.
     */
    int dialogIndex = 0;
    int shopNoticeShown = 0;
    private int extraOption = 0;
    /**
     * Example: a 240-pixel-wide screen gives 64, halved to 32. A screen narrower than 176 keeps
     * the full negative difference, because only a positive value is halved.
     */
    private int offsetX = 0; // horizontal offset that centres a 176-pixel-wide layout
    private int offsetY = 0; // vertical offset that centres a 202-pixel-high layout
    boolean pauseRequested = false;
    private boolean loadingActive = false;
    boolean hasPendingAction = false;
    boolean mapJustEntered = false;
    boolean bossFightOn = false;
    boolean isFinished = false;
    boolean playStarted = true;
    boolean optionsChanged = false; // set when the volume option changes
    boolean abortPending = false;
    /**
     * Filled through setTextArray target 0. The notice panel draws five of these per page,
     * starting at noticeIndex × 5.
     */
    String[] noticeTexts;
    String titleText;
    String subtitleText;
    String footerText;
    String[] menuLabels;
    /**
     * Shared by several panels. It holds the save-slot map names, the current method page text,
     * and temporary text inside layoutScrollText. Whoever fills it last decides what the slot and
     * method panels show.
     */
    String[] textLines;
    /**
     * Written by layoutScrollText. scrollPageCount gives its length in two-line pages.
     */
    String[] wrappedLines;
    String[] labelTexts;
    String[] itemNames;
    String[] detailTexts;
    String[] detailTextsB;
    String[] shortNames;
    String hintText;
    String extraText;
    /**
     * The highlighted row (0 to 2) on the options panel. drawOptionRows places the bar from it.
     */
    int menuCursor = 0;
    /**
     * The current method page, 0 to 11. It also indexes methodSizes and methodsRead.
     */
    int methodIndex = 0;
    /**
     * 0 or 1 on the load panel. startNewGame copies it into selectedSaveSlot.
     */
    int slotCursor = 0;
    /**
     * Allocated with 13 entries when the method panel opens and set to null when it closes.
     * handleMethodKey and checkAllMethodsRead require it to be non-null.
     */
    int[] methodsRead;
    int scrollPage = 0;
    int scrollPageCount = 0;
    int bossForm = 0;
    long startTime = 0L;
    long endTime = 0L;
    /**
     * The line count of each method text. drawMethodPanel shows a heading plus five lines, so the
     * last scroll offset is size − 6, and a page of six lines or fewer cannot scroll.
     */
    int[] methodSizes = {22, 15, 18, 17, 10, 8, 16, 8, 9, 11, 10, 7, 6};
    /**
     * The first body line shown on the method panel, kept within 0 to methodSizes[methodIndex] −
     * 6.
     */
    int scrollOffset = 0;
    int loadingStep = 99; // loading progress step; 99 when no loading screen is shown
    int[] sendCounts;
    /**
     * These three pairs are the position the play screen restores. saveFullState writes them to
     * ints 0 to 5, and startNewGame and loadFullState fill them.
     */
    short[] savedTileStart = {0, 0};
    short[] savedBasePos = {-1, -1};
    short[] savedPlayerPos = {-1, -1};
    /**
     * Saved at int 6 of the slot record, written from the slotCode argument.
     */
    short selectedSlot = -1;
    short tickCount = 0;
    short activeSkill = -1;
    /**
     * Six entries. resetGameState sets them to -1, and handleLoadSlotKey fills them from ints 19
     * to 24 of the skill record.
     */
    short[] skillSlots;
    short activeSlotA = -1;
    short activeSlotB = -1;
    int frameCounter = 0;
    boolean restoringSave = false;
    boolean endingActive = false;
    boolean hasChanged = false;
    /**
     * Six ints: the used flag and map code of slots 0 and 1, then each slot's playerLevel.
     */
    int[] savedSlots;
    private int[][] savedTimes; // per save slot: hours, minutes, seconds
    /**
     * -1 means a new game. handleLoadSlotKey and startNewGame set it from slotCursor.
     */
    int selectedSaveSlot = -1;
    /**
     * updatePlayTime reads the stored time of this slot, so it must hold 0 or 1, set by
     * handleLoadSlotKey or startNewGame, before that method is called.
     */
    private int lastSaveSlot = -1;
    /**
     * Thirteen flags, 0 or 1, restored from the mission record in setScreen(1). unlockMission
     * changes them and saves them.
     */
    int[] missionProgress;
    /**
     * Cleared by hideNotify. Only a -5 key press in keyPressed sets it back. While it is false,
     * paint draws just the resume prompt.
     */
    private boolean hasFocus = true;
    /**
     * run() increments it on every tick and wraps it after it passes 600, so it stays within 0 to
     * 601.
     */
    private static int frameCount = 0;
    private Font uiFont;
    boolean needsRefresh = false;
    /**
     * The font height minus one, set on every paint. Text rows and highlight bars use it as their
     * pitch.
     */
    int lineHeight;
    int rowGap = 2;
    /**
     * Set to false by the exit and connect dialogs. The next run() then makes a platform request,
     * destroys the app, and sets it back to true so this happens only once.
     */
    boolean isRunning = true;
    public Image helpIcon;

    /**
     * Audio stops first. If focus is lost while actor 0 is in the walkAction state on stage
     * playState, it is set back to idleAction with a cleared counter. This is skipped when a
     * pause is pending.
     */
    protected final void hideNotify() {
        this.audio.stop();
        // Every check must hold: the village screen in its play state, actor 0 walking, and no
        // pause pending. In that case held directions are cleared so the actor does not keep
        // walking after focus returns.
        if (this.state == 7 && this.mapScreen.state == this.mapScreen.playState && this.mapScreen.actors[0].action == this.mapScreen.walkAction && !this.pauseRequested) {
            this.mapScreen.clearHeldDirections();
            this.mapScreen.actors[0].action = this.mapScreen.idleAction;
            this.mapScreen.actors[0].actionStep = 0;
        } else if (this.state == 6 && this.battleScreen.state == this.battleScreen.playState && this.battleScreen.actors[0].action == this.battleScreen.walkAction && !this.pauseRequested) {
            this.battleScreen.clearHeldDirections();
            this.battleScreen.actors[0].action = this.battleScreen.idleAction;
            this.battleScreen.actors[0].actionStep = 0;
        }
        // Once focus is lost, keyPressed ignores every key except -5, and paint draws only the
        // resume prompt.
        this.hasFocus = false;
    }

    /**
     * Does nothing. Focus is restored only in keyPressed, so the game stays frozen until -5 is
     * pressed.
     */
    protected final void showNotify() {
    }

    /**
     * Sets up the layout and the loading images, then starts the frame loop with a first task one
     * second later. The screens themselves are created later, through setScreen.
     */
    public GameCanvas(GGame midlet) {
        this.game = midlet;
        this.hasFocus = true;
        // Full-screen mode is set before getWidth and getHeight are read, so the sizes and offsets
        // cover the whole display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        offsetX = screenWidth - 176;
        if (offsetX > 0) {
            offsetX /= 2;
        }
        offsetY = screenHeight - 202;
        if (offsetY > 0) {
            offsetY /= 2;
        }
        // Measures the CJK character width once here. layoutScrollText needs it to be non-zero.
        initCharWidth(-1);
        this.bufferImage = Image.createImage(480, 480);
        this.bufferGraphics = this.bufferImage.getGraphics();
        this.loadingIcons = new Image[3];
        // Loads /img/ui/25.png to 27.png. loadImage returns null for an image that fails, and
        // drawProgress would later fail when drawing it.
        for (int i = 0; i < 3; i++) {
            this.loadingIcons[i] = loadImage(new StringBuffer().append("/img/ui/").append(i + 25).toString());
        }
        this.timer = new Timer();
        // Only this first task comes from the constructor. Each later task is scheduled inside
        // run().
        this.timer.schedule(new GameTimerTask(this, this), 1000L);
    }

    /**
     * Records the step and, for steps below 99, draws directly to screenGraphics: a black screen,
     * a flashing icon that alternates with the step's parity, and a row of nine 2×2 dots. Dot i is
     * white when i < step − 1. Example: step 4 lights dots 0 to 2 and leaves 3 to 8 dark. Setting
     * 99 only stores the value.
     */
    public final void drawProgress(int progress) {
        this.loadingStep = progress;
        if (this.loadingStep < 99) {
            fillRectColor(0, 0, 0, screenWidth, screenHeight);
            this.screenGraphics.drawImage(this.loadingIcons[this.loadingStep % 2], this.offsetX + 64, this.offsetY + 67, 20);
            this.screenGraphics.drawImage(this.loadingIcons[2], this.offsetX + 54, this.offsetY + 120, 20);
            for (int i = 0; i < 9; i++) {
                // The test is written as step − 1 <= i, so i from step − 1 upwards gets the dark
                // colour.
                if (this.loadingStep - 1 <= i) {
                    fillRectColor(4736582, this.offsetX + 88 + (i << 2), this.offsetY + 124, 2, 2);
                } else {
                    fillRectColor(16777215, this.offsetX + 88 + (i << 2), this.offsetY + 124, 2, 2);
                }
            }
        }
    }

    /**
     * Each pair is a worldIndex value and a mapIndex. worldIndex 8 has five mapIndex values listed.
     */
    public final boolean isBossMap() {
        return (GameState.worldIndex == 1 && GameState.mapIndex == 17) || (GameState.worldIndex == 2 && GameState.mapIndex == 13) || (GameState.worldIndex == 3 && GameState.mapIndex == 15) || (GameState.worldIndex == 4 && GameState.mapIndex == 14) || (GameState.worldIndex == 5 && GameState.mapIndex == 16) || (GameState.worldIndex == 6 && GameState.mapIndex == 21) || (GameState.worldIndex == 7 && GameState.mapIndex == 18) || (GameState.worldIndex == 8 && GameState.mapIndex == 3) || (GameState.worldIndex == 8 && GameState.mapIndex == 7) || (GameState.worldIndex == 8 && GameState.mapIndex == 11) || (GameState.worldIndex == 8 && GameState.mapIndex == 15) || (GameState.worldIndex == 8 && GameState.mapIndex == 16);
    }

    /**
     * methodsRead must be allocated, which the method panel does. Mission 0 is unlocked only
     * when the entries of the 12 pages (0–11) are all non-zero.
     */
    public final void checkAllMethodsRead() {
        // Starts true and turns false at the first page whose flag is still 0. The loop stops
        // there.
        boolean allUnlocked = true;
        for (int i = 0; i < 12; i++) {
            if (this.methodsRead[i] == 0) {
                allUnlocked = false;
                break;
            }
        }
        if (allUnlocked) {
            // unlockMission writes the record only when mission 0 is not yet set, so repeated
            // checks cost nothing once it is unlocked.
            unlockMission(0);
        }
    }

    /**
     * One frame. The next task is scheduled before repaint is requested, so each delay counts from
     * the start of this tick. State 2 uses a fixed 100 ms, states 1, 3 and 4 use frameDelays[4],
     * and the play screens use frameDelays[speedLevel + 1].
     */
    public final void run() {
        // Postfix increment: the old value is compared. A value of 601 triggers the reset, so 601
        // is the largest value held between ticks.
        if (frameCount++ > 600) {
            frameCount = 0;
        }
        if (this.state != 1 && this.state != 3 && this.state != 4) {
            if (this.state == 2) {
                this.timer.schedule(new GameTimerTask(this, this), 100L);
            } else {
                this.timer.schedule(new GameTimerTask(this, this), this.frameDelays[this.speedLevel + 1]);
            }
        } else {
            this.timer.schedule(new GameTimerTask(this, this), this.frameDelays[4]);
        }
        repaint();
        try {
            Thread.sleep(5L);
            // isRunning is cleared by the title's exit and connect dialogs. An exception from the
            // platform request is swallowed so the app is still destroyed. Resetting the flag
            // keeps later ticks from repeating the exit.
            if (!this.isRunning) {
                try {
                    this.game.platformRequest("http://portal.example/go/page");
                } catch (Exception e) {
                }
                this.game.destroyApp(true);
                this.isRunning = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Routes each press by state, and every branch returns. The code pairs -1 with key2, -2 with
     * key8, -3 with key4, -4 with key6 and -5 with key5, so these act as up, down, left, right and
     * select. -6 and -7 act as the two soft keys.
     */
    protected final void keyPressed(int keyCode) {
        // While unfocused, -5 restores focus. Outside the play screens, states above 2 restart
        // music cue 18. In states 6 and 7 the cue restarts only when dialogIndex is 99. Every key
        // is then consumed without reaching a screen.
        if (!this.hasFocus) {
            if (keyCode == -5) {
                this.hasFocus = true;
                if (!this.pauseRequested) {
                    if (this.state != 6 && this.state != 7) {
                        if (this.state > 2) {
                            playSoundEffect(true, 18, this.volumeLevel);
                        }
                    } else if (this.dialogIndex == 99) {
                        playSoundEffect(true, 18, this.volumeLevel);
                        return;
                    }
                }
            }
            return;
        }
        // The intro reacts only in phase 1, to the two soft keys: -6 sets volume 2 and -7 sets
        // volume 0. Either choice moves to phase 2, which paint plays as the logo animation. This
        // branch has no return, but none of the later state tests can match.
        if (this.state == 2) {
            // sound on/off choice on the intro screen
            SoundEffects intro = this.introScreen;
            System.out.println(new StringBuffer().append("gFlag===").append(intro.phase).toString());
            if (intro.phase == 1) {
                System.out.println(new StringBuffer().append("keyCode===").append(keyCode).toString());
                if (keyCode == -6) {
                    intro.canvas.volumeLevel = 2;
                    intro.releaseSoundChoice();
                    intro.loadLogoImages();
                    intro.phase = 2;
                    System.out.println("1111111");
                } else if (keyCode == -7) {
                    intro.canvas.volumeLevel = 0;
                    intro.releaseSoundChoice();
                    intro.loadLogoImages();
                    intro.phase = 2;
                    System.out.println("22222");
                }
            }
        }
        if (this.state == 4) {
            TitleScreen title = this.menuScreen;
            // Title keys act only while state is 999 and the screen is active.
            if (title.state == 999 && title.active) {
                // In mode 1, the title card, only -5 matters. It requests title state 1, which the
                // next paint handles by switching to menu mode.
                if (title.mode == 1) {
                    if (keyCode == -5) {
                        title.setState(1, false);
                        return;
                    }
                } else if (title.mode == 3) {
                    // The main menu. pressedKey is stored first because paint's state 3 handler
                    // reads it to decide the direction the cursor moves.
                    if (title.subState == 3) {
                        title.pressedKey = keyCode;
                        if (keyCode == -5 || keyCode == title.canvas.key5) {
                            title.setState(5, false);
                            return;
                        }
                        if (keyCode == -1 || keyCode == title.canvas.key2 || keyCode == -2 || keyCode == title.canvas.key8) {
                            title.setState(3, false);
                        }
                        return;
                    }
                    // The load panel. -7 closes it through state 7. Select and up or down are
                    // passed to state 17, which calls handleLoadSlotKey from paint.
                    if (title.subState == 21) {
                        if (keyCode == -7) {
                            title.setState(7, false);
                            return;
                        }
                        if (keyCode == -5 || keyCode == title.canvas.key5 || keyCode == -1 || keyCode == title.canvas.key2 || keyCode == -2 || keyCode == title.canvas.key8) {
                            title.pressedKey = keyCode;
                            title.setState(17, false);
                        }
                        return;
                    }
                    // The method panel. Select, left, right, up and down are handled later in
                    // paint through state 13 and handleMethodKey.
                    if (title.subState == 22) {
                        if (keyCode == -7) {
                            title.setState(7, false);
                            return;
                        }
                        if (keyCode == -5 || keyCode == title.canvas.key5 || keyCode == -3 || keyCode == title.canvas.key4 || keyCode == -4 || keyCode == title.canvas.key6 || keyCode == -1 || keyCode == title.canvas.key2 || keyCode == -2 || keyCode == title.canvas.key8) {
                            title.pressedKey = keyCode;
                            title.setState(13, false);
                        }
                        return;
                    }
                    // Options keys are handled at once through handleOptionKey rather than through
                    // a deferred title state.
                    if (title.subState == 24) {
                        if (keyCode == -7) {
                            title.setState(7, false);
                            return;
                        }
                        title.canvas.handleOptionKey(keyCode);
                        return;
                    }
                    // Notice pages. Select or right moves forward and left moves back. cycleUp and
                    // cycleDown with max 5 wrap over six pages, 0 to 5.
                    if (title.subState == 25) {
                        if (keyCode == -7) {
                            title.setState(7, false);
                            return;
                        }
                        if (keyCode == -5 || keyCode == title.canvas.key5 || keyCode == -4 || keyCode == title.canvas.key6) {
                            title.noticeIndex = cycleUp(title.noticeIndex, 5);
                            return;
                        }
                        if (keyCode == -3 || keyCode == title.canvas.key4) {
                            title.noticeIndex = cycleDown(title.noticeIndex, 5);
                        }
                        return;
                    }
                    // Two-step exit dialog. At step 0, -6 closes it and -7 moves to step 1. At
                    // step 1, -6 hands the exit to run() through isRunning, and -7 destroys the
                    // app directly.
                    if (title.subState == 26) {
                        System.out.println("11111111111111111111111111111111");
                        if (keyCode == -6) {
                            switch (title.exitStep) {
                                case 0:
                                    title.unloadDialogImages();
                                    title.setState(7, false);
                                    return;
                                case 1:
                                    title.canvas.isRunning = false;
                                    break;
                                default:
                                    break;
                            }
                        } else if (keyCode == -7) {
                            switch (title.exitStep) {
                                case 0:
                                    title.exitStep = 1;
                                    break;
                                case 1:
                                    title.canvas.game.destroyApp(true);
                                    return;
                                default:
                                    return;
                            }
                        }
                    } else if (title.subState == 23) {
                        if (keyCode == -6) {
                            title.canvas.isRunning = false;
                            return;
                        }
                        if (keyCode == -7) {
                            title.unloadDialogImages();
                            title.setState(7, false);
                        }
                    }
                }
            }
            return;
        }
        if (this.state == 6) {
            GameMenu menu = this.battleScreen;
            GameCanvas canvas = menu.canvas;
            System.out.println(new StringBuffer().append("keyOk===").append(menu.keysEnabled).toString());
            // Battle keys act only when keysEnabled is set and pendingCommand and currentState are both 999.
            if (menu.keysEnabled && menu.pendingCommand == 999 && menu.currentState == 999) {
                if (!canvas.pauseRequested) {
                    // Every non-play state of the battle screen is handled in this branch. The
                    // play states 102 and 202 use the controls in the else branch further down.
                    if (menu.state != 102 && menu.state != 202) {
                        if (menu.state == 201) {
                            if ((keyCode == -5 || keyCode == canvas.key5) && menu.scriptStep != 201) {
                                menu.queueCommand(135, false);
                                return;
                            }
                        } else if (menu.state != 7 && menu.state != 162) {
                            if (menu.state == 134) {
                                menu.handleTalkKey(keyCode);
                                return;
                            }
                            // Message states 114, 135 and 136 close with select or -7 by queuing
                            // command 121.
                            if (menu.state == 114 || menu.state == 136 || menu.state == 135) {
                                if (keyCode == -5 || keyCode == canvas.key5 || keyCode == -7) {
                                    menu.queueCommand(121, false);
                                }
                                return;
                            }
                            // The shop list. Up and down wrap over 0 to shopSize. Select queues
                            // 902 with purchasePending set when the gold covers the price, and 903
                            // otherwise. Example: 150 gold and a price of 200 leave −50, so 903 is
                            // queued.
                            if (menu.state == 8) {
                                if (keyCode == -7) {
                                    menu.queueCommand(131, false);
                                    return;
                                }
                                if (keyCode == -1 || keyCode == canvas.key2) {
                                    menu.shopCursor = cycleDown(menu.shopCursor, menu.shopSize);
                                    return;
                                }
                                if (keyCode == -2 || keyCode == canvas.key8) {
                                    menu.shopCursor = cycleUp(menu.shopCursor, menu.shopSize);
                                    return;
                                }
                                if (keyCode == -5 || keyCode == canvas.key5) {
                                    if (GameState.gold - menu.itemPrices[menu.shopCursor] >= 0) {
                                        GameState.purchasePending = true;
                                        menu.queueCommand(902, false);
                                        return;
                                    }
                                    menu.queueCommand(903, false);
                                    return;
                                }
                            } else if (menu.state == 157) {
                                // The purchase confirmation. The price is taken from the gold only
                                // here, when the purchase is confirmed with key1 or with select on
                                // choice 0. Key3, -7 or select on choice 1 cancels with 905.
                                if (keyCode == canvas.key1 || ((keyCode == -5 || keyCode == canvas.key5) && menu.confirmIndex == 0)) {
                                    GameState.gold -= menu.itemPrices[menu.shopCursor];
                                    menu.queueCommand(899, false);
                                    return;
                                }
                                if (keyCode == canvas.key3 || keyCode == -7 || ((keyCode == -5 || keyCode == canvas.key5) && menu.confirmIndex == 1)) {
                                    menu.queueCommand(905, false);
                                    return;
                                }
                                if (keyCode == -3 || keyCode == canvas.key4) {
                                    // With max 1, cycleDown and cycleUp toggle confirmIndex
                                    // between 0 and 1.
                                    menu.confirmIndex = cycleDown(menu.confirmIndex, 1);
                                    return;
                                }
                                if (keyCode == -4 || keyCode == canvas.key6) {
                                    menu.confirmIndex = cycleUp(menu.confirmIndex, 1);
                                }
                                return;
                            } else if (menu.state == 139) {
                                if (keyCode == -5 || keyCode == canvas.key5) {
                                    menu.queueCommand(905, false);
                                    return;
                                }
                            } else if (menu.state == 138) {
                                // Sets the flag to return to the save point and starts the loading
                                // screen before command 139 is queued.
                                if (keyCode == -5 || keyCode == canvas.key5) {
                                    GameState.returnToSavePoint = true;
                                    canvas.beginLoading();
                                    menu.queueCommand(139, false);
                                    return;
                                }
                            } else {
                                if (menu.state == 141) {
                                    if (keyCode == canvas.key0 || keyCode == -7) {
                                        menu.queueCommand(909, false);
                                    }
                                    return;
                                }
                                if (menu.state == 140) {
                                    if (keyCode == -7) {
                                        menu.queueCommand(915, false);
                                        return;
                                    }
                                    // Key code 42 is the '*' key. The pressed key is kept in
                                    // commandKey so that command 913 can act on it.
                                    if (keyCode == -1 || keyCode == canvas.key2 || keyCode == -2 || keyCode == canvas.key8 || keyCode == -3 || keyCode == canvas.key4 || keyCode == -4 || keyCode == canvas.key6 || keyCode == 42) {
                                        menu.commandKey = keyCode;
                                        menu.queueCommand(913, false);
                                    }
                                    return;
                                }
                                if (menu.state == 9) {
                                    if (keyCode == -5 || keyCode == canvas.key5 || keyCode == -7) {
                                        menu.queueCommand(149, false);
                                    }
                                    return;
                                }
                                if (menu.state == 161) {
                                    if (keyCode == -5 || keyCode == canvas.key5 || keyCode == canvas.key8 || keyCode == -2 || keyCode == canvas.key2 || keyCode == -1 || keyCode == -7) {
                                        menu.handleQuestListKey(keyCode);
                                    }
                                    return;
                                }
                                if (menu.state == 300) {
                                    if (keyCode == -5 || keyCode == canvas.key5) {
                                        menu.queueCommand(1009, false);
                                        return;
                                    }
                                }
                            }
                        } else if (menu.frame != 7 && menu.frame != 162) {
                            if (menu.frame == 500) {
                                if (keyCode == -5 || keyCode == canvas.key5) {
                                    menu.queueCommand(127, false);
                                    return;
                                }
                            }
                        } else {
                            if (keyCode == -1 || keyCode == canvas.key2) {
                                // detailScroll stays within 0..detailScrollMax.
                                if (menu.detailScroll > 0) {
                                    menu.detailScroll--;
                                    return;
                                }
                            } else if (keyCode == -2 || keyCode == canvas.key8) {
                                if (menu.detailScroll < menu.detailScrollMax) {
                                    menu.detailScroll++;
                                    return;
                                }
                            } else {
                                // In the detail view, key1 queues 1005, and key3 or -7 queues
                                // 1003.
                                if (keyCode == canvas.key1) {
                                    menu.queueCommand(1005, false);
                                    return;
                                }
                                if (keyCode == canvas.key3 || keyCode == -7) {
                                    menu.queueCommand(1003, false);
                                }
                                return;
                            }
                        }
                    } else {
                        System.out.println(new StringBuffer().append("ch[0].live===").append(menu.actors[0].lifeState).toString());
                        System.out.println(new StringBuffer().append("kc===").append(keyCode).toString());
                        // Play controls apply only while actor 0's lifeState is 0. The two soft
                        // keys queue 3 and 995 before any other key is checked.
                        if (menu.actors[0].lifeState == 0) {
                            if (keyCode == -6) {
                                menu.queueCommand(3, false);
                                return;
                            }
                            if (keyCode == -7) {
                                menu.queueCommand(995, false);
                                return;
                            }
                            if (keyCode != -1 && keyCode != -2 && keyCode != -3 && keyCode != -4 && keyCode != canvas.key2 && keyCode != canvas.key4 && keyCode != canvas.key6 && keyCode != canvas.key8) {
                                // Codes 35 and 42 are '#' and '*'. They and key0 go straight to
                                // moveActor.
                                if (keyCode == 35 || keyCode == 42 || keyCode == canvas.key0) {
                                    menu.moveActor(0, keyCode);
                                    return;
                                }
                                // With statusType 2, select and the corner keys do nothing, and
                                // the method returns at its end.
                                if (menu.actors[0].statusType != 2) {
                                    if (keyCode != -5 && keyCode != canvas.key5) {
                                        // The corner number keys act only while actor 0's action
                                        // is 1001 or 1002. The key is kept in commandKey for
                                        // command 113.
                                        if ((keyCode == canvas.key1 || keyCode == canvas.key3 || keyCode == canvas.key7 || keyCode == canvas.key9) && (menu.actors[0].action == 1001 || menu.actors[0].action == 1002)) {
                                            menu.commandKey = keyCode;
                                            menu.queueCommand(113, false);
                                        }
                                    } else {
                                        System.out.println(new StringBuffer().append("ch[idx].cSt==").append(menu.actors[0].action).toString());
                                        if (menu.actors[0].action != 1001 && menu.actors[0].action != 1002) {
                                            // Select during action 1005 does not queue a command.
                                            // It moves lastActionStep to the next stage when
                                            // pressed in a step window. Example for weaponType 0:
                                            // lastActionStep 2 with actionStep 1 becomes 4, then
                                            // lastActionStep 4 with actionStep 3 becomes 10.
                                            if (menu.actors[0].action == 1005) {
                                                if (GameState.weaponType == 0) {
                                                    if (menu.actors[0].actionStep != 2 && menu.actors[0].actionStep != 4 && menu.actors[0].actionStep != 10) {
                                                        if (menu.actors[0].lastActionStep == 2 && menu.actors[0].actionStep >= 0 && menu.actors[0].actionStep <= 1) {
                                                            menu.actors[0].lastActionStep = 4;
                                                        } else if (menu.actors[0].lastActionStep == 4 && menu.actors[0].actionStep == 3) {
                                                            menu.actors[0].lastActionStep = 10;
                                                        }
                                                    }
                                                } else if (GameState.weaponType == 1 && menu.actors[0].actionStep != 5 && menu.actors[0].actionStep != 9 && menu.actors[0].actionStep != 14) {
                                                    if (menu.actors[0].lastActionStep == 5 && menu.actors[0].actionStep >= 0 && menu.actors[0].actionStep <= 4) {
                                                        menu.actors[0].lastActionStep = 9;
                                                    } else if (menu.actors[0].lastActionStep == 9 && menu.actors[0].actionStep >= 6 && menu.actors[0].actionStep <= 8) {
                                                        menu.actors[0].lastActionStep = 14;
                                                    }
                                                }
                                            }
                                        } else if (GameState.targetActors[0] != -1 && menu.actors[GameState.targetActors[0]].stats == null) {
                                            if (menu.actors[GameState.targetActors[0]].chatId != -1 && menu.actors[GameState.targetActors[0]].chatId != -2) {
                                                menu.queueCommand(117, false);
                                            } else if (menu.actors[GameState.targetActors[0]].questId != -1) {
                                                menu.queueCommand(123, false);
                                            }
                                        } else if (menu.portalPos[0] != -1 && menu.portalPos[1] != -1
                                                && menu.actors[0].position[0] >= menu.basePos[0] + menu.portalPos[0]
                                                && menu.actors[0].position[0] <= menu.basePos[0] + menu.portalPos[0] + 36
                                                && menu.actors[0].position[1] >= menu.basePos[1] + menu.portalPos[1]
                                                && menu.actors[0].position[1] <= menu.basePos[1] + menu.portalPos[1] + 36) {
                                            menu.queueCommand(129, false);
                                        } else if (GameState.dropActor != -1 && menu.actors[GameState.dropActor].lifeState == 2) {
                                            if (GameState.targetActors[0] == -1 && GameState.targetActors[1] == -1) {
                                                menu.queueCommand(115, false);
                                            } else {
                                                menu.queueCommand(111, false);
                                            }
                                        } else {
                                            menu.queueCommand(111, false);
                                        }
                                    }
                                    // When one of these commands has just been queued, actor 0 is
                                    // stopped at action 1001, step 0, with held directions
                                    // cleared, so the command starts from a standing pose.
                                    if (menu.pendingCommand == 117 || menu.pendingCommand == 123 || menu.pendingCommand == 129 || menu.pendingCommand == 111 || menu.pendingCommand == 115 || menu.pendingCommand == 113) {
                                        menu.clearHeldDirections();
                                        menu.actors[0].action = 1001;
                                        menu.actors[0].actionStep = 0;
                                    }
                                    return;
                                }
                                return;
                            }
                            // direction keys
                            int key = keyCode;
                            // && binds tighter than ||, so the statusType check applies only to state
                            // 1001. States 1002, 1005 and 1006 pass in any statusType.
                            if (menu.actors[0].statusType != 2 && menu.actors[0].action == 1001 || menu.actors[0].action == 1002 || menu.actors[0].action == 1005 || menu.actors[0].action == 1006) {
                                // In actions 1001 and 1002 the direction moves the actor at once.
                                // In 1005 and 1006 it only sets a heldDirections flag, indexed 0
                                // up, 1 left, 2 down and 3 right.
                                if (menu.actors[0].action != 1005 && menu.actors[0].action != 1006) {
                                    // statusType 3 swaps up with down and left with right before the
                                    // move is passed on.
                                    if (menu.actors[0].statusType == 3) {
                                        // directions are mirrored in this mode
                                        if (key == -1 || key == canvas.key2) {
                                            key = -2;
                                        } else if (key == -2 || key == canvas.key8) {
                                            key = -1;
                                        } else if (key == -3 || key == canvas.key4) {
                                            key = -4;
                                        } else if (key == -4 || key == canvas.key6) {
                                            key = -3;
                                        }
                                    }
                                    menu.moveActor(0, key);
                                    return;
                                }
                                // statusType 3 stores each direction under its opposite index,
                                // just as the remapping above does for immediate moves.
                                if (menu.actors[0].statusType == 3) {
                                    if (key == -1 || key == canvas.key2) {
                                        menu.heldDirections[2] = true;
                                        return;
                                    }
                                    if (key == -3 || key == canvas.key4) {
                                        menu.heldDirections[3] = true;
                                        return;
                                    }
                                    if (key == -2 || key == canvas.key8) {
                                        menu.heldDirections[0] = true;
                                        return;
                                    }
                                    if (key == -4 || key == canvas.key6) {
                                        menu.heldDirections[1] = true;
                                        return;
                                    }
                                } else {
                                    if (key == -1 || key == canvas.key2) {
                                        menu.heldDirections[0] = true;
                                        return;
                                    }
                                    if (key == -3 || key == canvas.key4) {
                                        menu.heldDirections[1] = true;
                                        return;
                                    }
                                    if (key == -2 || key == canvas.key8) {
                                        menu.heldDirections[2] = true;
                                        return;
                                    }
                                    if (key == -4 || key == canvas.key6) {
                                        menu.heldDirections[3] = true;
                                        return;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // While paused, every key goes to the pause handler and the play controls are
                    // skipped.
                    menu.handlePauseKey(keyCode);
                }
            }
            return;
        }
        if (this.state == 7) {
            // The village screen handles all of its keys, including the focus-independent ones, in
            // its own handler.
            this.mapScreen.handleVillageKey(keyCode);
        }
    }

    /**
     * Releasing a direction key during play queues 993 unless command 900 or 901 is already
     * pending. Non-direction releases are ignored.
     */
    protected final void keyReleased(int keyCode) {
        if (this.state == 6) {
            GameMenu menu = this.battleScreen;
            if (menu.state == 102 || menu.state == 202) {
                if (keyCode != -1 && keyCode != menu.canvas.key2 && keyCode != -3 && keyCode != menu.canvas.key4
                        && keyCode != -2 && keyCode != menu.canvas.key8 && keyCode != -4 && keyCode != menu.canvas.key6) {
                    return;
                }
                // In battle, a release counts in actions 1001, 1002, 1005 and 1006, covering both
                // immediate moves and held directions. The village check below accepts only 1001
                // and 1002.
                if ((menu.actors[0].action == 1001 || menu.actors[0].action == 1002 || menu.actors[0].action == 1005 || menu.actors[0].action == 1006) && menu.pendingCommand != 900 && menu.pendingCommand != 901) {
                    menu.queueCommand(993, false);
                }
            }
            return;
        }
        if (this.state == 7) {
            GameMenu menu = this.mapScreen;
            if (menu.state == 102) {
                if (keyCode != -1 && keyCode != menu.canvas.key2 && keyCode != -3 && keyCode != menu.canvas.key4
                        && keyCode != -2 && keyCode != menu.canvas.key8 && keyCode != -4 && keyCode != menu.canvas.key6) {
                    return;
                }
                if ((menu.actors[0].action == 1001 || menu.actors[0].action == 1002) && menu.pendingCommand != 900 && menu.pendingCommand != 901) {
                    menu.queueCommand(993, false);
                }
            }
        }
    }

    /**
     * Draws one frame and then moves the current screen's state machine forward. Any exception is
     * printed and swallowed, so one failing frame does not stop the timer loop. Anchors used: 3 is
     * HCENTER|VCENTER, 17 is HCENTER|TOP, 20 is TOP|LEFT, 36 is BOTTOM|LEFT, and 40 is
     * BOTTOM|RIGHT.
     */
    public final void paint(Graphics graphics) {
        try {
            this.screenGraphics = graphics;
            this.uiFont = Font.getFont(0, 0, 8);
            graphics.setFont(this.uiFont);
            this.lineHeight = this.uiFont.getHeight() - 1;
            // While unfocused, only the resume prompt is drawn and the method returns before any
            // screen logic, so every screen's counters freeze. The black fill uses a fixed 240 by
            // 320 size, not screenWidth and screenHeight.
            if (!this.hasFocus) {
                fillRectColor(0, 0, 0, 240, 320);
                this.screenGraphics.setColor(16445378);
                this.screenGraphics.drawString("按确认键", screenWidth / 2, screenHeight / 2 + 5, 17);
                this.screenGraphics.drawString("继续游戏", screenWidth / 2, screenHeight / 2 + 5 + 25, 17);
                return;
            }
            // State 1 lasts a single paint. It creates the intro screen, and the intro is drawn
            // from the next frame on.
            if (this.state == 1) {
                setScreen(2);
                return;
            }
            if (this.state == 2) {
                SoundEffects intro = this.introScreen;
                intro.graphics = graphics;
                intro.canvas.fillRectColor(16777215, 0, 0, screenWidth, screenHeight);
                // Phase 1 overdraws the white fill with black and shows the header plus the two
                // sound-choice images, which are clipped to the bottom 100 pixels.
                if (intro.phase == 1) {
                    Graphics choiceGraphics = intro.graphics;
                    choiceGraphics.setColor(0);
                    choiceGraphics.fillRect(0, 0, screenWidth, screenHeight);
                    choiceGraphics.drawImage(intro.headerImage, screenWidth / 2, 61, 17);
                    choiceGraphics.setClip(0, screenHeight - 100, screenWidth, 100);
                    choiceGraphics.drawImage(intro.soundImages[0], intro.centerX - intro.soundImages[0].getWidth() / 2, screenHeight - 55, 20);
                    choiceGraphics.drawImage(intro.soundImages[1], intro.centerX - intro.soundImages[1].getWidth() / 2, screenHeight - 100, 20);
                } else if (intro.phase == 2) {
                    Graphics logoGraphics = intro.graphics;
                    // tickCount counts paint calls: 0–19, 20–39 and 40–59 are three phases. At
                    // 60 the images are released. At 100 ms per tick that is about six seconds.
                    intro.tickCount++;
                    logoGraphics.drawImage(intro.logoBackground, intro.centerX, intro.centerY, 3);
                    if (intro.tickCount < 20) {
                        logoGraphics.drawImage(intro.numberImages[0], intro.centerX - intro.numberImages[0].getWidth() - 2, intro.centerY + 12, 3);
                        logoGraphics.drawImage(intro.numberImages[1], intro.centerX + 2, intro.centerY + 12, 3);
                        logoGraphics.drawImage(intro.numberImages[2], intro.centerX + intro.numberImages[2].getWidth() + 6, intro.centerY + 12, 3);
                    } else if (intro.tickCount < 40) {
                        logoGraphics.drawImage(intro.symbolImages[intro.frameA], intro.centerX - intro.symbolImages[0].getWidth() - 2, intro.centerY + 12, 3);
                        logoGraphics.drawImage(intro.symbolImages[intro.frameB], intro.centerX + 2, intro.centerY + 12, 3);
                        logoGraphics.drawImage(intro.symbolImages[intro.frameC], intro.centerX + intro.symbolImages[0].getWidth() + 6, intro.centerY + 12, 3);
                        // Each symbol index steps through 0, 1, 2 once per paint. The three are
                        // updated separately.
                        intro.frameA = (intro.frameA + 1) % 3;
                        if (intro.frameA == 0) {
                            intro.frameA = 0;
                        }
                        intro.frameB = (intro.frameB + 1) % 3;
                        if (intro.frameB == 0) {
                            intro.frameB = 0;
                        }
                        intro.frameC = (intro.frameC + 1) % 3;
                        if (intro.frameC == 0) {
                            intro.frameC = 0;
                        }
                    } else if (intro.tickCount < 60) {
                        logoGraphics.drawImage(intro.numberImages[3], intro.centerX - intro.numberImages[3].getWidth() - 3, intro.centerY + 12, 3);
                        logoGraphics.drawImage(intro.numberImages[0], intro.centerX + 2, intro.centerY + 12, 3);
                        logoGraphics.drawImage(intro.numberImages[4], intro.centerX + intro.numberImages[4].getWidth() + 7, intro.centerY + 12, 3);
                    } else if (intro.tickCount >= 60) {
                        // At tick 60 the player and logo images are released before the hand-over,
                        // so this phase draws nothing further.
                        if (intro.player != null) intro.player.close();
                        intro.player = null;
                        intro.logoBackground = null;
                        intro.numberImages = null;
                        intro.symbolImages = null;
                        intro.exitStage = 3;
                    }
                }
                // Reaching exitStage 3 hands over to the title screen.
                if (intro.exitStage != 1 && intro.exitStage == 3) {
                    intro.phase = 999;
                    intro.canvas.setScreen(3);
                }
                return;
            }
            // States 6 and 7 give the whole frame to the scene's render method. States 3, 4 and 11
            // share the title drawing below.
            if (this.state != 3 && this.state != 4 && this.state != 11) {
                if (this.state == 6) {
                    this.battleScreen.render(graphics);
                    return;
                }
                if (this.state == 7) {
                    this.mapScreen.render(graphics);
                }
            } else {
                // The title's animation counters advance on every paint before anything is drawn,
                // whatever the title state.
                TitleScreen title = this.menuScreen;
                title.graphics = graphics;
                // swayTick cycles 0–5, so titleImages[3 + swayTick / 2] shows frames 3, 4 and 5 in
                // turn.
                title.swayTick = cycleUp(title.swayTick, 5);
                if (title.mode == 3) {
                    if (title.pulseDir == 0) {
                        // pulseTick swings between 0 and 6, with pulseDir as the direction.
                        if (title.pulseTick < 6) {
                            title.pulseTick++;
                        } else {
                            title.pulseDir = 1;
                        }
                    } else if (title.pulseDir == 1) {
                        if (title.pulseTick > 0) {
                            title.pulseTick--;
                        } else {
                            title.pulseDir = 0;
                        }
                    }
                    // subState 14 is the fade after the title card. fadeTick counts to 30 and then
                    // requests state 2, which loads the menu.
                    if (title.subState == 14) {
                        if (title.fadeTick < 30) {
                            title.fadeTick++;
                            if (title.fadeTick == 10) {
                            }
                        } else {
                            title.setState(2, false);
                        }
                    }
                    for (int i = 0; i < 2; i++) {
                        // swayPhases holds value and direction pairs. Each value swings between 0
                        // and 15.
                        if (title.swayPhases[1 + (i << 1)] == 0) {
                            if (title.swayPhases[i << 1] < 15) {
                                title.swayPhases[i << 1]++;
                            } else {
                                title.swayPhases[i << 1]--;
                                title.swayPhases[1 + (i << 1)] = 1;
                            }
                        } else if (title.swayPhases[1 + (i << 1)] == 1) {
                            if (title.swayPhases[i << 1] > 0) {
                                title.swayPhases[i << 1]--;
                            } else {
                                title.swayPhases[i << 1]++;
                                title.swayPhases[1 + (i << 1)] = 0;
                            }
                        }
                    }
                    // A cursor move sets boxScale to -1. It then grows by one per paint up to 4,
                    // so the highlight bar widens over five frames. Example: boxScale 4 gives a
                    // bar 48 + 32 = 80 pixels wide, starting at the centre minus 40.
                    if (title.boxScale < 4) {
                        title.boxScale++;
                    }
                }
                if (title.mode == 1) {
                    // The header image is reloaded when missing, because entering menu mode sets
                    // it to null.
                    if (title.headerImage == null) {
                        try {
                            title.headerImage = Image.createImage("/sjm/3.png");
                        } catch (IOException e) {
                        }
                    }
                    title.drawBackground();
                    title.graphics.drawImage(title.titleImages[6], screenWidth / 2, screenHeight - 44, 17);
                    title.graphics.drawImage(title.titleImages[3 + title.swayTick / 2], title.originX + 29, screenHeight - 28, 36);
                    title.graphics.drawImage(title.titleImages[3 + title.swayTick / 2], title.originX + 132, screenHeight - 28, 36);
                    title.graphics.drawImage(title.headerImage, screenWidth / 2, 61, 17);
                } else if (title.mode == 3) {
                    title.drawBackground();
                    title.menuOffset = 33;
                    // menuOffset is 33 only during subState 20, the new-game transition. Every
                    // other panel uses 17.
                    if (title.subState != 20) {
                        title.menuOffset = 17;
                    }
                    if (title.subState != 3 && title.subState != 27) {
                        if (title.subState == 21) {
                            // The load panel card is 140 pixels high. The other panels use 170.
                            title.canvas.drawTitleCard(title.menuImages[(title.menuSelection << 1) + 1], title.originX + 5, (title.originY << 1) + title.menuOffset, 166, 140);
                            title.canvas.drawSaveSlots(title.canvas.frameImages[4], title.canvas.frameImages[5], (title.originY << 1) + title.menuOffset, 0, title.canvas.slotCursor);
                            title.graphics.drawImage(title.canvas.helpIcon, screenWidth - 45, screenHeight - 20, 0);
                        } else if (title.subState == 22) {
                            title.canvas.drawTitleCard(title.menuImages[(title.menuSelection << 1) + 1], title.originX + 5, (title.originY << 1) + title.menuOffset, 166, 170);
                            title.canvas.drawMethodPanel((title.originY << 1) + title.menuOffset - 2);
                            title.graphics.drawImage(title.canvas.helpIcon, screenWidth - 45, screenHeight - 20, 0);
                        } else if (title.subState == 24) {
                            title.canvas.drawTitleCard(title.menuImages[(title.menuSelection << 1) + 1], title.originX + 5, (title.originY << 1) + title.menuOffset, 166, 170);
                            title.canvas.drawOptionRows(title.canvas.frameImages[4], title.canvas.frameImages[5], (title.originY << 1) + title.menuOffset - 5);
                            title.graphics.drawImage(title.canvas.helpIcon, screenWidth - 45, screenHeight - 20, 0);
                        } else if (title.subState == 25) {
                            title.canvas.drawTitleCard(title.menuImages[(title.menuSelection << 1) + 1], title.originX + 5, (title.originY << 1) + title.menuOffset, 166, 170);
                            title.graphics.setColor(16445378);
                            for (int i = 0; i < 5; i++) {
                                // Five notice lines per page, starting at noticeIndex × 5. The six
                                // pages therefore need 30 entries in noticeTexts.
                                title.graphics.drawString(title.canvas.noticeTexts[i + title.noticeIndex * 5].trim(), screenWidth / 2, (title.originY << 1) + title.menuOffset + 32 + i * title.canvas.lineHeight, 17);
                            }
                            // The page indicator is built from m_22, the current page's n_ image
                            // (n_1 to n_6), n_10, n_6 and m_23, placed 6 to 9 pixels apart.
                            title.graphics.drawImage(title.noticeImages[3], title.originX + 72, (title.originY << 1) + title.menuOffset + 154, 20);
                            title.graphics.drawImage(title.noticeImages[5 + title.noticeIndex], title.originX + 80, (title.originY << 1) + title.menuOffset + 154, 20);
                            title.graphics.drawImage(title.noticeImages[2], title.originX + 86, (title.originY << 1) + title.menuOffset + 154, 20);
                            title.graphics.drawImage(title.noticeImages[10], title.originX + 92, (title.originY << 1) + title.menuOffset + 154, 20);
                            title.graphics.drawImage(title.noticeImages[4], title.originX + 101, (title.originY << 1) + title.menuOffset + 154, 20);
                            title.graphics.drawImage(title.canvas.helpIcon, screenWidth - 45, screenHeight - 20, 0);
                        } else if (title.subState == 26) {
                            Graphics exitGraphics = title.graphics;
                            exitGraphics.setColor(0);
                            exitGraphics.fillRect(0, 0, screenWidth, screenHeight);
                            switch (title.exitStep) {
                                case 0:
                                    exitGraphics.setColor(16777215);
                                    exitGraphics.drawString("确认退出", screenWidth / 2, screenHeight / 2 - 10, 17);
                                    // Step 0 checks each dialog image for null before drawing.
                                    // Step 1 draws entries 2 and 3 without that check.
                                    if (title.dialogImages != null && title.dialogImages[0] != null) {
                                        exitGraphics.drawImage(title.dialogImages[0], 0, screenHeight, 36);
                                    }
                                    if (title.dialogImages != null && title.dialogImages[1] != null) {
                                        exitGraphics.drawImage(title.dialogImages[1], screenWidth, screenHeight, 40);
                                    }
                                    break;
                                case 1:
                                    exitGraphics.drawImage(title.exitLabelImage, screenWidth / 2, screenHeight / 2, 3);
                                    exitGraphics.drawImage(title.dialogImages[3], 0, screenHeight, 36);
                                    exitGraphics.drawImage(title.dialogImages[2], screenWidth, screenHeight, 40);
                                    break;
                                default:
                                    break;
                            }
                        } else if (title.subState == 23) {
                            Graphics connectGraphics = title.graphics;
                            connectGraphics.setColor(0);
                            connectGraphics.fillRect(0, 0, screenWidth, screenHeight);
                            connectGraphics.setColor(16777215);
                            connectGraphics.drawString("确认联网", screenWidth / 2, screenHeight / 2 - 10, 17);
                            // The connect dialog draws the same two images as exit step 0, but
                            // with the left and right positions swapped.
                            if (title.dialogImages != null && title.dialogImages[1] != null) {
                                connectGraphics.drawImage(title.dialogImages[1], 0, screenHeight, 36);
                            }
                            if (title.dialogImages != null && title.dialogImages[0] != null) {
                                connectGraphics.drawImage(title.dialogImages[0], screenWidth, screenHeight, 40);
                            }
                        }
                    } else {
                        if (title.subState == 3) {
                            // highlight bar behind the selected main-menu entry
                            GameMenu.fillAlphaRect(title.graphics, 65535 + Integer.MIN_VALUE, screenWidth / 2 - 24 - (title.boxScale << 2), (title.originY << 1) + title.menuOffset + 10 + title.menuSelection * 17, 48 + (title.boxScale << 3), 16);
                            title.graphics.drawImage(title.arrowImages[0], screenWidth / 2 - 45 - (title.boxScale << 2), (title.originY << 1) + title.menuOffset - 2 + title.menuSelection * 17, 20);
                            title.graphics.drawImage(title.arrowImages[1], screenWidth / 2 + 19 + (title.boxScale << 2), (title.originY << 1) + title.menuOffset - 2 + title.menuSelection * 17, 20);
                        }
                        // menuImages holds two images per entry: even indexes are plain and odd
                        // indexes highlighted. Rows are 17 pixels apart.
                        for (int i = 0; i < 7; i++) {
                            // Seven entries, 17 pixels apart. Only the selected entry uses its
                            // odd, highlighted image.
                            if (title.menuSelection == i) {
                                title.graphics.drawImage(title.menuImages[(i << 1) + 1], screenWidth / 2, (title.originY << 1) + title.menuOffset + 10 + i * 17, 17);
                            } else {
                                title.graphics.drawImage(title.menuImages[i << 1], screenWidth / 2, (title.originY << 1) + title.menuOffset + 10 + i * 17, 17);
                            }
                        }
                    }
                }
                // State transitions run after drawing, so a change requested during this frame is
                // handled on the next paint.
                if (title.state == 1) {
                    title.titleImages = null;
                    title.loadBackgroundImage();
                    title.fadeTick = 0;
                    title.canvas.loadSendCounts();
                    title.mode = 3;
                    title.subState = 14;
                    title.setState(999, true);
                    title.headerImage = null;
                } else if (title.state == 2) {
                    // Fourteen menu images, a plain and a highlighted one for each of the seven
                    // entries, loaded from m_0 to m_13.
                    title.menuImages = new Image[14];
                    for (int i = 0; i < 14; i++) {
                        title.menuImages[i] = title.canvas.loadImage(new StringBuffer().append("/img/title/m_").append(i).toString());
                    }
                    title.canvas.loadFrameImages();
                    title.loadArrowImages();
                    // savedSlots[0] and [2] are the used flags of the two slots. The cursor starts
                    // on entry 1 when either slot holds a save, and on entry 0 otherwise.
                    if (title.canvas.savedSlots[0] == -1 && title.canvas.savedSlots[2] == -1) {
                        title.menuSelection = 0;
                    } else {
                        title.menuSelection = 1;
                    }
                    title.canvas.loadSendCounts();
                    title.mode = 3;
                    title.subState = 3;
                    title.setState(999, true);
                } else if (title.state == 3) {
                    // Up (-1 or key2) moves the cursor back, and down (-2 or key8) moves it
                    // forward, both wrapping over 0 to 6. Any other stored key leaves the cursor
                    // where it is.
                    if (title.pressedKey != -1 && title.pressedKey != title.canvas.key2) {
                        if (title.pressedKey == -2 || title.pressedKey == title.canvas.key8) {
                            title.menuSelection = cycleUp(title.menuSelection, 6);
                        }
                    } else {
                        title.menuSelection = cycleDown(title.menuSelection, 6);
                    }
                    title.boxScale = -1;
                    title.pressedKey = 999;
                    title.setState(4, false);
                } else if (title.state == 4) {
                    title.subState = 3;
                    title.setState(999, true);
                } else if (title.state == 5) {
                    // Entry 0 starts a new game through state 15 and skips the setState(999)
                    // below. Each other entry prepares its panel and sets subState to entry + 20:
                    // 21 load, 22 methods, 23 connect, 24 options, 25 notices and 26 exit.
                    if (title.menuSelection == 0) {
                        title.canvas.selectedSaveSlot = -1;
                        title.canvas.beginLoading();
                        title.subState = 20;
                        title.setState(15, false);
                    } else if (title.menuSelection == 1) {
                        title.canvas.loadMapNames();
                        title.canvas.slotCursor = 0;
                    } else if (title.menuSelection == 2) {
                        title.canvas.methodIndex = 0;
                        title.canvas.scrollOffset = 0;
                        // Opens the method panel at page 0, offset 0. The page text is wrapped at
                        // 160 pixels into textLines.
                        title.canvas.setTextArray(title.canvas.readTextLine(new StringBuffer().append("/data/method_").append(title.canvas.methodIndex).append(".txt").toString(), 0), title.canvas.methodSizes[title.canvas.methodIndex], 3);
                        title.canvas.loadMethodIcons();
                        title.canvas.methodsRead = new int[13];
                    } else if (title.menuSelection == 3) {
                        title.loadDialogImages();
                    } else if (title.menuSelection == 4) {
                        title.canvas.menuCursor = 0;
                        title.canvas.loadOptionIcons();
                    } else if (title.menuSelection == 5) {
                        title.noticeIndex = 0;
                        title.noticeImages = new Image[11];
                        title.noticeImages[2] = title.canvas.loadImage("/img/title/n_10");
                        title.noticeImages[3] = title.canvas.loadImage("/img/title/m_22");
                        title.noticeImages[4] = title.canvas.loadImage("/img/title/m_23");
                        title.noticeImages[5] = title.canvas.loadImage("/img/title/n_1");
                        title.noticeImages[6] = title.canvas.loadImage("/img/title/n_2");
                        title.noticeImages[7] = title.canvas.loadImage("/img/title/n_3");
                        title.noticeImages[8] = title.canvas.loadImage("/img/title/n_4");
                        title.noticeImages[9] = title.canvas.loadImage("/img/title/n_5");
                        title.noticeImages[10] = title.canvas.loadImage("/img/title/n_6");
                        // The notice text is wrapped at 160 pixels into noticeTexts. The count
                        // argument 5 only chooses wrapping and does not limit the result.
                        title.canvas.setTextArray(title.canvas.readTextLine("/data/com_info.txt", 0), 5, 0);
                    } else if (title.menuSelection == 6) {
                        title.loadDialogImages();
                    }
                    title.subState = title.menuSelection + 20;
                    title.pressedKey = 999;
                    if (title.state != 15) {
                        title.setState(999, true);
                    }
                } else if (title.state == 7) {
                    // Closing any subscreen saves the options record, even when no option changed.
                    title.canvas.saveOptions();
                    title.noticeImages = null;
                    title.canvas.optionIcons = null;
                    title.canvas.numberIcons = null;
                    if (title.subState == 22) {
                        // The mission check runs before methodsRead is set to null, which it needs
                        // to read.
                        title.canvas.checkAllMethodsRead();
                        title.canvas.methodsRead = null;
                    } else if (title.subState == 24 && title.canvas.optionsChanged) {
                        title.canvas.playSoundEffect(true, 15, title.canvas.volumeLevel);
                        title.canvas.optionsChanged = false;
                    }
                    title.subState = 3;
                    title.setState(999, true);
                } else if (title.state == 13) {
                    title.canvas.handleMethodKey(title.pressedKey);
                    title.setState(999, true);
                } else if (title.state == 15) {
                    // start a new game with the starting inventory
                    title.canvas.drawProgress(1);
                    title.titleImages = null;
                    title.canvas.drawProgress(2);
                    title.menuImages = null;
                    title.canvas.drawProgress(3);
                    title.canvas.frameImages = null;
                    title.canvas.drawProgress(4);
                    title.backgroundImages = null;
                    title.canvas.drawProgress(5);
                    title.arrowImages = null;
                    title.canvas.drawProgress(6);
                    // The bag rows are added only after resetGameState has replaced the bag with
                    // empty Vectors. startNewGame later sets every shortcut to -1 before assigning
                    // its own, so the shortcuts set here do not carry into play.
                    title.canvas.resetGameState();
                    title.canvas.drawProgress(7);
                    GameState.playerSpriteBase = 0;
                    // Each entry appends one Integer to each of bag 0–3. They must stay the
                    // same length because saveFullState reads all four below bag[0].size().
                    GameState.bag[0].addElement(new Integer(200));
                    GameState.equipped[1] = 200;
                    GameState.equipped[9] = 0;
                    GameState.bag[1].addElement(new Integer(-1));
                    GameState.bag[2].addElement(new Integer(1));
                    GameState.bag[3].addElement(new Integer(-1));
                    GameState.weaponType = 0;
                    GameState.bag[0].addElement(new Integer(400));
                    GameState.bag[1].addElement(new Integer(-1));
                    GameState.bag[2].addElement(new Integer(1));
                    GameState.bag[3].addElement(new Integer(-1));
                    GameState.equipped[2] = 400;
                    GameState.equipped[10] = 1;
                    GameState.bag[0].addElement(new Integer(800));
                    GameState.bag[1].addElement(new Integer(-1));
                    GameState.bag[2].addElement(new Integer(1));
                    GameState.bag[3].addElement(new Integer(-1));
                    GameState.equipped[4] = 800;
                    GameState.equipped[12] = 2;
                    GameState.bag[0].addElement(new Integer(1000));
                    GameState.bag[1].addElement(new Integer(-1));
                    GameState.bag[2].addElement(new Integer(1));
                    GameState.bag[3].addElement(new Integer(-1));
                    GameState.equipped[5] = 1000;
                    GameState.equipped[13] = 3;
                    GameState.bag[0].addElement(new Integer(3200));
                    GameState.bag[1].addElement(new Integer(10));
                    GameState.bag[2].addElement(new Integer(-1));
                    GameState.bag[3].addElement(new Integer(-1));
                    GameState.shortcuts[0][0] = 3200;
                    GameState.shortcuts[1][0] = 4;
                    GameState.bag[0].addElement(new Integer(3206));
                    GameState.bag[1].addElement(new Integer(10));
                    GameState.bag[2].addElement(new Integer(-1));
                    GameState.bag[3].addElement(new Integer(-1));
                    GameState.shortcuts[0][1] = 3206;
                    GameState.shortcuts[1][1] = 5;
                    title.canvas.drawProgress(8);
                    GameState.questList.removeAllElements();
                    title.canvas.drawProgress(9);
                    // Setting 99 stops drawProgress from painting. startNewGame then calls
                    // setScreen, which moves the canvas out of the title state, so the title
                    // object is no longer painted.
                    title.canvas.loadingStep = 99;
                    title.canvas.beginLoading();
                    title.setState(17, false);
                    title.canvas.startNewGame();
                    title.setState(999, true);
                } else if (title.state == 17) {
                    title.canvas.handleLoadSlotKey(title.pressedKey);
                    title.setState(999, true);
                } else if (title.state == 25) {
                    title.backgroundImages = null;
                    title.menuImages = null;
                    title.canvas.frameImages = null;
                    title.arrowImages = null;
                    title.titleImages = null;
                    title.loadTitleImages();
                    title.fadeTick = 0;
                    title.mode = 1;
                    title.setState(999, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the screen object for the requested id, then records the id as the canvas state. Ids
     * 3 and 12 are both stored as 4, the shared title state.
     */
    public final void setScreen(int screen) {
        switch (screen) {
            case 1:
                // load save slots, play times, options and missions
                readRecord(4, "DF2_saveExist");
                // Save bookkeeping: ints 0–3 come from the record. For slot s, [2s] is -1 when the
                // slot is empty and [2s+1] holds its map code. Ints 4 and 5 are filled below with
                // each slot's playerLevel.
                this.savedSlots = new int[6];
                this.savedTimes = new int[2][3];
                for (int i = 0; i < 6; i++) {
                    this.savedSlots[i] = -1;
                }
                // The play-time record is read only when the slot record exists, so savedTimes
                // stays all zero without it.
                if (this.saveBuffer != null) {
                    for (int i = 0; i < 4; i++) {
                        this.savedSlots[i] = this.saveBuffer[i];
                    }
                    this.saveBuffer = null;
                    readRecord(6, "DF2_saveTime");
                    if (this.saveBuffer != null) {
                        for (int slot = 0; slot < 2; slot++) {
                            for (int part = 0; part < 3; part++) {
                                this.savedTimes[slot][part] = this.saveBuffer[slot * 3 + part];
                            }
                        }
                        this.saveBuffer = null;
                    }
                }
                // Must run before loadFullState, which needs the arrays allocated and an empty
                // bag and quest list. Afterwards GameState holds the last slot read, and only
                // playerLevel is kept from it.
                resetGameState();
                if (this.savedSlots[0] != -1) {
                    loadFullState(0);
                    this.savedSlots[4] = GameState.playerLevel;
                }
                if (this.savedSlots[2] != -1) {
                    loadFullState(1);
                    this.savedSlots[5] = GameState.playerLevel;
                }
                // Options record: speed, volume, vibration, sound mode, auto pick-up, shop notice and
                // extra option in ints 0–6. Int 7 is written as 0 and not read back.
                readRecord(8, "DF2_Option");
                if (this.saveBuffer != null) {
                    this.speedLevel = this.saveBuffer[0];
                    this.volumeLevel = this.saveBuffer[1];
                    this.vibrationLevel = this.saveBuffer[2];
                    this.soundMode = this.saveBuffer[3];
                    this.autoPickup = this.saveBuffer[4];
                    this.shopNoticeShown = this.saveBuffer[5];
                    this.extraOption = this.saveBuffer[6];
                    this.saveBuffer = null;
                }
                // missionProgress is allocated whether or not the record exists, so unlockMission
                // can always index it.
                readRecord(13, "DF2_Mission");
                this.missionProgress = new int[13];
                if (this.saveBuffer != null) {
                    for (int i = 0; i < 13; i++) {
                        this.missionProgress[i] = this.saveBuffer[i];
                    }
                    this.saveBuffer = null;
                }
                // Created last in case 1. No screen can play sound before this.
                this.audio = new MidiPlayer();
                break;
            case 2:
                this.introScreen = new SoundEffects(this, this.offsetX, this.offsetY);
                // The intro starts in its sound-choice phase, and its header is loaded here so
                // paint can draw it straight away.
                this.introScreen.phase = this.introScreen.choicePhase;
                if (this.introScreen.headerImage == null) {
                    try {
                        this.introScreen.headerImage = Image.createImage("/sjm/3.png");
                    } catch (IOException e) {
                    }
                }
                this.introScreen.loadSoundChoice();
                break;
            case 3:
                this.introScreen = null;
                this.menuScreen = new TitleScreen(this, this.offsetX, this.offsetY);
                this.menuScreen.loadTitleImages();
                this.menuScreen.mode = this.menuScreen.titleMode;
                // The title screen starts music cue 18, which playSoundEffect plays only when
                // soundMode is 0.
                playSoundEffect(true, 18, this.volumeLevel);
                break;
            case 4:
                // Returning to the menu from play drops both scenes. State 2 then loads the menu
                // images on the next paint, and fadeTick 40 is already past the fade limit of 30.
                this.mapScreen = null;
                this.battleScreen = null;
                this.menuScreen = new TitleScreen(this, this.offsetX, this.offsetY);
                this.menuScreen.loadBackgroundImage();
                this.menuScreen.mode = this.menuScreen.menuMode;
                this.menuScreen.setState(2, false);
                this.menuScreen.fadeTick = 40;
                this.pauseRequested = false;
                playSoundEffect(true, 18, this.volumeLevel);
                break;
            case 6:
                // The other screens are dropped and garbage collection is requested before the
                // large scene is built. playStarted false lets the scene treat this as its first
                // frame.
                this.introScreen = null;
                this.mapScreen = null;
                this.menuScreen = null;
                System.gc();
                this.audio.stop();
                this.playStarted = false;
                this.battleScreen = new BossScene(this, this.offsetX, this.offsetY);
                this.battleScreen.state = this.battleScreen.startState;
                break;
            case 7:
                this.introScreen = null;
                this.battleScreen = null;
                this.menuScreen = null;
                System.gc();
                this.playStarted = false;
                this.mapScreen = new EquipmentForgeScreen(this, this.offsetX, this.offsetY);
                this.mapScreen.state = this.mapScreen.startState;
                break;
            case 12:
                // Only valid while menuScreen exists, since this case does not create one.
                this.menuScreen.subState = this.menuScreen.resultState;
                break;
            case 99:
                this.game.destroyApp(true);
                this.game.notifyDestroyed();
                break;
            default:
                break;
        }
        // The help icon is loaded on the first switch and kept across screens.
        if (this.helpIcon == null) {
            try {
                this.helpIcon = loadImage("/img/ui/114");
            } catch (Exception e) {
            }
        }
        if (screen == 3 || screen == 12) {
            this.state = 4;
        } else {
            this.state = screen;
        }
    }

    /**
     * Sets a mission flag once and saves all 13 flags as one record. A mission that is already set
     * causes no write. An index above 12 throws.
     */
    public final void unlockMission(int mission) {
        if (this.missionProgress[mission] == 0) {
            this.missionProgress[mission] = 1;
            this.saveBuffer = new int[13];
            for (int i = 0; i < 13; i++) {
                this.saveBuffer[i] = this.missionProgress[i];
            }
            writeRecord(13, "DF2_Mission");
            this.saveBuffer = null;
        }
    }

    /**
     * nextInt() % bound lies in −(bound − 1) to bound − 1, and negating the negatives gives 0 to
     * bound − 1. Example: −7 % 5 is −2, returned as 2. A bound of 0 throws ArithmeticException.
     */
    public final int randomInt(int bound) {
        int value = this.random.nextInt() % bound;
        if (value < 0) {
            value = -value;
        }
        return value;
    }

    /**
     * Appends ".png" and returns null when loading fails with an Exception. When an Error is
     * thrown instead, both image caches are replaced with new empty arrays, garbage collection is
     * requested, and the load is tried once more.
     */
    public final Image loadImage(String path) {
        Image image = null;
        try {
            try {
                image = Image.createImage(new StringBuffer().append(path).append(".png").toString());
            } catch (Exception e) {
            }
        } catch (Error e) {
            this.spriteImages = null;
            this.tileImages = null;
            System.gc();
            this.spriteImages = new Image[385];
            this.tileImages = new Image[320];
            try {
                image = Image.createImage(new StringBuffer().append(path).append(".png").toString());
            } catch (Exception e2) {
            }
        }
        return image;
    }

    /**
     * Sets loadingActive and loads /img/load.png. The loaded image is not stored.
     */
    public final void beginLoading() {
        this.loadingActive = true;
        loadImage("/img/load");
    }

    public final void endLoading() {
        this.loadingActive = false;
    }

    /**
     * Entries 0 to 3 come from m_16 to m_19, entries 4 and 5 from /img/ui/21 and 22, and entry 6
     * from /img/ui/16.
     */
    public final void loadFrameImages() {
        this.frameImages = new Image[7];
        for (int i = 0; i < 4; i++) {
            this.frameImages[i] = loadImage(new StringBuffer().append("/img/title/m_").append(i + 16).toString());
        }
        this.frameImages[4] = loadImage("/img/ui/21");
        this.frameImages[5] = loadImage("/img/ui/22");
        this.frameImages[6] = loadImage("/img/ui/16");
    }

    public final void releaseFrameImages() {
        this.frameImages = null;
    }

    /**
     * Entries 3 and 4 come from m_22 and m_23, and entries 5 to 15 from n_0 to n_10. A digit d is
     * therefore drawn with entry 5 + d.
     */
    public final void loadMethodIcons() {
        this.numberIcons = new Image[16];
        this.numberIcons[3] = loadImage("/img/title/m_22");
        this.numberIcons[4] = loadImage("/img/title/m_23");
        for (int i = 0; i < 11; i++) {
            this.numberIcons[i + 5] = loadImage(new StringBuffer().append("/img/title/n_").append(i).toString());
        }
    }

    public final void releaseMethodIcons() {
        this.numberIcons = null;
    }

    /**
     * Slots 2–11 come from m_21 to m_30. Slots 0, 1 and 12 stay null. drawOptionRows reads slots
     * 3, 4 and 8–11.
     */
    public final void loadOptionIcons() {
        this.optionIcons = new Image[13];
        for (int i = 2; i < 12; i++) {
            this.optionIcons[i] = loadImage(new StringBuffer().append("/img/title/m_").append(i + 19).toString());
        }
    }

    public final void releaseOptionIcons() {
        this.optionIcons = null;
    }

    /**
     * Mode 0 mirrors the pixel rows, mode 1 mirrors and then recolours, and mode 2 only recolours.
     * Any other mode, or any exception, returns null. Mirroring needs buildCrcTable to have run
     * first.
     */
    public final byte[] loadRecoloredPng(String path, int mode, int colorRow, int colorCount, int colorTable) {
        byte[] result = null;
        try {
            byte[] data = readResourceBytes(path);
            if (mode == 0) {
                result = mirrorPngRows(data, 0, true);
            }
            if (mode == 1) {
                result = recolorPalette(mirrorPngRows(data, 0, true), colorRow, colorCount, colorTable);
            } else if (mode == 2) {
                result = recolorPalette(data, colorRow, colorCount, colorTable);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Replaces each palette colour found in row 0 of the colour table file with the colour at the
     * same column of row colorRow. The PNG palette must hold exactly colorCount entries. A larger
     * palette throws, and a different count makes writePaletteColors return null.
     */
    private byte[] recolorPalette(byte[] pngData, int colorRow, int colorCount, int colorTable) {
        byte[] result = null;
        int[][] sourceColors = new int[1][colorCount];
        int[][] targetColors = new int[1][colorCount];
        int[] newPalette = new int[colorCount];
        // The same colour file is parsed twice, once for row 0 and once for colorRow.
        sourceColors[0] = readIntRow(new StringBuffer().append("/data/mon/mon_color_chg_").append(colorTable).append(".txt").toString(), colorCount, 0);
        targetColors[0] = readIntRow(new StringBuffer().append("/data/mon/mon_color_chg_").append(colorTable).append(".txt").toString(), colorCount, colorRow);
        try {
            int[] palette = readPaletteColors(pngData);
            // A palette colour not found in row 0 keeps the default 0 in newPalette, so it becomes
            // black.
            for (int i = 0; i < palette.length; i++) {
                for (int j = 0; j < colorCount; j++) {
                    if (palette[i] == sourceColors[0][j]) {
                        newPalette[i] = targetColors[0][j];
                        break;
                    }
                }
            }
            if (pngData != null) {
                result = writePaletteColors(pngData, newPalette);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Moves back and wraps over 0 to max inclusive. Example: cycleDown(0, 6) returns 6.
     */
    public static int cycleDown(int value, int max) {
        if (value > 0) {
            return value - 1;
        }
        return max;
    }

    /**
     * Moves forward and wraps over 0 to max inclusive. Example: cycleUp(6, 6) returns 0.
     */
    public static int cycleUp(int value, int max) {
        if (value < max) {
            return value + 1;
        }
        return 0;
    }

    /**
     * Both directions call cycleDown with max 1, which toggles between the two slots, so up and
     * down do the same thing. Select on an empty slot does nothing.
     */
    public final void handleLoadSlotKey(int keyCode) {
        if (keyCode != -5 && keyCode != this.key5) {
            if (keyCode == -1 || keyCode == this.key2) {
                this.slotCursor = cycleDown(this.slotCursor, 1);
                return;
            }
            if (keyCode == -2 || keyCode == this.key8) {
                this.slotCursor = cycleDown(this.slotCursor, 1);
            }
        } else if (this.savedSlots[this.slotCursor << 1] != -1) {
            this.selectedSaveSlot = this.slotCursor;
            this.lastSaveSlot = this.selectedSaveSlot;
            drawProgress(1);
            // The state is reset before loadFullState because that method appends bag and quest
            // entries rather than replacing them.
            resetGameState();
            drawProgress(2);
            loadFullState(this.slotCursor);
            // The screen's command 1 then loads the saved map through loadSavedPosition.
            this.restoringSave = true;
            drawProgress(3);
            this.mapJustEntered = true;
            this.pauseRequested = false;
            this.startTime = System.currentTimeMillis();
            drawProgress(4);
            this.activeSkill = -1;
            // The skill record is optional. Without it, the skill fields keep the values
            // resetGameState gave them.
            readRecord(30, new StringBuffer().append("DF2_skill").append(this.slotCursor).toString());
            if (this.saveBuffer != null) {
                for (int i = 0; i < 13; i++) {
                    GameState.skillRecordPart1[i] = (short) this.saveBuffer[i];
                }
                for (int i = 0; i < 6; i++) {
                    GameState.skillRecordPart2[i] = (short) this.saveBuffer[i + 13];
                }
                this.skillSlots = new short[6];
                for (int i = 0; i < 6; i++) {
                    this.skillSlots[i] = -1;
                }
                for (int i = 0; i < 6; i++) {
                    // Ints 19–24, written from savedSkillSlots, are read back into skillSlots
                    // rather than into savedSkillSlots.
                    this.skillSlots[i] = (short) this.saveBuffer[i + 19];
                }
                this.activeSkill = (short) this.saveBuffer[25];
                this.activeSlotA = (short) this.saveBuffer[26];
                this.activeSlotB = (short) this.saveBuffer[27];
                this.bossForm = this.saveBuffer[28];
                if (this.saveBuffer[29] == 1) {
                    this.bossFightOn = true;
                } else {
                    this.bossFightOn = false;
                }
                this.saveBuffer = null;
            }
            drawProgress(5);
            GameState.mapTier = 0;
            // The tier chooses the screen: tier 1 opens the village screen (7), and tiers 0 and 2
            // open the battle screen (6).
            GameState.mapTier = (short) mapTier((GameState.worldIndex + 1) * 100 + GameState.mapIndex);
            drawProgress(6);
            this.audio.stop();
            drawProgress(7);
            if (GameState.mapTier == 1) {
                setScreen(7);
            } else {
                setScreen(6);
            }
            drawProgress(8);
            // Set after setScreen so that drawProgress stops painting over the new scene.
            this.loadingStep = 99;
        }
    }

    /**
     * Select or right and left wrap the page over 0 to 11. A page of six lines or fewer counts as
     * read as soon as it is opened. A longer page counts only once scrolled to its last offset.
     * Example: a 22-line page is read at offset 16.
     */
    public final void handleMethodKey(int keyCode) {
        if (keyCode == -5 || keyCode == this.key5 || keyCode == -4 || keyCode == this.key6) {
            this.methodIndex = cycleUp(this.methodIndex, 11);
            if (this.methodSizes[this.methodIndex] - 6 <= 0) {
                this.methodsRead[this.methodIndex] = 1;
            }
        } else if (keyCode == -3 || keyCode == this.key4) {
            this.methodIndex = cycleDown(this.methodIndex, 11);
            if (this.methodSizes[this.methodIndex] - 6 <= 0) {
                this.methodsRead[this.methodIndex] = 1;
            }
        } else if (keyCode == -1 || keyCode == this.key2) {
            if (this.scrollOffset > 0) {
                this.scrollOffset--;
            }
        } else if (keyCode == -2 || keyCode == this.key8) {
            if (this.scrollOffset < this.methodSizes[this.methodIndex] - 6) {
                this.scrollOffset++;
            }
            if (this.scrollOffset == this.methodSizes[this.methodIndex] - 6) {
                this.methodsRead[this.methodIndex] = 1;
            }
        }
        // Changing method returns to the top and reloads that method's text into textLines.
        if (keyCode == -5 || keyCode == this.key5 || keyCode == -4 || keyCode == this.key6 || keyCode == -3 || keyCode == this.key4) {
            this.scrollOffset = 0;
            setTextArray(readTextLine(new StringBuffer().append("/data/method_").append(this.methodIndex).append(".txt").toString(), 0), this.methodSizes[this.methodIndex], 3);
        }
    }

    /**
     * The cursor wraps over rows 0–2. speedLevel wraps over 0–3, volume over 0–4 and autoPickup over 0–1.
     * speedLevel indexes frameDelays[speedLevel + 1], so it must stay at or below 3.
     */
    public final void handleOptionKey(int keyCode) {
        if (keyCode == -1 || keyCode == this.key2) {
            this.menuCursor = cycleDown(this.menuCursor, 2);
            return;
        }
        if (keyCode == -2 || keyCode == this.key8) {
            this.menuCursor = cycleUp(this.menuCursor, 2);
            return;
        }
        if (keyCode == -5 || keyCode == this.key5 || keyCode == -4 || keyCode == this.key6) {
            if (this.menuCursor == 0) {
                this.speedLevel = cycleUp(this.speedLevel, 3);
                return;
            }
            if (this.menuCursor == 1) {
                this.volumeLevel = cycleUp(this.volumeLevel, 4);
                // Plays cue 18 at the new level as a preview. optionsChanged makes closing the
                // panel restart the music.
                playSoundEffect(true, 18, this.volumeLevel);
                this.optionsChanged = true;
                return;
            }
            if (this.menuCursor == 2) {
                // With max 1, autoPickup toggles between 0 and 1 in either direction.
                this.autoPickup = cycleUp(this.autoPickup, 1);
            }
            return;
        }
        if (keyCode == -3 || keyCode == this.key4) {
            if (this.menuCursor == 0) {
                this.speedLevel = cycleDown(this.speedLevel, 3);
                return;
            }
            if (this.menuCursor == 1) {
                this.volumeLevel = cycleDown(this.volumeLevel, 4);
                playSoundEffect(true, 18, this.volumeLevel);
                this.optionsChanged = true;
                return;
            }
            if (this.menuCursor == 2) {
                this.autoPickup = cycleDown(this.autoPickup, 1);
            }
        }
    }

    /**
     * Tier 0 picks music by world, with the stages listed in isBossMap taking cue 22. Tier 1
     * uses cue 16 and tier 2 cue 17.
     */
    public final void playStageMusic() {
        if (GameState.mapTier == 0) {
            // Same pairs as isBossMap. Both lists must be kept in step.
            if ((GameState.worldIndex == 1 && GameState.mapIndex == 17) || (GameState.worldIndex == 2 && GameState.mapIndex == 13) || (GameState.worldIndex == 3 && GameState.mapIndex == 15) || (GameState.worldIndex == 4 && GameState.mapIndex == 14) || (GameState.worldIndex == 5 && GameState.mapIndex == 16) || (GameState.worldIndex == 6 && GameState.mapIndex == 21) || (GameState.worldIndex == 7 && GameState.mapIndex == 18) || (GameState.worldIndex == 8 && GameState.mapIndex == 3) || (GameState.worldIndex == 8 && GameState.mapIndex == 7) || (GameState.worldIndex == 8 && GameState.mapIndex == 11) || (GameState.worldIndex == 8 && GameState.mapIndex == 15) || (GameState.worldIndex == 8 && GameState.mapIndex == 16)) {
                // Boss stages take cue 22 before the per-world choice. World 3 without a boss
                // stage uses cue 18, like world 0.
                playSoundEffect(true, 22, this.volumeLevel);
            } else if (GameState.worldIndex == 0 || GameState.worldIndex == 3) {
                playSoundEffect(true, 18, this.volumeLevel);
            } else if (GameState.worldIndex == 1) {
                playSoundEffect(true, 19, this.volumeLevel);
            } else if (GameState.worldIndex == 2 || GameState.worldIndex == 4 || GameState.worldIndex == 5 || GameState.worldIndex == 7) {
                playSoundEffect(true, 20, this.volumeLevel);
            } else if (GameState.worldIndex == 6 || GameState.worldIndex == 8 || GameState.worldIndex == 9) {
                playSoundEffect(true, 21, this.volumeLevel);
            }
        } else if (GameState.mapTier == 1) {
            playSoundEffect(true, 16, this.volumeLevel);
        } else if (GameState.mapTier == 2) {
            playSoundEffect(true, 17, this.volumeLevel);
        }
    }

    /**
     * Plays only when soundMode is 0 and the cue is above 14, excluding 23, 24, 89 and 90. All
     * other requests are dropped without touching audio.
     */
    public final void playSoundEffect(boolean loop, int sound, int volume) {
        boolean enabled;
        if (this.soundMode == 0 && sound > 14 && sound != 23 && sound != 24 && sound != 89 && sound != 90) {
            enabled = true;
        } else {
            enabled = false;
        }
        if (enabled) {
            // The volume is set before play so the cue starts at the chosen level.
            this.audio.setMasterVolume(volume);
            this.audio.play(loop, sound);
        }
    }

    public final void stopAudio() {
        this.audio.stop();
    }

    /**
     * Draws on the paint Graphics, so the call only works during or after paint.
     */
    public final void fillRectColor(int color, int x, int y, int width, int height) {
        this.screenGraphics.setColor(color);
        this.screenGraphics.fillRect(x, y, width, height);
    }

    /**
     * The bar is always 85 by 17 pixels. The width argument has no effect, and the right cap sits
     * 10 pixels in from the right edge.
     */
    public final void drawFixedHighlightBar(int color, Image left, Image right, int x, int y, int width) {
        fillRectColor(color, x, y, 85, 17);
        this.screenGraphics.drawImage(left, x, y + 1, 20);
        this.screenGraphics.drawImage(right, x + 85 - 10, y + 1, 20);
    }

    /**
     * The bar is one text row high, lineHeight, and the right cap sits 10 pixels in from the right
     * edge.
     */
    public final void drawHighlightBar(int color, Image left, Image right, int x, int y, int width) {
        fillRectColor(color, x, y, width, this.lineHeight);
        this.screenGraphics.drawImage(left, x, y + 1, 20);
        this.screenGraphics.drawImage(right, x + width - 10, y + 1, 20);
    }

    /**
     * A cursor of 0 or 1 highlights a two-row slot box 34 pixels apart. A cursor of 2 or more
     * draws a one-row bar below, from top + 98 in 20-pixel steps. The selected slot's text uses
     * the bright colour.
     */
    public final void drawSaveSlots(Image left, Image right, int top, int divider, int cursor) {
        String[] times = {"", "", ""};
        if (cursor < 2) {
            int x = this.offsetX + 13;
            int y = top + 25 + cursor * 34;
            fillRectColor(9207904, x, y, 152, 30);
            this.screenGraphics.drawImage(left, x, y + 2, 20);
            this.screenGraphics.drawImage(left, x, y + 15, 20);
            this.screenGraphics.drawImage(right, x + 152 - 10, y + 2, 20);
            this.screenGraphics.drawImage(right, x + 152 - 10, y + 15, 20);
        } else {
            drawHighlightBar(9207904, left, right, this.offsetX + 13, top + 98 + (cursor - 2) * 20, 152);
        }
        if (divider == 1) {
            fillRectColor(7168321, this.offsetX + 43, top + 24, 90, 1);
        }
        for (int slot = 0; slot < 2; slot++) {
            if (slot == cursor) {
                this.screenGraphics.setColor(16445378);
            } else {
                this.screenGraphics.setColor(7168321);
            }
            // An empty slot shows only its label. textLines is read only for filled slots, so empty
            // entries may be null.
            if (this.savedSlots[slot << 1] == -1) {
                this.screenGraphics.drawString(new StringBuffer().append("记录空间 ").append(slot + 1).toString(), screenWidth / 2, top + 30 + slot * 36, 17);
            } else {
                if (slot < this.textLines.length) {
                    this.screenGraphics.drawString(this.textLines[slot], this.offsetX + 45, top + 25 + slot * 34, 20);
                }
                for (int part = 0; part < 3; part++) {
                    // Pads each time part to two digits. Example: 5 becomes "05", and 12 stays
                    // "12".
                    if (this.savedTimes[slot][part] >= 10) {
                        times[part] = String.valueOf(this.savedTimes[slot][part]);
                    } else {
                        times[part] = new StringBuffer().append("0").append(String.valueOf(this.savedTimes[slot][part])).toString();
                    }
                }
                // Example line: playerLevel 48 and time 1:5:9 show as "48/01:05:09".
                this.screenGraphics.drawString(new StringBuffer().append(this.savedSlots[slot + 4]).append("/").append(times[0]).append(":").append(times[1]).append(":").append(times[2]).toString(), this.offsetX + 45, top + 40 + slot * 34, 20);
            }
            // A divider line is drawn under every slot, whether it is empty or filled.
            fillRectColor(7168321, this.offsetX + 43, top + 56 + slot * 34, 90, 1);
        }
    }

    /**
     * textLines[0] is the heading, followed by five body lines from scrollOffset + 1.
     */
    public final void drawMethodPanel(int top) {
        this.screenGraphics.setColor(16445378);
        this.screenGraphics.drawString(this.textLines[0].trim(), screenWidth / 2, top + 25, 17);
        int row = 1;
        // Lines past the end of textLines are skipped, so a short page leaves empty rows at the
        // bottom.
        for (int line = this.scrollOffset + 1; line < this.scrollOffset + 6; line++) {
            if (line < this.textLines.length) {
                this.screenGraphics.drawString(this.textLines[line], this.offsetX + 14, top + 27 + row * this.lineHeight, 20);
                row++;
            }
        }
        // scroll bar
        int barX = this.offsetX + 149;
        int barY = top + 42;
        int maxScroll = this.methodSizes[this.methodIndex] - 6;
        if (maxScroll > 0) {
            fillRectColor(2694666, barX, barY, 2, 82);
            // Multiplying by 100 before dividing keeps the integer division from truncating to 0.
            // Example: offset 8 of a maximum of 16 gives 800 / 16 = 50, then 50 × 73 / 100 = 36
            // pixels down the 82-pixel track.
            int thumb = this.scrollOffset * 100 / maxScroll * 73 / 100;
            fillRectColor(2694666, barX - 1, barY + 1 + thumb, 4, 7);
            fillRectColor(16445377, barX, barY + 2 + thumb, 2, 5);
        }
        this.screenGraphics.drawImage(this.numberIcons[3], this.offsetX + 66, top + 159, 20);
        // The page number is methodIndex + 1. A tens digit is drawn only from page 10 upwards.
        // Example: index 11 draws digits 1 and 2 with entries 6 and 7.
        if ((this.methodIndex + 1) / 10 > 0) {
            this.screenGraphics.drawImage(this.numberIcons[5 + (this.methodIndex + 1) / 10], this.offsetX + 74, top + 159, 20);
        }
        this.screenGraphics.drawImage(this.numberIcons[5 + (this.methodIndex + 1) % 10], this.offsetX + 80, top + 159, 20);
        // After the number come entry 15 (n_10), the digits for "12" (entries 6 and 7) and entry
        // 4. This reads as the current page over twelve.
        this.screenGraphics.drawImage(this.numberIcons[15], this.offsetX + 86, top + 159, 20);
        this.screenGraphics.drawImage(this.numberIcons[6], this.offsetX + 92, top + 159, 20);
        this.screenGraphics.drawImage(this.numberIcons[7], this.offsetX + 98, top + 159, 20);
        this.screenGraphics.drawImage(this.numberIcons[4], this.offsetX + 106, top + 159, 20);
    }

    public final void drawOptionRows(Image left, Image right, int top) {
        drawHighlightBar(9207904, left, right, this.offsetX + 13, top + 54 + this.menuCursor * 20, 152);
        // Each of the three rows gets the same pair of arrow icons, 20 pixels apart.
        for (int i = 1; i < 4; i++) {
            this.screenGraphics.drawImage(this.optionIcons[3], this.offsetX + 104, top + 39 + i * 20, 20);
            this.screenGraphics.drawImage(this.optionIcons[4], this.offsetX + 136, top + 39 + i * 20, 20);
        }
        setTextColor(this.menuCursor, 0);
        this.screenGraphics.drawString("运行速度", this.offsetX + 30, top + 54, 20);
        setTextColor(this.menuCursor, 1);
        this.screenGraphics.drawString("音量大小", this.offsetX + 30, top + 74, 20);
        setTextColor(this.menuCursor, 2);
        this.screenGraphics.drawString("自动拾取", this.offsetX + 30, top + 94, 20);
        // The first speed pip is always lit, and each level lights one more of three. speedLevel 3
        // lights all four.
        for (int i = 0; i < 3; i++) {
            this.screenGraphics.drawImage(this.optionIcons[8], this.offsetX + 115, top + 59, 20);
            if (this.speedLevel > i) {
                this.screenGraphics.drawImage(this.optionIcons[8], this.offsetX + 115 + (i + 1 << 2), top + 59, 20);
            } else {
                this.screenGraphics.drawImage(this.optionIcons[9], this.offsetX + 115 + (i + 1 << 2), top + 59, 20);
            }
        }
        // Four volume pips, with level n lighting the first n. Example: level 2 lights pips 0 and
        // 1, and level 0 lights none.
        for (int i = 0; i < 4; i++) {
            if (this.volumeLevel > i) {
                this.screenGraphics.drawImage(this.optionIcons[8], this.offsetX + 115 + (i << 2), top + 79, 20);
            } else {
                this.screenGraphics.drawImage(this.optionIcons[9], this.offsetX + 115 + (i << 2), top + 79, 20);
            }
        }
        // autoPickup 0 or 1 selects icon 10 or 11.
        this.screenGraphics.drawImage(this.optionIcons[10 + this.autoPickup], this.offsetX + 115, top + 97, 20);
    }

    /**
     * Draws the row at index item in the highlight colour when it is the cursor row, and in the
     * dim colour otherwise.
     */
    private void setTextColor(int cursor, int item) {
        if (cursor == item) {
            this.screenGraphics.setColor(16445378);
        } else {
            this.screenGraphics.setColor(7168321);
        }
    }

    /**
     * Styles 0, 1 and 3 draw a black border, a dark frame and a light fill. Style 1 adds dark
     * stripes and style 3 light stripes. Style 2 draws an outlined frame with a light title strip,
     * side bars and a 60-pixel striped well. Any other style draws nothing.
     */
    public final void drawFramedBox(int x, int y, int width, int height, int style) {
        if (style == 0 || style == 1) {
            fillRectColor(0, x, y, width, height);
            fillRectColor(3943956, x + 2, y + 2, width - 4, height - 4);
            fillRectColor(16445378, x + 3, y + 3, width - 6, height - 6);
            if (style == 1) {
                drawStripedBox(3943956, x + 5, y + 5, width - 10, height - 10);
            }
        } else if (style == 2) {
            // The corner image is loaded on first use of style 2.
            if (this.cornerImage == null) {
                this.cornerImage = loadImage("/img/ui/16");
            }
            this.screenGraphics.setColor(3943956);
            this.screenGraphics.drawRect(x, y, width - 1, height - 1);
            this.screenGraphics.drawRect(x + 1, y + 1, width - 3, height - 3);
            fillRectColor(16445378, x + 2, y + 2, width - 4, this.lineHeight + 3);
            fillRectColor(16445378, x + 2, y + 2, 5, height - 4);
            fillRectColor(16445378, x + width - 7, y + 2, 5, height - 4);
            fillRectColor(16445378, x + 2, y + height - 5, width - 4, 3);
            drawStripedBox(0, x + 4, y + this.lineHeight, width - 8, 60);
            this.screenGraphics.drawImage(this.cornerImage, x + 5, y + 9, 20);
            this.screenGraphics.drawImage(this.cornerImage, x + width - 10, y + 9, 20);
        } else if (style == 3) {
            fillRectColor(0, x, y, width, height);
            fillRectColor(3943956, x + 2, y + 2, width - 4, height - 4);
            fillRectColor(16445378, x + 3, y + 3, width - 6, height - 6);
            drawStripedBox(16771996, x + 5, y + 5, width - 10, height - 10);
        }
    }

    /**
     * Fills the centre column, inset 3 pixels on each side, and then places 3-pixel blocks down
     * both edges every 6 pixels. Example: height 20 gives four steps; the step at offset 18 would
     * end at 21, so its blocks are cut to 2 pixels.
     */
    public final void drawStripedBox(int color, int x, int y, int width, int height) {
        fillRectColor(color, x + 3, y, width - 6, height);
        int steps = height / 6;
        if (height % 6 > 0) {
            steps++;
        }
        for (int step = 0; step < steps; step++) {
            if (y + step * 6 + 3 > y + height) {
                int rest = y + height - (y + step * 6);
                fillRectColor(color, x, y + step * 6, 3, rest);
                fillRectColor(color, x + width - 3, y + step * 6, 3, rest);
            } else {
                fillRectColor(color, x, y + step * 6, 3, 3);
                fillRectColor(color, x + width - 3, y + step * 6, 3, 3);
            }
        }
    }

    /**
     * The card is always 166 pixels wide at x, whatever width is passed. The image is centred on
     * the screen, so it lines up only when the card is centred too.
     */
    public final void drawTitleCard(Image image, int x, int y, int width, int height) {
        fillRectColor(0, x, y, 166, height);
        fillRectColor(16445378, x + 1, y + 1, 164, height - 2);
        fillRectColor(3747604, x + 42, y + 4, 81, 19);
        drawStripedBox(3747604, x + 4, y + 23, 158, height - 27);
        this.screenGraphics.drawImage(this.frameImages[0], x + 42, y + 4, 20);
        this.screenGraphics.drawImage(this.frameImages[1], x + 36, y + 17, 20);
        this.screenGraphics.drawImage(this.frameImages[2], x + 117, y + 4, 20);
        this.screenGraphics.drawImage(this.frameImages[3], x + 123, y + 17, 20);
        this.screenGraphics.drawImage(this.frameImages[6], x + 4, y + 5, 20);
        this.screenGraphics.drawImage(this.frameImages[6], x + 166 - 9, y + 5, 20);
        this.screenGraphics.drawImage(image, screenWidth / 2, y + 6, 17);
    }

    /**
     * code is (worldIndex + 1) × 100 + mapIndex, so code / 100 − 1 gives worldIndex back. Returns 1 for
     * each world's listed area range, 2 for its second range, and 0 otherwise. Example: worldIndex 4,
     * mapIndex 17 gives 517, world 4, area 17, which returns 1.
     */
    public static int mapTier(int code) {
        int world = code / 100 - 1;
        int area = code % 100;
        // Example: world 0, area 18 returns 1, and world 0, area 22 falls through to return 2.
        if (world == 0) {
            if (area >= 17 && area <= 19) {
                return 1;
            }
            if (area < 20 || area > 24) {
                return 0;
            }
        } else if (world == 1) {
            // Worlds 1, 6 and 8 have no tier-2 range, so any area outside their tier-1 range gives
            // 0.
            if (area >= 18 && area <= 21) {
                return 1;
            }
            return 0;
        } else if (world == 2) {
            if (area >= 14 && area <= 16) {
                return 1;
            }
            if (area < 17 || area > 21) {
                return 0;
            }
        } else if (world == 3) {
            if (area >= 16 && area <= 19) {
                return 1;
            }
            if (area < 20 || area > 27) {
                return 0;
            }
        } else if (world == 4) {
            if (area >= 15 && area <= 17) {
                return 1;
            }
            if (area < 18 || area > 27) {
                return 0;
            }
        } else if (world == 5) {
            if (area >= 17 && area <= 19) {
                return 1;
            }
            if (area < 20 || area > 29) {
                return 0;
            }
        } else if (world == 6) {
            if (area >= 22 && area <= 23) {
                return 1;
            }
            return 0;
        } else if (world == 7) {
            if (area >= 19 && area <= 22) {
                return 1;
            }
            if (area < 23 || area > 34) {
                return 0;
            }
        } else if (world == 8) {
            if (area >= 17 && area <= 19) {
                return 1;
            }
            return 0;
        } else if (world != 9) {
            return 0;
        } else {
            // World 9 gives tier 2 for areas 4, 9 and 14 as well as the range 17 to 43.
            if (area >= 15 && area <= 16) {
                return 1;
            }
            if (area != 4 && area != 9 && area != 14 && (area < 17 || area > 43)) {
                return 0;
            }
        }
        return 2;
    }

    /**
     * The arrays are allocated on the first call and reused afterwards, but bag and questList are
     * replaced on every call. The sizes here must match the offsets in saveFullState and
     * loadFullState.
     */
    public final void resetGameState() {
        GameState.revived = 0;
        GameState.playerSpriteBase = 0;
        GameState.weaponType = 0;
        GameState.mapTier = 0;
        GameState.worldIndex = 0;
        GameState.mapIndex = 0;
        GameState.currentSkill = -1;
        GameState.effectSlotCount = 0;
        // 314 has the same hundreds-plus-area form as the map codes that mapTier decodes.
        GameState.savePointMap = 314;
        for (int i = 0; i < 4; i++) {
            GameState.effectSlotFrames[i] = 0;
            GameState.effectSlotDone[i] = 0;
            GameState.effectSlotLengths[i] = 0;
        }
        for (int i = 0; i < 13; i++) {
            GameState.skillRecordPart1[i] = -1;
        }
        if (GameState.skillRecordPart2 == null) {
            GameState.skillRecordPart2 = new short[6];
        }
        if (GameState.savedSkillSlots == null) {
            GameState.savedSkillSlots = new short[6];
        }
        for (int i = 0; i < 6; i++) {
            GameState.skillRecordPart2[i] = -1;
            GameState.savedSkillSlots[i] = -1;
        }
        for (int i = 0; i < 6; i++) {
            GameState.playerStats[i] = 5;
        }
        for (int i = 6; i < 12; i++) {
            GameState.playerStats[i] = 0;
        }
        GameState.playerStats[12] = -1;
        GameState.hp[1] = 75;
        GameState.hp[0] = 75;
        GameState.mp[1] = 40;
        GameState.mp[0] = 40;
        GameState.bagPages = 0;
        GameState.playerLevel = 1;
        GameState.experience[0] = 0;
        GameState.experience[1] = 100;
        GameState.score_ble[0] = 0;
        GameState.score_ble[1] = 1000;
        if (GameState.equipped == null) {
            GameState.equipped = new short[16];
        }
        for (int i = 0; i < 16; i++) {
            GameState.equipped[i] = -1;
        }
        if (GameState.shortcuts == null) {
            GameState.shortcuts = new short[2][8];
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 8; j++) {
                GameState.shortcuts[i][j] = -1;
            }
        }
        if (GameState.NextList == null) {
            GameState.NextList = new short[16];
        }
        for (int i = 0; i < 16; i++) {
            GameState.NextList[i] = -1;
        }
        if (GameState.NSDispl == null) {
            GameState.NSDispl = new short[18];
        }
        for (int i = 0; i < 18; i++) {
            GameState.NSDispl[i] = -1;
        }
        GameState.speedVal = 3;
        if (GameState.skillLevels == null) {
            GameState.skillLevels = new short[3][18];
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 18; j++) {
                GameState.skillLevels[i][j] = 0;
            }
        }
        if (GameState.BkBuffer == null) {
            GameState.BkBuffer = new short[2][18];
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 18; j++) {
                GameState.BkBuffer[i][j] = 0;
            }
        }
        // The four bag Vectors are always replaced together, so they start at the same length.
        GameState.bag = null;
        GameState.bag = new Vector[4];
        for (int i = 0; i < 4; i++) {
            GameState.bag[i] = new Vector();
        }
        GameState.npcIndex = -1;
        GameState.gold = 0;
        GameState.blockY1 = 0;
        GameState.dropActor = -1;
        GameState.shopPrices = null;
        GameState.shopLevels = null;
        GameState.data2 = null;
        GameState.frameTable = null;
        GameState.actorCounts = null;
        GameState.actorKinds = null;
        GameState.data10 = null;
        GameState.questStates = null;
        GameState.data6 = null;
        GameState.storyFlags = null;
        GameState.actorInfo = null;
        GameState.tileMap = null;
        GameState.questRequirements = null;
        // A fresh story-flag array every time means flags from a slot loaded earlier cannot carry
        // over.
        GameState.storyFlags = new short[789];
        GameState.data6 = new short[16];
        GameState.questStates = new short[8];
        GameState.data10 = new short[8];
        GameState.questRequirements = new short[8][9];
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 9; j++) {
                GameState.questRequirements[i][j] = -1;
            }
        }
        GameState.questList = new Vector();
        GameState.targetActors[0] = -1;
        GameState.targetActors[1] = -1;
        GameState.first = -1;
        GameState.selection = -1;
        GameState.tutorialDone = 0;
        this.abortPending = false;
        this.optionsChanged = false;
        this.isFinished = false;
        this.bossFightOn = false;
        this.mapJustEntered = false;
        this.hasPendingAction = false;
        this.loadingActive = false;
        this.pauseRequested = false;
        this.playStarted = true;
        this.savedTileStart[1] = 0;
        this.savedTileStart[0] = 0;
        this.savedBasePos[1] = -1;
        this.savedBasePos[0] = -1;
        this.savedPlayerPos[1] = -1;
        this.savedPlayerPos[0] = -1;
        this.selectedSlot = -1;
        this.tickCount = 0;
        this.activeSkill = -1;
        this.skillSlots = null;
        this.skillSlots = new short[6];
        for (int i = 0; i < 6; i++) {
            this.skillSlots[i] = -1;
        }
        this.activeSlotA = -1;
        this.activeSlotB = -1;
        this.frameCounter = 0;
    }

    /**
     * Puts the player on world 4, map 17 with a fixed, advanced character, then chooses the screen
     * from that map's tier. It writes into the GameState arrays without allocating them, so
     * resetGameState must run first, as the title's new-game step does. Level, stats, hp, mp and
     * blockY1 are set twice, and the later values (level 50, stats 550) are the ones that stay.
     */
    public final void startNewGame() {
        this.selectedSaveSlot = this.slotCursor;
        this.lastSaveSlot = this.selectedSaveSlot;
        this.savedBasePos[0] = -105;
        this.savedBasePos[1] = -145;
        this.savedTileStart[0] = 4;
        this.savedTileStart[1] = 5;
        this.savedPlayerPos[0] = 124;
        this.savedPlayerPos[1] = 164;
        this.selectedSlot = 0;
        GameState.mapIndex = 17;
        GameState.worldIndex = 4;
        GameState.savePointMap = 517;
        for (int i = 0; i < 6; i++) {
            GameState.playerStats[i] = 534;
        }
        GameState.playerStats[6] = 4;
        GameState.playerStats[7] = 2;
        GameState.playerStats[8] = 8;
        GameState.playerStats[9] = 2;
        GameState.playerStats[10] = 3;
        GameState.playerStats[11] = 4;
        GameState.playerStats[12] = -5;
        GameState.hp[0] = 8055;
        GameState.hp[1] = 8055;
        GameState.mp[0] = 4288;
        GameState.mp[1] = 4288;
        GameState.bagPages = 3;
        GameState.playerLevel = 48;
        GameState.experience[0] = 1885;
        GameState.experience[1] = 70458;
        GameState.score_ble[0] = 10416;
        GameState.score_ble[1] = 28500;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 8; j++) {
                GameState.shortcuts[i][j] = -1;
            }
        }
        for (int i = 0; i < 16; i++) {
            GameState.NextList[i] = -1;
        }
        for (int i = 0; i < 18; i++) {
            GameState.NSDispl[i] = -1;
        }
        GameState.speedVal = 3;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 18; j++) {
                GameState.skillLevels[i][j] = 0;
            }
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 18; j++) {
                GameState.BkBuffer[i][j] = 0;
            }
        }
        GameState.gold = 0;
        GameState.blockY1 = 48;
        // Story flags 0 to 330 are set to 2 and the rest cleared, and then the listed later flags
        // are set to 2 one by one.
        for (int i = 0; i < 331; i++) {
            GameState.storyFlags[i] = 2;
        }
        for (int i = 331; i < 789; i++) {
            GameState.storyFlags[i] = 0;
        }
        GameState.storyFlags[387] = 2;
        GameState.storyFlags[352] = 2;
        GameState.storyFlags[369] = 2;
        GameState.storyFlags[481] = 2;
        GameState.storyFlags[358] = 2;
        GameState.storyFlags[359] = 2;
        GameState.storyFlags[360] = 2;
        GameState.storyFlags[362] = 2;
        GameState.storyFlags[363] = 2;
        GameState.storyFlags[364] = 2;
        GameState.storyFlags[365] = 2;
        GameState.storyFlags[366] = 2;
        GameState.storyFlags[367] = 2;
        GameState.storyFlags[368] = 2;
        GameState.storyFlags[370] = 2;
        GameState.storyFlags[371] = 2;
        GameState.storyFlags[374] = 2;
        GameState.storyFlags[402] = 2;
        GameState.storyFlags[454] = 2;
        GameState.storyFlags[440] = 2;
        GameState.storyFlags[441] = 2;
        GameState.storyFlags[536] = 2;
        GameState.storyFlags[545] = 2;
        GameState.storyFlags[546] = 2;
        GameState.storyFlags[551] = 2;
        GameState.storyFlags[552] = 2;
        for (int i = 0; i < 16; i++) {
            GameState.data6[i] = 0;
        }
        for (int i = 0; i < 8; i++) {
            GameState.questStates[i] = 0;
        }
        GameState.data10[0] = 9119;
        GameState.data10[1] = 9104;
        GameState.data10[2] = 9101;
        GameState.data10[3] = 9104;
        GameState.data10[4] = 9105;
        GameState.data10[5] = 9093;
        GameState.data10[6] = 9093;
        GameState.data10[7] = 9103;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 9; j++) {
                GameState.questRequirements[i][j] = -1;
            }
        }
        GameState.first = -1;
        GameState.selection = -1;
        GameState.tutorialDone = 1;
        // Skill 11 starts at level 4 and skill 6 at level 10, and the two are placed in shortcut
        // slots 0 and 3.
        GameState.skillLevels[0][11] = 4;
        GameState.skillLevels[0][6] = 10;
        GameState.shortcuts[0][0] = 11;
        GameState.shortcuts[0][3] = 6;
        GameState.playerLevel = 50;
        for (int i = 0; i < 6; i++) {
            GameState.playerStats[i] = 550;
        }
        GameState.mp[0] = 4300;
        GameState.mp[1] = 4300;
        GameState.hp[0] = 8100;
        GameState.hp[1] = 8100;
        GameState.blockY1 = 50;
        GameState.first = -1;
        GameState.selection = -1;
        GameState.tutorialDone = 1;
        this.mapJustEntered = true;
        this.pauseRequested = false;
        this.startTime = System.currentTimeMillis();
        this.activeSkill = -1;
        GameState.mapTier = 0;
        // Example: the new game sets worldIndex 4 and mapIndex 17, which gives code 517, tier 1, and so
        // screen 7.
        GameState.mapTier = (short) mapTier((GameState.worldIndex + 1) * 100 + GameState.mapIndex);
        this.audio.stop();
        if (GameState.mapTier == 1) {
            setScreen(7);
            return;
        }
        setScreen(6);
    }

    public final void loadMapNames() {
        this.textLines = new String[3];
        for (int i = 0; i < 2; i++) {
            if (this.savedSlots[i << 1] != -1) {
                setTextLine(readTextLine(new StringBuffer().append("/data/map/a").append(this.savedSlots[(i << 1) + 1] / 100).append("/map_name.txt").toString(), this.savedSlots[(i << 1) + 1] % 100), i);
            }
        }
    }

    /**
     * Adds this session's elapsed time to the time stored for lastSaveSlot and writes the sum into
     * slot. A slot of -1 is treated as 0. Example: a stored 1:59:50 plus 75 seconds gives seconds
     * 65 → 5 with carry 1, minutes 59 + 1 + 1 = 61 → 1 with carry 1, and hours 2, so 2:01:05.
     */
    public final void updatePlayTime(int slot) {
        long seconds = (this.endTime - this.startTime) / 1000L;
        int hours = (int) (seconds / 3600L);
        int rest = (int) (seconds % 3600L);
        int minutes = rest / 60;
        int secs = rest % 60;
        if (slot == -1) {
            slot = 0;
        }
        int oldHours = this.savedTimes[this.lastSaveSlot][0];
        int oldMinutes = this.savedTimes[this.lastSaveSlot][1];
        int oldSeconds = this.savedTimes[this.lastSaveSlot][2];
        // From here on the target slot is the base for the next update, so saving into another
        // slot carries the total time over to it.
        this.lastSaveSlot = slot;
        int minuteCarry;
        if (oldSeconds + secs < 60) {
            this.savedTimes[slot][2] = oldSeconds + secs;
            minuteCarry = 0;
        } else {
            this.savedTimes[slot][2] = (oldSeconds + secs) % 60;
            minuteCarry = (oldSeconds + secs) / 60;
        }
        int hourCarry;
        if (oldMinutes + minutes + minuteCarry < 60) {
            this.savedTimes[slot][1] = oldMinutes + minutes + minuteCarry;
            hourCarry = 0;
        } else {
            this.savedTimes[slot][1] = (oldMinutes + minutes + minuteCarry) % 60;
            hourCarry = (oldMinutes + minutes + minuteCarry) / 60;
        }
        this.savedTimes[slot][0] = oldHours + hours + hourCarry;
    }

    /**
     * Writes both bookkeeping records: the four slot ints, then the six time ints. Callers update
     * savedSlots and savedTimes first.
     */
    public final void saveTimes() {
        this.saveBuffer = new int[4];
        for (int i = 0; i < 4; i++) {
            this.saveBuffer[i] = this.savedSlots[i];
        }
        writeRecord(4, "DF2_saveExist");
        this.saveBuffer = null;
        this.saveBuffer = new int[6];
        for (int slot = 0; slot < 2; slot++) {
            for (int part = 0; part < 3; part++) {
                this.saveBuffer[slot * 3 + part] = this.savedTimes[slot][part];
            }
        }
        writeRecord(6, "DF2_saveTime");
        this.saveBuffer = null;
    }

    /**
     * Eight ints in the order setScreen(1) reads them back.
     */
    public final void saveOptions() {
        this.saveBuffer = new int[8];
        this.saveBuffer[0] = this.speedLevel;
        this.saveBuffer[1] = this.volumeLevel;
        this.saveBuffer[2] = this.vibrationLevel;
        this.saveBuffer[3] = this.soundMode;
        this.saveBuffer[4] = this.autoPickup;
        this.saveBuffer[5] = this.shopNoticeShown;
        this.saveBuffer[6] = this.extraOption;
        this.saveBuffer[7] = 0;
        writeRecord(8, "DF2_Option");
        this.saveBuffer = null;
    }

    /**
     * Writes 30 ints: 0–12 tile codes, 13–18 piece types, 19–24 piece rotations (-1 when the array
     * is null), then skill, slotA, slotB, bossForm and the combo flag as 1 or 0.
     */
    public final void saveSkillState(int slot, int skill, int slotA, int slotB) {
        this.saveBuffer = new int[30];
        for (int i = 0; i < 13; i++) {
            this.saveBuffer[i] = GameState.skillRecordPart1[i];
        }
        if (GameState.skillRecordPart2 == null) {
            for (int i = 0; i < 6; i++) {
                this.saveBuffer[i + 13] = -1;
            }
        } else {
            for (int i = 0; i < 6; i++) {
                this.saveBuffer[i + 13] = GameState.skillRecordPart2[i];
            }
        }
        // The rotations are saved from GameState.savedSkillSlots, while handleLoadSlotKey restores
        // ints 19 to 24 into skillSlots.
        if (GameState.savedSkillSlots == null) {
            for (int i = 0; i < 6; i++) {
                this.saveBuffer[i + 19] = -1;
            }
        } else {
            for (int i = 0; i < 6; i++) {
                this.saveBuffer[i + 19] = GameState.savedSkillSlots[i];
            }
        }
        this.saveBuffer[25] = skill;
        this.saveBuffer[26] = slotA;
        this.saveBuffer[27] = slotB;
        this.saveBuffer[28] = this.bossForm;
        if (this.bossFightOn) {
            this.saveBuffer[29] = 1;
        } else {
            this.saveBuffer[29] = 0;
        }
        // One skill record per slot, named by appending the slot number.
        writeRecord(30, new StringBuffer().append("DF2_skill").append(slot).toString());
        this.saveBuffer = null;
    }

    /**
     * Writes one save slot as 1350 ints. Offsets: 0–6 positions and slot code, 7–11 scalars, 12–24
     * player stats, 25–34 hp, mp, bag pages, level and experience, 35–50 worn pieces, 51–66
     * shortcuts, 67–100 two more tables, 101 one more scalar, 102–155 skill levels, 156–191 one
     * more table, 192–193 gold and one more value, 194–982 story flags, 983–1014 quest states and
     * two tables, 1015–1086 quest requirements, 1087–1338 bag rows, 1339–1346 quests, 1347–1349
     * trailing values. loadFullState must use the same offsets.
     */
    public final void saveFullState(short[] basePos, short[] tileStart, short[] playerPos, short slotCode, int slot) {
        this.saveBuffer = new int[1350];
        // The three position pairs come from the caller rather than from the saved fields, so the
        // current scene's positions are what get stored.
        this.saveBuffer[0] = basePos[0];
        this.saveBuffer[1] = basePos[1];
        this.saveBuffer[2] = tileStart[0];
        this.saveBuffer[3] = tileStart[1];
        this.saveBuffer[4] = playerPos[0];
        this.saveBuffer[5] = playerPos[1];
        this.saveBuffer[6] = slotCode;
        this.saveBuffer[7] = GameState.mapIndex;
        this.saveBuffer[8] = GameState.worldIndex;
        this.saveBuffer[9] = GameState.savePointMap;
        this.saveBuffer[10] = GameState.weaponType;
        this.saveBuffer[11] = GameState.playerSpriteBase;
        for (int i = 0; i < 13; i++) {
            this.saveBuffer[i + 12] = GameState.playerStats[i];
        }
        this.saveBuffer[25] = GameState.hp[0];
        this.saveBuffer[26] = GameState.hp[1];
        this.saveBuffer[27] = GameState.mp[0];
        this.saveBuffer[28] = GameState.mp[1];
        this.saveBuffer[29] = GameState.bagPages;
        this.saveBuffer[30] = GameState.playerLevel;
        this.saveBuffer[31] = GameState.experience[0];
        this.saveBuffer[32] = GameState.experience[1];
        this.saveBuffer[33] = GameState.score_ble[0];
        this.saveBuffer[34] = GameState.score_ble[1];
        for (int i = 0; i < 16; i++) {
            this.saveBuffer[i + 35] = GameState.equipped[i];
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 8; j++) {
                // Example: shortcuts[1][3] lands at 51 + 8 + 3 = 62.
                this.saveBuffer[51 + (i << 3) + j] = GameState.shortcuts[i][j];
            }
        }
        for (int i = 0; i < 16; i++) {
            this.saveBuffer[i + 67] = GameState.NextList[i];
        }
        for (int i = 0; i < 18; i++) {
            this.saveBuffer[i + 83] = GameState.NSDispl[i];
        }
        this.saveBuffer[101] = GameState.speedVal;
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 18; j++) {
                // Example: skillLevels[2][5] lands at 102 + 36 + 5 = 143.
                this.saveBuffer[102 + i * 18 + j] = GameState.skillLevels[i][j];
            }
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 18; j++) {
                this.saveBuffer[156 + i * 18 + j] = GameState.BkBuffer[i][j];
            }
        }
        this.saveBuffer[192] = GameState.gold;
        this.saveBuffer[193] = GameState.blockY1;
        for (int i = 0; i < 789; i++) {
            // 789 flags fill ints 194 to 982, ending just before the quest block at 983.
            this.saveBuffer[i + 194] = GameState.storyFlags[i];
        }
        for (int i = 0; i < 16; i++) {
            this.saveBuffer[i + 983] = GameState.data6[i];
        }
        for (int i = 0; i < 8; i++) {
            this.saveBuffer[i + 999] = GameState.questStates[i];
        }
        for (int i = 0; i < 8; i++) {
            this.saveBuffer[i + 1007] = GameState.data10[i];
        }
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 9; j++) {
                // Example: questRequirements[7][8] lands at 1015 + 63 + 8 = 1086, the last int
                // before the bag rows.
                this.saveBuffer[1015 + i * 9 + j] = GameState.questRequirements[i][j];
            }
        }
        // Holds at most 63 bag rows of four ints each, 252 ints from offset 1087. Further
        // rows are not saved. All four columns are read at each index, so they must have equal
        // length.
        int size = GameState.bag[0].size();
        for (int i = 0; i < 63; i++) {
            if (i < size) {
                // Row i uses ints 1087 + 4i to 1090 + 4i. Example: row 62 uses 1335 to 1338.
                this.saveBuffer[1087 + (i << 2)] = ((Integer) GameState.bag[0].elementAt(i)).intValue();
                this.saveBuffer[1088 + (i << 2)] = ((Integer) GameState.bag[1].elementAt(i)).intValue();
                this.saveBuffer[1089 + (i << 2)] = ((Integer) GameState.bag[2].elementAt(i)).intValue();
                this.saveBuffer[1090 + (i << 2)] = ((Integer) GameState.bag[3].elementAt(i)).intValue();
            } else {
                this.saveBuffer[1087 + (i << 2)] = -1;
                this.saveBuffer[1088 + (i << 2)] = -1;
                this.saveBuffer[1089 + (i << 2)] = -1;
                this.saveBuffer[1090 + (i << 2)] = -1;
            }
        }
        // Only the first 8 quests are saved. Unused places are filled with -1.
        int logSize = GameState.questList.size();
        for (int i = 0; i < 8; i++) {
            if (i < logSize) {
                this.saveBuffer[i + 1339] = ((Integer) GameState.questList.elementAt(i)).intValue();
            } else {
                this.saveBuffer[i + 1339] = -1;
            }
        }
        this.saveBuffer[1347] = GameState.first;
        this.saveBuffer[1348] = GameState.selection;
        this.saveBuffer[1349] = GameState.tutorialDone;
        // Each slot has its own record, named by appending the slot number.
        writeRecord(1350, new StringBuffer().append("DF2_data").append(slot).toString());
        this.saveBuffer = null;
    }

    /**
     * Expects resetGameState to have run. It relies on the arrays being allocated and on bag
     * and questList being empty, since entries are appended, not replaced. A missing record leaves
     * GameState untouched.
     */
    private void loadFullState(int slot) {
        readRecord(1350, new StringBuffer().append("DF2_data").append(slot).toString());
        if (this.saveBuffer != null) {
            // Most fields are cast back to short, so they round-trip only because they were saved
            // from short values. gold, hp, mp, the stats and the experience stay ints.
            this.savedBasePos[0] = (short) this.saveBuffer[0];
            this.savedBasePos[1] = (short) this.saveBuffer[1];
            this.savedTileStart[0] = (short) this.saveBuffer[2];
            this.savedTileStart[1] = (short) this.saveBuffer[3];
            this.savedPlayerPos[0] = (short) this.saveBuffer[4];
            this.savedPlayerPos[1] = (short) this.saveBuffer[5];
            this.selectedSlot = (short) this.saveBuffer[6];
            GameState.mapIndex = (short) this.saveBuffer[7];
            GameState.worldIndex = (short) this.saveBuffer[8];
            GameState.savePointMap = (short) this.saveBuffer[9];
            GameState.weaponType = (short) this.saveBuffer[10];
            GameState.playerSpriteBase = (short) this.saveBuffer[11];
            for (int i = 0; i < 13; i++) {
                GameState.playerStats[i] = this.saveBuffer[i + 12];
            }
            GameState.hp[0] = this.saveBuffer[25];
            GameState.hp[1] = this.saveBuffer[26];
            GameState.mp[0] = this.saveBuffer[27];
            GameState.mp[1] = this.saveBuffer[28];
            GameState.bagPages = this.saveBuffer[29];
            GameState.playerLevel = this.saveBuffer[30];
            GameState.experience[0] = this.saveBuffer[31];
            GameState.experience[1] = this.saveBuffer[32];
            GameState.score_ble[0] = this.saveBuffer[33];
            GameState.score_ble[1] = this.saveBuffer[34];
            for (int i = 0; i < 16; i++) {
                GameState.equipped[i] = (short) this.saveBuffer[i + 35];
            }
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 8; j++) {
                    GameState.shortcuts[i][j] = (short) this.saveBuffer[51 + (i << 3) + j];
                }
            }
            for (int i = 0; i < 16; i++) {
                GameState.NextList[i] = (short) this.saveBuffer[i + 67];
            }
            for (int i = 0; i < 18; i++) {
                GameState.NSDispl[i] = (short) this.saveBuffer[i + 83];
            }
            GameState.speedVal = (short) this.saveBuffer[101];
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 18; j++) {
                    GameState.skillLevels[i][j] = (short) this.saveBuffer[102 + i * 18 + j];
                }
            }
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 18; j++) {
                    GameState.BkBuffer[i][j] = (short) this.saveBuffer[156 + i * 18 + j];
                }
            }
            GameState.gold = this.saveBuffer[192];
            GameState.blockY1 = this.saveBuffer[193];
            for (int i = 0; i < 789; i++) {
                GameState.storyFlags[i] = (short) this.saveBuffer[i + 194];
            }
            for (int i = 0; i < 16; i++) {
                GameState.data6[i] = (short) this.saveBuffer[i + 983];
            }
            for (int i = 0; i < 8; i++) {
                GameState.questStates[i] = (short) this.saveBuffer[i + 999];
            }
            for (int i = 0; i < 8; i++) {
                GameState.data10[i] = (short) this.saveBuffer[i + 1007];
            }
            for (int i = 0; i < 8; i++) {
                for (int j = 0; j < 9; j++) {
                    GameState.questRequirements[i][j] = (short) this.saveBuffer[1015 + i * 9 + j];
                }
            }
            // A bag row whose first int is -1 is taken as empty and skipped. A real entry
            // starting with -1 in column 0 would not survive a save and load.
            for (int i = 0; i < 63; i++) {
                if (this.saveBuffer[1087 + (i << 2)] != -1) {
                    GameState.bag[0].addElement(new Integer(this.saveBuffer[1087 + (i << 2)]));
                    GameState.bag[1].addElement(new Integer(this.saveBuffer[1088 + (i << 2)]));
                    GameState.bag[2].addElement(new Integer(this.saveBuffer[1089 + (i << 2)]));
                    GameState.bag[3].addElement(new Integer(this.saveBuffer[1090 + (i << 2)]));
                }
            }
            for (int i = 0; i < 8; i++) {
                if (this.saveBuffer[i + 1339] != -1) {
                    GameState.questList.addElement(new Integer(this.saveBuffer[i + 1339]));
                }
            }
            GameState.first = (short) this.saveBuffer[1347];
            // selection is stored without a cast, unlike first and tutorialDone.
            GameState.selection = this.saveBuffer[1348];
            GameState.tutorialDone = (short) this.saveBuffer[1349];
            this.saveBuffer = null;
        }
    }

    /**
     * Three counters stored as a record. They stay 0 when the record does not exist.
     */
    public final void loadSendCounts() {
        readRecord(3, "sendCount.txt");
        this.sendCounts = new int[3];
        if (this.saveBuffer != null) {
            for (int i = 0; i < 3; i++) {
                this.sendCounts[i] = this.saveBuffer[i];
            }
            this.saveBuffer = null;
        }
    }

    public final void saveSendCounts() {
        this.saveBuffer = new int[3];
        for (int i = 0; i < 3; i++) {
            this.saveBuffer[i] = this.sendCounts[i];
        }
        writeRecord(3, "sendCount.txt");
        this.saveBuffer = null;
    }

    /**
     * Packs count ints from saveBuffer as big-endian bytes and overwrites record 1, or adds it
     * when the store is empty. Any exception is swallowed, so a failed write leaves the previous
     * record in place. count must not exceed saveBuffer's length.
     */
    private void writeRecord(int count, String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            byte[] data = new byte[count << 2];
            for (int i = 0; i < count; i++) {
                System.arraycopy(intToBytes(this.saveBuffer[i]), 0, data, i << 2, 4);
            }
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Opening with create true makes an empty store when none exists, and saveBuffer is then left
     * untouched. Only record 1 is read. A record shorter than count × 4 bytes throws part-way,
     * which leaves saveBuffer allocated with its remaining ints at 0.
     */
    private void readRecord(int count, String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream dataStream = new DataInputStream(byteStream);
                // available() on a ByteArrayInputStream gives the full record length, so one read
                // takes the whole record.
                byte[] readData = new byte[dataStream.available()];
                dataStream.read(readData, 0, dataStream.available());
                this.saveBuffer = new int[count];
                for (int i = 0; i < count; i++) {
                    byte[] segment = new byte[4];
                    System.arraycopy(readData, i << 2, segment, 0, 4);
                    this.saveBuffer[i] = bytesToInt(segment);
                }
                dataStream.close();
                byteStream.close();
            }
        } catch (Exception e) {
        } finally {
            try {
                // If opening failed, store is null and this close throws, which the empty catch
                // swallows.
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns line lineIndex, counting from 0, of a resource with CRLF line ends, or null when
     * that line is missing or the read fails. Only text ended by '\r' is returned, so a last line
     * without a line break is never found.
     */
    public final String readTextLine(String path, int lineIndex) {
        InputStream is = null;
        String result = null;
        try {
            is = getClass().getResourceAsStream(path);
            int fileSize = is.available();
            is.skip(3L); // skip BOM
            byte[] buf = new byte[fileSize - 3];
            is.read(buf);
            is.close();

            // [0]=line start, [1]=line length, [3]=lines seen
            int[] scan = {0, 1, 0, 0};
            // The length starts at 1 and resets to 0 at each '\r'. The following '\n' then counts
            // as 1, so each line's length is its text plus one, and the text is taken as length −
            // 1 bytes. Example: "ab\r\ncd\r" gives "ab" from offset 0 and "cd" from offset 4.
            for (int i = 0; i < buf.length; i++) {
                if (buf[i] == '\r') {
                    scan[3]++;
                    if (scan[3] - 1 == lineIndex) {
                        result = new String(buf, scan[0], scan[1] - 1, "UTF-8");
                    }
                    scan[0] += scan[1] + 1;
                    scan[1] = 0;
                } else {
                    scan[1]++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }
        // Prints each line read to standard output. readTextLineQuiet is the same without this
        // print.
        System.out.println(new StringBuffer().append("Str_1==").append(result).toString());
        return result;
    }

    public final String readTextLineQuiet(String path, int lineIndex) {
        InputStream is = null;
        String result = null;
        try {
            is = getClass().getResourceAsStream(path);
            int fileSize = is.available();
            is.skip(3L);
            byte[] buf = new byte[fileSize - 3];
            is.read(buf);
            is.close();

            // The same line scan as readTextLine, using plain locals in place of the scan array.
            int lineStart = 0;
            int lineLength = 1;
            int linesSeen = 0;
            for (int i = 0; i < buf.length; i++) {
                if (buf[i] == '\r') {
                    linesSeen++;
                    if (linesSeen - 1 == lineIndex) {
                        result = new String(buf, lineStart, lineLength - 1, "UTF-8");
                    }
                    lineStart += lineLength + 1;
                    lineLength = 0;
                } else {
                    lineLength++;
                }
            }
        } catch (Exception e) {
            // Prints the path on failure so that a missing resource can be identified.
            System.out.println(path);
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Wrap text into lines based on pixel width and line break markers.
     * Used by setTextArray and setTextArrayAt.
     */
    private static String[] wrapText(String text, int maxWidthPx) {
        Vector lines = new Vector();
        StringBuffer buf = new StringBuffer();
        int px = 0;

        // A width of 0 turns off width breaks, so only the break markers split the text.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Line break characters: \n, \, |
            if (c != '\n' && c != '\\' && c != '|') {
                // Start a new line when the current one is too wide (5px margin)
                if (px + 5 >= maxWidthPx && c != ' ' && maxWidthPx != 0) {
                    lines.addElement(buf.toString());
                    buf = new StringBuffer();
                    px = 0;
                }
                if (i == text.length() - 1) {
                    if (px != 0) {
                        buf.append(c);
                        lines.addElement(buf.toString());
                    }
                } else {
                    px += Font.getDefaultFont().charWidth(c);
                    buf.append(c);
                }
            } else {
                lines.addElement(buf.toString());
                buf = new StringBuffer();
                px = 0;
            }
        }
        // Text with no break yields its own string as the single line.
        if (lines.size() == 0) {
            lines.addElement(text);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public final void setTextArray(String text, int count, int target) {
        try {
            String[] strings = new String[count];
            // With count 1 the whole text is kept as one entry. For any other count the array from
            // wrapText replaces it, so count only decides the wrap width: 0 for 31 and 160 pixels
            // otherwise.
            if (count != 1) {
                if (count == 31) {
                    strings = wrapText(text, 0);
                } else {
                    strings = wrapText(text, 160);
                }
            } else {
                for (int i = 0; i < count; i++) {
                    strings[i] = text;
                }
            }
            // Targets: 0 is noticeTexts, 2 menuLabels, 3 textLines, and 101–104 take only the first
            // line. Target 1 and unknown targets store nothing.
            if (target == 0) {
                this.noticeTexts = null;
                this.noticeTexts = strings;
                return;
            }
            switch (target) {
                case 1:
                    return;
                case 2:
                    this.menuLabels = null;
                    this.menuLabels = strings;
                    return;
                case 3:
                    this.textLines = null;
                    this.textLines = strings;
                    return;
                case 101:
                    this.titleText = null;
                    this.titleText = strings[0];
                    return;
                case 102:
                    this.subtitleText = null;
                    this.subtitleText = strings[0];
                    return;
                case 103:
                    this.subtitleText = null;
                    this.subtitleText = strings[0].trim();
                    return;
                case 104:
                    this.footerText = null;
                    this.footerText = strings[0];
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * An index past textLines, or textLines being null, is ignored silently.
     */
    public final void setTextLine(String name, int index) {
        // Stores a single name without wrapping. loadMapNames uses it after allocating textLines.
        try {
            this.textLines[index] = name;
        } catch (Exception e) {
        }
    }

    /**
     * Wraps at 165 pixels. Targets 201, 204 and 207 write the first line into one index of an
     * array that must already exist, and 202 and 203 replace whole arrays. A null text or a bad
     * index is swallowed and leaves the targets unchanged.
     */
    public final void setTextArrayAt(String text, int count, int target, int index) {
        try {
            String[] strings = new String[count];
            if (count != 1) {
                strings = wrapText(text, 165);
            } else {
                for (int i = 0; i < count; i++) {
                    strings[i] = text;
                }
            }
            switch (target) {
                case 201:
                    this.labelTexts[index] = strings[0];
                    return;
                case 202:
                    this.detailTexts = null;
                    this.detailTexts = strings;
                    return;
                case 203:
                    this.detailTextsB = null;
                    this.detailTextsB = strings;
                    return;
                case 204:
                    this.shortNames[index] = strings[0].trim();
                    return;
                case 205:
                    this.extraText = null;
                    this.extraText = strings[0].trim();
                    return;
                case 207:
                    this.itemNames[index] = strings[0];
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads a whole resource into a byte array sized by available(). A missing resource returns
     * null, and callers then fail when they index the array.
     */
    private byte[] readResourceBytes(String path) {
        byte[] data = null;
        InputStream inputStream = null;
        try {
            inputStream = getClass().getResourceAsStream(path);
            data = new byte[inputStream.available()];
            inputStream.read(data);
            inputStream.close();
        } catch (Exception e) {
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * Parses brace groups such as "{1, 2}{3,4}" into rows [1,2] and [3,4]. A comma outside braces
     * is ignored. A parse error or an index past rows or columns stops the parse and returns what
     * was filled, with the remaining entries 0.
     */
    public final short[][] readShortMatrix(String path, int rows, int columns) {
        short[][] values = new short[rows][columns];
        try {
            byte[] data = readResourceBytes(path);
            int start = 0;
            int column = 0;
            int row = 0;
            boolean inside = false;
            for (int i = 0; i < data.length; i++) {
                switch (data[i]) {
                    case 44: // ','
                        if (inside) {
                            values[row][column] = Short.parseShort(new String(data, start, i - start).trim());
                            column++;
                            start = i + 1;
                        }
                        break;
                    case 123: // '{'
                        inside = true;
                        start = i + 1;
                        column = 0;
                        break;
                    case 125: // '}'
                        values[row][column] = Short.parseShort(new String(data, start, i - start).trim());
                        inside = false;
                        row++;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
        return values;
    }

    /**
     * Returns the values of brace group wantedRow. With 999, every group writes into the same
     * array in turn, so each column ends up holding the value from the last group that had it.
     */
    public final short[] readShortRow(String path, int count, int wantedRow) {
        short[] values = new short[count];
        try {
            byte[] data = readResourceBytes(path);
            int start = 0;
            int column = 0;
            int row = 0;
            boolean inside = false;
            for (int i = 0; i < data.length; i++) {
                boolean matches = false;
                if (wantedRow == 999 || wantedRow == row) {
                    matches = true;
                }
                switch (data[i]) {
                    case 44: // ','
                        // For the wanted row, a comma outside braces is skipped without counting a
                        // column. For other rows the column count still moves on, but '{' resets
                        // it before it matters.
                        if (matches) {
                            if (!inside) {
                                break;
                            }
                            values[column] = Short.parseShort(new String(data, start, i - start).trim());
                        }
                        column++;
                        start = i + 1;
                        break;
                    case 123: // '{'
                        inside = true;
                        start = i + 1;
                        column = 0;
                        break;
                    case 125: // '}'
                        if (matches) {
                            values[column] = Short.parseShort(new String(data, start, i - start).trim());
                        }
                        inside = false;
                        row++;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
        return values;
    }

    /**
     * Same parser as readShortRow, but for ints. recolorPalette uses it to read the source and
     * target colour rows.
     */
    public final int[] readIntRow(String path, int count, int wantedRow) {
        int[] values = new int[count];
        try {
            byte[] data = readResourceBytes(path);
            int start = 0;
            int column = 0;
            int row = 0;
            boolean inside = false;
            for (int i = 0; i < data.length; i++) {
                boolean matches = false;
                if (wantedRow == 999 || wantedRow == row) {
                    matches = true;
                }
                switch (data[i]) {
                    case 44: // ','
                        if (matches) {
                            if (!inside) {
                                break;
                            }
                            values[column] = Integer.parseInt(new String(data, start, i - start).trim());
                        }
                        column++;
                        start = i + 1;
                        break;
                    case 123: // '{'
                        inside = true;
                        start = i + 1;
                        column = 0;
                        break;
                    case 125: // '}'
                        if (matches) {
                            values[column] = Integer.parseInt(new String(data, start, i - start).trim());
                        }
                        inside = false;
                        row++;
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }
        return values;
    }

    /**
     * Builds the 256-entry table for the reflected CRC-32 polynomial. It must exist before
     * mirrorPngRows or writePaletteColors runs. releaseCrcTable frees it, and a later CRC then
     * throws until the table is rebuilt.
     */
    public final void buildCrcTable() {
        this.crcTable = new int[256];
        for (int i = 0; i < 256; i++) {
            int value = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) == 1) {
                    // >>> binds tighter than ^, so the shifted value is XORed with the polynomial.
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            this.crcTable[i] = value;
        }
    }

    public final void releaseCrcTable() {
        this.crcTable = null;
    }

    /**
     * Mirrors every pixel row of an uncompressed (stored) 8-bit PNG and
     * recomputes the Adler-32 and IDAT CRC-32 checksums.
     */
    private byte[] mirrorPngRows(byte[] pngData, int unused, boolean reverse) {
        // Width and height are read from the IHDR data at bytes 16 to 23, big-endian.
        int width = bytesToInt(new byte[]{pngData[16], pngData[17], pngData[18], pngData[19]});
        int height = bytesToInt(new byte[]{pngData[20], pngData[21], pngData[22], pngData[23]});

        // Find first IDAT chunk: scan for ASCII "IDAT" (0x49 0x44 0x41 0x54)
        int idatStart = -1;
        // The search for the IDAT chunk starts at byte 48, past the header and the start of the
        // palette.
        for (int i = 48; i < pngData.length; i++) {
            if (pngData[i] == 73 && pngData[i + 1] == 68
                    && pngData[i + 2] == 65 && pngData[i + 3] == 84) {
                idatStart = i - 4; // chunk length field precedes "IDAT"
                break;
            }
        }
        int idatLen = bytesToInt(new byte[]{
            pngData[idatStart], pngData[idatStart + 1],
            pngData[idatStart + 2], pngData[idatStart + 3]
        });
        // length + type (8) + zlib header (2) + stored block header (5)
        int dataOffset = idatStart + 15;
        // The payload minus 2 zlib header bytes, 5 stored-block header bytes and 4 Adler bytes
        // leaves the raw row data.
        int dataLen = idatLen - 11;

        byte[] patched = new byte[pngData.length];
        System.arraycopy(pngData, 0, patched, 0, patched.length);
        int rowSize = width + 1; // width pixels + 1 filter byte per row
        for (int row = 0; row < height; row++) {
            // Each row is one filter byte followed by width pixel bytes, read from the unchanged
            // source. Example: width 4 puts source pixel 3 at column 0 and pixel 0 at column 3.
            int rowStart = dataOffset + 1 + row * rowSize; // +1 skips filter byte
            for (int col = 0; col < width; col++) {
                patched[rowStart + col] = pngData[rowStart + width - col - 1];
            }
        }

        // Recompute Adler-32 checksum for the uncompressed data
        int s1 = 1;
        int s2 = 0;
        for (int i = idatStart + 15; i < idatStart + 15 + idatLen - 11; i++) {
            s1 += patched[i];
            s2 += s1;
            s1 %= 65521;
            s2 %= 65521;
        }
        // Adler-32 packs the two running sums as s2 in the high 16 bits and s1 in the low 16 bits.
        // Both sums are kept below 65521 on every byte, so the shift cannot overflow.
        // idatStart + idatLen + 4 equals dataOffset + dataLen. The Adler trailer therefore lands
        // directly after the mirrored pixel data, in the last 4 bytes of the IDAT payload.
        System.arraycopy(intToBytes(s2 << 16 | s1), 0, patched, idatStart + idatLen + 4, 4);

        // Recompute IDAT chunk CRC-32
        // The chunk CRC covers the type and data, which is idatLen + 4 bytes starting at the type
        // field. It is stored right after the payload, at idatStart + 8 + idatLen. buildCrcTable
        // must have run first, or computeCrc throws on a null table.
        System.arraycopy(computeCrc(patched, idatStart + 4, idatLen + 4), 0, patched, dataOffset + dataLen + 4, 4);

        return patched;
    }

    /**
     * The standard table-driven CRC-32: start from all ones, take one byte per step, and invert at
     * the end. Returns the four big-endian bytes that PNG stores.
     */
    private byte[] computeCrc(byte[] data, int offset, int length) {
        int crc = -1; // 0xFFFFFFFF
        for (int i = 0; i < length; i++) {
            crc = this.crcTable[(crc ^ data[i + offset]) & 0xff] ^ crc >>> 8;
        }
        return intToBytes(~crc);
    }

    /**
     * Big-endian, the byte order both PNG fields and the record layout use.
     */
    private static byte[] intToBytes(int value) {
        byte[] buffer = new byte[4];
        buffer[0] = (byte) (value >> 24);
        buffer[1] = (byte) (value >> 16);
        buffer[2] = (byte) (value >> 8);
        buffer[3] = (byte) value;
        return buffer;
    }

    /**
     * Each byte is masked after shifting, so sign extension from a negative byte does not spill
     * into the higher bytes.
     */
    private static int bytesToInt(byte[] bytes) {
        return (bytes[0] << 24 & -16777216) // 0xFF000000
                | (bytes[1] << 16 & 16711680)  // 0x00FF0000
                | (bytes[2] << 8 & 65280)      // 0x0000FF00
                | (bytes[3] & 255);
    }

    /**
     * Assumes the palette chunk directly follows a 13-byte IHDR. Byte 36 is the low byte of the
     * palette length, and colours start at byte 41. Example: a length of 48 gives 16 colours.
     */
    private int[] readPaletteColors(byte[] pngData) {
        int count = pngData[36] / 3;
        int[] colors = new int[count];
        for (int i = 0; i < count; i++) {
            colors[i] = bytesToInt(new byte[]{0, pngData[41 + i * 3], pngData[42 + i * 3], pngData[43 + i * 3]});
        }
        return colors;
    }

    /**
     * Overwrites the palette colours in pngData itself, recomputes the chunk CRC over the type and
     * data from byte 37, and returns the same array. When the colour count does not match, nothing
     * is written and null is returned.
     */
    private byte[] writePaletteColors(byte[] pngData, int[] newColors) {
        if (pngData[36] / 3 == newColors.length) {
            for (int i = 0; i < newColors.length; i++) {
                System.arraycopy(intToBytes(newColors[i]), 1, pngData, 41 + i * 3, 3);
            }
            int count = pngData[36] / 3;
            System.arraycopy(computeCrc(pngData, 37, 4 + count * 3), 0, pngData, 41 + count * 3, 4);
            return pngData;
        }
        return null;
    }

    /**
     * Loads line lineIndex through textLines as a temporary store, then splits it into wrappedLines
     * at '|' or '$' or when a line reaches maxBytes. Afterwards textLines is set to null, so
     * anything drawing textLines needs it reloaded.
     */
    public final void layoutScrollText(int lineIndex, String path, int unused) {
        setTextArray(readTextLineQuiet(path, lineIndex), 1, 3);
        // The available width is the screen width minus 120 pixels. A screen 120 pixels wide or
        // narrower turns off width breaks.
        int maxWidth = screenWidth - 120;
        String text = this.textLines[0].trim();
        if (cjkCharWidth == 0) {
            initCharWidth(-1);
        }
        Vector lines = new Vector();
        // maximum line length in bytes
        int maxBytes = maxWidth <= 0 ? 9999999 : maxWidth / cjkCharWidth << 1;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            boolean breakHere = false;
            if (i == text.length()) {
                breakHere = true;
            } else if (text.charAt(i) != '|' && text.charAt(i) != '$') {
                // The byte count comes from getBytes() with the platform's default encoding.
                if (text.substring(start, i).getBytes().length >= maxBytes) {
                    breakHere = true;
                }
            } else {
                breakHere = true;
            }
            if (breakHere) {
                // A marker that ended the previous line is left at the start of the next one and
                // is skipped here. Example: "ab|cd" gives "ab", then "cd" after the '|' is
                // dropped.
                char first = text.charAt(start);
                if (first == '|' || first == '$') {
                    start++;
                }
                lines.addElement(text.substring(start, i).trim());
                start = i;
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < lines.size(); i++) {
            result[i] = new String(new StringBuffer().append("").append((String) lines.elementAt(i)).toString());
        }
        this.scrollPage = 0;
        // scrollPageCount is the line count divided by two, rounded up. Example: 5 lines give 3.
        this.scrollPageCount = result.length / 2;
        if (result.length % 2 == 1) {
            this.scrollPageCount++;
        }
        this.wrappedLines = result;
        this.textLines = null;
    }

    /**
     * Measures one CJK character in the default font. The argument is not read.
     */
    private static void initCharWidth(int unused) {
        cjkCharWidth = Font.getDefaultFont().charWidth('强');
    }
}
