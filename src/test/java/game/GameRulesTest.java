/*
 * Checks the rules that play relies on by calling GameCanvas's private methods through reflection,
 * while the game waits in the main menu. orient sets the fields that describe one of four board
 * orientations, so geometry and movement can be checked in each one. emptyBoard fills the shared
 * grid with -1, which marks an empty cell. The tests that switch orientation or gameState set them
 * back to 0 at the end.
 */
package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import game.GameCanvas.PieceState;

/** The rules play rests on, run through GameCanvas's own methods while the game waits in the main menu. */
public class GameRulesTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        fresh();
        canvas = startToMenu();
        setField("moveHintShown", true); // hint 44 already seen
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    /**
     * Takes the first declared method with this name and parameter count. Boxed arguments are
     * unboxed by reflection, so callers pass (short) or int to match the parameter type.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(canvas, args);
            }
        throw new NoSuchMethodException(name);
    }

    /** The corner, spawn cell and board origin setOrientation(short) lays out for each orientation. */
    static void orient(int type) throws Exception {
        // The board is 10 cells of 10 units across and 20 cells down, so its corners are 100 and
        // 200 units apart. For example, type 2 puts the origin at (103, 204), the corner opposite
        // type 0's (3, 4).
        setField("boardType", (short) type);
        setField("baseX", new int[] { 3, 103, 103, 3 }[type]);
        setField("baseY", new int[] { 4, 4, 204, 204 }[type]);
        setField("spawnCell", new int[] { 4, 99, 196, 100 }[type]);
        setField("boardScreenX", 3);
    }

    static byte[] emptyBoard() throws Exception {
        byte[] b = (byte[]) field("playGrid");
        for (int i = 0; i < b.length; i++)
            b[i] = -1;
        return b;
    }

    @Test
    public void neighboursAndCellsStopAtTheEdgesInEachOrientation() throws Exception {
        int[][] dir0 = { { 56, 0 }, { 47, 5 }, { 58, 9 }, { 67, 195 } }; // neighbour of 57, an edge cell with none
        int[][] sides = { { -4, -3, -2, -1 }, { -2, -1, -3, -4 }, { -3, -4, -1, -2 }, { -1, -2, -4, -3 } }; // left, right, below, above
        for (int t = 0; t < 4; t++) {
            orient(t);
            // Direction 1 is the opposite of direction 0, so its neighbour is the mirror image
            // about 57: 2 * 57 - n. In orientation 0 that is 114 - 56 = 58.
            assertEquals(dir0[t][0], call("neighborIndex", 57, 0, 1));
            assertEquals(-1, call("neighborIndex", dir0[t][1], 0, 1));
            assertEquals(114 - dir0[t][0], call("neighborIndex", 57, 1, 1));
            // Cell indices keep the same layout in every orientation: (3, 4) is cell 0, and (93,
            // 194) is column 9, row 19, cell 199. Only the directions change.
            assertEquals(0, call("cellIndexAt", 3, 4));
            assertEquals(199, call("cellIndexAt", 93, 194));
            // Points off the board give -1 to -4 for the side crossed, and each orientation gives
            // each side a different code.
            assertEquals(sides[t][0], call("cellIndexAt", 2, 100));
            assertEquals(sides[t][1], call("cellIndexAt", 103, 100));
            assertEquals(sides[t][2], call("cellIndexAt", 50, 204));
            assertEquals(sides[t][3], call("cellIndexAt", 50, 3));
        }
        orient(0);
        assertEquals(-1, call("neighborIndex", 190, 3, 1));
        assertEquals(-1, call("neighborIndex", 9, 2, 1));
    }

    @Test
    public void groupsAreSizedLinkedAndScored() throws Exception {
        orient(0);
        byte[] b = emptyBoard();
        // Kind 1 at 180, 190, 191 and 192 makes an L of four. Kind 2 makes a pair (193, 194) and a
        // single block (170), which is too small to count.
        b[180] = 1; b[190] = 1; b[191] = 1; b[192] = 1; b[193] = 2; b[194] = 2; b[170] = 2;
        setField("matchPoints", 0);
        call("countGroups");
        call("linkCells");
        call("tallyPoints");
        int[] counts = (int[]) field("groupSizes");
        byte[] links = (byte[]) field("cellLinks");
        for (int i : new int[] { 180, 190, 191, 192 })
            assertEquals(4, counts[i]);
        assertTrue(counts[193] < 3 && counts[170] < 3);
        // Each link bit names a joined neighbour in the board's own terms: 1 left, 2 right, 4
        // above, 8 below. 193 gets none because its pair is not a group.
        assertEquals(8, links[180]);                 // joined below
        assertEquals(4 | 2, links[190]);             // above and right
        assertEquals(1 | 2, links[191]);
        assertEquals(1, links[192]);
        assertEquals(0, links[193]);
        assertEquals(6, field("matchPoints"));       // (4 - 2) * (4 - 1)
        assertEquals(6, field("lastPointsGain"));
        orient(1);                                   // the same cells, seen from the left floor
        call("linkCells");
        // Seen from orientation 1, the same join from 180 to 190 is bit 2, so the links follow the
        // orientation.
        assertEquals(2, links[180]);
        orient(0);
        // The kind 2 run becomes three long, worth (3 - 2) * (3 - 1) = 2.
        b[195] = 2;                                  // a second group: 193, 194, 195
        call("countGroups");
        call("tallyPoints");
        assertEquals(6 + 2, field("matchPoints"));
        int score = (Integer) field("score");
        call("clearGroups");
        assertEquals("a clear brings what tallyPoints shows", score + 8, field("score"));
        // Puts the play state back after the clear.
        GameCanvas.gameState = 0;
    }

    /**
     * Builds a two-block piece (shape 3, kinds 0 and 1) in the given variant at the spawn point,
     * then makes it the preview and queued piece as well.
     */
    PieceState spawn(int variant) throws Exception {
        PieceState p = new PieceState();
        PieceState.setShape(p, (byte) 3);
        p.kinds = new byte[] { 0, 1 };
        call("applyVariant", p, (short) variant);
        call("positionPiece", p);
        call("updatePieceCells", p);
        setField("previewPiece", p);
        setField("queuedPiece", p);
        return p;
    }

    @Test
    public void gravityAndHardDropReachTheFloorOfEachOrientation() throws Exception {
        // The floor per orientation: row 19, column 0, row 0, column 9. Rows are read as cell / 10
        // and columns as cell % 10.
        int[] floorOf = { 19, 0, 0, 9 };
        // The variant sets the pair's layout. For orientation 2, whose pieces fall upward, a lying
        // pair is used.
        int[] variant = { 1, 1, 0, 1 }; // upright pairs, and a lying one for the upward fall
        setField("dropSpeed", 10240);
        setField("dropMultiplier", 1);
        for (int t = 0; t < 4; t++) {
            orient(t);
            emptyBoard();
            PieceState p = spawn(variant[t]);
            assertEquals("the variant, not the board, lays the pair out", variant[t] == 1, p.offsetY[1] != 0);
            assertFalse("starts one cell outside", p.onBoard);
            // Move 2 is one gravity step; move 3 hard-drops the piece.
            for (int i = 0; i < 2; i++)
                p = (PieceState) call("applyMove", 2, p);
            assertTrue("two gravity steps bring it in", p.onBoard);
            p = (PieceState) call("applyMove", 3, p);
            assertTrue(java.util.Arrays.toString(p.cells), t == 0 || t == 2 ? p.cells[0] / 10 == floorOf[t] || p.cells[1] / 10 == floorOf[t]
                    : p.cells[0] % 10 == floorOf[t] || p.cells[1] % 10 == floorOf[t]);
        }
        orient(0);
    }

    @Test
    public void blocksSlideToTheNewFloor() throws Exception {
        orient(1);
        byte[] b = emptyBoard();
        b[57] = 3;
        // slideBlocks runs with gameState 6, which is set back to 0 at the end.
        GameCanvas.gameState = 6;
        for (int i = 0; i < 3; i++)
            call("slideBlocks", 2, false);
        assertEquals("one cell per step", 3, b[56]);
        // Keeps sliding until the block reaches column 0 (cell 50), with 40 calls as the upper
        // bound.
        for (int i = 0; i < 40 && b[50] == -1; i++)
            call("slideBlocks", 2, false);
        assertEquals(3, b[50]);
        // Start and end cells per orientation, for example 157 to 197 (row 19) in orientation 0
        // and 57 to 59 (column 9) in orientation 3.
        int[][] fullDrop = { { 157, 197 }, { 57, 50 }, { 57, 7 }, { 57, 59 } };
        for (int t = 0; t < 4; t++) {
            orient(t);
            emptyBoard()[fullDrop[t][0]] = 3;
            call("slideBlocks", 3, false);
            assertEquals("dir 3 drops the block to the wall at once, orientation " + t, 3, b[fullDrop[t][1]]);
        }
        orient(0);
        GameCanvas.gameState = 0;
    }
}
