/*
 * Starts the game, reaches the main menu and checks its eight entries and the marker moving up and
 * down, then opens the records screen and leaves it.
 */
package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The MIDlet starts the game: intro, loading, sound question, splash, then the main menu. */
public class StartTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void startsAndReachesTheMainMenuWhoseEntriesAnswer() throws Exception {
        fresh();
        startToMenu();
        assertArrayEquals(new short[] { 8, 15, 40, 11, 12, 10, 13, 14 }, GameCanvas.currentItems);
        assertEquals(0, GameCanvas.selectedItem);
        press(DOWN);
        press(DOWN);
        assertEquals(2, GameCanvas.selectedItem);
        press(UP);
        press(DOWN);
        // The marker is on item 2, entry 40, so FIRE opens the records screen (menuScreen 7), and
        // the right soft key leads back.
        press(FIRE);
        waitUntil("records screen", () -> GameCanvas.menuScreen == 7, 5000);
        press(SOFT_RIGHT);
        waitUntil("back to the main menu", () -> GameCanvas.menuScreen == 0, 5000);
    }
}
