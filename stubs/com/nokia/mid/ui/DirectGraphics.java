/*
 * Stands in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Written from the game's calls; does the work on MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nokia drawing calls. A manipulation combines FLIP_HORIZONTAL, FLIP_VERTICAL and one ROTATE_*
 * (counter-clockwise); the flips come first, then the rotation.
 */
public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    /** MIDP Sprite.TRANS_* by clockwise quarter turns after no mirror / after a mirror. */
    private static final int[] TRANS = { 0, 5, 3, 6, 2, 7, 1, 4 };

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws img flipped/rotated by manipulation; the anchor applies to the result. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y, anchor);
    }

    /** Draws width x height 4444 ARGB pixels with their top left corner at x, y (format is always 4444 here). */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        // Any format is read as 4444 in this stub, unlike Nokia's, which throws
        // IllegalArgumentException for an unsupported format.
        int[] argb = new int[width * height];
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                int p = pixels[offset + j * scanlength + i];
                argb[j * width + i] = ((p >> 12) & 15) * 0x11000000 | ((p >> 8) & 15) * 0x110000
                        | ((p >> 4) & 15) * 0x1100 | (p & 15) * 0x11;
            }
        }
        g.drawRegion(Image.createRGBImage(argb, width, height, transparency), 0, 0, width, height,
                transform(manipulation), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Fills a triangle in the colour argb (its alpha is not used). */
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        g.setColor(argb);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** The Sprite.TRANS_* value that does the Nokia manipulation. */
    private static int transform(int manipulation) {
        // a vertical flip is a horizontal flip and a half turn
        boolean mirror = ((manipulation & FLIP_HORIZONTAL) != 0) != ((manipulation & FLIP_VERTICAL) != 0);
        int ccw = (manipulation & 0x1ff) / 90 + ((manipulation & FLIP_VERTICAL) != 0 ? 2 : 0);
        return TRANS[(mirror ? 4 : 0) + (4 - ccw % 4) % 4];
    }
}
