/*
 * JUnit tests that drive the shared emulated game from the main menu the way a player would, and
 * read the game's private fields by reflection to check the results. Before each test the midlet
 * is put back on the main menu on its own thread. play then sets the static Progress tables so the
 * map opens on one level, presses through to it, and clears the goals and speech. Tests share the
 * one midlet and the static fields of Progress and GameScreen, so a test that changes such a
 * field, like bagUpgrades, sets it back itself.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.Test;

/** The level's events, free camera, pause and the endless level, run from the main menu as a player runs them. */
public class LevelEventsTest {

    static MainMidlet m;

    static int getInt(Object o, String name) throws Exception {
        // Reads a private field by reflection and unboxes it; the field must hold an Integer.
        return ((Integer) Emulator.field(o, name)).intValue();
    }

    /** Back to the main menu between tests, on the game's own thread. */
    @Before
    public void toMainMenu() throws Exception {
        m = Emulator.start();
        // start may return a midlet that an earlier test left on any screen, so this waits until
        // it has reached at least the main menu.
        Emulator.waitFor(() -> m.screen >= MainMidlet.MAIN_MENU);
        // The screen change is queued with callSerially so it runs on the game's thread and does
        // not race its loop.
        Display.getDisplay(m).callSerially(() -> m.setScreen(MainMidlet.MAIN_MENU));
        Emulator.frames(3);
        assertEquals(MainMidlet.MAIN_MENU, m.screen);
    }

    /** Opens the level on the map as the player does, and plays past the goals and the intro speech. */
    static GameScreen play(int level) throws Exception {
        // Every one of the 31 level entries is set to 1 and only the chosen level to 0, with
        // currentLevel pointing at it, so the map opens on that level.
        for (int i = 0; i < 31; i++) {
            Progress.levelStates[i] = 1;
        }
        Progress.levelStates[level] = 0;
        Progress.currentLevel = (byte) level;
        // Cleared so the treasure test can expect exactly one treasure in slot 2.
        Progress.treasuresFound[2] = 0;
        Emulator.key(-6);
        Emulator.waitForScreen(MainMidlet.MAP);
        Emulator.frames(5);
        Emulator.key(Emulator.action(Canvas.FIRE));
        Emulator.waitForScreen(MainMidlet.LEVEL);
        GameScreen game = m.gameScreen;
        // Up to 40 fire presses until the state is 1, the playing state the tests check, and no
        // speech or treasure popup is waiting.
        for (int i = 0; i < 40 && (game.getState() != 1 || busy(game)); i++) {
            Emulator.key(Emulator.action(Canvas.FIRE));
        }
        assertEquals(level, game.getLevelIndex());
        return game;
    }

    /** A speech dialog or the treasure popup waits for fire. */
    static boolean busy(GameScreen game) throws Exception {
        return ((AudioPlayer) Emulator.field(game, "textPanel")).hasDialog() || ((ResultPanel) Emulator.field(game, "treasurePopup")).state == 2;
    }

    static void dig(GameScreen game) throws Exception {
        // Fire when a dialog, the treasure popup or state 5 waits for it; otherwise down, one dig
        // stroke.
        Emulator.key(Emulator.action(busy(game) || game.getState() == 5 ? Canvas.FIRE : Canvas.DOWN));
    }

    @Test
    public void diggingDownLevel14MeetsItsTargetRandomEventTreasureMonstersAndCaveIns() throws Exception {
        GameScreen game = play(14);
        // Live views of the level's monster slots and cave-in tiles; -1 in a monster's first entry
        // or in a tile slot marks it empty.
        int[][] monsters = (int[][]) Emulator.field(Emulator.field(game, "mapState"), "entities");
        int[] caveIns = ((Spawner) Emulator.field(game, "spawner")).tiles;
        boolean event = false, treasure = false, monster = false, caveIn = false;
        // At most 250 strokes, stopping early once all four things have been seen and play is back
        // in state 1.
        for (int i = 0; i < 250 && !(event && treasure && monster && caveIn && game.getState() == 1); i++) {
            event |= game.getState() == 10;
            treasure |= ((ResultPanel) Emulator.field(game, "treasurePopup")).state == 2;
            for (int[] monsterData : monsters) {
                monster |= monsterData[0] != -1;
            }
            for (int tile : caveIns) {
                caveIn |= tile != -1;
            }
            dig(game);
        }
        // The first target's third entry must read 1 after the dig.
        assertEquals(1, ((int[][]) Emulator.field(game, "targets"))[0][2]);
        assertTrue(event);
        assertEquals(1, game.getState());
        assertTrue(treasure);
        assertEquals(1, Progress.treasuresFound[2]);
        assertTrue(monster);
        assertTrue(caveIn);
    }

    @Test
    public void fromLevel5TheShopAlsoSellsTheDiggerUpgrade() throws Exception {
        MissionScreen shop = (MissionScreen) Emulator.field(m.gameScreen, "shop");
        // a sale (event 4) still on the shop when the level loads: the level's shop opens at list prices
        Display.getDisplay(m).callSerially(() -> shop.pricePercent = -50);
        GameScreen game = play(14);
        Display.getDisplay(m).callSerially(() -> GameScreen.gold = 6000);
        DiggerController digger = (DiggerController) Emulator.field(game, "player");
        Emulator.key(Emulator.action(Canvas.LEFT));
        // One step left puts the digger on tile 1, where fire opens the shop (state 3).
        Emulator.waitFor(() -> digger.getTileX() == 1 && digger.getState() == 0);
        Emulator.key(Emulator.action(Canvas.FIRE));
        Emulator.waitFor(() -> game.getState() == 3);
        // Right through the offers until slot 10 is selected, firing past any dialog, at most 30
        // presses.
        for (int i = 0; i < 30 && (busy(game) || shop.slots[shop.selected] != 10); i++) {
            Emulator.key(Emulator.action(busy(game) ? Canvas.FIRE : Canvas.RIGHT));
        }
        Emulator.key(-6);
        // 6000 gold drops to 1000 only if the upgrade sells at its list price of 5000.
        Emulator.waitFor(() -> GameScreen.gold == 1000);
        assertEquals(1, GameScreen.bagUpgrades);
        // bagUpgrades is static and shared, so it is set back for the other tests.
        GameScreen.bagUpgrades = 0;
    }

    @Test
    public void theMapButtonFreesTheCameraToScrollWithTheArrowsAndBackBringsItToTheDigger() throws Exception {
        GameScreen game = play(14);
        int x = getInt(game, "scrollX"), y = getInt(game, "scrollY");
        Animation button = (Animation) Emulator.field(game, "mapButton");
        // x is 360 less the button's width; y passes the energy panel's and the digits' heights
        // and goes three quarters down into the button.
        Emulator.tap(360 - button.getWidth(), ((Animation) Emulator.field(game, "energyPanel")).getHeight()
            + ((Animation) Emulator.field(game, "digits")).getHeight() + button.getHeight() * 3 / 4);
        assertEquals(2, game.getState());
        // In state 2 the first soft key shows 5, the back action used below.
        assertEquals(5, Display2.softKeys[0]);
        for (int action : new int[] {Canvas.RIGHT, Canvas.DOWN}) {
            // Each arrow is held for 10 frames, about 600 ms, so the free camera scrolls right and
            // then down.
            Display2.canvas.keyPressed(Emulator.action(action));
            Emulator.frames(10);
            Display2.canvas.keyReleased(Emulator.action(action));
        }
        assertTrue(getInt(game, "scrollX") > x);
        assertTrue(getInt(game, "scrollY") > y);
        // Back returns to state 1 and puts the scroll back exactly where it started.
        Emulator.key(-6);
        Emulator.frames(20);
        assertEquals(1, game.getState());
        assertEquals(x, getInt(game, "scrollX"));
        assertEquals(y, getInt(game, "scrollY"));
    }

    @Test
    public void softKey9PausesTheLevelAndFireOrTheSoftKeyResumesIt() throws Exception {
        GameScreen game = play(14);
        // Soft key slot 0 shows 9 while playing; pressing it pauses and the slot turns to 1.
        assertEquals(9, Display2.softKeys[0]);
        Emulator.key(-6);
        assertEquals(Boolean.TRUE, Emulator.field(game, "paused"));
        assertEquals(1, Display2.softKeys[0]);
        Emulator.key(Emulator.action(Canvas.DOWN));
        // The digger's row must still read 3 after DOWN while paused.
        assertEquals(3, ((DiggerController) Emulator.field(game, "player")).getTileY());
        Emulator.key(Emulator.action(Canvas.FIRE));
        assertEquals(Boolean.FALSE, Emulator.field(game, "paused"));
        assertEquals(9, Display2.softKeys[0]);
        Emulator.key(-6);
        assertEquals(Boolean.TRUE, Emulator.field(game, "paused"));
        Emulator.key(-6);
        assertEquals(Boolean.FALSE, Emulator.field(game, "paused"));
        assertEquals(1, game.getState());
    }

    /** Runs the clock of the endless level out, on the game's own thread, and waits for its results. */
    static void timeUp(GameScreen game) throws Exception {
        // timeLeft is private, so it is set by reflection inside the queued task, and the checked
        // exception is wrapped because Runnable cannot throw it.
        Display.getDisplay(m).callSerially(() -> {
            try {
                java.lang.reflect.Field time = GameScreen.class.getDeclaredField("timeLeft");
                time.setAccessible(true);
                // One millisecond left, so the next game tick ends the clock and moves to the
                // results, state 7.
                time.setInt(game, 1);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Emulator.waitFor(() -> game.getState() == 7);
        Emulator.frames(5);
    }

    @Test
    public void theEndlessLevelCountsTimeDepthAndScoreKeepsTheBestAndOffersReplayAndTheMenu() throws Exception {
        Progress.tutorialBest = 0;
        // DOWN and then the first soft key pick the main menu entry that opens the endless level.
        Emulator.key(Emulator.action(Canvas.DOWN));
        Emulator.key(-6);
        Emulator.waitForScreen(MainMidlet.LEVEL);
        GameScreen game = m.gameScreen;
        assertEquals(GameTables.ENDLESS_LEVEL, game.getLevelIndex());
        // below the first screen (row 20) the bands are cut with tunnels and shafts (base type 8)
        TileMap map = (TileMap) Emulator.field(game, "map");
        boolean cut = false;
        // Scans every cell from the first one of row 20 to the end of the map for base type 8.
        for (int i = 20 * map.getMapWidth(); i < map.getMapWidth() * map.getMapHeight(); i++) {
            cut |= map.getBaseTileType(i) == 8;
        }
        assertTrue(cut);
        int time = 0, score = 0, gain = 0;
        // Digs until the depth counter reaches 2, keeping the time left while still at depth 0 and
        // the size of the last score jump.
        for (int i = 0; i < 400 && getInt(game, "tutorialLevel") < 2; i++) {
            if (getInt(game, "tutorialLevel") == 0) {
                time = getInt(game, "timeLeft");
            }
            int now = getInt(game, "tutorialScore");
            if (now > score) {
                gain = now - score;
                score = now;
            }
            dig(game);
        }
        assertEquals(2, getInt(game, "tutorialLevel"));
        // More time left at depth 2 than at depth 0 shows that reaching a depth adds time.
        assertTrue(getInt(game, "timeLeft") > time);
        // each vein is worth 1250 for each depth level reached; rows from 20 on hold veins
        assertEquals(2500, gain);
        for (int i = 0; i < 40 && getInt(game, "tutorialScore") == score; i++) {
            dig(game);
        }
        // The next vein scores 3750, which is 1250 × 3.
        assertEquals(score + 3750, getInt(game, "tutorialScore"));
        score = getInt(game, "tutorialScore");
        timeUp(game);
        // The time-up results store the score as the best.
        assertEquals(score, Progress.tutorialBest);
        // Soft key 39 on the results replays; the run restarts with score 0 and more than 50000 on
        // the clock.
        assertEquals(39, Display2.softKeys[0]);
        Emulator.key(-6);
        Emulator.waitFor(() -> m.screen == MainMidlet.LEVEL && game.getState() == 1);
        assertEquals(0, getInt(game, "tutorialScore"));
        assertTrue(getInt(game, "timeLeft") > 50000);
        timeUp(game);
        // The replay scored nothing, so the best from the first run stays.
        assertEquals(score, Progress.tutorialBest);
        // Soft key slot 1 shows 13 here, and -7 returns to the main menu.
        assertEquals(13, Display2.softKeys[1]);
        Emulator.key(-7);
        Emulator.waitForScreen(MainMidlet.MAIN_MENU);
    }
}
