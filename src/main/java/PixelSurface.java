import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Pixel buffers of one animation frame drawn tinted, rotated or scaled (Animation.draw): slot 8
 * holds the source pixels, 0 the tinted ones and 1 the transformed ones.
 */
final class PixelSurface {
    // The colour that marks transparent pixels in the off-screen image, as the device reads it back.
    static int[] maskColor;

    int[][] _spriteIndices = new int[9][];
    // Parameters of this draw: tint, smoothing, angle, zoom x, zoom y, content version.
    int[] _scratchBuffer2CamX = new int[6];
    // The same parameters at the last draw.
    int[] _quickFrame;
    int[] cornerX;
    int[] cornerY;
    Image _useFrame;
    Graphics _curImgData;
    int width;
    int height;
    int pivotX;
    int pivotY;
    int rotatedWidth;
    int rotatedHeight;
    boolean isImageSource;

    /** Makes buffer slot hold at least size pixels; keep copies the old pixels into a new buffer. */
    void ensureBuffer(int slot, int size, boolean keep) {
        int[] old = this._spriteIndices[slot];
        if (old == null || old.length < size) {
            this._spriteIndices[slot] = new int[size];
            if (keep && old != null) {
                System.arraycopy(old, 0, this._spriteIndices[slot], 0, old.length);
            }
        }
    }

    /** The tinted pixels when a tint is set, else the source pixels. */
    int[] getPixels() {
        return this._scratchBuffer2CamX[0] != -8355712 ? this._spriteIndices[0] : this._spriteIndices[8];
    }
}
