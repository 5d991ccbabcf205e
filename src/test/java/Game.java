import java.io.File;
import java.io.FileWriter;

/**
 * Starts a MIDlet of the suite in MicroEmulator's headless mode in this JVM and presses keys on
 * the game's canvas as a player would.
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public interface Condition {
        boolean holds() throws Exception;
    }

    static File home;

    /** Starts midlet with the JAD's server setting pointing at port on this machine, and new records. */
    public static void start(String midlet, int port) throws Exception {
        start(midlet, port, false);
    }

    /** The same, keeping the records of the last start when keep is set. */
    public static void start(String midlet, int port, boolean keep) throws Exception {
        if (home == null) {
            home = java.nio.file.Files.createTempDirectory("home").toFile();
            System.setProperty("user.home", home.getPath());
        }
        if (!keep) {
            wipe(new File(home, ".microemulator"));
        }
        if (GameCore.instance != null) {
            GameCore.running = false;
            Thread.sleep(400);
        }
        ConnectionManager.drain(new java.util.Vector());
        resetStatics();
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Heart, , Heart\nMIDlet-2: Heart2, , Heart2\nMIDlet-Name: RPG Client\nMIDlet-Vendor: test\n"
                + "MIDlet-Version: 1.0.0\nborough: socket://localhost:" + port + "\n");
        w.close();
        org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", midlet, "--propertiesjad", jad.getPath() });
        if ("Heart".equals(midlet)) {
            waitFor("the game starts", () -> GameCore.instance != null && GameCore.frameCount > 2);
        }
    }

    static java.util.Map<java.lang.reflect.Field, Object> statics;

    // A phone starts the MIDlet in a new VM: the game's static fields get their first values back.
    static void resetStatics() throws Exception {
        if (statics == null) {
            statics = new java.util.HashMap<>();
            for (Class<?> c : new Class<?>[] { GameCore.class, MapView.class, NpcDialog.class, RichTextLayout.class, Tokenizer.class }) {
                for (java.lang.reflect.Field f : c.getDeclaredFields()) {
                    if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        statics.put(f, copy(f.get(null)));
                    }
                }
            }
        }
        for (java.util.Map.Entry<java.lang.reflect.Field, Object> e : statics.entrySet()) {
            e.getKey().set(null, copy(e.getValue()));
        }
    }

    static Object copy(Object v) {
        if (v instanceof java.util.Stack) {
            java.util.Stack<Object> s = new java.util.Stack<>();
            s.addAll((java.util.Stack<?>) v);
            return s;
        }
        return v instanceof java.util.Vector ? new java.util.Vector<Object>((java.util.Vector<?>) v)
                : v instanceof java.util.Hashtable ? new java.util.Hashtable<Object, Object>((java.util.Hashtable<?, ?>) v) : v;
    }

    static void wipe(File f) {
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            wipe(files[i]);
        }
        f.delete();
    }

    public static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what + "; screens " + GameCore.scene.screens + ", pages "
                        + GameCore.dialog.messages + ", queue " + GameCore.messageQueue);
            }
            Thread.sleep(20);
        }
    }

    public static void waitForSent(GameServer server, String s) throws Exception {
        waitFor("the server gets " + s, () -> server.received().contains(s));
    }

    /** Presses a key and waits until two frames have seen it. */
    public static void press(int key) throws Exception {
        int frame = GameCore.frameCount;
        GameCore.instance.keyPressed(key);
        waitFor("the key is taken", () -> GameCore.frameCount > frame + 1);
    }

    /** Fills the text box or form the dialog shows and confirms it. */
    public static void enter(String... fields) throws Exception {
        waitFor("a text entry shows", () -> GameCore.currentDialog instanceof javax.microedition.lcdui.Displayable);
        Object entry = GameCore.currentDialog;
        if (entry instanceof javax.microedition.lcdui.TextBox) {
            ((javax.microedition.lcdui.TextBox) entry).setString(fields[0]);
        } else {
            javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) entry;
            for (int i = 0; i < fields.length; i++) {
                ((javax.microedition.lcdui.TextField) form.get(i)).setString(fields[i]);
            }
        }
        GameCore.dialog.commandAction(GameCore.dialog.okCommand, (javax.microedition.lcdui.Displayable) entry);
    }

    /** The text of the page the dialog shows, or "". */
    public static String page() {
        java.util.Vector pages = GameCore.dialog.messages;
        return pages.size() > 0 && GameCore.dialog.waiting ? (String) pages.elementAt(0) : "";
    }

    /** From a new start: quick start (the network test first), a new female role named name, into the game. */
    public static MapView enterGame(String name) throws Exception {
        press(FIRE);
        waitFor("the network test notice", () -> page().contains("\u7f51\u7edc\u6d4b\u8bd5"));
        press(FIRE);
        waitFor("the settings info", () -> page().contains("\u8bbe\u7f6e\u4fe1\u606f"));
        press(FIRE);
        waitFor("the gender choice", () -> title().state == 60);
        press(FIRE);
        enter(name);
        waitFor("the role list", () -> title().state == 80);
        press(FIRE);
        press(FIRE);
        waitFor("the map", () -> GameCore.scene.screens.elementAt(0) instanceof MapView
                && ((MapView) GameCore.scene.screens.elementAt(0)).focusActor != null);
        return (MapView) GameCore.scene.screens.elementAt(0);
    }

    public static RoleSelectScreen title() {
        return (RoleSelectScreen) GameCore.scene.screens.elementAt(0);
    }
}
