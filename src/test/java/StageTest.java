import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level map, driven frame by frame as the start drives it. */
public class StageTest {

    static Graphics g;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.boot();
        g = Image.createImage(360, 640).getGraphics();
    }

    /** Runs frames of 50 ms, painting each, until one returns non-zero or the time is up. */
    static int run(Stage stage, int ms) {
        for (int t = 0; t < ms; t += 50) {
            int result = stage.update(50);
            stage.paint(g);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }

    /** Holds a key until the map has moved to another level. */
    static void move(Stage stage, int key) {
        int from = Progress.currentLevel;
        stage.keyEvent(key, 0);
        for (int t = 0; t < 1000 && Progress.currentLevel == from; t += 50) {
            run(stage, 50);
        }
        stage.keyEvent(key, 1);
        run(stage, 100);
    }

    @Test
    public void newGamePlaysTheIntroStepByStepPansAndRevealsTheFirstLevels() {
        Progress.reset();
        Stage stage = new Stage();
        run(stage, 1500);
        assertEquals(1, Stage.lastState);
        assertEquals(15, Display2.softKeys[0]);
        stage.keyEvent(15, 3);
        run(stage, 100);
        assertEquals(1, Display2.softKeyCount);
        assertEquals(14, Display2.softKeys[0]);
        stage.keyEvent(14, 3);
        run(stage, 100);
        assertEquals(2, Stage.lastState);
        int from = stage.scrollX;
        run(stage, 1000);
        assertTrue(stage.scrollX != from);
        run(stage, 8000);
        assertEquals(0, Stage.lastState);
        for (int i = 0; i < 3; i++) {
            assertEquals(0, Progress.levelStates[i]);
        }
        assertEquals(2, Progress.levelStates[3]);
        assertFalse(stage.dialog.isEmpty());
    }

    @Test
    public void browsingMovesAlongLinksWigglesLockedLevelsAndPlaysOpenOnes() {
        Progress.reset();
        for (int i = 0; i < 5; i++) {
            Progress.levelStates[i] = 0;
        }
        Progress.currentLevel = 4;
        Stage stage = new Stage();
        run(stage, 100);
        move(stage, 50);
        assertEquals(25, Progress.currentLevel);
        move(stage, 56);
        assertEquals(4, Progress.currentLevel);
        move(stage, 54);
        assertEquals(5, Progress.currentLevel);
        stage.keyEvent(53, 0);
        run(stage, 400);
        stage.keyEvent(53, 1);
        assertEquals(1100, stage.cooldowns[5]);
        assertEquals(ProgressBar.STATE_DISPLAYING, stage.popup.getState());
        run(stage, 600);
        assertTrue(stage.slotViews[5].isFinished());
        stage.keyEvent(1, 3);
        run(stage, 1500);
        assertNull(stage.popup);
        assertFalse(stage.slotViews[5].isFinished());
        move(stage, 52);
        assertEquals(4, Progress.currentLevel);
        stage.keyEvent(53, 0);
        assertEquals(2, run(stage, 100));
    }

    @Test
    public void aWonLevelCountsItsStarsUnlocksAndRevealsTheNextAndShowsTheTierPopup() {
        Progress.reset();
        for (int i = 0; i < 3; i++) {
            Progress.levelStates[i] = 0;
        }
        Progress.currentLevel = 2;
        Stage stage = new Stage();
        run(stage, 100);
        Progress.bestGold[2] = 20000;
        Progress.starsEarned = 0;
        Progress.levelStars[2] = 3;
        Progress.levelStates[2] = 1;
        stage.pendingState = 3;
        stage.stateChanged = true;
        run(stage, 2500);
        assertEquals(3, Stage.lastState);
        assertEquals(1, Progress.starsEarned);
        assertEquals(3, Progress.levelStates[3]);
        assertEquals(3, Progress.levelStates[4]);
        run(stage, 8000);
        assertEquals(3, Progress.starsEarned);
        assertEquals(0, Progress.levelStates[3]);
        assertEquals(0, Progress.levelStates[4]);
        assertEquals(3, Progress.currentLevel);
        assertEquals(0, Stage.lastState);
        assertNotNull(stage.popup);
        assertTrue(Progress.tiersReached[0]);
        assertFalse(Progress.tiersReached[1]);
    }
}
