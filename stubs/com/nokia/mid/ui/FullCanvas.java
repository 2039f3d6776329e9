/*
 * Stands in for the Nokia UI API (com.nokia.mid.ui), which no package registry serves.
 * Written from the game's calls; does the work on MIDP 2.0.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A canvas that covers the whole screen. */
public abstract class FullCanvas extends Canvas {
    /**
     * Commands can still be added here, unlike Nokia's FullCanvas, which throws
     * IllegalStateException.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
