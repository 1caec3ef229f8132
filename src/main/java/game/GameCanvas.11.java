package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import z.playw.blocktwistdrop.Mid;

public final class GameCanvas extends Canvas {
    public PlayField canvas = null;

    public static byte mode = 0; // текущий режим

    public static String[] menuLabels;
    private static final String[] numberFontNames = { "numbers90.nfont",
            "numbers180.nfont", "numbers270.nfont" }; // Small numbers fonts
    private static final String[] bigNumberFontNames = { "bignumbers90.nfont",
            "bignumbers180.nfont", "bignumbers270.nfont" }; // Big numbers fonts

    public static SpriteSheet font;

    public static boolean keyEvent = false;

    public static int[] pixelBuffer = new int[ 128 * 286 ];
    public static String menuMusic = "menu.mid"; // Menu music

    public static byte levelIndex = 0;

    public static short[][] pieceShapes = { { 8, 15, 40, 11, 12, 10, 13, 14 },
            { 15, 16 }, Mid.shapeEntry,
            { 17, 18 }, { 21, 22 }, { 19, 20 }, { 27, 15, 10, 28 },
            new short[0] };
    public static short[] currentItems;

    public static int level2 = 0;

    public boolean actionPressed = false;
    public int codeIndex = 0;

    private static byte bonusTimer = 0;
    private static int score = 0;
    private int backgroundIndex = 0;

    public static boolean assetsReady = false;
    public static Random rnd = new Random(); // Random

	private static int nextRandom(int min, int max) {
		// Generate random in [min; max] bounds
		int val;
		// max - min + 1 must not be zero. For min = 2, max = 5 the remainder by 4 plus 2 gives
		// 2..5.
		return (val = Math.abs(rnd.nextInt())) % (max - min + 1) + min;
	}

    public static String[] highScoreLines;
    public static PieceState[] menuItems;

    public static int pieceIndex;

    /**
     * Field order and widths make up the request body: type byte, header, then score widened to a
     * long and bonusTimer widened to an int.
     */
    private static void writeState(byte type, DataOutputStream out)
            throws IOException {
        out.writeByte(type);
        RequestTask.prepare();
        RequestTask.writeHeader(out);
        out.writeByte(5);
        out.write(Mid.toBytes(Mid.clientId));
        out.write(Mid.toBytes(Mid.clientCode));
        out.writeLong(score);
        out.writeInt(bonusTimer);
    }

    public static byte[] board;

    public static class PieceState {
        public int id;
        public String code;
        public String name;
        public long time;
    }

    /**
     * Interleaving Mid.readString(in) with reads through data works because DataInputStream does
     * not buffer ahead. The body is a count byte, then an int pieceIndex and per item an int id, a
     * name, a 3-byte code and a long time.
     */
    private boolean readState(ByteArrayInputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // number of items
        byte j;
        // A zero count leaves menuItems empty and reads no pieceIndex.
        if ((j = data.readByte()) == 0)
            menuItems = new PieceState[0];
        if (j != 0) {
            pieceIndex = data.readInt();
            menuItems = new PieceState[j];
            for (int k = 0; k < menuItems.length; k++) {
                menuItems[k] = new PieceState();
                menuItems[k].id = data.readInt();
                menuItems[k].name = Mid.readString(in);
                byte[] buf = new byte[3];
                data.read(buf);
                menuItems[k].code = new String(buf);
                menuItems[k].time = data.readLong();
            }
        }
        return true;
    }

    private int askUser(String text) {
        return PlayField.runGame(1, 1, text.toCharArray(),
                menuLabels[11].toCharArray(), font, this, 3);
    }

    private void awaitThread(Thread thread) throws Exception {
        // wait for thread ending
        PlayField.runAndWait(highScoreLines[6]
                .toCharArray(), menuLabels[11].toCharArray(), font, thread, this);
    }

    private void showMessage(String text) {
        // show alert
        PlayField.runGame(0, 1, text.toCharArray(),
                menuLabels[11].toCharArray(), font, this, 1);
    }

    private String fetchText(String text, int i, int j) {
        // show text input box
        return PlayField.inputText(text.toCharArray(), highScoreLines[4]
                .toCharArray(), font, this, i, j);
    }

    /**
     * Either stream may be missing, so both are checked; a failing close is only logged.
     */
    private static void closeRequest(RequestTask task) {
        // close all the streams of the RequestTask
        if (task != null && task.input != null)
            try {
                task.input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        if (task != null && task.connection != null)
            try {
                ((Connection) task.connection).close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        System.gc();
    }

    private boolean ensureRegistered() {
        if (!Mid.regCode.equals(""))
            return true;
        // A result of 2 from askUser declines registration without any request.
        if (askUser(highScoreLines[2]) == 2)
            return false;
        RequestTask task = null;
        try {
            boolean handled = false;
            while (!handled) {
                task = new RequestTask(3, new ByteArrayOutputStream());
                Thread thread;
                (thread = new Thread(task)).start();
                awaitThread(thread);
                // A zero status means no code came back, so the user is asked to type one.
                if (task.status != 0) {
                    handled = handleResponse(task);
                    closeRequest(task);
                    if (!Mid.regCode.equals("")) {
                        Mid.save();
                        return true;
                    }
                } else {
                    closeRequest(task);
                    return lookupCode();
                }
            }
        } catch (Exception ex) {
            showMessage("-1: " + highScoreLines[7]);
            closeRequest(task);
            return false;
        }
        closeRequest(task);
        return false;
    }

    private boolean lookupCode() {
        // asks for a code and submits it if one was entered
        Mid.enteredCode = fetchText(highScoreLines[5], 3, 8);
        if (!Mid.enteredCode.equals(""))
            return submitCode();
        return false;
    }

    private boolean submitCode() {
        RequestTask task = null;
        try {
            boolean handled = false;
            while (!handled) {
                task = new RequestTask(2, new ByteArrayOutputStream());
                Thread thread = new Thread(task);
                // The code must be in the body before the thread starts, since the task sends what
                // output holds.
                task.output.write(Mid.enteredCode.getBytes());
                thread.start();
                awaitThread(thread);
                if (task.status != 0) {
                    handled = handleResponse(task);
                    closeRequest(task);
                } else {
                    Mid.regCode = Mid.enteredCode;
                    Mid.save();
                    closeRequest(task);
                    return true;
                }
            }
        } catch (Exception ioexception) {
            showMessage("-2: " + highScoreLines[7]);
            closeRequest(task);
            return false;
        }
        closeRequest(task);
        return false;
    }

    private boolean sendCommand(byte command) {
        RequestTask task = null;
        try {
            boolean handled = false;
            while (!handled) {
                task = new RequestTask(0, new ByteArrayOutputStream());
                Thread thread = new Thread(task);
                DataOutputStream out = new DataOutputStream(task.output);
                GameCanvas.writeState(command, out);
                thread.start();
                awaitThread(thread);
                // Closed only after the thread has finished with the body.
                out.close();
                if (task.status != 0) {
                    handled = handleResponse(task);
                    closeRequest(task);
                } else {
                    boolean result = readState(task.input);
                    closeRequest(task);
                    return result;
                }
            }
        } catch (Exception ioexception) {
            showMessage("-3: " + highScoreLines[7]);
            closeRequest(task);
            return false;
        }
        closeRequest(task);
        return false;
    }

    /**
     * Returning false makes the caller's loop send the same request again. Cases 3, 6 and the
     * default do that unless askUser returns 2.
     */
    private boolean handleResponse(RequestTask task) throws Exception {
        // reacts to a failed request's status; true ends the retry loop
        switch (task.status) {
        case 1:
            showMessage(highScoreLines[9]);
            return true;
        case 2:
            showMessage(highScoreLines[10]);
            lookupCode();
            return true;
        case 3:
            Mid.enteredCode = Mid.readString(task.input).toUpperCase();
            if (askUser(highScoreLines[11] + " " + Mid.enteredCode) == 2) {
                lookupCode();
                return true;
            }
            break;
        case 4:
            Mid.regCode = Mid.readString(task.input).toUpperCase();
            Mid.save();
            showMessage(highScoreLines[13]
                    + " " + Mid.regCode);
            return true;
        case 5:
            showMessage(highScoreLines[12]);
            Mid.enteredCode = "";
            return true;
        case 6:
            // The first body byte is shown as a signed byte before the error text.
            if (askUser(String.valueOf((byte) task.input.read())
                    + ": " + highScoreLines[7] + ". "
                    + highScoreLines[14]) == 2)
                return true;
            break;
        default:
            if (askUser(highScoreLines[7] + ". "
                    + highScoreLines[14]) == 2)
                return true;
            break;
        }
        return false;
    }

    private static void openPlatformUrl() throws Exception
    {
        try {
            // The first three characters are a decimal length and the rest is hex. For "002A1B2"
            // the length is 2 and the payload is {0xA1, 0xB2}. A bad number throws to the caller.
            int payloadLength = Integer.parseInt(Mid.orderData.substring(0, 3));
            byte[] payload = hexToBytes(Mid.orderData.substring(3));
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeShort(payloadLength);
            dos.write(payload);
            dos.write(97);
            dos.write(1);
            dos.writeInt(1001);
            
            String param = Mid.encodeText(Mid.pack(os.toByteArray()), false);
            ((MIDlet) Mid.instance).platformRequest(Mid.serviceUrl + "?dat=" + param);
            // Cleared whether or not the request succeeded.
            assetsReady = false;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            assetsReady = false;
        }
    }

    // Util functions
    private static byte[] hexToBytes(String hexstring) {
        // Convert hex-string to byte array
        byte[] buffer = new byte[hexstring.length() / 2];
        // An odd-length string drops its last character, so "0aff" gives {10, -1}.
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = (byte) Integer.parseInt(hexstring.substring(i * 2, i
                    * 2 + 2), 16);

        return buffer;
    }

    private static void initBoard(boolean fb) {
        // Fill the board from the corners with per-diagonal start delays
        board = new byte[144];
        board[board.length - 1] = 0; // Used as completed field flag
        // With fb each diagonal i starts at -i, otherwise at -(12 - i). A cell at -k turns
        // positive after k + 1 calls to advanceBoard.
        byte i, j, blockColorExponent = fb ? (byte) 0 : (byte) 12;
        for (i = 0; i < 12; i++) {
            // Limiting j below 6 keeps row i - j within 0..6. The four writes mirror it into each
            // corner, so row 6 and column 5 are written twice.
            for (j = i >= 7 ? (byte) (i - 7 + 1) : 0; i - j >= 0
                    && j < 6; j++) {
                board[(12 - (i - j)) * 11 + j] = (byte) (-1 * blockColorExponent);
                board[(i - j) * 11 + j] = (byte) (-1 * blockColorExponent);
                board[(12 - (i - j)) * 11 + 10 - j] = (byte) (-1 * blockColorExponent);
                board[(i - j) * 11 + 10 - j] = (byte) (-1 * blockColorExponent);
            }
            blockColorExponent += fb ? 1 : -1;
        }
    }

    /**
     * The result is the flag set by the previous drawBoard, so a draw must run between advances
     * for the result to change.
     */
    private static boolean advanceBoard() {
        // Advance every cell by one step, capping grown cells at 17
        for (int i = 0; i < board.length - 1; i++) {
            if (board[i] > 0) {
                if (board[i] >= 17)
                	continue;
                if (++board[i] > 17)
                    board[i] = 17;
            } else
                board[i]++;
        }

        if (board[board.length - 1] == 1) // Completed field flag set by drawBoard
            return true;

        return false;
    }

    private static void drawBoard(Graphics g, boolean isAlwaysFill) {
        int sx = 0, sy = 0;
        g.setColor(0);
        boolean isFullScreen = true;
        for (int i = 0; i < board.length - 1;) {
            for (int j = 0,kx = 0; j < 11; j++) {
                if (board[i + j] > 0)
                {
                    if (isAlwaysFill) {
                        // Centres a square of side v in the 17-pixel cell. For v = 5, e = 6 and
                        // the square spans pixels 6..10.
                        int e = (17 - (int) board[i + j]) >> 1;
                        g.fillRect(kx + e, sy + e, board[i + j], board[i + j]);
                        if (board[i + j] < 17)
                            isFullScreen = false;
                    } else
                    	g.fillRect(kx + (board[i + j] >> 1), sy	+ (board[i + j] >> 1), 17 - board[i + j], 17	- board[i + j]);
                } else {
                    // Cells at zero or below keep the screen incomplete in both modes.
                    isFullScreen = false;
                    if (isAlwaysFill == false)
                        g.fillRect(kx, sy, 17, 17);
                }
                kx += 17;
            }
            sy += 17;
            i += 11;
        }
        // In fill mode this needs every cell at 17; otherwise every cell above zero. Only
        // initBoard clears the flag.
        if (isFullScreen)
            board[board.length - 1] = 1; // All cells fully drawn
    }
}
