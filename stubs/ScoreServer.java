// A stand-in for the game maker's online score service, which can't be had: a small HTTP server
// that keeps the registered names and the submitted scores while it runs and answers the game's
// RequestTask from them (the wire format is in src/main/java/game/RequestTask.java).
//
// Start: java stubs/ScoreServer.java [port] [--assign] [--closed] [--max-names N]
//   port          default 8765 (the manifest's Service-URL is http://localhost:8765/score)
//   --assign      a registration gets a name assigned by the server (answer 4) instead of the
//                 player being asked to type one (answer 0)
//   --closed      every score request is answered "service not available" (answer 1)
//   --max-names N registration fails (answer 5) once N names are registered (default 1000)
// Every request is logged on standard output, play reports included.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {
    /** The client id and code the service knows (the manifest's Client-Id and Client-Code). */
    static final String CLIENT_ID = "1", CLIENT_CODE = "0";
    /** Entries in a list answer. */
    static final int LIST = 10;

    boolean assignCodes, closed;
    int maxNames = 1000;
    final List<String> names = new ArrayList<>();
    /** One entry per name that sent a score: its best score and the stages of that game. */
    final List<Entry> table = new ArrayList<>();
    int nextCode = 1;

    static final class Entry {
        final String name;
        long score;
        int stages;

        Entry(String name) {
            this.name = name;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 && !args[0].startsWith("--") ? Integer.parseInt(args[0]) : 8765;
        start(port, args);
        System.out.println("score stand-in listening on http://localhost:" + port + "/score");
    }

    /** Starts the stand-in on the port with the options of the command line; stop(0) ends it. */
    public static HttpServer start(int port, String... options) throws IOException {
        ScoreServer s = new ScoreServer();
        for (int i = 0; i < options.length; i++) {
            if (options[i].equals("--assign"))
                s.assignCodes = true;
            else if (options[i].equals("--closed"))
                s.closed = true;
            else if (options[i].equals("--max-names"))
                s.maxNames = Integer.parseInt(options[++i]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", s::handle);
        server.start();
        return server;
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        byte[] reply;
        String type = "text/plain";
        if (ex.getRequestMethod().equals("POST")) {
            byte[] body = ex.getRequestBody().readAllBytes();
            StringBuilder log = new StringBuilder("POST " + ex.getRequestURI() + " ");
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                answer(body, new DataOutputStream(bytes), log);
            } catch (IOException e) {
                bytes.reset();
                bytes.write(6);
                bytes.write(3); // error 3: the request is cut short
                log.append(" cut short -> 6 (error 3)");
            }
            System.out.println(log);
            reply = bytes.toByteArray();
            type = "application/octet-stream";
        } else {
            // More games: the game opens serviceUrl?dat=... in the phone's browser.
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            reply = ("Score service stand-in: no more games to offer here.\n")
                    .getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply);
        }
    }

    void answer(byte[] body, DataOutputStream out, StringBuilder log) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        int type = in.readByte();
        int command = type == 0 ? in.readByte() : 0;
        String version = in.readUTF();
        String player = in.readUTF();
        log.append("version=").append(version).append(" player=\"").append(player).append("\" ");
        if (type == 1) {
            log.append("play report: time=").append(in.readLong()).append(" stageEnded=")
                    .append(in.readInt()).append(" gameStarted=").append(in.readInt())
                    .append(" ").append(in.readInt()).append(" -> 0");
            out.writeByte(0);
            return;
        }
        if (closed) {
            log.append("type ").append(type).append(" -> 1 (service not available)");
            out.writeByte(1);
            return;
        }
        switch (type) {
        case 3: // registration
            log.append("registration");
            if (names.size() >= maxNames) {
                log.append(" -> 5 (registration failed: ").append(maxNames).append(" names)");
                out.writeByte(5);
            } else if (assignCodes) {
                String code;
                do
                    code = "P" + nextCode++;
                while (taken(code));
                names.add(code);
                log.append(" -> 4 (assigned ").append(code).append(")");
                out.writeByte(4);
                out.writeUTF(code);
            } else {
                log.append(" -> 0 (enter a name)");
                out.writeByte(0);
            }
            return;
        case 2: // a name
            String name = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            log.append("name \"").append(name).append("\"");
            if (!acceptable(name)) {
                log.append(" -> 2 (not accepted)");
                out.writeByte(2);
            } else if (taken(name)) {
                String suggestion = suggest(name);
                log.append(" -> 3 (taken, suggested ").append(suggestion).append(")");
                out.writeByte(3);
                out.writeUTF(suggestion);
            } else if (names.size() >= maxNames) {
                log.append(" -> 5 (registration failed: ").append(maxNames).append(" names)");
                out.writeByte(5);
            } else {
                names.add(name);
                log.append(" -> 0 (registered)");
                out.writeByte(0);
            }
            return;
        case 0: // a command
            int five = in.readByte();
            String id = in.readUTF(), code = in.readUTF();
            long score = in.readLong();
            int stages = in.readInt();
            log.append("command ").append(command).append(" client=").append(id).append("/")
                    .append(code).append(" score=").append(score).append(" stages=").append(stages);
            int error = five != 5 ? 3 : !id.equals(CLIENT_ID) || !code.equals(CLIENT_CODE) ? 4
                    : player.isEmpty() ? 5 : command != 1 && command != 3 ? 2 : 0;
            if (error != 0) {
                log.append(" -> 6 (error ").append(error).append(")");
                out.writeByte(6);
                out.writeByte(error);
                return;
            }
            // A name this run has not seen was registered before the stand-in (re)started.
            if (!names.contains(player))
                names.add(player);
            if (command == 1)
                submit(player, score, stages);
            list(player, command == 1, out, log);
            return;
        default:
            log.append("type ").append(type).append(" -> 6 (error 1)");
            out.writeByte(6);
            out.writeByte(1);
        }
    }

    /** 3 to 8 letters and digits, at least one letter. */
    static boolean acceptable(String name) {
        if (name.length() < 3 || name.length() > 8)
            return false;
        boolean letter = false;
        for (char c : name.toCharArray()) {
            if (!Character.isLetterOrDigit(c))
                return false;
            letter |= Character.isLetter(c);
        }
        return letter;
    }

    boolean taken(String name) {
        for (String n : names)
            if (n.equalsIgnoreCase(name))
                return true;
        return false;
    }

    /** The name with the smallest number after it that is free, cut to 8 characters. */
    String suggest(String name) {
        for (int i = 1;; i++) {
            String n = String.valueOf(i);
            String s = name.substring(0, Math.min(name.length(), 8 - n.length())).toUpperCase() + n;
            if (!taken(s))
                return s;
        }
    }

    void submit(String player, long score, int stages) {
        Entry e = null;
        for (Entry t : table)
            if (t.name.equals(player))
                e = t;
        if (e == null) {
            e = new Entry(player);
            e.score = -1;
            table.add(e);
        }
        if (score > e.score) {
            e.score = score;
            e.stages = stages;
        }
        table.remove(e);
        int i = 0;
        while (i < table.size() && table.get(i).score >= e.score)
            i++;
        table.add(i, e);
    }

    /**
     * Status 0, the count, the player's own rank (0 without an entry), then per entry rank,
     * name, stages as 3 digits, score. A submit whose player is below the top entries gets the
     * top ones but one, then the player's own.
     */
    void list(String player, boolean own, DataOutputStream out, StringBuilder log) throws IOException {
        int rank = 0;
        for (int i = 0; i < table.size(); i++)
            if (table.get(i).name.equals(player))
                rank = i + 1;
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < table.size() && i < LIST; i++)
            shown.add(i);
        if (own && rank > LIST)
            shown.set(LIST - 1, rank - 1);
        out.writeByte(0);
        out.writeByte(shown.size());
        log.append(" -> 0 (").append(shown.size()).append(" of ").append(table.size())
                .append(" entries, own rank ").append(rank).append(")");
        if (shown.isEmpty())
            return;
        out.writeInt(rank);
        for (int i : shown) {
            Entry e = table.get(i);
            out.writeInt(i + 1);
            out.writeUTF(e.name);
            out.write(String.format("%03d", Math.min(e.stages, 999)).getBytes(StandardCharsets.US_ASCII));
            out.writeLong(e.score);
        }
    }
}
