package game.playw.blocktwistdrop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import game.GameCanvas;

/**
 * The MIDlet: shows GameCanvas and runs its loop on a thread of its own; ends when the loop
 * returns. Also holds the settings read from the MIDlet's properties, the player's name on the
 * score server and the record store calls.
 */
public final class Mid extends MIDlet implements Runnable {
    public static Mid instance;

    // settings (MIDlet properties)
    public static String version;
    public static String serviceUrl;
    public static String orderData;
    public static String clientId;
    public static String clientCode;
    /** The first intro logo is zed.png; without it playw.png is shown twice. */
    public static boolean showOperatorLogo;
    /** Intro step 1 shows the first logo on its coloured background, else a plain screen. */
    public static boolean showImage;
    /** The long intro: lines around the logo box, checker effects (steps 2, 4 and 5). */
    public static boolean introAnimation;
    /** A game over with a score offers to send it to the online table. */
    public static boolean offerOnlineScores;

    // runtime state
    /** Sound on: the sound menu sets it, the music loops read it, hideNotify clears it. */
    public static boolean soundOn = false;
    /** The player's name on the score server, "" before registration. */
    public static String playerName = "";
    /** The name being registered. */
    public static String enteredName = "";

    /** Texts of menu screen 2, one per entry of optionItems (= GameCanvas.screenItems[2]). */
    public static String[] listItems = new String[0];
    public static short[] optionItems = new short[0];

    private static final String REGISTRATION = "registration";

    private GameCanvas canvas;
    private volatile boolean destroyed = false;

    protected void startApp() {
        // Called again after a pause: the loop is already running.
        if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
            return;
        }
        instance = this;
        version = property("MIDlet-Version");
        serviceUrl = property("Service-URL");
        orderData = property("Order-Data");
        clientId = property("Client-Id");
        clientCode = property("Client-Code");
        showOperatorLogo = flag("Operator-Logo");
        showImage = flag("Show-Logo");
        introAnimation = flag("Intro-Animation");
        offerOnlineScores = flag("Online-Scores");

        DataInputStream in = openRecord(REGISTRATION);
        if (in != null)
            try {
                playerName = in.readUTF();
            } catch (IOException e) {
                e.printStackTrace();
            }

        canvas = new GameCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(this).start();
    }

    protected void pauseApp() {
        // GameCanvas.hideNotify pauses the game and stops the sound.
    }

    protected void destroyApp(boolean unconditional) {
        destroyed = true;
        // ends the game loop
        GameCanvas.gameLoopRunning = false;
    }

    /**
     * The game loop; it returns when Exit (or More games) is chosen, and the MIDlet ends.
     */
    public void run() {
        canvas.run();
        if (!destroyed) {
            destroyApp(true);
            notifyDestroyed();
        }
    }

    private String property(String key) {
        String value = getAppProperty(key);
        return value == null ? "" : value.trim();
    }

    private boolean flag(String key) {
        return property(key).equals("true");
    }

    /**
     * The game's key characters: 0 left soft key, 1 right soft key, 2 fire, 3 left, 4 right,
     * 5 up, 6 down, '\t' clear and '\b' for any other key (the callers take digits, '*' and '#'
     * before they ask).
     */
    public static char keyCodeToChar(int keyCode) {
        switch (keyCode) {
        case -6:
            return 0;
        case -7:
            return 1;
        case -5:
            return 2;
        case -3:
            return 3;
        case -4:
            return 4;
        case -1:
            return 5;
        case -2:
            return 6;
        case -8:
            return '\t';
        default:
            return '\b';
        }
    }

    /**
     * The first record of the store, or null when the store or the record is missing.
     */
    public static DataInputStream openRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() == 0)
                return null;
            return new DataInputStream(new ByteArrayInputStream(store
                    .getRecord(1)));
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(store);
        }
    }

    /**
     * Writes the bytes as the store's one record, creating the store when needed.
     */
    public static void writeRecord(String name, ByteArrayOutputStream data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            byte[] bytes = data.toByteArray();
            if (store.getNumRecords() == 0)
                store.addRecord(bytes, 0, bytes.length);
            else
                store.setRecord(1, bytes, 0, bytes.length);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        if (store != null)
            try {
                store.closeRecordStore();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
    }

    /**
     * Saves the player's name (playerName); startApp loads it.
     */
    public static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            data.writeUTF(playerName);
            writeRecord(REGISTRATION, bytes);
            data.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A string as the server protocol sends it: a 2-byte big-endian length, then the UTF-8 bytes
     * (DataOutputStream.writeUTF). Reads only the string's own bytes from in.
     */
    public static String readString(InputStream in) throws IOException {
        return new DataInputStream(in).readUTF();
    }

    /**
     * The bytes readString reads back.
     */
    public static byte[] toBytes(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeUTF(text);
        return bytes.toByteArray();
    }

    /**
     * The bytes as they are: the request is sent uncompressed.
     */
    public static byte[] pack(byte[] data) {
        return data;
    }

    /**
     * Hex digits of the bytes, two per byte, so the text can stand in a URL.
     */
    public static String encodeText(byte[] data, boolean upperCase) {
        String digits = upperCase ? "0123456789ABCDEF" : "0123456789abcdef";
        StringBuffer text = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            text.append(digits.charAt((data[i] >> 4) & 15));
            text.append(digits.charAt(data[i] & 15));
        }
        return text.toString();
    }
}
