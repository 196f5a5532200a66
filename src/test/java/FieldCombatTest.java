/*
 * Plays combat on field map 513 from a new game. engaged walks right along the bottom row until
 * the monster targeting the player, GameState.targetActors[1], is in attack action 1005. The tests
 * then read that monster, the player's HP and MP, the bag and the drop. killTheAttacker attacks
 * with select until the monster's lifeState turns from 0 to 2, the drop, and stepOnto walks the
 * player to within 16 px of it. The tests cover the chase and hit, the pause holding monsters
 * still, blows and the drop's contents, pick-up with a full bag, shortcut skills and items, and
 * death with revival.
 */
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
        // Right until stopped along the bottom row, where the monster at (340, 300) notices the
        // player.
        VillageWalkTest.walkUntilStopped(field, -4);
        waitFor("the monster's attack", new Condition() {
            public boolean holds() {
                // targetActors[1] is -1 while nothing targets the player; once it is set it
                // indexes field.actors.
                return GameState.targetActors[1] != -1 && field.actors[GameState.targetActors[1]].action == 1005;
            }
        }, 20000);
        return field;
    }

    /** Attacks (select) until the monster attacking the player lies dead as a drop. */
    static GameConfig killTheAttacker(final GameMenu field) throws Exception {
        // The actor is read once, so the loop keeps following it even if targetActors changes.
        final GameConfig monster = field.actors[GameState.targetActors[1]];
        // Up to 40 selects four frames apart, stopping once lifeState leaves 0; the wait below
        // then expects 2, the drop.
        for (int i = 0; i < 40 && monster.lifeState == 0; i++) {
            press(-5);
            frames(4);
        }
        waitFor("the drop", new Condition() {
            public boolean holds() {
                return monster.lifeState == 2;
            }
        }, 5000);
        return monster;
    }

    /** Walks onto a drop lying next to the player: within 16 px on both axes. */
    static void stepOnto(final GameMenu field, final GameConfig drop) throws Exception {
        int dx = drop.position[0] - field.actors[0].position[0];
        int dy = drop.position[1] - field.actors[0].position[1];
        // A horizontal gap over 16 px picks left (-3) or right (-4), otherwise up (-1) or down
        // (-2); for example dx = -40 gives -3. Only one axis is walked, so the drop must already
        // lie within 16 px on the other, or the wait times out.
        int key = Math.abs(dx) > 16 ? (dx < 0 ? -3 : -4) : (dy < 0 ? -1 : -2);
        hold(key);
        waitFor("the drop underfoot", new Condition() {
            public boolean holds() {
                return Math.abs(drop.position[0] - field.actors[0].position[0]) <= 16
                        && Math.abs(drop.position[1] - field.actors[0].position[1]) <= 16;
            }
        }, 5000);
        // Released once the drop is underfoot; two frames let the stop take effect.
        release(key);
        frames(2);
    }

    @Test
    public void aMonsterChasesThePlayerAndHitsIt() throws Exception {
        GameMenu field = engaged();
        final int hp = GameState.hp[0];
        GameConfig monster = field.actors[GameState.targetActors[1]];
        // basePos[1] is the map's offset; a monster y more than 300 past it shows the monster left
        // its spot at y 300 and moved down toward the player.
        assertTrue("it came down to the player", monster.position[1] - field.basePos[1] > 300);
        waitFor("a hit", new Condition() {
            public boolean holds() {
                return GameState.hp[0] < hp;
            }
        }, 10000);
    }

    @Test
    public void thePauseMenuHoldsTheMonstersUntilResumed() throws Exception {
        final GameMenu field = engaged();
        final GameConfig monster = field.actors[GameState.targetActors[1]];
        // HP and the monster's position are read after pausing, so the 80 frames must leave all
        // three unchanged.
        PauseSaveTest.pause(field);
        final int hp = GameState.hp[0];
        int x = monster.position[0];
        int y = monster.position[1];
        frames(80);
        assertEquals("no hit while paused", hp, GameState.hp[0]);
        assertEquals(x, monster.position[0]);
        assertEquals(y, monster.position[1]);
        // Select on the pause menu's first row resumes, and the monster's hits start again.
        PauseSaveTest.tap(-5);
        waitFor("a hit after resuming", new Condition() {
            public boolean holds() {
                return GameState.hp[0] < hp;
            }
        }, 10000);
    }

    @Test
    public void blowsHurtAndKillAMonsterThatLeavesADrop() throws Exception {
        final GameMenu field = engaged();
        final GameConfig monster = field.actors[GameState.targetActors[1]];
        final int hp = monster.stats[3];
        press(-5);
        waitFor("a blow", new Condition() {
            public boolean holds() {
                // Either the HP falls, or all three damage numbers sum to zero with summed ages
                // below 18; && binds tighter than ||, so the age test only qualifies the
                // zero-damage case.
                return monster.stats[3] < hp || monster.damageNumbers[0] + monster.damageNumbers[1] + monster.damageNumbers[2] == 0
                        && monster.damageAges[0] + monster.damageAges[1] + monster.damageAges[2] < 18;
            }
        }, 5000);
        // A number still rising has an age below damageRiseMax in at least one of the three slots.
        assertTrue("a damage number rises", monster.damageAges[0] < field.damageRiseMax || monster.damageAges[1] < field.damageRiseMax
                || monster.damageAges[2] < field.damageRiseMax);
        killTheAttacker(field);
        // dropValues[0] is the gold, 20, and dropValues[1] is the item code, 3201.
        assertEquals("its gold and its item", 20, monster.dropValues[0]);
        assertEquals(3201, monster.dropValues[1]);
    }

    @Test
    public void pickingUpTakesGoldThenTheItemUnlessTheBagIsFull() throws Exception {
        GameMenu field = engaged();
        GameConfig drop = killTheAttacker(field);
        stepOnto(field, drop);
        int gold = GameState.gold;
        press(-5);
        frames(2);
        assertEquals(gold + 20, GameState.gold);
        assertTrue("the pick-up banner", field.pickupBannerTimer < 16);
        int rows = GameState.bag[0].size();
        // With bagPages at 0 the bag counts as full, so the second select takes no item and the
        // drop stays at lifeState 2; bagPages is set back to 3 before the third select.
        GameState.bagPages = 0;
        press(-5);
        frames(2);
        GameState.bagPages = 3;
        assertEquals("the bag was full", rows, GameState.bag[0].size());
        assertEquals(2, drop.lifeState);
        // With room, the third select puts 3201 at row `rows` of bag[0] and moves the drop to
        // lifeState 3.
        press(-5);
        frames(2);
        assertEquals(rows + 1, GameState.bag[0].size());
        assertEquals(3201, ((Integer) GameState.bag[0].elementAt(rows)).intValue());
        assertEquals("the drop is used up", 3, drop.lifeState);
    }

    @Test
    public void shortcutsUseSkillsCostingMpOrShowTheHintAndItems() throws Exception {
        final GameMenu field = engaged();
        final GameConfig monster = field.actors[GameState.targetActors[1]];
        int hp = monster.stats[3];
        int mp = GameState.mp[0];
        press(canvas.key1);
        frames(2);
        // key1 casts the skill on the first shortcut; 3 * 13 * 720 = 28080, which integer division
        // by 100 turns into 280, and 720 + 280 = 1000 MP.
        assertEquals("skill 11 at level 4 costs 720 + 3 * 13 * 720 / 100", mp - 1000, GameState.mp[0]);
        waitFor("the skill's end", new Condition() {
            public boolean holds() {
                // Action 1001 again means the player's skill has finished.
                return field.actors[0].action == 1001;
            }
        }, 20000);
        assertTrue("the monster was hurt", monster.lifeState != 0 || monster.stats[3] < hp);
        // With only 10 MP the skill can't be paid for: MP stays at 10, the hint timer restarts
        // below 20, and the player does not enter action 1006.
        GameState.mp[0] = 10;
        press(canvas.key1);
        frames(2);
        assertEquals(10, GameState.mp[0]);
        assertTrue("the hint shows", field.hintTimer < 20);
        assertTrue(field.actors[0].action != 1006);

        // 小红药水 (3200, bag row 4) on the second page's key 3; # turns to that page.
        GameState.shortcuts[0][5] = 3200;
        // Column 5 of both rows: shortcuts[0] holds the item code and shortcuts[1] its row in
        // bag[1], which holds the stack counts.
        GameState.shortcuts[1][5] = 4;
        GameState.hp[0] = 100;
        press(35);
        press(canvas.key3);
        frames(2);
        // 100 + 300 = 400.
        assertEquals("300 HP back", 400, GameState.hp[0]);
        assertEquals("one used from the stack of 10", 9, ((Integer) GameState.bag[1].elementAt(4)).intValue());
    }

    @Test
    public void thePlayerDiesAndRevivesInTheBoundVillage() throws Exception {
        engaged();
        // At 1 HP the next hit kills; state 138 is the death alert.
        GameState.hp[0] = 1;
        waitFor("the death alert", new Condition() {
            public boolean holds() throws Exception {
                return FieldMapTest.screen().state == 138;
            }
        }, 20000);
        // savePointMap holds the map code of the bound village, and revival there leaves the
        // player at 10 HP.
        FieldMapTest.arriveAt(GameState.savePointMap);
        assertEquals(10, GameState.hp[0]);
    }
}
