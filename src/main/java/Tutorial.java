/*
 * Plays a short timed intro made of numbered steps, each lasting STEP_DURATIONS milliseconds or,
 * at -1, until the audio player reports completion. load(0), load(1) and load(2) reset the step
 * counter, build the text menu and load the five sprites, all of which update and draw use. update
 * adds elapsed time, handles skip keys, moves the step on and returns 2 once the sequence ends.
 * draw scrolls the background, shows the side panels and menu in the early steps, and fades a
 * full-screen overlay in or out.
 */
import javax.microedition.lcdui.Graphics;

public final class Tutorial
{

    public Tutorial(AudioPlayer player)
    {
        lastKey = -1;
        audioPlayer = player;
        audioPlayer.loadImages();
        audioPlayer.clear();
    }

    /**
     * Each case prepares one piece; case 0 also arms advance, so the first update moves from step
     * 0 to step 1.
     */
    public final void load(int part)
    {
        Display2.clearSoftKeys();
        switch(part)
        {
        case 0:
            elapsed = 0;
            step = 0;
            advance = true;
            return;

        case 1:
            menu = new Menu();
            menu.setLayout(1, 1, 3);
            menu.setStyle(2);
            menu.setFont( GameScreen.textFont );
            menu.addItem(0, 1, Display2.getText(423), null, -1);
            menu.setSize(240, Display2.getHeight());
            menu.layout();
            return;

        case 2:
            sprites = new Animation[5];
            sprites[0] = new Animation(Animation.newFrameData(131257), true);
            sprites[1] = new Animation(Animation.newFrameData(131261), true);
            sprites[2] = new Animation(Animation.newFrameData(131260), true);
            sprites[3] = new Animation(Animation.newFrameData(131258), true);
            sprites[4] = new Animation(Animation.newFrameData(131259), true);
            backgroundX = 180;
            backgroundY = sprites[0].getHeight();
            foregroundY = sprites[1].getHeight();
            break;

        default:
            break;
        }
    }

    public final void release()
    {
        sprites = null;
        audioPlayer = null;
    }

    /**
     * Returns 0 while the intro is running and 2 once the step counter passes the last step.
     */
    public final int update(int delta)
    {
        if(audioPlayer.hasDialog())
        {
            audioPlayer.onKeyEvent(lastKey, actionKeys);
            resetInput();
        }
        // During step 5 the skip and advance keys are ignored, so that step ends only through the
        // audio player.
        if (step != 5)
        {
            if (lastKey == 15 || (actionKeys & 0x10) != 0)
            {
                advance = true;
                resetInput();
            } else
            if (lastKey == 14)
            {
                // Jumping to 7 makes the increment below reach 8, which ends the sequence at once.
                step = 7;
                advance = true;
                resetInput();
            }
        }
        if(!audioPlayer.isEmpty())
        {
            // A step with duration -1 advances when the audio player's update returns 2.
            if (audioPlayer.update(delta) == 2 && STEP_DURATIONS[step] == -1 && !advance)
            advance = true;
        } else
        {
            menu.update(delta);
        }
        if(advance)
        {
            advance = false;
            elapsed = 0;
            // On finishing, step is held at 6 so draw keeps indexing a valid duration.
            step++;
            if(step >= 7)
            {
                Display2.clearSoftKeys();
                step = 6;
                return 2;
            }
            switch(step)
            {
            case 5:
                // Entering step 5 queues one message per triple in MESSAGE_TABLE; the middle entry of
                // each triple is the string id.
                for(byte index = 0; index < GameTables.MESSAGE_TABLE.length; index += 3)
                audioPlayer.addMessageWithDelay(Display2.getText(GameTables.MESSAGE_TABLE[index + 1]), GameTables.MESSAGE_TABLE[index], GameTables.MESSAGE_TABLE[index + 2]);

                break;

            default:
                break;
            }
            updateSoftkeys();
        }
        switch (step) {
            case 3:
                // Over the 3500 ms the background y slides linearly from the sprite height to the
                // screen height; with a sprite 1000 high, a 640 screen and 1750 ms elapsed it is
                // 360 * 1750 / 3500 + 640 = 820.
                backgroundY = (sprites[0].getHeight() - Display2.getHeight()) * (STEP_DURATIONS[3] - elapsed) / STEP_DURATIONS[3];
                backgroundY += Display2.getHeight();
                foregroundY = ((sprites[1].getHeight() << 1) - Display2.getHeight()) * (STEP_DURATIONS[3] - elapsed) / STEP_DURATIONS[3];
                foregroundY -= Display2.getHeight();
                break;
            default:
                break;
        }
        // Elapsed is clamped to the duration, so the draw fractions never go past 1.
        if(STEP_DURATIONS[step] != -1)
        {
            elapsed += delta;
            if(elapsed >= STEP_DURATIONS[step])
            {
                advance = true;
                elapsed = STEP_DURATIONS[step];
            }
        }
        return 0;
    }

    public final void updateSoftkeys()
    {
        Display2.clearSoftKeys();
        switch (step) {
            case 3:
                Display2.setSoftKey(14, 3);
                return;
            default:
                Display2.setSoftKey(15, 0);
                Display2.setSoftKey(14, 0);
                return;
        }

    }

    /**
     * Type 0 is a press and type 1 a release, updating the action bitmask and digit bitmask; type
     * 3 only records the key for update.
     */
    public final void onKey(int keyCode, int type)
    {
        if(audioPlayer.hasDialog())
        {
            audioPlayer.handleKey(keyCode, type);
        } else
        {
            menu.keyEvent(keyCode, type);
        }
        if(type == 0 || type == 1)
        {
            int action = Display2.getGameAction(keyCode);
            int bit = 0;
            switch(action)
            {
            case 50: // '2'
                bit = 4;
                break;

            case 52: // '4'
                bit = 1;
                break;

            case 53: // '5'
                bit = 16;
                break;

            case 54: // '6'
                bit = 2;
                break;

            case 56: // '8'
                bit = 8;
                break;

            default:
                break;
            }
            if(type == 0)
            {
                actionKeys = actionKeys | bit;
                if(keyCode >= 48 && keyCode <= 57)
                pressedKeys = pressedKeys | 1 << keyCode - 48;
                // With cheats enabled, pressing key code 57 sets the state of all 31 levels to 0.
                if(keyCode == 57 && Progress.cheatsEnabled())
                {
                    for(int l = 0; l < 31; l++)
                    {
                        Progress.levelStates[l] = 0;
                    }

                }
            } else
            {
                actionKeys = actionKeys & ~bit;
                if(keyCode >= 48 && keyCode <= 57)
                {
                    pressedKeys = pressedKeys & ~(1 << keyCode - 48);
                }
            }
        } else
        if(type == 3)
        {
            lastKey = keyCode;
        }
    }

    public final void onPointer(int x, int y, int type)
    {
        audioPlayer.onPointerEvent(x, y, type);
    }

       /**
        * Clearing after use makes a single press act only once.
        */
       private void resetInput()
       {
           this.lastKey = -1;
           this.actionKeys = 0;
       }

    public final void draw(Graphics graphics)
    {
        int jitter = 0;
        // While the audio player is timed, the background is jittered by a small random offset.
        if(audioPlayer.isTimed())
        {
            jitter = MathUtil.nextRandom() % 4 - 4;
            audioPlayer.setBaseY(Math.abs(jitter));
        }
        sprites[0].draw(graphics, backgroundX, backgroundY + jitter);
        switch (step) {
        case 1:
        case 2:
        case 3:
            {
            // Panels and menu sit at mid-screen at the start and move up as backgroundY shrinks
            // during step 3.
            int y = (Display2.getHeight() >> 1) + backgroundY - sprites[0].getHeight();
            if(y + sprites[3].getHeight() > 0)
            {
                sprites[3].draw(graphics, 2, y);
                sprites[4].draw(graphics, 358, y);
                menu.paint(graphics, 60, y - (menu.getHeight() >> 1));
            }
            if(step == 3)
            {
                sprites[1].draw(graphics, 180, foregroundY);
                // The moving sprite's x goes from 0 to 360 across step 3.
                sprites[2].draw(graphics, elapsed * 360 / STEP_DURATIONS[3], backgroundY - (sprites[0].getHeight() >> 1));
            }
            break;
            }
        default:
            break;
        }

        audioPlayer.draw(graphics);
        if(step == 0)
        {
            ScreenDimmer.alpha = 128;
            ScreenDimmer.draw(graphics);
            return;
        }
        if(step == 1)
        {
            // The subtraction binds before the shift, so alpha fades from 128 to 0; at 500 of 1000
            // ms it is (500 << 7) / 1000 = 64.
            ScreenDimmer.alpha = (STEP_DURATIONS[1] - elapsed << 7) / STEP_DURATIONS[1];
            ScreenDimmer.draw(graphics);
            return;
        }
        if(step == 6)
        {
            // The overlay darkens from 0 back up to 128 over the last step.
            ScreenDimmer.alpha = (elapsed << 7) / STEP_DURATIONS[6];
            ScreenDimmer.draw(graphics);
        }
    }

    private Animation sprites[];
    private Menu menu;
    private int backgroundX;
    private int backgroundY;
    private int foregroundY;
    // duration of each step, -1 waits for the audio player
    private static final int STEP_DURATIONS[] = {
        0, 1000, -1, 3500, 800, -1, 500
    };
    private int step;
    private int elapsed;
    private boolean advance;
    private AudioPlayer audioPlayer;
    private int actionKeys;
    private int pressedKeys;
    private int lastKey;

}
