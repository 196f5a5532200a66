import java.util.Vector;

public class GameTables {
   static short startLevel = 0;
   static short maxLevel = 14;
   static short gridHeight = 117;

   static short cursorX = 0;
   static short cursorY = 0;
   static short selectedIndex = 0;
   static short moveCount = 0;
   static short lastDirection = -1;
   static short frameCounter = 0;
   static short targetIndex = -1;

   static short[] rowCounts = {0, 0, 0, 0};
   static short[] colCounts = {0, 0, 0, 0};
   static short[] slotCounts = {0, 0, 0, 0};

   static short comboCount = 0;
   static short[] shapeCodes = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   static short[] blockCodes = {-1, -1, -1, -1, -1, -1};
   static short[] tileCodes = {-1, -1, -1, -1, -1, -1};
   static int[] rowLimits = {5, 5, 5, 5, 5, 5, 0, 0, 0, 0, 0, 0, -1};
   static int[] pointLimits = {50, 50};
   static int[] sizeLimits = {40, 40};
   static int minScore = 0;
   static int stepSize = 1;
   static int bestScore = -1;

   static int[] scoreRange = {0, 100};
   static int[] speedRange = {0, 10};

   static short[] mapRows;
   static short[][] mapGrid;
   static short[] spriteIds;
   static short[] tileTypes;
   static short delayFrames = 9;

   static short[][] levelMaps;
   static short[][] enemyMaps;

   static boolean showHelp = false;
   static boolean isPaused = false;
   static boolean isGameOver = false;
   static boolean isSoundOn = false;
   static boolean isTimed = false;
   static boolean isFullscreen = false;
   static boolean isMuted = false;
   static boolean isDirty = false;

   static Vector[] pendingQueues = {new Vector(), new Vector(), new Vector(), new Vector()};
   static short lastKey = -1;

   static String labelText = "\u7c73\u4e3d\u5a05\u5a1c";
   static String[] labels;

   static int bestTime = 9999999;
   static int timeLimit = 100;
   static int timeBonus = -1;
   static int hiddenIndex = -1;

   static Vector pendingEvents = new Vector();
   static short[] hintCodes;

   static short[] wallCodes;
   static short[] doorCodes;
   static short[][] keyMaps;

   static short[] stepCodes;
   static short[] moveCodes;
   static short[] bombCodes;
   static short[] objectCodes;
   static short[] objectCounts;
   static short[][] cellCodes;
   static short[][] keyPositions;
   static short[] boxCodes;
   static short[] voidCodes;

   static short[] spareCodes;
   static short[][] caseCodes;
   static short[] ratioCodes = {-1, -1};
}
