/*
 * Holds shared game state as static fields with starting values, which other classes read and
 * write directly; it has no behaviour of its own.
 */
import java.util.Vector;

public class GameTables {
   static short mapIndex = 0;
   static short worldIndex = 14;
   static short savePointMap = 117;

   static short weaponType = 0;
   static short playerSpriteBase = 0;
   static short mapTier = 0;
   static short effectSlotCount = 0;
   static short lastDirection = -1;
   static short revived = 0;
   static short currentSkill = -1;

   /**
    * Three arrays of four entries each, all zero at start.
    */
   static short[] effectSlotFrames = {0, 0, 0, 0};
   static short[] effectSlotDone = {0, 0, 0, 0};
   static short[] effectSlotLengths = {0, 0, 0, 0};

   static short tutorialDone = 0;
   /**
    * Both skill records and savedSkillSlots start with every entry at -1; the first record has 13
    * entries and the other two have 6.
    */
   static short[] skillRecordPart1 = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   static short[] skillRecordPart2 = {-1, -1, -1, -1, -1, -1};
   static short[] savedSkillSlots = {-1, -1, -1, -1, -1, -1};
   /**
    * Thirteen values: six start at 5, six at 0 and the last at -1.
    */
   static int[] playerStats = {5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0, -1};
   /**
    * hp and mp are pairs whose two entries start equal, at 50 and 40 respectively.
    */
   static int[] hp = {50, 50};
   static int[] mp = {40, 40};
   static int bagPages = 0;
   static int playerLevel = 1;
   static int bestScore = -1;

   static int[] experience = {0, 100};
   static int[] speedRange = {0, 10};

   /**
    * Arrays declared without a value are null until some code assigns them, so reading them before
    * that throws a NullPointerException.
    */
   static short[] equipped;
   static short[][] shortcuts;
   static short[] spriteIds;
   static short[] tileTypes;
   static short delayFrames = 9;

   static short[][] skillLevels;
   static short[][] enemyMaps;

   static boolean showHelp = false;
   static boolean questRefreshPending = false;
   static boolean purchasePending = false;
   static boolean exitReached = false;
   static boolean isTimed = false;
   static boolean isFullscreen = false;
   static boolean isMuted = false;
   static boolean returnToSavePoint = false;

   /**
    * Four separate Vectors, so each index has its own list.
    */
   static Vector[] bag = {new Vector(), new Vector(), new Vector(), new Vector()};
   static short npcIndex = -1;

   static String labelText = "\u7c73\u4e3d\u5a05\u5a1c";
   static String[] speakerNames;

   static int gold = 9999999;
   static int timeLimit = 100;
   static int dropActor = -1;
   static int shownDropActor = -1;

   static Vector questList = new Vector();
   static short[] shopPrices;

   static short[] shopLevels;
   static short[] doorCodes;
   static short[][] frameTable;

   static short[] actorCounts;
   static short[] actorKinds;
   static short[] storyFlags;
   static short[] objectCodes;
   static short[] questStates;
   static short[][] actorInfo;
   static short[][] tileMap;
   static short[] boxCodes;
   static short[] voidCodes;

   static short[] spareCodes;
   static short[][] questRequirements;
   static short[] targetActors = {-1, -1};
}
