/*
 * Keeps one fog value per map cell over a TileMap and animates the places where fog lifts. load
 * builds the grid from source actors and covered rectangles, calls spreadFog to open every
 * revealable cell not held at 128, then forces the top four rows open and the fifth to border.
 * load must run before any other method, since they all read cells and mapView. Marking a cell as
 * border queues a short edge animation, which tickSources ages out and drawQueued plays. Fogged
 * cells that hold a source show a cycling glitter drawn by drawFog, and drawEdge picks the edge
 * pieces for a single cell.
 */
import javax.microedition.lcdui.Graphics;

public final class FogMap {
    private static final int[] glitterSpriteIds = {131184, 131185};
    private static final int[] edgeSpriteIds =
            {131186, 131187, 131188, 131189, 131190, 131191, 131192, 131193, 131194};
    private static final int REVEAL_TILE_MAX = 29;
    private static final int QUEUE_CAPACITY = 50;
    // per cell: >= 127 fogged, -1 open, -2 border
    private int[] cells;
    private TileMap mapView;
    /**
     * queueCells, queueSprites and queueTimers are parallel arrays; slots 0 to queueSize-1 hold
     * the cell index, edge sprite index and elapsed time of one running edge animation.
     */
    private int[] queueCells;
    private int[] queueSprites;
    private int[] queueTimers;
    private int queueSize;
    private Animation[] glitterSprites;
    private Animation[] edgeSprites;
    /**
     * Parallel source tables with fixed room for 40 entries: sourceKinds picks the glitter sprite
     * (0 or 1), sourcePositions holds a cell index (-1 once spreadFog finds that cell open, so
     * findSource no longer matches it), and sourcePhases holds the time into the glitter cycle.
     */
    private int[] sourceKinds;
    private int[] sourcePositions;
    private int sourceCount;
    private int[] sourcePhases;

    /**
     * Loads the nine edge and two glitter animations and allocates the fixed-size source tables
     * (40) and queue tables (QUEUE_CAPACITY), which later loads reuse.
     */
    public FogMap() {
        edgeSprites = new Animation[edgeSpriteIds.length];
        for (int i = edgeSpriteIds.length - 1; i >= 0; --i) {
            edgeSprites[i] = AnimationCache.getAnimation(edgeSpriteIds[i]);
            edgeSprites[i].setSequence(0, 1, false);
        }
        this.sourceKinds = new int[40];
        this.sourcePositions = new int[40];
        this.sourcePhases = new int[40];
        glitterSprites = new Animation[glitterSpriteIds.length];
        for (int i = glitterSpriteIds.length - 1; i >= 0; --i) {
            glitterSprites[i] = AnimationCache.getAnimation(glitterSpriteIds[i]);
            glitterSprites[i].setSequence(0, -1, false);
        }
        this.queueSize = 0;
        this.queueCells = new int[QUEUE_CAPACITY];
        this.queueSprites = new int[QUEUE_CAPACITY];
        this.queueTimers = new int[QUEUE_CAPACITY];
    }

    /**
     * Rebuilds all fog state for a new map. Every cell starts at 127. Type 1 and type 2 actors
     * become glitter sources of kind 0 and 1 at column data[0]+columnOffset, row data[1]. Type 0
     * actors fill the rectangle data[0..3] (column, row, width, height) with 128. Example: width
     * 10, offset 0 and data {2,5,3,2} set cells 52-54 and 62-64 to 128. A null sources array gives
     * no sources.
     */
    public final void load(TileMap mapView, Actor[] sources,
                           int startIndex, int columnOffset) {
        this.mapView = mapView;

        cells = new int[mapView.getMapWidth() * mapView.getMapHeight()];
        sourceCount = 0;
        for (int i = cells.length - 1; i >= 0; --i) {
            cells[i] = 127;
        }
        sourceCount = 0;
        if (sources != null) {
            sourceCount = sources.length;
        }
        for (int i = 0; i < sourceCount; ++i) {
            byte[] data;
            Actor src = sources[i];
            data = null;
            if (src.type == 1) {
                data = ((VentData) sources[i].payload).data;
                sourceKinds[i] = 0;

                // Row-major cell index: a source at column 3, row 6 on a 10-wide map with offset 0
                // sits at 3 + 6*10 = 63.
                sourcePositions[i] = data[0] + columnOffset + data[1] * mapView.getMapWidth();
                sourcePhases[i] = MathUtil.nextRandom() % glitterSprites[sourceKinds[i]].getDuration();
            } else if (sources[i].type == 2) {
                data = ((BurstData) sources[i].payload).data;

                sourceKinds[i] = 1;
                sourcePositions[i] = data[0] + columnOffset + data[1] * mapView.getMapWidth();
                sourcePhases[i] = MathUtil.nextRandom() % glitterSprites[sourceKinds[i]].getDuration();
            } else if (sources[i].type == 0) {
                data = ((FogRectData) sources[i].payload).data;

                for (int y = data[1]; y < data[1] + data[3]; ++y) {
                    for (int x = data[0] + columnOffset; x < data[0] + columnOffset + data[2]; ++x) {
                        cells[x + y * mapView.getMapWidth()] = 128;
                    }
                }
            }
        }
        // spreadFog runs before the top rows are overwritten, so its result there is replaced:
        // rows 0-3 end open (-1) and row 4 ends as border (-2), whatever the scan found.
        spreadFog(startIndex);

        for (int i = 0; i < 4 * mapView.getMapWidth(); ++i) {
            cells[i] = -1;
        }

        for (int i = 4 * mapView.getMapWidth(); i < 4 * mapView.getMapWidth() + mapView.getMapWidth(); ++i) {
            cells[i] = -2;
        }
        // Drops every animation that spreadFog or revealCell queued during loading, so a new map
        // starts with no edge animations playing.
        queueSize = 0;
    }

    /**
     * Opens startIndex through revealCell, then makes one row-major pass from row 4 down. Any cell
     * below 128 (fog at 127, open or border) whose tile is revealable becomes open, and each of
     * its eight neighbours still at 127 or -2 is marked -2. Cells at 128 are never opened here.
     * Because the pass runs top to bottom, a border cell ahead of the scan is opened itself when
     * reached, if its tile is revealable.
     */
    public final void spreadFog(int startIndex) {
        int mapWidth = mapView.getMapWidth();
        int mapHeight = mapView.getMapHeight();
        // the first four rows are skipped
        int index = mapWidth << 2;

        revealCell(startIndex);
        for (int y = 4; y < mapHeight; ++y) {
            for (int x = 0; x < mapWidth; ++x) {
                // enqueue runs before the write so it still sees the old value; of the values that
                // reach here, only 127 actually gets queued.
                if (cells[index] < 128 && isRevealable(index)) {
                    enqueue(index);
                    cells[index] = -1;
                    if (y > 0) {
                        // Each neighbour test needs both != -1 and < 128: open cells keep -1 and
                        // 128 cells stay fogged, so only 127 and existing -2 cells are marked. The
                        // x checks stop the index from wrapping to the other edge of the map.
                        if (x > 0 && cells[index - mapWidth - 1] != -1 && cells[index - mapWidth - 1] < 128) {
                            enqueue(index - mapWidth - 1);
                            cells[index - mapWidth - 1] = -2;
                        }
                        if (cells[index - mapWidth] != -1 && cells[index - mapWidth] < 128) {
                            enqueue(index - mapWidth);
                            cells[index - mapWidth] = -2;
                        }
                        if (x < mapWidth - 1 && cells[index - mapWidth + 1] != -1 && cells[index - mapWidth + 1] < 128) {
                            enqueue(index - mapWidth + 1);
                            cells[index - mapWidth + 1] = -2;
                        }
                    }
                    if (x > 0 && cells[index - 1] != -1 && cells[index - 1] < 128) {
                        enqueue(index - 1);
                        cells[index - 1] = -2;
                    }
                    if (x < mapWidth - 1 && cells[index + 1] != -1 && cells[index + 1] < 128) {
                        enqueue(index + 1);
                        cells[index + 1] = -2;
                    }
                    // Skipped on the last row so the index stays inside the cells array.
                    if (y < mapHeight - 1) {
                        if (x > 0 && cells[index + mapWidth - 1] != -1 && cells[index + mapWidth - 1] < 128) {
                            enqueue(index + mapWidth - 1);
                            cells[index + mapWidth - 1] = -2;
                        }
                        if (cells[index + mapWidth] != -1 && cells[index + mapWidth] < 128) {
                            enqueue(index + mapWidth);
                            cells[index + mapWidth] = -2;
                        }
                        if (x < mapWidth - 1 && cells[index + mapWidth + 1] != -1 && cells[index + mapWidth + 1] < 128) {
                            enqueue(index + mapWidth + 1);
                            cells[index + mapWidth + 1] = -2;
                        }
                    }
                }
                int sourceIdx;
                // A source whose cell ended open or border is retired by setting its position to
                // -1, so findSource no longer matches that cell; its slot stays and sourceCount is
                // unchanged.
                if (cells[index] < 127 &&
                        (sourceIdx = findSource(index)) != -1) {
                    sourcePositions[sourceIdx] = -1;
                }
                ++index;
            }
        }
    }

    /**
     * Tile types 0 to REVEAL_TILE_MAX (29) can be opened by spreadFog's scan; cells with higher
     * types are at most made border.
     */
    public final boolean isRevealable(int index) {
        return mapView.getTileTypeAt(index) <= REVEAL_TILE_MAX;
    }

    /**
     * Sets a cell to hard fog (128). Only the upper bound is checked, so index must be
     * non-negative.
     */
    public final void markCovered(int index) {
        if (index < cells.length) {
            cells[index] = 128;
        }
    }

    /**
     * Opens a cell, then demotes it to border (-2) if any of its four edge neighbours inside the
     * map is not -1; diagonals are not checked. Example: a cell whose right neighbour is 128 ends
     * as -2, while a cell ringed by -1 cells stays -1.
     */
    public final void updateCell(int index) {
        cells[index] = -1;
        int mapWidth = mapView.getMapWidth();
        int mapHeight = mapView.getMapHeight();
        int x = index % mapWidth;
        int y;
        if ((y = index / mapWidth) > 0 && cells[index - mapWidth] != -1) {
            cells[index] = -2;
        }
        if (y < mapHeight - 1 && cells[index + mapWidth] != -1) {
            cells[index] = -2;
        }
        if (x > 0 && cells[index - 1] != -1) {
            cells[index] = -2;
        }
        if (x < mapWidth - 1 && cells[index + 1] != -1) {
            cells[index] = -2;
        }
    }

    /**
     * Draws glitter only for sources on fogged cells inside the visible window. The window is
     * seven columns from getFirstColumn and screen height / 56 + 1 rows from getFirstRow, both
     * clipped to the map; a 320-pixel screen gives 6 rows. Cells are 56 pixels square, so cell (x,
     * y) lands at x*56 - scrollX, y*56 - scrollY.
     */
    public final void drawFog(Graphics graphics) {
        int offsetX = mapView.getScrollX();
        int offsetY = mapView.getScrollY();
        int mapWidth = mapView.getMapWidth();
        int mapHeight = mapView.getMapHeight();
        int startX = mapView.getFirstColumn();
        int startY = mapView.getFirstRow();
        int endX = Math.min(mapWidth, startX + 6 + 1);
        int endY = Math.min(mapHeight, startY + Display2.getHeight() / 56 + 1);

        for (int y = startY; y < endY; ++y) {
            int index = y * mapWidth + startX;
            for (int x = startX; x < endX; ++x) {
                int sourceIdx;
                if (cells[index] >= 127 &&
                        (sourceIdx = findSource(index)) != -1) {
                    glitterSprites[sourceKinds[sourceIdx]].drawAtTime(graphics,
                            x * 56 - offsetX, y * 56 - offsetY,
                            sourcePhases[sourceIdx]);
                }
                ++index;
            }
        }
    }

    /**
     * Draws the fog overlay for one cell at the pixel position the caller gives. A fogged cell
     * gets the full piece edgeSprites[0]. A border cell gets one piece per fogged side (4 left, 8
     * right, 6 above, 2 below), plus a corner piece (1, 3, 7, 5 for below-right, below-left,
     * above-right, above-left) when both cells beside that corner are borders and the diagonal
     * cell is fogged. Open cells draw nothing.
     */
    public final void drawEdge(Graphics graphics, int index, int x, int y) {
        int mapWidth = mapView.getMapWidth();
        int mapHeight = mapView.getMapHeight();
        if (cells[index] >= 127) {
            edgeSprites[0].draw(graphics, x, y);
        } else if (cells[index] == -2) {
            if (cells[index - 1] >= 127) {
                edgeSprites[4].draw(graphics, x, y);
            }
            if (cells[index + 1] >= 127) {
                edgeSprites[8].draw(graphics, x, y);
            }
            if (cells[index - mapWidth] >= 127) {
                edgeSprites[6].draw(graphics, x, y);
            }
            // Cells below are tested against the map size, since the last row has no row under it.
            if (index + mapWidth < mapWidth * mapHeight && cells[index + mapWidth] >= 127) {
                edgeSprites[2].draw(graphics, x, y);
            }
            if (index + mapWidth < mapWidth * mapHeight &&
                    cells[index + 1] == -2 && cells[index + mapWidth] == -2 &&
                    cells[index + 1 + mapWidth] >= 127) {
                edgeSprites[1].draw(graphics, x, y);
            }
            if (index + mapWidth < mapWidth * mapHeight &&
                    cells[index - 1] == -2 && cells[index + mapWidth] == -2 &&
                    cells[index - 1 + mapWidth] >= 127) {
                edgeSprites[3].draw(graphics, x, y);
            }
            if (cells[index + 1] == -2 && cells[index - mapWidth] == -2 &&
                    cells[index + 1 - mapWidth] >= 127) {
                edgeSprites[7].draw(graphics, x, y);
            }
            if (cells[index - 1] == -2 && cells[index - mapWidth] == -2 &&
                    cells[index - 1 - mapWidth] >= 127) {
                edgeSprites[5].draw(graphics, x, y);
            }
        }
    }

    /**
     * Advances each source phase by delta, wrapped to its glitter duration, then ages the queued
     * edge animations. An entry whose timer reaches the duration of edgeSprites[0] is removed by
     * shifting each later slot down one. i is then stepped back, so the slot just shifted in is
     * aged this tick too. Example: with three entries and entry 0 expired, entries 1 and 2 end in
     * slots 0 and 1 and queueSize becomes 2.
     */
    public final int tickSources(int delta) {
        for (int i = sourceCount - 1; i >= 0; --i) {
            sourcePhases[i] += delta;
            sourcePhases[i] %= glitterSprites[sourceKinds[i]].getDuration();
        }
        for (int i = 0; i < queueSize; ++i) {
            queueTimers[i] += delta;
            if (queueTimers[i] >= edgeSprites[0].getDuration()) {
                for (int j = i; j < QUEUE_CAPACITY - 1; ++j) {
                    queueSprites[j] = queueSprites[j + 1];
                    queueCells[j] = queueCells[j + 1];
                    queueTimers[j] = queueTimers[j + 1];
                }
                --queueSize;
                --i;
            }
        }
        return -1;
    }

    /**
     * Border cells (-2) count as open, as do -1 cells.
     */
    public final boolean isOpen(int index) {
        return cells[index] <= -1;
    }

    /**
     * True for both 127 and 128.
     */
    public final boolean isFogged(int index) {
        return cells[index] >= 127;
    }

    /**
     * Sets every cell from row 4 down to 128, leaving rows 0-3 as they are, then opens index and
     * its ring with revealCell. Source entries and queued animations are left as they are.
     */
    public final void resetFog(int index) {
        int mapWidth = mapView.getMapWidth();

        for (int i = cells.length - 1; i >= mapWidth << 2; --i) {
            cells[i] = 128;
        }
        revealCell(index);
    }

    /**
     * Opens one cell (a negative index is ignored) and turns each of its eight neighbours that is
     * at 128 into a border, queuing an edge animation for it. Unlike spreadFog, it touches only
     * 128 neighbours, so 127 cells around it stay unchanged. There are no edge checks, so the cell
     * must have a full ring of neighbours inside the array.
     */
    private void revealCell(int column) {
        if (column < 0) {
            return;
        }
        int mapWidth = mapView.getMapWidth();
        cells[column] = -1;
        if (cells[column - 1] >= 128) {
            enqueue(column - 1);
            cells[column - 1] = -2;
        }
        if (cells[column + 1] >= 128) {
            enqueue(column + 1);
            cells[column + 1] = -2;
        }
        if (cells[column - mapWidth - 1] >= 128) {
            enqueue(column - mapWidth - 1);
            cells[column - mapWidth - 1] = -2;
        }
        if (cells[column - mapWidth] >= 128) {
            enqueue(column - mapWidth);
            cells[column - mapWidth] = -2;
        }
        if (cells[column - mapWidth + 1] >= 128) {
            enqueue(column - mapWidth + 1);
            cells[column - mapWidth + 1] = -2;
        }
        if (cells[column + mapWidth - 1] >= 128) {
            enqueue(column + mapWidth - 1);
            cells[column + mapWidth - 1] = -2;
        }
        if (cells[column + mapWidth] >= 128) {
            enqueue(column + mapWidth);
            cells[column + mapWidth] = -2;
        }
        if (cells[column + mapWidth + 1] >= 128) {
            enqueue(column + mapWidth + 1);
            cells[column + mapWidth + 1] = -2;
        }
    }

    /**
     * source is a cell index, not a slot. The matching slot is found with findSource, and each
     * later slot shifts down one through the last of the 40. Example: with sourceCount 3, removing
     * slot 1 moves slot 2 into slot 1 and leaves the count at 2.
     */
    public final void removeSource(int source) {
        int index;
        if ((index = findSource(source)) == -1) {
            return;
        }
        for (; index < 39; ++index) {
            sourceKinds[index] = sourceKinds[index + 1];
            sourcePositions[index] = sourcePositions[index + 1];
            sourcePhases[index] = sourcePhases[index + 1];
        }
        --sourceCount;
    }

    /**
     * Searches from the highest slot down, so if two sources share a cell the higher slot wins;
     * returns -1 when none matches.
     */
    private int findSource(int index) {
        for (int i = sourceCount - 1; i >= 0; --i) {
            if (sourcePositions[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Queues an edge animation for a cell unless it is already a border, is open (negative), or
     * the queue already holds QUEUE_CAPACITY entries; in those cases the request is dropped. 128
     * is folded into 127, and 127 maps to sprite 0. Since this class writes only 127, 128, -1 and
     * -2 to cells, every queued entry uses edgeSprites[0].
     */
    private void enqueue(int index) {
        int value;
        if ((value = this.cells[index]) == -2) {
            return;
        }
        if (value >= 128) {
            value = 127;
        }
        if (value >= 0 && queueSize < QUEUE_CAPACITY) {
            queueCells[queueSize] = index;
            if (value == 127) {
                queueSprites[queueSize] = 0;
            } else {
                queueSprites[queueSize] = value;
            }
            queueTimers[queueSize] = 0;
            ++queueSize;
        }
    }

    /**
     * Plays each queued edge animation at its own cell and stored time, on the same 56-pixel grid
     * as drawFog.
     */
    public final void drawQueued(Graphics graphics) {
        int offsetX = mapView.getScrollX();
        int offsetY = mapView.getScrollY();
        int mapWidth = mapView.getMapWidth();

        for (int i = 0; i < queueSize; ++i) {
            int x = queueCells[i] % mapWidth;
            int y = queueCells[i] / mapWidth;
            edgeSprites[queueSprites[i]].drawAtTime(graphics, x * 56 - offsetX, y * 56 - offsetY, queueTimers[i]);
            // The Animation objects are shared by every queue entry and by drawEdge, so each one
            // is put back on frame 0 after its timed draw.
            edgeSprites[queueSprites[i]].setFrame(0);
        }
    }
}
