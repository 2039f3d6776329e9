/*
 * Drives the shipped game end to end through the Emu helper: each test starts the MIDlet, reaches
 * a screen with key presses, then checks the game's static fields, read by name, and samples
 * screen pixels. The helpers wrap the common moves. play waits until no modal is up before each
 * key, and pressUntil retries a key until a condition holds. cursorTo and hurt change state inside
 * the game as set-up, so the behaviour that follows still runs through the game's own code.
 * Progress stored in record stores is what lets progressSurvivesARestart see a won level after
 * toMainMenu starts a fresh game.
 */
import static org.junit.Assert.*;

import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** One test per job the game offers: the MIDlet in MicroEmulator on the shipped data, driven with keys. */
public class JobsTest {
    /**
     * Key constants taken from Emu so the tests can name them briefly; digit keys and '*' are
     * passed as plain characters instead.
     */
    static final int UP = Emu.UP, DOWN = Emu.DOWN, LEFT = Emu.LEFT, RIGHT = Emu.RIGHT, FIRE = Emu.FIRE, SOFT_L = Emu.SOFT_L;
    /**
     * A new Emu for each test; moreGamesPagesLinkAndBack replaces it with one built from a
     * descriptor file, and stop() then ends whichever instance the field holds.
     */
    Emu emu = new Emu();

    /**
     * Runs after every test, passed or failed, so a failing test still shuts its emulator down.
     */
    @After
    public void stop() throws Exception { emu.stop(); }

    /**
     * The tests rely on level 0's layout: slots 2 to 4 hold the squad (lostSquadFailsTheLevel
     * kills exactly these) and slots 5 and 6 hold enemies.
     */
    Object entity(int k) throws Exception { return ((Object[]) emu.get("GameCanvas.entities"))[k]; }

    /**
     * Cloned so a value read before a key press is not changed by the game writing the live array
     * afterwards.
     */
    int[] ammo() throws Exception { return ((int[]) emu.get("Follower.ammo")).clone(); }

    int n(String path) throws Exception { return emu.i(path); }

    /** Puts the cursor on a map point (the set-up; the order that follows goes through the game's keys). */
    void cursorTo(int x, int y) throws Exception {
        // The cursor object is fetched first so the lambda writes to a fixed reference; the short
        // sleep gives the game a frame to act on the new position.
        final Object c = emu.get("Follower.cursor");
        emu.inGame(() -> { Emu.put(c, "posX", (short) x); Emu.put(c, "posY", (short) y); return null; });
        Thread.sleep(150);
    }

    /** who.takeDamage(by, 255): a set-up blow, through the game's own damage rules. */
    void hurt(Object who, Object by) throws Exception {
        // takeDamage is looked up by reflection with the Entity class resolved through the
        // emulator, and 255 is passed as the amount, enough to kill in the tests that use it.
        emu.inGame(() -> who.getClass().getMethod("takeDamage", emu.cls("Entity"), int.class).invoke(who, by, 255));
    }

    boolean waitWon() throws Exception {
        // A win is modalState 5 with stageState 1; lostSquadFailsTheLevel checks the same
        // modalState with stageState -1 for a loss.
        return emu.waitFor(10000, () -> n("GameCanvas.modalState") == 5 && n("GameCanvas.stageState") == 1);
    }

    /** Text line of the loaded front-end table, decoded as the data's font codes. */
    String text(int line) throws Exception {
        byte[] t = (byte[]) emu.get("GameCanvas.textDataAlt");
        StringBuilder b = new StringBuilder();
        // Decodes codes 0-25 as A-Z, 26-35 as digits and 36-51 as the punctuation string, with any
        // other code a space; reading stops at the -1 end mark. For example code 21 gives 'V' and
        // code 27 gives '1'.
        for (int j = ((short[]) emu.get("GameCanvas.textOffsetsAlt"))[line]; t[j] != -1; j++)
            b.append(t[j] < 26 ? (char) ('A' + t[j]) : t[j] < 36 ? (char) ('0' + t[j] - 26) : t[j] < 52 ? "!,-:'()/+%\";=.*#".charAt(t[j] - 36) : ' ');
        return b.toString();
    }

    /** Keys in play, each once the world takes input again (no message box or cut-scene up). */
    void play(int... keys) throws Exception {
        for (int k : keys) {
            // Waits at most 5 seconds per key; if modalState never returns to 0 the key is sent
            // anyway and the test's assertions catch it.
            emu.waitFor(5000, () -> n("GameCanvas.modalState") == 0);
            emu.keys(k);
        }
    }

    /** Presses key in play until cond holds (input is ignored while the leader throws or a message is up). */
    boolean pressUntil(int key, java.util.concurrent.Callable<Boolean> cond) throws Exception {
        // At most five presses; the result is a fresh cond call, so a condition that already holds
        // costs no key press.
        for (int k = 0; k < 5 && !cond.call(); k++) play(key);
        return cond.call();
    }

    int colours(int x, int y, int w, int h) {
        // Number of distinct ARGB values in the rectangle: 1 means a flat fill, and more means
        // something was drawn there.
        return (int) Arrays.stream(emu.area(x, y, w, h)).distinct().count();
    }

    @Test
    public void startShowsIntroLoadsDataThenTitleAndMainMenu() throws Exception {
        emu.start();
        // The game comes up in screenMode 8, and introStep reaching 21 is taken as the loading
        // picture being on screen.
        assertEquals(8, n("GameCanvas.screenMode"));
        assertTrue("loading picture " + n("GameCanvas.introStep"), emu.waitFor(10000, () -> n("GameCanvas.introStep") >= 21));
        Thread.sleep(200);
        // The top-left corner must be black while the LOADING area holds more than one colour.
        assertEquals(0xff000000, emu.pixel(2, 2));
        assertTrue("LOADING drawn", colours(18, 86, 140, 20) > 1);
        assertTrue("title", emu.waitPage(3, 0));
        assertEquals("levels read", 2, n("GameCanvas.levelCount"));
        // More than eight Player objects means the music resources were read.
        assertTrue("music read", ((Object[]) emu.get("GameCanvas.players")).length > 8);
        assertNotNull("fonts read", emu.get("GameCanvas.fonts"));
        Thread.sleep(200);
        assertTrue("title drawn", colours(0, 0, 176, 208) > 4);
        emu.keys(FIRE);
        assertTrue("main menu", emu.waitPage(1, 3));
    }

    @Test
    public void mainMenuMovesTogglesMusicShowsTheVersionAndExits() throws Exception {
        emu.toMainMenu();
        emu.keys(DOWN);
        // One DOWN from the first item puts the highlight on index 1.
        assertEquals(1, n("GameCanvas.highlightIndex"));
        boolean music = emu.b("GameCanvas.musicOn");
        // choose(3, 0) picks the item that flips musicOn, as the next assertion checks.
        emu.choose(3, 0);
        assertEquals(!music, emu.b("GameCanvas.musicOn"));
        emu.choose(0, 6);
        assertTrue("about", emu.waitPage(1, 6));
        assertEquals("VERSION 1.0.0", text(20));
        emu.keys(SOFT_L);
        assertTrue(emu.waitPage(1, 3));
        emu.keys(UP);
        // UP from the first item wraps to the last.
        assertEquals("wraps to the last", emu.items().length - 1, n("GameCanvas.highlightIndex"));
        emu.choose(1, 7);
        assertTrue("exits", emu.waitFor(3000, () -> !emu.running()));
        // On exit the game has written a record store named RECORD, listed through the emulator's
        // record store manager.
        assertTrue("progress saved on exit", Arrays.asList(emu.common.getRecordStoreManager().listRecordStores()).contains("RECORD"));
    }

    @Test
    public void levelSelectListsTheUnlockedLevelsAndStartsOne() throws Exception {
        emu.toMainMenu();
        emu.choose(1, 1);
        assertTrue(emu.waitPage(1, 7));
        emu.keys(DOWN);
        // With only level 0 open, DOWN has nowhere to go and the index stays 0.
        assertEquals("one level open", 0, n("GameCanvas.highlightIndex"));
        // The second list row's pixels are kept so the next check can see that row drawn once
        // level 2 opens.
        int[] row2 = emu.area(0, 86, 176, 14);
        emu.keys(SOFT_L);
        assertTrue(emu.waitPage(1, 3));
        // unlockedLevel is the highest open level index, so 1 makes two entries selectable.
        emu.set("GameCanvas.unlockedLevel", (byte) 1);       // level 2 open
        emu.choose(1, 1);
        emu.keys(DOWN);
        assertEquals(1, n("GameCanvas.highlightIndex"));
        assertFalse("the second row is listed", Arrays.equals(row2, emu.area(0, 86, 176, 14)));
        emu.keys(FIRE);
        // screenMode 0 together with levelReady 1 marks a level in play; 15 seconds covers
        // loading.
        assertTrue(emu.waitFor(15000, () -> n("GameCanvas.screenMode") == 0 && n("GameCanvas.levelReady") == 1));
        // Map width 16 and a chain of 3 tell level 2's data apart from level 0's.
        assertEquals("level 2's map", 16, n("GameCanvas.mapWidth"));
        assertEquals(3, n("Follower.chainLength"));
    }

    @Test
    public void cursorMovesCameraScrollsAndTheSquadWalksThroughTheCells() throws Exception {
        emu.toMainMenu();
        emu.playLevel(0);
        Object cursor = emu.get("Follower.cursor"), leader = emu.get("Follower.leader");
        int cx = Emu.num(cursor, "posX"), cy = Emu.num(cursor, "posY"), camX = n("GameCanvas.cameraX"), camY = n("GameCanvas.cameraY");
        emu.hold(RIGHT, 1000);
        // About a second of RIGHT moves the cursor more than 50 px.
        assertTrue(Emu.num(cursor, "posX") > cx + 50);
        assertTrue("camera scrolls right", n("GameCanvas.cameraX") > camX);
        emu.hold(UP, 1500);
        assertTrue(Emu.num(cursor, "posY") < cy - 80);
        assertTrue("camera scrolls up", n("GameCanvas.cameraY") < camY);
        int tx = Emu.num(cursor, "posX"), ty = Emu.num(cursor, "posY");  // now in the hall, past a door
        play(FIRE);
        // The leader must end within 16 px of the target on both axes.
        assertTrue("the leader walks there", emu.waitFor(10000, () -> Math.abs(Emu.num(leader, "posX") - tx) < 16 && Math.abs(Emu.num(leader, "posY") - ty) < 16));
        for (int k = 3; k <= 4; k++) {
            Object f = entity(k);
            // Followers trail the leader, so they get a looser 50 px box.
            assertTrue("follower " + k + " follows", emu.waitFor(5000, () -> Math.abs(Emu.num(f, "posX") - tx) < 50 && Math.abs(Emu.num(f, "posY") - ty) < 50));
        }
    }

    @Test
    public void enemiesPatrolNoticeAttackAndDie() throws Exception {
        emu.toMainMenu();
        emu.playLevel(0);
        Object patrol = entity(5);
        int px = Emu.num(patrol, "posX");
        // The patrol moves on its own within 3 seconds, with no key pressed.
        assertTrue("patrols", emu.waitFor(3000, () -> Emu.num(patrol, "posX") != px));
        cursorTo(200, 110);
        play(FIRE);                                      // into its hall
        assertTrue("notices", emu.waitFor(8000, () -> Emu.num(patrol, "state") != 0));
        // The squad's three hp values summing below 300 is taken as the patrol having hit someone.
        assertTrue("attacks", emu.waitFor(8000, () -> Emu.num(entity(2), "hp") + Emu.num(entity(3), "hp") + Emu.num(entity(4), "hp") < 300));
        // Up to six rounds, each re-aiming 12 px above the patrol's current position, because it
        // keeps moving between shots.
        for (int k = 0; k < 6 && Emu.num(patrol, "hp") > 0; k++) {
            cursorTo(Emu.num(patrol, "posX"), Emu.num(patrol, "posY") - 12);
            play(FIRE);                                  // fire on it: the squad shoots
        }
        assertTrue("shot down", Emu.num(patrol, "hp") <= 0);
        assertTrue("dies", emu.waitFor(3000, () -> Emu.num(patrol, "status") == 1));
        // levelStats[2] is the kill count, the same slot updateScore scores per kill in RulesTest.
        assertEquals("counted", 1, ((int[]) emu.get("GameCanvas.levelStats"))[2]);
    }

    @Test
    public void grenadesWhileAmmoLastsPickupAimFollowAndHud() throws Exception {
        emu.toMainMenu();
        emu.playLevel(0);
        // The game starts with 0 in the first slot and 2 in the second, so '9' has nothing to
        // throw.
        assertArrayEquals(new int[]{0, 2}, ammo());
        play('9');
        assertArrayEquals("no grenade left", new int[]{0, 2}, ammo());
        cursorTo(136, 190);                                  // the crate
        play(FIRE);
        // Picking up the crate sets the first slot to 3.
        assertTrue("picked up", emu.waitFor(8000, () -> ammo()[0] == 3));
        // Message 65 may sit in timer slot 21 or at the front of messageIds, depending on when the
        // check runs, so either counts.
        assertTrue("its message", emu.waitFor(2000, () -> ((int[]) emu.get("GameCanvas.timers"))[21] == 65 || ((short[]) emu.get("GameCanvas.messageIds"))[0] == 65));
        // '*' switches mode to 2 and back to 0; pressUntil retries because input is dropped while
        // the leader throws or a message is up.
        assertTrue("aim", pressUntil('*', () -> n("Follower.mode") == 2));
        assertTrue(pressUntil('*', () -> n("Follower.mode") == 0));
        assertTrue("follow", pressUntil('3', () -> emu.b("Follower.followMode")));
        assertTrue(pressUntil('3', () -> !emu.b("Follower.followMode")));
        cursorTo(40, 290);                                   // away from the squad
        play('9');
        // One throw takes the first slot from 3 to 2.
        assertEquals(2, ammo()[0]);
        Thread.sleep(200);
        // The HUD corner's pixels are kept so a change in the second slot can be seen on screen.
        int[] hud = emu.area(96, 184, 80, 24);
        assertTrue(pressUntil('7', () -> ammo()[1] == 1));
        Thread.sleep(200);
        assertFalse("HUD shows it", Arrays.equals(hud, emu.area(96, 184, 80, 24)));
        assertTrue(pressUntil('7', () -> ammo()[1] == 0));
        // With the second slot empty, '7' changes nothing, which leaves {2, 0}.
        play('7');
        assertArrayEquals(new int[]{2, 0}, ammo());
    }

    @Test
    public void wonLevelsScoreUnlockReturnAndCompleteTheGame() throws Exception {
        emu.toMainMenu();
        emu.playLevel(0);
        // Killing both enemies is what completes level 0's objectives.
        hurt(entity(5), emu.get("Follower.leader"));         // the objectives' enemies down
        hurt(entity(6), emu.get("Follower.leader"));
        assertTrue("won", waitWon());
        // levelStats[9] holds the score that updateScore computes.
        int score = ((int[]) emu.get("GameCanvas.levelStats"))[9];
        assertTrue(score > 0);
        assertEquals("best score", score, ((int[]) emu.get("GameCanvas.bestScores"))[0]);
        assertEquals("next level open", 1, n("GameCanvas.unlockedLevel"));
        assertTrue("mission complete", emu.waitPage(2, 3));
        emu.keys(FIRE);
        assertTrue("level complete", emu.waitPage(1, 8));
        emu.keys(FIRE);
        assertTrue("new best score", emu.waitPage(1, 9));
        emu.keys(FIRE);
        assertTrue("level select", emu.waitPage(1, 7));
        // Level select opens with the newly unlocked level highlighted.
        assertEquals("next level chosen", 1, n("GameCanvas.highlightIndex"));
        emu.keys(FIRE);
        assertTrue(emu.waitFor(15000, () -> n("GameCanvas.screenMode") == 0 && n("GameCanvas.levelReady") == 1));
        hurt(entity(4), emu.get("Follower.leader"));         // the last level's target
        assertTrue(waitWon());
        assertTrue(emu.waitPage(2, 3));
        emu.keys(FIRE);
        assertTrue(emu.waitPage(1, 8));
        // Two presses pass the pages after the level-complete page, ending on the game-completed
        // page.
        emu.keys(FIRE, FIRE);
        assertTrue("game completed", emu.waitPage(1, 10));
    }

    @Test
    public void lostSquadFailsTheLevel() throws Exception {
        emu.toMainMenu();
        emu.playLevel(0);
        // Each squad member takes 255 damage from the enemy in slot 5.
        for (int k = 2; k <= 4; k++) hurt(entity(k), entity(5));
        assertTrue("lost", emu.waitFor(5000, () -> n("GameCanvas.modalState") == 5 && n("GameCanvas.stageState") == -1));
        assertTrue("mission failed", emu.waitPage(2, 2));
        emu.keys(FIRE);
        assertTrue("front end", emu.waitPage(1, 3));
        // A loss leaves both the best score and unlockedLevel at zero.
        assertEquals(0, ((int[]) emu.get("GameCanvas.bestScores"))[0]);
        assertEquals(0, n("GameCanvas.unlockedLevel"));
    }

    @Test
    public void pauseResumeInterruptionAndLeave() throws Exception {
        emu.toMainMenu();
        emu.playLevel(0);
        emu.keys(SOFT_L);
        assertTrue("pause page", emu.waitPage(2, 4));
        // While paused, frameCounter must not move over 300 ms.
        int frames = n("GameCanvas.frameCounter");
        Thread.sleep(300);
        assertEquals("world held", frames, n("GameCanvas.frameCounter"));
        emu.keys(FIRE);
        // FIRE on the pause page resumes at once, with screenMode back to 0.
        assertEquals("resumed", 0, n("GameCanvas.screenMode"));
        assertTrue(emu.waitFor(1000, () -> n("GameCanvas.frameCounter") > frames));
        Display d = emu.display().getDisplay();
        // The canvas is kept so it can be made current again after the interruption.
        Displayable canvas = emu.display().getCurrent();
        emu.inGame(() -> { d.setCurrent(new Form("call")); return null; });   // hideNotify
        assertTrue("interruption pauses", emu.waitPage(2, 4));
        Thread.sleep(300);
        // tickCount must advance by more than 3 once the canvas is back.
        int ticks = n("GameCanvas.tickCount");
        emu.inGame(() -> { d.setCurrent(canvas); return null; });              // showNotify
        assertTrue("goes on", emu.waitFor(2000, () -> n("GameCanvas.tickCount") > ticks + 3));
        // DOWN, DOWN, FIRE on the pause page picks its leave item, the same sequence
        // musicPlaysWhileMusicIsOn uses after SOFT_L.
        emu.keys(DOWN, DOWN, FIRE);                                             // leave the level
        assertTrue("front end", emu.waitPage(1, 3));
    }

    @Test
    public void progressSurvivesARestart() throws Exception {
        emu.toMainMenu();
        emu.playLevel(0);
        hurt(entity(5), emu.get("Follower.leader"));
        hurt(entity(6), emu.get("Follower.leader"));
        assertTrue(waitWon());
        int best = ((int[]) emu.get("GameCanvas.bestScores"))[0];
        emu.toMainMenu();                                     // restart: fresh game, same record stores
        assertEquals(1, n("GameCanvas.unlockedLevel"));
        assertEquals(best, ((int[]) emu.get("GameCanvas.bestScores"))[0]);
        emu.choose(1, 1);
        emu.keys(DOWN);
        // One DOWN reaching index 1 proves the restored unlockedLevel opens level 2's row.
        assertEquals("level 2 listed", 1, n("GameCanvas.highlightIndex"));
    }

    @Test
    public void cheatKeySequences() throws Exception {
        emu.toMainMenu();
        emu.playLevel(0);
        // Each digit run below is one of the game's key combos; RulesTest covers how they match.
        play('2', '2', '4', '7', '7', '6');
        // The grenade combo sets both slots to 4.
        assertArrayEquals("grenades", new int[]{4, 4}, ammo());
        play('2', '2', '8', '8', '4');
        // With two levels, index 1 is the last one, so 1 means every level is open.
        assertEquals("all levels open", 1, n("GameCanvas.unlockedLevel"));
        play('6', '4', '2', '8', '8', '4', '6');
        assertTrue("level won", waitWon());
    }

    @Test
    public void moreGamesPagesLinkAndBack() throws Exception {
        String jad = "target/ads.jad";
        try (FileWriter w = new FileWriter(jad)) {
            // The descriptor is the jar manifest plus a URL-BRAR line; that URL is what FIRE on
            // the first ads page requests later.
            w.write(new String(Files.readAllBytes(Paths.get("target/classes/META-INF/MANIFEST.MF"))).trim() + "\nURL-BRAR: http://example.com/more\n");
        }
        // A new emulator reading this descriptor; the replaced one is no longer used.
        emu = new Emu(jad);
        emu.toMainMenu();
        emu.choose(1, 9);
        // screenMode 9 with a loaded adBanner is the more-games screen.
        assertTrue("ads", emu.waitFor(2000, () -> n("GameCanvas.screenMode") == 9 && emu.get("GameCanvas.adBanner") != null));
        emu.keys(RIGHT);
        assertTrue(emu.waitFor(2000, () -> n("GameCanvas.adIndex") == 1));
        emu.keys(FIRE);
        // FIRE on page 1 requests nothing, so emu.url stays null.
        assertNull("no link on this page", emu.url);
        emu.keys(LEFT);
        assertTrue(emu.waitFor(2000, () -> n("GameCanvas.adIndex") == 0));
        emu.keys(SOFT_L, DOWN, FIRE);                         // the small menu: back
        assertTrue(emu.waitPage(1, 3));
        emu.keys(FIRE);                                       // MORE GAMES is still chosen
        assertTrue(emu.waitFor(2000, () -> n("GameCanvas.screenMode") == 9));
        emu.keys(FIRE);
        // FIRE on page 0 requests the descriptor's URL, after which the MIDlet leaves.
        assertEquals("http://example.com/more", emu.url);
        assertTrue("leaves for the link", emu.waitFor(3000, () -> !emu.running()));
    }

    /**
     * The current track's index is returned only when its Player is STARTED; a chosen but stopped
     * track counts as silence and gives -1.
     */
    int playing() throws Exception {
        int s = n("GameCanvas.currentTrack");
        return s >= 0 && ((Player[]) emu.get("GameCanvas.players"))[s].getState() == Player.STARTED ? s : -1;
    }

    @Test
    public void musicPlaysWhileMusicIsOn() throws Exception {
        emu.toMainMenu();
        // Music is off when the game first starts.
        assertEquals("off at first", -1, playing());
        emu.choose(3, 0);
        // Turning music on in the menu plays track 6.
        assertEquals("menu music", 6, playing());
        emu.keys(FIRE);
        // FIRE on the same item turns it off again.
        assertEquals(-1, playing());
        emu.keys(FIRE);
        emu.keys(UP);
        emu.choose(1, 1);
        emu.keys(FIRE);
        assertTrue(emu.waitFor(15000, () -> n("GameCanvas.screenMode") == 0 && n("GameCanvas.levelReady") == 1));
        // Nothing plays during a level, even with music on.
        assertEquals("not in play", -1, playing());
        emu.keys(SOFT_L, DOWN, DOWN, FIRE);
        assertTrue(emu.waitPage(1, 3));
        // Leaving the level through the pause page starts the menu track again.
        assertEquals("back in the menu", 6, playing());
    }
}
