/*
 * Draws a tray at the bottom of the screen showing the counts of seven token types, as a sideways
 * strip of slots centred on the selected type. startSpin starts opening or closing the tray.
 * advance moves progress between 0 (closed) and 300 (fully risen) and runs the slide started by
 * selectNext or selectPrevious. paint draws the result from those fields; progress -1 means the
 * tray is down and idle. counts changes through addCount and consume, and reset clears it.
 */
import javax.microedition.lcdui.Graphics;

public final class TokenTray {
    private static final int TYPE_COUNT = 7;
    /**
     * progress and slideOffset use -1 as their idle value.
     */
    private static final int DISABLED = -1;
    static Animation[] icons;
    int[] counts = new int[TYPE_COUNT];
    int progress;
    private boolean animating;
    int selectedX;
    int selected;
    private int drawIndex;
    private Animation multiIcon;
    private Animation singleIcon;
    private Animation barIcon;
    Animation tileIcon;
    private Animation ringIcon;
    Animation baseIcon;
    private int slideOffset;
    private boolean slideAnimating;
    private String[] labels;
    private boolean enabled;

    public TokenTray() {
        reset();
        // Slots 0-6 hold the normal icon for each type and slots 7-13 the variant drawn for the
        // selected type (type + TYPE_COUNT). drawSlot never draws slots 5 and 12, and advance
        // skips slot 12.
        icons = new Animation[TYPE_COUNT * 2];
        icons[0] = AnimationCache.getAnimation(0x10027);
        icons[1] = AnimationCache.getAnimation(0x10028);
        icons[2] = AnimationCache.getAnimation(0x10029);
        icons[3] = AnimationCache.getAnimation(0x1002A);
        icons[4] = AnimationCache.getAnimation(0x1002B);
        icons[5] = AnimationCache.getAnimation(0x1002C);
        icons[6] = AnimationCache.getAnimation(0x1002D);
        icons[7] = AnimationCache.getAnimation(0x10032);
        icons[8] = AnimationCache.getAnimation(0x10033);
        icons[9] = AnimationCache.getAnimation(0x10034);
        icons[10] = AnimationCache.getAnimation(0x20000);
        icons[11] = AnimationCache.getAnimation(0x20001);
        icons[12] = AnimationCache.getAnimation(-1);
        icons[13] = AnimationCache.getAnimation(0x20002);
        multiIcon = AnimationCache.getAnimation(0x2000D);
        singleIcon = AnimationCache.getAnimation(0x2000E);
        barIcon = AnimationCache.getAnimation(0x2000F);
        tileIcon = AnimationCache.getAnimation(0x20010);
        ringIcon = AnimationCache.getAnimation(0x20011);
        baseIcon = AnimationCache.getAnimation(0x20012);
        progress = DISABLED;
        animating = false;
        loadLabels();
    }

    public final void loadLabels() {
        labels = new String[TYPE_COUNT];
        labels[0] = Display2.getText(0x7B);
        labels[1] = Display2.getText(0x7C);
        labels[2] = Display2.getText(0x7D);
        labels[3] = Display2.getText(0x7E);
        labels[4] = Display2.getText(0x80);
        labels[5] = Display2.getText(-2);
        labels[6] = Display2.getText(0x3D);
    }

    public final void paint(Graphics g) {
        if (isEmpty() && !isSpinning()) {
            return;
        }
        if (!this.enabled) {
            return;
        }

        int screenHeight = Display2.getHeight();
        // The tray rises by progress/300 of the ring height: with a 60-pixel ring, progress 150
        // lifts it 30 pixels. At progress -1 the division truncates to 0 for rings under 300
        // pixels, so only the base shows at the bottom edge.
        int yOffset = (this.progress * this.ringIcon.getHeight()) / 300;
        this.baseIcon.draw(g, 0, screenHeight - yOffset);

        if (this.progress == DISABLED) {
            return;
        }

        this.barIcon.draw(g, 0, screenHeight - yOffset);
        MathUtil.drawTiled(g, this.ringIcon, this.barIcon.getWidth(), screenHeight - yOffset, 360 - this.barIcon.getWidth());

        // With no positive counts nothing more is drawn; this also keeps the slot loops below from
        // searching forever.
        int availableTypes = countTypes();
        if (availableTypes == 0) {
            return;
        }

        int availableWidth = 360;
        int slotWidth = this.tileIcon.getWidth();
        // leftBound centres one slot on the 360-pixel width. For an odd count the strip is
        // symmetric; for an even count the extra slot goes on the right. Example: slots 40 wide
        // and 4 types give leftBound 160, startX 160 - 45 = 115, and a clip from 115 to 295.
        int leftBound = (availableWidth / 2) - (slotWidth >> 1);
        int startX = ((availableTypes & 1) == 1)
                ? leftBound - (slotWidth + 5) * (availableTypes - 1) / 2
                : leftBound - (slotWidth + 5) * (availableTypes - 2) / 2;
        int centerY = getCenterY();
        int animOffset = (this.slideOffset == -1) ? 0
                : this.slideOffset * (slotWidth + 5) / 300;

        g.setClip(startX, 0, (slotWidth + 5) * availableTypes, screenHeight);

        int slideActive = 0;
        int startType = this.selected;
        // During a slide one extra slot is drawn on the left to fill the gap. For selectPrevious,
        // the strip starts from the old selection (drawIndex) and moves right by animOffset. For
        // selectNext, the new selection starts one slot right of centre and moves left as
        // animOffset falls from slotWidth + 5 to 0.
        if (this.slideOffset >= 0) {
            if (this.slideAnimating) {
                startType = this.drawIndex;
                slideActive = 1;
            } else {
                slideActive = 1;
                animOffset = (slotWidth + 5) - animOffset;
            }
        }

        int leftHalf = (availableTypes - 1) / 2;
        int rightHalf = ((availableTypes & 1) == 1) ? leftHalf : leftHalf + 1;

        int beforeScrollX = leftBound + animOffset;
        // Walks the types backwards with wrap-around, skipping zero counts, so with few types the
        // same type may appear in several slots.
        for (int i = 0; i < leftHalf + slideActive; ) {
            if (--startType < 0) {
                startType += TYPE_COUNT;
            }
            if (this.counts[startType] > 0) {
                beforeScrollX -= this.tileIcon.getWidth() + 5;
                drawSlot(g, beforeScrollX, centerY, startType);
                ++i;
            }
        }

        int afterScrollX = leftBound + animOffset;
        int afterStartType = (this.slideOffset >= 0 && this.slideAnimating) ? this.drawIndex : this.selected;
        // selectedX records the centre slot's x, including the slide offset.
        this.selectedX = afterScrollX;
        drawSlot(g, afterScrollX, centerY, afterStartType);

        for (int i = 0; i < rightHalf; ) {
            afterStartType = (afterStartType + 1) % TYPE_COUNT;
            if (this.counts[afterStartType] > 0) {
                afterScrollX += this.tileIcon.getWidth() + 5;
                drawSlot(g, afterScrollX, centerY, afterStartType);
                ++i;
            }
        }

        g.setClip(0, 0, 360, screenHeight);

        // Single or multi overlay on the centre slot, then the selected label at the tray's top
        // edge.
        if (availableTypes == 1) {
            this.singleIcon.draw(g, leftBound, centerY);
        } else {
            this.multiIcon.draw(g, leftBound, centerY);
        }

        GameScreen.textFont.drawString(g, this.labels[this.selected], leftBound + (slotWidth >> 1), screenHeight - yOffset, 0x21);
    }

    /**
     * Top y of a slot so that it sits vertically centred in the ring band: the tray top plus half
     * the difference between ring and slot heights.
     */
    final int getCenterY() {
        int slotHeight = this.tileIcon.getHeight();
        int yOffset = (this.progress * this.ringIcon.getHeight()) / 300;
        return Display2.getHeight() - yOffset + (this.ringIcon.getHeight() - slotHeight) / 2;
    }

    /**
     * The selected type uses its variant icon at type + 7. The count goes at the slot's lower
     * right, prefixed with x only when the slot is wider than 20 pixels.
     */
    private void drawSlot(Graphics g, int x, int y, int type) {
        int slotWidth = this.tileIcon.getWidth();
        int slotHeight = this.tileIcon.getHeight();
        this.tileIcon.draw(g, x, y);
        int textOffset = 0;
        if (type == this.selected) {
            textOffset = TYPE_COUNT;
        }
        if (type + textOffset != 12 && type + textOffset != 5) {
            icons[type + textOffset].draw(g, x + (slotWidth >> 1), y + (slotHeight >> 1));
        }
        if (slotWidth <= 20) {
            GameScreen.textFont.drawString(g, "" + this.counts[type], x + slotWidth - 3, y + slotHeight - 1, 40);
        } else {
            GameScreen.textFont.drawString(g, "x" + this.counts[type], x + slotWidth - 5, y + slotHeight - 1, 40);
        }
    }

    /**
     * Does nothing and returns -1 while the tray is down. A slide runs until slideOffset reaches
     * 300, then drawIndex catches up with selected. Opening adds delta up to 300 and sets soft
     * keys on reaching it. Closing subtracts down to -1 and returns 1 on the call that gets there,
     * -1 otherwise.
     */
    public final int advance(int delta) {
        if (this.progress == DISABLED) {
            return DISABLED;
        }

        this.multiIcon.advance(delta);
        if (this.slideOffset >= 0) {
            this.slideOffset += delta;
            if (this.slideOffset >= 300) {
                this.slideOffset = DISABLED;
                this.drawIndex = this.selected;
            }
        }

        for (int i = TYPE_COUNT * 2 - 1; i >= TYPE_COUNT; --i) {
            if (i != TYPE_COUNT * 2 - 2 && i != TYPE_COUNT - 2) {
                icons[i].advance(delta);
            }
        }

        if (this.animating) {
            this.progress = Math.min(300, this.progress + delta);
            if (this.progress == 300) {
                Display2.clearSoftKeys();
                Display2.setSoftKey(41, 0);
                Display2.setSoftKey(5, 0);
            }
        } else {
            int oldProgress = this.progress;
            this.progress = Math.max(DISABLED, this.progress - delta);
            if (this.progress == DISABLED && oldProgress >= 0) {
                return 1;
            }
        }

        return DISABLED;
    }

    public final void addCount(int type, int amount) {
        this.counts[type] += amount;
    }

    /**
     * The last type (6) is never decremented.
     */
    public final void consume(int type) {
        if (type != TYPE_COUNT - 1) {
            --this.counts[type];
        }
    }

    /**
     * Leaves progress alone, so an open tray stays open with all counts at zero.
     */
    public final void reset() {
        for (int i = 0; i < TYPE_COUNT; ++i) {
            this.counts[i] = 0;
        }
        this.slideOffset = DISABLED;
        this.enabled = true;
    }

    /**
     * Ignored while disabled or mid-animation. From down, it starts opening and selects the lowest
     * type with a non-zero count (0 when all are zero); from fully open, it starts closing.
     */
    public final void startSpin() {
        if (!this.enabled) {
            return;
        }
        if (this.progress == DISABLED) {
            this.progress = 0;
            this.animating = true;
            this.selected = 0;
            if (!isEmpty()) {
                while (this.counts[this.selected] == 0) {
                    this.selected = (this.selected + 1) % TYPE_COUNT;
                }
            }
            this.drawIndex = this.selected;
        } else if (this.progress == 300) {
            Display2.clearSoftKeys();
            this.animating = false;
        }
    }

    public final boolean isSpinning() {
        return this.progress != DISABLED;
    }

    public final boolean isFull() {
        return this.progress == 300;
    }

    /**
     * Any non-zero count, even a negative one, makes the tray non-empty, while countTypes counts
     * only positive ones.
     */
    public final boolean isEmpty() {
        for (int i = 0; i < TYPE_COUNT; ++i) {
            if (this.counts[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requires at least one non-zero count, or the do-while never ends. Steps back with
     * wrap-around to the previous type in stock and starts a slide that paint draws from the old
     * selection.
     */
    final void selectPrevious() {
        do {
            --this.selected;
            if (this.selected == -1) {
                this.selected = TYPE_COUNT - 1;
            }
        } while (this.counts[this.selected] == 0);

        this.slideOffset = 0;
        this.slideAnimating = true;
    }

    /**
     * Requires at least one non-zero count, or the do-while never ends. Steps forward with
     * wrap-around and starts a slide that paint draws from the new selection.
     */
    final void selectNext() {
        do {
            this.selected = (this.selected + 1) % TYPE_COUNT;
        } while (this.counts[this.selected] == 0);

        this.slideOffset = 0;
        this.slideAnimating = false;
    }

    public final int countTypes() {
        int total = 0;
        for (int i = 0; i < TYPE_COUNT; ++i) {
            if (this.counts[i] > 0) {
                ++total;
            }
        }
        return total;
    }

    /**
     * startSpin runs before enabled is cleared, because startSpin returns at once when disabled. A
     * fully open tray therefore starts closing, while one mid-animation is left as it is.
     */
    public final void setEnabled(boolean state) {
        if (!state && isSpinning()) {
            startSpin();
        }
        this.enabled = state;
    }

    /**
     * A fully open tray adds the bar height to the base height.
     */
    public final int getHeight() {
        return isFull() ? this.barIcon.getHeight() + this.baseIcon.getHeight() : this.baseIcon.getHeight();
    }
}
