/*
 * Runs one level of a tile-map game: loadLevel builds the map, player, monsters and fire spread in
 * seven ordered phases, update advances the world once per call, and paint draws whatever the
 * current state number shows. Input arrives through onKey as direction bits and command codes, is
 * buffered in fields, and is only acted on inside update through updateInput. A state change is
 * requested with setNextState and takes effect at the top of the next update, where per-state
 * setup (menus, goals panel, results) runs and that frame ends. Score, life time, carried gold and
 * the message queue are shared between the play loop, the HUD drawing and the item menu, which
 * reaches back into this object through its game field.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State numbers as the code treats them: 1 normal play, 2 free camera scrolling, 3 and 4 the
 * ItemMenu opened in mode 0 and 1, 5 the goals panel before play, 6 a one-update step back to 1, 7
 * results, 8 and 9 fade out and in after a failure, 10 the skill reveal banner, 12 and 14 popups
 * leading to 1 and 7, 13 the automatic tile reveal, and -1 a blank black screen.
 */
public final class GameState {

    /**
     * Direction and select bits set by onKey: 1 left, 2 right, 4 up, 8 down, 0x10 select. A press
     * sets the bit here and in keysHeld; a release clears it only here.
     */
    private int keysPressed;
    /**
     * Latched copy of pressed bits that outlives the release, so a tap shorter than one frame is
     * still seen; each handler clears its bit once it has acted, and clearKeys wipes everything.
     */
    private int keysHeld;

    /**
     * Code delivered by onKey with action 3; updateInput compares it with the same numbers
     * updateSoftKeys passes to Screen.addCommand. -1 means nothing is pending.
     */
    private int lastKey = -1;

    private int state;
    /**
     * State applied at the start of the next update; -1 means no change is waiting.
     */
    private int nextState;

    /**
     * Counts up to 500 during fade-out state 8 and back down to 0 in state 9; paint turns it into
     * a fade alpha of transitionTimer*255/500, so 250 gives 127.
     */
    private int transitionTimer;

    /**
     * Grows by delta every update and is zeroed on each state change. State 2 spends it in 5-unit
     * steps as scroll speed, and state 10 uses it as the banner text clock, where
     * Integer.MIN_VALUE marks that the name has scrolled off.
     */
    private int idleTimer;

    /**
     * Accumulates delta until at least 16 has built up, so the world steps in chunks of 16 or more
     * time units, capped at 333 to limit a single jump after a stall.
     */
    private int frameTimer;

    /**
     * When set, the next update rebuilds the soft-key commands through updateSoftKeys and clears
     * it.
     */
    private boolean redrawNeeded;

    private int levelId;

    /**
     * True while the pause summary is shown; update then runs only input and the results panel,
     * and paint draws the summary on top.
     */
    public boolean paused;

    /**
     * How many of the three thresholds the score has reached; updateRewardPending moves it by at
     * most one threshold per call in either direction.
     */
    private int rewardCount;
    /**
     * Gold targets copied from playerStats in reset, lowest first; index 2 also defines the full
     * length of the HUD score bar.
     */
    private int[] thresholds = new int[3];
    /**
     * Per-threshold marker clock: a positive value runs rewardUp forward up to its duration, a
     * negative value runs rewardDown up to its duration, and zero means untouched.
     */
    private int[] rewardBarOffsets = new int[3];

    /**
     * Set when the level's key is picked up; computeResults reports it in result row 3.
     */
    private boolean keyFound;
    /**
     * True once the treasure goal is met (reaching a row above 4) or when the level has no
     * treasure goal; fires bonus message 4 once.
     */
    private boolean bonusDone;

    /**
     * Keeps the near-line-goal bonus message to one per level.
     */
    private boolean warned;

    /**
     * Length of one score count-up; the gold chunks of a cash-in are spread evenly across it.
     */
    private final static int CASHIN_INTERVAL = 500;

    /**
     * Armed by reset; once the top reward marker has fully grown, updateGold opens dialog 0 and
     * disarms it. Meeting the treasure goal first also disarms it.
     */
    private boolean bonusPending;

    /**
     * How long the shown message stays at rest before sliding out.
     */
    private final static int TEXT_TIME_INTERVAL = 5000;

    /**
     * Queue of up to three pending HUD messages; slot 0 is the one on screen, and queueMessage
     * drops new text while all three are filled.
     */
    private static String[] messages = new String[3];

    private Player player;

    /**
     * Limits the player to one hit per move: tryStepOnTile sets it and update clears it at the end
     * of the next update in which the player moved.
     */
    private boolean moveBlocked;

    private MonsterSpawner monsterSpawner;
    /**
     * Advanced by action costs in applyTimePenalty, not by elapsed time, and zeroed after each
     * spawn attempt; -1, set when the spawner refuses, stops both.
     */
    private int spawnTimer;

    /**
     * False until the first spawn attempt, so the first one waits for firstSpawnDelay and later
     * ones for spawnInterval.
     */
    private boolean spawnDone;

    private TileMap map;

    /**
     * Top-left pixel of the view into the map; paint clamps it to the map's far edges when
     * drawing.
     */
    private int cameraX;
    private int cameraY;

    /**
     * Camera goal that stepScroll moves toward; -1 on an axis means no goal. Goals set by the code
     * are never negative, so -1 cannot collide with a real target.
     */
    private int targetX;
    private int targetY;

    /**
     * Map cursor of the item menu's targeting mode, in pixels times 128; tileX and tileY are the
     * same position in tiles.
     */
    private int scrollFixX;
    private int scrollFixY;

    private int tileX;
    private int tileY;

    private Sprite arrowLeft;
    private Sprite arrowRight;
    private Sprite arrowUp;
    private Sprite arrowDown;
    private Sprite arrowLeftHeld;
    private Sprite arrowRightHeld;
    private Sprite arrowUpHeld;
    private Sprite arrowDownHeld;

    /**
     * Which directions are held in scroll state 2, used to pick the highlighted arrow sprites.
     */
    private boolean leftHeld;
    private boolean rightHeld;
    private boolean upHeld;
    private boolean downHeld;

    /**
     * Life is remainingLives*40 + lifeTimer units, where lifeTimer is the current 40-unit slice;
     * with three lives a fresh level holds 3*40 + 40 = 160 units.
     */
    private int remainingLives;
    private int lifeTimer;

    /**
     * Counts paid moves so that every fifth one costs a single unit.
     */
    private int moveCounter;

    /**
     * Low-life warnings still allowed this level; starts at GameData.lifeWarnings.length.
     */
    private int hintsLeft;

    private ItemList inventory;

    /**
     * Score value last fully shown; drawScoreBar interpolates from it toward score and snaps it to
     * score when the count-up ends.
     */
    private static int displayedScore;
    public static int score;

    /**
     * 0 when idle; writing 1 starts a count-up that updateGold advances by delta until
     * CASHIN_INTERVAL, and drawScoreBar uses it as the interpolation clock.
     */
    private int scoreAnimTimer;

    /**
     * Index into GameData.goldCapacities, the denominator of the carried-gold gauge.
     */
    public static int capacityLevel;
    private ItemMenu menu;

    /**
     * Added to Progress.totalGold when the level ends with a new best score; zeroed in loadLevel.
     */
    public static int bonusGold;
    /**
     * Remaining time of a shop price modifier set by skill 4 or 6; when applyTimePenalty runs it
     * out, menu.priceModifier returns to 0.
     */
    private int priceTimer;

    /**
     * Automatic reveal sequence used by updateAutoPath: index of the next tile, the pause after
     * each reveal, and the tile indices, or null when no sequence is running.
     */
    private int pathIndex = 0;
    private int pathDelay = 0;
    private int[] pathTiles = null;

    /**
     * Dialog panel shown in states 12 and 14; paint dims the screen whenever it is non-null.
     */
    private MenuPanel popup;

    // 0 - hidden
    // 1 - in
    // 2 - out
    private byte helpState;

    private Sprite helpIn;
    private Sprite helpOut;

    public Tutorial tutorial;

    /**
     * Per-tile values shared through TileFlags.getInstance; tile-clearing items and the fire pass
     * read and reset them.
     */
    private TileFlags tileFlags;

    /**
     * Item being placed: type 0 to 3 as chosen in the inventory (-1 when none) and the tile it was
     * placed on, read by useSkill(18) and paint.
     */
    private SkillState skill;

    private FireSpread fire;

    private TileEffects tileEffects;

    /**
     * Remaining screen shake; shake only ever raises it, and update lowers it by delta.
     */
    private int shakeTimer;

    private Sprite fireSprite;
    private Sprite trailSprite;
    private ParticleSystem particles;

    /**
     * Time the current message has rested on screen; at TEXT_TIME_INTERVAL it starts sliding out.
     */
    private int messageTime;

    private MenuPanel messageBox;
    /**
     * Vertical slide of messageBox in pixels times 128, negative while above its rest position;
     * messageStep is the slide speed per delta unit.
     */
    private int messageOffset;
    private int messageStep;

    /**
     * Panel geometry fixed when the class is initialised: 75% by 62% of the screen, centred; on
     * 240 by 320 that is 180 by 198 at (30, 61).
     */
    public static int panelWidth = Screen.getWidth() * 75 / 100;
    public static int panelHeight = Screen.getHeight() * 62 / 100;
    public static int panelX = (Screen.getWidth() - panelWidth) / 2;
    public static int panelY = (Screen.getHeight() - panelHeight) / 2;

    /**
     * Which optional goal lines the goals panel shows, chosen when state 5 is entered.
     */
    private boolean showBonusLines;
    private boolean showMarkers;
    private boolean showKeyLine;
    private boolean showExtraLine;

    /**
     * Formatted gold targets for the goals panel, set on entering state 5.
     */
    private String label1;
    private String label2;
    private String label3;

    /**
     * Set to 1000 on entering results; update resets it to 0 there when no rank was reached.
     */
    private int resultTimer;

    /**
     * Result rank from 0 to 3, the number of gold targets the final score reached.
     */
    private byte rank;

    /**
     * Eight result rows of [kind, value, progress, goal]; kind -1 hides the row, and the other
     * kinds choose the text built in computeResults and buildResultsPanel.
     */
    private int[][] resultSlots = new int[8][4];

    /**
     * Result strings filled by computeResults and placed by buildResultsPanel.
     */
    private String counterText = "";
    private String linesText = "";
    private String bonusText = "";
    private String penaltyText = "";
    private String goldText = "";
    private String rankText = "";

    private Sprite lifeGauge;
    private Sprite lifeGaugeFill;

    private Sprite panelBackground;

    public static Sprite goldCoin;
    public static Sprite coinFlash;
    private static Sprite coinGlow;
    private static Sprite sparkle;
    private static Sprite flash;
    private static Sprite sparkleEnd;

    private Sprite hudFrame;
    private Sprite hudFill;
    private Sprite hudFillFlash;

    private Sprite rewardUp;
    private Sprite rewardDown;

    private static Sprite hudBadge;

    /**
     * Gold chunks still being cashed during the current count-up.
     */
    private int goldChunks;
    /**
     * While true, a coin particle that particles.update reports finishing (type 15) gives gold
     * back to the player; updateGold sets it false when a cash-in with chunks completes and true
     * when a plain score count-up ends.
     */
    public static boolean cashIn;
    /**
     * Time collected toward the next chunk drop, spent in steps of CASHIN_INTERVAL / goldChunks.
     */
    private int goldChunkTimer;

    private Sprite skillSpriteA;
    private Sprite skillSpriteB;
    private Sprite skillBanner;
    private Sprite skillBannerEnd;

    /**
     * Random skill 0 to 7 chosen by a tile event, or -1; skill 2 stays set until the automatic
     * reveal state 13 starts.
     */
    private int skillIndex;

    /**
     * Picks which intro sprite paint shows for the skill: skillSpriteA for skills 2 to 5,
     * skillSpriteB otherwise.
     */
    private boolean bonusActive;

    private String skillName;

    /**
     * While positive, fire.trigger receives true; counted down by action costs.
     */
    private int shieldTimer;

    /**
     * Which of the eight random skills this level allows, filled from playerStats in loadLevel
     * phase 5.
     */
    private boolean[] unlocks;
    /**
     * Marker stepped on during the previous update, rewarded on the next call to updateMarkers; -1
     * when none.
     */
    private int markerIndex;
    /**
     * One [x, y, collected] entry per marker, with x shifted by the map widening offset.
     */
    private int[][] markers;
    private Sprite markerSprite;

    /**
     * Becomes true at the end of loadLevel phase 6 and false again when a new GameState is built.
     */
    public static boolean loaded;

    /**
     * Top-left position at which paint draws the goals or results panel, centred when the panel is
     * built.
     */
    private int popupX;
    private int popupY;

    /**
     * Three rank names, loaded once and reused until reset clears them.
     */
    private String[] labels;

    private MenuPanel menuPanel;

    private MenuPanel resultsPanel;

    /**
     * Action costs from playerStats: indices 0 to 17 are looked up by the result of Player.move,
     * index 18 is the cost of placing an item.
     */
    private int[] skillValues;

    public static PlayerStats playerStats;

    /**
     * Map size in tiles after widening to at least the screen width; levelWidth is the width
     * stored in the level file.
     */
    private int mapWidth;
    private int mapHeight;
    private int levelWidth;

    private MapObject[] objects;
    private Atlas atlas;
    private Assets loaderAssets;

    public static Font fontLarge;
    public static Font fontMedium;
    public static Font fontSmall;
    public static Font textRenderer;
    public static Font fontTiny;

    private int messageSlot = -1;

    /**
     * Sum of 1250 per treasure found this level.
     */
    private int treasureBonus;

    /**
     * Starts cashing in carried gold when no count-up is running and the player stands on one of
     * the listed tile types. Score rises at once by 1000 per gold unit, goldChunks records how
     * many chunks updateGold will pay out over the animation, and a floating text shows the
     * amount; with 3 gold the score rises by 3000.
     */
    private void checkGoldCash() {
        if (goldChunks == 0 && scoreAnimTimer == 0) {
            if (player.getGold() > 0) {
                int id = player.getTileType();
                if (id == 13
                        || id == 14
                        || id == 11
                        || id == 12
                        || id == 26
                        || id == 27
                        || id == 28) {
                    if (!player.hasGold()) {
                        // Replays sparkleEnd when hasGold reports false; paint shows sparkleEnd
                        // while the count-up runs.
                        sparkleEnd.setAnimation(0, 1, true);
                    }
                    score += player.getGold() * 1000;
                    scoreAnimTimer = 1;
                    goldChunkTimer = 0;
                    goldChunks = player.getGold();
                    particles.addText(12, player.getX(), player.getY() - player.getHeight() / 2,
                            goldChunks * 1000);
                }
            }
        }
    }

    /**
     * Acts only in play or scroll states: hides the player, disables the inventory and starts
     * fade-out state 8, after which update respawns the player and charges the penalty in state 9.
     */
    private void scheduleRetry(int delay) {
        if (state == 1 || state == 2) {
            player.setVisible(false);
            setNextState(8);
            transitionTimer = 0;
            inventory.setEnabled(false);
        }
    }

    private void checkTileEvents() {
        int tile = tileEffects.getEffect(player.getTileIndex());
        // Effects 2, 11 and 3 are the harmful ones; a hit that tryStepOnTile reports as not
        // absorbed leads to a retry.
        if ((tile == 2 || tile == 11 || tile == 3)) {
            if (!tryStepOnTile()) {
                scheduleRetry(60);
            }
        }
        // While airborne over a floorless tile the tile one row below is checked too, but its
        // result does not schedule a retry.
        if (player.isAirborne() && !map.hasFloor(player.getTileIndex())) {
            tile = tileEffects.getEffect(player.getTileIndex() + map.getColumns());
            if (tile == 2 || tile == 11 || tile == 3) {
                tryStepOnTile();
            }
        }
    }

    /**
     * Returns true when the hit is ignored (already hit this move, or invulnerable) or absorbed,
     * and false only when Player.takeHit returns false, which checkTileEvents treats as a failure.
     */
    private boolean tryStepOnTile() {
        if (moveBlocked || player.isInvulnerable()) {
            return true;
        }
        if (!player.takeHit(monsterSpawner)) {
            return false;
        }
        // Blocks further hits until the player has moved again, so several overlapping hazards
        // cost one hit.
        moveBlocked = true;
        // A hit while carrying gold drops one chunk, with a burst at the tile centre (tile times
        // 56 plus half a tile) and a -1000 floating text.
        if (player.getGold() > 0) {
            particles.addBurst(player.getTileX() * 56 + 28, player.getTileY() * 56 + 28);
            particles.addText(12, player.getX(), player.getY() - player.getHeight() / 2, -1000);
            player.dropGoldChunk();
        }
        return true;
    }

    /**
     * Handles the event map.pollEvent returns this update: 1 is the key pickup, 0 a random skill,
     * 2 opens the help animation; afterwards the line goal warning is checked.
     */
    private void handleTileResult() {
        int result = map.pollEvent();
        if (result == 1) {
            keyFound = true;
            addBonusMessage(3);
            // Marks this level's key as collected in saved progress; the loop stops at the first
            // matching level.
            for (byte i = 0; i < GameData.keyLevels.length; ++i) {
                if (GameData.keyLevels[i] == levelId) {
                    Progress.keysCollected[i] = 1;
                    ++Progress.keyCount;
                    break;
                }
            }
            // Collecting every key opens progress node 30.
            if (Progress.keyCount >= GameData.keyLevels.length) {
                Progress.nodeStates[30] = 3;
            }
            score += 1000;
            scoreAnimTimer = 1;
            clearMessages();
            tutorial.setActive(false);
            Progress.saveNeeded = true;
        } else if (result == 0) {
            // Draws at most ten random skill indices, stopping at the first one this level
            // unlocks.
            int tries = 10;
            do {
                skillIndex = Util.random() % 8;
            } while (--tries > 0 && !unlocks[skillIndex]);
            bonusActive = false;
            skillSpriteB.setAnimation(0, 1, true);
            skillSpriteA.setAnimation(0, 1, true);
            skillBanner.setAnimation(0, 1, true);
            skillBannerEnd.setAnimation(0, 1, true);
            skillName = Progress.skillNames[skillIndex];
            // Skills 4, 6 and 7 take effect here; skills 0, 1, 2, 3 and 5 wait for updateSkills
            // once the intro animation ends.
            switch (skillIndex) {
            case 2: {
                bonusActive = true;
                break;
            }
            case 3:
            case 5: {
                bonusActive = true;
                break;
            }
            case 4: {
                bonusActive = true;
                priceTimer = 40;
                menu.priceModifier = -50;
                break;
            }
            case 6: {
                priceTimer = 40;
                menu.priceModifier = 25;
                break;
            }
            case 7: {
                shieldTimer = 40;
                break;
            }
            default:
                break;
            }
            // The skill intro and banner play in state 10.
            setNextState(10);
        } else if (result == 2) {
            helpState = 1;
        }
        // Warns once when the cleared lines come within 4 of the goal: with lineGoal 20, at 16
        // cleared lines.
        if (!warned && playerStats.lineGoal > 0) {
            if (map.getClearedLines() >= playerStats.lineGoal - 4) {
                warned = true;
                addBonusMessage(1);
            }
        }
    }

    /**
     * Runs while a skill is pending. Once skillSpriteA's animation ends it applies the deferred
     * effect, then plays skillBanner; idleTimer stays at 0 until the banner finishes, after which
     * paint scrolls the skill name and marks its exit with Integer.MIN_VALUE, and skillBannerEnd
     * closes the sequence by returning to play.
     */
    private void updateSkills(int delta) {
        skillSpriteA.update(delta);
        skillSpriteB.update(delta);
        if (skillSpriteA.isFinished()) {
            if (skillIndex != -1) {
                switch (skillIndex) {
                case 0: {
                    shake(3000);
                    fire.trigger(map, 30, player.getTileX(), player.getTileY(), shieldTimer > 0);
                    break;
                }
                case 1: {
                    map.convertToGold(player.getTileIndex());
                    break;
                }
                case 2: {
                    // Skill 2 can only start the reveal from state 1; in state 10 the index is
                    // kept, and the first state 1 update after the banner starts state 13.
                    if (state == 1) {
                        skillIndex = -1;
                        setNextState(13);
                        return;
                    }
                    break;
                }
                case 3: {
                    particles.addText(12, player.getX(), player.getY() - player.getHeight() / 2, 5000);
                    score += 5000;
                    scoreAnimTimer = 1;
                    break;
                }
                case 5: {
                    particles.addText(13, player.getX(), player.getY() - player.getHeight() * 3 / 4, 40);
                    ++remainingLives;
                    break;
                }
                default:
                    break;
                }
                // Every other skill is consumed here; skill 2 stays set for the step above.
                if (skillIndex != 2) {
                    skillIndex = -1;
                }
            }
            skillBanner.update(delta);
            if (!skillBanner.isFinished()) {
                idleTimer = 0;
            }
            // update adds delta to idleTimer every frame, so it is pinned back to
            // Integer.MIN_VALUE to stay negative while the end banner plays.
            if (idleTimer < 0) {
                idleTimer = Integer.MIN_VALUE;
                skillBannerEnd.update(delta);
                if (skillBannerEnd.isFinished()) {
                    setNextState(1);
                }
            }
        }
    }

    /**
     * Works in two steps: stepping on a marker records it in markerIndex, and the next call pays
     * 2000 score and uncovers a 6 by 6 block starting 3 tiles up and left of the player. When that
     * was the last marker, bonus message 2 adds 2000 more.
     */
    private void updateMarkers(int delta) {
        if (markers.length == 0) {
            return;
        }
        int value = 0;
        if (markerIndex > -1) {
            score += 2000;
            scoreAnimTimer = 1;
            map.uncover(player.getTileX() - 3, player.getTileY() - 3, 6, 6);
            markerIndex = -1;
            particles.addText(12, player.getX(), player.getY() - player.getHeight() / 2, 2000);
            for (byte i = 0; i < markers.length; ++i) {
                if (markers[i][2] == 0) {
                    value = 1;
                    break;
                }
            }
            if (value == 0) {
                addBonusMessage(2);
            }
        }
        // value becomes 1 if any marker is still uncollected, which keeps the marker animation
        // running.
        for (byte i = 0; i < markers.length; ++i) {
            if (markers[i][2] == 0) {
                value = 1;
                if (player.getTileX() == markers[i][0]
                        && player.getTileY() == markers[i][1]) {
                    markers[i][2] = 1;
                    markerIndex = i;
                    break;
                }
            }
        }
        if (value != 0) {
            markerSprite.update(delta);
        }
    }

    /**
     * Attempts one monster spawn when enough action cost has built up: the first needs
     * firstSpawnDelay, later ones spawnInterval. Up to three random cells are tried; a cell is
     * skipped when it is the player's or map.isOpenAt rejects it.
     */
    private void spawnRandomEvent() {
        if (spawnTimer > -1) {
            if ((!spawnDone || spawnTimer < playerStats.spawnInterval)
                    && (spawnDone || spawnTimer < playerStats.firstSpawnDelay)) {
                return;
            }
            spawnDone = true;
            int x;
            int y;
            byte tries = 0;
            while (tries < 3) {
                x = Util.random() % map.getColumns();
                y = Util.random() % map.getRows();
                if (player.getTileX() == x && player.getTileY() == y || !map.isOpenAt(x, y)) {
                    ++tries;
                    continue;
                }
                if (!monsterSpawner.spawn(0, x, y)) {
                    spawnTimer = -1;
                    return;
                }
                break;
            }
            // The counter restarts after every attempt, whether or not a free cell was found; a
            // refused spawn stops it at -1 above.
            spawnTimer = 0;
        }
    }

    /**
     * Advances the score count-up and gold cash-in, the HUD sprite animations and the reward
     * marker clocks. When the count-up reaches CASHIN_INTERVAL it ends: a cash-in clears the
     * player's gold and turns cashIn off, a plain score gain turns cashIn on.
     */
    private void updateGold(int delta) {
        if (scoreAnimTimer > 0) {
            scoreAnimTimer += delta;
            if (scoreAnimTimer >= CASHIN_INTERVAL) {
                scoreAnimTimer = 0;
                if (goldChunks > 0) {
                    player.clearGold();
                    cashIn = false;
                } else {
                    cashIn = true;
                }
                goldChunks = 0;
            }
        }
        // During a cash-in, one chunk is dropped and one coin particle is sent from the bottom
        // centre of the screen every CASHIN_INTERVAL / goldChunks units; with 4 chunks, every 125
        // units.
        if (goldChunks > 0 && score > displayedScore && scoreAnimTimer > 0
                && scoreAnimTimer < CASHIN_INTERVAL) {
            goldChunkTimer += delta;
            int coinHeight = goldCoin.getFrame(0).height;
            while (goldChunkTimer > CASHIN_INTERVAL / goldChunks) {
                goldChunkTimer -= CASHIN_INTERVAL / goldChunks;
                player.dropGoldChunk();
                Frame r = hudFrame.getFrame(2);
                particles.addParticle(15, (Screen.getWidth() >> 1) + cameraX, Screen.getHeight() - coinHeight / 2
                        + cameraY, r.offsetX, Integer.MIN_VALUE, r.offsetY);
            }
        }
        lifeGauge.update(delta);
        lifeGaugeFill.update(delta);
        sparkle.update(delta);
        flash.update(delta);
        sparkleEnd.update(delta);
        int i;
        // Grows each active marker clock by delta toward its sprite's duration, positive clocks
        // for rewardUp and negative ones for rewardDown, and stops there.
        for (i = 0; i < 3; ++i) {
            if (rewardBarOffsets[i] > 0) {
                rewardBarOffsets[i] = Math.min(rewardUp.getDuration(), rewardBarOffsets[i] + delta);
            } else if (rewardBarOffsets[i] < 0) {
                rewardBarOffsets[i] = Math.max(-rewardDown.getDuration(), rewardBarOffsets[i]
                        - delta);
            }
        }
        // The dialog waits until the top threshold's marker has fully grown.
        boolean canProcess = rewardBarOffsets[2] == rewardUp.getDuration();
        if (bonusPending && canProcess) {
            bonusPending = false;
            showDialog(0, 12);
        }
    }

    /**
     * Consumes buffered input for the current state and returns 0, 1 for command 9, or 2 for
     * command 15 or when the results screen is confirmed; update passes that value back to its
     * caller.
     */
    private int updateInput(int delta) {
        if (state != 3 && state != 4) {
            // An open inventory takes all input: the method clears the keys and returns 0 here, so
            // commands and play keys below are not seen.
            if (inventory.isOpen()) {
                int keys = keysPressed;
                int selection;
                inventoryInput: {
                    if (inventory.isActive()) {
                        // Command 41 uses the highlighted item and command 5 closes the inventory;
                        // a pending command suppresses this frame's direction bits.
                        if (lastKey != -1) {
                            keys = 0;
                            if (lastKey == 41) {
                                inventory.close();
                                inventory.use(inventory.cursor);
                                selection = inventory.cursor;
                                break inventoryInput;
                            }
                            if (lastKey == 5) {
                                inventory.close();
                            }
                        }
                        // Right and left step the cursor around the 7 slots, skipping empty ones;
                        // the isEmpty check guarantees the do-while loops find a non-zero count.
                        if (!inventory.isEmpty()) {
                            if (inventory.getItemTypeCount() > 1) {
                                if ((keys & 2) != 0) {
                                    do {
                                        inventory.cursor = (inventory.cursor + 1) % 7;
                                    } while (inventory.counts[inventory.cursor] == 0);
                                    inventory.scroll = 0;
                                    inventory.scrollBack = false;
                                } else if ((keys & 1) != 0) {
                                    do {
                                        inventory.cursor--;
                                        if (inventory.cursor == -1) {
                                            inventory.cursor = 6;
                                        }
                                    } while (inventory.counts[inventory.cursor] == 0);
                                    inventory.scroll = 0;
                                    inventory.scrollBack = true;
                                }
                            }
                            if ((keys & 0x10) != 0) {
                                inventory.close();
                                inventory.use(inventory.cursor);
                                selection = inventory.cursor;
                            } else {
                                selection = -1;
                            }
                        } else {
                            selection = -1;
                        }
                    } else {
                        selection = -1;
                    }
                }
                // Slots 0 to 3 are placed items, resolved by useSkill(18); slot 4 clears the tiles
                // beside and under the player; slot 6 opens dialog 1, which leads to results.
                if (selection != -1) {
                    if (selection <= 3) {
                        skill.type = selection;
                        skill.x = player.getTileX();
                        skill.y = player.getTileY();
                        useSkill(18, 1);
                    } else if (selection == 4) {
                        int tile = player.getTileIndex();
                        final int x = tile % map.getColumns();
                        final int y = tile / map.getColumns();
                        boolean used = false;
                        // A tile is cleared only when it is diggable, not blocked, not fixed and
                        // has a non-zero TileFlags value; drawPlayerTrail marks the same tiles
                        // with the same checks.
                        if (map.isDiggable(tile - 1)
                                && !map.isBlockedAt(x - 1, y)
                                && !map.isFixed(tile - 1)
                                && tileFlags.get(tile - 1) != 0) {
                            used = true;
                            tileFlags.set(tile - 1, 0, 0);
                            fire.extinguish(tile - 1);
                        }
                        if (map.isDiggable(tile) && !map.isBlockedAt(x, y)
                                && !map.isFixed(tile)
                                && tileFlags.get(tile) != 0) {
                            used = true;
                            tileFlags.set(tile, 0, 0);
                            fire.extinguish(tile);
                        }
                        if (map.isDiggable(tile + 1)
                                && !map.isBlockedAt(x + 1, y)
                                && !map.isFixed(tile + 1)
                                && tileFlags.get(tile + 1) != 0) {
                            used = true;
                            tileFlags.set(tile + 1, 0, 0);
                            fire.extinguish(tile + 1);
                        }
                        // Nothing qualified, so the used item is given back.
                        if (!used) {
                            inventory.addItem(4, 1);
                        }
                    } else if (selection == 6) {
                        showDialog(1, 14);
                    }
                }
                clearKeys();
                return 0;
            }
        } else {
            int keys = keysPressed;
            int held = keysHeld;
            boolean handled;
            menuInput: {
                // An open dialog or running menu message blocks all menu input, and the keys are
                // then cleared unread.
                if (menu.dialog == null && menu.messageTimer <= 0) {
                    if (lastKey != -1) {
                        keys = 0;
                        // In mode 0 commands 40, 45 and 0 choose the selected item with argument 0
                        // and command 5 closes the menu; mode 1 uses 10 to choose and 11 to go
                        // back to mode 0.
                        if (menu.mode == 0) {
                            if (lastKey == 40 || lastKey == 45 || lastKey == 0) {
                                menu.chooseItem(menu.items[menu.selected], (byte) 0);
                                handled = true;
                                break menuInput;
                            }
                            if (lastKey == 5) {
                                menu.requestedMode = 3;
                                handled = true;
                                break menuInput;
                            }
                        } else if (menu.mode == 1) {
                            if (lastKey == 10) {
                                menu.chooseItem(menu.items[menu.selected], (byte) 1);
                            } else if (lastKey == 11) {
                                menu.requestedMode = 0;
                            }
                        } else if (menu.mode == 2 && lastKey == 14) {
                            GameState game = menu.game;
                            if (game.pathTiles != null) {
                                for (byte i = 0; i < game.pathTiles.length; i++) {
                                    game.map.uncover(game.pathTiles[i] % game.map.getColumns(),
                                            game.pathTiles[i] / game.map.getColumns(), 1, 1);
                                }
                                game.pathIndex = game.pathTiles.length + 1;
                                game.menu.pendingItem = -1;
                                game.pathDelay = 0;
                                game.pathTiles = null;
                            }
                            menu.requestedMode = 0;
                        }
                    }
                    if (menu.mode == 0) {
                        // Right has priority over left, and select acts only when neither is
                        // active. Moves are refused while a slide is still running toward the
                        // other side, and a move to a neighbour starts a 200-unit slide (negative
                        // for left).
                        if ((keys & 2) == 0 && (held & 2) == 0) {
                            if ((keys & 1) == 0 && (held & 1) == 0) {
                                if (((keys & 0x10) != 0 || (held & 0x10) != 0) && menu.slideOffset <= 0) {
                                    menu.chooseItem(menu.items[menu.selected], (byte) 0);
                                }
                            } else {
                                menu.leftArrowTimer = menu.sprites[0].getDuration();
                                if (menu.selected > 0 && menu.slideOffset <= 0) {
                                    menu.selected--;
                                    menu.slideOffset = -200;
                                }
                            }
                        } else {
                            menu.rightArrowTimer = menu.sprites[1].getDuration();
                            // The carousel holds at most 15 entries, and -1 marks the end of the
                            // list.
                            if (menu.selected < 14 && menu.items[menu.selected + 1] != -1 && menu.slideOffset >= 0) {
                                menu.selected++;
                                menu.slideOffset = 200;
                            }
                        }
                        handled = true;
                    } else if (menu.mode == 1) {
                        if ((keys & 0x10) == 0 && (held & 0x10) == 0) {
                            handled = false;
                        } else {
                            menu.chooseItem(menu.items[menu.selected], (byte) 1);
                            handled = true;
                        }
                    } else {
                        handled = true;
                    }
                } else {
                    handled = true;
                }
            }
            // In targeting mode the directions move the cursor by delta*40 per update in 1/128
            // pixel units, so a delta of 32 moves it 1280 units, 10 pixels.
            if (menu.mode == 1) {
                int halfWidth = Screen.getWidth() >> 1;
                int halfHeight = Screen.getHeight() >> 1;
                if ((keysPressed & 2) != 0 || (keysHeld & 2) != 0) {
                    scrollFixX += delta * 40;
                    keysHeld &= ~2;
                }
                if ((keysPressed & 1) != 0 || (keysHeld & 1) != 0) {
                    scrollFixX -= delta * 40;
                    keysHeld &= ~1;
                }
                if ((keysPressed & 4) != 0 || (keysHeld & 4) != 0) {
                    scrollFixY -= delta * 40;
                    keysHeld &= ~4;
                }
                if ((keysPressed & 8) != 0 || (keysHeld & 8) != 0) {
                    scrollFixY += delta * 40;
                    keysHeld &= ~8;
                }
                // The cursor tile is kept so that a 4 by 4 block stays inside the map: its left
                // tile may go up to columns-4 and its top tile up to rows-4.
                tileX = (scrollFixX >> 7) / 56;
                tileY = (scrollFixY >> 7) / 56;
                if (tileX < 0) {
                    tileX = 0;
                    scrollFixX = 0;
                } else if (tileX + 4 >= map.getColumns()) {
                    tileX = map.getColumns() - 4;
                    scrollFixX = tileX * 56 << 7;
                }
                if (tileY < 0) {
                    tileY = 0;
                    scrollFixY = 0;
                } else if (tileY + 4 >= map.getRows()) {
                    tileY = map.getRows() - 4;
                    scrollFixY = tileY * 56 << 7;
                }
                // Adding 112 pixels, two tiles, centres the 4 by 4 block on screen; the camera is
                // then clamped to the map.
                cameraX = Math.max(0, (scrollFixX >> 7) + 112 - halfWidth);
                if (cameraX > map.getPixelWidth() - Screen.getWidth()) {
                    cameraX = map.getPixelWidth() - Screen.getWidth();
                }
                cameraY = Math.max(0, (scrollFixY >> 7) + 112 - halfHeight);
                if (cameraY > map.getPixelHeight() - Screen.getHeight()) {
                    cameraY = map.getPixelHeight() - Screen.getHeight();
                }
            }
            if (handled) {
                clearKeys();
            }
        }
        // Commands are handled here for every state; 43 and 2 lead to results, 44 and 7 to play,
        // and 1 ends pause or the goals panel.
        if (lastKey != -1) {
            int key = lastKey;
            clearKeys();
            if (key == 9) {
                return 1;
            } else if (key == 5) {
                if (state == 2) {
                    centerOnPlayer();
                    setNextState(1);
                }
            } else {
                if (key == 15) {
                    return 2;
                } else if (key == 42) {
                    inventory.close();
                } else if (key != 39 && key != 13) {
                    if (key == 43 || key == 2) {
                        popup = null;
                        setNextState(7);
                    } else if (key == 44 || key == 7) {
                        popup = null;
                        setNextState(1);
                    } else if (key == 1) {
                        if (tutorial.stage == 2) {
                            tutorial.stage = 3;
                        }
                        if (paused) {
                            endOverlay();
                            redrawNeeded = true;
                        }
                        if (state == 5) {
                            setNextState(6);
                        }
                    }
                }
            }
        }
        switch (state) {
        case 1:
        case 10: {
            if (paused) {
                if ((keysPressed & 0x10) != 0
                        || (keysHeld & 0x10) != 0) {
                    keysHeld &= ~0x10;
                    endOverlay();
                    redrawNeeded = true;
                    Progress.inGameActive = true;
                }
                clearKeys();
                return 0;
            }
            // Each direction is a move: useSkill(0, d) with d 1 right, 3 left, 0 up, 2 down, and
            // each handled bit is cleared so a held key does not repeat next frame.
            if ((keysPressed & 2) != 0
                    || (keysHeld & 2) != 0) {
                keysHeld &= ~2;
                useSkill(0, 1);
            }
            if ((keysPressed & 1) != 0
                    || (keysHeld & 1) != 0) {
                keysHeld &= ~1;
                useSkill(0, 3);
            }
            if ((keysPressed & 4) != 0
                    || (keysHeld & 4) != 0) {
                keysHeld &= ~4;
                useSkill(0, 0);
            }
            if ((keysPressed & 8) != 0
                    || (keysHeld & 8) != 0) {
                keysHeld &= ~8;
                useSkill(0, 2);
            }
            // Select advances the tutorial, calls move(-1) when the player's state is 2, or opens
            // the shop on one of the listed tile types.
            if ((keysPressed & 0x10) != 0
                    || (keysHeld & 0x10) != 0) {
                keysHeld &= ~0x10;
                if (tutorial.stage == 2) {
                    tutorial.stage = 3;
                } else if (player.getState() == 2) {
                    player.move(-1, null);
                } else {
                    int id = player.getTileType();
                    if (id == 12
                            || id == 13
                            || id == 14
                            || id == 26
                            || id == 27
                            || id == 28) {
                        setNextState(3);
                    }
                }
                keysPressed = 0;
            }
            break;
        }
        case 2: {
            if (paused) {
                if ((keysPressed & 0x10) != 0
                        || (keysHeld & 0x10) != 0) {
                    keysHeld &= ~0x10;
                    endOverlay();
                    redrawNeeded = true;
                    Progress.inGameActive = true;
                }
                clearKeys();
                return 0;
            }
            // Scrolling spends idleTimer at one pixel per 5 units: 23 accumulated units move the
            // camera 4 pixels and leave 3 for the next update.
            int step = 0;
            while (idleTimer >= 5) {
                idleTimer -= 5;
                step++;
            }
            if ((keysPressed & 2) == 0 && (keysHeld & 2) == 0) {
                rightHeld = false;
            } else {
                keysHeld &= ~2;
                rightHeld = true;
                cameraX = Math.min(map.getPixelWidth() - Screen.getWidth(), cameraX + step);
            }
            if ((keysPressed & 1) == 0 && (keysHeld & 1) == 0) {
                leftHeld = false;
            } else {
                keysHeld &= ~1;
                leftHeld = true;
                cameraX = Math.max(0, cameraX - step);
            }
            if ((keysPressed & 4) == 0 && (keysHeld & 4) == 0) {
                upHeld = false;
            } else {
                keysHeld &= ~4;
                upHeld = true;
                cameraY = Math.max(0, cameraY - step);
            }
            if ((keysPressed & 8) == 0 && (keysHeld & 8) == 0) {
                downHeld = false;
            } else {
                keysHeld &= ~8;
                downHeld = true;
                cameraY = Math.min(map.getPixelHeight() - Screen.getHeight(), cameraY + step);
            }
            // With no direction held the scroll time is discarded, so a new press starts at speed
            // zero.
            if (!leftHeld && !rightHeld && !upHeld && !downHeld) {
                idleTimer = 0;
            }
            break;
        }
        case 5: {
            if ((keysPressed & 0x10) != 0
                    || (keysHeld & 0x10) != 0) {
                keysHeld &= ~0x10;
                setNextState(6);
            }
            break;
        }
        case 7: {
            if ((keysPressed & 0x10) != 0
                    || (keysHeld & 0x10) != 0) {
                keysHeld &= ~0x10;
                resultsPanel = null;
                return 2;
            }
            break;
        }
        case 12: {
            if ((keysPressed & 0x10) != 0
                    || (keysHeld & 0x10) != 0) {
                keysHeld &= ~0x10;
                popup = null;
                setNextState(1);
            }
            break;
        }
        case 14: {
            if ((keysPressed & 0x10) != 0
                    || (keysHeld & 0x10) != 0) {
                keysHeld &= ~0x10;
                popup = null;
                setNextState(7);
            }
            break;
        }
        default: {
            if (paused) {
                if ((keysPressed & 0x10) != 0
                        || (keysHeld & 0x10) != 0) {
                    keysHeld &= ~0x10;
                    endOverlay();
                    redrawNeeded = true;
                    Progress.inGameActive = true;
                }
                clearKeys();
                return 0;
            }
            break;
        }
        }
        return 0;
    }

    /**
     * Clearing pause also requests a full repaint, but only when pause was actually on.
     */
    private void endOverlay() {
        if (paused) {
            Progress.fullRepaint = true;
        }
        paused = false;
    }

    /**
     * Moves rewardCount by one step per call: down one if the score has fallen below the last
     * reached threshold, otherwise up one when the next threshold is reached, skipping any further
     * ones displayedScore has already passed. With thresholds 1000, 3000, 6000 and a jump from 0
     * to 3500, two calls raise both markers, one per call.
     */
    private void updateRewardPending() {
        if (rewardCount > 0 && thresholds[rewardCount - 1] > score) {
            --rewardCount;
            rewardBarOffsets[rewardCount] = -1;
        } else if (rewardCount >= thresholds.length) {
            return;
        } else if (thresholds[rewardCount] <= score) {
            rewardBarOffsets[rewardCount] = 1;
            ++rewardCount;
            while (rewardCount < thresholds.length
                    && thresholds[rewardCount] <= displayedScore) {
                ++rewardCount;
            }
        }
    }

    /**
     * Charges an action cost in life units and advances the timers that run on actions rather than
     * time: spawn, shield and price modifier.
     */
    private void applyTimePenalty(int ticks) {
        if (ticks > 0) {
            particles.addText(13, player.getX(), player.getY() - player.getHeight() * 3 / 4, -ticks);
        }
        if (spawnTimer > -1) {
            spawnTimer += ticks;
        }
        lifeTimer -= ticks;
        if (shieldTimer > 0) {
            shieldTimer -= ticks;
        }
        // Life as a percentage of the full amount: with 3 lives, 1 remaining and lifeTimer 20, (40
        // + 20) * 100 / 160 = 37.
        int percent = remainingLives * 40 + lifeTimer;
        percent = percent * 100 / (playerStats.lives * 40 + 40);
        // Below 15% the life gauge starts its warning animation, unless it is already running.
        if (percent < 15 && lifeGauge.isFinished()) {
            lifeGauge.setAnimation(0, -1, true);
        }
        byte hintIndex = 0;
        // Walks the warning thresholds in order and acts on the first one the percentage has
        // reached, provided hintsLeft is still above that index; at most one warning per call. The
        // very first index-0 warning of the saved game only sets the flag and shows no text.
        while (hintIndex < GameData.lifeWarnings.length) {
            if (percent <= GameData.lifeWarnings[hintIndex] && hintsLeft > hintIndex) {
                if (!Progress.lowLifeHintShown && hintIndex == 0) {
                    Progress.lowLifeHintShown = true;
                } else {
                    queueMessage(Screen.format(Progress.messageTemplates[1],
                            new String[] { "" + percent }));
                }
                --hintsLeft;
                break;
            }
            ++hintIndex;
        }
        if (priceTimer > 0) {
            priceTimer -= ticks;
            if (priceTimer <= 0) {
                menu.priceModifier = 0;
            }
        }
        // Each emptied slice takes one life and refills 40 units; the last slice ending outside
        // the tutorial starts results, and remainingLives then drops to -1.
        while (lifeTimer <= 0) {
            lifeTimer += 40;
            if (remainingLives == 0
                    && tutorial.stage == 0) {
                setNextState(7);
            }
            --remainingLives;
        }
    }

    /**
     * Moves the camera toward its target by delta pixels per axis without overshooting, and clears
     * that axis's target once reached.
     */
    private void stepScroll(int delta) {
        if (targetX != -1) {
            if (targetX > cameraX) {
                cameraX = Math.min(targetX, cameraX + delta);
            } else if (targetX < cameraX) {
                cameraX = Math.max(targetX, cameraX - delta);
            }
            if (cameraX == targetX) {
                targetX = -1;
            }
        }
        if (targetY != -1) {
            if (targetY > cameraY) {
                cameraY = Math.min(targetY, cameraY + delta);
            } else if (targetY < cameraY) {
                cameraY = Math.max(targetY, cameraY - delta);
            }
            if (cameraY == targetY) {
                targetY = -1;
            }
        }
    }

    private void setTarget(int targetX, int targetY) {
        this.targetX = targetX;
        this.targetY = targetY;
    }

    /**
     * Targets the camera so (x, y) is at screen centre, clamped at 0 only; paint handles the far
     * edges.
     */
    private void centerCameraOn(int x, int y) {
        setTarget(Math.max(0, x - Screen.getWidth() / 2), Math.max(0, y
                - Screen.getHeight() / 2));
    }

    private void centerOnPlayer() {
        centerCameraOn(player.getX(), player.getY());
    }

    public GameState() {
        loaded = false;
        tutorial = new Tutorial();
        capacityLevel = 0;
    }

    public final int getState() {
        return state;
    }

    public final void refreshInventory() {
        if (inventory != null) {
            inventory.refresh();
        }
    }

    /**
     * Creates one group of helpers per id; id 6 loads every sprite that update and paint use for
     * the HUD, arrows, banners and markers, so it is needed before a level runs.
     */
    public final void initState(int id) {
        switch (id) {
        case 0:
            // The inventory is created only once and survives later calls with id 0.
            if (inventory == null) {
                inventory = new ItemList();
                return;
            }
            break;
        case 1:
            skill = new SkillState();
            return;
        case 2:
            menu = new ItemMenu();
            return;
        case 3:
            return;
        case 4:
            tileEffects = TileEffects.getInstance();
            return;
        case 5:
            particles = new ParticleSystem(0);
            return;
        case 6:
            arrowLeft = SpriteLoader.getAnimation(589903);
            arrowRight = SpriteLoader.getAnimation(589904);
            arrowUp = SpriteLoader.getAnimation(589905);
            arrowDown = SpriteLoader.getAnimation(589906);
            arrowLeftHeld = SpriteLoader.getAnimation(589907);
            arrowRightHeld = SpriteLoader.getAnimation(589908);
            arrowUpHeld = SpriteLoader.getAnimation(589909);
            arrowDownHeld = SpriteLoader.getAnimation(589910);
            leftHeld = false;
            rightHeld = false;
            upHeld = false;
            downHeld = false;
            fireSprite = SpriteLoader.getAnimation(589911);
            trailSprite = SpriteLoader.getAnimation(589912);
            panelBackground = SpriteLoader.getAnimation(720928);
            lifeGauge = SpriteLoader.getAnimation(655360);
            lifeGaugeFill = SpriteLoader.getAnimation(655361);
            lifeGauge.setAnimation(0, 0, true);
            rewardUp = SpriteLoader.getAnimation(720939);
            rewardUp.setAnimation(0, 1, false);
            rewardDown = SpriteLoader.getAnimation(720938);
            rewardDown.setAnimation(0, 1, false);
            hudFrame = SpriteLoader.getAnimation(655368);
            hudFill = SpriteLoader.getAnimation(655369);
            hudFillFlash = SpriteLoader.getAnimation(655370);
            hudBadge = SpriteLoader.getAnimation(655371);
            SpriteLoader.getAnimation(655372);
            SpriteLoader.getAnimation(655373);
            goldCoin = SpriteLoader.getAnimation(655362);
            coinFlash = SpriteLoader.getAnimation(655363);
            coinGlow = SpriteLoader.getAnimation(655364);
            sparkle = SpriteLoader.getAnimation(655365);
            flash = SpriteLoader.getAnimation(655366);
            flash.setAnimation(0, 0, true);
            sparkleEnd = SpriteLoader.getAnimation(655367);
            sparkleEnd.setAnimation(0, 0, true);
            skillSpriteA = SpriteLoader.getAnimation(655374);
            skillSpriteB = SpriteLoader.getAnimation(655375);
            skillBanner = SpriteLoader.getAnimation(655376);
            skillBannerEnd = SpriteLoader.getAnimation(655377);
            markerSprite = SpriteLoader.getAnimation(655378);
            helpIn = new Sprite(AnimationArchive.load(655379, false));
            helpOut = new Sprite(AnimationArchive.load(655380, false));
            loadLabels();
            break;
        default:
            break;
        }
    }

    /**
     * Entering results also sets the current state to -1, so paint shows a black screen until
     * update applies the change.
     */
    public final void setNextState(int state) {
        nextState = state;
        if (nextState == 7) {
            this.state = -1;
        }
    }

    /**
     * After the second completed level, nodes 3 and 4 move from state 2 to 3. Later, the first
     * node from 3 to 24 in state 2 and the one after it are set to 3, unless a node in state 0 or
     * 3 comes first; with nodes 3 to 5 at 1, 1, 2, nodes 5 and 6 become 3.
     */
    private static void markUnlockedNodes() {
        if (Progress.levelsCompleted == 2) {
            for (int i = Progress.levelsCompleted + 1; i <= Progress.levelsCompleted + 2; ++i) {
                if (Progress.nodeStates[i] == 2) {
                    Progress.nodeStates[i] = 3;
                }
            }
        } else if (Progress.levelsCompleted > 2) {
            int node = -1;
            for (int i = 3; i < 25; ++i) {
                if (Progress.nodeStates[i] == 0
                        || Progress.nodeStates[i] == 3) {
                    node = -1;
                    break;
                }
                if (Progress.nodeStates[i] == 2) {
                    node = i;
                    break;
                }
            }
            if (node > -1) {
                for (int i = node; i < node + 2; ++i) {
                    if (i < 25) {
                        Progress.nodeStates[i] = 3;
                    }
                }
            }
        }
    }

    private void loadLabels() {
        if (labels == null) {
            labels = new String[3];
            labels[0] = Screen.getString(65539);
            labels[1] = Screen.getString(65540);
            labels[2] = Screen.getString(65541);
        }
    }

    /**
     * Fills the result rows from the level outcome and derives the rank: with targets 1000, 3000
     * and 6000, a score of 4000 gives rank 2.
     */
    private void computeResults() {
        int i;
        for (i = 0; i < resultSlots.length; ++i) {
            resultSlots[i][1] = 0;
            resultSlots[i][2] = 0;
        }
        rank = 0;
        if (score >= playerStats.goldTarget1) {
            rank = 1;
            if (score >= playerStats.goldTarget2) {
                rank = 2;
                if (score >= playerStats.goldTarget3) {
                    rank = 3;
                }
            }
        }
        // Without a rank the first target is shown as the amount still needed.
        if (rank <= 0) {
            rankText = Util.formatNumber(playerStats.goldTarget1, true);
        }
        for (i = 0; i < resultSlots.length; ++i) {
            switch (resultSlots[i][0]) {
            case 0: {
                // The pause summary stores the score in the value column and the final results in
                // the progress column; goldText below reads the value column, and
                // buildResultsPanel re-reads the progress column when not paused.
                if (paused) {
                    resultSlots[0][1] = score;
                } else {
                    resultSlots[0][2] = score;
                }
                break;
            }
            case 1: {
                resultSlots[1][2] = map.getClearedLines();
                // The shown count is capped at the goal: 18 cleared lines against a goal of 16
                // read "16 / 16".
                if (resultSlots[1][2] > resultSlots[1][3]) {
                    linesText = resultSlots[1][3] + " / "
                            + resultSlots[1][3];
                } else {
                    linesText = resultSlots[1][2] + " / "
                            + resultSlots[1][3];
                }
                break;
            }
            case 2: {
                for (byte j = 0; j < markers.length; ++j) {
                    if (markers[j][2] == 1) {
                        ++resultSlots[2][2];
                    }
                }
                counterText = resultSlots[2][2] + " / "
                        + resultSlots[2][3];
                break;
            }
            case 3: {
                if (keyFound) {
                    resultSlots[3][2] = 1;
                }
                break;
            }
            case 4: {
                if (bonusDone) {
                    resultSlots[4][2] = 1;
                }
                break;
            }
            case 5: {
                penaltyText = Util.formatNumber(resultSlots[5][1], true);
                break;
            }
            case 6: {
                bonusText = Util.formatNumber(resultSlots[6][1], true);
                break;
            }
            default:
                break;
            }
        }
        goldText = Util.formatNumber(resultSlots[0][1], true);
    }

    /**
     * True when a result row of kind 4 exists, which reset adds only for levels with a treasure
     * goal.
     */
    private boolean hasFlagRow(int unused) {
        for (byte i = 0; i < resultSlots.length; ++i) {
            if (resultSlots[i][0] == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the automatic reveal: the first call chooses the tiles and aims the camera, later calls
     * wait for the camera, uncover the tile, pause 200 units and aim at the next one, and finally
     * return to the player.
     */
    private void updateAutoPath(int delta) {
        if (pathTiles == null) {
            pathIndex = 0;
            pathDelay = 0;
            // State 13 (skill 2) reveals 3 tiles and the menu item reveals 12; each pick is
            // uncovered before the next findRandomTile call, and all are covered again afterwards
            // so they can be revealed one by one.
            pathTiles = new int[state == 13 ? 3 : 12];
            for (byte i = 0; i < pathTiles.length; ++i) {
                pathTiles[i] = map.findRandomTile(state == 13, player.getTileX(), player.getTileY());
                map.uncover(pathTiles[i] % map.getColumns(), pathTiles[i] / map.getColumns(), 1, 1);
            }
            for (byte i = 0; i < pathTiles.length; ++i) {
                map.cover(pathTiles[i] % map.getColumns(), pathTiles[i] / map.getColumns(), 1, 1);
            }
            if (pathTiles[0] > -1) {
                // Aims the camera so the tile's corner sits at screen centre, clamped to the map;
                // this clamp is repeated for each following tile.
                int x = pathTiles[pathIndex] % map.getColumns() * 56 - (Screen.getWidth()
                        >> 1);
                int y = pathTiles[pathIndex] / map.getColumns() * 56 - (Screen.getHeight()
                        >> 1);
                if (x < 0) {
                    x = 0;
                } else if (x > map.getPixelWidth() - Screen.getWidth()) {
                    x = map.getPixelWidth() - Screen.getWidth();
                }
                if (y < 0) {
                    y = 0;
                } else if (y > map.getPixelHeight() - Screen.getHeight()) {
                    y = map.getPixelHeight() - Screen.getHeight();
                }
                setTarget(x, y);
            } else {
                // With no tile found the sequence is cancelled at once.
                menu.pendingItem = -1;
                pathTiles = null;
            }
            return;
        }
        if (pathDelay > 0) {
            pathDelay -= delta;
            if (pathDelay < 0) {
                pathDelay = 0;
            } else {
                return;
            }
        }
        if (pathIndex <= pathTiles.length) {
            if (targetX == -1 && targetY == -1) {
                int tx = pathTiles[pathIndex] % map.getColumns();
                int ty = pathTiles[pathIndex] / map.getColumns();
                map.uncover(tx, ty, 1, 1);
                pathDelay = 200;
                ++pathIndex;
                if (pathIndex < pathTiles.length && pathTiles[pathIndex] > -1) {
                    int x = pathTiles[pathIndex] % map.getColumns() * 56 - (Screen.getWidth()
                            >> 1);
                    int y = pathTiles[pathIndex] / map.getColumns() * 56 - (Screen.getHeight()
                            >> 1);
                    if (x < 0) {
                        x = 0;
                    } else if (x > map.getPixelWidth() - Screen.getWidth()) {
                        x = map.getPixelWidth() - Screen.getWidth();
                    }
                    if (y < 0) {
                        y = 0;
                    } else if (y > map.getPixelHeight() - Screen.getHeight()) {
                        y = map.getPixelHeight() - Screen.getHeight();
                    }
                    setTarget(x, y);
                    return;
                }
                // After the last tile, or on reaching a -1 entry, pathIndex moves past the end and
                // the camera heads back to the player's tile.
                pathIndex = pathTiles.length + 1;
                setTarget(player.getTileX() * 56, player.getTileY() * 56);
                return;
            }
            stepScroll(delta);
            return;
        }
        // Once back at the player, state 13 returns to play and the menu's reveal ends by clearing
        // its pending item.
        if (targetX == -1 && targetY == -1) {
            if (state == 13) {
                setNextState(1);
            } else {
                menu.pendingItem = -1;
                pathIndex = 0;
            }
            pathTiles = null;
        } else {
            stepScroll(delta);
        }
    }

    /**
     * Advances the game by one step and returns updateInput's result. A pending state change is
     * applied first and ends the call; otherwise time is collected into frames of at least 16
     * units, and then the play world, a panel or the item menu is updated before messages and
     * input.
     */
    public final int update(int delta) {
        if (nextState != -1) {
            switch (nextState) {
            case 1:
                if (state == 3 || state == 14) {
                    Progress.fullRepaint = true;
                }
                break;
            // Entering the shop requests a full repaint and then shares the item menu setup below.
            case 3:
                Progress.fullRepaint = true;
            case 4:
                clearMessages();
                // Any running count-up is finished at once so the menu opens with the final score.
                if (displayedScore != score) {
                    displayedScore = score;
                    player.clearGold();
                    cashIn = true;
                    scoreAnimTimer = 0;
                    goldChunks = 0;
                    particles.clear();
                }
                if (nextState == 3) {
                    menu.open(0, displayedScore, player.getGold() * 1000,
                            levelId, inventory, this);
                } else {
                    menu.open(1, displayedScore, player.getGold() * 1000,
                            levelId, inventory, this);
                }
                // Places the targeting cursor two tiles up and left of the player so the 4 by 4
                // block starts around them.
                scrollFixX = 56 * (player.getTileX() - 2) << 7;
                scrollFixY = 56 * (player.getTileY() - 2) << 7;
                tileX = (scrollFixX >> 7) / 56;
                tileY = (scrollFixY >> 7) / 56;
                if (nextState == 3) {
                    if (!Progress.shopVisited) {
                        Progress.shopVisited = true;
                        Progress.saveNeeded = true;
                    }
                    menu.refreshCommands();
                } else if (!Progress.itemMenuVisited) {
                    Progress.itemMenuVisited = true;
                    Progress.saveNeeded = true;
                }
                break;
            case 5:
                Progress.fullRepaint = true;
                label1 = Util.formatNumber(playerStats.goldTarget1, true);
                label2 = Util.formatNumber(playerStats.goldTarget2, true);
                label3 = Util.formatNumber(playerStats.goldTarget3, true);
                loadLabels();
                showBonusLines = false;
                showMarkers = false;
                showKeyLine = false;
                showExtraLine = false;
                if (playerStats.lineGoal > 0) {
                    showBonusLines = true;
                    // The line goal text shows the goal minus 4, the same number the results row
                    // uses.
                    Progress.goalTexts[2] = Screen.format(Screen.getString(327684),
                            new String[] { playerStats.lineGoal - 4 + "" });
                }
                if (markers.length > 0) {
                    showMarkers = true;
                    Progress.goalTexts[3] = Screen.format(Screen.getString(327685),
                            new String[] { markers.length + "" });
                }
                if (Progress.keysCollected != null) {
                    for (byte i = 0; i < GameData.keyLevels.length; ++i) {
                        if (GameData.keyLevels[i] == levelId && Progress.keysCollected[i] == 0) {
                            showKeyLine = true;
                            break;
                        }
                    }
                }
                if (playerStats.hasTreasure) {
                    showExtraLine = true;
                }
                menuPanel = null;
                buildMenuPanel();
                break;
            case 7:
                Progress.fullRepaint = true;
                clearMessages();
                inventory.activeItem = -1;
                resultTimer = 1000;
                // The best score and the bonus gold are recorded only when the score at least
                // equals the stored best.
                if (score >= Progress.bestScores[levelId]) {
                    Progress.bestScores[levelId] = score;
                    Progress.totalGold += bonusGold;
                }
                computeResults();
                Progress.previousRank = Progress.levelRanks[levelId] >= 0 ? (int) Progress.levelRanks[levelId]
                        : 0;
                // A better rank is saved, the level's node is marked and the next nodes may open.
                if (rank > Progress.previousRank) {
                    Progress.levelRanks[levelId] = rank;
                    Progress.nodeStates[levelId] = 1;
                    markUnlockedNodes();
                }
                resultsPanel = null;
                buildResultsPanel();
                Progress.saveNeeded = true;
                break;
            default:
                break;
            }
            // Leaving the one-update state 6 restarts the reward markers and, except on level 0,
            // queues a message naming the first target.
            if (state == 6 && nextState != 6
                    && nextState != -1) {
                rewardCount = 0;
                if (levelId != 0) {
                    queueMessage(Screen.format(Progress.messageTemplates[0],
                            new String[] {
                                Util.formatAmount(thresholds[rewardCount])
                            }));
                }
            }
            state = nextState;
            nextState = -1;
            idleTimer = 0;
            endOverlay();
            clearKeys();
            // State 6 is skipped here because it lasts one update and leaves again at once.
            if (state != 6) {
                updateSoftKeys();
            }
            return 0;
        }
        if (redrawNeeded) {
            updateSoftKeys();
            redrawNeeded = false;
        }
        frameTimer += delta;
        // Too little time gathered: nothing moves this call, not even input.
        if (frameTimer < 16) {
            return 0;
        }
        if (frameTimer > 333) {
            delta = 333;
        } else {
            delta = frameTimer;
        }
        frameTimer = 0;
        // Progress.inGameActive is kept true only during unpaused play or scrolling on levels
        // above 2.
        if (levelId > 2
                && (state == 1 || state == 2)
                && !paused) {
            Progress.inGameActive = true;
        } else {
            Progress.inGameActive = false;
        }
        if (paused) {
            updateInput(delta);
            if (resultsPanel != null) {
                resultsPanel.update(delta);
            }
            return 0;
        }
        idleTimer += delta;
        if (state != 3 && state != 4) {
            if (state == 6) {
                setNextState(1);
            } else if (state == 12) {
                popup.update(delta);
            } else if (state == 5) {
                if (menuPanel != null) {
                    menuPanel.update(delta);
                }
            } else if (state == 7) {
                if (rank <= 0 && resultTimer >= 1000) {
                    resultTimer = 0;
                }
                if (resultsPanel != null) {
                    resultsPanel.update(delta);
                }
            } else {
                // The automatic reveal owns the whole update, so monsters, fire and input stand
                // still until it ends.
                if (state == 13) {
                    updateAutoPath(delta);
                    return 0;
                }
                if (state == 2) {
                    arrowUp.update(delta);
                    arrowRight.update(delta);
                    arrowDown.update(delta);
                    arrowLeft.update(delta);
                    if (upHeld) {
                        arrowUpHeld.update(delta);
                    }
                    if (downHeld) {
                        arrowDownHeld.update(delta);
                    }
                    if (rightHeld) {
                        arrowRightHeld.update(delta);
                    }
                    if (leftHeld) {
                        arrowLeftHeld.update(delta);
                    }
                } else if (state == 1) {
                    if (skillIndex != -1) {
                        updateSkills(delta);
                    }
                    checkGoldCash();
                    updateMarkers(delta);
                    // Score earned inside Player is moved here and starts a count-up.
                    if (player.getPendingScore() > 0) {
                        score += player.getPendingScore();
                        scoreAnimTimer = 1;
                        player.clearPendingScore();
                    }
                    if (inventory.isActive()) {
                        fireSprite.update(delta);
                        trailSprite.update(delta);
                    }
                } else if (state == 8) {
                    transitionTimer += delta;
                    if (transitionTimer >= 500) {
                        // After the fade, levels with a treasure goal restart at the start
                        // position, others at the first tile with object type 12; the camera jumps
                        // there instead of scrolling.
                        if (hasFlagRow(4)) {
                            byte[] start = playerStats.startPosition;
                            player.setTilePosition(start[0], start[1]);
                            player.setVisible(true);
                        } else {
                            revealExit();
                        }
                        centerCameraOn(player.getX(), player.getY());
                        cameraX = targetX;
                        cameraY = targetY;
                        setNextState(9);
                    }
                } else if (state == 9) {
                    transitionTimer -= delta;
                    if (transitionTimer <= 0) {
                        setNextState(1);
                        // Each retry costs 20 life units and 4000 score, floored at 0.
                        applyTimePenalty(20);
                        score = Math.max(0, score - 4000);
                        scoreAnimTimer = 1;
                        inventory.setEnabled(true);
                        checkGoldCash();
                    }
                } else if (state == 10) {
                    updateSkills(delta);
                }
                // The remaining world update runs in every play state except 13, including
                // scrolling and the fade states.
                stepScroll(delta);
                updateGold(delta);
                player.update(delta, particles, monsterSpawner);
                int cost;
                // A timed action started by useSkill charges its cost when Player reports it due.
                if ((cost = player.getPendingCost()) > 0) {
                    spendAction(cost);
                }
                // Reaching a row above 4 meets the treasure goal, once per level.
                if (!bonusDone && player.getTileY() < 4) {
                    bonusPending = false;
                    bonusDone = true;
                    addBonusMessage(4);
                }
                if (player.justPickedGold()) {
                    sparkle.setAnimation(0, 1, true);
                }
                if (player.foundTreasure()) {
                    treasureBonus += 1250;
                    particles.addText(12, player.getX(), player.getY() - player.getHeight() * 3 / 4, 1250);
                }
                // Read before the monster and map updates so those see whether the player moved in
                // this step.
                final boolean moving = player.hasMoved();
                int x = player.getX() / 56;
                int y = player.getY() / 56;
                int tile = map.getTileAt(x, y);
                // Tile 53 and overlay 57 under the player's pixel position both force a retry.
                if (tile == 53) {
                    scheduleRetry(-2);
                } else if (map.getOverlayAt(x + y * map.getColumns()) == 57) {
                    scheduleRetry(-2);
                }
                // When the monster update reports true, only a player in state 0 is checked for
                // contact; otherwise contact counts only while standing still.
                if (monsterSpawner.update(delta)) {
                    if (player.getState() == 0
                            && monsterSpawner.collides(player, false)) {
                        tryStepOnTile();
                    }
                } else if (!moving && monsterSpawner.collides(player, true)) {
                    tryStepOnTile();
                }
                spawnRandomEvent();
                if (tileEffects.update(delta, map, particles)) {
                    monsterSpawner.onMapChanged(map);
                }
                tileFlags.update(delta);
                // The camera follows the player in play and skill states unless a target is
                // already set or the inventory is open.
                if ((state == 1 || state == 10)
                        && targetX == -1 && !inventory.isOpen()) {
                    centerOnPlayer();
                }
                map.update(delta, particles, monsterSpawner);
                boolean nearTop = map.getFirstVisibleRow() <= 4;
                // A coin particle reaching the HUD gives one gold back while cashIn is set.
                if (particles.update(delta, nearTop) == 15 && cashIn) {
                    player.addGold();
                }
                handleTileResult();
                if (fire.update(delta, map, tileEffects)) {
                    monsterSpawner.onMapChanged(map);
                    // Fire that burns the player's tile forces a retry and closes the inventory.
                    if (map.isBurnt(player.getTileIndex())) {
                        scheduleRetry(-2);
                        if (inventory.isOpen()) {
                            inventory.close();
                        }
                    }
                }
                // After a move the map learns the player's row and tile, tile hazards and monsters
                // are checked, and one hit is allowed again next move.
                if (moving) {
                    map.setPlayerRow(player.getTileY());
                    map.setPlayerIndex(player.getTileIndex());
                    checkTileEvents();
                    if (monsterSpawner.collides(player, false)) {
                        tryStepOnTile();
                    }
                    moveBlocked = false;
                }
                if (inventory.update(delta) == 1) {
                    updateSoftKeys();
                }
                updateRewardPending();
                // The help animation plays in, opens the item menu in mode 1 (state 4) and then
                // plays out.
                if (helpState == 1) {
                    helpIn.update(delta);
                    if (helpIn.isFinished()) {
                        helpState = 2;
                        setNextState(4);
                        helpIn.setFrame(0);
                    }
                } else if (helpState == 2) {
                    helpOut.update(delta);
                    if (helpOut.isFinished()) {
                        helpState = 0;
                        helpOut.setFrame(0);
                    }
                }
            }
        } else {
            // Menu update; menuResult becomes 2 once the menu has closed
            int menuResult;
            menuUpdate: {
                // A requested mode applies on the next menu update; mode 3 closes the menu and
                // drops its sprites.
                if (menu.mode != menu.requestedMode) {
                    menu.mode = menu.requestedMode;
                    menu.refreshCommands();
                    if (menu.mode == 1) {
                        if (menu.items[menu.selected] == -1) {
                            menu.hintText = "";
                        } else {
                            menu.hintText = Screen.getString(196614);
                        }
                    } else if (menu.mode == 2) {
                        menu.chooseItem(menu.items[menu.selected], (byte) 1);
                    } else if (menu.mode == 3) {
                        menu.closed = true;
                        menu.sprites = null;
                        menu.extraSprites = null;
                        menuResult = 2;
                        break menuUpdate;
                    }
                }
                if (menu.slideOffset > 0) {
                    // The new item's name and description are loaded at the first update of a
                    // slide, while the offset still holds its start value of 200 or -200.
                    if (menu.slideOffset == 200) {
                        menu.itemName = Screen.getString(menu.nameIds[menu.items[menu.selected]]);
                        menu.updateDescription(menu.items[menu.selected]);
                    }
                    menu.slideOffset -= delta;
                    if (menu.slideOffset < 0) {
                        menu.slideOffset = 0;
                    }
                } else if (menu.slideOffset < 0) {
                    if (menu.slideOffset == -200) {
                        menu.itemName = Screen.getString(menu.nameIds[menu.items[menu.selected]]);
                        menu.updateDescription(menu.items[menu.selected]);
                    }
                    menu.slideOffset += delta;
                    if (menu.slideOffset > 0) {
                        menu.slideOffset = 0;
                    }
                } else {
                    menu.descriptionBox.update(delta);
                }
                closing: {
                    // For menu type 1 a close timer ends the menu when it runs out.
                    if (menu.menuType == 1 && menu.closeTimer > 0) {
                        menu.closeTimer -= delta;
                        if (menu.closeTimer <= 0) {
                            menu.requestedMode = 3;
                            break closing;
                        }
                    }
                    if (menu.messageTimer > 0) {
                        Screen.clearCommands();
                        menu.messageTimer -= delta;
                        if (menu.messageTimer <= 0) {
                            menu.requestedMode = 0;
                            menu.messageTimer = 0;
                        }
                    }
                    if (menu.mode == 2 && menu.pendingItem == -1) {
                        menu.requestedMode = 0;
                    }
                    if (menu.dialog != null) {
                        menu.dialog.update(delta);
                        if (menu.dialog.getState() == 0) {
                            menu.dialog = null;
                            // A finished dialog sets mode to -1, which differs from any requested
                            // mode, so the next update reapplies the mode and rebuilds the
                            // commands.
                            menu.requestedMode = menu.mode;
                            menu.mode = -1;
                        }
                    }
                    if (!menu.closed) {
                        if (menu.cursorAnimating) {
                            menu.cursorAnimTime += delta;
                            if (menu.cursorAnimTime >= menu.sprites[3].getDuration() - 1 || menu.slideOffset != 0) {
                                menu.cursorAnimTime = 0;
                                menu.sprites[3].setFrame(0);
                                menu.cursorAnimating = false;
                            }
                        }
                        if (menu.rightArrowTimer > 0) {
                            menu.rightArrowTimer -= delta;
                            menu.sprites[1].update(delta);
                            if (menu.rightArrowTimer <= 0) {
                                menu.sprites[1].setFrame(0);
                            }
                        }
                        if (menu.leftArrowTimer > 0) {
                            menu.leftArrowTimer -= delta;
                            menu.sprites[0].update(delta);
                            if (menu.leftArrowTimer <= 0) {
                                menu.sprites[0].setFrame(0);
                            }
                        }
                    }
                }
                menuResult = 0;
            }
            // In the shop the menu's coin count is the score, so spending there lowers the score
            // with a count-up.
            if (state == 3) {
                if (score != menu.coins) {
                    scoreAnimTimer = 1;
                    score = menu.coins;
                }
            }
            if (menuResult == 2) {
                setNextState(1);
            }
            int item;
            if ((item = menu.pendingItem) != -1) {
                // Item 7 runs the automatic reveal and skips the rest of the menu update.
                if (item == 7) {
                    updateAutoPath(delta);
                    updateInput(delta);
                    return 0;
                }
                // Item 8 uncovers the 4 by 4 block under the cursor; item 9 adds 20 life units and
                // resets the life warning animation.
                if (item == 8) {
                    map.uncover(tileX, tileY, 4, 4);
                } else if (item == 9) {
                    lifeTimer += 20;
                    lifeGauge.setAnimation(0, 0, true);
                }
                menu.pendingItem = -1;
            }
            updateRewardPending();
            updateGold(delta);
        }
        if (tutorial.stage == 1) {
            redrawNeeded = true;
        }
        if (tutorial.update(delta) == 2) {
            redrawNeeded = true;
            Progress.fullRepaint = true;
            // When the tutorial ends with no life left, results start.
            if (remainingLives * 40 + lifeTimer <= 0) {
                setNextState(7);
            }
        }
        if (state != 2) {
            if (messageBox != null) {
                // A message slides down into place, rests for TEXT_TIME_INTERVAL, slides back up
                // by the same speed and is then dismissed; the next queued message is built on a
                // later update.
                if (messageTime < TEXT_TIME_INTERVAL) {
                    if (messageOffset < 0) {
                        messageOffset += delta * messageStep;
                        if (messageOffset >= 0) {
                            messageOffset = 0;
                        }
                    } else {
                        messageTime += delta;
                        if (messageSlot != -1) {
                            if (messages[1] != null) {
                                messageTime = TEXT_TIME_INTERVAL;
                            } else if (((byte[]) null)[messageSlot] != 0) {
                                messageTime = 0;
                            }
                        }
                    }
                } else {
                    messageOffset -= delta * messageStep;
                    if (messageOffset < -(messageBox.getHeight() << 7)) {
                        dismissMessage();
                    }
                }
            } else if (messages[0] != null
                    && tutorial.stage == 0) {
                messageBox = new MenuPanel();
                messageBox.setLayout(1, 1, 1);
                messageBox.setFonts(fontLarge, fontMedium, textRenderer);
                messageBox.setMargin(8);
                messageBox.setItem(0, 1, messages[0], (Image[]) null, -1);
                int w = lifeGauge.getWidth();
                int h = lifeGauge.getAnchorY();
                // Width is the screen plus the gauge anchor minus one and a half gauge widths, but
                // never under half the screen: 240 + 10 - 60 = 190 for a 40-pixel gauge with
                // anchor 10.
                int x = Math.max(Screen.getWidth() + h - w * 3 / 2, Screen.getWidth() / 2);
                int y = messageBox.measureHeight(x, Screen.getHeight() / 2);
                messageBox.setSize(x, y);
                messageBox.layout();
                messageTime = 0;
                messageOffset = -(messageBox.getHeight() << 7);
                // Taller messages slide faster: 30 plus 4 per line of fontMedium, so a four-line
                // box moves 46 units per delta unit.
                messageStep = 30 + (messageBox.getHeight() / fontMedium.getHeight() << 2);
                redrawNeeded = true;
            }
        }
        if (shakeTimer > 0) {
            shakeTimer -= delta;
        }
        // Input is handled last, so keys pressed this frame act on the already updated state.
        int inputResult;
        if ((inputResult = updateInput(delta)) != 0) {
            return inputResult;
        }
        return 0;
    }

    /**
     * Performs an action and charges its cost through spendAction. Index 0 is a move in a
     * direction (0 up, 1 right, 2 down, 3 left), priced by what Player.move returns; index 18
     * resolves the item stored in skill. Nothing happens during the tutorial or pause.
     */
    private void useSkill(int index, int button) {
        if (tutorial.stage != 0) {
            return;
        }
        if (paused) {
            return;
        }
        boolean spend = true;
        int cost = skillValues[index];
        switch (index) {
        case 0: {
            int result = player.move(button, monsterSpawner);
            map.setPlayerIndex(player.getFacingIndex());
            // A result of -3 counts as result 0 but sets the counter so the increment below
            // reaches 5 and that move costs 1.
            if (result == -3) {
                result = 0;
                moveCounter = 5;
            }
            // Results 13 to 16 start a timed action whose cost Player reports later; negative
            // results are refused moves that cost nothing.
            if (result != 16 && result != 13 && result != 14 && result != 15) {
                if (result < 0) {
                    if (result == -2) {
                        flash.setAnimation(0, 1, true);
                    }
                    if (player.getState() == 0 || player.getState() == 3) {
                        keysPressed = 0;
                    }
                    spend = false;
                    break;
                }
                cost = skillValues[result];
                moveCounter++;
                // every fifth move costs only a single unit
                if (moveCounter >= 5) {
                    moveCounter = 0;
                    cost = 1;
                }
                break;
            }
            player.startAction(skillValues[result]);
            spend = false;
            break;
        }
        // Places the chosen item on the player's tile in its direction with its power, shakes the
        // screen and may force a retry when the tile effect is 12.
        case 18: {
            shake(1000);
            if (tileEffects.getEffect(player.getTileIndex()) == 12) {
                scheduleRetry(61);
            }
            map.placeSkill(player.getTileX(), player.getTileY(), SkillState.getDirection(skill.type),
                    GameData.skillPowers[skill.type], particles, monsterSpawner);
            skill.type = -1;
            centerOnPlayer();
            break;
        }
        default:
            break;
        }
        if (spend) {
            spendAction(cost);
        }
    }

    /**
     * Resolves the consequences of a paid action: monsters react, life and the action-based timers
     * are charged, fire spreads, and tile effects advance one turn.
     */
    private void spendAction(int cost) {
        monsterSpawner.onPlayerMoved(player);
        applyTimePenalty(cost);
        int playerX = player.getTileX();
        int playerY = player.getTileY();
        fire.trigger(map, 0, playerX, playerY, shieldTimer > 0);
        int columns = map.getColumns();
        boolean nearFire = false;
        // Checks the first 20 burning slots: a tile that map no longer accepts, or whose TileFlags
        // value is 0, is removed; stages count up to 20, with stage 11 jumping to 19.
        for (int i = 0; i < 20; i++) {
            if (fire.burningTiles[i] != -1) {
                int x = fire.burningTiles[i] % columns;
                int y = fire.burningTiles[i] / columns;
                if (!map.isOpenAt(x, y) || !map.isValidAt(x, y - 1) || !map.isValidAt(x, y + 1)
                        || TileFlags.getInstance().get(fire.burningTiles[i]) == 0) {
                    fire.burningTiles[i] = -1;
                }
                if (fire.burnStages[i] < 20) {
                    fire.burnStages[i]++;
                    if (fire.burnStages[i] == 11) {
                        Util.random();
                        fire.burnStages[i] = 19;
                    }
                }
                // A tile at stage 30 within two tiles of the player in both directions makes the
                // screen shake.
                if (fire.burnStages[i] == 30 && Math.abs(x - playerX) < 3 && Math.abs(y - playerY) < 3) {
                    nearFire = true;
                }
            }
        }
        if (nearFire) {
            shake(1000);
        }
        tileEffects.onTurn(map);
        // Tile hazards are checked again when the player is in state 0 after the turn.
        if (player.getState() == 0) {
            checkTileEvents();
        }
    }

    /**
     * Every bonus adds 2000 score; kinds 3, 1, 2 and 4 pick the key, line goal, markers and
     * treasure message.
     */
    private static void addBonusMessage(int kind) {
        score += 2000;
        if (kind == 3) {
            queueMessage(Progress.messageTemplates[2]);
        } else if (kind == 1) {
            queueMessage(Progress.messageTemplates[3]);
        } else if (kind == 2) {
            queueMessage(Progress.messageTemplates[4]);
        } else if (kind == 4) {
            queueMessage(Progress.messageTemplates[5]);
        }
    }

    /**
     * Turns object types placed in the map into tile values and effects: types 31 to 38 set
     * TileFlags values from GameData.hazardValues, 51 adds effect 10, 24 and 7 are replaced in the
     * map, and 24 also adds effect 0.
     */
    private void applyLayerEffects() {
        for (int i = map.getTileCount() - 1; i >= 0; --i) {
            int layerIndex = map.getObjectType(i);
            if (layerIndex >= 31
                    && layerIndex <= 37) {
                tileFlags.set(i, -2, GameData.hazardValues[layerIndex - 31]);
            } else if (layerIndex == 38) {
                tileFlags.set(i, -2, GameData.hazardValues[4]);
            } else if (layerIndex == 51) {
                tileEffects.add(i, 10, map.getColumns());
            } else if (layerIndex == 24) {
                map.replaceTile(i, -99, -98);
                tileEffects.add(i, 0, map.getColumns());
            } else if (layerIndex == 7) {
                map.replaceTile(i, -99, -98);
                tileFlags.set(i, 0, 0);
            }
        }
    }

    /**
     * Prepares the per-level scoring state once map, markers and playerStats exist; it runs as the
     * last step of loadLevel.
     */
    private void reset() {
        displayedScore = score = playerStats.startScore;
        for (byte i = 0; i < resultSlots.length; ++i) {
            resultSlots[i][0] = -1;
        }
        // Every row starts hidden except row 0, the score row, which always shows.
        resultSlots[0][0] = 0;
        thresholds[0] = playerStats.goldTarget1;
        thresholds[1] = playerStats.goldTarget2;
        thresholds[2] = playerStats.goldTarget3;
        if (playerStats.lineGoal > 0) {
            resultSlots[1][0] = 1;
            resultSlots[1][3] = playerStats.lineGoal - 4;
        }
        if (markers.length > 0) {
            resultSlots[2][0] = 2;
            resultSlots[2][3] = markers.length;
        }
        if (Progress.keysCollected != null) {
            for (byte i = 0; i < GameData.keyLevels.length; ++i) {
                if (GameData.keyLevels[i] == levelId) {
                    // When this level's key was already collected, its object (type 49) is removed
                    // from the map and no key row is added.
                    if (Progress.keysCollected[i] == 1) {
                        int index = map.getTileCount() - 1;
                        while (index >= 0) {
                            if (map.getObjectType(index) == 49) {
                                map.clearTile(index, -99, -98, true, false);
                                break;
                            }
                            --index;
                        }
                        break;
                    }
                    resultSlots[3][0] = 3;
                    resultSlots[3][3] = 1;
                    break;
                }
            }
        }
        if (playerStats.hasTreasure) {
            bonusDone = false;
            resultSlots[4][0] = 4;
            resultSlots[4][3] = 1;
        } else {
            bonusDone = true;
        }
        lifeGauge.setAnimation(0, 0, true);
        skillIndex = -1;
        labels = null;
        priceTimer = 0;
        moveCounter = 0;
        moveBlocked = false;
        cashIn = true;
        spawnDone = false;
        for (int i = 0; i < 3; ++i) {
            rewardBarOffsets[i] = 0;
        }
        bonusPending = true;
        treasureBonus = 0;
        shieldTimer = 0;
    }

    /**
     * Builds the pause summary from the current score; update then runs only input and the panel
     * until select or command 1 ends it.
     */
    public final void showPauseSummary() {
        if (inventory.isOpen()) {
            inventory.activeItem = -1;
        }
        paused = true;
        computeResults();
        redrawNeeded = true;
        clearMessages();
        resultsPanel = null;
        buildResultsPanel();
    }

    /**
     * Keeps the longer of the current and the requested shake.
     */
    private void shake(int ticks) {
        if (ticks > shakeTimer) {
            shakeTimer = ticks;
        }
    }

    public static void queueMessage(String message) {
        for (byte i = 0; i < messages.length; ++i) {
            if (messages[i] == null) {
                messages[i] = message;
                return;
            }
        }
    }

    private void clearMessages() {
        for (byte i = 0; i < messages.length; ++i) {
            messages[i] = null;
        }
        messageBox = null;
    }

    /**
     * Removes the message on screen and shifts the rest forward one slot; the next message is
     * shown on a later update.
     */
    private void dismissMessage() {
        if (messages[0] != null) {
            messages[0] = null;
            messageBox = null;
            for (byte i = 1; i < messages.length; ++i) {
                if (messages[i] == null) {
                    return;
                }
                messages[i - 1] = messages[i];
                messages[i] = null;
            }
        }
    }

    public static void setFonts(Font large, Font medium, Font small,
            Font numbers, Font tiny) {
        fontLarge = large;
        fontMedium = medium;
        fontSmall = small;
        textRenderer = numbers;
        fontTiny = tiny;
    }

    /**
     * Moves the player onto the first tile whose object type is 12, searching in index order; with
     * none, the player stays hidden.
     */
    private void revealExit() {
        int size = map.getTileCount();
        for (int i = 0; i < size; ++i) {
            if (map.getObjectType(i) == 12) {
                player.setVisible(true);
                player.setTilePosition(i % map.getColumns(), i / map.getColumns());
                return;
            }
        }
    }

    public final int getLevelId() {
        return levelId;
    }

    /**
     * Shows a text dialog and requests nextId as the next state. The panel is 80% of the screen
     * width, its height measured within 80% of the space above the soft keys; on 240 pixels it is
     * 192 wide.
     */
    public final void showDialog(int id, int nextId) {
        if (inventory.isOpen()) {
            inventory.close();
        }
        popup = new MenuPanel();
        popup.setLayout(1, 1, 3);
        popup.setFonts(fontLarge, fontMedium, textRenderer);
        popup.setMargin(8);
        popup.setItem(0, 1, Progress.dialogTexts[id], (Image[]) null, -1);
        int y = popup.measureHeight((Screen.getWidth() << 3) / 10, (Screen.getHeight() - Screen.getSoftkeyHeight() << 3) / 10);
        popup.setSize((Screen.getWidth() << 3) / 10, y);
        popup.layout();
        setNextState(nextId);
        clearKeys();
    }

    public static boolean isTrial() {
        return false;
    }

    public final void clearPanels() {
        menuPanel = null;
        resultsPanel = null;
    }

    public final boolean isTutorialActive() {
        if (tutorial != null && tutorial.stage != 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds the pause summary or final results panel; each result kind has fixed line positions,
     * so the panel order does not depend on row order.
     */
    private void buildResultsPanel() {
        int i;
        resultsPanel = new MenuPanel();
        resultsPanel.setLayout(1, 23, 3);
        resultsPanel.setFonts(fontLarge, fontMedium, textRenderer);
        resultsPanel.setMargin(8);
        if (paused) {
            resultsPanel.setItem(0, 1, Progress.pausedTitle, (Image[]) null, -1);
        }
        else
        {
            // Final results show the progress column, overriding the value computeResults stored
            // in goldText.
            goldText = Util.formatNumber(resultSlots[0][2], true);
            if(rank > 0)
            {
                resultsPanel.setItem(0, 1, Progress.resultTexts[0], (Image[]) null, -1);
            }
            else
            {
                resultsPanel.setItem(0, 1, Progress.resultTexts[1], (Image[]) null, -1);
            }
        }
        resultsPanel.setItem(1, 1, "", (Image[]) null, -1);
        for (i = 0; i < resultSlots.length; ++i) {
            switch (resultSlots[i][0]) {
            case 0: {
                resultsPanel.setItem(2, 1, Progress.resultTexts[14], (Image[]) null, -1);
                resultsPanel.setItem(3, 1, goldText, (Image[]) null, -1);
                if (rank <= 0) {
                    resultsPanel.setItem(4, 1, Progress.resultTexts[3], (Image[]) null, -1);
                    resultsPanel.setItem(5, 1, rankText, (Image[]) null, -1);
                }
                break;
            }
            case 5: {
                resultsPanel.setItem(6, 1, Progress.resultTexts[13], (Image[]) null, -1);
                resultsPanel.setItem(7, 1, penaltyText, (Image[]) null, -1);
                break;
            }
            case 6: {
                resultsPanel.setItem(8, 1, Progress.resultTexts[14], (Image[]) null, -1);
                resultsPanel.setItem(9, 1, bonusText, (Image[]) null, -1);
                break;
            }
            case 1: {
                resultsPanel.setItem(12, 1, Progress.resultTexts[5], (Image[]) null, -1);
                resultsPanel.setItem(13, 1, linesText, (Image[]) null, -1);
                break;
            }
            case 7: {
                final String text = Screen.format(Progress.resultTexts[15], new String[] { resultSlots[i][1] + "" });
                resultsPanel.setItem(10, 1, Progress.resultTexts[5], (Image[]) null, -1);
                resultsPanel.setItem(11, 1, text, (Image[]) null, -1);
                break;
            }
            case 2: {
                resultsPanel.setItem(14, 1, Progress.resultTexts[4], (Image[]) null, -1);
                resultsPanel.setItem(15, 1, counterText, (Image[]) null, -1);
                break;
            }
            case 3: {
                resultsPanel.setItem(16, 1, Progress.resultTexts[6], (Image[]) null, -1);
                resultsPanel.setItem(17, 1, resultSlots[i][2] == 1 ? Progress.yesNo[0]
                        : Progress.yesNo[1], (Image[]) null, -1);
                break;
            }
            case 4: {
                resultsPanel.setItem(18, 1, Progress.resultTexts[7], (Image[]) null, -1);
                resultsPanel.setItem(19, 1, resultSlots[i][2] == 1 ? Progress.yesNo[0]
                        : Progress.yesNo[1], (Image[]) null, -1);
                break;
            }
            default:
                break;
            }
        }
        if (rank > 0) {
            resultsPanel.setItem(21, 1, labels[rank - 1], (Image[]) null, -1);
        }
        if (state == 7) {
            // The closing line depends on rank: resultTexts 8 to 11 for ranks 0 to 3.
            resultsPanel.setItem(22, 1, Progress.resultTexts[8 + rank], (Image[]) null, -1);
        }
        // Sized to 90% of the width and 80% of the height above the soft keys, then centred.
        resultsPanel.setSize(Screen.getWidth() * 9 / 10,
                (Screen.getHeight() - Screen.getSoftkeyHeight() << 2) / 5);
        resultsPanel.layout();
        popupX = Screen.getWidth() - resultsPanel.getWidth() >> 1;
        popupY = Screen.getHeight() - resultsPanel.getHeight() >> 1;
    }

    /**
     * Builds the goals panel shown before play: the three targets with their rank names, then the
     * optional goal lines chosen when state 5 began.
     */
    private void buildMenuPanel() {
        menuPanel = new MenuPanel();
        menuPanel.setLayout(1, 13, 3);
        menuPanel.setFonts(fontLarge, fontMedium, textRenderer);
        menuPanel.setMargin(8);
        menuPanel.setItem(0, 1, Progress.goalTexts[0], (Image[]) null, -1);
        menuPanel.setItem(1, 1, "", (Image[]) null, -1);
        menuPanel.setItem(2, 1, label1, (Image[]) null, -1);
        menuPanel.setItem(3, 1, labels[0], (Image[]) null, -1);
        menuPanel.setItem(4, 1, label2, (Image[]) null, -1);
        menuPanel.setItem(5, 1, labels[1], (Image[]) null, -1);
        menuPanel.setItem(6, 1, label3, (Image[]) null, -1);
        menuPanel.setItem(7, 1, labels[2], (Image[]) null, -1);
        if (showBonusLines || showMarkers || showKeyLine || showExtraLine) {
            menuPanel.setItem(8, 1, Progress.goalTexts[1], (Image[]) null, -1);
            if (playerStats.lineGoal > 0) {
                menuPanel.setItem(9, 1, Progress.goalTexts[2],
                        (Image[]) null, -1);
            }
            if (markers.length > 0) {
                menuPanel.setItem(10, 1, Progress.goalTexts[3],
                        (Image[]) null, -1);
            }
            if (Progress.keysCollected != null) {
                for (byte i = 0; i < GameData.keyLevels.length; ++i) {
                    if (GameData.keyLevels[i] == levelId && Progress.keysCollected[i] == 0) {
                        menuPanel.setItem(11, 1,
                                Progress.goalTexts[4], (Image[]) null, -1);
                    }
                }
            }
            if (playerStats.hasTreasure) {
                menuPanel.setItem(12, 1, Progress.goalTexts[5],
                        (Image[]) null, -1);
            }
        }
        menuPanel.setSize((Screen.getWidth() << 2) / 5, (Screen.getHeight() - Screen.getSoftkeyHeight() << 2) / 5);
        menuPanel.layout();
        popupX = Screen.getWidth() - menuPanel.getWidth() >> 1;
        popupY = Screen.getHeight() - menuPanel.getHeight() >> 1;
    }

    /**
     * Draws the HUD score bar: the number counts up from displayedScore, the fill is clipped to
     * shown / thresholds[2] of the bar, and the last gain units of the fill flash. With a
     * 100-pixel bar, top target 10000, shown 6000 and gain 2000, the fill is 60 pixels and the
     * flash covers pixels 40 to 60.
     */
    private void drawScoreBar(Graphics graphics, int gain) {
        Util.drawTiled(graphics, panelBackground, 0, 0, Screen.getWidth());
        // The bar is skipped when the top target is not positive, which also keeps the divisions
        // below away from zero.
        if (thresholds[2] > 0) {
            int shown = displayedScore;
            if (displayedScore != score) {
                if (scoreAnimTimer == 0) {
                    shown = displayedScore = score;
                } else {
                    // Linear count-up: from 1000 to 3000 with scoreAnimTimer at 250, 2000 is
                    // shown.
                    shown = Math.min(score, shown + (score - displayedScore) * scoreAnimTimer / CASHIN_INTERVAL);
                }
            }
            hudFrame.draw(graphics, 0, 0);
            drawScore(graphics, shown, hudFrame.getFrameValue(1, 2), hudFrame.getFrameValue(1, 3) + 6, 20);
            int barX = hudFrame.getFrameValue(0, 2);
            int barY = hudFrame.getFrameValue(0, 3);
            int barWidth = hudFrame.getFrameValue(0, 4);
            graphics.setClip(barX, barY, barWidth * shown / thresholds[2], Screen.getHeight());
            hudFill.draw(graphics, barX, barY);
            graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
            if (gain > 0) {
                int clipX = barX;
                int clipWidth = barWidth * shown / thresholds[2];
                // When gain is not below the shown value, the flash covers the whole fill.
                if (shown - gain > 0) {
                    int gainWidth = barWidth * gain / thresholds[2];
                    clipX += clipWidth - gainWidth;
                    clipWidth = gainWidth;
                }
                graphics.setClip(clipX, barY, clipWidth, Screen.getHeight());
                hudFillFlash.draw(graphics, barX, barY);
                graphics.setClip(0, 0, Screen.getWidth(), Screen.getHeight());
            }
            int markerY = barY + (hudFrame.getFrameValue(0, 5) >> 1);
            // Each threshold marker sits at its share of the bar, drawn at the time of its clock.
            for (int i = 0; i < 3; i++) {
                if (rewardBarOffsets[i] >= 0) {
                    rewardUp.drawAtTime(graphics, barX + barWidth * thresholds[i] / thresholds[2], markerY, rewardBarOffsets[i]);
                } else {
                    rewardDown.drawAtTime(graphics, barX + barWidth * thresholds[i] / thresholds[2], markerY, -rewardBarOffsets[i]);
                }
            }
        }
    }

    private static int drawScore(Graphics graphics, int value, int x, int y, int anchor) {
        return drawNumber(graphics, value, x, y, anchor);
    }

    public static int drawNumber(Graphics graphics, int value, int x, int y, int anchor) {
        textRenderer.drawString(graphics, "" + value, x, y, anchor);
        return 0;
    }

    /**
     * Draws only markers that are uncollected, visible and on an open cell, anchored at the bottom
     * centre of their tile.
     */
    private void drawMarkers(Graphics graphics, int vx, int vy) {
        for (byte i = 0; i < markers.length; i++) {
            if (markers[i][2] == 0 && map.isVisible(markers[i][1] * map.getColumns() + markers[i][0])
                    && map.isOpenAt(markers[i][0], markers[i][1])) {
                markerSprite.draw(graphics, markers[i][0] * 56 + 28 - vx, markers[i][1] * 56 + 56 - vy);
            }
        }
    }

    /**
     * Draws the current state: the map view with effects, player, markers, monsters, HUD and
     * particles, or the item menu; then dimming, popups, tutorial, pause summary, message box and
     * fade are layered on top.
     */
    public final void paint(Graphics graphics) {
        int width = Screen.getWidth();
        int height = Screen.getHeight();
        int shakeX = 0;
        int shakeY = 0;
        if (shakeTimer > 0) {
            shakeX = Util.random() % 4 - 2;
            shakeY = Util.random() % 4 - 2;
        }
        if (state == -1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            return;
        }
        if (state != 3 && state != 4) {
            if (state == 13) {
                drawMap(graphics);
            } else if (state == 7) {
                drawOverlay(graphics);
            } else {
                int viewX;
                // The view is clamped to the map's far edges only here; the camera itself may lie
                // beyond them.
                if ((viewX = cameraX + shakeX) >= map.getPixelWidth() - width) {
                    viewX = map.getPixelWidth() - width;
                }
                int viewY;
                if ((viewY = cameraY + shakeY) >= map.getPixelHeight() - height) {
                    viewY = map.getPixelHeight() - height;
                }
                map.setView(viewX, viewY);
                map.draw(graphics, 0, 0);
                drawPlayerTrail(graphics, viewX, viewY);
                if (skill.type != -1) {
                    int viewLeft = map.getViewX();
                    int viewTop = map.getViewY();
                    if (skill.type != 5) {
                        ItemList.icons[skill.type].draw(graphics, skill.x * 56 - viewLeft + 28,
                                (skill.y + 1) * 56 - viewTop);
                    }
                }
                tileEffects.draw(graphics, viewX, viewY, map, map.getCells());
                fire.draw(graphics, map);
                player.draw(graphics, viewX, viewY);
                drawMarkers(graphics, viewX, viewY);
                monsterSpawner.draw(graphics, viewX, viewY);
                // The HUD is hidden while scrolling.
                if (state != 2) {
                    int w = Screen.getWidth();
                    int h = Screen.getHeight();
                    drawScoreBar(graphics, 0);
                    lifeGauge.draw(graphics, w, 0);
                    int life = remainingLives * 40 + lifeTimer;
                    Frame lifeFrame = lifeGauge.getFrame(1);
                    int lifeHeight = lifeFrame.height;
                    // The life gauge fills from the bottom in proportion to total life: 80 units
                    // of 160 fill 20 of 40 pixels.
                    int lifeFill = lifeHeight * life / ((playerStats.lives + 1) * 40);
                    graphics.setClip(0, lifeFrame.offsetY + (lifeHeight - lifeFill), w, lifeFill);
                    lifeGaugeFill.draw(graphics, w + lifeFrame.offsetX, lifeFrame.offsetY);
                    graphics.setClip(0, 0, w, h);
                    drawScore(graphics, life, w + lifeGauge.getFrameValue(0, 2), lifeGauge.getFrameValue(0, 3), 17);
                    Frame coinFrame = goldCoin.getFrame(0);
                    int coinHeight = coinFrame.height;
                    // The coin gauge fills by carried gold over the capacity for capacityLevel.
                    int coinFill = coinHeight * player.getGold() / GameData.goldCapacities[capacityLevel];
                    // During a count-up sparkleEnd takes the coin slot; otherwise the carried-gold
                    // coin, or the sparkle or flash animation when no gold is carried.
                    if (scoreAnimTimer > 0 && scoreAnimTimer < CASHIN_INTERVAL && !sparkleEnd.isFinished()) {
                        sparkleEnd.draw(graphics, w >> 1, h);
                    } else if (player.hasGold()) {
                        goldCoin.draw(graphics, w >> 1, h);
                        coinFlash.draw(graphics, w >> 1, h + coinFrame.offsetY + coinHeight - coinFill);
                        coinGlow.draw(graphics, w >> 1, h);
                    } else if (flash.isFinished()) {
                        sparkle.draw(graphics, w >> 1, h);
                    } else {
                        flash.draw(graphics, w >> 1, h);
                    }
                }
                particles.draw(graphics, viewX, viewY);
                drawScrollArrows(graphics);
                if (state != 2 && state != 5 && state != 7 && popup == null) {
                    inventory.draw(graphics);
                }
                if (state == 10) {
                    int w = Screen.getWidth();
                    int h = Screen.getHeight();
                    if (!skillSpriteA.isFinished()) {
                        if (bonusActive) {
                            skillSpriteA.draw(graphics, w >> 1, h >> 1);
                        } else {
                            skillSpriteB.draw(graphics, w >> 1, h >> 1);
                        }
                    } else {
                        // The skill banner runs at 80% of the screen height, with the name moving
                        // left 80 pixels per 1000 units of idleTimer; once the name has left the
                        // screen the end banner takes over.
                        int bannerY = (h << 3) / 10;
                        if (idleTimer >= 0) {
                            Util.drawTiled(graphics, skillBanner, 0, bannerY, w);
                            int textX = w - idleTimer * 80 / 1000;
                            fontMedium.drawString(graphics, skillName, textX,
                                    bannerY + (fontMedium.getHeight() - skillBanner.getHeight() >> 1), 36);
                            if (textX + fontMedium.stringWidth(skillName) < 0) {
                                idleTimer = Integer.MIN_VALUE;
                            }
                        } else {
                            Util.drawTiled(graphics, skillBannerEnd, 0, bannerY, w);
                        }
                    }
                }
                if (helpState == 1) {
                    helpIn.draw(graphics, width >> 1, height >> 1);
                } else if (helpState == 2) {
                    helpOut.draw(graphics, width >> 1, height >> 1);
                }
            }
        } else {
            if (menu.mode == 1 || menu.mode == 2) {
                drawMap(graphics);
            }
            if (!menu.closed) {
                int w = Screen.getWidth();
                int h = Screen.getHeight();
                int centerX = w >> 1;
                int centerY = h >> 1;
                if (menu.mode == 0) {
                    graphics.setColor(9456675);
                    graphics.fillRect(0, 0, w, h);
                    if (menu.menuType == 0) {
                        // In the shop the score bar previews the selected item's price as the
                        // flashed gain, or no gain when it is out of stock.
                        int gain = menu.itemData[menu.items[menu.selected]][0];
                        if (menu.itemData[menu.items[menu.selected]][1] <= 0) {
                            gain = 0;
                        }
                        menu.game.drawScoreBar(graphics, gain);
                    }
                    // Neighbour items sit one and a half sprite widths apart, and a slide shifts
                    // the row by slideOffset/200 of that: 100 of 60 pixels gives 30.
                    int spacing = menu.sprites[3].getWidth() + (menu.sprites[3].getWidth() >> 1);
                    int itemX = centerX;
                    int itemY = centerY - menu.sprites[3].getAnchorY();
                    if (menu.slideOffset != 0) {
                        itemX += menu.slideOffset * spacing / 200;
                    }
                    for (int x = menu.sprites[6].getWidth(); x < w - menu.sprites[8].getWidth(); x += menu.sprites[7]
                            .getWidth()) {
                        menu.sprites[7].draw(graphics, x, itemY - (h >> 2) + menu.sprites[7].getHeight());
                    }
                    menu.sprites[6].draw(graphics, 0, itemY - (h >> 2) + menu.sprites[7].getHeight());
                    menu.sprites[8].draw(graphics, w, itemY - (h >> 2) + menu.sprites[7].getHeight());
                    fontLarge.drawString(graphics, menu.itemName, centerX, itemY - (h >> 2), 17);
                    menu.sprites[5].draw(graphics, centerX, itemY);
                    menu.sprites[4].draw(graphics, centerX, itemY);
                    // The cursor frame follows cursorAnimTime, one frame per duration/frameCount
                    // units.
                    menu.sprites[3].setFrame(menu.cursorAnimTime
                            / (menu.sprites[3].getDuration() / menu.sprites[3].getFrameCount()));
                    menu.sprites[3].draw(graphics, itemX, itemY);
                    if (menu.items[0] != -1) {
                        if (menu.slideOffset == 0) {
                            int item = menu.items[menu.selected];
                            if (menu.itemData[item][2] != 5) {
                                int textX = Screen.getWidth() >> 1;
                                int stock;
                                // A stock of -1 is displayed as 0.
                                if ((stock = menu.itemData[item][1]) == -1) {
                                    stock = 0;
                                }
                                textRenderer.drawString(graphics, "" + stock,
                                        textX + menu.sprites[4].getFrameValue(0, 2) + (menu.sprites[4].getFrameValue(0, 4) >> 1),
                                        itemY + menu.sprites[4].getFrameValue(0, 3), 17);
                                int priceY = itemY + (menu.sprites[5].getHeight() >> 1);
                                if (menu.menuType == 0) {
                                    if (menu.isAffordable(item)) {
                                        drawNumber(graphics, menu.itemData[item][0], textX, priceY, 33);
                                    } else if (menu.itemData[item][1] > 0) {
                                        drawNumber(graphics, menu.itemData[item][0], textX, priceY, 33);
                                    }
                                    if (menu.itemData[item][2] == 0) {
                                        textRenderer.drawString(graphics, menu.priceSuffix, textX, priceY, 17);
                                    }
                                }
                            }
                            menu.descriptionBox.draw(graphics, 12,
                                    itemY + (menu.sprites[5].getHeight() >> 1) + fontSmall.getHeight());
                        }
                        if (menu.sprites[3].getCurrentFrame() == 0) {
                            menu.drawItem(graphics, menu.items[menu.selected], itemX, itemY);
                        }
                        int offset = 1;
                        // Fills the carousel outward from the selected item while entries exist on
                        // each side, until the screen width is covered.
                        for (int dx = spacing; dx < w; dx += spacing) {
                            int left;
                            if ((left = menu.selected - offset) >= 0) {
                                menu.sprites[2].draw(graphics, itemX - dx, itemY);
                                menu.drawItem(graphics, menu.items[left], itemX - dx, itemY);
                                menu.sprites[0].draw(graphics, centerX, itemY);
                            }
                            int right;
                            if ((right = menu.selected + offset) < 15 && menu.items[right] != -1) {
                                menu.sprites[2].draw(graphics, itemX + dx, itemY);
                                menu.drawItem(graphics, menu.items[right], itemX + dx, itemY);
                                menu.sprites[1].draw(graphics, centerX, itemY);
                            }
                            offset++;
                        }
                        if (menu.dialog != null) {
                            menu.dialog.draw(graphics);
                        }
                    }
                } else if (menu.mode == 1) {
                    fontLarge.drawString(graphics, menu.hintText, centerX, 16, 17);
                }
            }
        }
        // The scene is dimmed under popups, the pause summary, the goals panel and tutorial stage
        // 2.
        if (popup == null && !paused && state != 5) {
            if (tutorial.stage == 2) {
                ScreenFade.alpha = 128;
                ScreenFade.draw(graphics);
            }
        } else {
            ScreenFade.alpha = 128;
            ScreenFade.draw(graphics);
        }
        if (state == 5) {
            if (menuPanel != null) {
                menuPanel.draw(graphics, popupX, popupY);
            }
        }
        if (popup != null) {
            popup.draw(graphics, width - popup.getWidth() >> 1, height - popup.getHeight() >> 1);
        }
        if (tutorial.stage == 2) {
            tutorial.draw(graphics);
        }
        if (paused) {
            drawOverlay(graphics);
        }
        if (messageBox != null && state != 2) {
            Frame frame = hudFrame.getFrame(1);
            int barBottom = frame.offsetY + frame.height;
            // The message box hangs just below the HUD frame, shifted by its slide offset in whole
            // pixels.
            messageBox.draw(graphics, 8, barBottom - 30 + (messageOffset >> 7));
        }
        if (state == 9 || state == 8) {
            ScreenFade.alpha = transitionTimer * 255 / 500;
            ScreenFade.draw(graphics);
        }
    }

    /**
     * Previews where the highlighted inventory item would act: along the item's direction for
     * slots 0 to 3, or on the three tiles beside and under the player for the others. It also
     * moves the camera target so the preview is in view, a state change made from inside paint.
     */
    private void drawPlayerTrail(Graphics graphics, int vx, int vy) {
        if (inventory.isActive()) {
            if (inventory.cursor != -1) {
                int i1 = player.getTileX() * 56 - vx;
                int i2 = player.getTileY() * 56 - vy;
                if (inventory.cursor <= 3) {
                    int i3 = SkillState
                            .getDirection(inventory.cursor);
                    int power = GameData.skillPowers[inventory.cursor];
                    int i4 = 0;
                    int tileIndex = player.getTileIndex();
                    if (i3 == 2) {
                        centerCameraOn(i1 + vx, i2 + (power / 2 + 1)
                                * 56 + vy);
                    } else if (i3 == 0) {
                        centerCameraOn(i1 + vx, i2 - (power / 2 - 1)
                                * 56 + vy);
                    } else if (i3 == 3) {
                        i4 = map.countDiggableLeft(player.getTileX(), player.getTileY(), power);
                        int cameraShift = 0;
                        if (i4 == power) {
                            cameraShift = -(i4 / 2 - 1) * 56;
                            if (i3 == 3) {
                                i1 -= 56;
                                --tileIndex;
                            }
                        }
                        if (i4 == 0) {
                            i3 = 1;
                            ++power;
                            cameraShift = power / 2 * 56;
                        }
                        centerCameraOn(i1 + cameraShift + vx, i2 + vy);
                    }
                    if (i3 == 2) {
                        i2 += 56;
                        tileIndex += map.getColumns();
                    } else if (i3 == 0) {
                        i2 -= 56;
                        tileIndex -= map.getColumns();
                    }
                    // Walks power tiles; the player's own tile is not marked, and a blocked tile
                    // ends the preview except going left, where the left count is given up and the
                    // walk turns right.
                    for (int j = power - 1; j >= 0; --j) {
                        if (map.isPassable(tileIndex)) {
                            if (tileIndex != player.getTileIndex()) {
                                fireSprite.draw(graphics, i1, i2);
                            }
                            if (i3 == 2) {
                                i2 += 56;
                                tileIndex += map.getColumns();
                            } else if (i3 == 0) {
                                i2 -= 56;
                                tileIndex -= map.getColumns();
                            } else if (i3 == 3) {
                                i1 -= 56;
                                --tileIndex;
                                i4--;
                                if (i4 < 0) {
                                    i3 = 1;
                                    i1 = (player.getTileX() + 1) * 56 - vx;
                                    tileIndex = player.getTileIndex() + 1;
                                }
                            } else if (i3 == 1) {
                                i1 += 56;
                                ++tileIndex;
                            }
                            if (tileIndex >= map.getTileCount()) {
                                return;
                            }
                        } else {
                            if (i3 != 3) {
                                return;
                            }
                            while (i4 > 0) {
                                --i4;
                                --j;
                            }
                            i3 = 1;
                            i1 = (player.getTileX() + 1) * 56 - vx;
                            tileIndex = player.getTileIndex() + 1;
                        }
                    }
                }
                else
                {
                    int tile = player.getTileIndex();
                    final int x = tile % map.getColumns();
                    final int y = tile / map.getColumns();
                    for (int dx = -1; dx <= 1; ++dx) {
                        if (map.isDiggable(tile + dx) && !map.isBlockedAt(x + dx, y)
                                && !map.isFixed(tile + dx)
                                && tileFlags.get(tile + dx) != 0) {
                            trailSprite.draw(graphics, i1 + dx * 56, i2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Arrows are shown in scrolling and menu states, only on sides where the camera can still
     * move.
     */
    private void drawScrollArrows(Graphics graphics) {
        if (state == 2 || state == 3 || state == 4) {
            if (cameraX != 0) {
                if (leftHeld) {
                    arrowLeftHeld.draw(graphics, 0, Screen.getHeight() >> 1);
                } else {
                    arrowLeft.draw(graphics, 0, Screen.getHeight() >> 1);
                }
            }
            if (cameraX < map.getPixelWidth() - Screen.getWidth()) {
                if (rightHeld) {
                    arrowRightHeld.draw(graphics, Screen.getWidth(), Screen.getHeight() >> 1);
                } else {
                    arrowRight.draw(graphics, Screen.getWidth(), Screen.getHeight() >> 1);
                }
            }
            if (cameraY != 0) {
                if (upHeld) {
                    arrowUpHeld.draw(graphics, Screen.getWidth() >> 1, 0);
                } else {
                    arrowUp.draw(graphics, Screen.getWidth() >> 1, 0);
                }
            }
            if (cameraY < map.getPixelHeight() - Screen.getHeight()) {
                if (downHeld) {
                    arrowDownHeld.draw(graphics, Screen.getWidth() >> 1, Screen.getHeight());
                } else {
                    arrowDown.draw(graphics, Screen.getWidth() >> 1, Screen.getHeight());
                }
            }
        }
    }

    /**
     * Draws the map for the item menu's targeting and reveal modes, striping each visible open
     * cell green or red by whether the pending item can act there, and outlining the 4 by 4 cursor
     * block for item 8.
     */
    private void drawMap(Graphics graphics) {
        map.setView(cameraX, cameraY);
        map.draw(graphics, 0, 0);
        drawMarkers(graphics, map.getViewX(), map.getViewY());
        final int startX = map.getFirstVisibleColumn();
        final int startY = map.getFirstVisibleRow();
        final int endX = Math.min(map.getColumns(), startX + Screen.getWidth() / 56 + 1);
        final int endY = Math.min(map.getRows(), startY + Screen.getHeight() / 56 + 1);
        for (int y = startY; y < endY; ++y) {
            for (int x = startX; x < endX; ++x) {
                if (map.isOpenAt(x, y)) {
                    boolean draw = true;
                    boolean free = false;
                    int item = menu.pendingItem;
                    if (state == 13) {
                        item = 7;
                    }
                    // Items 7, 8 and unknown items draw no stripes; 9 is always red; 4 needs a
                    // solid, non-open cell above; 11 and 14 need the opposite; 12 and 13 need a
                    // non-open cell below; 15 needs open cells below, left and right.
                    switch (item) {
                    case 4: {
                        if (map.isSolidAt(x, y - 1) && !map.isOpenAt(x, y - 1)) {
                            free = true;
                        }
                        break;
                    }
                    case 7:
                    case 8:
                        free = true;
                    default:
                        draw = false;
                        break;
                    case 9:
                        break;
                    case 11:
                    case 14: {
                        if (map.isSolidAt(x, y - 1) && !map.isOpenAt(x, y - 1)) {
                            break;
                        }
                        free = true;
                        break;
                    }
                    case 12:
                    case 13: {
                        if (!map.isOpenAt(x, y + 1)) {
                            free = true;
                        }
                        break;
                    }
                    case 15: {
                        if (map.isOpenAt(x, y + 1) && map.isOpenAt(x - 1, y)
                                && map.isOpenAt(x + 1, y)) {
                            free = true;
                        }
                        break;
                    }
                    }
                    if (draw) {
                        if (free) {
                            graphics.setColor(0xff00);
                        } else {
                            graphics.setColor(0xff0000);
                        }
                        // Horizontal lines every 2 pixels give a half-covered stripe over the
                        // 56-pixel tile.
                        for (int i = 0; i < 56; i += 2) {
                            graphics.drawLine(x * 56 - map.getViewX(), y
                                    * 56 - map.getViewY() + i, x * 56 - map.getViewX()
                                    + 56, y * 56 - map.getViewY() + i);
                        }
                    }
                }
                if (y == tileY && x == tileX) {
                    graphics.setColor(0xffff00);
                    if (menu.items[menu.selected] == 8) {
                        graphics.drawRect(x * 56 - map.getViewX(), y
                                * 56 - map.getViewY(), 56 * 4, 56 * 4);
                    }
                }
            }
        }
        if (menu.mode != 2) {
            drawScrollArrows(graphics);
        }
    }

    private void drawOverlay(Graphics graphics) {
        if (resultsPanel != null) {
            graphics.setColor(12217416);
            graphics.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
            resultsPanel.draw(graphics, popupX, popupY);
        }
    }

    /**
     * Forwards every key event to the panel or menu on screen, then records it: action 3 stores a
     * command code, actions 0 and 1 turn game actions 50, 52, 53, 54 and 56 into the up, left,
     * select, right and down bits, others are dropped.
     */
    public final void onKey(int keyCode, int action) {
        if (state != 3 && state != 4) {
            if (state == 12) {
                if (popup != null) {
                    popup.handleKey(keyCode, action);
                }
            } else if (state == 5) {
                if (menuPanel != null) {
                    menuPanel.handleKey(keyCode, action);
                }
            } else if ((state == 7 || paused) && resultsPanel != null) {
                resultsPanel.handleKey(keyCode, action);
            }
        } else {
            if (menu.dialog != null) {
                menu.dialog.handleKey(keyCode, action);
            } else if (menu.items[menu.selected] != -1) {
                menu.descriptionBox.handleKey(keyCode, action);
                if (action == 0 && Screen.getGameAction(keyCode) == 53
                        || action == 3) {
                    menu.updateDescription(menu.items[menu.selected]);
                }
            }
        }
        if (action != 0 && action != 1) {
            if (action == 3) {
                lastKey = keyCode;
            }
            return;
        }
        int bit = 0;
        switch (Screen.getGameAction(keyCode)) {
        // Releasing game action 48 switches between play and scrolling, recentring on the player
        // when returning to play.
        case 48: {
            if (!inventory.isOpen() && !paused) {
                if (state != 1 && state != 2 || action != 1) {
                    break;
                }
                if (state == 1) {
                    setNextState(2);
                    break;
                }
                centerOnPlayer();
                setNextState(1);
            }
            break;
        }
        case 49: {
            // Game actions 49, 51, 55 and 57 change items, life, gold or the score only when
            // Progress.cheatsEnabled allows it.
            if (Progress.cheatsEnabled()) {
                inventory.addItem(2, 5);
                inventory.addItem(3, 5);
                inventory.addItem(0, 5);
                inventory.addItem(1, 5);
                clearKeys();
            }
            break;
        }
        case 50: {
            bit = 4;
            break;
        }
        case 51: {
            if (Progress.cheatsEnabled()) {
                lifeTimer += 100;
                clearKeys();
            }
            break;
        }
        case 52: {
            bit = 1;
            break;
        }
        case 53: {
            bit = 16;
            break;
        }
        case 54: {
            bit = 2;
            break;
        }
        case 55: {
            if (Progress.cheatsEnabled()) {
                player.addGold();
                TileMap.revealAll = true;
                clearKeys();
            }
            break;
        }
        case 56: {
            bit = 8;
            break;
        }
        case 57: {
            if (Progress.cheatsEnabled() && action == 1) {
                displayedScore = 100000;
                score = playerStats.goldTarget3;
                Progress.levelRanks[levelId] = -1;
                for (byte i = 0; i < GameData.keyLevels.length; ++i) {
                    if (GameData.keyLevels[i] == levelId
                            && Progress.keysCollected[i] == 0) {
                        keyFound = true;
                        addBonusMessage(3);
                        Progress.keysCollected[i] = 1;
                        ++Progress.keyCount;
                        clearMessages();
                        Progress.saveNeeded = true;
                        if (Progress.keyCount >= GameData.keyLevels.length) {
                            Progress.nodeStates[30] = 3;
                        }
                        tutorial.setActive(false);
                        break;
                    }
                }
                // Spends all remaining life, which ends the level through the results state.
                applyTimePenalty(remainingLives * 40 + lifeTimer);
                clearKeys();
            }
            break;
        }
        default:
            break;
        }
        // A press sets the bit in both masks; a release clears only keysPressed, leaving keysHeld
        // until a handler consumes it.
        if (action == 0) {
            keysPressed |= bit;
            keysHeld |= bit;
            return;
        }
        keysPressed &= ~bit;
    }

    /**
     * A resume while in the shop passes through state -1 so the shop is opened again on the next
     * update.
     */
    public final void onResume() {
        if (state == 3) {
            Progress.fullRepaint = true;
            state = -1;
            nextState = 3;
        }
        clearKeys();
        redrawNeeded = true;
    }

    public final void invalidate() {
        redrawNeeded = true;
    }

    private void clearKeys() {
        lastKey = -1;
        keysPressed = 0;
        keysHeld = 0;
    }

    /**
     * Rebuilds the soft-key commands for the current state; updateInput handles the command
     * numbers added here, such as 9 and 42 in play or 44 and 43 in a popup.
     */
    private void updateSoftKeys() {
        Screen.clearCommands();
        switch (state) {
        case 0:
        case 2:
            if (paused) {
                Screen.addCommand(1, 0);
                return;
            }
            Screen.addCommand(5, 3);
            return;
        case 1:
            if (tutorial.stage == 2) {
                Screen.addCommand(1, 1);
                return;
            }
            if (paused) {
                Screen.addCommand(1, 0);
                return;
            }
            Screen.addCommand(9, 0);
            if (!inventory.isEmpty()) {
                Screen.addCommand(42, 0);
                return;
            }
            break;
        case 3:
        case 4:
            menu.refreshCommands();
            return;
        case 5:
            Screen.addCommand(1, 0);
            return;
        case 6:
            return;
        case 7:
            Screen.addCommand(15, 0);
            return;
        case 11:
            Screen.addCommand(2, 0);
            Screen.addCommand(7, 0);
            return;
        case 12:
            Screen.addCommand(44, 0);
            Screen.addCommand(43, 0);
            return;
        case 14:
            Screen.addCommand(2, 0);
            Screen.addCommand(7, 0);
            return;
        default:
            if (paused) {
                Screen.addCommand(1, 0);
            }
            break;
        }
    }

    /**
     * Loads a level in seven phases that must be called in order 0 to 6; phase 0 also requests the
     * goals panel, whose setup on the next update reads the markers and playerStats the later
     * phases fill.
     */
    public final void loadLevel(int id, int phase) {
        if (phase == 0) {
            objects = null;
            state = -1;
            levelId = id;
            paused = false;
            setNextState(5);
            loaderAssets = new Assets();
        } else if (phase == 1) {
            atlas = new Atlas(4194312, loaderAssets);
        } else if (phase == 2) {
            playerStats = new PlayerStats(GameData.levelFiles[id], loaderAssets, atlas);
        } else if (phase == 3) {
            // Loads every tile of the atlas rows from the loader assets.
            for (int i = atlas.rows.length - 1; i >= 0; --i) {
                Row row = atlas.rows[i];
                for (int j = row.tiles.length - 1; j >= 0; --j) {
                    Tile tile = row.tiles[j];
                    if (tile != null) {
                        tile.load(loaderAssets);
                    }
                }
            }
        } else if (phase == 4) {
            int tileSet = playerStats.tileSet;
            map = new TileMap(tileSet);
            final int screenWidth = Screen.getWidth();
            final int screenHeight = Screen.getHeight();
            map.setScreenSize(screenWidth, screenHeight);
            map.setAtlas(atlas);
        } else if (phase == 5) {
            cameraY = 0;
            cameraX = 0;
            setTarget(-1, -1);
            unlocks = new boolean[8];
            unlocks[0] = playerStats.bombBonus;
            unlocks[5] = playerStats.lifeBonus;
            unlocks[2] = playerStats.pathBonus;
            unlocks[3] = playerStats.goldBonus;
            unlocks[1] = playerStats.coinBonus;
            unlocks[7] = playerStats.shieldBonus;
            unlocks[6] = playerStats.surchargeBonus;
            unlocks[4] = playerStats.discountBonus;
            final Layer[] layers = playerStats.layers;
            mapWidth = 0;
            mapHeight = 0;
            // The map size comes from the last non-null layer of type 1.
            for (int i = 0; i < layers.length; ++i) {
                final Layer layer = layers[i];
                if (layer != null) {
                    if (layer.type == 1) {
                        final RegionData data = ((RegionData) layer.data);
                        mapWidth = data.x;
                        mapHeight = data.y;
                    }
                }
            }
            levelWidth = mapWidth;
            // A level narrower than the screen is widened to one tile more than fits the screen
            // and centred; with levelWidth 3 on 240 pixels, mapWidth is 5 and the offset is 1.
            if (mapWidth * 56 < Screen.getWidth()) {
                mapWidth = Screen.getWidth() / 56 + 1;
            }
            GameState.bonusGold = 0;
            map.setSize(mapWidth, mapHeight);
            tileFlags = TileFlags.getInstance();
            tileFlags.init(map);
            fire = null;
            markers = new int[0][0];
            keyFound = false;
            warned = false;
            tutorial.stage = 0;
            for (byte i = 0; i < GameData.keyLevels.length; ++i) {
                if (GameData.keyLevels[i] == levelId) {
                    tutorial.initialize();
                    break;
                }
            }
            helpState = 0;
            for (int i = 0; i < layers.length; ++i) {
                final Layer layer = layers[i];
                if (layer != null) {
                    switch (layer.type) {
                    case 0: {
                        final Tile[] data = ((GroundData) layer.data).tiles;
                        // Each widened row copies the level row into the middle and fills both
                        // margins with the row's first tile: level columns 0 to 2 go to columns 1
                        // to 3, and columns 0 and 4 repeat column 0.
                        if (data.length < mapWidth * mapHeight) { // expand to fill the width
                            final Tile[] newData = new Tile[mapWidth * mapHeight];
                            for (int j = 0; j < mapHeight; ++j) {
                                for (int k = 0; k < levelWidth; ++k) {
                                    newData[(mapWidth - levelWidth) / 2 + k + j * mapWidth] = data[k + j * levelWidth];
                                }
                                for (int k = 0; k < (mapWidth - levelWidth) / 2; ++k) {
                                    newData[k + j * mapWidth] = data[j * levelWidth];
                                }
                                for (int k = levelWidth + (mapWidth - levelWidth) / 2; k < mapWidth; ++k) {
                                    newData[k + j * mapWidth] = data[j * levelWidth];
                                }
                            }
                            map.setGroundTiles(newData);
                        } else {
                            map.setGroundTiles(data);
                        }
                        break;
                    }
                    case 1: {
                        final RegionData regionData = (RegionData) layer.data;
                        final Tile[] data = regionData.tiles;
                        if (data.length < mapWidth * mapHeight) { // expand to fill the width
                            final Tile[] newData = new Tile[mapWidth * mapHeight];
                            for (int j = 0; j < mapHeight; ++j) {
                                for (int k = 0; k < levelWidth; ++k) {
                                    newData[(mapWidth - levelWidth) / 2 + k + j * mapWidth] = data[k + j * levelWidth];
                                }
                                for (int k = 0; k < (mapWidth - levelWidth) / 2; ++k) {
                                    newData[k + j * mapWidth] = data[j * levelWidth];
                                }
                                for (int k = levelWidth + (mapWidth - levelWidth) / 2; k < mapWidth; ++k) {
                                    newData[k + j * mapWidth] = data[j * levelWidth];
                                }
                            }
                            map.setRegionTiles(newData);
                        } else {
                            map.setRegionTiles(data);
                        }
                        break;
                    }
                    case 3: {
                        System.out.println("going to collapse layer" + i);
                        final HazardData hazard = (HazardData) layer.data;
                        // The fire data is shifted by the same widening offset as the tiles.
                        fire = new FireSpread(mapWidth, hazard.cells, hazard.delay, hazard.interval, hazard.duration,
                                hazard.range, hazard.strength, hazard.spread, (mapWidth - levelWidth) / 2);
                        break;
                    }
                    case 6: {
                        objects = ((ObjectData) layer.data).objects;
                        break;
                    }
                    case 7: {
                        markerIndex = -1;
                        final DataEntry[] entries;
                        if ((entries = ((MonsterData) layer.data).entries) != null) {
                            markers = new int[entries.length][3];
                            for (byte k = 0; k < markers.length; ++k) {
                                byte[] pos = ((PositionData) entries[k].data).position;
                                // Marker x positions move by the widening offset so they stay on
                                // their tiles.
                                markers[k][0] = pos[0] + (mapWidth - levelWidth) / 2;
                                markers[k][1] = pos[1];
                                markers[k][2] = 0;
                            }
                        }
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
        } else if (phase == 6) {
            // Levels without a hazard layer get an empty FireSpread, so later fire calls always
            // have an object.
            if (fire == null) {
                fire = new FireSpread(mapWidth, null, 0, 0, 0, 0, 0, 0, 0);
            }
            tileEffects.reset();
            applyLayerEffects();
            remainingLives = playerStats.lives;
            lifeTimer = 40;
            hintsLeft = GameData.lifeWarnings.length;
            if (skillValues == null) {
                skillValues = new int[19];
            }
            skillValues[0] = playerStats.actionCost0;
            skillValues[1] = playerStats.actionCost1;
            skillValues[2] = playerStats.actionCost2;
            skillValues[3] = playerStats.actionCost3;
            skillValues[4] = playerStats.actionCost4;
            skillValues[5] = playerStats.actionCost5;
            skillValues[6] = playerStats.actionCost6;
            skillValues[7] = playerStats.actionCost7;
            skillValues[8] = playerStats.actionCost8;
            skillValues[9] = playerStats.actionCost9;
            skillValues[10] = playerStats.actionCost10;
            skillValues[11] = playerStats.actionCost11;
            skillValues[12] = playerStats.actionCost12;
            skillValues[13] = playerStats.actionCost13;
            skillValues[14] = playerStats.actionCost14;
            skillValues[15] = playerStats.actionCost15;
            skillValues[16] = playerStats.actionCost16;
            skillValues[17] = playerStats.actionCost17;
            skillValues[18] = playerStats.actionCost18;
            inventory.reset();
            inventory.addItem(2, playerStats.initialItem2Count);
            inventory.addItem(3, playerStats.initialItem3Count);
            inventory.addItem(1, playerStats.initialItem1Count);
            inventory.addItem(4, playerStats.initialItem4Count);
            inventory.addItem(0, playerStats.initialItem0Count);
            player = new Player(map, false);
            player.setLevel(levelId);
            byte[] start = playerStats.startPosition;
            player.setTilePosition(start[0], start[1]);
            particles.clear();
            map.placeObjects(objects, player.getTileIndex(), (mapWidth - levelWidth) / 2);
            // Centres the camera on the player, clamped to the map.
            if (player.getX() > Screen.getWidth() >> 1) {
                cameraX = Math.min(map.getPixelWidth() - Screen.getWidth(), player.getX() - (Screen.getWidth() >> 1));
            } else if (player.getX() < Screen.getWidth() >> 1) {
                cameraX = Math.max(0, player.getX() - (Screen.getWidth() >> 1));
            }
            if (player.getY() > Screen.getHeight() >> 1) {
                cameraY = Math.min(map.getPixelHeight() - Screen.getHeight(), player.getY() - (Screen.getHeight() >> 1));
            } else if (player.getY() < Screen.getHeight() >> 1) {
                cameraY = Math.max(0, player.getY() - (Screen.getHeight() >> 1));
            }
            monsterSpawner = new MonsterSpawner(playerStats.monsterCount, map);
            spawnTimer = 0;
            clearMessages();
            map.setSelection(-1);
            // reset runs last because it reads markers, map and playerStats set above.
            reset();
            loaded = true;
            // The loader assets and atlas are dropped once the map holds what it needs.
            loaderAssets = null;
            atlas = null;
        }
    }
}
