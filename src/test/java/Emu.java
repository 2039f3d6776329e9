import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Runs CMIDlet headless inside MicroEmulator (as org.microemu.app.Headless does); game state by reflection. */
class Emu {
    /**
     * Negative key codes of the MicroEmulator default device for the game and soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    final Common common;
    MIDlet midlet;
    String url; // the last platformRequest

    /**
     * The built manifest serves as the jad.
     */
    Emu() { this("target/classes/META-INF/MANIFEST.MF"); }

    /** jad: the suite's attributes (MIDlet-Version, URL-...). */
    Emu(String jad) {
        EmulatorContext context = new EmulatorContext() {
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) {
                // Resources come through the running MIDlet's class, so through the game's class
                // loader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Records the URL. Returning false means the MIDlet need not exit for the request.
            public boolean platformRequest(String u) { url = u; return false; }
        };
        common = new Common(context);
        List<String> params = new ArrayList<String>();
        params.add("--rms"); params.add("memory");                       // record stores live as long as this Emu
        // The game runs on a 176 x 208 screen.
        params.add("--resizableDevice"); params.add("176"); params.add("208");
        params.add("--propertiesjad"); params.add(jad);
        params.add("--quiet");
        params.add("CMIDlet");
        common.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    /** Starts (or restarts) the MIDlet: new class loader, so all game statics start fresh; record stores stay. */
    void start() throws Exception {
        if (running()) stop();
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Ready once a displayable is current and a frame has been painted, within 3 s.
        if (!waitFor(3000, () -> display().getCurrent() != null && screen.getDisplayImage() != null))
            throw new AssertionError("no canvas");
    }

    /** False once the MIDlet has exited (notifyDestroyed) or was stopped. */
    boolean running() { return midlet != null && MIDletBridge.getMIDletContext(midlet) != null; }

    void stop() throws Exception {
        if (running()) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        midlet = null;
    }

    DisplayAccess display() { return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess(); }

    /** Presses and releases each key, one after the other (the game latches both). */
    void keys(int... codes) throws InterruptedException {
        for (int key : codes) {
            display().keyPressed(key);
            Thread.sleep(100);  // > 1 frame of 66 ms
            // A key may end the MIDlet; a release sent after that is skipped.
            if (running()) display().keyReleased(key);
            Thread.sleep(100);
        }
    }

    /** Holds key down for ms. */
    void hold(int key, long ms) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(ms);
        if (running()) display().keyReleased(key);
        // The pause after release lets the game handle the key before the next one.
        Thread.sleep(150);
    }

    /**
     * Game classes must come from the MIDlet's loader. The test's own copy of a class is a
     * different class with other statics.
     */
    Class<?> cls(String name) throws ClassNotFoundException { return midlet.getClass().getClassLoader().loadClass(name); }

    /** "Class.field" of the running game (static). */
    Object get(String path) throws Exception { return field(path).get(null); }

    int i(String path) throws Exception { return ((Number) get(path)).intValue(); }

    boolean b(String path) throws Exception { return (Boolean) get(path); }

    void set(String path, Object value) throws Exception { field(path).set(null, value); }

    private Field field(String path) throws Exception {
        // Split at the first dot. getDeclaredField finds only fields declared in that class, not
        // in its superclasses.
        int dot = path.indexOf('.');
        Field f = cls(path.substring(0, dot)).getDeclaredField(path.substring(dot + 1));
        f.setAccessible(true);
        return f;
    }

    /** Calls the static "Class.method" by name and argument count. */
    Object call(String path, Object... args) throws Exception {
        int dot = path.indexOf('.');
        // The first method with that name and argument count wins, so overloads of equal count
        // cannot be picked. Primitive arguments are passed boxed.
        for (Method m : cls(path.substring(0, dot)).getDeclaredMethods())
            if (m.getName().equals(path.substring(dot + 1)) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(path);
    }

    /** Instance field of a game object. */
    static Object of(Object o, String name) throws Exception {
        // Walks up from the runtime class, so a field in a subclass hides one of the same name
        // further up.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); return f.get(o); } catch (NoSuchFieldException e) { }
        throw new NoSuchFieldException(name);
    }

    static int num(Object o, String name) throws Exception { return ((Number) of(o, name)).intValue(); }

    static void put(Object o, String name, Object value) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
            try { Field f = c.getDeclaredField(name); f.setAccessible(true); f.set(o, value); return; } catch (NoSuchFieldException e) { }
        throw new NoSuchFieldException(name);
    }

    /** The last painted frame, 0xAARRGGBB. */
    int pixel(int x, int y) {
        int[] p = new int[1];
        Image img = screen.getDisplayImage();
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0];
    }

    /** The pixels of a screen area as last painted. */
    int[] area(int x, int y, int w, int h) {
        int[] p = new int[w * h];
        screen.getDisplayImage().getRGB(p, 0, w, x, y, w, h);
        return p;
    }

    /** Runs r on MicroEmulator's event thread (the game's thread: keys, paint, callSerially), between two frames. */
    void inGame(final Callable<?> r) throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                // Any failure is kept and thrown on the test thread. The latch makes failure[0]
                // visible after await.
                try { r.call(); } catch (Throwable t) { failure[0] = t; } finally { done.countDown(); }
            }
        });
        // Five seconds is the limit for the event thread to get to the task.
        if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("event thread stuck");
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    /** Waits until cond holds (polled every 20 ms), false after ms. */
    boolean waitFor(long ms, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // With ms 0 the condition is never checked. There is no last check after the deadline.
        while (System.currentTimeMillis() < end) {
            if (cond.call()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    /** True when the game shows menu page `page` of page set `mode` (3 start-up, 1 front end, 2 in a level). */
    boolean onPage(int mode, int page) throws Exception {
        return i("GameCanvas.screenMode") == 2 && i("GameCanvas.gameMode") == mode && i("GameCanvas.sceneIndex") == page;
    }

    boolean waitPage(int mode, int page) throws Exception { return waitFor(15000, () -> onPage(mode, page)); }

    /** Start-up to the main menu (page 3 of the front end). */
    void toMainMenu() throws Exception {
        start();
        if (!waitPage(3, 0)) throw new AssertionError("no title");
        keys(FIRE);
        if (!waitPage(1, 3)) throw new AssertionError("no main menu");
    }

    /** The items {action, text, argument, 0} of the menu on the current page. */
    short[][] items() throws Exception {
        // sceneData holds two shorts per page; the second one indexes menuItems.
        return ((short[][][]) get("GameCanvas.menuItems"))[((short[]) get("GameCanvas.sceneData"))[2 * i("GameCanvas.sceneIndex") + 1]];
    }

    /** Moves the highlight down to the menu item {action, _, argument} and fires it. */
    void choose(int action, int argument) throws Exception {
        short[][] items = items();
        int j = 0;
        while (items[j][0] != action || items[j][2] != argument) j++;
        // At most one DOWN per item, stopping as soon as the highlight is on the item.
        for (int k = 0; k < items.length && i("GameCanvas.highlightIndex") != j; k++) keys(DOWN);
        keys(FIRE);
    }

    /** From the main menu: PLAY, the level's row of the level select, fire; waits until play. */
    void playLevel(int level) throws Exception {
        choose(1, 1);
        if (!waitPage(1, 7)) throw new AssertionError("no level select");
        for (int k = 0; k < level; k++) keys(DOWN);
        keys(FIRE);
        // screenMode 0 with levelReady 1 marks the level in play.
        if (!waitFor(15000, () -> i("GameCanvas.screenMode") == 0 && i("GameCanvas.levelReady") == 1))
            throw new AssertionError("level not started");
    }
}
