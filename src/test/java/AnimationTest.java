/*
 * Checks Animation on a three-frame sequence. One test advances looping and one-shot copies in 100
 * ms steps and compares frames and finish flags. The other caches an image, draws into a white 20
 * by 20 image and checks exactly which pixels changed.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The sprite class: a sequence plays over time, loops or stops, and draws at its pivot. */
public class AnimationTest {

    /** Three frames of 100, 200 and 300 ms, pivot (3, 4); frame 0 shows image slot at (0, 0) and marker 0. */
    static Object[] sequence(int slot) {
        Object[] noParts = {new int[0][], null, new int[0][]};
        return new Object[] {new byte[3], new int[] {100, 200, 300}, new int[] {0, 100, 300},
            new int[] {-8355712, -8355712, -8355712}, new int[] {3, 4, 10, 10, 100, 0, 0, 10, 10}, null,
            new boolean[] {true},
            new Object[][] {{new int[][] {{1, 0, 0, slot, 0}}, null, new int[][] {{0, 0, 1, 2, 3, 4}}}, noParts, noParts}};
    }

    @Test
    public void playsLoopsOrStopsOverTime() {
        Animation loop = new Animation(sequence(0), true);
        Animation once = new Animation(sequence(0), false);
        // 600 is the sum of the three frame lengths.
        assertEquals(600, loop.getDuration());
        assertEquals(3, loop.getRect(0, 4));
        // Frames start at 0, 100 and 300 ms: 100 and 200 fall in frame 1, 300 to 500 in frame 2,
        // 600 wraps to frame 0 and 700 is frame 1 again.
        int[] frames = {1, 1, 2, 2, 2, 0, 1};
        for (int i = 0; i < frames.length; i++) {
            loop.advance(100);
            once.advance(100);
            assertEquals(frames[i], loop.getFrame());
            // The one-shot copy matches until 600 ms, then holds the last frame and reports
            // finished.
            assertEquals(i < 5 ? frames[i] : 2, once.getFrame());
            assertEquals(i >= 5, once.isFinished());
        }
        assertFalse(loop.isFinished());
        assertEquals(0, loop.getRect(1, 4));
        assertEquals(600, once.restart());
        assertEquals(0, once.getFrame());
    }

    @Test
    public void drawsTheFrameAtTimeWithItsPivotAtThePoint() throws Exception {
        Emulator.boot();
        int[] slot = new int[2];
        Animation.cacheImage(0x7f000001, 254, 1, 1, false, slot);
        // Handles every queued event before the sprite is built from slot[0].
        while (Animation.getEventCount() > 0) {
            Animation.processEvent();
        }
        Animation sprite = new Animation(sequence(slot[0]), true);
        sprite.advance(150);
        Image image = Image.createImage(20, 20);
        Graphics g = image.getGraphics();
        // Only frame 0 has parts, so the draw at 350 ms (frame 2) paints nothing.
        sprite.drawAtTime(g, 10, 10, 350);
        sprite.drawAtTime(g, 10, 10, 50);
        int[] rgb = new int[20 * 20];
        image.getRGB(rgb, 0, 20, 0, 0, 20, 20);
        // A new mutable image is white; pivot (3, 4) at point (10, 10) puts the part's top-left at
        // (7, 6).
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                boolean inside = x >= 7 && x < 9 && y >= 6 && y < 8;
                assertEquals(x + "," + y, inside ? 0xFF0000 : 0xFFFFFF, rgb[y * 20 + x] & 0xFFFFFF);
            }
        }
        // Drawing at a given time leaves the frame reached by advance(150) unchanged.
        assertEquals(1, sprite.getFrame());
    }
}
