/*
 * Boots the game once per test JVM in MicroEmulator's headless launcher and gives the tests
 * helpers to drive it. boot copies the shipped JAD into a temporary file with the given attributes
 * swapped in, starts the launcher and waits for a new MainMidlet to get past loading. start then
 * clears the trial screen to reach the main menu. Both keep the first midlet in a static field and
 * hand it back on later calls. Waiting is done by polling: waitFor checks a condition every 20 ms
 * and fails after 15 s, and key, tap and frames pace input by sleeping about 60 ms per frame.
 */
import java.io.File;
import java.io.FileWriter;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** Starts the real MIDlet in MicroEmulator's headless launcher, once per test JVM, and drives it. */
public final class Emulator {

    /**
     * Set by the first successful boot and kept for the JVM's life; once set, boot and start
     * return it and ignore their properties.
     */
    static MainMidlet midlet;

    /** What the emulator's messages said, platformRequest's URLs among them. */
    static final Vector messages = new Vector();

    static {
        // Registered in the static initializer, so every message from the first boot on is kept in
        // order.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
    }

    static void waitForRequest(final String url) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Vector.toString joins all messages into one string, so the URL matches as a
                // substring of any message text.
                return messages.toString().indexOf(url) != -1;
            }
        });
    }

    /** Boots the game with the shipped JAD's attributes, each "name: value" given replacing its own. */
    static MainMidlet boot(String... properties) throws Exception {
        if (midlet != null) {
            return midlet;
        }
        StringBuffer jad = new StringBuffer();
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.FileReader("src/main/resources/game.jad"));
        for (String line; (line = in.readLine()) != null;) {
            // The attribute name with its colon, e.g. "MIDlet-Name: X" gives "MIDlet-Name:". A
            // line with no colon gives an empty name, which every property starts with, so such
            // lines are dropped whenever any property is given.
            String name = line.substring(0, line.indexOf(':') + 1);
            for (int i = 0; i < properties.length; i++) {
                if (properties[i].startsWith(name)) {
                    line = null;
                }
            }
            if (line != null) {
                jad.append(line).append('\n');
            }
        }
        in.close();
        for (int i = 0; i < properties.length; i++) {
            // A property with an empty value, such as "Foo: ", only removes the shipped attribute
            // and adds nothing.
            if (!properties[i].endsWith(": ")) {
                jad.append(properties[i]).append('\n');
            }
        }
        File file = File.createTempFile("game", ".jad");
        file.deleteOnExit();
        FileWriter out = new FileWriter(file);
        out.write(jad.toString());
        out.close();
        // Only before the first launch in this JVM is user.home pointed at a fresh empty directory
        // for the launcher.
        if (GameMidlet.instance == null) {
            // The temp file reserves a unique name; deleting it and calling mkdirs turns that name
            // into a directory.
            File home = File.createTempFile("home", "");
            home.delete();
            home.mkdirs();
            System.setProperty("user.home", home.getPath());
        }
        // Kept so the wait below accepts only an instance created by this launch.
        final GameMidlet previous = GameMidlet.instance;
        Headless.main(new String[] {"--device", "device/device.xml", "--propertiesjad", file.getPath(),
            "--appclassloader", "system", "--rms", "file", "MainMidlet"});
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameMidlet.instance != previous && GameMidlet.instance instanceof MainMidlet && ((MainMidlet) GameMidlet.instance).screen > MainMidlet.LOADING;
            }
        });
        midlet = (MainMidlet) GameMidlet.instance;
        return midlet;
    }

    /** Boots the game and, as a player does, dismisses the trial dialog to reach the main menu. */
    static MainMidlet start(String... properties) throws Exception {
        if (midlet == null) {
            boot(properties);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Waits until the trial screen is up and its menu is current, so the key below
                    // is not lost.
                    return midlet.screen == MainMidlet.TRIAL && Display2.getMenu().currentScreen != null;
                }
            });
            // -6 is the key the tests pair with soft key slot 0; here it dismisses the trial
            // dialog.
            key(-6);
            waitForScreen(MainMidlet.MAIN_MENU);
        }
        return midlet;
    }

    /** The key code of a game action (Canvas.UP, DOWN, LEFT, RIGHT, FIRE) on the emulated device. */
    static int action(int gameAction) {
        return Display2.canvas.getKeyCode(gameAction);
    }

    /** A field of an object, private ones included. */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Deadline of 15 s from now; the condition is polled every 20 ms until it holds.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    static void waitForScreen(final int screen) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return midlet.screen == screen;
            }
        });
    }

    /** Lets a few frames run. */
    static void frames(int count) throws InterruptedException {
        // About 60 ms per frame, so frames(5) sleeps 300 ms.
        Thread.sleep(count * 60);
    }

    /**
     * Press, two frames, release, two frames, so the game sees the key held for at least one frame
     * before the next input.
     */
    static void key(int keyCode) throws InterruptedException {
        Display2.canvas.keyPressed(keyCode);
        frames(2);
        Display2.canvas.keyReleased(keyCode);
        frames(2);
    }

    static void tap(int x, int y) throws InterruptedException {
        Display2.canvas.pointerPressed(x, y);
        // Press and release are sent back to back, then three frames let the tap take effect.
        Display2.canvas.pointerReleased(x, y);
        frames(3);
    }
}
