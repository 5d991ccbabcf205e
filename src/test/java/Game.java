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

    /** Starts midlet with the JAD's server setting pointing at port on this machine. */
    public static void start(String midlet, int port) throws Exception {
        if (GameCore.instance != null) {
            GameCore.running = false;
            Thread.sleep(400);
        }
        GameCore.instance = null;
        GameCore.chatLog.removeAllElements();
        GameCore.layouts.removeAllElements();
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter w = new FileWriter(jad);
        w.write("MIDlet-1: Heart, , Heart\nMIDlet-2: Heart2, , Heart2\nMIDlet-Name: RPG Client\nMIDlet-Vendor: test\n"
                + "MIDlet-Version: 1.0.0\nborough: socket://localhost:" + port + "\n");
        w.close();
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", midlet, "--propertiesjad", jad.getPath() });
        if ("Heart".equals(midlet)) {
            waitFor("the game starts", () -> GameCore.instance != null && GameCore.frameCount > 2);
        }
    }

    public static void waitFor(String what, Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Presses a key and waits until two frames have seen it. */
    public static void press(int key) throws Exception {
        int frame = GameCore.frameCount;
        GameCore.instance.keyPressed(key);
        waitFor("the key is taken", () -> GameCore.frameCount > frame + 1);
    }

    public static RoleSelectScreen title() {
        return (RoleSelectScreen) GameCore.scene.screens.elementAt(0);
    }
}
