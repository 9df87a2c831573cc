import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

   public static boolean packLoaded = true;

   public static GameMidlet midlet = null;

   public static int trackCount;

   public static ByteArrayInputStream[] trackStreams = null;

   public static int[] trackOffsets = null;

   public static Player useSnapshots = null;

   public static String[] sampleRates = {"audio/x-tone-seq", "audio/x-wav", "audio/midi"};

   public static int trailCellDy = 0;

   public static final short[] frameOffset1 = {0, 0, 449, 0, 449, 0, 443};

   public static final short[] frameOffset2 = {0, 0, 440, 0, 440, 0, 272};

   public static int tileNumCol = 0;

   public static Sprite dragCount;

   public static byte xRef = 0;

   public static final byte[] render = new byte[1001];

   public static int warrGuanSteps = 0;

   public static byte subState = 0;

   public static Random random = new Random();

   public static int pausedLabels;

   public static boolean[] loadingActive = new boolean[3];

   public static final short[] bufC = {-2, -1, 0, 1, 2, 1, 0, -1};

   public static boolean[] bufD = new boolean[7];

   public static byte levelIndex = 0;

   public static Random prngCopy;

   public static String gmgText = "";

   public static int musicCursor = 0;

   public static int sceneLine;

   public static int textScroll;

   public static int textLine;

   private static int signalTargetX = 60;

   private static int signalTargetY = 33;

   private static int signalX = 0;

   private static int signalY = 0;

   private static String signalText;

   private static short[] warrZanKick = new short[80];

   private static short[] warrZanFrame = new short[80];

   private static byte[] warfriendlyHit = new byte[80];

   private static boolean lineD = true;

   private static int[][] lineX;

   private static int[][] lineY;

   private static int[][] lineLength;

   private static short bufY = 0;

   private static int bufX = 0;

   public static byte[] bufA;

   public static int[] bufB;

   public static int currentTrack = -1;

   public static byte[] musicRaw = null;

   public static boolean logging = false;

   public static final Object lock = new Object();

   public static int holdTrack;

   public static int trackPending;

   // Shows signalText with characters replaced by dots; the farther the signal
   // position is from its target, the more characters are hidden.
   private static final void showGarbledText() {
      if(signalText == "") {
         return;
      }

      // Within 3 pixels on both axes the target snaps to the current position, so both distances
      // become 0, noise is 0 and the text is shown unchanged.
      if(Math.abs(signalX - signalTargetX) < 3 && Math.abs(signalY - signalTargetY) < 3) {
         signalTargetX = signalX;
         signalTargetY = signalY;
      }

      byte[] bytes = signalText.getBytes();
      int dx = Math.abs(signalX - signalTargetX);
      int dy = Math.abs(signalY - signalTargetY);
      // The number of hidden characters is the product of the two distances, e.g. dx=4, dy=5 hides
      // 20. If either distance is 0 the product would be 0, so the other distance is used alone
      // (dx=0, dy=7 hides 7).
      int noise = dx * dy;

      if(dx == 0) {
         noise = dy;
      } else if(dy == 0) {
         noise = dx;
      }

      // Every non-space byte becomes '.', and spaces are kept so word breaks stay visible.
      if(noise > bytes.length) {
         for(int j = 0; j < bytes.length; j++) {
            if(bytes[j] != 32) {
               bytes[j] = 46;
            }
         }
      } else if(noise > 0) {
         Object o = null;
         int[] picked;

         // When more than half would be hidden, pick the characters to keep instead
         if(noise > bytes.length / 2) {
            // For example, length 10 and noise 7 picks the 3 characters to keep.
            picked = new int[bytes.length - noise];
         } else {
            picked = new int[noise];
         }

         int count = 0;
         // Draws distinct random indices, retrying on repeats. This ends because at most every
         // index is picked. prngCopy must be set before this runs.
         while(count < picked.length) {
            int tries = 0;
            int rejected = 0;
            while(true) {
               int found = 0;
               int index = Math.abs(prngCopy.nextInt()) % bytes.length;
               for(int k = 0; k < count; k++) {
                  if(picked[k] == index) {
                     found = 1;
                     break;
                  }
                  found = 0;
               }
               if(found == 0) {
                  picked[count] = index;
                  count++;
                  break;
               }
            }
         }

         if(noise > bytes.length / 2) {
            for(int j = 0; j < bytes.length; j++) {
               int keep = 0;
               for(int k = 0; k < picked.length; k++) {
                  if(picked[k] == j) {
                     keep = 1;
                     break;
                  }
               }
               if(keep == 0 && bytes[j] != 32) {
                  bytes[j] = 46;
               }
            }
         } else {
            // Here noise is at most half the length, so picked holds exactly noise indices to
            // hide.
            for(int j = 0; j < noise; j++) {
               if(bytes[picked[j]] != 32) {
                  bytes[picked[j]] = 46;
               }
            }
         }
      }

      // Resets the text position so the new message is shown from its start.
      textLine = 0;
      textScroll = 0;
      showMessage(new String(bytes), 180);
   }

   private static final void loadGmgResource() {
      byte[] data = new byte[1000];
      int count = 0;

      try {
         InputStream is;
         if((is = "a".getClass().getResourceAsStream("/gmg")) != null) {
            // Only one read is made, so only the bytes it returns, at most 1000, are used.
            count = is.read(data, 0, data.length);
         }
      } catch(Exception e) {
         System.out.println(new StringBuffer().append("Exception = ").append(e).toString());
      }

      if(count == 0) {
         return;
      }

      int offset = 0;
      gmgText = new String(data, 0, 1);

      // The resource must start with "t", then CR LF (13, 10). The rest is the text, and "NULL" in
      // any case leaves the flag bit set.
      if(gmgText.compareTo("t") != 0) {
         return;
      }

      if(data[1] == 13 && data[2] == 10) {
         gmgText = new String(data, 3, count - 3);

         if(gmgText.toUpperCase().compareTo("NULL") == 0) {
            return;
         }

         spriteFrames[2][5] &= ~0x80;
         return;
      }
   }

   private static final void resetStar(int index) {
      // x is 0..239 and y is 0..274. The speed 0..2 goes in the high nibble and the shape bit in
      // the low nibble.
      warrZanKick[index] = (short) (Math.abs(random.nextInt()) % 240);
      warrZanFrame[index] = (short) (Math.abs(random.nextInt()) % 275);

      int walkSpeed = Math.abs(random.nextInt()) % 3;
      warfriendlyHit[index] = (byte)(walkSpeed << 4);

      int shape = Math.abs(random.nextInt()) % 2;
      warfriendlyHit[index] = (byte)(warfriendlyHit[index] | shape);
   }

   private static final void drawStars(Graphics g) {
      int shape;
      int y;
      int length;
      int density;
      density = 45;

      // In step 3 stars use the full 320-pixel height. Otherwise they are clipped at 275 and reset
      // once past 320-45 = 275.
      if(warrGuanSteps == 3) {
         g.setClip(0, 0, 240, 320);
         density = 0;
      } else {
         g.setClip(0, 0, 240, 275);
      }

      if(lineD) {
         lineD = false;

         for(length = 0; length < 80; ++length) {
            resetStar(length);
         }
      }

      g.setColor(255, 255, 255);

      for(length = 0; length < 80; ++length) {
         // Each frame a star moves left by its speed and down by 1, and it respawns once it leaves
         // the area.
         warrZanKick[length] -= (warfriendlyHit[length] & 0xF0) >> 4;
         warrZanFrame[length]++;

         if(warrZanKick[length] < 0 || warrZanFrame[length] > (320 - density)) {
            resetStar(length);
         }

         y = Math.abs(random.nextInt()) % 4;

         // On about one frame in four a value derived from the speed is ORed into the high nibble,
         // so the speed only grows: 0→2, 1→1, 2→3.
         if(y == 2) {
            shape = (warfriendlyHit[length] & 0xF0) >> 4;
            shape = (shape + y) % 3;
            warfriendlyHit[length] = (byte)((shape << 4) | warfriendlyHit[length]);
         }

         y = warrZanKick[length];
         shape = warrZanFrame[length];
         // Shape 1 draws one pixel, otherwise a 2x2 rectangle.
         if((warfriendlyHit[length] & 0x0F) == 1) {
            g.drawLine(y, shape, y, shape);
         } else {
            g.drawRect(y, shape, 1, 1);
         }
      }
   }

   private static final void initLines() {
      bufA = new byte[3];
      bufA[0] = 45;
      bufA[1] = 36;
      bufA[2] = 25;
      bufB = new int[9];
      bufB[0] = 10462126;
      bufB[1] = 9871022;
      bufB[2] = 9342602;
      bufB[3] = 4277301;
      bufB[4] = 5598366;
      bufB[5] = 2838949;
      bufB[6] = 3484986;
      bufB[7] = 6442055;
      bufB[8] = 6375266;
      // bufX starts between -799 and -400. drawLines draws more lines the closer it gets to 0 and
      // flashes once it reaches 0.
      bufX = -(400 + (Math.abs(random.nextInt() % 400)));
      lineX = new int[3][30];
      lineY = new int[3][30];
      lineLength = new int[3][30];
      int row = 0;
      int col = 0;
      for(int i = 0; i < 90; ++i) {
         if(row == 3)   {
            row = 0;
            col++;
         }
         // The 90 lines fill 3 rows by 30 columns, 3 at a time, with x from -60 in steps of 4
         // (i=89 gives 296).
         lineX[row][col] = -60 + ((i * 360) / 90);
         lineY[row][col] = Math.abs(random.nextInt()) % 320;
         lineLength[row][col] = 20 + Math.abs(random.nextInt()) % 25;
         row++;
      }
      bufY = 0;
   }

   private static final void releaseLines() {
      for(int i = 0; i < 3; ++i) {
         if(lineX != null) {
            lineX[i] = null;
         }
         if(lineY != null) {
            lineY[i] = null;
         }
         if(lineLength != null) {
            lineLength[i] = null;
         }
      }
      lineX = null;
      lineY = null;
      lineLength = null;
   }

   private static final void drawFlash(Graphics g) {
      g.setClip(0, 0, 240, 275);
      // bufX >= 0 here, so it cycles 0-1 black, 2-3 hatched, 4 white.
      if(bufX % 5 < 2) {
         g.setColor(0);
         g.fillRect(0, 0, 240, 275);
         return;
      }

      if(bufX % 5 < 4) {
         drawHatchedArea(g, 0, 0, 240, 275);
         return;
      }

      g.setColor(16777215);
      g.fillRect(0, 0, 240, 275);
   }

   private static final void drawLines(Graphics g, boolean ingame) {
      if(warrGuanSteps == 2) {
         if(subState == 0 || subState == 3) {
            if(bufX >= 0) {
               drawFlash(g);
            }
         }
      }

      // bufY alternates 0/1, so lines advance only every second frame.
      if(bufY == 1) {
         bufY = 0;
      } else {
         bufY++;
      }

      int maxY = ingame ? 320 : 275;
      int maxX = 190;
      int step = 640;

      if(ingame) {
         maxX = 480;
         step = 2560;
      }

      int lineSkip;
      lineSkip = 1;

      // Above -200 every third line is drawn, above -400 every second line, otherwise all lines.
      if(bufX > -200) {
         lineSkip = 3;
      } else if(bufX > -400) {
         lineSkip = 2;
      }

      for(int color = 0; color < 3; ++color) {
         if(ingame) {
            g.setColor(bufB[color + 6]);
         } else if(frameOffset1[levelIndex] != 0) {
            g.setColor(bufB[color + 3]);
         } else {
            g.setColor(bufB[color]);
         }

         for(int j = 0; j < 30; j += lineSkip) {
            // Clipping to the line's vertical band shows only a lineLength-tall piece of the
            // slanted line. Each row falls at its own speed (45, 36 or 25).
            g.setClip(0, lineY[color][j], 240, lineLength[color][j]);

            if(bufY == 0) {
               lineY[color][j] += bufA[color];
            }

            if(lineY[color][j] > maxY) {
               lineY[color][j] -= maxY;
            }

            if(!ingame) {
               g.clipRect(0, 0, 240, 275);
            }

            // All lines aim at one point far below the screen, so they fan out from it.
            g.drawLine(lineX[color][j], lineY[color][j], maxX, step);
         }
      }

      g.setClip(0, 0, 240, 275);
   }

   // Stage 0 reads the track table from "/m", stage 1 splits the tracks into
   // streams, stage 2 frees the raw data.
   private static final void prepareMusic(int i) {
      Object o = null;

      if(i == 0) {
         musicRaw = loadBinary("/m");
         int offset = 0;
         musicCursor = 0;
         // The table is a short count followed by count int offsets. Stage 1 reads
         // trackOffsets[k+1] for k up to 6, so it needs at least 8 entries.
         short count = readShort(musicRaw);
         trackOffsets = new int[count];

         for(int j = 0; j < count; ++j) {
            trackOffsets[j] = readInt(musicRaw);
         }

         trackCount = 7;
         trackStreams = new ByteArrayInputStream[trackCount];
      } else {
         if(i == 1) {
            for(int k = 0; k < trackCount; ++k) {
               try {
                  byte[] buffer = new byte[trackOffsets[k + 1] - trackOffsets[k]];
                  System.arraycopy(musicRaw, trackOffsets[k] + musicCursor, buffer, 0, buffer.length);
                  trackStreams[k] = new ByteArrayInputStream(buffer);
               } catch(Exception e) {}
            }
         } else if(i == 2) {
            // Must follow stage 1, which still reads both arrays.
            musicRaw = null;
            trackOffsets = null;
         }
      }
   }

   public static final void requestTrack(int nextTrack, boolean force) {
      // A request is ignored while logging, when render[0] is 1, or for an index outside 0..6.
      // Unless forced, trailCellDy must have reached 15 since playTrack reset it. This wakes one
      // thread waiting on lock.
      if(!logging && render[0] != 1 && nextTrack >= 0 && nextTrack <= 6 && (force || trailCellDy >= 15)) {
         synchronized(lock) {
            holdTrack = nextTrack;
            trackPending = 1;
            lock.notify();
         }
      }
   }

   private static final void playTrack(int trackIndex) {
      try {
         // Switching tracks closes the old player. The same track restarts its existing player.
         if(useSnapshots != null && currentTrack != trackIndex) {
            useSnapshots.stop();
            useSnapshots.close();
            useSnapshots = null;
         }

         if(useSnapshots == null) {
            // Rewinds the stream so a new player reads the track from its first byte.
            trackStreams[trackIndex].reset();
            useSnapshots = Manager.createPlayer(trackStreams[trackIndex], sampleRates[2]);
            useSnapshots.realize();
            useSnapshots.prefetch();
         }

         // Exceptions are swallowed, and trailCellDy is reset only when start succeeds.
         useSnapshots.start();
         trailCellDy = 0;
      } catch (Exception ex) {
      }
   }

   private static final void stopTrack() {
      if(useSnapshots != null) {
         try {
            useSnapshots.stop();
            useSnapshots.close();
            useSnapshots = null;
         } catch (Exception ex) {
         }
      }
   }

   private static final void pauseTrack() {
      try {
         // With no player the exception is caught, so this does nothing.
         useSnapshots.stop();
      } catch (Exception ex) {
      }
   }

   public static final void selectTrack(int trackIndex, int option) {
      if(render[0] != 0 || trackIndex < 0 || trackIndex > trackCount) {
         return;
      }

      try {
         playTrack(trackIndex);
         // playTrack catches its own exceptions, so currentTrack is updated even when playback
         // failed.
         currentTrack = trackIndex;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
