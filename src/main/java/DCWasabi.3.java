import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCWasabi extends DChocMIDlet {
    private static boolean sign2;
    private static short[] sinCache;
    private static GameObject mapSprite;
    private static GameObject[] missionMarkers;
    // Mission shown by each group of three markers on the map
    private static byte[] missionOrder = {7, 8, 9, 6, 5, 4, 1, 2, 3};
    public static int smCurrentMission;
    private static Image[][] fonts;
    private static String[][] missionTitles;
    private static String[][] missionBriefings;
    private static String[] hintTitle;
    private static String[][] textHelp;
    private static Image[] imgHint;
    private static String[] extraTitle;
    private static String[] extraText;
    private static int panelTarget;
    private static int panelCurrent;
    private static int panelSpeed;
    private static int panelSpeedDivisor = 100;
    private static int progressTarget;
    private static int progressShown;
    private static int hintScreen;
    private static int lPadEvent;
    private static int alf;
    public static GameObject[] smObject;
    public static short[][] smObjectType;
    public static short[][] smGunInfo;
    public static int smEffectTimer;
    private static int survivors;
    private static int unlockedMissions;
    private static byte[] missionRanks = new byte[10];
    private static GameObject[] rankIcons;
    private static int bottomBarMode;
    private static int bottomBarProgress;
    private static boolean bottomBarDirty;
    private static int impactDuration;
    private static int impactCount;
    private static int shakeTimer;
    private static boolean screenDirty;
    private static HudPainter bottomBar;
    private static GameObject[] bottomBarIcons;

    private static final void spawnExplosion(int posX, int posY, int action) {
        // Scans slots 286 down to 275 and takes the first free one. When all are busy, no
        // explosion is spawned.
        int slot = 287;
        while (--slot >= 275) {
            GameObject explosion;
            if ((explosion = smObject[slot]).state == 0) {
                explosion.state = 1;
                // -1 matches no tile, so the first tile is always treated as new.
                explosion.lastTile = -1;
                explosion.posX = posX;
                explosion.posY = posY;
                explosion.setAction(action, false);
                TileMap.refreshObject(slot);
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
                shot.shotParams[0] = dx * speed / distance;
                shot.shotParams[1] = dy * speed / distance;
                if (gun == 11 || gun == 12) {
                    // These shots fly out and come back
                    distance = (distance + 65536) << 1;
                }
                // The lifetime is kept twice. shotParams[3] stays fixed for the turn-back test and
                // the trail curve, while remaining counts down.
                int lifetime = distance / speed;
                shot.shotParams[3] = lifetime;
                shot.remaining = lifetime;
                shot.shotParams[2] = gun;
                shot.shotParams[4] = shooterIndex;
                shot.state = 2;
                shot.lastTile = -1;
                shot.posX = shooter.posX;
                shot.posY = shooter.posY;
                shot.trailOffset = 0;
                if (gun == 5) {
                    shot.setAction(0, true);
                } else if (gun != 6 && gun != 14) {
                    if (gun == 11) {
                        shot.setAction(2, false);
                    } else {
                        shot.setAction(3, true);
                    }
                } else {
                    shot.setAction(1, false);
                }
                TileMap.refreshObject(slot);
                return;
            }
        }
    }

    private static final void updateProjectiles(int step) {
        int slot = 275;
        while (--slot >= 267) {
            GameObject shot;
            if ((shot = smObject[slot]).state != 0) {
                // Layout of shotParams: [0] and [1] are the X and Y velocity, [2] the gun, [3] the
                // total lifetime and [4] the shooter's slot.
                int[] params = shot.shotParams;
                int lastTile = shot.lastTile;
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
                            int tile = tileY * TileMap.mapWidth + tileX;
                            // Hits are tested only when the shot enters a new tile, so an object
                            // is not hit again while the shot stays on its tile.
                            if (tile != lastTile) {
                                lastTile = tile;
                                int hit;
                                if ((hit = TileMap.findObjectAt(tile)) != -1) {
                                    // Non-returning shots stop only on objects whose type has
                                    // column 10 set to 1. Returning shots splash every object tile
                                    // they cross and keep flying.
                                    if (gun != 11 && gun != 12) {
                                        if (smObjectType[smObject[hit].typeIndex][10] == 1) {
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
                            impactDuration = 4000;
                            impactCount++;
                            GameObject shooter = smObject[params[4]];
                            // On every second impact, the duration is shortened while the
                            // shooter's health is at or below half of column 5 of its type, read
                            // as unsigned 16-bit. The same rule is repeated for guns 11 and 12.
                            if ((impactCount & 1) == 0 && shooter.health <= (smObjectType[shooter.typeIndex][5] & 0xffff) >> 1) {
                                impactDuration = 1000;
                            }
                        }
                    } else if (gun == 11) {
                        impactDuration = 2000;
                        impactCount++;
                        GameObject shooter = smObject[params[4]];
                        if ((impactCount & 1) == 0 && shooter.health <= (smObjectType[shooter.typeIndex][5] & 0xffff) >> 1) {
                            impactDuration = 500;
                        }
                    } else if (gun == 12) {
                        impactDuration = 3000;
                        impactCount++;
                        GameObject shooter = smObject[params[4]];
                        if ((impactCount & 1) == 0 && shooter.health <= (smObjectType[shooter.typeIndex][5] & 0xffff) >> 1) {
                            impactDuration = 750;
                        }
                    }
                    TileMap.removeObject(slot);
                } else {
                    if (params[2] == 5) {
                        shot.trailOffset = computeTrailOffset(shot);
                    }
                    TileMap.refreshObject(slot);
                }
            }
        }
    }

    private static final int computeTrailOffset(GameObject shot) {
        // Only called while remaining > 0, and remaining never exceeds lifetime, so the divisions
        // are by a positive number.
        int lifetime = shot.shotParams[3];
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
        int barHeight = bottomBar.barHeight;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        int top;
        if (bottomBarMode == 5) {
            // Progress runs from 0 to 400. Mode 5 rises from the bottom edge, so barHeight 40 at
            // progress 200 puts top at screenHeight - 20. Other modes grow sideways, mode 0 from
            // the right edge.
            top = screenHeight - barHeight * bottomBarProgress / 400;
            graphics.fillRect(0, top, screenWidth, screenHeight - top);
        } else {
            top = screenHeight - barHeight;
            width = screenWidth * bottomBarProgress / 400;
            if (bottomBarMode == 0) {
                x = screenWidth - width;
            }
            graphics.fillRect(x, top, width, barHeight);
        }
        graphics.setColor(0);
        graphics.fillRect(x, top, width, 1);
        graphics.setColor(16067668);
        if (bottomBarMode == 4) {
            graphics.setColor(6011944);
        }
        graphics.fillRect(x, top + 3, width, 2);
        // The icon follows the leading edge of the bar; modes 4 and 5 have none.
        if (bottomBarMode != 5 && bottomBarMode != 4) {
            if (bottomBarMode == 0) {
                bottomBarIcons[bottomBarMode].draw(graphics, x + screenWidth, top);
            } else {
                bottomBarIcons[bottomBarMode].draw(graphics, width - screenWidth, top);
            }
        }
        bottomBarDirty = true;
        // The bar's own contents are drawn only once progress reaches 400.
        if (bottomBarProgress == 400) {
            bottomBar.draw(graphics, x, top);
            bottomBarDirty = false;
        }
        screenDirty = true;
        bottomBarDirty = true;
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
        if (hintScreen != 0) {
            title = hintTitle;
            // Hint screens 1 to 3 pair textHelp[n - 1] with imgHint[n]. Any other non-zero value
            // shows the extra title and text.
            if (hintScreen == 1) {
                body = textHelp[0];
                image = imgHint[1];
            } else if (hintScreen == 2) {
                body = textHelp[1];
                image = imgHint[2];
            } else if (hintScreen == 3) {
                body = textHelp[2];
                image = imgHint[3];
            } else {
                title = extraTitle;
                body = extraText;
            }
        } else if (progressShown == progressTarget && isMissionCleared(smCurrentMission)) {
            body = missionBriefings[smCurrentMission];
            if (smCurrentMission != 8) {
                icon = rankIcons[missionRanks[smCurrentMission]];
            }
        }
        graphics.setFont(HudPainter.menuFont);
        int height = graphics.getFont().getHeight();
        int length = title.length;
        int headerHeight = (marginY << 2) + height * length + 4 * (length - 1);
        int iconHeight = 0;
        graphics.setColor(16777215);
        int mapBottom = (screenHeight >> 1) + mapSprite.getFrameData()[mapSprite.frameOffset + 1 + 2] - mapSprite.getTopY();
        graphics.fillRect(0, mapBottom, screenWidth, screenHeight - mapBottom);
        graphics.setColor(16714752);
        graphics.fillRect(0, headerHeight, screenWidth >> 1, mapBottom - headerHeight);
        drawGradient(graphics, screenWidth >> 1, headerHeight, screenWidth >> 1, mapBottom - headerHeight, 16714752, 16768285);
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
        graphics.setColor(16777215);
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
        mapSprite.draw(graphics, mapX, mapY);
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
                if (progressShown != progressTarget) {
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
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, panelBottom);
        int titleColor = 13565976;
        int titleHighlight = 15403299;
        if (!isMissionUnlocked(smCurrentMission)) {
            titleHighlight = 4408131;
            titleColor = 4408131;
        } else if (smCurrentMission == 8 || smCurrentMission == 9) {
            titleColor = 37120;
            titleHighlight = 6011944;
        }
        drawTitleBackground(graphics, titleColor, titleHighlight, headerHeight);
        graphics.setColor(4408131);
        HudPainter.fillBox(graphics, marginX, headerHeight, screenWidth - (marginX << 1), shownHeight - marginY);
        graphics.setColor(16777215);
        int line = title.length;
        while (--line >= 0) {
            graphics.drawString(title[line], screenWidth >> 1, (marginY << 1) + line * (height + 4), 17);
        }
        // Icon and body text wait until the panel has fully reached its target height.
        if (panelCurrent == panelTarget && body != null) {
            int textY = headerHeight + marginY;
            if (icon != null) {
                icon.draw(graphics, screenWidth >> 1, textY + (iconHeight >> 1));
                textY += iconHeight;
            } else if (image != null) {
                graphics.drawImage(image, screenWidth >> 1, textY, 17);
                textY += iconHeight;
            }
            int bodyLine = body.length;
            while (--bodyLine >= 0) {
                graphics.drawString(body[bodyLine], screenWidth >> 1, textY + bodyLine * (height + 4), 17);
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, panelBottom, screenWidth, 1);
        // 200 progress units make one percent. The shown figure counts up as progressShown nears
        // progressTarget; target 2000 and shown 1000 take 10 - 5 = 5 off the completion percent.
        int percent = getCompletionPercent() - progressTarget / 200 + progressShown / 200;
        String percentText = new StringBuffer().append(percent).append("%").toString();
        // The bar is 110/240 of the screen width, but never narrower than the text "100%".
        int barWidth = Math.max(110 * screenWidth / 240, graphics.getFont().stringWidth("100%"));
        int barY = panelBottom + (marginY << 1);
        int barX = screenWidth - marginX - barWidth;
        int barHeight = height + (marginY << 1);
        HudPainter.fillBox(graphics, barX - 2, barY - 2, barWidth + 4, barHeight + 4);
        graphics.setColor(16777215);
        HudPainter.fillBox(graphics, barX - 1, barY - 1, barWidth + 2, barHeight + 2);
        graphics.setColor(4408131);
        HudPainter.fillBox(graphics, barX, barY, barWidth, barHeight);
        int filledWidth = percent * barWidth / 100;
        // The clip limits the fill and its shine strip to the completed part of the bar.
        graphics.setClip(barX, barY, filledWidth, barHeight);
        int fillColor = 13565976;
        int shineColor = 15403299;
        // Blink while the progress is still counting
        if (progressShown != progressTarget && (smEffectTimer >> 8 & 1) == 1) {
            fillColor = 16760832;
            shineColor = 16768768;
        }
        graphics.setColor(fillColor);
        HudPainter.fillBox(graphics, barX, barY, filledWidth, barHeight);
        graphics.setColor(shineColor);
        HudPainter.fillBox(graphics, barX + 1, barY + 1, filledWidth - 2, barHeight >> 1);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        int textX = barX + (barWidth >> 1);
        int textY = barY + (barHeight - height >> 1);
        // Black copies at four diagonal offsets outline the white text. Anchor 17 is
        // Graphics.HCENTER | Graphics.TOP.
        graphics.drawString(percentText, textX - 1, textY - 1, 17);
        graphics.drawString(percentText, textX + 1, textY - 1, 17);
        graphics.drawString(percentText, textX - 1, textY + 1, 17);
        graphics.drawString(percentText, textX + 1, textY + 1, 17);
        graphics.setColor(16777215);
        graphics.drawString(percentText, textX, textY, 17);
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
        if (mission > unlockedMissions && mission != 8 && (mission != 9 || missionRanks[8] < 20)) {
            return false;
        }
        return true;
    }

    private static final boolean isMissionCleared(int mission) {
        // Missions below unlockedMissions count as cleared, and mission 8 always does.
        if (mission >= unlockedMissions && mission != 8) {
            return false;
        }
        return true;
    }
}
