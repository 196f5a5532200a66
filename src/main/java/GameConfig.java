/**
 * One actor of a map screen: the player, a monster, an NPC or a drop on the ground; the fields are
 * package-private, so any class in the package can change them directly.
 */
public final class GameConfig
{
  short[] position = {108, 272};
  short[] offset = {0, 0};
  short actionStep = 0, facing = 0, maxLevel = 99;
  String name;
  short bestSlot = -1;
  short baseSpeed = 0, dropDelay = -1, lockDelay = -1, clearDelay = -1, pauseDelay = -1, minRow = 0, lastActionStep = 0;
  short[] damageNumbers = { 0, 0, 0 };
  short[] damageAges = { 6, 6, 6 };
  short fallSpeed = 0, speedStep = 0, nextLevel = 0;
  int[] stats;
  short action = 0;
  short[] spawnOffset = { 0, 0 };
  short lifeState = 0, respawn = 0, minSpeed = 99, maxSpeed = 999, fastDrop = 999, statusTimer = -1, freezeTimer = 999, comboLimit = 9, lifeCount = 0;
  boolean onScreen = false;
  short[] dropValues = { -1, -1, -1 };
  short dropEntry = 0, flash = 0, dropEntryCount = 999;
  String[] dropNames = { "", "" };
  short statusType = -1, type = 0, chatId = -1, questId = -1, questCount = 0, shopId = -1, shopRow = -1;
  short chaseTimer = 0, flip = 0, damageBonus = 0, deathTimer = 99, dropTimer = 0, hitShake = 9;
  short[] idleTimer = { 0, 0 };
}
