/*
 * Runs a trial dialog driven by attributes read through Display2: an optional link, a time limit
 * and a maximum play count. The constructor counts each launch in the "pc" record and picks the
 * starting screen. The screens are built lazily on the first update. handleKey changes state, and
 * the next update shows the matching Menu. After that, each update passes its command events on,
 * either returning 4 to request exit or opening the link and ending the app.
 */
import javax.microedition.lcdui.Image;

public final class GameMenu implements Runnable {
    Menu currentScreen;
    private Menu[] screens;
    private String linkUrl;
    /**
     * Indexes screens: 0 is the main dialog, 1 is the detail view and 2 is the action view.
     */
    int state = 0;
    int pendingAction;
    int timeLimit;
    boolean exitRequested;
    private int playCount;
    private int maxCount;
    private boolean hasNoLink;
    boolean enabled;
    boolean finished;

    /**
     * Constructor. Reads trial attributes and checks if play limit is exceeded.
     */
    public GameMenu() {
        linkUrl = Display2.getAttribute(10);
        enabled = linkUrl != null;
        // True for any value other than the literal "nolink", including when no link is set; it
        // decides whether command 24 (open link) is offered.
        hasNoLink = !"nolink".equals(linkUrl);

        String timeStr = Display2.getAttribute(11);
        if (timeStr != null) {
            // The attribute is read as seconds and kept in milliseconds, so "30" gives 30000;
            // Integer.parseInt throws on non-numeric text.
            timeLimit = Integer.parseInt(timeStr) * 1000;
        }

        String countStr = Display2.getAttribute(12);
        if (countStr != null) {
            maxCount = Integer.parseInt(countStr);
            // A limit of zero turns counting off and leaves the record untouched.
            if (maxCount != 0) {
                // Read play count from store
                byte[] data = Display2.readRecord("pc");
                if (data != null) {
                    playCount = data[0];
                } else {
                    data = new byte[1];
                }
                // Each construction counts one launch. With maxCount 3 and a stored 3, playCount
                // becomes 4, is written back, and the check below selects screen 1.
                playCount++;
                data[0] = (byte) playCount;
                Display2.writeRecord("pc", data, 1);
                if (playCount > maxCount) {
                    state = 1;
                }
            }
        }
    }

    /**
     * Handle a key event.
     */
    public final boolean handleKey(int keyCode) {
        if (!enabled) {
            return false;
        }
        // Key 2 saves progress and chooses the main screen, or the detail screen when over the
        // limit.
        if (keyCode == 2) {
            Display2.saveProgress();
            if (playCount > maxCount) {
                state = 1;
            } else {
                state = 0;
            }
            return true;
        }
        // Clearing exitRequested keeps an earlier exit from carrying over into the action screen.
        if (keyCode == 4) {
            exitRequested = false;
            state = 2;
            return true;
        }
        return false;
    }

    /**
     * Update the trial menu and dispatch its events.
     * @param deltaTime time since last update
     * @return 0 for continue, 2 for disabled, 4 for exit
     */
    public final int update(int deltaTime) {
        if (!enabled) {
            return 2;
        }
        if (finished) {
            return 0;
        }

        int result = 0;

        if (screens == null) {
            buildScreens();
        }

        // After a state change, currentScreen still points at the old Menu, so the else branch
        // shows the new one and events are read from the next call on.
        if (currentScreen != null && currentScreen == screens[state]) {
            int[] event = currentScreen.update(deltaTime);
            if (event != null) {
                // event[1] is a command id added in buildScreens: 1 and 5 exit, 24 opens the link,
                // and 6 finishes.
                if (event[1] == 1) {
                    exitRequested = true;
                    result = 4;
                } else if (event[1] == 24) {
                    GameMidlet.openUrl(linkUrl);
                    finished = true;
                } else if (event[1] == 5) {
                    exitRequested = true;
                    result = 4;
                } else if (event[1] == 6) {
                    finished = true;
                }
            }
        } else {
            currentScreen = screens[state];
            currentScreen.show();
        }

        // After an exit, state and screens are dropped so the next update rebuilds the texts with
        // current counts and starts at the main screen.
        if (result != 0) {
            state = 0;
            Display2.clearSoftKeys();
            currentScreen = null;
            screens = null;
        }

        // finished stays set, so later calls return 0 at the top without touching the screens.
        if (finished) {
            try {
                GameMidlet.instance.destroyApp(false);
            } catch (Exception e) {
                // ignore
            }
        }

        return result;
    }

    @Override
    public final void run() {
    }

    /**
     * Build UI screens for the trial dialog.
     */
    public final void buildScreens() {
        String headerText;
        String actionMessage;
        String actionLabel;

        headerText = Display2.getText(452);

        if (maxCount > 0) {
            // The remaining count includes the current play: maxCount 5 and playCount 2 give 4.
            headerText = new StringBuffer().append(headerText).append("\\n").append(
                Display2.format(Display2.getText(453),
                    new String[]{"" + (maxCount - playCount + 1)})).toString();

            if (playCount > maxCount) {
                actionMessage = Display2.getText(454);
            } else {
                actionMessage = Display2.getText(455);
            }
        } else {
            actionMessage = Display2.getText(455);
        }

        String detailText;
        // Soft key 24 is registered only when the link is offered, matching the commands added to
        // screens 1 and 2.
        if (hasNoLink) {
            Display2.setSoftKey(24, 456, 0);
            detailText = new StringBuffer().append(actionMessage).append("\\n").append(
                Display2.getText(457)).toString();
            actionLabel = Display2.getText(458);
        } else {
            actionLabel = Display2.getText(459);
            detailText = new StringBuffer().append(actionMessage).append("\\n").append(actionLabel).toString();
        }

        // Build 3 screens:
        screens = new Menu[3];
        String closeButton = Display2.getText(460);

        // Screen 0: Main dialog
        screens[0] = new Menu();
        screens[0].setLayout(1, 2, 0);
        screens[0].setTitle(closeButton, (Image) null, 1);
        screens[0].addItem(1, 1, headerText, (Image[]) null, 0);
        screens[0].addCommand(1, 0);
        // Width is fixed at 360 for all three screens, and height follows the display.
        screens[0].setSize(360, Display2.getHeight());

        // Screen 1: Detail view
        screens[1] = new Menu();
        screens[1].setLayout(1, 2, 0);
        screens[1].setTitle(closeButton, (Image) null, 1);
        screens[1].addItem(1, 1, detailText, (Image[]) null, 0);
        if (hasNoLink) {
            screens[1].addCommand(24, 0);
        }
        screens[1].addCommand(6, 1);
        screens[1].setSize(360, Display2.getHeight());

        // Screen 2: Action view
        screens[2] = new Menu();
        screens[2].setLayout(1, 2, 0);
        screens[2].setTitle(closeButton, (Image) null, 1);
        screens[2].addItem(1, 1, actionLabel, (Image[]) null, 0);
        if (hasNoLink) {
            screens[2].addCommand(24, 0);
        }
        // Over the limit, only command 6 is offered, which finishes and ends the app; otherwise
        // command 5 makes update return 4.
        if (playCount > maxCount) {
            screens[2].addCommand(6, 1);
        } else {
            screens[2].addCommand(5, 1);
        }
        screens[2].setSize(360, Display2.getHeight());
    }

    /**
     * Returns text 46 when the trial is enabled, otherwise null.
     */
    public final String getLink() {
        // Gives null whenever attribute 10 was missing at construction.
        return !enabled ? null : Display2.getText(46);
    }
}
