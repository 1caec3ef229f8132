/*
 * Checks SoundPlayer's twelve slots: each load call takes the next slot, a failed load returns -1,
 * play stops whatever tune is playing, and out-of-range handles change nothing.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** SoundPlayer's twelve slots: every load takes one, failures return -1; invalid ids are ignored. */
public class SoundPlayerTest {
    @Test(timeout = 20000)
    public void slotsPlayStopAndInvalidIds() {
        SoundPlayer sound = SoundPlayer.getInstance();
        assertEquals(0, SoundPlayer.load("menu.mid"));
        assertEquals(1, SoundPlayer.load("ingame.mid"));
        assertEquals(-1, SoundPlayer.load("lang.dat"));
        assertEquals(-1, SoundPlayer.load(null));
        assertEquals(-1, SoundPlayer.load("none.mid"));
        // The three failed loads used slots 2 to 4, so this load gets slot 5.
        assertEquals(5, SoundPlayer.load("menu.mid"));

        sound.play(0);
        assertEquals(0, SoundPlayer.playingHandle());
        sound.play(1); // the playing one is stopped first
        assertEquals(1, SoundPlayer.playingHandle());
        // Handles -1 and 12 lie outside slots 0 to 11, so slot 1 must still be playing after these
        // calls.
        sound.play(-1);
        sound.play(12);
        SoundPlayer.stop(-1);
        SoundPlayer.stop(12);
        assertEquals(1, SoundPlayer.playingHandle());
        SoundPlayer.stop(1);
        assertEquals(-1, SoundPlayer.playingHandle());
        sound.stopAll(); // passes over the empty slots 2 to 4

        for (int slot = 6; slot < 12; slot++)
            assertEquals(slot, SoundPlayer.load("menu.mid"));
        // All twelve slots are used by now, so every further load returns -1.
        assertEquals(-1, SoundPlayer.load("menu.mid"));
        assertEquals(-1, SoundPlayer.load("menu.mid"));
    }
}
