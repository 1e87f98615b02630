import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCWasabi extends DChocMIDlet {

	private static boolean gameInProgress;
	private static Sprite missionMapSprite;
	private static Sprite[] missionMapSprites;
	private static byte[] LEVELS_ORDER = { 7, 8, 9, 6, 5, 4, 1, 2, 3 };
	public static int smCurrentMission;
	public static int smPreviousMission;
	private static Image[][] cachedFrames;
	private static String[][] textTable;
	private static String[][] dialogTable;
	private static String[] labels;
	private static String[][] briefingTexts;
	private static Image[] hintImages;
	private static String[] menuLabels;
	private static String[] subtitleTexts;
	private static int barTarget;
	private static int barValue;
	private static int barSpeed;
	private static int maxProgress = 100;
	private static int progressTarget;
	private static int progressCounter;
	private static int progressDelay;
	private static int rankUp;
	private static int targetObjectIndex;
	private static int objectCount;
	private static int comboMeter;
	public static Sprite[] smObject;
	private static short[][][] objectAnimData;
	public static short[][] smObjectType;
	private static byte[] objectFlags;
	private static int flagCount;
	private static byte[] mapData;
	private static byte[] pathData;
	private static byte[] triggerData;
	private static int triggerCount;
	private static byte[] itemData;
	private static int itemCount;
	private static int itemIndex;
	private static Image[] levelSprites;
	private static Image[] effectImages;
	private static Image[] otherSprites;
	private static Image menuBackground;
	private static Sprite introSprite;
	private static int[] spawnXs;
	private static int[] starLayer;
	public static int smEffectTimer;
	private static int updateDelay;
	private static boolean[] activeFlags;
	private static int endScreenTimer;
	private static int endScreenStep;
	private static int levelResult;
	public static int smGameState = -1;
	private static int savedGameState;
	private static boolean canResume;
	private static int lastGameState;
	private static int stateTimer;
	private static int stateCounter;
	public static int smCurrentLevel;
	private static int unlockedMission;
	private static byte[] missionBest = new byte[10];
	public static int smNextLevel;
	private static int levelEndTimer;
	private static int splashTimer;
	private static int[][] missionStats;
	private static int[][] savedMissionStats;
	private static int frameTime;
	/** First level index of each mission */
	private static short[] EOL_LEVEL_POS = { 0, 1, 3, 7, 9, 10, 14, 16, 21, 131 };
	private static Sprite targetArrow;
	private static Sprite[] titleSprites;
	private static byte[][] actionTable;
	public static int smCinematicBorderTime;
	private static int dialogId;
	private static int dialogPortrait;
	private static int dialogOpenTime;
	private static int[] dialogMap;
	private static int levelIntroStep;
	private static boolean pendingUpdate;
	private static int countdown;
	private static boolean saveReady;
	private static boolean saveRequested;
	private static boolean victorySoundPlayed = false;
	private static byte[][] animationData;
	private static byte[][] actionQueue;
	private static byte[] scriptData;
	private static int[] hintDialogs = { 190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201, 202 };
	private static boolean hintsEnabled;
	private static int hintIndex;
	private static int gameTimer;
	public static Sprite[] smMiscGraphics;
	public static Image[] smHudBackground;
	public static int smSoundVolume;
	private static int currentMenu;
	private static int nextMenu;
	public static int smCurrentSong;
	private static boolean restoreSelection;
	private static boolean introFinished;
	private static boolean levelFinished;
	private static int menuStackTop;
	/** Ring buffer of previously visited menus */
	private static byte[] keyMap = new byte[16];
	/** Ring buffer of the selected item in each previously visited menu */
	private static byte[] keyState = new byte[16];
	private static int pendingSelection = -1;
	private static Menu menuScreen;
	private static Menu briefingScreen;
	private static Sprite[] fontGlyphs;
	private static Loader currentScreen;
	private static int pendingState;
	public static ExtrasScreen extrasScreen;

	private static final void drawTargetArrow(Graphics graphics) {
		int screenWidth = Device.getScreenWidth();
		int screenHeight = Device.getScreenHeight();
		Sprite player = smObject[0];
		Sprite target = smObject[targetObjectIndex];
		// the arrow is only shown while the target is out of range
		if (!withinRange(player.x - target.x, player.y - target.y, 131072)) {
			int arrowX = 0;
			int arrowY = 33;
			int direction = 3;
			// The larger axis difference picks the direction, and ties go horizontal. Direction 3
			// is top-left, 1 bottom-right, 0 top-right and 2 bottom-left. The direction is also
			// the arrow's animation index.
			if (Math.abs(player.x - target.x) >= Math.abs(player.y - target.y)) {
				if (target.x > player.x) {
					direction = 1;
				}
			} else {
				direction = 0;
				if (target.y > player.y) {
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
		if (canResume) {
			TileMap.restore();
			smGameState = lastGameState = savedGameState;
			resumeGame();
			return;
		}
		changeGameState(0);
	}

	private static final void startGame() {
		gameInProgress = false;
		// With no unlocked mission, the mission menu opens at mission 0 instead of starting play.
		if (unlockedMission <= 0) {
			nextMenu = 15;
			smCurrentMission = 0;
			return;
		}
		progressCounter = 0;
		progressTarget = 0;
		rankUp = 0;
		smCurrentMission = unlockedMission;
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
						if (extrasScreen == null) {
							extrasScreen = new ExtrasScreen();
						}
						changeGameState(15);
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
							// the main menu.
							smCurrentMission = smPreviousMission;
							missionStats = savedMissionStats;
						} else {
							changeGameState(6);
						}
					} else {
						smCurrentLevel = EOL_LEVEL_POS[smCurrentMission];
						nextMenu = 13;
						if (smCurrentMission == 8) {
							nextMenu = 16;
						} else if (smCurrentMission == 9) {
							nextMenu = 22;
						}
					}
				} else if (currentMenu == 17) {
					restoreSelection = false;
					nextMenu = 18;
					if (choice == 7) {
						goBack = 1;
					}
				} else if (currentMenu == 4) {
					if (choice == 5) {
						Device.saveSettings();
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
							smCurrentMission = unlockedMission;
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
						} else if (smCurrentMission == 8) {
							nextMenu = 10;
						} else {
							changeGameState(6);
						}
					}
				} else if (currentMenu == 11) {
					if (choice == 7) {
						changeGameState(6);
					} else {
						// Copies column 1 into column 0 for missions 0 to 7.
						int index = 8;
						while (--index >= 0) {
							missionStats[index][0] = missionStats[index][1];
						}
						changeGameState(0);
					}
				} else if (currentMenu == 12) {
					int volume;
					// Reapplies the stored volume. Choice 7 then mutes everything.
					Device.setMusicVolume(volume = smSoundVolume);
					Device.setSoundVolume(volume);
					if (choice == 7) {
						smSoundVolume = 0;
						Device.setMusicVolume(0);
						Device.setSoundVolume(0);
					}
					changeGameState(3);
				} else if (choice == 5) {
					restoreSelection = false;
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
						ExtrasScreen.open();
						DChocMIDlet.getInstance().quitRequested = true;
					} else {
						restoreSelection = false;
						nextMenu = 1;
						if (choice == 8) {
							nextMenu = 3;
						} else if (choice == 4) {
							nextMenu = 4;
						} else if (choice == 2) {
							nextMenu = 15;
							smPreviousMission = smCurrentMission;
							savedMissionStats = missionStats;
							smCurrentMission = 0;
						}
					}
				} else if (currentMenu == 16) {
					// the high bit of the choice marks a level that needs confirmation
					smCurrentLevel = EOL_LEVEL_POS[smCurrentMission] + (choice & 0x7fffffff);
					// The -256 check uses the raw choice, not the masked value. That value starts
					// the game directly instead of opening a menu.
					if (choice == -256) {
						prepareGame();
						changeGameState(0);
					} else {
						nextMenu = 13;
						if ((choice & 0x80000000) != 0) {
							nextMenu = 25;
						}
					}
				} else if (currentMenu == 22) {
					smCurrentLevel = EOL_LEVEL_POS[smCurrentMission] + choice;
					nextMenu = 13;
				} else if (currentMenu == 13) {
					smObjectType[0][7] = (short) choice;
					// Opened from menu 5, this returns to menu 5 instead of starting play.
					if (keyMap[menuStackTop] == 5) {
						nextMenu = 5;
					} else {
						changeGameState(0);
					}
				} else if (currentMenu == 4) {
					int playTest = 0;
					if (choice == 0) {
						smSoundVolume = 0;
						Device.setMusicVolume(0);
						Device.setSoundVolume(0);
						// Option 0 acts as an on/off switch: on sets volume 3, and the slider is
						// resynced. No test sample plays when the previous menu was 5.
						if (menuScreen.getOptionValue(0) == 1) {
							smSoundVolume = 3;
							Device.setMusicVolume(3);
							Device.setSoundVolume(3);
							if (keyMap[menuStackTop] != 5) {
								playTest = 1;
							}
						}
						menuScreen.setOptionValue(1, Device.getVolumeLevel());
					} else if (choice == 1) {
						smSoundVolume = menuScreen.getOptionValue(1);
						Device.setMusicVolume(smSoundVolume);
						Device.setSoundVolume(smSoundVolume);
						// A test sample plays only for a non-zero volume. The on/off option
						// follows the slider.
						playTest = smSoundVolume != 0 ? 1 : 0;
						menuScreen.setOptionValue(0, smSoundVolume != 0 ? 1 : 0);
					} else if (choice == 3) {
						hintsEnabled = menuScreen.getOptionValue(menuScreen.selectedIndex) == 1;
					} else if (choice == 2) {
						restoreSelection = false;
						nextMenu = 17;
					}
					if (playTest != 0) {
						Device.playSample(65536, 1);
					}
				} else if (currentMenu == 1) {
					restoreSelection = false;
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
						restoreSelection = false;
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
				nextMenu = keyMap[menuStackTop];
				pendingSelection = keyState[menuStackTop];
				menuStackTop = menuStackTop - 1 & 0xf;
			} else if (nextMenu != currentMenu || lastGameState != 2) {
				menuStackTop = menuStackTop + 1 & 0xf;
				keyMap[menuStackTop] = (byte) currentMenu;
				keyState[menuStackTop] = (byte) menuScreen.selectedIndex;
			}
			if (nextMenu != currentMenu) {
				changeGameState(2);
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
			Device.playSong(smCurrentSong, loops);
		}
	}

	private static final void advanceLevel() {
		// A smNextLevel of 255 means no further level, so the end menu 10 opens.
		if (smNextLevel == 255) {
			nextMenu = 10;
			changeGameState(2);
			return;
		}
		changeGameState(0);
	}

	public final void logicUpdate(int elapsed) {
		if (Device.suspended) {
			return;
		}
		// changeGameState runs with the pending state first. smGameState is then forced to 2.
		if (smGameState == 14 && currentScreen.getState() == 2) {
			changeGameState(pendingState);
			smGameState = 2;
			onLoadingDone();
		}
		if (pendingUpdate) {
			processPending();
		}
		if (smGameState != 1 && !levelFinished) {
			frameTime += elapsed;
			if (frameTime >= 30) {
				// Time is consumed only in slices of at least 30 ms, and each slice is capped at
				// 125 ms. After a 400 ms stall, only 125 ms is simulated and the rest is dropped.
				int step = Math.min(frameTime, 125);
				frameTime = 0;
				smEffectTimer += step;
				if (smGameState == 0) {
					if (scriptData != null) {
						runScript();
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
									changeGameState(5);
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
									changeGameState(5);
									break intro;
								}
							}
							// The post-increment means beginLevel runs exactly once, on the frame
							// the step moves from 2 to 3.
							if (levelIntroStep++ == 2) {
								beginLevel(false);
							}
						}
						// countdown only runs once it has been made negative. Zero or positive
						// values hold still.
						gameTimer -= step;
						if (countdown < 0) {
							countdown -= step;
						}
						targetArrow.update(step);
						// While updateDelay is positive, game logic is frozen but effects and the
						// tile map still update.
						if (updateDelay <= 0) {
							updateGame(step);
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
							endScreenTimer = 0;
							levelResult = 1;
							if (smObject[0].health > 0) {
								// A smNextLevel of 255 means no explicit next level, so the level
								// simply increments.
								smCurrentLevel++;
								if (smNextLevel != 255) {
									smCurrentLevel = smNextLevel;
								}
								levelResult = 0;
								if (smNextLevel != 255 && smCurrentMission == 8) {
									levelResult = 2;
									int reachedFive;
									// In mission 8, progress is rounded down to a multiple of 5 or
									// 10 and compared with the stored best. For example, 27 levels
									// past EOL_LEVEL_POS[8] gives 25 and 20. Result 4 needs a new
									// ten-mark of at least 20. missionBest is a byte, so it holds
									// at most 127.
									if ((reachedFive = (smCurrentLevel - EOL_LEVEL_POS[8]) / 5 * 5) > missionBest[8]) {
										levelResult = 3;
									}
									int reachedTen;
									if ((reachedTen = (smCurrentLevel - EOL_LEVEL_POS[8]) / 10 * 10) >= 20 && reachedTen > missionBest[8]) {
										levelResult = 4;
									}
								}
							}
						}
						levelEndTimer += step;
						// Timeline after the level ends: at 2000 ms an end dialog, if any, opens
						// and is cleared so it opens once. At 3000 ms mission 8 plays the victory
						// sounds once. At 6000 ms the game advances or shows the failure menu.
						if (levelEndTimer >= 2000) {
							if (TileMap.endDialog != -1) {
								dialogId = TileMap.endDialog;
								dialogId = dialogMap[dialogId];
								dialogPortrait = 0;
								TileMap.endDialog = -1;
								changeGameState(5);
							} else if (levelEndTimer >= 3000) {
								if (smObject[0].health > 0) {
									if (smCurrentMission == 8 && smNextLevel != 255) {
										if (!victorySoundPlayed) {
											Device.stopSounds();
											Device.playSound(16, 0);
											Device.playSound(15, 0);
											victorySoundPlayed = true;
										}
									} else if (levelEndTimer >= 6000) {
										advanceLevel();
									}
								} else if (levelEndTimer >= 6000) {
									if (smCurrentMission == 8) {
										nextMenu = 10;
									} else {
										nextMenu = 11;
									}
									changeGameState(2);
								}
							}
						}
					}
				} else if (smGameState == 5) {
					updateScene();
					briefingScreen.update(step);
					// Portrait 5 has no glyph sprite to animate.
					if (dialogPortrait != 5) {
						fontGlyphs[dialogPortrait].update(step);
					}
					// The dialog open animation is capped at 400 ms.
					dialogOpenTime = Math.min(dialogOpenTime + step, 400);
				} else if (smGameState != 7 && smGameState != 8) {
					if (smGameState == 6) {
						missionMapSprite.update(step);
						// The bar moves by step * barSpeed toward barTarget and is clamped so it
						// never overshoots.
						int barStep = step * barSpeed;
						if (barTarget >= barValue) {
							barValue = Math.min(barValue + barStep, barTarget);
						} else {
							barValue = Math.max(barValue - barStep, barTarget);
						}
						Device.stopSounds();
						if (rankUp != 0) {
							Device.playSound(1, 0);
						} else if (progressCounter == progressTarget) {
							if (isMissionPlayable(smCurrentMission)) {
								Device.playSound(0, 0);
							}
							Device.playSound(13, 0);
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
						int length = missionMapSprites.length;
						while (--length >= 0) {
							missionMapSprites[length].update(step);
						}
					} else if (smGameState == 2) {
						updateMenu(step);
					} else if (smGameState == 4) {
						splashTimer += step;
						// After 2000 ms of splash, the intro state starts with its song and sound.
						if (splashTimer >= 2000) {
							splashTimer = 0;
							smEffectTimer = 0;
							smGameState = 3;
							playSong(65540, 1);
							Device.playSound(14, 0);
						}
					} else if (smGameState == 3) {
						splashTimer += step;
						// The intro sprite animates only after 2000 ms. At 7500 ms the main menu
						// opens.
						if (smEffectTimer >= 2000) {
							introSprite.update(step);
						}
						if (splashTimer >= 7500) {
							introFinished = true;
							nextMenu = 0;
							changeGameState(2);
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
			updatePaused();
		}
		// Saving needs both a request and readiness.
		if (saveRequested && saveReady) {
			saveGame();
		}
	}

	private static final void freeGameResources() {
		smObject = null;
		freeMenuResources();
		objectAnimData = null;
		smMiscGraphics = null;
		fontGlyphs = null;
		smHudBackground = null;
		targetArrow = null;
		levelSprites = null;
		otherSprites = null;
		effectImages = null;
		// Image references are dropped before the shared sprite images are cleared.
		Sprite.clearImages();
		activeFlags = null;
		objectFlags = null;
		actionTable = null;
		animationData = null;
		actionQueue = null;
		scriptData = null;
		mapData = null;
		pathData = null;
		triggerData = null;
		itemData = null;
		TileMap.release();
	}

	private static final void freeMenuResources() {
		freeTitleResources();
		textTable = null;
		dialogTable = null;
		labels = null;
		briefingTexts = null;
		menuLabels = null;
		subtitleTexts = null;
		hintImages = null;
		cachedFrames = null;
		// The entries of missionMapSprites are released only when missionMapSprite exists. The
		// array itself is kept with null entries.
		if (missionMapSprite != null) {
			missionMapSprite.release();
			missionMapSprite = null;
			int length = missionMapSprites.length;
			while (--length >= 0) {
				missionMapSprites[length].release();
				missionMapSprites[length] = null;
			}
		}
		menuBackground = null;
		if (titleSprites != null) {
			int length = titleSprites.length;
			while (--length >= 0) {
				if (titleSprites[length] != null) {
					titleSprites[length].release();
				}
			}
			titleSprites = null;
		}
		menuScreen = null;
	}

	public void drawLetterBox(Graphics graphics, int x, int y, int height) {
	}

	private static final void initStarfield() {
		int screenWidth = Device.getScreenWidth();
		int screenHeight = Device.getScreenHeight();
		spawnXs = new int[30];

		// colour gradient from the middle entry outwards, with some noise
		for (int i = 0; i < 30; i++) {
			// fade is 0 at the middle entry (15) and 255 at entry 0. Before noise, entry 15 is red
			// 255, green 221. Entry 0 is 255 - 17 = 238 red and 221 - 136 = 85 green. The result
			// is packed as 0xRRGGBB.
			int fade = Math.abs(15 - i) * 255 / 15;
			int tempRed = 255 + (-17 * fade >> 8);
			int tempGreen = 221 + (-136 * fade >> 8);
			int tempBlue = 0;
			tempRed += TileMap.random() % 40 - 20;
			tempGreen += TileMap.random() % 20 - 10;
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
			spawnXs[i] = (tempRed << 16) | (tempGreen << 8) | tempBlue;
		}

		// five values per star, scaled from a 176x208 layout
		starLayer = new int[200];
		int stradd = 0;
		// The scales are 16.16 fixed point, and adding 32768 before ">> 16" rounds. On a 240-wide
		// screen, xScale is 89367, so size 5 becomes 7 pixels.
		int xScale = (screenWidth << 16) / 176;
		int yScale = (screenHeight << 16) / 208;
		for (int i = 0; i < 40; i++) {
			starLayer[stradd++] = TileMap.random() % screenHeight;
			starLayer[stradd++] = TileMap.random();
			starLayer[stradd++] = 255 + TileMap.random() % 767;
			starLayer[stradd++] = (5 + TileMap.random() % 7) * xScale + 32768 >> 16;
			starLayer[stradd++] = (2 + TileMap.random() % 2) * yScale + 32768 >> 16;
		}
	}

	/**
	 * characterId must be in 0..14, or the cache indexing throws. Ids 3 and 14 share images, as do
	 * ids 4 to 6. The third slot is left null here.
	 */
	private static final Image[] loadCharacterImages(int characterId) {
		if (cachedFrames == null) {
			cachedFrames = new Image[15][];
		} else {
			// Cached arrays are returned shared, not copied.
			if (cachedFrames[characterId] != null)
				return cachedFrames[characterId];
		}

		Image[] dummyGraphics = new Image[3];

		switch (characterId) {
		case 0:
			dummyGraphics[0] = Sprite.loadImage(524355, 0);
			dummyGraphics[1] = Sprite.loadImage(524357, 0);
			break;
		case 1:
			dummyGraphics[0] = Sprite.loadImage(524327, 0);
			dummyGraphics[1] = Sprite.loadImage(524329, 0);
			break;
		case 2:
			dummyGraphics[0] = Sprite.loadImage(524347, 0);
			dummyGraphics[1] = Sprite.loadImage(524349, 0);
			break;
		case 3:
		case 14:
			dummyGraphics[0] = Sprite.loadImage(524351, 0);
			dummyGraphics[1] = Sprite.loadImage(524353, 0);
			break;
		case 4:
		case 5:
		case 6:
			dummyGraphics[0] = Sprite.loadImage(524331, 0);
			dummyGraphics[1] = Sprite.loadImage(524333, 0);
			break;
		case 7:
			dummyGraphics[0] = Sprite.loadImage(524367, 0);
			dummyGraphics[1] = Sprite.loadImage(524369, 0);
			break;
		case 8:
			dummyGraphics[0] = Sprite.loadImage(524339, 0);
			dummyGraphics[1] = Sprite.loadImage(524341, 0);
			break;
		case 9:
			dummyGraphics[0] = Sprite.loadImage(524359, 0);
			dummyGraphics[1] = Sprite.loadImage(524361, 0);
			break;
		case 10:
			dummyGraphics[0] = Sprite.loadImage(524343, 0);
			dummyGraphics[1] = Sprite.loadImage(524345, 0);
			break;
		case 11:
			dummyGraphics[0] = Sprite.loadImage(524335, 0);
			dummyGraphics[1] = Sprite.loadImage(524337, 0);
			break;
		case 12:
			dummyGraphics[0] = Sprite.loadImage(524375, 0);
			dummyGraphics[1] = Sprite.loadImage(524377, 0);
			break;
		case 13:
			dummyGraphics[0] = Sprite.loadImage(524363, 0);
			dummyGraphics[1] = Sprite.loadImage(524365, 0);
			break;
		}
		cachedFrames[characterId] = dummyGraphics;
		return dummyGraphics;
	}

	private static final void loadIconImages() {
		hintImages = new Image[4];
		hintImages[0] = Sprite.loadImage(458800, 0);
		hintImages[1] = Sprite.loadImage(458802, 0);
		hintImages[2] = Sprite.loadImage(458804, 0);
		hintImages[3] = Sprite.loadImage(458806, 0);
	}
}
