/*
 * Plays the level map in the emulator as one session. The tests run in name order and share both
 * the midlet and the static Progress fields, so each one starts where the one before stopped. The
 * session starts a new game and sits through the intro, leaves and re-enters the map, and walks
 * the map after two levels are marked won. It then feeds in a won level's results and watches
 * stars and unlocks being counted, and finally quits and starts again to check the progress. Waits
 * mostly poll Stage.lastState and the stage's nextState, and keys and checks follow only once both
 * are 0.
 */
import static org.junit.Assert.*;


import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The level map and the saved progress, run from the start as a player runs them, in order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {

    static MainMidlet midlet;

    static void untilIdle() throws Exception {
        // Both states at 0 is what these tests treat as the map being at rest.
        Emulator.waitFor(() -> Stage.lastState == 0 && midlet.stage.nextState == 0);
    }

    /** Presses an arrow key and waits until the cursor has reached the given level. */
    static void move(int gameAction, int level) throws Exception {
        Emulator.key(Emulator.action(gameAction));
        untilIdle();
        assertEquals(level, Progress.currentLevel);
    }

    /** Waits until the speech dialog offers its soft keys (next, skip), then skips the rest. */
    static void skipDialog() throws Exception {
        // The first wait needs the dialog's two soft keys. After -7, the second needs both the
        // emptied dialog and two soft keys showing again.
        Emulator.waitFor(() -> Display2.softKeyCount == 2 && Display2.softKeys[1] == 14);
        Emulator.key(-7);
        Emulator.waitFor(() -> midlet.stage.dialog.isEmpty() && Display2.softKeyCount == 2);
    }

    @Test
    public void a_newGamePlaysTheIntroPansAndRevealsTheFirstLevels() throws Exception {
        // start opens on the main menu without the trial dialog, and -6 on the first entry starts
        // play.
        midlet = Emulator.start();
        Emulator.waitForScreen(MainMidlet.MAIN_MENU);
        Emulator.frames(2);
        Emulator.key(-6);
        Emulator.waitForScreen(MainMidlet.MAP);
        Emulator.waitFor(() -> Stage.lastState == 1 && Display2.softKeyCount == 2);
        assertEquals(15, Display2.softKeys[0]);
        Emulator.key(Canvas.KEY_NUM9);
        // At most three -6 presses are sent while two soft keys show. The bound stops a dialog
        // that never changes from looping forever, and the assert below then fails instead.
        for (int i = 0; i < 3 && Display2.softKeyCount == 2; i++) {
            Emulator.key(-6);
        }
        assertEquals(1, Display2.softKeyCount);
        assertEquals(14, Display2.softKeys[0]);
        Emulator.key(-6);
        Emulator.waitFor(() -> Stage.lastState == 2);
        // scrollX must drop within five frames once state 2 begins, so the map pans toward lower
        // x.
        int from = midlet.stage.scrollX;
        Emulator.frames(5);
        assertTrue(midlet.stage.scrollX < from);
        untilIdle();
        for (int i = 0; i < 3; i++) {
            assertEquals(0, Progress.levelStates[i]);
        }
        assertEquals(2, Progress.levelStates[3]);
        assertTrue(midlet.stage.dialog.hasDialog());
    }

    @Test
    public void b_leavingTheMapReturnsToTheMainMenu() throws Exception {
        skipDialog();
        assertEquals(13, Display2.softKeys[1]);
        Emulator.key(-7);
        Emulator.waitForScreen(MainMidlet.MAIN_MENU);
    }

    @Test
    public void c_browsingMovesAlongLinksWigglesLockedLevelsAndPlaysOpenOnes() throws Exception {
        // Levels 0 and 1 are set won by hand (state 1, as a win sets it), with the cursor on level
        // 2.
        Progress.levelStates[0] = 1;
        Progress.levelStates[1] = 1;
        Progress.currentLevel = 2;
        Emulator.frames(2);
        Emulator.key(-6);
        Emulator.waitForScreen(MainMidlet.MAP);
        untilIdle();
        move(Canvas.RIGHT, 3);
        move(Canvas.RIGHT, 4);
        // Up from level 4 leads to level 25 and down leads back, so moves follow the map's links
        // rather than level numbers.
        move(Canvas.UP, 25);
        move(Canvas.DOWN, 4);
        // Level 4 is locked here: FIRE sets its cooldown at once, then a popup shows, which -6
        // closes.
        Emulator.key(Emulator.action(Canvas.FIRE));
        assertTrue(midlet.stage.cooldowns[4] > 0);
        Emulator.waitFor(() -> midlet.stage.popup.getState() == ProgressBar.STATE_DISPLAYING);
        assertEquals(1, Display2.softKeys[0]);
        Emulator.key(-6);
        Emulator.waitFor(() -> midlet.stage.popup == null);
        move(Canvas.LEFT, 3);
        move(Canvas.LEFT, 2);
        Emulator.key(Emulator.action(Canvas.FIRE));
        // Level 2, the one after the two levels set won, opens, and the midlet records its number
        // in level.
        Emulator.waitForScreen(MainMidlet.LEVEL);
        assertEquals(2, midlet.level);
    }

    @Test
    public void d_aWonLevelCountsItsStarsUnlocksAndRevealsTheNextLevelsAndShowsTheTierPopup() throws Exception {
        // The results are written on the display's serial thread, between frames, so the game loop
        // does not see them half set.
        Display.getDisplay(midlet).callSerially(() -> {
            // what the level's results set for a first win with three medals; then back to the map
            Progress.bestGold[2] = 20000;
            Progress.starsEarned = 0;
            Progress.levelStars[2] = 3;
            Progress.levelStates[2] = 1;
            midlet.leaveLevel(2);
        });
        // Stars are counted up one at a time. starsEarned is caught at 1 mid-count, with lastState
        // 3 and levels 3 and 4 at state 3, and it ends at 3, matching levelStars[2].
        Emulator.waitFor(() -> Progress.starsEarned == 1);
        assertEquals(3, Stage.lastState);
        assertEquals(3, Progress.levelStates[3]);
        assertEquals(3, Progress.levelStates[4]);
        Emulator.waitFor(() -> Stage.lastState == 0 && midlet.stage.popup != null);
        assertEquals(3, Progress.starsEarned);
        assertEquals(0, Progress.levelStates[3]);
        assertEquals(0, Progress.levelStates[4]);
        // The cursor moves on to level 3, the one after the won level 2.
        assertEquals(3, Progress.currentLevel);
        assertTrue(Progress.tiersReached[0]);
        assertFalse(Progress.tiersReached[1]);
        assertFalse(midlet.stage.dialog.isEmpty());
    }

    @Test
    public void e_savedProgressComesBackAfterQuittingAndPlayGoesStraightToTheMap() throws Exception {
        // The tier popup and then its dialog are closed before the map is left.
        Emulator.waitFor(() -> midlet.stage.popup.getState() == ProgressBar.STATE_DISPLAYING);
        Emulator.key(-6);
        skipDialog();
        Emulator.key(-7);
        Emulator.waitForScreen(MainMidlet.MAIN_MENU);
        for (int i = 0; i < 5; i++) {
            Emulator.key(Emulator.action(Canvas.DOWN));
        }
        Emulator.key(-6);
        Emulator.waitFor(() -> midlet.finished);
        // The finished midlet is cleared from Emulator before start runs again, as TrialTest also
        // does.
        Emulator.midlet = null;
        midlet = Emulator.start();
        Emulator.waitForScreen(MainMidlet.MAIN_MENU);
        // These values are the ones test d left, read after the new start.
        assertEquals(1, Progress.levelStates[2]);
        assertEquals(3, Progress.levelStars[2]);
        assertEquals(0, Progress.levelStates[4]);
        assertEquals(3, Progress.currentLevel);
        Emulator.frames(2);
        // Play now reaches the map without the intro, and once idle there is no overlay.
        Emulator.key(-6);
        Emulator.waitForScreen(MainMidlet.MAP);
        untilIdle();
        assertNull(midlet.stage.overlay);
    }
}
