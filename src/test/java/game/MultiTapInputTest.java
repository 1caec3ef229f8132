/*
 * Checks MultiTapInput without the game. The constructor's string lists each key's characters. In
 * multi-tap mode, presses build text up to a length limit. In the other mode, keys go to a queue
 * that nextChar reads along with pressType.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

/** The multi-tap rules: cycling, its limits, and the key queue outside multi-tap mode. */
public class MultiTapInputTest {
    /**
     * Each '^'-separated group lists one key's characters in press order, for example "ABC2" for
     * key 2.
     */
    final MultiTapInput input = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO6^PQRS7^TUV8^WXYZ9^*^#");

    void keys(String s) {
        for (int i = 0; i < s.length(); i++)
            input.keyPressed(s.charAt(i));
    }

    @Test
    public void cyclingWrapsSingleLetterKeysRepeatAndStarHashTypeNothing() {
        input.setMultiTap(true, 8);
        // Key 2 has four characters (A, B, C, 2), so the fifth press wraps back to A.
        keys("22222");
        assertEquals("A", input.text.toString());
        keys("7777");
        assertEquals("AS", input.text.toString());
        // Keys with one character add it on each press. * and # add nothing.
        keys("00*#");
        assertEquals("AS00", input.text.toString());
        assertFalse(input.hasChar);
    }

    @Test
    public void theLastLetterIsReplacedAtTheLimit() {
        input.setMultiTap(true, 3);
        // At the limit of 3, "ADG" is full, so the next key replaces the last letter (J), and
        // pressing 5 again cycles it to K.
        keys("234");
        keys("5");
        assertEquals("ADJ", input.text.toString());
        keys("5");
        assertEquals("ADK", input.text.toString());
    }

    @Test
    public void outsideMultiTapKeysAreQueuedAndReleasesComeAsKind1() {
        input.setMultiTap(false, 0);
        input.keyPressed('5');
        input.keyPressed(-7);
        input.keyRepeated(-2);
        input.keyPressed(-99);
        // Each queued entry is read in order; pressType tells which kind of event the last read
        // entry came from.
        assertEquals('5', input.nextChar());
        assertEquals(0, input.pressType);
        assertEquals(1, input.nextChar());
        // The repeat of -2 is read as 6 with pressType 1; -99 was not queued at all.
        assertEquals(6, input.nextChar());
        assertEquals(1, input.pressType);
        assertFalse(input.hasChar);
        input.setMultiTap(true, 8);
        // In multi-tap mode repeats queue nothing.
        input.keyRepeated(-2);
        assertFalse(input.hasChar);
    }
}
