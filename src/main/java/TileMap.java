/*
 * Decodes resource records of "/a.bin" on demand into static per-resource tables: modules are
 * image rectangles, frames are lists of placed modules, and animations are lists of frame ids.
 * Each instance plays one animation of one resource at a map position. preload fills the tables
 * for one resource, borrowing the shared GameCanvas.readPos cursor and giving it back, so it can
 * run in the middle of a level parse. play, update and isDone form the animation clock. draw blits
 * every part of the current frame relative to the camera through GameCanvas.drawSprite.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of one resource at a position, over static tables that hold, per resource
 * number, the frames, parts and animation sequences read from "/a.bin".
 *
 * Resource record in the a.bin payload, at the offset resourceOffsets[resId] (little-endian):
 * u8 image slot, u8 M, M modules (u16 x, u16 y, u8 w, u8 h: a rectangle of the image);
 * u8 F, F frames (u8 w, u8 h, u8 offX, u8 offY, u8 P, P parts (u8 module, u8 dx, i8 dy));
 * u8 A, A animations (u8 n, n frame ids).
 */
public final class TileMap {
   /**
    * Indexed [resId][animation][step] to a frame id; a non-null entry for a resource marks it as
    * decoded.
    */
   public static int[][][] sequences;
   public static byte[][] frameWidths;
   public static byte[][] frameHeights;
   public static byte[][] frameOffsetsX;
   public static byte[][] frameOffsetsY;
   public static byte[][][] partModules;
   public static byte[][][] partX;
   public static byte[][][] partY;
   public static short[][] moduleWidths;
   public static short[][] moduleHeights;
   public static short[][] moduleX;
   public static short[][] moduleY;
   public static byte[] imageSlots;

   public int resId;
   public int x;
   public int y;
   public int animation;
   public int currentFrame;
   public int layer;
   public int sortKey;
   public boolean restart;
   public short frameTicks;
   /**
    * Updates per frame step: with 1 every update moves on one frame, with 3 every third.
    */
   public int interval = 1;
   public boolean enabled = true;
   public int drawMode;
   public boolean special;
   public boolean visible = true;
   public int imageId;
   public short imageIndex;
   private boolean done;

   public TileMap(int drawMode) {
      this.drawMode = drawMode;
   }

   public final void load(int resId) {
      this.resId = resId;
      preload(resId);
      // The image slot stored in the record; Sprite's constructor overwrites it with its own
      // image.
      imageId = imageSlots[resId];
   }

   public static final void preload(int resId) {
      if (sequences != null && sequences[resId] != null)
         return;
      // readPos is shared, so it is saved here and put back at the end. Without this,
      // GameData.build would lose its place when a Sprite it creates decodes a resource.
      int savedPos = GameCanvas.readPos;
      // When the index is not held, a.bin is read here and released again at the end. Each later
      // preload of a new resource then reads the file again.
      boolean loaded = GameCanvas.indexData == null;
      if (loaded) {
         GameCanvas.indexData = GameCanvas.loadBinary("/a.bin");
         GameCanvas.readPos = 0;
         // Header: a 16-bit resource count, then one 32-bit payload offset per resource.
         GameCanvas.resourceCount = GameCanvas.readShort(GameCanvas.indexData);
         GameCanvas.resourceOffsets = new int[GameCanvas.resourceCount];
         for (int i = 0; i < GameCanvas.resourceCount; i++)
            GameCanvas.resourceOffsets[i] = GameCanvas.readInt(GameCanvas.indexData);
      }
      // The tables are sized by the resource count seen on the first load and kept for later
      // resources.
      if (sequences == null) {
         int n = GameCanvas.resourceCount;
         sequences = new int[n][][];
         frameWidths = new byte[n][];
         frameHeights = new byte[n][];
         frameOffsetsX = new byte[n][];
         frameOffsetsY = new byte[n][];
         partModules = new byte[n][][];
         partX = new byte[n][][];
         partY = new byte[n][][];
         moduleWidths = new short[n][];
         moduleHeights = new short[n][];
         moduleX = new short[n][];
         moduleY = new short[n][];
         imageSlots = new byte[n];
      }
      byte[] d = GameCanvas.indexData;
      GameCanvas.readPos = GameCanvas.resourceOffsets[resId];
      imageSlots[resId] = d[GameCanvas.readPos++];
      int m = GameCanvas.readUnsignedByte(d);
      moduleX[resId] = new short[m];
      moduleY[resId] = new short[m];
      moduleWidths[resId] = new short[m];
      moduleHeights[resId] = new short[m];
      for (int i = 0; i < m; i++) {
         moduleX[resId][i] = GameCanvas.readShort(d);
         moduleY[resId][i] = GameCanvas.readShort(d);
         moduleWidths[resId][i] = GameCanvas.readUnsignedByte(d);
         moduleHeights[resId][i] = GameCanvas.readUnsignedByte(d);
      }
      int f = GameCanvas.readUnsignedByte(d);
      frameWidths[resId] = new byte[f];
      frameHeights[resId] = new byte[f];
      frameOffsetsX[resId] = new byte[f];
      frameOffsetsY[resId] = new byte[f];
      partModules[resId] = new byte[f][];
      partX[resId] = new byte[f][];
      partY[resId] = new byte[f][];
      for (int i = 0; i < f; i++) {
         // Frame sizes and offsets are kept as signed bytes; the readers mask offsets with 0xff to
         // get 0..255.
         frameWidths[resId][i] = d[GameCanvas.readPos++];
         frameHeights[resId][i] = d[GameCanvas.readPos++];
         frameOffsetsX[resId][i] = d[GameCanvas.readPos++];
         frameOffsetsY[resId][i] = d[GameCanvas.readPos++];
         int p = GameCanvas.readUnsignedByte(d);
         partModules[resId][i] = new byte[p];
         partX[resId][i] = new byte[p];
         partY[resId][i] = new byte[p];
         for (int j = 0; j < p; j++) {
            partModules[resId][i][j] = d[GameCanvas.readPos++];
            // Part dx is read unsigned when drawn and dy signed, so a part can sit above a frame's
            // top edge but not left of its left edge.
            partX[resId][i][j] = d[GameCanvas.readPos++];
            partY[resId][i][j] = d[GameCanvas.readPos++];
         }
      }
      int a = GameCanvas.readUnsignedByte(d);
      int[][] anims = new int[a][];
      for (int i = 0; i < a; i++) {
         anims[i] = new int[GameCanvas.readUnsignedByte(d)];
         for (int j = 0; j < anims[i].length; j++)
            anims[i][j] = GameCanvas.readUnsignedByte(d);
      }
      sequences[resId] = anims;
      GameCanvas.readPos = savedPos;
      if (loaded) {
         GameCanvas.indexData = null;
         GameCanvas.resourceOffsets = null;
      }
   }

   /**
    * Only the decoded tables are freed; the resource decodes again on its next preload, which draw
    * and sequence both call.
    */
   public static final void unload(int resId) {
      if (sequences == null)
         return;
      sequences[resId] = null;
      frameWidths[resId] = null;
      frameHeights[resId] = null;
      frameOffsetsX[resId] = null;
      frameOffsetsY[resId] = null;
      partModules[resId] = null;
      partX[resId] = null;
      partY[resId] = null;
      moduleWidths[resId] = null;
      moduleHeights[resId] = null;
      moduleX[resId] = null;
      moduleY[resId] = null;
   }

   /** Sets the animation and the frame inside it; the tick counter and restart stay. */
   public final void play(int animation, int frame) {
      this.animation = animation;
      this.currentFrame = frame;
      done = false;
   }

   /** Steps the animation: every interval ticks one frame on; the last frame wraps only while restart is set. */
   public final void update() {
      // frameTicks counts up first, so with interval 1 each call advances a frame.
      if (++frameTicks < interval)
         return;
      frameTicks = 0;
      if (currentFrame < sequence().length - 1) {
         currentFrame++;
      } else if (restart) {
         currentFrame = 0;
      } else {
         // Set only when a non-restarting animation has reached its last frame.
         done = true;
      }
   }

   public final boolean isDone() {
      // Also requires the last frame, so a later play with an earlier frame makes it false again.
      return done && currentFrame == sequence().length - 1;
   }

   public final void draw(Graphics g, int mode) {
      if (!visible)
         return;
      preload(resId);
      int[] seq = sequence();
      // currentFrame is clamped into the sequence, so a frame set past its end by play draws the
      // last one.
      int f = seq[Math.min(Math.max(currentFrame, 0), seq.length - 1)];
      imageIndex = (short) f;
      // With x 100, cameraX 40 and offset 8 the frame's left edge is at screen x 52.
      int left = x - GameCanvas.cameraX - (frameOffsetsX[resId][f] & 0xff);
      int top = y - GameCanvas.cameraY - (frameOffsetsY[resId][f] & 0xff);
      for (int i = 0; i < partModules[resId][f].length; i++) {
         int m = partModules[resId][f][i];
         // imageIndex above records the frame id drawn; a non-zero draw mode is passed to
         // drawSprite as its last flag.
         GameCanvas.drawSprite(g, (byte) imageId, moduleX[resId][m], moduleY[resId][m], moduleWidths[resId][m], moduleHeights[resId][m], left + (partX[resId][f][i] & 0xff), top + partY[resId][f][i], 0, mode != 0);
      }
   }

   private int[] sequence() {
      // Decodes the resource first, so sequence works even after unload.
      preload(resId);
      return sequences[resId][animation];
   }
}
