package game;

import static game.GameHarness.*;
import static game.SoundTest.own;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Splash, the three-blink confirm, the screen history, soft keys and scrolling lists. */
public class MenuTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void splashBlinkConfirmHistoryAndScrolling() throws Exception {
        fresh();
        start();
        waitUntil("sound question", () -> GameCanvas.mode == 3 && GameCanvas.dropLevel == 1 && !GameCanvas.loading, 60000);
        assertEquals(1, GameCanvas.levelIndex);
        press(DOWN);
        press(FIRE);
        waitUntil("splash", () -> GameCanvas.mode == 8, 5000);
        assertEquals(0, GameCanvas.levelIndex);
        boolean blink = (Boolean) own("blinkOn");
        waitUntil("label 39 blinking", () -> (Boolean) own("blinkOn") != blink, 2000);
        long shown = System.currentTimeMillis();
        waitUntil("main menu after 5 s", () -> GameCanvas.mode == 0, 8000);
        assertTrue(System.currentTimeMillis() - shown > 3500);
        assertEquals(1, GameCanvas.levelIndex);

        press(SOFT_RIGHT); // nothing to go back to
        assertEquals(0, GameCanvas.mode);
        for (int i = 0; i < 5; i++)
            press(DOWN);
        press(FIRE);
        // the choice blinks three times before it runs; keys wait meanwhile
        assertFalse((Boolean) own("acceptInput"));
        assertEquals(0, GameCanvas.mode);
        press(DOWN);
        waitUntil("help screen", () -> GameCanvas.mode == 4, 2000);
        assertTrue((Boolean) own("acceptInput"));
        assertEquals(5, GameCanvas.levelIndex);
        assertEquals(0, GameCanvas.historyDepth);
        press(SOFT_RIGHT);
        assertEquals(0, GameCanvas.mode);
        assertEquals(5, GameCanvas.comboCount5);
        assertEquals(-1, GameCanvas.historyDepth);

        // a list longer than the screen shows three entries at a time
        GameCanvas.comboCount5 = 0;
        setField("cellSize", 3);
        GameCanvas.firstVisible = 0;
        GameCanvas.lastVisible = 2;
        for (int i = 0; i < 7; i++)
            press(DOWN);
        assertEquals(7, GameCanvas.comboCount5);
        assertEquals(5, GameCanvas.firstVisible);
        assertEquals(7, GameCanvas.lastVisible);
        press(DOWN);
        assertEquals(7, GameCanvas.comboCount5);
        for (int i = 0; i < 7; i++)
            press(UP);
        assertEquals(0, GameCanvas.comboCount5);
        assertEquals(0, GameCanvas.firstVisible);
        assertEquals(2, GameCanvas.lastVisible);
    }
}
