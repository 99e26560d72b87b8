/*
 * Runs one level of a tile-digging game as a state machine: `state` holds the current screen, and
 * `requestState` only stores `nextState`, which the next `update` call applies before it simulates
 * anything. The host has to run `init` parts 0 to 6 and `loadLevel` steps 0 to 6 in order before
 * calling `update` and `paint`, because later parts use objects made by earlier ones (the text
 * panel, action bar, effects, event log and shop). Each frame, `update` advances play, the shop,
 * random events, messages and the results count-up, and then calls `handleInput`. `keyEvent`
 * mostly records key bits for `handleInput` to consume, while `pointerEvent` acts on touches at
 * once. Gold, the message queue, fonts and several HUD sprites are static, so other screens share
 * them.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The level screen. Manages the map, the player, the shop, the HUD, the results and so on.
 */
public final class GameScreen
{
	/**
	 * Bit mask of keys held right now, built in `keyEvent`: 1 and 2 are horizontal, 4 and 8
	 * vertical, 0x10 fire. A release clears its bit, and `clearInput` clears them all.
	 */
	private int keyHeld;
	/**
	 * Same bits as `keyHeld`, but a release does not clear them; only the handler that consumes a
	 * press does. A tap that starts and ends between two frames is still acted on once.
	 */
	private int keyLatched;
	/**
	 * Soft-key command recorded by `keyEvent` type 3; -1 means none. `handleInput` reads it and
	 * `clearInput` resets it.
	 */
	private int softKeyCommand = -1;
	/**
	 * Current screen state. From the code: 1 play, 2 free map scrolling, 3 and 4 the two shop
	 * panel modes, 5 level intro, 6 start messages, 7 results, 8 and 9 death fade out and in, 10
	 * random-event banner, 12 and 14 dialogs, 13 reveal event, and -1 a black frame.
	 */
	private int state;
	/**
	 * Pending state, or -1 for none. `update` applies it first, resets `stateTimer`, and returns 0
	 * without simulating that frame.
	 */
	private int nextState;
	/**
	 * Milliseconds of the death fade. It rises to 500 in state 8 and falls back to 0 in state 9;
	 * `paint` dims the screen by `fadeTimer*255/500`, so 250 ms gives alpha 127.
	 */
	private int fadeTimer;
	/**
	 * Milliseconds spent in the current state. State 2 spends it as scroll distance. State 10 uses
	 * it to place the banner text, and it is pinned at `Integer.MIN_VALUE` once the text has left
	 * the screen.
	 */
	private int stateTimer;
	/**
	 * Milliseconds gathered over `update` calls. The game only steps once at least 16 ms have
	 * built up.
	 */
	private int frameAccumulator;
	/**
	 * Forces the next queued message into the sliding message box, even on the first three levels,
	 * where messages otherwise go to the text panel.
	 */
	private boolean useMessageBox;
	/**
	 * Set when the soft keys must be rebuilt; the next `update` rebuilds them once and clears the
	 * flag.
	 */
	private boolean softKeysDirty;
	/**
	 * Set by checkpoints of type 2 or 3, so that their message goes to the text panel instead of
	 * the sliding box.
	 */
	private boolean nextMessageToPanel;
	/**
	 * Makes the endless level's start texts show only once, until `resetTutorialHints` clears it.
	 */
	private boolean tutorialHintsShown;
	private int levelIndex;
	public boolean paused;
	/**
	 * Index into `medalThresholds` of the first medal not yet reached; 3 means all three are
	 * reached.
	 */
	private int nextMedal;
	/**
	 * Bronze, silver and gold gold amounts, copied from the level data. They stay 0 in the endless
	 * level, and `drawGoldBar` draws nothing while the last one is 0.
	 */
	private int[] medalThresholds = new int[3];
	/**
	 * Playback time per medal marker. A positive value counts up to `medalUp`'s duration and a
	 * negative one down to `-medalDown`'s duration; 0 is idle.
	 */
	private int[] medalAnimations = new int[3];
	private boolean treasureFound;
	private boolean surfaceReached;
	private boolean gemGoalReached;
	/**
	 * Requests the one-time medal dialog, shown once the gold medal marker has finished animating.
	 * Reaching the surface cancels it.
	 */
	private boolean medalDialogPending;
	private DiggerController player;
	/**
	 * Allows only one hit to be absorbed per tile; it is reset each time the player arrives on a
	 * tile.
	 */
	private boolean hitHandled;
	private MapState mapState;
	/**
	 * Counts energy spent, not time, because `consumeEnergy` adds the amount used. Once it reaches
	 * the level's delay and then each interval, an enemy spawns; -1 stops spawning.
	 */
	private int spawnTimer;
	private boolean spawnStarted;
	private TileMap map;
	/**
	 * Camera position in map pixels; `paint` clamps it again against the map's right and bottom
	 * edges.
	 */
	private int scrollX;
	private int scrollY;
	/**
	 * Pixel position the camera glides toward; -1 on an axis means no scroll is under way on that
	 * axis.
	 */
	private int targetScrollX;
	private int targetScrollY;
	/**
	 * Shop placement cursor, in 1/128 pixel, marking the top-left of a 4×4 tile area;
	 * `cursorTileX` and `cursorTileY` are this value converted to tiles.
	 */
	private int cursorX;
	private int cursorY;
	private int cursorTileX;
	private int cursorTileY;
	private Animation arrowLeft;
	private Animation arrowRight;
	private Animation arrowUp;
	private Animation arrowDown;
	private Animation arrowLeftActive;
	private Animation arrowRightActive;
	private Animation arrowUpActive;
	private Animation arrowDownActive;
	private boolean scrollingLeft;
	private boolean scrollingRight;
	private boolean scrollingUp;
	private boolean scrollingDown;
	/**
	 * Spare lives. Together with `energy` they form a pool where one life is worth 40 energy, and
	 * `consumeEnergy` keeps `energy` in 1..40 by trading lives.
	 */
	private int lives;
	private int energy;
	/**
	 * Counts moves; every fifth move, or one that returns -3, costs 1 energy instead of the tile's
	 * cost.
	 */
	private int moveCounter;
	/**
	 * Low-energy warnings not yet given, indexed against `GameTables.ENERGY_WARNING_PERCENTS`.
	 */
	private int energyWarningsLeft;
	private TokenTray actionBar;
	/**
	 * Gold figure the HUD has caught up to; `drawGoldBar` moves it toward `gold` over 500 ms.
	 */
	private static int displayedGold;
	public static int gold;
	/**
	 * 0 when idle; otherwise milliseconds since gold changed, counted up to 500 by `updateHud`.
	 */
	private int goldAnimTimer;
	public static int bagUpgrades;
	public static int moneySpent;
	private MissionScreen shop;
	public static int bonusScore;
	/**
	 * Energy units left before the shop price change from a random event ends; `consumeEnergy`
	 * counts it down.
	 */
	private int priceModifierTimer;
	/**
	 * Reveal event progress: the index of the tile being shown, a pause in ms between tiles, and
	 * the chosen tile indices. A null array means no reveal is running.
	 */
	private int revealIndex = 0;
	private int revealDelay = 0;
	private int[] revealTiles = null;
	private Menu dialog;
	/**
	 * Shop hint animation: 0 none, 1 playing sprite A (which then opens the shop in state 4), 2
	 * playing sprite B.
	 */
	private byte hintState;
	private Animation hintSpriteA;
	private Animation hintSpriteB;
	public ResultPanel treasurePopup;
	private BuildingManager tileMarks;
	private CodeMapper blastPlan;
	private Spawner spawner;
	private EventLog eventLog;
	private int shakeTimer;
	private Animation blastMarker;
	private Animation bigBlastMarker;
	private EffectSpawner effects;
	/**
	 * Up to three pending banner messages, filled from the front; `nextMessage` shifts them up,
	 * and `queueMessage` drops a message when all three slots are full.
	 */
	private static String[] messageQueue = new String[3];
	/**
	 * Milliseconds the message box has been fully shown; at 5000 it starts to slide out.
	 */
	private int messageTimer;
	private Menu messageBox;
	/**
	 * Vertical offset of the message box in 1/128 pixel: negative while above its place, 0 when
	 * fully shown.
	 */
	private int messageOffset;
	/**
	 * Slide speed in 1/128 pixel per millisecond; taller boxes slide faster.
	 */
	private int messageSpeed;
	private AudioPlayer textPanel;
	/**
	 * Text id shown after the respawn fade; message 69 goes to the panel as kind 0 and all others
	 * as kind 1.
	 */
	private int deathMessageId;
	/**
	 * Layout of the intro, pause and results panel: 270 px wide, centred in the 360 px screen, 62%
	 * of the screen high and raised 24 px; `updateLayout` recomputes it.
	 */
	public static int panelWidth = 270;
	public static int panelHeight = Display2.getHeight() * 62 / 100;
	public static int panelX = (360 - panelWidth) / 2;
	public static int panelY = (Display2.getHeight() - panelHeight) / 2 - 24;
	private boolean showGemGoal;
	private boolean showTargetGoal;
	private boolean showTreasureGoal;
	private boolean showSurfaceGoal;
	private Animation[] goalIcons;
	private String bronzeText;
	private String silverText;
	private String goldText;
	private int resultTimer;
	/**
	 * Medals earned, 0 to 3, from gold against the three level thresholds.
	 */
	private byte medalCount;
	/**
	 * Medals revealed so far during the results count-up; stars animate only up to this count.
	 */
	private int medalsShown;
	/**
	 * Eight result rows of four ints each: [0] row kind (-1 unused), [1] value shown, [2] value
	 * achieved, [3] required total. Kinds 0 to 4 sit in the row with the same index; the endless
	 * level reuses row 3 as kind 7, depth.
	 */
	private int[][] resultRows = new int[8][4];
	private Animation[] resultSprites;
	private Animation starSprite;
	/**
	 * Per-star playback time in ms; `drawResults` divides it by the time per frame to pick the
	 * sprite frame.
	 */
	private int[] starFrames;
	private Animation resultBackground;
	private Animation[] frameSprites;
	private String targetsText = "";
	private String gemsText = "";
	private String bestResultText = "";
	private String scoreResultText = "";
	private String goldResultText = "";
	private String nextMedalText = "";
	private Animation energyPanel;
	private Animation energyFill;
	private Animation hudBackground;
	private Animation mapButton;
	public static Animation bagSprite;
	public static Animation bagFill;
	private static Animation bagOverlay;
	private static Animation bagIdle;
	private static Animation bagShake;
	private static Animation bagCash;
	private Animation goldBar;
	private Animation goldBarFill;
	private Animation goldBarGain;
	private Animation medalUp;
	private Animation medalDown;
	public static Animation largeDigits;
	private static Animation digits;
	private static Animation greyDigits;
	/**
	 * Gold chunks being paid out from the bag in the current cash-in animation; 0 when none.
	 */
	private int goldChunksToCash;
	/**
	 * True once a cash-in has finished paying out. While true, an effect result of 15 lets the
	 * player dig once.
	 */
	public static boolean goldSettled;
	/**
	 * Milliseconds gathered toward the next flying gold chunk of a cash-in.
	 */
	private int cashTimer;
	private Animation eventGoodSprite;
	private Animation eventBadSprite;
	private Animation eventBanner;
	private Animation eventBannerEnd;
	/**
	 * Random event being played, 0 to 7, or -1 for none.
	 */
	private int randomEvent;
	private boolean randomEventGood;
	private String eventText;
	/**
	 * Energy units of shield left; while positive, `spawnAround` is told to shield the player.
	 */
	private int shieldTimer;
	/**
	 * Which of the eight random events the level allows, indexed as `randomEvent`.
	 */
	private boolean[] eventsEnabled;
	/**
	 * Index of a target just stepped on, waiting for its message to close before it pays out; -1
	 * when none.
	 */
	private int collectedTarget;
	/**
	 * One row per target: tile x (already shifted by the centring offset), tile y, and 1 once
	 * collected.
	 */
	private int[][] targets;
	private Animation targetSprite;
	/**
	 * Energy cost table indexed both by action (0 move, 18 blast) and by move result tile kinds.
	 */
	private int[] tileCosts;
	/**
	 * Keeps the existing text panel and its messages across a reload, as after `onSuspend`.
	 */
	private boolean keepTextPanel;
	public static LevelData levelData;
	private int mapWidth;
	private int mapHeight;
	/**
	 * Map width as authored; `mapWidth` may be widened to 7 and the authored columns centred
	 * inside.
	 */
	private int sourceWidth;
	private Actor[] actors;
	private ResourceLoader loader;
	private LoadListener loadListener;
	public static BitmapFont titleFont;
	public static BitmapFont bannerFont;
	public static BitmapFont smallFont;
	public static BitmapFont textFont;
	/**
	 * Tutorial path: each checkpoint's tile index (-1 once used), message, whether the message
	 * stays up, its type, and the key mask that limits input while it is active.
	 */
	private int[] checkpointTiles;
	private boolean[] checkpointMessageSticky;
	private int[] checkpointTypes;
	private String[] checkpointMessages;
	private int[] checkpointKeyMasks;
	/**
	 * Last checkpoint reached, or -1. Only the first checkpoint or the one right after this index
	 * can trigger.
	 */
	private int checkpointIndex = -1;
	private Animation checkpointSprite;
	/**
	 * -1 when idle. While it is 0 or more it counts up to 2000 and `handleInput` ignores all
	 * input.
	 */
	private int checkpointDelay;
	/**
	 * Endless-level time left in ms; it starts at 60000, and reaching 0 ends the run.
	 */
	private int timeLeft;
	private int tutorialScore;
	private int tutorialLevel;
	private boolean newRecord;
	/**
	 * -1 when idle; otherwise ms since the endless-level depth level went up, shown for 3000 ms.
	 */
	private int levelUpTimer;
	private Animation depthMarker;
	private Animation depthMarkerNext;
	private Animation depthLine;
	private Animation scorePanel;
	private Animation timePanel;
	private Animation levelUpBanner;
	private Animation levelUpDigits;

	/** Creates the level screen */
	public GameScreen() {
		treasurePopup = new ResultPanel();
		// Resets the bag size to the first entry of `GameTables.BAG_CAPACITY`, which indexes by
		// this count.
		bagUpgrades = 0;
	}

	/** Returns the current state */
	public final int getState() {
		return state;
	}

	/** Reloads the action bar's labels */
	public final void reloadActionBarLabels() {
		// The action bar is null until `init` part 0 has run.
		if (actionBar != null) {
			actionBar.loadLabels();
		}
	}

	/** Sets up the parts of the level screen, one part per call */
	public final void init(int part) {
		// Each part builds one group of objects so that the host can spread loading over frames.
		// Part 6 needs `textPanel` from part 3 unless `keepTextPanel` is set.
		switch (part) {
		case 0:
			// The bar is created only on the first call and reused afterwards; `loadLevel` resets
			// its counts for each level.
			if (actionBar == null) {
				actionBar = new TokenTray();
				return;
			}
			break;
		case 1:
			blastPlan = new CodeMapper();
			return;
		case 2:
			shop = new MissionScreen();
			return;
		case 3:
			// A kept text panel is not replaced, so its queued messages survive the reload.
			if (!keepTextPanel) {
				textPanel = new AudioPlayer();
				return;
			}
			break;
		case 4:
			eventLog = EventLog.getInstance();
			return;
		case 5:
			effects = new EffectSpawner(0);
			return;
		case 6:
			arrowLeft = AnimationCache.getAnimation(131091);
			arrowRight = AnimationCache.getAnimation(131092);
			arrowUp = AnimationCache.getAnimation(131093);
			arrowDown = AnimationCache.getAnimation(131094);
			arrowLeftActive = AnimationCache.getAnimation(131095);
			arrowRightActive = AnimationCache.getAnimation(131096);
			arrowUpActive = AnimationCache.getAnimation(131097);
			arrowDownActive = AnimationCache.getAnimation(131098);
			scrollingLeft = false;
			scrollingRight = false;
			scrollingUp = false;
			scrollingDown = false;
			if (!keepTextPanel) {
				// A kept text panel already has its images, so they are not loaded again.
				textPanel.loadImages();
			}
			blastMarker = AnimationCache.getAnimation(131099);
			bigBlastMarker = AnimationCache.getAnimation(131100);
			hudBackground = AnimationCache.getAnimation(131199);
			energyPanel = AnimationCache.getAnimation(131101);
			energyFill = AnimationCache.getAnimation(131102);
			energyPanel.setSequence(0, 0, true);
			medalUp = AnimationCache.getAnimation(131228);
			medalUp.setSequence(0, 1, false);
			medalDown = AnimationCache.getAnimation(131227);
			medalDown.setSequence(0, 1, false);
			goldBar = AnimationCache.getAnimation(131109);
			goldBarFill = AnimationCache.getAnimation(131110);
			goldBarGain = AnimationCache.getAnimation(131111);
			digits = AnimationCache.getAnimation(131112);
			greyDigits = AnimationCache.getAnimation(131113);
			largeDigits = AnimationCache.getAnimation(131114);
			bagSprite = AnimationCache.getAnimation(131103);
			bagFill = AnimationCache.getAnimation(131104);
			bagOverlay = AnimationCache.getAnimation(131105);
			bagIdle = AnimationCache.getAnimation(131106);
			(bagShake = AnimationCache.getAnimation(131107)).setSequence(0, 0, true);
			(bagCash = AnimationCache.getAnimation(131108)).setSequence(0, 0, true);
			eventGoodSprite = AnimationCache.getAnimation(131115);
			eventBadSprite = AnimationCache.getAnimation(131116);
			eventBanner = AnimationCache.getAnimation(131117);
			eventBannerEnd = AnimationCache.getAnimation(131118);
			targetSprite = AnimationCache.getAnimation(131119);
			hintSpriteA = new Animation(Animation.newFrameData(131120), false);
			hintSpriteB = new Animation(Animation.newFrameData(131121), false);
			mapButton = new Animation(Animation.newFrameData(131268));
			resultSprites = new Animation[] { AnimationCache.getAnimation(131122), AnimationCache.getAnimation(131123),
					AnimationCache.getAnimation(131124), AnimationCache.getAnimation(131125),
					AnimationCache.getAnimation(131126), AnimationCache.getAnimation(131174),
					AnimationCache.getAnimation(131127) };
			starSprite = AnimationCache.getAnimation(131128);
			resultBackground = AnimationCache.getAnimation(131129);
			// The frame sprites are loaded only once and reused across levels.
			if (frameSprites == null) {
				frameSprites = new Animation[] { AnimationCache.getAnimation(65595), AnimationCache.getAnimation(65596),
						AnimationCache.getAnimation(65597), AnimationCache.getAnimation(65591),
						AnimationCache.getAnimation(65592), AnimationCache.getAnimation(65590),
						AnimationCache.getAnimation(65593), AnimationCache.getAnimation(65589) };
			}
			break;
		default:
			break;
		}
	}

	/** Requests a change to the next state */
	public final void requestState(int newState) {
		nextState = newState;
		// Entering results blanks the screen at once: `paint` fills black for state -1 until the
		// next `update` applies state 7.
		if (nextState == 7) {
			state = -1;
		}
	}

	/** Works out the figures for the results screen */
	private void computeResults() {
		// Clears the shown and achieved columns while keeping each row's kind and required total,
		// so the method can run again on every pause.
		for (byte row = 0; row < resultRows.length; row++) {
			resultRows[row][1] = 0;
			resultRows[row][2] = 0;
		}
		medalCount = 0;
		medalsShown = 0;
		// Nested checks give 0 to 3 medals; for example, with thresholds 10000, 20000 and 30000,
		// gold 25000 yields 2.
		if (gold >= levelData.medalBronze) {
			medalCount = 1;
			if (gold >= levelData.medalSilver) {
				medalCount = 2;
				if (gold >= levelData.medalGold) {
					medalCount = 3;
				}
			}
		}
		starFrames = new int[3];
		for (byte star = 0; star < starFrames.length; star++) {
			// The pause screen shows earned stars fully drawn at once; the results screen starts
			// them at 0 and animates them in `update`.
			if (paused) {
				if (star < medalCount) {
					starFrames[star] = starSprite.getDuration() - 1;
				} else {
					starFrames[star] = 0;
				}
			} else {
				starFrames[star] = 0;
			}
		}
		// With no medal, shows the bronze amount as the next goal (endless level excepted).
		if (medalCount <= 0 && !isTutorial()) {
			nextMedalText = MathUtil.formatNumberGrouped(levelData.medalBronze, true);
		}
		resultSprites[5].setFrame(0);
		resultSprites[6].setFrame(0);
		for (byte row = 0; row < resultRows.length; row++) {
			// When paused, values go straight into column [1], which is drawn. Otherwise they go
			// into [2], and `update` counts [1] up toward them.
			switch (resultRows[row][0]) {
			case 0:
				if (isTutorial()) {
					if (paused) {
						resultRows[0][1] = tutorialScore;
						break;
					}
					resultRows[0][2] = tutorialScore;
					break;
				}
				if (paused) {
					resultRows[0][1] = gold;
					break;
				}
				resultRows[0][2] = gold;
				break;
			case 1:
				resultRows[1][2] = map.getProgress();
				// Gem progress above the required total is shown as total/total; for example, 7
				// found of 5 needed reads 5 / 5.
				if (resultRows[1][2] > resultRows[1][3]) {
					gemsText = new StringBuffer().append(resultRows[1][3]).append(" / ").append(resultRows[1][3]).toString();
					break;
				}
				gemsText = new StringBuffer().append(resultRows[1][2]).append(" / ").append(resultRows[1][3]).toString();
				break;
			case 2:
				// Counts collected targets; column [2] was cleared above, so the count starts at
				// 0.
				for (byte n = 0; n < targets.length; n++) {
					if (targets[n][2] == 1) {
						resultRows[2][2]++;
					}
				}
				targetsText = new StringBuffer().append(resultRows[2][2]).append(" / ").append(resultRows[2][3]).toString();
				break;
			case 3:
				if (treasureFound) {
					resultRows[3][2] = 1;
				}
				break;
			case 4:
				if (surfaceReached) {
					resultRows[4][2] = 1;
				}
				break;
			case 5:
				scoreResultText = MathUtil.formatNumberGrouped(resultRows[5][1], true);
				break;
			case 6:
				bestResultText = MathUtil.formatNumberGrouped(resultRows[6][1], true);
				break;
			default:
				break;
			}
		}
		// Formats whatever is in column [1] of the gold row: the final gold when paused, or the
		// starting 0 of the count-up otherwise.
		goldResultText = MathUtil.formatNumberGrouped(resultRows[0][1], true);
	}

	/** Whether reaching the surface is one of the goals */
	private boolean hasSurfaceGoal(int ignored) {
		// Checks the result rows for kind 4; the parameter is ignored.
		for (byte row = 0; row < resultRows.length; row++) {
			if (resultRows[row][0] == 4) {
				return true;
			}
		}
		return false;
	}

	/** Reveal event. Scrolls to each chosen tile in turn to show it */
	private void updateReveal(int step) {
		// The first call picks the tiles and starts scrolling to the first one; later calls show
		// them one by one.
		if (revealTiles == null) {
			revealIndex = 0;
			revealDelay = 0;
			// The random event (state 13) reveals 3 tiles; the shop item reveals 12.
			revealTiles = new int[state == 13 ? 3 : 12];
			for (byte n = 0; n < revealTiles.length; n++) {
				// Each picked tile is briefly uncovered while the picks are made, and all are
				// covered again afterwards, so they appear one by one during the tour.
				revealTiles[n] = map.pickSpawnIndex(state == 13, player.getTileX(), player.getTileY());
				map.uncoverArea(revealTiles[n] % map.getMapWidth(), revealTiles[n] / map.getMapWidth(), 1, 1);
			}
			for (byte n = 0; n < revealTiles.length; n++) {
				map.coverArea(revealTiles[n] % map.getMapWidth(), revealTiles[n] / map.getMapWidth(), 1, 1);
			}
			// A first pick of -1 means nothing was found; the reveal ends at once and the shop
			// item is cleared.
			if (revealTiles[0] > -1) {
				// Centres the tile in the 360 px wide view and clamps to the map. For example,
				// tile x 2 gives 2*56-180 = -68, which clamps to 0.
				int x = revealTiles[revealIndex] % map.getMapWidth() * 56 - 180;
				int y = revealTiles[revealIndex] / map.getMapWidth() * 56 - (Display2.getHeight() >> 1);
				if (x < 0) {
					x = 0;
				} else if (x > map.getPixelWidth() - 360) {
					x = map.getPixelWidth() - 360;
				}
				if (y < 0) {
					y = 0;
				} else if (y > map.getPixelHeight() - Display2.getHeight()) {
					y = map.getPixelHeight() - Display2.getHeight();
				}
				setScrollTarget(x, y);
				return;
			}
			shop.activeItem = -1;
			revealTiles = null;
			return;
		}
		// Waits out the 200 ms pause after each tile before moving on.
		if (revealDelay > 0) {
			revealDelay -= step;
			if (revealDelay >= 0) {
				return;
			}
			revealDelay = 0;
		}
		// Still visiting tiles: when the camera has arrived (both targets -1), uncover this tile,
		// pause, and aim for the next one.
		if (revealIndex <= revealTiles.length) {
			if (targetScrollX == -1 && targetScrollY == -1) {
				int x = revealTiles[revealIndex] % map.getMapWidth();
				int y = revealTiles[revealIndex] / map.getMapWidth();
				map.uncoverArea(x, y, 1, 1);
				revealDelay = 200;
				revealIndex++;
				if (revealIndex < revealTiles.length && revealTiles[revealIndex] > -1) {
					int nextX = revealTiles[revealIndex] % map.getMapWidth() * 56 - 180;
					int nextY = revealTiles[revealIndex] / map.getMapWidth() * 56 - (Display2.getHeight() >> 1);
					if (nextX < 0) {
						nextX = 0;
					} else if (nextX > map.getPixelWidth() - 360) {
						nextX = map.getPixelWidth() - 360;
					}
					if (nextY < 0) {
						nextY = 0;
					} else if (nextY > map.getPixelHeight() - Display2.getHeight()) {
						nextY = map.getPixelHeight() - Display2.getHeight();
					}
					setScrollTarget(nextX, nextY);
					return;
				}
				// Past the last tile (or at a -1 pick), marks the tour done and scrolls back
				// toward the player's tile.
				revealIndex = revealTiles.length + 1;
				setScrollTarget(player.getTileX() * 56, player.getTileY() * 56);
				return;
			}
			updateScroll(step);
			return;
		}
		// Once the camera is back, the event returns to play; the shop version only clears its
		// item.
		if (targetScrollX == -1 && targetScrollY == -1) {
			if (state == 13) {
				requestState(1);
			} else {
				shop.activeItem = -1;
				revealIndex = 0;
			}
			revealTiles = null;
			return;
		}
		updateScroll(step);
	}

	/** Frame update. Handles state changes, play and input */
	public final int update(int elapsed) {
		// A pending state is applied here, and this frame then ends without simulating.
		if (nextState != -1) {
			switch (nextState) {
			case 1:
				// Going back to play only needs a full redraw when coming from the shop (3) or
				// from the state 14 dialog.
				if (state != 3 && state != 14) {
					break;
				}
				Progress.redrawPending = true;
				break;
			// State 3 falls through into state 4; both open the shop panel and differ only in the
			// mode passed to `shop.init`.
			case 3:
				Progress.redrawPending = true;
			case 4:
				clearMessages();
				// Any gold animation still running is finished at once and the bag is emptied, so
				// the shop starts from a settled figure.
				if (displayedGold != gold) {
					displayedGold = gold;
					player.resetDigCount();
					goldSettled = true;
					goldAnimTimer = 0;
					goldChunksToCash = 0;
					effects.reset();
				}
				if (nextState == 3) {
					// The shop receives the gold held and the bag contents valued at 1000 per
					// chunk.
					shop.init(0, displayedGold, player.getDigCount() * 1000, levelIndex, actionBar, this);
				} else {
					shop.init(1, displayedGold, player.getDigCount() * 1000, levelIndex, actionBar, this);
				}
				// Puts the 4×4 cursor two tiles up and left of the player, in 1/128 px. For
				// example, player tile (5, 6) gives 56*3<<7 = 21504, which is tile 3.
				cursorX = 56 * (player.getTileX() - 2) << 7;
				cursorY = 56 * (player.getTileY() - 2) << 7;
				cursorTileX = (cursorX >> 7) / 56;
				cursorTileY = (cursorY >> 7) / 56;
				if (nextState == 3) {
					// The shop and map-mode tutorials each show once, and are saved through
					// `Progress`.
					if (!Progress.shopTutorialShown) {
						textPanel.addMessage(Display2.getText(120), 1);
						Progress.shopTutorialShown = true;
						Progress.saveNeeded = true;
					}
					shop.updateSoftkeys();
				} else if (!Progress.mapTutorialShown) {
					textPanel.addMessage(Display2.getText(121), 0);
					Progress.mapTutorialShown = true;
					Progress.saveNeeded = true;
				}
				break;
			case 5:
				Progress.redrawPending = true;
				// Prepares the intro panel: medal amounts, icons and only the goal lines that
				// apply to this level.
				bronzeText = MathUtil.formatNumberGrouped(levelData.medalBronze, true);
				silverText = MathUtil.formatNumberGrouped(levelData.medalSilver, true);
				goldText = MathUtil.formatNumberGrouped(levelData.medalGold, true);
				goalIcons = new Animation[4];
				goalIcons[0] = AnimationCache.getAnimation(131130);
				goalIcons[1] = AnimationCache.getAnimation(131122);
				goalIcons[2] = AnimationCache.getAnimation(131123);
				goalIcons[3] = AnimationCache.getAnimation(131124);
				showGemGoal = false;
				showTargetGoal = false;
				showTreasureGoal = false;
				showSurfaceGoal = false;
				if (levelData.gemCount > 0) {
					showGemGoal = true;
					// The gem goal shown is `gemCount - 4`, the same figure used as the required
					// total in the results and in `checkMapEvents`.
					Progress.introTexts[2] = Display2.format(Display2.getText(254),
							new String[] { new StringBuffer().append("").append(levelData.gemCount - 4).toString() });
				}
				if (targets.length > 0) {
					showTargetGoal = true;
					Progress.introTexts[3] = Display2.format(Display2.getText(255),
							new String[] { new StringBuffer().append("").append(targets.length).toString() });
				}
				if (Progress.treasuresFound != null) {
					for (byte n = 0; n < GameTables.TREASURE_LEVELS.length; n++) {
						if (GameTables.TREASURE_LEVELS[n] == levelIndex && Progress.treasuresFound[n] == 0) {
							showTreasureGoal = true;
							break;
						}
					}
				}
				if (levelData.surfaceGoal) {
					showSurfaceGoal = true;
				}
				break;
			// Entering results stops pending messages and the action bar, and zeroes the count-up
			// timer.
			case 7:
				Progress.redrawPending = true;
				textPanel.clear();
				clearMessages();
				actionBar.progress = -1;
				resultTimer = 0;
				// Replays save and return to the menu without touching best gold or stars.
				if (Progress.replayMode) {
					Progress.saveNeeded = true;
					Progress.returnToMenu = true;
					computeResults();
					break;
				}
				// A run that ties or beats the best gold stores it and adds `bonusScore` to the
				// total score.
				if (gold >= Progress.bestGold[levelIndex]) {
					Progress.bestGold[levelIndex] = gold;
					Progress.totalScore += bonusScore;
				}
				computeResults();
				// Stars are raised only when this run earned more medals than stored; a negative
				// stored value counts as 0.
				Progress.starsEarned = Progress.levelStars[levelIndex] >= 0 ? (int) Progress.levelStars[levelIndex] : 0;
				if (medalCount > Progress.starsEarned) {
					Progress.levelStars[levelIndex] = medalCount;
					Progress.levelStates[levelIndex] = 1;
				}
				Progress.saveNeeded = true;
				break;
			default:
				break;
			}
			// Leaving the start state (6) for any real state queues the level's start texts and
			// the first medal hint.
			if (state == 6 && nextState != 6 && nextState != -1) {
				if (levelIndex < GameTables.LEVEL_START_TEXTS.length) {
					boolean show = true;
					if (levelIndex == GameTables.ENDLESS_LEVEL) {
						if (tutorialHintsShown) {
							show = false;
						} else {
							tutorialHintsShown = true;
						}
					}
					if (show) {
						// `LEVEL_START_TEXTS` holds pairs: the message kind first, then the text
						// id.
						for (byte n = 0; n < GameTables.LEVEL_START_TEXTS[levelIndex].length; n += 2) {
							textPanel.addMessage(Display2.getText(GameTables.LEVEL_START_TEXTS[levelIndex][n + 1]),
									GameTables.LEVEL_START_TEXTS[levelIndex][n]);
						}
					}
				}
				if (!isTutorial()) {
					nextMedal = 0;
					// Level 0 has no medal hint; instead it checks whether the start tile is a
					// checkpoint.
					if (levelIndex != 0) {
						useMessageBox = true;
						queueMessage(Display2.format(Progress.hintTexts[0],
								new String[] { MathUtil.formatNumber(medalThresholds[nextMedal]) }));
					} else {
						checkCheckpoint(player.getTileIndex());
					}
					goalIcons = null;
				}
			}
			// The state is committed and per-state input and timers start fresh.
			state = nextState;
			nextState = -1;
			stateTimer = 0;
			resume();
			clearInput();
			// When the text panel is showing, it owns the soft keys, so they are not rebuilt here.
			if (textPanel.isEmpty()) {
				updateSoftKeys();
			}
			return 0;
		}
		if (softKeysDirty) {
			updateSoftKeys();
			softKeysDirty = false;
		}
		frameAccumulator += elapsed;
		// Steps at most about every 16 ms, and caps a step at 333 ms. For example, after a 2 s
		// stall the world moves only 333 ms, which keeps movement and timers from jumping.
		if (frameAccumulator < 16) {
			return 0;
		}
		int step;
		if ((step = frameAccumulator) > 333) {
			step = 333;
		}
		frameAccumulator = 0;
		// Touch control is enabled only from level 2 on, while playing or scrolling the map
		// unpaused.
		if (levelIndex >= 2 && (state == 1 || state == 2) && !paused) {
			Progress.touchActive = true;
		} else {
			Progress.touchActive = false;
		}
		// While paused only input runs, so it can unpause.
		if (paused) {
			handleInput(step);
			return 0;
		}
		stateTimer += step;
		if (state != 3 && state != 4) {
			// State 6 only exists for one frame; either way it moves on to play.
			if (state == 6) {
				if (textPanel.isEmpty()) {
					requestState(1);
				} else {
					requestState(1);
				}
			} else if (state == 12) {
				dialog.update(step);
			} else if (state == 7) {
				// Counts gold up for one second. Small totals rise 1 per ms; larger ones scale
				// with time, so 5000 gold reads 2500 at 500 ms.
				if (resultTimer < 1000) {
					resultTimer += step;
					if (resultRows[0][2] < 1000) {
						resultRows[0][1] += step;
					} else {
						resultRows[0][1] = resultTimer * resultRows[0][2] / 1000;
					}
					if (resultRows[0][1] > resultRows[0][2]) {
						resultRows[0][1] = resultRows[0][2];
					}
					goldResultText = MathUtil.formatNumberGrouped(resultRows[0][1], true);
					if (medalCount > 0) {
						// Reveals medals evenly over the second; with 3 medals, one every 333 ms.
						medalsShown = resultTimer / (1000 / medalCount);
					} else if (!isTutorial() && resultTimer >= 1000) {
						// Runs on the single frame where `resultTimer` crosses 1000, so one
						// no-medal remark is queued.
						textPanel.addMessage(Display2.getText(GameTables.NO_MEDAL_TEXT_IDS[MathUtil.nextRandom() % GameTables.NO_MEDAL_TEXT_IDS.length]), 0);
					}
				}
				if (medalCount > 0) {
					resultSprites[5].advance(step);
					if (resultSprites[5].isFinished()) {
						resultSprites[5].setFrame(0);
					}
				} else {
					resultSprites[6].advance(step);
					if (resultSprites[6].isFinished()) {
						resultSprites[6].setFrame(0);
					}
				}
				// Each revealed star plays its sprite once and stops on the last frame.
				for (byte star = 0; star < starFrames.length; star++) {
					if (star < medalsShown && starFrames[star] < starSprite.getDuration() - 1) {
						starFrames[star] += step;
						if (starFrames[star] > starSprite.getDuration() - 1) {
							starFrames[star] = starSprite.getDuration() - 1;
						}
					}
				}
			} else {
				if (state == 13) {
					updateReveal(step);
					return 0;
				}
				// Map scroll view: idle arrows always animate, and active ones only while their
				// direction is scrolling.
				if (state == 2) {
					arrowUp.advance(step);
					arrowRight.advance(step);
					arrowDown.advance(step);
					arrowLeft.advance(step);
					if (scrollingUp) {
						arrowUpActive.advance(step);
					}
					if (scrollingDown) {
						arrowDownActive.advance(step);
					}
					if (scrollingRight) {
						arrowRightActive.advance(step);
					}
					if (scrollingLeft) {
						arrowLeftActive.advance(step);
					}
				} else if (state == 1) {
					if (randomEvent != -1) {
						updateRandomEvent(step);
					}
					checkGoldCash();
					updateTargets(step);
					// Bonus gold reported by the player is banked and the gold animation
					// restarted.
					if (player.getBonus() > 0) {
						gold += player.getBonus();
						goldAnimTimer = 1;
						player.resetBonus();
					}
					if (actionBar.isFull()) {
						blastMarker.advance(step);
						bigBlastMarker.advance(step);
					}
				} else if (state == 8) {
					fadeTimer += step;
					if (fadeTimer >= 500) {
						// Surface-goal levels restart at the level start position; others look for
						// a tile of type 12.
						if (hasSurfaceGoal(4)) {
							byte[] start = levelData.startPosition;
							player.setTilePosition(start[0] + (mapWidth - sourceWidth) / 2, start[1]);
							player.setEnabled(true);
						} else {
							respawnAtStart();
						}
						centerOn(player.getPixelX(), player.getPixelY());
						scrollX = targetScrollX;
						scrollY = targetScrollY;
						requestState(9);
					}
				} else if (state == 9) {
					fadeTimer -= step;
					// When the fade-in ends, play resumes and the death costs 20 energy and 4000
					// gold (never below 0).
					if (fadeTimer <= 0) {
						requestState(1);
						if (deathMessageId == 69) {
							textPanel.addMessage(Display2.getText(deathMessageId), 0);
						} else {
							textPanel.addMessage(Display2.getText(deathMessageId), 1);
						}
						consumeEnergy(20);
						gold = Math.max(0, gold - 4000);
						goldAnimTimer = 1;
						actionBar.setEnabled(true);
						checkGoldCash();
					}
				} else if (state == 10) {
					updateRandomEvent(step);
				}
				// From here on, runs for every state that is not shop, intro, results, dialog or
				// reveal.
				updateScroll(step);
				updateHud(step);
				player.update(step, effects, mapState);
				int cost;
				// A nonzero crack value from the player is a pending move cost, charged through
				// `afterMove`.
				if ((cost = player.consumeCrackValue()) > 0) {
					afterMove(cost);
				}
				// Rows above 4 count as the surface; reaching them once awards the goal.
				if (!surfaceReached && player.getTileY() < 4) {
					medalDialogPending = false;
					surfaceReached = true;
					awardGoal(4);
				}
				if (player.consumeDigOutFlag()) {
					bagIdle.setSequence(0, 1, true);
				}
				if (player.consumeGoldFlag()) {
					// In the endless level, each gold find scores 1250 times the depth level; for
					// example, at `tutorialLevel` 2 it is 3750.
					tutorialScore += 1250 * (tutorialLevel + 1);
					effects.spawn(12, player.getPixelX(), player.getPixelY() - player.getSpriteHeight() * 3 / 4, 1250 * (tutorialLevel + 1));
				}
				// True only on the frame the player finished moving onto a tile; consumed here,
				// once.
				boolean arrived = player.consumeStateChanged();
				if (!isTutorial()) {
					int tileX = player.getPixelX() / 56;
					int tileY = player.getPixelY() / 56;
					int overlay = map.getTileType(tileX, tileY);
					// Overlay tile 53 and base tile 57 under the player are deadly, with different
					// death messages.
					if (overlay == 53) {
						killPlayer(69);
					} else if (map.getBaseTileType(tileX + tileY * map.getMapWidth()) == 57) {
						killPlayer(66);
					}
					// On the frame the enemy state ticks, an idle player sharing a tile with an
					// enemy is hit. Otherwise a moving player is checked against enemies.
					if (mapState.tick(step)) {
						if (player.getState() == 0 && mapState.isTileOccupied(player, false)) {
							absorbHit();
						}
					} else if (!arrived && mapState.isTileOccupied(player, true)) {
						absorbHit();
					}
					updateSpawns();
					// When the event log reports a change, the enemies' blocked tiles are
					// recomputed from the map.
					if (eventLog.update(step, map, effects)) {
						mapState.resetBlocked(map);
					}
					tileMarks.advanceFrames(step);
				}
				// The camera follows the player unless a scroll target is pending or the action
				// bar is open.
				if ((state == 1 || state == 10) && targetScrollX == -1 && !actionBar.isSpinning()) {
					centerOnPlayer();
				}
				map.update(step, effects, mapState);
				boolean nearTop = map.getFirstRow() <= 4;
				if (effects.update(step, nearTop) == 15 && goldSettled) {
					player.digOnce();
				}
				checkMapEvents();
				// When the spawner changes the map, a player now inside a solid tile is crushed;
				// the message depends on the level kind.
				boolean spawned = spawner.update(step, map, eventLog);
				if (!isTutorial() && spawned) {
					mapState.resetBlocked(map);
					if (map.isSolid(player.getTileIndex())) {
						if (hasSurfaceGoal(4)) {
							killPlayer(69);
						} else {
							killPlayer(66);
						}
						if (actionBar.isSpinning()) {
							actionBar.startSpin();
						}
					}
				}
				if (isTutorial() && state != 11) {
					// The endless clock only runs while no bar, dialog, intro or results screen is
					// up.
					if (!actionBar.isSpinning() && !textPanel.hasDialog() && state != 5 && state != 7 && !paused) {
						timeLeft -= step;
					}
					if (levelUpTimer >= 0) {
						levelUpTimer += step;
						if (levelUpTimer > 3000) {
							levelUpTimer = -1;
						}
					}
					depthMarkerNext.advance(step);
					depthMarker.advance(step);
					// Arriving at depth 11, 21, 31 and so on raises the level and adds 25000 -
					// 1500*level ms. For example, level 0 adds 25 s; from level 17 the bonus is
					// not positive, so none is given.
					if (arrived && getDepth() == 1 + (tutorialLevel + 1) * 10) {
						int bonusTime = 25000 - tutorialLevel * 1500;
						tutorialLevel++;
						levelUpTimer = 0;
						if (bonusTime > 0) {
							timeLeft += bonusTime;
							effects.spawn(16, player.getPixelX(), player.getPixelY() - player.getSpriteHeight() / 2, bonusTime / 1000);
						}
					}
					// Time out ends the run and records a new best score.
					if (timeLeft <= 0) {
						actionBar.reset();
						if (tutorialScore > Progress.tutorialBest) {
							Progress.tutorialBest = tutorialScore;
							newRecord = true;
						}
						requestState(7);
					}
				}
				// Arrival work: progress, fog, hazards, checkpoints and enemy contact, then a new
				// hit may be absorbed again.
				if (arrived) {
					map.updateProgress(player.getTileY());
					map.uncoverAt(player.getTileIndex());
					checkHazards();
					checkCheckpoint(player.getTileIndex());
					if (mapState.isTileOccupied(player, false)) {
						absorbHit();
					}
					hitHandled = false;
				}
				// An advance result of 1 from the action bar means its soft keys need rebuilding.
				if (actionBar.advance(step) == 1) {
					updateSoftKeys();
				}
				updateMedals();
				// Hint sprites play only while no text panel message is up; sprite A opens the
				// shop in state 4 when it ends.
				if (textPanel.isEmpty()) {
					if (hintState == 1) {
						hintSpriteA.advance(step);
						if (hintSpriteA.isFinished()) {
							hintState = 2;
							requestState(4);
							hintSpriteA.setFrame(0);
						}
					} else if (hintState == 2) {
						hintSpriteB.advance(step);
						if (hintSpriteB.isFinished()) {
							hintState = 0;
							hintSpriteB.setFrame(0);
						}
					}
				}
			}
		} else {
			// Shop branch: drives the `MissionScreen` panel's own state machine from here.
			MissionScreen panel = shop;
			int result;
			shopUpdate: {
				// A panel state change runs once on the frame it is applied: state 1 sets the
				// status line, state 2 buys with mode 1, and state 3 closes the panel.
				if (panel.state != panel.nextState) {
					panel.state = panel.nextState;
					panel.updateSoftkeys();
					if (panel.state == 1) {
						if (panel.slots[panel.selected] == -1) {
							panel.statusText = "";
						} else {
							panel.statusText = Display2.getText(122);
						}
					} else if (panel.state == 2) {
						panel.buyItem(panel.slots[panel.selected], (byte) 1);
					} else if (panel.state == 3) {
						// Closing frees the panel sprites and sends the screen back to play
						// through `result` 2.
						panel.loading = true;
						panel.arrowSprites = null;
						panel.highlightSprite = null;
						panel.itemSprites = null;
						panel.cursorSprite = null;
						result = 2;
						break shopUpdate;
					}
				}
				// The item carousel slides from ±200 back to 0 at 1 unit per ms; the title and
				// description change on the first frame of the slide.
				if (panel.scrollOffset > 0) {
					if (panel.scrollOffset == 200) {
						panel.title = Display2.getText(panel.nameIds[panel.slots[panel.selected]]);
						panel.showDescription(panel.slots[panel.selected]);
					}
					panel.scrollOffset -= step;
					if (panel.scrollOffset < 0) {
						panel.scrollOffset = 0;
					}
				} else if (panel.scrollOffset < 0) {
					if (panel.scrollOffset == -200) {
						panel.title = Display2.getText(panel.nameIds[panel.slots[panel.selected]]);
						panel.showDescription(panel.slots[panel.selected]);
					}
					panel.scrollOffset += step;
					if (panel.scrollOffset > 0) {
						panel.scrollOffset = 0;
					}
				} else {
					panel.menu.update(step);
				}
				timers: {
					// In mode 1 the panel closes itself when `closeTimer` runs out.
					if (panel.mode == 1 && panel.closeTimer > 0) {
						panel.closeTimer -= step;
						if (panel.closeTimer <= 0) {
							panel.nextState = 3;
							break timers;
						}
					}
					// While an item effect plays, the soft keys are hidden; when it ends, the
					// panel returns to browsing.
					if (panel.effectTimer > 0) {
						Display2.clearSoftKeys();
						panel.effectTimer -= step;
						if (panel.effectTimer <= 0) {
							panel.nextState = 0;
							panel.effectTimer = 0;
						}
					}
					if (panel.state == 2 && panel.activeItem == -1) {
						panel.nextState = 0;
					}
					if (panel.messageBox != null) {
						panel.messageBox.advance(step);
						// When the panel's message box finishes, the panel state is set to -1, so
						// the state-change code above runs again next frame.
						if (panel.messageBox.getState() == 0) {
							panel.messageBox = null;
							panel.nextState = panel.state;
							panel.state = -1;
						}
					}
					// Arrow and item sprite timers only run while the panel sprites are loaded.
					if (!panel.loading) {
						if (panel.itemUsed) {
							panel.tick += step;
							if (panel.tick >= panel.arrowSprites[3].getDuration() - 1 || panel.scrollOffset != 0) {
								panel.tick = 0;
								panel.arrowSprites[3].setFrame(0);
								panel.itemUsed = false;
							}
						}
						if (panel.rightArrowTimer > 0) {
							panel.rightArrowTimer -= step;
							panel.arrowSprites[1].advance(step);
							if (panel.rightArrowTimer <= 0) {
								panel.arrowSprites[1].setFrame(0);
							}
						}
						if (panel.leftArrowTimer > 0) {
							panel.leftArrowTimer -= step;
							panel.arrowSprites[0].advance(step);
							if (panel.leftArrowTimer <= 0) {
								panel.arrowSprites[0].setFrame(0);
							}
						}
					}
				}
				result = 0;
			}
			// Purchases change the shop's money; the level gold follows it and animates.
			if (state == 3 && gold != shop.money) {
				goldAnimTimer = 1;
				gold = shop.money;
			}
			if (result == 2) {
				requestState(1);
			}
			int effect;
			if ((effect = shop.activeItem) != -1) {
				// Item 7 runs the 12-tile reveal and skips the rest of the frame.
				if (effect == 7) {
					updateReveal(step);
					handleInput(step);
					return 0;
				}
				if (effect == 8) {
					// Item 8 uncovers the 4×4 area under the cursor, item 9 adds 20 energy and a
					// tip, and item 10 shows a message. Each fires once, because `activeItem` is
					// reset below.
					map.uncoverArea(cursorTileX, cursorTileY, 4, 4);
				} else if (effect == 9) {
					energy += 20;
					energyPanel.setSequence(0, 0, true);
					textPanel.addMessage(shop.nextTip(), 1);
				} else if (effect == 10) {
					textPanel.addMessage(Display2.getText(142), 1);
				}
				shop.activeItem = -1;
			}
			updateMedals();
			updateHud(step);
		}
		if (checkpointTiles != null) {
			checkpointSprite.advance(step);
			// After a checkpoint, `checkpointDelay` counts to 2000 ms and then returns to -1.
			if (checkpointDelay >= 0) {
				checkpointDelay += step;
				if (checkpointDelay >= 2000) {
					checkpointDelay = -1;
				}
			}
		}
		if (!textPanel.isEmpty()) {
			textPanel.update(step);
			// When the text panel empties, the play soft keys are rebuilt next frame.
			if (textPanel.isEmpty()) {
				softKeysDirty = true;
			}
		} else if (textPanel.isEmpty()) {
			if (treasurePopup.state == 1) {
				softKeysDirty = true;
			}
			int popupResult = treasurePopup.update(step);
			if (popupResult == 2) {
				softKeysDirty = true;
				Progress.redrawPending = true;
				// Once the treasure popup closes, a player with no energy left goes to results;
				// `consumeEnergy` held this back while the popup was up.
				if (lives * 40 + energy <= 0) {
					requestState(7);
				}
			}
		}
		// Slide the message box in and out at the top of the screen
		if (state != 2) {
			if (messageBox != null) {
				// Slides in, stays 5000 ms, then slides out; once fully above its place, the next
				// message takes over.
				if (messageTimer < 5000) {
					if (messageOffset < 0) {
						messageOffset += step * messageSpeed;
						if (messageOffset >= 0) {
							messageOffset = 0;
						}
					} else {
						messageTimer += step;
						// During a checkpoint, a waiting second message cuts the box short, and
						// otherwise a sticky message keeps its timer at 0.
						if (checkpointIndex != -1) {
							if (messageQueue[1] != null) {
								messageTimer = 5000;
							} else if (checkpointMessageSticky[checkpointIndex]) {
								messageTimer = 0;
							}
						}
					}
				} else {
					messageOffset -= step * messageSpeed;
					if (messageOffset < -(messageBox.getHeight() << 7)) {
						nextMessage();
					}
				}
			} else if (messageQueue[0] != null) {
				boolean panelBusy = !textPanel.isEmpty();
				// A new message waits until no popup or text panel is showing.
				if (treasurePopup.state == 0 && !panelBusy) {
					// From level 3 on, or when forced, messages use the sliding box; otherwise
					// they go to the text panel.
					if (!nextMessageToPanel && (useMessageBox || levelIndex > 2)) {
						useMessageBox = false;
						messageBox = new Menu();
						messageBox.setLayout(1, 1, 1);
						messageBox.setFonts(titleFont, bannerFont, textFont);
						messageBox.setStyle(8);
						messageBox.addItem(0, 1, messageQueue[0], null, -1);
						// Box width leaves room for the energy panel, but is at least 180 px.
						int width = Math.max(energyPanel.getOffsetY() + 360 - energyPanel.getWidth() * 3 / 2, 180);
						int height = messageBox.measureHeight(width, Display2.getHeight() / 2);
						messageBox.setSize(width, height);
						messageBox.layout();
						messageTimer = 0;
						// Starts fully hidden above, and slides faster for more lines: 30 plus 4
						// per banner-font line, in 1/128 px per ms.
						messageOffset = -(messageBox.getHeight() << 7);
						messageSpeed = 30 + (messageBox.getHeight() / bannerFont.getHeight() << 2);
						softKeysDirty = true;
					} else {
						textPanel.addMessage(messageQueue[0], 0);
						nextMessageToPanel = false;
						nextMessage();
					}
				}
			}
		}
		if (textPanel.hasDialog() && actionBar.isSpinning()) {
			// A dialog opening over the action bar closes the bar.
			actionBar.progress = -1;
		}
		if (shakeTimer > 0) {
			shakeTimer -= step;
		}
		int inputResult;
		// Input runs last each frame; its nonzero return values ask the caller to leave this
		// screen.
		if ((inputResult = handleInput(step)) != 0) {
			return inputResult;
		}
		return 0;
	}

	/** On a cash-in tile, cashes in the gold in the bag */
	private void checkGoldCash() {
		int tileType;
		// Cashes in only when no payout is running, the bag is not empty, and the player stands on
		// tile type 11, 12, 13, 14, 26, 27 or 28. For example, 3 chunks add 3000 gold.
		if (goldChunksToCash == 0 && goldAnimTimer == 0 && player.getDigCount() > 0
				&& ((tileType = player.getTileType()) != 13 && tileType != 14 && tileType != 11 && tileType != 12
						&& tileType != 26 && tileType != 27 && tileType != 28 ? 0 : 1) != 0) {
			// When the player cannot dig, the cash-in bag animation is started.
			if (!player.canDig()) {
				bagCash.setSequence(0, 1, true);
			}
			gold += player.getDigCount() * 1000;
			goldAnimTimer = 1;
			cashTimer = 0;
			goldChunksToCash = player.getDigCount();
			effects.spawn(12, player.getPixelX(), player.getPixelY() - player.getSpriteHeight() / 2, goldChunksToCash * 1000);
		}
	}

	/** Kills the player and starts the fade-out */
	private void killPlayer(int messageId) {
		// Only play and map states can kill; the fade, action bar lock and message wait for states
		// 8 and 9.
		if (state == 1 || state == 2) {
			player.setEnabled(false);
			deathMessageId = messageId;
			requestState(8);
			fadeTimer = 0;
			actionBar.setEnabled(false);
		}
	}

	/** Checks for hazards at the player's position */
	private void checkHazards() {
		int hazard;
		// Hazard kinds 2, 3 and 11 on the player's tile kill unless the hit is absorbed.
		if (((hazard = eventLog.getHazard(player.getTileIndex())) == 2 || hazard == 11 || hazard == 3) && !absorbHit()) {
			killPlayer(67);
		}
		int below;
		// While hanging over an unsafe tile, the same hazards directly below cost a hit but cannot
		// kill here.
		if (player.isHanging() && !map.isSafeToStand(player.getTileIndex())
				&& ((below = eventLog.getHazard(player.getTileIndex() + map.getMapWidth())) == 2 || below == 11 || below == 3)) {
			absorbHit();
		}
	}

	/** Handles a hit. Returns false if it cannot be withstood */
	private boolean absorbHit() {
		// Returns false only when a new hit cannot be dodged by digging around. A hit already
		// handled on this tile, or one taken while digging, counts as absorbed.
		if (!hitHandled && !player.isDigging()) {
			if (!player.tryDigAround(mapState)) {
				return false;
			}
			hitHandled = true;
			// An absorbed hit costs one gold chunk from the bag, shown as -1000.
			if (player.getDigCount() > 0) {
				effects.spawnDust(player.getTileX() * 56 + 28, player.getTileY() * 56 + 28);
				effects.spawn(12, player.getPixelX(), player.getPixelY() - player.getSpriteHeight() / 2, -1000);
				player.decrementDigCount();
			}
		}
		return true;
	}

	/** Handles events raised by the map (treasure, random events and so on) */
	private void checkMapEvents() {
		int event;
		// `takePendingKind` reports a map event: 1 treasure, 0 random event, 2 hint or extra item.
		if ((event = map.takePendingKind()) == 1) {
			treasureFound = true;
			awardGoal(3);
			for (byte n = 0; n < GameTables.TREASURE_LEVELS.length; n++) {
				if (GameTables.TREASURE_LEVELS[n] == levelIndex) {
					Progress.treasuresFound[n] = 1;
					Progress.treasureCount++;
					break;
				}
			}
			// Finding the last treasure sets level state 30 to 3; otherwise the message gives how
			// many remain.
			if (Progress.treasureCount >= GameTables.TREASURE_LEVELS.length) {
				textPanel.addMessage(Display2.getText(80), 0);
				Progress.levelStates[30] = 3;
			} else {
				textPanel.addMessage(Display2.format(Display2.getText(79),
						new String[] { new StringBuffer().append("")
								.append(GameTables.TREASURE_LEVELS.length - Progress.treasureCount).toString() }), 0);
			}
			gold += 1000;
			goldAnimTimer = 1;
			clearMessages();
			treasurePopup.start(false);
			Progress.saveNeeded = true;
		} else if (event == 0) {
			// Tries up to 10 rolls for an enabled event; if all ten miss, the last roll is kept
			// anyway.
			int tries = 10;
			do {
				randomEvent = MathUtil.nextRandom() % 8;
			} while (--tries > 0 && !eventsEnabled[randomEvent]);
			randomEventGood = false;
			eventBadSprite.setSequence(0, 1, true);
			eventGoodSprite.setSequence(0, 1, true);
			eventBanner.setSequence(0, 1, true);
			eventBannerEnd.setSequence(0, 1, true);
			eventText = Progress.eventNames[randomEvent];
			// Sale and price hike change shop prices for 40 energy units; the shield lasts 40
			// units; events 2, 3, 4 and 5 count as good.
			switch (randomEvent) {
			case 2:
				randomEventGood = true;
				break;
			case 3:
			case 5:
				randomEventGood = true;
				break;
			case 4:
				randomEventGood = true;
				priceModifierTimer = 40;
				shop.pricePercent = -50;
				break;
			case 6:
				priceModifierTimer = 40;
				shop.pricePercent = 25;
				break;
			case 7:
				shieldTimer = 40;
				break;
			default:
				break;
			}
			requestState(10);
		} else if (event == 2) {
			if (isTutorial()) {
				// The endless level gives one token of type 2 instead of starting the shop hint.
				actionBar.addCount(2, 1);
				updateSoftKeys();
				effects.spawn(17, player.getPixelX(), player.getPixelY() - player.getSpriteHeight() / 2, 1);
			} else {
				hintState = 1;
			}
		}
		// The gem goal is met at `gemCount - 4` gems, the same figure the intro and results show.
		if (!gemGoalReached && levelData.gemCount > 0 && map.getProgress() >= levelData.gemCount - 4) {
			gemGoalReached = true;
			awardGoal(1);
		}
	}

	/** Plays out a random event and applies its effect */
	private void updateRandomEvent(int step) {
		eventGoodSprite.advance(step);
		eventBadSprite.advance(step);
		// The event's effect is applied once, when the opening sprite finishes, and `randomEvent`
		// then becomes -1.
		if (eventGoodSprite.isFinished()) {
			if (randomEvent != -1) {
				switch (randomEvent) {
				case 0:
					shake(3000);
					spawner.spawnAround(map, 30, player.getTileX(), player.getTileY(), shieldTimer > 0);
					break;
				case 1:
					map.resetFogAt(player.getTileIndex());
					break;
				case 2:
					if (state == 1) {
						randomEvent = -1;
						requestState(13);
						return;
					}
					break;
				case 3:
					effects.spawn(12, player.getPixelX(), player.getPixelY() - player.getSpriteHeight() / 2, 5000);
					gold += 5000;
					goldAnimTimer = 1;
					break;
				case 5:
					effects.spawn(13, player.getPixelX(), player.getPixelY() - player.getSpriteHeight() * 3 / 4, 40);
					lives++;
					break;
				default:
					break;
				}
				if (randomEvent != 2) {
					randomEvent = -1;
				}
			}
			// While the banner sprite plays, `stateTimer` stays 0, so the scrolling text starts
			// only after it.
			eventBanner.advance(step);
			if (!eventBanner.isFinished()) {
				stateTimer = 0;
			}
			// A negative timer means the text has left the screen (set in `paint`). Pinning it at
			// `Integer.MIN_VALUE` keeps the per-frame increment from bringing it back to 0 while
			// the end banner plays.
			if (stateTimer < 0) {
				stateTimer = Integer.MIN_VALUE;
				eventBannerEnd.advance(step);
				if (eventBannerEnd.isFinished()) {
					requestState(1);
				}
			}
		}
	}

	/** Checks whether a target is collected */
	private void updateTargets(int step) {
		if (targets.length == 0) {
			return;
		}
		// Targets are checked only while no text panel message is showing.
		if (textPanel.isEmpty()) {
			boolean remaining = false;
			// A target stepped on last time pays 2000 gold and uncovers a 6×6 area once its
			// message has closed; the goal is awarded when none remain.
			if (collectedTarget > -1) {
				gold += 2000;
				goldAnimTimer = 1;
				map.uncoverArea(player.getTileX() - 3, player.getTileY() - 3, 6, 6);
				collectedTarget = -1;
				effects.spawn(12, player.getPixelX(), player.getPixelY() - player.getSpriteHeight() / 2, 2000);
				for (byte n = 0; n < targets.length; n++) {
					if (targets[n][2] == 0) {
						remaining = true;
						break;
					}
				}
				if (!remaining) {
					awardGoal(2);
				}
			}
			// At most one target is collected per call; its message must close before the payout.
			for (byte n = 0; n < targets.length; n++) {
				if (targets[n][2] == 0) {
					remaining = true;
					if (player.getTileX() == targets[n][0] && player.getTileY() == targets[n][1]) {
						textPanel.addMessage(Display2.getText(78), 2);
						targets[n][2] = 1;
						collectedTarget = n;
						break;
					}
				}
			}
			if (remaining) {
				targetSprite.advance(step);
			}
		}
	}

	/** Times the spawning of enemies */
	private void updateSpawns() {
		if (spawnTimer > -1) {
			// Returns until spending reaches `spawnDelay` for the first spawn, then
			// `spawnInterval` for each later one. For example, with delay 30, the first enemy
			// appears after 30 energy is spent.
			if ((!spawnStarted || spawnTimer < levelData.spawnInterval) && (spawnStarted || spawnTimer < levelData.spawnDelay)) {
				return;
			}
			spawnStarted = true;
			byte attempt = 0;
			// Three random tiles are tried; the player's tile and tiles that are not walkable are
			// skipped.
			while (attempt < 3) {
				int tileX = MathUtil.nextRandom() % map.getMapWidth();
				int tileY = MathUtil.nextRandom() % map.getMapHeight();
				if (player.getTileX() == tileX && player.getTileY() == tileY || !map.isWalkableAt(tileX, tileY)) {
					attempt++;
					continue;
				}
				// A refused spawn stops spawning for the rest of the level.
				if (!mapState.spawn(0, tileX, tileY)) {
					spawnTimer = -1;
					return;
				}
				break;
			}
			spawnTimer = 0;
		}
	}

	/** Updates the HUD animations and the cash-in effect */
	private void updateHud(int step) {
		if (isTutorial()) {
			return;
		}
		// After 500 ms the gold animation ends. If chunks were being cashed, the bag is emptied
		// and `goldSettled` is cleared; otherwise it is set.
		if (goldAnimTimer > 0) {
			goldAnimTimer += step;
			if (goldAnimTimer >= 500) {
				goldAnimTimer = 0;
				if (goldChunksToCash > 0) {
					player.resetDigCount();
					goldSettled = false;
				} else {
					goldSettled = true;
				}
				goldChunksToCash = 0;
			}
		}
		if (goldChunksToCash > 0 && gold > displayedGold && goldAnimTimer > 0 && goldAnimTimer < 500) {
			cashTimer += step;
			int bagHeight = bagSprite.getBounds(0).height;
			// Spreads the chunks over 500 ms, flying one from the bag to the gold bar at each
			// interval. For example, 4 chunks fly one every 125 ms.
			while (cashTimer > 500 / goldChunksToCash) {
				cashTimer -= 500 / goldChunksToCash;
				player.decrementDigCount();
				Bounds target;
				int targetX = (target = goldBar.getBounds(2)).x;
				int targetY = target.y;
				effects.spawn(15, 180 + scrollX, Display2.getHeight() - bagHeight / 2 + scrollY, targetX, Integer.MIN_VALUE, targetY);
			}
		}
		energyPanel.advance(step);
		energyFill.advance(step);
		bagIdle.advance(step);
		bagShake.advance(step);
		bagCash.advance(step);
		// Medal markers play up or down, clamped to their sprite's duration.
		for (int n = 0; n < 3; n++) {
			if (medalAnimations[n] > 0) {
				medalAnimations[n] = Math.min(medalUp.getDuration(), medalAnimations[n] + step);
			} else if (medalAnimations[n] < 0) {
				medalAnimations[n] = Math.max(-medalDown.getDuration(), medalAnimations[n] - step);
			}
		}
		boolean goldMedalShown = medalAnimations[2] == medalUp.getDuration();
		// The pending medal dialog appears once the gold medal marker has fully played.
		if (medalDialogPending && goldMedalShown) {
			medalDialogPending = false;
			showDialog(0, 12);
		}
	}

	/** Handles key input and soft keys. A return value other than 0 changes the screen */
	private int handleInput(int step) {
		// A running checkpoint delay blocks all input.
		if (checkpointDelay >= 0) {
			return 0;
		}
		// An open text panel takes all keys and soft keys.
		if (textPanel.hasDialog()) {
			textPanel.onKeyEvent(softKeyCommand, keyHeld);
			clearInput();
			return 0;
		}
		if (state != 3 && state != 4) {
			// With the action bar open, keys pick and use tools instead of moving.
			if (actionBar.isSpinning()) {
				TokenTray bar = actionBar;
				int held = keyHeld;
				int command = softKeyCommand;
				int selectedAction;
				if (bar.isFull()) {
					if (command != -1) {
						held = 0;
						// Soft key 41 uses the selected tool; soft key 5 just closes the bar.
						if (command == 41) {
							bar.startSpin();
							bar.consume(bar.selected);
							selectedAction = bar.selected;
							useAction(selectedAction);
							clearInput();
							return 0;
						}
						if (command == 5) {
							bar.startSpin();
						}
					}
					if (!bar.isEmpty()) {
						// Left and right change the selection only when more than one tool type is
						// held; fire uses it.
						if (bar.countTypes() > 1) {
							if ((held & 2) != 0) {
								bar.selectNext();
							} else if ((held & 1) != 0) {
								bar.selectPrevious();
							}
						}
						if ((held & 0x10) != 0) {
							bar.startSpin();
							bar.consume(bar.selected);
							selectedAction = bar.selected;
						} else {
							selectedAction = -1;
						}
					} else {
						selectedAction = -1;
					}
				} else {
					selectedAction = -1;
				}
				useAction(selectedAction);
				clearInput();
				return 0;
			}
		} else {
			MissionScreen panel = shop;
			int held = keyHeld;
			int latched = keyLatched;
			int command = softKeyCommand;
			boolean handled;
			shopInput: {
				// The shop ignores keys while its message box or an item effect is up.
				if (panel.messageBox == null && panel.effectTimer <= 0) {
					if (command != -1) {
						held = 0;
						if (panel.state == 0) {
							// While browsing, commands 40, 45 and 0 buy the selected item and 5
							// closes the shop.
							if (command == 40 || command == 45 || command == 0) {
								panel.buyItem(panel.slots[panel.selected], (byte) 0);
								handled = true;
								break shopInput;
							}
							if (command == 5) {
								panel.nextState = 3;
								handled = true;
								break shopInput;
							}
						} else if (panel.state == 1) {
							if (command == 10) {
								panel.buyItem(panel.slots[panel.selected], (byte) 1);
							} else if (command == 11) {
								panel.nextState = 0;
							}
						} else if (panel.state == 2 && command == 14) {
							GameScreen owner;
							if ((owner = panel.gameScreen).revealTiles != null) {
								for (byte n = 0; n < owner.revealTiles.length; n++) {
									owner.map.uncoverArea(owner.revealTiles[n] % owner.map.getMapWidth(),
											owner.revealTiles[n] / owner.map.getMapWidth(), 1, 1);
								}
								owner.revealIndex = owner.revealTiles.length + 1;
								owner.shop.activeItem = -1;
								owner.revealDelay = 0;
								owner.revealTiles = null;
							}
							panel.nextState = 0;
						}
					}
					// Only one key acts per frame, with this priority: next, then previous, then
					// buy. Buying waits until the carousel has settled.
					if (panel.state == 0) {
						if ((held & 2) == 0 && (latched & 2) == 0) {
							if ((held & 1) == 0 && (latched & 1) == 0) {
								if (((held & 0x10) != 0 || (latched & 0x10) != 0) && panel.scrollOffset <= 0) {
									panel.buyItem(panel.slots[panel.selected], (byte) 0);
								}
							} else {
								panel.selectPrevious();
							}
						} else {
							panel.selectNext();
						}
						handled = true;
					} else if (panel.state == 1) {
						if ((held & 0x10) == 0 && (latched & 0x10) == 0) {
							handled = false;
						} else {
							panel.buyItem(panel.slots[panel.selected], (byte) 1);
							handled = true;
						}
					} else {
						handled = true;
					}
				} else {
					handled = true;
				}
			}
			// While placing, the direction keys move the cursor 40/128 px per ms; for example, a
			// 16 ms step moves it 5 px.
			if (shop.state == 1) {
				int halfHeight = Display2.getHeight() >> 1;
				if ((keyHeld & 2) != 0 || (keyLatched & 2) != 0) {
					cursorX += step * 40;
					keyLatched &= ~2;
				}
				if ((keyHeld & 1) != 0 || (keyLatched & 1) != 0) {
					cursorX -= step * 40;
					keyLatched &= ~1;
				}
				if ((keyHeld & 4) != 0 || (keyLatched & 4) != 0) {
					cursorY -= step * 40;
					keyLatched &= ~4;
				}
				if ((keyHeld & 8) != 0 || (keyLatched & 8) != 0) {
					cursorY += step * 40;
					keyLatched &= ~8;
				}
				cursorTileX = (cursorX >> 7) / 56;
				cursorTileY = (cursorY >> 7) / 56;
				// Keeps the 4×4 area inside the map, so the cursor tile stays between 0 and width
				// - 4.
				if (cursorTileX < 0) {
					cursorTileX = 0;
					cursorX = 0;
				} else if (cursorTileX + 4 >= map.getMapWidth()) {
					cursorTileX = map.getMapWidth() - 4;
					cursorX = cursorTileX * 56 << 7;
				}
				if (cursorTileY < 0) {
					cursorTileY = 0;
					cursorY = 0;
				} else if (cursorTileY + 4 >= map.getMapHeight()) {
					cursorTileY = map.getMapHeight() - 4;
					cursorY = cursorTileY * 56 << 7;
				}
				// The camera centres the middle of the 4×4 area (112 px in) and clamps to the map.
				scrollX = Math.max(0, (cursorX >> 7) + 112 - 180);
				if (scrollX > map.getPixelWidth() - 360) {
					scrollX = map.getPixelWidth() - 360;
				}
				scrollY = Math.max(0, (cursorY >> 7) + 112 - halfHeight);
				if (scrollY > map.getPixelHeight() - Display2.getHeight()) {
					scrollY = map.getPixelHeight() - Display2.getHeight();
				}
			}
			if (handled) {
				clearInput();
			}
		}
		if (softKeyCommand != -1) {
			int command = softKeyCommand;
			clearInput();
			// Soft key 9 and 15 return 1 and 2 to the caller; 13 returns 3 from endless results;
			// 43 and 2 go to results; 44 and 7 return to play.
			if (command == 9) {
				return 1;
			}
			if (command == 5) {
				if (state == 2) {
					centerOnPlayer();
					requestState(1);
				}
			} else {
				if (command == 15) {
					return 2;
				}
				if (command == 42) {
					if (!textPanel.hasDialog()) {
						actionBar.startSpin();
					}
				} else if (command == 39) {
					int exit;
					if ((exit = checkTutorialExit()) != -1) {
						return exit;
					}
				} else if (command == 13) {
					if (isTutorial() && state == 7) {
						dialog = null;
						return 3;
					}
				} else if (command != 43 && command != 2) {
					if (command != 44 && command != 7) {
						// Command 1 closes the treasure popup, unpauses, or leaves the intro,
						// depending on what is showing.
						if (command == 1) {
							if (treasurePopup.state == 2) {
								treasurePopup.state = 3;
							}
							if (paused) {
								resume();
								softKeysDirty = true;
							}
							if (state == 5) {
								requestState(6);
							}
						}
					} else {
						dialog = null;
						requestState(1);
					}
				} else {
					dialog = null;
					requestState(7);
				}
			}
		}
		switch (state) {
		case 1:
		case 10:
			if (paused) {
				// While paused, fire unpauses and other input is dropped.
				if ((keyHeld & 0x10) != 0 || (keyLatched & 0x10) != 0) {
					keyLatched &= ~0x10;
					resume();
					softKeysDirty = true;
					Progress.touchActive = true;
				}
				clearInput();
				return 0;
			}
			// At a checkpoint, only the keys in its mask get through; for example, mask 8 allows
			// only the key with bit 8.
			if (checkpointIndex != -1) {
				keyHeld &= checkpointKeyMasks[checkpointIndex];
				keyLatched &= checkpointKeyMasks[checkpointIndex];
			}
			// Bit 2 moves in direction 1, bit 1 in direction 3, bit 4 in direction 0 and bit 8 in
			// direction 2.
			if ((keyHeld & 2) != 0 || (keyLatched & 2) != 0) {
				keyLatched &= ~2;
				performAction(0, 1);
			}
			if ((keyHeld & 1) != 0 || (keyLatched & 1) != 0) {
				keyLatched &= ~1;
				performAction(0, 3);
			}
			if ((keyHeld & 4) != 0 || (keyLatched & 4) != 0) {
				keyLatched &= ~4;
				performAction(0, 0);
			}
			if ((keyHeld & 8) != 0 || (keyLatched & 8) != 0) {
				keyLatched &= ~8;
				performAction(0, 2);
			}
			if ((keyHeld & 0x10) == 0 && (keyLatched & 0x10) == 0) {
				break;
			}
			keyLatched &= ~0x10;
			// Fire closes the treasure popup first; otherwise, in player state 2 it sends a
			// direction of -1; otherwise it opens the shop on tile types 12, 13, 14, 26, 27 and
			// 28.
			if (treasurePopup.state == 2) {
				treasurePopup.state = 3;
			} else if (player.getState() == 2) {
				player.onDirectionInput(-1, null);
			} else {
				int tileType;
				if ((tileType = player.getTileType()) == 12 || tileType == 13 || tileType == 14 || tileType == 26
						|| tileType == 27 || tileType == 28) {
					requestState(3);
				}
			}
			keyHeld = 0;
			break;
		case 2: {
			if (paused) {
				if ((keyHeld & 0x10) != 0 || (keyLatched & 0x10) != 0) {
					keyLatched &= ~0x10;
					resume();
					softKeysDirty = true;
					Progress.touchActive = true;
				}
				clearInput();
				return 0;
			}
			// Converts the time in this state into scroll distance at 1 px per 5 ms, keeping the
			// remainder for the next frame.
			int distance = 0;
			while (stateTimer >= 5) {
				stateTimer -= 5;
				distance++;
			}
			if ((keyHeld & 2) == 0 && (keyLatched & 2) == 0) {
				scrollingRight = false;
			} else {
				keyLatched &= ~2;
				scrollingRight = true;
				scrollX = Math.min(map.getPixelWidth() - 360, scrollX + distance);
			}
			if ((keyHeld & 1) == 0 && (keyLatched & 1) == 0) {
				scrollingLeft = false;
			} else {
				keyLatched &= ~1;
				scrollingLeft = true;
				scrollX = Math.max(0, scrollX - distance);
			}
			if ((keyHeld & 4) == 0 && (keyLatched & 4) == 0) {
				scrollingUp = false;
			} else {
				keyLatched &= ~4;
				scrollingUp = true;
				scrollY = Math.max(0, scrollY - distance);
			}
			if ((keyHeld & 8) == 0 && (keyLatched & 8) == 0) {
				scrollingDown = false;
			} else {
				keyLatched &= ~8;
				scrollingDown = true;
				scrollY = Math.min(map.getPixelHeight() - Display2.getHeight(), scrollY + distance);
			}
			// With no direction held, leftover time is dropped, so a new press does not jump.
			if (!scrollingLeft && !scrollingRight && !scrollingUp && !scrollingDown) {
				stateTimer = 0;
			}
			break;
		}
		case 5:
			if ((keyHeld & 0x10) == 0 && (keyLatched & 0x10) == 0) {
				break;
			}
			keyLatched &= ~0x10;
			requestState(6);
			break;
		case 7: {
			// Fire on the results screen leaves: 4 from endless results, 2 otherwise.
			if ((keyHeld & 0x10) == 0 && (keyLatched & 0x10) == 0) {
				break;
			}
			keyLatched &= ~0x10;
			int exit;
			if ((exit = checkTutorialExit()) != -1) {
				return exit;
			}
			return 2;
		}
		case 12:
			if ((keyHeld & 0x10) == 0 && (keyLatched & 0x10) == 0) {
				break;
			}
			keyLatched &= ~0x10;
			dialog = null;
			requestState(1);
			break;
		case 14:
			if ((keyHeld & 0x10) == 0 && (keyLatched & 0x10) == 0) {
				break;
			}
			keyLatched &= ~0x10;
			dialog = null;
			requestState(7);
			break;
		default:
			if (paused) {
				if ((keyHeld & 0x10) != 0 || (keyLatched & 0x10) != 0) {
					keyLatched &= ~0x10;
					resume();
					softKeysDirty = true;
					Progress.touchActive = true;
				}
				clearInput();
				return 0;
			}
			break;
		}
		return 0;
	}

	/** Resumes the game */
	private void resume() {
		// A full redraw is requested only when the game was actually paused.
		if (paused) {
			Progress.redrawPending = true;
		}
		paused = false;
	}

	/** Carries out the action chosen on the action bar */
	private void useAction(int action) {
		if (action != -1) {
			// Tools 0 to 3 are blasts: the blast plan is set at the player's tile and performed at
			// once.
			if (action <= 3) {
				CodeMapper plan = blastPlan;
				int tileX = player.getTileX();
				int tileY = player.getTileY();
				plan.kind = action;
				plan.tileX = tileX;
				plan.tileY = tileY;
				performAction(18, 1);
				return;
			}
			// Tool 4 clears the marked tiles left of, under and right of the player when walkable,
			// not blocking and not liquid. If none was cleared, the token is given back.
			if (action == 4) {
				int tile;
				int column = (tile = player.getTileIndex()) % map.getMapWidth();
				int row = tile / map.getMapWidth();
				boolean hit = false;
				if (map.isWalkable(tile - 1) && !map.isBlockingAt(column - 1, row) && !map.isLiquidTile(tile - 1)
						&& tileMarks.getType(tile - 1) != 0) {
					hit = true;
					tileMarks.setBuilding(tile - 1, 0, 0);
					spawner.remove(tile - 1);
				}
				if (map.isWalkable(tile) && !map.isBlockingAt(column, row) && !map.isLiquidTile(tile) && tileMarks.getType(tile) != 0) {
					hit = true;
					tileMarks.setBuilding(tile, 0, 0);
					spawner.remove(tile);
				}
				if (map.isWalkable(tile + 1) && !map.isBlockingAt(column + 1, row) && !map.isLiquidTile(tile + 1)
						&& tileMarks.getType(tile + 1) != 0) {
					hit = true;
					tileMarks.setBuilding(tile + 1, 0, 0);
					spawner.remove(tile + 1);
				}
				if (!hit) {
					actionBar.addCount(4, 1);
					return;
				}
			} else if (action == 6) {
				// Tool 6 opens dialog 1, and confirming it ends the level through state 14.
				showDialog(1, 14);
			}
		}
	}

	/**
	 * Returns 4 for the caller when on the endless level's results screen, else -1.
	 */
	private int checkTutorialExit() {
		if (isTutorial() && state == 7) {
			dialog = null;
			return 4;
		}
		return -1;
	}

	/** Updates the medals shown for the gold held */
	private void updateMedals() {
		if (isTutorial()) {
			return;
		}
		// If gold fell below the last medal earned, that medal is taken back with a down
		// animation, one per call.
		if (nextMedal > 0 && medalThresholds[nextMedal - 1] > gold) {
			nextMedal--;
			medalAnimations[nextMedal] = -1;
			return;
		}
		if (nextMedal >= medalThresholds.length) {
			return;
		}
		// Reaching the next medal plays its up animation, and also skips any later threshold
		// `displayedGold` already covers.
		if (medalThresholds[nextMedal] <= gold) {
			medalAnimations[nextMedal] = 1;
			nextMedal++;
			while (nextMedal < medalThresholds.length && medalThresholds[nextMedal] <= displayedGold) {
				nextMedal++;
			}
		}
	}

	/** Uses up energy and handles the low-energy warnings and lives */
	private void consumeEnergy(int amount) {
		if (isTutorial()) {
			return;
		}
		if (amount > 0) {
			effects.spawn(13, player.getPixelX(), player.getPixelY() - player.getSpriteHeight() * 3 / 4, -amount);
		}
		// Energy spent also advances the spawn countdown.
		if (spawnTimer > -1) {
			spawnTimer += amount;
		}
		energy -= amount;
		if (shieldTimer > 0) {
			shieldTimer -= amount;
		}
		// Percent of the maximum pool, which is the level's lives plus one, times 40. For example,
		// 2 lives with 45 total left gives 45*100/120 = 37.
		int total = lives * 40 + energy;
		int percent;
		// Below 15%, the energy panel switches to its warning sequence once its current one has
		// finished.
		if ((percent = total * 100 / (levelData.lives * 40 + 40)) < 15 && energyPanel.isFinished()) {
			energyPanel.setSequence(0, -1, true);
		}
		byte n = 0;
		// Gives at most one warning per call: the first table entry the percent is at or below
		// that has not been used; the first time, a longer tip goes to the text panel.
		while (n < GameTables.ENERGY_WARNING_PERCENTS.length) {
			if (percent > GameTables.ENERGY_WARNING_PERCENTS[n] || energyWarningsLeft <= n) {
				n++;
				continue;
			}
			if (!Progress.energyTipShown && n == 0) {
				textPanel.addMessage(Display2.getText(65), 0);
				Progress.energyTipShown = true;
			} else {
				useMessageBox = true;
				queueMessage(Display2.format(Progress.hintTexts[1],
						new String[] { new StringBuffer().append("").append(percent).toString() }));
			}
			energyWarningsLeft--;
			break;
		}
		// Price changes from events wear off as energy is spent, not with time.
		if (priceModifierTimer > 0) {
			priceModifierTimer -= amount;
			if (priceModifierTimer <= 0) {
				shop.pricePercent = 0;
			}
		}
		// Refills from lives 40 at a time; for example, 1 life with energy -15 becomes 0 lives
		// with 25. Results are requested when no life is left and no popup is up, and `lives` may
		// then go negative.
		while (energy <= 0) {
			energy += 40;
			if (lives == 0 && treasurePopup.state == 0) {
				requestState(7);
			}
			lives--;
		}
	}

	/** Carries out a player action (move or blast) */
	private void performAction(int action, int direction) {
		// No action while the treasure popup is up or the game is paused.
		if (treasurePopup.state != 0) {
			return;
		}
		if (paused) {
			return;
		}
		boolean consume = true;
		// Default cost is the action's own entry, replaced below for moves.
		int cost = tileCosts[action];
		switch (action) {
		case 0: {
			// Direction 0 is up, 1 right, 2 down, 3 left, as the touch zones in `pointerEvent`
			// show.
			int result = player.onDirectionInput(direction, mapState);
			map.uncoverAt(player.getMapIndex());
			// A result of -3 sets the counter to 5, so the increment below forces a cost of 1.
			if (result == -3) {
				result = 0;
				moveCounter = 5;
			}
			// Results 13 to 16 start cracking a tile: the cost is stored on the player and charged
			// later through `consumeCrackValue`.
			if (result != 16 && result != 13 && result != 14 && result != 15) {
				// A negative result is a failed move; -2 shakes the bag, and no energy is spent.
				if (result < 0) {
					if (result == -2) {
						bagShake.setSequence(0, 1, true);
					}
					if (player.getState() == 0 || player.getState() == 3) {
						keyHeld = 0;
					}
					consume = false;
					break;
				}
				cost = tileCosts[result];
				moveCounter++;
				// Every fifth move costs 1
				if (moveCounter >= 5) {
					moveCounter = 0;
					cost = 1;
				}
				break;
			}
			player.setCrackValue(tileCosts[result]);
			consume = false;
			break;
		}
		// A blast shakes the screen. Hazard 12 on the player's tile is deadly; the explosion uses
		// the planned kind's direction and power, then the plan is cleared.
		case 18:
			shake(1000);
			if (eventLog.getHazard(player.getTileIndex()) == 12) {
				killPlayer(68);
			}
			map.explodeDynamite(player.getTileX(), player.getTileY(), CodeMapper.convertCode(blastPlan.kind),
					GameTables.BLAST_POWER[blastPlan.kind], effects, mapState);
			blastPlan.kind = -1;
			centerOnPlayer();
			break;
		default:
			break;
		}
		if (consume) {
			afterMove(cost);
		}
	}

	/** Common handling after an action */
	private void afterMove(int cost) {
		// After a move or blast: enemies, energy, checkpoint, spawns, hazards, in that order.
		mapState.updateEntities(player);
		consumeEnergy(cost);
		if (player.getState() != 1) {
			checkCheckpoint(player.getTileIndex());
		}
		int playerX = player.getTileX();
		int playerY = player.getTileY();
		spawner.spawnAround(map, 0, playerX, playerY, shieldTimer > 0);
		int columns = map.getMapWidth();
		boolean nearby = false;
		// Checks all 20 spawner slots; a slot is dropped once its tile is no longer walkable,
		// lacks open floor above or below, or has no mark.
		for (int n = 0; n < 20; n++) {
			if (spawner.tiles[n] != -1) {
				int x = spawner.tiles[n] % columns;
				int y = spawner.tiles[n] / columns;
				if (!map.isWalkableAt(x, y) || !map.isOpenFloorAt(x, y - 1) || !map.isOpenFloorAt(x, y + 1)
						|| BuildingManager.getInstance().getType(spawner.tiles[n]) == 0) {
					spawner.tiles[n] = -1;
				}
				// Ages count up to 20, with 11 jumping straight to 19.
				if (spawner.ages[n] < 20) {
					spawner.ages[n]++;
					if (spawner.ages[n] == 11) {
						int[] ages = spawner.ages;
						MathUtil.nextRandom();
						ages[n] = 19;
					}
				}
				// A slot of age 30 within two tiles of the player shakes the screen.
				if (spawner.ages[n] == 30 && Math.abs(x - playerX) < 3 && Math.abs(y - playerY) < 3) {
					nearby = true;
				}
			}
		}
		if (nearby) {
			shake(1000);
		}
		eventLog.refresh(map);
		if (player.getState() == 0) {
			checkHazards();
		}
	}

	/**
	 * Tiles the HUD strip across the 360 px width.
	 */
	private void drawHudBackground(Graphics graphics) {
		MathUtil.drawTiled(graphics, hudBackground, 0, 0, 360);
	}

	/** Draws the gold bar and the medals */
	private void drawGoldBar(Graphics graphics, int gain) {
		drawHudBackground(graphics);
		// Drawn only when a gold medal amount exists, which rules out the endless level.
		if (medalThresholds[2] > 0) {
			int shown = displayedGold;
			// Moves the shown figure toward `gold` over 500 ms; for example, 1000 toward 3000 at
			// 250 ms shows 2000.
			if (displayedGold != gold) {
				if (goldAnimTimer == 0) {
					shown = displayedGold = gold;
				} else {
					shown = Math.min(gold, shown + (gold - displayedGold) * goldAnimTimer / 500);
				}
			}
			goldBar.draw(graphics, 0, 0);
			drawValue(graphics, digits, shown, goldBar.getRect(1, 2), goldBar.getRect(1, 3), 20);
			int barX = goldBar.getRect(0, 2);
			int barY = goldBar.getRect(0, 3);
			int barWidth = goldBar.getRect(0, 4);
			// The fill is clipped to the share of the gold medal amount; reaching it fills the
			// whole bar.
			graphics.setClip(barX, barY, barWidth * shown / medalThresholds[2], Display2.getHeight());
			goldBarFill.draw(graphics, barX, barY);
			graphics.setClip(0, 0, 360, Display2.getHeight());
			// A shop price preview draws its own sprite over the last part of the fill, showing
			// what a purchase would use.
			if (gain > 0) {
				int clipX = barX;
				int clipWidth = barWidth * shown / medalThresholds[2];
				if (shown - gain > 0) {
					int gainWidth = barWidth * gain / medalThresholds[2];
					clipX += clipWidth - gainWidth;
					clipWidth = gainWidth;
				}
				graphics.setClip(clipX, barY, clipWidth, Display2.getHeight());
				goldBarGain.draw(graphics, barX, barY);
				graphics.setClip(0, 0, 360, Display2.getHeight());
			}
			// Each medal marker sits where its amount falls along the bar.
			int medalY = barY + (goldBar.getRect(0, 5) >> 1);
			for (int n = 0; n < 3; n++) {
				if (medalAnimations[n] >= 0) {
					medalUp.drawAtTime(graphics, barX + barWidth * medalThresholds[n] / medalThresholds[2], medalY, medalAnimations[n]);
				} else {
					medalDown.drawAtTime(graphics, barX + barWidth * medalThresholds[n] / medalThresholds[2], medalY, -medalAnimations[n]);
				}
			}
		}
	}

	/**
	 * Counts the digits of `value`, for example 3 for 450, and draws them with no symbol. It
	 * returns `drawNumber`'s result.
	 */
	private static int drawValue(Graphics graphics, Animation font, int value, int x, int y, int anchor) {
		int magnitude = 1;
		int digitCount = 1;
		while (magnitude * 10 <= value) {
			magnitude *= 10;
			digitCount++;
		}
		return drawNumber(graphics, font, value, digitCount, ' ', false, x, y, anchor);
	}

	/** Draws a number with the digit sprites. Returns the x after it, or its left edge when anchored right */
	public static int drawNumber(Graphics graphics, Animation font, int value, int digitCount, char symbol, boolean signed,
			int x, int y, int anchor) {
		int width = 0;
		int separatorFrame = -1;
		// Large digits and the normal and grey digit fonts have a thousands separator frame, moved
		// up one when the locale separator starts with a comma.
		if (font == largeDigits) {
			separatorFrame = 16;
		}
		if (font == digits || font == greyDigits) {
			separatorFrame = 12;
		}
		if (separatorFrame != -1 && Progress.thousandsSeparator.startsWith(",")) {
			separatorFrame++;
		}
		String text;
		int length;
		// Measures the text of `|value|`, taking each character minus '0' as a frame index, so
		// width is known before anchoring.
		int index = length = (text = new String(new StringBuffer().append("").append(Math.abs(value)).toString())).length();
		while (--index >= 0) {
			font.setFrame(text.charAt(index) - 48);
			width += font.getRect(0, 4);
		}
		// One separator per full group of three after the first digit; for example, 7 digits add 2
		// separators.
		if (separatorFrame != -1 && length > 3) {
			font.setFrame(separatorFrame);
			width += (length - 1) / 3 * font.getRect(0, 4);
		}
		if (symbol == '$') {
			font.setFrame(10);
			width += font.getRect(0, 4);
		} else if (symbol == 'T') {
			font.setFrame(13);
			width += font.getRect(0, 4);
		} else if (symbol == 'S') {
			font.setFrame(14);
			width += font.getRect(0, 4);
		} else if (symbol == 'D') {
			font.setFrame(15);
			width += font.getRect(0, 4);
		}
		if (signed) {
			if (value >= 0) {
				font.setFrame(11);
			} else {
				font.setFrame(12);
			}
			width += font.getRect(0, 4);
		}
		int leftEdge = -1;
		// Anchor bit 1 centres and bit 8 right-aligns, returning the left edge; bit 0x10 moves
		// down a full font height and bit 2 half of one.
		if ((anchor & 1) != 0) {
			x -= width >> 1;
		} else if ((anchor & 8) != 0) {
			leftEdge = x -= width;
		}
		if ((anchor & 0x10) != 0) {
			y += font.getHeight();
		} else if ((anchor & 2) != 0) {
			y += font.getHeight() >> 1;
		}
		if (signed) {
			if (value >= 0) {
				font.setFrame(11);
			} else {
				font.setFrame(12);
			}
			font.draw(graphics, x, y);
			x += font.getRect(0, 4);
		}
		int remaining = Math.abs(value);
		int divisor = 1;
		// A negative `digitCount` sizes the divisor from the value itself; otherwise it gives a
		// fixed digit count.
		if (digitCount >= 0) {
			while (--digitCount > 0) {
				divisor *= 10;
			}
		} else {
			for (; divisor * 10 <= remaining; divisor *= 10) {
			}
		}
		// The money symbol goes before the digits when the money format starts with '$', else
		// after them.
		if (symbol == '$' && Progress.moneyFormat.startsWith("$")) {
			font.setFrame(10);
			font.draw(graphics, x, y);
			x += font.getRect(0, 4);
			symbol = ' ';
		}
		while (divisor != 0) {
			int digit = remaining / divisor;
			font.setFrame(digit);
			int digitWidth = font.getRect(0, 4);
			font.draw(graphics, x, y);
			x += digitWidth;
			remaining -= digit * divisor;
			// A separator follows a digit when the digits left, counting it, are 4, 7, 10 and so
			// on. For example, 1234567 draws 1, separator, 234, separator, 567.
			if (separatorFrame != -1 && length > 3 && length % 3 == 1) {
				font.setFrame(separatorFrame);
				font.draw(graphics, x, y);
				x += font.getRect(0, 4);
			}
			divisor /= 10;
			length--;
		}
		if (symbol != ' ') {
			if (symbol == '$') {
				font.setFrame(10);
			} else if (symbol == 'T') {
				font.setFrame(13);
			} else if (symbol == 'S') {
				font.setFrame(14);
			} else if (symbol == 'D') {
				font.setFrame(15);
			}
			font.draw(graphics, x, y);
			x += font.getRect(0, 4);
		}
		if (leftEdge == -1) {
			return x;
		}
		return leftEdge;
	}

	/** Draws the targets not yet collected that can be seen */
	private void drawTargets(Graphics graphics, int viewX, int viewY) {
		// A target is drawn only while uncollected, uncovered and on a walkable tile.
		for (byte n = 0; n < targets.length; n++) {
			if (targets[n][2] == 0 && map.isRevealed(targets[n][1] * map.getMapWidth() + targets[n][0])
					&& map.isWalkableAt(targets[n][0], targets[n][1])) {
				targetSprite.draw(graphics, targets[n][0] * 56 + 28 - viewX, targets[n][1] * 56 + 56 - viewY);
			}
		}
	}

	/** Scrolls toward the target position */
	private void updateScroll(int step) {
		// Moves 1 px per ms toward each target axis and clears that axis at -1 once reached.
		if (targetScrollX != -1) {
			if (targetScrollX > scrollX) {
				scrollX = Math.min(targetScrollX, scrollX + step);
			} else if (targetScrollX < scrollX) {
				scrollX = Math.max(targetScrollX, scrollX - step);
			}
			if (scrollX == targetScrollX) {
				targetScrollX = -1;
			}
		}
		if (targetScrollY != -1) {
			if (targetScrollY > scrollY) {
				scrollY = Math.min(targetScrollY, scrollY + step);
			} else if (targetScrollY < scrollY) {
				scrollY = Math.max(targetScrollY, scrollY - step);
			}
			if (scrollY == targetScrollY) {
				targetScrollY = -1;
			}
		}
	}

	private void setScrollTarget(int x, int y) {
		targetScrollX = x;
		targetScrollY = y;
	}

	/**
	 * Aims to put the point mid-screen, clamped at 0 only; for example, x 500 aims at 320. `paint`
	 * clamps the far edges.
	 */
	private void centerOn(int x, int y) {
		setScrollTarget(Math.max(0, x - 180), Math.max(0, y - Display2.getHeight() / 2));
	}

	private void centerOnPlayer() {
		centerOn(player.getPixelX(), player.getPixelY());
	}

	/** Draws the level screen */
	public final void paint(Graphics graphics) {
		int screenHeight = Display2.getHeight();
		int shakeX = 0;
		int shakeY = 0;
		// While shaking, each frame gets a small random offset from `MathUtil.nextRandom`.
		if (shakeTimer > 0) {
			shakeX = MathUtil.nextRandom() % 4 - 2;
			shakeY = MathUtil.nextRandom() % 4 - 2;
		}
		// The black frame covers the switch into results.
		if (state == -1) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 360, screenHeight);
			return;
		}
		if (state != 3 && state != 4) {
			if (state == 13) {
				drawPlacementGrid(graphics);
			} else if (state == 7) {
				drawResults(graphics);
			} else {
				int viewX;
				// The view is clamped to the map's far edges after the shake is added.
				if ((viewX = scrollX + shakeX) >= map.getPixelWidth() - 360) {
					viewX = map.getPixelWidth() - 360;
				}
				int viewY;
				if ((viewY = scrollY + shakeY) >= map.getPixelHeight() - screenHeight) {
					viewY = map.getPixelHeight() - screenHeight;
				}
				map.setScroll(viewX, viewY);
				map.draw(graphics, 0, 0);
				drawActionPreview(graphics, viewX, viewY);
				// A planned blast shows its tool icon at the tile; kind 5 has no icon.
				if (blastPlan.kind != -1) {
					int viewLeft = map.getScrollX();
					int viewTop = map.getScrollY();
					if (blastPlan.kind != 5) {
						TokenTray.icons[blastPlan.kind].draw(graphics, blastPlan.tileX * 56 - viewLeft + 28,
								(blastPlan.tileY + 1) * 56 - viewTop);
					}
				}
				if (!isTutorial()) {
					eventLog.paint(graphics, viewX, viewY, map, map.getFogLayer());
				}
				player.paint(graphics, viewX, viewY);
				if (!isTutorial()) {
					spawner.paint(graphics, map);
					drawTargets(graphics, viewX, viewY);
					mapState.draw(graphics, viewX, viewY);
				}
				drawDepthMarkers(graphics, viewY);
				// Shows the next checkpoint's marker only after the delay has run out.
				if (checkpointIndex != -1 && checkpointIndex < checkpointTiles.length - 1 && checkpointDelay == -1) {
					int tile;
					int tileX = (tile = checkpointTiles[checkpointIndex + 1]) % map.getMapWidth() * 56;
					int tileY = tile / map.getMapWidth() * 56;
					checkpointSprite.draw(graphics, tileX + 56 - viewX, tileY + 56 - viewY);
				}
				if (isTutorial()) {
					int height = Display2.getHeight();
					drawHudBackground(graphics);
					scorePanel.draw(graphics, 0, 0);
					Bounds scoreBounds = scorePanel.getBounds(0);
					drawValue(graphics, digits, tutorialScore, scoreBounds.x, scoreBounds.y + digits.getHeight(), 0);
					timePanel.draw(graphics, 360, 0);
					int timeX = 360 + timePanel.getRect(0, 2);
					int timeY = timePanel.getRect(0, 3) + digits.getHeight();
					// Right-aligned time, read right to left: seconds, a leading 0 under 10 s,
					// frame 11, then minutes. For example, 65000 ms draws 1, frame 11, 0, 5.
					if (timeLeft / 1000 % 60 < 10) {
						int secondsX = drawValue(graphics, digits, timeLeft / 1000 % 60, timeX, timeY, 8);
						int colonX = drawValue(graphics, digits, 0, secondsX, timeY, 8) - digits.getRect(0, 4);
						digits.setFrame(11);
						digits.draw(graphics, colonX, timeY);
						drawValue(graphics, digits, timeLeft / 1000 / 60, colonX, timeY, 8);
					} else {
						int colonX = drawValue(graphics, digits, timeLeft / 1000 % 60, timeX, timeY, 8) - digits.getRect(0, 4);
						digits.setFrame(11);
						digits.draw(graphics, colonX, timeY);
						drawValue(graphics, digits, timeLeft / 1000 / 60, colonX, timeY, 8);
					}
					// The level-up banner blinks, 400 ms on and 400 ms off, for 3 s.
					if (levelUpTimer >= 0 && levelUpTimer % 800 < 400) {
						levelUpBanner.draw(graphics, 180, height);
						Bounds bannerBounds = levelUpBanner.getBounds(0);
						drawValue(graphics, levelUpDigits, tutorialLevel + 1, 180 + bannerBounds.x,
								height + bannerBounds.y + bannerBounds.height / 2 + levelUpDigits.getHeight() / 2, 4);
					}
					if (state != 2) {
						mapButton.draw(graphics, 360 - mapButton.getWidth(),
								timePanel.getHeight() + digits.getHeight() + mapButton.getHeight() * 3 / 4);
					}
				} else if (state != 2) {
					int height = Display2.getHeight();
					drawGoldBar(graphics, 0);
					energyPanel.draw(graphics, 360, 0);
					mapButton.draw(graphics, 360 - mapButton.getWidth(),
							energyPanel.getHeight() + digits.getHeight() + mapButton.getHeight() * 3 / 4);
					int total = lives * 40 + energy;
					Bounds fillBounds;
					int fillHeight;
					// The energy fill grows from the bottom in proportion to the pool; for
					// example, a 100 px fill with 60 of 120 shows 50 px.
					int filled = (fillHeight = (fillBounds = energyPanel.getBounds(1)).height) * total / ((levelData.lives + 1) * 40);
					graphics.setClip(0, fillBounds.y + (fillHeight - filled), 360, filled);
					energyFill.draw(graphics, 360 + fillBounds.x, fillBounds.y);
					graphics.setClip(0, 0, 360, height);
					drawValue(graphics, digits, total, 360 + energyPanel.getRect(0, 2), energyPanel.getRect(0, 3), 17);
					Bounds bagBounds;
					int bagHeight;
					// The bag fill height follows the chunks held against the current bag
					// capacity.
					int bagLevel = (bagHeight = (bagBounds = bagSprite.getBounds(0)).height) * player.getDigCount()
							/ GameTables.BAG_CAPACITY[bagUpgrades];
					// The cash-in sprite plays during a payout; otherwise the open bag shows when
					// the player can dig, else the idle or shake sprite.
					if (goldAnimTimer > 0 && goldAnimTimer < 500 && !bagCash.isFinished()) {
						bagCash.draw(graphics, 180, height);
					} else if (player.canDig()) {
						bagSprite.draw(graphics, 180, height);
						bagFill.draw(graphics, 180, height + bagBounds.y + bagHeight - bagLevel);
						bagOverlay.draw(graphics, 180, height);
					} else if (bagShake.isFinished()) {
						bagIdle.draw(graphics, 180, height);
					} else {
						bagShake.draw(graphics, 180, height);
					}
				}
				effects.paint(graphics, viewX, viewY);
				drawScrollArrows(graphics);
				boolean panelIdle = !textPanel.hasDialog();
				// The action bar is hidden in map view, intro and results, and under dialogs.
				if (state != 2 && state != 5 && state != 7 && dialog == null && panelIdle) {
					actionBar.paint(graphics);
				}
				if (state == 10) {
					int height = Display2.getHeight();
					if (!eventGoodSprite.isFinished()) {
						if (randomEventGood) {
							eventGoodSprite.draw(graphics, 180, height >> 1);
						} else {
							eventBadSprite.draw(graphics, 180, height >> 1);
						}
					} else {
						// The event banner sits at 80% of screen height, and its text scrolls in
						// from the right at 80 px per second.
						int bannerY = (height << 3) / 10;
						if (stateTimer >= 0) {
							MathUtil.drawTiled(graphics, eventBanner, 0, bannerY, 360);
							int textX = 360 - stateTimer * 80 / 1000;
							bannerFont.drawString(graphics, eventText, textX,
									bannerY + (bannerFont.getHeight() - eventBanner.getHeight() >> 1), 36);
							// When the text's right edge passes x 0, `stateTimer` is set negative,
							// which switches to the end banner.
							if (textX + bannerFont.stringWidth(eventText) < 0) {
								stateTimer = Integer.MIN_VALUE;
							}
						} else {
							MathUtil.drawTiled(graphics, eventBannerEnd, 0, bannerY, 360);
						}
					}
				}
				if (hintState == 1) {
					hintSpriteA.draw(graphics, 180, screenHeight >> 1);
				} else if (hintState == 2) {
					hintSpriteB.draw(graphics, 180, screenHeight >> 1);
				}
			}
		} else {
			// Placing an item shows the map grid behind the panel.
			if (shop.state == 1 || shop.state == 2) {
				drawPlacementGrid(graphics);
			}
			MissionScreen panel = shop;
			if (!panel.loading) {
				int height;
				int centerY = (height = Display2.getHeight()) >> 1;
				if (panel.state == 0) {
					for (int y = 0; y < Display2.getHeight(); y += panel.highlightSprite.getHeight()) {
						for (int x = 0; x < 360; x += panel.highlightSprite.getWidth()) {
							panel.highlightSprite.draw(graphics, x, y);
						}
					}
					if (panel.mode == 1) {
						panel.cursorSprite.draw(graphics, 180, centerY);
					}
					// Shop mode 0 previews the selected item's price on the gold bar; sold-out
					// items preview 0.
					if (panel.mode == 0) {
						int price = panel.items[panel.slots[panel.selected]][0];
						if (panel.items[panel.slots[panel.selected]][1] <= 0) {
							price = 0;
						}
						panel.gameScreen.drawGoldBar(graphics, price);
					}
					// Items sit 1.5 item-widths apart; a slide offset of ±200 shifts the centre
					// item by one full spacing.
					int spacing = panel.arrowSprites[3].getWidth() + (panel.arrowSprites[3].getWidth() >> 1);
					int itemX = 180;
					int itemY = centerY - panel.arrowSprites[3].getOffsetY();
					if (panel.scrollOffset != 0) {
						itemX = 180 + panel.scrollOffset * spacing / 200;
					}
					for (int x = panel.arrowSprites[6].getWidth(); x < 360 - panel.arrowSprites[8].getWidth(); x += panel.arrowSprites[7].getWidth()) {
						panel.arrowSprites[7].draw(graphics, x, itemY - (height >> 2) + panel.arrowSprites[7].getHeight());
					}
					panel.arrowSprites[6].draw(graphics, 0, itemY - (height >> 2) + panel.arrowSprites[7].getHeight());
					panel.arrowSprites[8].draw(graphics, 360, itemY - (height >> 2) + panel.arrowSprites[7].getHeight());
					titleFont.drawString(graphics, panel.title, 180, itemY - (height >> 2), 17);
					panel.arrowSprites[5].draw(graphics, 180, itemY);
					panel.arrowSprites[4].draw(graphics, 180, itemY);
					// The selection sprite frame follows `tick`, so the use animation plays once
					// after `itemUsed`.
					panel.arrowSprites[3].setFrame(panel.tick / (panel.arrowSprites[3].getDuration() / panel.arrowSprites[3].getFrameCount()));
					panel.arrowSprites[3].draw(graphics, itemX, itemY);
					if (panel.slots[0] != -1) {
						if (panel.scrollOffset == 0) {
							panel.itemRowY = itemY;
							if (panel.items[panel.slots[panel.selected]][2] != 5) {
								int stock;
								// A stock of -1 is drawn as 0.
								if ((stock = panel.items[panel.slots[panel.selected]][1]) == -1) {
									stock = 0;
								}
								textFont.drawString(graphics, new StringBuffer().append("").append(stock).toString(),
										180 + panel.arrowSprites[4].getRect(0, 2) + (panel.arrowSprites[4].getRect(0, 4) >> 1),
										itemY + panel.arrowSprites[4].getRect(0, 3), 17);
								int priceY = itemY + (panel.arrowSprites[5].getHeight() >> 1);
								if (panel.mode == 0) {
									// Affordable prices use normal digits; unaffordable ones still
									// in stock use grey digits.
									if (panel.canBuy(panel.slots[panel.selected])) {
										drawNumber(graphics, digits, panel.items[panel.slots[panel.selected]][0], -1, '$', false, 180, priceY, 33);
									} else if (panel.items[panel.slots[panel.selected]][1] > 0) {
										drawNumber(graphics, greyDigits, panel.items[panel.slots[panel.selected]][0], -1, '$', false, 180, priceY, 33);
									}
									if (panel.items[panel.slots[panel.selected]][2] == 0) {
										textFont.drawString(graphics, panel.countText, 180, priceY, 17);
									}
								}
							}
							panel.menu.paint(graphics, 12, itemY + (panel.arrowSprites[5].getHeight() >> 1) + smallFont.getHeight());
						}
						if (panel.arrowSprites[3].getFrame() == 0) {
							panel.drawItem(graphics, panel.slots[panel.selected], itemX, itemY);
						}
						// Neighbour items are drawn outward on both sides until the screen edge;
						// the right side stops at slot 15 or an empty slot.
						int offset = 1;
						for (int dx = spacing; dx < 360; dx += spacing) {
							int left;
							if ((left = panel.selected - offset) >= 0) {
								panel.arrowSprites[2].draw(graphics, itemX - dx, itemY);
								panel.drawItem(graphics, panel.slots[left], itemX - dx, itemY);
								panel.arrowSprites[0].draw(graphics, 180, itemY);
							}
							int right;
							if ((right = panel.selected + offset) < 15 && panel.slots[right] != -1) {
								panel.arrowSprites[2].draw(graphics, itemX + dx, itemY);
								panel.drawItem(graphics, panel.slots[right], itemX + dx, itemY);
								panel.arrowSprites[1].draw(graphics, 180, itemY);
							}
							offset++;
						}
						if (panel.messageBox != null) {
							panel.messageBox.paint(graphics);
						}
					}
				} else if (panel.state == 1) {
					titleFont.drawString(graphics, panel.statusText, 180, 16, 17);
				}
			}
		}
		// The text panel dims by its slide amount; other overlays dim at a fixed half alpha.
		if (textPanel.hasDialog()) {
			ScreenDimmer.alpha = textPanel.getSlideAmount();
			ScreenDimmer.draw(graphics);
		} else if (dialog == null && !paused && state != 5) {
			if (treasurePopup.state == 2) {
				ScreenDimmer.alpha = 128;
				ScreenDimmer.draw(graphics);
			}
		} else {
			ScreenDimmer.alpha = 128;
			ScreenDimmer.draw(graphics);
		}
		if (state == 5) {
			drawLevelIntro(graphics);
		}
		if (dialog != null) {
			dialog.paint(graphics, 360 - dialog.getWidth() >> 1, screenHeight - dialog.getHeight() >> 1);
		}
		if (treasurePopup.state == 2) {
			treasurePopup.paint(graphics);
		}
		if (paused) {
			drawResults(graphics);
		}
		textPanel.draw(graphics);
		// The message box hangs just below the gold bar, offset by its slide position.
		if (messageBox != null && state != 2) {
			Bounds barBounds;
			int top = (barBounds = goldBar.getBounds(1)).y + barBounds.height;
			messageBox.paint(graphics, 8, top + (messageOffset >> 7));
		}
		// The death fade is drawn last, over everything.
		if (state == 9 || state == 8) {
			ScreenDimmer.alpha = fadeTimer * 255 / 500;
			ScreenDimmer.draw(graphics);
		}
	}

	/** Draws the reach of the selected action */
	private void drawActionPreview(Graphics graphics, int viewX, int viewY) {
		// Shows where the selected tool would act, and also recentres the camera on that area.
		if (actionBar.isFull()) {
			if (actionBar.selected != -1) {
				int x = player.getTileX() * 56 - viewX;
				int y = player.getTileY() * 56 - viewY;
				if (actionBar.selected <= 3) {
					int direction = CodeMapper.convertCode(actionBar.selected);
					int power = GameTables.BLAST_POWER[actionBar.selected];
					int leftCount = 0;
					int tile = player.getTileIndex();
					// A downward blast centres `power/2+1` tiles below; an upward one `power/2-1`
					// tiles above.
					if (direction == 2) {
						centerOn(x + viewX, y + (power / 2 + 1) * 56 + viewY);
					} else if (direction == 0) {
						centerOn(x + viewX, y - (power / 2 - 1) * 56 + viewY);
					} else if (direction == 3) {
						leftCount = map.getBlastSpread(player.getTileX(), player.getTileY(), power);
						int offset = 0;
						if (leftCount == power) {
							offset = -(leftCount / 2 - 1) * 56;
							if (direction == 3) {
								x -= 56;
								tile--;
							}
						}
						if (leftCount == 0) {
							direction = 1;
							power++;
							offset = power / 2 * 56;
						}
						centerOn(x + offset + viewX, y + viewY);
					}
					// Vertical blasts start one tile away from the player.
					if (direction == 2) {
						y += 56;
						tile += map.getMapWidth();
					} else if (direction == 0) {
						y -= 56;
						tile -= map.getMapWidth();
					}
					// Walks `power` tiles, skipping the player's own tile. A blocked tile ends an
					// up or down preview; a blocked left side hands the remaining count to the
					// right side.
					for (int n = power - 1; n >= 0; n--) {
						if (!map.isTraversable(tile)) {
							if (direction != 3) {
								return;
							}
							while (leftCount > 0) {
								leftCount--;
								n--;
							}
							direction = 1;
							x = (player.getTileX() + 1) * 56 - viewX;
							tile = player.getTileIndex() + 1;
						} else {
							if (tile != player.getTileIndex()) {
								blastMarker.draw(graphics, x, y);
							}
							if (direction == 2) {
								y += 56;
								tile += map.getMapWidth();
							} else if (direction == 0) {
								y -= 56;
								tile -= map.getMapWidth();
							} else if (direction == 3) {
								x -= 56;
								tile--;
								leftCount--;
								if (leftCount < 0) {
									direction = 1;
									x = (player.getTileX() + 1) * 56 - viewX;
									tile = player.getTileIndex() + 1;
								}
							} else if (direction == 1) {
								x += 56;
								tile++;
							}
							// Stops at the end of the map's tile array.
							if (tile >= map.getTileCount()) {
								return;
							}
						}
					}
				} else {
					// Tool 4 marks the same three tiles `useAction` would clear.
					int tile;
					int column = (tile = player.getTileIndex()) % map.getMapWidth();
					int row = tile / map.getMapWidth();
					for (int dx = -1; dx <= 1; dx++) {
						if (map.isWalkable(tile + dx) && !map.isBlockingAt(column + dx, row) && !map.isLiquidTile(tile + dx)
								&& tileMarks.getType(tile + dx) != 0) {
							bigBlastMarker.draw(graphics, x + dx * 56, y);
						}
					}
				}
			}
		}
	}

	/** Draws arrows for the directions that can be scrolled */
	private void drawScrollArrows(Graphics graphics) {
		// Arrows only show in map view and the shop, and only for directions that can still
		// scroll.
		if (state == 2 || state == 3 || state == 4) {
			if (scrollX != 0) {
				if (scrollingLeft) {
					arrowLeftActive.draw(graphics, 0, Display2.getHeight() >> 1);
				} else {
					arrowLeft.draw(graphics, 0, Display2.getHeight() >> 1);
				}
			}
			if (scrollX < map.getPixelWidth() - 360) {
				if (scrollingRight) {
					arrowRightActive.draw(graphics, 360, Display2.getHeight() >> 1);
				} else {
					arrowRight.draw(graphics, 360, Display2.getHeight() >> 1);
				}
			}
			if (scrollY != 0) {
				if (scrollingUp) {
					arrowUpActive.draw(graphics, 180, 0);
				} else {
					arrowUp.draw(graphics, 180, 0);
				}
			}
			if (scrollY < map.getPixelHeight() - Display2.getHeight()) {
				if (scrollingDown) {
					arrowDownActive.draw(graphics, 180, Display2.getHeight());
					return;
				}
				arrowDown.draw(graphics, 180, Display2.getHeight());
			}
		}
	}

	/** Draws a grid over the tiles where a shop item can be placed */
	private void drawPlacementGrid(Graphics graphics) {
		// Covers one screen of tiles: 7 columns for the 360 px width and one row beyond the screen
		// height.
		map.setScroll(scrollX, scrollY);
		map.draw(graphics, 0, 0);
		drawTargets(graphics, map.getScrollX(), map.getScrollY());
		int startX = map.getFirstColumn();
		int startY = map.getFirstRow();
		int endX = Math.min(map.getMapWidth(), startX + 6 + 1);
		int endY = Math.min(map.getMapHeight(), startY + Display2.getHeight() / 56 + 1);
		for (int tileY = startY; tileY < endY; tileY++) {
			for (int tileX = startX; tileX < endX; tileX++) {
				if (map.isWalkableAt(tileX, tileY)) {
					boolean show = true;
					boolean valid = false;
					// The reveal event uses mode 7; otherwise the shop's active item picks the
					// placement rule.
					int mode = shop.activeItem;
					if (state == 13) {
						mode = 7;
					}
					// Item 4 needs a solid, non-walkable tile above; items 11 and 14 need the
					// opposite; 12 and 13 need a non-walkable tile below; 15 needs walkable tiles
					// below, left and right.
					switch (mode) {
					case 4:
						if (map.isSolidAt(tileX, tileY - 1) && !map.isWalkableAt(tileX, tileY - 1)) {
							valid = true;
						}
						break;
					// Items 7 and 8 fall through to the default, so like unlisted items they draw
					// no stripes; item 9 draws every walkable tile as invalid.
					case 7:
					case 8:
						valid = true;
					default:
						show = false;
						break;
					case 9:
						break;
					case 11:
					case 14:
						if (map.isSolidAt(tileX, tileY - 1) && !map.isWalkableAt(tileX, tileY - 1)) {
							break;
						}
						valid = true;
						break;
					case 12:
					case 13:
						if (!map.isWalkableAt(tileX, tileY + 1)) {
							valid = true;
						}
						break;
					case 15:
						if (map.isWalkableAt(tileX, tileY + 1) && map.isWalkableAt(tileX - 1, tileY) && map.isWalkableAt(tileX + 1, tileY)) {
							valid = true;
						}
						break;
					}
					if (show) {
						if (valid) {
							// Striped every other pixel row, in one colour for valid tiles and
							// another for invalid ones.
							graphics.setColor(65280);
						} else {
							graphics.setColor(16711680);
						}
						for (int line = 0; line < 56; line += 2) {
							graphics.drawLine(tileX * 56 - map.getScrollX(), tileY * 56 - map.getScrollY() + line,
									tileX * 56 - map.getScrollX() + 56, tileY * 56 - map.getScrollY() + line);
						}
					}
				}
				if (tileY == cursorTileY && tileX == cursorTileX) {
					graphics.setColor(16776960);
					MissionScreen panel;
					// Item slot 8 outlines the 4×4 area (224 px) that its effect uncovers at the
					// cursor.
					if ((panel = shop).slots[panel.selected] == 8) {
						graphics.drawRect(tileX * 56 - map.getScrollX(), tileY * 56 - map.getScrollY(), 224, 224);
					}
				}
			}
		}
		// The panel's state 2 hides the scroll arrows over the grid.
		if (shop.state != 2) {
			drawScrollArrows(graphics);
		}
	}

	/** Draws a framed panel */
	private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(9456675);
		graphics.fillRect(x, y, width, height);
		// Edges are tiled, then the four corners are drawn on top, so the corners cover the edge
		// joints.
		for (int px = x; px < x + width; px += frameSprites[0].getWidth()) {
			frameSprites[0].draw(graphics, px, y);
		}
		for (int px = x; px < x + width; px += frameSprites[3].getWidth()) {
			frameSprites[3].draw(graphics, px, y + height);
		}
		for (int py = y; py < y + height; py += frameSprites[6].getHeight()) {
			frameSprites[6].draw(graphics, x, py);
			frameSprites[7].draw(graphics, x + width, py);
		}
		frameSprites[1].draw(graphics, x, y);
		frameSprites[2].draw(graphics, x + width, y);
		frameSprites[4].draw(graphics, x, y + height);
		frameSprites[5].draw(graphics, x + width, y + height);
	}

	/** Draws the list of goals at the start of a level */
	private void drawLevelIntro(Graphics graphics) {
		drawFrame(graphics, panelX, panelY, panelWidth, panelHeight);
		titleFont.drawString(graphics, Progress.introTexts[0], 180, panelY - (frameSprites[1].getHeight() >> 2), 33);
		int y = panelY + 3;
		int right = panelX + panelWidth;
		int iconX = right - resultSprites[2].getWidth();
		// Medal rows show 1, 2 and 3 icons, each row followed by a separator.
		textFont.drawString(graphics, bronzeText, panelX, y, 20);
		goalIcons[0].draw(graphics, iconX, y + 3);
		int silverY = y + (textFont.getHeight() + 6);
		drawSeparator(graphics, silverY);
		silverY += 3;
		textFont.drawString(graphics, silverText, panelX, silverY, 20);
		goalIcons[0].draw(graphics, iconX, silverY + 3);
		goalIcons[0].draw(graphics, iconX - 3 - goalIcons[0].getWidth(), silverY + 3);
		int goldY = silverY + (textFont.getHeight() + 6);
		drawSeparator(graphics, goldY);
		goldY += 3;
		textFont.drawString(graphics, goldText, panelX, goldY, 20);
		goalIcons[0].draw(graphics, iconX, goldY + 3);
		goalIcons[0].draw(graphics, iconX - 3 - goalIcons[0].getWidth(), goldY + 3);
		goalIcons[0].draw(graphics, iconX - 6 - (goalIcons[0].getWidth() << 1), goldY + 3);
		int goalsY = goldY + (textFont.getHeight() + 6);
		drawSeparator(graphics, goalsY);
		goalsY += 3;
		// The goal list appears only if the level has at least one extra goal.
		if (showGemGoal || showTargetGoal || showTreasureGoal || showSurfaceGoal) {
			textFont.drawString(graphics, Progress.introTexts[1], panelX, goalsY, 20);
			int lineY = goalsY + (textFont.getHeight() + 3);
			if (levelData.gemCount > 0) {
				textFont.drawScrollingString(graphics, Progress.introTexts[2], panelX, lineY, 20, panelWidth);
				lineY += textFont.getHeight() + 3;
			}
			if (targets.length > 0) {
				textFont.drawString(graphics, Progress.introTexts[3], panelX, lineY, 20);
				lineY += textFont.getHeight() + 3;
			}
			if (Progress.treasuresFound != null) {
				for (byte n = 0; n < GameTables.TREASURE_LEVELS.length; n++) {
					if (GameTables.TREASURE_LEVELS[n] == levelIndex && Progress.treasuresFound[n] == 0) {
						textFont.drawString(graphics, Progress.introTexts[4], panelX, lineY, 20);
						lineY += textFont.getHeight() + 3;
					}
				}
			}
			if (levelData.surfaceGoal) {
				textFont.drawString(graphics, Progress.introTexts[5], panelX, lineY, 20);
				textFont.getHeight();
			}
		}
	}

	/** Draws a separator line in the panel */
	private void drawSeparator(Graphics graphics, int y) {
		// Tiles the middle piece between the left and right end pieces, then draws the ends over
		// it.
		for (int x = panelX + resultSprites[0].getWidth(); x < panelX + panelWidth - resultSprites[2].getWidth(); x += resultSprites[1].getWidth()) {
			resultSprites[1].draw(graphics, x, y);
		}
		resultSprites[0].draw(graphics, panelX, y);
		resultSprites[2].draw(graphics, panelX + panelWidth, y);
	}

	/** Draws the results screen or the pause screen */
	private void drawResults(Graphics graphics) {
		int screenHeight = Display2.getHeight();
		// Results get a tiled background; the pause screen draws the panel over the frozen level.
		if (state == 7) {
			for (int y = 0; y < Display2.getHeight(); y += resultBackground.getHeight()) {
				for (int x = 0; x < 360; x += resultBackground.getWidth()) {
					resultBackground.draw(graphics, x, y);
				}
			}
		}
		drawFrame(graphics, panelX, panelY, panelWidth, panelHeight);
		int titleY = panelY - (frameSprites[1].getHeight() >> 2);
		// The title depends on what is shown: endless results, pause, medal earned, or none.
		if (isTutorial() && !paused) {
			titleFont.drawScrollingString(graphics, Progress.resultTexts[12], 180, titleY, 33, panelWidth);
		} else if (paused) {
			titleFont.drawScrollingString(graphics, Progress.pausedTitle, 180, titleY, 33, panelWidth);
		} else if (medalCount > 0) {
			titleFont.drawScrollingString(graphics, Progress.resultTexts[0], 180, titleY, 33, panelWidth);
		} else {
			titleFont.drawScrollingString(graphics, Progress.resultTexts[1], 180, titleY, 33, panelWidth);
		}
		int y = panelY + 3;
		// The endless level turns row 3 into a depth row.
		if (isTutorial()) {
			resultRows[3][0] = 7;
			resultRows[3][1] = getDepth();
		}
		// Each used row draws a label on the left and its value on the right, followed by a
		// separator; unused rows are skipped.
		for (byte row = 0; row < resultRows.length; row++) {
			switch (resultRows[row][0]) {
			case 0:
				textFont.drawScrollingString(graphics, Progress.resultTexts[14], panelX, y, 20, panelWidth - textFont.stringWidth(goldResultText));
				textFont.drawString(graphics, goldResultText, panelX + panelWidth, y, 24);
				if (medalCount <= 0 && !isTutorial()) {
					y += textFont.getHeight() + 3;
					textFont.drawScrollingString(graphics, Progress.resultTexts[3], panelX, y, 20, panelWidth - textFont.stringWidth(nextMedalText));
					textFont.drawString(graphics, nextMedalText, panelX + panelWidth, y, 24);
				}
				break;
			case 1:
				textFont.drawScrollingString(graphics, Progress.resultTexts[5], panelX, y, 20, panelWidth - textFont.stringWidth(gemsText));
				textFont.drawString(graphics, gemsText, panelX + panelWidth, y, 24);
				break;
			case 2:
				textFont.drawScrollingString(graphics, Progress.resultTexts[4], panelX, y, 20, panelWidth - textFont.stringWidth(targetsText));
				textFont.drawString(graphics, targetsText, panelX + panelWidth, y, 24);
				break;
			case 3:
				textFont.drawScrollingString(graphics, Progress.resultTexts[6], panelX, y, 20, panelWidth - textFont.stringWidth(Progress.yesNoTexts[0]));
				textFont.drawString(graphics, resultRows[row][2] == 1 ? Progress.yesNoTexts[0] : Progress.yesNoTexts[1], panelX + panelWidth, y, 24);
				break;
			case 4:
				textFont.drawScrollingString(graphics, Progress.resultTexts[7], panelX, y, 20, panelWidth - textFont.stringWidth(Progress.yesNoTexts[0]));
				textFont.drawString(graphics, resultRows[row][2] == 1 ? Progress.yesNoTexts[0] : Progress.yesNoTexts[1], panelX + panelWidth, y, 24);
				break;
			case 5:
				textFont.drawScrollingString(graphics, Progress.resultTexts[13], panelX, y, 20, panelWidth - textFont.stringWidth(scoreResultText));
				textFont.drawString(graphics, scoreResultText, panelX + panelWidth, y, 24);
				break;
			case 6:
				textFont.drawScrollingString(graphics, Progress.resultTexts[14], panelX, y, 20, panelWidth - textFont.stringWidth(bestResultText));
				textFont.drawString(graphics, bestResultText, panelX + panelWidth, y, 24);
				break;
			case 7: {
				String depthText = Display2.format(Progress.resultTexts[15],
						new String[] { new StringBuffer().append("").append(resultRows[row][1]).toString() });
				textFont.drawScrollingString(graphics, Progress.resultTexts[5], panelX, y, 20, panelWidth - textFont.stringWidth(depthText));
				textFont.drawString(graphics, depthText, panelX + panelWidth, y, 24);
				break;
			}
			default:
				continue;
			}
			y += textFont.getHeight() + 3;
			drawSeparator(graphics, y);
		}
		int medalY;
		// The medal sits at least at mid-screen, lower if the rows reach further.
		if (y < screenHeight >> 1) {
			medalY = (screenHeight >> 1) + resultSprites[3].getOffsetY();
		} else {
			medalY = y + resultSprites[3].getOffsetY();
		}
		if (!isTutorial() && medalCount <= 0) {
			resultSprites[4].draw(graphics, 180, medalY);
			resultSprites[6].draw(graphics, 180, medalY);
		} else {
			resultSprites[3].draw(graphics, 180, medalY);
			resultSprites[5].draw(graphics, 180, medalY);
		}
		if (isTutorial()) {
			if (newRecord) {
				int textY = medalY + (resultSprites[3].getHeight() - resultSprites[3].getOffsetY());
				titleFont.drawString(graphics, Progress.resultTexts[16], 180, textY, 17);
				return;
			}
		} else {
			int starsY;
			// Stars only show if they fit inside the panel; the closing remark needs room too and
			// only shows on results.
			if ((starsY = medalY + (resultSprites[3].getHeight() - resultSprites[3].getOffsetY())) < panelY + panelHeight) {
				int starX = 180 - (3 * starSprite.getWidth() >> 1) + starSprite.getOffsetX();
				for (byte star = 0; star < 3; star++) {
					// Turns each star's time into a frame index: time divided by the time per
					// frame.
					starSprite.setFrame(starFrames[star] / (starSprite.getDuration() / starSprite.getFrameCount()));
					starSprite.draw(graphics, starX, starsY);
					starX += starSprite.getWidth() + (starSprite.getWidth() >> 3);
				}
				starsY += starSprite.getHeight();
			}
			if (state == 7 && starsY + titleFont.getHeight() < panelY + panelHeight + (titleFont.getHeight() >> 1)) {
				titleFont.drawString(graphics, Progress.resultTexts[8 + medalCount], 180, starsY, 17);
			}
		}
	}

	/** Key event. type 0: pressed, 1: released, 3: soft key */
	public final void keyEvent(int keyCode, int type) {
		// Keys are ignored during the random-event banner.
		if (state == 10) {
			return;
		}
		if (textPanel.hasDialog()) {
			textPanel.handleKey(keyCode, type);
		} else if (state != 3 && state != 4) {
			if (state == 12 && dialog != null) {
				dialog.keyEvent(keyCode, type);
			}
		} else {
			MissionScreen panel = shop;
			if (panel.messageBox != null) {
				panel.messageBox.handleKey(keyCode, type);
			} else if (panel.slots[panel.selected] != -1) {
				panel.menu.keyEvent(keyCode, type);
				if (type == 0 && Display2.getGameAction(keyCode) == 53 || type == 3) {
					panel.showDescription(panel.slots[panel.selected]);
				}
			}
		}
		// Only press (0) and release (1) update key bits; type 3 stores the soft-key command.
		if (type != 0 && type != 1) {
			if (type == 3) {
				softKeyCommand = keyCode;
			}
			return;
		}
		// Game actions 50, 52, 53, 54 and 56 map to bits 4, 1, 16, 2 and 8; actions 49, 51, 55 and
		// 57 run cheat commands only when `Progress.cheatsEnabled` allows.
		int action = Display2.getGameAction(keyCode);
		int mask = 0;
		switch (action) {
		case 49:
			if (Progress.cheatsEnabled()) {
				actionBar.addCount(2, 5);
				actionBar.addCount(3, 5);
				actionBar.addCount(0, 5);
				actionBar.addCount(1, 5);
				clearInput();
			}
			break;
		case 50:
			mask = 4;
			break;
		case 51:
			if (Progress.cheatsEnabled()) {
				energy += 100;
				clearInput();
			}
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
		case 55:
			if (Progress.cheatsEnabled()) {
				player.digOnce();
				clearInput();
			}
			break;
		case 56:
			mask = 8;
			break;
		case 57:
			// This cheat runs on release: it sets gold to the gold medal amount, collects the
			// level treasure, and spends the whole energy pool.
			if (Progress.cheatsEnabled() && type == 1) {
				displayedGold = 100000;
				gold = levelData.medalGold;
				Progress.levelStars[levelIndex] = -1;
				byte n = 0;
				while (n < GameTables.TREASURE_LEVELS.length) {
					if (GameTables.TREASURE_LEVELS[n] != levelIndex || Progress.treasuresFound[n] != 0) {
						n++;
						continue;
					}
					treasureFound = true;
					awardGoal(3);
					Progress.treasuresFound[n] = 1;
					Progress.treasureCount++;
					clearMessages();
					Progress.saveNeeded = true;
					if (Progress.treasureCount >= GameTables.TREASURE_LEVELS.length) {
						Progress.levelStates[30] = 3;
					}
					treasurePopup.start(false);
					break;
				}
				consumeEnergy(lives * 40 + energy);
				clearInput();
			}
			break;
		default:
			break;
		}
		// A press sets both masks; a release clears only the held bit, so a latched tap still gets
		// handled.
		if (type == 0) {
			keyHeld |= mask;
			keyLatched |= mask;
			return;
		}
		keyHeld &= ~mask;
	}

	/** Touch input. type 0: pressed, 1: released */
	public final void pointerEvent(int x, int y, int type) {
		// In the shop outside placement, taps left or right of the item change the selection and a
		// tap on it buys.
		if ((state == 3 || state == 4) && !textPanel.hasDialog()) {
			if (shop.state != 1) {
				MissionScreen panel = shop;
				if (panel.messageBox != null) {
					panel.messageBox.handlePointer(x, y, type);
					return;
				}
				if (panel.slots[panel.selected] != -1) {
					panel.menu.pointerEvent(x, y, type);
					if (panel.scrollOffset <= 0 && type == 1) {
						int itemWidth = panel.arrowSprites[5].getWidth();
						int itemHeight = panel.arrowSprites[5].getHeight();
						if (y >= panel.itemRowY - itemHeight / 2 && y < panel.itemRowY + itemHeight / 2) {
							if (x < 180 - itemWidth / 2) {
								panel.selectPrevious();
								return;
							}
							if (x > 180 + itemWidth / 2) {
								panel.selectNext();
								return;
							}
							panel.buyItem(panel.slots[panel.selected], (byte) 0);
						}
					}
				}
				return;
			}
		}
		// An open text panel or dialog takes the touch before the level does.
		if (textPanel != null && textPanel.hasDialog()) {
			textPanel.onPointerEvent(x, y, type);
			return;
		}
		if (dialog != null) {
			dialog.pointerEvent(x, y, type);
			return;
		}
		int screenHeight = Display2.getHeight();
		// With the action bar open, a tap on the selected slot uses it, taps beside it cycle, and
		// a tap above the bar closes it.
		if (actionBar.isSpinning()) {
			TokenTray bar = actionBar;
			int selected;
			if (type == 1 && bar.isFull()) {
				int top = bar.getCenterY();
				int slotHeight = bar.tileIcon.getHeight();
				int slotWidth = bar.tileIcon.getWidth();
				if (y > top && y < top + slotHeight) {
					if (x > bar.selectedX && x < bar.selectedX + slotWidth) {
						bar.startSpin();
						bar.consume(bar.selected);
						selected = bar.selected;
					} else {
						if (!bar.isEmpty() && bar.countTypes() > 1) {
							if (x < bar.selectedX) {
								bar.selectPrevious();
							} else {
								bar.selectNext();
							}
						}
						selected = -1;
					}
				} else {
					selected = -1;
				}
			} else {
				selected = -1;
			}
			if (type == 1 && y < screenHeight - actionBar.getHeight()) {
				actionBar.startSpin();
				return;
			}
			useAction(selected);
			return;
		}
		// A tap on the action bar's base icon opens the bar when tools are held.
		if (state == 1 && type == 1) {
			if (!actionBar.isSpinning() && x < actionBar.baseIcon.getWidth() && y > screenHeight - actionBar.getHeight()
					&& y < screenHeight && !actionBar.isEmpty() && !paused && treasurePopup.state != 2) {
				actionBar.startSpin();
				return;
			}
			int tileType = player.getTileType();
			// On a tile that `TileMap.isWallType` accepts, tapping the player's tile or the tile
			// above opens the shop.
			if (TileMap.isWallType(tileType)) {
				int playerX = player.getTileX();
				int playerY = player.getTileY();
				int touchX = (x + map.getScrollX()) / 56;
				int touchY = (y + map.getScrollY()) / 56;
				if (playerX == touchX && (playerY == touchY || playerY == touchY + 1)) {
					requestState(3);
					return;
				}
			}
			int px = player.getPixelX() - map.getScrollX();
			int py = player.getPixelY() - map.getScrollY();
			// Touch zones around the player: up to 80 px below or above within 28 px sideways, and
			// up to 80 px left or right within the 56 px band above the player's y. Each respects
			// the checkpoint key mask.
			if (y > py && y < py + 80 && x > px - 28 && x < px + 28) {
				if (checkpointIndex == -1 || (checkpointKeyMasks[checkpointIndex] & 8) != 0) {
					performAction(0, 2);
				}
			} else if (y < py && y > py - 80 && x > px - 28 && x < px + 28) {
				if (checkpointIndex == -1 || (checkpointKeyMasks[checkpointIndex] & 4) != 0) {
					performAction(0, 0);
				}
			} else if (x < px && x > px - 80 && y > py - 56 && y < py) {
				if (checkpointIndex == -1 || (checkpointKeyMasks[checkpointIndex] & 1) != 0) {
					performAction(0, 3);
				}
			} else if (x > px && x < px + 80 && y > py - 56 && y < py
					&& (checkpointIndex == -1 || (checkpointKeyMasks[checkpointIndex] & 2) != 0)) {
				performAction(0, 1);
			}
		} else if (state == 2 || shop.state == 1) {
			if (type == 1) {
				clearInput();
			} else if (type == 0) {
				if (x > -arrowLeft.getOffsetX() && x < -arrowLeft.getOffsetX() + arrowLeft.getWidth()
						&& y > screenHeight / 2 - arrowLeft.getHeight() / 2 && y < screenHeight / 2 + arrowLeft.getHeight() / 2) {
					keyHeld |= 1;
				}
				if (x < 360 && x > 360 - arrowRight.getWidth() && y > screenHeight / 2 - arrowRight.getHeight() / 2
						&& y < screenHeight / 2 + arrowRight.getHeight() / 2) {
					keyHeld |= 2;
				}
				if (x > (360 - arrowUp.getWidth()) / 2 && x < (360 + arrowUp.getWidth()) / 2 && y > -arrowUp.getOffsetY()
						&& y < -arrowUp.getOffsetY() + arrowUp.getHeight()) {
					keyHeld |= 4;
				}
				if (x > (360 - arrowDown.getWidth()) / 2 && x < (360 + arrowDown.getWidth()) / 2 && y < screenHeight
						&& y > screenHeight - arrowDown.getHeight()) {
					keyHeld |= 8;
				}
			}
		}
		// The map button toggles between play and map view; its hit box sits under the energy or
		// score panel.
		if (!isTutorial() && state == 1) {
			if (x > 360 - mapButton.getWidth() - mapButton.getWidth() * 3 / 4 && x < 360 - mapButton.getWidth() / 2
					&& y > energyPanel.getHeight() + digits.getHeight()
					&& y < energyPanel.getHeight() + digits.getHeight() + mapButton.getHeight() * 3 / 4 + mapButton.getHeight() / 2
					&& !actionBar.isSpinning() && !textPanel.hasDialog() && !paused && (state == 1 || state == 2) && type == 1) {
				if (state == 1) {
					requestState(2);
					return;
				}
				centerOnPlayer();
				requestState(1);
				return;
			}
		} else if (isTutorial() && state == 1 && x > 360 - mapButton.getWidth() - mapButton.getWidth() * 3 / 4
				&& x < 360 - mapButton.getWidth() / 2 && y > scorePanel.getHeight() + digits.getHeight()
				&& y < scorePanel.getHeight() + digits.getHeight() + mapButton.getHeight() * 3 / 4 + mapButton.getHeight() / 2
				&& !actionBar.isSpinning() && !textPanel.hasDialog() && !paused && (state == 1 || state == 2) && type == 1) {
			if (state == 1) {
				requestState(2);
				return;
			}
			centerOnPlayer();
			requestState(1);
		}
	}

	/** Works out the panel position again for the screen size */
	public static void updateLayout() {
		// For example, with a 640 px screen, the panel is 396 high at y (640 - 396) / 2 - 24 = 98.
		panelWidth = 270;
		panelHeight = Display2.getHeight() * 62 / 100;
		panelX = (360 - panelWidth) / 2;
		panelY = (Display2.getHeight() - panelHeight) / 2 - 24;
	}

	/** On suspend. If the shop is showing, it is shown again later */
	public final void onSuspend() {
		// If the shop was open, it is reopened through the normal state change, which rebuilds it.
		if (state == 3) {
			Progress.redrawPending = true;
			state = -1;
			nextState = 3;
		}
		clearInput();
		softKeysDirty = true;
		// The text panel and its messages survive the reload that follows.
		keepTextPanel = true;
	}

	public final void refreshSoftKeys() {
		softKeysDirty = true;
	}

	/**
	 * Drops any pending soft key and both key masks.
	 */
	private void clearInput() {
		softKeyCommand = -1;
		keyHeld = 0;
		keyLatched = 0;
	}

	/** Sets the soft keys for the state */
	private void updateSoftKeys() {
		// Soft keys follow the state, and a showing text panel then adds its own.
		Display2.clearSoftKeys();
		switch (state) {
		case 0:
		case 2:
			if (paused) {
				Display2.setSoftKey(1, 0);
				break;
			}
			Display2.setSoftKey(5, 3);
			break;
		case 1:
			if (treasurePopup.state == 2) {
				Display2.setSoftKey(1, 1);
				break;
			}
			if (paused) {
				Display2.setSoftKey(1, 0);
				break;
			}
			Display2.setSoftKey(9, 0);
			if (!actionBar.isEmpty()) {
				Display2.setSoftKey(42, 0);
			}
			break;
		case 3:
		case 4:
			shop.updateSoftkeys();
			break;
		case 5:
			Display2.setSoftKey(1, 0);
			break;
		case 6:
			break;
		case 7:
			if (isTutorial()) {
				Display2.setSoftKey(39, 0);
				Display2.setSoftKey(13, 0);
				break;
			}
			Display2.setSoftKey(15, 0);
			break;
		case 11:
			Display2.setSoftKey(2, 0);
			Display2.setSoftKey(7, 0);
			break;
		case 12:
			Display2.setSoftKey(44, 0);
			Display2.setSoftKey(43, 0);
			break;
		case 14:
			Display2.setSoftKey(2, 0);
			Display2.setSoftKey(7, 0);
			break;
		default:
			if (paused) {
				Display2.setSoftKey(1, 0);
			}
			break;
		}
		if (textPanel != null) {
			textPanel.updateSoftKeys();
		}
	}

	/** Loads the level in steps */
	public final void loadLevel(int level, int step) {
		// Step 0 resets the screen and queues the intro (5), or the start state (6) for the
		// endless level.
		if (step == 0) {
			actors = null;
			state = -1;
			levelIndex = level;
			paused = false;
			if (isTutorial()) {
				requestState(6);
			} else {
				requestState(5);
			}
			loadListener = new LoadListener();
			return;
		}
		if (step == 1) {
			loader = new ResourceLoader(589996, loadListener);
			return;
		}
		if (step == 2) {
			levelData = new LevelData(GameTables.LEVEL_IDS[level], loadListener, loader);
			return;
		}
		if (step == 3) {
			// Resolves the loaded tiles, walking all groups back to front.
			for (int g = loader.groups.length - 1; g >= 0; g--) {
				ItemList group;
				for (int n = (group = loader.groups[g]).tiles.length - 1; n >= 0; n--) {
					Tile tile;
					if ((tile = group.tiles[n]) != null) {
						tile.resolve(loadListener);
					}
				}
			}
			return;
		}
		if (step == 4) {
			int tileset;
			if (isTutorial()) {
				// The endless level picks one of three tilesets at random.
				tileset = MathUtil.nextRandom() % 3;
			} else {
				tileset = levelData.tileset;
			}
			map = new TileMap(tileset);
			int height = Display2.getHeight();
			map.setViewSize(360, height);
			map.setTileSet(loader);
			return;
		}
		if (step == 5) {
			scrollY = 0;
			scrollX = 0;
			setScrollTarget(-1, -1);
			eventsEnabled = new boolean[8];
			// Event flags are indexed as `randomEvent`: 0 monsters, 1 collapse, 2 reveal, 3 gold
			// bonus, 4 sale, 5 extra life, 6 price hike, 7 shield.
			eventsEnabled[0] = levelData.eventMonsters;
			eventsEnabled[5] = levelData.eventExtraLife;
			eventsEnabled[2] = levelData.eventReveal;
			eventsEnabled[3] = levelData.eventGoldBonus;
			eventsEnabled[1] = levelData.eventCollapse;
			eventsEnabled[7] = levelData.eventShield;
			eventsEnabled[6] = levelData.eventPriceHike;
			eventsEnabled[4] = levelData.eventSale;
			Layer[] layers = levelData.layers;
			mapWidth = 0;
			mapHeight = 0;
			// Map size comes from the layer of type 1; if there are several, the last one wins.
			for (int n = 0; n < layers.length; n++) {
				Layer layer;
				if ((layer = layers[n]) != null) {
					if (layer.type == 1) {
						MapLayer data = (MapLayer) layer.data;
						mapWidth = data.width;
						mapHeight = data.height;
					}
				}
			}
			sourceWidth = mapWidth;
			// The endless map is twenty times the authored height.
			if (isTutorial()) {
				mapHeight *= 20;
			}
			// Maps narrower than the 360 px screen are widened to 7 columns; for example, 6
			// columns are only 336 px.
			if (mapWidth * 56 < 360) {
				mapWidth = 7;
			}
			bonusScore = 0;
			map.setMapSize(mapWidth, mapHeight);
			tileMarks = BuildingManager.getInstance();
			tileMarks.initialize(map);
			spawner = null;
			// Clears the targets, goals and popup from the previous level before reading this
			// level's layers.
			targets = new int[0][0];
			treasureFound = false;
			gemGoalReached = false;
			treasurePopup.state = 0;
			for (byte n = 0; n < GameTables.TREASURE_LEVELS.length; n++) {
				if (GameTables.TREASURE_LEVELS[n] == levelIndex) {
					treasurePopup.init();
					break;
				}
			}
			hintState = 0;
			checkpointSprite = AnimationCache.getAnimation(131131);
			checkpointIndex = -1;
			checkpointTiles = null;
			for (int n = 0; n < layers.length; n++) {
				Layer layer;
				if ((layer = layers[n]) != null) {
					switch (layer.type) {
					case 0: {
						ObjectLayer objects;
						Tile[] tiles = (objects = (ObjectLayer) layer.data).tiles;
						int width = objects.width;
						int height = objects.height;
						// Endless level: the widened rows are copied, then every row from `height`
						// down repeats authored row `height - 2`.
						if (isTutorial()) {
							if (sourceWidth != mapWidth) {
								Tile[] widened = new Tile[mapWidth * mapHeight];
								for (int row = 0; row < height; row++) {
									for (int col = 0; col < sourceWidth; col++) {
										widened[(mapWidth - sourceWidth) / 2 + col + row * mapWidth] = tiles[col + row * sourceWidth];
									}
									for (int col = 0; col < (mapWidth - sourceWidth) / 2; col++) {
										widened[col + row * mapWidth] = tiles[row * sourceWidth];
									}
									for (int col = sourceWidth + (mapWidth - sourceWidth) / 2; col < mapWidth; col++) {
										widened[col + row * mapWidth] = tiles[row * sourceWidth];
									}
								}
								tiles = widened;
								width = mapWidth;
							}
							Tile[] extended = new Tile[width * height * 20];
							for (int row = 0; row < height; row++) {
								for (int col = 0; col < width; col++) {
									extended[col + row * width] = tiles[col + row * width];
								}
							}
							for (int row = height; row < height * 20; row++) {
								for (int col = 0; col < width; col++) {
									extended[col + row * width] = tiles[col + (height - 2) * width];
								}
							}
							map.setTopLayer(extended);
							break;
						}
						// Narrow maps are centred. For example, 5 authored columns in 7 give an
						// offset of 1; columns 0 and 6 copy the first authored tile of that row.
						if (tiles.length < mapWidth * mapHeight) {
							Tile[] widened = new Tile[mapWidth * mapHeight];
							for (int row = 0; row < mapHeight; row++) {
								for (int col = 0; col < sourceWidth; col++) {
									widened[(mapWidth - sourceWidth) / 2 + col + row * mapWidth] = tiles[col + row * sourceWidth];
								}
								for (int col = 0; col < (mapWidth - sourceWidth) / 2; col++) {
									widened[col + row * mapWidth] = tiles[row * sourceWidth];
								}
								for (int col = sourceWidth + (mapWidth - sourceWidth) / 2; col < mapWidth; col++) {
									widened[col + row * mapWidth] = tiles[row * sourceWidth];
								}
							}
							map.setTopLayer(widened);
							break;
						}
						map.setTopLayer(tiles);
						break;
					}
					case 1: {
						MapLayer background;
						Tile[] tiles = (background = (MapLayer) layer.data).tiles;
						int height = background.height;
						if (isTutorial()) {
							if (sourceWidth != mapWidth) {
								Tile[] widened = new Tile[mapWidth * mapHeight];
								for (int row = 0; row < height; row++) {
									for (int col = 0; col < sourceWidth; col++) {
										widened[(mapWidth - sourceWidth) / 2 + col + row * mapWidth] = tiles[col + row * sourceWidth];
									}
									for (int col = 0; col < (mapWidth - sourceWidth) / 2; col++) {
										widened[col + row * mapWidth] = tiles[row * sourceWidth];
									}
									for (int col = sourceWidth + (mapWidth - sourceWidth) / 2; col < mapWidth; col++) {
										widened[col + row * mapWidth] = tiles[row * sourceWidth];
									}
								}
								tiles = widened;
							}
							int width;
							Tile[] extended = new Tile[(width = mapWidth) * height * 20];
							for (int row = 0; row < height; row++) {
								for (int col = 0; col < width; col++) {
									extended[col + row * width] = tiles[col + row * width];
								}
							}
							for (int row = height; row < height * 20; row++) {
								for (int col = 0; col < width; col++) {
									extended[col + row * width] = tiles[col + (height - 2) * width];
								}
							}
							map.setBaseLayer(extended);
							// For the tutorial, place terrain objects at random in each block of 5 rows
							for (int row = height; row < height * 20; row += 5) {
								int[] placed = { 0, 0, 0, 0, 0, 0, 0, 0 };
								int band = (row - height) / 5;
								for (int kind = 0; kind < GameTables.BAND_TILE_COUNTS[band].length; kind++) {
									while (placed[kind] < GameTables.BAND_TILE_COUNTS[band][kind]) {
										int tile;
										// Each placement picks an inner column and a row within
										// the 5-row band, and is skipped if it falls past the
										// array.
										if ((tile = MathUtil.nextRandom() % (mapWidth - 2) + 1 + (row + MathUtil.nextRandom() % 5) * width) < extended.length) {
											// Kinds 4 and 7 carve a horizontal run leftwards, kind
											// 5 a vertical run upwards, kind 6 swaps type-30
											// ground, and the other kinds copy a template tile
											// from the top rows.
											if (kind != 4 && kind != 7) {
												if (kind == 5) {
													int column = tile % mapWidth;
													// Pulls the tile inside the authored columns,
													// leaving one column of margin on each side.
													while (column < (mapWidth - sourceWidth) / 2 + 1) {
														column++;
														tile++;
													}
													while (column >= (mapWidth - sourceWidth) / 2 + sourceWidth - 1) {
														column--;
														tile--;
													}
													// Runs are 2 to 5 tiles long: the random 0 to 5 is
													// raised to at least 2.
													int length = MathUtil.nextRandom() % 6;
													int count = Math.max(length, 2);
													while (count > 0) {
														map.placeTile(tile, 8, -99, false, false);
														extended[tile] = null;
														count--;
														tile -= mapWidth;
													}
												} else if (kind == 6) {
													int column = tile % mapWidth;
													while (column < (mapWidth - sourceWidth) / 2 + 1) {
														column++;
														tile++;
													}
													while (column >= (mapWidth - sourceWidth) / 2 + sourceWidth - 1) {
														column--;
														tile--;
													}
													if (map.getBaseTileType(tile) == 30) {
														extended[tile] = tiles[(mapWidth - sourceWidth) / 2 + 2 * mapWidth];
													}
												} else {
													int column = tile % mapWidth;
													while (column < (mapWidth - sourceWidth) / 2 + 1) {
														column++;
														tile++;
													}
													while (column >= (mapWidth - sourceWidth) / 2 + sourceWidth - 1) {
														column--;
														tile--;
													}
													extended[tile] = tiles[(mapWidth - sourceWidth) / 2 + kind + MathUtil.nextRandom() % 2 * mapWidth];
												}
											} else {
												int length = MathUtil.nextRandom() % 6;
												int count = Math.max(length, 2);
												int column = tile % mapWidth;
												while (column - count < (mapWidth - sourceWidth) / 2 + 1) {
													column++;
													tile++;
												}
												while (column + count >= (mapWidth - sourceWidth) / 2 + sourceWidth - 1) {
													column--;
													tile--;
												}
												while (count > 0 && column > (mapWidth - sourceWidth) / 2) {
													map.placeTile(tile, 8, -99, false, false);
													extended[tile] = null;
													count--;
													tile--;
												}
												if (kind == 7) {
													// Kind 7 caps the left end of the carved run with a
													// template tile.
													extended[tile + 1] = tiles[(mapWidth - sourceWidth) / 2 + 1 + 2 * mapWidth];
												}
											}
										}
										placed[kind]++;
									}
								}
							}
							map.setBaseLayer(extended);
							break;
						}
						if (tiles.length < mapWidth * mapHeight) {
							Tile[] widened = new Tile[mapWidth * mapHeight];
							for (int row = 0; row < mapHeight; row++) {
								for (int col = 0; col < sourceWidth; col++) {
									widened[(mapWidth - sourceWidth) / 2 + col + row * mapWidth] = tiles[col + row * sourceWidth];
								}
								for (int col = 0; col < (mapWidth - sourceWidth) / 2; col++) {
									widened[col + row * mapWidth] = tiles[row * sourceWidth];
								}
								for (int col = sourceWidth + (mapWidth - sourceWidth) / 2; col < mapWidth; col++) {
									widened[col + row * mapWidth] = tiles[row * sourceWidth];
								}
							}
							map.setBaseLayer(widened);
							break;
						}
						map.setBaseLayer(tiles);
						break;
					}
					case 3: {
						SpawnLayer data = (SpawnLayer) layer.data;
						spawner = new Spawner(mapWidth, data.cells, data.rate, data.maxCount, data.minDepth, data.maxDepth,
								data.speed, data.strength, (mapWidth - sourceWidth) / 2);
						break;
					}
					// Type 6 holds actors, which `map.loadLevel` places in step 6.
					case 6:
						actors = ((ActorLayer) layer.data).actors;
						break;
					case 7: {
						collectedTarget = -1;
						TargetLayer targetLayer = (TargetLayer) layer.data;
						Target[] list;
						if ((list = targetLayer.targets) != null) {
							targets = new int[list.length][3];
							for (byte t = 0; t < targets.length; t++) {
								byte[] position = ((PairReader) list[t].data).position;
								// Target x is shifted by the centring offset, like every other
								// authored position.
								targets[t][0] = position[0] + (mapWidth - sourceWidth) / 2;
								targets[t][1] = position[1];
								targets[t][2] = 0;
							}
						}
						break;
					}
					case 8: {
						PathPoint[] points = ((PathLayer) layer.data).points;
						int offset = (mapWidth - sourceWidth) / 2;
						int count = points.length;
						checkpointTiles = new int[count];
						checkpointTypes = new int[count];
						checkpointMessages = new String[count];
						checkpointKeyMasks = new int[count];
						checkpointMessageSticky = new boolean[count];
						int[] masks = { 1, 2, 3, 4, 8, 12, 31 };
						for (int p = 0; p < count; p++) {
							PathPointInfo info;
							byte[] position = (info = (PathPointInfo) points[p].info).position;
							checkpointTypes[p] = info.type;
							// Checkpoint tiles use the widened map width; the key mask index
							// selects one of the masks listed above.
							checkpointTiles[p] = position[0] + offset + position[1] * map.getMapWidth();
							checkpointMessages[p] = Display2.getText(info.messageId);
							checkpointKeyMasks[p] = masks[info.keyMask];
							if (info.autoHide == 0) {
								checkpointMessageSticky[p] = true;
							} else {
								checkpointMessageSticky[p] = false;
							}
						}
						break;
					}
					default:
						break;
					}
				}
			}
			return;
		}
		// Step 6 uses `actionBar`, `effects`, `eventLog` and `shop`, so `init` must already have
		// run.
		if (step == 6) {
			if (spawner == null) {
				spawner = new Spawner(mapWidth, null, 0, 0, 0, 0, 0, 0, 0);
			}
			eventLog.reset();
			// Scans every tile: veins (types 31 to 38) get their gold amount, and tiles of types
			// 51, 24 and 7 become events or plain marks.
			for (int tile = map.getTileCount() - 1; tile >= 0; tile--) {
				int type;
				if ((type = map.getTileTypeAt(tile)) >= 31 && type <= 37) {
					tileMarks.setBuilding(tile, -2, GameTables.VEIN_GOLD_AMOUNTS[type - 31]);
				} else if (type == 38) {
					tileMarks.setBuilding(tile, -2, GameTables.VEIN_GOLD_AMOUNTS[4]);
				} else if (type == 51) {
					eventLog.add(tile, 10, map.getMapWidth());
				} else if (type == 24) {
					map.placeTile(tile, -99, -98);
					eventLog.add(tile, 0, map.getMapWidth());
				} else if (type == 7) {
					map.placeTile(tile, -99, -98);
					tileMarks.setBuilding(tile, 0, 0);
				}
			}
			if (isTutorial()) {
				depthMarker = new Animation(Animation.newFrameData(131229), true);
				depthMarkerNext = new Animation(Animation.newFrameData(131230), true);
				depthLine = new Animation(Animation.newFrameData(131231), true);
				scorePanel = new Animation(Animation.newFrameData(131241), true);
				timePanel = new Animation(Animation.newFrameData(131242), true);
				levelUpBanner = new Animation(Animation.newFrameData(131265), true);
				levelUpDigits = new Animation(Animation.newFrameData(131264), true);
			}
			// The pool starts full: all lives plus 40 energy.
			lives = levelData.lives;
			energy = 40;
			energyWarningsLeft = GameTables.ENERGY_WARNING_PERCENTS.length;
			if (tileCosts == null) {
				tileCosts = new int[19];
			}
			tileCosts[0] = levelData.tileCost0;
			tileCosts[1] = levelData.tileCost1;
			tileCosts[2] = levelData.tileCost2;
			tileCosts[3] = levelData.tileCost3;
			tileCosts[4] = levelData.tileCost4;
			tileCosts[5] = levelData.tileCost5;
			tileCosts[6] = levelData.tileCost6;
			tileCosts[7] = levelData.tileCost7;
			tileCosts[8] = levelData.tileCost8;
			tileCosts[9] = levelData.tileCost9;
			tileCosts[10] = levelData.tileCost10;
			tileCosts[11] = levelData.tileCost11;
			tileCosts[12] = levelData.tileCost12;
			tileCosts[13] = levelData.tileCost13;
			tileCosts[14] = levelData.tileCost14;
			tileCosts[15] = levelData.tileCost15;
			tileCosts[16] = levelData.tileCost16;
			tileCosts[17] = levelData.tileCost17;
			tileCosts[18] = levelData.tileCost18;
			// Tool counts come from the level, except in the endless level, which starts with
			// three of type 2.
			actionBar.reset();
			if (isTutorial()) {
				actionBar.addCount(2, 3);
				actionBar.addCount(1, 0);
				actionBar.addCount(0, 0);
			} else {
				actionBar.addCount(2, levelData.toolCount2);
				actionBar.addCount(3, levelData.toolCount3);
				actionBar.addCount(1, levelData.toolCount1);
				actionBar.addCount(4, levelData.toolCount4);
				actionBar.addCount(0, levelData.toolCount0);
			}
			player = new DiggerController(map, isTutorial());
			player.setAnimating(levelIndex);
			byte[] start = levelData.startPosition;
			player.setTilePosition(start[0] + (mapWidth - sourceWidth) / 2, start[1]);
			effects.reset();
			// Actors are placed with the player's tile and the centring offset known.
			map.loadLevel(actors, player.getTileIndex(), (mapWidth - sourceWidth) / 2);
			if (isTutorial()) {
				// The endless level hides everything from row 10 down except the player's tile.
				map.coverArea(0, 10, mapWidth, mapHeight);
				map.uncoverAt(player.getTileIndex());
			}
			// Centres the camera on the player, clamped to the map; a player exactly at 180 px
			// keeps scroll 0.
			if (player.getPixelX() > 180) {
				scrollX = Math.min(map.getPixelWidth() - 360, player.getPixelX() - 180);
			} else if (player.getPixelX() < 180) {
				scrollX = Math.max(0, player.getPixelX() - 180);
			}
			if (player.getPixelY() > Display2.getHeight() >> 1) {
				scrollY = Math.min(map.getPixelHeight() - Display2.getHeight(), player.getPixelY() - (Display2.getHeight() >> 1));
			} else if (player.getPixelY() < Display2.getHeight() >> 1) {
				scrollY = Math.max(0, player.getPixelY() - (Display2.getHeight() >> 1));
			}
			// Enemies are created after the map is fully built.
			mapState = new MapState(levelData.enemyConfig, map);
			spawnTimer = 0;
			clearMessages();
			if (!keepTextPanel) {
				textPanel.clear();
			}
			// Gold and the HUD figure start equal, so the level begins without a gold animation.
			displayedGold = gold = levelData.startGold;
			// All rows start unused; gold (row 0) is always shown, and goals add their rows below.
			for (byte row = 0; row < resultRows.length; row++) {
				resultRows[row][0] = -1;
			}
			resultRows[0][0] = 0;
			if (!isTutorial()) {
				medalThresholds[0] = levelData.medalBronze;
				medalThresholds[1] = levelData.medalSilver;
				medalThresholds[2] = levelData.medalGold;
			}
			if (levelData.gemCount > 0) {
				resultRows[1][0] = 1;
				resultRows[1][3] = levelData.gemCount - 4;
			}
			if (targets.length > 0) {
				resultRows[2][0] = 2;
				resultRows[2][3] = targets.length;
			}
			if (Progress.treasuresFound != null) {
				for (byte n = 0; n < GameTables.TREASURE_LEVELS.length; n++) {
					if (GameTables.TREASURE_LEVELS[n] == levelIndex) {
						// If this level's treasure was found earlier, its tile (the last of type
						// 49 in the array) is removed and no treasure row is added.
						if (Progress.treasuresFound[n] == 1) {
							// Remove the treasure tile already collected
							int tile = map.getTileCount() - 1;
							while (true) {
								if (tile < 0) {
									break;
								}
								if (map.getTileTypeAt(tile) == 49) {
									map.placeTile(tile, -99, -98, true, false);
									break;
								}
								tile--;
							}
							break;
						}
						resultRows[3][0] = 3;
						resultRows[3][3] = 1;
						break;
					}
				}
			}
			// Levels without a surface goal count it as already met.
			if (levelData.surfaceGoal) {
				surfaceReached = false;
				resultRows[4][0] = 4;
				resultRows[4][3] = 1;
			} else {
				surfaceReached = true;
			}
			energyPanel.setSequence(0, 0, true);
			useMessageBox = false;
			randomEvent = -1;
			priceModifierTimer = 0;
			shop.pricePercent = 0;
			deathMessageId = -1;
			moveCounter = 0;
			hitHandled = false;
			nextMessageToPanel = false;
			goldSettled = true;
			spawnStarted = false;
			for (int n = 0; n < 3; n++) {
				medalAnimations[n] = 0;
			}
			// Armed at every load; cleared once the dialog shows or when the surface is reached.
			medalDialogPending = true;
			tutorialLevel = 0;
			timeLeft = 60000;
			tutorialScore = 0;
			newRecord = false;
			levelUpTimer = -1;
			checkpointDelay = -1;
			shieldTimer = 0;
			// The kept panel only survives one reload; the loader is released.
			keepTextPanel = false;
			loadListener = null;
			loader = null;
		}
	}

	/** Bonus and message for reaching a goal */
	private static void awardGoal(int goal) {
		// Every goal pays 2000 gold at once and queues its own hint text.
		gold += 2000;
		if (goal == 3) {
			queueMessage(Progress.hintTexts[2]);
			return;
		}
		if (goal == 1) {
			queueMessage(Progress.hintTexts[3]);
			return;
		}
		if (goal == 2) {
			queueMessage(Progress.hintTexts[4]);
			return;
		}
		if (goal == 4) {
			queueMessage(Progress.hintTexts[5]);
		}
	}

	/** Pauses the game */
	public final void pause() {
		// Closes the action bar, then fills the pause panel with current results.
		if (actionBar.isSpinning()) {
			actionBar.progress = -1;
		}
		paused = true;
		computeResults();
		softKeysDirty = true;
		clearMessages();
	}

	/**
	 * A shake only ever lengthens the current one.
	 */
	private void shake(int duration) {
		if (duration > shakeTimer) {
			shakeTimer = duration;
		}
	}

	/** Adds a message to the queue (at most 3) */
	public static void queueMessage(String message) {
		// Fills the first empty slot; a fourth message while three are waiting is dropped.
		for (byte n = 0; n < messageQueue.length; n++) {
			if (messageQueue[n] == null) {
				messageQueue[n] = message;
				return;
			}
		}
	}

	/**
	 * Also closes the showing box.
	 */
	private void clearMessages() {
		for (byte n = 0; n < messageQueue.length; n++) {
			messageQueue[n] = null;
		}
		messageBox = null;
	}

	/** Removes the first message and moves the rest up */
	private void nextMessage() {
		// Shifts the queue up one slot and stops at the first gap.
		if (messageQueue[0] != null) {
			messageQueue[0] = null;
			messageBox = null;
			for (byte n = 1; n < messageQueue.length; n++) {
				if (messageQueue[n] == null) {
					return;
				}
				messageQueue[n - 1] = messageQueue[n];
				messageQueue[n] = null;
			}
		}
	}

	public static void setFonts(BitmapFont title, BitmapFont banner, BitmapFont small, BitmapFont text) {
		titleFont = title;
		bannerFont = banner;
		smallFont = small;
		textFont = text;
	}

	/** Revives the player on the start tile */
	private void respawnAtStart() {
		int count = map.getTileCount();
		// Puts the player on the first tile of type 12 in array order.
		for (int tile = 0; tile < count; tile++) {
			if (map.getTileTypeAt(tile) == 12) {
				player.setEnabled(true);
				player.setTilePosition(tile % map.getMapWidth(), tile / map.getMapWidth());
				return;
			}
		}
	}

	public final int getLevelIndex() {
		return levelIndex;
	}

	/** Checks whether a checkpoint is reached and shows its message */
	private void checkCheckpoint(int tile) {
		if (checkpointTiles != null) {
			for (int n = 0; n < checkpointTiles.length; n++) {
				// Checkpoints trigger in order; each is used once by setting its tile to -1.
				if (checkpointTiles[n] == tile && (checkpointIndex == -1 || n == checkpointIndex + 1)) {
					// Type 2 checkpoints are skipped for good if this level's treasure was already
					// found.
					if (checkpointTypes[n] == 2) {
						for (byte t = 0; t < GameTables.TREASURE_LEVELS.length; t++) {
							if (GameTables.TREASURE_LEVELS[t] == levelIndex && Progress.treasuresFound[t] == 1) {
								checkpointTiles[n] = -1;
								return;
							}
						}
					}
					if (checkpointTypes[n] == 3 || checkpointTypes[n] == 2) {
						nextMessageToPanel = true;
					}
					checkpointIndex = n;
					checkpointTiles[n] = -1;
					// Type 1 drains the whole energy pool.
					if (checkpointTypes[n] == 1) {
						consumeEnergy(lives * 40 + energy);
					}
					queueMessage(checkpointMessages[n]);
					return;
				}
			}
		}
	}

	/**
	 * The endless level doubles as the tutorial, so both names share this check.
	 */
	private boolean isTutorial() {
		if (levelIndex == GameTables.ENDLESS_LEVEL) {
			return true;
		}
		return false;
	}

	public final int getTutorialScore() {
		return tutorialScore;
	}

	/** Shows a dialog and moves to the given state */
	public final void showDialog(int textIndex, int newState) {
		// Opening a dialog closes the action bar first.
		if (actionBar.isSpinning()) {
			actionBar.startSpin();
		}
		dialog = new Menu();
		dialog.setLayout(1, 1, 3);
		dialog.setFonts(titleFont, bannerFont, textFont);
		dialog.setStyle(8);
		dialog.addItem(0, 1, Progress.dialogTexts[textIndex], null, -1);
		// A 288 px wide dialog, at most 80% of the screen high, centred by `paint`.
		int height = dialog.measureHeight(288, (Display2.getHeight() << 3) / 10);
		dialog.setSize(288, height);
		dialog.layout();
		requestState(newState);
		clearInput();
	}

	/**
	 * Rows above 4 are the surface, so tile row 4 is depth 1 and row 14 is depth 11.
	 */
	private int getDepth() {
		return player.getTileY() - 4 + 1;
	}

	/** Draws the tutorial's depth lines every 10 rows */
	private void drawDepthMarkers(Graphics graphics, int viewY) {
		if (!isTutorial()) {
			return;
		}
		int screenHeight = Display2.getHeight();
		int row;
		// Starts at the first multiple of 10 at or after 10 rows above the view; for example,
		// first row 23 gives row 20.
		for (row = map.getFirstRow() - 10; row % 10 != 0; row++) {
		}
		int level = row / 10;
		// Lines sit at map row `row + 4`, matching `getDepth`'s surface offset, and repeat every
		// 560 px (10 rows).
		int y = (row + 4) * 56;
		int n = 0;
		// Draws enough lines to cover the screen height plus two; level 0 gets none, and levels
		// not yet reached use the next-level marker.
		while (n < 2 + screenHeight / 56 / 10) {
			if (level != 0) {
				if (level > tutorialLevel) {
					depthMarkerNext.draw(graphics, 0, y - viewY);
				} else {
					depthMarker.draw(graphics, 0, y - viewY);
				}
				Bounds bounds = depthMarker.getBounds(0);
				int lineX = bounds.width;
				MathUtil.drawTiled(graphics, depthLine, lineX, y - viewY, 360 - lineX);
			}
			y += 560;
			n++;
			level++;
		}
	}

	public final void resetTutorialHints(boolean ignored) {
		tutorialHintsShown = false;
	}

	public final boolean isTextPanelOpen() {
		return textPanel.hasDialog();
	}

	public final boolean isTreasurePopupActive() {
		if (treasurePopup != null && treasurePopup.state != 0) {
			return true;
		}
		return false;
	}
}
