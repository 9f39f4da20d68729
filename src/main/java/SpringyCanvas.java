/*
 * Runs a whole tile-based platform game on one full-screen canvas. The constructor loads stored
 * scores and settings, then starts a thread that calls repaint about every 70 ms. paint dispatches
 * on gameState to draw the startup logo and splash, the menus, settings, high scores, help, name
 * entry or the running level. While a level runs, each paint calls updateGame, which moves
 * platforms, turns held-key flags into player states, steps the current animation sequence (the
 * player moves by a whole velocity only when a sequence ends), checks the cells around the player
 * for objects and scrolls the camera, and then draws the frame. Key callbacks mostly set flags,
 * counters and gameState, but level loading and record-store writes also run directly inside
 * keyPressed. Because the player position is kept in screen pixels relative to the camera, every
 * camera step shifts that position, the return point and the checkpoint together, and redraws the
 * tile back buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SpringyCanvas extends Canvas implements Runnable {
	/**
	 * Created on first use by getInstance; creating it also starts the repaint thread, so a second
	 * instance would start a second loop.
	 */
	private static SpringyCanvas instance = null;
	// frame counter, only advanced while showFps is on
	private long fpsWindowStart = 0;
	private int frameCount = 0;
	// set while any movement key is held
	private boolean actionPending = false;
	/**
	 * Used only for the "Enter your name:" prompt.
	 */
	private Font smallFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Used for nearly all text: menus, labels, the HUD, help and high scores.
	 */
	private Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_SMALL);
	// source rectangles (x, y, w, h) of the player sprite parts
	private final byte[][] spriteFrames = { { 0, 16, 16, 16 },
			{ 16, 16, 16, 16 }, { 0, 32, 16, 16 }, { 0, 0, 16, 16 },
			{ 16, 0, 16, 16 }, { 16, 32, 16, 16 }, { 48, 16, 16, 16 },
			{ 64, 16, 16, 16 }, { 48, 0, 16, 16 }, { 64, 0, 16, 16 },
			{ 80, 16, 16, 16 }, { 96, 16, 16, 16 }, { 80, 0, 16, 16 },
			{ 96, 0, 16, 16 }, { 64, 32, 16, 16 }, { 0, 80, 16, 16 },
			{ 16, 80, 16, 16 }, { 64, 80, 16, 16 }, { 80, 80, 16, 16 },
			{ 64, 48, 16, 16 }, { 80, 48, 16, 16 }, { 96, 80, 16, 16 },
			{ 0, 80, 16, 16 }, { 32, 65, 32, 25 }, { 0, 48, 7, 6 },
			{ 0, 54, 7, 6 }, { 16, 48, 12, 6 }, { 16, 54, 12, 6 },
			{ 32, 48, 12, 6 }, { 32, 54, 12, 6 }, { 48, 48, 12, 6 },
			{ 48, 54, 12, 6 }, { 96, 32, 16, 16 }, { 96, 48, 16, 16 },
			{ 96, 64, 16, 16 }, { 64, 64, 16, 16 }, { 80, 64, 16, 16 },
			{ 0, 64, 16, 16 }, { 16, 64, 16, 16 }, { 32, 32, 16, 16 },
			{ 48, 32, 16, 16 }, { 32, 0, 16, 16 }, { 32, 16, 16, 16 },
			{ 0, 48, 16, 16 }, { 16, 48, 16, 16 }, { 32, 48, 16, 16 } };
	// frame indices of the four player quarters (-1 = empty)
	private byte[] spriteState = { -1, -1, -1, -1, 0 };
	/**
	 * Pixel offsets of the four quarters in spriteState order: top-left, top-right, bottom-left,
	 * bottom-right. The player is drawn as a 32x32 block of up to four 16x16 cells from
	 * playerOffsetX/Y.
	 */
	private final byte[][] spriteOffsets = { { 0, 0 }, { 16, 0 }, { 0, 16 },
			{ 16, 16 } };
	/**
	 * Player position in screen pixels relative to the camera, not the level. The level column is
	 * cameraColumn + (playerOffsetX >> 4); rows (playerOffsetY >> 4) and +1 are the player's body,
	 * and row +2 is the floor cell that the movement and collision checks test.
	 */
	private int playerOffsetX = 0;
	private int playerOffsetY = 0;
	// HUD panel pieces
	private final byte[][] panelRects = { { 0, 0, 16, 22 }, { 32, 0, 16, 22 },
			{ 16, 0, 16, 18 }, { 49, 3, 13, 11 }, { 81, 3, 13, 11 },
			{ 65, 3, 13, 11 }, { 49, 17, 15, 13 }, { 64, 18, 15, 13 },
			{ 17, 35, 15, 13 }, { 48, 34, 15, 13 }, { 64, 34, 15, 13 },
			{ 32, 34, 15, 13 } };
	/**
	 * Source rectangles in brickImage, indexed by a tileMap value. Every tile is 16x16, and
	 * tileMap uses -1 for an empty cell, so valid tile values are 0 to 34.
	 */
	private final byte[][] tileRects = { { 0, 48, 16, 16 }, { 0, 64, 16, 16 },
			{ 16, 48, 16, 16 }, { 16, 64, 16, 16 }, { 32, 48, 16, 16 },
			{ 32, 64, 16, 16 }, { 64, 48, 16, 16 }, { 80, 48, 16, 16 },
			{ 96, 48, 16, 16 }, { 112, 48, 16, 16 }, { 96, 16, 16, 16 },
			{ 96, 0, 16, 16 }, { 96, 32, 16, 16 }, { 32, 16, 16, 16 },
			{ 32, 0, 16, 16 }, { 32, 32, 16, 16 }, { 48, 48, 16, 16 },
			{ 48, 64, 16, 16 }, { 64, 64, 16, 16 }, { 80, 64, 16, 16 },
			{ 96, 64, 16, 16 }, { 112, 64, 16, 16 }, { 80, 16, 16, 16 },
			{ 80, 0, 16, 16 }, { 80, 32, 16, 16 }, { 16, 16, 16, 16 },
			{ 16, 0, 16, 16 }, { 16, 32, 16, 16 }, { 112, 16, 16, 16 },
			{ 112, 0, 16, 16 }, { 112, 32, 16, 16 }, { 48, 16, 16, 16 },
			{ 48, 0, 16, 16 }, { 48, 32, 16, 16 }, { 0, 0, 16, 16 } };
	// object animation frames: x, y, w, h, duration, next frame
	private final byte[][] objectDefs = { { 0, 64, 16, 16, 5, 0 },
			{ 16, 64, 16, 16, 5, 1 }, { 32, 64, 16, 16, 5, 2 },
			{ 0, 80, 16, 16, 50, 3 }, { 16, 80, 16, 16, 5, 5 },
			{ 32, 80, 16, 16, 5, 3 }, { 80, 64, 16, 16, 5, 8 },
			{ 96, 64, 16, 16, 5, 9 }, { 80, 80, 16, 16, 5, 6 },
			{ 96, 80, 16, 16, 5, 7 }, { 48, 64, 16, 16, 5, 11 },
			{ 64, 64, 16, 16, 5, 10 }, { 48, 80, 16, 16, 5, 13 },
			{ 64, 80, 16, 16, 5, 12 }, { 0, 16, 16, 16, 5, 15 },
			{ 16, 16, 16, 16, 5, 14 }, { 0, 0, 16, 16, 5, 17 },
			{ 16, 0, 16, 16, 5, 16 }, { 32, 0, 16, 16, 8, 19 },
			{ 32, 16, 16, 16, 8, 19 }, { 48, 0, 32, 32, 30, 21 },
			{ 80, 0, 32, 32, 10, 20 }, { 16, 48, 16, 16, 5, 22 },
			{ 0, 32, 16, 32, 5, 22 }, { 96, 32, 16, 32, 5, 25 },
			{ 80, 32, 16, 32, 5, 24 }, { 32, 0, 16, 16, 50, 26 },
			{ 32, 32, 16, 16, 50, 27 }, { 32, 48, 16, 16, 50, 28 },
			{ 0, 16, 16, 16, 8, 30 }, { 16, 16, 16, 16, 8, 29 },
			{ 16, 32, 16, 16, 8, 32 }, { 0, 32, 16, 16, 8, 31 },
			{ 16, 48, 16, 16, 50, 33 }, { 0, 48, 16, 16, 50, 34 },
			{ 32, 16, 16, 16, 50, 35 }, { 16, 0, 16, 16, 8, 37 },
			{ 0, 0, 16, 16, 8, 36 }, { 0, 0, 1, 1, 50, 38 },
			{ 48, 32, 16, 32, 50, 39 }, { 48, 48, 16, 16, 5, 40 },
			{ 32, 32, 16, 32, 5, 40 } };
	// pre-rendered tile layer of the visible screen
	private Image backBuffer = Image.createImage(176, 208);
	/**
	 * The six sprite sheets stay null until loadGameImages runs after the splash. drawSprite
	 * returns early for a null image, so anything drawn before then simply does not appear.
	 */
	private Image springyImage;
	private Image brickImage;
	private Image miscImage;
	private Image bonusImage;
	private Image panelImage;
	private Image panImage;
	private Image logoImage;
	private Image splashImage;
	/**
	 * Level tiles as [row][column], with levelHeight + 1 rows and levelWidth columns. A value of
	 * -1 is empty and counts as open space in the movement checks; any other value indexes
	 * tileRects and counts as solid.
	 */
	private byte[][] tileMap;
	/**
	 * Same shape as tileMap; each value indexes levelObjects. -1 marks a removed object, 0 is
	 * written under moving platforms, and only values above 0 are tested in checkCollisions.
	 */
	private byte[][] objectMap;
	// moving platforms
	private int platformCounter = 0;
	/**
	 * Scratch copies of the platform record being processed in movePlatforms: its length, phase
	 * count, current phase and previous phase.
	 */
	private int platformLength = 0;
	private int platformCycle = 0;
	private int platformPhase = 0;
	private int platformLastPhase = 0;
	/**
	 * One record per platform. [0] is the length L, [1..L] are its tile values, [L+1] the phase
	 * count, [L+2] the current phase and [L+3] the previous phase. Phase p ≥ 1 stores its (row,
	 * column) pair at [L+2+2p] and [L+3+2p].
	 */
	private byte[][] platformData;
	// teleport targets
	private byte[][] teleportData;
	/**
	 * Teleport records hold [0] the teleport's levelObjects index, [1] the number of targets, [2]
	 * the next target number (1-based), then target k's column and row at [1+2k] and [2+2k].
	 * targetCount and targetIndex are scratch copies of [1] and [2].
	 */
	private int targetCount = 0;
	private int targetIndex = 0;
	/**
	 * Shared source rectangle (x, y, w, h) that every caller fills completely before each
	 * drawSprite call; it holds no state between draws.
	 */
	private int[] drawRect = { 0, 0, 0, 0 };
	// animation sequences: four frame indices and a duration per step
	private final byte[][] idleSeq = { { -1, -1, 41, -1, 5 },
			{ -1, -1, 42, -1, 5 } };
	/**
	 * In every sequence, -1 leaves a quarter empty and the fifth value is how many update ticks
	 * the step is shown; advanceSprite reads them in order.
	 */
	private final byte[][] climbRightSeq = { { -1, -1, 41, -1, 1 },
			{ 8, -1, 2, -1, 1 }, { 3, 9, 2, -1, 1 }, { 3, 9, -1, -1, 1 },
			{ -1, 9, -1, -1, 1 } };
	private final byte[][] stepRightSeq = { { -1, -1, 41, -1, 1 },
			{ -1, -1, 8, -1, 1 }, { -1, -1, 3, 9, 1 }, { -1, -1, -1, 9, 1 } };
	private final byte[][] diagRightSeq = { { 41, -1, -1, -1, 1 },
			{ 8, -1, -1, -1, 1 }, { 3, 9, -1, -1, 1 }, { 3, 4, -1, 14, 1 },
			{ -1, 4, -1, 14, 1 } };
	private final byte[][] climbLeftSeq = { { -1, -1, -1, 41, 1 },
			{ -1, 13, -1, 2, 1 }, { 12, 4, -1, 2, 1 }, { 12, 4, -1, -1, 1 },
			{ 12, -1, -1, -1, 1 } };
	private final byte[][] stepLeftSeq = { { -1, -1, -1, 41, 1 },
			{ -1, -1, -1, 13, 1 }, { -1, -1, 12, 4, 1 }, { -1, -1, 12, -1, 1 } };
	private final byte[][] diagLeftSeq = { { -1, 41, -1, -1, 1 },
			{ -1, 13, -1, -1, 1 }, { 12, 4, -1, -1, 1 }, { 3, 4, 14, -1, 1 },
			{ 3, -1, 14, -1, 1 } };
	/**
	 * The first step shows for 2 ticks and the second for 1, so one bounce lasts 4 update ticks
	 * including the tick that ends it.
	 */
	private final byte[][] bounceSeq = { { 41, -1, 2, -1, 2 },
			{ 41, -1, -1, -1, 1 } };
	private final byte[][] jumpUpSeq = { { 41, -1, 2, -1, 2 },
			{ 41, -1, -1, -1, 4 } };
	private final byte[][] fallSeq = { { 14, -1, -1, -1, 1 },
			{ 2, -1, 14, -1, 1 } };
	private final byte[][] rollStartRightSeq = { { -1, -1, 41, -1, 1 },
			{ 8, -1, 2, -1, 1 }, { 3, 9, 2, -1, 1 }, { 3, 4, 2, 7, 1 } };
	private final byte[][] rollStopLeftSeq = { { 3, 4, 2, 7, 1 }, { 3, 9, 2, -1, 1 },
			{ 8, -1, 2, -1, 1 }, { -1, -1, 41, -1, 1 } };
	private final byte[][] rollSeq = { { 3, 4, 0, 1, 1 } };
	private final byte[][] rollStartLeftSeq = { { -1, -1, -1, 41, 1 },
			{ -1, 13, -1, 2, 1 }, { 12, 4, -1, 2, 1 }, { 3, 4, 10, 2, 1 } };
	private final byte[][] rollStopRightSeq = { { 3, 4, 10, 2, 1 },
			{ 12, 4, -1, 2, 1 }, { -1, 13, -1, 2, 1 }, { -1, -1, -1, 41, 1 } };
	private final byte[][] longJumpRightSeq = { { -1, -1, 41, -1, 1 },
			{ 8, -1, 2, -1, 1 }, { 3, 16, -1, -1, 1 }, { -1, 16, -1, -1, 1 } };
	private final byte[][] longJumpRightEndSeq = { { 5, 9, -1, -1, 1 },
			{ -1, 4, -1, 14, 1 } };
	private final byte[][] longJumpLeftSeq = { { -1, -1, -1, 41, 1 },
			{ -1, 13, -1, 2, 1 }, { 15, 4, -1, -1, 1 }, { 15, -1, -1, -1, 1 } };
	private final byte[][] longJumpLeftEndSeq = { { 12, 5, -1, -1, 1 },
			{ 3, -1, 14, -1, 1 } };
	private final byte[][] dropRightSeq = { { 2, -1, 10, -1, 1 },
			{ -1, -1, 0, 9, 1 }, { -1, -1, -1, 9, 1 } };
	private final byte[][] dropLeftSeq = { { -1, 2, -1, 7, 1 },
			{ -1, -1, 12, 1, 1 }, { -1, -1, 12, -1, 1 } };
	private final byte[][] spikeSeq = { { -1, -1, 41, -1, 5 },
			{ -1, -1, 19, -1, 5 }, { -1, -1, 20, -1, 5 } };
	private final byte[][] hazardSeq = { { -1, -1, 39, -1, 30 },
			{ -1, -1, 40, -1, 30 } };
	private final byte[][] deathSeq = { { -1, -1, 32, -1, 5 },
			{ -1, -1, 33, -1, 5 }, { -1, -1, 34, -1, 5 } };
	private final byte[][] deathAltSeq = { { -1, -1, 32, -1, 5 },
			{ -1, -1, 35, -1, 5 }, { -1, -1, 36, -1, 5 } };
	private final byte[][] crushSeq = { { -1, -1, 37, 38, 10 },
			{ -1, -1, 37, 38, 10 } };
	private final byte[][] exitSeq = { { -1, -1, 17, -1, 3 },
			{ -1, -1, 18, -1, 3 }, { -1, -1, 21, -1, 3 } };
	private final byte[][] glideSeq = { { -1, -1, 41, -1, 1 } };
	private final byte[][] teleportInSeq = { { -1, -1, 43, -1, 3 },
			{ -1, -1, 44, -1, 3 }, { -1, -1, 45, -1, 5 } };
	private final byte[][] teleportOutSeq = { { -1, -1, 45, -1, 5 },
			{ -1, -1, 44, -1, 3 }, { -1, -1, 43, -1, 3 } };
	/**
	 * Step within the current sequence. Code that switches to a new state resets it to 0, and
	 * advanceSprite also reads it to pick the next sequence's first step.
	 */
	private int seqIndex = 0;
	private int seqFrame = 0;
	/**
	 * Selects the sequence and velocity in handlePlayerInput and the follow-up logic in
	 * advanceSprite. 0 moves and draws nothing, 2 is standing still, 9 is falling, and values up
	 * to 33 are used (12 is not).
	 */
	private int playerState = 0;
	/**
	 * Pixels added to the player position once, when the current sequence finishes, not on every
	 * tick. A full step therefore moves exactly one tile (16) or, for the rolling and gliding
	 * states, half a tile (8).
	 */
	private int velocityX = 0;
	private int velocityY = 0;
	/**
	 * Held-key flags: keyPressed sets them and keyReleased clears them; applyHeldKeys reads them
	 * only during play.
	 */
	private boolean jumpLeftHeld = false;
	private boolean jumpRightHeld = false;
	private boolean stepRightHeld = false;
	private boolean stepLeftHeld = false;
	private boolean jumpUpHeld = false;
	private boolean rollLeftHeld = false;
	private boolean rollRightHeld = false;
	/**
	 * Level size in tiles. levelHeight is 14 for every level in loadLevel, and levelWidth comes
	 * from the level file.
	 */
	private short levelWidth = 0;
	private short levelHeight = 0;
	/**
	 * Level cell shown at the top-left of the 11 x 13 tile window.
	 */
	private int cameraColumn = 0;
	private int cameraRow = 0;
	/**
	 * Shared clock base: getElapsedSeconds returns whole seconds since startSeconds, dividing by
	 * timeDivisor, which resetTimer sets to 1000.
	 */
	static private long startSeconds;
	static private int timeDivisor;
	private int livesLeft = 0;
	private int applesCollected = 0;
	private int applesNeeded = 0;
	/**
	 * One six-byte row per object: [0] type, [1] active (1 means it can still be hit), [2] current
	 * objectDefs frame, [3] ticks left on that frame, [4] a post-hit animation flag, [5] a
	 * type-specific value (teleport enable, floating apple height).
	 */
	private byte[][] levelObjects;
	private boolean showFps = false;
	/**
	 * Set when a type-4 object is hit. drawPlayer draws nothing while it is set, and drawObjects
	 * clears it when that object's animation reaches frame 19.
	 */
	private boolean frozen = false;
	/**
	 * Where the last move started, in the same camera-relative pixels as the player; deaths of
	 * types 5, 6, 7 and 8 put the player back here.
	 */
	private int returnX = 0;
	private int returnY = 0;
	/**
	 * Position saved by a type-100 object; the crush death in state 27 respawns here. scrollCamera
	 * shifts both pairs with the camera so they keep naming the same level cell.
	 */
	private int checkpointX = 0;
	private int checkpointY = 0;
	/**
	 * Extra bounces still owed by a launch pad (3 or 1). Each time a bounce sequence ends, the
	 * player rises 16 px and this drops by one.
	 */
	private int bounceCount = 0;
	/**
	 * Blocks all keys from the moment a level starts or resumes until paint has drawn its first
	 * game frame.
	 */
	private boolean levelStarting = false;
	/**
	 * Blocks all keys during forced animations (deaths, teleport, glide, exit); advanceSprite
	 * releases it when they finish.
	 */
	private boolean animationLock = false;
	/**
	 * Also blocks keys. It is set on entering the startup screens, the pause menu or name entry,
	 * and cleared by the next menu paint or 1.5 s into name entry.
	 */
	private boolean skipPaint = false;
	/**
	 * Seconds to subtract from the raw level clock. pauseStartSeconds marks when the current pause
	 * or clock-stop bonus began.
	 */
	public int pausedTimeTotal = 0;
	public int pauseStartSeconds = 0;
	private boolean levelOver = false;
	/**
	 * Level time shown in the HUD. It stays fixed while the clock is stopped and once the level is
	 * over, so checkScore receives the final time.
	 */
	private int elapsedSeconds;
	private boolean paused = false;
	/**
	 * Update ticks left on a clock-stop bonus; -1 when none is running.
	 */
	private int clockStopTimer = -1;
	private boolean clockStopActive = false;
	/**
	 * Screen selector for paint and keyPressed: 0 startup, 1 level select, 3 settings, 4 high
	 * scores, 5 help, 6 about, 8 logo, 9 splash, 10 main menu, 11 pause menu, 12 playing, 13 name
	 * entry.
	 */
	private int gameState;
	/**
	 * Entry 0 is blank so menuSelection values 1 to 7 index the labels directly.
	 */
	private final String[] menuLabels = { "", "New Game", "Continue",
			"Settings", "High Scores", "Help", "About", "Exit" };
	private int menuSelection = 1;
	private int currentLevel = 1;
	private final String[] levelLabels = { "", "Level 1", "Level 2", "Level 3",
			"Level 4", "Level 5", "Level 6" };
	private int levelCursor = 1;
	/**
	 * True from loadLevel until the level ends; the back key uses it to choose between the main
	 * menu (10) and the pause menu (11).
	 */
	private boolean gameActive = false;
	private String scoreMessage = "";
	/**
	 * Committed letters of the name, at most 8.
	 */
	private final StringBuffer playerNameBuffer = new StringBuffer("");
	// letters cycled by the number keys during name entry
	private static final String[] keypadLetters = { " ", "", "ABC", "DEF",
			"GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ" };
	/**
	 * Multi-tap state: the digit whose letters are being cycled and the letter offset within it;
	 * -1 means no letter is pending.
	 */
	private int pendingKeyIndex = -1;
	private int pendingLetterIndex = -1;
	/**
	 * Time of the last digit press; drawNameEntry commits the pending letter once enough time has
	 * passed since it.
	 */
	private long lastKeyTime = Long.MIN_VALUE;
	public final StringBuffer nameDisplay = new StringBuffer();
	/**
	 * Tells drawNameEntry that its next call is the first on the screen: that call only builds
	 * nameDisplay and draws no text.
	 */
	private boolean nameEntryStart = true;
	/**
	 * One record store per level, indexed by level - 1; each holds a single record with five
	 * name/time pairs.
	 */
	public static final String[] highScoreStores = { "HIGHSCORES_L1",
			"HIGHSCORES_L2", "HIGHSCORES_L3", "HIGHSCORES_L4", "HIGHSCORES_L5",
			"HIGHSCORES_L6" };
	private boolean[] scoresLoaded = new boolean[6];
	private boolean[] scoresDirty = new boolean[6];
	/**
	 * Static score tables indexed [level - 1][rank], fastest first. A time of 1000000 with an
	 * empty name marks an unused slot.
	 */
	private static String[][] highScoreNames = new String[6][5];
	private static int[][] highScoreTimes = new int[6][5];
	/**
	 * Rank of the score just inserted, used to highlight its row; -1 when there is none.
	 */
	private int newScoreRank = -1;
	private int newScoreTime = 0;
	private static String settingsStore = "SETTINGS";
	private boolean settingsLoaded = false;
	private long nameEntryStartMillis = 0;
	/**
	 * Level (1 to 6) shown on the high-score screen.
	 */
	private int highScoreLevel = 0;
	/**
	 * Row of panelRects drawn at the right of the top panel; every level sets it to 8.
	 */
	private int levelPanelIndex = 0;
	/**
	 * Last horizontal intent: -1 left, 1 right. A type-19 floor object uses it to choose the glide
	 * direction.
	 */
	private int lastDirection = 0;
	/**
	 * levelObjects index of the teleport being used, matched against teleportData[i][0].
	 */
	private int enteredTeleport = 0;
	/**
	 * drawTimedFrame runs update or draw when its counter is 0 or more, and counts up from a
	 * negative value otherwise.
	 */
	private int fastTick = 0;
	private int slowTick = 0;
	private boolean hasPlatforms = false;
	/**
	 * Recomputed on every tick by checkCollisions; true only while the player stands at the exit
	 * without enough apples.
	 */
	private boolean applesIncomplete = false;
	private boolean levelUnlocked = false;
	/**
	 * Number of level-select paints that still show the locked-level message.
	 */
	private int levelMessageTimer = 0;
	/**
	 * Set by a sideways jump against a one-tile wall; when the bounce ends, advanceSprite turns it
	 * into a climb over the wall.
	 */
	private boolean bounceLeft = false;
	private boolean bounceRight = false;
	/**
	 * Draws the player 8 px lower; set when a bounce straight up meets a tile in the upper body
	 * row.
	 */
	private boolean crouching = false;
	/**
	 * 1 for on, 0 for off; saved to and loaded from the settings store together with currentLevel.
	 */
	public static int soundOn = 1;
	private boolean settingsDirty = false;
	/**
	 * Makes the warning sound play once per visit to the exit; updateGame clears it once
	 * applesIncomplete turns false.
	 */
	private boolean appleWarningShown = false;
	/**
	 * Help page from 0 to 3.
	 */
	private int helpPage = 0;
	private final String[] helpText = { "SPRINGY is funny and",
			"interesting arcade game.", "Your hero - elastic",
			"Springy has to reach", "the end of a level with",
			"maximum quickness.", "It has also to collect all",
			"apples on each level.", "", "However it will not be",
			"so easy, for Springy will", "meet a lot of various",
			"handicaps and obstacles", "on its way. So you can",
			"train to be smart and", "keen in this game.", "", "", "Controls",
			"step to the left:", "left (4)", "step to the right:",
			"right (6)", "jump up:", "up (2)", "jump to the left:", "1",
			"jump to the right:", "3", "roll to the left / stop:", "7",
			"roll to the right / stop:", "9", "exit to menu:",
			"right softkey" };

	/**
	 * The score tables are static, so they are reset to empty slots here before the stored ones
	 * are read over them.
	 */
	public SpringyCanvas() {
		setFullScreenMode(true);

		for (int i = 0; i < 6; i++) { // init high scores arrays
			scoresLoaded[i] = false;
			scoresDirty[i] = false;
			for (int j = 0; j < 5; j++) {
				highScoreNames[i][j] = "";
				// 1000000 is larger than any real time, so any finished level ranks above an empty
				// slot in checkScore and insertScore.
				highScoreTimes[i][j] = 1000000;
			}
		}

		// Stores that do not exist yet leave the empty defaults in place; loadSettings may then
		// replace currentLevel and soundOn.
		loadHighScores();
		loadSettings();

		System.gc();

		// Starts the clock that the logo and splash timings in paint measure against.
		resetTimer();
		gameState = 0;

		// The repaint loop starts here and keeps going until the static flag Midlet.paused becomes
		// true.
		new Thread(this).start();
	}

	/**
	 * Lazily creates the single canvas. It has no synchronisation, so the first call must not race
	 * with another.
	 */
	public final static SpringyCanvas getInstance() {
		if (instance == null)
			instance = new SpringyCanvas();
		return instance;
	}

	/**
	 * Every screen is drawn from here. For gameState 12 this is also where the game advances, so
	 * the game runs only as fast as repaints arrive.
	 */
	public final void paint(Graphics g) {
		switch (gameState) {
		// First paint: load the logo and switch to the logo screen. skipPaint stays set, so keys
		// are ignored through the logo and splash until the main menu's first paint clears it.
		case 0:
			skipPaint = true;
			gameState = 8;
			loadLogo();
			return;

		case 1:
			mainMusic.play();
			drawLevelSelect(g);
			return;

		case 3:
			mainMusic.play();
			drawFrame(g); // Settings
			g.setFont(boldFont);

			// Shows the current sound setting in red for off and green for on.
			switch (soundOn) {
			case 0:
				g.setColor(0xDA1D01);
				g.drawString("Sound Off", 88, 90, Graphics.TOP
						| Graphics.HCENTER);
				break;

			case 1:
				g.setColor(0x018F1B);
				g.drawString("Sound On", 88, 90, Graphics.TOP
						| Graphics.HCENTER);
				break;
			}
			drawTopTitle("Settings", g);
			drawLeftLabel("Select", g);
			drawRightLabel("Back", g);
			return;

		case 4:
			mainMusic.play();
			drawFrame(g);
			drawHighScores(g);
			return;

		case 5:
			mainMusic.play();
			drawHelp(g);
			return;

		case 6:
			mainMusic.play();
			drawFrame(g); // About
			drawOffsetText("(c)Developer:", 0, -28, g, 0x018F1B);
			drawOffsetText("Example Studio", 0, -10, g, 0xDA1D01);
			drawOffsetText("www.studio.example", 0, 8, g, 0xDA1D01);
			drawTopTitle("About", g);
			drawRightLabel("Back", g);
			return;

		// Clears the whole 176x220 screen, then centres the 90x100 logo. The timer started in the
		// constructor, so the logo shows for seconds 0 to 2 and the splash until second 7.
		case 8:
			g.setColor(0x010101);
			g.fillRect(0, 0, 176, 220);
			drawRect[0] = 0;
			drawRect[1] = 0;
			drawRect[2] = 90;
			drawRect[3] = 100;

			if (getElapsedSeconds() < 3) { // how long the company logo is shown
				drawSprite(g, logoImage, drawRect, 88, 110, Graphics.HCENTER
						| Graphics.VCENTER);
				return;
			}
			// The logo image is released before the splash image is loaded, so the two never
			// occupy memory together.
			freeLogo();
			gameState = 9;
			loadSplash();
			return;

		case 9:
			mainMusic.play();
			drawRect[0] = 0;
			drawRect[1] = 0;
			drawRect[2] = 176;
			drawRect[3] = 220;
			if (getElapsedSeconds() < 7) { // how long the game splash is shown
				drawSprite(g, splashImage, drawRect, 0, 0, Graphics.TOP
						| Graphics.LEFT);
				return;
			}
			// Loads the game sheets and goes to the main menu on the next paint.
			loadGameImages();
			gameState = 10;
			return;

		case 10:
			mainMusic.play();
			drawMainMenu(g);
			// The first main-menu paint clears skipPaint, which lets keys through from then on.
			if (skipPaint) {
				skipPaint = false;
				return;
			}
			break;

		case 11:
			mainMusic.play();
			drawPauseMenu(g);
			if (skipPaint) {
				skipPaint = false;
				return;
			}
			break;

		case 12:
			// Update and draw for the running level; both run on every paint while fastTick and
			// slowTick stay at 0.
			drawTimedFrame(g);
			// This paint drew the first frame of a started or resumed level, so input is allowed
			// again.
			if (levelStarting) {
				// the first frame of the level is drawn, input may start
				levelStarting = false;
				return;
			}
			break;

		case 13:
			mainMusic.play();
			drawFrame(g);
			drawNameEntry(g);
			break;
		}
	}

	private final void drawTimedFrame(Graphics g) {
		// A counter at 0 or above is reset to 0 and its step runs; a negative value would skip
		// that many paints first. loadLevel sets both to 0, so both steps run on every paint.
		if (fastTick >= 0) {
			fastTick = 0;
			updateGame();
		} else {
			fastTick++;
		}

		if (slowTick >= 0) {
			slowTick = 0;
			drawGameScreen(g);
			return;
		}
		slowTick++;
	}

	/**
	 * One game tick. Platforms move first so the player is carried before new moves start; held
	 * keys then start moves, handlePlayerInput steps the animation (moving the player at a
	 * sequence's end), collisions are tested at the new position, and the camera follows last.
	 */
	private final void updateGame() {
		if (!paused) {
			if (hasPlatforms)
				movePlatforms();

			applyHeldKeys();
			handlePlayerInput();

			// applesIncomplete still holds last tick's result here, so the warning flag clears on
			// the first tick after the player leaves the exit.
			if (!applesIncomplete && appleWarningShown)
				appleWarningShown = false;
			checkCollisions();
			scrollCamera();

			if (showFps)
				updateFpsCounter();
		}
		// The bonus countdown stops while paused, so a pause does not eat into the bonus.
		if (clockStopActive && !paused)
			clockStopTimer--;
		// After 100 unpaused ticks, the stopped span is added to pausedTimeTotal. For example, a
		// pickup at second 40 that ends at second 47 adds 7, and the HUD clock carries on from
		// where it stopped.
		if (clockStopTimer == 0) {
			clockStopActive = false;
			clockStopTimer = -1;
			pausedTimeTotal += (int) getElapsedSeconds() - pauseStartSeconds;
		}
	}

	/**
	 * Draws in layers: the tile back buffer, then the player, then objects over the player, then
	 * the HUD and any message text.
	 */
	private final void drawGameScreen(Graphics gfx) {
		drawBackground(gfx);
		drawPlayer(gfx);
		drawObjects(gfx);
		drawHud(gfx);
		// livesLeft > 0 here means the exit was reached; 0 means the last life was lost.
		if (levelOver) {
			if (livesLeft > 0) {
				drawOffsetText("Congratulations!", 0, -10, gfx, 0xffffff);
				drawOffsetText("Level is over!", 0, 3, gfx, 0xffffff);
			} else {
				drawOffsetText("Game over!", 0, -10, gfx, 0xffffff);
				drawOffsetText("You failed!", 0, 3, gfx, 0xffffff);
			}
		}
		if (paused) {
			drawCenteredText("Paused", gfx, 0xffffff);
		}
		if (applesIncomplete) {
			drawOffsetText("You must gather", 0, -10, gfx, 0xffffff);
			drawOffsetText("all apples at first!", 0, 3, gfx, 0xffffff);
		}

		drawRightLabel("Menu", gfx);
	}

	/**
	 * Most keys are ignored while a level is starting, a forced animation plays, or skipPaint is
	 * set. Movement keys set their held flags on any screen, but only applyHeldKeys during play
	 * reads them.
	 */
	public final void keyPressed(int keyCode) {
		if (!levelStarting && !animationLock && !skipPaint) {
			if (gameState == 12) {
				// after the level is over only the menu key works
				if (levelOver && keyCode != -7) {
					return;
				}
				// While paused after the app was hidden, any key resumes: it adds the hidden time
				// to pausedTimeTotal (unless a clock-stop bonus already counts it) and is
				// otherwise consumed.
				if (paused) {
					// a running bonus counts the pause when it ends
					if (!clockStopActive)
						pausedTimeTotal += (int) getElapsedSeconds()
								- pauseStartSeconds;
					paused = false;
					return;
				}
			}

			if (gameState == 13) {
				// name entry editing
				switch (keyCode) {
				// -8 and -7 delete the last committed letter; a pending letter still being cycled
				// is not removed.
				case -8:
				case -7:
					if (playerNameBuffer.length() > 0) {
						playerNameBuffer.deleteCharAt(playerNameBuffer
								.length() - 1);
					}
					break;
				// -6 and -5 commit any pending letter, save the name into the table and switch to
				// the high-score screen.
				case -6:
				case -5:
					confirmName();
					break;
				default:
					break;
				}

				// Digits are ignored once 8 letters are committed. Example: 2 gives pending "A", 2
				// again gives "B", and then 3 commits "B" and starts "D". Without further presses,
				// drawNameEntry commits the pending letter after its timeout.
				if (playerNameBuffer.length() < 8 && keyCode >= KEY_NUM0
						&& keyCode <= KEY_NUM9) {
					if (pendingKeyIndex == -1) {
						// first press
						int key = keyCode - KEY_NUM0;
						int keyLength = keypadLetters[key].length();
						if (keyLength > 0) {
							pendingKeyIndex = key;
							pendingLetterIndex = 0;
							// Key 0 has only a space, so it is appended at once rather than left
							// pending.
							if (keyLength == 1) {
								commitPendingKey();
							}
						} else {
							// Key 1 has no letters; it only commits the pending letter.
							commitPendingKey();
						}
					} else {
						int key = keyCode - KEY_NUM0;
						int keyLength = keypadLetters[key].length();
						// Same key again: cycle to the next letter, wrapping from the last back to
						// the first (for key 7, "S" goes back to "P").
						if (pendingKeyIndex == keyCode - KEY_NUM0) {
							if (keyLength > 0) {
								// cycle letter
								if (pendingLetterIndex == keyLength - 1) {
									pendingLetterIndex = 0;
								} else {
									pendingLetterIndex++;
								}
							}
						} else {
							// different key: commit pending and start new
							commitPendingKey();
							// Key 1 leaves nothing pending after committing the previous letter.
							if (keyLength > 0) {
								pendingKeyIndex = key;
								pendingLetterIndex = 0;
							}
						}
					}
					// Starts the commit timeout that drawNameEntry checks.
					lastKeyTime = System.currentTimeMillis();
					return;
				}
			} else {
				switch (keyCode) {
				case -7:
					// The back key returns to the main menu when no level is active, and to the
					// pause menu otherwise, putting the cursor on the item just left.
					switch (gameState) {
					case 1:
						if (!gameActive) {
							gameState = 10;
							menuSelection = 1;
							return;
						}
						gameState = 11;
						menuSelection = 2;
						return;
					case 3:
						if (!gameActive) {
							gameState = 10;
						} else {
							gameState = 11;
						}
						menuSelection = 3;
						// A changed sound setting is saved when leaving the settings screen.
						if (settingsDirty) {
							saveSettings();
							System.gc();
							return;
						}
						break;
					case 4:
						if (!gameActive) {
							gameState = 10;
						} else {
							gameState = 11;
						}
						// Only the current level's table is saved here, and only if a new score
						// was inserted into it.
						if (scoresDirty[currentLevel - 1]) {
							saveHighScores();
							System.gc();
						}
						newScoreRank = -1;
						menuSelection = 4;
						return;
					case 5:
						if (!gameActive) {
							gameState = 10;
						} else {
							gameState = 11;
						}
						menuSelection = 5;
						return;
					case 6:
						if (!gameActive) {
							gameState = 10;
						} else {
							gameState = 11;
						}
						menuSelection = 6;
						break;
					// During play the back key opens the pause menu with "Continue" selected. The
					// pause start is recorded unless a clock-stop bonus has already recorded it,
					// and skipPaint drops keys until the menu is painted.
					case 12:
						skipPaint = true;
						if (levelOver) {
							gameState = 10;
							menuSelection = 1;
							return;
						}
						if (!clockStopActive)
							pauseStartSeconds = (int) getElapsedSeconds();
						gameState = 11;
						menuSelection = 2;
						return;
					default:
						break;
					}
					break;

				case -6:
					switch (gameState) {
					// Levels 1 and 2 are always open; level n (n ≥ 3) needs a stored score in
					// levels 1 to n-2. For example, level 4 checks levels 1 and 2 but not level 3.
					case 1:
						levelUnlocked = false;
						if (levelCursor < 3) {
							levelUnlocked = true;
						} else {
							// every earlier level except the last one must be finished
							levelUnlocked = true;
							for (int i = 0; i < levelCursor - 2; i++) {
								if (highScoreNames[i][0] == ""
										&& highScoreTimes[i][0] == 1000000) {
									levelUnlocked = false;
								}
							}
						}
						// levelStarting is set first so keys stay ignored until the level's first
						// frame. The chosen level is saved as a setting, a failed level read is
						// swallowed, and the clock restarts at 0.
						if (levelUnlocked) {
							levelStarting = true;
							SoundPlayer.stopPlaying();
							currentLevel = levelCursor;
							saveSettings();
							try {
								loadLevel();
							} catch (IOException e) {
							}
							resetTimer();
							gameState = 12;
							break;
						}
						// A locked level shows the message for 20 level-select paints.
						levelMessageTimer = 20;
						break;
					// Toggles sound between 1 and 0; the change is saved on leaving the screen.
					case 3:
						SoundPlayer.stopPlaying();
						switch (soundOn) {
						case 0:
							soundOn = 1;
							break;
						case 1:
							soundOn = 0;
							break;
						}
						settingsDirty = true;
						break;
					// Shows the next level's table, wrapping from 6 back to 1.
					case 4:
						highScoreLevel++;
						if (highScoreLevel == 7) {
							highScoreLevel = 1;
						}
						break;
					case 10:
						switch (menuSelection) {
						case 1:
							levelCursor = currentLevel;
							gameState = 1;
							break;
						// Settings are loaded again only if the startup load found no stored
						// settings.
						case 3:
							if (!settingsLoaded) {
								loadSettings();
								System.gc();
							}
							gameState = 3;
							break;
						// Opening the high-score screen shows the current level's table, reading
						// the stores first if that level has not been read yet.
						case 4:
							if (!scoresLoaded[currentLevel - 1]) {
								loadHighScores();
								System.gc();
							}
							nameEntryStart = true;
							highScoreLevel = currentLevel;
							gameState = 4;
							break;
						case 5:
							helpPage = 0;
							gameState = 5;
							break;
						case 6:
							gameState = 6;
							break;
						// Stops sound before asking the MIDlet to quit.
						case 7:
							SoundPlayer.stopPlaying();
							Midlet.getInstance().quit();
							break;
						}
						break;
					case 11:
						switch (menuSelection) {
						case 1:
							levelCursor = currentLevel;
							gameState = 1;
							break;
						// Continue: the time spent in the pause menu is added to pausedTimeTotal,
						// and keys wait for the first game frame.
						case 2:
							levelStarting = true;
							SoundPlayer.stopPlaying();
							if (!clockStopActive)
								pausedTimeTotal += (int) getElapsedSeconds()
										- pauseStartSeconds;
							gameState = 12;
							break;
						case 3:
							if (!settingsLoaded) {
								loadSettings();
								System.gc();
							}
							gameState = 3;
							break;
						case 4:
							if (!scoresLoaded[currentLevel - 1]) {
								loadHighScores();
								System.gc();
							}
							nameEntryStart = true;
							highScoreLevel = currentLevel;
							gameState = 4;
							break;
						case 5:
							helpPage = 0;
							gameState = 5;
							break;
						case 6:
							gameState = 6;
							break;
						case 7:
							SoundPlayer.stopPlaying();
							Midlet.getInstance().quit();
							break;
						}
						break;
					default:
						break;
					}
					return;

				// Same actions as the left soft key above, except that on the high-score screen
				// this key does nothing.
				case -5:
				case KEY_NUM5:
					switch (gameState) {
					case 1:
						levelUnlocked = false;
						if (levelCursor < 3) {
							levelUnlocked = true;
						} else {
							levelUnlocked = true;
							for (int i = 0; i < levelCursor - 2; i++) {
								if (highScoreNames[i][0] == ""
										&& highScoreTimes[i][0] == 1000000) {
									levelUnlocked = false;
								}
							}
						}
						if (levelUnlocked) {
							levelStarting = true;
							SoundPlayer.stopPlaying();
							currentLevel = levelCursor;
							saveSettings();
							try {
								loadLevel();
							} catch (IOException e) {
							}
							resetTimer();
							gameState = 12;
							break;
						}
						levelMessageTimer = 20;
						break;
					case 3:
						SoundPlayer.stopPlaying();
						switch (soundOn) {
						case 0:
							soundOn = 1;
							break;
						case 1:
							soundOn = 0;
							break;
						}
						settingsDirty = true;
						break;
					case 10:
						switch (menuSelection) {
						case 1:
							levelCursor = currentLevel;
							gameState = 1;
							break;
						case 3:
							if (!settingsLoaded) {
								loadSettings();
								System.gc();
							}
							gameState = 3;
							break;
						case 4:
							if (!scoresLoaded[currentLevel - 1]) {
								loadHighScores();
								System.gc();
							}
							nameEntryStart = true;
							highScoreLevel = currentLevel;
							gameState = 4;
							break;
						case 5:
							helpPage = 0;
							gameState = 5;
							break;
						case 6:
							gameState = 6;
							break;
						case 7:
							SoundPlayer.stopPlaying();
							Midlet.getInstance().quit();
							break;
						}
						break;
					case 11:
						switch (menuSelection) {
						case 1:
							levelCursor = currentLevel;
							gameState = 1;
							break;
						case 2:
							levelStarting = true;
							SoundPlayer.stopPlaying();
							if (!clockStopActive)
								pausedTimeTotal += (int) getElapsedSeconds()
										- pauseStartSeconds;
							gameState = 12;
							break;
						case 3:
							if (!settingsLoaded) {
								loadSettings();
								System.gc();
							}
							gameState = 3;
							break;
						case 4:
							if (!scoresLoaded[currentLevel - 1]) {
								loadHighScores();
								System.gc();
							}
							nameEntryStart = true;
							highScoreLevel = currentLevel;
							gameState = 4;
							break;
						case 5:
							helpPage = 0;
							gameState = 5;
							break;
						case 6:
							gameState = 6;
							break;
						case 7:
							SoundPlayer.stopPlaying();
							Midlet.getInstance().quit();
							break;
						}
						break;
					default:
						break;
					}
					return;

				// Right and left only set held flags; applyHeldKeys decides on the next tick
				// whether a move can start.
				case -4:
				case KEY_NUM6:
					stepRightHeld = true;
					actionPending = true;
					return;

				case -3:
				case KEY_NUM4:
					stepLeftHeld = true;
					actionPending = true;
					return;

				// Moves menu cursors down. The main menu jumps over item 2 ("Continue", hidden
				// there): 1 goes to 3, and 7 wraps to 1. Help stops at the last page instead of
				// wrapping.
				case -2:
				case KEY_NUM8: // cursor down
					switch (gameState) {
					case 1:
						levelCursor++;
						if (levelCursor == 7)
							levelCursor = 1;
						break;
					case 5:
						helpPage++;
						if (helpPage == 4)
							helpPage = 3;
						break;
					case 10:
						menuSelection++;
						if (menuSelection == 2)
							menuSelection = 3;
						if (menuSelection == 8)
							menuSelection = 1;
						break;
					case 11:
						menuSelection++;
						if (menuSelection == 8)
							menuSelection = 1;
						break;
					}
					return;

				// Moves cursors up, with the main menu skipping item 2 (3 goes to 1, 1 wraps to
				// 7). During play the same key means jump up.
				case -1:
				case KEY_NUM2: // cursor up
					switch (gameState) {
					case 1:
						levelCursor--;
						if (levelCursor == 0)
							levelCursor = 6;
						break;
					case 5:
						helpPage--;
						if (helpPage == -1)
							helpPage = 0;
						break;
					case 10:
						menuSelection--;
						if (menuSelection == 2)
							menuSelection = 1;
						if (menuSelection == 0)
							menuSelection = 7;
						break;
					case 11:
						menuSelection--;
						if (menuSelection == 0)
							menuSelection = 7;
						break;
					case 12:
						jumpUpHeld = true;
						actionPending = true;
						break;
					}
					return;

				case KEY_POUND:
					return;

				// Turns the frame counting in updateGame on or off; loadLevel always turns it off.
				case KEY_STAR: // toggle FPS counter
					if (!showFps) {
						showFps = true;
						return;
					}
					showFps = false;
					return;

				case KEY_NUM0:
					return;

				case KEY_NUM1:
					jumpLeftHeld = true;
					actionPending = true;
					return;

				case KEY_NUM3:
					jumpRightHeld = true;
					actionPending = true;
					return;

				case KEY_NUM7:
					rollLeftHeld = true;
					actionPending = true;
					return;

				case KEY_NUM9:
					rollRightHeld = true;
					actionPending = true;
					return;

				default:
					break;
				}
			}
			return;
		}
	}

	/**
	 * Releasing a movement key clears its flag and actionPending; the down key and other keys
	 * change nothing.
	 */
	public final void keyReleased(int keyCode) {
		switch (keyCode) {
		case -4:
		case KEY_NUM6:
			stepRightHeld = false;
			actionPending = false;
			return;
		case -3:
		case KEY_NUM4:
			stepLeftHeld = false;
			actionPending = false;
			return;
		case -2:
			return;
		case -1:
		case KEY_NUM2:
			jumpUpHeld = false;
			actionPending = false;
			return;
		case KEY_NUM1:
			jumpLeftHeld = false;
			actionPending = false;
			return;
		case KEY_NUM3:
			jumpRightHeld = false;
			actionPending = false;
			return;
		case KEY_NUM7:
			rollLeftHeld = false;
			actionPending = false;
			return;
		case KEY_NUM9:
			rollRightHeld = false;
			actionPending = false;
			break;
		}
	}

	/**
	 * Repaint roughly every 70 ms plus paint time. The loop ends for good once Midlet.paused is
	 * true.
	 */
	public final void run() {
		while (!Midlet.paused) {
			repaint();
			try {
				Thread.sleep(70);
				Thread.yield();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the resource cannot be read; drawSprite skips null images, so a missing
	 * sheet draws nothing instead of failing.
	 */
	public final Image loadImage(String fileName) {
		Image image = null;
		try {
			image = Image.createImage(fileName);
			System.gc();
			System.out.println("loaded>" + fileName + " < > "
					+ Runtime.getRuntime().freeMemory());
		} catch (IOException e) {
			e.printStackTrace();
		}

		return image;
	}

	/**
	 * Draws one rectangle of a sprite sheet by clipping to the destination box and placing the
	 * whole sheet so the wanted part falls inside it. Example: source (16,32,16,16) at (40,60)
	 * TOP|LEFT clips to (40,60,16,16) and draws the sheet at (24,28).
	 */
	public final void drawSprite(Graphics g, Image image, int[] spriteRect,
			int x, int y, int anchor) {
		if (image == null) {
			return;
		}

		// The clip is reset to the full 176x220 screen before and after, so any clip set by the
		// caller is discarded.
		g.setClip(0, 0, 176, 220);

		// The anchor offsets turn (x, y) into the box's top-left corner.
		int xmin = x + offsetX(spriteRect[2], anchor);
		int ymin = y + offsetY(spriteRect[3], anchor);

		g.clipRect(xmin, ymin, spriteRect[2], spriteRect[3]);
		if ((g.getClipWidth() | g.getClipHeight()) > 0) {
			g.drawImage(image, xmin - spriteRect[0], ymin - spriteRect[1], 0);
		}

		g.setClip(0, 0, 176, 220);
	}

	/**
	 * Example: width 90 with HCENTER gives -45; RIGHT gives -90; any other anchor gives 0.
	 */
	public final int offsetX(int w, int anchor) {
		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			return -(w >>> 1);
		}
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			return -(w);
		}
		return 0;
	}

	/**
	 * Same rule vertically: VCENTER shifts up by half the height and BOTTOM by the full height.
	 */
	public final int offsetY(int h, int anchor) {
		if ((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
			return -(h >>> 1);
		}
		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			return -(h);
		}
		return 0;
	}

	/**
	 * Counts update ticks within the current one-second window.
	 */
	private final void updateFpsCounter() {
		frameCount++;
		long now = System.currentTimeMillis();
		if (now - fpsWindowStart >= 1000) {
			fpsWindowStart = now;
			frameCount = 0;
		}
	}

	// redraws the visible tiles into the back buffer
	public final void renderTiles() {
		// Rebuilds the whole 176x208 back buffer from tileMap. It is called on level load and on
		// each camera step, while movePlatforms patches single cells directly.
		Graphics buffGrph = backBuffer.getGraphics();
		buffGrph.setColor(0xD4D4D4);
		buffGrph.fillRect(0, 0, 176, 208);

		// 13 rows by 11 columns of 16 px cells fill the 176x208 play area.
		for (int y = 0; y < 13; y++) {
			for (int x = 0; x < 11; x++) {
				byte tileIndex = tileMap[y + cameraRow][x + cameraColumn];
				// Cells whose object has type 9 or 18 are left blank here, because drawObjects
				// draws an animated image there every frame.
				if (tileIndex != -1
						&& levelObjects[objectMap[y + cameraRow][x
								+ cameraColumn]][0] != 9
						&& levelObjects[objectMap[y + cameraRow][x
								+ cameraColumn]][0] != 18) {
					drawRect[0] = tileRects[tileIndex][0];
					drawRect[1] = tileRects[tileIndex][1];
					drawRect[2] = tileRects[tileIndex][2];
					drawRect[3] = tileRects[tileIndex][3];

					drawSprite(buffGrph, brickImage, drawRect, x << 4, y << 4,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	public final void drawBackground(Graphics g) {
		drawRect[0] = 0;
		drawRect[1] = 0;
		drawRect[2] = 176;
		drawRect[3] = 208;

		drawSprite(g, backBuffer, drawRect, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws the objects of the visible cells every paint and steps their animations; an animation
	 * advances only while its cell is on screen.
	 */
	public final void drawObjects(Graphics g) {
		for (int y = 0; y < 13; y++) {
			for (int x = 0; x < 11; x++) {
				byte objectIndex = objectMap[y + cameraRow][x + cameraColumn];
				// Only indexes above 0 are objects; 0 (platform cells) and -1 (removed) are
				// skipped.
				if (objectIndex > 0) {
					if (levelObjects[objectIndex][1] == 1) {
						// A frame's counter runs down to 0, then the frame follows its objectDefs
						// "next" link and reloads that frame's duration. Example: frame 20 (30
						// ticks, next 21) gives way to frame 21 (10 ticks, next 20), a 40-paint
						// cycle.
						if (levelObjects[objectIndex][3] == 0) {
							levelObjects[objectIndex][2] = objectDefs[levelObjects[objectIndex][2]][5];
							levelObjects[objectIndex][3] = objectDefs[levelObjects[objectIndex][2]][4];
						}
						levelObjects[objectIndex][3]--;

						drawRect[0] = objectDefs[levelObjects[objectIndex][2]][0];
						drawRect[1] = objectDefs[levelObjects[objectIndex][2]][1];
						drawRect[2] = objectDefs[levelObjects[objectIndex][2]][2];
						drawRect[3] = objectDefs[levelObjects[objectIndex][2]][3];

						int offsetY;
						// Frames 23 and 41 are 32 px tall, so they are drawn one cell higher to
						// keep their bottom on the object's cell.
						if (levelObjects[objectIndex][2] != 23
								&& levelObjects[objectIndex][2] != 41) {
							offsetY = 0;
						} else {
							offsetY = -16;
						}

						// Frames 26 to 38 come from bonusImage, all others from miscImage.
						if (levelObjects[objectIndex][2] > 25
								&& levelObjects[objectIndex][2] < 39) {
							drawSprite(g, bonusImage, drawRect, x << 4, (y << 4)
									+ offsetY, Graphics.TOP | Graphics.LEFT);
						} else {
							drawSprite(g, miscImage, drawRect, x << 4, (y << 4)
									+ offsetY, Graphics.TOP | Graphics.LEFT);
						}
					} else {
						// collected apple floating up
						if (levelObjects[objectIndex][0] == 2
								&& levelObjects[objectIndex][4] == 1) {
							// A collected type-2 object rises 4 px per paint from its cell. [5]
							// starts at the marker -100, is set to row*4 on the first paint, and
							// falls by 1 each paint. For row 5 and a 16 px frame it is drawn at y
							// 80, 76, … down to -12, then [4] is cleared and it disappears.
							if (levelObjects[objectIndex][5] == -100
									|| levelObjects[objectIndex][5] << 2 > -objectDefs[levelObjects[objectIndex][2]][3]) {
								if (levelObjects[objectIndex][3] == 0) {
									levelObjects[objectIndex][2] = objectDefs[levelObjects[objectIndex][2]][5];
									levelObjects[objectIndex][3] = objectDefs[levelObjects[objectIndex][2]][4];
								}
								levelObjects[objectIndex][3]--;

								drawRect[0] = objectDefs[levelObjects[objectIndex][2]][0];
								drawRect[1] = objectDefs[levelObjects[objectIndex][2]][1];
								drawRect[2] = objectDefs[levelObjects[objectIndex][2]][2];
								drawRect[3] = objectDefs[levelObjects[objectIndex][2]][3];

								if (levelObjects[objectIndex][5] == -100) {
									levelObjects[objectIndex][5] = (byte) (y << 2);
								} else {
									levelObjects[objectIndex][5]--;
								}

								drawSprite(g, bonusImage, drawRect, x << 4,
										levelObjects[objectIndex][5] << 2,
										Graphics.TOP | Graphics.LEFT);
							} else {
								levelObjects[objectIndex][4] = 0;
							}
						}

						// A hit type-4 object plays its frames from 18 with the player frozen.
						// When it reaches frame 19 with no ticks left, the object is removed from
						// the player's lower body cell, the player is unfrozen, and the player is
						// set to standing.
						if (levelObjects[objectIndex][0] == 4
								&& levelObjects[objectIndex][4] == 1) {
							if (levelObjects[objectIndex][2] == 19
									&& levelObjects[objectIndex][3] == 0) {
								levelObjects[objectIndex][4] = 0;
								objectMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
										+ (playerOffsetX >> 4)] = -1;
								frozen = false;
								playerState = 2;
							} else {
								if (levelObjects[objectIndex][3] == 0) {
									levelObjects[objectIndex][2] = objectDefs[levelObjects[objectIndex][2]][5];
									levelObjects[objectIndex][3] = objectDefs[levelObjects[objectIndex][2]][4];
								}
								levelObjects[objectIndex][3]--;

								drawRect[0] = objectDefs[levelObjects[objectIndex][2]][0];
								drawRect[1] = objectDefs[levelObjects[objectIndex][2]][1];
								drawRect[2] = objectDefs[levelObjects[objectIndex][2]][2];
								drawRect[3] = objectDefs[levelObjects[objectIndex][2]][3];

								drawSprite(g, miscImage, drawRect, x << 4, y << 4,
										Graphics.TOP | Graphics.LEFT);

								// While on frame 19, the 32x25 player frame 23 is drawn just above
								// and to the left of the object, standing in for the hidden
								// player.
								if (levelObjects[objectIndex][2] == 19) {
									drawRect[0] = spriteFrames[23][0];
									drawRect[1] = spriteFrames[23][1];
									drawRect[2] = spriteFrames[23][2];
									drawRect[3] = spriteFrames[23][3];

									drawSprite(g, springyImage, drawRect,
											(x << 4) - 8, (y << 4) - 15,
											Graphics.TOP | Graphics.LEFT);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Before drawing, settles moves that have run into tiles, changing state and position; then
	 * draws the four quarters with a per-state offset.
	 */
	private final void drawPlayer(Graphics g) {
		int dx = 0;
		int dy = 0;

		// A frozen player skips the checks below as well as drawing.
		if (frozen) {
			return;
		}

		// A falling player whose lower body row has reached a tile is moved back up one cell and
		// set to standing.
		if (tileMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
				+ (playerOffsetX >> 4)] != -1 && playerState == 9) {
			playerOffsetY -= 16;
			playerState = 2;
			seqIndex = 0;

			spriteState[0] = idleSeq[seqIndex][0];
			spriteState[1] = idleSeq[seqIndex][1];
			spriteState[2] = idleSeq[seqIndex][2];
			spriteState[3] = idleSeq[seqIndex][3];
		} else if (playerState == 4
				&& tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
						+ (playerOffsetX >> 4) + 1] != -1
				&& tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
						+ (playerOffsetX >> 4)] != 34) {
			// A diagonal step down to the right lands early when there is floor under the cell
			// ahead, unless the floor tile under the current cell is 34: the player moves right
			// one cell and stands.
			playerOffsetX += 16;
			playerState = 2;
			seqIndex = 0;

			spriteState[0] = idleSeq[seqIndex][0];
			spriteState[1] = idleSeq[seqIndex][1];
			spriteState[2] = idleSeq[seqIndex][2];
			spriteState[3] = idleSeq[seqIndex][3];
		} else if (playerState == 7
				&& tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
						+ (playerOffsetX >> 4) - 1] != -1
				&& tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
						+ (playerOffsetX >> 4)] != 34) {
			// Mirror of the case above for the diagonal step down to the left.
			playerOffsetX -= 16;
			playerState = 2;
			seqIndex = 0;

			spriteState[0] = idleSeq[seqIndex][0];
			spriteState[1] = idleSeq[seqIndex][1];
			spriteState[2] = idleSeq[seqIndex][2];
			spriteState[3] = idleSeq[seqIndex][3];
		}

		// A straight bounce with a tile in the upper body row makes the player crouch instead of
		// stopping.
		if (playerState == 8 && !bounceLeft && !bounceRight
				&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
						+ (playerOffsetX >> 4)] != -1) {
			crouching = true;
		}

		// A sideways bounce that meets a tile in the upper body row is cancelled and the player
		// stands.
		if (playerState == 8 && (bounceLeft || bounceRight)
				&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
						+ (playerOffsetX >> 4)] != -1) {
			bounceLeft = false;
			bounceRight = false;
			playerState = 2;
			seqIndex = 0;

			spriteState[0] = idleSeq[seqIndex][0];
			spriteState[1] = idleSeq[seqIndex][1];
			spriteState[2] = idleSeq[seqIndex][2];
			spriteState[3] = idleSeq[seqIndex][3];
		}

		// A climb (state 1 or 5) that hits a tile in either body row in its first two steps falls
		// back down one cell; if it came from a sideways bounce, it lands standing instead. At
		// step 2 it skips ahead to step 3 and advances once more this tick.
		if ((playerState == 5 || playerState == 1)
				&& (tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
						+ (playerOffsetX >> 4)] != -1 || tileMap[cameraRow
						+ (playerOffsetY >> 4) + 1][cameraColumn
						+ (playerOffsetX >> 4)] != -1)) {
			if (seqIndex < 2) {
				if (!bounceLeft && !bounceRight) {
					playerOffsetY += 16;
					playerState = 9;
					seqIndex = 0;

					spriteState[0] = fallSeq[seqIndex][0];
					spriteState[1] = fallSeq[seqIndex][1];
					spriteState[2] = fallSeq[seqIndex][2];
					spriteState[3] = fallSeq[seqIndex][3];
				} else {
					bounceLeft = false;
					bounceRight = false;
					playerOffsetY += 16;
					playerState = 2;
					seqIndex = 0;

					spriteState[0] = idleSeq[seqIndex][0];
					spriteState[1] = idleSeq[seqIndex][1];
					spriteState[2] = idleSeq[seqIndex][2];
					spriteState[3] = idleSeq[seqIndex][3];
				}
			} else if (seqIndex == 2) {
				seqIndex = 3;
				handlePlayerInput();
			}
		}

		// A jump straight up whose upper body cell holds a tile ends at once with the player
		// standing.
		if (playerState == 33
				&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
						+ (playerOffsetX >> 4)] != -1) {
			playerState = 2;
			seqIndex = 0;

			spriteState[0] = idleSeq[seqIndex][0];
			spriteState[1] = idleSeq[seqIndex][1];
			spriteState[2] = idleSeq[seqIndex][2];
			spriteState[3] = idleSeq[seqIndex][3];
		}

		// The per-state offset draws the quarters one cell left for leftward moves and one cell
		// lower for downward ones; the rolling states 21 and 22 drop them only 4 px.
		switch (playerState) {
		case 4:
			dx = 0;
			dy = 16;
			break;
		case 5:
			dx = -16;
			dy = 0;
			break;
		case 6:
			dx = -16;
			dy = 0;
			break;
		case 7:
			dx = -16;
			dy = 16;
			break;
		case 9:
			dx = 0;
			dy = 16;
			break;
		case 13:
			dx = -16;
			dy = 0;
			break;
		case 17:
			dx = -16;
			dy = 0;
			break;
		case 18:
			dx = -16;
			dy = 0;
			break;
		case 19:
			dx = 0;
			dy = 16;
			break;
		case 20:
			dx = -16;
			dy = 16;
			break;
		case 21:
		case 22:
			dx = 0;
			dy = 4;
			break;
		default:
			break;
		}

		if (crouching)
			dy = dy + 8;

		// Quarters with -1 are skipped; the rest are drawn at the player position plus the quarter
		// offset plus the state offset.
		for (int s = 0; s < 4; s++) {
			byte spriteIndex = spriteState[s];
			if (spriteIndex != -1) {
				drawRect[0] = spriteFrames[spriteIndex][0];
				drawRect[1] = spriteFrames[spriteIndex][1];
				drawRect[2] = spriteFrames[spriteIndex][2];
				drawRect[3] = spriteFrames[spriteIndex][3];

				drawSprite(g, springyImage, drawRect, playerOffsetX
						+ spriteOffsets[s][0] + dx, playerOffsetY
						+ spriteOffsets[s][1] + dy, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// sets the step per state and advances its animation
	public final void handlePlayerInput() {
		// Called once per tick (and sometimes again from drawPlayer). Each state sets its
		// end-of-sequence velocity and steps its sequence; state 0 does nothing.
		switch (playerState) {
		case 0:
			return;
		case 1:
			velocityX = 16;
			velocityY = -16;
			advanceSprite(climbRightSeq);
			return;
		case 2:
			velocityX = 0;
			velocityY = 0;
			advanceSprite(idleSeq);
			return;
		case 3:
			velocityX = 16;
			velocityY = 0;
			advanceSprite(stepRightSeq);
			return;
		case 4:
			velocityX = 16;
			velocityY = 16;
			advanceSprite(diagRightSeq);
			return;
		case 5:
			velocityX = -16;
			velocityY = -16;
			advanceSprite(climbLeftSeq);
			return;
		case 6:
			velocityX = -16;
			velocityY = 0;
			advanceSprite(stepLeftSeq);
			return;
		case 7:
			velocityX = -16;
			velocityY = 16;
			advanceSprite(diagLeftSeq);
			return;
		case 8:
			velocityX = 0;
			velocityY = 0;
			advanceSprite(bounceSeq);
			return;
		case 9:
			velocityX = 0;
			velocityY = 16;
			advanceSprite(fallSeq);
			return;
		case 10:
			velocityX = 0;
			velocityY = 0;
			advanceSprite(rollStartRightSeq);
			return;
		case 11:
			velocityX = 0;
			velocityY = 0;
			advanceSprite(rollStopLeftSeq);
			return;
		case 13:
			velocityX = -16;
			velocityY = 0;
			advanceSprite(rollStartLeftSeq);
			return;
		case 14:
			velocityX = 16;
			velocityY = 0;
			advanceSprite(rollStopRightSeq);
			return;
		case 15:
			velocityX = 16;
			velocityY = 0;
			advanceSprite(longJumpRightSeq);
			return;
		case 16:
			velocityX = 16;
			velocityY = 0;
			advanceSprite(longJumpRightEndSeq);
			return;
		case 17:
			velocityX = -16;
			velocityY = 0;
			advanceSprite(longJumpLeftSeq);
			return;
		case 18:
			velocityX = -16;
			velocityY = 0;
			advanceSprite(longJumpLeftEndSeq);
			return;
		case 19:
			velocityX = 16;
			velocityY = 16;
			advanceSprite(dropRightSeq);
			return;
		case 20:
			velocityX = -16;
			velocityY = 16;
			advanceSprite(dropLeftSeq);
			return;
		case 21:
			velocityX = -8;
			velocityY = 0;
			advanceSprite(rollSeq);
			return;
		case 22:
			velocityX = 8;
			velocityY = 0;
			advanceSprite(rollSeq);
			return;
		case 23:
			velocityX = 0;
			velocityY = 0;
			advanceSprite(spikeSeq);
			return;
		case 24:
			velocityX = 0;
			velocityY = 0;
			advanceSprite(hazardSeq);
			return;
		case 25:
			velocityX = 0;
			velocityY = 0;
			advanceSprite(deathSeq);
			return;
		case 26:
			velocityX = 0;
			velocityY = 0;
			advanceSprite(deathAltSeq);
			return;
		case 27:
			velocityX = 0;
			velocityY = 0;
			advanceSprite(crushSeq);
			return;
		case 28:
			velocityX = 0;
			velocityY = 0;
			advanceSprite(exitSeq);
			return;
		case 29:
			velocityX = -8;
			velocityY = 0;
			advanceSprite(glideSeq);
			return;
		case 30:
			velocityX = 8;
			velocityY = 0;
			advanceSprite(glideSeq);
			return;
		case 31:
			velocityX = 0;
			velocityY = 0;
			advanceSprite(teleportInSeq);
			return;
		case 32:
			velocityX = 0;
			velocityY = 0;
			advanceSprite(teleportOutSeq);
			break;
		case 33:
			velocityX = 0;
			velocityY = 0;
			advanceSprite(jumpUpSeq);
			return;
		default:
			break;
		}
	}

	// steps through a sequence; at its end moves the player and picks the next state
	public final void advanceSprite(byte[][] sequence) {
		// Shows the current step for its duration, then moves on; when a step's time is used up it
		// advances and calls itself, so some step is always shown. Example: fallSeq shows step 0
		// on tick 1 and step 1 on tick 2, and on tick 3 runs past the end, so a fall moves one
		// cell every 3 ticks.
		if (seqIndex < sequence.length) {
			if (seqFrame < sequence[seqIndex][4]) {
				spriteState[0] = sequence[seqIndex][0];
				spriteState[1] = sequence[seqIndex][1];
				spriteState[2] = sequence[seqIndex][2];
				spriteState[3] = sequence[seqIndex][3];

				seqFrame++;
				return;
			}
			seqIndex++;
			seqFrame = 0;
			advanceSprite(sequence);
			return;
		}

		seqIndex = 0;
		// The whole move is applied only here, when the sequence ends.
		playerOffsetX += velocityX;
		playerOffsetY += velocityY;

		switch (playerState) {
		// Rolling right is checked only on whole cells, since the roll moves 8 px at a time. It
		// stops at the level's right edge, before a gap in the floor ahead, a tile two cells ahead
		// in either body row, a type 19/20/21 floor object ahead, or a type-17 object two cells
		// ahead in the upper row; otherwise it keeps rolling.
		case 10:
		case 22:
			if (playerOffsetX % 16 == 0
					&& (cameraColumn + (playerOffsetX >> 4) + 2 == levelWidth
							|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
									+ (playerOffsetX >> 4) + 1] == -1
							|| tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
									+ (playerOffsetX >> 4) + 2] != -1
							|| tileMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
									+ (playerOffsetX >> 4) + 2] != -1
							|| levelObjects[objectMap[cameraRow
									+ (playerOffsetY >> 4) + 2][cameraColumn
									+ (playerOffsetX >> 4) + 1]][0] == 19
							|| levelObjects[objectMap[cameraRow
									+ (playerOffsetY >> 4) + 2][cameraColumn
									+ (playerOffsetX >> 4) + 1]][0] == 20
							|| levelObjects[objectMap[cameraRow
									+ (playerOffsetY >> 4) + 2][cameraColumn
									+ (playerOffsetX >> 4) + 1]][0] == 21 || cameraRow
							+ (playerOffsetY >> 4) >= 0
							&& objectMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
									+ (playerOffsetX >> 4) + 2] != -1
							&& levelObjects[objectMap[cameraRow
									+ (playerOffsetY >> 4)][cameraColumn
									+ (playerOffsetX >> 4) + 2]][0] == 17)) {
				lastDirection = 1;
				playerState = 14;

				spriteState[0] = rollStopRightSeq[seqIndex][0];
				spriteState[1] = rollStopRightSeq[seqIndex][1];
				spriteState[2] = rollStopRightSeq[seqIndex][2];
				spriteState[3] = rollStopRightSeq[seqIndex][3];
				rollSound.play();
				return;
			}
			playerState = 22;

			spriteState[0] = rollSeq[seqIndex][0];
			spriteState[1] = rollSeq[seqIndex][1];
			spriteState[2] = rollSeq[seqIndex][2];
			spriteState[3] = rollSeq[seqIndex][3];
			return;

		// Mirror of the rolling-right checks; the object two cells to the left is tested only when
		// the level column is at least 2, so the index stays at 0 or above.
		case 13:
		case 21:
			if (playerOffsetX % 16 == 0
					&& (cameraColumn + (playerOffsetX >> 4) == 0
							|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
									+ (playerOffsetX >> 4)] == -1
							|| tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
									+ (playerOffsetX >> 4) - 1] != -1
							|| tileMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
									+ (playerOffsetX >> 4) - 1] != -1
							|| levelObjects[objectMap[cameraRow
									+ (playerOffsetY >> 4) + 2][cameraColumn
									+ (playerOffsetX >> 4)]][0] == 19
							|| levelObjects[objectMap[cameraRow
									+ (playerOffsetY >> 4) + 2][cameraColumn
									+ (playerOffsetX >> 4)]][0] == 20
							|| levelObjects[objectMap[cameraRow
									+ (playerOffsetY >> 4) + 2][cameraColumn
									+ (playerOffsetX >> 4)]][0] == 21 || cameraColumn
							+ (playerOffsetX >> 4) >= 2
							&& cameraRow + (playerOffsetY >> 4) >= 0
							&& objectMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
									+ (playerOffsetX >> 4) - 2] != -1
							&& levelObjects[objectMap[cameraRow
									+ (playerOffsetY >> 4)][cameraColumn
									+ (playerOffsetX >> 4) - 2]][0] == 17)) {
				lastDirection = -1;
				playerState = 11;

				spriteState[0] = rollStopLeftSeq[seqIndex][0];
				spriteState[1] = rollStopLeftSeq[seqIndex][1];
				spriteState[2] = rollStopLeftSeq[seqIndex][2];
				spriteState[3] = rollStopLeftSeq[seqIndex][3];
				rollSound.play();
				return;
			}
			playerState = 21;

			spriteState[0] = rollSeq[seqIndex][0];
			spriteState[1] = rollSeq[seqIndex][1];
			spriteState[2] = rollSeq[seqIndex][2];
			spriteState[3] = rollSeq[seqIndex][3];
			return;

		// A long jump chains two sequences, each moving 16 px, so the whole jump covers two cells;
		// the fall branch below steps back 32 px for the same reason.
		case 15:
			playerState = 16;

			spriteState[0] = longJumpRightEndSeq[seqIndex][0];
			spriteState[1] = longJumpRightEndSeq[seqIndex][1];
			spriteState[2] = longJumpRightEndSeq[seqIndex][2];
			spriteState[3] = longJumpRightEndSeq[seqIndex][3];
			return;

		case 17:
			playerState = 18;

			spriteState[0] = longJumpLeftEndSeq[seqIndex][0];
			spriteState[1] = longJumpLeftEndSeq[seqIndex][1];
			spriteState[2] = longJumpLeftEndSeq[seqIndex][2];
			spriteState[3] = longJumpLeftEndSeq[seqIndex][3];
			return;

		// After the death animations for floor type 8 and types 5 and 6, the player goes back to
		// the start of the last move. With no lives left the player is hidden in state 0 instead.
		case 23:
		case 25:
		case 26:
			if (levelOver) {
				playerOffsetX = returnX;
				playerOffsetY = returnY;

				playerState = 0;
				spriteState[0] = -1;
				spriteState[1] = -1;
				spriteState[2] = -1;
				spriteState[3] = -1;
				animationLock = false;
				return;
			}
			playerOffsetX = returnX;
			playerOffsetY = returnY;

			playerState = 2;

			spriteState[0] = idleSeq[seqIndex][0];
			spriteState[1] = idleSeq[seqIndex][1];
			spriteState[2] = idleSeq[seqIndex][2];
			spriteState[3] = idleSeq[seqIndex][3];
			animationLock = false;
			return;

		// The type-3 animation ends with the player standing in place, without moving back and
		// without losing a life.
		case 24:
			playerState = 2;

			spriteState[0] = idleSeq[seqIndex][0];
			spriteState[1] = idleSeq[seqIndex][1];
			spriteState[2] = idleSeq[seqIndex][2];
			spriteState[3] = idleSeq[seqIndex][3];
			animationLock = false;
			return;

		// The crush death respawns at the saved checkpoint rather than the move's start.
		case 27:
			if (levelOver) {
				playerOffsetX = checkpointX;
				playerOffsetY = checkpointY;

				playerState = 0;
				spriteState[0] = -1;
				spriteState[1] = -1;
				spriteState[2] = -1;
				spriteState[3] = -1;
				animationLock = false;
				return;
			}
			playerOffsetX = checkpointX;
			playerOffsetY = checkpointY;

			playerState = 2;

			spriteState[0] = idleSeq[seqIndex][0];
			spriteState[1] = idleSeq[seqIndex][1];
			spriteState[2] = idleSeq[seqIndex][2];
			spriteState[3] = idleSeq[seqIndex][3];
			animationLock = false;
			return;

		// When the exit animation ends, the player is hidden and the final time goes to
		// checkScore, which opens name entry for a top-five time or leaves the game screen
		// showing.
		case 28:
			playerState = 0;
			spriteState[0] = -1;
			spriteState[1] = -1;
			spriteState[2] = -1;
			spriteState[3] = -1;
			animationLock = false;
			checkScore(elapsedSeconds);
			return;

		// A glide left continues cell by cell while the floor cell under the player holds a type
		// 19 or 20 object; otherwise the player stands and keys are released.
		case 29:
			if (playerOffsetX % 16 == 0
					&& (objectMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
							+ (playerOffsetX >> 4)] == 0
							|| objectMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
									+ (playerOffsetX >> 4)] == -1 || levelObjects[objectMap[cameraRow
							+ (playerOffsetY >> 4) + 2][cameraColumn
							+ (playerOffsetX >> 4)]][0] != 19
							&& levelObjects[objectMap[cameraRow
									+ (playerOffsetY >> 4) + 2][cameraColumn
									+ (playerOffsetX >> 4)]][0] != 20)) {
				playerState = 2;

				spriteState[0] = idleSeq[seqIndex][0];
				spriteState[1] = idleSeq[seqIndex][1];
				spriteState[2] = idleSeq[seqIndex][2];
				spriteState[3] = idleSeq[seqIndex][3];
				animationLock = false;
				return;
			}
			playerState = 29;

			spriteState[0] = glideSeq[seqIndex][0];
			spriteState[1] = glideSeq[seqIndex][1];
			spriteState[2] = glideSeq[seqIndex][2];
			spriteState[3] = glideSeq[seqIndex][3];
			return;

		// Same for a glide right, which continues over type 19 or 21.
		case 30:
			if (playerOffsetX % 16 == 0
					&& (objectMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
							+ (playerOffsetX >> 4)] == 0
							|| objectMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
									+ (playerOffsetX >> 4)] == -1 || levelObjects[objectMap[cameraRow
							+ (playerOffsetY >> 4) + 2][cameraColumn
							+ (playerOffsetX >> 4)]][0] != 19
							&& levelObjects[objectMap[cameraRow
									+ (playerOffsetY >> 4) + 2][cameraColumn
									+ (playerOffsetX >> 4)]][0] != 21)) {
				playerState = 2;

				spriteState[0] = idleSeq[seqIndex][0];
				spriteState[1] = idleSeq[seqIndex][1];
				spriteState[2] = idleSeq[seqIndex][2];
				spriteState[3] = idleSeq[seqIndex][3];
				animationLock = false;
				return;
			}
			playerState = 30;

			spriteState[0] = glideSeq[seqIndex][0];
			spriteState[1] = glideSeq[seqIndex][1];
			spriteState[2] = glideSeq[seqIndex][2];
			spriteState[3] = glideSeq[seqIndex][3];
			return;

		case 31:
			// move to the next target of the entered teleport
			for (int i = 0; i < teleportData.length; i++) {
				// Moves the player to the teleport's next target, converted from level cells to
				// camera-relative pixels, then advances the stored target number, wrapping after
				// the last. Example: 2 targets with next = 2 reads [5] and [6], then stores 3 > 2
				// as 1.
				if (teleportData[i][0] == enteredTeleport) {
					targetCount = teleportData[i][1];
					targetIndex = teleportData[i][2];

					playerOffsetX = (teleportData[i][1 + (targetIndex << 1)] - cameraColumn) << 4;
					playerOffsetY = (teleportData[i][2 + (targetIndex << 1)] - cameraRow) << 4;

					targetIndex++;

					if (targetIndex > targetCount)
						targetIndex = 1;

					teleportData[i][2] = (byte) targetIndex;
				}
			}

			// Re-activates every type-14 object whose [5] is 1, including the one made inactive on
			// entry, so it can be used again.
			for (int i = 0; i < levelObjects.length; i++) {
				if (levelObjects[i][0] == 14 && levelObjects[i][5] == 1) {
					levelObjects[i][1] = 1;
				}
			}

			playerState = 32;
			seqIndex = 0;

			spriteState[0] = teleportOutSeq[seqIndex][0];
			spriteState[1] = teleportOutSeq[seqIndex][1];
			spriteState[2] = teleportOutSeq[seqIndex][2];
			spriteState[3] = teleportOutSeq[seqIndex][3];
			return;

		// Ends ordinary moves. It releases the input lock and turns pending sideways bounces into
		// climbs. Owed bounces raise the player again. If none apply, the player stands if there
		// is floor below and falls otherwise.
		default:
			if (animationLock) {
				animationLock = false;
			}

			// A climb that came from a sideways bounce has finished, so the bounce flag is
			// dropped.
			if (playerState == 5 && bounceLeft) {
				bounceLeft = false;
			}

			if (playerState == 1 && bounceRight) {
				bounceRight = false;
			}

			// The bounce against a wall ends by rising a cell and climbing over it; the start
			// point is saved in case the climb fails.
			if (bounceLeft) {
				returnX = playerOffsetX;
				returnY = playerOffsetY;

				playerOffsetY -= 16;
				playerState = 5;
				seqIndex = 0;

				spriteState[0] = climbLeftSeq[seqIndex][0];
				spriteState[1] = climbLeftSeq[seqIndex][1];
				spriteState[2] = climbLeftSeq[seqIndex][2];
				spriteState[3] = climbLeftSeq[seqIndex][3];
				return;
			}
			if (bounceRight) {
				returnX = playerOffsetX;
				returnY = playerOffsetY;

				playerOffsetY -= 16;
				playerState = 1;
				seqIndex = 0;

				spriteState[0] = climbRightSeq[seqIndex][0];
				spriteState[1] = climbRightSeq[seqIndex][1];
				spriteState[2] = climbRightSeq[seqIndex][2];
				spriteState[3] = climbRightSeq[seqIndex][3];
				return;
			}
			// Each owed bounce lifts the player 16 px, so a type-9 pad (3 bounces) raises it 48 px
			// before the fall.
			if (bounceCount > 0) {
				playerOffsetY -= 16;
				playerState = 8;

				spriteState[0] = bounceSeq[seqIndex][0];
				spriteState[1] = bounceSeq[seqIndex][1];
				spriteState[2] = bounceSeq[seqIndex][2];
				spriteState[3] = bounceSeq[seqIndex][3];

				bounceCount--;
				return;
			}
			// Floor under the player: stand still.
			if (tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
					+ (playerOffsetX >> 4)] != -1) {
				playerState = 2;
				seqIndex = 0;

				spriteState[0] = idleSeq[seqIndex][0];
				spriteState[1] = idleSeq[seqIndex][1];
				spriteState[2] = idleSeq[seqIndex][2];
				spriteState[3] = idleSeq[seqIndex][3];
				return;
			}

			// nothing below: remember where the fall started
			switch (playerState) {
			// Sets the return point back to where the finished move started. Example: a diagonal
			// step down-right moved +16,+16, so it goes back 16,16. Steps from standing already
			// saved it in applyHeldKeys.
			case 4:
				returnX = playerOffsetX - 16;
				returnY = playerOffsetY - 16;
				break;
			case 7:
				returnX = playerOffsetX + 16;
				returnY = playerOffsetY - 16;
				break;
			case 11:
				returnX = playerOffsetX + 16;
				returnY = playerOffsetY;
				break;
			case 14:
				returnX = playerOffsetX - 16;
				returnY = playerOffsetY;
				break;
			case 16:
				returnX = playerOffsetX - 32;
				returnY = playerOffsetY;
				break;
			case 18:
				returnX = playerOffsetX + 32;
				returnY = playerOffsetY;
				break;
			}

			// Nothing below: start falling one cell per sequence.
			playerState = 9;

			spriteState[0] = fallSeq[seqIndex][0];
			spriteState[1] = fallSeq[seqIndex][1];
			spriteState[2] = fallSeq[seqIndex][2];
			spriteState[3] = fallSeq[seqIndex][3];
			return;
		}
	}

	// starts moves for the held keys
	public final void applyHeldKeys() {
		// Checks held keys in a fixed order: step right, step left, jump up, jump left, jump
		// right, roll right, roll left. A return inside one branch also skips the later ones for
		// this tick.
		if (actionPending) {
			if (stepRightHeld) {
				// Screen column 10 is the last of the 11 visible, so no step right from there.
				if ((playerOffsetX >> 4) + 1 == 11) {
					return;
				}
				// Steps can start only from standing, falling or bouncing.
				if (playerState != 2 && playerState != 9 && playerState != 8) {
					return;
				}
				lastDirection = 1;

				// At the start of a fall, if the cell ahead below the feet is empty and the one
				// under it is solid, the player drops diagonally onto it instead.
				if (playerState == 9
						&& seqIndex == 0
						&& tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4) + 1] == -1
						&& tileMap[cameraRow + (playerOffsetY >> 4) + 3][cameraColumn
								+ (playerOffsetX >> 4) + 1] != -1) {
					if (crouching)
						crouching = false;

					playerState = 19;
					seqIndex = 0;

					spriteState[0] = dropRightSeq[seqIndex][0];
					spriteState[1] = dropRightSeq[seqIndex][1];
					spriteState[2] = dropRightSeq[seqIndex][2];
					spriteState[3] = dropRightSeq[seqIndex][3];
					return;
				}
				// Early in a bounce, a tile to the right in the upper row with space above it lets
				// the player climb onto it, dropping any owed bounces.
				if (playerState == 8
						&& (seqIndex == 0 || seqIndex == 1)
						&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
								+ (playerOffsetX >> 4) + 1] != -1
						&& tileMap[cameraRow + (playerOffsetY >> 4) - 1][cameraColumn
								+ (playerOffsetX >> 4) + 1] == -1) {
					if (crouching)
						crouching = false;

					if (bounceCount > 0)
						bounceCount = 0;

					returnX = playerOffsetX;
					returnY = playerOffsetY;

					playerOffsetY -= 16;
					playerState = 1;
					seqIndex = 0;

					spriteState[0] = climbRightSeq[seqIndex][0];
					spriteState[1] = climbRightSeq[seqIndex][1];
					spriteState[2] = climbRightSeq[seqIndex][2];
					spriteState[3] = climbRightSeq[seqIndex][3];

					jumpSound.play();
					return;
				}
				// From standing, the start point is saved and the first fitting move is used:
				// climb a one-cell step, walk onto level floor, or step diagonally down off an
				// edge.
				if (playerState == 2) {
					returnX = playerOffsetX;
					returnY = playerOffsetY;

					// Tile beside the lower body with space above it: climb.
					if (tileMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
							+ (playerOffsetX >> 4) + 1] != -1
							&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
									+ (playerOffsetX >> 4) + 1] == -1) {
						if (crouching)
							crouching = false;

						playerState = 1;
						seqIndex = 0;

						spriteState[0] = climbRightSeq[seqIndex][0];
						spriteState[1] = climbRightSeq[seqIndex][1];
						spriteState[2] = climbRightSeq[seqIndex][2];
						spriteState[3] = climbRightSeq[seqIndex][3];
						return;
					}
					// Floor under both cells and nothing ahead at body height: walk one cell.
					if (tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
							+ (playerOffsetX >> 4)] != -1
							&& tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
									+ (playerOffsetX >> 4) + 1] != -1
							&& tileMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
									+ (playerOffsetX >> 4) + 1] == -1) {
						playerState = 3;
						seqIndex = 0;

						spriteState[0] = stepRightSeq[seqIndex][0];
						spriteState[1] = stepRightSeq[seqIndex][1];
						spriteState[2] = stepRightSeq[seqIndex][2];
						spriteState[3] = stepRightSeq[seqIndex][3];
						return;
					}
					// Floor only under the current cell: step diagonally down.
					if (tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
							+ (playerOffsetX >> 4)] != -1
							&& tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
									+ (playerOffsetX >> 4) + 1] == -1
							&& tileMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
									+ (playerOffsetX >> 4) + 1] == -1) {
						playerState = 4;
						seqIndex = 0;

						spriteState[0] = diagRightSeq[seqIndex][0];
						spriteState[1] = diagRightSeq[seqIndex][1];
						spriteState[2] = diagRightSeq[seqIndex][2];
						spriteState[3] = diagRightSeq[seqIndex][3];
						return;
					}
				}
			}

			if (stepLeftHeld) {
				// Screen column 0 is the left edge, so no step left from there.
				if (playerOffsetX >> 4 == 0) {
					return;
				}
				if (playerState != 2 && playerState != 9 && playerState != 8) {
					return;
				}
				lastDirection = -1;

				// Mirror of the diagonal drop for falling left.
				if (playerState == 9
						&& seqIndex == 0
						&& tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4) - 1] == -1
						&& tileMap[cameraRow + (playerOffsetY >> 4) + 3][cameraColumn
								+ (playerOffsetX >> 4) - 1] != -1) {
					if (crouching)
						crouching = false;

					playerState = 20;
					seqIndex = 0;

					spriteState[0] = dropLeftSeq[seqIndex][0];
					spriteState[1] = dropLeftSeq[seqIndex][1];
					spriteState[2] = dropLeftSeq[seqIndex][2];
					spriteState[3] = dropLeftSeq[seqIndex][3];
					return;
				}
				// Mirror of the bounce climb to the left.
				if (playerState == 8
						&& (seqIndex == 0 || seqIndex == 1)
						&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
								+ (playerOffsetX >> 4) - 1] != -1
						&& tileMap[cameraRow + (playerOffsetY >> 4) - 1][cameraColumn
								+ (playerOffsetX >> 4) - 1] == -1) {
					if (crouching)
						crouching = false;

					if (bounceCount > 0)
						bounceCount = 0;

					returnX = playerOffsetX;
					returnY = playerOffsetY;

					playerOffsetY -= 16;
					playerState = 5;
					seqIndex = 0;

					spriteState[0] = climbLeftSeq[seqIndex][0];
					spriteState[1] = climbLeftSeq[seqIndex][1];
					spriteState[2] = climbLeftSeq[seqIndex][2];
					spriteState[3] = climbLeftSeq[seqIndex][3];

					jumpSound.play();
					return;
				}
				// Mirror of the standing moves: climb, walk or step down to the left.
				if (playerState == 2) {
					returnX = playerOffsetX;
					returnY = playerOffsetY;

					if (tileMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
							+ (playerOffsetX >> 4) - 1] != -1
							&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
									+ (playerOffsetX >> 4) - 1] == -1) {
						if (crouching)
							crouching = false;

						playerState = 5;
						seqIndex = 0;

						spriteState[0] = climbLeftSeq[seqIndex][0];
						spriteState[1] = climbLeftSeq[seqIndex][1];
						spriteState[2] = climbLeftSeq[seqIndex][2];
						spriteState[3] = climbLeftSeq[seqIndex][3];
						return;
					}
					if (tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
							+ (playerOffsetX >> 4)] != -1
							&& tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
									+ (playerOffsetX >> 4) - 1] != -1
							&& tileMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
									+ (playerOffsetX >> 4) - 1] == -1) {
						playerState = 6;
						seqIndex = 0;

						spriteState[0] = stepLeftSeq[seqIndex][0];
						spriteState[1] = stepLeftSeq[seqIndex][1];
						spriteState[2] = stepLeftSeq[seqIndex][2];
						spriteState[3] = stepLeftSeq[seqIndex][3];
						return;
					}
					if (tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
							+ (playerOffsetX >> 4)] != -1
							&& tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
									+ (playerOffsetX >> 4) - 1] == -1
							&& tileMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
									+ (playerOffsetX >> 4) - 1] == -1) {
						playerState = 7;
						seqIndex = 0;

						spriteState[0] = diagLeftSeq[seqIndex][0];
						spriteState[1] = diagLeftSeq[seqIndex][1];
						spriteState[2] = diagLeftSeq[seqIndex][2];
						spriteState[3] = diagLeftSeq[seqIndex][3];
						return;
					}
				}
			}

			if (jumpUpHeld) {
				// No jump from the top screen row or while standing on any of the nine listed
				// floor tile values; the two sideways jumps use the same list.
				if (playerOffsetY < 1
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 13
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 14
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 15
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 25
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 26
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 27
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 31
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 32
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 33) {
					return;
				}
				// States 3 and 6 pass this test but only standing (2) can start the jump, and only
				// with floor below and an empty upper body cell.
				if (playerState != 2 && playerState != 3 && playerState != 6) {
					return;
				}
				if (playerState == 2
						&& tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] != -1
						&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
								+ (playerOffsetX >> 4)] == -1) {
					playerState = 33;
					seqIndex = 0;

					spriteState[0] = jumpUpSeq[seqIndex][0];
					spriteState[1] = jumpUpSeq[seqIndex][1];
					spriteState[2] = jumpUpSeq[seqIndex][2];
					spriteState[3] = jumpUpSeq[seqIndex][3];
					return;
				}
			}

			if (jumpLeftHeld) {
				if (playerOffsetY < 1
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 13
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 14
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 15
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 25
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 26
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 27
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 31
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 32
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 33) {
					return;
				}
				// The direction is recorded even when no jump starts.
				lastDirection = -1;
				// Long jump left: needs level column ≥ 2, three empty cells in the upper row
				// (current and the two to the left), and an empty landing cell two to the left in
				// the lower row.
				if (playerState == 2
						&& (playerOffsetX >> 4) + cameraColumn >= 2
						&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
								+ (playerOffsetX >> 4) - 1] == -1
						&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
								+ (playerOffsetX >> 4) - 2] == -1
						&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
								+ (playerOffsetX >> 4)] == -1
						&& tileMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
								+ (playerOffsetX >> 4) - 2] == -1) {
					returnX = playerOffsetX;
					returnY = playerOffsetY;
					playerState = 17;
					seqIndex = 0;

					spriteState[0] = longJumpLeftSeq[seqIndex][0];
					spriteState[1] = longJumpLeftSeq[seqIndex][1];
					spriteState[2] = longJumpLeftSeq[seqIndex][2];
					spriteState[3] = longJumpLeftSeq[seqIndex][3];
					jumpSound.play();
					return;
				}
				// Against a wall one cell to the left with space above it and above the player,
				// jump up first; bounceLeft makes the bounce end in a climb over the wall.
				if (playerState == 2
						&& (playerOffsetX >> 4) + cameraColumn >= 1
						&& tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] != -1
						&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
								+ (playerOffsetX >> 4) - 1] != -1
						&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
								+ (playerOffsetX >> 4)] == -1
						&& tileMap[cameraRow + (playerOffsetY >> 4) - 1][cameraColumn
								+ (playerOffsetX >> 4)] == -1
						&& tileMap[cameraRow + (playerOffsetY >> 4) - 1][cameraColumn
								+ (playerOffsetX >> 4) - 1] == -1) {
					playerState = 8;
					seqIndex = 0;

					spriteState[0] = bounceSeq[seqIndex][0];
					spriteState[1] = bounceSeq[seqIndex][1];
					spriteState[2] = bounceSeq[seqIndex][2];
					spriteState[3] = bounceSeq[seqIndex][3];
					bounceLeft = true;
					jumpSound.play();
					return;
				}
			}

			if (jumpRightHeld) {
				if (playerOffsetY < 1
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 13
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 14
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 15
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 25
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 26
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 27
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 31
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 32
						|| tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == 33) {
					return;
				}
				lastDirection = 1;
				// Long jump right: the column bound levelWidth - 3 keeps the cells two to the
				// right inside the map.
				if (playerState == 2
						&& (playerOffsetX >> 4) + cameraColumn <= levelWidth - 3
						&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
								+ (playerOffsetX >> 4) + 1] == -1
						&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
								+ (playerOffsetX >> 4) + 2] == -1
						&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
								+ (playerOffsetX >> 4)] == -1
						&& tileMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
								+ (playerOffsetX >> 4) + 2] == -1) {
					returnX = playerOffsetX;
					returnY = playerOffsetY;
					playerState = 15;
					seqIndex = 0;

					spriteState[0] = longJumpRightSeq[seqIndex][0];
					spriteState[1] = longJumpRightSeq[seqIndex][1];
					spriteState[2] = longJumpRightSeq[seqIndex][2];
					spriteState[3] = longJumpRightSeq[seqIndex][3];
					jumpSound.play();
					return;
				}
				// Mirror of the bounce against a wall, to the right.
				if (playerState == 2
						&& (playerOffsetX >> 4) + cameraColumn <= levelWidth - 2
						&& tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] != -1
						&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
								+ (playerOffsetX >> 4) + 1] != -1
						&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
								+ (playerOffsetX >> 4)] == -1
						&& tileMap[cameraRow + (playerOffsetY >> 4) - 1][cameraColumn
								+ (playerOffsetX >> 4)] == -1
						&& tileMap[cameraRow + (playerOffsetY >> 4) - 1][cameraColumn
								+ (playerOffsetX >> 4) + 1] == -1) {
					playerState = 8;
					seqIndex = 0;

					spriteState[0] = bounceSeq[seqIndex][0];
					spriteState[1] = bounceSeq[seqIndex][1];
					spriteState[2] = bounceSeq[seqIndex][2];
					spriteState[3] = bounceSeq[seqIndex][3];
					bounceRight = true;
					jumpSound.play();
					return;
				}
			}

			if (rollRightHeld) {
				// Rolls start and stop only on whole cells, since rolling moves 8 px per sequence.
				if (playerOffsetX % 16 != 0) {
					return;
				}
				if ((playerOffsetX >> 4) + 1 == 11) {
					return;
				}
				// A roll key either starts a roll from standing or stops one already going the
				// same way.
				if (playerState != 2 && playerState != 22) {
					return;
				}
				lastDirection = 1;
				switch (playerState) {
				case 2:
					// Needs floor ahead, empty upper cells here and ahead, an empty lower cell
					// ahead, and no objects in either upper cell.
					if (tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
							+ (playerOffsetX >> 4) + 1] != -1
							&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
									+ (playerOffsetX >> 4)] == -1
							&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
									+ (playerOffsetX >> 4) + 1] == -1
							&& tileMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
									+ (playerOffsetX >> 4) + 1] == -1
							&& playerOffsetY >> 4 >= 0
							&& objectMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
									+ (playerOffsetX >> 4)] == -1
							&& objectMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
									+ (playerOffsetX >> 4) + 1] == -1) {
						playerState = 10;
						seqIndex = 0;

						spriteState[0] = rollStartRightSeq[seqIndex][0];
						spriteState[1] = rollStartRightSeq[seqIndex][1];
						spriteState[2] = rollStartRightSeq[seqIndex][2];
						spriteState[3] = rollStartRightSeq[seqIndex][3];
						rollSound.play();
						return;
					}
					break;
				// Pressing again while rolling right starts the stopping sequence.
				case 22:
					playerState = 14;
					seqIndex = 0;

					spriteState[0] = rollStopRightSeq[seqIndex][0];
					spriteState[1] = rollStopRightSeq[seqIndex][1];
					spriteState[2] = rollStopRightSeq[seqIndex][2];
					spriteState[3] = rollStopRightSeq[seqIndex][3];
					rollSound.play();
					return;
				default:
					break;
				}
			}

			if (rollLeftHeld) {
				if (playerOffsetX % 16 != 0) {
					return;
				}
				// At screen column 0 a roll can still be stopped but not started.
				if (playerOffsetX >> 4 == 0 && playerState != 21) {
					return;
				}
				if (playerState != 2 && playerState != 21) {
					return;
				}
				lastDirection = -1;
				switch (playerState) {
				case 2:
					if (tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
							+ (playerOffsetX >> 4) - 1] != -1
							&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
									+ (playerOffsetX >> 4)] == -1
							&& tileMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
									+ (playerOffsetX >> 4) - 1] == -1
							&& tileMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
									+ (playerOffsetX >> 4) - 1] == -1
							&& playerOffsetY >> 4 >= 0
							&& objectMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
									+ (playerOffsetX >> 4) - 1] == -1) {
						playerState = 13;
						seqIndex = 0;

						spriteState[0] = rollStartLeftSeq[seqIndex][0];
						spriteState[1] = rollStartLeftSeq[seqIndex][1];
						spriteState[2] = rollStartLeftSeq[seqIndex][2];
						spriteState[3] = rollStartLeftSeq[seqIndex][3];
						rollSound.play();
						return;
					}
					break;
				case 21:
					playerState = 11;
					seqIndex = 0;

					spriteState[0] = rollStopLeftSeq[seqIndex][0];
					spriteState[1] = rollStopLeftSeq[seqIndex][1];
					spriteState[2] = rollStopLeftSeq[seqIndex][2];
					spriteState[3] = rollStopLeftSeq[seqIndex][3];
					rollSound.play();
					return;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Keeps the player within screen columns 2 to 7 and rows 2 to 6 while the camera can still
	 * move. Each step moves the camera one cell and the player, return point and checkpoint one
	 * cell back, so they stay on the same level cells.
	 */
	public final void scrollCamera() {
		// Example: the player reaches x = 128 (column 8) with room left; the camera moves to the
		// next column and the player is drawn at x = 112.
		if (cameraColumn < levelWidth - 11 && playerOffsetX >> 4 >= 8) {
			cameraColumn++;

			playerOffsetX -= 16;
			returnX -= 16;
			checkpointX -= 16;

			renderTiles();
		} else if (cameraColumn > 0 && playerOffsetX >> 4 < 2) {
			cameraColumn--;

			playerOffsetX += 16;
			returnX += 16;
			checkpointX += 16;

			renderTiles();
		}

		// Rows move at most one cell per tick; the early return skips the upward test after a
		// downward step.
		if (cameraRow < levelHeight - 13 && playerOffsetY >> 4 >= 7) {
			cameraRow++;

			playerOffsetY -= 16;
			returnY -= 16;
			checkpointY -= 16;

			renderTiles();
			return;
		}
		if (cameraRow > 0 && playerOffsetY >> 4 < 2) {
			cameraRow--;

			playerOffsetY += 16;
			returnY += 16;
			checkpointY += 16;

			renderTiles();
		}
	}

	/**
	 * Shows time, lives and apples over the top panel.
	 */
	public final void drawHud(Graphics g) {
		drawTopPanel(g);

		g.setFont(boldFont);
		g.setColor(0x018F1B);

		if (!paused && !clockStopActive) {
			// Example: 95 s on the clock with 12 s paused shows "01:23". After the level ends the
			// value is kept for checkScore.
			if (!levelOver)
				elapsedSeconds = (int) getElapsedSeconds() - pausedTimeTotal;

			g.drawString(formatTime(elapsedSeconds), 24, 2, Graphics.TOP
					| Graphics.LEFT);
		} else {
			// the clock is stopped
			g.setColor(0x1201FE);
			g.drawString(formatTime(elapsedSeconds), 24, 2, Graphics.TOP
					| Graphics.LEFT);

			g.setColor(0x018F1B);
		}

		// Lives, then apples as "collected of needed".
		g.drawString(livesLeft + "", 94, 2, Graphics.TOP | Graphics.LEFT);
		g.drawString(applesCollected + " of " + applesNeeded, 133, 2,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * startSeconds is zeroed first so getElapsedSeconds returns absolute seconds, which then
	 * become the new base.
	 */
	private final void resetTimer() {
		timeDivisor = 1000;
		startSeconds = 0;
		startSeconds = getElapsedSeconds();
	}

	public final static long getElapsedSeconds() {
		// Both terms are whole seconds, so the result changes once per second.
		return System.currentTimeMillis() / timeDivisor - startSeconds;
	}

	// mm:ss
	private final String formatTime(int seconds) {
		// Example: 83 gives "01:23"; minutes above 99 show three digits.
		int _minutes = seconds / 60;
		int _seconds = seconds % 60;

		String minutes = "" + _minutes;
		String sec = "" + _seconds;

		if (_minutes < 10)
			minutes = "0" + _minutes;

		if (_seconds < 10)
			sec = "0" + _seconds;

		return minutes + ":" + sec;
	}

	/**
	 * Resets all per-level state, sets the start position, lives and apples needed for
	 * currentLevel, then reads the level resource and renders the first screen. It is called while
	 * handling a key, so the read happens on the event thread.
	 */
	private final void loadLevel() throws IOException {
		fpsWindowStart = 0;
		frameCount = 0;
		actionPending = false;
		showFps = false;
		frozen = false;
		bounceCount = 0;
		pausedTimeTotal = 0;
		pauseStartSeconds = 0;
		levelOver = false;
		paused = false;
		clockStopTimer = -1;
		clockStopActive = false;
		menuSelection = 1;
		gameActive = true;
		nameEntryStart = true;
		nameEntryStartMillis = 0;
		highScoreLevel = 0;
		settingsDirty = false;
		// per-level runtime state resets
		platformCounter = 0;
		platformLength = 0;
		platformCycle = 0;
		platformPhase = 0;
		platformLastPhase = 0;
		lastDirection = 0;
		enteredTeleport = 0;
		fastTick = 0;
		slowTick = 0;
		hasPlatforms = false;
		applesIncomplete = false;
		appleWarningShown = false;
		bounceLeft = false;
		bounceRight = false;
		crouching = false;

		// Positions are in camera-relative pixels: level 1 starts at x 16, y 160, so the player's
		// body is on rows 10 and 11.
		switch (currentLevel) {
		case 1:
			levelHeight = 14;

			cameraColumn = 0;
			cameraRow = 0;

			playerOffsetX = 16;
			playerOffsetY = 160;
			playerState = 2;

			livesLeft = 3;
			applesCollected = 0;
			applesNeeded = 2;

			levelPanelIndex = 8;
			break;

		case 2:
			levelHeight = 14;

			cameraColumn = 0;
			cameraRow = 0;

			playerOffsetX = 0;
			playerOffsetY = 160;
			playerState = 2;

			livesLeft = 3;
			applesCollected = 0;
			applesNeeded = 4;

			levelPanelIndex = 8;
			break;

		case 3:
			levelHeight = 14;

			cameraColumn = 0;
			cameraRow = 0;

			playerOffsetX = 0;
			playerOffsetY = 160;
			playerState = 2;

			livesLeft = 3;
			applesCollected = 0;
			applesNeeded = 4;

			levelPanelIndex = 8;
			break;

		case 4:
			levelHeight = 14;

			cameraColumn = 0;
			cameraRow = 0;

			playerOffsetX = 0;
			playerOffsetY = 128;
			playerState = 2;

			livesLeft = 5;
			applesCollected = 0;
			applesNeeded = 5;

			levelPanelIndex = 8;
			break;

		case 5:
			levelHeight = 14;

			cameraColumn = 0;
			cameraRow = 0;

			playerOffsetX = 48;
			playerOffsetY = 48;
			playerState = 2;

			livesLeft = 5;
			applesCollected = 0;
			applesNeeded = 9;

			levelPanelIndex = 8;
			break;

		case 6:
			levelHeight = 14;

			cameraColumn = 6;
			cameraRow = 0;

			playerOffsetX = 64;
			playerOffsetY = 48;
			playerState = 2;

			livesLeft = 3;
			applesCollected = 0;
			applesNeeded = 4;

			levelPanelIndex = 8;
			break;
		}

		// Resource "/level" followed by the level number and ".dat".
		InputStream input = Midlet.getInstance().getClass()
				.getResourceAsStream("/level" + currentLevel + ".dat");
		DataInputStream stream = new DataInputStream(input);

		// Format: object count N, width W, N six-byte object rows, (levelHeight+1)*W tile bytes,
		// the same again for the object map, then platform and teleport sections. Counts and width
		// are signed bytes, so each must be 127 or less.
		byte levelObjectsLength = stream.readByte();

		levelWidth = stream.readByte();
		levelObjects = new byte[levelObjectsLength][6];
		tileMap = new byte[levelHeight + 1][levelWidth];
		objectMap = new byte[levelHeight + 1][levelWidth];

		// Object rows come first, so any map value can index them.
		for (int y = 0; y < levelObjectsLength; y++) {
			for (int w = 0; w < 6; w++) {
				levelObjects[y][w] = stream.readByte();
			}
		}

		for (int y = 0; y < levelHeight + 1; y++) {
			for (int x = 0; x < levelWidth; x++) {
				tileMap[y][x] = stream.readByte();
			}
		}

		for (int y = 0; y < levelHeight + 1; y++) {
			for (int x = 0; x < levelWidth; x++) {
				objectMap[y][x] = stream.readByte();
			}
		}

		// Platforms: a count, and if above 0 a record length and that many records. With a count
		// of 0 the previous array is left in place but hasPlatforms stays false.
		byte platformCount = stream.readByte();
		if (platformCount > 0) {
			hasPlatforms = true;

			byte recordLength = stream.readByte();

			platformData = new byte[platformCount][recordLength];

			for (int y = 0; y < platformCount; y++) {
				for (int x = 0; x < recordLength; x++) {
					platformData[y][x] = stream.readByte();
				}
			}
		}

		// Teleports use the same layout; a count of 0 keeps the previous level's array.
		byte teleportCount = stream.readByte();
		if (teleportCount > 0) {
			byte recordLength = stream.readByte();

			teleportData = new byte[teleportCount][recordLength];

			for (int y = 0; y < teleportCount; y++) {
				for (int x = 0; x < recordLength; x++) {
					teleportData[y][x] = stream.readByte();
				}
			}
		}

		stream.close();

		// Fills the back buffer for the starting camera position.
		renderTiles();

		System.out.println("after init heap: "
				+ Runtime.getRuntime().freeMemory());
	}

	// moves the platforms every tenth tick and carries the player along
	private final void movePlatforms() {
		// Moves every platform one phase per 10 update ticks. It erases each old cell from both
		// maps and the back buffer, carries or pushes the player, then draws the platform at its
		// new cells.
		int endY;
		int endX;
		int startX;
		int startY;

		// Calls 1 to 9 only count up; the tenth moves the platforms.
		if (platformCounter >= 9) {
			Graphics g = backBuffer.getGraphics();

			platformCounter = 0;

			for (int platform = 0; platform < platformData.length; platform++) {
				boolean onPlatform = false;

				platformLength = platformData[platform][0];
				platformCycle = platformData[platform][platformLength + 1];
				platformPhase = platformData[platform][platformLength + 2];
				platformLastPhase = platformData[platform][platformLength + 3];

				// End is the current phase's (row, column) and start is the previous phase's.
				// Example for L = 2: phase 1 is at [6],[7] and phase 2 at [8],[9].
				endY = platformData[platform][platformLength + 2
						+ (platformPhase << 1)];
				endX = platformData[platform][platformLength + 3
						+ (platformPhase << 1)];

				startY = platformData[platform][platformLength + 2
						+ (platformLastPhase << 1)];
				startX = platformData[platform][platformLength + 3
						+ (platformLastPhase << 1)];

				// Old cells become empty in both maps and are painted background grey in the back
				// buffer. The player is "on" the platform when its upper body row is two rows
				// above a platform cell.
				for (int i = 1; i <= platformLength; i++) {
					tileMap[startY][startX + (i - 1)] = -1;
					objectMap[startY][startX + (i - 1)] = -1;

					// Only the left and top bounds are tested; anything past the buffer's right or
					// bottom edge falls outside the image.
					if (startY - cameraRow >= 0
							&& startX + (i - 1) - cameraColumn >= 0) {
						g.setColor(0xD4D4D4);
						g.fillRect(startX + (i - 1) - cameraColumn << 4,
								startY - cameraRow << 4, 16, 16);
					}

					if (cameraColumn + (playerOffsetX >> 4) == startX + (i - 1)
							&& cameraRow + (playerOffsetY >> 4) == startY - 2) {
						onPlatform = true;
					}
				}

				// the player stands on the platform
				if (onPlatform
						&& !bounceLeft
						&& !bounceRight
						&& (playerState == 2 || playerState == 8
								|| playerState == 33 || playerState == 9)) {
					// Carried sideways if the lower body cell beside the player is free; if it is
					// blocked and there is no floor below, the player starts to fall instead.
					if (endX - startX == 1) {
						if (tileMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
								+ (playerOffsetX >> 4) + 1] == -1) {
							playerOffsetX += 16;
						} else if (tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == -1) {
							playerState = 9;
							seqIndex = 0;

							spriteState[0] = fallSeq[seqIndex][0];
							spriteState[1] = fallSeq[seqIndex][1];
							spriteState[2] = fallSeq[seqIndex][2];
							spriteState[3] = fallSeq[seqIndex][3];
						}
					}

					if (endX - startX == -1) {
						if (tileMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
								+ (playerOffsetX >> 4) - 1] == -1) {
							playerOffsetX -= 16;
						} else if (tileMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
								+ (playerOffsetX >> 4)] == -1) {
							playerState = 9;
							seqIndex = 0;

							spriteState[0] = fallSeq[seqIndex][0];
							spriteState[1] = fallSeq[seqIndex][1];
							spriteState[2] = fallSeq[seqIndex][2];
							spriteState[3] = fallSeq[seqIndex][3];
						}
					}

					// Vertical moves carry a standing player directly, without any check.
					if (endY - startY == 1) {
						playerOffsetY += 16;
					}

					if (endY - startY == -1) {
						playerOffsetY -= 16;
					}
				}

				// the platform pushes the player sideways
				if (endX - startX == 1
						&& cameraColumn + (playerOffsetX >> 4) == endX
								+ platformData[platform][0] - 1
						&& cameraRow + (playerOffsetY >> 4) == endY - 1
						&& tileMap[endY][endX + platformData[platform][0]] == -1
						&& tileMap[endY - 1][endX + platformData[platform][0]] == -1) {
					// A platform moving right into the player's lower body cell pushes the player
					// one cell right, provided both body cells there are empty.
					playerOffsetX += 16;
				}

				// Mirror push for a platform moving left.
				if (endX - startX == -1
						&& cameraColumn + (playerOffsetX >> 4) == endX
						&& cameraRow + (playerOffsetY >> 4) == endY - 1
						&& tileMap[endY][endX - 1] == -1
						&& tileMap[endY - 1][endX - 1] == -1) {
					playerOffsetX -= 16;
				}

				for (int i = 1; i <= platformLength; i++) {
					tileMap[endY][endX + (i - 1)] = platformData[platform][i];
					// Object map 0 marks platform cells as holding no object for the checks that
					// need a value above 0.
					objectMap[endY][endX + (i - 1)] = 0;

					if (endY - cameraRow >= 0
							&& endX + (i - 1) - cameraColumn >= 0) {
						drawRect[0] = tileRects[platformData[platform][i]][0];
						drawRect[1] = tileRects[platformData[platform][i]][1];
						drawRect[2] = tileRects[platformData[platform][i]][2];
						drawRect[3] = tileRects[platformData[platform][i]][3];

						// Same clip-and-offset drawing as drawSprite, done inline on the back
						// buffer.
						g.setClip(0, 0, 176, 220);
						g.clipRect(endX + (i - 1) - cameraColumn << 4, endY
								- cameraRow << 4, drawRect[2], drawRect[3]);
						g.drawImage(brickImage,
								(endX + (i - 1) - cameraColumn << 4)
										- drawRect[0],
								(endY - cameraRow << 4) - drawRect[1], 0);
					}
				}

				g.setClip(0, 0, 176, 220);

				// The phase just reached becomes the previous one. The next phase wraps from the
				// last back to 1, since the pair at phase 0 would overlap the phase fields.
				platformLastPhase = platformPhase;
				platformData[platform][platformLength + 3] = (byte) platformLastPhase;

				platformPhase++;

				if (platformPhase > platformCycle) {
					platformPhase = 1;
				}

				platformData[platform][platformLength + 2] = (byte) platformPhase;
			}

			System.gc();
			return;
		}
		platformCounter++;
	}

	/**
	 * Probes the cells around the player: the upper body cell while bouncing or jumping up, the
	 * lower body cell in most states, the floor cell while standing or long-jumping, the upper
	 * cell again for exits and crushers, and the cell to its left. Collected objects get [1] = 0,
	 * so they cannot trigger twice.
	 */
	private final void checkCollisions() {
		// Recomputed on every call; it stays true only while this tick finds the exit with apples
		// missing.
		applesIncomplete = false;

		// objects at the upper half of the player
		if ((playerState == 8 || playerState == 33)
				&& objectMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
						+ (playerOffsetX >> 4)] > 0) {
			// Upper body cell, reached while bouncing or jumping up.
			byte objectIndex = objectMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
					+ (playerOffsetX >> 4)];

			if (levelObjects[objectIndex][0] == 14) {
				// teleport
				if (levelObjects[objectIndex][5] > 0) {
					// The teleport is switched off until the jump completes. The player moves up a
					// cell so the teleport sits at its lower body cell, as it does for a
					// lower-body hit.
					levelObjects[objectIndex][1] = 0;
					animationLock = true;
					enteredTeleport = objectIndex;

					playerOffsetY -= 16;

					playerState = 31;
					seqIndex = 0;

					spriteState[0] = teleportInSeq[seqIndex][0];
					spriteState[1] = teleportInSeq[seqIndex][1];
					spriteState[2] = teleportInSeq[seqIndex][2];
					spriteState[3] = teleportInSeq[seqIndex][3];
					teleportSound.play();
				}
			} else if (levelObjects[objectIndex][1] == 1) {
				// Type 1 adds a life; types 11 to 13 count an apple; types 15 and 16 are below.
				// Each removes the object from the map.
				switch (levelObjects[objectIndex][0]) {
				case 1:
					livesLeft++;

					levelObjects[objectIndex][1] = 0;

					objectMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
							+ (playerOffsetX >> 4)] = -1;

					bonusSound.play();
					break;
				case 11:
				case 12:
				case 13:
					applesCollected++;

					levelObjects[objectIndex][1] = 0;

					objectMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
							+ (playerOffsetX >> 4)] = -1;

					appleSound.play();
					break;
				// Counted as an apple but left on the map, turned into type 0 showing frame 34.
				case 15:
					applesCollected++;

					levelObjects[objectIndex][0] = 0;
					levelObjects[objectIndex][2] = 34;

					appleSound.play();
					break;
				case 16:
					// stops the clock for a while
					clockStopActive = true;
					// Stops the clock for 100 update ticks; updateGame adds the stopped time to
					// pausedTimeTotal when the countdown ends.
					clockStopTimer = 100;
					pauseStartSeconds = (int) getElapsedSeconds();

					levelObjects[objectIndex][1] = 0;

					objectMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
							+ (playerOffsetX >> 4)] = -1;

					bonusSound.play();
					break;
				}
			}
		}

		// objects at the lower half of the player
		if ((playerState == 8 || playerState == 33 || playerState == 9
				|| playerState == 2 || playerState == 13 || playerState == 10
				|| playerState == 14 || playerState == 11
				|| playerState == 21 || playerState == 22)
				&& objectMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
						+ (playerOffsetX >> 4)] > 0) {
			// Lower body cell, tested in the standing, falling, bouncing, jumping-up and rolling
			// states.
			byte objectIndex = objectMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
					+ (playerOffsetX >> 4)];

			if (levelObjects[objectIndex][0] == 14) {
				// teleport
				if (levelObjects[objectIndex][5] > 0) {
					levelObjects[objectIndex][1] = 0;
					animationLock = true;

					enteredTeleport = objectIndex;

					playerState = 31;
					seqIndex = 0;

					spriteState[0] = teleportInSeq[seqIndex][0];
					spriteState[1] = teleportInSeq[seqIndex][1];
					spriteState[2] = teleportInSeq[seqIndex][2];
					spriteState[3] = teleportInSeq[seqIndex][3];
					teleportSound.play();
				}
			} else if (levelObjects[objectIndex][1] == 1) {
				switch (levelObjects[objectIndex][0]) {
				case 1:
					livesLeft++;

					levelObjects[objectIndex][1] = 0;

					objectMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
							+ (playerOffsetX >> 4)] = -1;

					bonusSound.play();
					break;
				// Counted and left in its cell with [4] set, so drawObjects shows it rising away.
				case 2:
					applesCollected++;

					levelObjects[objectIndex][4] = 1;
					levelObjects[objectIndex][1] = 0;

					appleSound.play();
					break;
				// Plays the type-3 animation with keys locked; no life is lost and the player
				// stays in place.
				case 3:
					animationLock = true;

					levelObjects[objectIndex][1] = 0;

					objectMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
							+ (playerOffsetX >> 4)] = -1;

					playerState = 24;
					seqIndex = 0;

					spriteState[0] = hazardSeq[seqIndex][0];
					spriteState[1] = hazardSeq[seqIndex][1];
					spriteState[2] = hazardSeq[seqIndex][2];
					spriteState[3] = hazardSeq[seqIndex][3];

					deathSound.play();
					break;
				// Costs a life and freezes the player while the object plays from frame 18;
				// drawObjects unfreezes the player afterwards.
				case 4:
					livesLeft--;

					levelObjects[objectIndex][2] = 18;

					levelObjects[objectIndex][4] = 1;
					levelObjects[objectIndex][1] = 0;

					frozen = true;
					deathSound.play();
					break;
				// Types 5 and 6 cost a life and play a death animation; advanceSprite then moves
				// the player back to the last move's start.
				case 5:
					animationLock = true;

					livesLeft--;

					playerState = 26;
					seqIndex = 0;

					spriteState[0] = deathAltSeq[seqIndex][0];
					spriteState[1] = deathAltSeq[seqIndex][1];
					spriteState[2] = deathAltSeq[seqIndex][2];
					spriteState[3] = deathAltSeq[seqIndex][3];
					deathSound.play();
					break;
				case 6:
					animationLock = true;

					livesLeft--;

					playerState = 25;
					seqIndex = 0;

					spriteState[0] = deathSeq[seqIndex][0];
					spriteState[1] = deathSeq[seqIndex][1];
					spriteState[2] = deathSeq[seqIndex][2];
					spriteState[3] = deathSeq[seqIndex][3];
					deathSound.play();
					break;
				// Costs a life and moves the player back at once, without an animation.
				case 7:
					livesLeft--;

					playerOffsetX = returnX;
					playerOffsetY = returnY;

					deathSound.play();
					break;
				case 11:
				case 12:
				case 13:
					applesCollected++;

					levelObjects[objectIndex][1] = 0;

					objectMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
							+ (playerOffsetX >> 4)] = -1;

					appleSound.play();
					break;
				case 15:
					applesCollected++;

					levelObjects[objectIndex][0] = 0;
					levelObjects[objectIndex][2] = 34;

					appleSound.play();
					break;
				case 16:
					clockStopActive = true;
					clockStopTimer = 100;
					pauseStartSeconds = (int) getElapsedSeconds();

					levelObjects[objectIndex][1] = 0;

					objectMap[cameraRow + (playerOffsetY >> 4) + 1][cameraColumn
							+ (playerOffsetX >> 4)] = -1;

					bonusSound.play();
					break;
				// Saved each tick while the player is here, because the object stays active.
				case 100:
					// checkpoint
					checkpointX = playerOffsetX;
					checkpointY = playerOffsetY;
					break;
				}
			}
		}

		// objects under the player's feet
		if ((playerState == 2 || playerState == 17 || playerState == 15)
				&& objectMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
						+ (playerOffsetX >> 4)] > 0) {
			// Floor cell, tested while standing or during a long jump.
			byte objectIndex = objectMap[cameraRow + (playerOffsetY >> 4) + 2][cameraColumn
					+ (playerOffsetX >> 4)];

			if (levelObjects[objectIndex][1] == 1) {
				switch (levelObjects[objectIndex][0]) {
				// Costs a life and plays the state-23 death sequence.
				case 8:
					livesLeft--;
					animationLock = true;
					playerState = 23;
					deathSound.play();
					break;
				// A launch pad: it shows its tall frame 23 and owes 3 bounces (48 px up); type 18
				// below owes 1 (16 px).
				case 9:
					if (crouching)
						crouching = false;

					levelObjects[objectIndex][2] = 23;
					levelObjects[objectIndex][3] = objectDefs[23][4];

					bounceCount = 3;
					playerState = 8;
					seqIndex = 0;

					spriteState[0] = bounceSeq[seqIndex][0];
					spriteState[1] = bounceSeq[seqIndex][1];
					spriteState[2] = bounceSeq[seqIndex][2];
					spriteState[3] = bounceSeq[seqIndex][3];

					catapultSound.play();
					break;
				case 18:
					if (crouching)
						crouching = false;

					levelObjects[objectIndex][2] = 41;
					levelObjects[objectIndex][3] = objectDefs[41][4];

					bounceCount = 1;
					playerState = 8;
					seqIndex = 0;

					spriteState[0] = bounceSeq[seqIndex][0];
					spriteState[1] = bounceSeq[seqIndex][1];
					spriteState[2] = bounceSeq[seqIndex][2];
					spriteState[3] = bounceSeq[seqIndex][3];

					catapultSound.play();
					break;
				// Glides in the last direction pressed; types 20 and 21 below always glide left or
				// right.
				case 19:
					animationLock = true;

					switch (lastDirection) {
					case -1:
						playerState = 29;
						break;
					case 1:
						playerState = 30;
						break;
					}

					seqIndex = 0;

					spriteState[0] = glideSeq[seqIndex][0];
					spriteState[1] = glideSeq[seqIndex][1];
					spriteState[2] = glideSeq[seqIndex][2];
					spriteState[3] = glideSeq[seqIndex][3];

					glideSound.play();
					break;
				case 20:
					animationLock = true;

					playerState = 29;
					seqIndex = 0;

					spriteState[0] = glideSeq[seqIndex][0];
					spriteState[1] = glideSeq[seqIndex][1];
					spriteState[2] = glideSeq[seqIndex][2];
					spriteState[3] = glideSeq[seqIndex][3];

					glideSound.play();
					break;
				case 21:
					animationLock = true;

					playerState = 30;
					seqIndex = 0;

					spriteState[0] = glideSeq[seqIndex][0];
					spriteState[1] = glideSeq[seqIndex][1];
					spriteState[2] = glideSeq[seqIndex][2];
					spriteState[3] = glideSeq[seqIndex][3];

					glideSound.play();
					break;
				}
			}
		}

		// Upper body cell again, for the exit and for crushers; skipped during a crush death.
		if (playerOffsetY >= 0
				&& playerState != 27
				&& objectMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
						+ (playerOffsetX >> 4)] > 0) {
			byte objectIndex = objectMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
					+ (playerOffsetX >> 4)];

			if (levelObjects[objectIndex][1] == 1) {
				switch (levelObjects[objectIndex][0]) {
				case 10:
					// level exit, open only when all apples are collected
					if (applesCollected == applesNeeded && !levelOver) {
						// Ends the level: input is locked, the exit shows frame 38, and the exit
						// animation runs; advanceSprite then hands the final time to checkScore.
						animationLock = true;

						gameActive = false;
						levelOver = true;

						levelObjects[objectIndex][2] = 38;

						playerState = 28;
						seqIndex = 0;

						spriteState[0] = exitSeq[seqIndex][0];
						spriteState[1] = exitSeq[seqIndex][1];
						spriteState[2] = exitSeq[seqIndex][2];
						spriteState[3] = exitSeq[seqIndex][3];
						break;
					}
					// Not enough apples: show the warning text, with the sound played once per
					// visit.
					if (!levelOver) {
						applesIncomplete = true;
						if (!appleWarningShown) {
							warningSound.play();
						}
						appleWarningShown = true;
					}
					break;
				case 17:
					// A type-17 object hurts only while on frame 21, which in objectDefs lasts 10
					// of every 40 animation ticks.
					if (levelObjects[objectIndex][2] == 21) {
						livesLeft--;

						animationLock = true;
						playerState = 27;
						seqIndex = 0;

						spriteState[0] = crushSeq[seqIndex][0];
						spriteState[1] = crushSeq[seqIndex][1];
						spriteState[2] = crushSeq[seqIndex][2];
						spriteState[3] = crushSeq[seqIndex][3];

						deathSound.play();
					}
					break;
				}
			}
		}

		// Same crusher test for the cell to the left of the player; a hit also moves the player
		// one cell left.
		if (playerOffsetY >= 0
				&& playerOffsetX >= 16
				&& playerState != 27
				&& objectMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
						+ (playerOffsetX >> 4) - 1] > 0) {
			byte objectIndex = objectMap[cameraRow + (playerOffsetY >> 4)][cameraColumn
					+ (playerOffsetX >> 4) - 1];

			if (levelObjects[objectIndex][1] == 1) {
				switch (levelObjects[objectIndex][0]) {
				case 17:
					if (levelObjects[objectIndex][2] == 21) {
						livesLeft--;

						animationLock = true;
						playerOffsetX -= 16;
						playerState = 27;
						deathSound.play();
					}
					break;
				}
			}
		}

		// With no lives left, the level ends, and advanceSprite hides the player instead of
		// respawning it.
		if (livesLeft == 0) {
			levelOver = true;
			gameActive = false;
		}
	}

	/**
	 * Loads the startup logo image.
	 */
	public final void loadLogo() {
		logoImage = loadImage("/logo.png");
		System.gc();
	}

	/**
	 * Drops the logo so its memory can be reclaimed before the splash loads.
	 */
	public final void freeLogo() {
		logoImage = null;
		System.gc();

		System.out.println("heap: " + Runtime.getRuntime().freeMemory());
	}

	/**
	 * Loads the splash image shown in gameState 9.
	 */
	public final void loadSplash() {
		splashImage = loadImage("/zastavka.png");
		System.gc();
	}

	/**
	 * The splash is released before the six game sheets are loaded.
	 */
	public final void loadGameImages() {
		splashImage = null;
		System.gc();

		springyImage = loadImage("/springy.png");
		brickImage = loadImage("/brick.png");
		miscImage = loadImage("/misc.png");
		bonusImage = loadImage("/bonus.png");
		panelImage = loadImage("/panel.png");
		panImage = loadImage("/pan.png");

		System.gc();

		System.out.println("heap: " + Runtime.getRuntime().freeMemory());
	}

	/**
	 * Draws items 1 and 3 to 7 twenty pixels apart, green for the selection. Items after
	 * "Continue" move up one place, so "Settings" is drawn at y 70.
	 */
	public final void drawMainMenu(Graphics g) {
		drawFrame(g);

		g.setFont(boldFont);

		for (int i = 1; i < 8; i++) {
			if (i == 2)
				continue; // "Continue" is hidden in the main menu

			int position = i;

			if (gameState == 10 && i >= 2)
				position--;

			if (i == menuSelection)
				g.setColor(0x018F1B);
			else
				g.setColor(0xDA1D01);

			g.drawString(menuLabels[i], 88, 50 + (20 * (position - 1)), Graphics.TOP
					| Graphics.HCENTER);
		}

		drawTopTitle("Make your choice", g);
		drawLeftLabel("Ok", g);
	}

	/**
	 * Draws all seven items, including "Continue", 18 px apart so they fit.
	 */
	public final void drawPauseMenu(Graphics g) {
		drawFrame(g);

		g.setFont(boldFont);

		for (int i = 1; i < 8; i++) {
			if (i == menuSelection)
				g.setColor(0x018F1B);
			else
				g.setColor(0xDA1D01);

			g.drawString(menuLabels[i], 88, 45 + (18 * (i - 1)), Graphics.TOP
					| Graphics.HCENTER);
		}

		drawTopTitle("Make your choice", g);
		drawLeftLabel("Ok", g);
	}

	/**
	 * Lists the six levels, marking any whose top slot holds a score, and shows the locked message
	 * while its timer runs.
	 */
	public final void drawLevelSelect(Graphics g) {
		drawFrame(g);

		g.setFont(boldFont);

		for (int i = 1; i < 7; i++) {
			if (i == levelCursor)
				g.setColor(0x018F1B);
			else
				g.setColor(0xDA1D01);

			String l;
			if (highScoreNames[i - 1][0] != ""
					&& highScoreTimes[i - 1][0] != 1000000) // finished levels are marked
				l = levelLabels[i] + "  - done";
			else
				l = levelLabels[i];

			g.drawString(l, 88, 45 + (20 * (i - 1)), Graphics.TOP
					| Graphics.HCENTER);
		}

		// The timer counts paints, so 20 gives roughly 1.4 s at the 70 ms repaint rate.
		if (levelMessageTimer > 0) {
			g.setColor(0xFEF001);
			g.fillRect(33, 90, 110, 45);
			g.setColor(0x0B5AFA);
			g.drawRect(33, 90, 110, 45);
			drawOffsetText("You must finish", 0, -10, g, 0x0B5AFA);
			drawOffsetText("skipped levels!", 0, 3, g, 0x0B5AFA);

			levelMessageTimer--;
		}

		drawTopTitle("Select level", g);
		drawLeftLabel("Start", g);
		drawRightLabel("Back", g);
	}

	/**
	 * Top strip from panImage, the clock-stop icon while a bonus runs, the level icon, then a
	 * yellow strip over the bottom 12 px.
	 */
	public final void drawTopPanel(Graphics g) {
		drawRect[0] = 0;
		drawRect[1] = 0;
		drawRect[2] = 176;
		drawRect[3] = 18;
		drawSprite(g, panImage, drawRect, 0, 0, Graphics.TOP
				| Graphics.LEFT);

		if (clockStopActive) {
			drawRect[0] = panelRects[4][0];
			drawRect[1] = panelRects[4][1];
			drawRect[2] = panelRects[4][2];
			drawRect[3] = panelRects[4][3];

			drawSprite(g, panelImage, drawRect, 8, 3, Graphics.TOP
					| Graphics.LEFT);
		}
		drawRect[0] = panelRects[levelPanelIndex][0];
		drawRect[1] = panelRects[levelPanelIndex][1];
		drawRect[2] = panelRects[levelPanelIndex][2];
		drawRect[3] = panelRects[levelPanelIndex][3];

		drawSprite(g, panelImage, drawRect, 117, 2, Graphics.TOP
				| Graphics.LEFT);

		g.setColor(0xFEF001);
		// The height runs past the screen; only y 208 to 219 is visible.
		g.fillRect(0, 208, 176, 208);
	}

	/**
	 * White during play, green on the other screens.
	 */
	public final void drawLeftLabel(String label, Graphics gfx) {
		gfx.setFont(boldFont);

		gfx.setColor(0x018F1B);
		if (gameState == 12)
			gfx.setColor(0xffffff);

		gfx.drawString(label, 2, 218, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * During play it sits at the very bottom edge (y 220), elsewhere 2 px higher.
	 */
	public final void drawRightLabel(String label, Graphics gfx) {
		gfx.setFont(boldFont);
		gfx.setColor(0xDA1D01);
		if (gameState == 12) {
			gfx.drawString(label, 174, 220, Graphics.BOTTOM | Graphics.RIGHT);
			return;
		}
		gfx.drawString(label, 174, 218, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Centred at y 105; used for "Paused".
	 */
	public final void drawCenteredText(String string, Graphics gfx, int color) {
		gfx.setFont(boldFont);

		gfx.setColor(color);

		gfx.drawString(string, 88, 105, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Showing the canvas again during play leaves the game paused until a key is pressed.
	 */
	public final void showNotify() {
		if (gameState == 12)
			paused = true;
	}

	/**
	 * Marks when the hide began, unless a clock-stop bonus already did, so the resume key adds the
	 * hidden time.
	 */
	public final void hideNotify() {
		SoundPlayer.stopPlaying();
		if (gameState == 12 && !clockStopActive)
			pauseStartSeconds = (int) getElapsedSeconds();
	}

	/**
	 * Appends the pending letter if there is room and always clears the pending key.
	 */
	private void commitPendingKey() {
		if (pendingKeyIndex != -1) {
			if (playerNameBuffer.length() < 8)
				playerNameBuffer.append(keypadLetters[pendingKeyIndex]
						.charAt(pendingLetterIndex));
			pendingKeyIndex = -1;
		}
	}

	/**
	 * The first call after entering only prepares nameDisplay. Later calls draw the title and
	 * time, and after 1.5 s the input box, committing a pending letter 500 ms after the last
	 * digit.
	 */
	public final void drawNameEntry(Graphics g) {
		try {
			// This branch commits a pending letter after 1 s and sets nameDisplay, but draws no
			// text.
			if (nameEntryStart) {
				try {
					// commit a pending letter after one second
					if (pendingKeyIndex != -1
							&& System.currentTimeMillis() - lastKeyTime > 1000) {
						commitPendingKey();
					}
				} catch (Exception e) {
					System.out.println(e.toString() + "1");
					e.printStackTrace();
				}

				nameDisplay.setLength(0);
				nameDisplay.append(playerNameBuffer);

				try {
					if (pendingKeyIndex != -1) {
						// show the letter being entered without committing it
						nameDisplay.append(keypadLetters[pendingKeyIndex]
								.charAt(pendingLetterIndex));
					}
				} catch (Exception e) {
					System.out.println(e.toString() + "2");
					e.printStackTrace();
				}

				nameEntryStart = false;
			} else {
				g.setFont(boldFont);

				drawTopTitle("Top5 result!", g);
				drawLeftLabel("Done", g);
				drawRightLabel("Delete", g);

				if (scoreMessage != null) {
					g.setFont(boldFont);
					g.setColor(0x018F1B);
					g.drawString(scoreMessage, 88, 60, Graphics.TOP
							| Graphics.HCENTER);
				}

				// the input field appears a moment after the result
				if (System.currentTimeMillis() - nameEntryStartMillis > 1500) {
					// Clearing skipPaint here is what lets keys through, so name-entry keys are
					// ignored for the first 1.5 s.
					if (skipPaint)
						skipPaint = false;
					g.setFont(smallFont);

					g.setColor(0x018F1B);
					g.drawString("Enter your name:", 88, 90, Graphics.TOP
							| Graphics.HCENTER);

					g.setColor(0xDA1D01);
					g.drawRect(37, 107, 102, 14);

					g.setFont(boldFont);
					try {
						// commit a pending letter after half a second
						if (pendingKeyIndex != -1
								&& System.currentTimeMillis() - lastKeyTime > 500) {
							commitPendingKey();
						}
					} catch (Exception e) {
						System.out.println(e.toString() + "_1");
						e.printStackTrace();
					}

					nameDisplay.setLength(0);
					nameDisplay.append(playerNameBuffer);

					try {
						if (pendingKeyIndex != -1) {
							nameDisplay.append(keypadLetters[pendingKeyIndex]
									.charAt(pendingLetterIndex));
						}
					} catch (Exception e) {
						System.out.println(e.toString() + "_2");
						e.printStackTrace();
					}

					g.setColor(0x018F1B);
					g.drawString(nameDisplay.toString(), 40, 107, Graphics.TOP
							| Graphics.LEFT);
				}
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the named store only if it is listed; failures are printed and ignored.
	 */
	public static final void deleteStore(String store) {
		try {
			if (storeExists(store))
				RecordStore.deleteRecordStore(store);
		} catch (RecordStoreException e) {
			System.out.println(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * False when no stores exist (the list is null), when the name is missing, or when listing
	 * fails.
	 */
	public static final boolean storeExists(String store) {
		try {
			String[] stores = RecordStore.listRecordStores();

			if (stores != null) {
				for (int i = 0; i < stores.length; i++) {
					if (stores[i].equals(store)) {
						return (true);
					}
				}
				return (false);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
		}

		return (false);
	}

	/**
	 * The rank is the first slot with a slower time, so equal times go below existing ones.
	 * Example: [50,70,90,∞,∞] with 65 gives rank 1 and [50,65,70,90,∞]. It relies on checkScore
	 * having confirmed the time beats slot 4.
	 */
	public final void insertScore(String name) {
		// find the rank of the new time
		for (int i = 0; i < 5; i++) {
			if (newScoreTime >= highScoreTimes[currentLevel - 1][i])
				continue;
			newScoreRank = i;

			break;
		}
		// Shifts the slower entries down one place; the old slot 4 is lost.
		for (int i = 4; i > newScoreRank; i--) {
			highScoreNames[currentLevel - 1][i] = highScoreNames[currentLevel - 1][i - 1];
			highScoreTimes[currentLevel - 1][i] = highScoreTimes[currentLevel - 1][i - 1];
		}
		highScoreNames[currentLevel - 1][newScoreRank] = name;
		highScoreTimes[currentLevel - 1][newScoreRank] = newScoreTime;
		// The table is written to its store when the player leaves the high-score screen.
		scoresDirty[currentLevel - 1] = true;
	}

	// opens name entry when the time makes the top five
	public final boolean checkScore(int scoreTime) {
		// Reads every level's table from storage before comparing.
		loadHighScores();
		System.gc();
		newScoreRank = -1;

		// Only a time faster than the fifth slot opens name entry; otherwise the game stays on the
		// finished level screen.
		if (scoreTime < highScoreTimes[currentLevel - 1][4]) {
			newScoreTime = scoreTime;
			scoreMessage = "Your time is " + formatTime(scoreTime);
			skipPaint = true;

			nameEntryStartMillis = System.currentTimeMillis();
			gameState = 13;
		} else {
			gameState = 12;
		}

		// Always returns true; the result is carried by gameState.
		return true;
	}

	/**
	 * Each existing store holds record 1 with five (UTF name, int time) pairs. Missing stores keep
	 * the current in-memory entries, and a failing store is printed and skipped.
	 */
	private void loadHighScores() {
		for (int l = 0; l < 6; l++) {
			if (!storeExists(highScoreStores[l])) {
				continue;
			}

			try {
				RecordStore highScoreStore = RecordStore.openRecordStore(
						highScoreStores[l], false);

				byte[] data = highScoreStore.getRecord(1);
				ByteArrayInputStream input = new ByteArrayInputStream(data);
				DataInputStream dado = new DataInputStream(input);

				for (int i = 0; i < 5; i++) {
					highScoreNames[l][i] = dado.readUTF();
					highScoreTimes[l][i] = dado.readInt();
				}

				highScoreStore.closeRecordStore();

				scoresLoaded[l] = true;
			} catch (Exception e) {
				System.out.println(e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * The store is deleted and recreated so the table is again the single record with ID 1, which
	 * is where loadHighScores reads it.
	 */
	private void saveHighScores() {
		deleteStore(highScoreStores[currentLevel - 1]);

		try {
			RecordStore highScoreStore = RecordStore.openRecordStore(
					highScoreStores[currentLevel - 1], true);
			ByteArrayOutputStream output = new ByteArrayOutputStream(200);
			DataOutputStream oos = new DataOutputStream(output);

			for (int i = 0; i < 5; i++) {
				oos.writeUTF(highScoreNames[currentLevel - 1][i]);
				oos.writeInt(highScoreTimes[currentLevel - 1][i]);
			}

			highScoreStore.addRecord(output.toByteArray(), 0, output.size());
			highScoreStore.closeRecordStore();

			scoresDirty[currentLevel - 1] = false;
		} catch (Exception e) {
			System.out.println(e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Shows rank, name and time for the selected level, with a dotted line from the end of the
	 * name to the start of the time.
	 */
	public final void drawHighScores(Graphics g) {
		drawTopTitle("High Scores", g);

		g.setColor(0x018F1B);
		g.drawString("Level " + highScoreLevel, 88, 28, Graphics.TOP
				| Graphics.HCENTER);

		drawLeftLabel("Next", g);
		drawRightLabel("Back", g);

		g.setFont(boldFont);

		// Row spacing is the font height plus 8; the dotted line sits 4 px above the next row.
		int vStep = g.getFont().getHeight() + 8;

		for (int i = 0; i < 5; i++) {
			int y = 55 + (i * vStep);

			String timeStr;
			// Empty slots show "0" as their time.
			if (highScoreTimes[highScoreLevel - 1][i] == 1000000) {
				timeStr = "0";
			} else {
				timeStr = "" + formatTime(highScoreTimes[highScoreLevel - 1][i]);
			}

			String nameStr = highScoreNames[highScoreLevel - 1][i];

			int color;
			// the freshly entered score is highlighted
			if (i == newScoreRank && highScoreLevel == currentLevel)
				color = 0x018F1B;
			else
				color = 0xDA1D01;

			g.setStrokeStyle(Graphics.SOLID);

			g.setColor(color);

			g.drawString("" + (i + 1), 20, y, Graphics.TOP | Graphics.RIGHT);
			g.drawString(nameStr, 25, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(timeStr, 169, y, Graphics.TOP | Graphics.RIGHT);

			int startX = 25 + boldFont.stringWidth(nameStr) + 4;
			int endX = 169 - boldFont.stringWidth(timeStr) - 4;

			g.setStrokeStyle(Graphics.DOTTED);
			int lineY = y + vStep - 4;
			g.drawLine(startX, lineY, endX, lineY);
		}
	}

	/**
	 * Commits any pending letter and inserts the score, then shows the level's table with the new
	 * row highlighted.
	 */
	private void confirmName() {
		commitPendingKey();
		insertScore(playerNameBuffer.toString());
		highScoreLevel = currentLevel;
		gameState = 4;
	}

	/**
	 * Reads two ints from record 1: the last level chosen and the sound setting. A failure closes
	 * the store if it was opened and leaves the current values.
	 */
	public final void loadSettings() {
		RecordStore settingsStore = null;

		try {
			if (storeExists(SpringyCanvas.settingsStore)) {
				settingsStore = RecordStore.openRecordStore(
						SpringyCanvas.settingsStore, false);

				byte[] data = settingsStore.getRecord(1);
				ByteArrayInputStream input = new ByteArrayInputStream(data);
				DataInputStream dado = new DataInputStream(input);

				currentLevel = dado.readInt();
				soundOn = dado.readInt();

				settingsStore.closeRecordStore();

				settingsLoaded = true;
			}
		} catch (Exception e) {
			try {
				if (settingsStore != null)
					settingsStore.closeRecordStore();
			} catch (RecordStoreException e1) {
			}
			e.printStackTrace();
		}
	}

	/**
	 * Deletes and recreates the store so the single record is ID 1 again.
	 */
	public final void saveSettings() {
		try {
			try {
				if (storeExists(SpringyCanvas.settingsStore))
					RecordStore.deleteRecordStore(SpringyCanvas.settingsStore);
			} catch (RecordStoreException e) {
				e.printStackTrace();
			}

			RecordStore settingsStore = RecordStore.openRecordStore(
					SpringyCanvas.settingsStore, true);
			ByteArrayOutputStream output = new ByteArrayOutputStream(20);
			DataOutputStream oos = new DataOutputStream(output);

			oos.writeInt(currentLevel);
			oos.writeInt(soundOn);

			settingsStore.addRecord(output.toByteArray(), 0, output.size());
			settingsStore.closeRecordStore();

			settingsDirty = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Yellow background with red rules under the title and above the bottom labels.
	 */
	public final void drawFrame(Graphics g) {
		g.setColor(0xFEF001);

		g.fillRect(0, 0, 176, 220);

		g.setColor(0xDA1D01);
		g.drawLine(0, 18, 176, 18);
		g.drawLine(0, 20, 176, 20);
		g.drawLine(0, 202, 176, 202);
	}

	/**
	 * Offsets are from (88, 110), the centre of the 176 px width, with text hanging below the
	 * point.
	 */
	public final void drawOffsetText(String string, int dx, int dy,
			Graphics gfx, int color) {
		gfx.setFont(boldFont);

		gfx.setColor(color);

		gfx.drawString(string, 88 + dx, 110 + dy, Graphics.TOP
				| Graphics.HCENTER);
	}

	/**
	 * Centred title along the top edge.
	 */
	public final void drawTopTitle(String string, Graphics gfx) {
		gfx.setFont(boldFont);

		gfx.setColor(0x018F1B);

		gfx.drawString(string, 88, 2, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Centred text near the bottom, used for the help page number.
	 */
	public final void drawBottomTitle(String string, Graphics gfx) {
		gfx.setFont(boldFont);

		gfx.setColor(0x018F1B);

		gfx.drawString(string, 88, 205, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Shows nine lines of helpText per page; lines past index 34 are skipped, so page 4 has eight.
	 */
	private void drawHelp(Graphics g) {
		int vOffset = 35;
		int rowHeight = 2;

		drawFrame(g);

		// nine lines per page
		for (int i = helpPage * 9; i < (helpPage + 1) * 9; i++) {
			if (i > 34)
				continue;
			switch (i) {
			case 18:
				g.setFont(boldFont);
				g.setColor(0x018F1B);
				g.drawString(helpText[i], 88, vOffset, Graphics.TOP
						| Graphics.HCENTER);
				break;

			case 20:
			case 22:
			case 24:
			case 26:
			case 28:
			case 30:
			case 32:
			case 34:
				g.setFont(boldFont);
				g.setColor(0x018F1B);
				g.drawString(helpText[i], 15, vOffset, Graphics.TOP
						| Graphics.LEFT);
				break;

			default:
				g.setFont(boldFont);
				g.setColor(0xDA1D01);
				g.drawString(helpText[i], 15, vOffset, Graphics.TOP
						| Graphics.LEFT);
				break;
			}
			// Each line advances by the font height plus 2 px.
			vOffset += g.getFont().getHeight() + rowHeight;
		}

		drawBottomTitle("Page " + (helpPage + 1) + " of " + 4, g);
		drawTopTitle("Help", g);
		drawRightLabel("Back", g);
	}

	/**
	 * Created when the class loads, before any canvas exists; the game calls play on them for
	 * music and effects.
	 */
	public static final SoundPlayer mainMusic = new SoundPlayer("/main1.mid", 1);
	public static final SoundPlayer appleSound = new SoundPlayer("/apple1.amr");
	public static final SoundPlayer bonusSound = new SoundPlayer("/bonus1.amr");
	public static final SoundPlayer catapultSound = new SoundPlayer(
			"/catapult1.amr");
	public static final SoundPlayer deathSound = new SoundPlayer("/death1.amr");
	public static final SoundPlayer glideSound = new SoundPlayer("/glide1.amr");
	public static final SoundPlayer jumpSound = new SoundPlayer("/jump1.amr");
	public static final SoundPlayer rollSound = new SoundPlayer("/roll1.amr");
	public static final SoundPlayer teleportSound = new SoundPlayer("/teleport1.amr");
	public static final SoundPlayer warningSound = new SoundPlayer("/warning1.amr");
}
