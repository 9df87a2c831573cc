import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{

    // state
    public static boolean running = true;
    public static GameData gameData = null;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static boolean paused = false;
    public static boolean[] flags = new boolean[28];
    public static Player player = null;
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};

    // frame tables
    public static final short[] frameOffset1 = {0, 0, 449, 0, 449, 0, 443};
    public static final short[] cycleDelays = {0, 0, 0, 209, 0, 209, 209};
    public static final short[] frameCount3 = {0, 0, 0, 52, 0, 52, 52};
    public static final byte[] directions2 = {0, 1, 0, 0, 1, 2, 2};

    public static int cursor3 = 0;
    public static int keyState = 0;
    public static int keyState3 = 0;
    public static short spawnRate = 0;
    public static Sprite cursor;
    public static boolean[] stateFlags;
    public static short[] valueTable;
    public static Image image;
    public static InputStream inputStream = null;
    public static boolean ready;
    public static int phase2 = 0;
    public static byte subPhase = 0;
    public static byte stage = 0;
    public static short tick = 0;
    public static byte mode = 0;

    // scroll stepping
    public static int lastY = 0;
    public static int spawnCount;
    public static int clipY;
    public static int targetX;
    public static int targetY;
    public static int deltaY = 0;
    public static int deltaX = 0;
    public static short stepSize = 4;
    private static int aimDx;
    private static int aimDy;

    // ---- targeting and ai ----

    private static final void checkHazard(Sprite sprite)
    {
        Sprite sprite2 = GameData.sprites[hero.target];
        byte dir;
        // Only team-0 sprites with charges left can raise actionFlags[1]. The probe point lies 4
        // pixels along the direction toward the sprite from the target.
        if (sprite != null && sprite2 != null
            && sprite.team == 0 && Sprite.charges > 0)
        {
            dir = Sprite.directionOf(sprite.pos.x - sprite2.pos.x, sprite.pos.y - sprite2.pos.y, false);
            if (sprite.isReady()
                || sprite.canReach(sprite2.pos.x + (directions[dir][0] << 2),
                    sprite2.pos.y + (directions[dir][1] << 2)))
            {
                actionFlags[1] = true;
            }
        }
    }

    private static final void aimAt(Sprite sprite)
    {
        aimDx = hero.pos.x - sprite.pos.x;
        aimDy = hero.pos.y - sprite.pos.y;

        // Aim is reduced to the dominant axis, with steps of 4 on x and 2 on y. A tie goes to y,
        // and a zero y difference yields -2.
        if (Math.abs(aimDx) > Math.abs(aimDy))
        {
            aimDy = 0;
            if (aimDx > 0)
                aimDx = 4;
            else
                aimDx = -4;
        }
        else
        {
            aimDx = 0;
            if (aimDy > 0)
                aimDy = 2;
            else
                aimDy = -2;
        }
        if (sprite.canReach(hero.center(true) - aimDx, hero.center(false) - aimDy))
            actionFlags[0] = true;
    }

    private static final void turnToward(Sprite sprite)
    {
        sprite.facing = Sprite.directionOf(hero.pos.x - sprite.pos.x, hero.pos.y - sprite.pos.y, false);
        sprite.setMode((byte) 0);
        Sprite.hitX = hero.pos.x;
        Sprite.hitY = hero.pos.y;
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
            if (GameData.sprites[playerIndex].type == 12)
            {
                sprite.setMode((byte) 0);
                hero.pos.x = sprite.pos.x;
                hero.pos.y = sprite.pos.y;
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
                hero.moveTo(GameData.sprites[playerIndex].pos.x + (directions[GameData.sprites[playerIndex].facing][0] << 4),
                            GameData.sprites[playerIndex].pos.y + (directions[GameData.sprites[playerIndex].facing][1] << 4));
                setScrollTarget(hero.pos.x, hero.pos.y);
                hero.pos.set(0, 0);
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
        lanes[2] = GameData.sprites[index].pos.x;
        lanes[3] = GameData.sprites[index].pos.y;
    }

    // Clamps the camera target to the map and sets up a line-stepping walk towards it.
    private static final void setScrollTarget(int x, int y)
    {
        x -= 120;
        if (x < 0)
            x = 0;
        if (x > GameData.maxX)
            x = GameData.maxX;
        y -= 137;
        if (y <= 0)
            y = 0;
        else if (y >= GameData.maxY)
            y = GameData.maxY;
        targetX = x;
        targetY = y;
        deltaY = Math.abs(targetY - cameraY);
        deltaX = Math.abs(targetX - cameraX);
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
        if (deltaX == 0 && deltaY == 0)
        {
            flags[8] = false;
            return;
        }
        deltaY <<= 1;
        deltaX <<= 1;
        if (deltaX > deltaY)
            lastY = deltaY - (deltaX >> 1);
        else
            lastY = deltaX - (deltaY >> 1);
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

    public static int readPos = 0;
    public static final byte[] saveBuffer = new byte[1001];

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
                writeBytes(nameText.getBytes());
                writeShort(combo);
                for (int i = 0; i < saveBuffer[11]; i++)
                {
                    writeBytes(names[i].getBytes());
                    writeLong(playerScores[i]);
                    saveBuffer[readPos++] = byteTable[i];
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
                nameText = readString();
                combo = readShort(saveBuffer);
                for (int i = 0; i < saveBuffer[11]; i++)
                {
                    names[i] = readString();
                    playerScores[i] = readInt(saveBuffer);
                    byteTable[i] = saveBuffer[readPos++];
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
                saveBuffer[readPos++] = (byte)(GameData.flags[i] ? 1 : 0);

            // The per-player flags take a fixed 20-byte slot whatever playerCount is, so
            // playerCount must not exceed 20.
            readPos += 20 - playerCount;
            for (int j = 0; j < GameData.sprites.length; j++)
            {
                // When an entry in extras is owned by slot j, that entry is saved in place of the
                // slot's own sprite.
                Sprite sprite = GameData.sprites[j];
                for (int k = 0; k < GameData.extraCount; k++)
                {
                    if (GameData.extras[k] == null || GameData.extras[k].owner != j)
                        continue;
                    sprite = GameData.extras[k];
                    break;
                }

                if (sprite != null && (sprite == null || sprite.life > 0
                        || sprite.ammo > 0))
                {
                    // Per slot, a 1 marks a saved sprite and 0 an empty or spent one. Then comes
                    // life, then x and y for kind 0, or one ammo byte for kind 2 subtype 4.
                    saveBuffer[readPos++] = 1;
                    writeShort(sprite.life);
                    if (sprite.kind == 0)
                    {
                        writeShort(sprite.pos.x);
                        writeShort(sprite.pos.y);
                    }
                    else if (sprite.kind == 2 && sprite.subtype == 4)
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
            writeShort(hero.pos.x);
            writeShort(hero.pos.y);
            writeShort(checksum);
            saveBuffer[readPos++] = playerIndex;
            writeLong(elapsedTime);
            saveBuffer[readPos++] = (byte)(actionFlags[0] ? 1 : 0);
            saveBuffer[readPos++] = (byte)(actionFlags[2] ? 1 : 0);
            saveBuffer[readPos++] = (byte)(flags[20] ? 1 : 0);
            saveBuffer[readPos++] = (byte)(flags[19] ? 1 : 0);
            saveBuffer[readPos++] = (byte)(flags[5] ? 1 : 0);
            saveBuffer[readPos++] = (byte)hero.pos.layer;
            saveBuffer[readPos++] = (byte)hero.target;
            saveBuffer[readPos++] = (byte)(actionFlags[1] ? 1 : 0);
            saveBuffer[readPos++] = Sprite.moveX;
            saveBuffer[readPos++] = Sprite.moveY;
            saveBuffer[readPos++] = Sprite.waitTime;
            saveBuffer[readPos++] = GameData.sprites[playerIndex].type;
            saveBuffer[readPos++] = (byte)GameData.sprites[playerIndex].target;

            for (int i1 = 0; i1 <= 2; i1++)
            {
                writeShort(Sprite.pathX[i1]);
                writeShort(Sprite.pathY[i1]);
            }

            writeShort(Sprite.charges);
            writeShort(Sprite.delay);
            return;
        }

        saveBuffer[10] = saveBuffer[readPos++];
        combo2 = saveBuffer[readPos++];
        combo = readShort(saveBuffer);
        for (int j1 = 0; j1 < playerCount; j1++)
            GameData.flags[j1] = saveBuffer[readPos++] == 1;

        readPos += 20 - playerCount;
        if (flags[26])
            flags[25] = true;
        // Every set flag runs updateTargeting, so cooldown2 and savedTarget end up holding the
        // last set index.
        for (int k1 = 0; k1 < GameData.flags.length; k1++)
        {
            if (GameData.flags[k1])
            {
                cooldown2 = (short)k1;
                savedTarget = GameData.flagValues[cooldown2];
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
                for (int i2 = 0; i2 < GameData.extras.length; i2++)
                {
                    if (GameData.extras[i2] == null || GameData.extras[i2].owner != l1)
                        continue;
                    sprite1 = GameData.extras[i2];
                    break;
                }

            }
            sprite1.life = readShort(saveBuffer);
            if (sprite1.kind == 0)
            {
                sprite1.pos.x = readShort(saveBuffer);
                sprite1.pos.y = readShort(saveBuffer);
                sprite1.clamp();
                continue;
            }
            if (sprite1.kind == 2 && sprite1.subtype == 4)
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
        hero.pos.x = k2;
        hero.pos.y = l2;
        actionFlags[0] = saveBuffer[readPos++] == 1;
        actionFlags[2] = saveBuffer[readPos++] == 1;
        flags[20] = saveBuffer[readPos++] == 1;
        flags[19] = saveBuffer[readPos++] == 1;
        flags[5] = saveBuffer[readPos++] == 1;
        hero.pos.layer = saveBuffer[readPos++];
        hero.target = saveBuffer[readPos++];
        // The target slot may have been cleared by the restore loop above.
        if (hero.target != -1 && GameData.sprites[hero.target] == null)
            hero.target = -1;
        commandActive = true;
        refreshLevel();
        commandActive = false;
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
        Sprite.delay = readShort(saveBuffer);
    }

    // ---- lifecycle ----

    private static final void updateGame()
    {
        // Adds the time since startTime to the running total.
        elapsedTime += System.currentTimeMillis() - startTime;
        releaseMenuImages();
        updateHud();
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

    public static byte[] dataBytes = null;
    public static int dataCount = 0;
    public static int[] colorValues = null;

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

    private static String[] lines = new String[150];
    private static byte[][][] frameData;
    private static byte[][] frameTable;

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
            frameTable = new byte[totalCount][];
            int k2 = 0;
            for (int i3 = 0; i3 < saveBuffer[2]; i3++)
                k2 += readInt(dataBytes);

            readPos += 4 * (5 - saveBuffer[2]) + k2;
            for (int i4 = 0; i4 < totalCount; i4++)
            {
                short length = readShort(dataBytes);
                frameTable[i4] = new byte[length];
                System.arraycopy(dataBytes, readPos, frameTable[i4], 0, length);
                readPos += length;
            }

            if (localized)
            {
                // For every section, the first four strings are read and strings 1-3 are kept, so
                // each section must begin with them.
                frameData = new byte[5][3][];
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
                            frameData[j4][l4 - 1] = new byte[length];
                            System.arraycopy(dataBytes, readPos, frameData[j4][l4 - 1], 0, length);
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
        return bytesToString(frameTable[i]);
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
        return i <= 0 || i > 3 || bonus != 0 ? getText(i) : bytesToString(frameData[index - 1][i - 1]);
    }

    // ---- level setup ----

    public static int bonus;
    public static int cooldown;
    public static int[] curLevel;
    public static int count;
    public static int itemCount;
    public static int lineCount;
    public static int scrollOffset;

    /**
     * cooldown keeps the previous bonus. In curLevel, entries 1 to length-3 are selectable items,
     * a set bit 0x80 hides one, and the last two entries back the 0x20 and 0x40 keys.
     */
    private static final void enterLevel(int i, int j)
    {
        cooldown = bonus;
        bonus = i;
        curLevel = spriteFrames[i];
        itemCount = 0;
        index = j;
        scrollOffset = 0;
        lineCount = 0;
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
                itemCount++;

        // flags[3] marks a list longer than 11 items.
        flags[3] = itemCount > 11;
    }

    public static int index;

    // ---- input handling ----

    private static final boolean handleInput()
    {
        if (itemCount > 0)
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
        else if (lineCount > 16)
        {
            // Sixteen lines are visible, so scrolling stops at lineCount - 16.
            if (scrollOffset < lineCount - 16 && (keyState & 0x8004) != 0)
            {
                scrollOffset++;
                flags[2] = true;
            }
            else if (scrollOffset > 0 && (keyState & 0x202) != 0)
            {
                scrollOffset--;
                flags[2] = true;
            }
        }
        if ((keyState & 0x20) != 0)
            return handleCommand(spriteFrameTypes[bonus][curLevel.length - 2]);
        if ((keyState & 0x40) != 0)
            return handleCommand(spriteFrameTypes[bonus][curLevel.length - 1]);
        if ((keyState & 0x1001) != 0)
            return handleCommand(spriteFrameTypes[bonus][index]);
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
            if (scrollOffset + l >= lineCount)
                break;
            drawText(g, lines[scrollOffset + l], 8, i, (byte) 4, 4, 0xe0);
            i += 11;
        }

        return i;
    }

    public static int[] lanes = new int[] {
        -1, -1, -1, -1
    };
    /**
     * Eight unit steps clockwise from up, in screen coordinates where y grows downward.
     */
    public static final byte[][] directions = new byte[][] {
        {
            0, -1
        }, {
            1, -1
        }, {
            1, 0
        }, {
            1, 1
        }, {
            0, 1
        }, {
            -1, 1
        }, {
            -1, 0
        }, {
            -1, -1
        }
    };

    public static int colorShift;
    public static int buttonDelay = 0;
    public static boolean[] actionUsed = new boolean[7];
    public static boolean[] actionFlags = new boolean[3];
    public static short[] cumulativeSteps = null;
    public static short playerCount;
    public static short cooldown2 = -1;
    public static int savedTarget = -1;
    public static int lastTarget = -1;
    public static int animTimer = 16;
    public static byte playerIndex = -1;
    public static Sprite hero;
    public static Sprite currentLayer;
    public static Sprite enemySprite;
    public static long elapsedTime;
    public static long startTime;
    public static short[] attrs = new short[6];
    public static short[] baseScores = new short[6];
    public static short checksum;
    public static short combo;
    public static byte combo2 = 0;
    public static byte combo3;

    private static String nameText;
    public static String[] names = new String[10];
    public static long[] playerScores = new long[10];

    public static byte[] byteTable = new byte[10];
    public static byte aiState = 0;
    public static boolean commandActive = false;

}
