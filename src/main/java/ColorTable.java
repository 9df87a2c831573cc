/**
 * Background bands of the mission report: drawMissionReport(Graphics) fills one 32-pixel band per
 * entry from the top.
 */
public final class ColorTable {
   public static final int[] colors = new int[]{0x0b1a3a, 0x10244a, 0x162e5a, 0x1c386a, 0x22427a, 0x284c8a, 0x2e569a, 0x3460aa, 0x3a6aba, 0x4074ca};
}
