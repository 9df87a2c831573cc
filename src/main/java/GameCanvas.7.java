import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    // --- State and logic flags ---
    public static boolean running = true;
    public static int nextState = -1;
    public static int menuIndex = -1;
    public static int currentLevelIndex = -1;
    public static boolean paused = false;
    public static int scrollOffset;
    private static String[] lines = new String[150];
    public static boolean[] flags = new boolean[28];
    private static byte[][][] frameData;
    public static ByteArrayInputStream[] streams = null;
    public static final short[] levelXTable = {0, 0, 449, 0, 449, 0, 443};
    public static final short[] levelYTable = {0, 0, 0, 209, 0, 209, 209};
    public static final byte[] frameKinds = {0, 0, 0, 3, 0, 0, 3};
    public static int maxLine = 0;
    public static int cursor3 = 0;
    public static int keyState = 0;
    public static int updateCount = 0;
    public static short[] shortTable;
    public static byte modeFlag = 0;
    public static final byte[] saveBuffer = new byte[1001];
    public static InputStream resourceStream = null;
    public static boolean dirty;
    public static int phase2 = 0;
    public static byte gameMode = 0;
    public static long lastTimestamp = 0L;
    public static byte difficulty = 0;
    public static short gold = 0;
    public static byte stateByte = 0;
    public static int storedValue;
    public static int counterValue = 0;
    public static boolean[] stateFlags = new boolean[3];
    public static short cooldown2 = -1;
    public static int pendingCount = 0;
    public static int messageId;
    public static long elapsedTime;
    public static long startTime;
    public static short[] currentHealth = new short[6];
    public static short combo;
    public static byte combo2 = 0;
    public static String redirectUrl = "";
    public static int[] menuItems;
    public static int index;
    public static int bonus;
    public static int cooldown;
    public static int lineCount;
    public static int activeIndex = -1;
    public static boolean commandActive = false;

    private static char[] charBuffer = new char[4];
    private static int charCount = 0;
    private static String nameText;
    public static int scrollPos = 0;

    // --- High scores ---
    public static String[] scoreNames = new String[10];
    public static long[] scores = new long[10];
    public static byte[] scoreFlags = new byte[10];

    /** Draws a bordered panel with grid lines. */
    private static final void drawPanel(Graphics g, int x, int y, int w, int h,
            int borderColor, int gridColor, int bgColor, boolean filled) {
        // Panels always clip to full screen.
        g.setClip(0, 0, 240, 320);

        // Pad height to even number.
        if (h % 2 != 0) {
            h++;
        }

        // Fill background (optional).
        if (filled) {
            g.setColor(bgColor);
            g.fillRoundRect(x, y, w, h, 8, 8);
        }

        // Border.
        g.setColor(borderColor);
        g.drawRoundRect(x, y, w, h, 8, 8);

        // Grid lines.
        int innerX = x + 3; // panel left (x+1) + grid inset (2)
        int innerRight = x + w - 3; // panel right (x+w-1) - grid inset (2)
        g.setColor(gridColor);
        g.drawLine(innerX, y + 2, innerRight, y + 2); // top grid line
        for (int gy = y + 4; gy < y + h - 2; gy += 2) {
            g.drawLine(x + 1, gy, x + w - 1, gy); // horizontal grid lines (full width)
        }
        g.drawLine(innerX, y + h - 2, innerRight, y + h - 2); // bottom grid line
    }

    /** Draw up/down scroll arrow sprites when the list overflows. */
    private static final void drawScrollArrows(Graphics g, boolean showUp, boolean showDown) {
        // The clip spans twice the down-arrow height above the bottom edge, which leaves room for
        // both arrows stacked. The up arrow is also positioned from images[21]'s height, so it
        // sits directly above the down arrow.
        g.setClip(0, 319 - (images[21].getHeight() << 1), 240, 320);
        if (showDown) {
            loadImage(21);
            // Anchor 33 is HCENTER|BOTTOM, so the arrow is centred on x=120 and rests on the
            // screen's bottom edge.
            g.drawImage(images[21], 120, 320, 33);
        }
        if (showUp) {
            loadImage(22);
            g.drawImage(images[22], 120, 319 - images[21].getHeight(), 33);
        }
    }

    /** Build the player name string from the character buffer. */
    private static final void buildName() {
        nameText = "";
        for (int i = 0; i < 4; i++) {
            nameText = nameText + charBuffer[i];
        }
    }

    /** Draw the name entry cursor and handle letter change input. */
    private static final void drawNameEntry(Graphics g) {
        // Each mask accepts either of two key bits for the same action. Letters stay within
        // 'A'..'Z' (65..90) and wrap at both ends.
        if ((keyState & 0x8004) != 0) {
            // Key pressed: decrement letter (wrap A->Z)
            if (charBuffer[charCount] > 65) {
                charBuffer[charCount]--;
            } else {
                charBuffer[charCount] = (char)90; // 'Z'
            }
            flags[2] = true;
        } else if ((keyState & 0x202) != 0) {
            // Key pressed: increment letter (wrap Z->A)
            if (charBuffer[charCount] < (char)90) {
                charBuffer[charCount]++;
            } else {
                charBuffer[charCount] = (char)65; // 'A'
            }
            flags[2] = true;
        }

        if ((keyState & 0x2010) != 0) {
            // Move cursor right
            if (charCount < 3) {
                charCount++;
            }
            flags[2] = true;
        } else if ((keyState & 0x808) != 0) {
            // Move cursor left
            if (charCount > 0) {
                charCount--;
            }
            flags[2] = true;
        }

        int xPos = 100;
        for (int i = 0; i < 4; i++) {
            drawText(g, String.valueOf(charBuffer[i]), xPos, 128, (byte)4, 0, 240);
            if (charCount == i) {
                // Draw red highlight rectangle around the current cursor position
                g.setColor(16711680);
                g.drawRect(xPos - 1, 127, 10, 12);
            }
            xPos += 10;
        }
        drawScrollArrows(g, true, true);
    }

    /** Word-wrap text into lines and appends them to the lines array. */
    private static final void wrapText(String text, int maxWidth) {
        int nextSpace = 0;
        int startIndex = 0;
        int width = 0;
        int lineStart = 0;

        for (; startIndex <= text.length() - 1; startIndex = nextSpace + 1) {
            nextSpace = text.indexOf(' ', startIndex);
            if (nextSpace == -1) {
                nextSpace = text.length();
            }
            if (width + measureText(text.substring(startIndex, nextSpace), (byte)4) > maxWidth) {
                lines[lineCount++] = text.substring(lineStart, startIndex);
                width = 0;
                lineStart = startIndex;
            }
            width += measureText(text.substring(startIndex, nextSpace == text.length() ? nextSpace
                    : nextSpace + 1), (byte)4);
        }
        // After the last word startIndex is text.length()+1, so this ends the final line at the
        // end of the text.
        lines[lineCount++] = text.substring(lineStart, startIndex - 1);
    }
	 // --- Rendering & UI ---
	    public static Graphics graphics;
	    public static TileMap cursor2;
	    public static Sprite cursor;
	    public static Sprite currentLayer;
	    public static Image spriteSheet;
	    public static Image[] images = new Image[50];
	    private static int frameCounter = 0;
	    public static int cameraX = 0;
	    public static int cameraY = 0;
	    private static String packName;
	    private static byte textIndex = 0;

    /** Fills the text lines with the help page at the given index. */
    private static final void showHelpText(int helpIndex, boolean redraw) {
        String help = getText(119);
        int textOffset = helpIndex;
        if (helpIndex != 0) {
            for (int j = 0, sectionStart = 0; j < help.length(); j++) {
                if (help.charAt(j) == ' ' && ++sectionStart == helpIndex) {
                    textOffset = j + 1;
                    break;
                }
            }
        }

        // A section is only wrapped if a space follows it. Otherwise indexOf returns -1 and the
        // loop does not run.
        int segEnd = help.indexOf(' ', textOffset);
        scrollOffset = 0;
        lineCount = 0;
        for (int lineIdx = textOffset; lineIdx < segEnd; lineIdx++) {
            int textId = 105 + (help.charAt(lineIdx) - 97);
            wrapText(getText(textId), 224);
        }

        if (redraw) {
            // Slot 1 (next page) is cleared and slot 2 is bound to command 19. spriteFrameTypes
            // values are command numbers, as the re-dispatch in case 12 shows.
            spriteFrames[10][1] = 0;
            spriteFrameTypes[10][1] = 0;
            spriteFrameTypes[10][0] = 0;
            spriteFrames[10][0 + 2] = 2;
            spriteFrameTypes[10][0 + 2] = 19;
        }
    }

	// --- Gameplay entities & levels ---
	    public static TTunnel menu = null;
	    public static byte levelIndex = 0;
	    public static short[] cumulativeFonts = null;
    
	 // --- Timing & performance tuning ---
	    public static int animCounter = 0;
	    public static short heading = 0;
    
	 /** Executes a menu command. */
	 private static final boolean handleCommand(int command) {
			// Only the low 7 bits select the command. Bit 7 (128) is used elsewhere to mark menu
			// entries.
			switch (command & 127) {
				case 1:
					// Strings are reloaded and the record store written only when the stored value
					// actually changes.
					if (saveBuffer[2] != index - 1) {
						saveBuffer[2] = (byte) (index - 1);
						loadStrings(false);
						syncRecordStore(true, false);
					}
					flags[2] = true;
					if (cooldown == 8) {
						enterLevel(8, 1);
						if (gameMode == 5) {
							packName = getText(191 + textIndex);
						}
						cooldown = flags[1] ? 14 : 2;
					} else {
						enterLevel(1, 1);
					}
					break;
				case 3:
					// With saveBuffer[5] at 0 the progress fields are reset and play starts at
					// level 0 through command 32. Case 26 with bonus 3 repeats this reset, so keep
					// both in step.
					if (saveBuffer[5] == 0) {
						saveBuffer[5] = 1;
						saveBuffer[3 + 3] = 1;
						combo = 0;
						saveBuffer[7 + 3] = 0;
						saveBuffer[4] = 0;
						saveBuffer[8] = 0;
						byte[] bArr = saveBuffer;
						byte b = 0;
						levelIndex = b;
						bArr[3] = b;
						syncRecordStore(true, false);
						handleCommand(32);
						cooldown = 2;
						break;
					}
					enterLevel(3, 0);
					break;
				case 4:
					if (bonus == 19) {
						charCount = 0;
						for (int i = 0; i < 4; i++) {
							charBuffer[i] = 'A';
						}
						images[44] = null;
						sleepMillis(500);
						flags[24] = true;
						startScene(4, 0);
						break;
					}
					levelIndex = saveBuffer[3];
					if (saveBuffer[5] == 1 && saveBuffer[4] == 1) {
						// levelIndex 6 is the last entry of the 7-entry level tables.
						levelIndex = 6;
					}
					saveBuffer[5] = 1;
					enterLevel(6, 0);
					for (int i14 = 0; i14 < 3; i14++) {
						// Each level has three intro texts starting at 120+levelIndex*3; for
						// example, level 2 uses texts 126, 127 and 128.
						wrapText(getText((((levelIndex * 3) + i14) + 119) + 1), 224);
					}
					requestTrack(1, true);
					break;
				case 5:
					// Bit 7 is set on entries past saveBuffer[7] and cleared (&= -129) on the
					// rest. The last two entries are excluded from the loop.
					for (int i5 = 1; i5 <= spriteFrames[7].length - 3; i5++) {
						if (i5 > saveBuffer[7]) {
							spriteFrames[7][i5] |= 128;
						} else {
							spriteFrames[7][i5] &= -129;
						}
					}
					enterLevel(7, saveBuffer[7] - 1);
					break;
				case 6:
					// platformRequest runs on its own thread so a blocking request does not stall
					// this one. Failures are only logged.
					new Thread() {
						public final void run() {
							try {
								((MIDlet) CMIDlet.instance).platformRequest(redirectUrl);
								System.out.println(new StringBuffer().append("redirect successfuly to ").append(redirectUrl).toString());
							} catch (Exception e) {
								System.out.println(new StringBuffer().append("error redirect to").append(redirectUrl).toString());
							}
						}
					}.start();
					dirty = true;
					break;
				case 7:
					enterLevel(20, 0);
					scrollPos = 0;
					break;
				case 8:
					spriteFrames[8][1] = saveBuffer[0] == 0 ? 10 : 11;
					spriteFrames[8][2] = saveBuffer[1] == 0 ? 13 : 14;
					enterLevel(8, 0);
					break;
				case 9:
					enterLevel(9, 0);
					break;
				case 10:
					enterLevel(12, 0);
					for (int i12 = 0; i12 < 7; i12++) {
						if (i12 == 4) {
							// Entry 4 (text 102) gets the jad version appended. A null property is
							// appended as the text "null".
							wrapText(new StringBuffer().append(getText(98 + i12)).append(((MIDlet) CMIDlet.instance).getAppProperty("MIDlet-Version")).toString(), 224);
						} else {
							wrapText(getText(98 + i12), 224);
						}
					}
					break;
				case 11:
					enterLevel(13, 0);
					break;
				case 12:
					if (bonus == 1) {
						syncRecordStore(true, false);
						enterLevel(2, 1);
						break;
					}
					// Re-dispatches the command bound to the selected row of the current menu.
					return handleCommand(spriteFrameTypes[bonus][index]);
				case 13:
					enterLevel(21, 0);
					break;
				case 14:
					enterLevel(22, 0);
					break;
				case 15:
					buildName();
					if (combo != 0) {
						insertScore(nameText);
					}
					syncRecordStore(true, false);
					combo = 0;
					enterLevel(2, 1);
					break;
				case 16:
					gold = (short) 0;
					flags[7] = false;
					if (saveBuffer[8] == 0 || saveBuffer[8] == 3 || saveBuffer[8] == 4) {
						phase2 = 5;
					} else if (saveBuffer[8] == 1 || saveBuffer[8] == 2) {
						phase2 = 7;
					} else if (saveBuffer[8] == 5) {
						phase2 = 5;
						saveBuffer[8] = 0;
					}
					images[37] = null;
					flags[4] = true;
					flags[6] = false;
					elapsedTime = 0;
					combo2 = (byte) 0;
					break;
				case 17:
				case 19:
					// These levels are not returned to directly. Back goes to 14 or 2 depending on
					// flags[1].
					if (cooldown == 0 || cooldown == 10 || cooldown == 11 || cooldown == 6 || cooldown == 5 || cooldown == 17 || cooldown == 18 || cooldown == 19 || cooldown == 3) {
						if (flags[1]) {
							cooldown = 14;
						} else {
							cooldown = 2;
						}
					}
					if (gameMode == 5 && cooldown == 25) {
						scrambleText();
					}
					if (bonus == 14 || cooldown == 25) {
						handleCommand(28);
						return true;
					}
					// The second argument is 1 only for level 2, the same pattern used in cases 27
					// and 33.
					enterLevel(cooldown, cooldown == 2 ? 1 : 0);
					break;
				case 18:
					saveBuffer[5] = 0;
					// index is 1-based here, so it must be 1..7 to stay inside frameKinds.
					levelIndex = (byte) (index - 1);
					handleCommand(32);
					// The previous saveBuffer[8] is kept in difficulty. Cases 29 and 26 (bonus 16)
					// write it back.
					difficulty = saveBuffer[8];
					saveBuffer[8] = frameKinds[levelIndex];
					break;
				case 20:
					cursor3++;
					// cursor3 is clamped at maxLine; on the last page the next-page key (slot 1)
					// is removed.
					if (cursor3 >= maxLine) {
						cursor3 = maxLine;
						spriteFrames[10][1] = 0;
						spriteFrameTypes[10][1] = 0;
					}
					showHelpText(cursor3, false);
					spriteFrames[10][2] = 55;
					spriteFrameTypes[10][2] = 21;
					break;
				case 21:
					cursor3--;
					// On the first page slot 2 returns to command 19 instead of previous-page
					// (21).
					if (cursor3 == 0) {
						spriteFrames[10][2] = 2;
						spriteFrameTypes[10][2] = 19;
					} else {
						spriteFrames[10][1] = 54;
						spriteFrameTypes[10][1] = 20;
					}
					showHelpText(cursor3, false);
					break;
				case 22:
					int b = 0;
					if (index == 2) {
						b = 1;
					}
					// Toggles saveBuffer[0], or saveBuffer[1] when index is 2, between 0 and 1.
					// The frame ids 10/11 and 13/14 match the ones case 8 shows.
					saveBuffer[b + 0] = (byte) (1 - saveBuffer[b + 0]);
					spriteFrames[bonus][1 + b] = saveBuffer[b + 0] == 0 ? 10 + (b * 3) : 11 + (b * 3);
					if (b != 1) {
						if (saveBuffer[0] != 0) {
							stopTrack();
							break;
						} else if (!flags[1]) {
							requestTrack(0, true);
							break;
						}
					} else if (saveBuffer[1] == 0) {
						// The device vibrates for 200 ms only when saveBuffer[1] has just become
						// 0.
						Display.getDisplay(CMIDlet.instance).vibrate(200);
						break;
					}
					break;
				case 23:
					spriteFrames[0][spriteFrames[0].length - 1] = 2;
					spriteFrameTypes[0][spriteFrames[0].length - 1] = 19;
					enterLevel(0, saveBuffer[2]);
					break;
				case 24:
					int i6;
					enterLevel(10, 0);
					String help = getText(119);
					// maxLine starts at -1 so that, with every section followed by a space, it
					// ends as the index of the last section.
					maxLine = -1;
					cursor3 = 0;
					for (i6 = 0; i6 < help.length(); i6++) {
						if (help.charAt(i6) == ' ') {
							maxLine++;
						}
					}
					showHelpText(0, true);
					spriteFrames[10][1] = 54;
					spriteFrameTypes[10][1] = 20;
					break;
				case 25:
					int i7;
					enterLevel(11, 0);
					for (i7 = 0; i7 < 29; i7++) {
						wrapText(getText(67 + i7), 224);
					}
					break;
				case 26:
					flags[17] = false;
					switch (bonus) {
						case 3:
							saveBuffer[5] = 1;
							saveBuffer[3 + 3] = 1;
							combo = 0;
							saveBuffer[7 + 3] = 0;
							saveBuffer[4] = 0;
							saveBuffer[8] = 0;
							byte[] bArr2 = saveBuffer;
							byte b2 = 0;
							levelIndex = b2;
							bArr2[3] = (byte) b2;
							syncRecordStore(true, false);
							handleCommand(32);
							cooldown = 2;
							break;
						case 13:
							syncRecordStore(true, false);
							dirty = true;
							break;
						case 15:
							gold = 0;
							flags[7] = true;
							if (saveBuffer[8] != 0 && saveBuffer[8] != 3 && gameMode != 6 && gameMode != 4) {
								if (saveBuffer[8] == 1 || saveBuffer[8] == 2 || saveBuffer[8] == 5) {
									phase2 = 7;
								}
							} else {
								phase2 = 5;
							}
							flags[6] = false;
							if (saveBuffer[8] == 5) {
								startGame();
								phase2 = 2;
								return true;
							}
							elapsedTime = 0;
							break;
						case 16:
							if (saveBuffer[5] == 0) {
								saveBuffer[8] = difficulty;
							}
							if (cooldown == 19) {
								images[44] = null;
							}
							flags[1] = false;
							flags[17] = false;
							releaseImages();
							sleepMillis(500);
							enterLevel(2, 1);
							if (cooldown != 4) {
								unloadLevel(false);
								startScene(2, 1);
								for (int i8 = 0; i8 < currentHealth.length; i8++) {
									currentHealth[i8] = 0;
								}
							}
							break;
						case 21:
							// levelIndex is saved in saveBuffer[12]; case 26 with bonus 22
							// restores it from there.
							saveBuffer[3 + 9] = levelIndex;
							syncRecordStore(true, true);
							handleCommand(28);
							return true;
						case 22:
							flags[5] = true;
							saveBuffer[3 + 2] = 1;
							saveBuffer[8] = 0;
							syncRecordStore(true, false);
							phase2 = 5;
							levelIndex = saveBuffer[3 + 9];
							handleCommand(16);
							break;
						default:
							break;
					}
					break;
				case 27:
					if (flags[17]) {
						onBack();
						flags[17] = false;
						break;
					}
					enterLevel(cooldown, cooldown == 2 ? 1 : 0);
					break;
				case 28:
					// Resumes play and returns true. Callers return right after this.
					animCounter = 0;
					if (cooldown2 < 0) {
						flags[11] = true;
					}
					flags[10] = true;
					markAllDirty();
					phase2 = 2;
					setCursorVisible(flags[22]);

					if (gameMode == 5) {
						scrambleText();
					}
					startTime = System.currentTimeMillis();
					flags[6] = false;
					hideSplash();
					addMenuImages();
					loadLevelImages();
					resetInput();
					if (gameMode == 6) {
						runFrame(graphics);
						showMessage(messageId, heading);
					}
					return true;
				case 29:
					gold = (short) 0;
					if (saveBuffer[3 + 2] == 1) {
						if (saveBuffer[3] == -1) {
							saveBuffer[4] = 1;
							saveBuffer[3 + 2] = 0;
							saveBuffer[6] = 0;
							byte[] bArr3 = saveBuffer;
							bArr3[10] = (byte) (bArr3[10] - 1);
							syncRecordStore(true, false);
							enterLevel(19, 0);
							unloadLevel(true);
							images[37] = null;
							loadImage(44);
							requestTrack(4, true);
							break;
						}
						handleCommand(32);
						cooldown = 2;
						break;
					}
					saveBuffer[8] = difficulty;
					enterLevel(7, 0);
					break;
				case 30:
					if (bonus == 17) {
						gold = 0;
						images[45] = null;
						flags[24] = true;
						flags[7] = false;
						images[menu.imageId] = null;
						if (saveBuffer[8] == 0 || saveBuffer[8] == 3 || saveBuffer[8] == 4) {
							phase2 = 5;
						} else if (saveBuffer[8] == 1 || saveBuffer[8] == 2) {
							phase2 = 7;
						}
						flags[6] = false;
						elapsedTime = 0;
						break;
					}
					enterLevel(15, 0);
					break;
				case 31:
					if (bonus == 17) {
						flags[24] = true;
						startScene(2, 1);
						images[45] = null;
						return true;
					}
					enterLevel(16, 0);
					if (cooldown == 4) {
						flags[1] = false;
					} else {
						flags[1] = true;
					}
					break;
				case 32:
					requestTrack(1, true);
					enterLevel(5, 0);
					sleepMillis(300);
					for (int i13 = 0; i13 < 3; i13++) {
						wrapText(getText((((levelIndex * 3) + i13) + 119) + 1), 224);
					}
					break;
				case 33:
					phase2 = nextState;
					switch (nextState) {
						case 3:
							switch (cooldown) {
								case 1:
								case 2:
									enterLevel(cooldown, 1);
									break;
								case 5:
								case 6:
									handleCommand(32);
									break;
								case 10:
									handleCommand(24);
									break;
								case 11:
									handleCommand(25);
									break;
								case 12:
									handleCommand(10);
									break;
								default:
									enterLevel(cooldown, 0);
									break;
							}
							// This runs after the nested calls above, which may have changed
							// phase2 and cooldown.
							if (bonus != 14 && cooldown != 14 && !flags[1]) {
								if ((activeIndex == 0 && phase2 == 3 && bonus == 2) || (activeIndex == 1 && phase2 == 3)) {
									requestTrack(activeIndex, true);
								}
							}
							cooldown = currentLevelIndex;
							break;
						case 6:
							commandActive = true;
							// commandActive is true only for the duration of this enterLevel call.
							enterLevel(menuIndex, menuIndex == 2 ? 1 : 0);
							commandActive = false;
							phase2 = 6;
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
			// Only the resume paths return true.
			return false;
		}

    public static final void addMenuImages() {
		if (currentLayer != null) {
			loadImage(currentLayer.sheet.imageId);
		}
		loadImage(7);
		if (gameMode == 3 || (gameMode == 6 && saveBuffer[8] == 3)) {
			loadImage(27);
			if (TTunnel.levelFlags[levelIndex]) {
				loadImage(32);
				loadImage(33);
			} else {
				loadImage(1 + 7);
				loadImage(13);
			}
		} else {
			loadImage(6);
			loadImage(36);
			loadImage(31);
		}
	}

    public static final void releaseMenuImages() {
        if (currentLayer != null) {
            images[currentLayer.sheet.imageId] = null;
        }
        images[7] = null;
        // This must mirror addMenuImages. In mode 3 both alternative image pairs are freed, since
        // either may have been loaded.
        if (gameMode == 3 || (gameMode == 6 && saveBuffer[8] == 3)) {
            images[27] = null;
            images[1 + 7] = null;
            images[13] = null;
            images[32] = null;
            images[33] = null;
        } else {
            images[6] = null;
            images[36] = null;
            images[31] = null;
        }
        sleepMillis(500);
    }

    /** Draws the current menu with its title, items, text lines and soft keys. */
    private static final void drawMenu(Graphics g, int yOffset) {
        if (handleInput() || phase2 == 6) {
            return;
        }
        renderScene(g);
        if (phase2 < 5) {
            int contentY = yOffset;
            int rowY = 0;
            if (menuItems[0] != 0) {
                // The low 7 bits of entry 0 give the title text id, and the title takes 33 px.
                String headerText = getText(menuItems[0] & 0x7f);
                if (bonus == 0) {
                    headerText = bytesToString(frameData[index - 1][2]);
                }
                drawText(g, headerText, 0, contentY, (byte)5, 1, 240);
                contentY += 33;
            } else if (bonus == 2 || bonus == 1) {
                contentY += 33;
            }

            int row = 1;
            // A hidden entry (bit 7) still uses a row number but pulls contentY up 18 px, so
            // visible rows close the gap. index therefore counts hidden rows too. At most 11 rows
            // are drawn, and the last two entries are the soft keys.
            for (int col = 1; col < menuItems.length - 2 && row <= 11; col++) {
                if ((menuItems[col] & 128) != 0) {
                    contentY -= 18;
                    row++;
                } else {
                    rowY = contentY + ((row - 1) * 18);
                    if (index == row) {
                        // For menus 19 and 3 the first entry is drawn as a heading without the
                        // cursor sprite.
                        if ((bonus == 19 || bonus == 3) && col == 1) {
                            drawText(g, getText(menuItems[col]), 5, contentY, (byte)5, 1, 240);
                        } else {
                            cursor2.posX = 5 + cameraX;
                            cursor2.posY = rowY - 3 + cameraY;
                            cursor2.setFrame(bonus == 17 ? 2 : 1, 0);
                            cursor2.paint(g, 0);
                            drawText(g, getText(menuItems[col]), 10, rowY, (byte)5, 4, 240);
                        }
                    } else {
                        drawText(g, getText(menuItems[col]), 10, rowY, (byte)4, 4, 240);
                    }
                    row++;
                }
            }

            drawVisibleLines(g, contentY, flags[1] ? 14 : 16);
            boolean showUpArrow = scrollOffset > 0;
            boolean showDownArrow = scrollOffset + 16 < lineCount;
            drawScrollArrows(g, showUpArrow, showDownArrow);

            int leftIndex = menuItems.length - 2;
            if (menuItems[leftIndex] != 0) {
                drawText(g, getKeyLabel(menuItems[leftIndex]), 0, 310, (byte)4, 4, 240);
            }
            if (menuItems[leftIndex + 1] != 0) {
                drawText(g, getKeyLabel(menuItems[leftIndex + 1]), 0, 310, (byte)4, 8, 240);
            }
        }
    }

    /** Restores the default high-score table. */
    private static final void resetHighScores() {
        // Ten entries are stored in descending order, from 10000 at index 0 to 1000 at index 9.
        saveBuffer[11] = 10;
        scoreNames[9] = "Kira";
        scoreNames[8] = "Lou";
        scoreNames[7] = "Mia";
        scoreNames[6] = "Nate";
        scoreNames[5] = "Otto";
        scoreNames[4] = "Pam";
        scoreNames[3] = "Quin";
        scoreNames[2] = "Ray";
        scoreNames[1] = "Sol";
        scoreNames[0] = "Tia";
        scores[9] = 1000L;
        scores[8] = 2000L;
        scores[7] = 3000L;
        scores[6] = 4000L;
        scores[5] = 5000L;
        scores[4] = 6000L;
        scores[3] = 7000L;
        scores[2] = 8000L;
        scores[1] = 9000L;
        scores[0] = 10000L;
        for (int i = 0; i < 10; i++) {
            scoreFlags[i] = 0;
        }
    }
}
