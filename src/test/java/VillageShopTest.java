/*
 * Exercises the village's shops, forge, inn and door square by walking to the serving actor and
 * pressing keys, then checking frame, alertId, gold and bag rows. key pairs each press with two
 * frames so the next check sees its effect, and waitForFrame covers results that take longer.
 * emptyBag and give shape the four parallel bag vectors (id, count, level, extra) so row numbers
 * in the asserts are known in advance. Some equipped entries hold bag row numbers, which the sell
 * test shows shifting when an earlier row goes. One test swaps GameCanvas's private random for a
 * fixed roll and restores it in a finally block.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

/**
 * The village's services through its own key code from a new game: the shops, the forge, the inn
 * and the door shop. The service NPCs of map 517 stand left of the start: the item shop (actor 4)
 * at (100, 309), the forge (5) above it at (116, 240), the inn (6) below it at (116, 400); the
 * weapon seller (1) at (200, 260); the door square below the well.
 */
public class VillageShopTest extends GameTestBase {

    /** Presses a key and lets the frame that answers it pass. */
    static void key(int code) throws Exception {
        press(code);
        frames(2);
    }

    /** Walks from the start until actor npc is the one next to the player. */
    static void walkTo(EquipmentForgeScreen village, int npc) throws Exception {
        // The weapon seller is reached by holding up until npcIndex turns 1, not until the walk
        // stops; the others go left first, which stops at the item shop (4), then up to the forge
        // (5) or down to the inn (6).
        if (npc == 1) {
            hold(-1);
            waitFor("the weapon seller", new Condition() {
                public boolean holds() {
                    return GameState.npcIndex == 1;
                }
            }, 5000);
            release(-1);
            frames(2);
        } else {
            VillageWalkTest.walkUntilStopped(village, -3);
            if (npc != 4) {
                VillageWalkTest.walkUntilStopped(village, npc == 5 ? -1 : -2);
            }
        }
        assertEquals(npc, GameState.npcIndex);
    }

    /** Empties the bag a new game starts with (its first four rows worn). */
    static void emptyBag() {
        // All four columns are cleared together so they stay the same length, and every equipped
        // slot is reset to -1 so none refers to a row that is gone.
        for (int i = 0; i < 4; i++) {
            GameState.bag[i].removeAllElements();
        }
        for (int k = 0; k < 16; k++) {
            GameState.equipped[k] = -1;
        }
    }

    /** Puts a row in the bag. */
    static void give(int id, int count, int level) {
        // Appends to every column at once, keeping row i aligned across ids, counts, levels and
        // extra; extra starts at -1, and equipment rows use count -1, as the bought 铁剑 row
        // 201,-1,1,-1 shows.
        GameState.bag[0].addElement(new Integer(id));
        GameState.bag[1].addElement(new Integer(count));
        GameState.bag[2].addElement(new Integer(level));
        GameState.bag[3].addElement(new Integer(-1));
    }

    /** Bag row i as "id,count,level,extra". */
    static String row(int i) {
        StringBuffer text = new StringBuffer();
        for (int col = 0; col < 4; col++) {
            // Example: three potions bought read 3200,3,-1,-1.
            text.append(col == 0 ? "" : ",").append(GameState.bag[col].elementAt(i));
        }
        return text.toString();
    }

    static void waitForFrame(final EquipmentForgeScreen village, final int frame) throws Exception {
        waitFor("frame " + frame, new Condition() {
            public boolean holds() {
                // Like waitForState, but on the frame, again waiting until pendingCommand is 999.
                return village.frame == frame && village.pendingCommand == 999;
            }
        }, 10000);
    }

    @Test
    public void buysFromTheEquipmentAndTheItemShop() throws Exception {
        EquipmentForgeScreen village = newGame();
        // With 1000 gold, the first entry 铁剑 at 300 leaves 700 and lands in row 6, after the six
        // rows a new game starts with.
        GameState.gold = 1000;
        walkTo(village, 1);
        key(-5);
        key(-5);
        assertEquals(104, village.frame);
        key(-5);
        key(-5);
        assertEquals("铁剑 costs 300", 700, GameState.gold);
        assertEquals("201,-1,1,-1", row(6));
        // With 10 gold the same purchase is refused: frame 107 with alert 3, and gold and the
        // seven rows stay as they were.
        GameState.gold = 10;
        key(-5);
        key(-5);
        key(-5);
        assertEquals(107, village.frame);
        assertEquals(3, village.alertId);
        assertEquals(10, GameState.gold);
        assertEquals(7, GameState.bag[0].size());

        village = newGame();
        GameState.gold = 1000;
        walkTo(village, 4);
        key(-5);
        key(-5);
        // Frame 166 may come up first in the item shop and takes one extra select before the list.
        if (village.frame == 166) {
            key(-5);
        }
        key(-5);
        assertEquals("the quantity", 153, village.frame);
        // Two rights raise the quantity from 1 to 3, and 3 × 20 = 60 leaves 940.
        key(-4);
        key(-4);
        key(-5);
        key(-5);
        assertEquals("3 of 小红药水 at 20", 940, GameState.gold);
        assertEquals("3200,3,-1,-1", row(6));
        key(-5);
        // Five rights reach 烟雾弹(5个), a bundle at 140 that goes to frame 158 instead of a quantity;
        // 940 - 140 = 800, and the row holds 5.
        for (int i = 0; i < 5; i++) {
            key(-4);
        }
        key(-5);
        assertEquals("a bundle", 158, village.frame);
        key(-5);
        assertEquals("烟雾弹(5个) at 140", 800, GameState.gold);
        assertEquals("3249,5,-1,-1", row(7));
    }

    @Test
    public void sellsAndRefusesAWornPiece() throws Exception {
        EquipmentForgeScreen village = newGame();
        give(202, -1, 1);
        GameState.equipped[1] = 202;
        GameState.equipped[9] = 6;
        walkTo(village, 1);
        key(-5);
        key(-2);
        key(-5);
        assertEquals(105, village.frame);
        key(-5);
        key(-5);
        // 木剑 sells for 2 % of its price 100, i.e. 2 gold; seven rows drop to six, and an equipped
        // entry pointing past the sold row drops by one, 6 to 5.
        assertEquals("木剑 sells for 2 % of 100", 2, GameState.gold);
        assertEquals(6, GameState.bag[0].size());
        assertEquals("the worn pieces' rows move up", 5, GameState.equipped[9]);
        assertEquals(0, GameState.equipped[10]);
        // The next entry, 布衣, is worn, so the sale is refused with frame 109 and alert 2 and no
        // row is removed.
        key(-5);
        key(-5);
        assertEquals("布衣 is worn", 109, village.frame);
        assertEquals(2, village.alertId);
        assertEquals(6, GameState.bag[0].size());
        key(-5);
        // Three rights reach the potion stack; frame 154 asks how many, and selling one for 1 gold
        // leaves 9 in row 3.
        for (int i = 0; i < 3; i++) {
            key(-4);
        }
        key(-5);
        assertEquals("a stack asks how many", 154, village.frame);
        key(-5);
        key(-5);
        assertEquals(3, GameState.gold);
        assertEquals("3200,9,-1,-1", row(3));
    }

    /**
     * In the forge's pick frame: picks the first list's entry `first` steps right of the cursor,
     * then the second list's `second` steps right, and forges (key 1, yes) to the result.
     */
    static void forge(EquipmentForgeScreen village, int first, int second) throws Exception {
        // Assumes each list's cursor starts at its first entry; key1 answers yes, and the select
        // after it leads to the result frame 118.
        for (int i = 0; i < first; i++) {
            key(-4);
        }
        key(-5);
        key(-2);
        for (int i = 0; i < second; i++) {
            key(-4);
        }
        key(-5);
        key(canvas.key1);
        key(-5);
        waitForFrame(village, 118);
    }

    /** From a forge result back to the forge's menu, and on into its next row. */
    static void nextForgeRow() throws Exception {
        // Two backs leave the result and pick frames; down and select enter the forge menu's next
        // row.
        key(-7);
        key(-7);
        key(-2);
        key(-5);
    }

    @Test
    public void enhancesCombinesAndInlays() throws Exception {
        EquipmentForgeScreen village = newGame();
        GameState.gold = 1000;
        emptyBag();
        give(201, -1, 1);
        give(202, -1, 1);
        give(2200, 1, 1);
        give(3437, 1, -1);
        give(200, -1, 1);
        walkTo(village, 5);
        key(-5);
        key(-5);
        // Pressing key1 here brings alert 8, which select clears before the pick frame.
        key(canvas.key1);
        assertEquals(8, village.alertId);
        key(-5);
        // 铁剑 (row 0) is picked, then 木剑 one step right as material; the cost is 10 % of 铁剑's power
        // 50, i.e. 5, the level rises from 1 to 2, and 木剑 is used up, leaving four rows.
        forge(village, 0, 1);
        assertEquals("10 % of 铁剑's power 50", 995, GameState.gold);
        assertEquals("level 1 always succeeds", "201,-1,2,-1", row(0));
        assertEquals("the other sword is used", 4, GameState.bag[0].size());

        nextForgeRow();
        // In the combine row key1 brings alert 9 first; combining the two gems costs (1 + 1) × 10
        // = 20 and leaves one 2200 row at level 2.
        key(canvas.key1);
        assertEquals(9, village.alertId);
        key(-5);
        forge(village, 0, 1);
        assertEquals("(1 + 1) * 10", 975, GameState.gold);
        assertEquals(3, GameState.bag[0].size());
        assertEquals("2200,1,2,-1", row(2));

        nextForgeRow();
        // The gem is picked first, then the cursor goes over 铁剑 [2] to 木剑 [1].
        key(-2);
        key(-5);
        key(-1);
        key(-4);
        key(-5);
        key(canvas.key1);
        key(-5);
        waitForFrame(village, 118);
        // The inlay charges 10 % of 20 and of 10, 2 + 1 = 3, so 975 - 3 = 972.
        assertEquals("10 % of 20 and of 10", 972, GameState.gold);
        assertEquals("the gem in 木剑", "200,2200,1,2", row(1));
        assertEquals(2, GameState.bag[0].size());
    }

    @Test
    public void enhancesThePickedOfTwoLikeSwords() throws Exception {
        EquipmentForgeScreen village = newGame();
        GameState.gold = 1000;
        emptyBag();
        // Two 201 rows at levels 3 and 1: one step right picks the level-1 copy, and only that row
        // rises, showing the pick goes by row, not by id.
        give(201, -1, 3);
        give(201, -1, 1);
        give(202, -1, 1);
        walkTo(village, 5);
        key(-5);
        key(-5);
        forge(village, 1, 2);
        assertEquals("201,-1,3,-1", row(0));
        assertEquals("level 1 always succeeds", "201,-1,2,-1", row(1));
    }

    @Test
    public void combiningHigherGradesFailsMoreOften() throws Exception {
        EquipmentForgeScreen village = newGame();
        // random is private, so it is swapped through reflection; the subclass returns 50 from
        // nextInt, and the finally puts the canvas's generator back even if forge throws.
        Field random = GameCanvas.class.getDeclaredField("random");
        random.setAccessible(true);
        Object dice = random.get(canvas);
        GameState.gold = 1000;
        emptyBag();
        give(2200, 1, 5);
        give(2201, 1, 5);
        walkTo(village, 5);
        key(-5);
        key(-2);
        key(-5);
        random.set(canvas, new Random() {
            public int nextInt() {
                return 50;
            }
        });
        try {
            forge(village, 0, 1);
        } finally {
            random.set(canvas, dice);
        }
        assertEquals("grades 5 and 5 succeed below 100 - (5 + 45): a roll of 50 fails", 0,
                GameState.bag[0].size());
        // Both grade-5 gems are lost and 100 gold is still charged.
        assertEquals(900, GameState.gold);
    }

    @Test
    public void craftsAndCooks() throws Exception {
        EquipmentForgeScreen village = newGame();
        walkTo(village, 5);
        key(-5);
        // Two ups from the forge menu reach the recipes at frame 113.
        key(-1);
        key(-1);
        key(-5);
        assertEquals("the recipes", 113, village.frame);
        emptyBag();
        // With the bag emptied the recipe is refused with alert 10; the materials are given after
        // backing out.
        key(-5);
        assertEquals(10, village.alertId);
        key(-5);
        key(-7);
        give(2200, 1, 1);
        give(3212, 3, -1);
        give(3209, 2, -1);
        // 红宝石 made from 3212 ×3 and 3209 ×2 joins the existing 2200 row, count 1 to 2, and both
        // material rows are removed.
        key(-5);
        key(-5);
        key(-5);
        waitForFrame(village, 123);
        assertEquals("红宝石 joins its stack, the materials are used", 1, GameState.bag[0].size());
        assertEquals("2200,2,1,-1", row(0));

        key(-5);
        key(-7);
        key(-7);
        VillageWalkTest.walkUntilStopped(village, -2);
        assertEquals("the inn", 6, GameState.npcIndex);
        // At the inn, cooking 3220 ×2 gives 烤肉 3240 at grade 1 and removes the raw row, leaving
        // two rows.
        give(3220, 2, -1);
        key(-5);
        key(-2);
        key(-2);
        key(-5);
        key(-5);
        key(-5);
        waitForFrame(village, 133);
        assertEquals(2, GameState.bag[0].size());
        assertEquals("烤肉 of grade 1", "3240,1,1,-1", row(1));
    }

    @Test
    public void bindsAndRests() throws Exception {
        EquipmentForgeScreen village = newGame();
        walkTo(village, 6);
        // Binding changes savePointMap from 117 to 517, the village map.
        GameState.savePointMap = 117;
        key(-5);
        key(-5);
        key(-5);
        assertEquals(517, GameState.savePointMap);
        key(-5);
        GameState.hp[0] = 1;
        GameState.mp[0] = 1;
        // At 249 gold the rest is refused (frame 128, alert 3) and hp stays 1; at 250, the price
        // at level 50, gold drops to 0 and hp and mp are set to hp[1] and mp[1].
        GameState.gold = 249;
        key(-2);
        key(-5);
        key(-5);
        assertEquals(128, village.frame);
        assertEquals(3, village.alertId);
        assertEquals(1, GameState.hp[0]);
        key(-5);
        GameState.gold = 250;
        key(-5);
        key(-5);
        assertEquals("level 50 pays 250", 0, GameState.gold);
        assertEquals(GameState.hp[1], GameState.hp[0]);
        assertEquals(GameState.mp[1], GameState.mp[0]);
    }

    @Test
    public void buysAtTheDoorAndPlaysOnAfterTheWipe() throws Exception {
        final EquipmentForgeScreen village = newGame();
        GameState.gold = 100;
        // Walking up stops below the well on the door square; states 8 and 157 lead to buying 小红药水
        // at 25, 100 to 75, and play resumes with the potion in row 6.
        VillageWalkTest.walkUntilStopped(village, -1);
        key(-5);
        assertEquals(8, village.state);
        key(-5);
        assertEquals(157, village.state);
        key(-5);
        assertEquals("小红药水 at 25", 75, GameState.gold);
        waitFor("play", new Condition() {
            public boolean holds() {
                return village.state == 102;
            }
        }, 10000);
        assertEquals("3200,1,-1,-1", row(6));
        framesRunClean(3);
    }
}
