package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import game.playw.blocktwistdrop.Mid;

/*
 * The online-score service: one HTTP POST to Mid.serviceUrl per request
 * (Content-Type application/octet-stream). Numbers are big-endian as DataOutputStream writes
 * them; a string is a 2-byte length and its UTF-8 bytes (DataOutputStream.writeUTF).
 *
 * Request body: byte type, then
 *   type 0 (command): byte command (1 submit the score, 3 view the table), header, byte 5,
 *          string client id, string client code, long score, int stages (GameCanvas.writeScoreRequest)
 *   type 1 (play report): header, long time in ms, int stage ended (1/0), int game started
 *          (1/0), int 0
 *   type 2 (name): header, the name's bytes (the rest of the body)
 *   type 3 (registration): header
 *   header: string game version, string player's name ("" before registration)
 *
 * Response (HTTP 200): byte status, then by status
 *   0 success; type 0: byte count, and when count > 0: int the player's own rank (when it is
 *          larger than count, a submit's list shows "..." before its last entry, the player's
 *          own), then per entry int rank, string name, 3 bytes, the stages (ASCII
 *          text), long score;
 *          type 2: the name is now the player's; type 3: the player should enter a name
 *   1 service not available     2 name not accepted
 *   3 name taken: string suggested name
 *   4 registered: string the player's name
 *   5 registration failed      6 error: byte error code
 *   other: connection failed (retry offered), as for no answer, an HTTP status other than
 *          200 or an empty body, which leave status -1
 * The answer to a play report is read and dropped.
 */
public final class RequestTask implements Runnable {
    private static byte[] header;

    private final int type;
    public ByteArrayOutputStream output;

    public int status = -1;
    public ByteArrayInputStream input;
    public HttpConnection connection;

    public RequestTask(int type, ByteArrayOutputStream body) {
        this.type = type;
        this.output = body;
    }

    /**
     * Takes the game version and the player's name as they are now for the next headers.
     */
    public static void prepare() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(Mid.toBytes(Mid.version));
        bytes.write(Mid.toBytes(Mid.playerName));
        header = bytes.toByteArray();
    }

    public static void writeHeader(DataOutputStream out) throws IOException {
        out.write(header);
    }

    /**
     * Sends a play report on its own thread; a failure is only logged.
     */
    public static void report(long time, int a, int b, int c) {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(body);
            data.writeLong(time);
            data.writeInt(a);
            data.writeInt(b);
            data.writeInt(c);
            new Thread(new RequestTask(1, body)).start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the request and reads the whole answer. Any failure leaves status at -1 and input
     * null.
     */
    public void run() {
        OutputStream out = null;
        InputStream in = null;
        try {
            ByteArrayOutputStream request = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(request);
            data.writeByte(type);
            // A command's body already holds the header (GameCanvas.writeScoreRequest).
            if (type != 0) {
                prepare();
                writeHeader(data);
            }
            data.write(output.toByteArray());
            byte[] body = request.toByteArray();

            connection = (HttpConnection) Connector.open(Mid.serviceUrl,
                    Connector.READ_WRITE);
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type",
                    "application/octet-stream");
            out = connection.openOutputStream();
            out.write(body);
            out.close();
            out = null;

            if (connection.getResponseCode() != HttpConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode());
            in = connection.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[100];
            int read;
            while ((read = in.read(buffer)) != -1)
                answer.write(buffer, 0, read);
            byte[] reply = answer.toByteArray();
            if (reply.length == 0)
                throw new IOException("empty answer");

            input = new ByteArrayInputStream(reply, 1, reply.length - 1);
            status = reply[0];
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
                if (in != null)
                    in.close();
                // The answer is all in input; closing the connection again (closeRequest) has no
                // effect.
                if (connection != null)
                    connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
