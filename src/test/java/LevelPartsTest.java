/*
 * Tests the level's parts on their own: a GameScreen is built outside the game loop, loaded step
 * by step, and its map, digger and monster state are taken out by reflection. Each test then
 * shapes cells with placeTile and drives single inputs, blasts and monster ticks by calling the
 * parts' update methods with fixed time steps. It checks the resulting tiles, gold amounts, fog
 * and states. The static fields are shared by all tests and replaced on each load; effects is the
 * one object kept from test to test.
 */
import static org.junit.Assert.*;


import org.junit.BeforeClass;
import org.junit.Test;

/** The level parts: loading a level file, digging, blasts, monsters and fog, as GameScreen joins them. */
public class LevelPartsTest {

    static LevelData data;
    static TileMap map;
    static MapState monsters;
    /**
     * One effect spawner shared by every test; the gold test resets it before counting effects.
     */
    static EffectSpawner effects = new EffectSpawner(0);
    static DiggerController digger;
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        // The parts need the booted MIDlet; boot returns at once if another test class has already
        // booted it.
        Emulator.boot();
    }

    static Object field(String name) throws Exception {
        return Emulator.field(game, name);
    }

    /** Loads a level through GameScreen and takes its parts. */
    static void load(int level) throws Exception {
        game = new GameScreen();
        // All init parts, then all load steps, each in ascending order, leave a fully loaded
        // level.
        for (int part = 0; part <= 6; part++) {
            game.init(part);
        }
        for (int step = 0; step <= 6; step++) {
            game.loadLevel(level, step);
        }
        // The loaded level's data is kept in a static field of GameScreen.
        data = GameScreen.levelData;
        map = (TileMap) field("map");
        digger = (DiggerController) field("player");
        monsters = (MapState) field("mapState");
    }

    static int at(int x, int y) {
        // Row-major index; on a map 10 wide, (2, 4) gives 2 + 4 × 10 = 42.
        return x + y * map.getMapWidth();
    }

    /** Sets a cell to base 30 with the given top (-98 none) and no vein. */
    static void set(int x, int y, int top) {
        // -99 for the base or top leaves that part as it is, which the second call relies on;
        // spending 9999 on the cell takes away whatever gold it held.
        map.placeTile(at(x, y), 30, -98, false, false);
        BuildingManager.getInstance().spendMoney(at(x, y), 9999);
        if (top != -98) {
            map.placeTile(at(x, y), -99, top, false, false);
        }
    }

    /** A blast and the map's steps until it has run out. */
    static void blast(int x, int y, int direction, int power) {
        map.explodeDynamite(x, y, direction, power, effects, monsters);
        // Ten map steps of 200 ms each let the blast run through.
        for (int i = 0; i < 10; i++) {
            map.update(200, effects, monsters);
        }
    }

    /** One direction input, then frames until the digger is idle again; returns the input's result. */
    static int input(int direction) {
        int result = digger.onDirectionInput(direction, monsters);
        // Up to 400 updates of 25 ms, 10 s of game time, until the digger is idle (state 0).
        for (int i = 0; i < 400 && digger.getState() != 0; i++) {
            digger.update(25, effects, monsters);
        }
        return result;
    }

    @Test
    public void aLevelLoadsFromItsFile() throws Exception {
        load(6);
        assertEquals(10, map.getMapWidth());
        assertEquals(20, map.getMapHeight());
        assertEquals(30, map.getBaseTileType(at(0, 4)));
        assertEquals(12, map.getBaseTileType(at(1, 3)));
        assertEquals(44, map.getTileType(0, 19));
        // The level file places at least five gold cells.
        assertTrue(countGold() >= 5);
        assertArrayEquals(new byte[] {2, 3}, data.startPosition);
        assertTrue(map.isRevealed(at(2, 3)));
        assertFalse(map.isRevealed(at(2, 15)));
        // the forced rectangle keeps its tunnel pocket under fog, though tunnels open by themselves
        assertTrue(map.isWalkable(at(7, 12)));
        assertFalse(map.isRevealed(at(7, 12)));
        assertFalse(map.isRevealed(at(7, 11)) || map.isRevealed(at(7, 13)));
        Actor[] actors = null;
        Target[] targets = null;
        // Layer type 6 holds the actors and type 7 the targets.
        for (int n = 0; n < data.layers.length; n++) {
            if (data.layers[n].type == 6) {
                actors = ((ActorLayer) data.layers[n].data).actors;
            } else if (data.layers[n].type == 7) {
                targets = ((TargetLayer) data.layers[n].data).targets;
            }
        }
        assertEquals(3, actors.length);
        assertEquals(1, actors[1].type);
        assertEquals(2, data.enemyConfig);
        assertArrayEquals(new byte[] {7, 12}, ((PairReader) targets[1].data).position);
    }

    static int countGold() {
        int count = 0;
        for (int i = 0; i < map.getTileCount(); i++) {
            if (map.isGoldTile(i)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void bDiggingStepsEachTileAsItsTypeSays() throws Exception {
        load(0);
        set(2, 4, -98);
        // A stroke into a bare base-30 cell returns 16 and leaves the cell walkable.
        assertEquals(16, input(2));
        assertTrue(map.isWalkable(at(2, 4)));
        set(3, 3, 43);
        // Base 0 under top 43: one stroke turns the top into 42 and three strokes clear it to 0.
        map.placeTile(at(3, 3), 0, -99, false, false);
        input(1);
        assertEquals(42, map.getTileTypeAt(at(3, 3)));
        input(1);
        input(1);
        assertEquals(0, map.getTileTypeAt(at(3, 3)));
        set(1, 3, 44);
        // Top 44 refuses the stroke: the input returns -1 and the tile is unchanged.
        assertEquals(-1, input(3));
        assertEquals(44, map.getTileTypeAt(at(1, 3)));
        // gold: one unit a stroke, the top follows the amount left
        set(3, 3, 33);
        // Three units of gold on the cell; one stroke returns 6, the effects report 15, and the
        // top drops from 33 to 32.
        BuildingManager.getInstance().setBuilding(at(3, 3), -2, 3);
        effects.reset();
        assertEquals(6, input(1));
        assertEquals(15, effects.update(500, false));
        assertEquals(32, map.getTileTypeAt(at(3, 3)));
        // Filling the bag to its capacity at the current upgrade raises the dig-out flag, and a
        // stroke with a full bag returns -2.
        for (int i = 0; i < GameTables.BAG_CAPACITY[GameScreen.bagUpgrades]; i++) {
            digger.digOnce();
        }
        assertTrue(digger.consumeDigOutFlag());
        assertEquals(-2, input(1));
        // Clears the count so the bonus stroke below is not refused.
        digger.resetDigCount();
        set(3, 3, 40);
        input(1);
        // A stroke on top 40 gives a bonus of 2000 and leaves top 39.
        assertEquals(2000, digger.getBonus());
        assertEquals(39, map.getTileTypeAt(at(3, 3)));
        // a fatal base under the digger kills it
        game.requestState(1);
        // The state is made 1 first, then base 57 goes under the digger; two more updates bring
        // the death state 8.
        game.update(50);
        map.placeTile(digger.getTileIndex(), 57, -98, false, false);
        game.update(50);
        game.update(50);
        assertEquals(8, game.getState());
    }

    @Test
    public void cBlastSplitsGoldAndStopsAtStoppingTiles() throws Exception {
        load(0);
        // Rows 5 to 7 from x 2 to 7 are bared so the rightward blast from (2, 6) has only the gold
        // and the 44 in its way.
        for (int x = 2; x < 8; x++) {
            set(x, 6, -98);
            set(x, 5, -98);
            set(x, 7, -98);
        }
        set(4, 6, 35);
        // Six units of gold at (4, 6); the asserts expect 2 in the cell above and 2 in the cell
        // below after the blast.
        BuildingManager.getInstance().setBuilding(at(4, 6), -2, 6);
        set(6, 6, 44);
        blast(2, 6, 1, 5);
        assertTrue(map.isWalkable(at(3, 6)) && map.isWalkable(at(4, 6)) && map.isWalkable(at(5, 6)));
        assertEquals(44, map.getTileTypeAt(at(6, 6)));
        // The blast stops at the 44 at x 6, so x 7 keeps its plain base.
        assertEquals(30, map.getTileTypeAt(at(7, 6)));
        assertEquals(2, BuildingManager.getInstance().getMoney(at(4, 5)));
        assertEquals(2, BuildingManager.getInstance().getMoney(at(4, 7)));
        assertEquals(32, map.getTileTypeAt(at(4, 5)));
        // on the surface row, gold under the empty sky goes down only
        set(3, 3, -98);
        set(4, 3, 35);
        // Four units of gold on row 3; the asserts expect 3 of them to land below at (4, 4).
        BuildingManager.getInstance().setBuilding(at(4, 3), -2, 4);
        set(4, 4, -98);
        set(5, 3, 44);
        blast(2, 3, 1, 5);
        assertEquals(3, BuildingManager.getInstance().getMoney(at(4, 4)));
        // a split leftward blast: the right branch goes on after the left one has stopped
        for (int x = 1; x < 9; x++) {
            set(x, 9, 43);
        }
        set(2, 9, 44);
        // A leftward blast from x 4 with power 6 stops at the 44 at x 2, while the right branch
        // still reaches x 7 but not x 8.
        blast(4, 9, 3, 6);
        assertTrue(map.isWalkable(at(7, 9)));
        assertEquals(43, map.getTileTypeAt(at(8, 9)));
        // a blast through the blocking edge column stops at the map's edge
        set(1, 12, 43);
        set(3, 12, 44);
        // Base 12 at column 0. The last cell of row 11 is the index just before (0, 12), and it
        // must keep its 43 when the blast reaches the edge.
        map.placeTile(at(0, 12), 12, -98, false, false);
        set(map.getMapWidth() - 1, 11, 43);
        blast(2, 12, 3, 4);
        assertTrue(map.isWalkable(at(1, 12)));
        assertEquals(43, map.getTileTypeAt(at(map.getMapWidth() - 1, 11)));
    }

    @Test
    public void dMonstersWalkToTheDiggerAndFogOpensAroundIt() throws Exception {
        load(0);
        // A fresh monster state for this test in place of the level's own.
        monsters = new MapState(2, map);
        assertTrue(monsters.spawn(0, 8, 3));
        // Six entity updates aim the monster spawned at (8, 3) at the digger, then ticks of 25 ms
        // walk it to (7, 3).
        for (int i = 0; i < 6; i++) {
            monsters.updateEntities(digger);
        }
        for (int i = 0; i < 100 && !monsters.isOccupiedAt(7, 3); i++) {
            monsters.tick(25);
        }
        assertTrue(monsters.isOccupiedAt(7, 3));
        // A rightward blast of power 2 from (6, 3) reaches (7, 3) and leaves the cell free of the
        // monster.
        map.explodeDynamite(6, 3, 1, 2, effects, monsters);
        assertFalse(monsters.isOccupiedAt(7, 3));

        map.placeTile(at(2, 8), 9, -98, false, false);
        map.placeTile(at(7, 10), 9, -98, false, false);
        map.placeTile(at(5, 10), 9, -98, false, false);
        // Covering the one cell at (5, 10) forces fog there.
        map.coverArea(5, 10, 1, 1);
        assertFalse(map.isRevealed(at(3, 9)));
        // Uncovering at (2, 8) also reveals the diagonal cell (3, 9). The other base-9 cell at (7,
        // 10) opens too, but the covered one at (5, 10) stays hidden.
        map.uncoverAt(at(2, 8));
        assertTrue(map.isRevealed(at(2, 8)) && map.isRevealed(at(3, 9)));
        assertTrue(map.isRevealed(at(7, 10)));
        assertFalse(map.isRevealed(at(5, 10)));
    }
}
