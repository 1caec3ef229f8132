/*
 * Chooses Exit from the main menu and checks that the MIDlet is destroyed and that the game loop
 * has stopped.
 */
package game;

import static game.GameHarness.*;
import static game.SoundTest.choose;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** Exit ends the game loop and the MIDlet. */
public class ExitTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    @Test
    public void exitEndsTheLoopAndTheMidlet() throws Exception {
        fresh();
        startToMenu();
        choose(14);
        // MicroEmulator shows its Launcher once the MIDlet is gone; Mid.run's destroyApp call has
        // then cleared gameLoopRunning.
        waitUntil("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 5000);
        assertFalse(GameCanvas.gameLoopRunning);
    }
}
