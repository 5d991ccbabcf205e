import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Screen {
    void paint(Graphics direct);
    int handleKey(int keyCode);
    byte pollState(Vector nodes);
}
