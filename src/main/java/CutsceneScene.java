/*
 * Plays a scripted intro cutscene in seven stages (0–6). Each stage runs for its time in
 * stageDurations, or, where the duration is -1, until the host view's handle call returns 2. The
 * caller sets the scene up through enterStage: 0 starts it, 1 builds the text panel and 2 loads
 * the five sprites. It then calls update each frame, with paint after it, and update returns 2
 * when the last stage ends. onKey passes key input to the host view or the panel and also gathers
 * it in heldKeys and pendingKey, which update uses to skip one stage or the whole scene.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CutsceneScene {
    private AnimatedSprite[] scenes;
    private Menu panel;
    private int scrollX,
            offsetX,
            offsetY;
    // stage length in ms; -1 waits until the host reports it is done
    private static final int[] stageDurations = {
        0, 1000, -1, 3500, 800, -1, 500
    };
    /**
     * Index into stageDurations; update can briefly raise it to 7 or 8 before it ends the scene
     * and clamps it back to 6.
     */
    private int stage;
    private int stageTime;
    /**
     * Marks the current stage as finished; update acts on it at its next call, so a stage whose
     * time runs out changes one frame later.
     */
    private boolean stageDone;
    private GameView host;
    /**
     * Bit set of held game actions built in onKey; bit 16 asks update to skip the current stage.
     */
    private int heldKeys,
            heldKeyGroup;
    /**
     * Last keycode that arrived with event type 3, or -1 when none is waiting; update treats 15 as
     * skip-stage and 14 as end-scene.
     */
    private int pendingKey = -1;

    public CutsceneScene(GameView hostView) {
        host = hostView;
        host.reset();
        host.load();
    }

    /**
     * Stage 0 zeroes the clock and marks the stage finished, so the next update moves straight to
     * stage 1. Stage 2 starts both scroll values at full sprite widths, and stage 3 then eases
     * them down.
     */
    public final void enterStage(int stageKey) {
        GameUtil.reset();
        switch (stageKey) {
            case 0:
                stageTime = 0;
                stage = 0;
                stageDone = true;
                return;
            case 1:
                panel = new Menu();
                panel.setGrid(1, 1, 3);
                panel.setStyle(2);
                panel.setStyle(Layout.menuY);
                panel.addItem(0, 1, GameUtil.getString(417), (Image[]) null, -1);
                panel.setSize(160, 320);
                panel.show();
                return;
            case 2:
                scenes = new AnimatedSprite[5];
                scenes[0] = new AnimatedSprite(ResourceKeys.get(131366), true);
                scenes[1] = new AnimatedSprite(ResourceKeys.get(131370), true);
                scenes[2] = new AnimatedSprite(ResourceKeys.get(131369), true);
                scenes[3] = new AnimatedSprite(ResourceKeys.get(131367), true);
                scenes[4] = new AnimatedSprite(ResourceKeys.get(131368), true);
                scrollX = 120;
                offsetX = scenes[0].getWidth();
                offsetY = scenes[1].getWidth();
                break;
        }
    }

    /**
     * After this, update, paint and onKey can no longer be called, since each of them dereferences
     * host.
     */
    public final void release() {
        scenes = null;
        host = null;
    }

    public final int update(int dt) {
        // While the host view is busy, any key still waiting or held is handed back to it and
        // dropped here, so that key cannot also trigger a skip below.
        if (host.isBusy()) {
            host.releaseKey(pendingKey, heldKeys);
            clearKeys();
        }
        // Stage 5 ignores the skip keys. A pending 14 sets stage to 7, the increment below makes
        // it 8, and the scene ends on this same call.
        if (stage != 5) {
            if (pendingKey == 15 || (heldKeys & 16) != 0) {
                stageDone = true;
                clearKeys();
            } else if (pendingKey == 14) {
                stage = 7;
                stageDone = true;
                clearKeys();
            }
        }
        if (!host.hasMenu()) {
            int hostResult = host.handle(dt);
            // Only the stages with duration -1 (2 and 5) finish on the host's result 2; timed
            // stages ignore that result.
            if (hostResult == 2 && stageDurations[stage] == -1 && !stageDone) {
                stageDone = true;
            }
        } else {
            panel.update(dt);
        }
        if (stageDone) {
            stageDone = false;
            stageTime = 0;
            stage++;
            // Past stage 6 the scene is over; stage is held at 6 so that later lookups into
            // stageDurations keep a valid index.
            if (stage >= 7) {
                GameUtil.reset();
                stage = 6;
                return 2;
            }
            switch (stage) {
                case 5:
                    // entries are triples: x, text id, y
                    for (byte idx = 0; idx < Levels.introScript.length; idx += 3) {
                        // Each triple spawns one host text object: the middle value is resolved to
                        // a string and passed along with the first value as x and the third as y.
                        host.spawn(GameUtil.getString(Levels.introScript[idx + 1]), Levels.introScript[idx], Levels.introScript[idx + 2]);
                    }
                    break;
            }
            // Runs on every stage change, after the stage number has advanced.
            resetLayers();
        }
        switch (stage) {
            case 3:
                // Linear ease over the 3500 ms of stage 3, taking offsetX from the first sprite's
                // width at 0 ms down to 320 at the end. With a width of 800 at 1750 ms, 480 * 1750
                // / 3500 = 240, plus 320 gives 560.
                offsetX = (scenes[0].getWidth() - 320) * (stageDurations[3] - stageTime) / stageDurations[3];
                offsetX += 320;
                // offsetY eases the same way, from twice the second sprite's width minus 640 down
                // to -320.
                offsetY = ((scenes[1].getWidth() << 1) - 320) * (stageDurations[3] - stageTime) / stageDurations[3];
                offsetY -= 320;
                break;
        }
        // Timed stages add dt and clamp stageTime to the duration, so the eases and fades in paint
        // stop exactly at their end values.
        if (stageDurations[stage] != -1) {
            stageTime += dt;
            if (stageTime >= stageDurations[stage]) {
                stageDone = true;
                stageTime = stageDurations[stage];
            }
        }
        return 0;
    }

    /**
     * Stage 3 sets GameUtil state 14 to 3; any other stage sets states 15 and 14 to 0.
     */
    public final void resetLayers() {
        GameUtil.reset();
        switch (stage) {
            case 3:
                GameUtil.setState(14, 3);
                return;
            default:
                GameUtil.setState(15, 0);
                GameUtil.setState(14, 0);
                return;
        }
    }

    /**
     * Event type 0 sets bits and type 1 clears them, for both the action mask and the digit group;
     * type 3 is only stored.
     */
    public final void onKey(int keycode, int type) {
        if (host.isBusy()) {
            host.onKey(keycode, type);
        } else {
            panel.handleKey(keycode, type);
        }
        if (type == 0 || type == 1) {
            int mask = 0;
            // Five actions map to one bit each (52→1, 54→2, 50→4, 56→8, 53→16); any other action
            // gives mask 0 and changes nothing.
            switch (GameUtil.keyAction(keycode)) {
                case 50:
                    mask = 4;
                    break;
                case 52:
                    mask = 1;
                    break;
                case 53:
                    mask = 16;
                    break;
                case 54:
                    mask = 2;
                    break;
                case 56:
                    mask = 8;
                    break;
            }
            if (type == 0) {
                heldKeys |= mask;
                // Keycodes 48–57 each own bit keycode − 48 of heldKeyGroup; keycode 50, for
                // example, owns 1 << 2 = 4.
                if (keycode >= 48 && keycode <= 57) {
                    heldKeyGroup |= 1 << keycode - 48;
                }
                // Pressing keycode 57 also zeroes the first 31 entries of GameScreen.cardStates.
                if (keycode == 57) {
                    for (int i = 0; i < 31; i++) {
                        GameScreen.cardStates[i] = 0;
                    }
                }
                return;
            }
            heldKeys &= ~mask;
            if (keycode >= 48 && keycode <= 57) {
                heldKeyGroup &= ~(1 << keycode - 48);
                return;
            }
            return;
        }
        // Type 3 keys are not acted on here; update reads and clears them.
        if (type == 3) {
            pendingKey = keycode;
        }
    }

    private void clearKeys() {
        pendingKey = -1;
        heldKeys = 0;
    }

    public final void paint(Graphics g) {
        // For a non-negative random value, delta is 0–3 and the shake offset is −4 to −1; the host
        // receives its absolute size.
        int shakeOffset = 0;
        if (host.isShaking()) {
            int delta = RandomSource.next() % 4;
            shakeOffset = delta - 4;
            host.shake(Math.abs(shakeOffset));
        }
        scenes[0].draw(g, scrollX, offsetX + shakeOffset);
        switch (stage) {
            case 1:
            case 2:
            case 3:
                int panelBase = 160;
                // The panel row follows the background scroll. offsetX equals the first sprite's
                // width up to the start of stage 3, so panelPos is 160, and it then moves toward
                // 480 minus that width. The panel is skipped once its bottom edge has passed above
                // the screen.
                int panelPos = panelBase + offsetX - scenes[0].getWidth();
                if (panelPos + scenes[3].getHeight() > 0) {
                    scenes[3].draw(g, 2, panelPos);
                    scenes[4].draw(g, 238, panelPos);
                    panel.paint(g, 40, panelPos - (panel.getHeight() >> 1));
                }
                if (stage == 3) {
                    scenes[1].draw(g, 120, offsetY);
                    // The third sprite crosses from x 0 to 240 over the 3500 ms of stage 3.
                    scenes[2].draw(g, stageTime * 240 / stageDurations[3], offsetX - (scenes[0].getHeight() >> 1));
                }
                break;
        }
        host.paint(g);
        // Overlay alpha runs from 0 to 128. It stays at 128 in stage 0, fades out over stage 1 (at
        // 500 ms, (1000 − 500) << 7 / 1000 = 64) and fades back in over stage 6.
        if (stage == 0) {
            Background.alpha = 128;
            Background.draw(g);
        } else if (stage == 1) {
            Background.alpha = (stageDurations[1] - stageTime << 7) / stageDurations[1];
            Background.draw(g);
        } else if (stage == 6) {
            Background.alpha = (stageTime << 7) / stageDurations[6];
            Background.draw(g);
        }
    }
}
