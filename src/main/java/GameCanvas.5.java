import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas
  implements Runnable
{

    public static boolean running = true;
    public static int currentLevelIndex = -1;
    public static World screen = null;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static boolean paused = false;
    public static boolean[] flags = new boolean[28];
    public static ByteArrayInputStream[] streams = null;
    public static Player player = null;
    public static String[] mimeTypes = {
            "audio/x-tone-seq", "audio/x-wav", "audio/midi"
    };
    public static final short[] frameOffset1 = {
            0, 0, 449, 0, 449, 0, 443
    };
    public static final short[] frameCount2 = {
            0, 0, 129, 0, 129, 0, 73
    };
    public static final short[] cycleDelays = {
            0, 0, 0, 209, 0, 209, 209
    };
    public static final byte[] directions2 = {
            0, 1, 0, 0, 1, 2, 2
    };
    public static int attackCount = 0;
    public static boolean cameraMoved = false;
    public static boolean[] availableSlots;
    private static byte cursorRow = 0;
    private static byte col = 0;
    public static byte mode = 0;
    public static Image spriteSheet;
    public static InputStream resourceStream = null;
    public static boolean dirty;
    public static boolean hidden = false;
    public static int phase2 = 0;
    public static byte gameMode = 0;
    public static long dayTicks = 0L;
    public static short gold = 0;
    public static byte phase3 = 0;
    public static Random random = new Random();
    public static int lastY = 0;
    public static int spawnCount;
    public static int clipY;
    public static int targetX;
    public static int targetY;
    public static int deltaY = 0;
    public static int deltaX = 0;
    public static short speed = 4;
    public static int hudOffset = 0;
    public static int hintTimer = 0;
    private static int counter;
    public static int lanes[] = {
            -1, -1, -1, -1
    };
    public static int currentLevel;
    public static boolean dirtyButtons[] = new boolean[3];
    public static int buttonDelay = 0;
    public static int changeCounter = 0;
    public static int delayFrames;
    public static final short dirOffsets[] = {
            -2, -1, 0, 1, 2, 1, 0, -1
    };
    public static boolean actionUsed[] = new boolean[7];
    public static boolean actionFlags[] = new boolean[3];
    public static Image images[] = new Image[50];
    public static short cooldown2 = -1;
    public static byte playerIndex = -1;
    public static int activeCount = 0;
    private static int pairScratch[] = new int[2];
    public static byte offsetTableA[][] = {
            {
                    0, -8, -8
            }, {
            0, 8, 8
    }, {
            0, -8, 8
    }, {
            0, 0, 0
    }
    };
    public static Sprite hero;
    public static Sprite currentLayer;
    public static int cursorIndex = -1;
    public static byte levelIndex = 0;
    public static long elapsedB = 0L;
    public static int animFrameB = 0;
    public static int deathTimer = 0;
    public static short heading = 0;
    public static String message;
    public static short backgroundIndex = -1;
    public static byte attackTimer = -1;
    public static short attrs[] = new short[6];
    public static short baseScores[] = new short[6];
    public static byte difficulty2;
    public int frameRate = 1;
    public static int attackStep = 0;
    public static int cooldown;
    public static int lineCount;
    /**
     * drawTextBubble shows entries 0 to lineCount - 1.
     */
    private static String[] lines = new String[150];
    private static int cellCount = 0;
    /**
     * Only the first activeCount slots are scanned, and empty ones are skipped. Returns -1 when no
     * entity has the id.
     */
    private static final int findEntityIndex(int id) {
        for (int j = 0; j < activeCount; j++)
            if (World.entities[j] != null && World.entities[j].id == id)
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
        clearActiveFlags();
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
        cellCount = -(400 + Math.abs(random.nextInt() % 400));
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
            resourceStream = path.getClass().getResourceAsStream(path);
            // 32-bit little-endian length header
            int length = (resourceStream.read() & 0xff) + ((resourceStream.read() & 0xff) << 8) + ((resourceStream.read() & 0xff) + ((resourceStream.read() & 0xff) << 8) << 16);
            // For this file, four bytes fewer than the header states are read. Header bytes 0x64 0
            // 0 0 give 100, so 96 bytes are read.
            if (path.equals("/texts.bin"))
                length -= 4;
            data = new byte[length];
            readFully(resourceStream, data);
            resourceStream.close();
            resourceStream = null;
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
        lineCount = 0;
        String text = getText(textId);
        if (text != null)
        {
            wrapText(text, 232);
            // This spreads the lines evenly over the 45-pixel panel, with each line taking 10
            // pixels. For two lines the gap is (45 - 20) / 3 = 8, so the lines sit at y 283 and
            // 301. From six lines on the gap turns negative and lines overlap.
            delayFrames = (45 - lineCount * 10) / (lineCount + 1);
            buttonDelay = 8;
            // Shift binds looser than addition, so this is (3 + extra lines) * 2. One line gives 6
            // blink steps, and three lines give (3 + 2) << 1 = 10. The count always starts even,
            // which is a visible step.
            changeCounter = 3 + (lineCount <= 1 ? 0 : lineCount - 1) << 1;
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
                for (int j = 0; j < lineCount; j++)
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
        currentLayer.anim.setAnimation(currentLayer.kind != 12 ? 4 : 11, 0);
        currentLayer.anim.draw(g, 0);
    }

    private static final void drawControls(Graphics g)
    {
        if (gameMode == 0 || gameMode == 3 || gameMode == 4)
        {
            if (drawTextBubble(g))
                return;
            if (cooldown2 >= 0)
                return;
            Sprite entity = World.entities[playerIndex];
            // Blocking, level 7 or a missing or dead player entity forces a full panel redraw
            // every frame.
            if (Sprite.blockTimer > 0 || Sprite.lockTimer > 0 || currentLevel == 7 || entity == null || entity.health <= 0)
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
                currentLayer.anim.frame = currentLayer.variant + 1;
                if (dirtyButtons[0])
                    Sprite.drawGauge(g, (byte)0, (short)89, (short)294, (short)91, (short)6);
                entity.update();
            } else
            if (gameMode == 0 || gameMode == 4 || flags[19])
            {
                currentLayer.anim.setAnimation(6 + entity.state, 0);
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
            currentLayer.anim.draw(g, 0);
        } else
        if (gameMode == 1 || gameMode == 2)
        {
            if (flags[10])
            {
                currentLayer.anim.frame = gameMode != 2 ? 0 : 1;
                g.setClip(0, 275, 240, 45);
                g.setColor(0);
                g.fillRect(0, 275, 240, 45);
                // These modes place the panel at a fixed y of 275 rather than cameraY + 275.
                currentLayer.setPosition(cameraX, 275);
                currentLayer.anim.draw(g, currentLayer.anim.drawMode);
                flags[10] = false;
            }
            if (dirtyButtons[0])
            {
                Sprite.drawGauge(g, (byte)0, (short)11, (short)296, (short)98, (short)7);
                dirtyButtons[0] = false;
                currentLayer.anim.frame = 2;
                currentLayer.setPosition(cameraX, 275);
                currentLayer.anim.draw(g, currentLayer.anim.drawMode);
            }
            currentLayer.anim.frame = 3;
            currentLayer.setPosition(cameraX, 275);
            currentLayer.anim.draw(g, currentLayer.anim.drawMode);
            // x is half the part's image width plus its offset, and & 0xff reads the offset as
            // unsigned.
            drawText(g, (new StringBuffer()).append(attrs[0] - baseScores[0]).append("").toString(), (TileMap.imageWidths[18][TileMap.partFrames[18][2][0]] >> 1) + (TileMap.partX[18][2][0] & 0xff), 275 + TileMap.partY[18][2][0], (byte)4, 4, 20);
            if (gameMode == 2)
                drawText(g, (new StringBuffer()).append(attrs[4]).append("").toString(), (TileMap.imageWidths[18][TileMap.partFrames[18][2][1]] >> 1) + (TileMap.partX[18][2][1] & 0xff), 275 + TileMap.partY[18][2][1], (byte)4, 4, 20);
            if (World.entities[0] != null && gameMode == 2 && World.entities[0].flashTimer > 0)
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
        int oldX = hero.anim.x;
        int oldY = hero.anim.y;
        short heroAnchorX = (short)(TileMap.anchorX[hero.kind][TileMap.sequences[hero.kind][hero.anim.frame][0]] & 0xff);
        short heroAnchorY = (short)(TileMap.anchorY[hero.kind][TileMap.sequences[hero.kind][hero.anim.frame][0]] & 0xff);
        short heroWidth = TileMap.frameWidths[hero.kind][TileMap.sequences[hero.kind][hero.anim.frame][0]];
        short heroHeight = TileMap.frameHeights[hero.kind][TileMap.sequences[hero.kind][hero.anim.frame][0]];
        short playerLeft = (short)(World.entities[playerIndex].anim.x - (TileMap.anchorX[World.entities[playerIndex].kind][TileMap.sequences[World.entities[playerIndex].kind][World.entities[playerIndex].anim.frame][0]] & 0xff));
        short playerTop = (short)(World.entities[playerIndex].anim.y - (TileMap.anchorY[World.entities[playerIndex].kind][TileMap.sequences[World.entities[playerIndex].kind][World.entities[playerIndex].anim.frame][0]] & 0xff));
        short playerRight = (short)(playerLeft + TileMap.frameWidths[World.entities[playerIndex].kind][TileMap.sequences[World.entities[playerIndex].kind][World.entities[playerIndex].anim.frame][0]]);
        short playerBottom = (short)(playerTop + TileMap.frameHeights[World.entities[playerIndex].kind][TileMap.sequences[World.entities[playerIndex].kind][World.entities[playerIndex].anim.frame][0]]);
        // If the combined extent of the two boxes exceeds 240, the hero is pulled back so it is
        // exactly 240. The vertical checks do the same with 275.
        if (playerRight - hero.anim.x + heroWidth - heroAnchorX > 240)
            hero.anim.x = (playerRight + heroWidth) - heroAnchorX - 240;
        else
        if (hero.anim.x - playerLeft + heroWidth - heroAnchorX > 240)
            hero.anim.x = (playerLeft - heroWidth) + heroAnchorX + 240;
        if (playerBottom - hero.anim.y + heroHeight - heroAnchorY > 275)
            hero.anim.y = (playerBottom + heroHeight) - heroAnchorY - 320 + 45;
        else
        if (hero.anim.y - playerTop + heroHeight - heroAnchorY > 275)
            hero.anim.y = (playerTop - heroHeight) + heroAnchorY + 320 - 45;
        // cameraMoved reports only that the hero was moved.
        if (oldX != hero.anim.x || oldY != hero.anim.y)
            cameraMoved = true;
    }

    private static final void updateCamera()
    {
        int x = 0;
        int y = 0;
        Sprite entity = World.entities[playerIndex];
        if (gameMode == 0 || gameMode == 3 || gameMode == 4)
        {
            if (entity == null)
                return;
            x = entity.anim.x;
            int entityY = entity.anim.y;
            if (entity.state == 3)
            {
                x -= 120;
                if (x < 0)
                    x = 0;
                if (x > World.maxCameraX)
                    x = World.maxCameraX;
                y = entityY - 137;
                if (y <= 0)
                    y = 0;
                else
                if (y >= World.maxCameraY)
                    y = World.maxCameraY;
            } else
            if (!flags[8])
            {
                // While cooldown2 is set, the camera holds still.
                if (cooldown2 >= 0)
                    return;
                // Half the difference is taken from the larger coordinate, so the result rounds
                // toward it. Entity x 15 and hero x 10 give 13.
                int heroX = hero.anim.x;
                int heroY = hero.anim.y;
                // centre between the entity and the hero
                x = heroX <= x ? x - (x - heroX >> 1) : heroX - (heroX - x >> 1);
                y = heroY <= entityY ? entityY - (entityY - heroY >> 1) : heroY - (heroY - entityY >> 1);
                if (entity.state == 1 && flags[19])
                {
                    x = hero.anim.x;
                    y = hero.anim.y;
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
                if (x > World.maxCameraX)
                    x = World.maxCameraX;
                if (y <= 0)
                    y = 0;
                else
                if (y >= World.maxCameraY)
                    y = World.maxCameraY;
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
                if (deltaX > deltaY)
                {
                    for (; x != targetX && steps > 0; steps--)
                    {
                        if (lastY >= 0)
                        {
                            y += clipY;
                            lastY -= deltaX;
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
                        lastY += deltaX;
                    }

                }
            }
        } else
        if (gameMode == 1)
        {
            // Mode 1 follows the hero horizontally only, and cameraY becomes 0. Any other mode
            // leaves the camera unchanged.
            x = hero.anim.x;
            if ((x -= 120) < 0)
                x = 0;
            if (x > World.maxCameraX)
                x = World.maxCameraX;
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
        int relX = World.entities[playerIndex].anim.x - cameraX;
        int relY = World.entities[playerIndex].anim.y - cameraY;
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
                        if ((frame = World.entities[playerIndex].anim.frame) != 6 && frame != 0)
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

}
