/*
 * Runs a shop screen in which items are listed, browsed one at a time and bought. init builds a
 * packed list of item indices from GameScreen.levelData and the GameTables offer tables, then
 * selects the first one. selectPrevious and selectNext move the selection with a ±200 slide, and
 * buyItem checks and commits a purchase. In mode 0 it charges money and writes stock back to the
 * player inventory; in mode 1 it uses the rival counts, charges nothing and moves itself to the
 * next item in stock. state and nextState choose the softkeys, and each item's type chooses what a
 * purchase does.
 */
import javax.microedition.lcdui.Graphics;

public final class MissionScreen {

    /**
     * Mode 0 reads player counts and charges money; mode 1 reads rival counts, charges nothing and
     * closes itself once everything is sold out.
     */
    int mode;
    int money;
    private TokenTray tokenTray;
    boolean loading;
    GameScreen gameScreen;
    int rightArrowTimer;
    int leftArrowTimer;
    boolean itemUsed;
    int closeTimer;
    ProgressBar messageBox;
    Animation[] arrowSprites;
    Animation highlightSprite;
    Animation[] itemSprites;
    int tick = 0;
    int[] nameIds = new int[15];
    private int[] descriptionIds = new int[15];
    Animation cursorSprite;
    byte state;
    byte nextState;
    String statusText;
    String countText;
    private int tipIndex;

    // per item: price, count, type
    int[][] items = new int[15][3];
    /**
     * Packed list of item indices in display order, filled from index 0 by addItem; the first -1
     * marks the end, and selectNext relies on that.
     */
    int[] slots = new int[15];

    int selected;
    /**
     * Set to -200 or 200 when the selection moves; a move in one direction is refused while the
     * offset still has the opposite sign.
     */
    int scrollOffset;
    String title;
    Menu menu;
    int activeItem;
    int effectTimer;
    /**
     * Percentage added to every price in init, for example 200 at 10 becomes 220 and at -25
     * becomes 150.
     */
    int pricePercent;
    int itemRowY;
    private int slotCount;

    public MissionScreen() {
        loadSprites();
        this.tipIndex = 0;
    }

    /**
     * Must run before any other use of the shop, because it resets slots, stock and selection; the
     * reward is simply added to the money carried in.
     */
    public final void init(int mode, int money, int reward, int level, TokenTray tokenTray, GameScreen gameScreen) {
        this.mode = mode;
        this.loading = true;
        loadSprites();
        this.money = money + reward;
        this.tokenTray = tokenTray;
        this.gameScreen = gameScreen;
        this.state = 0;
        this.nextState = state;

        this.slotCount = 0;

        // Clearing to -1 first makes every unused tail entry an end marker for the packed list.
        for (int k = 0; k < this.slots.length; k++) this.slots[k] = -1;
        // The order of these calls is the browsing order, so item 8 comes before item 7 on screen.
        addItem(0, GameScreen.levelData.playerItems0, GameScreen.levelData.rivalItems0, GameScreen.levelData.itemPrice0, 123, 131, 0);
        addItem(1, GameScreen.levelData.playerItems1, GameScreen.levelData.rivalItems1, GameScreen.levelData.itemPrice1, 124, 132, 0);
        addItem(2, GameScreen.levelData.playerItems2, GameScreen.levelData.rivalItems2, GameScreen.levelData.itemPrice2, 125, 133, 0);
        addItem(3, GameScreen.levelData.playerItems3, GameScreen.levelData.rivalItems3, GameScreen.levelData.itemPrice3, 126, 134, 0);
        addItem(4, GameScreen.levelData.playerItems4, GameScreen.levelData.rivalItems4, GameScreen.levelData.itemPrice4, 128, 136, 0);
        addItem(8, GameScreen.levelData.playerItems8, GameScreen.levelData.rivalItems8, GameScreen.levelData.itemPrice8, 129, 137, 1);
        addItem(7, GameScreen.levelData.playerItems7, GameScreen.levelData.rivalItems7, GameScreen.levelData.itemPrice7, 127, 135, 2);
        addItem(9, GameScreen.levelData.playerItems9, GameScreen.levelData.rivalItems9, GameScreen.levelData.itemPrice9, 130, 138, 3);
        int offer = GameScreen.bagUpgrades;
        // The extra offer appears only in mode 0, only while the offer index is inside the table,
        // only once the level has reached that offer's cost step, and only below level 25.
        if (this.mode == 0 && offer < GameTables.BAG_UPGRADE_PRICES.length && GameTables.BAG_UPGRADE_MIN_LEVELS[offer] <= level && level < 25) {
            addItem(10, 1, 0, GameTables.BAG_UPGRADE_PRICES[offer], GameTables.BAG_UPGRADE_NAME_IDS[offer], GameTables.BAG_UPGRADE_DESCRIPTION_IDS[offer], 4);
        }
        // In mode 1 the rival count passed here is 0, so this item is listed only in mode 0.
        addItem(6, 1, 0, 0, 165, 164, 5);
        // Integer division truncates toward zero, so a price of 5 at 10 percent becomes 5 + 50/100
        // = 5.
        if (this.pricePercent != 0) for (int j = 0; j < 15; j++) this.items[j][0] += this.items[j][0] * this.pricePercent / 100;
        this.selected = 0;
        this.title = "";
        this.menu = new Menu();
        // If no item qualified, slots[0] is -1 and the title stays empty with no description.
        if (this.slots[this.selected] != -1) {
            this.title = Display2.getText(this.nameIds[this.slots[this.selected]]);
            this.menu.setLayout(1, 1, 1);
            this.menu.setStyle(2);
            showDescription(this.slots[this.selected]);
        }
        this.activeItem = -1;
        this.loading = false;
        if (this.mode == 0) {
            if (this.pricePercent < 0) GameScreen.queueMessage(Display2.getText(162));
            else if (this.pricePercent > 0) GameScreen.queueMessage(Display2.getText(161));
        }
        if (this.mode == 1) this.closeTimer = 0;
        updateSoftkeys();
    }

    /**
     * Appends the item only if its count is positive or -1; count 0 leaves it out entirely.
     */
    private void addItem(int slot, int playerCount, int rivalCount, int price, int nameId, int descriptionId, int type) {
        if (this.mode == 0) items[slot][1] = playerCount;
        else items[slot][1] = rivalCount;
        // A stored -1 means sold out. It is kept in the list but reset to 0 here, so canBuy
        // rejects it and drawItem shows its greyed sprite.
        if (items[slot][1] > 0 || items[slot][1] == -1) {
            if (items[slot][1] == -1) {
                items[slot][1] = 0;
            }
            this.nameIds[slot] = nameId;
            this.descriptionIds[slot] = descriptionId;
            items[slot][0] = price;
            items[slot][2] = type;
            this.slots[slotCount] = slot;
            this.slotCount++;
        }
    }

    /**
     * Called from both the constructor and init, so each init fetches fresh sprite instances.
     */
    private void loadSprites() {
        this.arrowSprites = new Animation[9];
        arrowSprites[0] = AnimationCache.getAnimation(65629);
        arrowSprites[1] = AnimationCache.getAnimation(65630);
        arrowSprites[2] = AnimationCache.getAnimation(65631);
        arrowSprites[3] = AnimationCache.getAnimation(65632);
        arrowSprites[4] = AnimationCache.getAnimation(65633);
        arrowSprites[5] = AnimationCache.getAnimation(65634);
        arrowSprites[6] = AnimationCache.getAnimation(65635);
        arrowSprites[7] = AnimationCache.getAnimation(65636);
        arrowSprites[8] = AnimationCache.getAnimation(65637);
        this.highlightSprite = AnimationCache.getAnimation(131129);
        this.cursorSprite = AnimationCache.getAnimation(65638);
        this.itemSprites = new Animation[30];
        itemSprites[0] = AnimationCache.getAnimation(65639);
        itemSprites[1] = AnimationCache.getAnimation(65640);
        itemSprites[2] = AnimationCache.getAnimation(65641);
        itemSprites[3] = AnimationCache.getAnimation(65642);
        itemSprites[4] = AnimationCache.getAnimation(65643);
        itemSprites[5] = AnimationCache.getAnimation(65644);
        itemSprites[6] = AnimationCache.getAnimation(65645);
        itemSprites[7] = AnimationCache.getAnimation(65646);
        itemSprites[8] = AnimationCache.getAnimation(65647);
        itemSprites[9] = AnimationCache.getAnimation(65648);
        itemSprites[10] = AnimationCache.getAnimation(65649);
        // Entries 15 to 25 are the unavailable variants of entries 0 to 10, drawn by drawItem at
        // index i + 15.
        itemSprites[15] = AnimationCache.getAnimation(131075);
        itemSprites[16] = AnimationCache.getAnimation(131076);
        itemSprites[17] = AnimationCache.getAnimation(131077);
        itemSprites[18] = AnimationCache.getAnimation(131078);
        itemSprites[19] = AnimationCache.getAnimation(131079);
        itemSprites[20] = AnimationCache.getAnimation(-1);
        itemSprites[21] = AnimationCache.getAnimation(131080);
        itemSprites[22] = AnimationCache.getAnimation(131081);
        itemSprites[23] = AnimationCache.getAnimation(131082);
        itemSprites[24] = AnimationCache.getAnimation(131083);
        itemSprites[25] = AnimationCache.getAnimation(131084);
    }

    /**
     * Rebuilds the softkeys from state, mode and the selected item; states other than 0, 1 and 2
     * leave them cleared.
     */
    public final void updateSoftkeys() {
        Display2.clearSoftKeys();
        if (this.state == 0) {
            if (this.mode == 0) {
                if (this.slots[this.selected] == 6) {
                    Display2.setSoftKey(0, 0);
                } else {
                    Display2.setSoftKey(40, 0);
                }
            } else {
                Display2.setSoftKey(45, 0);
            }
            Display2.setSoftKey(5, 0);
            return;
        }
        if (this.state == 1) {
            Display2.setSoftKey(10, 0);
            Display2.setSoftKey(11, 0);
            return;
        }
        if (this.state == 2) Display2.setSoftKey(14, 0);
    }

    /**
     * Restarting the arrow sprite gives its animation length, which is kept as the timer even when
     * the move is refused.
     */
    final void selectPrevious() {
        this.leftArrowTimer = this.arrowSprites[0].restart();
        if (this.selected > 0 && this.scrollOffset <= 0) {
            this.selected--;
            this.scrollOffset = -200;
        }
    }

    final void selectNext() {
        this.rightArrowTimer = this.arrowSprites[1].restart();
        // selected < 14 keeps selected + 1 inside the 15-entry array, and the -1 check stops at
        // the end of the packed list.
        if (this.selected < 14 && this.slots[this.selected + 1] != -1 && this.scrollOffset >= 0) {
            this.selected++;
            this.scrollOffset = 200;
        }
    }

    final void showDescription(int i) {
        if (i != -1) {
            this.menu.addItem(0, 1, Display2.getText(this.descriptionIds[i]), null, -1);
            this.menu.setSize(336, Display2.getHeight() / 3);
            this.menu.layout();
            this.menu.setFont(GameScreen.textFont);
            // Only type-0 items show an owned count, read from the token tray for the selected
            // item.
            if (this.items[this.slots[this.selected]][2] == 0) this.countText = Display2.getText(58) + ": " + this.tokenTray.counts[this.slots[this.selected]];
            updateSoftkeys();
        }
    }

    /**
     * step == 0 is a purchase request that checks money and stock and may hand over to another state;
     * step == 1 commits directly and skips those checks.
     */
    final void buyItem(int i, byte step) {
        if (i == -1) return;
        if (step == 0) {
            if (this.mode == 0 && this.money < this.items[i][0]) {
                showMessage(146);
                return;
            }
            // The count is below 1 when it is 0 or the -1 sold-out marker; type 3 items fail
            // silently in mode 0.
            if (this.items[i][1] < 1) {
                if (this.mode == 0 && this.items[this.slots[this.selected]][2] != 3) showMessage(147);
                if (this.mode == 1) showMessage(148);
                return;
            }
            // Types 1 and 2 only schedule a state change here, so the actual commit must come from
            // a later call with step == 1.
            if (this.items[this.slots[this.selected]][2] == 1) {
                this.nextState = 1;
                return;
            }
            if (this.items[this.slots[this.selected]][2] == 2) {
                this.nextState = 2;
                return;
            }
            // Types 0 and 3 commit immediately and type 4 also moves to the next offer; type 5
            // triggers a screen change and is never committed.
            if (this.items[this.slots[this.selected]][2] == 0 || this.items[this.slots[this.selected]][2] == 3) step = 1;
            else
            if (this.items[this.slots[this.selected]][2] == 4) {
                GameScreen.bagUpgrades++;
                step = 1;
            } else
            if (this.items[this.slots[this.selected]][2] == 5) this.gameScreen.showDialog(1, 14);
        }
        // Type-0 purchases go into the token tray; any other type is remembered as activeItem.
        if (step == 1) {
            if (this.items[this.slots[this.selected]][2] == 0) {
                this.tokenTray.addCount(this.slots[this.selected], 1);
                this.countText = Display2.getText(58) + ": " + this.tokenTray.counts[this.slots[this.selected]];
            } else this.activeItem = i;
            this.itemUsed = true;
            if (this.mode == 0) {
                this.money -= this.items[i][0];
                GameScreen.moneySpent += this.items[i][0];
            }
            // After decrementing, a count of 0 or less is replaced by -1, for example 1 becomes 0
            // and then -1, so the item reads as sold out everywhere.
            items[i][1]--;
            if (items[i][1] <= 0) {
                items[i][1] = -1;
                if (this.mode == 1 && this.state == 0) {
                    // move the selection to the nearest item still in stock
                    int next = -1;

                    // Searches forward first and then backward, so with items at positions 0 to 3
                    // selling out at 2, the selection moves to 3 when that is in stock and
                    // otherwise to 1.
                    for (int j = this.selected + 1; j < 15; j++) if (this.slots[j] != -1 && items[this.slots[j]][1] > 0) {
                            next = j;
                            break;
                        }
                    if (next == -1) for (int k = this.selected - 1; k >= 0; k--) {
                            if (this.slots[k] == -1) continue;
                            if (items[this.slots[k]][1] > 0) {
                                next = k;
                                break;
                            }
                        }
                    // If nothing is left in stock, closeTimer starts at 400 instead of moving the
                    // selection.
                    if (next != -1) {
                        if (next < this.selected) {
                            this.leftArrowTimer = this.arrowSprites[0].restart();
                            this.scrollOffset = -200;
                        } else {
                            this.rightArrowTimer = this.arrowSprites[1].restart();
                            this.scrollOffset = 200;
                        }
                        this.selected = next;
                    } else this.closeTimer = 400;
                }
            }
            // Only these eight items are written back to the inventory, including a -1 when sold
            // out; the offer and the type-5 item are not.
            if (this.mode == 0) {
                if (i == 0) GameScreen.levelData.playerItems0 = items[i][1];
                else if (i == 1) GameScreen.levelData.playerItems1 = items[i][1];
                else if (i == 2) GameScreen.levelData.playerItems2 = items[i][1];
                else if (i == 3) GameScreen.levelData.playerItems3 = items[i][1];
                else if (i == 4) GameScreen.levelData.playerItems4 = items[i][1];
                else if (i == 8) GameScreen.levelData.playerItems8 = items[i][1];
                else if (i == 7) GameScreen.levelData.playerItems7 = items[i][1];
                else if (i == 9) GameScreen.levelData.playerItems9 = items[i][1];
            }
            // Type-1 purchases also start a 1000-long effect timer.
            if (this.items[i][2] == 1) this.effectTimer = 1000;
        }
    }

    /**
     * Item 5 is never purchasable; otherwise the rules match buyItem's checks: money in mode 0 and
     * a count of at least 1.
     */
    final boolean canBuy(int i) {
        if (i == 5) return false;
        if (i == -1) return false;
        if (this.mode == 0 && this.money < this.items[i][0]) return false;
        if (this.items[i][1] < 1) return false;
        return true;
    }

    /**
     * Returns either a special message unlocking a level or the next entry of a rotating tip list.
     */
    public final String nextTip() {
        byte linkedLevel = -1;
        // LINKED_LEVEL_IDS holds pairs: the even entry is matched against the current level's file
        // id, and the odd entry names the file whose level index is then looked up in LEVEL_IDS.
        for (byte pair = 0; pair < GameTables.LINKED_LEVEL_IDS.length; pair += 2) if (GameTables.LINKED_LEVEL_IDS[pair] == GameTables.LEVEL_IDS[Progress.currentLevel]) {
            for (byte level = 0; level < GameTables.LEVEL_IDS.length; level++) if (GameTables.LEVEL_IDS[level] == GameTables.LINKED_LEVEL_IDS[pair + 1]) {
                linkedLevel = level;
                break;
            }
            if ((Progress.levelStates[linkedLevel]) != 4) linkedLevel = -1;
            break;
        }
        // A found level in state 4 is switched to state 3 when nextRandom() % 100 is below 80, in
        // which case both messages are produced.
        if (linkedLevel > -1) if (linkedLevel < 31) if ((MathUtil.nextRandom() % 100) < 80) {
            Progress.levelStates[linkedLevel] = 3;
            GameScreen.queueMessage(Progress.unlockMessageText);
            return Display2.format(Progress.unlockTipText, new String[] { "20" });
        }
        // The increment happens before the lookup, so tips go 1, 2 … 8, 0, 1 and the first call
        // shows entry 1.
        if (this.tipIndex < 8) this.tipIndex++;
        else this.tipIndex = 0;
        return Display2.format(Progress.tipTexts[this.tipIndex], new String[] { "20" });
    }

    /**
     * Centres the box vertically by handing it half and a quarter of the screen height, for
     * example 320 and 160 on a 640-pixel screen.
     */
    private void showMessage(int textId) {
        int half = Display2.getHeight() >> 1;
        int quarter = Display2.getHeight() >> 2;
        this.messageBox = new ProgressBar(252, half, quarter, textId);
        this.messageBox.refresh();
    }

    /**
     * Purchasable items use their normal sprite and others use the variant 15 entries later; any
     * exception while drawing is printed and the rest of the frame continues.
     */
    final void drawItem(Graphics graphics, int i, int x, int y) {
        try {
            if (canBuy(i)) {
                this.itemSprites[i].draw(graphics, x, y);
                return;
            }
            if (i != 20) this.itemSprites[i + 15].draw(graphics, x, y);
        } catch (Exception e) {
                e.printStackTrace();
            }
    }

}
