import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ゲームプレイ画面。地形、プレイヤー、ショップ、HUD、結果表示などを管理する。
 */
public final class GameScreen
{
	private int keyHeld;
	private int keyLatched;
	private int softKeyCommand = -1;
	private int state;
	private int nextState;
	private int fadeTimer;
	private int stateTimer;
	private int frameAccumulator;
	private boolean useMessageBox;
	private boolean softKeysDirty;
	private boolean nextMessageToPanel;
	private boolean tutorialHintsShown;
	private int levelIndex;
	public boolean paused;
	private int nextMedal;
	private int[] medalThresholds = new int[3];
	private int[] medalAnimations = new int[3];
	private boolean treasureFound;
	private boolean surfaceReached;
	private boolean gemGoalReached;
	private boolean medalDialogPending;
	private DiggerController player;
	private boolean hitHandled;
	private MapState mapState;
	private int spawnTimer;
	private boolean spawnStarted;
	private TileMap map;
	private int scrollX;
	private int scrollY;
	private int targetScrollX;
	private int targetScrollY;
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
	private int lives;
	private int energy;
	private int moveCounter;
	private int energyWarningsLeft;
	private TokenTray actionBar;
	private static int displayedGold;
	public static int gold;
	private int goldAnimTimer;
	public static int selectedWorld;
	private MenuPanel shop;
	public static int bonusScore;
	private int priceModifierTimer;
	private int revealIndex = 0;
	private int revealDelay = 0;
	private int[] revealTiles = null;
	private Menu dialog;
	private byte hintState;
	private Animation hintSpriteA;
	private Animation hintSpriteB;
	public TreasurePopup treasurePopup;
	private BuildingManager tileMarks;
	private BuildPlan buildPlan;
	private Spawner spawner;
	private EventLog eventLog;
	private int shakeTimer;
	private Animation blastMarker;
	private Animation bigBlastMarker;
	private EffectSpawner effects;
	private static String[] messageQueue = new String[3];
	private int messageTimer;
	private Menu messageBox;
	private int messageOffset;
	private int messageSpeed;
	private AudioPlayer textPanel;
	private int deathMessageId;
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
	private byte medalCount;
	private int medalsShown;
	private int[][] resultRows = new int[8][4];
	private Animation[] resultSprites;
	private Animation starSprite;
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
	private int goldChunksToCash;
	public static boolean goldSettled;
	private int cashTimer;
	private Animation eventGoodSprite;
	private Animation eventBadSprite;
	private Animation eventBanner;
	private Animation eventBannerEnd;
	private int randomEvent;
	private boolean randomEventGood;
	private String eventText;
	private int shieldTimer;
	private boolean[] eventsEnabled;
	private int collectedTarget;
	private int[][] targets;
	private Animation targetSprite;
	private int[] tileCosts;
	private boolean keepTextPanel;
	public static LevelData levelData;
	private int mapWidth;
	private int mapHeight;
	private int sourceWidth;
	private Actor[] actors;
	private ResourceLoader loader;
	private LoadListener loadListener;
	public static BitmapFont titleFont;
	public static BitmapFont bannerFont;
	public static BitmapFont smallFont;
	public static BitmapFont textFont;
	private int[] checkpointTiles;
	private boolean[] checkpointMessageSticky;
	private int[] checkpointTypes;
	private String[] checkpointMessages;
	private int[] checkpointKeyMasks;
	private int checkpointIndex = -1;
	private Animation checkpointSprite;
	private int checkpointDelay;
	private int timeLeft;
	private int tutorialScore;
	private int tutorialLevel;
	private boolean newRecord;
	private int levelUpTimer;
	private Animation depthMarker;
	private Animation depthMarkerNext;
	private Animation depthLine;
	private Animation scorePanel;
	private Animation timePanel;
	private Animation levelUpBanner;
	private Animation levelUpDigits;

	/** ゲームプレイ画面を構築 */
	public GameScreen() {
		treasurePopup = new TreasurePopup();
		selectedWorld = 0;
	}

	/** 現在のゲーム状態を返す */
	public final int getState() {
		return state;
	}

	/** アクションバーの選択をリセット */
	public final void resetActionBar() {
		if (actionBar != null) {
			actionBar.resetSelection();
		}
	}

	/** ゲーム画面の各部を段階的に初期化する */
	public final void init(int part) {
		switch (part) {
		case 0:
			if (actionBar == null) {
				actionBar = new TokenTray();
				return;
			}
			break;
		case 1:
			buildPlan = new BuildPlan();
			return;
		case 2:
			shop = new MenuPanel();
			return;
		case 3:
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
				textPanel.load();
			}
			blastMarker = AnimationCache.getAnimation(131099);
			bigBlastMarker = AnimationCache.getAnimation(131100);
			hudBackground = AnimationCache.getAnimation(131199);
			energyPanel = AnimationCache.getAnimation(131101);
			energyFill = AnimationCache.getAnimation(131102);
			energyPanel.setAnimation(0, 0, true);
			medalUp = AnimationCache.getAnimation(131228);
			medalUp.setAnimation(0, 1, false);
			medalDown = AnimationCache.getAnimation(131227);
			medalDown.setAnimation(0, 1, false);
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
			(bagShake = AnimationCache.getAnimation(131107)).setAnimation(0, 0, true);
			(bagCash = AnimationCache.getAnimation(131108)).setAnimation(0, 0, true);
			eventGoodSprite = AnimationCache.getAnimation(131115);
			eventBadSprite = AnimationCache.getAnimation(131116);
			eventBanner = AnimationCache.getAnimation(131117);
			eventBannerEnd = AnimationCache.getAnimation(131118);
			targetSprite = AnimationCache.getAnimation(131119);
			hintSpriteA = new Animation(SpriteData.loadCached(131120, false));
			hintSpriteB = new Animation(SpriteData.loadCached(131121, false));
			mapButton = new Animation(SpriteData.load(131268));
			resultSprites = new Animation[] { AnimationCache.getAnimation(131122), AnimationCache.getAnimation(131123),
					AnimationCache.getAnimation(131124), AnimationCache.getAnimation(131125),
					AnimationCache.getAnimation(131126), AnimationCache.getAnimation(131174),
					AnimationCache.getAnimation(131127) };
			starSprite = AnimationCache.getAnimation(131128);
			resultBackground = AnimationCache.getAnimation(131129);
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

	/** 次のフェーズへの遷移をリクエストする */
	public final void requestState(int newState) {
		nextState = newState;
		if (nextState == 7) {
			state = -1;
		}
	}

	/** 結果画面用の集計を行う */
	private void computeResults() {
		for (byte row = 0; row < resultRows.length; row++) {
			resultRows[row][1] = 0;
			resultRows[row][2] = 0;
		}
		medalCount = 0;
		medalsShown = 0;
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
		if (medalCount <= 0 && !isTutorial()) {
			nextMedalText = MathUtil.formatNumber(levelData.medalBronze, true);
		}
		resultSprites[5].setFrame(0);
		resultSprites[6].setFrame(0);
		for (byte row = 0; row < resultRows.length; row++) {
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
				resultRows[1][2] = map.getGemsCollected();
				if (resultRows[1][2] > resultRows[1][3]) {
					gemsText = new StringBuffer().append(resultRows[1][3]).append(" / ").append(resultRows[1][3]).toString();
					break;
				}
				gemsText = new StringBuffer().append(resultRows[1][2]).append(" / ").append(resultRows[1][3]).toString();
				break;
			case 2:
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
				scoreResultText = MathUtil.formatNumber(resultRows[5][1], true);
				break;
			case 6:
				bestResultText = MathUtil.formatNumber(resultRows[6][1], true);
				break;
			default:
				break;
			}
		}
		goldResultText = MathUtil.formatNumber(resultRows[0][1], true);
	}

	/** 地上到達が目標に含まれているか */
	private boolean hasSurfaceGoal(int ignored) {
		for (byte row = 0; row < resultRows.length; row++) {
			if (resultRows[row][0] == 4) {
				return true;
			}
		}
		return false;
	}

	/** 探知イベント。選ばれたタイルへ順にスクロールして表示する */
	private void updateReveal(int step) {
		if (revealTiles == null) {
			revealIndex = 0;
			revealDelay = 0;
			revealTiles = new int[state == 13 ? 3 : 12];
			for (byte n = 0; n < revealTiles.length; n++) {
				revealTiles[n] = map.pickRevealTile(state == 13, player.getTileX(), player.getTileY());
				map.reveal(revealTiles[n] % map.getColumns(), revealTiles[n] / map.getColumns(), 1, 1);
			}
			for (byte n = 0; n < revealTiles.length; n++) {
				map.conceal(revealTiles[n] % map.getColumns(), revealTiles[n] / map.getColumns(), 1, 1);
			}
			if (revealTiles[0] > -1) {
				int x = revealTiles[revealIndex] % map.getColumns() * 56 - 180;
				int y = revealTiles[revealIndex] / map.getColumns() * 56 - (Display2.getHeight() >> 1);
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
			shop.pendingEffect = -1;
			revealTiles = null;
			return;
		}
		if (revealDelay > 0) {
			revealDelay -= step;
			if (revealDelay >= 0) {
				return;
			}
			revealDelay = 0;
		}
		if (revealIndex <= revealTiles.length) {
			if (targetScrollX == -1 && targetScrollY == -1) {
				int x = revealTiles[revealIndex] % map.getColumns();
				int y = revealTiles[revealIndex] / map.getColumns();
				map.reveal(x, y, 1, 1);
				revealDelay = 200;
				revealIndex++;
				if (revealIndex < revealTiles.length && revealTiles[revealIndex] > -1) {
					int nextX = revealTiles[revealIndex] % map.getColumns() * 56 - 180;
					int nextY = revealTiles[revealIndex] / map.getColumns() * 56 - (Display2.getHeight() >> 1);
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
				revealIndex = revealTiles.length + 1;
				setScrollTarget(player.getTileX() * 56, player.getTileY() * 56);
				return;
			}
			updateScroll(step);
			return;
		}
		if (targetScrollX == -1 && targetScrollY == -1) {
			if (state == 13) {
				requestState(1);
			} else {
				shop.pendingEffect = -1;
				revealIndex = 0;
			}
			revealTiles = null;
			return;
		}
		updateScroll(step);
	}

	/** フレーム更新。状態遷移・ゲーム進行・入力処理を行う */
	public final int update(int elapsed) {
		if (nextState != -1) {
			switch (nextState) {
			case 1:
				if (state != 3 && state != 14) {
					break;
				}
				FlagRegistry.menuDirty = true;
				break;
			case 3:
				FlagRegistry.menuDirty = true;
			case 4:
				clearMessages();
				if (displayedGold != gold) {
					displayedGold = gold;
					player.clearGoldChunks();
					goldSettled = true;
					goldAnimTimer = 0;
					goldChunksToCash = 0;
					effects.reset();
				}
				if (nextState == 3) {
					shop.open(0, displayedGold, player.getGoldChunks() * 1000, levelIndex, actionBar, this);
				} else {
					shop.open(1, displayedGold, player.getGoldChunks() * 1000, levelIndex, actionBar, this);
				}
				cursorX = 56 * (player.getTileX() - 2) << 7;
				cursorY = 56 * (player.getTileY() - 2) << 7;
				cursorTileX = (cursorX >> 7) / 56;
				cursorTileY = (cursorY >> 7) / 56;
				if (nextState == 3) {
					if (!FlagRegistry.shopTutorialShown) {
						textPanel.show(Display2.getText(120), 1);
						FlagRegistry.shopTutorialShown = true;
						FlagRegistry.saveRequested = true;
					}
					shop.refresh();
				} else if (!FlagRegistry.mapTutorialShown) {
					textPanel.show(Display2.getText(121), 0);
					FlagRegistry.mapTutorialShown = true;
					FlagRegistry.saveRequested = true;
				}
				break;
			case 5:
				FlagRegistry.menuDirty = true;
				bronzeText = MathUtil.formatNumber(levelData.medalBronze, true);
				silverText = MathUtil.formatNumber(levelData.medalSilver, true);
				goldText = MathUtil.formatNumber(levelData.medalGold, true);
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
					FlagRegistry.introTexts[2] = Display2.format(Display2.getText(254),
							new String[] { new StringBuffer().append("").append(levelData.gemCount - 4).toString() });
				}
				if (targets.length > 0) {
					showTargetGoal = true;
					FlagRegistry.introTexts[3] = Display2.format(Display2.getText(255),
							new String[] { new StringBuffer().append("").append(targets.length).toString() });
				}
				if (FlagRegistry.treasuresFound != null) {
					for (byte n = 0; n < GameTables.treasureLevels.length; n++) {
						if (GameTables.treasureLevels[n] == levelIndex && FlagRegistry.treasuresFound[n] == 0) {
							showTreasureGoal = true;
							break;
						}
					}
				}
				if (levelData.surfaceGoal) {
					showSurfaceGoal = true;
				}
				break;
			case 7:
				FlagRegistry.menuDirty = true;
				textPanel.clear();
				clearMessages();
				actionBar.selected = -1;
				resultTimer = 0;
				if (FlagRegistry.replayMode) {
					FlagRegistry.saveRequested = true;
					FlagRegistry.returnToMenu = true;
					computeResults();
					break;
				}
				if (gold >= FlagRegistry.bestGold[levelIndex]) {
					FlagRegistry.bestGold[levelIndex] = gold;
					FlagRegistry.totalBonus += bonusScore;
				}
				computeResults();
				FlagRegistry.previousMedals = FlagRegistry.medals[levelIndex] >= 0 ? (int) FlagRegistry.medals[levelIndex] : 0;
				if (medalCount > FlagRegistry.previousMedals) {
					FlagRegistry.medals[levelIndex] = medalCount;
					FlagRegistry.unlocks[levelIndex] = 1;
				}
				FlagRegistry.saveRequested = true;
				break;
			default:
				break;
			}
			if (state == 6 && nextState != 6 && nextState != -1) {
				if (levelIndex < GameTables.levelIntroMessages.length) {
					boolean show = true;
					if (levelIndex == GameTables.tutorialLevel) {
						if (tutorialHintsShown) {
							show = false;
						} else {
							tutorialHintsShown = true;
						}
					}
					if (show) {
						for (byte n = 0; n < GameTables.levelIntroMessages[levelIndex].length; n += 2) {
							textPanel.show(Display2.getText(GameTables.levelIntroMessages[levelIndex][n + 1]),
									GameTables.levelIntroMessages[levelIndex][n]);
						}
					}
				}
				if (!isTutorial()) {
					nextMedal = 0;
					if (levelIndex != 0) {
						useMessageBox = true;
						queueMessage(Display2.format(FlagRegistry.hintTexts[0],
								new String[] { MathUtil.formatMoney(medalThresholds[nextMedal]) }));
					} else {
						checkCheckpoint(player.getTileIndex());
					}
					goalIcons = null;
				}
			}
			state = nextState;
			nextState = -1;
			stateTimer = 0;
			resume();
			clearInput();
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
		if (frameAccumulator < 16) {
			return 0;
		}
		int step;
		if ((step = frameAccumulator) > 333) {
			step = 333;
		}
		frameAccumulator = 0;
		if (levelIndex >= 2 && (state == 1 || state == 2) && !paused) {
			FlagRegistry.showHelpKey = true;
		} else {
			FlagRegistry.showHelpKey = false;
		}
		if (paused) {
			handleInput(step);
			return 0;
		}
		stateTimer += step;
		if (state != 3 && state != 4) {
			if (state == 6) {
				if (textPanel.isEmpty()) {
					requestState(1);
				} else {
					requestState(1);
				}
			} else if (state == 12) {
				dialog.update(step);
			} else if (state == 7) {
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
					goldResultText = MathUtil.formatNumber(resultRows[0][1], true);
					if (medalCount > 0) {
						medalsShown = resultTimer / (1000 / medalCount);
					} else if (!isTutorial() && resultTimer >= 1000) {
						textPanel.show(Display2.getText(GameTables.failTips[MathUtil.random() % GameTables.failTips.length]), 0);
					}
				}
				if (medalCount > 0) {
					resultSprites[5].update(step);
					if (resultSprites[5].isFinished()) {
						resultSprites[5].setFrame(0);
					}
				} else {
					resultSprites[6].update(step);
					if (resultSprites[6].isFinished()) {
						resultSprites[6].setFrame(0);
					}
				}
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
				if (state == 2) {
					arrowUp.update(step);
					arrowRight.update(step);
					arrowDown.update(step);
					arrowLeft.update(step);
					if (scrollingUp) {
						arrowUpActive.update(step);
					}
					if (scrollingDown) {
						arrowDownActive.update(step);
					}
					if (scrollingRight) {
						arrowRightActive.update(step);
					}
					if (scrollingLeft) {
						arrowLeftActive.update(step);
					}
				} else if (state == 1) {
					if (randomEvent != -1) {
						updateRandomEvent(step);
					}
					checkGoldCash();
					updateTargets(step);
					if (player.getCollectedGold() > 0) {
						gold += player.getCollectedGold();
						goldAnimTimer = 1;
						player.clearCollectedGold();
					}
					if (actionBar.isExpanded()) {
						blastMarker.update(step);
						bigBlastMarker.update(step);
					}
				} else if (state == 8) {
					fadeTimer += step;
					if (fadeTimer >= 500) {
						if (hasSurfaceGoal(4)) {
							byte[] start = levelData.startPosition;
							player.setTile(start[0] + (mapWidth - sourceWidth) / 2, start[1]);
							player.setAlive(true);
						} else {
							respawnAtStart();
						}
						centerOn(player.getX(), player.getY());
						scrollX = targetScrollX;
						scrollY = targetScrollY;
						requestState(9);
					}
				} else if (state == 9) {
					fadeTimer -= step;
					if (fadeTimer <= 0) {
						requestState(1);
						if (deathMessageId == 69) {
							textPanel.show(Display2.getText(deathMessageId), 0);
						} else {
							textPanel.show(Display2.getText(deathMessageId), 1);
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
				updateScroll(step);
				updateHud(step);
				player.update(step, effects, mapState);
				int cost;
				if ((cost = player.takePendingCost()) > 0) {
					afterMove(cost);
				}
				if (!surfaceReached && player.getTileY() < 4) {
					medalDialogPending = false;
					surfaceReached = true;
					awardGoal(4);
				}
				if (player.consumeBagEmptied()) {
					bagIdle.setAnimation(0, 1, true);
				}
				if (player.consumeBonusPickup()) {
					tutorialScore += 1250 * (tutorialLevel + 1);
					effects.spawn(12, player.getX(), player.getY() - player.getHeight() * 3 / 4, 1250 * (tutorialLevel + 1));
				}
				boolean arrived = player.consumeArrived();
				if (!isTutorial()) {
					int tileX = player.getX() / 56;
					int tileY = player.getY() / 56;
					int overlay = map.getTileAt(tileX, tileY);
					if (overlay == 53) {
						killPlayer(69);
					} else if (map.getBackgroundTile(tileX + tileY * map.getColumns()) == 57) {
						killPlayer(66);
					}
					if (mapState.update(step)) {
						if (player.getMoveState() == 0 && mapState.checkPlayer(player, false)) {
							absorbHit();
						}
					} else if (!arrived && mapState.checkPlayer(player, true)) {
						absorbHit();
					}
					updateSpawns();
					if (eventLog.update(step, map, effects)) {
						mapState.refresh(map);
					}
					tileMarks.update(step);
				}
				if ((state == 1 || state == 10) && targetScrollX == -1 && !actionBar.isActive()) {
					centerOnPlayer();
				}
				map.update(step, effects, mapState);
				boolean nearTop = map.getFirstVisibleRow() <= 4;
				if (effects.update(step, nearTop) == 15 && goldSettled) {
					player.addGoldChunk();
				}
				checkMapEvents();
				boolean spawned = spawner.update(step, map, eventLog);
				if (!isTutorial() && spawned) {
					mapState.refresh(map);
					if (map.isBuried(player.getTileIndex())) {
						if (hasSurfaceGoal(4)) {
							killPlayer(69);
						} else {
							killPlayer(66);
						}
						if (actionBar.isActive()) {
							actionBar.toggle();
						}
					}
				}
				if (isTutorial() && state != 11) {
					if (!actionBar.isActive() && !textPanel.isModal() && state != 5 && state != 7 && !paused) {
						timeLeft -= step;
					}
					if (levelUpTimer >= 0) {
						levelUpTimer += step;
						if (levelUpTimer > 3000) {
							levelUpTimer = -1;
						}
					}
					depthMarkerNext.update(step);
					depthMarker.update(step);
					if (arrived && getDepth() == 1 + (tutorialLevel + 1) * 10) {
						int bonusTime = 25000 - tutorialLevel * 1500;
						tutorialLevel++;
						levelUpTimer = 0;
						if (bonusTime > 0) {
							timeLeft += bonusTime;
							effects.spawn(16, player.getX(), player.getY() - player.getHeight() / 2, bonusTime / 1000);
						}
					}
					if (timeLeft <= 0) {
						actionBar.clear();
						if (tutorialScore > FlagRegistry.tutorialBest) {
							FlagRegistry.tutorialBest = tutorialScore;
							newRecord = true;
						}
						requestState(7);
					}
				}
				if (arrived) {
					map.updateDepth(player.getTileY());
					map.revealAround(player.getTileIndex());
					checkHazards();
					checkCheckpoint(player.getTileIndex());
					if (mapState.checkPlayer(player, false)) {
						absorbHit();
					}
					hitHandled = false;
				}
				if (actionBar.update(step) == 1) {
					updateSoftKeys();
				}
				updateMedals();
				if (textPanel.isEmpty()) {
					if (hintState == 1) {
						hintSpriteA.update(step);
						if (hintSpriteA.isFinished()) {
							hintState = 2;
							requestState(4);
							hintSpriteA.setFrame(0);
						}
					} else if (hintState == 2) {
						hintSpriteB.update(step);
						if (hintSpriteB.isFinished()) {
							hintState = 0;
							hintSpriteB.setFrame(0);
						}
					}
				}
			}
		} else {
			MenuPanel panel = shop;
			int result;
			shopUpdate: {
				if (panel.page != panel.requestedPage) {
					panel.page = panel.requestedPage;
					panel.refresh();
					if (panel.page == 1) {
						if (panel.itemIds[panel.selectedIndex] == -1) {
							panel.title = "";
						} else {
							panel.title = Display2.getText(122);
						}
					} else if (panel.page == 2) {
						panel.activateItem(panel.itemIds[panel.selectedIndex], (byte) 1);
					} else if (panel.page == 3) {
						panel.closed = true;
						panel.frameSprites = null;
						panel.backgroundTile = null;
						panel.extraSprites = null;
						panel.overlaySprite = null;
						result = 2;
						break shopUpdate;
					}
				}
				if (panel.slideOffset > 0) {
					if (panel.slideOffset == 200) {
						panel.itemName = Display2.getText(panel.nameIds[panel.itemIds[panel.selectedIndex]]);
						panel.previewItem(panel.itemIds[panel.selectedIndex]);
					}
					panel.slideOffset -= step;
					if (panel.slideOffset < 0) {
						panel.slideOffset = 0;
					}
				} else if (panel.slideOffset < 0) {
					if (panel.slideOffset == -200) {
						panel.itemName = Display2.getText(panel.nameIds[panel.itemIds[panel.selectedIndex]]);
						panel.previewItem(panel.itemIds[panel.selectedIndex]);
					}
					panel.slideOffset += step;
					if (panel.slideOffset > 0) {
						panel.slideOffset = 0;
					}
				} else {
					panel.descriptionBox.update(step);
				}
				timers: {
					if (panel.mode == 1 && panel.closeTimer > 0) {
						panel.closeTimer -= step;
						if (panel.closeTimer <= 0) {
							panel.requestedPage = 3;
							break timers;
						}
					}
					if (panel.lockTimer > 0) {
						Display2.clearSoftKeys();
						panel.lockTimer -= step;
						if (panel.lockTimer <= 0) {
							panel.requestedPage = 0;
							panel.lockTimer = 0;
						}
					}
					if (panel.page == 2 && panel.pendingEffect == -1) {
						panel.requestedPage = 0;
					}
					if (panel.confirmPopup != null) {
						panel.confirmPopup.update(step);
						if (panel.confirmPopup.getState() == 0) {
							panel.confirmPopup = null;
							panel.requestedPage = panel.page;
							panel.page = -1;
						}
					}
					if (!panel.closed) {
						if (panel.animatingSelect) {
							panel.selectTimer += step;
							if (panel.selectTimer >= panel.frameSprites[3].getDuration() - 1 || panel.slideOffset != 0) {
								panel.selectTimer = 0;
								panel.frameSprites[3].setFrame(0);
								panel.animatingSelect = false;
							}
						}
						if (panel.rightArrowTimer > 0) {
							panel.rightArrowTimer -= step;
							panel.frameSprites[1].update(step);
							if (panel.rightArrowTimer <= 0) {
								panel.frameSprites[1].setFrame(0);
							}
						}
						if (panel.leftArrowTimer > 0) {
							panel.leftArrowTimer -= step;
							panel.frameSprites[0].update(step);
							if (panel.leftArrowTimer <= 0) {
								panel.frameSprites[0].setFrame(0);
							}
						}
					}
				}
				result = 0;
			}
			if (state == 3 && gold != shop.gold) {
				goldAnimTimer = 1;
				gold = shop.gold;
			}
			if (result == 2) {
				requestState(1);
			}
			int effect;
			if ((effect = shop.pendingEffect) != -1) {
				if (effect == 7) {
					updateReveal(step);
					handleInput(step);
					return 0;
				}
				if (effect == 8) {
					map.reveal(cursorTileX, cursorTileY, 4, 4);
				} else if (effect == 9) {
					energy += 20;
					energyPanel.setAnimation(0, 0, true);
					textPanel.show(shop.getHintText(), 1);
				} else if (effect == 10) {
					textPanel.show(Display2.getText(142), 1);
				}
				shop.pendingEffect = -1;
			}
			updateMedals();
			updateHud(step);
		}
		if (checkpointTiles != null) {
			checkpointSprite.update(step);
			if (checkpointDelay >= 0) {
				checkpointDelay += step;
				if (checkpointDelay >= 2000) {
					checkpointDelay = -1;
				}
			}
		}
		if (!textPanel.isEmpty()) {
			textPanel.update(step);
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
				FlagRegistry.menuDirty = true;
				if (lives * 40 + energy <= 0) {
					requestState(7);
				}
			}
		}
		// 画面上部のメッセージボックスをスライド表示する
		if (state != 2) {
			if (messageBox != null) {
				if (messageTimer < 5000) {
					if (messageOffset < 0) {
						messageOffset += step * messageSpeed;
						if (messageOffset >= 0) {
							messageOffset = 0;
						}
					} else {
						messageTimer += step;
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
				if (treasurePopup.state == 0 && !panelBusy) {
					if (!nextMessageToPanel && (useMessageBox || levelIndex > 2)) {
						useMessageBox = false;
						messageBox = new Menu();
						messageBox.setLayout(1, 1, 1);
						messageBox.setFonts(titleFont, bannerFont, textFont);
						messageBox.setStyle(8);
						messageBox.addItem(0, 1, messageQueue[0], (Image[]) null, -1);
						int panelWidthValue = energyPanel.getWidth();
						int width = Math.max(energyPanel.getOffsetY() + 360 - panelWidthValue * 3 / 2, 180);
						int height = messageBox.measureHeight(width, Display2.getHeight() / 2);
						messageBox.setSize(width, height);
						messageBox.layout();
						messageTimer = 0;
						messageOffset = -(messageBox.getHeight() << 7);
						messageSpeed = 30 + (messageBox.getHeight() / bannerFont.getHeight() << 2);
						softKeysDirty = true;
					} else {
						textPanel.show(messageQueue[0], 0);
						nextMessageToPanel = false;
						nextMessage();
					}
				}
			}
		}
		if (textPanel.isModal() && actionBar.isActive()) {
			actionBar.selected = -1;
		}
		if (shakeTimer > 0) {
			shakeTimer -= step;
		}
		int inputResult;
		if ((inputResult = handleInput(step)) != 0) {
			return inputResult;
		}
		return 0;
	}

	/** 換金タイル上で袋の金塊を換金する */
	private void checkGoldCash() {
		int tileType;
		if (goldChunksToCash == 0 && goldAnimTimer == 0 && player.getGoldChunks() > 0
				&& ((tileType = player.getTileType()) != 13 && tileType != 14 && tileType != 11 && tileType != 12
						&& tileType != 26 && tileType != 27 && tileType != 28 ? 0 : 1) != 0) {
			if (!player.hasBag()) {
				bagCash.setAnimation(0, 1, true);
			}
			gold += player.getGoldChunks() * 1000;
			goldAnimTimer = 1;
			cashTimer = 0;
			goldChunksToCash = player.getGoldChunks();
			effects.spawn(12, player.getX(), player.getY() - player.getHeight() / 2, goldChunksToCash * 1000);
		}
	}

	/** プレイヤーを死亡させ、フェードアウトを開始する */
	private void killPlayer(int messageId) {
		if (state == 1 || state == 2) {
			player.setAlive(false);
			deathMessageId = messageId;
			requestState(8);
			fadeTimer = 0;
			actionBar.setEnabled(false);
		}
	}

	/** プレイヤー位置の危険地形を判定 */
	private void checkHazards() {
		int hazard;
		if (((hazard = eventLog.getHazard(player.getTileIndex())) == 2 || hazard == 11 || hazard == 3) && !absorbHit()) {
			killPlayer(67);
		}
		int below;
		if (player.isHanging() && !map.hasGround(player.getTileIndex())
				&& ((below = eventLog.getHazard(player.getTileIndex() + map.getColumns())) == 2 || below == 11 || below == 3)) {
			absorbHit();
		}
	}

	/** 被弾を処理する。耐えられなければ false */
	private boolean absorbHit() {
		if (!hitHandled && !player.isInvulnerable()) {
			if (!player.handleHit(mapState)) {
				return false;
			}
			hitHandled = true;
			if (player.getGoldChunks() > 0) {
				effects.spawnDust(player.getTileX() * 56 + 28, player.getTileY() * 56 + 28);
				effects.spawn(12, player.getX(), player.getY() - player.getHeight() / 2, -1000);
				player.loseGoldChunk();
			}
		}
		return true;
	}

	/** 地形から発生したイベント（宝物・ランダムイベント等）を処理 */
	private void checkMapEvents() {
		int event;
		if ((event = map.consumeEvent()) == 1) {
			treasureFound = true;
			awardGoal(3);
			for (byte n = 0; n < GameTables.treasureLevels.length; n++) {
				if (GameTables.treasureLevels[n] == levelIndex) {
					FlagRegistry.treasuresFound[n] = 1;
					FlagRegistry.treasureCount++;
					break;
				}
			}
			if (FlagRegistry.treasureCount >= GameTables.treasureLevels.length) {
				textPanel.show(Display2.getText(80), 0);
				FlagRegistry.unlocks[30] = 3;
			} else {
				textPanel.show(Display2.format(Display2.getText(79),
						new String[] { new StringBuffer().append("")
								.append(GameTables.treasureLevels.length - FlagRegistry.treasureCount).toString() }), 0);
			}
			gold += 1000;
			goldAnimTimer = 1;
			clearMessages();
			treasurePopup.finish(false);
			FlagRegistry.saveRequested = true;
		} else if (event == 0) {
			int tries = 10;
			do {
				randomEvent = MathUtil.random() % 8;
			} while (--tries > 0 && !eventsEnabled[randomEvent]);
			randomEventGood = false;
			eventBadSprite.setAnimation(0, 1, true);
			eventGoodSprite.setAnimation(0, 1, true);
			eventBanner.setAnimation(0, 1, true);
			eventBannerEnd.setAnimation(0, 1, true);
			eventText = FlagRegistry.eventNames[randomEvent];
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
				shop.priceModifier = -50;
				break;
			case 6:
				priceModifierTimer = 40;
				shop.priceModifier = 25;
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
				actionBar.addItems(2, 1);
				updateSoftKeys();
				effects.spawn(17, player.getX(), player.getY() - player.getHeight() / 2, 1);
			} else {
				hintState = 1;
			}
		}
		if (!gemGoalReached && levelData.gemCount > 0 && map.getGemsCollected() >= levelData.gemCount - 4) {
			gemGoalReached = true;
			awardGoal(1);
		}
	}

	/** ランダムイベントの演出と効果 */
	private void updateRandomEvent(int step) {
		eventGoodSprite.update(step);
		eventBadSprite.update(step);
		if (eventGoodSprite.isFinished()) {
			if (randomEvent != -1) {
				switch (randomEvent) {
				case 0:
					shake(3000);
					spawner.spawnAround(map, 30, player.getTileX(), player.getTileY(), shieldTimer > 0);
					break;
				case 1:
					map.triggerCollapse(player.getTileIndex());
					break;
				case 2:
					if (state == 1) {
						randomEvent = -1;
						requestState(13);
						return;
					}
					break;
				case 3:
					effects.spawn(12, player.getX(), player.getY() - player.getHeight() / 2, 5000);
					gold += 5000;
					goldAnimTimer = 1;
					break;
				case 5:
					effects.spawn(13, player.getX(), player.getY() - player.getHeight() * 3 / 4, 40);
					lives++;
					break;
				default:
					break;
				}
				if (randomEvent != 2) {
					randomEvent = -1;
				}
			}
			eventBanner.update(step);
			if (!eventBanner.isFinished()) {
				stateTimer = 0;
			}
			if (stateTimer < 0) {
				stateTimer = Integer.MIN_VALUE;
				eventBannerEnd.update(step);
				if (eventBannerEnd.isFinished()) {
					requestState(1);
				}
			}
		}
	}

	/** ターゲット回収の判定 */
	private void updateTargets(int step) {
		if (targets.length == 0) {
			return;
		}
		if (textPanel.isEmpty()) {
			boolean remaining = false;
			if (collectedTarget > -1) {
				gold += 2000;
				goldAnimTimer = 1;
				map.reveal(player.getTileX() - 3, player.getTileY() - 3, 6, 6);
				collectedTarget = -1;
				effects.spawn(12, player.getX(), player.getY() - player.getHeight() / 2, 2000);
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
			for (byte n = 0; n < targets.length; n++) {
				if (targets[n][2] == 0) {
					remaining = true;
					if (player.getTileX() == targets[n][0] && player.getTileY() == targets[n][1]) {
						textPanel.show(Display2.getText(78), 2);
						targets[n][2] = 1;
						collectedTarget = n;
						break;
					}
				}
			}
			if (remaining) {
				targetSprite.update(step);
			}
		}
	}

	/** 敵の出現タイミングを管理 */
	private void updateSpawns() {
		if (spawnTimer > -1) {
			if ((!spawnStarted || spawnTimer < levelData.spawnInterval) && spawnTimer < levelData.spawnDelay) {
				return;
			}
			spawnStarted = true;
			byte attempt = 0;
			while (attempt < 3) {
				int tileX = MathUtil.random() % map.getColumns();
				int tileY = MathUtil.random() % map.getRows();
				if (player.getTileX() == tileX && player.getTileY() == tileY || !map.isOpen(tileX, tileY)) {
					attempt++;
					continue;
				}
				if (!mapState.spawn(0, tileX, tileY)) {
					spawnTimer = -1;
				}
				break;
			}
			spawnTimer = 0;
		}
	}

	/** HUD のアニメーションと換金演出を更新 */
	private void updateHud(int step) {
		if (isTutorial()) {
			return;
		}
		if (goldAnimTimer > 0) {
			goldAnimTimer += step;
			if (goldAnimTimer >= 500) {
				goldAnimTimer = 0;
				if (goldChunksToCash > 0) {
					player.clearGoldChunks();
					goldSettled = false;
				} else {
					goldSettled = true;
				}
				goldChunksToCash = 0;
			}
		}
		if (goldChunksToCash > 0 && gold > displayedGold && goldAnimTimer > 0 && goldAnimTimer < 500) {
			new StringBuffer().append("mHudNumberOfGoldChunksToCash ").append(goldChunksToCash).toString();
			cashTimer += step;
			int bagHeight = bagSprite.getBounds(0).height;
			while (cashTimer > 500 / goldChunksToCash) {
				cashTimer -= 500 / goldChunksToCash;
				player.loseGoldChunk();
				Bounds target;
				int targetX = (target = goldBar.getBounds(2)).x;
				int targetY = target.y;
				effects.spawnFlying(15, 180 + scrollX, Display2.getHeight() - bagHeight / 2 + scrollY, targetX, Integer.MIN_VALUE, targetY);
			}
		}
		energyPanel.update(step);
		energyFill.update(step);
		bagIdle.update(step);
		bagShake.update(step);
		bagCash.update(step);
		for (int n = 0; n < 3; n++) {
			if (medalAnimations[n] > 0) {
				medalAnimations[n] = Math.min(medalUp.getDuration(), medalAnimations[n] + step);
			} else if (medalAnimations[n] < 0) {
				medalAnimations[n] = Math.max(-medalDown.getDuration(), medalAnimations[n] - step);
			}
		}
		boolean goldMedalShown = medalAnimations[2] == medalUp.getDuration();
		if (medalDialogPending && goldMedalShown) {
			medalDialogPending = false;
			showDialog(0, 12);
		}
	}

	/** キー入力とソフトキーを処理。戻り値が 0 以外なら画面遷移 */
	private int handleInput(int step) {
		if (checkpointDelay >= 0) {
			return 0;
		}
		if (textPanel.isModal()) {
			textPanel.handleKeys(softKeyCommand, keyHeld);
			clearInput();
			return 0;
		}
		if (state != 3 && state != 4) {
			if (actionBar.isActive()) {
				TokenTray bar = actionBar;
				int held = keyHeld;
				int command = softKeyCommand;
				int selectedAction;
				if (bar.isExpanded()) {
					if (command != -1) {
						held = 0;
						if (command == 41) {
							bar.toggle();
							bar.select(bar.currentAction);
							selectedAction = bar.currentAction;
							useAction(selectedAction);
							clearInput();
							return 0;
						}
						if (command == 5) {
							bar.toggle();
						}
					}
					if (!bar.isLocked()) {
						if (bar.getSlotCount() > 1) {
							if ((held & 2) != 0) {
								bar.nextSlot();
							} else if ((held & 1) != 0) {
								bar.previousSlot();
							}
						}
						if ((held & 0x10) != 0) {
							bar.toggle();
							bar.select(bar.currentAction);
							selectedAction = bar.currentAction;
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
			MenuPanel panel = shop;
			int held = keyHeld;
			int latched = keyLatched;
			int command = softKeyCommand;
			boolean handled;
			shopInput: {
				if (panel.confirmPopup == null && panel.lockTimer <= 0) {
					if (command != -1) {
						held = 0;
						if (panel.page == 0) {
							if (command == 40 || command == 45 || command == 0) {
								panel.activateItem(panel.itemIds[panel.selectedIndex], (byte) 0);
								handled = true;
								break shopInput;
							}
							if (command == 5) {
								panel.requestedPage = 3;
								handled = true;
								break shopInput;
							}
						} else if (panel.page == 1) {
							if (command == 10) {
								panel.activateItem(panel.itemIds[panel.selectedIndex], (byte) 1);
							} else if (command == 11) {
								panel.requestedPage = 0;
							}
						} else if (panel.page == 2 && command == 14) {
							GameScreen owner;
							if ((owner = panel.owner).revealTiles != null) {
								for (byte n = 0; n < owner.revealTiles.length; n++) {
									owner.map.reveal(owner.revealTiles[n] % owner.map.getColumns(),
											owner.revealTiles[n] / owner.map.getColumns(), 1, 1);
								}
								owner.revealIndex = owner.revealTiles.length + 1;
								owner.shop.pendingEffect = -1;
								owner.revealDelay = 0;
								owner.revealTiles = null;
							}
							panel.requestedPage = 0;
						}
					}
					if (panel.page == 0) {
						if ((held & 2) == 0 && (latched & 2) == 0) {
							if ((held & 1) == 0 && (latched & 1) == 0) {
								if (((held & 0x10) != 0 || (latched & 0x10) != 0) && panel.slideOffset <= 0) {
									panel.activateItem(panel.itemIds[panel.selectedIndex], (byte) 0);
								}
							} else {
								panel.selectPrevious();
							}
						} else {
							panel.selectNext();
						}
						handled = true;
					} else if (panel.page == 1) {
						if ((held & 0x10) == 0 && (latched & 0x10) == 0) {
							handled = false;
						} else {
							panel.activateItem(panel.itemIds[panel.selectedIndex], (byte) 1);
							handled = true;
						}
					} else {
						handled = true;
					}
				} else {
					handled = true;
				}
			}
			if (shop.page == 1) {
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
				if (cursorTileX < 0) {
					cursorTileX = 0;
					cursorX = 0;
				} else if (cursorTileX + 4 >= map.getColumns()) {
					cursorTileX = map.getColumns() - 4;
					cursorX = cursorTileX * 56 << 7;
				}
				if (cursorTileY < 0) {
					cursorTileY = 0;
					cursorY = 0;
				} else if (cursorTileY + 4 >= map.getRows()) {
					cursorTileY = map.getRows() - 4;
					cursorY = cursorTileY * 56 << 7;
				}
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
					if (!textPanel.isModal()) {
						actionBar.toggle();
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
				if ((keyHeld & 0x10) != 0 || (keyLatched & 0x10) != 0) {
					keyLatched &= ~0x10;
					resume();
					softKeysDirty = true;
					FlagRegistry.showHelpKey = true;
				}
				clearInput();
				return 0;
			}
			if (checkpointIndex != -1) {
				keyHeld &= checkpointKeyMasks[checkpointIndex];
				keyLatched &= checkpointKeyMasks[checkpointIndex];
			}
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
			if (treasurePopup.state == 2) {
				treasurePopup.state = 3;
			} else if (player.getMoveState() == 2) {
				player.cancelAction(-1, null);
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
					FlagRegistry.showHelpKey = true;
				}
				clearInput();
				return 0;
			}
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
					FlagRegistry.showHelpKey = true;
				}
				clearInput();
				return 0;
			}
			break;
		}
		return 0;
	}

	/** ゲームを再開する */
	private void resume() {
		if (paused) {
			FlagRegistry.menuDirty = true;
		}
		paused = false;
	}

	/** アクションバーで選ばれたアクションを実行 */
	private void useAction(int action) {
		if (action != -1) {
			if (action <= 3) {
				BuildPlan plan = buildPlan;
				int tileX = player.getTileX();
				int tileY = player.getTileY();
				plan.action = action;
				plan.tileX = tileX;
				plan.tileY = tileY;
				performAction(18, 1);
				return;
			}
			if (action == 4) {
				int tile;
				int column = (tile = player.getTileIndex()) % map.getColumns();
				int row = tile / map.getColumns();
				boolean hit = false;
				if (map.isDiggable(tile - 1) && !map.isBlocked(column - 1, row) && !map.isProtected(tile - 1)
						&& tileMarks.getStrength(tile - 1) != 0) {
					hit = true;
					tileMarks.set(tile - 1, 0, 0);
					spawner.remove(tile - 1);
				}
				if (map.isDiggable(tile) && !map.isBlocked(column, row) && !map.isProtected(tile) && tileMarks.getStrength(tile) != 0) {
					hit = true;
					tileMarks.set(tile, 0, 0);
					spawner.remove(tile);
				}
				if (map.isDiggable(tile + 1) && !map.isBlocked(column + 1, row) && !map.isProtected(tile + 1)
						&& tileMarks.getStrength(tile + 1) != 0) {
					hit = true;
					tileMarks.set(tile + 1, 0, 0);
					spawner.remove(tile + 1);
				}
				if (!hit) {
					actionBar.addItems(4, 1);
					return;
				}
			} else if (action == 6) {
				showDialog(1, 14);
			}
		}
	}

	private int checkTutorialExit() {
		if (isTutorial() && state == 7) {
			dialog = null;
			return 4;
		}
		return -1;
	}

	/** 所持金に応じてメダル表示を更新 */
	private void updateMedals() {
		if (isTutorial()) {
			return;
		}
		if (nextMedal > 0 && medalThresholds[nextMedal - 1] > gold) {
			nextMedal--;
			medalAnimations[nextMedal] = -1;
			return;
		}
		if (nextMedal >= medalThresholds.length) {
			return;
		}
		if (medalThresholds[nextMedal] <= gold) {
			medalAnimations[nextMedal] = 1;
			nextMedal++;
			while (nextMedal < medalThresholds.length && medalThresholds[nextMedal] <= displayedGold) {
				nextMedal++;
			}
		}
	}

	/** エネルギーを消費し、残量警告と残機を処理 */
	private void consumeEnergy(int amount) {
		if (isTutorial()) {
			return;
		}
		if (amount > 0) {
			effects.spawn(13, player.getX(), player.getY() - player.getHeight() * 3 / 4, -amount);
		}
		if (spawnTimer > -1) {
			spawnTimer += amount;
		}
		energy -= amount;
		if (shieldTimer > 0) {
			shieldTimer -= amount;
		}
		int total = lives * 40 + energy;
		int percent;
		if ((percent = total * 100 / (levelData.lives * 40 + 40)) < 15 && energyPanel.isFinished()) {
			energyPanel.setAnimation(0, -1, true);
		}
		byte n = 0;
		while (n < GameTables.energyWarnings.length) {
			if (percent > GameTables.energyWarnings[n] || energyWarningsLeft <= n) {
				n++;
				continue;
			}
			if (!FlagRegistry.energyTipShown && n == 0) {
				textPanel.show(Display2.getText(65), 0);
				FlagRegistry.energyTipShown = true;
			} else {
				useMessageBox = true;
				queueMessage(Display2.format(FlagRegistry.hintTexts[1],
						new String[] { new StringBuffer().append("").append(percent).toString() }));
			}
			energyWarningsLeft--;
			break;
		}
		if (priceModifierTimer > 0) {
			priceModifierTimer -= amount;
			if (priceModifierTimer <= 0) {
				shop.priceModifier = 0;
			}
		}
		while (energy <= 0) {
			energy += 40;
			if (lives == 0 && treasurePopup.state == 0) {
				requestState(7);
			}
			lives--;
		}
	}

	/** プレイヤーアクション（移動・発破）を実行 */
	private void performAction(int action, int direction) {
		if (treasurePopup.state != 0) {
			return;
		}
		if (paused) {
			return;
		}
		boolean consume = true;
		int cost = tileCosts[action];
		switch (action) {
		case 0: {
			int result = player.move(direction, mapState);
			map.revealAround(player.getLastTileIndex());
			if (result == -3) {
				result = 0;
				moveCounter = 5;
			}
			if (result != 16 && result != 13 && result != 14 && result != 15) {
				if (result < 0) {
					if (result == -2) {
						bagShake.setAnimation(0, 1, true);
					}
					if (player.getMoveState() == 0 || player.getMoveState() == 3) {
						keyHeld = 0;
					}
					consume = false;
					break;
				}
				cost = tileCosts[result];
				moveCounter++;
				// 5 回ごとの移動はコスト 1
				if (moveCounter >= 5) {
					moveCounter = 0;
					cost = 1;
				}
				break;
			}
			player.queueCost(tileCosts[result]);
			consume = false;
			break;
		}
		case 18:
			shake(1000);
			if (eventLog.getHazard(player.getTileIndex()) == 12) {
				killPlayer(68);
			}
			map.explode(player.getTileX(), player.getTileY(), BuildPlan.getDirection(buildPlan.action),
					GameTables.actionPower[buildPlan.action], effects, mapState);
			buildPlan.action = -1;
			centerOnPlayer();
			break;
		default:
			break;
		}
		if (consume) {
			afterMove(cost);
		}
	}

	/** アクション後の共通処理 */
	private void afterMove(int cost) {
		mapState.onPlayerMoved(player);
		consumeEnergy(cost);
		if (player.getMoveState() != 1) {
			checkCheckpoint(player.getTileIndex());
		}
		int playerX = player.getTileX();
		int playerY = player.getTileY();
		spawner.spawnAround(map, 0, playerX, playerY, shieldTimer > 0);
		int columns = map.getColumns();
		boolean nearby = false;
		for (int n = 0; n < 20; n++) {
			if (spawner.tiles[n] != -1) {
				int x = spawner.tiles[n] % columns;
				int y = spawner.tiles[n] / columns;
				if (!map.isOpen(x, y) || !map.isPassable(x, y - 1) || !map.isPassable(x, y + 1)
						|| BuildingManager.getInstance().getStrength(spawner.tiles[n]) == 0) {
					spawner.tiles[n] = -1;
				}
				if (spawner.ages[n] < 20) {
					spawner.ages[n]++;
					if (spawner.ages[n] == 11) {
						int[] ages = spawner.ages;
						MathUtil.random();
						ages[n] = 19;
					}
				}
				if (spawner.ages[n] == 30 && Math.abs(x - playerX) < 3 && Math.abs(y - playerY) < 3) {
					nearby = true;
				}
			}
		}
		if (nearby) {
			shake(1000);
		}
		eventLog.refresh(map);
		if (player.getMoveState() == 0) {
			checkHazards();
		}
	}

	private void drawHudBackground(Graphics graphics) {
		MathUtil.drawTiled(graphics, hudBackground, 0, 0, 360);
	}

	/** 所持金バーとメダルを描画 */
	private void drawGoldBar(Graphics graphics, int gain) {
		drawHudBackground(graphics);
		if (medalThresholds[2] > 0) {
			int shown = displayedGold;
			if (displayedGold != gold) {
				if (goldAnimTimer == 0) {
					shown = displayedGold = gold;
				} else {
					shown = Math.min(gold, shown + (gold - displayedGold) * goldAnimTimer / 500);
				}
			}
			goldBar.paint(graphics, 0, 0);
			drawValue(graphics, digits, shown, goldBar.getRect(1, 2), goldBar.getRect(1, 3), 20);
			int barX = goldBar.getRect(0, 2);
			int barY = goldBar.getRect(0, 3);
			int barWidth = goldBar.getRect(0, 4);
			graphics.setClip(barX, barY, barWidth * shown / medalThresholds[2], Display2.getHeight());
			goldBarFill.paint(graphics, barX, barY);
			graphics.setClip(0, 0, 360, Display2.getHeight());
			if (gain > 0) {
				int clipX = barX;
				int clipWidth = barWidth * shown / medalThresholds[2];
				if (shown - gain > 0) {
					int gainWidth = barWidth * gain / medalThresholds[2];
					clipX += clipWidth - gainWidth;
					clipWidth = gainWidth;
				}
				graphics.setClip(clipX, barY, clipWidth, Display2.getHeight());
				goldBarGain.paint(graphics, barX, barY);
				graphics.setClip(0, 0, 360, Display2.getHeight());
			}
			int medalY = barY + (goldBar.getRect(0, 5) >> 1);
			for (int n = 0; n < 3; n++) {
				if (medalAnimations[n] >= 0) {
					medalUp.paintAtTime(graphics, barX + barWidth * medalThresholds[n] / medalThresholds[2], medalY, medalAnimations[n]);
				} else {
					medalDown.paintAtTime(graphics, barX + barWidth * medalThresholds[n] / medalThresholds[2], medalY, -medalAnimations[n]);
				}
			}
		}
	}

	private static int drawValue(Graphics graphics, Animation font, int value, int x, int y, int anchor) {
		int magnitude = 1;
		int digitCount = 1;
		while (magnitude * 10 <= value) {
			magnitude *= 10;
			digitCount++;
		}
		return drawNumber(graphics, font, value, digitCount, ' ', false, x, y, anchor);
	}

	/** 数字スプライトで数値を描画。戻り値は次の描画位置 */
	public static int drawNumber(Graphics graphics, Animation font, int value, int digitCount, char symbol, boolean signed,
			int x, int y, int anchor) {
		int width = 0;
		int separatorFrame = -1;
		if (font == largeDigits) {
			separatorFrame = 16;
		}
		if (font == digits || font == greyDigits) {
			separatorFrame = 12;
		}
		if (separatorFrame != -1 && FlagRegistry.thousandsSeparator.startsWith(",")) {
			separatorFrame++;
		}
		String text;
		int length;
		int index = length = (text = new String(new StringBuffer().append("").append(Math.abs(value)).toString())).length();
		while (--index >= 0) {
			font.setFrame(text.charAt(index) - 48);
			width += font.getRect(0, 4);
		}
		if (separatorFrame != -1 && length > 3) {
			font.setFrame(separatorFrame);
			width += length / 3 * font.getRect(0, 4);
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
			font.paint(graphics, x, y);
			x += font.getRect(0, 4);
		}
		int remaining = Math.abs(value);
		int divisor = 1;
		if (digitCount >= 0) {
			while (--digitCount > 0) {
				divisor *= 10;
			}
		} else {
			for (; divisor * 10 <= remaining; divisor *= 10) {
			}
		}
		if (symbol == '$' && FlagRegistry.currencySymbol.startsWith("$")) {
			font.setFrame(10);
			font.paint(graphics, x, y);
			x += font.getRect(0, 4);
			symbol = ' ';
		}
		while (divisor != 0) {
			int digit = remaining / divisor;
			font.setFrame(digit);
			int digitWidth = font.getRect(0, 4);
			font.paint(graphics, x, y);
			x += digitWidth;
			remaining -= digit * divisor;
			if (separatorFrame != -1 && length > 3 && length % 3 == 1) {
				font.setFrame(separatorFrame);
				font.paint(graphics, x, y);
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
			font.paint(graphics, x, y);
			x += font.getRect(0, 4);
		}
		if (leftEdge == -1) {
			return x;
		}
		return leftEdge;
	}

	/** 未回収で見えているターゲットを描画 */
	private void drawTargets(Graphics graphics, int viewX, int viewY) {
		for (byte n = 0; n < targets.length; n++) {
			if (targets[n][2] == 0 && map.isVisible(targets[n][1] * map.getColumns() + targets[n][0])
					&& map.isOpen(targets[n][0], targets[n][1])) {
				targetSprite.paint(graphics, targets[n][0] * 56 + 28 - viewX, targets[n][1] * 56 + 56 - viewY);
			}
		}
	}

	/** 目標位置へ向けてスクロール */
	private void updateScroll(int step) {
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

	private void centerOn(int x, int y) {
		setScrollTarget(Math.max(0, x - 180), Math.max(0, y - Display2.getHeight() / 2));
	}

	private void centerOnPlayer() {
		centerOn(player.getX(), player.getY());
	}

	/** ゲーム画面を描画 */
	public final void paint(Graphics graphics) {
		int screenHeight = Display2.getHeight();
		int shakeX = 0;
		int shakeY = 0;
		if (shakeTimer > 0) {
			shakeX = MathUtil.random() % 4 - 2;
			shakeY = MathUtil.random() % 4 - 2;
		}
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
				if ((viewX = scrollX + shakeX) >= map.getPixelWidth() - 360) {
					viewX = map.getPixelWidth() - 360;
				}
				int viewY;
				if ((viewY = scrollY + shakeY) >= map.getPixelHeight() - screenHeight) {
					viewY = map.getPixelHeight() - screenHeight;
				}
				map.setView(viewX, viewY);
				map.paint(graphics, 0, 0);
				drawActionPreview(graphics, viewX, viewY);
				if (buildPlan.action != -1) {
					int viewLeft = map.getViewX();
					int viewTop = map.getViewY();
					if (buildPlan.action != 5) {
						TokenTray.icons[buildPlan.action].paint(graphics, buildPlan.tileX * 56 - viewLeft + 28,
								(buildPlan.tileY + 1) * 56 - viewTop);
					}
				}
				if (!isTutorial()) {
					eventLog.paint(graphics, viewX, viewY, map, map.getOverlayData());
				}
				player.paint(graphics, viewX, viewY);
				if (!isTutorial()) {
					spawner.paint(graphics, map);
					drawTargets(graphics, viewX, viewY);
					mapState.paint(graphics, viewX, viewY);
				}
				drawDepthMarkers(graphics, viewY);
				if (checkpointIndex != -1 && checkpointIndex < checkpointTiles.length - 1 && checkpointDelay == -1) {
					int tile;
					int tileX = (tile = checkpointTiles[checkpointIndex + 1]) % map.getColumns() * 56;
					int tileY = tile / map.getColumns() * 56;
					checkpointSprite.paint(graphics, tileX + 56 - viewX, tileY + 56 - viewY);
				}
				if (isTutorial()) {
					int height = Display2.getHeight();
					drawHudBackground(graphics);
					scorePanel.paint(graphics, 0, 0);
					Bounds scoreBounds = scorePanel.getBounds(0);
					drawValue(graphics, digits, tutorialScore, scoreBounds.x, scoreBounds.y + digits.getHeight(), 0);
					timePanel.paint(graphics, 360, 0);
					int timeX = 360 + timePanel.getRect(0, 2);
					int timeY = timePanel.getRect(0, 3) + digits.getHeight();
					if (timeLeft / 1000 % 60 < 10) {
						int secondsX = drawValue(graphics, digits, timeLeft / 1000 % 60, timeX, timeY, 8);
						int colonX = drawValue(graphics, digits, 0, secondsX, timeY, 8) - digits.getRect(0, 4);
						digits.setFrame(11);
						digits.paint(graphics, colonX, timeY);
						drawValue(graphics, digits, timeLeft / 1000 / 60, colonX, timeY, 8);
					} else {
						int colonX = drawValue(graphics, digits, timeLeft / 1000 % 60, timeX, timeY, 8) - digits.getRect(0, 4);
						digits.setFrame(11);
						digits.paint(graphics, colonX, timeY);
						drawValue(graphics, digits, timeLeft / 1000 / 60, colonX, timeY, 8);
					}
					if (levelUpTimer >= 0 && levelUpTimer % 800 < 400) {
						levelUpBanner.paint(graphics, 180, height);
						Bounds bannerBounds = levelUpBanner.getBounds(0);
						drawValue(graphics, levelUpDigits, tutorialLevel + 1, 180 + bannerBounds.x,
								height + bannerBounds.y + bannerBounds.height / 2 + levelUpDigits.getHeight() / 2, 4);
					}
					if (state != 2) {
						mapButton.paint(graphics, 360 - mapButton.getWidth(),
								timePanel.getHeight() + digits.getHeight() + mapButton.getHeight() * 3 / 4);
					}
				} else if (state != 2) {
					int height = Display2.getHeight();
					drawGoldBar(graphics, 0);
					energyPanel.paint(graphics, 360, 0);
					mapButton.paint(graphics, 360 - mapButton.getWidth(),
							energyPanel.getHeight() + digits.getHeight() + mapButton.getHeight() * 3 / 4);
					int total = lives * 40 + energy;
					Bounds fillBounds;
					int fillHeight;
					int filled = (fillHeight = (fillBounds = energyPanel.getBounds(1)).height) * total / ((levelData.lives + 1) * 40);
					graphics.setClip(0, fillBounds.y + (fillHeight - filled), 360, filled);
					energyFill.paint(graphics, 360 + fillBounds.x, fillBounds.y);
					graphics.setClip(0, 0, 360, height);
					drawValue(graphics, digits, total, 360 + energyPanel.getRect(0, 2), energyPanel.getRect(0, 3), 17);
					Bounds bagBounds;
					int bagHeight;
					int bagLevel = (bagHeight = (bagBounds = bagSprite.getBounds(0)).height) * player.getGoldChunks()
							/ GameTables.bagCapacity[selectedWorld];
					if (goldAnimTimer > 0 && goldAnimTimer < 500 && !bagCash.isFinished()) {
						bagCash.paint(graphics, 180, height);
					} else if (player.hasBag()) {
						bagSprite.paint(graphics, 180, height);
						bagFill.paint(graphics, 180, height + bagBounds.y + bagHeight - bagLevel);
						bagOverlay.paint(graphics, 180, height);
					} else if (bagShake.isFinished()) {
						bagIdle.paint(graphics, 180, height);
					} else {
						bagShake.paint(graphics, 180, height);
					}
				}
				effects.paint(graphics, viewX, viewY);
				drawScrollArrows(graphics);
				boolean panelIdle = !textPanel.isModal();
				if (state != 2 && state != 5 && state != 7 && dialog == null && panelIdle) {
					actionBar.paint(graphics);
				}
				if (state == 10) {
					int height = Display2.getHeight();
					if (!eventGoodSprite.isFinished()) {
						if (randomEventGood) {
							eventGoodSprite.paint(graphics, 180, height >> 1);
						} else {
							eventBadSprite.paint(graphics, 180, height >> 1);
						}
					} else {
						int bannerY = (height << 3) / 10;
						if (stateTimer >= 0) {
							MathUtil.drawTiled(graphics, eventBanner, 0, bannerY, 360);
							int textX = 360 - stateTimer * 80 / 1000;
							bannerFont.drawString(graphics, eventText, textX,
									bannerY + (bannerFont.getHeight() - eventBanner.getHeight() >> 1), 36);
							if (textX + bannerFont.stringWidth(eventText) < 0) {
								stateTimer = Integer.MIN_VALUE;
							}
						} else {
							MathUtil.drawTiled(graphics, eventBannerEnd, 0, bannerY, 360);
						}
					}
				}
				if (hintState == 1) {
					hintSpriteA.paint(graphics, 180, screenHeight >> 1);
				} else if (hintState == 2) {
					hintSpriteB.paint(graphics, 180, screenHeight >> 1);
				}
			}
		} else {
			if (shop.page == 1 || shop.page == 2) {
				drawPlacementGrid(graphics);
			}
			MenuPanel panel = shop;
			if (!panel.closed) {
				int height;
				int centerY = (height = Display2.getHeight()) >> 1;
				if (panel.page == 0) {
					for (int y = 0; y < Display2.getHeight(); y += panel.backgroundTile.getHeight()) {
						for (int x = 0; x < 360; x += panel.backgroundTile.getWidth()) {
							panel.backgroundTile.paint(graphics, x, y);
						}
					}
					if (panel.mode == 1) {
						panel.overlaySprite.paint(graphics, 180, centerY);
					}
					if (panel.mode == 0) {
						int price = panel.itemData[panel.itemIds[panel.selectedIndex]][0];
						if (panel.itemData[panel.itemIds[panel.selectedIndex]][1] <= 0) {
							price = 0;
						}
						panel.owner.drawGoldBar(graphics, price);
					}
					int spacing = panel.frameSprites[3].getWidth() + (panel.frameSprites[3].getWidth() >> 1);
					int itemX = 180;
					int itemY = centerY - panel.frameSprites[3].getOffsetY();
					if (panel.slideOffset != 0) {
						itemX = 180 + panel.slideOffset * spacing / 200;
					}
					for (int x = panel.frameSprites[6].getWidth(); x < 360 - panel.frameSprites[8].getWidth(); x += panel.frameSprites[7].getWidth()) {
						panel.frameSprites[7].paint(graphics, x, itemY - (height >> 2) + panel.frameSprites[7].getHeight());
					}
					panel.frameSprites[6].paint(graphics, 0, itemY - (height >> 2) + panel.frameSprites[7].getHeight());
					panel.frameSprites[8].paint(graphics, 360, itemY - (height >> 2) + panel.frameSprites[7].getHeight());
					titleFont.drawString(graphics, panel.itemName, 180, itemY - (height >> 2), 17);
					panel.frameSprites[5].paint(graphics, 180, itemY);
					panel.frameSprites[4].paint(graphics, 180, itemY);
					panel.frameSprites[3].setFrame(panel.selectTimer / (panel.frameSprites[3].getDuration() / panel.frameSprites[3].getFrameCount()));
					panel.frameSprites[3].paint(graphics, itemX, itemY);
					if (panel.itemIds[0] != -1) {
						if (panel.slideOffset == 0) {
							panel.itemY = itemY;
							if (panel.itemData[panel.itemIds[panel.selectedIndex]][2] != 5) {
								int stock;
								if ((stock = panel.itemData[panel.itemIds[panel.selectedIndex]][1]) == -1) {
									stock = 0;
								}
								textFont.drawString(graphics, new StringBuffer().append("").append(stock).toString(),
										180 + panel.frameSprites[4].getRect(0, 2) + (panel.frameSprites[4].getRect(0, 4) >> 1),
										itemY + panel.frameSprites[4].getRect(0, 3), 17);
								int priceY = itemY + (panel.frameSprites[5].getHeight() >> 1);
								if (panel.mode == 0) {
									if (panel.canAfford(panel.itemIds[panel.selectedIndex])) {
										drawNumber(graphics, digits, panel.itemData[panel.itemIds[panel.selectedIndex]][0], -1, '$', false, 180, priceY, 33);
									} else if (panel.itemData[panel.itemIds[panel.selectedIndex]][1] > 0) {
										drawNumber(graphics, greyDigits, panel.itemData[panel.itemIds[panel.selectedIndex]][0], -1, '$', false, 180, priceY, 33);
									}
									if (panel.itemData[panel.itemIds[panel.selectedIndex]][2] == 0) {
										textFont.drawString(graphics, panel.freeText, 180, priceY, 17);
									}
								}
							}
							panel.descriptionBox.paint(graphics, 12, itemY + (panel.frameSprites[5].getHeight() >> 1) + smallFont.getHeight());
						}
						if (panel.frameSprites[3].getCurrentFrame() == 0) {
							panel.drawItem(graphics, panel.itemIds[panel.selectedIndex], itemX, itemY);
						}
						int offset = 1;
						for (int dx = spacing; dx < 360; dx += spacing) {
							int left;
							if ((left = panel.selectedIndex - offset) >= 0) {
								panel.frameSprites[2].paint(graphics, itemX - dx, itemY);
								panel.drawItem(graphics, panel.itemIds[left], itemX - dx, itemY);
								panel.frameSprites[0].paint(graphics, 180, itemY);
							}
							int right;
							if ((right = panel.selectedIndex + offset) < 15 && panel.itemIds[right] != -1) {
								panel.frameSprites[2].paint(graphics, itemX + dx, itemY);
								panel.drawItem(graphics, panel.itemIds[right], itemX + dx, itemY);
								panel.frameSprites[1].paint(graphics, 180, itemY);
							}
							offset++;
						}
						if (panel.confirmPopup != null) {
							panel.confirmPopup.paint(graphics);
						}
					}
				} else if (panel.page == 1) {
					titleFont.drawString(graphics, panel.title, 180, 16, 17);
				}
			}
		}
		if (textPanel.isModal()) {
			ScreenDimmer.alpha = textPanel.getDimAlpha();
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
		textPanel.paint(graphics);
		if (messageBox != null && state != 2) {
			Bounds barBounds;
			int top = (barBounds = goldBar.getBounds(1)).y + barBounds.height;
			messageBox.paint(graphics, 8, top + (messageOffset >> 7));
		}
		if (state == 9 || state == 8) {
			ScreenDimmer.alpha = fadeTimer * 255 / 500;
			ScreenDimmer.draw(graphics);
		}
	}

	/** 選択中アクションの効果範囲を描画 */
	private void drawActionPreview(Graphics graphics, int viewX, int viewY) {
		if (actionBar.isExpanded()) {
			if (actionBar.currentAction != -1) {
				int x = player.getTileX() * 56 - viewX;
				int y = player.getTileY() * 56 - viewY;
				if (actionBar.currentAction <= 3) {
					int direction = BuildPlan.getDirection(actionBar.currentAction);
					int power = GameTables.actionPower[actionBar.currentAction];
					int leftCount = 0;
					int tile = player.getTileIndex();
					if (direction == 2) {
						centerOn(x + viewX, y + (power / 2 + 1) * 56 + viewY);
					} else if (direction == 0) {
						centerOn(x + viewX, y - (power / 2 - 1) * 56 + viewY);
					} else if (direction == 3) {
						leftCount = map.countLeft(player.getTileX(), player.getTileY(), power);
						new StringBuffer().append("powerToExplodeLeftLeft ").append(leftCount).append(" power ").append(power)
								.toString();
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
					if (direction == 2) {
						y += 56;
						tile += map.getColumns();
					} else if (direction == 0) {
						y -= 56;
						tile -= map.getColumns();
					}
					for (int n = power - 1; n >= 0; n--) {
						if (!map.canExplode(tile)) {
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
								blastMarker.paint(graphics, x, y);
							}
							if (direction == 2) {
								y += 56;
								tile += map.getColumns();
							} else if (direction == 0) {
								y -= 56;
								tile -= map.getColumns();
							} else if (direction == 3) {
								x -= 56;
								tile--;
								leftCount--;
								new StringBuffer().append("powerToExplodeLeftLeft ").append(leftCount).toString();
								if (leftCount < 0) {
									direction = 1;
									x = (player.getTileX() + 1) * 56 - viewX;
									tile = player.getTileIndex() + 1;
								}
							} else if (direction == 1) {
								x += 56;
								tile++;
							}
							if (tile >= map.getTileCount()) {
								return;
							}
						}
					}
				} else {
					int tile;
					int column = (tile = player.getTileIndex()) % map.getColumns();
					int row = tile / map.getColumns();
					for (int dx = -1; dx <= 1; dx++) {
						if (map.isDiggable(tile + dx) && !map.isBlocked(column + dx, row) && !map.isProtected(tile + dx)
								&& tileMarks.getStrength(tile + dx) != 0) {
							bigBlastMarker.paint(graphics, x + dx * 56, y);
						}
					}
				}
			}
		}
	}

	/** スクロール可能な方向の矢印を描画 */
	private void drawScrollArrows(Graphics graphics) {
		if (state == 2 || state == 3 || state == 4) {
			if (scrollX != 0) {
				if (scrollingLeft) {
					arrowLeftActive.paint(graphics, 0, Display2.getHeight() >> 1);
				} else {
					arrowLeft.paint(graphics, 0, Display2.getHeight() >> 1);
				}
			}
			if (scrollX < map.getPixelWidth() - 360) {
				if (scrollingRight) {
					arrowRightActive.paint(graphics, 360, Display2.getHeight() >> 1);
				} else {
					arrowRight.paint(graphics, 360, Display2.getHeight() >> 1);
				}
			}
			if (scrollY != 0) {
				if (scrollingUp) {
					arrowUpActive.paint(graphics, 180, 0);
				} else {
					arrowUp.paint(graphics, 180, 0);
				}
			}
			if (scrollY < map.getPixelHeight() - Display2.getHeight()) {
				if (scrollingDown) {
					arrowDownActive.paint(graphics, 180, Display2.getHeight());
					return;
				}
				arrowDown.paint(graphics, 180, Display2.getHeight());
			}
		}
	}

	/** ショップ効果の設置可能マスを格子で描画 */
	private void drawPlacementGrid(Graphics graphics) {
		map.setView(scrollX, scrollY);
		map.paint(graphics, 0, 0);
		drawTargets(graphics, map.getViewX(), map.getViewY());
		int startX = map.getFirstVisibleColumn();
		int startY = map.getFirstVisibleRow();
		int endX = Math.min(map.getColumns(), startX + 6 + 1);
		int endY = Math.min(map.getRows(), startY + Display2.getHeight() / 56 + 1);
		for (int tileY = startY; tileY < endY; tileY++) {
			for (int tileX = startX; tileX < endX; tileX++) {
				if (map.isOpen(tileX, tileY)) {
					boolean show = true;
					boolean valid = false;
					int mode = shop.pendingEffect;
					if (state == 13) {
						mode = 7;
					}
					switch (mode) {
					case 4:
						if (map.isSolidAt(tileX, tileY - 1) && !map.isOpen(tileX, tileY - 1)) {
							valid = true;
						}
						break;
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
						if (map.isSolidAt(tileX, tileY - 1) && !map.isOpen(tileX, tileY - 1)) {
							break;
						}
						valid = true;
						break;
					case 12:
					case 13:
						if (!map.isOpen(tileX, tileY + 1)) {
							valid = true;
						}
						break;
					case 15:
						if (map.isOpen(tileX, tileY + 1) && map.isOpen(tileX - 1, tileY) && map.isOpen(tileX + 1, tileY)) {
							valid = true;
						}
						break;
					}
					if (show) {
						if (valid) {
							graphics.setColor(65280);
						} else {
							graphics.setColor(16711680);
						}
						for (int line = 0; line < 56; line += 2) {
							graphics.drawLine(tileX * 56 - map.getViewX(), tileY * 56 - map.getViewY() + line,
									tileX * 56 - map.getViewX() + 56, tileY * 56 - map.getViewY() + line);
						}
					}
				}
				if (tileY == cursorTileY && tileX == cursorTileX) {
					graphics.setColor(16776960);
					MenuPanel panel;
					if ((panel = shop).itemIds[panel.selectedIndex] == 8) {
						graphics.drawRect(tileX * 56 - map.getViewX(), tileY * 56 - map.getViewY(), 224, 224);
					}
				}
			}
		}
		if (shop.page != 2) {
			drawScrollArrows(graphics);
		}
	}

	/** 枠付きパネルを描画 */
	private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(9456675);
		graphics.fillRect(x, y, width, height);
		for (int px = x; px < x + width; px += frameSprites[0].getWidth()) {
			frameSprites[0].paint(graphics, px, y);
		}
		for (int px = x; px < x + width; px += frameSprites[3].getWidth()) {
			frameSprites[3].paint(graphics, px, y + height);
		}
		for (int py = y; py < y + height; py += frameSprites[6].getHeight()) {
			frameSprites[6].paint(graphics, x, py);
			frameSprites[7].paint(graphics, x + width, py);
		}
		frameSprites[1].paint(graphics, x, y);
		frameSprites[2].paint(graphics, x + width, y);
		frameSprites[4].paint(graphics, x, y + height);
		frameSprites[5].paint(graphics, x + width, y + height);
	}

	/** ステージ開始時の目標一覧を描画 */
	private void drawLevelIntro(Graphics graphics) {
		drawFrame(graphics, panelX, panelY, panelWidth, panelHeight);
		titleFont.drawString(graphics, FlagRegistry.introTexts[0], 180, panelY - (frameSprites[1].getHeight() >> 2), 33);
		int y = panelY + 3;
		int right = panelX + panelWidth;
		int iconX = right - resultSprites[2].getWidth();
		textFont.drawString(graphics, bronzeText, panelX, y, 20);
		goalIcons[0].paint(graphics, iconX, y + 3);
		int silverY = y + (textFont.getHeight() + 6);
		drawSeparator(graphics, silverY);
		silverY += 3;
		textFont.drawString(graphics, silverText, panelX, silverY, 20);
		goalIcons[0].paint(graphics, iconX, silverY + 3);
		goalIcons[0].paint(graphics, iconX - 3 - goalIcons[0].getWidth(), silverY + 3);
		int goldY = silverY + (textFont.getHeight() + 6);
		drawSeparator(graphics, goldY);
		goldY += 3;
		textFont.drawString(graphics, goldText, panelX, goldY, 20);
		goalIcons[0].paint(graphics, iconX, goldY + 3);
		goalIcons[0].paint(graphics, iconX - 3 - goalIcons[0].getWidth(), goldY + 3);
		goalIcons[0].paint(graphics, iconX - 6 - (goalIcons[0].getWidth() << 1), goldY + 3);
		int goalsY = goldY + (textFont.getHeight() + 6);
		drawSeparator(graphics, goalsY);
		goalsY += 3;
		if (showGemGoal || showTargetGoal || showTreasureGoal || showSurfaceGoal) {
			textFont.drawString(graphics, FlagRegistry.introTexts[1], panelX, goalsY, 20);
			int lineY = goalsY + (textFont.getHeight() + 3);
			if (levelData.gemCount > 0) {
				textFont.drawWrapped(graphics, FlagRegistry.introTexts[2], panelX, lineY, 20, panelWidth);
				lineY += textFont.getHeight() + 3;
			}
			if (targets.length > 0) {
				textFont.drawString(graphics, FlagRegistry.introTexts[3], panelX, lineY, 20);
				lineY += textFont.getHeight() + 3;
			}
			if (FlagRegistry.treasuresFound != null) {
				for (byte n = 0; n < GameTables.treasureLevels.length; n++) {
					if (GameTables.treasureLevels[n] == levelIndex && FlagRegistry.treasuresFound[n] == 0) {
						textFont.drawString(graphics, FlagRegistry.introTexts[4], panelX, lineY, 20);
						lineY += textFont.getHeight() + 3;
					}
				}
			}
			if (levelData.surfaceGoal) {
				textFont.drawString(graphics, FlagRegistry.introTexts[5], panelX, lineY, 20);
				textFont.getHeight();
			}
		}
	}

	/** パネル内の区切り線を描画 */
	private void drawSeparator(Graphics graphics, int y) {
		for (int x = panelX + resultSprites[0].getWidth(); x < panelX + panelWidth - resultSprites[2].getWidth(); x += resultSprites[1].getWidth()) {
			resultSprites[1].paint(graphics, x, y);
		}
		resultSprites[0].paint(graphics, panelX, y);
		resultSprites[2].paint(graphics, panelX + panelWidth, y);
	}

	/** 結果画面・ポーズ画面を描画 */
	private void drawResults(Graphics graphics) {
		int screenHeight = Display2.getHeight();
		if (state == 7) {
			for (int y = 0; y < Display2.getHeight(); y += resultBackground.getHeight()) {
				for (int x = 0; x < 360; x += resultBackground.getWidth()) {
					resultBackground.paint(graphics, x, y);
				}
			}
		}
		drawFrame(graphics, panelX, panelY, panelWidth, panelHeight);
		int titleY = panelY - (frameSprites[1].getHeight() >> 2);
		if (isTutorial() && !paused) {
			titleFont.drawWrapped(graphics, FlagRegistry.resultTexts[12], 180, titleY, 33, panelWidth);
		} else if (paused) {
			titleFont.drawWrapped(graphics, FlagRegistry.pausedTitle, 180, titleY, 33, panelWidth);
		} else if (medalCount > 0) {
			titleFont.drawWrapped(graphics, FlagRegistry.resultTexts[0], 180, titleY, 33, panelWidth);
		} else {
			titleFont.drawWrapped(graphics, FlagRegistry.resultTexts[1], 180, titleY, 33, panelWidth);
		}
		int y = panelY + 3;
		if (isTutorial()) {
			resultRows[3][0] = 7;
			resultRows[3][1] = getDepth();
		}
		for (byte row = 0; row < resultRows.length; row++) {
			switch (resultRows[row][0]) {
			case 0:
				textFont.drawWrapped(graphics, FlagRegistry.resultTexts[14], panelX, y, 20, panelWidth - textFont.stringWidth(goldResultText));
				textFont.drawString(graphics, goldResultText, panelX + panelWidth, y, 24);
				if (medalCount <= 0 && !isTutorial()) {
					y += textFont.getHeight() + 3;
					textFont.drawWrapped(graphics, FlagRegistry.resultTexts[3], panelX, y, 20, panelWidth - textFont.stringWidth(nextMedalText));
					textFont.drawString(graphics, nextMedalText, panelX + panelWidth, y, 24);
				}
				break;
			case 1:
				textFont.drawWrapped(graphics, FlagRegistry.resultTexts[5], panelX, y, 20, panelWidth - textFont.stringWidth(gemsText));
				textFont.drawString(graphics, gemsText, panelX + panelWidth, y, 24);
				break;
			case 2:
				textFont.drawWrapped(graphics, FlagRegistry.resultTexts[4], panelX, y, 20, panelWidth - textFont.stringWidth(targetsText));
				textFont.drawString(graphics, targetsText, panelX + panelWidth, y, 24);
				break;
			case 3:
				textFont.drawWrapped(graphics, FlagRegistry.resultTexts[6], panelX, y, 20, panelWidth - textFont.stringWidth(FlagRegistry.yesNoTexts[0]));
				textFont.drawString(graphics, resultRows[row][2] == 1 ? FlagRegistry.yesNoTexts[0] : FlagRegistry.yesNoTexts[1], panelX + panelWidth, y, 24);
				break;
			case 4:
				textFont.drawWrapped(graphics, FlagRegistry.resultTexts[7], panelX, y, 20, panelWidth - textFont.stringWidth(FlagRegistry.yesNoTexts[0]));
				textFont.drawString(graphics, resultRows[row][2] == 1 ? FlagRegistry.yesNoTexts[0] : FlagRegistry.yesNoTexts[1], panelX + panelWidth, y, 24);
				break;
			case 5:
				textFont.drawWrapped(graphics, FlagRegistry.resultTexts[13], panelX, y, 20, panelWidth - textFont.stringWidth(scoreResultText));
				textFont.drawString(graphics, scoreResultText, panelX + panelWidth, y, 24);
				break;
			case 6:
				textFont.drawWrapped(graphics, FlagRegistry.resultTexts[14], panelX, y, 20, panelWidth - textFont.stringWidth(bestResultText));
				textFont.drawString(graphics, bestResultText, panelX + panelWidth, y, 24);
				break;
			case 7: {
				String depthText = Display2.format(FlagRegistry.resultTexts[15],
						new String[] { new StringBuffer().append("").append(resultRows[row][1]).toString() });
				textFont.drawWrapped(graphics, FlagRegistry.resultTexts[5], panelX, y, 20, panelWidth - textFont.stringWidth(depthText));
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
		if (y < screenHeight >> 1) {
			medalY = (screenHeight >> 1) + resultSprites[3].getOffsetY();
		} else {
			medalY = y + resultSprites[3].getOffsetY();
		}
		if (!isTutorial() && medalCount <= 0) {
			resultSprites[4].paint(graphics, 180, medalY);
			resultSprites[6].paint(graphics, 180, medalY);
		} else {
			resultSprites[3].paint(graphics, 180, medalY);
			resultSprites[5].paint(graphics, 180, medalY);
		}
		if (isTutorial()) {
			if (newRecord) {
				int textY = medalY + (resultSprites[3].getHeight() - resultSprites[3].getOffsetY());
				titleFont.drawString(graphics, FlagRegistry.resultTexts[16], 180, textY, 17);
				return;
			}
		} else {
			int starsY;
			if ((starsY = medalY + (resultSprites[3].getHeight() - resultSprites[3].getOffsetY())) < panelY + panelHeight) {
				int starX = 180 - (3 * starSprite.getWidth() >> 1) + starSprite.getOffsetX();
				for (byte star = 0; star < 3; star++) {
					starSprite.setFrame(starFrames[star] / (starSprite.getDuration() / starSprite.getFrameCount()));
					starSprite.paint(graphics, starX, starsY);
					starX += starSprite.getWidth() + (starSprite.getWidth() >> 3);
				}
				starsY += starSprite.getHeight();
			}
			if (state == 7 && starsY + titleFont.getHeight() < panelY + panelHeight + (titleFont.getHeight() >> 1)) {
				titleFont.drawString(graphics, FlagRegistry.resultTexts[8 + medalCount], 180, starsY, 17);
			}
		}
	}

	/** キーイベント。type 0:押下 1:解放 3:ソフトキー */
	public final void keyEvent(int keyCode, int type) {
		if (state == 10) {
			return;
		}
		if (textPanel.isModal()) {
			textPanel.keyEvent(keyCode, type);
		} else if (state != 3 && state != 4) {
			if (state == 12 && dialog != null) {
				dialog.keyEvent(keyCode, type);
			}
		} else {
			MenuPanel panel = shop;
			if (panel.confirmPopup != null) {
				panel.confirmPopup.keyEvent(keyCode, type);
			} else if (panel.itemIds[panel.selectedIndex] != -1) {
				panel.descriptionBox.keyEvent(keyCode, type);
				if (type == 0 && Display2.getGameAction(keyCode) == 53 || type == 3) {
					panel.previewItem(panel.itemIds[panel.selectedIndex]);
				}
			}
		}
		if (type != 0 && type != 1) {
			if (type == 3) {
				softKeyCommand = keyCode;
			}
			return;
		}
		int action = Display2.getGameAction(keyCode);
		int mask = 0;
		switch (action) {
		case 49:
			if (FlagRegistry.cheatsEnabled()) {
				actionBar.addItems(2, 5);
				actionBar.addItems(3, 5);
				actionBar.addItems(0, 5);
				actionBar.addItems(1, 5);
				clearInput();
			}
			break;
		case 50:
			mask = 4;
			break;
		case 51:
			if (FlagRegistry.cheatsEnabled()) {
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
			if (FlagRegistry.cheatsEnabled()) {
				player.addGoldChunk();
				clearInput();
			}
			break;
		case 56:
			mask = 8;
			break;
		case 57:
			if (FlagRegistry.cheatsEnabled() && type == 1) {
				displayedGold = 100000;
				gold = levelData.medalGold;
				FlagRegistry.medals[levelIndex] = -1;
				byte n = 0;
				while (n < GameTables.treasureLevels.length) {
					if (GameTables.treasureLevels[n] != levelIndex || FlagRegistry.treasuresFound[n] != 0) {
						n++;
						continue;
					}
					treasureFound = true;
					awardGoal(3);
					FlagRegistry.treasuresFound[n] = 1;
					FlagRegistry.treasureCount++;
					clearMessages();
					FlagRegistry.saveRequested = true;
					if (FlagRegistry.treasureCount >= GameTables.treasureLevels.length) {
						FlagRegistry.unlocks[30] = 3;
					}
					treasurePopup.finish(false);
					break;
				}
				consumeEnergy(lives * 40 + energy);
				clearInput();
			}
			break;
		default:
			break;
		}
		if (type == 0) {
			keyHeld |= mask;
			keyLatched |= mask;
			return;
		}
		keyHeld &= ~mask;
	}

	/** タッチ入力。type 0:押下 1:解放 */
	public final void pointerEvent(int x, int y, int type) {
		if ((state == 3 || state == 4) && !textPanel.isModal()) {
			if (shop.page != 1) {
				MenuPanel panel = shop;
				if (panel.confirmPopup != null) {
					panel.confirmPopup.pointerEvent(x, y, type);
					return;
				}
				if (panel.itemIds[panel.selectedIndex] != -1) {
					panel.descriptionBox.pointerEvent(x, y, type);
					if (panel.slideOffset <= 0 && type == 1) {
						int itemWidth = panel.frameSprites[5].getWidth();
						int itemHeight = panel.frameSprites[5].getHeight();
						if (y >= panel.itemY - itemHeight / 2 && y < panel.itemY + itemHeight / 2) {
							if (x < 180 - itemWidth / 2) {
								panel.selectPrevious();
								return;
							}
							if (x > 180 + itemWidth / 2) {
								panel.selectNext();
								return;
							}
							panel.activateItem(panel.itemIds[panel.selectedIndex], (byte) 0);
						}
					}
				}
				return;
			}
		}
		if (textPanel != null && textPanel.isModal()) {
			textPanel.pointerEvent(x, y, type);
			return;
		}
		if (dialog != null) {
			dialog.pointerEvent(x, y, type);
			return;
		}
		int screenHeight = Display2.getHeight();
		if (actionBar.isActive()) {
			TokenTray bar = actionBar;
			int selected;
			if (type == 1 && bar.isExpanded()) {
				int top = bar.getTop();
				int slotHeight = bar.slotSprite.getHeight();
				int slotWidth = bar.slotSprite.getWidth();
				if (y > top && y < top + slotHeight) {
					if (x > bar.slotX && x < bar.slotX + slotWidth) {
						bar.toggle();
						bar.select(bar.currentAction);
						selected = bar.currentAction;
					} else {
						if (!bar.isLocked() && bar.getSlotCount() > 1) {
							if (x < bar.slotX) {
								bar.previousSlot();
							} else {
								bar.nextSlot();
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
				actionBar.toggle();
				return;
			}
			useAction(selected);
			return;
		}
		if (state == 1 && type == 1) {
			if (!actionBar.isActive() && x < actionBar.buttonSprite.getWidth() && y > screenHeight - actionBar.getHeight()
					&& y < screenHeight && !actionBar.isLocked() && !paused && treasurePopup.state != 2) {
				actionBar.toggle();
				return;
			}
			int tileType = player.getTileType();
			if (TileMap.isShopTile(tileType)) {
				int playerX = player.getTileX();
				int playerY = player.getTileY();
				int touchX = (x + map.getViewX()) / 56;
				int touchY = (y + map.getViewY()) / 56;
				if (playerX == touchX && (playerY == touchY || playerY == touchY + 1)) {
					requestState(3);
					return;
				}
			}
			int px = player.getX() - map.getViewX();
			int py = player.getY() - map.getViewY();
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
		} else if (state == 2 || shop.page == 1) {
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
		if (!isTutorial() && state == 1) {
			if (x > 360 - mapButton.getWidth() - mapButton.getWidth() * 3 / 4 && x < 360 - mapButton.getWidth() / 2
					&& y > energyPanel.getHeight() + digits.getHeight()
					&& y < energyPanel.getHeight() + digits.getHeight() + mapButton.getHeight() * 3 / 4 + mapButton.getHeight() / 2
					&& !actionBar.isActive() && !textPanel.isModal() && !paused && (state == 1 || state == 2) && type == 1) {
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
				&& !actionBar.isActive() && !textPanel.isModal() && !paused && (state == 1 || state == 2) && type == 1) {
			if (state == 1) {
				requestState(2);
				return;
			}
			centerOnPlayer();
			requestState(1);
		}
	}

	/** 画面サイズに合わせてパネル位置を再計算 */
	public static void updateLayout() {
		panelWidth = 270;
		panelHeight = Display2.getHeight() * 62 / 100;
		panelX = (360 - panelWidth) / 2;
		panelY = (Display2.getHeight() - panelHeight) / 2;
	}

	/** 中断時の処理。ショップ表示中なら再表示を予約する */
	public final void onSuspend() {
		if (state == 3) {
			FlagRegistry.menuDirty = true;
			state = -1;
			nextState = 3;
		}
		clearInput();
		softKeysDirty = true;
		keepTextPanel = true;
	}

	public final void refreshSoftKeys() {
		softKeysDirty = true;
	}

	private void clearInput() {
		softKeyCommand = -1;
		keyHeld = 0;
		keyLatched = 0;
	}

	/** 状態に応じたソフトキーを設定 */
	private void updateSoftKeys() {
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
			if (!actionBar.isLocked()) {
				Display2.setSoftKey(42, 0);
			}
			break;
		case 3:
		case 4:
			shop.refresh();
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

	/** レベルを段階的に読み込む */
	public final void loadLevel(int level, int step) {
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
			levelData = new LevelData(GameTables.levelResources[level], loadListener, loader);
			return;
		}
		if (step == 3) {
			for (int g = loader.groups.length - 1; g >= 0; g--) {
				TileGroup group;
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
				tileset = MathUtil.random() % 3;
			} else {
				tileset = levelData.tileset;
			}
			map = new TileMap(tileset);
			int height = Display2.getHeight();
			map.setScreenSize(360, height);
			map.load(loader);
			return;
		}
		if (step == 5) {
			scrollY = 0;
			scrollX = 0;
			setScrollTarget(-1, -1);
			eventsEnabled = new boolean[8];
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
			if (isTutorial()) {
				mapHeight *= 20;
			}
			if (mapWidth * 56 < 360) {
				mapWidth = 7;
			}
			bonusScore = 0;
			map.setSize(mapWidth, mapHeight);
			tileMarks = BuildingManager.getInstance();
			tileMarks.attach(map);
			spawner = null;
			targets = new int[0][0];
			treasureFound = false;
			gemGoalReached = false;
			treasurePopup.state = 0;
			for (byte n = 0; n < GameTables.treasureLevels.length; n++) {
				if (GameTables.treasureLevels[n] == levelIndex) {
					treasurePopup.start();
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
							map.setTiles(extended);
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
							map.setTiles(widened);
							break;
						}
						map.setTiles(tiles);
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
							// チュートリアル用に 5 行ごとのブロックへ地形オブジェクトをランダム配置する
							for (int row = height; row < height * 20; row += 5) {
								int[] placed = { 0, 0, 0, 0, 0, 0, 0, 0 };
								int band = (row - height) / 5;
								for (int kind = 0; kind < GameTables.tutorialObjects[band].length; kind++) {
									while (placed[kind] < GameTables.tutorialObjects[band][kind]) {
										int tile;
										if ((tile = MathUtil.random() % (mapWidth - 2) + 1 + (row + MathUtil.random() % 5) * width) < extended.length) {
											if (kind != 4 && kind != 7) {
												if (kind == 5) {
													int column = tile % mapWidth;
													while (column < (mapWidth - sourceWidth) / 2 + 1) {
														column++;
														tile++;
													}
													while (column >= (mapWidth - sourceWidth) / 2 + sourceWidth - 1) {
														column--;
														tile--;
													}
													int length = MathUtil.random() % 6;
													int count = Math.max(length, 2);
													while (count > 0) {
														map.setTile(tile, 8, -99, false, false);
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
													if (map.getBackgroundTile(tile) == 30) {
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
													extended[tile] = tiles[(mapWidth - sourceWidth) / 2 + kind + MathUtil.random() % 2 * mapWidth];
												}
											} else {
												int length = MathUtil.random() % 6;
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
													map.setTile(tile, 8, -99, false, false);
													extended[tile] = null;
													count--;
													tile--;
												}
												if (kind == 7) {
													extended[tile + 1] = tiles[(mapWidth - sourceWidth) / 2 + 1 + 2 * mapWidth];
												}
											}
										}
										placed[kind]++;
									}
								}
							}
							map.setBackground(extended);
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
							map.setBackground(widened);
							break;
						}
						map.setBackground(tiles);
						break;
					}
					case 3: {
						SpawnLayer data = (SpawnLayer) layer.data;
						spawner = new Spawner(mapWidth, data.cells, data.rate, data.maxCount, data.minDepth, data.maxDepth,
								data.speed, data.strength, (mapWidth - sourceWidth) / 2);
						break;
					}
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
							checkpointTiles[p] = position[0] + offset + position[1] * map.getColumns();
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
		if (step == 6) {
			if (spawner == null) {
				spawner = new Spawner(mapWidth, null, 0, 0, 0, 0, 0, 0, 0);
			}
			eventLog.reset();
			for (int tile = map.getTileCount() - 1; tile >= 0; tile--) {
				int type;
				if ((type = map.getTileType(tile)) >= 31 && type <= 37) {
					tileMarks.set(tile, -2, GameTables.rockStrength[type - 31]);
				} else if (type == 38) {
					tileMarks.set(tile, -2, GameTables.rockStrength[4]);
				} else if (type == 51) {
					eventLog.add(tile, 10, map.getColumns());
				} else if (type == 24) {
					map.replaceTile(tile, -99, -98);
					eventLog.add(tile, 0, map.getColumns());
				} else if (type == 7) {
					map.replaceTile(tile, -99, -98);
					tileMarks.set(tile, 0, 0);
				}
			}
			if (isTutorial()) {
				depthMarker = new Animation(SpriteData.load(131229), true);
				depthMarkerNext = new Animation(SpriteData.load(131230), true);
				depthLine = new Animation(SpriteData.load(131231), true);
				scorePanel = new Animation(SpriteData.load(131241), true);
				timePanel = new Animation(SpriteData.load(131242), true);
				levelUpBanner = new Animation(SpriteData.load(131265), true);
				levelUpDigits = new Animation(SpriteData.load(131264), true);
			}
			lives = levelData.lives;
			energy = 40;
			energyWarningsLeft = GameTables.energyWarnings.length;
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
			actionBar.clear();
			if (isTutorial()) {
				actionBar.addItems(2, 3);
				actionBar.addItems(1, 0);
				actionBar.addItems(0, 0);
			} else {
				actionBar.addItems(2, levelData.toolCount2);
				actionBar.addItems(3, levelData.toolCount3);
				actionBar.addItems(1, levelData.toolCount1);
				actionBar.addItems(4, levelData.toolCount4);
				actionBar.addItems(0, levelData.toolCount0);
			}
			player = new DiggerController(map, isTutorial());
			player.setLevel(levelIndex);
			byte[] start = levelData.startPosition;
			player.setTile(start[0] + (mapWidth - sourceWidth) / 2, start[1]);
			effects.reset();
			map.placeActors(actors, player.getTileIndex(), (mapWidth - sourceWidth) / 2);
			if (isTutorial()) {
				map.conceal(0, 10, mapWidth, mapHeight);
				map.revealAround(player.getTileIndex());
			}
			if (player.getX() > 180) {
				scrollX = Math.min(map.getPixelWidth() - 360, player.getX() - 180);
			} else if (player.getX() < 180) {
				scrollX = Math.max(0, player.getX() - 180);
			}
			if (player.getY() > Display2.getHeight() >> 1) {
				scrollY = Math.min(map.getPixelHeight() - Display2.getHeight(), player.getY() - (Display2.getHeight() >> 1));
			} else if (player.getY() < Display2.getHeight() >> 1) {
				scrollY = Math.max(0, player.getY() - (Display2.getHeight() >> 1));
			}
			mapState = new MapState(levelData.enemyConfig, map);
			spawnTimer = 0;
			clearMessages();
			if (!keepTextPanel) {
				textPanel.clear();
			}
			displayedGold = gold = levelData.startGold;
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
			if (FlagRegistry.treasuresFound != null) {
				for (byte n = 0; n < GameTables.treasureLevels.length; n++) {
					if (GameTables.treasureLevels[n] == levelIndex) {
						if (FlagRegistry.treasuresFound[n] == 1) {
							// 取得済みの宝物タイルを消す
							int tile = map.getTileCount() - 1;
							while (true) {
								if (tile < 0) {
									break;
								}
								if (map.getTileType(tile) == 49) {
									map.setTile(tile, -99, -98, true, false);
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
			if (levelData.surfaceGoal) {
				surfaceReached = false;
				resultRows[4][0] = 4;
				resultRows[4][3] = 1;
			} else {
				surfaceReached = true;
			}
			energyPanel.setAnimation(0, 0, true);
			useMessageBox = false;
			randomEvent = -1;
			priceModifierTimer = 0;
			deathMessageId = -1;
			moveCounter = 0;
			hitHandled = false;
			nextMessageToPanel = false;
			goldSettled = true;
			spawnStarted = false;
			for (int n = 0; n < 3; n++) {
				medalAnimations[n] = 0;
			}
			medalDialogPending = true;
			tutorialLevel = 0;
			timeLeft = 60000;
			tutorialScore = 0;
			newRecord = false;
			levelUpTimer = -1;
			checkpointDelay = -1;
			shieldTimer = 0;
			keepTextPanel = false;
			loadListener = null;
			loader = null;
		}
	}

	/** 目標達成のボーナスとメッセージ */
	private static void awardGoal(int goal) {
		gold += 2000;
		if (goal == 3) {
			queueMessage(FlagRegistry.hintTexts[2]);
			return;
		}
		if (goal == 1) {
			queueMessage(FlagRegistry.hintTexts[3]);
			return;
		}
		if (goal == 2) {
			queueMessage(FlagRegistry.hintTexts[4]);
			return;
		}
		if (goal == 4) {
			queueMessage(FlagRegistry.hintTexts[5]);
		}
	}

	/** ゲームを一時停止する */
	public final void pause() {
		if (actionBar.isActive()) {
			actionBar.selected = -1;
		}
		paused = true;
		computeResults();
		softKeysDirty = true;
		clearMessages();
	}

	private void shake(int duration) {
		if (duration > shakeTimer) {
			shakeTimer = duration;
		}
	}

	/** メッセージをキューに追加する（最大 3 件） */
	public static void queueMessage(String message) {
		for (byte n = 0; n < messageQueue.length; n++) {
			if (messageQueue[n] == null) {
				messageQueue[n] = message;
				return;
			}
		}
	}

	private void clearMessages() {
		for (byte n = 0; n < messageQueue.length; n++) {
			messageQueue[n] = null;
		}
		messageBox = null;
	}

	/** 先頭のメッセージを取り除いて詰める */
	private void nextMessage() {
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

	/** 開始地点タイルでプレイヤーを復活させる */
	private void respawnAtStart() {
		int count = map.getTileCount();
		for (int tile = 0; tile < count; tile++) {
			if (map.getTileType(tile) == 12) {
				player.setAlive(true);
				player.setTile(tile % map.getColumns(), tile / map.getColumns());
				return;
			}
		}
	}

	public final int getLevelIndex() {
		return levelIndex;
	}

	/** チェックポイント到達を判定し、メッセージを表示 */
	private void checkCheckpoint(int tile) {
		if (checkpointTiles != null) {
			for (int n = 0; n < checkpointTiles.length; n++) {
				if (checkpointTiles[n] == tile && (checkpointIndex == -1 || n == checkpointIndex + 1)) {
					if (checkpointTypes[n] == 2) {
						for (byte t = 0; t < GameTables.treasureLevels.length; t++) {
							if (GameTables.treasureLevels[t] == levelIndex && FlagRegistry.treasuresFound[t] == 1) {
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
					if (checkpointTypes[n] == 1) {
						consumeEnergy(lives * 40 + energy);
					}
					queueMessage(checkpointMessages[n]);
					return;
				}
			}
		}
	}

	private boolean isTutorial() {
		if (levelIndex == GameTables.tutorialLevel) {
			return true;
		}
		return false;
	}

	public final int getTutorialScore() {
		return tutorialScore;
	}

	/** ダイアログを表示して指定状態へ移る */
	public final void showDialog(int textIndex, int newState) {
		if (actionBar.isActive()) {
			actionBar.toggle();
		}
		dialog = new Menu();
		dialog.setLayout(1, 1, 3);
		dialog.setFonts(titleFont, bannerFont, textFont);
		dialog.setStyle(8);
		dialog.addItem(0, 1, FlagRegistry.dialogTexts[textIndex], (Image[]) null, -1);
		int height = dialog.measureHeight(288, (Display2.getHeight() << 3) / 10);
		dialog.setSize(288, height);
		dialog.layout();
		requestState(newState);
		clearInput();
	}

	private int getDepth() {
		return player.getTileY() - 4 + 1;
	}

	/** チュートリアルの 10 行ごとの深度ラインを描画 */
	private void drawDepthMarkers(Graphics graphics, int viewY) {
		if (!isTutorial()) {
			return;
		}
		int screenHeight = Display2.getHeight();
		int row;
		for (row = map.getFirstVisibleRow() - 10; row % 10 != 0; row++) {
		}
		int level = row / 10;
		int y = (row + 4) * 56;
		int n = 0;
		while (n < 2 + screenHeight / 56 / 10) {
			if (level != 0) {
				if (level > tutorialLevel) {
					depthMarkerNext.paint(graphics, 0, y - viewY);
				} else {
					depthMarker.paint(graphics, 0, y - viewY);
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
		return textPanel.isModal();
	}

	public final boolean isTreasurePopupActive() {
		if (treasurePopup != null && treasurePopup.state != 0) {
			return true;
		}
		return false;
	}
}
