/*
 * Collects emulator messages to see what the game passes to the host, then chooses main-menu item
 * 12 twice. The first time, SOFT_RIGHT declines the question, the menu returns and nothing is
 * passed on. The second time, FIRE accepts: the emulator goes back to its launcher and the order
 * URL appears in the messages.
 */
package game;

import static game.GameHarness.*;
import static game.SoundTest.choose;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.Message;

/** More games: the question; no goes back, yes hands the order URL to the host and ends the game. */
public class MoreGamesTest {
    /**
     * StringBuffer is synchronized, since the listener and the wait may run on different threads.
     */
    final StringBuffer messages = new StringBuffer();

    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void yesHandsTheOrderUrlToTheHostAndEnds() throws Exception {
        Message.addListener((level, title, text, e) -> messages.append(text).append('\n'));
        fresh();
        startToMenu();
        choose(12);
        PlayField question = ((GameCanvas) display().getCurrent()).activeDialog;
        assertEquals(1, question.mode);
        assertEquals(GameCanvas.menuLabels[33], new String(question.text));
        press(SOFT_RIGHT);
        waitUntil("main menu", () -> GameCanvas.menuScreen == 0 && ((GameCanvas) display().getCurrent()).activeDialog == null, 2000);
        assertEquals(0, messages.length());

        choose(12);
        press(FIRE);
        // Accepting ends the game; the emulator's current MIDlet becomes its Launcher.
        waitUntil("the game ends", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 5000);
        // Order-Data 0020000: length 2, bytes 00 00, then 'a', 1 and the int 1001
        waitUntil("URL shown", () -> messages.indexOf("http://localhost:8765/score?dat=000200006101000003e9\n") >= 0, 2000);
    }
}
