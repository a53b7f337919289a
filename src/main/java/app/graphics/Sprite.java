package app.graphics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of a sprite sheet: the region of the sheet image it draws, where that region sits
 * against the draw point, and an inner box that layouts read (bars, text areas).
 */
public final class Sprite {
    private final Image image;
    // fields 0, 1: left and top of the frame against the draw point
    public int offsetX;
    public int offsetY;
    // fields 2, 3: the frame's place in the sheet image
    private int sourceX;
    private int sourceY;
    // fields 4, 5: the frame's size, as drawn
    public int spanWidth;
    public int spanHeight;
    public int width;
    public int height;
    // fields 6 to 9: an inner box, left and top against the frame, then its width and height
    public int innerX;
    public int innerY;
    public int innerWidth;
    public int innerHeight;

    public Sprite(Image image) {
        this.image = image;
    }

    /**
     * Reads ten entries in the order the field comments give, so data must hold at least ten. The
     * width pair starts equal to the span pair. Drawing only ever uses the span pair.
     */
    public void setFrameData(short[] data) {
        offsetX = data[0];
        offsetY = data[1];
        sourceX = data[2];
        sourceY = data[3];
        spanWidth = width = data[4];
        spanHeight = height = data[5];
        innerX = data[6];
        innerY = data[7];
        innerWidth = data[8];
        innerHeight = data[9];
    }

    // Left edge of the drawn box; flag bit 1 mirrors the frame across x.
    public int getFlippedX(int flags) {
        // With offsetX -5 and spanWidth 20, the flipped left edge is -15, so the box covers
        // -15..5, the mirror of -5..15.
        return (flags & 2) != 0 ? -offsetX - spanWidth : offsetX;
    }

    // Top edge of the drawn box; flag bit 0 mirrors the frame across y.
    public int getFlippedY(int flags) {
        return (flags & 1) != 0 ? -offsetY - spanHeight : offsetY;
    }

    // The two flag bits are the MIDP transforms: 2 mirror, 1 mirror rotated 180 (a flip across y),
    // 3 both, which is a turn of 180.
    public void drawTransformed(Graphics g, int x, int y, int flags) {
        // A missing image, or a frame with no width or height, draws nothing.
        if (image == null || spanWidth <= 0 || spanHeight <= 0)
            return;
        g.drawRegion(image, sourceX, sourceY, spanWidth, spanHeight, flags & 3, x + getFlippedX(flags),
                y + getFlippedY(flags), Graphics.TOP | Graphics.LEFT);
    }
}
