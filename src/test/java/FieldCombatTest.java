import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Fighting on the first field map, 513: its monster at (340, 300) notices the player walking
 * to the map's right edge along the bottom row, chases it and attacks.
 */
public class FieldCombatTest extends GameTestBase {

    /** The first field map with its monster attacking the player at the right edge. */
    static GameMenu engaged() throws Exception {
        final GameMenu field = FieldMapTest.toTheField();
        VillageWalkTest.walkUntilStopped(field, -4);
        waitFor("the monster's attack", new Condition() {
            public boolean holds() {
                return GameState.StoreTemp[1] != -1 && field.actors[GameState.StoreTemp[1]].restart == 1005;
            }
        }, 20000);
        return field;
    }

    /** Attacks (select) until the monster attacking the player lies dead as a drop. */
    static GameConfig killTheAttacker(final GameMenu field) throws Exception {
        final GameConfig monster = field.actors[GameState.StoreTemp[1]];
        for (int i = 0; i < 40 && monster.hardDrop == 0; i++) {
            press(-5);
            frames(4);
        }
        waitFor("the drop", new Condition() {
            public boolean holds() {
                return monster.hardDrop == 2;
            }
        }, 5000);
        return monster;
    }

    /** Walks onto a drop lying next to the player: within 16 px on both axes. */
    static void stepOnto(final GameMenu field, final GameConfig drop) throws Exception {
        int dx = drop.boardSize[0] - field.actors[0].boardSize[0];
        int dy = drop.boardSize[1] - field.actors[0].boardSize[1];
        int key = Math.abs(dx) > 16 ? (dx < 0 ? -3 : -4) : (dy < 0 ? -1 : -2);
        hold(key);
        waitFor("the drop underfoot", new Condition() {
            public boolean holds() {
                return Math.abs(drop.boardSize[0] - field.actors[0].boardSize[0]) <= 16
                        && Math.abs(drop.boardSize[1] - field.actors[0].boardSize[1]) <= 16;
            }
        }, 5000);
        release(key);
        frames(2);
    }

    @Test
    public void aMonsterChasesThePlayerAndHitsIt() throws Exception {
        GameMenu field = engaged();
        final int hp = GameState.record1_2[0];
        GameConfig monster = field.actors[GameState.StoreTemp[1]];
        assertTrue("it came down to the player", monster.boardSize[1] - field.basePos[1] > 300);
        waitFor("a hit", new Condition() {
            public boolean holds() {
                return GameState.record1_2[0] < hp;
            }
        }, 10000);
    }

    @Test
    public void thePauseMenuHoldsTheMonstersUntilResumed() throws Exception {
        final GameMenu field = engaged();
        final GameConfig monster = field.actors[GameState.StoreTemp[1]];
        PauseSaveTest.pause(field);
        final int hp = GameState.record1_2[0];
        int x = monster.boardSize[0];
        int y = monster.boardSize[1];
        frames(80);
        assertEquals("no hit while paused", hp, GameState.record1_2[0]);
        assertEquals(x, monster.boardSize[0]);
        assertEquals(y, monster.boardSize[1]);
        PauseSaveTest.tap(-5);
        waitFor("a hit after resuming", new Condition() {
            public boolean holds() {
                return GameState.record1_2[0] < hp;
            }
        }, 10000);
    }

    @Test
    public void blowsHurtAndKillAMonsterThatLeavesADrop() throws Exception {
        final GameMenu field = engaged();
        final GameConfig monster = field.actors[GameState.StoreTemp[1]];
        final int hp = monster.rows[3];
        press(-5);
        waitFor("a blow", new Condition() {
            public boolean holds() {
                return monster.rows[3] < hp || monster.weights[0] + monster.weights[1] + monster.weights[2] == 0
                        && monster.weightMax[0] + monster.weightMax[1] + monster.weightMax[2] < 18;
            }
        }, 5000);
        assertTrue("a damage number rises", monster.weightMax[0] < field.damageRiseMax || monster.weightMax[1] < field.damageRiseMax
                || monster.weightMax[2] < field.damageRiseMax);
        killTheAttacker(field);
        assertEquals("its gold and its item", 20, monster.bonusSlots[0]);
        assertEquals(3201, monster.bonusSlots[1]);
    }

    @Test
    public void pickingUpTakesGoldThenTheItemUnlessTheBagIsFull() throws Exception {
        GameMenu field = engaged();
        GameConfig drop = killTheAttacker(field);
        stepOnto(field, drop);
        int gold = GameState.totalSteps;
        press(-5);
        frames(2);
        assertEquals(gold + 20, GameState.totalSteps);
        assertTrue("the pick-up banner", field.commandId < 16);
        int rows = GameState.StoreData[0].size();
        GameState.Status = 0;
        press(-5);
        frames(2);
        GameState.Status = 3;
        assertEquals("the bag was full", rows, GameState.StoreData[0].size());
        assertEquals(2, drop.hardDrop);
        press(-5);
        frames(2);
        assertEquals(rows + 1, GameState.StoreData[0].size());
        assertEquals(3201, ((Integer) GameState.StoreData[0].elementAt(rows)).intValue());
        assertEquals("the drop is used up", 3, drop.hardDrop);
    }

    @Test
    public void shortcutsUseSkillsCostingMpOrShowTheHintAndItems() throws Exception {
        final GameMenu field = engaged();
        final GameConfig monster = field.actors[GameState.StoreTemp[1]];
        int hp = monster.rows[3];
        int mp = GameState.record5_6[0];
        press(canvas.key1);
        frames(2);
        assertEquals("skill 11 at level 4 costs 720 + 3 * 13 * 720 / 100", mp - 1000, GameState.record5_6[0]);
        waitFor("the skill's end", new Condition() {
            public boolean holds() {
                return field.actors[0].restart == 1001;
            }
        }, 20000);
        assertTrue("the monster was hurt", monster.hardDrop != 0 || monster.rows[3] < hp);
        GameState.record5_6[0] = 10;
        press(canvas.key1);
        frames(2);
        assertEquals(10, GameState.record5_6[0]);
        assertTrue("the hint shows", field.hintTimer < 20);
        assertTrue(field.actors[0].restart != 1006);

        // 小红药水 (3200, bag row 4) on the second page's key 3; # turns to that page.
        GameState.FContains[0][5] = 3200;
        GameState.FContains[1][5] = 4;
        GameState.record1_2[0] = 100;
        press(35);
        press(canvas.key3);
        frames(2);
        assertEquals("300 HP back", 400, GameState.record1_2[0]);
        assertEquals("one used from the stack of 10", 9, ((Integer) GameState.StoreData[1].elementAt(4)).intValue());
    }

    @Test
    public void thePlayerDiesAndRevivesInTheBoundVillage() throws Exception {
        engaged();
        GameState.record1_2[0] = 1;
        waitFor("the death alert", new Condition() {
            public boolean holds() throws Exception {
                return FieldMapTest.screen().state == 138;
            }
        }, 20000);
        FieldMapTest.arriveAt(GameState.blockY);
        assertEquals(10, GameState.record1_2[0]);
    }
}
