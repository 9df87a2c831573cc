import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    public static ByteArrayInputStream[] streams = null;
    public static String[] mimeTypes = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
    public static int frameCount = 0;
    public static final short[] mapWidths = {0, 0, 449, 0, 449, 0, 443};
    public static final short[] mapHeights = {0, 0, 129, 0, 129, 0, 73};
    public static final short[] mapOffsets = {0, 0, 0, 209, 0, 209, 209};
    public static int cursor3 = 0;
    public static int keyState2 = 0;
    public static int keyState = 0;
    public static int keyState3 = 0;
    public static int pointerHeld = 0;
    public static int attackCount = 0;
    public static short lastSeq = 0;
    public static Sprite engine;
    public static Sprite cursor;
    public static boolean[] availableSlots;
    public static short[] columnX;
    public static short[] columnY;
    private static byte phase = 0;
    private static byte lastPhase = 0;
    public static byte mode = 0;
    public static byte waveSize = 0;
    public static byte subState = 0;
    public static Image spriteSheet;
    public static int[] pixels;
    /**
     * saveBuffer bytes 0, 1 and 8 are read here: two menu settings and the game mode.
     */
    public static final byte[] saveBuffer = new byte[1001];
    public static InputStream inputStream = null;
    public static byte[] dataBytes = null;
    public static int[] offsets = null;
    public static boolean hidden = false;
    public static int phase2 = 0;
    public static byte gameMode = 0;
    public static long elapsedMillis = 0L;
    public static long dayTicks = 0L;
    public static short gold = 0;
    public static byte phase3 = 0;
    public static Random random = new Random();
    public static int tickCounter = 0;
    public static int targetX;
    public static int targetY;
    public static short speed = 4;
    private static int repeatCount;
    public static int[] lanes = {-1, -1, -1, -1};
    public static int selection;
    public static boolean[] dirtyButtons = new boolean[3];
    public static int buttonDelay = 0;
    public static int changeCounter = 0;
    public static final short[] bobOffsets = {-2, -1, 0, 1, 2, 1, 0, -1};
    public static Image[] images = new Image[50];
    public static byte[] fontWidths = null;
    public static byte[] fontData = null;
    public static byte[] frameSteps2 = null;
    public static byte[] charIndex = null;
    public static short[] cumulativeSizes = null;
    public static short[] cumulativeFonts = null;
    public static short[] cumulativeSteps = null;
    public static int savedTarget = -1;
    public static int activeCount2;
    public static byte playerIndex = -1;
    public static int activeCount = 0;
    public static int[] cache = null;
    public static short[] activeOrder = null;
    private static int frameCounter = 0;
    private static int activeSlots = 0;
    public static TileMap backBuffer;
    public static TileMap cursor2;
    public static Sprite[] actors = new Sprite[25];
    public static Sprite[] enemies = null;
    public static byte[][] laneOffsets = {{0, -8, 8}, {0, -8, 8}, {0, 0, 0}, {0, -8, 8}};
    public static Sprite hero;
    public static Sprite currentLayer;
    public static int cursorIndex = -1;
    public static byte levelIndex = 0;
    public static long elapsedA = 0L;
    public static long elapsedB = 0L;
    public static Sprite hudSprite;
    public static int animFrameB = 0;
    public static int animCounter = 0;
    public static int lastStateId = 0;
    public static int buttonFrame = 0;
    public static byte lineCount2 = 0;
    public static short cursorX = -1;
    public static long startTime;
    public static short[] attrs = new short[6];
    public static short[] baseScores = new short[6];
    public static short checksum;
    public static short comboTimer;
    public static Random random2;
    public static byte blinkState;
    public static byte blinkTick;
    /**
     * -999 means no key is currently held; see keyPressed and keyReleased.
     */
    private static int lastDelay = -999;
    public static Graphics graphics;
    public static int bonus;
    public static int cooldown;
    public static int restoreState;
    public static int lastLevel;
    public static int lineCount;
    public static int scrollOffset;
    public static byte keyCode = 0;
    public static byte actionCount = 0;
    public static byte aiState = 0;
    private static byte[] packBytes;
    private static int frameLimit = 60;
    private static int frameTime = 33;
    private static int bonusTimer = 0;
    private static int bonusLimit = 0;
    private static long packTime = 0L;
    private static byte phaseFlag = 0;
    public static boolean commandActive = false;

    private static final void renderScene(Graphics g) {
        fillScreen(g, 14277088);
        if (GameCanvas.bonus != 24 || GameCanvas.phase2 == 5 || GameCanvas.phase2 == 7) {
            paintGame(g);
        }

        if (GameCanvas.images[2] == null) {
            loadStartImages();
        }

        // In phase 3 with these bonus values the overlay is skipped, leaving only the game scene
        // and the background fill.
        if (GameCanvas.phase2 == 3 && (GameCanvas.bonus == 5 || GameCanvas.bonus == 6 || GameCanvas.bonus == 18 || GameCanvas.bonus == 19 || GameCanvas.bonus == 17)) {
            return;
        }

        g.setClip(0, 0, 240, 320);
        drawHatchedArea(g, 0, 0, 240, 320);
        GameCanvas.cursor2.directions = GameCanvas.cameraX;
        GameCanvas.cursor2.lanes = GameCanvas.cameraY;
        GameCanvas.cursor2.setAnimation(0, 0);
        GameCanvas.cursor2.draw(g, 0);
        GameCanvas.cursor2.directions = GameCanvas.cameraX;
        // Frame 1 is drawn below frame 0, offset by frameSizes[27][0]. This moves lanes, so the
        // position must be reset before the final draw.
        GameCanvas.cursor2.lanes += TileMap.frameSizes[27][0];
        GameCanvas.cursor2.setAnimation(0, 1);
        GameCanvas.cursor2.draw(g, 0);
        if (GameCanvas.flags[1] || GameCanvas.phase2 == 5 || GameCanvas.phase2 == 7) {
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, 47);
            g.fillRect(0, 273, 240, 47);
            GameCanvas.cursor2.setAnimation(0, 2);
        } else if (GameCanvas.bonus != 24) {
            // blinking prompt, advanced every second frame
            GameCanvas.cursor2.setAnimation(3, GameCanvas.blinkTick++ >> 1);
            // frame = blinkTick >> 1, so each animation frame is shown for two calls. The counter
            // wraps at twice the sequence length; for example, 4 frames wrap at 8.
            if (GameCanvas.blinkTick == TileMap.frameSequences[27][3].length << 1) {
                GameCanvas.blinkTick = 0;
            }
        } else {
            GameCanvas.cursor2.setAnimation(0, 0);
        }

        // Restore the camera position that the second draw shifted.
        GameCanvas.cursor2.directions = GameCanvas.cameraX;
        GameCanvas.cursor2.lanes = GameCanvas.cameraY;
        GameCanvas.cursor2.draw(g, 0);
    }

    private static final void updateState(Graphics g) {
        // Loading runs as a state machine on gold, one step per call. Most cases end by drawing
        // the progress bar below the switch.
        switch (GameCanvas.gold) {
            case 0:
                GameCanvas.commandActive = false;
                if (!GameCanvas.flags[24]) {
                    GameData.backBuffer.setClip(0, 0, 240, 320);
                    GameCanvas.screen.draw(GameData.backBuffer, 0, 0);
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
                loadResourceGroup(GameCanvas.gold - 2);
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
                        if (GameData.sprites[i] != null && GameData.sprites[i].anim.kind == 1) {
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
                GameCanvas.actionCount = 0;
                GameCanvas.keyCode = 0;

                for (i = 0; i < GameData.sprites.length; ++i) {
                    resetSprite(GameData.sprites[i]);
                }

                refresh();
                if (GameCanvas.phase2 == 5) {
                    if (!GameCanvas.flags[7]) {
                        GameCanvas.releaseIndex();
                    }

                    loadLevelData();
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
            refresh();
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
                        GameCanvas.packBytes = loadBinary("/sin");
                        GameCanvas.images[0] = null;
                        GameCanvas.images[1] = null;
                        GameCanvas.phase2 = 3;
                        if (GameCanvas.flags[0]) {
                            enterLevel(0, 0);
                        } else {
                            enterLevel(1, 1);
                            // Menu labels 10/11 and 13/14 are picked by whether saveBuffer[0] and
                            // saveBuffer[1] are zero.
                            GameCanvas.menuEntries[1][1] = GameCanvas.saveBuffer[0] == 0 ? 10 : 11;
                            GameCanvas.menuEntries[1][2] = GameCanvas.saveBuffer[1] == 0 ? 13 : 14;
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
                        drawTitleScreen(g, GameCanvas.frameTime, GameCanvas.frameLimit);
                        drawSineWave(g, GameCanvas.frameTime, GameCanvas.frameLimit, 0);
                        drawSineWave(g, GameCanvas.bonusLimit, GameCanvas.bonusTimer, 1);
                        g.setClip(0, 0, 240, 320);
                        updateTitle(g);
                        // pick a new second wave every 20 seconds
                        if (System.currentTimeMillis() - GameCanvas.packTime > 20000L) {
                            GameCanvas.packTime = System.currentTimeMillis();
                            // With a non-negative draw these give 20 to 43 for bonusLimit and 20
                            // to 39 for bonusTimer.
                            GameCanvas.bonusLimit = Math.abs(GameCanvas.random2.nextInt()) % 24 + 20;
                            GameCanvas.bonusTimer = Math.abs(GameCanvas.random2.nextInt()) % 20 + 20;
                        }

                        // Bit 256 is the '1' key (code 49) in keyCodeToMask.
                        if ((GameCanvas.keyState & 256) != 0) {
                            enterLevel(10, 0);
                            GameCanvas.flags[1] = true;
                            GameCanvas.flags[11] = true;
                            GameCanvas.cooldown = 25;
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
                if (GameCanvas.bonus == 4) {
                    drawNameEntry(g);
                    return;
                }

                if (GameCanvas.phase2 != 6 && (GameCanvas.bonus == 20 || GameCanvas.bonus == 18)) {
                    drawPanel(g);
                    return;
                }
                break;
            case 4:
                drawSummary(g);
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
            // before testing it.
            for (; c != ' ' && end < text.length(); ++end) {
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
        refresh();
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
        } else if ((!GameCanvas.flags[1] && GameCanvas.phase2 != 0 && GameCanvas.phase2 != 1 && GameCanvas.phase2 != 4 || GameCanvas.phase2 == 5 || GameCanvas.phase2 == 7) && (GameCanvas.phase2 != 3 || GameCanvas.bonus != 24)) {
            enterLevel(24, 0);
        }

        GameCanvas.flags[11] = true;
        // This turns the hide timestamp into the hidden duration used by the splash timer.
        GameCanvas.elapsedB = System.currentTimeMillis() - GameCanvas.elapsedB;
        GameCanvas.flags[2] = true;
        GameCanvas.lastStateId = -1;
        GameCanvas.changeCounter = 0;
        if (GameCanvas.phase2 == 4) {
            drawPauseScreen(GameCanvas.graphics, true);
        }

        // In game mode 5 a pending wave restart is re-armed with a fresh timer.
        if (GameCanvas.saveBuffer[8] == 5 && GameCanvas.phaseFlag == 2) {
            GameCanvas.packTime = System.currentTimeMillis();
            GameCanvas.phaseFlag = 1;
            GameCanvas.scrollOffset = 0;
            GameCanvas.lineCount = 0;
        }

        GameCanvas.lastDelay = -999;
        sleepMillis(500);
        refresh();
        GameCanvas.hidden = false;
    }

    public final void hideNotify() {
        GameCanvas.pauseTrack();
        refresh();
        if (GameCanvas.phase2 == 2) {
            suspendGame();
            enterLevel(14, 0);
        }

        // The interrupted state is saved unless the menu in state 24 is already showing.
        if (GameCanvas.phase2 != 3 || GameCanvas.bonus != 24) {
            GameCanvas.currentLevelIndex = GameCanvas.cooldown;
            GameCanvas.menuIndex = GameCanvas.bonus;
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
            GameCanvas.hero.setPosition(GameData.worldWidth + 240 >> 1, 137);
            GameCanvas.hero.anim.setAnimation(11, 0);
            // Mode 1 appends 30 sprites after the current ones. lastSeq ends equal to the new
            // activeCount2.
            short firstIndex = (short) GameCanvas.activeCount2;
            GameCanvas.activeCount2 += 30;
            GameCanvas.mode = 0;
            GameCanvas.waveSize = 30;
            GameData.sprites[0] = new Sprite(0, 0, 0, 0, (byte) 6, 0, 275);
            GameCanvas.lastSeq = firstIndex;
            int[] rowY = new int[]{100, 147, 190};

            // even ones enter from the left, odd ones from the right
            for (int i = firstIndex; i < GameCanvas.activeCount2; ++i) {
                // Rows cycle 100, 147, 190 by i % 3. The start x is 15 px outside the left edge or
                // 15 px past worldWidth + 240.
                GameData.sprites[i] = new Sprite(2, 0, 3, 0, (byte) 7, (i & 1) == 0 ? -15 : GameData.worldWidth + 240 + 15, rowY[i % 3]);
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
            GameCanvas.hero.anim.setAnimation(11, 0);
            GameData.sprites = null;
            // Mode 2 replaces the sprite array: index 0 plus 40 grid sprites, giving 41 in all.
            GameData.sprites = new Sprite[41];
            GameCanvas.activeCount2 = 41;
            GameCanvas.mode = 0;
            GameData.sprites[0] = new Sprite(0, 0, 0, 0, (byte) 6, 0, 275);
            GameData.sprites[0].visible = false;
            GameData.sprites[0].setPosition(GameCanvas.cameraX + 120, GameData.sprites[0].anim.posY);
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
                    GameData.sprites[i].anim.special = true;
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

            GameData.scrollPos = 0;
            GameData.scrollSpeed = 0;
            GameCanvas.cameraY = 0;
            GameCanvas.cameraX = 0;
            GameCanvas.mode = 0;
            GameCanvas.attrs[4] = 0;
            GameCanvas.availableSlots = new boolean[9];

            for (i = 0; i < 9; ++i) {
                GameCanvas.availableSlots[i] = true;
            }

            GameCanvas.createBackBuffer();
        }

        // These resets run for every game mode, including modes other than 1 and 2.
        GameCanvas.subState = 0;
        GameCanvas.cursorX = 0;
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
}
