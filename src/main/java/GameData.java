import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One level: its map, its sprites, its trigger points and scripted sequences. Nearly all of it is
 * static; the instance carries the load steps and the tileset image slot.
 *
 * Level file "/l" + levelIndex (loadBinary container, little-endian payload):
 * u8 W, u8 H, W*H cells (bits 0-5 tile in the tileset, bit 6 drawn over the sprites, bit 7 blocks);
 * u8 playerIndex, u8 defaultPortraitAnim, u8 S sprites (the own units, type 0, first), each:
 * u8 modes, u8 type, u8 kind, u8 resId, u8 animation, u8 image, i16 x, i16 y, u8 life, u8 tags, u8 layer;
 * u8 Q sequences, each: u8 modes, i16 x, i16 y, u8 last step, u8 sticky, u8 entry,
 * u8 P waypoints (i16 x, i16 y), u8 O ops (11 x i16 script).
 * A sprite or sequence is part of the level in game mode m when bit m of its modes is set; slot
 * numbers count the sprites of the mode only.
 */
public final class GameData {
   public static final int TILE = 16;
   public static Sprite[] sprites = new Sprite[0];
   public static Sprite[] staticSprites = new Sprite[0];
   public static int staticCount;
   public static Sprite[] slots = new Sprite[0];
   public static int slotCount;
   public static int[] activeIdx = new int[0];
   public static int activeTotal;
   public static final boolean[] levelFlags = new boolean[]{true, false, true, false, true, false, false};
   public static final boolean[] unlocked = levelFlags;
   public static boolean ready;
   public static Image backImage;
   public static Graphics bufferGraphics;
   public static int offsetX;
   public static int offsetY;
   public static int scrollX;
   public static int scrollY;
   public static int maxCameraX;
   public static int maxCameraY;
   public static short[] lastSteps;
   public static boolean[] sequencePlayed;
   public static short[] triggerX;
   public static short[] triggerY;
   public static Sprite[][] sequenceOps;
   public static short[][] waypointX;
   public static short[][] waypointY;
   public static short triggerSlot;
   public static Sprite[] removedSprites;
   public static int removedCount;
   public static int[] entries;
   public static int selected;
   public static boolean hasTarget;
   public static boolean[] sticky;
   public static long savedTime;
   public static short defaultPortraitAnim;
   private static byte[] level;
   private static int mapWidth;
   private static int mapHeight;
   private static int spriteStart;

   public int imageIndex;

   public GameData() {
      if (backImage == null) {
         backImage = Image.createImage(240, 320);
         bufferGraphics = backImage.getGraphics();
      }
   }

   /** The menus' backdrop: the map of the current level, no sprites. */
   public final void load() {
      readMap();
   }

   public final void init() {
      readMap();
      byte[] d = level;
      GameCanvas.playerIndex = d[GameCanvas.readPos++];
      defaultPortraitAnim = (short) (d[GameCanvas.readPos++] & 0xff);
      spriteStart = GameCanvas.readPos;
      int total = d[GameCanvas.readPos++];
      int count = 0;
      GameCanvas.unitCount = 0;
      for (int i = 0; i < total; i++, GameCanvas.readPos += 13) {
         if (inMode(d[GameCanvas.readPos])) {
            count++;
            if (d[GameCanvas.readPos + 1] == 0)
               GameCanvas.unitCount++;
         }
      }
      GameCanvas.levelSpriteCount = count;
      sprites = new Sprite[count + 30];
      removedSprites = new Sprite[count];
      slots = new Sprite[0];
      slotCount = 0;
      staticSprites = new Sprite[0];
      staticCount = 0;
      activeIdx = new int[0];
      activeTotal = 0;
      int all = GameCanvas.readUnsignedByte(d);
      int sequencesStart = GameCanvas.readPos;
      int q = 0;
      for (int k = 0; k < all; k++) {
         if (inMode(d[GameCanvas.readPos]))
            q++;
         skipSequence(d);
      }
      GameCanvas.readPos = sequencesStart;
      GameCanvas.sequenceCount = (short) q;
      triggerX = new short[q];
      triggerY = new short[q];
      lastSteps = new short[q];
      sticky = new boolean[q];
      entries = new int[q];
      sequencePlayed = new boolean[20];
      sequenceOps = new Sprite[q][];
      waypointX = new short[q][];
      waypointY = new short[q][];
      for (int k = 0; k < q; k++) {
         while (!inMode(d[GameCanvas.readPos]))
            skipSequence(d);
         GameCanvas.readPos++;
         triggerX[k] = GameCanvas.readShort(d);
         triggerY[k] = GameCanvas.readShort(d);
         lastSteps[k] = GameCanvas.readUnsignedByte(d);
         sticky[k] = d[GameCanvas.readPos++] != 0;
         entries[k] = d[GameCanvas.readPos++];
         int p = GameCanvas.readUnsignedByte(d);
         waypointX[k] = new short[p];
         waypointY[k] = new short[p];
         for (int i = 0; i < p; i++) {
            waypointX[k][i] = GameCanvas.readShort(d);
            waypointY[k][i] = GameCanvas.readShort(d);
         }
         int o = GameCanvas.readUnsignedByte(d);
         sequenceOps[k] = new Sprite[o];
         for (int i = 0; i < o; i++) {
            Sprite op = new Sprite(9, 0, 4, 0, (byte) 0, 0, 0);
            op.script = new short[11];
            for (int j = 0; j < 11; j++)
               op.script[j] = GameCanvas.readShort(d);
            sequenceOps[k][i] = op;
         }
      }
   }

   /** (Re)creates the level sprites in sprites[0..levelSpriteCount). */
   public final void build() {
      byte[] d = level;
      GameCanvas.readPos = spriteStart;
      GameCanvas.readPos++;
      for (int i = 0; i < GameCanvas.levelSpriteCount; i++) {
         while (!inMode(d[GameCanvas.readPos]))
            GameCanvas.readPos += 13;
         GameCanvas.readPos++;
         int type = d[GameCanvas.readPos++];
         int kind = d[GameCanvas.readPos++];
         int resId = d[GameCanvas.readPos++];
         int animation = d[GameCanvas.readPos++];
         byte image = d[GameCanvas.readPos++];
         int x = GameCanvas.readShort(d);
         int y = GameCanvas.readShort(d);
         Sprite s = new Sprite(type, kind, resId, animation, image, x, y);
         s.life = s.maxHealth = d[GameCanvas.readPos++];
         s.tags = d[GameCanvas.readPos++];
         s.frame.layer = d[GameCanvas.readPos++];
         s.facingBase = animation;
         s.frame.restart = true;
         s.id = i;
         sprites[i] = s;
      }
   }

   /** Resets the run state and sets the start camera on the controlled unit. */
   public final void restore() {
      for (int i = 0; i < sequencePlayed.length; i++)
         sequencePlayed[i] = false;
      for (int i = 0; i < removedSprites.length; i++)
         removedSprites[i] = null;
      removedCount = 0;
      scrollX = 0;
      scrollY = 0;
      Sprite unit = sprites[GameCanvas.playerIndex];
      GameCanvas.targetX = 0;
      GameCanvas.targetY = 0;
      if (unit != null) {
         GameCanvas.targetX = Math.max(0, Math.min(maxCameraX, unit.frame.x - 120));
         GameCanvas.targetY = Math.max(0, Math.min(maxCameraY, unit.frame.y - 137));
         GameCanvas.playCursor.setPosition(unit.frame.x + (GameCanvas.directions[unit.facing][0] << 4), unit.frame.y + (GameCanvas.directions[unit.facing][1] << 4));
      }
   }

   /** The level's stock of shots, captures and repairs. */
   public final void prepare() {
      Sprite.heavyAmmo = new short[]{6, 8, 10};
      Sprite.lightAmmo = new short[]{12, 16, 20};
      Sprite.weaponLevels = new int[]{0, 0};
      Sprite.captureCount = 3;
      Sprite.repairCount = 3;
      Sprite.charges = 0;
   }

   public final void release() {
      for (int i = 0; i < sprites.length; i++) {
         if (sprites[i] != null && sprites[i].frame != null)
            sprites[i].dispose(false);
         sprites[i] = null;
      }
   }

   public static final void freeResources() {
      level = null;
      sequenceOps = null;
      waypointX = null;
      waypointY = null;
      removedSprites = null;
   }

   private final void readMap() {
      int index = GameCanvas.levelIndex < 0 ? 0 : GameCanvas.levelIndex;
      level = GameCanvas.loadBinary("/l" + index);
      GameCanvas.readPos = 0;
      mapWidth = level[GameCanvas.readPos++] & 0xff;
      mapHeight = level[GameCanvas.readPos++] & 0xff;
      GameCanvas.readPos += mapWidth * mapHeight;
      maxCameraX = mapWidth * TILE - 240;
      maxCameraY = mapHeight * TILE - 275;
      imageIndex = levelFlags[index] ? 29 : 3;
      GameCanvas.loadImage(imageIndex);
   }

   private static final void skipSequence(byte[] d) {
      GameCanvas.readPos += 8;
      int points = GameCanvas.readUnsignedByte(d);
      GameCanvas.readPos += 4 * points;
      int ops = GameCanvas.readUnsignedByte(d);
      GameCanvas.readPos += 22 * ops;
   }

   private static final boolean inMode(byte modes) {
      return (modes & (1 << GameCanvas.gameMode)) != 0;
   }

   public static final boolean isBlocked(int x, int y) {
      return (cell(x, y) & 0x80) != 0;
   }

   private static final int cell(int x, int y) {
      int cx = x / TILE;
      int cy = y / TILE;
      if (x < 0 || y < 0 || cx >= mapWidth || cy >= mapHeight)
         return 0x80;
      return level[2 + cy * mapWidth + cx] & 0xff;
   }

   /** Ground (first) or the cells drawn over the sprites, seen from scrollX/scrollY. */
   public final void drawLayer(Graphics g, boolean first) {
      draw(g, first, scrollX, scrollY, 0, 0);
   }

   public final void paint(Graphics g, int x, int y) {
      draw(g, true, scrollX, scrollY, x, y);
      draw(g, false, scrollX, scrollY, x, y);
   }

   private final void draw(Graphics g, boolean first, int viewX, int viewY, int x, int y) {
      for (int cy = viewY / TILE; cy <= (viewY + 320) / TILE && cy < mapHeight; cy++) {
         for (int cx = viewX / TILE; cx <= (viewX + 240) / TILE && cx < mapWidth; cx++) {
            int c = level[2 + cy * mapWidth + cx] & 0xff;
            if (((c & 0x40) == 0) == first)
               GameCanvas.drawSprite(g, (byte) imageIndex, (c & 0x3f) * TILE, 0, TILE, TILE, x + cx * TILE - viewX, y + cy * TILE - viewY, 0, false);
         }
      }
   }

   /** Walks from (fx, fy) towards (tx, ty) and returns the last free point; mode 1 also stops at units. */
   public static final int[] tracePath(int fx, int fy, int tx, int ty, byte mode, boolean draw) {
      int[] at = new int[]{fx, fy};
      int self = unitAt(fx, fy, -1);
      int goal = unitAt(tx, ty, self);
      int steps = Math.max(Math.abs(tx - fx), Math.abs(ty - fy)) / 4 + 1;
      boolean reached = true;
      for (int i = 1; i <= steps; i++) {
         int px = fx + (tx - fx) * i / steps;
         int py = fy + (ty - fy) * i / steps;
         int unit = mode == 1 ? unitAt(px, py, self) : -1;
         if (isBlocked(px, py) || (unit >= 0 && unit != goal)) {
            reached = false;
            break;
         }
         at[0] = px;
         at[1] = py;
      }
      if (draw) {
         Graphics g = GameCanvas.graphics;
         g.setClip(0, 0, 240, 275);
         g.setColor(reached ? 0x00ff00 : 0xff0000);
         g.drawLine(fx - GameCanvas.cameraX, fy - GameCanvas.cameraY, at[0] - GameCanvas.cameraX, at[1] - GameCanvas.cameraY);
         GameCanvas.flags[13] = reached;
      }
      return at;
   }

   /** The index of a unit standing on the segment, other than those at its two ends; -1 when none. */
   public static final int findObstacle(int fx, int fy, int tx, int ty, byte mode, short ignore) {
      int from = unitAt(fx, fy, ignore);
      int to = unitAt(tx, ty, ignore);
      int steps = Math.max(Math.abs(tx - fx), Math.abs(ty - fy)) / 4 + 1;
      for (int i = 1; i < steps; i++) {
         int found = unitAt(fx + (tx - fx) * i / steps, fy + (ty - fy) * i / steps, ignore);
         if (found >= 0 && found != from && found != to && (mode != 2 || sprites[found].type != 9))
            return found;
      }
      return -1;
   }

   public static final boolean hasLineOfSight(short x0, short y0, short x1, short y1) {
      int[] end = tracePath(x0, y0, x1, y1, (byte) 0, false);
      return end[0] == x1 && end[1] == y1;
   }

   private static final int unitAt(int x, int y, int ignore) {
      for (int i = 0; i < GameCanvas.levelSpriteCount && i < sprites.length; i++) {
         Sprite s = sprites[i];
         if (i != ignore && s != null && !s.removed && s.visible && Math.abs(s.frame.x - x) < 8 && Math.abs(s.frame.y - y) < 8)
            return i;
      }
      return -1;
   }
}
