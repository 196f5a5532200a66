/*
 * Shared game state held in static fields, so any class in the package reads and writes the same
 * single copy without holding a reference. The class has no methods, and the values set here are
 * the ones present when the class is first loaded.
 */
import java.util.Vector;

public final class GameState {
  static short mapIndex = 0;
  static short worldIndex = 14;
  static short savePointMap = 117;
  static short weaponType = 0;
  static short playerSpriteBase = 0;
  static short mapTier = 0, effectSlotCount = 0, first = -1;
  static short revived = 0;
  static short currentSkill = -1;
  /**
   * The three effectSlot arrays each have four entries, so an index in range for one is in range
   * for the others.
   */
  static short[] effectSlotFrames = { 0, 0, 0, 0 };
  static short[] effectSlotDone = { 0, 0, 0, 0 };
  static short[] effectSlotLengths = { 0, 0, 0, 0 };
  static short tutorialDone = 0;
  /**
   * Thirteen slots, each starting at -1; playerStats below also has thirteen entries.
   */
  static short[] skillRecordPart1 = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,  };
  static short[] skillRecordPart2 = { -1, -1, -1, -1, -1, -1 };
  static short[] savedSkillSlots = { -1, -1, -1, -1, -1, -1 };
  static int[] playerStats = { 5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0, -1 };
  static int[] hp = { 50, 50 };
  static int[] mp = { 40, 40 };
  static int bagPages;
  static int playerLevel = 1;
  static int selection = -1;
  static int experience[] = { 0, 100 };
  static int score_ble[] = { 0, 10 };
  /**
   * Arrays declared from here on without an initializer stay null until something assigns them.
   */
  static short equipped[];
  static short shortcuts[][];
  static short NextList[];
  static short NSDispl[];
  static short speedVal = 3;
  static short skillLevels[][];
  static short BkBuffer[][];

  static boolean isPause = false, questRefreshPending = false, purchasePending = false, exitReached = false, Sound = false, vibration = false, isHelp = false, returnToSavePoint = false;
  /**
   * Four Vectors are created when the class loads, so bag[0] to bag[3] are non-null from the
   * start.
   */
  static Vector[] bag = { new Vector(), new Vector(), new Vector(), new Vector() };
  static short npcIndex = -1;
  static String speakerNames[];
  static int gold = 9999999;
  static int blockY1 = 100;
  static int dropActor = -1, shownDropActor = -1;
  static Vector questList = new Vector();
  static short[] shopPrices;
  static short[] shopLevels;
  static short[] data2;
  static short[][] frameTable;
  static short[] actorCounts;
  static short[] actorKinds;
  static short[] storyFlags;
  static short[] data6;
  static short[] questStates;
  static short[][] actorInfo;
  static short[][] tileMap;
  static short[] data10;
  static short[] lostStats;
  static short[][] questRequirements;
  static short[] targetActors = { -1, -1 };
}
