import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;

public class DCWasabi extends DChocMIDlet {
    private static short[] sinTable;  // sin table for 256 angles
    private static GameObject[] activeObjects;
    
    private static Image[] effectImages;
    private static Image[] attackFrames;
    private static Image[] levelSprites;
    
    private static int cameraX, cameraY;
    
    private static int objectCount;    // number of active objects

    // type tables
    public static short[][] smObjectType;
    public static short[][] smGunInfo; 
    
    public static int smPlayerTarget; // index in smObject for current target
    public static int smCinematicBorderTime;

    public static GameObject[] smObject;

    public static int smCurrentSong;
    
    private static boolean gameOver;
    private static boolean actionActive;
    
    private static int cinematicIndex2;
    private static int cinematicStep;
     
    private static int animationIndex;
    private static int attackWindow;
    private static int guardTimer;

    private static byte[] missionOrder = new byte[] {
            7, 8, 9,
            6, 5, 4,
            1, 2, 3
    };

    private static Image[][] frameCache;
    
    private static short[][][] shortTables;
    
    // active game objects
    private static byte[] activeObjectIds;
    
    private static final int[] animationFrames = new int[] {
            170,178,
            163,171,
            164,172,
            165,173,
            166,174,
            167,175,
            168,176,
            169,177,
            5, 6, 214, 215
    };

    private static byte[] animData;
    
    private static byte[] pathCells;
    
    private static byte[] collectedItems;
    
    private static byte[] cellFlags;
    
    private static int chainTimer;
    
    private static int ammoCounter;
    
    private static int menuIndex;
    private static int menuPage, blinkTimer;
    
    private static Image[] hintImages;
    private static String[] labels;
    private static String[] menuLabels;
    
    private static int cellFracX;
    private static int cellFracY;
    
    private static int cellCountX;
    private static int cellCountY;
    
    private static int comboMeter;
    private static int bonusTimer;
    private static int bonusTotal;
    private static int cash;
    private static int barValue;
    private static int exitReached;
    private static int lookupIndex;

    private static int currentWaypoint;
    
    private static int hitboxY;
    
    private static int[][] hudLayout;

    private static int[] levelIds;

    private static int[] cosData;
    
    private static byte[][] animationData;

    private static byte[][] actionTable;
    
    private static byte[][] actionQueue;

    private static int[] levelMap;
    
    private static int lastGameState;
    private static int flashLimit;

    /**
     * 
     * @param elapsed
     */
    private static final void updateObjects3(int elapsed) {
        int dist = Integer.MAX_VALUE;
        GameObject ob, objPlayer;
        int[] as;
        short flags, gun;
        int saveAction, ps, ps2;
        
        objPlayer = smObject[0];
        ps = objPlayer.x;
        ps2 = objPlayer.y;
        
        // iterate all objects
        for (int i = objectCount; --i > 0;) {
            byte obIndex = activeObjectIds[i];
            ob = smObject[obIndex];
            
            flags = smObjectType[ob.type][16];
            // objects flagged 0x40 are updated even when out of range
            if ((flags & 0x40) == 0) {
                // Objects whose offset from the camera reaches lastGameState on either axis skip
                // everything, including ob.update.
                if (!withinRange(ob.x - cameraX, ob.y - cameraY, lastGameState)) {
                    continue; 
                }
            }

            as = ob.state;

            if (ob.health > 0) {
                gun = smObjectType[ob.type][7];
                
                // The default firing flag stays on only while the fire timer as[6] is negative,
                // that is, counting toward the next shot. Right after a shot, as[6] holds gun[0],
                // and the flag drops unless the checks below raise it again.
                saveAction = as[3];
                as[3] = 1;
                
                if (as[6] >= 0) {
                    as[3] = 0;
                }
                
                if (ob.mode != 3 && ob.mode != 4) {
                    if ((flags & 0x40) != 0) {
                        if (exitReached == 0) {
                            // ammoCounter is a single countdown that every 0x40 object decrements
                            // in each call. When it runs out, they fire toward smObject[0]. It
                            // stops while exitReached is nonzero.
                            ammoCounter -= elapsed;
                            if (ammoCounter <= 0) {
                                as[3] = 1;
                                as[7] = getDirection(ob.x, ob.y, objPlayer.x, objPlayer.y);
                            }
                            if (as[3] == 1) {
                                if (smGunInfo[gun][3] == 1) {
                                    objPlayer.state[0] = 1;
                                }
                            }
                        }
                    } 
                    else if (as[4] == 1 || canTarget(ob, objPlayer)) {
                        // Only objects already alerted (as[4]), or facing toward smObject[0],
                        // check line of sight.
                        if (isObjectLineClear(obIndex, 0)) {
                            if (as[4] == 0) {
                                alertNearby(obIndex);                            
                            }
                            dist = approxDistance(ps - ob.x, ps2 - ob.y);
                            if ((flags & 4) == 0) {
                                if (dist < guardTimer) {
                                    int dir2 = getDirection(ob.x, ob.y, objPlayer.x, objPlayer.y);
                                    as[3] = 1;
                                    if ((flags & 2) == 0) {
                                        // move
                                        ob.mode = 1;
                                        as[7] = dir2;
                                    } 
                                    else {
                                        if (saveAction == 0) { // was not firing before: face the player
                                            as[7] = dir2;
                                            chooseChaseDirection(ob);
                                        }
                                    }
                                }
                            } 
                            else {
                                // 98304 is 1.5 cells in 16.16 units. Flag-4 objects engage only
                                // within this reach, and they damage directly instead of firing.
                                if (dist <= 98304) {
                                    ob.mode = 1;
                                    as[3] = 1;
                                }
                            }
                        }
                    }
                }
                
                if (as[3] == 0) {
                    as[7] = as[8];
                } 
                else {
                    // if not already firing, reset the fire timer
                    if (saveAction == 0) {
                        // The countdown starts at -1, so the first shot comes once it passes
                        // smGunInfo[gun][7], which loadGameData stores negated.
                        as[6] = -1;
                    }
                }
                updateAnimation(ob);
                if (as[3] == 1) { // firing
                    
                    // update fire interval timer
                    as[6] -= elapsed;
                    // The shot fires when the countdown reaches the negative threshold, and the
                    // timer reloads with gun[0]. Both values were scaled by 10 at load.
                    if (as[6] <= smGunInfo[gun][7]) {
                        as[6] = smGunInfo[gun][0];
                        alertNearby(obIndex);
                        if ((flags & 4) == 0) {
                            fireWeapon(obIndex, 0, gun, 0);
                            // Guns 12 and 14 add two untargeted shots at ±8 angle units from the
                            // facing.
                            if (gun == 12 || gun == 14) {
                                fireWeapon(obIndex, -1, gun, 8);
                                fireWeapon(obIndex, -1, gun, -8);
                            }
                        } else {
                            if (dist <= 98304) {
                                damageObject(0, smGunInfo[gun], as[7]);
                            }
                        }
                        moveEnemyTowardPlayer(obIndex);
                    }
                    attackWindow = 3000;
                    objPlayer.state[3] = 1;
                }
            }
            
            // Types 1 to 4 in mode 1 skip their own update while counter is below 5.
            if ((ob.mode == 1) &&
                    (ob.type == 3 || ob.type == 4 || ob.type == 2 || ob.type == 1) && ob.counter < 5) {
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
            if (smObject[si].state[4] == 0) {
                // The range is a square of 5 cells on each axis, not a circle.
                if (withinRange(smObject[source].x - smObject[si].x, smObject[source].y - smObject[si].y, 65536*5)) {
                    smObject[si].state[4] = 1;
                }
            }
        }
    }
    
    /**
     * 
     */
    private static final void selectTarget() {
        int temp;
        GameObject ob, target;
        int dist, 
        // player x, player y
        px, py, 
        // saved player target
        savedTarget, prevSavedDirection, bestDistance, targetDistance;
        
        // smPlayerTarget stays -1 unless a target is chosen. The previous target is kept so it can
        // be favoured.
        savedTarget = smPlayerTarget;
        smPlayerTarget = -1;
        
        ob = smObject[0];
        if (ob.health > 0 && smCinematicBorderTime == 0) { // player is alive
            targetDistance = Integer.MAX_VALUE;
            bestDistance = guardTimer;
            prevSavedDirection = ob.state[7];
            px = ob.x;
            py = ob.y;
            // A second pass runs only when smObject[0] is in mode 2 and firing after the first
            // pass. It then searches with facing state[8], and the best values carry over from the
            // first pass.
            for (int pass = 2; --pass >= 0;) {
                for (int i = objectCount; --i > 0;) {
                    byte si = activeObjectIds[i];
                    target = smObject[si];
                    dist = approxDistance(target.x - px, target.y - py);
                    if (dist < guardTimer && target.health > 0) {
                        if (si == savedTarget) { // give the current target an advantage
                            // 1<<17 is a two-cell bonus, which keeps the target from flickering
                            // between near-equal candidates.
                            dist -= (1<<17);
                        }
                        // A lower type column 9 wins. On a tie, the smaller distance wins.
                        // Untargetable or blocked objects are skipped.
                        if ((temp = smObjectType[target.type][9]) >= targetDistance && 
                                (dist >= bestDistance || temp > targetDistance)
                                || !canTarget(ob, target)
                                || !isObjectLineClear(0, si)) {
                            continue;
                        }
                        bestDistance = dist;
                        targetDistance = temp;
                        smPlayerTarget = si;
                    }
                }
                
                if (targetDistance < Integer.MAX_VALUE) {
                    ob.state[3] = 1;
                }
                if (ob.mode != 2 || ob.state[3] != 1) {
                    break;
                }
                ob.state[7] = ob.state[8];
            }
            // The search faced temporary directions, so the facing is restored before any new aim.
            ob.state[7] = prevSavedDirection;
            if (smPlayerTarget != -1) {
                ob.state[7] = getDirection(px, py, smObject[smPlayerTarget].x, smObject[smPlayerTarget].y);
                attackWindow = 3000;
                return;
            }
            if (savedTarget != -1) {
                ob.state[7] = ob.state[8];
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
        int xp, yp, x, l;
        // start is a cell index, row·width + column. yp is the row's first cell.
        x = start % Level.width;
        yp = start-x;
        
        while (true) {
            xp = Level.maxObjectWidth;
            while (--xp >= 0) {
                if (x+xp >= Level.width) continue;
                l = Level.objectAt((x+xp)+yp);
                if (l == -1) {
                    return;
                }
                if (l != -1) {
                    // An object covers this column when its type column 2 exceeds the offset xp.
                    if (smObjectType[smObject[l].type][2]>xp) {
                        damageObject(l, gun, -1);
                        return;
                    }
                }
            }
            yp += Level.width;
        }
    }
    
    /**
     * 
     * @param literal
     * @param target
     * @param type
     * @param angleOffset
     */
    private static final void fireWeapon(int literal, int target, int type, int angleOffset) {
        GameObject a, t;
        a = smObject[literal];
        t = null;
        short[] gun;
        int x1, y1;
        int x2, y2;
        x1 = a.x;
        y1 = a.y;
        
        if (target != -1) {
            t = smObject[target];
            x2 = t.x;
            y2 = t.y;
        } else {
            // Each of the 8 directions spans 32 of the 256 angle units. An offset of ±8 turns the
            // shot by ±11.25 degrees.
            int angle = angleOffset + (a.state[7] << 5);
            int dist = -guardTimer >> 8;
            // With a sine of 16384, (guardTimer>>8)·1024>>2 equals guardTimer, so the aim point
            // lies one guardTimer away. y takes the minus sign, so angle 0 points up, like
            // direction 0.
            x2 = x1 + (-dist * (getSin(angle) >> 4) >> 2);
            y2 = y1 + (dist * (getCos(angle) >> 4) >> 2);
        }
        gun = smGunInfo[type];
        
        if (gun[3] == 0) {
            // instant damage weapons: trace a line through the map cells
            int startX = a.x >> 16;
            int startY = a.y >> 16;
            // Type 4 fires along an axis only. Clearing bit 0 turns the diagonals 1, 3, 5 and 7
            // into 0, 2, 4 and 6.
            if (a.type == 4) {
                target = -1;
                int facing;
                if ((facing = a.state[7] & ~1) == 0) {
                    x2 = a.x;
                    y2 -= guardTimer;
                } else if (facing == 4) {
                    x2 = a.x;
                    y2 += guardTimer;
                } else if (facing == 2) {
                    x2 += guardTimer;
                    y2 = a.y;
                } else {
                    x2 -= guardTimer;
                    y2 = a.y;
                }
            } else if (a.type == 7) {
                // Type 7 keeps the shot in its own column.
                target = -1;
                x2 = a.x;
            }
            int endX = x2 >> 16;
            int endY = y2 >> 16;

            // damage fudge either 0, -1 or 1
            int fudge = 0;
            int inaccuracy = gun[2];
            if (literal == 0) {
                // For smObject[0], inaccuracy scales with the shot length relative to guardTimer.
                // At guardTimer distance it keeps its table value.
                inaccuracy = inaccuracy * approxDistance(x2 - a.x, y2 - a.y) / guardTimer;
            } else if (target != -1 && t.mode == 2) {
                // Shots at a target in mode 2 get 35% more inaccuracy, capped at 127. Against the
                // 0..127 roll below, this leaves at least a 1 in 128 chance to hit.
                inaccuracy = Math.min(127, inaccuracy + 35 * inaccuracy / 100);
            }
            int rnd;
            if (((rnd = Level.nextRandom()) & 0x7f) < inaccuracy) {
                // (rnd & 2) - 1 is either -1 or +1, so a miss shifts the end cell by one on each
                // axis.
                fudge = (rnd & 2) - 1;
                endX += fudge;
                endY += (Level.nextRandom() & 2) - 1;
            }
            // The low 16 bits of the same roll become the sub-cell position of the hit point.
            int frac = rnd & 0xffff;
            int lastObjOnLine = -1;

            // cell steps along the minor and the major axis of the line
            int minorStep = 1;
            int rowStep = Level.width;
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
                // A missed shot runs for at least guardTimer>>16 cells, so it can carry past the
                // aimed cell.
                length = Math.max(length, guardTimer >> 16);
            }

            // current map offset
            int mo;
            int prevCell = mo = a.cell;
            int hitX = endX << 16 | frac;
            int hitY = endY << 16 | frac;
            int wallHit = 0;
            int h = 0;
            trace:
            while (true) {
                impact: {
                    if (h <= length) {
                        lastObjOnLine = Level.objectAt(mo);
                        passThrough: {
                            if (Level.isSolid(mo)) {
                                if (lastObjOnLine != -1) {
                                    // Objects with type column 10 set to 1 take damage inside a
                                    // solid cell, and the shot continues.
                                    if (smObjectType[smObject[lastObjOnLine].type][10] == 1) {
                                        damageObject(lastObjOnLine, gun, a.state[7]);
                                        break passThrough;
                                    }
                                    // A partial wall in the first cell past the shooter does not
                                    // stop the shot.
                                    if (h == 1 && !Level.isFullWall(mo)) {
                                        break passThrough;
                                    }
                                } else if (!Level.isCleared(mo, 0)) {
                                    shootRay(mo, gun);
                                }
                                // stop at the edge of the wall cell facing the previous cell
                                int prevRow = prevCell / Level.width;
                                int prevCol = prevCell - prevRow * Level.width;
                                int wallRow = mo / Level.width;
                                int colDelta = mo - wallRow * Level.width - prevCol;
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
                            for (; lastObjOnLine != -1; lastObjOnLine = other.next) {
                                other = smObject[lastObjOnLine];
                                // Only objects with type column 6 set to 1 stop a shot, and never
                                // the shooter itself.
                                if (lastObjOnLine != literal && smObjectType[other.type][6] == 1) {
                                    // In the last cell of an unmissed aimed shot, damage goes to
                                    // the intended target, even when another object in that cell
                                    // comes first in the chain.
                                    if (h == length && fudge == 0 && target != -1) {
                                        lastObjOnLine = target;
                                    }
                                    hitX = other.x;
                                    hitY = other.y;
                                    break impact;
                                }
                            }
                        }
                        int fromCell = mo;
                        if ((error += minor) >= major) {
                            error -= major;
                            mo += minorStep;
                        }
                        int row = (mo += majorStep) / Level.width;
                        int col = mo - row * Level.width;
                        int fromCol = fromCell % Level.width;
                        // A column jump of more than one cell means the step wrapped across a row
                        // edge. Together with the row bounds, this detects leaving the map.
                        if (mo >= 0 && row < Level.height && Math.abs(fromCol - col) <= 1) {
                            prevCell = mo - majorStep;
                            h++;
                            continue;
                        }
                        // left the map: stop at the center of the last cell
                        hitY = fromCell / Level.width << 16 | 0x8000;
                        hitX = fromCol << 16 | 0x8000;
                        break trace;
                    }
                }
                // A splash radius takes precedence over a single-object hit. An explosion is
                // spawned only when nothing was hit.
                if (gun[4] > 1) {
                    splashDamage(hitX >> 16, hitY >> 16, gun, literal);
                } else if (lastObjOnLine != -1) {
                    damageObject(lastObjOnLine, gun, a.state[7]);
                } else if (wallHit == 0) {
                    spawnExplosion(hitX, hitY, 4);
                }
                break;
            }
            spawnSplashNearby(literal, hitX, hitY);
        } else { // launched weapon 
            spawnProjectile(literal, ((x2&~16)|32768), ((y2&~16)|32768), type);
        }
    }
    
    /**
     * 
     * @param cx
     * @param cy
     * @param gun
     * @param literal
     */
    private static final void splashDamage(int cx, int cy, short[] gun, int literal) {

        int h;
        int xe, x, l, o;
        
        int yp;
        
        // The splash radius is gun[4]-1 cells. h is reused as scratch in the loop, so the bounds
        // and r² are taken first.
        x = cx-(h=gun[4]-1);
        
        int maxX = cx + h, maxY = cy+h;
        
        xe = h*h;
        
        int xp;
        int dx;
        for (yp = cy-h; yp <= maxY; yp++) {
            dx = yp-cy;
            dx = dx*dx;
            for (xp = x; xp <= maxX; xp++) {
                h = xp-cx;
                h = h*h;
                // The circle is tested as dx²+dy² ≤ r². With r=2, that covers 13 cells. Only cells
                // with a clear line from the centre count.
                if ((h+dx) <= xe &&
                        (Level.isInside(xp, yp)) &&
                        (isLineClear(cx, cy, xp, yp))) {
                    l = Level.objectAt(o = (yp*Level.width)+xp);
                    if (l!=-1) {
                        do {
                            if (l != literal && smObjectType[smObject[l].type][6] == 1) {
                                damageObject(l, gun, getDirection(cx<<16, cy<<16, smObject[l].x, smObject[l].y));
                            }
                        } while ((l = smObject[l].next) != -1);
                    } else {
                        if (Level.isSolid(o) && !Level.isCleared(o, 0)) {
                            shootRay(o, gun);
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
    private static final void revealArea(int cx, int cy, int h) {

        int xe, x, o;
        
        int yp;
        
        // h is overwritten inside the loop, so every bound is fixed before it.
        x = cx-h;
        
        int minY = cy-(h);
        int maxX = cx+(h), maxY = cy+(h);
        
        xe = h*h;
        
        int xp;
        int dx;
        int px = smObject[0].x>>16;
        int py = smObject[0].y>>16;
        // Scrolling is held and the layer switched while cells are redrawn. Both are restored
        // afterwards in reverse order.
        Level.setScroll(px, py, false);
        if (Level.useAltTiles) {
            Level.setLayer(Level.graphics, 6);
        } else {
            Level.setLayer(Level.graphics, 10);
        }
        for (yp = minY; yp <= maxY; yp++) {
            dx = yp-cy;
            dx = dx*dx;
            for (xp = x; xp <= maxX; xp++) {
                h = xp-cx;
                h = h*h;
                if (((h+dx) <= xe) && (Level.isInside(xp, yp))) {
                    // Difficulty 3 damages each cell by 2 instead of 1.
                    Level.damageCell(o = xp+(yp*Level.width), Level.difficulty == 3 ? 2 : 1);
                    if (Level.isCleared(o, 0)) {
                        Level.redrawTiles(xp, yp, 1, 1, 1, 0);
                        Level.spawnDebris(xp, yp);
                    }
                }
            }
        }
        if (Level.useAltTiles) {
            Level.setLayer(Level.graphics, 5);
        } else {
            Level.setLayer(Level.graphics, 9);
        }
        Level.setScroll(px, py, true);
        Level.refresh();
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
        int dir = getDirection(a.x, a.y, b.x, b.y);
        // a can target b unless b lies in one of the three directions opposite a's facing. For
        // facing 0, directions 3, 4 and 5 are excluded.
        int sd = a.state[7]-3;
        if ((sd&7) != dir) {
            sd--;
            if ((sd&7) != dir) {
                sd--;
                if ((sd&7) != dir) {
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
        levelIds = new int[39];
        cosData = new int[64];
        int j;
        byte[] buffer;
        int i = 0;
        buffer = Engine.getResourceBytes(524338+50);

        int b;
        // Each record is a count byte followed by count big-endian ints. A count of zero, or a
        // negative signed byte, leaves the entry null and consumes no data.
        for (j = 0, i = 0; j < buffer.length;i++) {
            b = buffer[j++];
            if (b > 0) {
                hudLayout[i] = new int[b];
                for (int k = 0; k < (b << 2); k++) {
                    hudLayout[i][k>>2] |= ((int)buffer[j++]&255)<<(24-((k&3)<<3));
                }
            }
        }
        buffer = Engine.getResourceBytes(524338+51);
        i = 0;
        // This resource holds 39 big-endian ints for levelIds, then 64 for cosData, 412 bytes in
        // all.
        for (j = 0; j < (39*4); j++) {
            levelIds[j>>2] |= (buffer[i++]&255)<<(24-((j&3)<<3));
        }
        for (j = 0; j < (64*4); j++) {
            cosData[j>>2] |= (buffer[i++]&255)<<(24-((j&3)<<3));
        }
    }
    
    /**
     * 
     * @param targetAsUnsigned
     */
    private static final void setViewAngle(int targetAsUnsigned) {
        hitboxY = 0;
        cinematicStep = targetAsUnsigned;
        lookupIndex = distanceBetweenObjects(currentWaypoint, targetAsUnsigned);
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
        cellCountX = Level.width >> 2;
        if ((Level.width & 3) != 0) {
            cellCountX++;
        }
        cellCountY = Level.height >> 2;
        if ((Level.height & 3) != 0) {
            cellCountY++;
        }
        animData = new byte[cellCountX * cellCountY];
        pathCells = new byte[cellCountX * cellCountY];
        collectedItems = new byte[cellCountX * cellCountY];
        cellFlags = new byte[cellCountX * cellCountY];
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
            y -= ((x*402)>>14);
            x += ((y*402)>>14);
        }

        smCurrentSong = -1;
        
        gameOver = true;
        
        levelMap = new int[256];
        byte[] in = Engine.getResourceBytes(524321+71);
        for (int b = 0; b < (256<<2); b++) {
            levelMap[b>>2] |= (in[b]&255)<<(24-((b&3)<<3));
        }
        x = Engine.getScreenHeight();
        y = Engine.getScreenWidth() - 66;
        // Example: on a 176×208 screen, x=208 and y=110, so 110·120/100=132, and (132-26)<<15 /26
        // = 133592, about 2.04 cells. The result is capped at 468582.
        guardTimer = (Math.min(x, y)*(120)) / (100);
        guardTimer = (guardTimer-26)<<15;

        guardTimer /= 26;
        guardTimer = Math.min(guardTimer, 468582);

        // Example: with x=208, 208·11/10=228, and 228<<16 /26 = 574700.
        lastGameState = ((Math.max(x, y)*(10+1)) / 10) << 16;
        lastGameState /= 26;
    }
    
    public static final void loadLevel(DataInputStream is, int levelLooking) throws IOException {
        // loaded from resource file
        smObject = new GameObject[272+15];
        actionTable = new byte[8][];
        
        actionQueue = new byte[32][];
        
        animationData = new byte[16][];
        animationIndex = 0;
        
        cinematicIndex2 = -1;
        
        levelSprites = new Image[39];
        attackFrames = new Image[32];
        effectImages = new Image[32];
            
        Level.load(is, levelLooking, smObject, smObjectType, levelSprites, attackFrames, effectImages);

        objectCount = 0;
        
        activeObjectIds = new byte[256];
        
        shortTables = new short[(100+1)][][];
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
        animationData[animationIndex++] = data;
    }
    
}
