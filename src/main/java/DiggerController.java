/*
 * Drives one digging character on a tile map. It turns direction input into a walk, a turn or a
 * timed dig, advances the animations each frame, and draws the character with crack, dust and
 * money-burst overlays. onDirectionInput picks the target cell and either sets a move target or
 * calls startDig, and update then counts dig strokes, cracks the tile, pays rewards and
 * interpolates movement. Every transition goes through setState, while setStateNext queues a
 * follow-up state that update applies once the current sprite finishes. Results reach the caller
 * through one-shot flags read by the consume methods.
 */
import javax.microedition.lcdui.Graphics;

public final class DiggerController {
	private Animation[] sprites;
	/**
	 * Animation ids loaded into sprites in the same order; spriteIndex indexes that array, so
	 * every index that setState or tryDigAround assigns (0 to 19) must stay within its 20 entries.
	 */
	private static int[] spriteIds = { 131155, 131156, 131157, 131158, 131159, 131160, 131161, 131162, 131163, 131164, 131165, 131166, 131167, 131168, 131169, 131170, 131171, 131172, 131173, 131174 };
	private TileMap map;
	private int tileX;
	private int tileY;
	private int pixelX;
	private int pixelY;
	private int startX;
	private int startY;
	private int targetX;
	private int targetY;
	private Animation crackSprite;
	private Animation crackSpriteAlt;
	private Animation dustSprite;
	private Animation burstStartSprite;
	private Animation burstSprite;
	private Animation burstEdgeSprite;
	private Animation burstMidSprite;
	private Animation burstEndSprite;
	private Animation burstTailSprite;
	/**
	 * Tile column of the crack overlay being played, or -1 when none is shown; paint and update
	 * test only this field, and update sets it back to -1 when the crack sprite finishes.
	 */
	private int crackTileX;
	private int crackTileY;
	private boolean useAltCrack;
	/**
	 * Current state: 0 idle, 1 moving, 2 digging; 3, 4 and 7 restart their sprite with
	 * setSequence(0, 1, true), and update and paint branch on this value.
	 */
	private int state;
	/**
	 * State queued by setStateNext and applied in update once the current sprite finishes; -1
	 * means none is queued.
	 */
	private int nextState;
	/**
	 * Direction of the last move or dig: 0 up, 1 right, 2 down, 3 left, matching the pixel offsets
	 * in onDirectionInput.
	 */
	private int direction;
	private boolean facingRight;
	private boolean needToDig;
	private int spriteIndex;
	/**
	 * Remaining dig time in ms, counted down in update; once it is at or below zero and the sprite
	 * has finished, the digger goes to state 3 and then to idle.
	 */
	private int waitTime;
	private boolean waitingForDig;
	private int nearbyMoney;
	private boolean burstShown;
	private boolean enabled;
	private int animTime;
	private boolean stateChanged;
	private boolean checkDig;
	private boolean animating;
	/**
	 * Cracks still needed on the dug tile; a processed stroke may spend one and call activateTile,
	 * and the reward is paid only when the last one is spent.
	 */
	private int crackCount;
	private boolean goldFound;
	private boolean reportGold;
	private int bonusScore;
	/**
	 * Pixels by which paint lifts the sprite; update keeps the value between 0 and 10.
	 */
	private int shakeOffset;
	private int pendingResult;
	/**
	 * Holds the value from setCrackValue negated, so it reads as pending until the dig finishes
	 * and turns it positive. Integer.MIN_VALUE means nothing is set, and it stays negative when
	 * negated because of overflow.
	 */
	private int crackValue;

	private int digCount;
	private boolean digOutFlag;

	private void loadSprites() {
		this.sprites = new Animation[spriteIds.length];
		this.dustSprite = AnimationCache.getAnimation(131175);
		for( int i = spriteIds.length - 1; i >= 0; i-- ) {
			this.sprites[i] = AnimationCache.getAnimation(spriteIds[i]);
		}
		this.crackSpriteAlt = AnimationCache.getAnimation(131176);
		this.crackSprite = AnimationCache.getAnimation(131177);
		this.burstStartSprite = AnimationCache.getAnimation(131178);
		this.burstSprite = AnimationCache.getAnimation(131179);
		this.burstEdgeSprite = AnimationCache.getAnimation(131181);
		this.burstMidSprite = AnimationCache.getAnimation(131180);
		this.burstEndSprite = AnimationCache.getAnimation(131182);
		this.burstTailSprite = AnimationCache.getAnimation(131183);
	}

	/**
	 * Positions are still zero here, so the setState(0) call sums nearby money at tile (0, 0).
	 * Because state is already 0 and no burst has been shown, setState then zeroes nearbyMoney.
	 */
	public DiggerController(TileMap map, boolean reportGold) {
		this.map = map;
		this.reportGold = reportGold;
		loadSprites();

		// -- Animation state setup --
		this.facingRight = true;
		// -1 keeps the countdown in update switched off until startDig sets a dig time.
		this.waitTime = -1;
		this.spriteIndex = 0;
		setState( 0 );  // IDLE state
		this.animTime = 0;
		this.enabled = true;
		this.stateChanged = false;

		// -- Gameplay variables --
		this.digCount = 0;
		this.bonusScore = 0;
		this.nextState = -1;
		this.shakeOffset = 0;
		this.pendingResult = -1;
		this.crackValue = Integer.MIN_VALUE;

		this.crackTileX = -1;
		this.goldFound = false;
		this.digOutFlag = false;
	}

	public final void paint( Graphics g, int x, int y ) {
		// Draws in screen coordinates by subtracting the camera offset (x, y) from world pixels.
		if( !this.enabled ) {
			return;
		}
		// Dust is drawn at the left edge of the column to the right of the digger: pixelX 100 is
		// column 1, so it is drawn at 112 - x.
		if( (this.state == 0) || (this.state == 3) ) {
			int tileType = this.getTileType();
			if( (tileType == 12) || (tileType == 13) || (tileType == 14) || (tileType == 26) || (tileType == 27) || (tileType == 28) ) {
				this.dustSprite.draw( g, ((this.pixelX / 56) + 1) * 56 - x, (this.pixelY / 56) * 56 - y );
			}
		}

		this.sprites[this.spriteIndex].draw( g, this.pixelX - x, this.pixelY - y - this.shakeOffset );
		if( this.crackTileX != -1 ) {
			if( this.useAltCrack ) {
				this.crackSpriteAlt.draw( g, (this.crackTileX * 56) - x, (this.crackTileY * 56) - y );
			}
			else {
				this.crackSprite.draw( g, (this.crackTileX * 56) - x, (this.crackTileY * 56) - y );
			}
		}
		// The burst needs animating and a positive nearbyMoney. Its width is nearbyMoney / 5,
		// capped at 40: 100 gives 20, and with an 8-pixel edge sprite the edges go at startX and
		// startX + 8 and the end piece at startX + 16. In idle it shows after 150 ms; in other
		// states it plays until burstSprite finishes.
		if( (this.animating) && (this.nearbyMoney > 0) ) {
			if( this.state == 0 ) {
				if( this.animTime >= 150 ) {
					this.burstShown = true;
					int burstWidth = Math.min( this.nearbyMoney / 5, 40 );
					int offset = (this.burstEdgeSprite.getWidth());
					int startX = this.pixelX - x - (burstWidth / 2);
					int startY = this.pixelY - y;
					this.burstStartSprite.draw( g, startX, startY );
					int drawX;
					for( drawX = startX; drawX + offset < startX + burstWidth; drawX += offset ) {
						this.burstEdgeSprite.draw( g, drawX, startY );
					}
					this.burstEndSprite.draw( g, drawX, startY );
				}
			}
			else if( !this.burstSprite.isFinished() ) {
				int burstWidth = Math.min( this.nearbyMoney / 5, 40 );
				int offset = this.burstEdgeSprite.getWidth();
				int startX = this.pixelX - x - (burstWidth / 2);
				int startY = this.pixelY - y;
				this.burstSprite.draw( g, startX, startY );
				int drawX;
				for( drawX = startX; drawX + offset < startX + burstWidth; drawX += offset ) {
					this.burstMidSprite.draw( g, drawX, startY );
				}
				this.burstTailSprite.draw( g, drawX, startY );
			}
		}
	}

	/**
	 * Steps one frame of elapsed ms. The sprite is advanced first so that a wrap can be detected,
	 * the dig is handled before queued states switch, and movement reads animTime after it has
	 * grown.
	 */
	public final int update( int elapsed, EffectSpawner effectSpawner, MapState mapState ) {
		int frame = this.sprites[this.spriteIndex].getFrame();
		this.sprites[this.spriteIndex].advance( elapsed );
		// the animation wrapped around: one more dig stroke is done
		if( frame > sprites[this.spriteIndex].getFrame() ) {
			this.checkDig = true;
		}

		// The crack overlay clears itself once its sprite finishes.
		if( this.crackTileX != -1 ) {
			if( this.useAltCrack ) {
				this.crackSpriteAlt.advance( elapsed );
				if( this.crackSpriteAlt.isFinished() ) {
					this.crackTileX = -1;
				}
			}
			else {
				this.crackSprite.advance( elapsed );
				if( this.crackSprite.isFinished() ) {
					this.crackTileX = -1;
				}
			}
		}
		this.dustSprite.advance( elapsed );

		// Digging handles one stroke per wrap of the sprite. Frames without a finished stroke, or
		// whose sprite has no bounds at index 0, only raise needToDig; a processed stroke needs
		// that flag before it can crack, and clears it at the end.
		if( this.state == 2 ) {
			if( (!this.checkDig) || (this.sprites[this.spriteIndex].getBounds( 0 ) == null) ) {
				this.needToDig = true;
			}
			else {
				this.checkDig = false;
				// playsLeft is the number of whole sprite loops that fit in the remaining time.
				// With more than one left, cracks are spread out: playsLeft 5 gives halfPlays 2,
				// so a crack happens while crackCount is 3 or 4 but not at 2 or 1. With one or
				// none left, every stroke with crackCount at least 1 cracks.
				int playsLeft = this.waitTime / this.sprites[this.spriteIndex].getDuration();
				boolean timeToCrack = false;
				if( playsLeft > 1 ) {
					if( this.crackCount > 1 ) {
						int halfPlays = playsLeft / 2;
						if( halfPlays < this.crackCount ) {
							timeToCrack = true;
						}
					}
				}
				else if( this.crackCount >= 1 ) {
					timeToCrack = true;
				}

				// Sprites with fewer than three frames finish the dig on their last frame: crack
				// and dig are forced, and a pending crack value becomes readable.
				if( this.sprites[this.spriteIndex].getFrameCount() < 3 && sprites[this.spriteIndex].getFrame() == this.sprites[this.spriteIndex].getFrameCount() - 1 ) {
					timeToCrack = true;
					this.needToDig = true;
					if( this.crackValue < 0 ) {
						this.crackValue = -this.crackValue;
					}
				}

				// Row-major index of the tile being dug.
				int diggingIndex = (this.tileX + (this.tileY * this.map.getMapWidth()));

				int tileType = this.map.getTileTypeAt( diggingIndex );
				// tile beyond the dug one, in the digging direction
				int directNeighbors = diggingIndex;
				if( this.direction == 1 ) {
					directNeighbors++;
				}
				else if( this.direction == 3 ) {
					directNeighbors--;
				}
				else if( this.direction == 0 ) {
					directNeighbors -= this.map.getMapWidth();
				}
				else if( this.direction == 2 ) {
					directNeighbors += this.map.getMapWidth();
				}
				// For vertical digs the cells beside the far cell lie left and right of it; for
				// horizontal digs they lie above and below it.
				int cornerNeighbors[];
				if( (this.direction != 1) && (this.direction != 3) ) {
					cornerNeighbors = new int[] { directNeighbors, directNeighbors - 1, directNeighbors + 1 };
				}
				else {
					cornerNeighbors = new int[] { directNeighbors, directNeighbors - this.map.getMapWidth(), directNeighbors + this.map.getMapWidth() };
				}
				boolean isSpace = this.map.isRevealed( cornerNeighbors[0] );
				boolean cornerNW = this.map.isRevealed( cornerNeighbors[1] );
				boolean cornerSE = this.map.isRevealed( cornerNeighbors[2] );
				// Only the last crack pays out. A gold tile consumes its vein money and either
				// sets goldFound for the caller or sends an effect toward the bag; types 39 and 40
				// add 1000 and 2000 to bonusScore.
				if( (timeToCrack) && (this.needToDig) ) {
					if( this.crackCount == 1 ) {
						this.waitingForDig = false;
						if( this.crackValue < 0 ) {
							this.crackValue = -this.crackValue;
						}
						if( this.map.isGoldTile( diggingIndex ) ) {
							BuildingManager.getInstance().consumeVeinMoney( diggingIndex );
							if( this.reportGold ) {
								this.goldFound = true;
							}
							else {
								int fontHeight = GameScreen.bagSprite.getBounds( 0 ).height;
								GameScreen.goldSettled = true;
								effectSpawner.spawn( 15, (this.tileX * 56) + 28, (this.tileY * 56) + 28, 180, Integer.MIN_VALUE, Display2.getHeight() - (fontHeight >> 1) );
							}
						}
						else if( tileType == 39 ) {
							effectSpawner.spawn( 12, this.pixelX, this.pixelY - (this.getSpriteHeight() / 2), 1000 );
							this.bonusScore += 1000;
						}
						else if( tileType == 40 ) {
							effectSpawner.spawn( 12, this.pixelX, this.pixelY - (this.getSpriteHeight() / 2), 2000 );
							this.bonusScore += 2000;
						}
					}
					this.crackCount--;
					this.map.activateTile( this.tileX, this.tileY, effectSpawner );
					// When no loops remain, all outstanding cracks are applied at once.
					if( playsLeft == 0 ) {
						while( this.crackCount > 0 ) {
							this.crackCount--;
							this.map.activateTile( this.tileX, this.tileY, effectSpawner );
						}
					}
				}
				if( this.needToDig ) {
					// The hit point is rectangle 0 of the current sprite, offset from the digger's
					// pixel position.
					int hitX = this.pixelX + this.sprites[this.spriteIndex].getRect( 0, 2 );
					int hitY = this.pixelY + this.sprites[this.spriteIndex].getRect( 0, 3 );
					if( this.map.isGoldTile( diggingIndex ) ) {
						effectSpawner.spawn( 4, hitX, hitY, 0, Integer.MAX_VALUE, 0 );
					}
					// crackCount 0 means the tile is done. A waiting map entity on it takes
					// precedence: it is attacked, 500 gold is added and no debris is spawned.
					// Otherwise three particles are thrown, or dust for types 30 and 57.
					if( this.crackCount == 0 ) {
						this.waitingForDig = false;
						if( this.crackValue < 0 ) {
							this.crackValue = -this.crackValue;
						}
						boolean playParticles = true;
						if( mapState.isWaitingAt( this.tileX, this.tileY ) ) {
							playParticles = false;
							mapState.attackFrom( this.tileX, this.tileY, this.pixelX / 56 );
							effectSpawner.spawn( 12, this.pixelX, this.pixelY - (this.getSpriteHeight() / 2), 500 );
							GameScreen.gold += 500;
						}
						if( playParticles ) {
							if( (tileType != 30) && (tileType != 57) ) {
								// Wind is 20 plus nextRandom() % 80, negated when digging right
								// (direction 1); the three spawns differ only in their last
								// argument.
								int particleWind = 20 + (MathUtil.nextRandom() % 80);
								if( this.direction == 1 ) {
									particleWind = -particleWind;
								}
								effectSpawner.spawn( 0 + (MathUtil.nextRandom() % 4), hitX, hitY, particleWind, Integer.MIN_VALUE, -200 );
								effectSpawner.spawn( 0 + (MathUtil.nextRandom() % 4), hitX, hitY, particleWind, Integer.MIN_VALUE, -100 );
								effectSpawner.spawn( 0 + (MathUtil.nextRandom() % 4), hitX, hitY, particleWind, Integer.MIN_VALUE, -50 );
							}
							else {
								effectSpawner.spawnDust( (this.tileX * 56) + 28, (this.tileY * 56) + 28 );
							}
						}
						// If the cleared tile is not solid and the far cell, or a cell beside it,
						// is unrevealed and of type 36 or 37, state 7 plays before idle.
						if( !this.map.isSolid( diggingIndex ) ) {
							if( ((!isSpace) && ((this.map.getTileTypeAt( directNeighbors ) == 36) || (this.map.getTileTypeAt( directNeighbors ) == 37))) || ((!cornerNW) && ((this.map.getTileTypeAt( cornerNeighbors[1] ) == 36) || (this.map.getTileTypeAt( cornerNeighbors[1] ) == 37))) || ((!cornerSE) && ((this.map.getTileTypeAt( cornerNeighbors[2] ) == 36) || (this.map.getTileTypeAt( cornerNeighbors[2] ) == 37))) ) {
								this.setState( 7 );
							}
						}
					}
					else {
						int particleWind = 20 + (MathUtil.nextRandom() % 80);
						if( this.direction == 1 ) {
							particleWind = -particleWind;
						}
						effectSpawner.spawn( 0 + (MathUtil.nextRandom() % 4), hitX, hitY, particleWind, Integer.MIN_VALUE, -200 );
						effectSpawner.spawn( 0 + (MathUtil.nextRandom() % 4), hitX, hitY, particleWind, Integer.MIN_VALUE, -100 );
						effectSpawner.spawn( 0 + (MathUtil.nextRandom() % 4), hitX, hitY, particleWind, Integer.MIN_VALUE, -50 );
					}
				}
				this.needToDig = false;
			}
		}
		// Applies a state queued by setStateNext once the current sprite ends, and raises
		// stateChanged for consumeStateChanged.
		if( (this.sprites[this.spriteIndex].isFinished()) && (this.nextState != -1) ) {
			this.setState( this.nextState );
			this.nextState = -1;
			this.stateChanged = true;
		}
		this.animTime += elapsed;

		// Movement interpolates from start to target over 500 ms of animTime: startX 100, targetX
		// 156 and animTime 250 give 100 - (-56 * 250 / 500) = 128.
		if( this.state == 1 ) {
			int botX = this.pixelX / 56;
			int botY = this.pixelY / 56;
			int oldX = this.pixelX;
			boolean isStable = false;
			if( this.map.getTileType( botX, botY + 1 ) == 54 ) {
				isStable = true;
			}
			// Standing on the target row above a type 54 tile adds elapsed a second time, which
			// doubles the speed and switches to sprite 15 or 14.
			if( (this.pixelY == this.targetY) && (isStable) ) {
				this.animTime += elapsed;
				if( this.facingRight ) {
					this.spriteIndex = 15;
				}
				else {
					this.spriteIndex = 14;
				}
			}
			// On a cell set in EventLog half of elapsed is taken back, so the move runs at half
			// speed.
			if( EventLog.getInstance().isSet( botX + (botY * this.map.getMapWidth()) ) ) {
				this.animTime -= elapsed / 2;
			}
			this.pixelX = this.startX - ((this.startX - this.targetX) * this.animTime / 500);
			this.pixelY = this.startY - ((this.startY - this.targetY) * this.animTime / 500);
			// getMapIndex reads the target cell, so the lift grows while the target is safe to
			// stand on.
			if( this.map.isSafeToStand( this.getMapIndex() ) ) {
				this.shakeOffset = Math.min( 10, this.shakeOffset + 1 );
			}
			else {
				this.shakeOffset = Math.max( 0, this.shakeOffset - 1 );
			}
			// On arrival, a horizontal move above a type 54 tile continues one more tile while the
			// next column is not solid. Otherwise the digger goes to state 3 and then idle, and is
			// retargeted to the top of its row when pixelY is off a tile boundary: 223 gives 168.
			if( this.animTime >= 500 ) {
				this.pixelX = this.targetX;
				this.pixelY = this.targetY;
				int nextTileX = 0;
				if( oldX > this.pixelX ) {
					nextTileX = botX - 1;
				}
				else {
					nextTileX = botX + 1;
				}
				if( (oldX != this.pixelX) && (isStable) && (!this.map.isSolidAt( nextTileX, botY )) ) {
					if( oldX > this.pixelX ) {
						this.animTime = 0;
						this.setMoveTarget( this.pixelX - 56, this.pixelY );
					}
					else {
						this.animTime = 0;
						this.setMoveTarget( this.pixelX + 56, this.pixelY );
					}
				}
				else {
					this.setStateNext( 3, 0 );
					this.stateChanged = true;
					if( this.pixelY % 56 != 0 ) {
						int rowTop = this.pixelY / 56;
						this.setMoveTarget( this.pixelX, rowTop * 56 );
					}
				}
			}
		}
		if( this.state == 0 ) {
			if( this.getTileType() == 23 ) {}
		}
		else if( this.state == 7 ) {
			if( this.sprites[this.spriteIndex].isFinished() ) {
				this.setState( 0 );
			}
		}
		// The timer only runs while it is non-negative, so the start value of -1 keeps it off.
		if( this.waitTime >= 0 ) {
			this.waitTime -= elapsed;
			if( (this.sprites[this.spriteIndex].isFinished()) && (this.waitTime <= 0) ) {
				this.setStateNext( 3, 0 );
			}
		}
		if( this.state == 0 ) {
			if( this.animTime > 150 ) {
				this.burstStartSprite.advance( elapsed );
				this.burstEdgeSprite.advance( elapsed );
				this.burstEndSprite.advance( elapsed );
			}
		}
		else if( !this.burstSprite.isFinished() ) {
			this.burstSprite.advance( elapsed );
			this.burstMidSprite.advance( elapsed );
			this.burstTailSprite.advance( elapsed );
		}
		// pendingResult is handed out once and reset to -1.
		int result = this.pendingResult;
		this.pendingResult = -1;
		return result;
	}

	// Plays the crack animation on the given tile
	private void showCrack( int tx, int ty, boolean alt ) {
		// Both crack sprites are restarted, so whichever one alt selects plays from its start.
		this.crackTileX = tx;
		this.crackTileY = ty;
		this.useAltCrack = alt;
		this.crackSprite.setSequence( 0, 1, true );
		this.crackSpriteAlt.setSequence( 0, 1, true );
	}

	// Handles direction input: starts a move or a dig
	public final int onDirectionInput( int input, MapState mapState ) {
		// While a dig is still waiting, input -1 or the direction opposite the dig cancels it to
		// idle; this branch always returns -1.
		if( (this.state == 2) && (this.waitingForDig) ) {
			if( input == -1 ) {
				this.setState( 0 );
			}
			else if( ((this.direction == 1) && (input == 3)) || ((this.direction == 3) && (input == 1)) || ((this.direction == 0) && (input == 2)) || ((this.direction == 2) && (input == 0)) ) {
				this.setState( 0 );
			}
			return -1;
		}
		else if( ((this.state == 0) || (this.state == 3)) && (this.enabled) ) {
			int tx = this.pixelX;
			int ty = this.pixelY;
			if( input == 1 ) {
				tx += 56;
			}
			else if( input == 3 ) {
				tx -= 56;
			}
			else if( input == 0 ) {
				ty -= 56;
				if( this.isAboveMap() ) {
					return -1;
				}
			}
			else if( input == 2 ) {
				ty += 56;
			}
			int destTileX = tx / 56;
			int destTileY = ty / 56;
			// tx is checked on its own because integer division truncates toward zero: tx -28
			// gives column 0, which would pass the column test.
			if( (tx >= 0) && (destTileX >= 0) && (destTileX < this.map.getMapWidth()) && (destTileY >= 0) && (destTileY < this.map.getMapHeight()) ) {
				// A waiting entity in the target cell is dug with type 30's timing; crackCount
				// keeps its previous value and the call returns -1.
				if( mapState.isWaitingAt( destTileX, destTileY ) ) {
					startDig( destTileX, destTileY, 30, input );
				}
				else {
					int tileType = this.map.getTileType( destTileX, destTileY );
					switch( tileType ) {

					// Walkable types: the digger faces the input direction, sets the target and
					// starts moving, turning first if needed.
					case 51:
					case 23:
					case 22:
					case 21:
					case 20:
					case 19:
					case 16:
					case 15:
					case 14:
					case 13:
					case 12:
					case 11:
					case 10:
					case 9:
					case 8:
					case 7:
					case 6:
					case 5:
					case 4:
					case 3:
					case 2:
					case 1:
					case 0:
					case 28:
					case 27:
					case 26:
					case 29:
						this.direction = input;
						this.setMoveTarget( tx, ty );
						this.changeState( 1, input );
						if( EventLog.getInstance().isSet( destTileX + (destTileY * this.map.getMapWidth()) ) ) {
							return -3;
						}
						return 0;

					case 44: {
						this.showCrack( destTileX, destTileY, true );
						break;
					}

					case 56: {
						this.showCrack( destTileX, destTileY, false );
						break;
					}

					case 30:
					case 54:
					case 57:
					case 42:
					case 53:
					case 43:
					case 41:
					case 58: {
						// these tiles cannot be dug from below
						if( (input != 3) && (input != 1) && (input != 2) ) {
							break;
						}
						// Types 30, 57 and 54 take four cracks; the rest take one.
						if( (tileType == 30) || (tileType == 57) || (tileType == 54) ) {
							this.crackCount = 4;
						}
						else {
							this.crackCount = 1;
						}
						this.startDig( destTileX, destTileY, tileType, input );
						return getFrameForTile( tileType );
					}
					case 49:
					case 50:
					case 48:
					case 40:
					case 39:

						this.crackCount = 1;
						this.startDig( destTileX, destTileY, tileType, input );
						return getFrameForTile( tileType );

					case 38:
					case 36:
					case 37:
					case 35:
					case 34:
					case 33:
					case 32:
					case 31:
						// These types are refused with -2 when canDig is false, and a downward dig
						// is refused with -1 when isSpecialTileAt holds for the cell above.
						if( this.canDig() ) {
							if( (input != 2) || (!this.map.isSpecialTileAt( destTileX, destTileY - 1 )) ) {
								this.crackCount = 1;
								this.startDig( destTileX, destTileY, tileType, input );
								return getFrameForTile( tileType );
							}
							return -1;
						}
						return -2;
					}
					return -1;
				}
			}
		}
		return -1;
	}

	public final int getDirection() {
		return this.direction;
	}

	/**
	 * Maps a dig tile type to the value onDirectionInput returns. For types 31 to 37 and 39 to 43
	 * it matches the DIG_TIMES index used by startDig (33 gives 6); other types give -1.
	 */
	private static int getFrameForTile(int tileType) {
		switch( tileType ) {

		default:
			return -1;

			case 31:
				return 4;

			case 32:
				return 5;

			case 33:
				return 6;

			case 34:
				return 7;

			case 35:
				return 8;

			case 38:
				return 8;

			case 36:
				return 9;

			case 37:
				return 10;

			case 39:
				return 11;

			case 40:
				return 12;

			case 58:
				return 13;

			case 41:
				return 13;

			case 53:
				return 14;

			case 43:
				return 15;

			case 54:
				return 16;

			case 42:
				return 14;

			case 57:
				return 16;

			case 30:
				return 16;

		}
	}

	/**
	 * Loads the dig time from DIG_TIMES: types 31-37 map to 4-10, 39-40 to 11-12, 41-43 to 13-15,
	 * 48-50 to 12, and all others to 16. facingRight is set from dir first, so the changeState
	 * call never chooses the turning state.
	 */
	private boolean startDig(int digTileX, int digTileY, int tileType, int dir) {
		if( dir == 3 ) {
			this.facingRight = false;
		}
		else {
			this.facingRight = true;
		}
		this.tileX = digTileX;
		this.tileY = digTileY;
		this.direction = dir;
		if( (tileType == 30) || (tileType == 57) ) {
			this.waitTime = GameTables.DIG_TIMES[16];
		}
		else if( (tileType >= 41) && (tileType <= 43) ) {
			this.waitTime = GameTables.DIG_TIMES[(tileType + 13) - 41];
		}
		else if( (tileType >= 31) && (tileType <= 37) ) {
			this.waitTime = GameTables.DIG_TIMES[(tileType + 4) - 31];
		}
		else if( (tileType >= 39) && (tileType <= 40) ) {
			this.waitTime = GameTables.DIG_TIMES[(tileType + 11) - 39];
		}
		else if( (tileType == 49) || (tileType == 48) || (tileType == 50) ) {
			this.waitTime = GameTables.DIG_TIMES[12];
		}
		else {
			this.waitTime = GameTables.DIG_TIMES[16];
		}
		this.changeState( 2, dir );
		return true;
	}

	// Turns around first when the new direction is opposite to the facing
	private void changeState(int newState, int dir) {
		if( ((dir == 3) && (this.facingRight)) || ((dir == 1) && (!this.facingRight)) ) {
			this.setStateNext( 4, newState );
		}
		else {
			this.setState( newState );
		}
	}

	public final int getTileType() {
		// Returns the tile type under the current pixel position, or -1 outside the map.
		int tileX_underfeet = this.pixelX / 56;
		int tileY_underfeet = this.pixelY / 56;
		if( (tileX_underfeet >= 0) && (tileX_underfeet < this.map.getMapWidth()) && (tileY_underfeet >= 0) && (tileY_underfeet < this.map.getMapHeight()) ) {
			return this.map.getTileType( tileX_underfeet, tileY_underfeet );
		}
		return -1;
	}

	public final int getMapIndex() {
		// Uses the move target, not the current position as getTileIndex does.
		return ((this.targetX / 56) + ((this.targetY / 56) * this.map.getMapWidth()));
	}

	public final boolean consumeStateChanged() {
		if( this.stateChanged ) {
			this.stateChanged = false;
			return true;
		}
		return false;
	}

	public final void setEnabled(boolean flag) {
		this.enabled = flag;
	}

	/**
	 * Entering idle sums nearby money minus 5 before state changes. Leaving idle restarts the
	 * second burst set if the first was shown, and otherwise zeroes nearbyMoney. Setting idle
	 * while already idle therefore zeroes it, since burstShown was just cleared.
	 */
	private void setState(int newState) {
		if( newState == 0 ) {
			this.nearbyMoney = BuildingManager.getInstance().sumNearbyMoney( this.pixelX / 56, this.pixelY / 56, this.map.getMapWidth(), this.map.getMapHeight() ) - 5;
			this.burstStartSprite.setSequence( 0, 1, true );
			this.burstEdgeSprite.setSequence( 0, 1, true );
			this.burstEndSprite.setSequence( 0, 1, true );
			this.burstShown = false;
		}
		else if( newState == 2 ) {
			this.waitingForDig = true;
			this.checkDig = true;
		}
		if( this.state == 0 ) {
			if( this.burstShown ) {
				this.burstSprite.setSequence( 0, 1, true );
				this.burstMidSprite.setSequence( 0, 1, true );
				this.burstTailSprite.setSequence( 0, 1, true );
			}
			else {
				this.nearbyMoney = 0;
			}
		}
		this.state = newState;
		switch( this.state ) {

		case 0: { // STATE_IDLE
			if( this.facingRight ) {
				this.spriteIndex = 1;
			}
			else {
				this.spriteIndex = 0;
			}
			break;
		}

		case 1: { // STATE_MOVING
			// The sprite follows the target set before this call, and horizontal moves also update
			// facingRight.
			if( this.targetX > this.pixelX ) {
				this.facingRight = true;
				this.spriteIndex = 3;
			}
			else if( this.targetX < this.pixelX ) {
				this.facingRight = false;
				this.spriteIndex = 2;
			}
			else if( this.targetY > this.pixelY ) {
				this.spriteIndex = 5;
			}
			else if( this.targetY < this.pixelY ) {
				this.spriteIndex = 4;
			}
			break;
		}

		case 2: { // STATE_DIGGING
			if( this.direction == 0 ) {
				this.spriteIndex = 12;
			}
			else if( this.direction == 2 ) {
				this.spriteIndex = 13;
			}
			else if( this.facingRight ) {
				this.spriteIndex = 7;
			}
			else {
				this.spriteIndex = 6;
			}
			// The dig sprite loops as many whole times as fit in waitTime, and waitTime is trimmed
			// to match: 1000 ms with a 300 ms loop gives 3 loops and 900 ms. Sprites with fewer
			// than three frames play once.
			int loopCount = this.waitTime / this.sprites[this.spriteIndex].getDuration();
			if( this.sprites[this.spriteIndex].getFrameCount() < 3 ) {
				loopCount = 1;
			}
			this.sprites[this.spriteIndex].setSequence( 0, loopCount, false );
			this.waitTime = loopCount * this.sprites[this.spriteIndex].getDuration();
			break;
		}

		case 3: {
			if( this.facingRight ) {
				this.spriteIndex = 11;
			}
			else {
				this.spriteIndex = 10;
			}
			this.sprites[this.spriteIndex].setSequence( 0, 1, true );
			break;
		}

		case 4: { // turning around
			if( this.facingRight ) {
				this.spriteIndex = 9;
			}
			else {
				this.spriteIndex = 8;
			}
			this.sprites[this.spriteIndex].setSequence( 0, 1, true );
			break;
		}

		case 7: {
			if( this.facingRight ) {
				this.spriteIndex = 19;
			}
			else {
				this.spriteIndex = 18;
			}
			this.sprites[this.spriteIndex].setSequence( 0, 1, true );
			break;
		}
		}
		// Every state change restarts animTime, which the movement and burst timing read.
		this.animTime = 0;
	}

	// Moves to the first free neighbouring cell (left, right, up, down)
	public final boolean tryDigAround(MapState mapState) {
		// Left and right samples are based on startX and startY, up and down on pixelX. They are
		// tried in the order left, right, up, down; a cell qualifies when it is not solid and
		// mapState neither occupies nor targets it.
		int centerTileX = this.startX / 56;
		int centerTileY = this.startY / 56;
		int sampleX[] = new int[4];
		sampleX[0] = ((centerTileX - 1) * 56) + 28;
		sampleX[1] = ((centerTileX + 1) * 56) + 28;
		sampleX[2] = this.pixelX;
		sampleX[3] = this.pixelX;
		int sampleY[] = new int[4];
		sampleY[0] = this.startY;
		sampleY[1] = this.startY;
		sampleY[2] = rowBottom( centerTileY - 1 );
		sampleY[3] = rowBottom( centerTileY + 1 );
		boolean canMove = false;
		int tileX = 0;
		int tileY = 0;
		int i = 0;
		while( i < 4 ) {
			tileX = sampleX[i] / 56;
			tileY = sampleY[i] / 56;
			if( (!this.map.isSolidAt( tileX, tileY )) && (!mapState.isOccupiedAt( tileX, tileY )) && (!mapState.isTargetedAt( tileX, tileY )) ) {
				canMove = true;
				break;
			}
			i++;
		}
		if( !canMove ) {
			return false;
		}
		// setState(1) runs before the target is set, so its sprite choice is replaced: 17 for
		// left, 16 otherwise.
		setState( 1 );
		if( i == 0 ) {
			this.spriteIndex = 17;
		}
		else {
			this.spriteIndex = 16;
		}
		setMoveTarget( (tileX * 56) + 28, rowBottom( tileY ) );
		return true;
	}

	/**
	 * True on a rope or shaft cell (top 4, 5 or 6), where the digger hangs over the cell below.
	 */
	public final boolean isHanging() {
		return this.map.isLiquidTile( this.getTileIndex() );
	}

	public final boolean isDigging() {
		// True only while sprite 16 or 17 is selected, which the shown code sets only in
		// tryDigAround.
		return (this.spriteIndex == 16) || (this.spriteIndex == 17);
	}

	private void setStateNext( int state, int next ) {
		this.nextState = next;
		this.setState( state );
	}

	public final int getPixelX() {
		return this.pixelX;
	}

	public final int getPixelY() {
		return this.pixelY;
	}

	public final int getSpriteHeight() {
		return this.sprites[this.spriteIndex].getHeight();
	}

	public final int getTileX() {
		return this.pixelX / 56;
	}

	public final int getTileY() {
		return this.pixelY / 56;
	}

	public final int getTileIndex() {
		return ((this.pixelX / 56) + ((this.pixelY / 56) * this.map.getMapWidth()));
	}

	public final int getState() {
		return this.state;
	}

	public final void setTilePosition(int tx, int ty) {
		// Places the digger at the column centre and bottom pixel row, so (2, 3) gives (140, 223).
		// Start and target are made equal so no move is in progress, and a safe-to-stand cell
		// starts fully lifted.
		this.pixelX = (tx * 56) + 28;
		this.pixelY = rowBottom( ty );
		if( this.map.isSafeToStand( this.getTileIndex() ) ) {
			this.shakeOffset = 10;
		}
		this.startX = this.targetX = this.pixelX;
		this.startY = this.targetY = this.pixelY;
	}

	// Lowest pixel row of the given tile row
	private static int rowBottom(int row) {
		return ((56 * (row + 1)) - 1);
	}

	public final boolean isAboveMap() {
		// True for pixelY up to 223, which is rowBottom(3), so upward input is refused from row 3
		// and above.
		return (this.pixelY / 56) < 4;
	}

	private void setMoveTarget(int dstX, int dstY) {
		this.startX = this.pixelX;
		this.startY = this.pixelY;
		this.targetX = dstX;
		this.targetY = dstY;
	}

	public final int getDigCount() {
		return this.digCount;
	}

	public final void resetDigCount() {
		this.digCount = 0;
	}

	public final void digOnce() {
		// Counts a dig only below capacity, and the increment that reaches capacity raises
		// digOutFlag once: with capacity 3, digCount 2 becomes 3 and the flag is set.
		if( this.canDig() ) {
			this.digCount++;
			if( !this.canDig() ) {
				this.digOutFlag = true;
			}
		}
	}

	public final void decrementDigCount() {
		this.digCount = Math.max( 0, this.digCount - 1 );
	}

	public final boolean canDig() {
		// Capacity comes from BAG_CAPACITY, indexed by GameScreen.bagUpgrades.
		return this.digCount < GameTables.BAG_CAPACITY[GameScreen.bagUpgrades];
	}

	public final boolean consumeDigOutFlag() {
		boolean outFlag = this.digOutFlag;
		this.digOutFlag = false;
		return outFlag;
	}

	public final int getBonus() {
		return this.bonusScore;
	}

	public final void resetBonus() {
		this.bonusScore = 0;
	}

	public final boolean consumeGoldFlag() {
		boolean goldflag = this.goldFound;
		this.goldFound = false;
		return goldflag;
	}

	public final void setAnimating(int level) {
		// Bursts are drawn only at level 2 or above.
		if( level >= 2 ) {
			this.animating = true;
		}
		else {
			this.animating = false;
		}
	}

	public final int consumeCrackValue() {
		// Returns -1 while the value is pending or absent; otherwise it returns the value once and
		// resets the field to Integer.MIN_VALUE.
		if( this.crackValue < 0 ) {
			return -1;
		}
		int value = this.crackValue;
		this.crackValue = Integer.MIN_VALUE;
		return value;
	}

	public final void setCrackValue(int value) {
		// Stored negated so it stays hidden until the dig completes; a value of 0 is readable at
		// once, since -0 is 0.
		this.crackValue = -value;
	}

}
