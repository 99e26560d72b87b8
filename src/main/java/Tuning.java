/*
 * Runs one level of a tile-digging game as a state machine: a host calls update with elapsed
 * milliseconds, paint to draw, and onKeyEvent for input, and reads update's return value for exit
 * requests. Level setup is staged through enterPhase with modes 0 to 6 in ascending order: mode 0
 * creates the loader, modes 1 to 3 build and bind tiles with it, and mode 6 starts play and drops
 * it. State changes go through setPendingState and are applied at the start of the next update,
 * which spends that whole frame on the switch. Gold, the on-screen gold and the message queue are
 * static and shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

public final class Tuning {
   /**
    * Direction and fire bits: 1 and 2 are the horizontal keys, 4 and 8 the vertical keys, 16 fire.
    * A press sets a bit in both masks and a release clears only pressedButtons, so a tap shorter
    * than one tick still survives in releasedButtons until a handler clears that bit.
    */
   private int pressedButtons, releasedButtons;
   /**
    * Soft-key command code stored by onKeyEvent for action 3 and consumed by handleButtons; -1
    * means no command is waiting.
    */
   private int lastMenuCommand;
   private int state;
   /**
    * -1 means no change is waiting; any other value replaces state at the start of the next
    * update.
    */
   private int pendingState;
   /**
    * Counts up to 500 ms in state 8 and back down to 0 in state 9; paint turns it into the fade
    * alpha for both states.
    */
   private int stateTimer;
   /**
    * Leftover milliseconds, spent in state 2 at five per pixel of manual scrolling.
    */
   private int tickRemainder;
   /**
    * Sums update's elapsed values until at least 16 ms have passed, so the game logic runs in
    * chunks of 16 to 333 ms.
    */
   private int ticksElapsed;
   /**
    * When set, the next update that has no pending state calls updateSoftKeys once and clears it.
    */
   private boolean redrawNeeded;
   private int levelIndex;
   public boolean paused;
   /**
    * thresholds holds the level's three gold targets in ascending order; thresholdCount is how
    * many of them are currently met, and thresholdReached marks each one 1 when reached, -1 when
    * lost again and 0 after a reset.
    */
   private int thresholdCount;
   private int[] thresholds;
   private int[] thresholdReached;
   /**
    * True once the high-area bonus has been paid, and set true from the start on levels without
    * bonusEnabled so the bonus is never paid there.
    */
   private boolean hintShown;
   private boolean warningShown;
   private boolean firstFrame;
   private Object[] boardState;
   private Object[] mapLayers;
   /**
    * targetScroll values of -1 mean no camera glide is in progress; otherwise update moves scrollX
    * and scrollY toward them.
    */
   private int scrollX, scrollY;
   private int targetScrollX, targetScrollY;
   private boolean scrollLeft, scrollRight, scrollUp, scrollDown;
   /**
    * The move budget is wave * 35 + waveTicks; each step of 35 ticks lowers wave by one, and
    * dropping below wave 0 ends the level.
    */
   private int wave;
   private int waveTicks;
   private int moveCount;
   private int remainingThresholds;
   /**
    * Charge menu state handed to Treasury: element 2 is an int[] of per-slot counts, element 3 an
    * int[] holding the slide timer, the cursor, a copy of the cursor and a cursor delay timer, and
    * element 4 a boolean[] of flags.
    */
   private Object[] uiState;
   /**
    * displayedGold lags behind gold and catches up over the 500 ms goldTimer window.
    */
   private static int displayedGold;
   private static int gold;
   /**
    * 0 when idle; after a gold gain it counts elapsed milliseconds and returns to 0 once it
    * reaches 500.
    */
   private int goldTimer;
   public static int difficulty;
   private int countdown;
   private Treasury popup;
   private Object[] layerGroup;
   /**
    * Placed charge as tile x, tile y and charge kind; the kind is -1 when nothing is placed.
    */
   private int[] placedCharge;
   private int shakeTimer;
   /**
    * Queue of up to three banner texts; element 0 is the one being shown.
    */
   private static String[] messages;
   private int bannerProgress;
   private Treasury banner;
   /**
    * bannerOffset is the banner's vertical position in 1/128 pixel units and bannerSpeed how many
    * such units it moves per millisecond.
    */
   private int bannerOffset, bannerSpeed;
   private boolean hasTimeLimit;
   private boolean hasBonus;
   private String levelName;
   private String secondLabel;
   private String footerText;
   private int dialogTimer;
   /**
    * Stars earned, 0 to 3, by how many of the three gold thresholds gold has reached.
    */
   private byte pressureLevel;
   /**
    * Eight reward rows of four ints: the kind (-1 for unused), two value fields and a target
    * value.
    */
   private int[][] rewardSlots;
   private String statusLine, goldText, timeText, powerText, levelText, rewardText;
   private int chunkCount;
   private int chunkTimer;
   private int panelX, panelY;
   private String[] buttonLabels;
   private String comboText;
   private int lastChunks;
   private String scoreText2;
   private int lastScore;
   private String goldLabel;
   private int lastGoldShown;
   private Animation statusBar;
   private Treasury dialog;
   private Treasury menu;
   /**
    * Nineteen per-level costs indexed by move result or slot number, copied from levelData in
    * enterPhase mode 6.
    */
   private int[] levelStats;
   private static LevelData levelData;
   private int mapCols, mapRows;
   private int baseCols;
   private TileLayer layerSet;
   private Loader loader;
   public static Object[] imageBank;
   public static Object[] fontBank;
   public static Object[] textBank;
   private int hoverIndex;
   private int bonusPoints;
   private static int[] levelIds;
   public static final int[] tileCodes;
   private static int[] shotSizes;
   public static final int[] goldValues;
   private static int[] percentSteps;
   public static final int[] cashLimits;
   private static long randomSeed;
   private static short[] randomTable;

   static {
      int[] defaults = {196612, -1, -1, -1, -1, -1, -1, -1, -1, -1};
      // Indexed by the phase argument of enterPhase mode 2, so phase must be 0 to 8.
      levelIds = new int[]{131113, 131116, 131119, 196609, 196612, 196615, 196618, 196621, 196624};
      tileCodes = new int[]{1, 2, 3, 5, 6, 8, 15};
      // Blast size per charge kind 0 to 3, used both for the detonation and for the preview in
      // paint.
      shotSizes = new int[]{3, 5, 5, 5};
      goldValues = new int[]{0, 0, 0, 0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1500, 1800, 800, 0, 0};
      // Budget percentages at which a warning is queued, checked in ascending order by tickWave.
      percentSteps = new int[]{10, 20, 30, 50};
      // Indexed by the static difficulty, so difficulty must stay within 0 to 3.
      cashLimits = new int[]{15, 20, 25, 30};
      int[] table0 = {5000, 5000, 5000};
      int[] table1 = {5, 11, 17};
      int[] table2 = {150, 151, 152};
      int[] table3 = {145, 146, 147};
      int[] table4 = {4, 7, 14, 16, 21};
      messages = new String[3];
      GameScreen.getScreenWidth();
      GameScreen.getScreenHeight();
      GameScreen.getScreenWidth();
      GameScreen.getScreenHeight();
   }

   /**
    * String fields start empty rather than null so concatenation and drawing never meet a null,
    * and the -1 caches force paint to rebuild its labels on the first frame. Constructing an
    * instance also resets the static difficulty to 0.
    */
   public Tuning() {
      this.thresholds = new int[3];
      this.thresholdReached = new int[3];
      this.rewardSlots = new int[8][4];
      this.statusLine = this.goldText = this.timeText = this.powerText = this.levelText = this.rewardText = "";
      this.lastChunks = -1;
      this.lastScore = -1;
      this.hoverIndex = -1;
      this.lastMenuCommand = -1;
      difficulty = 0;
   }

   /**
    * Returns the current state, not a pending one; it reads -1 while a switch to state 7 is
    * waiting.
    */
   public final int getState() {
      return this.state;
   }

   public final void disposeUi() {
      if (this.uiState != null) {
         Treasury.releaseItems(this.uiState);
      }

   }

   /**
    * Mode 0 creates the charge menu state only if none exists yet, so it survives later calls;
    * mode 1 always replaces the placed charge; mode 6 resets the HUD text caches to sentinel
    * values so paint rebuilds them, and loads the star labels.
    */
   public final void enterMode(int mode) {
      switch(mode) {
      case 0:
         if (this.uiState == null) {
            Object[] items = new Object[5];
            Treasury.initItems(items);
            this.uiState = items;
         }
         break;
      case 1:
         int[] slots = new int[3];
         Treasury.initSlots(slots);
         this.placedCharge = slots;
         break;
      case 6:
         this.scoreText2 = "";
         this.lastScore = -1;
         this.goldLabel = "";
         this.lastGoldShown = -1;
         this.statusBar = new Animation(Animation.newFrameData(65585), true);
         this.comboText = "0";
         this.lastChunks = -1;
         this.loadLabels();
      }

   }

   /**
    * Requesting state 7 sets state to -1 at once, so paint fills the screen black until update
    * applies the result screen.
    */
   public final void setPendingState(int newState) {
      this.pendingState = newState;
      if (this.pendingState == 7) {
         this.state = -1;
      }

   }

   /**
    * From stage 1 only stage 2 is changed, from 2 to 3, since the loop runs from currentStage + 1
    * to the same bound. From any later stage, stages 2 to 8 are scanned in order: a 0 or 3 ends
    * the scan with no change, and the first 2 becomes 3. For example, with stages 2 to 5 in states
    * 1, 1, 2, 0, stage 4 becomes 3.
    */
   private static void unlockNextStages() {
      int j;
      int index;
      int i;
      if (GameScreen.currentStage == 1) {
         i = GameScreen.currentStage + 1;

         for(j = GameScreen.currentStage + 1; i <= j; ++i) {
            if (GameScreen.stageStates[i] == 2) {
               GameScreen.stageStates[i] = 3;
            }
         }
      } else if (GameScreen.currentStage > 1) {
         index = -1;

         for(j = 2; j < 9; ++j) {
            if (GameScreen.stageStates[j] == 0 || GameScreen.stageStates[j] == 3) {
               index = -1;
               break;
            }

            if (GameScreen.stageStates[j] == 2) {
               index = j;
               break;
            }
         }

         if (index > -1) {
            j = index + 1;

            // Runs exactly once, for i equal to index; the i < 9 check keeps it inside the nine
            // stage entries.
            for(i = index; i < j; ++i) {
               if (i < 9) {
                  GameScreen.stageStates[i] = 3;
               }
            }
         }
      }

   }

   /**
    * Loads the three star labels only while buttonLabels is null; resetLevel sets it to null so
    * each level loads them again.
    */
   private void loadLabels() {
      if (this.buttonLabels == null) {
         this.buttonLabels = new String[3];
         this.buttonLabels[0] = GameScreen.loadText(103);
         this.buttonLabels[1] = GameScreen.loadText(104);
         this.buttonLabels[2] = GameScreen.loadText(105);
      }

   }

   /**
    * Clears the two value fields of each reward row, counts stars, then fills row values and HUD
    * texts by row kind. For example, with thresholds 10000, 20000 and 30000 and gold 25000, the
    * nested checks stop at pressureLevel 2.
    */
   private void refreshTexts() {
      byte i;
      for(i = 0; i < this.rewardSlots.length; ++i) {
         this.rewardSlots[i][1] = 0;
         this.rewardSlots[i][2] = 0;
      }

      this.pressureLevel = 0;
      if (gold >= levelData.threshold1) {
         this.pressureLevel = 1;
         if (gold >= levelData.threshold2) {
            this.pressureLevel = 2;
            if (gold >= levelData.threshold3) {
               this.pressureLevel = 3;
            }
         }
      }

      if (this.pressureLevel <= 0) {
         // The text for the first threshold is needed only when no star was earned, since only
         // then does buildDialog show it.
         this.rewardText = formatNumber(levelData.threshold1, true);
      }

      for(i = 0; i < this.rewardSlots.length; ++i) {
         switch(this.rewardSlots[i][0]) {
         case 0:
            // The kind 0 case always writes into row 0: field 1 while paused, field 2 otherwise.
            // That is why levelText at the end of this method shows gold only in the paused case,
            // and buildDialog rebuilds it from field 2 for the result screen.
            if (this.paused) {
               this.rewardSlots[0][1] = gold;
            } else {
               this.rewardSlots[0][2] = gold;
            }
            break;
         case 1:
            this.rewardSlots[1][2] = Animation.getScoreLimit(this.mapLayers);
            // The shown count is capped at the target: a limit value of 12 against a target of 10
            // shows "10 / 10".
            if (this.rewardSlots[1][2] > this.rewardSlots[1][3]) {
               this.goldText = this.rewardSlots[1][3] + " / " + this.rewardSlots[1][3];
            } else {
               this.goldText = this.rewardSlots[1][2] + " / " + this.rewardSlots[1][3];
            }
            break;
         case 4:
            if (this.hintShown) {
               this.rewardSlots[4][2] = 1;
            }
            break;
         case 5:
            this.powerText = formatNumber(this.rewardSlots[5][1], true);
            break;
         case 6:
            this.timeText = formatNumber(this.rewardSlots[6][1], true);
         }
      }

      this.levelText = formatNumber(this.rewardSlots[0][1], true);
   }

   /**
    * Returns true when any reward row has kind 4, which resetLevel sets only for levels with
    * bonusEnabled.
    */
   private boolean hasPowerUp(int power) {
      for(byte i = 0; i < this.rewardSlots.length; ++i) {
         if (this.rewardSlots[i][0] == 4) {
            return true;
         }
      }

      return false;
   }

   /**
    * Returns 0 on most frames; a non-zero value comes from handleButtons: 1 for command 9, 2 for
    * command 15 or for fire on the result screen. A frame that applies a pending state does only
    * that, with no movement, scrolling or timers.
    */
   public final int update(int elapsed) {
      int step;
      if (this.pendingState != -1) {
         switch(this.pendingState) {
         case 1:
            if (this.state == 3 || this.state == 14) {
               GameScreen.redrawNeeded = true;
            }
            break;
         // Setting pendingState to the current state means the assignment below leaves state
         // unchanged.
         case 3:
         case 4:
            this.pendingState = this.state;
            break;
         // Builds the level intro panel listing the three thresholds with their star labels, then
         // the time-limit and bonus rules when the level has them. The limit shown is timeLimit -
         // 4, matching the target set in resetLevel.
         case 5:
            GameScreen.redrawNeeded = true;
            this.levelName = formatNumber(levelData.threshold1, true);
            this.secondLabel = formatNumber(levelData.threshold2, true);
            this.footerText = formatNumber(levelData.threshold3, true);
            this.loadLabels();
            this.hasTimeLimit = false;
            this.hasBonus = false;
            if (levelData.timeLimit > 0) {
               this.hasTimeLimit = true;
               GameScreen.menuLabels[2] = GameScreen.formatText(GameScreen.loadText(263), new String[]{"" + (levelData.timeLimit - 4)});
            }

            if (levelData.bonusEnabled) {
               this.hasBonus = true;
            }

            this.dialog = null;
            this.dialog = new Treasury();
            this.dialog.open(1, 13, 3);
            this.dialog.bindImages(imageBank, fontBank, textBank);
            this.dialog.setPadding(8);
            this.dialog.addLine(0, 1, GameScreen.menuLabels[0], -1);
            this.dialog.addLine(1, 1, "", -1);
            this.dialog.addLine(2, 1, this.levelName, -1);
            this.dialog.addLine(3, 1, this.buttonLabels[0], -1);
            this.dialog.addLine(4, 1, this.secondLabel, -1);
            this.dialog.addLine(5, 1, this.buttonLabels[1], -1);
            this.dialog.addLine(6, 1, this.footerText, -1);
            this.dialog.addLine(7, 1, this.buttonLabels[2], -1);
            if (this.hasTimeLimit || this.hasBonus) {
               this.dialog.addLine(8, 1, GameScreen.menuLabels[1], -1);
               if (levelData.timeLimit > 0) {
                  this.dialog.addLine(9, 1, GameScreen.menuLabels[2], -1);
               }

               if (levelData.bonusEnabled) {
                  this.dialog.addLine(12, 1, GameScreen.menuLabels[5], -1);
               }
            }

            // The panel is 4/5 of the screen width and 4/5 of the height above one text line; on a
            // 240 x 320 screen with a 20 pixel line that is 192 x 240, centred at x = (240 - 192)
            // >> 1 = 24.
            this.dialog.setSize((GameScreen.getScreenWidth() << 2) / 5, (GameScreen.getScreenHeight() - GameScreen.getLineHeight() << 2) / 5);
            this.dialog.layout();
            this.panelX = GameScreen.getScreenWidth() - this.dialog.getWidth() >> 1;
            this.panelY = GameScreen.getScreenHeight() - this.dialog.getHeight() >> 1;
            break;
         // Entering the result screen: the best gold for this level is kept, the star count is
         // compared with the stored one, and only an improvement stores the new stars, marks the
         // stage 1 and unlocks later stages.
         case 7:
            GameScreen.redrawNeeded = true;
            this.clearMessages();
            ((int[])this.uiState[3])[0] = -1;
            this.dialogTimer = 1000;
            if (gold >= GameScreen.stageScores[this.levelIndex]) {
               GameScreen.stageScores[this.levelIndex] = gold;
            }

            this.refreshTexts();
            // A negative stored star value counts as 0 stars.
            GameScreen.currentStars = GameScreen.stageStars[this.levelIndex] >= 0 ? (int)GameScreen.stageStars[this.levelIndex] : 0;
            if (this.pressureLevel > GameScreen.currentStars) {
               GameScreen.stageStars[this.levelIndex] = this.pressureLevel;
               GameScreen.stageStates[this.levelIndex] = 1;
               unlockNextStages();
            }

            this.menu = null;
            this.buildDialog();
            GameScreen.saveNeeded = true;
         }

         // When leaving state 6 for any other state, threshold progress restarts from zero and,
         // except on level index 0, a banner names the first gold target.
         if (this.state == 6 && this.pendingState != 6 && this.pendingState != -1) {
            this.thresholdCount = 0;
            if (this.levelIndex != 0) {
               queueMessage(GameScreen.formatText(GameScreen.optionLabels[0], new String[]{formatNumber(this.thresholds[this.thresholdCount], false)}));
            }
         }

         this.state = this.pendingState;
         this.pendingState = -1;
         this.tickRemainder = 0;
         this.resumeGame();
         this.clearInput();
         // State 6 gets no soft-key refresh here; it lasts one frame before update requests state
         // 1.
         if (this.state != 6) {
            this.updateSoftKeys();
         }
      } else {
         if (this.redrawNeeded) {
            updateSoftKeys();
            this.redrawNeeded = false;
         }

         this.ticksElapsed += elapsed;
         // Frames shorter than 16 ms are saved up and the call returns without doing anything.
         if (this.ticksElapsed < 16) {
            return 0;
         }

         step = this.ticksElapsed;
         // Caps one step at 333 ms, so a 2000 ms stall advances timers and scrolling by only 333.
         if (step > 333) {
            step = 333;
         }

         this.ticksElapsed = 0;
         // inputLocked is true only while playing or free-looking, not paused, on a level index
         // above 1.
         if (this.levelIndex <= 1 || this.state != 1 && this.state != 2 || this.paused) {
            GameScreen.inputLocked = false;
         } else {
            GameScreen.inputLocked = true;
         }

         // While paused only input and the pause panel advance; gameplay timers stand still.
         if (this.paused) {
            this.handleButtons(step);
            if (this.menu != null) {
               this.menu.tick(step);
            }

            return 0;
         }

         this.tickRemainder += step;
         // State 6 lasts a single logic tick and then hands over to play.
         if (this.state == 6) {
            this.setPendingState(1);
         } else if (this.state == 12) {
            this.popup.tick(step);
         } else if (this.state == 5) {
            if (this.dialog != null) {
               this.dialog.tick(step);
            }
         } else if (this.state == 7) {
            if (this.pressureLevel <= 0 && this.dialogTimer >= 1000) {
               this.dialogTimer = 0;
            }

            if (this.menu != null) {
               this.menu.tick(step);
            }
         } else {
            if (this.state != 2) {
               if (this.state == 1) {
                  this.collectGold();
                  // Score reported by the actor is moved into gold and restarts the 500 ms
                  // count-up of the gold display.
                  if (Animation.getScore(this.boardState) > 0) {
                     gold += Animation.getScore(this.boardState);
                     this.goldTimer = 1;
                     Animation.resetScore(this.boardState);
                  }

                  if (Treasury.hasSelection(this.uiState)) {
                  }
               } else if (this.state == 8) {
                  // State 8 fades out over 500 ms, then respawns the actor at the level's spawn
                  // point or at the first exit tile, jumps the camera there without gliding and
                  // switches to state 9.
                  this.stateTimer += step;
                  if (this.stateTimer >= 500) {
                     if (this.hasPowerUp(4)) {
                        byte[] spawn = levelData.spawnOffset;
                        // The spawn column is shifted by the left padding added when a narrow map
                        // was widened in enterPhase mode 5.
                        Animation.digTile(this.boardState, spawn[0] + (this.mapCols - this.baseCols) / 2, spawn[1]);
                        Animation.setActive(this.boardState);
                     } else {
                        this.focusOnExit();
                     }

                     this.centerCameraAt(Animation.getX(this.boardState), Animation.getY(this.boardState));
                     this.scrollX = this.targetScrollX;
                     this.scrollY = this.targetScrollY;
                     this.setPendingState(9);
                  }
               } else if (this.state == 9) {
                  // State 9 fades back in; when done, play resumes at the cost of 20 budget ticks
                  // and 4000 gold, with gold floored at 0.
                  this.stateTimer -= step;
                  if (this.stateTimer <= 0) {
                     this.setPendingState(1);
                     this.tickWave(20);
                     gold = Math.max(0, gold - 4000);
                     this.goldTimer = 1;
                     ((boolean[])this.uiState[4])[2] = true;
                     this.collectGold();
                  }
               }
            }

            // The camera glides one pixel per elapsed millisecond on each axis: with step 40 and a
            // target 100 pixels away it moves 40, and the target is cleared when reached.
            if (this.targetScrollX != -1) {
               if (this.targetScrollX > this.scrollX) {
                  this.scrollX = Math.min(this.targetScrollX, this.scrollX + step);
               } else if (this.targetScrollX < this.scrollX) {
                  this.scrollX = Math.max(this.targetScrollX, this.scrollX - step);
               }

               if (this.scrollX == this.targetScrollX) {
                  this.targetScrollX = -1;
               }
            }

            if (this.targetScrollY != -1) {
               if (this.targetScrollY > this.scrollY) {
                  this.scrollY = Math.min(this.targetScrollY, this.scrollY + step);
               } else if (this.targetScrollY < this.scrollY) {
                  this.scrollY = Math.max(this.targetScrollY, this.scrollY - step);
               }

               if (this.scrollY == this.targetScrollY) {
                  this.targetScrollY = -1;
               }
            }

            this.tickGoldChunks(step);
            Animation.advanceActor(this.boardState, step, null, null);
            int target;
            if ((target = Animation.consumeTarget(this.boardState)) > 0) {
               this.tickWave(target);
            }

            // The first time the actor's tile row goes above row 4, the bonus is paid once; levels
            // without bonusEnabled start with hintShown true and never pay it.
            if (!this.hintShown && Animation.getTileY(this.boardState) < 4) {
               this.firstFrame = false;
               this.hintShown = true;
               awardBonus(4);
            }

            if (Animation.consumeBonusFlag(this.boardState)) {
               this.bonusPoints += 1250;
            }

            boolean moved = Animation.consumeMoveFlag(this.boardState);
            Treasury.tickLayers(this.layerGroup, step);
            GameScreen.getScreenWidth();
            GameScreen.getScreenHeight();
            // The camera follows the actor only in play, when no glide is running and the charge
            // menu is closed.
            if (this.state == 1 && this.targetScrollX == -1 && !Treasury.isActive(this.uiState)) {
               this.centerOnCursor();
            }

            Animation.tickExplosion(this.mapLayers, step);
            // When the map reports target 2, slot 0 of the charge menu is set to the level's goal
            // value and the soft keys are rebuilt.
            if (Animation.takeTarget(this.mapLayers) == 2) {
               Treasury.setSlot(this.uiState, 0, levelData.goalValue);
               this.updateSoftKeys();
            }

            // The warning is paid once when the map's limit value reaches timeLimit - 4; with
            // timeLimit 30 it fires at 26.
            if (!this.warningShown && levelData.timeLimit > 0 && Animation.getScoreLimit(this.mapLayers) >= levelData.timeLimit - 4) {
               this.warningShown = true;
               awardBonus(1);
            }

            if (moved) {
               Animation.updateScore(this.mapLayers, Animation.getTileY(this.boardState));
            }

            int flag;
            // Slide animation of the charge menu: while the open flag in uiState[4][0] is set the
            // timer rises to 300 ms, and at 300 the soft keys switch to commands 41 and 5;
            // otherwise it falls to -1.
            if (((int[])this.uiState[3])[0] != -1) {
               // After a cursor move, uiState[3][3] counts 300 ms before the cursor value is
               // copied into uiState[3][2]; -1 means no delay is running.
               if (((int[])this.uiState[3])[3] >= 0) {
                  ((int[])this.uiState[3])[3] += step;
                  if (((int[])this.uiState[3])[3] >= 300) {
                     ((int[])this.uiState[3])[3] = -1;
                     ((int[])this.uiState[3])[2] = ((int[])this.uiState[3])[1];
                  }
               }

               Treasury.sprites[0].advance(step);
               if (((boolean[])this.uiState[4])[0]) {
                  ((int[])this.uiState[3])[0] = Math.min(300, ((int[])this.uiState[3])[0] + step);
                  if (((int[])this.uiState[3])[0] == 300) {
                     GameScreen.resetLabels();
                     GameScreen.setSoftKey(41, 0);
                     GameScreen.setSoftKey(5, 0);
                  }

                  flag = -1;
               } else {
                  int prev = ((int[])this.uiState[3])[0];
                  ((int[])this.uiState[3])[0] = Math.max(-1, ((int[])this.uiState[3])[0] - step);
                  // flag becomes 1 only on the frame the slide-out finishes, so the soft keys are
                  // rebuilt once for the closed menu.
                  if (((int[])this.uiState[3])[0] == -1 && prev >= 0) {
                     flag = 1;
                  } else {
                     flag = -1;
                  }
               }
            } else {
               flag = -1;
            }

            if (flag == 1) {
               this.updateSoftKeys();
            }

            this.updateThresholds();
         }

         // The banner slides down from above the screen, stays while bannerProgress counts to 5000
         // ms, then slides back up and is dropped once fully hidden.
         if (this.banner != null) {
            if (this.bannerProgress < 5000) {
               if (this.bannerOffset < 0) {
                  this.bannerOffset += step * this.bannerSpeed;
                  if (this.bannerOffset >= 0) {
                     this.bannerOffset = 0;
                  }
               } else {
                  // Progress counts only once the banner has fully arrived.
                  this.bannerProgress += step;
                  if (this.hoverIndex != -1) {
                     if (messages[1] != null) {
                        this.bannerProgress = 5000;
                     } else if (((byte[]) null)[this.hoverIndex] != 0) {
                        this.bannerProgress = 0;
                     }
                  }
               }
            } else {
               this.bannerOffset -= step * this.bannerSpeed;
               // The banner is fully hidden once its offset passes its own height in 1/128 pixel
               // units; shiftMessages then moves the next text to the head of the queue.
               if (this.bannerOffset < -(this.banner.getHeight() << 7)) {
                  this.shiftMessages();
               }
            }
         } else if (messages[0] != null) {
            this.banner = new Treasury();
            this.banner.open(1, 1, 1);
            this.banner.bindImages(imageBank, fontBank, textBank);
            this.banner.setPadding(8);
            this.banner.addLine(0, 1, messages[0], -1);
            // The minimum always selects screen width - 2, so the banner spans the screen with one
            // pixel spare at each side.
            int x = Math.min(1 + GameScreen.getScreenWidth(), GameScreen.getScreenWidth() - 1 - 1);
            int height = this.banner.placeRow(x, GameScreen.getScreenHeight() / 2);
            this.banner.setSize(x, height);
            this.banner.layout();
            this.bannerProgress = 0;
            this.bannerOffset = -(this.banner.getHeight() << 7);
            // Speed grows with the number of lines: a 40 pixel banner in a 20 pixel font gives 30
            // + (2 << 2) = 38 units per ms, so sliding in over 40 * 128 = 5120 units takes about
            // 135 ms.
            this.bannerSpeed = 30 + (this.banner.getHeight() / Treasury.measureFont(fontBank) << 2);
            this.redrawNeeded = true;
         }

         if (this.shakeTimer > 0) {
            this.shakeTimer -= step;
         }

         // Input is handled after the game step, and a non-zero exit request is returned to the
         // host.
         if ((step = this.handleButtons(step)) != 0) {
            return step;
         }
      }

      return 0;
   }

   /**
    * Pays 1000 gold per hit on the listed tile types, only when no earlier payout is still
    * animating; three hits add 3000 gold and start three animated chunks.
    */
   private void collectGold() {
      int type;
      if (this.chunkCount == 0 && this.goldTimer == 0 && Animation.getHitCount(this.boardState) > 0 && ((type = Animation.getTileType(this.boardState)) == 19 || type == 21 || type == 23 || type == 20 || type == 22)) {
         gold += Animation.getHitCount(this.boardState) * 1000;
         this.goldTimer = 1;
         this.chunkTimer = 0;
         this.chunkCount = Animation.getHitCount(this.boardState);
      }

   }

   /**
    * goldTimer counts up to 500 ms after a gain; at 500 it stops, and if chunks were animating the
    * actor's hit count is reset.
    */
   private void tickGoldChunks(int elapsed) {
      if (this.goldTimer > 0) {
         this.goldTimer += elapsed;
         if (this.goldTimer >= 500) {
            this.goldTimer = 0;
            if (this.chunkCount > 0) {
               Animation.resetHitCount(this.boardState);
            }

            this.chunkCount = 0;
         }
      }

      if (this.chunkCount > 0 && gold > displayedGold && this.goldTimer > 0 && this.goldTimer < 500) {
         // Chunks are removed at an even rate over 500 ms: with three chunks, one every 500 / 3 =
         // 166 ms. The chunkCount > 0 check comes first, so the division never sees zero.
         for(this.chunkTimer += elapsed; this.chunkTimer > 500 / this.chunkCount; this.chunkTimer -= 500 / this.chunkCount) {
            Animation.decrementHitCount(this.boardState);
         }
      }

      boolean topReached = false;
      if (this.thresholds[2] <= displayedGold) {
         topReached = true;
      }

      // Once per level, when the shown gold reaches the top threshold, tip 0 opens in state 12.
      if (this.firstFrame && topReached) {
         this.firstFrame = false;
         this.showTip(0, 12);
      }

   }

   /**
    * While the charge menu is active it takes all input and the method returns 0; otherwise
    * soft-key commands are handled first and then direction and fire bits for the current state.
    * Returns 1 or 2 only for exit commands.
    */
   private int handleButtons(int elapsed) {
      int step;
      if (Treasury.isActive(this.uiState)) {
         step = -1;
         selection: {
            if (Treasury.hasSelection(this.uiState)) {
               int dir = this.pressedButtons;
               // A pending soft-key command stops direction input for this call: command 41
               // confirms the current cursor, 5 closes the menu.
               if (this.lastMenuCommand != -1) {
                  dir = 0;
                  if (this.lastMenuCommand == 41) {
                     Treasury.resetCursor(this.uiState);
                     Treasury.setCursor(this.uiState, ((int[])this.uiState[3])[1]);
                     step = ((int[])this.uiState[3])[1];
                     break selection;
                  }

                  if (this.lastMenuCommand == 5) {
                     Treasury.resetCursor(this.uiState);
                  }
               }

               if (!Treasury.isExhausted(this.uiState)) {
                  if (Treasury.countSlots(this.uiState) > 1) {
                     // Moves the cursor right or left with wrap-around and skips slots whose count
                     // is 0; with counts 2, 0, 1, 0 and the cursor at 0, moving right goes to 1,
                     // which is skipped, and stops at 2. It also restarts the 300 ms delay and
                     // records the direction.
                     if ((dir & 2) != 0) {
                        do {
                           ((int[])this.uiState[3])[1] = (((int[])this.uiState[3])[1] + 1) % ((int[])this.uiState[2]).length;
                        } while(((int[])this.uiState[2])[((int[])this.uiState[3])[1]] == 0);

                        ((int[])this.uiState[3])[3] = 0;
                        ((boolean[])this.uiState[4])[1] = false;
                     } else if ((dir & 1) != 0) {
                        do {
                           if (--((int[])this.uiState[3])[1] == -1) {
                              ((int[])this.uiState[3])[1] = ((int[])this.uiState[2]).length - 1;
                           }
                        } while(((int[])this.uiState[2])[((int[])this.uiState[3])[1]] == 0);

                        ((int[])this.uiState[3])[3] = 0;
                        ((boolean[])this.uiState[4])[1] = true;
                     }
                  }

                  if ((dir & 16) != 0) {
                     Treasury.resetCursor(this.uiState);
                     Treasury.setCursor(this.uiState, ((int[])this.uiState[3])[1]);
                     step = ((int[])this.uiState[3])[1];
                  }
               }
            }
         }

         // A chosen slot of 0 to 3 places that charge kind at the actor's tile and detonates it
         // through useSlot 18; slot 6 opens tip 1 in state 14.
         if (step != -1) {
            if (step <= 3) {
               int[] targetSlot = this.placedCharge;
               int tileX = Animation.getTileX(this.boardState);
               int tileY = Animation.getTileY(this.boardState);
               targetSlot[2] = step;
               targetSlot[0] = tileX;
               targetSlot[1] = tileY;
               this.useSlot(18, 1);
            } else if (step != 4) {
               if (step == 6) {
                  this.showTip(1, 14);
               }
            }
         }

         // All input is discarded after the menu has seen it, so nothing reaches the game below.
         this.clearInput();
         return 0;
      }

      // Soft-key commands: 9 and 15 are returned to the host as 1 and 2, 5 in free-look recentres
      // and resumes play, 43 and 2 close a popup and go to the result screen, 44 and 7 close it
      // and resume play, 1 resumes from pause or leaves the intro.
      if (this.lastMenuCommand != -1) {
         step = this.lastMenuCommand;
         this.clearInput();
         if (step == 9) {
            return 1;
         }

         if (step == 5) {
            if (this.state == 2) {
               this.centerOnCursor();
               this.setPendingState(1);
            }
         } else {
            if (step == 15) {
               return 2;
            }

            if (step == 42) {
               Treasury.resetCursor(this.uiState);
            } else if (step != 39 && step != 13) {
               if (step != 43 && step != 2) {
                  if (step != 44 && step != 7) {
                     if (step == 1) {
                        if (this.paused) {
                           this.resumeGame();
                           this.redrawNeeded = true;
                        }

                        if (this.state == 5) {
                           this.setPendingState(6);
                        }
                     }
                  } else {
                     this.popup = null;
                     this.setPendingState(1);
                  }
               } else {
                  this.popup = null;
                  this.setPendingState(7);
               }
            }
         }
      }

      switch(this.state) {
      case 1:
      case 10:
         if (!this.paused) {
            // In play each direction bit tries one move: bit 2 passes direction 1, bit 1 direction
            // 3, bit 4 direction 0, bit 8 direction 2. Each consumed bit is cleared from
            // releasedButtons, while pressedButtons keeps a held key repeating.
            if ((this.pressedButtons & 2) != 0 || (this.releasedButtons & 2) != 0) {
               this.releasedButtons &= -3;
               this.useSlot(0, 1);
            }

            if ((this.pressedButtons & 1) != 0 || (this.releasedButtons & 1) != 0) {
               this.releasedButtons &= -2;
               this.useSlot(0, 3);
            }

            if ((this.pressedButtons & 4) != 0 || (this.releasedButtons & 4) != 0) {
               this.releasedButtons &= -5;
               this.useSlot(0, 0);
            }

            if ((this.pressedButtons & 8) != 0 || (this.releasedButtons & 8) != 0) {
               this.releasedButtons &= -9;
               this.useSlot(0, 2);
            }

            // Fire acts on the actor when its state is 2; otherwise, standing on one of the listed
            // tile types requests state 3. pressedButtons is cleared so holding fire does not
            // repeat.
            if ((this.pressedButtons & 16) != 0 || (this.releasedButtons & 16) != 0) {
               this.releasedButtons &= -17;
               if (Animation.getActorState(this.boardState) == 2) {
                  Animation.moveActor(this.boardState, -1, null);
               } else {
                  step = Animation.getTileType(this.boardState);
                  if (step == 12 || step == 13 || step == 14 || step == 26 || step == 27 || step == 28) {
                     this.setPendingState(3);
                  }
               }

               this.pressedButtons = 0;
            }
         } else {
            if ((this.pressedButtons & 16) != 0 || (this.releasedButtons & 16) != 0) {
               this.releasedButtons &= -17;
               this.resumeGame();
               this.redrawNeeded = true;
               GameScreen.inputLocked = true;
            }

            this.clearInput();
         }
         break;
      case 2:
         if (!this.paused) {
            // Free-look scrolls one pixel per 5 ms saved; a tickRemainder of 23 gives step 4 and
            // leaves 3.
            for(step = 0; this.tickRemainder >= 5; ++step) {
               this.tickRemainder -= 5;
            }

            if ((this.pressedButtons & 2) != 0 || (this.releasedButtons & 2) != 0) {
               this.releasedButtons &= -3;
               this.scrollRight = true;
               // Scrolling is clamped to the map: never below 0, never past map size minus screen
               // size.
               this.scrollX = Math.min(Animation.getPixelWidth(this.mapLayers) - GameScreen.getScreenWidth(), this.scrollX + step);
            } else {
               this.scrollRight = false;
            }

            if ((this.pressedButtons & 1) != 0 || (this.releasedButtons & 1) != 0) {
               this.releasedButtons &= -2;
               this.scrollLeft = true;
               this.scrollX = Math.max(0, this.scrollX - step);
            } else {
               this.scrollLeft = false;
            }

            if ((this.pressedButtons & 4) != 0 || (this.releasedButtons & 4) != 0) {
               this.releasedButtons &= -5;
               this.scrollUp = true;
               this.scrollY = Math.max(0, this.scrollY - step);
            } else {
               this.scrollUp = false;
            }

            if ((this.pressedButtons & 8) != 0 || (this.releasedButtons & 8) != 0) {
               this.releasedButtons &= -9;
               this.scrollDown = true;
               this.scrollY = Math.min(Animation.getPixelHeight(this.mapLayers) - GameScreen.getScreenHeight(), this.scrollY + step);
            } else {
               this.scrollDown = false;
            }

            // With no direction held the saved time is dropped, so the next press does not jump.
            if (!this.scrollLeft && !this.scrollRight && !this.scrollUp && !this.scrollDown) {
               this.tickRemainder = 0;
            }
         } else {
            if ((this.pressedButtons & 16) != 0 || (this.releasedButtons & 16) != 0) {
               this.releasedButtons &= -17;
               this.resumeGame();
               this.redrawNeeded = true;
               GameScreen.inputLocked = true;
            }

            this.clearInput();
         }
         break;
      case 3:
      default:
         if (this.paused) {
            if ((this.pressedButtons & 16) != 0 || (this.releasedButtons & 16) != 0) {
               this.releasedButtons &= -17;
               this.resumeGame();
               this.redrawNeeded = true;
               GameScreen.inputLocked = true;
            }

            this.clearInput();
         }
         break;
      // Fire closes the level intro through state 6.
      case 5:
         if ((this.pressedButtons & 16) != 0 || (this.releasedButtons & 16) != 0) {
            this.releasedButtons &= -17;
            this.setPendingState(6);
         }
         break;
      // Fire on the result screen asks the host to leave with 2.
      case 7:
         if ((this.pressedButtons & 16) != 0 || (this.releasedButtons & 16) != 0) {
            this.releasedButtons &= -17;
            this.menu = null;
            return 2;
         }
         break;
      case 12:
         // Fire dismisses a tip: tip 0 (state 12) resumes play, tip 1 (state 14) goes to the
         // result screen.
         if ((this.pressedButtons & 16) != 0 || (this.releasedButtons & 16) != 0) {
            this.releasedButtons &= -17;
            this.popup = null;
            this.setPendingState(1);
         }
         break;
      case 14:
         if ((this.pressedButtons & 16) != 0 || (this.releasedButtons & 16) != 0) {
            this.releasedButtons &= -17;
            this.popup = null;
            this.setPendingState(7);
         }
      }

      return 0;
   }

   /**
    * Asks the host to redraw only when the game was actually paused.
    */
   private void resumeGame() {
      if (this.paused) {
         GameScreen.redrawNeeded = true;
      }

      this.paused = false;
   }

   /**
    * Moves thresholdCount by at most one step down per call: down when gold falls below the last
    * reached threshold, otherwise up when gold reaches the next one. After a step up it also skips
    * thresholds already covered by displayedGold. With thresholds 10000, 20000, 30000, count 0 and
    * gold 25000, one call marks the first reached and sets count to 1.
    */
   private void updateThresholds() {
      if (this.thresholdCount > 0 && this.thresholds[this.thresholdCount - 1] > gold) {
         --this.thresholdCount;
         this.thresholdReached[this.thresholdCount] = -1;
      } else if (this.thresholdCount < this.thresholds.length) {
         if (this.thresholds[this.thresholdCount] <= gold) {
            this.thresholdReached[this.thresholdCount] = 1;
            ++this.thresholdCount;

            while(this.thresholdCount < this.thresholds.length && this.thresholds[this.thresholdCount] <= displayedGold) {
               ++this.thresholdCount;
            }

         }
      }
   }

   /**
    * Spends budget ticks, queues at most one low-budget warning, and rolls waves over. The
    * percentage is relative to (waveCount + 1) * 35; with waveCount 9 the total is 350, so 35
    * ticks left is 10%.
    */
   private void tickWave(int elapsed) {
      this.waveTicks -= elapsed;
      int remaining = this.wave * 35 + this.waveTicks;
      int percent = remaining * 100 / (levelData.waveCount * 35 + 35);
      byte i = 0;

      // Each percentage step fires once, from the highest down: at 50% with four steps left, steps
      // 10, 20 and 30 are skipped and step 50 fires, leaving three; at 30% step 30 fires, and so
      // on. The very first warning at the 10% step is not shown if the tutorial flag was still
      // unset; only the flag is set.
      while(i < percentSteps.length) {
         if (percent > percentSteps[i] || this.remainingThresholds <= i) {
            ++i;
            continue;
         }

         if (!GameScreen.tutorialDone && i == 0) {
            GameScreen.tutorialDone = true;
         } else {
            queueMessage(GameScreen.formatText(GameScreen.optionLabels[1], new String[]{"" + percent}));
         }

         --this.remainingThresholds;
         break;
      }

      if (this.countdown > 0) {
         this.countdown -= elapsed;
      }

      // Each deficit of 35 ticks lowers wave by one. For example, with wave 0 and waveTicks 5,
      // spending 10 gives -5, then 30 after the refill, requests state 7 and leaves wave at -1.
      while(this.waveTicks <= 0) {
         this.waveTicks += 35;
         if (this.wave == 0) {
            this.setPendingState(7);
         }

         --this.wave;
      }

   }

   /**
    * Does nothing while paused. The spend defaults to levelStats at the slot index and is charged
    * to the budget only when charge stays 1.
    */
   private void useSlot(int slot, int button) {
      if (!this.paused) {
         int charge = 1;
         int cost = this.levelStats[slot];
         switch(slot) {
         case 0:
            int action;
            // A result of -3 becomes action 0 with moveCount preset to 5. The increment below
            // makes it 6, so this move costs 1.
            if ((action = Animation.moveActor(this.boardState, button, null)) == -3) {
               action = 0;
               this.moveCount = 5;
            }

            // Move results 13 to 16 pass their level cost to the actor as a target and cost no
            // budget.
            if (action == 16 || action == 13 || action == 14 || action == 15) {
               Animation.requestTarget(this.boardState, this.levelStats[action]);
               charge = 0;
            } else if (action >= 0) {
               cost = this.levelStats[action];
               ++this.moveCount;
               if (this.moveCount >= 5) {
                  this.moveCount = 0;
                  cost = 1;
               }
            } else {
               // A refused move costs nothing; if the actor's state is 0 or 3 the held direction
               // is dropped so it does not keep retrying.
               if (Animation.getActorState(this.boardState) == 0 || Animation.getActorState(this.boardState) == 3) {
                  this.pressedButtons = 0;
               }

               charge = 0;
            }
            break;
         // Detonation: the shake runs at least 1000 ms and the device vibrates; the blast
         // direction comes from Treasury.cosFixed of the charge kind and its size from shotSizes.
         // The charge is then cleared and the camera recentres; the spend is levelStats[18].
         case 18:
            if (1000 > this.shakeTimer) {
               this.shakeTimer = 1000;
            }

            GameScreen.vibrate2(1000);
            Animation.explodeDynamite(this.mapLayers, Animation.getTileX(this.boardState), Animation.getTileY(this.boardState), Treasury.cosFixed(this.placedCharge[2]), shotSizes[this.placedCharge[2]], null, null);
            this.placedCharge[2] = -1;
            this.centerOnCursor();
         }

         if (charge != 0) {
            this.tickWave(cost);
         }

      }
   }

   private void setTarget(int targetX, int targetY) {
      this.targetScrollX = targetX;
      this.targetScrollY = targetY;
   }

   /**
    * Places the point at the screen centre, clamped only at 0: on a 240 pixel screen x = 300 gives
    * 180 and x = 50 gives 0. The right and bottom edges are clamped later, in paint.
    */
   private void centerCameraAt(int x, int y) {
      this.setTarget(Math.max(0, x - GameScreen.getScreenWidth() / 2), Math.max(0, y - GameScreen.getScreenHeight() / 2));
   }

   private void centerOnCursor() {
      this.centerCameraAt(Animation.getX(this.boardState), Animation.getY(this.boardState));
   }

   /**
    * Draws the map, the charge preview, the placed charge, the actor and the HUD, then popups,
    * pause panel, banner and fades on top. State -1 is a black screen and state 7 shows only the
    * result panel.
    */
   public final void paint(Graphics graphics) {
      int w = GameScreen.getScreenWidth();
      int h = GameScreen.getScreenHeight();
      int shakeX = 0;
      int shakeY = 0;
      if (this.shakeTimer > 0) {
         // nextRandom never returns a negative value, so each offset is -2 to 1 pixels while the
         // shake runs.
         shakeX = nextRandom() % 4 - 2;
         shakeY = nextRandom() % 4 - 2;
      }

      if (this.state == -1) {
         graphics.setColor(0);
         graphics.fillRect(0, 0, w, h);
      } else {
         if (this.state == 7) {
            this.paintOverlay(graphics);
         } else {
            int x = this.scrollX + shakeX;
            // Keeps the view, shake included, from passing the right and bottom map edges.
            if (x >= Animation.getPixelWidth(this.mapLayers) - w) {
               x = Animation.getPixelWidth(this.mapLayers) - w;
            }

            int y = this.scrollY + shakeY;
            if (y >= Animation.getPixelHeight(this.mapLayers) - h) {
               y = Animation.getPixelHeight(this.mapLayers) - h;
            }

            Animation.scrollTo(this.mapLayers, x, y);
            Animation.drawMap(this.mapLayers, graphics, 0, 0);
            // preview of the cells the selected charge would clear
            if (Treasury.hasSelection(this.uiState) && ((int[])this.uiState[3])[1] != -1) {
               // Tiles are 15 pixels square; these are the actor's tile corner in screen pixels.
               int lx = Animation.getTileX(this.boardState) * 15 - x;
               int ly = Animation.getTileY(this.boardState) * 15 - y;
               // For a charge kind of 0 to 3, the camera centres on the blast area and a red dot
               // is drawn on each cell the blast would reach. Direction 2 runs down, 0 runs up,
               // and 3 runs left for spread cells and then right.
               if (((int[])this.uiState[3])[1] <= 3) {
                  int direction = Treasury.cosFixed(((int[])this.uiState[3])[1]);
                  int power = shotSizes[((int[])this.uiState[3])[1]];
                  int spread = 0;
                  int tile = Animation.getTileIndex(this.boardState);
                  if (direction == 2) {
                     this.centerCameraAt(lx + x, ly + (power / 2 + 1) * 15 + y);
                  } else if (direction == 0) {
                     this.centerCameraAt(lx + x, ly - (power / 2 - 1) * 15 + y);
                  } else if (direction == 3) {
                     spread = Animation.countExplosionSpread(this.mapLayers, Animation.getTileX(this.boardState), Animation.getTileY(this.boardState), power);
                     int offset = 0;
                     // When every cell to the left is free, the left run starts one tile left of
                     // the actor; when none is free, the run becomes rightward with one extra
                     // cell.
                     if (spread == power) {
                        offset = -(spread / 2 - 1) * 15;
                        if (direction == 3) {
                           lx -= 15;
                           --tile;
                        }
                     }

                     if (spread == 0) {
                        direction = 1;
                        ++power;
                        offset = power / 2 * 15;
                     }

                     this.centerCameraAt(lx + offset + x, ly + y);
                  }

                  if (direction == 2) {
                     ly += 15;
                     tile += Animation.getMapWidth(this.mapLayers);
                  } else if (direction == 0) {
                     ly -= 15;
                     tile -= Animation.getMapWidth(this.mapLayers);
                  }

                  for(int remaining = power - 1; remaining >= 0; --remaining) {
                     // A blocked cell ends a vertical run; a leftward run uses up its spread and
                     // restarts at the tile right of the actor.
                     if (!Animation.isClearable(this.mapLayers, tile)) {
                        if (direction != 3) {
                           break;
                        }

                        while(spread > 0) {
                           --spread;
                           --remaining;
                        }

                        direction = 1;
                        lx = (Animation.getTileX(this.boardState) + 1) * 15 - x;
                        tile = Animation.getTileIndex(this.boardState) + 1;
                     } else {
                        // The actor's own tile is never marked.
                        if (tile != Animation.getTileIndex(this.boardState)) {
                           graphics.setColor(255, 0, 0);
                           graphics.fillArc(lx, ly, 15, 15, 0, 360);
                        }

                        if (direction == 2) {
                           ly += 15;
                           tile += Animation.getMapWidth(this.mapLayers);
                        } else if (direction == 0) {
                           ly -= 15;
                           tile -= Animation.getMapWidth(this.mapLayers);
                        } else if (direction == 3) {
                           lx -= 15;
                           --tile;
                           --spread;
                           // When the left run is used up it continues from the tile right of the
                           // actor.
                           if (spread < 0) {
                              direction = 1;
                              lx = (Animation.getTileX(this.boardState) + 1) * 15 - x;
                              tile = Animation.getTileIndex(this.boardState) + 1;
                           }
                        } else if (direction == 1) {
                           lx += 15;
                           ++tile;
                        }

                        // Stops once the tile index passes the end of the map.
                        if (tile >= Animation.getTileCount(this.mapLayers)) {
                           break;
                        }
                     }
                  }
               }
            }

            int[] slot = this.placedCharge;
            Object[] layers = this.mapLayers;
            if (slot[2] != -1) {
               int viewLeft = Animation.getScrollX(layers);
               int viewTop = Animation.getScrollY(layers);
               // Draws the placed charge centred at the bottom of its tile, relative to the map's
               // scroll; kind 5 is not drawn.
               if (slot[2] != 5) {
                  Treasury.sprites[slot[2]].draw(graphics, slot[0] * 15 - viewLeft + 7, (slot[1] + 1) * 15 - viewTop);
               }
            }

            Animation.drawActor(this.boardState, graphics, x, y);
            int screenWidth = GameScreen.getScreenWidth();
            GameScreen.getScreenHeight();
            // The gold display counts toward gold in proportion to goldTimer: displayedGold 1000,
            // gold 3000 and goldTimer 250 show 2000. With goldTimer at 0 it snaps and stores the
            // value.
            if (this.thresholds[2] > 0) {
               int shown = displayedGold;
               if (displayedGold != gold) {
                  if (this.goldTimer == 0) {
                     shown = displayedGold = gold;
                  } else {
                     shown = Math.min(gold, shown + (gold - displayedGold) * this.goldTimer / 500);
                  }
               }

               // Labels are rebuilt only when their value changes, so an unchanged frame creates
               // no new strings.
               if (this.lastGoldShown != shown) {
                  this.lastGoldShown = shown;
                  this.goldLabel = null;
                  this.goldLabel = "$ " + shown;
               }

               // Anchor 20 is Graphics.TOP | Graphics.LEFT; the budget number below uses it too,
               // right-aligned by hand.
               Treasury.drawText(textBank, graphics, this.goldLabel, 0, 0, 20);
            }

            // The top-right number is the remaining budget, wave * 35 + waveTicks.
            int score = this.wave * 35 + this.waveTicks;
            if (score != this.lastScore) {
               this.lastScore = score;
               this.scoreText2 = null;
               this.scoreText2 = "" + score;
            }

            Treasury.drawText(textBank, graphics, this.scoreText2, screenWidth - Treasury.textWidth(textBank, this.scoreText2) - 1, 0, 20);
            this.statusBar.draw(graphics, screenWidth - Treasury.textWidth(textBank, this.scoreText2) - 1 - this.statusBar.getFrameCount(), this.statusBar.getSequenceIndex());
            int chunks;
            if ((chunks = Animation.getHitCount(this.boardState)) != this.lastChunks) {
               this.lastChunks = chunks;
               this.comboText = null;
               // Shows the actor's hit count against the cap for the current difficulty.
               this.comboText = chunks + "/" + cashLimits[difficulty];
            }

            // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, centring the text on the bottom
            // edge.
            Treasury.drawText(textBank, graphics, this.comboText, GameScreen.getScreenWidth() >> 1, GameScreen.getScreenHeight(), 33);
            // The charge menu is hidden during free-look, the intro, the result screen and any
            // popup.
            if (this.state != 2 && this.state != 5 && this.state != 7 && this.popup == null) {
               Treasury.paintItems(this.uiState, graphics);
            }
         }

         // A half-strength fade darkens the game behind popups, the pause panel and the intro.
         if (this.popup != null || this.paused || this.state == 5) {
            GameScreen.fadeAlpha = 128;
            GameScreen.drawFade(graphics);
         }

         if (this.state == 5 && this.dialog != null) {
            this.dialog.paint(graphics, this.panelX, this.panelY);
         }

         if (this.popup != null) {
            this.popup.paint(graphics, w - this.popup.getWidth() >> 1, h - this.popup.getHeight() >> 1);
         }

         if (this.paused) {
            this.paintOverlay(graphics);
         }

         if (this.banner != null && this.state != 2) {
            this.banner.paint(graphics, 1, 0 + (this.bannerOffset >> 7));
         }

         // The respawn fade follows stateTimer: 250 of 500 ms gives alpha 250 * 255 / 500 = 127.
         if (this.state == 9 || this.state == 8) {
            GameScreen.fadeAlpha = this.stateTimer * 255 / 500;
            GameScreen.drawFade(graphics);
         }
      }

   }

   /**
    * Builds the result or pause panel. Each reward row kind writes to fixed line indices, so the
    * panel's order does not depend on row order. Star labels and the result footer come from
    * pressureLevel, so refreshTexts must run first.
    */
   private void buildDialog() {
      this.menu = new Treasury();
      this.menu.open(1, 23, 3);
      this.menu.bindImages(imageBank, fontBank, textBank);
      this.menu.setPadding(8);
      if (this.paused) {
         this.menu.addLine(0, 1, GameScreen.helpTitle, -1);
      } else {
         // Gold for the result screen comes from field 2 of row 0, which refreshTexts fills when
         // not paused.
         this.levelText = formatNumber(this.rewardSlots[0][2], true);
         if (this.pressureLevel > 0) {
            this.menu.addLine(0, 1, GameScreen.helpLabels[0], -1);
         } else {
            this.menu.addLine(0, 1, GameScreen.helpLabels[1], -1);
         }
      }

      this.menu.addLine(1, 1, "", -1);

      for(byte i = 0; i < this.rewardSlots.length; ++i) {
         switch(this.rewardSlots[i][0]) {
         case 0:
            this.menu.addLine(2, 1, GameScreen.helpLabels[14], -1);
            this.menu.addLine(3, 1, this.levelText, -1);
            if (this.pressureLevel <= 0) {
               this.menu.addLine(4, 1, GameScreen.helpLabels[3], -1);
               this.menu.addLine(5, 1, this.rewardText, -1);
            }
            break;
         case 1:
            this.menu.addLine(12, 1, GameScreen.helpLabels[5], -1);
            this.menu.addLine(13, 1, this.goldText, -1);
            break;
         case 2:
            this.menu.addLine(14, 1, GameScreen.helpLabels[4], -1);
            this.menu.addLine(15, 1, this.statusLine, -1);
            break;
         case 3:
            this.menu.addLine(16, 1, GameScreen.helpLabels[6], -1);
            this.menu.addLine(17, 1, this.rewardSlots[i][2] == 1 ? GameScreen.promptLabels[0] : GameScreen.promptLabels[1], -1);
            break;
         case 4:
            this.menu.addLine(18, 1, GameScreen.helpLabels[7], -1);
            this.menu.addLine(19, 1, this.rewardSlots[i][2] == 1 ? GameScreen.promptLabels[0] : GameScreen.promptLabels[1], -1);
            break;
         case 5:
            this.menu.addLine(6, 1, GameScreen.helpLabels[13], -1);
            this.menu.addLine(7, 1, this.powerText, -1);
            break;
         case 6:
            this.menu.addLine(8, 1, GameScreen.helpLabels[14], -1);
            this.menu.addLine(9, 1, this.timeText, -1);
            break;
         case 7:
            String text = GameScreen.formatText(GameScreen.helpLabels[15], new String[]{"" + this.rewardSlots[i][1]});
            this.menu.addLine(10, 1, GameScreen.helpLabels[5], -1);
            this.menu.addLine(11, 1, text, -1);
         }
      }

      if (this.pressureLevel > 0) {
         // Shows the label for the star count just earned: index 0 for one star up to 2 for three.
         this.menu.addLine(21, 1, this.buttonLabels[this.pressureLevel - 1], -1);
      }

      if (this.state == 7) {
         // Result footer: helpLabels 8 for no stars up to 11 for three.
         this.menu.addLine(22, 1, GameScreen.helpLabels[8 + this.pressureLevel], -1);
      }

      // The panel is 9/10 of the screen width and 4/5 of the height above one text line, centred
      // on screen.
      this.menu.setSize(GameScreen.getScreenWidth() * 9 / 10, (GameScreen.getScreenHeight() - GameScreen.getLineHeight() << 2) / 5);
      this.menu.layout();
      this.panelX = GameScreen.getScreenWidth() - this.menu.getWidth() >> 1;
      this.panelY = GameScreen.getScreenHeight() - this.menu.getHeight() >> 1;
   }

   /**
    * Covers the whole screen in a solid colour and then draws the panel; nothing is drawn while
    * menu is null.
    */
   private void paintOverlay(Graphics graphics) {
      if (this.menu != null) {
         int col = 12217416;
         graphics.setColor(col);
         graphics.fillRect(0, 0, GameScreen.getScreenWidth(), GameScreen.getScreenHeight());
         this.menu.paint(graphics, this.panelX, this.panelY);
      }
   }

   /**
    * First forwards the key to the active popup, intro or menu panel. Action 3 stores a soft-key
    * command, actions 0 and 1 are press and release, and any other action is ignored. Four keys
    * act only when GameScreen.isUnlocked holds and change game values directly instead of setting
    * bits.
    */
   public final void onKeyEvent(int keyCode, int action) {
      if (this.state == 12) {
         if (this.popup != null) {
            this.popup.pressAt(keyCode, action);
         }
      } else if (this.state == 5) {
         if (this.dialog != null) {
            this.dialog.pressAt(keyCode, action);
         }
      } else if ((this.state == 7 || this.paused) && this.menu != null) {
         this.menu.pressAt(keyCode, action);
      }

      if (action != 0 && action != 1) {
         if (action == 3) {
            this.lastMenuCommand = keyCode;
         }

         return;
      }

      int buttons = 0;
      switch(GameScreen.mapGameKey(keyCode)) {
      case 49:
         // Sets slots 0 to 3 of the charge menu to 5.
         if (GameScreen.isUnlocked()) {
            Treasury.setSlot(this.uiState, 2, 5);
            Treasury.setSlot(this.uiState, 3, 5);
            Treasury.setSlot(this.uiState, 0, 5);
            Treasury.setSlot(this.uiState, 1, 5);
            this.clearInput();
         }
         break;
      case 50:
         buttons = 4;
         break;
      case 51:
         if (GameScreen.isUnlocked()) {
            // Adds 100 budget ticks.
            this.waveTicks += 100;
            this.clearInput();
         }
         break;
      case 52:
         buttons = 1;
         break;
      case 53:
         buttons = 16;
         break;
      case 54:
         buttons = 2;
         break;
      case 55:
         if (GameScreen.isUnlocked()) {
            Animation.applyCheat(this.boardState);
            this.clearInput();
         }
         break;
      case 56:
         buttons = 8;
         break;
      case 57:
         // On release: sets gold to the top threshold, clears the stored stars to -1 and spends
         // the whole remaining budget, which ends the level through tickWave.
         if (GameScreen.isUnlocked() && action == 1) {
            displayedGold = 100000;
            gold = levelData.threshold3;
            GameScreen.stageStars[this.levelIndex] = -1;
            this.tickWave(this.wave * 35 + this.waveTicks);
            this.clearInput();
         }
         break;
      default:
         break;
      }

      // A press sets the bit in both masks; a release clears it only from pressedButtons, as
      // explained at the field.
      if (action == 0) {
         this.pressedButtons |= buttons;
         this.releasedButtons |= buttons;
         return;
      }

      this.pressedButtons &= ~buttons;
   }

   /**
    * On return to the screen, state 3 goes to -1 with 3 as the pending state, so update applies it
    * again on the next frame; input is cleared so keys from before do not fire.
    */
   public final void onShow() {
      if (this.state == 3) {
         GameScreen.redrawNeeded = true;
         this.state = -1;
         this.pendingState = 3;
      }

      this.clearInput();
      this.redrawNeeded = true;
   }

   public final void requestRedraw() {
      this.redrawNeeded = true;
   }

   /**
    * Drops every kind of waiting input: the command and both button masks.
    */
   private void clearInput() {
      this.lastMenuCommand = -1;
      this.pressedButtons = 0;
      this.releasedButtons = 0;
   }

   /**
    * Rebuilds the soft keys for the current state; when not paused, play shows command 9 and,
    * while the charge menu has not run out, command 42.
    */
   private void updateSoftKeys() {
      GameScreen.resetLabels();
      switch(this.state) {
      case 0:
      case 2:
         if (this.paused) {
            GameScreen.setSoftKey(1, 0);
         } else {
            GameScreen.setSoftKey(5, 3);
         }
         break;
      case 1:
         if (this.paused) {
            GameScreen.setSoftKey(1, 0);
         } else {
            GameScreen.setSoftKey(9, 0);
            if (!Treasury.isExhausted(this.uiState)) {
               GameScreen.setSoftKey(42, 0);
            }
         }
         break;
      case 3:
      case 4:
         break;
      case 5:
         GameScreen.setSoftKey(1, 0);
         break;
      case 6:
         break;
      case 7:
         GameScreen.setSoftKey(15, 0);
         break;
      case 11:
         GameScreen.setSoftKey(2, 0);
         GameScreen.setSoftKey(7, 0);
         break;
      case 12:
         GameScreen.setSoftKey(44, 0);
         GameScreen.setSoftKey(43, 0);
         break;
      case 13:
      default:
         if (this.paused) {
            GameScreen.setSoftKey(1, 0);
         }
         break;
      case 14:
         GameScreen.setSoftKey(2, 0);
         GameScreen.setSoftKey(7, 0);
      }

   }

   /**
    * Stages of level setup, called with mode 0 to 6 in order. Mode 0 stores the level index,
    * requests the intro and creates the loader; modes 1 and 2 build the tile set and level data;
    * mode 3 binds every tile; mode 4 creates the map; mode 5 fills the map layers; mode 6 starts
    * play.
    */
   public final void enterPhase(int phase, int mode) {
      int idx;
      if (mode == 0) {
         this.state = -1;
         this.levelIndex = phase;
         this.paused = false;
         this.setPendingState(5);
         this.loader = new Loader();
      } else if (mode == 1) {
         this.layerSet = new TileLayer(196627, this.loader);
      } else if (mode == 2) {
         levelData = new LevelData(levelIds[phase], this.loader, this.layerSet);
      } else if (mode == 3) {
         // Visits every row and column from the last back to the first and binds each non-null
         // tile to the loader.
         for(idx = this.layerSet.rows.length - 1; idx >= 0; --idx) {
            for(int col = this.layerSet.rows[idx].tiles.length - 1; col >= 0; --col) {
               Tile tile;
               if ((tile = this.layerSet.rows[idx].tiles[col]) != null) {
                  tile.bind(this.loader);
               }
            }
         }
      } else if (mode == 4) {
         idx = levelData.layerCount;
         Object[] layout = new Object[6];
         Animation.initLayout(layout, idx);
         this.mapLayers = layout;
         int width = GameScreen.getScreenWidth();
         int height = GameScreen.getScreenHeight();
         Animation.setPosition(this.mapLayers, width, height);
         Animation.setLayers(this.mapLayers, this.layerSet);
      } else if (mode == 5) {
         // The map size comes from a layer of type 1; if several exist, the last one wins.
         this.scrollY = 0;
         this.scrollX = 0;
         this.setTarget(-1, -1);
         Object[][] layers = levelData.layerData;
         this.mapCols = this.mapRows = 0;

         for(idx = 0; idx < layers.length; ++idx) {
            Object[] layer;
            if ((layer = layers[idx]) != null && ((int[])layer[1])[0] == 1) {
               Object[] header = (Object[])layer[0];
               this.mapCols = ((int[])header[1])[0];
               this.mapRows = ((int[])header[1])[1];
            }
         }

         this.baseCols = this.mapCols;
         // A map narrower than the screen is widened to one column more than fits: 12 columns are
         // 180 pixels on a 240 pixel screen, so mapCols becomes 17, padding 2 columns on the left
         // and 3 on the right.
         if (this.mapCols * 15 < GameScreen.getScreenWidth()) {
            this.mapCols = GameScreen.getScreenWidth() / 15 + 1;
         }

         Animation.setMapSize(this.mapLayers, this.mapCols, this.mapRows);
         this.layerGroup = Treasury.newLayerSet();
         Treasury.attachLayers(this.layerGroup, this.mapLayers);
         this.warningShown = false;

         for(idx = 0; idx < layers.length; ++idx) {
            Object[] layer;
            if ((layer = layers[idx]) != null) {
               switch(((int[])layer[1])[0]) {
               case 0: {
                  Tile[] tiles;
                  // narrow maps are widened by repeating each row's first tile at both sides
                  if ((tiles = (Tile[])((Object[])layer[0])[0]).length < this.mapCols * this.mapRows) {
                     Tile[] widened = new Tile[this.mapCols * this.mapRows];

                     for(int row = 0; row < this.mapRows; ++row) {
                        int k;
                        for(k = 0; k < this.baseCols; ++k) {
                           widened[(this.mapCols - this.baseCols) / 2 + k + row * this.mapCols] = tiles[k + row * this.baseCols];
                        }

                        for(k = 0; k < (this.mapCols - this.baseCols) / 2; ++k) {
                           widened[k + row * this.mapCols] = tiles[row * this.baseCols];
                        }

                        for(k = this.baseCols + (this.mapCols - this.baseCols) / 2; k < this.mapCols; ++k) {
                           widened[k + row * this.mapCols] = tiles[row * this.baseCols];
                        }
                     }

                     Animation.setTiles(this.mapLayers, widened);
                     break;
                  }

                  Animation.setTiles(this.mapLayers, tiles);
                  break;
               }
               case 1: {
                  Tile[] tiles;
                  // Overlay layers are widened the same way as the base layer so both line up cell
                  // for cell.
                  if ((tiles = (Tile[])((Object[])layer[0])[0]).length < this.mapCols * this.mapRows) {
                     Tile[] widened = new Tile[this.mapCols * this.mapRows];

                     for(int row = 0; row < this.mapRows; ++row) {
                        int k;
                        for(k = 0; k < this.baseCols; ++k) {
                           widened[(this.mapCols - this.baseCols) / 2 + k + row * this.mapCols] = tiles[k + row * this.baseCols];
                        }

                        for(k = 0; k < (this.mapCols - this.baseCols) / 2; ++k) {
                           widened[k + row * this.mapCols] = tiles[row * this.baseCols];
                        }

                        for(k = this.baseCols + (this.mapCols - this.baseCols) / 2; k < this.mapCols; ++k) {
                           widened[k + row * this.mapCols] = tiles[row * this.baseCols];
                        }
                     }

                     Animation.setOverlays(this.mapLayers, widened);
                     break;
                  }

                  Animation.setOverlays(this.mapLayers, tiles);
                  break;
               }
               // Layers of type 3 are only logged.
               case 3:
                  System.out.println("going to collapse layer" + idx);
                  break;
               default:
                  break;
               }
            }
         }
      } else if (mode == 6) {
         // Starts play: applies tile rules, fills the budget and costs, creates the actor at the
         // spawn point, and puts the camera on it before the loader and tile set are dropped.
         this.markTileRules();
         this.wave = levelData.waveCount;
         this.waveTicks = 35;
         // All four warning steps are armed again for the new level.
         this.remainingThresholds = percentSteps.length;
         if (this.levelStats == null) {
            this.levelStats = new int[19];
         }

         this.levelStats[0] = levelData.stat0;
         this.levelStats[1] = levelData.stat1;
         this.levelStats[2] = levelData.stat2;
         this.levelStats[3] = levelData.stat3;
         this.levelStats[4] = levelData.stat4;
         this.levelStats[5] = levelData.stat5;
         this.levelStats[6] = levelData.stat6;
         this.levelStats[7] = levelData.stat7;
         this.levelStats[8] = levelData.stat8;
         this.levelStats[9] = levelData.stat9;
         this.levelStats[10] = levelData.stat10;
         this.levelStats[11] = levelData.stat11;
         this.levelStats[12] = levelData.stat12;
         this.levelStats[13] = levelData.stat13;
         this.levelStats[14] = levelData.stat14;
         this.levelStats[15] = levelData.stat15;
         this.levelStats[16] = levelData.stat16;
         this.levelStats[17] = levelData.stat17;
         this.levelStats[18] = levelData.stat18;
         Treasury.clearItems(this.uiState);
         Treasury.setSlot(this.uiState, 0, levelData.startValue);
         Object[] actor = new Object[4];
         Animation.initActor(actor, this.mapLayers);
         this.boardState = actor;
         byte[] spawn = levelData.spawnOffset;
         Animation.digTile(this.boardState, spawn[0] + (this.mapCols - this.baseCols) / 2, spawn[1]);
         Animation.resetMap(this.mapLayers);
         // The start view puts the actor at the screen centre, clamped to the map: never below 0,
         // never past map size minus screen size.
         if (Animation.getX(this.boardState) > GameScreen.getScreenWidth() >> 1) {
            this.scrollX = Math.min(Animation.getPixelWidth(this.mapLayers) - GameScreen.getScreenWidth(), Animation.getX(this.boardState) - (GameScreen.getScreenWidth() >> 1));
         } else if (Animation.getX(this.boardState) < GameScreen.getScreenWidth() >> 1) {
            this.scrollX = Math.max(0, Animation.getX(this.boardState) - (GameScreen.getScreenWidth() >> 1));
         }

         if (Animation.getY(this.boardState) > GameScreen.getScreenHeight() >> 1) {
            this.scrollY = Math.min(Animation.getPixelHeight(this.mapLayers) - GameScreen.getScreenHeight(), Animation.getY(this.boardState) - (GameScreen.getScreenHeight() >> 1));
         } else if (Animation.getY(this.boardState) < GameScreen.getScreenHeight() >> 1) {
            this.scrollY = Math.max(0, Animation.getY(this.boardState) - (GameScreen.getScreenHeight() >> 1));
         }

         clearMessages();
         this.resetLevel();
         this.loader = null;
         this.layerSet = null;
      }

   }

   /**
    * Pays 2000 gold and queues the matching banner: kind 1 for the time warning, kind 4 for the
    * high-area bonus.
    */
   private static void awardBonus(int kind) {
      gold += 2000;
      if (kind == 1) {
         queueMessage(GameScreen.optionLabels[3]);
      } else if (kind == 4) {
         queueMessage(GameScreen.optionLabels[5]);
      }

   }

   /**
    * Visits every map tile from the last to the first: ids 31 to 37 get tileCodes 0 to 6 as layer
    * values, id 38 gets tileCodes[4], id 7 is replaced with -99 and its layer value cleared, and
    * ids 24, 48, 49, 51, 53, 54 and 58 are replaced with id 30.
    */
   private void markTileRules() {
      for(int i = Animation.getTileCount(this.mapLayers) - 1; i >= 0; --i) {
         int tileId;
         if ((tileId = Animation.getTileIdAt(this.mapLayers, i)) >= 31 && tileId <= 37) {
            Treasury.setLayerValue(this.layerGroup, i, -2, tileCodes[tileId - 31]);
         } else if (tileId == 38) {
            Treasury.setLayerValue(this.layerGroup, i, -2, tileCodes[4]);
         } else if (tileId == 51) {
            Animation.placeTileEx(this.mapLayers, i, 30, -98, false);
         } else if (tileId != 24) {
            if (tileId == 7) {
               Animation.placeTile(this.mapLayers, i, -99, -98);
               Treasury.setLayerValue(this.layerGroup, i, 0, 0);
            } else if (tileId == 48) {
               Animation.placeTileEx(this.mapLayers, i, 30, -98, false);
            } else if (tileId == 53 || tileId == 58) {
               Animation.placeTileEx(this.mapLayers, i, 30, -98, false);
            } else if (tileId == 49) {
               Animation.placeTileEx(this.mapLayers, i, 30, -98, false);
            } else if (tileId == 54) {
               Animation.placeTileEx(this.mapLayers, i, 30, -98, false);
            }
         } else {
            Animation.placeTileEx(this.mapLayers, i, 30, -98, false);
         }
      }

   }

   /**
    * Sets gold and the displayed gold equal, so the level starts with no count-up. All reward rows
    * are emptied, then row 0 tracks gold, row 1 the limit (target timeLimit - 4) and row 4 the
    * bonus, depending on the level's settings.
    */
   private void resetLevel() {
      displayedGold = gold = levelData.startingGold;

      int j;
      for(j = 0; j < this.rewardSlots.length; ++j) {
         this.rewardSlots[j][0] = -1;
      }

      this.rewardSlots[0][0] = 0;
      this.thresholds[0] = levelData.threshold1;
      this.thresholds[1] = levelData.threshold2;
      this.thresholds[2] = levelData.threshold3;
      if (levelData.timeLimit > 0) {
         this.rewardSlots[1][0] = 1;
         this.rewardSlots[1][3] = levelData.timeLimit - 4;
      }

      if (levelData.bonusEnabled) {
         this.hintShown = false;
         this.rewardSlots[4][0] = 4;
         this.rewardSlots[4][3] = 1;
      } else {
         this.hintShown = true;
      }

      this.buttonLabels = null;
      this.countdown = 0;
      this.moveCount = 0;

      for(j = 0; j < 3; ++j) {
         this.thresholdReached[j] = 0;
      }

      this.firstFrame = true;
      this.bonusPoints = 0;
   }

   /**
    * Closes the charge menu at once, clears banners and builds the pause panel; the panel is
    * rebuilt on every call.
    */
   public final void pause() {
      if (Treasury.isActive(this.uiState)) {
         ((int[])this.uiState[3])[0] = -1;
      }

      this.paused = true;
      this.refreshTexts();
      this.redrawNeeded = true;
      clearMessages();
      this.menu = null;
      this.buildDialog();
   }

   /**
    * Places the text in the first free one of the three slots; if all are full it is dropped.
    */
   private static void queueMessage(String msg) {
      for(byte i = 0; i < messages.length; ++i) {
         if (messages[i] == null) {
            messages[i] = msg;
            break;
         }
      }

   }

   /**
    * Empties the queue and drops the banner being shown.
    */
   private void clearMessages() {
      byte i;
      for(i = 0; i < messages.length; ++i) {
         messages[i] = null;
      }

      this.banner = null;
   }

   /**
    * Removes the head and moves the later texts forward; dropping the banner lets update build one
    * for the new head.
    */
   private void shiftMessages() {
      if (messages[0] != null) {
         messages[0] = null;
         this.banner = null;

         for(byte i = 1; i < messages.length && messages[i] != null; ++i) {
            messages[i - 1] = messages[i];
            messages[i] = null;
         }

      }
   }

   public static void setImageBanks(Object[] images, Object[] fonts, Object[] texts) {
      imageBank = images;
      fontBank = fonts;
      textBank = texts;
   }

   /**
    * Looks for the first tile with id 12, counting row by row, and moves the actor there; index i
    * is column i % width and row i / width. If none is found the actor is left where it is.
    */
   private void focusOnExit() {
      int count = Animation.getTileCount(this.mapLayers);

      for(int i = 0; i < count; ++i) {
         if (Animation.getTileIdAt(this.mapLayers, i) == 12) {
            Animation.setActive(this.boardState);
            Animation.digTile(this.boardState, i % Animation.getMapWidth(this.mapLayers), i / Animation.getMapWidth(this.mapLayers));
            return;
         }
      }

   }

   public final int getLevelIndex() {
      return this.levelIndex;
   }

   /**
    * Opens a one-line popup with a credit label, sized 8/10 of the screen width and height less
    * one line. It then requests the given state, 12 or 14, whose fire handling closes it.
    */
   private void showTip(int tipIndex, int mode) {
      if (Treasury.isActive(this.uiState)) {
         Treasury.resetCursor(this.uiState);
      }

      this.popup = new Treasury();
      this.popup.open(1, 1, 3);
      this.popup.bindImages(imageBank, fontBank, textBank);
      this.popup.setPadding(8);
      this.popup.addLine(0, 1, GameScreen.creditLabels[tipIndex], -1);
      int y = this.popup.placeRow((GameScreen.getScreenWidth() << 3) / 10, (GameScreen.getScreenHeight() - GameScreen.getLineHeight() << 3) / 10);
      this.popup.setSize((GameScreen.getScreenWidth() << 3) / 10, y);
      this.popup.layout();
      this.setPendingState(mode);
      this.clearInput();
   }

   /**
    * Drops both panels; pause and the result screen build new ones.
    */
   public final void releaseDialogs() {
      this.dialog = null;
      this.menu = null;
   }

   /**
    * Seeds from the clock on every call; the 256-entry table is filled only once, by an integer
    * recurrence, and then kept.
    */
   public static void initRandom() {
      randomSeed = (System.currentTimeMillis() ^ 25214903917L) & 281474976710655L;
      if (randomTable == null) {
         randomTable = new short[256];
         int e = 1024;
         int r = 0;

         for(int i = 0; i < 256; ++i) {
            randomTable[i] = (short)r;
            e -= r * 25 >> 10;
            r += e * 25 >> 10;
         }

      }
   }

   /**
    * Advances a 48-bit linear congruential seed and returns bits 16 to 39, a non-negative value
    * below 2^24.
    */
   private static int nextRandom() {
      return (int)((randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L) >>> 16) & 16777215;
   }

   /**
    * Splits the number into groups of three digits from the right, zero-padding inner groups and
    * joining them with GameScreen.title. For 1234567 the groups are 567, 234 and 1, giving 1, 234
    * and 567 with a separator before each inner group. Zero gives "0".
    */
   private static String formatNumber(int value, boolean localized) {
      StringBuffer buffer = new StringBuffer();

      do {
         int part = value % 1000;
         if ((value /= 1000) > 0) {
            if (part < 10) {
               buffer.insert(0, GameScreen.title + "00" + String.valueOf(part));
            } else if (part < 100) {
               buffer.insert(0, GameScreen.title + "0" + String.valueOf(part));
            } else {
               buffer.insert(0, GameScreen.title + String.valueOf(part));
            }
         } else {
            buffer.insert(0, String.valueOf(part));
         }
      } while(value != 0);

      // With localized set, the digits go into the GameScreen.footerText template.
      return localized ? GameScreen.formatText(GameScreen.footerText, new String[]{buffer.toString()}) : buffer.toString();
   }
}
