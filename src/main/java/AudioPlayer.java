/*
 * Shows a queue of up to ten speech messages, one at a time. Each message has a speaker type that
 * indexes a portrait, plus an optional delay. update drives slideTimer, which is 300 when
 * off-screen and 0 at rest: when no dialog is open it starts a slide-in, counts down any delay at
 * rest, and slides out after advanceQueue, then shifts the queue forward. Keys and
 * an expired delay call advanceQueue. openDialog lays out a Menu for the head message, and draw
 * paints the sliding portrait and, once at rest, a framed text box with a spike.
 */
import javax.microedition.lcdui.Graphics;

public final class AudioPlayer {
    private static final int IMG_DIALOG_TOP_LEFT = 65600;
    private static final int IMG_DIALOG_TOP = 65598;
    private static final int IMG_DIALOG_TOP_RIGHT = 65603;
    private static final int IMG_DIALOG_BOTTOM_LEFT = 65599;
    private static final int IMG_DIALOG_BOTTOM = 65601;
    private static final int IMG_DIALOG_BOTTOM_RIGHT = 65602;
    private static final int IMG_DIALOG_LEFT = 65605;
    private static final int IMG_DIALOG_RIGHT = 65604;
    private static final int IMG_DIALOG_SPIKE_RIGHT = 65606;
    private static final int IMG_DIALOG_SPIKE_LEFT = 65607;
    private static final int IMG_ADVENTURER = 65622;
    private static final int IMG_EMBLIN = 65623;
    private static final int IMG_FURNISHA = 65624;
    private static final int IMG_STALGMITE = 65625;
    private static final int IMG_TEMPLAR = 65626;
    private static final int IMG_ZOMBIE = 65627;
    private static final int IMG_YOU = 65628;
    /**
     * With the fixed x of 24, the box spans 24 to 336 of the 360-pixel width that draw clips to.
     */
    private static int dialogWidth = 312;
    /**
     * Computed once at class initialisation; a height of 640 gives 35.
     */
    private static int padding = Display2.getHeight() / 18;
    private int offset;
    private int dialogHeight;
    private Menu dialog;
    private Animation[] frames;
    private boolean hasText;
    private String[] messages;
    private int[] messageTypes;
    private int[] messageDelays;
    /**
     * How far the portrait and box are pushed down when the portrait is tall; set in openDialog.
     */
    private int textOffset;
    /**
     * True while slideTimer counts down toward 0 (sliding in), false while it counts up past 300
     * (sliding out).
     */
    private boolean slidingIn;
    private Animation[] portraits;
    private boolean leftSide;
    private int baseY;
    private int slideTimer;

    /**
     * Must run before any other method, because it allocates the queue arrays. A message type of
     * -1 marks an empty queue slot, and since types index portraits, valid types are 0 to 6.
     */
    public final void loadImages() {
        portraits = new Animation[7];
        portraits[0] = AnimationCache.getAnimation(IMG_ADVENTURER);
        portraits[1] = AnimationCache.getAnimation(IMG_EMBLIN);
        portraits[2] = AnimationCache.getAnimation(IMG_FURNISHA);
        portraits[3] = AnimationCache.getAnimation(IMG_STALGMITE);
        portraits[3] = AnimationCache.getAnimation(IMG_STALGMITE);
        portraits[4] = AnimationCache.getAnimation(IMG_TEMPLAR);
        portraits[5] = AnimationCache.getAnimation(IMG_ZOMBIE);
        portraits[6] = AnimationCache.getAnimation(IMG_YOU);
        frames = new Animation[10];
        frames[0] = AnimationCache.getAnimation(IMG_DIALOG_TOP_LEFT);
        frames[1] = AnimationCache.getAnimation(IMG_DIALOG_TOP);
        frames[2] = AnimationCache.getAnimation(IMG_DIALOG_TOP_RIGHT);
        frames[3] = AnimationCache.getAnimation(IMG_DIALOG_BOTTOM_LEFT);
        frames[4] = AnimationCache.getAnimation(IMG_DIALOG_BOTTOM);
        frames[5] = AnimationCache.getAnimation(IMG_DIALOG_BOTTOM_RIGHT);
        frames[6] = AnimationCache.getAnimation(IMG_DIALOG_LEFT);
        frames[7] = AnimationCache.getAnimation(IMG_DIALOG_RIGHT);
        frames[8] = AnimationCache.getAnimation(IMG_DIALOG_SPIKE_RIGHT);
        frames[9] = AnimationCache.getAnimation(IMG_DIALOG_SPIKE_LEFT);
        messages = new String[10];
        messageTypes = new int[10];
        messageDelays = new int[10];
        for (byte count = 0; count < messages.length; count = (byte) (count + 1)) {
            messages[count] = null;
            messageTypes[count] = -1;
            messageDelays[count] = 0;
        }
    }

    public final boolean isEmpty() {
        return messages[0] == null || messageTypes[0] == -1;
    }

    public final boolean hasDialog() {
        return dialog != null;
    }

    public final boolean isTimed() {
        if (hasDialog()) {
            return messageDelays[0] > 0;
        }
        return false;
    }

    /**
     * Returns 128 at rest and scales linearly with the slide: a timer of 150 gives 64, and 300
     * gives 0.
     */
    public final int getSlideAmount() {
        if (slideTimer == 0) {
            return 128;
        }
        return ((300 - slideTimer) * 128) / 300;
    }

    public final void addMessage(String p_message, int p_messageType) {
        addMessageWithDelay(p_message, p_messageType, 0);
    }

    /**
     * Fills the first null slot; a full queue drops the message without notice. A null message
     * becomes "" so that no text box is drawn. leftSide is set only when the message lands at the
     * head, with types 0 and 6 on the left. openDialog recomputes hasText from the head.
     */
    public final void addMessageWithDelay(String p_message, int p_messageType, int p_delay) {
        byte count = 0;
        while (count < messages.length) {
            if (messages[count] != null) {
                count = (byte) (count + 1);
            } else {
                if (p_message == null) {
                    hasText = false;
                    p_message = "";
                } else {
                    hasText = true;
                }
                messages[count] = p_message;
                messageTypes[count] = p_messageType;
                messageDelays[count] = p_delay;
                if (count == 0) {
                    if (p_messageType == 0 || p_messageType == 6) {
                        leftSide = true;
                    } else {
                        leftSide = false;
                    }
                }
                break;
            }
        }
    }

    /**
     * Drops the dialog and the whole queue at once with no slide. slideTimer is left as it is.
     */
    public final void clear() {
        dialog = null;
        byte count = 0;
        while (count < messages.length) {
            messages[count] = null;
            messageTypes[count] = -1;
            messageDelays[count] = 0;
            count = (byte) (count + 1);
        }
    }

    public final void handleKey(int p_keyCode, int p_type) {
        if (hasDialog()) {
            dialog.keyEvent(p_keyCode, p_type);
        }
    }

    public final void onPointerEvent(int p_x, int p_y, int p_type) {
        if (hasDialog()) {
            dialog.pointerEvent(p_x, p_y, p_type);
        }
    }

    /**
     * Key 1, key 15 or modifier bit 0x10 advances the queue. Key 14 first discards everything
     * queued behind the head.
     */
    public final void onKeyEvent(int p_key, int p_keyModifiers) {
        if ((p_key == 1) || (p_key == 15) || ((p_keyModifiers & 0x10) != 0)) {
            advanceQueue();
        } else if (p_key == 14) {
            byte count = 1;
            while (count < messages.length) {
                messages[count] = null;
                messageTypes[count] = -1;
                messageDelays[count] = 0;
                count = (byte) (count + 1);
            }
            advanceQueue();
        }
    }

    /**
     * Only at rest does it set softkey 15 or 1, depending on Stage.lastState, followed by 14. These
     * are the same codes onKeyEvent reacts to.
     */
    public final void updateSoftKeys() {
        if (!isEmpty()) {
            Display2.clearSoftKeys();
            if (slideTimer == 0) {
                if (Stage.lastState == 1) {
                    Display2.setSoftKey(15, 0);
                } else {
                    Display2.setSoftKey(1, 0);
                }
                Display2.setSoftKey(14, 0);
            }
        }
    }

    /**
     * Ignored while the queue is empty, the head still has a pending delay or a slide is running.
     */
    private void advanceQueue() {
        if (messageDelays[0] != 0 || slideTimer != 0 || isEmpty()) {
            return;
        }
        // Consecutive messages of the same speaker (or both of types 3..5) reuse the open dialog
        boolean collapse = (messageTypes[0] == messageTypes[1]) ? true : ((messageTypes[0] != 3 && messageTypes[0] != 4 && messageTypes[0] != 5)
                || (messageTypes[1] != 3 && messageTypes[1] != 4 && messageTypes[1] != 5)) ? false : true;
        // When collapsing, the queue shifts forward and a new Menu is built with no slide.
        // Otherwise the slide-out starts at 1, and update removes the head once the timer passes
        // 300.
        if (collapse) {
            byte count = 1;
            while (count < messages.length) {
                shiftEntry(count, (byte) (count - 1));
                count = (byte) (count + 1);
            }
            openDialog();
        } else {
            slideTimer = 1;
            slidingIn = false;
        }
        updateSoftKeys();
    }

    private void shiftEntry(int from, int to) {
        messages[to] = messages[from];
        messageTypes[to] = messageTypes[from];
        messageDelays[to] = messageDelays[from];
        messages[from] = null;
        messageTypes[from] = -1;
        messageDelays[from] = 0;
    }

    /**
     * Returns 2 only when a slide-out leaves the queue empty; otherwise it returns 0.
     */
    public final int update(int p_dt) {
        if (hasDialog()) {
            dialog.update(p_dt);
            if (slideTimer > 0) {
                // f runs from -80 at timer 0 to +20 at 300, and the step is dt * (1 + f/100),
                // never less than 1. With dt 50, a timer of 300 moves 60 and a timer of 30 (f -70)
                // moves 15, so the slide slows near rest.
                int f = ((slideTimer * 100) / 300) - 80;
                if (slidingIn) {
                    slideTimer -= Math.max(p_dt + ((f * p_dt) / 100), 1);
                    if (slideTimer < 0) {
                        slideTimer = 0;
                    }
                    if (slideTimer == 0) {
                        updateSoftKeys();
                    }
                } else {
                    slideTimer += Math.max(p_dt + ((f * p_dt) / 100), 1);
                    // Once the slide-out is done, the head is dropped and the queue compacts up to
                    // the first gap. The next update finds no dialog and slides in the new head.
                    if (slideTimer > 300) {
                        dialog = null;
                        messages[0] = null;
                        messageTypes[0] = -1;
                        byte count = 1;
                        while (count < messages.length && messages[count] != null) {
                            shiftEntry(count, (byte) (count - 1));
                            count = (byte) (count + 1);
                        }
                        if (messageTypes[0] == -1) {
                            return 2;
                        }
                        if (messageTypes[0] == 0 || messageTypes[0] == 6) {
                            leftSide = true;
                        } else {
                            leftSide = false;
                        }
                        if (messageDelays[0] > 0) {
                            Display2.clearSoftKeys();
                        }
                    }
                }
            } else if (messageDelays[0] > 0) {
                // Once a timed message's delay runs out, the queue advances without input.
                messageDelays[0] -= p_dt;
                if (messageDelays[0] <= 0) {
                    messageDelays[0] = 0;
                    advanceQueue();
                }
            }
        } else if (!isEmpty()) {
            // Starts the slide-in from fully off-screen.
            slideTimer = 300;
            slidingIn = true;
            openDialog();
        }
        return 0;
    }

    /**
     * Builds the Menu for the head message and sizes the box to fit between the top margin of 32
     * and the portrait.
     */
    private void openDialog() {
        dialog = new Menu();
        textOffset = 0;
        if (messages[0].equals("")) {
            hasText = false;
        } else {
            hasText = true;
        }
        dialog.setLayout(1, 1, 1);
        dialog.setFonts(GameScreen.titleFont, GameScreen.bannerFont, GameScreen.textFont);
        dialog.setMode(2);
        dialog.addItem(0, 1, messages[0], null, -1);
        // Example with height 640, padding 35 and a 400-pixel portrait: 400 is at least 384, so
        // textOffset is 80 and dialogHeight is 640 - 400 - 32 - 35 + 80 = 253, before the bottom frame
        // height is taken off.
        dialogHeight = Display2.getHeight() - portraits[messageTypes[0]].getHeight() - 32 - padding;
        if (portraits[messageTypes[0]].getHeight() >= (Display2.getHeight() * 6) / 10) {
            textOffset = portraits[messageTypes[0]].getHeight() - ((Display2.getHeight() * 5) / 10);
        }
        dialogHeight += textOffset;
        dialogHeight -= frames[4].getHeight();
        // measureHeight gets the budget plus twice the padding. The result becomes the menu height;
        // the padding is then removed to give the box's inner height, kept at least one titleFont
        // line tall.
        dialogHeight = dialog.measureHeight(dialogWidth, dialogHeight + (padding << 1));
        if (dialogHeight > dialogHeight + (padding << 1)) {
            dialogHeight += padding << 1;
        }
        dialog.setSize(dialogWidth, dialogHeight);
        dialogHeight -= padding << 1;
        if (dialogHeight < GameScreen.titleFont.getHeight()) {
            dialogHeight = GameScreen.titleFont.getHeight();
        }
        dialog.layout();
        Display2.clearSoftKeys();
        updateSoftKeys();
    }

    /**
     * baseY adds to the portrait's vertical position in draw.
     */
    public final void setBaseY(int p_baseY) {
        offset = 0;
        baseY = p_baseY;
    }

    /**
     * At slideTimer 300 the portrait sits a full portrait width beyond its rest x, which is 360 on
     * the left side and 0 otherwise. The box is drawn only at rest and only when there is text.
     */
    public final void draw(Graphics p_graphics) {
        if (dialog == null || isEmpty()) {
            return;
        }
        int clipHeight = Display2.getHeight();
        int spikeOffsetY = 0;
        int portraitX = 0;
        if (leftSide) {
            portraitX = 360 + ((slideTimer * portraits[messageTypes[0]].getWidth()) / 300);
        } else {
            portraitX = -portraits[messageTypes[0]].getWidth() + (((300 - slideTimer) * portraits[messageTypes[0]].getWidth()) / 300);
        }
        portraits[messageTypes[0]].draw(p_graphics, portraitX, clipHeight + baseY + textOffset);
        if (slideTimer == 0 && hasText) {
            p_graphics.setColor(16777215);
            p_graphics.fillRect(24, 32, dialogWidth, dialogHeight);
            // Clipping to the box width stops the repeated top and bottom edge tiles overrunning
            // the right corner. The next clip likewise cuts the side tiles at the box bottom, and
            // the clip is left at 360 by the screen height afterwards.
            p_graphics.setClip(0, 0, 24 + dialogWidth, 32 + dialogHeight + frames[4].getHeight());
            int cursorX = 24;
            while (cursorX < 24 + dialogWidth) {
                frames[1].draw(p_graphics, cursorX, 32);
                frames[4].draw(p_graphics, cursorX, 32 + dialogHeight);
                cursorX += frames[1].getWidth();
            }
            p_graphics.setClip(0, 0, 24 + dialogWidth + frames[7].getWidth(), 32 + dialogHeight);
            int cursorY = 32;
            while (cursorY < 32 + dialogHeight) {
                frames[6].draw(p_graphics, 24, cursorY);
                frames[7].draw(p_graphics, 24 + dialogWidth, cursorY);
                cursorY += frames[6].getHeight();
            }
            p_graphics.setClip(0, 0, 360, clipHeight);
            frames[0].draw(p_graphics, 24, 32);
            frames[2].draw(p_graphics, 24 + dialogWidth, 32);
            frames[3].draw(p_graphics, 24, 32 + dialogHeight);
            frames[5].draw(p_graphics, 24 + dialogWidth, 32 + dialogHeight);
            // The spike is drawn under the middle of the bottom edge, using the variant for the
            // current side.
            if (leftSide) {
                frames[8].draw(p_graphics, 24 + (dialogWidth / 2), 32 + dialogHeight + frames[4].getHeight());
            } else {
                frames[9].draw(p_graphics, 24 + (dialogWidth / 2), 32 + dialogHeight + frames[4].getHeight());
            }
            dialog.paint(p_graphics, 24, 32 - padding);
        }
    }
}
