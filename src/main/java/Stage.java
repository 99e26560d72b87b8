import javax.microedition.lcdui.Graphics;

/**
 * Runs a level-select map screen as a per-frame state machine. The caller passes elapsed time to
 * update. Each call first applies any queued pendingState, then runs one-time entry actions when
 * nextState differs from the shared lastState, then routes input from pendingKey and keyMask, then
 * advances the active state. As the code shows, state 0 is idle browsing, 1 runs the overlay, 2
 * scrolls the field, 3 settles the current level's result, 4 reveals unlocked levels by sliding, 5
 * moves to another level, and 6 and 7 pan while dialog plays. Sliding goes through slideTo, whose
 * private progress counter is shared, so only one slide can run at a time.
 */
public final class Stage {
	/**
	 * -1 means no key is waiting; clearKey restores this along with a zero keyMask.
	 */
	int pendingKey = -1;
	/**
	 * Bit flags tested in update: 16 confirms, 4 and 8 move to leftIndex and rightIndex, and 2 and
	 * 1 step forward and back.
	 */
	int keyMask;
	int lastKeys;
	/**
	 * Countdown set to 100 by startLevel; the next move through state 5 waits for it to reach 0
	 * before sliding.
	 */
	int delayTimer;

	Tutorial overlay;
	ProgressBar popup;
	AudioPlayer dialog;

	String title;
	Animation field;
	int scrollX;
	int scrollY;
	
	int moveDir;
	private int slideProgress;
	private boolean rising;
	/**
	 * Level indexes linked to the current level by findNeighbors, or -1 when there is no link on
	 * that side.
	 */
	byte leftIndex;
	byte rightIndex;
	
	/**
	 * Static, so shared by all instances; -1 forces update to return 0 until a state is entered.
	 */
	static int lastState;

	int nextState;
	/**
	 * Milliseconds used by the timed states: a countdown from 6000 in state 2, a 0 to 40000
	 * ping-pong in state 6 and a count up to 500 in state 7.
	 */
	int stateTicks;

	/**
	 * Per-level countdowns of 1500 started when a state-2 or state-4 level is confirmed; state 0
	 * animates those slots while the countdown runs.
	 */
	int[] cooldowns;
	Animation[] starViews;
	String[] labels;
	String[] hints;
	Animation[] slotViews;
	Animation[] effects;
	Animation[] marks;
	Animation[] starSteps;
	Animation hudA;
	Animation hudB;
	Animation hudC;
	Animation hudD;

	int subState;
	final int screenWidth = 352;
	/**
	 * Two ints per level: cellPos[i << 1] is the x and cellPos[(i << 1) + 1] is the y.
	 */
	int[] cellPos;
	int fromIndex;
	int toIndex;
	int pendingState = -1;
	boolean stateChanged;

	/**
	 * Builds the map around Progress: a new game, whose first levels still wait to be revealed,
	 * starts with the intro (state 1), any other with idle browsing (state 0). Coming back from a
	 * level, the caller queues state 3 instead.
	 */
	public Stage() {
		cellPos = new int[] { 90, 40, 180, -40, 270, 40, 360, -40, 450, 40, 540, -40, 630, 40,
				720, -40, 810, 40, 900, -40, 990, 40, 1080, -40, 1170, 40, 1260, -40, 1350, 40,
				1440, -40, 1530, 40, 1620, -40, 1710, 40, 1800, -40, 1890, 40, 1980, -40, 2070, 40,
				2160, -40, 2250, 40, 450, -200, 900, -200, 1260, -200, 1800, -200, 1980, -200,
				2340, 0 };
		// The blank map placeholder reaches half a screen past the last level node.
		Object[] map = Animation.newFrameData(131201);
		((int[]) map[4])[2] = cellPos[60] + 180;
		field = new Animation(map, true);
		cooldowns = new int[31];
		slotViews = new Animation[31];
		starViews = new Animation[31];
		starSteps = new Animation[3];
		Object[] node = Animation.newFrameData(131203);
		Object[] star = Animation.newFrameData(131202);
		for (int i = 0; i < 31; i++) {
			slotViews[i] = new Animation(node, false);
			starViews[i] = new Animation(star, false);
		}
		for (int i = 0; i < starSteps.length; i++) {
			starSteps[i] = new Animation(star, false);
		}
		effects = new Animation[1];
		effects[0] = AnimationCache.getAnimation(131235);
		dialog = new AudioPlayer();
		dialog.loadImages();
		findNeighbors();
		slideTo(200, Progress.currentLevel, Progress.currentLevel);
		if (Progress.levelStates[0] == 3) {
			overlay = new Tutorial(dialog);
			overlay.load(0);
			overlay.load(1);
			overlay.load(2);
			pendingState = 1;
		} else {
			pendingState = 0;
		}
		stateChanged = true;
	}

	public final int update(int delta) {
		Progress.touchActive = false;
		// Setting lastState to -1 makes the entry block run even when pendingState equals the
		// current state; if pendingState was -1, nothing is entered and the early return below
		// yields 0.
		if (stateChanged) {
			lastState = -1;
			this.nextState = this.pendingState;
			this.pendingState = -1;
			this.stateChanged = false;
		}
		if (this.nextState != Stage.lastState) {
			if (this.nextState == 0) {
				Progress.queueTiers(0,
						Progress.getTotalScore());
				Progress.saveNeeded = true;
			} else if (nextState == 1) {
				stateTicks = 6000;
				scrollX = field.getWidth() - 360;
			} else if (nextState == 2) {
				Progress.redrawPending = true;
				if (overlay != null) {
					overlay.release();
					overlay = null;
				}
			} else if (this.nextState == 4) {
				this.subState = 1;
			} else if (nextState == 6) {
				Progress.endingPlayed = true;
				Progress.saveNeeded = true;
				stateTicks = 40000;
				rising = true;
			}
			// Recorded before refreshSoftKeys because that method picks keys from lastState.
			Stage.lastState = nextState;

			refreshSoftKeys();
		}
		if (Stage.lastState == -1) {
			return 0;
		}
		int result;
		if (Stage.lastState == 1) {
			// The overlay's result is handed back until it reports 2; then state 2 is queued and
			// the rest of this frame still runs as state 1.
			if ((result = overlay.update(delta)) != 2) {
				return result;
			}
			nextState = 2;
		}
		// A visible dialog takes the key, and clearing it stops the map from also acting on it.
		if (dialog.hasDialog()) {
			dialog.onKeyEvent(pendingKey, keyMask);
			clearKey();
		}
		if (popup != null) {
			clearKey();
			this.refreshSoftKeys();
		}
		if (field != null) {
			field.advance(delta);
		}
		if (pendingKey != -1) {
			// These are the key codes refreshSoftKeys offers per level state. In state 0, a level
			// in state 2 or 4 gets a cooldown and a popup whose message depends on the level (30,
			// 25 or higher, or below 25); any other level returns 2 to the caller.
			if (pendingKey == 32 || pendingKey == 39 || pendingKey == 46) {
				if (Stage.lastState == 0) {
					if (Progress.levelStates[Progress.currentLevel] == 2
							|| Progress.levelStates[Progress.currentLevel] == 4) {
						cooldowns[Progress.currentLevel] = 1500;
						clearKey();
						if (Progress.currentLevel == 30) {
							startPopup(-1, 363);
						} else if (Progress.currentLevel >= 25) {
							startPopup(-1, 362);
						} else {
							startPopup(-1, 360);
						}
					} else {
						clearKey();
						Display2.clearSoftKeys();
						return 2;
					}
				} else {
					clearKey();
				}
			} else if (pendingKey == 13) {
				clearKey();
				Display2.clearSoftKeys();
				return 6;
			}
		} else if ((keyMask & 16) != 0) {
			clearKey();
			if (Stage.lastState == 0) {
				if (Progress.levelStates[Progress.currentLevel] != 2
						&& Progress.levelStates[Progress.currentLevel] != 4) {
					Display2.clearSoftKeys();
					return 2;
				}
				cooldowns[Progress.currentLevel] = 1500;
				if (Progress.currentLevel == 30) {
					startPopup(-1, 363);
				} else if (Progress.currentLevel >= 25) {
					startPopup(-1, 362);
				} else {
					startPopup(-1, 360);
				}
			}
		} else if ((keyMask & 4) != 0) {
			if (Stage.lastState == 0 && leftIndex != -1
					&& Progress.currentLevel != leftIndex) {
				moveDir = 4;
				nextState = 5;
			}
		} else if ((keyMask & 8) != 0) {
			if (Stage.lastState == 0 && rightIndex != -1
					&& Progress.currentLevel != rightIndex) {
				moveDir = 8;
				nextState = 5;
			}
		} else if ((keyMask & 2) != 0) {
			if (Stage.lastState == 0) {
				if (Progress.currentLevel + 1 < 25) {
					moveDir = 2;
					nextState = 5;
				} else if (Progress.currentLevel < 25) {
					moveDir = 2;
					nextState = 5;
				}
			}
		} else if ((keyMask & 1) != 0) {
			if (Stage.lastState == 0) {
				if (Progress.currentLevel < 25) {
					if (Progress.currentLevel - 1 >= 0) {
						moveDir = 1;
						nextState = 5;
					}
				} else if (Progress.currentLevel == 30) {
					moveDir = 1;
					nextState = 5;
				}
			}
		}
		if (Stage.lastState == 2) {
			stateTicks -= delta;
			if (stateTicks < 0) {
				stateTicks = 0;
			}
			// Scroll tracks the remaining ticks. For example, with a field 1080 wide the range is
			// 720, and 3000 of 6000 ticks left gives scrollX 360.
			scrollX = (field.getWidth() - 360) * stateTicks / 6000;
			if (stateTicks <= 0) {
				nextState = 3;
			}
		} else if (Stage.lastState == 3) {
			switch (Progress.levelStates[Progress.currentLevel]) {
			case 0:
			// Looks for the first level at or after the current one that waits to be revealed
			// (state 3); if one exists, state 4 plays it, otherwise the map returns to idle.
			case 4:
				nextState = 0;
				for (byte j = Progress.currentLevel; j < 31; j++) {
					if (Progress.levelStates[j] == 3) {
						fromIndex = Progress.currentLevel;
						toIndex = j;
						nextState = 4;
						break;
					}
				}
				break;
			case 2:
				nextState = 0;
				break;
			case 1:
				// From level 2, levels 3 and 4 that are still in state 2 become 3 and get a fresh
				// sprite.
				if (Progress.currentLevel == 2) {
					int i = Progress.currentLevel + 1;
					while (i <= Progress.currentLevel + 2) {
						if (Progress.levelStates[i] == 2) {
							Progress.levelStates[i] = 3;
							slotViews[i] = new Animation(Animation.newFrameData(131203),
									false);
						}
						i++;
					}
				} else if (Progress.currentLevel > 2) {
					// Scans levels 3 to 24 and stops at the first 0 or 3, which unlocks nothing.
					// The first 2 found unlocks itself and the next level below 25; for example,
					// if 7 is the first 2, levels 7 and 8 become 3. Later frames then stop at 7
					// and change nothing more.
					int k = -1;
					for (int l = 3; l < 25; l++) {
						if (Progress.levelStates[l] == 0
								|| Progress.levelStates[l] == 3) {
							k = -1;
							break;
						}
						if (Progress.levelStates[l] == 2) {
							k = l;
							break;
						}
					}
					if (k > -1) {
						int slot = k;
						while (slot < k + 2) {
							if (slot < 25) {
								Progress.levelStates[slot] = 3;
								slotViews[slot] = new Animation(Animation.newFrameData(131203),
										false);
							}
							slot++;
						}
					}
				}
				// Nothing else happens until the current slot's animation has finished.
				slotViews[Progress.currentLevel].advance(delta);
				if (slotViews[Progress.currentLevel].isFinished()) {
					byte target = -1;
					// The star count is already complete, so the first level waiting to be
					// revealed becomes the slide target.
					if (Progress.starsEarned >= Progress.levelStars[Progress.currentLevel]) {
						nextState = 0;
						byte index = 0;
						while (index < 31) {
							if (Progress.levelStates[index] == 3) {
								target = index;
								break;
							}
							index++;
						}
					} else {
						starViews[Progress.currentLevel].advance(delta);
						if (starViews[Progress.currentLevel].isFinished()) {
							// Each finished star animation adds one star, and the count is
							// clamped at the level's star total.
							if (++Progress.starsEarned >= Progress.levelStars[Progress.currentLevel]) {
								Progress.starsEarned = Progress.levelStars[Progress.currentLevel];
								nextState = 0;
								// When levels 2 to 24 and 30 are all in state 1, ENDING_MESSAGES is
								// read in pairs (the first value goes with the message, the second
								// is a text id). Entries 4, 8 and 10 are filled with score
								// figures, and the screen moves to state 6.
								if (!Progress.endingPlayed) {
									boolean flag = true;
									for (byte index = 2; index < 25; index++) {
										if (Progress.levelStates[index] != 1) {
											flag = false;
											break;
										}
									}
									if (flag
											&& Progress.levelStates[30] == 1) {
										for (byte index = 0; index < GameTables.ENDING_MESSAGES.length; index += 2) {
											String s;
											if (index == 4) {
												s = Display2
														.format(Display2
																.getText(GameTables.ENDING_MESSAGES[index + 1]),
																(new String[] { MathUtil
																		.formatNumber(Progress
																				.getTotalScore()) }));
											} else if (index == 8) {
												s = Display2
														.format(Display2
																.getText(GameTables.ENDING_MESSAGES[index + 1]),
																(new String[] { MathUtil
																		.formatNumber(Progress.totalScore) }));
											} else if (index == 10) {
												s = Display2
														.format(Display2
																.getText(GameTables.ENDING_MESSAGES[index + 1]),
																(new String[] { MathUtil
																		.formatNumber(Progress
																				.getTotalScore()
																				- Progress.totalScore) }));
											} else {
												s = Display2
														.getText(GameTables.ENDING_MESSAGES[index + 1]);
											}
											dialog.addMessage(s,
													GameTables.ENDING_MESSAGES[index]);
										}
										nextState = 6;
									}
								}
								// Leaves the switch so that no slide target is chosen.
								if (nextState == 6) {
									break;
								}
								// pick the next level to reveal, or a free neighbour to move to
								for (byte index = 0; index < 31; index++) {
									if (Progress.levelStates[index] == 3) {
										target = index;
										break;
									}
									// Below 25, the last state-0 level beside the current one
									// wins. For example, at level 5 with 4 and 6 both in state 0,
									// the target is 6, unless a state-3 level appears earlier and
									// stops the loop.
									if (Progress.currentLevel < 25) {
										if (index < 25
												&& Progress.levelStates[index] == 0
												&& (index == Progress.currentLevel - 1
														|| index < 25 && index == Progress.currentLevel + 1)) {
											target = index;
										}
									} else if (target == -1) {
										// From level 25 up, rightIndex is preferred over
										// leftIndex; a completed main-level target is shifted to
										// an adjacent state-0 level.
										if (rightIndex > -1) {
											target = rightIndex;
										} else if (leftIndex > -1) {
											target = leftIndex;
										}
										if (target > -1 && target < 25
												&& Progress.levelStates[target] == 1) {
											if (target - 1 >= 0
													&& Progress.levelStates[target - 1] == 0) {
												target--;
											} else if (target + 1 < 25
													&& Progress.levelStates[target + 1] == 0) {
												target++;
											}
										}
									}
								}
							} else {
								// Not enough stars yet: the slot switches to starSteps[1] after
								// the first star and to starSteps[2] after that, restarting from
								// frame 0.
								if (Progress.starsEarned == 1) {
									starViews[Progress.currentLevel] = starSteps[1];
								} else {
									starViews[Progress.currentLevel] = starSteps[2];
								}
								starViews[Progress.currentLevel].setFrame(0);
							}
						}
					}
					// The map slides to the target and makes it current, and findNeighbors
					// recomputes the links for the new position.
					if (target > -1) {
						fromIndex = Progress.currentLevel;
						toIndex = target;
						Progress.currentLevel = target;
						findNeighbors();
						nextState = 4;
					}
				}
				break;
			case 3:
				// Sliding from a level to itself just recentres the view before its reveal plays.
				fromIndex = Progress.currentLevel;
				toIndex = Progress.currentLevel;
				nextState = 4;
				break;
			}
		} else if (Stage.lastState == 4) {
			if (subState == 1) {
				// subState 1 slides to toIndex, 2 plays the reveal there, and 4 slides back to the
				// current level.
				if (slideTo(delta, fromIndex, toIndex)) {
					subState = 2;
				}
			} else if (subState == 2) {
				if (Progress.levelStates[toIndex] == 3) {
					slotViews[toIndex].advance(delta);
					if (slotViews[toIndex].isFinished()) {
						// Once the reveal animation finishes, the level's messages from
						// UPGRADE_MATRIX are queued in (value, text id) pairs. The level becomes 0
						// unless it is already 1. The sequence then chains to the next state-3
						// level after it, or else slides back to the current level.
						if (toIndex < GameTables.UPGRADE_MATRIX.length) {
							for (byte index = 0; index < GameTables.UPGRADE_MATRIX[toIndex].length; index += 2) {
								dialog.addMessage(
										Display2
												.getText(GameTables.UPGRADE_MATRIX[toIndex][index + 1]),
										GameTables.UPGRADE_MATRIX[toIndex][index]);
							}
						}
						if (Progress.levelStates[toIndex] != 1) {
							Progress.levelStates[toIndex] = 0;
						}
						int j = toIndex;
						toIndex = Progress.currentLevel;
						fromIndex = j;
						subState = 4;
						for (int next = j + 1; next < 31; next++) {
							if (Progress.levelStates[next] == 3) {
								toIndex = next;
								subState = 1;
								break;
							}
						}
					}
				} else {
					// The target is no longer waiting to be revealed, so the sequence ends and a
					// save is flagged.
					toIndex = -1;
					fromIndex = -1;
					subState = 0;
					nextState = 0;
					Progress.saveNeeded = true;
				}
			} else if (subState == 4) {
				if (slideTo(delta, fromIndex, toIndex)) {
					toIndex = -1;
					fromIndex = -1;
					subState = 0;
					nextState = 0;
					Progress.saveNeeded = true;
				}
			} else {
				nextState = 0;
			}
		} else if (Stage.lastState == 5) {
			// The countdown runs first, so the slide begins only after the previous move's 100 ms
			// delay has passed.
			if (delayTimer <= 0) {
				if (moveDir == 2) {
					if (Progress.currentLevel + 1 >= 25) {
						if (slideTo(delta, Progress.currentLevel, 30)) {
							Progress.currentLevel = 30;
							startLevel();
						}
					} else if (slideTo(delta, Progress.currentLevel,
							Progress.currentLevel + 1)) {
						Progress.currentLevel++;
						startLevel();
					}
				} else if (moveDir == 1) {
					if (Progress.currentLevel == 30) {
						if (slideTo(delta, Progress.currentLevel, 24)) {
							Progress.currentLevel = 24;
							startLevel();
						}
					} else if (slideTo(delta, Progress.currentLevel,
							Progress.currentLevel - 1)) {
						Progress.currentLevel--;
						startLevel();
					}
				} else if (moveDir == 4) {
					if (leftIndex >= 0
							&& slideTo(delta, Progress.currentLevel, leftIndex)) {
						Progress.currentLevel = leftIndex;
						startLevel();
					}
				} else if (moveDir == 8) {
					if (rightIndex >= 0
							&& slideTo(delta, Progress.currentLevel, rightIndex)) {
						Progress.currentLevel = rightIndex;
						startLevel();
					}
				}
			} else {
				delayTimer = Math.max(delayTimer - delta, 0);
			}
		} else if (Stage.lastState == 6) {
			// Scroll swings between the right edge and 0 over 40000 ticks in each direction until
			// the dialog reports 2.
			if (rising) {
				stateTicks -= delta;
				if (stateTicks < 0) {
					stateTicks = 0;
					rising = false;
				}
			} else {
				stateTicks += delta;
				if (stateTicks >= 40000) {
					stateTicks = 40000;
					rising = true;
				}
			}
			scrollX = (field.getWidth() - 360) * stateTicks / 40000;
			if (dialog.update(delta) == 2) {
				nextState = 7;
				stateTicks = 0;
			}
		} else if (Stage.lastState == 7) {
			// After 500 ms in state 7, the caller receives 6.
			stateTicks += delta;
			if (stateTicks >= 500) {
				return 6;
			}
			return 0;
		} else if (Stage.lastState == 0) {
			for (int j = 0; j < cooldowns.length; j++) {
				if (cooldowns[j] > 0) {
					cooldowns[j] -= delta;
					// Only state-2 slots animate during a cooldown, and they reset to frame 0 once
					// it expires.
					if (Progress.levelStates[j] == 2) {
						if (cooldowns[j] <= 0) {
							slotViews[j].setFrame(0);
						} else {
							slotViews[j].advance(delta);
						}
					}
				}
			}
			// Pending records are shown one popup at a time, using the third column of SCORE_TIERS;
			// queued dialog advances only while no popup is open.
			if (this.popup == null && Progress.hasPending()) {
				int k = Progress.nextPending();
				this.startPopup(86, GameTables.SCORE_TIERS[k][2]);
			} else if (!dialog.isEmpty() && popup == null) {
				dialog.update(delta);
				if (dialog.isEmpty()) {
					refreshSoftKeys();
				}
			}
			effects[0].advance(delta);
		}
		if (popup != null) {
			popup.advance(delta);
			// A popup state of 0 means it has closed, so it is dropped and the soft keys are
			// rebuilt.
			if (popup.getState() == 0) {
				popup = null;
				refreshSoftKeys();
			}
		}
		return 0;
	}

	private void startPopup(int msgId1, int msgId2) {
		// height is half the screen height and top is a twelfth of it; for example, a screen 320
		// high gives height 160 and top 26.
		int height = (Display2.getHeight() << 2) / 8;
		final int type = 1;
		final int top = Display2.getHeight() / 12;
		popup = new ProgressBar(288, height, type, top, msgId1, msgId2);
		refreshSoftKeys();
	}

	private void startLevel() {
		delayTimer = 100;
		nextState = 0;
		// Entering a level resets the star count to that level's stored total.
		Progress.starsEarned = Progress.levelStars[Progress.currentLevel];
		findNeighbors();
	}

	/**
	 * LINKED_LEVEL_IDS holds linked pairs of level ids. The first pair containing the current
	 * level's id names the other level. That level becomes leftIndex when its y is smaller than
	 * the current level's y, and rightIndex otherwise. Only that one pair is used.
	 */
	final void findNeighbors() {
		leftIndex = -1;
		rightIndex = -1;
		for (byte pair = 0; pair < GameTables.LINKED_LEVEL_IDS.length; pair += 2) {
			if (GameTables.LEVEL_IDS[Progress.currentLevel] == GameTables.LINKED_LEVEL_IDS[pair]) {
				byte neighbor = -1;
				for (byte slot = 0; slot < GameTables.LEVEL_IDS.length; slot++) {
					if (GameTables.LEVEL_IDS[slot] == GameTables.LINKED_LEVEL_IDS[pair + 1]) {
						neighbor = slot;
						break;
					}
				}
				if (neighbor != -1) {
					if (cellPos[(neighbor << 1) + 1] < cellPos[(Progress.currentLevel << 1) + 1]) {
						leftIndex = neighbor;
					} else {
						rightIndex = neighbor;
					}
				}
				return;
			}
			if (GameTables.LEVEL_IDS[Progress.currentLevel] == GameTables.LINKED_LEVEL_IDS[pair + 1]) {
				byte neighbor = -1;
				for (byte slot = 0; slot < GameTables.LEVEL_IDS.length; slot++) {
					if (GameTables.LEVEL_IDS[slot] == GameTables.LINKED_LEVEL_IDS[pair]) {
						neighbor = slot;
						break;
					}
				}
				if (neighbor != -1) {
					if (cellPos[(neighbor << 1) + 1] < cellPos[(Progress.currentLevel << 1) + 1]) {
						leftIndex = neighbor;
					} else {
						rightIndex = neighbor;
					}
				}
				return;
			}
		}
	}

	/**
	 * Progress runs from 0 to 200 in delta units. The view centres by taking the start x minus
	 * 180, half the 360 viewport, plus an interpolated share of dx. For example, going from x 400
	 * to 600 at progress 100 gives scrollX 320, clamped to [0, width - 360]. It returns true once,
	 * on reaching 200, and resets progress, so callers must keep passing the same endpoints until
	 * then.
	 */
	final boolean slideTo(int delta, int from, int to) {
		slideProgress += delta;
		if (slideProgress >= 200) {
			slideProgress = 200;
		}
		int dx = cellPos[(to << 1)] - cellPos[(from << 1)];
		int offset = slideProgress * dx / 200;
		scrollX = cellPos[from << 1] - 180 + offset;
		if (scrollX < 0) {
			scrollX = 0;
		} else if (scrollX + 360 > field.getWidth()) {
			scrollX = field.getWidth() - 360;
		}
		// The vertical offset applies only when the field is taller than the screen. The offsetY
		// terms cancel, and the result is clamped to plus or minus half the field height.
		if (Display2.getHeight() < field.getHeight()) {
			int dy = cellPos[(to << 1) + 1] + field.getOffsetY()
					- (cellPos[(from << 1) + 1] + field.getOffsetY());
			int offY = slideProgress * dy / 200;
			scrollY = cellPos[(from << 1) + 1] + offY;
			if (scrollY > field.getHeight() >> 1) {
				scrollY = field.getHeight() >> 1;
			} else if (scrollY < -(field.getHeight() >> 1)) {
				scrollY = -(field.getHeight() >> 1);
			}
		} else {
			scrollY = 0;
		}
		if (slideProgress == 200) {
			slideProgress = 0;
			return true;
		}
		return false;
	}

	private void clearKey() {
		pendingKey = -1;
		keyMask = 0;
	}

	/**
	 * The field is drawn with its left edge at -scrollX and its vertical centre at half the screen
	 * height less scrollY; cellPos is relative to that point.
	 */
	public final void paint(Graphics g) {
		int top = (Display2.getHeight() >> 1) - scrollY;
		g.setColor(0);
		g.fillRect(0, 0, 360, Display2.getHeight());
		field.draw(g, field.getOffsetX() - scrollX, top - (field.getHeight() >> 1) + field.getOffsetY());
		for (int i = 0; i < 31; i++) {
			int x = cellPos[i << 1] - scrollX;
			int y = cellPos[(i << 1) + 1] + top;
			slotViews[i].draw(g, x, y);
			if (Progress.levelStars[i] > 0) {
				starViews[i].draw(g, x, y);
			}
		}
		if (Stage.lastState == 0) {
			effects[0].draw(g, cellPos[Progress.currentLevel << 1] - scrollX,
					cellPos[(Progress.currentLevel << 1) + 1] + top);
		}
		if (overlay != null) {
			overlay.draw(g);
		}
		dialog.draw(g);
		if (popup != null) {
			popup.paint(g);
		}
	}

	/**
	 * Type 0 presses and type 1 releases set and clear the bits of keyMask, type 3 stores the
	 * soft-key command in pendingKey for update. The intro and an open popup take every key.
	 */
	public final void keyEvent(int code, int type) {
		if (Stage.lastState == 1 && overlay != null) {
			overlay.onKey(code, type);
			return;
		}
		if (popup != null) {
			popup.handleKey(code, type);
			return;
		}
		if (dialog.hasDialog()) {
			dialog.handleKey(code, type);
		}
		if (type == 3) {
			pendingKey = code;
			return;
		}
		int bit = 0;
		switch (Display2.getGameAction(code)) {
		case 50:
			bit = 4;
			break;
		case 52:
			bit = 1;
			break;
		case 53:
			bit = 16;
			break;
		case 54:
			bit = 2;
			break;
		case 56:
			bit = 8;
			break;
		}
		if (type == 0) {
			keyMask |= bit;
		} else if (type == 1) {
			keyMask &= ~bit;
		}
	}

	public final void pointerEvent(int x, int y, int type) {
		if (Stage.lastState == 1 && overlay != null) {
			overlay.onPointer(x, y, type);
		} else if (popup != null) {
			popup.handlePointer(x, y, type);
		} else if (dialog.hasDialog()) {
			dialog.onPointerEvent(x, y, type);
		}
	}

	private void refreshSoftKeys() {
		// An open dialog without a popup keeps whatever soft keys are already set.
		if (popup == null && dialog.hasDialog()) {
			return;
		}
		Display2.clearSoftKeys();
		if (popup != null) {
			Display2.setSoftKey(1, 0);
			return;
		}
		// In idle, the action key depends on the current level's state, and key 13, which update
		// turns into a return of 6, is always offered.
		if (Stage.lastState == 0) {
			if (Progress.levelStates[Progress.currentLevel] == 1) {
				Display2.setSoftKey(39, 0);
			} else if (Progress.levelStates[Progress.currentLevel] == 0) {
				Display2.setSoftKey(32, 0);
			} else if (Progress.levelStates[Progress.currentLevel] == 2
					|| Progress.levelStates[Progress.currentLevel] == 4) {
				Display2.setSoftKey(46, 0);
			}
			Display2.setSoftKey(13, 0);
		} else if (Stage.lastState == 1 && overlay != null) {
			overlay.updateSoftkeys();
		}
	}

	static {
		// The screen starts in idle state 0 rather than -1.
		lastState = 0;
	}

}
