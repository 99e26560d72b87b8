/*
 * Shows a framed end-of-level panel with a board of treasure markers. It plays a glow on the
 * newest marker and then either keeps the markers shown or, once every treasure is collected,
 * switches to a completed picture. init loads the sprites, start picks the path from the won flag,
 * and update and paint are called each frame while state is 2. update returns 2 only in state 3,
 * releasing the sprites at that point, so init must run again before the next start.
 */
import javax.microedition.lcdui.Graphics;

public final class ResultPanel {

    /**
     * 0 is idle, 1 and 2 are showing (1 lasts a single update), and 3 is closing; nothing in this
     * class sets 3, and the field is package-visible.
     */
    int state = 0;
    private int timer;
    private Animation[] sprites;
    /**
     * A separate instance of the marker animation, so its glow can play while the cached
     * sprites[2] stays on its last frame.
     */
    private Animation glowSprite;
    private boolean finished;

    public final void init() {
        state = 0;
        timer = 0;
        sprites = new Animation[11];
        sprites[0] = AnimationCache.getAnimation(65608);
        sprites[1] = AnimationCache.getAnimation(131235);
        sprites[2] = AnimationCache.getAnimation(65609);
        sprites[2].setFrame(sprites[2].getFrameCount() - 1);
        glowSprite = new Animation(Animation.newFrameData(65609));
        glowSprite.setFrame(glowSprite.getFrameCount() - 1);
        glowSprite.setFrame(0);
        sprites[3] = AnimationCache.getAnimation(65595);
        sprites[4] = AnimationCache.getAnimation(65596);
        sprites[5] = AnimationCache.getAnimation(65597);
        sprites[6] = AnimationCache.getAnimation(65591);
        sprites[7] = AnimationCache.getAnimation(65592);
        sprites[8] = AnimationCache.getAnimation(65590);
        sprites[9] = AnimationCache.getAnimation(65593);
        sprites[10] = AnimationCache.getAnimation(65589);
    }

    public final void start(boolean won) {
        Progress.menuLabelsB[1] = Display2.format(Display2.getText(359), new String[]{
                "" + Progress.treasureCount, "" + GameTables.TREASURE_LEVELS.length
            });
        // A won panel skips the glow by placing it on its last frame, and jumps the completed
        // picture to its end when every treasure is collected.
        finished = won;
        if (finished) {
            glowSprite.setFrame(glowSprite.getFrameCount() - 1);
            if (Progress.treasureCount >= GameTables.TREASURE_LEVELS.length) {
                sprites[1].setFrame(sprites[1].getFrameCount() - 1);
            }
            state = 2;
        } else {
            state = 1;
        }
    }

    public final int update(int dt) {
        if (state == 0) {
            return 0;
        }
        if (state == 1) {
            state = 2;
        } else if (state == 2) {
            // If not won, the panel waits 700 ms, then plays the glow to its end, and then plays
            // the completed picture if every treasure is collected.
            if (finished) {
                sprites[1].advance(dt);
            } else if (timer < 700) {
                timer += dt;
            } else if (glowSprite.isFinished()) {
                if (Progress.treasureCount >= GameTables.TREASURE_LEVELS.length) {
                    sprites[1].advance(dt);
                }
            } else {
                glowSprite.advance(dt);
            }
        } else if (state == 3) {
            glowSprite.setFrame(glowSprite.getFrameCount() - 1);
            state = 0;
            glowSprite = null;
            sprites = null;
            return 2;
        }
        return 0;
    }

    public final void paint(Graphics g) {
        if (state != 2) {
            return;
        }
        g.setColor(9456675);
        g.fillRect(GameScreen.panelX,
                GameScreen.panelY,
                GameScreen.panelWidth,
                GameScreen.panelHeight);
        // Edges are tiled in steps of one piece's size and may run past the panel's far side; the
        // corners are drawn after them so they cover the edge ends.
        for (int px = GameScreen.panelX;
                px < GameScreen.panelX + GameScreen.panelWidth;
                px += sprites[3].getWidth()) {
            sprites[3].draw(g, px, GameScreen.panelY);
            sprites[6].draw(g, px, GameScreen.panelY + GameScreen.panelHeight);
        }
        for (int py = GameScreen.panelY;
                py < GameScreen.panelY + GameScreen.panelHeight;
                py += sprites[9].getHeight()) {
            sprites[9].draw(g, GameScreen.panelX, py);
            sprites[10].draw(g, GameScreen.panelX + GameScreen.panelWidth, py);
        }
        sprites[4].draw(g, GameScreen.panelX, GameScreen.panelY);
        sprites[5].draw(g, GameScreen.panelX + GameScreen.panelWidth, GameScreen.panelY);
        sprites[7].draw(g, GameScreen.panelX, GameScreen.panelY + GameScreen.panelHeight);
        sprites[8].draw(g, GameScreen.panelX + GameScreen.panelWidth, GameScreen.panelY + GameScreen.panelHeight);
        GameScreen.titleFont.drawString(g, Progress.menuLabelsB[0],
                GameScreen.panelX + (GameScreen.panelWidth >> 1), GameScreen.panelY - (sprites[3].getHeight() >> 2), 33);
        // The completed picture replaces the board when every treasure is collected and the panel
        // was either won or has finished its glow.
        if (Progress.treasureCount >= GameTables.TREASURE_LEVELS.length && finished) {
            sprites[1].draw(g, GameScreen.panelX + (GameScreen.panelWidth >> 1), GameScreen.panelY + (GameScreen.panelHeight >> 1));
        } else if (Progress.treasureCount >= GameTables.TREASURE_LEVELS.length && glowSprite.isFinished()) {
            sprites[1].draw(g, GameScreen.panelX + (GameScreen.panelWidth >> 1), GameScreen.panelY + (GameScreen.panelHeight >> 1));
        } else {
            sprites[0].draw(g, GameScreen.panelX + (GameScreen.panelWidth >> 1), GameScreen.panelY + (GameScreen.panelHeight >> 1));
            // While the glow plays, levels before the newest collected one get a static marker and
            // the newest gets the glow; with treasureCount 3 that is markers on 0 and 1 and the
            // glow on 2. With a count of 0 no index matches and no marker is drawn. Once the glow
            // has ended, every collected level shows a static marker.
            int lastUnlocked = Progress.treasureCount - 1;
            for (byte i = 0; i < GameTables.TREASURE_LEVELS.length; i++) {
                // Marker positions come from per-level frame offsets of the board sprite, relative
                // to the centre of the panel.
                int sx = GameScreen.panelX + (GameScreen.panelWidth >> 1) + sprites[0].getRect(i, 2);
                int sy = GameScreen.panelY + (GameScreen.panelHeight >> 1) + sprites[0].getRect(i, 3);
                if (glowSprite.isFinished()) {
                    if (i >= Progress.treasureCount) {
                        break;
                    }
                    sprites[2].draw(g, sx, sy);
                } else if (i < lastUnlocked) {
                    sprites[2].draw(g, sx, sy);
                } else if (i == lastUnlocked) {
                    glowSprite.draw(g, sx, sy);
                    break;
                }
            }
        }
        GameScreen.titleFont.drawString(g, Progress.menuLabelsB[1],
                GameScreen.panelX + (GameScreen.panelWidth >> 1), GameScreen.panelY + GameScreen.panelHeight + (GameScreen.titleFont.getHeight() >> 1), 33);
    }
}
