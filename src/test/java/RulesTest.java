/*
 * Checks GameCanvas's rules by calling its static methods directly, with no emulator, after
 * setting the static fields they read by hand. map() lays out an empty tile grid, graph() builds a
 * small navigation graph and runs the route search over it, and press, release and menuKey feed
 * key flags the way the key handlers would. The state lives in static fields on GameCanvas, so
 * each test sets every field it depends on before calling in, and resourceCache is reset after
 * use. The expected values are exact numbers worked out from these small fixtures.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the jobs rest on, on GameCanvas's pure code (no emulator: these parts need no MIDP host). */
public class RulesTest {
    /**
     * Each int is cut to a byte, so unsigned values such as 0xFF can be written directly.
     */
    static DataInputStream in(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int k = 0; k < b.length; k++) b[k] = (byte) bytes[k];
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    /** An open map of w x h tiles of 16 px. */
    static void map(int w, int h) {
        GameCanvas.mapWidth = w;
        GameCanvas.mapHeight = h;
        GameCanvas.tileSize = 16;
        GameCanvas.tileShift = 4;
        // A zeroed mapData leaves every tile open; tileShift 4 matches the 16 px tiles.
        GameCanvas.mapData = new byte[w * h];
    }

    /** directionCode of a vector at deg degrees clockwise from up (y grows downwards). */
    static int dir(int n, int deg) {
        double a = Math.toRadians(deg);
        // x is sin and y is -cos, scaled by 1000 and rounded, so 0 deg gives (0, -1000), straight
        // up, and 90 deg gives (1000, 0), right.
        return GameCanvas.directionCode(n, (int) Math.round(1000 * Math.sin(a)), (int) Math.round(-1000 * Math.cos(a)));
    }

    @Test
    public void directionCodeGivesTheSectorOfTheVector() {
        // 8 directions as Entity.dirX/dirY (0 up, 2 right, 4 down, 6 left), 45 degrees each around its axis
        for (int d = 0; d < 8; d++)
            for (int off = -20; off <= 20; off += 10) assertEquals(d * 45 + off + " deg", d, dir(8, d * 45 + off));
        // 12 directions of a mount, 30 degrees each: 0 up, 3 right, 6 down, 9 left
        for (int d = 0; d < 12; d++)
            for (int off = -10; off <= 10; off += 10) assertEquals(d * 30 + off + " deg of 12", d, dir(12, d * 30 + off));
    }

    @Test
    public void approxDistanceStaysWithinItsErrorBound() {
        // max + 3/8 min: between 0.97 and 1.07 of the true length, sign and order free
        for (int x = -300; x <= 300; x += 7)
            for (int y = -300; y <= 300; y += 11) {
                double d = Math.sqrt(x * x + y * y);
                int a = GameCanvas.approxDistance(x, y);
                // The slack of -1 and +2 absorbs integer rounding at short lengths. Worked case of
                // the formula: at (300, 300) max + 3/8 min is 300 + 112 = 412 against 424.3, a
                // ratio of 0.971, near the low end of the bound.
                assertTrue(x + "," + y + " -> " + a, a >= 0.97 * d - 1 && a <= 1.07 * d + 2);
                // Swapping the arguments must not change the result.
                assertEquals(a, GameCanvas.approxDistance(y, x));
            }
        // Along an axis the estimate is exact.
        assertEquals(100, GameCanvas.approxDistance(0, -100));
    }

    @Test
    public void castLineStopsInTheFirstBlockingTile() {
        map(10, 10);
        // Tile value 16 is the wall bit that the mask must include for the line to stop.
        for (int r = 0; r < 10; r++) GameCanvas.mapData[r * 10 + 5] = 16; // a wall in column 5 (x 80..95)
        int[] hit = new int[2];
        // Mask 55 is 32+16+4+2+1, which contains the wall's bit 16.
        assertTrue(GameCanvas.castLine(8, 40, 150, 60, 6, 55, hit));
        assertTrue("the last free point, one step (8 px) before the wall: " + hit[0], hit[0] < 80 && hit[0] >= 71);
        // The hit's y must lie on the segment from (8, 40) to (150, 60), whose slope is 20/142, to
        // within 1 px.
        assertEquals(40 + (hit[0] - 8) * 20 / 142, hit[1], 1); // on the line
        // Mask 7 is 4+2+1, so bit 16 is not tested and the wall is passed.
        assertFalse(GameCanvas.castLine(8, 40, 150, 60, 6, 7, hit)); // a mask without the wall's bits sees through
        assertArrayEquals(new int[]{150, 60}, hit);           // no hit: the end point
        // A 10-row map is 160 px tall, so a line down to y 200 leaves it and stops.
        assertTrue(GameCanvas.castLine(8, 40, 8, 200, 6, 55, hit)); // off the map blocks
    }

    @Test
    public void containsPointAndRectsOverlapCountTheEdges() {
        // The rectangle is {x1, y1, x2, y2} with inclusive edges, so the points (10, 40) and (30,
        // 20) on its border count.
        short[] r = {10, 20, 30, 40};
        assertTrue(GameCanvas.containsPoint(r, 10, 40));
        assertTrue(GameCanvas.containsPoint(r, 30, 20));
        assertFalse(GameCanvas.containsPoint(r, 9, 30));
        assertFalse(GameCanvas.containsPoint(r, 20, 41));
        // Sharing only the corner (30, 40) still counts as overlap.
        assertTrue(GameCanvas.rectsOverlap(r, new short[]{30, 40, 50, 60}));  // corners touch
        assertTrue(GameCanvas.rectsOverlap(r, new short[]{0, 0, 100, 100}));  // contains
        assertFalse(GameCanvas.rectsOverlap(r, new short[]{31, 0, 50, 100}));
        assertFalse(GameCanvas.rectsOverlap(r, new short[]{0, 41, 100, 50}));
    }

    @Test
    public void getTileAndMarkAreaWorkOnTheTilesUnderPixels() {
        map(4, 3);
        // Index 5 is tile (1, 1) in a 4-wide map.
        GameCanvas.mapData[5] = 3;
        GameCanvas.markArea(16, 16, 47, 31, 8, false);       // pixels -> tiles (1..2, 1): bit 8 set
        // Tile (1, 1) becomes 3 | 8 = 11; with false the coordinates are tile numbers and 255
        // keeps every bit.
        assertEquals(11, GameCanvas.getTile(1, 1, false, 255));
        // With true the coordinates are pixels: (40, 20) falls on tile (2, 1), and mask 8 keeps
        // only the marked bit.
        assertEquals(8, GameCanvas.getTile(40, 20, true, 8));
        assertEquals(0, GameCanvas.getTile(0, 1, false, 255));
        assertEquals(0, GameCanvas.getTile(3, 1, false, 255));
        // Any point outside the map reads as 7.
        assertEquals(7, GameCanvas.getTile(-1, 0, false, 255)); // outside the map: blocked
        assertEquals(7, GameCanvas.getTile(64, 0, true, 255));
        GameCanvas.markArea(-40, -40, 20, 20, 4, false);     // clipped to the map, no wrap into other rows
        // Tiles (0..1, 0..1) are marked, that is indices 0, 1, 4 and 5, with tile 5 becoming 11 |
        // 4 = 15.
        assertArrayEquals(new byte[]{4, 4, 0, 0, 4, 15, 8, 0, 0, 0, 0, 0}, GameCanvas.mapData);
        GameCanvas.markArea(0, 0, 63, 47, 12, true);         // clears only those bits
        // Clearing mask 12 turns 15 into 3, and 8 and 4 into 0.
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0}, GameCanvas.mapData);
    }

    /** Cells 0-1-2-3 in a row (overlapping at the doors), edge 3 joins 1 and 3; cell 4 is cut off. */
    static void graph() throws Exception {
        // 20 x 4 tiles is 320 x 64 px; the cell rectangles are {x1, y1, x2, y2} in pixels, and
        // neighbouring cells overlap by 16 px.
        map(20, 4);
        GameCanvas.navCells = new short[][]{{0, 0, 95, 63}, {80, 0, 175, 63}, {160, 0, 255, 63}, {240, 0, 319, 63}, {300, 50, 319, 63}};
        GameCanvas.edgeCellA = new byte[]{0, 1, 2, 1};
        GameCanvas.edgeCellB = new byte[]{1, 2, 3, 3};
        GameCanvas.edgeX = new short[]{88, 168, 248, 200};
        GameCanvas.edgeY = new short[]{32, 32, 32, 60};
        GameCanvas.cellEdges = new byte[][]{{0}, {0, 1, 3}, {1, 2}, {2, 3}, {}};
        GameCanvas.cellEdgeCounts = new byte[]{1, 3, 2, 2, 0};
        int n = 5; // as initLevel: every cell queued once
        GameCanvas.routeFirstEdge = new byte[n][n];
        GameCanvas.routeHops = new byte[n][n];
        GameCanvas.searchQueue = new byte[n];
        GameCanvas.visited = new boolean[n];
        GameCanvas.routeQueue = new byte[]{0, 1, 2, 3, 4};
        GameCanvas.routeQueued = new boolean[]{true, true, true, true, true};
        GameCanvas.routeTail = n;
        GameCanvas.routeHead = 0;
        // computeRoutes is private, so it is called through reflection.
        Method m = GameCanvas.class.getDeclaredMethod("computeRoutes");
        m.setAccessible(true);
        m.invoke(null);
        assertEquals("one source per call", 1, GameCanvas.routeHead);
        while (GameCanvas.routeHead < GameCanvas.routeTail) m.invoke(null);
    }

    @Test
    public void computeRoutesFindsTheShortestRoutes() throws Exception {
        graph();
        byte[][] hops = GameCanvas.routeHops, first = GameCanvas.routeFirstEdge;
        // Hops count edges, and 127 marks no route. Cell 0 reaches cell 3 in 2 hops, edges 0 then
        // 3, instead of 3 through cell 2.
        int[][] want = {{0, 1, 2, 2, 127}, {1, 0, 1, 1, 127}, {2, 1, 0, 1, 127}, {2, 1, 1, 0, 127}, {127, 127, 127, 127, 0}};
        for (int a = 0; a < 5; a++)
            for (int b = 0; b < 5; b++) assertEquals(a + "->" + b, want[a][b], hops[a][b]);
        assertEquals(0, first[0][3]);   // 0 -> 3 leaves by edge 0, then edge 3
        assertEquals(3, first[3][0]);   // 3 -> 0 leaves by edge 3 (not 2-1-0)
        assertEquals(1, first[1][2]);
        // With no route there is no first edge, which is -1.
        assertEquals(-1, first[0][4]);
    }

    @Test
    public void getPathDirAndCellsAtSteerThroughTheCells() throws Exception {
        graph();
        // cellsAt returns two slots, with -1 for an unused one; x 90 lies in the 80..95 overlap of
        // cells 0 and 1.
        assertArrayEquals(new byte[]{0, -1}, GameCanvas.cellsAt(40, 30, null).clone());
        assertArrayEquals(new byte[]{0, 1}, GameCanvas.cellsAt(90, 30, null).clone());    // in a door: both
        assertArrayEquals(new byte[]{0, 1}, GameCanvas.cellsAt(90, 30, new byte[]{0, -1}).clone());
        assertArrayEquals(new byte[]{1, -1}, GameCanvas.cellsAt(120, 30, new byte[]{0, 1}).clone());
        assertArrayEquals(new byte[]{0, -1}, GameCanvas.cellsAt(40, 30, new byte[]{0, 1}).clone());
        assertArrayEquals(new byte[]{1, -1}, GameCanvas.cellsAt(120, 30, new byte[]{0, -1}).clone()); // walked on

        Entity e = new Entity();
        // The walker stands on tile (2, 1) in cell 0.
        e.posX = 40;
        e.posY = 24;
        e.routeNodes = new byte[]{0, -1};
        byte[] far = GameCanvas.cellsAt(200, 20, null).clone();
        // Code 2 is right, toward the door at (88, 32).
        assertEquals("towards the door of the first edge", 2, GameCanvas.getPathDir(e, 200, 20, far));
        // The target lies straight below in the same cell, so code 4, down.
        assertEquals("same cell: straight at the target", 4, GameCanvas.getPathDir(e, 40, 60, new byte[]{0, -1}));
        // Cell 4 has no edges, so no route and -1.
        assertEquals("no route", -1, GameCanvas.getPathDir(e, 310, 60, new byte[]{4, -1}));
        // Index 23 is tile (3, 1), directly right of the walker's tile (2, 1).
        GameCanvas.mapData[1 * 20 + 3] = 2;                  // a wall right of the walker
        int d = GameCanvas.getPathDir(e, 200, 20, far);
        // 1 and 3 are the diagonals up-right and down-right, which step around the wall.
        assertTrue("around the wall, not away: " + d, d == 1 || d == 3);
        // The tile the chosen direction steps onto must be open under mask 31.
        assertTrue(GameCanvas.getTile(2 + Entity.dirX[d], 1 + Entity.dirY[d], false, 31) <= 1);
        // (56, 24) lies on tile (3, 1), the wall just placed.
        assertEquals("target on a wall", -1, GameCanvas.getPathDir(e, 56, 24, far));
    }

    static void press(int key) { GameCanvas.pressedKeys |= GameCanvas.keyToFlag(key); }   // = keyPressed

    static void release(int key) { GameCanvas.releasedKeys |= GameCanvas.keyToFlag(key); } // = keyReleased

    @Test
    public void keyLatchHoldsTapsAndConsumes() {
        // Negative codes are the emulator's arrow, fire and soft keys; 35 is '#', 42 is '*', and
        // 48 to 57 are '0' to '9'.
        int[] keys = {-1, -2, -3, -4, -5, -6, -7, 35, 42, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57};
        int all = 0;
        for (int k : keys) {
            int f = GameCanvas.keyToFlag(k);
            assertEquals("one bit per key", 1, Integer.bitCount(f));
            assertEquals("distinct", 0, all & f);
            all |= f;
        }
        // An unmapped key gives no flag.
        assertEquals(0, GameCanvas.keyToFlag(99));
        // the arrows and their digits share the masks the game reads
        assertEquals(65, GameCanvas.keyToFlag(-1) | GameCanvas.keyToFlag('2'));
        // Worked from the later checks: DOWN is flag 2, so '8' is 4096; likewise UP is 1 and '2'
        // is 64, RIGHT is 8 and '6' is 1024.
        assertEquals(4098, GameCanvas.keyToFlag(-2) | GameCanvas.keyToFlag('8'));
        assertEquals(260, GameCanvas.keyToFlag(-3) | GameCanvas.keyToFlag('4'));
        assertEquals(1032, GameCanvas.keyToFlag(-4) | GameCanvas.keyToFlag('6'));
        // FIRE is 262144 and '5' is 512, so the fire mask 262656 covers both.
        assertEquals(262656, GameCanvas.keyToFlag(-5) | GameCanvas.keyToFlag('5'));

        // The latches are reset so flags left by other tests don't leak in.
        GameCanvas.pressedKeys = GameCanvas.releasedKeys = GameCanvas.heldKeys = 0;
        press(-5);                                    // held over several frames
        GameCanvas.updateKeys();
        GameCanvas.updateKeys();
        // The false call only looks, so the true call that follows still finds the key and
        // consumes it.
        assertTrue(GameCanvas.consumeKey(262656, false));
        assertTrue(GameCanvas.consumeKey(262144, true));
        assertFalse("consumed until pressed again", GameCanvas.consumeKey(262144, false));
        release(-5);
        GameCanvas.updateKeys();
        assertFalse(GameCanvas.consumeKey(262144, false));
        press(-1);                                    // a tap inside one frame: seen for exactly one frame
        release(-1);
        GameCanvas.updateKeys();
        assertTrue(GameCanvas.consumeKey(1, false));
        GameCanvas.updateKeys();
        assertFalse(GameCanvas.consumeKey(1, false));
        press(-2);                                    // released later: on until then
        GameCanvas.updateKeys();
        press(-4);
        release(-2);
        GameCanvas.updateKeys();
        // DOWN's release in the later frame turns it off, while RIGHT, pressed in that frame, is
        // on.
        assertFalse(GameCanvas.consumeKey(2, false));
        assertTrue(GameCanvas.consumeKey(8, false));
    }

    /**
     * Flags are fed one per call, in order, as the keys would arrive.
     */
    static void combo(int... keys) { for (int k : keys) GameCanvas.applyKeyCombo(GameCanvas.keyToFlag(k)); }

    @Test
    public void keyCombosFireOnTheWholeSequenceOnly() {
        // Every combo row's first entry is set to 1 before the sequences are fed.
        for (int[] row : GameCanvas.keyCombos) row[0] = 1;
        // With three levels, unlocking all sets unlockedLevel to index 2.
        GameCanvas.levelCount = 3;
        GameCanvas.unlockedLevel = 0;
        // One wrong key inside the sequence means no unlock.
        combo(-1, -1, -2, -4, -2, -3);                   // the unlock row with a wrong key in it
        assertEquals(0, GameCanvas.unlockedLevel);
        combo(-1, -1, -2, -2, -3);                        // row 3: up up down down left
        assertEquals("all levels unlocked", 2, GameCanvas.unlockedLevel);
        GameCanvas.unlockedLevel = 0;
        combo('2', '2', '8', '8', '4');                   // the digits are the same keys
        assertEquals(2, GameCanvas.unlockedLevel);
        boolean was = GameCanvas.isFlagSet(0);
        combo('#', '4', '6', '3', '6', '6', '3');              // row 0 toggles cheat flag 0
        assertEquals(!was, GameCanvas.isFlagSet(0));
        // The leading '#' plays no part: the six keys after it alone toggle the flag back.
        combo('4', '6', '3', '6', '6', '3');
        assertEquals(was, GameCanvas.isFlagSet(0));
    }

    @Test
    public void readersDecodeTheResourceNumbers() throws Exception {
        DataInputStream s = in(0xFF, 0xFF, 0xFF, 0xFE, 0x01, 0x02, 0xFF, 0xFF, 0xFF, 0xFE);
        // The type codes read in turn from one stream: code 0 takes 1 byte, 3 takes 1, 1 takes 2,
        // 4 takes 2 and 2 takes 4, 10 bytes in all.
        assertEquals(-1, GameCanvas.readValue(s, 0));       // signed byte
        assertEquals(255, GameCanvas.readValue(s, 3));      // unsigned byte
        assertEquals(65534, GameCanvas.readValue(s, 1));    // unsigned 16, high byte first
        assertEquals(258, GameCanvas.readValue(s, 4));      // other codes: 16 bits
        assertEquals(-2, GameCanvas.readValue(s, 2));       // signed 32, high byte first
        try {
            // The stream is used up, and the failure comes out as a RuntimeException.
            GameCanvas.readValue(s, 0);
            fail("read past the end");
        } catch (RuntimeException expected) {
        }
        byte[] b = {(byte) 0x80, 0x01, (byte) 0xFF, 0x7F};
        // With false the bytes 80 01 FF 7F are read low byte first; with true they are read high
        // byte first.
        assertEquals(0x7FFF0180, GameCanvas.readNumber(b, 0, 4, false));
        assertEquals(0x8001FF7F, GameCanvas.readNumber(b, 0, 4, true));
        assertEquals(0x0180, GameCanvas.readNumber(b, 0, 2, false));
        assertEquals(0xFF7F, GameCanvas.readNumber(b, 2, 2, true));
        // One byte read as a signed value gives -128 for 0x80.
        assertEquals(-128, GameCanvas.readNumber(b, 0, 1, true));
        assertEquals(0x01FF, GameCanvas.readUnsignedShort(b, 1));
        // A 2-byte length of 2 followed by the characters.
        assertEquals("AB", GameCanvas.readString(in(0, 2, 'A', 'B')));
        assertArrayEquals(new byte[]{1, 2, 3}, GameCanvas.readByteArray(in(3, 1, 2, 3, 4), 3));
        DataInputStream split = new DataInputStream(new SequenceInputStream(in(1), in(2, 3))); // a short read
        assertArrayEquals(new byte[]{1, 2, 3}, GameCanvas.readBytes(split, 3));
    }

    @Test
    public void openResourceServesTheCachedFileAndLoadTextTableFindsTheLines() {
        // /t: table count, (size, lines) per table, the tables; every line ends with -1
        byte[] t = {0, 2, 0, 6, 0, 3, 0, 2, 0, 1, 0, 1, -1, -1, 2, -1, 3, -1};
        // Slot 9 is where the test places the fake "/t" file.
        GameCanvas.resourceCache[9] = t;                       // what openResource keeps of "/t"
        DataInputStream a = GameCanvas.openResource("/t"), b = GameCanvas.openResource("/t");
        assertEquals(2, GameCanvas.readValue(a, 1));
        assertEquals("a fresh stream each time", 2, GameCanvas.readValue(b, 1));
        // A name with no entry gives null.
        assertNull(GameCanvas.openResource("/nothing"));
        GameCanvas.loadTextTable(0);
        assertArrayEquals(new byte[]{0, 1, -1, -1, 2, -1}, GameCanvas.textData);
        // Three lines start at 0, 3 and 4, and the data ends at 6.
        assertArrayEquals(new short[]{0, 3, 4, 6}, GameCanvas.textOffsets);  // line starts, then the end
        GameCanvas.loadTextTable(1);                              // skips table 0
        assertArrayEquals(new byte[]{3, -1}, GameCanvas.textDataAlt);
        assertArrayEquals(new short[]{0, 2}, GameCanvas.textOffsetsAlt);
        // Cleared so later tests don't read the fake file.
        GameCanvas.resourceCache[9] = null;
    }

    @Test
    public void updateScoreAddsTheResultsAndNeverGoesBelowZero() {
        int[] p = GameCanvas.levelStats;
        java.util.Arrays.fill(p, 0);
        p[1] = 30; p[2] = 2; p[4] = 1; p[5] = 1; p[6] = 1; p[7] = 3; p[8] = 250; // seconds, kills .., survivors, their hp
        GameCanvas.updateScore();
        // The expected total lists one term per stat in index order: -30 for p[1] and 2500 for
        // p[8], with p[6] worth 1000 each, as endLevelKeepsTheBestScoreAndUnlocksTheNextLevel also
        // relies on.
        assertEquals(-30 + 200 + 50 + 100 + 1000 + 3000 + 2500, p[9]);
        java.util.Arrays.fill(p, 0);
        p[1] = 999;
        GameCanvas.updateScore();
        // 999 seconds alone would give a negative score, which is held at 0.
        assertEquals(0, p[9]);
    }

    static void end(int level, int state, int bonus) {
        java.util.Arrays.fill(GameCanvas.levelStats, 0);
        // Only stat 6 is set, so the score is 1000 times bonus.
        GameCanvas.levelStats[6] = bonus;
        GameCanvas.currentLevel = (byte) level;
        GameCanvas.modalState = 0;
        GameCanvas.endLevel(null, state);
    }

    @Test
    public void endLevelKeepsTheBestScoreAndUnlocksTheNextLevel() {
        // With no leader and an empty chain, endLevel has no squad to count.
        Follower.leader = null;
        Follower.chainLength = 0;
        GameCanvas.levelCount = 3;                             // levels
        GameCanvas.bestScores = new int[]{500, 0, 0};
        GameCanvas.unlockedLevel = 0;
        end(0, 1, 1);                                         // won level 0 with 1000 points
        assertEquals(1000, GameCanvas.bestScores[0]);
        assertTrue(GameCanvas.newBestScore);
        assertEquals(1, GameCanvas.unlockedLevel);
        assertEquals(5, GameCanvas.modalState);
        // A win sets modalTimer to 20 and a loss to 50, as checked further down.
        assertEquals(20, GameCanvas.modalTimer);
        assertEquals(1, GameCanvas.stageState);
        end(0, 1, 0);                                         // won again, lower score
        assertEquals(1000, GameCanvas.bestScores[0]);
        assertFalse(GameCanvas.newBestScore);
        assertEquals(1, GameCanvas.unlockedLevel);
        end(2, 1, 0);                                         // the last level: nothing past it
        // Winning level index 2, the last of three, leaves unlockedLevel at 2.
        assertEquals(2, GameCanvas.unlockedLevel);
        GameCanvas.unlockedLevel = 1;
        end(1, -1, 5);                                        // lost: no score, no unlock
        assertEquals(0, GameCanvas.bestScores[1]);
        assertEquals(1, GameCanvas.unlockedLevel);
        assertEquals(5, GameCanvas.modalState);
        assertEquals(50, GameCanvas.modalTimer);
        assertEquals(-1, GameCanvas.stageState);
    }

    static void menuKey(int key) {
        // Press and release land in the same frame, so the key is seen by exactly one updateMenu.
        GameCanvas.pressedKeys |= GameCanvas.keyToFlag(key);
        GameCanvas.releasedKeys |= GameCanvas.keyToFlag(key);
        GameCanvas.updateKeys();
        GameCanvas.updateMenu();
    }

    @Test
    public void menuMovesWrapGoBackAndRunTheItems() {
        GameCanvas.gameMode = 1;
        // The scene data defines pages 3, 5 and 7, as noted; menuItems holds one list per menu, 0
        // for page 3's main menu, 1 for the level list and 2 for help.
        GameCanvas.sceneData = new short[]{0, -1, 0, -1, 0, -1, 0, 0, 0, -1, 0, 2, 0, -1, 0, 1}; // page 3, 5, 7
        GameCanvas.menuLayouts = new short[][]{{-1, 0, 0, 0, 0}, {3, 0, 0, 0, 0}, {3, 0, 0, 0, 0}};
        GameCanvas.menuItems = new short[][][]{
            {{1, 0, 1, 0}, {3, 0, 0, 0}, {0, 0, 5, 0}, {1, 0, 7, 0}},   // play, music, help, exit
            {{2, 0, 0, 0}, {2, 0, 0, 0}, {2, 0, 0, 0}},                 // the level list
            {{0, 0, 3, 0}}};
        GameCanvas.pressedKeys = GameCanvas.releasedKeys = GameCanvas.heldKeys = 0;
        GameCanvas.showPage(3);
        menuKey(-1);
        assertEquals("up wraps to the last", 3, GameCanvas.highlightIndex);
        menuKey('8');
        assertEquals("down wraps to the first", 0, GameCanvas.highlightIndex);
        // -6 is the back key, and page 3 has nowhere to go back to.
        menuKey(-6);
        assertEquals("no way back from here", 3, GameCanvas.sceneIndex);
        menuKey(-2);
        boolean music = GameCanvas.musicOn;
        menuKey(-5);
        assertEquals(!music, GameCanvas.musicOn);
        menuKey(-2);
        // '5' shares FIRE's mask, so it activates the highlighted help item.
        menuKey('5');
        assertEquals("help page", 5, GameCanvas.sceneIndex);
        assertEquals(0, GameCanvas.highlightIndex);
        // Back from the help page returns to page 3 with the highlight on index 0.
        menuKey(-6);
        assertEquals("back", 3, GameCanvas.sceneIndex);
        // FIRE on the play item sets screenMode 1.
        menuKey(-5);
        assertEquals("play", 1, GameCanvas.screenMode);
        GameCanvas.unlockedLevel = 1;                         // levels 0 and 1 open
        GameCanvas.showPage(7);
        menuKey(-2);
        assertEquals(1, GameCanvas.highlightIndex);
        menuKey(-2);
        // The level list has three rows, but only levels 0 and 1 are open, so DOWN from 1 wraps to
        // 0.
        assertEquals("only the open levels", 0, GameCanvas.highlightIndex);
        menuKey(-1);
        // UP wraps to level 1, and FIRE starts it, with screenMode 6.
        menuKey(-5);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals("start the level", 6, GameCanvas.screenMode);
    }
}
