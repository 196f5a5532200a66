/*
 * Drives a new game from field map 513 to boss map 514 and checks its boss sequence. toTheBoss
 * walks left, then up, and waits for map index 14 with the script state 201. readTheScript presses
 * select until that state ends. toTheFight chains both, holds up into the arena until the combo
 * state 168 appears, then releases and waits for play, state 102. The three tests build on these
 * helpers to check the script's steps, a save made mid-fight, and the fight through to the boss's
 * defeat and the return to map 517.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The boss map 514, reached through the event square in 513's top-left corner: its script, the
 * arena square that starts the combo fight (141), the fight, and the way on.
 */
public class BossFightTest extends GameTestBase {

    /** The boss map with its script showing. */
    static GameMenu toTheBoss() throws Exception {
        GameMenu field = FieldMapTest.toTheField();
        // Left, then up, into 513's top-left corner, where the event square to the boss map lies.
        VillageWalkTest.walkUntilStopped(field, -3);
        VillageWalkTest.walkUntilStopped(field, -1);
        waitFor("the boss's script", new Condition() {
            public boolean holds() throws Exception {
                // Only the map index is checked, not the world, together with state 201, the
                // script showing.
                return GameState.mapIndex == 14 && FieldMapTest.screen().state == 201;
            }
        }, 20000);
        return FieldMapTest.screen();
    }

    /** Select until the script is over, at most `steps` times. */
    static void readTheScript(GameMenu boss, int steps) throws Exception {
        // Stops early once the state leaves 201, so a larger step count does no harm; a script
        // longer than `steps` is left showing.
        for (int i = 0; i < steps && boss.state == 201; i++) {
            press(-5);
            // Two frames let the game act on the press before the state is read again.
            frames(2);
        }
    }

    /** From the script's end, into the arena: the combo fight starts. */
    static GameMenu toTheFight() throws Exception {
        final GameMenu boss = toTheBoss();
        readTheScript(boss, 20);
        // Up is held, not pressed, so the player keeps walking onto the arena square until state
        // 168 appears; it is released only after that, and then play is awaited.
        hold(-1);
        waitFor("the combo fight", new Condition() {
            public boolean holds() {
                return boss.state == 168;
            }
        }, 10000);
        release(-1);
        waitFor("play", new Condition() {
            public boolean holds() {
                return boss.state == 102;
            }
        }, 5000);
        return boss;
    }

    @Test
    public void theScriptRunsAndTheFightBegins() throws Exception {
        GameMenu boss = toTheBoss();
        // The script opens at step 107 and, after at most twenty selects, stands at 114 with the
        // screen back in play.
        assertEquals("step 107 of script_info_3", 107, boss.scriptStep);
        readTheScript(boss, 20);
        assertEquals("the script ends at step 114", 114, boss.scriptStep);
        assertEquals(102, boss.state);
        // toTheFight starts over from a new game; once the fight is on, actor kind 0 holds the
        // fight form 165.
        toTheFight();
        assertEquals("the guardian's fight form", 165, GameState.actorKinds[0]);
    }

    @Test
    public void aFightSavedInTheArenaGoesOnByContinue() throws Exception {
        GameMenu boss = toTheFight();
        PauseSaveTest.save(boss);
        PauseSaveTest.openContinue(PauseSaveTest.toTheTitle());
        // Select on the slot list loads slot 0, where the cursor starts, back onto the boss map
        // with its script showing.
        PauseSaveTest.tap(-5);
        waitFor("the boss's script again", new Condition() {
            public boolean holds() throws Exception {
                GameMenu screen = FieldMapTest.screen();
                return GameState.mapIndex == 14 && screen != null && screen.state == 201;
            }
        }, 20000);
        readTheScript(FieldMapTest.screen(), 20);
        // Ten frames give the arena square time to act again; the kind staying 165 shows it did
        // not change the form a second time.
        frames(10);
        assertEquals("the fight goes on in its form, not stepped up again by the arena", 165, GameState.actorKinds[0]);
    }

    @Test
    public void theBossFightsAndIsBeatenAndTheWayGoesOn() throws Exception {
        final GameMenu boss = toTheFight();
        // Player HP is read after the fight has started, so any drop below it comes from the
        // boss's attack.
        final int hp = GameState.hp[0];
        waitFor("the boss's attack to hit", new Condition() {
            public boolean holds() {
                return GameState.hp[0] < hp;
            }
        }, 20000);
        assertTrue("attack 4 to 6", boss.bossSkill >= 4 && boss.bossSkill <= 6);
        VillageWalkTest.walkUntilStopped(boss, -1);
        final GameConfig guardian = boss.actors[1];
        int before = guardian.stats[3];
        // At most 80 selects, stopping once lifeState leaves 0; each round checks that stats[3],
        // the guardian's HP, never rises above its starting value.
        for (int i = 0; i < 80 && guardian.lifeState == 0; i++) {
            press(-5);
            frames(3);
            assertTrue(guardian.stats[3] <= before);
        }
        waitFor("its drop underfoot, and the player done attacking", new Condition() {
            public boolean holds() {
                return GameState.dropActor == 1 && boss.actors[0].action == 1001;
            }
        }, 5000);
        final int beaten = GameState.hp[0];
        // Seventy frames with no HP loss show that the beaten boss no longer attacks.
        frames(70);
        assertEquals("the beaten boss attacks no more", beaten, GameState.hp[0]);
        press(-5);
        frames(2);
        press(-5);
        waitFor("the script after the fight", new Condition() {
            public boolean holds() {
                return boss.state == 201 && boss.scriptStep == 116;
            }
        }, 5000);
        readTheScript(boss, 5);
        // After the closing script the game returns to the village, 517, with the boss-fight flag
        // cleared.
        FieldMapTest.arriveAt(517);
        assertTrue(!canvas.bossFightOn);
    }
}
