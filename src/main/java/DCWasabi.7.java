import java.io.IOException;
import javax.microedition.lcdui.Image;

public class DCWasabi extends DChocMIDlet {
	public static int smPlayerTarget;

	private static final byte MAX_KEYS = 8;
	private static byte[] keyBuffer = new byte[MAX_KEYS];
	private static int keyCode;
	private static boolean keyPending;
	private static int releasedKey;
	private static boolean exitRequested;
	private static int inputHoldTime;
	private static boolean acceptKeys;

	public static int smEffectTimer;
	public static int smCinematicBorderTime;
	private static boolean bossCutsceneDone = false;
	
	public static int smSoundVolume;
	public static int smGameState = -1;
	public static int smCurrentSong;

	private static byte[] activeObjectIds;

	private static int panelPosition;
	private static int menuPage;

	private static int chainCount;
	private static int chainTimer;

	private static boolean borderDrawn;

	private static int cellFracY;
	private static int cellFracX;
	private static int cellCountY;

	private static int returnState;
	private static int dashTimer;
	private static int bonusTotal;

	private static int levelStep;
	private static int levelCount;

	public static int smNextLevel;

	private static GameObject hudCompass;
	private static GameObject fadeEffect;
	private static Image emblemImage;
	private static GameObject[] activeObjects;

	private static HudPainter menuScreen;
	private static HudPainter briefingScreen;

	private static int actionStep;
	private static int menuIndex;

	private static boolean cinematicDone;
	private static int loadSlot;

	public static int smCurrentMission;

	public static GameObject smObject[];
	public static short smObjectType[][], smGunInfo[][];

	private static int cash;
	private static int comboMeter;
	private static int healthThreshold;
	private static int[][] playerStats;

	private static int lastState;
	private static int cooldown;

	private static int cinematicIndex;

	private static int objectCount;

	private static boolean attackQueued;
	private static byte[] missionStars = new byte[10];
	private static int[] missionScores = new int[10];

	private static boolean paused;

	private static int bonusTimer;

	private static boolean actionPending2;

	private static int alertTimer;
	private static int blinkTimer;
	private static boolean needsRedraw;
	private static int cinematicStep;
	private static int flashLimit;
	private static int bonusPoints;
	private static int expectedFrame;
	private static boolean actionActive;

	private static short[] sinTable;
	private static int bonusTimer2;
	private static int exitReached;
	private static int actionPending;
	private static int levelNumber;
	private static boolean[] flags;
	private static GameObject bossObject;
	private static int guardTimer;
	private static int unlockedMissions;

	private static String[][] textTable;
	private static String[][] dialogTable;
	private static String[] labels;
	private static String[][] briefingTexts;
	private static String[] menuLabels;
	private static String[] fallbackSubtext;
	private static final int[] animationFrames = {170, 178, 163, 171, 164, 172, 165, 173, 166, 174, 167, 175, 168, 176, 169, 177,
			5, 6, 214, 215};

	private final void updateState() {
        this.menuPage = 2;

        if (paused) {
            // The result is recorded once, on the second call, and then pausing ends.
            if (levelStep == 1) {
                recordMissionResult(smCurrentMission == 8 || smNextLevel == 255 && smObject[0].health > 0);
                paused = false;
            }
        } else if (lastState == 0) {
            // runLoadStep is driven to completion in a single call. levelStep counts each step it
            // reports.
            while (runLoadStep()) {
                levelStep++;
            }
        } else if (lastState == 6) {
            if (levelStep == 0) {
                unloadLevelAssets();
                hudCompass = new GameObject(GameObject.loadImage(0, 458769, 0), true);
                
            } else if (levelStep == 1) {
                loadIconImages();

                int effectTable[] = {458808, 458810, 458813, 458816, 458818, 458820, 458822, 458824, 458825, 458827, 458829, 458830, 458832, 524289, 524290, 524292, 524294, 524295, 524297, 524299, 524300, 524302, 524304, 524305, 524307, 524309, 524310};
                this.activeObjects = new GameObject[effectTable.length];
                for (int i = effectTable.length; --i >= 0;) {
                    this.activeObjects[i] = new GameObject(GameObject.loadImage(0, effectTable[i], 0), true);
                }

                int width = GameCanvas.getScreenWidth();

                this.textTable = new String[10][];
                dialogTable = new String[10][];

                for (int i = 6; --i >= 0;) {
                    getMedal(i);
                }

                labels = HudPainter.wrapText(GameCanvas.getText(92), HudPainter.lineBreak, width);
                briefingTexts = new String[3][];
                briefingTexts[0] = HudPainter.wrapText(GameCanvas.getText(77), HudPainter.lineBreak, width);
                briefingTexts[1] = HudPainter.wrapText(GameCanvas.getText(78), HudPainter.lineBreak, width);
                briefingTexts[2] = HudPainter.wrapText(GameCanvas.getText(79), HudPainter.lineBreak, width);

                if (menuIndex == 4 || menuIndex == 5) {
                    menuLabels = HudPainter.wrapText(GameCanvas.getText(212), HudPainter.lineBreak, width);
                    if (menuIndex == 4) {
                        fallbackSubtext = HudPainter.wrapText(GameCanvas.getText(216), HudPainter.lineBreak, width);
                    } else {
                        fallbackSubtext = HudPainter.wrapText(GameCanvas.getText(217), HudPainter.lineBreak, width);
                    }
                }

                // Only the even entries of animationFrames are read here. i = 9 uses index 18,
                // which is 214.
                for (int i = 10; --i >= 0;) {
                    String text = GameCanvas.getText(animationFrames[(i << 1)]);
                    this.textTable[i] = HudPainter.wrapText(text, HudPainter.lineBreak, width);
                    text = GameCanvas.formatString(GameCanvas.getText(83), new String[]{"" + missionScores[i]});
                    dialogTable[i] = HudPainter.wrapText(text, HudPainter.lineBreak, width);

                    // Mission 8 also gets its star count appended below the score lines.
                    if (i == 8) {
                        text = GameCanvas.formatString(GameCanvas.getText(84), new String[]{"" + missionStars[8]});
                        dialogTable[i] = appendStrings(dialogTable[i], text);
                    }
                }
            }
        } else if (levelStep == 1) {
            if (lastState == 2) {
                unloadLevelAssets();
                buildMenu2();
                if (cinematicDone) {
                    saveSettings();
                    cinematicDone = false;
                }
            } else if (lastState == 5) {
                panelPosition = 0;
                buildMenu();
                resumeGame();
            } else if (lastState == 4) {
                GameObject.getImage(393273, 0);
                GameObject.getImage(393284, 0);

                bossObject = new GameObject(GameObject.loadImage(0, 458757, 0), false);
                fadeEffect = new GameObject(GameObject.loadImage(0, 393290, 0), false);

                try {
                    emblemImage = Image.createImage("/maintitle.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                initStarfield();
            } else if (lastState == 10) {
                loadGameData();
                loadSettings();

                registerSprites();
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
        // menuPage is 2, so the switch to lastState happens on the third call (levelStep 0, 1, 2).
        // The load work is spread across frames.
        if (levelStep > this.menuPage) {
            smGameState = lastState;

            resetInputState();

            GameCanvas.clearCaches();
            refreshScreen();
        }
    }

	private static final String[] appendStrings(String items[], String text) {
		int width = GameCanvas.getScreenWidth();
		String lines[] = HudPainter.wrapText(text, HudPainter.lineBreak, width);

		// The result length is the sum of both, for example 2 kept lines plus 3 wrapped lines
		// gives 5.
		String result[] = new String[items.length + lines.length];
		System.arraycopy(items, 0, result, 0, items.length);
		System.arraycopy(lines, 0, result, items.length, lines.length);

		return result;
	}

	private static void initTitleScreen() {
	    bossObject = new GameObject(GameObject.loadImage(0, 458757, 0), false);
	    fadeEffect = new GameObject(GameObject.loadImage(0, 393290, 0), false);
	    
	    try
	    {
	    	emblemImage = Image.createImage("/maintitle.png");
	    }
	    
	    catch (IOException e1)
	    {
	    	e1.printStackTrace();
	    }
	    
	    initStarfield();
	}
	
	private static byte missionOrder[] = new byte[]{7, 8, 9, 6, 5, 4, 1, 2, 3};

	private static final void handleKeyAction() {
		if (smGameState == 0) {
			GameObject player = smObject[0];
			if (player.health > 0 && player.state != 5 && player.state != 6) {
				if (smCinematicBorderTime != 0) {
					if (actionActive && keyCode == 53) {
						actionActive = false;
						cinematicStep = 0;
						pauseCinematic();
					}
				} else {
					healthThreshold = 0;

					// Keys 50, 54, 56 and 52 are the digits 2, 6, 8 and 4. They set direction 0,
					// 2, 4 and 6.
					if (keyCode == 50) {
						player.params[8] = 0;
					} else if (keyCode == 54) {
						player.params[8] = 2;
					} else if (keyCode == 56) {
						player.params[8] = 4;
					} else if (keyCode == 52) {
						player.params[8] = 6;
					}

					if (keyCode == 50 || keyCode == 54 || keyCode == 56 || keyCode == 52) {
						player.state = 2;
					} else {
						setPlayerIdle();
					}

					// Facing (params 7) follows the keys only when params 3 is 0 or no target is
					// selected, so a locked target keeps the facing.
					if (player.params[3] == 0 || smPlayerTarget == -1) {
						if (keyCode == 50) {
							player.params[7] = 0;
						} else if (keyCode == 54) {
							player.params[7] = 2;
						} else if (keyCode == 56) {
							player.params[7] = 4;
						} else if (keyCode == 52) {
							player.params[7] = 6;
						}
					}

					if (keyCode == 53) {
						if (player.params[3] == 0) {
							if (checkZoneTrigger(true)) {
								attackQueued = false;
							} else {
								attackQueued = true;
							}
						} else if (cash < 5000 || smPlayerTarget == -1 || smObject[smPlayerTarget].health <= 0) {
							if (smPlayerTarget == -1) {
								attackQueued = true;
							}
						} else {
							player.state = 6;
							player.params[6] = -1;
							updateAnimation(player);
							cash -= 5000;
						}
					} else if (keyCode == 48) {
						player.state = 5;
						player.params[6] = -1;

						for (int i = levelCount; --i >= 0;) {
							flags[i] = false;
						}

						cooldown = 300;
						updateAnimation(player);
					} else if (flashLimit >= 65535) {
						if (keyCode == 42) {
							actionPending = 1;
						} else if (keyCode == 35) {
							flashLimit = (flashLimit == 65535) ? 1048575 : 65535;
						}
					}
				}
			}
		} else if (smGameState == 6 && bonusPoints == expectedFrame) {
			if (menuIndex == 0) {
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
				if (keyCode == 50) {
					currentRow += 2;
				} else if (keyCode == 54) {
					currentCol += 1;
				} else if (keyCode == 56) {
					currentRow += 1;
				} else if (keyCode == 52) {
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
		if (inputHoldTime <= 0) {
			resetInputState();
			setPlayerIdle();
		}

		exitRequested = false;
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
		short targeObjectType[];

		if ((target = smObject[index]).health > 0 && smCinematicBorderTime == 0) {
			// This weapon is matched by array identity and hits each object at most once.
			// flags[index] stays set until key 48 clears the first levelCount flags.
			if (weapon == smGunInfo[4]) {
				if (flags[index]) {
					return;
				}
				flags[index] = true;
			}

			target.damaged = true;

			int prevCash = cash;
			target.health -= weapon[1];

			short bonusFlag = weapon[6];
			if ((targeObjectType = smObjectType[target.type])[8] == 1) {
				if (index == 0) {
					borderDrawn = true;
					alertTimer = 400;
					// When flashLimit is 1048575, or on mission 0, the player's damage is added
					// back, so player health never drops here.
					if (flashLimit == 1048575 || smCurrentMission == 0) {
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
							cash += 100;
						}
					}

					if (target.state != 3 && (targeObjectType[16] & 32) == 0) {
						int dx = target.posX - smObject[0].posX;
						int dy = target.posY - smObject[0].posY;
						if (withinRange(dx, dy, guardTimer - 30000)) {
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

				if (targeObjectType[8] == 1) {
					if (index != 0) {
						if ((targeObjectType[16] & 64) == 0) {
							if (smCurrentMission != 0) {
								trySpawnProjectile(target.posX, target.posY);
							}
						} else if (target.type == 7) {
              	            // Types 7 and 8 whose entry 16 has bit 64 set start the cinematic
              	            // border when killed. Other types with bit 64 spawn nothing.
              	            startCinematicBorder();
                        } else if (target.type == 8) {
                            startCinematicBorder();
                            setViewAngle(index);
                        }

						if (bonusFlag != 0 && weapon != smGunInfo[6]) {
							comboMeter += 2000;
							cash += 2000;
						}

						bonusTotal += targeObjectType[13];
						addEffect(index, 0);

						dashTimer++;
						playerStats[3][0]++;
					} else {
						actionPending = 1;
						TileMap.hitIndex = -1;
					}

					target.setAnimation(0, false);
				} else {
					int yPos;
					int xPos;

					playerStats[0][0] += targeObjectType[13];
					// Positions are 16.16 fixed point, so shifting a type size by 15 gives half
					// that size. For example, size 2 gives 2 << 15 = 65536, one whole cell back
					// from posX.
					xPos = target.posX - (targeObjectType[2] << 15);
					yPos = target.posY - (targeObjectType[3] << 15);

					spawnExplosion(xPos, yPos, 0);
					TileMap.removeObjectTile(index);
				}

				if (targeObjectType[14] > 0) {
					bonusTimer2 = 200;
					// smGunInfo[10] is shared and its entry 4 is overwritten with this type's
					// radius. Anything else reading it sees the last value set here.
					short[] weapon2 = smGunInfo[10];
					weapon2[4] = targeObjectType[14];

					int y = target.posY - (targeObjectType[3] << 15);
					int x = target.posX - (targeObjectType[2] << 15);

					splashDamage(x >> 16, y >> 16, weapon2, -1);
					spawnExplosion(x, y, 3);
					revealArea(x >> 16, y >> 16, weapon2[4] - 1);
				}
			}

			// cash and comboMeter never exceed 15000 after a hit.
			cash = Math.min(15000, cash);
			comboMeter = Math.min(15000, comboMeter);

			// Moving cash across a multiple of 5000 lifts comboMeter to at least 5000. For
			// example, prevCash 4900 plus a 100 bonus gives 5000, so 4900 / 5000 = 0 differs from
			// 5000 / 5000 = 1.
			if (comboMeter < 5000 && (prevCash / 5000) != (cash / 5000)) {
				comboMeter = 5000;
			}
		}
	}

	private static final void setPlayerIdle() {
		if (smGameState == 0 && smObject[0].health > 0) {
			healthThreshold = -1;

			if (smObject[0].state != 5 && smObject[0].state != 6) {
				smObject[0].state = 1;
			}
		}
	}

	public final void keyEventOccurred(int key, int action) {
		if (smGameState != 1) {
			if (paused) {
				return;
			}

			int mappedKey = GameCanvas.mapKeyCode(key);
			boolean startKeyDown = mappedKey == 53 && action == 0;

			if (smGameState == 2) {
				// Typing 9-2-7-2-2-4 on the menu unlocks the missions and the cheat keys
				if (action == 0 && flashLimit < 65535) {
					// Matching uses the raw key, not mappedKey. Any wrong key restarts the
					// sequence at 0.
					if (flashLimit == 0 && key == 57) {
						flashLimit = 1;
					} else if (flashLimit == 1 && key == 50) {
						flashLimit = 2;
					} else if (flashLimit == 2 && key == 55) {
						flashLimit = 3;
					} else if (flashLimit == 3 && key == 50) {
						flashLimit = 4;
					} else if (flashLimit == 4 && key == 50) {
						flashLimit = 5;
					} else if (flashLimit == 5 && key == 52) {
						unlockedMissions = 8;
						missionStars[8] = 110;
						flashLimit = 65535;
						loadSlot = 26;
						changeGameState(2);
						return;
					} else {
						flashLimit = 0;
					}
				}

				menuScreen.keyPressed(key, action);
				return;
			}

			if ((smGameState != 7) && (smGameState != 8)) {
				if (smGameState == 6) {
					if (menuIndex != 0 && (startKeyDown || action == 3 && key == 1)) {
						menuIndex = 0;
					} else {
						if (startKeyDown || (action == 3 && key == 0)) {
							if (isMissionUnlocked(smCurrentMission)) {
							    loadSlot = 15;
								changeGameState(2);
							}
						} else {
							if (action == 3 && key == 13) {
							    loadSlot = 0;
								changeGameState(2);
							}
						}
					}
				} else if (action == 3 && key == 9) {
					exitToMenu(true);
				} else if ((action == 3 && key == 15) || (startKeyDown && smGameState == 0 && actionPending >= 3000 && smObject[0].health > 0 && smNextLevel != 255 && smCurrentMission == 8)) {
					GameCanvas.clearSoftKeys();
					GameCanvas.repaintNow();
					finishLevel();

					bossCutsceneDone = false;
				} else if (action == 3 && key == 16) {
					GameCanvas.clearSoftKeys();
					GameCanvas.repaintNow();
				    loadSlot = 24;
					changeGameState(2);

					bossCutsceneDone = false;
				} else {
					if (smGameState == 5) {
						briefingScreen.keyPressed(key, action);

						// Any other key stays with the briefing screen. Only 5 or soft key 1
						// closes it and resumes play.
						if (startKeyDown || (action == 3 && key == 1)) {
							briefingScreen = null;
						} else {
							return;
						}

						lastState = 0;
						smGameState = 0;

						if (exitReached == 0) {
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
					if (inputHoldTime < MAX_KEYS) {
						// inputHoldTime can drop below zero when a release arrives without a
						// matching press, so it is clamped before use as an index. At most
						// MAX_KEYS presses are stored; later ones still set keyCode.
						inputHoldTime = Math.max(inputHoldTime, 0);
						keyBuffer[inputHoldTime++] = (byte) mappedKey;
					}

					keyCode = mappedKey;
					acceptKeys = false;
					keyPending = true;
					return;
				}
			} else if (action == 1) {
				releasedKey = mappedKey;
				exitRequested = true;

				// On release, the released key is squeezed out of keyBuffer and keyCode falls back
				// to a neighbour still held. The next entry is used, or the previous one when the
				// released key was last. inputHoldTime > 1 keeps i - 1 from going below 0.
				if (inputHoldTime > 1) {
					// Drop the released key from the buffer and switch to a key that is still held
					int kept = 0;
					for (int i = 0; i < inputHoldTime; i++) {
						keyBuffer[kept] = keyBuffer[i];
						if (releasedKey == keyBuffer[kept]) {
							if (i == inputHoldTime - 1) {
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
				inputHoldTime--;
			}
		}
	}

	private static final void moveEnemyTowardPlayer(int index) {
		GameObject enemy;

		if (isFleeing(enemy = smObject[index])) {
			int targetX = 2;
			int targetY = 2;

			if (smObject[0].posX > enemy.posX) {
				targetX = -2;
			}

			if (smObject[0].posY > enemy.posY) {
				targetY = -2;
			}

			// The goal cell is the player's cell shifted by random % cells / ±2. The sign is
			// chosen so the shift points toward the enemy's side of the player on each axis.
			moveObjectAlongPath(enemy,
					(smObject[0].posX >> 16) + TileMap.nextRandom() % TileMap.cellsX / targetX,
					(smObject[0].posY >> 16) + TileMap.nextRandom() % TileMap.cellsY / targetY, -1);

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
		// Pointer input is only forwarded in states 2 and 5, and both go to menuScreen.
		if (smGameState == 7) {
		} else if (smGameState == 8) {
		} else if (smGameState == 2 || smGameState == 5) {
			menuScreen.pointerPressed(x, y, action);
		}
	}

	private static final void registerSprites() {
		GameCanvas.putMenuEntry(0, 220, null, 0);
		GameCanvas.putMenuEntry(1, 221, null, 0);
		GameCanvas.putMenuEntry(2, 222, null, 0);
		GameCanvas.putMenuEntry(5, 225, null, 2);
		GameCanvas.putMenuEntry(6, 226, null, 3);
		GameCanvas.putMenuEntry(7, 227, null, 2);
		GameCanvas.putMenuEntry(9, 229, GameObject.getImage(393278, 0), 2);
		GameCanvas.putMenuEntry(13, 230, null, 2);
		GameCanvas.putMenuEntry(16, 232, null, 2);
		GameCanvas.putMenuEntry(15, 233, null, 0);
		GameCanvas.putMenuEntry(11, 235, null, 2);
		GameCanvas.putMenuEntry(14, 231, null, 0);
	}

	private static final void playMissionSong() {
		// Map ids other than 0 to 3 leave the current song playing.
		if (TileMap.mapId == 0) {
			playSong(65537, -1);
		} else if (TileMap.mapId == 1) {
			playSong(65538, -1);
		} else if (TileMap.mapId == 2) {
			playSong(65539, -1);
		} else if (TileMap.mapId == 3) {
			playSong(65542, -1);
		}
	}

	private final void resumeGame() {
		needsRedraw = true;
		borderDrawn = true;

		GameCanvas.clearSoftKeys();

		if (smGameState == 5 || lastState == 5) {
			if (briefingScreen == null) {
				buildMenu();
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
			if (smGameState != 1) {
				if (smGameState == 9) {
				}

				if (lastState == 9) {
					LeagueClient.dispatchEvent(52, 0);

					LeagueClient.dispatchEvent(52, 1);
				}

				if (smGameState == 5) {
					briefingScreen.pause();
				}

				if (smGameState == 2) {
					menuScreen.pause();
				}

				exitToMenu(true);
			}
		} else if (event == 1) {
			if (smGameState == 5) {
				briefingScreen.pause();
			}

			if (smGameState == 2) {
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
		if (lastState == 0 || lastState == 5 || smGameState == 0 || smGameState == 5) {
			actionPending2 = true;
			loadSlot = 5;

			resetInputState();
			setPlayerIdle();

		    changeGameState(2);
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
}
