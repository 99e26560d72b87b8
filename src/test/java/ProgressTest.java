import static org.junit.Assert.*;

import org.junit.Test;

/** The saved progress: what is saved comes back after the statics are reset. */
public class ProgressTest {

    @Test
    public void levelStatesMedalsAndCurrentLevelComeBackFromTheRecord() throws Exception {
        Emulator.boot();
        Progress.reset();
        Progress.levelStates[5] = 1;
        Progress.levelStars[5] = 2;
        Progress.currentLevel = 5;
        Progress.saveNeeded = true;
        Display2.saveProgress();
        assertFalse(Progress.saveNeeded);
        Progress.reset();
        assertEquals(2, Progress.levelStates[5]);
        Progress.load();
        assertEquals(1, Progress.levelStates[5]);
        assertEquals(2, Progress.levelStars[5]);
        assertEquals(-1, Progress.levelStars[6]);
        assertEquals(5, Progress.currentLevel);
    }
}
