package game;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game's MIDlet in MicroEmulator's headless mode, in this JVM and with the system
 * class loader, so tests see the game's own classes and statics. Record stores are files under
 * target/test-home, emptied by fresh().
 */
public final class GameHarness {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;

    static final File HOME = new File("target/test-home").getAbsoluteFile();

    static {
        System.setProperty("user.home", HOME.getPath());
    }

    private GameHarness() {
    }

    /** Empties the record stores, so the game starts as on a new phone. */
    public static void fresh() {
        delete(HOME);
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null)
            for (int i = 0; i < children.length; i++)
                delete(children[i]);
        f.delete();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Starts the MIDlet as the manifest describes it and returns its canvas once shown. */
    public static GameCanvas start() throws Exception {
        Headless.main(new String[] { "--logCallLocation", "false", "--usesystemclassloader", "--rms", "file",
                "--resizableDevice", "176", "208", "--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
                "game.playw.blocktwistdrop.Mid" });
        for (int i = 0; i < 500; i++) {
            Displayable d = display().getCurrent();
            if (d instanceof GameCanvas)
                return (GameCanvas) d;
            Thread.sleep(20);
        }
        throw new AssertionError("the game's canvas was not shown");
    }

    /** Starts the game and answers the sound question with "off", up to the main menu. */
    public static GameCanvas startToMenu() throws Exception {
        GameCanvas canvas = start();
        waitUntil("sound question", () -> GameCanvas.appState == 1 && GameCanvas.menuScreen == 3 && !GameCanvas.loading, 60000);
        press(DOWN);
        press(FIRE);
        waitUntil("splash", () -> GameCanvas.menuScreen == 8, 10000);
        press(FIRE);
        waitUntil("main menu", () -> GameCanvas.menuScreen == 0 && GameCanvas.appState == 1, 10000);
        return canvas;
    }

    public static void stop() throws Exception {
        if (MIDletBridge.getMIDletAccess() != null)
            MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    /** A key pressed and released as a person would, with the game given time to see both. */
    public static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(120);
        display().keyReleased(keyCode);
        Thread.sleep(300);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitUntil(String what, Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** A private static field of GameCanvas, read as the game holds it. */
    public static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    public static void setField(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
