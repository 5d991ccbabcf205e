/*
 * Contract for a displayed layer that paints, takes keys and reports a state byte.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Screen {
    void paint(Graphics g);
    int handleKey(int keyCode);
    byte pollState(Vector messages);
}
