import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
	public static boolean running = true;
	public static int currentLevelIndex = -1;
	public static GameData screen = null;
	public static int cameraX = 0;
	public static int cameraY = 0;
	public static boolean toggleFlag = false;
	public static boolean[] flags = new boolean[28];
	public static int timer;
	public static ByteArrayInputStream[] stream = null;

	public static final short[] frameOffset1 = { 0, 0, 449, 0, 449, 0, 443 };
	public static final short[] frameOffset2 = { 0, 0, 440, 0, 440, 0, 272 };
	public static final short[] frameCount2 = { 0, 0, 129, 0, 129, 0, 73 };
	public static final byte[] directions2 = { 0, 1, 0, 0, 1, 2, 2 };
	public static int keyState = 0;
	public static int keyState3 = 0;

	public static Sprite engine;
	public static Sprite cursor;

	public static boolean[] slotFree;
	public static short[] slotX;
	public static short[] rowY;
	private static byte cursorRow = 0;
	private static byte col = 0;

	public static byte phase = 0;

	public static byte mode = 0;
	public static Image screenImage;
	public static int[] intValues;
	public static final byte[] saveBuffer = new byte[1001];

	public static int dataCount = 0;

	public static int phase2 = 0;
	public static byte gameMode = 0;

	public static short gold = 0;

	public static byte phase3 = 0;
	private static int tickCount;

	public static int buttonDelay = 0;

	public static int changeCounter = 0;
	public static final short[] waveOffsets = { -2, -1, 0, 1, 2, 1, 0, -1 };

	public static int auraWidth = 0;
	public static int auraHeight = 0;
	public static boolean[] stateFlags = new boolean[7];

	public static Image[] images = new Image[50];
	public static byte[] fontData = null;
	public static byte[] bigFontData = null;
	public static byte[] fontSmallData = null;
	public static byte[] charMap = null; // Character code to glyph index
	public static short[] fontOffsets = null;
	public static short[] bigFontOffsets = null;
	public static short[] fontSmallOffsets = null;
	public static int savedTarget = -1;
	public static int activeCount2;
	public static int[] cachedData = null;
	public static short[] sortedIndex = null;
	private static int[] pairBuffer = new int[2];
	public static TileMap backBuffer;
	public static TileMap cursor2;

	public static Sprite[] actors = new Sprite[25];
	public static Sprite[] effects = null;
	public static int[] effectParams = null;
	public static int[] effectStates = null;
	public static byte[][] bounceTable = new byte[][] {
			{ 0, -8, 8 },
			{ 0, -8, 8 },
			{ 0, 0, 0 },
			{ 0, -8, 8 }
	};
	public static Sprite hero;
	public static Sprite currentLayer;
	public static byte levelIndex = 0;
	public static Sprite enemySprite;
	public static Sprite bonusSprite;
	public static int animFrameA = 0;
	public static int animFrameB = 0;
	public static int animCounter = 0;
	public static int textPos = 0;
	public static int textCounter = 0;
	public static String messageText;
	public static String message;
	public static int lineX2 = 0;
	public static int lineY = 0;
	public static int lineStartX = 0;

	public static int buttonFrame = 0;
	public static int menuY = 0;
	public static byte lineCount2 = 0;
	public static short backgroundIndex = -1;
	public static byte combo2 = 0;
	public static byte savedLevelIndex;
	public static byte jumpMode;
	public static byte[] commands;
	public static byte moveIndex = 1;
	public static int bonus;
	public static int cooldown;
	private static String nameText;
	public static byte aiState = 0;
	private static int frameLimit = 60;
	private static int frameTime = 33;

	private static int[][] lineX;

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
		textCounter = 0;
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
			stateFlags[1] = false;
			handleInput2();
			// The round ends once mode reaches activeCount2 - 1, or when entity 0 is gone. Losing
			// entity 0 takes priority and counts towards combo2.
			if ((mode == activeCount2 - 1 || GameData.entities[0] == null) && backgroundIndex == 0) {
				if (GameData.entities[0] == null) {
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
			if (phase < 3 && GameData.entities != null) {
				for(i = 1; i < activeCount2; ++i) {
					if (GameData.entities[i] != null && slotFree[GameData.entities[i].slot]) {
						slotFree[GameData.entities[i].slot] = false;
						GameData.entities[i].counter = 80;
						GameData.entities[i].delay = 16;
						GameData.entities[i].visible = true;
						++phase;
						i = activeCount2;
					}
				}
			}

			if (phase2 >= 4) {
				return;
			} else {
				if (GameData.entities == null) {
					screen.drawLayer(g, true);
					screen.drawLayer(g, false);
				} else {
					for(i = 0; i < activeCount2; ++i) {
						if (GameData.entities[i] != null) {
							boolean active = true;
							// During its delay only entity 0 keeps updating. The others wait.
							if (GameData.entities[i].delay > 0) {
								--GameData.entities[i].delay;
								if (i != 0) {
									active = false;
								}
							}

							if (active) {
								if (GameData.entities[i].finished && GameData.entities[i].delay == 0) {
									// Only types 2 and 5 hold a slot, so only they free it and
									// count towards mode.
									if (GameData.entities[i].type == 2 || GameData.entities[i].type == 5) {
										--phase;
										++mode;
										slotFree[GameData.entities[i].slot] = true;
									}

									GameData.entities[i].dispose(false);
									GameData.entities[i] = null;
								} else {
									GameData.entities[i].update();
								}
							}
						}
					}

					screen.drawLayer(g, true);

					for(i = 1; i < activeCount2; ++i) {
						if (GameData.entities[i] != null && GameData.entities[i].visible) {
							// Split the slot index into row and column
							cursorRow = 0;
							col = (byte)GameData.entities[i].slot;

							// Splits the slot as row * 3 + column. For example, slot 7 gives row
							// 2, column 1.
							while(col >= 3) {
								col = (byte)(col - 3);
								++cursorRow;
							}

							if (GameData.entities[i].anim.frameId < 83 && (GameData.entities[i].delay <= 0 || GameData.entities[i].type != 5)) {
								if (!GameData.entities[i].finished) {
									clipToEntity(g, (byte)GameData.entities[i].slot, false);
									GameData.entities[i].draw(g);
								}
							} else {
								clipToEntity(g, (byte)GameData.entities[i].slot, true);
								GameData.entities[i].draw(g);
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
			g.fillRect(slotX[col] - 8,
					getRowY((short) col, (short) cursorRow) - 32, 16,
					clipHeight);
			g.setClip(slotX[col] - 8,
					getRowY((short) col, (short) cursorRow) - 32, 16,
					clipHeight);
		} else {
			g.fillRect(slotX[col] - 16,
					getRowY((short) col, (short) cursorRow) - 32, 32,
					clipHeight);
			g.setClip(slotX[col] - 16,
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
			return (short) (rowY[row] + 16 + 8);
		}
		return rowY[row];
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
		engine.anim.select(0, 0);
		engine.draw(g);
		engine.setPosition(cameraX, 205);
		engine.anim.select(0, 1);
		engine.draw(g);
		g.setClip(0, 0, 240, 320);
		engine.setPosition(cameraX, 0);
		engine.anim.select(0, 2);
		engine.draw(g);
		engine.setPosition(cameraX, 205);
		engine.anim.select(0, 3);
		engine.draw(g);
		flags[23] = false;
		// flags[23] marks the camera being within 40 px of either map edge, where the edge piece
		// is drawn.
		if (cameraX < 40) {
			engine.setPosition(0, 0);
			engine.anim.select(1, 0);
			engine.draw(g);
			flags[23] = true;
		} else if (cameraX > GameData.mapWidth - 40) {
			engine.setPosition(GameData.mapWidth, 0);
			engine.anim.select(2, 0);
			engine.draw(g);
			flags[23] = true;
		}
		cursor.setPosition(cameraX + 60 + 120, 205);
		cursor.draw(g);
		cursor.anim.advance();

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
			initDefaults();
			nameText = "AAAA";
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
			fontData = loadBinary("/fs");
			fontSmallData = loadBinary("/fss");
			loadImage(25);
			break;
		case 6:
			bigFontData = loadBinary("/fb");
			break;
		case 7:
			// Glyph start offsets are running sums of the widths in fontData. For example, widths
			// 3, 5, 4 give offsets 0, 3, 8. fontData must already be loaded by step 5.
			fontOffsets = new short[fontData.length];

			int i;
			for (i = 1; i < fontData.length; ++i) {
				fontOffsets[i] = (short) (fontOffsets[i - 1] + fontData[i - 1]);
			}

			fontSmallOffsets = new short[fontSmallData.length];

			for (i = 1; i < fontSmallData.length; ++i) {
				fontSmallOffsets[i] = (short) (fontSmallOffsets[i - 1] + fontSmallData[i - 1]);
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
			bigFontOffsets = new short[bigFontData.length];

			for (int index = 1; index < bigFontData.length; ++index) {
				bigFontOffsets[index] = (short) (bigFontOffsets[index - 1] + bigFontData[index - 1]);
			}
			break;
		case 12:
			// Character codes with no glyph stay at -1. '0' to '9' map to 0 to 9, 'a' to 'z' to 10
			// to 35, and the extra characters follow from 36.
			charMap = new byte[256];

			int code;
			for (code = 0; code < charMap.length; ++code) {
				charMap[code] = -1;
			}

			for (code = 48; code < 58; ++code) {
				charMap[code] = (byte) (code - 48);
			}

			for (code = 97; code <= 122; ++code) {
				charMap[code] = (byte) (10 + (code - 97));
			}

			charMap[47] = 36;
			charMap[33] = 37;
			charMap[58] = 38;
			charMap[63] = 39;
			charMap[46] = 40;
			charMap[45] = 41;
			charMap[39] = 42;
			charMap[234] = 43;
			charMap[233] = 44;
			charMap[232] = 45;
			charMap[231] = 46;
			charMap[246] = 47;
			charMap[34] = 48;
			charMap[224] = 49;
			charMap[44] = 50;
			charMap[250] = 51;
			charMap[241] = 52;
			charMap[226] = 53;
			charMap[243] = 54;
			charMap[170] = 55;
			charMap[161] = 56;
			charMap[237] = 57;
			charMap[242] = 58;
			charMap[228] = 59;
			charMap[252] = 60;
			charMap[236] = 61;
			charMap[249] = 62;
			charMap[191] = 63;
			charMap[244] = 64;
			charMap[223] = 65;
			charMap[156] = 66;
			charMap[225] = 67;
			charMap[35] = 68;
			charMap[42] = 69;
			charMap[43] = 70;
			charMap[238] = 71;
			charMap[169] = 72;
			charMap[251] = 73;
			break;
		case 13:
			loadStrings(true);
			break;
		case 14:
			if (saveBuffer[11] == 0) {
				initSaveData();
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
			savedLevelIndex = levelIndex;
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
			levelIndex = savedLevelIndex;
			gameMode = jumpMode;
			GameData.pendingFlag = false;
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
		if (cooldown == 5 && bonus != 17) {
			if (saveBuffer[5] != 1 && (gameMode == 5 || jumpMode == 5)) {
				g.fillRect(18, 214, 204, 32);
				barY = 225;
				barX += 18;
			} else {
				g.fillRect(0, 237, 240, 84);
			}
		} else if (bonus == 18) {
			if (gameMode == 7 && cooldown != 16) {
				g.fillRect(0, 237, 240, 83);
			} else if (cooldown == 16) {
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
			effectParams = null;
			effectStates = null;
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

		if (!skipSave && screen != null && hero != null && hero.anim != null) {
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

			cachedData = null;
			sortedIndex = null;
		}

		markAllDirty2();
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
			drawTitleScreen(g, frameTime, frameLimit);
		} else if (!flags[24] && !flags[17]) {
			if (phase2 == 3
					&& (bonus == 5 || bonus == 6 || bonus == 18)) {
				if (images[37] == null) {
					loadImage(37);
				}

				g.drawImage(images[37], 0, 0, 20);
			} else if (bonus == 19 && phase2 == 3) {
				g.drawImage(images[44], 0, 0, 20);
			} else if (bonus == 17 && phase2 == 3) {
				g.setClip(0, 0, 240, 320);
				bonusSprite.setPosition(cameraX, cameraY);
				bonusSprite.anim.select(0, 0);
				bonusSprite.draw(g);
				bonusSprite.setPosition(cameraX, cameraY + TileMap.dimensions[31][0]);
				bonusSprite.anim.select(1, 0);
				bonusSprite.draw(g);
				bonusSprite.setPosition(cameraX, cameraY);
				// Both tracks restart together whenever animCounter is 0, which happens again each
				// time track A wraps to frame 0.
				if (animCounter == 0) {
					bonusSprite.anim.select(2, 0);
					bonusSprite.anim.playing = true;
					animFrameA = 0;
				}

				bonusSprite.anim.select(2, animFrameA);
				bonusSprite.draw(g);
				bonusSprite.anim.advance();
				animFrameA = bonusSprite.anim.frameIndex;
				bonusSprite.setPosition(0, TileMap.dimensions[31][2]);
				if (animCounter == 0) {
					bonusSprite.anim.select(3, 0);
					bonusSprite.anim.playing = true;
					animFrameB = 0;
				}

				bonusSprite.anim.select(3, animFrameB);
				bonusSprite.draw(g);
				bonusSprite.anim.advance();
				animFrameB = bonusSprite.anim.frameIndex;
				++animCounter;
				if (animFrameA == 0) {
					animCounter = 0;
				}

				if (lineX == null) {
					initLines();
				}

				drawLines(g, true);
			} else {
				if (!flags[1]) {
					// commands holds four x steps followed by four y steps. An out-of-bounds step
					// is undone and the next direction is tried, wrapping back to index 0 after 3.
					cameraX += commands[moveIndex];
					cameraY += commands[moveIndex + 4];
					if (cameraX < 0 || cameraX > GameData.mapWidth
							|| cameraY < 0 || cameraY > GameData.mapHeight - 45) {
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
				if (bonus == 16 && cooldown == 25) {
					--level;
				}

				if (flags[1] && (level == -1 || directions2[level] != 0)) {
					// Direction 1 draws lines and ends the frame. Direction 2 draws stars.
					if (level == -1 || directions2[level] == 1) {
						if (lineX != null) {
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
}
