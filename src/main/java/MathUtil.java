/*
 * Static helpers: a clock-seeded 48-bit linear congruential random generator, a fixed-point sine
 * table, tiled sprite drawing, colour blending and number formatting with thousands separators.
 */
import javax.microedition.lcdui.Graphics;

public final class MathUtil {

	private static long seed;

	public static void initTables() {
		int sin = 0;
		int step = 1024;
		// The seed is re-derived from the clock on every call, but the table is built only once.
		seed = ( System.currentTimeMillis() ^ 0x5DEECE66DL ) & ( ( 1L << 48 ) - 1 );
		if (sinTable == null) {
			sinTable = new short[256];
			for (int idx = 0; idx < 256; ++idx) {
				sinTable[idx] = (short) sin;
				// Coupled rotation steps of about 25/1024 rad each, so the 256 entries cover
				// nearly one full turn, with an amplitude of about 1024.
				step -= sin * 25 >> 10;
				sin += step * 25 >> 10;
			}
		}
	}

	public static final int nextRandom() {
		// Keeps the 48-bit state and returns 24 of its upper bits, so the result is never
		// negative.
		return ( int )( ( seed = seed * 0x5DEECE66DL + 0xBL & ( ( 1L << 48 ) - 1 ) ) >>> 16 ) & 0xFFFFFF;
	}
	
	public static final boolean chance(int percent) {
		// The remainder lies in 0 to 999, so percent + 1 values out of 1000 return true.
		if (nextRandom() % 1000 <= percent) {
			return true;
		}
		return false;
	}


	public static void drawTiled(Graphics graphics, Animation sprite, int x,
			int y, int length) {
		int step = sprite.getWidth();
		// Copies are drawn one sprite width apart until length is covered, so the last one may
		// overhang; nothing is drawn when length is zero or less.
		for (int pos = x; pos < x + length; pos += step) {
			sprite.draw(graphics, pos, y);
		}
	}

	public static final int blendColor(int colorA, int colorB, int t) {
		// Green alone, then red and blue together in one multiply: colorB is weighted by t and
		// colorA by 255 - t, then shifted down by 8.
		return ((colorB & 0xFF00) * t + (colorA & 0xFF00) * (0xFF - t) >> 8 & 0xFF00)
				+ ((colorB & 0xFF00FF) * t + (colorA & 0xFF00FF) * (0xFF - t) >> 8 & 0xFF00FF);
	}

	public static String formatNumber(int value) {
		return formatNumberGrouped(value, false);
	}

	public static String formatNumberGrouped(int value, boolean grouped) {
		StringBuffer buffer = new StringBuffer();
		do {
			// Digits are built from the lowest group of three up, with inner groups zero-padded.
			// For example, 1234567 gives "1", then "234", then "567", each joined by
			// Progress.thousandsSeparator.
			int group = value % 1000;
			if (( value /= 1000 ) > 0) {
				if (group < 10) {
					buffer.insert(0, Progress.thousandsSeparator + "00"
							+ String.valueOf(group));
				} else if (group < 100) {
					buffer.insert(0, Progress.thousandsSeparator + "0"
							+ String.valueOf(group));
				} else {
					buffer.insert(0, Progress.thousandsSeparator
							+ String.valueOf(group));
				}
			} else {
				buffer.insert(0, String.valueOf(group));
			}
		} while (value != 0);
		if (grouped) {
			return Display2.format(Progress.moneyFormat,
					(new String[] { buffer.toString() }));
		}
		return buffer.toString();
	}
	
	private static short[] sinTable = null;
}
