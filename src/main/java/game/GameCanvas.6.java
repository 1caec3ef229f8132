package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas {
    public PlayField canvas = null;
    public static byte dropLevel = 0;
    public static byte gameMode = 0;
    public static byte gameState = 0;
    public static byte selectedOption;
    private boolean active = false;
    public static int originX;
    public int baseY2 = 85;
    public static long lastStepTime;
    // 五个背景轮换
    private static final String[] backgroundNames = {"gameback3.png", "gameback1.png", "gameback2.png", "gameback0.png",
            "gameback4.png"};
    public static boolean keyEvent = false;
    public static boolean menuMusicLoaded = false;
    public static int fallSpeed = 20;
    public static int comboCount = 0;
    public static int comboCount2 = 0;
    public static int chainCount = 0;
    public static int chainCount2 = 0;
    public static int hideCount = 0;
    public static long currentTime = 0L;
    private static int[][] gemPatterns = {GameCanvas.gemPatternZero, GameCanvas.paletteSecond, GameCanvas.paletteThird,
            GameCanvas.paletteFourth, GameCanvas.paletteFifth, GameCanvas.paletteSixth, GameCanvas.paletteSeventh,
            GameCanvas.paletteEighth};
    private static byte maxLevel = 8;
    private static byte cursorIndex = GameCanvas.defaultLevel;
    /**
     * Time limit per stage in milliseconds. Stages past the end reuse the last entry.
     */
    private static final long[] stageDurations = {120000L, 90000L, 70000L, 50000L, 40000L, 30000L, 30000L};
    public static long elapsedTicks = 0L;
    private static long timeLimit = 0L;
    private static byte chainLength2 = 0;
    private static byte comboCount4 = 0;
    private static byte blocksDropped = 0;
    private static byte bonusTimer = 0;
    private static int bestLevel2 = 0;
    private static int bestScore = 0;
    private static int bestBlocks = 0;
    private static int bestCascade = 0;
    public static boolean audioReady;
    private static int phase = 0;
    private static int totalScore = 0;
    private static int matchPoints = 0;
    private static int highScore = 0;
    private static int stageIndex = 0;
    private static int holdPiece = 0;
    private static int frameCounter = 0;
    private static long stateStart;
    private static short boardType;
    /**
     * Board of 200 cells. A value of -1 marks an empty cell, and any other value is a block type.
     */
    private static byte[] board = new byte[200];
    private static byte[] colSmall = new byte[200];
    private static boolean[] cellFilled = new boolean[200];
    private static boolean[] cellMarked = new boolean[200];
    private static boolean redraw;
    private static boolean hasCleared;
    private static boolean groupsScored;
    private static boolean boardVisible;
    private static boolean isMatching;
    private static boolean blockPending;
    private static boolean flashing;
    private static PieceState currentBoard;
    private static PieceState nextBoard;
    private static PieceState downRepeat;
    private static int[] cellCounts = new int[200];
    private static int[] gridYs = new int[200];
    private long animStart;
    private int animFrame;
    private long blinkTimerA = 0L;
    private long bonusDuration;
    private int bonusLevel;
    private int backgroundIndex = 0;
    /**
     * Parallel effect slots indexed together. A -1 in regionsStart or GemsView2 marks a free slot.
     */
    private static int[] regionsStart = new int[40];
    private static int[] TintedRects = new int[40];
    private static int[] regionsEnd = new int[40];
    private static long[] AnimatingRects = new long[40];
    private static int[] GemsView2 = new int[40];
    private static int[] GemsView = new int[40];
    private static int[] LevelsY2 = new int[40];
    private static int[] GemRenderContextView = new int[40];
    private static int[] SpriteEngine = new int[40];
    private static Image backgroundImage2;

    // 按形状与朝向设置方块各格的偏移和四边标记
    private static PieceState applyVariant(PieceState region, short type) {
        region.variant = type;

        switch (region.shape) {
            case 0:
                // Types 0 and 2 share the horizontal layout, and types 1 and 3 share the vertical
                // one.
                if (type == 0 || type == 2) {
                    region.offsetX[0] = 0;
                    region.offsetY[0] = 0;
                    region.offsetX[1] = 1;
                    region.offsetY[1] = 0;
                    region.offsetX[2] = 2;
                    region.offsetY[2] = 0;
                    // spinCount and spinStep follow the footprint in columns and rows: 3 by 1 for
                    // the horizontal bar, 1 by 3 for the vertical one, and 2 by 2 for the bent
                    // shapes.
                    region.spinCount = (short) region.blockCount;
                    region.spinStep = 1;
                    region.moveType = 1;
                    region.flipX = 0;
                    region.flipY = 0;
                    region.leftSolid[0] = true;
                    region.rightSolid[0] = false;
                    region.belowSolid[0] = true;
                    region.aboveSolid[0] = true;
                    region.leftSolid[1] = false;
                    region.rightSolid[1] = false;
                    region.belowSolid[1] = true;
                    region.aboveSolid[1] = true;
                    region.leftSolid[2] = false;
                    region.rightSolid[2] = true;
                    region.belowSolid[2] = true;
                    region.aboveSolid[2] = true;
                } else {
                    region.offsetX[0] = 0;
                    region.offsetY[0] = 0;
                    region.offsetX[1] = 0;
                    region.offsetY[1] = -1;
                    region.offsetX[2] = 0;
                    region.offsetY[2] = -2;
                    region.spinCount = 1;
                    region.spinStep = (short) region.blockCount;
                    region.moveType = 1;
                    region.flipX = 0;
                    region.flipY = 0;
                    region.leftSolid[0] = true;
                    region.rightSolid[0] = true;
                    region.belowSolid[0] = true;
                    region.aboveSolid[0] = false;
                    region.leftSolid[1] = true;
                    region.rightSolid[1] = true;
                    region.belowSolid[1] = false;
                    region.aboveSolid[1] = false;
                    region.leftSolid[2] = true;
                    region.rightSolid[2] = true;
                    region.belowSolid[2] = false;
                    region.aboveSolid[2] = true;
                }

                return region;
            case 1:
                if (type == 0) {
                    region.offsetX[0] = 0;
                    region.offsetY[0] = 0;
                    region.offsetX[1] = 0;
                    region.offsetY[1] = -1;
                    region.offsetX[2] = 1;
                    region.offsetY[2] = -1;
                    region.spinCount = 2;
                    region.spinStep = 2;
                    region.moveType = 1;
                    region.flipX = 0;
                    region.flipY = 0;
                    region.leftSolid[0] = true;
                    region.rightSolid[0] = true;
                    region.belowSolid[0] = true;
                    region.aboveSolid[0] = false;
                    region.leftSolid[1] = true;
                    region.rightSolid[1] = false;
                    region.belowSolid[1] = false;
                    region.aboveSolid[1] = true;
                    region.leftSolid[2] = false;
                    region.rightSolid[2] = true;
                    region.belowSolid[2] = true;
                    region.aboveSolid[2] = true;
                } else if (type == 1) {
                    region.offsetX[0] = 0;
                    region.offsetY[0] = 0;
                    region.offsetX[1] = 0;
                    region.offsetY[1] = 1;
                    region.offsetX[2] = 1;
                    region.offsetY[2] = 1;
                    region.spinCount = 2;
                    region.spinStep = 2;
                    region.moveType = 1;
                    region.flipX = 1;
                    region.flipY = 0;
                    region.leftSolid[0] = true;
                    region.rightSolid[0] = true;
                    region.belowSolid[0] = false;
                    region.aboveSolid[0] = true;
                    region.leftSolid[1] = true;
                    region.rightSolid[1] = false;
                    region.belowSolid[1] = true;
                    region.aboveSolid[1] = false;
                    region.leftSolid[2] = false;
                    region.rightSolid[2] = true;
                    region.belowSolid[2] = true;
                    region.aboveSolid[2] = true;
                } else if (type == 2) {
                    region.offsetX[0] = 0;
                    region.offsetY[0] = 0;
                    region.offsetX[1] = 1;
                    region.offsetY[1] = 0;
                    region.offsetX[2] = 1;
                    region.offsetY[2] = -1;
                    region.spinCount = 2;
                    region.spinStep = 2;
                    region.moveType = 1;
                    region.flipX = 0;
                    region.flipY = 0;
                    region.leftSolid[0] = true;
                    region.rightSolid[0] = false;
                    region.belowSolid[0] = true;
                    region.aboveSolid[0] = true;
                    region.leftSolid[1] = false;
                    region.rightSolid[1] = true;
                    region.belowSolid[1] = true;
                    region.aboveSolid[1] = false;
                    region.leftSolid[2] = true;
                    region.rightSolid[2] = true;
                    region.belowSolid[2] = false;
                    region.aboveSolid[2] = true;
                } else {
                    region.offsetX[0] = 0;
                    region.offsetY[0] = 0;
                    region.offsetX[1] = 0;
                    region.offsetY[1] = -1;
                    region.offsetX[2] = -1;
                    region.offsetY[2] = -1;
                    region.spinCount = 2;
                    region.spinStep = 2;
                    region.moveType = 1;
                    region.flipX = 0;
                    region.flipY = 2;
                    region.leftSolid[0] = true;
                    region.rightSolid[0] = true;
                    region.belowSolid[0] = true;
                    region.aboveSolid[0] = false;
                    region.leftSolid[1] = false;
                    region.rightSolid[1] = true;
                    region.belowSolid[1] = false;
                    region.aboveSolid[1] = true;
                    region.leftSolid[2] = true;
                    region.rightSolid[2] = false;
                    region.belowSolid[2] = true;
                    region.aboveSolid[2] = true;
                }

                return region;
            case 2:
                region.offsetX[0] = 0;
                region.offsetY[0] = 0;
                region.offsetX[1] = 1;
                region.offsetY[1] = 0;
                region.offsetX[2] = 0;
                region.offsetY[2] = -1;
                region.offsetX[3] = 1;
                region.offsetY[3] = -1;
                region.spinCount = 2;
                region.spinStep = 2;
                region.moveType = 0;
                region.flipX = 0;
                region.flipY = 0;
                region.leftSolid[0] = true;
                region.rightSolid[0] = false;
                region.belowSolid[0] = true;
                region.aboveSolid[0] = true;
                region.aboveSolid[0] = false;
                region.leftSolid[1] = false;
                region.rightSolid[1] = true;
                region.belowSolid[1] = true;
                region.aboveSolid[1] = false;
                region.leftSolid[2] = true;
                region.rightSolid[2] = false;
                region.belowSolid[2] = false;
                region.aboveSolid[2] = true;
                region.leftSolid[3] = false;
                region.rightSolid[3] = true;
                region.belowSolid[3] = false;
                region.aboveSolid[3] = true;
                return region;
            case 3:
                if (boardType == 0 || boardType == 2) {
                    region.offsetX[0] = 0;
                    region.offsetY[0] = 0;
                    region.offsetX[1] = 1;
                    region.offsetY[1] = 0;
                    region.spinCount = 2;
                    region.spinStep = 1;
                    region.moveType = 1;
                    region.flipX = 0;
                    region.flipY = 0;
                    region.leftSolid[0] = true;
                    region.rightSolid[0] = false;
                    region.belowSolid[0] = true;
                    region.aboveSolid[0] = true;
                    region.leftSolid[1] = false;
                    region.rightSolid[1] = true;
                    region.belowSolid[1] = true;
                    region.aboveSolid[1] = true;
                } else {
                    region.offsetX[0] = 0;
                    region.offsetY[0] = 0;
                    region.offsetX[1] = 0;
                    region.offsetY[1] = -1;
                    region.spinCount = 1;
                    region.spinStep = 2;
                    region.moveType = 1;
                    region.flipX = 0;
                    region.flipY = 0;
                    region.leftSolid[0] = true;
                    region.rightSolid[0] = true;
                    region.belowSolid[0] = true;
                    region.aboveSolid[0] = false;
                    region.leftSolid[1] = true;
                    region.rightSolid[1] = true;
                    region.belowSolid[1] = false;
                    region.aboveSolid[1] = true;
                }
            // Case 3 falls through to here. The result is the same, since both paths return
            // region.
            default:
                return region;
        }
    }

    private PieceState checkBoardBounds(PieceState piece) {
        boolean validDown = true;

        for (int i2 = 0; i2 < piece.blockCount; ++i2) {
            // Offsets are in cells and scaled by 10 to the coordinates cellIndexAt takes. x adds
            // the offset, y subtracts it.
            piece.cellIndex[i2] = cellIndexAt(piece.pieceX + piece.offsetX[i2] * 10, piece.pieceY - piece.offsetY[i2] * 10);
            // A negative index means the cell falls outside the board. One such cell makes the
            // whole piece invalid, but every index is still recomputed.
            if (piece.cellIndex[i2] < 0) {
                validDown = false;
            }
        }

        piece.valid = validDown;
        return piece;
    }

    public static void setPendingState(byte b2) {
        GameCanvas.dropLevel = b2;
        // A collection is requested before the redraw flag is set, so memory is freed before the
        // next screen loads.
        System.gc();
        redraw = true;
    }

    private void setState(byte state1, long time1) {
        final byte state2 = state1;

        // The blink timer restarts on every state change.
        this.blinkTimerA = 0L;

        // Leaving state 6 always forces a full redraw.
        if (gameState == 6) {
            redraw = true;
        }

        // Entering state 6 or 7 wipes the neighbour-link bits so stale connectors are not drawn.
        if (state2 == 7 || state2 == 6) {
            for (int i2 = 0; i2 < colSmall.length; ++i2) {
                colSmall[i2] = 0;
            }
        }

        gameState = state2;
        stateStart = time1;

        int i5;

        if (gameState == 7) {
            // The stage index is clamped to the last entry. Stage 9 gets 30000 ms, the same as
            // stage 6.
            timeLimit = stageDurations[stageIndex >= stageDurations.length ? stageDurations.length - 1 : stageIndex];
            currentBoard = null;
            // Both the current and the next piece are built from the preview in downRepeat. It
            // must be read here before createPiece replaces it below.
            currentBoard = new PieceState(this, downRepeat, null);
            currentBoard = positionPiece(currentBoard);
            nextBoard = new PieceState(this, downRepeat, null);
            downRepeat = createPiece();
            centerBoard();
        } else if (gameState == 8) {
            for (int i16 = 0; i16 < colSmall.length; ++i16) {
                colSmall[i16] = 0;
            }

            matchPoints = 0;
            boardVisible = true;
            redraw = true;
            // The elapsed ticks are reported before the counter is reset. Swapping these two lines
            // would report 0.
            RequestTask.report(elapsedTicks, 1, 0, 0);
            elapsedTicks = 0L;
        } else if (gameState == 9) {
            int i17;
            this.blinkTimerA = 0L;
            // boardType cycles 0,1,2,3,0. setScreen receives the new value.
            boardType = (short) ((boardType + 1) % 4);
            frameCounter++;
            bonusTimer++;

            if (frameCounter == 4) {
                // Every fourth entry into state 9, holdPiece steps up by one. It stays put when
                // the cursor sits at maxLevel and holdPiece is 1.
                holdPiece = cursorIndex == maxLevel && holdPiece == 1 ? holdPiece : holdPiece + 1;
                frameCounter = 0;
                // Background index cycles 0..4 and wraps, so the five backgroundNames are used in
                // turn.
                i17 = backgroundIndex == 4 ? 0 : backgroundIndex + 1;

                if (i17 != backgroundIndex) {
                    // The old image reference is dropped before loading, so only one background
                    // needs to be held at a time.
                    backgroundImage2 = null;
                    ResourceLoader.getInstance();
                    backgroundImage2 = ResourceLoader.loadImage(backgroundNames[i17]);
                    backgroundIndex = i17;
                }
            }

            setScreen(boardType);
            redraw = true;
        } else if (gameState == 4 || gameState == 5) {

            // Only the parity of 200 ms steps since stateStart is kept, so animStart is 0 or 1.
            // stateStart was just set to time1, so this is 0 when time1 equals currentTime.
            animStart = (currentTime - stateStart) / 200L & 1L;
            animFrame = 0;

            if (gameState == 4) {
                isMatching = true;
                resolveMatches();
                int i3 = -1;

                for (int i4 = 0; i4 < currentBoard.blockCount; ++i4) {
                    for (i5 = 0; i5 < regionsStart.length; ++i5) {
                        // A -1 in regionsStart marks a free slot. Each placed cell takes the first
                        // free one.
                        if (regionsStart[i5] == -1) {
                            i3 = i5;
                            regionsStart[i3] = currentBoard.cellIndex[i4];
                            break;
                        }
                    }

                    if (i3 != -1) {
                        regionsEnd[i3] = 0;
                        // board values index gemPatterns, so a placed block type must lie in 0..7.
                        i5 = gemPatterns[board[regionsStart[i3]]][2];
                        TintedRects[i3] = i5;
                        AnimatingRects[i3] = currentTime;
                    }
                }
            }
        } else if (gameState == 6) {
            for (int i18 = 0; i18 < board.length; ++i18) {
                colSmall[i18] = 0;
            }

        } else if (gameState == 11) {
            bonusDuration = 0L;
            bonusLevel = 0;
        } else if (gameState == 12) {
            animStart = 0L;
            animFrame = 0;
        } else if (gameState == 14) {
            animStart = 0L;
            animFrame = 0;
        } else if (gameState == 1) {
            RequestTask.report(elapsedTicks, 0, 0, 0);
            elapsedTicks = 0L;

            // Entering state 1 frees every effect slot, both for tinted cells and for score
            // popups.
            for (i5 = 0; i5 < regionsStart.length; ++i5) {
                regionsStart[i5] = -1;
                GemsView2[i5] = -1;
            }
        } else if (gameState == 15) {
            i5 = 0;

            if (bestScore < totalScore) {
                bestScore = totalScore;
                i5 = 1;
            }

            if (bestLevel2 < comboCount4) {
                bestLevel2 = comboCount4;
                i5 = 1;
            }

            if (bestBlocks < blocksDropped) {
                bestBlocks = blocksDropped;
                i5 = 1;
            }

            if (bestCascade < bonusTimer) {
                bestCascade = bonusTimer;
                i5 = 1;
            }

            // The save runs only when at least one record improved.
            if (i5 != 0) {
                saveGame();
            }
        }


    }

    private void resolveMatches() {
        keyEvent = false;

        for (int i1 = 0; i1 < currentBoard.blockCount; ++i1) {
            if (currentBoard.cellIndex[i1] >= 0) {
                // The piece is written into the board first, so group counting below sees the new
                // cells. Cells with negative indices are skipped.
                board[currentBoard.cellIndex[i1]] = currentBoard.blockTypes[i1];
            }
        }

        countGroups();
        linkCells();

        for (int i2 = 0; i2 < cellMarked.length; ++i2) {
            cellMarked[i2] = false;
        }

        for (int i3 = 0; i3 < currentBoard.cellIndex.length; ++i3) {
            int neighbor;
            int j3;

            // Only an index of exactly -1 ends the game through state 1. Other negative values are
            // ignored.
            if ((j3 = currentBoard.cellIndex[i3]) == -1) {
                setState((byte) 1, currentTime);
            } else if (j3 >= 0) {
                int i4 = 0;
                // This marks the placed cell and any same-coloured orthogonal neighbours.
                cellMarked[j3] = true;

                for (int j4 = 0; j4 < 4; ++j4) {
                    if ((neighbor = neighborIndex(j3, j4, 1)) >= 0 && board[neighbor] == board[j3]) {
                        cellMarked[neighbor] = true;
                    }
                }
            }
        }

        tallyPoints();

        // Flashing is set once any group reaches 3, unless a block is pending. The loop stops at
        // the first hit.
        if (!blockPending) {
            for (int j4 = 0; j4 < cellCounts.length && !flashing; ++j4) {
                if (cellCounts[j4] >= 3) {
                    flashing = true;
                }
            }
        }

        int k4;

        if (matchPoints > 0) {
            // A popup goes into the first free slot only. When all 40 are taken, no popup is
            // shown.
            for (k4 = 0; k4 < GemsView2.length; ++k4) {
                if (GemsView2[k4] == -1) {
                    // flipY indexes cellIndex here, so every variant must set flipY below
                    // blockCount. Type 3 of shape 1 uses 2, which picks the third cell.
                    GemsView2[k4] = currentBoard.cellIndex[currentBoard.flipY];
                    LevelsY2[k4] = currentBoard.spinCount;
                    GemRenderContextView[k4] = 0;
                    SpriteEngine[k4] = 0;
                    GemsView[k4] = highScore;
                    break;
                }
            }
        }
    }

    private void tallyPoints() {
        for (int i1 = 0; i1 < cellFilled.length; ++i1) {
            cellFilled[i1] = false;
            gridYs[i1] = cellCounts[i1];
        }

        int i2 = 0;

        for (int i3 = 0; i3 < cellCounts.length; ++i3) {
            if (gridYs[i3] >= 3) {
                int b2 = 0;

                // A group of n cells is worth 2*(1+...+(n-2)), which is (n-2)(n-1). So 3 cells
                // score 2, 4 score 6 and 5 score 12.
                for (int j3 = 1; j3 <= cellCounts[i3] - 2; ++j3) {
                    b2 += j3;
                }

                i2 += b2 << 1;
                // scoreGroup zeroes gridYs across the rest of the group, so each group is added
                // once, by its lowest-index cell.
                scoreGroup(i3);
            }

            cellFilled[i3] = true;
            gridYs[i3] = 0;
        }

        // highScore holds only the gain from this placement. For example, if groups were worth 6
        // before and are worth 14 now, highScore is 8 and matchPoints becomes 14.
        highScore = i2 - matchPoints;
        matchPoints = i2;
        groupsScored = true;
    }

    // 为每个可消除格记录与同色相邻格的连接方向（按位）
    private void linkCells() {
        int i1 = 0;

        for (int i2 = 0; i2 < board.length; ++i2) {
            colSmall[i2] = 0;

            if (cellCounts[i2] >= 3) {
                for (int j2 = 0; j2 < 4; ++j2) {
                    int neighbor;
                    if ((neighbor = neighborIndex(i2, j2, 1)) >= 0 && board[neighbor] == board[i2]) {
                        // Bit j is set for a same-coloured neighbour in direction j. For example,
                        // neighbours in directions 0 and 2 give 5. Cells outside groups of 3 or
                        // more keep 0.
                        colSmall[i2] = (byte) (colSmall[i2] | 1 << j2);
                    }
                }
            }
        }

    }

    private void countGroups() {
        int i1;

        for (i1 = 0; i1 < cellCounts.length; ++i1) {
            cellFilled[i1] = false;
            cellCounts[i1] = 0;
        }

        // The first pass stores the group size only at the cell where each flood fill started.
        for (i1 = 0; i1 < cellCounts.length; ++i1) {
            if (board[i1] != -1 && !cellFilled[i1]) {
                cellFilled[i1] = true;
                cellCounts[i1] = countGroup(i1);
            }
        }

        int j2;

        for (j2 = 0; j2 < cellCounts.length; ++j2) {
            cellFilled[j2] = false;
        }

        // The second pass copies that size to every cell of its group. Afterwards every member of
        // a group of 3 or more holds the full size.
        for (j2 = 0; j2 < cellCounts.length; ++j2) {
            if (cellCounts[j2] >= 3) {
                cellFilled[j2] = true;

                for (int i2 = 0; i2 < 4; ++i2) {
                    int neighbor;
                    if ((neighbor = neighborIndex(j2, i2, 1)) >= 0 && board[j2] != -1 && board[j2] == board[neighbor] && !cellFilled[neighbor]) {
                        cellCounts[neighbor] = cellCounts[j2];
                        cellFilled[neighbor] = true;
                        markGroup(neighbor);
                    }
                }

                // phase moves from 0 to 1 only once. This needs boardType 0 and audio to be ready.
                if (boardType == 0 && audioReady && phase == 0) {
                    phase = 1;
                }
            }
        }

    }

    /**
     * Copies the group size from i1 to each unvisited same-coloured neighbour, recursing across
     * the whole region.
     */
    private void markGroup(int i1) {
        int i3 = 0;
        for (int i2 = 0; i2 < 4; ++i2) {
            int k2;
            if ((k2 = neighborIndex(i1, i2, 1)) >= 0 && board[i1] != -1 && board[i1] == board[k2] && !cellFilled[k2]) {
                cellCounts[k2] = cellCounts[i1];
                cellFilled[k2] = true;
                markGroup(k2);
            }
        }

    }

    private void checkLanding() {
        int i1 = 0;

        for (int i2 = 0; i2 < currentBoard.blockCount && i1 == 0; ++i2) {
            // The piece counts as blocked if any cell lies off the board or on an occupied cell.
            // That ends the game. Otherwise it locks in through state 4.
            if (currentBoard.cellIndex[i2] < 0 || currentBoard.cellIndex[i2] >= 0 && board[currentBoard.cellIndex[i2]] != -1) {
                i1 = 1;
            }
        }

        byte b2;
        GameCanvas canvas2;
        if (i1 != 0) {
            canvas2 = this;
            b2 = 1;
        } else {
            canvas2 = this;
            b2 = 4;
        }
        canvas2.setState(b2, currentTime);

    }

    private void clearGroups() {
        int points = 0;

        matchPoints = 0;

        for (int i2 = 0; i2 < cellCounts.length; ++i2) {
            // The chain length is reset for every cell, so blocksDropped records the largest
            // single group removed.
            chainLength2 = 0;
            if (cellCounts[i2] >= 3) {
                hasCleared = true;

                for (int j3 = 1; j3 <= cellCounts[i2] - 2; ++j3) {
                    points += j3;
                }

                ++chainLength2;
                totalScore += points << 1;
                removeGroup(i2);

                // Each group is cleared from the cell where the scan meets it. removeGroup empties
                // the rest of the group.
                board[i2] = -1;
                redraw = true;

                if (blocksDropped < chainLength2) {
                    blocksDropped = chainLength2;
                }
            }

            cellFilled[i2] = true;
            cellCounts[i2] = 0;
        }

        GameCanvas canvas2;
        byte b4;
        // The clear leads to state 6, or to state 14 when it ran during state 13.
        if (gameState != 13) {
            canvas2 = this;
            b4 = 6;
        } else {
            canvas2 = this;
            b4 = 14;
        }

        canvas2.setState(b4, currentTime);

    }

    /**
     * Returns the size of the same-coloured connected region around i1. Cells are marked visited
     * before recursing, so none is counted twice. Recursion can go as deep as the 200 board cells.
     */
    private int countGroup(int i1) {
        int i2 = 1;
        int i3 = 0;

        for (int i4 = 0; i4 < 4; ++i4) {
            int j4;
            if ((j4 = neighborIndex(i1, i4, 1)) >= 0 && board[j4] != -1 && board[j4] == board[i1] && !cellFilled[j4]) {
                cellFilled[j4] = true;
                i2 += countGroup(j4);
            }
        }

        return i2;
    }

    private void removeGroup(int i1) {
        int i2 = 0;
        cellCounts[i1] = i2;

        for (int i3 = 0; i3 < 4; ++i3) {
            int i4;

            if ((i4 = neighborIndex(i1, i3, 1)) >= 0 && board[i1] == board[i4] && cellFilled[i4]) {
                ++chainLength2;
                cellFilled[i1] = false;
                removeGroup(i4);

                board[i4] = -1;
            }
        }

    }

    private void scoreGroup(int i1) {
        int i2 = 0;
        gridYs[i1] = i2;

        for (int i3 = 0; i3 < 4; ++i3) {
            int i4;

            if ((i4 = neighborIndex(i1, i3, 1)) >= 0 && board[i1] == board[i4] && !cellFilled[i4]) {
                cellFilled[i1] = true;
                scoreGroup(i4);
            }
        }

    }
}
