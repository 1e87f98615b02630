import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCWasabi extends DChocMIDlet
{
  public static final boolean USE_SEPARATE_WALL_TILES = true;
  public static final boolean MIRROR_LEFT_WALL_TILES = false;
  private static boolean actionPending;
  private static short[] sinTable;
  public static final int SIN_ACCURACY_SHIFT = 13 + 1;
  public static final int DVC_MIRROR_MASK = 0x20000000;
  public static final int MISSION_TOWER_OF_DOOM = 8;
  private static GameObject hudCompass;
  private static GameObject[] activeObjects;
  private static byte[] missionOrder = {7, 8, 9, 6, 5, 4, 1, 2, 3};
  public static int smCurrentMission;
  public static int smPreviousMission;
  private static Image[][] missionImages;
  private static String[][] missionTexts;
  private static String[][] briefingTexts;
  private static String[] missionNames;
  private static String[][] debriefingTexts;
  private static Image[] missionIcons;
  private static String[] rankNames;
  private static String[] tipTexts;
  private static final int[] textIdTable = {170, 178, 163, 171, 164, 172, 165, 173, 166, 174, 167, 175, 168, 176, 169, 177,
      5, 6, 214, 215};
  private static int menuCursor;
  private static int menuTop;
  private static int menuCount;
  private static int loadPercent = 100;
  private static int scrollX;
  private static int scrollY;
  private static int cameraX;
  private static int cameraY;
  public static final int OBJECT_PLAYER = 0;
  public static final int MAX_OBJECT_COUNT = 256;
  /**
   * Slots above MAX_OBJECT_COUNT have fixed roles: 265-266 are the timed objects handled by
   * trySpawnProjectile and updateTimedObjects, and 275-286 are run by updateObjects.
   */
  public static final int TOTAL_OBJECT_COUNT = 287;
  private static int firstObject;
  private static int lastObject;
  private static int objectCount;
  private static int objectLimit;
  public static GameObject[] smObject;
  private static short[][][] cachedFrames;
  public static short[][] smObjectType;
  public static short[][] smGunInfo;
  private static byte[] activeObjectIds;
  private static int queueHead;
  private static byte[] tileFlags;
  private static byte[] tileHeights;
  private static byte[] tileTypes;
  private static int tileCount;
  private static byte[] collectedItems;
  private static int mapWidth;
  private static int mapHeight;
  private static Image[] levelSprites;
  private static Image[] effectSprites;
  private static Image[] itemSprites;
  private static Image titleImage;
  private static GameObject bossObject;
  private static GameObject cursorObject;
  private static Image emblemImage;
  private static int[] spawnXs;
  private static int[] spawnYs;
  public static int smEffectTimer;
  private static int effectStep;
  private static boolean[] effectFlags;
  public static final int GAMESTATE_PLAY = 0;
  public static final int GAMESTATE_LOADING = 1;
  public static final int GAMESTATE_MENU = 2;
  public static final int GAMESTATE_TEXTBOX = 5;
  public static final int GAMESTATE_GMG = 7;
  public static final int GAMESTATE_EXIT = 15;
  private static int levelStep;
  private static int loadingSteps;
  private static String[] menuButtonNames;
  private static String[][] menuTextTable;
  private static int menuIndex;
  public static int smGameState = -1;
  private static int returnState;
  private static boolean paused;
  private static int lastState;
  private static int cooldown;
  private static int cursorX;
  private static int cursorY;
  public static int smCurrentLevel;
  private static int unlockedMissions;
  /**
   * Both arrays hold the ten mission entries that saveSettings and loadSettings loop over.
   */
  private static byte[] missionStars = new byte[10];
  private static int[] missionScores = new int[10];
  public static int smNextLevel;
  private static int levelTimer;
  private static int comboCount;
  private static int comboRate;
  private static int comboPoints;
  private static int timeRemaining;
  private static int[][] playerStats;
  private static int[][] enemyStats;
  private static int storyCounter;
  public static final int STORY_LAST_LEVEL = 20;
  private static short[] levelMilestones = {0, 1, 3, 7, 9, 10, 14, 16, 21, 131};
  private static GameObject speaker;
  private static GameObject[] cinematicActors;
  private static int saveFlag;
  public static final int CINEMATIC_PARAM_OBJECT_ID = 0;
  public static final int CINEMATIC_PARAM_TEXT = 1;
  public static final int CINEMATIC_PARAM_ACTOR = 2;
  public static final int CINEMATIC_PARAM_COUNT = 3;
  private static byte[][] cinematicScript;
  private static int cinematicStep;
  private static int cinematicTimer;
  public static int smCinematicBorderTime;
  private static boolean cinematicActive;
  private static int exitReached;
  private static short[][] effectSlots;
  private static int activeEffects;
  private static int bossPhase;
  private static int bossTimer;
  private static int bossHealth;
  private static boolean needsRedraw;
  private static int[] keyStates;
  private static int keyStateCount;
  private static byte[] keyBuffer = new byte[8];
  private static boolean keyPending;
  private static int pointerX;
  private static int pointerY;
  private static int pointerState;
  private static int keyCode;
  private static int keyRepeat;
  private static boolean acceptKeys;
  private static boolean keyReleased;
  private static int inputHoldTime;
  private static boolean softKeysVisible = false;
  private static byte[][] mapLayers;
  private static int layerCount;
  private static byte[][] zoneData;
  private static byte[] zoneFlags;
  private static int zoneCount;
  private static int[] helpTextIds = {190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202};
  private static boolean musicEnabled;
  private static int soundEffectId;
  private static int targetX;
  private static int targetY;
  private static int targetDistance;
  private static int[] targetList;
  private static int targetCount;
  private static int viewAngle;
  private static int alertRadius;
  private static int bonusTimer2;
  public static final int COLLISION_BOX_OBJECT_CENTER = 1;
  public static final int COLLISION_BOX_GUN = 2;
  public static final int COLLISION_BOX_SUMO_HANDS = 3;
  private static boolean attackQueued;
  public static int smPlayerTarget;
  private static int attackWindow;
  private static int powerAttackTimer;
  public static final int MISC_TARGET_POWER_ATTACK_BOX = 1;
  public static GameObject[] smMiscGraphics;
  public static GameObject smCharacterShadow;
  public static Image[] smHudBackground;
  private static boolean borderDrawn;
  private static int[][] soundInfo;
  public static int smSoundVolume;
  public static final int RID_MENU_MUSIC = 65541;
  private static int[] songIds;
  private static int[] songLengths;
  private static int songTimer;
  private static int songPosition;
  private static int pendingSong;
  private static boolean soundAvailable = true;
  public static int smCurrentSong;
  private static boolean musicPlaying;
  private static boolean musicPaused;
  private static boolean vibrationEnabled;
  private static int vibrationTime;
  private static byte[] inputBuffer = new byte[16];
  private static byte[] outputBuffer = new byte[16];
  private static int selectedSlot = -1;
  private static HudPainter hudFont;
  private static HudPainter largeFont;
  private static GameObject[] menuObjects;
  public static int m_mobileLeagueSeed;
  private static int leagueScore;
  public static boolean dontDrawMenu = false;
  private static boolean menuInitialized = false;
  public static int sm_musicRID = -1;
  private static Scheduler scheduler;
  private static int frameCount;
  public static SessionData sessionData;

  public void initLicenseManager() {}

private static final void resetInputState() {
  DCWasabi.acceptKeys = true;
  keyPending = false;
  DCWasabi.keyCode = -1;
  DCWasabi.inputHoldTime = 0;
}

// Stores the eight score words big-endian, followed by the weapon and the level.
private static final void saveMissionData() {
  if (saveFlag < 0xFFFF) {

    int offset = 0;
    byte[] data = new byte[34];
    for (int i = 0; i < 32; i++) {
      // Word i>>2 is written most significant byte first. The shift is 24, 16, 8, then 0 as i&3
      // runs from 0 to 3.
      data[offset++] = (byte) (playerStats[i >> 2][0]
          >> ((3 - (i & 3)) << 3) & 0xFF);
    }
    data[offset++] = (byte) (smObjectType[0][7]);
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
  GameCanvas.writeRecordStore("t", (byte[]) null);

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
  if (saveFlag < 0xFFFF) {

    int offset = 0;
    // Layout: five bytes per mission (stars, then the score big-endian) at 0-49, unlocked count at
    // 50, music flag at 51, sound effect id at 52, volume at 53. loadSettings reads the same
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
    if (musicEnabled) {
      // The array starts zeroed, so a disabled music flag needs no write.
      data[offset] = 1;
    }
    offset++;
    data[offset++] = (byte) soundEffectId;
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
  musicEnabled = true;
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
      musicEnabled = false;
    }
    soundEffectId = data[offset++];
    smSoundVolume = data[offset];
  }
}


public static final synchronized void changeGameState(int state) {
  GameCanvas.clearSoftKeys();

  borderDrawn = true;

  needsRedraw = true;
  GameCanvas.repaintNow();

  // Menu texts are wrapped once, on the first state change, at the screen width then current.
  if (menuButtonNames == null) {
    int w = GameCanvas.getScreenWidth();
    menuButtonNames = (HudPainter.wrapText(GameCanvas.getText(2),
        HudPainter.menuFont, w));

    menuTextTable = new String[5][];
    menuTextTable[0] = (HudPainter.wrapText(GameCanvas.getText(95),
        HudPainter.smallFont, w));
    menuTextTable[1] = (HudPainter.wrapText(GameCanvas.getText(74),
        HudPainter.smallFont, w));
    menuTextTable[2] = (HudPainter.wrapText(GameCanvas.getText(96),
        HudPainter.smallFont, w));
    menuTextTable[3] = (HudPainter.wrapText(GameCanvas.getText(97),
        HudPainter.smallFont, w));
    menuTextTable[4] = (HudPainter.wrapText(GameCanvas.getText(218),
        HudPainter.smallFont, w));
  }

  // Remember which state the menu returns to.
  if (state == GAMESTATE_MENU
      && (smGameState == GAMESTATE_PLAY
        || smGameState == GAMESTATE_TEXTBOX
        || DCWasabi.lastState == GAMESTATE_TEXTBOX)) {
    TileMap.resetLevelCache();
    DCWasabi.returnState = smGameState;
    if (DCWasabi.lastState == GAMESTATE_TEXTBOX) {
      DCWasabi.returnState = GAMESTATE_TEXTBOX;
    }
  }
  // Every change goes through the loading state. The requested state waits in lastState, and
  // levelStep restarts at 0.
  DCWasabi.levelStep = 0;
  DCWasabi.lastState = state;
  smGameState = GAMESTATE_LOADING;
}


// Fills the player's health up to the next quarter step.
private static final void restorePlayerHealth(int delta) {
  // step is a quarter of the unsigned maximum health, so a maximum below 4 makes step zero and the
  // modulo below throws. Health only refills up to the next quarter mark, never past it. With a
  // maximum of 400 (step 100), health 230 and delta 50 gives 280; delta 100 stops at 300. Health
  // sitting exactly on a mark, including 0, does not refill.
  int step = (((smObjectType[0][5] & 0xFFFF)) >> 2);
  int r;
  if ((r = smObject[0].health % step) != 0) {
    smObject[0].health += Math.min(step, r + delta) - r;
    borderDrawn = true;
  }
}

private static final void advanceStoryTimer(int delta) {
  int previous = exitReached;
  exitReached += delta;

  // The branches are exclusive, so at most one runs per call. Crossing 2000 clamps the timer to
  // 2000, so the next delta is measured from there.
  if (previous < 2000 && exitReached >= 2000) {

    bossPhase = 115;
    bossTimer = 0;
    changeGameState(GAMESTATE_TEXTBOX);
    exitReached = 2000;
  } else if (previous < 2100 && exitReached >= 2100) {

    int i = 127;
    while (--i >= 0) {
      if (smObject[i] != null && smObject[i].type == 8) {
        setViewAngle(i);
      }
    }
  } else if (exitReached > 6000) {
    int i = 256;
    while (--i >= 0) {
      if (smObject[i] == null || smObject[i].owner != -1) {
        continue;
      }
      if (smObject[i].type == 77) {
        exitReached -= 2000;
        bonusTimer2 = 200;
        TileMap.markObjectActive(i);
        break;
      }
      if (smObject[i].type == 8) {
        bonusTimer2 = 200;
        TileMap.markObjectActive(i);
        activeObjectIds[objectCount++] = (byte) i;
        break;
      }
    }
    // Past 11000 the sequence ends and the timer returns to 0, which stops the calls from
    // updateGameplay.
    if (exitReached > 11000) {
      pauseCinematic();
      exitReached = 0;
      setViewAngle(0);
    }
  }
}

private static final void updateGameplay(int delta) {
  int weapon, i, boxSize, frame;

  if (smCurrentMission == 0) {
    // Mission 0 keeps the timer pinned at 5000.
    timeRemaining = 5000;
  }

  // The score is captured before anything awards points so a change can trigger a HUD redraw at
  // the end.
  int start = playerStats[0][0];

  comboCount = 0;
  comboRate = 0;
  GameObject mo;
  GameObject player = smObject[0];

  if (player.state != 6) {
    selectTarget();
  }

  if (smPlayerTarget != -1) {
    frame = 1;
    if (player.state == 1 && player.attributes[3] == 1) {
      frame = 0;
    }

    mo = smMiscGraphics[0];
    if (frame != mo.mode) {
      mo.setMode(frame, false);
    }

    mo.update(delta);
  }

  if (player.state == 5) {
    player.attributes[6] -= delta;
    if (player.attributes[6] <= smGunInfo[4][7]) {

      splashDamage(player.posX >> 16, player.posY >> 16, smGunInfo[4], 0);
    }
  } else if ((player.attributes[3] != 1) && (!attackQueued)) {
    if (player.health > 0) {
      restorePlayerHealth(delta);
    }
  } else {
    if ((player.state == 6) || smPlayerTarget != -1) {
      player.attributes[6] -= delta;
    }
    if (attackQueued) {
      player.attributes[6] = -1;
    }

    mo = smMiscGraphics[1];
    mo.update(delta);

    weapon = smObjectType[0][7];
    if (player.state == 6) {
      weapon = 6;
    }
    // attributes[6] is a countdown. Each shot adds the weapon's reload time, and the loop keeps
    // firing while it stays negative, catching up after a long frame. Weapon 6 fires only once per
    // frame. A queued attack forces it to -1 so at least one shot goes out.
    if (((smPlayerTarget != -1)
        && (player.attributes[6] <= smGunInfo[weapon][7]))
        || (attackQueued)) {
      alertNearby(0);
      do {

          fireWeapon(0, smPlayerTarget, weapon, 0);
          if (weapon == 1) {
            // Weapon 1 fires three shots per reload.
            fireWeapon(0, smPlayerTarget, weapon, 0);
            fireWeapon(0, smPlayerTarget, weapon, 0);
          }
          if (weapon == 6) {
            // Weapon 6 adds two extra shots at offsets of +8 and -8.
            fireWeapon(0, -1, 6, 8);
            fireWeapon(0, -1, 6, -8);
          } else {
            checkTrigger();
          }

        player.attributes[6] += smGunInfo[weapon][0];
      } while ((weapon != 6) && (player.attributes[6] < 0));
    }

    if (smPlayerTarget == -1) {
      attackWindow -= delta;
      if (attackWindow <= 0) {
        player.attributes[3] = 0;
        // Clears bit 0 only.
        player.attributes[7] &= -2;
      }
    }

    attackQueued = false;
  }

  updateObjects3(delta);
  if (exitReached != 0) {
    advanceStoryTimer(delta);
  }
  updateObjects2(delta);

  checkZoneTrigger(false);

  decayTimers();

  resetTrigger();

  updateProjectiles(delta);

  updateTimedObjects(delta);

  updateObjects(delta);

  short[] activeIds = TileMap.getActiveObjectIds();

  updateAnimation(player);

  // A player in state 1 is not updated unless its mode is 1.
  if ((player.state != 1) || (player.mode == 1)) {
    player.update(delta);
  }

  i = TileMap.getActiveCount();
  while (--i >= 0) {
    GameObject e = smObject[activeIds[i]];
    if (smObjectType[e.type][12] == 1) {
      e.update(delta);
    }
  }

  if (cooldown > 0) {
    cooldown -= delta;
    if (cooldown <= 0) {
      borderDrawn = true;
    }
  }

  if (comboCount > 0) {

    // multiplier grows by one every 5000 combo points
    frame = 1 + comboPoints / 5000;

    // With 12000 combo points the multiplier is 3, and the score gains comboRate * 3 * comboCount.
    comboRate *= frame;

    playerStats[0][0] += comboRate * comboCount;

    i = 10;
    while (--i >= 0) {
      // Only slots still in their first tick (age 1) take the combo value. With two or more hits,
      // the value is the type's column 13 * multiplier * hits.
      if (effectSlots[i][2] == 1) {
        effectSlots[i][1] = (short) comboRate;
        if (comboCount >= 2) {
          weapon = effectSlots[i][0];
          boxSize = smObjectType[smObject[weapon].type][13];
          effectSlots[i][1] = (short) (boxSize * frame * comboCount);
        }
      }
    }
  }

  // Combo points decay only while the player is not attacking. The HUD is redrawn when the
  // multiplier digit changes at a 5000 boundary.
  if (comboPoints > 0 && player.attributes[3] == 0) {
    i = comboPoints;
    comboPoints -= delta;
    if (comboPoints <= 0) {
      comboPoints = 0;
      borderDrawn = true;
    } else if (i / 5000 != comboPoints / 5000) {
      borderDrawn = true;
    }
  }

  if (start != playerStats[0][0]) {
    borderDrawn = true;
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
private static final void trySpawnProjectile(int posX, int posY) {
  int maxHealth = smObjectType[0][5] & 0xFFFF;
  int health;
  // && binds tighter than ||, so this reads (health at most a quarter and roll < 2) or (health at
  // most a half and roll == 0). The second random number is drawn only when the first clause
  // fails.
  if ((health = smObject[0].health) <= (maxHealth >> 2)
      && (TileMap.nextRandom() % 3) < 2
      || (health <= (maxHealth >> 1) && TileMap.nextRandom() % 3 == 0)) {
    int i = 267;
    // Slot 266 is tried before 265. When both are busy, nothing spawns.
    while (--i >= 265) {
      GameObject shuttle = smObject[i];
      if (shuttle.state == 0) {
        // Positions are 16.16 fixed point. Keeping the integer part and setting 0x8000 adds half a
        // tile, so the object sits in the tile centre.
        shuttle.posX = (posX & 0xFFFF0000) | 0x8000;
        shuttle.posY = (posY & 0xFFFF0000) | 0x8000;

        shuttle.owner = -1;
        shuttle.lifetime = 12000;
        shuttle.state = 1;
        TileMap.markObjectActive(i);
        break;
      }
    }
  }
}

private static final void updateTimedObjects(int delta) {
  int i = 267;
  while (--i >= 265) {
    GameObject obj = smObject[i];
    if (obj.state != 0) {
      obj.lifetime -= delta;
      if (obj.lifetime <= 0) {
        obj.state = 0;
        TileMap.markObjectInactive(i);
      }
    }
  }
}

private static final void updateObjects(int delta) {
  GameObject obj;
  int i = 287;
  while (--i >= 275) {
    if ((obj = smObject[i]).state == 0) {
      continue;
    }
    obj.update(delta);
    if (obj.dead) {
      obj.state = 0;
      TileMap.markObjectInactive(i);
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
  int beam;
  int w, h;
  GameObject e;
  boolean miniMaxHud = smCurrentMission == 0;

  w = GameCanvas.getScreenWidth();
  h = GameCanvas.getScreenHeight();
  g.setClip(0, 0, w, h);
  // bars turn red while the cooldown runs
  g.setColor((cooldown <= 0) ? 0 : 0xFF0000);
  beam = comboPoints / 5000;

  // Top and bottom bars.
  g.fillRect(0, 0, w, 33);

  g.fillRect(0, h - 33, w, 33);

  g.drawImage(smHudBackground[0], 0, 33 - 4 - smHudBackground[0].getHeight(),
      Graphics.TOP | Graphics.LEFT);
  if (miniMaxHud) {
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
  if (miniMaxHud) {
    return;
  }

  // Score.
  e = smMiscGraphics[2];
  e.setMode(0, false);
  int digitWidth = e.getWidth();
  int digitHeight = e.getHeight();
  // The score is right-aligned as six digits with a 4-pixel margin.
  drawNumber(playerStats[0][0], 100000, w - 4 - 6 * digitWidth + 0, (33 - digitHeight) >> 1, digitWidth, g, false);

  // Health icon, drawn at 4/5 of its height.
  e.setMode(1, false);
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
  g.fillRect(x, y, barWidth * smObject[0].health / (smObjectType[0][5] & 0xFFFF), barHeight);

  g.setColor(0x4A0000);
  // This evaluates to 3 whatever the bar height.
  int indslider = Math.max(3, Math.min(barHeight >> 2, 3));
  int i = barWidth >> 2;

  // The four quarter marks match the steps used by restorePlayerHealth.
  for (int quarter = 0; quarter < 4; quarter++) {
    g.drawRect(x + 1 + i * quarter, y + barHeight - indslider, i - 2, indslider - 1);
  }

  g.setColor(0);
  g.drawRect(x, y, barWidth, barHeight - 1);
  int x2 = x + i;
  g.fillRect(x2, y, 1, barHeight);
  x2 += i;
  g.fillRect(x2, y, 1, barHeight);
  g.fillRect(x2 + i, y, 1, barHeight);

  // Time bar.
  e = smMiscGraphics[3];
  // With 16 frames and 7500 ms left, frame (16 - 1) * 7500 / 15000 = 7.
  int frame = (e.getFrameSizes()[4] - 1)
      * timeRemaining / 15000;
  e.setFrame(frame);
  e.draw(g, 0, h + 0);


  // Combo multiplier.
  if (beam > 0) {
    x = e.getWidth() + 2;
    y = h - ((e.getHeight() + digitHeight) >> 1);

    e = smMiscGraphics[2];
    e.setMode(0, false);
    e.setFrame(11);
    e.draw(g, x, y + 0);
    // Frame beam + 1 is the multiplier itself. It shows only once the multiplier reaches 2.
    e.setFrame(beam + 1);
    e.draw(g, x + digitWidth, y + 0);
  }

}


private static final void addEffect(int objectId, int cost) {
  int i = 10;
  while (--i >= 0) {
    // Slots are taken from index 9 downward. When all ten are in use, the effect is dropped.
    if (effectSlots[i][2] > 0) {
      continue;
    }
    effectSlots[i][2] = 1;
    effectSlots[i][0] = (short) objectId;
    effectSlots[i][1] = (short) cost;
    activeEffects++;
    break;
  }
}


}
