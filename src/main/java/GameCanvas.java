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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
   public static boolean running = true;
   public static int nextState = -1;
   public static int menuIndex = -1;
   public static int currentLevelIndex = -1;
   public static GameData screen = null;
   public static int cameraX = 0;
   public static int cameraY = 0;
   public static boolean paused = false;
   public static boolean[] flags = new boolean[28];
   public static int timer;
   public static ByteArrayInputStream[] streams = null;
   public static int[] sampleIds = null;
   public static Player player = null;
   public static String[] mimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
   public static int frameCount = 0;
   public static final short[] frameOffset1 = new short[]{0, 0, 449, 0, 449, 0, 443};
   public static final short[] frameCount1 = new short[]{0, 0, 132, 0, 132, 0, 130};
   public static final short[] frameOffset2 = new short[]{0, 0, 440, 0, 440, 0, 272};
   public static final short[] frameCount2 = new short[]{0, 0, 129, 0, 129, 0, 73};
   public static final short[] cycleDelays = new short[]{0, 0, 0, 209, 0, 209, 209};
   public static final short[] frameCount3 = new short[]{0, 0, 0, 52, 0, 52, 52};
   public static final byte[] directions2 = new byte[]{0, 1, 0, 0, 1, 2, 2};
   public static final byte[] frameKinds = new byte[]{0, 0, 0, 3, 0, 0, 3};
   public static int maxLine = 0;
   public static int cursor3 = 0;
   public static int keyState2 = 0;
   public static int keyState = 0;
   public static int keyState3 = 0;
   public static int pointerHeld = 0;
   public static int attackCount = 0;
   public static boolean cameraMoved = false;
   public static short lastSeq = 0;
   public static Sprite engine;
   public static Sprite cursor;
   public static boolean[] availableSlots;
   public static short[] columnX;
   public static short[] columnY;
   private static byte cursorRow = 0;
   private static byte col = 0;
   public static byte phase = 0;
   public static byte lastPhase = 0;
   public static byte mode = 0;
   public static Image spriteSheet;
   public static int[] pixelBuffer;
   /**
    * Entry 8 holds the game mode to restore when a message closes.
    */
   public static final byte[] saveBuffer = new byte[1001];
   public static InputStream inputStream = null;
   public static byte[] dataBytes = null;
   public static int dataCount = 0;
   public static int[] colorValues = null;
   public static boolean dirty;
   public static boolean hidden = false;
   public static int phase2 = 0;
   public static byte gameMode = 0;
   public static long elapsedMillis = 0L;
   public static long dayTicks = 0L;
   public static byte difficulty = 0;
   public static short gold = 0;
   public static byte phase3 = 0;
   public static Random random = new Random();
   public static int lastY = 0;
   public static int spawnCount;
   public static int clipY;
   public static int targetX;
   public static int targetY;
   public static int deltaY = 0;
   public static int tick = 0;
   public static short speed = 4;
   public static int hudOffset = 0;
   public static int hintTimer = 0;
   public static byte moveType = -1;
   private static int cursorX;
   private static int counter;
   public static int[] lanes = new int[]{-1, -1, -1, -1};
   /**
    * Eight unit steps clockwise from up, in screen coordinates where y grows downward.
    */
   public static final byte[][] directions = new byte[][]{{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
   public static int currentLevel;
   public static boolean[] dirtyButtons = new boolean[3];
   public static int buttonDelay = 0;
   public static int changeCounter = 0;
   public static int delayFrames;
   public static final short[] dirOffsets = new short[]{-2, -1, 0, 1, 2, 1, 0, -1};
   public static final short[] offsetsY = new short[]{0, -1, -2, -1, 0, 1, 2, 1};
   public static int idleTicks = 0;
   public static int auraWidth = 0;
   public static int auraHeight = 0;
   public static boolean[] actionUsed = new boolean[7];
   public static boolean[] actionFlags = new boolean[3];
   public static Image[] images = new Image[50];
   public static byte[] fontWidths = null;
   public static byte[] fontData = null;
   public static byte[] frameSteps2 = null;
   public static byte[] charIndex = null;
   public static short[] cumulativeSizes = null;
   public static short[] cumulativeFonts = null;
   public static short[] cumulativeSteps = null;
   public static short playerCount;
   public static short cooldown2 = -1;
   public static int savedTarget = -1;
   public static int lastTarget = -1;
   public static int animTimer = 16;
   public static int activeCount2;
   public static byte playerIndex = -1;
   public static int activeCount = 0;
   public static int[] cache = null;
   public static short[] activeOrder = null;
   private static int frameCounter = 0;
   private static int activeSlots = 0;
   private static int[] pairScratch = new int[2];
   private static byte dirtyFlag = 0;
   public static Sprite playerSprite;
   public static TileMap backBuffer;
   public static TileMap cursor2;
   public static Sprite[] actors = new Sprite[25];
   public static Sprite[] effects = null;
   public static int[] effectIds = null;
   public static int[] attackers = null;
   public static short[] effectTimers = new short[6];
   public static byte[][] offsetTableA = new byte[][]{{0, -8, -8}, {0, 8, 8}, {0, -8, 8}, {0, 0, 0}};
   public static byte[][] bounceTable = new byte[][]{{0, -8, 8}, {0, -8, 8}, {0, 0, 0}, {0, -8, 8}};
   public static byte rotationCount = 4;
   public static byte hitState = 0;
   public static Sprite hero;
   public static Sprite currentLayer;
   public static int cursorIndex = -1;
   public static byte levelIndex = 0;
   public static long elapsedA = 0L;
   public static long elapsedB = 0L;
   public static Sprite enemySprite;
   public static Sprite hudSprite;
   public static Sprite bonusSprite;
   public static int animFrameA = 0;
   public static int animFrameB = 0;
   public static int animCounter = 0;
   public static int textPos = 0;
   public static int lastStateId = 0;
   public static int deathTimer = 0;
   public static short heading = 0;
   public static int messageId;
   public static String messageText;
   public static String message;
   public static int lineX2 = 0;
   public static int lineY = 0;
   public static int lineStartX = 0;
   public static int buttonState = 0;
   public static int buttonFrame = 0;
   public static int buttonFrame2 = 0;
   public static short buttonPos = 0;
   public static short buttonPos2 = 0;
   public static int menuY = 0;
   public static byte lineCount2 = 0;
   public static short backgroundIndex = -1;
   public static byte attackTimer = -1;
   public static long elapsedTime;
   public static long startTime;
   public static short[] attrs = new short[6];
   public static short[] baseScores = new short[6];
   public static short checksum;
   public static short comboTimer;
   public static short combo;
   public static byte combo2 = 0;
   public static Random random2;
   public static final int[] xOffsets = new int[]{70, 95, 120};
   public static final int[] yOffsets = new int[]{50, 75, 100};
   public static final short[] widths = new short[]{168, 151, 182, 213};
   public static final short[] heights = new short[]{283, 301, 301, 288};
   public static final short[] frameDelays = new short[]{126, 126, 158};
   public static final short[] frameLengths = new short[]{279, 296, 296};
   public static final short[] cooldownTimes = new short[]{64, 32, 32};
   public static final short[] frameSteps = new short[]{20, 6, 6, 8};
   public static final short[] frameLinks = new short[]{2, 194, 218};
   public static String gmgText = "";
   public static byte difficulty2;
   public static byte jumpMode;
   public static byte blinkTick;
   public static byte[] commands;
   public static byte moveIndex = 1;
   private static int lastDelay = -999;
   public static Graphics graphics;
   public int frameRate = 1;
   public static int attackStep = 0;
   public static byte defaultFrame = 9;
   public static int readPos = 0;
   public static int[][] spriteFrames = new int[][]{{3, 4, 5, 6, 7, 8, 1, 0}, {0, 10, 13, 54, 56}, {0, 16, 17, 18, 148, 149, 22, 23, 24, 25, 26, 1, 0}, {32, 33, 52, 53}, {36, 57, 15}, {37, 58, 59}, {37, 58, 59}, {27, 39, 40, 41, 42, 43, 44, 45, 1, 2}, {23, 10, 13, 3, 1, 2}, {24, 31, 30, 1, 2}, {31, 54, 2}, {30, 0, 2}, {25, 0, 2}, {38, 52, 53}, {28, 17, 61, 29, 147, 23, 24, 15, 26, 1, 2}, {29, 52, 53}, {66, 52, 53}, {96, 29, 15, 1, 0}, {97, 54, 0}, {63, 97, 17, 0}, {22, 0, 2}, {34, 52, 53}, {35, 52, 53}, {0, 54, 15}, {28, 0, 2}};
   public static byte[][] spriteFrameTypes = new byte[][]{{0, 1, 1, 1, 1, 1, 1, 0}, {0, 12, 12, 12, 22}, {0, 3, 4, 5, 14, 6, 7, 8, 9, 10, 11, 12, 0}, {0, 26, 26, 27}, {15, 15, 31}, {16, 16, 17}, {16, 16, 17}, {0, 18, 18, 18, 18, 18, 18, 18, 18, 19}, {0, 22, 22, 23, 12, 19}, {0, 24, 25, 12, 19}, {0, 0, 19}, {0, 0, 19}, {0, 0, 19}, {26, 26, 27}, {0, 28, 29, 30, 13, 8, 9, 31, 11, 12, 19}, {26, 26, 27}, {26, 26, 27}, {0, 30, 31, 12, 0}, {29, 29, 0}, {0, 4, 4, 0}, {0, 0, 19}, {26, 26, 27}, {26, 26, 27}, {26, 26, 31}, {0, 0, 33}};
   public static int[] curLevel;
   public static int index;
   public static int pendingArg;
   public static int savedValue;
   public static int stateDelay;
   public static int restoreState;
   public static int lastLevel;
   public static int holdTime;
   public static int scratchValue;
   private static String[] lines = new String[150];
   private static byte[][][] chunkTables;
   private static byte[][] chunks;
   private static char[] charBuffer = new char[4];
   private static int charCount = 0;
   private static String lastText;
   public static int scoreCount = 0;
   public static String[] scoreNames = new String[10];
   public static long[] scoreValues = new long[10];
   public static byte[] scoreLevels = new byte[10];
   private static boolean enabled = true;
   private static boolean pending = false;
   public static byte selection = 0;
   public static byte subSelection = 0;
   public static byte aiState = 0;
   private static byte[] buffer;
   private static int frameLimit = 60;
   private static int frameDelay = 33;
   private static int frameIndex = 0;
   private static int frameTotal = 0;
   private static long lastFrameTime = 0L;
   private static String statusText;
   private static byte inputMode = 0;
   private static byte inputState = 0;
   private static int startX = 0;
   private static int startY = 0;
   private static short[] pointsX = new short[80];
   private static short[] pointsY = new short[80];
   private static byte[] pointTypes = new byte[80];
   private static boolean redraw = true;
   private static int[][] tileGrid;
   private static int[][] tileFlags;
   private static int[][] tileCosts;
   private static short pathLength = 0;
   private static int pathIndex = 0;
   public static byte[] resourceData;
   public static int[] resourceOffsets;
   public static int currentTrack = -1;
   public static byte[] trackData = null;
   public static boolean musicPlaying = false;
   /**
    * Guards pendingIndex. The music thread waits on it, and -1 means no track is queued.
    */
   public static final Object lock = new Object();
   public static int pendingIndex = -1;
   public static int trackVolume;

   public GameCanvas() {
      // Makes the canvas current before the game thread starts.
      Display.getDisplay(CMIDlet.instance).setCurrent(this);
      (new Thread(this)).start();
      // plays queued tracks until shut down
      (new Thread(new Runnable() {
         public final void run() {
            // Runs until dirty is set. Each wake-up drains pendingIndex under the lock and resets
            // it to -1, so a request posted while selectTrack is busy is picked up on the next
            // pass, and the thread waits only while nothing is queued. selectTrack is also called
            // once with -1 before that. An interrupt is ignored and treated like a wake-up.
            while (!GameCanvas.dirty) {
               try {
                  synchronized (GameCanvas.lock) {
                     if (GameCanvas.pendingIndex < 0)
                        GameCanvas.lock.wait();
                  }
               } catch (InterruptedException localInterruptedException) {
               }
               int j;
               do {
                  synchronized (GameCanvas.lock) {
                     j = GameCanvas.pendingIndex;
                     GameCanvas.pendingIndex = -1;
                  }
                  GameCanvas.selectTrack(j, 1);
               } while (j >= 0);
            }
         }
      })).start();
      this.setFullScreenMode(true);
   }

   public static final void loadImage(int index) {
      if (images[index] != null) {
         return;
      }
      boolean loaded = false;
      // Blocks until the image is created, retrying every 500 ms on any failure. Nothing else
      // breaks the loop.
      while (!loaded) {
         loaded = true;
         try {
            // Resource names are 1-based: index 3 loads "/i4". Index 49 loads the same file as
            // index 8 ("/i9") and then patches it differently.
            byte[] data = loadBinary("/i" + ((index == 49 ? 8 : index) + 1));
            // copy the level's palette over the default one
            switch (index) {
               case 3:
               case 29:
                  // levelIndex must be 0..6 to index these tables. A zero offset keeps the data as
                  // stored. Example for level 2, index 3: 132*3+4 = 400 bytes are copied from
                  // offset 449 to offset 41. This swap is skipped while saveBuffer[8] is 2; case 7
                  // has no such check.
                  if (frameOffset1[levelIndex] != 0 && saveBuffer[8] != 2) {
                     System.arraycopy(data, frameOffset1[levelIndex], data, 41, frameCount1[levelIndex] * 3 + 4);
                  }
                  break;
               case 7:
                  if (cycleDelays[levelIndex] != 0) {
                     System.arraycopy(data, cycleDelays[levelIndex], data, 41,
                           frameCount3[levelIndex] * 3 + 4);
                  }
                  break;
               case 10:
               case 30:
                  if (frameOffset2[levelIndex] != 0 && saveBuffer[8] != 2) {
                     System.arraycopy(data, frameOffset2[levelIndex], data, 41, frameCount2[levelIndex] * 3 + 4);
                  }
                  break;
               case 49:
                  System.arraycopy(data, 128, data, 41, 79);
                  break;
            }
            images[index] = Image.createImage(data, 0, data.length);
         } catch (Exception localException) {
         }
         if (images[index] == null) {
            loaded = false;
            sleepMillis(500);
         }
      }
   }

   public static final void addHit(short param1, short param2) {
      ++attrs[param1];
      // The checksum wraps on overflow because it is kept as a short.
      checksum = (short) (checksum + param2);
   }

   public static final void resetInput() {
      // Clears every key and pointer state, so a press that closed one screen does not also act on
      // the next.
      keyState2 = 0;
      keyState = 0;
      keyState3 = 0;
      pointerHeld = 0;
   }

   private static final void drawSprites(Graphics graphics, boolean drawEffects) {
      for (int i = 0; i < GameData.staticCount; i++) {
         if (GameData.staticSprites[i] != null)
            GameData.staticSprites[i].draw(graphics);
      }
      // Draw order: statics, then actors with slot >= 0, then at most four effects, each drawn on
      // top of the previous group.
      for (int i = 0; i < 25; i++) {
         if ((actors[i] != null) && (actors[i].slot >= 0))
            actors[i].draw(graphics);
      }
      if (drawEffects) {
         for (int i = 0; i < 4; i++)
            if ((effects != null) && (effects[i] != null))
               effects[i].draw(graphics);
      }
   }

   private static final void drawSpritesOfType(Graphics graphics, byte type) {
      for (int i = 0; i < activeCount2; i++)
         if ((GameData.sprites[i] != null) && (GameData.sprites[i].frame.type == type) && (!GameData.sprites[i].removed))
            GameData.sprites[i].draw(graphics);
   }

   /**
    * Hoare partition on cache around the middle element. Every swap is mirrored in activeOrder so
    * each sort key stays paired with its sprite index. On return pairScratch holds {start of right
    * part, end of left part}.
    */
   private static final void partition(int p, int r) {
      int key = cache[((p + r) >> 1)];
      int i = p;
      int j = r;
      for (; ; ) {
         // No bounds check is needed here: the pivot value stays inside [p, r] and stops both
         // scans.
         for (; cache[i] < key; i++) ;
         for (; cache[j] > key; j--) ;
         if (i <= j) {
            int tmp = cache[i];
            cache[i] = cache[j];
            cache[j] = tmp;
            short tmp2 = activeOrder[i];
            activeOrder[i] = activeOrder[j];
            activeOrder[j] = tmp2;
            i++;
            j--;
          }
        if (i > j)
          break;
       }
       pairScratch[0] = i;
       pairScratch[1] = j;
     }

   private static final void quickSort(int p, int r) {
      if (p < r) {
         partition(p, r);
         // The left bound of the right part must be read before recursing, because every nested
         // partition call overwrites pairScratch.
         int q = pairScratch[0];
         quickSort(p, pairScratch[1]);
         quickSort(q, r);
      }
   }

   // the sort order is rebuilt only every fourth frame
   private static final void drawSortedSprites(Graphics graphics) {
      // Rebuilds the order when dirtyFlag reaches 0, then sets it to 3, so the rebuild runs on one
      // call in four. The other three calls draw the stored order, so sprites removed or hidden
      // since the last rebuild are still drawn until the next one.
      if (dirtyFlag == 0) {
         fillActiveList();
         dirtyFlag = 3;
      } else {
         dirtyFlag -= 1;
      }
      for (int i = 0; i < activeSlots; i++)
         GameData.sprites[activeOrder[i]].draw(graphics);
   }

   private static final void fillActiveList() {
      activeSlots = 0;
      for (short i = 0; i < activeCount2; i++) {
         // Only live, visible sprites of frame type 1 are depth-sorted. cache and activeOrder
         // need room for activeCount2 entries.
         if ((GameData.sprites[i] == null) || (GameData.sprites[i].removed) || (GameData.sprites[i].frame.type != 1) || (!GameData.sprites[i].visible))
            continue;
         cache[(activeSlots)] = GameData.sprites[i].frame.sortKey;
         activeOrder[(activeSlots++)] = i;
      }
      // With no candidates this is quickSort(0, -1), which does nothing. Ascending sortKey
      // means higher keys are drawn later, on top.
      quickSort(0, activeSlots - 1);
   }

   private static final void onBack() {
      flags[1] = false;
      releaseImages();
      // States other than 2, 4 and 8 only clear flags[1] and release images.
      switch (aiState) {
         case 2:
         case 8:
            startScene(18, 0);
            break;
         case 4:
            animFrameB = 0;
            animFrameA = 0;
            animCounter = 0;
            loadImage(45);
            startScene(17, 0);
            return;
      }
   }

   /**
    * Only records the target state and argument and sets phase2/phase3. The switch itself is not
    * made here.
    */
   public static final void startScene(int i, int j) {
      phase2 = 6;
      phase3 = 5;
      gold = 0;
      flags[6] = false;
      restoreState = i;
      lastLevel = j;
   }

   private static final void drawMenu(Graphics g) {
      g.setClip(0, 0, 240, 320);
      for (int j = 0; j < ColorTable.colors.length; j++) {
         g.setColor(ColorTable.colors[j]);
         // One 32-pixel band per entry in ColorTable.colors.
         g.fillRect(0, 32 * j, 240, 32);
      }
      hudSprite.setPosition(0, 0);
      hudSprite.frame.play(3, 0);
      hudSprite.draw(g);
      hudSprite.setPosition(0, 32);
      if ((lastStateId == 0) && (flags[18])) {
         // levelIndex is checked for -1 before it indexes unlocked.
         if ((levelIndex != -1) && (!GameData.unlocked[levelIndex])) {
            buttonState = 1;
         } else {
            buttonState = 2;
         }
         if (aiState != 4) {
            if (levelIndex == 4) {
               buttonState = 6;
            } else if (levelIndex == 5) {
               buttonState = 5;
            }
         }
         hudSprite.frame.play(buttonState, 0);
         buttonFrame = 0;
         hudSprite.frame.restart = true;
      }
      // hudSprite is shared by several widgets. Each button's frame and start position are
      // restored before drawing and read back after update, so each animation keeps its own
      // progress.
      hudSprite.frame.play(buttonState, buttonFrame);
      hudSprite.frame.startFrame = buttonPos;
      hudSprite.draw(g);
      hudSprite.frame.update();
      buttonFrame = hudSprite.frame.currentFrame;
      buttonPos = hudSprite.frame.startFrame;
      hudSprite.setPosition(2, 40);
      hudSprite.frame.play(4, 0);
      hudSprite.draw(g);
      hudSprite.setPosition(67, 137);
      if ((lastStateId == 0) && (flags[18])) {
         hudSprite.frame.play(0, 0);
         hudSprite.frame.restart = true;
         buttonFrame2 = 0;
      }
      hudSprite.frame.play(0, buttonFrame2);
      hudSprite.frame.startFrame = buttonPos2;
      hudSprite.draw(g);
      hudSprite.frame.update();
      buttonFrame2 = hudSprite.frame.currentFrame;
      buttonPos2 = hudSprite.frame.startFrame;
      g.setColor(11911373);
      g.fillRect(0, 217, 240, 19);
      g.setColor(8073539);
      g.drawLine(0, 216, 240, 216);
      g.drawLine(0, 236, 240, 236);
      if ((lastStateId == 0) && (flags[18])) {
         g.setColor(790);
         g.fillRect(0, 237, 240, 84);
      }
      drawText(g, getText(202), 5, 220, (byte) 5, 4, 0);
      drawText(g, getText(15), 239, 308, (byte) 4, 8, 0);
      drawText(g, getText(54), 1, 308, (byte) 4, 4, 0);
      if (flags[18]) {
         if (lastStateId % 10 == 0)
            drawText(g, messageText, 240, 281);
         lastStateId += 1;
      }
      // Confirm either shows the next page while lineCount2 > 0 or closes the screen.
      if ((keyState & 0x1021) != 0) {
         if (lineCount2 > 0) {
            // skip to the start of the next page
            int k = textPos;
            // Skips past the next carriage return so the following page starts after it.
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
            lineCount2 = (byte) (lineCount2 - 1);
            lastStateId = -1;
            lineX2 = lineStartX;
            lineY = 240;
            flags[18] = true;
            return;
         }
         images[40] = null;
         flags[17] = true;
         onBack();
         return;
      }
      if ((keyState & 0x40) != 0) {
         resetInput();
         images[40] = null;
         enterLevel(16, 0);
         stateDelay = 25;
         flags[1] = true;
         flags[17] = true;
      }
   }

   // draws the next word of s, or moves to the next line
   private static final void drawText(Graphics g, String s, int x, int y) {
      int width = 0;
      // A word runs up to a space, newline or carriage return. The terminator is kept in message
      // and textPos moves past it, so "ab cd" yields "ab " first. The result is one word per call.
      for (int k = textPos; k < s.length(); k++) {
         int i1 = k;
         int c = s.charAt(i1);
         while ((c != ' ') && (c != '\n') && (c != '\r')) {
            // Capitals are folded to lower case only for the width lookup ('A'+32 = 'a'), so
            // fontWidths and charIndex need only lower-case entries.
            if ((c = s.charAt(i1)) >= 'A' && c <= 'Z') {
               c += ' ';
            }
            if ((c != ' ') && (c != '\n') && (c != '\r')) {
               width += fontWidths[charIndex[c]];
            }
            i1++;
            if (i1 >= s.length())
               break;
         }
         if (c != '\n') {
            // Adds 3 pixels of spacing after each word.
            width += 3;
            message = s.substring(k, i1);
            textPos = i1;
            // Once lineY reaches y the page is full. flags[18] is cleared to end it, and textPos
            // has already moved past this word.
            if (lineY < y) {
               drawText(g, message, lineX2, lineY, (byte) 4, 4, 240);
               lineX2 += width;
               return;
            }
            flags[18] = false;
            return;
         }
         if (s.charAt(i1) == '\r') {
            message = s.substring(k, i1);
            drawText(g, message, lineX2, lineY, (byte) 4, 4, 240);
            textPos = i1;
            flags[18] = false;
            return;
         }
         // A newline moves down 10 pixels and back to the line's start x.
         lineY += 10;
         lineX2 = lineStartX;
         textPos = i1;
      }
   }

   private static final void drawHud(Graphics g) {
      // The first frame (lastStateId 0) draws the frame, bars and heading sprite once. Later
      // frames only add words.
      if (lastStateId == 0) {
         drawRotatingRing(g);
         g.setClip(0, 0, 240, 320);
         int bottomY = 320;
         deathTimer = 0;
         g.setColor(0);
         g.fillRect(0, 0, 240, 60);
         g.fillRect(0, bottomY - 45, 240, 45);
         drawHud2(g);
         enemySprite.setPosition(cameraX, bottomY - 70 + cameraY);
         enemySprite.frame.play(heading, 0);
         enemySprite.draw(g);
         drawText(g, getText(60), 0, bottomY - 10, (byte) 4, 4, 240);
      }
      if (!flags[18]) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 60);
         drawText(g, getText(161), 0, 25, (byte) 4, 3, 240);
      }
      if ((lastStateId % 6 == 0) && (flags[18])) {
         int prevPos = textPos;
         // Only one word is drawn every sixth frame. If textPos fails to advance on two such
         // frames, the text is finished; see deathTimer below.
         drawText(g, messageText, 273, 303);
         deathTimer += (prevPos == textPos ? 1 : 0);
      }
      lastStateId += 1;
      if ((keyState & 0x20) != 0) {
         gameMode = saveBuffer[8];
         if (cooldown2 >= 0) {
            savedTarget = GameData.stageIds[cooldown2];
            return;
         }
         flags[11] = true;
         return;
      }
      // Starts the next page at the same origin showMessage uses (60, 273). The +1 steps over the
      // character that ended the previous page.
      if (((keyState & 0x1001) != 0) && (!flags[18])) {
         lastStateId = -1;
         lineX2 = 60;
         lineY = 273;
         textPos += 1;
         lineCount2 = (byte) (lineCount2 - 1);
         flags[18] = true;
      }
      if (handleBackKey()) {
         return;
      }
      // When the text has run out and no selection is pending, the message closes by itself and
      // gameMode returns to the mode saved in saveBuffer[8].
      if ((deathTimer >= 2) && (flags[18])) {
         gameMode = saveBuffer[8];
         if (cooldown2 < 0) {
            flags[11] = true;
         }
      }
   }

   public static final void showMessage(int id, short heading) {
      messageId = id;
      // A heading of 255 selects GameData.defaultHeading. The parameter hides the field, hence the
      // qualified name.
      GameCanvas.heading = ((heading == 255) ? GameData.defaultHeading : heading);
      if (gameMode != 6) {
         // saveBuffer[8] keeps the mode to return to. It is not overwritten while already in mode
         // 6, so opening one message over another still returns to the mode before the first.
         saveBuffer[8] = gameMode;
      }
      gameMode = 6;
      textPos = 0;
      lastStateId = 0;
      buttonDelay = 0;
      changeCounter = 0;
      // Wraps to 240 - 63 = 177 pixels, the width left after the 60-pixel start x.
      messageText = wrapText(graphics, getText(messageId), 30, (byte) 4, 240 - 63);
      message = "";
      lineX2 = 60;
      lineY = 273;
      lineStartX = lineX2;
      flags[18] = true;
   }

   private static final void updateSelection() {
      GameData.savedTime = elapsedMillis;
      // Requires cooldown2 >= 0, since it indexes entries and sticky. Setting it to -1 afterwards
      // consumes the selection once.
      GameData.selected = GameData.entries[cooldown2];
      GameData.hasTarget = false;
      if ((gameMode == 4) &&
            (flags[20])) {
         flags[19] = true;
      }
      if (GameData.sticky[cooldown2]) {
         paused = true;
      }
      cooldown2 = -1;
      flags[11] = true;
      // Clears queued on every slot of the array, not only the first activeCount2.
      for (int i = 0; i < GameData.sprites.length; i++) {
         Sprite sprite;
         if ((sprite = GameData.sprites[i]) != null)
            sprite.queued = false;
      }
   }

    /**
     * Plays the scripted sequence for trigger point cooldown2, or looks for a new trigger while
     * none is active (cooldown2 < 0). savedTarget is the current step, -1 before the first one.
     * animTimer drives the letterbox bars.
     */
    private static final void updateTargeting() {
        if (cooldown2 >= 0) {
            if (playerIndex == 1 && flags[19]) {
                flags[19] = false;
            }
            // Key bit 32 skips to the last step. lastTarget still holds the last step actually
            // played, so the lastTarget check below replays every op in its instant form.
            if ((keyState & 32) != 0 && savedTarget < GameData.stageIds[cooldown2]) {
                savedTarget = GameData.stageIds[cooldown2];
                resetInput();
            }
            // Opening phase: animTimer falls from 16 to 6, one per call, which narrows the bars
            // from 160 to 60 pixels each. Ops tagged 1111 in script[1] run once, on the first
            // call.
            if (savedTarget == -1 && animTimer > 6) {
                if (animTimer == 16) {
                    for (short s = 0; s < GameData.levelSprites[cooldown2].length; s = (short) (s + 1)) {
                        Sprite sprite;
                        if ((sprite = GameData.levelSprites[cooldown2][s]).script[1] == 1111) {
                            applyScriptOp(sprite, false);
                        }
                    }
                }
                animTimer--;
                return;
            }
            // Closing phase: animTimer climbs back to 16 before the end state is applied and
            // updateSelection runs.
            if (savedTarget == GameData.stageIds[cooldown2]) {
                if (animTimer < 16) {
                    animTimer++;
                    return;
                }
                // After a normal run lastTarget already equals savedTarget, so this only fires
                // after a skip.
                if (lastTarget != savedTarget) {
                    for (short s = 0; s < GameData.levelSprites[cooldown2].length; s = (short) (s + 1)) {
                        Sprite sprite;
                        applyScriptOp(sprite = GameData.levelSprites[cooldown2][s], true);
                    }
                }
                updateSelection();
                return;
            }
            // Each later call advances one step and runs the ops whose script[1] names that step.
            savedTarget++;
            lastTarget = savedTarget;
            for (short s = 0; s < GameData.levelSprites[cooldown2].length; s = (short) (s + 1)) {
                Sprite sprite;
                if ((sprite = GameData.levelSprites[cooldown2][s]).script[1] == savedTarget) {
                    applyScriptOp(sprite, false);
                }
            }

            return;
        }
        // Triggers only fire once elapsedMillis is positive. Each point fires at most once because
        // levelDone marks it.
        if (playerCount > 0 && elapsedMillis > 0L) {
            for (short s = 0; s < playerCount; s = (short) (s + 1)) {
                // Once cooldown2 is set, this test skips every remaining point, so only one
                // sequence starts per call. Comparing squared distance against 60 * 60 = 3600
                // avoids a square root.
                if (!GameData.levelDone[s] && cooldown2 < 0) {
                    for (short s1 = 0; s1 < activeCount; s1 = (short) (s1 + 1)) {
                        Sprite sprite;
                        // trigger when a sprite comes within 60 pixels of the point
                        if ((sprite = GameData.sprites[s1]) != null && (sprite.frame.x - GameData.levelX[s]) * (sprite.frame.x - GameData.levelX[s]) + (sprite.frame.y - GameData.levelY[s]) * (sprite.frame.y - GameData.levelY[s]) < 3600) {
                            cooldown2 = s;
                            savedTarget = -1;
                            animTimer = 16;
                            if (gameMode == 4) {
                                flags[19] = false;
                            }
                            GameData.levelDone[s] = true;
                            // The triggering sprite's slot, read back wherever a script names slot
                            // 255.
                            GameData.targetSlot = s1;
                            break;
                        }
                    }
                }
            }

            return;
        }
    }

    private static final void paintLetterbox(Graphics graphics) {
        if (cooldown2 >= 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 240, 320);
            // Bar height is 10 * animTimer, mirrored above 16. animTimer 6 gives 60-pixel bars, 16
            // gives 160 (together they fill the 320 rows), and 20 gives 120.
            int i = 10 * (animTimer > 16 ? 32 - animTimer : animTimer);
            graphics.fillRect(0, 0, 240, i);
            graphics.fillRect(0, 320 - i, 240, i);
            drawHud2(graphics);
            drawText(graphics, getText(60), 0, 310, (byte) 4, 4, 240);
            // The clip is left set, so everything drawn after this stays between the bars.
            graphics.setClip(0, i, 240, 320 - (i << 1));
            return;
        }
        // Outside a sequence, the bottom 45 rows are kept out of later drawing.
        graphics.setClip(0, 0, 240, 275);
    }

    private static final int resolveSlot(int i) {
        if (i == 255) {
            return GameData.targetSlot;
        }
        return i;
    }

    /**
     * Script fields as used here: [0] op, [1] step, [2] target slot (255 means the triggering
     * sprite), [3] second slot, [8]..[9] waypoint index range, [10] facing in the low 3 bits.
     * instant is true when a skipped sequence is jumped to its end state, so moving ops place the
     * sprite directly.
     */
    private static final void applyScriptOp(Sprite sprite, boolean instant) {
        switch (sprite.script[0]) {
            case 0: {
                Sprite target;
                if ((target = GameData.sprites[resolveSlot(sprite.script[2])]) != null) {
                    if (instant) {
                        target.frame.x = GameData.xPos[cooldown2][sprite.script[9]];
                        target.frame.y = GameData.yPos[cooldown2][sprite.script[9]];
                        // Type 0 sprites pick an animation bank by kind: 0, 24 or 48.
                        int i = target.type == 0 ? target.kind == 0 ? 0 : target.kind == 1 ? 24 : target.kind == 2 ? 48 : 0 : 0;
                        target.frame.play(0 + i, 0);
                        return;
                    }
                    target.queued = true;
                    // Example: waypoints 2..5 give count 4. The arrays are only reallocated when
                    // too short, so they may be longer than count.
                    target.count = (short) (sprite.script[9] - sprite.script[8] + 1);
                    if (target.frames == null || target.frames.length < sprite.script[9] - sprite.script[8] + 1) {
                        target.frames = new short[sprite.script[9] - sprite.script[8] + 1];
                        target.frameArgs = new short[sprite.script[9] - sprite.script[8] + 1];
                    }
                    for (short s = sprite.script[8]; s <= sprite.script[9]; s = (short) (s + 1)) {
                        target.frames[s - sprite.script[8]] = GameData.xPos[cooldown2][s];
                        target.frameArgs[s - sprite.script[8]] = GameData.yPos[cooldown2][s];
                    }
                    target.frameIndex = 0;
                    target.setFrame(target.frames[0], target.frameArgs[0]);
                }
                break;
            }
            case 1: {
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
                    first.setMode((byte) 2);
                }
                break;
            }
            case 2:
                // Both branches set flags 25 and 26 the same way; only the move is skipped when
                // instant. Value 83 also latches flags[25].
                if (!instant) {
                    showMessage(sprite.script[4], sprite.script[2]);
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
                setScrollTarget(GameData.xPos[cooldown2][sprite.script[9]], GameData.yPos[cooldown2][sprite.script[9]]);
                break;
            case 5: {
                Sprite target;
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
                    // Removed sprites are kept in deadSprites so that op 7 can restore them by id.
                    GameData.deadSprites[GameData.deadCount++] = target;
                    GameData.sprites[slot] = null;
                    dirtyFlag = 0;
                }
                break;
            }
            case 7:
                for (int i = 0; i < GameData.deadCount; i++) {
                    Sprite target;
                    // The restored sprite goes back into the slot equal to its id, which must
                    // match script[2].
                    if ((target = GameData.deadSprites[i]) != null && target.id == sprite.script[2]) {
                        target.queued = true;
                        GameData.sprites[sprite.script[2]] = target;
                        GameData.deadSprites[i] = null;
                        break;
                    }
                }
                break;
            case 8: {
                Sprite target;
                if ((target = GameData.sprites[resolveSlot(sprite.script[2])]) != null) {
                    target.frame.x = GameData.xPos[cooldown2][sprite.script[9]];
                    target.frame.y = GameData.yPos[cooldown2][sprite.script[9]];
                    int i = target.type == 0 ? target.kind == 0 ? 0 : target.kind == 1 ? 24 : target.kind == 2 ? 48 : 0 : 0;
                    target.facing = (byte) (sprite.script[10] & 7);
                    target.frame.play(i + target.facing, 0);
                    target.setMode((byte) 0);
                }
                break;
            }
            case 9:
                if (!instant) {
                    byte slot;
                    // find a free effect slot among 13..20
                    for (slot = 13; slot < 21 && actors[slot].slot >= 0; slot = (byte) (slot + 1)) {
                    }
                    if (slot < 21) {
                        // A slot of 255 marks the actor busy. animateSprites frees it (slot -1)
                        // when its animation ends.
                        actors[slot].slot = 255;
                        actors[slot].setPosition(GameData.xPos[cooldown2][sprite.script[9]], GameData.yPos[cooldown2][sprite.script[9]]);
                        actors[slot].frame.imageIndex = (short) TileMap.sequences[7][0][0];
                    }
                }
                break;
            case 10:
                // 255 here means no unit and is passed on as -1.
                selectUnit(sprite.script[2] == 255 ? (short) -1 : sprite.script[2]);
                handleSelection();
                break;
            default:
                break;
        }
    }

    private static final void initOrbiters() {
        if (GameData.sprites[playerIndex].kind != 3) {
            return;
        }
        effects = new Sprite[4];
        effectIds = new int[4];
        attackers = new int[4];
        for (int i = 0; i < 4; i++) {
            effects[i] = new Sprite(8, 0, 9, 0, (byte) 27, 0, 0);
        }
        // effectIds hold x offsets and attackers hold y offsets from the player; the loop below
        // makes them absolute. The large negative y values start them well above the player.
        effectIds[0] = -80;
        attackers[0] = -810;
        effectIds[1] = 30;
        attackers[1] = -1800;
        effectIds[2] = 0;
        attackers[2] = -3100;
        effectIds[3] = 58;
        attackers[3] = -4000;
        for (int i = 0; i < 4; i++) {
            effectIds[i] += GameData.sprites[playerIndex].frame.x;
            attackers[i] += GameData.sprites[playerIndex].frame.y;
        }
    }

    private static final void updateOrbiters() {
        for (int i = 0; i < 4; i++) {
            if (effects != null && effects[i] != null && GameData.sprites[playerIndex] != null) {
                effects[i].setPosition(effectIds[i], attackers[i]);
                // Each frame moves every orbiter 1 pixel down.
                attackers[i]++;
            }
        }
    }

    private static final void beginTransition() {
        musicPlaying = true;
        if (gameMode == 3) {
            images[33] = null;
        }
        // A type 7 sprite on any level but 0 hands control to handleInput instead of ending the
        // level.
        if (levelIndex != 0) {
            for (int i = 0; i < GameData.sprites.length; i++) {
                Sprite sprite;
                if ((sprite = GameData.sprites[i]) != null && sprite.type == 7) {
                    handleInput(sprite.kind);
                    return;
                }
            }
        }
        // Starts the 4-frame countdown in updateTransitions. aiState 2 is the ending that earns
        // the 500 bonus.
        backgroundIndex = 4;
        aiState = 2;
    }

    private static final boolean handleBackKey() {
        if ((keyState & 64) != 0) {
            updateGame();
            enterLevel(14, 0);
            stateDelay = 25;
            return true;
        }
        return false;
    }

    private static final boolean handleSelectKey() {
        if ((keyState & 256) != 0) {
            resetInput();
            enterLevel(10, 0);
            flags[22] = flags[21];
            setCursorVisible(false);
            flags[1] = true;
            flags[11] = true;
            stateDelay = 25;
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

    private static final void runFrame(Graphics graphics) {
        Sprite hero = GameData.sprites[playerIndex];
        // The local hero is the sprite at playerIndex; GameCanvas.hero is the static field.
        if ((keyState & 131072) != 0 && gameMode == 0 && hero.kind == 1 && hero.subtype != 12 && cooldown2 < 0) {
            if (hero.selected) {
                hero.selected = false;
            }
            flags[20] = !flags[20];
            if (flags[20]) {
                idleTicks = 0;
                hero.place(hero.frame.x, hero.frame.y);
            } else {
                flags[19] = false;
                // Places GameCanvas.hero 16 pixels ahead of the unit along its facing. For
                // example, facing 2 maps to (1, 0), which gives +16 on x.
                GameCanvas.hero.setPosition(hero.frame.x + (directions[hero.facing][0] << 4), hero.frame.y + (directions[hero.facing][1] << 4));
                setScrollTarget(GameCanvas.hero.frame.x, GameCanvas.hero.frame.y);
                flags[14] = true;
                GameCanvas.hero.frame.play(0, 0);
            }
            resetInput();
        }
        // Keys are ignored while the end countdown runs.
        if (backgroundIndex > 0) {
            resetInput();
        }
        if (gameMode == 0 || gameMode == 3 || gameMode == 4) {
            // Runs before the back and select keys so that a skip press is consumed first.
            updateTargeting();
        }
        if (handleBackKey()) {
            return;
        }
        if (handleSelectKey()) {
            return;
        }
        if (gameMode == 1) {
            actionUsed[1] = false;
            handleInput2();
            if (flags[21] && GameData.sprites[0] != null && GameData.sprites[0].state == 0) {
                GameData.sprites[0].state = 3;
                GameCanvas.hero.startAction((byte) 0, (byte) 5, (byte) 4);
                actionUsed[1] = true;
            }
            lastPhase = phase;
            phase = 0;
        }
        updateTransitions(graphics);
        // advanceLevel(true) sets phase2 to 4, so from then on the frame stops here.
        if (phase2 >= 4) {
            return;
        }
        for (int i = 0; i < activeCount2; i++) {
            if (GameData.sprites[i] != null) {
                if (!GameData.sprites[i].frozen) {
                    if (gameMode == 1) {
                        GameData.sprites[i].update();
                    } else {
                        GameData.sprites[i].tick();
                        if (gameMode == 5) {
                            return;
                        }
                    }
                } else {
                    GameData.sprites[i].move();
                }
                // A finished sprite is cleared unless it is the type 0 kind 3 sprite in mode 3
                // after flags[16] is set. Action 11 also leads into the cleanup.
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
                    noteUnitAction(GameData.sprites[i]);
                    if (gameMode == 3 && GameData.sprites[i].type == 13) {
                        GameData.sprites[i].recycle();
                    } else if (GameData.sprites[i].type == 2 && GameData.sprites[i].kind == 4 && GameData.sprites[i].life > 0) {
                        // Type 2 kind 4 with life left is frozen instead of removed; frozen
                        // sprites only move.
                        GameData.sprites[i].removed = false;
                        GameData.sprites[i].frozen = true;
                        GameData.sprites[i].spawnTime = System.currentTimeMillis();
                    } else if ((GameData.sprites[i].type != 0 || GameData.sprites[i].kind != 3 || gameMode != 3) && (GameData.sprites[i].type != 0 || GameData.sprites[i].action != 11 || GameData.sprites[i].removed)) {
                        // In mode 3 the type 0 kind 3 sprite stays in its slot, and so does an
                        // unfinished type 0 sprite with action 11.
                        GameData.sprites[i].dispose(false);
                        GameData.sprites[i] = null;
                        dirtyFlag = 0;
                    }
                }
            }
        }
        // Mode 4 ends with aiState 4 once dayTicks reaches 1440. That path skips scoring and
        // saving, and raising combo2 keeps flags[15] false later.
        if (gameMode == 4 && dayTicks >= 1440L && aiState != 2 && aiState != 4) {
            aiState = 4;
            backgroundIndex = 4;
            combo2 = (byte) (combo2 + 1);
        }
        if (gameMode == 0 || gameMode == 3 || gameMode == 4) {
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
            for (int i = 0; i < activeCount2; i++) {
                if (lanes[0] == i) {
                    lanes[0] = -1;
                }
            }
            for (int i = 1; i < 7; i++) {
                actionUsed[i] = false;
            }
            if (cooldown2 < 0 && Sprite.chargeTimer > 0) {
                Sprite.chargeTimer--;
            }
        }
        if (gameMode == 4) {
            actionUsed[2] = false;
        }
        if (gameMode == 0 || gameMode == 4) {
            if (cooldown2 < 0) {
                updateWorld();
            }
        } else if (gameMode == 1 && mode == 30 && backgroundIndex == 0) {
            aiState = 2;
            backgroundIndex = 4;
        }
        animateSprites();
        updateCamera();
        // Copied after updateCamera so drawing uses this frame's camera.
        GameData.scrollX = cameraX;
        GameData.scrollY = cameraY;
        if (gameMode == 0 || gameMode == 3) {
            updateOrbiters();
        }
        paintWorld(graphics, gameMode == 0);
        if (paused) {
            // Runs after painting, so the frame that set paused is still drawn.
            beginTransition();
            paused = false;
        }
    }

    private static final void animateSprites() {
        for (int i = 0; i < 25; i++) {
            if (actors[i] != null) {
                // Finished actors go back to free (slot -1) and restart at frame 0.
                if (actors[i].frame.isDone()) {
                    actors[i].frame.currentFrame = 0;
                    actors[i].slot = -1;
                }
                if (actors[i].slot >= 0) {
                    Sprite sprite;
                    if ((sprite = actors[i]).kind == 7) {
                        if (sprite.frame.currentFrame == 0) {
                            // The -120,-160 jump on frame 0 equals four of the +30,+40 steps taken
                            // on later frames.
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

    private static final void paintWorld(Graphics graphics, boolean live) {
        screen.drawLayer(graphics, true);
        drawSpritesOfType(graphics, (byte) 0);
        drawSortedSprites(graphics);
        if (gameMode == 3 && activeCount == 1 || gameMode == 1) {
            hero.target = -1;
            // Scans from the end of activeOrder so the last visible entry wins. hero.target stays
            // -1 if none is visible.
            for (int i = activeSlots - 1; i >= 0; i--) {
                if (GameData.sprites[activeOrder[i]].isVisible()) {
                    hero.target = activeOrder[i];
                    break;
                }
            }
        }
        // The second backdrop pass draws over the sprites drawn so far.
        screen.drawLayer(graphics, false);
        if (gameMode == 0 && (keyState & 131072) != 0) {
            drawPathToTarget();
        }
        drawSpritesOfType(graphics, (byte) 2);
        drawSprites(graphics, live);
        if (gameMode == 0) {
            for (int i = 0; i < GameData.activeTotal; i++) {
                if (GameData.sprites[GameData.activeIdx[i]] != null && (GameData.sprites[GameData.activeIdx[i]].frame.animation < 83 || GameData.sprites[GameData.activeIdx[i]].frame.animation > 88)) {
                    GameData.sprites[GameData.activeIdx[i]].draw(graphics);
                }
            }
        }
        if (directions2[levelIndex] == 1) {
            if (pathIndex < 5) {
                pathIndex++;
            } else {
                // Restarts at a random value from -400 to -799, then climbs by one per frame.
                pathIndex = -(400 + Math.abs(random.nextInt() % 400));
            }
            drawLines(graphics, false);
        } else if (directions2[levelIndex] == 2) {
            drawStars(graphics);
        }
        if (gameMode == 0 || gameMode == 3 || gameMode == 4) {
            paintLetterbox(graphics);
        }
        if (gameMode == 0 || gameMode == 4) {
            if (flags[19]) {
                drawPathToTarget();
            }
            if (cooldown2 < 0 && !flags[19]) {
                hero.drawSelected(graphics);
            }
            drawRotatingRing(graphics);
        } else if (gameMode == 1) {
            hero.drawSelected(graphics);
            drawMenuButtons(graphics);
        } else if (gameMode == 3) {
            hero.drawSelected(graphics);
        } else if (gameMode == 6 && cooldown2 >= 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 10 * animTimer);
        }
        drawControls(graphics);
    }

    private static final void advanceLevel(boolean finish) {
        musicPlaying = false;
        // aiState 4 skips scoring and the save entirely.
        if (aiState != 4) {
            // baseScores keeps the finished level's results: attrs in 0..4 and the total in 5.
            // attrs and checksum are then zeroed for the next level.
            baseScores[5] = checksum;
            for (int i = 0; i < 5; i++) {
                baseScores[i] = attrs[i];
            }
            checksum = 0;
            for (int i = 0; i < attrs.length; i++) {
                attrs[i] = 0;
            }
            if (saveBuffer[5] == 1) {
                levelIndex = (byte) (levelIndex + 1);
                // saveBuffer[7] holds one more than the highest level reached.
                if (levelIndex > saveBuffer[7] - 1) {
                    saveBuffer[7] = (byte) (levelIndex + 1);
                }
                // After the last level the index wraps to -1 and the mode returns to 0.
                if (levelIndex == 7) {
                    levelIndex = -1;
                    saveBuffer[7] = 7;
                    gameMode = 0;
                } else {
                    saveBuffer[8] = frameKinds[levelIndex];
                }
                if (levelIndex > saveBuffer[9] - 1) {
                    saveBuffer[9]++;
                }
                saveBuffer[3] = levelIndex;
            }
            if (saveBuffer[5] == 1) {
                combo = (short) (combo + baseScores[5]);
                // flags[15] is set only for an aiState 2 ending with combo2 zero on a level other
                // than 1; saveBuffer[10] counts those.
                if (aiState == 2 && combo2 == 0) {
                    if (levelIndex != 1) {
                        saveBuffer[10]++;
                    }
                    flags[15] = levelIndex != 1;
                } else {
                    flags[15] = false;
                }
            }
            // Saves only after the buffer is updated.
            syncRecordStore(true, false);
        }
        if (finish) {
            gameMode = 7;
            phase2 = 4;
            return;
        }
        onBack();
    }

    private static final void updateTransitions(Graphics graphics) {
        switch (aiState) {
            case 2:
            case 4:
            case 8:
                backgroundIndex = (short) (backgroundIndex - 1);
                // Runs on the single frame the counter reaches 0; after that the counter goes
                // negative and this is skipped.
                if (backgroundIndex == 0) {
                    if (aiState != 4) {
                        elapsedTime += System.currentTimeMillis() - startTime;
                        int i;
                        // time bonus for finishing within 600 seconds
                        if ((i = 600 - (int) (elapsedTime / 1000L)) > 0) {
                            // Time bonus example: 450 seconds elapsed gives 150. Nothing is added
                            // after 600 seconds.
                            checksum = (short) (checksum + i * 1);
                        }
                        if (gameMode != 5) {
                            for (int i1 = 0; i1 < activeCount; i1++) {
                                if (GameData.sprites[i1] != null) {
                                    // Each surviving sprite adds its score plus 100.
                                    checksum = (short) (checksum + (GameData.sprites[i1].score * 1 + 100));
                                }
                            }
                            if (aiState == 2) {
                                checksum = (short) (checksum + 500);
                            }
                        } else {
                            images[20] = null;
                        }
                    }
                    images[36] = null;
                    // Levels below 6 with saveBuffer[5] at 1 show the menu instead of advancing
                    // here.
                    if (levelIndex < 6 && saveBuffer[5] == 1) {
                        drawMenu(graphics, false);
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
	 * If image 40 is missing, flags[17] stays set while the level is unloaded so that unloadLevel
	 * first paints the screen into the back buffer.
	 */
	private static final void drawMenu(Graphics g, boolean skipSetup) {
		if (images[40] == null) {
			flags[17] = true;
			unloadLevel(true);
			releaseImages();
			flags[17] = false;
			sleepMillis(500);
			loadImage(40);
		}

		if (!skipSetup) {
			// For example, levelIndex 2 with aiState 4 gives 179 + 4 + 1 - 1 = 183. Values of 204
			// and above show no text.
			menuY = 179 + 2 * (int) levelIndex + (aiState != 4 ? 0 : 1)
					- (levelIndex == 0 ? 0 : 1);
		}
		textPos = 0;
		lastStateId = 0;
		lineCount2 = 0;

		flags[18] = true;
		if (menuY >= 204) {
			messageText = "";
		} else {
			messageText = wrapText(g, getText(menuY), 51, (byte) 4, 236);
		}
		message = "";
		lineX2 = 2;
		lineY = 240;
		lineStartX = lineX2;
		cameraY = 0;

		cameraX = 0;
		pauseTrack();
		if (!skipSetup) {
			advanceLevel(true);
			loadStartImages();
		}

	}

	/**
	 * Resets the step counter gold and records the chosen action in saveBuffer[8].
	 */
	public static final void handleInput(int key) {
		gold = 0;
		flags[11] = true;
		if (key != 2) {
			if (key != 4) {
				if (key == 0) {
					phase2 = 7;
					saveBuffer[8] = 1;
					return;
				}

				if (key == 1) {
					phase2 = 7;
					saveBuffer[8] = 2;
					flags[4] = true;
					return;
				}

				if (key == 6) {
					phase2 = 5;
					saveBuffer[8] = 4;
					return;
				}

				if (key == 3) {
					startGame();
				}
			} else {
				if (backgroundIndex == 0) {
					if (levelIndex == 0) {
						backgroundIndex = 4;
						aiState = 2;
					} else {
						phase2 = 5;
						saveBuffer[8] = 0;
					}
					return;
				}



			}

		} else {
			phase2 = 5;
			saveBuffer[8] = 3;
		}

	}

	private static final void updateAndDraw(Graphics g) {
		if (!handleBackKey() && !handleSelectKey()) {
			actionUsed[1] = false;
			handleInput2();
			// The round ends once mode reaches activeCount2 - 1, or when entity 0 is gone. Losing
			// entity 0 takes priority and counts towards combo2.
			if (GameData.sprites != null && (mode == activeCount2 - 1 || GameData.sprites[0] == null) && backgroundIndex == 0) {
				if (GameData.sprites[0] == null) {
					aiState = 4;
					++combo2;
				} else {
					aiState = 2;
				}

				backgroundIndex = 4;
			}
			updateTransitions(g);
			int i;
			// Activates at most one waiting entity per frame, because setting i ends the loop, and
			// at most three in total, tracked by phase.
			if (phase < 3 && GameData.sprites != null) {
				for(i = 1; i < activeCount2; ++i) {
					if (GameData.sprites[i] != null && availableSlots[GameData.sprites[i].slot]) {
						availableSlots[GameData.sprites[i].slot] = false;
						GameData.sprites[i].counter = 80;
						GameData.sprites[i].delay = 16;
						GameData.sprites[i].visible = true;
						++phase;
						i = activeCount2;
					}
				}
			}

			if (phase2 >= 4) {
				return;
			} else {
				if (GameData.sprites == null) {
					screen.drawLayer(g, true);
					screen.drawLayer(g, false);
				} else {
					for(i = 0; i < activeCount2; ++i) {
						if (GameData.sprites[i] != null) {
							boolean active = true;
							// During its delay only entity 0 keeps updating. The others wait.
							if (GameData.sprites[i].delay > 0) {
								--GameData.sprites[i].delay;
								if (i != 0) {
									active = false;
								}
							}

							if (active) {
								if (GameData.sprites[i].removed && GameData.sprites[i].delay == 0) {
									// Only types 2 and 5 hold a slot, so only they free it and
									// count towards mode.
									if (GameData.sprites[i].type == 2 || GameData.sprites[i].type == 5) {
										--phase;
										++mode;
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

					screen.drawLayer(g, true);

					for(i = 1; i < activeCount2; ++i) {
						if (GameData.sprites[i] != null && GameData.sprites[i].visible) {
							// Split the slot index into row and column
							cursorRow = 0;
							col = (byte)GameData.sprites[i].slot;

							// Splits the slot as row * 3 + column. For example, slot 7 gives row
							// 2, column 1.
							while(col >= 3) {
								col = (byte)(col - 3);
								++cursorRow;
							}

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

					screen.drawLayer(g, false);
					g.setClip(0, 0, 240, 275);
					hero.draw(g);
					drawControls(g);
				}
			}
		}
	}

	/**
	 * Masks one grid slot and clips drawing to it. Reads the static col and cursorRow, so the
	 * caller must set them for this slot first. A centred clip is 16 px wide around slotX[col],
	 * otherwise 32 px.
	 */
	private static final void clipToEntity(Graphics g, byte slotIndex,
			boolean isCentered) {
		int clipHeight = 0;
		int centerOffset = 0;
		g.setClip(0, 0, 240, 275);

		// The area is filled black before clipping so that the previous frame under the slot is
		// erased.
		g.setColor(0); // Black fill for masking non-visible area
		clipHeight = 32;

		// The slot at column 1, row 2 is 16 px taller, to match the extra offset getRowY gives
		// that slot.
		if (col == 1 && cursorRow == 2) {
			clipHeight = clipHeight + 16;
		}

		if (isCentered) {
			g.fillRect(columnX[col] - 8,
					getRowY((short) col, (short) cursorRow) - 32, 16,
					clipHeight);
			g.setClip(columnX[col] - 8,
					getRowY((short) col, (short) cursorRow) - 32, 16,
					clipHeight);
		} else {
			g.fillRect(columnX[col] - 16,
					getRowY((short) col, (short) cursorRow) - 32, 32,
					clipHeight);
			g.setClip(columnX[col] - 16,
					getRowY((short) col, (short) cursorRow) - 32, 32,
					clipHeight);
		}
	}

	/**
	 * Top edge for a slot. Column 1, row 2 sits 24 px lower than its row, e.g. rowY[2] = 200 gives
	 * 224.
	 */
	private static final short getRowY(short col, short row) {
		if (col == 1 && row == 2) {
			return (short) (columnY[row] + 16 + 8);
		}
		return columnY[row];
	}

	private static final void drawMenuButtons(Graphics g) {
		// The sprites are created on first use and kept afterwards.
		if (engine == null) {
			engine = new Sprite(10, 201, 15, 0, (byte) 42, 0, 0);
		}
		if (cursor == null) {
			cursor = new Sprite(10, 202, 16, 0, (byte) 43, 0, 0);
		}

		g.setClip(0, 0, 240, 320);
		engine.setPosition(cameraX, 0);
		engine.frame.play(0, 0);
		engine.draw(g);
		engine.setPosition(cameraX, 205);
		engine.frame.play(0, 1);
		engine.draw(g);
		g.setClip(0, 0, 240, 320);
		engine.setPosition(cameraX, 0);
		engine.frame.play(0, 2);
		engine.draw(g);
		engine.setPosition(cameraX, 205);
		engine.frame.play(0, 3);
		engine.draw(g);
		flags[23] = false;
		// flags[23] marks the camera being within 40 px of either map edge, where the edge piece
		// is drawn.
		if (cameraX < 40) {
			engine.setPosition(0, 0);
			engine.frame.play(1, 0);
			engine.draw(g);
			flags[23] = true;
		} else if (cameraX > GameData.maxCameraX - 40) {
			engine.setPosition(GameData.maxCameraX, 0);
			engine.frame.play(2, 0);
			engine.draw(g);
			flags[23] = true;
		}
		cursor.setPosition(cameraX + 60 + 120, 205);
		cursor.draw(g);
		cursor.frame.update();

	}


	/**
	 * Resets the colour to black afterwards, so later drawing does not inherit the fill colour.
	 */
	private static final void fillScreen(Graphics g, int color) {
		g.setColor(color);
		g.setClip(0, 0, 240, 320);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0, 0, 0);
	}

	/**
	 * Runs one loading step per call, with gold as the step counter. Steps 15 and 16 do nothing,
	 * and from 17 on, runInitStep takes over (gold 17 is step 0).
	 */
	private static final void runLoadStep(Graphics g) {
		switch (gold) {
		case 0:
			loadGmgResource();
			lastText = "AAAA";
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
			loadIndex();
			cursor2 = new TileMap(0);
			cursor2.load(27);
			cursor2.interval = 2;
			cursor2.enabled = true;
			break;
		case 4:
			bonusSprite = new Sprite(17, 0, 31, 0, (byte) 45, 0, 0);
			images[45] = null;
			releaseIndex();
			break;
		case 5:
			fontWidths = loadBinary("/fs");
			frameSteps2 = loadBinary("/fss");
			loadImage(25);
			break;
		case 6:
			fontData = loadBinary("/fb");
			break;
		case 7:
			// Glyph start offsets are running sums of the widths in fontData. For example, widths
			// 3, 5, 4 give offsets 0, 3, 8. fontData must already be loaded by step 5.
			cumulativeSizes = new short[fontWidths.length];

			int i;
			for (i = 1; i < fontWidths.length; ++i) {
				cumulativeSizes[i] = (short) (cumulativeSizes[i - 1] + fontWidths[i - 1]);
			}

			cumulativeSteps = new short[frameSteps2.length];

			for (i = 1; i < frameSteps2.length; ++i) {
				cumulativeSteps[i] = (short) (cumulativeSteps[i - 1] + frameSteps2[i - 1]);
			}

			break;
		case 8:
		case 9:
		case 10:
			// Steps 8 to 10 prepare tracks 0, 1 and 2.
			prepareMusic(gold - 8);
			break;
		case 11:
			// Same running sum as step 7. It needs bigFontData from step 6.
			cumulativeFonts = new short[fontData.length];

			for (int index = 1; index < fontData.length; ++index) {
				cumulativeFonts[index] = (short) (cumulativeFonts[index - 1] + fontData[index - 1]);
			}
			break;
		case 12:
			// Character codes with no glyph stay at -1. '0' to '9' map to 0 to 9, 'a' to 'z' to 10
			// to 35, and the extra characters follow from 36.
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
			if (saveBuffer[11] == 0) {
				resetHighScores();
			}
			break;
		case 15:
		case 16:
			break;
		default:
			runInitStep(gold - 17);
		}

		++gold;
	}

	/**
	 * Step 2 stores levelIndex and gameMode, and step 5 restores them. Step 3 loads the screen in
	 * between with levelIndex pointing at the first level whose flag is set. Step 4 only sleeps.
	 */
	private static final void runInitStep(int step) {
		switch (step) {
		case 0:
			commands = new byte[8];
			commands[0] = -3;
			commands[1] = 5;
			commands[2] = -3;
			commands[3] = 5;
			commands[4] = -3;
			commands[5] = 0;
			commands[6] = 3;
			commands[7] = 0;
			break;
		case 1:
			unloadLevel(true);
			screen = new GameData();
			break;
		case 2:
			difficulty2 = levelIndex;
			jumpMode = gameMode;
			levelIndex = 0;
			gameMode = 0;
			// Stops at the first true flag. If no flag is true, the index runs past the end of the
			// array.
			for (int i = 0; !GameData.levelFlags[i]; ++i) {
				++levelIndex;
			}
			break;
		case 3:
			screen.load();
			break;
		case 5:
			levelIndex = difficulty2;
			gameMode = jumpMode;
			GameData.ready = false;
			cameraY = 0;
			cameraX = 0;
			moveIndex = 1;
			jumpMode = 0;
			flags[24] = false;
		}

		sleepMillis(50);
	}

	/**
	 * Requests a collection before pausing. An interruption only ends the pause early.
	 */
	public static final void sleepMillis(int millis) {
		System.gc();

		try {
			Thread.sleep(millis);
		} catch (Exception ignored) {
		}

	}

	/**
	 * Fills the backdrop for the current screen, then draws a red bar filled gold/phase3 of the
	 * way. phase3 must be non-zero.
	 */
	private static final void drawProgressBar(Graphics g) {
		if (flags[6]) {
			renderScene(g);
		}

		int barY = 297;
		int barX = 4;

		g.setColor(0);
		if (stateDelay == 5 && pendingArg != 17) {
			if (saveBuffer[5] != 1 && (gameMode == 5 || jumpMode == 5)) {
				g.fillRect(18, 214, 204, 32);
				barY = 225;
				barX += 18;
			} else {
				g.fillRect(0, 237, 240, 84);
			}
		} else if (pendingArg == 18) {
			if (gameMode == 7 && stateDelay != 16) {
				g.fillRect(0, 237, 240, 83);
			} else if (stateDelay == 16) {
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
		// The clip is one pixel wider and taller than the outline because drawRect covers width+1
		// by height+1 pixels.
		g.setClip(barX, barY, 240 - (barX << 1) + 1, 11);
		g.drawRect(barX, barY, 240 - (barX << 1), 10);
		// With barX = 4 the bar is 232 px, so gold = 5 of phase3 = 10 fills 116 px.
		g.fillRect(barX, barY, (int) (gold * (240 - (barX << 1)) / phase3), 10);
		gold++;
	}


	/**
	 * Builds level sprites one step per call. Actor slots: 0-4, 5-8, 9-12, 13-20, 21 (mode 0
	 * only), 22-24. Step 6 falls into the empty step 5.
	 */
	private static final void initLevelSprites(int step) {
		switch (step) {
		case 0:
			backBuffer = new TileMap(0);
			backBuffer.load(26);
			backBuffer.interval = 20;
			hero = new Sprite(10, 127, 2, 3, (byte) 48, 100, 285);
			if (gameMode == 0 || gameMode == 4) {
				currentLayer = new Sprite(10, 200, 12, 0, (byte) 24, 0, 0);
			} else if (gameMode == 3) {
				currentLayer = new Sprite(10, 200, 24, 0, (byte) 9, 0, 0);
				currentLayer.variant = GameData.levelFlags[levelIndex] ? 2 : 0;
			}
			break;
		case 1:
			for (int i = 13; i < 21; ++i) {
				actors[i] = new Sprite(6, 1, 7, 0, (byte) 23, 0, 0);
			}
			break;
		case 2:
			for (int i = 9; i < 13; ++i) {
				actors[i] = new Sprite(6, 3, 7, 3, (byte) 23, 0, 0);
			}
			break;
		case 3:
			for (int i = 5; i < 9; ++i) {
				actors[i] = new Sprite(6, 2, 7, 1, (byte) 23, 0, 0);
			}
			for (int i = 0; i < 5; ++i) {
				actors[i] = new Sprite(6, 0, 7, 4, (byte) 23, 0, 0);
			}
			for (int i = 22; i < 25; ++i) {
				actors[i] = new Sprite(6, 8, 7, 7, (byte) 23, 0, 0);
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
				actors[21] = new Sprite(6, 7, 8, 0, (byte) 26, 0, 0);
			}
			
			enemySprite = new Sprite(11, 0, 13, 0, (byte) 39, 0, 0);
		case 5:
		}

	}

	private static final void releaseSprites2() {
		int i;
		for (i = 0; i < 25; ++i) {
			if (actors[i] != null) {
				actors[i].dispose(true);
				actors[i] = null;
			}
		}

		if (effects != null) {
			// Assumes effects has at least four non-null entries.
			for (i = 0; i < 4; ++i) {
				effects[i].dispose(true);
				effects[i] = null;
			}

			effects = null;
			effectIds = null;
			attackers = null;
		}

		if (hero != null) {
			hero.dispose(true);
			hero = null;
		}

		if (currentLayer != null) {
			currentLayer.dispose(true);
			currentLayer = null;
		}

		releaseBuffer();
		if (enemySprite != null) {
			enemySprite.dispose(true);
			enemySprite = null;
		}

	}

	private static final void loadLevelImages() {
		if (gameMode == 3) {
			loadImage(48);
			boolean always = true;
			// always is true, so the choice depends only on the level flag.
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
			// The aura size is cached from image 31, which must be loaded first.
			auraWidth = images[31].getWidth();
			auraHeight = images[31].getHeight();
		}
	}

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
	 * When flags[7] is set, the screen, sprites and index are kept, and only caches, tile maps and
	 * lines are released.
	 */
	private static final void unloadLevel(boolean skipSave) {
		if (flags[17] && screen != null) {
			GameData.bufferGraphics.setClip(0, 0, 240, 320);
			screen.paint(GameData.bufferGraphics, 0, 0);
			if (!flags[17]) {
				flags[24] = true;
			}
		}

		if (!skipSave && screen != null && hero != null && hero.frame != null) {
			syncRecordStore(true, false);
		}

		clearCaches();

		for (int i = 0; i < dataCount; ++i) {
			// These tile maps persist between levels. 26 and 27 back backBuffer and cursor2.
			if (i != 27 && i != 4 && i != 14 && i != 31 && i != 16
					&& i != 15 && i != 26) {
				TileMap.unload(i);
			}
		}

		if (screen != null) {
			screen.release();
			if (!flags[7]) {
				GameData.freeResources();
				images[screen.imageIndex] = null;
				screen = null;
			}
		}

		if (!flags[7]) {
			releaseSprites2();
			if (gameMode != 5) {
				releaseIndex();
			}

			cache = null;
			activeOrder = null;
		}

		releaseSprites();
		images[31] = null;
		releaseLines();
	}

	private static final void hideSplash() {
		images[2] = null;
		sleepMillis(300);
	}

	private static final void loadStartImages() {
		loadImage(2);
		loadImage(22);
		loadImage(21);
	}

	private static final void paintGame(Graphics g) {
		if (gameMode == 5 && flags[1]) {
			drawTitleScreen(g, frameDelay, frameLimit);
		} else if (!flags[24] && !flags[17]) {
			if (phase2 == 3
					&& (pendingArg == 5 || pendingArg == 6 || pendingArg == 18)) {
				if (images[37] == null) {
					loadImage(37);
				}

				g.drawImage(images[37], 0, 0, 20);
			} else if (pendingArg == 19 && phase2 == 3) {
				g.drawImage(images[44], 0, 0, 20);
			} else if (pendingArg == 17 && phase2 == 3) {
				g.setClip(0, 0, 240, 320);
				bonusSprite.setPosition(cameraX, cameraY);
				bonusSprite.frame.play(0, 0);
				bonusSprite.draw(g);
				bonusSprite.setPosition(cameraX, cameraY + TileMap.frameHeights[31][0]);
				bonusSprite.frame.play(1, 0);
				bonusSprite.draw(g);
				bonusSprite.setPosition(cameraX, cameraY);
				// Both tracks restart together whenever animCounter is 0, which happens again each
				// time track A wraps to frame 0.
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

				if (tileGrid == null) {
					initLines();
				}

				drawLines(g, true);
			} else {
				if (!flags[1]) {
					// commands holds four x steps followed by four y steps. An out-of-bounds step
					// is undone and the next direction is tried, wrapping back to index 0 after 3.
					cameraX += commands[moveIndex];
					cameraY += commands[moveIndex + 4];
					if (cameraX < 0 || cameraX > GameData.maxCameraX
							|| cameraY < 0 || cameraY > GameData.maxCameraY - 45) {
						cameraX -= commands[moveIndex];
						cameraY -= commands[moveIndex + 4];
						++moveIndex;
					}

					if (moveIndex == 4) {
						moveIndex = 0;
					}

					GameData.scrollX = cameraX;
					GameData.scrollY = cameraY;
				}

				screen.drawLayer(g, true);
				screen.drawLayer(g, false);
				if (!flags[1] && phase2 == 3) {
					drawStars(g);
				} else if (gameMode == 1) {
					drawMenuButtons(g);
				}

				// level can become -1 here, so it is checked before indexing directions2.
				short level = (short) levelIndex;
				if (pendingArg == 16 && stateDelay == 25) {
					--level;
				}

				if (flags[1] && (level == -1 || directions2[level] != 0)) {
					// Direction 1 draws lines and ends the frame. Direction 2 draws stars.
					if (level == -1 || directions2[level] == 1) {
						if (tileGrid != null) {
							drawLines(g, false);
						}

						return;
					}

					drawStars(g);
				}

			}
		} else {
			g.drawImage(GameData.backImage, -GameData.offsetX, -GameData.offsetY,
					20);
			if (gameMode == 1 && flags[7]) {
				drawMenuButtons(g);
			}

		}
	}

    private static final void renderScene(Graphics g) {
        fillScreen(g, 14277088);
        if (GameCanvas.pendingArg != 24 || GameCanvas.phase2 == 5 || GameCanvas.phase2 == 7) {
            paintGame(g);
        }

        if (GameCanvas.images[2] == null) {
            loadStartImages();
        }

        // In phase 3 with these bonus values the overlay is skipped, leaving only the game scene
        // and the background fill.
        if (GameCanvas.phase2 == 3 && (GameCanvas.pendingArg == 5 || GameCanvas.pendingArg == 6 || GameCanvas.pendingArg == 18 || GameCanvas.pendingArg == 19 || GameCanvas.pendingArg == 17)) {
            return;
        }

        g.setClip(0, 0, 240, 320);
        drawHatchedArea(g, 0, 0, 240, 320);
        GameCanvas.cursor2.x = GameCanvas.cameraX;
        GameCanvas.cursor2.y = GameCanvas.cameraY;
        GameCanvas.cursor2.play(0, 0);
        GameCanvas.cursor2.draw(g, 0);
        GameCanvas.cursor2.x = GameCanvas.cameraX;
        // Frame 1 is drawn below frame 0, offset by frameSizes[27][0]. This moves lanes, so the
        // position must be reset before the final draw.
        GameCanvas.cursor2.y += TileMap.frameHeights[27][0];
        GameCanvas.cursor2.play(0, 1);
        GameCanvas.cursor2.draw(g, 0);
        if (GameCanvas.flags[1] || GameCanvas.phase2 == 5 || GameCanvas.phase2 == 7) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 47);
            g.fillRect(0, 273, 240, 47);
            GameCanvas.cursor2.play(0, 2);
        } else if (GameCanvas.pendingArg != 24) {
            // blinking prompt, advanced every second frame
            GameCanvas.cursor2.play(3, GameCanvas.blinkTick++ >> 1);
            // frame = blinkTick >> 1, so each animation frame is shown for two calls. The counter
            // wraps at twice the sequence length; for example, 4 frames wrap at 8.
            if (GameCanvas.blinkTick == TileMap.sequences[27][3].length << 1) {
                GameCanvas.blinkTick = 0;
            }
        } else {
            GameCanvas.cursor2.play(0, 0);
        }

        // Restore the camera position that the second draw shifted.
        GameCanvas.cursor2.x = GameCanvas.cameraX;
        GameCanvas.cursor2.y = GameCanvas.cameraY;
        GameCanvas.cursor2.draw(g, 0);
    }

    private static final void updateState(Graphics g) {
        // Loading runs as a state machine on gold, one step per call. Most cases end by drawing
        // the progress bar below the switch.
        switch (GameCanvas.gold) {
            case 0:
                GameCanvas.musicPlaying = false;
                if (!GameCanvas.flags[24]) {
                    GameData.bufferGraphics.setClip(0, 0, 240, 320);
                    GameCanvas.screen.paint(GameData.bufferGraphics, 0, 0);
                    GameCanvas.flags[24] = true;
                }

                GameCanvas.releaseImages();
                // The game mode comes from saveBuffer[8].
                GameCanvas.gameMode = GameCanvas.saveBuffer[8];
                if (GameCanvas.flags[4] || GameCanvas.phase2 == 7) {
                    unloadLevel(true);
                    GameCanvas.flags[4] = false;
                } else if (GameCanvas.screen != null) {
                    releaseSprites2();
                    GameCanvas.screen.release();
                }

                sleepMillis(300);
                if (GameCanvas.gameMode == 3 || GameCanvas.gameMode == 0 || GameCanvas.gameMode == 4) {
                    loadStartImages();
                }
                GameCanvas.phase3 = 14;
                renderScene(g);
                break;
            case 1:
                if (!GameCanvas.flags[6]) {
                    hideSplash();
                }

                if (!GameCanvas.flags[7] || GameCanvas.phase2 == 7) {
                    if (!GameCanvas.flags[7] && GameCanvas.phase2 == 5) {
                        if (GameData.levelFlags[GameCanvas.levelIndex]) {
                            GameCanvas.images[3] = null;
                        } else {
                            GameCanvas.images[29] = null;
                        }
                    }

                    if (GameCanvas.dataBytes == null) {
                        loadLevelImages();
                    }

                    if (GameCanvas.hudSprite == null) {
                        GameCanvas.hudSprite = new Sprite(11, 0, 14, 0, (byte) 40, 0, 0);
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
                // Gold values 2 to 8 load resource groups 0 to 6, one group per call.
                initLevelSprites(GameCanvas.gold - 2);
                break;
            case 9:
                if (!GameCanvas.flags[7]) {
                    GameCanvas.screen = null;
                    GameCanvas.screen = new GameData();
                    GameCanvas.screen.init();
                }
                GameData.ready = false;
                break;
            case 10:
                if (GameCanvas.phase2 == 7) {
                    GameCanvas.screen.restore();
                    initMiniGame();
                    break;
                }
                GameCanvas.screen.build();
                break;
            case 11:
                if (GameCanvas.phase2 == 5) {
                    GameCanvas.screen.restore();
                }

                if (!GameCanvas.flags[7]) {
                    GameCanvas.frameCounter = 0;
                    GameCanvas.activeSlots = 0;
                    GameCanvas.cache = null;
                    GameCanvas.activeOrder = null;

                    // Count the kind-1 sprites first, because cache and activeOrder are sized to
                    // exactly that count before fillActiveList fills them.
                    for (int i = 0; i < GameCanvas.activeCount2; ++i) {
                        if (GameData.sprites[i] != null && GameData.sprites[i].frame.type == 1) {
                            ++GameCanvas.frameCounter;
                        }
                    }

                    GameCanvas.cache = new int[GameCanvas.frameCounter];
                    GameCanvas.activeOrder = new short[GameCanvas.frameCounter];
                    fillActiveList();
                }

                if (GameCanvas.phase2 == 5) {
                    resetLevel();
                    // A player whose state is not 0 keeps the current camera, except in game mode
                    // 4.
                    if (GameData.sprites[GameCanvas.playerIndex].state != 0 && GameCanvas.gameMode != 4) {
                        break;
                    }
                    GameCanvas.cameraX = GameCanvas.targetX;
                    GameCanvas.cameraY = GameCanvas.targetY;
                }
                break;
            case 12:
                if (!GameCanvas.flags[7] && GameCanvas.phase2 == 5) {
                    GameCanvas.screen.prepare();
                }
                break;
            default:
                break;
            case 14:
                GameCanvas.drawProgressBar(g);
                int i;
                if (GameCanvas.flags[7]) {
                    // With flags[7] set, the saved checksum and scores are restored into the live
                    // values. Otherwise the live values are copied out as the new saved state.
                    GameCanvas.checksum = GameCanvas.comboTimer;

                    for (i = 0; i < GameCanvas.attrs.length; ++i) {
                        GameCanvas.attrs[i] = GameCanvas.baseScores[i];
                    }
                } else {
                    GameCanvas.comboTimer = GameCanvas.checksum;

                    for (i = 0; i < GameCanvas.attrs.length; ++i) {
                        GameCanvas.baseScores[i] = GameCanvas.attrs[i];
                    }
                }

                GameCanvas.flags[7] = false;
                // gold is reset so the next load starts at step 0. phase2 = 2 below hands control
                // to gameplay.
                GameCanvas.gold = 0;
                GameCanvas.aiState = 0;
                GameCanvas.subSelection = 0;
                GameCanvas.selection = 0;

                for (i = 0; i < GameData.sprites.length; ++i) {
                    countUnitSelection(GameData.sprites[i]);
                }

                resetInput();
                if (GameCanvas.phase2 == 5) {
                    if (!GameCanvas.flags[7]) {
                        GameCanvas.releaseIndex();
                    }

                    initOrbiters();
                    if (GameCanvas.flags[5]) {
                        syncRecordStore(false, true);
                        GameCanvas.flags[5] = false;
                        GameCanvas.targetX = GameCanvas.cameraX;
                        GameCanvas.targetY = GameCanvas.cameraY;
                    }
                }

                GameCanvas.addMenuImages();
                sleepMillis(500);
                GameCanvas.flags[24] = false;
                GameCanvas.phase2 = 2;
                GameCanvas.elapsedMillis = 0L;
                GameCanvas.dayTicks = 0L;
                GameCanvas.pauseTrack();
                // The play clock starts only after all loading sleeps, so they are not counted.
                GameCanvas.startTime = System.currentTimeMillis();
                return;
        }

        GameCanvas.drawProgressBar(g);
    }

    private static final void runFrame2(Graphics g) {
        ++GameCanvas.frameCount;
        // Phases 2, 3 and 4 skip this refresh.
        if (GameCanvas.phase2 != 3 && GameCanvas.phase2 != 2 && GameCanvas.phase2 != 4) {
            resetInput();
        }

        switch (GameCanvas.phase2) {
            case 0:
            case 1: {
                // splash screens, each shown for two seconds
                int imageIndex;
                // imageIndex equals phase2 (0 or 1). Image 0 is loaded on first entry, and image 1
                // is loaded when phase 0 ends.
                if ((imageIndex = 0 + GameCanvas.phase2) == 0 && GameCanvas.images[0] == null) {
                    GameCanvas.elapsedA = System.currentTimeMillis();
                    GameCanvas.loadImage(imageIndex);
                    GameCanvas.elapsedB = 0L;
                }

                fillScreen(g, 16777215);
                drawSprite(g, (byte) imageIndex, 0, 0, GameCanvas.images[imageIndex].getWidth(), GameCanvas.images[imageIndex].getHeight(), 240 - GameCanvas.images[imageIndex].getWidth() >> 1, 320 - GameCanvas.images[imageIndex].getHeight() >> 1, 0, false);
                // Loading steps run behind the splash while gold is at most 22. The second splash
                // only ends once gold passes 22, so it lasts at least two seconds and until
                // loading has finished.
                if (GameCanvas.gold - 17 <= 5) {
                    GameCanvas.runLoadStep(g);
                }

                // elapsedB holds the time spent hidden (showNotify turns the hide timestamp into a
                // duration), so time off screen does not count toward the two seconds. Example:
                // hidden at 1000 ms and shown at 4000 ms gives elapsedB 3000.
                if (System.currentTimeMillis() - GameCanvas.elapsedA - GameCanvas.elapsedB >= 2000L) {
                    if (GameCanvas.phase2 == 0) {
                        try {
                            GameCanvas.images[1] = Image.createImage("/d.png");
                        } catch (Exception e) {
                        }

                        ++GameCanvas.phase2;
                    } else if (GameCanvas.phase2 == 1 && GameCanvas.gold > 22) {
                        GameCanvas.loadImage(imageIndex + 1);
                        if (imageIndex + 1 == 2) {
                            loadStartImages();
                        }

                        ++GameCanvas.phase2;
                        GameCanvas.buffer = loadBinary("/sin");
                        GameCanvas.images[0] = null;
                        GameCanvas.images[1] = null;
                        GameCanvas.phase2 = 3;
                        if (GameCanvas.flags[0]) {
                            enterLevel(0, 0);
                        } else {
                            enterLevel(1, 1);
                            // Menu labels 10/11 and 13/14 are picked by whether saveBuffer[0] and
                            // saveBuffer[1] are zero.
                            GameCanvas.spriteFrames[1][1] = GameCanvas.saveBuffer[0] == 0 ? 10 : 11;
                            GameCanvas.spriteFrames[1][2] = GameCanvas.saveBuffer[1] == 0 ? 13 : 14;
                        }
                    }

                    GameCanvas.elapsedA = System.currentTimeMillis();
                    GameCanvas.elapsedB = 0L;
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
                        drawTitleScreen(g, GameCanvas.frameDelay, GameCanvas.frameLimit);
                        drawSineWave(g, GameCanvas.frameDelay, GameCanvas.frameLimit, 0);
                        drawSineWave(g, GameCanvas.frameTotal, GameCanvas.frameIndex, 1);
                        g.setClip(0, 0, 240, 320);
                        updateTitle(g);
                        // pick a new second wave every 20 seconds
                        if (System.currentTimeMillis() - GameCanvas.lastFrameTime > 20000L) {
                            GameCanvas.lastFrameTime = System.currentTimeMillis();
                            // With a non-negative draw these give 20 to 43 for bonusLimit and 20
                            // to 39 for bonusTimer.
                            GameCanvas.frameTotal = Math.abs(GameCanvas.random2.nextInt()) % 24 + 20;
                            GameCanvas.frameIndex = Math.abs(GameCanvas.random2.nextInt()) % 20 + 20;
                        }

                        // Bit 256 is the '1' key (code 49) in keyCodeToMask.
                        if ((GameCanvas.keyState & 256) != 0) {
                            enterLevel(10, 0);
                            GameCanvas.flags[1] = true;
                            GameCanvas.flags[11] = true;
                            GameCanvas.stateDelay = 25;
                            showHelpText(3, true);
                        }
                        break;
                    case 6:
                        drawHud(g);
                        break;
                    default:
                        break;
                }

                if (GameCanvas.phase2 == 2) {
                    // This advances once per frame, not per millisecond, while play stays in phase
                    // 2.
                    ++GameCanvas.elapsedMillis;
                    return;
                }
                break;
            case 3:
                drawMenu(g, 85);
                if (GameCanvas.pendingArg == 4) {
                    drawNameEntry(g);
                    return;
                }

                if (GameCanvas.phase2 != 6 && (GameCanvas.pendingArg == 20 || GameCanvas.pendingArg == 18)) {
                    drawScoreScreen(g);
                    return;
                }
                break;
            case 4:
                drawMenu(g);
                break;
            case 5:
            case 7:
                updateState(g);
                return;
            case 6:
                runInitStep((int) GameCanvas.gold);
                GameCanvas.drawProgressBar(g);
                // Init steps repeat each frame until gold passes 5, and then the menu state saved
                // in restoreState and lastLevel is re-entered.
                if (GameCanvas.gold > 5) {
                    GameCanvas.phase2 = 3;
                    GameCanvas.flags[17] = false;
                    enterLevel(GameCanvas.restoreState, GameCanvas.lastLevel);
                    return;
                }
                break;
            default:
                break;
        }

    }

    // Returns the glyph width; draws it only when isClip is set
    private static final int drawChar(Graphics g, int c, int x, int y, byte palette, boolean isClip) {
        // Upper-case letters fold to lower case, so both share one glyph entry.
        if (c >= 65 && c <= 90) {
            c += 32;
        }

        int skipBytes = 0;
        byte glyph = GameCanvas.charIndex[c];
        byte width;
        if (palette == 4) {
            width = GameCanvas.fontWidths[glyph];
            if (!isClip) {
                return width;
            }

            // The clip is the glyph's width, and the strip image is shifted left by the glyph's
            // cumulative offset, so only that glyph shows. Anchor 20 is TOP | LEFT.
            g.setClip(x, y, width, 10);
            g.drawImage(GameCanvas.images[4], x - GameCanvas.cumulativeSizes[glyph], y, 20);
        } else if (palette == 25) {
            // Palette 25 has glyphs 0 to 9 plus one fallback at index 10 for anything higher.
            if (glyph > 9) {
                glyph = 10;
            }

            width = GameCanvas.frameSteps2[glyph];
            if (!isClip) {
                return width;
            }

            g.setClip(x, y, width, 7);
            g.drawImage(GameCanvas.images[25], x - GameCanvas.cumulativeSteps[glyph], y, 20);
        } else {
            width = GameCanvas.fontData[glyph];
            if (!isClip) {
                return width;
            }

            g.setClip(x, y, width, 14);
            g.drawImage(GameCanvas.images[5], x - GameCanvas.cumulativeFonts[glyph], y, 20);
        }

        // The full-screen clip is restored so later drawing is not limited to the glyph.
        g.setClip(0, 0, 240, 320);
        return width;
    }

    private static final int measureText(String str, byte palette) {
        int len = 0;

        for (int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            // These two steps leave letters in lower case, matching drawChar's folding, so
            // measured and drawn widths use the same glyphs.
            if (ch >= 'a' && ch <= 'z') {
                ch += (char) -32;
            }

            if (ch >= 'A' && ch <= 'Z') {
                ch += ' ';
            }

            // Control characters add no width. A space counts 3 px, the same as in drawText.
            if (ch >= ' ') {
                if (ch == ' ') {
                    len += 3;
                } else if (palette == 4) {
                    len += GameCanvas.fontWidths[GameCanvas.charIndex[ch]];
                } else if (palette == 25) {
                    // Index 36 is measured with the fallback width at index 10.
                    if (GameCanvas.charIndex[ch] != 36) {
                        len += GameCanvas.frameSteps2[GameCanvas.charIndex[ch]];
                    } else {
                        len += GameCanvas.frameSteps2[10];
                    }
                } else {
                    len += GameCanvas.fontData[GameCanvas.charIndex[ch]];
                }
            }
        }

        return len;
    }

    // Breaks text into lines of at most dim2 pixels; "\n\r" marks a page break
    private static final String wrapText(Graphics g, String text, int dim, byte palette, int dim2) {
        String result = "";
        int lineCount = 0;
        int textWidth = 0;
        // Lines per page: dim / 10, or dim / 14 for palette 5. For example, dim 140 gives 14
        // lines, or 10 with palette 5.
        int height = dim / 10;
        if (palette == 5) {
            height = dim / 14;
        }

        int end;
        for (int start = 0; start < text.length(); start = end - 1, start++) {
            end = start;
            char c = text.charAt(end);
            int lineWidth = 0;
            int wordStart = end;

            // The scanned word includes its trailing space, because the loop reads the character
            // before testing it. A space at start is scanned as a word of its own.
            for (; (c != ' ' || end == start) && end < text.length(); ++end) {
                c = text.charAt(end);
                if (c == ' ') {
                    lineWidth += 3;
                } else {
                    lineWidth += drawChar(g, c, 0, 0, palette, false);
                }
            }

            textWidth += lineWidth;
            // When the word overflows, a line (or page) break is added and end goes back to
            // wordStart, so the same word is scanned again at the start of the new line.
            if (textWidth >= dim2) {
                ++lineCount;
                if (lineCount >= height) {
                    result = result + "\n\r";
                    lineCount = 0;
                    // lineCount2 counts page breaks across calls and is not reset here.
                    ++GameCanvas.lineCount2;
                } else {
                    result = result + "\n";
                }

                textWidth = 0;
                end = wordStart;
            } else {
                result = result + text.substring(start, end);
            }
        }

        // The text always ends with a page break.
        result = result + "\n\r";
        return result;
    }

    public static final void drawText(Graphics g, String text, int x, int y, byte palette, int flags, int dim) {
        int textWidth = 0;
        // The palette also indexes images, so nothing is drawn until that font image is loaded.
        if (GameCanvas.images[palette] == null) {
            return;
        }

        // Flag bit 1 centres within dim and bit 8 right-aligns. The offset applies to the first
        // line only, because a newline resets it to 0.
        if ((flags & 1) != 0) {
            textWidth = dim - measureText(text, palette) >> 1;
        } else if ((flags & 8) != 0) {
            textWidth = dim - measureText(text, palette);
        }

        // Flag bit 32 raises palette-25 text by its 7 px glyph height.
        if ((flags & 32) != 0 && palette == 25) {
            y -= 7;
        }

        int lineHeight = 10;
        if (palette == 5) {
            lineHeight = 14;
        }

        for (int i = 0; i < text.length(); ++i) {
            char ch;
            // Only '\n' acts among control characters. '\r' from wrapText page breaks is skipped.
            if ((ch = text.charAt(i)) < ' ') {
                if (ch == '\n') {
                    y += lineHeight;
                    textWidth = 0;
                }
            } else if (ch == ' ') {
                textWidth += 3;
            } else {
                textWidth += drawChar(g, ch, x + textWidth, y, palette, true);
            }
        }
    }

    public final void keyPressed(int keyCode) {
        // Presses are dropped entirely while attackCount is positive.
        if (GameCanvas.attackCount > 0) {
            return;
        }

        // Only one key is tracked at a time. A new press first releases the key still recorded as
        // held, and then replaces keyState3 rather than adding to it.
        if (GameCanvas.lastDelay != -999) {
            keyReleased(GameCanvas.lastDelay);
        }

        GameCanvas.keyState3 = keyCodeToMask(keyCode);
        GameCanvas.lastDelay = keyCode;
    }

    public final void keyReleased(int keyCode) {
        // A release of a key that keyState3 does not hold is recorded in pointerHeld instead.
        // Unmapped codes give mask 0, so they change nothing.
        if ((GameCanvas.keyState3 & keyCodeToMask(keyCode)) != 0) {
            GameCanvas.keyState3 &= ~keyCodeToMask(keyCode);
        } else {
            GameCanvas.pointerHeld |= keyCodeToMask(keyCode);
        }

        // -999 is the sentinel for no key held. It must match the check in keyPressed.
        lastDelay = -999;
        resetInput();
        speed = 1;
    }

    // Maps device key codes and digit keys to bit flags
    private static final int keyCodeToMask(int c) {
        // Negative device codes and the small codes 1 to 7 map onto the same seven low bits (for
        // example -5 and 5 both give 1). '#' and '*' use high bits, and digits '0' to '9' use 128
        // shifted by the digit.
        switch (c) {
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
            case 35:
                return 262144;
            case 42:
                return 131072;
            case 48:
                return 128;
            case 49:
                return 256;
            case 50:
                return 512;
            case 51:
                return 1024;
            case 52:
                return 2048;
            case 53:
                return 4096;
            case 54:
                return 8192;
            case 55:
                return 16384;
            case 56:
                return 32768;
            case 57:
                return 65536;
            default:
                return 0;
        }
    }

    public final void paint(Graphics g) {
        // keyState gets only the bits that are set now and were clear last frame, which gives
        // edge-triggered presses. Example: last frame 0b0001, now 0b0011, keyState 0b0010.
        GameCanvas.keyState = ~GameCanvas.keyState2 & GameCanvas.keyState3;
        // Remember this frame's keys so the next paint can detect new presses.
        GameCanvas.keyState2 = GameCanvas.keyState3;
        GameCanvas.graphics = g;
        runFrame2(g);
    }

    public final void showScreen() {
        if (!GameCanvas.hidden) {
            Display.getDisplay(CMIDlet.instance).setCurrent(this);
        }

    }

    public final void markHidden() {
        GameCanvas.hidden = true;
    }

    public final void showNotify() {
        // The first show after startup only clears running. Later shows open state 24 unless play
        // is on a splash or summary screen or already in state 24.
        if (GameCanvas.running) {
            GameCanvas.running = false;
        } else if ((!GameCanvas.flags[1] && GameCanvas.phase2 != 0 && GameCanvas.phase2 != 1 && GameCanvas.phase2 != 4 || GameCanvas.phase2 == 5 || GameCanvas.phase2 == 7) && (GameCanvas.phase2 != 3 || GameCanvas.pendingArg != 24)) {
            enterLevel(24, 0);
        }

        GameCanvas.flags[11] = true;
        // This turns the hide timestamp into the hidden duration used by the splash timer.
        GameCanvas.elapsedB = System.currentTimeMillis() - GameCanvas.elapsedB;
        GameCanvas.flags[2] = true;
        GameCanvas.lastStateId = -1;
        GameCanvas.changeCounter = 0;
        if (GameCanvas.phase2 == 4) {
            drawMenu(GameCanvas.graphics, true);
        }

        // In game mode 5 a pending wave restart is re-armed with a fresh timer.
        if (GameCanvas.saveBuffer[8] == 5 && GameCanvas.inputMode == 2) {
            GameCanvas.lastFrameTime = System.currentTimeMillis();
            GameCanvas.inputMode = 1;
            GameCanvas.scratchValue = 0;
            GameCanvas.holdTime = 0;
        }

        GameCanvas.lastDelay = -999;
        sleepMillis(500);
        resetInput();
        GameCanvas.hidden = false;
    }

    public final void hideNotify() {
        GameCanvas.pauseTrack();
        resetInput();
        if (GameCanvas.phase2 == 2) {
            updateGame();
            enterLevel(14, 0);
        }

        // The interrupted state is saved unless the menu in state 24 is already showing.
        if (GameCanvas.phase2 != 3 || GameCanvas.pendingArg != 24) {
            GameCanvas.currentLevelIndex = GameCanvas.stateDelay;
            GameCanvas.menuIndex = GameCanvas.pendingArg;
            GameCanvas.nextState = GameCanvas.phase2;
        }

        // The timestamp is read back by showNotify to measure the hidden time.
        GameCanvas.elapsedB = System.currentTimeMillis();
        GameCanvas.flags[2] = true;
        GameCanvas.lastDelay = -999;
        GameCanvas.hidden = true;
    }

    private static final void clearCaches() {
        Sprite.frameCache = null;
        Sprite.imageCache = null;
        Sprite.dataCache = null;
    }

    private static final void releaseSprites() {
        // Each sprite is nulled after dispose, so a second call does nothing.
        if (GameCanvas.cursor != null) {
            GameCanvas.cursor.dispose(true);
            GameCanvas.cursor = null;
        }

        if (GameCanvas.engine != null) {
            GameCanvas.engine.dispose(true);
            GameCanvas.engine = null;
        }

    }

    // Sets up the sprites for game modes 1 and 2
    private static final void initMiniGame() {
        if (GameCanvas.gameMode == 1) {
            GameCanvas.flags[21] = false;
            GameCanvas.currentLayer = new Sprite(10, 200, 18, 0, (byte) 46, 0, 0);
            GameCanvas.engine = new Sprite(10, 201, 15, 0, (byte) 42, 0, 0);
            GameCanvas.cursor = new Sprite(10, 202, 16, 0, (byte) 43, 0, 0);
            GameCanvas.flags[23] = true;
            GameCanvas.hero.setPosition(GameData.maxCameraX + 240 >> 1, 137);
            GameCanvas.hero.frame.play(11, 0);
            // Mode 1 appends 30 sprites after the current ones. lastSeq ends equal to the new
            // activeCount2.
            short firstIndex = (short) GameCanvas.activeCount2;
            GameCanvas.activeCount2 += 30;
            GameCanvas.phase = 0;
            GameCanvas.lastPhase = 30;
            GameData.sprites[0] = new Sprite(0, 0, 0, 0, (byte) 6, 0, 275);
            GameCanvas.lastSeq = firstIndex;
            int[] rowY = new int[]{100, 147, 190};

            // even ones enter from the left, odd ones from the right
            for (int i = firstIndex; i < GameCanvas.activeCount2; ++i) {
                // Rows cycle 100, 147, 190 by i % 3. The start x is 15 px outside the left edge or
                // 15 px past worldWidth + 240.
                GameData.sprites[i] = new Sprite(2, 0, 3, 0, (byte) 7, (i & 1) == 0 ? -15 : GameData.maxCameraX + 240 + 15, rowY[i % 3]);
                GameData.sprites[i].delay = 0;
                ++GameCanvas.lastSeq;
            }
        }

        if (GameCanvas.gameMode == 2) {
            GameCanvas.columnX = new short[3];
            GameCanvas.columnX[0] = 48;
            GameCanvas.columnX[1] = 112;
            GameCanvas.columnX[2] = 176;
            GameCanvas.columnY = new short[3];
            GameCanvas.columnY[0] = 63;
            GameCanvas.columnY[1] = 143;
            GameCanvas.columnY[2] = 223;
            GameCanvas.currentLayer = new Sprite(10, 200, 18, 0, (byte) 46, 0, 0);
            GameCanvas.hero.setPosition(120, 137);
            GameCanvas.hero.frame.play(11, 0);
            GameData.sprites = null;
            // Mode 2 replaces the sprite array: index 0 plus 40 grid sprites, giving 41 in all.
            GameData.sprites = new Sprite[41];
            GameCanvas.activeCount2 = 41;
            GameCanvas.phase = 0;
            GameData.sprites[0] = new Sprite(0, 0, 0, 0, (byte) 6, 0, 275);
            GameData.sprites[0].visible = false;
            GameData.sprites[0].setPosition(GameCanvas.cameraX + 120, GameData.sprites[0].frame.y);
            GameCanvas.lastSeq = 1;
            int normalCount = 0;
            int specialCount = 0;

            // 30 normal sprites and 10 special ones, each in a random cell of a 3x3 grid
            int i;
            for (i = 1; i < GameCanvas.activeCount2; ++i) {
                int pick;
                // Exactly 30 normal and 10 special sprites come out of the 40 passes. Random picks
                // above 30 make a special one, and once either quota is full, pick is forced (30
                // or 31) to the other kind.
                if (specialCount != 10) {
                    if (normalCount != 30) {
                        pick = Math.abs(GameCanvas.random.nextInt()) % GameCanvas.activeCount2;
                    } else {
                        pick = 31;
                    }
                } else {
                    pick = 30;
                }

                // The cell is a 3x3 grid index. cell % 3 selects the column and cell / 3 the row;
                // for example, cell 7 is column 1, row 2.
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

                // The slot keeps the grid cell so it can be matched against availableSlots.
                GameData.sprites[i].slot = (short) cell;
                GameData.sprites[i].visible = false;
                GameData.sprites[i].life = 4;
                GameData.sprites[i].setFacing((byte) 0);
                ++GameCanvas.lastSeq;
                GameCanvas.hero.velocity = 0;
                GameCanvas.targetY = 0;
                GameCanvas.targetX = 0;
            }

            GameData.scrollX = 0;
            GameData.scrollY = 0;
            GameCanvas.cameraY = 0;
            GameCanvas.cameraX = 0;
            GameCanvas.phase = 0;
            GameCanvas.attrs[4] = 0;
            GameCanvas.availableSlots = new boolean[9];

            for (i = 0; i < 9; ++i) {
                GameCanvas.availableSlots[i] = true;
            }

            GameCanvas.createBackBuffer();
        }

        // These resets run for every game mode, including modes other than 1 and 2.
        GameCanvas.mode = 0;
        GameCanvas.backgroundIndex = 0;
        GameCanvas.flags[10] = GameCanvas.dirtyButtons[0] = true;
        GameCanvas.flags[20] = GameCanvas.flags[19] = GameCanvas.flags[13] = false;
    }

    private static final void clearActorFlags() {
        // This only covers the first activeCount slots, not activeCount2.
        for (int i = 0; i < GameCanvas.activeCount; ++i) {
            if (GameData.sprites[i] != null) {
                GameData.sprites[i].marked = false;
            }
        }
    }

    /**
     * Only the first activeCount slots are scanned, and empty ones are skipped. Returns -1 when no
     * entity has the id.
     */
    private static final int findEntityIndex(int id) {
        for (int j = 0; j < activeCount; j++)
            if (GameData.sprites[j] != null && GameData.sprites[j].id == id)
                return j;

        return -1;
    }

    private static final void resetLevel()
    {
        if (gameMode == 3)
            Sprite.startLimit = 15;
        flags[25] = levelIndex != 0;
        attackTimer = -1;
        createBackBuffer();
        // directions2 has seven entries, so levelIndex must stay within 0..6.
        if (directions2[levelIndex] == 1)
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
        // Both names refer to Sprite.counters, so the three stores clear its first three entries.
        byte sameCounters[] = Sprite.counters;
        Sprite.counters[2] = 0;
        sameCounters[1] = 0;
        counters[0] = 0;
        flags[20] = false;
        flags[19] = false;
        flags[13] = false;
        // This overrides the false stored just above, so flags[20] ends up true only in gameMode
        // 4.
        flags[20] = gameMode == 4;
        backgroundIndex = 0;
        // random.nextInt() % 400 lies in -399..399, so after abs and negation cellCount starts
        // between -799 and -400.
        pathIndex = -(400 + Math.abs(random.nextInt() % 400));
        flags[11] = true;
        flags[14] = true;
        cooldown2 = -1;
        hintTimer = -1;
        hudOffset = -1;
        paused = false;
    }

    public final void run()
    {
        dirty = false;
        long currentTimeMillis = 0L;
        // The loop runs until dirty is set, and the application is then destroyed from this
        // thread.
        while (!dirty)
        {
            Thread.yield();
            // While hidden, the loop keeps yielding without painting or counting down attackCount.
            if (hidden)
                continue;
            if (attackCount > 0)
                attackCount--;
            // The time is taken before painting, so paint time counts toward the frame. At
            // frameRate 1 the integer division gives 55 ms per frame, and a slower frame is not
            // waited on.
            currentTimeMillis = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            // wait out the rest of the frame (18 frames per second at frameRate 1)
            while ((System.currentTimeMillis() - currentTimeMillis) < (frameRate * 1000) / 18)
                Thread.yield();
        }

        CMIDlet.instance.destroyApp(true);
    }

    private static final void readFully(InputStream in, byte buffer[])
            throws IOException
    {
        // A single read may return fewer bytes than asked, so reading continues at the advanced
        // offset until the buffer is full.
        for (int i = 0; i < buffer.length; i += in.read(buffer, i, buffer.length - i));
    }

    public static final byte[] loadBinary(String path)
    {
        byte data[] = null;
        try
        {
            // path.getClass() is String.class, and the leading slash makes the path absolute from
            // the resource root.
            inputStream = path.getClass().getResourceAsStream(path);
            // 32-bit little-endian length header
            int length = (inputStream.read() & 0xff) + ((inputStream.read() & 0xff) << 8) + ((inputStream.read() & 0xff) + ((inputStream.read() & 0xff) << 8) << 16);
            // For this file, four bytes fewer than the header states are read. Header bytes 0x64 0
            // 0 0 give 100, so 96 bytes are read.
            if (path.equals("/texts.bin"))
                length -= 4;
            data = new byte[length];
            readFully(inputStream, data);
            inputStream.close();
            inputStream = null;
        }
        catch (Exception ex) { }
        return data;
    }

    public static final void drawSprite(Graphics g, byte imageIndex, int srcX, int srcY, int width, int height, int x, int y, int mirror, boolean fullScreen)
    {
        // Drawing is skipped when the cell lies wholly left of, right of or above the 240-pixel
        // screen. The bottom edge at 320 is ignored for fullScreen draws.
        if (x + width >= 0 && y + height >= 0 && x < 240 && (y < 320 || fullScreen))
        {
            // A missing image draws nothing and leaves the clip unchanged.
            if (images[imageIndex] == null)
                return;
            // The source x is mirrored about the image width. With image width 100, srcX 10 and
            // cell width 20, the cell is read from x 70.
            if (mirror != 0)
            {
                srcX = images[imageIndex].getWidth() - srcX;
                srcX -= width;
            }
            // clipRect narrows the clip to the cell, and the image is offset so only that cell
            // shows. Anchor 20 is TOP | LEFT.
            g.clipRect(x, y, width, height);
            g.drawImage(images[imageIndex], x - srcX, y - srcY, 20);
            // The clip must be reset here, because the next clipRect intersects with whatever clip
            // is left. The reset area depends on the screen: full screen in phase2 3, 5 or 7; the
            // band y 59..204 in gameMode 1; one 32-pixel row above getRowY in gameMode 2;
            // otherwise the 275-pixel play area above the 45-pixel panel.
            if (!fullScreen)
            {
                if (phase2 == 3 || phase2 == 5 || phase2 == 7)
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
                    if (col == 1 && cursorRow == 2)
                    {
                        g.setClip(0, 0, 240, 275);
                        return;
                    }
                    g.setClip(0, getRowY(col, cursorRow) - 32, 240, 32);
                    return;
                }
                g.setClip(0, 0, 240, 275);
                return;
            }
            g.setClip(0, 0, 240, 320);
        }
    }

    public static final void showMessage(int textId)
    {
        holdTime = 0;
        String text = getText(textId);
        if (text != null)
        {
            wrapText(text, 232);
            // This spreads the lines evenly over the 45-pixel panel, with each line taking 10
            // pixels. For two lines the gap is (45 - 20) / 3 = 8, so the lines sit at y 283 and
            // 301. From six lines on the gap turns negative and lines overlap.
            delayFrames = (45 - holdTime * 10) / (holdTime + 1);
            buttonDelay = 8;
            // Shift binds looser than addition, so this is (3 + extra lines) * 2. One line gives 6
            // blink steps, and three lines give (3 + 2) << 1 = 10. The count always starts even,
            // which is a visible step.
            changeCounter = 3 + (holdTime <= 1 ? 0 : holdTime - 1) << 1;
        } else
        {
            buttonDelay = 0;
            changeCounter = 0;
        }
    }

    private static final boolean drawTextBubble(Graphics g)
    {
        if (changeCounter > 0)
        {
            g.setClip(0, 275, 240, 45);
            g.setColor(0);
            g.fillRect(0, 275, 240, 45);
            drawHud2(g);
            // text is shown on even counts, so the message blinks
            if ((changeCounter & 1) == 0)
            {
                int lineY = 275 + delayFrames;
                for (int j = 0; j < holdTime; j++)
                {
                    drawText(g, lines[j], 0, lineY, (byte)4, 1, 240);
                    lineY += 10 + delayFrames;
                }

            }
            // A phase ends when the delay passes below zero. Text therefore stays up for 9 frames
            // (8 down to -1) and is blank for 5.
            if (--buttonDelay < 0)
            {
                changeCounter--;
                buttonDelay = (changeCounter & 1) == 0 ? 8 : 4;
            }
            // When the blinking ends, flags[11] makes the next frame redraw the whole panel.
            if (changeCounter <= 0)
                flags[11] = true;
            // While a message is active, drawControls draws nothing else on the panel.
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

    private static final void drawHud2(Graphics g)
    {
        // The layer sits 45 pixels above the bottom of the 320-pixel view and moves with the
        // camera.
        currentLayer.setPosition(cameraX, cameraY + 320 - 45);
        currentLayer.frame.play(currentLayer.resId != 12 ? 4 : 11, 0);
        currentLayer.frame.draw(g, 0);
    }

    private static final void drawControls(Graphics g)
    {
        if (gameMode == 0 || gameMode == 3 || gameMode == 4)
        {
            if (drawTextBubble(g))
                return;
            if (cooldown2 >= 0)
                return;
            Sprite entity = GameData.sprites[playerIndex];
            // Blocking, level 7 or a missing or dead player entity forces a full panel redraw
            // every frame.
            if (Sprite.blockTimer > 0 || Sprite.lockTimer > 0 || currentLevel == 7 || entity == null || entity.life <= 0)
            {
                flags[12] = true;
                flags[11] = true;
            }
            g.setClip(0, 275, 240, 45);
            if (flags[19])
                flags[11] = true;
            // flags[11] and flags[10] request a full panel redraw, while flags[9] requests only
            // the status. Each is cleared once drawn.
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
                drawBackdrop(g);
            if (gameMode == 3)
            {
                currentLayer.frame.animation = currentLayer.variant + 1;
                if (dirtyButtons[0])
                    Sprite.drawGauge(g, (byte)0, (short)89, (short)294, (short)91, (short)6);
                entity.update();
            } else
            if (gameMode == 0 || gameMode == 4 || flags[19])
            {
                currentLayer.frame.play(6 + entity.state, 0);
                if (gameMode != 4)
                {
                    // Only buttons marked in dirtyButtons are redrawn and then unmarked.
                    // markAllDirty marks all three.
                    for (byte button = 0; button < 3; button++)
                        if (dirtyButtons[button])
                        {
                            Sprite.drawButton(g, button);
                            dirtyButtons[button] = false;
                        }

                }
            }
            // The clip is widened again before the layer is drawn at the panel top, 45 pixels
            // above the screen bottom.
            g.setClip(0, 0, 240, 320);
            currentLayer.setPosition(cameraX, cameraY + 320 - 45);
            currentLayer.frame.draw(g, 0);
        } else
        if (gameMode == 1 || gameMode == 2)
        {
            if (flags[10])
            {
                currentLayer.frame.animation = gameMode != 2 ? 0 : 1;
                g.setClip(0, 275, 240, 45);
                g.setColor(0);
                g.fillRect(0, 275, 240, 45);
                // These modes place the panel at a fixed y of 275 rather than cameraY + 275.
                currentLayer.setPosition(cameraX, 275);
                currentLayer.frame.draw(g, currentLayer.frame.drawMode);
                flags[10] = false;
            }
            if (dirtyButtons[0])
            {
                Sprite.drawGauge(g, (byte)0, (short)11, (short)296, (short)98, (short)7);
                dirtyButtons[0] = false;
                currentLayer.frame.animation = 2;
                currentLayer.setPosition(cameraX, 275);
                currentLayer.frame.draw(g, currentLayer.frame.drawMode);
            }
            currentLayer.frame.animation = 3;
            currentLayer.setPosition(cameraX, 275);
            currentLayer.frame.draw(g, currentLayer.frame.drawMode);
            // x is half the part's image width plus its offset, and & 0xff reads the offset as
            // unsigned.
            drawText(g, (new StringBuffer()).append(attrs[0] - baseScores[0]).append("").toString(), (TileMap.imageWidths[18][TileMap.partFrames[18][2][0]] >> 1) + (TileMap.partX[18][2][0] & 0xff), 275 + TileMap.partY[18][2][0], (byte)4, 4, 20);
            if (gameMode == 2)
                drawText(g, (new StringBuffer()).append(attrs[4]).append("").toString(), (TileMap.imageWidths[18][TileMap.partFrames[18][2][1]] >> 1) + (TileMap.partX[18][2][1] & 0xff), 275 + TileMap.partY[18][2][1], (byte)4, 4, 20);
            if (GameData.sprites[0] != null && gameMode == 2 && GameData.sprites[0].flashTimer > 0)
                drawBackdrop(g);
        }
    }

    private static final void drawBackdrop(Graphics g)
    {
        g.setClip(0, 0, 240, 275);
        g.drawImage(spriteSheet, 0, 0, 20);
    }

    // keeps the hero within one screen of the player entity
    private static final void clampToMap()
    {
        int oldX = hero.frame.x;
        int oldY = hero.frame.y;
        short heroAnchorX = (short)(TileMap.frameOffsetsX[hero.resId][TileMap.sequences[hero.resId][hero.frame.animation][0]] & 0xff);
        short heroAnchorY = (short)(TileMap.frameOffsetsY[hero.resId][TileMap.sequences[hero.resId][hero.frame.animation][0]] & 0xff);
        short heroWidth = TileMap.frameWidths[hero.resId][TileMap.sequences[hero.resId][hero.frame.animation][0]];
        short heroHeight = TileMap.frameHeights[hero.resId][TileMap.sequences[hero.resId][hero.frame.animation][0]];
        short playerLeft = (short)(GameData.sprites[playerIndex].frame.x - (TileMap.frameOffsetsX[GameData.sprites[playerIndex].resId][TileMap.sequences[GameData.sprites[playerIndex].resId][GameData.sprites[playerIndex].frame.animation][0]] & 0xff));
        short playerTop = (short)(GameData.sprites[playerIndex].frame.y - (TileMap.frameOffsetsY[GameData.sprites[playerIndex].resId][TileMap.sequences[GameData.sprites[playerIndex].resId][GameData.sprites[playerIndex].frame.animation][0]] & 0xff));
        short playerRight = (short)(playerLeft + TileMap.frameWidths[GameData.sprites[playerIndex].resId][TileMap.sequences[GameData.sprites[playerIndex].resId][GameData.sprites[playerIndex].frame.animation][0]]);
        short playerBottom = (short)(playerTop + TileMap.frameHeights[GameData.sprites[playerIndex].resId][TileMap.sequences[GameData.sprites[playerIndex].resId][GameData.sprites[playerIndex].frame.animation][0]]);
        // If the combined extent of the two boxes exceeds 240, the hero is pulled back so it is
        // exactly 240. The vertical checks do the same with 275.
        if (playerRight - hero.frame.x + heroWidth - heroAnchorX > 240)
            hero.frame.x = (playerRight + heroWidth) - heroAnchorX - 240;
        else
        if (hero.frame.x - playerLeft + heroWidth - heroAnchorX > 240)
            hero.frame.x = (playerLeft - heroWidth) + heroAnchorX + 240;
        if (playerBottom - hero.frame.y + heroHeight - heroAnchorY > 275)
            hero.frame.y = (playerBottom + heroHeight) - heroAnchorY - 320 + 45;
        else
        if (hero.frame.y - playerTop + heroHeight - heroAnchorY > 275)
            hero.frame.y = (playerTop - heroHeight) + heroAnchorY + 320 - 45;
        // cameraMoved reports only that the hero was moved.
        if (oldX != hero.frame.x || oldY != hero.frame.y)
            cameraMoved = true;
    }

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
                // While cooldown2 is set, the camera holds still.
                if (cooldown2 >= 0)
                    return;
                // Half the difference is taken from the larger coordinate, so the result rounds
                // toward it. Entity x 15 and hero x 10 give 13.
                int heroX = hero.frame.x;
                int heroY = hero.frame.y;
                // centre between the entity and the hero
                x = heroX <= x ? x - (x - heroX >> 1) : heroX - (heroX - x >> 1);
                y = heroY <= entityY ? entityY - (entityY - heroY >> 1) : heroY - (heroY - entityY >> 1);
                if (entity.state == 1 && flags[19])
                {
                    x = hero.frame.x;
                    y = hero.frame.y;
                }
                // 120 and 137 are half of the 240 by 275 play area, so the point ends up centred.
                x -= 120;
                y -= 137;
                if (entity.state != 1 || !flags[20])
                    clampToMap();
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
                // The pan ends once the camera is within 20 pixels of the target on both axes.
                if (distY < 20 && distX < 20)
                {
                    flags[8] = false;
                    return;
                }
                // Bresenham line towards the target, at most 20 steps per frame
                int steps = 20;
                // Each frame resumes from the current camera position, while lastY, spawnCount and
                // clipY carry over between frames. Pan positions are not clamped to the map.
                x = cameraX;
                y = cameraY;
                if (tick > deltaY)
                {
                    for (; x != targetX && steps > 0; steps--)
                    {
                        if (lastY >= 0)
                        {
                            y += clipY;
                            lastY -= tick;
                        }
                        x += spawnCount;
                        lastY += deltaY;
                    }

                } else
                {
                    for (; y != targetY && steps > 0; steps--)
                    {
                        if (lastY >= 0)
                        {
                            x += spawnCount;
                            lastY -= deltaY;
                        }
                        y += clipY;
                        lastY += tick;
                    }

                }
            }
        } else
        if (gameMode == 1)
        {
            // Mode 1 follows the hero horizontally only, and cameraY becomes 0. Any other mode
            // leaves the camera unchanged.
            x = hero.frame.x;
            if ((x -= 120) < 0)
                x = 0;
            if (x > GameData.maxCameraX)
                x = GameData.maxCameraX;
        } else
            return;
        cameraX = x;
        cameraY = y;
    }

    private static final void raiseSpeed()
    {
        // speed grows by 4 up to 84, with the last step going from 80 to 84.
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
            // This returns true whenever the hero is on screen, pushed or not, and false
            // otherwise.
            if (hero.screenX >= 0 && hero.screenY >= 0 && hero.screenX <= 240 && hero.screenY <= 275)
            {
                int dx = relX - hero.screenX;
                int dy = relY - hero.screenY;
                // 3047 is a squared distance of about 55 pixels. Only a hero that close to the
                // player is pushed away.
                if ((dx * dx + dy * dy) < 3047)
                    if (vertical != 0)
                    {
                        if (hero.screenY < relY)
                            hero.screenY -= 8;
                        else
                            hero.screenY += 8;
                    } else
                    {
                        int frame;
                        if ((frame = GameData.sprites[playerIndex].frame.animation) != 6 && frame != 0)
                            attackStep = 11;
                        else
                            attackStep = 8;
                        if (hero.screenX < relX)
                            hero.screenX -= attackStep;
                        else
                            hero.screenX += attackStep;
                    }
                return true;
            }
            return false;
        }

        // Without push, the hero's screen position is clamped to 0..239 by 0..274.
        if (hero.screenX < 0)
            hero.screenX = 0;
        if (hero.screenY < 0)
            hero.screenY = 0;
        if (hero.screenX >= 240)
            hero.screenX = 239;
        if (hero.screenY >= 275)
            hero.screenY = 274;

        return true;
    }

    private static final int keyToDirection(int value)
    {
        // Only these exact values map to 1..7; every other value gives 0.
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
        Sprite sprite2 = hero.target < 0 ? null : GameData.sprites[hero.target];
        byte dir;
        // Only team-0 sprites with charges left can raise actionFlags[1]. The probe point lies 4
        // pixels along the direction toward the sprite from the target.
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

    private static final void aimAt(Sprite sprite)
    {
        cursorX = hero.frame.x - sprite.frame.x;
        counter = hero.frame.y - sprite.frame.y;

        // Aim is reduced to the dominant axis, with steps of 4 on x and 2 on y. A tie goes to y,
        // and a zero y difference yields -2.
        if (Math.abs(cursorX) > Math.abs(counter))
        {
            counter = 0;
            if (cursorX > 0)
                cursorX = 4;
            else
                cursorX = -4;
        }
        else
        {
            cursorX = 0;
            if (counter > 0)
                counter = 2;
            else
                counter = -2;
        }
        if (sprite.canReach(hero.center(true) - cursorX, hero.center(false) - counter))
            actionFlags[0] = true;
    }

    private static final void turnToward(Sprite sprite)
    {
        sprite.facing = Sprite.directionOf(hero.frame.x - sprite.frame.x, hero.frame.y - sprite.frame.y, false);
        sprite.setMode((byte) 0);
        Sprite.hitX = hero.frame.x;
        Sprite.hitY = hero.frame.y;
        setPointer(playerIndex, 0, 0, 0);
    }

    private static final void clearTarget()
    {
        Sprite sprite;
        if ((sprite = GameData.sprites[playerIndex]) != null)
        {
            sprite.target = -1;
            sprite.idle = false;
            // For type 12 the hero position snaps to the sprite.
            if (GameData.sprites[playerIndex].subtype == 12)
            {
                sprite.setMode((byte) 0);
                hero.frame.x = sprite.frame.x;
                hero.frame.y = sprite.frame.y;
            }
        }
    }

    /**
     * Steps circularly through the path slots (pathX for player 0, pathY otherwise), skipping the
     * starting slot and zero entries, and gives up after 4 tries.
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
        // empty first slot, the hero moves 16 pixels ahead of the sprite's facing and the camera
        // scrolls there.
        if (i2 >= 4)
        {
            Sprite.nextIndex[playerIndex] = 0;
            if (playerIndex == 1 && flags[20] && Sprite.pathY[Sprite.nextIndex[playerIndex]] == 0)
            {
                flags[19] = false;
                flags[20] = false;
                hero.setPosition(GameData.sprites[playerIndex].frame.x + (directions[GameData.sprites[playerIndex].facing][0] << 4),
                            GameData.sprites[playerIndex].frame.y + (directions[GameData.sprites[playerIndex].facing][1] << 4));
                setScrollTarget(hero.frame.x, hero.frame.y);
                hero.frame.play(0, 0);
                flags[14] = true;
            }
        }
        flags[10] = true;
    }

    /**
     * A positive fx gives the focus point directly. Otherwise fy is ignored and the sprite's own
     * position is used.
     */
    public static final void setPointer(int index, int x, int fx, int fy)
    {
        lanes[0] = index;
        lanes[1] = x;
        if (fx > 0)
        {
            lanes[2] = fx;
            lanes[3] = fy;
            return;
        }
        lanes[2] = GameData.sprites[index].frame.x;
        lanes[3] = GameData.sprites[index].frame.y;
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
        deltaY = Math.abs(targetY - cameraY);
        tick = Math.abs(targetX - cameraX);
        // clipY and spawnCount hold the step sign, -1 or +1, on y and x.
        if (cameraY > targetY)
            clipY = -1;
        else
            clipY = 1;
        if (cameraX > targetX)
            spawnCount = -1;
        else
            spawnCount = 1;
        // Already at the target, so no scroll is started and flags[8] is cleared.
        if (tick == 0 && deltaY == 0)
        {
            flags[8] = false;
            return;
        }
        deltaY <<= 1;
        tick <<= 1;
        if (tick > deltaY)
            lastY = deltaY - (tick >> 1);
        else
            lastY = tick - (deltaY >> 1);
        flags[8] = true;
    }

    // ---- binary readers ----

    public static final short readUnsignedByte(byte abyte0[])
    {
        return (short)(abyte0[readPos++] & 0xff);
    }

    /**
     * Little-endian, and the cast sign-extends. The bytes FF 80 read as -32513, not 65280.
     */
    public static final short readShort(byte abyte0[])
    {
        int i = (abyte0[readPos] & 0xff) + ((abyte0[readPos + 1] & 0xff) << 8);
        readPos += 2;
        return (short)i;
    }

    public static final int readInt(byte abyte0[])
    {
        int i = abyte0[readPos] & 0xff | (abyte0[readPos + 1] & 0xff) << 8
                | (abyte0[readPos + 2] & 0xff) << 16 | (abyte0[readPos + 3] & 0xff) << 24;
        readPos += 4;
        return i;
    }

    // ---- state sync ----

    /**
     * Only the low 32 bits are stored, as two little-endian shorts, and readInt reads them back.
     * For example, 0x12345678 is stored as the bytes 78 56 34 12.
     */
    private static final void writeLong(long l)
    {
        writeShort((int)(l & 0xffffL));
        writeShort((int)(l >> 16 & 0xffffL));
    }

    private static final void writeShort(int i)
    {
        saveBuffer[readPos++] = (byte)(i & 0xff);
        saveBuffer[readPos++] = (byte)(i >> 8 & 0xff);
    }

    private static final void writeBytes(byte abyte0[])
    {
        // The length prefix is one byte, which readString reads back before the string bytes.
        saveBuffer[readPos++] = (byte)abyte0.length;
        System.arraycopy(abyte0, 0, saveBuffer, readPos, abyte0.length);
        readPos += abyte0.length;
    }

    private static final String readString()
    {
        // String bytes are decoded with the platform default encoding, matching getBytes on the
        // save side.
        String s = new String(saveBuffer, readPos + 1, saveBuffer[readPos]);
        readPos += saveBuffer[readPos] + 1;
        return s;
    }

    /**
     * With flag set this saves, otherwise it loads; the store holds one 1001-byte record that is
     * overwritten if present and added otherwise. Bytes 0-12 are header fields, so the name table
     * starts at offset 13, and saveBuffer[11] gives how many name entries follow.
     */
    private static final void syncRecordStore(boolean flag, boolean flag1)
    {
        readPos = 13;
        RecordStore recordstore = null;

        try
        {
            // Any failure while reading or writing is printed and dropped. The store is still
            // closed below.
            recordstore = RecordStore.openRecordStore("DF", true);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            if (flag)
            {
                writeBytes(lastText.getBytes());
                writeShort(combo);
                for (int i = 0; i < saveBuffer[11]; i++)
                {
                    writeBytes(scoreNames[i].getBytes());
                    writeLong(scoreValues[i]);
                    saveBuffer[readPos++] = scoreLevels[i];
                }

                // A value of 100 in saveBuffer[12] skips the game-state block in both directions.
                if (flag1 && saveBuffer[12] != 100)
                    writeState(flag);
                if (recordenumeration.hasNextElement())
                    recordstore.setRecord(recordenumeration.nextRecordId(), saveBuffer, 0, 1001);
                else
                    recordstore.addRecord(saveBuffer, 0, 1001);
            }
            else if (recordenumeration.hasNextElement())
            {
                recordstore.getRecord(recordenumeration.nextRecordId(), saveBuffer, 0);
                lastText = readString();
                combo = readShort(saveBuffer);
                for (int i = 0; i < saveBuffer[11]; i++)
                {
                    scoreNames[i] = readString();
                    scoreValues[i] = readInt(saveBuffer);
                    scoreLevels[i] = saveBuffer[readPos++];
                }

                if (flag1 && saveBuffer[12] != 100)
                    writeState(flag);
            }
            else
            {
                // no saved record yet
                flags[0] = true;
            }
            recordenumeration.destroy();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        try
        {
            if (recordstore != null)
                recordstore.closeRecordStore();
        }
        catch (Exception exception2)
        {
            return;
        }
    }

    // Writes the game state into saveBuffer when flag is set, otherwise restores it from there.
    private static final void writeState(boolean flag)
    {
        // A nonzero saveBuffer[8] skips the whole block, for both save and restore.
        if (saveBuffer[8] != 0)
            return;
        // The state block always starts at offset 151, so the header plus the name table must end
        // before it. Each name entry takes 1 + name length + 4 + 1 bytes.
        readPos = 151;
        if (flag)
        {
            saveBuffer[readPos++] = saveBuffer[10];
            saveBuffer[readPos++] = combo2;
            writeShort(combo);
            for (int i = 0; i < playerCount; i++)
                saveBuffer[readPos++] = (byte)(GameData.levelDone[i] ? 1 : 0);

            // The per-player flags take a fixed 20-byte slot whatever playerCount is, so
            // playerCount must not exceed 20.
            readPos += 20 - playerCount;
            for (int j = 0; j < GameData.sprites.length; j++)
            {
                // When an entry in extras is owned by slot j, that entry is saved in place of the
                // slot's own sprite.
                Sprite sprite = GameData.sprites[j];
                for (int k = 0; k < GameData.deadCount; k++)
                {
                    if (GameData.deadSprites[k] == null || GameData.deadSprites[k].id != j)
                        continue;
                    sprite = GameData.deadSprites[k];
                    break;
                }

                if (sprite != null && (sprite == null || sprite.life > 0
                        || sprite.ammo > 0))
                {
                    // Per slot, a 1 marks a saved sprite and 0 an empty or spent one. Then comes
                    // life, then x and y for kind 0, or one ammo byte for kind 2 subtype 4.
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

            for (int l = 0; l < attrs.length; l++)
                writeShort(attrs[l]);

            writeShort(cameraX);
            writeShort(cameraY);
            writeShort(hero.frame.x);
            writeShort(hero.frame.y);
            writeShort(checksum);
            saveBuffer[readPos++] = playerIndex;
            writeLong(elapsedTime);
            saveBuffer[readPos++] = (byte)(actionFlags[0] ? 1 : 0);
            saveBuffer[readPos++] = (byte)(actionFlags[2] ? 1 : 0);
            saveBuffer[readPos++] = (byte)(flags[20] ? 1 : 0);
            saveBuffer[readPos++] = (byte)(flags[19] ? 1 : 0);
            saveBuffer[readPos++] = (byte)(flags[5] ? 1 : 0);
            saveBuffer[readPos++] = (byte)hero.frame.animation;
            saveBuffer[readPos++] = (byte)hero.target;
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
        combo2 = saveBuffer[readPos++];
        combo = readShort(saveBuffer);
        for (int j1 = 0; j1 < playerCount; j1++)
            GameData.levelDone[j1] = saveBuffer[readPos++] == 1;

        readPos += 20 - playerCount;
        if (flags[26])
            flags[25] = true;
        // Every set flag runs updateTargeting, so cooldown2 and savedTarget end up holding the
        // last set index.
        for (int k1 = 0; k1 < GameData.levelDone.length; k1++)
        {
            if (GameData.levelDone[k1])
            {
                cooldown2 = (short)k1;
                savedTarget = GameData.stageIds[cooldown2];
                lastTarget = -2;
                animTimer = 16;
                updateTargeting();
            }
        }

        for (int l1 = 0; l1 < GameData.sprites.length; l1++)
        {
            Sprite sprite1 = GameData.sprites[l1];
            if (saveBuffer[readPos++] == 0)
            {
                if (GameData.sprites[l1] != null)
                {
                    releaseSprite(GameData.sprites[l1]);
                    GameData.sprites[l1] = null;
                }
                continue;
            }
            // A slot with no sprite of its own takes the extra it owns. This fails if no extra
            // matches.
            if (sprite1 == null)
            {
                for (int i2 = 0; i2 < GameData.deadSprites.length; i2++)
                {
                    if (GameData.deadSprites[i2] == null || GameData.deadSprites[i2].id != l1)
                        continue;
                    sprite1 = GameData.deadSprites[i2];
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

        for (int j2 = 0; j2 < attrs.length; j2++)
        {
            attrs[j2] = readShort(saveBuffer);
            baseScores[j2] = attrs[j2];
        }

        cameraX = readShort(saveBuffer);
        cameraY = readShort(saveBuffer);
        // The hero position is held in locals and assigned only after the sprite updates and
        // handleSelection, so the saved values are the ones that remain.
        short k2 = readShort(saveBuffer);
        short l2 = readShort(saveBuffer);
        checksum = readShort(saveBuffer);
        playerIndex = saveBuffer[readPos++];
        // Restored through 32 bits, as writeLong stored it.
        elapsedTime = readInt(saveBuffer);
        for (int i3 = 0; i3 < GameData.sprites.length; i3++)
        {
            if (GameData.sprites[i3] != null)
                GameData.sprites[i3].update();
        }

        handleSelection();
        hero.frame.x = k2;
        hero.frame.y = l2;
        actionFlags[0] = saveBuffer[readPos++] == 1;
        actionFlags[2] = saveBuffer[readPos++] == 1;
        flags[20] = saveBuffer[readPos++] == 1;
        flags[19] = saveBuffer[readPos++] == 1;
        flags[5] = saveBuffer[readPos++] == 1;
        hero.frame.animation = saveBuffer[readPos++];
        hero.target = saveBuffer[readPos++];
        // The target slot may have been cleared by the restore loop above.
        if (hero.target != -1 && GameData.sprites[hero.target] == null)
            hero.target = -1;
        musicPlaying = true;
        refreshLevel();
        musicPlaying = false;
        actionFlags[1] = saveBuffer[readPos++] == 1;
        Sprite.moveX = saveBuffer[readPos++];
        Sprite.moveY = saveBuffer[readPos++];
        Sprite.waitTime = saveBuffer[readPos++];
        // A waitTime of -10 means no pending turn to replay.
        if (Sprite.waitTime != -10)
            turnToward(GameData.sprites[playerIndex]);
        if (Sprite.moveX < 0 && actionFlags[0] && hero.target != -1 && GameData.sprites[hero.target].isReady())
            aimAt(GameData.sprites[playerIndex]);
        byte b1 = saveBuffer[readPos++];
        GameData.sprites[playerIndex].target = saveBuffer[readPos++];
        if (b1 == 12)
            GameData.sprites[playerIndex].idle = true;
        if (actionFlags[1] && !actionUsed[5] && b1 != 0)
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

    private static final void updateGame()
    {
        // Adds the time since startTime to the running total.
        elapsedTime += System.currentTimeMillis() - startTime;
        releaseMenuImages();
        releaseSprites();
        if (saveBuffer[5] == 1 && aiState == 1)
            spriteFrames[14][2] &= ~0x80;
        else
            spriteFrames[14][2] |= 0x80;
        if (phase2 == 2)
            flags[1] = true;
        flags[22] = flags[21];
        setCursorVisible(false);
        flags[6] = true;
    }

    // ---- data loading ----

    private static final void loadIndex()
    {
        // a.bin holds a count short followed by that many ints.
        dataBytes = loadBinary("/a.bin");
        readPos = 0;
        dataCount = readShort(dataBytes);
        colorValues = new int[dataCount];
        for (int i = 0; i < dataCount; i++)
            colorValues[i] = readInt(dataBytes);

    }

    private static final void releaseIndex()
    {
        dataBytes = null;
        colorValues = null;
    }

    /**
     * texts.bin starts with a string count and five section sizes, and saveBuffer[2] (0-4) picks
     * the section. For section 2, sizes 0 and 1 are summed, the other three size ints are skipped
     * (12 bytes), and then the summed bytes. An exception leaves the tables partly built.
     */
    private static final void loadStrings(boolean localized)
    {
        readPos = 0;
        try
        {
            byte[] dataBytes = loadBinary("/texts.bin");
            short totalCount = readShort(dataBytes);
            chunks = new byte[totalCount][];
            int k2 = 0;
            for (int i3 = 0; i3 < saveBuffer[2]; i3++)
                k2 += readInt(dataBytes);

            readPos += 4 * (5 - saveBuffer[2]) + k2;
            for (int i4 = 0; i4 < totalCount; i4++)
            {
                short length = readShort(dataBytes);
                chunks[i4] = new byte[length];
                System.arraycopy(dataBytes, readPos, chunks[i4], 0, length);
                readPos += length;
            }

            if (localized)
            {
                // For every section, the first four strings are read and strings 1-3 are kept, so
                // each section must begin with them.
                chunkTables = new byte[5][3][];
                for (int j4 = 0; j4 < 5; j4++)
                {
                    readPos = 2;
                    int skip = 0;
                    for (int k4 = 0; k4 < j4; k4++)
                        skip += readInt(dataBytes);

                    readPos += 4 * (5 - j4) + skip;
                    for (int l4 = 0; l4 <= 3; l4++)
                    {
                        short length = readShort(dataBytes);
                        if (l4 != 0)
                        {
                            chunkTables[j4][l4 - 1] = new byte[length];
                            System.arraycopy(dataBytes, readPos, chunkTables[j4][l4 - 1], 0, length);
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

    public static final String getText(int i)
    {
        return bytesToString(chunks[i]);
    }

    private static final String bytesToString(byte[] abyte0)
    {
        // Each byte maps to the char of the same 0-255 value.
        char[] ac = new char[abyte0.length];
        for (int i = 0; i < abyte0.length; i++)
            ac[i] = (char)(abyte0[i] & 0xff);

        return String.valueOf(ac);
    }

    private static final String getLocalizedText(int i)
    {
        getText(i);
        // Ids 1-3 come from the per-section copies only when bonus is 0; index must then be 1-5.
        return i <= 0 || i > 3 || pendingArg != 0 ? getText(i) : bytesToString(chunkTables[index - 1][i - 1]);
    }

    // ---- level setup ----

    /**
     * cooldown keeps the previous bonus. In curLevel, entries 1 to length-3 are selectable items,
     * a set bit 0x80 hides one, and the last two entries back the 0x20 and 0x40 keys.
     */
    private static final void enterLevel(int i, int j)
    {
        stateDelay = pendingArg;
        pendingArg = i;
        curLevel = spriteFrames[i];
        savedValue = 0;
        index = j;
        scratchValue = 0;
        holdTime = 0;
        phase2 = 3;
        if (saveBuffer[8] != 0 || saveBuffer[5] != 1 || cooldown2 >= 0)
            spriteFrames[14][4] |= 128;
        else
            spriteFrames[14][4] &= ~0x80;
        if (i == 2)
            requestTrack(0, true);
        else if (i == 17)
            requestTrack(3, true);
        else if (i == 18)
            requestTrack(2, true);
        if (saveBuffer[12] != 100)
            spriteFrames[2][4] &= ~0x80;
        if (saveBuffer[4] != 1 && saveBuffer[6] != 0 && saveBuffer[3] != -1)
            spriteFrames[2][2] &= -129;
        else
            spriteFrames[2][2] |= 128;
        // A nonzero first entry moves the starting selection one further.
        if (curLevel[0] != 0 && curLevel.length - 3 > 0)
            index++;
        for (int k = 1; k <= curLevel.length - 3; k++)
            if ((curLevel[k] & 0x80) == 0)
                savedValue++;

        // flags[3] marks a list longer than 11 items.
        flags[3] = savedValue > 11;
    }

    // ---- input handling ----

    private static final boolean handleInput()
    {
        if (savedValue > 0)
        {
            // The skip loops end only because itemCount > 0 guarantees at least one entry without
            // bit 0x80. Selection wraps at both ends.
            if ((keyState & 0x202) != 0)
            {
                do
                {
                    if (--index <= 0)
                        index = curLevel.length - 3;
                }
                while ((curLevel[index] & 0x80) != 0);
            }
            else if ((keyState & 0x8004) != 0)
                do
                {
                    if (++index > curLevel.length - 3)
                        index = 1;
                }
                while ((curLevel[index] & 0x80) != 0);
        }
        else if (holdTime > (flags[1] ? 14 : 16))
        {
            // Sixteen lines are visible, fourteen with flags[1], so scrolling stops at lineCount - 16
            // (or - 14).
            if (scratchValue < holdTime - (flags[1] ? 14 : 16) && (keyState & 0x8004) != 0)
            {
                scratchValue++;
                flags[2] = true;
            }
            else if (scratchValue > 0 && (keyState & 0x202) != 0)
            {
                scratchValue--;
                flags[2] = true;
            }
        }
        if ((keyState & 0x20) != 0)
            return handleCommand(spriteFrameTypes[pendingArg][curLevel.length - 2]);
        if ((keyState & 0x40) != 0)
            return handleCommand(spriteFrameTypes[pendingArg][curLevel.length - 1]);
        if ((keyState & 0x1001) != 0)
            return handleCommand(spriteFrameTypes[pendingArg][index]);
        else
            return false;
    }

    /**
     * Lines are 11 pixels apart; returns the y after the last drawn line.
     */
    private static final int drawVisibleLines(Graphics g, int i, int j)
    {
        for (int l = 0; l < j; l++)
        {
            if (scratchValue + l >= holdTime)
                break;
            drawText(g, lines[scratchValue + l], 8, i, (byte) 4, 4, 0xe0);
            i += 11;
        }

        return i;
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
        // The clip spans twice the down-arrow height above the bottom edge, which leaves room for
        // both arrows stacked. The up arrow is also positioned from images[21]'s height, so it
        // sits directly above the down arrow.
        g.setClip(0, 319 - (images[21].getHeight() << 1), 240, 320);
        if (showDown) {
            loadImage(21);
            // Anchor 33 is HCENTER|BOTTOM, so the arrow is centred on x=120 and rests on the
            // screen's bottom edge.
            g.drawImage(images[21], 120, 320, 33);
        }
        if (showUp) {
            loadImage(22);
            g.drawImage(images[22], 120, 319 - images[21].getHeight(), 33);
        }
    }

    /** Build the player name string from the character buffer. */
    private static final void buildName() {
        lastText = "";
        for (int i = 0; i < 4; i++) {
            lastText = lastText + charBuffer[i];
        }
    }

    /** Draw the name entry cursor and handle letter change input. */
    private static final void drawNameEntry(Graphics g) {
        // Each mask accepts either of two key bits for the same action. Letters stay within
        // 'A'..'Z' (65..90) and wrap at both ends.
        if ((keyState & 0x8004) != 0) {
            // Key pressed: decrement letter (wrap A->Z)
            if (charBuffer[charCount] > 65) {
                charBuffer[charCount]--;
            } else {
                charBuffer[charCount] = (char)90; // 'Z'
            }
            flags[2] = true;
        } else if ((keyState & 0x202) != 0) {
            // Key pressed: increment letter (wrap Z->A)
            if (charBuffer[charCount] < (char)90) {
                charBuffer[charCount]++;
            } else {
                charBuffer[charCount] = (char)65; // 'A'
            }
            flags[2] = true;
        }

        if ((keyState & 0x2010) != 0) {
            // Move cursor right
            if (charCount < 3) {
                charCount++;
            }
            flags[2] = true;
        } else if ((keyState & 0x808) != 0) {
            // Move cursor left
            if (charCount > 0) {
                charCount--;
            }
            flags[2] = true;
        }

        int xPos = 100;
        for (int i = 0; i < 4; i++) {
            drawText(g, String.valueOf(charBuffer[i]), xPos, 128, (byte)4, 0, 240);
            if (charCount == i) {
                // Draw red highlight rectangle around the current cursor position
                g.setColor(16711680);
                g.drawRect(xPos - 1, 127, 10, 12);
            }
            xPos += 10;
        }
        drawScrollArrows(g, true, true);
    }

    /** Word-wrap text into lines and appends them to the lines array. */
    private static final void wrapText(String text, int maxWidth) {
        int nextSpace = 0;
        int startIndex = 0;
        int width = 0;
        int lineStart = 0;

        for (; startIndex <= text.length() - 1; startIndex = nextSpace + 1) {
            nextSpace = text.indexOf(' ', startIndex);
            if (nextSpace == -1) {
                nextSpace = text.length();
            }
            if (width + measureText(text.substring(startIndex, nextSpace), (byte)4) > maxWidth) {
                lines[holdTime++] = text.substring(lineStart, startIndex);
                width = 0;
                lineStart = startIndex;
            }
            width += measureText(text.substring(startIndex, nextSpace == text.length() ? nextSpace
                    : nextSpace + 1), (byte)4);
        }
        // After the last word startIndex is text.length()+1, so this ends the final line at the
        // end of the text.
        lines[holdTime++] = text.substring(lineStart, startIndex - 1);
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

        // A section is only wrapped if a space follows it. Otherwise indexOf returns -1 and the
        // loop does not run.
        int segEnd = help.indexOf(' ', textOffset);
        scratchValue = 0;
        holdTime = 0;
        for (int lineIdx = textOffset; lineIdx < segEnd; lineIdx++) {
            int textId = 105 + (help.charAt(lineIdx) - 97);
            wrapText(getText(textId), 224);
        }

        if (redraw) {
            // Slot 1 (next page) is cleared and slot 2 is bound to command 19. spriteFrameTypes
            // values are command numbers, as the re-dispatch in case 12 shows.
            spriteFrames[10][1] = 0;
            spriteFrameTypes[10][1] = 0;
            spriteFrameTypes[10][0] = 0;
            spriteFrames[10][0 + 2] = 2;
            spriteFrameTypes[10][0 + 2] = 19;
        }
    }

	 /** Executes a menu command. */
	 private static final boolean handleCommand(int command) {
			// Only the low 7 bits select the command. Bit 7 (128) is used elsewhere to mark menu
			// entries.
			switch (command & 127) {
				case 1:
					// Strings are reloaded and the record store written only when the stored value
					// actually changes.
					if (saveBuffer[2] != index - 1) {
						saveBuffer[2] = (byte) (index - 1);
						loadStrings(false);
						syncRecordStore(true, false);
					}
					flags[2] = true;
					if (stateDelay == 8) {
						enterLevel(8, 1);
						if (gameMode == 5) {
							statusText = getText(191 + inputState);
						}
						stateDelay = flags[1] ? 14 : 2;
					} else {
						enterLevel(1, 1);
					}
					break;
				case 3:
					// With saveBuffer[5] at 0 the progress fields are reset and play starts at
					// level 0 through command 32. Case 26 with bonus 3 repeats this reset, so keep
					// both in step.
					if (saveBuffer[5] == 0) {
						saveBuffer[5] = 1;
						saveBuffer[3 + 3] = 1;
						combo = 0;
						saveBuffer[7 + 3] = 0;
						saveBuffer[4] = 0;
						saveBuffer[8] = 0;
						byte[] bArr = saveBuffer;
						byte b = 0;
						levelIndex = b;
						bArr[3] = b;
						syncRecordStore(true, false);
						handleCommand(32);
						stateDelay = 2;
						break;
					}
					enterLevel(3, 0);
					break;
				case 4:
					if (pendingArg == 19) {
						charCount = 0;
						for (int i = 0; i < 4; i++) {
							charBuffer[i] = 'A';
						}
						images[44] = null;
						sleepMillis(500);
						flags[24] = true;
						startScene(4, 0);
						break;
					}
					levelIndex = saveBuffer[3];
					if (saveBuffer[5] == 1 && saveBuffer[4] == 1) {
						// levelIndex 6 is the last entry of the 7-entry level tables.
						levelIndex = 6;
					}
					saveBuffer[5] = 1;
					enterLevel(6, 0);
					for (int i14 = 0; i14 < 3; i14++) {
						// Each level has three intro texts starting at 120+levelIndex*3; for
						// example, level 2 uses texts 126, 127 and 128.
						wrapText(getText((((levelIndex * 3) + i14) + 119) + 1), 224);
					}
					requestTrack(1, true);
					break;
				case 5:
					// Bit 7 is set on entries past saveBuffer[7] and cleared (&= -129) on the
					// rest. The last two entries are excluded from the loop.
					for (int i5 = 1; i5 <= spriteFrames[7].length - 3; i5++) {
						if (i5 > saveBuffer[7]) {
							spriteFrames[7][i5] |= 128;
						} else {
							spriteFrames[7][i5] &= -129;
						}
					}
					enterLevel(7, saveBuffer[7] - 1);
					break;
				case 6:
					// platformRequest runs on its own thread so a blocking request does not stall
					// this one. Failures are only logged.
					new Thread() {
						public final void run() {
							try {
								((MIDlet) CMIDlet.instance).platformRequest(gmgText);
								System.out.println(new StringBuffer().append("redirect successfuly to ").append(gmgText).toString());
							} catch (Exception e) {
								System.out.println(new StringBuffer().append("error redirect to").append(gmgText).toString());
							}
						}
					}.start();
					dirty = true;
					break;
				case 7:
					enterLevel(20, 0);
					scoreCount = 0;
					break;
				case 8:
					spriteFrames[8][1] = saveBuffer[0] == 0 ? 10 : 11;
					spriteFrames[8][2] = saveBuffer[1] == 0 ? 13 : 14;
					enterLevel(8, 0);
					break;
				case 9:
					enterLevel(9, 0);
					break;
				case 10:
					enterLevel(12, 0);
					for (int i12 = 0; i12 < 7; i12++) {
						if (i12 == 4) {
							// Entry 4 (text 102) gets the jad version appended. A null property is
							// appended as the text "null".
							wrapText(new StringBuffer().append(getText(98 + i12)).append(((MIDlet) CMIDlet.instance).getAppProperty("MIDlet-Version")).toString(), 224);
						} else {
							wrapText(getText(98 + i12), 224);
						}
					}
					break;
				case 11:
					enterLevel(13, 0);
					break;
				case 12:
					if (pendingArg == 1) {
						syncRecordStore(true, false);
						enterLevel(2, 1);
						break;
					}
					// Re-dispatches the command bound to the selected row of the current menu.
					return handleCommand(spriteFrameTypes[pendingArg][index]);
				case 13:
					enterLevel(21, 0);
					break;
				case 14:
					enterLevel(22, 0);
					break;
				case 15:
					buildName();
					if (combo != 0) {
						insertScore(lastText);
					}
					syncRecordStore(true, false);
					combo = 0;
					enterLevel(2, 1);
					break;
				case 16:
					gold = (short) 0;
					flags[7] = false;
					if (saveBuffer[8] == 0 || saveBuffer[8] == 3 || saveBuffer[8] == 4) {
						phase2 = 5;
					} else if (saveBuffer[8] == 1 || saveBuffer[8] == 2) {
						phase2 = 7;
					} else if (saveBuffer[8] == 5) {
						phase2 = 5;
						saveBuffer[8] = 0;
					}
					images[37] = null;
					flags[4] = true;
					flags[6] = false;
					elapsedTime = 0;
					combo2 = (byte) 0;
					break;
				case 17:
				case 19:
					// These levels are not returned to directly. Back goes to 14 or 2 depending on
					// flags[1].
					if (stateDelay == 0 || stateDelay == 10 || stateDelay == 11 || stateDelay == 6 || stateDelay == 5 || stateDelay == 17 || stateDelay == 18 || stateDelay == 19 || stateDelay == 3) {
						if (flags[1]) {
							stateDelay = 14;
						} else {
							stateDelay = 2;
						}
					}
					if (gameMode == 5 && stateDelay == 25) {
						showGarbledText();
					}
					if (pendingArg == 14 || stateDelay == 25) {
						handleCommand(28);
						return true;
					}
					// The second argument is 1 only for level 2, the same pattern used in cases 27
					// and 33.
					enterLevel(stateDelay, stateDelay == 2 ? 1 : 0);
					break;
				case 18:
					saveBuffer[5] = 0;
					// index is 1-based here, so it must be 1..7 to stay inside frameKinds.
					levelIndex = (byte) (index - 1);
					handleCommand(32);
					// The previous saveBuffer[8] is kept in difficulty. Cases 29 and 26 (bonus 16)
					// write it back.
					difficulty = saveBuffer[8];
					saveBuffer[8] = frameKinds[levelIndex];
					break;
				case 20:
					cursor3++;
					// cursor3 is clamped at maxLine; on the last page the next-page key (slot 1)
					// is removed.
					if (cursor3 >= maxLine) {
						cursor3 = maxLine;
						spriteFrames[10][1] = 0;
						spriteFrameTypes[10][1] = 0;
					}
					showHelpText(cursor3, false);
					spriteFrames[10][2] = 55;
					spriteFrameTypes[10][2] = 21;
					break;
				case 21:
					cursor3--;
					// On the first page slot 2 returns to command 19 instead of previous-page
					// (21). Slot 1 is next-page again on every page before the last.
					if (cursor3 == 0) {
						spriteFrames[10][2] = 2;
						spriteFrameTypes[10][2] = 19;
					}
					spriteFrames[10][1] = 54;
					spriteFrameTypes[10][1] = 20;
					showHelpText(cursor3, false);
					break;
				case 22:
					int b = 0;
					if (index == 2) {
						b = 1;
					}
					// Toggles saveBuffer[0], or saveBuffer[1] when index is 2, between 0 and 1.
					// The frame ids 10/11 and 13/14 match the ones case 8 shows.
					saveBuffer[b + 0] = (byte) (1 - saveBuffer[b + 0]);
					spriteFrames[pendingArg][1 + b] = saveBuffer[b + 0] == 0 ? 10 + (b * 3) : 11 + (b * 3);
					if (b != 1) {
						if (saveBuffer[0] != 0) {
							stopTrack();
							break;
						} else if (!flags[1]) {
							requestTrack(0, true);
							break;
						}
					} else if (saveBuffer[1] == 0) {
						// The device vibrates for 200 ms only when saveBuffer[1] has just become
						// 0.
						Display.getDisplay(CMIDlet.instance).vibrate(200);
						break;
					}
					break;
				case 23:
					spriteFrames[0][spriteFrames[0].length - 1] = 2;
					spriteFrameTypes[0][spriteFrames[0].length - 1] = 19;
					enterLevel(0, saveBuffer[2]);
					break;
				case 24:
					int i6;
					enterLevel(10, 0);
					String help = getText(119);
					// maxLine starts at -1 so that, with every section followed by a space, it
					// ends as the index of the last section.
					maxLine = -1;
					cursor3 = 0;
					for (i6 = 0; i6 < help.length(); i6++) {
						if (help.charAt(i6) == ' ') {
							maxLine++;
						}
					}
					showHelpText(0, true);
					spriteFrames[10][1] = 54;
					spriteFrameTypes[10][1] = 20;
					break;
				case 25:
					int i7;
					enterLevel(11, 0);
					for (i7 = 0; i7 < 29; i7++) {
						wrapText(getText(67 + i7), 224);
					}
					break;
				case 26:
					flags[17] = false;
					switch (pendingArg) {
						case 3:
							saveBuffer[5] = 1;
							saveBuffer[3 + 3] = 1;
							combo = 0;
							saveBuffer[7 + 3] = 0;
							saveBuffer[4] = 0;
							saveBuffer[8] = 0;
							byte[] bArr2 = saveBuffer;
							byte b2 = 0;
							levelIndex = b2;
							bArr2[3] = (byte) b2;
							syncRecordStore(true, false);
							handleCommand(32);
							stateDelay = 2;
							break;
						case 13:
							syncRecordStore(true, false);
							dirty = true;
							break;
						case 15:
							gold = 0;
							flags[7] = true;
							if (saveBuffer[8] != 0 && saveBuffer[8] != 3 && gameMode != 6 && gameMode != 4) {
								if (saveBuffer[8] == 1 || saveBuffer[8] == 2 || saveBuffer[8] == 5) {
									phase2 = 7;
								}
							} else {
								phase2 = 5;
							}
							flags[6] = false;
							if (saveBuffer[8] == 5) {
								startGame();
								phase2 = 2;
								return true;
							}
							elapsedTime = 0;
							break;
						case 16:
							if (saveBuffer[5] == 0) {
								saveBuffer[8] = difficulty;
							}
							if (stateDelay == 19) {
								images[44] = null;
							}
							flags[1] = false;
							flags[17] = false;
							releaseImages();
							sleepMillis(500);
							enterLevel(2, 1);
							if (stateDelay != 4) {
								unloadLevel(false);
								startScene(2, 1);
								for (int i8 = 0; i8 < attrs.length; i8++) {
									attrs[i8] = 0;
								}
							}
							break;
						case 21:
							// levelIndex is saved in saveBuffer[12]; case 26 with bonus 22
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
							phase2 = 5;
							levelIndex = saveBuffer[3 + 9];
							handleCommand(16);
							break;
						default:
							break;
					}
					break;
				case 27:
					if (flags[17]) {
						onBack();
						flags[17] = false;
						break;
					}
					enterLevel(stateDelay, stateDelay == 2 ? 1 : 0);
					break;
				case 28:
					// Resumes play and returns true. Callers return right after this.
					animCounter = 0;
					if (cooldown2 < 0) {
						flags[11] = true;
					}
					flags[10] = true;
					markAllDirty();
					phase2 = 2;
					setCursorVisible(flags[22]);

					if (gameMode == 5) {
						showGarbledText();
					}
					startTime = System.currentTimeMillis();
					flags[6] = false;
					hideSplash();
					addMenuImages();
					loadLevelImages();
					resetInput();
					if (gameMode == 6) {
						runFrame(graphics);
						showMessage(messageId, heading);
					}
					return true;
				case 29:
					gold = (short) 0;
					if (saveBuffer[3 + 2] == 1) {
						if (saveBuffer[3] == -1) {
							saveBuffer[4] = 1;
							saveBuffer[3 + 2] = 0;
							saveBuffer[6] = 0;
							byte[] bArr3 = saveBuffer;
							bArr3[10] = (byte) (bArr3[10] - 1);
							syncRecordStore(true, false);
							enterLevel(19, 0);
							unloadLevel(true);
							images[37] = null;
							loadImage(44);
							requestTrack(4, true);
							break;
						}
						handleCommand(32);
						stateDelay = 2;
						break;
					}
					saveBuffer[8] = difficulty;
					enterLevel(7, 0);
					break;
				case 30:
					if (pendingArg == 17) {
						gold = 0;
						images[45] = null;
						flags[24] = true;
						flags[7] = false;
						images[screen.imageIndex] = null;
						if (saveBuffer[8] == 0 || saveBuffer[8] == 3 || saveBuffer[8] == 4) {
							phase2 = 5;
						} else if (saveBuffer[8] == 1 || saveBuffer[8] == 2) {
							phase2 = 7;
						}
						flags[6] = false;
						elapsedTime = 0;
						break;
					}
					enterLevel(15, 0);
					break;
				case 31:
					if (pendingArg == 17) {
						flags[24] = true;
						startScene(2, 1);
						images[45] = null;
						return true;
					}
					enterLevel(16, 0);
					if (stateDelay == 4) {
						flags[1] = false;
					} else {
						flags[1] = true;
					}
					break;
				case 32:
					requestTrack(1, true);
					enterLevel(5, 0);
					sleepMillis(300);
					for (int i13 = 0; i13 < 3; i13++) {
						wrapText(getText((((levelIndex * 3) + i13) + 119) + 1), 224);
					}
					break;
				case 33:
					phase2 = nextState;
					switch (nextState) {
						case 3:
							switch (stateDelay) {
								case 1:
								case 2:
									enterLevel(stateDelay, 1);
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
									enterLevel(stateDelay, 0);
									break;
							}
							// This runs after the nested calls above, which may have changed
							// phase2 and cooldown.
							if (pendingArg != 14 && stateDelay != 14 && !flags[1]) {
								if ((currentTrack == 0 && phase2 == 3 && pendingArg == 2) || (currentTrack == 1 && phase2 == 3)) {
									requestTrack(currentTrack, true);
								}
							}
							stateDelay = currentLevelIndex;
							break;
						case 6:
							musicPlaying = true;
							// commandActive is true only for the duration of this enterLevel call.
							enterLevel(menuIndex, menuIndex == 2 ? 1 : 0);
							musicPlaying = false;
							phase2 = 6;
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
			// Only the resume paths return true.
			return false;
		}

    public static final void addMenuImages() {
		if (currentLayer != null) {
			loadImage(currentLayer.frame.imageId);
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

    public static final void releaseMenuImages() {
        if (currentLayer != null) {
            images[currentLayer.frame.imageId] = null;
        }
        images[7] = null;
        // This must mirror addMenuImages. In mode 3 both alternative image pairs are freed, since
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
    private static final void drawMenu(Graphics g, int yOffset) {
        if (handleInput() || phase2 == 6) {
            return;
        }
        renderScene(g);
        if (phase2 < 5) {
            int contentY = yOffset;
            int rowY = 0;
            if (curLevel[0] != 0) {
                // The low 7 bits of entry 0 give the title text id, and the title takes 33 px.
                String headerText = getText(curLevel[0] & 0x7f);
                if (pendingArg == 0) {
                    headerText = bytesToString(chunkTables[index - 1][2]);
                }
                drawText(g, headerText, 0, contentY, (byte)5, 1, 240);
                contentY += 33;
            } else if (pendingArg == 2 || pendingArg == 1) {
                contentY += 33;
            }

            int row = 1;
            // A hidden entry (bit 7) still uses a row number but pulls contentY up 18 px, so
            // visible rows close the gap. index therefore counts hidden rows too. At most 11 rows
            // are drawn, and the last two entries are the soft keys.
            for (int col = 1; col < curLevel.length - 2 && row <= 11; col++) {
                if ((curLevel[col] & 128) != 0) {
                    contentY -= 18;
                    row++;
                } else {
                    rowY = contentY + ((row - 1) * 18);
                    if (index == row) {
                        // For menus 19 and 3 the first entry is drawn as a heading without the
                        // cursor sprite.
                        if ((pendingArg == 19 || pendingArg == 3) && col == 1) {
                            drawText(g, getText(curLevel[col]), 5, contentY, (byte)5, 1, 240);
                        } else {
                            cursor2.x = 5 + cameraX;
                            cursor2.y = rowY - 3 + cameraY;
                            cursor2.play(pendingArg == 17 ? 2 : 1, 0);
                            cursor2.draw(g, 0);
                            drawText(g, getText(curLevel[col]), 10, rowY, (byte)5, 4, 240);
                        }
                    } else {
                        drawText(g, getText(curLevel[col]), 10, rowY, (byte)4, 4, 240);
                    }
                    row++;
                }
            }

            drawVisibleLines(g, contentY, flags[1] ? 14 : 16);
            boolean showUpArrow = scratchValue > 0;
            boolean showDownArrow = scratchValue + (flags[1] ? 14 : 16) < holdTime;
            drawScrollArrows(g, showUpArrow, showDownArrow);

            int leftIndex = curLevel.length - 2;
            if (curLevel[leftIndex] != 0) {
                drawText(g, getLocalizedText(curLevel[leftIndex]), 0, 310, (byte)4, 4, 240);
            }
            if (curLevel[leftIndex + 1] != 0) {
                drawText(g, getLocalizedText(curLevel[leftIndex + 1]), 0, 310, (byte)4, 8, 240);
            }
        }
    }

    /** Restores the default high-score table. */
    private static final void resetHighScores() {
        // Ten entries are stored in descending order, from 10000 at index 0 to 1000 at index 9.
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
        // Scrolling is enabled only with more than 6 entries. scrollPos stays in 0..4, showing
        // entries scrollPos..scrollPos+5 of the 10.
        if (6 < saveBuffer[11]) {
            if ((GameCanvas.scoreCount < 4) && ((GameCanvas.keyState & 0x8004) != 0)) {
                GameCanvas.scoreCount++;
                GameCanvas.flags[2] = true;
            }
            if ((GameCanvas.scoreCount > 0) && ((GameCanvas.keyState & 0x202) != 0)) {
                GameCanvas.scoreCount--;
                GameCanvas.flags[2] = true;
            }
        }
        // Forced true, so the panel is redrawn on every call. It is cleared again at the end.
        flags[2] = true;
        if (flags[2]) {
            int yy = 113 + images[5].getHeight();
            if ((pendingArg == 18) && (saveBuffer[5] == 1)) {
                if (flags[15]) {
                    drawText(g, getText(163), 8, yy, (byte) 4, 1, 224);
                }
                yy += 13;
                cursor2.play(11 + saveBuffer[10], 0);
                int yOffSet1 = yy + 7;
                // Centres the frame horizontally on the 240-pixel screen and then removes its draw
                // offset.
                int xOffSet1 = (240 - (TileMap.frameWidths[27][TileMap.sequences[27][11][cursor2.currentFrame]] & 0xff)) >> 1;
                yOffSet1 -= TileMap.frameOffsetsY[27][TileMap.sequences[27][11][cursor2.currentFrame]] & 0xff;
                xOffSet1 -= TileMap.frameOffsetsX[27][TileMap.sequences[27][11][cursor2.currentFrame]] & 0xff;
                cursor2.x = xOffSet1 + GameCanvas.cameraX;
                cursor2.y = yOffSet1 + GameCanvas.cameraY;
                cursor2.draw(g, 0);
                yy = yy + 7 + 7 + (TileMap.frameHeights[27][TileMap.sequences[27][11][cursor2.currentFrame]] & 0xff);
            }
            int sy = yy - 5;
            int sx = 0;
            int sHeight = 142;
            if (pendingArg == 18) {
                sHeight = 88;
            }
            drawPanel(g, 5, sy, 230, sHeight, 13462801, 5580324, 0, false);
            if (pendingArg == 18) {
                for (int yo = 0; yo <= 5; yo++) {
                    // Row 4 is printed with a leading minus sign unless it is zero.
                    if (yo == 4) {
                        yy = drawStatRow(g, yy, getText(yo + 142), baseScores[yo], false);
                    } else {
                        yy = drawStatRow(g, yy, getText(yo + 142), baseScores[yo], true);
                    }
                }
                if (saveBuffer[5] == 1) {
                    yy += 13;
                    drawStatRow(g, yy, getText(148), combo, true);
                }
            } else // Otherwise the highscore list.
            {
                cursor2.play(4, 0);
                int len = 10;
                int xp = (sx - (TileMap.frameOffsetsX[27][TileMap.sequences[27][4 + cursor2.animation][cursor2.currentFrame]] & 0xff)) + 10;
                if (len > GameCanvas.scoreCount + 6) {
                    len = GameCanvas.scoreCount + 6;
                }
                for (int i = GameCanvas.scoreCount; i < len; i++) {
                    cursor2.play(4 + scoreLevels[i], 0);
                    sy = yy - (TileMap.frameOffsetsY[27][TileMap.sequences[27][4 + cursor2.animation][cursor2.currentFrame]] & 0xff);
                    cursor2.x = xp + GameCanvas.cameraX;
                    cursor2.y = sy + GameCanvas.cameraY;
                    g.setClip(0, 0, 240, 320);
                    cursor2.draw(g, 0);
                    int yos = sy + (((TileMap.frameHeights[27][TileMap.sequences[27][4 + cursor2.animation][cursor2.currentFrame]] & 0xff) - 10) >> 1);
                    drawText(g, String.valueOf(i + 1), 0, yos, (byte) 4, 8, 40);
                    drawText(g, scoreNames[i], 55, yos, (byte) 4, 4, 240);
                    drawText(g, "" + scoreValues[i], 0, yos, (byte) 4, 8, 230);
                    yy += 22;
                }

                drawScrollArrows(g, GameCanvas.scoreCount > 0, GameCanvas.scoreCount + 6 < 10);
            }
            GameCanvas.flags[2] = false;
        }
    }

    /**
     * The value is printed as given. Passing false only adds a "-" prefix in front of a non-zero
     * value.
     */
    final private static int drawStatRow(Graphics g, int yy, String Str, int val, boolean positive) {
        drawText(g, Str, 8, yy, (byte) 4, 4, 224);
        if (positive || (val == 0)) {
            drawText(g, "" + val, 8, yy, (byte) 4, 8, 224);
        } else {
            drawText(g, "-" + val, 8, yy, (byte) 4, 8, 224);
        }
        yy += 13;
        return yy;
    }

    /**
     * Picks the visible, live, targetable entity with the largest anim.y. Type 2 entities playing
     * animations 83..88 are skipped. If the player's own entry was picked, any later candidate
     * replaces it.
     */
    private static final void selectTarget(boolean teleport) {
        final Sprite mySprite = GameData.sprites[GameCanvas.playerIndex];
        Sprite sprite = null;
        GameCanvas.cursorIndex = -1;
        int shortestOne = -1;
        for (int i = 0; i < GameData.sprites.length; i++) {
            if (GameData.sprites[i] != null) {
                if (((!GameData.sprites[i].removed) && GameData.sprites[i].visible && ((GameData.sprites[i].type != 2) || (GameData.sprites[i].frame.animation < 83 || GameData.sprites[i].frame.animation > 88)))) {
                    if (GameData.sprites[i].isTargetable()) {
                        if (((shortestOne == -1) || ((GameData.sprites[shortestOne] != null) && (GameData.sprites[i].frame.y > GameData.sprites[shortestOne].frame.y)))
                                || (shortestOne == GameCanvas.playerIndex)) {
                            shortestOne = i;
                        }
                    }
                }
            }
        }
        // Force new path-finding if the previous target was lost.
        if ((GameCanvas.hero.target != -1) && (shortestOne == -1) && !GameCanvas.flags[14]) {
            teleport = false;
            GameCanvas.flags[14] = true;
        }

        // hero.targetIndex is updated before the early return below, so it changes even while the
        // player is in state 12.
        GameCanvas.hero.target = shortestOne;
        if (mySprite != null && mySprite.state == 12 && mySprite.nextState != 11) {
            return;
        }
        if (shortestOne != -1) {
            sprite = GameData.sprites[shortestOne];
            GameCanvas.cursorIndex = sprite.id;
            if (sprite.type == 16) {
                if (GameCanvas.flags[20]) {
                    GameCanvas.hero.frame.play(0, 0);
                } else {
                    int render = findEntityIndex(sprite.id);
                    if (GameCanvas.hero.frame.animation != 9 && ((render == -1) || (render == GameCanvas.playerIndex))) {
                        GameCanvas.hero.frame.play(9, 0);
                        mySprite.target = sprite.id;
                    }
                }
                return;
            } else if (sprite.type == 7 || sprite.type == 15) {
                updatePlayerAction(true, sprite);
                return;
            } else if ((sprite.type == 5 && sprite.kind != 2)
                    || (mySprite.kind != 2 && sprite.type == 3)
                    || (mySprite.kind == 2 && sprite.type == 3 && sprite.frame.animation == 3)) {
                updatePlayerAction(false, sprite);
                return;
            } else if (mySprite.kind == 2) {
                if (sprite.type != 14 && canAttackUnit(sprite.id)) {
                    return;
                }
                if (sprite.type == 3) {
                    updatePlayerAction(false, sprite);
                    return;
                }
            } else if (mySprite.kind == 0 || mySprite.kind == 1) {
                if ((sprite.type != 2 || sprite.kind != 3) && sprite.type != 0 && sprite.type != 14) {
                    if (tryAttack(sprite.id)) {
                        return;
                    }
                }
            }
        }
        // isDebug is recomputed by hero.updatePath only while flags[14] is set. Otherwise it keeps
        // its previous value.
        if (GameCanvas.pending = GameCanvas.flags[14] ? GameCanvas.hero.updatePath() : GameCanvas.pending) {
            GameCanvas.enabled = false;
            if (GameCanvas.flags[19] && !GameCanvas.flags[13] && GameCanvas.hero.frame.animation == 15) {
                // Short-circuits on shortestOne == -1, so sprite is null only when it is not
                // dereferenced.
                if ((shortestOne == -1) || (sprite.type != 2)) {
                    GameCanvas.hero.frame.animation = 0;
                }

            }
        } else {
            // Without a teleport, the direct or path decision comes from line of sight between the
            // player and the hero.
            if (!teleport) {
                GameCanvas.enabled = GameData.hasLineOfSight((short) mySprite.frame.x, (short) mySprite.frame.y, (short) GameCanvas.hero.frame.x, (short) GameCanvas.hero.frame.y);
            }
        }
        updatePlayerAction(GameCanvas.enabled, sprite);
    }

    /**
     * A damaged type 0 entity can only be repaired. At full health it returns false without trying
     * a capture.
     */
    private static final boolean canAttackUnit(final int g) {
        if (GameData.sprites[g].type == 0) {
            if (GameData.sprites[g].life != GameData.sprites[g].maxHealth) {
                if (tryCommandUnit(21904, (short) 7, g, Sprite.repairCount)) {
                    return true;
                }
                return false;
            }
        } else if (GameData.sprites[g].type == 2 && GameData.sprites[g].kind == 3) {
            if (tryCommandUnit(39601, (short) 6, g, (short) 1)) {
                return true;
            }
        } else {
            if (GameData.sprites[g].type == 2 && GameData.sprites[g].kind != 3 && tryCommandUnit(2304, (short) 2, g, (short) 1)) {
                return true;
            }
            if ((GameData.sprites[g].type != 3 || (GameData.sprites[g].type == 3 && GameData.sprites[g].kind != 0))
                    && tryCommandUnit(28900, (short) 5, g, Sprite.captureCount)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A close-range attempt comes first. Otherwise kind 0 uses heavy ammo and kind 1 light ammo at
     * their current weapon levels, and the ammo count must be positive.
     */
    private static final boolean tryAttack(final int g) {
        if (tryCommandUnit(2304, (short) 2, g, (short) 1)) {
            return true;
        }
        if (GameData.sprites[playerIndex].kind == 0) {
            if (tryCommandUnit(139 * 139, (short) 3, g, Sprite.heavyAmmo[Sprite.weaponLevels[0]])) {
                nudgeUnit(g);
                return true;
            }
        } else if (GameData.sprites[playerIndex].kind == 1) {
            if (tryCommandUnit(211 * 211, (short) 4, g, Sprite.lightAmmo[Sprite.weaponLevels[1]])) {
                nudgeUnit(g);
                return true;
            }
        }
        return false;
    }

    private static final void drawHatchedArea(final Graphics g, final int x, final int y, final int del, final int deh) {
        g.setClip(x, y, del, deh);
        g.setColor(0x8E8DA0);
        // Lines are placed on absolute multiples of 3, so adjacent hatched strips line up. For
        // example, y = 10 starts at 9, and the clip hides that row.
        for (int ly = y - y % 3; ly < y + deh; ly += 3) {
            g.drawLine(x, ly, x + del, ly);
        }
    }

    private static final void releaseBuffer() {
        spriteSheet = null;
    }

    private static final void createBackBuffer() {
        // The overlay covers the 240x275 play area with translucent red, alpha 0x5A. The int
        // buffer is dropped once the image exists.
        spriteSheet = Image.createImage(240, 275);
        pixelBuffer = new int[240 * 275];
        for (int i = 0; i < pixelBuffer.length; i++) {
            pixelBuffer[i] = 0x5AFF0000;
        }
        spriteSheet = Image.createRGBImage(pixelBuffer, 240, 275, true);
        pixelBuffer = null;
    }

    /**
     * The clear window is 40 pixels smaller than the aura in each dimension. For example, an
     * auraWidth of 100 gives W = 60.
     */
    private static final void drawRotatingRing(final Graphics graphics) {
        if (flags[19]) {
            final int W = auraWidth - 40;
            final int H = auraHeight - 40;
            final int x = GameCanvas.hero.frame.x - (W >> 1) - GameCanvas.cameraX;
            final int y = GameCanvas.hero.frame.y - (H >> 1) - GameCanvas.cameraY;
            // Hatch everything around the window centred on the hero.
            drawHatchedArea(graphics, 0, 0, 240, y);
            drawHatchedArea(graphics, 0, y, x, H);
            drawHatchedArea(graphics, x + W, y, 240 - (x + W), H);
            drawHatchedArea(graphics, 0, y + H, 240, 275 - H - y);

            graphics.setClip(0, 0, 240, 275);
            // idleTicks steps through the 8-entry offset loop, one entry per frame.
            drawSprite(graphics, (byte) 31, 0, 0, W + 40, H + 40, x + dirOffsets[idleTicks] - 20, y + offsetsY[idleTicks] - 20, 0, false);
            idleTicks = (idleTicks + 1) % 8;
            if (GameCanvas.hero.frame.animation == 14 || GameCanvas.hero.frame.animation == 15) {
                // The hero is shifted only for drawing and restored straight after, so its real
                // position is unchanged.
                GameCanvas.hero.frame.x += dirOffsets[idleTicks];
                GameCanvas.hero.frame.y += offsetsY[idleTicks];
                GameCanvas.hero.draw(graphics);
                GameCanvas.hero.frame.x -= dirOffsets[idleTicks];
                GameCanvas.hero.frame.y -= offsetsY[idleTicks];
            }
        }
    }

    private static final void drawPathToTarget() {
        flags[13] = false;
        if (cursorIndex != -1) {
            int targetX = 0, targetY = 0;
            targetX = GameData.sprites[cursorIndex].frame.x;
            targetY = GameData.sprites[cursorIndex].frame.y;
            GameData.tracePath(GameData.sprites[playerIndex].frame.x, GameData.sprites[playerIndex].frame.y, targetX, targetY, (byte) 1, true);
        }
    }

    private static final void nudgeUnit(int g) {
        if (GameData.sprites[g].type == 2) {
            if (GameData.sprites[g].hasAbility(1)) {
                if (GameData.sprites[g].dirY < 0) {
                    hero.frame.y--;
                } else {
                    hero.frame.y++;
                }
            }
        }
    }

    /**
     * The destination is the hero's position, except for type 2 entities, where it is the entity's
     * own position. l chooses trace mode 0 instead of 1.
     */
    private static final boolean hasClearPath(final int g, final boolean l) {
        int[] result;
        int fromX = GameData.sprites[playerIndex].frame.x;
        int fromY = GameData.sprites[playerIndex].frame.y;
        int toX = hero.frame.x;
        int toY = hero.frame.y;
        if (GameData.sprites[g].type == 2) {
            toX = GameData.sprites[g].frame.x;
            toY = GameData.sprites[g].frame.y;
        }
        result = GameData.tracePath(fromX, fromY, toX, toY, l ? (byte) 0 : (byte) 1, false);

        // The trace must end exactly on the destination and find no obstacle along the way.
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
     * With flags[19] set, this only previews the action. It sets hero animation 14 when the action
     * is possible and 15 when it is not, and gameMode 4 always counts as possible. Range is not
     * checked in that mode.
     */
    private static final boolean tryCommandUnit(final int fromId, final short fromState, final int g, final short to) {
        Sprite sprite;
        if (((sprite = GameData.sprites[g]).type == 2)
                && (sprite.kind == 6)
                && (sprite.state == 6)) {
            return false;
        }
        if (((sprite.type == 5) && (sprite.kind == 2) && (fromState == 2)) && !flags[19]) {
            return false;
        }
        if (flags[19]) {
            // A count of zero or less blocks the action unless gameMode is 4.
            if (GameCanvas.gameMode != 4 && (to <= 0 || (!flags[13] && !GameCanvas.hasClearPath(g, fromState == 2)))) {
                GameCanvas.hero.frame.play(15, 0);
            } else {
                GameCanvas.hero.frame.play(14, 0);
                return true;
            }
            return false;
        } else {
            // Outside preview, the action needs a positive count, range, and a clear path. States
            // 5 and 6 skip the path check.
            if ((to > 0)
                    && (sprite.isInRange(fromId, fromState))
                    && (fromState == 5 || fromState == 6 || (hasClearPath(g, fromState == 2)))) {
                // Sets the animation only when it differs, so a running one is not restarted.
                if (hero.frame.animation != fromState) {
                    hero.frame.play(fromState, 0);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * With flags[19] off or flags[13] set, g chooses animation 0 and false chooses 1. In preview
     * mode, the preview animation is cancelled only when there is no target or the target is type
     * 14.
     */
    private static final void updatePlayerAction(final boolean g, final Sprite p) {
        if (!flags[19] || flags[13]) {
            if (g) {
                if (GameCanvas.hero.frame.animation != 0) {
                    GameCanvas.hero.frame.play(0, 0);
                }
            } else {
                GameCanvas.hero.frame.play(1, 0);
            }
        } else if ((p == null) || (p.type == 14)) {
            if ((GameCanvas.hero.frame.animation == 14) || (GameCanvas.hero.frame.animation == 15)) {
                GameCanvas.hero.frame.play(1, 0);
            }
        }
    }

    /**
     * Once actionState is 2 or 8, further actions are ignored.
     */
    private static final void noteUnitAction(final Sprite g) {
        if (g.tags == 0 && g.type != 0) {
            return;
        }
        if (aiState == 2 || aiState == 8) {
            return;
        }

        byte type = (byte) (g.tags & 1);
        // True only when bit 0 of tags is set.
        if (type >= 1 && type <= 1) {
            subSelection++;
        }

        if (g.type == 0) {
            // backgroundIndex 0 moves to 4 only once, so combo2 grows once per transition.
            if (backgroundIndex == 0) {
                backgroundIndex = 4;
                combo2++;
            }
            aiState = 4;
        } else if (selection > 0) {
            // When the number of acted units reaches the number of selected units counted in
            // countUnitSelection, actionState becomes 2.
            if (selection == subSelection) {
                aiState = 2;
                backgroundIndex = 4;
            }
        }
    }

    private static final void countUnitSelection(final Sprite g) {
        if (g == null) {
            return;
        }

        byte type = (byte) (g.tags & 1);
        if (type >= 1 && type <= 1) {
            selection++;
        }
    }

    /**
     * saveBuffer[11] holds the entry count, at most 10. When the new score ranks inside the list,
     * entries from index onward shift down one slot, and the last entry is dropped when the list
     * is full. For example, with 10 entries and index 3, entries 3..8 move to 4..9.
     */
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
            scoreValues[index] = combo;
            scoreLevels[index] = saveBuffer[10];
        } else {
            if (saveBuffer[11] < 10) {
                scoreNames[saveBuffer[11]] = new String(name);
                scoreValues[saveBuffer[11]] = combo;
                scoreLevels[saveBuffer[11]] = saveBuffer[10];
                saveBuffer[11]++;
            }
        }
    }

    /**
     * Returns the first slot holding a smaller score, so ties are placed after existing entries.
     * Returns the count when no entry is smaller.
     */
    private static final int findScoreSlot() {
        int i = 0;
        for (i = 0; i < saveBuffer[11]; i++) {
            if (combo > scoreValues[i]) {
                break;
            }
        }
        return i;
    }

    /**
     * Reads the big-endian 32-bit value stored at entry i of packBytes, four bytes per entry. For
     * example, i = 2 combines bytes 8..11. Each byte is masked with 0xff so a negative byte cannot
     * spread its sign into the higher bits.
     */
    final private static int readPackedInt(final int i) {
        final int index;
        return (buffer[(index = i << 2)] & 0xff) << 24 | (buffer[index + 1] & 0xff) << 16 | (buffer[index + 2] & 0xff) << 8 | (buffer[index + 3] & 0xff);
    }

    final private static int quantizeAngle(int x) {
        if (x < 40) {
            return 0;
        }
        if (x < 55) {
            return 45;
        }
        if (x < 72) {
            return 65;
        }
        if (x < 85) {
            return 80;
        }
        return 90;
    }

    /**
     * Angle in whole degrees. The table is read only for 0..90, and other quadrants are folded
     * onto it by symmetry. For example, sin(200) = -table[20] and sin(-30) = sin(330) =
     * -table[30]. Angles above 360 recurse down by 360.
     */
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

    /**
     * Uses the same table as sin, read from the other end: cos(x) = table[90 - x] in the first
     * quadrant. For example, cos(120) = -table[30].
     */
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

    private static final void startGame() {
        releaseImages();
        gameMode = 5;
        unloadLevel(true);
        saveBuffer[8] = 5;
        loadImage(20);
        random2 = new Random(System.currentTimeMillis());
        lastFrameTime = System.currentTimeMillis();
        inputMode = 0;
        frameTotal = Math.abs(random2.nextInt()) % 24 + 15;
        frameIndex = Math.abs(random2.nextInt()) % 20 + 15;
        frameDelay = Math.abs(Math.abs(random2.nextInt()) % 49 + 10);
        frameLimit = Math.abs(Math.abs(random2.nextInt()) % 40 + 10);
        // Re-rolls the adjustable pair while both values are within 3 of their targets, so a round
        // never starts close to matching. frameTime lands in 10..58 and frameLimit in 10..49. The
        // outer Math.abs keeps them non-negative.
        while ((Math.abs(frameIndex - frameLimit) < 3) && (Math.abs(frameTotal - frameDelay) < 3)) {
            frameDelay = Math.abs(Math.abs(random2.nextInt()) % 49 + 10);
            frameLimit = Math.abs(Math.abs(random2.nextInt()) % 40 + 10);
        }
        // Level 5 picks text 192, every other level picks 191.
        if (levelIndex == 5) {
            inputState = 1;
        } else {
            inputState = 0;
        }
        statusText = getText(191 + inputState);
        showGarbledText();
    }

    private static final void drawTitleScreen(Graphics g, int x, int y) {
        backBuffer.x = GameCanvas.cameraX;
        backBuffer.y = GameCanvas.cameraY;
        backBuffer.play(0, 0);
        backBuffer.draw(g, 0);

        backBuffer.y += TileMap.frameHeights[26][0];
        backBuffer.play(1, 0);
        g.setClip(0, 0, 240, 320);
        backBuffer.draw(g, 0);

        g.setColor(0x12211B);
        g.fillRect(18, 214, 203, 36);
        // blinkToggle flips every frame, so while phaseFlag is 1 the box alternates between dark
        // and black.
        if (startY == 1 && inputMode == 1 && (phase2 != 3)) {
            g.setColor(0x000000);
            g.fillRect(18, 214, 202, 36);
        }
        startY = 1 - startY;

        // The wave offset advances 8 pixels a frame. Once it reaches 199 it is pulled back in
        // steps of 2 * frameTime until it is below 49, with at most 20 steps. For example,
        // frameTime 30 takes 200 to 140, then 80, then 20.
        startX = startX + 8;
        if (startX >= 199) {
            for (int i = 0; i < 20; i++) {
                startX = startX - 2 * frameDelay;
                if (startX < 49) {
                    break;
                }
            }
        }

        // Centres lineCount lines of 10 pixels in the 32-pixel text box. For example, 2 lines
        // start at 214 + 6 = 220.
        int pos = 214 + ((32 - holdTime * 10) / 2);

        if (phase2 != 3) {
            for (int i = 0; i < holdTime; i++) {
                drawText(g, lines[i], 0, pos + i * 10, (byte) 4, 1, 240);
            }
        }
    }

    private static final void drawSineWave(Graphics g, int base, int height, int colorMode) {
        int asi = 0;
        int y = 0;
        if (colorMode == 0) {
            g.setColor(0xFF46CB6C);
        } else {
            g.setColor(0xFFFF0000);
        }
        g.setClip(18, 43, 199, 277);
        int count = (199 / (2 * base)) + 1;
        // Starts asi periods to the left so the wave still fills the clip after being shifted
        // right by sfxCount.
        asi = count + (startX / (2 * base));
        for (int i = -asi; i < count; i++) {
            for (int j = 0; j < 2 * base; j++) {
                int x = 0;
                // Each segment joins the previous pixel's height to this one, so y carries over
                // between iterations.
                if ((x = 18 + 2 * base * i + j + startX) >= 0) {
                    if (x - 1 >= 0) {
                        // One wave period spans 2 * base pixels, because j * 180 / base runs from
                        // 0 towards 360. For example, base = 10 steps the angle by 18 degrees per
                        // pixel. The product is scaled down by 10,000,000 to get a pixel height.
                        int Y = (sin(j * 90 * 2 / base) * height) / 10000000;
                        g.drawLine(x - 1, 123 - y, x, 123 - Y);
                        y = Y;
                    }
                }
            }
        }
    }

    private static final void updateTitle(final Graphics g) {
        // phaseFlag 1 shows text 178 for 3000 ms. It then becomes 2, which shows text 191 +
        // textIndex for another 3000 ms before leaving through updateTransitions.
        if (inputMode != 0) {
            if (inputMode == 1 && ((System.currentTimeMillis() - lastFrameTime) > 3000)) {
                lastFrameTime = System.currentTimeMillis();
                inputMode = 2;
                scratchValue = 0;
                holdTime = 0;
                statusText = getText(191 + inputState);
                wrapText(getText(191 + inputState), 180);
                return;
            }
            if (System.currentTimeMillis() - lastFrameTime > 3000) {

                cooldown2 = -1;

                backgroundIndex = 1;
                aiState = (byte) 2;

                updateTransitions(g);
                elapsedMillis = 0;

                flags[11] = flags[10] = true;
                markAllDirty();
            }
            return;
        }

        if (handleBackKey()) {
            return;
        }

        // The match needs exact equality on both pairs: frameLimit == bonusTimer and frameTime ==
        // bonusLimit.
        if ((Math.abs(frameIndex - frameLimit) == 0) && (Math.abs(frameTotal - frameDelay) == 0)) {
            lastFrameTime = System.currentTimeMillis();
            inputMode = 1;
            scratchValue = 0;
            holdTime = 0;
            wrapText(getText(178), 180);
            return;
        } else {
            boolean recreateText = false;
            // Only one key is handled per frame because of the else-if chain. Both values are
            // clamped to 10..60.
            if ((GameCanvas.keyState2 & 0x202) != 0) {
                frameLimit++;
                if (frameLimit > 10 + 50) {
                    frameLimit = 10 + 50;
                }
                recreateText = true;
            } else if ((GameCanvas.keyState2 & 0x8004) != 0) {
                frameLimit--;
                if (frameLimit < 10) {
                    frameLimit = 10;
                }
                recreateText = true;
            } else if ((GameCanvas.keyState2 & 0x2010) != 0) {
                frameDelay++;
                if (frameDelay > 10 + 50) {
                    frameDelay = 10 + 50;
                }
                recreateText = true;
            } else if ((GameCanvas.keyState2 & 0x808) != 0) {
                frameDelay--;
                if (frameDelay < 10) {
                    frameDelay = 10;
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
      if(statusText == "") {
         return;
      }

      // Within 3 pixels on both axes the target snaps to the current position, so both distances
      // become 0, noise is 0 and the text is shown unchanged.
      if(Math.abs(frameIndex - frameLimit) < 3 && Math.abs(frameTotal - frameDelay) < 3) {
         frameLimit = frameIndex;
         frameDelay = frameTotal;
      }

      byte[] bytes = statusText.getBytes();
      int dx = Math.abs(frameIndex - frameLimit);
      int dy = Math.abs(frameTotal - frameDelay);
      // The number of hidden characters is the product of the two distances, e.g. dx=4, dy=5 hides
      // 20. If either distance is 0 the product would be 0, so the other distance is used alone
      // (dx=0, dy=7 hides 7).
      int noise = dx * dy;

      if(dx == 0) {
         noise = dy;
      } else if(dy == 0) {
         noise = dx;
      }

      // Every non-space byte becomes '.', and spaces are kept so word breaks stay visible.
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
            // For example, length 10 and noise 7 picks the 3 characters to keep.
            picked = new int[bytes.length - noise];
         } else {
            picked = new int[noise];
         }

         int count = 0;
         // Draws distinct random indices, retrying on repeats. This ends because at most every
         // index is picked. prngCopy must be set before this runs.
         while(count < picked.length) {
            int tries = 0;
            int rejected = 0;
            while(true) {
               int found = 0;
               int index = Math.abs(random2.nextInt()) % bytes.length;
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
            // Here noise is at most half the length, so picked holds exactly noise indices to
            // hide.
            for(int j = 0; j < noise; j++) {
               if(bytes[picked[j]] != 32) {
                  bytes[picked[j]] = 46;
               }
            }
         }
      }

      // Resets the text position so the new message is shown from its start.
      scratchValue = 0;
      holdTime = 0;
      wrapText(new String(bytes), 180);
   }

   private static final void loadGmgResource() {
      byte[] data = new byte[1000];
      int count = 0;

      try {
         InputStream is;
         if((is = "a".getClass().getResourceAsStream("/gmg")) != null) {
            // Only one read is made, so only the bytes it returns, at most 1000, are used.
            count = is.read(data, 0, data.length);
         }
      } catch(Exception e) {
         System.out.println(new StringBuffer().append("Exception = ").append(e).toString());
      }

      if(count == 0) {
         return;
      }

      int offset = 0;
      gmgText = new String(data, 0, 1);

      // The resource must start with "t", then CR LF (13, 10). The rest is the text, and "NULL" in
      // any case leaves the flag bit set.
      if(gmgText.compareTo("t") != 0) {
         return;
      }

      if(data[1] == 13 && data[2] == 10) {
         gmgText = new String(data, 3, count - 3);

         if(gmgText.toUpperCase().compareTo("NULL") == 0) {
            return;
         }

         spriteFrames[2][5] &= ~0x80;
         return;
      }
   }

   private static final void resetStar(int index) {
      // x is 0..239 and y is 0..274. The speed 0..2 goes in the high nibble and the shape bit in
      // the low nibble.
      pointsX[index] = (short) (Math.abs(random.nextInt()) % 240);
      pointsY[index] = (short) (Math.abs(random.nextInt()) % 275);

      int walkSpeed = Math.abs(random.nextInt()) % 3;
      pointTypes[index] = (byte)(walkSpeed << 4);

      int shape = Math.abs(random.nextInt()) % 2;
      pointTypes[index] = (byte)(pointTypes[index] | shape);
   }

   private static final void drawStars(Graphics g) {
      int shape;
      int y;
      int length;
      int density;
      density = 45;

      // In step 3 stars use the full 320-pixel height. Otherwise they are clipped at 275 and reset
      // once past 320-45 = 275.
      if(phase2 == 3) {
         g.setClip(0, 0, 240, 320);
         density = 0;
      } else {
         g.setClip(0, 0, 240, 275);
      }

      if(redraw) {
         redraw = false;

         for(length = 0; length < 80; ++length) {
            resetStar(length);
         }
      }

      g.setColor(255, 255, 255);

      for(length = 0; length < 80; ++length) {
         // Each frame a star moves left by its speed and down by 1, and it respawns once it leaves
         // the area.
         pointsX[length] -= (pointTypes[length] & 0xF0) >> 4;
         pointsY[length]++;

         if(pointsX[length] < 0 || pointsY[length] > (320 - density)) {
            resetStar(length);
         }

         y = Math.abs(random.nextInt()) % 4;

         // On about one frame in four a value derived from the speed is ORed into the high nibble,
         // so the speed only grows: 0→2, 1→1, 2→3.
         if(y == 2) {
            shape = (pointTypes[length] & 0xF0) >> 4;
            shape = (shape + y) % 3;
            pointTypes[length] = (byte)((shape << 4) | pointTypes[length]);
         }

         y = pointsX[length];
         shape = pointsY[length];
         // Shape 1 draws one pixel, otherwise a 2x2 rectangle.
         if((pointTypes[length] & 0x0F) == 1) {
            g.drawLine(y, shape, y, shape);
         } else {
            g.drawRect(y, shape, 1, 1);
         }
      }
   }

   private static final void initLines() {
      resourceData = new byte[3];
      resourceData[0] = 45;
      resourceData[1] = 36;
      resourceData[2] = 25;
      resourceOffsets = new int[9];
      resourceOffsets[0] = 10462126;
      resourceOffsets[1] = 9871022;
      resourceOffsets[2] = 9342602;
      resourceOffsets[3] = 4277301;
      resourceOffsets[4] = 5598366;
      resourceOffsets[5] = 2838949;
      resourceOffsets[6] = 3484986;
      resourceOffsets[7] = 6442055;
      resourceOffsets[8] = 6375266;
      // bufX starts between -799 and -400. drawLines draws more lines the closer it gets to 0 and
      // flashes once it reaches 0.
      pathIndex = -(400 + (Math.abs(random.nextInt() % 400)));
      tileGrid = new int[3][30];
      tileFlags = new int[3][30];
      tileCosts = new int[3][30];
      int row = 0;
      int col = 0;
      for(int i = 0; i < 90; ++i) {
         if(row == 3)   {
            row = 0;
            col++;
         }
         // The 90 lines fill 3 rows by 30 columns, 3 at a time, with x from -60 in steps of 4
         // (i=89 gives 296).
         tileGrid[row][col] = -60 + ((i * 360) / 90);
         tileFlags[row][col] = Math.abs(random.nextInt()) % 320;
         tileCosts[row][col] = 20 + Math.abs(random.nextInt()) % 25;
         row++;
      }
      pathLength = 0;
   }

   private static final void releaseLines() {
      for(int i = 0; i < 3; ++i) {
         if(tileGrid != null) {
            tileGrid[i] = null;
         }
         if(tileFlags != null) {
            tileFlags[i] = null;
         }
         if(tileCosts != null) {
            tileCosts[i] = null;
         }
      }
      tileGrid = null;
      tileFlags = null;
      tileCosts = null;
   }

   private static final void drawFlash(Graphics g) {
      g.setClip(0, 0, 240, 275);
      // bufX >= 0 here, so it cycles 0-1 black, 2-3 hatched, 4 white.
      if(pathIndex % 5 < 2) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 275);
         return;
      }

      if(pathIndex % 5 < 4) {
         drawHatchedArea(g, 0, 0, 240, 275);
         return;
      }

      g.setColor(16777215);
      g.fillRect(0, 0, 240, 275);
   }

   private static final void drawLines(Graphics g, boolean ingame) {
      if(phase2 == 2) {
         if(gameMode == 0 || gameMode == 3) {
            if(pathIndex >= 0) {
               drawFlash(g);
            }
         }
      }

      // bufY alternates 0/1, so lines advance only every second frame.
      if(pathLength == 1) {
         pathLength = 0;
      } else {
         pathLength++;
      }

      int maxY = ingame ? 320 : 275;
      int maxX = 190;
      int step = 640;

      if(ingame) {
         maxX = 480;
         step = 2560;
      }

      int lineSkip;
      lineSkip = 1;

      // Above -200 every third line is drawn, above -400 every second line, otherwise all lines.
      if(pathIndex > -200) {
         lineSkip = 3;
      } else if(pathIndex > -400) {
         lineSkip = 2;
      }

      for(int color = 0; color < 3; ++color) {
         if(ingame) {
            g.setColor(resourceOffsets[color + 6]);
         } else if(frameOffset1[levelIndex] != 0) {
            g.setColor(resourceOffsets[color + 3]);
         } else {
            g.setColor(resourceOffsets[color]);
         }

         for(int j = 0; j < 30; j += lineSkip) {
            // Clipping to the line's vertical band shows only a lineLength-tall piece of the
            // slanted line. Each row falls at its own speed (45, 36 or 25).
            g.setClip(0, tileFlags[color][j], 240, tileCosts[color][j]);

            if(pathLength == 0) {
               tileFlags[color][j] += resourceData[color];
            }

            if(tileFlags[color][j] > maxY) {
               tileFlags[color][j] -= maxY;
            }

            if(!ingame) {
               g.clipRect(0, 0, 240, 275);
            }

            // All lines aim at one point far below the screen, so they fan out from it.
            g.drawLine(tileGrid[color][j], tileFlags[color][j], maxX, step);
         }
      }

      g.setClip(0, 0, 240, 275);
   }

   // Stage 0 reads the track table from "/m", stage 1 splits the tracks into
   // streams, stage 2 frees the raw data.
   private static final void prepareMusic(int i) {
      Object o = null;

      if(i == 0) {
         trackData = loadBinary("/m");
         int offset = 0;
         readPos = 0;
         // The table is a short count followed by count int offsets. Stage 1 reads
         // trackOffsets[k+1] for k up to 6, so it needs at least 8 entries.
         short count = readShort(trackData);
         sampleIds = new int[count];

         for(int j = 0; j < count; ++j) {
            sampleIds[j] = readInt(trackData);
         }

         timer = 7;
         streams = new ByteArrayInputStream[timer];
      } else {
         if(i == 1) {
            for(int k = 0; k < timer; ++k) {
               try {
                  byte[] buffer = new byte[sampleIds[k + 1] - sampleIds[k]];
                  System.arraycopy(trackData, sampleIds[k] + readPos, buffer, 0, buffer.length);
                  streams[k] = new ByteArrayInputStream(buffer);
               } catch(Exception e) {}
            }
         } else if(i == 2) {
            // Must follow stage 1, which still reads both arrays.
            trackData = null;
            sampleIds = null;
         }
      }
   }

   public static final void requestTrack(int nextTrack, boolean force) {
      // A request is ignored while logging, when render[0] is 1, or for an index outside 0..6.
      // Unless forced, trailCellDy must have reached 15 since playTrack reset it. This wakes one
      // thread waiting on lock.
      if(!musicPlaying && saveBuffer[0] != 1 && nextTrack >= 0 && nextTrack <= 6 && (force || frameCount >= 15)) {
         synchronized(lock) {
            pendingIndex = nextTrack;
            trackVolume = 1;
            lock.notify();
         }
      }
   }

   private static final void playTrack(int trackIndex) {
      try {
         // Switching tracks closes the old player. The same track restarts its existing player.
         if(player != null && currentTrack != trackIndex) {
            player.stop();
            player.close();
            player = null;
         }

         if(player == null) {
            // Rewinds the stream so a new player reads the track from its first byte.
            streams[trackIndex].reset();
            player = Manager.createPlayer(streams[trackIndex], mimeTypes[2]);
            player.realize();
            player.prefetch();
         }

         // Exceptions are swallowed, and trailCellDy is reset only when start succeeds.
         player.start();
         frameCount = 0;
      } catch (Exception ex) {
      }
   }

   private static final void stopTrack() {
      if(player != null) {
         try {
            player.stop();
            player.close();
            player = null;
         } catch (Exception ex) {
         }
      }
   }

   private static final void pauseTrack() {
      try {
         // With no player the exception is caught, so this does nothing.
         player.stop();
      } catch (Exception ex) {
      }
   }

   public static final void selectTrack(int trackIndex, int option) {
      if(saveBuffer[0] != 0 || trackIndex < 0 || trackIndex > timer) {
         return;
      }

      try {
         playTrack(trackIndex);
         // playTrack catches its own exceptions, so currentTrack is updated even when playback
         // failed.
         currentTrack = trackIndex;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * The minigames' keys. Mode 1: the arrows move the crosshair (hero) while held, fire sets
    * flags[21] and the cannon turns towards the crosshair. Mode 2: the arrows move the hammer
    * (hero) from cell to cell of the 3x3 grid, and fire hits the target that stands up in its cell.
    */
   private static final void handleInput2() {
      if (gameMode == 1) {
         int dx = (keyState3 & 0x808) != 0 ? -1 : (keyState3 & 0x2010) != 0 ? 1 : 0;
         int dy = (keyState3 & 0x202) != 0 ? -1 : (keyState3 & 0x8004) != 0 ? 1 : 0;
         if (dx != 0 || dy != 0) {
            int step = 1 + (speed >> 3);
            hero.setPosition(Math.max(0, Math.min(GameData.maxCameraX + 239, hero.frame.x + dx * step)), Math.max(59, Math.min(204, hero.frame.y + dy * step)));
            raiseSpeed();
         }
         setCursorVisible((keyState & 0x1001) != 0);
         int x = hero.frame.x - (cameraX + 120);
         int y = 275 - hero.frame.y;
         int angle = 0;
         while (angle < 90 && (long) sin(angle + 1) * Math.abs(x) <= (long) cos(angle + 1) * y) {
            angle++;
         }
         if (GameData.sprites[0] != null) {
            GameData.sprites[0].setFacing((byte) keyToDirection(x >= 0 ? quantizeAngle(angle) : 180 - quantizeAngle(angle)));
         }
         return;
      }
      int c = 0;
      int r = 0;
      while (c < 2 && columnX[c] != hero.frame.x) {
         c++;
      }
      while (r < 2 && getRowY((short) c, (short) r) != hero.frame.y) {
         r++;
      }
      if ((keyState & 0x202) != 0 && r > 0) {
         r--;
      } else if ((keyState & 0x8004) != 0 && r < 2) {
         r++;
      } else if ((keyState & 0x808) != 0 && c > 0) {
         c--;
      } else if ((keyState & 0x2010) != 0 && c < 2) {
         c++;
      }
      hero.setPosition(columnX[c], getRowY((short) c, (short) r));
      if ((keyState & 0x1001) != 0) {
         for (int i = 1; i < activeCount2; i++) {
            Sprite s = GameData.sprites[i];
            if (s != null && s.visible && !s.removed && s.delay <= 0 && s.slot == r * 3 + c) {
               s.life -= 2;
               s.flashTimer = 4;
               addHit((short) (s.type == 5 ? 4 : 0), (short) 10);
               actionUsed[1] = true;
               break;
            }
         }
      }
   }

   /**
    * The player's control in modes 0 and 4: the arrows move the cursor (hero), selectTarget shows
    * in the cursor's animation what fire would order, and fire hands that order to the controlled
    * unit, or says in the panel that it can't be given. Mode 4 also runs the day clock.
    */
   private static final void updateWorld() {
      int dx = (keyState3 & 0x808) != 0 ? -1 : (keyState3 & 0x2010) != 0 ? 1 : 0;
      int dy = (keyState3 & 0x202) != 0 ? -1 : (keyState3 & 0x8004) != 0 ? 1 : 0;
      if (dx != 0 || dy != 0) {
         int step = 1 + (speed >> 3);
         hero.setPosition(Math.max(0, Math.min(GameData.maxCameraX + 239, hero.frame.x + dx * step)), Math.max(0, Math.min(GameData.maxCameraY + 274, hero.frame.y + dy * step)));
         raiseSpeed();
         flags[14] = true;
      }
      selectTarget(false);
      Sprite unit = GameData.sprites[playerIndex];
      if ((keyState & 0x1001) != 0 && unit != null) {
         int order = hero.frame.animation == 14 ? (unit.kind == 0 ? 3 : 4) : hero.frame.animation;
         if (order == 0) {
            unit.frames = null;
            unit.setFrame((short) hero.frame.x, (short) hero.frame.y);
         } else if (order >= 2 && order <= 9 && hero.target >= 0) {
            if (order == 9) {
               unit.setFrame((short) hero.frame.x, (short) hero.frame.y);
            } else {
               unit.place(unit.frame.x, unit.frame.y);
               actionUsed[order - 1] = true;
            }
            unit.target = hero.target;
            unit.action = order;
         } else if (order == 1 || order == 15) {
            showMessage(162);
         }
      }
      if (gameMode == 4) {
         ++dayTicks;
         flags[9] = true;
      }
   }

   private static final void selectUnit(short s) {
      if (s >= 0) {
         playerIndex = (byte) s;
      }
   }

   /** Applies playerIndex: the cursor goes in front of the unit and the panel shows it. */
   private static final void handleSelection() {
      flags[19] = false;
      flags[20] = false;
      Sprite unit = GameData.sprites[playerIndex];
      hero.setPosition(unit.frame.x + (directions[unit.facing][0] << 4), unit.frame.y + (directions[unit.facing][1] << 4));
      setScrollTarget(hero.frame.x, hero.frame.y);
      hero.frame.play(0, 0);
      flags[14] = true;
      clearTarget();
      flags[10] = flags[11] = true;
      if (unit.kind == 3 && effects == null) {
         initOrbiters();
      }
   }

   private static final void setCursorVisible(boolean v) {
      flags[21] = v;
   }

   /** Rebuilds what hangs on the restored unit: its orbiters and the panel. */
   private static final void refreshLevel() {
      effects = null;
      effectIds = null;
      attackers = null;
      initOrbiters();
      flags[10] = flags[11] = true;
   }

   /** A sprite saved as gone leaves play as runFrame lets it go. */
   private static final void releaseSprite(Sprite s) {
      s.release();
      if (s.cellIndex >= 0) {
         GameData.slots[s.cellIndex] = null;
      }
      noteUnitAction(s);
      s.dispose(false);
   }
}
