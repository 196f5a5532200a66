/*
 * Exercises the pause menu and the screens it leads to, using GameTestBase's key presses. tap
 * presses a key and waits two frames. pause waits for pauseRequested and page 1000. choose presses
 * down until the cursor reaches a row, then selects. save combines these with row 4, waits for the
 * notice page 990, and resumes. toTheTitle and openContinue reach the slot list. openContinue
 * asserts that the cursor starts on Continue, so it holds only after a save in the same JVM, and
 * each test that calls it saves first.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pause menu (-7 in play), the world map, the area map and help, saving into slot 0 and
 * Continue from the title, and -6 back to the title, in the village (map 517) and the field (513).
 */
public class PauseSaveTest extends GameTestBase {

    /** Presses a key and lets the command it queues run. */
    static void tap(int key) throws Exception {
        press(key);
        // Two frames let the queued command run before the caller reads any state.
        frames(2);
    }

    /** -7 in play: waits for the pause menu's first page. */
    static void pause(final GameMenu screen) throws Exception {
        tap(-7);
        waitFor("the pause menu", new Condition() {
            public boolean holds() {
                // Waits for both the pause flag and the pause menu's first page, 1000.
                return canvas.pauseRequested && screen.pausePage == 1000;
            }
        }, 5000);
    }

    /** Moves the pause menu's cursor down to `row` and takes it. */
    static void choose(GameMenu screen, int row) throws Exception {
        // Only down presses are used; the menu wraps past its last row, as the first test shows,
        // so any row can be reached this way.
        while (screen.confirmIndex != row) {
            tap(-2);
        }
        tap(-5);
    }

    /** Saves from the pause menu (row 4) and plays on. */
    static void save(final GameMenu screen) throws Exception {
        pause(screen);
        choose(screen, 4);
        waitFor("the save's notice", new Condition() {
            public boolean holds() {
                return screen.pausePage == 990;
            }
        }, 5000);
        // Select dismisses the notice, then -7 closes the pause menu, and the cleared flag
        // confirms play is back.
        tap(-5);
        tap(-7);
        assertFalse(canvas.pauseRequested);
    }

    /** -6 in play: waits for the title's menu. */
    static Object toTheTitle() throws Exception {
        tap(-6);
        waitFor("the title's menu", new Condition() {
            public boolean holds() throws Exception {
                Object title = get(canvas, "menuScreen");
                return getInt(canvas, "state") == 4 && title != null && getInt(title, "subState") == 3
                        && getInt(title, "state") == 999;
            }
        }, 10000);
        return get(canvas, "menuScreen");
    }

    /** From the title's menu, Continue (where the cursor starts once a slot is saved): the slot list. */
    static void openContinue(final Object title) throws Exception {
        // Once slot 0 holds a save, the title's cursor starts on Continue, row 1; select opens the
        // slot list, subState 21.
        assertEquals("the cursor starts on Continue", 1, getInt(title, "menuSelection"));
        tap(-5);
        waitFor("the slot list", new Condition() {
            public boolean holds() throws Exception {
                return getInt(title, "subState") == 21 && getInt(title, "state") == 999;
            }
        }, 5000);
    }

    @Test
    public void thePauseMenuHoldsPlayUntilResumed() throws Exception {
        EquipmentForgeScreen village = newGame();
        pause(village);
        // Down takes the cursor to row 1 and key 8 to row 2; two ups return it to 0, and key 2
        // wraps it to 5, so the menu has rows 0 to 5.
        tap(-2);
        tap(canvas.key8);
        assertEquals(2, village.confirmIndex);
        tap(-1);
        tap(-1);
        tap(canvas.key2);
        assertEquals("the cursor wraps to the last row", 5, village.confirmIndex);
        // Down from 5 wraps to 0, the resume row, which is checked below.
        tap(-2);
        int x = VillageWalkTest.mapX(village);
        // Right is held for four frames while paused and must leave the map x unchanged.
        hold(-4);
        frames(4);
        release(-4);
        frames(2);
        assertEquals("no walking while paused", x, VillageWalkTest.mapX(village));
        assertEquals(0, village.confirmIndex);
        tap(-5);
        assertFalse("resumed", canvas.pauseRequested);
        VillageWalkTest.walkUntilStopped(village, -4);
        assertTrue("the player walks again", VillageWalkTest.mapX(village) > x);
    }

    @Test
    public void worldMapAreaMapAndHelpOpenAndClose() throws Exception {
        final EquipmentForgeScreen village = newGame();
        pause(village);
        choose(village, 1);
        waitFor("the world map", new Condition() {
            public boolean holds() {
                return village.state == 140 && village.pendingCommand == 999;
            }
        }, 5000);
        assertFalse(canvas.pauseRequested);
        // areaInfo holds six values for the area shown, here row 17 of world 4.
        assertArrayEquals("row 17 of world 4's map: the village", new int[] {38, 88, 9, 25, 16, 18}, village.areaInfo);
        assertEquals(canvas.readTextLine("/data/map/a4/map_name.txt", 17), canvas.textLines[0]);
        // -4 moves to the area right of 17, which is 18; key 2 moves up to 10; 42, '*', steps to
        // world 5 at area 0, and the name line is re-read from that world's file.
        tap(-4);
        assertEquals("right of area 17", 18, village.shownArea);
        assertEquals(58, village.areaInfo[0]);
        tap(canvas.key2);
        assertEquals("up from area 18", 10, village.shownArea);
        tap(42);
        assertEquals("* turns to the next world", 5, village.shownWorld);
        assertEquals(0, village.shownArea);
        assertEquals(canvas.readTextLine("/data/map/a5/map_name.txt", 0), canvas.textLines[0]);
        framesRunClean(3);
        // -7 leaves the world map, back to play, with its images released.
        tap(-7);
        assertEquals(102, village.state);
        assertNull(village.worldMapImages);

        // Key 0 toggles the area map, state 141, on and off from play.
        tap(canvas.key0);
        assertEquals("0 in play: the area map", 141, village.state);
        framesRunClean(3);
        tap(canvas.key0);
        assertEquals(102, village.state);

        pause(village);
        choose(village, 3);
        waitFor("help", new Condition() {
            public boolean holds() {
                return village.state == 9;
            }
        }, 5000);
        framesRunClean(2);
        tap(-5);
        waitFor("play again", new Condition() {
            public boolean holds() {
                return village.state == 102 && village.pendingCommand == 999;
            }
        }, 5000);

        // '*' also opens the world map directly from play.
        tap(42);
        assertEquals("* in play: the world map", 140, village.state);
        tap(-7);
        assertEquals(102, village.state);
    }

    @Test
    public void aFieldSaveComesBackByContinue() throws Exception {
        GameMenu field = FieldMapTest.toTheField();
        VillageWalkTest.walkUntilStopped(field, -3);
        int x = VillageWalkTest.mapX(field);
        int y = VillageWalkTest.mapY(field);
        // Gold is set to 1234 before saving and to 0 afterwards, so 1234 after Continue shows the
        // value came from the save.
        GameState.gold = 1234;
        save(field);
        assertEquals("slot 0 in use", 1, canvas.savedSlots[0]);
        // The map is saved as 413, world 4 and area 13, while arriveAt names the same place 513,
        // since it adds one to the world before multiplying by 100.
        assertEquals("on area 13 of world 4", 413, canvas.savedSlots[1]);
        GameState.gold = 0;

        Object title = toTheTitle();
        openContinue(title);
        // Down moves to slot 1, which is empty, so select there leaves the title on the slot list;
        // up then returns to slot 0.
        tap(-2);
        assertEquals(1, canvas.slotCursor);
        tap(-5);
        frames(10);
        assertEquals("an empty slot loads nothing", 4, getInt(canvas, "state"));
        assertEquals(21, getInt(title, "subState"));
        tap(-1);
        tap(-5);
        // The map is rebuilt as a new BossScene at the saved x and y, with the saved gold and
        // restoringSave cleared.
        GameMenu again = FieldMapTest.arriveAt(513);
        assertTrue(again instanceof BossScene && again != field);
        assertEquals(x, VillageWalkTest.mapX(again));
        assertEquals(y, VillageWalkTest.mapY(again));
        assertEquals(1234, GameState.gold);
        assertFalse(canvas.restoringSave);
        framesRunClean(10);
    }

    @Test
    public void leftSoftKeyLeadsToTheTitleAndNewGameWorksAgain() throws Exception {
        EquipmentForgeScreen village = newGame();
        VillageWalkTest.walkUntilStopped(village, -4);
        int x = VillageWalkTest.mapX(village);
        save(village);

        openContinue(toTheTitle());
        // Going back to the title drops mapScreen, so the village loaded afterwards is a new
        // object.
        assertNull("the village is gone", get(canvas, "mapScreen"));
        tap(-5);
        GameMenu again = FieldMapTest.arriveAt(517);
        assertTrue(again instanceof EquipmentForgeScreen && again != village);
        assertEquals("the saved place in the village", x, VillageWalkTest.mapX(again));

        toTheTitle();
        EquipmentForgeScreen fresh = newGame();
        // A new game after a load still starts at the village's start, x 229, not at the saved
        // place.
        assertEquals("a new game starts at the village's start", 229, VillageWalkTest.mapX(fresh));
        framesRunClean(10);
    }
}
