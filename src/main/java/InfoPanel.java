import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Scrolls notices, one at a time, in a bar at the top of the screen. */
public final class InfoPanel {
    public RichTextLayout layout;
    public Vector queue = new Vector();
    public int scrollX;
    public int scrollY;
    public int timer;

    public final void paint(Graphics g) {
        if (layout == null) {
            if (queue.size() == 0) {
                return;
            }
            layout = new RichTextLayout();
            layout.wrapText((String) queue.elementAt(0), 0, 1000, '9', '9');
            queue.removeElementAt(0);
            scrollX = 0;
            scrollY = -layout.lineHeight;
            timer = 0;
        }
        // The notice drops in, rests, then scrolls left until its end is shown.
        if (scrollY < 0) {
            scrollY += 2;
        } else if (++timer > 10 && scrollX + layout.lineWidth > GameCore.screenWidth - 4) {
            scrollX -= 4;
        } else if (timer > 40) {
            layout = null;
            return;
        }
        g.setClip(0, 0, GameCore.screenWidth, layout.lineHeight);
        g.setColor(0x102040);
        g.fillRect(0, 0, GameCore.screenWidth, layout.lineHeight);
        layout.draw(g, 0xffffff, 2 + scrollX, Math.min(scrollY, 0), false);
    }
}
