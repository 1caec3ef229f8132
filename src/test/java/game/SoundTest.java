/*
 * Follows the music through a session: the start-up sound question, sound switched off and on in
 * the main and pause menus, the menu tune in menus and pause, the game tune in play, and the
 * canvas being hidden. The helpers choose, own and playing are also used by other tests. choose
 * reads the shown canvas's acceptInput through reflection to wait until menu input is taken again.
 */
package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

import game.playw.blocktwistdrop.Mid;

/** Sound on / off from the start, the main menu and the pause menu; which music plays where. */
public class SoundTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** Moves the marker to the entry and selects it, then waits out the three blinks. */
    static void choose(int entry) throws Exception {
        int i = 0;
        // Finds the entry's index in currentItems; an id that is not in the current menu runs past
        // the end and throws ArrayIndexOutOfBoundsException, failing the test.
        while (GameCanvas.currentItems[i] != entry)
            i++;
        while (GameCanvas.selectedItem > i)
            press(UP);
        while (GameCanvas.selectedItem < i)
            press(DOWN);
        press(FIRE);
        waitUntil("three blinks", () -> (Boolean) own("acceptInput"), 3000);
        Thread.sleep(200);
    }

    /** A field of the shown canvas. */
    static Object own(String name) throws Exception {
        java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(display().getCurrent());
    }

    static boolean playing(int handle) {
        // A handle of -1 never counts as playing, so an unset handle cannot match the -1 that
        // playingHandle() returns when nothing plays.
        return SoundPlayer.playingHandle() == handle && handle != -1;
    }

    @Test
    public void musicFollowsTheSoundFlagTheMenusThePlayAndThePause() throws Exception {
        fresh();
        start();
        waitUntil("sound question", () -> GameCanvas.menuScreen == 3 && GameCanvas.appState == 1 && !GameCanvas.loading, 60000);
        press(FIRE); // 17: on
        waitUntil("splash", () -> GameCanvas.menuScreen == 8, 5000);
        assertTrue(Mid.soundOn);
        waitUntil("menu music", () -> playing(GameCanvas.menuMusicHandle), 3000);
        press(FIRE);
        waitUntil("main menu", () -> GameCanvas.menuScreen == 0, 5000);

        // Entry 15 opens the sound screen (menuScreen 3); entry 18 switches sound off, returns to
        // the main menu and stops all music.
        choose(15);
        assertEquals(3, GameCanvas.menuScreen);
        choose(18);
        assertEquals(0, GameCanvas.menuScreen);
        assertFalse(Mid.soundOn);
        assertEquals(-1, SoundPlayer.playingHandle());
        choose(15);
        choose(17);
        waitUntil("menu music again", () -> playing(GameCanvas.menuMusicHandle), 3000);
        // the tune is started again once its time has run
        long started = GameCanvas.lastPlayTime = System.currentTimeMillis() - 30000;
        waitUntil("restart", () -> GameCanvas.lastPlayTime > started + 29000, 3000);

        choose(8);
        waitUntil("board-switch wipe", () -> GameCanvas.appState == 4, 30000);
        waitUntil("play", () -> GameCanvas.appState == 2 && GameCanvas.gameState == 0 && field("currentPiece") != null, 30000);
        assertTrue(playing(GameCanvas.gameMusicHandle));
        press(SOFT_RIGHT);
        assertEquals(6, GameCanvas.menuScreen);
        // Pausing replaces the game tune with the menu tune.
        assertTrue(playing(GameCanvas.menuMusicHandle));
        choose(15);
        choose(18);
        assertEquals(6, GameCanvas.menuScreen);
        assertEquals(-1, SoundPlayer.playingHandle());
        choose(15);
        choose(17);
        assertEquals(6, GameCanvas.menuScreen);
        choose(27);
        waitUntil("game music after the pause", () -> GameCanvas.appState == 2 && playing(GameCanvas.gameMusicHandle), 3000);
        // the canvas hidden: paused, sound off and stopped
        GameCanvas canvas = (GameCanvas) display().getCurrent();
        // Replacing the canvas with an empty Form hides it through the display, not by calling
        // hideNotify directly.
        Display.getDisplay(Mid.instance).setCurrent(new Form(""));
        waitUntil("pause on hide", () -> GameCanvas.menuScreen == 6 && !Mid.soundOn, 3000);
        assertEquals(-1, SoundPlayer.playingHandle());
        Display.getDisplay(Mid.instance).setCurrent(canvas);
    }
}
