import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static boolean running = true;
    public static int currentLevelIndex = -1;
    public static GameData screen = null;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static boolean paused = false;
    public static boolean[] flags = new boolean[28]; // Some boolean-flags for various events.
    public static final short[] frameOffset1 = {0, 0, 449, 0, 449, 0, 443};
    public static final byte[] frameKinds = {0, 0, 0, 3, 0, 0, 3};
    public static int keyState2 = 0;
    public static int keyState = 0;
    public static int attackCount = 0;
    public static boolean cameraMoved = false;
    public static short heroKey = 0;
    public static Sprite cursor;
    public static boolean[] availableSlots;
    private static byte selectedBarracksLevel = 0;
    public static byte lastDifficulty = 0;
    public static Image spriteSheet;
    public static int[] pixelBuffer;
    public static final byte[] saveBuffer = new byte[1001];
    public static boolean dirty;
    public static int phase2 = 0;
    public static byte gameMode = 0;
    public static long elapsedMillis = 0;
    public static Random random = new Random();
    public static short pendingIndex = 4;
    public static int[] pendingSlots = {-1, -1, -1, -1};
    /**
     * Eight unit steps clockwise starting from up, as (dx, dy).
     */
    public static final byte[][] directions = {{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
    public static int displayMode;
    public static int buttonDelay = 0;
    public static int changeCounter = 0;
    /**
     * Paired with offsetsY, this gives an 8-step loop used to jitter the aura and the hero.
     */
    public static final short[] dirOffsets = {-2, -1, 0, 1, 2, 1, 0, -1};
    public static final short[] offsetsY = {0, -1, -2, -1, 0, 1, 2, 1};
    public static int idleTicks = 0;
    public static int auraWidth = 0;
    public static int auraHeight = 0;
    public static boolean[] actionFlags = new boolean[3];
    public static Image[] images = new Image[50];
    public static short cooldown2 = -1;
    public static byte playerIndex = -1;
    public static TileMap backBuffer;
    public static TileMap cursor2;
    public static Sprite[] effects = null;
    public static Sprite hero;
    public static int cursorIndex = -1;
    public static byte levelIndex = 0;
    public static short backgroundIndex = -1;
    public static short[] baseScores = new short[6];
    public static short combo;
    public static byte combo2 = 0;
    public static Random random2;
    public static byte difficulty2;
    public static int currentScreen;
    public static int cooldown;
    public static int lineCount;
    public static int scrollOffset;
    private static String[] lines = new String[150];
    public static int scrollPos = 0;
    public static String[] names = new String[10];
    public static long[] playerScores = new long[10];
    public static byte[] byteTable = new byte[10];
    private static boolean isFirstRun = true;
    private static boolean isDebug = false;
    public static byte keyCode = 0;
    public static byte unitCount = 0;
    public static byte actionState = 0;
    private static byte[] packBytes;
    private static int frameLimit = 10 + 50;
    private static int frameTime = 10 + 23;
    private static int bonusTimer = 0;
    private static int bonusLimit = 0;
    private static long packTime = 0;
    private static String packName;
    private static byte phaseFlag = 0;
    private static byte textIndex = 0;
    private static int sfxCount = 0;
    private static int blinkToggle = 0;

    private static final void drawScoreScreen(Graphics g) {
        // Scrolling is enabled only with more than 6 entries. scrollPos stays in 0..4, showing
        // entries scrollPos..scrollPos+5 of the 10.
        if (6 < saveBuffer[11]) {
            if ((GameCanvas.scrollPos < 4) && ((GameCanvas.keyState & 0x8004) != 0)) {
                GameCanvas.scrollPos++;
                GameCanvas.flags[2] = true;
            }
            if ((GameCanvas.scrollPos > 0) && ((GameCanvas.keyState & 0x202) != 0)) {
                GameCanvas.scrollPos--;
                GameCanvas.flags[2] = true;
            }
        }
        // Forced true, so the panel is redrawn on every call. It is cleared again at the end.
        flags[2] = true;
        if (flags[2]) {
            int yy = 113 + images[5].getHeight();
            if ((currentScreen == 18) && (saveBuffer[5] == 1)) {
                if (flags[15]) {
                    drawText(g, getText(163), 8, yy, (byte) 4, 1, 224);
                }
                yy += 13;
                cursor2.setAnimation(11 + saveBuffer[10], 0);
                int yOffSet1 = yy + 7;
                // Centres the frame horizontally on the 240-pixel screen and then removes its draw
                // offset.
                int xOffSet1 = (240 - (TileMap.frameWidths[27][TileMap.animFrames[27][11][cursor2.frame]] & 0xff)) >> 1;
                yOffSet1 -= TileMap.frameOffsetsY[27][TileMap.animFrames[27][11][cursor2.frame]] & 0xff;
                xOffSet1 -= TileMap.frameOffsetsX[27][TileMap.animFrames[27][11][cursor2.frame]] & 0xff;
                cursor2.x = xOffSet1 + GameCanvas.cameraX;
                cursor2.y = yOffSet1 + GameCanvas.cameraY;
                cursor2.draw(g, 0);
                yy = yy + 7 + 7 + (TileMap.frameHeights[27][TileMap.animFrames[27][11][cursor2.frame]] & 0xff);
            }
            int sy = yy - 5;
            int sx = 0;
            int sHeight = 142;
            if (currentScreen == 18) {
                sHeight = 88;
            }
            drawPanel(g, 5, sy, 230, sHeight, 13462801, 5580324, 0, false);
            if (currentScreen == 18) {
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
                cursor2.setAnimation(4, 0);
                int len = 10;
                int xp = (sx - (TileMap.frameOffsetsX[27][TileMap.animFrames[27][4 + cursor2.animation][cursor2.frame]] & 0xff)) + 10;
                if (len > GameCanvas.scrollPos + 6) {
                    len = GameCanvas.scrollPos + 6;
                }
                for (int i = GameCanvas.scrollPos; i < len; i++) {
                    cursor2.setAnimation(4 + byteTable[i], 0);
                    sy = yy - (TileMap.frameOffsetsY[27][TileMap.animFrames[27][4 + cursor2.animation][cursor2.frame]] & 0xff);
                    cursor2.x = xp + GameCanvas.cameraX;
                    cursor2.y = sy + GameCanvas.cameraY;
                    g.setClip(0, 0, 240, 320);
                    cursor2.draw(g, 0);
                    int yos = sy + (((TileMap.frameHeights[27][TileMap.animFrames[27][4 + cursor2.animation][cursor2.frame]] & 0xff) - 10) >> 1);
                    drawText(g, String.valueOf(i + 1), 0, yos, (byte) 4, 8, 40);
                    drawText(g, names[i], 55, yos, (byte) 4, 4, 240);
                    drawText(g, "" + playerScores[i], 0, yos, (byte) 4, 8, 230);
                    yy += 22;
                }

                drawScrollArrows(g, GameCanvas.scrollPos > 0, GameCanvas.scrollPos + 6 < 10);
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
        final Sprite mySprite = GameData.entities[GameCanvas.playerIndex];
        Sprite sprite = null;
        GameCanvas.cursorIndex = -1;
        int shortestOne = -1;
        for (int i = 0; i < GameData.entities.length; i++) {
            if (GameData.entities[i] != null) {
                if (((!GameData.entities[i].dead) && GameData.entities[i].visible && ((GameData.entities[i].type != 2) || (GameData.entities[i].anim.animation < 83 || GameData.entities[i].anim.animation > 88)))) {
                    if (GameData.entities[i].isTargetable()) {
                        if (((shortestOne == -1) || ((GameData.entities[shortestOne] != null) && (GameData.entities[i].anim.y > GameData.entities[shortestOne].anim.y)))
                                || (shortestOne == GameCanvas.playerIndex)) {
                            shortestOne = i;
                        }
                    }
                }
            }
        }
        // Force new path-finding if the previous target was lost.
        if ((GameCanvas.hero.targetIndex != -1) && (shortestOne == -1) && !GameCanvas.flags[14]) {
            teleport = false;
            GameCanvas.flags[14] = true;
        }

        // hero.targetIndex is updated before the early return below, so it changes even while the
        // player is in state 12.
        GameCanvas.hero.targetIndex = shortestOne;
        if (mySprite != null && mySprite.state == 12 && mySprite.nextState != 11) {
            return;
        }
        if (shortestOne != -1) {
            sprite = GameData.entities[shortestOne];
            GameCanvas.cursorIndex = sprite.id;
            if (sprite.type == 16) {
                if (GameCanvas.flags[20]) {
                    GameCanvas.hero.anim.setAnimation(0, 0);
                } else {
                    int render = findEntityIndex(sprite.id);
                    if (GameCanvas.hero.anim.animation != 9 && ((render == -1) || (render == GameCanvas.playerIndex))) {
                        GameCanvas.hero.anim.setAnimation(9, 0);
                        mySprite.targetIndex = sprite.id;
                    }
                }
                return;
            } else if (sprite.type == 7 || sprite.type == 15) {
                updatePlayerAction(true, sprite);
                return;
            } else if ((sprite.type == 5 && sprite.kind != 2)
                    || (mySprite.kind != 2 && sprite.type == 3)
                    || (mySprite.kind == 2 && sprite.type == 3 && sprite.anim.animation == 3)) {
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
        if (GameCanvas.isDebug = GameCanvas.flags[14] ? GameCanvas.hero.updatePath() : GameCanvas.isDebug) {
            GameCanvas.isFirstRun = false;
            if (GameCanvas.flags[19] && !GameCanvas.flags[13] && GameCanvas.hero.anim.animation == 15) {
                // Short-circuits on shortestOne == -1, so sprite is null only when it is not
                // dereferenced.
                if ((shortestOne == -1) || (sprite.type != 2)) {
                    GameCanvas.hero.anim.animation = 0;
                }

            }
        } else {
            // Without a teleport, the direct or path decision comes from line of sight between the
            // player and the hero.
            if (!teleport) {
                GameCanvas.isFirstRun = GameData.hasLineOfSight((short) mySprite.anim.x, (short) mySprite.anim.y, (short) GameCanvas.hero.anim.x, (short) GameCanvas.hero.anim.y);
            }
        }
        updatePlayerAction(GameCanvas.isFirstRun, sprite);
    }

    /**
     * A damaged type 0 entity can only be repaired. At full health it returns false without trying
     * a capture.
     */
    private static final boolean canAttackUnit(final int g) {
        if (GameData.entities[g].type == 0) {
            if (GameData.entities[g].health != GameData.entities[g].maxHealth) {
                if (tryCommandUnit(21904, (short) 7, g, Sprite.repairCount)) {
                    return true;
                }
                return false;
            }
        } else if (GameData.entities[g].type == 2 && GameData.entities[g].kind == 3) {
            if (tryCommandUnit(39601, (short) 6, g, (short) 1)) {
                return true;
            }
        } else {
            if (GameData.entities[g].type == 2 && GameData.entities[g].kind != 3 && tryCommandUnit(2304, (short) 2, g, (short) 1)) {
                return true;
            }
            if ((GameData.entities[g].type != 3 || (GameData.entities[g].type == 3 && GameData.entities[g].kind != 0))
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
        if (GameData.entities[playerIndex].kind == 0) {
            if (tryCommandUnit(139 * 139, (short) 3, g, Sprite.heavyAmmo[Sprite.weaponLevels[0]])) {
                nudgeUnit(g);
                return true;
            }
        } else if (GameData.entities[playerIndex].kind == 1) {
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
            final int x = GameCanvas.hero.anim.x - (W >> 1) - GameCanvas.cameraX;
            final int y = GameCanvas.hero.anim.y - (H >> 1) - GameCanvas.cameraY;
            // Hatch everything around the window centred on the hero.
            drawHatchedArea(graphics, 0, 0, 240, y);
            drawHatchedArea(graphics, 0, y, x, H);
            drawHatchedArea(graphics, x + W, y, 240 - (x + W), H);
            drawHatchedArea(graphics, 0, y + H, 240, 275 - H - y);

            graphics.setClip(0, 0, 240, 275);
            // idleTicks steps through the 8-entry offset loop, one entry per frame.
            drawSprite(graphics, (byte) 31, 0, 0, W + 40, H + 40, x + dirOffsets[idleTicks] - 20, y + offsetsY[idleTicks] - 20, 0, false);
            idleTicks = (idleTicks + 1) % 8;
            if (GameCanvas.hero.anim.animation == 14 || GameCanvas.hero.anim.animation == 15) {
                // The hero is shifted only for drawing and restored straight after, so its real
                // position is unchanged.
                GameCanvas.hero.anim.x += dirOffsets[idleTicks];
                GameCanvas.hero.anim.y += offsetsY[idleTicks];
                GameCanvas.hero.draw(graphics);
                GameCanvas.hero.anim.x -= dirOffsets[idleTicks];
                GameCanvas.hero.anim.y -= offsetsY[idleTicks];
            }
        }
    }

    private static final void drawPathToTarget() {
        flags[13] = false;
        if (cursorIndex != -1) {
            int targetX = 0, targetY = 0;
            targetX = GameData.entities[cursorIndex].anim.x;
            targetY = GameData.entities[cursorIndex].anim.y;
            GameData.tracePath(GameData.entities[playerIndex].anim.x, GameData.entities[playerIndex].anim.y, targetX, targetY, (byte) 1, true);
        }
    }

    private static final void nudgeUnit(int g) {
        if (GameData.entities[g].type == 2) {
            if (GameData.entities[g].hasAbility(1)) {
                if (GameData.entities[g].dirY < 0) {
                    hero.anim.y--;
                } else {
                    hero.anim.y++;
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
        int fromX = GameData.entities[playerIndex].anim.x;
        int fromY = GameData.entities[playerIndex].anim.y;
        int toX = hero.anim.x;
        int toY = hero.anim.y;
        if (GameData.entities[g].type == 2) {
            toX = GameData.entities[g].anim.x;
            toY = GameData.entities[g].anim.y;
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
        if (((sprite = GameData.entities[g]).type == 2)
                && (sprite.kind == 6)
                && (sprite.state == 6)) {
            return false;
        }
        if (((sprite.type == 5) && (sprite.kind == 2) && (fromState == 2)) && !flags[19]) {
            return false;
        }
        if (flags[19]) {
            // A count of zero or less blocks the action unless gameMode is 4.
            if (GameCanvas.gameMode != 4 && (to <= 0 || (!flags[13] && !GameCanvas.hasClearPath(g, fromState == 0)))) {
                GameCanvas.hero.anim.setAnimation(15, 0);
            } else {
                GameCanvas.hero.anim.setAnimation(14, 0);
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
                if (hero.anim.animation != fromState) {
                    hero.anim.setAnimation(fromState, 0);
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
                if (GameCanvas.hero.anim.animation != 0) {
                    GameCanvas.hero.anim.setAnimation(0, 0);
                }
            } else {
                GameCanvas.hero.anim.setAnimation(1, 0);
            }
        } else if ((p == null) || (p.type == 14)) {
            if ((GameCanvas.hero.anim.animation == 14) || (GameCanvas.hero.anim.animation == 15)) {
                GameCanvas.hero.anim.setAnimation(1, 0);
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
        if (actionState == 2 || actionState == 8) {
            return;
        }

        byte type = (byte) (g.tags & 1);
        // True only when bit 0 of tags is set.
        if (type >= 1 && type <= 1) {
            unitCount++;
        }

        if (g.type == 0) {
            // backgroundIndex 0 moves to 4 only once, so combo2 grows once per transition.
            if (backgroundIndex == 0) {
                backgroundIndex = 4;
                combo2++;
            }
            actionState = 4;
        } else if (keyCode > 0) {
            // When the number of acted units reaches the number of selected units counted in
            // countUnitSelection, actionState becomes 2.
            if (keyCode == unitCount) {
                actionState = 2;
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
            keyCode++;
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
                names[i] = names[i - 1];
                playerScores[i] = playerScores[i - 1];
                byteTable[i] = byteTable[i - 1];
            }
            names[index] = name;
            playerScores[index] = combo;
            byteTable[index] = saveBuffer[10];
        } else {
            if (saveBuffer[11] < 10) {
                names[saveBuffer[11]] = new String(name);
                playerScores[saveBuffer[11]] = combo;
                byteTable[saveBuffer[11]] = saveBuffer[10];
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
            if (combo > playerScores[i]) {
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
        return (packBytes[(index = i << 2)] & 0xff) << 24 | (packBytes[index + 1] & 0xff) << 16 | (packBytes[index + 2] & 0xff) << 8 | (packBytes[index + 3] & 0xff);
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
        packTime = System.currentTimeMillis();
        phaseFlag = 0;
        bonusLimit = Math.abs(random2.nextInt()) % 24 + 15;
        bonusTimer = Math.abs(random2.nextInt()) % 20 + 15;
        frameTime = Math.abs(Math.abs(random2.nextInt()) % 49 + 10);
        frameLimit = Math.abs(Math.abs(random2.nextInt()) % 40 + 10);
        // Re-rolls the adjustable pair while both values are within 3 of their targets, so a round
        // never starts close to matching. frameTime lands in 10..58 and frameLimit in 10..49. The
        // outer Math.abs keeps them non-negative.
        while ((Math.abs(bonusTimer - frameLimit) < 3) && (Math.abs(bonusLimit - frameTime) < 3)) {
            frameTime = Math.abs(Math.abs(random2.nextInt()) % 49 + 10);
            frameLimit = Math.abs(Math.abs(random2.nextInt()) % 40 + 10);
        }
        // Level 5 picks text 192, every other level picks 191.
        if (levelIndex == 5) {
            textIndex = 1;
        } else {
            textIndex = 0;
        }
        packName = getText(191 + textIndex);
        scrambleText();
    }

    private static final void drawTitleScreen(Graphics g, int x, int y) {
        backBuffer.x = GameCanvas.cameraX;
        backBuffer.y = GameCanvas.cameraY;
        backBuffer.setAnimation(0, 0);
        backBuffer.draw(g, 0);

        backBuffer.y += TileMap.frameHeights[26][0];
        backBuffer.setAnimation(1, 0);
        g.setClip(0, 0, 240, 320);
        backBuffer.draw(g, 0);

        g.setColor(0x12211B);
        g.fillRect(18, 214, 203, 36);
        // blinkToggle flips every frame, so while phaseFlag is 1 the box alternates between dark
        // and black.
        if (blinkToggle == 1 && phaseFlag == 1 && (phase2 != 3)) {
            g.setColor(0x000000);
            g.fillRect(18, 214, 202, 36);
        }
        blinkToggle = 1 - blinkToggle;

        // The wave offset advances 8 pixels a frame. Once it reaches 199 it is pulled back in
        // steps of 2 * frameTime until it is below 49, with at most 20 steps. For example,
        // frameTime 30 takes 200 to 140, then 80, then 20.
        sfxCount = sfxCount + 8;
        if (sfxCount >= 199) {
            for (int i = 0; i < 20; i++) {
                sfxCount = sfxCount - 2 * frameTime;
                if (sfxCount < 49) {
                    break;
                }
            }
        }

        // Centres lineCount lines of 10 pixels in the 32-pixel text box. For example, 2 lines
        // start at 214 + 6 = 220.
        int pos = 214 + ((32 - lineCount * 10) / 2);

        if (phase2 != 3) {
            for (int i = 0; i < lineCount; i++) {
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
        asi = count + (sfxCount / (2 * base));
        for (int i = -asi; i < count; i++) {
            for (int j = 0; j < 2 * base; j++) {
                int x = 0;
                // Each segment joins the previous pixel's height to this one, so y carries over
                // between iterations.
                if ((x = 18 + 2 * base * i + j + sfxCount) >= 0) {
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
        if (phaseFlag != 0) {
            if (phaseFlag == 1 && ((System.currentTimeMillis() - packTime) > 3000)) {
                packTime = System.currentTimeMillis();
                phaseFlag = 2;
                scrollOffset = 0;
                lineCount = 0;
                packName = getText(191 + textIndex);
                wrapText(getText(191 + textIndex), 180);
                return;
            }
            if (System.currentTimeMillis() - packTime > 3000) {

                cooldown2 = -1;

                backgroundIndex = 1;
                actionState = (byte) 2;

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
        if ((Math.abs(bonusTimer - frameLimit) == 0) && (Math.abs(bonusLimit - frameTime) == 0)) {
            packTime = System.currentTimeMillis();
            phaseFlag = 1;
            scrollOffset = 0;
            lineCount = 0;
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
                frameTime++;
                if (frameTime > 10 + 50) {
                    frameTime = 10 + 50;
                }
                recreateText = true;
            } else if ((GameCanvas.keyState2 & 0x808) != 0) {
                frameTime--;
                if (frameTime < 10) {
                    frameTime = 10;
                }
                recreateText = true;
            }
            if (recreateText) {
                scrambleText();
            }
            return;
        }
    }

}
