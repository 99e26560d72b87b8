/*
 * Boots the game with JAD entries for a one-second time limit and one play. It checks that once
 * the trial has run out, the dialog leaves only buy and exit, both on the first run and after a
 * second boot. The helper waits for that dialog by screen, by its screen object and by two soft
 * keys, then checks the soft key values.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.Test;

/** The trial: a one-second time limit and one play, run in the emulator. */
public class TrialTest {

    static void waitForExpiredDialog() throws Exception {
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.midlet.screen == MainMidlet.TRIAL && Display2.getMenu().currentScreen != null
                    && Display2.softKeyCount == 2;
            }
        });
        assertEquals(24, Display2.softKeys[0]);
        assertEquals(6, Display2.softKeys[1]);
    }

    @Test
    public void timeAndPlayLimitsLeaveOnlyBuyAndExit() throws Exception {
        Emulator.boot("11: 1", "12: 1");
        Emulator.waitForScreen(MainMidlet.TRIAL);
        Emulator.frames(2);
        Emulator.key(-6);
        Emulator.waitForScreen(MainMidlet.MAIN_MENU);
        // The expired dialog follows the main menu without any further key.
        waitForExpiredDialog();

        Emulator.key(-6);
        // -6 on that dialog requests the buy link and then ends the midlet.
        Emulator.waitForRequest("http://localhost/buy");
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.midlet.finished;
            }
        });

        Emulator.midlet = null;
        // A second boot with the same limits opens straight on the expired dialog, where -7 ends
        // the midlet.
        Emulator.boot("11: 1", "12: 1");
        waitForExpiredDialog();
        Emulator.key(-7);
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Emulator.midlet.finished;
            }
        });
    }
}
