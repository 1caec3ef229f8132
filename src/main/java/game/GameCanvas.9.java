package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen game canvas on a 176 by 208 screen, painted according to gameState. Most state is
 * static, and dirty flags limit each paint to the parts that changed.
 */
public final class GameCanvas extends Canvas {
    public PlayField canvas = null;
    public static byte mode = 0;
    public static byte gameState = 0;
    private static long savedTime;
    public int baseY2 = 85;
    public static Image boardImage;
    public static int level;
    public static long lastStepTime;
    public static String[] menuLabels;
    private static final String[] backgroundNames = {"gameback3.png", "gameback1.png", "gameback2.png", "gameback0.png",
            "gameback4.png"};
    public static SpriteSheet font;
    public static Image statsBackgroundImage;
    public static Image blockImage;
    public static int level2 = 0;
    public static long currentTime = 0L;
    // tile patterns, indexed by gem kind
    private static int[][] gemPatterns = {GameCanvas.paletteSecond, GameCanvas.paletteThird, GameCanvas.paletteFourth,
            GameCanvas.paletteFifth, GameCanvas.paletteSixth, GameCanvas.paletteSeventh, GameCanvas.paletteEighth,
            GameCanvas.paletteNinth};
    /**
     * State 11 reads gemPatterns[cursorIndex - 1], so the index must be 1 to 8 there.
     */
    private static byte cursorIndex = GameCanvas.defaultCursorIndex;
    private static long timeLimit = 0L;
    private static byte currentTransform = 0;
    private static String textToDraw;
    private static long eventTime;
    private static short boardType;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static int transitionInX;
    private static int transitionInY;
    private static int transitionOutX;
    private static int transitionOutY;
    private static int resetX;
    private static int resetY;
    private static int boardX3;
    private static int boardY2;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int comboX;
    private static int comboY;
    private static int comboTextX;
    private static int comboTextY;
    private static int setupX;
    private static int setupY;
    /**
     * There is one entry per cell of the 100 by 200 pixel board in 10-pixel cells, so 10 columns
     * by 20 rows. -1 means empty; any other value indexes gemPatterns and must be 0 to 7.
     */
    private static byte[] board2 = new byte[200];
    /**
     * Cells flagged here are repainted once and then cleared. A flag on an empty cell stays set
     * until the cell is filled.
     */
    private static boolean[] cellMarked = new boolean[200];
    private static boolean redraw;
    private static boolean boardDirty;
    private static boolean hasCleared;
    private static boolean groupsScored;
    private static boolean changed;
    private static boolean bonusPending;
    private static boolean transitionActive;
    private static boolean highlightDirty;
    private static boolean boardVisible;
    private static boolean showEndOverlay;
    private static int bonusX;
    private static int bonusY;
    private static int bonusWidth;
    private static int bonusHeight;
    private static int highlightWidth;
    private static int highlightHeight;
    private static int boardLeft;
    private static int boardRight;
    private static int boardTop;
    private static int boardBottom;
    private static int frameX;
    private static int frameWidth;
    private static int highlightX;
    private static int highlightY;
    private static int highlightFrameX;
    private static int highlightFrameY;
    private static PieceState currentBoard;
    private static PieceState nextBoard;
    /**
     * Parallel to board2. A count of 3 or more selects the cell for the highlight overlay in
     * states 5, 12, 13 and 14.
     */
    private static int[] cellCounts = new int[200];
    /**
     * Holds 100 * 200 ARGB pixels, one per board pixel. The board overlays read it with scanlength
     * 100. The single-cell overlays read only its first 100 entries, as a 10 by 10 block with
     * scanlength 10.
     */
    private static int[] gridCells = new int[20000];
    private long animStart;
    private boolean flashToggle = false;
    private int fillAmount = 0;
    private static int[] markerIndex = new int[40];
    private static int[] markerColor = new int[40];
    private static int[] markerSize = new int[40];
    private static int[] labelIndex = new int[40];
    private static int[] labelValue = new int[40];
    private static int[] labelOffset = new int[40];
    private static int[] labelDy = new int[40];
    private static int[] labelDx = new int[40];
    private static Image backgroundImage;
    private static SpriteSheet[] fonts = new SpriteSheet[4];
    private static SpriteSheet[] bigNumberFonts = new SpriteSheet[4];
    private static Animation gameBoxes;
    private static Animation transitionOutAnimation;
    private static Animation transitionInAnimation;
    private static Animation highlightSprites;
    private static Animation resetAnimation;
    private static Animation comboAnimation;
    private static Animation setupAnimation;

    /**
     * Each state repaints a panel when redraw or that panel's own flag is set. The flag is cleared
     * right after drawing so that the panel is skipped next time. Clip rectangles are set before
     * each region because drawing calls leave the clip where they set it.
     */
    private void paintScreen(Graphics g) {
        int i;
        switch (gameState) {
            case 0:
            case 3:
            case 16:
                // redraw forces every panel and the background to repaint in this call.
                if (redraw) {
                    drawBackground(g);
                }

                if (boardVisible) {
                    // The clip is reset to the full screen because earlier drawing may have
                    // narrowed it. The frame index is boardType * 5 + 3, plus 1 while the board is
                    // visible. For example, boardType 2 uses frames 13 and 14.
                    g.setClip(0, 0, 176, 208);

                    // DRAW BOARD
                    gameBoxes.drawFrame(g, boardType * 5 + 3 + 1, frameX, frameWidth, (byte) 0);
                } else {
                    g.setClip(0, 0, 176, 208);

                    // DRAW FRAME
                    gameBoxes.drawFrame(g, boardType * 5 + 3, frameX, frameWidth, (byte) 0);
                }

                // DRAW SCORE
                if (redraw || hasCleared) {
                    drawScore(g);

                    hasCleared = false;
                }

                // DRAW STATS
                if (redraw || groupsScored) {
                    drawStats(g, true);

                    groupsScored = false;
                }

                // DRAW TIME
                if (redraw || changed) {
                    drawText(g, formatTime(timeLimit));
                    changed = false;
                }

                if (redraw || bonusPending) {
                    drawProgress(g);
                    bonusPending = false;
                }

                // DRAW BACKGROUND
                if (redraw || boardDirty) {
                    // This limits the background repaint to the 100 by 200 board at 3,4, so the
                    // panels drawn above are not overwritten.
                    g.setClip(3, 4, 100, 200);

                    // With no background image, the screen is filled with colour -28416 and the
                    // listed areas in black instead.
                    if (backgroundImage == null) {
                        g.setColor(-28416);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x000000);
                        g.fillRect(boardX3, boardY2, 100, 200);
                        g.fillRect(areaX, areaY, areaWidth, areaHeight);
                        g.fillRect(bonusX, bonusY, bonusWidth, bonusHeight);
                        g.fillRect(boardLeft, boardRight, boardTop, boardBottom);
                    } else {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        g.drawImage(backgroundImage, 0, 0, 20);
                    }

                    // DRAW BOARD TILES
                    for (i = 0; i < board2.length; i++) {
                        if (board2[i] != -1) {
                            drawTile(g, gemPatterns[board2[i]], cellX(i), cellY(i), i);
                        }
                    }

                    boardDirty = false;
                }

                // This runs after the full tile pass, so single-cell updates appear even when
                // boardDirty is false.
                for (i = 0; i < cellMarked.length; i++) {
                    if (cellMarked[i] && board2[i] != -1) {
                        drawTile(g, gemPatterns[board2[i]], cellX(i), cellY(i), i);
                        cellMarked[i] = false;
                    }
                }

                // The current piece and then the next piece are drawn after the tiles, so they
                // stay on top.
                if (currentBoard != null) {
                    drawBoard(g, currentBoard, true, true);
                }

                if (nextBoard != null) {
                    drawBoard(g, nextBoard, false, true);
                }

                // State 16 adds the end overlay over everything, with the full-screen clip.
                if (gameState == 16) {
                    g.setClip(0, 0, 176, 208);

                    drawEndOverlay(g, false);
                }

                redraw = false;
                break;

            case 1:
                if (redraw) {
                    drawBackground(g);
                }

                if (boardVisible) {
                    g.setClip(0, 0, 176, 208);

                    // DRAW BOARD
                    gameBoxes.drawFrame(g, boardType * 5 + 3 + 1, frameX, frameWidth, (byte) 0);
                } else {
                    g.setClip(0, 0, 176, 208);
                    // DRAW FRAME
                    gameBoxes.drawFrame(g, boardType * 5 + 3, frameX, frameWidth, (byte) 0);
                }


                if (redraw || hasCleared) {
                    drawScore(g);

                    hasCleared = false;
                }

                // DRAW SOME STATISTICS
                if (redraw || groupsScored) {
                    drawStats(g, true);

                    groupsScored = false;
                }

                // DRAW TIME

                if (redraw || changed) {
                    drawText(g, formatTime(timeLimit));
                    changed = false;
                }

                if (redraw || bonusPending) {
                    drawProgress(g);
                    bonusPending = false;
                }

                // DRAW BACKGROUND
                if (redraw || boardDirty) {
                    g.setClip(3, 4, 100, 200);

                    if (backgroundImage == null) {
                        g.setColor(-28416);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x000000);
                        g.fillRect(boardX3, boardY2, 100, 200);
                        g.fillRect(areaX, areaY, areaWidth, areaHeight);
                        g.fillRect(bonusX, bonusY, bonusWidth, bonusHeight);
                        g.fillRect(boardLeft, boardRight, boardTop, boardBottom);
                    } else {
                        g.drawImage(backgroundImage, 0, 0, 20);
                    }

                    // DRAW BOARD TILES
                    for (i = 0; i < board2.length; i++) {
                        if (board2[i] != -1) {
                            drawTile(g, gemPatterns[board2[i]], cellX(i), cellY(i), i);
                        }
                    }

                    boardDirty = false;
                }

                for (i = 0; i < cellMarked.length; i++) {
                    if (cellMarked[i] && board2[i] != -1) {
                        drawTile(g, gemPatterns[board2[i]], cellX(i), cellY(i), i);
                        cellMarked[i] = false;
                    }
                }

                // DRAW STONES
                if (currentBoard != null) {

                    // While flashToggle is set, the current piece is drawn with false instead of
                    // true as drawBoard's last argument.
                    if (flashToggle) {
                        drawBoard(g, currentBoard, true, false);
                    } else {
                        drawBoard(g, currentBoard, true, true);
                    }

                }

                // DRAW STRIP
                if (nextBoard != null) {
                    drawBoard(g, nextBoard, false, true);
                }

                redraw = false;
                break;

            case 2:
                if (redraw) {
                    drawBackground(g);
                }

                if (redraw || hasCleared) {
                    drawScore(g);

                    hasCleared = false;
                }

                if (redraw || groupsScored) {
                    drawStats(g, true);

                    groupsScored = false;
                }

                // DRAW TIME
                if (redraw || changed) {
                    drawText(g, formatTime(timeLimit));
                    changed = false;
                }

                if (redraw || bonusPending) {
                    drawProgress(g);
                    bonusPending = false;
                }

                // DRAW BACKGROUND
                if (redraw || boardDirty) {
                    g.setClip(3, 4, 100, 200);

                    if (backgroundImage == null) {
                        g.setColor(-28416);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x000000);
                        g.fillRect(boardX3, boardY2, 100, 200);
                        g.fillRect(areaX, areaY, areaWidth, areaHeight);
                        g.fillRect(bonusX, bonusY, bonusWidth, bonusHeight);
                        g.fillRect(boardLeft, boardRight, boardTop, boardBottom);
                    } else {
                        g.drawImage(backgroundImage, 0, 0, 20);
                    }

                    // DRAW BOARD TILES
                    for (i = 0; i < board2.length; i++) {
                        if (board2[i] != -1) {
                            drawTile(g, gemPatterns[board2[i]], cellX(i), cellY(i), i);
                        }
                    }

                    boardDirty = false;
                }

                for (i = 0; i < cellMarked.length; i++) {
                    if (cellMarked[i] && board2[i] != -1) {
                        drawTile(g, gemPatterns[board2[i]], cellX(i), cellY(i), i);
                        cellMarked[i] = false;
                    }
                }

                if (currentBoard != null) {
                    drawBoard(g, currentBoard, true, true);
                }

                // DRAW STRIP
                if (nextBoard != null) {
                    drawBoard(g, nextBoard, false, true);
                }

                g.setClip(0, 0, 176, 208);

                // The full-screen clip lets the setup animation extend outside the board. Its time
                // runs from eventTime.
                setupAnimation.drawAnimation(g, 0, currentTime - eventTime, setupX, setupY, (byte) 0, false);

                redraw = false;
                break;

            case 4:
                if (redraw) {
                    drawBackground(g);
                }

                if (boardVisible) {
                    g.setClip(0, 0, 176, 208);

                    // DRAW BOARD
                    gameBoxes.drawFrame(g, boardType * 5 + 3 + 1, frameX, frameWidth, (byte) 0);
                } else {
                    g.setClip(0, 0, 176, 208);

                    // DRAW FRAME
                    gameBoxes.drawFrame(g, boardType * 5 + 3, frameX, frameWidth, (byte) 0);
                }

                // restore the highlighted area and draw its sprite
                if (highlightDirty) {
                    // Only the highlight rectangle is restored from the background before sprite
                    // frame (boardType << 1) + 1 is drawn. For example, boardType 3 uses frame 7.
                    g.setClip(highlightX, highlightY, highlightWidth, highlightHeight);

                    if (backgroundImage == null) {
                        g.setColor(-28416);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x000000);
                        g.fillRect(boardX3, boardY2, 100, 200);
                        g.fillRect(areaX, areaY, areaWidth, areaHeight);
                        g.fillRect(bonusX, bonusY, bonusWidth, bonusHeight);
                        g.fillRect(boardLeft, boardRight, boardTop, boardBottom);
                    } else {
                        g.drawImage(backgroundImage, 0, 0, 20);
                    }

                    highlightSprites.drawFrame(g, (boardType << 1) + 1, highlightFrameX, highlightFrameY, (byte) 0);
                    highlightDirty = false;
                }

                if (redraw || hasCleared) {
                    drawScore(g);

                    hasCleared = false;
                }

                if (redraw || groupsScored) {
                    // State 4 is the only state that passes false to drawStats.
                    drawStats(g, false);

                    groupsScored = false;
                }

                if (redraw || changed) {
                    drawText(g, formatTime(timeLimit));
                    changed = false;
                }

                if (redraw || bonusPending) {
                    drawProgress(g);
                    bonusPending = false;
                }

                if (redraw || boardDirty) {
                    // DRAW BOARD TILES
                    for (i = 0; i < board2.length; i++) {
                        if (board2[i] != -1) {
                            drawTile(g, gemPatterns[board2[i]], cellX(i), cellY(i), i);
                        }
                    }

                    boardDirty = false;
                }

                if (currentBoard != null) {
                    g.setClip(0, 0, 176, 208);

                    for (i = 0; i < currentBoard.count; i++) {
                        int x = cellX(currentBoard.cells[i]);
                        int y = cellY(currentBoard.cells[i]);
                        // Cells with a negative index are skipped. Until animStart is set, each
                        // cell is drawn as a plain white 10 by 10 square.
                        if (currentBoard.cells[i] >= 0) {
                            if (animStart == 0L) {
                                g.setColor(-1);
                                g.fillRect(x, y, 10, 10);
                            } else {
                                drawTile(g, gemPatterns[currentBoard.kinds[i]], x, y, -1);
                            }
                        }
                    }
                }

                if (nextBoard != null) {
                    drawBoard(g, nextBoard, false, true);
                }

                redraw = false;
                break;

            case 5:
                g.setClip(0, 0, 176, 208);

                // State 5 repaints only the cells with a count of 3 or more. Until animStart is
                // set, the 10 by 10 overlay from gridCells is blended over each of them.
                for (i = 0; i < cellCounts.length; i++) {
                    if (cellCounts[i] >= 3) {
                        int x = cellX(i);
                        int y = cellY(i);

                        if (animStart == 0L) {
                            drawTile(g, gemPatterns[board2[i]], x, y, i);
                            g.drawRGB(gridCells, 0, 10, x, y, 10, 10, true);
                        } else {
                            drawTile(g, gemPatterns[board2[i]], x, y, i);
                        }

                    }
                }
                break;

            case 6:
            case 7:
                if (redraw) {
                    drawBackground(g);
                }

                if (redraw || hasCleared) {
                    drawScore(g);

                    hasCleared = false;
                }

                if (redraw || groupsScored) {
                    drawStats(g, true);

                    groupsScored = false;
                }

                if (redraw || changed) {
                    drawText(g, formatTime(timeLimit));
                    changed = false;
                }

                if (redraw || bonusPending) {
                    drawProgress(g);
                    bonusPending = false;
                }

                if (redraw || boardDirty) {
                    g.setClip(3, 4, 100, 200);

                    // DRAW BACKGROUND
                    if (backgroundImage == null) {
                        g.setColor(-28416);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x000000);
                        g.fillRect(boardX3, boardY2, 100, 200);
                        g.fillRect(areaX, areaY, areaWidth, areaHeight);
                        g.fillRect(bonusX, bonusY, bonusWidth, bonusHeight);
                        g.fillRect(boardLeft, boardRight, boardTop, boardBottom);
                    } else {
                        g.drawImage(backgroundImage, 0, 0, 20);
                    }

                    // DRAW BOARD TILES
                    for (i = 0; i < board2.length; i++) {
                        if (board2[i] != -1) {
                            drawTile(g, gemPatterns[board2[i]], cellX(i), cellY(i), i);
                        }
                    }

                    boardDirty = false;
                }

                if (currentBoard != null) {
                    drawBoard(g, currentBoard, true, true);
                }

                if (nextBoard != null) {
                    drawBoard(g, nextBoard, false, true);
                }

                redraw = false;
                break;

            case 8:
                // The transition-in is drawn only while transitionActive is set: first the
                // background and tiles, then the 100 by 200 gridCells overlay at the board origin,
                // then the animation.
                if (transitionActive) {
                    g.setClip(boardX3, boardY2, 100, 200);

                    // DRAW BACKGROUND
                    if (backgroundImage == null) {
                        g.setColor(-28416);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x000000);
                        g.fillRect(boardX3, boardY2, 100, 200);
                        g.fillRect(areaX, areaY, areaWidth, areaHeight);
                        g.fillRect(bonusX, bonusY, bonusWidth, bonusHeight);
                        g.fillRect(boardLeft, boardRight, boardTop, boardBottom);
                    } else {
                        g.drawImage(backgroundImage, 0, 0, 20);
                    }

                    // DRAW BOARD TILES
                    for (i = 0; i < board2.length; i++) {
                        if (board2[i] != -1) {
                            drawTile(g, gemPatterns[board2[i]], cellX(i), cellY(i), i);
                        }
                    }

                    g.setClip(boardX3, boardY2, 100, 200);

                    g.drawRGB(gridCells, 0, 100, boardX3, boardY2, 100, 200, true);

                    // the animation returns -1 once it has finished
                    if (transitionInAnimation.drawAnimation(g, boardType, currentTime - eventTime, transitionInX, transitionInY, (byte) 0, false) == -1) {
                        // When the transition-in ends, the game moves on to state 9.
                        setState((byte) 9, currentTime);
                    }
                }
                break;

            case 9:
                if (redraw) {
                    drawBackground(g);
                }

                if (redraw || hasCleared) {
                    drawScore(g);

                    hasCleared = false;
                }

                if (redraw || groupsScored) {
                    drawStats(g, true);

                    groupsScored = false;
                }

                if (redraw || changed) {
                    drawText(g, formatTime(timeLimit));
                    changed = false;
                }

                if (redraw || bonusPending) {
                    drawProgress(g);
                    bonusPending = false;
                }

                if (currentBoard != null) {
                    drawBoard(g, currentBoard, true, true);
                }

                if (nextBoard != null) {
                    drawBoard(g, nextBoard, false, true);
                }

                // In state 9, the pieces are drawn before the transition block, and the overlay
                // below is drawn with the full-screen clip.
                if (transitionActive) {
                    g.setClip(3, 4, 100, 200);

                    // DRAW BACKGROUND
                    if (backgroundImage == null) {
                        g.setColor(-28416);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x000000);
                        g.fillRect(boardX3, boardY2, 100, 200);
                        g.fillRect(areaX, areaY, areaWidth, areaHeight);
                        g.fillRect(bonusX, bonusY, bonusWidth, bonusHeight);
                        g.fillRect(boardLeft, boardRight, boardTop, boardBottom);
                    } else {
                        g.drawImage(backgroundImage, 0, 0, 20);
                    }

                    // DRAW BOARD TILES
                    for (i = 0; i < board2.length; i++) {
                        if (board2[i] != -1) {
                            drawTile(g, gemPatterns[board2[i]], cellX(i), cellY(i), i);
                        }
                    }

                    g.setClip(0, 0, 176, 208);

                    g.drawRGB(gridCells, 0, 100, boardX3, boardY2, 100, 200, true);

                    if (transitionOutAnimation.drawAnimation(g, boardType, currentTime - eventTime, transitionOutX, transitionOutY, (byte) 0, false) == -1) {
                        // When the transition-out ends, the game goes to state 7.
                        setState((byte) 7, currentTime);
                    }
                }

                redraw = false;
                break;

            case 10:
                if (redraw) {
                    drawBackground(g);
                }

                if (redraw || hasCleared) {
                    drawScore(g);

                    hasCleared = false;
                }

                if (redraw || groupsScored) {
                    drawStats(g, true);

                    groupsScored = false;
                }

                if (redraw || changed) {
                    drawText(g, formatTime(timeLimit));
                    changed = false;
                }

                if (redraw || bonusPending) {
                    drawProgress(g);
                    bonusPending = false;
                }

                // DRAW STRIP
                if (nextBoard != null) {
                    drawBoard(g, nextBoard, false, true);
                }

                // State 10 repaints the background and tiles on every call, not only when dirty,
                // because the reset animation moves over them.
                g.setClip(3, 4, 100, 200);

                // DRAW BACKGROUND
                if (backgroundImage == null) {
                    g.setColor(-28416);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(0x000000);
                    g.fillRect(boardX3, boardY2, 100, 200);
                    g.fillRect(areaX, areaY, areaWidth, areaHeight);
                    g.fillRect(bonusX, bonusY, bonusWidth, bonusHeight);
                    g.fillRect(boardLeft, boardRight, boardTop, boardBottom);
                } else {
                    g.drawImage(backgroundImage, 0, 0, 20);
                }

                // DRAW BOARD TILES
                for (i = 0; i < board2.length; i++) {
                    if (board2[i] != -1) {
                        drawTile(g, gemPatterns[board2[i]], cellX(i), cellY(i), i);
                    }
                }

                g.setClip(3, 4, 100, 200);

                if (resetAnimation.drawAnimation(g, boardType - 1, currentTime - eventTime, resetX, resetY, (byte) 0, false) == -1) {
                    // When the reset animation finishes, the game returns to state 0.
                    setState((byte) 0, currentTime);
                }

                redraw = false;
                break;

            case 11:
                if (redraw || bonusPending) {
                    drawProgress(g);
                    bonusPending = false;
                }

                g.setClip(clipX, clipY, clipWidth, clipHeight);

                // While showEndOverlay is set, blockImage covers the clip rectangle. Otherwise the
                // board is repainted under its own clip.
                if (showEndOverlay) {
                    g.drawImage(blockImage, clipX, clipY, 20);
                } else {
                    g.setClip(3, 4, 100, 200);

                    if (backgroundImage == null) {
                        g.setColor(-28416);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x000000);
                        g.fillRect(boardX3, boardY2, 100, 200);
                        g.fillRect(areaX, areaY, areaWidth, areaHeight);
                        g.fillRect(bonusX, bonusY, bonusWidth, bonusHeight);
                        g.fillRect(boardLeft, boardRight, boardTop, boardBottom);
                    } else {
                        g.drawImage(backgroundImage, 0, 0, 20);
                    }

                    // DRAW BOARD TILES
                    for (i = 0; i < board2.length; i++) {
                        if (board2[i] != -1) {
                            drawTile(g, gemPatterns[board2[i]], cellX(i), cellY(i), i);
                        }
                    }
                }
                // The first call draws the fixed four-colour border at full size 20. The second
                // draws the selected gem's pattern over it to fillAmount.
                drawBorder(g, new int[]{-3487030, -6118750, -8553091, -14737633}, 13, 104, 20, 20);
                drawBorder(g, gemPatterns[cursorIndex - 1], 13, 104, 20, fillAmount);

                redraw = false;
                break;

            case 12:
            case 13: {
                if (redraw) {
                    drawBackground(g);
                }

                if (boardVisible) {
                    g.setClip(0, 0, 176, 208);

                    // DRAW BOARD
                    gameBoxes.drawFrame(g, boardType * 5 + 3 + 1, frameX, frameWidth, (byte) 0);
                } else {
                    g.setClip(0, 0, 176, 208);

                    // DRAW FRAME
                    gameBoxes.drawFrame(g, boardType * 5 + 3, frameX, frameWidth, (byte) 0);
                }

                if (redraw || hasCleared) {
                    drawScore(g);

                    hasCleared = false;
                }

                if (redraw || groupsScored) {
                    drawStats(g, true);

                    groupsScored = false;
                }

                if (redraw || changed) {
                    drawText(g, formatTime(timeLimit));
                    changed = false;
                }

                if (redraw || bonusPending) {
                    drawProgress(g);
                    bonusPending = false;
                }

                if (nextBoard != null) {
                    drawBoard(g, nextBoard, false, true);
                }

                // In states 12 and 13, the glow is drawn under all tiles. Until animStart is set,
                // cells counted 3 or more get the 10 by 10 overlay.
                g.setClip(boardX3, boardY2, 100, 200);

                drawGlow(g, boardY2);

                for (i = 0; i < cellCounts.length; i++) {
                    if (board2[i] != -1) {
                        int x = cellX(i);
                        int y = cellY(i);

                        if (animStart == 0L && cellCounts[i] >= 3) {
                            drawTile(g, gemPatterns[board2[i]], x, y, i);
                            g.drawRGB(gridCells, 0, 10, x, y, 10, 10, true);
                        } else {
                            drawTile(g, gemPatterns[board2[i]], x, y, i);
                        }
                    }
                }

                g.setClip(boardX3, boardY2, 100, 200);

                // currentTransform as decimal text, for example 12 gives "12". It is laid out
                // below according to board orientation.
                textToDraw = String.valueOf(currentTransform);

                // lay the text out to match the board orientation
                switch (boardType) {
                    case 1: {
                        StringBuffer tmp = new StringBuffer(textToDraw);
                        int trueAmount = tmp.length();
                        // Newlines are inserted from the last gap back to the first, so the
                        // positions of earlier gaps are not shifted by each insert. For example,
                        // "123" becomes "1\n2\n3".
                        for (int i2 = trueAmount - 1; i2 > 0; i2--) {
                            tmp = tmp.insert(i2, '\n');
                        }
                        textToDraw = tmp.toString();
                        break;
                    }
                    case 2:
                        // On board type 2 the digits are reversed, so "12" is drawn as "21".
                        textToDraw = new StringBuffer(textToDraw).reverse().toString();
                        break;
                    case 3: {
                        StringBuffer tmp = new StringBuffer(textToDraw);
                        int trueAmount = tmp.length();
                        for (int i2 = trueAmount - 1; i2 > 0; i2--) {
                            tmp = tmp.insert(i2, '\n');
                        }
                        // This reverses the digits and the newlines together, so "12" becomes
                        // "2\n1" and the number reads bottom to top.
                        textToDraw = tmp.reverse().toString();
                        break;
                    }
                    default:
                        break;
                }

                g.setClip(boardX3, boardY2, 100, 200);

                if (comboAnimation.drawAnimation(g, boardType, currentTime - eventTime, comboX, comboY, (byte) 0, false) == -1) {
                    int v = comboAnimation.durations[boardType] * 10;

                    if (currentTime - eventTime - v <= 150L) {
                        fonts[boardType].setStyle(1);
                        fonts[boardType].drawString(g, textToDraw, comboTextX, comboTextY, 20);
                    } else if (currentTime - eventTime - v >= 150L
                            && currentTime - eventTime - v <= 350L) {
                        bigNumberFonts[boardType].drawString(g, textToDraw, comboTextX, comboTextY, 20);
                    } else if (currentTime - eventTime - v > 350L) {
                        bigNumberFonts[boardType].drawString(g, textToDraw, comboTextX, comboTextY, 20);
                        setState((byte) 13, currentTime);
                    }
                }

                redraw = false;
                break;
            }

            case 14:
                g.setClip(boardX3, boardY2, 100, 200);

                drawGlow(g, boardY2);

                // State 14 repaints only the glow and tiles, with no panels and no background.
                for (i = 0; i < cellCounts.length; i++) {
                    if (board2[i] != -1) {
                        int x = cellX(i);
                        int y = cellY(i);

                        if (animStart == 0L && cellCounts[i] >= 3) {
                            // Case 12's combo animation returns -1 once it has finished. v is its
                            // length in time units: durations[boardType] times 10. With a duration
                            // of 40, v is 400. The text then shows in style 1 until 550 after
                            // eventTime, in the big font until 750, and after that the state moves
                            // to 13.
                            drawTile(g, gemPatterns[board2[i]], x, y, i);
                            g.drawRGB(gridCells, 0, 10, x, y, 10, 10, true);
                        } else {
                            drawTile(g, gemPatterns[board2[i]], x, y, i);
                        }
                    }
                }
                break;

            case 15:
                drawFinalScreen(g, false);
                break;

            default:
                break;
        }

        // DRAW MESSAGES
        if (currentBoard != null && (gameState != 1 || gameState != 2 || gameState != 15)) {
            // draw marks around the marked cells
            for (i = 0; i < markerIndex.length; i++) {
                // A negative markerIndex marks an unused slot among the 40.
                if (markerIndex[i] >= 0) {
                    g.setClip(boardX3, boardY2, 100, 200);

                    g.setColor(markerColor[i]);

                    // The outline grows by markerSize pixels on every side. For example, size 2
                    // starts 3 pixels up and left of the cell and spans 14 by 14.
                    g.drawRect(cellX(markerIndex[i]) - markerSize[i] - 1, cellY(markerIndex[i]) - markerSize[i] - 1,
                            10 + (markerSize[i] << 1), 10 + (markerSize[i] << 1));
                }
            }

            // draw the score labels
            for (i = 0; i < labelIndex.length; i++) {
                // A label slot is drawn only if it has a cell index of zero or more and a nonzero
                // value.
                if (labelIndex[i] >= 0 && labelValue[i] != 0) {
                    String str = formatDigits(labelValue[i], true);
                    int boxWidth;
                    int boxHeight;
                    int boxY;
                    int boxX;
                    if (boardType != 0 && boardType != 2) {
                        // rotated board: text runs vertically
                        boxHeight = fonts[boardType - 1].charsWidth(("+" + String.valueOf(labelValue[i])).toCharArray())
                                + fonts[boardType - 1].spacing * (str.length() - 1);
                        boxWidth = fonts[boardType - 1].height;
                        // 10 is the cell size, so labelOffset counts whole cells. Subtracting
                        // boxWidth puts the box's right edge at the cell position.
                        boxX = cellX(labelIndex[i]) + labelOffset[i] * 10 + labelDx[i] - boxWidth;
                        // Board type 1 aligns the box to the bottom of the 200-pixel board. The
                        // other rotated type aligns it to the top.
                        boxY = boardType == 1 ? boardY2 + 200 - boxHeight : boardY2;
                    } else {
                        boxWidth = fonts[boardType].charsWidth(str.toCharArray());
                        boxHeight = fonts[boardType].height;
                        boxY = cellY(labelIndex[i]) + labelDy[i] - boxHeight;
                        if (boardType == 0) {
                            // Board type 0 aligns the label to the board's right edge. Type 2
                            // aligns it to the left edge.
                            boxX = boardX3 + 100 - boxWidth;
                        } else {
                            boxX = boardX3;
                        }
                    }

                    fonts[boardType].setStyle(0);

                    // Columns 0 to 2 draw at the cell with anchor 20 (TOP|LEFT). The last columns
                    // use the computed box with anchor 24 (TOP|RIGHT). All others draw centred on
                    // the cell with anchor 17 (TOP|HCENTER).
                    if (cellColumn(labelIndex[i]) >= 0 && cellColumn(labelIndex[i]) <= 2) {
                        fonts[boardType].drawStringInBox(g, str, cellX(labelIndex[i]) + labelDx[i], cellY(labelIndex[i]) + labelDy[i], boxWidth, boxHeight, 20);
                    } else if (cellColumn(labelIndex[i]) >= columnCount() - 2
                            && cellColumn(labelIndex[i]) <= columnCount()) {
                        fonts[boardType].drawStringInBox(g, str, boxX, boxY, boxWidth, boxHeight, 24);
                    } else {
                        fonts[boardType].drawStringInBox(g, str, cellX(labelIndex[i]) + labelDx[i], cellY(labelIndex[i]) + labelDy[i], boxWidth, boxHeight, 17);
                    }
                }
            }
        }

        // Every paint ends with redraw set, so the next call repaints everything unless it is
        // cleared in between.
        redraw = true;
    }
}
