/*
 * Runs the online scores flow of one started game against stubs/ScoreServer.java, which runs as a
 * separate Java process on port 8765. A thread collects the server's output into log, and logged()
 * waits on it. Each test starts the server it needs, or for cut-short answers an in-process
 * HttpServer on the same port. Tests reach the menus with choose and online and wait on dialogs
 * with dialog, list and closed. The game is started once, so each test sets Mid.playerName itself
 * and leaves the game on a menu. After each test the server is stopped and Mid.clientId is reset.
 */
package game;

import static game.GameHarness.*;
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import game.playw.blocktwistdrop.Mid;

/**
 * Online scores against the score stand-in of stubs/ (started as its command starts it, on the
 * manifest's port): registration, View, Submit, the offer after a game over and the answers that
 * handleResponse shows. One game start for the class; each test leaves the game on a menu.
 */
public class OnlineScoresTest {
    static GameCanvas game;
    static Process server;
    /**
     * Written by the reader thread and read by the tests, so every access synchronizes on it.
     */
    static final List<String> log = new ArrayList<>();

    @BeforeClass
    public static void startGame() throws Exception {
        fresh();
        game = startToMenu();
    }

    @AfterClass
    public static void stopGame() throws Exception {
        stop();
    }

    @After
    public void stopServer() throws Exception {
        halt();
        // Undoes the client id that eachServerAnswerShowsItsMessage sets to 9.
        Mid.clientId = "1";
    }

    /** Starts java stubs/ScoreServer.java 8765 with the options and waits until it listens. */
    static void serve(String... options) throws Exception {
        // Starts the java launcher of the running JDK on the source file, with the port and then
        // the options.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + File.separator + "bin"
                + File.separator + "java", "stubs/ScoreServer.java", "8765"));
        cmd.addAll(Arrays.asList(options));
        server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String first = out.readLine();
        // Blocks until the server prints its first line. If the process ends first, readLine gives
        // null and the assertion fails.
        assertTrue(first, first != null && first.contains("listening"));
        // A daemon thread copies every later line to stdout and to log until the stream ends,
        // without keeping the JVM alive.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null;)
                    synchronized (log) {
                        System.out.println("SERVER " + line);
                        log.add(line);
                    }
            } catch (Exception e) {
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    static void halt() throws Exception {
        if (server != null) {
            server.destroy();
            // Waits for the process to end so the port is free for the next server.
            server.waitFor();
            server = null;
        }
        synchronized (log) {
            // Cleared so logged() cannot match a line from an earlier server.
            log.clear();
        }
    }

    static void logged(String part) throws Exception {
        waitUntil("server log: " + part, () -> {
            synchronized (log) {
                return log.stream().anyMatch(l -> l.contains(part));
            }
        }, 5000);
    }

    /** Waits for the game's dialog of the mode whose text starts with the line. */
    static void dialog(int mode, String text) throws Exception {
        waitUntil("dialog " + mode + " " + text, () -> {
            PlayField d = game.activeDialog;
            return d != null && d.mode == mode && new String(d.text).startsWith(text);
        }, 10000);
    }

    static void list() throws Exception {
        waitUntil("score list", () -> game.activeDialog != null && game.activeDialog.mode == 4, 10000);
    }

    static void closed() throws Exception {
        waitUntil("dialog closed", () -> game.activeDialog == null, 5000);
    }

    /** Moves the menu cursor to the item and selects it. */
    static void choose(int item) throws Exception {
        // Waits until no dialog is open and the item is on the current menu, then moves the cursor
        // one key at a time.
        waitUntil("menu with " + item, () -> game.activeDialog == null && indexOf(item) >= 0, 10000);
        while (GameCanvas.selectedItem < indexOf(item))
            press(DOWN);
        while (GameCanvas.selectedItem > indexOf(item))
            press(UP);
        press(FIRE);
    }

    static int indexOf(int item) {
        short[] items = GameCanvas.currentItems;
        for (int i = 0; items != null && i < items.length; i++)
            if (items[i] == item)
                return i;
        return -1;
    }

    /** Online scores, then View (19) or Submit (20). */
    static void online(int item) throws Exception {
        // Screen 5 is the online scores menu; from anywhere else, back out to the main menu and
        // choose item 11.
        if (GameCanvas.menuScreen != 5) {
            toMenu();
            choose(11);
        }
        choose(item);
    }

    static void toMenu() throws Exception {
        // Each SOFT_RIGHT goes back one screen until the main menu.
        while (GameCanvas.menuScreen != 0)
            press(SOFT_RIGHT);
    }

    /** Types the name with multi-tap: each key as often as its letter's place on the key. */
    static void type(String keys) throws Exception {
        for (String group : keys.split(" ")) {
            for (char k : group.toCharArray())
                press(k);
            // The pause ends the current letter, so the next group starts a new letter and does
            // not cycle the last one: "22 666 22" types B, O, B.
            Thread.sleep(1100);
        }
    }

    static String line(int i) {
        return GameCanvas.highScoreLines[i];
    }

    @Test
    public void registersATypedNameAndViewsTheList() throws Exception {
        serve();
        Mid.playerName = "";
        online(19);
        dialog(1, line(2));
        press(FIRE);
        dialog(3, line(5));
        type("22 666 22");
        assertEquals("BOB", GameCanvas.input.text.toString());
        press(FIRE);
        list();
        assertEquals("BOB", Mid.playerName);
        // The name is also stored as a UTF string in the "registration" record.
        assertEquals("BOB", Mid.openRecord("registration").readUTF());
        logged("name \"BOB\" -> 0 (registered)");
        logged("player=\"BOB\" command 3");
        assertEquals(0, GameCanvas.scoreEntries.length);
        press(FIRE);
        closed();
        // Closing the list returns to the online scores screen.
        assertEquals(5, GameCanvas.menuScreen);
    }

    @Test
    public void submitWithATakenNameTakesTheSuggestionAndShowsOwnRankBelowTheList() throws Exception {
        serve();
        // ten better players, BOB among them, through the game's own request code
        Method writeScoreRequest = GameCanvas.class.getDeclaredMethod("writeScoreRequest", byte.class, DataOutputStream.class);
        writeScoreRequest.setAccessible(true);
        for (int i = 0; i < 10; i++) {
            Mid.playerName = i == 0 ? "BOB" : "P" + i;
            setField("score", 1000 + i);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            writeScoreRequest.invoke(null, (byte) 1, new DataOutputStream(body));
            RequestTask task = new RequestTask(0, body);
            task.run();
            assertEquals(0, task.status);
        }
        Mid.playerName = "";
        // A score of 5 ranks 11th, below the ten sent above.
        setField("score", 5);
        online(20);
        dialog(1, line(2));
        press(FIRE);
        dialog(3, line(5));
        type("22 666 22");
        press(FIRE);
        // The server offers BOB1 in place of the taken name, and FIRE accepts it.
        dialog(1, line(11) + " BOB1");
        press(FIRE);
        list();
        assertEquals("BOB1", Mid.playerName);
        logged("name \"BOB1\" -> 0 (registered)");
        logged("player=\"BOB1\" command 1 client=1/0 score=5");
        // The list holds ten entries: the nine best, led by P9 with 1009, and the player's own as
        // the last, rank 11.
        assertEquals(10, GameCanvas.scoreEntries.length);
        assertEquals(11, GameCanvas.playerRank);
        assertEquals("P9", GameCanvas.scoreEntries[0].name);
        GameCanvas.MenuItem own = GameCanvas.scoreEntries[9];
        assertEquals("BOB1", own.name);
        assertEquals(11, own.rank);
        assertEquals(5, own.score);
        assertTrue("\"...\" before the player's own entry", game.activeDialog.hasMore);
        press(FIRE);
        closed();
    }

    @Test
    public void aGameOverOffersToSendTheScore() throws Exception {
        serve();
        Mid.playerName = "ANN";
        toMenu();
        choose(8);
        // A first game may open the hints question before play; SOFT_RIGHT answers it.
        waitUntil("play", () -> GameCanvas.appState == 2 || game.activeDialog != null, 15000);
        if (game.activeDialog != null) // the hints question of the first game
            press(SOFT_RIGHT);
        waitUntil("play", () -> GameCanvas.appState == 2 && GameCanvas.gameState != 0, 15000);
        logged("play report: time=0 stageEnded=0 gameStarted=1");
        // With cheat mode on, 0 then # end the game; the server log shows the score 10000 sent.
        game.cheatEnabled = true;
        press('0');
        press('#');
        waitUntil("results", () -> GameCanvas.gameState == 15, 20000);
        logged("stageEnded=0 gameStarted=0"); // the game over's report
        press(FIRE);
        dialog(1, line(0));
        press(FIRE);
        list();
        logged("player=\"ANN\" command 1 client=1/0 score=10000");
        assertEquals("ANN", GameCanvas.scoreEntries[0].name);
        // The player is inside the list, so no "..." is shown.
        assertFalse(game.activeDialog.hasMore);
        press(FIRE);
        waitUntil("main menu", () -> GameCanvas.menuScreen == 0 && GameCanvas.appState == 1, 10000);
    }

    @Test
    public void withTheStandInStoppedTheGameAsksToRetryAndGoesBack() throws Exception {
        Mid.playerName = "BOB";
        online(19);
        dialog(1, line(7) + ". " + line(14));
        serve();
        press(FIRE); // try again: now it answers
        list();
        logged("player=\"BOB\" command 3");
        press(FIRE);
        closed();
        halt();
        online(20);
        dialog(1, line(7) + ". " + line(14));
        press(SOFT_RIGHT);
        // Declining the retry goes back to the main menu.
        waitUntil("main menu", () -> GameCanvas.menuScreen == 0 && game.activeDialog == null, 10000);
    }

    @Test
    public void eachServerAnswerShowsItsMessage() throws Exception {
        // With no names allowed, registration fails, and the name stays empty.
        serve("--max-names", "0");
        Mid.playerName = "";
        online(19);
        dialog(1, line(2));
        press(FIRE);
        dialog(0, line(12)); // 5: registration failed
        press(FIRE);
        closed();
        assertEquals("", Mid.playerName);
        halt();

        serve("--assign");
        online(19);
        dialog(1, line(2));
        press(FIRE);
        dialog(0, line(13) + " P1"); // 4: the server's name
        press(FIRE);
        list();
        assertEquals("P1", Mid.playerName);
        press(FIRE);
        closed();
        halt();

        serve();
        Mid.playerName = "";
        online(19);
        dialog(1, line(2));
        press(FIRE);
        dialog(3, line(5));
        // Key 1 has one character, so three presses type "111", which the server does not accept.
        type("111");
        press(FIRE);
        dialog(0, line(10)); // 2: not accepted, asked again
        press(FIRE);
        dialog(3, line(5));
        press(SOFT_RIGHT); // an empty name leaves
        closed();
        assertEquals("", Mid.playerName);
        halt();

        serve("--closed");
        Mid.playerName = "BOB";
        online(19);
        dialog(0, line(9)); // 1: not available
        press(FIRE);
        closed();
        halt();

        serve();
        Mid.clientId = "9";
        online(19);
        dialog(1, "4: " + line(7)); // 6: the error code, and retry
        press(SOFT_RIGHT);
        closed();
    }

    @Test
    public void answersCutShortGiveTheNumberedMessages() throws Exception {
        // Each request other than a play report takes the next answer, in order. Every answer is
        // shorter than a full reply, so the game shows a numbered message instead of a result.
        ArrayDeque<byte[]> answers = new ArrayDeque<>(Arrays.asList(new byte[] { 3 }, new byte[] { 0 },
                new byte[] { 4 }, new byte[] { 0, 1 }));
        HttpServer cut = HttpServer.create(new InetSocketAddress(8765), 0);
        cut.createContext("/", ex -> {
            // a play report (type 1) takes no answer from the queue
            int type = ex.getRequestBody().read();
            byte[] a = type == 1 || answers.isEmpty() ? new byte[] { 0 } : answers.poll();
            ex.sendResponseHeaders(200, a.length);
            ex.getResponseBody().write(a);
            ex.close();
        });
        cut.start();
        try {
            Mid.playerName = "";
            online(19);
            dialog(1, line(2));
            press(FIRE);
            dialog(0, "-1: " + line(7)); // a taken name without the suggestion
            press(FIRE);
            closed();
            online(19);
            dialog(1, line(2));
            press(FIRE);
            dialog(3, line(5));
            type("22 666 22");
            press(FIRE);
            dialog(0, "-2: " + line(7)); // registered without the name
            press(FIRE);
            closed();
            Mid.playerName = "BOB";
            online(19);
            dialog(0, "-3: " + line(7)); // a list without its entries
            press(FIRE);
            closed();
            assertEquals(5, GameCanvas.menuScreen);
        } finally {
            // Stopped even if a check fails, which frees the port for the next server.
            cut.stop(0);
        }
    }

    @Test
    public void readScoreTableReadsTheListAndAnEmptyOne() throws Exception {
        Method readScoreTable = GameCanvas.class.getDeclaredMethod("readScoreTable", ByteArrayInputStream.class);
        readScoreTable.setAccessible(true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Table layout: an entry count byte, the player's rank int, then for each entry its rank
        // int, UTF name, three stage characters and long score.
        out.writeByte(2);
        out.writeInt(7);
        out.writeInt(1);
        out.writeUTF("ANN");
        out.writeBytes("012");
        out.writeLong(900);
        out.writeInt(7);
        out.writeUTF("BOB");
        out.writeBytes("003");
        out.writeLong(40);
        assertEquals(true, readScoreTable.invoke(game, new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(7, GameCanvas.playerRank);
        assertEquals(2, GameCanvas.scoreEntries.length);
        assertEquals("ANN", GameCanvas.scoreEntries[0].name);
        assertEquals("012", GameCanvas.scoreEntries[0].stages);
        assertEquals(900, GameCanvas.scoreEntries[0].score);
        assertEquals(7, GameCanvas.scoreEntries[1].rank);
        assertEquals("003", GameCanvas.scoreEntries[1].stages);
        assertEquals(40, GameCanvas.scoreEntries[1].score);
        // A count of 0 gives an empty entry array.
        readScoreTable.invoke(game, new ByteArrayInputStream(new byte[] { 0 }));
        assertEquals(0, GameCanvas.scoreEntries.length);
    }
}
