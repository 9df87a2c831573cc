import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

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
   public static int pendingIndex;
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
            // pass. selectTrack is also called once with -1 before the thread waits again. An
            // interrupt is ignored and treated like a wake-up.
            while (!GameCanvas.dirty) {
               try {
                  synchronized (GameCanvas.lock) {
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
         dirtyFlag = 3;
      } else {
         dirtyFlag -= 1;
      }
      for (int i = 0; i < activeSlots; i++)
         GameData.sprites[activeOrder[i]].draw(graphics);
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
         enterState(16, 0);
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
}
