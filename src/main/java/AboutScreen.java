/*
 * Registers itself on the engine's screen stack when built, paints the title art and three
 * application properties each frame, and removes itself on the first real key.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Shows the suite's name, version and vendor over the title until a key is pressed. */
public final class AboutScreen implements Screen {
    public AboutScreen() {
        GameCore.scene.screens.addElement(this);
    }

    public final void paint(Graphics g) {
        GameCore.ui.drawAt(g, GameCore.screenWidth / 2 - 72, GameCore.screenHeight / 2 - 49);
        String[] keys = { "MIDlet-Name", "MIDlet-Version", "MIDlet-Vendor" };
        for (int i = 0; i < keys.length; i++) {
            String value = GameCore.midlet.getAppProperty(keys[i]);
            // Rows step down by lineHeight + 4 from 30 pixels above centre; a missing property
            // prints as an empty row.
            GameCore.drawText(g, GameCore.screenWidth / 2, GameCore.screenHeight / 2 - 30 + i * (GameCore.lineHeight + 4),
                    value == null ? "" : value, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final int handleKey(int keyCode) {
        // The engine passes -1000 when no key came this frame, so only an actual press closes the
        // screen.
        if (keyCode != -1000) {
            GameCore.scene.screens.removeElement(this);
        }
        return -1000;
    }

    public final byte pollState(Vector messages) {
        // Returning 0 lets the engine handle the queued messages itself.
        return 0;
    }
}
