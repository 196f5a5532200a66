import java.util.Vector;

/**
 * Every field is static, so one copy is shared by all classes and keeps its value until some code
 * reassigns it.
 */
public final class GameState {
  /**
   * The short fields hold at most 32767; larger values wrap to negative when cast back to short.
   */
  static short Game_state = 0;
  static short RemainTime = 14;
  static short blockY = 117;
  static short Score = 0;
  static short Level = 0;
  static short link1_ = 0, label = 0, first = -1;
  static short Speed = 0;
  static short Next = -1;
  static short[] timer = { 0, 0, 0, 0 };
  static short[] Curblock = { 0, 0, 0, 0 };
  static short[] blockCounts = { 0, 0, 0, 0 };
  static short RandFlag = 0;
  /**
   * Thirteen slots, each starting at -1; TempLines below also has thirteen entries.
   */
  static short[] blockPool = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,  };
  static short[] BlockGroup = { -1, -1, -1, -1, -1, -1 };
  static short[] NextLists = { -1, -1, -1, -1, -1, -1 };
  static int[] TempLines = { 5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0, -1 };
  static int[] record1_2 = { 50, 50 };
  static int[] record5_6 = { 40, 40 };
  static int Status;
  static int diff = 1;
  static int selection = -1;
  static int level_ble[] = { 0, 100 };
  static int score_ble[] = { 0, 10 };
  static short FContain[];
  static short FContains[][];
  static short NextList[];
  static short NSDispl[];
  static short speedVal = 3;
  static short BkContain[][];
  static short BkBuffer[][];

  static boolean isPause = false, isOver = false, isStarted = false, isClear = false, Sound = false, vibration = false, isHelp = false, isBossMode = false;
  /**
   * Four Vectors, created once when the class loads and shared from then on.
   */
  static Vector[] StoreData = { new Vector(), new Vector(), new Vector(), new Vector() };
  static short lastKey = -1;
  static String Texts[];
  /**
   * An int is needed because 9999999 exceeds the short maximum of 32767.
   */
  static int totalSteps = 9999999;
  static int blockY1 = 100;
  static int link = -1, curr = -1;
  static Vector List = new Vector();
  static short[] data;
  static short[] data1;
  static short[] data2;
  static short[][] display;
  static short[] data3;
  static short[] data4;
  static short[] data5;
  static short[] data6;
  static short[] data7;
  static short[][] data8;
  static short[][] data9;
  static short[] data10;
  static short[] data11;
  static short[][] data12;
  static short[] StoreTemp = { -1, -1 };
}
