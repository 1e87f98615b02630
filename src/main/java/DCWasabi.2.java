public class DCWasabi extends DChocMIDlet {
	private static short[] shortBuffer;
	private static byte[] directionGrid = {7, 8, 9, 6, 5, 4, 1, 2, 3};
	private static String[][] stringTable;
	private static int frameCount;
	private static int frameTime;
	private static int lastFrameTime;
	private static int objectCount;
	private static int lastGameState;
	public static GameObject[] smObject;
	public static short[][] smObjectType;
	public static short[][] smGunInfo;
	private static byte[] _stack_id;
	private static int chainCount;
	private static int selectedIndex;
	private static int scrollOffset;
	private static int menuSize;
	private static int blockColumns;
	private static int cameraLock;
	private static int bonusScore;
	private static int[][] playerStats;
	private static byte[][] cinematicScripts;
	private static int lvlSlotJS;
	private static int updateCount;
	public static int smCinematicBorderTime;
	private static boolean actionState;
	private static int levelStep;
	private static int bActionScriptPhase;
	private static int bActionScriptTime;
	private static int[] bWorldID;
	private static byte[][] animationData;
	private static int animationIndex;
	private static byte[] vwrField;
	private static int vwrOffset;
	private static int lvlSlotSFD;
	private static int cameraX;
	private static int cameraY;
	private static int[] bCameraSystem;
	private static int bVWRStack1;
	private static int cinematicIndex2;
	private static int bCinematicProg;
	private static boolean borderDrawn;

	private static final void scrollCamera(int dxx) {
		int dy = 0;
		int dx = 0;
		
		if(cinematicIndex2 == bVWRStack1 && !actionState) {
			if(bVWRStack1 == 0 && smObject[0].state != 5 && (smCinematicBorderTime == 0 || !actionState) && cameraLock == 0 && levelStep == 0) {
				lvlSlotSFD = 0x190;
				
				// look ahead in the direction the player faces
				switch(smObject[0].params[7]) {
					case 0:
						dx = -lvlSlotSFD;
						dy = lvlSlotSFD;
						break;
					
					case 1:
						dy = lvlSlotSFD;
						break;
					
					case 2:
						dy = lvlSlotSFD;
					// Cases 2, 4 and 6 fall through to add the second axis, giving diagonals.
					case 3:
						dx = lvlSlotSFD;
						break;
					
					case 4:
						dx = lvlSlotSFD;
					case 5:
						dy = -lvlSlotSFD;
						break;
					
					case 6:
						dy = -lvlSlotSFD;
					default:
						dx = -lvlSlotSFD;
						break;
				}
			}
		} else {
			bCinematicProg += dxx;
			if(bCinematicProg >= lvlSlotSFD) {
				bCinematicProg = 0;
				bVWRStack1 = cinematicIndex2;
				
				if(actionState) {
					// Script entries are 3 bytes from index 1: object id, world slot, time. A
					// 7-byte script holds (7 - 1) / 3 = 2 entries.
					byte[] script = cinematicScripts[lvlSlotJS];
					
					bActionScriptPhase = script[updateCount * 3 + 2] & 0xff;
					bActionScriptPhase = bWorldID[bActionScriptPhase];
					bActionScriptTime = script[updateCount * 3 + 3];
					changeGameState(5);
					updateCount++;
					
					if(updateCount < (script.length - 1) / 3) {
						cinematicIndex2 = findObjectIndex(script[updateCount * 3 + 1]);
					} else {
						actionState = false;
						cinematicIndex2 = 0;
						pauseCinematic();
					}
					
					setViewAngle(cinematicIndex2);
				}
			}
		}
		
		if(smCinematicBorderTime != 0) {
			dxx <<= 2;
		}
		
		// second pass works on the other axis
		for (int i = 2; --i >= 0; ) {
			// Index 1 eases toward the x look-ahead and index 0 toward y, each by at most dxx per
			// call.
			if(dx < bCameraSystem[i]) {
				bCameraSystem[i] = Math.max(dx, bCameraSystem[i] - dxx);
			} else if(dx > bCameraSystem[i]) {
				bCameraSystem[i] = Math.min(dx, bCameraSystem[i] + dxx);
			}
			dx = dy;
		}
		
		int v = Math.max(1, lvlSlotSFD);
		
		int cx = smObject[bVWRStack1].posX;
		// Deltas are shifted down by 8 before the multiply so the product stays within int, then
		// shifted back; v never drops below 1. Example: targets one tile apart (0x10000) at
		// progress 200 of 400 give 0x8000, half a tile.
		cameraX = cx + (((smObject[cinematicIndex2].posX - cx >> 8) * bCinematicProg / v) << 8);
		int cy = smObject[bVWRStack1].posY;
		cameraY = cy + (((smObject[cinematicIndex2].posY - cy >> 8) * bCinematicProg / v) << 8);
	}
		
		
	private static final void checkTrigger() {
		GameObject e = smObject[0x108];
		
		GameObject player = smObject[0x0];
		short[] frame = player.getFrameData();
		int i = player.frameIndex;
		// Frame data is a count followed by 5 shorts per entry; only the first type-2 entry is
		// acted on.
		int hw = frame[i++];
		
		while(--hw >= 0) {
			if(frame[i] != 2) {
				i += 5;
				continue;
			}
			
			if(e.state == 0) {
				int tile = player.cell;
				int direction;
				
				if((direction = player.params[7]) == 6) {
					// The position checks stop tile - 1 and tile - width from leaving the map.
					if((player.posX >> 16) > 0 && TileMap.isCellBlocked(tile - 1, 0)) {
						return;
					}
				} else if(direction == 0 && (player.posY >> 16) > 0 && TileMap.isCellBlocked(tile - TileMap.width, 0)) {
					return;
				}
				
				e.state = 1;
				e.cell = -1;
				
				moveTriggerWithPlayer();
				
				e.setAnimation(smObjectType[0][7], false);
			}
			break;
		}
	}

	private static final void resetTrigger() {
		GameObject e = smObject[0x108];
		
		if(e.state != 0) {
			// While the object is invisible and the player is alive, it keeps following the player
			// instead of being cleared.
			if(!e.visible && smObject[0x0].health > 0) {
				moveTriggerWithPlayer();
				return;
			}
			
			e.state = 0;
			TileMap.removeObject(0x108);
		}
	}

	private static final void moveTriggerWithPlayer() {
		GameObject e = smObject[0x108];
		GameObject player = smObject[0x0];
		int oldY = player.posY;
		int oldX = player.posX;
		
		int oldWidth = TileMap.projectX(oldX, oldY);
		int oldHeight = TileMap.projectY(oldX, oldY);
		
		// nudge the position one step in the facing direction
		switch(player.params[7]) {
			// Odd directions fall through into the next even case, so a diagonal nudges both axes
			// by one fixed-point unit.
			case 1:
				oldX++;
			case 0:
				oldY--;
				break;
				
			case 3:
				oldY++;
			case 2:
				oldX++;
				break;
				
			case 5:
				oldX--;
			case 4:
				oldY++;
				break;
				
			case 7:
				oldY--;
			case 6:
				oldX--;
				break;
				
			default:
				break;
		}
		
		short[] frame = player.getFrameData();
		int i = player.frameIndex;
		
		for(int hw = frame[i++]; --hw >= 0; i += 5) {
			if(frame[i] != 2)
				continue;
			
			// Every type-2 entry adds its offset, so several entries accumulate.
			oldWidth += frame[i + 1] - player.getAnchorX();
			e.params[1] = oldWidth;
			oldHeight += frame[i + 2] - player.getAnchorY();
			e.params[2] = oldHeight;
		}
		
		e.posX = Math.min(Math.max(oldX, 0), (TileMap.width << 16) - 1);
		e.posY = Math.min(Math.max(oldY, 0), (TileMap.height << 16) - 1);
		
		TileMap.placeObject(0x108);
	}

	private static final void decayTimers() {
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

	private static final void collectItemsAt(int cell2) {
		for(int item = TileMap.firstObjectAt(cell2) ; item != -1; item = smObject[item].nextInCell) {
			switch(smObject[item].type) {
				case 0xa: {
					// restores a quarter of the player's maximum health
					int maxHealth = smObjectType[0][5] & 0xffff;
					// At full health the break leaves the item on the map. Otherwise control falls
					// into case 0xd and the item is removed. Example: maxHealth 100 heals 25,
					// capped at 100.
					if(smObject[0x0].health == maxHealth)
						break;
					
					smObject[0x0].health = Math.min(smObject[0x0].health + (maxHealth >> 2), maxHealth);
				}
				
				case 0xd:
					// This type test keeps health items from also granting the 500 points.
					if(smObject[item].type == 13) {
						playerStats[0][0] += 0x1f4;
						playerStats[1][0] += 0x1f4;
						addEffect(0, 0x1f4);
					}
					smObject[item].state = 0;
					TileMap.removeObject(item);
					borderDrawn = true;
				break;
				
				default:
				break;
			}
		}
	}

	private static final void chooseChaseDirection(GameObject e) {
		int targetX, targetY;
		GameObject p = smObject[0x0];
		
		targetX = p.posX >> 16;
		targetY = p.posY >> 16;
		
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
				targetX += ((TileMap.random() & 1) << 3) - 4;
				targetY += ((TileMap.random() & 1) << 3) - 4;
			}
		} else {
			targetX = (e.posX >> 16) + TileMap.random() % 8 - 4;
			targetY = (e.posY >> 16) + TileMap.random() % 8 - 4;
		}
		
		moveObjectAlongPath(e, targetX, targetY, 0);
	}

	private static final boolean moveObject(int id) {
		GameObject e = smObject[id];
		
		int ex = e.posX >> 16;
		int ex2 = ex >> 2;
		
		int ey = e.posY >> 16;
		int ey2 = ey >> 2;
		
		boolean heuristic = true;
		
		int targetX = e.params[1];
		int dx = targetX - ex;
		int targetY = e.params[2];
		int dy = targetY - ey;
		
		// next waypoint of the path, as a block index
		int offset = (e.path[e.params[5]] & 0xff);
		
		// Path waypoints are consumed with params[5] counting down to 0. At index 0, a block
		// holding the target turns heuristic off, and the raw tile delta steers instead. Example:
		// blockColumns 10 and offset 23 give row 2, column 3.
		if(offset == ey2 * blockColumns + ex2) {
			if(e.params[5] == 0) {
				heuristic = offset != (targetX >> 2) + (targetY >> 2) * blockColumns;
			} else {
				offset = (e.path[--e.params[5]] & 0xff);
			}
		}
		
		if(heuristic) {
			int row = offset / blockColumns;
			
			dx = offset - row * blockColumns - ex2;
			dy = row - ey2;
		}
		
		int oldDirection = e.params[7];
		
		if(tryMove(e, dx, dy)) {
			moveObjectAlongPath(e, targetX + (((TileMap.random() & 1) << 3) - 4),
				targetY + (((TileMap.random() & 1) << 3) - 4), 0);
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
		int side = -1;
		int orientation = 1;
		int data = 4;
		
		if(dir == 4 || dir == 2) {
			side = 1;
		}
		
		if(dir != 0 && dir != 4) {
			// scan the lanes of the 4-tile block, first forward, then backward
			int i = 2;
			out:while(--i >= 0) {
				int lane = ey & 3;
				if(i == 0) {
					orientation = -1;
					data = -1;
					lane--;
				}
				
				in:while(lane != data) {
					int e2y = lane | ey & ~3;
					int i2 = 0;
					
					while(i2 != side << 1) {
						if(TileMap.isWalkable(ex + i2, e2y) && !TileMap.isOccupied(ex + i2 + e2y * TileMap.width)) {
							i2 += side;
							continue;
						}
						
						// A blocked first tile ends this whole scan direction, not just this lane,
						// so lanes beyond it are never tried.
						if(i2 == 0) continue out;
						
						lane += orientation;
						continue in;
					}
					return e2y - ey;
				}
			}
		} else {
			int i = 2;
			out:while(--i >= 0) {
				int lane = ex & 3;
				if(i == 0) {
					orientation = -1;
					data = -1;
					lane--;
				}
				
				in:while(lane != data) {
					int e2x = lane | ex & ~3;
					int i2 = 0;
					
					while(i2 != side << 1) {
						if(TileMap.isWalkable(e2x, ey + i2) && !TileMap.isOccupied(e2x + (ey + i2) * TileMap.width)) {
							i2 += side;
							continue;
						}
						
						if(i2 == 0) continue out;
						
						lane += orientation;
						continue in;
					}
					return e2x - ex;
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
		int checksSlots = -1;
		
		if(dir != 0 && dir != 4) {
			int data = (ex & ~3) - 1;
			
			if(dir == 2) {
				checksSlots = 1;
				data = (ex | 3) + 1;
			}
			
			int ey2 = ey;
			
			int slotSize;
			
			while((slotSize = findFreeOffset(ex, ey2, dir)) != 0x80000000) {
				ey2 += slotSize;
				
				if(slotSize == 0) {
					ex += checksSlots;
				}
				
				if(ex == data) {
					return ey2 - ey;
				}
			}
			
			return 0x80000000;
		}
		
		int data = (ey & ~3) - 1;
		
		if(dir == 4) {
			checksSlots = 1;
			data = (ey | 3) + 1;
		}
		
		int ex2 = ex;
		
		int slotSize;
		
		while((slotSize = findFreeOffset(ex2, ey, dir)) != 0x80000000) {
			ex2 += slotSize;
			
			if(slotSize == 0) {
				ey += checksSlots;
			}
			
			if(ey == data) {
				return ex2 - ex;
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
			boolean front = current == 0;
			
			int orientation = 4;
			
			if(moveX < 0) {
				front = current == 2;
				orientation = 6;
			} else if(moveX > 0) {
				front = current == 6;
				orientation = 2;
			} else if(moveY < 0) {
				front = current == 4;
				orientation = 0;
			}
			
			if(!front || ob.state != 2) {
				ob.params[8] = orientation;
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
	 * 1000 give result 100000, a move of 65536 and a return of 655. speed * time must be nonzero
	 * because it is a divisor.
	 */
	private static final int slideObject(GameObject ob, int speed, int time, int dir,
		int subOffset, boolean damage) {
		int dy2 = 0xffff - subOffset;
		int x = ob.posX;
		int y = ob.posY;
		
		int wallTile = (y >> 16) * TileMap.width + (x >> 16);
		int actor;
		
		int result = speed * time;
		int dwmax = Math.min(Math.abs(result), 0x10000);
		
		int next;
		int tempBase;
		int baseOffset;
		int factor;
		
		if(dir == 0) {
			tempBase = x >> 16;
			
			baseOffset = x;
			
			factor = x & 0xffff;
			
			if(result < 0) {
				// When the move crosses into the next tile, an occupied tile stops the object
				// subOffset inside its own tile. The exception is damage on with a first object
				// that has flag [6] equal to 1: that object is hit and passed. At the map edge the
				// object is held at the margin.
				if(factor <= subOffset || dwmax > factor) {
					if(tempBase < 1) {
						next = subOffset;
					} else {
						wallTile--;
						
						if(TileMap.isOccupied(wallTile)) {
							if(!damage || (actor = TileMap.firstObjectAt(wallTile)) == -1 
								|| smObjectType[smObject[actor].type][6] != 1) {
								next = baseOffset & 0xffff0000 | subOffset;
							} else {
								damageObject(actor, smGunInfo[11], 0);
								
								next = baseOffset - dwmax;
							}
						} else next = baseOffset - dwmax;
					 }
				} else next = baseOffset - dwmax;
				
			} else if(factor >= dy2 || dwmax > (0xffff - factor)) {
				if(tempBase >= TileMap.width - 1) {
					next = baseOffset & 0xffff0000 | dy2;
				} else {
					wallTile++;
					
					if(TileMap.isOccupied(wallTile)) {
						if(!damage || (actor = TileMap.firstObjectAt(wallTile)) == -1
							|| smObjectType[smObject[actor].type][6] != 1) {
							next = baseOffset & 0xffff0000 | dy2;
						} else {
							damageObject(actor, smGunInfo[11], 0);
							
							next = baseOffset + dwmax;
						}
					} else next = baseOffset + dwmax;
				 }
			} else next = baseOffset + dwmax;
			
			ob.posX = next;
			
			// keep the object off the walls above and below
			if(subOffset != 0) {
				tempBase = ob.posY >> 16;
				wallTile = (next >> 16) + tempBase * TileMap.width;
				
				if((ob.posY & 0xffff) < subOffset && tempBase >= 1 && TileMap.isOccupied(wallTile - TileMap.width)) {
					ob.posY = ob.posY & 0xffff0000 | subOffset;
				} else if((ob.posY & 0xffff) > dy2 && tempBase < TileMap.height - 1
				&& TileMap.isOccupied(wallTile + TileMap.width)) {
						ob.posY = ob.posY & 0xffff0000 | dy2;
				}
			}
		} else {
			tempBase = y >> 16;
			
			baseOffset = y;
			
			factor = y & 0xffff;
			
			if(result < 0) {
				if(factor <= subOffset || dwmax > factor) {
					if(tempBase < 1) {
						next = subOffset;
					} else {
						if(TileMap.isOccupied(wallTile - TileMap.width)) {
							if(!damage || (actor = TileMap.firstObjectAt(wallTile - TileMap.width)) == -1
							|| smObjectType[smObject[actor].type][6] != 1) {
								next = baseOffset & 0xffff0000 | subOffset;
							} else {
								damageObject(actor, smGunInfo[11], 0);
								
								next = baseOffset - dwmax;
							}
						} else next = baseOffset - dwmax;
					}
					
				} else {
					next = baseOffset - dwmax;
				}
			} else if(factor >= dy2 || dwmax > (0xffff - factor)) {
				if(tempBase >= TileMap.height - 1) {
					next = baseOffset & 0xffff0000 | dy2;
				} else {
					if(TileMap.isOccupied(wallTile + TileMap.width)) {
						if(!damage || (actor = TileMap.firstObjectAt(wallTile + TileMap.width)) == -1
							|| smObjectType[smObject[actor].type][6] != 1) {
							next = baseOffset & 0xffff0000 | dy2;
						} else {
							damageObject(actor, smGunInfo[11], 0);
							
							next = baseOffset + dwmax;
						}
					} else next = baseOffset + dwmax;
				}
				
			} else next = baseOffset + dwmax;
			
			ob.posY = next;
			
			// keep the object off the walls left and right
			if(subOffset != 0) {
				tempBase = ob.posX >> 16;
				wallTile = tempBase + (next >> 16) * TileMap.width;
				
				if((ob.posX & 0xffff) < subOffset && tempBase >= 1 && TileMap.isOccupied(wallTile - 1)) {
					ob.posX = ob.posX & 0xffff0000 | subOffset;
				} else if((ob.posX & 0xffff) > dy2 && tempBase < TileMap.width - 1
				&& TileMap.isOccupied(wallTile + 1)) {
					ob.posX = ob.posX & 0xffff0000 | dy2;
				}
			}
		}
		
		// time used up by the distance actually moved
		return dwmax * time / Math.abs(result);
	}

	private static final void updateObjects2(int h) {
		GameObject e;
		
		for(int i2 = objectCount; --i2 >= 0; ) {
			byte i = _stack_id[i2];
			
			if((e = smObject[i]).health <= 0) {
				if(e.visible && i != 0) {
					TileMap.removeObject(i);
					
					triggerActionsForObject(i);
					
					removeId(i);
					
					if(e.type == 7) {
						levelStep = 1;
						continue;
					}
					
					if(e.type == 8) {
						// Removes every type-77 object among the first 256 slots from the map.
						for(int i3 = 256; --i3 >= 0; ) {
							if(smObject[i3] != null && smObject[i3].type == 77)
								TileMap.removeObject(i3);
						}
						
						setViewAngle(0);
					}
				}
				continue;
			}
			
			// Objects outside the view range are skipped, and their timers do not run.
			if(!withinRange(e.posX - cameraX,
				e.posY - cameraY, lastGameState)) {
				continue;
			}
			
			int kz = 0;
			
			e.timer -= h;
			
			// States 2 and 4 move at the type's speed, halved for non-players with params[4] equal
			// to 0. State 3 moves at 100 until its timer expires.
			if(e.state != 2 && e.state != 4) {
				if(e.state == 3) {
					kz = 100;
					
					if(e.timer < 0) {
						e.state = 1;
					}
				}
			} else {
				kz = smObjectType[e.type][4];
				
				if (i != 0 && e.params[4] == 0) kz >>= 1;
			}
			
			if(e.state == 1 && i != 0) {
				if((e.timer < 0) && (e.params[3] == 0 ||
					(smObjectType[e.type][16] & 2) != 0)) {
					chooseChaseDirection(e);
					moveObject(i);
				}
			} else if(kz != 0) {
				int stepY = 0;
				int stepX = 0;
				
				int k2 = e.cell;
				int direction;
				
				// 0 moves up, 2 right and 4 down. Any other value moves left, with 5 adding down
				// and 7 adding up.
				if((direction = e.params[8]) == 0) {
					stepY = -kz;
				} else if(direction == 1) {
					stepX = kz;
					stepY = -kz;
				} else if(direction == 2) {
					stepX = kz;
				} else if(direction == 3) {
					stepX = kz;
					stepY = kz;
				} else if(direction == 4) {
					stepY = kz;
				} else {
					 stepX = -kz;
					 if(direction == 5) {
					 	stepY = kz;
					 } else if(direction == 7) {
					 	stepY = -kz;
					 }
				}
				
				// first pass moves along y, second along x
				outer:for(int i7 = 2; --i7 >= 0; ) {
					if(stepY != 0) {
						int i3 = h;
						do {
							i3 -= slideObject(e, stepY, i3, i7, 0x6666, false);
							
							int k;
							// On entering a new cell, NPCs re-path, and movement for this frame
							// stops if the direction is kept or the object idles. The player picks
							// up items and checks zones instead.
							if((k = (e.posY >> 16) * TileMap.width + (e.posX >> 16)) != k2) {
								k2 = k;
								if (i != 0) {
									if(e.state != 3 && (moveObject(i) || e.state == 1)) {
										break outer;
									}
								} else {
									collectItemsAt(k);
									checkZoneTrigger(false);
								}
							}
						} while(i3 > 0);
					}

                    stepY = stepX;
				}
				
				TileMap.placeObject(i);
			}
			if(e.timer < 0) {
				e.timer = 1000;
			}
			
		}
	}

	private static final boolean checkZoneTrigger(boolean trigElem) {
		int ox = smObject[0].posX >> 16;
		int oy = smObject[0].posY >> 16;
		int oldSlamY = chainCount;
		byte [] list;
		
		chainCount = -1;
		for(int l = animationIndex; --l >= 0; ) { 
			list = animationData[l];
			
			// Zone bytes are x, y, width, height, trigger id, object id (255 for none) and kind.
			if(ox >= list[0] && oy >= list[1] && ox < list[0] + list[2]
				&& oy < list[1] + list[3]) {
				if(list[6] == 0 || trigElem) {
					runActionsForTrigger(list[4]);
					
					// move the zone out of reach so it fires only once
					list[0] = 0x7f;
				}
				
				// Kind 1 zones highlight their object with looping animation 1 and return at once,
				// so later zones and the reset below are skipped. With trigElem, animation 2 plays
				// once and the highlight is cleared.
				if(list[6] == 1) {
					byte slotSX = list[5];
					
					if((slotSX & 0xff) != 255 && smObject[0x0].params[3] == 0) {
						chainCount = findObjectIndex(slotSX);
						
						GameObject target = smObject[chainCount];
						
						int m = 1;
						
						boolean k = true;
						
						if(trigElem) {
							m = 2;
							k = false;
							chainCount = -1;
						}
						
						if(target.animation != m) {
							target.setAnimation(m, k);
						}
					}
					
					return true;
				}
			}
		}
		
		// chainCount is always -1 here, so this resets any previously highlighted object.
		if(oldSlamY != chainCount) {
			smObject[oldSlamY].setAnimation(0, true);
		}
		
		return false;
	}

	
	private static final void nextScriptCommand() {
		runActionsForTrigger(vwrField[vwrOffset++]);
		
		// The array is dropped after its last byte, so it must be checked for null before the next
		// call.
		if(vwrOffset == vwrField.length) {
			vwrField = null;
		}
	}
}
