import java.io.IOException;
import javax.microedition.lcdui.Image;

public class DCWasabi 
extends DChocMIDlet {
	private static boolean actionPending2;
	private static short[] sinTable;
	public  static int     smCurrentMission;
	private static String[][] dialogTexts;
	private static String[][] hintTexts;
	private static Image[] hintImages;
	private static String[] subtitles;
	private static String[] captions;
	/** Text ids per mission: title at 2 * mission, description at 2 * mission + 1 */
	private static final int[] missionTextIds = {170, 178, 163, 171, 164, 172, 165, 173, 166, 174, 167, 175, 168, 176, 169, 177,
			5, 6, 214, 215};
	private static int      fullScale = 100;
	private static int      expectedFrame;
	private static int      bonusPoints;
	private static int      bonusTimer3;
	private static int      menuIndex;
	private static int      levelCount;
	private static int      objectCount;
	public  static short[][] smObjectType;
	private static byte[]   activeObjectIds;
	private static int      chainCount;
	private static int      spawnCursor;
	private static Image[] levelSprites;
	private static Image[] effectImages;
	private static Image[] attackFrames;
	private static Image titleImage;
	private static int cooldown;
	private static boolean[] flags;
	private static int levelStep;
	private static int menuPage;
	private static int tickCount;
	private static boolean gameReady;
	private static int alertTimer;
	public  static int smCurrentLevel;
	private static int unlockedMissions;
	private static byte[] missionStars = new byte[10];
	private static int[] missionScores = new int[10];
	private static int levelCounter;
	private static int comboMeter;
	private static int cash;
	private static int[][] playerStats;
	private static short[] levelThresholds = {0, 1, 3, 7, 9, 10, 14, 16, 21, 131};
	private static GameObject hud;
	private static GameObject[] extraObjects;
	private static int flashLimit;
	public  static int smCinematicBorderTime;
	private static boolean actionActive;
	private static int exitReached;
	private static short[][] effectSlots;
	private static int activeEffects;
	private static int pauseTimer;
	private static int ammoCounter;
	private static boolean musicEnabled;
	private static int[] cameraOffset;
	private static int currentWaypoint;
	private static int cinematicStep;
	private static int hitboxY;
	private static int bonusTimer2;
	private static boolean attackQueued;
	public  static int smPlayerTarget;
	public  static GameObject[] smMiscGraphics;
	public  static Image[] smHudBackground;
	private static int[][] hudLayout;
	private static int[] levelIds;
	private static int[] cosData;
	private static int currentMenu;
	private static int loadSlot;
	private static int checksum;
	private static boolean fullIntro = true;
	public  static int smCurrentSong;
	private static boolean gameOver;
	private static int menuStackTop;
	private static byte[] keyMap = new byte[16];
	private static int lastMusicId = -1;
	private static HudPainter menuScreen;
	private static GameObject[] fontGlyphs;
	private static int weeklyScore;
	
	private static final void recordMissionResult(boolean z) {
        int i = playerStats[0][0];
        // For mission 8 the result is the level reached minus levelThresholds[8] (21), so
        // finishing at level 45 records 24. Every other mission overwrites this below.
        int min = smCurrentLevel - levelThresholds[8];
        if (smCurrentMission != 8) {
            // Star rating is score * 5 / playerStats[5][0], capped at 5. For example, 3 * 5 / 6
            // gives 2. initMissionStats sets that divisor to 1, and it must stay nonzero.
            min = Math.min((i * 5) / playerStats[5][0], 5);
        }
        if (z) {
            // Finishing the highest unlocked mission among 0..7 opens exactly one more. Replaying
            // an earlier mission unlocks nothing, and mission 8 never counts.
            if (smCurrentMission != 8 && smCurrentMission >= unlockedMissions && smCurrentMission < 8) {
                unlockedMissions++;
            }
            byte[] bArr = missionStars;
            int i5 = smCurrentMission;
            // Stars and best score only ever rise. A weaker replay keeps the stored values, and
            // progress is saved only on success.
            bArr[i5] = (byte) Math.max(min, (int) bArr[i5]);
            int[] iArr = missionScores;
            int i6 = smCurrentMission;
            iArr[i6] = Math.max(i, iArr[i6]);
            saveSettings();
        }
        // Mission 8 clears record "t" whether it was won or lost.
        if (smCurrentMission == 8) {
            Engine.writeRecordStore("t", null);
        }
    }
	
    public static final void resetWeeklyScore() {
        Engine.writeRecordStore("t", null);
        weeklyScore = 0;
        saveSettings();
    }
    
    private static final void buildMenu2() {
        int screenWidth = Engine.getScreenWidth();
        int screenHeight = Engine.getScreenHeight();
        menuScreen = new HudPainter();
        currentMenu = loadSlot;
        int i = 0;
        GameObject gameObject = new GameObject(GameObject.loadFrames(1073741824, new int[]{393289, 393289, 393286}, 0), false);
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
            if (actionPending2) {
                i++;
                menuScreen.setItem(0, 0, Engine.getText(59), (Image[]) loadCharacterImages(1), 0);
            }
            menuScreen.setItem(i++, 0, Engine.getText(58), (Image[]) loadCharacterImages(6), 1);
            if (unlockedMissions > 0) {
                menuScreen.setItem(i++, 0, Engine.getText(105), (Image[]) loadCharacterImages(11), 2);
            }
            if (Engine.getTextItem(5) != null) {
                menuScreen.setItem(i++, 0, Engine.getText(240), (Image[]) loadCharacterImages(2), 5);
            }
            menuScreen.setItem(i++, 0, Engine.getText(56), (Image[]) loadCharacterImages(8), 4);
            menuScreen.setItem(i++, 0, Engine.getText(57), (Image[]) loadCharacterImages(3), 7);
            menuScreen.setItem(i, 0, Engine.getText(61), (Image[]) loadCharacterImages(0), 8);
            menuScreen.setOption(6, 1);
            menuScreen.setOption(0, 0);
        } else if (currentMenu == 1) {
            menuScreen.setup(0, 3, 0);
            menuScreen.setTitle(Engine.getText(57), 1);
            menuScreen.setItem(0, 0, Engine.getText(60), (Image[]) null, 0);
            menuScreen.setItem(1, 0, Engine.getText(219), (Image[]) null, 1);
            menuScreen.setItem(2, 0, Engine.getText(210), (Image[]) null, 2);
            menuScreen.setOption(5, 1);
            menuScreen.setOption(0, 0);
        } else if (currentMenu == 5) {
            gameOver = false;
            menuScreen.setup(0, 5, 1);
            menuScreen.setTitle(Engine.getText(67), 1);
            menuScreen.setItem(0, 0, Engine.getText(68), (Image[]) null, 0);
            menuScreen.setItem(1, 0, Engine.getText(80), (Image[]) null, 3);
            menuScreen.setItem(2, 0, Engine.getText(69), (Image[]) null, 1);
            menuScreen.setItem(3, 0, Engine.getText(56), (Image[]) null, 2);
            menuScreen.setItem(4, 0, Engine.getText(57), (Image[]) null, 4);
            menuScreen.setOption(0, 0);
            menuScreen.setOption(13, 1);
        } else if (currentMenu == 8) {
            menuScreen.setup(1, 1, 0);
            menuScreen.setTitle(Engine.getText(219), 1);
            menuScreen.setItem(0, 1, Engine.getText(104), (Image[]) null, 0);
            menuScreen.setOption(5, 1);
        } else if (currentMenu == 3) {
            menuScreen.setup(1, 4, 0);
            menuScreen.setTitle(Engine.getText(61), 1);
            menuScreen.setItem(0, 1, Engine.getText(63), (Image[]) null, 0);
            menuScreen.setItem(1, 1, " ", (Image[]) null, 0);
            menuScreen.setItem(2, 1, null, new Image[]{GameObject.loadImage(393282, 0)}, 0);
            menuScreen.setItem(3, 1, Engine.getText(-2), (Image[]) null, 0);
            menuScreen.setOption(5, 1);
        } else if (currentMenu == 7) {
            menuScreen.setup(1, 1, 0);
            menuScreen.setTitle(Engine.getText(210), 1);
            menuScreen.setItem(0, 1, Engine.getText(211), (Image[]) null, 0);
            menuScreen.setOption(5, 1);
        } else if (currentMenu == 4) {
            gameOver = false;
            Engine.releaseSound();
            menuScreen.setup(0, 5, 0);
            menuScreen.setTitle(Engine.getText(56), 1);
            Image[] loadCharacterImages = loadCharacterImages(9);
            Image[] imageArr = new Image[2];
            imageArr[0] = GameObject.loadImage(524383, 0);
            imageArr[1] = GameObject.loadImage(524385, 0);
            menuScreen.setToggleItem(0, Engine.getText(62), loadCharacterImages, null, imageArr, 0);
            menuScreen.setItemValue(0, Engine.getMusicVolume() != 0 ? 1 : 0);
            menuScreen.setSliderItem(1, Engine.getText(208), (Image[]) loadCharacterImages(13), 1, 5, 1);
            menuScreen.setItemValue(1, Engine.getMusicVolume());
            menuScreen.setItem(2, 0, Engine.getText(205), (Image[]) loadCharacterImages(7), 2);
            menuScreen.setToggleItem(3, Engine.getText(98), (Image[]) loadCharacterImages(12), new String[]{Engine.getText(66), Engine.getText(65)}, null, 3);
            HudPainter hudPainter = menuScreen;
            int i2 = 3;
            // i is still 0 in this branch, so the toggle shows index 1 only when musicEnabled.
            if (musicEnabled) {
                i = 1;
            }
            hudPainter.setItemValue(i2, i);
            menuScreen.setOption(0, 0);
            menuScreen.setOption(5, 1);
        } else if (currentMenu == 6) {
            menuScreen.setup(1, 1, 3);
            menuScreen.setTitle(Engine.getText(67), 1);
            menuScreen.setItem(0, 1, Engine.getText(70), (Image[]) null, 0);
            menuScreen.setOption(2, 0);
            menuScreen.setOption(7, 1);
        } else if (currentMenu == 2) {
            menuScreen.setup(1, 1, 0);
            menuScreen.setTitle(Engine.getText(60), 1);
            menuScreen.setItem(0, 1, Engine.getText(64), (Image[]) null, 0);
            menuScreen.setOption(5, 1);
        } else if (currentMenu == 10) {
            int i3 = playerStats[7][0];
            byte b = missionStars[smCurrentMission];
            int i4 = playerStats[0][0];
            menuScreen.setup(1, 7, 1);
            menuScreen.setTitle(Engine.getText(88), 1);
            int totalScore = getTotalScore();
            bonusTimer3 = 0;
            // expectedFrame is 200 per total-score point gained this run. For example, going from
            // 23 to 26 gives 600. A nonzero gain starts the 1000 timer.
            bonusPoints = 0;
            expectedFrame = (totalScore - i3) * 200;
            if (expectedFrame != 0) {
                bonusTimer3 = 1000;
            }
            // Once mission 8 stands at 20 or more, the gain in tens over its starting value picks
            // menuIndex. Crossing one ten (e.g. 18 to 27) gives 4, and more than one gives 5. No
            // gain leaves menuIndex as it was.
            if (smCurrentMission == 8 && missionStars[8] >= 20) {
                int i5 = (missionStars[8] / 10) - (playerStats[6][0] / 10);
                if (i5 == 1) {
                    menuIndex = 4;
                } else if (i5 > 1) {
                    menuIndex = 5;
                }
            }
            // Medals are shown only for missions 1..7. Mission 0 shows no score row, and mission 8
            // shows a score but no medal.
            boolean z = smCurrentMission > 0 && smCurrentMission < 8;
            String[] stringArr = new String[10];
            GameObject[] gameObjectArr = new GameObject[10];
            int i7 = 0;
            if (smCurrentMission != 0) {
                stringArr[0] = Engine.getText(48);
                stringArr[1] = new StringBuffer().append("").append(i4).toString();
                i7 = 2;
            }
            // The medal row puts the label in the string slot and the medal in the next object
            // slot, so the string at i7 + 1 stays null.
            if (z) {
                stringArr[i7] = Engine.getText(49);
                int i8 = i7 + 1;
                gameObjectArr[i8] = getMedal(b);
                i7 = i8 + 1;
            }
            // Skipping two slots leaves an empty row between the score block and the stats rows.
            // With score, medal and gap the table uses all 10 slots: 2 + 2 + 2 + 4.
            if (i7 != 0) {
                i7 += 2;
            }
            int i9 = i7 + 1;
            stringArr[i7] = Engine.getText(50);
            int i10 = i9 + 1;
            stringArr[i9] = Engine.formatString(Engine.getText(4), new String[]{new StringBuffer().append("").append(playerStats[3][0]).toString(), new StringBuffer().append("").append(playerStats[4][0]).toString()});
            int i11 = i10 + 1;
            stringArr[i10] = Engine.getText(51);
            int i12 = i11 + 1;
            stringArr[i11] = Engine.formatString(Engine.getText(4), new String[]{new StringBuffer().append("").append(playerStats[1][0]).toString(), new StringBuffer().append("").append(playerStats[2][0]).toString()});
            // Both arrays are trimmed to the rows actually filled: 4 for mission 0, 8 for mission
            // 8, 10 for missions 1..7.
            String[] strArr = new String[i12];
            System.arraycopy(stringArr, 0, strArr, 0, i12);
            GameObject[] gameObjectArr2 = new GameObject[i12];
            System.arraycopy(gameObjectArr, 0, gameObjectArr2, 0, i12);
            menuScreen.setTable(0, new int[]{100, -1}, new int[]{2, 6}, strArr, gameObjectArr2);
            menuScreen.setOption(1, 0);
            menuScreen.setOption(-1, 1);
        } else if (currentMenu == 11) {
            menuScreen.setup(1, 1, 3);
            menuScreen.setTitle(Engine.getText(74), 1);
            menuScreen.setItem(0, 1, Engine.getText(73), (Image[]) null, -1);
            menuScreen.setOption(2, 0);
            menuScreen.setOption(7, 1);
        } else if (currentMenu == 13) {
            menuScreen.setup(0, 4, 0);
            menuScreen.setTitle(Engine.getText(80), 1);
            loadIconImages();
            Image[] imageArr2 = new Image[3];
            imageArr2[0] = hintImages[0];
            imageArr2[1] = hintImages[0];
            imageArr2[2] = hintImages[0];
            menuScreen.setItem(0, 0, Engine.getText(76), (Image[]) imageArr2, 0);
            Image[] imageArr3 = new Image[3];
            imageArr3[0] = hintImages[1];
            imageArr3[1] = hintImages[1];
            imageArr3[2] = hintImages[1];
            int totalScore2 = getTotalScore();
            // The three extra entries unlock at total scores of 10, 40 and 65. A locked entry gets
            // action -1 and a disabled state.
            if (totalScore2 >= 10) {
                menuScreen.setItem(1, 0, Engine.getText(77), (Image[]) imageArr3, 1);
                menuScreen.select(1);
            } else {
                menuScreen.setItem(1, 0, Engine.getText(77), gameObject, -1);
                menuScreen.setItemState(1, 1);
            }
            Image[] imageArr4 = new Image[3];
            imageArr4[0] = hintImages[2];
            imageArr4[1] = hintImages[2];
            imageArr4[2] = hintImages[2];
            if (totalScore2 >= 40) {
                menuScreen.setItem(2, 0, Engine.getText(78), (Image[]) imageArr4, 2);
                menuScreen.select(2);
            } else {
                menuScreen.setItem(2, 0, Engine.getText(78), gameObject, -1);
                menuScreen.setItemState(2, 1);
            }
            Image[] imageArr5 = new Image[3];
            imageArr5[0] = hintImages[3];
            imageArr5[1] = hintImages[3];
            imageArr5[2] = hintImages[3];
            if (totalScore2 >= 65) {
                menuScreen.setItem(3, 0, Engine.getText(79), (Image[]) imageArr5, 3);
                menuScreen.select(3);
            } else {
                menuScreen.setItem(3, 0, Engine.getText(79), gameObject, -1);
                menuScreen.setItemState(3, 1);
            }
            if (keyMap[menuStackTop] == 5) {
                menuScreen.select(smObjectType[0][7]);
            }
            menuScreen.setOption(0, 0);
            menuScreen.setOption(5, 1);
        } else if (currentMenu == 12) {
            menuScreen.setup(1, 2, 3);
            menuScreen.setItem(0, 1, null, new Image[]{GameObject.loadImage(393271, 0)}, 0);
            menuScreen.setItem(1, 1, Engine.getText(75), (Image[]) null, 1);
            menuScreen.setOption(2, 0);
            menuScreen.setOption(7, 1);
        } else if (currentMenu == 15) {
            initMissionStats();
            menuScreen.setup(1, 4, 1);
            menuScreen.setTitle(Engine.getText(missionTextIds[smCurrentMission << 1]), 1);
            menuScreen.setItem(0, 1, Engine.getText(missionTextIds[smCurrentMission << 1 | 1]), (Image[]) null, 1);
            if (smCurrentMission == 8 || (smCurrentMission != 0 && smCurrentMission < unlockedMissions)) {
                menuScreen.setItem(1, 1, Engine.formatString(Engine.getText(83), new String[]{new StringBuffer().append("").append(missionScores[smCurrentMission]).toString()}), (Image[]) null, -1);
                if (smCurrentMission == 8) {
                    menuScreen.setItem(2, 1, Engine.formatString(Engine.getText(84), new String[]{new StringBuffer().append("").append(missionStars[8]).toString()}), (Image[]) null, -1);
                } else if (smCurrentMission != 0) {
                    menuScreen.setItem(2, 1, null, getMedal(missionStars[smCurrentMission]), -1);
                }
            }
            menuScreen.setOption(1, 0);
            menuScreen.setOption(5, 1);
        } else if (currentMenu == 16) {
            menuScreen.setup(0, 23, 1);
            menuScreen.setTitle(Engine.getText(81), 1);
            // i2 marks every row id that follows with the sign bit when a saved mission can be
            // resumed. The low bits still carry the start level.
            int i2 = 0;
            if (hasSavedMission()) {
                i++;
                menuScreen.setItem(0, 0, Engine.getText(59), (Image[]) null, -256);
                i2 = Integer.MIN_VALUE;
            }
            // The 22 rows cover levels 1-5 through 106-110. Row index i is shifted by one when the
            // resume row is present, which is why setup reserves 23.
            for (int i13 = 0; i13 < 22; i13++) {
                String formatString = Engine.formatString(Engine.getText(82), new String[]{new StringBuffer().append("").append((i13 * 5) + 1).toString(), new StringBuffer().append("").append((i13 * 5) + 5).toString()});
                menuScreen.setItem(i, 0, formatString, (Image[]) null, (i13 * 5) | i2);
                // A range locks when its start exceeds mission 8's progress. With progress 12, the
                // starts 0, 5 and 10 are open and 15 is locked.
                if (i13 * 5 > missionStars[8]) {
                    menuScreen.setItem(i, 0, formatString, gameObject, -1);
                    menuScreen.setItemState(i, 1);
                }
                i++;
            }
            menuScreen.setOption(0, 0);
            menuScreen.setOption(5, 1);
        } else if (currentMenu == 22) {
            menuScreen.setup(0, 10, 1);
            menuScreen.setTitle(Engine.getText(214), 1);
            for (int i15 = 0; i15 < 10; i15++) {
                String formatString2 = Engine.formatString(Engine.getText(213), new String[]{new StringBuffer().append("").append(i15 + 1).toString()});
                menuScreen.setItem(i15, 0, formatString2, (Image[]) null, i15);
                // The first range is always open. After that, one more opens per 10 points past
                // 20: at 45, ranges 1 to 3 are open. Integer division truncates toward zero, so
                // values just below 20 still open only the first range.
                if ((missionStars[8] - 20) / 10 < i15) {
                    menuScreen.setItem(i15, 0, formatString2, gameObject, -1);
                    menuScreen.setItemState(i15, 1);
                }
            }
            menuScreen.setOption(0, 0);
            menuScreen.setOption(5, 1);
        } else if (currentMenu == 17) {
            menuScreen.setup(1, 1, 3);
            menuScreen.setTitle(Engine.getText(205), 1);
            menuScreen.setItem(0, 1, Engine.getText(206), (Image[]) null, 0);
            menuScreen.setOption(2, 0);
            menuScreen.setOption(7, 1);
        } else if (currentMenu == 23) {
            menuScreen.setup(1, 1, 3);
            menuScreen.setTitle(Engine.getText(93), 1);
            menuScreen.setItem(0, 1, Engine.getText(94), (Image[]) null, 0);
            menuScreen.setOption(2, 0);
            menuScreen.setOption(7, 1);
        } else if (currentMenu == 21) {
            menuScreen.setup(1, 1, 3);
            menuScreen.setTitle(Engine.getText(54), 1);
            menuScreen.setItem(0, 1, Engine.getText(53), (Image[]) null, 0);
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
            Engine.writeRecordStore("t", null);
            menuScreen.setup(1, 1, 0);
            menuScreen.setTitle(Engine.getText(205), 1);
            menuScreen.setItem(0, 1, Engine.getText(207), (Image[]) null, 0);
            menuScreen.setOption(1, 0);
        } else if (currentMenu == 24) {
            saveMissionData();
            menuScreen.setup(1, 1, 3);
            menuScreen.setTitle(Engine.getText(100), 1);
            menuScreen.setItem(0, 1, Engine.getText(101), (Image[]) null, 0);
            menuScreen.setOption(1, 0);
        } else if (currentMenu == 25) {
            menuScreen.setup(1, 1, 3);
            menuScreen.setTitle(Engine.getText(102), 1);
            menuScreen.setItem(0, 1, Engine.getText(103), (Image[]) null, 0);
            menuScreen.setOption(1, 0);
            menuScreen.setOption(11, 1);
        } else if (currentMenu == 26) {
            menuScreen.setup(1, 1, 3);
            menuScreen.setTitle(Engine.getText(203), 1);
            menuScreen.setItem(0, 1, Engine.getText(203), (Image[]) null, 0);
            menuScreen.setOption(1, 0);
        } else {
            menuScreen.setup(0, 4, 1);
            menuScreen.setTitle(Engine.formatString(Engine.getText(47), new String[]{new StringBuffer().append("").append(getTotalScore()).toString()}), 1);
            menuScreen.setItem(0, 0, Engine.getText(46), (Image[]) null, 0);
            menuScreen.setItem(1, 0, Engine.getText(5), (Image[]) null, 1);
            menuScreen.setItem(2, 0, Engine.getText(105), (Image[]) null, 2);
            if (missionStars[8] >= 20) {
                menuScreen.setItem(3, 0, Engine.getText(214), (Image[]) null, 3);
            } else {
                menuScreen.setItem(3, 0, Engine.getText(214), gameObject, -1);
                menuScreen.setItemState(3, 1);
            }
            menuScreen.setOption(13, 1);
            menuScreen.setOption(0, 0);
        }
        menuScreen.setBounds(screenWidth, screenHeight);
        checksum = 0;
        if (currentMenu == 0) {
            // The main menu shares the screen with the title image
            int i16 = screenHeight - 52;
            // Four rows must fit below two 52-pixel bands. With a 320-pixel screen and 20-pixel
            // rows, 216 / 20 = 10 rows fit, so the list gets 217 pixels and checksum becomes -52.
            // With a 160-pixel screen only 2 rows fit, so the list is forced to 4 * 20 + 52 = 132
            // and fullIntro turns off. itemHeight must be nonzero here.
            int rowHeight = menuScreen.itemHeight;
            if ((screenHeight - 104) / rowHeight < 4) {
                i16 = (4 * rowHeight) + 52;
                fullIntro = false;
            } else {
                i16 -= 52;
                i16++;
                checksum = -52;
            }
            menuScreen.setBounds(screenWidth, i16);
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
        if (lastMusicId != -1) {
            menuScreen.select(lastMusicId);
        }
        lastMusicId = -1;
        // Menus 4 and 5 clear gameOver. In that case this build only resets smCurrentSong and
        // re-arms the flag, so the song starts on the next menu built.
        if (gameOver) {
            playSong(65541, -1);
        } else {
            smCurrentSong = -1;
            gameOver = true;
        }
    }

    private static final GameObject getMedal(int i) {
        int[] iArr = {393245, 393247, 393249, 393250, 393251, 393252};
        if (extraObjects == null) {
            extraObjects = new GameObject[6];
        }
        // i must be a medal count of 0..5, one slot per frame id above. Each medal is built on
        // first use and reused afterwards.
        if (extraObjects[i] == null) {
            extraObjects[i] = new GameObject(GameObject.loadFrames(0, new int[]{iArr[i], iArr[i], iArr[i]}, 0), true);
        }
        return extraObjects[i];
    }

    private static final int getTotalScore() {
        // The total score is mission 8 progress / 5, plus 1 at exactly 110, plus stars + 6 for
        // each mission from 1 to unlockedMissions - 1. With 110, unlockedMissions 3 and stars 5
        // and 3, this gives 22 + 1 + 11 + 9 = 43.
        int i = missionStars[8] / 5;
        if (missionStars[8] == 110) {
            i++;
        }
        int i2 = unlockedMissions;
        // The pre-decrement skips mission 0 and the mission at index unlockedMissions.
        while (--i2 > 0) {
            i += missionStars[i2] + 6;
        }
        // Once flashLimit reaches 65535 the total is forced to 100.
        if (flashLimit >= 65535) {
            i = 100;
        }
        return i;
    }

    private static final void initMissionStats() {
        playerStats = new int[8][2];
        // The star divisor starts at 1. Slots 6 and 7 keep the stars and total score from before
        // the mission so the results screen can show the gain.
        playerStats[5][0] = 1;
        playerStats[6][0] = missionStars[smCurrentMission];
        playerStats[7][0] = getTotalScore();
    }

    /** Runs one loading step; returns true when the step had nothing to load. */
    private final boolean runLoadStep() {
        boolean z = false;
        // 332 is the step that finishes loading. Steps between the last spawn slot and 332 only
        // return false.
        menuPage = 332;
        if (levelStep == 0) {
            smCurrentSong = -1;
            Engine.releaseSound();
            gameReady = false;
            unloadGameAssets();
        } else if (levelStep == 1) {
            int i = 8;
            // Column 1 keeps a copy of each stat as it was when the level started.
            while (--i >= 0) {
                playerStats[i][1] = playerStats[i][0];
            }
            // A read failure is ignored, and loading carries on with whatever was read.
            try {
                Level.prepareLoad();
                loadLevel(Engine.openDataStream(65545), smCurrentLevel);
            } catch (IOException e) {
            }
        } else if (levelStep == 2) {
            loadTables();
            spawnDecorations();
            // Font glyphs are built once and kept across levels. The HUD pieces below are rebuilt
            // on every load.
            if (fontGlyphs == null) {
                int[] iArr = {262223, 262230, 262237, 327687, 262221};
                fontGlyphs = new GameObject[iArr.length];
                for (int length = iArr.length - 1; length >= 0; length--) {
                    fontGlyphs[length] = new GameObject(GameObject.loadFrame(0, iArr[length], 0), true);
                }
            }
            smMiscGraphics = new GameObject[4];
            smMiscGraphics[0] = new GameObject(GameObject.loadFrames(0, new int[]{327693, 327698}, 0), false);
            smMiscGraphics[1] = new GameObject(GameObject.loadFrame(0, 327699, 0), true);
            smMiscGraphics[2] = new GameObject(GameObject.loadFrames(0, new int[]{327702, 327715}, 0), false);
            smMiscGraphics[3] = new GameObject(GameObject.loadFrame(0, 327717, 0), false);
            short[][] sArr = new short[4][];
            sArr[0] = GameObject.loadFrame(0, 327723, 0);
            sArr[1] = GameObject.loadFrame(0, 327726, 0);
            sArr[2] = GameObject.loadFrame(0, 327726, 2);
            sArr[3] = GameObject.loadFrame(0, 327723, 2);
            this.hud = new GameObject(sArr, true);
            smHudBackground = new Image[2];
            smHudBackground[0] = GameObject.loadImage(327728, 0);
            smHudBackground[1] = GameObject.loadImage(327730, 0);
        } else if (levelStep != 3) {
            // Steps 4..42 load level sprites, the next 32 effect images, the rest spawn objects
            int i2 = levelStep - 4;
            if (i2 < 39) {
                if (!Level.spriteNeeded[i2]) {
                    z = true;
                } else {
                    levelSprites[i2] = GameObject.loadImage(levelIds[i2], 0);
                    z = false;
                }
            } else {
                int i3 = i2 - 39;
                if (i3 < 32) {
                    // All sprite steps have run by the first effect step, so the level ids are no
                    // longer needed.
                    this.levelIds = null;
                    if (!Level.effectNeeded[i3]) {
                        z = true;
                    } else {
                        this.attackFrames[i3] = GameObject.loadImage(cosData[i3], 0);
                        // cosData holds attack frames in 0..31 and effect images in 32..63, both
                        // indexed by the same effect.
                        this.effectImages[i3] = GameObject.loadImage(cosData[i3 + 32], 0);
                        z = false;
                    }
                } else {
                    int i4 = i3 - 32;
                    if (i4 >= 256) {
                        if (levelStep == menuPage) {
                            Level.finishLoad();
                            hudLayout = (int[][])null;
                            GameObject.releaseFrames();
                            GameObject.releaseImages();
                            Engine.clearCaches();
                            // The id table is trimmed to the objects actually spawned. Loading
                            // caches are released before allocateMaps.
                            byte[] bArr = new byte[objectCount];
                            System.arraycopy(activeObjectIds, 0, bArr, 0, objectCount);
                            activeObjectIds = bArr;
                            allocateMaps();
                            this.effectSlots = new short[10][3];
                            this.activeEffects = 0;
                            Level.initEffects();
                            this.cameraOffset = new int[2];
                            hitboxY = 0;
                            currentWaypoint = 0;
                            this.cinematicStep = 0;
                            smCinematicBorderTime = -400;
                            this.actionActive = false;
                            scrollCamera(0);
                            Level.initCamera();
                            smPlayerTarget = -1;
                            chainCount = -1;
                            this.alertTimer = 0;
                            bonusTimer2 = 0;
                            this.cooldown = 0;
                            this.flags = new boolean[levelCount];
                            comboMeter = 0;
                            this.cash = 0;
                            levelCounter = 0;
                            ammoCounter = 2000;
                            this.exitReached = 0;
                            this.attackQueued = false;
                            Level.start();
                            initLevelState();
                            this.actionPending2 = false;
                            this.pauseTimer = 0;
                            saveSettings();
                            // gameReady is set last, after all level state and settings are in
                            // place.
                            this.gameReady = true;
                        }
                        z = false;
                    } else {
                        // The first spawn step comes after every effect step, so the image ids can
                        // go.
                        cosData = null;
                        byte[] bArr2 = Level.spawnQueue[i4];
                        if (bArr2 != null) {
                            // An entry holds byte 1, byte 2 and byte 0 in the order passed. A
                            // fourth byte is sign-extended when present, and 255 is used when it
                            // is absent. Each entry is cleared once spawned.
                            spawnObject(bArr2[1], bArr2[2], bArr2[0], bArr2.length == 4 ? (int) bArr2[3] : 255);
                            Level.spawnQueue[i4] = null;
                            z = false;
                        } else if (i4 >= 255) {
                            z = false;
                        } else {
                            z = true;
                        }
                    }
                }
            }
        }
        return z;
    }

}
