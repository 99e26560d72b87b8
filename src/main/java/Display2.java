/*
 * Wraps one full-screen GameCanvas and the MIDlet it belongs to, so attach must run before
 * anything else here uses midlet or canvas. Input callbacks arrive on the UI thread and are packed
 * into a shared queue, four ints per event (kind, code, x, y). beginFrame drains that queue once
 * per frame and hands each event to the midlet. commit then draws the midlet's frame, paints the
 * soft-key bar over it, flushes and paces frames. The remaining helpers cover texts, JAD
 * attributes, single-record stores and resource blocks.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * The platform facade: one full-screen canvas, its input queue and soft keys, texts, JAD
 * attributes, record stores and resources.
 */
public final class Display2 {

    static GameMidlet midlet;
    static Surface canvas;
    private static GameMenu menu;
    private static int loopState;
    private static long frameStart;
    /**
     * Holds 64 events of four ints. Kinds are 0 key press, 1 key release, 3 soft-key command, and
     * 4 pointer, whose second int is 0 press, 1 release or 2 drag.
     */
    private static int[] queue = new int[256];
    private static int queueLength;
    static int[] softKeys = new int[2];
    static int softKeyCount;
    private static Hashtable labels = new Hashtable();

    static final class Surface extends GameCanvas {
        Surface() {
            super(false);
            setFullScreenMode(true);
        }

        Graphics graphics() {
            return getGraphics();
        }

        protected void keyPressed(int keyCode) {
            // Codes -6 and -7 select soft-key slots 0 and 1. A press on a slot with no bound
            // command is dropped, and a bound press posts the command instead of the key code.
            int side = keyCode == -6 ? 0 : keyCode == -7 ? 1 : -1;
            if (side == -1) {
                post(0, keyCode, 0, 0);
            } else if (side < softKeyCount) {
                post(3, softKeys[side], 0, 0);
            }
        }

        protected void keyReleased(int keyCode) {
            // Soft keys post nothing on release, so their commands fire once, on press.
            if (keyCode != -6 && keyCode != -7) {
                post(1, keyCode, 0, 0);
            }
        }

        protected void pointerPressed(int x, int y) {
            int side = x < getWidth() / 2 ? 0 : 1;
            // A tap inside the bottom bar acts as a soft key. With width 360, x = 200 picks slot
            // 1.
            if (y >= getHeight() - getSoftkeyHeight() && side < softKeyCount) {
                post(3, softKeys[side], 0, 0);
            } else {
                post(4, 0, x, y);
            }
        }

        protected void pointerReleased(int x, int y) {
            post(4, 1, x, y);
        }

        protected void pointerDragged(int x, int y) {
            post(4, 2, x, y);
        }
    }

    /**
     * Synchronized because UI callbacks fill the queue while beginFrame drains it. An event that
     * does not fit in the full queue is lost.
     */
    private static synchronized void post(int kind, int a, int x, int y) {
        if (queueLength + 4 <= queue.length) {
            queue[queueLength++] = kind;
            queue[queueLength++] = a;
            queue[queueLength++] = x;
            queue[queueLength++] = y;
        }
    }

    public static void attach(GameMidlet m) {
        midlet = m;
        canvas = new Surface();
    }

    public static void setActive(boolean active) {
        if (active) {
            Display.getDisplay(midlet).setCurrent(canvas);
        }
    }

    public static void initialize() {
        menu = new GameMenu();
    }

    public static GameMenu getMenu() {
        return menu;
    }

    public static void beginFrame() {
        int[] events;
        // The queue is copied under the lock and dispatched outside it, so events posted during
        // dispatch wait for the next frame.
        synchronized (Display2.class) {
            events = new int[queueLength];
            System.arraycopy(queue, 0, events, 0, queueLength);
            queueLength = 0;
        }
        for (int i = 0; i < events.length; i += 4) {
            if (events[i] == 4) {
                midlet.onPointerEvent(events[i + 1], events[i + 2], events[i + 3]);
            } else {
                // For key events the kind is passed as the action: 0 press, 1 release, 3 soft-key
                // command.
                midlet.onKeyEvent(events[i + 1], events[i]);
            }
        }
    }

    public static void setLoopState(int state) {
        loopState = state;
    }

    public static void commit() {
        // Loop state 0 skips drawing, flushing and pacing, and leaves frameStart unchanged.
        if (loopState == 0) {
            return;
        }
        Graphics g = canvas.graphics();
        g.setClip(0, 0, getWidth(), getHeight());
        midlet.render(g);
        // The full clip is set again after render, so the soft-key bar is never cut by a clip that
        // render left behind.
        g.setClip(0, 0, getWidth(), getHeight());
        if (softKeyCount > 0) {
            Font font = Font.getDefaultFont();
            int top = getHeight() - getSoftkeyHeight();
            g.setColor(0);
            g.fillRect(0, top, getWidth(), getSoftkeyHeight());
            g.setColor(0xFFFFFF);
            g.setFont(font);
            g.drawString(getLabel(softKeys[0]), 2, top + 2, Graphics.TOP | Graphics.LEFT);
            if (softKeyCount > 1) {
                g.drawString(getLabel(softKeys[1]), getWidth() - 2, top + 2, Graphics.TOP | Graphics.RIGHT);
            }
        }
        canvas.flushGraphics();
        // like a phone's display, a frame lasts at least 40 ms (25 frames a second)
        long wait = frameStart + 40 - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                // the frame ends early
            }
        }
        // Taken after the sleep, so the next frame's 40 ms count from here. If a frame takes 15
        // ms, the wait is 25 ms.
        frameStart = System.currentTimeMillis();
    }

    public static synchronized void releaseInput() {
        queueLength = 0;
    }

    public static void stopMusic() {
        // the game plays no music or sound
    }

    public static void releaseResources() {
        releaseInput();
    }

    public static int getWidth() {
        // These sizes are used until attach creates the canvas.
        return canvas == null ? 360 : canvas.getWidth();
    }

    public static int getHeight() {
        return canvas == null ? 640 : canvas.getHeight();
    }

    public static int getSoftkeyHeight() {
        return Font.getDefaultFont().getHeight() + 4;
    }

    public static String getText(int id) {
        return midlet.getText(id);
    }

    public static String format(String template, String[] args) {
        // A null template counts as empty. Each %i is replaced at its first occurrence, and an
        // argument with no slot is appended after a space. "Got %0 gold" with {"5"} gives "Got 5
        // gold", and "Score" with {"9"} gives "Score 9".
        StringBuffer text = new StringBuffer(template == null ? "" : template);
        for (int i = 0; i < args.length; i++) {
            String slot = "%" + i;
            int at = text.toString().indexOf(slot);
            if (at >= 0) {
                text.delete(at, at + slot.length()).insert(at, args[i]);
            } else {
                text.append(' ').append(args[i]);
            }
        }
        return text.toString();
    }

    public static int getGameAction(int keyCode) {
        // Digit keys pass unchanged. Directions and fire map onto keypad digit codes: 50 up, 52
        // left, 53 fire, 54 right, 56 down. Any other key, or a failed lookup, returns the key
        // code itself.
        if (keyCode >= 48 && keyCode <= 57) {
            return keyCode;
        }
        int action;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
            return keyCode;
        }
        switch (action) {
        case GameCanvas.UP:
            return 50;
        case GameCanvas.LEFT:
            return 52;
        case GameCanvas.FIRE:
            return 53;
        case GameCanvas.RIGHT:
            return 54;
        case GameCanvas.DOWN:
            return 56;
        }
        return keyCode;
    }

    public static void clearSoftKeys() {
        softKeyCount = 0;
    }

    /** Binds the next soft key, the first one on the left, to a command code. */
    public static void setSoftKey(int command, int flags) {
        // At most two soft keys are bound, and further calls are ignored until clearSoftKeys.
        if (softKeyCount < softKeys.length) {
            softKeys[softKeyCount++] = command;
        }
    }

    /** Labels a command code with a text id. */
    public static void setSoftKey(int command, int textId, int flags) {
        // Labels outlive clearSoftKeys. A second label for the same command replaces the first.
        labels.put(new Integer(command), new Integer(textId));
    }

    static String getLabel(int command) {
        Integer textId = (Integer) labels.get(new Integer(command));
        // With no label, the command code itself is used as the text id.
        return getText(textId == null ? command : textId.intValue());
    }

    public static String getAttribute(int n) {
        return getSetting(String.valueOf(n));
    }

    public static String getSetting(String name) {
        return midlet.getAppProperty(name);
    }

    public static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Only record id 1 is read. An empty store, or any failure, yields null.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void writeRecord(String name, byte[] data, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Record 1 is rewritten if the store has records; otherwise the first record is added.
            // Only the first length bytes of data are stored.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, length);
            } else {
                store.addRecord(data, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // the record is not kept
        }
    }

    public static void saveProgress() {
        Progress.save();
    }

    /** Before a blocking send: shows the current frame. */
    public static void prepareSend() {
        // The commit includes the frame pacing sleep.
        commit();
    }

    /** The block of a packed resource id (group << 16 | entry), or null where none ships. */
    public static byte[] loadBlock(int id) {
        // The resource name is the id in lowercase hex with no leading zeros, so id 0x20003 (group
        // 2, entry 3) is read from "/20003".
        InputStream in = Display2.class.getResourceAsStream("/" + Integer.toHexString(id));
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream block = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // The loop ends when read returns -1 at end of stream. Any exception makes the whole
            // block null.
            for (int n; (n = in.read(buffer)) > 0;) {
                block.write(buffer, 0, n);
            }
            in.close();
            return block.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** An encoded (PNG) image block. */
    public static Image loadImage(int id) {
        byte[] block = loadBlock(id);
        // A missing block gives a null image instead of a failure.
        return block == null ? null : Image.createImage(block, 0, block.length);
    }
}
