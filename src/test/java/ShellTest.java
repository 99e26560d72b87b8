/*
 * Drives the game's shell screens in the emulator with one midlet booted once for the whole class.
 * The tests therefore run in name order, and each one leaves the main menu showing for the next.
 * They go from the trial dialog to the main menu, where moves and choices are made by arrow keys,
 * soft keys and taps, then to the send screen and its number form, and finally to exit. Choosing
 * exit ends the shared midlet, so that test must come last. The helpers share a precondition: the
 * main menu is showing with its cursor on the first entry.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

/** The start, the trial dialog, the main menu and send-to-a-friend, run in the emulator. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShellTest {

    static MainMidlet midlet;

    @BeforeClass
    public static void start() throws Exception {
        // In the tests shown here, boot opens on the trial dialog, while Emulator.start opens
        // straight on the main menu.
        midlet = Emulator.boot();
    }

    @Test
    public void a_startsWithTheTrialDialogShowingThePlaysLeft() throws Exception {
        Emulator.waitForScreen(MainMidlet.TRIAL);
        // The dialog's screen object is awaited as well, since the screen id alone does not ensure
        // that its texts are there to read.
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Display2.getMenu().currentScreen != null;
            }
        });
        assertTrue(Display2.getMenu().currentScreen.texts[1].endsWith(" 5"));
        Emulator.key(-6);
        Emulator.waitForScreen(MainMidlet.MAIN_MENU);
    }

    /** Moves down the main menu's entries from the first: play, endless, send, buy, exit. */
    static void down(int count) throws Exception {
        // Two frames pass before any key is sent; counts are taken from the first entry, so the
        // cursor must be there.
        Emulator.frames(2);
        for (int i = 0; i < count; i++) {
            Emulator.key(Emulator.action(Display2.canvas.DOWN));
        }
    }

    @Test
    public void b_mainMenuMovesAndChoosesByKeysSoftKeysAndPointer() throws Exception {
        // boot was given no link entries, so the link pages entry has no text.
        assertNull(midlet.mainMenu.texts[MainMidlet.LINK_PAGES]);
        // Three steps down reach the entry that opens the trial screen.
        down(3);
        Emulator.key(-6);
        Emulator.waitForScreen(MainMidlet.TRIAL);
        Emulator.frames(2);
        assertEquals(24, Display2.softKeys[0]);
        Emulator.key(-7);
        Emulator.waitForScreen(MainMidlet.MAIN_MENU);
        down(3);
        // Three down and one up land on send, which is chosen here with FIRE rather than a soft
        // key.
        Emulator.key(Emulator.action(Display2.canvas.UP));
        Emulator.key(Emulator.action(Display2.canvas.FIRE));
        Emulator.waitForScreen(MainMidlet.SMS);
        Emulator.frames(2);
        Emulator.key(-7);
        Emulator.waitForScreen(MainMidlet.MAIN_MENU);
        Emulator.frames(2);
        // The y is height/18 plus two and a half font heights, the middle of the third entry
        // (send). For example, height 640 and font height 16 give 35 + 40 = 75.
        Emulator.tap(180, Display2.getHeight() / 18 + 5 * Menu.getSystemFont(false).getHeight() / 2);
        Emulator.waitForScreen(MainMidlet.SMS);
        Emulator.frames(2);
        // This point is fixed in screen pixels, unlike the menu tap above, so it depends on the
        // emulated screen size.
        Emulator.tap(350, 635);
        Emulator.waitForScreen(MainMidlet.MAIN_MENU);
    }

    /** Presses the emulator's soft button that holds the shown Form's command of this type, as the emulator does. */
    static void press(int commandType) throws Exception {
        Form form = (Form) Display.getDisplay(midlet).getCurrent();
        for (Object button : DeviceFactory.getDevice().getSoftButtons()) {
            Command command = ((SoftButton) button).getCommand();
            if (command != null && command.getCommandType() == commandType) {
                // The button must be drawn below y 600, at the foot of the emulated device, not
                // merely exist.
                assertTrue(((SoftButton) button).getPaintable().y > 600);
                // Only the first button whose command has the matching type is used.
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(command, form);
                return;
            }
        }
        fail("no soft button holds the command");
    }

    static void waitForForm() throws Exception {
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Display.getDisplay(midlet).getCurrent() instanceof Form;
            }
        });
    }

    static void send(String number) throws Exception {
        // Two steps down reach send. Then -6 on the SMS screen opens the number form, whose first
        // item is the text field, and the SCREEN-type command submits it.
        down(2);
        Emulator.key(Emulator.action(Display2.canvas.FIRE));
        Emulator.waitForScreen(MainMidlet.SMS);
        Emulator.frames(2);
        Emulator.key(-6);
        waitForForm();
        ((TextField) ((Form) Display.getDisplay(midlet).getCurrent()).get(0)).setString(number);
        press(Command.SCREEN);
    }

    @Test
    public void c_sendToAFriendSendsTheNumberThroughTheStandIn() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Standard output is captured with autoflush, because the SMS connection prints each sent
        // message there. It is restored in finally, so a failed wait does not leave later tests
        // printing into the buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            send("12345");
            Emulator.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // A single soft key marks the screen that follows a send.
                    return Display2.softKeyCount == 1;
                }
            });
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("SMS to sms://12345: #468"));
        Emulator.key(-6);
        Emulator.waitForScreen(MainMidlet.MAIN_MENU);

        // With an empty number, the form is gone after three frames. Then -6 brings it back, and
        // BACK returns to the main menu with the game's canvas current again.
        send("");
        Emulator.frames(3);
        assertFalse(Display.getDisplay(midlet).getCurrent() instanceof Form);
        Emulator.key(-6);
        waitForForm();
        press(Command.BACK);
        Emulator.waitForScreen(MainMidlet.MAIN_MENU);
        assertSame(Display2.canvas, Display.getDisplay(midlet).getCurrent());
    }

    @Test
    public void d_exitFromTheMainMenuEndsTheMidlet() throws Exception {
        // Exit is the fifth entry, four steps down.
        down(4);
        Emulator.key(-6);
        Emulator.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return midlet.finished;
            }
        });
    }
}
