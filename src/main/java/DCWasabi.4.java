import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DCWasabi extends DChocMIDlet {
   private static GameObject hudCompass;
   private static GameObject[] activeObjects;
   public static int smCurrentMission;
   private static String[][] briefingTexts;
   private static int barValue;
   private static int barSpeed;
   private static int menuIndex;
   private static int cinematicIndex2;
   private static int lastGameState;
   public static GameObject[] smObject;
   public static short[][] smObjectType;
   public static short[][] smGunInfo;
   private static byte[] activeObjectIds;
   private static byte[] animData;
   private static byte[] pathCells;
   private static byte[] collectedItems;
   private static Image titleImage;
   private static GameObject bossObject;
   private static GameObject fadeEffect;
   private static Image emblemImage;
   private static int[] spawnXs;
   private static int[] spawnYs;
   public static int smEffectTimer;
   private static int levelStep;
   private static int menuPage;
   private static String[] menuButtonNames;
   private static String[][] menuTextTable;
   private static int loadState;
   public static int smGameState = -1;
   private static int lastState;
   public static int smCurrentLevel;
   public static int smNextLevel;
   private static int storyTimer;
   private static int cash;
   public static int smCinematicBorderTime;
   private static short[][] effectSlots;
   private static int activeEffects;
   private static boolean needsRedraw;
   private static int lookupIndex;
   private static int cameraX;
   private static int cameraY;
   private static int[] cameraOffset;
   private static int bonusTimer2;
   public static int smPlayerTarget;
   public static GameObject[] smMiscGraphics;
   private static boolean borderDrawn;
   private static int currentMenu;
   private static int loadSlot;
   private static int checksum;
   private static boolean fullIntro = true;
   private static boolean paused;
   private static HudPainter menuScreen;
   private static boolean menuDrawn = false;
   public static MenuScreen gameEngine;


   /**
    * State 1 or a pause shows the loading bar. States 0 and 5 draw the map with overlays, and the
    * rest draw intro and menu screens. The clip is reset at the end in every case.
    */
   public final void doDraw(Graphics var_g) {
      int var_w = GameCanvas.getScreenWidth();
      int var_h = GameCanvas.getScreenHeight();
      int var_screenType = smGameState;
      if(smGameState != 1 && !paused) {
         if(var_screenType != 0 && var_screenType != 5) {
            if(var_screenType == 6) {
               drawMissionHud(var_g);
            } else if(var_screenType == 3) {
               // title intro, played in timed phases
               var_g.setColor(16777215);
               var_g.fillRect(0, 0, var_w, var_h);
               int var_introPart = 6;
               int var_time;
               // After 7500 ms var_introPart stays 6, so only the white fill is drawn.
               if((var_time = smEffectTimer) < 500) {
                  var_introPart = 0;
               } else if(var_time < 3500) {
                  var_introPart = 1;
               } else if(var_time < 4000) {
                  var_introPart = 2;
               } else if(var_time < 5000) {
                  var_introPart = 3;
               } else if(var_time < 6500) {
                  var_introPart = 4;
               } else if(var_time < 7000) {
                  var_introPart = 5;
               } else if(var_time < 7500) {
                  var_introPart = 6;
               }

               switch(var_introPart) {
               case 0:
                  // The factor is 16.16: time 250 gives 32768, half the band.
                  drawIntroBackground(var_g, 0, (var_time << 16) / 500);
                  break;
               case 1: {
                  // Progress is a 15-bit fraction of the 3000 ms phase: time 2000 gives (1500 <<
                  // 15) / 3000 = 16384. Scale 16384 puts a sprite at the screen centre and 32768
                  // puts it one sprite width past the far edge. So the sprites rush in by progress
                  // 7000, drift to 20480 by 30500, then leave fast. Near 32767 the scale reaches
                  // about 39300, and every product here stays below 2^31.
                  int var_progress = (var_time - 500 << 15) / 3000;
                  drawIntroBackground(var_g, 1, 0);
                  int var_offset = 0;
                  int var_emblemScale = 0;
                  int var_maxOffsetRight = 0;
                  int var_maxOffsetLeft = 0;
                  int var_minOffsetRight = 0;
                  int var_bossWidth = bossObject.getWidth();
                  int var_flyW = fadeEffect.getWidth();
                  int var_minOffsetRight1 = 0;
                  int var_minOffsetLeft1 = 0;
                  int var_maxOffsetRight1 = 0;
                  int var_scale = 0;
                  if(var_progress > 5000) {
                     if(var_progress < 7000) {
                        var_scale = 16384 * (32768 * (var_progress - 5000) / 2000) >> 15;
                     } else if(var_progress < 30500) {
                        var_scale = 16384 + (4096 * (32768 * (var_progress - 7000) / 23500) >> 15);
                     } else if(var_progress < 32768) {
                        var_scale = 20480 + (18841 * (32768 * (var_progress - 30500) / 2268) >> 15);
                     } else {
                        var_scale = 32768;
                     }
                  }

                  // both sprites slide in from opposite screen edges
                  int var_fadeX = ((var_w + (var_flyW << 1)) * var_scale >> 15) - var_flyW;
                  int var_bossOffset = ((var_w + (var_bossWidth << 1)) * var_scale >> 15) - var_bossWidth;
                  fadeEffect.drawObject(var_g, var_fadeX, var_h >> 1);
                  bossObject.drawObject(var_g, var_w - var_bossOffset, var_h >> 1);
                  break;
               }
               case 2: {
                  int var_time2;
                  int var_i;
                  // Subtraction binds before the shift. The doubled 16-bit fraction is capped at
                  // 65535, so the band reaches full height after 250 of the phase's 500 ms.
                  if((var_i = (var_time2 = (var_time - 3500 << 16) / 500) << 1) > 65535) {
                     var_i = 65535;
                  }

                  drawIntroBackground(var_g, 2, var_i);
                  break;
               }
               case 3: {
                  int var_t = (var_time - 4000 << 15) / 1000;
                  drawIntroBackground(var_g, 3, var_t << 1);
                  int var_f;
                  // t is a 15-bit fraction of 1000 ms, and t*t >> 15 eases in. The clip window is
                  // emblemH tall starting at emblemH/2. At t near 32768 it spans h/4 to 3h/4.
                  int var_emblemH = (var_f = var_t * var_t >> 15) * (var_h >> 1) >> 15;
                  var_g.setClip(0, var_emblemH >> 1, var_w, var_emblemH);
                  // Anchor 20 is TOP|LEFT, so the centring is done by hand.
                  var_g.drawImage(emblemImage, (var_w >> 1) - (emblemImage.getWidth() >> 1), (var_h >> 1) - (emblemImage.getHeight() >> 1), 20);
                  // The clip must be restored here because later drawing in this frame would
                  // otherwise be cut off.
                  var_g.setClip(0, 0, var_w, var_h);
                  break;
               }
               case 4:
                  var_g.drawImage(emblemImage, (var_w >> 1) - (emblemImage.getWidth() >> 1), (var_h >> 1) - (emblemImage.getHeight() >> 1), 20);
                  break;
               case 5: {
                  int var_i1 = (var_time - 6500 << 16) / 500;
                  // The window height shrinks from h/2 to 0 over 500 ms.
                  int var_i2 = (65535 - var_i1) * (var_h >> 1) >> 16;
                  int var_minOffsetLeft2 = 0;
                  int var_maxOffsetRight2 = 0;
                  int var_minOffsetRight2 = 0;
                  int var_minOffsetLeft3 = 0;
                  int var_maxOffsetLeft2 = 0;
                  int var_emblemScale2 = 0;
                  int var_maxOffsetRight3 = 0;
                  int var_minOffsetRight3 = 0;
                  int var_maxOffsetLeft3 = 0;

                  for(int var_x1 = 0; var_x1 < 12; ++var_x1) {
                     int var_disc;
                     // The twelve 2 px stripes on each side fade from (255,153,153) at the window
                     // edge to white once disc reaches 8. The i1 >> 13 term adds up to 7 as the
                     // phase runs.
                     if((var_disc = Math.abs(var_x1 - 6) + (var_i1 >> 13)) > 8) {
                        var_disc = 8;
                     }

                     var_g.setColor((255 + (0 * var_disc >> 3) << 16) + (153 + (102 * var_disc >> 3) << 8) + (153 + (102 * var_disc >> 3)));
                     var_g.fillRect(0, (var_h >> 1) - (var_i2 >> 1) - var_x1 * 2, var_w, 2);
                     var_g.fillRect(0, (var_h >> 1) + (var_i2 >> 1) + var_x1 * 2, var_w, 2);
                  }

                  var_g.setClip(0, (var_h >> 1) - (var_i2 >> 1), var_w, var_i2);
                  var_g.drawImage(emblemImage, (var_w >> 1) - (emblemImage.getWidth() >> 1), (var_h >> 1) - (emblemImage.getHeight() >> 1), 20);
                  break;
               }
               default:
                  break;
               }
            } else {
               var_g.setColor(16777215);
               var_g.fillRect(0, 0, var_w, var_h);
               if(var_screenType == 2) {
                  if(currentMenu == 0) {
                     var_g.drawImage(titleImage, var_w >> 1, 26, 3);
                     drawIntroBackground(var_g, 4, 0);
                  }

                  // The panel sits at the bottom, moved down by checksum px.
                  menuScreen.paint(var_g, 0, var_h - menuScreen.height + checksum);
               } else if(var_screenType == 7) {
                  gameEngine.drawConfirm(var_g);
               } else if(var_screenType != 8) {
                  if(var_screenType == 15) {
                     gameEngine.drawPage(var_g);
                  } else if(var_screenType == 4) {
                     var_g.drawImage(GameObject.getImage(393273, 0), var_w >> 1, var_h >> 1, 3);
                  }
               }
            }
         } else {
            if((var_screenType == 0 || needsRedraw) && !menuDrawn) {
               int var_screenW = var_w;
               int var_screenH = var_h;
               // The map area is the screen less 66 px, and world drawing is shifted down 33 px to
               // match.
               var_screenH -= 66;
               // lookupIndex must be non-zero. An offset of 5 with width 176 and lookupIndex 10
               // moves the view 5*176*20/1000 = 17 px.
               int var_x = TileMap.toScreenX(cameraX, cameraY) + cameraOffset[0] * var_screenW * 20 / (100 * lookupIndex);
               int var_y = TileMap.toScreenY(cameraX, cameraY) + cameraOffset[1] * var_screenH * 20 / (100 * lookupIndex);
               if(bonusTimer2 > 0) {
                  // screen shake
                  int var_shakeOffset = 0;
                  // For a non-negative random value the jitter is -13..12 px.
                  var_x += TileMap.nextRandom() % 26 - 13;
                  var_y += TileMap.nextRandom() % 26 - 13;
               }

               TileMap.setViewPosition(var_x, var_y);
               if(smObject[0].kind == 5 && smCurrentLevel != 20) {
                  // animated background stripes behind the map
                  int var_mapW1 = TileMap.getMapWidth();
                  int var_mapH1 = TileMap.getMapHeight();
                  int var_multiplier = 0;
                  int var_randomOffset1 = 0;
                  int var_rr = 0;
                  int var_gr = 0;
                  int var_br = 0;
                  int var_ri = 0;
                  int var_gi = 0;
                  int var_bi = 0;
                  int var_yr = 0;
                  int var_xr = TileMap.toScreenX(smObject[0].posX, smObject[0].posY) - TileMap.getViewX();
                  int var_randomOffset2 = 0;
                  int var_startX1 = 16777215 - smEffectTimer >> 1;
                  int var_startY1 = 0;
                  int var_wave1 = 16777215 - smEffectTimer >> 0;
                  int var_wave2 = 16777215 - var_wave1 >> 2;

                  for(int var_x2 = 0; var_x2 < var_mapW1; var_x2 += 5) {
                     int var_dist;
                     int var_sinSum;
                     int var_intensity = (var_sinSum = getSin((var_dist = Math.abs(var_xr - var_x2)) * 9 + var_wave1) + getSin(var_dist * 4 + var_wave2)) * 5 >> 14;
                     int var_phase;
                     int var_n;
                     // The phase folds into a 0..256 level: n = 200 gives 128 - 200 = -72, doubled
                     // to -144, then 256 - 144 = 112.
                     if((var_n = (var_phase = (var_dist << 8) + var_startX1) % 255) > 128) {
                        var_n = 128 - var_n;
                     }

                     int var_level;
                     if((var_level = var_n << 1) < 0) {
                        var_level = 256 + var_level;
                     }

                     // Red runs 204..255, green 0..255 and blue 0..170. Only red and green get the
                     // wave intensity, so they are clamped.
                     int var_redBase = 204 + (51 * var_level >> 8);
                     int var_greenBase = 0 + (255 * var_level >> 8);
                     int var_blue = 0 + (170 * var_level >> 8);
                     int var_red = var_redBase + var_intensity;
                     int var_green = var_greenBase + var_intensity;
                     if(var_red > 255) {
                        var_red = 255;
                     } else if(var_red < 0) {
                        var_red = 0;
                     }

                     if(var_green > 255) {
                        var_green = 255;
                     } else if(var_green < 0) {
                        var_green = 0;
                     }

                     if(var_blue > 255) {
                        var_blue = 255;
                     } else if(var_blue < 0) {
                        var_blue = 0;
                     }

                     var_g.setColor(var_red << 16 | var_green << 8 | var_blue);
                     var_g.fillRect(var_x2, 33, 5, var_mapH1);
                  }
               }

               TileMap.drawMap(var_g);
               int var_targetX = 0;
               int var_targetY = 0;
               int var_rangeSq = 0;
               if(smPlayerTarget != -1) {
                  var_targetX = smObject[smPlayerTarget].posX >> 16;
                  var_targetY = smObject[smPlayerTarget].posY >> 16;
                  int var_range;
                  // The range is squared so whole-tile distances can be compared without a square
                  // root. Positions are 16.16 fixed point.
                  var_rangeSq = (var_range = smGunInfo[6][4] - 1) * var_range;
               }

               short[] var_visibleObjects = TileMap.getVisibleObjects();
               int var_viewX = TileMap.getViewX();
               int var_viewY = TileMap.getViewY();
               var_viewY -= 33;
               boolean var_cheat = smCurrentMission != 0;
               int var_i = TileMap.getVisibleCount();

               // Walks the visible list from its end back to its start.
               while(--var_i >= 0) {
                  short var_index = var_visibleObjects[var_i];
                  GameObject var_obj = smObject[var_index];
                  short[] var_objType;
                  if((var_objType = smObjectType[var_obj.typeIndex])[8] == 1) {
                     int var_showLabel = 0;
                     int var_drawX;
                     int var_drawY;
                     if(var_index != 0) {
                        int var_y1 = var_obj.posY;
                        int var_x1;
                        var_drawX = TileMap.toScreenX(var_x1 = var_obj.posX, var_y1) - var_viewX;
                        var_drawY = TileMap.toScreenY(var_x1, var_y1) - var_viewY;
                        if(var_objType[8] == 1) {
                           if(var_obj.health > 0) {
                              if(cash >= 5000) {
                                 // mark objects within gun range of the target
                                 int var_dy = var_targetY - (var_y1 >> 16);
                                 int var_dx;
                                 // This runs while drawing, so only objects in the visible list
                                 // get marked.
                                 if((var_dx = var_targetX - (var_x1 >> 16)) * var_dx + var_dy * var_dy <= var_rangeSq) {
                                    var_obj.flags[0] = 1;
                                 }
                              }

                              if(var_index == smPlayerTarget) {
                                 // Max health is read as an unsigned short. With health 50 of 100
                                 // the bar is 1 + 26 = 27 px, centred on a 52 px span.
                                 int var_healthBarW = 1 + 52 * var_obj.health / (var_objType[5] & 0xffff);
                                 var_g.setColor(65280);
                                 var_g.fillRect(var_drawX - 26, var_drawY + 10, var_healthBarW, 7);
                              }
                           } else {
                              var_showLabel = 1;
                           }
                        }

                        if(var_index == smPlayerTarget) {
                           // place the target marker at the first anchor point of the frame, if any
                           short[] var_data = var_obj.getPathData();
                           int var_pathState = var_obj.pathIndex;
                           int var_totalPairs = var_data[var_pathState++];

                           while(true) {
                              if(--var_totalPairs >= 0) {
                                 if(var_data[var_pathState] != 1) {
                                    var_pathState += 5;
                                    continue;
                                 }

                                 ++var_pathState;
                                 var_drawX += var_data[var_pathState] - var_obj.getOriginX();
                                 ++var_pathState;
                                 var_drawY += var_data[var_pathState] - var_obj.getOriginY();
                              } else {
                                 var_drawY -= var_obj.getHeight() >> 1;
                              }

                              smMiscGraphics[0].drawObject(var_g, var_drawX, var_drawY);
                              break;
                           }
                        }
                     } else {
                        int var_y1 = var_obj.posY;
                        int var_x1;
                        var_drawX = TileMap.toScreenX(var_x1 = var_obj.posX, var_y1) - var_viewX;
                        var_drawY = TileMap.toScreenY(var_x1, var_y1) - var_viewY;
                        var_showLabel = 1;
                     }

                     // Labels are shown for the player (index 0) and for dead objects. Slot layout
                     // is [0] object index, [1] value and [2] remaining time.
                     if(var_showLabel != 0 && var_cheat && activeEffects != 0) {
                        int var_j = 10;

                        while(--var_j >= 0) {
                           if(effectSlots[var_j][0] == var_index && effectSlots[var_j][2] > 0) {
                              smMiscGraphics[2].playAnimation(0, false);
                              int var_labelW = smMiscGraphics[2].getWidth();
                              int var_labelH = smMiscGraphics[2].getHeight();
                              // The label rises by [2] * labelH / 450, so 450 lifts it one label
                              // height.
                              int var_labelY = var_drawY - var_obj.getHeight() - effectSlots[var_j][2] * var_labelH / 450;
                              int var_digits = 1;

                              int var_cashBase;
                              // Counts digits for centring: 345 gives base 100 and 3 digits, while
                              // 0 to 9 give base 1 and 1 digit.
                              for(var_cashBase = 1; var_cashBase * 10 <= effectSlots[var_j][1]; ++var_digits) {
                                 var_cashBase *= 10;
                              }

                              drawNumber(effectSlots[var_j][1], var_cashBase, var_drawX - (var_digits * var_labelW >> 1), var_labelY, var_labelW, var_g, true);
                           }
                        }
                     }
                  }
               }
            }

            if(cinematicIndex2 != -1 && smObject[0].flags[3] == 0) {
               drawTargetArrow(var_g);
            }

            // Cinematic borders set borderDrawn after the HUD is drawn, so the HUD repaints on the
            // following frame.
            if(borderDrawn || needsRedraw) {
               drawHud(var_g);
               borderDrawn = false;
               needsRedraw = false;
            }

            if(smCinematicBorderTime != 0) {
               // Sign is ignored. A time of 200 gives 26 px bars and 400 gives the full 52.
               int var_j = Math.abs(smCinematicBorderTime) * 52 / 400;
               var_g.setColor(16777215);
               var_g.setClip(0, 0, var_w, var_h);
               var_g.fillRect(0, 0, var_w, var_j);
               var_g.fillRect(0, var_h - var_j, var_w, var_j);
               var_g.setColor(0);
               var_g.fillRect(0, var_h - var_j, var_w, 1);
               var_g.fillRect(0, var_j - 1, var_w, 1);
               borderDrawn = true;
            }

            if(smGameState == 5) {
               drawProgressBar(var_g);
            }

            if(storyTimer >= 3000) {
               String[] var_text = menuTextTable[loadState];
               // Outside the final level, or in mission 8, the timer jumps to 6000 and the box is
               // skipped.
               if(smNextLevel != 255 && smCurrentMission != 8) {
                  storyTimer = 6000;
               } else {
                  int var_boxW = var_w - 0;
                  int var_endTime = 300;
                  int var_time1 = Math.min(storyTimer - 3000, var_endTime);
                  var_g.setColor(13565976);
                  var_g.setFont(HudPainter.font);
                  int var_fontH = var_g.getFont().getHeight();
                  int var_textLen = var_text.length;
                  int var_textX = 0;
                  // The box opens over 300 ms, and text appears only once it is fully open. Three
                  // lines at font height 12 give 3*13 + 2 = 41 px.
                  int var_totalTextH = (var_textLen * (var_fontH + 1) + 2) * var_time1 / var_endTime;
                  int var_offset = var_h - var_totalTextH >> 1;
                  var_g.fillRect(0, var_offset, var_boxW, var_totalTextH);
                  if(var_time1 == var_endTime) {
                     int var_textY = var_offset + 1;
                     var_g.setColor(16777190);

                     for(int var_textI = 0; var_textI < var_text.length; ++var_textI) {
                        var_g.drawString(var_text[var_textI], var_textX + (var_boxW >> 1), var_textY, 17);
                        var_textY += var_g.getFont().getHeight() + 1;
                     }
                  }
               }
            }
         }
      } else {
         // loading screen with progress bar
         int var_rectW = 84 * var_w / 176;
         int var_rectH;
         int var_barH;
         // On a 176x208 screen the bar is 84x4. Its height never falls below 2 px.
         int var_rectHPadded = (var_barH = (var_rectH = 4 * var_h / 208) >= 2 ? var_rectH : 2) + 4;
         int var_rectX = var_w - var_rectW >> 1;
         int var_rectYPadded = var_h - Math.max(GameCanvas.getLineHeight(), 52) - var_barH;
         // When paused the screen is not cleared, so the bar is drawn over the last frame.
         if((lastState == 0 || lastState == 10 || lastState == 2 && loadSlot == 12 || lastState == 4) && !paused) {
            var_g.setColor(16777215);
            var_g.fillRect(0, 0, var_w, var_h);
            var_g.setFont(HudPainter.smallFont);
            int var_fontH = 4 + var_g.getFont().getHeight();
            var_rectYPadded = var_h - var_rectHPadded >> 1;
            if(menuButtonNames != null) {
               var_rectYPadded = var_h - (menuButtonNames.length * var_fontH + var_rectHPadded) >> 1;
               int var_textX = var_w >> 1;
               var_g.setColor(0);

               for(int var_textI = 0; var_textI < menuButtonNames.length; ++var_textI) {
                  var_g.drawString(menuButtonNames[var_textI], var_textX, var_rectYPadded, 17);
                  var_rectYPadded += var_fontH;
               }
            }
         }

         var_g.setColor(16777215);
         var_g.fillRect(var_rectX - 1, var_rectYPadded - 1, var_rectW + 2, var_barH + 2);
         var_g.setColor(0);
         var_g.drawRect(var_rectX - 2, var_rectYPadded - 2, var_rectW + 3, var_barH + 3);
         // menuPage must be non-zero. The fill is at least 1 px wide.
         var_g.fillRect(var_rectX, var_rectYPadded, Math.max(1, var_rectW * levelStep / menuPage), var_barH);
      }

      var_g.setClip(0, 0, var_w, var_h);
   }

   /**
    * factor is a 16-bit fraction. Type 0 grows the band to h/3, type 1 holds h/3 and type 2 grows
    * it from h/3 to h. Type 3 opens a centre gap of up to 2h/3, and type 4 runs at quarter speed.
    * Any other type leaves the band at 0 and draws nothing.
    */
   public static final void drawIntroBackground(Graphics g, int screenType, int factor) {
      int var_w = GameCanvas.getScreenWidth();
      int var_h = GameCanvas.getScreenHeight();
      int var_intensity = smEffectTimer;
      int var_time = var_intensity >> 3;
      if(screenType == 4) {
         var_intensity >>= 2;
         var_time >>= 2;
      }

      int var_h1 = var_h / 3;
      int var_maxRadius = (var_h << 1) / 3;
      int var_minY = 0;
      int var_bandHeight = 0;
      int var_innerGap = 0;
      if(screenType == 0) {
         var_bandHeight = var_h1 * factor >> 16;
      }

      if(screenType == 1) {
         var_bandHeight = var_h1;
      }

      if(screenType == 2) {
         var_bandHeight = var_h1 + ((var_h - var_h1) * factor >> 16);
      }

      if(screenType == 3) {
         var_innerGap = var_maxRadius * factor >> 16;
         var_bandHeight = var_h;
      }

      if(screenType == 4) {
         var_bandHeight = (var_h << 1) / 3 + 0;
         var_minY = 52;
         // Without the full intro the band fills the screen, but rows above y 52 are skipped.
         if(!fullIntro) {
            var_bandHeight = var_h + 0;
         }
      }

      // This also keeps 7680 / var_bandHeight from dividing by zero.
      if(var_bandHeight < 1) {
         return;
      }

      // Over roughly band/4 iterations the two angles drift apart by about 1920 each, spreading
      // the colour indices.
      int var_step = 7680 / var_bandHeight;
      int var_centerY = var_h >> 1;
      int var_angle = 3840;
      int var_angle2 = 3840;
      int var_halfBand = var_bandHeight >> 1;

      // colour rows mirrored around the screen centre
      for(int var_i = 0; var_i <= var_halfBand; var_i += 2) {
         int var_currentY = var_centerY + var_innerGap + var_i;
         int var_yInput;
         // The mirrored bottom row is drawn only while the top row is still on screen.
         if((var_yInput = var_centerY - var_innerGap - var_i) > 0) {
            int var_sinAngle = var_angle >> 8;
            int var_cosAngle = var_angle2 >> 8;
            int var_cosOffset = (getSin(var_yInput << 1) << 4 >> 14) + 16;
            // Indexes a 30-entry colour table. The sum must be non-negative, because Java's %
            // keeps the dividend's sign and a negative index throws.
            int var_colorIndex = (var_sinAngle + (var_intensity >> 4) + var_cosOffset) % 30;
            int var_colorIndex2 = (var_cosAngle + (var_intensity >> 4) + var_cosOffset) % 30;
            int var_colorTop = spawnXs[var_colorIndex];
            int var_colorBottom = spawnXs[var_colorIndex2];
            if(screenType != 4) {
               int var_fade = 0;
               if(screenType == 0) {
                  var_fade = factor;
               } else if(screenType == 3) {
                  int var_base;
                  // Fade 65535 keeps a colour, 0 gives white, and rows further from the top fade
                  // first. At fade 32768 a red of 100 becomes 255 + (-155*32768 >> 16) = 177.
                  var_fade = (var_base = 65535 - (factor << 1)) - (var_yInput << 9);
               }

               if(var_fade < 0) {
                  var_fade = 0;
               }

               if(screenType == 0 || screenType == 3) {
                  // blend both colours towards white
                  if(var_fade != 0) {
                     int var_red1 = (var_colorTop & 0xff0000) >> 16;
                     int var_red2 = (var_colorBottom & 0xff0000) >> 16;
                     int var_green1 = (var_colorTop & 0xff00) >> 8;
                     int var_green2 = (var_colorBottom & 0xff00) >> 8;
                     int var_blue1 = var_colorTop & 0xff;
                     int var_blue2 = var_colorBottom & 0xff;
                     var_colorTop = (255 + ((var_red1 - 255) * var_fade >> 16) << 16) + (255 + ((var_green1 - 255) * var_fade >> 16) << 8)
                           + (255 + ((var_blue1 - 255) * var_fade >> 16));
                     var_colorBottom = (255 + ((var_red2 - 255) * var_fade >> 16) << 16) + (255 + ((var_green2 - 255) * var_fade >> 16) << 8)
                           + (255 + ((var_blue2 - 255) * var_fade >> 16));
                  } else {
                     var_colorTop = 16777215;
                     var_colorBottom = 16777215;
                  }
               }
            }

            g.setColor(var_colorTop);
            if(screenType == 4) {
               if(fullIntro || var_yInput > var_minY) {
                  g.fillRect(0, var_yInput, var_w, 2);
               }
            } else {
               g.fillRect(0, var_yInput, var_w, 2);
            }

            g.setColor(var_colorBottom);
            g.fillRect(0, var_currentY, var_w, 2);
         }

         var_angle -= var_step;
         var_angle2 += var_step;
      }

      g.setColor(16711680);
      g.fillRect(0, (var_h >> 1) + var_halfBand + 0, var_w, 1);
      if(smGameState == 2) {
      }

      g.fillRect(0, (var_h >> 1) - var_halfBand, var_w, 1);
      int var_arrayIndex = 0;

      // scrolling streaks, five values per entry
      for(int var_i = 0; var_i < 40; ++var_i) {
         int var_y2 = spawnYs[var_arrayIndex++];
         int var_x1 = spawnYs[var_arrayIndex++];
         int var_scaledWave = spawnYs[var_arrayIndex++];
         int var_segmentWidth = spawnYs[var_arrayIndex++];
         int var_segmentHeight = spawnYs[var_arrayIndex++];
         int var_xWave;
         int var_x;
         // A negative remainder is negated, which mirrors it rather than wrapping it.
         if((var_x = (var_xWave = var_x1 - (var_scaledWave * var_time >> 8)) % var_w) < 0) {
            var_x = -var_x;
         }

         int var_yDistanceFromCenter;
         if((var_yDistanceFromCenter = Math.abs((var_h >> 1) - var_y2)) < var_halfBand && var_yDistanceFromCenter >= var_innerGap) {
            g.setColor(16777215);
            g.fillRect(var_x, var_y2, var_segmentWidth - 4, var_segmentHeight);
            g.setColor(16776960);
            g.fillRect(var_x + var_segmentWidth - 4, var_y2, var_segmentWidth - 4, var_segmentHeight);
         }
      }
   }

   /**
    * Drops the intro assets. drawIntroBackground and intro phases 1, 3, 4 and 5 dereference them,
    * and so does the menu with currentMenu 0. Drawing any of those after this call throws
    * NullPointerException.
    */
   public static final void freeTitleResources() {
      bossObject = null;
      fadeEffect = null;
      spawnXs = null;
      spawnYs = null;
      emblemImage = null;
   }
}
