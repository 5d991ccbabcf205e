import javax.microedition.lcdui.Graphics;

/** Plays a battle effect: the frames of animationSet in turn, moving from one point to another. */
public final class SpriteSheet {
    public static final int TICKS = 6;
    public byte[] data;
    public String name;
    public AnimationSet animationSet;

    public SpriteSheet(byte[] data, String name) {
        this.data = data;
        this.name = name;
    }

    /** Returns 1 once the effect has run its ticks, 0 while it runs. */
    public final int playAnimation(Graphics g, String animation, int side, int fromX, int fromY, int toX, int toY, int startTime, int time) {
        int elapsed = time - startTime;
        if (elapsed >= TICKS) {
            return 1;
        }
        if (animationSet != null) {
            animationSet.draw(g, fromX + (toX - fromX) * elapsed / TICKS, fromY + (toY - fromY) * elapsed / TICKS, elapsed, time);
            g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        }
        return 0;
    }
}
