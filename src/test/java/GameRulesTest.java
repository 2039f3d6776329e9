import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Rules that need the running game (a loaded level, RMS, the MIDlet's resources): one game for all. */
public class GameRulesTest {
    static Emu emu;

    @BeforeClass
    public static void play() throws Exception {
        emu = new Emu();
        emu.toMainMenu();
        emu.playLevel(0);
    }

    @AfterClass
    public static void stop() throws Exception { emu.stop(); }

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
            t[4] = 1; t[5] = 7; t[16] = 7; t[21] = 7; t[3] = 1; t[12] = 1;
            state(0, 0);                                  // back to play from anything: clears the message and titles
            assertEquals(0, modal());
            assertArrayEquals(new int[]{0, -1, -1, -1, 0, 0}, new int[]{t[4], t[5], t[16], t[21], t[3], t[12]});
            t[12] = 1;
            state(1, -1);                                 // the item choice keeps its picture
            assertEquals(1, t[12]);
            state(0, 0);
            return null;
        });
    }

    @Test
    public void saveGameAndLoadSaveRoundTrip() throws Exception {
        emu.inGame(() -> {
            try { RecordStore.deleteRecordStore("RECORD"); } catch (Exception none) { }
            emu.set("GameCanvas.cursorDirection", (byte) 1);
            emu.call("GameCanvas.loadSave");              // no store yet: nothing saved, no scores
            assertArrayEquals(new int[]{0, 0}, (int[]) emu.get("GameCanvas.bestScores"));
            assertEquals(1, emu.i("GameCanvas.cursorDirection"));
            emu.set("GameCanvas.bestScores", new int[]{1234, 99999});
            emu.set("GameCanvas.adsPending", false);
            emu.call("GameCanvas.saveGame");
            emu.call("GameCanvas.saveGame");              // saving again replaces the record
            emu.set("GameCanvas.cursorDirection", (byte) 0);
            emu.set("GameCanvas.bestScores", null);
            emu.set("GameCanvas.adsPending", true);
            emu.call("GameCanvas.loadSave");
            assertEquals(1, emu.i("GameCanvas.cursorDirection"));
            assertArrayEquals(new int[]{1234, 99999}, (int[]) emu.get("GameCanvas.bestScores"));
            assertFalse(emu.b("GameCanvas.adsPending"));
            RecordStore r = RecordStore.openRecordStore("RECORD", false);
            assertEquals(1, r.getNumRecords());
            r.closeRecordStore();
            return null;
        });
    }

    @Test
    public void openResourceReadsTheWholeShippedFile() throws Exception {
        for (String name : (String[]) emu.get("GameCanvas.resourceNames")) {
            File f = new File("target/classes" + name);
            if (!f.exists()) continue;
            byte[] file = Files.readAllBytes(f.toPath());
            DataInputStream in = (DataInputStream) emu.call("GameCanvas.openResource", name);
            byte[] got = new byte[file.length - 4];
            in.readFully(got);
            assertEquals(name + " ends", -1, in.read());
            for (int k = 0; k < got.length; k++) assertEquals(name + " byte " + k, file[k + 4], got[k]);
        }
    }
}
