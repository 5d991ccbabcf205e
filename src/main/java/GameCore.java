import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine: the canvas, the frame loop, the screen stack, the settings and the resources. Each
 * frame sends the queued commands, hands messageQueue to the top screen, passes the key to the
 * dialog or the top screen and paints through an off-screen buffer.
 */
public final class GameCore extends Canvas implements Runnable {
    public static GameCore instance;
    public static GameCore scene;
    public static Canvas canvas;
    public static MIDlet midlet;
    public static Display display;
    public static volatile boolean running;
    public static String version;
    public static int screenWidth;
    public static int screenHeight;
    public static int frameCount;
    public static int lineHeight;
    public static int charWidth;
    public static Font font;
    public static Random random = new Random();
    public static Image screenImage;
    public static Graphics screenGraphics;
    /**
     * Everything that arrived or was posted locally: strings, and binary packets with their two
     * length bytes in front.
     */
    public static Vector messageQueue = new Vector();
    /**
     * Commands sent at the start of the next frame, in order.
     */
    public static Vector pendingCommands = new Vector();
    public static Stack moveStack = new Stack();
    public static Vector tips = new Vector();
    public static Dialog dialog;
    public static Painter ui;
    public static InfoPanel infoPanel;
    public static Screen combatScreen;
    public static MapView mapScreen;
    public static int pendingState;
    public static boolean inputLocked;
    public static boolean autoPlay;
    public static boolean busy;
    public static boolean storyActive;
    public static boolean mapLoading;
    public static byte battleMode;
    public static String mapName;
    public static byte[] cachedMap;
    public static String playerTag;
    public static int playerTagSum;
    public static Hashtable imageCache = new Hashtable();
    /**
     * The page showing: a Vector of text rows or an input Displayable; null when no page shows.
     */
    public static Object currentDialog;
    public static Object currentMenu;
    public static int connectionType = -1;
    public static String loginText = "";
    public static int loginStep;
    public static String[] optionLabels = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R" };
    public static String[] iconNames = { "ok", "del", "link", ":-)", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
            "15", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34",
            "35", "36", "37", "38", "39", "40", "41" };
    public static String[] smallIconNames = { "s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8", "s9" };
    private static Hashtable settings;
    private static Hashtable maps = new Hashtable();
    public Vector screens = new Vector();
    /**
     * Last key from the event thread, -1000 when none; each frame reads it once, so only the
     * latest key per frame counts.
     */
    private volatile int pendingKey = -1000;

    public GameCore(MIDlet m, Display d) {
        instance = this;
        scene = this;
        canvas = this;
        midlet = m;
        display = d;
        // Full-screen mode is set before the size is read, so the off-screen buffer covers the
        // whole display.
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        screenImage = Image.createImage(screenWidth, screenHeight);
        screenGraphics = screenImage.getGraphics();
        font = Font.getDefaultFont();
        lineHeight = font.getHeight();
        charWidth = font.charWidth('\u56fd');
        version = m.getAppProperty("MIDlet-Version");
        loadSettings();
        // A connection type saved by an earlier run replaces the default of -1.
        String type = getSetting("net");
        if (type != null) {
            connectionType = Integer.parseInt(type);
        }
        ui = new Painter();
        infoPanel = new InfoPanel();
        dialog = new Dialog();
        screens.addElement(new RoleSelectScreen());
        running = true;
        // The frame thread starts last, once every static it reads is set.
        new Thread(this).start();
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            frame();
            repaint();
            serviceRepaints();
            // Each pass aims at 120 ms: a 50 ms pass sleeps 70 ms, and a 115 ms one still sleeps
            // the 10 ms minimum.
            long rest = 120 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 10 ? rest : 10);
            } catch (InterruptedException e) {
            }
        }
        ConnectionManager.close();
        midlet.notifyDestroyed();
    }

    private void frame() {
        frameCount++;
        // Posting may queue ESC lines into messageQueue, so the screens see them and the network
        // input in the same frame.
        while (pendingCommands.size() > 0) {
            String s = (String) pendingCommands.elementAt(0);
            pendingCommands.removeElementAt(0);
            postCommand(s);
        }
        ConnectionManager.drain(messageQueue);
        // Downloads are taken out before pollState, so no screen sees type 2 or 3 packets.
        takeDownloads();
        byte state = ((Screen) screens.lastElement()).pollState(messageQueue);
        // -2 swaps the stack for the combat screen if there is one, otherwise the map screen; 0
        // lets the engine handle what the screen left; other values leave the queue as it is.
        if (state == -2) {
            showMain(combatScreen != null ? combatScreen : (Screen) mapScreen);
        } else if (state == 0) {
            takeMessages();
        }
        int key = pendingKey;
        pendingKey = -1000;
        // While a page is queued the dialog takes the key and the top screen gets -1000.
        if (dialog.update()) {
            dialog.handleKey(key);
            key = -1000;
        }
        ((Screen) screens.lastElement()).handleKey(key);
        screenGraphics.setFont(font);
        // Screens paint bottom to top with the clip reset each time, so a clip one leaves does not
        // cut the next.
        for (int i = 0; i < screens.size(); i++) {
            screenGraphics.setClip(0, 0, screenWidth, screenHeight);
            ((Screen) screens.elementAt(i)).paint(screenGraphics);
        }
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        infoPanel.paint(screenGraphics);
        dialog.paint(screenGraphics);
    }

    // Puts the screen at the bottom of the stack in place of the main screen.
    private void showMain(Screen main) {
        combatScreen = null;
        mapScreen = null;
        screens.removeAllElements();
        screens.addElement(main);
    }

    // The replies to "#map 60 name" and "#ch 60 name" (binary types 2 and 3) are kept here.
    private static void takeDownloads() {
        // Walking backwards lets a packet be removed without skipping the next one.
        for (int i = messageQueue.size() - 1; i >= 0; i--) {
            Object o = messageQueue.elementAt(i);
            if (!(o instanceof byte[]) || ((byte[]) o).length < 4 || (((byte[]) o)[2] != 2 && ((byte[]) o)[2] != 3)) {
                continue;
            }
            byte[] packet = (byte[]) o;
            // The fourth byte holds the name length plus 128: 0x85 gives 5, so the name is bytes 4
            // to 8 and the data starts at byte 9.
            int n = (packet[3] & 0xff) - 128;
            String name = new String(packet, 4, n);
            byte[] data = new byte[packet.length - 4 - n];
            System.arraycopy(packet, 4 + n, data, 0, data.length);
            messageQueue.removeElementAt(i);
            if (packet[2] == 2) {
                maps.put(name, data);
                mapName = name;
                cachedMap = data;
            } else {
                NpcDialog.store(name, data);
                NpcDialog.missingName = null;
            }
        }
    }

    // Messages the top screen left: the engine's own, and what the dialog shows.
    private void takeMessages() {
        for (int i = 0; i < messageQueue.size(); i++) {
            Object o = messageQueue.elementAt(i);
            if (o instanceof byte[]) {
                // A type 1 packet while the bottom screen is not a MapView replaces the stack with
                // a new MapView and stops, leaving the packet and the rest for the next frame's
                // top screen.
                if (((byte[]) o)[2] == 1 && !(screens.elementAt(0) instanceof MapView)) {
                    showMain(new MapView());
                    return;
                }
                continue;
            }
            String s = (String) o;
            if (s.startsWith("socket://")) {
                logon(s);
            } else if (s.startsWith("<setting")) {
                // The type follows the eight-character tag, so "<setting2" selects type 2 and
                // saves it.
                connectionType = Integer.parseInt(s.substring(8));
                writeRecord("net", String.valueOf(connectionType));
            } else if (s.startsWith("<pmg") || s.startsWith("<menu") || s.startsWith("<input") || s.startsWith("<table")
                    || s.startsWith("<msg") || s.startsWith("<smg")) {
                dialog.showLine(s);
            } else if (s.length() > 0) {
                // Other non-empty strings stay for a screen; empty ones, such as a zero-length
                // frame, fall through and are dropped.
                continue;
            }
            // i-- keeps the index on the element that moved into the removed slot.
            messageQueue.removeElementAt(i--);
        }
    }

    // Connects to the district's server and logs in with the saved account, or with none.
    private static void logon(String address) {
        String user = getSetting("usr");
        loginText = "login";
        if (user != null && user.charAt(0) != '\u001f') {
            loginText = new StringBuffer().append("login ").append(user).append('\u001e').append(getSetting("pwd")).toString();
        }
        if (ConnectionManager.open(address)) {
            loginStep = 1;
            postCommand(loginText);
        } else {
            // A failed connect queues a message box, which takeMessages hands to the dialog on a
            // later pass.
            messageQueue.addElement("<pmg>\u7f51\u7edc\u8fde\u63a5\u5931\u8d25");
        }
    }

    protected final void paint(Graphics g) {
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected final void keyPressed(int keyCode) {
        pendingKey = keyCode;
    }

    protected final void keyRepeated(int keyCode) {
        pendingKey = keyCode;
    }

    public static int routeKey(int key) {
        try {
            // getGameAction throws for a code that is not a valid key, which is read as no action.
            return canvas.getGameAction(key);
        } catch (Exception e) {
            return 0;
        }
    }

    // Text that starts with ESC stays in the client; any other text goes to the server.
    public static void postCommand(String s) {
        if (s == null || s.length() == 0) {
            return;
        }
        // ESC-prefixed text is queued without the ESC, so screens and takeMessages see it like
        // server input; null or empty commands, such as an empty soft-key action, do nothing.
        if (s.charAt(0) == '\u001b') {
            messageQueue.addElement(s.substring(1));
        } else {
            ConnectionManager.send(s);
        }
    }

    public static void sendMessage(String s, char c) {
        moveStack.push(s);
    }

    public static void loadSettings() {
        settings = new Hashtable();
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            for (int id = 1; id < store.getNextRecordID(); id++) {
                try {
                    String record = new String(store.getRecord(id), "UTF-8");
                    int split = record.indexOf('\u001e');
                    settings.put(record.substring(0, split), record.substring(split + 1));
                } catch (Exception e) {
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static String getSetting(String key) {
        if (settings == null) {
            loadSettings();
        }
        String value = (String) settings.get(key);
        // Without a saved district, borough falls back to the application property of the same
        // name.
        if (value == null && "borough".equals(key) && midlet != null) {
            value = midlet.getAppProperty("borough");
        }
        return value;
    }

    // Saves key=value as a record of its own, in place of the one the key had.
    public static void writeRecord(String key, String value) {
        if (settings == null) {
            loadSettings();
        }
        try {
            RecordStore store = RecordStore.openRecordStore("settings", true);
            for (int id = 1; id < store.getNextRecordID(); id++) {
                try {
                    if (new String(store.getRecord(id), "UTF-8").startsWith(key + '\u001e')) {
                        store.deleteRecord(id);
                    }
                } catch (Exception e) {
                }
            }
            byte[] record = (key + '\u001e' + value).getBytes("UTF-8");
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
            // The Hashtable is updated only after the record is added; if the store throws, the
            // in-memory value stays as it was.
            settings.put(key, value);
        } catch (Exception e) {
        }
    }

    // The user agent the network test goes by: the given one, once saved, or the platform's.
    public static String detectUserAgent(String agent) {
        if (agent != null) {
            writeRecord("ua", agent);
            return agent;
        }
        agent = getSetting("ua");
        return agent != null ? agent : System.getProperty("microedition.platform");
    }

    public static byte[] readResource(String path) {
        try {
            InputStream in = GameCore.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // Resources are keyed by their length; the bytes are used as they are.
    public static void prepareResource(byte[] data, byte key) {
    }

    public static Image getImage(String name) {
        Image image = (Image) imageCache.get(name);
        // Only found images are cached; a missing one returns null and is looked up again on the
        // next call.
        if (image == null) {
            byte[] data = readResource("/" + name + ".png");
            if (data == null) {
                return null;
            }
            image = Image.createImage(data, 0, data.length);
            imageCache.put(name, image);
        }
        return image;
    }

    public static AnimationSet loadAnimation(String name) {
        // A .chj file holds the frame width and height bytes, then the PNG that AnimationSet
        // splits into frames.
        byte[] data = readResource("/c/" + name + ".chj");
        return data == null ? null : new AnimationSet(data, name);
    }

    public static byte[] loadMapData(String name) {
        return (byte[]) maps.get(name);
    }

    public static void clearMapState() {
        // The downloaded bytes stay in maps, so loadMapData still finds them.
        mapName = null;
        cachedMap = null;
    }

    public static void beginFrame(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    public static void drawLabel(Graphics g, int x, int y, String s, int color, int anchor) {
        // The clip is reset so one left by a sprite draw does not cut the text.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    // White text with a black shadow.
    public static void drawText(Graphics g, int x, int y, String s, int anchor) {
        drawLabel(g, x + 1, y + 1, s, 0, anchor);
        drawLabel(g, x, y, s, 0xffffff, anchor);
    }

    public static void drawAnimation(Graphics g, int x, int y, String name) {
        AnimationSet animation = NpcDialog.lookup(name);
        if (animation != null) {
            g.setClip(x, y, 24, 24);
            // AnimationSet centres the figure 8 pixels right of the x it gets, so x + 4 puts it at
            // x + 12, the middle of the 24-pixel box, with its feet on the box's bottom edge.
            animation.draw(g, x + 4, y + 24, 0, frameCount);
        }
    }
}
