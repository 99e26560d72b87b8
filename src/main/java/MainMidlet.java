/*
 * Runs the application as a state machine over the screen constants. Each frame, update advances
 * the active screen, render paints it, and the input handlers forward events to it. Startup
 * loading is spread over frames by load, one step per frame. A level is loaded the same way
 * through GameScreen.loadLevel, and both phases share the loadStep counter. After startup, the
 * trial dialog leads to the main menu, which leads to the map, endless level, SMS, link pages or
 * exit.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The start: loads the game over the first frames, runs the trial dialog, the main menu and the
 * screens it leads to, and routes input to the active screen.
 */
public final class MainMidlet extends GameMidlet {

    static final int LOADING = 0;
    static final int TRIAL = 1;
    static final int MAIN_MENU = 2;
    static final int SMS = 3;
    static final int LINKS = 4;
    static final int MAP = 5;
    static final int LEVEL_LOADING = 6;
    static final int LEVEL = 7;

    static final int PLAY = 0;
    static final int ENDLESS = 1;
    static final int SEND = 2;
    static final int LINK_PAGES = 3;
    static final int BUY = 4;
    static final int EXIT = 5;

    /**
     * Stays -1 until state 2 selects LOADING, and update, render and input do nothing before that.
     */
    int screen = -1;
    int loadStep;
    /**
     * Also the denominator of the loading bar.
     */
    int loadSteps = 15;
    Menu mainMenu;
    Menu linkPage;
    Stage stage;
    GameScreen gameScreen;
    int level;

    public MainMidlet() {
    }

    public void onStateChange(int state) {
        // State 0 suspends a running level, 2 starts loading, 3 saves progress once it has been
        // loaded, and 5 opens the trial dialog.
        switch (state) {
        case 0:
            if (screen == LEVEL) {
                gameScreen.onSuspend();
            }
            break;
        case 2:
            screen = LOADING;
            break;
        case 3:
            if (Progress.levelStates != null) {
                Display2.saveProgress();
            }
            break;
        case 5:
            setScreen(TRIAL);
            break;
        }
    }

    void setScreen(int next) {
        screen = next;
        // Soft keys are cleared on each switch, so every screen binds only its own.
        Display2.clearSoftKeys();
        if (next == MAIN_MENU) {
            buildMainMenu();
        } else if (next == SMS) {
            SmsScreen.setMessage(Display2.getText(468));
        } else if (next == LINKS) {
            showLinkPage(MenuScreen.menus[MenuScreen.page]);
        }
    }

    void showLinkPage(Menu page) {
        linkPage = page;
        linkPage.show();
    }

    static boolean hasLinks() {
        // A first link of "none" means there are no link pages.
        return MenuScreen.linkCount > 0 && !"none".equals(MenuScreen.links[0]);
    }

    void buildMainMenu() {
        GameMenu trial = Display2.getMenu();
        mainMenu = new Menu();
        mainMenu.setLayout(1, GameTables.MENU_TEXT_IDS.length, 0);
        // Each item is added with its index i as first argument, and choose compares event[0]
        // against PLAY to EXIT.
        for (int i = 0; i < GameTables.MENU_TEXT_IDS.length; i++) {
            String label = Display2.getText(GameTables.MENU_TEXT_IDS[i]);
            if (i == BUY) {
                label = trial.getLink();
            } else if (i == LINK_PAGES && !hasLinks()) {
                label = null;
            }
            mainMenu.addItem(i, 1, label, null, 0);
        }
        mainMenu.addCommand(1, 0);
        mainMenu.setSize(Display2.getWidth(), Display2.getHeight());
        mainMenu.show();
    }

    public void update(int deltaMs) {
        BitmapFont.tick(deltaMs);
        // Checked every frame before the active screen steps, so a pending save never waits for a
        // particular screen.
        if (Progress.saveNeeded) {
            Display2.saveProgress();
        }
        switch (screen) {
        case LOADING:
            // Runs steps 0 to 14. Step 4 can take back its increment: at loadStep 4, load(4) runs
            // with loadStep already 5, and if image events remain it drops back to 4, so step 4
            // repeats next frame.
            load(loadStep++);
            if (loadStep >= loadSteps) {
                setScreen(TRIAL);
            }
            break;
        case TRIAL:
            int result = Display2.getMenu().update(deltaMs);
            // Only results 2 and 4 leave the trial dialog.
            if (result == 2 || result == 4) {
                setScreen(MAIN_MENU);
            }
            break;
        case MAIN_MENU:
            int[] event = mainMenu.update(deltaMs);
            if (event != null) {
                choose(event[0]);
            }
            break;
        case SMS:
            if (SmsScreen.step(deltaMs) != 0) {
                setScreen(MAIN_MENU);
            }
            break;
        case LINKS:
            int[] command = linkPage.update(deltaMs);
            if (command != null) {
                // Link pages act on the second event value, while the main menu uses the first.
                followLink(command[1]);
            }
            break;
        case MAP:
            int request = stage.update(deltaMs);
            // Request 2 starts the current level, and 6 goes back to the main menu.
            if (request == 2) {
                startLevel(Progress.currentLevel);
            } else if (request == 6) {
                setScreen(MAIN_MENU);
            }
            break;
        case LEVEL_LOADING:
            // startLevel resets loadStep to 0, so frames call steps 0 to 6. After step 6, loadStep
            // is 7 and the level runs.
            gameScreen.loadLevel(level, loadStep++);
            if (loadStep > 6) {
                screen = LEVEL;
            }
            break;
        case LEVEL:
            leaveLevel(gameScreen.update(deltaMs));
            break;
        }
    }

    void startLevel(int index) {
        level = index;
        loadStep = 0;
        screen = LEVEL_LOADING;
    }

    /** Acts on the level's return code. */
    void leaveLevel(int result) {
        // 1 pauses. 2 returns to the menu if returnToMenu is set, clearing that flag, and
        // otherwise shows the map in stage state 3. 3 goes to the menu, and 4 restarts the same
        // level. Other codes change nothing.
        if (result == 1) {
            gameScreen.pause();
        } else if (result == 2 && Progress.returnToMenu) {
            Progress.returnToMenu = false;
            setScreen(MAIN_MENU);
        } else if (result == 2) {
            screen = MAP;
            stage.pendingState = 3;
            stage.stateChanged = true;
        } else if (result == 3) {
            setScreen(MAIN_MENU);
        } else if (result == 4) {
            startLevel(level);
        }
    }

    /** One step of loading; the queued image decodes take as many frames as they need. */
    void load(int step) {
        // Steps run in order. Tables and palettes come first, then the animation groups 0 to 2,
        // then image decodes at 20 per frame, then fonts, layout, menus and texts. Step 6 creates
        // the GameScreen, so the default case, steps 7 to 13, can call its init with 0 to 6. Step
        // 14 loads progress.
        switch (step) {
        case 0:
            MathUtil.initTables();
            Animation.loadPalettes();
            break;
        case 1:
        case 2:
        case 3:
            for (int block = 0; block < AnimationCache.blockCount(step - 1); block++) {
                AnimationCache.loadBlock(step - 1, block, 0);
            }
            break;
        case 4:
            for (int i = 0; i < 20 && Animation.getEventCount() > 0; i++) {
                Animation.processEvent();
            }
            if (Animation.getEventCount() > 0) {
                loadStep--;
            }
            break;
        case 5:
            GameScreen.setFonts(Menu.systemFont(Font.STYLE_BOLD, Font.SIZE_LARGE, 0xFFFFFF),
                Menu.systemFont(Font.STYLE_BOLD, Font.SIZE_MEDIUM, 0xFFFFFF),
                Menu.systemFont(Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xFFFFFF),
                Menu.systemFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0xFFFFFF));
            GameScreen.updateLayout();
            MenuScreen.init();
            Progress.loadTexts();
            break;
        case 6:
            gameScreen = new GameScreen();
            break;
        case 14:
            Progress.load();
            break;
        default:
            gameScreen.init(step - 7);
            break;
        }
    }

    void followLink(int command) {
        // 5 goes back to the menu. 34 on a link page with a usable link opens it, and a status of
        // -1 afterwards is reset and shows the help page. 1 on the exit page quits, and 1
        // elsewhere reshows the current link page.
        if (command == 5) {
            setScreen(MAIN_MENU);
        } else if (command == 34 && linkPage != MenuScreen.helpMenu && !"nolink".equals(MenuScreen.links[MenuScreen.page])) {
            MenuScreen.pendingUrl = MenuScreen.links[MenuScreen.page];
            new MenuScreen().run();
            if (MenuScreen.status == -1) {
                MenuScreen.status = 0;
                showLinkPage(MenuScreen.helpMenu);
            }
        } else if (command == 1 && linkPage == MenuScreen.exitMenu) {
            destroyApp(false);
        } else if (command == 1) {
            setScreen(LINKS);
        }
    }

    void turnLinkPage(int keyCode) {
        int action = Display2.getGameAction(keyCode);
        // Left and right turn pages only on a link page with more than one link; any other key
        // goes to the page. Adding linkCount - 1 keeps the index non-negative: with 3 links, left
        // from page 0 gives (0 + 2) % 3 = 2.
        if (MenuScreen.linkCount > 1 && (action == 52 || action == 54) && linkPage == MenuScreen.menus[MenuScreen.page]) {
            MenuScreen.page = (MenuScreen.page + (action == 52 ? MenuScreen.linkCount - 1 : 1)) % MenuScreen.linkCount;
            showLinkPage(MenuScreen.menus[MenuScreen.page]);
        } else {
            linkPage.keyEvent(keyCode, 0);
        }
    }

    void choose(int entry) {
        switch (entry) {
        case PLAY:
            // PLAY builds a new Stage each time.
            stage = new Stage();
            setScreen(MAP);
            break;
        case ENDLESS:
            startLevel(GameTables.ENDLESS_LEVEL);
            break;
        case SEND:
            setScreen(SMS);
            break;
        case LINK_PAGES:
            setScreen(LINKS);
            break;
        case BUY:
            Display2.getMenu().handleKey(4);
            setScreen(TRIAL);
            break;
        case EXIT:
            if (hasLinks()) {
                // The screen is set directly because setScreen(LINKS) would show the current link
                // page instead of the exit page.
                screen = LINKS;
                showLinkPage(MenuScreen.exitMenu);
            } else {
                destroyApp(false);
            }
            break;
        }
    }

    public void render(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Display2.getWidth(), Display2.getHeight());
        switch (screen) {
        case LOADING:
            g.setColor(0xFFFFFF);
            g.drawRect(40, Display2.getHeight() / 2, Display2.getWidth() - 80, 10);
            // The bar's fill is proportional to the steps done: with width 360 and loadStep 7, it
            // is 280 * 7 / 15 = 130 pixels.
            g.fillRect(40, Display2.getHeight() / 2, (Display2.getWidth() - 80) * loadStep / loadSteps, 10);
            break;
        case TRIAL:
            if (Display2.getMenu().currentScreen != null) {
                Display2.getMenu().currentScreen.paint(g, 0, 0);
            }
            break;
        case MAIN_MENU:
            mainMenu.paint(g, 0, 0);
            break;
        case SMS:
            SmsScreen.paint(g);
            break;
        case LINKS:
            int left = 0;
            // Arrows appear only on link pages when there are several. The page is then shifted
            // right by the arrow width plus 5.
            if (MenuScreen.linkCount > 1 && linkPage != MenuScreen.helpMenu && linkPage != MenuScreen.exitMenu) {
                left = MenuScreen.leftArrow.getWidth() + 5;
                g.drawImage(MenuScreen.leftArrow, 0, MenuScreen.scrY, Graphics.TOP | Graphics.LEFT);
                g.drawImage(MenuScreen.rightArrow, Display2.getWidth(), MenuScreen.scrY, Graphics.TOP | Graphics.RIGHT);
            }
            linkPage.paint(g, left, 0);
            break;
        case MAP:
            stage.paint(g);
            break;
        case LEVEL:
            gameScreen.paint(g);
            break;
        }
    }

    public void onKeyEvent(int keyCode, int action) {
        switch (screen) {
        case TRIAL:
            if (Display2.getMenu().currentScreen != null) {
                Display2.getMenu().currentScreen.keyEvent(keyCode, action);
            }
            break;
        case MAIN_MENU:
            mainMenu.keyEvent(keyCode, action);
            break;
        case SMS:
            SmsScreen.pressKey(keyCode, action);
            break;
        case LINKS:
            // Only presses (action 0) can turn a link page; releases and soft-key commands go to
            // the page unchanged.
            if (action == 0) {
                turnLinkPage(keyCode);
            } else {
                linkPage.keyEvent(keyCode, action);
            }
            break;
        case MAP:
            stage.keyEvent(keyCode, action);
            break;
        case LEVEL:
            gameScreen.keyEvent(keyCode, action);
            break;
        }
    }

    public void onPointerEvent(int action, int x, int y) {
        switch (screen) {
        case TRIAL:
            if (Display2.getMenu().currentScreen != null) {
                Display2.getMenu().currentScreen.pointerEvent(x, y, action);
            }
            break;
        case MAIN_MENU:
            mainMenu.pointerEvent(x, y, action);
            break;
        case SMS:
            SmsScreen.pointerEvent(x, y, action);
            break;
        case LINKS:
            linkPage.pointerEvent(x, y, action);
            break;
        case MAP:
            stage.pointerEvent(x, y, action);
            break;
        case LEVEL:
            gameScreen.pointerEvent(x, y, action);
            break;
        }
    }

    /** No text table ships: the texts are hidden. */
    public String[][] getStringTable() {
        return new String[0][];
    }

    /** A placeholder naming the text id. */
    public String getText(int id) {
        // For example, id 468 gives "#468". A soft key without a label shows "#" followed by its
        // command code.
        return id < 0 ? null : "#" + id;
    }
}
