import javax.microedition.lcdui.Graphics;

/**
 * Full-screen black veil: draw covers the whole screen with black at the opacity alpha (0 clear,
 * 255 opaque).
 */
public final class ScreenDimmer {
	public static int alpha;

	public static void draw(Graphics graphics) {
		int width = Display2.getWidth();
		int height = Display2.getHeight();
		int[] row = new int[width];
		int color = Math.max(0, Math.min(alpha, 255)) << 24;
		for (int x = 0; x < width; x++) {
			row[x] = color;
		}
		for (int y = 0; y < height; y++) {
			graphics.drawRGB(row, 0, width, 0, y, width, 1, true);
		}
	}
}
