/*
 * Holds each unit, object, effect or cursor of a level together with the level-wide stocks: shots
 * per weapon level, captures, repairs and charges. The constructor decodes the sprite's resource
 * through TileMap and starts its animation. Each frame, tick moves a walker 2 pixels towards the
 * point set by startWalk. It also applies a pending order (action, on the sprite whose index in
 * GameData.sprites is target), and lets enemies fire or the mode-3 unit steer; update runs the
 * minigame modes 1 and 2 instead. The static draw helpers paint the 45-pixel panel below the
 * 275-pixel play area from these same stocks.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A unit, object, cursor or widget of the game. Its TileMap (frame) holds the position and plays
 * its animation. type: 0 own unit, 2 enemy, 3 object to capture, 5 special target, 7 level exit,
 * 9 script op, 10 cursor and panels, 13 returning enemy, 16 supply.
 * Cursor (playCursor) animations name the order fire gives: 0 walk, 1 none, 2 strike, 3 heavy shot,
 * 4 light shot, 5 capture, 6 take over, 7 repair, 9 pick up.
 */
public final class Sprite {
   public static int[] cooldowns = new int[9];
   public static short chargeTimer;
   public static short charges;
   public static Object frameCache;
   public static Object imageCache;
   public static Object dataCache;
   public static int shotsLeft;
   public static int shiftX;
   public static int shiftY;
   public static int shiftTop;
   public static int limitHigh;
   public static int limitLow;
   public static int selectedIndex;
   public static int[] currentValues = new int[3];
   public static int[] defaultValues = new int[]{3, 3, 3};
   public static int[] currentLimits = new int[3];
   public static int[] defaultLimits = new int[]{6, 6, 6};
   public static int stockCount;
   public static int stockMax;
   public static boolean[] slotUsed = new boolean[3];
   public static boolean needsRefresh;
   public static byte[] slotKinds = new byte[9];
   public static short[] slotValues = new short[9];
   public static short[] slotTimers = new short[9];
   public static byte[] counters = new byte[3];
   public static int blockTimer;
   public static int lockTimer;
   public static int hitX;
   public static int hitY;
   public static byte moveX = -10;
   public static byte moveY = -10;
   public static byte waitTime = -10;
   public static byte[] nextIndex = new byte[8];
   public static int pathLength = 3;
   public static short[] pathX = new short[3];
   public static short[] pathY = new short[3];
   public static short repairCount;
   public static short captureCount;
   /**
    * Shots left per weapon level: heavyAmmo is indexed by weaponLevels[0] and lightAmmo by
    * weaponLevels[1]. act takes one for each shot, and drawButton shows the current level's count.
    */
   public static short[] heavyAmmo = new short[3];
   public static short[] lightAmmo = new short[3];
   public static int[] weaponLevels = new int[2];

   public TileMap frame;
   public int type;
   public int kind;
   public int resId;
   public byte subtype;
   public int state;
   public int nextState;
   public int action;
   /**
    * For effect sprites, a negative slot means free in the pool; startEffect claims one by setting
    * it to 255.
    */
   public short slot = -1;
   public boolean removed;
   public boolean visible = true;
   public boolean queued;
   public boolean marked;
   public int life;
   public int maxHealth;
   public int id;
   /**
    * Index into GameData.sprites, -1 for none; release clears the cursor's target when it equals
    * this sprite's id.
    */
   public int target = -1;
   public byte facing;
   /**
    * Animation for facing 0; setFacing plays facingBase + facing, with facing 0..7 as directionOf
    * returns it.
    */
   public int facingBase;
   public short[] script;
   public short[] routeX;
   public short[] routeY;
   public int routeIndex;
   public short routeLength;
   public boolean frozen;
   public long frozenSince;
   public long deathTime;
   public int cellIndex = -1;
   public int score;
   public boolean selected;
   public boolean idle;
   public int delay;
   public int counter;
   public int variant;
   public int velocity;
   public int flashTimer;
   public int screenX;
   public int screenY;
   public int team;
   public byte ammo;
   public int dirY;
   public int tags;
   private int destX;
   private int destY;
   private boolean walking;
   /**
    * Draws left before drawCursor switches the cursor to animation 11; 0 means nothing pending.
    */
   private int actionTimer;

   public Sprite(int type, int kind, int resId, int animation, byte imageId, int x, int y) {
      this.type = type;
      this.kind = kind;
      this.resId = resId;
      frame = new TileMap(0);
      frame.load(resId);
      // The image given here replaces the slot that load took from the resource record.
      frame.imageId = imageId;
      GameCanvas.loadImage(imageId);
      frame.play(animation, 0);
      // Only type 6 plays its animation once and holds the last frame.
      frame.restart = type != 6;
      setPosition(x, y);
      life = maxHealth = 1;
      dirY = 1;
   }

   public final void draw(Graphics g) {
      if (frame != null && frame.visible)
         frame.draw(g, frame.drawMode);
   }

   public final void setPosition(int x, int y) {
      frame.x = x;
      frame.y = y;
      // The sort key follows y, so a sprite lower on the map gets a larger key.
      frame.sortKey = y;
   }

   public final void dispose(boolean all) {
      removed = true;
      walking = false;
      // With all set the frame is dropped too, which is why GameData.release checks frame before
      // disposing.
      if (all)
         frame = null;
   }

   /** Minigame logic (modes 1 and 2); elsewhere it steps the animation. */
   public final void update() {
      if (GameCanvas.gameMode == 1) {
         // In mode 1 a type-0 sprite in state 3 strikes once: every live enemy within 16 pixels of
         // the cursor on both axes is removed and counted, and each adds 10 through addScore. The
         // state drops back to 0 so the strike is not repeated.
         if (type == 0 && state == 3) {
            state = 0;
            for (int i = 1; i < GameCanvas.levelSpriteCount; i++) {
               Sprite s = GameData.sprites[i];
               if (s != null && !s.removed && s.type == 2 && Math.abs(s.frame.x - GameCanvas.playCursor.frame.x) < 16 && Math.abs(s.frame.y - GameCanvas.playCursor.frame.y) < 16) {
                  s.removed = true;
                  GameCanvas.targetsDone++;
                  GameCanvas.addScore((short) 0, (short) 10);
               }
            }
         } else if (type == 2 && !removed) {
            // Counter 0 means the target has not started: it waits 1 to 240 updates, the modulo
            // made non-negative by abs. It then moves right at 3 pixels when it starts left of x
            // 0, otherwise left at 3.
            if (counter == 0) {
               counter = 1 + Math.abs(GameCanvas.random.nextInt() % 240);
               velocity = frame.x < 0 ? 3 : -3;
            }
            if (--counter <= 0) {
               // Resetting to 1 makes it move on every later update, so a target at x -10 is at
               // -7, -4 and so on.
               counter = 1;
               setPosition(frame.x + velocity, frame.y);
               // The map is maxCameraX + 240 wide, so a target leaves and counts as done 20 pixels
               // past either side.
               if (frame.x < -20 || frame.x > GameData.maxCameraX + 260) {
                  removed = true;
                  GameCanvas.targetsDone++;
               }
            }
         }
      } else if (GameCanvas.gameMode == 2 && type != 0 && visible && !removed) {
         // In mode 2 counter is the target's remaining lifetime. It disappears when that runs out
         // or its life is gone, but scores only when killed: addScore gets (4, 30) for type 5 and
         // (0, 10) for any other type.
         if (--counter <= 0 || life <= 0) {
            if (life <= 0)
               GameCanvas.addScore((short) (type == 5 ? 4 : 0), (short) (type == 5 ? 30 : 10));
            removed = true;
            delay = 0;
         }
      }
      if (frame != null)
         frame.update();
      if (flashTimer > 0)
         flashTimer--;
   }

   /** Per-frame logic in modes 0, 3 and 4: walking, the order given by fire, enemy attacks. */
   public final void tick() {
      // Steps 2 pixels per tick along the larger axis, scaled on the other. For dx 10, dy 5, len
      // is 10, so it moves by (2, 1). Within 2 pixels on both axes it snaps onto the point and
      // starts the next waypoint of the route, if any.
      if (walking) {
         int dx = destX - frame.x;
         int dy = destY - frame.y;
         int step = 2;
         if (Math.abs(dx) <= step && Math.abs(dy) <= step) {
            setPosition(destX, destY);
            walking = false;
            // Route ended: routeX goes null so the next startWalk from outside runs alone.
            if (routeX != null && ++routeIndex < routeLength)
               startWalk(routeX[routeIndex], routeY[routeIndex]);
            else
               routeX = null;
         } else {
            facing = directionOf(dx, dy, false);
            int len = Math.max(Math.abs(dx), Math.abs(dy));
            setPosition(frame.x + dx * step / len, frame.y + dy * step / len);
         }
      }
      // An order from 2 to 9 on an existing target is applied once and then cleared. Action 8 has
      // no case in act and is only cleared; 11, set for a unit whose life ran out, lies outside
      // this range and stays.
      if (action >= 2 && action <= 9 && target >= 0 && target < GameData.sprites.length && GameData.sprites[target] != null) {
         act(GameData.sprites[target]);
         action = 0;
      }
      if (type == 2 || type == 13) {
         attackNearest();
      } else if (type == 0 && GameCanvas.gameMode == 3 && id == GameCanvas.playerIndex) {
         steer();
      }
      if (frame != null)
         frame.update();
      if (flashTimer > 0)
         flashTimer--;
   }

   /**
    * A heavy shot (3) costs one heavyAmmo and takes 2 life, a light shot (4) one lightAmmo and 1,
    * a strike (2) 1 with no cost. The effect kind is 0 for a light shot, or else the action
    * number.
    */
   private final void act(Sprite t) {
      switch (action) {
         case 2:
         case 3:
         case 4:
            if (action == 3)
               heavyAmmo[weaponLevels[0]]--;
            if (action == 4)
               lightAmmo[weaponLevels[1]]--;
            t.life -= action == 3 ? 2 : 1;
            t.flashTimer = 4;
            startEffect(action == 4 ? 0 : action, t.frame.x, t.frame.y);
            if (t.life <= 0) {
               t.removed = true;
               GameCanvas.addScore((short) 0, (short) 20);
            }
            GameCanvas.markAllDirty();
            GameCanvas.flags[9] = true;
            break;
         case 5:
         case 6:
            // A capture (5) uses one of captureCount; taking over (6) costs nothing. Both remove
            // the target and call addScore(1, 50).
            captureCount -= action == 5 ? 1 : 0;
            t.removed = true;
            GameCanvas.addScore((short) 1, (short) 50);
            GameCanvas.markAllDirty();
            break;
         case 7:
            repairCount--;
            t.life = t.maxHealth;
            startEffect(8, t.frame.x, t.frame.y);
            GameCanvas.addScore((short) 2, (short) 30);
            GameCanvas.markAllDirty();
            break;
         case 9:
            charges++;
            t.removed = true;
            GameCanvas.addScore((short) 3, (short) 10);
            break;
      }
   }

   /**
    * Fires once every 36 ticks. While frozen the counter does not advance, because the check
    * returns before ++counter.
    */
   private final void attackNearest() {
      if (frozen || ++counter < 36)
         return;
      counter = 0;
      // Scans the first unitCount sprites, where the own units sit. It hits the first type-0 one
      // within 60 pixels: squared distance under 3600, so dx 30, dy 50 gives 3400 and hits. It
      // fires one shot per volley.
      for (int i = 0; i < GameCanvas.unitCount; i++) {
         Sprite u = GameData.sprites[i];
         if (u != null && u.type == 0 && !u.removed && (u.frame.x - frame.x) * (u.frame.x - frame.x) + (u.frame.y - frame.y) * (u.frame.y - frame.y) < 60 * 60) {
            u.life--;
            u.flashTimer = 4;
            startEffect(7, u.frame.x, u.frame.y);
            if (u.life <= 0)
               u.action = 11;
            GameCanvas.flags[11] = true;
            return;
         }
      }
   }

   /** Mode 3: the unit rides on by itself; the arrows steer it and fire shoots the cursor's target. */
   private final void steer() {
      int keys = GameCanvas.heldKeys;
      // A held key in mask 0x808 moves the unit 3 left, one in 0x2010 moves it 3 right. The unit
      // always rides 1 pixel up per tick, clamped at y 0 and at x 0..maxCameraX + 239, the last
      // column of the map.
      int dx = (keys & 0x808) != 0 ? -3 : (keys & 0x2010) != 0 ? 3 : 0;
      setPosition(Math.max(0, Math.min(GameData.maxCameraX + 239, frame.x + dx)), Math.max(0, frame.y - 1));
      GameCanvas.playCursor.setPosition(frame.x, frame.y - 60);
      // Fire (mask 0x1001 of the keys pressed this frame) needs a shot left and a cursor target;
      // own units (type 0) cannot be hit.
      if ((GameCanvas.pressedKeys & 0x1001) != 0 && shotsLeft > 0 && GameCanvas.playCursor.target >= 0) {
         Sprite t = GameData.sprites[GameCanvas.playCursor.target];
         if (t != null && t.type != 0) {
            shotsLeft--;
            t.life--;
            t.flashTimer = 4;
            startEffect(0, t.frame.x, t.frame.y);
            if (t.life <= 0) {
               t.removed = true;
               GameCanvas.addScore((short) 0, (short) 20);
            }
            GameCanvas.flags[11] = true;
         }
      }
   }

   /**
    * Starts a free effect of the kind at (x, y), as script op 9 starts kind 1: kind 0 light shot,
    * 2 strike, 3 heavy shot, 7 enemy shell (mode 0), 8 repair. animateSprites frees it at its end.
    */
   private static final void startEffect(int kind, int x, int y) {
      // Claims the first free pool sprite of that kind. When all of that kind are busy the effect
      // is not shown.
      for (int i = 0; i < GameCanvas.effectPool.length; i++) {
         Sprite a = GameCanvas.effectPool[i];
         if (a != null && a.kind == kind && a.slot < 0) {
            a.slot = 255;
            a.setPosition(x, y);
            return;
         }
      }
   }

   /** A frozen unit only waits, and thaws three seconds after it froze. */
   public final void updateFrozen() {
      // Uses wall-clock time, so three seconds pass even while the game is paused; the unit comes
      // back at full life.
      if (System.currentTimeMillis() - frozenSince > 3000L) {
         frozen = false;
         visible = true;
         frame.visible = true;
         life = maxHealth;
      }
   }

   /**
    * Hides the sprite without marking it removed, and stops its walk.
    */
   public final void release() {
      walking = false;
      visible = false;
      frame.visible = false;
      if (GameCanvas.playCursor != null && GameCanvas.playCursor.target == id)
         GameCanvas.playCursor.target = -1;
   }

   /** A returning enemy of mode 3 comes back further up the road. */
   public final void recycle() {
      removed = false;
      visible = true;
      frame.visible = true;
      life = maxHealth;
      // Moves it 320 pixels, one screen height, further up with full life restored.
      setPosition(frame.x, frame.y - 320);
   }

   public final boolean isVisible() {
      // Tests only the anchor point against the 240x275 play area; a sprite partly on screen with
      // its anchor outside counts as not visible.
      return visible && frame.x >= GameCanvas.cameraX && frame.x < GameCanvas.cameraX + 240 && frame.y >= GameCanvas.cameraY && frame.y < GameCanvas.cameraY + 275;
   }

   /** Draws the cursor and plays a started action out. */
   public final void drawCursor(Graphics g) {
      // With ticks 5 the started animation is drawn five times before animation 11 takes over.
      if (actionTimer > 0 && --actionTimer == 0)
         frame.play(11, 0);
      draw(g);
      frame.update();
   }

   /** Holds the unit where it stands. */
   public final void place(int x, int y) {
      walking = false;
      routeX = null;
      setPosition(x, y);
   }

   /** Starts a walk to the waypoint. */
   public final void startWalk(short x, short y) {
      destX = x;
      destY = y;
      walking = true;
   }

   public final void setSubtype(byte mode) {
      subtype = mode;
   }

   /** Plays the cursor's animation 'animation' from frame 'from' for 'ticks' draws. */
   public final void startAction(byte from, byte animation, byte ticks) {
      frame.play(animation, from);
      actionTimer = ticks;
   }

   public final void setFacing(byte facing) {
      this.facing = facing;
      frame.play(facingBase + facing, 0);
   }

   public final boolean isReady() {
      return !walking && action == 0;
   }

   public final boolean canReach(int x, int y) {
      // Needs a free target cell and a straight trace of unblocked cells that ends exactly on (x,
      // y); the trace in mode 0 ignores units.
      return !GameData.isBlocked(x, y) && GameData.hasLineOfSight((short) frame.x, (short) frame.y, (short) x, (short) y);
   }

   public final int center(boolean xAxis) {
      // Uses the first frame of the current animation. With x 100, offset 8 and width 16 the
      // centre is 100 - 8 + 8 = 100.
      int f = TileMap.sequences[resId][frame.animation][0];
      if (xAxis)
         return frame.x - (TileMap.frameOffsetsX[resId][f] & 0xff) + (TileMap.frameWidths[resId][f] >> 1);
      return frame.y - (TileMap.frameOffsetsY[resId][f] & 0xff) + (TileMap.frameHeights[resId][f] >> 1);
   }

   public final void clamp() {
      // maxCameraX + 239 and maxCameraY + 274 are the last pixel of the map: a 30-tile map is 480
      // wide, maxCameraX is 240, so x is clamped to 479.
      setPosition(Math.max(0, Math.min(GameData.maxCameraX + 239, frame.x)), Math.max(0, Math.min(GameData.maxCameraY + 274, frame.y)));
   }

   /** True when the cursor lies on this sprite. */
   public final boolean isUnderCursor() {
      Sprite c = GameCanvas.playCursor;
      // Script ops (type 9) and the cursor and panels (type 10) are never under the cursor; others
      // count within 12 pixels on both axes.
      return type != 9 && type != 10 && Math.abs(c.frame.x - frame.x) < 12 && Math.abs(c.frame.y - frame.y) < 12;
   }

   /** For the cursor: true when it stands on ground no unit can enter. */
   public final boolean checkBlocked() {
      // Clears flags[14] as a side effect on every call.
      GameCanvas.flags[14] = false;
      return GameData.isBlocked(frame.x, frame.y);
   }

   public final boolean hasAbility(int ability) {
      // Ability n is bit n of tags; ability 2 tests the value 4.
      return (tags & (1 << ability)) != 0;
   }

   /** True when the controlled unit stands within the order's range of this sprite. */
   public final boolean isInRange(int rangeSq, short order) {
      // rangeSq is a squared distance: 1024 means 32 pixels.
      Sprite u = GameData.sprites[GameCanvas.playerIndex];
      int dx = u.frame.x - frame.x;
      int dy = u.frame.y - frame.y;
      return dx * dx + dy * dy <= rangeSq;
   }

   /** 0..7 clockwise from up, as GameCanvas.directions. */
   public static final byte directionOf(int dx, int dy, boolean exact) {
      int ax = Math.abs(dx);
      int ay = Math.abs(dy);
      if (ax > ay * 2)
         return (byte) (dx > 0 ? 2 : 6);
      if (ay > ax * 2)
         return (byte) (dy > 0 ? 4 : 0);
      if (dx > 0)
         return (byte) (dy > 0 ? 3 : 1);
      return (byte) (dy > 0 ? 5 : 7);
   }

   /** Fills the 45-pixel panel: the unit's life gauge, its name and the three order buttons. */
   public static final void drawPanel(Graphics g) {
      g.setColor(0);
      // The panel covers rows 275 to 319, below the play area.
      g.fillRect(0, 275, 240, 45);
      drawGauge(g, (byte) 0, (short) 4, (short) 280, (short) 80, (short) 6);
      drawStatus(g);
      for (byte b = 0; b < 3; b++)
         drawButton(g, b);
   }

   /** The mode-3 panel: life gauge and the shots left. */
   public static final void drawAltPanel(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 275, 240, 45);
      drawGauge(g, (byte) 0, (short) 89, (short) 294, (short) 91, (short) 6);
      GameCanvas.drawText(g, "" + shotsLeft, 4, 290, (byte) 4, 4, 240);
   }

   /** The score and time lines of the panel. */
   public static final void drawStatus(Graphics g) {
      g.setColor(0);
      g.fillRect(90, 276, 150, 12);
      GameCanvas.drawText(g, "" + GameCanvas.levelScore, 236, 278, (byte) 4, 8, 0);
      if (GameCanvas.gameMode == 4)
         GameCanvas.drawText(g, (GameCanvas.dayTicks / 60) + ":" + (GameCanvas.dayTicks % 60), 120, 278, (byte) 4, 4, 240);
   }

   /** Gauge 0 is the controlled unit's life; in the minigames the rounds left. */
   public static final void drawGauge(Graphics g, byte gauge, short x, short y, short w, short h) {
      int value = 0;
      int max = 1;
      // In the minigames the gauge shows targets left, out of 30 in mode 1 and 40 in mode 2.
      if (GameCanvas.gameMode == 1 || GameCanvas.gameMode == 2) {
         value = (GameCanvas.gameMode == 1 ? 30 : 40) - GameCanvas.targetsDone;
         max = GameCanvas.gameMode == 1 ? 30 : 40;
      } else if (GameData.sprites[GameCanvas.playerIndex] != null) {
         value = GameData.sprites[GameCanvas.playerIndex].life;
         max = GameData.sprites[GameCanvas.playerIndex].maxHealth;
      }
      g.setColor(0x404040);
      g.fillRect(x, y, w, h);
      g.setColor(0x40c040);
      // Life 3 of 6 on an 80-pixel gauge fills 40 pixels. A negative value draws empty, and max
      // below 1 is taken as 1 to avoid dividing by zero.
      g.fillRect(x, y, w * Math.max(0, value) / Math.max(1, max), h);
   }

   /** Button 0 shows the shots, 1 the captures, 2 the repairs left. */
   public static final void drawButton(Graphics g, byte button) {
      // The buttons sit at x 96, 144 and 192. Button 0 shows light shots when the controlled
      // unit's kind is 1, otherwise heavy shots.
      int x = 96 + button * 48;
      int value = button == 0 ? (GameData.sprites[GameCanvas.playerIndex] != null && GameData.sprites[GameCanvas.playerIndex].kind == 1 ? lightAmmo[weaponLevels[1]] : heavyAmmo[weaponLevels[0]]) : button == 1 ? captureCount : repairCount;
      g.setColor(0x203060);
      g.fillRect(x, 292, 44, 24);
      GameCanvas.drawText(g, "" + value, x + 4, 298, (byte) 4, 4, 240);
   }
}
