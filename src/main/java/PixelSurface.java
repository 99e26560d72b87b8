import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pixel buffers of one animation frame drawn tinted, rotated or scaled (Animation.draw): slot 8
 * holds the source pixels, 0 the tinted ones and 1 the transformed ones.
 */
final class PixelSurface {
    // The colour that marks transparent pixels in the off-screen image, as the device reads it back.
    static int[] maskColor;

    int[][] buffers = new int[9][];
    // Parameters of this draw: tint, smoothing, angle, zoom x, zoom y, content version.
    int[] params = new int[6];
    // The same parameters at the last draw.
    int[] lastParams;
    int[] cornerX;
    int[] cornerY;
    Image offscreen;
    Graphics offscreenGraphics;
    int width;
    int height;
    int pivotX;
    int pivotY;
    int rotatedWidth;
    int rotatedHeight;
    boolean isImageSource;

    /** Makes buffer slot hold at least size pixels; keep copies the old pixels into a new buffer. */
    void ensureBuffer(int slot, int size, boolean keep) {
        int[] old = this.buffers[slot];
        if (old == null || old.length < size) {
            this.buffers[slot] = new int[size];
            if (keep && old != null) {
                System.arraycopy(old, 0, this.buffers[slot], 0, old.length);
            }
        }
    }

    /** The tinted pixels when a tint is set, else the source pixels. */
    int[] getPixels() {
        return this.params[0] != -8355712 ? this.buffers[0] : this.buffers[8];
    }
}
