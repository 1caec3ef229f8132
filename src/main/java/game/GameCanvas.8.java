package game;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏画面类
 */
public final class GameCanvas extends Canvas {

    public PlayField canvas = null;
    public static byte mode = 0;
    public static byte gameState = 0;
    private static long eventTime;
    public int baseY2 = 85;
    public static Image boardImage;
    public static int overlayX;
    public static int level;
    public static String[] menuLabels;
    private static final String[] backgroundNames = 
    {
        "gameback3.png", "gameback1.png", "gameback2.png", "gameback0.png", "gameback4.png"
    };
    public static SpriteSheet font;
    
    private static Image frameImage;
    public static long currentTime = 0;
    /**
     * One color per progress segment, so at most 10 segments can be drawn.
     */
    private static final int[] barColors =
    {
        16648452, 16717826, 16725760, 16731648, 16740098, 16756736, 
        15919617, 9434368, 4979458, 2359041
    };
    private static int[][] gemPatterns =
    {
        GameCanvas.paletteSecond, GameCanvas.paletteThird, GameCanvas.paletteFourth, GameCanvas.paletteFifth,
        GameCanvas.paletteSixth, GameCanvas.paletteSeventh, GameCanvas.paletteEighth, GameCanvas.paletteNinth
    };
    private static long timeLimit = 0L;
    private static long dropTimer2 = 0L;
    private static byte difficultyLevel = 1;
    private static byte comboCount3 = 0;
    public static boolean audioReady;
    
    private static int dropLimit = 3;
    private static boolean blinkOn2 = false;
    private static boolean flashOn = false;
    private static int score = 0;
    private static int comboCount2 = 0;
    private static int highScore = 0;
    private static short boardType;
    private static int baseX;
    private static int baseY;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static int boardX3;
    private static int boardY2;
    /**
     * Holds 200 cells, 10 columns by 20 rows, matching cellMarked.
     */
    private static byte[] board2 = new byte[200];
    private static boolean[] cellMarked = new boolean[200];
    private static boolean iconRight;
    private static boolean blockPending;
    private static boolean flashing;
    private static int animFrameA = 0;
    private static int animFrameB = 0;
    private static int itemWidth;
    private static int itemGap;
    private static int ghostRow;
    private static int itemHeightB;
    private static int bonusX;
    private static int bonusY;
    private static int bonusWidth;
    private static int bonusHeight;
    private static int rowX0;
    private static int scoreAreaY;
    private static int scoreAreaWidth;
    private static int blockX;
    private static int blockY;
    private static int blockColor;
    private static int cellWidth;
    private static int cellHeight;
    private static int boardX;
    private static int boardWidth;
    private static int boardLeft;
    private static int boardRight;
    private static int boardTop;
    private static int boardBottom;
    private static int frameX;
    private static int frameWidth;
    private static int barClipX;
    private static int barClipY;
    private static int barClipW;
    private static int barClipH;
    private static int dropSpeed;
    private static int dropTimer;
    private static int barCount;
    private static int barValue;
    private static int barDivisor;
    private static PieceState currentBoard;
    private static PieceState nextBoard;
    private static Image backgroundImage2;
    private static SpriteSheet[] fonts = new SpriteSheet[4];
    private static SpriteSheet[] bigNumberFonts = new SpriteSheet[4];
    private static Sprite gameBoxes;
    private static Sprite blockDropAnimation;

    /**
     * The index is always row * 10 + column on a 10 by 20 grid of 10 pixel cells. Types 1 and 2
     * place the grid 100 pixels left of baseX. For type 0, index 47 gives baseX + 70.
     */
    private static int cellX(int index) {
        switch (boardType) {
            case 0:
                return baseX + index % 10 * 10;
            case 1:
                return baseX - 100 + index % 10 * 10;
            case 2:
                return baseX - 100 + index % 10 * 10;
            default:
                return baseX + index % 10 * 10;
        }
    }

    /**
     * Types 2 and 3 place the grid 200 pixels above baseY. Index 47 gives baseY + 40 for type 0
     * and baseY - 160 for type 3.
     */
    private static int cellY(int index) {
        switch (boardType) {
            case 0:
                return baseY + index / 10 * 10;
            case 1:
                return baseY + index / 10 * 10;
            case 2:
                return baseY - 200 + index / 10 * 10;
            default:
                return baseY - 200 + index / 10 * 10;
        }
    }

    /** 按棋盘方向换算出的列 */
    private static int cellColumn(int index) {
        switch (boardType) {
            case 0:
                return index % 10;
            case 1:
                return index / 10;
            case 2:
                return 10 - index % 10;
            default:
                return 20 - index / 10;
        }
    }

    /**
     * Upright layouts (0 and 2) are 10 columns wide, sideways ones 20.
     */
    private static int columnCount() {
        return (boardType == 0 || boardType == 2) ? 10 : 20;
    }

    /** 按棋盘方向换算出的行 */
    private static int cellRow(int index) {
        switch (boardType) {
            case 0:
                return index / 10;
            case 1:
                return index % 10;
            case 2:
                return 10 - index / 10;
            default:
                return 20 - index % 10;
        }
    }

    /** 返回坐标所在格子的索引，在区域外时返回 -1 至 -4 表示所在的一侧 */
    private static int cellIndexAt(int x, int y) {
        switch (boardType) {
            case 0:
                if (x < baseX || x >= baseX + 100 || y < baseY || y >= baseY + 200) {
                    if (x < baseX) {
                        return -4;
                    }
                    if (x >= baseX + 100) {
                        return -3;
                    }
                    if (y >= baseY + 200) {
                        return -2;
                    }
                    // Both branches give -1, so anything above the area or not caught by the
                    // earlier tests counts as side -1.
                    return y < baseY ? -1 : -1;
                }
                return (y - baseY) / 10 * 10 + (x - baseX) / 10;
            case 1:
                if (x < baseX && x >= baseX - 100 && y >= baseY && y < baseY + 200) {
                    return (y - baseY) / 10 * 10 + (x - (baseX - 100)) / 10;
                }
                if (y < baseY) {
                    return -4;
                }
                if (y >= baseY + 200) {
                    return -3;
                }
                return x >= baseX ? -1 : -2;
            case 2:
                if (x < baseX && x >= baseX - 100 && y >= baseY - 200 && y < baseY) {
                    return (y - (baseY - 200)) / 10 * 10 + (x - (baseX - 100)) / 10;
                }
                if (x >= baseX) {
                    return -4;
                }
                if (x < baseX - 100) {
                    return -3;
                }
                return y >= baseY ? -1 : (y < baseY - 200 ? -2 : -1);
            default:
                if (x >= baseX && x <= baseX + 90 && y >= baseY - 200 && y < baseY) {
                    return (y - (baseY - 200)) / 10 * 10 + (x - baseX) / 10;
                }
                if (y >= baseY) {
                    return -4;
                }
                if (y < baseY - 200) {
                    return -3;
                }
                return x < baseX ? -1 : -2;
        }
    }

    /** 绘制游戏 */
    public final void drawFrame(Graphics g) {
        drawBackground(g);

        g.setClip(0, 0, 176, 208);
        gameBoxes.paintFrame(g, boardType * 5 + 3, frameX, frameWidth, (byte) 0);
        drawScore(g);
        drawStats(g, true);
        String temp = formatTime(timeLimit);
        drawText(g, temp);
        drawProgress(g);

        // Board drawing is clipped to the 100 by 200 field. The background is repainted first so
        // earlier tiles are erased.
        g.setClip(3, 4, 100, 200);
        if (backgroundImage2 == null) {
            g.setColor(-28416);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(boardX3, boardY2, 100, 200);
            g.fillRect(areaX, areaY, areaWidth, areaHeight);
            g.fillRect(bonusX, bonusY, bonusWidth, bonusHeight);
            g.fillRect(boardLeft, boardRight, boardTop, boardBottom);
        } else {
            g.drawImage(backgroundImage2, 0, 0, 20);
        }

        // A cell value of -1 means empty. Any other value indexes gemPatterns and so must be 0 to
        // 7.
        for (int i = 0; i < board2.length; i++) {
            if (board2[i] != -1) {
                drawTile(g, gemPatterns[board2[i]], cellX(i), cellY(i), i);
            }
        }

        // Marked cells are painted a second time on top, and the mark is cleared, so it lasts only
        // one frame.
        for (int i = 0; i < cellMarked.length; i++) {
            if (cellMarked[i] && board2[i] != -1) {
                drawTile(g, gemPatterns[board2[i]], cellX(i), cellY(i), i);
                cellMarked[i] = false;
            }
        }

        drawBoard(g, currentBoard, true, true);
        drawBoard(g, nextBoard, false, true);
    }

    private static void drawBackground(Graphics g) {
        g.setClip(0, 0, 176, 208);
        if (backgroundImage2 == null) {
            g.setColor(-28416);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(boardX3, boardY2, 100, 200);
            g.fillRect(areaX, areaY, areaWidth, areaHeight);
            g.fillRect(bonusX, bonusY, bonusWidth, bonusHeight);
            g.fillRect(boardLeft, boardRight, boardTop, boardBottom);
        } else {
            g.drawImage(backgroundImage2, 0, 0, 20);
        }

        // gameBoxes holds five frames per orientation, selected by boardType * 5.
        gameBoxes.paintFrame(g, boardType * 5 + 0, itemWidth, itemGap, (byte) 0);
        gameBoxes.paintFrame(g, boardType * 5 + 1, ghostRow, itemHeightB, (byte) 0);
        gameBoxes.paintFrame(g, boardType * 5 + 2, boardX, boardWidth, (byte) 0);

        // Frames +3 and +4 are the two versions of the same box at frameX, chosen by iconRight.
        if (iconRight) {
            gameBoxes.paintFrame(g, boardType * 5 + 3 + 1, frameX, frameWidth, (byte) 0);
        } else {
            gameBoxes.paintFrame(g, boardType * 5 + 3, frameX, frameWidth, (byte) 0);
        }

        // blockDropAnimation has two frames per orientation. The second is shown only in gameState
        // 4.
        if (gameState == 4) {
            blockDropAnimation.paintFrame(g, (boardType << 1) + 1, dropSpeed, dropTimer, (byte) 0);
        } else {
            blockDropAnimation.paintFrame(g, (boardType << 1), dropSpeed, dropTimer, (byte) 0);
        }

        drawBevelRaised(g, 165, 201);
    }

    private void drawScore(Graphics g) {
        // Each text area is clipped and given its own background repaint, so old digits vanish
        // before the new ones are drawn.
        g.setClip(rowX0, scoreAreaY, scoreAreaWidth, blockX);
        if (backgroundImage2 == null) {
            g.setColor(-28416);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(boardX3, boardY2, 100, 200);
            g.fillRect(areaX, areaY, areaWidth, areaHeight);
            g.fillRect(bonusX, bonusY, bonusWidth, bonusHeight);
            g.fillRect(boardLeft, boardRight, boardTop, boardBottom);
        } else {
            g.drawImage(backgroundImage2, 0, 0, 20);
        }
        String temp = formatDigits(score, false);
        fonts[boardType].setStyle(0);
        short[][] s = fonts[boardType].wrapLines(temp.toCharArray(), cellWidth);
        fonts[boardType].drawLines(g, temp.toCharArray(), rowX0, scoreAreaY, scoreAreaWidth, blockX, 3, s);
    }

    private void drawStats(Graphics g, boolean title) {
        g.setClip(blockY, blockColor, cellWidth, cellHeight);
        if (backgroundImage2 == null) {
            g.setColor(-28416);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(boardX3, boardY2, 100, 200);
            g.fillRect(areaX, areaY, areaWidth, areaHeight);
            g.fillRect(bonusX, bonusY, bonusWidth, bonusHeight);
            g.fillRect(boardLeft, boardRight, boardTop, boardBottom);
        } else {
            g.drawImage(backgroundImage2, 0, 0, 20);
        }
        String temp;
        // With title, the box shows comboCount2 in the plain style. Otherwise it shows highScore
        // in the animated style animFrameB.
        if (title) {
            temp = formatDigits(comboCount2, true);
            fonts[boardType].setStyle(0);
        } else {
            temp = formatDigits(highScore, true);
            fonts[boardType].setStyle(animFrameB);
        }

        short[][] s = fonts[boardType].wrapLines(temp.toCharArray(), cellWidth);
        fonts[boardType].drawLines(g, temp.toCharArray(), blockY, blockColor, cellWidth, cellHeight, 3, s);
    }

    /** 按棋盘方向排列文字后绘制 */
    private static void drawText(Graphics g, String temp) {
        g.setClip(boardLeft, boardRight, boardTop, boardBottom);
        if (backgroundImage2 == null) {
            g.setColor(-28416);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(boardX3, boardY2, 100, 200);
            g.fillRect(areaX, areaY, areaWidth, areaHeight);
            g.fillRect(bonusX, bonusY, bonusWidth, bonusHeight);
            g.fillRect(boardLeft, boardRight, boardTop, boardBottom);
        } else {
            g.drawImage(backgroundImage2, 0, 0, 20);
        }

        switch (boardType) {
            case 1:
                StringBuffer sb;
                // Type 1 shows the text vertically: a newline goes between every character, so
                // "12:3" becomes "1\n2\n:\n3". Inserting from the end backwards keeps the
                // positions still to be visited unchanged.
                int i = (sb = new StringBuffer(temp)).length();
                for (i--; i > 0; i--) {
                    sb = sb.insert(i, '\n');
                }
                temp = sb.toString();
                break;
            case 2:
                StringBuffer sf = new StringBuffer(temp);
                sf = sf.reverse();
                temp = sf.toString();
                break;
            case 3:
                StringBuffer se;
                int j = (se = new StringBuffer(temp)).length();
                for (j--; j > 0; j--) {
                    se = se.insert(j, '\n');
                }
                // Type 3 reverses after the newlines are inserted, giving vertical text read from
                // the bottom.
                se = se.reverse();
                temp = se.toString();
                break;
        }

        fonts[boardType].setStyle(animFrameA);
        fonts[boardType].drawString(g, temp, boardLeft, boardRight, boardTop, boardBottom, 3);
    }

    private void drawProgress(Graphics g) {
        // When difficultyLevel is below 1, the bar length is taken from lerp over dropTimer2
        // against 45000 instead of barValue directly.
        drawProgressBar(g, (difficultyLevel < 1) ? lerp(1, barValue, dropTimer2, 45000L) : barValue);
    }

    /** 绘制进度条，各段的长度可随时间波动 */
    private static void drawProgressBar(Graphics g, int time) {
        // Each full segment stands for barDivisor units of time. Segment number filled is partial,
        // and its thickness is time % 4 (or % 3 on the sideways layouts).
        int filled = time / barDivisor;
        g.setClip(barClipX, barClipY, barClipW, barClipH);

        // The loop stops at barCount, which must not exceed the 10 entries of barColors.
        for (int i = 0; i <= filled && i < barCount; i++) {
            g.setColor(barColors[i]);

            int bh;
            int ty;
            int bw;
            int bx;
            switch (boardType) {
                case 0:
                    bw = (filled == i) ? time % 4 : 4;
                    int a5 = (int) ((currentTime / 3L + i * 30) % 360L);
                    int b5 = 8 + i * 3;
                    // The wave is fixed-point with a divide by 2048. If sinDegrees returns 0 for
                    // segment 0, b5 = 8, b5 / 3 * 2 = 4 and m5 = (4 * 1024) >> 11 = 2, so bh = 2 +
                    // 2 = 4.
                    int m5 = (b5 / 3 * 2 * (1024 + sinDegrees(a5))) >> 11;
                    bh = b5 / 3 + m5;
                    // The wave only applies while flashing or blockPending is set. Otherwise each
                    // segment keeps its fixed length 8 + 3i.
                    if (!flashing && !blockPending) {
                        bh = 8 + i * 3;
                    }
                    // Segments step 5 pixels (4 thick plus a 1 pixel gap) from x = 122. Their
                    // bottoms line up at y = 202.
                    bx = 122 + i * 4 + i * 1;
                    ty = 202 - bh;
                    break;
                case 1:
                    bh = (filled == i) ? time % 3 : 3;
                    int a4 = (int) ((currentTime / 3L + i * 30) % 360L);
                    int b4 = 9 + i * 5;
                    int m4 = (b4 / 3 * 2 * (1024 + sinDegrees(a4))) >> 11;
                    bw = b4 / 3 + m4;
                    if (!flashing && !blockPending) {
                        bw = 9 + i * 5;
                    }
                    bx = 122;
                    ty = 167 + i * 3 + i * 1;
                    break;
                case 2:
                    bw = (filled == i) ? time % 4 : 4;
                    int a2 = (int) ((currentTime / 3L + i * 30) % 360L);
                    int b2 = 8 + i * 3;
                    int m2 = (b2 / 3 * 2 * (1024 + sinDegrees(a2))) >> 11;
                    bh = b2 / 3 + m2;
                    if (!flashing && !blockPending) {
                        bh = 8 + i * 3;
                    }
                    // This layout mirrors case 0 from the right edge at x = 171, so the segment's
                    // own width is subtracted.
                    bx = 171 - i * 4 - i * 1 - bw;
                    ty = 167;
                    break;
                default:
                    bh = (filled == i) ? time % 3 : 3;
                    int a = (int) ((currentTime / 3L + i * 30) % 360L);
                    int b = 9 + i * 5;
                    int m = (b / 3 * 2 * (1024 + sinDegrees(a))) >> 11;
                    bw = b / 3 + m;
                    if (!flashing && !blockPending) {
                        bw = 9 + i * 5;
                    }
                    bx = 171 - bw;
                    ty = 202 - i * 3 - i * 1 - bh;
                    break;
            }

            g.fillRect(bx, ty, bw, bh);
        }

        // The "5" overlay appears only when audioReady and dropLimit is positive. blinkOn2 takes
        // priority over flashOn.
        if (audioReady && dropLimit > 0) {
            if (blinkOn2) {
                fonts[boardType].setStyle(1);
                fonts[boardType].drawString(g, "5", barClipX, barClipY, barClipW, barClipH, 3);
            } else if (flashOn) {
                bigNumberFonts[boardType].drawString(g, "5", barClipX, barClipY, barClipW, barClipH, 3);
            }
        }
    }

    private final static void drawGlow(Graphics g, int time) {
        int a = 0;
        // The lower bound falls by 12 per combo step and is clamped at 0. comboCount3 = 3 gives
        // 66, and 9 or more gives 0.
        a = 90 - 12 * (comboCount3 - 1);
        if (a < 0) {
            a = 0;
        }
        int rgb = randomInRange(a, 90);
        int shift = 0;
        g.setColor(hsvToRgb(189, rgb, 100));
        g.fillRect(boardX3, boardY2, 100, 200);

        // The number of strips grows with the square of comboCount3: 3 combos give 9 strips.
        for (int i = 0; i < comboCount3 * comboCount3; i++) {
            g.setColor(hsvToRgb(189, randomInRange(a, 100), randomInRange(90, 100)));
            int rx;
            int ry;
            int width;
            int height;
            // Upright layouts draw full-width horizontal strips, sideways layouts full-height
            // vertical ones, both offset by time.
            switch (boardType) {
                case 0:
                case 2:
                    ry = randomInRange(boardY2, 200) + time;
                    rx = boardX3;
                    width = 100;
                    height = 5;
                    break;
                default:
                    rx = randomInRange(boardX3, 100) + time;
                    ry = boardY2;
                    width = 5;
                    height = 200;
                    break;
            }

            // Draw a glowing strip at a random position
            g.fillRect(rx, ry, width, height);
        }
    }

}
