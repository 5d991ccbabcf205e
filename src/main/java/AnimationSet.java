import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames of a figure side by side in one image. Data: frame width, frame height (one byte
 * each), then the PNG image. A figure stands on (x + 8, y): its feet at y, centred on the tile.
 */
public final class AnimationSet {
    public String name;
    public int width;
    public int height;
    public Image image;

    public AnimationSet(byte[] data, String name) {
        this.name = name;
        width = data[0] & 0xff;
        height = data[1] & 0xff;
        image = Image.createImage(data, 2, data.length - 2);
    }

    public final void draw(Graphics g, int x, int y, int frame, int tick) {
        int count = image.getWidth() / width;
        frame = Math.abs(frame) % count;
        g.setClip(x + 8 - width / 2, y - height, width, height);
        g.drawImage(image, x + 8 - width / 2 - frame * width, y - height, Graphics.TOP | Graphics.LEFT);
    }

    // Draws the figure in its current pose and records the frame size on it.
    public final void drawActor(Graphics g, NpcDialog npc, int x, int y, int tick) {
        npc.spriteWidth = width;
        npc.spriteHeight = height;
        draw(g, x, y, npc.phase, tick);
    }
}
