/*
 * Runs up to a fixed number of roaming map creatures, each stored as one row of nine ints, through
 * a small state machine: idle (0), start-move (1), walking (2), stopping (3), knocked away (4),
 * step done (5) and removed (-1). updateEntities decides when an idle or step-done creature picks
 * its next tile, preferring the direction toward the player. tick plays the sprites, moves walking
 * creatures between 56-pixel tiles and animates knocked creatures. attackFrom and resetBlocked
 * knock creatures off the map. draw renders them against the camera, and the query methods report
 * tile occupancy to the digger code.
 */
import javax.microedition.lcdui.Graphics;

public final class MapState {
    private static final int ENTITY_ATTRIBUTES = 9;
    // Per entity: type, state, pixel x, pixel y, tile x, tile y, direction, move timer, remaining steps
    private int[][] entities;

    /**
     * Resolved through Animation.newFrameData in loadSprites. setState picks sprites by index: 0 knocked, 3
     * idle, 1/2 start-move, 4/5 walking, 6/7 stopping, and in each pair the lower index is for
     * facing down or left.
     */
    private static int[] spriteIds = {131215, 131213, 131211, 131207, 131214, 131216, 131210, 131212};

    private Animation[] sprites;
    private Animation[] entitySprites;
    /**
     * Static and shared by every instance. The row index is the direction code: 0 is up (y-1), 1
     * right, 2 down, 3 left. It is filled by the constructor, so spawn and updateEntity need a
     * MapState built with a nonzero count first.
     */
    private static int[][] DIRECTIONS;
    private TileMap map;

    /**
     * With a count of zero it returns early, leaving entitySprites, map and sprites null. The
     * other methods only avoid them because their loops run zero times, and tick returns false at
     * once.
     */
    public MapState(int p_mapEntityCount, TileMap p_map) {
        entities = new int[p_mapEntityCount][ENTITY_ATTRIBUTES];
        if (p_mapEntityCount == 0) {
            return;
        }
        entitySprites = new Animation[p_mapEntityCount];
        // Type -1 marks a free slot for spawn, and state -1 keeps it out of tick and the queries.
        for (int i = 0; i < entities.length; i++) {
            entities[i][0] = -1;
            entities[i][1] = -1;
        }
        map = p_map;
        DIRECTIONS = new int[4][2];
        DIRECTIONS[0][0] = 0;
        DIRECTIONS[0][1] = -1;
        DIRECTIONS[1][0] = 1;
        DIRECTIONS[1][1] = 0;
        DIRECTIONS[2][0] = 0;
        DIRECTIONS[2][1] = 1;
        DIRECTIONS[3][0] = -1;
        DIRECTIONS[3][1] = 0;

        loadSprites();
    }

    /**
     * The second argument is false for exactly indices 1, 2, 6 and 7, the start and stop
     * animations whose isFinished drives tick's transitions out of states 1 and 3. It is true for
     * the rest.
     */
    private void loadSprites() {
        sprites = new Animation[spriteIds.length];
        for (int i = spriteIds.length - 1; i >= 0; i--) {
            if (i == 1 || i == 2 || i == 6 || i == 7) {
                sprites[i] = new Animation(Animation.newFrameData(spriteIds[i]), false);
            } else {
                sprites[i] = new Animation(Animation.newFrameData(spriteIds[i]), true);
            }
        }
    }

    /**
     * Claims the first free slot and returns false when every slot is taken. The stored type is
     * always 0. The pixel position is tile times 56, so tile (3,2) gives (168,112). The facing is
     * random, and setState(0) gives the slot its idle sprite.
     */
    public final boolean spawn(int p_type, int p_tileX, int p_tileY) {
        for (int i = 0; i < entities.length; i++) {
            if (entities[i][0] == -1) {
                entities[i][0] = 0;
                entities[i][2] = (p_tileX * 56);
                entities[i][3] = (p_tileY * 56);
                entities[i][4] = p_tileX;
                entities[i][5] = p_tileY;
                entities[i][7] = 0;
                entities[i][8] = 0;
                entities[i][6] = MathUtil.nextRandom() % DIRECTIONS.length;
                setState(i, 0);
                return true;
            }
        }
        return false;
    }

    /**
     * For an idle type-0 creature, column 8 is a wait counter that rises once per call up to 5.
     * After that, updateEntity is asked for a move, and since 5 is positive it becomes a five-step
     * walk that tick counts down. State 5 creatures choose their next step on the same call.
     */
    public final void updateEntities(DiggerController p_player) {
        for (int i = 0; i < entities.length; i++) {
            if (entities[i][1] == 0) {
                if (entities[i][0] == 0) {
                    if (entities[i][8] < 5) {
                        entities[i][8]++;
                    } else {
                        updateEntity(i, p_player);
                    }
                }
            } else if (entities[i][1] == 5) {
                updateEntity(i, p_player);
            }
        }
    }

    /**
     * Builds an ordered list of all four directions and moves toward the first open tile. If no
     * tile is open, a walking creature is sent to its stop animation.
     */
    private void updateEntity(int p_index, DiggerController p_player) {
        if (entities[p_index][1] == -1) {
            return;
        }
        // A budget of 3 steps applies only when none remain, and only to type 0.
        int stepBudget = 0;
        if (entities[p_index][0] == 0) {
            stepBudget = 3;
        }
        if (entities[p_index][8] <= 0) {
            entities[p_index][8] = stepBudget;
        }
        int[] directions = new int[DIRECTIONS.length];
        for (byte b = 0; b < directions.length; b = (byte) (b + 1)) {
            directions[b] = -1;
        }
        // First try the direction towards the player, then the others in random order
        if (entities[p_index][4] == p_player.getTileX()) {
            if (entities[p_index][5] > p_player.getTileY()) {
                directions[0] = 0;
            } else {
                directions[0] = 2;
            }
        } else if (entities[p_index][4] > p_player.getTileX()) {
            directions[0] = 3;
        } else {
            directions[0] = 1;
        }
        // Fills the other three slots with distinct random directions by rejecting repeats. Empty
        // slots hold -1, which never equals a drawn direction.
        byte directionCount = 1;
        while (directionCount < directions.length) {
            int directionIndex = MathUtil.nextRandom() % DIRECTIONS.length;
            boolean directionIsNotUsed = true;
            for (byte b = 0; b < directions.length; b = (byte) (b + 1)) {
                if (directions[b] == directionIndex) {
                    directionIsNotUsed = false;
                    break;
                }
            }
            if (directionIsNotUsed) {
                directions[directionCount] = directionIndex;
                directionCount = (byte) (directionCount + 1);
            }
        }

        // A target tile must be walkable and have a BuildingManager type other than 1 at index x + y *
        // mapWidth. A creature already walking (2 or 5) goes straight to state 2 and skips the
        // start animation; otherwise state 1 plays it first.
        boolean moving = false;
        byte b = 0;
        while (b < directions.length) {
            int newTileX = entities[p_index][4] + DIRECTIONS[directions[b]][0];
            int newTileY = entities[p_index][5] + DIRECTIONS[directions[b]][1];
            if (map.isWalkableAt(newTileX, newTileY) && BuildingManager.getInstance().getType(newTileX + (newTileY * map.getMapWidth())) != 1) {
                entities[p_index][6] = directions[b];
                if (entities[p_index][1] == 2 || entities[p_index][1] == 5) {
                    setState(p_index, 2);
                } else {
                    setState(p_index, 1);
                }
                moving = true;
                break;
            }
            b = (byte) (b + 1);
        }
        // A blocked idle creature stays idle. Its counter is still 5, so it retries on every
        // updateEntities call.
        if (!moving && entities[p_index][1] != 0) {
            setState(p_index, 3);
        }
    }

    /**
     * Returns true if at least one creature completed a whole tile step during this call.
     */
    public final boolean tick(int dt) {
        if (entities.length == 0) {
            return false;
        }
        boolean moved = false;
        for (int i = 0; i < entities.length; i++) {
            if (entities[i][1] != -1 && entitySprites[i] != null) {
                entitySprites[i].advance(dt);
                if (entities[i][1] == 1) {
                    if (entitySprites[i].isFinished()) {
                        setState(i, 2);
                    }
                } else if (entities[i][1] == 2) {
                    int dxDirection = 0;
                    int dyDirection = 0;
                    if (entities[i][6] == 0) {
                        dyDirection = -1;
                    } else if (entities[i][6] == 1) {
                        dxDirection = 1;
                    } else if (entities[i][6] == 2) {
                        dyDirection = 1;
                    } else if (entities[i][6] == 3) {
                        dxDirection = -1;
                    }
                    // Linear over 500 time units per 56-pixel tile: a timer of 250 puts the
                    // creature 28 pixels along its direction. The position is set before dt is
                    // added, so it reflects the timer from the previous call.
                    int dxIncrement = (entities[i][7] * 56) / 500;
                    entities[i][2] = (entities[i][4] * 56) + (dxIncrement * dxDirection);
                    int dyIncrement = (entities[i][7] * 56) / 500;
                    entities[i][3] = (entities[i][5] * 56) + (dyIncrement * dyDirection);
                    entities[i][7] += dt;
                    // On completing a step, the tile is committed, the pixel position snaps to the
                    // new tile origin and the timer resets. With steps left, state 5 hands the
                    // choice of the next direction to updateEntities; otherwise the stop animation
                    // starts.
                    if (entities[i][7] > 500) {
                        moved = true;
                        entities[i][8]--;
                        entities[i][4] += dxDirection;
                        entities[i][5] += dyDirection;
                        entities[i][2] = entities[i][4] * 56;
                        entities[i][3] = entities[i][5] * 56;
                        entities[i][7] = 0;
                        if (entities[i][8] <= 0) {
                            setState(i, 3);
                        } else {
                            setState(i, 5);
                        }
                    }
                } else if (entities[i][1] == 3) {
                    if (entitySprites[i].isFinished()) {
                        setState(i, 0);
                    }
                } else if (entities[i][1] == 4) {
                    // Columns 2 and 3 now hold an offset from the tile origin, which draw adds to
                    // tile times 56. zOffsetStart is 1 + t(t+1)/2, so the fall grows like t
                    // squared over 2000 and overtakes the linear rise. Example with t 1000 and
                    // height 320: fall 500, rise -320, y offset 180. The loop runs t times per
                    // call.
                    entities[i][7] += dt;
                    int zOffsetStart = 1;
                    for (int j = 1; j <= entities[i][7]; j++) {
                        zOffsetStart += j;
                    }
                    int zOffset = zOffsetStart / 1000;
                    int dx = 100;
                    // The creature drifts 100 pixels per 1000 time units, leftward when facing 3.
                    if (entities[i][6] == 3) {
                        dx = -100;
                    }
                    entities[i][2] = (dx * entities[i][7]) / 1000;
                    entities[i][3] = zOffset + ((-(Display2.getHeight() / 10) * entities[i][7]) / 100);
                    // State -1 drops the creature from tick, draw and the queries. Its type stays
                    // 0, so spawn will not reuse the slot.
                    if (entities[i][3] > Display2.getHeight()) {
                        setState(i, -1);
                    }
                }
            }
        }
        return moved;
    }

    /**
     * Sprites are assigned only for type 0. Facing 2 or 3 selects the lower index of each pair.
     * States 5 and -1 keep whatever sprite is already set.
     */
    private void setState(int p_index, int p_state) {
        entities[p_index][1] = p_state;
        switch (p_state) {
            case 0:
                if (entities[p_index][0] == 0) {
                    entitySprites[p_index] = sprites[3].copy();
                }
                break;
            case 1:
                if (entities[p_index][0] == 0) {
                    if (entities[p_index][6] == 3 || entities[p_index][6] == 2) {
                        entitySprites[p_index] = sprites[1].copy();
                    } else {
                        entitySprites[p_index] = sprites[2].copy();
                    }
                }
                break;
            case 2:
                if (entities[p_index][0] == 0) {
                    if (entities[p_index][6] == 3 || entities[p_index][6] == 2) {
                        entitySprites[p_index] = sprites[4].copy();
                    } else {
                        entitySprites[p_index] = sprites[5].copy();
                    }
                }
                break;
            case 3:
                if (entities[p_index][0] == 0) {
                    if (entities[p_index][6] == 3 || entities[p_index][6] == 2) {
                        entitySprites[p_index] = sprites[6].copy();
                    } else {
                        entitySprites[p_index] = sprites[7].copy();
                    }
                }
                break;
            case 4:
                if (entities[p_index][0] == 0) {
                    entitySprites[p_index] = sprites[0].copy();
                }
                break;
        }
    }

    /**
     * Passing the tile's own x as the player x makes the knock direction a coin flip.
     */
    public final void attackAt(int p_tileX, int p_tileY) {
        attackFrom(p_tileX, p_tileY, p_tileX);
    }

    /**
     * Knocks the first creature on the tile that is neither removed nor already flying, and
     * returns after that single creature. The direction is away from the player: player left of
     * the tile gives 1, equal x gives a random 1 or 3, otherwise 3. State 4's sprite ignores
     * direction, so setting it after setState is fine.
     */
    public final void attackFrom(int p_tileX, int p_tileY, int p_playerTileX) {
        for (int i = 0; i < entities.length; i++) {
            if (entities[i][1] != -1 && entities[i][1] != 4 && entities[i][4] == p_tileX && entities[i][5]
                == p_tileY) {
                entities[i][7] = 0;
                setState(i, 4);
                if (p_playerTileX < p_tileX) {
                    entities[i][6] = 1;
                } else if (p_playerTileX == p_tileX) {
                    entities[i][6] = (MathUtil.nextRandom() % 2 == 0) ? 1 : 3;
                } else {
                    entities[i][6] = 3;
                }
                return;
            }
        }
    }

    /**
     * Checks each live, non-flying creature's tile. If the tile is solid, has flag 12 in
     * EventLog at x + y * mapWidth, or has tile type 51, the creature is knocked into state 4
     * with its timer reset.
     */
    public final void resetBlocked(TileMap p_map) {
        EventLog hazards = EventLog.getInstance();
        for (int i = 0; i < entities.length; i++) {
            if (entities[i][1] != -1 && entities[i][1] != 4) {
                int tileX = entities[i][4];
                int tileY = entities[i][5];
                boolean inGas = false;
                boolean onVent = false;
                if (hazards.getHazard(tileX + (tileY * p_map.getMapWidth())) == 12) {
                    inGas = true;
                }
                if (p_map.getTileType(tileX, tileY) == 51) {
                    onVent = true;
                }
                if (p_map.isSolidAt(tileX, tileY) || inGas || onVent) {
                    entities[i][7] = 0;
                    setState(i, 4);
                }
            }
        }
    }

    /**
     * A flying creature is drawn from its tile origin plus its arc offset even on unrevealed
     * tiles. Other live creatures are drawn at their interpolated pixel position only when their
     * tile is revealed.
     */
    public final void draw(Graphics p_graphics, int p_xCamera, int p_yCamera) {
        for (int i = 0; i < entities.length; i++) {
            if (entitySprites[i] != null && entities[i][0] != -1) {
                if (entities[i][1] == 4) {
                    int translateX = (((entities[i][4] * 56) + entities[i][2]) - p_xCamera);
                    int translateY = (((entities[i][5] * 56) + entities[i][3]) - p_yCamera);
                    entitySprites[i].draw(p_graphics, translateX, translateY);
                } else if (entities[i][1] != -1 && map.isRevealed(entities[i][5] * map.getMapWidth() + entities[i][4])) {
                    int translateX = entities[i][2] - p_xCamera;
                    int translateY = entities[i][3] - p_yCamera;
                    entitySprites[i].draw(p_graphics, translateX, translateY);
                }
            }
        }
    }

    /**
     * With headOn false, it reports a creature in state 2, 3 or 5 standing on the digger's
     * tile. With it true, only states 2 and 3 count, and the creature must face opposite to the
     * digger and stand on the digger's tile. The exception is a creature facing down met by a
     * digger facing up, which matches one row above.
     */
    public final boolean isTileOccupied(DiggerController digger, boolean headOn) {
        int direction = digger.getDirection();
        int diggerTileX = digger.getTileX();
        int diggerTileY = digger.getTileY();
        for (int i = 0; i < entities.length; i++) {
            int entityState = entities[i][1];
            if (!headOn && (entityState == 2 || entityState == 3 || entityState == 5)) {
                if (entities[i][4] == diggerTileX && entities[i][5] == diggerTileY) {
                    return true;
                }
            } else {
                if (headOn && (entityState == 2 || entityState == 3)) {
                    boolean conditionsMet = false;
                    int entityDY = 0;
                    if (entities[i][6] == 0 && direction == 2) {
                        conditionsMet = true;
                    } else if (entities[i][6] == 1 && direction == 3) {
                        conditionsMet = true;
                    } else if (entities[i][6] == 2 && direction == 0) {
                        conditionsMet = true;
                        entityDY = 1;
                    } else if (entities[i][6] == 3 && direction == 1) {
                        conditionsMet = true;
                    }
                    // Example: digger at (4,6) facing 0, creature at (4,5) facing 2 in state 2, so
                    // 5 + 1 equals 6 and the result is true.
                    if (conditionsMet && entities[i][4] == diggerTileX && entities[i][5] + entityDY == diggerTileY) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Unlike isTileOccupied, idle creatures (state 0) count here as well.
     */
    public final boolean isOccupiedAt(int p_tileX, int p_tileY) {
        for (int i = 0; i < entities.length; i++) {
            int state = entities[i][1];
            if ((state == 2 || state == 3 || state == 5 || state == 0)) {
                if ((entities[i][4] == p_tileX && entities[i][5] == p_tileY)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * While a creature walks, its tile columns still hold the tile it left, so the tile ahead is
     * its destination.
     */
    public final boolean isTargetedAt(int p_tileX, int p_tileY) {
        for (int i = 0; i < entities.length; i++) {
            int state = entities[i][1];
            if (state == 2 || state == 3 || state == 5) {
                int dx = 0;
                int dy = 0;
                if (entities[i][6] == 0) {
                    dy = -1;
                } else if (entities[i][6] == 1) {
                    dx = 1;
                } else if (entities[i][6] == 2) {
                    dy = 1;
                } else if (entities[i][6] == 3) {
                    dx = -1;
                }
                if (((entities[i][4] + dx) == p_tileX) && ((entities[i][5] + dy) == p_tileY)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Matches only idle creatures (state 0) and creatures playing the stop animation (state 3).
     */
    public final boolean isWaitingAt(int p_tileX, int p_tileY) {
        for (int i = 0; i < entities.length; i++) {
            if (((entities[i][1] == 0) || (entities[i][1] == 3))
                && ((entities[i][4] == p_tileX) && (entities[i][5] == p_tileY))) {
                return true;
            }
        }
        return false;
    }
}
