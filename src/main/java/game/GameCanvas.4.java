package game;
import javax.microedition.lcdui.Canvas;

/**
 * Canvas running the game's state machine; most fields are static and so are shared by every
 * instance.
 */
public final class GameCanvas extends Canvas {
   public PlayField canvas = null;
   public static byte dropLevel;
   public static byte mode;
   public static byte gameState;
   private boolean blinkOn = false;
   private boolean acceptInput = true;
   public static int originX;
   public static int originY;
   public static int blockHeight;
   public static String[] menuLabels;
   public static SpriteSheet font;
   public static int contentY;
   public static int contentWidth;
   public static int fallSpeed = 20;
   public static int drawCount;
   public static int lines;
   public boolean actionPressed;
   public static long currentTime;
   private static byte defaultLevel = 3;
   private static byte cursorIndex = GameCanvas.defaultLevel;
   private static int baseDelay = 1000;
   private static int flashDuration = 200;
   private static boolean gameOver;
   public static long elapsedTicks;
   public static long stageElapsed;
   private static long timeLimit;
   private static long gameDuration = 45000L;
   private static long dropTimer2;
   private static boolean gameOver2;
   private static byte difficultyLevel = 1;
   private static byte comboCount3;
   private static byte comboCount4;
   private static byte blocksDropped;
   private static byte bonusTimer;
   public static boolean audioReady;
   private static int phase;
   private static boolean keyUpHeld;
   private static int dropLimit = 3;
   private static boolean blinkOn2;
   private static boolean flashOn;
   private static int blinkStep;
   private static long lastBlink;
   private static int holdPiece;
   private static int frameCounter;
   private static long stateStart;
   private static short boardType;
   private static int bombCount;
   private static int dropMultiplier = 1;
   private static int boardX2;
   private static int boardY;
   private static int areaX;
   private static int areaY;
   private static int areaWidth;
   private static int areaHeight;
   private static byte[] board2 = new byte[200];
   private static byte[] blockColors = new byte[200];
   private static boolean redraw;
   private static boolean boardDirty;
   private static boolean changed;
   private static boolean bonusPending;
   private static boolean iconRight;
   private static boolean blockPending;
   private static boolean flashing;
   private static boolean showEndOverlay;
   private static int animFrameA;
   private static int animFrameB;
   private static GameCanvas.PieceState currentBoard;
   private static GameCanvas.PieceState nextBoard;
   private static GameCanvas.PieceState downRepeat;
   private static int[] pointerIds = {-1, -1, -1, -1};
   private static int[] cellCounts = new int[200];
   private static int[] gridCells = new int[20000];
   private static int[] colorsA = new int[200];
   private static int[] colorsB = new int[200];
   private static int[] colorsBRev = new int[200];
   private static int[] colorsARev = new int[200];
   private static int[] colorsC = new int[100];
   private static int[] colorsD = new int[100];
   private static int[] colorsDRev = new int[100];
   private static int[] colorsCRev = new int[100];
   private long animStart;
   private int animFrame2;
   private long blinkTimerA;
   private long blinkTimerB;
   private long bonusDuration;
   private int bonusLevel;
   private int blinkCountA;
   private long lastToggle;
   private int blinkCountB;
   private boolean flashToggle;
   private long holdTime;
   private int fillAmount;
   private static int[] markerIndex = new int[40];
   private static int[] markerColor = new int[40];
   private static int[] markerSize = new int[40];
   private static long[] particleLife = new long[40];
   private static int[] labelIndex = new int[40];
   private static int[] labelValue = new int[40];
   private static int[] labelDy = new int[40];
   private static int[] labelDx = new int[40];
   private static boolean bonusActive;
   private static int animFrames;
   private static long bonusStart;

   /**
    * Advances one frame: timers, fading markers, blink phases, then the step for the current
    * gameState.
    */
   private void update() {
      int index;
      // Cleared only after animFrames reaches 10 and flashDuration has passed since bonusStart.
      if(bonusActive && animFrames == 10 && currentTime - bonusStart >= (long)flashDuration) {
         bonusActive = false;
      }

      if(gameState != 1 && gameState != 2 && gameState != 15) {
         // Every call counts as one 40 ms frame, so these timers follow calls, not the clock; they
         // stand still in states 1, 2 and 15.
         elapsedTicks += 40L;
         stageElapsed += 40L;
         timeLimit -= 40L;

         for(index = 0; index < markerIndex.length; ++index) {
            if(markerIndex[index] >= 0) {
               if(currentTime - particleLife[index] >= 233L) {
                  ++markerSize[index];
                  if(markerSize[index] >= 3) {
                     markerIndex[index] = -1;
                     labelIndex[index] = -1;
                     // Moving phase from 1 to 2 lets this message show once per game.
                     if(boardType == 0 && audioReady && phase == 1) {
                        phase = 2;
                        PlayField.runGame(0, 3, menuLabels[45].toCharArray(), "".toCharArray(), font, this, 1);
                     }
                  } else {
                     // fade the marker by lowering its alpha byte
                     int color = markerColor[index];
                     int alpha = color >> 24 & 255;
                     int rgb = color & 16777215;
                     // Each fade step removes 84 from alpha, e.g. 255, 171, 87; the third step
                     // frees the slot instead of fading again.
                     alpha -= 84;
                     markerColor[index] = alpha << 24 | rgb;
                     // Advancing by a fixed 233 ms rather than to currentTime keeps the steps
                     // evenly spaced when a frame runs late.
                     particleLife[index] += 233L;
                  }
               }

               // labels drift according to the board orientation
               switch(boardType) {
               case 0:
                  labelDy[index] -= 2;
                  break;
               case 1:
                  labelDx[index] += 2;
                  break;
               case 2:
                  labelDy[index] += 2;
                  break;
               default:
                  labelDx[index] -= 2;
               }
            }
         }
      }

      if(audioReady && dropLimit > 0) {
         if(flashing || blockPending) {
            // The parity of a 200 ms count flips every 200 ms, so a changed value marks a flip
            // with no stored timestamp; blinkStep then cycles off, blinkOn2, flashOn, taking 600
            // ms per cycle.
            long blinkTick = (currentTime - stateStart) / 200L & 1L;
            if(blinkTick != lastBlink) {
               lastBlink = blinkTick;
               blinkStep = (blinkStep + 1) % 3;
               if(blinkStep == 0) {
                  blinkOn2 = flashOn = false;
               } else if(blinkStep == 1) {
                  blinkOn2 = true;
                  flashOn = false;
               } else if(blinkStep == 2) {
                  blinkOn2 = false;
                  flashOn = true;
               }
            }
         } else {
            blinkOn2 = flashOn = false;
         }
      }

      if(gameState == 1) {
         // Flips every 400 ms; blinkCountB counts only on-phases, so four of them, 800 ms apart,
         // move the state to 2.
         long holdTick = (currentTime - stateStart) / 400L & 1L;
         if(holdTick != holdTime) {
            holdTime = holdTick;
            flashToggle = !flashToggle;
            if(flashToggle) {
               ++blinkCountB;
            }

            boardDirty = true;
         }

         if(blinkCountB >= 4) {
            flashToggle = false;
            blinkCountB = 0;
            setState((byte)2, currentTime);
         }
      } else if(gameState == 2 && currentTime - stateStart >= 2000L) {
         setState((byte)15, currentTime);
      }

      if(timeLimit <= 10000L) {
         // keyUpHeld latches so the ten-second warning is shown only once.
         if(boardType == 0 && audioReady && !keyUpHeld) {
            keyUpHeld = true;
            PlayField.runGame(0, 3, menuLabels[47].toCharArray(), "".toCharArray(), font, this, 1);
         }

         if(blinkTimerA == 0L) {
            animFrameA = 1;
            blinkTimerA = (currentTime - stateStart) / 100L & 1L;
         }

         long warnTick = (currentTime - stateStart) / 100L & 1L;
         if(warnTick != blinkTimerA) {
            blinkTimerA = warnTick;
            changed = true;
            animFrameA = (animFrameA + 1) % 2;
         }
      } else {
         animFrameA = 0;
      }

      changed = true;
      // Runs only while difficultyLevel is below 1; 45000 ms in 40 ms frames is 1125 calls, after
      // which the level rises and this block stops.
      if((gameState == 11 || gameState == 4 || gameState == 0 || gameState == 3 || gameState == 10 || gameState == 7 || gameState == 8 || gameState == 9) && difficultyLevel < 1) {
         flashing = false;
         dropTimer2 += 40L;
         if(dropTimer2 >= gameDuration) {
            ++difficultyLevel;
            dropTimer2 = 0L;
            flashing = false;
            blockPending = false;

            // The !flashing test ends the scan at the first cell count of 3 or more.
            for(index = 0; index < cellCounts.length && !flashing; ++index) {
               if(cellCounts[index] >= 3) {
                  flashing = true;
               }
            }
         }

         bonusPending = true;
      }

      long tick;
      if(blockPending) {
         // Uses absolute time, not stateStart, and shares lastToggle and iconRight with the
         // flashing block below.
         tick = currentTime / 400L & 1L;
         if(tick != lastToggle) {
            lastToggle = tick;
            iconRight = !iconRight;
         }
      }

      if(flashing) {
         // A 50 ms flip with a count on every on-phase, so ten of them take about one second
         // before blockPending takes over.
         tick = (currentTime - stateStart) / 50L & 1L;
         if(tick != lastToggle) {
            lastToggle = tick;
            iconRight = !iconRight;
            if(iconRight) {
               ++blinkCountA;
            }
         }

         if(blinkCountA >= 10) {
            flashing = false;
            blockPending = true;
            blinkCountA = 0;
         }
      }

      switch(gameState) {
      case 0:
         if(currentBoard != null) {
            currentBoard = applyMove(2, currentBoard);
         }

         if(timeLimit <= 0L) {
            gameOver2 = true;
         }
         break;
      case 3:
         if(currentTime - stateStart >= (long)baseDelay) {
            // cells the piece would occupy after this step, snapped to the 10-pixel grid
            int[] cells = new int[currentBoard.size];
            int position;
            int snapped;
            switch(boardType) {
            case 0:
               for(index = 0; index < currentBoard.size; ++index) {
                  cells[index] = currentBoard.values[index];
               }

               // Position is fixed point with 10 fraction bits, so a step of
               // dropMultiplier*bombCount = 1000 moves about 0.98 pixel; only whole pixels survive
               // the shift by 10.
               currentBoard.position += dropMultiplier * bombCount;
               position = currentBoard.position >> 10;
               // Snaps to the 10-pixel grid from baseY, e.g. baseY 50 and position 73 give 70; the
               // cells are recomputed only once the piece is a full cell past its base, otherwise
               // its current cells are tested.
               snapped = currentBoard.baseY + (position - currentBoard.baseY) / 10 * 10;
               if(position >= currentBoard.baseY + 10) {
                  for(index = 0; index < currentBoard.size; ++index) {
                     cells[index] = cellIndexAt(currentBoard.baseX + currentBoard.dx[index] * 10, snapped - currentBoard.dy[index] * 10);
                  }
               }
               break;
            case 1:
               for(index = 0; index < currentBoard.size; ++index) {
                  cells[index] = currentBoard.values[index];
               }

               currentBoard.position -= dropMultiplier * bombCount;
               position = currentBoard.position >> 10;
               snapped = currentBoard.baseX - (currentBoard.baseX - position) / 10 * 10;
               if(position < currentBoard.baseX - 10) {
                  for(index = 0; index < currentBoard.size; ++index) {
                     cells[index] = cellIndexAt(snapped + currentBoard.dx[index] * 10, currentBoard.baseY - currentBoard.dy[index] * 10);
                  }
               }
               break;
            case 2:
            // Case 2 also handles any boardType other than 0, 1 and 3.
            default:
               for(index = 0; index < currentBoard.size; ++index) {
                  cells[index] = currentBoard.values[index];
               }

               currentBoard.position -= dropMultiplier * bombCount;
               position = currentBoard.position >> 10;
               snapped = currentBoard.baseY - (currentBoard.baseY - position) / 10 * 10;
               if(position <= currentBoard.baseY - 10) {
                  for(index = 0; index < currentBoard.size; ++index) {
                     cells[index] = cellIndexAt(currentBoard.baseX + currentBoard.dx[index] * 10, snapped - currentBoard.dy[index] * 10);
                  }
               }
               break;
            case 3:
               for(index = 0; index < currentBoard.size; ++index) {
                  cells[index] = currentBoard.values[index];
               }

               currentBoard.position += dropMultiplier * bombCount;
               position = currentBoard.position >> 10;
               snapped = currentBoard.baseX + (position - currentBoard.baseX) / 10 * 10;
               if(position >= currentBoard.baseX + 10) {
                  for(index = 0; index < currentBoard.size; ++index) {
                     cells[index] = cellIndexAt(snapped + currentBoard.dx[index] * 10, currentBoard.baseY - currentBoard.dy[index] * 10);
                  }
               }
            }

            // A blocked target ends the move through applyMove(3) and checkEndState; a free one
            // returns play to state 0.
            if(isBlocked(cells)) {
               currentBoard = applyMove(3, currentBoard);
               repaintNow();
               checkEndState();
            } else {
               setState((byte)0, currentTime);
            }
         } else {
            currentBoard = applyMove(4, currentBoard);
         }
         break;
      case 4:
         tick = (currentTime - stateStart) / 200L & 1L;
         if(tick != animStart) {
            animStart = tick;
            ++animFrame2;
         }

         if(blinkTimerB == 0L) {
            animFrameB = 0;
            blinkTimerB = (currentTime - stateStart) / 100L & 1L;
         }

         tick = (currentTime - stateStart) / 200L & 1L;
         if(tick != blinkTimerB) {
            blinkTimerB = tick;
            changed = true;
            animFrameB = (animFrameB + 1) % 2;
         }

         // Waits for two 200 ms flips before the next piece is brought in.
         if(animFrame2 < 2) {
            return;
         }

         redraw = true;
         if(gameOver2) {
            setState((byte)8, currentTime);
            gameOver2 = false;
         } else {
            // The queued piece becomes current and a new one is queued behind it.
            currentBoard = new GameCanvas.PieceState(downRepeat, (GameCanvas.PieceState)null);
            currentBoard = positionPiece(currentBoard);
            downRepeat = createPiece();

            // pointerIds holds four entries, so a piece may have at most four cells.
            for(index = 0; index < currentBoard.size; ++index) {
               pointerIds[index] = -1;
            }

            setState((byte)0, currentTime);
         }
         break;
      case 5:
         tick = (currentTime - stateStart) / 200L & 1L;
         if(tick != animStart) {
            animStart = tick;
            ++animFrame2;
         }

         if(animFrame2 >= 3) {
            redraw = true;
            clearGroups();
         }
         break;
      case 6:
      case 14:
         slideBlocks(2, true);
         break;
      case 7:
         slideBlocks(2, false);
         break;
      case 11:
         tick = (currentTime - stateStart) / 200L & 1L;
         if(tick != bonusDuration) {
            bonusDuration = tick;
            showEndOverlay = !showEndOverlay;
            if(showEndOverlay) {
               ++bonusLevel;
            }
         }

         // lerp is given 0 to 20 over 4500 ms, while the state lasts until 5000 ms.
         fillAmount = lerp(0, 20, currentTime - stateStart, 4500L);
         if(currentTime - stateStart >= 5000L) {
            setState((byte)0, currentTime);
         }
         break;
      case 12:
         tick = (currentTime - stateStart) / 200L & 1L;
         if(tick != animStart) {
            animStart = tick;
            ++animFrame2;
         }
         break;
      case 13:
         tick = (currentTime - stateStart) / 200L & 1L;
         if(tick != animStart) {
            animStart = tick;
            ++animFrame2;
         }

         if(animFrame2 >= 3) {
            redraw = true;
            clearGroups();
         }
         break;
      case 16:
         // Assigns gameState directly rather than through setState.
         if(advanceBoard()) {
            gameState = 0;
            redraw = true;
         }
      }
   }

   /**
    * Starts a fresh game with an empty board, cleared markers, colour ramps, counters and the
    * first two pieces.
    */
   private void reset() {
      setScreen((short)0);

      int index;
      // cellCounts and blockColors are cleared with board2's length, so all three must stay the
      // same size.
      for(index = 0; index < board2.length; ++index) {
         board2[index] = -1;
         cellCounts[index] = 0;
         blockColors[index] = 0;
      }

      for(index = 0; index < markerIndex.length; ++index) {
         markerIndex[index] = -1;
         labelIndex[index] = -1;
         labelValue[index] = 0;
         labelDx[index] = 0;
         labelDy[index] = 0;
      }

      for(index = 0; index < gridCells.length; ++index) {
         // Integer.MIN_VALUE marks an empty grid cell.
         gridCells[index] = -2147483648;
      }

      // alpha ramps of the same colour, each also stored reversed
      int alpha;
      for(index = 0; index < colorsA.length; ++index) {
         // Multiplication binds before the shift; alpha rises by 11 every ten entries, from 0 at
         // index 0 to 209 at index 199.
         alpha = 11 * (index / 10) << 24;
         colorsA[index] = 0x4280db | alpha;
         colorsARev[colorsA.length - 1 - index] = colorsA[index];
      }

      for(index = 0; index < colorsB.length; ++index) {
         // Alpha repeats 0 to 209 every twenty entries.
         alpha = 11 * (index % 20) << 24;
         colorsB[index] = 0x4280db | alpha;
         colorsBRev[colorsB.length - 1 - index] = colorsB[index];
      }

      for(index = 0; index < colorsC.length; ++index) {
         // Alpha rises by 22 every ten entries, reaching 198 at index 99.
         alpha = 22 * (index / 10) << 24;
         colorsC[index] = 0x4280db | alpha;
         colorsCRev[colorsC.length - 1 - index] = colorsC[index];
      }

      for(index = 0; index < colorsD.length; ++index) {
         // Alpha repeats 0 to 99 every ten entries.
         alpha = 11 * (index % 10) << 24;
         colorsD[index] = 0x4280db | alpha;
         colorsDRev[colorsD.length - 1 - index] = colorsD[index];
      }

      gameDuration = 45000L;
      comboCount3 = comboCount4 = blocksDropped = 0;
      cursorIndex = defaultLevel;
      bombCount = 1000;
      frameCounter = 0;
      bonusTimer = 0;
      holdPiece = 0;
      dropTimer2 = 0L;
      blockPending = flashing = false;
      difficultyLevel = 1;
      // Must follow the bombCount assignment: 409600 / 1000 gives 409 ms before state 3 tests a
      // move, and a zero bombCount would throw here.
      baseDelay = 409600 / bombCount;
      currentBoard = createPiece();
      // nextBoard copies the first piece, and centerBoard reads its size, so this order must hold.
      nextBoard = new GameCanvas.PieceState(currentBoard, (GameCanvas.PieceState)null);
      downRepeat = createPiece();
      centerBoard();
      gameOver = true;
      redraw = true;
   }

   /**
    * Centres the next piece, drawn in 10-pixel cells, inside the display area.
    */
   private static void centerBoard() {
      // Subtraction binds before the shift: an area width of 100 and a piece width of 4 give an
      // offset of 30; a piece wider than the area gives a negative offset.
      boardX2 = areaX + (areaWidth - nextBoard.width * 10 >> 1);
      boardY = areaY + (areaHeight - nextBoard.height * 10 >> 1);
   }
}
