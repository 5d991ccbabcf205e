/*
 * Keeps one socket connection in static fields: open replaces any earlier one and starts a reader
 * thread, send writes length-prefixed UTF-8, and the reader queues each incoming frame in inbox
 * until the frame loop drains it. Instances only carry a thread's job: type -1 runs the reader,
 * and a non-negative type runs a one-off reachability test that saves its result in the settings
 * store and queues a completion line.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The socket connection to the server. A frame is a 2-byte length, then UTF-8 text, or a binary
 * packet whose first byte is below 0x20; a binary packet is queued whole, with its length.
 */
public final class ConnectionManager implements Runnable {
    private static StreamConnection connection;
    private static DataInputStream in;
    private static DataOutputStream out;
    private static Vector inbox = new Vector();
    /**
     * Connection type under test, or -1 for the reader thread.
     */
    private int testType;
    private String testAddress;

    private ConnectionManager(int type, String address) {
        testType = type;
        testAddress = address;
    }

    public static synchronized boolean open(String address) {
        // Closing first ends any earlier connection; its reader stops once in no longer refers to
        // its stream.
        close();
        try {
            connection = (StreamConnection) Connector.open(address, Connector.READ_WRITE, true);
            in = connection.openDataInputStream();
            out = connection.openDataOutputStream();
            new Thread(new ConnectionManager(-1, null)).start();
            return true;
        } catch (Exception e) {
            close();
            return false;
        }
    }

    public static synchronized void close() {
        try {
            if (connection != null) {
                in.close();
                out.close();
                connection.close();
            }
        } catch (Exception e) {
        }
        // The fields are cleared even when closing failed, so send does nothing until the next
        // open.
        connection = null;
        in = null;
        out = null;
    }

    public static synchronized void send(String s) {
        if (out == null) {
            return;
        }
        try {
            byte[] data = s.getBytes("UTF-8");
            out.writeShort(data.length);
            out.write(data);
            out.flush();
        } catch (Exception e) {
            close();
        }
    }

    // Moves what has arrived into the queue the screens read.
    public static void drain(Vector queue) {
        // The reader adds through Vector's own lock on inbox, so holding that lock here keeps a
        // frame from landing between the copy and the clear and being lost.
        synchronized (inbox) {
            for (int i = 0; i < inbox.size(); i++) {
                queue.addElement(inbox.elementAt(i));
            }
            inbox.removeAllElements();
        }
    }

    /**
     * Tries connection type n to the server (address s, or the district's when null) in the
     * background, records the result, then queues "<r>finish_getua".
     */
    public static void startNetworkTest(int n, String s) {
        new Thread(new ConnectionManager(n, s != null ? s : GameCore.getSetting("borough"))).start();
    }

    public final void run() {
        if (testType >= 0) {
            boolean reached = false;
            try {
                Connector.open(testAddress, Connector.READ_WRITE, true).close();
                reached = true;
            } catch (Exception e) {
            }
            // Each tried type leaves a record ua_ed<n> of 1 or 0; only a success also becomes the
            // saved connection type.
            GameCore.writeRecord("ua_ed" + testType, reached ? "1" : "0");
            if (reached) {
                GameCore.connectionType = testType;
                GameCore.writeRecord("net", String.valueOf(testType));
                GameCore.writeRecord("ua_finish", "1");
            }
            inbox.addElement("<r>finish_getua");
            return;
        }
        DataInputStream stream = in;
        try {
            // The loop ends when a read fails or when in no longer refers to the stream this
            // thread started with.
            while (stream == in) {
                byte[] frame = new byte[stream.readUnsignedShort()];
                stream.readFully(frame);
                if (frame.length > 0 && (frame[0] & 0xff) < 0x20) {
                    // The two length bytes go back in front, so packet[2] is the frame's first
                    // byte; a 300-byte frame gives 1 and 44.
                    byte[] packet = new byte[frame.length + 2];
                    packet[0] = (byte) (frame.length >> 8);
                    packet[1] = (byte) frame.length;
                    System.arraycopy(frame, 0, packet, 2, frame.length);
                    inbox.addElement(packet);
                } else {
                    // A zero-length frame arrives as an empty string.
                    inbox.addElement(new String(frame, "UTF-8"));
                }
            }
        } catch (Exception e) {
        }
    }
}
