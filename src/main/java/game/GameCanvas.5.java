package game;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game screen for a 10 by 20 board that can be drawn in four orientations (boardType 0 to 3);
 * slideBlocks moves blocks down, left, up or right for orientations 0, 1, 2 and 3 respectively.
 */
public final class GameCanvas extends Canvas {
    public PlayField canvas = null;
    public static byte mode = 0;
    public static byte gameState = 0;
    public static int originX;
    public int baseY2 = 85;
    public static long startTime;
    public static Image blockImage;
    public static int comboCount = 0;
    public static int chainCount = 0;
    public static int hideCount = 0;
    public static long currentTime = 0L;
    private static byte maxLevel = 8;
    private static byte cursorIndex = GameCanvas.defaultLevel;
    /**
     * Indexed by boardType, so it needs one entry per orientation; slideBlocks copies the entry
     * into bombCount when it enters state 10.
     */
    private static final int[] GRAVITY_DELTA = {1000, 1140, 1333, 1600};
    private static long dropTimer2 = 0L;
    private static byte comboCount3 = 0;
    private static byte comboCount4 = 0;
    private static int holdPiece = 0;
    private static short boardType;
    private static int bombCount;
    private static int baseX;
    private static int baseY;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int areaHeight;
    private static int previewIndex;
    private static int blinkState;
    private static int animFrame;
    private static int animSpeed;
    private static int blockCount;
    private static int clearCount;
    private static int bestScore2;
    private static int boardX3;
    private static int boardY2;
    private static int blockImageX;
    private static int blockImageY;
    private static int blockImageWidth;
    private static int blockImageHeight;
    private static int comboX;
    private static int comboY;
    private static int digitX;
    private static int digitY;
    /**
     * Ten columns by twenty rows, indexed row * 10 + column; -1 marks an empty cell.
     */
    private static byte[] board2 = new byte[200];
    private static boolean redraw;
    private static boolean boardDirty;
    private static int itemWidth;
    private static int itemGap;
    private static int ghostRow;
    private static int itemHeightB;
    private static int bonusX;
    private static int bonusY;
    private static int bonusWidth;
    private static int bonusHeight;
    private static int farSlotX;
    private static int farSlotY;
    private static int farSlotWidth;
    private static int farSlotHeight;
    private static int middleSlotX;
    private static int middleSlotY;
    private static int middleSlotWidth;
    private static int middleSlotHeight;
    private static int scoreLabelX;
    private static int scoreLabelY;
    private static int scoreBoxX;
    private static int scoreBoxY;
    private static int scoreBoxWidth;
    private static int scoreBoxHeight;
    private static int timeLabelX;
    private static int timeLabelY;
    private static int timeBoxX;
    private static int timeBoxY;
    private static int timeBoxWidth;
    private static int timeBoxHeight;
    private static int nearSlotX;
    private static int nearSlotY;
    private static int iconX;
    private static int iconY;
    private static int barCount;
    private static int barValue;
    private static int barDivisor;
    /**
     * Counts in 1/1024 units; slideBlocks adds to it and steps once it reaches 10 << 10.
     */
    private static int dropAccum = 0;
    private static int[] cellCounts = new int[200];
    private int tickCount = 0;
    private static SpriteSheet[] numberFonts = new SpriteSheet[4];
    private static SpriteSheet[] fonts = new SpriteSheet[4];
    private static Sprite goAnimation;
    private static Sprite shapeGlyphs;
    private static Sprite panelIcons;
    private static Sprite goalSprite;
    private static Sprite comboAnimation;

    // Lays out the screen elements for the given board orientation.
    private static void setScreen(short type) {
        System.gc();
        boardType = type;
        int divisor;
        int comboBaseY;
        int comboHeight;
        int digitSize;
        // Every layout keeps the top-left of the 100 by 200 pixel board at (3, 4). baseX and baseY
        // mark the corner pieces start from, and boardX3 and boardY2 subtract 100 or 200 where
        // that corner is on the right or bottom edge: 103 - 100 = 3, 204 - 200 = 4.
        switch (boardType) {
            case 0:
                baseX = 3;
                baseY = 4;
                areaX = 120;
                areaY = 15;
                areaWidth = 53;
                areaHeight = 32;
                previewIndex = 4;
                itemWidth = 120;
                itemGap = 4;
                ghostRow = 120;
                itemHeightB = 48;
                bonusX = 120;
                bonusY = 59;
                bonusWidth = 53;
                bonusHeight = 48;
                // Orientation 0 stacks the three slots top to bottom as far, middle, near, each 48
                // / 3 = 16 pixels high.
                farSlotX = bonusX;
                farSlotY = bonusY;
                farSlotWidth = bonusWidth;
                farSlotHeight = bonusHeight / 3;
                middleSlotX = bonusX;
                middleSlotY = bonusY + farSlotHeight;
                middleSlotWidth = farSlotWidth;
                middleSlotHeight = farSlotHeight;
                nearSlotX = bonusX;
                nearSlotY = middleSlotY + farSlotHeight;
                // Icon frame index is boardType << 1, so orientation 3 reads frame 6.
                iconX = nearSlotX + (bonusWidth - panelIcons.width(boardType << 1) >> 1);
                iconY = nearSlotY + (farSlotHeight - panelIcons.height(boardType << 1) >> 1);
                scoreLabelX = 120;
                scoreLabelY = 108;
                scoreBoxX = 120;
                scoreBoxY = 119;
                scoreBoxWidth = 53;
                scoreBoxHeight = 34;
                timeLabelX = 120;
                timeLabelY = 154;
                timeBoxX = 120;
                timeBoxY = 165;
                timeBoxWidth = 53;
                timeBoxHeight = 39;
                boardX3 = baseX;
                boardY2 = baseY;
                // Centring uses (100 - w) >> 1, since >> binds looser than minus; a 40-pixel frame
                // gives 3 + 30 = 33.
                blinkState = boardX3 + (100 - shapeGlyphs.frameWidth(boardType) >> 1);
                animFrame = boardY2 + (200 - shapeGlyphs.frameHeight(boardType) >> 1);
                animSpeed = boardX3 + (100 - goAnimation.frameWidth(boardType) >> 1);
                blockCount = boardY2 + (200 - goAnimation.frameHeight(boardType) >> 1);
                comboX = boardX3 + (100 - comboAnimation.frameWidth((boardType + 1) * 8 - 1) >> 1);
                comboY = boardY2 + (200 - (comboAnimation.frameHeight((boardType + 1) * 8) - 1) >> 1);
                digitX = boardX3 + (100 - fonts[boardType].glyphSize('2') >> 1);
                digitY = comboY + comboAnimation.frameHeight(boardType * 8) + fonts[0].spacing;
                blockImageWidth = blockImage.getWidth();
                blockImageHeight = blockImage.getHeight();
                blockImageX = boardX3 + (100 - blockImageWidth >> 1);
                blockImageY = boardY2 + (200 - blockImageHeight >> 1);
                // Orientations 0 and 2 return here with 10, 40 and 4; orientations 1 and 3 reach
                // the shared tail, which sets 9, 27 and 3. In both, barValue equals barCount times
                // barDivisor.
                barCount = 10;
                barValue = 40;
                divisor = 4;
                barDivisor = divisor;
                redraw = true;
                return;
            case 1:
                baseX = 103;
                baseY = 4;
                areaX = 120;
                areaY = 15;
                areaWidth = 53;
                areaHeight = 32;
                previewIndex = 99;
                itemWidth = 109;
                itemGap = 4;
                ghostRow = 109;
                itemHeightB = 48;
                bonusX = 120;
                bonusY = 59;
                bonusWidth = 53;
                bonusHeight = 48;
                // Orientation 1 splits the panel into three columns 53 / 3 = 17 wide, near on the
                // left and far on the right; the last 2 pixels belong to no slot.
                farSlotWidth = bonusWidth / 3;
                farSlotHeight = bonusHeight;
                farSlotX = bonusX + (farSlotWidth << 1);
                farSlotY = bonusY;
                middleSlotX = bonusX + farSlotWidth;
                middleSlotY = bonusY;
                middleSlotWidth = farSlotWidth;
                middleSlotHeight = farSlotHeight;
                nearSlotX = bonusX;
                nearSlotY = bonusY;
                iconX = nearSlotX + (farSlotWidth - panelIcons.width(boardType << 1) >> 1);
                iconY = nearSlotY + (farSlotHeight - panelIcons.height(boardType << 1) >> 1);
                scoreLabelX = 109;
                scoreLabelY = 108;
                scoreBoxX = 120;
                scoreBoxY = 119;
                scoreBoxWidth = 53;
                scoreBoxHeight = 34;
                timeLabelX = 109;
                timeLabelY = 154;
                timeBoxX = 120;
                timeBoxY = 165;
                timeBoxWidth = 53;
                timeBoxHeight = 39;
                boardX3 = baseX - 100;
                boardY2 = baseY;
                blinkState = boardX3 + (100 - shapeGlyphs.frameWidth(4 * boardType) >> 1);
                animFrame = boardY2 + (200 - shapeGlyphs.frameHeight(4 * boardType) >> 1);
                animSpeed = boardX3 + (100 - goAnimation.frameWidth(boardType) >> 1);
                blockCount = boardY2 + (200 - goAnimation.frameHeight(boardType) >> 1);
                clearCount = boardX3 + (100 - goalSprite.frameWidth((boardType - 1) * 5) >> 1);
                bestScore2 = boardY2 + (200 - goalSprite.frameHeight((boardType - 1) * 5) >> 1);
                comboY = boardY2 + (200 - comboAnimation.frameHeight((boardType + 1) * 8 - 1) >> 1);
                // Digit and combo frame are centred as one group with the digit first, and comboX
                // starts right after the digit and its spacing.
                digitX = boardX3 + (100 - (comboAnimation.frameWidth(boardType * 8 + 1) + fonts[boardType].glyphSize('2') + fonts[boardType].spacing) >> 1);
                comboX = digitX + fonts[boardType].glyphSize('2') + fonts[boardType].spacing;
                // A case that breaks must set comboBaseY, comboHeight and digitSize, which the
                // tail reads; the compiler rejects a break path that leaves one unset.
                comboBaseY = comboY;
                comboHeight = comboAnimation.frameHeight((boardType + 1) * 8 - 1);
                digitSize = fonts[boardType].height;
                break;
            case 2:
                baseX = 103;
                baseY = 204;
                areaX = 120;
                areaY = 15;
                areaWidth = 53;
                areaHeight = 32;
                previewIndex = 196;
                itemWidth = 120;
                itemGap = 4;
                ghostRow = 120;
                itemHeightB = 48;
                bonusX = 120;
                bonusY = 59;
                bonusWidth = 53;
                bonusHeight = 48;
                farSlotWidth = bonusWidth;
                farSlotHeight = bonusHeight / 3;
                farSlotX = bonusX;
                // Orientation 2 stacks the slots in reverse: near on top, far at the bottom.
                farSlotY = bonusY + (farSlotHeight << 1);
                middleSlotX = bonusX;
                middleSlotY = bonusY + farSlotHeight;
                middleSlotWidth = farSlotWidth;
                middleSlotHeight = farSlotHeight;
                nearSlotX = bonusX;
                nearSlotY = bonusY;
                iconX = nearSlotX + (farSlotWidth - panelIcons.width(boardType << 1) >> 1);
                iconY = nearSlotY + (farSlotHeight - panelIcons.height(boardType << 1) >> 1);
                scoreLabelX = 120;
                scoreLabelY = 108;
                scoreBoxX = 120;
                scoreBoxY = 119;
                scoreBoxWidth = 53;
                scoreBoxHeight = 34;
                timeLabelX = 120;
                timeLabelY = 154;
                timeBoxX = 120;
                timeBoxY = 165;
                timeBoxWidth = 53;
                timeBoxHeight = 39;
                boardX3 = baseX - 100;
                boardY2 = baseY - 200;
                blinkState = boardX3 + (100 - shapeGlyphs.frameWidth(4 * boardType) >> 1);
                animFrame = boardY2 + (200 - shapeGlyphs.frameHeight(4 * boardType) >> 1);
                animSpeed = boardX3 + (100 - goAnimation.frameWidth(boardType) >> 1);
                blockCount = boardY2 + (200 - goAnimation.frameHeight(boardType) >> 1);
                clearCount = boardX3 + (100 - goalSprite.frameWidth((boardType - 1) * 5) >> 1);
                bestScore2 = boardY2 + (200 - goalSprite.frameHeight((boardType - 1) * 5) >> 1);
                // Centres frame plus digit plus padding as one group, then adds the digit width
                // and padding so the combo frame sits right of the digit.
                comboX = boardX3 + (100 - (comboAnimation.frameWidth((boardType + 1) * 8) + numberFonts[boardType].glyphSize('2') + numberFonts[boardType].padding) >> 1)
                        + numberFonts[boardType].glyphSize('2') + numberFonts[boardType].padding;
                comboY = boardY2 + (200 - comboAnimation.frameHeight((boardType + 1) * 8) >> 1);
                digitX = boardX3 + (100 - fonts[boardType].glyphSize('2') >> 1);
                digitY = comboY;
                barCount = 10;
                barValue = 40;
                divisor = 4;
                barDivisor = divisor;
                redraw = true;
                return;
            default:
                baseX = 3;
                baseY = 204;
                areaX = 120;
                areaY = 15;
                areaWidth = 53;
                areaHeight = 32;
                previewIndex = 100;
                itemWidth = 109;
                itemGap = 4;
                ghostRow = 109;
                itemHeightB = 48;
                bonusX = 120;
                bonusY = 59;
                bonusWidth = 53;
                bonusHeight = 48;
                // Orientation 3 columns run far, middle, near from left to right.
                farSlotWidth = bonusWidth / 3;
                farSlotHeight = bonusHeight;
                farSlotX = bonusX;
                farSlotY = bonusY;
                middleSlotX = bonusX + farSlotWidth;
                middleSlotY = bonusY;
                middleSlotWidth = farSlotWidth;
                middleSlotHeight = farSlotHeight;
                nearSlotX = middleSlotX + farSlotWidth;
                nearSlotY = farSlotY;
                iconX = nearSlotX + (farSlotWidth - panelIcons.width(boardType << 1) >> 1);
                iconY = nearSlotY + (farSlotHeight - panelIcons.height(boardType << 1) >> 1);
                scoreLabelX = 109;
                scoreLabelY = 108;
                scoreBoxX = 120;
                scoreBoxY = 119;
                scoreBoxWidth = 53;
                scoreBoxHeight = 34;
                timeLabelX = 109;
                timeLabelY = 154;
                timeBoxX = 120;
                timeBoxY = 165;
                timeBoxWidth = 53;
                timeBoxHeight = 39;
                boardX3 = baseX;
                boardY2 = baseY - 200;
                blinkState = boardX3 + (100 - shapeGlyphs.frameWidth(4 * boardType) >> 1);
                animFrame = boardY2 + (200 - shapeGlyphs.frameHeight(4 * boardType) >> 1);
                animSpeed = boardX3 + (100 - goAnimation.frameWidth(boardType) >> 1);
                blockCount = boardY2 + (200 - goAnimation.frameHeight(boardType) >> 1);
                clearCount = boardX3 + (100 - goalSprite.frameWidth((boardType - 1) * 5) >> 1);
                bestScore2 = boardY2 + (200 - goalSprite.frameHeight((boardType - 1) * 5) >> 1);
                comboX = boardX3 + (100 - (comboAnimation.frameWidth((boardType + 1) * 8) - 1) >> 1);
                comboY = boardY2 + (200 - (comboAnimation.frameHeight((boardType + 1) * 8) - 1 + numberFonts[boardType].height + numberFonts[boardType].padding) >> 1)
                        + numberFonts[boardType].height + numberFonts[boardType].padding;
                digitX = comboX + comboAnimation.frameHeight(0) + fonts[boardType].height;
                comboBaseY = comboY;
                comboHeight = comboAnimation.frameHeight((boardType + 1) * 8 - 1);
                digitSize = fonts[boardType].glyphSize('2');
                break;
        }
        // Centres the digits on the combo frame: a 30-pixel frame and 14-pixel digits give an
        // offset of 8.
        digitY = comboBaseY + (comboHeight - digitSize >> 1);
        barCount = 9;
        barValue = 27;
        divisor = 3;
        barDivisor = divisor;
        redraw = true;
    }

    /**
     * Builds a random piece, places it at the spawn point and maps each block to a board cell; the
     * piece is marked invalid when any block maps to a negative index.
     */
    private PieceState createPiece() {
        PieceState p = new PieceState(this, null);
        byte code = (byte) randomInRange(0, 3);
        PieceState.setCode(p, code);
        // Sized from p.count as it stands after setCode, one entry per block.
        byte[] data = new byte[p.count];
        for (int i = 0; i < p.count; i++) {
            // Each value is drawn between 0 and cursorIndex - 1, so cursorIndex sets the top of
            // the range.
            data[i] = (byte) randomInRange(0, cursorIndex - 1);
        }
        PieceState placed = positionPiece(layoutBoard(setPieceData(p, code, data), (short) (byte) randomInRange(0, 3)));
        boolean flag = true;
        for (int i = 0; i < placed.count; i++) {
            // Blocks sit 10 pixels apart; dy is subtracted so a positive dy points up the screen.
            placed.cells[i] = cellIndexAt(placed.x + placed.dx[i] * 10, placed.y - placed.dy[i] * 10);
            // The loop keeps going after a negative index, so every entry of cells is filled even
            // for an invalid piece.
            if (placed.cells[i] < 0) {
                flag = false;
            }
        }
        placed.valid = flag;
        return placed;
    }

    // Places the piece at the spawn cell for the current board orientation.
    private PieceState positionPiece(PieceState p) {
        // A boardType outside 0 to 3 returns p with its position untouched.
        if (boardType == 0) {
            // previewIndex 4 gives x = 3 + 40 = 43; each rotation step lifts the piece 10 pixels
            // above baseY.
            p.x = baseX + (previewIndex * 10);
            p.y = baseY - (p.rotation * 10);
            p.yFixed = p.y << 10;
        } else if (boardType == 1) {
            p.x = baseX + (p.rotation * 10);
            // previewIndex 99 gives (99 / 10) * 10 = 90, so y = 94.
            p.y = baseY + ((previewIndex / 10) * 10);
            // In orientations 1 and 3 yFixed is seeded from x, the axis along which slideBlocks
            // moves blocks for them; the shift keeps 10 fraction bits, so 43 becomes 44032.
            p.yFixed = p.x << 10;
        } else if (boardType == 2) {
            p.x = boardX3 + (cellColumn(previewIndex) * 10);
            p.y = baseY + (p.rotation * 10);
            p.yFixed = p.y << 10;
        } else if (boardType == 3) {
            // previewIndex 100 gives column 0 and row 10, so x = 3 - rotation * 10 and y = 204 -
            // 100 = 104.
            p.x = baseX + ((previewIndex % 10) * 10) - (p.rotation * 10);
            p.y = baseY - ((previewIndex / 10) * 10);
            p.yFixed = p.x << 10;
        }
        return p;
    }

    /**
     * Returns the same object so the call can be nested inside createPiece.
     */
    private static PieceState setPieceData(PieceState p, byte code, byte[] data) {
        p.code = code;
        p.data = data;
        return p;
    }

    // Moves blocks toward the gravity side of the board: dir 2 steps one cell once enough
    // time has accumulated, dir 3 drops every block as far as it goes.
    private void slideBlocks(int dir, boolean eraseGroups) {
        // settled stays true only if no block moves in this call; gravity records that a step
        // actually ran. A dir 2 call below the time threshold, or any dir other than 2 or 3,
        // leaves both so that nothing below runs.
        boolean settled = true;
        boolean gravity = false;
        if (boardType == 0) {
            switch (dir) {
                case 2:
                    // 3500 per call against a threshold of 10240 means a step happens on every
                    // third call: 7000 >> 10 is 6, 10500 >> 10 is 10.
                    dropAccum += 3500;
                    int delta = dropAccum >> 10;
                    if (delta >= 10) {
                        gravity = true;
                        // Rows are walked from the floor upward, so a block that just moved lands
                        // in a row already visited and moves at most one cell per step.
                        for (int row = 19; row >= 0; row--) {
                            for (int col = 0; col < 10; col++) {
                                int from = (row * 10) + col;
                                int to = ((row * 10) + col) + 10;
                                // Row 19 is the floor; skipping it also keeps from + 10 inside the
                                // 200-cell array.
                                if (from / 10 != 19 && board2[from] != -1 && board2[to] == -1) {
                                    board2[to] = board2[from];
                                    board2[from] = -1;
                                    settled = false;
                                }
                            }
                        }
                        // The accumulator restarts at zero, so the 260 left over past the
                        // threshold is not carried into the next step.
                        dropAccum = 0;
                        boardDirty = true;
                    }
                    break;
                case 3:
                    gravity = true;
                    for (int col2 = 0; col2 < 10; col2++) {
                        for (int row2 = 0; row2 < 20; row2++) {
                            int from2 = col2 + (row2 * 10);
                            // Any move clears settled, so group resolution only runs on a later
                            // pass in which nothing moves.
                            if (from2 / 10 != 19 && board2[from2] != -1 && board2[(col2 + (row2 * 10)) + 10] == -1) {
                                int drop = 0;
                                while ((from2 + (drop * 10)) / 10 != 19 && board2[(from2 + (drop * 10)) + 10] == -1) {
                                    board2[(from2 + (drop * 10)) + 10] = board2[from2];
                                    board2[from2 + (drop * 10)] = -1;
                                    drop++;
                                    settled = false;
                                }
                            }
                        }
                        boardDirty = true;
                    }
                    break;
            }
        } else if (boardType == 1) {
            switch (dir) {
                case 2:
                    dropAccum += 3500;
                    int delta2 = dropAccum >> 10;
                    if (delta2 >= 10) {
                        gravity = true;
                        // Column 0 is visited first, so a block moved left lands in a column
                        // already visited and moves at most one cell per step.
                        for (int col3 = 0; col3 < 10; col3++) {
                            for (int row3 = 0; row3 < 20; row3++) {
                                int from3 = col3 + (row3 * 10);
                                int to2 = (col3 + (row3 * 10)) - 1;
                                // Column 0 is the wall; the modulo check also keeps from - 1 in
                                // the same row instead of wrapping to column 9 of the row above.
                                if (from3 % 10 != 0 && board2[from3] != -1 && board2[to2] == -1) {
                                    board2[to2] = board2[from3];
                                    board2[from3] = -1;
                                    settled = false;
                                }
                            }
                        }
                        dropAccum = 0;
                        boardDirty = true;
                    }
                    break;
                case 3:
                    gravity = true;
                    for (int col4 = 0; col4 < 10; col4++) {
                        for (int row4 = 0; row4 < 20; row4++) {
                            int from4 = col4 + (row4 * 10);
                            if (from4 % 10 != 0 && board2[from4] != -1 && board2[(col4 + (row4 * 10)) - 1] == -1) {
                                int drop2 = 0;
                                while ((from4 - drop2) % 10 != 0 && board2[(from4 - drop2) - 1] == -1) {
                                    board2[(from4 - drop2) - 1] = board2[from4];
                                    board2[from4 - drop2] = -1;
                                    drop2++;
                                    settled = false;
                                }
                            }
                        }
                    }
                    boardDirty = true;
                    break;
            }
        } else if (boardType == 2) {
            switch (dir) {
                case 2:
                    dropAccum += 3500;
                    int delta3 = dropAccum >> 10;
                    if (delta3 >= 10) {
                        gravity = true;
                        for (int col5 = 0; col5 < 10; col5++) {
                            for (int row5 = 0; row5 < 20; row5++) {
                                int from5 = col5 + (row5 * 10);
                                int to3 = (col5 + (row5 * 10)) - 10;
                                // Row 0 is the wall here; the check keeps from - 10 at index 0 or
                                // above, and rows run upward so each block moves at most one cell.
                                if (from5 / 10 != 0 && board2[from5] != -1 && board2[to3] == -1) {
                                    board2[to3] = board2[from5];
                                    board2[from5] = -1;
                                    settled = false;
                                }
                            }
                        }
                        dropAccum = 0;
                        boardDirty = true;
                    }
                    break;
                case 3:
                    gravity = true;
                    for (int col6 = 0; col6 < 10; col6++) {
                        for (int row6 = 0; row6 < 20; row6++) {
                            int from6 = col6 + (row6 * 10);
                            if (from6 / 10 != 0 && board2[from6] != -1 && board2[(col6 + (row6 * 10)) - 10] == -1) {
                                int drop3 = 0;
                                while ((from6 - (drop3 * 10)) / 10 != 0 && board2[(from6 - (drop3 * 10)) - 10] == -1) {
                                    board2[(from6 - (drop3 * 10)) - 10] = board2[from6];
                                    board2[from6 - (drop3 * 10)] = -1;
                                    drop3++;
                                    settled = false;
                                }
                            }
                        }
                        boardDirty = true;
                    }
                    break;
            }
        } else if (boardType == 3) {
            switch (dir) {
                case 2:
                    dropAccum += 3500;
                    int delta4 = dropAccum >> 10;
                    if (delta4 >= 10) {
                        gravity = true;
                        // Columns run from 9 down, so a block moved right lands in a column
                        // already visited and moves at most one cell per step.
                        for (int col7 = 9; col7 >= 0; col7--) {
                            for (int row7 = 0; row7 < 20; row7++) {
                                int from7 = col7 + (row7 * 10);
                                int to4 = col7 + (row7 * 10) + 1;
                                // Column 9 is the wall; the check keeps from + 1 in the same row
                                // instead of wrapping to column 0 of the next row.
                                if (from7 % 10 != 9 && board2[from7] != -1 && board2[to4] == -1) {
                                    board2[to4] = board2[from7];
                                    board2[from7] = -1;
                                    settled = false;
                                }
                            }
                        }
                        dropAccum = 0;
                        boardDirty = true;
                    }
                    break;
                case 3:
                    gravity = true;
                    for (int col8 = 0; col8 < 10; col8++) {
                        for (int row8 = 0; row8 < 20; row8++) {
                            int from8 = col8 + (row8 * 10);
                            if (from8 % 10 != 9 && board2[from8] != -1 && board2[(col8 + (row8 * 10)) + 1] == -1) {
                                int drop4 = 0;
                                while ((from8 + drop4) % 10 != 9 && board2[(from8 + drop4) + 1] == -1) {
                                    board2[(from8 + drop4) + 1] = board2[from8];
                                    board2[from8 + drop4] = -1;
                                    drop4++;
                                    settled = false;
                                }
                            }
                        }
                    }
                    boardDirty = true;
                    break;
            }
        }
        // Once nothing moves any more, resolve groups and pick the next state.
        if (settled && gravity) {
            // Reached only on a call where a step ran and nothing moved.
            findGroups();
            computeNeighborMasks();
            scorePoints();
            if (eraseGroups) {
                dropTimer2 = 0L;
            }
            if (gameState == 7) {
                // In state 7 the outcome does not look at cellCounts. holdPiece 1 raises
                // cursorIndex, which createPiece uses as the top of the range for block values.
                if (holdPiece == 1) {
                    holdPiece = 0;
                    cursorIndex = (byte) (cursorIndex + 1);
                    // cursorIndex never stays above maxLevel (8): a raise past it is undone and
                    // the state goes to 0 instead of 11.
                    if (cursorIndex > maxLevel) {
                        cursorIndex = (byte) (cursorIndex - 1);
                        setState((byte) 0, currentTime);
                        return;
                    }
                    setState((byte) 11, currentTime);
                    return;
                }
                // boardType must be 0 to 3 here or the table lookup throws.
                bombCount = GRAVITY_DELTA[boardType];
                setState((byte) 10, currentTime);
                return;
            }
            // The first count of 3 or more ends the scan; later counts are not looked at.
            for (int i = 0; i < cellCounts.length; i++) {
                if (cellCounts[i] >= 3) {
                    // comboCount3 counts consecutive resolutions that found such a count and
                    // comboCount4 keeps its highest value; both are bytes, so past 127 the cast
                    // wraps negative.
                    comboCount3 = (byte) (comboCount3 + 1);
                    if (comboCount3 > comboCount4) {
                        comboCount4 = comboCount3;
                    }
                    // The first hit in a run goes to state 5, the second and later to state 12.
                    if (comboCount3 >= 2) {
                        setState((byte) 12, currentTime);
                    } else {
                        setState((byte) 5, currentTime);
                    }
                    return;
                }
            }
            // A resolution with no count of 3 or more ends the run.
            comboCount3 = (byte) 0;
            setState((byte) 0, currentTime);
        }
    }
}
