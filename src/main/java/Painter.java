/*
 * Draws the pieces the game's screens share onto a Graphics the caller passes in, keeping no state
 * but the battle action labels. Images are fetched by name through GameCore.getImage, and a name
 * with no image draws nothing. Panels fill a dark rounded rectangle and then call drawFrame for a
 * two-pixel border. The icon helpers leave the clip narrowed to one icon, so the helpers that draw
 * anywhere on screen first reset the clip to the whole screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Draws the frames, panels, icons and soft keys that the screens share. */
public final class Painter {
    /**
     * One label per battle menu row, drawn top to bottom by drawBackdrop, which draws as many rows
     * as this array has entries.
     */
    public static final String[] BATTLE_ACTIONS = { "\u653b\u51fb", "\u9053\u5177", "\u6280\u80fd", "\u6062\u590d", "\u9003\u8dd1" };

    // A border around the rectangle from (x1, y1) to (x2, y2).
    public final void drawFrame(Graphics g, int x1, int y1, int x2, int y2) {
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        g.setColor(0x808080);
        // The gray rectangle spans exactly x2 - x1 by y2 - y1, and the white one sits one pixel
        // inside it on every side, hence the start plus 1 and the size minus 2.
        g.drawRect(x1, y1, x2 - x1, y2 - y1);
        g.setColor(0xffffff);
        g.drawRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2);
    }

    // Fills the area with the named image, tiled.
    public final void drawNamed(Graphics g, String name, int x, int y, int w, int h) {
        Image image = GameCore.getImage(name);
        if (image == null) {
            return;
        }
        g.setClip(x, y, w, h);
        // Tiles start at the area's top-left corner and step by the image size, and the last row
        // and column may overrun the area, where the clip cuts them: a 40-pixel width with a
        // 16-pixel image draws at x, x + 16 and x + 32, and the last tile shows only 8 pixels.
        for (int j = y; j < y + h; j += image.getHeight()) {
            for (int i = x; i < x + w; i += image.getWidth()) {
                g.drawImage(image, i, j, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Restores the full-screen clip so that later drawing is not confined to this area.
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    }

    // A 144 x 98 panel.
    public final void drawAt(Graphics g, int x, int y) {
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        g.setColor(0x102040);
        g.fillRoundRect(x, y, 144, 98, 8, 8);
        drawFrame(g, x, y, x + 144, y + 98);
    }

    // The battle menu: five rows of 18 pixels from y + 26.
    public final void drawBackdrop(Graphics g, int x, int y) {
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        g.setColor(0x102040);
        // The height is a 26-pixel header, five 18-pixel rows and a 4-pixel margin, 120 pixels in
        // all.
        g.fillRoundRect(x, y, 80, 26 + 18 * 5 + 4, 8, 8);
        drawFrame(g, x, y, x + 80, y + 26 + 18 * 5 + 4);
        for (int i = 0; i < BATTLE_ACTIONS.length; i++) {
            GameCore.drawLabel(g, x + 22, y + 26 + 18 * i, BATTLE_ACTIONS[i], 0xffffff, Graphics.TOP | Graphics.LEFT);
        }
    }

    // A scroll arrow: direction 2 points up, 3 down.
    public final void drawArrow(Graphics g, int x, int y, int direction) {
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        g.setColor(0xffffff);
        if (direction == 2) {
            g.fillTriangle(x, y + 6, x + 8, y + 6, x + 4, y);
        } else {
            g.fillTriangle(x, y, x + 8, y, x + 4, y + 6);
        }
    }

    public final void drawSoftKeys(Graphics g, String left, String right, boolean flag) {
        String[] labels = { left, right };
        for (int i = 0; i < 2; i++) {
            if (labels[i] != null && labels[i].length() > 0) {
                RichTextLayout layout = new RichTextLayout();
                layout.wrapText(labels[i], 0, GameCore.screenWidth / 2, '9', '9');
                layout.shadowed = true;
                // The left label sits 2 pixels from the left edge and the right one ends 2 pixels
                // from the right edge: on a 176-pixel screen, a 30-pixel label starts at 144.
                int x = i == 0 ? 2 : GameCore.screenWidth - layout.lineWidth - 2;
                layout.draw(g, 0xffffff, x, GameCore.screenHeight - layout.lineHeight, false);
            }
        }
    }

    // Icon n of the 16-pixel icon strip.
    public final void drawIcon(Graphics g, int x, int y, int n) {
        drawStripIcon(g, "icon", 16, x, y, n);
    }

    // Icon n of the 10-pixel small icon strip.
    public final void drawSmallIcon(Graphics g, int x, int y, int n) {
        drawStripIcon(g, "sicon", 10, x, y, n);
    }

    private static void drawStripIcon(Graphics g, String strip, int size, int x, int y, int n) {
        Image image = GameCore.getImage(strip);
        if (image != null) {
            g.setClip(x, y, size, size);
            // Shifting the strip left by size * n puts icon n under the clip window, so icon 3 of
            // the 16-pixel strip is drawn from x - 48, and the clip stays narrowed afterwards.
            g.drawImage(image, x - size * n, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawText(Graphics g, int x, int y, String s, int anchor) {
        GameCore.drawText(g, x, y, s, anchor);
    }

    // The menu cursor: a triangle pointing right at the row.
    public final void drawCursor(Graphics g, int x, int y, int kind) {
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        g.setColor(0xffff00);
        g.fillTriangle(x, y + 2, x, y + 12, x + 6, y + 7);
    }

    public final void drawBackground(Graphics g) {
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        g.setColor(0x102040);
        g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    }
}
