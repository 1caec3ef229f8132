/*
 * Plays one whole game through the running GameCanvas, step by step. JUnit runs the tests in name
 * order, and they share the static canvas and the hints counter, so each test starts from the
 * board, score and state the one before it left. The helpers reach private fields and no-argument
 * methods by reflection. playUntil and hit close hint dialogs as a player would and count them.
 * The steps begin with the cheat code and New game, then go through moves, a combo clear, two
 * board turns, and a game over that saves the records. The last step restarts the game, and the
 * saved records are read back.
 */
package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import game.GameCanvas.PieceState;
import game.playw.blocktwistdrop.Mid;

/** One whole game from New game through clears, board turns and game over to the records, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GamePlayTest {
    /**
     * Shared by every step; g_ replaces it with the canvas of the restarted game.
     */
    static GameCanvas canvas;
    /**
     * Counts the hint dialogs that playUntil closes; f_ expects exactly four by the end of the
     * game.
     */
    static int hints;

    @BeforeClass
    public static void startGame() throws Exception {
        // Step a_ relies on no records existing when this game starts.
        fresh();
        canvas = startToMenu();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop();
    }

    /**
     * Reads a private instance field of the current canvas; call does the same for a private
     * method with no parameters.
     */
    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static Object call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(canvas);
    }

    static PieceState piece() throws Exception {
        return (PieceState) field("currentPiece");
    }

    static byte[] board() throws Exception {
        return (byte[]) field("playGrid");
    }

    /** Waits, closing each hint dialog (left soft key) as a player would. */
    static void playUntil(String what, Condition c, long millis) throws Exception {
        // A dialog counts as a hint only during play (appState 2) and outside the results screen
        // (gameState 15), so f_ must close the results dialog itself. Each poll that finds a
        // dialog presses SOFT_LEFT once.
        waitUntil(what, () -> {
            if (canvas.activeDialog != null && GameCanvas.appState == 2 && GameCanvas.gameState != 15) {
                hints++;
                press(SOFT_LEFT);
            }
            // The condition is checked after any hint is closed, so a condition on the board is
            // never checked while a hint dialog is open.
            return c.holds();
        }, millis);
    }

    /** A key pressed once no hint dialog is open. */
    static void hit(int key) throws Exception {
        // Waits up to 3 s with no dialog open, closing hints meanwhile, so the key reaches the
        // piece and not a dialog.
        playUntil("no dialog", () -> canvas.activeDialog == null, 3000);
        press(key);
    }

    static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++)
            press(keys.charAt(i));
    }

    @Test
    public void a_cheatCodeAndNewGameEnterPlayThroughTheBoardSwitch() throws Exception {
        type("1980");
        assertTrue("1 9 8 0 turns cheat mode on", canvas.cheatEnabled);
        press(UP); // the 8 moved the menu cursor
        assertEquals(0, GameCanvas.selectedItem);
        press(FIRE);
        assertTrue("records do not exist yet: hints on without the question", GameCanvas.hintsEnabled);
        waitUntil("board-switch wipe", () -> GameCanvas.appState == 4, 30000);
        // Waits on play state 0; any hint shown on entry is closed and counted.
        playUntil("state 16 then play", () -> GameCanvas.appState == 2 && GameCanvas.gameState == 0, 10000);
        PieceState p = piece(), next = (PieceState) field("previewPiece");
        assertNotNull(p);
        // If the first piece has already moved onto the board, the preview has switched to the
        // queued piece.
        assertTrue("the preview shows the first piece", PieceState.sameState(next, p.onBoard ? (PieceState) field("queuedPiece") : p));
        // One cell is 10 units, so variant 0 spawns at y 4 and variant 1 at y -6, one cell higher.
        assertEquals("spawned the variant's cells above the board", 4 - p.variant * 10, p.y);
        for (int i = 0; i < p.cellCount; i++)
            assertTrue(p.kinds[i] >= 0 && p.kinds[i] < 3);
        // The first stage lasts 120000 ms; 2000 ms of slack covers the time already played.
        assertEquals(120000L, ((Long) field("stageTimeLeft")).longValue(), 2000L);
    }

    @Test
    public void b_movesFastDropHardDropLockAndPreview() throws Exception {
        // keyPressed is sent without a release, so DOWN counts as held until keyReleased.
        display().keyPressed(DOWN);
        Thread.sleep(200);
        assertEquals("down held drops fast", 3, field("dropMultiplier"));
        display().keyReleased(DOWN);
        Thread.sleep(200);
        assertEquals("released ends the fast drop", 1, field("dropMultiplier"));
        // Closing the first hint (44) while the piece falls brings hints to 1.
        playUntil("hint 44 at row 5", () -> hints == 1, 10000);
        PieceState queued = (PieceState) field("queuedPiece");
        assertTrue("preview switched to the coming piece", PieceState.sameState((PieceState) field("previewPiece"), queued));
        // x moves 10 units per cell: one LEFT and then two RIGHTs leave the piece one cell right
        // of where it started.
        int x = piece().x;
        hit(LEFT);
        assertEquals(x - 10, piece().x);
        hit(RIGHT);
        hit(RIGHT);
        assertEquals(x + 10, piece().x);
        // From x + 10, six LEFTs are more than enough to reach the wall. Every cell then lies in
        // columns 0 to 2.
        for (int i = 0; i < 6; i++)
            hit(LEFT);
        PieceState p = piece();
        for (int i = 0; i < p.cellCount; i++)
            assertTrue("stopped at the wall", p.cells[i] % 10 < 3);
        hit(UP);
        // A different piece object in state 0 means the dropped piece has locked and the next one
        // has spawned.
        playUntil("locked and next piece", () -> GameCanvas.gameState == 0 && piece() != p, 5000);
        for (int i = 0; i < p.cellCount; i++)
            assertEquals("locked into the board", p.kinds[i], board()[p.cells[i]]);
        // The board has 20 rows of 10 cells, so cell / 10 is the row; row 17 or below is at the
        // bottom.
        assertTrue("landed on the floor", p.cells[0] / 10 >= 17);
        // The piece queued before the drop became the current piece.
        assertTrue(PieceState.sameState(piece(), queued));
    }

    @Test
    public void c_fireWithChargeClearsAndChainsACombo() throws Exception {
        byte[] b = board();
        for (int i = 0; i < 200; i++)
            b[i] = -1;
        // Kind 1 in 192, 182 and 172 makes a column of three in column 2. Once it clears, the kind
        // 2 block at 162 falls to 192 and joins 190 and 191, which makes a second group of three.
        b[190] = 2; b[191] = 2; b[192] = 1; b[182] = 1; b[172] = 1; b[162] = 2;
        int score = (Integer) field("score");
        // A charge of 1 lets FIRE set off the clear.
        setField("chargeCount", (byte) 1);
        // countGroups fills groupSizes, so the group of three can be checked before FIRE.
        call("countGroups");
        assertEquals(3, ((int[]) field("groupSizes"))[182]);
        press(FIRE);
        // State 12 is reached after the first clear and fall, when the chained group is in place.
        playUntil("clear, fall and chain", () -> GameCanvas.gameState == 12, 5000);
        assertEquals("the top block fell to the floor", 2, b[192]);
        playUntil("combo cleared", () -> GameCanvas.gameState == 0, 8000);
        assertEquals(-1, b[190]);
        assertEquals(-1, b[192]);
        // Each group of three is worth (3 - 2) * (3 - 1) = 2 (see tallyPoints in GameRulesTest),
        // so two groups give 4.
        assertEquals(score + 4, ((Integer) field("score")).intValue());
        // The column and the group formed by the fall make a chain of two.
        assertEquals(2, ((Byte) field("maxCombo")).intValue());
        assertEquals(0, ((Byte) field("chargeCount")).intValue());
        hit(FIRE);
        // FIRE with no charge shows hint 46 once; the condition waits until it is closed.
        playUntil("hint 46 for fire without a charge", () -> (Boolean) field("chargeHintShown") && canvas.activeDialog == null, 3000);
    }

    @Test
    public void d_stageTimeEndTurnsTheBoardAndSpeedsUp() throws Exception {
        // A block in the floor row, column 5, gives the board something to settle after the turn.
        board()[195] = 0;
        // 40 ms of stage time left, so the stage timer runs out almost at once.
        setField("stageTimeLeft", 40L);
        playUntil("time up", () -> (Boolean) field("stageTimeUp") && piece().onBoard, 10000);
        // The hard drop locks the piece; with the time up, play goes to stage end (state 8)
        // instead of a new piece.
        hit(UP);
        playUntil("stage end instead of the next piece", () -> GameCanvas.gameState == 8, 15000);
        PieceState queued;
        // Draws pieces until one has variant 0, so the next stage's first piece has a known
        // layout.
        do
            queued = (PieceState) call("createPiece");
        while (queued.variant != 0);
        setField("queuedPiece", queued); // variant 0: in orientation 1 two of its old cells lie off the board
        playUntil("turn", () -> GameCanvas.gameState == 9, 5000);
        // After the turn (state 9) the blocks fall to the new floor (state 7); boardType 1 puts
        // that floor at column 0.
        playUntil("fall to the new floor", () -> GameCanvas.gameState == 7, 5000);
        assertEquals((short) 1, field("boardType"));
        playUntil("speed-up", () -> GameCanvas.gameState == 10, 5000);
        // State 10 sets the faster drop speed that e_ later checks is unchanged.
        assertEquals(1140, field("dropSpeed"));
        byte[] b = board();
        // Every filled cell outside column 0 has a filled cell to its left, so no block is left
        // hanging off the new floor.
        for (int i = 0; i < 200; i++)
            assertTrue("settled toward the left", b[i] == -1 || i % 10 == 0 || b[i - 1] != -1);
        // Cell 190 is row 19, column 0, the new floor's end of the row that held the block from
        // 195.
        assertTrue("the block at the floor row fell to the new floor", b[190] != -1);
        playUntil("play", () -> GameCanvas.gameState == 0, 5000);
        assertEquals("the second stage is shorter", 90000L, ((Long) field("stageTimeLeft")).longValue(), 4000L);
        PieceState first = piece();
        assertEquals(0, first.variant);
        // The variant 0 piece from the queue is dropped to check that it locks at valid cells on
        // the turned board.
        hit(UP);
        playUntil("the stage's first piece locked and the next came", () -> GameCanvas.gameState == 0 && piece() != first, 5000);
        for (int i = 0; i < first.cellCount; i++)
            assertEquals("locked on the new floor", first.kinds[i], board()[first.cells[i]]);
    }

    @Test
    public void e_fourthTurnChangesBackgroundAndAddsAColour() throws Exception {
        // Sets the counter so the next turn is the fourth.
        setField("turnCounter", 3);
        // With cheat mode on, this key starts a turn at once.
        hit('7');
        playUntil("turn", () -> GameCanvas.gameState == 7, 8000);
        assertEquals((short) 2, field("boardType"));
        // The fourth turn moves to the next background.
        assertEquals(1, get("backgroundIndex"));
        playUntil("colour added", () -> GameCanvas.gameState == 11, 5000);
        // The fourth turn raises the colours from 3 to 4 (state 11).
        assertEquals(4, ((Byte) field("colorCount")).intValue());
        playUntil("play", () -> GameCanvas.gameState == 0, 8000);
        assertEquals("the speed stays", 1140, field("dropSpeed"));
    }

    @Test
    public void f_aPieceThatCannotEnterEndsTheGameAndSavesRecords() throws Exception {
        byte[] b = board();
        // (row + column) % 2 gives a checkerboard of kinds 0 and 1. No two neighbours match, so
        // nothing clears. No cell is empty, so the next piece cannot enter and the game ends
        // (state 1).
        for (int i = 0; i < 200; i++)
            b[i] = (byte) ((i / 10 + i % 10) % 2);
        playUntil("game over", () -> GameCanvas.gameState == 1, 8000);
        playUntil("results", () -> GameCanvas.gameState == 15, 8000);
        int score = (Integer) field("score");
        assertTrue(score > 0);
        assertEquals(score, field("bestScore"));
        // The best values come from the game just played: combo 2 and a largest group of 3 from
        // c_.
        assertEquals(2, field("bestCombo"));
        assertEquals(3, field("bestBlocks"));
        assertEquals(2, field("bestStages"));
        // the game thread may still be writing the store's file
        waitUntil("records saved", () -> {
            try {
                // The record may not exist yet, or may be part-written: a null or a
                // RuntimeException means try again.
                DataInputStream r = Mid.openRecord("savedgame");
                return r != null && r.readInt() == score;
            } catch (RuntimeException e) {
                return false;
            }
        }, 5000);
        DataInputStream in = Mid.openRecord("savedgame");
        // The record holds four ints in this order: score, combo, blocks, stages.
        assertEquals(score, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals(3, in.readInt());
        assertEquals(2, in.readInt());
        assertEquals("hints 44 to 47 were shown once each", 4, hints);
        // FIRE leaves the results screen; if a question dialog follows, SOFT_RIGHT declines it.
        press(FIRE);
        if (canvas.activeDialog != null)
            press(SOFT_RIGHT);
        waitUntil("main menu", () -> GameCanvas.appState == 1 && GameCanvas.menuScreen == 0, 5000);
    }

    @Test
    public void g_recordsAreReadBackAfterARestartAndHintsAreAsked() throws Exception {
        // Keeps the saved best score to compare once the records have been read back.
        int score = (Integer) field("bestScore");
        stop();
        Thread.sleep(500);
        // a restart of the phone loads the classes afresh: the statics the intro starts from
        setField("bestScore", 0);
        GameCanvas.appState = 0;
        // appState 0 and introStep 0 make the intro run again from its start.
        setField("introStep", 0);
        canvas = startToMenu();
        assertEquals(score, field("bestScore"));
        // Records now exist, so hints are off until the player answers the question.
        assertFalse(GameCanvas.hintsEnabled);
        press(DOWN);
        press(DOWN);
        // Item 2 of the main menu opens the records screen (7).
        press(FIRE);
        waitUntil("records screen", () -> GameCanvas.menuScreen == 7, 5000);
        press(SOFT_RIGHT);
        waitUntil("main menu", () -> GameCanvas.menuScreen == 0, 5000);
        press(UP);
        press(UP);
        // Back at item 0, New game asks the hints question; FIRE answers it, which turns hints on.
        press(FIRE);
        waitUntil("hints question", () -> canvas.activeDialog != null, 5000);
        press(FIRE);
        waitUntil("play", () -> GameCanvas.appState == 2 && GameCanvas.gameState == 0 && piece() != null, 30000);
        assertTrue("hints on", GameCanvas.hintsEnabled);
    }
}
