/*
 * Plays through the menus once from a fresh start. DOWN then FIRE on the sound question leads to
 * the splash screen, which is shown with a blinking label for several seconds before the main
 * menu. A choice blinks before it runs and ignores keys meanwhile. Back returns through the screen
 * history to the cursor it left. A list taller than three rows scrolls its visible window with the
 * cursor.
 */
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
        waitUntil("sound question", () -> GameCanvas.menuScreen == 3 && GameCanvas.appState == 1 && !GameCanvas.loading, 60000);
        // Each screen sets its own screenFlags value: 1 here, 0 on the splash screen, 5 on help.
        assertEquals(1, GameCanvas.screenFlags);
        press(DOWN);
        press(FIRE);
        waitUntil("splash", () -> GameCanvas.menuScreen == 8, 5000);
        assertEquals(0, GameCanvas.screenFlags);
        boolean blink = (Boolean) own("blinkOn");
        waitUntil("label 39 blinking", () -> (Boolean) own("blinkOn") != blink, 2000);
        long shown = System.currentTimeMillis();
        waitUntil("main menu after 5 s", () -> GameCanvas.menuScreen == 0, 8000);
        // The main menu appears more than 3.5 s after the blinking was first seen.
        assertTrue(System.currentTimeMillis() - shown > 3500);
        assertEquals(1, GameCanvas.screenFlags);

        // With an empty history, back stays on the main menu.
        press(SOFT_RIGHT); // nothing to go back to
        assertEquals(0, GameCanvas.menuScreen);
        for (int i = 0; i < 5; i++)
            press(DOWN);
        press(FIRE);
        // the choice blinks three times before it runs; keys wait meanwhile
        assertFalse((Boolean) own("acceptInput"));
        assertEquals(0, GameCanvas.menuScreen);
        // This DOWN arrives during the blink and is ignored, so the cursor stays at 5.
        press(DOWN);
        waitUntil("help screen", () -> GameCanvas.menuScreen == 4, 2000);
        assertTrue((Boolean) own("acceptInput"));
        assertEquals(5, GameCanvas.screenFlags);
        // Depth 0 means one screen is on the history; going back pops it to -1 and brings back
        // cursor 5.
        assertEquals(0, GameCanvas.historyDepth);
        press(SOFT_RIGHT);
        assertEquals(0, GameCanvas.menuScreen);
        assertEquals(5, GameCanvas.selectedItem);
        assertEquals(-1, GameCanvas.historyDepth);

        // a list longer than the screen shows three entries at a time
        GameCanvas.selectedItem = 0;
        // Sets a three-row window, rows 0 to 2.
        setField("visibleRows", 3);
        GameCanvas.firstVisible = 0;
        GameCanvas.lastVisible = 2;
        for (int i = 0; i < 7; i++)
            press(DOWN);
        assertEquals(7, GameCanvas.selectedItem);
        // At item 7 the window ends there and starts 7 - 3 + 1 = 5 rows up.
        assertEquals(5, GameCanvas.firstVisible);
        assertEquals(7, GameCanvas.lastVisible);
        // 7 is the last item, so DOWN does not move further.
        press(DOWN);
        assertEquals(7, GameCanvas.selectedItem);
        for (int i = 0; i < 7; i++)
            press(UP);
        assertEquals(0, GameCanvas.selectedItem);
        assertEquals(0, GameCanvas.firstVisible);
        assertEquals(2, GameCanvas.lastVisible);
    }
}
