/*
 * Drives a started game into play, opens the pause menu with the right soft key and resumes it,
 * then pauses again through hideNotify and quits to the main menu. Each run begins with fresh()
 * and tearDown calls stop() after it.
 */
package game;

import static game.GameHarness.*;
import static game.SoundTest.choose;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The right soft key in play and the canvas being hidden open the pause menu; continue and quit. */
public class PauseTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void pauseContinuesTheSameGameOrQuitsToTheMainMenu() throws Exception {
        fresh();
        GameCanvas canvas = startToMenu();
        choose(8);
        waitUntil("board-switch wipe", () -> GameCanvas.appState == 4, 30000);
        // Play counts as reached only once a current piece exists, so the piece captured below is
        // the one that resuming must keep.
        waitUntil("play", () -> GameCanvas.appState == 2 && GameCanvas.gameState == 0 && field("currentPiece") != null, 30000);
        Object piece = field("currentPiece");
        press(SOFT_RIGHT);
        assertEquals(3, GameCanvas.appState);
        assertEquals(6, GameCanvas.menuScreen);
        assertArrayEquals(new short[] { 27, 15, 10, 28 }, GameCanvas.currentItems);
        choose(27);
        assertEquals(2, GameCanvas.appState);
        assertSame(piece, field("currentPiece"));

        canvas.hideNotify();
        assertEquals(3, GameCanvas.appState);
        assertEquals(6, GameCanvas.menuScreen);
        canvas.showNotify();
        choose(28);
        assertEquals(1, GameCanvas.appState);
        assertEquals(0, GameCanvas.menuScreen);
        assertEquals(-1, GameCanvas.historyDepth);
    }
}
