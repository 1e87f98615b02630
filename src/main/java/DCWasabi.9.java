import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCWasabi extends DChocMIDlet {

	/**
	 * 256 entries per turn; getCos reads 64 ahead, a quarter turn.
	 */
	private static short[] sinTable;
	private static Image[][] animationImages;
	private static String[][] textPages;
	private static String[] menuItems;
	private static Image[] hudImages;
	private static String[] levelNames;
	private static final int[] resourceIds = {170, 178, 163, 171, 164, 172, 165, 173, 166, 174, 167, 175, 168, 176, 169, 177,
			5, 6, 214, 215};
	private static int selectedItem;
	private static int hudHeight;
	private static int unlockedMissions;
	private static int nextObjectIndex;
	private static int objectCount;
	public static GameObject[] smObject;
	private static short[][][] shapeCache;
	public static short[][] smObjectType;
	private static byte[] activeObjectIds;
	private static byte[] pathCost;
	private static byte[] pathParent;
	private static byte[] pathStack;
	private static int pathLength;
	private static byte[] subCellPos;
	private static int pathX;
	private static int pathY;
	private static int scrollX;
	private static int scrollY;
	private static int scrollStep;
	private static int gridWidth;
	private static int gridHeight;
	public static int smCurrentLevel;
	private static int levelTime;
	private static int cellCountY;
	private static int[][] playerStats;
	private static int focusObject;
	private static short[] levelThresholds = {0, 1, 3, 7, 9, 10, 14, 16, 21, 131};
	private static byte[][] actionTable;
	private static int cinematicIndex;
	private static int actionStep;
	private static boolean actionActive;
	private static int bonusTimer;
	private static int bossPhase;
	private static int bossTimer;
	private static int[] levelMap;
	private static int healthThreshold;
	private static byte[][] animationData;
	private static int animationIndex;
	private static byte[][] actionQueue;
	private static byte[] paletteData;
	private static int actionState;
	private static int guardTimer;
	private static int[][] hudLayout;
	private static HudPainter briefingScreen;
	private static GameObject[] fontGlyphs;

//------------------------------------------------------------------------------
	private final static void buildMenu() {
	//------------------------------------
		briefingScreen = null;
		final int CW = GameCanvas.getScreenWidth();
		final int CH = GameCanvas.getScreenHeight();
		// Two thirds down the screen: CH 240 gives 160.
		int y = (CH << 1) / 3;

		int h = 0;
		int i = fontGlyphs.length;
		while (--i >= 0) {
			h = Math.max(h, fontGlyphs[i].getWidth());
		}

		if (y + h > CH) {
			y = CH - h;
		}

		HudPainter bscreen = new HudPainter();
		bscreen.setLayout(2, 3, 0);

		// The shown number counts from levelThresholds[8]: level 21 shows 1.
		String s = GameCanvas.formatString(GameCanvas.getText(bossPhase),
				new String[] { "" + (1 + smCurrentLevel - levelThresholds[8]) });
		GameCanvas.clearCaches();

		if (bossTimer == 4) {
			bscreen.setLine(0, 1, s, fontGlyphs[4], -1);
		} else {
			bscreen.setImageLine(0, 1, s, (Image[]) null, -1);
		}
		bscreen.setPosition(CW, y);
		// Published only when fully built; it stays null during setup.
		briefingScreen = bscreen;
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
	private final static void triggerActionsForObject(int action) {
	//-----------------------------------------------------------
		int i = 32;
		while (--i >= 0) {
			// Kind 4 entries fire trigger builder[3] when the object with id builder[2] sits at
			// slot action.
			byte[] builder = actionQueue[i];
			if ((builder != null) && (builder[0] == 4)
					&& (action == findObjectIndex(builder[2]))) {
				runActionsForTrigger(builder[3]);
			}
		}
	}

	//----------------------------------------------------
	private final static void runActionsForTrigger(int var) {
	//----------------------------------------------------
		int i = 32;

		// Only the first matching entry from slot 31 down acts. Each known kind returns after
		// running, and an unknown kind ends the scan.
		while (--i >= 0) {
			byte[] builder = actionQueue[i];
			if ((builder == null) || (builder[1] != var)) {
				continue;
			}
			byte kind = builder[0];
			if (kind == 2) {
				bossPhase = builder[2] & 0xff;
				// The raw byte indexes levelMap; the mapped value is the text id that buildMenu
				// formats.
				bossPhase = levelMap[bossPhase];
				bossTimer = builder[3];
				changeGameState(5);
				return;
			}
			if (kind == 6) {
				startActionSequence(builder[2]);
				return;
			}
			if (kind == 3) {
				cellCountY = 1;
				return;
			}
			if (kind == 5) {
				int index = findObjectIndex(builder[2]);
				smObject[index].setAnimation(1, false);
				cellCountY = 1;
				return;
			}
			if (kind == 7) {
				paletteData = builder;
				actionState = 2;
				return;
			}
			break;
		}
	}

	//-----------------------------------------------
	private final static void startActionSequence(int var) {
	//-----------------------------------------------
		cinematicIndex = actionTable.length;

		// Search backwards for the entry whose first byte is var. One must exist; otherwise
		// cinematicIndex ends at -1 and the lookup of its object below throws.
		while (--cinematicIndex >= 0 && ((actionTable[cinematicIndex] == null) ||
				(actionTable[cinematicIndex][0] != var))) {
		}
		actionActive = true;
		actionStep = 0;
		prepareCinematic();
		focusOnObject(findObjectIndex(actionTable[cinematicIndex][1]));
	}

	//----------------------------------------------------
	private final static int findObjectIndex(int objectId) {
	//----------------------------------------------------
		int result = -1;
		// Ids are compared as unsigned bytes. The object must exist, since the scan has no end
		// test.
		while (smObject[++result].sms_id != (objectId & 0xff)) {
		}
		return result;
	}

	//----------------------------------------------------------------
	private final static int distanceBetweenObjects(int obj1, int obj2) {
	//----------------------------------------------------------------
		int d = approxDistance(smObject[obj2].posX - smObject[obj1].posX,
				smObject[obj2].posY - smObject[obj1].posY);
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
		nextObjectIndex = 256;
		// Pool layout: 8 of type 84 at 256..263, which spawnSplashNearby scans, then 1 of type 9,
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
		obj.data[1] = goalX;
		obj.data[2] = goalY;
		pathLength = 0;
		pathY = obj.posY >> 16;
		int cellY = pathY >> 2;
		pathX = obj.posX >> 16;
		int cellX = pathX >> 2;
		// Cells are 4x4 tiles and a cell index is stored in a byte, so indexes above 255 wrap.
		obj.path[0] = (byte) (cellX + cellY * gridWidth);
		// Already on the goal tile: no search, and path length 0 is stored.
		if (goalX != obj.posX >> 16 || goalY != obj.posY >> 16) {
			short flags = smObjectType[obj.sms_type][16];
			int goalCellY = goalY >> 2;
			int goalCellX = goalX >> 2;
			int dx;
			int dy;
			// Goal in the same cell: step straight at it in tiles, without a search.
			if (goalCellX == cellX && goalCellY == cellY) {
				dx = obj.data[1] - (obj.posX >> 16);
				dy = obj.data[2] - (obj.posY >> 16);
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
							obj.data[5] = pathLength;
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
			int savedDir = obj.data[8];
			obj.data[8] = -1;
			if (tryMove(obj, dx, dy)) {
				obj.data[8] = savedDir;
			}
		}
		obj.data[5] = pathLength;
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
		if (cellY > 0 && pathCost[up] != -1 && (offset = findPassage(pathX, pathY, 0)) != Integer.MIN_VALUE) {
			pathCost[up] = (byte) (pathLength + 1);
			bestCost = (pathCost[up] & 0xff) + manhattanDistance(cellX, cellY - 1, goalCellX, goalCellY);
			best = up;
			pathParent[best] = (byte) cell;
			bestDir = 0;
			bestOffset = offset;
		}
		int down = cell + gridWidth;
		if (cellY < gridHeight - 1 && pathCost[down] != -1 && (offset = findPassage(pathX, pathY, 4)) != Integer.MIN_VALUE) {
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
		if (cellX < gridWidth - 1 && pathCost[right] != -1 && (offset = findPassage(pathX, pathY, 2)) != Integer.MIN_VALUE) {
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
		if (cellX > 0 && pathCost[left] != -1 && (offset = findPassage(pathX, pathY, 6)) != Integer.MIN_VALUE) {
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
						int passage = findPassage(newPathX, newPathY, dir);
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
	private final static void spawnObject(int cellX, int cellY, int sid, int id) {
	//----------------------------------------------------------------
		int index = nextObjectIndex;

		GameObject obj;
		if (sid != 84) {
			// Frames are built once per type and cached. A type whose hudLayout row is null spawns
			// nothing, and the slot index does not advance.
			if (shapeCache[sid] == null) {
				int[] src = hudLayout[sid];
				if (src == null) {
					return;
				}

				shapeCache[sid] = new short[src.length][];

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
									&& ((sid != j)
									|| (m != k))) {
								shapeCache[sid][k] = shapeCache[j][m];
								continue nextFrame;
							}
						}
					}

					// Bit 0x20000000 selects dir 2, bit 0x40000000 is passed on, and the mask
					// 0x9FFFFFFF strips both flags from the value passed on.
					int dir = src[k] & 0x20000000;
					dir = (dir == 0) ? 0 : 2;
					shapeCache[sid][k] =
							GameObject.createFrames(src[k] & 0x40000000,
							src[k] & 0x9FFFFFFF, dir);
				}
			}
			obj = new GameObject(shapeCache[sid], true);

			if (sid == 9) {
				obj.data = new int[3];
			} else if (sid == 11) {
				obj.data = new int[5];
			}
		} else {
			obj = new GameObject(sid);
		}

		smObject[index] = obj;
		obj.sms_type = sid;
		obj.sms_id = id;

		if (cellX != -1) {
			obj.right_time = -1;
			obj.state = 1;
			obj.hitPoints = smObjectType[sid][5] & 0xffff;
			obj.posX = (cellX << 16) | 0x8000;	// 16.16
			obj.posY = (cellY << 16) | 0x8000;	// 16.16
			// Staggers phase by slot: index 3 gives 384, index 8 gives 1024 % 1000 = 24.
			obj.phase = (index << 7) % 1000;

			if ((sid != 8) && (sid != 77)) {
				TileMap.registerObject(index);
			}
		}

		// Type 40 takes its position from each animationData entry with a matching id: a[0] tiles
		// plus a[2] half tiles. A later match overwrites an earlier one.
		if (sid == 40) {
			int i = animationIndex;
			while (--i >= 0) {
				byte[] a = animationData[i];
				if (a[5] == id) {
					obj.posX = a[0] << 16;
					obj.posX += a[2] << 15;
					obj.posY = a[1] << 16;
					obj.posY += a[3] << 15;
					TileMap.registerObject(index);
				}
			}
			unlockedMissions = index;
		}

		// Units whose type field 8 is 1 get path state. path holds 4 cells, the most findPath
		// keeps.
		if (smObjectType[sid][8] == 1) {
			obj.data = new int[9];
			obj.path = new byte[4];
			if (sid != 8) {
				activeObjectIds[objectCount++] = (byte) index;
			}
			if ((smObjectType[sid][16] & 0x40) != 0) {
				obj.data[4] = 1;
			}
			updateAnimation(obj);
			if (sid != 0) {
				playerStats[4][0]++;
			}
		}
		playerStats[5][0] += smObjectType[sid][13];
		if (sid == 13) {
			playerStats[2][0] += 500;
		}

		nextObjectIndex++;
	}

	//------------------------------------------------------------------
	private final static short[][] loadGrid(int type, int rowSize) {
	//------------------------------------------------------------------
		byte[] temp = GameCanvas.getResourceBytes(type);
		int k = temp.length;
		// The byte count must be a multiple of rowSize, or the leftover bytes index one row past
		// the grid. Values are read unsigned, 0..255.
		short[][] grid = new short[k / rowSize][rowSize];

		while (--k >= 0) {
			grid[k / rowSize][k % rowSize] = (short) (temp[k] & 0xff);
		}

		return grid;
	}

	//---------------------------------------------------------
	private final static void updateAnimation(GameObject obj) {
	//---------------------------------------------------------
		if (obj.hitPoints > 0) {
			boolean loop = true;
			int anim = obj.animFrame;
			int type = obj.sms_type;
			int[] fields = obj.data;
			done: {
				if ((type != 3) && (type != 2) && (type != 1)) {
					if (type == 4) {
						anim = (fields[7] >> 1) + 1;
						if (fields[3] == 1) {
							anim += 4;
						}
					} else if (type == 0) {
						if ((fields[3] == 0) && (healthThreshold <= -5000)) {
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
								obj.data[6] = 0;
							} else if (obj.state == 6) {
								if ((anim < 3) || (anim >= 7) || (!obj.turnReady)) {
									anim = 3 + (fields[7] >> 1);
									loop = false;
									break done;
								}
								obj.state = 1;
								obj.data[6] = 0;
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
				} else if (obj.turnReady || (obj.animFrame < 5)) {
					anim = 1 + (fields[7] >> 1);
				}
			}

			// Set only on change, so a running animation is not restarted.
			if (anim != obj.animFrame) {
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
			if (TileMap.isBlocked(cell)) {
				return false;
			}
			if ((error += minorDelta) >= majorDelta) {
				// On each minor step both the diagonal tile and the side tile are tested, so a
				// line cannot slip between two blocked tiles that touch at a corner. The start
				// tile is tested; the end tile never is.
				if (TileMap.isBlocked(cell += minorStep) || TileMap.isBlocked(cell - minorStep + majorStep)) {
					return false;
				}
				error -= majorDelta;
			}
			cell += majorStep;
		}
		return true;
	}

	//--------------------------------------------------------------------------
	private final static boolean canSee(int obj1, int obj2) {
	//--------------------------------------------------------------------------
		return hasLineOfSight(smObject[obj1].posX >> 16, smObject[obj1].posY >> 16,
				smObject[obj2].posX >> 16, smObject[obj2].posY >> 16);
	}

	//--------------------------------------------------------------------------
	private final static void spawnSplashNearby(int atomicity, int x, int y) {
	//--------------------------------------------------------------------------
		GameObject obj = smObject[atomicity];
		int posX = obj.posX;
		int posY = obj.posY;
		int originX = TileMap.toCellX(posX, posY);
		int originY = TileMap.toCellY(posX, posY);
		short[] tray = obj.getFrames();
		// Frame script: a count, then 5-short records. Only the first record of kind 2 is used.
		int j = obj.scriptPos;
		int i = tray[j++];
		while (--i >= 0) {
			if (tray[j] != 2) {
				j += 5;
				continue;
			}
			int startX = originX + (tray[j + 1] - obj.getOffsetX());
			int startY = originY + (tray[j + 2] - obj.getOffsetY());
			int dx = TileMap.toCellX(x, y) - startX;
			int dy = (TileMap.toCellY(x, y) - 32) - startY;
			int d = approxDistance(dx, dy);
			if (d > 52) {
				int k = 264;
				GameObject splash;
				// Only pooled slots 256..263 are used; when none has state 0, no splash appears.
				do {
					if (--k < 256) {
						return;
					}
				} while ((splash = smObject[k]).state != 0);

				int newY;
				// The splash starts one 16.16 step toward the target, clamped inside the map.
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
				splash.posX = newX;
				splash.posY = newY;
				splash.right_time = -1;
				splash.data[0] = 0;
				// ww is 1/d in 16.16, so stepX and stepY approximate a unit vector: dx 60, dy 0
				// gives ww 1092 and stepX 65520, about 1.0.
				int ww = 65536 / d;
				int stepX = dx * ww;
				int stepY = dy * ww;
				// guardTimer must be positive, or the modulo divides by zero.
				int r = TileMap.nextRandom() % Math.min(d, guardTimer);
				int randomX = startX + ((r * stepX) >> 16);
				int randomY = startY + ((r * stepY) >> 16);
				splash.data[1] = randomX;
				splash.data[2] = randomY;
				// The end point lies 26 units beyond the start in the same direction.
				splash.data[3] = randomX + ((26 * stepX) >> 16);
				splash.data[4] = randomY + ((26 * stepY) >> 16);
				splash.state = 1;
				TileMap.registerObject(k);
			}
			break;
		}
	}

	//--------------------------------------------------------------------------
	public final static void updateRainSplashes(int xShake) {
	//--------------------------------------------------------------------------
	}

	//--------------------------------------------------------------------------
	public final static void drawRain(Graphics G) {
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
