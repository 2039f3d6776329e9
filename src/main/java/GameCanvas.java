/*
 * Runs a full-screen mobile game: one canvas drives the frame loop, input, level loading, the
 * tile-map renderer, pathfinding over navigation cells, menus, text, sound and saved progress, all
 * through static state. paint draws the current screen mode and queues run, which calls tick,
 * waits out the rest of a 66 ms frame and repaints, so logic and drawing alternate on one thread.
 * Screen mode 8 loads the shared tables and shows the first menu page, mode 6 loads a level one
 * small step per tick, and mode 0 plays it: updateGame moves actors, camera and draw lists, then
 * drawGame renders map, sprites and overlays. Modal states freeze the world for messages, scripts,
 * door menus and the level end, and every resource is a cached byte stream read through readValue.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static Entity[] projectileTemplates;
	public static Entity sparkSprite;
	public static Entity indicatorSprite;
	public static Entity doorMenuSprite;
	public static Entity iconSprite;
	public static Entity hudSprite;
	public static Entity shadowSprite;
	/**
	 * Actor of the running script: script op 17 moves it, and while it is set updateCamera centres
	 * on it.
	 */
	public static Entity activeActor;
	/**
	 * Counts unfrozen game frames; updateGame uses bit 0 to alternate two counter resets and the
	 * low nine bits to trim vectors every 512 frames.
	 */
	public static int frameCounter = 0;
	/**
	 * Current modal state. Only setState changes it, and only to an equal or higher value or to 0;
	 * a non-zero value freezes the world in updateGame except where a case unfreezes it.
	 */
	public static byte modalState;
	/**
	 * Frame counter of the modal state, read differently per state: -1 means waiting in state 1, a
	 * key mask in state 6, the wait of script op 15 in state 4.
	 */
	public static int modalTimer;
	/**
	 * Level entities indexed by id as read from /a; scripts, objective links and stats refer to
	 * them by index.
	 */
	public static Entity[] entities;
	public static Follower loneFollower = null;
	public static Entity currentActor = null;
	/**
	 * Map size in tiles; mapData, both tileLayers and the flip table are row-major with mapWidth
	 * cells per row.
	 */
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * One byte of collision and visibility bits per tile: getTile masks it, markArea sets or
	 * clears bits, getPathDir adds bit 128 to wall tiles, and drawTiles blacks out tiles with bit
	 * 0x20.
	 */
	public static byte[] mapData;
	public static int tileSize;
	/**
	 * log2 of tileSize, so x >> tileShift turns a pixel coordinate into a tile index.
	 */
	public static int tileShift;
	/**
	 * Navigation cells as pixel rectangles {left, top, right, bottom}, tested with containsPoint.
	 */
	public static short[][] navCells;
	public static byte[] cellEdgeCounts;
	/**
	 * Per cell, the ids of the edges touching it; only the first cellEdgeCounts entries are
	 * filled.
	 */
	public static byte[][] cellEdges;
	/**
	 * Passage point of each edge, where getPathDir steers a mover whose route leaves its cell
	 * through that edge.
	 */
	public static short[] edgeX;
	public static short[] edgeY;
	/**
	 * The two cells an edge joins; the neighbour across an edge is whichever of the two is not the
	 * current cell.
	 */
	public static byte[] edgeCellA;
	public static byte[] edgeCellB;
	public static byte[][] unitScripts;
	public static byte[] pathPoints;
	public static int cameraX;
	public static int cameraY;
	public static short maxCameraX;
	public static short maxCameraY;
	// Visible area: left, top, right, bottom.
	public static short[] viewRect = new short[4];
	/**
	 * Actors updated each unfrozen frame, in list order.
	 */
	public static Vector actorList = new Vector(24);
	public static Vector itemList = new Vector(20);
	/**
	 * Objective nodes gathered before initLevel links them into a chain through prevNode and
	 * nextNode; initLevel then empties it.
	 */
	public static Vector objectiveNodes = new Vector(8);
	public static Entity currentObjective;
	public static Entity firstObjective;
	/**
	 * Left and top pixel of each 96-pixel column and row of spriteGrid.
	 */
	public static short[] gridColX;
	public static short[] gridRowY;
	/**
	 * Buckets of 96 by 96 pixels, each the head of an entity list linked through nextInCell;
	 * collectVisible and detonate scan only the buckets near their area.
	 */
	public static Entity[][] spriteGrid;
	/**
	 * Up to 60 entities collected for this frame; drawListNext links their slots into draw order
	 * from drawListHead, -1 ending the chain.
	 */
	public static Entity[] drawList;
	public static short[] drawListNext;
	public static short drawListHead = -1;
	/**
	 * Asks updateStage to test the current objective's target entities on its next run.
	 */
	public static boolean advancePending;
	/**
	 * Objective progress: 3 right after initLevel, 0 while playing, 2 when an objective is
	 * complete and the next must start, and the state given to endLevel (1 won, -1 lost).
	 */
	public static int stageState;
	public static Random random = new Random();
	/**
	 * Screen handled by paint and tick; starts at 8, the intro.
	 */
	public static byte screenMode = 8;
	public static AnimatedSprite[] fonts;
	public static AnimatedSprite loadingSprite;
	/**
	 * Best score per level, loaded from and saved to the record store.
	 */
	public static int[] bestScores;
	public static byte currentLevel;
	public static int tickCount = 0;
	/**
	 * Off-screen 176 by 40 panel that updateHud draws into; drawOverlays copies it to the screen
	 * when timers[7] is set.
	 */
	public static Image hudImage;
	public static Graphics hudGraphics;
	/**
	 * True between hideNotify and showNotify; run does nothing meanwhile.
	 */
	public static boolean isHidden = false;
	public static boolean isRunning = true;
	/**
	 * Highest level the level list offers.
	 */
	public static byte unlockedLevel;
	/**
	 * Makes the next paintMap redraw every visible tile into the back buffer.
	 */
	public static boolean dirty;
	/**
	 * Wrap-around tile cache of bufferWidth by bufferHeight pixels that paintMap copies the view
	 * from.
	 */
	public static Image backBuffer;
	public static Graphics backGraphics;
	public static int levelCount;
	public static short[] levelMapIds;
	/**
	 * Per-slot images and sprite sets; images stay loaded across levels, while unloadLevel
	 * releases the sprite sets.
	 */
	public static Image[] images;
	public static AnimatedSprite[] animations;
	/**
	 * Scratch image one tile in size; drawTiles renders a tile into it through directGraphics so
	 * flips can be applied, then copies it into the back buffer.
	 */
	public static Image tileImage;
	public static DirectGraphics directGraphics;
	/**
	 * Main text table; textOffsets[i] is where line i starts and textOffsets[i + 1] minus that is
	 * its length including the -1 terminator. The Alt pair holds the second table, chosen by text
	 * ids with bit 0x400 or 0x8000.
	 */
	public static byte[] textData;
	public static byte[] textDataAlt;
	public static short[] textOffsets;
	public static short[] textOffsetsAlt;
	/**
	 * Per-kind defaults read from /c: attributes, sprite set, placed code, four bounds values,
	 * then default stats (see loadEntity).
	 */
	public static short[][] entityTemplates;
	/**
	 * Width in tiles of each layer's tile set image, used to turn a tile number into a source
	 * position.
	 */
	public static int[] tileSetColumns;
	/**
	 * Two row-major tile layers; a value of 255 marks an empty cell.
	 */
	public static byte[][] tileLayers;
	public static int bufferWidth;
	public static int bufferHeight;
	/**
	 * Flip bits, one nibble per cell (see drawTiles); a 3 by 3 map needs 9 / 2 + 1 = 5 bytes.
	 */
	public static byte[] tileFlips;
	/**
	 * Progress of loadStage from 0 to 100; startLevelLoad also uses 0 as its trigger.
	 */
	public static int loadState;
	public static DataInputStream loadStream;
	/**
	 * Bit masks of the image and sprite-set slots a level asks for.
	 */
	public static int imageSlotMask;
	public static int animSlotMask;
	public static int loadCounter;
	public static int fpsCounter;
	public static long lastSecond;
	/**
	 * Alternates between 2 and 5 each drawn game frame; enemy line effects use it both as a blink
	 * test and as a distance factor.
	 */
	public static byte blinkState;
	public static boolean hudRedrawPending;
	/**
	 * Scratch text built by writeNumber and copyString at textPos; text id -2 draws it.
	 */
	public static byte[] textBuffer;
	public static int textPos;
	/**
	 * Countdown per message channel: 0 the speech bubble beside the leader, 1 the message panel.
	 */
	public static byte[] messageTimers;
	public static short[] messageIds;
	public static boolean bubbleShown;
	public static int animStep;
	public static int animOffset;
	public static boolean isTyping;
	public static int typingTextIndex;
	/**
	 * Box of 150 pixels around a detonation, {left, top, right, bottom}.
	 */
	public static short[] blastArea;
	public static int resumeTrack;
	public Display display;
	public static long lastFrameTime;
	/**
	 * For each start cell and target cell, the first edge of a shortest route; routeHops holds its
	 * length in edges, 127 when unreachable.
	 */
	public static byte[][] routeFirstEdge;
	public static byte[][] routeHops;
	public static int routeTail;
	public static int routeHead;
	/**
	 * Start cells waiting for computeRoutes, read at routeHead and appended at routeTail;
	 * routeQueued marks cells already in it.
	 */
	public static byte[] routeQueue;
	public static boolean[] routeQueued;
	public static boolean[] visited;
	public static byte[] searchQueue;
	public static byte[] searchOrderCw;
	public static byte[] searchOrderCcw;
	public static byte[] searchOrderWideCw;
	public static byte[] searchOrderWideCcw;
	/**
	 * Scratch results of getPathDir: the mover's tile, the tile examined last and the direction
	 * chosen.
	 */
	public static short ownRow;
	public static short ownCol;
	public static short stepRow;
	public static short stepCol;
	public static byte pathDir;
	/**
	 * Shared scratch: getPathDir, castLine, updateCamera, initLevel and pushCameraPoint overwrite
	 * deltaX and deltaY, and computeRoutes and updateCamera reuse absDx and absDy, so none of them
	 * keeps its value across these calls.
	 */
	public static int deltaX;
	public static int deltaY;
	public static int absDx;
	public static int absDy;
	public static int scrollTargetX;
	public static int scrollTargetY;
	/**
	 * Result buffer of cellsAt, overwritten by every call.
	 */
	public static byte[] cellPair;
	public static int objectiveDelay;
	public static boolean gameCompleted;
	public static boolean newBestScore;
	/**
	 * Camera slide state shared by startSlide and updateCamera: pixels still to cover (slideLeft),
	 * step per frame (slideStep), frames left (slideSteps) and this frame's move (slideMove).
	 */
	private static int slideMoveX;
	private static int slideMoveY;
	private static int slideLeftX;
	private static int slideLeftY;
	private static int slideStepX;
	private static int slideStepY;
	private static int slideSteps;
	public static boolean slideDone;
	/**
	 * Display counters and flags used by index, for example 7 requests a HUD copy, 4 the message
	 * panel, 13 the overlay kind and 15 the level result banner.
	 */
	public static int[] timers;
	/**
	 * Camera tour: view-centre points and their title ids, at most 7 added.
	 */
	public static int cameraPathCount;
	public static int cameraPathIndex;
	public static short[] cameraPathX;
	public static short[] cameraPathY;
	public static byte[] cameraPathTitle;
	public static int cameraPathWait;
	/**
	 * Effect tables: entry 0 counts active effects, then ten triples of x, y and state, a state of
	 * -1 meaning the slot is free.
	 */
	public static int[] sparkEffects;
	public static int[] enemyEffects;
	public static int[] itemEffects;
	/**
	 * Camera position copied at the start of drawGame for the overlays.
	 */
	public static int viewX;
	public static int viewY;
	public static int comboCount;
	private static int accentCode;
	public static byte[] digitBuffer;
	/**
	 * Rain particle arrays; only the first rainCount entries are used.
	 */
	private static int[] rainX;
	private static int[] rainY;
	private static int[] rainLength;
	private static int[] rainSpeed;
	private static byte[] rainKind;
	private static int hudFrame;
	private static boolean rainReady;
	public static boolean rainMoving;
	public static int rainCount;
	public static int introStep;
	public static int[] waveColors;
	public static int[] waveTable;
	/**
	 * castLine writes the last free point along the line here.
	 */
	public static int[] lineHitPoint;
	/**
	 * Per level, the tile set images of both layers; they are kept once loaded.
	 */
	public static Image[][] tileSetImages;
	/**
	 * Level whose tile set images drawTiles uses.
	 */
	public static int loadedLevel;
	/**
	 * Text id currently in the HUD panel; -2 means none, so any text is drawn.
	 */
	public static int hudTextId;
	public static int hudMode;
	public static boolean musicOn;
	public static int trackCount;
	public static Player[] players;
	public static int currentTrack;
	/**
	 * Tile range held in the back buffer; paintMap compares it with the range the camera needs.
	 */
	public static int drawnTileX0;
	public static int drawnTileX1;
	public static int drawnTileY0;
	public static int drawnTileY1;
	/**
	 * Key flags from keyToFlag: heldKeys is what tick sees, pressedKeys and releasedKeys collect
	 * events between ticks.
	 */
	public static int heldKeys;
	public static int pressedKeys;
	public static int releasedKeys;
	// key sequences (cheat codes) read by applyKeyCombo: [0] is the index of the next key expected, then the key masks in order
	public static final int[][] keyCombos;
	public static int cheatFlags;
	public static int keyMapStep;
	public static short[] inventory;
	public static int[] inventoryCounts;
	public static short[] equipped;
	public static boolean inventoryOpen;
	/**
	 * Script lines per script index, each an op code and its arguments, run by runScriptLine.
	 */
	public static short[][][] levelScripts;
	public static short[][] currentScript;
	public static int scriptLine;
	public static boolean scriptFinished;
	// number of arguments of each page draw op (drawOps, drawArgs)
	public static final int[] drawOpArgCounts;
	/**
	 * Per menu: back page, item x, first item y, row height and text anchor.
	 */
	public static short[][] menuLayouts;
	public static short[][][] menuItems;
	public static byte[][] drawOps;
	public static short[][][] drawArgs;
	/**
	 * Two shorts per page: its draw layer and its menu, -1 meaning none.
	 */
	public static short[] sceneData;
	public static byte[][] collisionPairs;
	public static int[] colors;
	public static int[] lookupPairs;
	public static short[] coords;
	public static int eventCount;
	public static int triggerCount;
	public static Entity[] actors;
	/**
	 * Level result values: 1 is seconds played, 9 the score, 10 to 12 text ids shown on pages, and
	 * the others counts that updateScore weighs into the score.
	 */
	public static int[] levelStats;
	public static int menuItem;
	public static int menuCount;
	public static int highlightIndex;
	public static int menuScroll;
	public static int[][] menuPositions;
	public static int menuSelection;
	public static int menuTop;
	public static int menuAnim;
	public static boolean scriptLooping;
	public static boolean gameOver;
	public static int transitionStep;
	public static int transitionTimer;
	public static int transitionTarget;
	/**
	 * Shared four-byte buffer of readInt16 and readInt32.
	 */
	public static byte[] readBuffer;
	/**
	 * Resource paths openResource accepts; resourceCache holds each file's bytes at the same
	 * index.
	 */
	public static final String[] resourceNames;
	public static byte[][] resourceCache;
	public static boolean adsPending;
	public static Image adBanner;
	public static Image adBannerAlt;
	public static Image arrowsImage;
	public static int hudMessageCount;
	public static int arrowBounce;
	public static int arrowBounceStep;
	public static int adIndex;
	public static int adSlideTimer;
	public static boolean adSliding;
	public static int adBlinkTick;
	public static String[] propertyKeys;
	public static String[] adUrls;
	public static boolean adsMenuOpen;
	public static int menuIndex;

    public static boolean debugView;
   public static short auxValue;
   public static int bossHealth;
   public static boolean isInvincible;
   public static int debugOffsetX;
   public static int debugOffsetY;
	/**
	 * 1 once the level is loaded; while 0, drawOverlays blacks out the screen.
	 */
	public static int levelReady;
    public static Entity targetEntity;
	public static int sceneIndex;
	public static int blinkCount;
	public static int gameMode;
	public static int lockState;

	static {
		new StringBuffer(64);
		tileSetColumns = new int[2];
		loadState = 0;
		Font.getFont(0, 0, 8);
		loadCounter = 0;
		fpsCounter = 0;
		lastSecond = System.currentTimeMillis();
		textBuffer = new byte[400];
		textPos = 0;
		messageTimers = new byte[2];
		messageIds = new short[2];
		bubbleShown = false;
		blastArea = new short[4];
		resumeTrack = -1;
		// Direction offsets, added to the wanted direction modulo 8, in the order getPathDir tries
		// them: Cw tries 0, +1, -1, +2, -2, +3, -3, Ccw the same with the sides swapped, and the
		// Wide orders take both steps to one side (0, +1, +2, -1, -2 and mirrored) before the
		// other.
		searchOrderCw = new byte[]{0, 1, 7, 2, 6, 3, 5};
		searchOrderCcw = new byte[]{0, 7, 1, 6, 2, 5, 3};
		searchOrderWideCw = new byte[]{0, 1, 2, 7, 6, 3, 5};
		searchOrderWideCcw = new byte[]{0, 7, 6, 1, 2, 5, 3};
		cellPair = new byte[2];
		objectiveDelay = -1;
		gameCompleted = false;
		newBestScore = false;
		timers = new int[25];
		cameraPathCount = 0;
		cameraPathIndex = 0;
		cameraPathX = new short[8];
		cameraPathY = new short[8];
		cameraPathTitle = new byte[8];
		cameraPathWait = -1;
		// Three effect tables of 1 count entry plus 10 slots of 3 values each.
		sparkEffects = new int[31];
		enemyEffects = new int[31];
		itemEffects = new int[31];
		digitBuffer = new byte[12];
		rainX = new int[120];
		rainY = new int[120];
		rainLength = new int[120];
		rainSpeed = new int[120];
		rainKind = new byte[120];
		rainReady = false;
		rainMoving = true;
		// Only 20 of the 120 particle slots are used.
		rainCount = 20;
		introStep = -1;
		waveColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
		lineHitPoint = new int[2];
		loadedLevel = -1;
		hudTextId = -2;
		players = null;
		currentTrack = -1;
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
		keyCombos = new int[][]{{1, 256, 1024, 128, 1024, 1024, 128}, {1, 2048, 2048, 1024, 4096, 128, 64},
				{1, 64, 64, 256, 2048, 2048, 1024}, {1, 65, 65, 4098, 4098, 260},
				{1, 1024, 256, 64, 4096, 4096, 256, 1024}, {1, 64, 64, 64, 16, 16, 1024, 256}};
		keyMapStep = 0;
		inventory = new short[15];
		inventoryCounts = new int[9];
		equipped = new short[4];
		inventoryOpen = false;
		scriptLine = -1;
		scriptFinished = true;
		drawOpArgCounts = new int[]{0, 4, 4, 4, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 5, 1, 6, 2, 5, 1, 1, 1, 1, 9, 4, 8, 6, 4, 4, 9, 6, 11,
				4, 5, 4, 9};
		levelStats = new int[14];
		highlightIndex = -1;
		menuScroll = 0;
		menuPositions = new int[5][2];
		menuSelection = -1;
		gameOver = false;
		transitionStep = 0;
		transitionTimer = 0;
		transitionTarget = -1;
		readBuffer = new byte[4];
		resourceNames = new String[]{"/a", "/b", "/c", "/f", "/i", "/m", "/n", "/o", "/s", "/t", "/a.gli", "/b.gli", "/c.gli",
				"/d.gli", "/e.gli", "/f.gli"};
		// One cache entry per name in resourceNames, filled on first open.
		resourceCache = new byte[16][];
		adsPending = true;
		adBanner = null;
		adBannerAlt = null;
		arrowsImage = null;
		arrowBounceStep = 1;
		adIndex = 0;
		adSliding = false;
		propertyKeys = new String[]{"URL-BRAR", "URL-ASP2", "URL-MHMP", "URL-OPERATOR"};
		adsMenuOpen = false;
		menuIndex = 0;
	}

	/**
	 * Loads the two bitmap fonts from /f, releasing the old ones first when called again. Both
	 * sprite sets come from one stream, so fonts[0] must be read before fonts[1]; a failure is
	 * swallowed and leaves the fonts as far as they were loaded.
	 */
	public static final void loadFonts() {
		try {
			if (fonts != null) {
				fonts[0].release();
				fonts[1].release();
				System.gc();
			} else {
				fonts = new AnimatedSprite[2];
				fonts[0] = new AnimatedSprite();
				fonts[1] = new AnimatedSprite();
			}
			DataInputStream stream = openResource("/f");
			fonts[0].load(stream);
			fonts[1].load(stream);
			stream.close();
			fonts[0].initCache(0, 30);
			fonts[1].initCache(0, 30);
		} catch (Exception ex) {
		}
	}

	public final void paint(Graphics graphics) {
		// Every screen starts from the full 176 by 208 clip; the drawing code narrows it itself.
		graphics.setClip(0, 0, 176, 208);
		graphics.clipRect(0, 0, 176, 208);
		switch (screenMode) {
			case 0:
				drawGame(graphics);
				break;
			case 2:
				drawMenu(graphics);
				break;
			case 8:
				if (!drawIntroScreen(graphics)) {
					fillScreen(graphics, 0, false);
					loadingSprite.draw(graphics, 0, 18, 86, 0);
				}
				break;
			case 9:
				updateAds(graphics);
				break;
			default:
				break;
		}
		// Queues run after this paint; run ticks and repaints, which comes back here: this is the
		// frame loop.
		display.callSerially(this);
	}

	/**
	 * Runs one logic step for the current screen mode; exceptions are swallowed, so a failed step
	 * just ends that frame.
	 */
	public static final void tick() {
		if (++tickCount > 10000) {
			tickCount = 0;
		}
		try {
			if (screenMode == 0) {
				// Key sequences see only fresh presses, so they are checked before updateKeys
				// clears pressedKeys.
				applyKeyCombo(pressedKeys);
			}
			updateKeys();
			switch (screenMode) {
				case 0:
					// Flag 131072 is key code -6 (see keyToFlag); in play it opens the pause page
					// instead of updating.
					if (consumeKey(131072, true)) {
						openPauseMenu();
						return;
					}
					updateGame();
					updateClock();
					return;
				// Mode 1 follows a finished level: page 10 after the last level, else the level
				// list.
				case 1:
					if (gameCompleted) {
						showPage(10);
						return;
					}
					showPage(7);
					// Set after showPage, which resets the highlight to 0, so the list opens on
					// the current level.
					highlightIndex = currentLevel;
					return;
				case 2:
					updateMenu();
					return;
				// Mode 3 shows page 9 when the level set a new best score, otherwise the next tick
				// continues as mode 1.
				case 3:
					if (newBestScore) {
						showPage(9);
						return;
					}
					screenMode = 1;
					return;
				// Mode 5 leaves a level: its data is freed before the menu resources (mode 1)
				// load, because loadResources replaces the animations array. Page 8 follows a win,
				// page 3 anything else.
				case 5:
					unloadLevel();
					loadResources(1);
					if (stageState == 1) {
						showPage(8);
						return;
					}
					showPage(3);
					playTrack(6);
					return;
				// Mode 6: the first tick sets up the load (startLevelLoad acts only while
				// loadState is 0), each tick runs one loadStage step, and updateGame also runs,
				// held by modal state 6 until initLevel clears it.
				case 6:
					startLevelLoad(0);
					updateLevelLoad();
					updateGame();
					return;
				// Mode 7 quits: run sees isRunning false and calls exit.
				case 7:
					unloadLevel();
					isRunning = false;
					break;
				case 8:
					// intro: load the loading sprite, at step 21 the game tables (/c) and the resources of mode 3, then show menu page 0
					if (introStep == -1) {
						DataInputStream stream;
						// The loading sprite is block 0 of /n: skipEntries with 1 only consumes
						// that block's length.
						skipEntries(stream = openResource("/n"), 1);
						loadingSprite = new AnimatedSprite();
						loadingSprite.load(stream);
						loadingSprite.initCache(0, 1);
						stream.close();
					} else if (introStep == 21) {
						loadGameTables();
						loadResources(3);
					} else if (introStep > 21) {
						loadingSprite.release();
						loadingSprite = null;
						showPage(0);
					}
					introStep++;
					return;
				default:
					break;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Once per second of wall time resets the frame counter, collects garbage and adds a second to
	 * levelStats[1], the level time, while no modal state is active, capped at 999; updateScore
	 * subtracts this time from the score.
	 */
	public static final void updateClock() {
		fpsCounter++;
		if (System.currentTimeMillis() - lastSecond > 1000L) {
			fpsCounter = 0;
			lastSecond = System.currentTimeMillis();
			System.gc();
			if (modalState <= 0 && levelStats[1] < 999) {
				levelStats[1]++;
			}
		}
	}

	/**
	 * Changes the modal state by priority: a request below the current state is ignored unless it
	 * is 0, which always returns to play. Example: during state 5 a message's setState(2, 20) is
	 * dropped, but setState(0, 0) still ends state 5. Returning to 0 also clears the message
	 * panel, the objective titles and the red flash and redraws the whole HUD; any state other
	 * than 1 hides the door menu; every accepted change requests a HUD copy.
	 */
	public static final void setState(byte state, int timer) {
		if (state >= modalState || state == 0) {
			if (state == 0) {
				timers[4] = 0;
				timers[16] = -1;
				timers[5] = -1;
				timers[21] = -1;
				timers[3] = 0;
				updateHud(7, 0, 0);
			}
			if (state != 1) {
				timers[12] = 0;
			}
			modalState = state;
			modalTimer = timer;
			timers[7] = 1;
		}
	}

	/**
	 * One frame of play. The modal switch decides whether the world is frozen; unfrozen frames
	 * update actors, the follower chain, the lone follower and the objectives, and advance the
	 * route tables by one start cell. Camera and draw list are refreshed every frame, frozen or
	 * not, so paint always has a current list.
	 */
	public static final void updateGame() {
		// non-zero while a modal state keeps the world from updating
		int frozen = 0;
		if (modalState != 0) {
			frozen = 1;
			Follower.inputEnabled = false;
			switch (modalState) {
				// State 1 is the door menu. While modalTimer is -1 it waits for a key and stores
				// the chosen action in Follower.pendingAction: 65 or 262656 pick 66, 260 picks 78
				// unless animId is 9, 1032 picks 70 unless animId is 5, and 4098 clears the target
				// and sets every follower to phase 1. The sprite then plays code animId + step,
				// where step depends on the key and on the current animId.
				case 1:
					{
						Entity doorMenu = doorMenuSprite;
						if (modalTimer == -1) {
							int step = 0;
							if (!consumeKey(65, true) && !consumeKey(262656, true)) {
								if (consumeKey(260, true) && doorMenu.animId != 9) {
									Follower.pendingAction = 78;
									step = 2;
								} else if (consumeKey(1032, true) && doorMenu.animId != 5) {
									Follower.pendingAction = 70;
									if (doorMenu.animId == 0) {
										step = 3;
									} else {
										step = 2;
									}
								} else if (consumeKey(4098, true)) {
									Follower.target = null;
									Follower.pendingAction = 0;
									Follower.setPhaseAll((byte) 1);
									if (doorMenu.animId == 0) {
										step = 4;
									} else {
										step = 3;
									}
								}
							} else {
								Follower.pendingAction = 66;
								step = 1;
							}
							if (step != 0) {
								doorMenu.playCode((byte) (doorMenu.animId + step));
							}
							// When the played code differs from animId, the sprite animates for 10
							// frames (modalTimer) and the state then closes; otherwise the menu
							// keeps waiting.
							if (doorMenu.animId != doorMenu.animCode) {
								modalTimer = 10;
							}
							// Drops a fire press so it cannot act again after the menu.
							consumeKey(262656, true);
							break;
						}
						doorMenuSprite.advance();
						if (--modalTimer == 0) {
							setState((byte) 0, 0);
						}
						break;
					}
				case 2:
					// State 2 shows a message until 262656 (key -5 or KEY_NUM5) or its timer runs
					// out. Returning to 0 first clears timers[4], so showMessage does not refuse
					// the follow-up: message 26 chains to 41 and 27 to 40.
					if (!consumeKey(262656, true) && --modalTimer >= 0) {
						break;
					}
					setState((byte) 0, 0);
					if (messageIds[1] == 26) {
						showMessage(41, (byte) 1, 0);
						break;
					}
					if (messageIds[1] == 27) {
						showMessage(40, (byte) 1, 0);
					}
					break;
				case 3:
					// State 3 is the objective view; -6 or fire closes it.
					if (consumeKey(131072, true)) {
						setState((byte) 0, 0);
						break;
					}
					if (consumeKey(262656, true)) {
						closeObjectiveView();
					}
					break;
				case 4:
					if (currentScript != null) {
						if (consumeKey(262656, true) && (stageState == 3 || scriptLine > 1)) {
							// skip: run the rest of the script at once
							while (!scriptFinished) {
								runScriptLine(currentScript, scriptLine++);
							}
						} else {
							runScriptLine(currentScript, scriptLine++);
							if (scriptLooping) {
								runScriptLine(currentScript, scriptLine++);
							}
						}
						if (scriptFinished) {
							if (scriptLooping) {
								scriptLine = 0;
								scriptFinished = false;
								break;
							}
							Entity actor = activeActor;
							scriptLine = -1;
							setState((byte) 0, -1);
							activeActor = null;
							currentScript = null;
							Follower.cursor.posX = (short) (Follower.leader.posX + 16 * Entity.dirX[Follower.leader.dir]);
							Follower.cursor.posY = (short) (Follower.leader.posY + 16 * Entity.dirY[Follower.leader.dir]);
							Follower.marker.flags &= ~0x200;
							Follower.pendingAction = 0;
							Follower.target = null;
							if (Follower.mode != 7) {
								Follower.regroup();
							}
							startSlide(Follower.cursor.posX, Follower.cursor.posY, 1);
							updateCamera();
							dirty = true;
							actor.runAction(3, actor.id);
							actor.setTriggered(true);
							if (actor.stats[8] > 0) {
								saveState(-1);
							}
						}
					}
					break;
				// State 5 ends the level; endLevel starts the timer at 20 after a win and 50 after
				// a loss. Key 393728 (-5, -6 or KEY_NUM5) cuts the count short only while it is
				// between 1 and 19. At 0 or below, a win waits for that key or ten more frames and
				// then moves to the next level and page 3, wrapping to level 0 with gameCompleted
				// after the last; a loss shows page 2 with a reason text in levelStats[10].
				case 5:
					if (modalTimer <= 0) {
						if (stageState == 1) {
							if (consumeKey(393728, true) || modalTimer < -10) {
								levelStats[10] = firstObjective.stats[10];
								levelStats[12] = 16;
								currentLevel++;
								if (currentLevel == levelCount) {
									gameCompleted = true;
									currentLevel = 0;
								}
								showPage(3);
								return;
							}
						} else if (2 != screenMode) {
							// Reason text: 79 when no follower and no base are left, 1028 when
							// timers[18] is positive and Entity.defeatedCount is at least 10,
							// otherwise the objective's stats[11].
							if (Follower.chainLength == 0 && Follower.base == null) {
								levelStats[10] = 79;
							} else if (timers[18] > 0 && Entity.defeatedCount >= 10) {
								levelStats[10] = 1028;
							} else {
								levelStats[10] = currentObjective.stats[11];
							}
							levelStats[12] = 15;
							showPage(2);
							gameOver = true;
							return;
						}
						timers[2] = 0;
					} else if (consumeKey(393728, true) && modalTimer < 20 && modalTimer > 0) {
						modalTimer = 0;
					}
					modalTimer--;
					// While the timer is above 20 the world still runs on frames where timer % 5
					// is 1: after a loss, starting at 50, those are 46, 41, 36, 31 and 26.
					if (modalTimer > 20 && modalTimer % 5 == 1) {
						frozen = 0;
					}
					break;
				case 6:
					// State 6 waits for any key in the mask held in modalTimer; with mask 0, as
					// startLevelLoad sets it, it never releases by itself.
					if (consumeKey(modalTimer, false)) {
						setState((byte) 0, 0);
						frozen = 0;
					}
					break;
				default:
					break;
			}
		} else {
			Follower.inputEnabled = true;
		}
		if (frozen == 0) {
			Unit.alertedInView = 0;
			Unit.aimCount = 0;
			for (int index = 0; index < actorList.size(); index++) {
				Entity actor;
				// Actors without flag 8, or marked with 0x8000, are removed; 0x8000 also destroys
				// them.
				if (((actor = (Entity) actorList.elementAt(index)).flags & 0x8000) == 0 && (actor.flags & 8) != 0) {
					actor.update();
				} else {
					// removal shrinks the list unless the actor kind stays in it
					actor.remove();
					if (actor.kind != 6 && actor.kind != 10) {
						index--;
					}
					if ((actor.flags & 0x8000) != 0) {
						actor.destroy();
					}
				}
			}
			// Followers are linked from the leader through next; the walk stops at the first one
			// with hp 0 or less.
			for (Follower hero = Follower.leader; hero != null && hero.hp > 0; hero = hero.next) {
				hero.update();
			}
			if (loneFollower != null) {
				loneFollower.update();
			}
			updateStage();
		}
		updateCamera();
		collectVisible();
		if (frozen == 0) {
			computeRoutes();
			frameCounter++;
			// Every 512 frames both vectors shrink their capacity to their size.
			if ((frameCounter & 0x1ff) == 0) {
				actorList.trimToSize();
				Entity.instances.trimToSize();
			}
			// Even frames reset Unit.recentACount, odd frames Unit.recentBCount.
			if ((frameCounter & 1) == 0) {
				Unit.recentACount = 0;
				return;
			}
			Unit.recentBCount = 0;
		}
	}

	// menu page `page` of the loaded page set
	public static final void showPage(int page) {
		sceneIndex = page;
		highlightIndex = 0;
		screenMode = 2;
	}

	// keys of the current menu page: up/down move the highlight (wrapping), the left soft key goes back to
	// menuLayouts[menu][0], fire runs menuItems[menu][highlightIndex] = {action, text id, argument, unused}:
	// 0 show page argument; 1 screen = argument; 2 start level highlightIndex (the level list); 3 music on/off
	public static final void updateMenu() {
		int menu;
		// blinkCount cycles 0 to 9; drawMenu blinks a mark while it is below 5.
		blinkCount = (blinkCount + 1) % 10;
		// A page whose menu entry is negative takes no keys.
		if ((menu = sceneData[(sceneIndex << 1) + 1]) < 0) {
			return;
		}
		int last = menuItems[menu].length - 1;
		// In the level list of mode 1 (page 7) only levels up to unlockedLevel can be highlighted.
		if (gameMode == 1 && sceneIndex == 7) {
			last = unlockedLevel;
		}
		// Key flags: 65 is code -1 or KEY_NUM2, 4098 is -2 or KEY_NUM8, 131072 is -6, 262656 is -5
		// or KEY_NUM5 (see keyToFlag).
		if (consumeKey(65, true) && --highlightIndex < 0) {
			highlightIndex = last;
		}
		if (consumeKey(4098, true) && ++highlightIndex > last) {
			highlightIndex = 0;
		}
		if (consumeKey(131072, true) && menuLayouts[menu][0] >= 0) {
			showPage(menuLayouts[menu][0]);
		} else if (consumeKey(262656, true)) {
			short[] item = menuItems[menu][highlightIndex];
			switch (item[0]) {
				case 0:
					showPage(item[2]);
					break;
				case 1:
					screenMode = (byte) item[2];
					break;
				case 2:
					currentLevel = (byte) highlightIndex;
					screenMode = 6;
					break;
				case 3:
					if (musicOn = !musicOn) {
						playTrack(6);
					} else {
						stopMusic();
					}
					break;
				default:
					break;
			}
		}
	}

	// fire in the objective display (modal state 3) acknowledges it
	public static final void closeObjectiveView() {
		setState((byte) 0, 0);
	}

	// screen 6, first tick of a level start: clean level state, world held (modal 6 with no key) until
	// initLevel, menu music off, the in-level pages
	public static final void startLevelLoad(int step) {
		if (loadState == step) {
			resetState();
			setState((byte) 6, 0);
			stopMusic();
			loadResources(2);
		}
	}

	// screen 6: one loading step of the chosen level per tick, then play
	public static final void updateLevelLoad() {
		loadStage(currentLevel);
		if (loadState == 100) {
			levelReady = 1;
			screenMode = 0;
		}
	}

	// skips n - 1 whole blocks, then reads and drops the next block's length
	public static final void skipEntries(DataInputStream in, int n) {
		// For n = 3, blocks 1 and 2 are skipped and block 3's length is consumed, leaving the
		// stream at block 3's data.
		while (--n > 0) {
			skipBytes(in, readValue(in, 1));
		}
		readValue(in, 1);
	}

	// snapshot of the level's entities (the restore side has no caller)
	public static final void saveState(int slot) {
		for (int i = 0; i < entities.length; i++) {
			if (entities[i] != null) {
				entities[i].saveState();
			}
		}
	}

	// level-scoped state that unloadLevel does not clear
	public static final void resetState() {
		loadState = 0;
		levelReady = 0;
		Follower.leader = null;
		Follower.nextSlot = 0;
		Follower.base = null;
		actorList.removeAllElements();
		Entity.units.removeAllElements();
		Entity.pickups.removeAllElements();
		Entity.pendingList.removeAllElements();
		activeActor = null;
		currentScript = null;
		cameraPathCount = 0;
		cameraPathIndex = 0;
		// effect slots: count 0, every slot free (-1)
		for (int i = 1; i < 31; i++) {
			sparkEffects[i] = enemyEffects[i] = itemEffects[i] = -1;
		}
		sparkEffects[0] = enemyEffects[0] = itemEffects[0] = 0;
	}

	// unchecked, and an Exception, so the loaders' catch (Exception) still ends a failed read
	public static final RuntimeException rethrow(Throwable t) {
		return new RuntimeException(t.toString());
	}

	// runs the draw ops of page layer `layer` (-1: none). Ops (args = drawOpArgCounts[op]):
	// 0 the game world under an in-level page; 1 frame a1 of animations[a0] at (a2, a3);
	// 4 rect (a1, a2, a3, a4) filled with colors[a0]; 5 drawTextLine(text a0, a1 .. a5);
	// 6 the same with the text id levelStats[a0]; 7 the number levelStats[a0] as drawTextLine(a1 .. a5);
	// 31 drawWrappedText(a0 .. a9; a10 unused)
	public static final void drawLayer(Graphics g, int layer) {
		for (int j = 0; layer >= 0 && j < drawOps[layer].length; j++) {
			short[] a = drawArgs[layer][j];
			// Each op starts from the full-screen clip, since ops such as wrapped text narrow it.
			g.setClip(0, 0, 176, 208);
			switch (drawOps[layer][j]) {
				case 0:
					drawGame(g);
					break;
				case 1:
					animations[a[0]].draw(g, a[1], a[2], a[3], 0);
					break;
				case 4:
					g.setColor(colors[a[0]]);
					g.fillRect(a[1], a[2], a[3], a[4]);
					break;
				case 5:
					drawTextLine(g, a[0], a[1], a[2], a[3], a[4], a[5]);
					break;
				case 6:
					drawTextLine(g, levelStats[a[0]], a[1], a[2], a[3], a[4], a[5]);
					break;
				case 7:
					// Op 7 writes the number into the scratch buffer from position 0 and draws it
					// as text id -2.
					textPos = 0;
					writeNumber(levelStats[a[0]]);
					drawTextLine(g, -2, a[1], a[2], a[3], a[4], a[5]);
					break;
				case 31:
					drawWrappedText(g, a[0], a[1], a[2], a[3], a[4], a[5], a[6], a[7], a[8], a[9]);
					break;
				default:
					break;
			}
		}
	}

	// one line of a level script (levelScripts[s], started by Entity.runAction): op, then its arguments.
	// Ops of the shipped levels: 15 n wait n frames (counted in modalTimer, which modal state 4 leaves alone);
	// 17 x y the camera to (x, y) (moves the script's actor, which the camera follows); 19 re-check the
	// objectives; 21 id title in the HUD panel; 22 n n grenades more (the HUD is redrawn when the script
	// ends); 23 e entity e out of play. A line past the end finishes the script.
	public static final void runScriptLine(short[][] script, int line) {
		if (line >= script.length) {
			scriptFinished = true;
			return;
		}
		short[] a = script[line];
		switch (a[0]) {
			case 15:
				// Example for op 15 with n = 3: the first call sets modalTimer to 3 and counts it
				// to 2, so scriptLine is moved back and the line repeats; the next calls count to
				// 1 and 0, and the script moves on after 3 frames. When skipping, these repeats
				// run at once.
				if (modalTimer <= 0) {
					modalTimer = a[1];
				}
				if (--modalTimer > 0) {
					scriptLine--;
				}
				break;
			case 17:
				activeActor.posX = a[1];
				activeActor.posY = a[2];
				break;
			case 19:
				advancePending = true;
				break;
			case 21:
				timers[21] = a[1];
				break;
			case 22:
				Follower.ammo[0] += a[1];
				break;
			case 23:
				entities[a[1]].reset();
				break;
			default:
				break;
		}
	}


    // gathers the entities near the view, picks the cursor's hover target and
    // links the visible ones into one draw-ordered list
    public static final void collectVisible() {
        int rowStart;
        // Buckets are 96 px wide and the scan reaches 100 px beyond the view on every side; for
        // example a view top of 250 starts at row (250 - 100) / 96 = 1.
        if ((rowStart = (viewRect[1] - 100) / 96) < 0) {
            rowStart = 0;
        }
        int colStart;
        if ((colStart = (viewRect[0] - 100) / 96) < 0) {
            colStart = 0;
        }
        int slot = 0;
        int headPlain = -1;
        int tailPlain = -1;
        int headGroup40 = -1;
        int tailGroup40 = -1;
        int headGroup80 = -1;
        int tailGroup80 = -1;
        int headGroup1M = -1;
        int tailGroup1M = -1;
        // The hover target and command type are rebuilt from scratch each frame.
        Follower.target = null;
        Follower.commandType = 1;
        for (; rowStart < gridRowY.length && gridRowY[rowStart] <= viewRect[3] + 100; rowStart++) {
            for (int col = colStart; col < gridColX.length && gridColX[col] <= viewRect[2] + 100; col++) {
                Entity ent = spriteGrid[rowStart][col];
                while (ent != null) {
                    Entity entity = ent;
                    ent = ent.nextInCell;
                    // Kind 22 is neither handled nor drawn.
                    if (entity.kind != 22) {
                        // Kind 21 is triggered when its flag 16 is set and the leader stands
                        // inside its bounds; it still goes on to the draw test below.
                        if (entity.kind == 21) {
                            if ((entity.flags & 16) == 16 && Follower.leader != null
                                    && containsPoint(entity.getBounds(), Follower.leader.posX, Follower.leader.posY)) {
                                entity.setTriggered(true);
                            }
                        } else if (entity.kind == 11) {
                            try {
                                boolean leaderInside;
                                if (stageState != 0) {
                                    leaderInside = false;
                                } else if (advancePending) {
                                    leaderInside = false;
                                } else if (0 != modalState) {
                                    leaderInside = false;
                                } else if (Follower.leader != null && (entity.flags & 16) == 16) {
                                    leaderInside = containsPoint(entity.getBounds(), Follower.leader.posX, Follower.leader.posY);
                                } else {
                                    leaderInside = false;
                                }
                                if (leaderInside) {
                                    entity.runAction(5, entity.id);
                                    entity.runAction(1, entity.id);
                                    entity.runAction(3, entity.id);
                                    entity.runAction(2, entity.id);
                                    entity.runAction(9, entity.id);
                                    entity.runAction(4, entity.id);
                                    if (entity.stats[7] == 1) {
                                        Follower.disbandChain();
                                    }
                                    entity.setTriggered(true);
                                    entity.remove();
                                }
                                continue;
                            } catch (Exception ex) {
                                continue;
                            }
                        }
                        // Only entities with flag 512 are drawn or can be hovered. Hovering also
                        // needs flag 1024, targetLock 0, followers not paused and a cursor tile
                        // with no bit of mask 32.
                        if ((entity.flags & 512) != 0) {
                            int canTarget = entity.targetLock == 0 && (entity.flags & 1024) == 1024 && !Follower.isPaused ? 1 : 0;
                            if (Follower.leader != null && canTarget != 0 && entity.kind != 2
                                    && getTile(Follower.cursor.posX, Follower.cursor.posY, true, 32) == 0) {
                                if (entity.kind == 0) {
                                    // A unit counts as near within 30 px of a point 16 px above
                                    // it. With leader flag 0x80000 the cursor is pulled a third of
                                    // the remaining way each frame (30 px away becomes 20),
                                    // otherwise cursorOnTarget is set. Every targetable unit in
                                    // the scan is highlighted, hovered or not.
                                    Unit unit = (Unit) entity;
                                    if (Follower.cursor.isNear(entity.posX, entity.posY - 16, 30)) {
                                        if (0 != (Follower.leader.flags & 0x80000)) {
                                            Follower.cursor.posX += (unit.posX - Follower.cursor.posX) / 3;
                                            Follower.cursor.posY += (unit.posY - 16 - Follower.cursor.posY) / 3;
                                        } else {
                                            Follower.cursorOnTarget = true;
                                        }
                                    }
                                    unit.highlight();
                                } else if (Follower.target == null && (Follower.mode != 2 || entity.kind == 17)
                                        && containsPoint(entity.getBounds(), Follower.cursor.posX, Follower.cursor.posY)) {
                                    Follower.target = entity;
                                    if (0 != (Follower.leader.flags & 0x80000) && entity.kind != 12) {
                                        Follower.cursorOnTarget = true;
                                    }
                                }
                                // In mode 3 the target is dropped when the line from leader to
                                // cursor hits the map.
                                if (Follower.mode == 3 && castLine(Follower.leader.posX, Follower.leader.posY,
                                        Follower.cursor.posX, Follower.cursor.posY, 6, 55, lineHitPoint)) {
                                    Follower.target = null;
                                }
                            }
                            drawList[slot] = entity;
                            // Four lists set draw order: flag 64 entities are prepended, so the
                            // last found draws first; flag 128 and 0x1000000 entities are appended
                            // in scan order; all others are sorted by posY.
                            if ((entity.flags & 64) != 0) {
                                if (headGroup40 < 0) {
                                    headGroup40 = slot;
                                    tailGroup40 = slot;
                                    drawListNext[slot] = -1;
                                } else {
                                    drawListNext[slot] = (short) headGroup40;
                                    headGroup40 = slot;
                                }
                            } else if ((entity.flags & 128) != 0) {
                                if (tailGroup80 < 0) {
                                    headGroup80 = slot;
                                    tailGroup80 = slot;
                                    drawListNext[slot] = -1;
                                } else {
                                    drawListNext[slot] = -1;
                                    drawListNext[tailGroup80] = (short) slot;
                                    tailGroup80 = slot;
                                }
                            } else if ((entity.flags & 0x1000000) != 0) {
                                if (tailGroup1M < 0) {
                                    headGroup1M = slot;
                                    tailGroup1M = slot;
                                    drawListNext[slot] = -1;
                                } else {
                                    drawListNext[slot] = -1;
                                    drawListNext[tailGroup1M] = (short) slot;
                                    tailGroup1M = slot;
                                }
                            } else if (headPlain < 0) {
                                drawListNext[slot] = -1;
                                headPlain = slot;
                                tailPlain = slot;
                            } else {
                                int prev = -1;
                                int cur = headPlain;
                                // kinds 2 and 7 sort as if standing 2 px higher
                                int checkY = entity.posY;
                                if (entity.kind == 2 || entity.kind == 7) {
                                    checkY -= 2;
                                }
                                // posY stays ascending: an entity goes after every entry whose
                                // posY is at most its own, so lower entities draw later, over
                                // higher ones. A kind 2 or 7 at y 81 compares as 79 and goes
                                // before an entry at y 80.
                                while (cur >= 0 && checkY >= drawList[cur].posY) {
                                    prev = cur;
                                    cur = drawListNext[cur];
                                }
                                drawListNext[slot] = (short) cur;
                                if (prev < 0) {
                                    headPlain = slot;
                                } else {
                                    drawListNext[prev] = (short) slot;
                                }
                                if (cur < 0) {
                                    tailPlain = slot;
                                }
                            }
                            slot++;
                        }
                    }
                }
            }
        }
        // Chain order: flag 64 list, then 0x1000000, then the sorted list, then flag 128 last;
        // prev tracks the tail of the last non-empty list so empty lists are skipped.
        drawListHead = -1;
        int prev = -1;
        // chain the four lists so iterating drawListNext walks them in draw order
        if (headGroup40 != -1) {
            drawListHead = (short) headGroup40;
            prev = tailGroup40;
            drawListNext[prev] = (short) headGroup1M;
        }
        if (headGroup1M != -1) {
            if (drawListHead == -1) {
                drawListHead = (short) headGroup1M;
            }
            prev = tailGroup1M;
            drawListNext[prev] = (short) headPlain;
        } else if (drawListHead != -1) {
            drawListNext[prev] = (short) headPlain;
        }
        if (headPlain != -1) {
            if (drawListHead == -1) {
                drawListHead = (short) headPlain;
            }
            drawListNext[tailPlain] = (short) headGroup80;
        } else if (drawListHead != -1) {
            drawListNext[prev] = (short) headGroup80;
        }
        if (headGroup80 != -1 && drawListHead == -1) {
            drawListHead = (short) headGroup80;
        }
        // -4194305 is the complement of 0x400000; the cursor's blocked flag is cleared before it
        // is decided again.
        Follower.cursor.flags &= -4194305;
        short cursorX = Follower.cursor.posX;
        int checkY = Follower.cursor.posY;
        // When the cursor tile's mask-55 value is exactly 1, a unit target is cancelled at once;
        // for anything else the bit-32 test below looks at the tile one tile higher instead of the
        // cursor tile.
        if (1 == getTile(cursorX, checkY, true, 55)) {
            if (Follower.target != null && Follower.target.kind == 0) {
                Follower.cursor.animId = 1;
                Follower.cursor.flags |= 0x400000;
                Follower.cursor.setAnimation(1, 0);
                Follower.target = null;
                return;
            }
            checkY -= tileSize;
        }
        // A bit-32 tile shows cursor animation 1, sets flag 0x400000 and clears the target.
        if (getTile(cursorX, checkY, true, 32) != 0) {
            Follower.cursor.animId = 1;
            Follower.cursor.flags |= 0x400000;
            Follower.cursor.setAnimation(1, 0);
            Follower.target = null;
        }
    }

    /**
     * Applies an explosion at source: stats[1] 1 deals 1024 within 200 px, any other value 2303
     * within 50 px. Active entities in the buckets overlapping a 150 px box are tested by
     * approxDistance, measured to a point 16 px above followers and units (kinds 2 and 0), and by
     * a map line check; entities behind map tiles are spared. Kind 14 hit by the short-range blast
     * gets stats[5] = -1 instead of damage. Flag 0x80 puts the source into the draw group
     * collectVisible chains last.
     */
    public static final void detonate(Entity source) {
        int range;
        source.flags |= 0x80;
        int amount;
        if (source.stats[1] == 1) {
            amount = 1024;
            range = 200;
        } else {
            amount = 2303;
            range = 50;
        }
        blastArea[0] = (short) (source.posX - 150);
        blastArea[2] = (short) (source.posX + 150);
        blastArea[1] = (short) (source.posY - 150);
        blastArea[3] = (short) (source.posY + 150);
        int rowStart;
        if ((rowStart = blastArea[1] / 96) < 0) {
            rowStart = 0;
        }
        int colStart;
        if ((colStart = blastArea[0] / 96) < 0) {
            colStart = 0;
        }
        for (; rowStart < gridRowY.length && gridRowY[rowStart] <= blastArea[3]; rowStart++) {
            for (int col = colStart; col < gridColX.length && gridColX[col] <= blastArea[2]; col++) {
                Entity ent = spriteGrid[rowStart][col];
                while (ent != null) {
                    Entity other = ent;
                    ent = ent.nextInCell;
                    if ((other.flags & 8) != 0) {
                        int dx = other.posX - source.posX;
                        int dy = other.posY - source.posY;
                        if (other.kind == 2 || other.kind == 0) {
                            dy -= 16;
                        }
                        int dist;
                        if ((dist = approxDistance(dx, dy)) < range) {
                            if (!castLine(source.posX, source.posY, other.posX, other.posY, 6, 55, lineHitPoint)) {
                                if (other.kind == 14 && amount != 1024) {
                                    other.stats[5] = -1;
                                } else {
                                    // Only stats[1] 0 blasts knock back, by 32 in the blast's
                                    // direction code; followers in cover are not moved, and with
                                    // bit 0 of cheatFlags no follower is.
                                    if (source.stats[1] == 0) {
                                        int knockable = 1;
                                        if (other.kind == 2 && ((Follower) other).inCover) {
                                            knockable = 0;
                                        }
                                        if (knockable != 0 && (!isFlagSet(0) || other.kind != 2)) {
                                            other.knockBack(directionCode(8, dx, dy), 32);
                                        }
                                    }
                                    other.takeDamage(source, amount);
                                }
                            }
                        }
                        // Units within 150 px that are alive and active get event 9, even outside
                        // the damage range or behind the map.
                        if (dist < 150 && other.hp > 0 && other.kind == 0 && (other.flags & 8) == 8) {
                            other.handleEvent(9, other.id, other.id);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hiding the canvas clears held keys; in play it opens the pause page (which stops music),
     * elsewhere a playing track is recorded in resumeTrack before music stops.
     */
    public final void hideNotify() {
        isHidden = true;
        heldKeys = 0;
        if (screenMode == 0) {
            resumeTrack = -1;
            openPauseMenu();
            return;
        }
        if (currentTrack >= 0 && players[currentTrack] != null
                && players[currentTrack].getState() == Player.STARTED) {
            resumeTrack = currentTrack;
        }
        stopMusic();
    }

    /**
     * Returning to the ads screen reopens its menu at the first entry; held keys and the debug
     * view are reset.
     */
    public final void showNotify() {
        if (screenMode == 9) {
            adsMenuOpen = true;
            menuIndex = 0;
        }
        isHidden = false;
        debugView = false;
        heldKeys = 0;
    }

    /**
     * Makes this canvas current on the MIDlet's display.
     */
    public final void show() {
        System.gc();
        display = Display.getDisplay(CMIDlet.instance);
        display.setCurrent(this);
    }

    /**
     * Saves progress before the MIDlet is destroyed.
     */
    public static final void exit() {
        saveGame();
        CMIDlet.instance.destroyApp(true);
    }

    /**
     * Runs after each paint. While hidden it neither ticks nor repaints, so the loop stops; once
     * isRunning is false it exits.
     */
    public final void run() {
        if (!isHidden) {
            if (isRunning) {
                try {
                    // frame cap: wait until 66 ms have passed since the last frame
                    tick();
                    while (System.currentTimeMillis() - lastFrameTime < 66L) {
                        Thread.yield();
                    }
                    lastFrameTime = System.currentTimeMillis();
                } catch (Exception ex) {
                }
                repaint();
                return;
            }
            exit();
        }
    }

    // breadth-first search from the next queued node: stores hop counts and the
    // first edge towards every node, and queues newly seen neighbours
    private static void computeRoutes() {
        if (routeHead < routeTail) {
            byte start = routeQueue[routeHead];
            // Resets the start's row: 0 hops to itself, 127 and no edge for every other cell.
            for (byte t = 0; t < navCells.length; t++) {
                visited[t] = false;
                routeFirstEdge[start][t] = -1;
                if (start == t) {
                    routeHops[start][t] = 0;
                } else {
                    // 127 marks a node not reached
                    routeHops[start][t] = Byte.MAX_VALUE;
                }
            }
            // absDx and absDy serve here as read and write index of searchQueue.
            absDx = 0;
            absDy = 0;
            visited[start] = true;
            routeQueued[start] = true;
            // Direct neighbours get 1 hop and the joining edge as first edge. initLevel queues
            // every cell, so the routeQueued test normally finds them already queued.
            for (byte t = 0; t < cellEdgeCounts[start]; t++) {
                byte edgeId = cellEdges[start][t];
                byte other;
                if (edgeCellA[edgeId] != start) {
                    other = edgeCellA[edgeId];
                } else {
                    other = edgeCellB[edgeId];
                }
                searchQueue[absDy++] = other;
                visited[other] = true;
                routeHops[start][other] = 1;
                routeFirstEdge[start][other] = edgeId;
                if (!routeQueued[other]) {
                    routeQueue[routeTail++] = other;
                    routeQueued[other] = true;
                }
            }
            // Each newly reached cell inherits the first edge of the cell it was reached from.
            // Example: A joined to B by e1 and B to C by e2 gives C 2 hops from A with first edge
            // e1.
            while (absDx < absDy) {
                byte cur = searchQueue[absDx++];
                for (byte edge = 0; edge < cellEdgeCounts[cur]; edge++) {
                    byte edgeId = cellEdges[cur][edge];
                    byte other;
                    if (edgeCellA[edgeId] != cur) {
                        other = edgeCellA[edgeId];
                    } else {
                        other = edgeCellB[edgeId];
                    }
                    if (!visited[other]) {
                        searchQueue[absDy++] = other;
                        visited[other] = true;
                        routeHops[start][other] = (byte) (routeHops[start][cur] + 1);
                        routeFirstEdge[start][other] = routeFirstEdge[start][cur];
                    }
                }
            }
            routeHead++;
        }
    }

    /**
     * Chooses a direction code (0..7) for mover towards pixel (x, y), or -1. targets holds up to
     * two nav cells around the goal (-1 for none). The smallest hop count between the mover's
     * routeNodes and the targets wins; above 0 the mover steers to the passage point of that
     * route's first edge, else straight to (x, y). A local search then tries neighbouring tiles in
     * a searchOrder array, skipping mover.backDir and tiles whose cost under the mover's mask
     * exceeds 1.
     */
    public static final int getPathDir(Entity mover, int x, int y, byte[] targets) {
        byte targetA;
        byte targetB;
        if (targets == null) {
            targetA = -1;
            targetB = -1;
        } else {
            targetA = targets[0];
            targetB = targets[1];
        }
        // A goal tile with cost above 1 under mask 23 cannot be reached.
        if (getTile(x, y, true, 23) > 1) {
            return -1;
        }
        short bestDist = Byte.MAX_VALUE;
        short bestEdge = -1;
        for (int n = 0; n < mover.routeNodes.length; n++) {
            if (mover.routeNodes[n] >= 0) {
                short distA;
                if (targetA >= 0 && (distA = routeHops[mover.routeNodes[n]][targetA]) < bestDist) {
                    bestDist = distA;
                    bestEdge = routeFirstEdge[mover.routeNodes[n]][targetA];
                }
                short distB;
                if (targetB >= 0 && (distB = routeHops[mover.routeNodes[n]][targetB]) < bestDist) {
                    bestDist = distB;
                    bestEdge = routeFirstEdge[mover.routeNodes[n]][targetB];
                }
            }
        }
        // 127 left in place means no route to either target.
        if (bestDist == Byte.MAX_VALUE) {
            return -1;
        }
        short ownX = mover.posX;
        short ownY = mover.posY;
        if (bestDist > 0) {
            x = edgeX[bestEdge];
            y = edgeY[bestEdge];
        }
        deltaX = x - ownX;
        deltaY = y - ownY;
        pathDir = directionCode(8, deltaX, deltaY);
        stepCol = (short) (x >> tileShift);
        stepRow = (short) (y >> tileShift);
        // A steering point off the map fails.
        if (stepCol < 0) {
            return -1;
        }
        if (stepCol > mapWidth - 1) {
            return -1;
        }
        if (stepRow < 0) {
            return -1;
        }
        if (stepRow > mapHeight - 1) {
            return -1;
        }
        ownCol = (short) (ownX >> tileShift);
        ownRow = (short) (ownY >> tileShift);
        // Already in the steering tile: the raw direction is returned without further checks.
        if (stepCol == ownCol && stepRow == ownRow) {
            return pathDir;
        }
        if (getTile(stepCol, stepRow, false, 23) > 1) {
            return -1;
        }
        // Unless the mover (for a follower, its indicator) is blocked, its last step direction is
        // kept while its steps count is below 5; flag 0x2000000 skips this once and is cleared.
        if (mover.kind == 2 ? !((Follower) mover).indicator.moveBlocked : !mover.moveBlocked) {
            if ((mover.flags & 0x2000000) == 0) {
                if (mover.kind == 2) {
                    if (((Follower) mover).indicator.steps < 5) {
                        return ((Follower) mover).indicator.lastStepDir;
                    }
                } else if (mover.kind == 0 && mover.steps < 5) {
                    return mover.lastStepDir;
                }
            } else {
                mover.flags &= -33554433;
            }
        }
        // Set when the steering tile differs in both column and row although pathDir is an axis
        // code (directionCode gives even codes for the four axes); the wide search orders are then
        // used.
        int diagonal = ownCol != stepCol && ownRow != stepRow && (pathDir & 1) == 0
                ? 1 : 0;
        byte[] dirs;
        // The side tried first is the one isAhead reports for pathDir + 2, the code two steps
        // round.
        if (isAhead(pathDir + 2 & 7, deltaX, deltaY)) {
            dirs = diagonal != 0 ? searchOrderWideCw : searchOrderCw;
        } else {
            dirs = diagonal != 0 ? searchOrderWideCcw : searchOrderCcw;
        }
        // Followers (kind 2) test cost bits of mask 55, others of mask 31.
        int maxCost;
        if (mover.kind == 2) {
            maxCost = 55;
        } else {
            maxCost = 31;
        }
        int blockedFirst = 0;
        int length = dirs.length;
        int wallHit = 0;
        short wallX = -1;
        short wallY = -1;
        for (int k = 0; k < length; k++) {
            // From the fourth candidate on, a wall tile seen by a unit (cost bit 8) is marked with
            // bit 128 in mapData and the search gives up.
            if (k > 2 && wallHit != 0) {
                mapData[wallY * mapWidth + wallX] = (byte) (128 | mapData[wallY * mapWidth + wallX]);
                return -1;
            }
            int dir = pathDir + dirs[k] & 7;
            stepCol = (short) (ownCol + Entity.dirX[dir]);
            stepRow = (short) (ownRow + Entity.dirY[dir]);
            if (k == 0) {
                byte cost;
                blockedFirst = (cost = getTile(stepCol, stepRow, false, maxCost)) > 1 ? 1 : 0;
                if (mover.kind == 0 && 0 != (cost & 8)) {
                    wallHit = 1;
                    wallX = stepCol;
                    wallY = stepRow;
                }
            }
            // A candidate equal to backDir is skipped.
            if (mover.backDir == -1 || mover.backDir != dir) {
                if (k == 0) {
                    // The direct direction is taken at once when it is an axis code and its tile
                    // is free.
                    if ((pathDir & 1) == 0 && blockedFirst == 0) {
                        return pathDir;
                    }
                } else {
                    byte cost;
                    if ((cost = getTile(stepCol, stepRow, false, maxCost)) <= 1) {
                        // From the fourth candidate any free tile wins. Among the first three, a
                        // free direct tile keeps pathDir (or this candidate when pathDir is the
                        // back direction); otherwise a diagonal candidate also needs the tile of a
                        // later candidate in the order (1 on in the wide orders, 2 on otherwise)
                        // to have cost 0.
                        if (k >= 3) {
                            return (byte) dir;
                        }
                        if (blockedFirst == 0) {
                            if (pathDir == mover.backDir) {
                                return dir;
                            }
                            return pathDir;
                        }
                        short sx = (short) (ownCol + Entity.dirX[pathDir + dirs[k + (diagonal != 0 ? 1 : 2)] & 7]);
                        short sy = (short) (ownRow + Entity.dirY[pathDir + dirs[k + (diagonal != 0 ? 1 : 2)] & 7]);
                        if ((dir & 1) == 0 || getTile(sx, sy, false, maxCost) < 1) {
                            return (byte) dir;
                        }
                    } else if (mover.kind == 0 && 0 != (cost & 8)) {
                        wallHit = 1;
                        wallX = stepCol;
                        wallY = stepRow;
                    }
                }
            }
        }
        return -1;
    }

    // clears (clear == true) or sets the given bits in the collision map for a rectangle in pixels
    public static final void markRect(short[] rect, int bit, boolean clear) {
        // inset by 4 px on every side
        markArea(rect[0] + 4, rect[1] + 4, rect[2] - 4, rect[3] - 4, bit, clear);
    }

    /**
     * Sets or clears mask bits on every tile touched by the pixel rectangle, both corners
     * inclusive, skipping tiles off the map; for clear the mask is inverted once so the loop can
     * AND it in. Example with 16-px tiles: markRect on {0, 0, 40, 20} covers pixels 4..36 by
     * 4..16, columns 0 to 2 of rows 0 and 1.
     */
    public static final void markArea(int x1, int y1, int x2, int y2, int mask, boolean clear) {
        int c1 = x1 >> tileShift;
        int r1 = y1 >> tileShift;
        int c2 = x2 >> tileShift;
        int r2 = y2 >> tileShift;
        int idx = mapWidth * r1 + c1;
        int startC = c1;
        if (clear) {
            mask ^= -1;
        }
        for (; r1 <= r2; r1++) {
            int p = idx;
            for (int cc = startC; cc <= c2; cc++, p++) {
                if (cc >= 0 && cc < mapWidth && r1 >= 0 && r1 < mapHeight) {
                    if (clear) {
                        mapData[p] &= mask;
                    } else {
                        mapData[p] |= mask;
                    }
                }
            }
            idx += mapWidth;
        }
    }

    /**
     * Returns the tile byte ANDed with mask; toTile converts pixel coordinates first. A position
     * off the map returns 7 whatever the mask, which exceeds the limits getPathDir and castLine
     * test against.
     */
    public static final byte getTile(int x, int y, boolean toTile, int mask) {
        if (toTile) {
            x >>= tileShift;
            y >>= tileShift;
        }
        if (x >= 0 && x < mapWidth && y >= 0 && y < mapHeight) {
            return (byte) (mapData[y * mapWidth + x] & mask);
        }
        return 7;
    }

    /**
     * Updates the pair of nav cells containing (x, y) from the previous pair (null: none). Two
     * known cells: the second is dropped if the point left it, or replaces the first if the point
     * left the first. One known: its neighbours are checked and the first containing the point
     * becomes second, or first when the point has left the old cell; with no such neighbour the
     * old cell is kept. None known: every cell is scanned, stopping at two.
     */
    public static final byte[] cellsAt(int x, int y, byte[] pair) {
        byte first;
        byte second;
        if (pair == null) {
            first = -1;
            second = -1;
        } else {
            first = pair[0];
            second = pair[1];
        }
        cellPair[0] = first;
        cellPair[1] = second;
        if (second >= 0) {
            if (!containsPoint(navCells[second], x, y)) {
                cellPair[1] = -1;
            } else if (!containsPoint(navCells[first], x, y)) {
                cellPair[0] = second;
                cellPair[1] = -1;
            }
        } else if (first >= 0) {
            for (int i = 0; i < cellEdgeCounts[first]; i++) {
                byte t;
                if (first != edgeCellA[cellEdges[first][i]]) {
                    t = edgeCellA[cellEdges[first][i]];
                } else {
                    t = edgeCellB[cellEdges[first][i]];
                }
                if (containsPoint(navCells[t], x, y)) {
                    if (containsPoint(navCells[first], x, y)) {
                        cellPair[1] = t;
                        return cellPair;
                    }
                    cellPair[0] = t;
                    return cellPair;
                }
            }
        } else {
            int n = 0;
            for (byte t = 0; t < navCells.length; t++) {
                if (containsPoint(navCells[t], x, y)) {
                    cellPair[n++] = t;
                    if (n >= 2) {
                        break;
                    }
                }
            }
        }
        return cellPair;
    }


   /**
    * Prepares a loaded level for play, as the last step of loadStage: resets the typed text, modal
    * state and stats 1 to 9, builds the 96-px buckets and the 60-slot draw list, activates
    * entities, links the objective chain, queues every nav cell for computeRoutes, and places
    * cursor and camera and sets ammo and texts from the first objective.
    */
   public static final void initLevel() {
      cameraX = 0;
      cameraY = 0;
      isTyping = true;
      typingTextIndex = 0;
      animStep = 0;
      animOffset = 0;
      setState((byte)0, 0);
      objectiveDelay = -1;

      for(int i = 1; i <= 9; ++i) {
         levelStats[i] = 0;
      }

      // Bucket counts round up: a 40-tile map of 16-px tiles is 640 px, and (640 - 1) / 96 + 1 = 7
      // columns.
      short cols = (short)((mapWidth * tileSize - 1) / 96 + 1);
      short rows = (short)((mapHeight * tileSize - 1) / 96 + 1);
      gridColX = new short[cols];
      gridRowY = new short[rows];
      spriteGrid = new Entity[rows][cols];

      int index;
      for(index = 0; index < gridColX.length; ++index) {
         gridColX[index] = (short)(index * 96);
      }

      for(index = 0; index < gridRowY.length; ++index) {
         gridRowY[index] = (short)(index * 96);
      }

      drawList = new Entity[60];
      drawListNext = new short[60];

      for(index = 0; index < entities.length; ++index) {
         if(entities[index] != null) {
            entities[index].activate(false);
         }
      }

      // Link the collected nodes into a chain: each is followed by the node its stats[8] names; the one that
      // names none ends it, and the walk back from there finds the first.
      for(index = 0; index < objectiveNodes.size(); ++index) {
         Entity node;
         short nextId;
         if((nextId = (node = (Entity)objectiveNodes.elementAt(index)).stats[8]) >= 0) {
            entities[nextId].prevNode = node;
            node.nextNode = entities[nextId];
         } else {
            firstObjective = node;
         }
      }

      objectiveNodes.removeAllElements();
      objectiveNodes.trimToSize();

      while(firstObjective.prevNode != null) {
         firstObjective = firstObjective.prevNode;
      }

      currentObjective = firstObjective;
      // stageState 3 makes the first updateStage start the objective check at once.
      stageState = 3;
      // deltaX is scratch here: the first objective's stats[14] becomes the overlay kind of
      // drawOverlays (2 draws rain), negative values 0.
      deltaX = firstObjective.stats[14];
      if(deltaX > 0) {
         timers[13] = deltaX;
      } else {
         timers[13] = 0;
      }

      timers[18] = 0;

      int count = navCells.length;
      routeFirstEdge = new byte[count][count];
      routeHops = new byte[count][count];
      searchQueue = new byte[count];
      visited = new boolean[count];
      routeQueue = new byte[count];
      routeQueued = new boolean[count];
      // Every cell starts queued, so computeRoutes fills one row of the route tables per unfrozen
      // frame until all count rows exist.
      routeTail = count;
      routeHead = 0;

      for(byte cell = 0; cell < count; ++cell) {
         routeQueue[cell] = cell;
         routeQueued[cell] = true;
      }

      bossHealth = 0;
      isInvincible = false;
      Follower.cursor.posX = (short)(Follower.leader.posX + 16 * Entity.dirX[Follower.leader.dir]);
      Follower.cursor.posY = (short)(Follower.leader.posY + 16 * Entity.dirY[Follower.leader.dir]);
      // The camera centres on the cursor (the 176 by 180 view has its centre at 88, 90), then
      // slides to the leader within one frame.
      cameraX = (short)(Follower.cursor.posX - 88);
      cameraY = (short)(Follower.cursor.posY - 90);
      startSlide(Follower.leader.posX, Follower.leader.posY, 1);
      Follower.ammo[0] = firstObjective.stats[2];
      Follower.ammo[1] = firstObjective.stats[4];
      updateHud(2, 0, Follower.ammo[0]);
      updateHud(2, 1, Follower.ammo[1]);
      // stats[6] of an objective names the first entity it waits for, further ones linked through
      // their own stats[6] (see updateStage); that entity receives event 1.
      if(firstObjective.stats[6] >= 0) {
         entities[firstObjective.stats[6]].handleEvent(1, 0, 0);
      }

      levelStats[10] = currentObjective.stats[7];
      levelStats[11] = currentObjective.stats[11];
      levelStats[12] = currentObjective.stats[12];
      if(Follower.mode != 6 && Follower.mode != 7) {
         Follower.mode = 0;
      }

   }

   /**
    * Frees level data after resetState so memory is free for the next load: map, nav graph, route
    * tables, grid, the level's sprite sets and the HUD panel. images and tileSetImages are kept
    * for later levels.
    */
   public static final void unloadLevel() {
      resetState();
      timers[15] = 0;
      timers[22] = -1;
      entities = null;
      unitScripts = null;
      mapData = null;
      navCells = null;
      cellEdgeCounts = null;
      cellEdges = null;
      edgeX = null;
      edgeY = null;
      edgeCellA = null;
      edgeCellB = null;
      objectiveNodes.removeAllElements();
      objectiveNodes.trimToSize();
      currentObjective = null;
      firstObjective = null;
      gridColX = null;
      gridRowY = null;
      spriteGrid = null;
      drawList = null;
      drawListNext = null;
      routeFirstEdge = null;
      routeHops = null;
      routeQueue = null;
      routeQueued = null;
      visited = null;
      searchQueue = null;
      frameCounter = 0;
      Entity.totalCount = 0;
      Entity.liveCount = 0;
      Entity.eventCount = 0;
      Follower.target = null;
      Follower.selected = null;
      Unit.pointPathState[2] = -1;
      Unit.entityPathState[2] = -1;
      Unit.recentACount = 0;
      Unit.recentBCount = 0;

      for(int index = 0; index < 10; ++index) {
         Unit.recentA[index] = null;
         Unit.recentB[index] = null;
      }

      Follower.cursor = null;
      Follower.marker = null;
      sparkSprite = null;
      indicatorSprite = null;
      doorMenuSprite = null;
      iconSprite = null;
      hudSprite = null;
      projectileTemplates = null;
      Entity.spriteIds = null;
      Entity.codeRecords = null;
      Entity.sequenceSteps = null;
      Entity.frameParts = null;
      tileLayers = null;
      tileFlips = null;
      if(animations != null) {
         for(int index = 0; index < animations.length; ++index) {
            if(animations[index] != null) {
               animations[index].release();
               animations[index] = null;
            }
         }

         animations = null;
      }

      hudImage = null;
      hudGraphics = null;
      System.gc();
   }

   /**
    * Advances the objectives once per unfrozen frame unless the level is ending (modal 5); no
    * followers left loses the level. A pending check walks the entities linked from the current
    * objective through stats[6]: a status of -1 loses, any other status than 1 keeps playing, and
    * all 1 completes the objective (stageState 2), running its actions 1, 2, 3 and 5 unless it is
    * the first; the last objective wins. The next frame then moves on.
    */
   public static final void updateStage() {
      if(modalState != 5) {
         if(Follower.chainLength <= 0) {
            endLevel(Follower.leader, -1);
         } else {
            Entity cur;
            if(stageState == 3) {
               stageState = 0;
               advancePending = true;
            } else if(stageState == 2) {
               // Moves to the next node, skipping nodes that wait for no entity (stats[6]
               // negative); past the first, timers[18] takes firstObjective.stats[3], and action 4
               // of the new objective runs.
               currentObjective = currentObjective.nextNode;
               if(currentObjective == null) {
                  return;
               }

               while(currentObjective.stats[6] < 0) {
                  currentObjective = currentObjective.nextNode;
               }

               if(currentObjective != firstObjective) {
                  timers[18] = firstObjective.stats[3];
               }

               timers[4] = 0;
               currentObjective.runAction(4, currentObjective.id);
               // objectiveDelay still holds the previous objective's stats[10]; when not 0, the
               // next node with stats[10] not 0 is shown in modal state 3 for that many frames (20
               // when negative), titled by its stats[7].
               if(objectiveDelay != 0) {
                  cur = currentObjective;

                  while(cur != null && cur.stats[10] == 0) {
                     cur = cur.nextNode;
                  }

                  if(cur != null) {
                     timers[5] = cur.stats[7];
                     short delay;
                     if((delay = cur.stats[10]) < 0) {
                        delay = 20;
                     }

                     setState((byte)3, delay);
                  }
               }

               objectiveDelay = currentObjective.stats[10];
               stageState = 0;
            } else if(advancePending) {
               advancePending = false;
               stageState = 2;

               short index;
               int state;
               for(index = currentObjective.stats[6]; index >= 0; index = entities[index].stats[6]) {
                  if((state = entities[index].status) == -1) {
                     endLevel(entities[index], -1);
                     return;
                  }

                  if(state != 1) {
                     stageState = 0;
                  }
               }

               if(stageState == 2) {
                  if(currentObjective != firstObjective) {
                     currentObjective.runAction(1, currentObjective.id);
                     currentObjective.runAction(2, currentObjective.id);
                     currentObjective.runAction(3, currentObjective.id);
                     currentObjective.runAction(5, currentObjective.id);
                  }

                  if(currentObjective.nextNode == null) {
                     endLevel(Follower.leader, 1);
                  }

               }
            }
         }
      }
   }

   /**
    * Ends the level as won (1) or lost (-1): the camera slides to ent within 4 frames, any camera
    * tour is dropped, and input and music stop. A win records survivors and their hit points,
    * scores, updates the best score, unlocks the next level and saves. Modal state 5 then runs for
    * 20 frames after a win or 50 after a loss.
    */
   public static final void endLevel(Entity ent, int state) {
      if(ent != null) {
         cameraPathCount = 0;
         cameraPathIndex = 0;
         startSlide(ent.posX, ent.posY, 4);
      }

      Follower.selected = null;
      Follower.inputEnabled = false;
      timers[15] = state == 1?1:2;
      stageState = state;
      gameCompleted = false;
      newBestScore = false;
      stopMusic();
      if(state == 1) {
         levelStats[7] = Follower.chainLength;

         for(Follower follower = Follower.leader; follower != null && follower.hp > 0; follower = follower.next) {
            levelStats[8] += follower.hp;
         }

         updateScore();
         if(bestScores[currentLevel] < levelStats[9]) {
            bestScores[currentLevel] = levelStats[9];
            newBestScore = true;
         }

         // Example with 5 levels: finishing level 2 unlocks min(3, 4) = 3 unless a higher level is
         // already open; the last level stays at index 4.
         unlockedLevel = (byte)Math.max(unlockedLevel, Math.min(currentLevel + 1, levelCount - 1));
         saveGame();
         playTrack(8);
         setState((byte)5, 20);
      } else if(state == -1) {
         playTrack(7);
         setState((byte)5, 50);
      }

      if(Follower.mode != 7) {
         Follower.mode = 0;
      }

      timers[6] = 0;
      timers[10] = 0;
      timers[2] = 0;
   }

   /**
    * Reads /c: the level count and a map id per level (16-bit), then an unsigned-byte template
    * count and per template a byte length and that many 16-bit values. Must run before loadSave,
    * which sizes bestScores by levelCount.
    */
   public static final void loadGameTables() {
      try {
         DataInputStream stream = openResource("/c");
         levelCount = readValue(stream, 1);
         tileSetImages = new Image[levelCount][2];
         levelMapIds = new short[levelCount];

         for(int index = 0; index < levelCount; ++index) {
            levelMapIds[index] = (short)readValue(stream, 1);
         }

         int tableCount;
         entityTemplates = new short[tableCount = readValue(stream, 3)][];

         for(int row = 0; row < tableCount; ++row) {
            System.gc();
            int length = readValue(stream, 3);
            entityTemplates[row] = new short[length];

            for(int col = 0; col < length; ++col) {
               entityTemplates[row][col] = (short)readValue(stream, 1);
            }
         }

         stream.close();
      } catch (Exception ex) {
         // Unreadable data leaves the tables as far as they were read.
      }

   }

   /**
    * Shows pause page 4 with the current objective's stats[7] text in levelStats[10], or text 58
    * while the first objective is current.
    */
   public static final void openPauseMenu() {
      stopMusic();
      if(currentObjective != null && currentObjective != firstObjective) {
         levelStats[10] = currentObjective.stats[7];
      } else {
         levelStats[10] = 58;
      }

      timers[6] = 0;
      showPage(4);
   }

   /**
    * Moves the camera one of three ways, then sets viewRect to the 176 by 180 view. With a script
    * actor it centres on it, clamped to the map outside debug view, and keeps the cursor in view.
    * With a camera tour it flies between points in modal state 4. Otherwise it applies the slide
    * from startSlide, clamped unless Follower.mode is 2.
    */
   public static final void updateCamera() {
      if(activeActor != null) {
         cameraX = (short)(activeActor.posX - 88);
         cameraY = (short)(activeActor.posY - 90);
         if(!debugView) {
            if(cameraX < 0) {
               cameraX = 0;
            } else if(cameraX > maxCameraX) {
               cameraX = maxCameraX;
            }

            if(cameraY < 0) {
               cameraY = 0;
            } else if(cameraY > maxCameraY) {
               cameraY = maxCameraY;
            }
         }

         Follower.cursor.posX = (short)Math.max(cameraX, Follower.cursor.posX);
         Follower.cursor.posX = (short)Math.min(Follower.cursor.posX, cameraX + 176);
         Follower.cursor.posY = (short)Math.max(cameraY, Follower.cursor.posY);
         Follower.cursor.posY = (short)Math.min(Follower.cursor.posY, cameraY + 180);
      } else if(cameraPathIndex < cameraPathCount) {
         // Fire or -6 jumps the tour to its final point.
         if(consumeKey(131072, true) || consumeKey(262656, true)) {
            cameraPathIndex = cameraPathCount - 1;
            cameraX = (short)(cameraPathX[cameraPathIndex] - 88);
            cameraY = (short)(cameraPathY[cameraPathIndex] - 90);
            cameraPathWait = -1;
            dirty = true;
         }

         // While timers[5] is 0 the title of the current tour point shows.
         if(timers[5] == 0) {
            timers[16] = cameraPathTitle[cameraPathIndex];
         }

         // Move towards the current path point, at most 20 pixels per axis.
         deltaX = cameraPathX[cameraPathIndex] - 88 - cameraX;
         deltaY = cameraPathY[cameraPathIndex] - 90 - cameraY;
         // Half the remaining distance is taken per frame, capped at 20 with the ratio kept: 100
         // and 30 px left halve to 50 and 15, which scale to 20 and 6. A remaining 1 px is not
         // halved, so the camera still arrives.
         absDx = Math.abs(deltaX);
         absDy = Math.abs(deltaY);
         if(absDx > 1) {
            absDx >>= 1;
         }

         if(absDy > 1) {
            absDy >>= 1;
         }

         if(absDx >= absDy) {
            if(absDx > 20) {
               absDy = 20 * absDy / absDx;
               absDx = 20;
            }
         } else if(absDy > 20) {
            absDx = 20 * absDx / absDy;
            absDy = 20;
         }

         if(deltaX < 0) {
            deltaX = -absDx;
         } else {
            deltaX = absDx;
         }

         if(deltaY < 0) {
            deltaY = -absDy;
         } else {
            deltaY = absDy;
         }

         // Each tour frame reasserts modal state 4; with no script running, state 4 only keeps the
         // world frozen.
         setState((byte)4, 0);
         cameraX += deltaX;
         cameraY += deltaY;
         if(cameraX < 0) {
            cameraX = 0;
            deltaX = 0;
         } else if(cameraX > maxCameraX) {
            cameraX = maxCameraX;
            deltaX = 0;
         }

         if(cameraY < 0) {
            cameraY = 0;
            deltaY = 0;
         } else if(cameraY > maxCameraY) {
            cameraY = maxCameraY;
            deltaY = 0;
         }

         // Arrival, or being held by map edges on both axes, starts a wait of 15 frames at
         // intermediate points and none at the last, then the tour advances.
         if(deltaX == 0 && deltaY == 0) {
            if(cameraPathWait < 0) {
               if(cameraPathIndex == cameraPathCount - 1) {
                  cameraPathWait = 0;
               } else {
                  cameraPathWait = 15;
               }
            }

            if(cameraPathWait >= 0) {
               if(cameraPathWait == 0) {
                  advanceCameraPath();
               }

               --cameraPathWait;
            }
         }
      } else {
         cameraPathIndex = 0;
         cameraPathCount = 0;
         // Example with 100 px over 4 frames: steps of 24 leave 76, 52, 28 and 4; at the fourth
         // frame the step becomes the even remainder 4, applied on a fifth frame, after which
         // slideSteps is -1 and slideDone is true.
         if(slideSteps >= 0) {
            slideMoveX += slideStepX;
            slideMoveY += slideStepY;
            slideLeftX -= slideStepX;
            slideLeftY -= slideStepY;
            --slideSteps;
            if(slideSteps == 0) {
               slideStepX = slideLeftX / 2 << 1;
               slideStepY = slideLeftY / 2 << 1;
            }
         }

         slideDone = slideSteps < 0;
         // A zero move leaves the camera alone, so the map clamp only applies while sliding.
         if(slideMoveX != 0) {
            slideMoveX += cameraX;
            if(Follower.mode != 2) {
               slideMoveX = Math.min(maxCameraX, slideMoveX);
               slideMoveX = Math.max(slideMoveX, 0);
            }

            cameraX = (short)slideMoveX;
            slideMoveX = 0;
         }

         if(slideMoveY != 0) {
            slideMoveY += cameraY;
            if(Follower.mode != 2) {
               slideMoveY = Math.min(maxCameraY, slideMoveY);
               slideMoveY = Math.max(slideMoveY, 0);
            }

            cameraY = (short)slideMoveY;
            slideMoveY = 0;
         }
      }

      viewRect[0] = (short)cameraX;
      viewRect[1] = (short)cameraY;
      viewRect[2] = (short)(cameraX + 176);
      viewRect[3] = (short)(cameraY + 180);
   }

   /**
    * After the last point the tour ends and play resumes through setState(0).
    */
   public static final void advanceCameraPath() {
      if(++cameraPathIndex >= cameraPathCount) {
         setState((byte)0, 0);
         cameraPathIndex = 0;
         cameraPathCount = 0;
      }

   }

   /**
    * Starts a slide bringing (tx, ty) to the view centre over frames frames plus one for the
    * remainder (see updateCamera); ignored after a loss (stageState -1) or with frames 0 or less.
    * Steps are truncated to even pixel counts.
    */
   public static final void startSlide(int tx, int ty, int frames) {
      if(stageState != -1 && frames > 0) {
         slideLeftX = tx - cameraX - 88;
         slideLeftY = ty - cameraY - 90;
         slideSteps = frames;
         slideStepX = slideLeftX / slideSteps / 2 << 1;
         slideStepY = slideLeftY / slideSteps / 2 << 1;
      }

   }

   /**
    * Timers 3 and 20 last one frame: they are cleared after every drawGame and must be set again
    * each frame.
    */
   public static final void clearTimers() {
      timers[3] = 0;
      timers[20] = 0;
   }

   /**
    * Adds a titled camera tour point; ignored during the level end or once 7 points exist. The
    * first call records the current view centre and then adds the target before it, so the tour
    * ends where it began: one push gives [P1, start], a second [P1, P2, start]. The return point
    * keeps title -1.
    */
   public static final void pushCameraPoint(int pointX, int pointY, int titleId) {
      if(modalState != 5 && cameraPathCount < 7) {
         int slot;
         if(cameraPathCount == 0) {
            // The first point is the current view centre; the target follows it.
            deltaX = pointX;
            deltaY = pointY;
            pointX = cameraX + 88;
            pointY = cameraY + 90;
            slot = 0;
         } else {
            cameraPathX[cameraPathCount] = cameraPathX[cameraPathCount - 1];
            cameraPathY[cameraPathCount] = cameraPathY[cameraPathCount - 1];
            cameraPathTitle[cameraPathCount] = cameraPathTitle[cameraPathCount - 1];
            slot = cameraPathCount - 1;
         }

         cameraPathX[slot] = (short)pointX;
         cameraPathY[slot] = (short)pointY;
         ++cameraPathCount;
         if(cameraPathCount == 1) {
            cameraPathTitle[slot] = -1;
            pushCameraPoint(deltaX, deltaY, titleId);
         } else {
            cameraPathTitle[slot] = (byte)titleId;
         }

      }
   }

   /**
    * Starts a one-shot effect in the table for kind: 0 sparks, 3 HUD items (not while currentActor
    * is set), anything else enemy effects. For the sprite tables the state's high byte is the
    * animation and its low byte the frame; with all ten slots busy the effect is dropped.
    */
   public static final void addEffect(int kind, short x, short y, int state) {
      int[] slots;
      if(kind == 0) {
         slots = sparkEffects;
      } else if(kind == 3) {
         if(currentActor != null) {
            return;
         }

         slots = itemEffects;
      } else {
         slots = enemyEffects;
      }

      // Entry 0 counts the active effects; each effect takes x, y and a frame state (-1 when free).
      for(int index = 0; index < 10; ++index) {
         int base = index * 3;
         if(slots[base + 3] == -1) {
            slots[base + 1] = x;
            slots[base + 2] = y;
            slots[base + 3] = state;
            ++slots[0];
            return;
         }
      }

   }

   /**
    * Draws the play screen: map from the back buffer, the linked draw list clipped to the 180-px
    * view, marker and cursor while input is on, and overlays unless a menu page (mode 2) is drawn
    * over the game.
    */
   public static final void drawGame(Graphics graphics) {
      if(debugView) {
         cameraX -= debugOffsetX;
         cameraY -= debugOffsetY;
      }

      viewX = cameraX;
      viewY = cameraY;
      paintMap(graphics);
      if(!debugView) {
         graphics.setClip(0, 0, 176, 180);
         graphics.clipRect(0, 0, 176, 180);
      }

      for(short slot = drawListHead; slot >= 0; slot = drawListNext[slot]) {
         drawList[slot].draw(graphics);
      }

      if(Follower.inputEnabled && Follower.leader != null && Follower.leader.phase != 8) {
         if((Follower.marker.flags & 512) != 0) {
            Follower.marker.drawEntity(graphics, false);
         }

         Follower.cursor.drawEntity(graphics, false);
      }

      if(screenMode != 2) {
         drawOverlays(graphics);
      }

      clearTimers();
      // A finished item effect sets hudRedrawPending during the overlays; it becomes a HUD copy
      // request for the next frame.
      if(hudRedrawPending) {
         timers[7] = 1;
         hudRedrawPending = false;
      }

   }

   /**
    * Draws the active slots of an effect table with one shared sprite, placing it at each slot's
    * position and state; the state is incremented each frame, and the slot is freed when the
    * sprite reports its animation finished. count limits how many slots are scanned.
    */
   public static final void drawEffects(int[] slots, Entity ent, int count, Graphics graphics, boolean screen) {
      if(slots[0] > 0) {
         for(int index = 0; index < count; ++index) {
            int base = index * 3;
            int x = slots[base + 1];
            int y = slots[base + 2];
            int state;
            if((state = slots[base + 3]) != -1) {
               ent.showAt((state & 0xff00) >> 8, state & 0xff, x, y);
               ent.drawEntity(graphics, screen);
               ent.update();
               ++slots[base + 3];
               if(ent.finished) {
                  slots[base + 3] = -1;
                  ent.finished = false;
                  --slots[0];
                  if(slots == itemEffects) {
                     hudRedrawPending = true;
                  }
               }
            }
         }
      }

   }




	/**
	 * Draws everything above the map and sprites, in order: sparks, the overlay kind, typed intro
	 * text, aim circles, enemy line effects, screen overlays, counters and pending-entity bars,
	 * the pickup bar, message panel and speech bubble, follower health, item effects, the flash,
	 * the loading blackout, the win banner and last the HUD panel or the title bar of modal states
	 * 3 and 4.
	 */
	public static final void drawOverlays(Graphics graphics) {
		if (Follower.leader == null || Follower.leader.phase != 8) {
			drawEffects(sparkEffects, sparkSprite, 10, graphics, false);
		}
		int stateId;
		if ((stateId = timers[13]) > 0) {
			graphics.setClip(0, 0, 176, 180);
			graphics.clipRect(0, 0, 176, 180);
			switch (stateId) {
			case 2:
				drawRain(graphics);
			}
		}
		graphics.setClip(0, 0, 176, 180);
		graphics.clipRect(0, 0, 176, 180);
		// The three texts firstObjective.stats[11..13] are typed one character at a time; animStep
		// rises by two per frame, so a character is added every third frame. A finished text jumps
		// animOffset to -10 and stays whole for 10 steps (30 frames) before the next; typing ends
		// after the third text or at a negative id.
		if (isTyping && modalState == 0) {
			animStep++;
			int textId;
			if ((textId = firstObjective.stats[11 + typingTextIndex]) >= 0) {
				int textLength = 0;
				short[] offsets;
				if ((textId & 33792) != 0) {
					offsets = textOffsetsAlt;
					textId &= 1023;
				} else {
					offsets = textOffsets;
				}
				if (offsets != null) {
					textLength = offsets[textId + 1] - offsets[textId];
				}
				if (++animStep % 6 == 0) {
					++animOffset;
					if (animOffset > textLength) {
						animOffset = -10;
					} else if (0 == animOffset && ++typingTextIndex > 2) {
						isTyping = false;
					}
				}
				if (isTyping) {
					int drawOffset = animOffset;
					if (animOffset < 0)
						drawOffset = 400;
					int rowY = hudMode == 5 ? 156 : 168;
					// Drawn twice, one pixel down and right in palette 3 and then in palette 0;
					// the returned x places the blinking block after the last character.
					drawText(graphics, textId, 0, drawOffset, 6, rowY + 1, Graphics.TOP | Graphics.LEFT, 0, 3);
					int markX = drawText(graphics, textId, 0, drawOffset, 5, rowY, Graphics.TOP | Graphics.LEFT, 0, 0);
					if (animStep % 6 < 3) {
						graphics.setColor(16777215);
						graphics.fillRect(markX, rowY, 10, 12);
					}
				}
			} else {
				isTyping = false;
			}
		}
		graphics.setClip(0, 0, 176, 180);
		graphics.clipRect(0, 0, 176, 180);
		// Radii above 12 get a cross spanning the circle, smaller ones a fixed 24-px cross.
		for (int idx = 0; idx < Unit.aimCount; idx++) {
			short radius;
			if ((radius = Unit.aimRadii[idx]) > 0) {
				short half = Unit.aimRadii[idx];
				int px = Unit.aimX[idx] - viewX - half;
				int py = Unit.aimY[idx] - viewY - half;
				if (radius > 12) {
					graphics.setColor(65280);
					graphics.drawArc(px, py, half + half, half + half, 0, 360);
					graphics.drawLine(px, py + half, px + half + half, py + half);
					graphics.drawLine(px + half, py, px + half, py + half + half);
				} else {
					graphics.setColor(16711680);
					graphics.drawArc(px, py, half + half, half + half, 0, 360);
					int px2 = Unit.aimX[idx] - viewX - 12;
					int py2 = Unit.aimY[idx] - viewY - 12;
					graphics.drawLine(px2, py2 + 12, px2 + 12 + 12, py2 + 12);
					graphics.drawLine(px2 + 12, py2, px2 + 12, py2 + 12 + 12);
				}
			}
		}
		graphics.setClip(0, 0, 176, 180);
		graphics.clipRect(0, 0, 176, 180);
		graphics.setColor(-5583668);
		// blinkState flips between 2 and 5 every frame.
		if (blinkState == 2) {
			blinkState = 5;
		} else {
			blinkState = 2;
		}
		// Enemy effects last one frame: each used slot is freed after drawing. Entries 1 and 2 are
		// a direction (dx, dy); entry 3 packs x in bits 16..30 and y in the low 16 bits. With the
		// top bit set, a line from point + d to point + 2d is drawn on every other frame;
		// otherwise a segment of about 20 px is drawn about 20 × blinkState px along the
		// direction, so roughly 40 or 100 px out.
		if (enemyEffects[0] > 0) {
			for (int idx = 0; idx < 10; ++idx) {
				int base = idx * 3;
				if (enemyEffects[base + 3] == -1) {
					continue;
				}
				int dx = enemyEffects[base + 1];
				int dy = enemyEffects[base + 2];
				int ax = Math.abs(dx);
				int ay = Math.abs(dy);
				int absmin;
				int dist;
				// approximate vector length without a square root
				if ((dist = ax + ay - ((absmin = Math.min(ax, ay)) >> 1) - (absmin >> 2) + (absmin >> 3)) != 0) {
					if ((enemyEffects[base + 3] & ~2147483647) != 0) {
						if (2 == blinkState) {
							int sx = ((enemyEffects[base + 3] & 2147418112) >> 16) - viewX + dx;
							int sy = (enemyEffects[base + 3] & 65535) - viewY + dy;
							graphics.drawLine(sx, sy, sx + dx, sy + dy);
						}
					} else {
						int sx = dx * 20;
						int sy = dy * 20;
						int x1;
						int x2 = (x1 = ((enemyEffects[base + 3] & -65536) >> 16) + sx * blinkState / dist
								- viewX) + sx / dist;
						int y1;
						int y2 = (y1 = (enemyEffects[base + 3] & 65535) + sy * blinkState / dist - viewY)
								+ sy / dist;
						graphics.drawLine(x1, y1, x2, y2);
					}
				}
				--enemyEffects[0];
				enemyEffects[base + 3] = -1;
			}
		}
		// timers[6] shows sprite frame 24 at the view centre and blacks out everything outside x
		// 36..140 and y 38..141.
		if (timers[6] > 0 && modalState <= 0) {
			hudSprite.showAt(24, 0, 88, 90);
			hudSprite.drawEntity(graphics, true);
			graphics.setClip(0, 0, 176, 180);
			graphics.clipRect(0, 0, 176, 180);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 38);
			graphics.fillRect(0, 0, 36, 180);
			graphics.fillRect(0, 141, 176, 39);
			graphics.fillRect(140, 0, 36, 180);
		}
		int size;
		// With timers[18] positive a counter line shows (text 87 and Entity.totalC, then totalB -
		// totalC beside the icon). Otherwise, outside modal states 3, 4 and 5, pending entities
		// show: more than three as a count plus text 32, else icons 25 px apart leftwards from x
		// 151 with bars of 24 px per full stats[8]; 50 of 100 hp gives 12 px.
		if (timers[18] > 0) {
			textPos = 0;
			copyString(87);
			writeNumber(Entity.totalC);
			drawTextLine(graphics, -2, 88, 4, Graphics.TOP | Graphics.HCENTER, 0, 2);
			hudSprite.showAt(19, 0, 151, 2);
			hudSprite.drawEntity(graphics, true);
			textBuffer[0] = 23;
			textPos = 1;
			writeNumber(Entity.totalB - Entity.totalC);
			drawTextLine(graphics, -2, 158, 24, Graphics.TOP | Graphics.HCENTER, 0, 0);
		} else if ((size = Entity.pendingList.size()) > 0 && modalState != 4 && modalState != 3 && modalState != 5) {
			if (size > 3) {
				textPos = 0;
				writeNumber(size);
				textBuffer[textPos++] = 63;
				copyString(32);
				drawTextLine(graphics, -2, 88, 4, Graphics.TOP | Graphics.HCENTER, 0, 0);
			} else {
				int listX = 151;
				for (int idx = 0; idx < size; ++idx) {
					hudSprite.showAt(19, 0, listX, 2);
					hudSprite.drawEntity(graphics, true);
					Entity e = (Entity) Entity.pendingList.elementAt(idx);
					graphics.setClip(0, 0, 176, 180);
					graphics.clipRect(0, 0, 176, 180);
					graphics.setColor(-32768);
					int barH = 24 * e.hp / e.stats[8];
					graphics.fillRect(listX + 16, 26 - barH, 4, barH);
					graphics.setColor(-7829368);
					graphics.drawRect(listX + 16, 2, 4, 24);
					listX -= 25;
				}
			}
		}
		// Pickup progress over the selected follower, 30 px for a full pickupDelayMax; it stops
		// when no follower is selected.
		if (timers[10] > 0) {
			if (Follower.selected == null) {
				timers[10] = 0;
			} else {
				drawBar(graphics, Follower.selected.posX - viewX - 20, Follower.selected.posY - viewY - 35, 30,
						30 * Follower.pickupTimer / Follower.pickupDelayMax, -32768);
			}
		}
		if (timers[20] > 0) {
			textPos = 0;
			writeNumber(timers[20]);
			drawTextLine(graphics, -2, 78, 10, Graphics.TOP | Graphics.LEFT, 1, 0);
		}
		if (timers[12] > 0) {
			doorMenuSprite.posX = 88;
			doorMenuSprite.posY = 90;
			doorMenuSprite.drawEntity(graphics, true);
		}
		if (timers[3] > 0) {
			fillScreen(graphics, 16711680, true);
		}
		int iconId;
		// Message panel: messages 41 and 40 are prefixed with counts Entity.totalA and
		// Entity.totalD, using texts 32 and 31 when the count is above 1; the icon frame is chosen
		// by message id.
		if (timers[4] > 0) {
			hudSprite.showAt(25, 0, 88, 80);
			hudSprite.drawEntity(graphics, true);
			textPos = 0;
			if (messageIds[1] == 41) {
				writeNumber(Entity.totalA);
				textBuffer[textPos++] = 63;
				if (Entity.totalA > 1) {
					copyString(32);
				} else {
					copyString(41);
				}
			} else if (messageIds[1] == 40) {
				writeNumber(Entity.totalD);
				textBuffer[textPos++] = 63;
				if (Entity.totalD > 1) {
					copyString(31);
				} else {
					copyString(40);
				}
			} else {
				copyString(messageIds[1]);
			}
			switch (messageIds[1]) {
			case 26:
			case 41:
			case 44:
				iconId = 22;
				break;
			case 27:
			case 40:
			case 43:
				iconId = 20;
				break;
			case 28:
				iconId = 21;
				break;
			case 30:
				iconId = 23;
				break;
			case 33:
			case 34:
			case 35:
				iconId = 31;
				break;
			default:
				iconId = 21;
			}
			hudSprite.showAt(iconId, 0, 148, 60);
			hudSprite.drawEntity(graphics, true);
			graphics.setClip(0, 0, 176, 180);
			graphics.clipRect(0, 0, 176, 180);
			drawTextLine(graphics, -2, 88, 85, Graphics.TOP | Graphics.HCENTER, 1, 0);
		}
		// messageTimers[0] counts down each drawn frame and the bubble shows while it is below 20,
		// so showMessage's extraTime delays it. The box goes on the leader's side facing the
		// screen centre, is pushed back inside the 176-px width, and moves below the leader when
		// it would leave the top.
		if (messageTimers[0] > 0 && modalState != 1) {
			graphics.setClip(0, 0, 176, 180);
			graphics.clipRect(0, 0, 176, 180);
			if (--messageTimers[0] < 20 && Follower.leader != null) {
				int slideDir = 6;
				int arrowX;
				if ((arrowX = Follower.leader.posX - cameraX) < 88) {
					arrowX += 4;
				} else {
					arrowX -= 4;
					slideDir = -6;
				}
				int arrowY = Follower.leader.posY - cameraY - 34;
				int boxW = 4 + measureText(textData, textOffsets[messageIds[0]],
						textOffsets[messageIds[0]] + 400, 1);
				int boxX = arrowX + slideDir;
				if (slideDir < 0) {
					boxX -= boxW;
				}
				int boxTop = arrowY - 21;
				if (boxX + boxW > 176) {
					boxX -= (boxX + boxW - 176 + 2);
				} else if (boxX <= 0) {
					boxX = 1;
				}
				graphics.setColor(16777215);
				int tailDy = boxTop <= 0 ? 5 : -5;
				if (boxTop <= 0) {
					boxTop = (arrowY = Follower.leader.posY - cameraY) + 5;
				}
				graphics.setColor(-65536);
				graphics.drawLine(arrowX, arrowY, arrowX + slideDir, arrowY + tailDy);
				graphics.drawLine(arrowX, arrowY, arrowX + slideDir + (slideDir > 0 ? 5 : -5), arrowY + tailDy);
				graphics.drawRect(boxX, boxTop, boxW, 16);
				drawTextLine(graphics, messageIds[0], boxX + 2, boxTop + 4, Graphics.TOP | Graphics.LEFT, 1, 2);
				timers[7] = 1;
			}
		}
		// A follower's health bar plays while its animId is 20 and asks for a HUD redraw when
		// finished. In mode 7 only the leader's bar runs, restarting with code 28 once finished,
		// and the HUD is redrawn every frame.
		if (7 != Follower.mode) {
			for (Follower follower = Follower.leader; follower != null; follower = follower.next) {
				if (follower.hp <= 0) {
					break;
				}
				if (follower.animId == 20) {
					follower.healthBar.advance();
					follower.healthBar.drawEntity(graphics, true);
					if (follower.healthBar.finished) {
						hudRedrawPending = true;
					}
				}
			}
		} else if (Follower.leader != null) {
			if (Follower.leader.healthBar.animCode == 29) {
				Follower.leader.healthBar.advance();
				Follower.leader.healthBar.drawEntity(graphics, true);
			}
			if (Follower.leader.healthBar.finished) {
				Follower.leader.healthBar.playCode(28);
			}
			hudRedrawPending = true;
		}
		if (currentActor == null) {
			drawEffects(itemEffects, iconSprite, 1, graphics, true);
		}
		short[] tri = { 37, 67, 2, 30, 54, 39, 50, 1, 86, 26, 118, 34, 100, 0, 118, 0, 118, 34, 175, 8, 133, 60, 175,
				81, 143, 94, 172, 126, 124, 122, 124, 174, 93, 135, 71, 173, 61, 127, 4, 153, 40, 100, 37, 67, 0, 93, 0,
				81, 37, 67 };
		// timers[2] counts up each frame: at 1 a filled circle and the 12 triangles of tri are
		// drawn, from 2 on the whole screen is filled.
		if (timers[2] > 0) {
			if (timers[2] > 1) {
				fillScreen(graphics, 16777215, false);
			} else {
				graphics.setClip(0, 0, 176, 180);
				graphics.clipRect(0, 0, 176, 180);
				graphics.setColor(16777215);
				graphics.fillArc(34, 27, 110, 110, 0, 360);
				// consecutive triangles share their last vertex with the next one
				int k = 2;
				while (k < tri.length) {
					k -= 2;
					DirectUtils.getDirectGraphics(graphics).fillTriangle(tri[k++], tri[k++], tri[k++], tri[k++], tri[k++],
							tri[k++], -1);
				}
			}
			++timers[2];
		}
		// Until levelReady the screen stays black and the flash is cancelled.
		if (levelReady == 0) {
			graphics.setColor(0);
			graphics.setClip(0, 0, 176, 208);
			graphics.clipRect(0, 0, 176, 208);
			graphics.fillRect(0, 0, 176, 208);
			timers[2] = 0;
		}
		// Win banner: during the last 19 frames of state 5's countdown, stripes grow from both
		// sides by 15 px per frame and text 16 drops from y 4 to 76; at 0 or below it sits at y
		// 84.
		if (timers[15] == 1) {
			if (modalTimer <= 0) {
				graphics.setClip(0, 0, 176, 208);
				graphics.clipRect(0, 0, 176, 208);
				graphics.setColor(2039606);
				graphics.fillRect(0, 80, 176, 18);
				drawTextLine(graphics, 16, 88, 84, Graphics.TOP | Graphics.HCENTER, 1, 0);
			} else if (modalTimer < 20) {
				graphics.setClip(0, 0, 176, 208);
				graphics.clipRect(0, 0, 176, 208);
				int stepX = (20 - modalTimer) * 15;
				for (int idx = 0; idx < 18; idx += 2) {
					graphics.setColor(55, 52, 73);
					graphics.drawLine(0, 80 + idx, stepX + idx, 80 + idx);
					graphics.setColor(31, 31, 54);
					graphics.drawLine(176 - stepX - 18 + idx, 80 + idx + 1, 176, 80 + idx + 1);
				}
				drawTextLine(graphics, 16, 88, 80 - modalTimer * 80 / 20, Graphics.TOP | Graphics.HCENTER, 1, 0);
			}
		}
		// Outside modal states 3 and 4 the HUD image is copied on request: hudMode 5 shows the
		// whole 40-px panel at y 168 and keeps the request set, other modes copy the 28-px strip
		// below the view and clear it. In states 3 and 4 a black bar covers the top and the panel
		// shows the title from timers 5, 21 or 16, in that priority.
		if (modalState != 4 && modalState != 3) {
			if (timers[7] > 0) {
				if (hudMode == 5) {
					graphics.setClip(0, 0, 176, 208);
					graphics.clipRect(0, 0, 176, 208);
					graphics.drawImage(hudImage, 0, 168, Graphics.TOP | Graphics.LEFT);
				} else {
					graphics.setClip(0, 180, 176, 28);
					graphics.clipRect(0, 180, 176, 28);
					graphics.drawImage(hudImage, 0, 180, Graphics.TOP | Graphics.LEFT);
					timers[7] = 0;
				}
			}
			return;
		}
		graphics.setClip(0, 0, 176, 208);
		graphics.clipRect(0, 0, 176, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 40);
		graphics.setColor(-9993830);
		graphics.drawLine(0, 38, 176, 38);
		int titleId = -1;
		if (timers[16] > 0) {
			titleId = timers[16];
		}
		if (timers[21] > 0) {
			titleId = timers[21];
		}
		if (timers[5] > 0) {
			titleId = timers[5];
		}
		drawTextLine(graphics, 42, 88, 15, Graphics.TOP | Graphics.HCENTER, 0, 1);
		updateHud(8, 0, titleId);
		graphics.setClip(0, 0, 176, 208);
		graphics.clipRect(0, 0, 176, 208);
		graphics.drawImage(hudImage, 0, 168, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws text wrapped to width w inside the clip box (x, y, w, h): code 63 marks a break
	 * opportunity, -2 forces a break and -1 ends the text. Lines are lineH apart from baseY + y,
	 * placed by the HCENTER or RIGHT anchor. With vertical centring each new line moves the block
	 * up half a line, the previous line is redrawn higher and the current one is drawn only when
	 * it is the last. Returns false once a line starts below the box; at the end, true only when
	 * the last line lies above it.
	 */
	public static final boolean drawWrappedText(Graphics graphics, int textId, int baseY, int x, int y, int w, int h,
			int lineH, int anchor, int mode, int palette) {
		if (textId == -1) {
			return true;
		}
		int srcIndex = textId;
		byte[] data;
		short startIdx;
		int endIdx;
		int span;
		// -2 selects the scratch text buffer instead of a stored string
		if (textId == -2) {
			data = textBuffer;
			startIdx = 0;
			endIdx = textPos;
			span = textPos;
		} else {
			short[] offsets;
			if ((textId & 33792) != 0) {
				data = textDataAlt;
				offsets = textOffsetsAlt;
				srcIndex = textId & 1023;
			} else {
				data = textData;
				offsets = textOffsets;
			}
			startIdx = offsets[srcIndex];
			span = (endIdx = offsets[srcIndex + 1] - 1) - startIdx;
		}
		graphics.setClip(x, y, w, h);
		graphics.clipRect(x, y, w, h);
		int segStart = 0;
		int lineWidth = 0;
		int breakIdx = 0;
		int lineNo = 0;
		int offX = 0;
		int offY = 0;
		int prevStart = -1;
		int prevBreak = -1;
		if ((anchor & Graphics.HCENTER) != 0) {
			offX = w >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			offX = w;
		}
		if ((anchor & (Graphics.VCENTER | Graphics.BASELINE)) != 0) {
			offY = h >> 1;
		}
		int lineY = 0;
		for (int j = 0; j <= endIdx - startIdx; ++j) {
			byte ch = data[startIdx + j];
			int wrap = 0;
			if (ch == 63) {
				breakIdx = j;
			}
			if (ch == -2) {
				wrap = 1;
				breakIdx = j;
			} else {
				lineWidth += charWidth(ch, mode);
			}
			// A line reaching w breaks at the last break opportunity, or at the current character
			// when there was none since the line began.
			if (lineWidth >= w) {
				wrap = 1;
			}
			if (wrap != 1 && ch == -1) {
				wrap = 1;
				breakIdx = j + 1;
			}
			if (wrap != 0) {
				if (breakIdx < segStart) {
					breakIdx = j;
				}
				lineY = baseY + y + offY + lineNo * lineH;
				if (offY != 0) {
					lineY -= lineH >> 1;
					offY -= lineH >> 1;
				}
				if (offY != 0 && prevStart != -1) {
					int prevY = lineY - lineH;
					if (breakIdx < span) {
						prevY -= lineH >> 1;
					}
					if (prevY >= y) {
						drawText(graphics, textId, prevStart, prevBreak, x + offX, prevY, anchor, mode, palette);
					}
				}
				if (lineY > y + h) {
					return false;
				}
				prevStart = segStart;
				prevBreak = breakIdx;
				if (lineY + lineH >= y && (breakIdx >= span || offY == 0)) {
					drawText(graphics, textId, segStart, breakIdx, x + offX, lineY, anchor, mode, palette);
				}
				segStart = breakIdx + 1;
				// The scan resumes after the break, so the characters past it are measured again
				// for the next line.
				j = breakIdx;
				lineWidth = 0;
				++lineNo;
			}
		}
		if (lineY + lineH < y) {
			return true;
		}
		return false;
	}

	/**
	 * Width of one character code: the glyph frame width plus one pixel of spacing (none for the
	 * second font in mode bit 1); codes that decode to no drawable glyph, including 63, count 4
	 * px, as drawText advances them.
	 */
	private static int charWidth(byte ch, int mode) {
		int letterSpacing = 1;
		AnimatedSprite font;
		if ((mode & 4096) != 0) {
			font = fonts[1];
			if ((mode & 1) != 0) {
				letterSpacing = 0;
			}
		} else {
			font = fonts[0];
		}
		int glyph;
		if ((glyph = decodeChar(ch, mode)) >= 0 && glyph < font.frameCount && glyph != 63) {
			return font.getFrameWidth(glyph) + letterSpacing;
		}
		return 4;
	}

	/**
	 * Sums character widths from start up to end or the first -1; drawText uses it to centre and
	 * right-align.
	 */
	public static final int measureText(byte[] text, int start, int end, int mode) {
		int width = 0;
		for (int i = start; i < end && text[i] != -1; ++i) {
			width += charWidth(text[i], mode);
		}
		return width;
	}

	/**
	 * Turns a text byte into a glyph index. A byte with either of its top two bits set carries an
	 * accent number in bits 5 to 7, left in accentCode for drawText, and the glyph in the low 5
	 * bits (6 bits for two particular byte values); other bytes clear accentCode. With mode bit 1,
	 * codes below 36 move up by 68.
	 */
	private static int decodeChar(byte ch, int mode) {
		if ((ch & 192) != 0) {
			accentCode = (ch & 224) >> 5;
			if ((ch & 255) != 248 && (ch & 255) != 228) {
				ch = (byte) (ch & 31);
			} else {
				ch = (byte) (ch & 63);
			}
		} else {
			accentCode = 0;
		}
		if (ch < 36 && (mode & 1) != 0) {
			return ch + 68;
		}
		return ch;
	}

	// appends the decimal digits of value to the text buffer; digit glyphs start at code 26
	public static final void writeNumber(int value) {
		// Digits are built right to left in digitBuffer: 205 becomes codes 28, 26 and 31, copied
		// at textPos. The -1 written after them ends the text, but textPos stays on it, so the
		// next append overwrites it.
		int pos = 12;
		while (value >= 10) {
			digitBuffer[--pos] = (byte) (value % 10 + 26);
			value /= 10;
		}
		digitBuffer[--pos] = (byte) (value + 26);
		System.arraycopy(digitBuffer, pos, textBuffer, textPos, 12 - pos);
		textPos += 12 - pos;
		textBuffer[textPos] = -1;
	}

	/**
	 * Appends main-table line index with its -1 terminator, then leaves textPos on the terminator
	 * so the next append continues the string; a 5-byte line (4 characters and -1) advances
	 * textPos by 4.
	 */
	public static final void copyString(int index) {
		int len = textOffsets[index + 1] - textOffsets[index];
		System.arraycopy(textData, textOffsets[index], textBuffer, textPos, len);
		textPos += len - 1;
	}

	/**
	 * 400 serves as the end offset for "up to the -1 terminator" throughout.
	 */
	public static final int drawTextLine(Graphics graphics, int textId, int x, int y, int anchor, int mode, int palette) {
		return drawText(graphics, textId, 0, 400, x, y, anchor, mode, palette);
	}


	/**
	 * Draws characters start to end of text textId (offsets relative to the line start; -2 is the
	 * scratch buffer, ids with bit 0x400 or 0x8000 the alternate table), stopping at -1. Mode bit
	 * 0x1000 picks the second font, drawn 5 px lower without mode bit 1; HCENTER and RIGHT shift
	 * the start by the measured width. Returns x after the last glyph plus spacing, which callers
	 * use to place following marks.
	 */
	final static public int drawText(Graphics g, int textId, int start, int end, int drawX, int drawY, int anchor, int mode, int palette)
	{
		if (textId == -1) return drawX;
		
        byte[] text = null;
        short[] offsets = null;

        if (textId == -2)
        {
            text = textBuffer;
			end = 400;
        }
        else if ((textId & 0x8400) != 0)
        {
            text = textDataAlt;
            offsets = textOffsetsAlt;
			textId &= 0x03ff;
        }
        else
        {
            text  = textData;
            offsets = textOffsets;
        }

		if (offsets != null)
		{
            start += offsets[textId];
            end  += offsets[textId];
		}

		if(text == null) return drawX;

		boolean bBoldText = ((mode & 0x1000) != 0);

		int letterSpacing = 1;
        AnimatedSprite font;
	
        if (true == bBoldText) {
            // no spacing between letters
            if((mode & 1) != 0) letterSpacing = 0;
            font = fonts[1];
        }
		else
			font = fonts[0];

		// offsets and first frame of the accent drawn over a character
		int accentOffsetX = ((mode & 1) != 0) ? 1 : 0;
		int accentOffsetY = ((mode & 1) != 0) ? -3 : 0;
		int accentBaseFrame = ((mode & 1) != 0) ? 110 : 104;
        int startX = drawX;

        if ((mode & 1) == 0) {
            if (true == bBoldText) {
                drawY += 5;
                accentOffsetY = -2;
            }
            else accentOffsetY = 0;
        }

        // justify text
        if ((anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0) {
			int textWidth = measureText(text, start, end, mode);

            if ((anchor & Graphics.HCENTER) != 0) {
                startX -= (textWidth + 1) >> 1;
            }
            else {
				startX -= textWidth;
            }
        }

		font.selectPalette(palette);
		int glyph;
        // inspect characters of text
        for (int i = start; i < end && text[i] != -1; i++) {
			glyph = decodeChar(text[i], mode);
            if(glyph < 0 || glyph >= font.frameCount || glyph == 63) {
                startX += 4; // invisible characters
            } else {
                int transform = 0;

				// Accent number 7 rotates the glyph instead of adding a mark; other numbers draw
				// accent frame accentBaseFrame + number - 2 over the glyph.
				if(accentCode == 7) {
                    transform = DirectGraphics.ROTATE_180;
					accentCode = 0;
				}

                // draw char
                font.draw(g, glyph, startX, drawY, transform);

                // draw accent?
                if(accentCode > 0) {
					accentCode -= 2;
                    font.draw(g, accentBaseFrame + accentCode, startX + accentOffsetX, drawY + accentOffsetY, 0);
                }
                    
                startX += font.getFrameWidth(glyph) + letterSpacing;
            }
        }

        startX += letterSpacing;

		return startX;
	}

	// fill background with a color
	static public final void fillScreen(Graphics g, int color, boolean bLevel)
	{
     	g.setColor(color);
	
		// Level fills stop at row 180, leaving the HUD strip below untouched.
		int height = 0;
		if(bLevel == true) height = 180;
		else height = 208;
		
	   	g.setClip(0,0, 176, height);
    	g.clipRect(0,0, 176,height);

        // fill screen background
  		g.fillRect(0,0, 176, height);
	}

	// draw a bar
	static public final void drawBar(Graphics g, int x, int y, int maxWidth, int width, int color)
	{
	   	// The clip covers only the 180-px view, so a bar never paints over the HUD strip.
	   	g.setClip(0,0,176,180);
    	g.clipRect(0,0,176,180);

        // set fill color
  		g.setColor(color);

        // fill bar
		g.fillRect(x,y, width, 4);

        // set frame color
		g.setColor(0xFF888888);

        // draw frame
		g.drawRect(x,y, maxWidth, 4);
	}

	// draw falling particles
	static private void drawRain(Graphics g)
	{
        Random rand = new Random();
		// The first call only seeds the particles, 8 px apart horizontally, and returns before
		// touching g, which is why loadResources can call it with null.
		if(!rainReady)
		{
        	for(int i=0; i < rainCount; i++)
            {
                // particle position (rainX, rainY)
				rainX[i] = i << 3;
                rainY[i] = (rand.nextInt() % 100) * 180 / 100 + cameraY;

            	// length of particle
				rainLength[i] = 10 + rand.nextInt() % 6;

            	// velocity of particle
				rainSpeed[i] = Math.abs(3 + rand.nextInt() % 5);

            	// kind of particle
				rainKind[i] = (byte)(rand.nextInt() % 6);
        	}

        	rainReady = true;
			
        	return;
		}
		          
	  	g.setColor(0x000000+0xA7A7A7);
          	
		if(rainMoving && hudFrame <= 1)
   		{
			hudFrame = 20 + (rand.nextInt() % 80);
            			
			Math.abs(rand.nextInt() % 5);  
		}

        // particle renderer
   		for(int i=0; i < rainCount; i++)
		{	
           	// Kind 0 particles move 5 down and 3 left per frame and draw as a 2-pixel dot; the
           	// others move 7 down and 5 left and draw a 7 by 13 streak.
           	if(true == rainMoving)
			{
            	// particle movement
			    if (rainKind[i] == 0) {rainY[i]+=5; rainX[i]-=3;}
                else {rainY[i]+=7; rainX[i]-=5;}

                // wrap particles around the visible area
                rainY[i] = (rainY[i] - cameraY + 180) % 180 + cameraY;
                // Example: camera at y 300 and a particle at 485 give (485 - 300 + 180) % 180 +
                // 300 = 305, back at the top of the view.
                rainX[i] = (rainX[i] - cameraX + 176) % 176 + cameraX;
               	
                // randomly change particle velocity
    			int velocity = rand.nextInt() % 10; 

    			if(velocity > 8)
            		rainSpeed[i]++;

    			if(velocity < 2)
	        		rainSpeed[i]--;

                // lowest velocity
            	if(rainSpeed[i] < 0) rainSpeed[i] = 0; 

				// highest velocity
            	if(rainSpeed[i] > 5) rainSpeed[i] = 4;                
			}

        	// draw particle at (rainX, rainY)
			if(rainKind[i] == 0)
				g.drawLine(rainX[i] - cameraX, rainY[i] - cameraY,
			          rainX[i] - cameraX - 1, rainY[i] - cameraY + 1);
			else
				g.drawLine(rainX[i] - cameraX, rainY[i] - cameraY,
			          rainX[i] - cameraX - 7, rainY[i] - cameraY + 13);
		}
	}
	
	private static void initWaveTable()
	{
        // save line points of a gradient
		waveTable = new int[8 * 20 * 2];
	  	// For each of 8 waves and 20 rows a left and a right inset: 20 px per wave index, plus the
	  	// square of the row's distance from row 10 (up to 100), plus 0 to 49 at random; wave 2,
	  	// row 4 gives 40 + 36 plus the random part.
	  	int i=0;
    	
        for(int y = 0; y < 8; y++)
        {
			for(int x=0; x < 20; x++)
        	{
				int dis = x - 10;
				if(dis < 0) dis = -dis;
				dis*=dis;

                // set left and right vector for gradient
				waveTable[i++] = y * 20+ dis + Math.abs(random.nextInt() % 50);
				waveTable[i++] = y * 20+ dis + Math.abs(random.nextInt() % 50);
        	}
    	}
	}

	/**
	 * Draws waveCount waves, each as 20 horizontal lines at y 94 to 113 between its insets, shift
	 * × 10 px widening every line on both sides. All waves share those rows, so later ones draw
	 * over earlier ones; lines whose insets cross are skipped. The table is read in order, 40
	 * values per wave.
	 */
	private static void drawWaves(Graphics g, int waveCount, int shift)
	{
		int wave = 0;            		    
	    int i = 0;
	    
		for(int j=0;j < waveCount; j++)
        {
         	// set the gradient
		    g.setColor(waveColors[j] );

	   	    // draw the lines pair by pair
			for(int y = 0; y < 20; y++)
        	{
            	int x1 = waveTable[i++] - (shift) * (10);
				int x2 = 176 - waveTable[i++] + (shift) * (10);

                // draw line fragment
				if(x2 >= x1)
					g.drawLine(x1, (wave + 94) + y, x2 , (wave + 94) + y);
			}
		}
	}

	/**
	 * Draws the intro by introStep, which tick advances once per frame: step 10 blanks the screen
	 * and builds the wave table, steps 11 to 14 draw 2, 4, 6 and 8 waves with shifts 14, 10, 6 and
	 * 2, steps 15 to 18 draw 2, 4, 6 and 8 waves with shifts 2, 4, 6 and 8, and from step 20 the
	 * table is freed and false returned so paint shows the loading sprite.
	 */
	private static boolean drawIntroScreen(Graphics g)
	{
		if(introStep == 10)
       		// fill background
			fillScreen(g, 0 ,false);
		
       	if(introStep == 10)
       		// generate random line points in wave table
			initWaveTable();

		if(introStep >= 11 && introStep <= 19) // draw waves
           	// fill background
			fillScreen(g, 0 ,false);

		if(introStep >= 11 && introStep <= 14)
        {
        	// generate a sequence of 2, 4, 6, 8 to draw the appropriate number of gradient waves
		    int m=(introStep - 10) << 1;

			drawWaves(g, m, 2*(9-m));
		}

		if(introStep >= 15 && introStep <= 18)
        {
			int m=(introStep-14) << 1;
			drawWaves(g, m, m);
		}

		// end of the effect?
		if(introStep > 19)
		{
			// clean up wave data
			waveTable = null;

            // fill background
			fillScreen(g, 0 ,false);
			return false;
		}

		return true;
	}
	
	// check if a beam between two points collides with the map
    final static public boolean castLine(int x, int y, int endX, int endY, int col, int flagMask, int[] target)
	{
		// Samples the line in steps + 1 points, steps being twice the longer distance in tiles
		// plus 1, in 12-bit fixed point; a sample blocks when its tile value exceeds col, under
		// mask 55 for the first sample and flagMask after. On a hit target gets the last free
		// sample (the start if the first sample blocks); otherwise the end point. Example: 64 px
		// across 16-px tiles gives 9 samples about 7 px apart.
		deltaX   = endX - x;
		deltaY   = endY - y;

    	// number of steps through the tiles of the level
    	int steps = Math.max(Math.abs(deltaX) >> tileShift, Math.abs(deltaY) >> tileShift) << 1;

    	steps+=1; 
    	
    	// set source vector (fixed point)
    	target[0]=x << 12;
    	target[1]=y << 12;
    	
    	int xd = (deltaX << 12) / steps;
    	int yd = (deltaY << 12) / steps;
    	
    	int x2 = target[0] + xd;
    	int y2 = target[1] + yd;

        // check for tile collision
		if(getTile(x2 >> 12 , y2 >> 12, true, 55) > col)
		{
        	target[0] >>= 12;
        	target[1] >>= 12;
			
        	return true;
    	}
    	
        for(int i=0; i < (steps - 1); i++)
        {
        	x2 += xd;
        	y2 += yd;

        	target[0]+=xd;
        	target[1]+=yd;

            // check for tile collision
			if(getTile(x2 >> 12,y2 >> 12, true, flagMask) > col)
			{
            	target[0] >>= 12;
            	target[1] >>= 12;
				
            	return true;
        	} 	
    	}
    	
        // no collision: the target is the end point
    	target[0] = endX;
    	target[1] = endY;

		return false;
	}

	// check if a point is within a rect	
	final static public boolean containsPoint(short[] rect, int x, int y)
	{
    	// Edges count as inside; rect is {left, top, right, bottom}.
    	if(x < rect[0])				return false;
    	else if(x > rect[2])		return false;
    	else if(y < rect[1])		return false;
    	else if(y > rect[3])		return false;
	
		return true;
	}

    // check if two rects collide
    final static public boolean rectsOverlap(short[] a, short[] b)
	{
    	// Touching edges count as overlapping.
    	if(a[2] < b[0])				return false;
    	else if(a[0] > b[2])		return false;
    	else if(a[3] < b[1])		return false;
    	else if(a[1] > b[3])		return false;
		
	  	return true;
	}

    // return the direction of the "view"
    final static public byte directionCode(int dirCount, int horizontal, int vertical)
	{
		// Quantises a vector to one of dirCount codes (8 or 12); code 0 points to negative y and
		// codes rise through positive x, so with 8 codes 2 is +x, 4 is +y, 6 is -x, and a zero
		// vector gives 0. Oblique vectors compare |v| × 2^dirCount / |h| with thresholds: (10, 5)
		// gives 128, between 106 and 618, so diagonal code 3; (10, -3) gives 76, below 106, so 2.
		int index = 0;
		int slope = 0;

        if (horizontal == 0)
        {
            if (vertical > 0) index = dirCount >> 1;
        }
        else if (vertical == 0)
        {
            if (horizontal > 0) index = dirCount >> 2;
            else index = (dirCount >> 1) + (dirCount >> 2);
        }
        else
        {
            slope = (Math.abs(vertical) * (1 << dirCount)) / Math.abs(horizontal);
            if (dirCount == 8)
            {
                if (slope < 106)
                {
                    if (horizontal > 0) index = 2;
                    else index = 6;
                }
                else if (slope < 618)
                {
                    if (horizontal > 0)
                        if (vertical > 0) index = 3;
                        else index = 1;
                    else
                        if (vertical < 0) index = 7;
                        else index = 5;
                }
                else
                {
                    if (vertical > 0) index = 4;
                    else index = 0;
                }
            }
            else
            {
                if (slope < 800)
                {
                    if (horizontal > 0) index = 3;
                    else index = 9;
                }
                else if (slope < 4095)
                {
                    if (horizontal > 0)
                        if (vertical > 0) index = 4;
                        else index = 2;
                    else
                        if (vertical < 0) index = 10;
                        else index = 8;
                }
                else if (slope < 15286)
                {
                    if (horizontal > 0)
                        if (vertical > 0) index = 5;
                        else index = 1;
                    else
                        if (vertical < 0) index = 11;
                        else index = 7;
                }
                else
                {
                    if (vertical > 0) index = 6;
                    else index = 0;
                }
            }
        }

        return (byte)index;
	}

	final static public boolean isAimWithin(int degree, int direction, int x, int y)
	{
		// direction × 2 / 3 maps a 12-step code to 8 steps (3 gives 2, 9 gives 6); only the four
		// axis codes compute a tangent, the sideways component over the forward one, scaled by
		// 256. Zero components become 1 so the divisions are defined.
		int octant=(direction << 1) / 3;
        int tangent = 0;

        if(x == 0) x = 1;
        if(y == 0) y = 1;

        if (isAhead(octant, x , y))
        {
    		//get correct tangent quadrant
			switch(octant)
            {
				case 0:
        		case 4:
            		tangent = (x << 8) / y;
            		break;
        		case 2:
        		case 6:
            		tangent = (y << 8) / x;
            		break;
    		}

			tangent = Math.abs(tangent);

            // lookup the angle in the trigonometric table
			int i=0;
    		while((i < 18) && (tangent > ((Unit.sinTable[i] & 0xff00) / (Unit.sinTable[i] & 0x00ff))))  i++;

    		if(i < (degree >> 1) )
            	return true;
        }

        return false;
	}

    // whether (dx, dy) points ahead of direction
    final static public boolean isAhead(int direction, int dx, int dy)
	{
    	// check absolute heading
    	if (Entity.dirX[direction] < 0) dx = -dx;
        else if (Entity.dirX[direction] == 0) dx = 0;

        if (Entity.dirY[direction] < 0) dy = -dy;
		else if (Entity.dirY[direction] == 0) dy = 0;

    	// The direction's signs are applied to (dx, dy) and components it has no step in are
    	// dropped; for a direction with dirX positive and dirY negative, (5, 3) gives 5 - 3 = 2,
    	// so ahead.
    	if ((dx + dy) > 0)  return true;
		else return false;
    }


    // get approximated length of the vector from xy to 0
    public static final int approxDistance(int distX, int distY)
	{
		int x = Math.abs(distX);
		int y = Math.abs(distY);
		// Example: (30, 40) gives 70 - 15 - 7 + 3 = 51 against an exact 50; the result never falls
		// below the larger component.
		int max = x + y;
		int min = Math.min(x, y);

		return max - (min >> 1) - (min >> 2) + (min >> 3);
	}

    // reads a number
    public static final int readValue(DataInputStream in, int sizeType)
    {
        // sizeType 0 is a signed byte, 1 a big-endian unsigned 16-bit value, 2 a big-endian 32-bit
        // value, 3 an unsigned byte, and any other 16 bits as for 1. Callers cast signed 16-bit
        // fields to short, so 65535 becomes -1. Byte reads that fail are rethrown unchecked; the
        // 16- and 32-bit readers return what they read.
        try
        {
            // read a byte (+/-127)
    		if(sizeType == 0)
                return in.readByte();
        	if(sizeType == 1)
                return readInt16(in);
        	if(sizeType == 2)
                return readInt32(in);
        	if(sizeType == 3)
            	return in.readUnsignedByte();
            return readInt16(in);
        }
		catch(Throwable undeclared)
        {
            throw rethrow(undeclared);
    	}
    }

	// reads byte array
    public static final byte[] readByteArray(DataInputStream in, int sizeType)
    {
       	return readBytes(in, readValue(in, sizeType));
	}

    /**
     * A short stream leaves the rest of the array zero, because readBytes swallows the failure.
     */
    public static final byte[] readBytes(DataInputStream in, int size)
    {
		byte[] result = new byte[size];

       	readBytes(in, result, 0, result.length);

		return result;
	}

    /**
     * Loads level levelIndex one step per call, driven by loadState: 1 to 7 idle, 8 and 9 find the
     * map in /m, 10 map header and layers, 15 tile set images, 22 back buffer and camera limits,
     * 30 to 35 open /i and size the slot arrays, 36 to 59 one image slot per call, 60 open /b, 61
     * to 92 one animation per call, 93 special sprites, 94 entities and nav graph from /a, 95 to
     * 98 scripts and text, then initLevel and 100. Exceptions are swallowed.
     */
    public static final void loadStage(int levelIndex)
    {
        try
        {
            // clean some resources
            if(loadState < 1)
            {
                hudImage = null;
                hudGraphics = null;

                loadedLevel = currentLevel;

                System.gc();

                loadState = 1;
            }
            else if(loadState < 8)
            {
                loadState++;
            }
            else if(loadState < 10)
            {
                System.gc();

                loadStream = openResource("/m");

                // Map entries are a signed-byte id and a 16-bit length; other entries are skipped
                // whole.
                while(true)
				{
            		// navigate stream
                	final int mapID = readValue(loadStream, 0);
                	final int length = readValue(loadStream, 1);

            		// entry found?
                	if(mapID == levelMapIds[levelIndex]) break;

            		// skip the entry's data
					skipBytes(loadStream, length);
            	}

				loadState = 10;
            }
            else if(loadState < 15)
            {
                System.gc();

            	imageSlotMask = readValue(loadStream, 2);
            	animSlotMask = readValue(loadStream, 2);
                
                mapWidth = readValue(loadStream, 1);
                mapHeight = readValue(loadStream, 1);

        		final int pTileSize = readValue(loadStream, 1);

                readValue(loadStream, 1);

                tileSize = pTileSize;

                // create a tile sized image buffer
				if(tileImage == null)
                {
                    tileImage = Image.createImage(tileSize, tileSize);
                    directGraphics = DirectUtils.getDirectGraphics(tileImage.getGraphics());
				}

                // get shift value
                tileShift=0;

            	// tileSize must be a power of two; the loop leaves its log2 in tileShift, 4 for
            	// 16.
            	int i = 1;

                // log2 of the tile size
            	while(i != tileSize)
                {
                	tileShift++;
                	i<<=1;
            	}

                // Layer 1 comes first in the stream.
                tileLayers = new byte[2][];
                tileLayers[1] = readBytes(loadStream, mapWidth * mapHeight);

                tileLayers[0] = readBytes(loadStream, mapWidth * mapHeight);

                // half a byte per cell
                tileFlips = readBytes(loadStream, ((mapWidth * mapHeight) >> 1) + (mapWidth * mapHeight) % 2);

                readValue(loadStream, 3);

            	// game map
            	mapData = readBytes(loadStream, mapWidth*mapHeight);

            	loadState = 15;
            }
            else if(loadState < 22)
            {
                readValue(loadStream, 3); 

                // read image type
                boolean cpsAnimation = (readValue(loadStream, 3) == 1);

                // load the tile set images if not loaded yet
				if(!cpsAnimation && tileSetImages[levelIndex][1] == null)
                {
                    String pathA = new StringBuffer().append("/").append(readString(loadStream)).append(".png").toString();
                    tileSetImages[levelIndex][1] = Image.createImage(pathA);
         
                    String pathB = new StringBuffer().append("/").append(readString(loadStream)).append(".png").toString();
                    tileSetImages[levelIndex][0] = Image.createImage(pathB);
                }

                loadState = 22;
            }
            // calculate image buffer
			else if(loadState < 30)
            {
    			System.gc();

            	// round the buffer size to a multiple of the tile size
				bufferWidth = (176 + tileSize) & ~(tileSize - 1);
                bufferHeight = (180 + 2 * tileSize) & ~(tileSize - 1);
                System.gc();

                // buffers for tiles
				if(null == backBuffer)
                {
                    // create image and prepare graphics
                    backBuffer = Image.createImage(bufferWidth, bufferHeight);
                    backGraphics = backBuffer.getGraphics();
				}

                // widths of the tile set images in tiles
                tileSetColumns[1] = tileSetImages[levelIndex][1].getWidth() >> tileShift;
                tileSetColumns[0] = tileSetImages[levelIndex][0].getWidth() >> tileShift;

                // max scrolling screen
                maxCameraX = (short)((mapWidth << tileShift) - 176);
                maxCameraY = (short)((mapHeight << tileShift) - 180);

                loadState = 30;
            }
            // open image list
            else if(loadState < 35)
            {
            	System.gc();

            	loadStream = openResource("/i");

                loadState = 35;
            }
            // load number of sprite sets
            else if(loadState < 36)
            {
            	System.gc();

            	int maxSets = readValue(loadStream,1);

                // create containers for sprite images
				if(null == images) images = new Image[maxSets];
            	if(null == animations) animations = new AnimatedSprite[maxSets];

		        loadState = 36;
            }
            // load every sprite set
            else if(loadState < 60)
            {
                // progress of loading
				loadState = 36 + (24 * (++loadCounter)) / images.length;

            	// When loadImageSlot reports the end or a failure, loading moves on and the HUD
            	// panel image is created.
            	if(!loadImageSlot(imageSlotMask, loadStream))
                {
                    loadStream = null;
                    System.gc();

                    loadCounter = 0;
                    loadState = 60;

                    hudImage = Image.createImage(176, 40);
                    hudGraphics = hudImage.getGraphics();
            	}
            }

            // load sequence list table
            else if(loadState < 61)
            {
                loadStream = openResource("/b");

                // Animation tables are sized from the count in /b; the special sprites follow in
                // the same stream at state 93.
                Entity.spriteIds = new int[readValue(loadStream, 1)];

                // container for animation data
                Entity.codeRecords  = new byte[Entity.spriteIds.length][];
                Entity.sequenceSteps  = new byte[Entity.spriteIds.length][];
                Entity.frameParts = new byte[Entity.spriteIds.length][];
                Entity.stepOffsets = new short[Entity.spriteIds.length][];

                Entity.partOffsets = new short[Entity.spriteIds.length][];

                loadCounter = 0;
                loadState = 61;
            }

            // load all animation sequences
            else if(loadState < 93)
            {
                loadCounter++;
                loadState = 61 + (32 * loadCounter) / (Entity.spriteIds.length);

                // no animation left to load?
                if(!loadAnimationSlot(animSlotMask, loadStream))
                {
                    loadCounter = 0;

                    loadState = 93;
                }
            }
            // load special sprites
            else if(loadState < 94)
            {
                // create a list of predefined projectile templates
                projectileTemplates = new Entity[3];

                // Special sprites are loadEntity records with id -1, kept by kind; projectile
                // templates go to slot stats[1] when it is below 3.
                int count = readValue(loadStream, 1);

    			for(int j=0; j < count; j++)
                {
        	        System.gc();

         	    	int recordLength = readValue(loadStream, 3);

		    		final Entity sprite = loadEntity(-1, loadStream, recordLength);

        		    switch(sprite.kind)
                    {
            	        case 13:
                        	sparkSprite = sprite;
                        	break;

                    	case 15:
                			Follower.cursor   = sprite;
                			break;

                    	case 8:
                			indicatorSprite = sprite;
              	    		break;

                    	case 23:
                			doorMenuSprite = sprite;
                			break;

                    	case 18:
                			iconSprite = sprite;
                			break;

                    	case 14:
                    		short slot = sprite.stats[1];
                    		
                    		if(slot < 3)
							{
                    			projectileTemplates[slot] = sprite;
                    		}
                    		break;

                    	case 24:
                    		hudSprite = sprite;
                    		break;

                    	case 4:
                    		shadowSprite = sprite;
                    		break;
            		}
        		}

        		loadStream = null;
        		loadState = 94;
            }
            // load entities of the stage
            else if(loadState < 95)
            {
            	System.gc();

            	Runtime.getRuntime().freeMemory();

            	loadStream = openResource("/a");

            	while(true)
				{
            		// do a loop to find the stage
                	int imageID = readValue(loadStream, 0);
                	int length = readValue(loadStream, 1);

            		// entry found
            		if(imageID == levelMapIds[levelIndex]) break;

                	//skip the rest
                	skipBytes(loadStream, length);
            	}

            	// fill sprite array with data
                entities = new Entity[readValue(loadStream, 1)];

            	for(int j=0; j < entities.length; j++)
                {
                	int recordLength = readValue(loadStream, 3);
                	entities[j] = loadEntity(j, loadStream, recordLength);
			    }

            	System.gc();

            	navCells=new short[readValue(loadStream, 1)][4];

                cellEdgeCounts=new byte[navCells.length];
                cellEdges=new byte[navCells.length][];

            	for(int j=0; j < navCells.length; j++)
                {
            		// Each cell begins with its edge capacity (unsigned byte), then four 16-bit
            		// rectangle values.
            		int edgeCapacity = readValue(loadStream, 3);
		   			cellEdges[j]=new byte[edgeCapacity];

                	navCells[j][0] = (short)readValue(loadStream, 1);
                	navCells[j][1] = (short)readValue(loadStream, 1);
                	navCells[j][2] = (short)readValue(loadStream, 1);
            		navCells[j][3] = (short)readValue(loadStream, 1);
		   		}

                edgeX = new short[readValue(loadStream, 1)];
                edgeY = new short[edgeX.length];
                edgeCellA=new byte[edgeX.length];
                edgeCellB=new byte[edgeX.length];

                for(int j=0; j < edgeX.length; j++)
                {
            		readValue(loadStream, 3);

                    edgeX[j] = (short)readValue(loadStream, 1);
                    edgeY[j] = (short)readValue(loadStream, 1);

                    edgeCellA[j] = (byte)readValue(loadStream, 3);
                    edgeCellB[j] = (byte)readValue(loadStream, 3);
		   		}

                // register every edge at both of its cells
                for(byte j=0; j<edgeX.length; j++)
                {
            		try
                    {
						cellEdges[edgeCellA[j]][cellEdgeCounts[edgeCellA[j]]] = j;
                        cellEdgeCounts[edgeCellA[j]]++;

						cellEdges[edgeCellB[j]][cellEdgeCounts[edgeCellB[j]]] = j;
                        cellEdgeCounts[edgeCellB[j]]++;
                    }
					catch(Exception e)
                    {
                    }
            	}

            	loadState = 95;
            }
            else if(loadState < 98)
            {	
                readValue(loadStream, 1);

                loadState = 98;
            }
    		else if(loadState < 99)
            {
    			// Unit scripts and path points are length-prefixed byte arrays; each level script
    			// line has a byte length, halved into a count of 16-bit values.
    			unitScripts = new byte[readValue(loadStream, 1)][];
        		for(int j = 0; j < unitScripts.length; j++)
				{
        			unitScripts[j] = readByteArray(loadStream, 1);
        		}
    			
				pathPoints = readByteArray(loadStream, 1);
				
                // index arrays
        		levelScripts = new short[readValue(loadStream, 3)][][];

        		for(int s = 0; s < levelScripts.length; s++)
				{
			    	levelScripts[s] = new short[readValue(loadStream, 3)][];
                    
                    for(int h = 0; h < levelScripts[s].length; h++)
					{
                        int valueCount = readValue(loadStream, 3) >> 1;
                        
                        levelScripts[s][h] = new short[valueCount];
    	   				
                        for (int i=0; i < valueCount;i++)
						{
                        	levelScripts[s][h][i]=(short)readValue(loadStream, 1);
    	   				}
    	   			}
    	   		}

   				// The last byte picks the level's text table, loaded as the alternate table once
   				// the stream is released.
   				int textTable = readValue(loadStream, 3);

                loadStream = null;

                loadTextTable(textTable);
        		
    			loadState = 99;
            }
            // loading done
            else
            {
                System.gc();

                initLevel();

                saveState(-1);

                System.gc();
    
            	loadState = 100;
        	}
    	}
		// ignore load exceptions
		catch(Exception e)
        {
        }
		
	   	System.gc();
	}

	
	/**
	 * Draws a menu page: its draw layer (sceneData even entry), then, when it has a menu, each
	 * item's text with highlight marks (font frame 109, mirrored on the left) placed from the text
	 * width plus 16, at least 83 px apart. On page 3 in mode 1 the seventh item blinks an extra
	 * image while adsPending.
	 */
	public static final void drawMenu(Graphics g)
  {
      int menu = 0;
      
      drawLayer(g, sceneData[sceneIndex << 1]);

      g.setClip(0, 0, 176, 208);
      g.clipRect(0, 0, 176, 208);
      if((menu = sceneData[(sceneIndex << 1) + 1]) != -1)
      {
          short layout[] = menuLayouts[menu];
	      short items[][] = menuItems[menu];
	      int itemY = layout[2];
	      int lastItem = items.length - 1;
	      if(gameMode == 1 && sceneIndex == 7)
	      {
	          lastItem = unlockedLevel;
	      }

	      for(int item = 0; item <= lastItem; item++)
	      {
	          if(highlightIndex == item)
	          {
	              int textId;
	              byte text[];
	              short lineStarts[];
	              // entries flagged with 0x8400 come from the alternate text table
	              if(((textId = items[item][1]) & 0x8400) != 0)
	              {
	                  text = textDataAlt;
	                  lineStarts = textOffsetsAlt;
	                  textId &= 0x3ff;
	              } else
	              {
	                  text = textData;
	                  lineStarts = textOffsets;
	              }
	              int halfWidth = Math.max(16 + measureText(text, lineStarts[textId], lineStarts[textId] + 400, 1), 83) / 2;
	              fonts[1].selectPalette(0);

	              fonts[1].draw(g, 109, (layout[1] + halfWidth) - 77, (itemY - 2), 0);
	              fonts[1].draw(g, 109, layout[1] - halfWidth, (itemY - 2), DirectGraphics.FLIP_HORIZONTAL);
	          }
	          boolean isMoreGames = false;
	          if(gameMode == 1 && sceneIndex == 3 && item == 6)
	          {
	              isMoreGames = true;
	              if(adsPending && blinkCount < 5)
	              {
	                  try
	                  {
	                      if(arrowsImage == null)
	                          arrowsImage = Image.createImage("/arrows.png");
	                      g.drawRegion(arrowsImage, 0, 57, 35, 9, 0, 88 + 48, itemY + 3, Graphics.TOP | Graphics.HCENTER);
	                  }
	                  catch(Exception exception)
	                  {
	                      System.out.println("could not draw NEW : " + exception);
	                  }
	              }
	          }
	          // Items use mode 4097, the second font without letter spacing; the seventh item of
	          // page 3 uses palette 1.
	          drawTextLine(g, items[item][1], layout[1], itemY, layout[4], 4097, isMoreGames ? 1 : 0);
	          itemY += layout[3];
	      }
      }
  }






  /**
   * Loads text table textTable from /t: a table count, each table's byte size and line count, then
   * the tables back to back. Earlier tables are skipped, the chosen one read whole and line starts
   * found after each -1; the last entry is the table size, so offsets[i + 1] - offsets[i] is a
   * line's length with its terminator. Table 0 becomes the main text, any other the alternate
   * text.
   */
  public static final void loadTextTable(int textTable)
  {
    if (textTable != 0) {
      textDataAlt = null;
      textOffsetsAlt = null;
    }
    try { DataInputStream dis = null;
      dis = openResource("/t");
      short tableCount = dis.readShort();
      int j = 0;
      short[] tableSizes = new short[tableCount];
      short[] lineCounts = new short[tableCount];
      for (int k = 0; k < tableCount; k++) {
        tableSizes[k] = dis.readShort();
        lineCounts[k] = dis.readShort();
        if (k < textTable)
          j += tableSizes[k];
      }
      dis.skip(j);
      byte text[] = new byte[tableSizes[textTable]];
      short[] lineStarts = new short[lineCounts[textTable] + 1];
      dis.readFully(text);
      j = 0;
      lineStarts[0] = 0;
      // every -1 byte ends a line; remember where the next line starts
      for (short pos = 0; pos < tableSizes[textTable] - 1; pos++) {
        if (text[pos] == -1) {
          // Example: bytes A, B, -1, C, -1 give line starts 0 and 3 and the final entry 5.
          lineStarts[j += 1] = (short)(pos + 1);
        }
      }
      lineStarts[lineCounts[textTable]] = tableSizes[textTable];
      if (textTable != 0) {
        textDataAlt = text;
        textOffsetsAlt = lineStarts;
      } else {
        textData = text;
        textOffsets = lineStarts;
      }
      if (dis != null) dis.close(); } catch (Exception exception)
    {
    }
  }

  /**
   * Loads the /n block of mode (1 menus, 2 in-level pages, 3 start-up data) and sets gameMode.
   * Mode 3 first loads fonts, main text, the Unit.recentA and recentB arrays, sounds and the save.
   * The block holds colours, lookup pairs, coordinates, menus, draw layers, pages, slot masks and
   * actor records; modes other than 2 also load images and animations from /o. Every call then
   * loads alternate table 1.
   */
  public static final void loadResources(int mode)
  {
    try { System.gc();
      if (3 == mode) {
        try {
          loadFonts();
          loadTextTable(0);
          // With a null Graphics drawRain only seeds particles, which its first call does.
          drawRain(null);
          Unit.recentA = new Entity[10];
          Unit.recentB = new Entity[10];
          loadSounds();
          // loadSave sizes bestScores by levelCount, which tick loads with loadGameTables just
          // before.
          loadSave();
        } catch (Exception exception) {
        }
      }
      gameMode = mode;
      DataInputStream dis = openResource("/n");
      // skip the blocks of the modes before this one
      for (int k = 0; k < mode; k++) {
        skipBytes(dis, readValue(dis, 1));
      }
      readValue(dis, 1);
      int j = readValue(dis, 1);
      short count = (short)j;
      short[] unusedValues = new short[count];
      for (int k = 0; k < count; k++) {
        unusedValues[k] = (short)readValue(dis, 1);
      }
      j = readValue(dis, 1);
      count = (short)j;
      colors = new int[count];
      for (int k = 0; k < count; k++) {
        colors[k] = readValue(dis, 2);
      }
      j = readValue(dis, 1);
      count = (short)j;
      lookupPairs = new int[count << 1];
      for (int k = 0; k < count; k++) {
        lookupPairs[(k << 1)] = (short)readValue(dis, 1);
        lookupPairs[(k << 1) + 1] = readValue(dis, 2);
      }
      j = readValue(dis, 1);
      count = (short)j;
      coords = new short[count << 1];
      for (int k = 0; k < count; k++) {
        coords[(k << 1)] = (short)readValue(dis, 1);
        coords[(k << 1) + 1] = (short)readValue(dis, 1);
      }
      j = readValue(dis, 1);
      count = (short)j;
      menuLayouts = new short[count][5];
      menuItems = new short[count][][];
      for (int menu = 0; menu < count; menu++) {
        menuLayouts[menu][0] = (short)readValue(dis, 1);
        menuLayouts[menu][1] = (short)readValue(dis, 1);
        menuLayouts[menu][2] = (short)readValue(dis, 1);
        menuLayouts[menu][3] = (short)readValue(dis, 1);
        menuLayouts[menu][4] = (short)readValue(dis, 1);
        j = readValue(dis, 1);
        int itemCount = (short)j;
        menuItems[menu] = new short[itemCount][4];
        for (int item = 0; item < itemCount; item++) {
          menuItems[menu][item][0] = (short)readValue(dis, 1);
          menuItems[menu][item][1] = (short)readValue(dis, 1);
          menuItems[menu][item][2] = (short)readValue(dis, 1);
          menuItems[menu][item][3] = (short)readValue(dis, 1);
        }
      }
      j = readValue(dis, 1);
      count = (short)j;
      drawOps = new byte[count][];
      drawArgs = new short[count][][];
      for (int layer = 0; layer < count; layer++) {
        j = readValue(dis, 1);
        int opCount = (short)j;
        drawOps[layer] = new byte[opCount];
        drawArgs[layer] = new short[opCount][];
        for (int op = 0; op < opCount; op++) {
          byte opCode = dis.readByte();
          drawOps[layer][op] = opCode;
          // Argument counts come from drawOpArgCounts, so an op code outside it ends the load
          // through the catch.
          drawArgs[layer][op] = new short[drawOpArgCounts[opCode]];
          for (int arg = 0; arg < drawOpArgCounts[opCode]; arg++) {
            drawArgs[layer][op][arg] = (short)readValue(dis, 1);
          }
        }
      }
      j = readValue(dis, 1);
      count = (short)j;
      sceneData = new short[count << 1];
      collisionPairs = new byte[count][];
      for (int scene = 0; scene < count; scene++) {
        sceneData[(scene << 1)] = (short)readValue(dis, 1);
        sceneData[(scene << 1) + 1] = (short)readValue(dis, 1);
        collisionPairs[scene] = new byte[readValue(dis, 1) << 1];
        dis.readFully(collisionPairs[scene]);
      }
      int imageMask = readValue(dis, 2);
      int animMask = readValue(dis, 2);
      int actorCount = j = readValue(dis, 1);
      actors = new Entity[actorCount];
      for (int k = 0; k < actorCount; k++) {
        j = readValue(dis, 3);
        actors[k] = loadEntity(k, dis, j);
      }
      // Mode 2 keeps the level's own sprite sets.
      if (2 != mode) {
        if (dis != null) {
          dis.close();
        }
        dis = openResource("/o");
        int imageCount = readValue(dis, 1);
        if (null == images) {
          images = new Image[imageCount];
        }
        animations = new AnimatedSprite[imageCount];
        while (loadImageSlot(imageMask, dis));
        j = readValue(dis, 1);

        Entity.spriteIds = new int[j];
        Entity.codeRecords = new byte[j][];
        Entity.sequenceSteps = new byte[j][];
        Entity.frameParts = new byte[j][];
        Entity.stepOffsets = new short[j][];
        Entity.partOffsets = new short[j][];

        while (loadAnimationSlot(animMask, dis));
        if (dis != null) {
          dis.close();
        }
      }
      System.gc();
    loadTextTable(1);
      String version = null;
      // write the MIDlet version digits into the placeholder of text line 20
      if ((mode == 1) && ((version = CMIDlet.instance.getAppProperty("MIDlet-Version")) != null))
      {
        j = textOffsetsAlt[20];
        while (textDataAlt[j] != -1) {
          // The placeholder is the byte pattern 23, 49, 23; characters 0, 2 and 4 of the version
          // must be digits, written as digit glyph codes 26 + d at offsets 0, 2 and 4.
          if ((textDataAlt[j] == 23) && (textDataAlt[(j + 1)] == 49) && (textDataAlt[(j + 2)] == 23))
          {
            textDataAlt[j] = (byte)(26 + (version.charAt(0) - '0'));
            textDataAlt[(j + 2)] = (byte)(26 + (version.charAt(2) - '0'));
            textDataAlt[(j + 4)] = (byte)(26 + (version.charAt(4) - '0'));
            break;
          }
          j++;
        }
      }
      System.gc(); } catch (Exception exception) { 
          exception.printStackTrace();
          
      }
  }

	/**
	 * Reads exactly len bytes into buffer at index; returns len, or -1 when the stream ends early
	 * or fails.
	 */
	public static final int readBytes(InputStream is, byte[] buffer, int index, int len)
  {
    try
    {
      new DataInputStream(is).readFully(buffer, index, len);
      return len; } catch (Exception exception) {
    }
    return -1;
  }

  /**
   * Always returns -1; InputStream.skip may skip fewer bytes than asked.
   */
  public static final int skipBytes(InputStream is, int len)
  {
    try {
      is.skip(len); } catch (Exception exception) {
    }
    return -1;
  }

  /**
   * Assembles 4 or 2 bytes, big- or little-endian by highByteFirst; any other count returns the
   * signed byte at index. Bytes 1, 2 give 258 high first and 513 low first.
   */
  public static final int readNumber(byte[] buffer, int index, int numBytes, boolean highByteFirst)
  {
    int num = -1;

    if (numBytes == 4)
    {
      if (highByteFirst)
        num = (buffer[index] & 0xFF) << 24 | (buffer[(index + 1)] & 0xFF) << 16 | (buffer[(index + 2)] & 0xFF) << 8 | buffer[(index + 3)] & 0xFF;
      else
        num = (buffer[(index + 3)] & 0xFF) << 24 | (buffer[(index + 2)] & 0xFF) << 16 | (buffer[(index + 1)] & 0xFF) << 8 | buffer[index] & 0xFF;
    }
    else if (numBytes == 2)
    {
      if (highByteFirst)
        num = (buffer[index] & 0xFF) << 8 | buffer[(index + 1)] & 0xFF;
      else
        num = (buffer[(index + 1)] & 0xFF) << 8 | buffer[index] & 0xFF;
    }
    else
    {
      num = buffer[index];
    }

    return num;
  }

  /**
   * Big-endian unsigned 16 bits, each negative byte corrected by 256: bytes 0x01 and 0xF4 give (1
   * << 8) - 12 + 256 = 500.
   */
  public static final int readUnsignedShort(byte[] buffer, int index)
  {
    int num = 0;
    if ((num = buffer[(index++)]) < 0) {
      num += 256;
    }
    num = (num << 8) + buffer[index];
    if (buffer[index] < 0) {
      num += 256;
    }
    return num;
  }

  /**
   * Reads four bytes through readBuffer, most significant first; a byte past the end reads as 0xFF
   * instead of failing.
   */
  public static final int readInt32(InputStream is)
  {
    try {
      for (int i = 0; i < 4; i++) {
        readBuffer[i] = (byte)is.read();
      }
      return readNumber(readBuffer, 0, 4, true); } catch (Exception exception) {
    }
    return -1;
  }

  /**
   * Two bytes through readBuffer, giving 0 to 65535.
   */
  public static final int readInt16(InputStream is)
  {
    try
    {
      for (int i = 0; i < 2; i++) {
        readBuffer[i] = (byte)is.read();
      }
      return readUnsignedShort(readBuffer, 0); } catch (Exception exception) {
    }
    return -1;
  }

  public static final String readString(DataInputStream dis)
  {
    String string = null;
    try {
      string = dis.readUTF(); } catch (Exception exception) {
    }
    return string;
  }

  // loads a resource once into memory and returns a fresh stream over the cached bytes
  public static final DataInputStream openResource(String name)
  {
    DataInputStream dis = null;
    try { int i = 0;
      while (!resourceNames[(i++)].equals(name));
      i--;
      if (null == resourceCache[i]) {
        DataInputStream inputStream = new DataInputStream("a".getClass().getResourceAsStream(resourceNames[i]));
        // Each resource file starts with a 32-bit length; its bytes stay in resourceCache for the
        // rest of the run, and every call gets a new stream from the start.
        int size = readValue(inputStream, 2);
        resourceCache[i] = new byte[size];
        readBytes(inputStream, resourceCache[i], 0, size);
        inputStream.close();
      }

      dis = new DataInputStream(new ByteArrayInputStream(resourceCache[i]));
      System.gc(); } catch (Exception exception) {
    }
    return dis;
  }

  /**
   * Prepares the ads screen: banner 0, the extra images, and four links from the app properties
   * named in propertyKeys, where a missing value, "no" in any case or a blank becomes the empty
   * string. The first run clears adsPending and saves it, so drawMenu stops blinking its mark.
   * Returns false on any failure.
   */
  public static final boolean initAds()
  {
    try {
      adIndex = 0;
      if (adIndex != 3) {
        adBanner = Image.createImage("/gameadd" + adIndex + ".png");
      }
      if (arrowsImage == null) {
        arrowsImage = Image.createImage("/arrows.png");
      }
      if (adBannerAlt == null) adBannerAlt = Image.createImage("/gl.png");

      hudMessageCount = 0;
      arrowBounce = 0;
      adSlideTimer = 0;
      adSliding = false;
      adBlinkTick = 0;
      menuIndex = 0;

      adUrls = new String[4];
      for (int i = 0; i < 4; i++) {
        adUrls[i] = CMIDlet.instance.getAppProperty(propertyKeys[i]);
        if (adUrls[i] == null) adUrls[i] = "";

        if ((adUrls[i].toLowerCase().compareTo("no") == 0) || (adUrls[i].trim().compareTo("") == 0)) {
          adUrls[i] = "";
        }
      }

      if (adsPending) {
        adsPending = false;
        saveGame();
      }
      return true; } catch (Exception exception) {
      System.out.println("init_ads : ");
      exception.printStackTrace();
      return false;
    }
  }

  /**
   * Draws and runs the ads screen from paint, because tick does nothing in mode 9; heldKeys is
   * cleared at the end so each press acts once. Ads 0 to 2 show banner images, ad 3 another image
   * with its text lower. Left (260) and right (1032) start a 4-frame slide to the previous or next
   * ad, wrapping over 0 to 3; fire opens the current link with platformRequest and closes the app;
   * -6 opens the small menu.
   */
  public static final void updateAds(Graphics g)
  {
    int yDiff = 0;
    int line = 1048;
    if (adIndex == 3) {
      yDiff = 55;
      line = 1049;
    }

    if (adBanner == null) {
      initAds();
    }
    try {
      g.setClip(0, 0, 176, 208);
      g.clipRect(0, 0, 176, 208);
      drawFadeBars(g);

      if (adIndex != 3)
        g.drawImage(adBanner, 88, 0, Graphics.TOP | Graphics.HCENTER);
      else {
        g.drawImage(adBannerAlt, 88, 10, Graphics.TOP | Graphics.HCENTER);
      }
      if (adsMenuOpen) {
        updateAdsMenu(g);
        return;
      }
      if (consumeKey(131072, false)) {
        heldKeys = 0;

        updateAdsMenu(g);
        return;
      }

      if (!adsMenuOpen)
      {
        g.drawRegion(arrowsImage, 18, adSlideTimer < 0 ? 28 : 0, 16, 28, 0, 12 - arrowBounce, 104, Graphics.HCENTER | Graphics.VCENTER);

        g.drawRegion(arrowsImage, 1, adSlideTimer > 0 ? 28 : 0, 16, 28, 0, 164 + arrowBounce, 104, Graphics.HCENTER | Graphics.VCENTER);
      }

      if (!adsMenuOpen)
      {
        drawTextLine(g, 1054, 2, 194, Graphics.TOP | Graphics.LEFT, 4096, 1);

        if ((adUrls[adIndex] != "") && (adBlinkTick < 7)) {
          g.setColor(16711680);
          g.fillRect(45, 86 + yDiff, 85, 35);
          g.setColor(16777215);

          drawWrappedText(g, line, 0, 45, 84 + yDiff, 85, 35, 13, Graphics.HCENTER | Graphics.VCENTER, 4096, 1);
        }
      }

      if (adIndex != 3) {
        drawWrappedText(g, 1050 + adIndex, 0, 20, 171, 136, 30, 11, Graphics.HCENTER | Graphics.VCENTER, 0, 0);
      }
      else if (!adsMenuOpen) {
        drawWrappedText(g, 1053, 0, 20, 79, 136, 80, 13, Graphics.HCENTER, 0, 0);
      }

      // slide to the previous or next ad once the timer runs out
      if (adSlideTimer < 0) {
        // The slide counts towards 0 and returns early until it gets there, then switches the ad.
        if (++adSlideTimer != 0) return;
        adSliding = false;
        if (--adIndex < 0) {
          adIndex = 3;
        } else {
          adBanner = Image.createImage("/gameadd" + adIndex + ".png");
        }
      }
      else if (adSlideTimer > 0) {
        if (--adSlideTimer != 0) return;
        adSliding = false;
        adIndex += 1;
        adIndex %= 4;
        if (adIndex != 3) {
          adBanner = Image.createImage("/gameadd" + adIndex + ".png");
        }
      }

      hudMessageCount += 1;
      hudMessageCount %= 2;
      adBlinkTick += 1;
      adBlinkTick %= 14;

      // 262664 & 0xFFFFFFF7 removes flag 8 (key -4), leaving 262656: key -5 or KEY_NUM5.
      if (consumeKey(262664 & 0xFFFFFFF7, false)) {
        try {
          if (adUrls[adIndex] != "") {
            CMIDlet.instance.platformRequest(adUrls[adIndex]);
            CMIDlet.instance.destroyApp(true);
          }
        } catch (Exception exception) {
          System.out.println("error at platform request: " + exception);
        }

      }

      if (consumeKey(260, false)) {
        g.drawRegion(arrowsImage, 17, 28, 16, 27, 0, 12 - arrowBounce, 104, Graphics.HCENTER | Graphics.VCENTER);

        adSlideTimer = -4;
        adSliding = true;
      }
      if (consumeKey(1032, false)) {
        g.drawRegion(arrowsImage, 0, 28, 16, 27, 0, 164 + arrowBounce, 104, Graphics.HCENTER | Graphics.VCENTER);

        adSlideTimer = 4;
        adSliding = true;
      }

      // bounce the arrows while idle
      if (!adSliding) {
        arrowBounce += arrowBounceStep;
        if ((arrowBounce > 3) || (arrowBounce < -1)) {
          arrowBounceStep *= -1;
        }
      }

      heldKeys = 0; } catch (Exception exception) {
      System.out.println("update_ads : " + exception);
    }
  }

  public static final void updateAdsMenu(Graphics g)
  {
    adsMenuOpen = true;
    try {
      g.setClip(0, 0, 176, 208);
      g.clipRect(0, 0, 176, 208);
      g.setColor(0);
      g.fillRect(0, 0, 176, 64);
      g.fillRect(0, 144, 176, 64);

      g.setColor(16777215);
      g.drawLine(0, 64, 176, 64);
      g.drawLine(0, 144, 176, 144);
      drawTextLine(g, 6, 3, 194, Graphics.TOP | Graphics.LEFT, 4096, 1);
      fonts[1].draw(g, 109, 73, 82 + menuIndex * 30, 0);
      fonts[1].draw(g, 109, 176 - 150, 82 + menuIndex * 30, DirectGraphics.FLIP_HORIZONTAL);

      drawTextLine(g, 0, 88, 84, Graphics.TOP | Graphics.HCENTER, 4097, 0);
      drawTextLine(g, 2, 88, 114, Graphics.TOP | Graphics.HCENTER, 4097, 0);

      if (consumeKey(64 | 0x1, false)) {
        menuIndex -= 1;
        if (menuIndex < 0) {
          menuIndex = 1;
        }
      }

      if (consumeKey(2 | 0x1000, false)) {
        menuIndex += 1;
        menuIndex %= 2;
      }
      if (consumeKey(393728, false))
      {
        adsMenuOpen = false;
        if (menuIndex == 0) playTrack(0);
        else
        {
          adBanner = null;
          System.gc();
          playTrack(6);
          screenMode = 2;
        } 
              } 
    }
    catch (Exception exception)
    {
      System.out.println("update_ads_menu : " + exception);      
              }
    heldKeys = 0;
  }

  public static final void drawFadeBars(Graphics g)
  {
    int blue = 223;
    for (int i = 0; i < 32; i++) {
      g.setColor(blue);
      g.fillRect(0, 104 + 104 * i / 32, 176, 7);
      g.fillRect(0, 104 - 104 * (i + 1) / 32, 176, 7);
      blue -= 6;
    }
  }
	


	public static final boolean loadImageSlot(int slotMask, DataInputStream in)
	
	{
		try
		{
			System.gc();
			int slot;
			if(( slot = readValue(in, 3)) == 255)
				return false; 
			int type = readValue(in, 3);
			int blockLen = readValue(in, 4);
			if((1 << slot & slotMask) == 0 && (type == 1 || null != images[slot]))
			{
				skipBytes(in, blockLen);
				animations[slot] = null;
			} else
			if(type == 1)
			{
				animations[slot] = new AnimatedSprite();
				animations[slot].load(in);
				int cacheSize = 15;
				if(slot == 7 || slot <= 3)
					cacheSize = 30;
				animations[slot].initCache(0, cacheSize);
			} else
			if(null == images[slot])
			{
				byte data[] = new byte[blockLen];
				readBytes(in, data, 0, blockLen);
				images[slot] = Image.createImage(data, 0, data.length);
			} else
			{
				skipBytes(in, blockLen);
			}
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static final boolean loadAnimationSlot(int slotMask, DataInputStream in)
	
	{
		try
		{
			int slot;
			if((slot = readValue(in, 0)) < 0)
				return false; 
			int blockLen = readValue(in, 1);
			if((1 << slot & slotMask) != 0)
			{
				Entity.spriteIds[slot] = readValue(in, 1);
				int n = readValue(in, 3);
				Entity.codeRecords[slot] = readBytes(in, n << 2);
				n = readValue(in, 3);
				Entity.stepOffsets[slot] = new short[n + 1];
				int totBytes = 0;
				for(int x = 1; x <= n; x++)
				{
					totBytes += readValue(in, 3) << 2;
					Entity.stepOffsets[slot][x] = (short)totBytes;
				}

				Entity.sequenceSteps[slot] = readBytes(in, totBytes);
				System.gc();
				n = readValue(in, 3);
				Entity.partOffsets[slot] = new short[n + 1];
				totBytes = 0;
				for(int x = 1; x <= n; x++)
				{
					totBytes += readValue(in, 3);
                    Entity.partOffsets[slot][x] = (short)totBytes;
				}

				Entity.frameParts[slot] = readBytes(in, totBytes);
			} else
			{
				skipBytes(in, blockLen);
				Entity.codeRecords[slot] = null;
				Entity.stepOffsets[slot] = null;
				Entity.sequenceSteps[slot] = null;
				Entity.partOffsets[slot] = null;
				Entity.frameParts[slot] = null;
			}
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	public static final Entity loadEntity(int entityId, DataInputStream in, int bytesLeft)
	
	{
		int kind = readValue(in, 3);
		int flags = readValue(in, 3);
		bytesLeft -= 2;
		short attrs;

		if((flags & 0xffffff80) != 0)
		{
			attrs = (short)readValue(in, 1);
			bytesLeft -= 2;
		} else
		{
			attrs = entityTemplates[kind][0];
		}
		Entity e;

		if((attrs & 0x1000) != 0)
			e = new Follower();
		else
			if((attrs & 0x100) != 0)
				e = new Unit();
			else
				e = new Entity();
				
		e.id = (short)entityId;
		e.flags = attrs & 0xffff;
		e.animSet = (byte)entityTemplates[kind][1];
		if((flags & 0x40) != 0)
		{
			e.placedCode = (byte)readValue(in, 3);
			bytesLeft--;
		} else
		{
			e.placedCode = (byte)entityTemplates[kind][2];
		}
		// the placed pose: activation decodes animId and dir from it
		e.animCode = e.placedCode;
		e.bounds = new short[4];
		if((flags & 0x20) != 0)
		{
			e.bounds[0] = (short)readValue(in, 1);
			e.bounds[1] = (short)readValue(in, 1);
			e.bounds[2] = (short)readValue(in, 1);
			e.bounds[3] = (short)readValue(in, 1);
			bytesLeft -= 8;
		} else
		{
			e.bounds[0] = entityTemplates[kind][3];
			e.bounds[1] = entityTemplates[kind][4];
			e.bounds[2] = entityTemplates[kind][5];
			e.bounds[3] = entityTemplates[kind][6];
		}
		e.posX = (short)readValue(in, 1);
		e.posY = (short)readValue(in, 1);
		bytesLeft -= 4;
		int n = entityTemplates[kind].length - 7;
		e.stats = new short[n];
		System.arraycopy(entityTemplates[kind], 7, e.stats, 0, n);
		n = bytesLeft >> 1;
		// each override word: bits 11-14 pick the parameter, bit 15 negates the value
		for(int i = 0; i < n; i++)
		{
			short word;
			int param = ((word = (short)readValue(in, 1)) & 0x7800) >> 11;
			e.stats[param] = (short)(word & 0x7ff);
			if((word & 0xffff8000) != 0)
				e.stats[param] = (short)-e.stats[param];
		}

		e.kind = e.stats[0];
		return e;
	}

	public static final void loadSounds()
	{
		try
		{
			DataInputStream in = openResource("/s");
			trackCount = in.readUnsignedByte();
			players = new Player[trackCount];
			for(int i = 0; i < trackCount; i++)
			{
				byte data[] = new byte[readValue(in, 1)];
				readBytes(in, data, 0, data.length);
				ByteArrayInputStream bin = new ByteArrayInputStream(data);
				players[i] = Manager.createPlayer(bin, "audio/midi");
				bin.close();
			}

		}
		catch(Exception e) { }
	}

	public static final void playTrack(int track)
	
	{
		if(!musicOn || 
            track >= trackCount ||
            track < 0 ||
            players == null ||
            currentTrack == track && players[currentTrack]
		.getState() == Player.STARTED || 
            currentTrack <= 4 && track < currentTrack && 
            players[currentTrack].getState() == Player.STARTED)
			return;
		stopMusic();
		try
		{
			players[track].realize();
			players[track].prefetch();
			((VolumeControl)players[track].getControl("VolumeControl"))
            .setLevel(25);
			players[track].start();
			players[track].setMediaTime(0L);
			currentTrack = track;
		}
		catch(Exception e) { }
	}

	public static final void stopMusic()
	
	{
		try
		{
			if(currentTrack < 0)
				return;
			players[currentTrack].stop();
			currentTrack = -1;
		}
		catch(Exception e) { }
	}


	public static final void paintMap(Graphics g)
	
	{
		int stx = cameraX / tileSize;
		if(cameraX < 0 && cameraX % tileSize != 0)
			stx--;
		int edx = stx + 176 / tileSize;
		int sty = cameraY / tileSize;
		if(cameraY < 0 && cameraY % tileSize != 0)
			sty--;
		int edy = sty + 180 / tileSize + 1;
		if(dirty)
		{
			dirty = false;
			drawTiles(backGraphics, stx, sty, edx, edy);
			drawnTileX0 = stx;
			drawnTileY0 = sty;
			drawnTileX1 = edx;
			drawnTileY1 = edy;
		}
		if(drawnTileX0 != stx)
		{
			int ix0;
			int ix1;
			if(drawnTileX0 < stx)
			{
				ix0 = drawnTileX1 + 1;
				ix1 = edx;
			} else
			{
				ix0 = stx;
				ix1 = drawnTileX0 - 1;
			}
			drawTiles(backGraphics, ix0, sty, ix1, edy);
			drawnTileX0 = stx;
			drawnTileX1 = edx;
		}
		if(drawnTileY0 != sty)
		{
			int iy0;
			int iy1;
			if(drawnTileY0 < sty)
			{
				iy0 = drawnTileY1 + 1;
				iy1 = edy;
			} else
			{
				iy0 = sty;
				iy1 = drawnTileY0 - 1;
			}
			drawTiles(backGraphics, stx, iy0, edx, iy1);
			drawnTileY0 = sty;
			drawnTileY1 = edy;
		}
		int offSrcX = (cameraX + bufferWidth) % bufferWidth;
		int offSrcY = (cameraY + bufferHeight) % bufferHeight;
		int offDstX = (cameraX + 176) % bufferWidth;
		int offDstY = (cameraY + 180) % bufferHeight;
		if(offDstX > offSrcX)
		{
			if(offDstY > offSrcY)
				drawBackground(g, offSrcX, offSrcY, 176, 180, 0, 0);
			else
			{
				drawBackground(g, offSrcX, offSrcY, 176, 180 - offDstY, 0, 0);
				drawBackground(g, offSrcX, 0, 176, offDstY, 0, 180 - offDstY);
			}
		} else
		if(offDstY > offSrcY)
		{
			drawBackground(g, offSrcX, offSrcY, 176 - offDstX, 180, 0, 0);
			drawBackground(g, 0, offSrcY, offDstX, 180, 176 - offDstX, 0);
		} else
		{
			drawBackground(g, offSrcX, offSrcY, 176 - offDstX, 180 - offDstY, 0, 0);
			drawBackground(g, offSrcX, 0, 176 - offDstX, offDstY, 0, 180 - offDstY);
			drawBackground(g, 0, offSrcY, offDstX, 180 - offDstY, 176 - offDstX, 0);
			drawBackground(g, 0, 0, offDstX, offDstY, 176 - offDstX, 180 - offDstY);
		}
	}

	public static final void drawTiles(Graphics g, int tileX0, int tileY0, int tileX1, int tileY1)
	{
		int rowStartX = (tileX0 * tileSize + bufferWidth) % bufferWidth;
		int bufY = (tileY0 * tileSize + bufferHeight) % bufferHeight;
		for(int ty = tileY0; ty <= tileY1; ty++)
		{
			int bufX = rowStartX;
			for(int tx = tileX0; tx <= tileX1; tx++)
			{
				int mapIdx;
				if(tx >= 0 && tx < mapWidth && ty >= 0 && ty < mapHeight)
					mapIdx = ty * mapWidth + tx;
				else
					mapIdx = -1;
				g.setClip(bufX, bufY, tileSize, tileSize);
				g.clipRect(bufX, bufY, tileSize, tileSize);
				if(mapIdx < 0 || !debugView && (mapData[mapIdx] & 0x20) != 0)
				{
					g.setColor(0);
					g.fillRect(bufX, bufY, tileSize, tileSize);
				} else
				{
					// each byte holds the flip bits of two cells, two bits per layer
					byte flipBits = tileFlips[mapIdx >> 1];
					for(int layer = 1; layer >= 0; layer--)
					{
						int tileByte = tileLayers[layer][mapIdx]; 
						if((tileByte & 0xff) < 255)
						{
							int tile = tileByte & 0xff;
							int tilesPerRow = tileSetColumns[layer];
							int srcY = tile / tilesPerRow * tileSize;
							int manipulation = 0;
							int srcX = tile % tilesPerRow * tileSize;
							int flipBit = 1;
							flipBit = flipBit << 5 - ((mapIdx & 1) << 2) + (layer << 1);
							if((flipBits & flipBit) != 0)
							{
								srcY = tileSetImages[loadedLevel][layer].getHeight() - srcY - tileSize;
								manipulation = DirectGraphics.FLIP_VERTICAL;
							}
							if((flipBits & flipBit >> 1) != 0)
							{
								srcX = tileSetImages[loadedLevel][layer].getWidth() - srcX - tileSize;
								if(manipulation != 0)
									manipulation = DirectGraphics.ROTATE_180;
								else
									manipulation = DirectGraphics.FLIP_HORIZONTAL;
							}
							g.setClip(bufX, bufY, tileSize, tileSize);
							g.clipRect(bufX, bufY, tileSize, tileSize);
							directGraphics.drawImage(tileSetImages[loadedLevel][layer], -srcX, -srcY, 0, manipulation);
							backGraphics.drawImage(tileImage, bufX, bufY, 0);
						} else
						if(layer > 0)
						{
							g.setColor(0);
							g.fillRect(bufX, bufY, tileSize, tileSize);
						}
					}

				}
				bufX += tileSize;
				if(bufX >= bufferWidth)
					bufX -= bufferWidth;
			}

			bufY += tileSize;
			if(bufY >= bufferHeight)
				bufY -= bufferHeight;
		}

	}

	public static final void drawBackground(Graphics g, int sx, int sy, int sw, int sh, int dx, int dy)
	
	{
		g.setClip(dx, dy, sw, sh);
		g.clipRect(dx, dy, sw, sh);
		g.drawImage(backBuffer, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
	}

	public static final void loadSave()
	
	{
		bestScores = new int[levelCount];
		String names[] = RecordStore.listRecordStores();
		if(names == null)
			return;
		boolean foundRec = false;
		for(int i = 0; i < names.length; i++)
		if(names[i].compareTo("RECORD") == 0)
		{
			foundRec = true;
			break;
		}

		if(!foundRec)
			return;
		try
		{
			RecordStore record = RecordStore.openRecordStore("RECORD", false);
			byte content[] = record.getRecord(1);
			record.closeRecordStore();
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(content));
			unlockedLevel = din.readByte();
			for(int i = 0; i < bestScores.length; i++)
				bestScores[i] = din.readInt();
			try
			{
				adsPending = !din.readBoolean();
			}
			catch(Exception e)
			{
				adsPending = true;
			}
			din.close();
		}
		catch(Exception e) { }
	}

	public static final void saveGame()
	
	{
		if(bestScores == null)
			return;
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(unlockedLevel);
			for(int i = 0; i < bestScores.length; i++)
				dos.writeInt(bestScores[i]);

			dos.writeBoolean(!adsPending);
			byte content[] = baos.toByteArray();
			RecordStore record = RecordStore.openRecordStore("RECORD", true);
			if(record.getNumRecords() < 1)
				record.addRecord(content, 0, content.length);
			else
				record.setRecord(1, content, 0, content.length);
			baos.close();
			dos.close();
			record.closeRecordStore();
		}
		catch(Exception e) { }
	}

	public static final void updateScore()
	
	{
		levelStats[9] -= levelStats[1];
		levelStats[9] += levelStats[2] * 100;
		levelStats[9] += levelStats[4] * 50;
		levelStats[9] += levelStats[5] * 100;
		levelStats[9] += levelStats[7] * 1000;
		levelStats[9] += levelStats[8] * 10;
		levelStats[9] += levelStats[6] * 1000;
		levelStats[9] = Math.max(levelStats[9], 0);
	}

	public final void keyPressed(int key)
	{
		int flag = keyToFlag(key);
		pressedKeys |= flag;
	}

	public final void keyRepeated(int key)
	
	{
		pressedKeys |= keyToFlag(key);
	}

	public final void keyReleased(int key)
	{
		int flag = keyToFlag(key);
		releasedKeys |= flag;
	}

	public static final void updateKeys()
	{
		int mask = pressedKeys & releasedKeys;
		heldKeys |= pressedKeys;
		heldKeys &= ~releasedKeys;
		heldKeys |= mask;
		pressedKeys = 0;
		releasedKeys = mask;
	}

	public static final int keyToFlag(int key)
	
	{
		int flag = 0;
		switch(key)
		{
		  case KEY_POUND:
			flag = 32768;
			break;

		case KEY_STAR:
			flag = 16384;
			break;

		case KEY_NUM0:
			flag = 16;
			break;

		case KEY_NUM1:
			flag = 32;
			break;

		case KEY_NUM2:
			flag = 64;
			break;

		case KEY_NUM3:
			flag = 128;
			break;

		case KEY_NUM4:
			flag = 256;
			break;

		case KEY_NUM5:
			flag = 512;
			break;

		case KEY_NUM6:
			flag = 1024;
			break;

		case KEY_NUM7:
			flag = 2048;
			break;

		case KEY_NUM8:
			flag = 4096;
			break;

		case KEY_NUM9:
			flag = 8192;
			break;

		case -1: 
			flag = 1;
			break;

		case -2: 
			flag = 2;
			break;

		case -5: 
			flag = 262144;
			break;

		case -3: 
			flag = 4;
			break;

		case -4: 
			flag = 8;
			break;

		case -6: 
			flag = 131072;
			break;

		case -7: 
			flag = 65536;
			break;
		}
		return flag;
	}

	public static final boolean consumeKey(int flag, boolean remove)
	
	{
		boolean on;
		if((on = (heldKeys & flag) != 0) && remove)
			heldKeys &= ~flag;
		return on;
	}

	public static final void toggleFlag(int bit)
	
	{
		if(isFlagSet(bit))
		{
			cheatFlags &= ~(1 << bit);
			return;
		}
		if(bit == 7)
			cheatFlags = bit;
		else
			cheatFlags |= 1 << bit;
	}

	public static final boolean isFlagSet(int bit)
	
	{
		if((cheatFlags & 1 << bit) != 0)
			return true;
		else
			return false;
	}

	// each row of keyCombos holds the current step followed by the key sequence
	public static final void applyKeyCombo(int keys)
	
	{
		if(keys == 0)
			return;
		for(int i = 0; i < keyCombos.length; i++)
		{
			int step = keyCombos[i][0];
			if((keys & keyCombos[i][step]) != 0)
			{
				if(++step == keyCombos[i].length)
				{
					if(i == 3)
						unlockedLevel = (byte)(levelCount -1  );
					else
					if(i == 2)
					{
						Follower.ammo[0] = 4;
						Follower.ammo[1] = 4;
						updateHud(2, 0, Follower.ammo[0]);
						updateHud(2, 1, Follower.ammo[1]);
					} else
					if(i == 4)
					{
						endLevel(Follower.leader, 1);
					} else
					if(i == 5)
					{
						endLevel(Follower.leader, -1);
					}
					if(i < 3)
					{
						toggleFlag(i);
						showMessage(37, (byte)1, 0);
					}
					step = 1;
				}
			} else
			{
				step = 1;
			}
			keyCombos[i][0] = step;
		}

	}

	public static final void updateHud(int event, int slot, int val)
	
	{
		switch(event)
		{
		case 0:
			hudSprite.showAt(27, 0, 115, 0);
			hudSprite.drawEntity(hudGraphics, true);
			hudSprite.showAt(16, 0, 145, 0);
			hudSprite.drawEntity(hudGraphics, true);
			break;

		case 2:
			if(currentActor != null)
				break;
			if(slot == 0)
				hudSprite.showAt(17, val, 145, 0);
			else
				hudSprite.showAt(18, val, 145, 0);
			hudSprite.drawEntity(hudGraphics, true);
			break;

		case 3:
			if(currentActor != null)
				break;
			if(val > 0)
			{
				hudSprite.showAt(slot, 0, 145, 0);
				hudSprite.drawEntity(hudGraphics, true);
				hudSprite.showAt(12 + slot, 3 - (val - 1) / 25, 145, 0);
			} else
			{
				hudSprite.showAt(8 + slot, 0, 145, 0);
			}
			hudSprite.drawEntity(hudGraphics, true);
			break;

		case 4:
			short maxHp = Follower.base.stats[8];
			int step;
			if(val > 0)
				step = (maxHp - val) / (maxHp / 11);
			else
				step = 11;
			hudSprite.showAt(30, step, 145, 0);
			hudSprite.drawEntity(hudGraphics, true);
			if(val > 0)
				hudSprite.showAt(28, 0, 145, 0);
			else
				hudSprite.showAt(29, 0, 145, 0);
			hudSprite.drawEntity(hudGraphics, true);
			break;

		case 5:
			if(val == hudTextId)
				return;
			hudMode = event;
			hudTextId = val;
			updateHud(6, 0, 0);
			hudGraphics.setColor(-9993830);
			hudGraphics.drawRect(0, 0, 175, 39);
			drawWrappedText(hudGraphics, val, 0, 1, -4, 174, 32, 11, Graphics.HCENTER | Graphics.VCENTER, 0, 1 );
			hudSprite.showAt(32, 0, 25, 40);
			hudSprite.drawEntity(hudGraphics, true);
			timers[7] = 1;
			return;

		case 6:
			hudGraphics.setClip(0, 0, 176, 40);
			hudGraphics.clipRect(0, 0, 176, 40);
			hudGraphics.setColor(val);
			hudGraphics.fillRect(0, 0, 176, 40);
			return;

		case 7:
			hudMode = event;
			hudTextId = -2;
			updateHud(0, 0, 0);
			updateHud(2, 0, Follower.ammo[0]);
			updateHud(2, 1, Follower.ammo[1]);
			if(Follower.mode == 7)
			{
				if(Follower.leader != null)
					updateHud(4, Follower.leader.slot, Follower.leader.hp);
			} else
			{
				for(int i = Follower.nextSlot; --i >= 0;)
				{
					Follower p = (Follower)entities[Follower.slotIds[i] & 0xfffff7ff];
					updateHud(3, p.slot, p.hp);
				}

			}
			break;

		case 8:
			if(val == hudTextId)
				return;
			hudMode = event;
			updateHud(6, 0, 0);
			hudGraphics.setColor(-9993830);
			hudGraphics.drawLine(0, 1, 176, 1);
			hudTextId = val;
			drawWrappedText(hudGraphics, val, 0, 1, 4, 174, 32, 11, Graphics.HCENTER | Graphics.VCENTER, 0, 1);
			hudSprite.showAt(32, 0, 25, 40);
			hudSprite.drawEntity(hudGraphics, true);
			return;

		default:
			break;
		}
		hudSprite.showAt(32, 0, 25, 28);
		hudSprite.drawEntity(hudGraphics, true);
		timers[7] = 1;
	}

	public static final void showMessage(int textId, byte channel, int extraTime)
	
	{
		if(channel == 1)
		{
			if(timers[4] > 0 && messageTimers[channel] > 0)
				return;
			timers[4] = 1;
			setState((byte)2, 20);
			int track = -1;
			switch(textId)
			{
			case 30:
				track = 12;
				break;

			case 28:
			case 29:
				if(Follower.target != null && Follower.target.kind == 7)
					Follower.attackPending = true;
				track = 2;
				break;

			case 33:
			case 34:
			case 35:
				track = 11;
				break;

			case 43:
			case 27:
				track = 5;
				break;

			case 44:
			case 26:
				track = 10;
				break;
			}
			playTrack(track);
		} else
		{
			if(bubbleShown && messageTimers[channel] > 0)
				return;
			bubbleShown = true;
		}
		messageTimers[channel] = (byte)(20 + extraTime);
		messageIds[channel] = (short)textId;
	}

}
