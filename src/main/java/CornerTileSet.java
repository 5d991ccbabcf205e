/*
 * Draws a 16-pixel tile as four 8-pixel corner pieces cut from one image strip, choosing each
 * piece by which sides and diagonals have neighbours. The constructor unpacks a per-frame lookup
 * table and the image from a single record. drawCorners maps each corner to a table slot, and the
 * slot's value to a strip column.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CornerTileSet {
    public byte[] offsets; // 20 bytes per frame
    public byte frameCount;
    public Image image;
    public boolean fullFrame;

    /**
     * Byte 0 holds the frame count minus one in its low four bits and the full-speed flag in bit
     * 0x10. Byte 1 is skipped, then come 20 table bytes per frame, then the image bytes up to
     * length.
     */
    public CornerTileSet(byte[] data, int offset, int length) {


        frameCount = (byte) (1 + (data[offset] & 0x0f));
        fullFrame = (data[offset] & 0x10) >= 0x10;

        offsets = new byte[5 * 4 * frameCount];
        System.arraycopy(data, offset + 2, offsets, 0, 5 * 4 * frameCount);
        image = Image.createImage(data, offset + 2 + 5 * 4 * frameCount, length - (5 * 4 * frameCount + 2));
    }

    public final void drawCorners(Graphics g, int x, int y, byte sides, int timer) {

        if (!fullFrame) {
            // Without the full-speed flag, each animation frame lasts two timer ticks.
            timer /= 2;
        }
        byte[] corners = new byte[4];

        // Bits 0-3 of sides mark neighbours above, left, right and below; bits 4-7 mark the four
        // diagonals.
        boolean u = (sides & 0x1) > 0;
        boolean l = (sides & 0x2) > 0;
        boolean r = (sides & 0x4) > 0;
        boolean b = (sides & 0x8) > 0;
        boolean lu = (sides & 0x10) > 0;
        boolean ru = (sides & 0x20) > 0;
        boolean lb = (sides & 0x40) > 0;
        boolean rb = (sides & 0x80) > 0;

        // left up
        if (l && u) {
            // A corner's slot is its base (0-3) plus 4 for a horizontal side only, 8 for a
            // vertical side only, 12 for both, or 16 for just the diagonal. For example, sides =
            // 0x03 gives slots 12, 9, 6 and 3.
            corners[0] = 12;
        } else if (l && !u) {
            corners[0] = 4;
        } else if (!l && u) {
            corners[0] = 8;
        } else if (!l && !u && lu) {
            corners[0] = 16;
        } else {
            corners[0] = 0;
        }
        // right up
        if (r && u) {
            corners[1] = 13;
        } else if (r && !u) {
            corners[1] = 5;
        } else if (!r && u) {
            corners[1] = 9;
        } else if (!r && !u && ru) {
            corners[1] = 17;
        } else {
            corners[1] = 1;
        }
        // left down
        if (l && b) {
            corners[2] = 14;
        } else if (l && !b) {
            corners[2] = 6;
        } else if (!l && b) {
            corners[2] = 10;
        } else if (!l && !b && lb) {
            corners[2] = 18;
        } else {
            corners[2] = 2;
        }

        // right down
        if (r && b) {
            corners[3] = 15;
        } else if (r && !b) {
            corners[3] = 7;
        } else if (!r && b) {
            corners[3] = 11;
        } else if (!r && !b && rb) {
            corners[3] = 19;
        } else {
            corners[3] = 3;
        }

        // paint

        int frame = 0;

        if (frameCount > 0) {
            // With three frames and timer 4, frame 1 reads table bytes 20 to 39; timer is expected
            // to be non-negative so the remainder is a valid frame.
            frame = timer % frameCount;
        }

        // draw left up

        g.setClip(x, y, 8, 8);
        // The clip exposes one 8x8 quadrant while the strip shifts left eight pixels per table
        // value, so only that column of its top eight rows shows; the clip stays on the last
        // quadrant afterwards.
        g.drawImage(image, x - (8 * offsets[frame * 20 + corners[0]]), y, Graphics.TOP | Graphics.LEFT);
        // draw right up
        g.setClip(x + 8, y, 8, 8);
        g.drawImage(image, x + 8 - (8 * offsets[frame * 20 + corners[1]]), y, Graphics.TOP | Graphics.LEFT);
        // draw left down
        g.setClip(x, y + 8, 8, 8);
        g.drawImage(image, x - (8 * offsets[frame * 20 + corners[2]]), y + 8, Graphics.TOP | Graphics.LEFT);
        // draw right down
        g.setClip(x + 8, y + 8, 8, 8);
        g.drawImage(image, x + 8 - (8 * offsets[frame * 20 + corners[3]]), y + 8, Graphics.TOP | Graphics.LEFT);
    }
}
