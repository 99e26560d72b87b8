/*
 * Keeps a per-tile fog grid over a TileMap, paints it, and tracks two extra layers: glitter
 * sprites hidden under fog and short edge animations where fog has just lifted. load fills the
 * grid, forces fog into listed rectangles and places glitters. It then reveals, through expandFog,
 * every passable tile from row 4 down that is not in forced fog, and leaves the top four rows
 * revealed with a border row under them. markVisited, markCovered, hideAll and spreadFog change
 * tiles later, and addEdge queues tiles that lose their fog so they play an edge animation.
 * advanceGlitter ages glitter phases and edges by dt, while drawFogTile, drawGlitter and drawEdges
 * all read the same grid to paint.
 */
import javax.microedition.lcdui.Graphics;

public final class FogOfWarLayer {

    // per-tile state: >= 127 covered, 128 forced fog, -1 revealed, -2 border
    private int[] fog;
    private TileMap map;
    /**
     * Nine fog pieces: 0 is the full fog tile and 1–8 are the border pieces chosen in drawFogTile;
     * the period of piece 0 also sets how long an edge animation lives.
     */
    private AnimatedSprite[] edgeSprites;
    private static final int[] edgeSpriteIds = {
        131289, 131290, 131291, 131292, 131293, 131294, 131295, 131296, 131297
    };
    /**
     * Count of live glitters in the three parallel arrays below, which have 40 slots.
     */
    private int glitterCount;
    private int[] glitterType;
    /**
     * Holds each glitter's tile index, not a column. -1 marks a glitter whose tile has been
     * uncovered, so findGlitter no longer matches it.
     */
    private int[] glitterX;
    private int[] glitterPhase;
    private AnimatedSprite[] glitterSprites;
    private static final int[] glitterSpriteIds = {
        131287, 131288
    };
    /**
     * Count of queued edge animations in the three parallel 50-slot arrays below; edgeSource is
     * each edge's age in ms.
     */
    private int edgeCount;
    private int[] edgeSource;
    private int[] edgeCell;
    private int[] edgeLevel;

    public FogOfWarLayer() {
        edgeSprites = new AnimatedSprite[edgeSpriteIds.length];
        for (int i = edgeSpriteIds.length - 1; i >= 0; i--) {
            edgeSprites[i] = SpriteLoader.load(edgeSpriteIds[i]);
            edgeSprites[i].setPlayback(0, 1, false);
        }
        glitterType = new int[40];
        glitterX = new int[40];
        glitterPhase = new int[40];
        glitterSprites = new AnimatedSprite[glitterSpriteIds.length];
        for (int i = glitterSpriteIds.length - 1; i >= 0; i--) {
            glitterSprites[i] = SpriteLoader.load(glitterSpriteIds[i]);
            glitterSprites[i].setPlayback(0, -1, false);
        }
        edgeCount = 0;
        edgeCell = new int[50];
        edgeLevel = new int[50];
        edgeSource = new int[50];
    }

    public final void load(TileMap tilemap, GlitterSpawn[] entries, int startIndex, int offset) {
        map = tilemap;

        fog = new int[map.getWidth() * map.getHeight()];
        glitterCount = 0;
        for (int i = fog.length - 1; i >= 0; i--) {
            fog[i] = 127;
        }
        glitterCount = 0;
        if (entries != null) {
            glitterCount = entries.length;
        }
        // Kinds 1 and 2 place a glitter of sprite 0 or 1 at tile d[0] + offset + d[1] * width,
        // with a random starting phase so each glitter starts at its own point in the animation;
        // on a 10-wide map, d = {2, 5} with offset 0 gives tile 52. Kind 0 fills a rectangle d[2]
        // columns by d[3] rows with forced fog, starting at column d[0] + offset and row d[1].
        for (int i = 0; i < glitterCount; i++) {
            GlitterSpawn entry = entries[i];

            if (entry.kind == 1) {
                byte[] d = ((SpawnData) entries[i].data).data;
                glitterType[i] = 0;
                glitterX[i] = d[0] + offset + d[1] * map.getWidth();
                glitterPhase[i] = RandomSource.next() % glitterSprites[glitterType[i]].getPeriod();
            } else if (entries[i].kind == 2) {
                byte[] d = ((GlitterData) entries[i].data).data;
                glitterType[i] = 1;
                glitterX[i] = d[0] + offset + d[1] * map.getWidth();
                glitterPhase[i] = RandomSource.next() % glitterSprites[glitterType[i]].getPeriod();
            } else if (entries[i].kind == 0) {
                byte[] d = ((FogSpawn) entries[i].data).data;
                for (int y = d[1]; y < d[1] + d[3]; y++) {
                    for (int x = d[0] + offset; x < d[0] + offset + d[2]; x++) {
                        fog[x + y * map.getWidth()] = 128;
                    }
                }
            }
        }
        expandFog(startIndex);
        // Runs after expandFog and overwrites what it wrote there: the top four rows become
        // revealed and the fifth becomes a border row, which on a 10-wide map is tiles 0–39 and
        // 40–49. Edges queued during loading are then dropped, so no lift animation plays at the
        // start.
        int entryCount = 4 * map.getWidth();
        for (int i = 0; i < entryCount; i++) {
            fog[i] = -1;
        }
        for (int i = entryCount; i < entryCount + map.getWidth(); i++) {
            fog[i] = -2;
        }
        edgeCount = 0;
    }

    /**
     * Starts by clearing the start tile's forced-fog neighbours through spreadFog, then scans rows
     * 4 onward in index order. Each passable tile below 128 is revealed, and any of its eight
     * neighbours that is neither revealed nor in forced fog becomes a border; a tile that is
     * already revealed is never turned back. A neighbour marked as border ahead of the scan is
     * still revealed later if it is passable. Any glitter on a tile that ends below 127 is
     * detached.
     */
    public final void expandFog(int startIndex) {
        int mapW = map.getWidth(), mapH = map.getHeight();
        int i = mapW << 2;

        spreadFog(startIndex);
        for (int y = 4; y < mapH; y++) {
            for (int x = 0; x < mapW; x++) {
                if (fog[i] < 128 && isPassable(i)) {
                    addEdge(i);
                    fog[i] = -1;

                    if (y > 0) {
                        int i2 = i - mapW;
                        if (x > 0 && fog[i2 - 1] != -1 && fog[i2 - 1] < 128) {
                            addEdge(i2 - 1);
                            fog[i2 - 1] = -2;
                        }
                        if (fog[i2] != -1 && fog[i2] < 128) {
                            addEdge(i2);
                            fog[i2] = -2;
                        }
                        if (x < mapW - 1 && fog[i2 + 1] != -1 && fog[i2 + 1] < 128) {
                            addEdge(i2 + 1);
                            fog[i2 + 1] = -2;
                        }
                    }
                    if (x > 0 && fog[i - 1] != -1 && fog[i - 1] < 128) {
                        addEdge(i - 1);
                        fog[i - 1] = -2;
                    }
                    if (x < mapW - 1 && fog[i + 1] != -1 && fog[i + 1] < 128) {
                        addEdge(i + 1);
                        fog[i + 1] = -2;
                    }
                    if (y < mapH - 1) {
                        if (x > 0 && fog[i + mapW - 1] != -1 && fog[i + mapW - 1] < 128) {
                            addEdge(i + mapW - 1);
                            fog[i + mapW - 1] = -2;
                        }
                        if (fog[i + mapW] != -1 && fog[i + mapW] < 128) {
                            addEdge(i + mapW);
                            fog[i + mapW] = -2;
                        }
                        if (x < mapW - 1 && fog[i + mapW + 1] != -1 && fog[i + mapW + 1] < 128) {
                            addEdge(i + mapW + 1);
                            fog[i + mapW + 1] = -2;
                        }
                    }
                }
                if (fog[i] < 127) {

                    int glitterIdx = findGlitter(i);
                    if (glitterIdx != -1) {
                        glitterX[glitterIdx] = -1;
                    }
                }
                i++;
            }
        }
    }

    public final boolean isPassable(int tile) {
        // Cell values up to 29 count as passable.
        if (map.getCell(tile) <= 29) {
            return true;
        }
        return false;
    }

    public final void markCovered(int tile) {
        // Indices past the end of the grid are ignored.
        if (tile < fog.length) {
            fog[tile] = 128;
        }
    }

    /**
     * Reveals the tile, then turns it into a border if any in-map four-way neighbour is not
     * revealed; a covered tile to its left, for example, leaves it at -2.
     */
    public final void markVisited(int tile) {
        fog[tile] = -1;
        int mapW = map.getWidth(), mapH = map.getHeight();
        int x = tile % mapW;
        int y = tile / mapW;
        if (y > 0 && fog[tile - mapW] != -1) {
            fog[tile] = -2;
        }
        if (y < mapH - 1 && fog[tile + mapW] != -1) {
            fog[tile] = -2;
        }
        if (x > 0 && fog[tile - 1] != -1) {
            fog[tile] = -2;
        }
        if (x < mapW - 1 && fog[tile + 1] != -1) {
            fog[tile] = -2;
        }
    }

    /**
     * Covered tiles get the full fog piece and revealed tiles get nothing. A border tile stacks
     * one side piece for each covered four-way neighbour: left 4, right 8, above 6, below 2. It
     * adds a corner piece (1 below-right, 3 below-left, 7 above-right, 5 above-left) where both
     * adjacent neighbours are borders and the diagonal tile between them is covered.
     */
    public final void drawFogTile(Graphics g, int tile, int screenX, int screenY) {
        int mapW = map.getWidth(), mapH = map.getHeight();
        if (fog[tile] >= 127) {
            edgeSprites[0].draw(g, screenX, screenY);
        } else if (fog[tile] == -2) {

            if (fog[tile - 1] >= 127) {
                edgeSprites[4].draw(g, screenX, screenY);
            }
            if (fog[tile + 1] >= 127) {
                edgeSprites[8].draw(g, screenX, screenY);
            }
            if (fog[tile - mapW] >= 127) {
                edgeSprites[6].draw(g, screenX, screenY);
            }
            // Reads of the row below are guarded by the map size, since tiles on the last row have
            // no neighbour below.
            if (tile + mapW < mapW * mapH && fog[tile + mapW] >= 127) {
                edgeSprites[2].draw(g, screenX, screenY);
            }
            if (tile + mapW < mapW * mapH && fog[tile + 1] == -2 && fog[tile + mapW] == -2 && fog[tile + 1 + mapW] >= 127) {
                edgeSprites[1].draw(g, screenX, screenY);
            }
            if (tile + mapW < mapW * mapH && fog[tile - 1] == -2 && fog[tile + mapW] == -2 && fog[tile - 1 + mapW] >= 127) {
                edgeSprites[3].draw(g, screenX, screenY);
            }
            if (fog[tile + 1] == -2 && fog[tile - mapW] == -2 && fog[tile + 1 - mapW] >= 127) {
                edgeSprites[7].draw(g, screenX, screenY);
            }
            if (fog[tile - 1] == -2 && fog[tile - mapW] == -2 && fog[tile - 1 - mapW] >= 127) {
                edgeSprites[5].draw(g, screenX, screenY);
            }
        }
    }

    public final void drawGlitter(Graphics g) {
        int camX = map.getOffsetX(), camY = map.getOffsetY();
        // The visible window is seven columns by nine rows from the first shown cell, clipped to
        // the map, with 40-pixel tiles. With firstColumn 3 on an 8-wide map, visMaxX is min(8, 10)
        // = 8, which gives columns 3–7.
        int visMaxX = Math.min(map.getWidth(), map.getFirstColumn() + 6 + 1);
        int visMaxY = Math.min(map.getHeight(), map.getFirstRow() + 8 + 1);

        for (int y = map.getFirstRow(); y < visMaxY; y++) {
            int i = y * map.getWidth() + map.getFirstColumn();
            for (int x = map.getFirstColumn(); x < visMaxX; x++) {
                // Glitters show only on tiles that are still covered.
                if (fog[i] >= 127) {
                    int glitterIdx = findGlitter(i);
                    if (glitterIdx != -1) {
                        glitterSprites[glitterType[glitterIdx]].drawAtTime(g,
                                x * 40 - camX, y * 40 - camY, glitterPhase[glitterIdx]);
                    }
                }
                i++;
            }
        }
    }

    public final int advanceGlitter(int dt) {
        for (int i = glitterCount - 1; i >= 0; i--) {
            // Each glitter phase wraps within its own sprite's period.
            glitterPhase[i] = (glitterPhase[i] + dt) % glitterSprites[glitterType[i]].getPeriod();
        }
        // An edge older than the full fog sprite's period is removed by shifting every later slot
        // down by one. idx steps back so the entry just moved into this slot is checked in the
        // same pass. The method always returns -1.
        for (int idx = 0; idx < edgeCount; idx++) {
            edgeSource[idx] += dt;
            if (edgeSource[idx] >= edgeSprites[0].getPeriod()) {
                for (int i = idx; i < 49; i++) {
                    edgeLevel[i] = edgeLevel[i + 1];
                    edgeCell[i] = edgeCell[i + 1];
                    edgeSource[i] = edgeSource[i + 1];
                }
                edgeCount--;
                idx--;
            }
        }
        return -1;
    }

    public final boolean isVisited(int tile) {
        // Border tiles count as visited, as well as revealed ones.
        if (fog[tile] <= -1) {
            return true;
        }
        return false;
    }

    public final boolean isHidden(int tile) {
        if (fog[tile] >= 127) {
            return true;
        }
        return false;
    }

    /**
     * Every tile from row 4 down becomes forced fog, then the given tile and its forced-fog
     * neighbours are opened again; the top four rows keep their state.
     */
    public final void hideAll(int index) {
        int mapW = map.getWidth();
        for (int i = fog.length - 1; i >= mapW << 2; i--) {
            fog[i] = 128;
        }
        spreadFog(index);
    }

    /**
     * Does nothing for a negative tile. Otherwise it reveals the tile and turns each of its eight
     * neighbours that is in forced fog (128, not plain 127) into a border, queuing an edge and
     * setting TileMap.dirty for each one.
     */
    private void spreadFog(int tile) {
        if (tile < 0) {
            return;
        }
        int mapW = map.getWidth();
        fog[tile] = -1;
        if (fog[tile - 1] >= 128) {
            TileMap.dirty = true;
            addEdge(tile - 1);
            fog[tile - 1] = -2;
        }
        if (fog[tile + 1] >= 128) {
            TileMap.dirty = true;
            addEdge(tile + 1);
            fog[tile + 1] = -2;
        }
        if (fog[tile - mapW - 1] >= 128) {
            TileMap.dirty = true;
            addEdge(tile - mapW - 1);
            fog[tile - mapW - 1] = -2;
        }
        if (fog[tile - mapW] >= 128) {
            TileMap.dirty = true;
            addEdge(tile - mapW);
            fog[tile - mapW] = -2;
        }
        if (fog[tile - mapW + 1] >= 128) {
            TileMap.dirty = true;
            addEdge(tile - mapW + 1);
            fog[tile - mapW + 1] = -2;
        }
        if (fog[tile + mapW - 1] >= 128) {
            TileMap.dirty = true;
            addEdge(tile + mapW - 1);
            fog[tile + mapW - 1] = -2;
        }
        if (fog[tile + mapW] >= 128) {
            TileMap.dirty = true;
            addEdge(tile + mapW);
            fog[tile + mapW] = -2;
        }
        if (fog[tile + mapW + 1] >= 128) {
            TileMap.dirty = true;
            addEdge(tile + mapW + 1);
            fog[tile + mapW + 1] = -2;
        }
    }

    /**
     * Later slots shift down by one, so every glitter index after the removed one changes.
     */
    public final void removeGlitter(int tile) {
        int idx;
        if ((idx = findGlitter(tile)) == -1) {
            return;
        }
        for (; idx < 39; idx++) {
            glitterType[idx] = glitterType[idx + 1];
            glitterX[idx] = glitterX[idx + 1];
            glitterPhase[idx] = glitterPhase[idx + 1];
        }
        glitterCount--;
    }

    private int findGlitter(int tile) {
        // Searching from the end returns the highest index when two glitters share a tile.
        for (int i = glitterCount - 1; i >= 0; i--) {
            if (glitterX[i] == tile) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The level is read before the caller overwrites the tile. Borders and revealed tiles are
     * skipped, and once 50 edges exist new ones are dropped. With the values this class writes,
     * every recorded level becomes 0, which is a valid edgeSprites index.
     */
    private void addEdge(int tile) {
        int level;
        if ((level = fog[tile]) == -2) {
            return;
        }
        if (level >= 128) {
            level = 127;
        }
        if (level >= 0 && edgeCount < 50) {
            edgeCell[edgeCount] = tile;
            if (level == 127) {
                edgeLevel[edgeCount] = 0;
            } else {
                edgeLevel[edgeCount] = level;
            }
            edgeSource[edgeCount] = 0;
            edgeCount++;
        }
    }

    public final void drawEdges(Graphics g) {
        int camX = map.getOffsetX(), camY = map.getOffsetY();
        int mapW = map.getWidth();
        for (int i = 0; i < edgeCount; i++) {
            int x = edgeCell[i] % mapW;
            int y = edgeCell[i] / mapW;
            // Each edge plays its sprite at its own age. The shared sprite is then put back on
            // frame 0, so the plain draws in drawFogTile see that frame.
            edgeSprites[edgeLevel[i]].drawAtTime(g, x * 40 - camX, y * 40 - camY, edgeSource[i]);
            edgeSprites[edgeLevel[i]].setFrame(0);
        }
    }
}
