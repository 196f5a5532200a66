/*
 * Checks player movement, camera scrolling and talks on map 517 by holding keys on the live canvas
 * and reading the player's actor and the camera offset. mapX and mapY turn the player's screen
 * position into map coordinates by subtracting basePos, so asserts hold wherever the camera is.
 * walkUntilStopped is the shared movement helper, also used by the quest and shop tests; it
 * returns once three frames pass with no change.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Walking, the camera and talking in the village (map 517, 16 x 24 by 20 x 24 pixels), through
 * GameCanvas's own key code from a new game.
 */
public class VillageWalkTest extends GameTestBase {

    static int mapX(GameMenu screen) {
        // basePos is the camera offset, negative once scrolled: a screen x of 100 with basePos -60
        // is map x 160.
        return screen.actors[0].position[0] - screen.basePos[0];
    }

    static int mapY(GameMenu screen) {
        return screen.actors[0].position[1] - screen.basePos[1];
    }

    /** Holds a key until the player has stood still for three frames, then lets it go. */
    static void walkUntilStopped(GameMenu screen, int key) throws Exception {
        // Positions are compared across three frames; a player blocked by an edge, a cell or an
        // actor leaves them equal and ends the loop, and two frames after release let the stop
        // settle.
        hold(key);
        int x;
        int y;
        do {
            x = mapX(screen);
            y = mapY(screen);
            frames(3);
        } while (x != mapX(screen) || y != mapY(screen));
        release(key);
        frames(2);
    }

    @Test
    public void walksAndScrollsToTheMapEdges() throws Exception {
        EquipmentForgeScreen village = newGame();
        int screenX = village.actors[0].position[0];
        int baseX = village.basePos[0];
        // Right to the edge: basePos falls until mapBounds[1], and on the 16 × 24 = 384 px wide
        // map the player stops at 384 - 8 = 376. The number keys walk like the arrows, and the
        // other edges end at 20 × 24 - 8 = 472 or 8.
        walkUntilStopped(village, -4);
        assertTrue("the camera scrolled", village.basePos[0] < baseX);
        assertTrue("the player moved on the screen", village.actors[0].position[0] > screenX);
        assertEquals("the camera stops at the map's edge", village.mapBounds[1], village.basePos[0]);
        assertEquals("the player stops at the map's edge", 16 * 24 - 8, mapX(village));
        walkUntilStopped(village, canvas.key8);
        assertEquals(village.mapBounds[3], village.basePos[1]);
        assertEquals(20 * 24 - 8, mapY(village));
        walkUntilStopped(village, canvas.key4);
        assertEquals(0, village.basePos[0]);
        assertEquals(8, mapX(village));
        walkUntilStopped(village, canvas.key2);
        assertEquals(0, village.basePos[1]);
        assertEquals(8, mapY(village));
    }

    @Test
    public void anNpcOrABlockedCellStopsThePlayerNextToIt() throws Exception {
        EquipmentForgeScreen village = newGame();
        walkUntilStopped(village, -2);
        // Down from the start stops 16 px above the old man at y 405; a new game walking up stops
        // at 6 × 24 + 24 + 8 = 176, below the well's row.
        assertEquals("16 px above the old man at (229, 405)", 389, mapY(village));
        assertEquals(229, mapX(village));
        village = newGame();
        walkUntilStopped(village, -1);
        assertEquals("just below the well on row 6", 6 * 24 + 24 + 8, mapY(village));
    }

    @Test
    public void talksToTheNpcsAndWalksOn() throws Exception {
        final EquipmentForgeScreen village = newGame();
        assertEquals("the villager stands next to the start", 2, GameState.npcIndex);
        press(-5);
        waitFor("the villager's talk", new Condition() {
            public boolean holds() {
                return village.state == 134;
            }
        }, 5000);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < canvas.wrappedLines.length; i++) {
            text.append(canvas.wrappedLines[i]);
        }
        assertEquals(canvas.readTextLine("/data/quest_com_chat_0.txt", 2).trim(), text.toString());
        // scrollPageCount is read once; one select per page, stopping early if the talk ends, and
        // the last page returns to play at 102.
        int pages = canvas.scrollPageCount;
        for (int i = 0; i < pages && village.state == 134; i++) {
            press(-5);
            frames(2);
        }
        assertEquals("the last page ends the talk", 102, village.state);
        int x = mapX(village);
        walkUntilStopped(village, canvas.key6);
        assertTrue("the player walks again", mapX(village) > x);

        EquipmentForgeScreen again = newGame();
        walkUntilStopped(again, canvas.key8);
        // With no chat of his own, the old man's key5 opens state 114 with text from
        // quest_com_chat_13.txt, of which the first two characters are compared; a second key5
        // returns to play.
        assertEquals("the old man, who has no chat of his own", 3, GameState.npcIndex);
        press(canvas.key5);
        frames(2);
        assertEquals(114, again.state);
        assertEquals(canvas.readTextLine("/data/quest_com_chat_13.txt", 0).trim().substring(0, 2),
                canvas.wrappedLines[0].substring(0, 2));
        press(canvas.key5);
        frames(2);
        assertEquals(102, again.state);
    }

    @Test
    public void releasingTheKeyStopsTheWalk() throws Exception {
        final EquipmentForgeScreen village = newGame();
        final int x = mapX(village);
        hold(-4);
        waitFor("a step", new Condition() {
            public boolean holds() {
                return mapX(village) > x;
            }
        }, 5000);
        // While the key is held the action is 1002; within two frames of release it is 1001, and
        // three more frames leave x unchanged, so the walk does not run on.
        assertEquals(1002, village.actors[0].action);
        release(-4);
        frames(2);
        assertEquals(1001, village.actors[0].action);
        int stopped = mapX(village);
        frames(3);
        assertEquals(stopped, mapX(village));
    }
}
