/*
 * Checks game rules against one running game, which the class setup starts in the headless
 * emulator and walks through the main menu into the first level. Tests read and change GameCanvas
 * statics and game objects by reflection through the shared Emu. Most test bodies run on the
 * emulator's event thread through inGame, so they fall between two frames instead of racing the
 * game loop; the resource test reads from the test thread. Several tests put back what they
 * change, since the tests share the level and their order is not fixed.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules that need the running game (a loaded level, RMS, the MIDlet's resources): one game for all. */
public class GameRulesTest {
    /**
     * Shared by all tests; it is created and stopped once, and every test relies on playLevel(0)
     * having reached levelReady.
     */
    static Emu emu;

    @BeforeClass
    public static void play() throws Exception {
        emu = new Emu();
        emu.toMainMenu();
        emu.playLevel(0);
    }

    @AfterClass
    public static void stop() throws Exception { emu.stop(); }

    /**
     * The cast to byte is needed because Method.invoke unboxes a Byte into setState's byte
     * parameter but rejects an Integer there.
     */
    static void state(int state, int timer) throws Exception { emu.call("GameCanvas.setState", (byte) state, timer); }

    static int modal() throws Exception { return emu.i("GameCanvas.modalState"); }

    @Test
    public void setStateOnlyRaisesTheModalStateOrClearsIt() throws Exception {
        emu.inGame(() -> {
            int[] t = (int[]) emu.get("GameCanvas.timers");
            state(2, 20);                                 // a message box
            assertEquals(2, modal());
            assertEquals(20, emu.i("GameCanvas.modalTimer"));
            state(1, -1);                                 // a lower state does not replace it
            assertEquals(2, modal());
            assertEquals(20, emu.i("GameCanvas.modalTimer"));
            state(5, 50);                                 // the level's end does
            assertEquals(5, modal());
            state(4, 0);
            assertEquals(5, modal());
            // Sets these timers away from their defaults so the reset by state 0 shows: 4, 3 and
            // 12 return to 0, while 5, 16 and 21 return to -1.
            t[4] = 1; t[5] = 7; t[16] = 7; t[21] = 7; t[3] = 1; t[12] = 1;
            state(0, 0);                                  // back to play from anything: clears the message and titles
            assertEquals(0, modal());
            assertArrayEquals(new int[]{0, -1, -1, -1, 0, 0}, new int[]{t[4], t[5], t[16], t[21], t[3], t[12]});
            t[12] = 1;
            state(1, -1);                                 // the item choice keeps its picture
            assertEquals(1, t[12]);
            // Leaves the game in play so that later tests do not start under the item-choice
            // state.
            state(0, 0);
            return null;
        });
    }

    @Test
    public void saveGameAndLoadSaveRoundTrip() throws Exception {
        emu.inGame(() -> {
            // Removes any store left by an earlier run; the exception when there is none is
            // ignored.
            try { RecordStore.deleteRecordStore("RECORD"); } catch (Exception none) { }
            // Set beforehand, so that the check after loadSave shows a load without a store leaves
            // the unlocked level as it was.
            emu.set("GameCanvas.unlockedLevel", (byte) 1);
            emu.call("GameCanvas.loadSave");              // no store yet: nothing saved, no scores
            assertArrayEquals(new int[]{0, 0}, (int[]) emu.get("GameCanvas.bestScores"));
            assertEquals(1, emu.i("GameCanvas.unlockedLevel"));
            emu.set("GameCanvas.bestScores", new int[]{1234, 99999});
            // Saved as false and then set to true before loading, so the check after loadSave
            // shows the flag really came back from the record.
            emu.set("GameCanvas.adsPending", false);
            emu.call("GameCanvas.saveGame");
            emu.call("GameCanvas.saveGame");              // saving again replaces the record
            emu.set("GameCanvas.unlockedLevel", (byte) 0);
            emu.set("GameCanvas.bestScores", null);
            emu.set("GameCanvas.adsPending", true);
            emu.call("GameCanvas.loadSave");
            assertEquals(1, emu.i("GameCanvas.unlockedLevel"));
            assertArrayEquals(new int[]{1234, 99999}, (int[]) emu.get("GameCanvas.bestScores"));
            assertFalse(emu.b("GameCanvas.adsPending"));
            // After two saves there is still one record: the second save replaced the first
            // instead of adding to it.
            RecordStore r = RecordStore.openRecordStore("RECORD", false);
            assertEquals(1, r.getNumRecords());
            r.closeRecordStore();
            return null;
        });
    }

    @Test
    public void openResourceReadsTheWholeShippedFile() throws Exception {
        for (String name : (String[]) emu.get("GameCanvas.resourceNames")) {
            // Names that have no built file under target/classes are skipped.
            File f = new File("target/classes" + name);
            if (!f.exists()) continue;
            byte[] file = Files.readAllBytes(f.toPath());
            DataInputStream in = (DataInputStream) emu.call("GameCanvas.openResource", name);
            // openResource yields the file without its first 4 bytes: a 100-byte file gives 96
            // bytes, equal to file[4] through file[99], and then read returns -1.
            byte[] got = new byte[file.length - 4];
            in.readFully(got);
            assertEquals(name + " ends", -1, in.read());
            for (int k = 0; k < got.length; k++) assertEquals(name + " byte " + k, file[k + 4], got[k]);
        }
    }

    @Test
    public void squadOrdersFollowersAndUnitsTakeTheirDamageAndHealth() throws Exception {
        emu.inGame(() -> {
            Object[] e = (Object[]) emu.get("GameCanvas.entities");
            Object leader = emu.get("Follower.leader"), enemy = e[6], follower = e[3];
            Method order = emu.cls("Follower").getDeclaredMethod("issueOrder", emu.cls("Entity"), int.class);
            order.setAccessible(true);
            emu.set("GameCanvas.tickCount", 0);
            Emu.put(enemy, "state", 1);                     // alerted: no surprise bonus
            Emu.put(enemy, "hp", 100);
            // Order 2 takes 20 hp from the alerted enemy (100 to 80); in follow mode the same
            // order takes 40 (80 to 40).
            order.invoke(leader, enemy, 2);
            assertEquals("a plain order's shot", 80, Emu.num(enemy, "hp"));
            emu.set("Follower.followMode", true);
            order.invoke(leader, enemy, 2);
            assertEquals("doubled in follow mode", 40, Emu.num(enemy, "hp"));
            Emu.put(follower, "hp", 100);
            follower.getClass().getMethod("takeDamage", emu.cls("Entity"), int.class).invoke(follower, null, 30);
            assertEquals("a blow from no one", 70, Emu.num(follower, "hp"));
            emu.set("Follower.followMode", false);
            short[] stats = (short[]) Emu.of(enemy, "stats");
            short type = stats[14];
            stats[14] = 6;                                  // the stat row of the half-health type
            // Reset and activate(false) make the enemy take its health again from the stat row
            // that stats[14] selects; row 6 gives 50.
            enemy.getClass().getMethod("reset").invoke(enemy);
            enemy.getClass().getMethod("activate", boolean.class).invoke(enemy, false);
            // The enemy's own row is restored right after activation, so only the hp value stays
            // changed.
            stats[14] = type;
            assertEquals(50, Emu.num(enemy, "hp"));
            return null;
        });
    }

    @Test
    public void spritesAndTilesDrawTheirIndexesPast127() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(0x80040);                                 // frame sizes, uncompressed
        d.writeInt(1);
        d.write(1);
        d.write(129);                                        // 129 colours, 4444: the last one red
        for (int k = 0; k < 129; k++) d.writeShort(k == 128 ? 0xFF00 : 0xF000);
        // The single pixel's colour index is 128, the red entry; a loader that read it as a signed
        // byte would see -128 and fail the check.
        d.write(128);
        d.writeShort(1);
        d.write(new byte[]{1, 1, 0});                        // 1 x 1, row offset 0
        emu.inGame(() -> {
            Image img = Image.createImage(4, 4);
            Object sprite = emu.cls("AnimatedSprite").newInstance();
            sprite.getClass().getMethod("load", DataInputStream.class).invoke(sprite, new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
            sprite.getClass().getMethod("initCache", int.class, int.class).invoke(sprite, 0, 1);
            // Draws frame 0 at (1, 1) without flipping; the read below takes that one pixel.
            sprite.getClass().getMethod("draw", Graphics.class, int.class, int.class, int.class, int.class).invoke(sprite, img.getGraphics(), 0, 1, 1, 0);
            int[] p = new int[1];
            img.getRGB(p, 0, 1, 1, 1, 1, 1);
            assertEquals(0xFFFF0000, p[0]);

            Image[] tiles = ((Image[][]) emu.get("GameCanvas.tileSetImages"))[emu.i("GameCanvas.loadedLevel")];
            byte[][] layers = (byte[][]) emu.get("GameCanvas.tileLayers");
            Image old = tiles[0];
            // The loaded level's first tile image is swapped for a plain green one large enough to
            // hold tile 200.
            tiles[0] = Image.createImage(64, 51 * 16);           // tile 200 is in it
            Graphics g = tiles[0].getGraphics();
            g.setColor(0x00FF00);
            g.fillRect(0, 0, 64, 51 * 16);
            byte l0 = layers[0][0], l1 = layers[1][0];
            // Stored as the byte -56, so drawTiles must read it unsigned to reach tile 200.
            layers[0][0] = (byte) 200;
            layers[1][0] = -1;                                   // no tile under it
            emu.call("GameCanvas.drawTiles", emu.get("GameCanvas.backGraphics"), 0, 0, 0, 0);
            // The image and both layer cells are put back before the assertion, so a failed check
            // does not leave the level altered.
            tiles[0] = old;
            layers[0][0] = l0;
            layers[1][0] = l1;
            emu.set("GameCanvas.dirty", true);
            ((Image) emu.get("GameCanvas.backBuffer")).getRGB(p, 0, 1, 8, 8, 1, 1);
            assertEquals("tile 200 drawn", 0xFF00FF00, p[0]);
            return null;
        });
    }
}
