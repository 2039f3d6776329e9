import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet class.
 */
public class CMIDlet extends MIDlet {
    /** The MIDlet instance */
    public static CMIDlet instance;

    /** The canvas */
    public static GameCanvas canvas;

    /**
     * Constructor.
     */
    public CMIDlet () {
        instance = this;
    }

    /**
     * Start the MIDlet.
     */
    public final void startApp() {
        // startApp runs again after a pause, so an existing canvas is resumed, not recreated.
        if (CMIDlet.canvas == null) {
            CMIDlet.canvas = new GameCanvas();
            CMIDlet.canvas.show();
        } else {
            CMIDlet.canvas.showNotify();
        }
    }

    /**
     * Pause the MIDlet.
     */
    public final void pauseApp() {
        if (CMIDlet.canvas != null) {
            // The canvas learns it is hidden before the platform is told the MIDlet paused.
            CMIDlet.canvas.hideNotify();
        }
        notifyPaused();
    }

    /**
     * Destroy the MIDlet.
     */
    public final void destroyApp(boolean forced) {
        notifyDestroyed();
    }
}
