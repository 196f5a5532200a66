/**
 * Holder of configuration defaults; the fields are package-private, so any class in the package
 * can change them directly.
 */
public final class GameConfig
{
  short[] boardSize = {108, 272};
  short[] offset = {0, 0};
  short startRow = 0, startCol = 0, maxLevel = 99;
  String title;
  short bestSlot = -1;
  short baseSpeed = 0, dropDelay = -1, lockDelay = -1, clearDelay = -1, pauseDelay = -1, minRow = 0, minCol = 0;
  short[] weights = { 0, 0, 0 };
  short[] weightMax = { 6, 6, 6 };
  short fallSpeed = 0, speedStep = 0, nextLevel = 0;
  int[] rows;
  short restart = 0;
  short[] spawnOffset = { 0, 0 };
  short hardDrop = 0, softDrop = 0, minSpeed = 99, maxSpeed = 999, fastDrop = 999, bossIndex = -1, timeLimit = 999, comboLimit = 9, lifeCount = 0;
  boolean soundOn = false;
  short[] bonusSlots = { -1, -1, -1 };
  short shake = 0, flash = 0, endDelay = 999;
  String[] labels = { "", "" };
  short statusType = -1, animFrame = 0, chatId = -1, questId = -1, questCount = 0, shopId = -1, shopRow = -1;
  short chaseTimer = 0, flip = 0, damageBonus = 0, deathTimer = 99, dropTimer = 0, hitShake = 9;
  short[] idleTimer = { 0, 0 };
}
