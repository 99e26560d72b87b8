/*
 * Starts the game in the emulator with JAD entries whose fifth holds two links joined by "!.!".
 * One test scans the top-level main sources for getAnimation calls with a plain-number id and
 * checks that each such sprite loads. The other checks that the link pages appear in the main
 * menu, turn with the arrow keys, and open their link with query parameters added.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;

/** Loading and the link pages, with two links in the JAD, run in the emulator. */
public class LinksTest {

    @Test
    public void loadingProvidesEverySpriteTheScreensAskFor() throws Exception {
        Emulator.start("2: op", "5: http://localhost/a?x=1!.!http://localhost/b");
        File[] sources = new File("src/main/java").listFiles();
        int checked = 0;
        for (int i = 0; i < sources.length; i++) {
            String text = new String(java.nio.file.Files.readAllBytes(sources[i].toPath()));
            String call = "AnimationCache.getAnimation(";
            // Each argument runs to the first ')' after the call: getAnimation(12) gives "12",
            // while getAnimation(ID) or getAnimation(f(3)) gives text that is not all digits and
            // is skipped.
            for (int at = text.indexOf(call); at != -1; at = text.indexOf(call, at + 1)) {
                String argument = text.substring(at + call.length(), text.indexOf(')', at));
                if (argument.matches("\\d+")) {
                    assertNotNull(sources[i].getName() + " " + argument, AnimationCache.getAnimation(Integer.parseInt(argument)));
                    checked++;
                }
            }
        }
        // More than ten checks are required, so a scan that finds almost nothing cannot pass.
        assertTrue(checked > 10);
    }

    @Test
    public void linkPagesTurnAndOpenTheirUrls() throws Exception {
        final MainMidlet midlet = Emulator.start("2: op", "5: http://localhost/a?x=1!.!http://localhost/b");
        Emulator.waitForScreen(MainMidlet.MAIN_MENU);
        assertNotNull(midlet.mainMenu.texts[MainMidlet.LINK_PAGES]);
        Emulator.frames(2);
        // With links present, the fourth main menu entry opens the link pages; in ShellTest the
        // same three steps reach the trial screen.
        for (int i = 0; i < 3; i++) {
            Emulator.key(Emulator.action(Display2.canvas.DOWN));
        }
        Emulator.key(-6);
        Emulator.waitForScreen(MainMidlet.LINKS);
        assertEquals(0, MenuScreen.page);
        Emulator.key(Emulator.action(Display2.canvas.RIGHT));
        assertEquals(1, MenuScreen.page);
        // Two LEFT presses from page 1 must end on page 1 again, which with two pages holds when
        // paging wraps around.
        Emulator.key(Emulator.action(Display2.canvas.LEFT));
        Emulator.key(Emulator.action(Display2.canvas.LEFT));
        assertEquals(1, MenuScreen.page);
        Emulator.key(-6);
        // The second link is requested with parameters appended after '&', among them car=op,
        // taken from the "2: op" entry.
        Emulator.waitForRequest("http://localhost/b&aid=4&clk=0&car=op&lng=#449");
        Emulator.key(-7);
        Emulator.waitForScreen(MainMidlet.MAIN_MENU);
    }
}
