import javax.microedition.lcdui.Graphics;

/**
 * Level progress board. State 0 is idle, 1 waits one tick, 2 is shown, and 3 frees the sprites and
 * returns 2. state is package-visible so that other code can set 3.
 */
public final class ResultPanel {

    int state = 0;
    private int timer;
    private Animation[] sprites;
    private Animation glowSprite;
    private boolean finished;

    /**
     * Must run before every start, because state 3 nulls glowSprite and sprites.
     */
    public final void init() {
        state = 0;
        timer = 0;
        sprites = new Animation[11];
        sprites[0] = SpriteLoader.load(131126);
        sprites[1] = SpriteLoader.load(131340);
        sprites[2] = SpriteLoader.load(131127);
        // The completed-level marker always shows its last frame. The glow starts at frame 0 until
        // start says otherwise.
        sprites[2].setFrame(sprites[2].getFrameCount() - 1);
        glowSprite = new Animation(ResourceKeys.getShared(131127, true));
        glowSprite.setFrame(glowSprite.getFrameCount() - 1);
        glowSprite.setFrame(0);
        sprites[3] = SpriteLoader.load(131113);
        sprites[4] = SpriteLoader.load(131114);
        sprites[5] = SpriteLoader.load(131115);
        sprites[6] = SpriteLoader.load(131109);
        sprites[7] = SpriteLoader.load(131110);
        sprites[8] = SpriteLoader.load(131108);
        sprites[9] = SpriteLoader.load(131111);
        sprites[10] = SpriteLoader.load(131107);
    }

    /**
     * A win shows the board at once, with the glow at its last frame. If every level is done, the
     * final art is also set to its last frame. Otherwise one tick passes in state 1 first.
     */
    public final void start(boolean won) {
        GameScreen.menuLabelsB[1] = Display2.format(Display2.getText(359), new String[]{
                "" + GameScreen.completedLevels, "" + Levels.levelData.length
            });
        finished = won;
        if (finished) {
            glowSprite.setFrame(glowSprite.getFrameCount() - 1);
            if (GameScreen.completedLevels >= Levels.levelData.length) {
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
            if (finished) {
                sprites[1].advance(dt);
            } else if (timer < 700) {
                timer += dt;
            } else if (glowSprite.isFinished()) {
                if (GameScreen.completedLevels >= Levels.levelData.length) {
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
        g.fillRect(Layout.x,
                Layout.y,
                Layout.width,
                Layout.height);
        // The edges are tiled by sprite size, then the corners are drawn last on top of the tile
        // ends.
        for (int px = Layout.x;
                px < Layout.x + Layout.width;
                px += sprites[3].getFrameWidth()) {
            sprites[3].draw(g, px, Layout.y);
            sprites[6].draw(g, px, Layout.y + Layout.height);
        }
        for (int py = Layout.y;
                py < Layout.y + Layout.height;
                py += sprites[9].getHeight()) {
            sprites[9].draw(g, Layout.x, py);
            sprites[10].draw(g, Layout.x + Layout.width, py);
        }
        sprites[4].draw(g, Layout.x, Layout.y);
        sprites[5].draw(g, Layout.x + Layout.width, Layout.y);
        sprites[7].draw(g, Layout.x, Layout.y + Layout.height);
        sprites[8].draw(g, Layout.x + Layout.width, Layout.y + Layout.height);
        Layout.font.drawString(g, GameScreen.menuLabelsB[0],
                120, Layout.y - (sprites[3].getHeight() >> 2), 33);
        if (GameScreen.completedLevels >= Levels.levelData.length && finished) {
            sprites[1].draw(g, 120, 160);
        } else if (GameScreen.completedLevels >= Levels.levelData.length && glowSprite.isFinished()) {
            sprites[1].draw(g, 120, 160);
        } else {
            sprites[0].draw(g, 120, 160);
            // Levels before the last completed one get the static marker. The last one gets the
            // glow until it finishes, and then every completed level gets the static marker. With
            // no completed levels, no marker is drawn.
            int lastUnlocked = GameScreen.completedLevels - 1;
            // A byte index assumes fewer than 128 levels.
            for (byte i = 0; i < Levels.levelData.length; i++) {
                // Marker positions come from per-level frame offsets of the board sprite, relative
                // to (120, 160).
                int sx = 120 + sprites[0].getFrameOffset(i, 2);
                int sy = 160 + sprites[0].getFrameOffset(i, 3);
                if (glowSprite.isFinished()) {
                    if (i >= GameScreen.completedLevels) {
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
        Layout.font.drawString(g, GameScreen.menuLabelsB[1],
                120, Layout.y + Layout.height + (Layout.font.getHeight() >> 1), 33);
    }
}
