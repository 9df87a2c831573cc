import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    public static boolean running = true;
    public static int currentLevelIndex;
    public static GameData favoriteShape;

    public static int cameraX;
    public static int cameraY;
    public static boolean paused;

    public static boolean[] flags;
    public static int stateCounter;

    public static Player player;
    public static String[] mimeTypes;

    public static final short[] frameOffset1;

    public static final short[] frameCount2;

    public static final short[] cycleDelays;

    public static final short[] frameCount3;


    public static final byte[] directions2;

    public static final byte[] frameKinds;

    public static int cursor3;
    public static int keyState;
    public static int keyState3;
    public static int attackCount;
    public static short lastSeq;
    public static boolean[] availableSlots;
    private static byte pendingFlag;
    public static byte phase;
    public static byte lastPhase;
    public static byte mode;
    public static Image spriteSheet;
    public static int[] pixelBuffer;
    public static final byte[] saveBuffer;
    public static InputStream resourceStream;
    public static byte[] dataBytes;
    public static boolean dirty;
    public static int phase2;
    public static byte gameMode;
    public static long elapsedMillis;
    public static long dayTicks;
    public static byte phase3;
    public static Random random;
    public static int spawnCount;
    public static int deltaY;
    public static int tickCount;
    public static int[] lanes;
    public static final byte[][] directions;
    public static int currentLevel;
    public static int buttonDelay;
    public static int changeCounter;
    public static int idleTicks;
    public static boolean[] actionUsed;
    public static Image[] images;
    public static byte[] frameSteps2;
    public static short[] cumulativeFonts;
    public static short[] cumulativeSteps;
    public static short playerCount;
    public static short cooldown2;
    public static int savedTarget;
    public static int lastTarget;
    public static int animTimer;
    public static int activeCount2;
    public static byte playerIndex;
    public static int activeCount;
    public static short[] activeOrder;
    private static int frameCounter;
    private static int activeSlots;
    private static byte dirtyFlag;
    public static Sprite[] actors;
    public static Sprite[] effects;
    public static int[] effectIds;
    public static int[] attackers;
    public static Sprite hero;
    public static byte levelIndex;
    public static Sprite enemySprite;
    public static int animCounter;
    public static String message;
    public static short backgroundIndex;
    public static long elapsedTime;
    public static long startTime;
    public static short[] attrs;
    public static short[] baseScores;
    public static short checksum;
    public static short combo;
    public static byte combo2;
    public static byte difficulty2;
    public static int cooldown;
    public static int lastLevel;
    public static int lineCount;
    public static byte aiState;
    private static int frameTime;
    private static int cellCount;
    public static boolean commandActive;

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
            if ((keyState & 32) != 0 && savedTarget < GameData.levelTargets[cooldown2]) {
                savedTarget = GameData.levelTargets[cooldown2];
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
            if (savedTarget == GameData.levelTargets[cooldown2]) {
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
                        if ((sprite = GameData.sprites[s1]) != null && (sprite.pos.x - GameData.levelX[s]) * (sprite.pos.x - GameData.levelX[s]) + (sprite.pos.y - GameData.levelY[s]) * (sprite.pos.y - GameData.levelY[s]) < 3600) {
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
                        target.pos.x = GameData.xPos[cooldown2][sprite.script[9]];
                        target.pos.y = GameData.yPos[cooldown2][sprite.script[9]];
                        // Type 0 sprites pick an animation bank by kind: 0, 24 or 48.
                        int i = target.type == 0 ? target.kind == 0 ? 0 : target.kind == 1 ? 24 : target.kind == 2 ? 48 : 0 : 0;
                        target.pos.setAnim(0 + i, 0);
                        return;
                    }
                    target.changed = true;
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
                    first.changed = true;
                    first.changed = true;
                    byte facing = Sprite.directionTo(second.pos.x - first.pos.x, second.pos.y - first.pos.y, false);
                    if (first.facing != facing) {
                        first.facing = facing;
                        first.pos.setAnim(first.facing + first.facingBase, 0);
                    }
                    first.setMode((byte) 2);
                }
                break;
            }
            case 2:
                // Both branches set flags 25 and 26 the same way; only the move is skipped when
                // instant. Value 83 also latches flags[25].
                if (!instant) {
                    moveHero(sprite.script[4], sprite.script[2]);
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
                        target.finished = true;
                    } else {
                        target.changed = true;
                        target.pos.setAnim(3, 0);
                        target.pos.visible = false;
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
                        target.changed = true;
                        GameData.sprites[sprite.script[2]] = target;
                        GameData.deadSprites[i] = null;
                        break;
                    }
                }
                break;
            case 8: {
                Sprite target;
                if ((target = GameData.sprites[resolveSlot(sprite.script[2])]) != null) {
                    target.pos.x = GameData.xPos[cooldown2][sprite.script[9]];
                    target.pos.y = GameData.yPos[cooldown2][sprite.script[9]];
                    int i = target.type == 0 ? target.kind == 0 ? 0 : target.kind == 1 ? 24 : target.kind == 2 ? 48 : 0 : 0;
                    target.facing = (byte) (sprite.script[10] & 7);
                    target.pos.setAnim(i + target.facing, 0);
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
                        actors[slot].moveTo(GameData.xPos[cooldown2][sprite.script[9]], GameData.yPos[cooldown2][sprite.script[9]]);
                        actors[slot].pos.imageIndex = (short) TileMap.tiles[7][0][0];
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
            effectIds[i] += GameData.sprites[playerIndex].pos.x;
            attackers[i] += GameData.sprites[playerIndex].pos.y;
        }
    }

    private static final void updateOrbiters() {
        for (int i = 0; i < 4; i++) {
            if (effects != null && effects[i] != null && GameData.sprites[playerIndex] != null) {
                effects[i].moveTo(effectIds[i], attackers[i]);
                // Each frame moves every orbiter 1 pixel down.
                attackers[i]++;
            }
        }
    }

    private static final void beginTransition() {
        commandActive = true;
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
            cooldown = 25;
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
            cooldown = 25;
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
                hero.place(hero.pos.x, hero.pos.y);
            } else {
                flags[19] = false;
                // Places GameCanvas.hero 16 pixels ahead of the unit along its facing. For
                // example, facing 2 maps to (1, 0), which gives +16 on x.
                GameCanvas.hero.moveTo(hero.pos.x + (directions[hero.facing][0] << 4), hero.pos.y + (directions[hero.facing][1] << 4));
                setScrollTarget(GameCanvas.hero.pos.x, GameCanvas.hero.pos.y);
                flags[14] = true;
                GameCanvas.hero.pos.setAnim(0, 0);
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
                if (GameData.sprites[i].finished && (gameMode != 3 || !flags[16] || GameData.sprites[i].type != 0 || GameData.sprites[i].kind != 3) || GameData.sprites[i].action == 11) {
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
                        GameData.sprites[i].finished = false;
                        GameData.sprites[i].frozen = true;
                        GameData.sprites[i].spawnTime = System.currentTimeMillis();
                    } else if ((GameData.sprites[i].type != 0 || GameData.sprites[i].kind != 3 || gameMode != 3) && (GameData.sprites[i].type != 0 || GameData.sprites[i].action != 11 || GameData.sprites[i].finished)) {
                        // In mode 3 the type 0 kind 3 sprite stays in its slot, and so does an
                        // unfinished type 0 sprite with action 11.
                        GameData.sprites[i].remove(false);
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
        GameData.viewX = cameraX;
        GameData.viewY = cameraY;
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
                if (actors[i].pos.isDone()) {
                    actors[i].pos.frame = 0;
                    actors[i].slot = -1;
                }
                if (actors[i].slot >= 0) {
                    Sprite sprite;
                    if ((sprite = actors[i]).kind == 7) {
                        if (sprite.pos.frame == 0) {
                            // The -120,-160 jump on frame 0 equals four of the +30,+40 steps taken
                            // on later frames.
                            sprite.pos.x -= 120;
                            sprite.pos.y -= 160;
                        } else {
                            sprite.pos.x += 30;
                            sprite.pos.y += 40;
                        }
                    }
                    sprite.pos.advance();
                }
            }
        }
    }

    private static final void paintWorld(Graphics graphics, boolean live) {
        favoriteShape.drawBackdrop(graphics, true);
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
        favoriteShape.drawBackdrop(graphics, false);
        if (gameMode == 0 && (keyState & 131072) != 0) {
            drawPathToTarget();
        }
        drawSpritesOfType(graphics, (byte) 2);
        drawSprites(graphics, live);
        if (gameMode == 0) {
            for (int i = 0; i < GameData.activeTotal; i++) {
                if (GameData.sprites[GameData.activeIdx[i]] != null && (GameData.sprites[GameData.activeIdx[i]].pos.animId < 83 || GameData.sprites[GameData.activeIdx[i]].pos.animId > 88)) {
                    GameData.sprites[GameData.activeIdx[i]].draw(graphics);
                }
            }
        }
        if (directions2[levelIndex] == 1) {
            if (cellCount < 5) {
                cellCount++;
            } else {
                // Restarts at a random value from -400 to -799, then climbs by one per frame.
                cellCount = -(400 + Math.abs(random.nextInt() % 400));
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
        commandActive = false;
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

    static {
        currentLevelIndex = -1;
        favoriteShape = null;
        cameraX = 0;
        cameraY = 0;
        paused = false;
        flags = new boolean[28];
        player = null;
        mimeTypes = new String[]{"audio/x-tone-seq", "audio/x-wav", "audio/midi"};
        frameOffset1 = new short[]{0, 0, 449, 0, 449, 0, 443};
        frameCount2 = new short[]{0, 0, 129, 0, 129, 0, 73};
        cycleDelays = new short[]{0, 0, 0, 209, 0, 209, 209};
        frameCount3 = new short[]{0, 0, 0, 52, 0, 52, 52};
        // directions2 and frameKinds are indexed by levelIndex, 0..6.
        directions2 = new byte[]{0, 1, 0, 0, 1, 2, 2};
        frameKinds = new byte[]{0, 0, 0, 3, 0, 0, 3};
        cursor3 = 0;
        keyState = 0;
        keyState3 = 0;
        attackCount = 0;
        lastSeq = 0;
        pendingFlag = 0;
        phase = 0;
        lastPhase = 0;
        mode = 0;
        saveBuffer = new byte[1001];
        resourceStream = null;
        dataBytes = null;
        phase2 = 0;
        gameMode = 0;
        elapsedMillis = 0L;
        dayTicks = 0L;
        phase3 = 0;
        random = new Random();
        deltaY = 0;
        tickCount = 0;
        lanes = new int[]{-1, -1, -1, -1};
        // Eight steps clockwise from up, with y growing downward: 0 up, 2 right, 4 down, 6 left.
        // Indexed by facing.
        directions = new byte[][]{{0, -1}, {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}};
        buttonDelay = 0;
        changeCounter = 0;
        idleTicks = 0;
        actionUsed = new boolean[7];
        images = new Image[50];
        frameSteps2 = null;
        cumulativeFonts = null;
        cumulativeSteps = null;
        // -1 means no sequence is active.
        cooldown2 = -1;
        savedTarget = -1;
        lastTarget = -1;
        // 16 is the fully closed letterbox.
        animTimer = 16;
        playerIndex = -1;
        activeCount = 0;
        activeOrder = null;
        frameCounter = 0;
        activeSlots = 0;
        dirtyFlag = 0;
        actors = new Sprite[25];
        effects = null;
        effectIds = null;
        attackers = null;
        levelIndex = 0;
        animCounter = 0;
        // -1 means no end countdown is running.
        backgroundIndex = -1;
        attrs = new short[6];
        baseScores = new short[6];
        combo2 = 0;
        aiState = 0;
        frameTime = 33;
        cellCount = 0;
        commandActive = false;
    }
}
