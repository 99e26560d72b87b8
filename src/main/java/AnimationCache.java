/*
 * Loads Animation objects for ids taken from one of three fixed id lists. It keeps them in a
 * shared static table keyed by id, so each id is built at most once. Callers pass a list index to
 * blockCount to learn how many 300-entry blocks the list spans. They then call loadBlock for each
 * block and fetch the results with getAnimation. An id that was never loaded yields null.
 */
import java.util.Hashtable;

/**
 * Animation loader and cache.
 * Loads animation sprites in blocks of 300 entries from a selected id list.
 */
public final class AnimationCache {
    /**
     * This table is shared by every list and is never cleared here; keys are Integer ids and
     * values are Animation objects. Some ids repeat (131129 is in lists 1 and 2, and 131174
     * appears twice in list 2), so keying by id keeps one instance per id.
     */
    private static Hashtable animationCache = new Hashtable();

    // Animation ids per list; -1 marks an empty slot
    private static final int[][] animationFrameMap = {
        {
            65579, 65580, 65581, 65582, 65583, 65584, 65585, 65586, 65587, 65588,
            65589, 65590, 65591, 65592, 65593, 65594, 65595, 65596, 65597, 65598,
            65603, 65604, 65602, 65601, 65599, 65605, 65600, 65606, 65607, 65608,
            131235, 65609
        },
        {
            65622, 65623, 65624, 65625, 65626, 65627, 65628, 65629, 65630, 65631,
            65632, 65633, 65634, 65635, 65636, 65637, 131129, 65638, 65639, 65640,
            65641, 65642, 65643, 65644, 65645, 65646, 65647, 65648, 65649, 65650,
            65651, 65652, 131072, 131073, -1, 131074, 131075, 131076, 131077, 131078,
            131079, -1, 131080, 131081, 131082, 131083, 131084, 65557
        },
        {
            131085, 131086, 131087, 131088, 131089, 131090, 131091, 131092, 131093, 131094,
            131095, 131096, 131097, 131098, 131099, 131100, -1, -1, 131101, 131102,
            131228, 131227, 131103, 131104, 131105, 131106, 131107, 131108, 131109, 131110,
            131111, 131112, 131113, 131114, 131115, 131116, 131117, 131118, 131119, 131120,
            131121, 131122, 131123, 131124, 131125, 131126, 131174, 131127, 131128, 131129,
            131130, 131131, 131132, 131133, 131134, 131135, 131136, 131137, 131138, 131139,
            131140, 131141, 131142, 131143, 131144, 131145, 131146, 131147, 131148, 131149,
            131150, 131151, 131152, 131153, 131154, 131155, 131156, 131157, 131158, 131159,
            131160, 131161, 131162, 131163, 131164, 131165, 131166, 131167, 131168, 131169,
            131170, 131171, 131172, 131173, 131174, 131175, 131176, 131177, 131178, 131179,
            131181, 131180, 131182, 131183, 131184, 131185, 131186, 131187, 131188, 131189,
            131190, 131191, 131192, 131193, 131194, 131195, 131196, 131197, 131198, 131199,
            65558, 65559, 65560, 65561, 65562, 65563, 65564, 65565, 65566, 65567,
            65568, 65569, 65570, 65571, 65572, 65573, 65574, 65575, 65576, 65577, 65578
        }
    };

    /**
     * Integer division rounds down, so each list here, with 32, 48 or 141 entries, gives 1 block.
     * A list of exactly 300 entries would give 2, and loadBlock on that second block does nothing
     * because start equals end.
     */
    public static int blockCount(int level) {
        return 1 + animationFrameMap[level].length / 300;
    }

    /**
     * Load a block of animation data for a given list and block index.
     */
    public static void loadBlock(int level, int block, int unused) {
        // For example, block 1 of a 700-entry list covers indices 300 to 599, and block 2 is
        // clipped by end to 600 to 699. A block past the end gives start >= end, so the loop never
        // runs.
        int start = block * 300;
        int end = Math.min((block + 1) * 300, animationFrameMap[level].length);

        for (int i = start; i < end; i++) {
            if (i < animationFrameMap[level].length) {
                int mapIdx = animationFrameMap[level][i];
                // The -1 slots keep later ids at their positions and are skipped rather than
                // loaded.
                if (mapIdx != -1) {
                    Integer key = new Integer(mapIdx);
                    Animation sprite = (Animation) animationCache.get(key);
                    // Looking up before constructing means repeated ids and repeated calls for the
                    // same block cost nothing after the first load.
                    if (sprite == null) {
                        sprite = new Animation(Animation.newFrameData(mapIdx), true);
                        animationCache.put(key, sprite);
                    }
                }
            }
        }
    }

    /**
     * Get an animation sprite by its id.
     * Returns null for -1 or when it has not been loaded.
     */
    public static Animation getAnimation(int mapIdx) {
        // -1 is the same empty-slot marker used in the id lists, so a value read straight from a
        // list can be passed in.
        if (mapIdx == -1) {
            return null;
        }
        // This only returns what loadBlock stored and never loads on demand.
        Animation sprite = (Animation) animationCache.get(new Integer(mapIdx));
        if (sprite == null) {
            new StringBuffer().append("Warning: Animation ").append(mapIdx).append(" has not been loaded").toString();
        }
        return sprite;
    }
}
