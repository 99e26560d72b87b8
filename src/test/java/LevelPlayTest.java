/*
 * Plays level 2 from the main menu through the emulator as a player would. The jobs run in name
 * order, and each one starts where the one before left the digger, the gold, the tool tray and the
 * game state. job1 stores the level's GameScreen in the static game field that the helpers read.
 * The until helpers poll frame by frame up to a limit and return quietly when it runs out, so the
 * asserts that follow report any failure. power adds 40 for each life to the energy, so energy
 * costs show as plain differences.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 2 played from the main menu as a player plays it, one job after the other in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelPlayTest {

    /**
     * Shared across the jobs; game is set in job1 and read by every later job.
     */
    static MainMidlet m;
    static GameScreen game;

    static Object field(String name) throws Exception {
        return Emulator.field(game, name);
    }

    static int number(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    static DiggerController digger() throws Exception {
        return (DiggerController) field("player");
    }

    static TokenTray tray() throws Exception {
        return (TokenTray) field("actionBar");
    }

    static MissionScreen shop() throws Exception {
        return (MissionScreen) field("shop");
    }

    static int power() throws Exception {
        // For example, 3 lives and no energy give 120.
        return number("lives") * 40 + number("energy");
    }

    static boolean speaking() throws Exception {
        return ((AudioPlayer) field("textPanel")).hasDialog();
    }

    static void until(Callable<Boolean> condition) throws Exception {
        // Defaults to 100 frames, about 6 s.
        until(condition, 100);
    }

    static void until(Callable<Boolean> condition, int frames) throws Exception {
        // Ends at the frame limit without failing.
        for (int i = 0; i < frames && !condition.call(); i++) {
            Emulator.frames(1);
        }
    }

    /** Fires through the speech panel. */
    static void hush() throws Exception {
        // Waits up to 10 frames for speech to start, then fires at most 20 times until it ends.
        until(() -> speaking(), 10);
        for (int i = 0; i < 20 && speaking(); i++) {
            Emulator.key(Emulator.action(Canvas.FIRE));
        }
    }

    /** One step or one dig stroke, once the digger stands still. */
    static void step(int action) throws Exception {
        hush();
        // Waits for a standing digger before and after the key, so the next call starts from rest
        // too.
        until(() -> digger().getState() == 0);
        Emulator.key(Emulator.action(action));
        Emulator.frames(1);
        until(() -> digger().getState() == 0);
    }

    static void walkTo(int x) throws Exception {
        while (digger().getTileX() != x) {
            // Steps one tile toward x per call to step until the digger's column equals x.
            step(digger().getTileX() < x ? Canvas.RIGHT : Canvas.LEFT);
        }
    }

    static int gas() throws Exception {
        // The event log's hazard value at the digger's tile; the jobs read 12 as the vent's gas.
        return EventLog.getInstance().getHazard(digger().getTileIndex());
    }

    @BeforeClass
    public static void start() throws Exception {
        m = Emulator.start();
        Emulator.waitForScreen(MainMidlet.MAIN_MENU);
        // Levels 0 to 2 get state 0 and the current level is 2, so the map opens on level 2.
        for (int i = 0; i < 3; i++) {
            Progress.levelStates[i] = 0;
        }
        Progress.currentLevel = 2;
    }

    @Test
    public void job1GoalsSpeechThenWalkDigAndDieAndRespawnWithTheFade() throws Exception {
        Emulator.key(-6);
        Emulator.waitForScreen(MainMidlet.MAP);
        Emulator.frames(5);
        Emulator.key(Emulator.action(Canvas.FIRE));
        Emulator.waitForScreen(MainMidlet.LEVEL);
        game = m.gameScreen;
        // State 5 shows the goals; fire passes them, speech starts and play is in state 1.
        until(() -> game.getState() == 5);
        assertEquals(2, game.getLevelIndex());
        Emulator.key(Emulator.action(Canvas.FIRE));
        until(() -> speaking());
        assertEquals(1, game.getState());
        // Three lives and no energy: 3 × 40 = 120.
        assertEquals(3 * 40, power());
        step(Canvas.RIGHT);
        assertEquals(3, digger().getTileX());
        // One step right costs 1.
        assertEquals(120 - 1, power());
        step(Canvas.LEFT);
        step(Canvas.DOWN);
        step(Canvas.DOWN);
        assertEquals(4, digger().getTileY());
        // The four moves cost 1 + 1 + 2 + 1, leaving 115.
        assertEquals(120 - 1 - 1 - 2 - 1, power());
        step(Canvas.UP);
        walkTo(4);
        int before = power();
        // Soft key -7 fills the tool tray.
        Emulator.key(-7);
        until(() -> tray().isFull());
        // the vent beside the digger blows for 2 s out of 4; a blast in its gas is fatal
        until(() -> gas() != 12);
        until(() -> gas() == 12);
        Emulator.key(Emulator.action(Canvas.FIRE));
        until(() -> game.getState() == 8);
        assertEquals(8, game.getState());
        until(() -> game.getState() == 9);
        assertEquals(1, digger().getTileX());
        until(() -> game.getState() == 1);
        // Dying in the gas costs 5 + 20 from the power before it, the gold goes back to 0, and the
        // digger comes back at column 1.
        assertEquals(before - 5 - 20, power());
        assertEquals(0, GameScreen.gold);
    }

    @Test
    public void job2GoldFillsTheBagAndIsCashedAtTheSurface() throws Exception {
        // a bonus under the shop: 2000, then 1000
        step(Canvas.DOWN);
        // The two strokes down from column 1 hit bonuses of 2000 and 1000, so the gold reaches
        // 3000.
        step(Canvas.DOWN);
        until(() -> GameScreen.gold == 3000);
        assertEquals(3000, GameScreen.gold);
        walkTo(2);
        step(Canvas.DOWN);
        // After the stroke down at column 2, 2 lives are left.
        assertEquals(2, number("lives"));
        // holding the key digs the vein stroke after stroke until the bag is full
        Display2.canvas.keyPressed(Emulator.action(Canvas.RIGHT));
        // The key is held for up to 400 frames until the dig count reaches the bag's capacity with
        // no upgrade.
        until(() -> digger().getDigCount() == GameTables.BAG_CAPACITY[0], 400);
        Display2.canvas.keyReleased(Emulator.action(Canvas.RIGHT));
        assertFalse(digger().canDig());
        assertEquals(1, number("lives"));
        assertEquals(3000, GameScreen.gold);
        step(Canvas.UP);
        // Stepping left at the surface cashes the bag: 3000 rises to 18000, so the bag held 15000.
        // The shown figure counts up while goldAnimTimer runs.
        Emulator.key(Emulator.action(Canvas.LEFT));
        until(() -> number("goldAnimTimer") > 0);
        assertEquals(18000, GameScreen.gold);
        assertTrue(number("displayedGold") < GameScreen.gold);
        until(() -> number("goldAnimTimer") == 0);
        Emulator.frames(2);
        assertEquals(0, digger().getDigCount());
        assertEquals(18000, number("displayedGold"));
        // The first medal slot is animating and the second is not.
        int[] medals = (int[]) field("medalAnimations");
        assertTrue(medals[0] > 0);
        assertEquals(0, medals[1]);
    }

    @Test
    public void job3ToolsArePreviewedFiredAndRunOut() throws Exception {
        walkTo(2);
        // Soft key slot 1 shows 42 at column 2.
        assertEquals(42, Display2.softKeys[1]);
        Emulator.key(-7);
        until(() -> tray().isFull());
        // The selection starts on tool 1; RIGHT moves it to 2 and LEFT back to 1.
        assertEquals(1, tray().selected);
        // with two kinds of tool the arrows move the selection
        Emulator.key(Emulator.action(Canvas.RIGHT));
        assertEquals(2, tray().selected);
        Emulator.key(Emulator.action(Canvas.LEFT));
        assertEquals(1, tray().selected);
        // The third RIGHT leaves tool 2 selected, whose downward blast is previewed by panning the
        // camera down.
        Emulator.key(Emulator.action(Canvas.RIGHT));
        // the downward blast is previewed: the camera pans down to show it
        until(() -> number("scrollY") > 0);
        assertTrue(number("scrollY") > 0);
        int before = power();
        final TileMap map = (TileMap) field("map");
        // (2, 6) is solid before the blast and open after it; tool 2's count drops to 0 and power
        // drops by 5.
        assertTrue(map.isSolidAt(2, 6));
        Emulator.key(Emulator.action(Canvas.FIRE));
        until(() -> !map.isSolidAt(2, 6));
        assertFalse(map.isSolidAt(2, 6));
        assertEquals(0, tray().counts[2]);
        assertEquals(before - 5, power());
        until(() -> !tray().isSpinning());
        Emulator.key(-7);
        until(() -> tray().isFull());
        assertEquals(1, tray().selected);
        Emulator.key(Emulator.action(Canvas.FIRE));
        until(() -> !tray().isSpinning());
        // Firing tool 1 empties the tray, and only soft key 9 remains.
        assertTrue(tray().isEmpty());
        assertEquals(1, Display2.softKeyCount);
        assertEquals(9, Display2.softKeys[0]);
    }

    @Test
    public void job4ShopAndLootOpenAtTheirTilesAndTheConfirmPopupEndsTheLevel() throws Exception {
        walkTo(1);
        // Fire at column 1 opens the shop (state 3); soft key 40 buys, which drops the gold from
        // 18000 to 15000 and gives one of tool 0.
        Emulator.key(Emulator.action(Canvas.FIRE));
        until(() -> game.getState() == 3);
        hush();
        assertEquals(40, Display2.softKeys[0]);
        Emulator.key(-6);
        until(() -> GameScreen.gold == 15000);
        assertEquals(1, tray().counts[0]);
        // -7 closes the shop and play returns to state 1.
        Emulator.key(-7);
        until(() -> game.getState() == 1);
        assertEquals(1, game.getState());
        // the gift chest under the left end of the surface opens the loot screen
        walkTo(0);
        // Digging down at column 0 opens the loot screen, state 4, with soft key 45.
        step(Canvas.DOWN);
        until(() -> game.getState() == 4);
        hush();
        assertEquals(45, Display2.softKeys[0]);
        // Only pressed, not released; the polls wait for the gift to land in the tray.
        Display2.canvas.keyPressed(-6);
        until(() -> tray().counts[0] == 2);
        assertEquals(2, tray().counts[0]);
        // the next gift, taken while the selection still slides to it, moves the selection on
        Display2.canvas.keyPressed(-6);
        until(() -> tray().counts[1] == 1);
        Emulator.frames(10);
        assertEquals(4, game.getState());
        assertEquals(2, shop().slots[shop().selected]);
        // Gifts cost nothing, so the gold stays at 15000.
        assertEquals(15000, GameScreen.gold);
        Emulator.key(-7);
        until(() -> game.getState() == 1);
        assertEquals(1, game.getState());
        // the shop's last offer ends the level after a confirm popup
        walkTo(1);
        Emulator.key(Emulator.action(Canvas.FIRE));
        until(() -> game.getState() == 3);
        hush();
        // Right up to 15 times, with 4 frames each, until offer 6 is selected; soft key slot 0
        // then shows 0.
        for (int i = 0; i < 15 && shop().slots[shop().selected] != 6; i++) {
            Emulator.key(Emulator.action(Canvas.RIGHT));
            Emulator.frames(4);
        }
        assertEquals(0, Display2.softKeys[0]);
        Emulator.key(-6);
        // Buying it opens the confirm popup, state 14, and fire moves on to the results, state 7.
        until(() -> game.getState() == 14);
        assertEquals(14, game.getState());
        Emulator.key(Emulator.action(Canvas.FIRE));
        until(() -> game.getState() == 7);
        assertEquals(7, game.getState());
    }

    @Test
    public void job8ResultsCountMedalsAndBestAreSavedAndTheMapSettlesThem() throws Exception {
        // Continues from job4's results: one medal is shown, and the best gold of 15000 with 1
        // star and state 1 is kept for level 2.
        until(() -> number("medalsShown") == 1);
        assertEquals(1, number("medalCount"));
        assertEquals(15000, Progress.bestGold[2]);
        assertEquals(1, Progress.levelStars[2]);
        assertEquals(1, Progress.levelStates[2]);
        // Waits until the save has been written before reading the record.
        until(() -> !Progress.saveNeeded);
        byte[] saved = Display2.readRecord(Progress.RECORD);
        assertEquals(1, saved[2]);
        // The record's index 2 and index levelStates.length + 2 both hold 1, matching the level's
        // state and stars asserted above.
        assertEquals(1, saved[Progress.levelStates.length + 2]);
        // No star is counted until the map settles the result.
        assertEquals(0, Progress.starsEarned);
        Emulator.key(Emulator.action(Canvas.FIRE));
        Emulator.waitForScreen(MainMidlet.MAP);
        // After the map reaches stage state 3, levels 3 and 4 go to state 3, then within 300
        // frames level 4 and then level 3 become 0. One star is counted and the current level
        // moves to 3.
        until(() -> Stage.lastState == 3);
        until(() -> Progress.levelStates[3] == 3);
        assertEquals(3, Progress.levelStates[4]);
        until(() -> Progress.levelStates[4] == 0, 300);
        assertEquals(0, Progress.levelStates[3]);
        assertEquals(1, Progress.starsEarned);
        assertEquals(3, Progress.currentLevel);
    }
}
