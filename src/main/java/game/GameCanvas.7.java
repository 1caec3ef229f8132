package game;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose static fields hold the game state. The movement code treats board as a 10 by 20
 * grid, seen in one of four orientations set by boardType.
 */
public final class GameCanvas extends Canvas
{
    public PlayField canvas = null;
    public static byte dropLevel = (byte) 0;
    public static byte mode = (byte) 0;
    public static byte gameState = (byte) 0;
    public static byte cursorRow;
    public static Image backgroundImage;
    public static int originX;
    public static int originY;
    public static int blockHeight;
    public static Image boardImage;
    public static int overlayX;
    public static String[] menuLabels;
    private static final String[] backgroundFiles = {"gameback3.png", "gameback1.png", "gameback2.png", "gameback0.png",
            "gameback4.png"};

    public static SpriteSheet font;
    public static int fallSpeed = 0x14;
    public static long currentTime = 0L;
    public static boolean audioReady;

    private static boolean musicEnabled;
    /**
     * Orientation runs 0 to 3. neighborIndex returns -1 for any other value, while canMoveLeft,
     * canMoveRight and applyMove treat any other value as 3.
     */
    private static short boardType;
    private static int bombCount;
    /**
     * Scales the per-call gravity advance in applyMove together with bombCount.
     */
    private static int dropMultiplier = 1;
    /**
     * The playing grid has 10 columns by 20 rows, indexed row * 10 + column. -1 marks an empty
     * cell, and any other value marks a filled one.
     */
    private static byte[] board = new byte[200];
    private static PieceState currentBoard;
    private static PieceState nextBoard;
    /**
     * applyMove rebuilds nextBoard from this state once every cell of the piece lies on the grid.
     */
    private static PieceState downRepeat;
    private static boolean bonusActive = false;
    private static int animDirection = -1;
    private static int animFrames = 0;

    /**
     * Compute neighbour cell index along one of four board orientations.
     * Returns -1 when the step would leave the board.
     */
    private static int neighborIndex(int cell, int direction, int offset)
    {
        // offset moves across columns and derivedOffset moves across rows. The edge tests look
        // only at the starting cell, so they guard a single-cell step.
        int derivedOffset = 10 * offset;
        // Each boardType turns the four directions a quarter turn. For cell 57 (row 5, column 7)
        // with offset 1, direction 0 gives 56, 47, 58 and 67 for types 0 to 3. Direction 1 always
        // points the opposite way, and directions 2 and 3 are the perpendicular pair.
        switch (direction)
        {
            case 0:
                switch (boardType)
                {
                    case 0:
                        if (cell % 10 != 0)
                            return cell - offset;
                        break;
                    case 1:
                        if (cell / 10 != 0)
                            return cell - derivedOffset;
                        break;
                    case 2:
                        if (cell % 10 != 9)
                            return cell + offset;
                        break;
                    case 3:
                        if (cell / 10 != 19)
                            return cell + derivedOffset;
                        break;
                }
                break;

            case 1:
                switch (boardType)
                {
                    case 0:
                        if (cell % 10 != 9)
                            return cell + offset;
                        break;
                    case 1:
                        if (cell / 10 != 19)
                            return cell + derivedOffset;
                        break;
                    case 2:
                        if (cell % 10 != 0)
                            return cell - offset;
                        break;
                    case 3:
                        if (cell / 10 != 0)
                            return cell - derivedOffset;
                        break;
                }
                break;

            case 2:
                switch (boardType)
                {
                    case 0:
                        if (cell / 10 != 0)
                            return cell - derivedOffset;
                        break;
                    case 1:
                        if (cell % 10 != 9)
                            return cell + offset;
                        break;
                    case 2:
                        if (cell / 10 != 19)
                            return cell + derivedOffset;
                        break;
                    case 3:
                        if (cell % 10 != 0)
                            return cell - offset;
                        break;
                }
                break;

            case 3:
                switch (boardType)
                {
                    case 0:
                        if (cell / 10 != 19)
                            return cell + derivedOffset;
                        break;
                    case 1:
                        if (cell % 10 != 0)
                            return cell - offset;
                        break;
                    case 2:
                        if (cell / 10 != 0)
                            return cell - derivedOffset;
                        break;
                    case 3:
                        if (cell % 10 != 9)
                            return cell + offset;
                        break;
                }
                break;
        }
        return -1;
    }

    /**
     * -2 always blocks, and a non-negative index blocks when its board cell is not -1. Other
     * negative markers, such as -1, pass. {-1, 34} with board[34] == -1 is not blocked, while {-2}
     * is.
     */
    private static boolean isBlocked(int[] cells)
    {
        for (int i = 0; i < cells.length; i++)
        {
            if (cells[i] == -2)
                return true;
            if (cells[i] >= 0 && board[cells[i]] != -1)
                return true;
        }
        return false;
    }

    /** Returns true when the active piece is blocked from shifting left. */
    private boolean canMoveLeft()
    {
        int hit;

        // Left is column - 1 on type 0, row - 1 on type 1, column + 1 on type 2 and row + 1
        // otherwise, the same as neighborIndex direction 0. A cell blocks when it sits on that
        // edge, when the grid cell beside it is filled, or when cellIndexAt one cell over (10
        // pixels) returns -4. A cell with a negative index skips the filled-cell test.
        switch (boardType)
        {
            case 0:
                for (int i = 0; i < currentBoard.cellCount; i++)
                {
                    hit = 0;
                    if (currentBoard.cells[i] % 10 == 0)
                        hit = 1;
                    else if (currentBoard.cells[i] > 0 && board[currentBoard.cells[i] - 1] != -1)
                        hit = 1;
                    else
                    {
                        int pixelX = currentBoard.x + currentBoard.xOffsets[i] * 10 - 10;
                        int pixelY = currentBoard.y - currentBoard.yOffsets[i] * 10;
                        if (cellIndexAt(pixelX, pixelY) == -4)
                            hit = 1;
                    }
                    if (hit == 1)
                        return true;
                }
                break;

            case 1:
                for (int i = 0; i < currentBoard.cellCount; i++)
                {
                    hit = 0;
                    if (currentBoard.cells[i] / 10 == 0)
                        hit = 1;
                    else if (currentBoard.cells[i] > 0 && board[currentBoard.cells[i] - 10] != -1)
                        hit = 1;
                    else
                    {
                        int pixelX = currentBoard.x + currentBoard.xOffsets[i] * 10;
                        int pixelY = currentBoard.y - currentBoard.yOffsets[i] * 10 - 10;
                        if (cellIndexAt(pixelX, pixelY) == -4)
                            hit = 1;
                    }
                    if (hit == 1)
                        return true;
                }
                break;

            case 2:
                for (int i = 0; i < currentBoard.cellCount; i++)
                {
                    hit = 0;
                    if (currentBoard.cells[i] % 10 == 9)
                        hit = 1;
                    else if (currentBoard.cells[i] > 0 && board[currentBoard.cells[i] + 1] != -1)
                        hit = 1;
                    else
                    {
                        int pixelX = currentBoard.x + currentBoard.xOffsets[i] * 10 + 10;
                        int pixelY = currentBoard.y - currentBoard.yOffsets[i] * 10;
                        if (cellIndexAt(pixelX, pixelY) == -4)
                            hit = 1;
                    }
                    if (hit == 1)
                        return true;
                }
                break;

            default:
                for (int i = 0; i < currentBoard.cellCount; i++)
                {
                    hit = 0;
                    if (currentBoard.cells[i] / 10 == 19)
                        hit = 1;
                    else if (currentBoard.cells[i] > 0 && board[currentBoard.cells[i] + 10] != -1)
                        hit = 1;
                    else
                    {
                        int pixelX = currentBoard.x + currentBoard.xOffsets[i] * 10;
                        int pixelY = currentBoard.y - currentBoard.yOffsets[i] * 10 + 10;
                        if (cellIndexAt(pixelX, pixelY) == -4)
                            hit = 1;
                    }
                    if (hit == 1)
                        return true;
                }
                break;
        }
        return false;
    }

    /** Returns true when the active piece is blocked from shifting right. */
    private boolean canMoveRight()
    {
        int hit;

        // This mirrors canMoveLeft and matches neighborIndex direction 1. Its pixel probe looks
        // for -3 instead of -4.
        switch (boardType)
        {
            case 0:
                for (int i = 0; i < currentBoard.cellCount; i++)
                {
                    hit = 0;
                    if (currentBoard.cells[i] % 10 == 9)
                        hit = 1;
                    else if (currentBoard.cells[i] > 0 && board[currentBoard.cells[i] + 1] != -1)
                        hit = 1;
                    else
                    {
                        int pixelX = currentBoard.x + currentBoard.xOffsets[i] * 10 + 10;
                        int pixelY = currentBoard.y - currentBoard.yOffsets[i] * 10;
                        if (cellIndexAt(pixelX, pixelY) == -3)
                            hit = 1;
                    }
                    if (hit == 1)
                        return true;
                }
                break;

            case 1:
                for (int i = 0; i < currentBoard.cellCount; i++)
                {
                    hit = 0;
                    if (currentBoard.cells[i] / 10 == 19)
                        hit = 1;
                    else if (currentBoard.cells[i] >= 0 && board[currentBoard.cells[i] + 10] != -1)
                        hit = 1;
                    else
                    {
                        int pixelX = currentBoard.x + currentBoard.xOffsets[i] * 10;
                        int pixelY = currentBoard.y - currentBoard.yOffsets[i] * 10 + 10;
                        if (cellIndexAt(pixelX, pixelY) == -3)
                            hit = 1;
                    }
                    if (hit == 1)
                        return true;
                }
                break;

            case 2:
                for (int i = 0; i < currentBoard.cellCount; i++)
                {
                    hit = 0;
                    if (currentBoard.cells[i] % 10 == 0)
                        hit = 1;
                    else if (currentBoard.cells[i] > 0 && board[currentBoard.cells[i] - 1] != -1)
                        hit = 1;
                    else
                    {
                        int pixelX = currentBoard.x + currentBoard.xOffsets[i] * 10 - 10;
                        int pixelY = currentBoard.y - currentBoard.yOffsets[i] * 10;
                        if (cellIndexAt(pixelX, pixelY) == -3)
                            hit = 1;
                    }
                    if (hit == 1)
                        return true;
                }
                break;

            default:
                for (int i = 0; i < currentBoard.cellCount; i++)
                {
                    hit = 0;
                    if (currentBoard.cells[i] / 10 == 0)
                        hit = 1;
                    else if (currentBoard.cells[i] >= 0 && board[currentBoard.cells[i] - 10] != -1)
                        hit = 1;
                    else
                    {
                        int pixelX = currentBoard.x + currentBoard.xOffsets[i] * 10;
                        int pixelY = currentBoard.y - currentBoard.yOffsets[i] * 10 - 10;
                        if (cellIndexAt(pixelX, pixelY) == -3)
                            hit = 1;
                    }
                    if (hit == 1)
                        return true;
                }
                break;
        }
        return false;
    }

    /**
     * Applies one action to state in the current orientation. 0 and 1 shift sideways, 2 advances
     * gravity by the fixed-point step, 3 drops as far as every cell allows, and 4 moves one cell.
     * The returned object can differ from the argument, so callers must keep the result.
     */
    private PieceState applyMove(int action, PieceState state)
    {
        int accum;
        int step;
        int probeX;
        int probeY;
        boolean blocked;
        int minFree;
        int trial;
        int result;
        int[] slot;
        int neighbour;
        int move;

        switch (boardType)
        {
            case 0:
                if (action == 3)
                {
                    blocked = false;
                    // For a hard drop, minFree ends as the shortest free run ahead of any cell,
                    // capped at 20 + slack. Each probe looks accum + 1 cells ahead, and the first
                    // blocked probe lowers minFree to accum. A cell with free space at 1, 2 and 3
                    // steps and a filled cell at 4 gives minFree = 3, and the piece moves 3 cells.
                    minFree = 0x14 + state.slack;
                    result = 0;
                    for (int i = 0; i < state.cellCount; i++)
                    {
                        accum = 0;
                        blocked = false;
                        for (accum = 0; accum <= minFree && !blocked; accum++)
                        {
                            trial = cellIndexAt(state.x + state.xOffsets[i] * 10,
                                                state.y - state.yOffsets[i] * 10 + 10 * (accum + 1));

                            if (trial >= 0)
                            {
                                if (trial >= board.length || board[trial] != -1)
                                    blocked = true;
                            }
                            else
                            {
                                // A cellIndexAt result of -1 counts as open space, so the drop
                                // passes through it. Any other negative result stops the drop like
                                // a filled cell.
                                if (trial == -1)
                                    blocked = false;
                                else
                                    blocked = true;
                            }
                            // Only a block nearer than the current minimum lowers it. The loop
                            // condition stops probing once accum passes that minimum.
                            if (!blocked || accum >= minFree)
                                continue;
                            minFree = accum;
                        }
                    }
                    // The minFree > 0 test leaves the cells untouched when not even one step is
                    // free.
                    for (int i = 0; i < state.cellCount && minFree > 0; i++)
                    {
                        state.cells[i] = cellIndexAt(state.x + state.xOffsets[i] * 10,
                                                     state.y - state.yOffsets[i] * 10 + 10 * minFree);
                    }
                    // The pixel position is re-derived from the first cell, so cells[0] anchors
                    // the piece after the drop.
                    state.y = cellY(state.cells[0]);
                    // A ghost state comes back as the same object, changed in place. Any other
                    // state is passed through cloneState before it is returned.
                    if (!state.ghost)
                        state = cloneState(state);
                    break;
                }
                if (action == 2)
                {
                    // subPos is a fixed-point coordinate with 10 fraction bits: 1024 units are one
                    // pixel, and each call advances it by dropMultiplier * bombCount. With y = 50
                    // and subPos reaching 61 * 1024, snapY is 61 and newY is 60, so the piece
                    // moves one cell. At snapY 59 it stays put.
                    state.subPos += dropMultiplier * bombCount;
                    int snapY = state.subPos >> 10;
                    int newY = state.y + (snapY - state.y) / 10 * 10;
                    if (snapY >= state.y + 10)
                    {
                        int[] newCells = new int[state.cellCount];
                        for (int i = 0; i < state.cellCount; i++)
                        {
                            newCells[i] = cellIndexAt(state.x + state.xOffsets[i] * 10, newY - state.yOffsets[i] * 10);
                        }
                        // A blocked step switches gameState to 3 only if it is not 3 already. A
                        // later step that succeeds switches it back to 0, so state 3 lasts only
                        // while the way ahead stays blocked.
                        if (isBlocked(newCells))
                        {
                            if (gameState != 3)
                                setState((byte) 3, currentTime);
                        }
                        else
                        {
                            state.y = newY;
                            for (int i = 0; i < state.cellCount; i++)
                            {
                                // Only cells already on the grid take their new index. A cell
                                // holding a negative marker keeps it through this step.
                                if (state.cells[i] >= 0)
                                    state.cells[i] = newCells[i];
                            }
                            if (!state.ghost)
                                state = cloneState(state);
                            if (gameState == 3)
                                setState((byte) 0, currentTime);
                        }
                    }
                    break;
                }
                if (action == 0)
                {
                    // canMoveLeft returns true when the shift is blocked. It tests currentBoard,
                    // not the state passed in.
                    if (canMoveLeft())
                    {
                        bonusActive = false;
                    }
                    else
                    {
                        // This branch moves only the pixel position and does not recompute the
                        // cell indices itself.
                        state.x -= 10;
                        state = cloneState(state);
                        // bonusActive records whether the last sideways attempt succeeded.
                        // animFrames restarts at 20 on every successful shift.
                        bonusActive = true;
                        animDirection = 1;
                        animFrames = 20;
                    }
                    break;
                }
                if (action == 1)
                {
                    if (canMoveRight())
                    {
                        bonusActive = false;
                    }
                    else
                    {
                        state.x += 10;
                        state = cloneState(state);
                        bonusActive = true;
                        animDirection = 0;
                        animFrames = 20;
                    }
                    break;
                }
                if (action == 4)
                {
                    // For a one-cell step, every cell is probed one cell further along the drop
                    // direction. The piece moves only if isBlocked rejects none of the probes.
                    // Position and subPos are then reset from the first new cell.
                    slot = new int[state.cellCount];
                    for (int i = 0; i < state.cellCount; i++)
                    {
                        accum = state.x + state.xOffsets[i] * 10;
                        step = state.y - state.yOffsets[i] * 10;
                        neighbour = cellIndexAt(accum, step + 10);
                        slot[i] = neighbour;
                    }
                    if (!isBlocked(slot))
                    {
                        state.cells = slot;
                        state.y = cellY(slot[0]);
                        // Resetting subPos to the new whole-pixel y discards any fraction left
                        // over from gravity.
                        state.subPos = state.y << 10;
                        state.x = cellX(slot[0]);
                    }
                }
                break;

            case 1:
                if (action == 3)
                {
                    blocked = false;
                    // The cap is 10 + slack here and in the last orientation, where the drop runs
                    // along x. It is 20 + slack where the drop runs along y.
                    minFree = 10 + state.slack;
                    result = 0;
                    for (int i = 0; i < state.cellCount; i++)
                    {
                        accum = 0;
                        blocked = false;
                        for (accum = 0; accum <= minFree && !blocked; accum++)
                        {
                            trial = cellIndexAt(state.x + state.xOffsets[i] * 10 - 10 * (accum + 1),
                                                state.y - state.yOffsets[i] * 10);
                            if (trial >= 0)
                            {
                                if (board[trial] == -1)
                                    blocked = false;
                                else
                                    blocked = true;
                            }
                            else if (trial == -1)
                                blocked = false;
                            else
                                blocked = true;
                            if (!blocked || accum >= minFree)
                                continue;
                            minFree = accum;
                        }
                    }
                    for (int i = 0; i < state.cellCount && minFree > 0; i++)
                    {
                        state.cells[i] = cellIndexAt(state.x + state.xOffsets[i] * 10 - 10 * minFree,
                                                     state.y - state.yOffsets[i] * 10);
                    }
                    state.x = cellX(state.cells[0]);
                    if (!state.ghost)
                        state = cloneState(state);
                    break;
                }
                if (action == 2)
                {
                    // In this orientation the drop runs toward smaller x. subPos counts down, and
                    // a move needs snapX to fall more than a whole cell (10 pixels) below x.
                    state.subPos -= dropMultiplier * bombCount;
                    int snapX = state.subPos >> 10;
                    int newX = state.x - (state.x - snapX) / 10 * 10;
                    if (snapX < state.x - 10)
                    {
                        int[] newCells = new int[state.cellCount];
                        for (int i = 0; i < state.cellCount; i++)
                        {
                            newCells[i] = cellIndexAt(newX + state.xOffsets[i] * 10, state.y - state.yOffsets[i] * 10);
                        }
                        if (isBlocked(newCells))
                        {
                            if (gameState != 3)
                                setState((byte) 3, currentTime);
                        }
                        else
                        {
                            state.x = newX;
                            for (int i = 0; i < state.cellCount; i++)
                            {
                                if (state.cells[i] >= 0)
                                    state.cells[i] = newCells[i];
                            }
                            if (!state.ghost)
                                state = cloneState(state);
                            if (gameState == 3)
                                setState((byte) 0, currentTime);
                        }
                    }
                    break;
                }
                if (action == 0)
                {
                    if (canMoveLeft())
                    {
                        bonusActive = false;
                    }
                    else
                    {
                        state.y -= 10;
                        state = cloneState(state);
                        bonusActive = true;
                        animDirection = 5;
                        animFrames = 20;
                    }
                    break;
                }
                if (action == 1)
                {
                    if (canMoveRight())
                    {
                        bonusActive = false;
                    }
                    else
                    {
                        state.y += 10;
                        state = cloneState(state);
                        bonusActive = true;
                        animDirection = 3;
                        animFrames = 20;
                    }
                    break;
                }
                if (action == 4)
                {
                    slot = new int[state.cellCount];
                    for (int i = 0; i < state.cellCount; i++)
                    {
                        accum = state.x + state.xOffsets[i] * 10;
                        step = state.y - state.yOffsets[i] * 10;
                        neighbour = cellIndexAt(accum - 10, step);
                        slot[i] = neighbour;
                    }
                    if (!isBlocked(slot))
                    {
                        state.cells = slot;
                        state.y = cellY(slot[0]);
                        state.subPos = state.x << 10;
                        state.x = cellX(slot[0]);
                    }
                }
                break;

            case 2:
                if (action == 3)
                {
                    blocked = false;
                    minFree = 0x14 + state.slack;
                    result = 0;
                    for (int i = 0; i < state.cellCount; i++)
                    {
                        accum = 0;
                        blocked = false;
                        for (accum = 0; accum <= minFree && !blocked; accum++)
                        {
                            trial = cellIndexAt(state.x + state.xOffsets[i] * 10,
                                                state.y - state.yOffsets[i] * 10 - 10 * (accum + 1));
                            if (trial >= 0)
                            {
                                if (trial >= board.length || board[trial] != -1)
                                    blocked = true;
                                else
                                    blocked = false;
                            }
                            else if (trial == -1)
                                blocked = false;
                            else
                                blocked = true;
                            if (!blocked || accum >= minFree)
                                continue;
                            minFree = accum;
                        }
                    }
                    for (int i = 0; i < state.cellCount && minFree > 0; i++)
                    {
                        state.cells[i] = cellIndexAt(state.x + state.xOffsets[i] * 10,
                                                     state.y - state.yOffsets[i] * 10 - 10 * minFree);
                    }
                    state.y = cellY(state.cells[0]);
                    if (!state.ghost)
                        state = cloneState(state);
                    break;
                }
                if (action == 2)
                {
                    // Here the drop runs toward smaller y. subPos counts down, and snapY must
                    // reach a full cell (10 pixels) below y.
                    state.subPos -= dropMultiplier * bombCount;
                    int snapY = state.subPos >> 10;
                    int newY = state.y - (state.y - snapY) / 10 * 10;
                    if (snapY <= state.y - 10)
                    {
                        int[] newCells = new int[state.cellCount];
                        for (int i = 0; i < state.cellCount; i++)
                        {
                            newCells[i] = cellIndexAt(state.x + state.xOffsets[i] * 10, newY - state.yOffsets[i] * 10);
                        }
                        if (isBlocked(newCells))
                        {
                            if (gameState != 3)
                                setState((byte) 3, currentTime);
                        }
                        else
                        {
                            state.y = newY;
                            for (int i = 0; i < state.cellCount; i++)
                            {
                                if (state.cells[i] >= 0)
                                    state.cells[i] = newCells[i];
                            }
                            if (!state.ghost)
                                state = cloneState(state);
                            if (gameState == 3)
                                setState((byte) 0, currentTime);
                        }
                    }
                    break;
                }
                if (action == 0)
                {
                    if (canMoveLeft())
                    {
                        bonusActive = false;
                    }
                    else
                    {
                        state.x += 10;
                        state = cloneState(state);
                        bonusActive = true;
                        animDirection = 0;
                        animFrames = 20;
                    }
                    break;
                }
                if (action == 1)
                {
                    if (canMoveRight())
                    {
                        bonusActive = false;
                    }
                    else
                    {
                        state.x -= 10;
                        state = cloneState(state);
                        bonusActive = true;
                        animDirection = 1;
                        animFrames = 20;
                    }
                    break;
                }
                if (action == 4)
                {
                    slot = new int[state.cellCount];
                    for (int i = 0; i < state.cellCount; i++)
                    {
                        // This step uses index arithmetic instead of a pixel probe. A cell whose
                        // index minus 10 is negative becomes -2, which isBlocked always rejects.
                        // The step is therefore refused while any cell has an index below 10 or
                        // lies off the grid.
                        slot[i] = state.cells[i] - 10 >= 0 ? state.cells[i] - 10 : -2;
                    }
                    if (!isBlocked(slot))
                    {
                        state.cells = slot;
                        state.y = cellY(slot[0]);
                        state.subPos = state.y << 10;
                        state.x = cellX(slot[0]);
                    }
                }
                break;

            default:
                if (action == 3)
                {
                    blocked = false;
                    minFree = 10 + state.slack;
                    result = 0;
                    for (int i = 0; i < state.cellCount; i++)
                    {
                        accum = 0;
                        blocked = false;
                        for (accum = 0; accum <= minFree && !blocked; accum++)
                        {
                            trial = cellIndexAt(state.x + state.xOffsets[i] * 10 + 10 * (accum + 1),
                                                state.y - state.yOffsets[i] * 10);
                            if (trial >= 0)
                            {
                                if (trial % 10 == 10 || board[trial] != -1)
                                    blocked = true;
                                else
                                    blocked = false;
                            }
                            else if (trial == -1)
                                blocked = false;
                            else
                                blocked = true;
                            if (!blocked || accum >= minFree)
                                continue;
                            minFree = accum;
                        }
                    }
                    for (int i = 0; i < state.cellCount && minFree > 0; i++)
                    {
                        state.cells[i] = cellIndexAt(state.x + state.xOffsets[i] * 10 + 10 * minFree,
                                                     state.y - state.yOffsets[i] * 10);
                    }
                    state.x = cellX(state.cells[0]);
                    if (!state.ghost)
                        state = cloneState(state);
                    break;
                }
                if (action == 2)
                {
                    // The drop runs toward larger x, so subPos counts up and snapX must reach a
                    // whole cell past x.
                    state.subPos += dropMultiplier * bombCount;
                    int snapX = state.subPos >> 10;
                    int newX = state.x + (snapX - state.x) / 10 * 10;
                    if (snapX >= state.x + 10)
                    {
                        int[] newCells = new int[state.cellCount];
                        for (int i = 0; i < state.cellCount; i++)
                        {
                            newCells[i] = cellIndexAt(newX + state.xOffsets[i] * 10, state.y - state.yOffsets[i] * 10);
                        }
                        if (isBlocked(newCells))
                        {
                            if (gameState != 3)
                                setState((byte) 3, currentTime);
                        }
                        else
                        {
                            state.x = newX;
                            for (int i = 0; i < state.cellCount; i++)
                            {
                                if (state.cells[i] >= 0)
                                    state.cells[i] = newCells[i];
                            }
                            if (!state.ghost)
                                state = cloneState(state);
                            if (gameState == 3)
                                setState((byte) 0, currentTime);
                        }
                    }
                    break;
                }
                if (action == 0)
                {
                    if (canMoveLeft())
                    {
                        bonusActive = false;
                    }
                    else
                    {
                        state.y += 10;
                        state = cloneState(state);
                        bonusActive = true;
                        animDirection = 3;
                        animFrames = 20;
                    }
                    break;
                }
                if (action == 1)
                {
                    if (canMoveRight())
                    {
                        bonusActive = false;
                    }
                    else
                    {
                        state.y -= 10;
                        state = cloneState(state);
                        bonusActive = true;
                        animDirection = 5;
                        animFrames = 20;
                    }
                    break;
                }
                if (action == 4)
                {
                    slot = new int[state.cellCount];
                    for (int i = 0; i < state.cellCount; i++)
                    {
                        probeX = state.x + 10;
                        probeY = state.y - state.yOffsets[i] * 10;
                        neighbour = cellIndexAt(probeX + state.xOffsets[i] * 10, probeY);
                        slot[i] = neighbour;
                    }
                    if (!isBlocked(slot))
                    {
                        state.cells = slot;
                        state.y = cellY(slot[0]);
                        state.subPos = state.x << 10;
                        state.x = cellX(slot[0]);
                    }
                }
                break;
        }

        /* once every cell of the piece lies on the board, rebuild nextBoard from downRepeat */
        if (!PieceState.sameState(nextBoard, downRepeat))
        {
            // move works as a flag. It stays -1 while every cell seen is on the grid, and it turns
            // 0 at the first negative index, which ends the scan.
            move = -1;
            for (int i = 0; i < state.cellCount && move != 0; i++)
            {
                if (state.cells[i] < 0)
                    move = 0;
            }
            if (move != 0)
            {
                nextBoard = new PieceState(this, downRepeat, null);
                centerBoard();
            }
        }

        /* one-time message once the pivot cell reaches row 5 on board type 0 */
        if (boardType == 0 && audioReady && !musicEnabled && cellRow(state.cells[state.pivotIndex]) >= 5)
        {
            // The flag is set before the call, so this branch runs only once until musicEnabled is
            // cleared.
            musicEnabled = true;
            PlayField.runGame(0, 3, menuLabels[0x2C].toCharArray(), "".toCharArray(), font, this, 1);
        }

        return state;
    }
}
