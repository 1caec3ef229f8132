package game;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.blocktwistdrop.Mid;

public final class GameCanvas extends Canvas {
   public PlayField canvas = null;
   /**
    * Picks the updateGame branch: 0 runs the state update, 1 and 3 the menu, 2 the game, and 4 a
    * pending board switch.
    */
   public static byte dropLevel = 0;
   public static byte mode = 0;
   public static byte gameState = 0;
   /**
    * Copied into gameState when advanceBoard reports the board switch finished.
    */
   public static byte difficulty;
   /**
    * Copied into dropLevel at the same moment as difficulty.
    */
   public static byte nextState;
   private static long eventTime;
   private long blinkPhase = 0L;
   private boolean blinkOn = false;
   private long keyReleaseTime = 0L;
   private boolean isActive = false;
   private long keyLastTime = 0L;
   private boolean acceptInput = true;
   public static Image backgroundImage;
   public static int originX;
   public static int originY;
   public static int blockHeight;
   public int baseY2 = 85;
   public static Image boardImage;
   public static int overlayX;
   public static int overlayY;
   public static int level;
   public static int overlayHeight;
   public static int animOffset;
   public static long lastStepTime;
   public static int frameCounter2 = 0;
   public static String[] menuLabels;
   public static SpriteSheet font;
   public static char lastChar;
   public static boolean keyEvent = false;
   public static long lastKeyTime;
   public static Image menuBackground;
   public static Image titleBanner;
   /**
    * Holds exactly one 176x208 screen of pixels (176 * 208 = 36608), read row by row with a scan
    * length of 176.
    */
   public static int[] pixelBuffer = new int[36608];
   public static String menuMusic = "menu.mid";
   public static int menuMusicHandle = -1;
   public static boolean menuMusicLoaded = false;
   public static String gameMusic = "ingame.mid";
   public static int gameMusicHandle = -1;
   public static boolean gameMusicLoaded = false;
   public static byte levelIndex = 0;
   public static int bottomBarHeight;
   /**
    * Evaluated once at class load, while bottomBarHeight is still 0, so this starts at 208. Later
    * changes to bottomBarHeight do not move it unless it is assigned again.
    */
   public static int boardBottom2 = 208 - GameCanvas.bottomBarHeight;
   public static short[] currentItems;
   public static int firstVisible = 0;
   public static int lastVisible = 0;
   public static int comboCount5 = 0;
   public static int level2 = 0;
   public static int boardRight2 = GameCanvas.level2;
   /**
    * Also fixed at class load. boardRight2 and bottomBarHeight are both still 0 then, so this
    * starts at 208.
    */
   public static int boardWidth2 = 208 - GameCanvas.boardRight2 - GameCanvas.bottomBarHeight;
   public static int contentY;
   public static int contentWidth;
   public static int fallSpeed = 20;
   public static int loadProgress = 0;
   public static int comboCount = 0;
   public static boolean midiError = false;
   public boolean menuLoaded = false;
   public boolean gameLoaded = false;
   public boolean actionPressed = false;
   /**
    * Game clock in milliseconds, advanced by 40 on every updateGame call rather than read from the
    * wall clock.
    */
   public static long currentTime = 0L;
   private static boolean gameInitialized = false;
   private static byte comboCount4 = 0;
   private static byte blocksDropped = 0;
   private static byte bonusTimer = 0;
   private static int bestLevel = 0;
   private static int bestScore = 0;
   private static int bestBlocks = 0;
   private static int bestCascade = 0;
   private static int score = 0;
   private static short boardType;
   private static Image backgroundImage2;
   public static long lastPlayTime = 0L;

   private void paintStep(Graphics g) {
      this.actionPressed = false;
      // Each stage of the logo animation is one value; advanceStep moves the counter forward.
      switch(frameCounter2) {
      case 1:
         if(Mid.showImage) {
            g.setColor(-6369778);
            g.fillRect(0, 0, 176, 208);
            // Anchor 20 is TOP | LEFT (16 + 4), so origin is the image's top-left corner.
            g.drawImage(backgroundImage, originX, originY, 20);
         } else {
            g.setColor(-26368);
            g.fillRect(0, 0, 176, 208);
         }
         break;
      case 2:
         g.setColor(0);
         if(Mid.showImage) {
            drawSlantedBand(g, originX + baseY2 - 14, originY + blockHeight, 14);
         }
         // animOffset is fixed point with 10 fractional bits. For example, 5120 >> 10 makes each
         // edge overshoot the box by 5 px on both ends.
         g.drawLine(originX - (animOffset >> 10), originY, originX + baseY2 + (animOffset >> 10), originY);
         g.drawLine(originX - (animOffset >> 10), originY + blockHeight, originX + baseY2 + (animOffset >> 10), originY + blockHeight);
         g.drawLine(originX, originY - (animOffset >> 10), originX, originY + blockHeight + (animOffset >> 10));
         g.drawLine(originX + baseY2, originY - (animOffset >> 10), originX + baseY2, originY + blockHeight + (animOffset >> 10));
         break;
      case 3:
         // Blacks out one of the eight regions around the logo box per step
         g.setClip(0, 0, 176, 208);
         g.setColor(0);
         // Only 0..7 select a region. Any other value ends the stage without drawing.
         switch(animOffset) {
         case 0:
            g.fillRect(0, originY + blockHeight, originX, 208 - (originY + blockHeight));
            break;
         case 1:
            g.fillRect(originX, 0, baseY2, originY);
            break;
         case 2:
            g.fillRect(originX + baseY2, originY + blockHeight, 176 - (originX + baseY2), 208 - (originY + blockHeight));
            break;
         case 3:
            g.fillRect(originX + baseY2, 0, 176 - (originX + baseY2), originY);
            break;
         case 4:
            g.fillRect(0, originY, originX, blockHeight);
            break;
         case 5:
            g.fillRect(originX, originY + blockHeight, baseY2, 208 - (originY + blockHeight));
            break;
         case 6:
            g.fillRect(0, 0, baseY2, originY);
            break;
         case 7:
            g.fillRect(originX + baseY2, originY, 176 - (originX + baseY2), blockHeight);
            break;
         default:
            // Every normal return leaves actionPressed true, including this early exit.
            this.actionPressed = true;
            return;
         }
         break;
      case 4:
         g.setColor(0);
         drawCheckerboard(g, originX, originY, backgroundImage.getWidth(), blockHeight);
         break;
      case 5:
         g.setColor(0);
         g.drawImage(boardImage, overlayX, overlayY, 20);
         drawCheckerboard(g, overlayX, overlayY, level, overlayHeight);
         break;
      case 6:
         g.setColor(0);
         g.drawImage(boardImage, overlayX, overlayY, 20);
      }

      this.actionPressed = true;
   }

   private static void drawSlantedBand(Graphics g, int startX, int startY, int size) {
      for(int i = 0; i < size; ++i) {
         // Row i is drawn i pixels higher and starts i pixels further right, giving a triangle.
         // With size 14, the bottom row spans 14 px and the top row 1 px.
         g.drawLine(startX + i, startY - i, startX + size, startY - i);
      }

   }

   private static void drawCheckerboard(Graphics g, int x, int y, int w, int h) {
      // Lines go every 2 px, so an odd height or width loses its last pixel. For example, h = 7
      // gives lines at y, y+2 and y+4.
      int rows = h >> 1;

      for(int row = 0; row < rows; ++row) {
         g.drawLine(x, y + (row << 1), x + w, y + (row << 1));
      }

      int cols = w >> 1;

      for(int col = 0; col < cols; ++col) {
         g.drawLine(x + (col << 1), y, x + (col << 1), y + h);
      }

   }

   private void paintMenu(Graphics g) {
      g.setClip(0, 0, 176, 208);
      if(mode == 0) {
         // Anchor 3 is HCENTER | VCENTER; level2 >> 1 centres the title in a header of height
         // level2.
         g.drawImage(titleBanner, 88, level2 >> 1, 3);
      } else {
         if(dropLevel == 3) {
            g.drawRGB(pixelBuffer, 0, 176, 0, 0, 176, level2, true);
         }

         font.setStyle(1);
         font.drawString(g, menuLabels[mode], 88, level2 >> 1, 3);
      }

      drawDivider(g, level2);
      int currentY = contentY;
      if(dropLevel == 3) {
         int bandY = currentY - font.lineHeight;
         // The band reaches one line height above the first item and one below the list.
         int selectH = contentWidth + (font.lineHeight << 1);
         drawDividerBelow(g, bandY);
         g.drawRGB(pixelBuffer, 0, 176, 0, bandY, 176, selectH, true);
         drawDivider(g, bandY + selectH);
      } else if(mode == 7) {
         this.paintStats(g, true);
      }

      for(int i = firstVisible; i <= lastVisible; ++i) {
         g.setClip(0, 0, 176, 208);
         if(mode == 2) {
            if(i == comboCount5) {
               font.setStyle(1);
               font.drawString(g, Mid.listItems[i], 88, currentY, 17);
            } else {
               font.setStyle(0);
               font.drawString(g, Mid.listItems[i], 88, currentY, 17);
            }
         } else if(i == comboCount5) {
            // (lineHeight - 9) >> 1 centres the 9 px marker on the row. For example, lineHeight 15
            // gives 3.
            drawShadowBox(g, 10, currentY + (font.lineHeight - 9 >> 1));
            // Stays bold normally, and flashes with isActive while a choice is being confirmed.
            font.setStyle(this.acceptInput?1:(this.isActive?1:0));
            font.drawString(g, menuLabels[currentItems[i]], 22, currentY, 20);
         } else {
            font.setStyle(0);
            font.drawString(g, menuLabels[currentItems[i]], 22, currentY, 20);
         }

         currentY += font.lineHeight + fallSpeed;
      }

      if(firstVisible > 0 || mode == 2 && comboCount5 > 0) {
         // Only shown when entries lie above. x 84 centres the 9 px arrow on column 88. The y term
         // is a quarter of the spare height: ((boardWidth2 - contentWidth) >> 1) >> 1.
         drawBevelSunken(g, 84, boardRight2 + (boardWidth2 - contentWidth >> 1 >> 1) - 2);
      }

      if(lastVisible < currentItems.length - 1 || mode == 2 && comboCount5 < lastVisible) {
         // Same arrow placed above the bottom bar, shown only when entries lie below.
         drawBevelRaised(g, 84, 208 - (bottomBarHeight + 4) - (boardWidth2 - contentWidth >> 1 >> 1) - 2);
      }

      drawDividerBelow(g, boardBottom2);
      paintSoftkeys(g, levelIndex, false, false);
   }

   public static void drawDivider(Graphics g, int y) {
      g.setColor(16777215);
      g.fillRect(0, y, 176, 2);
      g.drawLine(0, y + 3, 176, y + 3);
   }

   public static void drawDividerBelow(Graphics g, int bottom) {
      g.setColor(16777215);
      g.drawLine(0, bottom - 4, 176, bottom - 4);
      g.fillRect(0, bottom - 2, 176, 2);
   }

   private void paintStats(Graphics g, boolean skipMenuGfx) {
      g.setClip(0, 0, 176, 208);
      if(!skipMenuGfx) {
         if(backgroundImage2 == null && !this.menuLoaded) {
            g.setColor(-28416);
            g.fillRect(0, 0, 176, 208);
         } else if(this.menuLoaded) {
            paintBackground(g);
         } else {
            g.drawImage(backgroundImage2, 0, 0, 20);
         }

         g.drawRGB(pixelBuffer, 0, 176, 0, 0, 176, level2, true);
         font.setStyle(1);
         font.drawString(g, menuLabels[34], 88, level2 >> 1, 3);
         drawDivider(g, level2);
         drawDividerBelow(g, boardBottom2);
         paintSoftkeys(g, 1, false, false);
      }

      // Four rows: (lineHeight + fallSpeed) << 2. For example, 12 + 20 gives 128 px.
      int panelH = font.lineHeight + fallSpeed << 2;
      // Centres the panel in the area below the header divider.
      int panelY = level2 + 4 + (boardWidth2 - panelH >> 1);
      drawDividerBelow(g, panelY);
      g.setClip(0, 0, 176, 208);
      g.drawRGB(pixelBuffer, 0, 176, 0, panelY, 176, panelH, true);
      drawDivider(g, panelY + panelH);
      g.setClip(0, 0, 176, 208);
      // Half a row gap of padding above the first line.
      panelY += fallSpeed >> 1;
      font.setStyle(0);
      int x = 22;
      if(!skipMenuGfx) {
         font.drawString(g, menuLabels[35] + ": " + score, x, panelY, 20);
         panelY += fallSpeed + font.lineHeight;
         font.drawString(g, menuLabels[36] + ": " + blocksDropped, x, panelY, 20);
         panelY += fallSpeed + font.lineHeight;
         font.drawString(g, menuLabels[37] + ": " + comboCount4, x, panelY, 20);
         panelY += fallSpeed + font.lineHeight;
         font.drawString(g, menuLabels[38] + ": " + bonusTimer, x, panelY, 20);
      } else {
         font.drawString(g, menuLabels[41] + ": " + bestScore, x, panelY, 20);
         panelY += fallSpeed + font.lineHeight;
         font.drawString(g, menuLabels[36] + ": " + bestBlocks, x, panelY, 20);
         panelY += fallSpeed + font.lineHeight;
         font.drawString(g, menuLabels[37] + ": " + bestLevel, x, panelY, 20);
         panelY += fallSpeed + font.lineHeight;
         font.drawString(g, menuLabels[42] + ": " + bestCascade, x, panelY, 20);
      }

   }

   public static void drawBevelRaised(Graphics g, int x, int y) {
      g.setClip(0, 0, 176, 208);

      for(int i = 0; i < 5; ++i) {
         // Rows of 9, 7, 5, 3 and 1 px, each moving one pixel right and down. This gives a
         // downward triangle with a black outline and a white fill.
         int len = 9 - (i << 1);
         if(i == 0) {
            g.setColor(0);
            g.drawLine(x + i, y + i, x + i + len - 1, y + i);
         } else if(i == 4) {
            g.setColor(0);
            g.drawLine(x + i, y + i, x + i, y + i);
         } else {
            g.setColor(0);
            g.drawLine(x + i, y + i, x + i + len - 1, y + i);
            g.setColor(16777215);
            g.drawLine(x + i + 1, y + i, x + i + len - 2, y + i);
         }
      }

   }

   public static void drawBevelSunken(Graphics g, int x, int y) {
      g.setColor(16777215);
      g.setClip(0, 0, 176, 208);

      for(int i = 0; i < 5; ++i) {
         int len = 9 - (i << 1);
         if(i == 0) {
            g.setColor(0);
            // Same rows as drawBevelRaised, but drawn from y+4 upward so the triangle points up.
            g.drawLine(x + i, y + (5 - i) - 1, x + i + len - 1, y + (5 - i) - 1);
         } else if(i == 4) {
            g.setColor(0);
            g.drawLine(x + i, y + (5 - i) - 1, x + i, y + (5 - i) - 1);
         } else {
            g.setColor(0);
            g.drawLine(x + i, y + (5 - i) - 1, x + i + len - 1, y + (5 - i) - 1);
            g.setColor(16777215);
            g.drawLine(x + i + 1, y + (5 - i) - 1, x + i + len - 2, y + (5 - i) - 1);
         }
      }

   }

   public static void paintBackground(Graphics g) {
      g.setClip(0, 0, 176, 208);
      if(dropLevel == 3) {
         if(backgroundImage2 == null) {
            g.setColor(-28416);
            g.fillRect(0, 0, 176, 208);
            return;
         }

         g.drawImage(backgroundImage2, 0, 0, 20);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, 176, 208);
         if(menuBackground == null) {
            return;
         }

         g.drawImage(menuBackground, 0, 0, 20);
      }

   }

   private static void drawShadowBox(Graphics g, int x, int y) {
      g.setClip(0, 0, 176, 208);

      for(int i = 9; i > 0; i -= 2) {
         // Columns of 9, 7, 5, 3 and 1 px, moving right and down by (9 - i) >> 1 (0..4). This
         // gives a right-pointing marker.
         int offset = 9 - i >> 1;
         if(i == 9) {
            g.setColor(0);
            g.drawLine(x + offset, y + offset, x + offset, y + offset + i - 1);
         } else if(i == 1) {
            g.setColor(0);
            g.drawLine(x + offset, y + offset, x + offset, y + offset);
         } else {
            g.setColor(0);
            g.drawLine(x + offset, y + offset, x + offset, y + offset + i - 1);
            g.setColor(16777215);
            g.drawLine(x + offset, y + offset + 1, x + offset, y + offset + i - 2);
         }
      }

   }

   /**
    * level is a bit mask. Bit 1 draws the left label (anchor 6 = VCENTER | LEFT). Bits 2, 4 and 8
    * draw right-anchored labels (anchor 10 = VCENTER | RIGHT). alternate swaps labels 29/30 for
    * 17/18.
    */
   public static void paintSoftkeys(Graphics g, int level, boolean alternate, boolean clear) {
      if(clear) {
         g.setColor(0);
         g.fillRect(0, 208 - bottomBarHeight, 176, bottomBarHeight);
      } else {
         g.drawRGB(pixelBuffer, 0, 176, 0, 208 - bottomBarHeight, 176, bottomBarHeight, true);
      }

      if(dropLevel == 3 || gameState == 15) {
         // Blends the same buffer over the bar a second time on these screens.
         g.drawRGB(pixelBuffer, 0, 176, 0, 208 - bottomBarHeight, 176, bottomBarHeight, true);
      }

      font.setStyle(1);
      if((level & 1) == 1) {
         if(alternate) {
            font.drawStringBox(g, menuLabels[17], 2, boardBottom2, 172, bottomBarHeight, 6);
         } else {
            font.drawStringBox(g, menuLabels[29], 2, boardBottom2, 172, bottomBarHeight, 6);
         }
      }

      if((level & 2) == 2) {
         if(alternate) {
            font.drawStringBox(g, menuLabels[18], 2, boardBottom2, 172, bottomBarHeight, 10);
         } else {
            font.drawStringBox(g, menuLabels[30], 2, boardBottom2, 172, bottomBarHeight, 10);
         }
      }

      if((level & 4) == 4) {
         font.drawStringBox(g, menuLabels[31], 2, boardBottom2, 172, bottomBarHeight, 10);
      }

      if((level & 8) == 8) {
         font.drawStringBox(g, menuLabels[32], 2, boardBottom2, 172, bottomBarHeight, 10);
      }

   }

   private void paintLoading(Graphics g) {
      // Background and caption are drawn only at the first step. Later steps redraw just the bar
      // over the previous frame.
      if(loadProgress == 1) {
         if(this.menuLoaded) {
            g.drawImage(menuBackground, 0, 0, 20);
            drawDivider(g, level2);
            drawDividerBelow(g, boardBottom2);
         } else {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
         }

         if(font != null) {
            font.setStyle(1);
            font.drawString(g, "LOADING", 88, 100 - font.ascent - font.lineHeight, 17);
         }
      }

      g.setColor(0);
      g.fillRect(46, 100, 88, 6);
      g.setColor(0);
      g.fillRect(48, 102, 86, 2);
      g.setColor(16777215);
      // 86 / comboCount is integer division done first, and comboCount must be non-zero. For
      // example, 10 steps gives 8 px per step.
      g.fillRect(48, 102, loadProgress * (86 / comboCount), 2);
   }

   private void updateGame() {
      byte selectedIndex;
      // While MIDI has failed, any sound still reported as playing is stopped every tick.
      if(midiError) {
         SoundPlayer.refresh();
         if(SoundPlayer.playingHandle() != -1) {
            SoundPlayer.refresh();
            SoundPlayer.refresh();
            SoundPlayer.stop(SoundPlayer.playingHandle());
         }
      }

      // One call stands for 40 ms of game time. All timers below measure against this clock.
      currentTime += 40L;
      this.processKeys();
      // Held keys repeat faster on some in-game boards
      if(dropLevel == 2 && (boardType == 1 || boardType == 3)) {
         if(keyEvent && currentTime - lastKeyTime >= 100L) {
            this.dispatchKey(lastChar);
            lastKeyTime = currentTime;
         }
      } else if(keyEvent && currentTime - lastKeyTime >= 200L) {
         this.dispatchKey(lastChar);
         lastKeyTime = currentTime;
      }

      switch(dropLevel) {
      case 0:
         this.updateGameState();
         return;
      case 1:
      case 3:
         if(!midiError && Mid.musicEnabled && menuMusicLoaded) {
            // Wall-clock time is used here, not currentTime. After 29 s since lastPlayTime the
            // track is replayed even if the player still reports it.
            if(System.currentTimeMillis() - lastPlayTime > 29000L) {
               selectedIndex = 1;
            } else {
               SoundPlayer.refresh();
               if(SoundPlayer.playingHandle() == menuMusicHandle) {
                  selectedIndex = 0;
               } else {
                  selectedIndex = 1;
               }
            }

            if(selectedIndex != 0) {
               if(!menuMusicLoaded) {
                  SoundPlayer.refresh();
                  menuMusicHandle = SoundPlayer.load(menuMusic);
                  menuMusicLoaded = true;
               }

               this.playSound(menuMusicHandle);
            }
         } else {
            SoundPlayer.refresh();
            if(SoundPlayer.playingHandle() != -1) {
               SoundPlayer.refresh();
               SoundPlayer.refresh();
               SoundPlayer.stop(SoundPlayer.playingHandle());
            }
         }

         long ms;
         long tick;
         if(mode == 8) {
            // After 5 s of game time the splash is released and the menu opens.
            if(currentTime - eventTime >= 5000L) {
               releaseSplash();
               loadMenuAssets();
               setScreen((byte)0, (byte)1, currentTime);
            }

            // The quotient's low bit flips every 400 ms, for example 0 to 399 gives 0 and 400 to
            // 799 gives 1. Each flip toggles blinkOn once.
            if((tick = (currentTime - eventTime) / 400L & 1L) != this.blinkPhase) {
               this.blinkPhase = tick;
               this.blinkOn = !this.blinkOn;
            }

            return;
         }

         if(!this.acceptInput) {
            // Blink the selected entry three times before running its command
            if((tick = (currentTime - eventTime) / 100L & 1L) != this.keyReleaseTime) {
               this.keyReleaseTime = tick;
               this.isActive = !this.isActive;
               if(this.isActive) {
                  ms = this.keyLastTime;
                  this.keyLastTime = ms + 1L;
                  // The command runs on the third on-phase. Starting from phase 0 with isActive
                  // false, that is 500 ms of game time.
                  if(this.keyLastTime >= 3L) {
                     this.acceptInput = true;
                     this.handleCommand(currentItems[comboCount5]);
                  }
               }
            }

            return;
         }
         break;
      case 2:
         if(!midiError && Mid.musicEnabled && this.gameLoaded) {
            // The same restart rule as the menu music, with a 75 s window.
            if(System.currentTimeMillis() - lastPlayTime > 75000L) {
               selectedIndex = 1;
            } else {
               SoundPlayer.refresh();
               if(SoundPlayer.playingHandle() == gameMusicHandle) {
                  selectedIndex = 0;
               } else {
                  selectedIndex = 1;
               }
            }

            if(selectedIndex != 0) {
               if(!gameMusicLoaded) {
                  SoundPlayer.refresh();
                  gameMusicHandle = SoundPlayer.load(gameMusic);
                  gameMusicLoaded = true;
               }

               this.playSound(gameMusicHandle);
            }
         } else {
            SoundPlayer.refresh();
            if(SoundPlayer.playingHandle() != -1) {
               SoundPlayer.refresh();
               SoundPlayer.refresh();
               SoundPlayer.stop(SoundPlayer.playingHandle());
            }
         }

         if(!gameInitialized) {
            loadGameAssets();
            reset();
            // The game screen is entered through the board switch: state 16 and screen 2 are
            // applied once advanceBoard finishes.
            setPendingState((byte)4);
            initBoard(true);
            nextState = 2;
            difficulty = 16;
         }

         update();
         break;
      case 4:
         if(advanceBoard()) {
            // Both values must be set before initBoard(false) so the new board sees the target
            // state.
            gameState = difficulty;
            dropLevel = nextState;
            initBoard(false);
         }
         break;
      }

   }

   private static void advanceStep(int cnt) {
      // Records when the stage last advanced, in game time.
      lastStepTime = currentTime;
      frameCounter2 += cnt;
   }

}
