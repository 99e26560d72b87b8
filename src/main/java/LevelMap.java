/*
 * Holds a level's grid of cells, each with a base-layer and a top-layer Tile at index row *
 * mapWidth + column, and draws it with a parallax horizon band and fog. Callers set the view size,
 * map size, both tile arrays and the LevelData, then call loadLevel before ticking or rendering,
 * because loadLevel allocates the per-cell frame array and resets the blast state. Every cell edit
 * goes through setTile, which finds replacement Tile objects by type in the LevelData layers.
 * activateTile, detonate and blastCell chain tile changes, gold splits and collapses, and each
 * ends by rebuilding the tile edges. A blast started by detonate then moves one cell for every 200
 * ms that tick accumulates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelMap {
    /** Edge length of one map cell in pixels. */
    private static final int TILE = 20;

    /** Tile type argument meaning "leave this layer unchanged". */
    private static final int TYPE_NONE = -99;

    /** Top tile type argument meaning "clear the top layer". */
    private static final int TYPE_REMOVE_TILE = -98;

    /**
     * Pixel offset of the view's top-left corner inside the level; setScroll clamps it to the map
     * on both axes.
     */
    private int scrollX;
    private int scrollY;

    /**
     * View size in pixels, set through setViewSize; used for scroll clamping, clipping and the
     * range of visible items in the horizon band.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Map size in cells; every valid cell index runs from 0 to mapWidth * mapHeight - 1.
     */
    private int mapWidth;
    private int mapHeight;

    /** Highest value stored through {@link #recordProgress(int)}. */
    private int maxProgress;

    /**
     * Sprites drawn instead of static tile images; render maps base types 26..28 to slots 0..2 and
     * nine top types to slots 3..11.
     */
    private AnimSprite[] tileSprites;
    /**
     * Resource ids loaded into tileSprites, in the same slot order.
     */
    private static final int TILE_SPRITE_IDS[] = {
            65804,
            65805,
            65807,
            65761,
            65767,
            65801,
            65756,
            65757,
            65758,
            65759,
            65794,
            65795
    };

    /**
     * Frame number per cell, passed to paintFrame for animated tile sprites; loadLevel allocates
     * it zero-filled and nothing else in this class writes it.
     */
    private int[] cellFrames;
    /**
     * render paints slot 5 over type-13 top tiles in the fourth row and slots 0..5 for base types
     * 19..24 there; only slot 5 is advanced by tick.
     */
    private AnimSprite[] itemSprites;
    private static final int ITEM_SPRITE_IDS[] = {
            65715,
            65716,
            65717,
            65718,
            65719,
            65720
    };

    /** Base-layer tiles. */
    private Tile[] baseTiles;

    /** Top-layer tiles. */
    private Tile[] topTiles;

    /**
     * Created once in the constructor and set up per level by loadLevel; it decides which cells
     * get tiles drawn and which can be picked for spawning.
     */
    private FogMap fog;

    /**
     * Horizon band sprites, chosen by the level number passed to the constructor.
     */
    private AnimSprite cloudSprite;
    private AnimSprite hillSprite;
    private AnimSprite grassSprite;
    /**
     * Cloud drift in 1/128 pixel units; tick keeps it from exceeding the cloud sprite's width once
     * shifted back to pixels.
     */
    private int cloudOffset;

    /**
     * State of the running blast: dynamiteX and dynamiteY give the main front's cell, and
     * secondDynamiteX gives the column of a mirrored front on the same row; -1 marks a stopped
     * front. dynamitePower counts the remaining steps, and tick moves the blast only while it is
     * above 1.
     */
    private int dynamiteX;
    private int secondDynamiteX;
    private int dynamiteY;
    private int dynamitePower;
    private int dynamiteDir;
    private int dynamiteTimer;

    /**
     * 0, 1 or 2 for the last top tile of type 48, 49 or 50 removed by
     * {@link #setTile(int, int, int, boolean, boolean)}; -1 when none.
     * See {@link #takePendingEvent()}.
     */
    private int pendingEvent;

    /**
     * Cloud, hill and grass ids are indexed by the constructor's level argument, so that argument
     * must be 0, 1 or 2.
     */
    private static final int CLOUD_SPRITE_IDS[] = {
            65765,
            65816,
            65813
    };

    private static final int HILL_SPRITE_IDS[] = {
            65793,
            65817,
            65818
    };

    private static final int GRASS_SPRITE_IDS[] = {
            65766,
            65815,
            65814
    };

    /**
     * Source of the Tile objects that setTile looks up by type; it must be set before loadLevel,
     * because loadLevel edits tiles through refreshTileEdges.
     */
    private LevelData levelData;

    /**
     * Loads the background sprites for the level and every tile and item sprite; any level outside
     * 0..2 makes the array lookups throw ArrayIndexOutOfBoundsException.
     */
    public LevelMap(final int level) {
        final int GROUND_COLOR_TABLE[] = {
                0x73B4F8,
                0xFFD166,
                0xADA5FF,
        };

        fog = new FogMap();

        cloudSprite = new AnimSprite(ResourceLoader.load(CLOUD_SPRITE_IDS[level]), true);
        hillSprite = new AnimSprite(ResourceLoader.load(HILL_SPRITE_IDS[level]), true);
        grassSprite = new AnimSprite(ResourceLoader.load(GRASS_SPRITE_IDS[level]), true);

        tileSprites = new AnimSprite[TILE_SPRITE_IDS.length];
        for (int i = TILE_SPRITE_IDS.length - 1; i >= 0; i--) {
            tileSprites[i] = new AnimSprite(ResourceLoader.load(TILE_SPRITE_IDS[i]), true);
            tileSprites[i].setAnimation(0, -1, false);
        }

        itemSprites = new AnimSprite[ITEM_SPRITE_IDS.length];
        for (int i = ITEM_SPRITE_IDS.length - 1; i >= 0; i--) {
            itemSprites[i] = SpriteLoader.loadSprite(ITEM_SPRITE_IDS[i]);
        }
    }

    /**
     * Stores the size only when it differs from the current one. The current scroll is not clamped
     * again here, so call setScroll afterwards if it must fit the new view.
     */
    public final void setViewSize(int width, int height) {
        if (((viewWidth) != (width)) || ((viewHeight) != (height))) {
            viewWidth = width;
            viewHeight = height;
        } else {
            return;
        }
    }

    public final void setMapSize(int width, int height) {
        mapWidth = width;
        mapHeight = height;
    }

    /**
     * Clamps each axis to 0..mapSize * TILE - viewSize. Example: mapWidth 12 gives 240 px; with
     * viewWidth 176 and x 100, 100 + 176 = 276 > 240, so scrollX becomes 64. When the view is
     * wider than the map, a non-negative x ends up negative, and getScrollColumn treats that as
     * column 0.
     */
    public final void setScroll(int x, int y) {
        scrollX = x;
        scrollY = y;

        final int width = viewWidth;

        final int height = viewHeight;

        if (scrollX < 0) {
            scrollX = 0;
        } else if (scrollX + width > mapWidth * TILE) {
            scrollX = mapWidth * TILE - viewWidth;
        }

        if (scrollY < 0) {
            scrollY = 0;
        } else if (scrollY + height > mapHeight * TILE) {
            scrollY = mapHeight * TILE - viewHeight;
        }
    }

    public final int getScrollX() {
        return scrollX;
    }

    public final int getScrollY() {
        return scrollY;
    }

    public final int getMapWidth() {
        return mapWidth;
    }

    public final int getMapHeight() {
        return mapHeight;
    }

    public final int getCellCount() {
        return mapWidth * mapHeight;
    }

    /**
     * First map column under the left view edge; scrollX 64 gives column 3.
     */
    public final int getScrollColumn() {
        if (scrollX < 0) {
            return 0;
        }
        return scrollX / TILE;
    }

    public final int getScrollRow() {
        if (scrollY < 0) {
            return 0;
        }
        return scrollY / TILE;
    }

    /**
     * Advances the sprites, the cloud drift and the fog, then steps a running blast. cloudOffset
     * grows by 2 * delta units of 1/128 px, so delta 50 adds 100 units, under one pixel. Once the
     * shifted value passes the cloud width it is pulled back by whole widths so the tiled clouds
     * repeat without a seam.
     */
    public final void tick(int delta, GameContext context, CellListener explodeListener) {
        itemSprites[5].update(delta);
        cloudSprite.update(delta);
        hillSprite.update(delta);
        grassSprite.update(delta);
        cloudOffset += delta << 1;
        while (cloudOffset >> 7 > cloudSprite.getWidth()) {
            cloudOffset -= cloudSprite.getWidth() << 7;
        }

        fog.update(delta);

        // Every 200 ms of accumulated ticks, detonate is called with zero arguments. While power
        // is above 1 and a front is live, it takes its continuing branch and ignores those
        // arguments. Once both fronts have stopped, the zero power argument makes detonate set
        // dynamitePower to 0, which ends the stepping.
        if (dynamitePower > 1) {
            dynamiteTimer += delta;

            if (dynamiteTimer >= 200) {
                dynamiteTimer = 0;
                detonate(0, 0, 0, 0, null, explodeListener);
            }
        }
    }

    /**
     * Paints the map cells, the horizon band above the level and the fog
     * overlays. The size arguments are not used; the view size set through
     * {@link #setViewSize(int, int)} applies.
     */
    public final void render(Graphics g, int width, int height) {
        final int viewportPixelWidth = viewWidth;
        final int viewportPixelHeight = viewHeight;
        final int worldScrollX = scrollX;
        final int worldScrollY = scrollY;
        final int mapTop = -scrollY;
        final GoldStore goldStore = GoldStore.getInstance();

        // Loop bounds: the view size, capped to the map's column and row counts.
        int cols = viewportPixelWidth;
        int rows = viewportPixelHeight;

        if (cols > mapWidth) {
            cols = mapWidth;
        }

        if (rows > mapHeight) {
            rows = mapHeight;
        }

        int rowIndex = 0;
        final GoldStore cellGoldStore = GoldStore.getInstance();

        final int screenWidth = ScreenUtil.getWidth();
        final int screenHeight = ScreenUtil.getHeight();
        // Rows whose 20-pixel band lies fully above the screen or starts below it are skipped.
        // rowIndex still advances by mapWidth, so i always starts at the row's first cell.
        for (int mapRow = 0; mapRow < rows; ++mapRow) {
            int i = rowIndex;
            int drawY;
            if ((drawY = -worldScrollY + mapRow * TILE) + TILE >= 0 && drawY < screenHeight) {
                for (int mapCol = 0; mapCol < cols; ++mapCol) {
                    int drawX;
                    // cells of the first four rows are skipped here
                    if ((drawX = -worldScrollX + mapCol * TILE) + TILE >= 0 && drawX < screenWidth
                            && i >= mapWidth << 2) {
                        // Cells that fog.isCovered reports get no tiles and no gold, only the fog
                        // paint below.
                        if (!fog.isCovered(i)) {
                            // animated tile sprite for this cell, -1 when the cell has none
                            int spriteIdx;
                            // Picks a sprite slot. A base wall type 26..28 wins over anything on
                            // top. Otherwise a present top tile decides, giving slots 3..11 or -1
                            // for other types. With neither, the slot is -1.
                            tileLoop:
                            {
                                if (i >= 0) {
                                    int canvasTileType;

                                    if (baseTiles[i] != null) {
                                        canvasTileType = baseTiles[i].type;
                                        if (canvasTileType == 26) {
                                            spriteIdx = 0;
                                            break tileLoop;
                                        }
                                        if (canvasTileType == 27) {
                                            spriteIdx = 1;
                                            break tileLoop;
                                        }
                                        if (canvasTileType == 28) {
                                            spriteIdx = 2;
                                            break tileLoop;
                                        }
                                    }
                                    if (topTiles[i] != null) {
                                        canvasTileType = topTiles[i].type;
                                        if (canvasTileType == 54) {
                                            spriteIdx = 4;
                                        } else if (canvasTileType == 51) {
                                            spriteIdx = 3;
                                        } else if (canvasTileType == 7) {
                                            spriteIdx = 5;
                                        } else if (canvasTileType == 24) {
                                            spriteIdx = 6;
                                        } else if (canvasTileType == 25) {
                                            spriteIdx = 7;
                                        } else if (canvasTileType == 52) {
                                            spriteIdx = 8;
                                        } else if (canvasTileType == 53) {
                                            spriteIdx = 9;
                                        } else if (canvasTileType == 49) {
                                            spriteIdx = 10;
                                        } else if (canvasTileType == 48) {
                                            spriteIdx = 11;
                                        } else {
                                            spriteIdx = -1;
                                        }
                                        break tileLoop;
                                    }
                                }
                                spriteIdx = -1;
                            }

                            // Slots 0..2 replace the base image and slots 3..11 replace the top
                            // image. When a wall sprite is chosen, the top layer still draws its
                            // static image if it has one.
                            boolean isTileSprite = spriteIdx >= 0 && spriteIdx < 3;
                            boolean isTopSprite = spriteIdx >= 0 && spriteIdx >= 3;

                            // base layer
                            if (isTileSprite) {
                                tileSprites[spriteIdx].paintFrame(g, drawX, drawY, cellFrames[i]);
                            } else if (baseTiles[i] != null) {
                                ScreenUtil.drawImage(g, baseTiles[i].image, drawX, drawY, 20);
                            }

                            // top layer
                            if (isTopSprite) {
                                tileSprites[spriteIdx].paintFrame(g, drawX, drawY, cellFrames[i]);
                            } else {
                                Image topImage;
                                if (topTiles[i] != null && (topImage = topTiles[i].image) != null) {
                                    ScreenUtil.drawImage(g, topImage, drawX, drawY, 20);
                                }
                            }

                            // Gold is painted after both tile layers, so it sits above them.
                            cellGoldStore.paintCell(g, i, drawX, drawY);
                        }

                        // Fog is painted for every on-screen cell from the fifth row on, covered
                        // or not, so it always lies over whatever was drawn for the cell.
                        fog.paintCell(g, i, drawX, drawY);
                    }

                    // i increments for every column, including columns that are off screen,
                    // keeping it equal to the cell index.
                    ++i;
                }
            }
            rowIndex += mapWidth;
        }

        // horizon band above the level
        if (mapTop >= -TILE * 4) {
            g.setClip(0, 0, viewportPixelWidth, mapTop + TILE * 4);

            int progressTop = mapTop;
            // 60 px is three rows, so items sit on the fourth row. The background is drawn at
            // mapTop + 80 - mapTop / 16, so it climbs more slowly than the map. Example: scrollY
            // 32 gives -32 + 80 + 2 = 50.
            int displayRow = 60;

            // Clouds move at a quarter of the map's horizontal speed plus their drift. The first
            // loop tiles rightward from the drifted start to the screen edge, and the second fills
            // the gap back to cloudLeft.
            int cloudLeft = 0;
            cloudLeft -= worldScrollX / 4;
            int cloudX = cloudLeft + (cloudOffset >> 7);
            while (cloudX < ScreenUtil.getWidth()) {
                cloudSprite.paint(g, cloudX, progressTop + displayRow + TILE - mapTop / 16);
                cloudX += cloudSprite.getWidth();
            }

            cloudX = cloudLeft + (cloudOffset >> 7);
            while (cloudX > cloudLeft) {
                cloudX -= cloudSprite.getWidth();
                cloudSprite.paint(g, cloudX, progressTop + displayRow + TILE - mapTop / 16);
            }

            // Hills use the same quarter-speed origin without drift and grass moves at half speed,
            // giving three depths.
            int hillX = cloudLeft;
            while (hillX < ScreenUtil.getWidth()) {
                hillSprite.paint(g, hillX, progressTop + displayRow + TILE - mapTop / 16);
                hillX += hillSprite.getWidth();
            }

            int grassX = 0;
            grassX -= worldScrollX / 2;
            while (grassX < ScreenUtil.getWidth()) {
                grassSprite.paint(g, grassX, progressTop + displayRow + TILE - mapTop / 16);
                grassX += grassSprite.getWidth();
            }

            // items standing in the fourth map row
            int topAreaItemFirstTile = worldScrollX / TILE;
            // Last visible column plus one. Example: scrollX 64 and view 176 give first column 3
            // and end 3 + 8 + 1 = 12.
            int endItemIdx = topAreaItemFirstTile + viewportPixelWidth / TILE;
            ++endItemIdx;
            int itemY = progressTop + displayRow;
            int itemX = -worldScrollX;

            // Index of the first cell of row 3, the fourth row.
            int itemRowStart = 3 * mapWidth;
            // This pass starts at column 0 and x = -scrollX whatever the first visible column is,
            // and draws item slot 5 over type-13 top tiles up to endItemIdx.
            for (int col = 0; col <= endItemIdx; ++col) {
                Tile tile;
                if ((tile = topTiles[itemRowStart + col]) != null && tile.type == 13) {
                    itemSprites[5].paint(g, itemX, itemY);
                }
                itemX += TILE;
            }

            // This pass starts at the first visible column. Base types 19..24 map to item slots
            // 0..5, so type 21 draws slot 2; other types draw nothing. Gold is painted for every
            // visited cell.
            int itemBaseY = progressTop + displayRow;
            int itemBaseX = topAreaItemFirstTile * TILE - worldScrollX;
            int itemBaseIdx = topAreaItemFirstTile;
            while (itemBaseIdx <= endItemIdx) {
                Tile baseTile;
                if ((baseTile = baseTiles[itemRowStart + itemBaseIdx]) != null) {
                    final int ITEM_ID = baseTile.type - 19;
                    if (ITEM_ID >= 0 && ITEM_ID < itemSprites.length) {
                        itemSprites[ITEM_ID].paint(g, itemBaseX, itemBaseY);
                    }
                }
                goldStore.paintCell(g, itemRowStart + itemBaseIdx, itemBaseX, itemBaseY);
                ++itemBaseIdx;
                itemBaseX += TILE;
            }

            g.setClip(0, 0, viewportPixelWidth, viewportPixelHeight);
        }

        // The fog overlays come last, above both the map and the band.
        fog.paintOverlay(g);
        fog.paint(g);
    }

    // ───────────────────────────── tile access ─────────────────────────────

    /** Width of the whole level in pixels, independent of the viewport. */
    public final int getPixelWidth() {
        return mapWidth * TILE;
    }

    /** Height of the whole level in pixels, independent of the viewport. */
    public final int getPixelHeight() {
        return mapHeight * TILE;
    }

    /**
     * The array is kept, not copied, and must hold mapWidth * mapHeight entries; edits made by
     * setTile and activateTile land in the caller's array. The same applies to setTopTiles.
     */
    public final void setBaseTiles(Tile[] tiles) {
        baseTiles = tiles;
    }

    public final void setTopTiles(Tile[] tiles) {
        topTiles = tiles;
    }

    // ───────────────────────────── level setup ─────────────────────────────

    /**
     * Prepares a freshly loaded level: rebuilds the tile edges, sets up the
     * fog, allocates the per-cell animation frames and resets the dynamite,
     * pending-event and progress state.
     */
    public final void loadLevel(LevelPiece[] pieces, int startX, int spawnX) {
        // The edge pass runs before fog.init and before cellFrames exists; it only edits tiles,
        // with reveal off, so the tile arrays and levelData must already be set.
        refreshTileEdges();
        fog.init(this, pieces, startX, spawnX);
        cellFrames = new int[mapWidth * mapHeight];
        // -1 means no blast, since tick steps only above 1. pendingEvent is reset after the edge
        // pass, so any event that pass recorded is dropped.
        dynamitePower = -1;
        pendingEvent = -1;
        maxProgress = 0;
    }

    // ───────────────────────────── fog reveal ─────────────────────────────

    public final void revealRect(int x, int y, int width, int height) {
        int rowEnd = y + height;
        for (int i = y; i < rowEnd; ++i) {
            if (i < 0 || i >= mapHeight) {
                continue;
            }
            int mapOffset = i * mapWidth;
            int colEnd = x + width;
            for (int j = x; j < colEnd; ++j) {
                if (j < 0 || j >= mapWidth) {
                    continue;
                }
                fog.reveal(j + mapOffset);
            }
        }
    }

    /**
     * Same walk as revealRect, covering each cell through fog.cover instead.
     */
    public final void coverRect(int x, int y, int width, int height) {
        int rowEnd = y + height;
        for (int i = y; i < rowEnd; ++i) {
            if (i < 0 || i >= mapHeight) {
                continue;
            }
            int mapOffset = i * mapWidth;
            int colEnd = x + width;
            for (int j = x; j < colEnd; ++j) {
                if (j < 0 || j >= mapWidth) {
                    continue;
                }
                fog.cover(j + mapOffset);
            }
        }
    }

    // ───────────────────────────── tile editing ─────────────────────────────

    public final void setLevelData(LevelData data) {
        levelData = data;
    }

    /**
     * Short form that marks fog and records pending events.
     */
    public final void setTile(int index, int base, int top) {
        setTile(index, base, top, true, true);
    }

    /**
     * Sets a cell's layers to tiles looked up by type number. TYPE_NONE leaves a layer as it is,
     * and a top of TYPE_REMOVE_TILE clears the top layer. reveal controls fog marking, and
     * recordEvent controls pendingEvent. A type found in no layer leaves that layer unchanged.
     */
    public final void setTile(int mapIndex, int baseType, int topType, boolean reveal, boolean recordEvent) {
        // Clearing a top of type 48, 49 or 50 with recordEvent set leaves 0, 1 or 2 for
        // takePendingEvent. The top is then set to TYPE_NONE so the lookup below ignores it.
        if (topType == TYPE_REMOVE_TILE) {
            if (recordEvent && topTiles[mapIndex] != null) {
                if (topTiles[mapIndex].type == 48) {
                    pendingEvent = 0;
                } else if (topTiles[mapIndex].type == 49) {
                    pendingEvent = 1;
                } else if (topTiles[mapIndex].type == 50) {
                    pendingEvent = 2;
                }
            }
            topTiles[mapIndex] = null;
            topType = TYPE_NONE;
        }

        // A cell with a wall base 26..28 takes no new tiles; only the top removal above still
        // applies.
        if (baseTiles[mapIndex] != null) {
            int type = baseTiles[mapIndex].type;
            if (type == 26 || type == 27 || type == 28) {
                return;
            }
        }

        // Searches layers and tiles from last to first, so the last matching Tile in the highest
        // layer wins. Each layer is set to TYPE_NONE once matched, and the search returns after a
        // layer in which both are done. A top match also needs a non-null image. Example:
        // setTile(i, 9, TYPE_REMOVE_TILE) clears the top, then takes the first type-9 tile found
        // as base.
        for (int layerIdx = levelData.layers.length - 1; layerIdx >= 0; --layerIdx) {
            TileLayer layer = levelData.layers[layerIdx];
            for (int i = layer.tiles.length - 1; i >= 0; --i) {
                Tile tile = layer.tiles[i];
                if (tile == null) {
                    continue;
                }

                if (baseType != TYPE_NONE && tile.type == baseType) {
                    baseTiles[mapIndex] = tile;
                    if (reveal) {
                        // Changing the base always marks the cell when reveal is set. Changing the
                        // top marks it only when fog.isCellVisible also reports it.
                        fog.markCell(mapIndex);
                    }
                    baseType = TYPE_NONE;
                }

                if (topType != TYPE_NONE && tile.type == topType && tile.image != null) {
                    topTiles[mapIndex] = tile;
                    if (reveal && fog.isCellVisible(mapIndex)) {
                        fog.markCell(mapIndex);
                    }
                    topType = TYPE_NONE;
                }
            }
            if (baseType == TYPE_NONE && topType == TYPE_NONE) {
                return;
            }
        }
    }

    /** Whether the cell holds a tile whose type is above 29. */
    public final boolean isBlocked(int index) {
        return isBlocked(index % mapWidth, index / mapWidth);
    }

    /**
     * Cells outside the map's columns or below its last row count as not blocked. Types 30 and
     * above block, so an empty cell (-1) never does.
     */
    public final boolean isBlocked(int x, int y) {
        if (x < 0 || x >= mapWidth || y >= mapHeight) {
            return false;
        } else if (tileAt(x, y) <= 29) {
            return false;
        }

        return true;
    }

    /**
     * Types 26..28 are the wall bases that render draws from sprite slots 0..2 and that setTile
     * refuses to overwrite.
     */
    public final boolean isWallTile(int x, int y) {
        int type = tileAt(x, y);
        if (type == 26 || type == 27 || type == 28) {
            return true;
        }
        return false;
    }

    /** Whether the cell lies inside the map and holds a tile of type 0..9 or 26..28. */
    public final boolean isWalkable(int x, int y) {
        // The type checked is the top tile's when one exists, otherwise the base's, so rope tops
        // 4..6 keep a cell walkable whatever its base.
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return false;
        }

        int type = tileAt(x, y);
        if (type >= 0 && type <= 9) {
            return true;
        }
        if (type == 26 || type == 27 || type == 28) {
            return true;
        }
        return false;
    }

    /**
     * Top types 31..38 count as gold piles; blastCell splits only 32..38 and removes a 31 like any
     * other top tile.
     */
    public final boolean isGoldPile(int index) {
        if (topTiles[index] == null) {
            return false;
        }

        if (topTiles[index].type >= 31 && topTiles[index].type <= 38) {
            return true;
        }

        return false;
    }

    // ─────────────────────────── spawn / activation ───────────────────────────

    /**
     * Picks a random open, unhidden cell. Near the player a cell holding a
     * type 31..40 tile is taken at once; elsewhere one of three tile groups
     * is preferred with 14% chance each. Returns -1 when no cell qualifies.
     */
    public final int pickSpawnCell(boolean nearPlayer, int playerCol, int playerRow) {
        // The roll picks a preferred group: below 14 the low group, below 28 the mid group, below
        // 42 the high group. A roll of 42 or more prefers none, and a random candidate is
        // returned. Example: 20 prefers the mid types 51, 52, 53 and 58. Near the player the low
        // group is always preferred.
        int random = RandomUtil.nextInt() % 100;
        int tierLow = 0;
        int tierMid = 0;
        int tierHigh = 0;
        if (nearPlayer) {
            tierLow = 1;
        } else if (random < 42) {
            if (random < 14) {
                tierLow = 1;
            } else if (random < 28) {
                tierMid = 1;
            } else {
                tierHigh = 1;
            }
        }
        // Sized for every cell, so collecting candidates can never overflow.
        int[] candidates = new int[mapWidth * mapHeight];
        int count = 0;
        // Scans from the last cell backwards, so a preferred match returns the highest-index such
        // cell. Every qualifying cell is also collected, as a fallback when no preferred type
        // turns up. A cell qualifies when it is open, not hidden, in columns 2..mapWidth-2 and
        // above the last two rows; near the player it must also lie within 7 columns and 7 rows.
        for (int i = candidates.length - 1; i >= 0; --i) {
            int x = i % mapWidth;
            int y = i / mapWidth;
            if (nearPlayer && (Math.abs(x - playerCol) > 7 || Math.abs(y - playerRow) > 7)) {
                continue;
            }

            boolean hidden = fog.isHidden(i);
            if (isOpenCell(x, y) && !hidden && x > 1 && x < mapWidth - 1 && y < mapHeight - 2) {
                int tile = tileTypeAt(i);
                if (tierLow != 0) {
                    if (tile == 31 || tile == 32 || tile == 33 || tile == 34 || tile == 35 || tile == 38
                            || tile == 36 || tile == 37 || tile == 39 || tile == 40) {
                        return i;
                    }
                } else if (tierMid != 0) {
                    if (tile == 51 || tile == 53 || tile == 58 || tile == 52) {
                        return i;
                    }
                } else if (tierHigh != 0 && (tile == 54 || tile == 55)) {
                    return i;
                }
                candidates[count++] = i;
            }
        }
        if (count > 0) {
            return candidates[RandomUtil.nextInt() % count];
        }
        return -1;
    }

    // ───────────────────────────── tile effects ─────────────────────────────

    public final void activateTile(int col, int row) {
        // Steps a cell through its activation chain: a top tile is advanced or cleared, and
        // without a top the base tile changes. When the top is empty the base must be non-null.
        // The edge pass at the end updates the surrounding tiles.
        int index = col + row * mapWidth;
        int hitType;

        if (topTiles[index] != null) {
            hitType = topTiles[index].type;

            switch (hitType) {
                // Cleared directly rather than through setTile, so no fog marking and no pending
                // event.
                case 31:
                case 39:
                    topTiles[index] = null;
                    break;

                // gold piles take the tile matching their stored amount
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                    // goldTypeFor turns 0 gold into TYPE_REMOVE_TILE, so an emptied pile
                    // disappears.
                    final int gold = GoldStore.getInstance().getGold(index);
                    setTile(index, TYPE_NONE, goldTypeFor(gold));
                    break;

                // Each activation takes one step: 40 goes to 39, and 43 goes to 42, then 41, then
                // the tile is cleared.
                case 40:
                    setTile(index, TYPE_NONE, hitType - 1);
                    break;
                case 41:
                    setTile(index, TYPE_NONE, TYPE_REMOVE_TILE);
                    break;
                case 42:
                    setTile(index, TYPE_NONE, 41);
                    break;
                case 43:
                    setTile(index, TYPE_NONE, 42);
                    break;

                // Clearing through setTile records pendingEvent 0, 1 or 2 for these types.
                case 48:
                case 49:
                case 50:
                    setTile(index, TYPE_NONE, TYPE_REMOVE_TILE);
                    break;

                // The cell is left with a type-9 base and no top, and the cell above is collapsed
                // if it holds a type 19..23.
                case 54:
                    setTile(index, 9, TYPE_REMOVE_TILE);
                    collapseCell(index - mapWidth);
                    break;

                default:
                    break;
            }

        } else {
            hitType = baseTiles[index].type;

            switch (hitType) {
                // Base chain over successive activations: 53 goes to 58, 58 to 30, and 30 to 9
                // with a collapse of the cell above; 57 behaves like 30.
                case 30:
                case 57:
                    setTile(index, 9, TYPE_REMOVE_TILE);
                    collapseCell(index - mapWidth);
                    break;
                case 53:
                    setTile(index, 58, TYPE_REMOVE_TILE);
                    break;
                case 58:
                    setTile(index, 30, TYPE_REMOVE_TILE);
                    break;

                default:
                    break;
            }

        }

        refreshTileEdges();
    }

    /**
     * Applies the blast to the cell at {@code (x, y)}: solid cells collapse
     * (horizontal blast) or let it pass (vertical blast), gold piles are
     * split towards the neighbouring cells, some top tiles stop the blast and
     * other top tiles are removed.
     *
     * @param horizontal whether the blast travels horizontally
     * @return {@code true} while the blast should keep propagating
     */
    private boolean blastCell(int x, int y, int bonus, boolean horizontal, GameContext gameContext, CellListener explodeListener) {
        final int MAP_INDEX = x + y * mapWidth;
        if (x < 0 || x >= mapWidth) {
            return false;
        }
        // The listener hears about every cell reached, including the cell where the blast stops.
        explodeListener.onCell(x, y);
        // Solid types are 10..16 and 19..22. With the flag set the cell is collapsed (only 19..23
        // change) and the front stops; without it the front passes on untouched.
        if (isSolidTile(MAP_INDEX)) {
            if (horizontal) {
                collapseCell(x + y * mapWidth);
                return false;
            }
            return true;
        }
        // A collapsed type-23 cell stops the front before any explosion effect is played.
        if (tileTypeAt(MAP_INDEX) == 23) {
            return false;
        }

        EffectPlayer.getInstance().playExplosion(MAP_INDEX);
        if (topTiles[MAP_INDEX] != null) {
            final int TOP_TYPE = topTiles[MAP_INDEX].type;
            // Top types 19..22 collapse and stop the front; 23, 29, 44, 51 and 48..50 stop it and
            // stay in place; gold piles split; any other top is nulled directly, without setTile,
            // so no fog marking or event.
            switch (TOP_TYPE) {
                case 19:
                case 20:
                case 21:
                case 22:
                    collapseCell(MAP_INDEX);
                    return false;
                case 23:
                case 29:
                case 44:
                case 51:
                    return false;
                // gold pile splits towards the neighbouring cells
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                    GoldStore goldStore = GoldStore.getInstance();

                    // explode runs before the amount is read, so GOLD_VALUE is the amount left
                    // after it.
                    goldStore.explode(MAP_INDEX);
                    final int GOLD_VALUE = goldStore.getGold(MAP_INDEX);

                    int mapIndex1 = -1;
                    int mapIndex2 = -1;
                    boolean hasMapIndex1 = false;
                    boolean hasMapIndex2 = false;

                    // Receiving neighbours lie along the axis the flag chooses, left and right
                    // when set and above and below otherwise; a neighbour is -1 at the map edge.
                    if (horizontal) {
                        if (x > 0) {
                            mapIndex1 = MAP_INDEX - 1;
                        }

                        if (x < mapWidth - 1) {
                            mapIndex2 = MAP_INDEX + 1;
                        }
                    } else {
                        if (y > 0) {
                            mapIndex1 = MAP_INDEX - mapWidth;
                        }

                        if (y < mapHeight - 1) {
                            mapIndex2 = MAP_INDEX + mapWidth;
                        }
                    }

                    // A neighbour takes gold only if its base type is 30 and its top is empty or
                    // already a gold pile.
                    if (mapIndex1 != -1 && baseTiles[mapIndex1] != null && baseTiles[mapIndex1].type == 30 && (topTiles[mapIndex1] == null || isGoldPile(mapIndex1))) {
                        hasMapIndex1 = true;
                    }

                    if (mapIndex2 != -1 && baseTiles[mapIndex2] != null && baseTiles[mapIndex2].type == 30 && (topTiles[mapIndex2] == null || isGoldPile(mapIndex2))) {
                        hasMapIndex2 = true;
                    }

                    // With no neighbour able to take it, the cell's amount is set to 9999. With
                    // one taker it gets the full amount; with two, each gets half by integer
                    // division, so 7 gold gives 3 to each.
                    if (!hasMapIndex1 && !hasMapIndex2) {
                        goldStore.setGold(MAP_INDEX, 9999);
                    } else {
                        int goldHalf = GOLD_VALUE;
                        if (hasMapIndex1 && hasMapIndex2) {
                            if (goldHalf == 1) {
                                hasMapIndex1 = false;
                            } else {
                                goldHalf /= 2;
                            }
                        }

                        if (hasMapIndex1) {
                            goldStore.addGold(mapIndex1, goldHalf);
                            setTile(mapIndex1, TYPE_NONE, goldTypeFor(goldStore.getGold(mapIndex1)));
                        }

                        if (hasMapIndex2) {
                            goldStore.addGold(mapIndex2, goldHalf);
                            setTile(mapIndex2, TYPE_NONE, goldTypeFor(goldStore.getGold(mapIndex2)));
                        }
                    }
                    // The exploded cell becomes base 9 with no top; the break then leads to the
                    // shared tail, which may place the bonus on top.
                    setTile(MAP_INDEX, 9, TYPE_REMOVE_TILE);
                    break;

                case 48:
                case 49:
                case 50:
                    return false;
                default:
                    topTiles[MAP_INDEX] = null;
                    break;
            }
        }

        // A cell left with a base and no top becomes base 9 with the bonus on top (TYPE_NONE
        // leaves the top empty), and the front goes on; in every other case it stops.
        if (topTiles[MAP_INDEX] == null && baseTiles[MAP_INDEX] != null) {
            setTile(MAP_INDEX, 9, bonus);

            return true;
        }

        return false;
    }

    /**
     * Cells that fog.isHidden does not report are always traversable. A hidden cell is not
     * traversable when its top is 29, 44 or 48..50, or when it has no tile in either layer;
     * otherwise it is.
     */
    public final boolean isTraversable(int index) {
        if (!fog.isHidden(index)) {
            return true;
        } else if (topTiles[index] != null) {
            final int topType = topTiles[index].type;

            if (topType == 44 || topType == 29 || topType == 48 || topType == 50 || topType == 49) {
                return false;
            }
        } else if (baseTiles[index] == null) {
            return false;
        }
        return true;
    }

    // ──────────────────────────────── fuse ────────────────────────────────

    /**
     * Starts a blast at {@code (startX, startY)} heading in {@code dir}
     * (0 up, 1 right, 2 down, 3 left) or, while a blast with power above 1
     * is running, moves it one cell further and lowers its power. A leftward
     * blast may be turned right or split both ways by
     * {@link #pickBlastSide(int, int, int)}.
     *
     * @param power 0 with no blast running resets the power to 0
     */
    public final void detonate(int startX, int startY, int dir, int power, GameContext gameContext, CellListener explodeListener) {
        boolean horizontal = false;
        final int x1 = startX;

        // A zero power with both fronts stopped ends the blast by setting dynamitePower to 0; this
        // is how tick's zero-argument calls finish. If either front is still live, execution
        // continues below.
        if (power == 0) {
            if (dynamiteX == -1 && secondDynamiteX == -1) {
                dynamitePower = 0;
                return;
            }
        }

        // With no blast stepping, a new one starts at the given cell. For a leftward start,
        // pickBlastSide may turn it rightward (result 0), or add a second front in the same
        // column. That front moves opposite to the main one, and both share the returned power.
        // Example: power 6 with both sides undecided gives 3.
        if (dynamitePower <= 1) {
            dynamiteX = startX;
            dynamiteY = startY;
            dynamitePower = power;
            dynamiteDir = dir;
            explodeListener.onCell(dynamiteX, dynamiteY);
            secondDynamiteX = -1;
            int newPower;
            // a leftward blast may turn right or split into two
            if (dir == 3 && (newPower = pickBlastSide(startX, startY, power)) != power) {
                if (newPower == 0) {
                    dynamiteDir = 1;
                } else {
                    secondDynamiteX = x1;
                    dynamitePower = newPower;
                }
            }
            horizontal = true;
            dynamiteTimer = 0;
        } else {
            // Continuing a blast only lowers its power here; the fronts advance below.
            --dynamitePower;
        }

        int stepX = 0;
        int stepY = 0;
        switch (dynamiteDir) {
            case 0:
                stepY = -1;
                break;
            case 1:
                stepX = 1;
                break;
            case 2:
                stepY = 1;
                break;
            case 3:
                stepX = -1;
                break;
        }
        // Only on the starting step of a vertical blast is the start cell collapsed and the bonus
        // set to 4, a rope type, for the cell blastCell reaches. Other steps use TYPE_NONE.
        int bonus = TYPE_NONE;
        if (horizontal && stepY != 0) {
            bonus = 4;
            collapseCell(startX + startY * mapWidth);
        }
        // The fronts move only while either front is live and the next row is inside the map.
        if ((dynamiteX >= 0 || secondDynamiteX >= 0) && dynamiteY >= 0 && dynamiteY + stepY < mapHeight) {
            if (dynamiteX != -1) {
                dynamiteX += stepX;
                dynamiteY += stepY;

                // blastCell gets stepY != 0, so its flag is set for vertical steps. Solid cells
                // then collapse and stop the front, and gold spreads to the left and right
                // neighbours.
                if (!blastCell(dynamiteX, dynamiteY, bonus, stepY != 0, gameContext, explodeListener)) {
                    dynamiteX = -1;
                }
            }
            if (secondDynamiteX != -1) {
                secondDynamiteX -= stepX;
                if (!blastCell(secondDynamiteX, dynamiteY, bonus, stepY != 0, gameContext, explodeListener)) {
                    secondDynamiteX = -1;
                }
            }
        }
        // Rebuilds the edges after the tiles the step changed.
        refreshTileEdges();
    }

    /**
     * Which side to blow: 0 = right only, {@code power} = left only,
     * {@code power/2} = both ways. Neighbours of type 44, 48, 49 or 50 decide
     * first, blocked neighbours second.
     */
    public final int pickBlastSide(int x, int y, int power) {
        // Types 44 and 48..50 stop a blast in blastCell, so a side holding one is avoided: a left
        // type 48 with an ordinary right returns 0 and sends the front right. Blocked sides, type
        // 30 and above, decide next. With power 7 and nothing decided, 7 / 2 = 3 goes to each of
        // the two fronts.
        int leftTile = x > 0 ? tileAt(x - 1, y) : -1;
        int rightTile = x < mapWidth - 1 ? tileAt(x + 1, y) : -1;
        boolean leftOpen = leftTile == 44 || leftTile == 50 || leftTile == 48 || leftTile == 49;
        boolean rightOpen = rightTile == 44 || rightTile == 50 || rightTile == 48 || rightTile == 49;
        boolean leftBlocked = x > 0 && isBlocked(x - 1, y);
        boolean rightBlocked = x < mapWidth - 1 && isBlocked(x + 1, y);
        if (leftOpen && !rightOpen) {
            return 0;
        }
        if (!leftOpen && rightOpen) {
            return power;
        }
        if (leftBlocked && !rightBlocked) {
            return power;
        }
        if (rightBlocked && !leftBlocked) {
            return 0;
        }
        return power / 2;
    }

    // ───────────────────────────── collapse ─────────────────────────────

    /**
     * Turns a cell holding a type 19..23 tile into type 23 and adjusts the
     * tiles of its left and right neighbours to match.
     *
     * @return true if the cell had something to collapse
     */
    private boolean collapseCell(int mapIndex) {
        int tileType = tileTypeAt(mapIndex);
        // Type 23 is included, so collapsing an already collapsed cell rewrites its neighbours
        // again and still returns true.
        if (tileType == 19 || tileType == 20 || tileType == 21 || tileType == 23 || tileType == 22) {
            int idx = mapIndex % mapWidth;
            setTile(mapIndex, 23, TYPE_NONE);
            // Left neighbour 21 or 14 becomes 20, and 19 becomes 22. Right neighbour 21 or 13
            // becomes 19, and 20 becomes 22. Cells in the first or last column skip the missing
            // side. These setTile calls use the default fog marking.
            if (idx > 0) {
                int neighbor1 = tileTypeAt(mapIndex - 1);
                if (neighbor1 == 21 || neighbor1 == 14) {
                    setTile(mapIndex - 1, 20, TYPE_NONE);
                } else if (neighbor1 == 19) {
                    setTile(mapIndex - 1, 22, TYPE_NONE);
                }
            }

            if (idx < mapWidth - 1) {
                int neighbor2 = tileTypeAt(mapIndex + 1);
                if (neighbor2 == 21 || neighbor2 == 13) {
                    setTile(mapIndex + 1, 19, TYPE_NONE);
                } else if (neighbor2 == 20) {
                    setTile(mapIndex + 1, 22, TYPE_NONE);
                }
            }
            return true;
        }
        return false;
    }

    public final int tileAt(int x, int y) {
        // Row-major index; x and y must give an index inside the map.
        return tileTypeAt(y * mapWidth + x);
    }

    public final int tileTypeAt(int index) {
        // The top tile's type wins over the base's; -1 means the cell has neither.
        if (topTiles[index] != null) {
            return topTiles[index].type;
        } else if (baseTiles[index] != null) {
            return baseTiles[index].type;
        }
        return -1;
    }

    // ──────────────────────────── cell queries ────────────────────────────

    /** Current base-layer tile type, -1 when the cell has none. */
    public final int baseTileType(int index) {
        return baseTiles[index] != null ? baseTiles[index].type : -1;
    }

    public final boolean isSolidAt(int x, int y) {
        return isSolidTile(x + y * mapWidth);
    }

    public final boolean isSolidTile(int index) {
        int type = tileTypeAt(index);
        // Types 10..16 and 19..22; the collapsed type 23 is not solid.
        return (type == 19 || type == 20 || type == 21 || type == 13 || type == 14 || type == 15 || type == 16 || type == 12 || type == 11 || type == 22 || type == 10);
    }

    public final boolean hasNeighborOfType(int index, int type) {
        // Checks left, right, above and below by index arithmetic only, so the index must have
        // cells on every side for tileTypeAt not to go out of range.
        if (tileTypeAt(index - 1) == type) {
            return true;
        }
        if (tileTypeAt(index + 1) == type) {
            return true;
        }
        if (tileTypeAt(index - mapWidth) == type) {
            return true;
        }
        if (tileTypeAt(index + mapWidth) == type) {
            return true;
        }
        return false;
    }

    public final boolean isRope(int index) {
        // Rope types are 4, 5 and 6. Unlike most queries here, an index outside the map returns
        // false, which refreshTileEdges relies on when it looks one row up.
        if (index < 0 || index >= mapHeight * mapWidth) {
            return false;
        }

        final int type = tileTypeAt(index);
        return type == 4 || type == 5 || type == 6;
    }

    // ───────────────────────────── helpers ─────────────────────────────

    public final boolean isWalkableIndex(int index) {
        return isWalkable(index % mapWidth, index / mapWidth);
    }

    /**
     * A bridge is a walkable cell whose cells directly above and below are blocked. Indices at or
     * past the cell count give false.
     */
    public final boolean isBridgeCell(int i) {
        if (i >= getCellCount()) {
            return false;
        } else if (isWalkableIndex(i)) {
            return isBlocked(i - mapWidth) && isBlocked(i + mapWidth);
        }
        return false;
    }

    public final boolean isOpenCell(int x, int y) {
        // Row 0 and column 0 are never open. Otherwise every type except 12..23 and 29 is open,
        // including an empty cell (-1).
        if (x > 0 && x < mapWidth && y > 0 && y < mapHeight) {
            int tile = tileAt(x, y);
            return tile != 12 && tile != 13 && tile != 14 && tile != 15 && tile != 16 && tile != 17 && tile != 18 && tile != 21 && tile != 19 && tile != 20 && tile != 23 && tile != 22 && tile != 29;
        }
        return false;
    }

    /**
     * Walks the inner cells and sets the tiles of walkable cells from their
     * walkable neighbours above, below, left and right.
     */
    private void refreshTileEdges() {
        final int width = mapWidth;
        // Starts at row 1 and column 1 and stops before the last column, but includes the last
        // row. There, index + width lies past the map, and isWalkable's y check makes down false.
        for (int y = 1; y < mapHeight; ++y) {
            int index = y * width + 1;
            for (int x = 1; x < width - 1; ++x) {
                // Up and down with a walkable side give base 8 and top 6; up and down alone give
                // 8/4; up alone gives 8/6. With no up, an empty cell above or a collapsed 23 gives
                // 8/4, and down alone gives base 1 with the top cleared. Every tile written here
                // is walkable, so later cells in the pass see the same walkability.
                if (isWalkableIndex(index)) {
                    boolean left = isWalkableIndex(index - 1);
                    boolean right = isWalkableIndex(index + 1);
                    boolean up = isWalkableIndex(index - width);
                    boolean down = isWalkableIndex(index + width);

                    if (up) {
                        if (down) {
                            if (left || right) {
                                setTile(index, 8, 6, false, true);
                            } else if (isRope(index - width) && tileTypeAt(index - width) != 6) {
                                setTile(index, 8, 4, false, true);
                            } else {
                                setTile(index, 8, 4, false, true);
                            }
                        } else {
                            setTile(index, 8, 6, false, true);
                        }
                    } else if (tileTypeAt(index - width) == 23) {
                        setTile(index, 8, 4, false, true);
                    } else if (down) {
                        setTile(index, 1, TYPE_REMOVE_TILE, false, true);
                    }
                }
                ++index;
            }
        }
    }

    /**
     * Top-layer tile type for a gold pile holding {@code gold}: the first
     * threshold of the gold table that the amount does not exceed picks the
     * type, counted from 31.
     */
    private static int goldTypeFor(int gold) {
        // An empty pile turns into a top removal instead of a gold type.
        if (gold == 0) {
            return TYPE_REMOVE_TILE;
        }
        // Example: an amount above the first two thresholds but not above the third returns 31 + 2
        // = 33.
        for (int i = 0; i < GoldTable.thresholds.length; ++i) {
            if (gold <= GoldTable.thresholds[i]) {
                return 31 + i;
            }
        }
        // Amounts above every threshold take the last type.
        return 31 + GoldTable.thresholds.length - 1;
    }

    // ───────────────────────────── fog bridge ─────────────────────────────

    public final FogMap getFog() {
        return fog;
    }

    public final int getMaxProgress() {
        return maxProgress;
    }

    public final void recordProgress(int row) {
        // Row 4 counts as progress 1, so row 10 gives 7. Rows up to 3 never raise it, because
        // maxProgress only grows and starts at 0.
        int progress = row - 4 + 1;
        if (progress > maxProgress) {
            maxProgress = progress;
        }
    }

    public final void revealCell(int mapIndex) {
        fog.clearCell(mapIndex);
    }

    /**
     * Uses the same fog call that setTile makes when reveal is set.
     */
    public final void coverCell(int mapIndex) {
        fog.markCell(mapIndex);
    }

    /**
     * Read and clear: returns 0..2 once after a 48..50 top is cleared, then -1 until the next one.
     * Only the latest is kept if several happen between calls.
     */
    public final int takePendingEvent() {
        final int event = pendingEvent;
        pendingEvent = -1;
        return event;
    }

    public final boolean isHidden(int mapIndex) {
        return fog.isHidden(mapIndex);
    }

}
