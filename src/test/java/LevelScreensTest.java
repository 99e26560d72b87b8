import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level's screen parts: the tool tray, the shop and loot screen, the treasure board. */
public class LevelScreensTest {

    static Graphics g;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.boot();
        Progress.loadTexts();
        for (int list = 0; list < 3; list++) {
            for (int block = 0; block < AnimationCache.blockCount(list); block++) {
                AnimationCache.loadBlock(list, block, 0);
            }
        }
        if (GameScreen.textFont == null) {
            BitmapFont font = new BitmapFont(null, null, Font.getDefaultFont(), 0xffffff, -1);
            GameScreen.setFonts(font, font, font, font);
        }
        g = Image.createImage(360, 640).getGraphics();
    }

    @Test
    public void trayCountsToolsAndSpins() {
        TokenTray tray = new TokenTray();
        for (int type = 0; type < 5; type++) {
            tray.addCount(type, type == 0 ? 2 : 1);
        }
        assertEquals(5, tray.countTypes());
        tray.startSpin();
        for (int t = 0; t < 300; t += 50) {
            tray.advance(50);
        }
        assertTrue(tray.isFull());
        int first = tray.selected;
        tray.selectNext();
        assertTrue(tray.selected != first);
        tray.paint(g);
        tray.consume(0);
        assertEquals(1, tray.counts[0]);
        tray.startSpin();
        int result = 0;
        for (int t = 0; t < 400 && result != 1; t += 50) {
            result = tray.advance(50);
        }
        assertEquals(1, result);
        assertFalse(tray.isSpinning());
    }

    @Test
    public void shopSellsToolsAndUpgradesAndAsksBeforeEndingTheLevel() {
        GameScreen.levelData = new LevelData(GameTables.SPRITE_IDS[5], null, new ResourceLoader(589996, null));
        GameScreen.levelData.playerItems0 = 2;
        GameScreen.levelData.itemPrice0 = 300;
        GameScreen game = new GameScreen();
        for (int part = 0; part <= 6; part++) {
            game.init(part);
        }
        TokenTray tray = new TokenTray();
        MissionScreen shop = new MissionScreen();
        shop.init(0, 6000, 0, 5, tray, game);

        assertEquals(0, shop.slots[shop.selected]);
        shop.buyItem(0, (byte) 0);
        assertEquals(5700, shop.money);
        assertEquals(1, tray.counts[0]);
        assertEquals(1, GameScreen.levelData.playerItems0);

        select(shop, 10);
        shop.buyItem(10, (byte) 0);
        assertEquals(700, shop.money);
        assertEquals(1, GameScreen.selectedWorld);

        select(shop, 6);
        shop.buyItem(6, (byte) 0);
        assertEquals(700, shop.money);
        game.update(16);
        assertEquals(14, game.getState());
    }

    static void select(MissionScreen shop, int item) {
        shop.selected = 0;
        while (shop.slots[shop.selected] != item) {
            shop.selected++;
        }
    }

    @Test
    public void findingTheTreasureShowsTheBoardAndCountsIt() {
        ResultPanel board = new ResultPanel();
        board.init();
        Progress.treasureCount = 1;
        board.start(false);
        assertEquals(1, board.state);
        board.update(16);
        assertEquals(2, board.state);
        assertTrue(Progress.menuLabelsB[1], Progress.menuLabelsB[1].endsWith(" 1 5"));
        for (int t = 0; t < 2000; t += 100) {
            board.update(100);
            board.paint(g);
        }
        board.state = 3;
        assertEquals(2, board.update(16));
        assertEquals(0, board.state);
    }
}
