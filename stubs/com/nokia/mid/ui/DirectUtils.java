/*
 * Stands in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Written from the game's calls; does the work on MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    /** The Nokia drawing calls on top of g. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
