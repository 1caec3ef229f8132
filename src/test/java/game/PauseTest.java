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
        waitUntil("board-switch wipe", () -> GameCanvas.dropLevel == 4, 30000);
        waitUntil("play", () -> GameCanvas.dropLevel == 2 && GameCanvas.gameState == 0 && field("currentBoard") != null, 30000);
        Object piece = field("currentBoard");
        press(SOFT_RIGHT);
        assertEquals(3, GameCanvas.dropLevel);
        assertEquals(6, GameCanvas.mode);
        assertArrayEquals(new short[] { 27, 15, 10, 28 }, GameCanvas.currentItems);
        choose(27);
        assertEquals(2, GameCanvas.dropLevel);
        assertSame(piece, field("currentBoard"));

        canvas.hideNotify();
        assertEquals(3, GameCanvas.dropLevel);
        assertEquals(6, GameCanvas.mode);
        canvas.showNotify();
        choose(28);
        assertEquals(1, GameCanvas.dropLevel);
        assertEquals(0, GameCanvas.mode);
        assertEquals(-1, GameCanvas.historyDepth);
    }
}
