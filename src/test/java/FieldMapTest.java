import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Leaving the village for the field and the field's maps: 517 (the village) -> 513 -> 512 -> 517,
 * 512's event square, a warp to 513 (513's warps to the boss map, see BossFightTest), and 512's
 * door shop, whose purchase comes with the tile wipe.
 */
public class FieldMapTest extends GameTestBase {

    /** Waits for the screen of map `code` to be loaded and take keys; returns it. */
    static GameMenu arriveAt(final int code) throws Exception {
        waitFor("map " + code, new Condition() {
            public boolean holds() throws Exception {
                GameMenu screen = screen();
                return screen != null && (GameState.worldIndex + 1) * 100 + GameState.mapIndex == code && screen.state == 102
                        && screen.pendingCommand == 999 && screen.keysEnabled;
            }
        }, 20000);
        return screen();
    }

    static GameMenu screen() throws Exception {
        return (GameMenu) get(canvas, getInt(canvas, "state") == 6 ? "battleScreen" : "mapScreen");
    }

    /** New game, then the village's exit in its top-right corner: the first field map, 513. */
    static GameMenu toTheField() throws Exception {
        EquipmentForgeScreen village = newGame();
        VillageWalkTest.walkUntilStopped(village, -4);
        VillageWalkTest.walkUntilStopped(village, -1);
        return arriveAt(513);
    }

    @Test
    public void theVillageExitLeadsToTheField() throws Exception {
        GameMenu field = toTheField();
        assertEquals(6, getInt(canvas, "state"));
        assertTrue(field instanceof BossScene);
        assertEquals("entered at the map's start", 360, VillageWalkTest.mapY(field));
        framesRunClean(30);
    }

    @Test
    public void fieldExitsLeadOnAndBackToTheVillage() throws Exception {
        GameMenu field = toTheField();
        VillageWalkTest.walkUntilStopped(field, -1);
        GameMenu next = arriveAt(512);
        assertTrue(next != field);
        VillageWalkTest.walkUntilStopped(next, -1);
        arriveAt(517);
        assertEquals(7, getInt(canvas, "state"));
        framesRunClean(10);
    }

    @Test
    public void theEventSquareFiresOnce() throws Exception {
        VillageWalkTest.walkUntilStopped(toTheField(), -1);
        GameMenu second = arriveAt(512);
        assertTrue("armed when the map loads", second.eventArmed);
        VillageWalkTest.walkUntilStopped(second, -4);
        GameMenu warped = arriveAt(513);
        assertFalse("fired and disarmed", second.eventArmed);
        VillageWalkTest.walkUntilStopped(warped, -1);
        assertTrue("armed again on the next visit", arriveAt(512).eventArmed);
    }

    @Test
    public void theDoorShopsWipeEndsAndPlayGoesOn() throws Exception {
        VillageWalkTest.walkUntilStopped(toTheField(), -1);
        final GameMenu second = arriveAt(512);
        VillageWalkTest.walkUntilStopped(second, -3);
        GameState.gold = 100;
        int rows = GameState.bag[0].size();
        press(-5);
        frames(2);
        assertEquals("the door shop's list", 8, second.state);
        press(-5);
        frames(2);
        assertEquals(157, second.state);
        press(-5);
        frames(2);
        assertEquals("小红药水 at 25", 75, GameState.gold);
        waitFor("the wipe's end", new Condition() {
            public boolean holds() {
                return second.state == 102;
            }
        }, 10000);
        assertEquals(rows + 1, GameState.bag[0].size());
        framesRunClean(5);
    }
}
