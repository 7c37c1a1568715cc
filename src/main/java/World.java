/*
 * Runs the whole game on one full-screen canvas: a thread started by the constructor repaints in a
 * loop, and each paint calls updateState, which dispatches on gameState to the boot, menu,
 * loading, play, pause, game-over, level-end, name-entry, score, confirmation and ads screens.
 * Almost all state is static and shared with the actor classes. Screens hand over by setting
 * gameState, with returnState and pendingState used for confirmations and stateTimer or
 * splashStage as step counters. Key events collect as bit masks and are latched once per paint,
 * after the state update. Play draws a wrapping tile buffer, y-sorted actors and an incremental
 * HUD.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class World extends Canvas implements Runnable, PlayerListener {
	/**
	 * Extra vertical gap added to the second and third game-over choices, and to the cursor when
	 * it rests on them.
	 */
	public static int barHeight = 0;
	/**
	 * Number shown for each currentLevel; minus one it also picks the /bmapN.png map image, so
	 * levels sharing a number share a map.
	 */
	public static final byte[] levelNumbers = {1, 1, 1, 1, 2, 2, 2, 3, 3};
	/**
	 * Flat x,y pairs. Pair currentLevel marks the current level on the map, while spriteIndexes
	 * picks other pairs; pair 9 is (-16,-16), which puts a marker off screen.
	 */
	public static final short[] spritePositions = {48, 124, 96, 144, 144, 124, 192, 144, 60, 124, 120, 144, 180, 124, 80, 144, 160, 124, -16, -16};
	/**
	 * Two pair indexes into spritePositions per level, read at currentLevel*2 and
	 * currentLevel*2+1, each drawing a frame-10 marker on the map and level-end screens.
	 */
	public static final byte[] spriteIndexes = {9, 9, 0, 9, 0, 1, 1, 2, 9, 9, 4, 9, 4, 5, 9, 9, 7, 9};
	public static int scoreStep;
	/**
	 * Set on the level-end screen once the score reaches the next rank threshold; while it holds
	 * and the badge has not slid to x 33, leaving the screen is blocked.
	 */
	public static boolean promoting;
	/**
	 * Text of the current priority-17 message and the key mask that closes it; paint clears both
	 * when a matching key is down, and message(2) clears them too.
	 */
	public static String dismissMessage;
	public static int dismissKeys;
	public static boolean hudDirty;
	public static int avatarSprite;
	public static int avatarFrame;
	public static String messageText;
	/**
	 * Six chars, where '\0' marks an unused position; displayChars is the copy drawn on the name
	 * screen, with the blinking cursor and lowercase letters.
	 */
	public static char[] playerName = new char[6];
	public static char[] displayChars = new char[6];
	public static int nameCursor;
	/**
	 * Top y of the text on the page-through screen, reset to 104 when that screen opens.
	 */
	public static int textY = 104;
	/**
	 * False while a cutscene or a blocking message holds input; updateGame then runs scripted
	 * actors differently and does not update the camera.
	 */
	public static boolean controlsActive = true;
	public static byte currentLevel;
	public static int stateTimer;
	/**
	 * Raw scene bytes of the loaded level: a short object count, then one record per object, each
	 * led by its own length byte; snapshotScene copies it for restarts.
	 */
	public static byte[] sceneData;
	/**
	 * Letterbox and HUD-slide counter: 1 to 5 grow the black bars and push the HUD down 12 pixels
	 * a step, and during game over it keeps rising until it passes 40.
	 */
	public static int transition;
	/**
	 * Holds transition while the pause menu is up, so the HUD draws unshifted there.
	 */
	public static int savedTransition;
	/**
	 * Actor whose script drives the current cutscene; with controls off, updateGame runs its
	 * script each frame.
	 */
	public static Actor cutsceneActor;
	/**
	 * Script byte arrays of the level, indexed by script number; entries that no scene record
	 * references stay null.
	 */
	public static byte[][] scripts;
	public static int scriptCount;
	public static int shakeX;
	public static int shakeY;
	public static GloftBRAR midlet;
	/**
	 * Cleared to end the loop thread, which then destroys the midlet.
	 */
	private static boolean running = true;
	public static int frameCount;
	public static long frameStart;
	public static Graphics screenGraphics;
	/**
	 * Current screen; paint compares it with lastState to force a full redraw on the first frame
	 * of a new screen.
	 */
	public static byte gameState;
	public static byte lastState;
	/**
	 * State 21 asks to confirm pendingState; cancelling goes back to returnState, which is also
	 * where the options and help screens return.
	 */
	private static byte returnState;
	private static byte pendingState;
	static byte menuIndex;
	static byte optionIndex;
	static byte choiceIndex;
	static byte toggleIndex;
	static boolean soundOn = true;
	static boolean messagesOn = true;
	static boolean exitRequested;
	static boolean gameOver;
	static boolean redraw;
	public static byte continueCount;
	public static boolean continueLocked;
	public static boolean nameEntryMode = false;
	/**
	 * Main-menu item hidden when no level is in progress (currentLevel 0 or 9); the items after it
	 * shift up by one.
	 */
	private static int menuSplit = 1;
	static AdSplashScreen adsView = null;
	private static int textOffset = 0;
	public static int cheatTimer = 0;
	private static boolean cheatArmed;
	private static boolean[] cheatFlagsEnabled = new boolean[] {false, false, false, false};
	/**
	 * Each row is a sequence of key masks to press in order; row 3 opens level select from the
	 * main menu, and the other rows toggle their entry in cheatFlagsEnabled.
	 */
	private int[][] cheatSequences = new int[][] {};
	private int cheatSequenceCount = cheatSequences.length;
	/**
	 * Row being matched and the position reached in it; -1 means no row has been chosen yet.
	 */
	private static int cheatIndex = -1;
	private static int cheatStep = 0;
	private static boolean fading;
	/**
	 * Step counter of the sound-choice and level-loading screens; loadLevelStep reads it as its
	 * stage number.
	 */
	public static int splashStage;
	private static String statusText;
	/**
	 * -1 or 1 on a frame where a selection moved, used as a one-pixel cursor nudge; paint resets
	 * it and keeps redraw set for one more frame.
	 */
	private static int scrollDirection;
	static byte chosenLevel;
	private static byte[] tileMeta;
	private static byte[] tileMetaAlt;
	private static final byte[] charWidthTable = {};
	/**
	 * Bit 2 asks drawHud to clear the whole bar and redraw the name, bit 1 to redraw the weapon
	 * side; 3 requests both.
	 */
	public static int redrawMode;
	private static int shownHealth;
	private static byte hudMode;
	private static int idleTicks;
	/**
	 * Ammo of the current weapon, packed as rounds plus (clips + 1) << 9, or the raw ammo of the
	 * other weapons; drawHud compares it with lastBarValue and redraws only on change.
	 */
	public static int ammoDisplay;
	/**
	 * lastBarValue also caches the boss pip count; lastCounter is a countdown that makes drawHud
	 * redraw health with frame 4 and start the highlight frame, and is the progress-bar y on the
	 * loading screen.
	 */
	public static int lastBarValue;
	public static int lastCounter;
	public static int shownGrenades;
	public static int shownScore;
	public static int sceneObjectCount;
	public static Actor hudSprite;
	public static int highlightColor;
	public static int highlightTimer;
	/**
	 * The single media player; starting a sound closes the previous one first.
	 */
	private static javax.microedition.media.Player musicPlayer;
	private static byte[][] soundData;
	public static int currentSound = -1;
	/**
	 * Index handed to the starter thread; soundBusy keeps a second playSound waiting until that
	 * thread has read the index and finished starting playback.
	 */
	public static int pendingSound;
	public static boolean soundBusy = false;
	/**
	 * The first sceneObjectTotal slots mirror scene records and are spawned or released by
	 * visibility; the 30 slots after them hold actors not tied to a record.
	 */
	public static Actor[] objects;
	public static short visibleCount;
	public static boolean paused;
	public static boolean beamActive;
	/**
	 * Start index in the per-frame draw list of each type band in layerTypes; layerStart[6] is
	 * where the actors from the 30 free slots begin.
	 */
	public static short[] layerStart = new short[7];
	public static final byte[] layerTypes = {0, 1, 2, 5, 9, 16, 127};
	public static int[] portalCoords;
	private static Image creditsImage;
	private static Graphics creditsGraphics;
	public static final int[] paletteCounts = {3, 2, 2, 2};
	/**
	 * Scratch PNG built by buildPaletteImage, and the lengths and bytes of the loaded palette file
	 * it is built from.
	 */
	public static byte[] imageBuffer;
	private static int pngHeadLength;
	private static int pngTailLength;
	private static int paletteLength;
	private static byte[] paletteSource;
	/**
	 * Slots 0 and 1 are the fonts loaded from the first two paths; paths 2 to 5 are palette files
	 * read during level loading.
	 */
	public static Font[] fonts = new Font[6];
	public static final String[] resourcePaths = new String[] {"/font0.png", "/font1.png", "/pal2.bin", "/pal3.bin", "/pal4.bin", "/pal5.bin"};
	/**
	 * Image slot and stageFlags index for loading steps i = 2 to 5; entries 0 and 1 belong to the
	 * font paths and are not read by those steps.
	 */
	public static final byte[] stageKeys = {0, 0, 26, 1, 2, 3};
	/**
	 * Index and stream of the packed resource opened by openResource; resourceSize is the byte
	 * length of the entry the stream points at.
	 */
	static byte[] resourceIndex;
	static int resourceSize;
	static DataInputStream resourceStreamHolder;
	public static String displayName;
	/**
	 * Texts 0 to 143 of /string.bin; the remaining entries of that file are image paths indexed by
	 * image id minus 144.
	 */
	public static String[] strings;
	public static String[] imagePaths;
	public static Sprite[] animations;
	/**
	 * Loaded images indexed by id minus 144, so id 169 is slot 25.
	 */
	public static Image[] images = new Image[31];
	public static Image splashImage;
	public static Image levelImage;
	/**
	 * Per level, the animation indexes dropped after a level load; levels with an empty row keep
	 * all of them.
	 */
	public static final byte[][] unusedAnimations = new byte[][] {{2, 5, 6, 21}, {}, {}, {}, {}, {}, {}, {}, {}, {2, 4, 5, 6, 18, 19, 20, 21}};
	public static boolean[] skipAnimation;
	/**
	 * Per level, the image ids to skip while loading; stageFlags gets true at id minus 144.
	 */
	public static final short[][] levelTable = new short[][] {{170}, {170}, {170}, {}, {}, {}, {}, {}, {}, {}};
	public static boolean[] stageFlags;
	/**
	 * Image ids loaded by loading stages 14 to 59, one every two stages; repeated ids hit the
	 * cache in loadImage.
	 */
	public static final short[] lateStages = {144, 169, 170, 171, 144, 144, 144, 144, 144, 144, 144, 144, 144, 144, 144, 144, 144, 144, 144, 144, 144, 144, 144};
	/**
	 * Tile rectangle currently held in the tile buffer. drawLevelEnd also uses cellX as the x of
	 * the sliding rank badge, and resetLevel sets needsRefresh so drawBackground rebuilds the
	 * buffer rather than reading that x.
	 */
	private static int cellX;
	private static int cellY;
	private static int cellEndX;
	private static int cellEndY;
	public static boolean needsRefresh;
	public static Image tilesetA;
	public static Image tilesetB;
	/**
	 * Number of 16-pixel tiles per row of tilesetA, used to turn a tile index into a source cell.
	 */
	public static int tilesPerRow;
	/**
	 * Two bytes per map cell: the flag and tile-type byte first, the tile index second.
	 */
	public static byte[] tileData;
	public static int startTile;
	public static int endTile;
	public static int mapWidth;
	public static int mapHeight;
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	/**
	 * Map size in 8-bit fixed point, the unit of actor and camera positions.
	 */
	public static int scrollLimitX;
	public static int scrollLimitY;
	/**
	 * 256x256 off-screen buffer the map is drawn into with wrap-around.
	 */
	private static Image tileImage;
	private static Graphics tileGraphics;
	/**
	 * Per-frame draw list; entries counting down from index sceneObjectTotal + 29 briefly hold
	 * actors marked to draw on top.
	 */
	static Actor[] sortedObjects;
	public static int sceneObjectTotal;
	public static int[] sceneOffsets;
	private static boolean[] scriptUsed;
	static int screenTimer;
	/**
	 * Ring buffer of three queued messages: messageHead is the oldest, messageCount how many are
	 * queued, and messageTimer how many frames the head has been shown.
	 */
	public static byte messageCount;
	public static byte messageTimer;
	protected static byte messageHead;
	protected static String[] messageSlots = new String[3];
	protected static byte[] messageSlotPriority = new byte[3];
	/**
	 * Bits from mapKey: pressedKeys and releasedKeys collect events between frames, keysPressed
	 * and releasedThisFrame hold the latched frame, and heldKeys the keys still down.
	 */
	public static int heldKeys;
	public static int keysPressed;
	public static int releasedThisFrame;
	public static int lastKey = -1;
	public static int pressedKeys;
	public static int releasedKeys;
	private static long hideTime;
	static RecordStore scoreStore = null;
	public static byte scoreSlot;
	/**
	 * Seven entries of ten bytes, a four-byte big-endian score and six name bytes, followed at
	 * byte 70 by the slot of the last insertion.
	 */
	static byte[] scoreData = new byte[71];
	/**
	 * Saved progress: level, rank, four score bytes and six name bytes.
	 */
	static byte[] levelSave = new byte[12];
	/**
	 * Level-start state for restarts: four score bytes, the tracked object index, the selected
	 * weapon, and the rank with owned-weapon flags.
	 */
	static byte[] backupData = new byte[7];
	static byte[] sceneBackup;
	/**
	 * Time mark for the timed waits on the splash and name screens; showNotify shifts it by the
	 * time the canvas was hidden.
	 */
	private static long lastTimer = 0L;
	public static int nameKeysHeld = 0;
	private static boolean nameDirty = false;
	/**
	 * First letter of number keys 2 to 9, indexed by lastKey; the following entry bounds each
	 * cycle, and '[' comes right after 'Z' so the last key cycles W to Z.
	 */
	private static final char[] nameCharset = {'A', 'D', 'G', 'J', 'M', 'P', 'T', 'W', '['};

	/**
	 * Starts the frame thread right away; its first frame runs state 0, which only switches to the
	 * boot sequence in state 2.
	 */
	public World(GloftBRAR parent) {
		super();
		setFullScreenMode(true);
		
		midlet = parent;
		Display.getDisplay(midlet).setCurrent(this);
		
		new Thread(this).start();
	}

	/**
	 * Each frame repaints and waits for the paint to finish, then sleeps 10 ms at a time; only in
	 * play (state 4) does it keep sleeping until 80 ms after the frame began, so other screens run
	 * as fast as painting allows.
	 */
	public final void run() {
		while (running) {
			frameStart = System.currentTimeMillis();
			Thread.yield();
			repaint();
			serviceRepaints();

			do {
				try {
					Thread.sleep(10L);
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			} while (gameState == 4 && System.currentTimeMillis() < frameStart + 80L);
		}

		midlet.destroyApp(true);
		midlet = null;
	}
	
	public final void paint(Graphics g) {
		// A state change or any key in the latched mask forces a full redraw this frame.
		if ((lastState != gameState) || keysPressed != 0) {
			lastState = gameState;
			redraw = true;
		}

		screenGraphics = g;
		updateState();
		// A frame that moved a selection keeps redraw set for one more frame, so the cursor is
		// drawn nudged and then again at rest.
		if (scrollDirection != 0) {
		    scrollDirection = 0;
		} else {
		    redraw = false;
		}
		
		// a key from the dismiss mask of the current message closes it
		if ((4 == gameState) && 0 != ((keysPressed | heldKeys) & dismissKeys)) {
			dismissKeys = 0;
			dismissMessage = null;
			// messageTimer 80 makes drawMessages drop the message on its next call.
			messageTimer = 80;
			paused = false;
			controlsActive = true;
		} else {
		    // Latching comes after the state update, so screens read the mask latched at the end
		    // of the previous paint; on a dismissal the latch is skipped and new events stay in
		    // pressedKeys until the next frame.
		    latchInput();
		}

		frameCount++;
	}
	
	public static final void collectGarbage() {
		System.gc();
	}
	
	public static final void clipArea(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}
	
	/**
	 * Runs one frame of the current screen; most screens draw only on frames where redraw is set
	 * and leave the previous picture otherwise. updateCheats runs at the end unless a screen
	 * returns early.
	 */
	private final void updateState() {
		switch (gameState) {
			case 0:
				gameState = 2;
				break;
				
			case 1:
				// Stage 0 draws once and advances; stage 1 repaints only on redraw frames until 3
				// s have passed.
				if ((splashStage == 0) || ((splashStage == 1) && redraw)) {
					clearScreen();
					screenGraphics.setClip(0, 0, 240, 320);
					drawWrappedText(strings[28], 0, 78, 240, 512);
					
					if (!redraw) {
						splashStage++;
						lastTimer = System.currentTimeMillis();
					}
				} else if ((splashStage == 1) && (System.currentTimeMillis() - lastTimer > 3000L)) {
					// The tile buffer is created here, once per run, before any level load uses
					// it.
					tileImage = Image.createImage(256, 256);
					tileGraphics = tileImage.getGraphics();
					lastTimer = System.currentTimeMillis();
					splashStage++;
				} else if ((splashStage == 2) || ((splashStage > 2) && redraw)) {
					fonts[0].setPalette(0);
					clearScreen();
					drawWrappedText(strings[71], 0, 128, 240, 512);
					if (!redraw) {
						splashStage++;
					}
				} else if (splashStage == 3) {
					if (splashImage == null) {
						try {
							splashImage = Image.createImage("/splash.png");
						} catch (Exception e) {
							return;
						}
					}
					splashStage++;
				}

				// wait for the sound on/off choice
				if (splashStage == 4) {
					drawMessage(60, 61, null);
					if ((keysPressed & 0x200000) == 0 && (keysPressed & 0x100000) == 0) {
						break;
					}
					// The bit mapKey gives key code 6 turns sound on, the bit of key code 7 turns
					// it off.
					soundOn = (keysPressed & 0x100000) != 0;
					splashStage = 0;
					gameState = 19;
					// Loads a saved name and level if no name is set, and the score table, before
					// state 19 resets and opens the main menu.
					saveProgress(false, true);
					updateHighScores(false);
				}
				break;

			// Boot sequence driven by stateTimer: screens drawn at 1, 5 and 7 alternate with one
			// loading step each at 2, 3, 4, 6 and 8, and steps 5, 7 and 9 wait until 3 s after the
			// previous screen was drawn; step 9 frees the logo and moves on to the sound-choice
			// screen.
			case 2:
				if (splashImage == null) {
					try {
						splashImage = Image.createImage("/gameloft.png");
					} catch (Exception e) {
						return;
					}
					// The frame that loads the image draws nothing; drawing starts on the next
					// frame.
					stateTimer = 1;
				} else if ((stateTimer == 1) || ((redraw) && (stateTimer < 5))) {
					clearScreen();
					screenGraphics.setClip(53, 144, 133, 32);
					screenGraphics.drawImage(splashImage, 53, 103, Graphics.TOP | Graphics.LEFT);
					
					if (!redraw) {
						stateTimer++;
						lastTimer = System.currentTimeMillis();
					}
				} else if (stateTimer == 2) {
					loadStrings();
					stateTimer++;
				} else if (stateTimer == 3) {
					loadFont(0);
					stateTimer++;
				} else if (stateTimer == 4) {
					loadAnimations(true);
					stateTimer++;
				} else if ((stateTimer == 5) && (System.currentTimeMillis() - lastTimer > 3000L) || (redraw) && (stateTimer >= 5) && (stateTimer < 7)) {
					clearScreen();
					fonts[0].setPalette(0);
					drawWrappedText(strings[27], 0, 140, 240, 512);
					
					if (!redraw) {
						stateTimer++;
						lastTimer = System.currentTimeMillis();
					}
				} else if (stateTimer == 6) {
					loadSounds(-1);
					stateTimer++;
				} else if ((stateTimer == 7) && (System.currentTimeMillis() - lastTimer > 3000L) || (redraw) && (stateTimer >= 7) && (stateTimer < 9)) {
					clearScreen();
					screenGraphics.setClip(49, 99, 41, 41);
					screenGraphics.drawImage(splashImage, 49, 99, Graphics.TOP | Graphics.LEFT);
					screenGraphics.setClip(90, 115, 102, 11);
					screenGraphics.drawImage(splashImage, 48, 115, Graphics.TOP | Graphics.LEFT);
					screenGraphics.setClip(0, 0, 240, 320);
					
					fonts[0].setPalette(0);
					drawWrappedText(strings[29], 0, 155, 240, 512);
					
					screenGraphics.setClip(69, 180, 102, 28);
					screenGraphics.drawImage(splashImage, 28, 169, Graphics.TOP | Graphics.LEFT);
					
					if (!redraw) {
						stateTimer++;
						lastTimer = System.currentTimeMillis();
					}
				} else if (stateTimer == 8) {
					loadFont(1);
					stateTimer++;
				} else if ((stateTimer == 9) && (System.currentTimeMillis() - lastTimer > 3000L)) {
					splashImage = null;
					gameState = 1;
					stateTimer = 0;
				}
				collectGarbage();
				break;

			case 3:
				if (splashImage == null) {
					try {
						splashImage = Image.createImage("/splash.png");
					} catch (Exception e) {
						return;
					}
				}
				playSound(6);
				returnState = 3;
				// Eight items when a level is in progress, otherwise seven with the menuSplit item
				// hidden.
				menuIndex = moveSelection(currentLevel != 0 && currentLevel != 9 ? (byte) 8 : (byte) 7, menuIndex);
				drawMainMenu();
				// 0x101010 joins the bits mapKey gives key code 5, KEY_NUM5 and key code 6; every
				// list uses it to select.
				if ((keysPressed & 0x101010) != 0) {
					playSound(12);
					byte[] menuTargets = {16, 18, 5, 8, 7, 22, 6, 9};
					// With no level in progress the items from menuSplit on map one target
					// further; e.g. item 1 then opens state 5 instead of 18.
					gameState = currentLevel != 0 && currentLevel != 9 || menuIndex < menuSplit ? menuTargets[menuIndex] : menuTargets[menuIndex + 1];
					if (gameState == 16) {
						// A new name starts as "AAA" with the cursor on the fourth position.
						playerName = new char[6];
						playerName[0] = 'A';
						playerName[1] = 'A';
						playerName[2] = 'A';
						nameCursor = 3;
						break;
					}
					if (gameState == 18) {
						// Continue loads the saved name and level before the map screen.
						saveProgress(false, true);
						break;
					}
					if (gameState == 8) {
						updateHighScores(false);
						break;
					}
					if (gameState == 6) {
						frameCount = -6;
						textY = 104;
						break;
					}
					if (gameState == 7) {
						stateTimer = 0;
						break;
					}
					// Quitting goes through the confirmation screen with pendingState 9.
					if (gameState == 9) {
						returnState = 3;
						pendingState = gameState;
						gameState = 21;
					}
				}
				break;

			case 4:
				// The bit of key code 6 opens the pause menu, except on level 9.
				if ((keysPressed & 0x100000) != 0 && currentLevel != 9) {
					playSound(12);
					gameState = 11;
					optionIndex = 0;
					// Applying timeMark = frameCount - timeMark on pause and again on resume keeps
					// the elapsed count: mark 100, pause at frame 150 gives 50, resume at 400
					// gives 350, and 400 - 350 is still 50.
					Actor.timeMark = frameCount - Actor.timeMark;
				}
				updateGame();
				if (exitRequested) {
					transition = 0;
					gameState = 10;
					stateTimer = 0;
					playSound(8);
				}
				if (currentLevel < 9) {
					animations[29].draw(5, 4, 312, false, false);
				}
				break;

			case 5:
				// Options react and redraw only on frames with a key press or a state change.
				if (!redraw) {
					break;
				}
				toggleIndex = moveSelection((byte) 2, toggleIndex);
				if ((keysPressed & 0x101010) != 0) {
					if (toggleIndex == 0) {
						soundOn = !soundOn;
						if (!soundOn) {
							// Both calls stop the one player; the second is ignored when
							// currentSound is -1.
							stopSound(5);
							stopSound(currentSound);
						}
					} else {
						messagesOn = !messagesOn;
					}
					playSound(12);
				} else if ((keysPressed & 0x200000) != 0) {
					gameState = returnState;
					redrawMode = 3;
				}
				drawOptions();
				break;

			case 6: {
				clearScreen();
				int lines = 0;
				int pageEnd;
				// find the end of the next page of at most 11 lines
				for (pageEnd = textOffset; pageEnd != -1 && lines < 11; pageEnd = strings[30].indexOf(94, pageEnd + 1), lines++) {
				}
				drawMessage(62, 67, strings[40]);
				clipArea(screenGraphics, 0, 104, 240, 127);
				fonts[0].setPalette(0);
				// pageEnd is the 11th '^' after textOffset, or -1 when the text ends sooner and
				// the rest is shown.
				if (pageEnd != -1) {
					drawWrappedText(strings[30].substring(textOffset, pageEnd), 0, textY, 240, 512);
				} else {
					drawWrappedText(strings[30].substring(textOffset), 0, textY, 240, 512);
				}
				if ((keysPressed & 0x200000) != 0) {
					gameState = returnState;
					textOffset = 0;
					break;
				}
				if ((keysPressed & 0x100000) != 0) {
					// The bit of key code 6 moves to the next page, or back to the first page
					// after the last one.
					if (pageEnd != -1) {
						textOffset = pageEnd;
						break;
					}
					textOffset = 0;
				}
				break;
			}

			case 7:
				if (!redraw) {
					break;
				}
				if ((keysPressed & 0x100000) != 0) {
					stateTimer = 1;
				}
				clearScreen();
				// Page 0 shows a label for turning the page; page 1 (strings[32]) shows none.
				drawMessage(62, stateTimer == 0 ? 67 : -1, strings[38]);
				clipArea(screenGraphics, 57, 105, 240, 320);
				fonts[0].setPalette(0);
				drawWrappedText(strings[31 + stateTimer], 57, 105, 240, 256);
				if ((keysPressed & 0x200000) != 0) {
					gameState = returnState;
					redrawMode = 3;
					stateTimer = 0;
				}
				break;

			case 8: {
				// During name entry this redraws every frame so the new entry can blink.
				if (!redraw && !nameEntryMode) {
					break;
				}
				String ranks = new String();
				String names = new String();
				String scores = new String();
				fonts[0].setPalette(0);
				clearScreen();
				drawMessage(62, -1, strings[120]);
				for (int i = 0; i < 7; i++) {
					// Scores are rebuilt from four big-endian bytes; each column gets "^^" per
					// row, so rows stay aligned when the blinking entry is left out, which happens
					// during the second half of every 1024 ms.
					int score = scoreData[i * 10] << 24 & 0xff000000 | scoreData[i * 10 + 1] << 16 & 0xff0000
							| scoreData[i * 10 + 2] << 8 & 0xff00 | scoreData[i * 10 + 3] & 0xff;
					// the new entry blinks
					if (!nameEntryMode || i != scoreSlot || i == scoreSlot && (System.currentTimeMillis() & 0x3ffL) < 512L) {
						for (int k = 4; k < 10; k++) {
							names = names + (char) scoreData[i * 10 + k];
						}
						scores = scores + String.valueOf(score);
						ranks = ranks + String.valueOf(i + 1);
					}
					names = names + "^^";
					scores = scores + "^^";
					ranks = ranks + "^^";
				}
				drawWrappedText(ranks, 13, 110, 240, 256);
				drawWrappedText(names, 62, 110, 240, 256);
				drawWrappedText(scores, 133, 110, 240, 256);
				if ((keysPressed & 0x200000) != 0) {
					nameEntryMode = false;
					stateTimer = 0;
					gameState = 19;
					// Leaving goes through state 19, which resets the level again before the main
					// menu.
					resetLevel(true);
					redrawMode = 3;
				}
				break;
			}

			case 9:
				running = false;
				break;

			// Game-over flow keyed on stateTimer: 0 to 39 count up while drawGameOver reveals
			// lines, 40 waits for a key, 50 offers a continue, and 80 shows the choice menu, which
			// is redrawn only on input.
			case 10:
				if (!redraw && stateTimer == 80) {
					break;
				}
				exitRequested = false;
				returnState = 10;
				if (stateTimer == 80) {
					choiceIndex = moveSelection((byte) 3, choiceIndex);
				}
				if ((keysPressed & 0x101010) != 0) {
					if (stateTimer >= 40) {
						playSound(12);
					}
					if (stateTimer > 40) {
						if (stateTimer == 50) {
							// Taking the continue locks further continues until resetLevel clears
							// the lock.
							continueLocked = true;
						}
						statusText = null;
						// Choice 0 or the continue restarts the level from its start snapshot;
						// choice 1 asks to go to the map, 2 to the main menu and 3 to quit.
						if (choiceIndex != 0 && stateTimer != 50) {
							if (choiceIndex == 1) {
								returnState = gameState;
								pendingState = 18;
								gameState = 21;
								stateTimer = 0;
							} else if (choiceIndex == 2) {
								returnState = gameState;
								pendingState = 19;
								gameState = 21;
							} else {
								returnState = gameState;
								pendingState = 9;
								gameState = 21;
							}
						} else {
							restartLevel();
						}
					} else if (stateTimer == 40) {
						redraw = true;
						// The first confirm at 40 goes to the menu; later deaths in the same level
						// offer the continue at 50 unless one was taken. E.g. continueCount 0
						// becomes 1, giving 80; the next death makes it 2, giving 50.
						stateTimer = !continueLocked && ++continueCount > 1 ? 50 : 80;
					}
				} else if ((keysPressed & 0x200000) != 0 && stateTimer == 50) {
					stateTimer = 80;
				}
				if (gameState == 10) {
					drawGameOver();
				}
				break;

			case 11:
				if (!redraw) {
					break;
				}
				returnState = 11;
				// The letterbox is put aside while paused and restored when a menu item is chosen.
				if (transition != 0) {
					savedTransition = transition;
					transition = 0;
				}
				// Zeroing stops the ammo-field blink while the menu is shown.
				sceneObjectCount = 0;
				drawPauseMenu();
				optionIndex = moveSelection((byte) 6, optionIndex);
				Actor.player.lastShot = frameCount - Actor.random(0, 15);
				if ((keysPressed & 0x200000) != 0) {
					playSound(12);
					hudDirty = true;
					gameState = 4;
					redrawMode = 3;
					Actor.timeMark = frameCount - Actor.timeMark;
					break;
				}
				if ((keysPressed & 0x101010) != 0) {
					playSound(12);
					// Resume, options and help, then map, main menu and quit, the last three
					// behind the confirmation screen, which returns here.
					byte[] pauseTargets = {4, 5, 7, 18, 19, 9};
					gameState = pauseTargets[optionIndex];
					if (18 != gameState && 9 != gameState && 19 != gameState) {
						if (gameState == 7) {
							stateTimer = 0;
						}
					} else {
						returnState = 11;
						pendingState = gameState;
						gameState = 21;
					}
					// Resuming clears input so the select key is not seen by the game.
					if (optionIndex == 0) {
						keysPressed = 0;
						heldKeys = 0;
						hudDirty = true;
						redrawMode = 3;
						Actor.timeMark = frameCount - Actor.timeMark;
					}
					transition = savedTransition;
					savedTransition = 0;
				}
				break;

			case 12:
				if (redraw || splashStage <= 1) {
					clearScreen();
					fonts[0].setPalette(0);
					drawWrappedText(statusText, 0, 30, 240, 512);
					redraw = false;
				}
				if (splashStage > 0) {
					clipArea(screenGraphics, 0, 0, 240, 320);
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 155, 240, 320);
					// The bar moves down with the stage: stage 33 of 66 gives y 158 + 33*113/66 =
					// 214 and shows 50%.
					lastCounter = splashStage * 113 / 66 + 158;
					animations[33].draw(0, 120, lastCounter - 2, false, false);
					clipArea(screenGraphics, 0, 0, 240, 320);
					fonts[0].setPalette(4);
					drawWrappedText("LOADING...", 82, lastCounter, 240, 256);
					drawWrappedText(splashStage * 100 / 66 + "%", 0, lastCounter, 158, 768);
					// Reset so drawHud does not read the bar position as its countdown.
					lastCounter = 0;
				}
				// The step runs after the picture, so each frame shows progress before the next
				// chunk loads; stage 66 sets splashStage to -2, which the increment turns into -1.
				loadLevelStep();
				splashStage++;
				collectGarbage();
				break;

			case 13:
				// Starts action 12 on the HUD sprite once and freezes input and actors.
				if (stateTimer == 0 && hudSprite.mode != 12) {
					hudSprite.posX = 30720;
					hudSprite.posY = 30720;
					hudSprite.setAction(12, 1);
					controlsActive = false;
					paused = true;
				}
				// needsRefresh, set by showNotify, makes one more updateGame draw the scene once
				// the animation is over.
				if (needsRefresh) {
					updateGame();
				}
				if (hudSprite.animDone) {
					// The wipe closes 3 pixels a frame from stateTimer 0, so it passes 123 after
					// 42 frames and the level-end screen opens.
					if (stateTimer > 123) {
						gameState = 14;
						redraw = false;
						redrawMode = 3;
						transition = 0;
						stateTimer = 0;
					}
					drawWipe(true);
				} else {
					updateGame();
					playSound(10);
				}
				hudSprite.draw(0, 0);
				hudSprite.animate();
				break;

			case 14:
				drawLevelEnd();
				break;

			case 15:
				if (!redraw) {
					break;
				}
				if ((keysPressed & 0x200000) != 0) {
					gameState = 19;
				} else if ((keysPressed & 0x101010) != 0) {
					updateHighScores(false);
					playSound(12);
					// Level select sets the name to "Aaa" and slot 6, so the run's high score can
					// take any table position.
					playerName[0] = 'A';
					playerName[2] = 'a';
					playerName[1] = 'a';
					displayName = String.valueOf(playerName);
					nameEntryMode = false;
					scoreSlot = 6;
					gameState = 18;
					currentLevel = chosenLevel;
				}
				chosenLevel = moveSelection((byte) 10, chosenLevel);
				drawLevelSelect();
				break;

			case 16:
				drawNameEntry();
				break;

			case 18:
				// Level 9 and select keys start loading at once; the bit of key code 7 asks to
				// return to the main menu, and otherwise the map is drawn.
				if (currentLevel != 9 && (keysPressed & 0x101010) == 0) {
					if ((keysPressed & 0x200000) != 0) {
						returnState = 18;
						pendingState = 19;
						gameState = 21;
						levelImage = null;
						break;
					}
					drawMap();
					break;
				}
				playSound(12);
				gameState = 12;
				redraw = true;
				levelImage = null;
				resetLevel(true);
				break;

			case 19:
				resetLevel(true);
				gameState = 3;
				break;

			case 20:
				// The ending draws on its first 20 frames and on redraws: the HUD sprite gets
				// action 14 once, text and image appear after that animation ends, and from frame
				// 20 a select key opens the map.
				if (screenTimer < 20 || redraw) {
					if (14 != hudSprite.mode) {
						try {
							levelImage = Image.createImage("/ending.png");
						} catch (Exception e) {
						}
						hudSprite.setAction(14, 1);
						hudSprite.posX = 30720;
						hudSprite.posY = 7680;
					}
					clearScreen();
					if (hudSprite.animDone) {
						fonts[0].setPalette(0);
						drawWrappedText(strings[142], 0, 80, 240, 512);
						screenGraphics.setClip(0, 0, 240, 320);
						screenGraphics.drawImage(levelImage, 120, 126, Graphics.TOP | Graphics.HCENTER);
					}
					screenGraphics.setClip(0, 0, 240, 320);
					hudSprite.draw(0, 0);
					screenTimer++;
				}
				if (screenTimer >= 20) {
					drawMessage(-1, 66, null);
					if ((keysPressed & 0x101010) != 0) {
						gameState = 18;
					}
				}
				break;

			case 21: {
				fonts[0].setPalette(0);
				clearScreen();
				int question;
				if (19 == pendingState) {
					question = 133;
				} else if (9 == pendingState) {
					question = 132;
				} else {
					question = 134;
				}
				drawWrappedText(strings[question], 0, 128, 240, 512);
				drawMessage(60, 61, null);
				fonts[0].setPalette(0);
				if ((keysPressed & 0x200000) != 0) {
					// Cancelling back to the game-over screen restores its choice-menu step.
					if (returnState == 10) {
						stateTimer = 80;
					}
					gameState = returnState;
					break;
				}
				if ((keysPressed & 0x100000) != 0) {
					gameState = pendingState;
					// Confirming quit also stops the frame loop at once.
					if (gameState == 9) {
						running = false;
					}
				}
				break;
			}

			case 22: {
				if (adsView == null) {
					String gameCode = "BRAR";
					String[] titles = {strings[44], strings[45], strings[46]};
					String[] texts = {strings[47], strings[48], strings[49], strings[50]};
					// '$' in the texts stands for a double quote
					for (int i = 0; i < texts.length; i++) {
						if (texts[i].indexOf(36) >= 0) {
							System.out.println(texts[i]);
							String fixed = "";
							for (int k = 0; k < texts[i].length(); k++) {
								char ch = texts[i].charAt(k);
								if (ch == '$') {
									fixed = fixed + "\"";
								} else {
									fixed = fixed + ch;
								}
							}
							texts[i] = fixed;
							System.out.println(texts[i]);
						}
					}
					String leftLabel = strings[42];
					String rightLabel = strings[43];
					adsView = new AdSplashScreen(240, 320, midlet, GloftBRAR.canvas, 3, true, gameCode, titles, texts, leftLabel, rightLabel);
					System.out.println("END OF CREATION INGAMEADS");
				}
				// Key bits become the codes the ads screen takes: 1 select, 2 key code 7, then 3
				// to 6 for key code 3 or KEY_NUM4, 4 or KEY_NUM6, 1 or KEY_NUM2, and 2 or
				// KEY_NUM8.
				int key = 0;
				if ((keysPressed & 0x101010) != 0) {
					key = 1;
				} else if ((keysPressed & 0x200000) != 0) {
					key = 2;
				} else if ((keysPressed & 0x804) != 0) {
					key = 3;
				} else if ((keysPressed & 0x2008) != 0) {
					key = 4;
				} else if ((keysPressed & 0x201) != 0) {
					key = 5;
				} else if ((keysPressed & 0x8002) != 0) {
					key = 6;
				}
				heldKeys = 0;
				// When the view reports it is finished it is dropped and the main menu returns.
				if (adsView.update(screenGraphics, key)) {
					adsView = null;
					System.gc();
					gameState = 3;
				}
				break;
			}

			default:
				break;
		}
		
		updateCheats();
	}
	
	/**
	 * The KEY_POUND bit, in the main menu or in play, arms matching; the next pressed key picks
	 * the first row whose first mask it hits, and each following press must hit the next mask or
	 * matching stops. Enabled cheats apply every play frame, and "Cheat" shows while the low byte
	 * of cheatTimer counts down.
	 */
	public final void updateCheats() {
		if ((keysPressed & 0x80000) != 0) {
			if (gameState == 3 || gameState == 4) {
				cheatArmed = true;
				cheatStep = 0;
				cheatIndex = -1;
			}
		} else if (cheatArmed && keysPressed != 0) {
			if (-1 == cheatIndex) {
				// find the cheat whose first key was pressed
				int k = 0;
				for (; k < cheatSequenceCount; k++) {
					if ((keysPressed & cheatSequences[k][0]) != 0) {
						cheatIndex = k;
						break;
					}
				}

				if (k == cheatSequenceCount) {
					cheatArmed = false;
					return;
				}
			}

			if ((keysPressed & cheatSequences[cheatIndex][cheatStep]) != 0) {
				if (cheatStep == cheatSequences[cheatIndex].length - 1) {
					cheatArmed = false;
					if (3 == cheatIndex && 3 == gameState) {
					    gameState = 15;
					    return;
					}
					if (3 == cheatIndex) {
						return;
					}
					// turn this cheat on or off
					cheatFlagsEnabled[cheatIndex] = !cheatFlagsEnabled[cheatIndex];
					
					if (cheatIndex == 0) {
						// Cheat 0 flips bit 0x100 as its on flag; the mask keeps that bit and the
						// 0x0a bits of the countdown byte.
						cheatTimer ^= 0x100;
					}
					cheatTimer &= 0x10a;
				} else {
					// continue buffering
					cheatStep++;
				}
			} else {
				cheatArmed = false;
			}
		}
		
		// apply active cheats
		if (gameState == 4) {
			for (int k = 0; k < cheatSequenceCount; k++) {
				if (cheatFlagsEnabled[k]) {
				    applyCheat(k);
				}
			}
		}
		
		if ((cheatTimer & 0xff) > 0) {
			cheatTimer--;
			clipArea(screenGraphics, 0, 0, 240, 320);
			fonts[0].setPalette(5);
			drawWrappedText("Cheat", 0, 32, 240, 256);
		}
	}

	/**
	 * Cheat 0 refills the player on every frame while enabled; cheats 1 and 2 act once and switch
	 * themselves off, since k is their own index.
	 */
	private final void applyCheat(int k) {
		switch (k) {
			case 0:
				Actor.player.hp = Actor.player.maxHp;
				Actor.player.rounds = 30;
				Actor.player.clips = Actor.maxClips;
				
				Actor.player.grenades = Actor.maxGrenades;
				
				Actor.weapon2Ammo = Actor.weapon2Max;
				Actor.weapon3Ammo = Actor.weapon3Max;
				
				// if there's an active boss, he gets to be in full health, too
				if (Actor.activeBoss != null) {
					Actor.activeBoss.hp = Actor.activeBoss.maxHp;
					Actor.maxClips = 5;
					return;
				}
				break;

			case 1:
				Actor.giveAllWeapons();
				cheatFlagsEnabled[1] = !cheatFlagsEnabled[k];
				return;
			case 2:
				cheatFlagsEnabled[2] = !cheatFlagsEnabled[k];
				// The score becomes the threshold of the current rank, capped to the last table
				// entry, so drawHud promotes on its next score check.
				Actor.score = Player.rankScores[Player.rank < Player.rankScores.length ? Player.rank : Player.rankScores.length - 1] * 800;
				break;
			default:
				break;
		}
	}
	
	/**
	 * Releases what a level loaded. A full reset also drops the player, HUD sprite and boss and
	 * zeroes score, combo and extra-weapon ammo; a partial one, used by drawLevelEnd, keeps those,
	 * the player's object slot and animations 1, 13, 29 and 30. Level counters such as
	 * continueCount and the continue lock are cleared either way.
	 */
	public static final void resetLevel(boolean full) {
		screenTimer = 0;
		
		for (int i = 0; i < scriptCount; i++) {
			scripts[i] = null;
		}
		
		scripts = null;
		scriptCount = 0;
		controlsActive = true;
		
		if (cutsceneActor != null) {
			cutsceneActor.release();
			cutsceneActor = null;
		}
		if (full && (hudSprite != null)) {
			hudSprite.release();
			hudSprite = null;
		}
		if (full && (Actor.player != null)) {
			Actor.player.release();
			Actor.player = null;
		}
		if (Actor.leader != null) {
			Actor.leader.release();
			Actor.leader = null;
		}
		if (Actor.swapTemp != null) {
			Actor.swapTemp.release();
			Actor.swapTemp = null;
		}
		if (full && (Actor.activeBoss != null)) {
			Actor.activeBoss.release();
			Actor.activeBoss = null;
		}
		if (objects != null) {
			for (int i = 0; i < objects.length; i++) {
				// When full is false Actor.player must be set, since its objectIndex is read for
				// every non-null object.
				if ((objects[i] != null) && (full || (i != Actor.player.objectIndex))) {
					objects[i].release();
				}
				sortedObjects[i] = null;
			}
			objects = null;
		}
		sortedObjects = null;
		sceneOffsets = null;
		gameOver = false;
		
		sceneData = null;
		sceneBackup = null;
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
		for (int i = 0; i < 33; i++) {
			// don't touch the special ones
			if ((animations[i] != null) && (full || ((i != 1) && (i != 30) && (i != 13) && (i != 29)))) {
				animations[i].dispose();
				animations[i] = null;
			}
		}
		
		tilesetA = null;
		tilesetB = null;
		tileData = null;
		// Makes drawBackground rebuild the whole tile buffer next time.
		needsRefresh = true;
		creditsImage = null;
		creditsGraphics = null;
		
		if (full) {
			Actor.score = 0;
			Actor.progressCounter = 0;
			
			Actor.comboLevel = 0;
			Actor.shownComboLevel = 0;
			Actor.weapon2Ammo = 0;
			Actor.weapon3Ammo = 0;
		}
		
		Actor.cache = null;
		beamActive = false;
		paused = false;
		
		Player.attacking = false;
		stateTimer = 0;
		Actor.eventActive = false;
		
		continueLocked = false;
		continueCount = 0;
		Actor.trackedIndex = -1;
		lastCounter = 0;
		
		portalCoords = null;
		collectGarbage();
	}

	private static final void clearScreen() {
		clipArea(screenGraphics, 0, 0, 240, 320);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 240, 320);
	}

	// closing or opening black frame around the screen
	private static final void drawWipe(boolean closing) {
		screenGraphics.setColor(0);
		clipArea(screenGraphics, 0, 0, 240, 320);
		// Side bars are stateTimer wide and top and bottom bars stateTimer*320/240 tall, so all
		// four meet together; stateTimer 60 gives 60-pixel sides and 80-pixel top and bottom.
		screenGraphics.fillRect(0, 0, stateTimer, 320);
		screenGraphics.fillRect(240 - stateTimer, 0, 240, 320);
		screenGraphics.fillRect(stateTimer, 0, 240 - stateTimer, stateTimer * 320 / 240);
		screenGraphics.fillRect(stateTimer, 320 - stateTimer * 320 / 240, 240 - stateTimer, 320);
		if (closing) {
			stateTimer += 3;
			return;
		}
		// Opening ends at 0 with a full HUD redraw and fading cleared.
		stateTimer -= 3;
		if (stateTimer < 0) {
			stateTimer = 0;
			redrawMode = 3;
			fading = false;
		}
	}

	/**
	 * One loading step per loading-screen frame, picked by splashStage 0 to 66; most work runs on
	 * even stages, so odd frames only repaint the bar. strings is null from stage 0 until stage 64
	 * reloads it, so nothing in between may read it.
	 */
	private static final void loadLevelStep() {
		if (splashStage == 0) {
			statusText = strings[78 + Actor.random(0, 6)];
			resetLevel(true);
			strings = null;
			// Animations to drop for this level, and image slots to skip: stageFlags[i] true means
			// image id i + 144 is not loaded.
			skipAnimation = new boolean[29];
			for (int i = 0; i < unusedAnimations[currentLevel].length; i++) {
				skipAnimation[unusedAnimations[currentLevel][i]] = true;
			}
			stageFlags = new boolean[31];
			for (int i = 0; i < levelTable[currentLevel].length; i++) {
				stageFlags[levelTable[currentLevel][i] - 144] = true;
			}
		} else if (splashStage == 2) {
			try {
				// Map entry per level: levels 0 to 2 use their own number, 3 to 8 the number minus
				// one, level 9 entry 5; e.g. level 3 reads entry 2.
				openResource("/pf.bin", currentLevel == 9 ? 5 : currentLevel <= 2 ? currentLevel : currentLevel - 1);
				startTile = resourceStreamHolder.readUnsignedShort();
				endTile = resourceStreamHolder.readUnsignedShort();
				mapWidth = resourceStreamHolder.readUnsignedShort();
				mapHeight = resourceStreamHolder.readUnsignedShort();
				// Sixteen-pixel tiles; the limits are in the 8-bit fixed point of actor positions.
				mapPixelWidth = mapWidth << 4;
				mapPixelHeight = mapHeight << 4;
				scrollLimitX = mapPixelWidth << 8;
				scrollLimitY = mapPixelHeight << 8;
				// The four header shorts take 8 of the entry's bytes; the rest is two bytes per
				// cell.
				tileData = new byte[resourceSize - 8];
				resourceStreamHolder.readFully(tileData);
				closeResource();
			} catch (Exception e) {
			}
			// Ids 170 to 174 are skipped except for the two tilesets this map names.
			for (int i = 170; i < 175; i++) {
				if (i != startTile && i != endTile) {
					stageFlags[i - 144] = true;
				}
			}
		} else {
			if (splashStage == 4 && currentLevel == 9) {
				creditsImage = Image.createImage(120, 240);
				creditsGraphics = creditsImage.getGraphics();
				clipArea(creditsGraphics, 0, 0, 120, 240);
				stateTimer = 0;
				return;
			}
			if (splashStage >= 6 && splashStage < 14) {
				// Stages 6, 8, 10 and 12 load palette files 2 to 5 unless their slot is flagged;
				// odd stages do nothing here.
				int i = splashStage / 2 - 1;
				if (splashStage % 2 == 0 && !stageFlags[stageKeys[i]]) {
					loadPaletteFile(i);
					if (i == 2) {
						// Slot 26 (id 170) is flagged by levelTable for levels 0 to 2, and for
						// other levels by stage 2 unless 170 is one of the map's tilesets, so this
						// table is read only for levels 3 to 9, giving indexes 0 to 6.
						byte[] palettes = {0, 0, 1, 2, 0, 1, 2};
						buildPaletteImage(stageKeys[i], palettes[currentLevel - 3]);
					} else {
						// Palette 0 for file 3 below level 2 and for files 4 and 5 after level 0;
						// palette 1 otherwise.
						buildPaletteImage(stageKeys[i], i == 3 && currentLevel < 2 || i != 3 && currentLevel != 0 ? 0 : 1);
					}
					paletteSource = null;
					imageBuffer = null;
					return;
				}
			} else if (splashStage >= 14 && splashStage < 60) {
				// Stages 14 to 58 step through the 23 ids of lateStages, loading on even stages.
				int i = (splashStage - 14) / 2;
				if (splashStage % 2 == 0 && !stageFlags[lateStages[i] - 144]) {
					loadImage(lateStages[i]);
					return;
				}
			} else {
				if (splashStage == 60) {
					stageFlags = null;
					imagePaths = null;
					// The tilesets come from slots filled by the stages above, so startTile and
					// endTile must be among the ids loaded.
					tilesetA = images[startTile - 144];
					tilesetB = images[endTile - 144];
					tilesPerRow = tilesetA.getWidth() / 16;
					// Loads the animations still missing and drops the ones this level skips.
					loadAnimations(false);
					skipAnimation = null;
					return;
				}
				if (splashStage == 62) {
					try {
						openResource("/scene.bin", currentLevel);
						sceneData = new byte[resourceSize];
						resourceStreamHolder.readFully(sceneData);
						// The stream is at the end of this level's scene entry; skipping to the
						// end of entry 9 reaches a script count and length-prefixed scripts that
						// follow the scene entries.
						resourceStreamHolder.skip(readShort(resourceIndex, 18) - readShort(resourceIndex, currentLevel * 2));
						scriptCount = resourceStreamHolder.readShort();
						scriptUsed = new boolean[scriptCount];
						// initSceneObjects must run first: it spawns the player and leader and
						// marks in scriptUsed the scripts the records refer to, and only those
						// scripts are read.
						initSceneObjects();
						if (currentLevel < 9) {
							hudSprite = new Actor(30, 0);
						}
						scripts = new byte[scriptCount][];
						for (int i = 0; i < scriptCount; i++) {
							short length = resourceStreamHolder.readShort();
							if (scriptUsed[i]) {
								scripts[i] = new byte[length];
								resourceStreamHolder.readFully(scripts[i], 0, length);
							} else {
								resourceStreamHolder.skip(length);
							}
						}
						scriptUsed = null;
						closeResource();
						return;
					} catch (Exception e) {
						return;
					}
				}
				if (splashStage == 64) {
					loadStrings();
					return;
				}
				if (splashStage == 66) {
					// Reads the saved rank and score, then stores the level-start state and scene
					// that restartLevel returns to.
					saveProgress(false, false);
					backupState(true);
					snapshotScene(true);
					loadSounds(-1);
					Actor.updateCamera(true);
					// -2 becomes -1 after the caller's increment; the level then fades in from a
					// closed wipe, except on the credits level.
					splashStage = -2;
					if (currentLevel == 9) {
						stateTimer = 0;
					} else {
						stateTimer = 120;
						fading = true;
					}
					if (displayName == null) {
						displayName = strings[115];
					}
					Player.applyStage();
					gameState = 4;
					statusText = null;
					message(2, null, 0);
				}
			}
		}
	}

	/**
	 * Returns the selection moved by one with wrap-around: the main menu steps with key code 3 or
	 * KEY_NUM4 and key code 4 or KEY_NUM6, other lists with code 1 or KEY_NUM2 and code 2 or
	 * KEY_NUM8. With count 7, -1 becomes 6 and 7 becomes 0.
	 */
	private static final byte moveSelection(byte count, byte selection) {
		if ((keysPressed & (gameState == 3 ? 2052 : 513)) != 0) {
			selection--;
			scrollDirection = -1;
		} else if ((keysPressed & (gameState == 3 ? 8200 : 32770)) != 0) {
			selection++;
			scrollDirection = 1;
		}
		return (byte) ((selection + count) % count);
	}

	/**
	 * Draws the selected item centred with its neighbours on either side, as a carousel over eight
	 * item slots.
	 */
	private static final void drawMainMenu() {
		clearScreen();
		screenGraphics.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		animations[33].draw(0, 120, 270, false, false);
		clipArea(screenGraphics, 0, 0, 240, 320);
		fonts[0].setPalette(4);
		int prevItem = menuIndex - 1;
		int item = menuIndex;
		int nextItem = menuIndex + 1;
		// Remaps to real item numbers, skipping menuSplit when no level is in progress.
		if (currentLevel == 0 || currentLevel == 9) {
			if (menuSplit <= prevItem) {
				prevItem++;
			}
			if (menuSplit <= item) {
				item++;
			}
			if (menuSplit <= nextItem) {
				nextItem++;
			}
		}
		int prevIndex = (prevItem + 8) % 8;
		int itemIndex = item % 8;
		int nextIndex = nextItem % 8;
		// With x 0 the low 16 bits of the result are the measured width: a width of 80 gives left
		// 80 and right 160, and the neighbours end 8 pixels outside those edges.
		int left = 240 - (drawStringId(34 + itemIndex, 0, 272, 240, 512) & 0xffff) >> 1;
		int right = 240 - left;
		drawStringId(34 + nextIndex, right + 8, 272, 120 + left - 8, 256);
		drawStringId(34 + prevIndex, -120, 272, 120 + left - 8, 768);
		animations[33].draw(2, left - 4, 271, false, false);
		animations[33].draw(2, right + 4, 271, false, false);
		animations[33].draw(4, 4, 312, false, false);
	}

	public static final int drawStringId(int id, int x, int y, int width, int flags) {
		// texts starting with "***" get a footer from the ads screen
		if (strings[id].startsWith("***")) {
			fonts[0].setPalette(1);
			int result = drawWrappedText(strings[id].substring(3), x, y, width, flags);
			fonts[0].setPalette(4);
			// The badge is placed by alignment: centre of the space right of x when left-aligned,
			// screen centre when centred, and (x + width) / 2 when right-aligned.
			switch (flags) {
				case 256:
					AdSplashScreen.drawNewBadge(screenGraphics, x + (240 - x) / 2, 267, Graphics.HCENTER | Graphics.BOTTOM);
					break;
				case 512:
					AdSplashScreen.drawNewBadge(screenGraphics, 120, 267, Graphics.HCENTER | Graphics.BOTTOM);
					break;
				case 768:
					AdSplashScreen.drawNewBadge(screenGraphics, (x + width) / 2, 267, Graphics.HCENTER | Graphics.BOTTOM);
					break;
				default:
					break;
			}
			return result;
		}
		return drawWrappedText(strings[id], x, y, width, flags);
	}

	/**
	 * Two lines at y 150 and 161 with the cursor on the chosen one, nudged by scrollDirection.
	 */
	public final void drawYesNo(Graphics graphics, boolean okSelected) {
		clipArea(screenGraphics, 38, 146, 164, 27);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(38, 146, 164, 27);
		fonts[0].setPalette(0);
		int y = 150;
		for (int i = 0; i < 2; i++) {
			drawWrappedText(i == 0 ? strings[51] : strings[52], 63, y, 130, 256);
			y += 11;
		}
		int selected = okSelected ? 0 : 1;
		animations[33].draw(3, 42, selected * 11 + 150 + scrollDirection, false, false);
	}

	private static final void drawLevelSelect() {
		clearScreen();
		fonts[0].setPalette(0);
		for (int i = 0; i < 10; i++) {
			drawWrappedText(strings[55] + "  " + (i + 1), 90, 107 + i * 11, 240, 256);
		}
		int y = chosenLevel * 11 + 107;
		animations[33].draw(3, 80, y, false, false);
		drawMessage(62, 64, strings[35]);
	}

	/**
	 * Redraws the whole HUD and then the menu over the playfield; the score and, below rank 4, the
	 * next rank's threshold show at the top right.
	 */
	private static final void drawPauseMenu() {
		screenGraphics.fillRect(0, 272, 240, 48);
		redrawMode = 3;
		drawHud();
		clipArea(screenGraphics, 0, 0, 240, 320);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 240, 272);
		fonts[0].setPalette(0);
		for (int i = 0; i < 6; i++) {
			drawWrappedText(strings[91 + i], 90, 114 + i * 11, 240, 256);
		}
		animations[33].draw(3, 80, optionIndex * 11 + 114 + scrollDirection, false, false);
		animations[33].draw(1, 120, 272, false, false);
		drawMessage(62, 64, null);
		fonts[0].setPalette(0);
		drawWrappedText(strings[116], 174, 8, 240, 256);
		if (Player.rank < 4) {
			drawWrappedText(strings[67], 174, 18, 240, 256);
		}
		fonts[0].setPalette(2);
		drawWrappedText(String.valueOf(Actor.score), 0, 8, 232, 768);
		if (Player.rank < 4) {
			drawWrappedText(String.valueOf(Player.rankScores[Player.rank] * 800), 0, 18, 232, 768);
		}
		animations[33].draw(1, 120, 18, false, false);
	}

	/**
	 * Level-end screen paced by screenTimer: the map redraws until 24, the level marker animates
	 * from 15, labels appear at 36, the time bonus moves into the score from 60 and the grade
	 * appears at 90. A select before 60 moves the whole bonus at once; once the transfer and any
	 * badge slide end, it saves and goes to the map or, after level 8, the ending.
	 */
	private static final void drawLevelEnd() {
		if (null == levelImage) {
			// First call: the partial reset keeps the player and HUD sprite, which are posed here.
			resetLevel(false);
			try {
				levelImage = Image.createImage("/bmap" + (levelNumbers[currentLevel] - 1) + ".png");
				if (images[25] == null) {
					loadImage(169);
				}
			} catch (Exception e) {
			}
			screenTimer = 0;
			promoting = false;
			Actor.player.setAction(61, 2);
			Actor.player.posX = 8448;
			Actor.player.posY = 47872;
			Actor.player.hidden = false;
			hudSprite.posX = 128000;
			hudSprite.posY = 128000;
			cellX = 33;
			// About fifteen frames of transfer: a bonus of 600 moves 40 per frame, and small
			// bonuses move at least 15.
			scoreStep = Actor.timeBonus / 15;
			if (scoreStep < 15) {
				scoreStep = 15;
			}
			clearScreen();
		}
		// The label changes once nothing is left to transfer and the badge has arrived.
		if (0 == Actor.timeBonus && (!promoting || 33 == cellX) && screenTimer >= 90) {
			clipArea(screenGraphics, 0, 87, 240, 320);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 259, 240, 12);
			drawMessage(-1, 66, strings[56] + "  " + levelNumbers[currentLevel]);
		} else {
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 259, 240, 12);
			drawMessage(-1, 65, strings[56] + "  " + levelNumbers[currentLevel]);
		}
		if ((keysPressed & 0x101010) != 0) {
			if (screenTimer < 60) {
				Actor.score += Actor.timeBonus;
				Actor.timeBonus = 0;
				screenTimer = 90;
			} else if (0 == Actor.timeBonus && (!promoting || 33 == cellX)) {
				levelImage = null;
				// After level 0 the entry may take any table slot; after later levels insertion is
				// limited to this run's previous slot, which it overwrites.
				if (currentLevel == 0) {
					scoreSlot = 6;
				}
				updateHighScores(true);
				if (currentLevel == 8) {
					playerName[0] = '\0';
					gameState = 20;
				} else {
					gameState = 18;
				}
				screenTimer = 0;
				currentLevel++;
				promoting = false;
				saveProgress(true, false);
				return;
			}
		}
		if (screenTimer < 24 || redraw) {
			clipArea(screenGraphics, 0, 87, 240, 320);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 87, 240, 172);
			screenGraphics.drawImage(levelImage, 0, 87, Graphics.TOP | Graphics.LEFT);
			// Levels 0 and 2 skip the marker animation and jump to 36.
			if (screenTimer >= 15 && 0 != currentLevel && 2 != currentLevel) {
				animations[33].draw(6 + ((screenTimer > 24 ? 24 : screenTimer) - 15) / 2, spritePositions[currentLevel * 2], spritePositions[currentLevel * 2 + 1], false, false);
			} else if (0 == currentLevel || 2 == currentLevel) {
				screenTimer = 36;
			}
			animations[33].draw(10, spritePositions[spriteIndexes[currentLevel * 2] * 2], spritePositions[spriteIndexes[currentLevel * 2] * 2 + 1], false, false);
			animations[33].draw(10, spritePositions[spriteIndexes[currentLevel * 2 + 1] * 2], spritePositions[spriteIndexes[currentLevel * 2 + 1] * 2 + 1], false, false);
		}
		clipArea(screenGraphics, 0, 0, 240, 320);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 240, 35);
		screenGraphics.fillRect(0, 46, 240, 7);
		screenGraphics.fillRect(0, 169, 81, 64);
		screenGraphics.fillRect(131, 169, 240, 8);
		screenGraphics.fillRect(131, 189, 240, 8);
		Actor.player.draw(0, 0);
		animations[13].draw(8 + Player.rank, cellX, 189, false, false);
		// The badge slides left 6 pixels a frame until x 33.
		cellX -= 6;
		if (cellX < 33) {
			cellX = 33;
		}
		clipArea(screenGraphics, 0, 0, 240, 320);
		fonts[0].setPalette(0);
		if (screenTimer == 36 || redraw && screenTimer > 36 || promoting) {
			if (33 == cellX) {
				promoting = false;
			}
			screenGraphics.fillRect(81, 169, 76, 24);
			drawWrappedText(strings[116], 81, 169, 240, 256);
			drawWrappedText(strings[117], 81, 189, 240, 256);
			drawWrappedText(strings[118], 81, 239, 240, 256);
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.setColor(13069);
			screenGraphics.drawLine(81, 177, 225, 177);
			screenGraphics.drawLine(81, 197, 225, 197);
			screenGraphics.drawLine(81, 256, 225, 256);
		}
		if (screenTimer >= 36 || redraw && screenTimer > 90) {
			drawWrappedText(String.valueOf(Actor.score)
					+ (Player.rank >= 4 ? "" : "/" + String.valueOf(Player.rankScores[Player.rank] * 800)),
					131, 169, 240, 256);
			drawWrappedText(String.valueOf(Actor.timeBonus), 131, 189, 240, 256);
			// transfer the bonus to the score step by step
			if (screenTimer >= 36 && screenTimer < 90) {
				if (Actor.timeBonus < scoreStep) {
					scoreStep = Actor.timeBonus;
				}
				if (0 < scoreStep) {
					if (screenTimer >= 60) {
						Actor.timeBonus -= scoreStep;
						Actor.score += scoreStep;
					}
				} else {
					screenTimer = 90;
				}
				// Crossing the threshold starts the promotion: the badge restarts at 58 and the
				// player and HUD sprite get actions 61 and 13; drawHud, called at the end, raises
				// the rank itself.
				if (Player.rank < 4 && Actor.score >= Player.rankScores[Player.rank] * 800) {
					promoting = true;
					cellX = 58;
					Actor.player.setAction(61, 1);
					hudSprite.setAction(13, 1);
					hudSprite.posX = 120;
					hudSprite.posY = 44032;
				}
			}
		}
		if (screenTimer == 90 || redraw && screenTimer > 90) {
			// Grade char drawn in the second font, whose glyphs cover '+' to '>'; grade 0 gives
			// char 58.
			drawWrappedText(String.valueOf((char) (Actor.getGrade() + 58)), 155, 219, 240, 4352);
			drawWrappedText(strings[109 + Actor.getGrade()], 131, 247, 240, 256);
		}
		if (promoting && 90 == screenTimer) {
			Player.applyStage();
		}
		if (screenTimer % 4 == 0) {
			hudSprite.draw(0, 0);
		}
		if (Actor.player.animDone) {
			Actor.player.setAction(61, 2);
		}
		redraw = false;
		// Capped so the counter cannot wrap.
		if (++screenTimer > 983040) {
			screenTimer = 983040;
		}
		drawHud();
	}

	/**
	 * Draws the state-10 screen: with the player alive one line, otherwise the level text between
	 * its first two "^^" marks from 10, rank and name from 20 and one more line from 30; then the
	 * choice menu at 80, the continue prompt at 50 or a random line at 40.
	 */
	private static final void drawGameOver() {
		clearScreen();
		if (stateTimer == 0) {
			statusText = strings[85 + Actor.random(0, 5)];
		}
		if (stateTimer != 50) {
			if (Actor.player.hp > 0) {
				fonts[0].setPalette(0);
				drawWrappedText(strings[99], 0, 135, 240, 512);
			} else {
				if (stateTimer >= 10) {
					fonts[0].setPalette(3);
					String text = strings[100 + currentLevel];
					int start = text.indexOf("^^") + 2;
					drawWrappedText(text.substring(start, text.indexOf("^^", start)), 0, 120, 240, 512);
				}
				if (stateTimer >= 20) {
					fonts[0].setPalette(0);
					// strings[72] holds three characters per rank, so rank 2 reads characters 6 to
					// 8.
					drawWrappedText(strings[72].substring(Player.rank * 3, Player.rank * 3 + 3) + ". " + displayName.trim(), 0, 135, 240, 512);
				}
				if (stateTimer >= 30) {
					fonts[0].setPalette(2);
					drawWrappedText(strings[98], 1, 151, 240, 512);
				}
			}
		}
		if (stateTimer == 80) {
			fonts[0].setPalette(0);
			drawWrappedText(strings[97], 82, 175, 240, 256);
			for (int i = 1; i < 3; i++) {
				drawWrappedText(strings[93 + i], 82, 175 + i * 11 + barHeight, 240, 256);
			}
			int cursorY;
			if (choiceIndex > 0) {
				cursorY = choiceIndex * 11 + barHeight + 175 + scrollDirection;
			} else {
				cursorY = choiceIndex * 11 + 175 + scrollDirection;
			}
			animations[33].draw(3, 72, cursorY, false, false);
		} else if (stateTimer == 50) {
			fonts[0].setPalette(0);
			drawWrappedText(strings[121], 0, 151, 240, 512);
		} else if (stateTimer == 40) {
			fonts[0].setPalette(0);
			drawWrappedText(statusText, 0, 165, 240, 512);
		}
		// Labels follow the step: none while counting, two at 50, one at 40 and 80.
		int rightKey = -1;
		int leftKey = -1;
		if (stateTimer < 40) {
			stateTimer++;
		} else if (stateTimer == 50) {
			rightKey = 60;
			leftKey = 61;
		} else {
			leftKey = 64;
		}
		drawMessage(rightKey, leftKey, strings[70]);
	}

	private static final void drawOptions() {
		clearScreen();
		fonts[0].setPalette(0);
		int y = 150;
		for (int i = 0; i < 2; i++) {
			drawWrappedText(strings[53 + i], 55, y, 130, 256);
			// Each row shows its name at the left and its on/off state right-aligned in the same
			// 130-pixel column.
			drawWrappedText(strings[i == 0 && soundOn || i == 1 && messagesOn ? 58 : 59], 55, y, 130, 768);
			y += 11;
		}
		animations[33].draw(3, 42, toggleIndex * 11 + 150 + scrollDirection, false, false);
		drawMessage(62, 69, strings[36]);
	}

	// title bar and soft key labels; -1 leaves a label out
	private static final void drawMessage(int rightKey, int leftKey, String title) {
		// Image id 144 is loaded and bound to the UI animation when it has none.
		if (animations[33].image == null) {
			loadImage(144);
			animations[33].bindImage();
		}
		if (title != null) {
			animations[33].draw(0, 120, 35, false, false);
			clipArea(screenGraphics, 0, 0, 240, 320);
			fonts[0].setPalette(4);
			drawWrappedText(title, 0, 37, 240, 512);
		}
		if (leftKey != -1 || rightKey != -1) {
			fonts[0].setPalette(2);
			animations[33].draw(1, 120, 272, false, false);
			if (leftKey != -1) {
				clipArea(screenGraphics, 0, 0, 240, 320);
				drawWrappedText(strings[leftKey], 5, 263, 235, 256);
			}
			if (rightKey != -1) {
				clipArea(screenGraphics, 0, 0, 240, 320);
				drawWrappedText(strings[rightKey], 0, 263, 238, 768);
			}
		}
	}

	/**
	 * On the first call it fully resets the level, frees the splash and loads the map image;
	 * afterwards text redraws only on redraw frames while the current-level marker blinks for 3 of
	 * every 6 frames.
	 */
	public final void drawMap() {
		if (redraw) {
			clearScreen();
		}
		if (levelImage == null) {
			splashImage = null;
			resetLevel(true);
			try {
				levelImage = Image.createImage("/bmap" + (levelNumbers[currentLevel] - 1) + ".png");
			} catch (Exception e) {
				return;
			}
			playSound(13);
		}
		screenGraphics.drawImage(levelImage, 0, 94, Graphics.TOP | Graphics.LEFT);
		if (redraw) {
			fonts[0].setPalette(0);
			drawWrappedText(strings[100 + currentLevel], 0, 177, 240, 512);
			drawMessage(68, 64, strings[56] + "  " + levelNumbers[currentLevel]);
		}
		if (frameCount % 6 < 3) {
			animations[33].draw(5, spritePositions[currentLevel * 2], spritePositions[currentLevel * 2 + 1], false, false);
		}
		animations[33].draw(10, spritePositions[spriteIndexes[currentLevel * 2] * 2], spritePositions[spriteIndexes[currentLevel * 2] * 2 + 1], false, false);
		animations[33].draw(10, spritePositions[spriteIndexes[currentLevel * 2 + 1] * 2], spritePositions[spriteIndexes[currentLevel * 2 + 1] * 2 + 1], false, false);
	}

	// draws text wrapped to the width; '^' breaks a line. Returns the end y in the high and the right edge in the low 16 bits.
	public static final int drawWrappedText(String text, int x, int y, int width, int flags) {
		if (text == null) {
			return y;
		}
		int length = text.length();
		int lineStart = 0;
		int pos = 0;
		Graphics g = screenGraphics;
		// Flags: bit 0x100000 draws into the credits buffer, 0xf000 picks the font (0 for font 0
		// with 8-pixel lines, else font 1 with 6), and 0xf00 the alignment (512 centre, 768 right,
		// else left).
		if ((flags & 0x100000) == 1048576) {
			g = creditsGraphics;
		}
		int fontStyle = flags & 0xf000;
		int align = flags & 0xf00;
		int lineHeight = fontStyle == 0 ? 8 : 6;
		int maxWidth = 0;
		while (lineStart < length) {
			int lineWidth = 0;
			// Break candidates are the last space, whose width is left off the line, and the last
			// period, which stays on it.
			int breakPos = pos + 1;
			int breakWidth = 0;
			while (pos < length) {
				char ch = text.charAt(pos);
				if (ch == '^') {
					pos++;
					break;
				}
				byte charWidth;
				if (fontStyle == 0) {
					if (ch >= '!' && ch <= '~') {
						charWidth = tileMeta[(ch - 33 << 2) + 2];
					} else if (ch >= '\u00bf' && ch <= '\u00ff') {
						charWidth = tileMeta[(charWidthTable[ch - 191] + 30 << 2) + 2];
					} else {
						charWidth = 2;
					}
				} else if (ch >= '+' && ch <= '>') {
					charWidth = tileMetaAlt[(ch - 43 << 2) + 2];
				} else {
					charWidth = 2;
				}
				// Each glyph takes its width from byte 2 of its four-byte metric entry, plus one
				// pixel of spacing.
				if ((lineWidth += charWidth) <= width) {
					if (ch == ' ') {
						breakPos = pos;
						breakWidth = lineWidth - 2;
					} else if (ch == '.') {
						breakPos = pos;
						breakWidth = lineWidth;
					}
					lineWidth++;
					pos++;
					continue;
				}
				pos = breakPos;
				if (breakPos > 0) {
					pos++;
				}
				if (breakWidth > 0) {
					lineWidth = breakWidth;
				}
				break;
			}
			// Lines above the screen are measured but their glyphs are not drawn, so drawMessages
			// measures text by calling with y -38.
			if (y >= -lineHeight && y <= 320 + lineHeight) {
				int drawX = x;
				if (align == 768) {
					drawX += width - lineWidth;
				} else if (align == 512) {
					drawX += (width - lineWidth) / 2;
				}
				int code;
				for (int k = lineStart; k < pos && (code = text.charAt(k)) != 94; k++) {
					if (fontStyle == 0) {
						if (code < 128) {
							if (code < 33 || code > 126) {
								drawX += 3;
								continue;
							}
							code -= 33;
						} else if (code == 161) {
							code = 117;
						} else {
							if (code < 191 || code > 255) {
								drawX += 3;
								continue;
							}
							code = charWidthTable[code - 191] + 30;
						}
					} else {
						if (code < 43 || code > 62) {
							drawX += 3;
							continue;
						}
						code -= 43;
					}
					int offset = code << 2;
					if (y >= 0) {
						if (fontStyle == 0) {
							if (drawX >= 0) {
								fonts[0].drawChar(offset >> 2, drawX, y, g);
							}
							drawX += tileMeta[offset + 2] + 1;
						} else {
							if (drawX >= 0) {
								fonts[1].drawChar(offset >> 2, drawX, y, g);
							}
							drawX += tileMetaAlt[offset + 2] + 1;
						}
					}
				}
			}
			lineStart = pos;
			y += lineHeight;
			maxWidth = maxWidth < lineWidth ? lineWidth : maxWidth;
		}
		// E.g. two font-0 lines from y 100 at x 10, the widest 70, return 116 << 16 | 80.
		return y << 16 | x + maxWidth;
	}

	/**
	 * Draws the bottom HUD incrementally: each part compares its value with a shown copy and
	 * repaints only on change, redrawMode forces repaints, and transition slides everything down
	 * 12 pixels a step. It also raises the rank when the score passes its threshold and starts
	 * combo animations on the HUD sprite.
	 */
	public static final void drawHud() {
		if (currentLevel != 9 && transition < 5) {
			int offset = 0;
			if (transition > 0) {
				redrawMode = 3;
				offset = transition * 48 / 4;
			}
			clipArea(screenGraphics, 0, 0, 240, 320);
			screenGraphics.setColor(0);
			if (redrawMode >= 2) {
				redrawMode -= 2;
				screenGraphics.fillRect(0, 272, 240, 48);
				shownHealth = -1;
				fonts[0].setPalette(2);
				drawWrappedText(strings[72].substring(Player.rank * 3, Player.rank * 3 + 3) + ". " + displayName.trim(), 14, 302 + offset, 240, 256);
			}
			if (lastCounter > 0) {
				shownHealth = -1;
				lastCounter--;
			}
			// With a boss active the bar shows the boss's health instead of the player's.
			int health = Actor.activeBoss == null ? Actor.player.hp : Actor.activeBoss.hp;
			if (shownHealth != health) {
				drawHealthBar(47, 284);
				shownHealth = health;
				animations[29].draw(lastCounter > 0 ? 4 : 3, 14, 272 + offset, false, false);
				clipArea(screenGraphics, 0, 0, 240, 320);
				screenGraphics.setColor(0);
			}
			// A weapon change swaps the actor attached to the player and repaints the weapon side.
			if (hudMode != Actor.selectedWeapon) {
				redrawMode = 1;
				hudMode = Actor.selectedWeapon;
				if (hudMode == 1) {
					Actor.player.child = new Actor(16, 0);
				} else if (hudMode == 2) {
					Actor.player.child = new Actor(17, 0);
				} else {
					Actor.player.child = null;
				}
			}
			if (redrawMode == 1) {
				redrawMode = 0;
				lastBarValue = -1;
				shownGrenades = -1;
				shownScore = -1;
				if (Actor.activeBoss == null) {
					screenGraphics.fillRect(120, 272, 120, 48);
					animations[29].draw(hudMode, 120, 282 + offset, false, false);
					clipArea(screenGraphics, 0, 0, 240, 320);
					screenGraphics.setColor(0);
				}
			}
			if (shownScore != Actor.score) {
				// Promotion happens here on any score change: rank below 4 and score at least
				// rankScores[rank] * 800.
				if (Player.rank < 4 && Actor.score >= Player.rankScores[Player.rank] * 800) {
					Player.rank++;
					playSound(9);
					Player.applyStage();
				}
				shownScore = Actor.score;
				drawHudText(strings[116] + " " + Integer.toString(shownScore), 120, 302 + offset, 240, 258);
			}
			if (Actor.activeBoss != null) {
				if (lastBarValue != Actor.maxClips) {
					lastBarValue = Actor.maxClips;
					screenGraphics.fillRect(120, 272, 128, 24);
					for (int i = 0; i < lastBarValue; i++) {
						animations[29].draw(6, 120 + 5 * i, 282 + offset, false, false);
					}
				}
			} else {
				// With no clips and no rounds, 6 rounds come back every 40 HUD updates.
				if (Actor.player.clips == 0 && Actor.player.rounds <= 0) {
					idleTicks++;
					if (idleTicks >= 40) {
						idleTicks = 0;
						Actor.player.rounds = 6;
					}
				}
				// ammo and clips packed as ammo + (clips + 1) << 9
				int[] weaponValues = new int[] {Actor.player.rounds + (Actor.player.clips + 1 << 9), Actor.weapon2Ammo, Actor.weapon3Ammo};
				ammoDisplay = weaponValues[hudMode & 0xff];
				if (shownGrenades != Actor.player.grenades) {
					if (Actor.player.grenades < 0) {
						Actor.player.grenades = 0;
					}
					shownGrenades = Actor.player.grenades;
					drawHudText(Integer.toString(shownGrenades), 215, 288 + offset, 29, shownGrenades == 0 ? 1 : 261);
				}
				if (ammoDisplay != lastBarValue) {
					// E.g. 12 rounds and 3 clips pack to 12 + 4 * 512 = 2060 and show "12/3";
					// values below 512, which the other weapons give, show no clip count.
					int clips = ammoDisplay >> 9;
					drawHudText(Integer.toString(ammoDisplay & 0x1ff)
							+ (clips == 0 ? "" : "/" + Integer.toString(clips - 1)),
							151, 288 + offset, 29, ((ammoDisplay & 0x1ff) == 0 ? 1 : 5) + 256);
					lastBarValue = ammoDisplay;
					// An empty secondary weapon ends its round through the player.
					if ((ammoDisplay & 0x1ff) == 0 && hudMode != 0) {
						Actor.player.finishRound();
					}
				}
				if (Actor.player.mode == 61 && Actor.player.step < 25 && Actor.player.step % 4 >= 2) {
					screenGraphics.fillRect(118, 272 + offset, 120, 24 - offset);
				}
				// sceneObjectCount counts down a blink of the ammo field, clearing it on two of
				// every four frames.
				if (sceneObjectCount > 0) {
					if (sceneObjectCount % 4 >= 2) {
						screenGraphics.fillRect(151, 288 + offset, 29, 14);
						lastBarValue = -1;
					}
					sceneObjectCount--;
				}
			}
			if (Actor.comboLevel > 1 && Actor.shownComboLevel != Actor.comboLevel) {
				hudSprite.posX = 54272;
				hudSprite.posY = 10240;
				// Combo 16 is pulled back to 15 after its animation starts, which keeps it equal
				// to the shown level so it does not start again.
				if (Actor.shownComboLevel == 15 && Actor.comboLevel == 16) {
					hudSprite.setAction(10, 1);
					Actor.comboLevel = 15;
				} else {
					hudSprite.setAction(Actor.comboLevel / 2 - 1, 1);
					Actor.shownComboLevel = Actor.comboLevel;
					if (Actor.comboLevel == 16) {
						Actor.comboLevel = 15;
						Actor.shownComboLevel = 15;
					}
				}
				playSound(7);
			}
			if (!hudSprite.animDone) {
				hudSprite.draw(0, 0);
				// When a combo animation ends at combo 4 or 10, follow-up action 8 + combo / 6
				// plays, i.e. 8 or 9.
				if (hudSprite.animDone && Actor.comboLevel > 0 && hudSprite.mode < 8 && Actor.comboLevel % 6 == 4) {
					hudSprite.setAction(8 + Actor.comboLevel / 6, 1);
				}
			}
			screenGraphics.setColor(2190162);
			clipArea(screenGraphics, 0, 296 + offset, 240, 1);
			screenGraphics.drawLine(0, 296 + offset, 240, 296 + offset);
			// A frame around the playfield blinks on odd counts until the timer runs out.
			if (highlightTimer > 0) {
				if (highlightTimer % 2 == 1) {
					screenGraphics.setColor(highlightColor);
					clipArea(screenGraphics, 0, 0, 240, 320);
					screenGraphics.drawRect(0, 32, 239, 239);
				}
				highlightTimer--;
			}
			return;
		}
	}

	/**
	 * Clears a 9-pixel band and draws with the palette in the low byte of flags, in font 1 when
	 * bit 0x1000 is set.
	 */
	private static final void drawHudText(String text, int x, int y, int width, int flags) {
		screenGraphics.fillRect(x, y - 1, width, 9);
		if ((flags & 0x1000) != 0) {
			fonts[1].setPalette(flags & 0xff);
		} else {
			fonts[0].setPalette(flags & 0xff);
		}
		drawWrappedText(text, x, y, width, flags);
	}

	/**
	 * Boss health is scaled from 100 to 40 pixels, and a small nonzero hp that scales to 0 is
	 * shown as 1. Each filled segment stands for up to 4 points, drawn 3 pixels wide every 4, so
	 * 10 points make 3 segments; the colour changes at a quarter and at half of the maximum.
	 */
	private static final void drawHealthBar(int x, int y) {
		int offset = transition * 48 / 4;
		int maximum;
		int value;
		if (Actor.activeBoss != null) {
			maximum = 40;
			if ((value = Actor.activeBoss.hp * 40 / 100) == 0 && Actor.activeBoss.hp != 0) {
				value = 1;
			}
		} else {
			maximum = Actor.player.maxHp;
			value = Actor.player.hp;
		}
		// A running lastCounter countdown also starts the playfield highlight for as many frames.
		if (lastCounter > 0 && highlightTimer == 0) {
			highlightTimer = lastCounter;
			highlightColor = 16724497;
		}
		screenGraphics.setColor(1781280);
		clipArea(screenGraphics, x, y + offset, maximum, 6);
		screenGraphics.fillRect(x, y + offset, maximum, 6);
		if (value > 0) {
			int color;
			if (value <= maximum >> 2) {
				color = 16724497;
			} else if (value <= maximum >> 1) {
				color = 16777010;
			} else {
				color = 5755904;
			}
			screenGraphics.setColor(color);
			int segments = value / 4 + (value % 4 == 0 ? 0 : 1);
			for (int i = 0; i < segments; i++) {
				screenGraphics.fillRect(x, y + offset, 3, 6);
				x += 4;
			}
		}
	}

	/**
	 * End of media or an error closes the player and clears currentSound so any sound can play
	 * next; a stop only detaches the listener.
	 */
	public final void playerUpdate(javax.microedition.media.Player player, String event, Object data) {
		try {
			if (!event.equals(PlayerListener.END_OF_MEDIA) && !event.equals(PlayerListener.ERROR)) {
				if (event.equals(PlayerListener.STOPPED)) {
					musicPlayer.removePlayerListener(GloftBRAR.canvas);
					currentSound = -1;
				}
			} else {
				stopSound(currentSound);
				currentSound = -1;
			}
		} catch (Exception e) {
			musicPlayer.removePlayerListener(GloftBRAR.canvas);
			currentSound = -1;
		}
	}

	/**
	 * Reads fourteen clips from one packed file. The index holds cumulative end offsets and the
	 * clips lie back to back, so each size is its end minus the previous end: ends 100 and 250
	 * give sizes 100 and 150.
	 */
	private static final void loadSounds(int unused) {
		try {
			openResource("/sound.bin", 0);
			soundData = new byte[14][];
			int start = 0;
			// Reset so the first pass adds nothing to start.
			resourceSize = 0;
			for (int i = 0; i < 14; i++) {
				start += resourceSize;
				resourceSize = readShort(resourceIndex, i * 2) - start;
				soundData[i] = new byte[resourceSize];
				resourceStreamHolder.readFully(soundData[i]);
			}
			closeResource();
		} catch (Exception e) {
		}
		collectGarbage();
	}

	/**
	 * A sound starts only when its index is above currentSound, so higher indexes interrupt lower
	 * ones and calling again with the playing index does nothing, which lets screens call it every
	 * frame. A new thread starts playback; the busy wait keeps one such thread at a time and hands
	 * it the index through pendingSound.
	 */
	public static final void playSound(int sound) {
		while (soundBusy) {
			Thread.yield();
		}
		if (soundOn && sound > currentSound) {
			pendingSound = sound;
			soundBusy = true;
			new Thread() {
				public final void run() {
					int index = pendingSound;
					try {
						stopSound(currentSound);
						ByteArrayInputStream stream = new ByteArrayInputStream(soundData[index]);
						// Indexes from 6 up are MIDI, those below 6 WAV.
						musicPlayer = Manager.createPlayer(stream, index >= 6 ? "audio/midi" : "audio/x-wav");
						musicPlayer.addPlayerListener(GloftBRAR.canvas);
						stream.close();
						if (musicPlayer.getState() == javax.microedition.media.Player.UNREALIZED) {
							musicPlayer.realize();
						}
						if (musicPlayer.getState() == javax.microedition.media.Player.REALIZED) {
							musicPlayer.prefetch();
						}
						musicPlayer.start();
						currentSound = index;
						musicPlayer.addPlayerListener(GloftBRAR.canvas);
					} catch (Exception e) {
						stopSound(index);
						currentSound = -1;
					}
					soundBusy = false;
				}
			}.start();
			return;
		}
	}

	/**
	 * Stops and closes the one player for any non-negative index; -1, meaning nothing is playing,
	 * is ignored.
	 */
	public static final void stopSound(int sound) {
		if (sound >= 0 && musicPlayer != null) {
			try {
				if (musicPlayer.getState() == javax.microedition.media.Player.STARTED) {
					musicPlayer.stop();
				}
				if (musicPlayer.getState() == javax.microedition.media.Player.PREFETCHED) {
					musicPlayer.deallocate();
				}
				musicPlayer.close();
				musicPlayer.removePlayerListener(GloftBRAR.canvas);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Position comes from the live actor when spawned, else from the record's shorts at offsets 5
	 * and 7; record bytes 9 to 12 give bounds offsets in units of 2 pixels, tested against the
	 * 240-pixel view with a 48-pixel margin on each side.
	 */
	public static final boolean isOnScreen(int index) {
		int offset = sceneOffsets[index];
		int x;
		int y;
		if (objects[index] == null) {
			x = readShort(sceneData, offset + 5);
			y = readShort(sceneData, offset + 7);
		} else {
			x = objects[index].posX >> 8;
			y = objects[index].posY >> 8;
		}
		return x + (sceneData[offset + 9] << 1) <= (Actor.cameraX >> 8) + 240 + 48 && y + (sceneData[offset + 10] << 1) <= (Actor.cameraY >> 8) + 240 + 48
				&& x + (sceneData[offset + 11] << 1) >= (Actor.cameraX >> 8) - 48 && y + (sceneData[offset + 12] << 1) >= (Actor.cameraY >> 8) - 48;
	}

	/**
	 * One play frame: spawns and releases scene objects by visibility, builds the draw list with
	 * type bands, runs scripts and updates, draws the map, shadows, y-sorted actors and effects,
	 * then the HUD, letterbox, messages and, on level 9, the credits. Screen shake moves the
	 * camera only for drawing.
	 */
	public final void updateGame() {
		int layer = 1;
		int topCount = 0;
		visibleCount = 0;
		// spawn, release and collect the objects to draw
		for (int i = 0; i < objects.length; i++) {
			Actor actor = objects[i];
			if (i < sceneObjectTotal) {
				if (actor == null) {
					byte flags = sceneData[sceneOffsets[i] + 3];
					// Record flag 8 lets an object spawn; flag 4 spawns it even when off screen.
					if ((flags & 8) != 0 && ((flags & 4) != 0 || isOnScreen(i))) {
						actor = spawnObject(i);
					}
				} else if (!actor.alive || !actor.pinned && !isOnScreen(i)) {
					actor.store();
					actor.release();
					actor = null;
				}
			} else if (actor != null && !actor.alive) {
				actor.release();
				actor = null;
			}
			// At the boundary the draw-on-top actors are appended and the remaining bands start
			// here, so actors from the free slots fall in the last band.
			if (i == sceneObjectTotal) {
				for (int k = 1; k <= topCount; k++) {
					sortedObjects[visibleCount++] = sortedObjects[sceneObjectTotal + 30 - k];
				}
				while (layer < layerTypes.length) {
					layerStart[layer++] = visibleCount;
				}
			}
			if (actor != null) {
				if (i < sceneObjectTotal) {
					// Scene records are visited in index order, so a band starts at the first
					// actor whose type reaches that band's threshold.
					for (int k = layer; k < layerTypes.length - 1 && actor.type >= layerTypes[k]; k++) {
						layerStart[k] = visibleCount;
						layer = k + 1;
					}
					if (actor.type == 1 && actor.drawOnTop) {
						topCount++;
						sortedObjects[sceneObjectTotal + 30 - topCount] = actor;
						continue;
					}
				}
				sortedObjects[visibleCount++] = actor;
			}
		}
		Actor.frameFlag = false;
		if (!controlsActive && cutsceneActor != null) {
			cutsceneActor.runScript();
		}
		for (int i = 0; i < visibleCount; i++) {
			Actor actor = sortedObjects[i];
			if (actor.step > 0) {
				actor.step--;
			}
			// Scripted actors run their scripts only while controls are active and type 10 always;
			// the rest update unless paused.
			if (controlsActive && actor.scripted || actor.type == 10) {
				actor.runScript();
			} else if (actor.type == 12 && actor.state == 1) {
				shakeY = 4;
				playSound(4);
			} else if (!paused) {
				sortedObjects[i].update();
			}
		}
		if (controlsActive) {
			Actor.updateCamera(false);
		}
		boolean showPointer = false;
		// The off-screen pointer shows in alternate 4-frame blocks when the tracked object is
		// unreached and outside the camera, findInRect finds nothing in the camera rectangle,
		// controls are active and the level is not the credits.
		if ((frameCount & 4) == 0 && Actor.trackedIndex != -1 && !objects[Actor.trackedIndex].reached
				&& (objects[Actor.trackedIndex].posX > Actor.cameraMaxX || objects[Actor.trackedIndex].posY > Actor.cameraMaxY || objects[Actor.trackedIndex].posX < Actor.cameraX || objects[Actor.trackedIndex].posY < Actor.cameraY)
				&& Actor.player.findInRect(Actor.cameraX - Actor.player.posX, Actor.cameraY - Actor.player.posY, Actor.cameraMaxX - Actor.player.posX, Actor.cameraMaxY - Actor.player.posY) == null && controlsActive && currentLevel < 9) {
			showPointer = true;
		}
		int savedCameraY = Actor.cameraY;
		int savedCameraX = Actor.cameraX;
		// screen shake
		if (shakeY > 0) {
			// The offset changes side as the count falls: shake 4 moves -7 pixels, 3 +5, 2 -3, 1
			// +1; the clamp keeps the 240-pixel view (61440 in fixed point) inside the map.
			Actor.cameraY += ((shakeY << 1) - 1) * (((shakeY & 1) << 1) - 1) << 8;
			Actor.cameraY = Actor.clamp(Actor.cameraY, 0, scrollLimitY - 61440);
		}
		if (shakeX > 0) {
			Actor.cameraX += ((shakeX << 1) - 1) * (((shakeX & 1) << 1) - 1) << 8;
			Actor.cameraX = Actor.clamp(Actor.cameraX, 0, scrollLimitX - 61440);
		}
		drawBackground(Actor.cameraX >> 8, Actor.cameraY >> 8);
		if (Actor.activeBoss == null && currentLevel < 9 && (cutsceneActor == null || cutsceneActor.mode != 1)) {
			// The playfield starts 32 pixels down, hence +8192 (32 << 8) on y; the player's shadow
			// cycles frames 2 to 4.
			animations[10].draw(2 + frameCount % 3, Actor.player.posX - Actor.cameraX >> 8, Actor.player.posY - Actor.cameraY + 8192 >> 8, false, false);
		}
		for (int i = layerStart[6]; i < visibleCount; i++) {
			if (sortedObjects[i].type == 9) {
				animations[10].draw(0, sortedObjects[i].posX - Actor.cameraX >> 8, sortedObjects[i].posY + sortedObjects[i].depthOffset - Actor.cameraY + 8192 >> 8, false, false);
			}
		}
		// Sorting by y + depthOffset makes lower actors draw over higher ones; the swapTemp the
		// sort uses is cleared afterwards.
		sortObjects(0, visibleCount - 1);
		Actor.swapTemp = null;
		for (int i = 0; i < visibleCount; i++) {
			// With controls off types 0 and 13 are not drawn; a hidden player still animates on
			// odd lastCounter.
			if (!sortedObjects[i].hidden && (controlsActive || sortedObjects[i].type != 0 && sortedObjects[i].type != 13)) {
				sortedObjects[i].draw(Actor.cameraX, Actor.cameraY);
			} else if (sortedObjects[i] == Actor.player && lastCounter % 2 == 1) {
				sortedObjects[i].animate();
			}
			// Clearing the slot leaves no stale references until the next frame rebuilds the list.
			sortedObjects[i] = null;
		}
		if (cutsceneActor == Actor.player && cutsceneActor.attached != null) {
			cutsceneActor.attached.draw(Actor.cameraX, Actor.cameraY);
		}
		if (portalCoords != null && currentLevel < 7) {
			animations[24].draw(1, portalCoords[0], portalCoords[1], false, false);
			animations[24].draw(1, portalCoords[2], portalCoords[3], false, false);
		}
		if (showPointer) {
			Actor.drawTrackedPointer();
		}
		// lightning effect
		if (beamActive && Actor.random(0, 3) != 0) {
			clipArea(screenGraphics, 0, 32, 240, 240);
			screenGraphics.setColor(Actor.random(0, 2) == 0 ? 14914373 : 14656585);
			int startX = Actor.random(0, 240);
			int endX = startX + Actor.random(-3, 4);
			int startY = Actor.random(32, 272);
			int endY = Actor.random(32, 272);
			int lowY = endY >= startY ? endY : startY;
			int lowX = lowY == endY ? endX : startX;
			screenGraphics.drawLine(startX, startY, endX, endY);
			animations[11].draw(Actor.random(4, 7), lowX, lowY, false, false);
			if (!controlsActive) {
				Actor.player.lastShot = frameCount;
			}
		}
		drawHud();
		if (fading) {
			drawWipe(false);
		}
		// Game over freezes input, animates the dying actor and grows the letterbox; at 5 the
		// player's deathTimer holds it for 20 frames, and past 40, or on key code 5 or KEY_NUM5,
		// exit is requested.
		if (gameOver) {
			controlsActive = false;
			paused = true;
			if (Actor.activeBoss != null) {
				Actor.activeBoss.animate();
			} else {
				Actor.player.animate();
			}
			if ((keysPressed & 0x1010) != 0) {
				exitRequested = true;
			}
			if (transition == 5 && Actor.player.deathTimer < 20) {
				Actor.player.deathTimer++;
			} else {
				transition++;
				if (transition > 40) {
					exitRequested = true;
				}
			}
		} else if (controlsActive) {
			if (transition > 0) {
				transition--;
				redrawMode = 3;
			}
		} else if (cutsceneActor != null && cutsceneActor.mode == 1) {
			// During a cutscene the bars close to 5; a skip needs no pending skip delay and a
			// script whose byte 4 is not 9.
			if (++transition > 5) {
				transition = 5;
			}
			if ((keysPressed & 0x1010) != 0 && cutsceneActor != null && Actor.skipDelay == 0 && 9 != cutsceneActor.scriptData[4]) {
				cutsceneActor.skipRequested = true;
				heldKeys = 0;
			}
		}
		// letterbox bars
		if (transition > 0) {
			// At 5 the bars are 32 and 48 pixels tall, covering the message band and the HUD.
			int topHeight = transition * 32 / 5;
			int bottomHeight = transition * 48 / 5;
			int playerY = (Actor.player.posY >> 8) - (Actor.cameraY >> 8) + 32;
			clipArea(screenGraphics, 0, 0, 240, 320);
			screenGraphics.setColor(0);
			if (transition > 3) {
				screenGraphics.fillRect(0, 0, 240, topHeight);
				screenGraphics.fillRect(0, 320 - bottomHeight, 240, bottomHeight);
			}
			if (transition == 5 && cutsceneActor != null && Actor.skipDelay == 0 && 9 != cutsceneActor.scriptData[4] || currentLevel == 9) {
				fonts[0].setPalette(5);
				drawWrappedText(strings[143], 0, 293, 240, 512);
			}
			// The dying actor is drawn over the growing bars once they reach it.
			if (gameOver && (topHeight >= playerY - 28 || bottomHeight >= 272 - playerY)) {
				if (null != Actor.activeBoss) {
					Actor.activeBoss.draw(Actor.cameraX, Actor.cameraY);
				} else {
					Actor.player.draw(Actor.cameraX, Actor.cameraY);
				}
			}
		}
		if (cutsceneActor == null || hudDirty) {
			drawMessages();
		}
		// credits level: scroll the credits text
		if (currentLevel == 9) {
			if (stateTimer == 0) {
				clipArea(screenGraphics, 0, 272, 240, 48);
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 272, 240, 48);
			}
			playSound(6);
			// Every 150 frames the next 240-pixel page of credits is drawn into the credits
			// buffer: at stateTimer 150 the text starts at y -240. Flags 0x100000 | 512 send
			// centred text there.
			if (stateTimer++ % 150 == 0) {
				creditsGraphics.setColor(0);
				creditsGraphics.setClip(0, 0, 120, 240);
				creditsGraphics.fillRect(0, 0, 120, 240);
				creditsGraphics.setClip(0, 0, 120, 240);
				fonts[0].setPalette(0);
				drawWrappedText(strings[30], 0, -stateTimer / 150 * 240, 118, 1049088);
			}
			screenGraphics.drawImage(creditsImage, 0, 32, Graphics.TOP | Graphics.LEFT);
			// A key, or no cutscene actor remaining, opens the score table in name-entry mode.
			if ((keysPressed & 0x1010) != 0 || cutsceneActor == null) {
				if ((keysPressed & 0x1010) != 0) {
					playSound(12);
				}
				gameState = 8;
				nameEntryMode = true;
				stateTimer = 0;
			}
		}
		if (shakeY > 0) {
			shakeY--;
			Actor.cameraY = savedCameraY;
		}
		if (shakeX > 0) {
			shakeX--;
			Actor.cameraX = savedCameraX;
		}
		if ((frameCount & 0xf) == 0) {
			collectGarbage();
		}
	}

	/**
	 * Little-endian, unlike readShort, matching the palette file header.
	 */
	public static final short toShort(byte low, byte high) {
		return (short) (low & 0xff | (high & 0xff) << 8);
	}

	/**
	 * Palette file layout: three little-endian lengths (PNG head, tail, one palette), then the
	 * head, the tail, two more bytes and paletteCounts[index - 2] palettes of equal length.
	 */
	private static final void loadPaletteFile(int index) {
		try {
			DataInputStream stream = new DataInputStream(resourcePaths[index].getClass().getResourceAsStream(resourcePaths[index]));
			byte[] header = new byte[6];
			stream.readFully(header, 0, 6);
			pngHeadLength = toShort(header[0], header[1]);
			pngTailLength = toShort(header[2], header[3]);
			paletteLength = toShort(header[4], header[5]);
			paletteSource = new byte[pngHeadLength + pngTailLength + paletteLength * paletteCounts[index - 2] + 2];
			stream.readFully(paletteSource);
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// assembles a PNG from the loaded head, the chosen palette and the tail
	public static final void buildPaletteImage(int imageIndex, int palette) {
		// A negative palette builds nothing and leaves the slot as it was.
		if (palette < 0) {
			return;
		}
		byte[] source = paletteSource;
		imageBuffer = new byte[pngHeadLength + pngTailLength + paletteLength];
		System.arraycopy(source, 0, imageBuffer, 0, pngHeadLength);
		System.arraycopy(source, pngHeadLength, imageBuffer, pngHeadLength + paletteLength, pngTailLength);
		// Palette p starts after the head, the tail and two bytes, at head + tail + 2 + p *
		// paletteLength.
		System.arraycopy(source, pngHeadLength + pngTailLength + 2 + palette * paletteLength, imageBuffer, pngHeadLength, paletteLength);
		try {
			images[imageIndex] = Image.createImage(imageBuffer, 0, pngHeadLength + paletteLength + pngTailLength);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void loadFont(int index) {
		fonts[index] = new Font();
		fonts[index].load(resourcePaths[index]);
	}

	/**
	 * Unsigned big-endian 16-bit value; two such reads rebuild the four-byte scores.
	 */
	static final int readShort(byte[] data, int offset) {
		return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
	}

	/**
	 * Big-endian and truncated to 16 bits, so scores are written as high and low halves.
	 */
	static final void writeShort(byte[] data, int offset, int value) {
		data[offset + 1] = (byte) (value & 0xff);
		data[offset] = (byte) (value >> 8 & 0xff);
	}

	// opens a packed resource and positions the stream at the given entry
	static final void openResource(String path, int entry) throws Exception {
		resourceStreamHolder = new DataInputStream(path.getClass().getResourceAsStream(path));
		// Layout: an entry count, that many big-endian cumulative end offsets, then the data; e.g.
		// ends 100, 250 and 400 make entry 2 start at 250 with 150 bytes. The skip is relative to
		// the end of the index.
		resourceSize = resourceStreamHolder.readUnsignedShort();
		resourceIndex = new byte[resourceSize * 2];
		resourceStreamHolder.readFully(resourceIndex);
		int start = 0;
		if (entry > 0) {
			start = readShort(resourceIndex, (entry - 1) * 2);
		}
		resourceSize = readShort(resourceIndex, entry * 2) - start;
		resourceStreamHolder.skip(start);
	}

	static final void closeResource() throws Exception {
		resourceStreamHolder.close();
		resourceStreamHolder = null;
		resourceIndex = null;
	}

	/**
	 * Reads the first 144 texts into strings and the remaining entries into imagePaths, replacing
	 * both arrays; a failure leaves them filled as far as reading got.
	 */
	static final void loadStrings() {
		try {
			DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/string.bin"));
			int count = stream.readUnsignedShort();
			if (strings != null) {
				strings = null;
			}
			if (imagePaths != null) {
				imagePaths = null;
			}
			strings = new String[144];
			imagePaths = new String[31];
			int textCount = 144 < count ? 144 : count;
			for (int i = 0; i < textCount; i++) {
				strings[i] = stream.readUTF();
			}
			int pathCount = count - 144;
			for (int i = 0; i < pathCount; i++) {
				imagePaths[i] = stream.readUTF();
			}
			stream.close();
			// '|' in the credits is replaced by the version
			int indexOf = strings[30].indexOf("|");
			strings[30] = strings[30].substring(0, indexOf) + midlet.getAppProperty("MIDlet-Version") + strings[30].substring(indexOf + 1);
		} catch (Exception e) {
		}
	}

	/**
	 * The array is sized on the first call from the file's count. The boot call keeps only
	 * animations 29 and above and takes glyph metrics from animations 31 and 32; level loads drop
	 * the indexes the level skips.
	 */
	public static final void loadAnimations(boolean initial) {
		try {
			DataInputStream stream = new DataInputStream(midlet.getClass().getResourceAsStream("/anim.bin"));
			int count = stream.readUnsignedShort();
			if (animations == null) {
				animations = new Sprite[count];
			}
			for (int i = 0; i < count; i++) {
				if (animations[i] == null) {
					animations[i] = new Sprite();
					animations[i].load(stream);
				}
				if (i < 29 && (initial || skipAnimation != null && skipAnimation[i])) {
					animations[i].dispose();
					animations[i] = null;
				}
			}
			stream.close();
			if (initial) {
				tileMeta = animations[31].regions;
				tileMetaAlt = animations[32].regions;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Ids start at 144; an image already in its slot is returned without reloading, and a failed
	 * load returns whatever the slot holds.
	 */
	private static final Image loadImage(int id) {
		try {
			id -= 144;
			if (images[id] == null) {
				images[id] = Image.createImage(imagePaths[id]);
			}
		} catch (Exception e) {
		}
		return images[id];
	}

	// redraws the tiles entering view into the wrapping 256x256 buffer and blits it
	static final void drawBackground(int x, int y) {
		// The view spans 16 tile columns and rows (15 plus a partial one), matching the buffer's
		// 16; a jump of more than 16 tiles, or needsRefresh, redraws everything, otherwise only
		// the columns and rows that came into view.
		int left = x / 16;
		int right = left + 15;
		int top = y / 16;
		int bottom = top + 15;
		if (needsRefresh || (cellX > left ? cellX - left : left - cellX) > 16 || (cellY > top ? cellY - top : top - cellY) > 16) {
			needsRefresh = false;
			cellX = left;
			cellY = top;
			cellEndX = right;
			cellEndY = bottom;
			drawTiles(left, top, right, bottom);
		}
		if (cellX != left) {
			int from;
			int to;
			if (cellX < left) {
				from = cellEndX + 1;
				to = right;
			} else {
				from = left;
				to = cellX - 1;
			}
			drawTiles(from, top, to, bottom);
			cellX = left;
			cellEndX = right;
		}
		if (cellY != top) {
			int from;
			int to;
			if (cellY < top) {
				from = cellEndY + 1;
				to = bottom;
			} else {
				from = top;
				to = cellY - 1;
			}
			drawTiles(left, from, right, to);
			cellY = top;
			cellEndY = bottom;
		}
		// The view is cut where the buffer wraps into up to four pieces: x 200 gives srcX 200 and
		// endX 184, so 56 pixels come from the right of the buffer and 184 from its left.
		int srcX = x % 256;
		int srcY = y % 256;
		int endX = (x + 240) % 256;
		int endY = (y + 240) % 256;
		if (endX > srcX) {
			if (endY > srcY) {
				blitBuffer(srcX, srcY, 240, 240, 0, 32);
				return;
			}
			blitBuffer(srcX, srcY, 240, 240 - endY, 0, 32);
			blitBuffer(srcX, 0, 240, endY, 0, 272 - endY);
			return;
		}
		if (endY > srcY) {
			blitBuffer(srcX, srcY, 240 - endX, 240, 0, 32);
			blitBuffer(0, srcY, endX, 240, 240 - endX, 32);
			return;
		}
		blitBuffer(srcX, srcY, 240 - endX, 240 - endY, 0, 32);
		blitBuffer(srcX, 0, 240 - endX, endY, 0, 272 - endY);
		blitBuffer(0, srcY, endX, 240 - endY, 240 - endX, 32);
		blitBuffer(0, 0, endX, endY, 240 - endX, 272 - endY);
	}

	/**
	 * Buffer coordinates wrap at 256, so a map cell always lands at (col * 16 % 256, row * 16 %
	 * 256); cells outside the map are left as they were.
	 */
	private static final void drawTiles(int left, int top, int right, int bottom) {
		int bufferY = top * 16 % 256;
		for (int row = top; row <= bottom; row++) {
			int bufferX = left * 16 % 256;
			for (int col = left; col <= right; col++) {
				int offset = col >= 0 && col < mapWidth && row >= 0 && row < mapHeight ? row * mapWidth + col << 1 : -1;
				if (offset >= 0) {
					int tile = tileData[offset + 1] & 0xff;
					int tileY = tile / tilesPerRow * 16;
					int tileX = tile % tilesPerRow * 16;
					// Flag byte: 0x80 mirrors horizontally (transform 2), 0x40 vertically (1), and
					// both give 3, a half turn; 0x20 picks tilesetB; the low five bits are the
					// type read by getTileType.
					int flipH = tileData[offset] & 0x80;
					int flipV = tileData[offset] & 0x40;
					int useFirstSet = (tileData[offset] & 0x20) == 0 ? 1 : 0;
					int transform = 0;
					if (flipH != 0) {
						transform = 2;
					}
					if (flipV != 0) {
						transform |= 1;
					}
					clipArea(tileGraphics, bufferX, bufferY, 16, 16);
					tileGraphics.drawRegion(useFirstSet != 0 ? tilesetA : tilesetB, tileX, tileY, 16, 16, transform, bufferX, bufferY, Graphics.TOP | Graphics.LEFT);
				}
				bufferX += 16;
				if (bufferX >= 256) {
					bufferX -= 256;
				}
			}
			bufferY += 16;
			if (bufferY >= 256) {
				bufferY -= 256;
			}
		}
	}

	/**
	 * Clipped at y 272, the top of the HUD, and drawn so buffer point (srcX, srcY) lands on
	 * (destX, destY).
	 */
	private static final void blitBuffer(int srcX, int srcY, int width, int height, int destX, int destY) {
		clipArea(screenGraphics, destX, destY, width, destY + height <= 272 ? height : 272 - destY);
		screenGraphics.drawImage(tileImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Returns -1 outside the map.
	 */
	public static final int getTileType(int col, int row) {
		if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
			return tileData[row * mapWidth + col << 1] & 0x1f;
		}
		return -1;
	}

	/**
	 * Takes pixel coordinates; outside the map nothing passes. Without the flag types 0 to 2 pass,
	 * with it 5 and 7 pass as well.
	 */
	public static final boolean isWalkable(int x, int y, boolean vehicle) {
		if (x >= 0 && x < mapPixelWidth && y >= 0 && y < mapPixelHeight) {
			int type = tileData[(y >> 4) * mapWidth + (x >> 4) << 1] & 0x1f;
			if (vehicle) {
				if (type >= 3 && type != 5 && type != 7) {
					return false;
				}
				return true;
			}
			if (type < 3) {
				return true;
			}
			return false;
		}
		return false;
	}

	// quicksort by the bottom y of each object
	public final void sortObjects(int low, int high) {
		if (low >= high) {
			return;
		}
		int i = low - 1;
		int j = high;
		// The pivot is the last element; Actor.swapTemp serves as the swap temporary.
		int pivot = sortedObjects[high].posY + sortedObjects[high].depthOffset;
		while (true) {
			if (sortedObjects[++i].posY + sortedObjects[i].depthOffset < pivot) {
				continue;
			}
			while (sortedObjects[--j].posY + sortedObjects[j].depthOffset > pivot && i < j) {
			}
			if (i >= j) {
				Actor.swapTemp = sortedObjects[i];
				sortedObjects[i] = sortedObjects[high];
				sortedObjects[high] = Actor.swapTemp;
				if (low + 1 >= high) {
					return;
				}
				if (low < i - 1) {
					sortObjects(low, i - 1);
				}
				if (i + 1 < high) {
					sortObjects(i + 1, high);
				}
				return;
			}
			Actor.swapTemp = sortedObjects[i];
			sortedObjects[i] = sortedObjects[j];
			sortedObjects[j] = Actor.swapTemp;
		}
	}

	/**
	 * Walks the records, each led by a length byte not counting itself, noting offsets, spawning
	 * the player (type 1 with byte 14 zero) and the leader (type 0), and marking scripts used by
	 * type-14 records whose byte 2 is 1. scriptUsed is null on restarts, so no marking happens
	 * then.
	 */
	public static final void initSceneObjects() {
		sceneObjectTotal = readShort(sceneData, 0);
		objects = new Actor[sceneObjectTotal + 30];
		sortedObjects = new Actor[sceneObjectTotal + 30];
		sceneOffsets = new int[sceneObjectTotal];
		int offset = 2;
		for (int i = 0; i < sceneObjectTotal; i++) {
			byte type = sceneData[offset + 1];
			sceneOffsets[i] = offset;
			if (type == 1 && sceneData[offset + 13 + 1] == 0) {
				Actor.player = (Player) spawnObject(i);
			} else if (type == 0) {
				Actor.leader = spawnObject(i);
				Actor.leader.alive = true;
			} else if (scriptUsed != null && type == 14 && sceneData[offset + 2] == 1) {
				scriptUsed[sceneData[offset + 13 + 3]] = true;
			}
			offset += 1 + sceneData[offset];
		}
	}

	/**
	 * Returns the existing actor if the slot is filled; otherwise types 2 to 4 get a Chaser, 1 a
	 * Player and the rest an Actor, initialised from the record index.
	 */
	public static final Actor spawnObject(int index) {
		if (objects[index] != null) {
			return objects[index];
		}
		byte type = sceneData[sceneOffsets[index] + 1];
		if (type != 2 && type != 3 && type != 4) {
			if (type == 1) {
				objects[index] = new Player();
			} else {
				objects[index] = new Actor();
			}
		} else {
			objects[index] = new Chaser();
		}
		objects[index].objectIndex = index;
		objects[index].init(index);
		return objects[index];
	}

	public static final boolean message(int action, String text, int priority) {
		return message(action, text, priority, false);
	}

	// 0 queues a message, 1 drops the oldest one, 2 clears the queue
	public static final boolean message(int action, String text, int priority, boolean force) {
		boolean result;
		switch (action) {
			case 0:
				// With messages off only priority 20 and up, or forced messages, are queued.
				if (!messagesOn && 20 > priority && !force) {
					return false;
				}
				if (3 != messageCount && null != text) {
					// A text that is the same String object as the last queued is accepted without
					// queuing it again; e.g. head 2 and count 2 compare slot 0 and would write
					// slot 1.
					if (messageSlots[(messageHead + messageCount + 3 - 1) % 3] != text) {
						messageSlots[(messageHead + messageCount) % 3] = text;
						messageSlotPriority[(messageHead + messageCount) % 3] = (byte) priority;
						messageCount++;
					}
					result = true;
					break;
				}
				result = false;
				break;
			case 1:
				if (0 == messageCount) {
					result = false;
					break;
				}
				messageSlots[messageHead] = null;
				messageHead = (byte) ((messageHead + 1) % 3);
				messageCount--;
				result = true;
				break;
			case 2:
				for (int i = 0; i < 3; i++) {
					messageSlots[i] = null;
				}
				messageTimer = 0;
				messageCount = 0;
				messageHead = 0;
				dismissMessage = null;
				dismissKeys = 0;
				hudDirty = true;
				result = true;
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	/**
	 * Shows the head of the message queue. Priorities below 5, 5 to 9 and 10 to 14 use palettes 1,
	 * 0 and 3 in the 32-pixel top band, drawn when the message appears; 10 and up also pause play
	 * until it is gone. From 15 up a 38-pixel box is drawn every frame: 17 at the top with a key
	 * mask, 16 with an avatar, others centred, all but 17 with a hint line.
	 */
	public final void drawMessages() {
		if (hudDirty) {
			clipArea(screenGraphics, 0, 0, 240, 32);
			int color = screenGraphics.getColor();
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, 32);
			screenGraphics.setColor(color);
		}
		if (messageCount > 0 && cutsceneActor == null) {
			// Priority 10 and up without a key mask can be skipped with key code 5 or KEY_NUM5.
			if (0 == dismissKeys && (keysPressed & 0x1010) != 0 && messageSlotPriority[messageHead] >= 10) {
				heldKeys = 0;
				keysPressed = 0;
				messageTimer = 80;
			}
			// The head is dropped after 10 frames when another message waits, or after 80 frames.
			if (10 <= messageTimer && messageCount > 1 || 80 <= messageTimer) {
				message(1, null, 0);
				clipArea(screenGraphics, 0, 0, 240, 32);
				int color = screenGraphics.getColor();
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 240, 32);
				screenGraphics.setColor(color);
				messageTimer = 0;
				paused = false;
				controlsActive = true;
			}
			if (messageCount > 0) {
				if (messageSlotPriority[messageHead] >= 10 && messageTimer == 0) {
					controlsActive = false;
					paused = true;
				}
				int align = 512;
				int textX = 0;
				int hintY = 179 - Font.height - (Font.height >> 1);
				if (15 > messageSlotPriority[messageHead] && (0 == messageTimer || hudDirty)) {
					if (5 > messageSlotPriority[messageHead]) {
						fonts[0].setPalette(1);
					} else if (10 > messageSlotPriority[messageHead]) {
						fonts[0].setPalette(0);
					} else {
						fonts[0].setPalette(3);
					}
					clipArea(screenGraphics, 0, 0, 240, 32);
					int color = screenGraphics.getColor();
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, 240, 32);
					screenGraphics.setColor(color);
					messageText = messageSlots[messageHead];
					drawWrappedText(messageText, 0, 12, 240, 512);
					messageTimer++;
				} else if (15 <= messageSlotPriority[messageHead] && 0 == messageTimer) {
					// 16: two digit animation, three digit frame, then the text; 17: eight hex digit key mask, then the text
					if (16 == messageSlotPriority[messageHead]) {
						avatarSprite = Integer.parseInt(messageSlots[messageHead].substring(0, 2));
						avatarFrame = Integer.parseInt(messageSlots[messageHead].substring(2, 5));
						messageText = messageSlots[messageHead].substring(5);
					} else if (17 == messageSlotPriority[messageHead]) {
						dismissKeys = Integer.parseInt(messageSlots[messageHead].substring(0, 8), 16);
						dismissMessage = messageSlots[messageHead];
						messageText = dismissMessage.substring(8);
					} else {
						messageText = messageSlots[messageHead];
					}
					messageTimer++;
				} else if (15 > messageSlotPriority[messageHead]) {
					messageTimer++;
				}
				if (15 <= messageSlotPriority[messageHead]) {
					int boxY;
					int textY;
					if (17 == messageSlotPriority[messageHead]) {
						boxY = 0;
						// Centring by measurement: two lines measured from -38 end at -22, and
						// halving the negated result gives 10, the top gap inside the 38-pixel
						// box.
						textY = -drawWrappedText(messageText, 0, -38, 240, 512) >> 16 >> 1;
					} else {
						if (16 == messageSlotPriority[messageHead]) {
							textX = 38;
							align = 256;
						}
						boxY = 141;
						int textHeight = drawWrappedText(messageText, textX, -38, 240, align) >> 16;
						textY = 141 + (-drawWrappedText(strings[131], 0, textHeight, 240, align) >> 16 >> 1);
						// hintY puts the hint right under the text, since textHeight + 38 is the
						// text's height, e.g. 16 for two lines.
						hintY = textY + 38 + textHeight;
					}
					fonts[0].setPalette(5);
					clipArea(screenGraphics, 0, boxY, 240, 38);
					int color = screenGraphics.getColor();
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, boxY, 240, 38);
					screenGraphics.setColor(color);
					if (16 == messageSlotPriority[messageHead]) {
						animations[avatarSprite].draw(avatarFrame, 19, textY + 19, false, false);
						clipArea(screenGraphics, 0, boxY, 240, 38);
					}
					drawWrappedText(messageText, textX, textY, 240, align);
					if (15 <= messageSlotPriority[messageHead] && 17 != messageSlotPriority[messageHead]) {
						drawWrappedText(strings[131], textX, hintY, 240, align);
					}
				}
			}
		}
		hudDirty = false;
	}

	/**
	 * Folds negative codes to positive and gives each known key one bit: KEY_NUM1 to KEY_NUM9 take
	 * 0x100 to 0x10000 in order, codes 1 to 5 the low bits, and 6 and 7 the two highest bits.
	 * Unknown keys map to 0.
	 */
	private final int mapKey(int keyCode) {
		if (keyCode < 0) {
			keyCode = -keyCode;
		}
		switch (keyCode) {
			case 1:
				return 1;
			case 2:
				return 2;
			case 3:
				return 4;
			case 4:
				return 8;
			case 5:
				return 16;
			case 6:
				return 1048576;
			case 7:
				return 2097152;
			case KEY_POUND:
				return 524288;
			case KEY_STAR:
				return 262144;
			case KEY_NUM0:
				return 131072;
			case KEY_NUM1:
				return 256;
			case KEY_NUM2:
				return 512;
			case KEY_NUM3:
				return 1024;
			case KEY_NUM4:
				return 2048;
			case KEY_NUM5:
				return 4096;
			case KEY_NUM6:
				return 8192;
			case KEY_NUM7:
				return 16384;
			case KEY_NUM8:
				return 32768;
			case KEY_NUM9:
				return 65536;
			default:
				return 0;
		}
	}

	protected final void keyPressed(int keyCode) {
		// Number keys 2 to 9 leave lastKey 0 to 7, the index cycleNameChar uses into nameCharset;
		// events are ignored while exit is requested.
		lastKey = keyCode - KEY_NUM2;
		if (!exitRequested) {
			pressedKeys |= mapKey(keyCode);
		}
	}

	protected final void keyReleased(int keyCode) {
		lastKey = keyCode - KEY_NUM2;
		if (!exitRequested) {
			releasedKeys |= mapKey(keyCode);
		}
	}

	/**
	 * Copies the events gathered since the last frame into the frame's masks and updates the held
	 * set; a key pressed and released within one frame is in keysPressed but not left in heldKeys.
	 */
	private final void latchInput() {
		keysPressed = pressedKeys;
		releasedThisFrame = releasedKeys;
		heldKeys |= keysPressed;
		heldKeys &= ~releasedThisFrame;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	/**
	 * Notes the time so showNotify can shift timers by the hidden span.
	 */
	protected final void hideNotify() {
		paused = true;
		hideTime = System.currentTimeMillis();
	}

	/**
	 * Clears all input and forces full redraws; play goes to the pause menu with the same timeMark
	 * conversion as a manual pause, and the level-complete screen gets one more scene redraw.
	 * Timers are shifted by the hidden time so the 3-second waits and frame pacing skip it.
	 */
	protected final void showNotify() {
		if (cutsceneActor != null) {
			paused = false;
		} else {
			paused = messageCount != 0 && messageSlotPriority[messageHead] >= 10;
		}
		releasedThisFrame = 0;
		keysPressed = 0;
		heldKeys = 0;
		releasedKeys = 0;
		pressedKeys = 0;
		redraw = true;
		hudDirty = true;
		redrawMode = 3;
		if (gameState == 4) {
			gameState = 11;
			optionIndex = 0;
			Actor.timeMark = frameCount - Actor.timeMark;
		} else if (13 == gameState) {
			needsRefresh = true;
		}
		lastTimer += System.currentTimeMillis() - hideTime;
		frameStart += System.currentTimeMillis() - hideTime;
	}

	/**
	 * Opens the score store, creating and filling a default table on first use. With insert,
	 * Actor.score and playerName are placed among entries 0 to scoreSlot and saved; otherwise the
	 * table and slot are read back.
	 */
	static final void updateHighScores(boolean insert) {
		try {
			scoreStore = RecordStore.openRecordStore("/score.sav", true);
			if (scoreStore.getNumRecords() < 1) {
				// fill a new table with default entries
				char[] nameChars = new char[6];
				// Loops until the new record's id is at least 1; the table is then kept in record
				// 1.
				while (scoreStore.addRecord(null, 0, 0) < 1) {
				}
				for (int i = 0; i < 7; i++) {
					// Defaults fall in descending 2000-point bands from 20000, so entry 0 lies
					// between 18000 and 20000 and entry 6 between 6000 and 8000.
					int score = Actor.random(20000 - (i + 1) * 2000, 20000 - i * 2000);
					writeShort(scoreData, i * 10, score >> 16);
					writeShort(scoreData, i * 10 + 2, score);
					strings[135 + i].getChars(0, strings[135 + i].length(), nameChars, 0);
					for (int k = 0; k < 6; k++) {
						scoreData[i * 10 + 4 + k] = (byte) nameChars[k];
						nameChars[k] = '\0';
					}
				}
				scoreData[70] = 6;
				scoreStore.setRecord(1, scoreData, 0, scoreData.length);
			}
			if (insert) {
				int i = 0;
				// The first entry not above the score takes it; entries from there to scoreSlot -
				// 1 move down one and the entry at scoreSlot is overwritten. E.g. slot 6 and a
				// score beating entry 4 shift entries 4 and 5 to 5 and 6. If no entry up to
				// scoreSlot is lower, nothing changes.
				while (i <= scoreSlot) {
					int score = scoreData[i * 10] << 24 & 0xff000000 | scoreData[i * 10 + 1] << 16 & 0xff0000
							| scoreData[i * 10 + 2] << 8 & 0xff00 | scoreData[i * 10 + 3] & 0xff;
					if (Actor.score < score) {
						i++;
						continue;
					}
					if (i < scoreSlot) {
						int length = 10 * (scoreSlot - i);
						byte[] moved = new byte[length];
						System.arraycopy(scoreData, i * 10, moved, 0, length);
						System.arraycopy(moved, 0, scoreData, (i + 1) * 10, length);
					}
					writeShort(scoreData, i * 10, Actor.score >> 16);
					writeShort(scoreData, i * 10 + 2, Actor.score);
					for (int k = 4; k < 10; k++) {
						scoreData[i * 10 + k] = (byte) playerName[k - 4];
					}
					scoreSlot = (byte) i;
					scoreData[70] = scoreSlot;
					break;
				}
				scoreStore.setRecord(1, scoreData, 0, scoreData.length);
			} else {
				try {
					if (scoreStore.getNumRecords() > 0) {
						scoreStore.getRecord(1, scoreData, 0);
						scoreSlot = scoreData[70];
					}
				} catch (Exception e) {
				}
			}
			scoreStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * save writes level, rank, score and name to record 1. Otherwise the record is read: with
	 * nameAndLevel an empty playerName and the level are filled from it while an existing name is
	 * kept; without it, at level start, rank, score and, if unset, the display name are restored,
	 * except that a new game from menu item 0 at level 0 starts from zero.
	 */
	static final void saveProgress(boolean save, boolean nameAndLevel) {
		try {
			scoreStore = RecordStore.openRecordStore("/level.sav", true);
			if (scoreStore.getNumRecords() < 1) {
				while (scoreStore.addRecord(null, 0, 0) < 1) {
				}
			}
			if (save) {
				levelSave[0] = currentLevel;
				levelSave[1] = Player.rank;
				writeShort(levelSave, 2, Actor.score >> 16);
				writeShort(levelSave, 4, Actor.score);
				for (int i = 0; i < 6; i++) {
					levelSave[6 + i] = (byte) playerName[i];
				}
				scoreStore.setRecord(1, levelSave, 0, levelSave.length);
			} else {
				try {
					if (scoreStore.getNumRecords() > 0) {
						scoreStore.getRecord(1, levelSave, 0);
					}
				} catch (Exception e) {
				}
				if (nameAndLevel) {
					if (playerName[0] != '\0') {
						scoreStore.closeRecordStore();
						return;
					}
					for (int i = 0; i < 6; i++) {
						playerName[i] = (char) levelSave[6 + i];
					}
					if (playerName[0] == '\0') {
						scoreStore.closeRecordStore();
						return;
					}
					currentLevel = levelSave[0];
				} else {
					if (menuIndex == 0 && currentLevel == 0) {
						Player.rank = 0;
						Actor.score = 0;
					} else {
						Player.rank = levelSave[1];
						Actor.score = (readShort(levelSave, 2) << 16) + readShort(levelSave, 4);
						if (displayName == null) {
							for (int i = 0; i < 6; i++) {
								playerName[i] = (char) levelSave[6 + i];
							}
							if (playerName[0] == '\0') {
								displayName = strings[115];
							} else {
								displayName = String.valueOf(playerName);
							}
						}
					}
					// -1 marks the extra weapons as not owned, as backupState reads them.
					Actor.weapon2Ammo = -1;
					Actor.weapon3Ammo = -1;
					// Actor.player must exist here, so this branch runs only after the scene
					// objects are spawned.
					Actor.player.startScore = Actor.score;
				}
			}
			scoreStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Saves or restores the state restartLevel returns to; the credits level keeps none. The rank
	 * uses the low five bits of byte 6, and bits 0x40 and 0x20 mark the second and third weapons
	 * as owned, which come back at full ammo.
	 */
	static final void backupState(boolean save) {
		if (currentLevel == 9) {
			return;
		}
		if (save) {
			writeShort(backupData, 0, Actor.score >> 16);
			writeShort(backupData, 2, Actor.score);
			backupData[4] = (byte) Actor.trackedIndex;
			backupData[5] = Actor.selectedWeapon;
			backupData[6] = Player.rank;
			if (Actor.weapon2Ammo >= 0) {
				backupData[6] |= 0x40;
			}
			if (Actor.weapon3Ammo >= 0) {
				backupData[6] |= 0x20;
				return;
			}
		} else {
			Player.rank = (byte) (backupData[6] & 0x1f);
			Player.applyStage();
			Actor.weapon2Ammo = (backupData[6] & 0x40) == 0 ? -1 : Actor.weapon2Max;
			Actor.weapon3Ammo = (backupData[6] & 0x20) == 0 ? -1 : Actor.weapon3Max;
			Actor.player.rounds = 30;
			Actor.score = (readShort(backupData, 0) << 16) + readShort(backupData, 2);
			// -1 survives as a signed byte; other indexes are read unsigned, so up to 254 fit.
			if (backupData[4] == -1) {
				Actor.trackedIndex = -1;
			} else {
				Actor.trackedIndex = backupData[4] & 0xff;
				// The tracked object is spawned at once and pinned so updateGame does not release
				// it off screen.
				spawnObject(Actor.trackedIndex).pinned = true;
			}
			Actor.selectedWeapon = backupData[5];
		}
	}

	/**
	 * Saving first calls store on live actors and then copies the scene bytes; restoring releases
	 * the actors and copies the bytes back, leaving the arrays for initSceneObjects to refill.
	 */
	static final void snapshotScene(boolean save) {
		if (save) {
			for (int i = 0; i < sceneObjectTotal; i++) {
				if (objects[i] != null) {
					objects[i].store();
				}
			}
			if (sceneBackup == null) {
				sceneBackup = new byte[sceneData.length];
			}
			System.arraycopy(sceneData, 0, sceneBackup, 0, sceneData.length);
			return;
		}
		for (int i = 0; i < sceneObjectTotal; i++) {
			if (objects[i] != null) {
				objects[i].release();
			}
		}
		Actor.player = null;
		Actor.leader = null;
		System.arraycopy(sceneBackup, 0, sceneData, 0, sceneData.length);
	}

	/**
	 * Order matters: the scene bytes are restored before initSceneObjects rebuilds the actors and
	 * the player, and backupState needs that player and may spawn the tracked object. The level
	 * then fades back in at state 4.
	 */
	static final void restartLevel() {
		Actor.cache = null;
		Actor.swapTemp = null;
		Actor.activeBoss = null;
		cutsceneActor = null;
		snapshotScene(false);
		initSceneObjects();
		backupState(false);
		Actor.comboLevel = 0;
		Actor.shownComboLevel = 0;
		highlightTimer = 0;
		redrawMode = 3;
		controlsActive = true;
		paused = false;
		stateTimer = 120;
		fading = true;
		gameOver = false;
		beamActive = false;
		screenTimer = 0;
		Player.attacking = false;
		hudMode = -1;
		lastCounter = 0;
		Chaser.pursuitCount = 0;
		portalCoords = null;
		message(2, null, 0);
		heldKeys = 0;
		Actor.updateCamera(true);
		gameState = 4;
	}

	/**
	 * Name screen: letters after the first show in lowercase and the empty slot under the cursor
	 * blinks an underscore for 6 of every 12 frames. Key code 4 moves on once the slot is filled,
	 * KEY_STAR deletes, key code 6 accepts a non-empty name and starts a new game at level 0, key
	 * code 7 cancels, and KEY_NUM2 to KEY_NUM9 (mask 0x1fe00) type letters.
	 */
	private final void drawNameEntry() {
		clearScreen();
		drawMessage(62, '\0' != playerName[0] ? 64 : -1, strings[57]);
		screenGraphics.setColor(5325117);
		clipArea(screenGraphics, 0, 138, 240, 320);
		screenGraphics.fillRect(92, 138, 54, 12);
		for (int i = 0; i < 6; i++) {
			displayChars[i] = playerName[i];
			if (playerName[i] != '\0') {
				if (i > 0 && playerName[i] >= 'A' && playerName[i] <= 'Z') {
					displayChars[i] += 32;
				}
			} else if (i == nameCursor && stateTimer % 12 >= 6) {
				displayChars[i] = '_';
			}
		}
		stateTimer++;
		if (displayChars[nameCursor] == '_') {
			drawWrappedText(String.valueOf(displayChars), 1, 140, 240, 512);
		} else {
			drawWrappedText(String.valueOf(displayChars), 0, 140, 240, 512);
		}
		drawWrappedText(strings[119], 0, 260, 240, 512);
		if (keysPressed != 0) {
			if ((keysPressed & 8) != 0) {
				if (playerName[nameCursor] != '\0') {
					nameCursor++;
					if (nameCursor > 5) {
						nameCursor = 5;
					} else {
						nameKeysHeld = 0;
					}
					nameDirty = false;
				}
			} else if ((keysPressed & 0x40000) != 0) {
				nameKeysHeld = 0;
				if (playerName[nameCursor] == '\0' && nameCursor > 0) {
					nameCursor--;
				}
				// Deleting from an empty slot first steps back, so repeated presses erase
				// backwards.
				playerName[nameCursor] = '\0';
				nameDirty = true;
				if (nameCursor < 0) {
					nameCursor = 0;
				}
			} else if ((keysPressed & 0x100000) != 0) {
				if (playerName[0] != '\0') {
					nameCursor = 0;
					for (int i = 0; i < 6; i++) {
						// The stored name keeps the first letter upper case and lowers the rest,
						// as shown on screen.
						if (playerName[i] != '\0' && i > 0 && playerName[i] >= 'A' && playerName[i] <= 'Z') {
							playerName[i] += 32;
						}
					}
					displayName = String.valueOf(playerName);
					currentLevel = 0;
					gameState = 18;
					Player.rank = 0;
					Actor.score = 0;
					Actor.gameCounter = 0;
					saveProgress(true, false);
					nameKeysHeld = 0;
				}
			} else if ((keysPressed & 0x200000) != 0) {
				playerName = new char[6];
				gameState = 19;
				nameCursor = 0;
				nameKeysHeld = 0;
			} else if ((keysPressed & 0x1fe00) != 0) {
				cycleNameChar(6);
			}
			lastTimer = System.currentTimeMillis();
			return;
		}
		// after a second without keys the cursor moves on
		long now = System.currentTimeMillis();
		if (now - lastTimer > 1000L) {
			// Only after a letter was typed (nameDirty) and while the cursor is before the last
			// slot.
			if (nameCursor < 5 && playerName[nameCursor] != '\0' && nameDirty) {
				nameDirty = false;
				nameCursor++;
				nameKeysHeld = 0;
			}
			lastTimer = now;
		}
	}

	// multi-tap entry on the number keys
	private final void cycleNameChar(int maxLength) {
		nameDirty = true;
		// A different number key while one is in the cycle moves to the next slot and starts it at
		// the new key's first letter.
		if ((keysPressed & nameKeysHeld) == 0 && nameKeysHeld != 0) {
			if (nameCursor < maxLength - 1) {
				nameCursor++;
				playerName[nameCursor] = nameCharset[lastKey];
				nameKeysHeld = keysPressed;
			}
			return;
		}
		// Setting the char one below the first letter makes the increment land on it.
		if (nameKeysHeld == 0 && nameCharset[lastKey] != playerName[nameCursor]) {
			playerName[nameCursor] = (char) (nameCharset[lastKey] - 1);
		}
		playerName[nameCursor]++;
		// Reaching the next key's first letter wraps back: key 2 cycles A, B, C, then D wraps to
		// A.
		if (playerName[nameCursor] == nameCharset[lastKey + 1]) {
			playerName[nameCursor] = nameCharset[lastKey];
		}
		nameKeysHeld = keysPressed;
	}
}
