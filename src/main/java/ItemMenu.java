/*
 * Runs an in-game item menu in two modes: kind 0 sells items for coins, and any other kind uses
 * items the player already owns. open fills a 15-row cost/count/type table and the slots display
 * list from GameState.stats and the stage tables, applies bonusPercent to costs, builds the info
 * panel and sets the soft keys. useItem then checks cost and stock, applies the item's effect and
 * writes shop counts back to GameState.stats. selected indexes slots, and slots holds item ids
 * that index itemStats, labels and sprites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The item/shop menu that appears during gameplay.
 * Has two modes:
 * - Shop mode (kind=0): buy items with coins
 * - Inventory mode (kind=1): use collected items
 */
public final class ItemMenu {
	// --- Mode ---
	int kind;
	/**
	 * refreshButtons shows different soft keys for phases 0, 1 and 2.
	 */
	byte phase;
	/**
	 * Reset to 0 by open; useItem sets it to 1 or 2 for item types 1 and 2 instead of consuming
	 * them.
	 */
	byte result;
	boolean loading;

	// --- Currency ---
	GameState game;
	int coins;
	int bonusPercent;        // percentage added to every price

	// --- Item slots (15) ---
	// Columns: [cost, count, type]
	int[][] itemStats = new int[15][3];
	int counter = 0;
	/**
	 * A position in slots, not an item id.
	 */
	int selected;
	/**
	 * Next free position in slots while open appends entries.
	 */
	private int slotCount;

	// Maps display positions to item ids (-1 = empty)
	int[] slots = new int[15];
	/**
	 * Set after every use or purchase that reaches step 1.
	 */
	boolean changed;

	// --- Pagination ---
	int scrollDir;
	int scrollRightAmt;
	int scrollLeftAmt;
	int dragging;

	// --- Item info display ---
	String statusMsg;
	int[] labels = new int[15];               // item name string ids
	private int[] labelStrings = new int[15]; // item description string ids
	String nameText;         // current item name
	String itemCount;        // owned count text of the current item
	int chosenItem;          // item chosen by the last use/buy, -1 if none
	/**
	 * Set to 1000 when a type-1 item is consumed.
	 */
	int flashTimer;

	// --- Child UI components ---
	private TokenTray items;
	MenuPanel panel;    // item info panel
	MessageDialog messageDialog;

	// --- Sprites ---
	Sprite[] iconSprites;
	/**
	 * Indexed by item id; the greyed version of item i sits at i + 15, and indices 11-14 and 26-29
	 * stay null.
	 */
	Sprite[] sprites;

	public ItemMenu() {
		// open calls loadSprites again, so every open gets fresh sprite objects.
		loadSprites();
	}

	/**
	 * Coins are the sum of both coin arguments, e.g. 100 + 20 gives 120; arg6 only gates the stage
	 * item, which needs minLevels[stageIndex] <= arg6 < 25.
	 */
	public final void open(int kind_param, int coins_param, int extra_coins, int arg6,
						   TokenTray items_param, GameState game_param) {
		kind = kind_param;
		loading = true;
		loadSprites();
		coins = coins_param + extra_coins;
		items = items_param;
		game = game_param;
		phase = 0;
		result = phase;

		// Clear grid
		slotCount = 0;
		byte slotIdx;
		// addOption appends from position 0, so stale ids must be cleared first.
		for (slotIdx = 0; slotIdx < slots.length; slotIdx++) {
			slots[slotIdx] = -1;
		}

		// Populate item grid based on available stats
		addOption(0, GameState.stats.slot0Count, GameState.stats.slot0Stock, 
					   GameState.stats.slot0Price, 196615, 262144, 0);
		addOption(1, GameState.stats.slot1Count, GameState.stats.slot1Stock, 
					   GameState.stats.slot1Price, 196616, 262145, 0);
		addOption(2, GameState.stats.slot2Count, GameState.stats.slot2Stock, 
					   GameState.stats.slot2Price, 196617, 262146, 0);
		addOption(3, GameState.stats.slot3Count, GameState.stats.slot3Stock, 
					   GameState.stats.slot3Price, 196618, 262147, 0);
		addOption(4, GameState.stats.slot4Count, GameState.stats.slot4Stock, 
					   GameState.stats.slot4Price, 196620, 262149, 0);

		// Items with special types (handled in useItem)
		addOption(8, GameState.stats.slot8Count, GameState.stats.slot8Stock, 
					   GameState.stats.slot8Price, 196621, 262150, 1);
		// Display order follows call order, not id: with every item stocked, slots reads 0, 1, 2,
		// 3, 4, 8, 7, 9.
		addOption(7, GameState.stats.slot7Count, GameState.stats.slot7Stock, 
					   GameState.stats.slot7Price, 196619, 262148, 2);
		addOption(9, GameState.stats.slot9Count, GameState.stats.slot9Stock, 
					   GameState.stats.slot9Price, 196622, 262151, 3);

		int stageIdx = GameState.stageIndex;
		if ((this.kind == 0) && (stageIdx < GameData.prices.length) && 
			(GameData.minLevels[stageIdx] <= arg6) && (arg6 < 25)) {
			// Offered with a count of 1 and type 4, so buying it advances GameState.stageIndex.
			addOption(10, 1, 0, GameData.prices[stageIdx], 
				   GameData.nameIds[stageIdx], GameData.descIds[stageIdx], 4);
		}

		// Id 6 always has count 1 in the shop and 0 otherwise, so it is listed only in shop mode;
		// its type 5 fires an event without being consumed.
		addOption(6, 1, 0, 0, 262178, 262177, 5);

		// Adjust prices by the bonus percentage
		if (bonusPercent != 0) {
			for (int i = 0; i < 15; i++) {
				// Integer division truncates toward zero: cost 200 at 15 becomes 230, at -10
				// becomes 180, and cost 15 at 10 becomes 16.
				itemStats[i][0] += (itemStats[i][0] * bonusPercent) / 100;
			}
		}

		selected = 0;
		nameText = "";
		panel = new MenuPanel();
		// In inventory mode with nothing owned, slots[0] is -1 and the panel and name stay empty.
		if (slots[selected] != -1) {
			nameText = Screen.getString(labels[slots[selected]]);
			panel.setSize(1, 1, 1);
			panel.setSpacing(2);
			showItemInfo(slots[selected]);
		}

		chosenItem = -1;
		loading = false;

		// Shop mode picks the message from the sign of bonusPercent; zero shows none.
		if (this.kind == 0) {
			if (bonusPercent < 0) {
				GameState.showMessage(Screen.getString(262175));
			} else if (bonusPercent > 0) {
				GameState.showMessage(Screen.getString(262174));
			}
		}

		if (this.kind == 1) {
			dragging = 0;
		}
		refreshButtons();
	}
	
	/**
	 * An entry is listed when its count is positive or -1; -1 is stored as 0, so a sold-out item
	 * still shows but canUse rejects it.
	 */
	private void addOption(int itemId, int countA, int countB, int baseCost, 
							int nameId, int labelId, int type) {
		if (kind == 0) {
			itemStats[itemId][1] = countA;
		} else {
			itemStats[itemId][1] = countB;
		}
		
		if (itemStats[itemId][1] > 0 || itemStats[itemId][1] == -1) {
			if (itemStats[itemId][1] == -1) {
				itemStats[itemId][1] = 0; 
			}
			
			labels[itemId] = nameId;
			labelStrings[itemId] = labelId;
			itemStats[itemId][0] = baseCost;
			itemStats[itemId][2] = type;
			slots[slotCount] = itemId;
			slotCount++;
		}
	}

	/**
	 * Order matters only through the fixed indices, since drawOption reads sprites by item id and
	 * by item id plus 15.
	 */
	private void loadSprites() {
		iconSprites = new Sprite[9];
		iconSprites[0] = SpriteLoader.load(589860);
		iconSprites[1] = SpriteLoader.load(589861);
		iconSprites[2] = SpriteLoader.load(589862);
		iconSprites[3] = SpriteLoader.load(589863);
		iconSprites[4] = SpriteLoader.load(589864);
		iconSprites[5] = SpriteLoader.load(589865);
		iconSprites[6] = SpriteLoader.load(589866);
		iconSprites[7] = SpriteLoader.load(589867);
		iconSprites[8] = SpriteLoader.load(589868);
		sprites = new Sprite[30];
		sprites[0] = SpriteLoader.load(589870);
		sprites[1] = SpriteLoader.load(589871);
		sprites[2] = SpriteLoader.load(589872);
		sprites[3] = SpriteLoader.load(589873);
		sprites[4] = SpriteLoader.load(589874);
		sprites[5] = SpriteLoader.load(589875);
		sprites[6] = SpriteLoader.load(589876);
		sprites[7] = SpriteLoader.load(589877);
		sprites[8] = SpriteLoader.load(589878);
		sprites[9] = SpriteLoader.load(589879);
		sprites[10] = SpriteLoader.load(589880);
		sprites[15] = SpriteLoader.load(589887);
		sprites[16] = SpriteLoader.load(589888);
		sprites[17] = SpriteLoader.load(589889);
		sprites[18] = SpriteLoader.load(589890);
		sprites[19] = SpriteLoader.load(589891);
		sprites[20] = SpriteLoader.load(-1);
		sprites[21] = SpriteLoader.load(589892);
		sprites[22] = SpriteLoader.load(589893);
		sprites[23] = SpriteLoader.load(589894);
		sprites[24] = SpriteLoader.load(589895);
		sprites[25] = SpriteLoader.load(589896);
	}

	/**
	 * Updates soft key labels based on current phase.
	 */
	public final void refreshButtons() {
		Screen.clearButtons();
		if (phase == 0) {
			if (kind == 0) {
				// The confirm key in shop mode gets a different label when id 6 is selected.
				if (slots[selected] == 6) {
					Screen.addButton(0, 0);
				} else {
					Screen.addButton(40, 0);
				}
			} else {
				Screen.addButton(45, 0);
			}
			Screen.addButton(5, 0);
		} else if (phase == 1) {
			Screen.addButton(10, 0);
			Screen.addButton(11, 0);
		} else if (phase == 2) {
			Screen.addButton(14, 0);
		}
	}

	/**
	 * Displays item info panel for the given item.
	 */
	final void showItemInfo(int slot) {
		// The argument is an item id; the count text below comes from the tray and is built only
		// for type-0 items.
		if (slot != -1) {
			panel.addItem(0, 1, Screen.getString(labelStrings[slot]), 
						  (Image[]) null, -1);
			panel.setPosition(Screen.getWidth() - 24, Screen.getHeight() / 3);
			panel.build();
			panel.setFrame(GameState.frameImage);

			if (itemStats[slots[selected]][2] == 0) {
				StringBuffer sb = new StringBuffer().append(Screen.getString(54)).append(": ");
				TokenTray il = items;
				int nextSlot = slots[selected];
				itemCount = sb.append(il.counts[nextSlot]).toString();
			}

			refreshButtons();
		}
	}

	/**
	 * Uses/buys an item.
	 */
	final void useItem(int arg, byte step) {
		// Step 0 validates and then falls through to step 1 in the same call; passing step 1
		// directly skips the cost and stock checks.
		if (arg == -1) return;

		if (step == 0) {
			// Check if can afford
			if (kind == 0 && coins < itemStats[arg][0]) {
				showDialog(262159);
				return;
			}
			// A shop item of type 3 with no stock fails silently, without a dialog.
			if (itemStats[arg][1] < 1) {
				if (kind == 0 && itemStats[slots[selected]][2] != 3) {
					showDialog(262160);
				}
				if (kind == 1) {
					showDialog(262161);
				}
				return;
			}
			// Types 1 and 2 return here, so nothing is paid or consumed on this call.
			if (itemStats[slots[selected]][2] == 1) {
				result = 1;
				return;
			}
			if (itemStats[slots[selected]][2] == 2) {
				result = 2;
				return;
			}
			if (itemStats[slots[selected]][2] == 0 || 
				itemStats[slots[selected]][2] == 3) {
				step = 1;
			} else if (itemStats[slots[selected]][2] == 4) {
				GameState.stageIndex++;
				step = 1;
			} else if (itemStats[slots[selected]][2] == 5) {
				game.triggerEvent(1, 14);
			}
		}

		if (step == 1) {
			// Type 0 items are added to the token tray, and other types are recorded in
			// chosenItem.
			if (itemStats[slots[selected]][2] == 0) {
				items.addCount(slots[selected], 1);
				StringBuffer sb = new StringBuffer().append(Screen.getString(54)).append(": ");
				TokenTray il = items;
				int nextSlot = slots[selected];
				itemCount = sb.append(il.counts[nextSlot]).toString();
			} else {
				chosenItem = arg;
			}
			changed = true;

			if (kind == 0) {
				// Costs already include bonusPercent, and spentCoins keeps a running total of
				// coins spent across purchases.
				coins -= itemStats[arg][0];
				GameState.spentCoins += itemStats[arg][0];
			}

			itemStats[arg][1]--;

			if (itemStats[arg][1] <= 0) {
				// -1, not 0, is written back to GameState.stats, so addOption still lists the
				// sold-out item on the next open.
				itemStats[arg][1] = -1;
				if (kind == 1 && phase == 0) {
					// Find next available item
					int nextIdx = -1;
					// The search goes forward first, then backward. If selected is 2 and only
					// position 1 has stock, the selection moves to 1 and scrolls left by the width
					// of iconSprites[0]; if nothing has stock, dragging becomes 400.
					for (int i = selected + 1; i < 15; i++) {
						if (slots[i] != -1 && itemStats[slots[i]][1] > 0) {
							nextIdx = i;
							break;
						}
					}
					if (nextIdx == -1) {
						for (int i = selected - 1; i >= 0; i--) {
							if (slots[i] != -1 && itemStats[slots[i]][1] > 0) {
								nextIdx = i;
								break;
							}
						}
					}
					if (nextIdx != -1 && scrollDir <= 0) {
						if (nextIdx < selected) {
							scrollLeftAmt = iconSprites[0].getWidth();
							scrollDir = -200;
						} else {
							scrollRightAmt = iconSprites[1].getWidth();
							scrollDir = 200;
						}
						selected = nextIdx;
					} else {
						dragging = 400;
					}
				}
			}

			// Update player's item counts
			if (kind == 0) {
				// Only ids 0-4 and 7-9 are written back; ids 6 and 10 keep no count between opens.
				if (arg == 0) {
					GameState.stats.slot0Count = itemStats[arg][1];
				} else if (arg == 1) {
					GameState.stats.slot1Count = itemStats[arg][1];
				} else if (arg == 2) {
					GameState.stats.slot2Count = itemStats[arg][1];
				} else if (arg == 3) {
					GameState.stats.slot3Count = itemStats[arg][1];
				} else if (arg == 4) {
					GameState.stats.slot4Count = itemStats[arg][1];
				} else if (arg == 8) {
					GameState.stats.slot8Count = itemStats[arg][1];
				} else if (arg == 7) {
					GameState.stats.slot7Count = itemStats[arg][1];
				} else if (arg == 9) {
					GameState.stats.slot9Count = itemStats[arg][1];
				}
			}

			if (itemStats[arg][2] == 1) {
				flashTimer = 1000;
			}
		}
	}

	/**
	 * Checks if an item can be used.
	 */
	final boolean canUse(int arg) {
		// Id 5 is never offered; the remaining checks mirror useItem step 0 but show no dialog.
		if (arg == 5) return false;
		if (arg == -1) return false;
		if (kind == 0 && coins < itemStats[arg][0]) return false;
		if (itemStats[arg][1] < 1) return false;
		return true;
	}

	private void showDialog(int arg) {
		// Multiplication happens before division: a 240x320 screen gives x 228, y 220 and size 80.
		int x = Screen.getWidth() * 7/10 + 60;
		int y = (Screen.getHeight() >> 1) + 60;
		int size = Screen.getHeight() >> 2;
		messageDialog = new MessageDialog(x, y, size, arg);
		messageDialog.show();
	}

	final void drawOption(Graphics g, int i, int x, int y) {
		try {
			// i is an item id; an unusable item draws its greyed sprite, and an exception such as
			// a null sprite is printed instead of stopping the draw.
			if (canUse(i)) {
				sprites[i].draw(g, x, y);
			} else if (i != 20) {
				sprites[i + 15].draw(g, x, y);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
