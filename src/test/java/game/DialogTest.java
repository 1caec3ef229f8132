/*
 * Drives the game through GameHarness from empty record stores to the main menu, then checks the
 * help and About text dialogs, the yes / no registration question, the waiting dialog and the
 * multi-tap name entry, reading GameCanvas's statics and its activeDialog. A local HTTP server
 * stands in for the score service; Mid.serviceUrl is pointed at it, and it answers both the
 * registration request and the name request with status 0. tearDown destroys the MIDlet and stops
 * the server, so each run starts from fresh().
 */
package game;

import static game.GameHarness.*;
import static game.SoundTest.choose;
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import game.playw.blocktwistdrop.Mid;

/** Help and About text, the yes / no question, the waiting dialog and the multi-tap name entry. */
public class DialogTest {
    HttpServer server;

    @After
    public void tearDown() throws Exception {
        stop();
        if (server != null)
            server.stop(0);
    }

    static PlayField dialog() throws Exception {
        return ((GameCanvas) display().getCurrent()).activeDialog;
    }

    @Test
    public void textDialogsQuestionWaitingAndNameEntry() throws Exception {
        fresh();
        startToMenu();
        choose(10);
        choose(21);
        assertEquals(0, dialog().mode);
        assertTrue(dialog().scrollable);
        press(DOWN);
        assertTrue(dialog().scrollOffset > 0);
        display().keyPressed(DOWN);
        Thread.sleep(3000);
        display().keyReleased(DOWN);
        PlayField d = dialog();
        // Holding DOWN for 3 seconds scrolls to the end, where the offset is the lines beyond the
        // visible ones times one line pitch (lineHeight + gap).
        assertEquals((d.lines.length - d.visibleLines) * (d.font.lineHeight + d.font.gap), d.scrollOffset);
        press(SOFT_RIGHT);
        assertNull(dialog());
        assertEquals(4, GameCanvas.menuScreen);
        press(SOFT_RIGHT);
        choose(13);
        assertTrue(new String(dialog().text).contains("V." + Mid.version));
        press(SOFT_RIGHT);
        assertNull(dialog());

        // a score service that answers every request with status 0 after a moment
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
            }
            // Two zero bytes: RequestTask takes the first as status 0 and leaves the second in its
            // input.
            x.sendResponseHeaders(200, 2);
            OutputStream out = x.getResponseBody();
            out.write(new byte[2]);
            out.close();
        });
        server.start();
        Mid.serviceUrl = "http://localhost:" + server.getAddress().getPort() + "/score";
        choose(11);
        choose(19);
        assertEquals(1, dialog().mode); // register?
        press(SOFT_RIGHT); // no
        assertNull(dialog());
        assertEquals(5, GameCanvas.menuScreen);
        choose(19);
        press(FIRE); // yes
        assertEquals(2, dialog().mode); // waiting for the answer
        // The waiting dialog stays up through the server's 600 ms delay; status 0 to a
        // registration then opens the name entry.
        waitUntil("name entry", () -> dialog() != null && dialog().mode == 3, 5000);
        assertEquals(4, dialog().flags);
        for (char c : "2223".toCharArray())
            press(c);
        assertEquals("CD", GameCanvas.input.text.toString());
        assertEquals(8, dialog().flags);
        press(FIRE); // too short: stays
        Thread.sleep(600);
        assertEquals(3, dialog().mode);
        // The 1100 ms pauses let the pending letter settle, so the following 3 starts a letter of
        // its own instead of cycling the last one.
        press(CLEAR);
        Thread.sleep(1100);
        press('3');
        assertEquals("CD", GameCanvas.input.text.toString());
        Thread.sleep(1100);
        for (char c : "4567890".toCharArray())
            press(c);
        assertEquals("CDGJMPT0", GameCanvas.input.text.toString()); // 8 at most: the last one is replaced
        assertEquals(9, dialog().flags);
        press(FIRE);
        // Status 0 to the name request makes the entered name the player's, set on the request's
        // thread, hence the wait.
        waitUntil("registered", () -> Mid.playerName.length() > 0, 5000);
        assertEquals("CDGJMPT0", Mid.playerName);
    }
}
