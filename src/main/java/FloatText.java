import javax.microedition.lcdui.Graphics;

/**
 * A battle text that moves from startX to x in its first 4 ticks and goes after 12: the damage or
 * status of kind 2 or 1 (iconName), which also rises from y to riseY, or a text, in palette colour color.
 */
public final class FloatText {
    public int kind;
    public String iconName;
    public String text;
    public int font;
    public int x;
    public int y;
    public int riseY;
    public int startX;
    public int color;
    public int textWidth;
    public int startTime = -1;

    public final void measure() {
        textWidth = GameCore.font.stringWidth(text);
    }

    /** Returns true when the text is done. */
    public final boolean paint(Graphics g, int time) {
        if (startTime < 0) {
            startTime = time;
        }
        int step = Math.min(time - startTime, 4);
        String s = kind > 0 ? iconName : text;
        int c = RichTextLayout.palette[color];
        int px = startX + (x - startX) * step / 4;
        int py = kind > 0 ? y + (riseY - y) * step / 4 : y;
        GameCore.drawLabel(g, px + 1, py + 1, s, ~c & 0xffffff, Graphics.TOP | Graphics.LEFT);
        GameCore.drawLabel(g, px, py, s, c, Graphics.TOP | Graphics.LEFT);
        return time - startTime > 12;
    }
}
