/*
 * Starts from a clean store and samples introStep every 2 ms to check the order of the long
 * intro's steps. It then calls each loader by reflection and checks that the step count it reports
 * is complete. Last, it drives updateIntro by hand with the short intro. The game is stopped after
 * each test.
 */
package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

import game.playw.blocktwistdrop.Mid;

/** The intro's steps, both intro lengths, and the loading bar of every loader. */
public class IntroTest {
    @After
    public void tearDown() throws Exception {
        stop();
    }

    static Object call(GameCanvas canvas, String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(canvas);
    }

    static void set(GameCanvas canvas, String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(canvas, value);
    }

    @Test
    public void theLongIntroRunsEveryStepThenTheLoadersFillTheirBar() throws Exception {
        fresh();
        GameCanvas canvas = start();
        assertTrue(Mid.introAnimation);
        StringBuilder steps = new StringBuilder();
        int regions = 0;
        while (GameCanvas.appState == 0) {
            int step = (Integer) field("introStep");
            // A step is recorded only when it differs from the last one recorded, so the string
            // lists the steps in order without repeats.
            if (steps.length() == 0 || steps.charAt(steps.length() - 1) != '0' + step)
                steps.append(step);
            if (step == 3)
                regions = Math.max(regions, (Integer) field("animOffset"));
            Thread.sleep(2);
        }
        assertEquals("01234567", steps.toString());
        assertEquals(8, regions);
        waitUntil("sound question", () -> GameCanvas.menuScreen == 3 && !GameCanvas.loading, 60000);

        // every loader counts as many steps as it announces, and the bar ends full
        set(canvas, "menuLoaded", false);
        String[] loaders = { "loadTitleImages", "loadFont", "loadMenuAssets", "loadSplash", "loadGameAssets" };
        for (int i = 0; i < loaders.length; i++) {
            call(canvas, loaders[i]);
            // Right after each loader call, progress equals the number of steps that loader
            // announced, so the bar is full.
            assertEquals(loaders[i], GameCanvas.loadSteps, GameCanvas.loadProgress);
            waitUntil(loaders[i] + " done", () -> !GameCanvas.loading, 2000);
        }

        // the short intro skips the lines (2) and the checkers (4, 5)
        Mid.introAnimation = false;
        setField("introStep", 1);
        // Backdating the last step by 2000 ms and marking it painted lets updateIntro move on at
        // the next call.
        setField("lastStepTime", GameCanvas.currentTime - 2000);
        set(canvas, "stepPainted", true);
        call(canvas, "updateIntro");
        assertEquals(3, field("introStep"));
        setField("animOffset", 8);
        // animOffset 8 ends step 3; the short intro then goes straight to 6.
        call(canvas, "updateIntro");
        assertEquals(6, field("introStep"));
    }
}
