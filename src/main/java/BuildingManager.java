import javax.microedition.lcdui.Graphics;

public final class BuildingManager {
    private Animation[] animations = new Animation[animationIds.length];
    private static final int[] animationIds = {131240};
    private int[] buildingTypes;       // type per tile
    private int[] buildingSubTypes;    // sub-type per tile
    private int[] frameTimers;         // animation timers per tile
    private static BuildingManager instance = null;

    protected BuildingManager() {
        int count = animationIds.length;
        for (int i = count - 1; i >= 0; i--) {
            animations[i] = new Animation(Animation.newFrameData(animationIds[i]), true);
            animations[i].setSequence(0, 1, false);
        }
    }

    public static BuildingManager getInstance() {
        if (instance == null) {
            instance = new BuildingManager();
        }
        return instance;
    }

    /**
     * Initialize building slots for a map.
     */
    public final void initialize(TileMap map) {
        buildingTypes = new int[map.getTileCount()];
        buildingSubTypes = new int[map.getTileCount()];
        frameTimers = new int[map.getTileCount()];
        int count = buildingTypes.length;

        for (int i = count - 1; i >= 0; i--) {
            buildingTypes[i] = -1;
            buildingSubTypes[i] = 0;
        }
    }

    /**
     * Set the building at a map position.
     */
    public final void setBuilding(int mapIndex, int type, int aux) {
        if (type == -2) {
            // Gold vein
            buildingTypes[mapIndex] = type;
            buildingSubTypes[mapIndex] = aux;
            return;
        }

        buildingTypes[mapIndex] = type;
        buildingSubTypes[mapIndex] = aux;
        frameTimers[mapIndex] = MathUtil.nextRandom() % animations[buildingTypes[mapIndex] + buildingSubTypes[mapIndex]].getDuration();
    }

    /**
     * Get the gold amount at a gold vein position.
     */
    public final int getMoney(int mapIndex) {
        return buildingTypes[mapIndex] == -2 ? buildingSubTypes[mapIndex] : 0;
    }

    /**
     * Remove an amount of gold from a vein; an emptied vein is cleared.
     */
    public final void spendMoney(int mapIndex, int amount) {
        if (buildingTypes[mapIndex] == -2) {
            buildingSubTypes[mapIndex] = Math.max(0, buildingSubTypes[mapIndex] - amount);
            if (buildingSubTypes[mapIndex] == 0) {
                buildingTypes[mapIndex] = -1;
            }
        }
    }

    /**
     * Remove one unit of gold from a vein.
     */
    public final void consumeVeinMoney(int mapIndex) {
        if (buildingTypes[mapIndex] == -2) {
            spendMoney(mapIndex, 1);
        }
    }

    /**
     * Clear a building slot.
     */
    public final void clearBuilding(int mapIndex) {
        buildingTypes[mapIndex] = -1;
    }

    /**
     * Reduce gold by 25% at a vein.
     */
    public final void decayMoney(int mapIndex) {
        if (buildingTypes[mapIndex] == -2 && buildingSubTypes[mapIndex] > 0) {
            buildingSubTypes[mapIndex] -= buildingSubTypes[mapIndex] * 25 / 100;
        }
    }

    /**
     * Add gold at a vein position.
     */
    public final void addMoney(int mapIndex, int amount) {
        if (buildingTypes[mapIndex] == -2 || buildingTypes[mapIndex] == -1) {
            buildingTypes[mapIndex] = -2;
            buildingSubTypes[mapIndex] += amount;
        }
    }

    /**
     * Draw the building at a tile position.
     */
    public final void draw(Graphics g, int mapIndex, int screenX, int screenY) {
        if (buildingTypes[mapIndex] <= -1) {
            return;
        }
        Animation sprite = animations[buildingTypes[mapIndex] + buildingSubTypes[mapIndex]];
        sprite.drawAtTime(g, screenX, screenY,
            frameTimers[mapIndex] % sprite.getDuration());
    }

    /**
     * Advance all animation frame timers.
     */
    public final int advanceFrames(int elapsed) {
        int count = buildingTypes.length;
        for (int i = count - 1; i >= 0; i--) {
            frameTimers[i] = Math.min(frameTimers[i] + elapsed, 9999999);
        }
        return -1;
    }

    public final int getType(int mapIndex) {
        return buildingTypes[mapIndex];
    }

    /**
     * Sum money in a 7x7 area around (x, y).
     * Money near the center is worth more.
     */
    public final int sumNearbyMoney(int x, int y, int mapWidth, int mapHeight) {
        int total = 0;
        int startX = Math.max(0, x - 3);
        int startY = Math.max(0, y - 3);
        int endX = Math.min(mapWidth - 1, x + 3);
        int endY = Math.min(mapHeight - 1, y + 3);

        for (int row = startY; row <= endY; row++) {
            for (int col = startX; col <= endX; col++) {
                int idx = col + row * mapWidth;
                if (buildingTypes[idx] == -2) {
                    total += buildingSubTypes[idx] * (6 - Math.abs(col - x) - Math.abs(row - y));
                }
            }
        }

        return total;
    }
}
