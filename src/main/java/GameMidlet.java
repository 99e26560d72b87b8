/*
 * Abstract MIDlet that runs the game as a chain of run calls queued through Display.callSerially,
 * one frame per call. startApp queues the first call. run initialises on its first pass, then
 * measures elapsed time, averages it over the last eight frames, passes that average to update and
 * requeues itself. pauseApp and destroyApp stop the requeuing. Subclasses supply the frame update
 * and the state, key, pointer and text callbacks, and the static instance lets other code reach
 * the running MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements Runnable {
    static GameMidlet instance;
    private boolean initialized;
    /**
     * runScheduled is set while a run call is queued or running, so startApp does not queue a
     * second one.
     */
    private boolean resumePending;
    private boolean runScheduled;
    private boolean started;
    protected boolean finished;
    private boolean quitRequested;
    private boolean paused;

    private static final int SMOOTHING_WINDOW = 8;
    private static final int MAX_FRAME_DELTA = 500;

    private long lastFrameTime;
    private int frameIndex;
    /**
     * Ring buffer of the last eight raw frame times; frameBudget is the sum of those times, each
     * capped at MAX_FRAME_DELTA.
     */
    private int[] frameTimes;
    private int frameBudget;
    static boolean skipNextUpdate;
    private boolean suspended;

    protected GameMidlet() {
        instance = this;
        Display2.attach(this);
    }

    /**
     * Fills the window with the 40 ms target of 25 frames per second (1000 / 25) and sets the sum
     * to 8 * 40 = 320, so averaging starts at 40 ms. frameTimes must already be allocated.
     */
    protected final void resetTiming() {
        lastFrameTime = System.currentTimeMillis();
        frameIndex = 0;
        int target = (1000 / 25);
        for (int i = 0; i < SMOOTHING_WINDOW; i++) {
            frameTimes[i] = target;
        }
        frameBudget = target * SMOOTHING_WINDOW;
    }

    public abstract void update(int deltaMs);

    public abstract void render(Graphics graphics);

    public abstract void onStateChange(int state);

    public abstract void onKeyEvent(int keyCode, int action);

    public abstract void onPointerEvent(int action, int x, int y);

    public abstract String[][] getStringTable();

    public abstract String getText(int id);

    /**
     * On a resume, the clock restarts so the paused time does not count as a frame, and
     * resumePending makes the next run report state 1. On the first start, the display layer is
     * activated and the loop is queued once.
     */
    protected void startApp() {
        if (started && paused) {
            lastFrameTime = System.currentTimeMillis();
            resumePending = true;
            synchronized (this) {
                if (paused && !runScheduled) {
                    runScheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
        } else if (!started) {
            Display2.setActive(true);
            synchronized (this) {
                if (!runScheduled) {
                    runScheduled = true;
                    Display.getDisplay(this).callSerially(this);
                }
            }
            started = true;
        }
    }

    /**
     * Runs once per pause. Setting paused makes run's finally block stop requeuing and clear
     * runScheduled, so startApp can queue the loop again.
     */
    protected void pauseApp() {
        if (!paused) {
            Display2.releaseInput();
            Display2.stopMusic();
            onStateChange(0);
            Display2.setLoopState(0);
            paused = true;
        }
    }

    /**
     * quitRequested records an unconditional destroy, whose cleanup is done here. For a
     * conditional destroy, run finishes the shutdown after the frame that sees finished.
     */
    protected void destroyApp(boolean unconditional) {
        Display2.stopMusic();
        Display2.releaseResources();
        quitRequested = unconditional;
        finished = true;
        if (unconditional) {
            onStateChange(3);
        }
    }

    public void run() {
        try {
            // frameTimes is allocated before resetTiming, which writes into it.
            if (!initialized) {
                frameTimes = new int[SMOOTHING_WINDOW];
                resetTiming();
                Display2.initialize();
                onStateChange(2);
                initialized = true;
            }

            if (resumePending) {
                onStateChange(1);
                Display2.setLoopState(1);
                paused = false;
                resumePending = false;
                Display2.commit();
            }

            if (!paused && !finished) {
                long now = System.currentTimeMillis();
                int elapsed = (int) (now - lastFrameTime);
                lastFrameTime = now;
                // Keeps frameBudget equal to the sum of the capped window: the capped value
                // leaving the slot is removed and the capped new one added, so a 2000 ms stall
                // counts as 500. Example: a window of all 40s (sum 320) and a 120 ms frame give
                // 320 - 40 + 120 = 400, an average of 50.
                frameBudget -= Math.min(frameTimes[frameIndex], MAX_FRAME_DELTA);
                frameBudget += Math.min(elapsed, MAX_FRAME_DELTA);
                frameTimes[frameIndex] = elapsed;
                // The & acts as a modulo because SMOOTHING_WINDOW is a power of two.
                frameIndex = (frameIndex + 1) & (SMOOTHING_WINDOW - 1);
                int deltaMs = frameBudget >> 3;

                if (!skipNextUpdate) {
                    GameMenu menu = Display2.getMenu();
                    // prevIndex is the slot just written, so rawFrameMs is this frame's uncapped
                    // time.
                    int prevIndex = frameIndex - 1;
                    if (prevIndex < 0) {
                        prevIndex = SMOOTHING_WINDOW - 1;
                    }
                    int rawFrameMs = frameTimes[prevIndex];
                    // While an exit is requested with a non-zero time limit, raw frame time builds
                    // up in pendingAction; once it passes the limit, the menu moves to state 1 and
                    // state 5 is reported. skipNextUpdate leaves one frame out of this count and
                    // is cleared right after.
                    if (menu.exitRequested && menu.timeLimit != 0) {
                        menu.pendingAction += rawFrameMs;
                        if (menu.pendingAction > menu.timeLimit) {
                            menu.state = 1;
                            menu.exitRequested = false;
                            GameMidlet.instance.onStateChange(5);
                        }
                    }
                }
                skipNextUpdate = false;

                Display2.beginFrame();
                // While suspended, the loop keeps timing and committing frames but does not call
                // update.
                if (!suspended) {
                    update(deltaMs);
                }
                Display2.setLoopState(2);
                Display2.commit();
            }
            Thread.yield();
        } catch (Exception e) {
            // a failing frame is dropped and the loop goes on
        } finally {
            // Requeue while running; otherwise clear runScheduled under the same lock startApp
            // uses, so a later resume can queue the loop again.
            if (!finished && !paused) {
                Display.getDisplay(this).callSerially(this);
            } else {
                synchronized (this) {
                    runScheduled = false;
                }
            }
        }

        // Shutdown that follows a conditional destroyApp, done once the frame has finished.
        if (finished && !quitRequested) {
            Display2.stopMusic();
            Display2.releaseResources();
            onStateChange(3);
            notifyDestroyed();
        }
    }

    public static void setScreen(Displayable screen) {
        Display.getDisplay(instance).setCurrent(screen);
    }

    /**
     * Returns false only when platformRequest throws. When it returns true, which in MIDP means
     * the MIDlet must exit before the request is served, destroyApp(false) marks the game finished
     * and run shuts it down.
     */
    public static boolean openUrl(String url) {
        boolean success = true;
        try {
            if (instance.platformRequest(url)) {
                instance.destroyApp(false);
            }
        } catch (Exception e) {
            success = false;
        }
        return success;
    }

    /**
     * Drops input and stops music on every call, whichever value is set.
     */
    public final void setSuspended(boolean value) {
        suspended = value;
        Display2.releaseInput();
        Display2.stopMusic();
    }
}
