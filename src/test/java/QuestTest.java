/*
 * Drives the quest flow end to end through the running canvas: helpers walk a new game to the
 * chief or the herbalist, press keys and wait on the screen's state, and the tests then read
 * GameState's quest list, quest states, gold and bag rows. waitForState is the common sync point,
 * trusting a state only once pendingCommand is back at 999. Some tests write GameState directly,
 * adding bag rows or quest entries, so later steps start from a known position without playing the
 * earlier ones. The static GameState is what carries progress from one step to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Quests, through GameCanvas's own key code: the village chief 村长 (id 9007, one quest: 0, three
 * wolf fangs 3404), the herbalist 药师 (9008, quests 1 and 2; 2 asks for the hunter's quest 3 done
 * and, handed in, starts the ending) and the hunter 猎人 in field 513 (quest 3, two potions 3200).
 */
public class QuestTest extends GameTestBase {

    /** Waits until the screen's state is `state` and it takes keys again. */
    static void waitForState(final GameMenu screen, final int state) throws Exception {
        // The state alone is not enough: pendingCommand must also be back at 999, the sign that
        // keys are taken again, so the next press is not sent into a transition; the wait gives up
        // after 10 seconds.
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return screen.state == state && screen.pendingCommand == 999;
            }
        }, 10000);
    }

    /** The village actor with NPC id `id` (column 0 of npc_517.txt). */
    static int npc(int id) {
        // actorKinds is indexed from 0 while actor slots are offset by one, slot 0 being the
        // player that mapX reads, so a kind found at index 8 is actor 9.
        for (int i = 0; i < GameState.actorKinds.length; i++) {
            if (GameState.actorKinds[i] == id) {
                return i + 1;
            }
        }
        // -1 when no village actor has the id, which then fails the caller's assertEquals against
        // npcIndex rather than throwing.
        return -1;
    }

    /** New game, then down to the old man and right along him up to the chief. */
    static EquipmentForgeScreen toTheChief() throws Exception {
        EquipmentForgeScreen village = newGame();
        // The first walk stops 16 px above the old man; the second slides along his row until the
        // chief blocks it, and npcIndex then names the actor beside the player.
        VillageWalkTest.walkUntilStopped(village, -2);
        VillageWalkTest.walkUntilStopped(village, -4);
        assertEquals(npc(9007), GameState.npcIndex);
        return village;
    }

    /** New game, then down to the old man and left along him up to the herbalist. */
    static EquipmentForgeScreen toTheHerbalist() throws Exception {
        EquipmentForgeScreen village = newGame();
        VillageWalkTest.walkUntilStopped(village, -2);
        VillageWalkTest.walkUntilStopped(village, -3);
        assertEquals(npc(9008), GameState.npcIndex);
        return village;
    }

    /** Presses select through a talk or script until the screen leaves its state and frame. */
    static void talkThrough(GameMenu screen, int state, int frame) throws Exception {
        // Capped at 20 presses so an endless talk fails at the next wait. The loop ends as soon as
        // the state or the frame changes, so passing 134 twice finishes only the talk, and a
        // second call with frame 201 runs through the script.
        for (int i = 0; i < 20 && screen.state == state && screen.frame == frame; i++) {
            press(-5);
            frames(2);
        }
    }

    static void giveItems(int id, int count) {
        // Adds a new bag row with level -1 rather than growing an existing stack, which is why
        // held sums over rows.
        VillageShopTest.give(id, count, -1);
    }

    static int held(int id) {
        int count = 0;
        // bag[0] holds ids and bag[1] counts in matching rows; summing every matching row counts
        // stacks split over rows, e.g. two rows of 2 fangs give 4.
        for (int i = 0; i < GameState.bag[0].size(); i++) {
            if (((Integer) GameState.bag[0].elementAt(i)).intValue() == id) {
                count += ((Integer) GameState.bag[1].elementAt(i)).intValue();
            }
        }
        return count;
    }

    static String text() {
        StringBuffer text = new StringBuffer();
        // Joining the wrapped display lines without separators rebuilds the text, so startsWith
        // and equality checks match even when a word breaks across lines.
        for (int i = 0; i < canvas.wrappedLines.length; i++) {
            text.append(canvas.wrappedLines[i]);
        }
        return text.toString();
    }

    /** At the chief: 5 shows his quest's detail, 1 takes it, and the popup gives play back. */
    static EquipmentForgeScreen takeTheChiefsQuest() throws Exception {
        EquipmentForgeScreen village = toTheChief();
        // Select opens the detail at 162. Waiting for 9, the popup, before 102 makes sure the
        // accept went through the popup rather than returning straight to play.
        press(-5);
        waitForState(village, 162);
        assertTrue(text().startsWith("讨伐狼群"));
        press(canvas.key1);
        waitForState(village, 9);
        waitForState(village, 102);
        return village;
    }

    @Test
    public void acceptsTheChiefsQuest() throws Exception {
        EquipmentForgeScreen village = takeTheChiefsQuest();
        // Accepting puts quest 0 first in the list at state 0, with requirement row entries 3404
        // at index 0 and 3 at index 3; the chief then offers no quest (questId -1) and his chat
        // switches to 40.
        assertEquals(1, GameState.questList.size());
        assertEquals(new Integer(0), GameState.questList.elementAt(0));
        assertEquals(0, GameState.questStates[0]);
        assertEquals(3404, GameState.questRequirements[0][0]);
        assertEquals(3, GameState.questRequirements[0][3]);
        assertEquals("nothing more to offer", -1, village.actors[npc(9007)].questId);
        assertEquals("he talks of the quest now", 40, village.actors[npc(9007)].chatId);
    }

    @Test
    public void listsTheHerbalistsTwoQuests() throws Exception {
        EquipmentForgeScreen village = toTheHerbalist();
        // Two quests open the list at 161 instead of the single detail at 162 the chief goes to.
        press(canvas.key5);
        waitForState(village, 161);
        assertEquals("采集草药", village.questNames[0]);
        assertEquals("猎人的委托", village.questNames[1]);
        // Down then select opens the second entry's detail; each -7 steps back one level, detail
        // to list to play, and nothing is accepted.
        press(-2);
        press(-5);
        waitForState(village, 162);
        assertTrue(text().startsWith("猎人的委托"));
        press(-7);
        waitForState(village, 161);
        press(-7);
        waitForState(village, 102);
        assertEquals(0, GameState.questList.size());
    }

    @Test
    public void handsInOnlyWithTheConditionMet() throws Exception {
        EquipmentForgeScreen village = takeTheChiefsQuest();
        int gold = GameState.gold;
        giveItems(3404, 2);
        press(-5);
        waitForState(village, 134);
        assertEquals(canvas.readTextLine("/data/quest_com_chat_1.txt", 0).replace("|", ""), text());
        talkThrough(village, 134, 134);
        waitForState(village, 102);
        assertEquals("two fangs of three: not handed in", 0, GameState.questStates[0]);
        assertEquals(gold, GameState.gold);

        // Two more make four held; this time the talk leads on to the script at frame 201, and the
        // hand-in sets 8001, adds 300 gold and takes three fangs, leaving 4 - 3 = 1.
        giveItems(3404, 2);
        press(-5);
        waitForState(village, 134);
        talkThrough(village, 134, 134);
        assertEquals("its script", 201, village.frame);
        talkThrough(village, 134, 201);
        waitForState(village, 9);
        assertEquals(8001, GameState.questStates[0]);
        assertEquals(gold + 300, GameState.gold);
        assertEquals("three fangs taken", 1, held(3404));
        waitForState(village, 102);
        assertEquals("the chief has nothing more to say of it", -1, village.actors[npc(9007)].chatId);
    }

    @Test
    public void theShopRefusesAHeldQuestsItem() throws Exception {
        EquipmentForgeScreen village = takeTheChiefsQuest();
        giveItems(3404, 1);
        // From the chief left to the herbalist, then up past the weapon seller and into his shop's
        // sell list, where up from the first row goes round to the last, the fang.
        VillageWalkTest.walkUntilStopped(village, -3);
        VillageShopTest.walkTo(village, 1);
        VillageShopTest.key(-5);
        VillageShopTest.key(-2);
        VillageShopTest.key(-5);
        assertEquals(105, village.frame);
        VillageShopTest.key(-1);
        VillageShopTest.key(-5);
        // The sale is refused with frame 109 and alert 29 because the fang belongs to the open
        // quest; the bag keeps it.
        assertEquals(109, village.frame);
        assertEquals(29, village.alertId);
        assertEquals(1, held(3404));
    }

    @Test
    public void theHuntersQuestIsTakenAndHandedInAfterTalks() throws Exception {
        final GameMenu field = FieldMapTest.toTheField();
        // Holding up until map y is at most 344 puts the player on the hunter's row; walking right
        // then stops beside him.
        hold(-1);
        waitFor("the hunter's row", new Condition() {
            public boolean holds() {
                return VillageWalkTest.mapY(field) <= 344;
            }
        }, 5000);
        release(-1);
        frames(3);
        VillageWalkTest.walkUntilStopped(field, -4);
        press(-5);
        waitForState(field, 134);
        talkThrough(field, 134, 134);
        waitForState(field, 102);
        // Talking without the potions gives the quest, which becomes list entry 0 with id 3.
        assertEquals(new Integer(3), GameState.questList.elementAt(0));

        // With two potions 3200 held, the next talk hands in: state 8001 and 100 gold.
        giveItems(3200, 2);
        int gold = GameState.gold;
        press(-5);
        waitForState(field, 134);
        talkThrough(field, 134, 134);
        waitForState(field, 9);
        assertEquals(8001, GameState.questStates[0]);
        assertEquals(gold + 100, GameState.gold);
        waitForState(field, 102);
    }

    @Test
    public void theEndingRunsToTheCreditsAndBackToPlay() throws Exception {
        EquipmentForgeScreen village = toTheHerbalist();
        // The hunter's quest, done in the field.
        GameState.questList.addElement(new Integer(3));
        GameState.questStates[0] = 8001;
        press(-5);
        waitForState(village, 161);
        // Down and select open the second entry, quest 2; after it is accepted the list shows one
        // remaining quest, so questIds has length 1.
        press(-2);
        press(-5);
        waitForState(village, 162);
        press(canvas.key1);
        waitForState(village, 9);
        waitForState(village, 161);
        assertEquals("the other quest is still offered", 1, village.questIds.length);
        press(-7);
        waitForState(village, 102);
        // This talk hands quest 2 in, and its script starts the ending; mapScreen is read through
        // the private field because the ending replaces the screen object.
        press(-5);
        waitForState(village, 134);
        talkThrough(village, 134, 134);
        talkThrough(village, 134, 201);
        waitFor("the cutscene", new Condition() {
            public boolean holds() throws Exception {
                return ((GameMenu) get(canvas, "mapScreen")).state == 150;
            }
        }, 10000);
        boolean credits = false;
        // Up to 200 frames, acting only when the current screen takes keys: select through 151,
        // key 35 through the credits at 152, and stop at 102 once the credits were seen, so the
        // play state before the cutscene is not taken for the end.
        for (int i = 0; i < 200; i++) {
            GameMenu screen = (GameMenu) get(canvas, "mapScreen");
            if (screen != null && screen.pendingCommand == 999 && screen.keysEnabled) {
                if (screen.state == 151) {
                    press(-5);
                } else if (screen.state == 152) {
                    credits = true;
                    press(35);
                } else if (screen.state == 102 && credits) {
                    break;
                }
            }
            frames(1);
        }
        assertTrue("the credits", credits);
        GameMenu screen = (GameMenu) get(canvas, "mapScreen");
        // The ending leaves a new village screen in play, with quest 2 (list slot 1) at 8001.
        assertTrue("a new village screen", screen != village);
        assertEquals(102, screen.state);
        assertEquals(8001, GameState.questStates[1]);
        framesRunClean(5);
    }
}
