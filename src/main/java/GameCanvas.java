import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static Actor[] actorTable;
	public static Actor cursorActor;
	public static Actor focusActor;
	public static Actor attacker;
	public static Actor selectedActor;
	public static Actor targetActor;
	public static Actor effectActor;
	public static Actor scriptActor;
	public static int gameFrames = 0;
	public static byte modalState;
	public static int modalTimer;
	public static Actor[] partyActors;
	public static Hero activeHero = null;
	public static Actor heldActor = null;
	public static int mapWidth;
	public static int mapHeight;
	public static byte[] mapTiles;
	public static int tileColumns;
	public static int tileRows;
	public static short[][] tileAnimations;
	public static byte[] tileFlags;
	public static byte[][] tileLayers;
	public static short[] spawnX;
	public static short[] spawnY;
	public static byte[] spawnTypes;
	public static byte[] spawnDirs;
	public static byte[][] spawnData;
	public static byte[] objectFlags;
	public static int cameraX;
	public static int cameraY;
	public static short maxCameraX;
	public static short maxCameraY;
	public static short[] viewBounds = new short[4];
	public static Vector actorList = new Vector(24);
	public static Vector itemList = new Vector(20);
	public static Vector effectList = new Vector(8);
	public static Actor mainActor;
	public static Actor goalActor;
	public static short[] waypointX;
	public static short[] waypointY;
	public static Actor[][] actorGroups;
	public static Actor[] backgroundActors;
	public static short[] actorIds;
	public static short selectedIndex = -1;
	public static boolean paused;
	public static int gameMode;
	public static Random random = new Random();
	public static byte screen = 8;
	public static SpriteSet[] fontSprites;
	public static SpriteSet loadingSprite;
	public static int[] palette;
	public static byte levelIndex;
	public static int tickCount = 0;
	public static Image bufferImage;
	public static Graphics bufferGraphics;
	public static boolean bufferDirty = false;
	public static boolean running = true;
	public static byte fadeStep;
	public static boolean redrawAll;
	public static Image backImage;
	public static Graphics backGraphics;
	public static int levelCount;
	public static short[] imageIds;
	public static Image[] images;
	public static SpriteSet[] spriteSets;
	public static Image tileImage;
	public static DirectGraphics directGraphics;
	public static byte[] tileAttributes;
	public static byte[] tileHeights;
	public static short[] frameOffsets;
	public static short[] frameSizes;
	public static short[][] frameData;
	public static int[] cursorPos;
	public static byte[][] layouts;
	public static int layoutCount;
	public static int layoutIndex;
	public static byte[] readBuffer;
	public static int readOffset;
	public static DataInputStream resourceStream;
	public static int resourceSize;
	public static int resourcePos;
	public static int framesPerSecond;
	public static int frameCounter;
	public static long lastSecond;
	public static byte keyRepeat;
	public static boolean keyHeld;
	public static byte[] textBuffer;
	public static int textLength;
	public static byte[] messageParams;
	public static short[] messageIds;
	public static boolean messageShown;
	public static int messageX;
	public static int messageY;
	public static boolean messageWaiting;
	public static int messageLines;
	public static short[] messageBox;
	public static int messageTimer;
	public Display display;
	public static long lastPaint;
	public static byte[][] dialogTexts;
	public static byte[][] dialogSpeakers;
	public static int dialogLine;
	public static int dialogPage;
	public static byte[] dialogFlags;
	public static boolean[] visited;
	public static boolean[] unlocked;
	public static byte[] orderTable;
	public static byte[] searchOrderCw;
	public static byte[] searchOrderCcw;
	public static byte[] searchOrderWideCw;
	public static byte[] searchOrderWideCcw;
	public static short pathStartX;
	public static short pathStartY;
	public static short pathEndX;
	public static short pathEndY;
	public static byte pathDirection;
	public static int pathLength;
	public static int pathIndex;
	public static int scrollX;
	public static int scrollY;
	public static int scrollTargetX;
	public static int scrollTargetY;
	public static byte[] pathStep;
	public static int pendingLevel;
	public static boolean gameCompleted;
	public static boolean bonusUnlocked;
	private static int shakeTimer;
	private static int shakeStrength;
	private static int flashTimer;
	private static int flashColor;
	private static int fadeTimer;
	private static int fadeColor;
	private static int fadeLevel;
	public static boolean fadeActive;
	public static int[] gameVars;
	public static int bonusCount;
	public static int bonusTimer;
	public static short[] floatTextX;
	public static short[] floatTextY;
	public static byte[] floatTextType;
	public static int floatTextIndex;
	public static int[] particleX;
	public static int[] particleY;
	public static int[] particleLife;
	public static int particleCount;
	public static int particleColor;
	public static int particleSpeed;
	private static int particleSeed;
	public static byte[] statBuffer;
	private static int[] starX;
	private static int[] starY;
	private static int[] starSpeedX;
	private static int[] starSpeedY;
	private static byte[] starType;
	private static int starCount;
	private static boolean starsReady;
	public static boolean soundEnabled;
	public static int introDelay;
	public static int introStep;
	public static int[] fireColors;
	public static int[] gradientColors;
	public static int[] gradientRange;
	public static Image[][] portraits;
	public static int currentTrack;
	public static int requestedTrack;
	public static int trackLoops;
	public static boolean musicPlaying;
	public static int soundVolume;
	public static Player[] players;
	public static int currentSound;
	public static int soundDelay;
	public static int soundPriority;
	public static int vibraTime;
	public static int vibraStrength;
	public static int keyState;
	public static int keyPressed;
	public static int keyReleased;
	// key bit masks per control layout
	public static final int[][] keyMaps;
	public static int keyMapIndex;
	public static int keyMapStep;
	public static short[] inventory;
	public static int[] inventoryCounts;
	public static short[] equipped;
	public static boolean inventoryOpen;
	public static short[][][] scripts;
	public static short[][] currentScript;
	public static int scriptLine;
	public static boolean scriptFinished;
	// number of arguments of each script command
	public static final int[] commandLengths;
	public static short[][] triggerAreas;
	public static short[][][] levelScripts;
	public static byte[][] scriptFlags;
	public static short[][][] eventScripts;
	public static short[] eventIds;
	public static byte[][] eventData;
	public static int[] timerValues;
	public static int[] timerLimits;
	public static short[] switchStates;
	public static int eventCount;
	public static int triggerCount;
	public static Actor[] eventActors;
	public static int[] stats;
	public static int menuItem;
	public static int menuCount;
	public static int selectedLevel;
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
	public static byte[] transitionData;
	public static final String[] resourceNames;
	public static byte[][] resourceCache;
	public static boolean cacheResources;
	public static Image splashImage;
	public static Image logoImage;
	public static Image titleImage;
	public static int splashX;
	public static int splashY;
	public static int splashStep;
	public static int splashTimer;
	public static int splashFrame;
	public static boolean splashDone;
	public static int menuResult;
	public static String[] linkKeys;
	public static String[] linkValues;
	public static boolean linksLoaded;
	public static int linkIndex;

	static {
		new StringBuffer(64);
		cursorPos = new int[2];
		readOffset = 0;
		Font.getFont(0, 0, 8);
		framesPerSecond = 0;
		frameCounter = 0;
		lastSecond = System.currentTimeMillis();
		textBuffer = new byte[400];
		textLength = 0;
		messageParams = new byte[2];
		messageIds = new short[2];
		int[] colors = {16711680, 16777215, 65280, 16776960};
		messageShown = false;
		messageBox = new short[4];
		messageTimer = -1;
		searchOrderCw = new byte[]{0, 1, 7, 2, 6, 3, 5};
		searchOrderCcw = new byte[]{0, 7, 1, 6, 2, 5, 3};
		searchOrderWideCw = new byte[]{0, 1, 2, 7, 6, 3, 5};
		searchOrderWideCcw = new byte[]{0, 7, 6, 1, 2, 5, 3};
		pathStep = new byte[2];
		pendingLevel = -1;
		gameCompleted = false;
		bonusUnlocked = false;
		gameVars = new int[25];
		bonusCount = 0;
		bonusTimer = 0;
		floatTextX = new short[8];
		floatTextY = new short[8];
		floatTextType = new byte[8];
		floatTextIndex = -1;
		particleX = new int[31];
		particleY = new int[31];
		particleLife = new int[31];
		statBuffer = new byte[12];
		starX = new int[120];
		starY = new int[120];
		starSpeedX = new int[120];
		starSpeedY = new int[120];
		starType = new byte[120];
		starsReady = false;
		soundEnabled = true;
		introDelay = 20;
		introStep = -1;
		fireColors = new int[]{3355392, 6697728, 13395456, 16737843, 16777215, 16777215, 16777215, 16777215};
		gradientRange = new int[2];
		currentTrack = -1;
		requestedTrack = -2;
		players = null;
		currentSound = -1;
		keyState = 0;
		keyPressed = 0;
		keyReleased = 0;
		keyMaps = new int[][]{{1, 256, 1024, 128, 1024, 1024, 128}, {1, 2048, 2048, 1024, 4096, 128, 64},
				{1, 64, 64, 256, 2048, 2048, 1024}, {1, 65, 65, 4098, 4098, 260},
				{1, 1024, 256, 64, 4096, 4096, 256, 1024}, {1, 64, 64, 64, 16, 16, 1024, 256}};
		keyMapStep = 0;
		inventory = new short[15];
		inventoryCounts = new int[9];
		equipped = new short[4];
		inventoryOpen = false;
		scriptLine = -1;
		scriptFinished = true;
		commandLengths = new int[]{0, 4, 4, 4, 6, 6, 6, 6, 4, 4, 4, 4, 4, 4, 5, 1, 6, 2, 5, 1, 1, 1, 1, 9, 4, 8, 6, 4, 4, 9, 6, 11,
				4, 5, 4, 9};
		stats = new int[14];
		selectedLevel = -1;
		menuScroll = 0;
		menuPositions = new int[5][2];
		menuSelection = -1;
		gameOver = false;
		transitionStep = 0;
		transitionTimer = 0;
		transitionTarget = -1;
		transitionData = new byte[4];
		resourceNames = new String[]{"/a", "/b", "/c", "/f", "/i", "/m", "/n", "/o", "/s", "/t", "/a.gli", "/b.gli", "/c.gli",
				"/d.gli", "/e.gli", "/f.gli"};
		resourceCache = new byte[16][];
		cacheResources = true;
		splashImage = null;
		logoImage = null;
		titleImage = null;
		splashStep = 1;
		splashTimer = 0;
		splashDone = false;
		linkKeys = new String[]{"URL-BRAR", "URL-ASP2", "URL-MHMP", "URL-OPERATOR"};
		linksLoaded = false;
		linkIndex = 0;
	}

	public static final void loadFonts() {
		try {
			if (fontSprites != null) {
				fontSprites[0].release();
				fontSprites[1].release();
				System.gc();
			} else {
				fontSprites = new SpriteSet[2];
				fontSprites[0] = new SpriteSet();
				fontSprites[1] = new SpriteSet();
			}
			DataInputStream stream = openResource("/f");
			fontSprites[0].load(stream);
			fontSprites[1].load(stream);
			stream.close();
			fontSprites[0].prepare(0, 30);
			fontSprites[1].prepare(0, 30);
		} catch (Exception ex) {
		}
	}

	public final void paint(Graphics graphics) {
		graphics.setClip(0, 0, 176, 208);
		graphics.clipRect(0, 0, 176, 208);
		switch (screen) {
			case 0:
				drawGame(graphics);
				break;
			case 2:
				drawMenu(graphics);
				break;
			case 8:
				if (!drawIntroScreen(graphics)) {
					drawBackground(graphics, 0, false);
					loadingSprite.draw(graphics, 0, 18, 86, 0);
				}
				break;
			case 9:
				drawBonus(graphics);
				break;
			default:
				break;
		}
		display.callSerially(this);
	}

	public static final void tick() {
		if (++tickCount > 10000) {
			tickCount = 0;
		}
		try {
			readInput();
			switch (screen) {
				case 0:
					if (isKeyPressed(131072, true)) {
						openPauseMenu();
						return;
					}
					updateGame();
					updateClock();
					return;
				case 1:
					if (gameCompleted) {
						setScreen(10);
						return;
					}
					setScreen(7);
					selectedLevel = levelIndex;
					return;
				case 2:
					updateMenu();
					return;
				case 3:
					if (bonusUnlocked) {
						setScreen(9);
						return;
					}
					screen = 1;
					return;
				case 5:
					unloadLevel();
					loadResources(1);
					if (gameMode == 1) {
						setScreen(8);
						return;
					}
					setScreen(3);
					queueScene(6);
					return;
				case 6:
					startScene(0);
					updateScene();
					updateGame();
					return;
				case 7:
					unloadLevel();
					running = false;
					break;
				case 8:
					// intro: load the loading sprite, then the level, then switch to play
					if (introStep == -1) {
						DataInputStream stream;
						skipEntries(stream = openResource("/n"), 1);
						loadingSprite = new SpriteSet();
						loadingSprite.load(stream);
						loadingSprite.prepare(0, 1);
						stream.close();
					} else if (introStep == 21) {
						loadLevel();
						loadResources(3);
					} else if (introStep > 21) {
						loadingSprite.release();
						loadingSprite = null;
						setScreen(0);
					}
					introStep++;
					return;
				default:
					break;
			}
		} catch (Exception ex) {
		}
	}

	public static final void updateClock() {
		frameCounter++;
		if (System.currentTimeMillis() - lastSecond > 1000L) {
			frameCounter = 0;
			lastSecond = System.currentTimeMillis();
			System.gc();
			if (modalState <= 0 && stats[1] < 999) {
				stats[1]++;
			}
		}
	}

	public static final void setModalState(byte state, int timer) {
		if (state >= modalState || state == 0) {
			if (state == 0) {
				gameVars[4] = 0;
				gameVars[16] = -1;
				gameVars[5] = -1;
				gameVars[21] = -1;
				gameVars[21] = -1;
				gameVars[3] = 0;
				triggerEvent(7, 0, 0);
			}
			if (state != 1) {
				gameVars[12] = 0;
			}
			modalState = state;
			modalTimer = timer;
			gameVars[7] = 1;
		}
	}

	public static final void updateGame() {
		// non-zero while a modal state keeps the world from updating
		int frozen = 0;
		if (modalState != 0) {
			frozen = 1;
			Hero.inputEnabled = false;
			switch (modalState) {
				case 1:
					{
						Actor actor = attacker;
						if (modalTimer == -1) {
							int step = 0;
							if (!isKeyPressed(65, true) && !isKeyPressed(262656, true)) {
								if (isKeyPressed(260, true) && actor.state != 9) {
									Hero.command = 78;
									step = 2;
								} else if (isKeyPressed(1032, true) && actor.state != 5) {
									Hero.command = 70;
									if (actor.state == 0) {
										step = 3;
									} else {
										step = 2;
									}
								} else if (isKeyPressed(4098, true)) {
									Hero.target = null;
									Hero.command = 0;
									Hero.setMode((byte) 1);
									if (actor.state == 0) {
										step = 4;
									} else {
										step = 3;
									}
								}
							} else {
								Hero.command = 66;
								step = 1;
							}
							if (step != 0) {
								actor.setState((byte) (actor.state + step));
							}
							if (actor.state != actor.lastState) {
								modalTimer = 10;
							}
							isKeyPressed(262656, true);
							break;
						}
						attacker.animate();
						if (--modalTimer == 0) {
							setModalState((byte) 0, 0);
						}
						break;
					}
				case 2:
					if (!isKeyPressed(262656, true) && --modalTimer >= 0) {
						break;
					}
					setModalState((byte) 0, 0);
					if (messageIds[1] == 26) {
						showDialog(41, (byte) 1, 0);
						break;
					}
					if (messageIds[1] == 27) {
						showDialog(40, (byte) 1, 0);
					}
					break;
				case 3:
					if (isKeyPressed(131072, true)) {
						setModalState((byte) 0, 0);
						break;
					}
					if (isKeyPressed(262656, true)) {
						selectMenuItem();
					}
					break;
				case 4:
					if (currentScript != null) {
						if (isKeyPressed(262656, true) && (gameMode == 3 || scriptLine > 1)) {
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
							Actor actor = scriptActor;
							scriptLine = -1;
							setModalState((byte) 0, -1);
							scriptActor = null;
							currentScript = (short[][]) null;
							Hero.marker.posX = (short) (Hero.first.posX + 16 * Hero.stepX[Hero.first.direction]);
							Hero.marker.posY = (short) (Hero.first.posY + 16 * Hero.stepY[Hero.first.direction]);
							Hero.focus.flags &= ~0x200;
							Hero.command = 0;
							Hero.target = null;
							if (Hero.phase != 7) {
								Hero.resetPhase();
							}
							centerCamera(Hero.marker.posX, Hero.marker.posY, 1);
							updateCamera();
							redrawAll = true;
							actor.setAction(3, actor.heading);
							actor.setActive(true);
							if (actor.properties[8] > 0) {
								showHint(-1);
							}
						}
					}
					break;
				case 5:
					if (modalTimer <= 0) {
						if (gameMode == 1) {
							if (isKeyPressed(393728, true) || modalTimer < -10) {
								stats[10] = goalActor.properties[10];
								stats[12] = 16;
								levelIndex++;
								if (levelIndex == levelCount) {
									gameCompleted = true;
									levelIndex = 0;
								}
								setScreen(3);
								return;
							}
						} else if (2 != screen) {
							if (Hero.unitCount == 0 && Hero.reserveUnit == null) {
								stats[10] = 79;
							} else if (gameVars[18] > 0 && Actor.defeatedCount >= 10) {
								stats[10] = 1028;
							} else {
								stats[10] = mainActor.properties[11];
							}
							stats[12] = 15;
							setScreen(2);
							gameOver = true;
							return;
						}
						gameVars[2] = 0;
					} else if (isKeyPressed(393728, true) && modalTimer < 20 && modalTimer > 0) {
						modalTimer = 0;
					}
					modalTimer--;
					if (modalTimer > 20 && modalTimer % 5 == 1) {
						frozen = 0;
					}
					break;
				case 6:
					if (isKeyPressed(modalTimer, false)) {
						setModalState((byte) 0, 0);
						frozen = 0;
					}
					break;
				default:
					break;
			}
		} else {
			Hero.inputEnabled = true;
		}
		if (frozen == 0) {
			Overlay.offsetX = 0;
			Overlay.offsetY = 0;
			for (int index = 0; index < actorList.size(); index++) {
				Actor actor;
				if (((actor = (Actor) actorList.elementAt(index)).flags & 0x8000) == 0 && (actor.flags & 8) != 0) {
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
			for (Hero hero = Hero.first; hero != null && hero.health > 0; hero = hero.next) {
				hero.update();
			}
			if (activeHero != null) {
				activeHero.update();
			}
			updateTriggers();
		}
		updateCamera();
		updateTimers();
		if (frozen == 0) {
			updateEffects();
			gameFrames++;
			if ((gameFrames & 0x1ff) == 0) {
				actorList.trimToSize();
				Actor.instances.trimToSize();
			}
			if ((gameFrames & 1) == 0) {
				Overlay.evenCount = 0;
				return;
			}
			Overlay.oddCount = 0;
		}
	}
}
