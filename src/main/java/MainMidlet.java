import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The start: loads the game over the first frames, runs the trial dialog, the main menu and the
 * screens it leads to, and routes input to the active screen.
 */
public final class MainMidlet extends GameMidlet {

    static final int LOADING = 0;
    static final int TRIAL = 1;
    static final int MAIN_MENU = 2;
    static final int SMS = 3;

    static final int PLAY = 0;
    static final int ENDLESS = 1;
    static final int SEND = 2;
    static final int LINKS = 3;
    static final int BUY = 4;
    static final int EXIT = 5;

    int screen = -1;
    int loadStep;
    int loadSteps = 1;
    Menu mainMenu;

    public MainMidlet() {
    }

    public void onStateChange(int state) {
        switch (state) {
        case 2:
            screen = LOADING;
            break;
        case 5:
            setScreen(TRIAL);
            break;
        }
    }

    void setScreen(int next) {
        screen = next;
        Display2.clearSoftKeys();
        if (next == MAIN_MENU) {
            buildMainMenu();
        } else if (next == SMS) {
            SmsScreen.setMessage(Display2.getText(468));
        }
    }

    void buildMainMenu() {
        GameMenu trial = Display2.getMenu();
        mainMenu = new Menu();
        mainMenu.setLayout(1, GameTables.MENU_TEXT_IDS.length, 0);
        for (int i = 0; i < GameTables.MENU_TEXT_IDS.length; i++) {
            String label = Display2.getText(GameTables.MENU_TEXT_IDS[i]);
            if (i == BUY) {
                label = trial.getLink();
            } else if (i == PLAY || i == ENDLESS || i == LINKS) {
                label = null;
            }
            mainMenu.addItem(i, 1, label, (Image[]) null, 0);
        }
        mainMenu.addCommand(1, 0);
        mainMenu.setSize(Display2.getWidth(), Display2.getHeight());
        mainMenu.show();
    }

    public void update(int deltaMs) {
        BitmapFont.tick(deltaMs);
        switch (screen) {
        case LOADING:
            load(loadStep++);
            if (loadStep >= loadSteps) {
                setScreen(TRIAL);
            }
            break;
        case TRIAL:
            int result = Display2.getMenu().update(deltaMs);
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
        }
    }

    /** One step of loading. */
    void load(int step) {
    }

    void choose(int entry) {
        switch (entry) {
        case SEND:
            setScreen(SMS);
            break;
        case BUY:
            Display2.getMenu().handleKey(4);
            setScreen(TRIAL);
            break;
        case EXIT:
            destroyApp(false);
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
        }
    }

    /** No text table ships: the texts are hidden. */
    public String[][] getStringTable() {
        return new String[0][];
    }

    /** A placeholder naming the text id. */
    public String getText(int id) {
        return id < 0 ? null : "#" + id;
    }
}
