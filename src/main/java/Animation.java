/*
 * Plays frame animations stored as Object[] sequence records and draws them, either straight from
 * their image parts or through a per-frame pixel surface that applies tint, rotation and scaling.
 * Static code keeps an image cache indexed by slot, with reference counts, and a sorted queue of
 * decode tasks; processEvent fills slots that cacheImage reserved, and drawFrame skips slots that
 * are still empty. The later static sections treat Object[] records as actors and maps.
 * updateActor advances an actor's current Animation, reads dig markers from its frames and changes
 * map cells through digTile, which calls replaceTile and then refreshTiles. The global tint, angle
 * and scale are static, so draw saves them and restores them around each transformed draw.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame animation, also holding the static logic of the sprite image cache, of actors and of maps (Object[] records).
 */
public final class Animation {

    /**
     * All sequences this animation can play; setSequences raises the cache reference counts of the
     * images each one uses, and releaseImages lowers them again. Sequence layout as read here: [1]
     * frame durations, [2] frame start times, [3] frame colours, [4] header (pivot x and y, width,
     * height, ticks per frame, four bounds), [5] six keyframe tracks, [6] loop flag, [7] frames of
     * {parts, surface, markers}.
     */
    private Object[][] _seqs;

    // The action sequence now playing
    private Object[] _curSeq;

    // Index of the current frame
    private int frameIndex;

    // Time already played within the current frame
    private int _elapsedMs;

    // When true, the time left over is cleared at every frame change
    private boolean dropLeftover;

    /**
     * -1 loops forever, a positive value is the number of passes, and -2 takes looping from the
     * sequence's own flag in entry 6 (see setFrame).
     */
    private int _playMode;
    /**
     * Passes left. advance lowers it at each wrap only while it is positive, so -1 never reaches
     * 0; 0 means finished, with the last frame held.
     */
    private int _repeatCount;

    // Global tint; -8355712 (0xFF808080) means no tint
    private static int globalTint;
    // Global rotation angle
    private static int globalAngle;
    private static int _animScaleX;  // Horizontal scale (10-bit fixed point, 1024 = 100%)
    private static int _animScaleY;  // Vertical scale (10-bit fixed point, 1024 = 100%)

    // Image decode tasks waiting, 5 ints each
    private static int[] scheduledEvents;
    /**
     * Number of 5-int tasks in scheduledEvents; eventCursor is the index of the next task that
     * processEvent will decode.
     */
    private static int eventCount;
    private static int eventCursor;

    /**
     * Images by slot index; a null entry is a slot that is not yet decoded or was freed. Image
     * parts name their slot in part[3]. The four arrays below run in parallel with it and are
     * grown together by cacheImage.
     */
    private static Vector _spriteCache;
    /**
     * How many sequence references each slot has; adjustRefCounts never lets a count drop below 0,
     * and releaseImages frees slots whose count is 0.
     */
    private static short[] _spriteRefCnt;
    /**
     * Cache key per slot, together with the decode type and the decode parameter below; -1 marks a
     * free slot that findImageSlot(-1, ...) hands out for reuse.
     */
    private static int[] slotResourceIds;
    private static byte[] slotDecodeTypes;
    private static short[] slotDecodeParams;

    /**
     * One ARGB palette per entry, built by loadPalettes; decodeImage picks it by the decode type.
     */
    private static int[][] palettes;
    /**
     * Built on the first call to sinFixed: 256 steps per turn, 32768 stands for 1.
     */
    private static int[] sinTable;
    /**
     * Resource ids of an actor's animations; initActor loads one Animation per entry, and the
     * actor's current animation index (ap[2][2]) selects among them.
     */
    private static int[] animationIds;
    /**
     * Surface animations of a map; drawMap picks entry tile type minus 19 for cells on the surface
     * row.
     */
    private static int[] overlayIds;

    static {
        int[] spareIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        overlayIds = new int[]{65559, 65560, 65561, 65562, 65563, -1};
        int[] spareSlots = {-1, -1, -1};
        int[] spareRightIds = {65579, 65583, 65584};
        int[] spareLeftIds = {65578, 65582, 65581};
        animationIds = new int[]{65564, 65565, 65566, 65567, 65568, 65569, 65570, 65571, 65572, 65573, 65574, 65575, 65576,
                65577, -1, -1, -1, -1, -1, -1};
        // Initial capacity 98 with an increment of 98; the three parallel slot arrays start with
        // the same length so that a slot index is valid in all four.
        _spriteCache = new Vector(98, 98);
        _spriteRefCnt = new short[98];
        slotResourceIds = new int[98];
        slotDecodeTypes = new byte[98];
        slotDecodeParams = new short[98];
        // The neutral starting state: no tint, no rotation, and a scale of 1024 on both axes.
        globalTint = -8355712;
        globalAngle = 0;
        _animScaleX = 1024;
        _animScaleY = 1024;
    }

    /**
     * Play mode -2 makes setFrame take looping from each sequence's own flag.
     */
    private Animation(Object[][] seqs) {
        this.setSequences(seqs, -2);
    }

    /**
     * isLoop gives play mode -1 (forever); otherwise one pass, after which isFinished returns
     * true.
     */
    public Animation(Object[][] seqs, boolean isLoop) {
        this.setSequences(seqs, isLoop ? -1 : 1);
    }

    public Animation(Object[] seq, boolean isLoop) {
        this(new Object[][]{seq}, isLoop);
    }

    /** Looping is taken from the sequence data, as in the private constructor. */
    public Animation(Object[] seq) {
        this(new Object[][]{seq});
    }

    public Animation() {}

    /**
     * The copy shares the same sequence arrays and counts its images again through setSequences;
     * its playing position starts over at sequence 0, frame 0, rather than copying this one.
     */
    public final Animation copy() {
        if (this._playMode == -2) {
            return new Animation(this._seqs);
        }
        return new Animation(this._seqs, this._playMode == -1);
    }

    /**
     * The old sequences are released first so that reference counts stay balanced when an
     * animation is reused; the new ones are then counted, and sequence 0 starts with leftover time
     * dropped.
     */
    private void setSequences(Object[][] seqs, int playMode) {
        if (this._seqs != null) {
            this.releaseImages();
        }
        this._seqs = seqs;
        int i = seqs.length;
        while (--i >= 0) {
            adjustRefCounts(seqs[i], 1);
        }
        setSequence(0, playMode, true);
    }

    public final int getFrameCount() {
        return ((Object[][]) this._curSeq[7]).length;
    }

    /**
     * Header entry 4; updateActor and setState divide the dig time by it to get a number of
     * passes.
     */
    private int getTicksPerFrame() {
        return ((int[]) this._curSeq[4])[4];
    }

    /** Start time of the current frame plus the time played within it. */
    private int getElapsedTime() {
        return ((int[]) this._curSeq[2])[this.frameIndex] + this._elapsedMs;
    }

    /**
     * Adds the time and steps over every frame the total covers. Example: durations 100 and 100,
     * 30 ms already played in frame 0, advance(250) gives 280, then 180 in frame 1, then 80 back
     * in frame 0. The loop stops once the remainder is shorter than the frame.
     */
    public final void advance(int elapsedMs) {
        int dur = ((int[]) this._curSeq[1])[this.frameIndex];
        this._elapsedMs += elapsedMs;
        while (this._elapsedMs >= dur) {
            this._elapsedMs -= dur;
            // With dropLeftover set, the remainder becomes 0 after one step, so a call moves at
            // most one frame forward as long as durations are positive.
            if (this.dropLeftover) {
                this._elapsedMs = 0;
            }
            int totalFrames = ((Object[][]) this._curSeq[7]).length;
            this.frameIndex++;
            if (this.frameIndex >= totalFrames) {
                if (this._repeatCount > 0) {
                    this._repeatCount--;
                }
                this.frameIndex = 0;
                // When the last pass ends, the position is held inside the last frame (its
                // duration minus 1 ms). Further calls then step no further, and isFinished reports
                // true.
                if (this._repeatCount == 0) {
                    this.frameIndex = totalFrames - 1;
                    this._elapsedMs = dur - 1;
                    return;
                }
            }
            dur = ((int[]) this._curSeq[1])[this.frameIndex];
        }
    }

    /**
     * Whether the current sequence has a keyframe track that is not empty.
     */
    private boolean hasOverlays() {
        // Tests the key-time array (track[2]) of each of the six tracks; a sequence without a
        // track entry (null) has none.
        if (this._curSeq[5] != null) {
            int i = 6;
            while (--i >= 0) {
                if (((int[]) ((Object[][]) this._curSeq[5])[i][2]).length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Merges the global tint, angle and scale with the keyframe tracks and the per-frame colour. A
     * neutral result draws the image parts directly. Otherwise the frame is captured into its
     * PixelSurface, tinted, rotated or scaled, and drawn with drawRGB. The globals are restored at
     * the end, so the merged values apply only within this call.
     */
    public final void draw(Graphics g, int pixelPosX, int pixelPosY) {
        int color = globalTint;
        int offset = globalAngle;
        int sx = _animScaleX;
        int sy = _animScaleY;
        int elapsedMs = this.getElapsedTime();
        if (hasOverlays()) {
            // Tracks 1 and 2 move the draw position by their current values.
            pixelPosX += hasOverlays() ? getOverlayValue(this._curSeq, 1, this.getElapsedTime(), this.hasNextFrame()) : 0;
            pixelPosY += hasOverlays() ? getOverlayValue(this._curSeq, 2, this.getElapsedTime(), this.hasNextFrame()) : 0;
            boolean willLoop = this.hasNextFrame();
            int offsetVal = getOverlayValue(this._curSeq, 5, elapsedMs, willLoop);
            // A global tint wins; the track tint is used only while the global one is neutral.
            if (color == -8355712) {
                color = getOverlayValue(this._curSeq, 0, elapsedMs, willLoop);
            }
            sx = getOverlayValue(this._curSeq, 3, elapsedMs, willLoop);
            sy = getOverlayValue(this._curSeq, 4, elapsedMs, willLoop);
            offset += offsetVal;
            // Track scale and global scale multiply in 10-bit fixed point; for example a track
            // value of 512 with a global 2048 gives 512 * 2048 >> 10 = 1024.
            sx = (sx * _animScaleX) >> 10;
            sy = (sy * _animScaleY) >> 10;
        }
        // Without a tint so far, the frame colours of entry 3 apply, blended from the current
        // frame toward the next one over the frame's duration. On the last frame the next one is
        // frame 0, or the frame itself when no further pass follows, which holds the colour
        // steady.
        if (color == -8355712) {
            int nextFrameIdx;
            if ((nextFrameIdx = this.frameIndex + 1) == ((Object[][]) this._curSeq[7]).length) {
                nextFrameIdx = 0;
                if (!this.hasNextFrame()) {
                    nextFrameIdx = this.frameIndex;
                }
            }
            int colorA = ((int[]) this._curSeq[3])[this.frameIndex];
            int colorB = ((int[]) this._curSeq[3])[nextFrameIdx];
            color = colorA == colorB ? colorA : blendColor(colorA, colorB, this._elapsedMs, ((int[]) this._curSeq[1])[this.frameIndex]);
        }
        // Fully neutral: the image parts are drawn directly with no pixel work.
        if (color == -8355712 && offset == 0 && sx == 1024 && sy == 1024) {
            drawFrame(this._curSeq, g, pixelPosX, pixelPosY, elapsedMs);
            return;
        }
        // The merged values are placed in the globals for the code below, then put back at the end
        // of the method.
        int savedTint = globalTint;
        int savedAngle = globalAngle;
        int savedScaleX = _animScaleX;
        int savedScaleY = _animScaleY;
        globalTint = color;
        globalAngle = offset;
        setScale(sx, sy);
        // Nothing is drawn when fully transparent
        if ((globalTint & ~0xffffff) != 0) {
            Object[] seq = this._curSeq;
            Object[] frame = ((Object[][]) seq[7])[this.frameIndex];
            // The surface is created lazily and kept in frame[1] until releaseImages clears it, so
            // prepared pixels survive from one draw to the next.
            if ((PixelSurface) frame[1] == null) {
                frame[1] = new PixelSurface();
            }
            PixelSurface surface = (PixelSurface) frame[1];
            // lastParams is set at the end of the first transformed draw; until then the frame's
            // source pixels have not been captured.
            boolean prepared = surface.lastParams != null;
            if (!prepared) {
                int frameWidth = ((int[]) seq[4])[2];
                int frameHeight = ((int[]) seq[4])[3];
                int pivotX = ((int[]) seq[4])[0];
                int pivotY = ((int[]) seq[4])[1];
                Image image = null;
                int[][] parts = (int[][]) frame[0];
                int[] part;
                // Only a frame whose sole part is an image (kind 1) takes this path; any other
                // frame is rendered off-screen below.
                if (parts.length == 1 && (part = parts[0])[0] == 1) {
                    // A frame made of a single image takes its pixels straight from the image
                    pivotX -= part[1];
                    pivotY -= part[2];
                    image = getImage(part[3]);
                    // The flip is applied to the copied pixels so that the buffer matches what
                    // drawFrame shows through drawRegion.
                    int flip = part[4];
                    surface.isImageSource = true;
                    surface.pivotX = pivotX;
                    surface.pivotY = pivotY;
                    surface.width = image.getWidth();
                    surface.height = image.getHeight();
                    surface.ensureBuffer(8, surface.width * surface.height, false);
                    image.getRGB(surface.buffers[8], 0, surface.width, 0, 0, surface.width, surface.height);
                    flipPixels(surface.buffers[8], surface.width, surface.height, flip);
                    // params[5] works as a change counter: bumping it makes the comparison with
                    // lastParams fail, so the transformed pixels are rebuilt.
                    surface.params[5]++;
                }
                if (image == null) {
                    // Other frames are first drawn onto an off-screen image; the mask colour stands for transparent
                    surface.isImageSource = false;
                    surface.pivotX = pivotX;
                    surface.pivotY = pivotY;
                    surface.width = frameWidth;
                    surface.height = frameHeight;
                    int bufferWidth = 0;
                    int bufferHeight = 0;
                    if (surface.offscreen != null) {
                        bufferWidth = surface.offscreen.getWidth();
                        bufferHeight = surface.offscreen.getHeight();
                    }
                    // The off-screen image is replaced only when the frame does not fit; a smaller
                    // frame reuses it and is drawn into its top-left corner.
                    if (frameWidth > bufferWidth || frameHeight > bufferHeight) {
                        surface.offscreen = Image.createImage(frameWidth, frameHeight);
                        surface.offscreenGraphics = surface.offscreen.getGraphics();
                    }
                    surface.ensureBuffer(8, frameWidth * frameHeight, false);
                    // The mask colour is written once into a 1-pixel RGB image and read back, so
                    // the value compared later is the one getRGB reports rather than the constant
                    // as written.
                    if (PixelSurface.maskColor == null) {
                        PixelSurface.maskColor = new int[]{-65281};
                        Image probe = Image.createRGBImage(PixelSurface.maskColor, 1, 1, false);
                        probe.getRGB(PixelSurface.maskColor, 0, 1, 0, 0, 1, 1);
                    }
                    surface.offscreenGraphics.setColor(PixelSurface.maskColor[0]);
                    surface.offscreenGraphics.fillRect(0, 0, frameWidth, frameHeight);
                    surface.params[5]++;
                    int frameTime = this.getElapsedTime();
                    // drawFrame subtracts the same pivot, so passing the pivot puts the frame's
                    // top-left at (0, 0) of the off-screen image.
                    drawFrame(this._curSeq, surface.offscreenGraphics, pivotX, pivotY, frameTime);
                }
            }
            // Tinting runs on the first preparation and again whenever the tint differs from the
            // one stored in params[0].
            if (!prepared || surface.params[0] != globalTint) {
                int tint = globalTint;
                surface.params[0] = tint;
                int[] source = surface.buffers[8];
                if (!surface.isImageSource) {
                    // Mask pixels become fully transparent 0, but only when the off-screen image
                    // was redrawn since the last draw (counter changed) or on the first draw.
                    if (surface.lastParams == null || surface.params[5] != surface.lastParams[5]) {
                        surface.offscreen.getRGB(source, 0, surface.width, 0, 0, surface.width, surface.height);
                        int mask = PixelSurface.maskColor[0];
                        int n = surface.width * surface.height;
                        while (--n >= 0) {
                            if (source[n] == mask) {
                                source[n] = 0;
                            }
                        }
                    }
                }
                // Each tint channel is an offset around 0x80, doubled: for a red byte of 0xC0,
                // (0xC0 - 0x80) << 1 adds 0x80 to red. A byte of 0xFF gives 0xFE, which is raised
                // to full 0xFF, so a full tint can saturate a channel.
                if (tint != -8355712) {
                    surface.ensureBuffer(0, surface.width * surface.height, false);
                    int[] tinted = surface.buffers[0];
                    // For off-screen frames the tint's alpha replaces every visible pixel's alpha;
                    // pixels already transparent stay 0.
                    int alpha = tint & ~0xffffff;
                    int redShift;
                    if ((redShift = ((tint & 0xff0000) - 8388608) << 1) == 16646144) {
                        redShift = 16711680;
                    }
                    int greenShift;
                    if ((greenShift = ((tint & 0xff00) - 32768) << 1) == 65024) {
                        greenShift = 65280;
                    }
                    int blueShift;
                    if ((blueShift = ((tint & 0xff) - 128) << 1) == 254) {
                        blueShift = 255;
                    }
                    if (!surface.isImageSource) {
                        int n = surface.width * surface.height;
                        while (--n >= 0) {
                            int pixel;
                            if (((pixel = source[n]) & ~0xffffff) == 0) {
                                tinted[n] = 0;
                                continue;
                            }
                            int red;
                            // Each channel is clamped inside its own bit field, so an overflow
                            // never spills into the neighbouring channel.
                            if ((red = (pixel & 0xff0000) + redShift) > 16711680) {
                                red = 16711680;
                            } else if (red < 0) {
                                red = 0;
                            }
                            int green;
                            if ((green = (pixel & 0xff00) + greenShift) > 65280) {
                                green = 65280;
                            } else if (green < 0) {
                                green = 0;
                            }
                            int blue;
                            if ((blue = (pixel & 0xff) + blueShift) > 255) {
                                blue = 255;
                            } else if (blue < 0) {
                                blue = 0;
                            }
                            tinted[n] = alpha | red | green | blue;
                        }
                    } else {
                        // For image frames the pixel's own alpha is scaled by the tint alpha /
                        // 256, with 255 raised to 256 so that full tint alpha keeps the pixel
                        // alpha unchanged. Example: pixel alpha 255 with tint alpha 128 gives 255
                        // * 128 >> 8 = 127.
                        int alphaScale;
                        if ((alphaScale = alpha >>> 24) == 255) {
                            alphaScale = 256;
                        }
                        int alphaFactor = alphaScale << 16;
                        int n = surface.width * surface.height;
                        while (--n >= 0) {
                            int pixel;
                            int red;
                            if ((red = ((pixel = source[n]) & 0xff0000) + redShift) > 16711680) {
                                red = 16711680;
                            } else if (red < 0) {
                                red = 0;
                            }
                            int green;
                            if ((green = (pixel & 0xff00) + greenShift) > 65280) {
                                green = 65280;
                            } else if (green < 0) {
                                green = 0;
                            }
                            int blue;
                            if ((blue = (pixel & 0xff) + blueShift) > 255) {
                                blue = 255;
                            } else if (blue < 0) {
                                blue = 0;
                            }
                            // The product sits in the upper bits; masking off the low 24 bits
                            // keeps only the scaled alpha byte, even when the multiplication wraps
                            // into the sign bit.
                            tinted[n] = ((pixel >>> 24) * alphaFactor & ~0xffffff) | red | green | blue;
                        }
                    }
                }
                // Marks the tinted pixels as new so that the rotation or scaling below is redone.
                surface.params[5]++;
            }
            // Smoothing is set to 0 here, so the rotation and scaling below take their
            // nearest-pixel branches.
            surface.params[1] = 0;
            surface.params[2] = globalAngle;
            surface.params[3] = _animScaleX;
            surface.params[4] = _animScaleY;

            // When the parameters are the same as last time, the pixels already transformed are reused
            boolean changed = true;
            if (surface.lastParams != null) {
                boolean differs = false;
                int k = 6;
                while (--k >= 0) {
                    if (surface.lastParams[k] != surface.params[k]) {
                        differs = true;
                        break;
                    }
                }
                if (!differs) {
                    changed = false;
                }
            } else {
                surface.lastParams = new int[6];
            }
            int outWidth = surface.width;
            int zoomX = surface.params[3];
            int scaledWidth;
            // A scaled side is never less than one pixel, even at tiny zoom values.
            if ((scaledWidth = outWidth * zoomX >> 10) <= 0) {
                scaledWidth = 1;
            }
            int outHeight = surface.height;
            int zoomY = surface.params[4];
            int scaledHeight;
            if ((scaledHeight = outHeight * zoomY >> 10) <= 0) {
                scaledHeight = 1;
            }
            int anchorX = surface.pivotX;
            int anchorY = surface.pivotY;
            int[] pixels = surface.getPixels();
            int angle;
            // Rotation path: the result goes to buffers[1] and has its own size (rotatedWidth,
            // rotatedHeight), so the anchor is computed again afterwards.
            if ((angle = surface.params[2]) != 0) {
                if (changed) {
                    int maxSide = surface.width * zoomX >> 10;
                    if (surface.height > surface.width) {
                        maxSide = surface.height * zoomY >> 10;
                    }
                    // The side needed after rotation is about maxSide * sqrt(2)
                    int diagonal = maxSide * 362 >> 8;
                    diagonal += 2;
                    // The +2 leaves room for the rounding of the corner bounds below.
                    surface.ensureBuffer(1, diagonal * diagonal, true);
                    if (surface.cornerY == null) {
                        surface.cornerX = new int[4];
                        surface.cornerY = new int[4];
                    }
                    int[] src = surface.getPixels();
                    int[] dst = surface.buffers[1];
                    int sin = sinFixed(angle);
                    int cos = cosFixed(angle);
                    int srcWidth = surface.width;
                    int srcHeight = surface.height;
                    // Corners are in doubled coordinates around the centre. Multiplied by a sine
                    // or cosine where 32768 stands for 1, they come out at 2^16 per pixel, so >>
                    // 16 gives pixels. Example: width 10 at zoom 1024 and angle 0 gives corners at
                    // -5 and 5 pixels, so rotatedWidth is 5 + 1 + 5 = 11.
                    int left = -srcWidth * zoomX >> 10;
                    int right = left + ((srcWidth << 1) * zoomX >> 10);
                    int top = -srcHeight * zoomY >> 10;
                    int bottom = top + ((srcHeight << 1) * zoomY >> 10);
                    surface.cornerX[0] = left * cos - top * sin;
                    surface.cornerY[0] = top * cos + left * sin;
                    surface.cornerX[1] = right * cos - top * sin;
                    surface.cornerY[1] = top * cos + right * sin;
                    surface.cornerX[2] = right * cos - bottom * sin;
                    surface.cornerY[2] = bottom * cos + right * sin;
                    surface.cornerX[3] = left * cos - bottom * sin;
                    surface.cornerY[3] = bottom * cos + left * sin;
                    int minX = Integer.MAX_VALUE;
                    int maxX = Integer.MIN_VALUE;
                    int minY = Integer.MAX_VALUE;
                    int maxY = Integer.MIN_VALUE;
                    int k = 4;
                    while (--k >= 0) {
                        if (surface.cornerX[k] > maxX) {
                            maxX = surface.cornerX[k];
                        }
                        if (surface.cornerX[k] < minX) {
                            minX = surface.cornerX[k];
                        }
                        if (surface.cornerY[k] > maxY) {
                            maxY = surface.cornerY[k];
                        }
                        if (surface.cornerY[k] < minY) {
                            minY = surface.cornerY[k];
                        }
                    }
                    int startX = minX >> 16;
                    int startY = minY >> 16;
                    int endX = maxX >> 16;
                    int endY = maxY >> 16;
                    endX++;
                    endY++;
                    surface.rotatedWidth = endX - startX;
                    if (surface.rotatedWidth == 0) {
                        surface.rotatedWidth = 1;
                    }
                    surface.rotatedHeight = endY - startY;
                    if (surface.rotatedHeight == 0) {
                        surface.rotatedHeight = 1;
                    }
                    int rowWidth = surface.rotatedWidth;
                    // Each output pixel is mapped back to the source through the inverse rotation;
                    // dividing by the 10-bit zoom gives steps in 15-bit fixed point, so at angle 0
                    // and zoom 1024 stepUx is 32768, one source pixel per output pixel.
                    int invSin = sinFixed(-angle);
                    int invCos = cosFixed(-angle);
                    int stepUy = (invSin << 10) / zoomX;
                    int stepVx = (invSin << 10) / zoomY;
                    int stepUx = (invCos << 10) / zoomX;
                    int stepVy = (invCos << 10) / zoomY;
                    // srcWidth << 14 is half the width in 15-bit fixed point (for width 10, 5 <<
                    // 15), so the mapping is centred on the source image.
                    int rowU = startX * stepUx - startY * stepUy + (srcWidth << 14);
                    int rowV = startY * stepVy + startX * stepVx + (srcHeight << 14);
                    boolean smooth = surface.params[1] == 1;
                    // In smooth mode u and v may go down to -1 pixel, which sampleBilinear handles
                    // with its px or py equal to -1 branches.
                    int lowerBound = smooth ? -32768 : 0;
                    boolean started = false;
                    int out = 0;
                    int rows = surface.rotatedHeight;
                    while (--rows >= 0) {
                        int u = rowU;
                        int v = rowV;
                        rowU -= stepUy;
                        rowV += stepVy;
                        // Number of pixels at each end of the row that fall outside the source image
                        int skipStart = 0;
                        int skipEnd = 0;
                        // For each axis, the linear position works out how many leading (start)
                        // and trailing (end) pixels of the row fall outside the source; the larger
                        // value over both axes wins. Example: pos -65536 (2 pixels before 0) with
                        // step 32768 gives start = 2.
                        for (int axis = 0; axis < 2; axis++) {
                            int start = 0;
                            int end = 0;
                            int pos = u;
                            int step = stepUx;
                            int size = srcWidth;
                            if (axis == 1) {
                                pos = v;
                                step = stepVx;
                                size = srcHeight;
                            }
                            int upperBound = size << 15;
                            if (pos < lowerBound) {
                                start = rowWidth;
                                if (step > 0) {
                                    start = -(pos - lowerBound) / step;
                                    // Integer division can land one step short of the bound, so
                                    // the count is raised until the first drawn pixel is inside.
                                    if (pos + start * step < lowerBound) {
                                        start++;
                                    }
                                }
                            } else if (pos >= upperBound) {
                                start = rowWidth;
                                if (step < 0) {
                                    start = (pos - upperBound) / -step;
                                    if (pos + start * step >= upperBound) {
                                        start++;
                                    }
                                }
                            }
                            int last;
                            if ((last = pos + (rowWidth * step - step)) < lowerBound) {
                                end = rowWidth;
                                if (step < 0) {
                                    end = (last - lowerBound) / step;
                                    if (last - end * step < lowerBound) {
                                        end++;
                                    }
                                }
                            } else if (last >= upperBound) {
                                end = rowWidth;
                                if (step > 0) {
                                    end = (last - upperBound) / step;
                                    if (last - end * step >= upperBound) {
                                        end++;
                                    }
                                }
                            }
                            if (end > skipEnd) {
                                skipEnd = end;
                                if (end >= rowWidth) {
                                    skipEnd = rowWidth;
                                    break;
                                }
                            }
                            if (start > skipStart) {
                                skipStart = start;
                                if (start >= rowWidth) {
                                    skipStart = rowWidth;
                                    break;
                                }
                            }
                        }
                        // Rows wholly outside the source are dropped: before any row has been
                        // written they only shrink the height. After one has been written, the
                        // first empty row ends the image, and it and every remaining row are taken
                        // off the height.
                        if (skipStart + skipEnd >= rowWidth) {
                            if (!started) {
                                surface.rotatedHeight--;
                                continue;
                            }
                            surface.rotatedHeight -= rows + 1;
                            break;
                        }
                        if (skipStart != 0) {
                            u += skipStart * stepUx;
                            v += skipStart * stepVx;
                        }
                        started = true;
                        int rowEnd = out + rowWidth;
                        int drawStart = skipStart + out;
                        int drawEnd = rowEnd - skipEnd;
                        // Output pixels outside the source are written as transparent 0, so the
                        // whole row width is always filled.
                        while (out < drawStart) {
                            dst[out++] = 0;
                        }
                        if (!smooth) {
                            while (out < drawEnd) {
                                // u >> 15 and v >> 15 turn the 15-bit fixed positions into a
                                // source column and row.
                                dst[out++] = src[(u >> 15) + (v >> 15) * srcWidth];
                                u += stepUx;
                                v += stepVx;
                            }
                        } else {
                            while (out < drawEnd) {
                                // >> 7 turns 15-bit fixed point into the 8-bit fixed point that
                                // sampleBilinear expects.
                                dst[out++] = sampleBilinear(src, u >> 7, v >> 7, srcWidth, srcHeight);
                                u += stepUx;
                                v += stepVx;
                            }
                        }
                        while (out < rowEnd) {
                            dst[out++] = 0;
                        }
                    }
                }
                int sin = sinFixed(angle);
                int cos = cosFixed(angle);
                // The pivot's offset from the centre, doubled, is scaled and rotated like the
                // corners, and half the rotated size (outWidth << 15 >> 16) is added. Example: a
                // pivot at the exact centre gives offset 0, and the anchor becomes half the
                // rotated width and height.
                int offsetX = (surface.pivotX << 1) - surface.width;
                int offsetY = (surface.pivotY << 1) - surface.height;
                int scaledOffsetX = offsetX * zoomX >> 10;
                int scaledOffsetY = offsetY * zoomY >> 10;
                outWidth = surface.rotatedWidth;
                outHeight = surface.rotatedHeight;
                anchorX = scaledOffsetX * cos - scaledOffsetY * sin + (outWidth << 15) >> 16;
                anchorY = scaledOffsetY * cos + scaledOffsetX * sin + (outHeight << 15) >> 16;
                pixels = surface.buffers[1];
            } else if (zoomX != 1024 || zoomY != 1024) {
                // Scaling without rotation shares buffers[1] with the rotation path; the angle is
                // part of params, so switching between the two marks the pixels as changed.
                surface.ensureBuffer(1, scaledWidth * scaledHeight, true);
                int[] scaled = surface.buffers[1];
                if (changed) {
                    // Steps in 10-bit fixed point, source pixels per output pixel; shrinking 20
                    // pixels to 10 gives 2048, which takes every other pixel.
                    int stepX = (outWidth << 10) / scaledWidth;
                    int stepY = (outHeight << 10) / scaledHeight;
                    int srcY = 0;
                    int out = 0;
                    if (surface.params[1] == 0) {
                        int row = scaledHeight;
                        while (--row >= 0) {
                            // srcX starts at the row's offset in the flat array in the same fixed
                            // point, so srcX >> 10 indexes the pixels directly.
                            int srcX = (srcY >> 10) * outWidth << 10;
                            int col = scaledWidth;
                            while (--col >= 0) {
                                scaled[out++] = pixels[srcX >> 10];
                                srcX += stepX;
                                // Unrolled copy: while more than 8 columns remain, 8 extra pixels
                                // are written and col drops by 8, so each pass writes 9 pixels.
                                if (col > 8) {
                                    scaled[out++] = pixels[srcX >> 10];
                                    srcX += stepX;
                                    scaled[out++] = pixels[srcX >> 10];
                                    srcX += stepX;
                                    scaled[out++] = pixels[srcX >> 10];
                                    srcX += stepX;
                                    scaled[out++] = pixels[srcX >> 10];
                                    srcX += stepX;
                                    scaled[out++] = pixels[srcX >> 10];
                                    srcX += stepX;
                                    scaled[out++] = pixels[srcX >> 10];
                                    srcX += stepX;
                                    scaled[out++] = pixels[srcX >> 10];
                                    srcX += stepX;
                                    scaled[out++] = pixels[srcX >> 10];
                                    srcX += stepX;
                                    col -= 8;
                                }
                            }
                            srcY += stepY;
                        }
                    } else {
                        int row = scaledHeight;
                        while (--row >= 0) {
                            int srcX = 0;
                            // >> 2 turns the 10-bit positions into the 8-bit fixed point of
                            // sampleBilinear.
                            int sampleY = srcY >> 2;
                            int col = scaledWidth;
                            while (--col >= 0) {
                                scaled[out++] = sampleBilinear(pixels, srcX >> 2, sampleY, outWidth, outHeight);
                                srcX += stepX;
                            }
                            srcY += stepY;
                        }
                    }
                }
                pixels = scaled;
                outWidth = scaledWidth;
                outHeight = scaledHeight;
                // The anchor scales with the image so that the pivot stays at the given screen
                // point.
                anchorX = anchorX * zoomX >> 10;
                anchorY = anchorY * zoomY >> 10;
            }
            int screenY = pixelPosY - anchorY;
            int screenX = pixelPosX - anchorX;
            int clipRight = g.getClipX() + g.getClipWidth();
            int clipBottom = g.getClipY() + g.getClipHeight();
            // Nothing is drawn when the image lies wholly outside the clip rectangle.
            if (screenX < clipRight && screenY < clipBottom && screenX + outWidth > g.getClipX() && screenY + outHeight > g.getClipY()) {
                int drawX = screenX;
                int drawY = screenY;
                int skipX = 0;
                int skipY = 0;
                int drawWidth = outWidth;
                int drawHeight = outHeight;
                // Width and height are cut at the clip's right and bottom edges; on the left and
                // top only negative screen coordinates are cut, by starting the pixel array at
                // skipX and skipY.
                if (drawX + outWidth > clipRight) {
                    drawWidth -= drawX + outWidth - clipRight;
                }
                if (drawY + outHeight > clipBottom) {
                    drawHeight -= drawY + outHeight - clipBottom;
                }
                if (drawX < 0) {
                    skipX = 0 - drawX;
                    drawWidth += drawX;
                    drawX = 0;
                }
                if (drawY < 0) {
                    skipY = 0 - drawY;
                    drawHeight += drawY;
                    drawY = 0;
                }
                // processAlpha is true, so transparent 0 pixels left by the mask and by rotation
                // do not cover the screen.
                g.drawRGB(pixels, skipY * outWidth + skipX, outWidth, drawX, drawY, drawWidth, drawHeight, true);
            }
            // Storing the parameters lets the next draw with the same tint, angle, scale and
            // counter reuse buffers[1] without rebuilding it.
            int k = 6;
            while (--k >= 0) {
                surface.lastParams[k] = surface.params[k];
            }
        }
        globalTint = savedTint;
        globalAngle = savedAngle;
        setScale(savedScaleX, savedScaleY);
    }

    /**
     * Selects a sequence and restarts it through setFrame, which also resets the repeat count from
     * the play mode.
     */
    public final void setSequence(int sequenceIndex, int playMode, boolean dropLeftover) {
        this._curSeq = this._seqs[sequenceIndex];
        this._playMode = playMode;
        this.dropLeftover = dropLeftover;
        setFrame(0);
    }

    /**
     * Matches by identity; _curSeq is always one of _seqs after setSequence, otherwise the index
     * would run past the array.
     */
    public final int getSequenceIndex() {
        int index = 0;
        while (this._curSeq != this._seqs[index]) {
            index++;
        }
        return index;
    }

    public final int getSequenceCount() {
        return this._seqs.length;
    }

    public final void setFrame(int nextFrame) {
        // a placeholder animation has fewer frames than the art it stands for
        this.frameIndex = nextFrame % getFrameCount();
        this._repeatCount = this._playMode;
        // Play mode -2 becomes one pass, or an endless loop when the sequence's loop flag (entry
        // 6) is set.
        if (this._playMode == -2) {
            this._repeatCount = 1;
            if (((boolean[]) this._curSeq[6])[0]) {
                this._repeatCount = -1;
            }
        }
        this._elapsedMs = 0;
    }

    /**
     * True only for finite play modes after the last pass has ended; a looping animation never
     * finishes.
     */
    public final boolean isFinished() {
        return this._repeatCount == 0;
    }

    /**
     * The four bounds are header entries 5 to 8; width and height are entries 2 and 3, and the
     * offsets are the pivot in entries 0 and 1.
     */
    public final int getBoundLeft() {
        return ((int[]) this._curSeq[4])[5];
    }

    public final int getBoundTop() {
        return ((int[]) this._curSeq[4])[6];
    }

    public final int getBoundRight() {
        return ((int[]) this._curSeq[4])[7];
    }

    public final int getBoundBottom() {
        return ((int[]) this._curSeq[4])[8];
    }

    public final int getWidth() {
        return ((int[]) this._curSeq[4])[2];
    }

    public final int getHeight() {
        return ((int[]) this._curSeq[4])[3];
    }

    public final int getOffsetX() {
        return ((int[]) this._curSeq[4])[0];
    }

    public final int getOffsetY() {
        return ((int[]) this._curSeq[4])[1];
    }

    /** Total time of the current sequence: start time plus duration of its last frame. */
    public final int getDuration() {
        // Example: start times 0 and 100 with durations 100 and 150 give 100 + 150 = 250.
        int last = this.getFrameCount() - 1;
        return ((int[]) this._curSeq[2])[last] + ((int[]) this._curSeq[1])[last];
    }

    /**
     * Returns the length of the sequence, so callers can time a one-shot animation they just
     * restarted.
     */
    public final int restart() {
        setFrame(0);
        return getDuration();
    }

    public final int getFrame() {
        return this.frameIndex;
    }

    /**
     * Draws the frame at time t ms into the sequence. The playing position is kept.
     */
    public final void drawAtTime(Graphics g, int x, int y, int t) {
        int index = this.frameIndex;
        int elapsedMs = this._elapsedMs;
        // The frame comes from the start times and the time into it from t minus that frame's
        // start, so keyframes and colour blends match time t.
        this.frameIndex = frameAt(this._curSeq, t);
        this._elapsedMs = t - ((int[]) this._curSeq[2])[this.frameIndex];
        draw(g, x, y);
        this.frameIndex = index;
        this._elapsedMs = elapsedMs;
    }

    /**
     * Field k (2 x, 3 y, 4 width, 5 height) of marker rectangle i of the current frame. A frame
     * keeps its markers as rows in entry 2: [0] the marker number, [2..5] x, y, width, height.
     * 0 when the frame has no marker i.
     */
    public final int getRect(int i, int k) {
        // Rows are searched from the last one, so when a marker number appears twice the later row
        // is used.
        int[][] markers = (int[][]) ((Object[][]) this._curSeq[7])[this.frameIndex][2];
        int n = markers.length;
        while (--n >= 0) {
            if (markers[n][0] == i) {
                return markers[n][k];
            }
        }
        return 0;
    }

    public final Bounds getBounds(int i) {
        // The four values are the x, y, width and height fields of marker i as read by getRect.
        return new Bounds(getRect(i, 2), getRect(i, 3), getRect(i, 4), getRect(i, 5));
    }

    public final void releaseImages() {
        // Frees the cached pixel surfaces of every frame, lowers the image counts, and then
        // empties each decoded slot whose count reached 0. It sets the key to -1 so cacheImage can
        // reuse the slot; slots still waiting for decoding keep their key.
        if (this._seqs != null) {
            int i = this._seqs.length;
            while (--i >= 0) {
                Object[] objs = this._seqs[i];
                int j = ((Object[][]) objs[7]).length;
                while (--j >= 0) {
                    Object[] frame = ((Object[][]) objs[7])[j];
                    if ((PixelSurface) frame[1] != null) {
                        PixelSurface ps = (PixelSurface) frame[1];
                        int k = ps.buffers.length;
                        while (--k >= 0) {
                            ps.buffers[k] = null;
                        }
                        ps.lastParams = null;
                        ps.offscreen = null;
                        ps.offscreenGraphics = null;
                        frame[1] = null;
                    }
                }
                adjustRefCounts(objs, -1);
            }
            int slot = _spriteCache.size();
            while (--slot >= 0) {
                if (_spriteRefCnt[slot] == 0 && getImage(slot) != null) {
                    _spriteCache.setElementAt(null, slot);
                    slotResourceIds[slot] = -1;
                }
            }
            this._seqs = null;
        }
    }

    private static void setScale(int x, int y) {
        _animScaleX = x;
        _animScaleY = y;
    }

    private boolean hasNextFrame() {
        // False once finished, or while playing the last frame of the final pass; draw uses it to
        // decide whether the last frame's colour blends into frame 0.
        return this._repeatCount != 0 && (this._repeatCount != 1 || this.frameIndex != this.getFrameCount() - 1);
    }

    /**
     * Stores the pivot in a new two-element array at entry 3 of the given record, replacing
     * whatever was there.
     */
    public static void setPivot(Object[] anim, int pivotX, int pivotY) {
        anim[3] = new int[2];
        ((int[]) anim[3])[0] = pivotX;
        ((int[]) anim[3])[1] = pivotY;
    }

    /**
     * Reads keyframe track data and returns the position after what was read.
     */
    public static final int readKeyframes(Object[] dst, byte[] src, int p, boolean littles) {
        // Layout: one unsigned count byte; per key a 16-bit big-endian time (bytes 0x01 0x2C give
        // 300), one byte into dst[0], then a value whose size depends on the kind in dst[3][0].
        // Kinds 0, 3 and 4 read four bytes, 1 and 2 read one signed byte when littles is set or
        // else a signed 16-bit value, and 5 reads a signed 16-bit value shifted left by 8; any
        // other kind stores -1. dst[3] must already hold the kind.
        int count = src[p++] & 255;
        dst[1] = new int[count];
        dst[2] = new int[count];
        dst[0] = new byte[count];
        for (int i = 0; i < count; i++) {
            ((int[]) dst[2])[i] = (src[p++] & 255) << 8 | src[p++] & 255;
            ((byte[]) dst[0])[i] = src[p++];
            int val = -1;
            if (((int[]) dst[3])[0] == 0 || ((int[]) dst[3])[0] == 3 || ((int[]) dst[3])[0] == 4) {
                val = (src[p++] & 255) << 24 | (src[p++] & 255) << 16 | (src[p++] & 255) << 8 | (src[p++] & 255);
            } else if (((int[]) dst[3])[0] == 1 || ((int[]) dst[3])[0] == 2) {
                if (littles) {
                    val = src[p++];
                } else {
                    val = (short) (src[p++] << 8 | src[p++] & 255);
                }
            } else if (((int[]) dst[3])[0] == 5) {
                val = (short) (src[p++] << 8 | src[p++] & 255) << 8;
            }
            ((int[]) dst[1])[i] = val;
        }
        return p;
    }

    /**
     * Loads the palettes.
     */
    public static void loadPalettes() {
        // The index block holds 4-byte big-endian resource ids, one per palette; each palette
        // block has 3 bytes (red, green, blue) per colour, made opaque. A missing index block
        // gives an empty palette list.
        byte[] src = Display2.loadBlock(196659);
        int count = src == null ? 0 : src.length >> 2;
        palettes = new int[count][];
        int p = 0;
        for (int i = 0; i < count; i++) {
            int k = src[p++] << 24 | (src[p++] & 255) << 16 | (src[p++] & 255) << 8 | (src[p++] & 255);
            byte[] dst = Display2.loadBlock(k);
            int j = dst.length / 3;
            palettes[i] = new int[j];
            while (--j >= 0) {
                palettes[i][j] = (dst[j * 3] << 16) | ((dst[j * 3 + 1] & 255) << 8) | (dst[j * 3 + 2] & 255) | 0xff000000;
            }
            // Entry 0 of every palette is forced to transparent, whatever colour the block holds.
            palettes[i][0] = 0;  // transparent
        }
    }

    public static void resetEventCursor() {
        eventCursor = 0;
    }

    private static Object[] loadFrameData(int resId) {
        // The decode queue cursor is reset before each load.
        eventCursor = 0;
        Object[] dst = new Object[8];
        loadSequence(dst, resId, false);
        return dst;
    }

    /**
     * Fills one sequence. No animation data ships, so every sequence is the blank placeholder:
     * one 1000 ms frame, a flat 56 x 56 rectangle with no parts and no markers.
     */
    private static void loadSequence(Object[] dst, int resId, boolean unused) {
        dst[0] = new byte[1];
        dst[1] = new int[]{1000};
        dst[2] = new int[1];
        dst[3] = new int[]{-8355712};
        dst[4] = new int[]{0, 0, 56, 56, 1000, 0, 0, 56, 56};
        dst[6] = new boolean[]{true};
        dst[7] = new Object[][]{{new int[0][], null, new int[0][]}};
    }

    /** Index of the frame playing at time t ms into the sequence. */
    private static int frameAt(Object[] seq, int t) {
        // Scans the start times from the last frame down and stops at the first that is not after
        // t; frame 0 is returned when t precedes them all. Example: starts 0, 100, 250 with t =
        // 120 give frame 1.
        int i = ((int[]) seq[2]).length;
        while (--i > 0 && ((int[]) seq[2])[i] > t) {
        }
        return i;
    }

    /**
     * Draws the image parts of the frame at time t, with the pivot at (x, y). Images not yet
     * decoded are skipped.
     */
    private static void drawFrame(Object[] seq, Graphics g, int x, int y, int t) {
        int[][] parts = (int[][]) ((Object[][]) seq[7])[frameAt(seq, t)][0];
        // The pivot is subtracted so that each part's (x, y) offset is relative to the frame's
        // top-left corner.
        x -= ((int[]) seq[4])[0];
        y -= ((int[]) seq[4])[1];
        for (int i = 0; i < parts.length; i++) {
            int[] part = parts[i];
            Image image;
            if (part[0] == 1 && (image = getImage(part[3])) != null) {
                // Flip codes as in flipPixels: 3 turns 180 degrees, 1 mirrors, others flip vertically.
                int flip = part[4];
                // The results are the javax.microedition.lcdui.game.Sprite transform values: 3 is
                // rotate 180, 2 is mirror, 1 is mirror with rotate 180 (a vertical flip). Anchor
                // 20 is TOP | LEFT.
                int transform = flip == 0 ? 0 : (flip & 3) == 3 ? 3 : (flip & 1) != 0 ? 2 : 1;
                g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x + part[1], y + part[2], 20);
            }
        }
    }

    /**
     * Value of keyframe track n (0 tint, 1 dx, 2 dy, 3 scale x, 4 scale y, 5 angle) at time t:
     * linear between keys, held before the first and after the last. A track with no keys gives
     * its neutral value.
     */
    private static int getOverlayValue(Object[] seq, int n, int t, boolean willLoop) {
        Object[] track = ((Object[][]) seq[5])[n];
        int[] values = (int[]) track[1];
        int[] times = (int[]) track[2];
        if (times.length == 0) {
            return n == 0 ? -8355712 : n == 3 || n == 4 ? 1024 : 0;
        }
        // Finds the last key not after t. On or after the last key, or exactly on a key, that
        // key's value is returned; otherwise it interpolates toward the next one. Example: keys at
        // 0 and 200 with values 0 and 100 give 25 at t = 50.
        int i = times.length;
        while (--i > 0 && times[i] > t) {
        }
        if (i == times.length - 1 || t <= times[i]) {
            return values[i];
        }
        // The tint track is blended per colour channel; the other tracks use plain linear
        // interpolation.
        if (n == 0) {
            return blendColor(values[i], values[i + 1], t - times[i], times[i + 1] - times[i]);
        }
        return lerp(values[i], values[i + 1], t - times[i], times[i + 1] - times[i]);
    }

    public static Object[] newFrameData(int resId) {
        return loadFrameData(resId);
    }

    /**
     * One sequence record per id, in the same order as the ids.
     */
    public static Object[][] loadFrameSets(int[] resIds) {
        Object[][] dst = new Object[resIds.length][];
        for (int i = 0; i < resIds.length; i++) {
            dst[i] = loadFrameData(resIds[i]);
        }
        return dst;
    }

    /**
     * Decode parameter 0 with scale 1024 means no scaling, but loadScaledImage takes the scale
     * from the image's descriptor block.
     */
    public static Image loadImage(int resId) {
        return loadScaledImage(resId, 0, 1024);
    }

    public static Image loadScaledImage(int resId, int decodeTint, int decodeScale) {
        Image img = null;
        // Id -1 gives null. A missing descriptor block gives a blank 16 x 16 mutable image.
        // Otherwise the scale comes from the block itself, and the two extra arguments are not
        // read.
        if (resId != -1) {
            byte[] raw = Display2.loadBlock(resId);
            if (raw == null) {
                return Image.createImage(16, 16);
            }
            // High nibble of byte 0 plus 1 is an integer scale factor; a byte 0x10 gives 2, which
            // becomes 2048 in 10-bit fixed point. Bytes 1 to 4 are the big-endian image id, and
            // byte 5 is the decode type.
            int scale = ((raw[0] & 0xff) >> 4) + 1;
            int imageResId = raw[1] << 24
                    | ((raw[2] & 0xff) << 16)
                    | ((raw[3] & 0xff) << 8)
                    | (raw[4] & 0xff);
            img = decodeImage(imageResId, raw[5] & 0xff, 0, scale << 10);
        }
        return img;
    }

    /**
     * Finds or reserves an image slot in the cache; a new slot queues a decode task.
     */
    public static void cacheImage(int spriteIdx, int decodeType, int refCount, int decodeParam, boolean parseFrame, int[] objs) {
        // The slot key is (id, decode type, (decodeParam - 1) << 8). An existing match is reused;
        // otherwise a free slot (key -1), or a new slot at the end, gets the key and a decode
        // task. When the parallel arrays are full they are doubled. The result goes to objs[0]
        // (slot) and objs[1] (refCount).
        objs[1] = 0;
        int type = (decodeParam - 1) << 8;
        int found;
        if ((found = findImageSlot(spriteIdx, decodeType, type)) == -1) {
            int slot;
            if ((slot = findImageSlot(-1, 0, 0)) == -1) {
                if ((slot = _spriteCache.size()) == slotResourceIds.length) {
                    int[] sc = new int[slot << 1];
                    byte[] si = new byte[slot << 1];
                    short[] ri = new short[slot << 1];
                    short[] iw = new short[slot << 1];
                    System.arraycopy(slotResourceIds, 0, sc, 0, slot);
                    System.arraycopy(slotDecodeTypes, 0, si, 0, slot);
                    System.arraycopy(_spriteRefCnt, 0, ri, 0, slot);
                    System.arraycopy(slotDecodeParams, 0, iw, 0, slot);
                    slotResourceIds = sc;
                    slotDecodeTypes = si;
                    _spriteRefCnt = ri;
                    slotDecodeParams = iw;
                }
                // Only a slot appended at the end starts its count at 0 here.
                _spriteRefCnt[slot] = 0;
            }
            slotResourceIds[slot] = spriteIdx;
            slotDecodeTypes[slot] = (byte) decodeType;
            slotDecodeParams[slot] = (short) type;
            if (slot == _spriteCache.size()) {
                _spriteCache.addElement(null);
            }
            if (scheduledEvents == null) {
                // 490 ints hold 98 tasks of 5 ints; the array doubles when full.
                scheduledEvents = new int[490];
            }
            int pos;
            if ((pos = eventCount * 5) == scheduledEvents.length) {
                int[] grown = new int[scheduledEvents.length << 1];
                System.arraycopy(scheduledEvents, 0, grown, 0, pos);
                scheduledEvents = grown;
            }
            // Task layout: slot, resource id, decode type, flip (always 0 here), decode parameter;
            // processEvent turns the parameter into a scale with << 10, so 1 means 1024
            // (unscaled).
            scheduledEvents[pos] = slot;
            scheduledEvents[pos + 1] = spriteIdx;
            scheduledEvents[pos + 2] = decodeType;
            scheduledEvents[pos + 3] = 0;
            scheduledEvents[pos + 4] = decodeParam;
            eventCount++;
            // Inserted in ascending order of resource id
            for (; pos > 0 && scheduledEvents[pos + 1] < scheduledEvents[pos + 1 - 5]; pos -= 5) {
                int n = 5;
                int prev = pos - 5;
                int cur = pos;
                while (--n >= 0) {
                    int tmp = scheduledEvents[cur];
                    scheduledEvents[cur] = scheduledEvents[prev];
                    scheduledEvents[prev] = tmp;
                    cur++;
                    prev++;
                }
            }
            objs[0] = slot;
            objs[1] = refCount;
            return;
        }
        objs[0] = found;
        objs[1] = refCount;
    }

    public static int getEventCount() {
        return eventCount;
    }

    /**
     * Decodes the next waiting decode task.
     */
    public static void processEvent() {
        // Must be called only while getEventCount() is above 0. A task whose slot already holds an
        // image is skipped.
        int offset = eventCursor * 5;
        int slot = scheduledEvents[offset++];
        if (getImage(slot) == null) {
            int resId = scheduledEvents[offset++];
            int type = scheduledEvents[offset++];
            int flip = scheduledEvents[offset++];
            int scale = scheduledEvents[offset];
            _spriteCache.setElementAt(decodeImage(resId, type, flip, scale << 10), slot);
        }
        // After the last task the queue array is dropped and both counters return to 0, so the
        // next cacheImage starts a fresh queue.
        if (++eventCursor == eventCount) {
            scheduledEvents = null;
            eventCursor = 0;
            eventCount = 0;
        }
    }

    /**
     * Image decoding: 253 is a plain image, 254 RGB, 255 ARGB, any other a palette index.
     */
    private static Image decodeImage(int resId, int type, int flip, int scale) {
        if (type == 253) {
            return Display2.loadImage(resId);
        }
        byte[] dat = Display2.loadBlock(resId);
        // Width is the first two bytes, big-endian. Palette data has a 10-byte header and one byte
        // per pixel. RGB and ARGB have a 2-byte header and 3 or 4 bytes per pixel; height follows
        // from the remaining length. Example: ARGB with width 4 and 66 bytes gives 64 / 4 = 16
        // bytes per row, so 4 rows.
        int width = dat[0] << 8 | dat[1] & 255;
        int[] palette = null;
        int format;
        int headerSize;
        int height;
        if (type != 254 && type != 255) {
            headerSize = 10;
            height = (dat.length - 10) / width;
            palette = palettes[type];
            format = -1;
        } else {
            format = type;
            headerSize = 2;
            int rowBytes = (dat.length - 2) / width;
            if (type == 254) {
                height = rowBytes / 3;
            } else {
                height = rowBytes >> 2;
            }
        }
        int bytesPerPixel = 4;
        if (format == -1) {
            bytesPerPixel = 1;
        } else if (format == 254) {
            bytesPerPixel = 3;
        }
        // Nearest-neighbour scaling maps each output row and column back with out * 1024 / scale;
        // at scale 2048, output row 3 reads source row 1.
        int outWidth = scaleDimension(width, scale);
        int outHeight = scaleDimension(height, scale);
        int[] image = new int[outWidth * outHeight];
        int out = 0;
        for (int row = 0; row < outHeight; row++) {
            int srcRow = row;
            if (scale != 1024) {
                srcRow = (srcRow << 10) / scale;
            }
            int rowStart = srcRow * (width * bytesPerPixel) + headerSize;
            // Unscaled palette rows are copied with a single running pointer, without per-pixel
            // index maths.
            if (format == -1 && scale == 1024) {
                int p = rowStart;
                int n = outWidth;
                while (--n >= 0) {
                    image[out++] = palette[dat[p++] & 0xff];
                }
            } else {
                for (int col = 0; col < outWidth; col++) {
                    int srcCol = col;
                    if (scale != 1024) {
                        srcCol = (srcCol << 10) / scale;
                    }
                    int p = rowStart + srcCol * bytesPerPixel;
                    if (format == -1) {
                        image[out++] = palette[dat[p] & 0xff];
                    } else {
                        int red = (dat[p] & 0xff) << 16;
                        p++;
                        int green = (dat[p] & 0xff) << 8;
                        p++;
                        int blue = dat[p] & 0xff;
                        if (format == 255) {
                            p++;
                            int alpha = (dat[p] & 0xff) << 24;
                            image[out++] = alpha | red | green | blue;
                        } else {
                            image[out++] = 0xff000000 | red | green | blue;
                        }
                    }
                }
            }
        }
        flipPixels(image, outWidth, outHeight, flip);
        // processAlpha is false only for RGB data (254), which carries no alpha bytes.
        return Image.createRGBImage(image, scaleDimension(width, scale), scaleDimension(height, scale), format != 254);
    }

    private static int scaleDimension(int size, int scale) {
        // Never below 1: a 3-pixel side at scale 512 gives 3 * 512 >> 10 = 1.
        int c = (size * scale) >> 10;
        if (c > 0) {
            return c;
        }
        return 1;
    }

    /**
     * Image flip: 3 turns 180 degrees, 1 flips horizontally, any other flips vertically.
     */
    private static void flipPixels(int[] data, int width, int height, int flip) {
        if (flip == 0) {
            return;
        }
        // A 180-degree turn reverses the whole array. A horizontal flip swaps within each row,
        // leaving the middle column of an odd width in place. A vertical flip swaps rows one
        // column at a time, leaving the middle row of an odd height in place.
        if ((flip & 3) == 3) {
            int front = 0;
            int total = width * height;
            int half = total >> 1;
            int back = total - 1;
            while (back >= half) {
                int tmp = data[back];
                data[back--] = data[front];
                data[front++] = tmp;
            }
        } else if ((flip & 1) != 0) {
            int half = width >> 1;
            int pos = 0;
            while (--height >= 0) {
                int end = pos + width - 1;
                int stop = pos + half;
                while (pos < stop) {
                    int tmp = data[pos];
                    data[pos++] = data[end];
                    data[end--] = tmp;
                }
                // After the swap loop pos sits half a row in, so adding width - half moves it to
                // the start of the next row.
                pos += width - half;
            }
        } else {
            int lastRow = (height - 1) * width;
            int halfRows = (height >> 1) * width;
            int col = width;
            while (--col >= 0) {
                int top = col;
                int bottom = lastRow + col;
                int stop = top + halfRows;
                while (top < stop) {
                    int tmp = data[top];
                    data[top] = data[bottom];
                    data[bottom] = tmp;
                    top += width;
                    bottom -= width;
                }
            }
        }
    }

    /**
     * Adjusts the reference counts of the images used by the frames of a sequence.
     */
    private static void adjustRefCounts(Object[] seq, int delta) {
        // Frames whose entry in seq[0] is 255 are skipped, and only image parts (kind 1) count.
        // part[3] indexes _spriteRefCnt directly, so it must be a slot that exists. A null
        // sequence is ignored.
        if (seq != null) {
            int i = ((Object[][]) seq[7]).length;
            while (--i >= 0) {
                if (!((((byte[]) seq[0])[i] & 0xFF) == 255)) {
                    int[][] parts = (int[][]) ((Object[][]) seq[7])[i][0];
                    int j = parts.length;
                    while (--j >= 0) {
                        int[] part = parts[j];
                        if (part[0] == 1) {
                            int k = part[3];
                            int l = _spriteRefCnt[k] + delta;
                            if (l < 0) {
                                l = 0;
                            }
                            _spriteRefCnt[k] = (short) l;
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches from the highest slot down; id -1 matches any free slot whatever its type and
     * parameter. Returns -1 when nothing matches.
     */
    private static int findImageSlot(int spriteIdx, int decodeType, int decodeParam) {
        int i = _spriteCache.size();
        while (--i >= 0) {
            if (slotResourceIds[i] == spriteIdx
                    && (spriteIdx == -1 || decodeType == (slotDecodeTypes[i] & 255) && decodeParam == slotDecodeParams[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Fixed-point sine: angle 65536 is a full turn, result 32768 is 1.
     */
    private static int sinFixed(int angle) {
        // The first quarter is built by repeatedly rotating a vector by 804/32768 of a radian,
        // about a 256th of a turn. The second quarter mirrors the first, and the second half is
        // the first half negated.
        if (sinTable == null) {
            sinTable = new int[256];
            int sin = 0;
            int cos = 32768;
            int i;
            for (i = 0; i < 64; i++) {
                sinTable[i] = sin;
                cos -= sin * 804 >> 15;
                sin += cos * 804 >> 15;
            }
            sinTable[i++] = 32768;
            for (; i <= 128; i++) {
                sinTable[i] = sinTable[64 - (i - 64)];
            }
            for (; i < 256; i++) {
                sinTable[i] = -sinTable[i - 128];
            }
        }
        // The low 8 bits of the angle interpolate between neighbouring table entries; angle 16384
        // gives index 64, which holds 32768 (sine of a quarter turn).
        int frac = angle & 0xff;
        int index = angle >> 8;
        return sinTable[index + 1 & 0xff] * frac + sinTable[index & 0xff] * (256 - frac) >> 8;
    }

    private static int cosFixed(int angle) {
        // Cosine is the sine a quarter turn (16384) further on.
        return sinFixed(angle + 16384);
    }

    public static Image getImage(int idx) {
        // Null for a slot that is reserved but not yet decoded, or freed; Vector.elementAt throws
        // for an index at or past the cache size.
        return (Image) _spriteCache.elementAt(idx);
    }

    /**
     * Colour interpolation.
     */
    public static int blendColor(int from, int to, int step, int total) {
        // Each channel is interpolated on its own; green stays in its bit position and is masked
        // afterwards. Example: from 0xFF000000 halfway to 0xFF0000FF, blue is 255 * 1 / 2 = 127.
        return lerp(from >>> 24, to >>> 24, step, total) << 24
                | lerp(from >> 16 & 0xff, to >> 16 & 0xff, step, total) << 16
                | lerp(from & 0xff00, to & 0xff00, step, total) & 0xff00
                | lerp(from & 0xff, to & 0xff, step, total);
    }

    /**
     * Linear interpolation.
     */
    public static int lerp(int from, int to, int step, int total) {
        // Integer division truncates toward zero, and a total of 0 throws ArithmeticException.
        // Example: lerp(10, 20, 3, 4) = 10 + 30 / 4 = 17.
        return from + (to - from) * step / total;
    }

    /**
     * Bilinear sampling, coordinates in 8-bit fixed point.
     */
    private static int sampleBilinear(int[] p, int x, int y, int w, int h) {
        // Reads the 2 x 2 neighbourhood. A neighbour outside the image borrows the nearest inside
        // colour with its alpha cleared, so edges fade to transparent. px or py of -1 (from the
        // smooth bound in draw) has its own branches.
        int px = x >> 8;
        int py = y >> 8;
        int index = py * w + px;
        int topLeft;
        int topRight;
        int bottomRight;
        int bottomLeft;
        if (px != -1 && py != -1) {
            topLeft = p[index];
            if (px < w - 1) {
                topRight = p[index + 1];
            } else {
                topRight = topLeft & 0xffffff;
            }
            bottomRight = topRight & 0xffffff;
            bottomLeft = topLeft & 0xffffff;
            if (py < h - 1) {
                int below = index + w;
                if (px < w - 1) {
                    bottomRight = p[below + 1];
                }
                bottomLeft = p[below];
            }
        } else if (px == -1) {
            index++;
            if (py == -1) {
                bottomRight = p[index + w];
                int clear = bottomRight & 0xffffff;
                bottomLeft = clear;
                topRight = clear;
                topLeft = clear;
            } else {
                topRight = p[index];
                bottomRight = topRight & 0xffffff;
                topLeft = bottomRight;
                if (py < h - 1) {
                    bottomRight = p[index + w];
                }
                bottomLeft = bottomRight & 0xffffff;
            }
        } else {
            int below = index + w;
            bottomLeft = p[below];
            bottomRight = bottomLeft & 0xffffff;
            topLeft = bottomRight;
            if (px < w - 1) {
                bottomRight = p[below + 1];
            }
            topRight = bottomRight & 0xffffff;
        }
        // Each column pair is blended vertically by fy first, then the two results horizontally by
        // fx.
        int fy = y & 0xff;
        int fx = x & 0xff;
        int leftA = topLeft >>> 24;
        int leftAlpha = leftA + (((bottomLeft >>> 24) - leftA) * fy >> 8);
        int rightA = topRight >>> 24;
        int rightAlpha = rightA + (((bottomRight >>> 24) - rightA) * fy >> 8);
        int alpha = (leftAlpha + ((rightAlpha - leftAlpha) * fx >> 8)) << 24;
        // Red and blue are blended together in one int under the mask 0xff00ff; the gap left by
        // green keeps them from running into each other.
        int leftRb0 = topLeft & 0xff00ff;
        int leftRb = (leftRb0 + (((bottomLeft & 0xff00ff) - leftRb0) * fy >> 8)) & 0xff00ff;
        int rightRb0 = topRight & 0xff00ff;
        int rightRb = (rightRb0 + (((bottomRight & 0xff00ff) - rightRb0) * fy >> 8)) & 0xff00ff;
        int result = alpha | ((leftRb + ((rightRb - leftRb) * fx >> 8)) & 0xff00ff);
        int leftG0 = topLeft & 0xff00;
        int leftG = leftG0 + (((bottomLeft & 0xff00) - leftG0) * fy >> 8);
        int rightG0 = topRight & 0xff00;
        int rightG = rightG0 + (((bottomRight & 0xff00) - rightG0) * fy >> 8);
        return result | ((leftG + ((rightG - leftG) * fx >> 8)) & 0xff00);
    }

    // ============================================================================
    // Actor: ap[0] map, ap[1] animation array, ap[2] int[23] state values, ap[3] boolean[9] flags
    // ============================================================================

    public static void initActor(Object[] ap, Object[] barn) {
        // Actor state used here: [0] state, [1] queued state, [2] current animation, [3] dig time
        // left, [4] and [5] target cell, [6] to [11] move start, position and end in pixels, [12]
        // and [13] dig cell, [14] direction, [15] time in state, [16] digs left, [17] one-shot
        // result, [18] dig result, [19] draw offset, [20] hits, [21] bonus, [22] marker timer.
        // Flag [0] is true when facing right.
        ap[2] = new int[23];
        ap[3] = new boolean[9];
        ap[0] = barn;
        ((boolean[]) ap[3])[6] = false;
        ap[1] = new Animation[animationIds.length];
        AnimationCache.getAnimation(-1);
        for (int i = animationIds.length - 1; i >= 0; i--) {
            ((Animation[]) ap[1])[i] = AnimationCache.getAnimation(animationIds[i]);
        }
        ((boolean[]) ap[3])[0] = true;
        ((int[]) ap[2])[3] = -1;
        ((int[]) ap[2])[2] = 0;
        // State 0 picks animation 1 because the facing flag was just set to true.
        setState(ap, 0);
        ((int[]) ap[2])[15] = 0;
        ((boolean[]) ap[3])[5] = true;
        ((boolean[]) ap[3])[4] = false;
        ((int[]) ap[2])[20] = 0;
        ((int[]) ap[2])[21] = 0;
        ((int[]) ap[2])[1] = -1;
        ((int[]) ap[2])[19] = 0;
        ((int[]) ap[2])[17] = -1;
        ((int[]) ap[2])[18] = -1;
        ((int[]) ap[2])[4] = -1;
        ((int[]) ap[2])[22] = -1;
        ((boolean[]) ap[3])[7] = false;
    }

    /**
     * Draws only while flag 5 is set, at the actor's pixel position minus the camera, raised by
     * the offset in [19]. A red disc one 15-pixel cell wide marks the target cell while flag 1 is
     * set.
     */
    public static final void drawActor(Object[] ap, Graphics g, int cx, int cy) {
        if (!((boolean[]) ap[3])[5]) {
            return;
        }
        ((Animation[]) ap[1])[((int[]) ap[2])[2]].draw(g,
                ((int[]) ap[2])[8] - cx,
                ((int[]) ap[2])[9] - cy - ((int[]) ap[2])[19]);
        // Target marker
        if (((int[]) ap[2])[4] != -1 && ((boolean[]) ap[3])[1]) {
            g.setColor(255, 0, 0);
            g.fillArc(((int[]) ap[2])[4] * 15 - cx, ((int[]) ap[2])[5] * 15 - cy, 15, 15, 0, 360);
        }
    }

    public static final int updateActor(Object[] actor, int elapsedMs, Object[] world, Object[] extra) {
        // A frame index lower after advancing than before means the animation wrapped, which flag
        // 8 records for the dig check below.
        int oldIndex = ((Animation[]) actor[1])[((int[]) actor[2])[2]].frameIndex;
        ((Animation[]) actor[1])[((int[]) actor[2])[2]].advance(elapsedMs);
        if (oldIndex > ((Animation[]) actor[1])[((int[]) actor[2])[2]].frameIndex) {
            ((boolean[]) actor[3])[8] = true;
        }
        if (((int[]) actor[2])[4] != -1 && ((boolean[]) actor[3])[1]) {
            ((int[]) actor[2])[22] += elapsedMs;
            // The target marker disappears 800 ms after it was set.
            if (((int[]) actor[2])[22] >= 800) {
                ((int[]) actor[2])[22] = 0;
                ((int[]) actor[2])[4] = -1;
            }
        }
        // Digging state: after a wrap, a frame holding marker 0 is the moment a dig can land; a
        // pass without such a frame sets the ready flag [3] instead.
        if (((int[]) actor[2])[0] == 2) {
            boolean handled = false;
            if (((boolean[]) actor[3])[8]) {
                Animation current = ((Animation[]) actor[1])[((int[]) actor[2])[2]];
                Object[] frame = ((Object[][]) current._curSeq[7])[current.frameIndex];
                // Find the dig marker in the current frame
                int[] marker = null;
                int n = ((int[][]) frame[2]).length;
                while (--n >= 0) {
                    if (((int[][]) frame[2])[n][0] == 0) {
                        marker = ((int[][]) frame[2])[n];
                        break;
                    }
                }
                if (marker != null) {
                    handled = true;
                    ((boolean[]) actor[3])[8] = false;
                    // Passes left in the dig, from the time left divided by ticks per frame.
                    // Example: 1200 ms at 300 gives 4; with 3 digs left, 4 / 2 = 2 < 3, so a dig
                    // lands now.
                    int remaining = ((int[]) actor[2])[3] / ((Animation[]) actor[1])[((int[]) actor[2])[2]].getTicksPerFrame();
                    boolean timeToCrack = false;
                    if (remaining <= 1) {
                        if (((int[]) actor[2])[16] >= 1) {
                            timeToCrack = true;
                        }
                    } else if (((int[]) actor[2])[16] > 1 && remaining / 2 < ((int[]) actor[2])[16]) {
                        timeToCrack = true;
                    }
                    // A short animation of fewer than 3 frames digs on its last frame and sets the
                    // ready flag itself.
                    if (((Animation[]) actor[1])[((int[]) actor[2])[2]].getFrameCount() < 3
                            && ((Animation[]) actor[1])[((int[]) actor[2])[2]].frameIndex
                            == ((Animation[]) actor[1])[((int[]) actor[2])[2]].getFrameCount() - 1) {
                        timeToCrack = true;
                        ((boolean[]) actor[3])[3] = true;
                        if (((int[]) actor[2])[18] < 0) {
                            ((int[]) actor[2])[18] = -((int[]) actor[2])[18];
                        }
                    }
                    int diggingIndex = ((int[]) actor[2])[12] + ((int[]) actor[2])[13] * getMapWidth((Object[]) actor[0]);
                    int tileId = getTileIdAt((Object[]) actor[0], diggingIndex);
                    if (timeToCrack && ((boolean[]) actor[3])[3]) {
                        // The last dig on a cell settles the reward: a gold vein takes its money
                        // and either sets the gold flag (when flag 6 is set) or adds a hit. Tile
                        // 39 adds 1000 to the bonus and tile 40 adds 2000.
                        if (((int[]) actor[2])[16] == 1) {
                            ((boolean[]) actor[3])[2] = false;
                            // A dig result stored negated by setDigResult becomes positive here,
                            // which lets consumeDigResult return it.
                            if (((int[]) actor[2])[18] < 0) {
                                ((int[]) actor[2])[18] = -((int[]) actor[2])[18];
                            }
                            if (isGoldTile((Object[]) actor[0], diggingIndex)) {
                                BuildingManager.getInstance().consumeVeinMoney(diggingIndex);
                                if (((boolean[]) actor[3])[6]) {
                                    ((boolean[]) actor[3])[7] = true;
                                } else {
                                    incrementHitCount(actor);
                                }
                            } else if (tileId == 39) {
                                ((int[]) actor[2])[21] += 1000;
                            } else if (tileId == 40) {
                                ((int[]) actor[2])[21] += 2000;
                            }
                        }
                        ((int[]) actor[2])[16]--;
                        digTile((Object[]) actor[0], ((int[]) actor[2])[12], ((int[]) actor[2])[13]);
                        // When no passes remain, every leftover dig is applied at once so that the
                        // cell ends up fully dug.
                        if (remaining == 0) {
                            while (((int[]) actor[2])[16] > 0) {
                                ((int[]) actor[2])[16]--;
                                digTile((Object[]) actor[0], ((int[]) actor[2])[12], ((int[]) actor[2])[13]);
                            }
                        }
                    }
                    // With no digs left the digging flag clears, which lets moveActor accept
                    // movement again.
                    if (((boolean[]) actor[3])[3] && ((int[]) actor[2])[16] == 0) {
                        ((boolean[]) actor[3])[2] = false;
                        if (((int[]) actor[2])[18] < 0) {
                            ((int[]) actor[2])[18] = -((int[]) actor[2])[18];
                        }
                    }
                    ((boolean[]) actor[3])[3] = false;
                }
            }
            if (!handled) {
                ((boolean[]) actor[3])[3] = true;
            }
        }
        // A queued state starts only after the current animation finishes; the move flag then
        // reports the change once to consumeMoveFlag.
        if (((Animation[]) actor[1])[((int[]) actor[2])[2]].isFinished() && ((int[]) actor[2])[1] != -1) {
            setState(actor, ((int[]) actor[2])[1]);
            ((int[]) actor[2])[1] = -1;
            ((boolean[]) actor[3])[4] = true;
        }
        ((int[]) actor[2])[15] += elapsedMs;
        if (((int[]) actor[2])[0] == 1) {
            // Walking: interpolates from the start point to the end point within 500 ms
            ((int[]) actor[2])[8] = ((int[]) actor[2])[6] - (((int[]) actor[2])[6] - ((int[]) actor[2])[10]) * ((int[]) actor[2])[15] / 500;
            ((int[]) actor[2])[9] = ((int[]) actor[2])[7] - (((int[]) actor[2])[7] - ((int[]) actor[2])[11]) * ((int[]) actor[2])[15] / 500;
            Object[] map = (Object[]) actor[0];
            // Over a diggable end cell the offset is capped at 0 and raised by one per update;
            // otherwise it is floored at 0 and lowered by one, so either way it settles at 0.
            if (isDiggable(map, ((int[]) actor[2])[10] / 15 + ((int[]) actor[2])[11] / 15 * getMapWidth((Object[]) actor[0]))) {
                ((int[]) actor[2])[19] = Math.min(0, ((int[]) actor[2])[19] + 1);
            } else {
                ((int[]) actor[2])[19] = Math.max(0, ((int[]) actor[2])[19] - 1);
            }
            // On arrival the position snaps to the end point and state 3 plays before returning to
            // 0. A y that is not a multiple of 15 starts a further move to y / 15 * 15.
            if (((int[]) actor[2])[15] >= 500) {
                ((int[]) actor[2])[8] = ((int[]) actor[2])[10];
                ((int[]) actor[2])[9] = ((int[]) actor[2])[11];
                setStateNext(actor, 3, 0);
                ((boolean[]) actor[3])[4] = true;
                if (((int[]) actor[2])[9] % 15 != 0) {
                    setMoveEnd(actor, ((int[]) actor[2])[8], ((int[]) actor[2])[9] / 15 * 15);
                }
            }
        }
        if (((int[]) actor[2])[0] == 0) {
            if (getTileType(actor) == 23) {}
        } else if (((int[]) actor[2])[0] == 7 && ((Animation[]) actor[1])[((int[]) actor[2])[2]].isFinished()) {
            setState(actor, 0);
        }
        // A dig time of -1 means no timer; once it runs out and the animation has finished, state
        // 3 plays and state 0 follows.
        if (((int[]) actor[2])[3] >= 0) {
            ((int[]) actor[2])[3] -= elapsedMs;
            if (((Animation[]) actor[1])[((int[]) actor[2])[2]].isFinished() && ((int[]) actor[2])[3] <= 0) {
                setStateNext(actor, 3, 0);
            }
        }
        // The value in [17] is handed out once and then reset to -1.
        int result = ((int[]) actor[2])[17];
        ((int[]) actor[2])[17] = -1;
        return result;
    }

    private static void setTarget(Object[] ap, int x, int y, boolean showMarker) {
        ((int[]) ap[2])[4] = x;
        // Setting a target restarts its 800 ms marker timer.
        if (((int[]) ap[2])[4] != -1) {
            ((int[]) ap[2])[22] = 0;
        }
        ((int[]) ap[2])[5] = y;
        ((boolean[]) ap[3])[1] = showMarker;
    }

    /**
     * Moves the actor in a direction (0 up, 1 right, 2 down, 3 left, -1 cancels digging).
     */
    public static final int moveActor(Object[] ap, int dir, Object[] barn) {
        // While digging, any input returns -1; -1 or the direction opposite the dig direction
        // stops the dig and returns to state 0.
        if (((int[]) ap[2])[0] == 2 && ((boolean[]) ap[3])[2]) {
            if (dir == -1
                    || ((int[]) ap[2])[14] == 1 && dir == 3
                    || ((int[]) ap[2])[14] == 3 && dir == 1
                    || ((int[]) ap[2])[14] == 0 && dir == 2
                    || ((int[]) ap[2])[14] == 2 && dir == 0) {
                setState(ap, 0);
            }
            return -1;
        }
        // Movement starts only from state 0 or 3 and only while the actor is active.
        if (((int[]) ap[2])[0] != 0 && ((int[]) ap[2])[0] != 3 || !((boolean[]) ap[3])[5]) {
            return -1;
        }
        int targetX = ((int[]) ap[2])[8];
        int targetY = ((int[]) ap[2])[9];
        if (dir == 1) {
            targetX += 15;
        } else if (dir == 3) {
            targetX -= 15;
        } else if (dir == 0) {
            targetY -= 15;
            // Upward moves are refused while the actor's row is above 4; drawMap treats the first
            // 4 rows as above the surface.
            if (((int[]) ap[2])[9] / 15 < 4) {
                return -1;
            }
        } else if (dir == 2) {
            targetY += 15;
        }
        int tilex = targetX / 15;
        int tiley = targetY / 15;
        Object[] map = (Object[]) ap[0];
        // targetX >= 0 is checked as well because integer division rounds toward zero: -8 / 15 is
        // 0, which would otherwise pass as column 0.
        if (targetX >= 0 && tilex >= 0 && tilex < getMapWidth(map) && tiley >= 0 && tiley < getMapHeight(map)) {
            int tileType;
            // Returns 0 for a walk, the tile's animation index (or -1) when a dig starts, -2 when
            // the bag is full for gold, and -1 when nothing happens.
            switch (tileType = getTileAt(map, tilex, tiley)) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                case 26:
                case 27:
                case 28:
                case 29:
                case 51:
                    ((int[]) ap[2])[14] = dir;
                    setMoveEnd(ap, targetX, targetY);
                    setStateIf(ap, 1, dir);
                    return 0;
                case 30:
                case 41:
                case 42:
                case 43:
                case 53:
                case 54:
                case 57:
                case 58:
                    // These cells can be dug sideways or downward but not upward. Types 30 and 57
                    // need 4 digs, the rest 1.
                    if (dir != 3 && dir != 1 && dir != 2) {
                        break;
                    }
                    if (tileType != 30 && tileType != 57) {
                        ((int[]) ap[2])[16] = 1;
                    } else {
                        ((int[]) ap[2])[16] = 4;
                    }
                    setAction(ap, tilex, tiley, tileType, dir);
                    return getTileAnimation(tileType);
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                    if (!canAddHit(ap)) {
                        return -2;
                    }
                    // Gold is not dug downward while the actor's own cell (the row above the
                    // target) is diggable.
                    if (dir == 2) {
                        if (isDiggable(map, tilex + (tiley - 1) * ((int[]) map[5])[4])) {
                            break;
                        }
                    }
                    ((int[]) ap[2])[16] = 1;
                    setAction(ap, tilex, tiley, tileType, dir);
                    return getTileAnimation(tileType);
                case 39:
                case 40:
                case 48:
                case 49:
                case 50:
                    ((int[]) ap[2])[16] = 1;
                    setAction(ap, tilex, tiley, tileType, dir);
                    return getTileAnimation(tileType);
                case 44:
                    // Types 44 and 56 only set a target marker, shown for 44 and hidden for 56;
                    // the actor does not move.
                    setTarget(ap, tilex, tiley, true);
                    break;
                case 56:
                    setTarget(ap, tilex, tiley, false);
                    break;
                default:
                    break;
            }
            return -1;
        }
        return -1;
    }

    /**
     * Animation index per tile type for moveActor's return value; any type not listed gives -1.
     */
    private static int getTileAnimation(int index) {
        switch (index) {
            case 30:
            case 54:
            case 57:
                return 16;
            case 31:
                return 4;
            case 32:
                return 5;
            case 33:
                return 6;
            case 34:
                return 7;
            case 35:
            case 38:
                return 8;
            case 36:
                return 9;
            case 37:
                return 10;
            case 39:
                return 11;
            case 40:
                return 12;
            case 41:
            case 58:
                return 13;
            case 42:
            case 53:
                return 14;
            case 43:
                return 15;
            default:
                return -1;
        }
    }

    private static boolean setAction(Object[] ap, int tilex, int tiley, int tileType, int dir) {
        // Only a leftward dig makes the actor face left; up and down face right.
        if (dir == 3) {
            ((boolean[]) ap[3])[0] = false;
        } else {
            ((boolean[]) ap[3])[0] = true;
        }
        ((int[]) ap[2])[12] = tilex;
        ((int[]) ap[2])[13] = tiley;
        ((int[]) ap[2])[14] = dir;
        // The dig time comes from GameTables.DIG_TIMES by type: 41 to 43 use entries 13 to 15, 31
        // to 37 use 4 to 10, 39 and 40 use 11 and 12, 48 to 50 use 12, and 30, 57 and every other
        // type use 16.
        if (tileType != 30 && tileType != 57) {
            if (tileType >= 41 && tileType <= 43) {
                ((int[]) ap[2])[3] = GameTables.DIG_TIMES[tileType + 13 - 41];
            } else if (tileType >= 31 && tileType <= 37) {
                ((int[]) ap[2])[3] = GameTables.DIG_TIMES[tileType + 4 - 31];
            } else if (tileType >= 39 && tileType <= 40) {
                ((int[]) ap[2])[3] = GameTables.DIG_TIMES[tileType + 11 - 39];
            } else if (tileType != 49 && tileType != 48 && tileType != 50) {
                ((int[]) ap[2])[3] = GameTables.DIG_TIMES[16];
            } else {
                ((int[]) ap[2])[3] = GameTables.DIG_TIMES[12];
            }
        } else {
            ((int[]) ap[2])[3] = GameTables.DIG_TIMES[16];
        }
        // Always returns true once the dig is set up.
        setStateIf(ap, 2, dir);
        return true;
    }

    /**
     * When facing away from the move direction, turns first, then enters the target state.
     */
    private static void setStateIf(Object[] ap, int state, int dir) {
        // Facing flag true means right: a left move while facing right, or a right move while
        // facing left, plays turn state 4 with the target state queued. Up and down never turn.
        if (dir == 3 && ((boolean[]) ap[3])[0] || dir == 1 && !((boolean[]) ap[3])[0]) {
            setStateNext(ap, 4, state);
            return;
        }
        setState(ap, state);
    }

    /**
     * Type of the cell the actor is in; -1 when out of bounds.
     */
    public static final int getTileType(Object[] ap) {
        // Position / 15 gives the cell, since cells are 15 pixels square.
        int tilex = ((int[]) ap[2])[8] / 15;
        int tiley = ((int[]) ap[2])[9] / 15;
        if (tilex >= 0 && tilex < getMapWidth((Object[]) ap[0])
                && tiley >= 0 && tiley < getMapHeight((Object[]) ap[0])) {
            return getTileAt((Object[]) ap[0], tilex, tiley);
        }
        return -1;
    }

    public static final boolean consumeMoveFlag(Object[] ap) {
        // Reports the move flag once and clears it.
        if (((boolean[]) ap[3])[4]) {
            ((boolean[]) ap[3])[4] = false;
            return true;
        }
        return false;
    }

    public static final void setActive(Object[] ap) {
        ((boolean[]) ap[3])[5] = true;
    }

    private static void setState(Object[] ap, int newState) {
        // A request for state 7 returns with nothing changed.
        if (newState == 7) {
            return;
        }
        // Entering state 2 sets the digging flag and the wrap flag, so updateActor checks the
        // first frame for a dig marker.
        if (newState != 0 && newState == 2) {
            ((boolean[]) ap[3])[2] = true;
            ((boolean[]) ap[3])[8] = true;
        }
        ((int[]) ap[2])[0] = newState;
        // The animation depends on state and facing. State 0 uses 1 or 0, state 1 uses 3 right, 2
        // left, 5 down and 4 up (vertical only when x is unchanged), state 3 uses 11 or 10, and
        // state 4 uses 9 or 8.
        switch (((int[]) ap[2])[0]) {
            case 0:
                if (((boolean[]) ap[3])[0]) {
                    ((int[]) ap[2])[2] = 1;
                    break;
                }
                ((int[]) ap[2])[2] = 0;
                break;
            case 1:
                if (((int[]) ap[2])[10] > ((int[]) ap[2])[8]) {
                    ((boolean[]) ap[3])[0] = true;
                    ((int[]) ap[2])[2] = 3;
                } else if (((int[]) ap[2])[10] < ((int[]) ap[2])[8]) {
                    ((boolean[]) ap[3])[0] = false;
                    ((int[]) ap[2])[2] = 2;
                } else if (((int[]) ap[2])[11] > ((int[]) ap[2])[9]) {
                    ((int[]) ap[2])[2] = 5;
                } else if (((int[]) ap[2])[11] < ((int[]) ap[2])[9]) {
                    ((int[]) ap[2])[2] = 4;
                }
                break;
            case 2: {
                // Digging up uses 12 and down uses 13; sideways uses 7 when facing right and 6
                // otherwise.
                if (((int[]) ap[2])[14] == 0) {
                    ((int[]) ap[2])[2] = 12;
                } else if (((int[]) ap[2])[14] == 2) {
                    ((int[]) ap[2])[2] = 13;
                } else if (((boolean[]) ap[3])[0]) {
                    ((int[]) ap[2])[2] = 7;
                } else {
                    ((int[]) ap[2])[2] = 6;
                }
                // The dig plays for whole passes: 1000 ms at 300 ticks gives 3 passes and the dig
                // time is cut to 900. Animations of fewer than 3 frames play one pass.
                int repeats = ((int[]) ap[2])[3] / ((Animation[]) ap[1])[((int[]) ap[2])[2]].getTicksPerFrame();
                if (((Animation[]) ap[1])[((int[]) ap[2])[2]].getFrameCount() < 3) {
                    repeats = 1;
                }
                ((Animation[]) ap[1])[((int[]) ap[2])[2]].setSequence(0, repeats, false);
                ((int[]) ap[2])[3] = repeats * ((Animation[]) ap[1])[((int[]) ap[2])[2]].getTicksPerFrame();
                break;
            }
            case 3:
                if (((boolean[]) ap[3])[0]) {
                    ((int[]) ap[2])[2] = 11;
                } else {
                    ((int[]) ap[2])[2] = 10;
                }
                ((Animation[]) ap[1])[((int[]) ap[2])[2]].setSequence(0, 1, true);
                break;
            case 4:
                if (((boolean[]) ap[3])[0]) {
                    ((int[]) ap[2])[2] = 9;
                } else {
                    ((int[]) ap[2])[2] = 8;
                }
                ((Animation[]) ap[1])[((int[]) ap[2])[2]].setSequence(0, 1, true);
                break;
            case 7:
                if (((boolean[]) ap[3])[0]) {
                    ((int[]) ap[2])[2] = 19;
                } else {
                    ((int[]) ap[2])[2] = 18;
                }
                ((Animation[]) ap[1])[((int[]) ap[2])[2]].setSequence(0, 1, true);
                break;
            default:
                break;
        }
        ((int[]) ap[2])[15] = 0;
    }

    /**
     * The queued state is stored before entering the next one, so updateActor starts it when the
     * next state's animation finishes.
     */
    private static void setStateNext(Object[] ap, int next, int nnext) {
        ((int[]) ap[2])[1] = nnext;
        setState(ap, next);
    }

    public static final int getX(Object[] ap) {
        return ((int[]) ap[2])[8];
    }

    public static final int getY(Object[] ap) {
        return ((int[]) ap[2])[9];
    }

    /**
     * Cells are 15 pixels square; positions divide down to cell coordinates.
     */
    public static final int getTileX(Object[] ap) {
        return ((int[]) ap[2])[8] / 15;
    }

    public static final int getTileY(Object[] ap) {
        return ((int[]) ap[2])[9] / 15;
    }

    /**
     * Row-major index into the map's cell arrays.
     */
    public static final int getMapIndex(Object[] ap) {
        return ((int[]) ap[2])[8] / 15 + ((int[]) ap[2])[9] / 15 * getMapWidth((Object[]) ap[0]);
    }

    public static final int getState(Object[] ap) {
        return ((int[]) ap[2])[0];
    }

    /**
     * x is the cell's centre column and y its last pixel row; cell (2, 5) gives x 37 and y 89.
     * Move start and end are set to the same point, so a walk interpolation started now stays put.
     */
    public static final void placeAtTile(Object[] ap, int tilex, int tiley) {
        ((int[]) ap[2])[8] = tilex * 15 + 7;
        ((int[]) ap[2])[9] = -1 + 15 * (tiley + 1);
        if (isDiggable((Object[]) ap[0], getMapIndex(ap))) {
            ((int[]) ap[2])[19] = 0;
        }
        int x = ((int[]) ap[2])[8];
        ((int[]) ap[2])[10] = x;
        ((int[]) ap[2])[6] = x;
        int y = ((int[]) ap[2])[9];
        ((int[]) ap[2])[11] = y;
        ((int[]) ap[2])[7] = y;
    }

    /**
     * Sets the end point of a move, starting from the current position.
     */
    private static void setMoveEnd(Object[] ap, int x, int y) {
        ((int[]) ap[2])[6] = ((int[]) ap[2])[8];
        ((int[]) ap[2])[7] = ((int[]) ap[2])[9];
        ((int[]) ap[2])[10] = x;
        ((int[]) ap[2])[11] = y;
    }

    public static final int getHitCount(Object[] ap) {
        return ((int[]) ap[2])[20];
    }

    public static final void resetHitCount(Object[] ap) {
        ((int[]) ap[2])[20] = 0;
    }

    /**
     * Hits stop at the bag capacity, looked up from GameTables.BAG_CAPACITY by
     * GameScreen.bagUpgrades.
     */
    public static final void incrementHitCount(Object[] ap) {
        if (canAddHit(ap)) {
            ((int[]) ap[2])[20]++;
        }
    }

    /**
     * Never goes below 0.
     */
    public static final void decrementHitCount(Object[] ap) {
        ((int[]) ap[2])[20] = Math.max(0, ((int[]) ap[2])[20] - 1);
    }

    private static boolean canAddHit(Object[] ap) {
        return ((int[]) ap[2])[20] < GameTables.BAG_CAPACITY[GameScreen.bagUpgrades];
    }

    public static final int getBonus(Object[] ap) {
        return ((int[]) ap[2])[21];
    }

    public static final void resetBonus(Object[] ap) {
        ((int[]) ap[2])[21] = 0;
    }

    /**
     * Reports the gold flag once and clears it.
     */
    public static final boolean consumeGoldFlag(Object[] ap) {
        boolean z = ((boolean[]) ap[3])[7];
        ((boolean[]) ap[3])[7] = false;
        return z;
    }

    public static final int consumeDigResult(Object[] ap) {
        // A negated value from setDigResult reads as -1 until updateActor makes it positive. It is
        // then returned once and replaced by Integer.MIN_VALUE, which stays negative even when
        // negated, so later calls give -1. Example: setDigResult(5) stores -5, a finished dig
        // turns it into 5, and the next call returns 5.
        if (((int[]) ap[2])[18] < 0) {
            return -1;
        }
        int result = ((int[]) ap[2])[18];
        ((int[]) ap[2])[18] = Integer.MIN_VALUE;
        return result;
    }

    public static final void setDigResult(Object[] ap, int value) {
        ((int[]) ap[2])[18] = -value;
    }

    // ============================================================================
    // Map: map[0] background cells, map[1] foreground cells, map[2] tile set, map[3] surface animations,
    // map[4] sky colours, map[5] int[15] state values
    // ============================================================================

    public static void initMap(Object[] map, int skyIndex) {
        // Map state used here: [0] and [1] view position, [2] and [3] view size, [4] and [5] size
        // in cells, [6] max depth, [7] and [8] the two blast heads' columns, [9] blast row, [10]
        // blast power, [11] blast direction, [12] blast timer, [13] pending event, [14] sky
        // colour. skyIndex must be 0 to 2.
        map[5] = new int[15];
        map[4] = new int[]{7582968, 16765286, 11380223};
        ((int[]) map[5])[14] = ((int[]) map[4])[skyIndex];
        map[3] = new Animation[overlayIds.length];
        for (int i = overlayIds.length - 1; i >= 0; i--) {
            ((Animation[]) map[3])[i] = AnimationCache.getAnimation(overlayIds[i]);
        }
    }

    public static final void setViewSize(Object[] map, int width, int height) {
        // An unchanged size returns early.
        if (((int[]) map[5])[2] == width && ((int[]) map[5])[3] == height) {
            return;
        }
        ((int[]) map[5])[2] = width;
        ((int[]) map[5])[3] = height;
    }

    public static final void setMapSize(Object[] map, int width, int height) {
        ((int[]) map[5])[4] = width;
        ((int[]) map[5])[5] = height;
    }

    /**
     * Clamps the view inside the map in pixels: a 20-cell map (300 pixels) with a 240-pixel view
     * turns x 100 into 60.
     */
    public static final void setViewPosition(Object[] map, int x, int y) {
        ((int[]) map[5])[0] = x;
        ((int[]) map[5])[1] = y;
        int viewWidth = ((int[]) map[5])[2];
        int viewHeight = ((int[]) map[5])[3];
        if (((int[]) map[5])[0] < 0) {
            ((int[]) map[5])[0] = 0;
        } else if (((int[]) map[5])[0] + viewWidth > ((int[]) map[5])[4] * 15) {
            ((int[]) map[5])[0] = ((int[]) map[5])[4] * 15 - ((int[]) map[5])[2];
        }
        if (((int[]) map[5])[1] < 0) {
            ((int[]) map[5])[1] = 0;
            return;
        }
        if (((int[]) map[5])[1] + viewHeight > ((int[]) map[5])[5] * 15) {
            ((int[]) map[5])[1] = ((int[]) map[5])[5] * 15 - ((int[]) map[5])[3];
        }
    }

    public static final int getViewX(Object[] map) {
        return ((int[]) map[5])[0];
    }

    public static final int getViewY(Object[] map) {
        return ((int[]) map[5])[1];
    }

    public static final int getMapWidth(Object[] map) {
        return ((int[]) map[5])[4];
    }

    private static int getMapHeight(Object[] map) {
        return ((int[]) map[5])[5];
    }

    public static final int getTileCount(Object[] map) {
        return ((int[]) map[5])[4] * ((int[]) map[5])[5];
    }

    /**
     * A dynamite blast advances one cell every 200 ms.
     */
    public static final void updateExplosion(Object[] map, int elapsedMs) {
        // Runs only while blast power is above 1; explodeDynamite with power 0 moves the running
        // blast one step.
        if (((int[]) map[5])[10] > 1) {
            ((int[]) map[5])[12] += elapsedMs;
            if (((int[]) map[5])[12] >= 200) {
                ((int[]) map[5])[12] = 0;
                explodeDynamite(map, 0, 0, 0, 0, null, null);
            }
        }
    }

    /**
     * Draws background tiles and then foreground tiles at their pixel positions minus the view,
     * skipping cells off screen. The sky band and surface animations are drawn afterwards, over
     * the top rows.
     */
    public static final void drawMap(Object[] map, Graphics g, int x, int y) {
        int viewWidth = ((int[]) map[5])[2];
        int viewHeight = ((int[]) map[5])[3];
        int viewX = ((int[]) map[5])[0];
        int viewY = ((int[]) map[5])[1];
        int skyY = -((int[]) map[5])[1];
        BuildingManager.getInstance();
        int cols = viewWidth;
        int rows = viewHeight;
        if (cols > ((int[]) map[5])[4]) {
            cols = ((int[]) map[5])[4];
        }
        if (rows > ((int[]) map[5])[5]) {
            rows = ((int[]) map[5])[5];
        }
        int rowStart = 0 + 0 * ((int[]) map[5])[4];
        BuildingManager.getInstance();
        int screenWidth = Display2.getWidth();
        int screenHeight = Display2.getHeight();
        int row = 0;
        while (row < rows) {
            int index = rowStart;
            int tileY;
            if ((tileY = -viewY + row * 15) + 15 >= 0 && tileY < screenHeight) {
                int col = 0;
                while (col < cols) {
                    int tileX;
                    // The first 4 rows are above the surface; no tiles are drawn there
                    if ((tileX = -viewX + col * 15) + 15 >= 0 && tileX < screenWidth && index >= ((int[]) map[5])[4] << 2) {
                        if (((Tile[]) map[0])[index] != null) {
                            g.drawImage(((Tile[]) map[0])[index].image, tileX, tileY, 20);
                        }
                        if (((Tile[]) map[1])[index] != null) {
                            Image image;
                            if ((image = ((Tile[]) map[1])[index].image) != null) {
                                g.drawImage(image, tileX, tileY, 20);
                            }
                        }
                    }
                    col++;
                    index++;
                }
            }
            row++;
            rowStart += ((int[]) map[5])[4];
        }
        // The sky band is the first 60 pixels (4 rows of 15) and is drawn only while part of it is
        // on screen, clipped to its visible height.
        if (skyY >= -60) {
            // Sky and surface animations
            g.setClip(0, 0, viewWidth, skyY + 60);
            g.setColor(((int[]) map[5])[14]);
            g.fillRect(0, 0, Display2.getWidth(), Display2.getHeight());
            int col = ((int[]) map[5])[0] / 15;
            int lastCol = col + viewWidth / 15;
            lastCol++;
            // Row 3 holds the surface cells; a cell whose background type is 19 or more and within
            // the animation count plays map[3][type - 19] with its pivot at the top of that row
            // (skyY + 45).
            int surfaceRow = 3 * ((int[]) map[5])[4];
            int surfaceY = skyY + 45;
            int drawX = col * 15 - ((int[]) map[5])[0];
            while (col <= lastCol) {
                Tile tile;
                int animIndex;
                if ((tile = ((Tile[]) map[0])[surfaceRow + col]) != null && (animIndex = tile.type - 19) >= 0
                        && animIndex < ((Animation[]) map[3]).length) {
                    ((Animation[]) map[3])[animIndex].draw(g, drawX, surfaceY);
                }
                col++;
                drawX += 15;
            }
            // The clip returns to the whole view, so later drawing is not confined to the sky
            // band.
            g.setClip(0, 0, viewWidth, viewHeight);
        }
    }

    public static final int getMapPixelWidth(Object[] map) {
        return ((int[]) map[5])[4] * 15;
    }

    public static final int getMapPixelHeight(Object[] map) {
        return ((int[]) map[5])[5] * 15;
    }

    public static final void setBackgroundTiles(Object[] map, Tile[] tiles) {
        map[0] = tiles;
    }

    public static final void setForegroundTiles(Object[] map, Tile[] tiles) {
        map[1] = tiles;
    }

    /**
     * Recomputes the tunnel tiles and clears the blast power, the pending event and the max depth.
     */
    public static final void resetMap(Object[] map) {
        refreshTiles(map);
        ((int[]) map[5])[10] = -1;
        ((int[]) map[5])[13] = -1;
        ((int[]) map[5])[6] = 0;
    }

    public static final void setTileSheet(Object[] map, ResourceLoader sheet) {
        map[2] = sheet;
    }

    public static final void replaceTile(Object[] map, int index, int backType, int foreType) {
        replaceTile(map, index, backType, foreType, true);
    }

    /**
     * Replaces a cell's background and foreground: -99 means unchanged, foreground -98 means cleared.
     */
    public static final void replaceTile(Object[] map, int index, int backType, int foreType, boolean notify) {
        // Clearing a foreground of type 50 with notify set records event 2 for consumeMapEvent.
        if (foreType == -98) {
            if (notify && ((Tile[]) map[1])[index] != null && ((Tile[]) map[1])[index].type == 50) {
                ((int[]) map[5])[13] = 2;
            }
            ((Tile[]) map[1])[index] = null;
            foreType = -99;
        }
        int type;
        // Cells with background 26, 27 or 28 are never replaced.
        if (((Tile[]) map[0])[index] != null && ((type = ((Tile[]) map[0])[index].type) == 26 || type == 27 || type == 28)) {
            return;
        }
        // Tile sheet groups and their tiles are searched from the last to the first, so the first
        // match from the end wins. A foreground match must have an image. The search stops once
        // both types are placed; an unmatched type leaves the cell's old tile.
        for (int i = ((ResourceLoader) map[2]).groups.length - 1; i >= 0; i--) {
            ItemList group = ((ResourceLoader) map[2]).groups[i];
            for (int j = group.tiles.length - 1; j >= 0; j--) {
                Tile tile;
                if ((tile = group.tiles[j]) != null) {
                    if (backType != -99 && tile.type == backType) {
                        ((Tile[]) map[0])[index] = tile;
                        backType = -99;
                    }
                    if (foreType != -99 && tile.type == foreType && tile.image != null) {
                        ((Tile[]) map[1])[index] = tile;
                        foreType = -99;
                    }
                }
            }
            if (backType == -99 && foreType == -99) {
                return;
            }
        }
    }

    private static boolean isSolidAt(Object[] map, int x, int y) {
        // Types above 29 count as solid; columns outside the map and rows past the bottom are not
        // solid.
        if (x >= 0 && x < ((int[]) map[5])[4] && y < ((int[]) map[5])[5]) {
            return getTileAt(map, x, y) > 29;
        }
        return false;
    }

    private static boolean isGoldTile(Object[] map, int index) {
        // Gold cells are foreground types 31 to 38.
        if (((Tile[]) map[1])[index] == null) {
            return false;
        }
        return ((Tile[]) map[1])[index].type >= 31 && ((Tile[]) map[1])[index].type <= 38;
    }

    /**
     * Digs a cell once, damaging it by one level.
     */
    private static void digTile(Object[] map, int x, int y) {
        // Foreground goes first: 31 and 39 are removed, 32 to 38 drop to the tile for the money
        // left, 40 becomes 39, 43 steps through 42 and 41 to cleared, 48 to 50 clear, and 54
        // becomes background 9 and crumbles the cell above. With no foreground, background 30 and
        // 57 become 9 (crumbling above), and 53 becomes 58, then 30.
        int index = x + y * ((int[]) map[5])[4];
        if (((Tile[]) map[1])[index] != null) {
            int type = ((Tile[]) map[1])[index].type;
            switch (type) {
                case 31:
                case 39:
                    ((Tile[]) map[1])[index] = null;
                    break;
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                    replaceTile(map, index, -99, getGoldTileType(BuildingManager.getInstance().getMoney(index)));
                    break;
                case 40:
                    replaceTile(map, index, -99, type - 1);
                    break;
                case 41:
                    replaceTile(map, index, -99, -98);
                    break;
                case 42:
                    replaceTile(map, index, -99, 41);
                    break;
                case 43:
                    replaceTile(map, index, -99, 42);
                    break;
                case 48:
                case 49:
                case 50:
                    replaceTile(map, index, -99, -98);
                    break;
                case 54:
                    replaceTile(map, index, 9, -98);
                    crumbleTile(map, index - ((int[]) map[5])[4]);
                    break;
                default:
                    break;
            }
        } else {
            int type = ((Tile[]) map[0])[index].type;
            switch (type) {
                case 30:
                case 57:
                    replaceTile(map, index, 9, -98);
                    crumbleTile(map, index - ((int[]) map[5])[4]);
                    break;
                case 53:
                    replaceTile(map, index, 58, -98);
                    break;
                case 58:
                    replaceTile(map, index, 30, -98);
                    break;
                default:
                    break;
            }
        }
        // Tunnel tiles across the whole map are chosen again after every dig.
        refreshTiles(map);
    }

    /**
     * Blasts one cell; returns whether the blast goes on forward.
     */
    private static boolean explodeTile(Object[] map, int x, int y, int foreType, boolean vertical, Object[] unused) {
        // Stops at the map's side edges. A diggable cell lets a horizontal blast through
        // untouched; a vertical blast crumbles it and stops. Type 23 stops the blast.
        int index = x + y * ((int[]) map[5])[4];
        if (x < 0 || x >= ((int[]) map[5])[4]) {
            return false;
        }
        if (isDiggable(map, index)) {
            if (vertical) {
                crumbleTile(map, x + y * ((int[]) map[5])[4]);
                return false;
            }
            return true;
        }
        if (getTileIdAt(map, index) == 23) {
            return false;
        }
        // Foreground 19 to 22 crumble and stop the blast; 23, 29, 44, 51 and 48 to 50 stop it; any
        // other foreground is removed.
        if (((Tile[]) map[1])[index] != null) {
            int type = ((Tile[]) map[1])[index].type;
            switch (type) {
                case 19:
                case 20:
                case 21:
                case 22:
                    crumbleTile(map, index);
                    return false;
                case 23:
                case 29:
                case 44:
                case 51:
                    return false;
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38: {
                    // Blasted gold is shared out to the empty cells on either side
                    BuildingManager items = BuildingManager.getInstance();
                    items.decayMoney(index);
                    int gold = items.getMoney(index);
                    int first = -1;
                    int second = -1;
                    // Gold is shared across the blast direction: a vertical blast gives it to the
                    // left and right neighbours, a horizontal one to the cells above and below. A
                    // neighbour takes it when its background is 30 and its foreground is empty or
                    // gold.
                    if (vertical) {
                        if (x > 0) {
                            first = index - 1;
                        }
                        if (x < ((int[]) map[5])[4] - 1) {
                            second = index + 1;
                        }
                    } else {
                        if (y > 0) {
                            first = index - ((int[]) map[5])[4];
                        }
                        if (y < ((int[]) map[5])[5] - 1) {
                            second = index + ((int[]) map[5])[4];
                        }
                    }
                    boolean toFirst = false;
                    boolean toSecond = false;
                    if (first != -1 && ((Tile[]) map[0])[first] != null && ((Tile[]) map[0])[first].type == 30 && (((Tile[]) map[1])[first] == null || isGoldTile(map, first))) {
                        toFirst = true;
                    }
                    if (second != -1 && ((Tile[]) map[0])[second] != null && ((Tile[]) map[0])[second].type == 30 && (((Tile[]) map[1])[second] == null || isGoldTile(map, second))) {
                        toSecond = true;
                    }
                    // With no taker the gold is removed. With two takers it is halved (5 gives 2
                    // each), except that a single unit goes only to the second neighbour.
                    if (!toFirst && !toSecond) {
                        items.spendMoney(index, 9999);
                    } else {
                        if (toFirst && toSecond) {
                            if (gold == 1) {
                                toFirst = false;
                            } else {
                                gold /= 2;
                            }
                        }
                        if (toFirst) {
                            items.addMoney(first, gold);
                            replaceTile(map, first, -99, getGoldTileType(items.getMoney(first)));
                        }
                        if (toSecond) {
                            items.addMoney(second, gold);
                            replaceTile(map, second, -99, getGoldTileType(items.getMoney(second)));
                        }
                    }
                    replaceTile(map, index, 9, -98);
                    break;
                }
                case 48:
                    return false;
                case 49:
                    return false;
                case 50:
                    return false;
                default:
                    ((Tile[]) map[1])[index] = null;
                    break;
            }
        }
        // A cell left with background and no foreground becomes background 9 with the blast's
        // foreground type, and the blast goes on.
        if (((Tile[]) map[1])[index] == null && ((Tile[]) map[0])[index] != null) {
            replaceTile(map, index, 9, foreType);
            return true;
        }
        return false;
    }

    public static final boolean canExplode(Object[] map, int index) {
        // Foreground 44, 29, 48, 49 and 50 block a blast, and so does a cell with no tile at all.
        if (((Tile[]) map[1])[index] != null) {
            int type;
            if ((type = ((Tile[]) map[1])[index].type) == 44 || type == 29 || type == 48 || type == 50 || type == 49) {
                return false;
            }
        } else if (((Tile[]) map[0])[index] == null) {
            return false;
        }
        return true;
    }

    /**
     * Sets off dynamite or advances the blast in progress; dir is 0 up, 1 right, 2 down, 3 left.
     */
    public static final void explodeDynamite(Object[] map, int x, int y, int dir, int power, Object[] unusedA, Object[] unusedB) {
        // Power 0 with both heads idle ends the blast. When power is 1 or less a new blast starts;
        // otherwise each call lowers the power and moves the heads one cell.
        boolean started = false;
        if (power == 0 && ((int[]) map[5])[7] == -1 && ((int[]) map[5])[8] == -1) {
            ((int[]) map[5])[10] = 0;
            return;
        }
        if (((int[]) map[5])[10] <= 1) {
            ((int[]) map[5])[7] = x;
            ((int[]) map[5])[9] = y;
            ((int[]) map[5])[10] = power;
            ((int[]) map[5])[11] = dir;
            ((int[]) map[5])[8] = -1;
            int reach;
            // A leftward blast asks getDynamiteReach how to split: reach 0 turns it to the right,
            // and a partial reach starts a second head at x moving right, with the shared power
            // set to the reach.
            if (dir == 3 && (reach = getDynamiteReach(map, x, y, power)) != power) {
                if (reach == 0) {
                    ((int[]) map[5])[11] = 1;
                } else {
                    ((int[]) map[5])[8] = x;
                    ((int[]) map[5])[10] = reach;
                }
            }
            started = true;
            ((int[]) map[5])[12] = 0;
        } else {
            ((int[]) map[5])[10]--;
        }
        int dx = 0;
        int dy = 0;
        switch (((int[]) map[5])[11]) {
            case 0:
                dy = -1;
                break;
            case 1:
                dx = 1;
                break;
            case 2:
                dy = 1;
                break;
            case 3:
                dx = -1;
                break;
            default:
                break;
        }
        int foreType = -99;
        // A vertical blast crumbles its start cell and leaves foreground 4 in the cells it clears;
        // a horizontal one leaves the foreground unchanged.
        if (started && dy != 0) {
            foreType = 4;
            crumbleTile(map, x + y * ((int[]) map[5])[4]);
        }
        // Moves only while a head is live and the next row is inside the map. Head 7 moves by dx
        // and head 8 by -dx; a head is set to -1 when explodeTile stops it.
        if ((((int[]) map[5])[7] >= 0 || ((int[]) map[5])[8] >= 0) && ((int[]) map[5])[9] >= 0 && ((int[]) map[5])[9] + dy < ((int[]) map[5])[5]) {
            if (((int[]) map[5])[7] != -1) {
                ((int[]) map[5])[7] += dx;
                ((int[]) map[5])[9] += dy;
                if (!explodeTile(map, ((int[]) map[5])[7], ((int[]) map[5])[9], foreType, dy != 0, null)) {
                    ((int[]) map[5])[7] = -1;
                }
            }
            if (((int[]) map[5])[8] != -1) {
                ((int[]) map[5])[8] -= dx;
                if (!explodeTile(map, ((int[]) map[5])[8], ((int[]) map[5])[9], foreType, dy != 0, null)) {
                    ((int[]) map[5])[8] = -1;
                }
            }
        }
        refreshTiles(map);
    }

    /**
     * Returns 0 (all power to the right), power (all to the left), or half. Blocking types decide
     * first, then solid cells; power 6 with both sides equal gives 3.
     */
    public static final int getDynamiteReach(Object[] map, int x, int y, int power) {
        int leftType = x > 0 ? getTileAt(map, x - 1, y) : -1;
        int rightType = x < ((int[]) map[5])[4] - 1 ? getTileAt(map, x + 1, y) : -1;
        boolean leftBlocked = leftType == 44 || leftType == 50 || leftType == 48 || leftType == 49;
        boolean rightBlocked = rightType == 44 || rightType == 50 || rightType == 48 || rightType == 49;
        boolean leftSolid = x > 0 && isSolidAt(map, x - 1, y);
        boolean rightSolid = x < ((int[]) map[5])[4] - 1 && isSolidAt(map, x + 1, y);
        if (leftBlocked && !rightBlocked) {
            return 0;
        }
        if (!leftBlocked && rightBlocked) {
            return power;
        }
        if (leftSolid && !rightSolid) {
            return power;
        }
        if (rightSolid && !leftSolid) {
            return 0;
        }
        return power / 2;
    }

    /**
     * Cell types 19 to 23 become 23, and the neighbouring cells on the left and right are fixed up.
     */
    private static boolean crumbleTile(Object[] map, int index) {
        int type;
        // The cell becomes 23. A left neighbour of 21 or 14 becomes 20, and 19 becomes 22; a right
        // neighbour of 21 or 13 becomes 19, and 20 becomes 22. Returns whether the cell could
        // crumble.
        if ((type = getTileIdAt(map, index)) == 19 || type == 20 || type == 21 || type == 23 || type == 22) {
            int column = index % ((int[]) map[5])[4];
            replaceTile(map, index, 23, -99);
            if (column > 0) {
                int left;
                if ((left = getTileIdAt(map, index - 1)) == 21 || left == 14) {
                    replaceTile(map, index - 1, 20, -99);
                } else if (left == 19) {
                    replaceTile(map, index - 1, 22, -99);
                }
            }
            if (column < ((int[]) map[5])[4] - 1) {
                int right;
                if ((right = getTileIdAt(map, index + 1)) == 21 || right == 13) {
                    replaceTile(map, index + 1, 19, -99);
                } else if (right == 20) {
                    replaceTile(map, index + 1, 22, -99);
                }
            }
            return true;
        }
        return false;
    }

    private static int getTileAt(Object[] map, int x, int y) {
        // Row-major: cell (x, y) is y * width + x.
        return getTileIdAt(map, y * ((int[]) map[5])[4] + x);
    }

    /**
     * Cell type, foreground first; -1 for an empty cell.
     */
    public static final int getTileIdAt(Object[] map, int index) {
        // The foreground type is returned when present, so a cell reads as its foreground.
        if (((Tile[]) map[1])[index] != null) {
            return ((Tile[]) map[1])[index].type;
        }
        if (((Tile[]) map[0])[index] != null) {
            return ((Tile[]) map[0])[index].type;
        }
        return -1;
    }

    /**
     * Diggable types are 10 to 16 and 19 to 22.
     */
    private static boolean isDiggable(Object[] map, int index) {
        int type;
        return (type = getTileIdAt(map, index)) == 19 || type == 20 || type == 21 || type == 13 || type == 14
                || type == 15 || type == 16 || type == 12 || type == 11 || type == 22 || type == 10;
    }

    /**
     * Open cells are types 0 to 9 and 26 to 28; indexes outside the map are not open.
     */
    private static boolean isOpenTile(Object[] map, int index) {
        int x = index % ((int[]) map[5])[4];
        int y = index / ((int[]) map[5])[4];
        if (x >= 0 && x < ((int[]) map[5])[4] && y >= 0 && y < ((int[]) map[5])[5]) {
            int type;
            if ((type = getTileAt(map, x, y)) >= 0 && type <= 9) {
                return true;
            }
            return type == 26 || type == 27 || type == 28;
        }
        return false;
    }

    /**
     * Chooses the tunnel tiles again from the neighbouring cells.
     */
    private static void refreshTiles(Object[] map) {
        // Skips the top row and the side columns. An open cell gets background 8 with foreground 4
        // when the cell above is open or of type 23. An open cell with only the cell below open
        // gets background 1 with no foreground; others are left as they are.
        int width = ((int[]) map[5])[4];
        for (int row = 1; row < ((int[]) map[5])[5]; row++) {
            int index = row * width + 1;
            for (int col = 1; col < width - 1; col++) {
                if (isOpenTile(map, index)) {
                    boolean left = isOpenTile(map, index - 1);
                    boolean right = isOpenTile(map, index + 1);
                    boolean above = isOpenTile(map, index - width);
                    boolean below = isOpenTile(map, index + width);
                    if (above) {
                        if (below) {
                            if (!left && !right) {
                                int upIndex = index - width;
                                boolean shaft;
                                if (upIndex >= 0 && upIndex < ((int[]) map[5])[5] * ((int[]) map[5])[4]) {
                                    int upType;
                                    shaft = (upType = getTileIdAt(map, upIndex)) == 4 || upType == 5 || upType == 6;
                                } else {
                                    shaft = false;
                                }
                                if (shaft && getTileIdAt(map, index - width) != 6) {
                                    replaceTile(map, index, 8, 4, true);
                                } else {
                                    replaceTile(map, index, 8, 4, true);
                                }
                            } else {
                                replaceTile(map, index, 8, 4, true);
                            }
                        } else {
                            replaceTile(map, index, 8, 4, true);
                        }
                    } else if (getTileIdAt(map, index - width) == 23) {
                        replaceTile(map, index, 8, 4, true);
                    } else if (below) {
                        replaceTile(map, index, 1, -98, true);
                    }
                }
                index++;
            }
        }
    }

    /**
     * Picks the gold tile type for an amount of gold; 0 means clear.
     */
    private static int getGoldTileType(int gold) {
        // The first threshold in GameTables.VEIN_GOLD_AMOUNTS that is not below the amount gives
        // type 31 plus its index; an amount above them all gives the last type.
        if (gold == 0) {
            return -98;
        }
        for (int i = 0; i < GameTables.VEIN_GOLD_AMOUNTS.length; i++) {
            if (gold <= GameTables.VEIN_GOLD_AMOUNTS[i]) {
                return i + 31;
            }
        }
        return 31 + GameTables.VEIN_GOLD_AMOUNTS.length - 1;
    }

    public static final int getMaxDepth(Object[] map) {
        return ((int[]) map[5])[6];
    }

    /**
     * Depth counts row 4, the first underground row, as 1: row 10 gives 7. The stored value only
     * grows.
     */
    public static final void updateMaxDepth(Object[] map, int row) {
        row -= 4;
        row++;
        if (row > ((int[]) map[5])[6]) {
            ((int[]) map[5])[6] = row;
        }
    }

    /**
     * The pending event is returned once and reset to -1.
     */
    public static final int consumeMapEvent(Object[] map) {
        int event = ((int[]) map[5])[13];
        ((int[]) map[5])[13] = -1;
        return event;
    }

    public static void setValue(int[] values, int value) {
        values[0] = value;
    }
}
