/*
 * Runs the whole game on one full-screen canvas. A thread repaints about 18 times a second, and
 * paint hands each frame to dispatchFrame, which switches on appState between splash screens,
 * menus, stepwise loading, play and the mission report. Nearly all state lives in static fields
 * shared by these methods: flags is a bank of booleans, and saveBuffer is both the stored record
 * and a set of live settings, such as the mode to run in saveBuffer[8]. Play frames go by gameMode
 * to runFrame, updateAndDraw, the wave puzzle or the message screen. Key events become mask bits
 * in heldKeys, which paint turns into edge-triggered pressedKeys, while a second thread plays the
 * tracks queued through requestTrack.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   /**
    * Cleared by the first showNotify, so the first time the canvas is shown does not open the
    * resume menu 24.
    */
   public static boolean running = true;
   /**
    * What to restore after the app was hidden: hideNotify saves appState, menuId and previousMenu
    * here, and command 33 brings them back.
    */
   public static int resumeState = -1;
   public static int resumeMenu = -1;
   public static int resumePreviousMenu = -1;
   /**
    * The loaded level. runInitStep and loadLevelStep create it, unloadLevel releases it, and it
    * draws the map layers behind and in front of the sprites.
    */
   public static GameData levelData = null;
   /**
    * Top-left corner of the view in map pixels. It is copied to GameData.scrollX and scrollY for
    * drawing, and the camera code clamps it to 0..GameData.maxCameraX and 0..maxCameraY.
    */
   public static int cameraX = 0;
   public static int cameraY = 0;
   /**
    * Set by finishSequence for a sticky sequence. runFrame calls beginTransition once painting is
    * done and then clears it.
    */
   public static boolean transitionPending = false;
   /**
    * Shared boolean switches. Uses shown in the code: flags[1] menus over a paused game, flags[8]
    * a camera pan running, flags[10] and flags[11] panel redraws, flags[18] a text page still
    * typing, flags[19] the aiming view, flags[20] the aiming mode and flags[21] fire pressed.
    */
   public static boolean[] flags = new boolean[28];
   public static int trackCount;
   /**
    * One stream per track, cut from "/m" by prepareMusic. playTrack resets a stream before each
    * new player reads it.
    */
   public static ByteArrayInputStream[] trackStreams = null;
   public static int[] trackOffsets = null;
   public static Player musicPlayer = null;
   public static String[] mimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
   /**
    * Counts frames since playTrack last started a player. requestTrack without force needs at
    * least 15.
    */
   public static int frameCount = 0;
   /**
    * The palette tables are indexed by levelIndex (0..6). An offset of 0 keeps the image's own
    * palette; otherwise loadImage copies size * 3 + 4 bytes from that offset in the file.
    */
   public static final short[] image3PaletteOffsets = new short[]{0, 0, 449, 0, 449, 0, 443};
   public static final short[] image3PaletteSizes = new short[]{0, 0, 132, 0, 132, 0, 130};
   public static final short[] image10PaletteOffsets = new short[]{0, 0, 440, 0, 440, 0, 272};
   public static final short[] image10PaletteSizes = new short[]{0, 0, 129, 0, 129, 0, 73};
   public static final short[] image7PaletteOffsets = new short[]{0, 0, 0, 209, 0, 209, 209};
   public static final short[] image7PaletteSizes = new short[]{0, 0, 0, 52, 0, 52, 52};
   /**
    * Weather per level: 1 gives streak lines with flashes, 2 gives falling stars and 0 gives none.
    */
   public static final byte[] levelEffects = new byte[]{0, 1, 0, 0, 1, 2, 2};
   /**
    * Game mode of each level, stored in saveBuffer[8] when the level is picked or reached.
    */
   public static final byte[] levelGameModes = new byte[]{0, 0, 0, 3, 0, 0, 3};
   /**
    * Index of the last help section, counted from the spaces in text 119. helpPage stays within
    * 0..lastHelpPage.
    */
   public static int lastHelpPage = 0;
   public static int helpPage = 0;
   /**
    * Held keys of the last frame, kept by paint to derive pressedKeys. The wave puzzle reads it as
    * the held state.
    */
   public static int previousKeys = 0;
   /**
    * Keys that went down since the last frame, as mask bits from keyCodeToMask.
    */
   public static int pressedKeys = 0;
   /**
    * Mask bits of the key held now. keyPressed replaces the value, so it holds at most one key.
    */
   public static int heldKeys = 0;
   /**
    * Mask bits of releases that did not match the held key.
    */
   public static int strayReleases = 0;
   /**
    * keyPressed ignores presses while this is positive. The run loop counts it down once per frame
    * while shown.
    */
   public static int keyLockFrames = 0;
   public static boolean cursorClamped = false;
   /**
    * One past the last sprite index the current minigame set up.
    */
   public static short miniGameSpriteEnd = 0;
   /**
    * Minigame frame sprites, made lazily and disposed by releaseMiniGameFrame.
    */
   public static Sprite borderSprite;
   public static Sprite cursor;
   /**
    * Free cells of the 3x3 grid in gameMode 2, indexed by row * 3 + column. A cell is taken while
    * a target stands in it.
    */
   public static boolean[] availableSlots;
   /**
    * Grid geometry for gameMode 2, set by initMiniGame. getRowY shows the one cell that differs.
    */
   public static short[] columnX;
   public static short[] gridRowY;
   /**
    * Row and column of the cell being drawn. updateAndDraw sets them, and clipToEntity and
    * drawSprite read them.
    */
   private static byte slotRow = 0;
   private static byte slotColumn = 0;
   /**
    * Grid targets currently up; updateAndDraw lets at most 3 stand at once.
    */
   public static byte targetsUp = 0;
   public static byte lastPhase = 0;
   /**
    * Targets finished this round. Mode 1 wins at 30, mode 2 at levelSpriteCount - 1.
    */
   public static byte targetsDone = 0;
   public static Image redOverlay;
   public static int[] pixelBuffer;
   /**
    * The stored 1001-byte record, also used for live settings: [0] and [1] option toggles (music
    * plays only with [0] at 0), [2] text section, [3] saved level (-1 none), [5] 1 in campaign
    * play, [7] levels offered, [8] mode to run, [10] a counter raised by clean wins, [11] score
    * entries, [12] level of a mid-level save (100 none). Names and scores start at 13 and the
    * mode-0 state at 151.
    */
   public static final byte[] saveBuffer = new byte[1001];
   public static InputStream inputStream = null;
   /**
    * Resource index from "/a.bin", loaded by loadIndex and dropped by releaseIndex.
    */
   public static byte[] indexData = null;
   public static int resourceCount = 0;
   public static int[] resourceOffsets = null;
   /**
    * Ends both the frame loop and the music thread. The frame loop then destroys the app.
    */
   public static boolean quitRequested;
   /**
    * True while the canvas is hidden. The frame loop only yields then.
    */
   public static boolean hidden = false;
   /**
    * Top-level state for dispatchFrame: 0 and 1 splash, 2 play, 3 menus, 4 mission report, 5 and 7
    * level loading (7 for the minigames), and 6 the init steps before a menu reopens.
    */
   public static int appState = 0;
   /**
    * Play mode. dispatchFrame sends 0, 1, 3 and 4 to runFrame, 2 to updateAndDraw, 5 to the wave
    * puzzle and 6 to the message screen. advanceLevel sets 7 while the report shows.
    */
   public static byte gameMode = 0;
   /**
    * Frames played since the level started. Sequence triggers wait until it is positive.
    */
   public static long playFrames = 0L;
   /**
    * Clock of mode 4, one tick per frame of cursor handling. The round fails at 1440.
    */
   public static long dayTicks = 0L;
   /**
    * Mode to restore when level select was used outside the campaign.
    */
   public static byte previousGameMode = 0;
   /**
    * Step counter shared by the loading state machines. drawProgressBar advances it.
    */
   public static short loadStep = 0;
   /**
    * Step count that the progress bar divides by, so it must be non-zero whenever the bar is
    * drawn.
    */
   public static byte loadStepTotal = 0;
   public static Random random = new Random();
   /**
    * Bresenham state for camera pans, set up by setScrollTarget and stepped by updateCamera.
    */
   public static int panError = 0;
   public static int panStepX;
   public static int panStepY;
   /**
    * Camera pan target, already clamped to the map.
    */
   public static int targetX;
   public static int targetY;
   public static int panDeltaY = 0;
   public static int panDeltaX = 0;
   /**
    * Cursor acceleration, raised by raiseSpeed. keyReleased resets it to 1.
    */
   public static short speed = 4;
   public static int hudOffset = 0;
   public static int hintTimer = 0;
   public static byte moveType = -1;
   private static int aimStepX;
   private static int aimStepY;
   /**
    * {sprite index, x, point x, point y}, as set by setPointer.
    */
   public static int[] pointerTarget = new int[]{-1, -1, -1, -1};
   /**
    * Unit steps for the eight facings, clockwise from (0, -1). Shifting a step left by 4 gives a
    * point 16 px away.
    */
   public static final byte[][] directions = new byte[][]{{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
   public static int currentLevel;
   /**
    * Panel buttons that need redrawing. drawControls clears each one after drawing it.
    */
   public static boolean[] dirtyButtons = new boolean[3];
   /**
    * Blink state of the panel message: blinkSteps counts the on and off phases left, and
    * blinkDelay counts the frames left in the current phase.
    */
   public static int blinkDelay = 0;
   public static int blinkSteps = 0;
   public static int lineGap;
   /**
    * Eight-step loop that moves the aiming window along a small diamond path, up to 2 px from
    * centre.
    */
   public static final short[] wobbleOffsetsX = new short[]{-2, -1, 0, 1, 2, 1, 0, -1};
   public static final short[] wobbleOffsetsY = new short[]{0, -1, -2, -1, 0, 1, 2, 1};
   public static int wobbleStep = 0;
   /**
    * Size of image 31, the aiming window, read when it loads.
    */
   public static int aimWindowWidth = 0;
   public static int aimWindowHeight = 0;
   /**
    * Which orders were given this frame, by order number. actionUsed[0] is set in mode 3.
    */
   public static boolean[] actionUsed = new boolean[7];
   public static boolean[] actionFlags = new boolean[3];
   /**
    * Image slots by index. loadImage fills a slot from "/i" + (index + 1), and setting a slot to
    * null frees it.
    */
   public static Image[] images = new Image[50];
   /**
    * Glyph widths per font, indexed through charIndex. The offset arrays are their running sums.
    */
   public static byte[] fontWidths = null;
   public static byte[] bigFontWidths = null;
   public static byte[] digitFontWidths = null;
   /**
    * Maps a character code to its glyph slot; built in runLoadStep step 12.
    */
   public static byte[] charIndex = null;
   public static short[] fontOffsets = null;
   public static short[] bigFontOffsets = null;
   public static short[] digitFontOffsets = null;
   /**
    * Number of trigger points in the level.
    */
   public static short sequenceCount;
   /**
    * Index of the running sequence, or -1 when none is running.
    */
   public static short activeSequence = -1;
   public static int sequenceStep = -1;
   public static int lastPlayedStep = -1;
   /**
    * Letterbox bar size in tens of pixels: 16 covers the screen and 6 is the open view.
    */
   public static int letterboxSize = 16;
   /**
    * Number of sprite slots used for updates and drawing.
    */
   public static int levelSpriteCount;
   /**
    * Sprite index of the controlled unit.
    */
   public static byte playerIndex = -1;
   /**
    * The leading sprite slots that hold units. Triggers, scoring and id lookups scan only these.
    */
   public static int unitCount = 0;
   /**
    * Depth-sort keys and the sprite index for each, sized to the layer-1 count in loadLevelStep.
    */
   public static int[] sortKeys = null;
   public static short[] drawOrder = null;
   private static int sortableCount = 0;
   private static int sortedCount = 0;
   private static int[] pairScratch = new int[2];
   /**
    * Calls left until drawSortedSprites rebuilds the order. 0 forces a rebuild on the next call.
    */
   private static byte resortCountdown = 0;
   public static Sprite playerSprite;
   public static TileMap puzzleArt;
   public static TileMap menuArt;
   /**
    * Pool of 25 effect sprites made by initLevelSprites. slot >= 0 marks one in use.
    */
   public static Sprite[] effectPool = new Sprite[25];
   /**
    * Four sprites placed around a kind-3 unit, with their map positions in orbiterX and orbiterY.
    */
   public static Sprite[] orbiters = null;
   public static int[] orbiterX = null;
   public static int[] orbiterY = null;
   public static short[] effectTimers = new short[6];
   public static byte[][] offsetTableA = new byte[][]{{0, -8, -8}, {0, 8, 8}, {0, -8, 8}, {0, 0, 0}};
   public static byte[][] bounceTable = new byte[][]{{0, -8, 8}, {0, -8, 8}, {0, 0, 0}, {0, -8, 8}};
   public static byte rotationCount = 4;
   public static byte hitState = 0;
   /**
    * The cursor sprite. Its animation also shows what fire would do.
    */
   public static Sprite playCursor;
   public static Sprite panelSprite;
   /**
    * Id of the sprite under the cursor, or -1 when none.
    */
   public static int targetId = -1;
   /**
    * Current level, 0..6. advanceLevel sets it to -1 after the last level.
    */
   public static byte levelIndex = 0;
   public static long splashStartTime = 0L;
   /**
    * Holds the hide timestamp while hidden, then the time spent hidden after showNotify.
    */
   public static long hiddenTime = 0L;
   public static Sprite portraitSprite;
   public static Sprite reportSprite;
   public static Sprite bonusSprite;
   public static int animFrameA = 0;
   public static int animFrameB = 0;
   public static int animCounter = 0;
   /**
    * Index in messageText of the next word to type.
    */
   public static int textPos = 0;
   /**
    * Frames since the page started. 0 triggers the page setup, and -1 delays that by one frame.
    */
   public static int pageTicks = 0;
   public static int textStallCount = 0;
   public static short portraitAnim = 0;
   /**
    * Text id of the message screen, kept so resuming can reopen it.
    */
   public static int messageId;
   public static String messageText;
   public static String currentWord;
   /**
    * Where the next word is drawn. lineStartX is the left margin used after a newline.
    */
   public static int lineX = 0;
   public static int lineY = 0;
   public static int lineStartX = 0;
   /**
    * Saved animation state of the report picture and its overlay, since both share reportSprite.
    */
   public static int reportPictureAnim = 0;
   public static int reportPictureFrame = 0;
   public static int reportOverlayFrame = 0;
   public static short reportPictureTicks = 0;
   public static short reportOverlayTicks = 0;
   public static int reportTextId = 0;
   /**
    * Page breaks still ahead in the current text. wrapText raises it and paging lowers it.
    */
   public static byte pagesLeft = 0;
   /**
    * Frames until the ending fires once roundResult is set. Whatever ends the round sets it to 4.
    */
   public static short endCountdown = -1;
   public static byte attackTimer = -1;
   /**
    * Play time in ms, banked at each pause. startTime marks the last resume.
    */
   public static long elapsedTime;
   public static long startTime;
   /**
    * Per-level counters by stat index. levelScore holds their points total.
    */
   public static short[] levelStats = new short[6];
   /**
    * Copy of the stats at the level start or end, used by the report and the minigame counters.
    */
   public static short[] savedStats = new short[6];
   public static short levelScore;
   public static short savedLevelScore;
   /**
    * Score total over the campaign, entered into the score table at the end.
    */
   public static short campaignScore;
   /**
    * Failed rounds in this play. Any failure keeps flags[15] off at the end.
    */
   public static byte failCount = 0;
   public static Random waveRandom;
   public static final int[] xOffsets = new int[]{70, 95, 120};
   public static final int[] yOffsets = new int[]{50, 75, 100};
   public static final short[] widths = new short[]{168, 151, 182, 213};
   public static final short[] heights = new short[]{283, 301, 301, 288};
   public static final short[] frameDelays = new short[]{126, 126, 158};
   public static final short[] frameLengths = new short[]{279, 296, 296};
   public static final short[] cooldownTimes = new short[]{64, 32, 32};
   public static final short[] frameSteps = new short[]{20, 6, 6, 8};
   public static final short[] frameLinks = new short[]{2, 194, 218};
   public static String moreGamesUrl = "";
   public static byte savedLevelIndex;
   public static byte savedGameMode;
   /**
    * Counts two ticks per frame of the blinking prompt.
    */
   public static byte blinkTick;
   /**
    * Four backdrop drift directions: the x steps in 0..3 and the y steps in 4..7.
    */
   public static byte[] backdropSteps;
   public static byte backdropDirection = 1;
   /**
    * Code of the key held now, or -999 when none.
    */
   private static int heldKeyCode = -999;
   /**
    * Graphics from the latest paint call, for code that draws outside paint.
    */
   public static Graphics graphics;
   /**
    * Multiplier on the frame time. 1 gives 1000 / 18 = 55 ms per frame.
    */
   public int frameTimeScale = 1;
   public static int pushDistance = 0;
   public static byte defaultFrame = 9;
   /**
    * Shared cursor of every binary reader and writer. Each sets it itself, so their calls must not
    * interleave.
    */
   public static int readPos = 0;
   /**
    * For each menu id: the title text id, the item text ids, then two soft-key text ids. Bit 0x80
    * on an entry hides it.
    */
   public static int[][] menuTexts = new int[][]{{3, 4, 5, 6, 7, 8, 1, 0}, {0, 10, 13, 54, 56}, {0, 16, 17, 18, 148, 149, 22, 23, 24, 25, 26, 1, 0}, {32, 33, 52, 53}, {36, 57, 15}, {37, 58, 59}, {37, 58, 59}, {27, 39, 40, 41, 42, 43, 44, 45, 1, 2}, {23, 10, 13, 3, 1, 2}, {24, 31, 30, 1, 2}, {31, 54, 2}, {30, 0, 2}, {25, 0, 2}, {38, 52, 53}, {28, 17, 61, 29, 147, 23, 24, 15, 26, 1, 2}, {29, 52, 53}, {66, 52, 53}, {96, 29, 15, 1, 0}, {97, 54, 0}, {63, 97, 17, 0}, {22, 0, 2}, {34, 52, 53}, {35, 52, 53}, {0, 54, 15}, {28, 0, 2}};
   /**
    * Commands that handleCommand runs, in parallel with menuTexts. The last two belong to the key
    * masks 32 and 64.
    */
   public static byte[][] menuCommands = new byte[][]{{0, 1, 1, 1, 1, 1, 1, 0}, {0, 12, 12, 12, 22}, {0, 3, 4, 5, 14, 6, 7, 8, 9, 10, 11, 12, 0}, {0, 26, 26, 27}, {15, 15, 31}, {16, 16, 17}, {16, 16, 17}, {0, 18, 18, 18, 18, 18, 18, 18, 18, 19}, {0, 22, 22, 23, 12, 19}, {0, 24, 25, 12, 19}, {0, 0, 19}, {0, 0, 19}, {0, 0, 19}, {26, 26, 27}, {0, 28, 29, 30, 13, 8, 9, 31, 11, 12, 19}, {26, 26, 27}, {26, 26, 27}, {0, 30, 31, 12, 0}, {29, 29, 0}, {0, 4, 4, 0}, {0, 0, 19}, {26, 26, 27}, {26, 26, 27}, {26, 26, 31}, {0, 0, 33}};
   /**
    * The menuTexts row of the open menu.
    */
   public static int[] currentMenu;
   /**
    * Row of the highlighted item. Rows start at 1.
    */
   public static int menuCursor;
   public static int menuId;
   public static int visibleItemCount;
   /**
    * Menu shown before the current one. 25 stands for play.
    */
   public static int previousMenu;
   /**
    * Menu to open once the appState 6 steps are done.
    */
   public static int pendingMenu;
   public static int pendingMenuCursor;
   /**
    * Number of wrapped lines held in lines. lineScroll is the first one shown.
    */
   public static int textLineCount;
   public static int lineScroll;
   /**
    * Wrapped text lines for menus, help and panel messages.
    */
   private static String[] lines = new String[150];
   /**
    * Strings 1 to 3 of each of the five text sections.
    */
   private static byte[][][] languageTexts;
   /**
    * Strings of the current section, by text id.
    */
   private static byte[][] texts;
   /**
    * The four letters of the name being entered.
    */
   private static char[] nameLetters = new char[4];
   private static int nameCursor = 0;
   private static String playerName;
   public static int scoreScroll = 0;
   /**
    * Score table, highest first. saveBuffer[11] holds the entry count.
    */
   public static String[] scoreNames = new String[10];
   public static long[] scoreValues = new long[10];
   public static byte[] scoreLevels = new byte[10];
   /**
    * Line of sight from the unit to the cursor, as last measured.
    */
   private static boolean cursorInSight = true;
   private static boolean cursorBlocked = false;
   /**
    * Tagged sprites at the level start, and how many have gone since. When all are gone the round
    * is won.
    */
   public static byte taggedCount = 0;
   public static byte taggedRemoved = 0;
   /**
    * Round outcome: 0 none, 2 won, 4 failed, and 8 ends like 2. pauseGame checks for 1.
    */
   public static byte roundResult = 0;
   /**
    * Big-endian sine values for 0..90 degrees, four bytes each.
    */
   private static byte[] sineTable;
   /**
    * Wave puzzle values: the player's wave height and half period, and the target values they must
    * match.
    */
   private static int waveHeight = 60;
   private static int waveWidth = 33;
   private static int targetWaveHeight = 0;
   private static int targetWaveWidth = 0;
   private static long phaseStartTime = 0L;
   private static String signalText;
   /**
    * 0 while adjusting, 1 while the success text shows, 2 while the decoded message shows.
    */
   private static byte signalPhase = 0;
   private static byte signalTextIndex = 0;
   /**
    * Horizontal shift of the drawn waves, in pixels.
    */
   private static int waveOffset = 0;
   private static int blinkToggle = 0;
   /**
    * Star positions and flags, with the speed in the high nibble and the shape in bit 0.
    */
   private static short[] starX = new short[80];
   private static short[] starY = new short[80];
   private static byte[] starFlags = new byte[80];
   /**
    * Makes drawStars place every star on first use.
    */
   private static boolean starsNeedInit = true;
   /**
    * Streak line state in 3 rows of 30, made by initLines.
    */
   private static int[][] streakX;
   private static int[][] streakY;
   private static int[][] streakLengths;
   private static short streakTick = 0;
   /**
    * Negative countdown to the next lightning flash. drawLines flashes while it is 0 or more.
    */
   private static int flashCounter = 0;
   public static byte[] streakSpeeds;
   public static int[] streakColors;
   /**
    * Track last started by selectTrack, or -1 before any.
    */
   public static int currentTrack = -1;
   public static byte[] trackData = null;
   /**
    * While set, requestTrack ignores every request.
    */
   public static boolean musicHeld = false;
   /**
    * Guards queuedTrack. The music thread waits on it, and -1 means no track is queued.
    */
   public static final Object lock = new Object();
   public static int queuedTrack = -1;
   public static int trackVolume;

   /**
    * Makes this canvas current, then starts two threads: this object's run loop, which repaints
    * each frame, and a music thread that plays tracks posted through requestTrack. Full-screen
    * mode is requested last.
    */
   public GameCanvas() {
      Display.getDisplay(CMIDlet.instance).setCurrent(this);
      (new Thread(this)).start();
      // plays queued tracks until shut down
      (new Thread(new Runnable() {
         public final void run() {
            // Runs until quitRequested is set. Each wake-up drains queuedTrack under the lock and resets
            // it to -1, so a request posted while selectTrack is busy is picked up on the next
            // pass, and the thread waits only while nothing is queued. selectTrack is also called
            // once with -1 before that. An interrupt is ignored and treated like a wake-up.
            while (!GameCanvas.quitRequested) {
               // The queue is tested inside the lock, so a notify from requestTrack cannot arrive
               // between the test and the wait. wait releases the lock while blocked.
               try {
                  synchronized (GameCanvas.lock) {
                     if (GameCanvas.queuedTrack < 0)
                        GameCanvas.lock.wait();
                  }
               } catch (InterruptedException localInterruptedException) {
               }
               int track;
               do {
                  synchronized (GameCanvas.lock) {
                     track = GameCanvas.queuedTrack;
                     GameCanvas.queuedTrack = -1;
                  }
                  // selectTrack returns at once for a negative index, so the last pass, which
                  // finds the queue empty, plays nothing and ends the inner loop.
                  GameCanvas.selectTrack(track, 1);
               } while (track >= 0);
            }
         }
      })).start();
      this.setFullScreenMode(true);
   }

   /**
    * Loads images[index] once; a slot already loaded returns at once. The file is "/i" followed by
    * index + 1, except index 49, which reads the file of index 8 ("/i9"). Each failed attempt
    * waits 500 ms and tries again, so the call returns only after createImage succeeds.
    */
   public static final void loadImage(int index) {
      if (images[index] != null) {
         return;
      }
      boolean loaded = false;
      while (!loaded) {
         loaded = true;
         try {
            byte[] data = loadBinary("/i" + ((index == 49 ? 8 : index) + 1));
            // copy the level's palette over the default one
            switch (index) {
               case 3:
               case 29:
                  // An offset of 0 for the current levelIndex keeps the file's own palette.
                  // Otherwise the level's block overwrites the bytes from offset 41; a size of 132
                  // copies 132 * 3 + 4 = 400 bytes. Images 3/29 and 10/30 skip the copy when
                  // saveBuffer[8] is 2, while image 7 never does.
                  if (image3PaletteOffsets[levelIndex] != 0 && saveBuffer[8] != 2) {
                     System.arraycopy(data, image3PaletteOffsets[levelIndex], data, 41, image3PaletteSizes[levelIndex] * 3 + 4);
                  }
                  break;
               case 7:
                  if (image7PaletteOffsets[levelIndex] != 0) {
                     System.arraycopy(data, image7PaletteOffsets[levelIndex], data, 41,
                           image7PaletteSizes[levelIndex] * 3 + 4);
                  }
                  break;
               case 10:
               case 30:
                  if (image10PaletteOffsets[levelIndex] != 0 && saveBuffer[8] != 2) {
                     System.arraycopy(data, image10PaletteOffsets[levelIndex], data, 41, image10PaletteSizes[levelIndex] * 3 + 4);
                  }
                  break;
               case 49:
                  // Image 49 always takes the 79 bytes at offset 128 as its block at 41, which
                  // sets it apart from image 8 read from the same file.
                  System.arraycopy(data, 128, data, 41, 79);
                  break;
            }
            // A failed read or decode throws. The exception is swallowed and images[index] stays
            // null, which drives the retry below.
            images[index] = Image.createImage(data, 0, data.length);
         } catch (Exception localException) {
         }
         if (images[index] == null) {
            loaded = false;
            sleepMillis(500);
         }
      }
   }

   /**
    * stat indexes levelStats (six entries) and counts one event. The points go to levelScore, the
    * running total for the current level.
    */
   public static final void addScore(short stat, short points) {
      ++levelStats[stat];
      // The score wraps on overflow because it is kept as a short.
      levelScore = (short) (levelScore + points);
   }

   /**
    * heldKeys is cleared too, so a key still down counts again only after its next keyPressed.
    * Screens call this to drop stray input after a change.
    */
   public static final void resetInput() {
      previousKeys = 0;
      pressedKeys = 0;
      heldKeys = 0;
      strayReleases = 0;
   }

   /**
    * Draws in a fixed order: the static sprites of GameData, then every pooled effect that holds a
    * slot, then the four orbiters when drawEffects is set and they exist.
    */
   private static final void drawSprites(Graphics graphics, boolean drawEffects) {
      for (int i = 0; i < GameData.staticCount; i++) {
         if (GameData.staticSprites[i] != null)
            GameData.staticSprites[i].draw(graphics);
      }
      for (int i = 0; i < 25; i++) {
         if ((effectPool[i] != null) && (effectPool[i].slot >= 0))
            effectPool[i].draw(graphics);
      }
      if (drawEffects) {
         for (int i = 0; i < 4; i++)
            if ((orbiters != null) && (orbiters[i] != null))
               orbiters[i].draw(graphics);
      }
   }

   /**
    * Draws only sprites whose frame layer equals type and that are not removed, over the first
    * levelSpriteCount slots. paintWorld uses it for layers 0 and 2, while layer 1 goes through the
    * depth sort.
    */
   private static final void drawSpritesOfType(Graphics graphics, byte type) {
      for (int i = 0; i < levelSpriteCount; i++)
         if ((GameData.sprites[i] != null) && (GameData.sprites[i].frame.layer == type) && (!GameData.sprites[i].removed))
            GameData.sprites[i].draw(graphics);
   }

   /**
    * Hoare partition on sortKeys around the middle element. Every swap is mirrored in drawOrder so
    * each sort key stays paired with its sprite index. On return pairScratch holds {start of right
    * part, end of left part}.
    */
   private static final void partition(int p, int r) {
      // The pivot is read by value before the scans, so swaps that move it do not change the
      // comparison. At worst each scan stops on the pivot, which keeps both inside p..r.
      int key = sortKeys[((p + r) >> 1)];
      int i = p;
      int j = r;
      for (; ; ) {
         for (; sortKeys[i] < key; i++) ;
         for (; sortKeys[j] > key; j--) ;
         if (i <= j) {
            int tmp = sortKeys[i];
            sortKeys[i] = sortKeys[j];
            sortKeys[j] = tmp;
            short tmp2 = drawOrder[i];
            drawOrder[i] = drawOrder[j];
            drawOrder[j] = tmp2;
            i++;
            j--;
          }
        if (i > j)
          break;
       }
       pairScratch[0] = i;
       pairScratch[1] = j;
     }

   /**
    * Recursive quicksort over sortKeys[p..r], with drawOrder carried along. A range of one element
    * or fewer ends the recursion.
    */
   private static final void quickSort(int p, int r) {
      if (p < r) {
         partition(p, r);
         int q = pairScratch[0];
         quickSort(p, pairScratch[1]);
         quickSort(q, r);
      }
   }

   // the sort order is rebuilt only every fourth frame
   private static final void drawSortedSprites(Graphics graphics) {
      // Rebuilds the order when resortCountdown reaches 0, then sets it to 3, so the rebuild runs on one
      // call in four. The other three calls draw the stored order, so sprites removed or hidden
      // since the last rebuild are still drawn until the next one.
      if (resortCountdown == 0) {
         fillActiveList();
         resortCountdown = 3;
      } else {
         resortCountdown -= 1;
      }
      // drawOrder entries index GameData.sprites directly. runFrame and script op 6 zero
      // resortCountdown when they empty a slot, so the next call rebuilds the order before any
      // stored index is drawn.
      for (int i = 0; i < sortedCount; i++)
         GameData.sprites[drawOrder[i]].draw(graphics);
   }

   private static final void fillActiveList() {
      sortedCount = 0;
      for (short i = 0; i < levelSpriteCount; i++) {
         // Only live, visible sprites of frame layer 1 are depth-sorted. sortKeys and drawOrder
         // need room for levelSpriteCount entries.
         if ((GameData.sprites[i] == null) || (GameData.sprites[i].removed) || (GameData.sprites[i].frame.layer != 1) || (!GameData.sprites[i].visible))
            continue;
         sortKeys[(sortedCount)] = GameData.sprites[i].frame.sortKey;
         drawOrder[(sortedCount++)] = i;
      }
      // With sortedCount 0 this is quickSort(0, -1), which returns without work.
      quickSort(0, sortedCount - 1);
   }

   /**
    * Leaves play for the result screens. roundResult 2 or 8 goes through returnToMenu to menu 18,
    * and 4 resets the bonus animation counters, loads image 45 and goes to menu 17. Any other
    * value only unpauses and frees images.
    */
   private static final void showMissionResult() {
      flags[1] = false;
      releaseImages();
      switch (roundResult) {
         case 2:
         case 8:
            returnToMenu(18, 0);
            break;
         case 4:
            animFrameB = 0;
            animFrameA = 0;
            animCounter = 0;
            loadImage(45);
            returnToMenu(17, 0);
            return;
      }
   }

   /**
    * Only records the target state and argument and sets appState/loadStepTotal. The switch itself is not
    * made here.
    */
   public static final void returnToMenu(int menu, int row) {
      // dispatchFrame sees appState 6 and runs runInitStep and drawProgressBar each frame until
      // loadStep passes 5, then opens pendingMenu at pendingMenuCursor. loadStepTotal 5 sizes the
      // progress bar for those steps.
      appState = 6;
      loadStepTotal = 5;
      loadStep = 0;
      flags[6] = false;
      pendingMenu = menu;
      pendingMenuCursor = row;
   }

   /**
    * Draws and runs the mission report (appState 4): colour bands from ColorTable, the animated
    * picture and overlay from reportSprite, then the report text typed one word every ten frames
    * from y 240. Confirm pages through the text and then leaves through showMissionResult; key
    * mask 64 opens menu 16 instead.
    */
   private static final void drawMissionReport(Graphics g) {
      g.setClip(0, 0, 240, 320);
      // One 32-pixel band per ColorTable entry, from the top down. Ten entries would fill the 320
      // rows.
      for (int j = 0; j < ColorTable.colors.length; j++) {
         g.setColor(ColorTable.colors[j]);
         g.fillRect(0, 32 * j, 240, 32);
      }
      reportSprite.setPosition(0, 0);
      reportSprite.frame.play(3, 0);
      reportSprite.draw(g);
      reportSprite.setPosition(0, 32);
      // On the first frame of each page the picture animation is chosen: 1 while the level is
      // still locked in GameData.unlocked, otherwise 2, with levels 4 and 5 using 6 and 5 unless
      // roundResult is 4. restart makes the animation begin again.
      if ((pageTicks == 0) && (flags[18])) {
         if ((levelIndex != -1) && (!GameData.unlocked[levelIndex])) {
            reportPictureAnim = 1;
         } else {
            reportPictureAnim = 2;
         }
         if (roundResult != 4) {
            if (levelIndex == 4) {
               reportPictureAnim = 6;
            } else if (levelIndex == 5) {
               reportPictureAnim = 5;
            }
         }
         reportSprite.frame.play(reportPictureAnim, 0);
         reportPictureFrame = 0;
         reportSprite.frame.restart = true;
      }
      // reportSprite is shared by several widgets. Each button's frame and start position are
      // restored before drawing and read back after update, so each animation keeps its own
      // progress.
      reportSprite.frame.play(reportPictureAnim, reportPictureFrame);
      reportSprite.frame.frameTicks = reportPictureTicks;
      reportSprite.draw(g);
      reportSprite.frame.update();
      reportPictureFrame = reportSprite.frame.currentFrame;
      reportPictureTicks = reportSprite.frame.frameTicks;
      reportSprite.setPosition(2, 40);
      reportSprite.frame.play(4, 0);
      reportSprite.draw(g);
      reportSprite.setPosition(67, 137);
      if ((pageTicks == 0) && (flags[18])) {
         reportSprite.frame.play(0, 0);
         reportSprite.frame.restart = true;
         reportOverlayFrame = 0;
      }
      reportSprite.frame.play(0, reportOverlayFrame);
      reportSprite.frame.frameTicks = reportOverlayTicks;
      reportSprite.draw(g);
      reportSprite.frame.update();
      reportOverlayFrame = reportSprite.frame.currentFrame;
      reportOverlayTicks = reportSprite.frame.frameTicks;
      g.setColor(11911373);
      g.fillRect(0, 217, 240, 19);
      g.setColor(8073539);
      g.drawLine(0, 216, 240, 216);
      g.drawLine(0, 236, 240, 236);
      // The text area below the bar is blanked only at the start of a page. Later frames add words
      // on top of what is already drawn.
      if ((pageTicks == 0) && (flags[18])) {
         g.setColor(790);
         g.fillRect(0, 237, 240, 84);
      }
      drawText(g, getText(202), 5, 220, (byte) 5, 4, 0);
      drawText(g, getText(15), 239, 308, (byte) 4, 8, 0);
      drawText(g, getText(54), 1, 308, (byte) 4, 4, 0);
      if (flags[18]) {
         if (pageTicks % 10 == 0)
            drawNextWord(g, messageText, 240, 281);
         pageTicks += 1;
      }
      // Confirm either shows the next page while pagesLeft > 0 or closes the screen.
      if ((pressedKeys & 0x1021) != 0) {
         if (pagesLeft > 0) {
            // skip to the start of the next page
            int k = textPos;
            char c = messageText.charAt(k);
            while (k < messageText.length()) {
               if (c == '\r') {
                  k++;
                  break;
               }
               k++;
               c = messageText.charAt(k);
            }
            textPos = k;
            pagesLeft = (byte) (pagesLeft - 1);
            // pageTicks -1 makes the next frame draw no word and only step to 0, so the frame
            // after that redoes the page setup above.
            pageTicks = -1;
            lineX = lineStartX;
            lineY = 240;
            flags[18] = true;
            return;
         }
         // Dropping images[40] makes openMissionReport rebuild the report next time. flags[17]
         // makes paintGame show the saved level snapshot behind the next screens.
         images[40] = null;
         flags[17] = true;
         showMissionResult();
         return;
      }
      // Key mask 64 leaves the report for menu 16 with previousMenu 25. flags[1] marks the menus
      // as shown over a game, which changes the number of text lines shown and how back is
      // handled.
      if ((pressedKeys & 0x40) != 0) {
         resetInput();
         images[40] = null;
         openMenu(16, 0);
         previousMenu = 25;
         flags[1] = true;
         flags[17] = true;
      }
   }

   // draws the next word of s, or moves to the next line
   private static final void drawNextWord(Graphics g, String text, int x, int bottomY) {
      int width = 0;
      // A word runs up to a space, newline or carriage return. The terminator is kept in currentWord
      // and textPos moves past it, so "ab cd" yields "ab " first. The result is one word per call.
      for (int k = textPos; k < text.length(); k++) {
         int wordEnd = k;
         int c = text.charAt(wordEnd);
         while ((c != ' ') && (c != '\n') && (c != '\r')) {
            // Capital letters are folded to lower case before the width lookup, because charIndex
            // maps only the lower-case letters.
            if ((c = text.charAt(wordEnd)) >= 'A' && c <= 'Z') {
               c += ' ';
            }
            if ((c != ' ') && (c != '\n') && (c != '\r')) {
               width += fontWidths[charIndex[c]];
            }
            wordEnd++;
            if (wordEnd >= text.length())
               break;
         }
         // Any terminator other than '\n' ends a word on the current line. The 3 added is the
         // width drawText gives a space.
         if (c != '\n') {
            width += 3;
            currentWord = text.substring(k, wordEnd);
            textPos = wordEnd;
            // Once lineY reaches bottomY the page is full. flags[18] is cleared to end it, and textPos
            // has already moved past this word.
            if (lineY < bottomY) {
               drawText(g, currentWord, lineX, lineY, (byte) 4, 4, 240);
               lineX += width;
               return;
            }
            flags[18] = false;
            return;
         }
         if (text.charAt(wordEnd) == '\r') {
            currentWord = text.substring(k, wordEnd);
            drawText(g, currentWord, lineX, lineY, (byte) 4, 4, 240);
            textPos = wordEnd;
            flags[18] = false;
            return;
         }
         // A plain newline: the next line starts 10 px lower at lineStartX, and the loop goes on
         // scanning in the same call.
         lineY += 10;
         lineX = lineStartX;
         textPos = wordEnd;
      }
   }

   /**
    * Runs gameMode 6. The message chosen by openMessageScreen is typed into the bottom bar one
    * word every six frames, next to a portrait, over a still view of the play scene. Fire moves to
    * the next page once the current one is full, key mask 32 skips the message, and the mode ends
    * by restoring gameMode from saveBuffer[8].
    */
   private static final void drawMessageScreen(Graphics g) {
      // The first frame (pageTicks 0) draws the frame, bars and portrait sprite once. Later
      // frames only add words.
      if (pageTicks == 0) {
         // drawAimingView draws only when flags[19] is set, so the hatched aiming overlay stays
         // visible behind the message.
         drawAimingView(g);
         g.setClip(0, 0, 240, 320);
         int bottomY = 320;
         textStallCount = 0;
         g.setColor(0);
         g.fillRect(0, 0, 240, 60);
         g.fillRect(0, bottomY - 45, 240, 45);
         drawPanelFrame(g);
         portraitSprite.setPosition(cameraX, bottomY - 70 + cameraY);
         portraitSprite.frame.play(portraitAnim, 0);
         portraitSprite.draw(g);
         drawText(g, getText(60), 0, bottomY - 10, (byte) 4, 4, 240);
      }
      // While the page is full (flags[18] clear), the top bar is redrawn with text 161 every
      // frame.
      if (!flags[18]) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 60);
         drawText(g, getText(161), 0, 25, (byte) 4, 3, 240);
      }
      if ((pageTicks % 6 == 0) && (flags[18])) {
         int prevPos = textPos;
         // Only one word is drawn every sixth frame. If textPos fails to advance on two such
         // frames, the text is finished; see textStallCount below.
         drawNextWord(g, messageText, 273, 303);
         textStallCount += (prevPos == textPos ? 1 : 0);
      }
      pageTicks += 1;
      // Key mask 32 ends the message at once. Inside a sequence it jumps the sequence to its last
      // step so updateSequence closes it; otherwise it only forces a panel redraw.
      if ((pressedKeys & 0x20) != 0) {
         gameMode = saveBuffer[8];
         if (activeSequence >= 0) {
            sequenceStep = GameData.lastSteps[activeSequence];
            return;
         }
         flags[11] = true;
         return;
      }
      // Starts the next page at the same origin openMessageScreen uses (60, 273). The +1 steps over the
      // character that ended the previous page.
      if (((pressedKeys & 0x1001) != 0) && (!flags[18])) {
         pageTicks = -1;
         lineX = 60;
         lineY = 273;
         textPos += 1;
         pagesLeft = (byte) (pagesLeft - 1);
         flags[18] = true;
      }
      // Pause is checked only after the page keys, so a frame that turns the page can still open
      // the pause menu.
      if (handlePauseKey()) {
         return;
      }
      if ((textStallCount >= 2) && (flags[18])) {
         gameMode = saveBuffer[8];
         if (activeSequence < 0) {
            flags[11] = true;
         }
      }
   }

   /**
    * Switches to gameMode 6 for text id. The text is wrapped into 177-pixel lines, 3 lines per
    * page (pageHeight 30 / 10), typing starts at (60, 273), and the mode to return to is kept in
    * saveBuffer[8].
    */
   public static final void openMessageScreen(int id, short portraitAnim) {
      messageId = id;
      // A portraitAnim of 255 selects GameData.defaultPortraitAnim. The parameter hides the field, hence the
      // qualified name.
      GameCanvas.portraitAnim = ((portraitAnim == 255) ? GameData.defaultPortraitAnim : portraitAnim);
      // Not overwritten when a message opens from inside another, so the first mode is the one
      // restored.
      if (gameMode != 6) {
         saveBuffer[8] = gameMode;
      }
      gameMode = 6;
      textPos = 0;
      pageTicks = 0;
      blinkDelay = 0;
      blinkSteps = 0;
      messageText = wrapText(graphics, getText(messageId), 30, (byte) 4, 240 - 63);
      currentWord = "";
      lineX = 60;
      lineY = 273;
      lineStartX = lineX;
      flags[18] = true;
   }

   /**
    * Ends the active sequence. It records playFrames in GameData.savedTime, makes the sequence's
    * entry the selection and clears queued on all sprites. For a sticky sequence it sets
    * transitionPending so runFrame starts the level transition after painting, and in gameMode 4
    * with flags[20] it turns the aiming view (flags[19]) back on.
    */
   private static final void finishSequence() {
      GameData.savedTime = playFrames;
      // Requires activeSequence >= 0, since it indexes entries and sticky. Setting it to -1 afterwards
      // consumes the selection once.
      GameData.selected = GameData.entries[activeSequence];
      GameData.hasTarget = false;
      if ((gameMode == 4) &&
            (flags[20])) {
         flags[19] = true;
      }
      if (GameData.sticky[activeSequence]) {
         transitionPending = true;
      }
      activeSequence = -1;
      flags[11] = true;
      // Clears queued on every slot of the array, not only the first levelSpriteCount.
      for (int i = 0; i < GameData.sprites.length; i++) {
         Sprite sprite;
         if ((sprite = GameData.sprites[i]) != null)
            sprite.queued = false;
      }
   }

    /**
     * Plays the scripted sequence for trigger point activeSequence, or looks for a new trigger while
     * none is active (activeSequence < 0). sequenceStep is the current step, -1 before the first one.
     * letterboxSize drives the letterbox bars.
     */
    private static final void updateSequence() {
        if (activeSequence >= 0) {
            // With playerIndex 1, the aiming view flag is dropped while a sequence runs.
            if (playerIndex == 1 && flags[19]) {
                flags[19] = false;
            }
            // Key bit 32 skips to the last step. lastPlayedStep still holds the last step actually
            // played, so the lastPlayedStep check below replays every op in its instant form.
            if ((pressedKeys & 32) != 0 && sequenceStep < GameData.lastSteps[activeSequence]) {
                sequenceStep = GameData.lastSteps[activeSequence];
                resetInput();
            }
            // Opening phase: letterboxSize falls from 16 to 6, one per call, which narrows the bars
            // from 160 to 60 pixels each. Ops tagged 1111 in script[1] run once, on the first
            // call.
            if (sequenceStep == -1 && letterboxSize > 6) {
                if (letterboxSize == 16) {
                    for (short s = 0; s < GameData.sequenceOps[activeSequence].length; s = (short) (s + 1)) {
                        Sprite sprite;
                        if ((sprite = GameData.sequenceOps[activeSequence][s]).script[1] == 1111) {
                            applyScriptOp(sprite, false);
                        }
                    }
                }
                letterboxSize--;
                return;
            }
            // Closing phase: letterboxSize climbs back to 16 before the end state is applied and
            // finishSequence runs.
            if (sequenceStep == GameData.lastSteps[activeSequence]) {
                if (letterboxSize < 16) {
                    letterboxSize++;
                    return;
                }
                // After a normal run lastPlayedStep already equals sequenceStep, so this only fires
                // after a skip.
                if (lastPlayedStep != sequenceStep) {
                    for (short s = 0; s < GameData.sequenceOps[activeSequence].length; s = (short) (s + 1)) {
                        Sprite sprite;
                        applyScriptOp(sprite = GameData.sequenceOps[activeSequence][s], true);
                    }
                }
                finishSequence();
                return;
            }
            // One step per call: the step number goes up, is recorded in lastPlayedStep, and every
            // op whose script[1] equals it runs in its animated form.
            sequenceStep++;
            lastPlayedStep = sequenceStep;
            for (short s = 0; s < GameData.sequenceOps[activeSequence].length; s = (short) (s + 1)) {
                Sprite sprite;
                if ((sprite = GameData.sequenceOps[activeSequence][s]).script[1] == sequenceStep) {
                    applyScriptOp(sprite, false);
                }
            }

            return;
        }
        // Triggers only fire once playFrames is positive. Each point fires at most once because
        // sequencePlayed marks it.
        if (sequenceCount > 0 && playFrames > 0L) {
            for (short s = 0; s < sequenceCount; s = (short) (s + 1)) {
                // Once activeSequence is set, this test skips every remaining point, so only one
                // sequence starts per call. Comparing squared distance against 60 * 60 = 3600
                // avoids a square root.
                if (!GameData.sequencePlayed[s] && activeSequence < 0) {
                    for (short s1 = 0; s1 < unitCount; s1 = (short) (s1 + 1)) {
                        Sprite sprite;
                        // trigger when a sprite comes within 60 pixels of the point
                        if ((sprite = GameData.sprites[s1]) != null && (sprite.frame.x - GameData.triggerX[s]) * (sprite.frame.x - GameData.triggerX[s]) + (sprite.frame.y - GameData.triggerY[s]) * (sprite.frame.y - GameData.triggerY[s]) < 3600) {
                            activeSequence = s;
                            sequenceStep = -1;
                            letterboxSize = 16;
                            if (gameMode == 4) {
                                flags[19] = false;
                            }
                            GameData.sequencePlayed[s] = true;
                            // triggerSlot remembers which sprite set the sequence off, so ops can
                            // name it with slot 255 through resolveSlot.
                            GameData.triggerSlot = s1;
                            break;
                        }
                    }
                }
            }

            return;
        }
    }

    /**
     * Draws the sequence letterbox over the painted scene and leaves the clip set for what
     * follows: the band between the bars during a sequence, otherwise the 275-pixel play area.
     */
    private static final void paintLetterbox(Graphics graphics) {
        if (activeSequence >= 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            // Bar height is 10 * letterboxSize, mirrored above 16. letterboxSize 6 gives 60-pixel bars, 16
            // gives 160 (together they fill the 320 rows), and 20 gives 120.
            int barHeight = 10 * (letterboxSize > 16 ? 32 - letterboxSize : letterboxSize);
            graphics.fillRect(0, 0, 240, barHeight);
            graphics.fillRect(0, 320 - barHeight, 240, barHeight);
            drawPanelFrame(graphics);
            drawText(graphics, getText(60), 0, 310, (byte) 4, 4, 240);
            graphics.setClip(0, barHeight, 240, 320 - (barHeight << 1));
            return;
        }
        graphics.setClip(0, 0, 240, 275);
    }

    /**
     * Script slot 255 names the sprite that triggered the current sequence. Any other value is
     * used as a sprite index.
     */
    private static final int resolveSlot(int slot) {
        if (slot == 255) {
            return GameData.triggerSlot;
        }
        return slot;
    }

    /**
     * Runs one op of the active sequence. sprite holds the op: script[0] is the opcode, script[1]
     * its step, script[2] and script[3] sprite slots, script[4] a text id, and script[8..10]
     * waypoint indices and a facing. With instant set, after a skip, the op's end state is applied
     * without animation; ops 1, 3 and 9 then do nothing.
     */
    private static final void applyScriptOp(Sprite sprite, boolean instant) {
        switch (sprite.script[0]) {
            case 0: {
                Sprite target;
                if ((target = GameData.sprites[resolveSlot(sprite.script[2])]) != null) {
                    // Instant form: jump to the last waypoint, script[9], and play the base
                    // animation. Type-0 kinds 0, 1 and 2 start at 0, 24 and 48, and every other
                    // sprite at 0.
                    if (instant) {
                        target.frame.x = GameData.waypointX[activeSequence][sprite.script[9]];
                        target.frame.y = GameData.waypointY[activeSequence][sprite.script[9]];
                        int animBase = target.type == 0 ? target.kind == 0 ? 0 : target.kind == 1 ? 24 : target.kind == 2 ? 48 : 0 : 0;
                        target.frame.play(animBase, 0);
                        return;
                    }
                    // queued marks the sprite as driven by the script until finishSequence clears
                    // it.
                    target.queued = true;
                    // Example: waypoints 2..5 give routeLength 4. The arrays are only reallocated when
                    // too short, so they may be longer than routeLength.
                    target.routeLength = (short) (sprite.script[9] - sprite.script[8] + 1);
                    if (target.routeX == null || target.routeX.length < sprite.script[9] - sprite.script[8] + 1) {
                        target.routeX = new short[sprite.script[9] - sprite.script[8] + 1];
                        target.routeY = new short[sprite.script[9] - sprite.script[8] + 1];
                    }
                    for (short s = sprite.script[8]; s <= sprite.script[9]; s = (short) (s + 1)) {
                        target.routeX[s - sprite.script[8]] = GameData.waypointX[activeSequence][s];
                        target.routeY[s - sprite.script[8]] = GameData.waypointY[activeSequence][s];
                    }
                    target.routeIndex = 0;
                    target.startWalk(target.routeX[0], target.routeY[0]);
                }
                break;
            }
            case 1: {
                // Op 1 turns the sprite at script[2] to face the one at script[3]. The animation
                // restarts only when the facing actually changes; facingBase offsets the direction
                // into that sprite's animations.
                Sprite first = GameData.sprites[sprite.script[2]];
                Sprite second = GameData.sprites[sprite.script[3]];
                if (first != null && second != null && !instant) {
                    first.queued = true;
                    first.queued = true;
                    byte facing = Sprite.directionOf(second.frame.x - first.frame.x, second.frame.y - first.frame.y, false);
                    if (first.facing != facing) {
                        first.facing = facing;
                        first.frame.play(first.facing + first.facingBase, 0);
                    }
                    first.setSubtype((byte) 2);
                }
                break;
            }
            case 2:
                if (!instant) {
                    // Op 2 opens text script[4] with portrait animation script[2]. Text 83 sets
                    // flags[25]; once that is set, every later message also sets flags[26], and
                    // before that flags[26] is cleared. The instant form sets the same flags
                    // without showing anything.
                    openMessageScreen(sprite.script[4], sprite.script[2]);
                    if (sprite.script[4] == 83) {
                        flags[25] = true;
                        flags[26] = true;
                    } else if (flags[25]) {
                        flags[26] = true;
                    } else {
                        flags[26] = false;
                    }
                } else {
                    if (sprite.script[4] == 83) {
                        flags[25] = true;
                        flags[26] = true;
                    } else if (flags[25]) {
                        flags[26] = true;
                    } else {
                        flags[26] = false;
                    }
                }
                break;
            case 3:
                return;
            case 4:
                // Op 4 pans the camera to waypoint script[9]. setScrollTarget clamps the point to
                // the map, and flags[8] makes updateCamera walk there.
                setScrollTarget(GameData.waypointX[activeSequence][sprite.script[9]], GameData.waypointY[activeSequence][sprite.script[9]]);
                break;
            case 5: {
                Sprite target;
                // Op 5 acts only on a type-14 kind-0 sprite. The instant form removes it;
                // otherwise it plays animation 3 with the frame hidden and stays under script
                // control.
                if ((target = GameData.sprites[sprite.script[2]]) != null && target.type == 14 && target.kind == 0) {
                    if (instant) {
                        target.removed = true;
                    } else {
                        target.queued = true;
                        target.frame.play(3, 0);
                        target.frame.visible = false;
                    }
                }
                break;
            }
            case 6: {
                int slot = resolveSlot(sprite.script[2]);
                Sprite target;
                if ((target = GameData.sprites[slot]) != null) {
                    // Removed sprites are kept in removedSprites so that op 7 can restore them by id.
                    GameData.removedSprites[GameData.removedCount++] = target;
                    GameData.sprites[slot] = null;
                    resortCountdown = 0;
                }
                break;
            }
            case 7:
                // Op 7 brings back a sprite that op 6 took away, matching on id and storing it at
                // index script[2]. Only the first match is restored.
                for (int i = 0; i < GameData.removedCount; i++) {
                    Sprite target;
                    if ((target = GameData.removedSprites[i]) != null && target.id == sprite.script[2]) {
                        target.queued = true;
                        GameData.sprites[sprite.script[2]] = target;
                        GameData.removedSprites[i] = null;
                        break;
                    }
                }
                break;
            case 8: {
                Sprite target;
                if ((target = GameData.sprites[resolveSlot(sprite.script[2])]) != null) {
                    // Op 8 places a sprite at waypoint script[9] and faces it by the low three
                    // bits of script[10]; for example, 10 gives facing 2. The animation played is
                    // the base plus the facing.
                    target.frame.x = GameData.waypointX[activeSequence][sprite.script[9]];
                    target.frame.y = GameData.waypointY[activeSequence][sprite.script[9]];
                    int animBase = target.type == 0 ? target.kind == 0 ? 0 : target.kind == 1 ? 24 : target.kind == 2 ? 48 : 0 : 0;
                    target.facing = (byte) (sprite.script[10] & 7);
                    target.frame.play(animBase + target.facing, 0);
                    target.setSubtype((byte) 0);
                }
                break;
            }
            case 9:
                if (!instant) {
                    byte slot;
                    // find a free effect slot among 13..20
                    for (slot = 13; slot < 21 && effectPool[slot].slot >= 0; slot = (byte) (slot + 1)) {
                    }
                    if (slot < 21) {
                        // Slot 255 marks the effect as in use. animateSprites frees it again when
                        // its animation ends.
                        effectPool[slot].slot = 255;
                        effectPool[slot].setPosition(GameData.waypointX[activeSequence][sprite.script[9]], GameData.waypointY[activeSequence][sprite.script[9]]);
                        effectPool[slot].frame.imageIndex = (short) TileMap.sequences[7][0][0];
                    }
                }
                break;
            case 10:
                // Op 10 makes script[2] the controlled unit (255 keeps the current one) and
                // applies it through handleSelection, which places the cursor and redraws the
                // panel.
                selectUnit(sprite.script[2] == 255 ? (short) -1 : sprite.script[2]);
                handleSelection();
                break;
            default:
                break;
        }
    }

    /**
     * Only a unit of kind 3 gets orbiters. Any other unit returns here and leaves orbiters as it
     * was.
     */
    private static final void initOrbiters() {
        if (GameData.sprites[playerIndex].kind != 3) {
            return;
        }
        orbiters = new Sprite[4];
        orbiterX = new int[4];
        orbiterY = new int[4];
        for (int i = 0; i < 4; i++) {
            orbiters[i] = new Sprite(8, 0, 9, 0, (byte) 27, 0, 0);
        }
        // orbiterX hold x offsets and orbiterY hold y offsets from the player; the loop below
        // makes them absolute. The large negative y values start them well above the player.
        orbiterX[0] = -80;
        orbiterY[0] = -810;
        orbiterX[1] = 30;
        orbiterY[1] = -1800;
        orbiterX[2] = 0;
        orbiterY[2] = -3100;
        orbiterX[3] = 58;
        orbiterY[3] = -4000;
        for (int i = 0; i < 4; i++) {
            orbiterX[i] += GameData.sprites[playerIndex].frame.x;
            orbiterY[i] += GameData.sprites[playerIndex].frame.y;
        }
    }

    /**
     * Moves each orbiter to its stored position and then 1 pixel down, so they descend one pixel
     * per frame from their start far above the unit. Nothing happens before initOrbiters or while
     * the controlled slot is empty.
     */
    private static final void updateOrbiters() {
        for (int i = 0; i < 4; i++) {
            if (orbiters != null && orbiters[i] != null && GameData.sprites[playerIndex] != null) {
                orbiters[i].setPosition(orbiterX[i], orbiterY[i]);
                orbiterY[i]++;
            }
        }
    }

    /**
     * Ends the level or hands over to another mode. musicHeld is set first so track requests are
     * ignored while this happens; advanceLevel clears it again.
     */
    private static final void beginTransition() {
        musicHeld = true;
        if (gameMode == 3) {
            images[33] = null;
        }
        // A type 7 sprite on any level but 0 hands control to switchGameMode instead of ending the
        // level.
        if (levelIndex != 0) {
            for (int i = 0; i < GameData.sprites.length; i++) {
                Sprite sprite;
                if ((sprite = GameData.sprites[i]) != null && sprite.type == 7) {
                    switchGameMode(sprite.kind);
                    return;
                }
            }
        }
        // Starts the 4-frame countdown in updateTransitions. roundResult 2 is the ending that earns
        // the 500 bonus.
        endCountdown = 4;
        roundResult = 2;
    }

    /**
     * Key mask 64 pauses: pauseGame banks the elapsed time and frees the play images, and menu 14
     * opens with previousMenu 25. Returning true tells the caller to skip the rest of the frame.
     */
    private static final boolean handlePauseKey() {
        if ((pressedKeys & 64) != 0) {
            pauseGame();
            openMenu(14, 0);
            previousMenu = 25;
            return true;
        }
        return false;
    }

    /**
     * Key mask 256 (KEY_NUM1) opens help menu 10 during play. The section shown depends on the
     * mode: 0 for mode 0 without the aiming view, 1 for mode 4, mode 2 or aiming, 2 for mode 3 and
     * 4 for mode 1; dispatchFrame shows section 3 for the wave puzzle. The fire state is parked in
     * flags[22] so resuming can restore it.
     */
    private static final boolean handleHelpKey() {
        if ((pressedKeys & 256) != 0) {
            resetInput();
            openMenu(10, 0);
            flags[22] = flags[21];
            setFirePressed(false);
            flags[1] = true;
            flags[11] = true;
            previousMenu = 25;
            if (gameMode == 0 && !flags[19]) {
                showHelpText(0, true);
            } else if (gameMode == 4 || flags[19] || gameMode == 2) {
                showHelpText(1, true);
            } else if (gameMode == 3) {
                showHelpText(2, true);
            } else if (gameMode == 1) {
                showHelpText(4, true);
            }
            return true;
        }
        return false;
    }

    /**
     * One play frame for gameModes 0, 1, 3 and 4. Input and sequences come first, then pause and
     * help (either ends the frame), firing in mode 1, the ending countdown, sprite updates with
     * removal of finished sprites, per-mode timers and cursor handling, effect animation and the
     * camera, and last the painting. A transition set during the frame begins only after painting.
     */
    private static final void runFrame(Graphics graphics) {
        Sprite unit = GameData.sprites[playerIndex];
        // unit is the player's own sprite, at playerIndex.
        if ((pressedKeys & 131072) != 0 && gameMode == 0 && unit.kind == 1 && unit.subtype != 12 && activeSequence < 0) {
            if (unit.selected) {
                unit.selected = false;
            }
            // Key mask 131072 (the star key) toggles the aiming mode flags[20] for a kind-1 unit
            // outside sequences. Entering restarts the wobble and stops the unit in place; leaving
            // drops the aiming view and puts the cursor 16 px ahead of the unit, with a camera pan
            // to it.
            flags[20] = !flags[20];
            if (flags[20]) {
                wobbleStep = 0;
                unit.place(unit.frame.x, unit.frame.y);
            } else {
                flags[19] = false;
                // Places GameCanvas.playCursor 16 pixels ahead of the unit along its facing. For
                // example, facing 2 maps to (1, 0), which gives +16 on x.
                GameCanvas.playCursor.setPosition(unit.frame.x + (directions[unit.facing][0] << 4), unit.frame.y + (directions[unit.facing][1] << 4));
                setScrollTarget(GameCanvas.playCursor.frame.x, GameCanvas.playCursor.frame.y);
                flags[14] = true;
                GameCanvas.playCursor.frame.play(0, 0);
            }
            resetInput();
        }
        // While an ending countdown runs, all keys are ignored.
        if (endCountdown > 0) {
            resetInput();
        }
        if (gameMode == 0 || gameMode == 3 || gameMode == 4) {
            updateSequence();
        }
        if (handlePauseKey()) {
            return;
        }
        if (handleHelpKey()) {
            return;
        }
        if (gameMode == 1) {
            actionUsed[1] = false;
            handleMiniGameInput();
            // Fire in mode 1: when flags[21] is set and sprite 0 is idle (state 0), it moves to
            // state 3 and the cursor starts its action. actionUsed[1] records the shot.
            if (flags[21] && GameData.sprites[0] != null && GameData.sprites[0].state == 0) {
                GameData.sprites[0].state = 3;
                GameCanvas.playCursor.startAction((byte) 0, (byte) 5, (byte) 4);
                actionUsed[1] = true;
            }
            // lastPhase keeps the previous frame's count before targetsUp starts again from 0.
            lastPhase = targetsUp;
            targetsUp = 0;
        }
        updateTransitions(graphics);
        // advanceLevel(true) sets appState to 4, so from then on the frame stops here.
        if (appState >= 4) {
            return;
        }
        for (int i = 0; i < levelSpriteCount; i++) {
            if (GameData.sprites[i] != null) {
                // Frozen sprites run updateFrozen instead. Mode 1 uses update and the other modes
                // use tick.
                if (!GameData.sprites[i].frozen) {
                    if (gameMode == 1) {
                        GameData.sprites[i].update();
                    } else {
                        GameData.sprites[i].tick();
                        // If a tick moved the game into the wave puzzle, the frame stops at once.
                        if (gameMode == 5) {
                            return;
                        }
                    }
                } else {
                    GameData.sprites[i].updateFrozen();
                }
                // A removed sprite is processed here, and so is one whose action is 11. The
                // exception is the type-0 kind-3 sprite in mode 3: it passes only while flags[16]
                // is false, and flags[16] is set just below, so that sprite is processed once.
                if (GameData.sprites[i].removed && (gameMode != 3 || !flags[16] || GameData.sprites[i].type != 0 || GameData.sprites[i].kind != 3) || GameData.sprites[i].action == 11) {
                    if (gameMode == 3 && GameData.sprites[i].type == 0 && GameData.sprites[i].kind == 3) {
                        flags[16] = true;
                    }
                    if (gameMode != 1) {
                        GameData.sprites[i].release();
                    }
                    if (gameMode == 0 && GameData.sprites[i].cellIndex >= 0) {
                        GameData.slots[GameData.sprites[i].cellIndex] = null;
                    }
                    noteSpriteRemoved(GameData.sprites[i]);
                    // Next, a type-13 sprite in mode 3 is recycled, and a type-2 kind-4 sprite
                    // with life left comes back frozen with a timestamp. Any other sprite is
                    // disposed and its slot emptied, except mode 3's type-0 kind-3 sprite and a
                    // type-0 sprite whose action is 11 but which is not removed. Emptying a slot
                    // zeroes resortCountdown, so the depth order is rebuilt before it is drawn.
                    if (gameMode == 3 && GameData.sprites[i].type == 13) {
                        GameData.sprites[i].recycle();
                    } else if (GameData.sprites[i].type == 2 && GameData.sprites[i].kind == 4 && GameData.sprites[i].life > 0) {
                        GameData.sprites[i].removed = false;
                        GameData.sprites[i].frozen = true;
                        GameData.sprites[i].frozenSince = System.currentTimeMillis();
                    } else if ((GameData.sprites[i].type != 0 || GameData.sprites[i].kind != 3 || gameMode != 3) && (GameData.sprites[i].type != 0 || GameData.sprites[i].action != 11 || GameData.sprites[i].removed)) {
                        GameData.sprites[i].dispose(false);
                        GameData.sprites[i] = null;
                        resortCountdown = 0;
                    }
                }
            }
        }
        // Mode 4 ends with roundResult 4 once dayTicks reaches 1440. That path skips scoring and
        // saving, and raising failCount keeps flags[15] false later.
        if (gameMode == 4 && dayTicks >= 1440L && roundResult != 2 && roundResult != 4) {
            roundResult = 4;
            endCountdown = 4;
            failCount = (byte) (failCount + 1);
        }
        if (gameMode == 0 || gameMode == 3 || gameMode == 4) {
            // Nine shared Sprite cooldowns count down by one per frame in the map modes.
            for (int i = 0; i < 9; i++) {
                if (Sprite.cooldowns[i] > 0) {
                    Sprite.cooldowns[i]--;
                }
            }
        }
        if (gameMode == 0) {
            for (int i = 0; i < GameData.slotCount; i++) {
                if (GameData.slots[i] != null) {
                    GameData.slots[i].tick();
                }
            }
            for (int i = 0; i < levelSpriteCount; i++) {
                // Clears pointerTarget[0] whenever it names a sprite index below levelSpriteCount.
                if (pointerTarget[0] == i) {
                    pointerTarget[0] = -1;
                }
            }
            // actionUsed marks which order was given this frame, so entries 1 to 6 start each
            // mode-0 frame cleared.
            for (int i = 1; i < 7; i++) {
                actionUsed[i] = false;
            }
            if (activeSequence < 0 && Sprite.chargeTimer > 0) {
                Sprite.chargeTimer--;
            }
        }
        if (gameMode == 4) {
            actionUsed[2] = false;
        }
        if (gameMode == 0 || gameMode == 4) {
            if (activeSequence < 0) {
                handleCursorInput();
            }
        } else if (gameMode == 1 && targetsDone == 30 && endCountdown == 0) {
            roundResult = 2;
            endCountdown = 4;
        }
        animateSprites();
        updateCamera();
        // GameData keeps its own copy of the scroll position for drawing.
        GameData.scrollX = cameraX;
        GameData.scrollY = cameraY;
        if (gameMode == 0 || gameMode == 3) {
            updateOrbiters();
        }
        paintWorld(graphics, gameMode == 0);
        if (transitionPending) {
            // Runs after painting, so the frame that set transitionPending is still drawn.
            beginTransition();
            transitionPending = false;
        }
    }

    /**
     * Advances every pooled effect one frame. An effect whose animation is done is rewound and its
     * slot set to -1, which frees it for reuse and keeps drawSprites from drawing it.
     */
    private static final void animateSprites() {
        for (int i = 0; i < 25; i++) {
            if (effectPool[i] != null) {
                if (effectPool[i].frame.isDone()) {
                    effectPool[i].frame.currentFrame = 0;
                    effectPool[i].slot = -1;
                }
                if (effectPool[i].slot >= 0) {
                    Sprite sprite;
                    // Kind-7 effects jump 120 px left and 160 px up on frame 0 and then move 30
                    // right and 40 down per frame, so after four more frames they are back where
                    // they began.
                    if ((sprite = effectPool[i]).kind == 7) {
                        if (sprite.frame.currentFrame == 0) {
                            sprite.frame.x -= 120;
                            sprite.frame.y -= 160;
                        } else {
                            sprite.frame.x += 30;
                            sprite.frame.y += 40;
                        }
                    }
                    sprite.frame.update();
                }
            }
        }
    }

    /**
     * Paints a play frame back to front: map background, layer-0 sprites, the depth-sorted layer-1
     * sprites, map foreground, layer-2 sprites, effects, mode-0 active units, the level's weather,
     * the letterbox, the cursor or aiming view for the mode, and last the bottom panel. live is
     * passed on to decide whether the orbiters are drawn.
     */
    private static final void paintWorld(Graphics graphics, boolean live) {
        levelData.drawLayer(graphics, true);
        drawSpritesOfType(graphics, (byte) 0);
        drawSortedSprites(graphics);
        if (gameMode == 3 && unitCount == 1 || gameMode == 1) {
            playCursor.target = -1;
            // Scans from the end of drawOrder so the last visible entry wins. playCursor.target stays
            // -1 if none is visible.
            for (int i = sortedCount - 1; i >= 0; i--) {
                if (GameData.sprites[drawOrder[i]].isVisible()) {
                    playCursor.target = drawOrder[i];
                    break;
                }
            }
        }
        levelData.drawLayer(graphics, false);
        if (gameMode == 0 && (pressedKeys & 131072) != 0) {
            drawPathToTarget();
        }
        drawSpritesOfType(graphics, (byte) 2);
        drawSprites(graphics, live);
        if (gameMode == 0) {
            for (int i = 0; i < GameData.activeTotal; i++) {
                // Active units are drawn again on top, except while on animations 83 to 88.
                if (GameData.sprites[GameData.activeIdx[i]] != null && (GameData.sprites[GameData.activeIdx[i]].frame.animation < 83 || GameData.sprites[GameData.activeIdx[i]].frame.animation > 88)) {
                    GameData.sprites[GameData.activeIdx[i]].draw(graphics);
                }
            }
        }
        if (levelEffects[levelIndex] == 1) {
            // flashCounter counts up by one per frame from its negative start. drawLines flashes
            // the screen while it is 0 to 5, and after 5 it restarts at -400 to -799.
            if (flashCounter < 5) {
                flashCounter++;
            } else {
                flashCounter = -(400 + Math.abs(random.nextInt() % 400));
            }
            drawLines(graphics, false);
        } else if (levelEffects[levelIndex] == 2) {
            drawStars(graphics);
        }
        if (gameMode == 0 || gameMode == 3 || gameMode == 4) {
            paintLetterbox(graphics);
        }
        if (gameMode == 0 || gameMode == 4) {
            if (flags[19]) {
                drawPathToTarget();
            }
            if (activeSequence < 0 && !flags[19]) {
                playCursor.drawCursor(graphics);
            }
            drawAimingView(graphics);
        } else if (gameMode == 1) {
            playCursor.drawCursor(graphics);
            drawMiniGameFrame(graphics);
        } else if (gameMode == 3) {
            playCursor.drawCursor(graphics);
        } else if (gameMode == 6 && activeSequence >= 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 10 * letterboxSize);
        }
        drawControls(graphics);
    }

    /**
     * Closes the finished level. Unless the round failed (roundResult 4), it banks the results,
     * moves the campaign on and saves the record. With finish it then switches to the mission
     * report (gameMode 7, appState 4); without it, it goes straight to showMissionResult.
     */
    private static final void advanceLevel(boolean finish) {
        musicHeld = false;
        // roundResult 4 skips scoring and the save entirely.
        if (roundResult != 4) {
            // savedStats keeps the finished level's results: levelStats in 0..4 and the total in 5.
            // levelStats and levelScore are then zeroed for the next level.
            savedStats[5] = levelScore;
            for (int i = 0; i < 5; i++) {
                savedStats[i] = levelStats[i];
            }
            levelScore = 0;
            for (int i = 0; i < levelStats.length; i++) {
                levelStats[i] = 0;
            }
            // In campaign play (saveBuffer[5] is 1) the next level becomes current, and
            // saveBuffer[7], the number of levels offered in level select, is raised to include
            // it. After the seventh level levelIndex becomes -1 and all seven are offered.
            if (saveBuffer[5] == 1) {
                levelIndex = (byte) (levelIndex + 1);
                if (levelIndex > saveBuffer[7] - 1) {
                    saveBuffer[7] = (byte) (levelIndex + 1);
                }
                if (levelIndex == 7) {
                    levelIndex = -1;
                    saveBuffer[7] = 7;
                    gameMode = 0;
                } else {
                    // The new level's mode is stored so that the next load runs it.
                    saveBuffer[8] = levelGameModes[levelIndex];
                }
                if (levelIndex > saveBuffer[9] - 1) {
                    saveBuffer[9]++;
                }
                saveBuffer[3] = levelIndex;
            }
            if (saveBuffer[5] == 1) {
                campaignScore = (short) (campaignScore + savedStats[5]);
                // flags[15] is set only for a roundResult 2 ending with failCount zero on a level other
                // than 1; saveBuffer[10] counts those.
                if (roundResult == 2 && failCount == 0) {
                    if (levelIndex != 1) {
                        saveBuffer[10]++;
                    }
                    flags[15] = levelIndex != 1;
                } else {
                    flags[15] = false;
                }
            }
            // Writes the record only, not the mid-level state.
            syncRecordStore(true, false);
        }
        if (finish) {
            gameMode = 7;
            appState = 4;
            return;
        }
        showMissionResult();
    }

    private static final void updateTransitions(Graphics graphics) {
        // Only the endings 2, 4 and 8 count down. Starting from 4, the ending fires on the fourth
        // call.
        switch (roundResult) {
            case 2:
            case 4:
            case 8:
                endCountdown = (short) (endCountdown - 1);
                if (endCountdown == 0) {
                    if (roundResult != 4) {
                        // startTime marks the last resume, so paused time is not counted. Example:
                        // 450 s of play gives a bonus of 150.
                        elapsedTime += System.currentTimeMillis() - startTime;
                        int timeBonus;
                        // time bonus for finishing within 600 seconds
                        if ((timeBonus = 600 - (int) (elapsedTime / 1000L)) > 0) {
                            levelScore = (short) (levelScore + timeBonus * 1);
                        }
                        if (gameMode != 5) {
                            // Each surviving unit among the first unitCount slots adds its own
                            // score plus 100, and a won round (2) adds 500 more. levelScore is a
                            // short and wraps on overflow.
                            for (int i1 = 0; i1 < unitCount; i1++) {
                                if (GameData.sprites[i1] != null) {
                                    levelScore = (short) (levelScore + (GameData.sprites[i1].score * 1 + 100));
                                }
                            }
                            if (roundResult == 2) {
                                levelScore = (short) (levelScore + 500);
                            }
                        } else {
                            images[20] = null;
                        }
                    }
                    images[36] = null;
                    // Campaign levels 0 to 5 show the mission report, which calls advanceLevel
                    // itself. Other cases close the level directly.
                    if (levelIndex < 6 && saveBuffer[5] == 1) {
                        openMissionReport(graphics, false);
                        return;
                    }
                    advanceLevel(false);
                    return;
                }
                break;
            default:
                break;
        }
    }

	/**
	 * Sets up the mission report page. skipSetup true, from showNotify, only restarts the page
	 * text. False also picks the text for the level and result, closes the level through
	 * advanceLevel(true) and reloads the start images.
	 */
	private static final void openMissionReport(Graphics g, boolean skipSetup) {
		// The first time, the level is unloaded with flags[17] set, so unloadLevel first paints
		// the last scene into GameData's back buffer.
		if (images[40] == null) {
			flags[17] = true;
			unloadLevel(true);
			releaseImages();
			flags[17] = false;
			sleepMillis(500);
			loadImage(40);
		}

		if (!skipSetup) {
			// For example, levelIndex 2 with roundResult 4 gives 179 + 4 + 1 - 1 = 183. Values of 204
			// and above show no text.
			reportTextId = 179 + 2 * (int) levelIndex + (roundResult != 4 ? 0 : 1)
					- (levelIndex == 0 ? 0 : 1);
		}
		textPos = 0;
		pageTicks = 0;
		pagesLeft = 0;

		flags[18] = true;
		if (reportTextId >= 204) {
			messageText = "";
		} else {
			// Report text is wrapped into 236-pixel lines, five lines per page (51 / 10).
			messageText = wrapText(g, getText(reportTextId), 51, (byte) 4, 236);
		}
		currentWord = "";
		lineX = 2;
		lineY = 240;
		lineStartX = lineX;
		cameraY = 0;

		cameraX = 0;
		// Music is paused while the report shows.
		pauseTrack();
		if (!skipSetup) {
			advanceLevel(true);
			loadStartImages();
		}

	}

	/**
	 * Resets the step counter loadStep and records the chosen action in saveBuffer[8].
	 */
	public static final void switchGameMode(int key) {
		loadStep = 0;
		flags[11] = true;
		// Key 0 starts mode 1 and key 1 starts mode 2, both through appState 7; key 1 also sets
		// flags[4] so the level is unloaded. Key 6 starts mode 4 and key 2 starts mode 3, both
		// through appState 5, and key 3 starts the wave puzzle. Key 4 ends level 0 as a win and
		// runs mode 0 on other levels, and only when no countdown is running.
		if (key != 2) {
			if (key != 4) {
				if (key == 0) {
					appState = 7;
					saveBuffer[8] = 1;
					return;
				}

				if (key == 1) {
					appState = 7;
					saveBuffer[8] = 2;
					flags[4] = true;
					return;
				}

				if (key == 6) {
					appState = 5;
					saveBuffer[8] = 4;
					return;
				}

				if (key == 3) {
					startWavePuzzle();
				}
			} else {
				if (endCountdown == 0) {
					if (levelIndex == 0) {
						endCountdown = 4;
						roundResult = 2;
					} else {
						appState = 5;
						saveBuffer[8] = 0;
					}
					return;
				}



			}

		} else {
			appState = 5;
			saveBuffer[8] = 3;
		}

	}

	/**
	 * One frame of the grid minigame (gameMode 2). Up to three targets pop up in free cells of the
	 * 3x3 grid, each sprite is updated, finished targets free their cell, and the grid is drawn
	 * with each target clipped to its cell. Pause and help end the frame early.
	 */
	private static final void updateAndDraw(Graphics g) {
		if (!handlePauseKey() && !handleHelpKey()) {
			actionUsed[1] = false;
			handleMiniGameInput();
			// The round ends once targetsDone reaches levelSpriteCount - 1, or when entity 0 is gone. Losing
			// entity 0 takes priority and counts towards failCount.
			if (GameData.sprites != null && (targetsDone == levelSpriteCount - 1 || GameData.sprites[0] == null) && endCountdown == 0) {
				if (GameData.sprites[0] == null) {
					roundResult = 4;
					++failCount;
				} else {
					roundResult = 2;
				}

				endCountdown = 4;
			}
			updateTransitions(g);
			int i;
			// Activates at most one waiting entity per frame, because setting i ends the loop, and
			// at most three in total, tracked by targetsUp.
			if (targetsUp < 3 && GameData.sprites != null) {
				for(i = 1; i < levelSpriteCount; ++i) {
					// A cell taken here is given back when its target is removed below.
					if (GameData.sprites[i] != null && availableSlots[GameData.sprites[i].slot]) {
						availableSlots[GameData.sprites[i].slot] = false;
						// delay 16 keeps the target from updating for its first 16 frames (see the
						// loop below), and counter is set to 80.
						GameData.sprites[i].counter = 80;
						GameData.sprites[i].delay = 16;
						GameData.sprites[i].visible = true;
						++targetsUp;
						i = levelSpriteCount;
					}
				}
			}

			if (appState >= 4) {
				return;
			} else {
				if (GameData.sprites == null) {
					levelData.drawLayer(g, true);
					levelData.drawLayer(g, false);
				} else {
					for(i = 0; i < levelSpriteCount; ++i) {
						if (GameData.sprites[i] != null) {
							boolean active = true;
							// A target waits out its delay before it updates. Sprite 0 updates
							// every frame.
							if (GameData.sprites[i].delay > 0) {
								--GameData.sprites[i].delay;
								if (i != 0) {
									active = false;
								}
							}

							if (active) {
								if (GameData.sprites[i].removed && GameData.sprites[i].delay == 0) {
									// Only types 2 and 5 hold a slot, so only they free it and
									// count towards targetsDone.
									if (GameData.sprites[i].type == 2 || GameData.sprites[i].type == 5) {
										--targetsUp;
										++targetsDone;
										availableSlots[GameData.sprites[i].slot] = true;
									}

									GameData.sprites[i].dispose(false);
									GameData.sprites[i] = null;
								} else {
									GameData.sprites[i].update();
								}
							}
						}
					}

					levelData.drawLayer(g, true);

					for(i = 1; i < levelSpriteCount; ++i) {
						if (GameData.sprites[i] != null && GameData.sprites[i].visible) {
							// Split the slot index into row and column
							slotRow = 0;
							slotColumn = (byte)GameData.sprites[i].slot;

							// Example: slot 7 gives column 1 and row 2.
							while(slotColumn >= 3) {
								slotColumn = (byte)(slotColumn - 3);
								++slotRow;
							}

							// A standing target (animation below 83, and for type 5 only after its
							// delay) is clipped to the full 32-px cell and is not drawn once
							// removed. Any other target is drawn in a 16-px centred clip, even
							// when removed.
							if (GameData.sprites[i].frame.animation < 83 && (GameData.sprites[i].delay <= 0 || GameData.sprites[i].type != 5)) {
								if (!GameData.sprites[i].removed) {
									clipToEntity(g, (byte)GameData.sprites[i].slot, false);
									GameData.sprites[i].draw(g);
								}
							} else {
								clipToEntity(g, (byte)GameData.sprites[i].slot, true);
								GameData.sprites[i].draw(g);
							}
						}
					}

					levelData.drawLayer(g, false);
					// Back to the play area above the panel for the cursor and controls.
					g.setClip(0, 0, 240, 275);
					playCursor.draw(g);
					drawControls(g);
				}
			}
		}
	}

	/**
	 * Masks one grid slot and clips drawing to it. Reads the static slotColumn and slotRow, so the
	 * caller must set them for this slot first. A centred clip is 16 px wide around columnX[slotColumn],
	 * otherwise 32 px.
	 */
	private static final void clipToEntity(Graphics g, byte slotIndex,
			boolean isCentered) {
		int clipHeight = 0;
		int centerOffset = 0;
		g.setClip(0, 0, 240, 275);

		g.setColor(0); // Black fill for masking non-visible area
		clipHeight = 32;

		// The middle cell of the bottom row is 16 px taller, so its clip is 48 px high instead of
		// 32.
		if (slotColumn == 1 && slotRow == 2) {
			clipHeight = clipHeight + 16;
		}

		if (isCentered) {
			g.fillRect(columnX[slotColumn] - 8,
					getRowY((short) slotColumn, (short) slotRow) - 32, 16,
					clipHeight);
			g.setClip(columnX[slotColumn] - 8,
					getRowY((short) slotColumn, (short) slotRow) - 32, 16,
					clipHeight);
		} else {
			g.fillRect(columnX[slotColumn] - 16,
					getRowY((short) slotColumn, (short) slotRow) - 32, 32,
					clipHeight);
			g.setClip(columnX[slotColumn] - 16,
					getRowY((short) slotColumn, (short) slotRow) - 32, 32,
					clipHeight);
		}
	}

	/**
	 * Row y for a grid cell; the middle column of the bottom row sits 24 px lower. Example: with
	 * gridRowY[2] at 223 it gives 247.
	 */
	private static final short getRowY(short col, short row) {
		if (col == 1 && row == 2) {
			return (short) (gridRowY[row] + 16 + 8);
		}
		return gridRowY[row];
	}

	/**
	 * Draws the minigame frame over the scene. Four border parts are drawn at the top and at y
	 * 205, following cameraX. An end piece is added when the camera is within 40 px of either map
	 * edge, which flags[23] records, and the animated cursor sprite is drawn at cameraX + 180, y
	 * 205.
	 */
	private static final void drawMiniGameFrame(Graphics g) {
		if (borderSprite == null) {
			borderSprite = new Sprite(10, 201, 15, 0, (byte) 42, 0, 0);
		}
		if (cursor == null) {
			cursor = new Sprite(10, 202, 16, 0, (byte) 43, 0, 0);
		}

		g.setClip(0, 0, 240, 320);
		borderSprite.setPosition(cameraX, 0);
		borderSprite.frame.play(0, 0);
		borderSprite.draw(g);
		borderSprite.setPosition(cameraX, 205);
		borderSprite.frame.play(0, 1);
		borderSprite.draw(g);
		g.setClip(0, 0, 240, 320);
		borderSprite.setPosition(cameraX, 0);
		borderSprite.frame.play(0, 2);
		borderSprite.draw(g);
		borderSprite.setPosition(cameraX, 205);
		borderSprite.frame.play(0, 3);
		borderSprite.draw(g);
		flags[23] = false;
		if (cameraX < 40) {
			borderSprite.setPosition(0, 0);
			borderSprite.frame.play(1, 0);
			borderSprite.draw(g);
			flags[23] = true;
		} else if (cameraX > GameData.maxCameraX - 40) {
			borderSprite.setPosition(GameData.maxCameraX, 0);
			borderSprite.frame.play(2, 0);
			borderSprite.draw(g);
			flags[23] = true;
		}
		cursor.setPosition(cameraX + 60 + 120, 205);
		cursor.draw(g);
		cursor.frame.update();

	}


	/**
	 * Fills the whole screen and leaves the colour set to black.
	 */
	private static final void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0, 0, 0);
	}

	/**
	 * Runs one loading step per call, with loadStep as the step counter. Steps 15 and 16 do nothing,
	 * and from 17 on, runInitStep takes over (loadStep 17 is step 0).
	 */
	private static final void runLoadStep(Graphics g) {
		switch (loadStep) {
		case 0:
			loadGmgResource();
			// Defaults set before the record is read: name "AAAA", no saved level (-1), one level
			// offered, and saveBuffer[12] at 100 for no saved state. syncRecordStore(false, false)
			// then overwrites them when a record exists, or sets flags[0] when none does.
			playerName = "AAAA";
			saveBuffer[3] = -1;
			saveBuffer[9] = 1;
			saveBuffer[12] = 100;
			saveBuffer[7] = 1;
			syncRecordStore(false, false);
			break;
		case 1:
			loadImage(4);
			break;
		case 2:
			loadImage(5);
			break;
		case 3:
			// The resource index is loaded before menuArt reads resource 27; step 4 drops the
			// index again.
			loadIndex();
			menuArt = new TileMap(0);
			menuArt.load(27);
			menuArt.interval = 2;
			menuArt.enabled = true;
			break;
		case 4:
			bonusSprite = new Sprite(17, 0, 31, 0, (byte) 45, 0, 0);
			images[45] = null;
			releaseIndex();
			break;
		case 5:
			fontWidths = loadBinary("/fs");
			digitFontWidths = loadBinary("/fss");
			loadImage(25);
			break;
		case 6:
			bigFontWidths = loadBinary("/fb");
			break;
		case 7:
			// Glyph start offsets are running sums of the widths in bigFontWidths. For example, widths
			// 3, 5, 4 give offsets 0, 3, 8. bigFontWidths must already be loaded by step 5.
			fontOffsets = new short[fontWidths.length];

			int i;
			for (i = 1; i < fontWidths.length; ++i) {
				fontOffsets[i] = (short) (fontOffsets[i - 1] + fontWidths[i - 1]);
			}

			digitFontOffsets = new short[digitFontWidths.length];

			for (i = 1; i < digitFontWidths.length; ++i) {
				digitFontOffsets[i] = (short) (digitFontOffsets[i - 1] + digitFontWidths[i - 1]);
			}

			break;
		case 8:
		case 9:
		case 10:
			// Steps 8, 9 and 10 run prepareMusic stages 0, 1 and 2 in that order.
			prepareMusic(loadStep - 8);
			break;
		case 11:
			// Same running sum as step 7. It needs bigFontWidths from step 6.
			bigFontOffsets = new short[bigFontWidths.length];

			for (int index = 1; index < bigFontWidths.length; ++index) {
				bigFontOffsets[index] = (short) (bigFontOffsets[index - 1] + bigFontWidths[index - 1]);
			}
			break;
		case 12:
			// charIndex maps a character code to a glyph slot, with -1 meaning none. Digits map to
			// 0..9, 'a'..'z' to 10..35, and the punctuation and accented codes below to 36..73.
			// Example: 'c' (99) maps to 12.
			charIndex = new byte[256];

			int code;
			for (code = 0; code < charIndex.length; ++code) {
				charIndex[code] = -1;
			}

			for (code = 48; code < 58; ++code) {
				charIndex[code] = (byte) (code - 48);
			}

			for (code = 97; code <= 122; ++code) {
				charIndex[code] = (byte) (10 + (code - 97));
			}

			charIndex[47] = 36;
			charIndex[33] = 37;
			charIndex[58] = 38;
			charIndex[63] = 39;
			charIndex[46] = 40;
			charIndex[45] = 41;
			charIndex[39] = 42;
			charIndex[234] = 43;
			charIndex[233] = 44;
			charIndex[232] = 45;
			charIndex[231] = 46;
			charIndex[246] = 47;
			charIndex[34] = 48;
			charIndex[224] = 49;
			charIndex[44] = 50;
			charIndex[250] = 51;
			charIndex[241] = 52;
			charIndex[226] = 53;
			charIndex[243] = 54;
			charIndex[170] = 55;
			charIndex[161] = 56;
			charIndex[237] = 57;
			charIndex[242] = 58;
			charIndex[228] = 59;
			charIndex[252] = 60;
			charIndex[236] = 61;
			charIndex[249] = 62;
			charIndex[191] = 63;
			charIndex[244] = 64;
			charIndex[223] = 65;
			charIndex[156] = 66;
			charIndex[225] = 67;
			charIndex[35] = 68;
			charIndex[42] = 69;
			charIndex[43] = 70;
			charIndex[238] = 71;
			charIndex[169] = 72;
			charIndex[251] = 73;
			break;
		case 13:
			loadStrings(true);
			break;
		case 14:
			// A count of 0 means no score table was stored, so the default one is made.
			if (saveBuffer[11] == 0) {
				resetHighScores();
			}
			break;
		case 15:
		case 16:
			break;
		default:
			// Steps from 17 on run the init steps, which also serve the appState 6 path.
			runInitStep(loadStep - 17);
		}

		++loadStep;
	}

	/**
	 * Step 2 stores levelIndex and gameMode, and step 5 restores them. Step 3 loads levelData in
	 * between with levelIndex pointing at the first level whose flag is set. Step 4 only sleeps.
	 */
	private static final void runInitStep(int step) {
		switch (step) {
		case 0:
			// backdropSteps holds the x steps of four directions and then their y steps: direction
			// 0 moves (-3, -3), 1 moves (5, 0), 2 moves (-3, 3) and 3 moves (5, 0). paintGame
			// drifts the menu backdrop with them.
			backdropSteps = new byte[8];
			backdropSteps[0] = -3;
			backdropSteps[1] = 5;
			backdropSteps[2] = -3;
			backdropSteps[3] = 5;
			backdropSteps[4] = -3;
			backdropSteps[5] = 0;
			backdropSteps[6] = 3;
			backdropSteps[7] = 0;
			break;
		case 1:
			// The old level is dropped, without saving, before a fresh GameData is made.
			unloadLevel(true);
			levelData = new GameData();
			break;
		case 2:
			savedLevelIndex = levelIndex;
			savedGameMode = gameMode;
			levelIndex = 0;
			gameMode = 0;
			// Moves levelIndex up to the first level whose flag is set. At least one entry must be
			// set for the loop to stop.
			for (int i = 0; !GameData.levelFlags[i]; ++i) {
				++levelIndex;
			}
			break;
		case 3:
			levelData.load();
			break;
		case 5:
			levelIndex = savedLevelIndex;
			gameMode = savedGameMode;
			GameData.ready = false;
			cameraY = 0;
			cameraX = 0;
			backdropDirection = 1;
			savedGameMode = 0;
			flags[24] = false;
		}

		// Every step sleeps 50 ms, which makes the otherwise empty step 4 a pause.
		sleepMillis(50);
	}

	/**
	 * Asks for garbage collection, then sleeps. An interrupt only cuts the sleep short.
	 */
	public static final void sleepMillis(int millis) {
		System.gc();

		try {
			Thread.sleep(millis);
		} catch (Exception ignored) {
		}

	}

	/**
	 * Fills the backdrop for the current screen, then draws a red bar filled loadStep/loadStepTotal of the
	 * way. loadStepTotal must be non-zero.
	 */
	private static final void drawProgressBar(Graphics g) {
		// flags[6] redraws the menu background behind the bar. pauseGame sets it and returnToMenu
		// clears it.
		if (flags[6]) {
			drawMenuBackground(g);
		}

		int barY = 297;
		int barX = 4;

		g.setColor(0);
		// The strip blanked for the bar depends on where the load was started, so the bar sits in
		// a free part of the screen behind it.
		if (previousMenu == 5 && menuId != 17) {
			if (saveBuffer[5] != 1 && (gameMode == 5 || savedGameMode == 5)) {
				g.fillRect(18, 214, 204, 32);
				barY = 225;
				barX += 18;
			} else {
				g.fillRect(0, 237, 240, 84);
			}
		} else if (menuId == 18) {
			if (gameMode == 7 && previousMenu != 16) {
				g.fillRect(0, 237, 240, 83);
			} else if (previousMenu == 16) {
				barY = 300;
				g.fillRect(0, 280, 240, 40);
			} else {
				g.fillRect(0, 275, 240, 45);
			}
		} else if (flags[17]) {
			barY = 304;
			g.fillRect(0, 304, 240, 16);
		} else {
			g.fillRect(0, 273, 240, 47);
		}

		g.setColor(16711680);
		g.setClip(barX, barY, 240 - (barX << 1) + 1, 11);
		g.drawRect(barX, barY, 240 - (barX << 1), 10);
		// With barX = 4 the bar is 232 px, so loadStep = 5 of loadStepTotal = 10 fills 116 px.
		g.fillRect(barX, barY, loadStep * (240 - (barX << 1)) / loadStepTotal, 10);
		// This increment is what moves loadLevelStep and the appState 6 path forward, since
		// neither bumps loadStep itself.
		loadStep++;
	}


	/**
	 * Builds one part of the play sprites per step; loadLevelStep calls it with loadStep - 2. Step
	 * 0 makes the puzzle art, the cursor and the mode's panel. Steps 1 to 3 fill effectPool slots
	 * 13..20, 9..12, 5..8, 0..4 and 22..24. Step 4 preloads tile map 11, step 6 adds effect 21 in
	 * mode 0 and the portrait sprite, and step 5 does nothing.
	 */
	private static final void initLevelSprites(int step) {
		switch (step) {
		case 0:
			puzzleArt = new TileMap(0);
			puzzleArt.load(26);
			puzzleArt.interval = 20;
			playCursor = new Sprite(10, 127, 2, 3, (byte) 48, 100, 285);
			if (gameMode == 0 || gameMode == 4) {
				panelSprite = new Sprite(10, 200, 12, 0, (byte) 24, 0, 0);
			} else if (gameMode == 3) {
				panelSprite = new Sprite(10, 200, 24, 0, (byte) 9, 0, 0);
				panelSprite.variant = GameData.levelFlags[levelIndex] ? 2 : 0;
			}
			break;
		case 1:
			for (int i = 13; i < 21; ++i) {
				effectPool[i] = new Sprite(6, 1, 7, 0, (byte) 23, 0, 0);
			}
			break;
		case 2:
			for (int i = 9; i < 13; ++i) {
				effectPool[i] = new Sprite(6, 3, 7, 3, (byte) 23, 0, 0);
			}
			break;
		case 3:
			for (int i = 5; i < 9; ++i) {
				effectPool[i] = new Sprite(6, 2, 7, 1, (byte) 23, 0, 0);
			}
			for (int i = 0; i < 5; ++i) {
				effectPool[i] = new Sprite(6, 0, 7, 4, (byte) 23, 0, 0);
			}
			for (int i = 22; i < 25; ++i) {
				effectPool[i] = new Sprite(6, 8, 7, 7, (byte) 23, 0, 0);
			}
			
			break;
		case 4:
			TileMap.preload(11);
			if (gameMode == 0) {
				loadImage(36);
			}
			break;
		case 6:
			if (gameMode == 0) {
				effectPool[21] = new Sprite(6, 7, 8, 0, (byte) 26, 0, 0);
			}
			
			portraitSprite = new Sprite(11, 0, 13, 0, (byte) 39, 0, 0);
		case 5:
		}

	}

	/**
	 * Disposes every pooled effect, the orbiters, and the cursor, panel and portrait sprites, and
	 * drops the red overlay. Each slot is nulled so that a later load rebuilds it.
	 */
	private static final void releaseLevelSprites() {
		int i;
		for (i = 0; i < 25; ++i) {
			if (effectPool[i] != null) {
				effectPool[i].dispose(true);
				effectPool[i] = null;
			}
		}

		if (orbiters != null) {
			// Assumes orbiters has at least four non-null entries.
			for (i = 0; i < 4; ++i) {
				orbiters[i].dispose(true);
				orbiters[i] = null;
			}

			orbiters = null;
			orbiterX = null;
			orbiterY = null;
		}

		if (playCursor != null) {
			playCursor.dispose(true);
			playCursor = null;
		}

		if (panelSprite != null) {
			panelSprite.dispose(true);
			panelSprite = null;
		}

		releaseRedOverlay();
		if (portraitSprite != null) {
			portraitSprite.dispose(true);
			portraitSprite = null;
		}

	}

	/**
	 * Mode 3 loads image 48 plus either 32 and 33 or 8 and 13, depending on the level's flag;
	 * always is true, so only the flag decides. Other modes load image 24 and the aiming window
	 * image 31, whose size sets aimWindowWidth and aimWindowHeight.
	 */
	private static final void loadLevelImages() {
		if (gameMode == 3) {
			loadImage(48);
			boolean always = true;
			if (always & GameData.levelFlags[levelIndex]) {
				loadImage(32);
				loadImage(33);
			} else {
				loadImage(8);
				loadImage(13);
			}
		} else {
			loadImage(24);
			loadImage(31);
			aimWindowWidth = images[31].getWidth();
			aimWindowHeight = images[31].getHeight();
		}
	}

	/**
	 * Drops the play images by mode; loadImage will load any of them again when asked.
	 */
	private static final void releaseImages() {
		if (gameMode == 3) {
			images[48] = null;
			images[8] = null;
			images[13] = null;
			images[35] = null;
			images[20] = null;
			images[32] = null;
			images[33] = null;
		} else {
			images[24] = null;
			images[31] = null;
		}

		images[47] = null;
		images[49] = null;
		images[7] = null;
		images[14] = null;
		images[15] = null;
		images[49] = null;
		images[18] = null;
		images[16] = null;
		images[28] = null;
		images[26] = null;
		images[17] = null;
		images[27] = null;
		images[6] = null;
		images[36] = null;
	}

	/**
	 * When flags[7] is set, levelData, sprites and index are kept, and only caches, tile maps and
	 * lines are released.
	 */
	private static final void unloadLevel(boolean skipSave) {
		// With flags[17] (the report) the level's last view is painted into GameData's back buffer
		// before anything is freed.
		if (flags[17] && levelData != null) {
			GameData.bufferGraphics.setClip(0, 0, 240, 320);
			levelData.paint(GameData.bufferGraphics, 0, 0);
			if (!flags[17]) {
				flags[24] = true;
			}
		}

		// Without skipSave the record is written first, and only while a level and the cursor
		// still exist.
		if (!skipSave && levelData != null && playCursor != null && playCursor.frame != null) {
			syncRecordStore(true, false);
		}

		clearCaches();

		for (int i = 0; i < resourceCount; ++i) {
			// These tile maps persist between levels. 26 and 27 back puzzleArt and menuArt.
			if (i != 27 && i != 4 && i != 14 && i != 31 && i != 16
					&& i != 15 && i != 26) {
				TileMap.unload(i);
			}
		}

		// levelData.release runs in both cases. With flags[7] clear, GameData's resources, the
		// level's image and levelData itself are dropped too.
		if (levelData != null) {
			levelData.release();
			if (!flags[7]) {
				GameData.freeResources();
				images[levelData.imageIndex] = null;
				levelData = null;
			}
		}

		if (!flags[7]) {
			releaseLevelSprites();
			if (gameMode != 5) {
				// Mode 5 keeps the index.
				releaseIndex();
			}

			sortKeys = null;
			drawOrder = null;
		}

		releaseMiniGameFrame();
		images[31] = null;
		releaseLines();
	}

	/**
	 * Drops image 2 and pauses 300 ms.
	 */
	private static final void hideSplash() {
		images[2] = null;
		sleepMillis(300);
	}

	/**
	 * Images 2, 22 and 21. drawScrollArrows draws 21 and 22, and drawMenuBackground reloads all
	 * three when image 2 is missing.
	 */
	private static final void loadStartImages() {
		loadImage(2);
		loadImage(22);
		loadImage(21);
	}

	/**
	 * Paints the scene behind menus and loading screens: the wave puzzle, a saved snapshot while
	 * flags[24] or flags[17] is set, full-screen art for menus 5, 6, 17, 18 and 19, or otherwise
	 * the level itself with a slowly drifting camera and the level's weather.
	 */
	private static final void paintGame(Graphics g) {
		if (gameMode == 5 && flags[1]) {
			drawWavePuzzle(g, waveWidth, waveHeight);
		} else if (!flags[24] && !flags[17]) {
			if (appState == 3
					&& (menuId == 5 || menuId == 6 || menuId == 18)) {
				if (images[37] == null) {
					loadImage(37);
				}

				g.drawImage(images[37], 0, 0, Graphics.TOP | Graphics.LEFT);
			} else if (menuId == 19 && appState == 3) {
				g.drawImage(images[44], 0, 0, Graphics.TOP | Graphics.LEFT);
			} else if (menuId == 17 && appState == 3) {
				g.setClip(0, 0, 240, 320);
				bonusSprite.setPosition(cameraX, cameraY);
				bonusSprite.frame.play(0, 0);
				bonusSprite.draw(g);
				bonusSprite.setPosition(cameraX, cameraY + TileMap.frameHeights[31][0]);
				bonusSprite.frame.play(1, 0);
				bonusSprite.draw(g);
				bonusSprite.setPosition(cameraX, cameraY);
				// animCounter 0 restarts both bonus animations. It goes back to 0 whenever
				// animation A wraps to frame 0, so the two stay in step.
				if (animCounter == 0) {
					bonusSprite.frame.play(2, 0);
					bonusSprite.frame.restart = true;
					animFrameA = 0;
				}

				bonusSprite.frame.play(2, animFrameA);
				bonusSprite.draw(g);
				bonusSprite.frame.update();
				animFrameA = bonusSprite.frame.currentFrame;
				bonusSprite.setPosition(0, TileMap.frameHeights[31][2]);
				if (animCounter == 0) {
					bonusSprite.frame.play(3, 0);
					bonusSprite.frame.restart = true;
					animFrameB = 0;
				}

				bonusSprite.frame.play(3, animFrameB);
				bonusSprite.draw(g);
				bonusSprite.frame.update();
				animFrameB = bonusSprite.frame.currentFrame;
				++animCounter;
				if (animFrameA == 0) {
					animCounter = 0;
				}

				// The streak lines are made on first use.
				if (streakX == null) {
					initLines();
				}

				drawLines(g, true);
			} else {
				if (!flags[1]) {
					// backdropSteps holds four x steps followed by four y steps. An out-of-bounds step
					// is undone and the next direction is tried, wrapping back to index 0 after 3.
					cameraX += backdropSteps[backdropDirection];
					cameraY += backdropSteps[backdropDirection + 4];
					if (cameraX < 0 || cameraX > GameData.maxCameraX
							|| cameraY < 0 || cameraY > GameData.maxCameraY - 45) {
						cameraX -= backdropSteps[backdropDirection];
						cameraY -= backdropSteps[backdropDirection + 4];
						++backdropDirection;
					}

					if (backdropDirection == 4) {
						backdropDirection = 0;
					}

					GameData.scrollX = cameraX;
					GameData.scrollY = cameraY;
				}

				levelData.drawLayer(g, true);
				levelData.drawLayer(g, false);
				// Stars on plain menus, and the minigame frame when mode 1 is paused.
				if (!flags[1] && appState == 3) {
					drawStars(g);
				} else if (gameMode == 1) {
					drawMiniGameFrame(g);
				}

				// level can become -1 here, so it is checked before indexing levelEffects.
				short level = (short) levelIndex;
				// When menu 16 follows the report (previousMenu 25), advanceLevel may already have
				// moved levelIndex on, so one is taken off to pick the weather of the level just
				// played.
				if (menuId == 16 && previousMenu == 25) {
					--level;
				}

				if (flags[1] && (level == -1 || levelEffects[level] != 0)) {
					if (level == -1 || levelEffects[level] == 1) {
						if (streakX != null) {
							drawLines(g, false);
						}

						return;
					}

					drawStars(g);
				}

			}
		} else {
			// The snapshot painted into GameData's buffer, shifted by its offsets. A paused mode 1
			// also gets its frame.
			g.drawImage(GameData.backImage, -GameData.offsetX, -GameData.offsetY,
					Graphics.TOP | Graphics.LEFT);
			if (gameMode == 1 && flags[7]) {
				drawMiniGameFrame(g);
			}

		}
	}

    /**
     * Background of every menu: a plain fill, the game scene behind it, the hatched screen and the
     * menuArt frames. Menu 24 skips the scene except while loading.
     */
    private static final void drawMenuBackground(Graphics g) {
        fillScreen(g, 14277088);
        if (GameCanvas.menuId != 24 || GameCanvas.appState == 5 || GameCanvas.appState == 7) {
            paintGame(g);
        }

        if (GameCanvas.images[2] == null) {
            loadStartImages();
        }

        // In appState 3 with these menuId values the overlay is skipped, leaving only the game scene
        // and the background fill.
        if (GameCanvas.appState == 3 && (GameCanvas.menuId == 5 || GameCanvas.menuId == 6 || GameCanvas.menuId == 18 || GameCanvas.menuId == 19 || GameCanvas.menuId == 17)) {
            return;
        }

        g.setClip(0, 0, 240, 320);
        drawHatchedArea(g, 0, 0, 240, 320);
        GameCanvas.menuArt.x = GameCanvas.cameraX;
        GameCanvas.menuArt.y = GameCanvas.cameraY;
        GameCanvas.menuArt.play(0, 0);
        GameCanvas.menuArt.draw(g, 0);
        GameCanvas.menuArt.x = GameCanvas.cameraX;
        // Frame 1 is drawn below frame 0, offset by frameHeights[27][0]. This moves menuArt, so the
        // position must be reset before the final draw.
        GameCanvas.menuArt.y += TileMap.frameHeights[27][0];
        GameCanvas.menuArt.play(0, 1);
        GameCanvas.menuArt.draw(g, 0);
        // Over a paused game or during loading, black bars cover the top and bottom 47 rows, and
        // frame 2 is drawn last.
        if (GameCanvas.flags[1] || GameCanvas.appState == 5 || GameCanvas.appState == 7) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 47);
            g.fillRect(0, 273, 240, 47);
            GameCanvas.menuArt.play(0, 2);
        } else if (GameCanvas.menuId != 24) {
            // blinking prompt, advanced every second frame
            GameCanvas.menuArt.play(3, GameCanvas.blinkTick++ >> 1);
            // blinkTick counts two ticks per animation frame and wraps after the whole sequence;
            // for example, a 4-frame sequence wraps at 8.
            if (GameCanvas.blinkTick == TileMap.sequences[27][3].length << 1) {
                GameCanvas.blinkTick = 0;
            }
        } else {
            GameCanvas.menuArt.play(0, 0);
        }

        GameCanvas.menuArt.x = GameCanvas.cameraX;
        GameCanvas.menuArt.y = GameCanvas.cameraY;
        GameCanvas.menuArt.draw(g, 0);
    }

    private static final void loadLevelStep(Graphics g) {
        // Loading runs as a state machine on loadStep, one step per call. Most cases end by drawing
        // the progress bar below the switch.
        switch (GameCanvas.loadStep) {
            case 0:
                // Step 0 releases the music hold and paints the level once into the back buffer
                // (flags[24]) so the progress screen shows it. It takes gameMode from
                // saveBuffer[8] and unloads: fully for flags[4] or appState 7, otherwise it only
                // releases the sprites and level data.
                GameCanvas.musicHeld = false;
                if (!GameCanvas.flags[24]) {
                    GameData.bufferGraphics.setClip(0, 0, 240, 320);
                    GameCanvas.levelData.paint(GameData.bufferGraphics, 0, 0);
                    GameCanvas.flags[24] = true;
                }

                GameCanvas.releaseImages();
                GameCanvas.gameMode = GameCanvas.saveBuffer[8];
                if (GameCanvas.flags[4] || GameCanvas.appState == 7) {
                    unloadLevel(true);
                    GameCanvas.flags[4] = false;
                } else if (GameCanvas.levelData != null) {
                    releaseLevelSprites();
                    GameCanvas.levelData.release();
                }

                sleepMillis(300);
                if (GameCanvas.gameMode == 3 || GameCanvas.gameMode == 0 || GameCanvas.gameMode == 4) {
                    loadStartImages();
                }
                // Fourteen steps size the progress bar.
                GameCanvas.loadStepTotal = 14;
                drawMenuBackground(g);
                break;
            case 1:
                if (!GameCanvas.flags[6]) {
                    hideSplash();
                }

                if (!GameCanvas.flags[7] || GameCanvas.appState == 7) {
                    if (!GameCanvas.flags[7] && GameCanvas.appState == 5) {
                        if (GameData.levelFlags[GameCanvas.levelIndex]) {
                            GameCanvas.images[3] = null;
                        } else {
                            GameCanvas.images[29] = null;
                        }
                    }

                    if (GameCanvas.indexData == null) {
                        loadLevelImages();
                    }

                    if (GameCanvas.reportSprite == null) {
                        GameCanvas.reportSprite = new Sprite(11, 0, 14, 0, (byte) 40, 0, 0);
                    }

                    GameCanvas.images[40] = null;
                }
                sleepMillis(300);
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
                // Steps 2 to 8 run initLevelSprites steps 0 to 6.
                initLevelSprites(GameCanvas.loadStep - 2);
                break;
            case 9:
                if (!GameCanvas.flags[7]) {
                    GameCanvas.levelData = null;
                    GameCanvas.levelData = new GameData();
                    GameCanvas.levelData.init();
                }
                GameData.ready = false;
                break;
            case 10:
                if (GameCanvas.appState == 7) {
                    // appState 7 restores the kept level state and builds the minigame on top.
                    // Other loads build the level.
                    GameCanvas.levelData.restore();
                    initMiniGame();
                    break;
                }
                GameCanvas.levelData.build();
                break;
            case 11:
                if (GameCanvas.appState == 5) {
                    GameCanvas.levelData.restore();
                }

                if (!GameCanvas.flags[7]) {
                    GameCanvas.sortableCount = 0;
                    GameCanvas.sortedCount = 0;
                    GameCanvas.sortKeys = null;
                    GameCanvas.drawOrder = null;

                    // Count the layer-1 sprites first, because sortKeys and drawOrder are sized to
                    // exactly that count before fillActiveList fills them.
                    for (int i = 0; i < GameCanvas.levelSpriteCount; ++i) {
                        if (GameData.sprites[i] != null && GameData.sprites[i].frame.layer == 1) {
                            ++GameCanvas.sortableCount;
                        }
                    }

                    GameCanvas.sortKeys = new int[GameCanvas.sortableCount];
                    GameCanvas.drawOrder = new short[GameCanvas.sortableCount];
                    fillActiveList();
                }

                if (GameCanvas.appState == 5) {
                    resetLevel();
                    // A restored player that is busy (state not 0) outside mode 4 keeps the camera
                    // where restore left it. Otherwise the camera jumps to the pan target.
                    if (GameData.sprites[GameCanvas.playerIndex].state != 0 && GameCanvas.gameMode != 4) {
                        break;
                    }
                    GameCanvas.cameraX = GameCanvas.targetX;
                    GameCanvas.cameraY = GameCanvas.targetY;
                }
                break;
            case 12:
                if (!GameCanvas.flags[7] && GameCanvas.appState == 5) {
                    GameCanvas.levelData.prepare();
                }
                break;
            default:
                break;
            case 14:
                GameCanvas.drawProgressBar(g);
                int i;
                if (GameCanvas.flags[7]) {
                    // With flags[7] set, the saved levelScore and stats are restored into the live
                    // values. Otherwise the live values are copied out as the new saved state.
                    GameCanvas.levelScore = GameCanvas.savedLevelScore;

                    for (i = 0; i < GameCanvas.levelStats.length; ++i) {
                        GameCanvas.levelStats[i] = GameCanvas.savedStats[i];
                    }
                } else {
                    GameCanvas.savedLevelScore = GameCanvas.levelScore;

                    for (i = 0; i < GameCanvas.levelStats.length; ++i) {
                        GameCanvas.savedStats[i] = GameCanvas.levelStats[i];
                    }
                }

                GameCanvas.flags[7] = false;
                // loadStep is reset so the next load starts at step 0. appState = 2 below hands control
                // to gameplay.
                GameCanvas.loadStep = 0;
                GameCanvas.roundResult = 0;
                GameCanvas.taggedRemoved = 0;
                GameCanvas.taggedCount = 0;

                // taggedCount is recounted over every sprite slot so that noteSpriteRemoved can
                // tell when all tagged sprites are gone.
                for (i = 0; i < GameData.sprites.length; ++i) {
                    countTaggedSprite(GameData.sprites[i]);
                }

                resetInput();
                if (GameCanvas.appState == 5) {
                    if (!GameCanvas.flags[7]) {
                        GameCanvas.releaseIndex();
                    }

                    initOrbiters();
                    // flags[5] marks a continued saved game. The mid-level state is read back now
                    // that the sprites exist, and the pan target is set to where the camera ended
                    // up.
                    if (GameCanvas.flags[5]) {
                        syncRecordStore(false, true);
                        GameCanvas.flags[5] = false;
                        GameCanvas.targetX = GameCanvas.cameraX;
                        GameCanvas.targetY = GameCanvas.cameraY;
                    }
                }

                GameCanvas.loadPlayImages();
                sleepMillis(500);
                GameCanvas.flags[24] = false;
                GameCanvas.appState = 2;
                GameCanvas.playFrames = 0L;
                GameCanvas.dayTicks = 0L;
                GameCanvas.pauseTrack();
                GameCanvas.startTime = System.currentTimeMillis();
                return;
        }

        GameCanvas.drawProgressBar(g);
    }

    /**
     * Runs one frame of the current appState and counts it in frameCount. Each state does its own
     * drawing, and play adds to playFrames while it stays in appState 2.
     */
    private static final void dispatchFrame(Graphics g) {
        ++GameCanvas.frameCount;
        // Keys reach only play, menus and the report. Other states drop them each frame.
        if (GameCanvas.appState != 3 && GameCanvas.appState != 2 && GameCanvas.appState != 4) {
            resetInput();
        }

        switch (GameCanvas.appState) {
            case 0:
            case 1: {
                // splash screens, each shown for two seconds
                int imageIndex;
                // imageIndex equals appState (0 or 1). Image 0 is loaded on first entry, and image 1
                // is loaded when appState 0 ends.
                if ((imageIndex = GameCanvas.appState) == 0 && GameCanvas.images[0] == null) {
                    GameCanvas.splashStartTime = System.currentTimeMillis();
                    GameCanvas.loadImage(imageIndex);
                    GameCanvas.hiddenTime = 0L;
                }

                fillScreen(g, 16777215);
                // The splash is centred; an image 200 px wide is drawn at x 20.
                drawSprite(g, (byte) imageIndex, 0, 0, GameCanvas.images[imageIndex].getWidth(), GameCanvas.images[imageIndex].getHeight(), 240 - GameCanvas.images[imageIndex].getWidth() >> 1, 320 - GameCanvas.images[imageIndex].getHeight() >> 1, 0, false);
                // Loading steps run behind the splash while loadStep is at most 22. The second splash
                // only ends once loadStep passes 22, so it lasts at least two seconds and until
                // loading has finished.
                if (GameCanvas.loadStep - 17 <= 5) {
                    GameCanvas.runLoadStep(g);
                }

                // hiddenTime holds the time spent hidden (showNotify turns the hide timestamp into a
                // duration), so time off screen does not count toward the two seconds. Example:
                // hidden at 1000 ms and shown at 4000 ms gives hiddenTime 3000.
                if (System.currentTimeMillis() - GameCanvas.splashStartTime - GameCanvas.hiddenTime >= 2000L) {
                    if (GameCanvas.appState == 0) {
                        try {
                            // Image 1 is read straight from "/d.png" when the first splash ends.
                            GameCanvas.images[1] = Image.createImage("/d.png");
                        } catch (Exception e) {
                        }

                        ++GameCanvas.appState;
                    } else if (GameCanvas.appState == 1 && GameCanvas.loadStep > 22) {
                        GameCanvas.loadImage(imageIndex + 1);
                        if (imageIndex + 1 == 2) {
                            loadStartImages();
                        }

                        ++GameCanvas.appState;
                        // The sine table must be loaded before any mode uses sin or cos.
                        GameCanvas.sineTable = loadBinary("/sin");
                        GameCanvas.images[0] = null;
                        GameCanvas.images[1] = null;
                        GameCanvas.appState = 3;
                        // Without a stored record (flags[0]), menu 0 opens, whose items set
                        // saveBuffer[2] through command 1. Otherwise menu 1 opens, with its two
                        // toggle labels set from saveBuffer[0] and saveBuffer[1].
                        if (GameCanvas.flags[0]) {
                            openMenu(0, 0);
                        } else {
                            openMenu(1, 1);
                            GameCanvas.menuTexts[1][1] = GameCanvas.saveBuffer[0] == 0 ? 10 : 11;
                            GameCanvas.menuTexts[1][2] = GameCanvas.saveBuffer[1] == 0 ? 13 : 14;
                        }
                    }

                    GameCanvas.splashStartTime = System.currentTimeMillis();
                    GameCanvas.hiddenTime = 0L;
                    return;
                }
                break;
            }
            case 2:
                switch (GameCanvas.gameMode) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                        runFrame(g);
                        break;
                    case 2:
                        updateAndDraw(g);
                        break;
                    case 5:
                        drawWavePuzzle(g, GameCanvas.waveWidth, GameCanvas.waveHeight);
                        drawSineWave(g, GameCanvas.waveWidth, GameCanvas.waveHeight, 0);
                        drawSineWave(g, GameCanvas.targetWaveWidth, GameCanvas.targetWaveHeight, 1);
                        g.setClip(0, 0, 240, 320);
                        updateWavePuzzle(g);
                        // pick a new second wave every 20 seconds
                        if (System.currentTimeMillis() - GameCanvas.phaseStartTime > 20000L) {
                            GameCanvas.phaseStartTime = System.currentTimeMillis();
                            // With a non-negative draw these give 20 to 43 for targetWaveWidth and 20
                            // to 39 for targetWaveHeight.
                            GameCanvas.targetWaveWidth = Math.abs(GameCanvas.waveRandom.nextInt()) % 24 + 20;
                            GameCanvas.targetWaveHeight = Math.abs(GameCanvas.waveRandom.nextInt()) % 20 + 20;
                        }

                        if ((GameCanvas.pressedKeys & 256) != 0) {
                            openMenu(10, 0);
                            GameCanvas.flags[1] = true;
                            GameCanvas.flags[11] = true;
                            GameCanvas.previousMenu = 25;
                            showHelpText(3, true);
                        }
                        break;
                    case 6:
                        drawMessageScreen(g);
                        break;
                    default:
                        break;
                }

                if (GameCanvas.appState == 2) {
                    // This advances once per frame, not per millisecond, while play stays in appState
                    // 2.
                    ++GameCanvas.playFrames;
                    return;
                }
                break;
            case 3:
                // Outside play the menu is run and drawn by the int overload of openMissionReport,
                // with the title at y 85. Menus 4, 20 and 18 then add their own screens.
                openMissionReport(g, 85);
                if (GameCanvas.menuId == 4) {
                    drawNameEntry(g);
                    return;
                }

                if (GameCanvas.appState != 6 && (GameCanvas.menuId == 20 || GameCanvas.menuId == 18)) {
                    drawScoreScreen(g);
                    return;
                }
                break;
            case 4:
                drawMissionReport(g);
                break;
            case 5:
            case 7:
                loadLevelStep(g);
                return;
            case 6:
                // Each frame runs one init step and draws the bar, which increments loadStep.
                runInitStep((int) GameCanvas.loadStep);
                GameCanvas.drawProgressBar(g);
                // Init steps repeat each frame until loadStep passes 5, and then the menu state saved
                // in pendingMenu and pendingMenuCursor is re-entered.
                if (GameCanvas.loadStep > 5) {
                    GameCanvas.appState = 3;
                    GameCanvas.flags[17] = false;
                    openMenu(GameCanvas.pendingMenu, GameCanvas.pendingMenuCursor);
                    return;
                }
                break;
            default:
                break;
        }

    }

    // Returns the glyph width; draws it only when draw is set
    private static final int drawChar(Graphics g, int c, int x, int y, byte font, boolean draw) {
        if (c >= 65 && c <= 90) {
            c += 32;
        }

        int skipBytes = 0;
        byte glyph = GameCanvas.charIndex[c];
        byte width;
        // Font 4 is the small 10-px font from images[4], 25 the 7-px digit font from images[25],
        // and anything else the 14-px big font from images[5]. A glyph is cut from its strip by
        // clipping to its width and shifting the strip left by the glyph's running offset.
        if (font == 4) {
            width = GameCanvas.fontWidths[glyph];
            if (!draw) {
                return width;
            }

            g.setClip(x, y, width, 10);
            g.drawImage(GameCanvas.images[4], x - GameCanvas.fontOffsets[glyph], y, Graphics.TOP | Graphics.LEFT);
        } else if (font == 25) {
            // Font 25 has glyphs 0 to 9 plus one fallback at index 10 for anything higher.
            if (glyph > 9) {
                glyph = 10;
            }

            width = GameCanvas.digitFontWidths[glyph];
            if (!draw) {
                return width;
            }

            g.setClip(x, y, width, 7);
            g.drawImage(GameCanvas.images[25], x - GameCanvas.digitFontOffsets[glyph], y, Graphics.TOP | Graphics.LEFT);
        } else {
            width = GameCanvas.bigFontWidths[glyph];
            if (!draw) {
                return width;
            }

            g.setClip(x, y, width, 14);
            g.drawImage(GameCanvas.images[5], x - GameCanvas.bigFontOffsets[glyph], y, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, 240, 320);
        return width;
    }

    /**
     * Width in pixels as drawText lays the text out, skipping control characters. Letters are
     * measured in lower case and a space counts 3 px. In font 25, '/' (glyph 36) uses fallback
     * entry 10.
     */
    private static final int measureText(String str, byte font) {
        int len = 0;

        for (int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            if (ch >= 'a' && ch <= 'z') {
                ch += (char) -32;
            }

            if (ch >= 'A' && ch <= 'Z') {
                ch += ' ';
            }

            if (ch >= ' ') {
                if (ch == ' ') {
                    len += 3;
                } else if (font == 4) {
                    len += GameCanvas.fontWidths[GameCanvas.charIndex[ch]];
                } else if (font == 25) {
                    if (GameCanvas.charIndex[ch] != 36) {
                        len += GameCanvas.digitFontWidths[GameCanvas.charIndex[ch]];
                    } else {
                        len += GameCanvas.digitFontWidths[10];
                    }
                } else {
                    len += GameCanvas.bigFontWidths[GameCanvas.charIndex[ch]];
                }
            }
        }

        return len;
    }

    // Breaks text into lines of at most maxWidth pixels; "\n\r" marks a page break
    private static final String wrapText(Graphics g, String text, int pageHeight, byte font, int maxWidth) {
        String result = "";
        int lineCount = 0;
        int lineWidth = 0;
        // Lines per page: pageHeight / 10, or pageHeight / 14 for font 5. For example, pageHeight 140 gives 14
        // lines, or 10 with font 5.
        int linesPerPage = pageHeight / 10;
        if (font == 5) {
            linesPerPage = pageHeight / 14;
        }

        int end;
        // After a break, end was reset to wordStart and the update gives end - 1 + 1, so start
        // returns to wordStart and the word that overflowed is measured again at the start of the
        // new line.
        for (int start = 0; start < text.length(); start = end - 1, start++) {
            end = start;
            char c = text.charAt(end);
            int wordWidth = 0;
            int wordStart = end;

            // The scanned word includes its trailing space, because the loop reads the character
            // before testing it. A space at start is scanned as a word of its own.
            for (; (c != ' ' || end == start) && end < text.length(); ++end) {
                c = text.charAt(end);
                if (c == ' ') {
                    wordWidth += 3;
                } else {
                    wordWidth += drawChar(g, c, 0, 0, font, false);
                }
            }

            lineWidth += wordWidth;
            // A word that would reach maxWidth is not appended in this pass; a line break is
            // appended instead, and every linesPerPage breaks it becomes "\n\r", a page end.
            if (lineWidth >= maxWidth) {
                ++lineCount;
                if (lineCount >= linesPerPage) {
                    result = result + "\n\r";
                    lineCount = 0;
                    // pagesLeft counts page breaks across calls and is not reset here.
                    ++GameCanvas.pagesLeft;
                } else {
                    result = result + "\n";
                }

                lineWidth = 0;
                end = wordStart;
            } else {
                result = result + text.substring(start, end);
            }
        }

        // The text always ends with "\n\r", which drawNextWord and drawMissionReport take as the
        // end of the last page.
        result = result + "\n\r";
        return result;
    }

    public static final void drawText(Graphics g, String text, int x, int y, byte font, int anchor, int width) {
        int offsetX = 0;
        // The font also indexes images, so nothing is drawn until that font image is loaded.
        if (GameCanvas.images[font] == null) {
            return;
        }

        // Anchor bit 1 centres within width and bit 8 right-aligns. The offset applies to the first
        // line only, because a newline resets it to 0.
        if ((anchor & 1) != 0) {
            offsetX = width - measureText(text, font) >> 1;
        } else if ((anchor & 8) != 0) {
            offsetX = width - measureText(text, font);
        }

        // Anchor bit 32 raises font-25 text by its 7 px glyph height.
        if ((anchor & 32) != 0 && font == 25) {
            y -= 7;
        }

        int lineHeight = 10;
        if (font == 5) {
            lineHeight = 14;
        }

        for (int i = 0; i < text.length(); ++i) {
            char ch;
            // Control characters are skipped, except '\n', which moves down one line.
            if ((ch = text.charAt(i)) < ' ') {
                if (ch == '\n') {
                    y += lineHeight;
                    offsetX = 0;
                }
            } else if (ch == ' ') {
                offsetX += 3;
            } else {
                offsetX += drawChar(g, ch, x + offsetX, y, font, true);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // Presses are dropped entirely while keyLockFrames is positive.
        if (GameCanvas.keyLockFrames > 0) {
            return;
        }

        // Only one key is tracked at a time. A new press first releases the key still recorded as
        // held, and then replaces heldKeys rather than adding to it.
        if (GameCanvas.heldKeyCode != -999) {
            keyReleased(GameCanvas.heldKeyCode);
        }

        GameCanvas.heldKeys = keyCodeToMask(keyCode);
        GameCanvas.heldKeyCode = keyCode;
    }

    public final void keyReleased(int keyCode) {
        // A release of a key that heldKeys does not hold is recorded in strayReleases instead.
        // Unmapped codes give mask 0, so they change nothing.
        if ((GameCanvas.heldKeys & keyCodeToMask(keyCode)) != 0) {
            GameCanvas.heldKeys &= ~keyCodeToMask(keyCode);
        } else {
            GameCanvas.strayReleases |= keyCodeToMask(keyCode);
        }

        // Any release clears the held code and all edge state and drops the cursor speed back to
        // 1, so a held arrow accelerates again from its next press.
        heldKeyCode = -999;
        resetInput();
        speed = 1;
    }

    // Maps device key codes and digit keys to bit flags
    private static final int keyCodeToMask(int keyCode) {
        // Mask bits: 1 fire, 2 up, 4 down, 8 left, 16 right, 32 and 64 the keys with codes -6 and
        // -7, 128 to 65536 the digits 0 to 9, 131072 star and 262144 pound. Callers test pairs,
        // such as 0x202 for up or KEY_NUM2 and 0x1001 for fire or KEY_NUM5.
        switch (keyCode) {
            case -7:
                return 64;
            case -6:
                return 32;
            case -5:
                return 1;
            case -4:
                return 16;
            case -3:
                return 8;
            case -2:
                return 4;
            case -1:
                return 2;
            case 1:
                return 2;
            case 2:
                return 4;
            case 3:
                return 8;
            case 4:
                return 16;
            case 5:
                return 1;
            case 6:
                return 32;
            case 7:
                return 64;
            case Canvas.KEY_POUND:
                return 262144;
            case Canvas.KEY_STAR:
                return 131072;
            case Canvas.KEY_NUM0:
                return 128;
            case Canvas.KEY_NUM1:
                return 256;
            case Canvas.KEY_NUM2:
                return 512;
            case Canvas.KEY_NUM3:
                return 1024;
            case Canvas.KEY_NUM4:
                return 2048;
            case Canvas.KEY_NUM5:
                return 4096;
            case Canvas.KEY_NUM6:
                return 8192;
            case Canvas.KEY_NUM7:
                return 16384;
            case Canvas.KEY_NUM8:
                return 32768;
            case Canvas.KEY_NUM9:
                return 65536;
            default:
                return 0;
        }
    }

    public final void paint(Graphics g) {
        // pressedKeys gets only the bits that are set now and were clear last frame, which gives
        // edge-triggered presses. Example: last frame 0b0001, now 0b0011, pressedKeys 0b0010.
        GameCanvas.pressedKeys = ~GameCanvas.previousKeys & GameCanvas.heldKeys;
        GameCanvas.previousKeys = GameCanvas.heldKeys;
        GameCanvas.graphics = g;
        dispatchFrame(g);
    }

    /**
     * Brings the canvas back on screen unless a hide is still recorded.
     */
    public final void showScreen() {
        if (!GameCanvas.hidden) {
            Display.getDisplay(CMIDlet.instance).setCurrent(this);
        }

    }

    public final void markHidden() {
        GameCanvas.hidden = true;
    }

    /**
     * Called when the canvas is shown. The first call only clears running. Later calls open resume
     * menu 24, either while loading (appState 5 or 7) or when no game is paused outside the splash
     * and report states, unless menu 24 is already up. hiddenTime becomes the time spent hidden,
     * the report page and the wave puzzle phase restart, and after a 500 ms pause all input is
     * dropped.
     */
    public final void showNotify() {
        if (GameCanvas.running) {
            GameCanvas.running = false;
        } else if ((!GameCanvas.flags[1] && GameCanvas.appState != 0 && GameCanvas.appState != 1 && GameCanvas.appState != 4 || GameCanvas.appState == 5 || GameCanvas.appState == 7) && (GameCanvas.appState != 3 || GameCanvas.menuId != 24)) {
            openMenu(24, 0);
        }

        GameCanvas.flags[11] = true;
        GameCanvas.hiddenTime = System.currentTimeMillis() - GameCanvas.hiddenTime;
        GameCanvas.flags[2] = true;
        GameCanvas.pageTicks = -1;
        GameCanvas.blinkSteps = 0;
        if (GameCanvas.appState == 4) {
            openMissionReport(GameCanvas.graphics, true);
        }

        if (GameCanvas.saveBuffer[8] == 5 && GameCanvas.signalPhase == 2) {
            GameCanvas.phaseStartTime = System.currentTimeMillis();
            GameCanvas.signalPhase = 1;
            GameCanvas.lineScroll = 0;
            GameCanvas.textLineCount = 0;
        }

        GameCanvas.heldKeyCode = -999;
        sleepMillis(500);
        resetInput();
        GameCanvas.hidden = false;
    }

    /**
     * Called when the canvas is hidden. Music pauses, play is paused into menu 14, and the state
     * to resume is saved unless the resume menu is already up. hiddenTime holds the hide timestamp
     * until showNotify turns it into a duration.
     */
    public final void hideNotify() {
        GameCanvas.pauseTrack();
        resetInput();
        if (GameCanvas.appState == 2) {
            pauseGame();
            openMenu(14, 0);
        }

        if (GameCanvas.appState != 3 || GameCanvas.menuId != 24) {
            GameCanvas.resumePreviousMenu = GameCanvas.previousMenu;
            GameCanvas.resumeMenu = GameCanvas.menuId;
            GameCanvas.resumeState = GameCanvas.appState;
        }

        GameCanvas.hiddenTime = System.currentTimeMillis();
        GameCanvas.flags[2] = true;
        GameCanvas.heldKeyCode = -999;
        GameCanvas.hidden = true;
    }

    /**
     * Drops Sprite's three shared caches when a level is unloaded.
     */
    private static final void clearCaches() {
        Sprite.frameCache = null;
        Sprite.imageCache = null;
        Sprite.dataCache = null;
    }

    private static final void releaseMiniGameFrame() {
        if (GameCanvas.cursor != null) {
            GameCanvas.cursor.dispose(true);
            GameCanvas.cursor = null;
        }

        if (GameCanvas.borderSprite != null) {
            GameCanvas.borderSprite.dispose(true);
            GameCanvas.borderSprite = null;
        }

    }

    // Sets up the sprites for game modes 1 and 2
    private static final void initMiniGame() {
        if (GameCanvas.gameMode == 1) {
            GameCanvas.flags[21] = false;
            GameCanvas.panelSprite = new Sprite(10, 200, 18, 0, (byte) 46, 0, 0);
            GameCanvas.borderSprite = new Sprite(10, 201, 15, 0, (byte) 42, 0, 0);
            GameCanvas.cursor = new Sprite(10, 202, 16, 0, (byte) 43, 0, 0);
            GameCanvas.flags[23] = true;
            // The cursor starts centred over the whole map width, at (maxCameraX + 240) / 2.
            GameCanvas.playCursor.setPosition(GameData.maxCameraX + 240 >> 1, 137);
            GameCanvas.playCursor.frame.play(11, 0);
            // Mode 1 appends 30 sprites after the current ones. miniGameSpriteEnd ends equal to the new
            // levelSpriteCount.
            short firstIndex = (short) GameCanvas.levelSpriteCount;
            GameCanvas.levelSpriteCount += 30;
            GameCanvas.targetsUp = 0;
            GameCanvas.lastPhase = 30;
            // Sprite 0 is placed on the panel line at y 275; handleMiniGameInput turns it toward
            // the crosshair.
            GameData.sprites[0] = new Sprite(0, 0, 0, 0, (byte) 6, 0, 275);
            GameCanvas.miniGameSpriteEnd = firstIndex;
            int[] rowY = new int[]{100, 147, 190};

            // even ones enter from the left, odd ones from the right
            for (int i = firstIndex; i < GameCanvas.levelSpriteCount; ++i) {
                // Rows cycle 100, 147, 190 by i % 3. The start x is 15 px outside the left edge or
                // 15 px past maxCameraX + 240.
                GameData.sprites[i] = new Sprite(2, 0, 3, 0, (byte) 7, (i & 1) == 0 ? -15 : GameData.maxCameraX + 240 + 15, rowY[i % 3]);
                GameData.sprites[i].delay = 0;
                ++GameCanvas.miniGameSpriteEnd;
            }
        }

        if (GameCanvas.gameMode == 2) {
            GameCanvas.columnX = new short[3];
            GameCanvas.columnX[0] = 48;
            GameCanvas.columnX[1] = 112;
            GameCanvas.columnX[2] = 176;
            GameCanvas.gridRowY = new short[3];
            GameCanvas.gridRowY[0] = 63;
            GameCanvas.gridRowY[1] = 143;
            GameCanvas.gridRowY[2] = 223;
            GameCanvas.panelSprite = new Sprite(10, 200, 18, 0, (byte) 46, 0, 0);
            GameCanvas.playCursor.setPosition(120, 137);
            GameCanvas.playCursor.frame.play(11, 0);
            GameData.sprites = null;
            GameData.sprites = new Sprite[41];
            GameCanvas.levelSpriteCount = 41;
            GameCanvas.targetsUp = 0;
            GameData.sprites[0] = new Sprite(0, 0, 0, 0, (byte) 6, 0, 275);
            GameData.sprites[0].visible = false;
            GameData.sprites[0].setPosition(GameCanvas.cameraX + 120, GameData.sprites[0].frame.y);
            GameCanvas.miniGameSpriteEnd = 1;
            int normalCount = 0;
            int specialCount = 0;

            // 30 normal sprites and 10 special ones, each in a random cell of a 3x3 grid
            int i;
            // The loop fills 40 slots with exactly 30 normal and 10 special targets. Picks are
            // random (31 in 41 come out normal) until one kind reaches its count, after which only
            // the other kind is made. Cells are drawn independently, so several targets may share
            // a cell and wait for it to be free.
            for (i = 1; i < GameCanvas.levelSpriteCount; ++i) {
                int pick;
                if (specialCount != 10) {
                    if (normalCount != 30) {
                        pick = Math.abs(GameCanvas.random.nextInt()) % GameCanvas.levelSpriteCount;
                    } else {
                        pick = 31;
                    }
                } else {
                    pick = 30;
                }

                int cell = Math.abs(GameCanvas.random.nextInt()) % 9;
                if (pick <= 30) {
                    GameData.sprites[i] = new Sprite(2, 0, 3, 0, (byte) 7, GameCanvas.columnX[cell % 3], getRowY((short) (cell % 3), (short) (cell / 3)) + 5);
                    GameData.sprites[i].delay = 0;
                    ++normalCount;
                } else {
                    GameData.sprites[i] = new Sprite(5, 3, 10, 0, (byte) 11, GameCanvas.columnX[cell % 3], getRowY((short) (cell % 3), (short) (cell / 3)) + 5);
                    GameData.sprites[i].frame.special = true;
                    ++specialCount;
                }

                GameData.sprites[i].slot = (short) cell;
                GameData.sprites[i].visible = false;
                GameData.sprites[i].life = 4;
                GameData.sprites[i].setFacing((byte) 0);
                ++GameCanvas.miniGameSpriteEnd;
                GameCanvas.playCursor.velocity = 0;
                GameCanvas.targetY = 0;
                GameCanvas.targetX = 0;
            }

            GameData.scrollX = 0;
            GameData.scrollY = 0;
            GameCanvas.cameraY = 0;
            GameCanvas.cameraX = 0;
            GameCanvas.targetsUp = 0;
            GameCanvas.levelStats[4] = 0;
            // All nine cells start free.
            GameCanvas.availableSlots = new boolean[9];

            for (i = 0; i < 9; ++i) {
                GameCanvas.availableSlots[i] = true;
            }

            // drawControls shows the red overlay while sprite 0's flashTimer is positive.
            GameCanvas.createRedOverlay();
        }

        GameCanvas.targetsDone = 0;
        GameCanvas.endCountdown = 0;
        // Redraws the panel and gauge and turns aiming off for the new mode.
        GameCanvas.flags[10] = GameCanvas.dirtyButtons[0] = true;
        GameCanvas.flags[20] = GameCanvas.flags[19] = GameCanvas.flags[13] = false;
    }

    private static final void clearActorFlags() {
        // This only covers the first unitCount slots, not levelSpriteCount.
        for (int i = 0; i < GameCanvas.unitCount; ++i) {
            if (GameData.sprites[i] != null) {
                GameData.sprites[i].marked = false;
            }
        }
    }

    /**
     * Only the first unitCount slots are scanned, and empty ones are skipped. Returns -1 when no
     * entity has the id.
     */
    private static final int findEntityIndex(int id) {
        for (int j = 0; j < unitCount; j++)
            if (GameData.sprites[j] != null && GameData.sprites[j].id == id)
                return j;

        return -1;
    }

    /**
     * Resets per-level play state after a load: Sprite's shared values, the slot and counter
     * tables, the action flags, the panel flags and the timers. Mode 3 gets 15 shots and
     * actionUsed[0] set, and mode 4 starts with the aiming mode (flags[20]) on.
     */
    private static final void resetLevel()
    {
        if (gameMode == 3)
            Sprite.shotsLeft = 15;
        flags[25] = levelIndex != 0;
        attackTimer = -1;
        createRedOverlay();
        // levelEffects has seven entries, so levelIndex must stay within 0..6.
        if (levelEffects[levelIndex] == 1)
            initLines();
        Sprite.shiftX = -10;
        Sprite.shiftY = -28;
        Sprite.shiftTop = -21;
        Sprite.limitHigh = 200;
        Sprite.limitLow = 150;
        Sprite.selectedIndex = -1;
        for (int i = 0; i < 3; i++)
        {
            Sprite.currentValues[i] = Sprite.defaultValues[i];
            Sprite.currentLimits[i] = Sprite.defaultLimits[i];
        }

        Sprite.stockCount = 4;
        Sprite.stockMax = 4;
        for (int j = 0; j < 3; j++)
            Sprite.slotUsed[j] = false;

        currentLevel = 0;
        flags[9] = gameMode != 3;
        dirtyButtons = new boolean[3];
        markAllDirty();
        Sprite.needsRefresh = true;
        clearActorFlags();
        actionUsed = (new boolean[] {
                false, false, false, false, false, false, false
        });
        actionFlags = (new boolean[] {
                false, false, false
        });
        if (gameMode == 3)
            actionUsed[0] = true;
        else
            actionUsed[0] = false;
        Sprite.slotKinds = (new byte[] {
                0, 0, 0, 0, 0, 0, 0, 0, 0
        });
        Sprite.slotValues = (new short[] {
                0, 0, 0, 0, 0, 0, 0, 0, 0
        });
        Sprite.slotTimers = (new short[] {
                0, 0, 0, 0, 0, 0, 0, 0, 0
        });
        for (int k = 0; k < 9; k++)
        {
            short values[] = Sprite.slotValues;
            short timers[] = Sprite.slotTimers;
            Sprite.slotKinds[k] = 0;
            timers[k] = 0;
            values[k] = 0;
        }

        byte counters[] = Sprite.counters;
        byte sameCounters[] = Sprite.counters;
        Sprite.counters[2] = 0;
        sameCounters[1] = 0;
        counters[0] = 0;
        flags[20] = false;
        flags[19] = false;
        flags[13] = false;
        flags[20] = gameMode == 4;
        endCountdown = 0;
        // random.nextInt() % 400 lies in -399..399, so after abs and negation flashCounter starts
        // between -799 and -400.
        flashCounter = -(400 + Math.abs(random.nextInt() % 400));
        flags[11] = true;
        flags[14] = true;
        activeSequence = -1;
        hintTimer = -1;
        hudOffset = -1;
        transitionPending = false;
    }

    public final void run()
    {
        quitRequested = false;
        long currentTimeMillis = 0L;
        // The loop runs until quitRequested is set, and the application is then destroyed from this
        // thread.
        while (!quitRequested)
        {
            Thread.yield();
            // While hidden, the loop keeps yielding without painting or counting down keyLockFrames.
            if (hidden)
                continue;
            if (keyLockFrames > 0)
                keyLockFrames--;
            // The time is taken before painting, so paint time counts toward the frame. At
            // frameTimeScale 1 the integer division gives 55 ms per frame, and a slower frame is not
            // waited on.
            currentTimeMillis = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            // wait out the rest of the frame (18 frames per second at frameTimeScale 1)
            while ((System.currentTimeMillis() - currentTimeMillis) < (frameTimeScale * 1000) / 18)
                Thread.yield();
        }

        CMIDlet.instance.destroyApp(true);
    }

    private static final void readFully(InputStream in, byte buffer[])
            throws IOException
    {
        // read may return fewer bytes than asked, so the loop goes on from where the last read
        // stopped until the buffer is full.
        for (int i = 0; i < buffer.length; i += in.read(buffer, i, buffer.length - i));
    }

    public static final byte[] loadBinary(String path)
    {
        byte data[] = null;
        try
        {
            inputStream = path.getClass().getResourceAsStream(path);
            // 32-bit little-endian length header
            int length = (inputStream.read() & 0xff) + ((inputStream.read() & 0xff) << 8) + ((inputStream.read() & 0xff) + ((inputStream.read() & 0xff) << 8) << 16);
            // For "/texts.bin", four fewer bytes are read than the header states.
            if (path.equals("/texts.bin"))
                length -= 4;
            data = new byte[length];
            readFully(inputStream, data);
            inputStream.close();
            inputStream = null;
        }
        catch (Exception ex) { }
        // Exceptions are swallowed, so the result is null when the resource fails to open or its
        // header cannot be read.
        return data;
    }

    public static final void drawSprite(Graphics g, byte imageIndex, int srcX, int srcY, int width, int height, int x, int y, int mirror, boolean fullScreen)
    {
        // Skips drawing that falls wholly outside the 240x320 screen. With fullScreen, a y below
        // the screen is not skipped.
        if (x + width >= 0 && y + height >= 0 && x < 240 && (y < 320 || fullScreen))
        {
            if (images[imageIndex] == null)
                return;
            if (mirror != 0)
            {
                // Mirroring reads the source from the right: image width 100, srcX 10 and width 20
                // give srcX 70.
                srcX = images[imageIndex].getWidth() - srcX;
                srcX -= width;
            }
            g.clipRect(x, y, width, height);
            g.drawImage(images[imageIndex], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
            // The clip must be reset here, because the next clipRect intersects with whatever clip
            // is left. The reset area depends on the screen: full screen in appState 3, 5 or 7; the
            // band y 59..204 in gameMode 1; one 32-pixel row above getRowY in gameMode 2;
            // otherwise the 275-pixel play area above the 45-pixel panel.
            if (!fullScreen)
            {
                if (appState == 3 || appState == 5 || appState == 7)
                {
                    g.setClip(0, 0, 240, 320);
                    return;
                }
                if (gameMode == 1)
                {
                    g.setClip(0, 59, 240, 146);
                    return;
                }
                if (gameMode == 2)
                {
                    if (slotColumn == 1 && slotRow == 2)
                    {
                        g.setClip(0, 0, 240, 275);
                        return;
                    }
                    g.setClip(0, getRowY(slotColumn, slotRow) - 32, 240, 32);
                    return;
                }
                g.setClip(0, 0, 240, 275);
                return;
            }
            g.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Shows text textId blinking in the 45-pixel panel. The gap splits the free height evenly, so
     * two lines give (45 - 20) / 3 = 8 px. blinkSteps is (3 + extra lines) * 2: 6 for one line and
     * 8 for two. A missing text clears the message.
     */
    public static final void showPanelMessage(int textId)
    {
        textLineCount = 0;
        String text = getText(textId);
        if (text != null)
        {
            wrapToLines(text, 232);
            lineGap = (45 - textLineCount * 10) / (textLineCount + 1);
            blinkDelay = 8;
            blinkSteps = 3 + (textLineCount <= 1 ? 0 : textLineCount - 1) << 1;
        } else
        {
            blinkDelay = 0;
            blinkSteps = 0;
        }
    }

    /**
     * drawControls calls this first; while blinkSteps is positive the panel belongs to the message
     * and true is returned. Even counts show the text for about 8 frames and odd ones hide it for
     * about 4, so a one-line message shows three times before flags[11] brings the normal panel
     * back.
     */
    private static final boolean drawPanelMessage(Graphics g)
    {
        if (blinkSteps > 0)
        {
            g.setClip(0, 275, 240, 45);
            g.setColor(0);
            g.fillRect(0, 275, 240, 45);
            drawPanelFrame(g);
            // text is shown on even counts, so the message blinks
            if ((blinkSteps & 1) == 0)
            {
                int lineY = 275 + lineGap;
                for (int j = 0; j < textLineCount; j++)
                {
                    drawText(g, lines[j], 0, lineY, (byte)4, 1, 240);
                    lineY += 10 + lineGap;
                }

            }
            if (--blinkDelay < 0)
            {
                blinkSteps--;
                blinkDelay = (blinkSteps & 1) == 0 ? 8 : 4;
            }
            if (blinkSteps <= 0)
                flags[11] = true;
            return true;
        } else
        {
            return false;
        }
    }

    public static final void markAllDirty()
    {
        for (int i = 0; i < dirtyButtons.length; i++)
            dirtyButtons[i] = true;

    }

    private static final void drawPanelFrame(Graphics g)
    {
        // The panel sits 45 pixels above the bottom of the 320-pixel view and moves with the
        // camera.
        panelSprite.setPosition(cameraX, cameraY + 320 - 45);
        panelSprite.frame.play(panelSprite.resId != 12 ? 4 : 11, 0);
        panelSprite.frame.draw(g, 0);
    }

    /**
     * Draws the bottom panel. In the map modes a panel message comes first and a sequence hides
     * the panel. Otherwise the full panel is redrawn when flags[11] or flags[10] asks for it
     * (every frame in mode 4), or just the status part when flags[9] is set, and buttons redraw
     * only when marked dirty. The minigames draw their panel with a gauge and the counts.
     */
    private static final void drawControls(Graphics g)
    {
        if (gameMode == 0 || gameMode == 3 || gameMode == 4)
        {
            if (drawPanelMessage(g))
                return;
            if (activeSequence >= 0)
                return;
            Sprite entity = GameData.sprites[playerIndex];
            // When actions are blocked, at currentLevel 7, or with no living unit, a full panel
            // redraw is forced.
            if (Sprite.blockTimer > 0 || Sprite.lockTimer > 0 || currentLevel == 7 || entity == null || entity.life <= 0)
            {
                flags[12] = true;
                flags[11] = true;
            }
            g.setClip(0, 275, 240, 45);
            if (flags[19])
                flags[11] = true;
            if (flags[11] || flags[10] || gameMode == 4)
            {
                g.setColor(0);
                if (entity != null)
                {
                    if (gameMode == 3)
                        Sprite.drawAltPanel(g);
                    else
                        Sprite.drawPanel(g);
                }
                flags[10] = false;
                flags[11] = false;
            } else
            if (flags[9] && gameMode != 4)
            {
                Sprite.drawStatus(g);
                flags[9] = false;
            }
            if (entity == null)
                return;
            if (entity.flashTimer > 0)
                drawRedOverlay(g);
            if (gameMode == 3)
            {
                panelSprite.frame.animation = panelSprite.variant + 1;
                if (dirtyButtons[0])
                    Sprite.drawGauge(g, (byte)0, (short)89, (short)294, (short)91, (short)6);
                entity.update();
            } else
            if (gameMode == 0 || gameMode == 4 || flags[19])
            {
                // The panel animation follows the unit's state: 6 plus the state.
                panelSprite.frame.play(6 + entity.state, 0);
                if (gameMode != 4)
                {
                    for (byte button = 0; button < 3; button++)
                        if (dirtyButtons[button])
                        {
                            Sprite.drawButton(g, button);
                            dirtyButtons[button] = false;
                        }

                }
            }
            // The clip is widened again before the panel is drawn at the panel top, 45 pixels
            // above the screen bottom.
            g.setClip(0, 0, 240, 320);
            panelSprite.setPosition(cameraX, cameraY + 320 - 45);
            panelSprite.frame.draw(g, 0);
        } else
        if (gameMode == 1 || gameMode == 2)
        {
            if (flags[10])
            {
                panelSprite.frame.animation = gameMode != 2 ? 0 : 1;
                g.setClip(0, 275, 240, 45);
                g.setColor(0);
                g.fillRect(0, 275, 240, 45);
                panelSprite.setPosition(cameraX, 275);
                panelSprite.frame.draw(g, panelSprite.frame.drawMode);
                flags[10] = false;
            }
            if (dirtyButtons[0])
            {
                Sprite.drawGauge(g, (byte)0, (short)11, (short)296, (short)98, (short)7);
                dirtyButtons[0] = false;
                panelSprite.frame.animation = 2;
                panelSprite.setPosition(cameraX, 275);
                panelSprite.frame.draw(g, panelSprite.frame.drawMode);
            }
            panelSprite.frame.animation = 3;
            panelSprite.setPosition(cameraX, 275);
            panelSprite.frame.draw(g, panelSprite.frame.drawMode);
            // Shows how much levelStats[0] has grown since savedStats[0] was taken, centred in
            // part 2 of the panel art.
            drawText(g, "" + (levelStats[0] - savedStats[0]), (TileMap.moduleWidths[18][TileMap.partModules[18][2][0]] >> 1) + (TileMap.partX[18][2][0] & 0xff), 275 + TileMap.partY[18][2][0], (byte)4, 4, 20);
            if (gameMode == 2)
                drawText(g, "" + levelStats[4], (TileMap.moduleWidths[18][TileMap.partModules[18][2][1]] >> 1) + (TileMap.partX[18][2][1] & 0xff), 275 + TileMap.partY[18][2][1], (byte)4, 4, 20);
            if (GameData.sprites[0] != null && gameMode == 2 && GameData.sprites[0].flashTimer > 0)
                drawRedOverlay(g);
        }
    }

    private static final void drawRedOverlay(Graphics g)
    {
        g.setClip(0, 0, 240, 275);
        g.drawImage(redOverlay, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // keeps the cursor within one screen of the player entity
    private static final void keepCursorNearUnit()
    {
        int oldX = playCursor.frame.x;
        int oldY = playCursor.frame.y;
        short heroAnchorX = (short)(TileMap.frameOffsetsX[playCursor.resId][TileMap.sequences[playCursor.resId][playCursor.frame.animation][0]] & 0xff);
        short heroAnchorY = (short)(TileMap.frameOffsetsY[playCursor.resId][TileMap.sequences[playCursor.resId][playCursor.frame.animation][0]] & 0xff);
        short heroWidth = TileMap.frameWidths[playCursor.resId][TileMap.sequences[playCursor.resId][playCursor.frame.animation][0]];
        short heroHeight = TileMap.frameHeights[playCursor.resId][TileMap.sequences[playCursor.resId][playCursor.frame.animation][0]];
        short playerLeft = (short)(GameData.sprites[playerIndex].frame.x - (TileMap.frameOffsetsX[GameData.sprites[playerIndex].resId][TileMap.sequences[GameData.sprites[playerIndex].resId][GameData.sprites[playerIndex].frame.animation][0]] & 0xff));
        short playerTop = (short)(GameData.sprites[playerIndex].frame.y - (TileMap.frameOffsetsY[GameData.sprites[playerIndex].resId][TileMap.sequences[GameData.sprites[playerIndex].resId][GameData.sprites[playerIndex].frame.animation][0]] & 0xff));
        short playerRight = (short)(playerLeft + TileMap.frameWidths[GameData.sprites[playerIndex].resId][TileMap.sequences[GameData.sprites[playerIndex].resId][GameData.sprites[playerIndex].frame.animation][0]]);
        short playerBottom = (short)(playerTop + TileMap.frameHeights[GameData.sprites[playerIndex].resId][TileMap.sequences[GameData.sprites[playerIndex].resId][GameData.sprites[playerIndex].frame.animation][0]]);
        // If the combined extent of the two boxes exceeds 240, the cursor is pulled back so it is
        // exactly 240. The vertical checks do the same with 275.
        if (playerRight - playCursor.frame.x + heroWidth - heroAnchorX > 240)
            playCursor.frame.x = (playerRight + heroWidth) - heroAnchorX - 240;
        else
        if (playCursor.frame.x - playerLeft + heroWidth - heroAnchorX > 240)
            playCursor.frame.x = (playerLeft - heroWidth) + heroAnchorX + 240;
        if (playerBottom - playCursor.frame.y + heroHeight - heroAnchorY > 275)
            playCursor.frame.y = (playerBottom + heroHeight) - heroAnchorY - 320 + 45;
        else
        if (playCursor.frame.y - playerTop + heroHeight - heroAnchorY > 275)
            playCursor.frame.y = (playerTop - heroHeight) + heroAnchorY + 320 - 45;
        // cursorClamped reports only that the cursor was moved.
        if (oldX != playCursor.frame.x || oldY != playCursor.frame.y)
            cursorClamped = true;
    }

    /**
     * Moves the camera for the current mode. In the map modes a unit in state 3 is followed
     * directly. Otherwise, unless a pan (flags[8]) is running, the view centres between the unit
     * and the cursor, and a running pan steps toward targetX and targetY. Mode 1 follows the
     * cursor along x.
     */
    private static final void updateCamera()
    {
        int x = 0;
        int y = 0;
        Sprite entity = GameData.sprites[playerIndex];
        if (gameMode == 0 || gameMode == 3 || gameMode == 4)
        {
            if (entity == null)
                return;
            x = entity.frame.x;
            int entityY = entity.frame.y;
            if (entity.state == 3)
            {
                x -= 120;
                if (x < 0)
                    x = 0;
                if (x > GameData.maxCameraX)
                    x = GameData.maxCameraX;
                y = entityY - 137;
                if (y <= 0)
                    y = 0;
                else
                if (y >= GameData.maxCameraY)
                    y = GameData.maxCameraY;
            } else
            if (!flags[8])
            {
                // While activeSequence is set, the camera holds still.
                if (activeSequence >= 0)
                    return;
                // Half the difference is taken from the larger coordinate, so the result rounds
                // toward it. Entity x 15 and cursor x 10 give 13.
                int heroX = playCursor.frame.x;
                int heroY = playCursor.frame.y;
                // centre between the entity and the cursor
                x = heroX <= x ? x - (x - heroX >> 1) : heroX - (heroX - x >> 1);
                y = heroY <= entityY ? entityY - (entityY - heroY >> 1) : heroY - (heroY - entityY >> 1);
                if (entity.state == 1 && flags[19])
                {
                    x = playCursor.frame.x;
                    y = playCursor.frame.y;
                }
                x -= 120;
                y -= 137;
                // keepCursorNearUnit runs except for a unit in state 1 in the aiming mode. Once
                // the aiming mode is on, the aiming view (flags[19]) is turned on too.
                if (entity.state != 1 || !flags[20])
                    keepCursorNearUnit();
                if (flags[20])
                    flags[19] = true;
                if (x < 0)
                    x = 0;
                else
                if (x > GameData.maxCameraX)
                    x = GameData.maxCameraX;
                if (y <= 0)
                    y = 0;
                else
                if (y >= GameData.maxCameraY)
                    y = GameData.maxCameraY;
            } else
            {
                int distY = Math.abs(cameraY - targetY);
                int distX = Math.abs(cameraX - targetX);
                // Within 20 px of the target on both axes the pan ends, and the view goes back to
                // following on the next frame.
                if (distY < 20 && distX < 20)
                {
                    flags[8] = false;
                    return;
                }
                // Bresenham line towards the target, at most 20 steps per frame
                int steps = 20;
                // Each frame resumes from the current camera position, while panError, panStepX and
                // panStepY carry over between frames. Pan positions are not clamped to the map.
                x = cameraX;
                y = cameraY;
                if (panDeltaX > panDeltaY)
                {
                    for (; x != targetX && steps > 0; steps--)
                    {
                        if (panError >= 0)
                        {
                            y += panStepY;
                            panError -= panDeltaX;
                        }
                        x += panStepX;
                        panError += panDeltaY;
                    }

                } else
                {
                    for (; y != targetY && steps > 0; steps--)
                    {
                        if (panError >= 0)
                        {
                            x += panStepX;
                            panError -= panDeltaY;
                        }
                        y += panStepY;
                        panError += panDeltaX;
                    }

                }
            }
        } else
        if (gameMode == 1)
        {
            // Mode 1 follows the cursor horizontally only, and cameraY becomes 0. Any other mode
            // leaves the camera unchanged.
            x = playCursor.frame.x;
            if ((x -= 120) < 0)
                x = 0;
            if (x > GameData.maxCameraX)
                x = GameData.maxCameraX;
        } else
            return;
        cameraX = x;
        cameraY = y;
    }

    /**
     * Cursor acceleration: speed grows by 4 per moving frame and the step is 1 + speed / 8, so
     * from speed 4 the step rises from 1 to 11 once speed reaches 84.
     */
    private static final void raiseSpeed()
    {
        if (speed < 81)
            speed += 4;
    }

    public static final boolean moveTarget(boolean push, int vertical, int extra)
    {
        int relX = GameData.sprites[playerIndex].frame.x - cameraX;
        int relY = GameData.sprites[playerIndex].frame.y - cameraY;
        int spareX = 0;
        int spareY = 0;
        int spareW = 0;
        int spareH = 0;

        if (push)
        {
            // This returns true whenever the cursor is on screen, pushed or not, and false
            // otherwise.
            if (playCursor.screenX >= 0 && playCursor.screenY >= 0 && playCursor.screenX <= 240 && playCursor.screenY <= 275)
            {
                int dx = relX - playCursor.screenX;
                int dy = relY - playCursor.screenY;
                // 3047 is a squared distance of about 55 pixels. Only a cursor that close to the
                // player is pushed away.
                if ((dx * dx + dy * dy) < 3047)
                    if (vertical != 0)
                    {
                        if (playCursor.screenY < relY)
                            playCursor.screenY -= 8;
                        else
                            playCursor.screenY += 8;
                    } else
                    {
                        int frame;
                        // Along x the push is 11 px, unless the unit's animation is 0 or 6, which
                        // use 8.
                        if ((frame = GameData.sprites[playerIndex].frame.animation) != 6 && frame != 0)
                            pushDistance = 11;
                        else
                            pushDistance = 8;
                        if (playCursor.screenX < relX)
                            playCursor.screenX -= pushDistance;
                        else
                            playCursor.screenX += pushDistance;
                    }
                return true;
            }
            return false;
        }

        // Without push, the cursor's screen position is clamped to 0..239 by 0..274.
        if (playCursor.screenX < 0)
            playCursor.screenX = 0;
        if (playCursor.screenY < 0)
            playCursor.screenY = 0;
        if (playCursor.screenX >= 240)
            playCursor.screenX = 239;
        if (playCursor.screenY >= 275)
            playCursor.screenY = 274;

        return true;
    }

    /**
     * Maps the angles quantizeAngle gives, and 180 minus them, to facings 1 to 7; for example, 90
     * gives 1. Any other value gives 0.
     */
    private static final int angleToDirection(int value)
    {
        switch (value)
        {
            case 45:
                return 4;

            case 65:
                return 3;

            case 80:
                return 2;

            case 90:
                return 1;

            case 100:
                return 7;

            case 115:
                return 6;

            case 135:
                return 5;

            default:
                return 0;
        }
    }

    // ---- targeting and ai ----

    private static final void checkHazard(Sprite sprite)
    {
        // Sets actionFlags[1] when a team-0 sprite with charges left is ready, or can reach a
        // point 4 px from the cursor's target on the side toward the sprite.
        Sprite sprite2 = playCursor.target < 0 ? null : GameData.sprites[playCursor.target];
        byte dir;
        if (sprite != null && sprite2 != null
            && sprite.team == 0 && Sprite.charges > 0)
        {
            dir = Sprite.directionOf(sprite.frame.x - sprite2.frame.x, sprite.frame.y - sprite2.frame.y, false);
            if (sprite.isReady()
                || sprite.canReach(sprite2.frame.x + (directions[dir][0] << 2),
                    sprite2.frame.y + (directions[dir][1] << 2)))
            {
                actionFlags[1] = true;
            }
        }
    }

    /**
     * Reduces the cursor offset to one step along its main axis, 4 px on x or 2 px on y toward the
     * cursor. actionFlags[0] is set when the sprite can reach the cursor centre backed off by that
     * step.
     */
    private static final void aimAt(Sprite sprite)
    {
        aimStepX = playCursor.frame.x - sprite.frame.x;
        aimStepY = playCursor.frame.y - sprite.frame.y;

        if (Math.abs(aimStepX) > Math.abs(aimStepY))
        {
            aimStepY = 0;
            if (aimStepX > 0)
                aimStepX = 4;
            else
                aimStepX = -4;
        }
        else
        {
            aimStepX = 0;
            if (aimStepY > 0)
                aimStepY = 2;
            else
                aimStepY = -2;
        }
        if (sprite.canReach(playCursor.center(true) - aimStepX, playCursor.center(false) - aimStepY))
            actionFlags[0] = true;
    }

    /**
     * Faces the sprite toward the cursor, records the cursor as Sprite.hitX and hitY, and points
     * pointerTarget at the controlled unit.
     */
    private static final void turnToward(Sprite sprite)
    {
        sprite.facing = Sprite.directionOf(playCursor.frame.x - sprite.frame.x, playCursor.frame.y - sprite.frame.y, false);
        sprite.setSubtype((byte) 0);
        Sprite.hitX = playCursor.frame.x;
        Sprite.hitY = playCursor.frame.y;
        setPointer(playerIndex, 0, 0, 0);
    }

    private static final void clearTarget()
    {
        Sprite sprite;
        if ((sprite = GameData.sprites[playerIndex]) != null)
        {
            sprite.target = -1;
            sprite.idle = false;
            // For type 12 the cursor position snaps to the sprite.
            if (GameData.sprites[playerIndex].subtype == 12)
            {
                sprite.setSubtype((byte) 0);
                playCursor.frame.x = sprite.frame.x;
                playCursor.frame.y = sprite.frame.y;
            }
        }
    }

    /**
     * Moves the controlled unit's nextIndex round the path table to the next non-zero entry,
     * reading pathX for unit 0 and pathY otherwise. It gives up after four tries.
     */
    public static final void cycleTarget()
    {
        int i2;
        byte byte0 = Sprite.nextIndex[playerIndex];
        i2 = 0;
        short word0;
        do
        {
            i2++;
            Sprite.nextIndex[playerIndex]++;
            if (Sprite.nextIndex[playerIndex] == Sprite.pathLength)
                Sprite.nextIndex[playerIndex] = 0;
            word0 = playerIndex == 0 ? Sprite.pathX[Sprite.nextIndex[playerIndex]] : Sprite.pathY[Sprite.nextIndex[playerIndex]];
        }
        while ((Sprite.nextIndex[playerIndex] == byte0 || word0 == 0) && i2 < 4);
        // If no slot was found, the index falls back to 0. For player 1 with flags[20] and an
        // empty first slot, the cursor moves 16 pixels ahead of the sprite's facing and the camera
        // scrolls there.
        if (i2 >= 4)
        {
            Sprite.nextIndex[playerIndex] = 0;
            if (playerIndex == 1 && flags[20] && Sprite.pathY[Sprite.nextIndex[playerIndex]] == 0)
            {
                flags[19] = false;
                flags[20] = false;
                playCursor.setPosition(GameData.sprites[playerIndex].frame.x + (directions[GameData.sprites[playerIndex].facing][0] << 4),
                            GameData.sprites[playerIndex].frame.y + (directions[GameData.sprites[playerIndex].facing][1] << 4));
                setScrollTarget(playCursor.frame.x, playCursor.frame.y);
                playCursor.frame.play(0, 0);
                flags[14] = true;
            }
        }
        flags[10] = true;
    }

    /**
     * pointerTarget becomes {index, x, point x, point y}. A non-positive fx takes the point from
     * the sprite's position instead.
     */
    public static final void setPointer(int index, int x, int fx, int fy)
    {
        pointerTarget[0] = index;
        pointerTarget[1] = x;
        if (fx > 0)
        {
            pointerTarget[2] = fx;
            pointerTarget[3] = fy;
            return;
        }
        pointerTarget[2] = GameData.sprites[index].frame.x;
        pointerTarget[3] = GameData.sprites[index].frame.y;
    }

    // Clamps the camera target to the map and sets up a line-stepping walk towards it.
    private static final void setScrollTarget(int x, int y)
    {
        x -= 120;
        if (x < 0)
            x = 0;
        if (x > GameData.maxCameraX)
            x = GameData.maxCameraX;
        y -= 137;
        if (y <= 0)
            y = 0;
        else if (y >= GameData.maxCameraY)
            y = GameData.maxCameraY;
        targetX = x;
        targetY = y;
        panDeltaY = Math.abs(targetY - cameraY);
        panDeltaX = Math.abs(targetX - cameraX);
        // panStepY and panStepX hold the step sign, -1 or +1, on y and x.
        if (cameraY > targetY)
            panStepY = -1;
        else
            panStepY = 1;
        if (cameraX > targetX)
            panStepX = -1;
        else
            panStepX = 1;
        if (panDeltaX == 0 && panDeltaY == 0)
        {
            flags[8] = false;
            return;
        }
        // The deltas are doubled so the error term stays an integer. Example: camera (0, 0) to
        // target (10, 4) gives deltas 20 and 8 and a starting error of 8 - 10 = -2, with x as the
        // driving axis.
        panDeltaY <<= 1;
        panDeltaX <<= 1;
        if (panDeltaX > panDeltaY)
            panError = panDeltaY - (panDeltaX >> 1);
        else
            panError = panDeltaX - (panDeltaY >> 1);
        flags[8] = true;
    }

    // ---- binary readers ----

    public static final short readUnsignedByte(byte data[])
    {
        // All readers take the shared readPos and move it on. Values are little-endian.
        return (short)(data[readPos++] & 0xff);
    }

    public static final short readShort(byte data[])
    {
        // Example: bytes 0x34 then 0x12 read as 0x1234.
        int value = (data[readPos] & 0xff) + ((data[readPos + 1] & 0xff) << 8);
        readPos += 2;
        return (short)value;
    }

    public static final int readInt(byte data[])
    {
        int value = data[readPos] & 0xff | (data[readPos + 1] & 0xff) << 8
                | (data[readPos + 2] & 0xff) << 16 | (data[readPos + 3] & 0xff) << 24;
        readPos += 4;
        return value;
    }

    // ---- state sync ----

    private static final void writeLong(long value)
    {
        // Only the low 32 bits are written, as two little-endian shorts.
        writeShort((int)(value & 0xffffL));
        writeShort((int)(value >> 16 & 0xffffL));
    }

    private static final void writeShort(int value)
    {
        saveBuffer[readPos++] = (byte)(value & 0xff);
        saveBuffer[readPos++] = (byte)(value >> 8 & 0xff);
    }

    private static final void writeBytes(byte bytes[])
    {
        // The length prefix is one byte, so readString gets back only strings of up to 127 bytes.
        saveBuffer[readPos++] = (byte)bytes.length;
        System.arraycopy(bytes, 0, saveBuffer, readPos, bytes.length);
        readPos += bytes.length;
    }

    private static final String readString()
    {
        String s = new String(saveBuffer, readPos + 1, saveBuffer[readPos]);
        readPos += saveBuffer[readPos] + 1;
        return s;
    }

    /**
     * With save set this saves, otherwise it loads; the store holds one 1001-byte record that is
     * overwritten if present and added otherwise. Bytes 0-12 are header fields, so the name table
     * starts at offset 13, and saveBuffer[11] gives how many name entries follow.
     */
    private static final void syncRecordStore(boolean save, boolean withState)
    {
        // The name table always starts at offset 13. The header bytes before it are written as
        // they stand in saveBuffer.
        readPos = 13;
        RecordStore store = null;

        try
        {
            store = RecordStore.openRecordStore("DF", true);
            RecordEnumeration records = store.enumerateRecords(null, null, false);
            if (save)
            {
                writeBytes(playerName.getBytes());
                writeShort(campaignScore);
                for (int i = 0; i < saveBuffer[11]; i++)
                {
                    writeBytes(scoreNames[i].getBytes());
                    writeLong(scoreValues[i]);
                    saveBuffer[readPos++] = scoreLevels[i];
                }

                // The mid-level state at offset 151 follows only when a saved level is recorded
                // (saveBuffer[12] is not 100).
                if (withState && saveBuffer[12] != 100)
                    syncGameState(save);
                if (records.hasNextElement())
                    store.setRecord(records.nextRecordId(), saveBuffer, 0, 1001);
                else
                    store.addRecord(saveBuffer, 0, 1001);
            }
            else if (records.hasNextElement())
            {
                store.getRecord(records.nextRecordId(), saveBuffer, 0);
                playerName = readString();
                campaignScore = readShort(saveBuffer);
                for (int i = 0; i < saveBuffer[11]; i++)
                {
                    scoreNames[i] = readString();
                    scoreValues[i] = readInt(saveBuffer);
                    scoreLevels[i] = saveBuffer[readPos++];
                }

                if (withState && saveBuffer[12] != 100)
                    syncGameState(save);
            }
            else
            {
                // no saved record yet
                flags[0] = true;
            }
            records.destroy();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        // The store is closed on every path, including after a failure.
        try
        {
            if (store != null)
                store.closeRecordStore();
        }
        catch (Exception exception2)
        {
            return;
        }
    }

    // Writes the game state into saveBuffer when save is set, otherwise restores it from there.
    private static final void syncGameState(boolean save)
    {
        // Only mode-0 saves carry a state.
        if (saveBuffer[8] != 0)
            return;
        // Layout from 151: saveBuffer[10], failCount, campaignScore, 20 sequence bytes, one entry
        // per sprite slot, the six stats, camera and cursor, levelScore, playerIndex, elapsed
        // time, the action and aiming flags, cursor animation and target, Sprite's move values,
        // the unit's subtype and target, three path pairs, and the charge values. Loading reads
        // the same order.
        readPos = 151;
        if (save)
        {
            saveBuffer[readPos++] = saveBuffer[10];
            saveBuffer[readPos++] = failCount;
            writeShort(campaignScore);
            for (int i = 0; i < sequenceCount; i++)
                saveBuffer[readPos++] = (byte)(GameData.sequencePlayed[i] ? 1 : 0);

            // The per-player flags take a fixed 20-byte slot whatever sequenceCount is, so
            // sequenceCount must not exceed 20.
            readPos += 20 - sequenceCount;
            for (int j = 0; j < GameData.sprites.length; j++)
            {
                Sprite sprite = GameData.sprites[j];
                // A slot emptied by script op 6 is saved from removedSprites, matched by id.
                for (int k = 0; k < GameData.removedCount; k++)
                {
                    if (GameData.removedSprites[k] == null || GameData.removedSprites[k].id != j)
                        continue;
                    sprite = GameData.removedSprites[k];
                    break;
                }

                // A sprite is saved as present (1) with its life, plus its position for type 0 or
                // its ammo for type 2 kind 4, only while it has life or ammo. Otherwise a 0 byte
                // marks it as gone.
                if (sprite != null && (sprite == null || sprite.life > 0
                        || sprite.ammo > 0))
                {
                    saveBuffer[readPos++] = 1;
                    writeShort(sprite.life);
                    if (sprite.type == 0)
                    {
                        writeShort(sprite.frame.x);
                        writeShort(sprite.frame.y);
                    }
                    else if (sprite.type == 2 && sprite.kind == 4)
                        saveBuffer[readPos++] = sprite.ammo;
                }
                else
                {
                    saveBuffer[readPos++] = 0;
                }
            }

            for (int l = 0; l < levelStats.length; l++)
                writeShort(levelStats[l]);

            writeShort(cameraX);
            writeShort(cameraY);
            writeShort(playCursor.frame.x);
            writeShort(playCursor.frame.y);
            writeShort(levelScore);
            saveBuffer[readPos++] = playerIndex;
            writeLong(elapsedTime);
            saveBuffer[readPos++] = (byte)(actionFlags[0] ? 1 : 0);
            saveBuffer[readPos++] = (byte)(actionFlags[2] ? 1 : 0);
            saveBuffer[readPos++] = (byte)(flags[20] ? 1 : 0);
            saveBuffer[readPos++] = (byte)(flags[19] ? 1 : 0);
            saveBuffer[readPos++] = (byte)(flags[5] ? 1 : 0);
            saveBuffer[readPos++] = (byte)playCursor.frame.animation;
            saveBuffer[readPos++] = (byte)playCursor.target;
            saveBuffer[readPos++] = (byte)(actionFlags[1] ? 1 : 0);
            saveBuffer[readPos++] = Sprite.moveX;
            saveBuffer[readPos++] = Sprite.moveY;
            saveBuffer[readPos++] = Sprite.waitTime;
            saveBuffer[readPos++] = GameData.sprites[playerIndex].subtype;
            saveBuffer[readPos++] = (byte)GameData.sprites[playerIndex].target;

            for (int i1 = 0; i1 <= 2; i1++)
            {
                writeShort(Sprite.pathX[i1]);
                writeShort(Sprite.pathY[i1]);
            }

            writeShort(Sprite.charges);
            writeShort(Sprite.chargeTimer);
            return;
        }

        saveBuffer[10] = saveBuffer[readPos++];
        failCount = saveBuffer[readPos++];
        campaignScore = readShort(saveBuffer);
        for (int j1 = 0; j1 < sequenceCount; j1++)
            GameData.sequencePlayed[j1] = saveBuffer[readPos++] == 1;

        readPos += 20 - sequenceCount;
        if (flags[26])
            flags[25] = true;
        // Every set flag runs updateSequence, so activeSequence and sequenceStep end up holding the
        // last set index.
        for (int k1 = 0; k1 < GameData.sequencePlayed.length; k1++)
        {
            if (GameData.sequencePlayed[k1])
            {
                activeSequence = (short)k1;
                sequenceStep = GameData.lastSteps[activeSequence];
                lastPlayedStep = -2;
                letterboxSize = 16;
                updateSequence();
            }
        }

        for (int l1 = 0; l1 < GameData.sprites.length; l1++)
        {
            Sprite sprite1 = GameData.sprites[l1];
            // A 0 entry takes the sprite out of play the way runFrame would.
            if (saveBuffer[readPos++] == 0)
            {
                if (GameData.sprites[l1] != null)
                {
                    releaseSprite(GameData.sprites[l1]);
                    GameData.sprites[l1] = null;
                }
                continue;
            }
            // A saved sprite missing from its slot is looked up by id among the removed ones.
            if (sprite1 == null)
            {
                for (int i2 = 0; i2 < GameData.removedSprites.length; i2++)
                {
                    if (GameData.removedSprites[i2] == null || GameData.removedSprites[i2].id != l1)
                        continue;
                    sprite1 = GameData.removedSprites[i2];
                    break;
                }

            }
            sprite1.life = readShort(saveBuffer);
            if (sprite1.type == 0)
            {
                sprite1.frame.x = readShort(saveBuffer);
                sprite1.frame.y = readShort(saveBuffer);
                sprite1.clamp();
                continue;
            }
            if (sprite1.type == 2 && sprite1.kind == 4)
            {
                sprite1.ammo = saveBuffer[readPos++];
                if (sprite1.life <= 0)
                {
                    sprite1.visible = false;
                    sprite1.removed = true;
                    sprite1.deathTime = System.currentTimeMillis();
                }
            }
        }

        for (int j2 = 0; j2 < levelStats.length; j2++)
        {
            levelStats[j2] = readShort(saveBuffer);
            savedStats[j2] = levelStats[j2];
        }

        cameraX = readShort(saveBuffer);
        cameraY = readShort(saveBuffer);
        // The cursor position is held in locals and assigned only after the sprite updates and
        // handleSelection, so the saved values are the ones that remain.
        short cursorX = readShort(saveBuffer);
        short cursorY = readShort(saveBuffer);
        levelScore = readShort(saveBuffer);
        playerIndex = saveBuffer[readPos++];
        elapsedTime = readInt(saveBuffer);
        for (int i3 = 0; i3 < GameData.sprites.length; i3++)
        {
            if (GameData.sprites[i3] != null)
                GameData.sprites[i3].update();
        }

        handleSelection();
        playCursor.frame.x = cursorX;
        playCursor.frame.y = cursorY;
        actionFlags[0] = saveBuffer[readPos++] == 1;
        actionFlags[2] = saveBuffer[readPos++] == 1;
        flags[20] = saveBuffer[readPos++] == 1;
        flags[19] = saveBuffer[readPos++] == 1;
        flags[5] = saveBuffer[readPos++] == 1;
        playCursor.frame.animation = saveBuffer[readPos++];
        playCursor.target = saveBuffer[readPos++];
        if (playCursor.target != -1 && GameData.sprites[playCursor.target] == null)
            playCursor.target = -1;
        musicHeld = true;
        refreshSelectedUnit();
        musicHeld = false;
        actionFlags[1] = saveBuffer[readPos++] == 1;
        Sprite.moveX = saveBuffer[readPos++];
        Sprite.moveY = saveBuffer[readPos++];
        Sprite.waitTime = saveBuffer[readPos++];
        // Unless waitTime is -10, the unit is turned to face the cursor again.
        if (Sprite.waitTime != -10)
            turnToward(GameData.sprites[playerIndex]);
        if (Sprite.moveX < 0 && actionFlags[0] && playCursor.target != -1 && GameData.sprites[playCursor.target].isReady())
            aimAt(GameData.sprites[playerIndex]);
        byte savedSubtype = saveBuffer[readPos++];
        GameData.sprites[playerIndex].target = saveBuffer[readPos++];
        if (savedSubtype == 12)
            GameData.sprites[playerIndex].idle = true;
        if (actionFlags[1] && !actionUsed[5] && savedSubtype != 0)
            checkHazard(GameData.sprites[playerIndex]);
        for (int j3 = 0; j3 <= 2; j3++)
        {
            Sprite.pathX[j3] = readShort(saveBuffer);
            Sprite.pathY[j3] = readShort(saveBuffer);
        }

        Sprite.charges = readShort(saveBuffer);
        Sprite.chargeTimer = readShort(saveBuffer);
    }

    // ---- lifecycle ----

    private static final void pauseGame()
    {
        // Banks the play time since startTime, frees the play images and the minigame frame, and
        // sets flags[1] when playing and flags[6] for the menu background. Item 2 of menu 14 is
        // shown only in campaign play with roundResult 1.
        elapsedTime += System.currentTimeMillis() - startTime;
        releasePlayImages();
        releaseMiniGameFrame();
        if (saveBuffer[5] == 1 && roundResult == 1)
            menuTexts[14][2] &= ~0x80;
        else
            menuTexts[14][2] |= 0x80;
        if (appState == 2)
            flags[1] = true;
        flags[22] = flags[21];
        setFirePressed(false);
        flags[6] = true;
    }

    // ---- data loading ----

    private static final void loadIndex()
    {
        // The index is a count followed by that many 32-bit offsets.
        indexData = loadBinary("/a.bin");
        readPos = 0;
        resourceCount = readShort(indexData);
        resourceOffsets = new int[resourceCount];
        for (int i = 0; i < resourceCount; i++)
            resourceOffsets[i] = readInt(indexData);

    }

    private static final void releaseIndex()
    {
        indexData = null;
        resourceOffsets = null;
    }

    /**
     * Reads "/texts.bin": a string count, five 32-bit section sizes, then five sections, each a
     * list of length-prefixed strings. The strings of section saveBuffer[2] fill texts; with
     * localized set, strings 1 to 3 of every section also go into languageTexts. A failure leaves
     * the arrays as far as they got.
     */
    private static final void loadStrings(boolean localized)
    {
        readPos = 0;
        try
        {
            byte[] dataBytes = loadBinary("/texts.bin");
            short totalCount = readShort(dataBytes);
            texts = new byte[totalCount][];
            int sectionOffset = 0;
            for (int i3 = 0; i3 < saveBuffer[2]; i3++)
                sectionOffset += readInt(dataBytes);

            // Skips the remaining section sizes and the earlier sections. Example: saveBuffer[2] 1
            // reads one size and then skips 4 * 4 more bytes plus section 0.
            readPos += 4 * (5 - saveBuffer[2]) + sectionOffset;
            for (int stringIndex = 0; stringIndex < totalCount; stringIndex++)
            {
                short length = readShort(dataBytes);
                texts[stringIndex] = new byte[length];
                System.arraycopy(dataBytes, readPos, texts[stringIndex], 0, length);
                readPos += length;
            }

            if (localized)
            {
                languageTexts = new byte[5][3][];
                for (int section = 0; section < 5; section++)
                {
                    readPos = 2;
                    int skip = 0;
                    for (int k4 = 0; k4 < section; k4++)
                        skip += readInt(dataBytes);

                    readPos += 4 * (5 - section) + skip;
                    for (int entry = 0; entry <= 3; entry++)
                    {
                        short length = readShort(dataBytes);
                        if (entry != 0)
                        {
                            languageTexts[section][entry - 1] = new byte[length];
                            System.arraycopy(dataBytes, readPos, languageTexts[section][entry - 1], 0, length);
                        }
                        readPos += length;
                    }

                }

            }
        }
        catch (Exception _ex)
        {
            return;
        }
    }

    public static final String getText(int id)
    {
        return bytesToString(texts[id]);
    }

    private static final String bytesToString(byte[] bytes)
    {
        // Each byte becomes the character with the same code, 0 to 255, which is how charIndex
        // looks up accented letters.
        char[] chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            chars[i] = (char)(bytes[i] & 0xff);

        return String.valueOf(chars);
    }

    private static final String getLocalizedText(int id)
    {
        getText(id);
        // Ids 1-3 come from the per-section copies only when menuId is 0; menuCursor must then be 1-5.
        return id <= 0 || id > 3 || menuId != 0 ? getText(id) : bytesToString(languageTexts[menuCursor - 1][id - 1]);
    }

    // ---- level setup ----

    /**
     * previousMenu keeps the previous menuId. In currentMenu, entries 1 to length-3 are selectable items,
     * a set bit 0x80 hides one, and the last two entries back the 0x20 and 0x40 keys.
     */
    private static final void openMenu(int menu, int row)
    {
        previousMenu = menuId;
        menuId = menu;
        currentMenu = menuTexts[menu];
        visibleItemCount = 0;
        menuCursor = row;
        lineScroll = 0;
        textLineCount = 0;
        appState = 3;
        // Item 4 of menu 14 is offered only in mode-0 campaign play outside a sequence.
        if (saveBuffer[8] != 0 || saveBuffer[5] != 1 || activeSequence >= 0)
            menuTexts[14][4] |= 128;
        else
            menuTexts[14][4] &= ~0x80;
        // Menus 2, 17 and 18 ask for tracks 0, 3 and 2.
        if (menu == 2)
            requestTrack(0, true);
        else if (menu == 17)
            requestTrack(3, true);
        else if (menu == 18)
            requestTrack(2, true);
        // Item 4 of menu 2 is shown once a saved state exists (saveBuffer[12] is not 100). Item 2
        // needs saveBuffer[4] not 1, saveBuffer[6] set and a saved level.
        if (saveBuffer[12] != 100)
            menuTexts[2][4] &= ~0x80;
        if (saveBuffer[4] != 1 && saveBuffer[6] != 0 && saveBuffer[3] != -1)
            menuTexts[2][2] &= -129;
        else
            menuTexts[2][2] |= 128;
        // With a title, rows start at 1, so row 0 opens on the first item.
        if (currentMenu[0] != 0 && currentMenu.length - 3 > 0)
            menuCursor++;
        for (int k = 1; k <= currentMenu.length - 3; k++)
            if ((currentMenu[k] & 0x80) == 0)
                visibleItemCount++;

        // flags[3] marks a list longer than the 11 rows that are drawn.
        flags[3] = visibleItemCount > 11;
    }

    // ---- input handling ----

    private static final boolean handleMenuInput()
    {
        if (visibleItemCount > 0)
        {
            // The skip loops end only because visibleItemCount > 0 guarantees at least one entry without
            // bit 0x80. Selection wraps at both ends.
            if ((pressedKeys & 0x202) != 0)
            {
                do
                {
                    if (--menuCursor <= 0)
                        menuCursor = currentMenu.length - 3;
                }
                while ((currentMenu[menuCursor] & 0x80) != 0);
            }
            else if ((pressedKeys & 0x8004) != 0)
                do
                {
                    if (++menuCursor > currentMenu.length - 3)
                        menuCursor = 1;
                }
                while ((currentMenu[menuCursor] & 0x80) != 0);
        }
        else if (textLineCount > (flags[1] ? 14 : 16))
        {
            // Sixteen lines are visible, fourteen with flags[1], so scrolling stops at textLineCount - 16
            // (or - 14).
            if (lineScroll < textLineCount - (flags[1] ? 14 : 16) && (pressedKeys & 0x8004) != 0)
            {
                lineScroll++;
                flags[2] = true;
            }
            else if (lineScroll > 0 && (pressedKeys & 0x202) != 0)
            {
                lineScroll--;
                flags[2] = true;
            }
        }
        // Key mask 32 runs the second-to-last command and 64 the last, while fire runs the one
        // under menuCursor.
        if ((pressedKeys & 0x20) != 0)
            return handleCommand(menuCommands[menuId][currentMenu.length - 2]);
        if ((pressedKeys & 0x40) != 0)
            return handleCommand(menuCommands[menuId][currentMenu.length - 1]);
        if ((pressedKeys & 0x1001) != 0)
            return handleCommand(menuCommands[menuId][menuCursor]);
        else
            return false;
    }

    /**
     * Draws up to maxLines wrapped lines from lineScroll, 11 px apart, and returns the y below
     * them.
     */
    private static final int drawVisibleLines(Graphics g, int y, int maxLines)
    {
        for (int line = 0; line < maxLines; line++)
        {
            if (lineScroll + line >= textLineCount)
                break;
            drawText(g, lines[lineScroll + line], 8, y, (byte) 4, 4, 0xe0);
            y += 11;
        }

        return y;
    }

    /** Draws a bordered panel with grid lines. */
    private static final void drawPanel(Graphics g, int x, int y, int w, int h,
            int borderColor, int gridColor, int bgColor, boolean filled) {
        // Panels always clip to full screen.
        g.setClip(0, 0, 240, 320);

        // Pad height to even number.
        if (h % 2 != 0) {
            h++;
        }

        // Fill background (optional).
        if (filled) {
            g.setColor(bgColor);
            g.fillRoundRect(x, y, w, h, 8, 8);
        }

        // Border.
        g.setColor(borderColor);
        g.drawRoundRect(x, y, w, h, 8, 8);

        // Grid lines.
        int innerX = x + 3; // panel left (x+1) + grid inset (2)
        int innerRight = x + w - 3; // panel right (x+w-1) - grid inset (2)
        g.setColor(gridColor);
        g.drawLine(innerX, y + 2, innerRight, y + 2); // top grid line
        for (int gy = y + 4; gy < y + h - 2; gy += 2) {
            g.drawLine(x + 1, gy, x + w - 1, gy); // horizontal grid lines (full width)
        }
        g.drawLine(innerX, y + h - 2, innerRight, y + h - 2); // bottom grid line
    }

    /** Draw up/down scroll arrow sprites when the list overflows. */
    private static final void drawScrollArrows(Graphics g, boolean showUp, boolean showDown) {
        // The clip covers two arrow heights above the bottom. The down arrow sits on the bottom
        // edge and the up arrow one arrow height above it.
        g.setClip(0, 319 - (images[21].getHeight() << 1), 240, 320);
        if (showDown) {
            loadImage(21);
            g.drawImage(images[21], 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (showUp) {
            loadImage(22);
            g.drawImage(images[22], 120, 319 - images[21].getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /** Build the player name string from the character buffer. */
    private static final void buildName() {
        playerName = "";
        for (int i = 0; i < 4; i++) {
            playerName = playerName + nameLetters[i];
        }
    }

    /** Draw the name entry cursor and handle letter change input. */
    private static final void drawNameEntry(Graphics g) {
        if ((pressedKeys & 0x8004) != 0) {
            // Key pressed: decrement letter (wrap A->Z)
            if (nameLetters[nameCursor] > 'A') {
                nameLetters[nameCursor]--;
            } else {
                nameLetters[nameCursor] = 'Z';
            }
            flags[2] = true;
        } else if ((pressedKeys & 0x202) != 0) {
            // Key pressed: increment letter (wrap Z->A)
            if (nameLetters[nameCursor] < 'Z') {
                nameLetters[nameCursor]++;
            } else {
                nameLetters[nameCursor] = 'A';
            }
            flags[2] = true;
        }

        if ((pressedKeys & 0x2010) != 0) {
            // Move cursor right
            if (nameCursor < 3) {
                nameCursor++;
            }
            flags[2] = true;
        } else if ((pressedKeys & 0x808) != 0) {
            // Move cursor left
            if (nameCursor > 0) {
                nameCursor--;
            }
            flags[2] = true;
        }

        int xPos = 100;
        for (int i = 0; i < 4; i++) {
            drawText(g, String.valueOf(nameLetters[i]), xPos, 128, (byte)4, 0, 240);
            if (nameCursor == i) {
                // Draw red highlight rectangle around the current cursor position
                g.setColor(16711680);
                g.drawRect(xPos - 1, 127, 10, 12);
            }
            xPos += 10;
        }
        drawScrollArrows(g, true, true);
    }

    /** Word-wrap text into lines and appends them to the lines array. */
    private static final void wrapToLines(String text, int maxWidth) {
        int nextSpace = 0;
        int startIndex = 0;
        int width = 0;
        int lineStart = 0;

        for (; startIndex <= text.length() - 1; startIndex = nextSpace + 1) {
            nextSpace = text.indexOf(' ', startIndex);
            if (nextSpace == -1) {
                nextSpace = text.length();
            }
            // A word that would pass maxWidth ends the current line before it and starts the next.
            // Lines are appended from textLineCount, so several calls build one list.
            if (width + measureText(text.substring(startIndex, nextSpace), (byte)4) > maxWidth) {
                lines[textLineCount++] = text.substring(lineStart, startIndex);
                width = 0;
                lineStart = startIndex;
            }
            width += measureText(text.substring(startIndex, nextSpace == text.length() ? nextSpace
                    : nextSpace + 1), (byte)4);
        }
        // After the loop, startIndex is one past the end, so the last line runs to the end of the
        // text without a trailing space.
        lines[textLineCount++] = text.substring(lineStart, startIndex - 1);
    }

    /** Fills the text lines with the help page at the given index. */
    private static final void showHelpText(int helpIndex, boolean redraw) {
        String help = getText(119);
        int textOffset = helpIndex;
        if (helpIndex != 0) {
            for (int j = 0, sectionStart = 0; j < help.length(); j++) {
                if (help.charAt(j) == ' ' && ++sectionStart == helpIndex) {
                    textOffset = j + 1;
                    break;
                }
            }
        }

        int segEnd = help.indexOf(' ', textOffset);
        lineScroll = 0;
        textLineCount = 0;
        for (int lineIdx = textOffset; lineIdx < segEnd; lineIdx++) {
            int textId = 105 + (help.charAt(lineIdx) - 97);
            wrapToLines(getText(textId), 224);
        }

        if (redraw) {
            // Slot 1 (next page) is cleared and slot 2 is bound to command 19. menuCommands
            // values are command numbers, as the re-dispatch in case 12 shows.
            menuTexts[10][1] = 0;
            menuCommands[10][1] = 0;
            menuCommands[10][0] = 0;
            menuTexts[10][2] = 2;
            menuCommands[10][2] = 19;
        }
    }

	 /** Executes a menu command. */
	 private static final boolean handleCommand(int command) {
			switch (command & 127) {
				case 1:
					if (saveBuffer[2] != menuCursor - 1) {
						saveBuffer[2] = (byte) (menuCursor - 1);
						loadStrings(false);
						syncRecordStore(true, false);
					}
					flags[2] = true;
					if (previousMenu == 8) {
						openMenu(8, 1);
						if (gameMode == 5) {
							signalText = getText(191 + signalTextIndex);
						}
						previousMenu = flags[1] ? 14 : 2;
					} else {
						openMenu(1, 1);
					}
					break;
				case 3:
					// With saveBuffer[5] at 0 the progress fields are reset and play starts at
					// level 0 through command 32. Case 26 with menuId 3 repeats this reset, so keep
					// both in step.
					if (saveBuffer[5] == 0) {
						saveBuffer[5] = 1;
						saveBuffer[3 + 3] = 1;
						campaignScore = 0;
						saveBuffer[7 + 3] = 0;
						saveBuffer[4] = 0;
						saveBuffer[8] = 0;
						levelIndex = 0;
						saveBuffer[3] = 0;
						syncRecordStore(true, false);
						handleCommand(32);
						previousMenu = 2;
						break;
					}
					openMenu(3, 0);
					break;
				case 4:
					if (menuId == 19) {
						nameCursor = 0;
						for (int i = 0; i < 4; i++) {
							nameLetters[i] = 'A';
						}
						images[44] = null;
						sleepMillis(500);
						flags[24] = true;
						returnToMenu(4, 0);
						break;
					}
					levelIndex = saveBuffer[3];
					if (saveBuffer[5] == 1 && saveBuffer[4] == 1) {
						levelIndex = 6;
					}
					saveBuffer[5] = 1;
					openMenu(6, 0);
					for (int part = 0; part < 3; part++) {
						wrapToLines(getText((((levelIndex * 3) + part) + 119) + 1), 224);
					}
					requestTrack(1, true);
					break;
				case 5:
					for (int entry = 1; entry <= menuTexts[7].length - 3; entry++) {
						if (entry > saveBuffer[7]) {
							menuTexts[7][entry] |= 128;
						} else {
							menuTexts[7][entry] &= -129;
						}
					}
					openMenu(7, saveBuffer[7] - 1);
					break;
				case 6:
					new Thread() {
						public final void run() {
							try {
								CMIDlet.instance.platformRequest(moreGamesUrl);
								System.out.println("redirect successfuly to " + moreGamesUrl);
							} catch (Exception e) {
								System.out.println("error redirect to" + moreGamesUrl);
							}
						}
					}.start();
					quitRequested = true;
					break;
				case 7:
					openMenu(20, 0);
					scoreScroll = 0;
					break;
				case 8:
					menuTexts[8][1] = saveBuffer[0] == 0 ? 10 : 11;
					menuTexts[8][2] = saveBuffer[1] == 0 ? 13 : 14;
					openMenu(8, 0);
					break;
				case 9:
					openMenu(9, 0);
					break;
				case 10:
					openMenu(12, 0);
					for (int line = 0; line < 7; line++) {
						if (line == 4) {
							wrapToLines(getText(98 + line) + CMIDlet.instance.getAppProperty("MIDlet-Version"), 224);
						} else {
							wrapToLines(getText(98 + line), 224);
						}
					}
					break;
				case 11:
					openMenu(13, 0);
					break;
				case 12:
					if (menuId == 1) {
						syncRecordStore(true, false);
						openMenu(2, 1);
						break;
					}
					return handleCommand(menuCommands[menuId][menuCursor]);
				case 13:
					openMenu(21, 0);
					break;
				case 14:
					openMenu(22, 0);
					break;
				case 15:
					buildName();
					if (campaignScore != 0) {
						insertScore(playerName);
					}
					syncRecordStore(true, false);
					campaignScore = 0;
					openMenu(2, 1);
					break;
				case 16:
					loadStep = 0;
					flags[7] = false;
					if (saveBuffer[8] == 0 || saveBuffer[8] == 3 || saveBuffer[8] == 4) {
						appState = 5;
					} else if (saveBuffer[8] == 1 || saveBuffer[8] == 2) {
						appState = 7;
					} else if (saveBuffer[8] == 5) {
						appState = 5;
						saveBuffer[8] = 0;
					}
					images[37] = null;
					flags[4] = true;
					flags[6] = false;
					elapsedTime = 0;
					failCount = 0;
					break;
				case 17:
				case 19:
					if (previousMenu == 0 || previousMenu == 10 || previousMenu == 11 || previousMenu == 6 || previousMenu == 5 || previousMenu == 17 || previousMenu == 18 || previousMenu == 19 || previousMenu == 3) {
						if (flags[1]) {
							previousMenu = 14;
						} else {
							previousMenu = 2;
						}
					}
					if (gameMode == 5 && previousMenu == 25) {
						showGarbledText();
					}
					if (menuId == 14 || previousMenu == 25) {
						handleCommand(28);
						return true;
					}
					openMenu(previousMenu, previousMenu == 2 ? 1 : 0);
					break;
				case 18:
					saveBuffer[5] = 0;
					// menuCursor is 1-based here, so it must be 1..7 to stay inside levelGameModes.
					levelIndex = (byte) (menuCursor - 1);
					handleCommand(32);
					// The previous saveBuffer[8] is kept in previousGameMode. Cases 29 and 26 (menuId 16)
					// write it back.
					previousGameMode = saveBuffer[8];
					saveBuffer[8] = levelGameModes[levelIndex];
					break;
				case 20:
					helpPage++;
					// helpPage is clamped at lastHelpPage; on the last page the next-page key (slot 1)
					// is removed.
					if (helpPage >= lastHelpPage) {
						helpPage = lastHelpPage;
						menuTexts[10][1] = 0;
						menuCommands[10][1] = 0;
					}
					showHelpText(helpPage, false);
					menuTexts[10][2] = 55;
					menuCommands[10][2] = 21;
					break;
				case 21:
					helpPage--;
					// On the first page slot 2 returns to command 19 instead of previous-page
					// (21). Slot 1 is next-page again on every page before the last.
					if (helpPage == 0) {
						menuTexts[10][2] = 2;
						menuCommands[10][2] = 19;
					}
					menuTexts[10][1] = 54;
					menuCommands[10][1] = 20;
					showHelpText(helpPage, false);
					break;
				case 22:
					int b = 0;
					if (menuCursor == 2) {
						b = 1;
					}
					// Toggles saveBuffer[0], or saveBuffer[1] when menuCursor is 2, between 0 and 1.
					// The frame ids 10/11 and 13/14 match the ones case 8 shows.
					saveBuffer[b] = (byte) (1 - saveBuffer[b]);
					menuTexts[menuId][1 + b] = saveBuffer[b] == 0 ? 10 + (b * 3) : 11 + (b * 3);
					if (b != 1) {
						if (saveBuffer[0] != 0) {
							stopTrack();
							break;
						} else if (!flags[1]) {
							requestTrack(0, true);
							break;
						}
					} else if (saveBuffer[1] == 0) {
						Display.getDisplay(CMIDlet.instance).vibrate(200);
						break;
					}
					break;
				case 23:
					menuTexts[0][menuTexts[0].length - 1] = 2;
					menuCommands[0][menuTexts[0].length - 1] = 19;
					openMenu(0, saveBuffer[2]);
					break;
				case 24:
					int pos;
					openMenu(10, 0);
					String help = getText(119);
					// lastHelpPage starts at -1 so that, with every section followed by a space, it
					// ends as the index of the last section.
					lastHelpPage = -1;
					helpPage = 0;
					for (pos = 0; pos < help.length(); pos++) {
						if (help.charAt(pos) == ' ') {
							lastHelpPage++;
						}
					}
					showHelpText(0, true);
					menuTexts[10][1] = 54;
					menuCommands[10][1] = 20;
					break;
				case 25:
					int tip;
					openMenu(11, 0);
					for (tip = 0; tip < 29; tip++) {
						wrapToLines(getText(67 + tip), 224);
					}
					break;
				case 26:
					flags[17] = false;
					switch (menuId) {
						case 3:
							saveBuffer[5] = 1;
							saveBuffer[3 + 3] = 1;
							campaignScore = 0;
							saveBuffer[7 + 3] = 0;
							saveBuffer[4] = 0;
							saveBuffer[8] = 0;
							levelIndex = 0;
							saveBuffer[3] = 0;
							syncRecordStore(true, false);
							handleCommand(32);
							previousMenu = 2;
							break;
						case 13:
							syncRecordStore(true, false);
							quitRequested = true;
							break;
						case 15:
							loadStep = 0;
							flags[7] = true;
							if (saveBuffer[8] != 0 && saveBuffer[8] != 3 && gameMode != 6 && gameMode != 4) {
								if (saveBuffer[8] == 1 || saveBuffer[8] == 2 || saveBuffer[8] == 5) {
									appState = 7;
								}
							} else {
								appState = 5;
							}
							flags[6] = false;
							if (saveBuffer[8] == 5) {
								startWavePuzzle();
								appState = 2;
								return true;
							}
							elapsedTime = 0;
							break;
						case 16:
							if (saveBuffer[5] == 0) {
								saveBuffer[8] = previousGameMode;
							}
							if (previousMenu == 19) {
								images[44] = null;
							}
							flags[1] = false;
							flags[17] = false;
							releaseImages();
							sleepMillis(500);
							openMenu(2, 1);
							if (previousMenu != 4) {
								unloadLevel(false);
								returnToMenu(2, 1);
								for (int i8 = 0; i8 < levelStats.length; i8++) {
									levelStats[i8] = 0;
								}
							}
							break;
						case 21:
							// levelIndex is saved in saveBuffer[12]; case 26 with menuId 22
							// restores it from there.
							saveBuffer[3 + 9] = levelIndex;
							syncRecordStore(true, true);
							handleCommand(28);
							return true;
						case 22:
							flags[5] = true;
							saveBuffer[3 + 2] = 1;
							saveBuffer[8] = 0;
							syncRecordStore(true, false);
							appState = 5;
							levelIndex = saveBuffer[3 + 9];
							handleCommand(16);
							break;
						default:
							break;
					}
					break;
				case 27:
					if (flags[17]) {
						showMissionResult();
						flags[17] = false;
						break;
					}
					openMenu(previousMenu, previousMenu == 2 ? 1 : 0);
					break;
				case 28:
					animCounter = 0;
					if (activeSequence < 0) {
						flags[11] = true;
					}
					flags[10] = true;
					markAllDirty();
					appState = 2;
					setFirePressed(flags[22]);

					if (gameMode == 5) {
						showGarbledText();
					}
					startTime = System.currentTimeMillis();
					flags[6] = false;
					hideSplash();
					loadPlayImages();
					loadLevelImages();
					resetInput();
					if (gameMode == 6) {
						runFrame(graphics);
						openMessageScreen(messageId, portraitAnim);
					}
					return true;
				case 29:
					loadStep = 0;
					if (saveBuffer[3 + 2] == 1) {
						if (saveBuffer[3] == -1) {
							saveBuffer[4] = 1;
							saveBuffer[3 + 2] = 0;
							saveBuffer[6] = 0;
							saveBuffer[10]--;
							syncRecordStore(true, false);
							openMenu(19, 0);
							unloadLevel(true);
							images[37] = null;
							loadImage(44);
							requestTrack(4, true);
							break;
						}
						handleCommand(32);
						previousMenu = 2;
						break;
					}
					saveBuffer[8] = previousGameMode;
					openMenu(7, 0);
					break;
				case 30:
					if (menuId == 17) {
						loadStep = 0;
						images[45] = null;
						flags[24] = true;
						flags[7] = false;
						images[levelData.imageIndex] = null;
						if (saveBuffer[8] == 0 || saveBuffer[8] == 3 || saveBuffer[8] == 4) {
							appState = 5;
						} else if (saveBuffer[8] == 1 || saveBuffer[8] == 2) {
							appState = 7;
						}
						flags[6] = false;
						elapsedTime = 0;
						break;
					}
					openMenu(15, 0);
					break;
				case 31:
					if (menuId == 17) {
						flags[24] = true;
						returnToMenu(2, 1);
						images[45] = null;
						return true;
					}
					openMenu(16, 0);
					if (previousMenu == 4) {
						flags[1] = false;
					} else {
						flags[1] = true;
					}
					break;
				case 32:
					requestTrack(1, true);
					openMenu(5, 0);
					sleepMillis(300);
					for (int part = 0; part < 3; part++) {
						wrapToLines(getText((((levelIndex * 3) + part) + 119) + 1), 224);
					}
					break;
				case 33:
					appState = resumeState;
					switch (resumeState) {
						case 3:
							switch (previousMenu) {
								case 1:
								case 2:
									openMenu(previousMenu, 1);
									break;
								case 5:
								case 6:
									handleCommand(32);
									break;
								case 10:
									handleCommand(24);
									break;
								case 11:
									handleCommand(25);
									break;
								case 12:
									handleCommand(10);
									break;
								default:
									openMenu(previousMenu, 0);
									break;
							}
							// This runs after the nested calls above, which may have changed
							// appState and previousMenu.
							if (menuId != 14 && previousMenu != 14 && !flags[1]) {
								if ((currentTrack == 0 && appState == 3 && menuId == 2) || (currentTrack == 1 && appState == 3)) {
									requestTrack(currentTrack, true);
								}
							}
							previousMenu = resumePreviousMenu;
							break;
						case 6:
							musicHeld = true;
							// musicHeld is true only for the duration of this openMenu call.
							openMenu(resumeMenu, resumeMenu == 2 ? 1 : 0);
							musicHeld = false;
							appState = 6;
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
			return false;
		}

    public static final void loadPlayImages() {
		if (panelSprite != null) {
			loadImage(panelSprite.frame.imageId);
		}
		loadImage(7);
		if (gameMode == 3 || (gameMode == 6 && saveBuffer[8] == 3)) {
			loadImage(27);
			if (GameData.levelFlags[levelIndex]) {
				loadImage(32);
				loadImage(33);
			} else {
				loadImage(1 + 7);
				loadImage(13);
			}
		} else {
			loadImage(6);
			loadImage(36);
			loadImage(31);
		}
	}

    public static final void releasePlayImages() {
        if (panelSprite != null) {
            images[panelSprite.frame.imageId] = null;
        }
        images[7] = null;
        // This must mirror loadPlayImages. In mode 3 both alternative image pairs are freed, since
        // either may have been loaded.
        if (gameMode == 3 || (gameMode == 6 && saveBuffer[8] == 3)) {
            images[27] = null;
            images[1 + 7] = null;
            images[13] = null;
            images[32] = null;
            images[33] = null;
        } else {
            images[6] = null;
            images[36] = null;
            images[31] = null;
        }
        sleepMillis(500);
    }

    /** Draws the current menu with its title, items, text lines and soft keys. */
    private static final void openMissionReport(Graphics g, int yOffset) {
        if (handleMenuInput() || appState == 6) {
            return;
        }
        drawMenuBackground(g);
        if (appState < 5) {
            int contentY = yOffset;
            int rowY = 0;
            if (currentMenu[0] != 0) {
                String headerText = getText(currentMenu[0] & 0x7f);
                if (menuId == 0) {
                    headerText = bytesToString(languageTexts[menuCursor - 1][2]);
                }
                drawText(g, headerText, 0, contentY, (byte)5, 1, 240);
                contentY += 33;
            } else if (menuId == 2 || menuId == 1) {
                contentY += 33;
            }

            int row = 1;
            // A hidden entry (bit 7) still uses a row number but pulls contentY up 18 px, so
            // visible rows close the gap. menuCursor therefore counts hidden rows too. At most 11 rows
            // are drawn, and the last two entries are the soft keys.
            for (int col = 1; col < currentMenu.length - 2 && row <= 11; col++) {
                if ((currentMenu[col] & 128) != 0) {
                    contentY -= 18;
                    row++;
                } else {
                    rowY = contentY + ((row - 1) * 18);
                    if (menuCursor == row) {
                        if ((menuId == 19 || menuId == 3) && col == 1) {
                            drawText(g, getText(currentMenu[col]), 5, contentY, (byte)5, 1, 240);
                        } else {
                            menuArt.x = 5 + cameraX;
                            menuArt.y = rowY - 3 + cameraY;
                            menuArt.play(menuId == 17 ? 2 : 1, 0);
                            menuArt.draw(g, 0);
                            drawText(g, getText(currentMenu[col]), 10, rowY, (byte)5, 4, 240);
                        }
                    } else {
                        drawText(g, getText(currentMenu[col]), 10, rowY, (byte)4, 4, 240);
                    }
                    row++;
                }
            }

            drawVisibleLines(g, contentY, flags[1] ? 14 : 16);
            boolean showUpArrow = lineScroll > 0;
            boolean showDownArrow = lineScroll + (flags[1] ? 14 : 16) < textLineCount;
            drawScrollArrows(g, showUpArrow, showDownArrow);

            int leftIndex = currentMenu.length - 2;
            if (currentMenu[leftIndex] != 0) {
                drawText(g, getLocalizedText(currentMenu[leftIndex]), 0, 310, (byte)4, 4, 240);
            }
            if (currentMenu[leftIndex + 1] != 0) {
                drawText(g, getLocalizedText(currentMenu[leftIndex + 1]), 0, 310, (byte)4, 8, 240);
            }
        }
    }

    /** Restores the default high-score table. */
    private static final void resetHighScores() {
        saveBuffer[11] = 10;
        scoreNames[9] = "Kira";
        scoreNames[8] = "Lou";
        scoreNames[7] = "Mia";
        scoreNames[6] = "Nate";
        scoreNames[5] = "Otto";
        scoreNames[4] = "Pam";
        scoreNames[3] = "Quin";
        scoreNames[2] = "Ray";
        scoreNames[1] = "Sol";
        scoreNames[0] = "Tia";
        scoreValues[9] = 1000L;
        scoreValues[8] = 2000L;
        scoreValues[7] = 3000L;
        scoreValues[6] = 4000L;
        scoreValues[5] = 5000L;
        scoreValues[4] = 6000L;
        scoreValues[3] = 7000L;
        scoreValues[2] = 8000L;
        scoreValues[1] = 9000L;
        scoreValues[0] = 10000L;
        for (int i = 0; i < 10; i++) {
            scoreLevels[i] = 0;
        }
    }

    private static final void drawScoreScreen(Graphics g) {
        // Scrolling is enabled only with more than 6 entries. scoreScroll stays in 0..4, showing
        // entries scoreScroll..scoreScroll+5 of the 10.
        if (6 < saveBuffer[11]) {
            if ((GameCanvas.scoreScroll < 4) && ((GameCanvas.pressedKeys & 0x8004) != 0)) {
                GameCanvas.scoreScroll++;
                GameCanvas.flags[2] = true;
            }
            if ((GameCanvas.scoreScroll > 0) && ((GameCanvas.pressedKeys & 0x202) != 0)) {
                GameCanvas.scoreScroll--;
                GameCanvas.flags[2] = true;
            }
        }
        flags[2] = true;
        if (flags[2]) {
            int yy = 113 + images[5].getHeight();
            if ((menuId == 18) && (saveBuffer[5] == 1)) {
                if (flags[15]) {
                    drawText(g, getText(163), 8, yy, (byte) 4, 1, 224);
                }
                yy += 13;
                menuArt.play(11 + saveBuffer[10], 0);
                int yOffSet1 = yy + 7;
                int xOffSet1 = (240 - (TileMap.frameWidths[27][TileMap.sequences[27][11][menuArt.currentFrame]] & 0xff)) >> 1;
                yOffSet1 -= TileMap.frameOffsetsY[27][TileMap.sequences[27][11][menuArt.currentFrame]] & 0xff;
                xOffSet1 -= TileMap.frameOffsetsX[27][TileMap.sequences[27][11][menuArt.currentFrame]] & 0xff;
                menuArt.x = xOffSet1 + GameCanvas.cameraX;
                menuArt.y = yOffSet1 + GameCanvas.cameraY;
                menuArt.draw(g, 0);
                yy = yy + 7 + 7 + (TileMap.frameHeights[27][TileMap.sequences[27][11][menuArt.currentFrame]] & 0xff);
            }
            int sy = yy - 5;
            int sx = 0;
            int sHeight = 142;
            if (menuId == 18) {
                sHeight = 88;
            }
            drawPanel(g, 5, sy, 230, sHeight, 13462801, 5580324, 0, false);
            if (menuId == 18) {
                for (int row = 0; row <= 5; row++) {
                    if (row == 4) {
                        yy = drawStatRow(g, yy, getText(row + 142), savedStats[row], false);
                    } else {
                        yy = drawStatRow(g, yy, getText(row + 142), savedStats[row], true);
                    }
                }
                if (saveBuffer[5] == 1) {
                    yy += 13;
                    drawStatRow(g, yy, getText(148), campaignScore, true);
                }
            } else // Otherwise the highscore list.
            {
                menuArt.play(4, 0);
                int len = 10;
                int xp = (sx - (TileMap.frameOffsetsX[27][TileMap.sequences[27][4 + menuArt.animation][menuArt.currentFrame]] & 0xff)) + 10;
                if (len > GameCanvas.scoreScroll + 6) {
                    len = GameCanvas.scoreScroll + 6;
                }
                for (int i = GameCanvas.scoreScroll; i < len; i++) {
                    menuArt.play(4 + scoreLevels[i], 0);
                    sy = yy - (TileMap.frameOffsetsY[27][TileMap.sequences[27][4 + menuArt.animation][menuArt.currentFrame]] & 0xff);
                    menuArt.x = xp + GameCanvas.cameraX;
                    menuArt.y = sy + GameCanvas.cameraY;
                    g.setClip(0, 0, 240, 320);
                    menuArt.draw(g, 0);
                    int yos = sy + (((TileMap.frameHeights[27][TileMap.sequences[27][4 + menuArt.animation][menuArt.currentFrame]] & 0xff) - 10) >> 1);
                    drawText(g, String.valueOf(i + 1), 0, yos, (byte) 4, 8, 40);
                    drawText(g, scoreNames[i], 55, yos, (byte) 4, 4, 240);
                    drawText(g, "" + scoreValues[i], 0, yos, (byte) 4, 8, 230);
                    yy += 22;
                }

                drawScrollArrows(g, GameCanvas.scoreScroll > 0, GameCanvas.scoreScroll + 6 < 10);
            }
            GameCanvas.flags[2] = false;
        }
    }

    final private static int drawStatRow(Graphics g, int y, String label, int value, boolean positive) {
        drawText(g, label, 8, y, (byte) 4, 4, 224);
        if (positive || (value == 0)) {
            drawText(g, "" + value, 8, y, (byte) 4, 8, 224);
        } else {
            drawText(g, "-" + value, 8, y, (byte) 4, 8, 224);
        }
        y += 13;
        return y;
    }

    private static final void selectTarget(boolean teleport) {
        final Sprite unit = GameData.sprites[GameCanvas.playerIndex];
        Sprite sprite = null;
        GameCanvas.targetId = -1;
        int pickedIndex = -1;
        for (int i = 0; i < GameData.sprites.length; i++) {
            if (GameData.sprites[i] != null) {
                if (((!GameData.sprites[i].removed) && GameData.sprites[i].visible && ((GameData.sprites[i].type != 2) || (GameData.sprites[i].frame.animation < 83 || GameData.sprites[i].frame.animation > 88)))) {
                    if (GameData.sprites[i].isUnderCursor()) {
                        if (((pickedIndex == -1) || ((GameData.sprites[pickedIndex] != null) && (GameData.sprites[i].frame.y > GameData.sprites[pickedIndex].frame.y)))
                                || (pickedIndex == GameCanvas.playerIndex)) {
                            pickedIndex = i;
                        }
                    }
                }
            }
        }
        // Force new path-finding if the previous target was lost.
        if ((GameCanvas.playCursor.target != -1) && (pickedIndex == -1) && !GameCanvas.flags[14]) {
            teleport = false;
            GameCanvas.flags[14] = true;
        }

        // playCursor.target is updated before the early return below, so it changes even while the
        // player is in state 12.
        GameCanvas.playCursor.target = pickedIndex;
        if (unit != null && unit.state == 12 && unit.nextState != 11) {
            return;
        }
        if (pickedIndex != -1) {
            sprite = GameData.sprites[pickedIndex];
            GameCanvas.targetId = sprite.id;
            if (sprite.type == 16) {
                if (GameCanvas.flags[20]) {
                    GameCanvas.playCursor.frame.play(0, 0);
                } else {
                    int entityIndex = findEntityIndex(sprite.id);
                    if (GameCanvas.playCursor.frame.animation != 9 && ((entityIndex == -1) || (entityIndex == GameCanvas.playerIndex))) {
                        GameCanvas.playCursor.frame.play(9, 0);
                        unit.target = sprite.id;
                    }
                }
                return;
            } else if (sprite.type == 7 || sprite.type == 15) {
                updatePlayerAction(true, sprite);
                return;
            } else if ((sprite.type == 5 && sprite.kind != 2)
                    || (unit.kind != 2 && sprite.type == 3)
                    || (unit.kind == 2 && sprite.type == 3 && sprite.frame.animation == 3)) {
                updatePlayerAction(false, sprite);
                return;
            } else if (unit.kind == 2) {
                if (sprite.type != 14 && tryEngineerOrder(sprite.id)) {
                    return;
                }
                if (sprite.type == 3) {
                    updatePlayerAction(false, sprite);
                    return;
                }
            } else if (unit.kind == 0 || unit.kind == 1) {
                if ((sprite.type != 2 || sprite.kind != 3) && sprite.type != 0 && sprite.type != 14) {
                    if (tryAttack(sprite.id)) {
                        return;
                    }
                }
            }
        }
        // cursorBlocked is recomputed by playCursor.checkBlocked only while flags[14] is set. Otherwise it keeps
        // its previous value.
        if (GameCanvas.cursorBlocked = GameCanvas.flags[14] ? GameCanvas.playCursor.checkBlocked() : GameCanvas.cursorBlocked) {
            GameCanvas.cursorInSight = false;
            if (GameCanvas.flags[19] && !GameCanvas.flags[13] && GameCanvas.playCursor.frame.animation == 15) {
                // Short-circuits on pickedIndex == -1, so sprite is null only when it is not
                // dereferenced.
                if ((pickedIndex == -1) || (sprite.type != 2)) {
                    GameCanvas.playCursor.frame.animation = 0;
                }

            }
        } else {
            // Without a teleport, the direct or path decision comes from line of sight between the
            // player and the cursor.
            if (!teleport) {
                GameCanvas.cursorInSight = GameData.hasLineOfSight((short) unit.frame.x, (short) unit.frame.y, (short) GameCanvas.playCursor.frame.x, (short) GameCanvas.playCursor.frame.y);
            }
        }
        updatePlayerAction(GameCanvas.cursorInSight, sprite);
    }

    private static final boolean tryEngineerOrder(final int targetIndex) {
        if (GameData.sprites[targetIndex].type == 0) {
            if (GameData.sprites[targetIndex].life != GameData.sprites[targetIndex].maxHealth) {
                if (tryCommandUnit(21904, (short) 7, targetIndex, Sprite.repairCount)) {
                    return true;
                }
                return false;
            }
        } else if (GameData.sprites[targetIndex].type == 2 && GameData.sprites[targetIndex].kind == 3) {
            if (tryCommandUnit(39601, (short) 6, targetIndex, (short) 1)) {
                return true;
            }
        } else {
            if (GameData.sprites[targetIndex].type == 2 && GameData.sprites[targetIndex].kind != 3 && tryCommandUnit(2304, (short) 2, targetIndex, (short) 1)) {
                return true;
            }
            if ((GameData.sprites[targetIndex].type != 3 || (GameData.sprites[targetIndex].type == 3 && GameData.sprites[targetIndex].kind != 0))
                    && tryCommandUnit(28900, (short) 5, targetIndex, Sprite.captureCount)) {
                return true;
            }
        }
        return false;
    }

    private static final boolean tryAttack(final int targetIndex) {
        if (tryCommandUnit(2304, (short) 2, targetIndex, (short) 1)) {
            return true;
        }
        if (GameData.sprites[playerIndex].kind == 0) {
            if (tryCommandUnit(139 * 139, (short) 3, targetIndex, Sprite.heavyAmmo[Sprite.weaponLevels[0]])) {
                nudgeUnit(targetIndex);
                return true;
            }
        } else if (GameData.sprites[playerIndex].kind == 1) {
            if (tryCommandUnit(211 * 211, (short) 4, targetIndex, Sprite.lightAmmo[Sprite.weaponLevels[1]])) {
                nudgeUnit(targetIndex);
                return true;
            }
        }
        return false;
    }

    private static final void drawHatchedArea(final Graphics g, final int x, final int y, final int width, final int height) {
        g.setClip(x, y, width, height);
        g.setColor(0x8E8DA0);
        for (int ly = y - y % 3; ly < y + height; ly += 3) {
            g.drawLine(x, ly, x + width, ly);
        }
    }

    private static final void releaseRedOverlay() {
        redOverlay = null;
    }

    private static final void createRedOverlay() {
        redOverlay = Image.createImage(240, 275);
        pixelBuffer = new int[240 * 275];
        for (int i = 0; i < pixelBuffer.length; i++) {
            pixelBuffer[i] = 0x5AFF0000;
        }
        redOverlay = Image.createRGBImage(pixelBuffer, 240, 275, true);
        pixelBuffer = null;
    }

    /**
     * The clear window is 40 pixels smaller than the aura in each dimension. For example, an
     * aimWindowWidth of 100 gives W = 60.
     */
    private static final void drawAimingView(final Graphics graphics) {
        if (flags[19]) {
            final int W = aimWindowWidth - 40;
            final int H = aimWindowHeight - 40;
            final int x = GameCanvas.playCursor.frame.x - (W >> 1) - GameCanvas.cameraX;
            final int y = GameCanvas.playCursor.frame.y - (H >> 1) - GameCanvas.cameraY;
            // Hatch everything around the window centred on the cursor.
            drawHatchedArea(graphics, 0, 0, 240, y);
            drawHatchedArea(graphics, 0, y, x, H);
            drawHatchedArea(graphics, x + W, y, 240 - (x + W), H);
            drawHatchedArea(graphics, 0, y + H, 240, 275 - H - y);

            graphics.setClip(0, 0, 240, 275);
            // wobbleStep steps through the 8-entry offset loop, one entry per frame.
            drawSprite(graphics, (byte) 31, 0, 0, W + 40, H + 40, x + wobbleOffsetsX[wobbleStep] - 20, y + wobbleOffsetsY[wobbleStep] - 20, 0, false);
            wobbleStep = (wobbleStep + 1) % 8;
            if (GameCanvas.playCursor.frame.animation == 14 || GameCanvas.playCursor.frame.animation == 15) {
                // The cursor is shifted only for drawing and restored straight after, so its real
                // position is unchanged.
                GameCanvas.playCursor.frame.x += wobbleOffsetsX[wobbleStep];
                GameCanvas.playCursor.frame.y += wobbleOffsetsY[wobbleStep];
                GameCanvas.playCursor.draw(graphics);
                GameCanvas.playCursor.frame.x -= wobbleOffsetsX[wobbleStep];
                GameCanvas.playCursor.frame.y -= wobbleOffsetsY[wobbleStep];
            }
        }
    }

    private static final void drawPathToTarget() {
        flags[13] = false;
        if (targetId != -1) {
            int targetX = 0, targetY = 0;
            targetX = GameData.sprites[targetId].frame.x;
            targetY = GameData.sprites[targetId].frame.y;
            GameData.tracePath(GameData.sprites[playerIndex].frame.x, GameData.sprites[playerIndex].frame.y, targetX, targetY, (byte) 1, true);
        }
    }

    private static final void nudgeUnit(int targetIndex) {
        if (GameData.sprites[targetIndex].type == 2) {
            if (GameData.sprites[targetIndex].hasAbility(1)) {
                if (GameData.sprites[targetIndex].dirY < 0) {
                    playCursor.frame.y--;
                } else {
                    playCursor.frame.y++;
                }
            }
        }
    }

    /**
     * The destination is the cursor's position, except for type 2 entities, where it is the entity's
     * own position. closeRange chooses trace mode 0 instead of 1.
     */
    private static final boolean hasClearPath(final int targetIndex, final boolean closeRange) {
        int[] result;
        int fromX = GameData.sprites[playerIndex].frame.x;
        int fromY = GameData.sprites[playerIndex].frame.y;
        int toX = playCursor.frame.x;
        int toY = playCursor.frame.y;
        if (GameData.sprites[targetIndex].type == 2) {
            toX = GameData.sprites[targetIndex].frame.x;
            toY = GameData.sprites[targetIndex].frame.y;
        }
        result = GameData.tracePath(fromX, fromY, toX, toY, closeRange ? (byte) 0 : (byte) 1, false);

        if (result[0] == toX && result[1] == toY) {
            // The traced path reaches the target; it is clear only if nothing blocks it.
            if (GameData.findObstacle(fromX, fromY, toX, toY, (byte) 2, (short) -1) != -1) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * With flags[19] set, this only previews the action. It sets cursor animation 14 when the action
     * is possible and 15 when it is not, and gameMode 4 always counts as possible. Range is not
     * checked in that mode.
     */
    private static final boolean tryCommandUnit(final int rangeSq, final short order, final int targetIndex, final short count) {
        Sprite sprite;
        if (((sprite = GameData.sprites[targetIndex]).type == 2)
                && (sprite.kind == 6)
                && (sprite.state == 6)) {
            return false;
        }
        if (((sprite.type == 5) && (sprite.kind == 2) && (order == 2)) && !flags[19]) {
            return false;
        }
        if (flags[19]) {
            if (GameCanvas.gameMode != 4 && (count <= 0 || (!flags[13] && !GameCanvas.hasClearPath(targetIndex, order == 2)))) {
                GameCanvas.playCursor.frame.play(15, 0);
            } else {
                GameCanvas.playCursor.frame.play(14, 0);
                return true;
            }
            return false;
        } else {
            if ((count > 0)
                    && (sprite.isInRange(rangeSq, order))
                    && (order == 5 || order == 6 || (hasClearPath(targetIndex, order == 2)))) {
                if (playCursor.frame.animation != order) {
                    playCursor.frame.play(order, 0);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With flags[19] off or flags[13] set, direct chooses animation 0 and false chooses 1. In preview
     * mode, the preview animation is cancelled only when there is no target or the target is type
     * 14.
     */
    private static final void updatePlayerAction(final boolean direct, final Sprite target) {
        if (!flags[19] || flags[13]) {
            if (direct) {
                if (GameCanvas.playCursor.frame.animation != 0) {
                    GameCanvas.playCursor.frame.play(0, 0);
                }
            } else {
                GameCanvas.playCursor.frame.play(1, 0);
            }
        } else if ((target == null) || (target.type == 14)) {
            if ((GameCanvas.playCursor.frame.animation == 14) || (GameCanvas.playCursor.frame.animation == 15)) {
                GameCanvas.playCursor.frame.play(1, 0);
            }
        }
    }

    /**
     * Once roundResult is 2 or 8, further actions are ignored.
     */
    private static final void noteSpriteRemoved(final Sprite sprite) {
        if (sprite.tags == 0 && sprite.type != 0) {
            return;
        }
        if (roundResult == 2 || roundResult == 8) {
            return;
        }

        byte tagged = (byte) (sprite.tags & 1);
        if (tagged >= 1 && tagged <= 1) {
            taggedRemoved++;
        }

        if (sprite.type == 0) {
            // endCountdown 0 moves to 4 only once, so failCount grows once per transition.
            if (endCountdown == 0) {
                endCountdown = 4;
                failCount++;
            }
            roundResult = 4;
        } else if (taggedCount > 0) {
            // When the number of acted units reaches the number of selected units counted in
            // countTaggedSprite, roundResult becomes 2.
            if (taggedCount == taggedRemoved) {
                roundResult = 2;
                endCountdown = 4;
            }
        }
    }

    private static final void countTaggedSprite(final Sprite sprite) {
        if (sprite == null) {
            return;
        }

        byte tagged = (byte) (sprite.tags & 1);
        if (tagged >= 1 && tagged <= 1) {
            taggedCount++;
        }
    }

    private static final void insertScore(final String name) {
        final int index;
        if ((index = findScoreSlot()) != saveBuffer[11]) {
            if (saveBuffer[11] < 10) {
                saveBuffer[11]++;
            }
            for (int i = saveBuffer[11] - 1; i > index; i--) {
                scoreNames[i] = scoreNames[i - 1];
                scoreValues[i] = scoreValues[i - 1];
                scoreLevels[i] = scoreLevels[i - 1];
            }
            scoreNames[index] = name;
            scoreValues[index] = campaignScore;
            scoreLevels[index] = saveBuffer[10];
        } else {
            if (saveBuffer[11] < 10) {
                scoreNames[saveBuffer[11]] = new String(name);
                scoreValues[saveBuffer[11]] = campaignScore;
                scoreLevels[saveBuffer[11]] = saveBuffer[10];
                saveBuffer[11]++;
            }
        }
    }

    private static final int findScoreSlot() {
        int i = 0;
        for (i = 0; i < saveBuffer[11]; i++) {
            if (campaignScore > scoreValues[i]) {
                break;
            }
        }
        return i;
    }

    /**
     * Reads the big-endian 32-bit value stored at entry i of sineTable, four bytes per entry. For
     * example, i = 2 combines bytes 8..11. Each byte is masked with 0xff so a negative byte cannot
     * spread its sign into the higher bits.
     */
    final private static int readPackedInt(final int i) {
        final int index;
        return (sineTable[(index = i << 2)] & 0xff) << 24 | (sineTable[index + 1] & 0xff) << 16 | (sineTable[index + 2] & 0xff) << 8 | (sineTable[index + 3] & 0xff);
    }

    final private static int quantizeAngle(int angle) {
        if (angle < 40) {
            return 0;
        }
        if (angle < 55) {
            return 45;
        }
        if (angle < 72) {
            return 65;
        }
        if (angle < 85) {
            return 80;
        }
        return 90;
    }

    final public static int sin(final int x) {
        if (x < 0) {
            return sin(x + 360);
        }
        if (x <= 90) {
            return readPackedInt(x);
        }
        if (x > 90 && x <= 180) {
            return readPackedInt(180 - x);
        }
        if (x > 180 && x <= 270) {
            return -readPackedInt(x - 180);
        }
        if (x > 270 && x <= 360) {
            return -readPackedInt(360 - x);
        }
        return sin(x - 360);
    }

    final public static int cos(final int x) {
        if (x < 0) {
            return cos(x + 360);
        }
        if (x <= 90) {
            return readPackedInt(90 - x);
        }
        if (x > 90 && x <= 180) {
            return -readPackedInt(x - 90);
        }
        if (x > 180 && x <= 270) {
            return -readPackedInt(270 - x);
        }
        if (x > 270 && x <= 360) {
            return readPackedInt(x - 270);
        }
        return cos(x - 360);
    }

    private static final void startWavePuzzle() {
        releaseImages();
        gameMode = 5;
        unloadLevel(true);
        saveBuffer[8] = 5;
        loadImage(20);
        waveRandom = new Random(System.currentTimeMillis());
        phaseStartTime = System.currentTimeMillis();
        signalPhase = 0;
        targetWaveWidth = Math.abs(waveRandom.nextInt()) % 24 + 15;
        targetWaveHeight = Math.abs(waveRandom.nextInt()) % 20 + 15;
        waveWidth = Math.abs(Math.abs(waveRandom.nextInt()) % 49 + 10);
        waveHeight = Math.abs(Math.abs(waveRandom.nextInt()) % 40 + 10);
        // Re-rolls the adjustable pair while both values are within 3 of their targets, so a round
        // never starts close to matching. waveWidth lands in 10..58 and waveHeight in 10..49. The
        // outer Math.abs keeps them non-negative.
        while ((Math.abs(targetWaveHeight - waveHeight) < 3) && (Math.abs(targetWaveWidth - waveWidth) < 3)) {
            waveWidth = Math.abs(Math.abs(waveRandom.nextInt()) % 49 + 10);
            waveHeight = Math.abs(Math.abs(waveRandom.nextInt()) % 40 + 10);
        }
        if (levelIndex == 5) {
            signalTextIndex = 1;
        } else {
            signalTextIndex = 0;
        }
        signalText = getText(191 + signalTextIndex);
        showGarbledText();
    }

    private static final void drawWavePuzzle(Graphics g, int x, int y) {
        puzzleArt.x = GameCanvas.cameraX;
        puzzleArt.y = GameCanvas.cameraY;
        puzzleArt.play(0, 0);
        puzzleArt.draw(g, 0);

        puzzleArt.y += TileMap.frameHeights[26][0];
        puzzleArt.play(1, 0);
        g.setClip(0, 0, 240, 320);
        puzzleArt.draw(g, 0);

        g.setColor(0x12211B);
        g.fillRect(18, 214, 203, 36);
        // blinkToggle flips every frame, so while signalPhase is 1 the box alternates between dark
        // and black.
        if (blinkToggle == 1 && signalPhase == 1 && (appState != 3)) {
            g.setColor(0x000000);
            g.fillRect(18, 214, 202, 36);
        }
        blinkToggle = 1 - blinkToggle;

        // The wave offset advances 8 pixels a frame. Once it reaches 199 it is pulled back in
        // steps of 2 * waveWidth until it is below 49, with at most 20 steps. For example,
        // waveWidth 30 takes 200 to 140, then 80, then 20.
        waveOffset = waveOffset + 8;
        if (waveOffset >= 199) {
            for (int i = 0; i < 20; i++) {
                waveOffset = waveOffset - 2 * waveWidth;
                if (waveOffset < 49) {
                    break;
                }
            }
        }

        int pos = 214 + ((32 - textLineCount * 10) / 2);

        if (appState != 3) {
            for (int i = 0; i < textLineCount; i++) {
                drawText(g, lines[i], 0, pos + i * 10, (byte) 4, 1, 240);
            }
        }
    }

    private static final void drawSineWave(Graphics g, int halfPeriod, int amplitude, int colorMode) {
        int periodsBefore = 0;
        int prevY = 0;
        if (colorMode == 0) {
            g.setColor(0xFF46CB6C);
        } else {
            g.setColor(0xFFFF0000);
        }
        g.setClip(18, 43, 199, 277);
        int count = (199 / (2 * halfPeriod)) + 1;
        // Starts periodsBefore periods to the left so the wave still fills the clip after being shifted
        // right by waveOffset.
        periodsBefore = count + (waveOffset / (2 * halfPeriod));
        for (int i = -periodsBefore; i < count; i++) {
            for (int j = 0; j < 2 * halfPeriod; j++) {
                int x = 0;
                // Each segment joins the previous pixel's height to this one, so prevY carries over
                // between iterations.
                if ((x = 18 + 2 * halfPeriod * i + j + waveOffset) >= 0) {
                    if (x - 1 >= 0) {
                        // One wave period spans 2 * halfPeriod pixels, because j * 180 / halfPeriod runs from
                        // 0 towards 360. For example, halfPeriod = 10 steps the angle by 18 degrees per
                        // pixel. The product is scaled down by 10,000,000 to get a pixel height.
                        int nextY = (sin(j * 90 * 2 / halfPeriod) * amplitude) / 10000000;
                        g.drawLine(x - 1, 123 - prevY, x, 123 - nextY);
                        prevY = nextY;
                    }
                }
            }
        }
    }

    private static final void updateWavePuzzle(final Graphics g) {
        // signalPhase 1 shows text 178 for 3000 ms. It then becomes 2, which shows text 191 +
        // signalTextIndex for another 3000 ms before leaving through updateTransitions.
        if (signalPhase != 0) {
            if (signalPhase == 1 && ((System.currentTimeMillis() - phaseStartTime) > 3000)) {
                phaseStartTime = System.currentTimeMillis();
                signalPhase = 2;
                lineScroll = 0;
                textLineCount = 0;
                signalText = getText(191 + signalTextIndex);
                wrapToLines(getText(191 + signalTextIndex), 180);
                return;
            }
            if (System.currentTimeMillis() - phaseStartTime > 3000) {

                activeSequence = -1;

                endCountdown = 1;
                roundResult = 2;

                updateTransitions(g);
                playFrames = 0;

                flags[11] = flags[10] = true;
                markAllDirty();
            }
            return;
        }

        if (handlePauseKey()) {
            return;
        }

        // The match needs exact equality on both pairs: waveHeight == targetWaveHeight and waveWidth ==
        // targetWaveWidth.
        if ((Math.abs(targetWaveHeight - waveHeight) == 0) && (Math.abs(targetWaveWidth - waveWidth) == 0)) {
            phaseStartTime = System.currentTimeMillis();
            signalPhase = 1;
            lineScroll = 0;
            textLineCount = 0;
            wrapToLines(getText(178), 180);
            return;
        } else {
            boolean recreateText = false;
            if ((GameCanvas.previousKeys & 0x202) != 0) {
                waveHeight++;
                if (waveHeight > 10 + 50) {
                    waveHeight = 10 + 50;
                }
                recreateText = true;
            } else if ((GameCanvas.previousKeys & 0x8004) != 0) {
                waveHeight--;
                if (waveHeight < 10) {
                    waveHeight = 10;
                }
                recreateText = true;
            } else if ((GameCanvas.previousKeys & 0x2010) != 0) {
                waveWidth++;
                if (waveWidth > 10 + 50) {
                    waveWidth = 10 + 50;
                }
                recreateText = true;
            } else if ((GameCanvas.previousKeys & 0x808) != 0) {
                waveWidth--;
                if (waveWidth < 10) {
                    waveWidth = 10;
                }
                recreateText = true;
            }
            if (recreateText) {
                showGarbledText();
            }
            return;
        }
    }

   // Shows signalText with characters replaced by dots; the farther the signal
   // position is from its target, the more characters are hidden.
   private static final void showGarbledText() {
      if(signalText == "") {
         return;
      }

      if(Math.abs(targetWaveHeight - waveHeight) < 3 && Math.abs(targetWaveWidth - waveWidth) < 3) {
         waveHeight = targetWaveHeight;
         waveWidth = targetWaveWidth;
      }

      byte[] bytes = signalText.getBytes();
      int dx = Math.abs(targetWaveHeight - waveHeight);
      int dy = Math.abs(targetWaveWidth - waveWidth);
      int noise = dx * dy;

      if(dx == 0) {
         noise = dy;
      } else if(dy == 0) {
         noise = dx;
      }

      if(noise > bytes.length) {
         for(int j = 0; j < bytes.length; j++) {
            if(bytes[j] != 32) {
               bytes[j] = 46;
            }
         }
      } else if(noise > 0) {
         Object o = null;
         int[] picked;

         // When more than half would be hidden, pick the characters to keep instead
         if(noise > bytes.length / 2) {
            picked = new int[bytes.length - noise];
         } else {
            picked = new int[noise];
         }

         int count = 0;
         // Draws distinct random indices, retrying on repeats. This ends because at most every
         // index is picked. waveRandom must be set before this runs.
         while(count < picked.length) {
            int tries = 0;
            int rejected = 0;
            while(true) {
               int found = 0;
               int index = Math.abs(waveRandom.nextInt()) % bytes.length;
               for(int k = 0; k < count; k++) {
                  if(picked[k] == index) {
                     found = 1;
                     break;
                  }
                  found = 0;
               }
               if(found == 0) {
                  picked[count] = index;
                  count++;
                  break;
               }
            }
         }

         if(noise > bytes.length / 2) {
            for(int j = 0; j < bytes.length; j++) {
               int keep = 0;
               for(int k = 0; k < picked.length; k++) {
                  if(picked[k] == j) {
                     keep = 1;
                     break;
                  }
               }
               if(keep == 0 && bytes[j] != 32) {
                  bytes[j] = 46;
               }
            }
         } else {
            for(int j = 0; j < noise; j++) {
               if(bytes[picked[j]] != 32) {
                  bytes[picked[j]] = 46;
               }
            }
         }
      }

      lineScroll = 0;
      textLineCount = 0;
      wrapToLines(new String(bytes), 180);
   }

   private static final void loadGmgResource() {
      byte[] data = new byte[1000];
      int count = 0;

      try {
         InputStream is;
         if((is = "a".getClass().getResourceAsStream("/gmg")) != null) {
            count = is.read(data, 0, data.length);
         }
      } catch(Exception e) {
         System.out.println("Exception = " + e);
      }

      if(count == 0) {
         return;
      }

      int offset = 0;
      moreGamesUrl = new String(data, 0, 1);

      if(moreGamesUrl.compareTo("t") != 0) {
         return;
      }

      if(data[1] == 13 && data[2] == 10) {
         moreGamesUrl = new String(data, 3, count - 3);

         if(moreGamesUrl.toUpperCase().compareTo("NULL") == 0) {
            return;
         }

         menuTexts[2][5] &= ~0x80;
         return;
      }
   }

   private static final void resetStar(int index) {
      starX[index] = (short) (Math.abs(random.nextInt()) % 240);
      starY[index] = (short) (Math.abs(random.nextInt()) % 275);

      int walkSpeed = Math.abs(random.nextInt()) % 3;
      starFlags[index] = (byte)(walkSpeed << 4);

      int shape = Math.abs(random.nextInt()) % 2;
      starFlags[index] = (byte)(starFlags[index] | shape);
   }

   private static final void drawStars(Graphics g) {
      int shape;
      int y;
      int length;
      int density;
      density = 45;

      if(appState == 3) {
         g.setClip(0, 0, 240, 320);
         density = 0;
      } else {
         g.setClip(0, 0, 240, 275);
      }

      if(starsNeedInit) {
         starsNeedInit = false;

         for(length = 0; length < 80; ++length) {
            resetStar(length);
         }
      }

      g.setColor(255, 255, 255);

      for(length = 0; length < 80; ++length) {
         starX[length] -= (starFlags[length] & 0xF0) >> 4;
         starY[length]++;

         if(starX[length] < 0 || starY[length] > (320 - density)) {
            resetStar(length);
         }

         y = Math.abs(random.nextInt()) % 4;

         if(y == 2) {
            shape = (starFlags[length] & 0xF0) >> 4;
            shape = (shape + y) % 3;
            starFlags[length] = (byte)((shape << 4) | starFlags[length]);
         }

         y = starX[length];
         shape = starY[length];
         if((starFlags[length] & 0x0F) == 1) {
            g.drawLine(y, shape, y, shape);
         } else {
            g.drawRect(y, shape, 1, 1);
         }
      }
   }

   private static final void initLines() {
      streakSpeeds = new byte[3];
      streakSpeeds[0] = 45;
      streakSpeeds[1] = 36;
      streakSpeeds[2] = 25;
      streakColors = new int[9];
      streakColors[0] = 10462126;
      streakColors[1] = 9871022;
      streakColors[2] = 9342602;
      streakColors[3] = 4277301;
      streakColors[4] = 5598366;
      streakColors[5] = 2838949;
      streakColors[6] = 3484986;
      streakColors[7] = 6442055;
      streakColors[8] = 6375266;
      // flashCounter starts between -799 and -400. drawLines draws more lines the closer it gets to 0 and
      // flashes once it reaches 0.
      flashCounter = -(400 + (Math.abs(random.nextInt() % 400)));
      streakX = new int[3][30];
      streakY = new int[3][30];
      streakLengths = new int[3][30];
      int row = 0;
      int col = 0;
      for(int i = 0; i < 90; ++i) {
         if(row == 3)   {
            row = 0;
            col++;
         }
         streakX[row][col] = -60 + ((i * 360) / 90);
         streakY[row][col] = Math.abs(random.nextInt()) % 320;
         streakLengths[row][col] = 20 + Math.abs(random.nextInt()) % 25;
         row++;
      }
      streakTick = 0;
   }

   private static final void releaseLines() {
      for(int i = 0; i < 3; ++i) {
         if(streakX != null) {
            streakX[i] = null;
         }
         if(streakY != null) {
            streakY[i] = null;
         }
         if(streakLengths != null) {
            streakLengths[i] = null;
         }
      }
      streakX = null;
      streakY = null;
      streakLengths = null;
   }

   private static final void drawFlash(Graphics g) {
      g.setClip(0, 0, 240, 275);
      // flashCounter >= 0 here, so it cycles 0-1 black, 2-3 hatched, 4 white.
      if(flashCounter % 5 < 2) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 275);
         return;
      }

      if(flashCounter % 5 < 4) {
         drawHatchedArea(g, 0, 0, 240, 275);
         return;
      }

      g.setColor(16777215);
      g.fillRect(0, 0, 240, 275);
   }

   private static final void drawLines(Graphics g, boolean fullScreen) {
      if(appState == 2) {
         if(gameMode == 0 || gameMode == 3) {
            if(flashCounter >= 0) {
               drawFlash(g);
            }
         }
      }

      // streakTick alternates 0/1, so lines advance only every second frame.
      if(streakTick == 1) {
         streakTick = 0;
      } else {
         streakTick++;
      }

      int maxY = fullScreen ? 320 : 275;
      int maxX = 190;
      int step = 640;

      if(fullScreen) {
         maxX = 480;
         step = 2560;
      }

      int lineSkip;
      lineSkip = 1;

      if(flashCounter > -200) {
         lineSkip = 3;
      } else if(flashCounter > -400) {
         lineSkip = 2;
      }

      for(int color = 0; color < 3; ++color) {
         if(fullScreen) {
            g.setColor(streakColors[color + 6]);
         } else if(image3PaletteOffsets[levelIndex] != 0) {
            g.setColor(streakColors[color + 3]);
         } else {
            g.setColor(streakColors[color]);
         }

         for(int j = 0; j < 30; j += lineSkip) {
            g.setClip(0, streakY[color][j], 240, streakLengths[color][j]);

            if(streakTick == 0) {
               streakY[color][j] += streakSpeeds[color];
            }

            if(streakY[color][j] > maxY) {
               streakY[color][j] -= maxY;
            }

            if(!fullScreen) {
               g.clipRect(0, 0, 240, 275);
            }

            g.drawLine(streakX[color][j], streakY[color][j], maxX, step);
         }
      }

      g.setClip(0, 0, 240, 275);
   }

   // Stage 0 reads the track table from "/m", stage 1 splits the tracks into
   // trackStreams, stage 2 frees the raw data.
   private static final void prepareMusic(int stage) {
      Object o = null;

      if(stage == 0) {
         trackData = loadBinary("/m");
         int offset = 0;
         readPos = 0;
         short count = readShort(trackData);
         trackOffsets = new int[count];

         for(int j = 0; j < count; ++j) {
            trackOffsets[j] = readInt(trackData);
         }

         trackCount = 7;
         trackStreams = new ByteArrayInputStream[trackCount];
      } else {
         if(stage == 1) {
            for(int k = 0; k < trackCount; ++k) {
               try {
                  byte[] buffer = new byte[trackOffsets[k + 1] - trackOffsets[k]];
                  System.arraycopy(trackData, trackOffsets[k] + readPos, buffer, 0, buffer.length);
                  trackStreams[k] = new ByteArrayInputStream(buffer);
               } catch(Exception e) {}
            }
         } else if(stage == 2) {
            trackData = null;
            trackOffsets = null;
         }
      }
   }

   public static final void requestTrack(int nextTrack, boolean force) {
      // A request is ignored while musicHeld, when saveBuffer[0] is 1, or for an index outside 0..6.
      // Unless forced, frameCount must have reached 15 since playTrack reset it. This wakes one
      // thread waiting on lock.
      if(!musicHeld && saveBuffer[0] != 1 && nextTrack >= 0 && nextTrack <= 6 && (force || frameCount >= 15)) {
         synchronized(lock) {
            queuedTrack = nextTrack;
            trackVolume = 1;
            lock.notify();
         }
      }
   }

   private static final void playTrack(int trackIndex) {
      try {
         if(musicPlayer != null && currentTrack != trackIndex) {
            musicPlayer.stop();
            musicPlayer.close();
            musicPlayer = null;
         }

         if(musicPlayer == null) {
            trackStreams[trackIndex].reset();
            musicPlayer = Manager.createPlayer(trackStreams[trackIndex], mimeTypes[2]);
            musicPlayer.realize();
            musicPlayer.prefetch();
         }

         // Exceptions are swallowed, and frameCount is reset only when start succeeds.
         musicPlayer.start();
         frameCount = 0;
      } catch (Exception ex) {
      }
   }

   private static final void stopTrack() {
      if(musicPlayer != null) {
         try {
            musicPlayer.stop();
            musicPlayer.close();
            musicPlayer = null;
         } catch (Exception ex) {
         }
      }
   }

   private static final void pauseTrack() {
      try {
         musicPlayer.stop();
      } catch (Exception ex) {
      }
   }

   public static final void selectTrack(int trackIndex, int option) {
      if(saveBuffer[0] != 0 || trackIndex < 0 || trackIndex > trackCount) {
         return;
      }

      try {
         playTrack(trackIndex);
         currentTrack = trackIndex;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * The minigames' keys. Mode 1: the arrows move the crosshair (playCursor) while held, fire sets
    * flags[21] and the cannon turns towards the crosshair. Mode 2: the arrows move the hammer
    * (playCursor) from cell to cell of the 3x3 grid, and fire hits the target that stands up in its cell.
    */
   private static final void handleMiniGameInput() {
      if (gameMode == 1) {
         int dx = (heldKeys & 0x808) != 0 ? -1 : (heldKeys & 0x2010) != 0 ? 1 : 0;
         int dy = (heldKeys & 0x202) != 0 ? -1 : (heldKeys & 0x8004) != 0 ? 1 : 0;
         if (dx != 0 || dy != 0) {
            int step = 1 + (speed >> 3);
            playCursor.setPosition(Math.max(0, Math.min(GameData.maxCameraX + 239, playCursor.frame.x + dx * step)), Math.max(59, Math.min(204, playCursor.frame.y + dy * step)));
            raiseSpeed();
         }
         setFirePressed((pressedKeys & 0x1001) != 0);
         int x = playCursor.frame.x - (cameraX + 120);
         int y = 275 - playCursor.frame.y;
         int angle = 0;
         while (angle < 90 && (long) sin(angle + 1) * Math.abs(x) <= (long) cos(angle + 1) * y) {
            angle++;
         }
         if (GameData.sprites[0] != null) {
            GameData.sprites[0].setFacing((byte) angleToDirection(x >= 0 ? quantizeAngle(angle) : 180 - quantizeAngle(angle)));
         }
         return;
      }
      int c = 0;
      int r = 0;
      while (c < 2 && columnX[c] != playCursor.frame.x) {
         c++;
      }
      while (r < 2 && getRowY((short) c, (short) r) != playCursor.frame.y) {
         r++;
      }
      if ((pressedKeys & 0x202) != 0 && r > 0) {
         r--;
      } else if ((pressedKeys & 0x8004) != 0 && r < 2) {
         r++;
      } else if ((pressedKeys & 0x808) != 0 && c > 0) {
         c--;
      } else if ((pressedKeys & 0x2010) != 0 && c < 2) {
         c++;
      }
      playCursor.setPosition(columnX[c], getRowY((short) c, (short) r));
      if ((pressedKeys & 0x1001) != 0) {
         for (int i = 1; i < levelSpriteCount; i++) {
            Sprite s = GameData.sprites[i];
            if (s != null && s.visible && !s.removed && s.delay <= 0 && s.slot == r * 3 + c) {
               s.life -= 2;
               s.flashTimer = 4;
               addScore((short) (s.type == 5 ? 4 : 0), (short) 10);
               actionUsed[1] = true;
               break;
            }
         }
      }
   }

   /**
    * The player's control in modes 0 and 4: the arrows move the cursor (playCursor), selectTarget shows
    * in the cursor's animation what fire would order, and fire hands that order to the controlled
    * unit, or says in the panel that it can't be given. Mode 4 also runs the day clock.
    */
   private static final void handleCursorInput() {
      int dx = (heldKeys & 0x808) != 0 ? -1 : (heldKeys & 0x2010) != 0 ? 1 : 0;
      int dy = (heldKeys & 0x202) != 0 ? -1 : (heldKeys & 0x8004) != 0 ? 1 : 0;
      if (dx != 0 || dy != 0) {
         int step = 1 + (speed >> 3);
         playCursor.setPosition(Math.max(0, Math.min(GameData.maxCameraX + 239, playCursor.frame.x + dx * step)), Math.max(0, Math.min(GameData.maxCameraY + 274, playCursor.frame.y + dy * step)));
         raiseSpeed();
         flags[14] = true;
      }
      selectTarget(false);
      Sprite unit = GameData.sprites[playerIndex];
      if ((pressedKeys & 0x1001) != 0 && unit != null) {
         int order = playCursor.frame.animation == 14 ? (unit.kind == 0 ? 3 : 4) : playCursor.frame.animation;
         if (order == 0) {
            unit.routeX = null;
            unit.startWalk((short) playCursor.frame.x, (short) playCursor.frame.y);
         } else if (order >= 2 && order <= 9 && playCursor.target >= 0) {
            if (order == 9) {
               unit.startWalk((short) playCursor.frame.x, (short) playCursor.frame.y);
            } else {
               unit.place(unit.frame.x, unit.frame.y);
               actionUsed[order - 1] = true;
            }
            unit.target = playCursor.target;
            unit.action = order;
         } else if (order == 1 || order == 15) {
            showPanelMessage(162);
         }
      }
      if (gameMode == 4) {
         ++dayTicks;
         flags[9] = true;
      }
   }

   private static final void selectUnit(short unitIndex) {
      if (unitIndex >= 0) {
         playerIndex = (byte) unitIndex;
      }
   }

   /** Applies playerIndex: the cursor goes in front of the unit and the panel shows it. */
   private static final void handleSelection() {
      flags[19] = false;
      flags[20] = false;
      Sprite unit = GameData.sprites[playerIndex];
      playCursor.setPosition(unit.frame.x + (directions[unit.facing][0] << 4), unit.frame.y + (directions[unit.facing][1] << 4));
      setScrollTarget(playCursor.frame.x, playCursor.frame.y);
      playCursor.frame.play(0, 0);
      flags[14] = true;
      clearTarget();
      flags[10] = flags[11] = true;
      if (unit.kind == 3 && orbiters == null) {
         initOrbiters();
      }
   }

   private static final void setFirePressed(boolean pressed) {
      flags[21] = pressed;
   }

   /** Rebuilds what hangs on the restored unit: its orbiters and the panel. */
   private static final void refreshSelectedUnit() {
      orbiters = null;
      orbiterX = null;
      orbiterY = null;
      initOrbiters();
      flags[10] = flags[11] = true;
   }

   /** A sprite saved as gone leaves play as runFrame lets it go. */
   private static final void releaseSprite(Sprite s) {
      s.release();
      if (s.cellIndex >= 0) {
         GameData.slots[s.cellIndex] = null;
      }
      noteSpriteRemoved(s);
      s.dispose(false);
   }
}
