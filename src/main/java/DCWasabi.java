import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCWasabi extends DChocMIDlet
{
  public static final boolean USE_SEPARATE_WALL_TILES = true;
  public static final boolean MIRROR_LEFT_WALL_TILES = false;
  private static boolean gameInProgress;
  // sin table for 256 angles
  /**
   * 256 entries per turn; getCos reads 64 ahead, a quarter turn.
   */
  private static short[] sinTable;
  public static final int SIN_ACCURACY_SHIFT = 13 + 1;
  public static final int DVC_MIRROR_MASK = 0x20000000;
  public static final int MISSION_TOWER_OF_DOOM = 8;
  private static GameObject missionMapSprite;
  private static GameObject[] missionMarkers;
  // Mission shown by each group of three markers on the map
  private static byte[] missionOrder = {7, 8, 9, 6, 5, 4, 1, 2, 3};
  public static int smCurrentMission;
  public static int smPreviousMission;
  private static Image[][] characterImageCache;
  private static String[][] missionTitles;
  private static String[][] missionBriefings;
  private static String[] hintTitle;
  private static String[][] textHelp;
  private static Image[] hintImages;
  private static String[] extraTitle;
  private static String[] extraText;
  /** Text ids per mission: title at 2 * mission, description at 2 * mission + 1 */
  private static final int[] missionTextIds = {170, 178, 163, 171, 164, 172, 165, 173, 166, 174, 167, 175, 168, 176, 169, 177,
      5, 6, 214, 215};
  private static int panelTarget;
  private static int panelCurrent;
  private static int panelSpeed;
  private static int panelSpeedDivisor = 100;
  private static int progressTarget;
  private static int progressCounter;
  private static int progressDelay;
  private static int rankUp;
  public static final int OBJECT_PLAYER = 0;
  public static final int MAX_OBJECT_COUNT = 256;
  /**
   * Slots above MAX_OBJECT_COUNT have fixed roles: 265-266 are the pickups handled by
   * trySpawnPickup and updatePickups, and 275-286 are run by updateObjects.
   */
  public static final int TOTAL_OBJECT_COUNT = 287;
  private static int targetObjectIndex;
  private static int nextObjectIndex;
  // number of active objects
  private static int objectCount;
  private static int objectLimit;
  public static GameObject[] smObject;
  private static short[][][] shapeCache;
  // type tables
  public static short[][] smObjectType;
  public static short[][] smGunInfo;
  // active game objects
  private static byte[] activeObjectIds;
  private static int highlightedObject;
  private static byte[] pathCost;
  private static byte[] pathParent;
  private static byte[] pathStack;
  private static int pathLength;
  private static byte[] subCellPos;
  private static int pathX;
  private static int pathY;
  private static Image[] floorImages;
  private static Image[] rightWallImages;
  private static Image[] leftWallImages;
  private static Image titleImage;
  private static GameObject titleSpriteRight;
  private static GameObject titleSpriteLeft;
  private static Image emblemImage;
  private static int[] introBandColors;
  private static int[] starLayer;
  public static int smEffectTimer;
  private static int updateDelay;
  private static boolean[] specialWeaponHit;
  public static final int GAMESTATE_PLAY = 0;
  public static final int GAMESTATE_LOADING = 1;
  public static final int GAMESTATE_MENU = 2;
  public static final int GAMESTATE_TEXTBOX = 5;
  public static final int GAMESTATE_GMG = 7;
  public static final int GAMESTATE_EXIT = 15;
  private static int levelStep;
  private static int loadingSteps;
  private static String[] loadingText;
  private static String[][] menuTextTable;
  private static int levelResult;
  public static int smGameState = -1;
  private static int returnState;
  private static boolean gameReady;
  private static int lastState;
  private static int alertTimer;
  private static int gridWidth;
  private static int gridHeight;
  public static int smCurrentLevel;
  private static int unlockedMissions;
  /**
   * Both arrays hold the ten mission entries that saveSettings and loadSettings loop over.
   */
  private static byte[] missionStars = new byte[10];
  private static int[] missionScores = new int[10];
  public static int smNextLevel;
  private static int levelEndTimer;
  private static int comboCount;
  private static int comboRate;
  private static int comboMeter;
  private static int powerCharge;
  private static int[][] playerStats;
  private static int[][] savedMissionStats;
  private static int frameTime;
  public static final int STORY_LAST_LEVEL = 20;
  /** First level index of each mission */
  private static short[] levelThresholds = {0, 1, 3, 7, 9, 10, 14, 16, 21, 131};
  private static GameObject targetArrow;
  private static GameObject[] rankIcons;
  private static int cheatProgress;
  public static final int CINEMATIC_PARAM_OBJECT_ID = 0;
  public static final int CINEMATIC_PARAM_TEXT = 1;
  public static final int CINEMATIC_PARAM_ACTOR = 2;
  public static final int CINEMATIC_PARAM_COUNT = 3;
  private static byte[][] actionTable;
  private static int cinematicIndex;
  private static int actionStep;
  public static int smCinematicBorderTime;
  private static boolean actionActive;
  private static int storyTimer;
  private static short[][] effectSlots;
  private static int activeEffects;
  private static int dialogId;
  private static int dialogPortrait;
  private static int dialogOpenTime;
  private static boolean needsRedraw;
  private static int[] dialogMap;
  private static int levelIntroStep;
  private static byte[] keyBuffer = new byte[8];
  private static boolean keyPending;
  private static int bossFireDelay;
  private static int bossImpactCount;
  private static int idleTimer;
  private static int keyCode;
  private static int releasedKey;
  private static boolean acceptKeys;
  private static boolean keyReleased;
  private static int heldKeyCount;
  private static boolean levelEndKeysShown = false;
  private static byte[][] triggerZones;
  private static int triggerZoneCount;
  private static byte[][] actionQueue;
  private static byte[] scriptData;
  private static int scriptPos;
  private static int[] hintDialogs = {190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202};
  private static boolean hintsEnabled;
  private static int hintIndex;
  private static int panLength;
  private static int cameraX;
  private static int cameraY;
  private static int[] cameraOffset;
  private static int panSource;
  private static int panTarget;
  private static int panProgress;
  private static int shakeTimer;
  public static final int COLLISION_BOX_OBJECT_CENTER = 1;
  public static final int COLLISION_BOX_GUN = 2;
  public static final int COLLISION_BOX_SUMO_HANDS = 3;
  private static boolean attackQueued;
  // index in smObject for current target
  public static int smPlayerTarget;
  private static int attackWindow;
  private static int powerAttackTimer;
  public static final int MISC_TARGET_POWER_ATTACK_BOX = 1;
  public static GameObject[] smMiscGraphics;
  public static GameObject smCharacterShadow;
  public static Image[] smHudBackground;
  private static boolean hudDirty;
  private static int[][] hudLayout;
  public static int smSoundVolume;
  public static final int RID_MENU_MUSIC = 65541;
  private static int[] floorImageIds;
  private static int[] wallImageIds;
  private static int currentMenu;
  private static int nextMenu;
  private static int menuOffsetY;
  private static boolean fullIntro = true;
  public static int smCurrentSong;
  private static boolean gameOver;
  private static boolean introFinished;
  private static boolean levelFinished;
  private static int menuStackTop;
  /** Ring buffer of previously visited menus */
  private static byte[] menuStack = new byte[16];
  /** Ring buffer of the selected item in each previously visited menu */
  private static byte[] selectionStack = new byte[16];
  private static int pendingSelection = -1;
  private static HudPainter menuScreen;
  private static HudPainter briefingScreen;
  private static GameObject[] portraitSprites;
  public static int m_mobileLeagueSeed;
  private static int weeklyScore;
  public static boolean menuDrawn = false;
  private static boolean menuInitialized = false;
  public static int sm_musicRID = -1;
  private static Loader currentScreen;
  private static int pendingState;
  public static MenuScreen exitScreen;
	private static String[][] stringTable;
	private static int frameCount;
	private static int lastFrameTime;
	private static int selectedIndex;
	private static int scrollOffset;
	private static int menuSize;
	private static int bonusScore;
    private static int survivors;
   private static String[][] briefingTexts;
	private static int stateTimer;
	private static int stateCounter;
	private static int gameTimer;
	private static String[][] dialogTexts;
	private static String[][] hintTexts;
	private static int      spawnCursor;
	private static int tickCount;

	private static final byte MAX_KEYS = 8;
	private static int chainTimer;

	private static int cellFracY;
	private static int cellFracX;

	private static int bonusTimer;
	private static int blinkTimer;
	private static int levelNumber;
	private static int weaponRange;
	private static String[][] textPages;
	private static String[] levelNames;
	private static int selectedItem;
	private static int hudHeight;
	private static int scrollX;
	private static int scrollY;
	private static int scrollStep;
	private static int levelTime;


  public void initLicenseManager() {}

private static final void resetInputState() {
  acceptKeys = true;
  keyPending = false;
  keyCode = -1;
  heldKeyCount = 0;
}

// Stores the eight score words big-endian, followed by the weapon and the level.
private static final void saveMissionData() {
  if (cheatProgress < 0xFFFF) {

    int offset = 0;
    byte[] data = new byte[34];
    for (int i = 0; i < 32; i++) {
      // Word i>>2 is written most significant byte first. The shift is 24, 16, 8, then 0 as i&3
      // runs from 0 to 3.
      data[offset++] = (byte) (playerStats[i >> 2][0]
          >> ((3 - (i & 3)) << 3) & 0xFF);
    }
    data[offset++] = (byte) smObjectType[0][7];
    data[offset] = (byte) smCurrentLevel;
    GameCanvas.writeRecordStore("t", data);
  }
}

private static final boolean hasSavedMission() {
  return GameCanvas.readRecordStore("t") != null;
}

// Reads the saved mission back and deletes the record.
private static final void loadMissionData() {
  // The record is indexed without a null check, so hasSavedMission must be true first. It is
  // deleted right after the read, so the save can be loaded only once.
  byte[] data = GameCanvas.readRecordStore("t");
  GameCanvas.writeRecordStore("t", null);

  playerStats = new int[8][2];
  int offset = 0;
  for (int i = 0; i < 32; i++) {
    // ORing into place relies on the fresh zeroed array created just above.
    playerStats[i >> 2][0] |= (data[offset++] & 0xFF) << ((3 - (i & 3)) << 3);
  }
  smObjectType[0][7] = (short) data[offset++];
  // Masking lets levels 128-255 round-trip. The weapon byte above comes back sign-extended.
  smCurrentLevel = data[offset] & 0xFF;

  // The saved total slot is ignored and recomputed after the eight words are restored.
  playerStats[7][0] = getTotalScore();
}

private static final void saveSettings() {
  if (cheatProgress < 0xFFFF) {

    int offset = 0;
    // Layout: five bytes per mission (stars, then the score big-endian) at 0-49, unlocked count at
    // 50, hints flag at 51, next hint index at 52, volume at 53. loadSettings reads the same
    // offsets in the same order.
    byte[] data = new byte[63];
    for (int i = 0; i < 10; i++) {
      data[offset++] = missionStars[i];

      data[offset++] = (byte) (missionScores[i] >> 24);
      data[offset++] = (byte) ((missionScores[i] >> 16) & 0xFF);
      data[offset++] = (byte) ((missionScores[i] >> 8) & 0xFF);
      data[offset++] = (byte) (missionScores[i] & 0xFF);
    }
    data[offset++] = (byte) unlockedMissions;
    if (hintsEnabled) {
      // The array starts zeroed, so a disabled hints flag needs no write.
      data[offset] = 1;
    }
    offset++;
    data[offset++] = (byte) hintIndex;
    data[offset] = (byte) smSoundVolume;

    if (smSoundVolume == 0) {
      // A zero volume is written as 3, the same value loadSettings uses when no record exists.
      data[offset] = 3;
    }

    GameCanvas.writeRecordStore("w", data);
  }
}

private static final void loadSettings() {

  // Defaults are set first so they survive when there is no record.
  smSoundVolume = 3;
  hintsEnabled = true;
  byte[] data;
  if ((data = GameCanvas.readRecordStore("w")) != null) {
    int offset = 0;
    for (int i = 0; i < 10; i++) {
      missionStars[i] = data[offset++];

      missionScores[i] = (data[offset++] & 0xFF) << 24;
      missionScores[i] |= (data[offset++] & 0xFF) << 16;
      missionScores[i] |= (data[offset++] & 0xFF) << 8;
      missionScores[i] |= (data[offset++] & 0xFF);
    }
    unlockedMissions = data[offset++];
    if (data[offset++] == 0) {
      hintsEnabled = false;
    }
    hintIndex = data[offset++];
    smSoundVolume = data[offset];
  }
}


public static final void changeGameState(int state) {
  GameCanvas.clearSoftKeys();

  hudDirty = true;

  needsRedraw = true;
  GameCanvas.repaintNow();

  // Menu texts are wrapped once, on the first state change, at the screen width then current.
  if (loadingText == null) {
    int w = GameCanvas.getScreenWidth();
    loadingText = HudPainter.wrapText(GameCanvas.getText(2),
        HudPainter.smallFont, w);

    menuTextTable = new String[5][];
    menuTextTable[0] = HudPainter.wrapText(GameCanvas.getText(95),
        HudPainter.smallFont, w);
    menuTextTable[1] = HudPainter.wrapText(GameCanvas.getText(74),
        HudPainter.smallFont, w);
    menuTextTable[2] = HudPainter.wrapText(GameCanvas.getText(96),
        HudPainter.smallFont, w);
    menuTextTable[3] = HudPainter.wrapText(GameCanvas.getText(97),
        HudPainter.smallFont, w);
    menuTextTable[4] = HudPainter.wrapText(GameCanvas.getText(218),
        HudPainter.smallFont, w);
  }

  // Remember which state the menu returns to.
  if (state == GAMESTATE_MENU
      && (smGameState == GAMESTATE_PLAY
        || smGameState == GAMESTATE_TEXTBOX
        || lastState == GAMESTATE_TEXTBOX)) {
    TileMap.resetLevelCache();
    returnState = smGameState;
    if (lastState == GAMESTATE_TEXTBOX) {
      returnState = GAMESTATE_TEXTBOX;
    }
  }
  // Every change goes through the loading state. The requested state waits in lastState, and
  // levelStep restarts at 0.
  levelStep = 0;
  lastState = state;
  smGameState = GAMESTATE_LOADING;
}


// Fills the player's health up to the next quarter step.
private static final void restorePlayerHealth(int delta) {
  // step is a quarter of the unsigned maximum health, so a maximum below 4 makes step zero and the
  // modulo below throws. Health only refills up to the next quarter mark, never past it. With a
  // maximum of 400 (step 100), health 230 and delta 50 gives 280; delta 100 stops at 300. Health
  // sitting exactly on a mark, including 0, does not refill.
  int step = (smObjectType[0][5] & 0xFFFF) >> 2;
  int remainder;
  if ((remainder = smObject[OBJECT_PLAYER].health % step) != 0) {
    smObject[OBJECT_PLAYER].health += Math.min(step, remainder + delta) - remainder;
    hudDirty = true;
  }
}

private static final void advanceStoryTimer(int delta) {
  int previous = storyTimer;
  storyTimer += delta;

  // The branches are exclusive, so at most one runs per call. Crossing 2000 clamps the timer to
  // 2000, so the next delta is measured from there.
  if (previous < 2000 && storyTimer >= 2000) {

    dialogId = 115;
    dialogPortrait = 0;
    changeGameState(GAMESTATE_TEXTBOX);
    storyTimer = 2000;
  } else if (previous < 2100 && storyTimer >= 2100) {

    int i = 127;
    while (--i >= 0) {
      if (smObject[i] != null && smObject[i].type == 8) {
        startCameraPan(i);
      }
    }
  } else if (storyTimer > 6000) {
    int i = MAX_OBJECT_COUNT;
    while (--i >= 0) {
      if (smObject[i] == null || smObject[i].cell != -1) {
        continue;
      }
      if (smObject[i].type == 77) {
        storyTimer -= 2000;
        shakeTimer = 200;
        TileMap.placeObject(i);
        break;
      }
      if (smObject[i].type == 8) {
        shakeTimer = 200;
        TileMap.placeObject(i);
        activeObjectIds[objectCount++] = (byte) i;
        break;
      }
    }
    // Past 11000 the sequence ends and the timer returns to 0, which stops the calls from
    // updateGameplay.
    if (storyTimer > 11000) {
      pauseCinematic();
      storyTimer = 0;
      startCameraPan(OBJECT_PLAYER);
    }
  }
}

private static final void updateGameplay(int delta) {
  int weapon, i, anim;

  if (smCurrentMission == 0) {
    // Mission 0 keeps the power charge pinned at 5000.
    powerCharge = 5000;
  }

  // The score is captured before anything awards points so a change can trigger a HUD redraw at
  // the end.
  int startScore = playerStats[0][0];

  comboCount = 0;
  comboRate = 0;
  GameObject misc;
  GameObject player = smObject[OBJECT_PLAYER];

  if (player.state != 6) {
    selectTarget();
  }

  if (smPlayerTarget != -1) {
    anim = 1;
    if (player.state == 1 && player.params[3] == 1) {
      anim = 0;
    }

    misc = smMiscGraphics[0];
    if (anim != misc.animation) {
      misc.setAnimation(anim, false);
    }

    misc.update(delta);
  }

  if (player.state == 5) {
    player.params[6] -= delta;
    if (player.params[6] <= smGunInfo[4][7]) {

      splashDamage(player.posX >> 16, player.posY >> 16, smGunInfo[4], 0);
    }
  } else if ((player.params[3] != 1) && (!attackQueued)) {
    if (player.health > 0) {
      restorePlayerHealth(delta);
    }
  } else {
    if ((player.state == 6) || smPlayerTarget != -1) {
      player.params[6] -= delta;
    }
    if (attackQueued) {
      player.params[6] = -1;
    }

    misc = smMiscGraphics[1];
    misc.update(delta);

    weapon = smObjectType[0][7];
    if (player.state == 6) {
      weapon = 6;
    }
    // params[6] is a countdown. Each shot adds the weapon's reload time, and the loop keeps
    // firing while it stays negative, catching up after a long frame. Weapon 6 fires only once per
    // frame. A queued attack forces it to -1 so at least one shot goes out.
    if (((smPlayerTarget != -1)
        && (player.params[6] <= smGunInfo[weapon][7]))
        || (attackQueued)) {
      alertNearby(OBJECT_PLAYER);
      do {

          fireWeapon(OBJECT_PLAYER, smPlayerTarget, weapon, 0);
          if (weapon == 1) {
            // Weapon 1 fires three shots per reload.
            fireWeapon(OBJECT_PLAYER, smPlayerTarget, weapon, 0);
            fireWeapon(OBJECT_PLAYER, smPlayerTarget, weapon, 0);
          }
          if (weapon == 6) {
            // Weapon 6 adds two extra shots at offsets of +8 and -8.
            fireWeapon(OBJECT_PLAYER, -1, 6, 8);
            fireWeapon(OBJECT_PLAYER, -1, 6, -8);
          } else {
            startMuzzleFlash();
          }

        player.params[6] += smGunInfo[weapon][0];
      } while ((weapon != 6) && (player.params[6] < 0));
    }

    if (smPlayerTarget == -1) {
      attackWindow -= delta;
      if (attackWindow <= 0) {
        player.params[3] = 0;
        // Clears bit 0 only.
        player.params[7] &= -2;
      }
    }

    attackQueued = false;
  }

  updateEnemyAi(delta);
  if (storyTimer != 0) {
    advanceStoryTimer(delta);
  }
  updateActiveObjects(delta);

  checkZoneTrigger(false);

  expireTracers();

  updateMuzzleFlash();

  updateProjectiles(delta);

  updatePickups(delta);

  updateObjects(delta);

  short[] visibleIds = TileMap.getVisibleObjects();

  updateAnimation(player);

  // A player in state 1 is not updated unless its mode is 1.
  if ((player.state != 1) || (player.animation == 1)) {
    player.update(delta);
  }

  i = TileMap.getVisibleCount();
  while (--i >= 0) {
    GameObject e = smObject[visibleIds[i]];
    if (smObjectType[e.type][12] == 1) {
      e.update(delta);
    }
  }

  if (alertTimer > 0) {
    alertTimer -= delta;
    if (alertTimer <= 0) {
      hudDirty = true;
    }
  }

  if (comboCount > 0) {

    // multiplier grows by one every 5000 combo points
    int multiplier = 1 + comboMeter / 5000;

    // With 12000 combo points the multiplier is 3, and the score gains comboRate * 3 * comboCount.
    comboRate *= multiplier;

    playerStats[0][0] += comboRate * comboCount;

    i = 10;
    while (--i >= 0) {
      // Only slots still in their first tick (age 1) take the combo value. With two or more hits,
      // the value is the type's column 13 * multiplier * hits.
      if (effectSlots[i][2] == 1) {
        effectSlots[i][1] = (short) comboRate;
        if (comboCount >= 2) {
          int id = effectSlots[i][0];
          int score = smObjectType[smObject[id].type][13];
          effectSlots[i][1] = (short) (score * multiplier * comboCount);
        }
      }
    }
  }

  // Combo points decay only while the player is not attacking. The HUD is redrawn when the
  // multiplier digit changes at a 5000 boundary.
  if (comboMeter > 0 && player.params[3] == 0) {
    int previousMeter = comboMeter;
    comboMeter -= delta;
    if (comboMeter <= 0) {
      comboMeter = 0;
      hudDirty = true;
    } else if (previousMeter / 5000 != comboMeter / 5000) {
      hudDirty = true;
    }
  }

  if (startScore != playerStats[0][0]) {
    hudDirty = true;
  }

  if (activeEffects > 0) {
    updateEffectTimers(delta);
  }
}

private static final void updateEffectTimers(int delta) {
  int i = 10;
  while (--i >= 0) {
    // effectSlots[i][2] is an age that starts at 1. The slot is freed once it reaches 900.
    if (effectSlots[i][2] > 0) {
      effectSlots[i][2] += delta;
      if (effectSlots[i][2] >= 900) {
        effectSlots[i][2] = 0;
        activeEffects--;
      }
    }
  }
}

// With low health, places an object from slots 265-266 on the tile centre of the given position.
private static final void trySpawnPickup(int posX, int posY) {
  int maxHealth = smObjectType[0][5] & 0xFFFF;
  int health;
  // && binds tighter than ||, so this reads (health at most a quarter and roll < 2) or (health at
  // most a half and roll == 0). The second random number is drawn only when the first clause
  // fails.
  if ((health = smObject[OBJECT_PLAYER].health) <= (maxHealth >> 2)
      && (TileMap.nextRandom() % 3) < 2
      || (health <= (maxHealth >> 1) && TileMap.nextRandom() % 3 == 0)) {
    int i = 267;
    // Slot 266 is tried before 265. When both are busy, nothing spawns.
    while (--i >= 265) {
      GameObject pickup = smObject[i];
      if (pickup.state == 0) {
        // Positions are 16.16 fixed point. Keeping the integer part and setting 0x8000 adds half a
        // tile, so the object sits in the tile centre.
        pickup.posX = (posX & 0xFFFF0000) | 0x8000;
        pickup.posY = (posY & 0xFFFF0000) | 0x8000;

        pickup.cell = -1;
        pickup.lifetime = 12000;
        pickup.state = 1;
        TileMap.placeObject(i);
        break;
      }
    }
  }
}

private static final void updatePickups(int delta) {
  int i = 267;
  while (--i >= 265) {
    GameObject obj = smObject[i];
    if (obj.state != 0) {
      obj.lifetime -= delta;
      if (obj.lifetime <= 0) {
        obj.state = 0;
        TileMap.removeObject(i);
      }
    }
  }
}

private static final void updateObjects(int delta) {
  GameObject obj;
  int i = TOTAL_OBJECT_COUNT;
  while (--i >= 275) {
    if ((obj = smObject[i]).state == 0) {
      continue;
    }
    obj.update(delta);
    if (obj.turnReady) {
      obj.state = 0;
      TileMap.removeObject(i);
    }
  }
}

private static final void drawNumber(int val, int power, int x, int y, int spacing, Graphics g, boolean prefix) {
  // The value is clamped to the digit count. Power 100000 draws six digits, with a maximum of
  // 999999, most significant first.
  val = Math.min(val, power * 10 - 1);
  GameObject digits = smMiscGraphics[2];
  if (prefix) {
    digits.setFrame(10);
    digits.draw(g, x, y);
    x += spacing;
  }
  while (power >= 1) {
    digits.setFrame(val / power % 10);
    digits.draw(g, x, y);
    x += spacing;
    power /= 10;
  }
}

private static final void drawHud(Graphics g) {
  int comboLevel;
  int w, h;
  GameObject e;
  boolean barsOnly = smCurrentMission == 0;

  w = GameCanvas.getScreenWidth();
  h = GameCanvas.getScreenHeight();
  g.setClip(0, 0, w, h);
  // bars turn red while alertTimer runs
  g.setColor((alertTimer <= 0) ? 0 : 0xFF0000);
  comboLevel = comboMeter / 5000;

  // Top and bottom bars.
  g.fillRect(0, 0, w, 33);

  g.fillRect(0, h - 33, w, 33);

  g.drawImage(smHudBackground[0], 0, 33 - 4 - smHudBackground[0].getHeight(),
      Graphics.TOP | Graphics.LEFT);
  if (barsOnly) {
    g.drawImage(smHudBackground[0], 0, h - smHudBackground[0].getHeight(),
        Graphics.TOP | Graphics.LEFT);
  }
  g.drawImage(smHudBackground[1], w - smHudBackground[1].getWidth(),
      h - smHudBackground[1].getHeight(), Graphics.TOP | Graphics.LEFT);

  g.fillRect(0, 33 - 4, w, 1);
  g.fillRect(0, h - 33 + 3, w, 1);
  g.setColor(0x7D283D);
  g.fillRect(0, 33 - 4 + 1, w, 2);
  g.fillRect(0, h - 33 + 1, w, 2);


  // Mission 0 shows only the bars and backgrounds.
  if (barsOnly) {
    return;
  }

  // Score.
  e = smMiscGraphics[2];
  e.setAnimation(0, false);
  int digitWidth = e.getWidth();
  int digitHeight = e.getHeight();
  // The score is right-aligned as six digits with a 4-pixel margin.
  drawNumber(playerStats[0][0], 100000, w - 4 - 6 * digitWidth, (33 - digitHeight) >> 1, digitWidth, g, false);

  // Health icon, drawn at 4/5 of its height.
  e.setAnimation(1, false);
  int iconWidth = e.getWidth();
  int barHeight = (e.getHeight() << 2) / 5;
  int y = (33 - barHeight) >> 1;
  e.draw(g, 4, y);

  // Health bar.
  int x = 4 + (iconWidth + 2);
  int barWidth = digitWidth << 3;

  g.setColor(0x820023);
  g.fillRect(x, y, barWidth, barHeight);

  g.setColor(0xFF0044);
  g.fillRect(x, y, barWidth * smObject[OBJECT_PLAYER].health / (smObjectType[0][5] & 0xFFFF), barHeight);

  g.setColor(0x4A0000);
  // This evaluates to 3 whatever the bar height.
  int markHeight = Math.max(3, Math.min(barHeight >> 2, 3));
  int quarterWidth = barWidth >> 2;

  // The four quarter marks match the steps used by restorePlayerHealth.
  for (int quarter = 0; quarter < 4; quarter++) {
    g.drawRect(x + 1 + quarterWidth * quarter, y + barHeight - markHeight, quarterWidth - 2, markHeight - 1);
  }

  g.setColor(0);
  g.drawRect(x, y, barWidth, barHeight - 1);
  int x2 = x + quarterWidth;
  g.fillRect(x2, y, 1, barHeight);
  x2 += quarterWidth;
  g.fillRect(x2, y, 1, barHeight);
  g.fillRect(x2 + quarterWidth, y, 1, barHeight);

  // Power bar.
  e = smMiscGraphics[3];
  // With 16 frames and a charge of 7500, frame (16 - 1) * 7500 / 15000 = 7.
  int frame = (e.getAnimationData()[4] - 1)
      * powerCharge / 15000;
  e.setFrame(frame);
  e.draw(g, 0, h);


  // Combo multiplier.
  if (comboLevel > 0) {
    x = e.getWidth() + 2;
    y = h - ((e.getHeight() + digitHeight) >> 1);

    e = smMiscGraphics[2];
    e.setAnimation(0, false);
    e.setFrame(11);
    e.draw(g, x, y);
    // Frame comboLevel + 1 is the multiplier itself. It shows only once the multiplier reaches 2.
    e.setFrame(comboLevel + 1);
    e.draw(g, x + digitWidth, y);
  }

}


private static final void addEffect(int objectId, int points) {
  int i = 10;
  while (--i >= 0) {
    // Slots are taken from index 9 downward. When all ten are in use, the effect is dropped.
    if (effectSlots[i][2] > 0) {
      continue;
    }
    effectSlots[i][2] = 1;
    effectSlots[i][0] = (short) objectId;
    effectSlots[i][1] = (short) points;
    activeEffects++;
    break;
  }
}

	private static final void scrollCamera(int delta) {
		int dy = 0;
		int dx = 0;
		
		if(panTarget == panSource && !actionActive) {
			if(panSource == OBJECT_PLAYER && smObject[OBJECT_PLAYER].state != 5 && (smCinematicBorderTime == 0 || !actionActive) && levelEndTimer == 0 && storyTimer == 0) {
				panLength = 0x190;
				
				// look ahead in the direction the player faces
				switch(smObject[OBJECT_PLAYER].params[7]) {
					case 0:
						dx = -panLength;
						dy = panLength;
						break;
					
					case 1:
						dy = panLength;
						break;
					
					case 2:
						dy = panLength;
					// Cases 2, 4 and 6 fall through to add the second axis, giving diagonals.
					case 3:
						dx = panLength;
						break;
					
					case 4:
						dx = panLength;
					case 5:
						dy = -panLength;
						break;
					
					case 6:
						dy = -panLength;
					default:
						dx = -panLength;
						break;
				}
			}
		} else {
			panProgress += delta;
			if(panProgress >= panLength) {
				panProgress = 0;
				panSource = panTarget;
				
				if(actionActive) {
					// Script entries are 3 bytes from index 1: object id, world slot, time. A
					// 7-byte script holds (7 - 1) / 3 = 2 entries.
					byte[] script = actionTable[cinematicIndex];
					
					dialogId = script[actionStep * 3 + 2] & 0xff;
					dialogId = dialogMap[dialogId];
					dialogPortrait = script[actionStep * 3 + 3];
					changeGameState(GAMESTATE_TEXTBOX);
					actionStep++;
					
					if(actionStep < (script.length - 1) / 3) {
						panTarget = findObjectIndex(script[actionStep * 3 + 1]);
					} else {
						actionActive = false;
						panTarget = OBJECT_PLAYER;
						pauseCinematic();
					}
					
					startCameraPan(panTarget);
				}
			}
		}
		
		if(smCinematicBorderTime != 0) {
			delta <<= 2;
		}
		
		// second pass works on the other axis
		for (int i = 2; --i >= 0; ) {
			// Index 1 eases toward the x look-ahead and index 0 toward y, each by at most delta per
			// call.
			if(dx < cameraOffset[i]) {
				cameraOffset[i] = Math.max(dx, cameraOffset[i] - delta);
			} else if(dx > cameraOffset[i]) {
				cameraOffset[i] = Math.min(dx, cameraOffset[i] + delta);
			}
			dx = dy;
		}
		
		int span = Math.max(1, panLength);
		
		int cx = smObject[panSource].posX;
		// Deltas are shifted down by 8 before the multiply so the product stays within int, then
		// shifted back; span never drops below 1. Example: targets one tile apart (0x10000) at
		// progress 200 of 400 give 0x8000, half a tile.
		cameraX = cx + (((smObject[panTarget].posX - cx >> 8) * panProgress / span) << 8);
		int cy = smObject[panSource].posY;
		cameraY = cy + (((smObject[panTarget].posY - cy >> 8) * panProgress / span) << 8);
	}
		
		
	private static final void startMuzzleFlash() {
		GameObject flash = smObject[0x108];
		
		GameObject player = smObject[OBJECT_PLAYER];
		short[] frameData = player.getAnimationData();
		int i = player.frameOffset;
		// Frame data is a count followed by 5 shorts per entry; only the first type-2 entry is
		// acted on.
		int count = frameData[i++];
		
		while(--count >= 0) {
			if(frameData[i] != 2) {
				i += 5;
				continue;
			}
			
			if(flash.state == 0) {
				int tile = player.cell;
				int direction;
				
				if((direction = player.params[7]) == 6) {
					// The position checks stop tile - 1 and tile - width from leaving the map.
					if((player.posX >> 16) > 0 && TileMap.hasWall(tile - 1, 0)) {
						return;
					}
				} else if(direction == 0 && (player.posY >> 16) > 0 && TileMap.hasWall(tile - TileMap.width, 0)) {
					return;
				}
				
				flash.state = 1;
				flash.cell = -1;
				
				placeMuzzleFlash();
				
				flash.setAnimation(smObjectType[0][7], false);
			}
			break;
		}
	}

	private static final void updateMuzzleFlash() {
		GameObject flash = smObject[0x108];
		
		if(flash.state != 0) {
			// While the object is invisible and the player is alive, it keeps following the player
			// instead of being cleared.
			if(!flash.turnReady && smObject[OBJECT_PLAYER].health > 0) {
				placeMuzzleFlash();
				return;
			}
			
			flash.state = 0;
			TileMap.removeObject(0x108);
		}
	}

	private static final void placeMuzzleFlash() {
		GameObject flash = smObject[0x108];
		GameObject player = smObject[OBJECT_PLAYER];
		int y = player.posY;
		int x = player.posX;
		
		int screenX = TileMap.toScreenX(x, y);
		int screenY = TileMap.toScreenY(x, y);
		
		// nudge the position one step in the facing direction
		switch(player.params[7]) {
			// Odd directions fall through into the next even case, so a diagonal nudges both axes
			// by one fixed-point unit.
			case 1:
				x++;
			case 0:
				y--;
				break;
				
			case 3:
				y++;
			case 2:
				x++;
				break;
				
			case 5:
				x--;
			case 4:
				y++;
				break;
				
			case 7:
				y--;
			case 6:
				x--;
				break;
				
			default:
				break;
		}
		
		short[] frameData = player.getAnimationData();
		int i = player.frameOffset;
		
		for(int count = frameData[i++]; --count >= 0; i += 5) {
			if(frameData[i] != 2)
				continue;
			
			// Every type-2 entry adds its offset, so several entries accumulate.
			screenX += frameData[i + 1] - player.getAnchorX();
			flash.params[1] = screenX;
			screenY += frameData[i + 2] - player.getAnchorY();
			flash.params[2] = screenY;
		}
		
		flash.posX = Math.min(Math.max(x, 0), (TileMap.width << 16) - 1);
		flash.posY = Math.min(Math.max(y, 0), (TileMap.height << 16) - 1);
		
		TileMap.placeObject(0x108);
	}

	private static final void expireTracers() {
		GameObject e;
		
		for(int i = 0x108; --i >= 0x100; ) {
			if((e = smObject[i]).state == 0)
				continue;
			
			// Covers slots 0x100 to 0x107. An object is cleared on the call that finds params[0]
			// equal to 1.
			if(e.params[0]++ == 1) {
				e.state = 0;
				TileMap.removeObject(i);
			}
		}
	}

	private static final void collectItemsAt(int cell) {
		for(int item = TileMap.firstObjectAt(cell) ; item != -1; item = smObject[item].nextInCell) {
			switch(smObject[item].type) {
				case 0xa: {
					// restores a quarter of the player's maximum health
					int maxHealth = smObjectType[0][5] & 0xffff;
					// At full health the break leaves the item on the map. Otherwise control falls
					// into case 0xd and the item is removed. Example: maxHealth 100 heals 25,
					// capped at 100.
					if(smObject[OBJECT_PLAYER].health == maxHealth)
						break;
					
					smObject[OBJECT_PLAYER].health = Math.min(smObject[OBJECT_PLAYER].health + (maxHealth >> 2), maxHealth);
				}
				
				case 0xd:
					// This type test keeps health items from also granting the 500 points.
					if(smObject[item].type == 13) {
						playerStats[0][0] += 0x1f4;
						playerStats[1][0] += 0x1f4;
						addEffect(OBJECT_PLAYER, 0x1f4);
					}
					smObject[item].state = 0;
					TileMap.removeObject(item);
					hudDirty = true;
				break;
				
				default:
				break;
			}
		}
	}

	private static final void chooseChaseDirection(GameObject e) {
		int targetX, targetY;
		GameObject player = smObject[OBJECT_PLAYER];
		
		targetX = player.posX >> 16;
		targetY = player.posY >> 16;
		
		// Type 7 chases only along its own row. Type 4 with params[3] equal to 1 keeps to one
		// axis; ~1 folds diagonals onto an even direction.
		if(e.type == 7) {
			targetY = e.posY >> 16;
		} else if(e.type == 4 && e.params[3] == 1) {
			int orientation = e.params[7] & ~1;
			
			if(orientation != 6 && orientation != 2) {
				targetY = e.posY >> 16;
			} else {
				targetX = e.posX >> 16;
			}
		} else if(e.params[4] == 1) {
			if((smObjectType[e.type][16] & 0x10) != 0) {
				// ((random & 1) << 3) - 4 is either -4 or +4.
				targetX += ((TileMap.nextRandom() & 1) << 3) - 4;
				targetY += ((TileMap.nextRandom() & 1) << 3) - 4;
			}
		} else {
			targetX = (e.posX >> 16) + TileMap.nextRandom() % 8 - 4;
			targetY = (e.posY >> 16) + TileMap.nextRandom() % 8 - 4;
		}
		
		findPath(e, targetX, targetY, 0);
	}

	private static final boolean moveObject(int id) {
		GameObject e = smObject[id];
		
		int ex = e.posX >> 16;
		int blockX = ex >> 2;
		
		int ey = e.posY >> 16;
		int blockY = ey >> 2;
		
		boolean followPath = true;
		
		int targetX = e.params[1];
		int dx = targetX - ex;
		int targetY = e.params[2];
		int dy = targetY - ey;
		
		// next waypoint of the path, as a block index
		int waypoint = e.path[e.params[5]] & 0xff;
		
		// Path waypoints are consumed with params[5] counting down to 0. At index 0, a block
		// holding the target turns followPath off, and the raw tile delta steers instead. Example:
		// gridWidth 10 and waypoint 23 give row 2, column 3.
		if(waypoint == blockY * gridWidth + blockX) {
			if(e.params[5] == 0) {
				followPath = waypoint != (targetX >> 2) + (targetY >> 2) * gridWidth;
			} else {
				waypoint = e.path[--e.params[5]] & 0xff;
			}
		}
		
		if(followPath) {
			int row = waypoint / gridWidth;
			
			dx = waypoint - row * gridWidth - blockX;
			dy = row - blockY;
		}
		
		int oldDirection = e.params[7];
		
		if(tryMove(e, dx, dy)) {
			findPath(e, targetX + (((TileMap.nextRandom() & 1) << 3) - 4),
				targetY + (((TileMap.nextRandom() & 1) << 3) - 4), 0);
		}
		
		// Returns true when the direction is unchanged.
		if(e.params[7] == oldDirection) {
				return true;
		}
		
		return false;
	}

	private static final boolean tryMove(GameObject ob, int dx, int dy) {
		
		// Vertical deltas take priority; a zero delta idles the object.
		if(dy < 0) {
			return tryTurn(ob, 0);
		}
		
		if(dy > 0) {
			return tryTurn(ob, 4);
		}
		
		if(dx < 0) {
			return tryTurn(ob, 6);
		}
		
		if(dx > 0) {
			return tryTurn(ob, 2);
		}
		
		ob.state = 1;
		return false;
	}

	/**
	 * For left or right moves (dir 6 or 2) this searches the rows of the object's 4-tile block,
	 * and for up or down (0 or 4) the columns. A lane is free when its tile and the next one in
	 * the move direction are walkable and unoccupied. Returns the lane's offset from the current
	 * one.
	 */
	private static final int findFreeOffset(int ex, int ey, int dir) {
		int step = -1;
		int laneStep = 1;
		int laneEnd = 4;
		
		if(dir == 4 || dir == 2) {
			step = 1;
		}
		
		if(dir != 0 && dir != 4) {
			// scan the lanes of the 4-tile block, first forward, then backward
			int i = 2;
			out:while(--i >= 0) {
				int lane = ey & 3;
				if(i == 0) {
					laneStep = -1;
					laneEnd = -1;
					lane--;
				}
				
				in:while(lane != laneEnd) {
					int laneY = lane | ey & ~3;
					int ahead = 0;
					
					while(ahead != step << 1) {
						if(TileMap.isInside(ex + ahead, laneY) && !TileMap.isSolidTile(ex + ahead + laneY * TileMap.width)) {
							ahead += step;
							continue;
						}
						
						// A blocked first tile ends this whole scan direction, not just this lane,
						// so lanes beyond it are never tried.
						if(ahead == 0) continue out;
						
						lane += laneStep;
						continue in;
					}
					return laneY - ey;
				}
			}
		} else {
			int i = 2;
			out:while(--i >= 0) {
				int lane = ex & 3;
				if(i == 0) {
					laneStep = -1;
					laneEnd = -1;
					lane--;
				}
				
				in:while(lane != laneEnd) {
					int laneX = lane | ex & ~3;
					int ahead = 0;
					
					while(ahead != step << 1) {
						if(TileMap.isInside(laneX, ey + ahead) && !TileMap.isSolidTile(laneX + (ey + ahead) * TileMap.width)) {
							ahead += step;
							continue;
						}
						
						if(ahead == 0) continue out;
						
						lane += laneStep;
						continue in;
					}
					return laneX - ex;
				}
			}
		}
		
		// 0x80000000 (Integer.MIN_VALUE) is the sentinel for no free lane; callers compare against
		// it, so a real offset can never take this value.
		return 0x80000000;
	}

	/**
	 * Repeats findFreeOffset, stepping one tile forward whenever the lane is clear, until it
	 * passes the edge of the 4-tile block. Returns the total sideways shift or the sentinel.
	 * Example: ex 5 stops at column 3 for dir 6 and at column 8 for dir 2.
	 */
	private static final int findFreeDistance(int ex, int ey, int dir) {
		int step = -1;
		
		if(dir != 0 && dir != 4) {
			int edge = (ex & ~3) - 1;
			
			if(dir == 2) {
				step = 1;
				edge = (ex | 3) + 1;
			}
			
			int laneY = ey;
			
			int shift;
			
			while((shift = findFreeOffset(ex, laneY, dir)) != 0x80000000) {
				laneY += shift;
				
				if(shift == 0) {
					ex += step;
				}
				
				if(ex == edge) {
					return laneY - ey;
				}
			}
			
			return 0x80000000;
		}
		
		int edge = (ey & ~3) - 1;
		
		if(dir == 4) {
			step = 1;
			edge = (ey | 3) + 1;
		}
		
		int laneX = ex;
		
		int shift;
		
		while((shift = findFreeOffset(laneX, ey, dir)) != 0x80000000) {
			laneX += shift;
			
			if(shift == 0) {
				ey += step;
			}
			
			if(ey == edge) {
				return laneX - ex;
			}
		}
		
		return 0x80000000;
	}

	/**
	 * Returns true when the object stops: either no lane is free, or this is a reversal while
	 * already moving (state 2), which idles the object for a step instead of flipping it. Returns
	 * false after setting params[8] and state 2.
	 */
	private static final boolean tryTurn(GameObject ob, int dir) {
		int y = ob.posY >> 16;
		int offset = findFreeOffset(ob.posX >> 16, y, dir);
		
		if(offset != 0x80000000) {
			int moveX = 0;
			int moveY;
			
			// An offset of 0 means the lane ahead is clear, so the object steps forward; otherwise
			// it moves sideways into the free lane.
			if(dir != 0 && dir != 4) {
				moveY = offset;
				
				if(offset == 0) {
					moveX = 1;
					if(dir == 6) {
						moveX = -1;
					}
				}
			} else {
				moveY = 0;
				moveX = offset;
				
				if(offset == 0) {
					moveY = 1;
					if(dir == 0) {
						moveY = -1;
					}
				}
			}
			
			int current = ob.params[8];
			
			// true when the new direction is the opposite of the current one
			boolean reverse = current == 0;
			
			int newDirection = 4;
			
			if(moveX < 0) {
				reverse = current == 2;
				newDirection = 6;
			} else if(moveX > 0) {
				reverse = current == 6;
				newDirection = 2;
			} else if(moveY < 0) {
				reverse = current == 4;
				newDirection = 0;
			}
			
			if(!reverse || ob.state != 2) {
				ob.params[8] = newDirection;
				ob.state = 2;
				
				return false;
			}
		}
		
		ob.state = 1;
		return true;
	}

	/**
	 * Positions are 16.16 fixed point. Each call moves at most one tile (0x10000) and returns the
	 * share of time used, so callers loop until the time runs out. Example: speed 100 and time
	 * 1000 give distance 100000, a move of 65536 and a return of 655. speed * time must be nonzero
	 * because it is a divisor.
	 */
	private static final int slideObject(GameObject ob, int speed, int time, int axis,
		int subOffset, boolean damage) {
		int farOffset = 0xffff - subOffset;
		int x = ob.posX;
		int y = ob.posY;
		
		int wallTile = (y >> 16) * TileMap.width + (x >> 16);
		int actor;
		
		int distance = speed * time;
		int move = Math.min(Math.abs(distance), 0x10000);
		
		int next;
		int tile;
		int pos;
		int frac;
		
		if(axis == 0) {
			tile = x >> 16;
			
			pos = x;
			
			frac = x & 0xffff;
			
			if(distance < 0) {
				// When the move crosses into the next tile, an occupied tile stops the object
				// subOffset inside its own tile. The exception is damage on with a first object
				// that has flag [6] equal to 1: that object is hit and passed. At the map edge the
				// object is held at the margin.
				if(frac <= subOffset || move > frac) {
					if(tile < 1) {
						next = subOffset;
					} else {
						wallTile--;
						
						if(TileMap.isSolidTile(wallTile)) {
							if(!damage || (actor = TileMap.firstObjectAt(wallTile)) == -1 
								|| smObjectType[smObject[actor].type][6] != 1) {
								next = pos & 0xffff0000 | subOffset;
							} else {
								damageObject(actor, smGunInfo[11], 0);
								
								next = pos - move;
							}
						} else next = pos - move;
					 }
				} else next = pos - move;
				
			} else if(frac >= farOffset || move > (0xffff - frac)) {
				if(tile >= TileMap.width - 1) {
					next = pos & 0xffff0000 | farOffset;
				} else {
					wallTile++;
					
					if(TileMap.isSolidTile(wallTile)) {
						if(!damage || (actor = TileMap.firstObjectAt(wallTile)) == -1
							|| smObjectType[smObject[actor].type][6] != 1) {
							next = pos & 0xffff0000 | farOffset;
						} else {
							damageObject(actor, smGunInfo[11], 0);
							
							next = pos + move;
						}
					} else next = pos + move;
				 }
			} else next = pos + move;
			
			ob.posX = next;
			
			// keep the object off the walls above and below
			if(subOffset != 0) {
				tile = ob.posY >> 16;
				wallTile = (next >> 16) + tile * TileMap.width;
				
				if((ob.posY & 0xffff) < subOffset && tile >= 1 && TileMap.isSolidTile(wallTile - TileMap.width)) {
					ob.posY = ob.posY & 0xffff0000 | subOffset;
				} else if((ob.posY & 0xffff) > farOffset && tile < TileMap.height - 1
				&& TileMap.isSolidTile(wallTile + TileMap.width)) {
						ob.posY = ob.posY & 0xffff0000 | farOffset;
				}
			}
		} else {
			tile = y >> 16;
			
			pos = y;
			
			frac = y & 0xffff;
			
			if(distance < 0) {
				if(frac <= subOffset || move > frac) {
					if(tile < 1) {
						next = subOffset;
					} else {
						if(TileMap.isSolidTile(wallTile - TileMap.width)) {
							if(!damage || (actor = TileMap.firstObjectAt(wallTile - TileMap.width)) == -1
							|| smObjectType[smObject[actor].type][6] != 1) {
								next = pos & 0xffff0000 | subOffset;
							} else {
								damageObject(actor, smGunInfo[11], 0);
								
								next = pos - move;
							}
						} else next = pos - move;
					}
					
				} else {
					next = pos - move;
				}
			} else if(frac >= farOffset || move > (0xffff - frac)) {
				if(tile >= TileMap.height - 1) {
					next = pos & 0xffff0000 | farOffset;
				} else {
					if(TileMap.isSolidTile(wallTile + TileMap.width)) {
						if(!damage || (actor = TileMap.firstObjectAt(wallTile + TileMap.width)) == -1
							|| smObjectType[smObject[actor].type][6] != 1) {
							next = pos & 0xffff0000 | farOffset;
						} else {
							damageObject(actor, smGunInfo[11], 0);
							
							next = pos + move;
						}
					} else next = pos + move;
				}
				
			} else next = pos + move;
			
			ob.posY = next;
			
			// keep the object off the walls left and right
			if(subOffset != 0) {
				tile = ob.posX >> 16;
				wallTile = tile + (next >> 16) * TileMap.width;
				
				if((ob.posX & 0xffff) < subOffset && tile >= 1 && TileMap.isSolidTile(wallTile - 1)) {
					ob.posX = ob.posX & 0xffff0000 | subOffset;
				} else if((ob.posX & 0xffff) > farOffset && tile < TileMap.width - 1
				&& TileMap.isSolidTile(wallTile + 1)) {
					ob.posX = ob.posX & 0xffff0000 | farOffset;
				}
			}
		}
		
		// time used up by the distance actually moved
		return move * time / Math.abs(distance);
	}

	private static final void updateActiveObjects(int delta) {
		GameObject e;
		
		for(int slot = objectCount; --slot >= 0; ) {
			byte id = activeObjectIds[slot];
			
			if((e = smObject[id]).health <= 0) {
				if(e.turnReady && id != OBJECT_PLAYER) {
					TileMap.removeObject(id);
					
					triggerActionsForObject(id);
					
					removeId(id);
					
					if(e.type == 7) {
						storyTimer = 1;
						continue;
					}
					
					if(e.type == 8) {
						// Removes every type-77 object among the first 256 slots from the map.
						for(int j = MAX_OBJECT_COUNT; --j >= 0; ) {
							if(smObject[j] != null && smObject[j].type == 77)
								TileMap.removeObject(j);
						}
						
						startCameraPan(OBJECT_PLAYER);
					}
				}
				continue;
			}
			
			// Objects outside the view range are skipped, and their timers do not run.
			if(!withinRange(e.posX - cameraX,
				e.posY - cameraY, objectLimit)) {
				continue;
			}
			
			int speed = 0;
			
			e.timer -= delta;
			
			// States 2 and 4 move at the type's speed, halved for non-players with params[4] equal
			// to 0. State 3 moves at 100 until its timer expires.
			if(e.state != 2 && e.state != 4) {
				if(e.state == 3) {
					speed = 100;
					
					if(e.timer < 0) {
						e.state = 1;
					}
				}
			} else {
				speed = smObjectType[e.type][4];
				
				if (id != OBJECT_PLAYER && e.params[4] == 0) speed >>= 1;
			}
			
			if(e.state == 1 && id != OBJECT_PLAYER) {
				if((e.timer < 0) && (e.params[3] == 0 ||
					(smObjectType[e.type][16] & 2) != 0)) {
					chooseChaseDirection(e);
					moveObject(id);
				}
			} else if(speed != 0) {
				int stepY = 0;
				int stepX = 0;
				
				int lastCell = e.cell;
				int direction;
				
				// 0 moves up, 2 right and 4 down. Any other value moves left, with 5 adding down
				// and 7 adding up.
				if((direction = e.params[8]) == 0) {
					stepY = -speed;
				} else if(direction == 1) {
					stepX = speed;
					stepY = -speed;
				} else if(direction == 2) {
					stepX = speed;
				} else if(direction == 3) {
					stepX = speed;
					stepY = speed;
				} else if(direction == 4) {
					stepY = speed;
				} else {
					 stepX = -speed;
					 if(direction == 5) {
					 	stepY = speed;
					 } else if(direction == 7) {
					 	stepY = -speed;
					 }
				}
				
				// first pass moves along y, second along x
				outer:for(int axis = 2; --axis >= 0; ) {
					if(stepY != 0) {
						int remaining = delta;
						do {
							remaining -= slideObject(e, stepY, remaining, axis, 0x6666, false);
							
							int cell;
							// On entering a new cell, NPCs re-path, and movement for this frame
							// stops if the direction is kept or the object idles. The player picks
							// up items and checks zones instead.
							if((cell = (e.posY >> 16) * TileMap.width + (e.posX >> 16)) != lastCell) {
								lastCell = cell;
								if (id != OBJECT_PLAYER) {
									if(e.state != 3 && (moveObject(id) || e.state == 1)) {
										break outer;
									}
								} else {
									collectItemsAt(cell);
									checkZoneTrigger(false);
								}
							}
						} while(remaining > 0);
					}

                    stepY = stepX;
				}
				
				TileMap.placeObject(id);
			}
			if(e.timer < 0) {
				e.timer = 1000;
			}
			
		}
	}

	private static final boolean checkZoneTrigger(boolean firePressed) {
		int ox = smObject[OBJECT_PLAYER].posX >> 16;
		int oy = smObject[OBJECT_PLAYER].posY >> 16;
		int oldHighlight = highlightedObject;
		byte [] zone;
		
		highlightedObject = -1;
		for(int l = triggerZoneCount; --l >= 0; ) { 
			zone = triggerZones[l];
			
			// Zone bytes are x, y, width, height, trigger id, object id (255 for none) and kind.
			if(ox >= zone[0] && oy >= zone[1] && ox < zone[0] + zone[2]
				&& oy < zone[1] + zone[3]) {
				if(zone[6] == 0 || firePressed) {
					runActionsForTrigger(zone[4]);
					
					// move the zone out of reach so it fires only once
					zone[0] = 0x7f;
				}
				
				// Kind 1 zones highlight their object with looping animation 1 and return at once,
				// so later zones are skipped; another object still highlighted is reset here. With
				// firePressed, animation 2 plays once and the highlight is cleared.
				if(zone[6] == 1) {
					byte objectId = zone[5];
					
					if((objectId & 0xff) != 255 && smObject[OBJECT_PLAYER].params[3] == 0) {
						highlightedObject = findObjectIndex(objectId);
						
						GameObject target = smObject[highlightedObject];
						
						int anim = 1;
						
						boolean loop = true;
						
						if(firePressed) {
							anim = 2;
							loop = false;
							highlightedObject = -1;
						}
						
						if(target.animation != anim) {
							target.setAnimation(anim, loop);
						}
					}
					if(oldHighlight != -1 && oldHighlight != highlightedObject && smObject[oldHighlight].animation == 1) {
						smObject[oldHighlight].setAnimation(0, true);
					}
					
					return true;
				}
			}
		}
		
		// highlightedObject is always -1 here, so this resets any previously highlighted object.
		if(oldHighlight != highlightedObject) {
			smObject[oldHighlight].setAnimation(0, true);
		}
		
		return false;
	}

	
	private static final void nextScriptCommand() {
		runActionsForTrigger(scriptData[scriptPos++]);
		
		// The array is dropped after its last byte, so it must be checked for null before the next
		// call.
		if(scriptPos == scriptData.length) {
			scriptData = null;
		}
	}

    private static final void spawnExplosion(int posX, int posY, int action) {
        // Scans slots 286 down to 275 and takes the first free one. When all are busy, no
        // explosion is spawned.
        int slot = TOTAL_OBJECT_COUNT;
        while (--slot >= 275) {
            GameObject explosion;
            if ((explosion = smObject[slot]).state == 0) {
                explosion.state = 1;
                // -1 matches no tile, so the first tile is always treated as new.
                explosion.cell = -1;
                explosion.posX = posX;
                explosion.posY = posY;
                explosion.setAnimation(action, false);
                TileMap.placeObject(slot);
                return;
            }
        }
    }

    private static final void spawnProjectile(int shooterIndex, int targetX, int targetY, int gun) {
        GameObject shooter = smObject[shooterIndex];
        // Projectiles use slots 274 down to 267; a shot is dropped when none is free.
        int slot = 275;
        while (--slot >= 267) {
            GameObject shot;
            if ((shot = smObject[slot]).state == 0) {
                int dy = targetY - shooter.posY;
                int dx = targetX - shooter.posX;
                int distance = approxDistance(dx, dy);
                short speed = smGunInfo[gun][5];
                // Each component is scaled by speed / distance, giving a velocity of about speed
                // along the line to the target.
                shot.params[0] = dx * speed / distance;
                shot.params[1] = dy * speed / distance;
                if (gun == 11 || gun == 12) {
                    // These shots fly out and come back
                    distance = (distance + 65536) << 1;
                }
                // The lifetime is kept twice. params[3] stays fixed for the turn-back test and
                // the trail curve, while remaining counts down.
                int lifetime = distance / speed;
                shot.params[3] = lifetime;
                shot.remaining = lifetime;
                shot.params[2] = gun;
                shot.params[4] = shooterIndex;
                shot.state = 2;
                shot.cell = -1;
                shot.posX = shooter.posX;
                shot.posY = shooter.posY;
                shot.trailOffset = 0;
                if (gun == 5) {
                    shot.setAnimation(0, true);
                } else if (gun != 6 && gun != 14) {
                    if (gun == 11) {
                        shot.setAnimation(2, false);
                    } else {
                        shot.setAnimation(3, true);
                    }
                } else {
                    shot.setAnimation(1, false);
                }
                TileMap.placeObject(slot);
                return;
            }
        }
    }

    private static final void updateProjectiles(int step) {
        int slot = 275;
        while (--slot >= 267) {
            GameObject shot;
            if ((shot = smObject[slot]).state != 0) {
                // Layout of params: [0] and [1] are the X and Y velocity, [2] the gun, [3] the
                // total lifetime and [4] the shooter's slot.
                int[] params = shot.params;
                int lastTile = shot.cell;
                int gun = params[2];
                short[] gunInfo = smGunInfo[gun];
                int previousRemaining = shot.remaining;
                // If the shot outlives its lifetime this frame, step is cut so it moves only for
                // the time it had left. Example: remaining 30 and step 50 give remaining -20 and
                // step 30.
                shot.remaining -= step;
                if (shot.remaining < 0) {
                    step += shot.remaining;
                }
                boolean bouncing = gun == 11;
                if (gun == 11 || gun == 12) {
                    // Turn back halfway through the flight
                    int half = params[3] >> 1;
                    // Fires only on the frame that crosses the midpoint. Step is then cut by the
                    // time spent past it. Example: half 100, previous 120 and step 50 give
                    // remaining 70 and step 50 + (70 - 100) = 20.
                    if (previousRemaining > half && shot.remaining <= half) {
                        params[0] *= -1;
                        params[1] *= -1;
                        step += shot.remaining - half;
                    }
                }
                int velocityX = params[0];
                int velocity = params[1];
                // Axis 1 (Y, params[1]) is moved first, then axis 0 (X); velocity is swapped to
                // velocityX at the end of the first pass.
                int axis = 2;
                axisLoop:
                while (--axis >= 0) {
                    if (velocity != 0) {
                        int left = step;
                        do {
                            left -= slideObject(shot, velocity, left, axis, 0, bouncing);
                            int tileX = shot.posX >> 16;
                            int tileY = shot.posY >> 16;
                            int tile = tileY * TileMap.width + tileX;
                            // Hits are tested only when the shot enters a new tile, so an object
                            // is not hit again while the shot stays on its tile.
                            if (tile != lastTile) {
                                lastTile = tile;
                                int hit;
                                if ((hit = TileMap.firstObjectAt(tile)) != -1) {
                                    // Non-returning shots stop only on objects whose type has
                                    // column 10 set to 1. Returning shots splash every object tile
                                    // they cross and keep flying.
                                    if (gun != 11 && gun != 12) {
                                        if (smObjectType[smObject[hit].type][10] == 1) {
                                            shot.remaining = 0;
                                            break axisLoop;
                                        }
                                    } else {
                                        splashDamage(shot.posX >> 16, shot.posY >> 16, gunInfo, params[4]);
                                    }
                                } else if (TileMap.isSolidTile(tile)) {
                                    shot.remaining = 0;
                                    // Leaving by the label also skips the remaining axis for this
                                    // frame.
                                    break axisLoop;
                                }
                            }
                        } while (left > 0);
                    }
                    velocity = velocityX;
                }
                if (shot.remaining <= 0) {
                    shot.state = 0;
                    splashDamage(shot.posX >> 16, shot.posY >> 16, gunInfo, params[4]);
                    if (gun != 11 && gun != 12) {
                        shakeTimer = 200;
                        int explosionAction = 1;
                        if (params[2] == 5) {
                            explosionAction = 2;
                        }
                        spawnExplosion(shot.posX, shot.posY, explosionAction);
                        if (gun == 14) {
                            bossFireDelay = 4000;
                            bossImpactCount++;
                            GameObject shooter = smObject[params[4]];
                            // On every second impact, the duration is shortened while the
                            // shooter's health is at or below half of column 5 of its type, read
                            // as unsigned 16-bit. The same rule is repeated for guns 11 and 12.
                            if ((bossImpactCount & 1) == 0 && shooter.health <= (smObjectType[shooter.type][5] & 0xffff) >> 1) {
                                bossFireDelay = 1000;
                            }
                        }
                    } else if (gun == 11) {
                        bossFireDelay = 2000;
                        bossImpactCount++;
                        GameObject shooter = smObject[params[4]];
                        if ((bossImpactCount & 1) == 0 && shooter.health <= (smObjectType[shooter.type][5] & 0xffff) >> 1) {
                            bossFireDelay = 500;
                        }
                    } else if (gun == 12) {
                        bossFireDelay = 3000;
                        bossImpactCount++;
                        GameObject shooter = smObject[params[4]];
                        if ((bossImpactCount & 1) == 0 && shooter.health <= (smObjectType[shooter.type][5] & 0xffff) >> 1) {
                            bossFireDelay = 750;
                        }
                    }
                    TileMap.removeObject(slot);
                } else {
                    if (params[2] == 5) {
                        shot.trailOffset = computeTrailOffset(shot);
                    }
                    TileMap.placeObject(slot);
                }
            }
        }
    }

    private static final int computeTrailOffset(GameObject shot) {
        // Only called while remaining > 0, and remaining never exceeds lifetime, so the divisions
        // are by a positive number.
        int lifetime = shot.params[3];
        int remaining = shot.remaining;
        // Base falls from 32 to 0 as the shot ages. The sine angle runs from 0 up to 128 over the
        // lifetime, and the wave amplitude grows with the lifetime: 8192 gives amplitude 65, so
        // the factor is 130.
        int base = remaining * 32 / lifetime;
        int angle = ((lifetime - remaining) << 7) / lifetime;
        int amplitude = lifetime * 65 >> 13;
        return base + (getSin(angle) * (65 + amplitude) >> 15);
    }

    private static final void drawProgressBar(Graphics graphics) {
        int x = 0;
        int screenHeight = GameCanvas.getScreenHeight();
        int screenWidth = GameCanvas.getScreenWidth();
        int width = screenWidth;
        int barHeight = briefingScreen.height;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);
        int top;
        if (dialogPortrait == 5) {
            // Progress runs from 0 to 400. Mode 5 rises from the bottom edge, so barHeight 40 at
            // progress 200 puts top at screenHeight - 20. Other modes grow sideways, mode 0 from
            // the right edge.
            top = screenHeight - barHeight * dialogOpenTime / 400;
            graphics.fillRect(0, top, screenWidth, screenHeight - top);
        } else {
            top = screenHeight - barHeight;
            width = screenWidth * dialogOpenTime / 400;
            if (dialogPortrait == 0) {
                x = screenWidth - width;
            }
            graphics.fillRect(x, top, width, barHeight);
        }
        graphics.setColor(0);
        graphics.fillRect(x, top, width, 1);
        graphics.setColor(0xF52C54);
        if (dialogPortrait == 4) {
            graphics.setColor(0x5BBC28);
        }
        graphics.fillRect(x, top + 3, width, 2);
        // The icon follows the leading edge of the bar; modes 4 and 5 have none.
        if (dialogPortrait != 5 && dialogPortrait != 4) {
            if (dialogPortrait == 0) {
                portraitSprites[dialogPortrait].draw(graphics, x + screenWidth, top);
            } else {
                portraitSprites[dialogPortrait].draw(graphics, width - screenWidth, top);
            }
        }
        needsRedraw = true;
        // The bar's own contents are drawn only once progress reaches 400.
        if (dialogOpenTime == 400) {
            briefingScreen.paint(graphics, x, top);
            needsRedraw = false;
        }
        hudDirty = true;
        needsRedraw = true;
    }

    // Fills a triangle line by line, clipped to rows clipTop..clipBottom and columns 0..clipRight
    private static final void fillTriangle(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3,
            int clipBottom, int clipRight, int clipTop) {
        // Three compare-swaps leave the vertices sorted so that y1 <= y2 <= y3.
        int tmp = y1;
        if (y1 > y3) {
            y1 = y3;
            y3 = tmp;
            int tmpX = x1;
            x1 = x3;
            x3 = tmpX;
        }
        if (y1 > y2) {
            int tmpY = y2;
            y2 = y1;
            y1 = tmpY;
            int tmpX = x2;
            x2 = x1;
            x1 = tmpX;
        }
        // After the first two swaps y1 is already the top vertex, so a triangle starting at or
        // below clipBottom can be dropped early.
        if (y1 >= clipBottom) {
            return;
        }
        if (y2 > y3) {
            int tmpY = y2;
            y2 = y3;
            y3 = tmpY;
            int tmpX = x2;
            x2 = x3;
            x3 = tmpX;
        }
        int dxTop = x2 - x1;
        int dyTop = y2 - y1;
        int dxBottom = x3 - x2;
        int dyBottom = y3 - y2;
        int dxLong = x3 - x1;
        int dyLong = y3 - y1;
        int slopeTop = 0;
        int slopeBottom = 0;
        int slopeLong = 0;
        // Slopes are 16.16 pixels per row, and flat edges keep slope 0 to avoid dividing by zero.
        // Example: dx 30 over dy 10 gives (30 << 16) / 10 = 196608, i.e. 3.0 pixels per row.
        if (dyTop != 0) {
            slopeTop = (dxTop << 16) / dyTop;
        }
        if (dyBottom != 0) {
            slopeBottom = (dxBottom << 16) / dyBottom;
        }
        if (dyLong != 0) {
            slopeLong = (dxLong << 16) / dyLong;
        }
        if (y2 > clipBottom) {
            y2 = clipBottom;
        }
        int shortEdge;
        int longEdge = shortEdge = x1 << 16;
        int bottomEdge = x2 << 16;
        int y;
        // Upper half, between the long edge and the top edge. Either edge can be on the left,
        // hence the swap.
        for (y = y1; y < y2; y++) {
            // Rows above clipTop are not drawn, but the edges still advance so later rows land
            // correctly.
            if (y >= clipTop) {
                int right = longEdge >> 16;
                int left;
                if ((left = shortEdge >> 16) > right) {
                    int swap = left;
                    left = right;
                    right = swap;
                }
                if (right > 0 && left < clipRight) {
                    if (left < 0) {
                        left = 0;
                    }
                    if (right > clipRight) {
                        right = clipRight;
                    }
                    graphics.fillRect(left, y, right - left, 1);
                }
            }
            longEdge += slopeLong;
            shortEdge += slopeTop;
        }
        // Reached when y2 was clamped to clipBottom, leaving nothing below to draw.
        if (y == clipBottom) {
            return;
        }
        if (y3 > clipBottom) {
            y3 = clipBottom;
        }
        // Lower half: the long edge continues, and the short side switches to the edge from vertex
        // 2 to vertex 3.
        for (; y < y3; y++) {
            if (y >= clipTop) {
                int right = longEdge >> 16;
                int left;
                if ((left = bottomEdge >> 16) > right) {
                    int swap = left;
                    left = right;
                    right = swap;
                }
                if (right > 0 && left < clipRight) {
                    if (left < 0) {
                        left = 0;
                    }
                    if (right > clipRight) {
                        right = clipRight;
                    }
                    graphics.fillRect(left, y, right - left, 1);
                }
            }
            longEdge += slopeLong;
            bottomEdge += slopeBottom;
        }
    }

    private static final void drawMissionMap(Graphics graphics) {
        int screenHeight = GameCanvas.getScreenHeight();
        // Margins scale with the screen at 3 pixels per 320 rows and 2 pixels per 240 columns,
        // with a minimum of 1. A 240x320 screen gives marginY 3 and marginX 2.
        int scaledY = screenHeight * 3 / 320;
        int marginY = scaledY >= 1 ? scaledY : 1;
        int screenWidth = GameCanvas.getScreenWidth();
        int scaledX = (screenWidth << 1) / 240;
        int marginX = scaledX >= 1 ? scaledX : 1;
        String[] title = missionTitles[smCurrentMission];
        String[] body = null;
        GameObject icon = null;
        Image image = null;
        if (rankUp != 0) {
            title = hintTitle;
            // Hint screens 1 to 3 pair textHelp[n - 1] with hintImages[n]. Any other non-zero value
            // shows the extra title and text.
            if (rankUp == 1) {
                body = textHelp[0];
                image = hintImages[1];
            } else if (rankUp == 2) {
                body = textHelp[1];
                image = hintImages[2];
            } else if (rankUp == 3) {
                body = textHelp[2];
                image = hintImages[3];
            } else {
                title = extraTitle;
                body = extraText;
            }
        } else if (progressCounter == progressTarget && isMissionCleared(smCurrentMission)) {
            body = missionBriefings[smCurrentMission];
            if (smCurrentMission != MISSION_TOWER_OF_DOOM) {
                icon = rankIcons[missionStars[smCurrentMission]];
            }
        }
        graphics.setFont(HudPainter.smallFont);
        int height = graphics.getFont().getHeight();
        int length = title.length;
        int headerHeight = (marginY << 2) + height * length + 4 * (length - 1);
        int iconHeight = 0;
        graphics.setColor(0xFFFFFF);
        int mapBottom = (screenHeight >> 1) + missionMapSprite.getAnimationData()[missionMapSprite.frameOffset + 1 + 2] - missionMapSprite.getAnchorY();
        graphics.fillRect(0, mapBottom, screenWidth, screenHeight - mapBottom);
        graphics.setColor(0xFF0C00);
        graphics.fillRect(0, headerHeight, screenWidth >> 1, mapBottom - headerHeight);
        drawGradient(graphics, screenWidth >> 1, headerHeight, screenWidth >> 1, mapBottom - headerHeight, 0xFF0C00, 0xFFDD1D);
        // The ray angle moves one step per 150 timer units. Sin and cos are interpolated linearly
        // between neighbouring steps using the remainder, so the rays turn smoothly.
        int phase = smEffectTimer / 150;
        int fraction = smEffectTimer % 150;
        int centerY = (screenHeight >> 1) - (screenHeight >> 2);
        int centerX = (screenWidth >> 1) - (screenWidth >> 2);
        // Rays are 1.2 times the larger screen side so their tips reach past the screen.
        int rayLength = Math.max(screenWidth * 12 / 10, screenHeight * 12 / 10);
        int cosLeft = getCos(-6);
        int sinLeft = getSin(-6);
        int cosRight = getCos(6);
        int sinRight = getSin(6);
        int leftX = -rayLength * sinLeft >> 14;
        int leftY = rayLength * cosLeft >> 14;
        int rightX = -rayLength * sinRight >> 14;
        int rightY = rayLength * cosRight >> 14;
        graphics.setColor(0xFFFFFF);
        // Rotating sun rays
        for (int angle = 0; angle < 250; angle += 25) {
            int sin = (getSin(phase + angle) * (150 - fraction) + getSin(phase + angle + 1) * fraction) / 150;
            int cos = (getCos(phase + angle) * (150 - fraction) + getCos(phase + angle + 1) * fraction) / 150;
            fillTriangle(graphics, centerX, centerY, (leftX * cos - leftY * sin >> 14) + centerX, (leftX * sin + leftY * cos >> 14) + centerY,
                    (rightX * cos - rightY * sin >> 14) + centerX, (rightX * sin + rightY * cos >> 14) + centerY, mapBottom, screenWidth, headerHeight);
        }
        int sunSize = screenWidth / 10;
        graphics.fillArc(centerX - (sunSize >> 1), centerY - (sunSize >> 1), sunSize, sunSize, 0, 360);
        int mapX = screenWidth >> 1;
        int mapY = screenHeight >> 1;
        missionMapSprite.draw(graphics, mapX, mapY);
        // Each mission has three markers. The first is drawn only for the current unlocked mission
        // and the second for every unlocked mission. The third is drawn for the current mission
        // even when it is locked, on frame 1 while progress is counting.
        for (int marker = 0; marker < missionMarkers.length; marker += 3) {
            byte mission;
            if (isMissionUnlocked(mission = missionOrder[marker / 3])) {
                if (mission == smCurrentMission) {
                    missionMarkers[marker].draw(graphics, mapX, mapY);
                }
                missionMarkers[marker + 1].draw(graphics, mapX, mapY);
            }
            if (mission == smCurrentMission) {
                if (progressCounter != progressTarget) {
                    missionMarkers[marker + 2].setFrame(1);
                }
                missionMarkers[marker + 2].draw(graphics, mapX, mapY);
            }
        }
        int bodyHeight = 0;
        if (body != null) {
            int bodyLines = body.length;
            bodyHeight = marginY * 3 + height * bodyLines + 4 * (bodyLines - 1);
        }
        if (icon != null) {
            iconHeight = icon.getHeight() + 4;
        } else if (image != null) {
            iconHeight = image.getHeight() + 4;
        }
        int wantedHeight = bodyHeight + iconHeight;
        int previousTarget = panelTarget;
        // Panel heights are fixed point with 12 fractional bits. The speed is reset only when the
        // target changes, to the gap divided by panelSpeedDivisor.
        panelTarget = wantedHeight << 12;
        int shownHeight = panelCurrent >> 12;
        if (panelTarget != previousTarget) {
            panelSpeed = Math.abs(panelTarget - previousTarget) / panelSpeedDivisor;
        }
        int panelBottom = headerHeight + shownHeight;
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, screenWidth, panelBottom);
        int titleColor = 0xCF0018;
        int titleHighlight = 0xEB0923;
        if (!isMissionUnlocked(smCurrentMission)) {
            titleHighlight = 0x434343;
            titleColor = 0x434343;
        } else if (smCurrentMission == MISSION_TOWER_OF_DOOM || smCurrentMission == 9) {
            titleColor = 0x009100;
            titleHighlight = 0x5BBC28;
        }
        drawTitleBackground(graphics, titleColor, titleHighlight, headerHeight);
        graphics.setColor(0x434343);
        HudPainter.fillBox(graphics, marginX, headerHeight, screenWidth - (marginX << 1), shownHeight - marginY);
        graphics.setColor(0xFFFFFF);
        int line = title.length;
        while (--line >= 0) {
            graphics.drawString(title[line], screenWidth >> 1, (marginY << 1) + line * (height + 4), Graphics.TOP | Graphics.HCENTER);
        }
        // Icon and body text wait until the panel has fully reached its target height.
        if (panelCurrent == panelTarget && body != null) {
            int textY = headerHeight + marginY;
            if (icon != null) {
                icon.draw(graphics, screenWidth >> 1, textY + (iconHeight >> 1));
                textY += iconHeight;
            } else if (image != null) {
                graphics.drawImage(image, screenWidth >> 1, textY, Graphics.TOP | Graphics.HCENTER);
                textY += iconHeight;
            }
            int bodyLine = body.length;
            while (--bodyLine >= 0) {
                graphics.drawString(body[bodyLine], screenWidth >> 1, textY + bodyLine * (height + 4), Graphics.TOP | Graphics.HCENTER);
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, panelBottom, screenWidth, 1);
        // 200 progress units make one percent. The shown figure counts up as progressCounter nears
        // progressTarget; target 2000 and shown 1000 take 10 - 5 = 5 off the completion percent.
        int percent = getTotalScore() - progressTarget / 200 + progressCounter / 200;
        String percentText = new StringBuffer().append(percent).append("%").toString();
        // The bar is 110/240 of the screen width, but never narrower than the text "100%".
        int barWidth = Math.max(110 * screenWidth / 240, graphics.getFont().stringWidth("100%"));
        int barY = panelBottom + (marginY << 1);
        int barX = screenWidth - marginX - barWidth;
        int barHeight = height + (marginY << 1);
        HudPainter.fillBox(graphics, barX - 2, barY - 2, barWidth + 4, barHeight + 4);
        graphics.setColor(0xFFFFFF);
        HudPainter.fillBox(graphics, barX - 1, barY - 1, barWidth + 2, barHeight + 2);
        graphics.setColor(0x434343);
        HudPainter.fillBox(graphics, barX, barY, barWidth, barHeight);
        int filledWidth = percent * barWidth / 100;
        // The clip limits the fill and its shine strip to the completed part of the bar.
        graphics.setClip(barX, barY, filledWidth, barHeight);
        int fillColor = 0xCF0018;
        int shineColor = 0xEB0923;
        // Blink while the progress is still counting
        if (progressCounter != progressTarget && (smEffectTimer >> 8 & 1) == 1) {
            fillColor = 0xFFC000;
            shineColor = 0xFFDF00;
        }
        graphics.setColor(fillColor);
        HudPainter.fillBox(graphics, barX, barY, filledWidth, barHeight);
        graphics.setColor(shineColor);
        HudPainter.fillBox(graphics, barX + 1, barY + 1, filledWidth - 2, barHeight >> 1);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        int textX = barX + (barWidth >> 1);
        int textY = barY + (barHeight - height >> 1);
        // Black copies at four diagonal offsets outline the white text.
        graphics.drawString(percentText, textX - 1, textY - 1, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(percentText, textX + 1, textY - 1, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(percentText, textX - 1, textY + 1, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString(percentText, textX + 1, textY + 1, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xFFFFFF);
        graphics.drawString(percentText, textX, textY, Graphics.TOP | Graphics.HCENTER);
    }

    public static final void drawTitleBackground(Graphics graphics, int color, int highlightColor, int height) {
        int screenHeight = GameCanvas.getScreenHeight();
        int scaledY = screenHeight * 3 / 320;
        int marginY = scaledY >= 1 ? scaledY : 1;
        int screenWidth = GameCanvas.getScreenWidth();
        int scaledX = (screenWidth << 1) / 240;
        int marginX = scaledX >= 1 ? scaledX : 1;
        graphics.setColor(color);
        // The highlight covers the upper half of the box, inset by one pixel.
        HudPainter.fillBox(graphics, marginX, marginY, screenWidth - (marginX << 1), height - (marginY << 1));
        graphics.setColor(highlightColor);
        HudPainter.fillBox(graphics, marginX + 1, marginY + 1, screenWidth - (marginX << 1) - 2, height - (marginY << 1) >> 1);
    }

    // Horizontal colour gradient drawn in strips of 10 pixels
    private static final void drawGradient(Graphics graphics, int x, int y, int width, int height, int fromColor, int toColor) {
        // Per-pixel channel steps with 8 fractional bits. The width must be non-zero because it
        // divides each step.
        int stepRed = ((toColor & 0xff0000) - (fromColor & 0xff0000) << 8) / width;
        int stepGreen = ((toColor & 0xff00) - (fromColor & 0xff00) << 8) / width;
        int stepBlue = ((toColor & 0xff) - (fromColor & 0xff) << 8) / width;
        int offset = 0;
        int endX = width + x;
        for (; x < endX; x += 10) {
            graphics.setColor(fromColor + (stepRed * offset >> 8 & 0xff0000) + (stepGreen * offset >> 8 & 0xff00) + (stepBlue * offset >> 8 & 0xff));
            graphics.fillRect(x, y, endX, height);
            offset += 10;
        }
    }

    private static final boolean isMissionUnlocked(int mission) {
        // A mission is unlocked if it is at or below unlockedMissions, or it is mission 8, or it
        // is mission 9 with mission 8's rank at 20 or more.
        if (mission > unlockedMissions && mission != MISSION_TOWER_OF_DOOM && (mission != 9 || missionStars[MISSION_TOWER_OF_DOOM] < 20)) {
            return false;
        }
        return true;
    }

    private static final boolean isMissionCleared(int mission) {
        // Missions below unlockedMissions count as cleared, and mission 8 always does.
        if (mission >= unlockedMissions && mission != MISSION_TOWER_OF_DOOM) {
            return false;
        }
        return true;
    }


   /**
    * State 1 or a pause shows the loading bar. States 0 and 5 draw the map with overlays, and the
    * rest draw intro and menu screens. The clip is reset at the end in every case.
    */
   public final void doDraw(Graphics g) {
      int w = GameCanvas.getScreenWidth();
      int h = GameCanvas.getScreenHeight();
      int state = smGameState;
      if(smGameState != GAMESTATE_LOADING && !levelFinished) {
         if(state != GAMESTATE_PLAY && state != GAMESTATE_TEXTBOX) {
            if(state == 6) {
               drawMissionMap(g);
            } else if(state == 3) {
               // title intro, played in timed phases
               g.setColor(0xFFFFFF);
               g.fillRect(0, 0, w, h);
               int introPart = 6;
               int time;
               // After 7500 ms introPart stays 6, so only the white fill is drawn.
               if((time = smEffectTimer) < 500) {
                  introPart = 0;
               } else if(time < 3500) {
                  introPart = 1;
               } else if(time < 4000) {
                  introPart = 2;
               } else if(time < 5000) {
                  introPart = 3;
               } else if(time < 6500) {
                  introPart = 4;
               } else if(time < 7000) {
                  introPart = 5;
               } else if(time < 7500) {
                  introPart = 6;
               }

               switch(introPart) {
               case 0:
                  // The factor is 16.16: time 250 gives 32768, half the band.
                  drawIntroBackground(g, 0, (time << 16) / 500);
                  break;
               case 1: {
                  // Progress is a 15-bit fraction of the 3000 ms phase: time 2000 gives (1500 <<
                  // 15) / 3000 = 16384. Scale 16384 puts a sprite at the screen centre and 32768
                  // puts it one sprite width past the far edge. So the sprites rush in by progress
                  // 7000, drift to 20480 by 30500, then leave fast. Near 32767 the scale reaches
                  // about 39300, and every product here stays below 2^31.
                  int progress = (time - 500 << 15) / 3000;
                  drawIntroBackground(g, 1, 0);
                  int rightWidth = titleSpriteRight.getWidth();
                  int leftWidth = titleSpriteLeft.getWidth();
                  int scale = 0;
                  if(progress > 5000) {
                     if(progress < 7000) {
                        scale = 16384 * (32768 * (progress - 5000) / 2000) >> 15;
                     } else if(progress < 30500) {
                        scale = 16384 + (4096 * (32768 * (progress - 7000) / 23500) >> 15);
                     } else if(progress < 32768) {
                        scale = 20480 + (18841 * (32768 * (progress - 30500) / 2268) >> 15);
                     } else {
                        scale = 32768;
                     }
                  }

                  // both sprites slide in from opposite screen edges
                  int leftX = ((w + (leftWidth << 1)) * scale >> 15) - leftWidth;
                  int rightOffset = ((w + (rightWidth << 1)) * scale >> 15) - rightWidth;
                  titleSpriteLeft.draw(g, leftX, h >> 1);
                  titleSpriteRight.draw(g, w - rightOffset, h >> 1);
                  break;
               }
               case 2: {
                  int factor;
                  // Subtraction binds before the shift. The doubled 16-bit fraction is capped at
                  // 65535, so the band reaches full height after 250 of the phase's 500 ms.
                  if((factor = (time - 3500 << 16) / 500 << 1) > 65535) {
                     factor = 65535;
                  }

                  drawIntroBackground(g, 2, factor);
                  break;
               }
               case 3: {
                  int t = (time - 4000 << 15) / 1000;
                  drawIntroBackground(g, 3, t << 1);
                  // t is a 15-bit fraction of 1000 ms, and t*t >> 15 eases in. The clip window is
                  // emblemH tall starting at emblemH/2. At t near 32768 it spans h/4 to 3h/4.
                  int emblemH = (t * t >> 15) * (h >> 1) >> 15;
                  g.setClip(0, emblemH >> 1, w, emblemH);
                  // The anchor is TOP | LEFT, so the centring is done by hand.
                  g.drawImage(emblemImage, (w >> 1) - (emblemImage.getWidth() >> 1), (h >> 1) - (emblemImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                  // The clip must be restored here because later drawing in this frame would
                  // otherwise be cut off.
                  g.setClip(0, 0, w, h);
                  break;
               }
               case 4:
                  g.drawImage(emblemImage, (w >> 1) - (emblemImage.getWidth() >> 1), (h >> 1) - (emblemImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                  break;
               case 5: {
                  int fraction = (time - 6500 << 16) / 500;
                  // The window height shrinks from h/2 to 0 over 500 ms.
                  int windowH = (65535 - fraction) * (h >> 1) >> 16;

                  for(int stripe = 0; stripe < 12; ++stripe) {
                     int fade;
                     // The twelve 2 px stripes on each side fade from (255,153,153) at the window
                     // edge to white once fade reaches 8. The fraction >> 13 term adds up to 7 as the
                     // phase runs.
                     if((fade = Math.abs(stripe - 6) + (fraction >> 13)) > 8) {
                        fade = 8;
                     }

                     g.setColor(0xFF0000 + (153 + (102 * fade >> 3) << 8) + (153 + (102 * fade >> 3)));
                     g.fillRect(0, (h >> 1) - (windowH >> 1) - stripe * 2, w, 2);
                     g.fillRect(0, (h >> 1) + (windowH >> 1) + stripe * 2, w, 2);
                  }

                  g.setClip(0, (h >> 1) - (windowH >> 1), w, windowH);
                  g.drawImage(emblemImage, (w >> 1) - (emblemImage.getWidth() >> 1), (h >> 1) - (emblemImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
                  break;
               }
               default:
                  break;
               }
            } else {
               g.setColor(0xFFFFFF);
               g.fillRect(0, 0, w, h);
               if(state == GAMESTATE_MENU) {
                  if(currentMenu == 0) {
                     g.drawImage(titleImage, w >> 1, 26, Graphics.HCENTER | Graphics.VCENTER);
                     drawIntroBackground(g, 4, 0);
                  }

                  // The panel sits at the bottom, moved by menuOffsetY px (up when negative).
                  menuScreen.paint(g, 0, h - menuScreen.height + menuOffsetY);
               } else if(state == GAMESTATE_GMG) {
                  exitScreen.drawMoreGames(g);
               } else if(state != 8) {
                  if(state == GAMESTATE_EXIT) {
                     exitScreen.drawExitPage(g);
                  } else if(state == 4) {
                     g.drawImage(GameObject.loadImage(393273, 0), w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
                  }
               }
            }
         } else {
            if((state == GAMESTATE_PLAY || needsRedraw) && !menuDrawn) {
               int mapAreaH = h;
               // The map area is the screen less 66 px, and world drawing is shifted down 33 px to
               // match.
               mapAreaH -= 66;
               // panLength must be non-zero. An offset of 5 with width 176 and panLength 10
               // moves the view 5*176*20/1000 = 17 px.
               int x = TileMap.toScreenX(cameraX, cameraY) + cameraOffset[0] * w * 20 / (100 * panLength);
               int y = TileMap.toScreenY(cameraX, cameraY) + cameraOffset[1] * mapAreaH * 20 / (100 * panLength);
               if(shakeTimer > 0) {
                  // screen shake
                  // For a non-negative random value the jitter is -13..12 px.
                  x += TileMap.nextRandom() % 26 - 13;
                  y += TileMap.nextRandom() % 26 - 13;
               }

               TileMap.setViewPosition(x, y);
               if(smObject[OBJECT_PLAYER].state == 5 && smCurrentLevel != STORY_LAST_LEVEL) {
                  // animated background stripes behind the map
                  int mapW = TileMap.getViewWidth();
                  int mapH = TileMap.getViewHeight();
                  int playerX = TileMap.toScreenX(smObject[OBJECT_PLAYER].posX, smObject[OBJECT_PLAYER].posY) - TileMap.getViewX();
                  int phaseStart = 16777215 - smEffectTimer >> 1;
                  int wave1 = 16777215 - smEffectTimer;
                  int wave2 = 16777215 - wave1 >> 2;

                  for(int stripeX = 0; stripeX < mapW; stripeX += 5) {
                     int dist;
                     int intensity = (getSin((dist = Math.abs(playerX - stripeX)) * 9 + wave1) + getSin(dist * 4 + wave2)) * 5 >> 14;
                     int n;
                     // The phase folds into a 0..256 level: n = 200 gives 128 - 200 = -72, doubled
                     // to -144, then 256 - 144 = 112.
                     if((n = ((dist << 8) + phaseStart) % 255) > 128) {
                        n = 128 - n;
                     }

                     int level;
                     if((level = n << 1) < 0) {
                        level = 256 + level;
                     }

                     // Red runs 204..255, green 0..255 and blue 0..170. Only red and green get the
                     // wave intensity, so they are clamped.
                     int redBase = 204 + (51 * level >> 8);
                     int greenBase = 255 * level >> 8;
                     int blue = 170 * level >> 8;
                     int red = redBase + intensity;
                     int green = greenBase + intensity;
                     if(red > 255) {
                        red = 255;
                     } else if(red < 0) {
                        red = 0;
                     }

                     if(green > 255) {
                        green = 255;
                     } else if(green < 0) {
                        green = 0;
                     }

                     if(blue > 255) {
                        blue = 255;
                     } else if(blue < 0) {
                        blue = 0;
                     }

                     g.setColor(red << 16 | green << 8 | blue);
                     g.fillRect(stripeX, 33, 5, mapH);
                  }
               }

               TileMap.drawMap(g);
               int targetX = 0;
               int targetY = 0;
               int rangeSq = 0;
               if(smPlayerTarget != -1) {
                  targetX = smObject[smPlayerTarget].posX >> 16;
                  targetY = smObject[smPlayerTarget].posY >> 16;
                  int range;
                  // The range is squared so whole-tile distances can be compared without a square
                  // root. Positions are 16.16 fixed point.
                  rangeSq = (range = smGunInfo[6][4] - 1) * range;
               }

               short[] visibleObjects = TileMap.getVisibleObjects();
               int viewX = TileMap.getViewX();
               int viewY = TileMap.getViewY();
               viewY -= 33;
               boolean labelsAllowed = smCurrentMission != 0;
               int i = TileMap.getVisibleCount();

               // Walks the visible list from its end back to its start.
               while(--i >= 0) {
                  short index = visibleObjects[i];
                  GameObject obj = smObject[index];
                  short[] objType;
                  if((objType = smObjectType[obj.type])[8] == 1) {
                     int showLabel = 0;
                     int drawX;
                     int drawY;
                     if(index != OBJECT_PLAYER) {
                        int posY = obj.posY;
                        int posX;
                        drawX = TileMap.toScreenX(posX = obj.posX, posY) - viewX;
                        drawY = TileMap.toScreenY(posX, posY) - viewY;
                        if(objType[8] == 1) {
                           if(obj.health > 0) {
                              if(powerCharge >= 5000) {
                                 // mark objects within gun range of the target
                                 int dy = targetY - (posY >> 16);
                                 int dx;
                                 // This runs while drawing, so only objects in the visible list
                                 // get marked.
                                 if((dx = targetX - (posX >> 16)) * dx + dy * dy <= rangeSq) {
                                    obj.params[0] = 1;
                                 }
                              }

                              if(index == smPlayerTarget) {
                                 // Max health is read as an unsigned short. With health 50 of 100
                                 // the bar is 1 + 26 = 27 px, centred on a 52 px span.
                                 int healthBarW = 1 + 52 * obj.health / (objType[5] & 0xffff);
                                 g.setColor(0x00FF00);
                                 g.fillRect(drawX - 26, drawY + 10, healthBarW, 7);
                              }
                           } else {
                              showLabel = 1;
                           }
                        }

                        if(index == smPlayerTarget) {
                           // place the target marker at the first anchor point of the frame, if any
                           short[] frameData = obj.getAnimationData();
                           int pos = obj.frameOffset;
                           int entriesLeft = frameData[pos++];

                           while(true) {
                              if(--entriesLeft >= 0) {
                                 if(frameData[pos] != 1) {
                                    pos += 5;
                                    continue;
                                 }

                                 ++pos;
                                 drawX += frameData[pos] - obj.getAnchorX();
                                 ++pos;
                                 drawY += frameData[pos] - obj.getAnchorY();
                              } else {
                                 drawY -= obj.getHeight() >> 1;
                              }

                              smMiscGraphics[0].draw(g, drawX, drawY);
                              break;
                           }
                        }
                     } else {
                        int posY = obj.posY;
                        int posX;
                        drawX = TileMap.toScreenX(posX = obj.posX, posY) - viewX;
                        drawY = TileMap.toScreenY(posX, posY) - viewY;
                        showLabel = 1;
                     }

                     // Labels are shown for the player (index 0) and for dead objects. Slot layout
                     // is [0] object index, [1] value and [2] remaining time.
                     if(showLabel != 0 && labelsAllowed && activeEffects != 0) {
                        int slot = 10;

                        while(--slot >= 0) {
                           if(effectSlots[slot][0] == index && effectSlots[slot][2] > 0) {
                              smMiscGraphics[2].setAnimation(0, false);
                              int labelW = smMiscGraphics[2].getWidth();
                              int labelH = smMiscGraphics[2].getHeight();
                              // The label rises by [2] * labelH / 450, so 450 lifts it one label
                              // height.
                              int labelY = drawY - obj.getHeight() - effectSlots[slot][2] * labelH / 450;
                              int digits = 1;

                              int base;
                              // Counts digits for centring: 345 gives base 100 and 3 digits, while
                              // 0 to 9 give base 1 and 1 digit.
                              for(base = 1; base * 10 <= effectSlots[slot][1]; ++digits) {
                                 base *= 10;
                              }

                              drawNumber(effectSlots[slot][1], base, drawX - (digits * labelW >> 1), labelY, labelW, g, true);
                           }
                        }
                     }
                  }
               }
            }

            if(targetObjectIndex != -1 && smObject[OBJECT_PLAYER].params[3] == 0) {
               drawTargetArrow(g);
            }

            // Cinematic borders set hudDirty after the HUD is drawn, so the HUD repaints on the
            // following frame.
            if(hudDirty || needsRedraw) {
               drawHud(g);
               hudDirty = false;
               needsRedraw = false;
            }

            if(smCinematicBorderTime != 0) {
               // Sign is ignored. A time of 200 gives 26 px bars and 400 gives the full 52.
               int borderH = Math.abs(smCinematicBorderTime) * 52 / 400;
               g.setColor(0xFFFFFF);
               g.setClip(0, 0, w, h);
               g.fillRect(0, 0, w, borderH);
               g.fillRect(0, h - borderH, w, borderH);
               g.setColor(0);
               g.fillRect(0, h - borderH, w, 1);
               g.fillRect(0, borderH - 1, w, 1);
               hudDirty = true;
            }

            if(smGameState == GAMESTATE_TEXTBOX) {
               drawProgressBar(g);
            }

            if(levelEndTimer >= 3000) {
               String[] text = menuTextTable[levelResult];
               // Outside the final level, or in mission 8, the timer jumps to 6000 and the box is
               // skipped.
               if(smNextLevel != 255 && smCurrentMission != MISSION_TOWER_OF_DOOM) {
                  levelEndTimer = 6000;
               } else {
                  int boxW = w;
                  int openDuration = 300;
                  int openTime = Math.min(levelEndTimer - 3000, openDuration);
                  g.setColor(0xCF0018);
                  g.setFont(HudPainter.smallFont);
                  int fontH = g.getFont().getHeight();
                  int lineCount = text.length;
                  int textX = 0;
                  // The box opens over 300 ms, and text appears only once it is fully open. Three
                  // lines at font height 12 give 3*13 + 2 = 41 px.
                  int boxH = (lineCount * (fontH + 1) + 2) * openTime / openDuration;
                  int boxY = h - boxH >> 1;
                  g.fillRect(0, boxY, boxW, boxH);
                  if(openTime == openDuration) {
                     int textY = boxY + 1;
                     g.setColor(0xFFFFE6);

                     for(int line = 0; line < text.length; ++line) {
                        g.drawString(text[line], textX + (boxW >> 1), textY, Graphics.TOP | Graphics.HCENTER);
                        textY += g.getFont().getHeight() + 1;
                     }
                  }
               }
            }
         }
      } else {
         // loading screen with progress bar
         int barW = 84 * w / 176;
         int scaledH;
         int barH;
         // On a 176x208 screen the bar is 84x4. Its height never falls below 2 px.
         int paddedH = (barH = (scaledH = 4 * h / 208) >= 2 ? scaledH : 2) + 4;
         int barX = w - barW >> 1;
         int barY = h - Math.max(GameCanvas.getLineHeight(), 52) - barH;
         // When paused the screen is not cleared, so the bar is drawn over the last frame.
         if((lastState == GAMESTATE_PLAY || lastState == 10 || lastState == GAMESTATE_MENU && nextMenu == 12 || lastState == 4) && !levelFinished) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, w, h);
            g.setFont(HudPainter.smallFont);
            int lineH = 4 + g.getFont().getHeight();
            barY = h - paddedH >> 1;
            if(loadingText != null) {
               barY = h - (loadingText.length * lineH + paddedH) >> 1;
               int textX = w >> 1;
               g.setColor(0);

               for(int line = 0; line < loadingText.length; ++line) {
                  g.drawString(loadingText[line], textX, barY, Graphics.TOP | Graphics.HCENTER);
                  barY += lineH;
               }
            }
         }

         g.setColor(0xFFFFFF);
         g.fillRect(barX - 1, barY - 1, barW + 2, barH + 2);
         g.setColor(0);
         g.drawRect(barX - 2, barY - 2, barW + 3, barH + 3);
         // loadingSteps must be non-zero. The fill is at least 1 px wide.
         g.fillRect(barX, barY, Math.max(1, barW * levelStep / loadingSteps), barH);
      }

      g.setClip(0, 0, w, h);
   }

   /**
    * factor is a 16-bit fraction. Type 0 grows the band to h/3, type 1 holds h/3 and type 2 grows
    * it from h/3 to h. Type 3 opens a centre gap of up to 2h/3, and type 4 runs at quarter speed.
    * Any other type leaves the band at 0 and draws nothing.
    */
   public static final void drawIntroBackground(Graphics g, int type, int factor) {
      int w = GameCanvas.getScreenWidth();
      int h = GameCanvas.getScreenHeight();
      int colorTime = smEffectTimer;
      int scrollTime = colorTime >> 3;
      if(type == 4) {
         colorTime >>= 2;
         scrollTime >>= 2;
      }

      int thirdH = h / 3;
      int maxGap = (h << 1) / 3;
      int minY = 0;
      int bandHeight = 0;
      int innerGap = 0;
      if(type == 0) {
         bandHeight = thirdH * factor >> 16;
      }

      if(type == 1) {
         bandHeight = thirdH;
      }

      if(type == 2) {
         bandHeight = thirdH + ((h - thirdH) * factor >> 16);
      }

      if(type == 3) {
         innerGap = maxGap * factor >> 16;
         bandHeight = h;
      }

      if(type == 4) {
         bandHeight = (h << 1) / 3;
         minY = 52;
         // Without the full intro the band fills the screen, but rows above y 52 are skipped.
         if(!fullIntro) {
            bandHeight = h;
         }
      }

      // This also keeps 7680 / bandHeight from dividing by zero.
      if(bandHeight < 1) {
         return;
      }

      // Over roughly band/4 iterations the two angles drift apart by about 1920 each, spreading
      // the colour indices.
      int step = 7680 / bandHeight;
      int centerY = h >> 1;
      int topAngle = 3840;
      int bottomAngle = 3840;
      int halfBand = bandHeight >> 1;

      // colour rows mirrored around the screen centre
      for(int i = 0; i <= halfBand; i += 2) {
         int bottomY = centerY + innerGap + i;
         int topY;
         // The mirrored bottom row is drawn only while the top row is still on screen.
         if((topY = centerY - innerGap - i) > 0) {
            int topPhase = topAngle >> 8;
            int bottomPhase = bottomAngle >> 8;
            int rowOffset = (getSin(topY << 1) << 4 >> 14) + 16;
            // Indexes a 30-entry colour table. The sum must be non-negative, because Java's %
            // keeps the dividend's sign and a negative index throws.
            int topIndex = (topPhase + (colorTime >> 4) + rowOffset) % 30;
            int bottomIndex = (bottomPhase + (colorTime >> 4) + rowOffset) % 30;
            int topColor = introBandColors[topIndex];
            int bottomColor = introBandColors[bottomIndex];
            if(type != 4) {
               int fade = 0;
               if(type == 0) {
                  fade = factor;
               } else if(type == 3) {
                  // Fade 65535 keeps a colour, 0 gives white, and rows further from the top fade
                  // first. At fade 32768 a red of 100 becomes 255 + (-155*32768 >> 16) = 177.
                  fade = 65535 - (factor << 1) - (topY << 9);
               }

               if(fade < 0) {
                  fade = 0;
               }

               if(type == 0 || type == 3) {
                  // blend both colours towards white
                  if(fade != 0) {
                     int topRed = (topColor & 0xff0000) >> 16;
                     int bottomRed = (bottomColor & 0xff0000) >> 16;
                     int topGreen = (topColor & 0xff00) >> 8;
                     int bottomGreen = (bottomColor & 0xff00) >> 8;
                     int topBlue = topColor & 0xff;
                     int bottomBlue = bottomColor & 0xff;
                     topColor = (255 + ((topRed - 255) * fade >> 16) << 16) + (255 + ((topGreen - 255) * fade >> 16) << 8)
                           + (255 + ((topBlue - 255) * fade >> 16));
                     bottomColor = (255 + ((bottomRed - 255) * fade >> 16) << 16) + (255 + ((bottomGreen - 255) * fade >> 16) << 8)
                           + (255 + ((bottomBlue - 255) * fade >> 16));
                  } else {
                     topColor = 0xFFFFFF;
                     bottomColor = 0xFFFFFF;
                  }
               }
            }

            g.setColor(topColor);
            if(type == 4) {
               if(fullIntro || topY > minY) {
                  g.fillRect(0, topY, w, 2);
               }
            } else {
               g.fillRect(0, topY, w, 2);
            }

            g.setColor(bottomColor);
            g.fillRect(0, bottomY, w, 2);
         }

         topAngle -= step;
         bottomAngle += step;
      }

      g.setColor(0xFF0000);
      g.fillRect(0, (h >> 1) + halfBand, w, 1);

      g.fillRect(0, (h >> 1) - halfBand, w, 1);
      int pos = 0;

      // scrolling streaks, five values per entry
      for(int i = 0; i < 40; ++i) {
         int streakY = starLayer[pos++];
         int startX = starLayer[pos++];
         int speed = starLayer[pos++];
         int streakW = starLayer[pos++];
         int streakH = starLayer[pos++];
         int x;
         // A negative remainder is negated, which mirrors it rather than wrapping it.
         if((x = (startX - (speed * scrollTime >> 8)) % w) < 0) {
            x = -x;
         }

         int distY;
         if((distY = Math.abs((h >> 1) - streakY)) < halfBand && distY >= innerGap) {
            g.setColor(0xFFFFFF);
            g.fillRect(x, streakY, streakW - 4, streakH);
            g.setColor(0xFFFF00);
            g.fillRect(x + streakW - 4, streakY, 4, streakH);
         }
      }
   }

   /**
    * Drops the intro assets. drawIntroBackground and intro phases 1, 3, 4 and 5 dereference them,
    * and so does the menu with currentMenu 0. Drawing any of those after this call throws
    * NullPointerException.
    */
   public static final void freeTitleResources() {
      titleSpriteRight = null;
      titleSpriteLeft = null;
      introBandColors = null;
      starLayer = null;
      emblemImage = null;
   }

	private static final void drawTargetArrow(Graphics graphics) {
		int screenWidth = GameCanvas.getScreenWidth();
		int screenHeight = GameCanvas.getScreenHeight();
		GameObject player = smObject[OBJECT_PLAYER];
		GameObject target = smObject[targetObjectIndex];
		// the arrow is only shown while the target is out of range
		if (!withinRange(player.posX - target.posX, player.posY - target.posY, 131072)) {
			int arrowX = 0;
			int arrowY = 33;
			int direction = 3;
			// The larger axis difference picks the direction, and ties go horizontal. Direction 3
			// is top-left, 1 bottom-right, 0 top-right and 2 bottom-left. The direction is also
			// the arrow's animation index.
			if (Math.abs(player.posX - target.posX) >= Math.abs(player.posY - target.posY)) {
				if (target.posX > player.posX) {
					direction = 1;
				}
			} else {
				direction = 0;
				if (target.posY > player.posY) {
					direction = 2;
				}
			}
			if (direction == 0 || direction == 1) {
				arrowX = screenWidth;
			}
			if (direction == 2 || direction == 1) {
				arrowY = screenHeight - 33;
			}
			// The animation is changed only when the direction changes, so it is not restarted
			// every frame.
			if (direction != targetArrow.animation) {
				targetArrow.setAnimation(direction, true);
			}
			targetArrow.draw(graphics, arrowX, arrowY);
		}
	}

	private final void continueGame() {
		gameInProgress = false;
		// The tile map is restored before the saved state is reinstated and the game resumed.
		if (gameReady) {
			TileMap.restore();
			smGameState = lastState = returnState;
			resumeGame();
			return;
		}
		changeGameState(GAMESTATE_PLAY);
	}

	private static final void startGame() {
		gameInProgress = false;
		// With no unlocked mission, the mission menu opens at mission 0 instead of starting play.
		if (unlockedMissions <= 0) {
			nextMenu = 15;
			smPreviousMission = smCurrentMission;
			savedMissionStats = playerStats;
			smCurrentMission = 0;
			return;
		}
		progressCounter = 0;
		progressTarget = 0;
		rankUp = 0;
		smCurrentMission = unlockedMissions;
		changeGameState(6);
	}

	private final void updateMenu(int elapsed) {
		int[] result;
		if ((result = menuScreen.update(elapsed)) != null) {
			int goBack = 0;
			int choice = result[1];
			if (result[0] == 0) {
				if (currentMenu == 0) {
					if (choice == 6) {
						if (exitScreen == null) {
							exitScreen = new MenuScreen();
						}
						changeGameState(GAMESTATE_EXIT);
					}
				} else if (currentMenu == 21) {
					goBack = 1;
					// quitRequested is set true only for choice 2, and reset otherwise.
					super.quitRequested = choice == 2;
				} else if (currentMenu == 28) {
					if (choice == 2) {
						nextMenu = 0;
					}
					if (choice == 7) {
						goBack = 1;
					}
				} else if (currentMenu == 5) {
					if (choice == 13) {
						nextMenu = 28;
					}
					if (choice == 5) {
						nextMenu = 0;
					}
				} else if (currentMenu == 15) {
					if (choice == 5) {
						if (smCurrentMission == 0) {
							nextMenu = 0;
							// Restores the mission and stats saved when menu 15 was entered from
							// the main menu or startGame.
							smCurrentMission = smPreviousMission;
							playerStats = savedMissionStats;
						} else {
							changeGameState(6);
						}
					} else {
						smCurrentLevel = levelThresholds[smCurrentMission];
						nextMenu = 13;
						if (smCurrentMission == MISSION_TOWER_OF_DOOM) {
							nextMenu = 16;
						} else if (smCurrentMission == 9) {
							nextMenu = 22;
						}
					}
				} else if (currentMenu == 17) {
					gameOver = false;
					nextMenu = 18;
					if (choice == 7) {
						goBack = 1;
					}
				} else if (currentMenu == 4) {
					if (choice == 5) {
						saveSettings();
						goBack = 1;
						introFinished = true;
					}
				} else if (currentMenu == 24) {
					if (choice == 1) {
						nextMenu = 0;
					}
				} else if (currentMenu == 26) {
					if (choice == 1) {
						nextMenu = 0;
					}
				} else if (currentMenu == 25) {
					if (choice == 1) {
						nextMenu = 13;
					} else {
						goBack = 1;
					}
				} else if (currentMenu == 18) {
					if (choice == 1) {
						gameInProgress = false;
						nextMenu = 0;
					}
				} else if (currentMenu == 23) {
					if (choice == 7) {
						goBack = 1;
					} else {
						startGame();
					}
				} else if (currentMenu == 10) {
					if (choice == 1) {
						if (smCurrentMission == 0) {
							smCurrentMission = unlockedMissions;
						}
						changeGameState(6);
					}
				} else if (currentMenu == 6) {
					if (choice == 7) {
						goBack = 1;
					} else {
						gameInProgress = false;
						if (smCurrentMission == 0) {
							nextMenu = 0;
						} else if (smCurrentMission == MISSION_TOWER_OF_DOOM) {
							nextMenu = 10;
						} else {
							changeGameState(6);
						}
					}
				} else if (currentMenu == 11) {
					if (choice == 7) {
						changeGameState(6);
					} else {
						// Copies column 1 into column 0 for the eight stats rows.
						int index = 8;
						while (--index >= 0) {
							playerStats[index][0] = playerStats[index][1];
						}
						changeGameState(GAMESTATE_PLAY);
					}
				} else if (currentMenu == 12) {
					// Reapplies the stored volume. Choice 7 then mutes everything.
					GameCanvas.setMusicVolume(smSoundVolume);
					GameCanvas.setSoundVolume(smSoundVolume);
					if (choice == 7) {
						smSoundVolume = 0;
						GameCanvas.setMusicVolume(0);
						GameCanvas.setSoundVolume(0);
					}
					changeGameState(3);
				} else if (choice == 5) {
					gameOver = false;
					goBack = 1;
				}
			} else if (result[0] == 1 && choice != -1) {
				if (currentMenu == 0) {
					if (choice == 1) {
						if (gameInProgress) {
							nextMenu = 23;
						} else {
							startGame();
						}
					} else if (choice == 0) {
						continueGame();
					} else if (choice == 6) {
						changeGameState(8);
					} else if (choice == 5) {
						MenuScreen.openWebsite();
						DChocMIDlet.getInstance().quitRequested = true;
					} else {
						gameOver = false;
						nextMenu = 1;
						if (choice == 8) {
							nextMenu = 3;
						} else if (choice == 3) {
							nextMenu = 29;
						} else if (choice == 4) {
							nextMenu = 4;
						} else if (choice == 2) {
							nextMenu = 15;
							smPreviousMission = smCurrentMission;
							savedMissionStats = playerStats;
							smCurrentMission = 0;
						}
					}
				} else if (currentMenu == 16) {
					// the high bit of the choice marks a level that needs confirmation
					smCurrentLevel = levelThresholds[smCurrentMission] + (choice & 0x7fffffff);
					// The -256 check uses the raw choice, not the masked value. That value starts
					// the game directly instead of opening a menu.
					if (choice == -256) {
						loadMissionData();
						changeGameState(GAMESTATE_PLAY);
					} else {
						nextMenu = 13;
						if ((choice & 0x80000000) != 0) {
							nextMenu = 25;
						}
					}
				} else if (currentMenu == 29) {
					// The league form covers the game until its request is posted or cancelled.
					((LeagueClient) currentScreen).showForm(choice);
					pendingState = 9;
					smGameState = 14;
				} else if (currentMenu == 22) {
					smCurrentLevel = levelThresholds[smCurrentMission] + choice;
					nextMenu = 13;
				} else if (currentMenu == 13) {
					smObjectType[0][7] = (short) choice;
					// Opened from menu 5, this returns to menu 5 instead of starting play.
					if (menuStack[menuStackTop] == 5) {
						nextMenu = 5;
					} else {
						changeGameState(GAMESTATE_PLAY);
					}
				} else if (currentMenu == 4) {
					int playTest = 0;
					if (choice == 0) {
						smSoundVolume = 0;
						GameCanvas.setMusicVolume(0);
						GameCanvas.setSoundVolume(0);
						// Option 0 acts as an on/off switch: on sets volume 3, and the slider is
						// resynced. No test sample plays when the previous menu was 5.
						if (menuScreen.getItemValue(0) == 1) {
							smSoundVolume = 3;
							GameCanvas.setMusicVolume(3);
							GameCanvas.setSoundVolume(3);
							if (menuStack[menuStackTop] != 5) {
								playTest = 1;
							}
						}
						menuScreen.setItemValue(1, GameCanvas.getMusicVolume());
					} else if (choice == 1) {
						smSoundVolume = menuScreen.getItemValue(1);
						GameCanvas.setMusicVolume(smSoundVolume);
						GameCanvas.setSoundVolume(smSoundVolume);
						// A test sample plays only for a non-zero volume. The on/off option
						// follows the slider.
						playTest = smSoundVolume != 0 ? 1 : 0;
						menuScreen.setItemValue(0, smSoundVolume != 0 ? 1 : 0);
					} else if (choice == 3) {
						hintsEnabled = menuScreen.getItemValue(menuScreen.selectedIndex) == 1;
					} else if (choice == 2) {
						gameOver = false;
						nextMenu = 17;
					}
					if (playTest != 0) {
						GameCanvas.playSound(65536, 1);
					}
				} else if (currentMenu == 1) {
					gameOver = false;
					nextMenu = 7;
					if (choice == 0) {
						nextMenu = 2;
					} else if (choice == 1) {
						nextMenu = 8;
					}
				} else if (currentMenu == 5) {
					if (choice == 0) {
						continueGame();
					} else {
						gameOver = false;
						nextMenu = 13;
						if (choice == 1) {
							nextMenu = 6;
						} else if (choice == 2) {
							nextMenu = 4;
						} else if (choice == 4) {
							nextMenu = 1;
						}
					}
				}
			}
			// The menu history is a 16-entry ring buffer indexed by menuStackTop and wrapped with
			// "& 0xf". Going back pops the menu and its selected row. Going forward pushes the
			// current menu. After 16 pushes without a pop, the oldest entries are overwritten.
			pendingSelection = -1;
			if (goBack != 0) {
				nextMenu = menuStack[menuStackTop];
				pendingSelection = selectionStack[menuStackTop];
				menuStackTop = menuStackTop - 1 & 0xf;
			} else if (nextMenu != currentMenu || lastState != GAMESTATE_MENU) {
				menuStackTop = menuStackTop + 1 & 0xf;
				menuStack[menuStackTop] = (byte) currentMenu;
				selectionStack[menuStackTop] = (byte) menuScreen.selectedIndex;
			}
			if (nextMenu != currentMenu) {
				changeGameState(GAMESTATE_MENU);
			}
		}
	}

	private static final void playSong(int newSong, int loops) {
		// Songs are not changed while menu 28 is showing. The same song is never restarted.
		if (currentMenu == 28) {
			return;
		}
		if (newSong != smCurrentSong) {
			smCurrentSong = newSong;
			GameCanvas.playMusic(smCurrentSong, loops);
		}
	}

	private static final void advanceLevel() {
		// A smNextLevel of 255 means no further level, so the end menu 10 opens.
		if (smNextLevel == 255) {
			nextMenu = 10;
			changeGameState(GAMESTATE_MENU);
			return;
		}
		changeGameState(GAMESTATE_PLAY);
	}

	// The play field keeps being drawn under the dialog box and through the level's end.
	private static final void updateScene() {
		needsRedraw = true;
	}

	// The camera eases toward its target and the screen shake dies away.
	private static final void updateEffects(int step) {
		scrollCamera(step);
		if (shakeTimer > 0) {
			shakeTimer -= step;
		}
	}

	// Play starts as after a closed dialog: the level's song and the pause soft key.
	private final void beginLevel(boolean dialogShown) {
		resumeGame();
	}

	// Back from the league form: the league menu is built again.
	private static final void onLoadingDone() {
		freeMenuResources();
		buildMenuScreen();
	}

	public final void logicUpdate(int elapsed) {
		if (GameCanvas.suspended) {
			return;
		}
		// changeGameState runs with the pending state first. smGameState is then forced to 2.
		if (smGameState == 14 && currentScreen.getState() == 2) {
			changeGameState(pendingState);
			smGameState = GAMESTATE_MENU;
			onLoadingDone();
		}
		if (keyPending) {
			handleKeyAction();
		}
		if (smGameState != GAMESTATE_LOADING && !levelFinished) {
			frameTime += elapsed;
			if (frameTime >= 30) {
				// Time is consumed only in slices of at least 30 ms, and each slice is capped at
				// 125 ms. After a 400 ms stall, only 125 ms is simulated and the rest is dropped.
				int step = Math.min(frameTime, 125);
				frameTime = 0;
				smEffectTimer += step;
				if (smGameState == GAMESTATE_PLAY) {
					if (scriptData != null) {
						nextScriptCommand();
					} else {
						// level start: opening dialog, then an optional hint, then play
						intro: {
							if (levelIntroStep == 0) {
								levelIntroStep = 1;
								dialogId = TileMap.startDialog;
								if (dialogId != -1) {
									// A startDialog of -1 means the level opens without a dialog.
									// Other values go through dialogMap.
									dialogId = dialogMap[dialogId];
									dialogPortrait = 0;
									changeGameState(GAMESTATE_TEXTBOX);
									break intro;
								}
							}
							if (levelIntroStep == 1) {
								levelIntroStep = 2;
								if (hintsEnabled && smCurrentMission != 0) {
									dialogPortrait = 4;
									// Hints cycle through hintDialogs and wrap back to the first.
									dialogId = hintDialogs[hintIndex++];
									hintIndex %= hintDialogs.length;
									changeGameState(GAMESTATE_TEXTBOX);
									break intro;
								}
							}
							// The post-increment means beginLevel runs exactly once, on the frame
							// the step moves from 2 to 3.
							if (levelIntroStep++ == 2) {
								beginLevel(false);
							}
						}
						// idleTimer only runs once it has been made negative. Zero or positive
						// values hold still.
						gameTimer -= step;
						if (idleTimer < 0) {
							idleTimer -= step;
						}
						targetArrow.update(step);
						// While updateDelay is positive, game logic is frozen but effects and the
						// tile map still update.
						if (updateDelay <= 0) {
							updateGameplay(step);
						} else {
							updateDelay -= step;
						}
						updateEffects(step);
						TileMap.update();
					}
					// levelEndTimer is exactly 1 only on its first frame, because step is added
					// below. The result is therefore computed once.
					if (levelEndTimer != 0) {
						updateScene();
						if (levelEndTimer == 1) {
							levelFinished = true;
							levelStep = 0;
							levelResult = 1;
							if (smObject[OBJECT_PLAYER].health > 0) {
								// A smNextLevel of 255 means no explicit next level, so the level
								// simply increments.
								smCurrentLevel++;
								if (smNextLevel != 255) {
									smCurrentLevel = smNextLevel;
								}
								levelResult = 0;
								if (smNextLevel != 255 && smCurrentMission == MISSION_TOWER_OF_DOOM) {
									levelResult = 2;
									int reachedFive;
									// In mission 8, progress is rounded down to a multiple of 5 or
									// 10 and compared with the stored best. For example, 27 levels
									// past levelThresholds[8] gives 25 and 20. Result 4 needs a new
									// ten-mark of at least 20. missionStars is a byte, so it holds
									// at most 127.
									if ((reachedFive = (smCurrentLevel - levelThresholds[MISSION_TOWER_OF_DOOM]) / 5 * 5) > missionStars[MISSION_TOWER_OF_DOOM]) {
										levelResult = 3;
									}
									int reachedTen;
									if ((reachedTen = (smCurrentLevel - levelThresholds[MISSION_TOWER_OF_DOOM]) / 10 * 10) >= 20 && reachedTen > missionStars[MISSION_TOWER_OF_DOOM]) {
										levelResult = 4;
									}
								}
							}
						}
						levelEndTimer += step;
						// Timeline after the level ends: at 2000 ms an end dialog, if any, opens
						// and is cleared so it opens once. At 3000 ms mission 8 shows the save and
						// next-level soft keys once. At 6000 ms the game advances or shows the failure menu.
						if (levelEndTimer >= 2000) {
							if (TileMap.endDialog != -1) {
								dialogId = TileMap.endDialog;
								dialogId = dialogMap[dialogId];
								dialogPortrait = 0;
								TileMap.endDialog = -1;
								changeGameState(GAMESTATE_TEXTBOX);
							} else if (levelEndTimer >= 3000) {
								if (smObject[OBJECT_PLAYER].health > 0) {
									if (smCurrentMission == MISSION_TOWER_OF_DOOM && smNextLevel != 255) {
										if (!levelEndKeysShown) {
											GameCanvas.clearSoftKeys();
											GameCanvas.setSoftKey(16, 0);
											GameCanvas.setSoftKey(15, 0);
											levelEndKeysShown = true;
										}
									} else if (levelEndTimer >= 6000) {
										advanceLevel();
									}
								} else if (levelEndTimer >= 6000) {
									if (smCurrentMission == MISSION_TOWER_OF_DOOM) {
										nextMenu = 10;
									} else {
										nextMenu = 11;
									}
									changeGameState(GAMESTATE_MENU);
								}
							}
						}
					}
				} else if (smGameState == GAMESTATE_TEXTBOX) {
					updateScene();
					briefingScreen.update(step);
					// Portrait 5 has no glyph sprite to animate.
					if (dialogPortrait != 5) {
						portraitSprites[dialogPortrait].update(step);
					}
					// The dialog open animation is capped at 400 ms.
					dialogOpenTime = Math.min(dialogOpenTime + step, 400);
				} else if (smGameState != GAMESTATE_GMG && smGameState != 8) {
					if (smGameState == 6) {
						missionMapSprite.update(step);
						// The bar moves by step * panelSpeed toward panelTarget and is clamped so it
						// never overshoots.
						int barStep = step * panelSpeed;
						if (panelTarget >= panelCurrent) {
							panelCurrent = Math.min(panelCurrent + barStep, panelTarget);
						} else {
							panelCurrent = Math.max(panelCurrent - barStep, panelTarget);
						}
						GameCanvas.clearSoftKeys();
						if (rankUp != 0) {
							GameCanvas.setSoftKey(1, 0);
						} else if (progressCounter == progressTarget) {
							if (isMissionUnlocked(smCurrentMission)) {
								GameCanvas.setSoftKey(0, 0);
							}
							GameCanvas.setSoftKey(13, 0);
						}
						if (rankUp == 0 && progressCounter < progressTarget) {
							// getTotalScore already includes progressTarget / 200. Subtracting it
							// and adding progressCounter / 200 gives the score shown so far. For
							// example, target 2000 and counter 600 gives total - 10 + 3. Crossing
							// 10, 40 or 65 sets rankUp to 1, 2 or 3.
							int scoreBefore = getTotalScore() - progressTarget / 200 + progressCounter / 200;
							progressDelay -= step;
							if (progressDelay <= 0) {
								progressCounter += step;
							}
							int scoreAfter = getTotalScore() - progressTarget / 200 + progressCounter / 200;
							if (scoreBefore < 10 && scoreAfter >= 10) {
								rankUp = 1;
							} else if (scoreBefore < 40 && scoreAfter >= 40) {
								rankUp = 2;
							} else if (scoreBefore < 65 && scoreAfter >= 65) {
								rankUp = 3;
							}
							// The mission advances only while below 8, so progression stops at
							// mission 8.
							if (progressCounter >= progressTarget) {
								progressCounter = 0;
								progressTarget = 0;
								if (smCurrentMission < 8) {
									smCurrentMission++;
								}
							}
						}
						int i = missionMarkers.length;
						while (--i >= 0) {
							missionMarkers[i].update(step);
						}
					} else if (smGameState == GAMESTATE_MENU) {
						updateMenu(step);
					} else if (smGameState == 4) {
						comboMeter += step;
						// After 2000 ms of splash, the intro state starts with its song and soft key.
						if (comboMeter >= 2000) {
							comboMeter = 0;
							smEffectTimer = 0;
							smGameState = 3;
							playSong(65540, 1);
							GameCanvas.setSoftKey(14, 0);
						}
					} else if (smGameState == 3) {
						comboMeter += step;
						// The intro sprite animates only after 2000 ms. At 7500 ms the main menu
						// opens.
						if (smEffectTimer >= 2000) {
							titleSpriteRight.update(step);
						}
						if (comboMeter >= 7500) {
							introFinished = true;
							nextMenu = 0;
							changeGameState(GAMESTATE_MENU);
						}
					}
				}
				if (smCinematicBorderTime > 0) {
					// A positive border time grows to 400, a negative one rises to 0, and zero
					// stays put.
					smCinematicBorderTime = Math.min(smCinematicBorderTime + step, 400);
				} else if (smCinematicBorderTime < 0) {
					smCinematicBorderTime = Math.min(smCinematicBorderTime + step, 0);
				}
			}
		} else {
			updateState();
		}
		// Saving needs both a request and readiness.
		if (keyReleased && acceptKeys) {
			endKeyInput();
		}
	}

	private static final void freeGameResources() {
		smObject = null;
		freeMenuResources();
		shapeCache = null;
		smMiscGraphics = null;
		portraitSprites = null;
		smHudBackground = null;
		targetArrow = null;
		floorImages = null;
		leftWallImages = null;
		rightWallImages = null;
		// Image references are dropped before the shared sprite images are cleared.
		GameObject.releaseImages();
		specialWeaponHit = null;
		activeObjectIds = null;
		actionTable = null;
		triggerZones = null;
		actionQueue = null;
		scriptData = null;
		pathCost = null;
		pathParent = null;
		pathStack = null;
		subCellPos = null;
		TileMap.release();
	}

	private static final void freeMenuResources() {
		freeTitleResources();
		missionTitles = null;
		missionBriefings = null;
		hintTitle = null;
		textHelp = null;
		extraTitle = null;
		extraText = null;
		hintImages = null;
		characterImageCache = null;
		// The entries of missionMarkers are released only when missionMapSprite exists. The
		// array itself is kept with null entries.
		if (missionMapSprite != null) {
			missionMapSprite.release();
			missionMapSprite = null;
			int i = missionMarkers.length;
			while (--i >= 0) {
				missionMarkers[i].release();
				missionMarkers[i] = null;
			}
		}
		titleImage = null;
		if (rankIcons != null) {
			int i = rankIcons.length;
			while (--i >= 0) {
				if (rankIcons[i] != null) {
					rankIcons[i].release();
				}
			}
			rankIcons = null;
		}
		menuScreen = null;
	}

	public void drawLetterBox(Graphics graphics, int x, int y, int height) {
	}

	private static final void initStarfield() {
		int screenWidth = GameCanvas.getScreenWidth();
		int screenHeight = GameCanvas.getScreenHeight();
		introBandColors = new int[30];

		// colour gradient from the middle entry outwards, with some noise
		for (int i = 0; i < 30; i++) {
			// fade is 0 at the middle entry (15) and 255 at entry 0. Before noise, entry 15 is red
			// 255, green 221. Entry 0 is 255 - 17 = 238 red and 221 - 136 = 85 green. The result
			// is packed as 0xRRGGBB.
			int fade = Math.abs(15 - i) * 255 / 15;
			int tempRed = 255 + (-17 * fade >> 8);
			int tempGreen = 221 + (-136 * fade >> 8);
			int tempBlue = 0;
			tempRed += TileMap.nextRandom() % 40 - 20;
			tempGreen += TileMap.nextRandom() % 20 - 10;
			if (tempRed < 0)
				tempRed = 0;
			if (tempRed > 255)
				tempRed = 255;
			if (tempGreen < 0)
				tempGreen = 0;
			if (tempGreen > 255)
				tempGreen = 255;
			if (tempBlue < 0)
				tempBlue = 0;
			if (tempBlue > 255)
				tempBlue = 255;
			introBandColors[i] = (tempRed << 16) | (tempGreen << 8) | tempBlue;
		}

		// five values per star, scaled from a 176x208 layout
		starLayer = new int[200];
		int slot = 0;
		// The scales are 16.16 fixed point, and adding 32768 before ">> 16" rounds. On a 240-wide
		// screen, xScale is 89367, so size 5 becomes 7 pixels.
		int xScale = (screenWidth << 16) / 176;
		int yScale = (screenHeight << 16) / 208;
		for (int i = 0; i < 40; i++) {
			starLayer[slot++] = TileMap.nextRandom() % screenHeight;
			starLayer[slot++] = TileMap.nextRandom();
			starLayer[slot++] = 255 + TileMap.nextRandom() % 767;
			starLayer[slot++] = (5 + TileMap.nextRandom() % 7) * xScale + 32768 >> 16;
			starLayer[slot++] = (2 + TileMap.nextRandom() % 2) * yScale + 32768 >> 16;
		}
	}

	/**
	 * characterId must be in 0..14, or the cache indexing throws. Ids 3 and 14 share images, as do
	 * ids 4 to 6. The third slot is left null here.
	 */
	private static final Image[] loadCharacterImages(int characterId) {
		if (characterImageCache == null) {
			characterImageCache = new Image[15][];
		} else {
			// Cached arrays are returned shared, not copied.
			if (characterImageCache[characterId] != null)
				return characterImageCache[characterId];
		}

		Image[] images = new Image[3];

		switch (characterId) {
		case 0:
			images[0] = GameObject.loadImage(524355, 0);
			images[1] = GameObject.loadImage(524357, 0);
			break;
		case 1:
			images[0] = GameObject.loadImage(524327, 0);
			images[1] = GameObject.loadImage(524329, 0);
			break;
		case 2:
			images[0] = GameObject.loadImage(524347, 0);
			images[1] = GameObject.loadImage(524349, 0);
			break;
		case 3:
		case 14:
			images[0] = GameObject.loadImage(524351, 0);
			images[1] = GameObject.loadImage(524353, 0);
			break;
		case 4:
		case 5:
		case 6:
			images[0] = GameObject.loadImage(524331, 0);
			images[1] = GameObject.loadImage(524333, 0);
			break;
		case 7:
			images[0] = GameObject.loadImage(524367, 0);
			images[1] = GameObject.loadImage(524369, 0);
			break;
		case 8:
			images[0] = GameObject.loadImage(524339, 0);
			images[1] = GameObject.loadImage(524341, 0);
			break;
		case 9:
			images[0] = GameObject.loadImage(524359, 0);
			images[1] = GameObject.loadImage(524361, 0);
			break;
		case 10:
			images[0] = GameObject.loadImage(524343, 0);
			images[1] = GameObject.loadImage(524345, 0);
			break;
		case 11:
			images[0] = GameObject.loadImage(524335, 0);
			images[1] = GameObject.loadImage(524337, 0);
			break;
		case 12:
			images[0] = GameObject.loadImage(524375, 0);
			images[1] = GameObject.loadImage(524377, 0);
			break;
		case 13:
			images[0] = GameObject.loadImage(524363, 0);
			images[1] = GameObject.loadImage(524365, 0);
			break;
		}
		characterImageCache[characterId] = images;
		return images;
	}

	private static final void loadIconImages() {
		hintImages = new Image[4];
		hintImages[0] = GameObject.loadImage(458800, 0);
		hintImages[1] = GameObject.loadImage(458802, 0);
		hintImages[2] = GameObject.loadImage(458804, 0);
		hintImages[3] = GameObject.loadImage(458806, 0);
	}
	
	private static final void recordMissionResult(boolean completed) {
        int score = playerStats[0][0];
        // For mission 8 the result is the level reached minus levelThresholds[8] (21), so
        // finishing at level 45 records 24. Every other mission overwrites this below.
        int stars = smCurrentLevel - levelThresholds[MISSION_TOWER_OF_DOOM];
        if (smCurrentMission != MISSION_TOWER_OF_DOOM) {
            // Star rating is score * 5 / playerStats[5][0], capped at 5. For example, 3 * 5 / 6
            // gives 2. initMissionStats sets that divisor to 1, and it must stay nonzero.
            stars = Math.min((score * 5) / playerStats[5][0], 5);
        }
        if (completed) {
            // Finishing the highest unlocked mission among 0..7 opens exactly one more. Replaying
            // an earlier mission unlocks nothing, and mission 8 never counts.
            if (smCurrentMission != MISSION_TOWER_OF_DOOM && smCurrentMission >= unlockedMissions && smCurrentMission < 8) {
                unlockedMissions++;
            }
            // Stars and best score only ever rise. A weaker replay keeps the stored values, and
            // progress is saved only on success.
            missionStars[smCurrentMission] = (byte) Math.max(stars, missionStars[smCurrentMission]);
            missionScores[smCurrentMission] = Math.max(score, missionScores[smCurrentMission]);
            saveSettings();
        }
        // Mission 8 clears record "t" whether it was won or lost.
        if (smCurrentMission == MISSION_TOWER_OF_DOOM) {
            GameCanvas.writeRecordStore("t", null);
        }
    }
	
    public static final void resetWeeklyScore() {
        GameCanvas.writeRecordStore("t", null);
        weeklyScore = 0;
        saveSettings();
    }
    
    private static final void buildMenuScreen() {
        int screenWidth = GameCanvas.getScreenWidth();
        int screenHeight = GameCanvas.getScreenHeight();
        menuScreen = new HudPainter();
        currentMenu = nextMenu;
        int i = 0;
        GameObject lockIcon = new GameObject(GameObject.loadAnimations(1073741824, new int[]{393289, 393289, 393286}, 0), false);
        if (currentMenu == 0) {
            initStarfield();
            menuScreen.setup(0, 10, 0);
            try {
                titleImage = Image.createImage("/maintitle.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A resume entry takes row 0 and shifts every later row down. The last argument, not
            // the row, tells each entry's action.
            if (gameInProgress) {
                i++;
                menuScreen.setItem(0, 0, GameCanvas.getText(59), loadCharacterImages(1), 0);
            }
            menuScreen.setItem(i++, 0, GameCanvas.getText(58), loadCharacterImages(6), 1);
            if (unlockedMissions > 0) {
                menuScreen.setItem(i++, 0, GameCanvas.getText(105), loadCharacterImages(11), 2);
            }
            if (GameCanvas.getTextItem(5) != null) {
                menuScreen.setItem(i++, 0, GameCanvas.getText(240), loadCharacterImages(2), 5);
            }
            menuScreen.setItem(i++, 0, GameCanvas.getText(40), loadCharacterImages(2), 3);
            menuScreen.setItem(i++, 0, GameCanvas.getText(56), loadCharacterImages(8), 4);
            menuScreen.setItem(i++, 0, GameCanvas.getText(57), loadCharacterImages(3), 7);
            menuScreen.setItem(i, 0, GameCanvas.getText(61), loadCharacterImages(0), 8);
            menuScreen.setOption(6, 1);
            menuScreen.setOption(0, 0);
        } else if (currentMenu == 29) {
            menuScreen.setup(0, 4, 0);
            menuScreen.setTitle(GameCanvas.getText(40), 1);
            menuScreen.setItem(0, 0, GameCanvas.getText(41), (Image[]) null, 5);
            menuScreen.setItem(1, 0, GameCanvas.getText(42), (Image[]) null, 2);
            menuScreen.setItem(2, 0, GameCanvas.getText(43), (Image[]) null, 8);
            menuScreen.setItem(3, 0, GameCanvas.getText(44), (Image[]) null, 11);
            menuScreen.setOption(5, 1);
            menuScreen.setOption(0, 0);
        } else if (currentMenu == 1) {
            menuScreen.setup(0, 3, 0);
            menuScreen.setTitle(GameCanvas.getText(57), 1);
            menuScreen.setItem(0, 0, GameCanvas.getText(60), (Image[]) null, 0);
            menuScreen.setItem(1, 0, GameCanvas.getText(219), (Image[]) null, 1);
            menuScreen.setItem(2, 0, GameCanvas.getText(210), (Image[]) null, 2);
            menuScreen.setOption(5, 1);
            menuScreen.setOption(0, 0);
        } else if (currentMenu == 5) {
            gameOver = false;
            menuScreen.setup(0, 5, 1);
            menuScreen.setTitle(GameCanvas.getText(67), 1);
            menuScreen.setItem(0, 0, GameCanvas.getText(68), (Image[]) null, 0);
            menuScreen.setItem(1, 0, GameCanvas.getText(80), (Image[]) null, 3);
            menuScreen.setItem(2, 0, GameCanvas.getText(69), (Image[]) null, 1);
            menuScreen.setItem(3, 0, GameCanvas.getText(56), (Image[]) null, 2);
            menuScreen.setItem(4, 0, GameCanvas.getText(57), (Image[]) null, 4);
            menuScreen.setOption(0, 0);
            menuScreen.setOption(13, 1);
        } else if (currentMenu == 8) {
            menuScreen.setup(1, 1, 0);
            menuScreen.setTitle(GameCanvas.getText(219), 1);
            menuScreen.setItem(0, 1, GameCanvas.getText(104), (Image[]) null, 0);
            menuScreen.setOption(5, 1);
        } else if (currentMenu == 3) {
            menuScreen.setup(1, 4, 0);
            menuScreen.setTitle(GameCanvas.getText(61), 1);
            menuScreen.setItem(0, 1, GameCanvas.getText(63), (Image[]) null, 0);
            menuScreen.setItem(1, 1, " ", (Image[]) null, 0);
            menuScreen.setItem(2, 1, null, new Image[]{GameObject.loadImage(393282, 0)}, 0);
            menuScreen.setItem(3, 1, GameCanvas.getText(-2), (Image[]) null, 0);
            menuScreen.setOption(5, 1);
        } else if (currentMenu == 7) {
            menuScreen.setup(1, 1, 0);
            menuScreen.setTitle(GameCanvas.getText(210), 1);
            menuScreen.setItem(0, 1, GameCanvas.getText(211), (Image[]) null, 0);
            menuScreen.setOption(5, 1);
        } else if (currentMenu == 4) {
            gameOver = false;
            GameCanvas.releaseSound();
            menuScreen.setup(0, 5, 0);
            menuScreen.setTitle(GameCanvas.getText(56), 1);
            Image[] soundIcons = loadCharacterImages(9);
            Image[] switchImages = new Image[2];
            switchImages[0] = GameObject.loadImage(524383, 0);
            switchImages[1] = GameObject.loadImage(524385, 0);
            menuScreen.setToggleItem(0, GameCanvas.getText(62), soundIcons, null, switchImages, 0);
            menuScreen.setItemValue(0, GameCanvas.getMusicVolume() != 0 ? 1 : 0);
            menuScreen.setSliderItem(1, GameCanvas.getText(208), loadCharacterImages(13), 1, 5, 1);
            menuScreen.setItemValue(1, GameCanvas.getMusicVolume());
            menuScreen.setItem(2, 0, GameCanvas.getText(205), loadCharacterImages(7), 2);
            menuScreen.setToggleItem(3, GameCanvas.getText(98), loadCharacterImages(12), new String[]{GameCanvas.getText(66), GameCanvas.getText(65)}, null, 3);
            // i is still 0 in this branch, so the toggle shows index 1 only when hintsEnabled.
            if (hintsEnabled) {
                i = 1;
            }
            menuScreen.setItemValue(3, i);
            menuScreen.setOption(0, 0);
            menuScreen.setOption(5, 1);
        } else if (currentMenu == 6) {
            menuScreen.setup(1, 1, 3);
            menuScreen.setTitle(GameCanvas.getText(67), 1);
            menuScreen.setItem(0, 1, GameCanvas.getText(70), (Image[]) null, 0);
            menuScreen.setOption(2, 0);
            menuScreen.setOption(7, 1);
        } else if (currentMenu == 2) {
            menuScreen.setup(1, 1, 0);
            menuScreen.setTitle(GameCanvas.getText(60), 1);
            menuScreen.setItem(0, 1, GameCanvas.getText(64), (Image[]) null, 0);
            menuScreen.setOption(5, 1);
        } else if (currentMenu == 10) {
            int previousTotal = playerStats[7][0];
            byte stars = missionStars[smCurrentMission];
            int score = playerStats[0][0];
            menuScreen.setup(1, 7, 1);
            menuScreen.setTitle(GameCanvas.getText(88), 1);
            int totalScore = getTotalScore();
            progressDelay = 0;
            // progressTarget is 200 per total-score point gained this run. For example, going from
            // 23 to 26 gives 600. A nonzero gain starts the 1000 timer.
            progressCounter = 0;
            progressTarget = (totalScore - previousTotal) * 200;
            if (progressTarget != 0) {
                progressDelay = 1000;
            }
            // Once mission 8 stands at 20 or more, the gain in tens over its starting value picks
            // rankUp. Crossing one ten (e.g. 18 to 27) gives 4, and more than one gives 5. No
            // gain leaves rankUp as it was.
            if (smCurrentMission == MISSION_TOWER_OF_DOOM && missionStars[MISSION_TOWER_OF_DOOM] >= 20) {
                int tensGained = (missionStars[MISSION_TOWER_OF_DOOM] / 10) - (playerStats[6][0] / 10);
                if (tensGained == 1) {
                    rankUp = 4;
                } else if (tensGained > 1) {
                    rankUp = 5;
                }
            }
            // Medals are shown only for missions 1..7. Mission 0 shows no score row, and mission 8
            // shows a score but no medal.
            boolean showMedal = smCurrentMission > 0 && smCurrentMission < 8;
            String[] rowTexts = new String[10];
            GameObject[] rowIcons = new GameObject[10];
            int row = 0;
            if (smCurrentMission != 0) {
                rowTexts[0] = GameCanvas.getText(48);
                rowTexts[1] = new StringBuffer().append("").append(score).toString();
                row = 2;
            }
            // The medal row puts the label in the string slot and the medal in the next object
            // slot, so the string at row + 1 stays null.
            if (showMedal) {
                rowTexts[row] = GameCanvas.getText(49);
                rowIcons[row + 1] = getMedal(stars);
                row += 2;
            }
            // Skipping two slots leaves an empty row between the score block and the stats rows.
            // With score, medal and gap the table uses all 10 slots: 2 + 2 + 2 + 4.
            if (row != 0) {
                row += 2;
            }
            rowTexts[row++] = GameCanvas.getText(50);
            rowTexts[row++] = GameCanvas.formatString(GameCanvas.getText(4), new String[]{new StringBuffer().append("").append(playerStats[3][0]).toString(), new StringBuffer().append("").append(playerStats[4][0]).toString()});
            rowTexts[row++] = GameCanvas.getText(51);
            rowTexts[row++] = GameCanvas.formatString(GameCanvas.getText(4), new String[]{new StringBuffer().append("").append(playerStats[1][0]).toString(), new StringBuffer().append("").append(playerStats[2][0]).toString()});
            // Both arrays are trimmed to the rows actually filled: 4 for mission 0, 8 for mission
            // 8, 10 for missions 1..7.
            String[] shownTexts = new String[row];
            System.arraycopy(rowTexts, 0, shownTexts, 0, row);
            GameObject[] shownIcons = new GameObject[row];
            System.arraycopy(rowIcons, 0, shownIcons, 0, row);
            menuScreen.setTable(0, new int[]{100, -1}, new int[]{2, 6}, shownTexts, shownIcons);
            menuScreen.setOption(1, 0);
            menuScreen.setOption(-1, 1);
        } else if (currentMenu == 11) {
            menuScreen.setup(1, 1, 3);
            menuScreen.setTitle(GameCanvas.getText(74), 1);
            menuScreen.setItem(0, 1, GameCanvas.getText(73), (Image[]) null, -1);
            menuScreen.setOption(2, 0);
            menuScreen.setOption(7, 1);
        } else if (currentMenu == 13) {
            menuScreen.setup(0, 4, 0);
            menuScreen.setTitle(GameCanvas.getText(80), 1);
            loadIconImages();
            Image[] row0Icons = new Image[3];
            row0Icons[0] = hintImages[0];
            row0Icons[1] = hintImages[0];
            row0Icons[2] = hintImages[0];
            menuScreen.setItem(0, 0, GameCanvas.getText(76), row0Icons, 0);
            Image[] row1Icons = new Image[3];
            row1Icons[0] = hintImages[1];
            row1Icons[1] = hintImages[1];
            row1Icons[2] = hintImages[1];
            int totalScore = getTotalScore();
            // The three extra entries unlock at total scores of 10, 40 and 65. A locked entry gets
            // action -1 and a disabled state.
            if (totalScore >= 10) {
                menuScreen.setItem(1, 0, GameCanvas.getText(77), row1Icons, 1);
                menuScreen.select(1);
            } else {
                menuScreen.setItem(1, 0, GameCanvas.getText(77), lockIcon, -1);
                menuScreen.setItemState(1, 1);
            }
            Image[] row2Icons = new Image[3];
            row2Icons[0] = hintImages[2];
            row2Icons[1] = hintImages[2];
            row2Icons[2] = hintImages[2];
            if (totalScore >= 40) {
                menuScreen.setItem(2, 0, GameCanvas.getText(78), row2Icons, 2);
                menuScreen.select(2);
            } else {
                menuScreen.setItem(2, 0, GameCanvas.getText(78), lockIcon, -1);
                menuScreen.setItemState(2, 1);
            }
            Image[] row3Icons = new Image[3];
            row3Icons[0] = hintImages[3];
            row3Icons[1] = hintImages[3];
            row3Icons[2] = hintImages[3];
            if (totalScore >= 65) {
                menuScreen.setItem(3, 0, GameCanvas.getText(79), row3Icons, 3);
                menuScreen.select(3);
            } else {
                menuScreen.setItem(3, 0, GameCanvas.getText(79), lockIcon, -1);
                menuScreen.setItemState(3, 1);
            }
            if (menuStack[menuStackTop] == 5) {
                menuScreen.select(smObjectType[0][7]);
            }
            menuScreen.setOption(0, 0);
            menuScreen.setOption(5, 1);
        } else if (currentMenu == 12) {
            menuScreen.setup(1, 2, 3);
            menuScreen.setItem(0, 1, null, new Image[]{GameObject.loadImage(393271, 0)}, 0);
            menuScreen.setItem(1, 1, GameCanvas.getText(75), (Image[]) null, 1);
            menuScreen.setOption(2, 0);
            menuScreen.setOption(7, 1);
        } else if (currentMenu == 15) {
            initMissionStats();
            menuScreen.setup(1, 4, 1);
            menuScreen.setTitle(GameCanvas.getText(missionTextIds[smCurrentMission << 1]), 1);
            menuScreen.setItem(0, 1, GameCanvas.getText(missionTextIds[smCurrentMission << 1 | 1]), (Image[]) null, 1);
            if (smCurrentMission == MISSION_TOWER_OF_DOOM || (smCurrentMission != 0 && smCurrentMission < unlockedMissions)) {
                menuScreen.setItem(1, 1, GameCanvas.formatString(GameCanvas.getText(83), new String[]{new StringBuffer().append("").append(missionScores[smCurrentMission]).toString()}), (Image[]) null, -1);
                if (smCurrentMission == MISSION_TOWER_OF_DOOM) {
                    menuScreen.setItem(2, 1, GameCanvas.formatString(GameCanvas.getText(84), new String[]{new StringBuffer().append("").append(missionStars[MISSION_TOWER_OF_DOOM]).toString()}), (Image[]) null, -1);
                } else if (smCurrentMission != 0) {
                    menuScreen.setItem(2, 1, null, getMedal(missionStars[smCurrentMission]), -1);
                }
            }
            menuScreen.setOption(1, 0);
            menuScreen.setOption(5, 1);
        } else if (currentMenu == 16) {
            menuScreen.setup(0, 23, 1);
            menuScreen.setTitle(GameCanvas.getText(81), 1);
            // resumeFlag marks every row id that follows with the sign bit when a saved mission can be
            // resumed. The low bits still carry the start level.
            int resumeFlag = 0;
            if (hasSavedMission()) {
                i++;
                menuScreen.setItem(0, 0, GameCanvas.getText(59), (Image[]) null, -256);
                resumeFlag = Integer.MIN_VALUE;
            }
            // The 22 rows cover levels 1-5 through 106-110. Row index i is shifted by one when the
            // resume row is present, which is why setup reserves 23.
            for (int range = 0; range < 22; range++) {
                String label = GameCanvas.formatString(GameCanvas.getText(82), new String[]{new StringBuffer().append("").append((range * 5) + 1).toString(), new StringBuffer().append("").append((range * 5) + 5).toString()});
                menuScreen.setItem(i, 0, label, (Image[]) null, (range * 5) | resumeFlag);
                // A range locks when its start exceeds mission 8's progress. With progress 12, the
                // starts 0, 5 and 10 are open and 15 is locked.
                if (range * 5 > missionStars[MISSION_TOWER_OF_DOOM]) {
                    menuScreen.setItem(i, 0, label, lockIcon, -1);
                    menuScreen.setItemState(i, 1);
                }
                i++;
            }
            menuScreen.setOption(0, 0);
            menuScreen.setOption(5, 1);
        } else if (currentMenu == 22) {
            menuScreen.setup(0, 10, 1);
            menuScreen.setTitle(GameCanvas.getText(214), 1);
            for (int range = 0; range < 10; range++) {
                String label = GameCanvas.formatString(GameCanvas.getText(213), new String[]{new StringBuffer().append("").append(range + 1).toString()});
                menuScreen.setItem(range, 0, label, (Image[]) null, range);
                // The first range is always open. After that, one more opens per 10 points past
                // 20: at 45, ranges 1 to 3 are open. Integer division truncates toward zero, so
                // values just below 20 still open only the first range.
                if ((missionStars[MISSION_TOWER_OF_DOOM] - 20) / 10 < range) {
                    menuScreen.setItem(range, 0, label, lockIcon, -1);
                    menuScreen.setItemState(range, 1);
                }
            }
            menuScreen.setOption(0, 0);
            menuScreen.setOption(5, 1);
        } else if (currentMenu == 17) {
            menuScreen.setup(1, 1, 3);
            menuScreen.setTitle(GameCanvas.getText(205), 1);
            menuScreen.setItem(0, 1, GameCanvas.getText(206), (Image[]) null, 0);
            menuScreen.setOption(2, 0);
            menuScreen.setOption(7, 1);
        } else if (currentMenu == 23) {
            menuScreen.setup(1, 1, 3);
            menuScreen.setTitle(GameCanvas.getText(93), 1);
            menuScreen.setItem(0, 1, GameCanvas.getText(94), (Image[]) null, 0);
            menuScreen.setOption(2, 0);
            menuScreen.setOption(7, 1);
        } else if (currentMenu == 21) {
            menuScreen.setup(1, 1, 3);
            menuScreen.setTitle(GameCanvas.getText(54), 1);
            menuScreen.setItem(0, 1, GameCanvas.getText(53), (Image[]) null, 0);
            menuScreen.setOption(2, 0);
            menuScreen.setOption(7, 1);
        } else if (currentMenu == 28) {
            menuScreen.setup(1, 1, 3);
            menuScreen.setTitle("返回主菜单", 1);
            menuScreen.setItem(0, 1, "确定返回？", (Image[]) null, 0);
            menuScreen.setOption(2, 0);
            menuScreen.setOption(7, 1);
        } else if (currentMenu == 18) {
            // Progress is zeroed before saveSettings so the cleared state is what gets stored. The
            // "t" record is then cleared too.
            missionStars = new byte[10];
            missionScores = new int[10];
            unlockedMissions = 0;
            saveSettings();
            GameCanvas.writeRecordStore("t", null);
            menuScreen.setup(1, 1, 0);
            menuScreen.setTitle(GameCanvas.getText(205), 1);
            menuScreen.setItem(0, 1, GameCanvas.getText(207), (Image[]) null, 0);
            menuScreen.setOption(1, 0);
        } else if (currentMenu == 24) {
            saveMissionData();
            menuScreen.setup(1, 1, 3);
            menuScreen.setTitle(GameCanvas.getText(100), 1);
            menuScreen.setItem(0, 1, GameCanvas.getText(101), (Image[]) null, 0);
            menuScreen.setOption(1, 0);
        } else if (currentMenu == 25) {
            menuScreen.setup(1, 1, 3);
            menuScreen.setTitle(GameCanvas.getText(102), 1);
            menuScreen.setItem(0, 1, GameCanvas.getText(103), (Image[]) null, 0);
            menuScreen.setOption(1, 0);
            menuScreen.setOption(11, 1);
        } else if (currentMenu == 26) {
            menuScreen.setup(1, 1, 3);
            menuScreen.setTitle(GameCanvas.getText(203), 1);
            menuScreen.setItem(0, 1, GameCanvas.getText(203), (Image[]) null, 0);
            menuScreen.setOption(1, 0);
        } else {
            menuScreen.setup(0, 4, 1);
            menuScreen.setTitle(GameCanvas.formatString(GameCanvas.getText(47), new String[]{new StringBuffer().append("").append(getTotalScore()).toString()}), 1);
            menuScreen.setItem(0, 0, GameCanvas.getText(46), (Image[]) null, 0);
            menuScreen.setItem(1, 0, GameCanvas.getText(5), (Image[]) null, 1);
            menuScreen.setItem(2, 0, GameCanvas.getText(105), (Image[]) null, 2);
            if (missionStars[MISSION_TOWER_OF_DOOM] >= 20) {
                menuScreen.setItem(3, 0, GameCanvas.getText(214), (Image[]) null, 3);
            } else {
                menuScreen.setItem(3, 0, GameCanvas.getText(214), lockIcon, -1);
                menuScreen.setItemState(3, 1);
            }
            menuScreen.setOption(13, 1);
            menuScreen.setOption(0, 0);
        }
        menuScreen.setBounds(screenWidth, screenHeight);
        menuOffsetY = 0;
        if (currentMenu == 0) {
            // The main menu shares the screen with the title image
            int listHeight = screenHeight - 52;
            // Four rows must fit below two 52-pixel bands. With a 320-pixel screen and 20-pixel
            // rows, 216 / 20 = 10 rows fit, so the list gets 217 pixels and menuOffsetY becomes -52.
            // With a 160-pixel screen only 2 rows fit, so the list is forced to 4 * 20 + 52 = 132
            // and fullIntro turns off. itemHeight must be nonzero here.
            int rowHeight = menuScreen.itemHeight;
            if ((screenHeight - 104) / rowHeight < 4) {
                listHeight = (4 * rowHeight) + 52;
                fullIntro = false;
            } else {
                listHeight -= 52;
                listHeight++;
                menuOffsetY = -52;
            }
            menuScreen.setBounds(screenWidth, listHeight);
        }
        // If the items still do not fit, the list starts unscrolled and grows to its full content
        // height.
        if (currentMenu == 0 && menuScreen.isOverflowing()) {
            menuScreen.scrollOffset = 0;
            menuScreen.setBounds(screenWidth, menuScreen.contentHeight);
        }
        menuScreen.finishLayout();
        // A stored position is applied once and then reset to -1, so later menus open at their
        // default selection.
        if (pendingSelection != -1) {
            menuScreen.select(pendingSelection);
        }
        pendingSelection = -1;
        // Menus 4 and 5 clear gameOver. In that case this build only resets smCurrentSong and
        // re-arms the flag, so the song starts on the next menu built.
        if (gameOver) {
            playSong(RID_MENU_MUSIC, -1);
        } else {
            smCurrentSong = -1;
            gameOver = true;
        }
    }

    private static final GameObject getMedal(int stars) {
        int[] frameIds = {393245, 393247, 393249, 393250, 393251, 393252};
        if (rankIcons == null) {
            rankIcons = new GameObject[6];
        }
        // stars must be a medal count of 0..5, one slot per frame id above. Each medal is built on
        // first use and reused afterwards.
        if (rankIcons[stars] == null) {
            rankIcons[stars] = new GameObject(GameObject.loadAnimations(0, new int[]{frameIds[stars], frameIds[stars], frameIds[stars]}, 0), true);
        }
        return rankIcons[stars];
    }

    private static final int getTotalScore() {
        // The total score is mission 8 progress / 5, plus 1 at exactly 110, plus stars + 6 for
        // each mission from 1 to unlockedMissions - 1. With 110, unlockedMissions 3 and stars 5
        // and 3, this gives 22 + 1 + 11 + 9 = 43.
        int total = missionStars[MISSION_TOWER_OF_DOOM] / 5;
        if (missionStars[MISSION_TOWER_OF_DOOM] == 110) {
            total++;
        }
        int mission = unlockedMissions;
        // The pre-decrement skips mission 0 and the mission at index unlockedMissions.
        while (--mission > 0) {
            total += missionStars[mission] + 6;
        }
        // Once cheatProgress reaches 65535 the total is forced to 100.
        if (cheatProgress >= 65535) {
            total = 100;
        }
        return total;
    }

    private static final void initMissionStats() {
        playerStats = new int[8][2];
        // The star divisor starts at 1. Slots 6 and 7 keep the stars and total score from before
        // the mission so the results screen can show the gain.
        playerStats[5][0] = 1;
        playerStats[6][0] = missionStars[smCurrentMission];
        playerStats[7][0] = getTotalScore();
    }

    // Per-level values that the load steps leave alone: the idle timer and the boss impact count.
    private static final void initLevelState() {
        idleTimer = 0;
        bossImpactCount = 0;
    }

    /** Runs one loading step; returns true when the step had nothing to load. */
    private final boolean runLoadStep() {
        boolean skipped = false;
        // 332 is the step that finishes loading. Steps between the last spawn slot and 332 only
        // return false.
        loadingSteps = 332;
        if (levelStep == 0) {
            smCurrentSong = -1;
            GameCanvas.releaseSound();
            gameReady = false;
            freeGameResources();
        } else if (levelStep == 1) {
            int i = 8;
            // Column 1 keeps a copy of each stat as it was when the level started.
            while (--i >= 0) {
                playerStats[i][1] = playerStats[i][0];
            }
            // A read failure is ignored, and loading carries on with whatever was read.
            try {
                TileMap.prepareLoad();
                loadLevel(GameCanvas.openDataStream(65545), smCurrentLevel);
            } catch (IOException e) {
            }
        } else if (levelStep == 2) {
            loadTables();
            createPooledObjects();
            // Font glyphs are built once and kept across levels. The HUD pieces below are rebuilt
            // on every load.
            if (portraitSprites == null) {
                int[] glyphFrameIds = {262223, 262230, 262237, 327687, 262221};
                portraitSprites = new GameObject[glyphFrameIds.length];
                for (int i = glyphFrameIds.length - 1; i >= 0; i--) {
                    portraitSprites[i] = new GameObject(GameObject.loadAnimation(0, glyphFrameIds[i], 0), true);
                }
            }
            smMiscGraphics = new GameObject[4];
            smMiscGraphics[0] = new GameObject(GameObject.loadAnimations(0, new int[]{327693, 327698}, 0), false);
            smMiscGraphics[1] = new GameObject(GameObject.loadAnimation(0, 327699, 0), true);
            smMiscGraphics[2] = new GameObject(GameObject.loadAnimations(0, new int[]{327702, 327715}, 0), false);
            smMiscGraphics[3] = new GameObject(GameObject.loadAnimation(0, 327717, 0), false);
            short[][] arrowFrames = new short[4][];
            arrowFrames[0] = GameObject.loadAnimation(0, 327723, 0);
            arrowFrames[1] = GameObject.loadAnimation(0, 327726, 0);
            arrowFrames[2] = GameObject.loadAnimation(0, 327726, 2);
            arrowFrames[3] = GameObject.loadAnimation(0, 327723, 2);
            targetArrow = new GameObject(arrowFrames, true);
            smHudBackground = new Image[2];
            smHudBackground[0] = GameObject.loadImage(327728, 0);
            smHudBackground[1] = GameObject.loadImage(327730, 0);
        } else if (levelStep != 3) {
            // Steps 4..42 load floor images, the next 32 wall image pairs, the rest spawn objects
            int floorIndex = levelStep - 4;
            if (floorIndex < 39) {
                if (!TileMap.floorNeeded[floorIndex]) {
                    skipped = true;
                } else {
                    floorImages[floorIndex] = GameObject.loadImage(floorImageIds[floorIndex], 0);
                    skipped = false;
                }
            } else {
                int wallIndex = floorIndex - 39;
                if (wallIndex < 32) {
                    // All floor steps have run by the first wall step, so the floor ids are no
                    // longer needed.
                    floorImageIds = null;
                    if (!TileMap.wallNeeded[wallIndex]) {
                        skipped = true;
                    } else {
                        leftWallImages[wallIndex] = GameObject.loadImage(wallImageIds[wallIndex], 0);
                        // wallImageIds holds left wall images in 0..31 and right wall images in 32..63,
                        // both indexed by the same wall tile.
                        rightWallImages[wallIndex] = GameObject.loadImage(wallImageIds[wallIndex + 32], 0);
                        skipped = false;
                    }
                } else {
                    int spawnIndex = wallIndex - 32;
                    if (spawnIndex >= 256) {
                        if (levelStep == loadingSteps) {
                            TileMap.finishLoad();
                            hudLayout = null;
                            GameObject.releaseAnimations();
                            GameObject.releaseImages();
                            GameCanvas.clearCaches();
                            // The id table is trimmed to the objects actually spawned. Loading
                            // caches are released before initCellMaps.
                            byte[] spawnedIds = new byte[objectCount];
                            System.arraycopy(activeObjectIds, 0, spawnedIds, 0, objectCount);
                            activeObjectIds = spawnedIds;
                            initCellMaps();
                            effectSlots = new short[10][3];
                            activeEffects = 0;
                            TileMap.initEffects();
                            cameraOffset = new int[2];
                            panProgress = 0;
                            panSource = OBJECT_PLAYER;
                            panTarget = OBJECT_PLAYER;
                            smCinematicBorderTime = -400;
                            actionActive = false;
                            scrollCamera(0);
                            TileMap.initCamera();
                            smPlayerTarget = -1;
                            highlightedObject = -1;
                            alertTimer = 0;
                            shakeTimer = 0;
                            updateDelay = 0;
                            specialWeaponHit = new boolean[nextObjectIndex];
                            comboMeter = 0;
                            powerCharge = 0;
                            levelEndTimer = 0;
                            bossFireDelay = 2000;
                            storyTimer = 0;
                            attackQueued = false;
                            TileMap.start();
                            initLevelState();
                            gameInProgress = false;
                            levelIntroStep = 0;
                            saveSettings();
                            // gameReady is set last, after all level state and settings are in
                            // place.
                            gameReady = true;
                        }
                        skipped = false;
                    } else {
                        // The first spawn step comes after every effect step, so the image ids can
                        // go.
                        wallImageIds = null;
                        byte[] entry = TileMap.spawnQueue[spawnIndex];
                        if (entry != null) {
                            // An entry holds byte 1, byte 2 and byte 0 in the order passed. A
                            // fourth byte is sign-extended when present, and 255 is used when it
                            // is absent. Each entry is cleared once spawned.
                            spawnObject(entry[1], entry[2], entry[0], entry.length == 4 ? (int) entry[3] : 255);
                            TileMap.spawnQueue[spawnIndex] = null;
                            skipped = false;
                        } else if (spawnIndex >= 255) {
                            skipped = false;
                        } else {
                            skipped = true;
                        }
                    }
                }
            }
        }
        return skipped;
    }

	private final void updateState() {
        loadingSteps = 2;

        if (levelFinished) {
            // The result is recorded once, on the second call, and then pausing ends.
            if (levelStep == 1) {
                recordMissionResult(smCurrentMission == MISSION_TOWER_OF_DOOM || smNextLevel == 255 && smObject[OBJECT_PLAYER].health > 0);
                levelFinished = false;
            }
        } else if (lastState == GAMESTATE_PLAY) {
            // runLoadStep is driven to completion in a single call. levelStep counts each step it
            // reports.
            while (runLoadStep()) {
                levelStep++;
            }
        } else if (lastState == 6) {
            if (levelStep == 0) {
                freeMenuResources();
                missionMapSprite = new GameObject(GameObject.loadAnimation(0, 458769, 0), true);
                
            } else if (levelStep == 1) {
                loadIconImages();

                int markerFrameIds[] = {458808, 458810, 458813, 458816, 458818, 458820, 458822, 458824, 458825, 458827, 458829, 458830, 458832, 524289, 524290, 524292, 524294, 524295, 524297, 524299, 524300, 524302, 524304, 524305, 524307, 524309, 524310};
                missionMarkers = new GameObject[markerFrameIds.length];
                for (int i = markerFrameIds.length; --i >= 0;) {
                    missionMarkers[i] = new GameObject(GameObject.loadAnimation(0, markerFrameIds[i], 0), true);
                }

                int width = GameCanvas.getScreenWidth();

                missionTitles = new String[10][];
                missionBriefings = new String[10][];

                for (int i = 6; --i >= 0;) {
                    getMedal(i);
                }

                hintTitle = HudPainter.wrapText(GameCanvas.getText(92), HudPainter.smallFont, width);
                textHelp = new String[3][];
                textHelp[0] = HudPainter.wrapText(GameCanvas.getText(77), HudPainter.smallFont, width);
                textHelp[1] = HudPainter.wrapText(GameCanvas.getText(78), HudPainter.smallFont, width);
                textHelp[2] = HudPainter.wrapText(GameCanvas.getText(79), HudPainter.smallFont, width);

                if (rankUp == 4 || rankUp == 5) {
                    extraTitle = HudPainter.wrapText(GameCanvas.getText(212), HudPainter.smallFont, width);
                    if (rankUp == 4) {
                        extraText = HudPainter.wrapText(GameCanvas.getText(216), HudPainter.smallFont, width);
                    } else {
                        extraText = HudPainter.wrapText(GameCanvas.getText(217), HudPainter.smallFont, width);
                    }
                }

                // Only the even entries of missionTextIds are read here. i = 9 uses index 18,
                // which is 214.
                for (int i = 10; --i >= 0;) {
                    String text = GameCanvas.getText(missionTextIds[i << 1]);
                    missionTitles[i] = HudPainter.wrapText(text, HudPainter.smallFont, width);
                    text = GameCanvas.formatString(GameCanvas.getText(83), new String[]{"" + missionScores[i]});
                    missionBriefings[i] = HudPainter.wrapText(text, HudPainter.smallFont, width);

                    // Mission 8 also gets its star count appended below the score lines.
                    if (i == MISSION_TOWER_OF_DOOM) {
                        text = GameCanvas.formatString(GameCanvas.getText(84), new String[]{"" + missionStars[MISSION_TOWER_OF_DOOM]});
                        missionBriefings[i] = appendStrings(missionBriefings[i], text);
                    }
                }
            }
        } else if (levelStep == 1) {
            if (lastState == GAMESTATE_MENU) {
                freeMenuResources();
                buildMenuScreen();
                if (introFinished) {
                    saveSettings();
                    introFinished = false;
                }
            } else if (lastState == GAMESTATE_TEXTBOX) {
                dialogOpenTime = 0;
                buildDialogScreen();
                resumeGame();
            } else if (lastState == 4) {
                GameObject.loadImage(393273, 0);
                GameObject.loadImage(393284, 0);

                titleSpriteRight = new GameObject(GameObject.loadAnimation(0, 458757, 0), false);
                titleSpriteLeft = new GameObject(GameObject.loadAnimation(0, 393290, 0), false);

                try {
                    emblemImage = Image.createImage("/maintitle.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                initStarfield();
            } else if (lastState == 10) {
                currentScreen = new LeagueClient();
                loadGameData();
                loadSettings();

                registerSoftKeys();
                comboMeter = 0;
                smEffectTimer = 0;

                initTitleScreen();

                smGameState = 3;

                if (GameConfig.soundEnabled) {
                    GameCanvas.setMusicVolume(smSoundVolume);
                    GameCanvas.setSoundVolume(smSoundVolume);
                } else {
                    smSoundVolume = 0;
                    GameCanvas.setMusicVolume(0);
                    GameCanvas.setSoundVolume(0);
                }

                playSong(65540, 1);
                GameCanvas.setSoftKey(14, 0);
            } else {
                smCurrentSong = -1;
                GameCanvas.releaseSound();
            }
        }

        levelStep++;
        // loadingSteps is 2, so the switch to lastState happens on the third call (levelStep 0, 1, 2).
        // The load work is spread across frames.
        if (levelStep > loadingSteps) {
            smGameState = lastState;

            resetInputState();

            GameCanvas.clearCaches();
            refreshScreen();
        }
    }

	private static final String[] appendStrings(String items[], String text) {
		int width = GameCanvas.getScreenWidth();
		String lines[] = HudPainter.wrapText(text, HudPainter.smallFont, width);

		// The result length is the sum of both, for example 2 kept lines plus 3 wrapped lines
		// gives 5.
		String result[] = new String[items.length + lines.length];
		System.arraycopy(items, 0, result, 0, items.length);
		System.arraycopy(lines, 0, result, items.length, lines.length);

		return result;
	}

	private static void initTitleScreen() {
	    titleSpriteRight = new GameObject(GameObject.loadAnimation(0, 458757, 0), false);
	    titleSpriteLeft = new GameObject(GameObject.loadAnimation(0, 393290, 0), false);
	    
	    try
	    {
	    	emblemImage = Image.createImage("/maintitle.png");
	    }
	    
	    catch (IOException e)
	    {
	    	e.printStackTrace();
	    }
	    
	    initStarfield();
	}

	private static final void handleKeyAction() {
		if (smGameState == GAMESTATE_PLAY) {
			GameObject player = smObject[OBJECT_PLAYER];
			if (player.health > 0 && player.state != 5 && player.state != 6) {
				if (smCinematicBorderTime != 0) {
					if (actionActive && keyCode == Canvas.KEY_NUM5) {
						actionActive = false;
						panTarget = OBJECT_PLAYER;
						pauseCinematic();
					}
				} else {
					idleTimer = 0;

					// Keys 2, 6, 8 and 4 set direction 0, 2, 4 and 6.
					if (keyCode == Canvas.KEY_NUM2) {
						player.params[8] = 0;
					} else if (keyCode == Canvas.KEY_NUM6) {
						player.params[8] = 2;
					} else if (keyCode == Canvas.KEY_NUM8) {
						player.params[8] = 4;
					} else if (keyCode == Canvas.KEY_NUM4) {
						player.params[8] = 6;
					}

					if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM8 || keyCode == Canvas.KEY_NUM4) {
						player.state = 2;
					} else {
						setPlayerIdle();
					}

					// Facing (params 7) follows the keys only when params 3 is 0 or no target is
					// selected, so a locked target keeps the facing.
					if (player.params[3] == 0 || smPlayerTarget == -1) {
						if (keyCode == Canvas.KEY_NUM2) {
							player.params[7] = 0;
						} else if (keyCode == Canvas.KEY_NUM6) {
							player.params[7] = 2;
						} else if (keyCode == Canvas.KEY_NUM8) {
							player.params[7] = 4;
						} else if (keyCode == Canvas.KEY_NUM4) {
							player.params[7] = 6;
						}
					}

					if (keyCode == Canvas.KEY_NUM5) {
						if (player.params[3] == 0) {
							if (checkZoneTrigger(true)) {
								attackQueued = false;
							} else {
								attackQueued = true;
							}
						} else if (powerCharge < 5000 || smPlayerTarget == -1 || smObject[smPlayerTarget].health <= 0) {
							if (smPlayerTarget == -1) {
								attackQueued = true;
							}
						} else {
							player.state = 6;
							player.params[6] = -1;
							updateAnimation(player);
							powerCharge -= 5000;
						}
					} else if (keyCode == Canvas.KEY_NUM0) {
						player.state = 5;
						player.params[6] = -1;

						for (int i = nextObjectIndex; --i >= 0;) {
							specialWeaponHit[i] = false;
						}

						updateDelay = 300;
						updateAnimation(player);
					} else if (cheatProgress >= 65535) {
						if (keyCode == Canvas.KEY_STAR) {
							levelEndTimer = 1;
						} else if (keyCode == Canvas.KEY_POUND) {
							cheatProgress = (cheatProgress == 65535) ? 1048575 : 65535;
						}
					}
				}
			}
		} else if (smGameState == 6 && progressCounter == progressTarget) {
			if (rankUp == 0) {
				int i = 0;
				int currentRow = 0;
				int currentCol = 0;

				// A mission not found in missionOrder leaves row and column at 0, so a move starts
				// from missionOrder[0].
				for (i = missionOrder.length; --i >= 0;) {
					if (missionOrder[i] == smCurrentMission) {
						currentRow = i / 3;
						currentCol = i % 3;
					}
				}

				// The mission grid is 3x3 and wraps around on every edge
				if (keyCode == Canvas.KEY_NUM2) {
					currentRow += 2;
				} else if (keyCode == Canvas.KEY_NUM6) {
					currentCol += 1;
				} else if (keyCode == Canvas.KEY_NUM8) {
					currentRow += 1;
				} else if (keyCode == Canvas.KEY_NUM4) {
					currentCol += 2;
				}

				// Adding 2 before the modulo moves back one step with wraparound, so row 0 moving
				// up becomes row 2. The index is col + row * 3 into missionOrder.
				int targetIndex = (currentCol % 3) + ((currentRow % 3) * 3);
				smCurrentMission = missionOrder[targetIndex];
			}
		}

		// Re-arms input so the next press is captured by keyEventOccurred.
		keyPending = false;
		acceptKeys = true;
	}

	private static final void endKeyInput() {
		// Input is reset only when no key is still held.
		if (heldKeyCount <= 0) {
			resetInputState();
			setPlayerIdle();
		}

		keyReleased = false;
	}

	private static final boolean isFleeing(GameObject obj) {
		short objType[];

		if (((objType = smObjectType[obj.type])[16] & 1) == 0
				|| obj.health > ((objType[5] & 0xffff) >> 2) || obj.health <= 0) {
			return false;
		}
		return true;
	}

	private static final void damageObject(int index, short weapon[], int dir) {
		GameObject target;
		short targetType[];

		if ((target = smObject[index]).health > 0 && smCinematicBorderTime == 0) {
			// This weapon is matched by array identity and hits each object at most once.
			// specialWeaponHit[index] stays set until key 0 clears the first nextObjectIndex entries.
			if (weapon == smGunInfo[4]) {
				if (specialWeaponHit[index]) {
					return;
				}
				specialWeaponHit[index] = true;
			}

			target.damaged = true;

			int previousCharge = powerCharge;
			target.health -= weapon[1];

			short bonusFlag = weapon[6];
			if ((targetType = smObjectType[target.type])[8] == 1) {
				if (index == OBJECT_PLAYER) {
					hudDirty = true;
					alertTimer = 400;
					// When cheatProgress is 1048575, or on mission 0, the player's damage is added
					// back, so player health never drops here.
					if (cheatProgress == 1048575 || smCurrentMission == 0) {
						target.health += weapon[1];
					}
				} else {
					if (target.params[4] == 0) {
						alertNearby(index);
					}

					if (bonusFlag != 0 && target.health > 0) {
						playerStats[0][0]++;
						if (weapon != smGunInfo[6]) {
							comboMeter += 100;
							powerCharge += 100;
						}
					}

					if (target.state != 3 && (targetType[16] & 32) == 0) {
						int dx = target.posX - smObject[OBJECT_PLAYER].posX;
						int dy = target.posY - smObject[OBJECT_PLAYER].posY;
						if (withinRange(dx, dy, weaponRange - 30000)) {
							target.state = 3;
							target.timer = 300;
							target.params[8] = dir;
						}
					}

					moveEnemyTowardPlayer(index);
				}
			}

			if (target.health <= 0) {
				target.state = 0;

				if (targetType[8] == 1) {
					if (index != OBJECT_PLAYER) {
						if ((targetType[16] & 64) == 0) {
							if (smCurrentMission != 0) {
								trySpawnPickup(target.posX, target.posY);
							}
						} else if (target.type == 7) {
              	            // Types 7 and 8 whose entry 16 has bit 64 set start the cinematic
              	            // border when killed. Other types with bit 64 spawn nothing.
              	            startCinematicBorder();
                        } else if (target.type == 8) {
                            startCinematicBorder();
                            startCameraPan(index);
                        }

						if (bonusFlag != 0 && weapon != smGunInfo[6]) {
							comboMeter += 2000;
							powerCharge += 2000;
						}

						comboRate += targetType[13];
						addEffect(index, 0);

						comboCount++;
						playerStats[3][0]++;
					} else {
						levelEndTimer = 1;
						TileMap.endDialog = -1;
					}

					target.setAnimation(0, false);
				} else {
					int yPos;
					int xPos;

					playerStats[0][0] += targetType[13];
					// Positions are 16.16 fixed point, so shifting a type size by 15 gives half
					// that size. For example, size 2 gives 2 << 15 = 65536, one whole cell back
					// from posX.
					xPos = target.posX - (targetType[2] << 15);
					yPos = target.posY - (targetType[3] << 15);

					spawnExplosion(xPos, yPos, 0);
					TileMap.removeObject(index);
				}

				if (targetType[14] > 0) {
					shakeTimer = 200;
					// smGunInfo[10] is shared and its entry 4 is overwritten with this type's
					// radius. Anything else reading it sees the last value set here.
					short[] blastWeapon = smGunInfo[10];
					blastWeapon[4] = targetType[14];

					int y = target.posY - (targetType[3] << 15);
					int x = target.posX - (targetType[2] << 15);

					splashDamage(x >> 16, y >> 16, blastWeapon, -1);
					spawnExplosion(x, y, 3);
					blastArea(x >> 16, y >> 16, blastWeapon[4] - 1);
				}
			}

			// powerCharge and comboMeter never exceed 15000 after a hit.
			powerCharge = Math.min(15000, powerCharge);
			comboMeter = Math.min(15000, comboMeter);

			// Moving powerCharge across a multiple of 5000 lifts comboMeter to at least 5000. For
			// example, previousCharge 4900 plus a 100 bonus gives 5000, so 4900 / 5000 = 0 differs
			// from 5000 / 5000 = 1.
			if (comboMeter < 5000 && (previousCharge / 5000) != (powerCharge / 5000)) {
				comboMeter = 5000;
			}
		}
	}

	private static final void setPlayerIdle() {
		if (smGameState == GAMESTATE_PLAY && smObject[OBJECT_PLAYER].health > 0) {
			idleTimer = -1;

			if (smObject[OBJECT_PLAYER].state != 5 && smObject[OBJECT_PLAYER].state != 6) {
				smObject[OBJECT_PLAYER].state = 1;
			}
		}
	}

	public final void keyEventOccurred(int key, int action) {
		if (smGameState != GAMESTATE_LOADING) {
			if (levelFinished) {
				return;
			}

			int mappedKey = GameCanvas.mapKeyCode(key);
			boolean startKeyDown = mappedKey == Canvas.KEY_NUM5 && action == 0;

			if (smGameState == GAMESTATE_MENU) {
				// Typing 9-2-7-2-2-4 on the menu unlocks the missions and the cheat keys
				if (action == 0 && cheatProgress < 65535) {
					// Matching uses the raw key, not mappedKey. Any wrong key restarts the
					// sequence at 0.
					if (cheatProgress == 0 && key == Canvas.KEY_NUM9) {
						cheatProgress = 1;
					} else if (cheatProgress == 1 && key == Canvas.KEY_NUM2) {
						cheatProgress = 2;
					} else if (cheatProgress == 2 && key == Canvas.KEY_NUM7) {
						cheatProgress = 3;
					} else if (cheatProgress == 3 && key == Canvas.KEY_NUM2) {
						cheatProgress = 4;
					} else if (cheatProgress == 4 && key == Canvas.KEY_NUM2) {
						cheatProgress = 5;
					} else if (cheatProgress == 5 && key == Canvas.KEY_NUM4) {
						unlockedMissions = 8;
						missionStars[MISSION_TOWER_OF_DOOM] = 110;
						cheatProgress = 65535;
						nextMenu = 26;
						changeGameState(GAMESTATE_MENU);
						return;
					} else {
						cheatProgress = 0;
					}
				}

				menuScreen.keyPressed(key, action);
				return;
			}

			if ((smGameState != GAMESTATE_GMG) && (smGameState != 8)) {
				if (smGameState == 6) {
					if (rankUp != 0 && (startKeyDown || action == 3 && key == 1)) {
						rankUp = 0;
					} else {
						if (startKeyDown || (action == 3 && key == 0)) {
							if (isMissionUnlocked(smCurrentMission)) {
							    nextMenu = 15;
								changeGameState(GAMESTATE_MENU);
							}
						} else {
							if (action == 3 && key == 13) {
							    nextMenu = 0;
								changeGameState(GAMESTATE_MENU);
							}
						}
					}
				} else if (action == 3 && key == 9) {
					exitToMenu(true);
				} else if ((action == 3 && key == 15) || (startKeyDown && smGameState == GAMESTATE_PLAY && levelEndTimer >= 3000 && smObject[OBJECT_PLAYER].health > 0 && smNextLevel != 255 && smCurrentMission == MISSION_TOWER_OF_DOOM)) {
					GameCanvas.clearSoftKeys();
					GameCanvas.repaintNow();
					advanceLevel();

					levelEndKeysShown = false;
				} else if (action == 3 && key == 16) {
					GameCanvas.clearSoftKeys();
					GameCanvas.repaintNow();
				    nextMenu = 24;
					changeGameState(GAMESTATE_MENU);

					levelEndKeysShown = false;
				} else {
					if (smGameState == GAMESTATE_TEXTBOX) {
						briefingScreen.keyPressed(key, action);

						// Any other key stays with the briefing screen. Only 5 or soft key 1
						// closes it and resumes play.
						if (startKeyDown || (action == 3 && key == 1)) {
							briefingScreen = null;
						} else {
							return;
						}

						lastState = GAMESTATE_PLAY;
						smGameState = GAMESTATE_PLAY;

						if (storyTimer == 0) {
							pauseCinematic();
						}

						resumeGame();
						return;
					}

					if (smGameState == 3 && action == 3 && key == 14) {
						comboMeter = 65535;
					}
				}
			}

			if (action == 0) {
				// On states 3 and 4 a press after comboMeter reaches 500 sets it to 65535, as soft
				// key 14 does on state 3.
				if ((smGameState == 4 || smGameState == 3) && comboMeter >= 500) {
					comboMeter = 65535;
				}

				// A press is taken only after handleKeyAction has consumed the previous one. A
				// press while keyPending is still set is dropped.
				if (acceptKeys) {
					// Remember every held key so a release can fall back to another one
					if (heldKeyCount < MAX_KEYS) {
						// heldKeyCount can drop below zero when a release arrives without a
						// matching press, so it is clamped before use as an index. At most
						// MAX_KEYS presses are stored; later ones still set keyCode.
						heldKeyCount = Math.max(heldKeyCount, 0);
						keyBuffer[heldKeyCount++] = (byte) mappedKey;
					}

					keyCode = mappedKey;
					acceptKeys = false;
					keyPending = true;
					return;
				}
			} else if (action == 1) {
				releasedKey = mappedKey;
				keyReleased = true;

				// On release, the released key is squeezed out of keyBuffer and keyCode falls back
				// to a neighbour still held. The next entry is used, or the previous one when the
				// released key was last. heldKeyCount > 1 keeps i - 1 from going below 0.
				if (heldKeyCount > 1) {
					// Drop the released key from the buffer and switch to a key that is still held
					int kept = 0;
					for (int i = 0; i < heldKeyCount; i++) {
						keyBuffer[kept] = keyBuffer[i];
						if (releasedKey == keyBuffer[kept]) {
							if (i == heldKeyCount - 1) {
								// The & 0xff reads the stored byte back as an unsigned key code.
								keyCode = keyBuffer[i - 1] & 0xff;
							} else {
								keyCode = keyBuffer[kept + 1] & 0xff;
							}
						} else {
							kept++;
						}
					}

					acceptKeys = false;
					keyPending = true;
				}

				// This runs on every release, buffered or not, so the count tracks presses minus
				// releases.
				heldKeyCount--;
			}
		}
	}

	private static final void moveEnemyTowardPlayer(int index) {
		GameObject enemy;

		if (isFleeing(enemy = smObject[index])) {
			int targetX = 2;
			int targetY = 2;

			if (smObject[OBJECT_PLAYER].posX > enemy.posX) {
				targetX = -2;
			}

			if (smObject[OBJECT_PLAYER].posY > enemy.posY) {
				targetY = -2;
			}

			// The goal cell is the player's cell shifted by random % cells / ±2. The sign is
			// chosen so the shift points toward the enemy's side of the player on each axis.
			findPath(enemy,
					(smObject[OBJECT_PLAYER].posX >> 16) + TileMap.nextRandom() % TileMap.width / targetX,
					(smObject[OBJECT_PLAYER].posY >> 16) + TileMap.nextRandom() % TileMap.height / targetY, -1);

			// If pathing left the enemy in state 1, it stays there; otherwise it switches to state
			// 4 with params 6 and 3 cleared.
			if (enemy.state != 1) {
				enemy.state = 4;
				enemy.params[6] = 0;
				enemy.params[3] = 0;
			}
		}
	}

	public final void pointerEventOccurred(int x, int y, int action) {
		// Pointer input is only forwarded in states 2 and 5, to the menu or the briefing screen.
		if (smGameState == GAMESTATE_GMG) {
		} else if (smGameState == 8) {
		} else if (smGameState == GAMESTATE_MENU) {
			menuScreen.pointerPressed(x, y, action);
		} else if (smGameState == GAMESTATE_TEXTBOX) {
			briefingScreen.pointerPressed(x, y, action);
		}
	}

	private static final void registerSoftKeys() {
		GameCanvas.putMenuEntry(0, 220, null, 0);
		GameCanvas.putMenuEntry(1, 221, null, 0);
		GameCanvas.putMenuEntry(2, 222, null, 0);
		GameCanvas.putMenuEntry(5, 225, null, 2);
		GameCanvas.putMenuEntry(6, 226, null, 3);
		GameCanvas.putMenuEntry(7, 227, null, 2);
		GameCanvas.putMenuEntry(9, 229, GameObject.loadImage(393278, 0), 2);
		GameCanvas.putMenuEntry(13, 230, null, 2);
		GameCanvas.putMenuEntry(16, 232, null, 2);
		GameCanvas.putMenuEntry(15, 233, null, 0);
		GameCanvas.putMenuEntry(11, 235, null, 2);
		GameCanvas.putMenuEntry(14, 231, null, 0);
	}

	private static final void playMissionSong() {
		// Map ids other than 0 to 3 leave the current song playing.
		if (TileMap.musicId == 0) {
			playSong(65537, -1);
		} else if (TileMap.musicId == 1) {
			playSong(65538, -1);
		} else if (TileMap.musicId == 2) {
			playSong(65539, -1);
		} else if (TileMap.musicId == 3) {
			playSong(65542, -1);
		}
	}

	private static final void refreshScreen() {
		GameCanvas.repaintNow();
	}

	private final void resumeGame() {
		needsRedraw = true;
		hudDirty = true;

		GameCanvas.clearSoftKeys();

		if (smGameState == GAMESTATE_TEXTBOX || lastState == GAMESTATE_TEXTBOX) {
			if (briefingScreen == null) {
				buildDialogScreen();
			}

			GameCanvas.setSoftKey(1, 0);
		}

		playMissionSong();

		GameCanvas.setSoftKey(9, 0);
		refreshScreen();
	}

	public final void appEventOccurred(int event) {
		// Event 2 reloads through state 10. Event 0 pauses open screens and leaves to the menu.
		// Event 1 only pauses.
		if (event == 2) {
		    changeGameState(10);
		} else if (event == 0) {
			if (smGameState != GAMESTATE_LOADING) {
				if (lastState == 9) {
					LeagueClient.dispatchEvent(52, 0);

					LeagueClient.dispatchEvent(52, 1);
				}

				if (smGameState == GAMESTATE_TEXTBOX) {
					briefingScreen.pause();
				}

				if (smGameState == GAMESTATE_MENU) {
					menuScreen.pause();
				}

				exitToMenu(true);
			}
		} else if (event == 1) {
			if (smGameState == GAMESTATE_TEXTBOX) {
				briefingScreen.pause();
			}

			if (smGameState == GAMESTATE_MENU) {
				menuScreen.pause();
			}
		}
	}

	private static final void exitToMenu(boolean unloadSound) {
		smCurrentSong = -1;

		if (unloadSound) {
			GameCanvas.releaseSound();
		}

		// Sound is released whenever asked. The switch to state 2 happens only from play or
		// briefing.
		if (lastState == GAMESTATE_PLAY || lastState == GAMESTATE_TEXTBOX || smGameState == GAMESTATE_PLAY || smGameState == GAMESTATE_TEXTBOX) {
			gameInProgress = true;
			nextMenu = 5;

			resetInputState();
			setPlayerIdle();

		    changeGameState(GAMESTATE_MENU);
		}
	}

	private static final void removeId(int id) {
		// objectCount is lowered first, so i <= objectCount still walks every entry of the old
		// list.
		objectCount--;

		for (int i = 0, j = 0; i <= objectCount; i++) {
			// The cast makes the comparison use the same byte value that is stored.
			if (activeObjectIds[i] != (byte) id) {
				activeObjectIds[j++] = activeObjectIds[i];
			}
		}
	}

    /**
     * 
     * @param elapsed
     */
    private static final void updateEnemyAi(int elapsed) {
        int dist = Integer.MAX_VALUE;
        GameObject ob, player;
        int[] params;
        short flags, gun;
        int wasFiring, playerX, playerY;
        
        player = smObject[OBJECT_PLAYER];
        playerX = player.posX;
        playerY = player.posY;
        
        // iterate all objects
        for (int i = objectCount; --i > 0;) {
            byte obIndex = activeObjectIds[i];
            ob = smObject[obIndex];
            // dist is this object's own distance to the player, once it is seen this iteration.
            dist = Integer.MAX_VALUE;
            
            flags = smObjectType[ob.type][16];
            // objects flagged 0x40 are updated even when out of range
            if ((flags & 0x40) == 0) {
                // Objects whose offset from the camera reaches objectLimit on either axis skip
                // everything, including ob.update.
                if (!withinRange(ob.posX - cameraX, ob.posY - cameraY, objectLimit)) {
                    continue; 
                }
            }

            params = ob.params;

            if (ob.health > 0) {
                gun = smObjectType[ob.type][7];
                
                // The default firing flag stays on only while the fire timer params[6] is negative,
                // that is, counting toward the next shot. Right after a shot, params[6] holds gun[0],
                // and the flag drops unless the checks below raise it again.
                wasFiring = params[3];
                params[3] = 1;
                
                if (params[6] >= 0) {
                    params[3] = 0;
                }
                
                if (ob.state != 3 && ob.state != 4) {
                    if ((flags & 0x40) != 0) {
                        if (storyTimer == 0) {
                            // bossFireDelay is a single countdown that every 0x40 object decrements
                            // in each call. When it runs out, they fire toward smObject[0]. It
                            // stops while storyTimer is nonzero.
                            bossFireDelay -= elapsed;
                            if (bossFireDelay <= 0) {
                                params[3] = 1;
                                params[7] = getDirection(ob.posX, ob.posY, player.posX, player.posY);
                            }
                            if (params[3] == 1) {
                                if (smGunInfo[gun][3] == 1) {
                                    player.params[0] = 1;
                                }
                            }
                        }
                    } 
                    else if (params[4] == 1 || canTarget(ob, player)) {
                        // Only objects already alerted (params[4]), or facing toward smObject[0],
                        // check line of sight.
                        if (canSee(obIndex, OBJECT_PLAYER)) {
                            if (params[4] == 0) {
                                alertNearby(obIndex);                            
                            }
                            dist = approxDistance(playerX - ob.posX, playerY - ob.posY);
                            if ((flags & 4) == 0) {
                                if (dist < weaponRange) {
                                    int dir = getDirection(ob.posX, ob.posY, player.posX, player.posY);
                                    params[3] = 1;
                                    if ((flags & 2) == 0) {
                                        // move
                                        ob.state = 1;
                                        params[7] = dir;
                                    } 
                                    else {
                                        if (wasFiring == 0) { // was not firing before: face the player
                                            params[7] = dir;
                                            chooseChaseDirection(ob);
                                        }
                                    }
                                }
                            } 
                            else {
                                // 98304 is 1.5 cells in 16.16 units. Flag-4 objects engage only
                                // within this reach, and they damage directly instead of firing.
                                if (dist <= 98304) {
                                    ob.state = 1;
                                    params[3] = 1;
                                }
                            }
                        }
                    }
                }
                
                if (params[3] == 0) {
                    params[7] = params[8];
                } 
                else {
                    // if not already firing, reset the fire timer
                    if (wasFiring == 0) {
                        // The countdown starts at -1, so the first shot comes once it passes
                        // smGunInfo[gun][7], which loadGameData stores negated.
                        params[6] = -1;
                    }
                }
                updateAnimation(ob);
                if (params[3] == 1) { // firing
                    
                    // update fire interval timer
                    params[6] -= elapsed;
                    // The shot fires when the countdown reaches the negative threshold, and the
                    // timer reloads with gun[0]. Both values were scaled by 10 at load.
                    if (params[6] <= smGunInfo[gun][7]) {
                        params[6] = smGunInfo[gun][0];
                        alertNearby(obIndex);
                        if ((flags & 4) == 0) {
                            fireWeapon(obIndex, OBJECT_PLAYER, gun, 0);
                            // Guns 12 and 14 add two untargeted shots at ±8 angle units from the
                            // facing.
                            if (gun == 12 || gun == 14) {
                                fireWeapon(obIndex, -1, gun, 8);
                                fireWeapon(obIndex, -1, gun, -8);
                            }
                        } else {
                            if (dist <= 98304) {
                                damageObject(OBJECT_PLAYER, smGunInfo[gun], params[7]);
                            }
                        }
                        moveEnemyTowardPlayer(obIndex);
                    }
                    attackWindow = 3000;
                    player.params[3] = 1;
                }
            }
            
            // Types 1 to 4 in mode 1 skip their own update while counter is below 5.
            if ((ob.state == 1) &&
                    (ob.type == 3 || ob.type == 4 || ob.type == 2 || ob.type == 1) && ob.animation < 5) {
                continue;
            }
            ob.update(elapsed);
        }
    }
    
    /**
     * 
     * @param source
     */
    private static final void alertNearby(int source) {
        // Slot 0 of activeObjectIds is never visited, as in the other object loops. The source
        // alerts itself too, being at distance zero.
        for (int i = objectCount; --i > 0;) {
            byte si = activeObjectIds[i];
            if (smObject[si].params[4] == 0) {
                // The range is a square of 5 cells on each axis, not a circle.
                if (withinRange(smObject[source].posX - smObject[si].posX, smObject[source].posY - smObject[si].posY, 65536*5)) {
                    smObject[si].params[4] = 1;
                }
            }
        }
    }
    
    /**
     * 
     */
    private static final void selectTarget() {
        int priority;
        GameObject player, target;
        int dist, 
        // player x, player y
        px, py, 
        // saved player target
        savedTarget, savedFacing, bestDistance, bestPriority;
        
        // smPlayerTarget stays -1 unless a target is chosen. The previous target is kept so it can
        // be favoured.
        savedTarget = smPlayerTarget;
        smPlayerTarget = -1;
        
        player = smObject[OBJECT_PLAYER];
        if (player.health > 0 && smCinematicBorderTime == 0) { // player is alive
            bestPriority = Integer.MAX_VALUE;
            bestDistance = weaponRange;
            savedFacing = player.params[7];
            px = player.posX;
            py = player.posY;
            // A second pass runs only when smObject[0] is in mode 2 and firing after the first
            // pass. It then searches with facing state[8], and the best values carry over from the
            // first pass.
            for (int pass = 2; --pass >= 0;) {
                for (int i = objectCount; --i > 0;) {
                    byte si = activeObjectIds[i];
                    target = smObject[si];
                    dist = approxDistance(target.posX - px, target.posY - py);
                    if (dist < weaponRange && target.health > 0) {
                        if (si == savedTarget) { // give the current target an advantage
                            // 1<<17 is a two-cell bonus, which keeps the target from flickering
                            // between near-equal candidates.
                            dist -= 1<<17;
                        }
                        // A lower type column 9 wins. On a tie, the smaller distance wins.
                        // Untargetable or blocked objects are skipped.
                        if ((priority = smObjectType[target.type][9]) >= bestPriority && 
                                (dist >= bestDistance || priority > bestPriority)
                                || !canTarget(player, target)
                                || !canSee(OBJECT_PLAYER, si)) {
                            continue;
                        }
                        bestDistance = dist;
                        bestPriority = priority;
                        smPlayerTarget = si;
                    }
                }
                
                if (bestPriority < Integer.MAX_VALUE) {
                    player.params[3] = 1;
                }
                if (player.state != 2 || player.params[3] != 1) {
                    break;
                }
                player.params[7] = player.params[8];
            }
            // The search faced temporary directions, so the facing is restored before any new aim.
            player.params[7] = savedFacing;
            if (smPlayerTarget != -1) {
                player.params[7] = getDirection(px, py, smObject[smPlayerTarget].posX, smObject[smPlayerTarget].posY);
                attackWindow = 3000;
                return;
            }
            if (savedTarget != -1) {
                player.params[7] = player.params[8];
            }
        }
    }
    
    /**
     * Finds the direction from point (x1, y1) to point (x2, y2). The result
     * is one of the eight directions in the game.
     *
     * @param x1 x position of the start point 
     * @param y1 y position of the start point
     * @param x2 x position of the end point
     * @param y2 y position of the end point
     * @return direction 0..7, 0 being up and counting clockwise
     */
    private static final int getDirection(int x1, int y1, int x2, int y2) {
        int dx = x2- x1;
        int dy = y2- y1;
        // Example: dx=10, dy=-1 gives mag about 5, which truncates to dx=2, dy=0 and returns 2. A
        // component below about half the length becomes 0 and snaps to an axis.
        int mag = approxDistance(dx, dy)>>1;
        if (mag != 0) {
            dx /= mag;
            dy /= mag;
        }
        
        // Coincident points end up here and return 4.
        if (dx==0) {
            if (dy<0) {
                return 0;
            }
            return 4;
        }
        if (dy==0) {
            if (dx<0) {
                return 6;
            }
            return 2;
        }
        if (dx>0) {
            if (dy<0) {
                return 1;
            }
            return 3;
        }
        if (dy<0) {
            return 7;
        }
        return 5;
    }

    /**
     * 
     * @param start
     * @param gun
     */
    private static final void shootRay(int start, short[] gun) {
        int offset, rowStart, x, objIndex;
        // start is a cell index, row·width + column. rowStart is the row's first cell.
        x = start % TileMap.width;
        rowStart = start-x;
        
        // The rows below are searched while column x stays inside an object's footprint.
        while (TileMap.isSolidTile(x+rowStart) && !TileMap.hasWall(x+rowStart, 0)) {
            offset = TileMap.maxObjectWidth;
            while (--offset >= 0) {
                if (x+offset >= TileMap.width) continue;
                objIndex = TileMap.firstObjectAt((x+offset)+rowStart);
                if (objIndex == -1) {
                    continue;
                }
                if (objIndex != -1) {
                    // An object covers this column when its type column 2 exceeds the offset.
                    if (smObjectType[smObject[objIndex].type][2]>offset) {
                        damageObject(objIndex, gun, -1);
                        return;
                    }
                }
            }
            rowStart += TileMap.width;
        }
    }
    
    /**
     * 
     * @param shooterIndex
     * @param target
     * @param gunIndex
     * @param angleOffset
     */
    private static final void fireWeapon(int shooterIndex, int target, int gunIndex, int angleOffset) {
        GameObject a, t;
        a = smObject[shooterIndex];
        t = null;
        short[] gun;
        int x1, y1;
        int x2, y2;
        x1 = a.posX;
        y1 = a.posY;
        
        if (target != -1) {
            t = smObject[target];
            x2 = t.posX;
            y2 = t.posY;
        } else {
            // Each of the 8 directions spans 32 of the 256 angle units. An offset of ±8 turns the
            // shot by ±11.25 degrees.
            int angle = angleOffset + (a.params[7] << 5);
            int dist = -weaponRange >> 8;
            // With a sine of 16384, (weaponRange>>8)·1024>>2 equals weaponRange, so the aim point
            // lies one weaponRange away. y takes the minus sign, so angle 0 points up, like
            // direction 0.
            x2 = x1 + (-dist * (getSin(angle) >> 4) >> 2);
            y2 = y1 + (dist * (getCos(angle) >> 4) >> 2);
        }
        gun = smGunInfo[gunIndex];
        
        if (gun[3] == 0) {
            // instant damage weapons: trace a line through the map cells
            int startX = a.posX >> 16;
            int startY = a.posY >> 16;
            // Type 4 fires along an axis only. Clearing bit 0 turns the diagonals 1, 3, 5 and 7
            // into 0, 2, 4 and 6.
            if (a.type == 4) {
                target = -1;
                int facing;
                if ((facing = a.params[7] & ~1) == 0) {
                    x2 = a.posX;
                    y2 -= weaponRange;
                } else if (facing == 4) {
                    x2 = a.posX;
                    y2 += weaponRange;
                } else if (facing == 2) {
                    x2 += weaponRange;
                    y2 = a.posY;
                } else {
                    x2 -= weaponRange;
                    y2 = a.posY;
                }
            } else if (a.type == 7) {
                // Type 7 keeps the shot in its own column.
                target = -1;
                x2 = a.posX;
            }
            int endX = x2 >> 16;
            int endY = y2 >> 16;

            // damage fudge either 0, -1 or 1
            int fudge = 0;
            int inaccuracy = gun[2];
            if (shooterIndex == OBJECT_PLAYER) {
                // For smObject[0], inaccuracy scales with the shot length relative to weaponRange.
                // At weaponRange distance it keeps its table value.
                inaccuracy = inaccuracy * approxDistance(x2 - a.posX, y2 - a.posY) / weaponRange;
            } else if (target != -1 && t.state == 2) {
                // Shots at a target in mode 2 get 35% more inaccuracy, capped at 127. Against the
                // 0..127 roll below, this leaves at least a 1 in 128 chance to hit.
                inaccuracy = Math.min(127, inaccuracy + 35 * inaccuracy / 100);
            }
            int rnd;
            if (((rnd = TileMap.nextRandom()) & 0x7f) < inaccuracy) {
                // (rnd & 2) - 1 is either -1 or +1, so a miss shifts the end cell by one on each
                // axis.
                fudge = (rnd & 2) - 1;
                endX += fudge;
                endY += (TileMap.nextRandom() & 2) - 1;
            }
            // The low 16 bits of the same roll become the sub-cell position of the hit point.
            int frac = rnd & 0xffff;
            int lastObjOnLine = -1;

            // cell steps along the minor and the major axis of the line
            int minorStep = 1;
            int rowStep = TileMap.width;
            if (endX < startX) {
                minorStep = -1;
            }
            int majorStep = minorStep;
            int dy;
            if ((dy = endY - startY) < 0) {
                rowStep = -rowStep;
                dy = -dy;
            }
            int dx = Math.abs(endX - startX);
            int length = dx;
            int minor = dx;
            if (dx >= dy) {
                minor = dy;
                minorStep = rowStep;
            } else {
                majorStep = rowStep;
                length = dy;
            }
            int major = length;
            // Bresenham stepping: each cell advances along the major axis, and error decides when
            // to step the minor axis as well.
            int error = length >> 1;
            if (fudge != 0) {
                // A missed shot runs for at least weaponRange>>16 cells, so it can carry past the
                // aimed cell.
                length = Math.max(length, weaponRange >> 16);
            }

            // current map offset
            int cell;
            int prevCell = cell = a.cell;
            int hitX = endX << 16 | frac;
            int hitY = endY << 16 | frac;
            int wallHit = 0;
            int step = 0;
            trace:
            while (true) {
                impact: {
                    if (step <= length) {
                        lastObjOnLine = TileMap.firstObjectAt(cell);
                        passThrough: {
                            if (TileMap.isSolidTile(cell)) {
                                if (lastObjOnLine != -1) {
                                    // Objects with type column 10 set to 1 take damage inside a
                                    // solid cell, and the shot continues.
                                    if (smObjectType[smObject[lastObjOnLine].type][10] == 1) {
                                        damageObject(lastObjOnLine, gun, a.params[7]);
                                        break passThrough;
                                    }
                                    // A partial wall in the first cell past the shooter does not
                                    // stop the shot.
                                    if (step == 1 && !TileMap.isFullWall(cell)) {
                                        break passThrough;
                                    }
                                } else if (!TileMap.hasWall(cell, 0)) {
                                    shootRay(cell, gun);
                                }
                                // stop at the edge of the wall cell facing the previous cell
                                int prevRow = prevCell / TileMap.width;
                                int prevCol = prevCell - prevRow * TileMap.width;
                                int wallRow = cell / TileMap.width;
                                int colDelta = cell - wallRow * TileMap.width - prevCol;
                                int rowDelta = wallRow - prevRow;
                                hitY = prevRow << 16;
                                hitX = prevCol << 16;
                                // The hit point sits on the edge of the previous cell that faces
                                // the wall: 0xffff toward higher columns or rows, 0 toward lower
                                // ones, and the shot's fraction when the column or row is
                                // unchanged.
                                if (colDelta > 0) {
                                    hitX |= 0xffff;
                                } else if (colDelta == 0) {
                                    hitX |= frac;
                                }
                                if (rowDelta > 0) {
                                    hitY |= 0xffff;
                                } else if (rowDelta == 0) {
                                    hitY |= frac;
                                }
                                // A nonzero wallHit suppresses the explosion for a plain wall
                                // impact.
                                wallHit = 64;
                                break impact;
                            }
                            GameObject other;
                            for (; lastObjOnLine != -1; lastObjOnLine = other.nextInCell) {
                                other = smObject[lastObjOnLine];
                                // Only objects with type column 6 set to 1 stop a shot, and never
                                // the shooter itself.
                                if (lastObjOnLine != shooterIndex && smObjectType[other.type][6] == 1) {
                                    // In the last cell of an unmissed aimed shot, damage goes to
                                    // the intended target, even when another object in that cell
                                    // comes first in the chain.
                                    if (step == length && fudge == 0 && target != -1) {
                                        lastObjOnLine = target;
                                    }
                                    hitX = other.posX;
                                    hitY = other.posY;
                                    break impact;
                                }
                            }
                        }
                        int fromCell = cell;
                        if ((error += minor) >= major) {
                            error -= major;
                            cell += minorStep;
                        }
                        int row = (cell += majorStep) / TileMap.width;
                        int col = cell - row * TileMap.width;
                        int fromCol = fromCell % TileMap.width;
                        // A column jump of more than one cell means the step wrapped across a row
                        // edge. Together with the row bounds, this detects leaving the map.
                        if (cell >= 0 && row < TileMap.height && Math.abs(fromCol - col) <= 1) {
                            prevCell = cell - majorStep;
                            step++;
                            continue;
                        }
                        // left the map: stop at the center of the last cell
                        hitY = fromCell / TileMap.width << 16 | 0x8000;
                        hitX = fromCol << 16 | 0x8000;
                        break trace;
                    }
                }
                // A splash radius takes precedence over a single-object hit. An explosion is
                // spawned only when nothing was hit.
                if (gun[4] > 1) {
                    splashDamage(hitX >> 16, hitY >> 16, gun, shooterIndex);
                } else if (lastObjOnLine != -1) {
                    damageObject(lastObjOnLine, gun, a.params[7]);
                } else if (wallHit == 0) {
                    spawnExplosion(hitX, hitY, 4);
                }
                break;
            }
            spawnTracer(shooterIndex, hitX, hitY);
        } else { // launched weapon 
            spawnProjectile(shooterIndex, (x2&~16)|32768, (y2&~16)|32768, gunIndex);
        }
    }
    
    /**
     * 
     * @param cx
     * @param cy
     * @param gun
     * @param shooterIndex
     */
    private static final void splashDamage(int cx, int cy, short[] gun, int shooterIndex) {

        int h;
        int rSquared, minX, objIndex, cell;
        
        int yp;
        
        // The splash radius is gun[4]-1 cells. h is reused as scratch in the loop, so the bounds
        // and r² are taken first.
        minX = cx-(h=gun[4]-1);
        
        int maxX = cx + h, maxY = cy+h;
        
        rSquared = h*h;
        
        int xp;
        int dySq;
        for (yp = cy-h; yp <= maxY; yp++) {
            dySq = yp-cy;
            dySq = dySq*dySq;
            for (xp = minX; xp <= maxX; xp++) {
                h = xp-cx;
                h = h*h;
                // The circle is tested as dx²+dy² ≤ r². With r=2, that covers 13 cells. Only cells
                // with a clear line from the centre count.
                if ((h+dySq) <= rSquared &&
                        (TileMap.isInside(xp, yp)) &&
                        (hasLineOfSight(cx, cy, xp, yp))) {
                    objIndex = TileMap.firstObjectAt(cell = (yp*TileMap.width)+xp);
                    if (objIndex!=-1) {
                        do {
                            if (objIndex != shooterIndex && smObjectType[smObject[objIndex].type][6] == 1) {
                                damageObject(objIndex, gun, getDirection(cx<<16, cy<<16, smObject[objIndex].posX, smObject[objIndex].posY));
                            }
                        } while ((objIndex = smObject[objIndex].nextInCell) != -1);
                    } else {
                        if (TileMap.isSolidTile(cell) && !TileMap.hasWall(cell, 0)) {
                            shootRay(cell, gun);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * 
     * @param cx
     * @param cy
     * @param h
     */
    private static final void blastArea(int cx, int cy, int h) {

        int rSquared, minX, cell;
        
        int yp;
        
        // h is overwritten inside the loop, so every bound is fixed before it.
        minX = cx-h;
        
        int minY = cy-(h);
        int maxX = cx+(h), maxY = cy+(h);
        
        rSquared = h*h;
        
        int xp;
        int dySq;
        int px = smObject[OBJECT_PLAYER].posX>>16;
        int py = smObject[OBJECT_PLAYER].posY>>16;
        // Scrolling is held and the layer switched while cells are redrawn. Both are restored
        // afterwards in reverse order.
        TileMap.setScroll(px, py, false);
        if (TileMap.useAltTiles) {
            TileMap.setLayer(TileMap.graphics, 6);
        } else {
            TileMap.setLayer(TileMap.graphics, 10);
        }
        for (yp = minY; yp <= maxY; yp++) {
            dySq = yp-cy;
            dySq = dySq*dySq;
            for (xp = minX; xp <= maxX; xp++) {
                h = xp-cx;
                h = h*h;
                if (((h+dySq) <= rSquared) && (TileMap.isInside(xp, yp))) {
                    // Difficulty 3 damages each cell by 2 instead of 1.
                    TileMap.damageCell(cell = xp+(yp*TileMap.width), TileMap.difficulty == 3 ? 2 : 1);
                    if (TileMap.hasWall(cell, 0)) {
                        TileMap.redrawTiles(xp, yp, 1, 1, 1, 0);
                        TileMap.spawnDebris(xp, yp);
                    }
                }
            }
        }
        if (TileMap.useAltTiles) {
            TileMap.setLayer(TileMap.graphics, 5);
        } else {
            TileMap.setLayer(TileMap.graphics, 9);
        }
        TileMap.setScroll(px, py, true);
        TileMap.refresh();
    }
    
    /**
     * 
     * @param xDiff
     * @param yDiff
     * @param r
     * @return
     */
    private static final boolean withinRange(int xDiff, int yDiff, int r) {
        // The test is a strict square check, so a difference equal to r is outside.
        return Math.abs(xDiff) < r && Math.abs(yDiff) < r;
    }
    
    /**
     * 
     * @param a
     * @param b
     * @return
     */
    private static final boolean canTarget(GameObject a, GameObject b) {
        int dir = getDirection(a.posX, a.posY, b.posX, b.posY);
        // a can target b unless b lies in one of the three directions opposite a's facing. For
        // facing 0, directions 3, 4 and 5 are excluded.
        int opposite = a.params[7]-3;
        if ((opposite&7) != dir) {
            opposite--;
            if ((opposite&7) != dir) {
                opposite--;
                if ((opposite&7) != dir) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * 
     */
    private static final void loadTables() {
        hudLayout = new int[(100+1)][];
        floorImageIds = new int[39];
        wallImageIds = new int[64];
        int j;
        byte[] buffer;
        int i = 0;
        buffer = GameCanvas.getResourceBytes(524338+50);

        int count;
        // Each record is a count byte followed by count big-endian ints. A count of zero, or a
        // negative signed byte, leaves the entry null and consumes no data.
        for (j = 0, i = 0; j < buffer.length;i++) {
            count = buffer[j++];
            if (count > 0) {
                hudLayout[i] = new int[count];
                for (int k = 0; k < (count << 2); k++) {
                    hudLayout[i][k>>2] |= (buffer[j++]&255)<<(24-((k&3)<<3));
                }
            }
        }
        buffer = GameCanvas.getResourceBytes(524338+51);
        i = 0;
        // This resource holds 39 big-endian ints for floorImageIds, then 64 for wallImageIds,
        // 412 bytes in all.
        for (j = 0; j < (39*4); j++) {
            floorImageIds[j>>2] |= (buffer[i++]&255)<<(24-((j&3)<<3));
        }
        for (j = 0; j < (64*4); j++) {
            wallImageIds[j>>2] |= (buffer[i++]&255)<<(24-((j&3)<<3));
        }
    }
    
    /**
     * 
     * @param target
     */
    private static final void startCameraPan(int target) {
        panProgress = 0;
        panTarget = target;
        panLength = distanceBetweenObjects(panSource, target);
    }
    
    /**
     * 
     */
    private static final void pauseCinematic() {
        if (!actionActive) {
            if (smCinematicBorderTime > 0) {
                // A negative time marks a paused border. Only a running one is paused, and never
                // while actionActive is set.
                smCinematicBorderTime = -smCinematicBorderTime;
            }
        }
    }
    
    /**
     * 
     */
    private static final void startCinematicBorder() {
        // This resumes a paused border with its old time, or starts it at 1.
        smCinematicBorderTime = Math.max(Math.abs(smCinematicBorderTime), 1);
        setPlayerIdle();
    }

    /**
     * Allocates the per-block maps, one entry for every 4x4 block of map cells.
     */
    private static final void initCellMaps() {
        // This is a ceiling division by 4. For example, a width of 30 gives 8 blocks.
        gridWidth = TileMap.width >> 2;
        if ((TileMap.width & 3) != 0) {
            gridWidth++;
        }
        gridHeight = TileMap.height >> 2;
        if ((TileMap.height & 3) != 0) {
            gridHeight++;
        }
        pathCost = new byte[gridWidth * gridHeight];
        pathParent = new byte[gridWidth * gridHeight];
        subCellPos = new byte[gridWidth * gridHeight];
        pathStack = new byte[gridWidth * gridHeight];
    }

    /**
     * 
     */
    private static final void loadGameData() {
        try {
            GameObject.loadData();
        } catch (IOException ex) {
            
        }

        smObjectType = loadGrid(65536+8, 17);
        for (int i = smObjectType.length; --i >= 0;) {
            // Table values are stored scaled down and are expanded here once. Running this twice
            // would scale them again.
            smObjectType[i][13] *= 10;
            smObjectType[i][5] *= 255;
        }

        smGunInfo = loadGrid(65536+7, 8);
        for (int i = smGunInfo.length; --i >= 0;) {
            smGunInfo[i][0] *= 10;
            smGunInfo[i][1] *= 255;
            smGunInfo[i][5] *= 10;
            // Column 7 is negated so it serves as the negative fire threshold.
            smGunInfo[i][7] *= -10;
        }

        // table loading
        int x = 0, y = 16384;
        sinTable = new short[256];

        // build the table by rotating a vector in 256 small steps
        for (int i = 0; i < 256; i++) {
            sinTable[i] = (short)x;
            // Each step rotates (x, y) by 402/16384 ≈ 0.0245 radians, which is 2π/256, so
            // sinTable[i] approximates 16384·sin(2πi/256), and entry 64 lands near 16384. y is
            // updated first and x then uses the new y, which keeps the amplitude steady over the
            // 256 steps.
            y -= (x*402)>>14;
            x += (y*402)>>14;
        }

        smCurrentSong = -1;
        
        gameOver = true;
        
        dialogMap = new int[256];
        byte[] data = GameCanvas.getResourceBytes(524321+71);
        for (int b = 0; b < (256<<2); b++) {
            dialogMap[b>>2] |= (data[b]&255)<<(24-((b&3)<<3));
        }
        x = GameCanvas.getScreenHeight();
        y = GameCanvas.getScreenWidth() - 66;
        // Example: on a 176×208 screen, x=208 and y=110, so 110·120/100=132, and (132-26)<<15 /26
        // = 133592, about 2.04 cells. The result is capped at 468582.
        weaponRange = (Math.min(x, y)*120)/100;
        weaponRange = (weaponRange-26)<<15;

        weaponRange /= 26;
        weaponRange = Math.min(weaponRange, 468582);

        // Example: with x=208, 208·11/10=228, and 228<<16 /26 = 574700.
        objectLimit = ((Math.max(x, y)*(10+1)) / 10) << 16;
        objectLimit /= 26;
    }
    
    public static final void loadLevel(DataInputStream is, int level) throws IOException {
        // loaded from resource file
        smObject = new GameObject[TOTAL_OBJECT_COUNT];
        actionTable = new byte[8][];
        
        actionQueue = new byte[32][];
        
        triggerZones = new byte[16][];
        triggerZoneCount = 0;
        
        targetObjectIndex = -1;
        
        floorImages = new Image[39];
        leftWallImages = new Image[32];
        rightWallImages = new Image[32];
            
        TileMap.load(is, level, smObject, smObjectType, floorImages, leftWallImages, rightWallImages);

        objectCount = 0;
        
        activeObjectIds = new byte[MAX_OBJECT_COUNT];
        
        shapeCache = new short[(100+1)][][];
    }
    
    /**
     * 
     * @param data
     */
    public static final void addCinematic(byte[] data) {
        // This fills the highest-index free slot of the 8. When all are taken, data is dropped.
        for (int i = actionTable.length; --i>=0;) {
            if (actionTable[i] == null) {
                actionTable[i] = data;
                break;
            }
        }
    }
    
    /**
     * 
     * @param data
     */
    public static final void addTrigger(byte[] data) {
        // At most 16 triggers fit before loadLevel resets the array.
        triggerZones[triggerZoneCount++] = data;
    }

//------------------------------------------------------------------------------
	private final static void buildDialogScreen() {
	//------------------------------------
		briefingScreen = null;
		final int CW = GameCanvas.getScreenWidth();
		final int CH = GameCanvas.getScreenHeight();
		// Two thirds down the screen: CH 240 gives 160.
		int y = (CH << 1) / 3;

		int h = 0;
		int i = portraitSprites.length;
		while (--i >= 0) {
			h = Math.max(h, portraitSprites[i].getHeight());
		}

		if (y + h > CH) {
			y = CH - h;
		}

		HudPainter screen = new HudPainter();
		screen.setup(2, 3, 0);

		// The shown number counts from levelThresholds[8]: level 21 shows 1.
		String s = GameCanvas.formatString(GameCanvas.getText(dialogId),
				new String[] { "" + (1 + smCurrentLevel - levelThresholds[MISSION_TOWER_OF_DOOM]) });
		GameCanvas.clearCaches();

		if (dialogPortrait == 4) {
			screen.setItem(0, 1, s, portraitSprites[4], -1);
		} else {
			screen.setItem(0, 1, s, (Image[]) null, -1);
		}
		screen.setBounds(CW, y);
		// Published only when fully built; it stays null during setup.
		briefingScreen = screen;
	}

	//--------------------------------------------------
	private final static int approxDistance(int dx, int dy) {
	//--------------------------------------------------
		dx = Math.abs(dx);
		dy = Math.abs(dy);
		// Max plus half of min: dx 3, dy 4 gives 5; dx = dy = 10 gives 15 against a true 14.1.
		return Math.max(dx, dy) + (Math.min(dx, dy) >> 1);
	}

	//-----------------------------------------------------------
	private final static void triggerActionsForObject(int objectIndex) {
	//-----------------------------------------------------------
		int i = 32;
		while (--i >= 0) {
			// Kind 4 entries fire trigger entry[3] when the object with id entry[2] sits at
			// slot objectIndex.
			byte[] entry = actionQueue[i];
			if ((entry != null) && (entry[0] == 4)
					&& (objectIndex == findObjectIndex(entry[2]))) {
				runActionsForTrigger(entry[3]);
			}
		}
	}

	//----------------------------------------------------
	private final static void runActionsForTrigger(int trigger) {
	//----------------------------------------------------
		int i = 32;

		// Only the first matching entry from slot 31 down acts. Each known kind returns after
		// running, and an unknown kind ends the scan.
		while (--i >= 0) {
			byte[] entry = actionQueue[i];
			if ((entry == null) || (entry[1] != trigger)) {
				continue;
			}
			byte kind = entry[0];
			if (kind == 2) {
				dialogId = entry[2] & 0xff;
				// The raw byte indexes dialogMap; the mapped value is the text id that buildDialogScreen
				// formats.
				dialogId = dialogMap[dialogId];
				dialogPortrait = entry[3];
				changeGameState(GAMESTATE_TEXTBOX);
				return;
			}
			if (kind == 6) {
				startActionSequence(entry[2]);
				return;
			}
			if (kind == 3) {
				levelEndTimer = 1;
				return;
			}
			if (kind == 5) {
				int index = findObjectIndex(entry[2]);
				smObject[index].setAnimation(1, false);
				levelEndTimer = 1;
				return;
			}
			if (kind == 7) {
				scriptData = entry;
				scriptPos = 2;
				return;
			}
			break;
		}
	}

	//-----------------------------------------------
	private final static void startActionSequence(int sequenceId) {
	//-----------------------------------------------
		cinematicIndex = actionTable.length;

		// Search backwards for the entry whose first byte is sequenceId. One must exist; otherwise
		// cinematicIndex ends at -1 and the lookup of its object below throws.
		while (--cinematicIndex >= 0 && ((actionTable[cinematicIndex] == null) ||
				(actionTable[cinematicIndex][0] != sequenceId))) {
		}
		actionActive = true;
		actionStep = 0;
		startCinematicBorder();
		startCameraPan(findObjectIndex(actionTable[cinematicIndex][1]));
	}

	//----------------------------------------------------
	private final static int findObjectIndex(int objectId) {
	//----------------------------------------------------
		int result = -1;
		// Ids are compared as unsigned bytes. The object must exist, since the scan has no end
		// test.
		while (smObject[++result].id != (objectId & 0xff)) {
		}
		return result;
	}

	//----------------------------------------------------------------
	private final static int distanceBetweenObjects(int from, int to) {
	//----------------------------------------------------------------
		int d = approxDistance(smObject[to].posX - smObject[from].posX,
				smObject[to].posY - smObject[from].posY);
		// Always odd and at least 1: d 0 gives 1, d 4500 gives 4 | 1 = 5.
		return 1 | (d / 1000);
	}

	//------------------------------------------------------------------
	public final static void addAction(byte[] action) {
	//------------------------------------------------------------------
		int i = 32;
		while (--i >= 0) {
			// Fills the highest free slot first; with all 32 slots taken the action is dropped.
			if (actionQueue[i] == null) {
				actionQueue[i] = action;
				break;
			}
		}
	}

	//------------------------------------------------------------------
	private final static void createPooledObjects() {
	//------------------------------------------------------------------
		// pooled objects occupy the slots from 256 upwards
		nextObjectIndex = MAX_OBJECT_COUNT;
		// Pool layout: 8 of type 84 at 256..263, which spawnTracer scans, then 1 of type 9,
		// 2 of 10, 8 of 11 and 12 of 12, up to slot 286. Cell -1 leaves them unplaced and off the
		// tile map.
		int i = 8;
		while (--i >= 0) {
			spawnObject(-1, 0, 84, 255);
		}
		i = 1;
		while (--i >= 0) {
			spawnObject(-1, 0, 9, 255);
		}
		i = 2;
		while (--i >= 0) {
			spawnObject(-1, 0, 10, 255);
		}
		i = 8;
		while (--i >= 0) {
			spawnObject(-1, 0, 11, 255);
		}
		i = 12;
		while (--i >= 0) {
			spawnObject(-1, 0, 12, 255);
		}
		// Level objects are numbered from slot 0 again.
		nextObjectIndex = 0;
	}

	//------------------------------------------------------------------
	private final static void findPath(GameObject obj, int targetX, int targetY, int mode) {
	//------------------------------------------------------------------
		int i = pathCost.length;
		// Cost 0 means unvisited and parent -1 (255 unsigned) means none. Both must be reset
		// before every search.
		while (--i >= 0) {
			pathCost[i] = 0;
			pathParent[i] = -1;
		}
		// Clamp the goal onto the map so the cell maths below stays inside the grid.
		int goalX = Math.min(Math.max(targetX, 0), TileMap.width - 1);
		int goalY = Math.min(Math.max(targetY, 0), TileMap.height - 1);
		obj.state = 1;
		obj.params[1] = goalX;
		obj.params[2] = goalY;
		pathLength = 0;
		pathY = obj.posY >> 16;
		int cellY = pathY >> 2;
		pathX = obj.posX >> 16;
		int cellX = pathX >> 2;
		// Cells are 4x4 tiles and a cell index is stored in a byte, so indexes above 255 wrap.
		obj.path[0] = (byte) (cellX + cellY * gridWidth);
		// Already on the goal tile: no search, and path length 0 is stored.
		if (goalX != obj.posX >> 16 || goalY != obj.posY >> 16) {
			short flags = smObjectType[obj.type][16];
			int goalCellY = goalY >> 2;
			int goalCellX = goalX >> 2;
			int dx;
			int dy;
			// Goal in the same cell: step straight at it in tiles, without a search.
			if (goalCellX == cellX && goalCellY == cellY) {
				dx = obj.params[1] - (obj.posX >> 16);
				dy = obj.params[2] - (obj.posY >> 16);
			} else {
				// Remember where inside its 4x4 cell the search stands, with the low two bits of x
				// in the high nibble and of y in the low nibble: pathX 13, pathY 6 gives 0x12.
				subCellPos[obj.path[0] & 0xff] = (byte) ((pathX & 3) << 4 | pathY & 3);
				// The search stops on reaching the goal cell. It stops earlier when mode is not
				// -1, the goal is within one cell, type flags 0xc are clear and the goal tile is
				// in line of sight.
				do {
					int next = pathStep(cellX, cellY, goalCellX, goalCellY);
					if (next == -1) {
						// No way out of the start cell: path length 0 is stored and the object
						// does not move.
						if (pathLength == 0) {
							obj.params[5] = pathLength;
							return;
						}
						// dead end: step back to the previous cell
						int back = pathParent[pathStack[--pathLength] & 0xff] & 0xff;
						cellY = back / gridWidth;
						cellX = back - cellY * gridWidth;
						pathX = cellX << 2 | subCellPos[back] >> 4 & 3;
						pathY = cellY << 2 | subCellPos[back] & 3;
					} else {
						pathCost[next] = (byte) pathLength;
						pathStack[pathLength++] = (byte) next;
						subCellPos[next] = (byte) ((pathX & 3) << 4 | pathY & 3);
						cellY = next / gridWidth;
						cellX = next - cellY * gridWidth;
					}
				} while ((mode == -1 || Math.abs(goalCellX - cellX) > 1 || Math.abs(goalCellY - cellY) > 1
						|| (flags & 0xc) != 0 || !hasLineOfSight(pathX, pathY, goalX, goalY))
						&& (cellX != goalCellX || cellY != goalCellY));
				// Direction in cells toward the first path cell; >>18 is the 16.16 tile shift plus
				// the 4-tile cell shift.
				dx = (pathStack[0] & 0xff) % gridWidth - (obj.posX >> 18);
				dy = (pathStack[0] & 0xff) / gridWidth - (obj.posY >> 18);
			}
			// Keep at most four cells, the size of obj.path, and turn pathLength into the index of
			// the last kept one: six cells become 4, then 3, and path[0..3] gets pathStack[3..0],
			// with the nearest cell last.
			pathLength = Math.min(pathLength, 4);
			pathLength = Math.max(pathLength - 1, 0);
			for (int k = 0; k <= pathLength; k++) {
				obj.path[k] = pathStack[pathLength - k];
			}
			// data[8] is -1 while tryMove runs and gets its old value back only when the move
			// succeeds; a failed move leaves it -1.
			int savedDir = obj.params[8];
			obj.params[8] = -1;
			if (tryMove(obj, dx, dy)) {
				obj.params[8] = savedDir;
			}
		}
		obj.params[5] = pathLength;
	}

	//------------------------------------------------------------------
	private final static int manhattanDistance(int x1, int y1, int x2, int y2) {
	//------------------------------------------------------------------
		return Math.abs(x2 - x1) + Math.abs(y2 - y1);
	}

	//------------------------------------------------------------------
	private final static int pathStep(int cellX, int cellY, int goalCellX, int goalCellY) {
	//------------------------------------------------------------------
		int cell = cellY * gridWidth + cellX;
		int up = cell - gridWidth;
		int bestCost = Integer.MAX_VALUE;
		int best = -1;
		int bestDir = 2;
		int bestOffset = Integer.MIN_VALUE;
		// Marking the current cell 0xff keeps it out of every later neighbour test.
		pathCost[cell] = -1;
		int offset;
		// Neighbours are tried up, down, right, left with direction codes 0, 4, 2, 6. The score is
		// steps so far plus Manhattan distance to the goal, and the strict < lets the earlier
		// neighbour win a tie.
		if (cellY > 0 && pathCost[up] != -1 && (offset = findFreeDistance(pathX, pathY, 0)) != Integer.MIN_VALUE) {
			pathCost[up] = (byte) (pathLength + 1);
			bestCost = (pathCost[up] & 0xff) + manhattanDistance(cellX, cellY - 1, goalCellX, goalCellY);
			best = up;
			pathParent[best] = (byte) cell;
			bestDir = 0;
			bestOffset = offset;
		}
		int down = cell + gridWidth;
		if (cellY < gridHeight - 1 && pathCost[down] != -1 && (offset = findFreeDistance(pathX, pathY, 4)) != Integer.MIN_VALUE) {
			pathCost[down] = (byte) (pathLength + 1);
			int cost = (pathCost[down] & 0xff) + manhattanDistance(cellX, cellY + 1, goalCellX, goalCellY);
			if (cost < bestCost) {
				bestCost = cost;
				best = down;
				bestDir = 4;
				bestOffset = offset;
			}
			pathParent[down] = (byte) cell;
		}
		int right = cell + 1;
		if (cellX < gridWidth - 1 && pathCost[right] != -1 && (offset = findFreeDistance(pathX, pathY, 2)) != Integer.MIN_VALUE) {
			pathCost[right] = (byte) (pathLength + 1);
			int cost = (pathCost[right] & 0xff) + manhattanDistance(cellX + 1, cellY, goalCellX, goalCellY);
			if (cost < bestCost) {
				bestCost = cost;
				best = right;
				bestDir = 2;
				bestOffset = offset;
			}
			pathParent[right] = (byte) cell;
		}
		int left = cell - 1;
		if (cellX > 0 && pathCost[left] != -1 && (offset = findFreeDistance(pathX, pathY, 6)) != Integer.MIN_VALUE) {
			pathCost[left] = (byte) (pathLength + 1);
			if ((pathCost[left] & 0xff) + manhattanDistance(cellX - 1, cellY, goalCellX, goalCellY) < bestCost) {
				best = left;
				bestDir = 6;
				bestOffset = offset;
			}
			pathParent[left] = (byte) cell;
		}
		if (best != -1) {
			int parent = pathParent[best] & 0xff;
			// shortcut: reach the chosen cell directly from an earlier cell on the path
			if (parent != 255 && (pathCost[parent] + 1 & 0xff) < (pathCost[best] & 0xff)) {
				for (int k = 0; k < pathLength; k++) {
					if ((pathStack[k] & 0xff) == parent) {
						int parentY = parent / gridWidth;
						int parentX = parent - parentY * gridWidth;
						int dir = 2;
						int bestY = best / gridWidth;
						if (bestY > parentY) {
							dir = 4;
						} else if (bestY < parentY) {
							dir = 0;
						} else if (best - bestY * gridWidth < parentX) {
							dir = 6;
						}
						int newPathY = parentY << 2 | subCellPos[parent] & 3;
						int newPathX = parentX << 2 | subCellPos[parent] >> 4 & 3;
						int passage = findFreeDistance(newPathX, newPathY, dir);
						if (passage != Integer.MIN_VALUE) {
							bestOffset = passage;
							bestDir = dir;
							pathX = newPathX;
							pathY = newPathY;
							pathParent[best] = (byte) parent;
							pathLength = k + 1;
						}
						break;
					}
				}
			}
			// Move the probe just across the border on the chosen side and along it by the passage
			// offset: going up from pathY 13 gives 11, going down gives 16.
			if (bestOffset != Integer.MIN_VALUE) {
				if (bestDir == 0) {
					pathY = (pathY & ~3) - 1;
					pathX += bestOffset;
				} else if (bestDir == 4) {
					pathY = (pathY | 3) + 1;
					pathX += bestOffset;
				} else {
					if (bestDir == 6) {
						pathX = (pathX & ~3) - 1;
					} else {
						pathX = (pathX | 3) + 1;
					}
					pathY += bestOffset;
				}
			}
		}
		return best;
	}

	//------------------------------------------------------------------
	public final static int getSin(int angle) {
	//------------------------------------------------------------------
		return sinTable[angle & 0xff];
	}

	//------------------------------------------------------------------
	public final static int getCos(int angle) {
	//------------------------------------------------------------------
		return sinTable[angle + 64 & 0xff];
	}

	//----------------------------------------------------------------
	private final static void spawnObject(int cellX, int cellY, int type, int id) {
	//----------------------------------------------------------------
		int index = nextObjectIndex;

		GameObject obj;
		if (type != 84) {
			// Frames are built once per type and cached. A type whose hudLayout row is null spawns
			// nothing, and the slot index does not advance.
			if (shapeCache[type] == null) {
				int[] src = hudLayout[type];
				if (src == null) {
					return;
				}

				shapeCache[type] = new short[src.length][];

				int k = src.length;
				nextFrame: while (--k >= 0) {
					if (src[k] == -1) {
						continue;
					}

					// reuse frames already built for another object type
					int j = 101;
					while (--j >= 0) {
						if (shapeCache[j] == null) {
							continue;
						}
						int m = hudLayout[j].length;
						while (--m >= 0) {
							// Any cached frame with the same source value is shared, except the
							// very slot being built.
							if ((hudLayout[j][m] == src[k])
									&& (shapeCache[j][m] != null)
									&& ((type != j)
									|| (m != k))) {
								shapeCache[type][k] = shapeCache[j][m];
								continue nextFrame;
							}
						}
					}

					// Bit 0x20000000 selects transform 2, bit 0x40000000 is passed on, and the mask
					// 0x9FFFFFFF strips both flags from the value passed on.
					int transform = src[k] & DVC_MIRROR_MASK;
					transform = (transform == 0) ? 0 : 2;
					shapeCache[type][k] =
							GameObject.loadAnimation(src[k] & 0x40000000,
							src[k] & 0x9FFFFFFF, transform);
				}
			}
			obj = new GameObject(shapeCache[type], true);

			if (type == 9) {
				obj.params = new int[3];
			} else if (type == 11) {
				obj.params = new int[5];
			}
		} else {
			obj = new GameObject(type);
		}

		smObject[index] = obj;
		obj.type = type;
		obj.id = id;

		if (cellX != -1) {
			obj.cell = -1;
			obj.state = 1;
			obj.health = smObjectType[type][5] & 0xffff;
			obj.posX = (cellX << 16) | 0x8000;	// 16.16
			obj.posY = (cellY << 16) | 0x8000;	// 16.16
			// Staggers phase by slot: index 3 gives 384, index 8 gives 1024 % 1000 = 24.
			obj.timer = (index << 7) % 1000;

			if ((type != 8) && (type != 77)) {
				TileMap.placeObject(index);
			}
		}

		// Type 40 takes its position from each triggerZones entry with a matching id: a[0] tiles
		// plus a[2] half tiles. A later match overwrites an earlier one.
		if (type == 40) {
			int i = triggerZoneCount;
			while (--i >= 0) {
				byte[] a = triggerZones[i];
				if (a[5] == id) {
					obj.posX = a[0] << 16;
					obj.posX += a[2] << 15;
					obj.posY = a[1] << 16;
					obj.posY += a[3] << 15;
					TileMap.placeObject(index);
				}
			}
			targetObjectIndex = index;
		}

		// Units whose type field 8 is 1 get path state. path holds 4 cells, the most findPath
		// keeps.
		if (smObjectType[type][8] == 1) {
			obj.params = new int[9];
			obj.path = new byte[4];
			if (type != 8) {
				activeObjectIds[objectCount++] = (byte) index;
			}
			if ((smObjectType[type][16] & 0x40) != 0) {
				obj.params[4] = 1;
			}
			updateAnimation(obj);
			if (type != 0) {
				playerStats[4][0]++;
			}
		}
		playerStats[5][0] += smObjectType[type][13];
		if (type == 13) {
			playerStats[2][0] += 500;
		}

		nextObjectIndex++;
	}

	//------------------------------------------------------------------
	private final static short[][] loadGrid(int resourceId, int rowSize) {
	//------------------------------------------------------------------
		byte[] bytes = GameCanvas.getResourceBytes(resourceId);
		int k = bytes.length;
		// The byte count must be a multiple of rowSize, or the leftover bytes index one row past
		// the grid. Values are read unsigned, 0..255.
		short[][] grid = new short[k / rowSize][rowSize];

		while (--k >= 0) {
			grid[k / rowSize][k % rowSize] = (short) (bytes[k] & 0xff);
		}

		return grid;
	}

	//---------------------------------------------------------
	private final static void updateAnimation(GameObject obj) {
	//---------------------------------------------------------
		if (obj.health > 0) {
			boolean loop = true;
			int anim = obj.animation;
			int type = obj.type;
			int[] fields = obj.params;
			done: {
				if ((type != 3) && (type != 2) && (type != 1)) {
					if (type == 4) {
						anim = (fields[7] >> 1) + 1;
						if (fields[3] == 1) {
							anim += 4;
						}
					} else if (type == 0) {
						if ((fields[3] == 0) && (idleTimer <= -5000)) {
							anim = 1;
						} else {
							if (obj.state == 5) {
								// States 5 and 6 play their animation once. When turnReady is
								// reported on that animation, the object returns to state 1 and
								// data[6] is cleared.
								if ((anim != 2) || (!obj.turnReady)) {
									anim = 2;
									loop = false;
									break done;
								}
								obj.state = 1;
								obj.params[6] = 0;
							} else if (obj.state == 6) {
								if ((anim < 3) || (anim >= 7) || (!obj.turnReady)) {
									anim = 3 + (fields[7] >> 1);
									loop = false;
									break done;
								}
								obj.state = 1;
								obj.params[6] = 0;
							}
							int a = fields[8];
							// Directions run 0..7. A facing two or more steps from fields[7] (mod
							// 8) is replaced by fields[7] rounded down to even.
							if (((a - fields[7]) & 7) >= 2) {
								a = fields[7] & ~1;
							}

							int b = fields[7] - a;
							if (b > 1) {
								b = -1;
							}

							// Example: a 2, fields[8] 4, b 0 gives 8 + 12 + 6 + 0 = 26.
							anim = 8 + (a >> 1) * 12 + (fields[8] >> 1) * 3 + b;
						}
					} else if (type == 7) {
						anim = 1;
					} else if ((type == 5) || (type == 6) || (type == 8)) {
						anim = 1;
						if (fields[3] == 1) {
							loop = false;
							anim = 2;
						}
					}
				} else if ((fields[3] == 1) && (fields[6] < 0)) {
					loop = false;
					anim = 5 + (fields[7] >> 1);
				} else if (obj.turnReady || (obj.animation < 5)) {
					anim = 1 + (fields[7] >> 1);
				}
			}

			// Set only on change, so a running animation is not restarted.
			if (anim != obj.animation) {
				obj.setAnimation(anim, loop);
			}
		}
	}

	//--------------------------------------------------------------------------
	private final static boolean hasLineOfSight(int x1, int y1, int x2, int y2) {
	//--------------------------------------------------------------------------
		int minorStep = 1;
		int rowStep = TileMap.width;
		if (x2 < x1) {
			minorStep = -1;
		}
		int majorStep = minorStep;
		if (y2 < y1) {
			rowStep = -rowStep;
		}
		int absDy = Math.abs(y2 - y1);
		int absDx = Math.abs(x2 - x1);
		int steps = absDx;
		int minorDelta = absDx;
		if (absDx >= absDy) {
			minorDelta = absDy;
			minorStep = rowStep;
		} else {
			majorStep = rowStep;
			steps = absDy;
		}
		int majorDelta = steps;
		int error = steps >> 1;
		int cell = x1 + y1 * TileMap.width;
		// walk the line cell by cell, failing on any blocked cell
		while (--steps >= 0) {
			if (TileMap.isSolidTile(cell)) {
				return false;
			}
			if ((error += minorDelta) >= majorDelta) {
				// On each minor step both the diagonal tile and the side tile are tested, so a
				// line cannot slip between two blocked tiles that touch at a corner. The start
				// tile is tested; the end tile never is.
				if (TileMap.isSolidTile(cell += minorStep) || TileMap.isSolidTile(cell - minorStep + majorStep)) {
					return false;
				}
				error -= majorDelta;
			}
			cell += majorStep;
		}
		return true;
	}

	//--------------------------------------------------------------------------
	private final static boolean canSee(int viewer, int target) {
	//--------------------------------------------------------------------------
		return hasLineOfSight(smObject[viewer].posX >> 16, smObject[viewer].posY >> 16,
				smObject[target].posX >> 16, smObject[target].posY >> 16);
	}

	//--------------------------------------------------------------------------
	private final static void spawnTracer(int shooterIndex, int x, int y) {
	//--------------------------------------------------------------------------
		GameObject obj = smObject[shooterIndex];
		int posX = obj.posX;
		int posY = obj.posY;
		int originX = TileMap.toScreenX(posX, posY);
		int originY = TileMap.toScreenY(posX, posY);
		short[] frame = obj.getAnimationData();
		// Frame script: a count, then 5-short records. Only the first record of kind 2 is used.
		int j = obj.frameOffset;
		int i = frame[j++];
		while (--i >= 0) {
			if (frame[j] != 2) {
				j += 5;
				continue;
			}
			int startX = originX + (frame[j + 1] - obj.getAnchorX());
			int startY = originY + (frame[j + 2] - obj.getAnchorY());
			int dx = TileMap.toScreenX(x, y) - startX;
			int dy = (TileMap.toScreenY(x, y) - 32) - startY;
			int d = approxDistance(dx, dy);
			if (d > 52) {
				int k = 264;
				GameObject tracer;
				// Only pooled slots 256..263 are used; when none has state 0, no tracer appears.
				do {
					if (--k < MAX_OBJECT_COUNT) {
						return;
					}
				} while ((tracer = smObject[k]).state != 0);

				int newY;
				// The tracer starts one 16.16 step toward the target, clamped inside the map.
				if (y < posY) {
					newY = Math.max(posY - 1, 0);
				} else {
					newY = Math.min(posY + 1, (TileMap.height << 16) - 1);
				}
				int newX;
				if (x < posX) {
					newX = Math.max(posX - 1, 0);
				} else {
					newX = Math.min(posX + 1, (TileMap.width << 16) - 1);
				}
				tracer.posX = newX;
				tracer.posY = newY;
				tracer.cell = -1;
				tracer.params[0] = 0;
				// invDist is 1/d in 16.16, so stepX and stepY approximate a unit vector: dx 60, dy 0
				// gives invDist 1092 and stepX 65520, about 1.0.
				int invDist = 65536 / d;
				int stepX = dx * invDist;
				int stepY = dy * invDist;
				// weaponRange must be positive, or the modulo divides by zero.
				int r = TileMap.nextRandom() % Math.min(d, weaponRange);
				int randomX = startX + ((r * stepX) >> 16);
				int randomY = startY + ((r * stepY) >> 16);
				tracer.params[1] = randomX;
				tracer.params[2] = randomY;
				// The end point lies 26 units beyond the start in the same direction.
				tracer.params[3] = randomX + ((26 * stepX) >> 16);
				tracer.params[4] = randomY + ((26 * stepY) >> 16);
				tracer.state = 1;
				TileMap.placeObject(k);
			}
			break;
		}
	}

	//--------------------------------------------------------------------------
	public final static void updateRainSplashes(int xShake) {
	//--------------------------------------------------------------------------
	}

	//--------------------------------------------------------------------------
	public final static void drawRain(Graphics g) {
	//--------------------------------------------------------------------------
	}

//------------------------------------------------------------------------------
	public final String[][] getHighscoreTables() {
//------------------------------
		return null;
	}

	//--------------------------------------------------------------------------------
	public final String getFormattedScore(int table, int index, int score) {
	//--------------------------------------------------------------------------------
		return "" + score;
	}

	//------------------------------------------------
	public void pauseApp() {
	//------------------------------------------------
		super.pauseApp();
	}
}
