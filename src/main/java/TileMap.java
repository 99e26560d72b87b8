/*
 * Holds a grid of tiles in two layers, base and top, both indexed row-major as y * width + x. It
 * scrolls a clamped viewport over the grid and draws the visible cells, a parallax backdrop above
 * row 4, and fog. Queries read types through getTileTypeAt, where a top tile overrides the base
 * tile. Changes go through placeTile, which looks up a Tile of the requested type in the TileSet
 * and may spread fog. A dynamite blast is stateful: explodeDynamite stores a travelling position,
 * a direction and the remaining power, and update calls it again every 200 ms until the blast
 * ends. The map size, both layers and the tile set must be set before loadLevel, which needs them
 * all.
 */
import javax.microedition.lcdui.Graphics;

public final class TileMap
{
	/**
	 * Pixel edge of one square cell, used for every conversion between tile and pixel coordinates;
	 * for example, column 3 starts at pixel 168.
	 */
	private static final int TILE_SIZE = 56;
	private static final int VIEWPORT_WIDTH = 360;
	/**
	 * Sentinel passed as kindTop to placeTile to empty the top layer; -99 means leave a layer
	 * unchanged.
	 */
	private static final int TILE_CLEAR = -98;

	private int mViewWidth;
	private int mViewHeight;
	private int mMapWidth;
	private int mMapHeight;
	
	private int mScrollX;
	private int mScrollY;

	/**
	 * Per-cell animation frame passed to drawAtTime. It is allocated in loadLevel, so draw must not
	 * run before loadLevel.
	 */
	private int[] mFrameIndex;
	private int mProgress;
	
	private Tile[] mBaseLayerTiles;
	private Tile[] mTopLayerTiles;
	private FogMap mFog;
	
	/**
	 * Sky drift in fixed point with 7 fractional bits; shifting right by 7 gives whole pixels.
	 */
	private int mSkyOffset;
	/**
	 * A branch position of -1 marks a finished blast branch. The second branch shares
	 * mExplodeTileY and moves opposite to the first.
	 */
	private int mExplodeTileX,mSecondExplodeTileX, mExplodeTileY, mDynamitePower;
	private int mExplodeDir;
	/**
	 * Milliseconds gathered since the last blast step.
	 */
	private int mTime;
	/**
	 * Holds 0, 1 or 2 after a top tile of type 48, 49 or 50 is cleared with restore set, and -1
	 * otherwise; takePendingKind reads and resets it.
	 */
	private int mPendingKind;

	/**
	 * Indexed by skyId; each entry is a key resolved through Animation.newFrameData.
	 */
	private static final int[] SKY_IMAGE_TBL = { 
		131204,
		131252,
		131249 };
	
	private static final int[] HILL_IMAGE_TBL = { 
		131232,
	    131253,
	    131254 };
	
	private static final int[] GROUND_IMAGE_TBL = { 
		131205,
	    131251,
	    131250 };

	private Animation[] mTiles;
	/**
	 * Indexed by the slot computed from the top tile type in draw; only slots 3 to 11 are reached
	 * there.
	 */
	private static final int[] TILE_SPR = new int[] {
	    -1,			//0
		-1,			//1
		-1,			//2
	    131200,		//3
	    131206,		//4
	    131240,		//5
	    131195,		//6
	    131196,		//7
	    131197,		//8
	    131198,		//9
	    131233,		//10
	    131234,		//11
	};
	
	private static final int[] DECOR_SPR = new int[] {
		131146,	//0
		131147,	//1
		131148,	//2
		131149,	//3
		131150,	//4
		131151,	//5
	};
	
	private Animation[] mDecorSpr;
	private Animation mSkySpr;
	private Animation mHillSpr;
	private Animation mBgSpr;
	
	/**
	 * skyId picks one entry from each of the three backdrop tables, so it must be 0, 1 or 2.
	 */
	public TileMap( int skyId )
	{
		int[] fogColor = { 7582968, 16765286, 11380223 };
		mFog = new FogMap();
		mSkySpr = new Animation( Animation.newFrameData( SKY_IMAGE_TBL[skyId] ), true );
		mHillSpr = new Animation( Animation.newFrameData( HILL_IMAGE_TBL[skyId] ), true );
		mBgSpr = new Animation( Animation.newFrameData( GROUND_IMAGE_TBL[skyId] ), true );

		mTiles = new Animation[ TILE_SPR.length ];
		for( int i = TILE_SPR.length-1; i >= 0; i-- ) {
			mTiles[i] = new Animation( Animation.newFrameData( TILE_SPR[i] ), true );
			mTiles[i].setSequence( 0, -1, false );
		}
		
		mDecorSpr = new Animation[ DECOR_SPR.length ];
		for( int i = DECOR_SPR.length-1; i >= 0; i-- ) {
			// Decoration sprites come from AnimationCache; only slot 5 is advanced in update.
			mDecorSpr[i] = AnimationCache.getAnimation( DECOR_SPR[i] );
		}
	}
	
	/**
	 * The stored width is always VIEWPORT_WIDTH whatever the argument; only the height follows the
	 * caller.
	 */
	public final void setViewSize( int width, int height ) {
		if( mViewWidth != VIEWPORT_WIDTH || mViewHeight != height ) {
			mViewWidth = VIEWPORT_WIDTH;
			mViewHeight = height;
		}
	}

	public final void setMapSize( int width, int height ) {
		mMapWidth = width;
		mMapHeight = height;
		mBaseLayerTiles = new Tile[width * height];
	}

	/**
	 * Clamps the scroll so the view stays inside the map. Example: a map 10 tiles wide is 560 px,
	 * so with a 360 px view an x of 250 becomes 200. If the map is narrower than the view, the
	 * upper clamp wins and the scroll goes negative (5 tiles gives 280 - 360 = -80).
	 */
	public final void setScroll( int x, int y )
	{
		mScrollX = x;
		mScrollY = y;
		
		int viewWidth = mViewWidth;
		int viewHeight = mViewHeight;

		// clamp values to valid map coordinates
		if( mScrollX < 0 )
		{
			mScrollX = 0;
		}
		else if( mScrollX + viewWidth > mMapWidth * TILE_SIZE )
		{
			mScrollX = mMapWidth * TILE_SIZE - mViewWidth;
		}
		if( mScrollY < 0 )
		{
			mScrollY = 0;
		}
		else if( mScrollY + viewHeight > mMapHeight * TILE_SIZE )
		{
			mScrollY = mMapHeight * TILE_SIZE - mViewHeight;
		}
	}

	public final int getScrollX() {
		return mScrollX;
	}

	public final int getScrollY() {
		return mScrollY;
	}

	public final int getMapWidth() {
		return mMapWidth;
	}

	public final int getMapHeight() {
		return mMapHeight;
	}
	
	public final int getTileCount() {
		return mMapWidth * mMapHeight;
	}

	/**
	 * Negative scroll, which setScroll yields for small maps, gives column 0; otherwise a scrollX
	 * of 130 gives column 2.
	 */
	public final int getFirstColumn() {
		if( mScrollX < 0 ) return 0;
		return ( mScrollX / TILE_SIZE );
	}

	public final int getFirstRow() {
		if( mScrollY < 0 ) return 0;
		return ( mScrollY / TILE_SIZE );
	}

	/**
	 * Advances the backdrop and decoration animations, the sky drift and the fog sources, and
	 * drives the blast timer.
	 */
	public final void update( int deltaTime ,EffectSpawner effectSpawner, MapState monsters )
	{
		mDecorSpr[5].advance( deltaTime );
		
		mSkySpr.advance( deltaTime );
		mHillSpr.advance( deltaTime );
		mBgSpr.advance( deltaTime );
		
		// Adds 2 units per ms, about 1/64 px; 50 ms adds 100 units, still under one pixel.
		mSkyOffset += (deltaTime << 1);
		// Wrapping keeps the drift under one sprite width, so the tiling loops in draw start near
		// the left edge.
		while( (mSkyOffset >> 7) > mSkySpr.getWidth() ) {
			mSkyOffset -= (mSkySpr.getWidth() << 7);
		}

		mFog.tickSources( deltaTime );
		// Power above 1 means a blast is still travelling. Each 200 ms step calls explodeDynamite
		// with zeros. Once both branches have ended, that call's init test sets the power to 0,
		// which stops this timer.
		if( mDynamitePower > 1 ) {
			mTime += deltaTime;
			if( mTime >= 200 ) {
				mTime = 0;
				explodeDynamite( 0, 0, 0, 0, effectSpawner, monsters );
			}
		}
	}

	public final void draw( Graphics g, int x, int y )
	{
		final int viewWidth = mViewWidth;
		final int viewHeight = mViewHeight;
		final int scrollX = mScrollX;
		final int scrollY = mScrollY;
		
		Graphics canvas = g;
		// Screen y of map row 0; the backdrop strip and the row-3 decorations are placed relative
		// to it.
		int mapTopY = -scrollY;

		int cols = viewWidth;
		int rows = viewHeight;

		final int mapWidthTiles = mMapWidth;
		if( cols > mapWidthTiles ) cols = mapWidthTiles;

		final int mapHeightTiles = mMapHeight;
		if( rows > mapHeightTiles ) rows = mapHeightTiles;
		int rowStart = 0;
		// Index of the first cell of row 4; cells before it are skipped so the backdrop shows
		// through.
		int mapIndexBase = mapWidthTiles << 2;
		int screenHeight = Display2.getHeight();
		
		for( int row = 0; row < rows; ++row, rowStart += mapWidthTiles ) {
			int mapIndex = rowStart;
			int py = -scrollY + ( row * TILE_SIZE );
			// Rows are culled against the screen height, columns against VIEWPORT_WIDTH.
			if( (py + TILE_SIZE < 0) || ( py >= screenHeight ) ) {
				continue;
			}

			for( int col = 0; col < cols; ++col, ++mapIndex ) {
				int px = -scrollX + ( col * TILE_SIZE );
				if( ((px + TILE_SIZE < 0) || ( px >= VIEWPORT_WIDTH ) )) {
					continue;
				}
				// the top four rows are not drawn
				if( mapIndex < mapIndexBase ) {
					continue;
				}

				// Cells under fog skip all tile and building drawing, but still get their fog edge
				// below.
				if( !mFog.isFogged(mapIndex) ) {
					int transformedType = -1;
					int spriteIdx = mapIndex;
					Tile topTile;

					// Maps a top tile type to a TILE_SPR slot, for example type 54 to slot 4 and
					// type 48 to slot 11; any other type leaves -1.
					if( spriteIdx >= 0 ) {
						if( (topTile = mTopLayerTiles[spriteIdx]) != null ) {
							int tileType = topTile.type;
							if( tileType == 54 ) {
								transformedType = 4;
							} else if( tileType == 51 ) {
								transformedType = 3;
							} else if( tileType == 7 ) {
								transformedType = 5;
							} else if( tileType == 24 ) {
								transformedType = 6;
							} else if( tileType == 25 ) {
								transformedType = 7;
							} else if( tileType == 52 ) {
								transformedType = 8;
							} else if( tileType == 53 ) {
								transformedType = 9;
							} else if( tileType == 49 ) {
								transformedType = 10;
							} else if( tileType == 48 ) {
								transformedType = 11;
							}
						}
					} else {
						 transformedType = -1;
					}
					
					// With the mapping above the slot is -1 or 3 to 11, so the base image is
					// drawn, and an animated sprite, when present, takes the place of the
					// top-layer image.
					boolean isRegularTile = ((transformedType >= 0) && (transformedType < 3));
					boolean isSpecialTile = ((transformedType >= 0) && (transformedType >= 3));
				    
				    if(isRegularTile) {
				    	mTiles[transformedType].drawAtTime( canvas, px, py, mFrameIndex[mapIndex] );
				    } else {
				    	if( mBaseLayerTiles[mapIndex] != null ) {
				    		canvas.drawImage( mBaseLayerTiles[mapIndex].image, px, py, Graphics.LEFT | Graphics.TOP );
				    	}
				    }
				    
				    if(isSpecialTile) {
				    	mTiles[transformedType].drawAtTime( canvas, px, py, mFrameIndex[mapIndex] );
				    } else {
				    	if( mTopLayerTiles[mapIndex] != null ) {
				    		if( mTopLayerTiles[mapIndex].image !=null ) {
				    			canvas.drawImage( mTopLayerTiles[mapIndex].image, px, py, Graphics.LEFT | Graphics.TOP );
				    		}
				    	}
				    }
				    
					// Buildings are drawn after both layers so they appear over them.
					BuildingManager.getInstance().draw( canvas, mapIndex, px, py);
				}
				
				mFog.drawEdge( canvas, mapIndex, px, py );
			}
		}
		
		// 168 + TILE_SIZE is 224, the height of the four skipped rows. The backdrop is drawn only
		// while some of that band is on screen, and it is clipped to it; for example, a scrollY of
		// 100 gives a clip height of 124.
		if( mapTopY >= -(TILE_SIZE+168) ) {
			g.setClip( 0, 0, viewWidth, mapTopY+(TILE_SIZE + 168) );
		
			int skyOffset, backdropX;

			skyOffset=0-(mScrollX/4);
			// Sky tiles repeat rightward from the drift offset; the layer moves at a quarter of
			// the horizontal scroll.
			for(backdropX = skyOffset+ (mSkyOffset>>7); backdropX < VIEWPORT_WIDTH; backdropX += mSkySpr.getWidth() ) {
				// Subtracting mapTopY / 16 makes the backdrop scroll vertically at about 15/16 of
				// the map's speed; a mapTopY of -100 gives 130 instead of 124.
				mSkySpr.draw( canvas, backdropX, mapTopY+(TILE_SIZE + 168 - (mapTopY/16)) );
			}
			//reset the tx pos
			backdropX = skyOffset+ (mSkyOffset>>7);
			// Fills the tiles to the left of the drifted start, so no gap opens at the left edge.
			while( backdropX > skyOffset ) {
				backdropX -= mSkySpr.getWidth();
				mSkySpr.draw( canvas, backdropX, mapTopY+(TILE_SIZE + 168 - (mapTopY/16)) );
			}
			
			//draw the hill
			for(backdropX = skyOffset; backdropX < VIEWPORT_WIDTH; backdropX += mHillSpr.getWidth() ) {
				mHillSpr.draw( canvas, backdropX, mapTopY+(TILE_SIZE + 168 - (mapTopY/16)) );
			}
			
			//draw the ground
			for(backdropX = 0-(mScrollX/2); backdropX < VIEWPORT_WIDTH; backdropX += mBgSpr.getWidth() ) {
				mBgSpr.draw( canvas, backdropX, mapTopY+(TILE_SIZE + 168 - (mapTopY/16)) );
			}
			
			// decorations standing on the fourth row
			int tilesStartX = scrollX / TILE_SIZE;
			int tilesEndX = tilesStartX + (viewWidth / TILE_SIZE);
			tilesEndX++;
			
			int decorY = mapTopY + 168;
		    int mapIndex2 = mapWidthTiles * 3;
		    
		    int bt;
		    
			Tile tileData;
			// Scans from column 0 whatever the scroll and draws decoration 5 on top tiles of type
			// 13.
			for (int i1 = 0, tx = 0 - scrollX; i1 <= tilesEndX; ++i1) {
				if ((tileData = mTopLayerTiles[mapIndex2 + i1]) != null && tileData.type == 13) {
					mDecorSpr[5].draw(canvas, tx, decorY );
				}
				tx += TILE_SIZE;
			}
			
			for (int i1 = tilesStartX, tx = (tilesStartX * TILE_SIZE) - scrollX;i1 <= tilesEndX; ++i1) {
				// Base types 19 to 24 map to decoration slots 0 to 5 through type - 19.
				if ( (tileData = mBaseLayerTiles[mapIndex2 + i1]) != null && (bt = tileData.type - 19) >= 0 && bt < mDecorSpr.length ) {
					mDecorSpr[bt].draw( canvas, tx, decorY );
				}
				
				BuildingManager.getInstance().draw( canvas, mapIndex2 + i1, tx, decorY );
				tx += TILE_SIZE;
			}
			
			// Restores the full clip before the fog passes, which cover the whole view.
			g.setClip( 0, 0, viewWidth, viewHeight );
		}
		// Fog is drawn last so it covers tiles, buildings and backdrop.
		mFog.drawQueued( g );
		mFog.drawFog( g );
	}

	public final int getPixelWidth() {
		return mMapWidth * TILE_SIZE;
	}	
	
	public final int getPixelHeight(){
		return mMapHeight * TILE_SIZE;
	}
	
	/**
	 * Takes the non-null tiles of baseLayer, so base tiles placed since setMapSize stay.
	 */
	public final void setBaseLayer( Tile[] baseLayer ) {
		for( int i = baseLayer.length - 1; i >= 0; i-- ) {
			if( baseLayer[i] != null ) mBaseLayerTiles[i] = baseLayer[i];
		}
	}

	public final void setTopLayer( Tile[] topLayer ) {
		mTopLayerTiles = topLayer;
	}

	/**
	 * updateEdges runs first and needs both layers and the tile set. Setting the dynamite power to
	 * -1 means no blast is active.
	 */
	public final void loadLevel( Actor[] data, int startIndex, int columnOffset  ) {
		updateEdges();
		mFog.load( this, data, startIndex, columnOffset );
		mFrameIndex = new int[mMapWidth*mMapHeight];
		mDynamitePower = -1;
		mPendingKind = -1;
		mProgress = 0;
	}
	
	/**
	 * Cells outside the map columns and rows above 0 are skipped; each remaining cell is passed to
	 * mFog.markCovered.
	 */
	public final void coverArea( int x, int y, int w, int h ) {
		int index;
		for( int yl = y; yl < (y + h); ++yl ) {
			if( yl < 0 || yl >= mMapHeight ) continue;
			for( int xl = x; xl < (x + w); ++xl ) {
				if( xl < 0 || xl >= mMapWidth ) continue;
				index = yl * mMapWidth + xl;
				mFog.markCovered( index );
			}
		}
	}
	public final void uncoverArea( int x, int y, int w, int h ) {
		int index;
		for( int yl = y; yl < (y + h); ++yl ) {
			if( yl < 0 || yl >= mMapHeight ) continue;
			for( int xl = x; xl < (x + w); ++xl ) {
				if( xl < 0 || xl >= mMapWidth ) continue;
				index = yl * mMapWidth + xl;
				mFog.updateCell( index );
			}
		}
	}

	private ResourceLoader mMapPack;
	public final void setTileSet( ResourceLoader tileSet ) {
		mMapPack = tileSet;
	}

	/**
	 * Default form: updates the fog and records a pending kind.
	 */
	public final void placeTile( int mapIndex, int kindBase, int kindTop ) {
		placeTile( mapIndex, kindBase, kindTop, true, true );
	}
	
	// a kind of -99 leaves that layer unchanged, TILE_CLEAR empties the top layer
	public final void placeTile( int mapIndex, int kindBase, int kindTop, boolean updateFog, boolean restore ) {
		// With restore set, a removed top tile of type 48, 49 or 50 is recorded as pending kind 0,
		// 1 or 2. kindTop then becomes -99 so the search below does not look for it.
		if( kindTop == TILE_CLEAR ) {
			if( restore && (mTopLayerTiles[mapIndex] != null) ) {
				if( mTopLayerTiles[mapIndex].type == 48 )	mPendingKind = 0;
				else if( mTopLayerTiles[mapIndex].type == 49 ) mPendingKind = 1;
				else if( mTopLayerTiles[mapIndex].type == 50 ) mPendingKind = 2;
			}
			mTopLayerTiles[mapIndex] = null;
			kindTop = -99;
		}
		// Base types 26 to 28 lock the cell against placement, though a TILE_CLEAR above has
		// already removed its top tile.
		if( mBaseLayerTiles[mapIndex] != null ) {
			int btype = mBaseLayerTiles[mapIndex].type;
			if( btype == 26 || btype == 27 || btype == 28 ) {
				return;
			}
		}
		// Groups and tiles are searched from the end, so the match with the highest index wins for
		// each layer. The search stops once both layers are placed; a type with no tile leaves
		// that layer unchanged.
		final int N = mMapPack.groups.length;
		for( int i = N-1; i >= 0; i-- ) {
			final ItemList seq = mMapPack.groups[i];
			for( int n = seq.tiles.length-1; n >= 0; n-- ) {
				final Tile bm = seq.tiles[n];
				if( bm == null ) continue;
				
				if( kindBase != -99 && bm.type == kindBase ) {
					mBaseLayerTiles[mapIndex] = bm;
					if( updateFog ) mFog.spreadFog( mapIndex );
					kindBase = -99;
				}
				// check if it's a transparent tile
				if( kindTop != -99 && bm.type == kindTop && bm.image != null ) {
					mTopLayerTiles[mapIndex] = bm;
					if( updateFog && mFog.isRevealable(mapIndex) ) mFog.spreadFog( mapIndex );
					kindTop = -99;
				}
			}
			if( kindBase == -99 && kindTop == -99 ) {
				break;
			}
		}
	}
	
	/**
	 * Converts an index to coordinates; with a width of 20, index 45 is (5, 2).
	 */
	public final boolean isSolid( int mapIndex )  {
		return isSolidAt( mapIndex % mMapWidth, mapIndex / mMapWidth );
	}

	/**
	 * Cells outside the columns or below the last row count as not solid; types above 29 are
	 * solid.
	 */
	public final boolean isSolidAt( int x, int y )
	{
		if( (x < 0 || x >= mMapWidth) )
		{
			return false;
		}
		else if( y >= mMapHeight )
		{
			return false;
		}
		
		return ( getTileType( x, y ) > 29 );
	}
	
	public final boolean isSpecialTileAt( int tx, int ty ) {
		int type = getTileType( tx, ty );
		if( type == 26 || type == 27 || type == 28 ) {
			return true;
		}
		return false;
	}
	
	public static boolean isWallType( int type ) {
		if( type == 12 || type == 13 || type == 14
			|| type == 26 || type == 27 || type == 28 ) {
			return true;
		}
		return false;
	}
	
	/**
	 * Types 0 to 9 and 26 to 28 are walkable; anything out of bounds is not.
	 */
	public final boolean isWalkableAt( int tx, int ty ) {
		if( tx < 0 || tx >= mMapWidth ) return false;
		if( ty < 0 || ty >= mMapHeight ) return false;
		final int type = getTileType( tx, ty );
		return (type >= 0 && type <= 9) || type == 26 || type == 27 || type == 28;
	}
	
	public final boolean isGoldTile( int mapIndex ) {
		if( mTopLayerTiles[mapIndex] == null ) return false;
		if( (mTopLayerTiles[mapIndex].type >= 31 && mTopLayerTiles[mapIndex].type <= 38) ) {
			return true;
		}
		return false;
	}

	/**
	 * Draws 0 to 99: below 14 wants gold, 14 to 27 dynamite, 28 to 41 food, and 42 or more none of
	 * these; disappear always wants gold. A candidate is open floor not yet open in the fog, in
	 * columns 2 to width - 2 and above the last two rows. A candidate already holding the wanted
	 * type is returned at once; otherwise one candidate is picked at random, or -1 if there are
	 * none.
	 */
	public final int pickSpawnIndex( boolean disappear, int basex, int basey ) {
		final int rnd1 = MathUtil.nextRandom() % 100;
		
		boolean wantGold = false;
		boolean wantDynamite = false;
		boolean wantFood = false;
		if( disappear ) {
			wantGold = true;
		} else if( rnd1 < 42 ) {
			if( rnd1 < 14 ) {
				wantGold = true;
			} else if( rnd1 < 28 ) {
				wantDynamite = true;
			} else {
				wantFood = true;
			}
		}
		
		final int size = getTileCount();
		final int[] candidates = new int[size];
		int free = 0;
		for( int i = size-1; i >= 0; i-- ) {
			final int tx = i % mMapWidth;
			final int ty = i / mMapWidth;

			// With disappear set, only the 15 by 15 block within 7 tiles of (basex, basey) is
			// searched.
			if( disappear && (Math.abs(tx - basex) > 7 || Math.abs(ty - basey) > 7) ) continue;
			boolean revealed = mFog.isOpen(i);
			if( isOpenFloorAt( tx, ty ) && !revealed && ( tx > 1 && tx < mMapWidth-1) && ( ty < mMapHeight-2) )
			{
				final int t = getTileTypeAt( i );
				//check the objective itself
				if( wantGold ) {
					if( t == 31 || t == 32 || t == 33 || t == 34 || t == 35
						|| t == 38 || t == 36 || t == 37 || t == 39 || t == 40 ) {
						return i;
					}
				} else if( wantDynamite ) {
					if( t == 51 || t == 53 || t == 58 || t == 52 ) {
						return i;
					}
				} else if( wantFood && (t == 54 || t == 55) ) {
					return i;
				}

				candidates[free++] = i;
			}
		}
		
		if ( free > 0 ) return candidates[MathUtil.nextRandom() % free];
		return -1;
	}

	/**
	 * Steps a cell's top tile down one state, for example 43 to 42 to 41 to empty, or 40 to 39.
	 * Gold tiles are redrawn from the stored money, and type 54 becomes base 9 and flips the cell
	 * above. Without a top tile, the base cycles 53 to 58 to 30, and 30 or 57 becomes base 9 with
	 * a lever flip; this branch needs a non-null base. updateEdges then refreshes the surrounding
	 * tiles.
	 */
	public final void activateTile( int tx, int ty, EffectSpawner effectSpawner ) {
		final int mapIndex = tx + ty * mMapWidth;
		if( mTopLayerTiles[mapIndex] != null ) {
			final Tile mb = mTopLayerTiles[mapIndex];
			switch( mb.type ) {
				case 31:
				case 39:
					// just remove
					mTopLayerTiles[mapIndex] = null;
					break;
					
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
					{
						BuildingManager items = BuildingManager.getInstance();
						placeTile( mapIndex, -99, goldToTileType(items.getMoney( mapIndex )) );
					}
					break;
					
				case 40:
					placeTile( mapIndex, -99, mb.type - 1 );
					break;
				case 41:
					placeTile( mapIndex, -99, TILE_CLEAR );
					break;
				case 42:
					placeTile( mapIndex, -99, 41 );
					break;
				case 43:
					placeTile( mapIndex, -99, 42 );
					break;
					
				case 48:
				case 49:
				case 50:
					placeTile( mapIndex, -99,  TILE_CLEAR );
					break;
				case 54:
					placeTile( mapIndex, 9, TILE_CLEAR );
					flipLever( mapIndex-mMapWidth, effectSpawner );
					break;
				default:
					break;
			}
		} else {
			final int t = mBaseLayerTiles[mapIndex].type;
			switch( t ) {
			case 30:
			case 57:
				placeTile( mapIndex, 9, TILE_CLEAR );
				flipLever( mapIndex-mMapWidth, effectSpawner );
				break;
			case 53:
				placeTile( mapIndex, 58, TILE_CLEAR );
				break;
			case 58:
				placeTile( mapIndex, 30, TILE_CLEAR );
				break;
			default:
				break;
			}
		}
		updateEdges();
	}
	
	/**
	 * Returns true when the blast may continue past this cell. Passable cells are cleared or stop
	 * the blast by type; blocking cells are handled at the end.
	 */
	private boolean explodeTile( int tx, int ty, int exposedTop, boolean vertical, EffectSpawner effectSpawner, MapState monsters )
	{
		final int mapIndex = tx + ty * mMapWidth;
		int blockIndex1, blockIndex2;

		if( tx < 0 || tx >= mMapWidth ) return false;
		monsters.attackAt( tx, ty );
		if( !isBlockingTile( mapIndex ) ) {
			if( getTileTypeAt(mapIndex) == 23 ) return false;

			ExplosionTracker.getInstance().onExplode( mapIndex );
			if( mTopLayerTiles[mapIndex] != null ) {
				int t = mTopLayerTiles[mapIndex].type;
				switch( t ) {
				case 19:
				case 20:
				case 21:
				case 22:
					flipLever( mapIndex, effectSpawner );
					return false;
					
				case 23:
				case 29:
				case 44:
				case 51:
					return false;
					
				case 32:
				case 33:
				case 34:
				case 35:
				case 36:
				case 37:
				case 38:
					{
						BuildingManager items = BuildingManager.getInstance();
						items.decayMoney( mapIndex );
						int gold = items.getMoney( mapIndex );
						
						blockIndex1 = -1;
						blockIndex2 = -1;
						// On vertical travel gold spreads to the left and right neighbours; otherwise it
						// spreads up and down.
						if( vertical ) {
							if( tx > 0 ) blockIndex1 = mapIndex-1;
							if( tx < mMapWidth-1 ) blockIndex2 = mapIndex+1;
						} else {
							if( ty > 0 ) blockIndex1 = mapIndex-mMapWidth;
							if( ty < mMapHeight-1 ) blockIndex2 = mapIndex+mMapWidth;
						}
						
						boolean b1, b2;
						b1 = blockIndex1 != -1 && mBaseLayerTiles[blockIndex1] != null && mBaseLayerTiles[blockIndex1].type == 30
							&& ( (mTopLayerTiles[blockIndex1] == null) || isGoldTile(blockIndex1) );
						b2 = blockIndex2 != -1 && mBaseLayerTiles[blockIndex2] != null && mBaseLayerTiles[blockIndex2].type == 30
							&& ( (mTopLayerTiles[blockIndex2] == null) || isGoldTile(blockIndex2) );
						
						// A neighbour takes gold only if its base is 30 and it is empty or already
						// gold. If both qualify, each gets half, so 7 gives 3 to each. If neither
						// qualifies, the cell's money is drained.
						if( b1 || b2 ) {
							// spread the gold!
							if( b1 && b2 ) {
								if( gold == 1 ) b1 = false;
								else gold /= 2;
							}
						} else {
							items.spendMoney( mapIndex, 9999 );
						}

						if( b1 ) {
							items.addMoney( blockIndex1, gold );
							placeTile( blockIndex1, -99, goldToTileType(items.getMoney(blockIndex1)) );
						}
						if( b2 ) {
							items.addMoney( blockIndex2, gold );
							placeTile( blockIndex2, -99, goldToTileType(items.getMoney(blockIndex2)) );
						}
						
						placeTile( mapIndex, 9, TILE_CLEAR );
					}
					break;
					
				case 48:
				case 49:
				case 50:
					return false;
					
				default:	//just dig
					mTopLayerTiles[mapIndex] = null;
					break;
				}
			}

			// When the top is empty and a base exists, the cell becomes base 9, with exposedTop as
			// the top kind (4 on the first vertical step, otherwise -99), and the blast continues.
			if( mTopLayerTiles[mapIndex]==null ) {
				if( mBaseLayerTiles[mapIndex] != null ) {
					// re-expose background
					placeTile( mapIndex, 9, exposedTop );
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		
		// A blocking tile flips a lever and stops vertical travel, but horizontal travel passes
		// through it.
		if( vertical ) {
			flipLever( mapIndex, effectSpawner );
			return false;
		}
		
		return true;
	}
	
	/**
	 * Cells not open in the fog always count as traversable. Open cells are blocked by top types
	 * 44, 29, 48, 49 and 50, or by an empty base.
	 */
	public final boolean isTraversable( int mapIndex ) {
		if( !mFog.isOpen(mapIndex) ) return true;

		if( mTopLayerTiles[mapIndex] != null ) {
			int t = mTopLayerTiles[mapIndex].type;
			if( t==44 || t==29 || t==48 
				|| t==50 || t==49 ) {
				return false;
			}
		} else {
			if( mBaseLayerTiles[mapIndex] == null ) return false;
		}

		return true;
	}
	
	/**
	 * Starts a blast when the power is 1 or less, otherwise spends one power, then moves each live
	 * branch one tile. dir 0 is up, 1 right, 2 down, 3 left.
	 */
	public final void explodeDynamite( int tx, int ty, int dir, int initialPower, EffectSpawner effectSpawner, MapState monsters ) {
		// A call with zero power while both branches are finished only zeroes the power; this is
		// how the update timer ends a blast.
		boolean init = (initialPower == 0 && mExplodeTileX == -1 && mSecondExplodeTileX == -1);
		if(  init ) {
			mDynamitePower = 0;
			return;
		}
		if( mDynamitePower <= 1 ) {
			mExplodeTileX = tx;
			mExplodeTileY = ty;
			mDynamitePower = initialPower;
			mExplodeDir = dir;
			monsters.attackAt( mExplodeTileX, mExplodeTileY );
			mSecondExplodeTileX = -1;

			// a leftward blast may be redirected or split in both directions
			int strength;
			// For a leftward blast, a spread of 0 turns it right and an equal value keeps it left.
			// Any other value splits it: a second branch starts from the same tile moving right,
			// and the power becomes that value.
			if( dir == 3 && (strength = getBlastSpread(tx,ty,initialPower)) != initialPower ) {
				if( strength == 0 ) {
					mExplodeDir = 1;
				} else {
					mSecondExplodeTileX = tx;
					mDynamitePower = strength;
				}
			}
			init = true;
			mTime = 0;
		} else {
			mDynamitePower--;
		}

		int dx = 0;
		int dy = 0;
		
		switch( mExplodeDir )
		{
		case 0:
			--dy;
			break;

		case 1:
			++dx;
			break;
			
		case 2:
			++dy;
			break;
			
		case 3:
			--dx;
			break;

		default:
			break;
		}
		
		int exposedTop = -99;
		// Only the first step of vertical travel flips the origin cell and passes 4 as the top
		// kind to expose.
		if( init && dy != 0 ) {
			exposedTop = 4;
			flipLever( tx + ty * mMapWidth, effectSpawner );
		}

		if( (mExplodeTileX >= 0 || mSecondExplodeTileX >= 0) && mExplodeTileY >= 0 && (mExplodeTileY + dy < mMapHeight) ) {
			int sprite = 9;
			// The effect sprite alternates between 9 and 10 with the parity of the remaining
			// power.
			if( (mDynamitePower&1) == 0 ) {
				sprite = 10;
			}

			if( mExplodeTileX != -1 ) {
				mExplodeTileX += dx;
				mExplodeTileY += dy;
				// Effects are centred on the tile; tile (3, 2) gives pixel (196, 140).
				effectSpawner.spawn( sprite, mExplodeTileX * TILE_SIZE + (TILE_SIZE>>1), mExplodeTileY * TILE_SIZE + (TILE_SIZE>>1), 0, Integer.MAX_VALUE, 0 );

				if( explodeTile(  mExplodeTileX, mExplodeTileY, exposedTop, (dy != 0), effectSpawner, monsters ) ) {
					effectSpawner.spawnBlast( (mExplodeTileX * TILE_SIZE + (TILE_SIZE>>1)), (mExplodeTileY * TILE_SIZE + (TILE_SIZE>>1)) );
				} else {
					mExplodeTileX = -1;
				}
			}

			if( mSecondExplodeTileX != -1 ) {
				mSecondExplodeTileX -= dx;
				effectSpawner.spawn( sprite, mSecondExplodeTileX * TILE_SIZE + (TILE_SIZE>>1), mExplodeTileY * TILE_SIZE + (TILE_SIZE>>1), 0, Integer.MAX_VALUE, 0 );
				
				if( explodeTile(  mSecondExplodeTileX, mExplodeTileY, exposedTop, (dy != 0), effectSpawner, monsters ) ) {
					effectSpawner.spawnBlast( (mSecondExplodeTileX * TILE_SIZE + (TILE_SIZE>>1)), (mExplodeTileY * TILE_SIZE + (TILE_SIZE>>1)) );
				} else {
					mSecondExplodeTileX = -1;
				}
			}
		}

		updateEdges();
	}
	
	/**
	 * Neighbour types 44, 48, 49 or 50 on the left alone give 0, and on the right alone give the
	 * full power. Otherwise a solid left neighbour alone gives the power and a solid right one
	 * alone gives 0. In every other case half is returned, so 5 gives 2.
	 */
	public final int getBlastSpread(int tx, int ty, int power) {
		int l, r;
		l = tx > 0 ? getTileType( tx-1, ty ) : -1;
		r = tx < mMapWidth-1 ? getTileType( tx+1, ty ) : -1;
		
		boolean b0, b1;
		b0 = (l == 44 || l == 50 || l == 48 || l == 49);
		b1 = (r == 44 || r == 50 || r == 48 || r == 49);
		final boolean b2 = ((tx > 0) && isSolidAt(tx-1,ty));
		final boolean b3 = ((tx < mMapWidth-1) && isSolidAt(tx+1,ty));
		if( b0 && !b1 ) {
			return 0;
		} else if( !b0 && b1 ) {
			return power;
		} else if( b2 && !b3 ) {
			return power;
		} else if( b3 && !b2 ) {
			return 0;
		}
		return (power/2);
	}

	/**
	 * Types 19 to 23 count as levers. The cell's base becomes 23; a left neighbour of 21 or 14
	 * becomes 20 and of 19 becomes 22; a right neighbour of 21 or 13 becomes 19 and of 20 becomes
	 * 22. Returns whether anything changed.
	 */
	private boolean flipLever( int mapIndex, EffectSpawner effectSpawner )
	{
		int mpz = mapIndex;

		boolean isLever = false;
		final int t = getTileTypeAt(mpz);
		if( t == 19 || t == 20 || t == 21 || t == 23 || t == 22 ) {
			isLever = true;
		}
		if( isLever ) {
			final int tx = mapIndex % mMapWidth;
			final int ty = mapIndex / mMapWidth;

			final int px = ( tx * TILE_SIZE + (TILE_SIZE>>1) );
			final int py = ( ty * TILE_SIZE + (TILE_SIZE>>1) );

			effectSpawner.spawnCollapse( px, py );
			
			placeTile( mapIndex, 23, -99 );
			if( tx > 0 ) {
				mpz = getTileTypeAt( mapIndex-1 );
				if( mpz == 21 || mpz == 14 ) {
					placeTile( mapIndex-1, 20, -99 );
				} else if( mpz == 19 ) {
					placeTile( mapIndex-1, 22, -99 );
				}
			}
			if( tx < mMapWidth-1 ) {
				mpz = getTileTypeAt( mapIndex+1 );
				if( mpz == 21 || mpz == 13 ) {
					placeTile( mapIndex+1, 19, -99 );
				} else if( mpz == 20 ) {
					placeTile( mapIndex+1, 22, -99 );
				}
			}
			return true;
		}
		return false;
	}

	public final int getTileType( int tx, int ty ) {
		return getTileTypeAt( tx + ty * mMapWidth );	
	}
	
	/**
	 * Returns -1 for an empty cell. There is no bounds check, so callers must pass an index inside
	 * the grid.
	 */
	public final int getTileTypeAt( int mapIndex )
	{
		if( mTopLayerTiles[mapIndex] != null ) {
			return mTopLayerTiles[mapIndex].type;
		} else if( mBaseLayerTiles[mapIndex] != null ) {
			return mBaseLayerTiles[mapIndex].type;
		} else 
		return -1;
	}
	
	public final int getBaseTileType( int mapIndex ) {
		return ( mBaseLayerTiles[mapIndex] != null ) ? mBaseLayerTiles[mapIndex].type : -1;
	}
	
	public final boolean isBlockingAt( int tx, int ty ) {
		return isBlockingTile( tx + ty * mMapWidth );
	}
	
	public final boolean isBlockingTile( int mapIndex )
	{
		int t = getTileTypeAt( mapIndex );
		if( t == 19 || t == 20 || t == 21 ||
			t == 13 || t == 14 || t == 15 ||
			t == 16 || t == 12 || t == 11 ||
			t == 22 || t == 10 ) {
			return true;
		}
		return false;
	}

	public final boolean isNextToType( int mapIndex, int type ) {
		if( getTileTypeAt(mapIndex - 1) == type ) return true;
		if( getTileTypeAt(mapIndex + 1) == type ) return true;
		if( getTileTypeAt(mapIndex - mMapWidth) == type )  return true;
		if( getTileTypeAt(mapIndex + mMapWidth) == type )  return true;
		return false;
	}

	/**
	 * Unlike getTileTypeAt, this call checks bounds, so it is safe one row outside the map.
	 */
	public final boolean isLiquidTile( int mapIndex )
	{
		if( mapIndex < 0 || mapIndex >= (mMapHeight * mMapWidth) )
			return false;

		int t = getTileTypeAt( mapIndex );
		return ( t == 4 || t == 5 || t == 6 );
	}
	
	public final boolean isWalkable( int mapIndex ) {
		return isWalkableAt( mapIndex % mMapWidth, mapIndex / mMapWidth );
	}
	
	/**
	 * True only for a walkable cell with solid cells directly above and below.
	 */
	public final boolean isSafeToStand( int mapIndex )
	{
		if( mapIndex >= getTileCount() ) return false;

		return (isWalkable(mapIndex)) && (isSolid(mapIndex-mMapWidth)) && isSolid(mapIndex+mMapWidth);
	}
	
	/**
	 * Row 0 and column 0 are excluded, as are wall, lever and other blocking types.
	 */
	public final boolean isOpenFloorAt( int tx, int ty )
	{
		if( (tx <= 0 || tx >= mMapWidth) )
		{
			return false;
		}
		else if( (ty <= 0 || ty >= mMapHeight) )
		{
			return false;
		}
		final int t = getTileType( tx, ty );
		return !(t==12 || t==13 || t==14 || t==15
				|| t == 16 || t == 17 || t == 18
						|| t==21 || t==19 || t==20 || t == 23 || t == 22 || t == 29);
	}
	
	/**
	 * Rebuilds the tiles of interior walkable cells from their walkable neighbours: base 8 with
	 * top 4 or 6, or base 1 with the top cleared. Fog is left alone, and restore is set, so a
	 * pending kind may be recorded. For the last row, the index below maps to y equal to the map
	 * height, which isWalkableAt rejects.
	 */
	private void updateEdges() {
		final int width = mMapWidth;
		boolean prevl,prevr,prevu,prevd;
		int mapIndex;
		for( int y = 1; y < mMapHeight; y++ ) {
			mapIndex = y * width + 1;
			for( int x = 1; x < width-1; ++x ) {
				if( isWalkable(mapIndex) ) {
					prevl = isWalkable(mapIndex-1);
					prevr = isWalkable(mapIndex+1);
					prevu = isWalkable(mapIndex-width);
					prevd = isWalkable( mapIndex+width );
				
					if( prevu ) {
						if( prevd ) {
							if( !prevl && !prevr ) {
								if( (isLiquidTile(mapIndex-width)) && (getTileTypeAt(mapIndex-width) != 6) )   {
									placeTile( mapIndex, 8, 4, false, true );
								} else {
									placeTile( mapIndex, 8, 4, false, true );
								}
							} else {
								placeTile( mapIndex, 8, 6, false, true );
							}
						} else {
							placeTile( mapIndex, 8, 6, false, true );
						}
					} else if( (getTileTypeAt(mapIndex-width) == 23) ) {
						placeTile( mapIndex, 8, 4, false, true );
					} else if( prevd ) {
						placeTile( mapIndex, 1, TILE_CLEAR, false, true );
					}
				}
				
				++mapIndex;
			}
		}
	}
 
	/**
	 * Returns 31 + i for the first level i whose threshold is at least the amount, so anything up
	 * to VEIN_GOLD_AMOUNTS[0] gives 31. Amounts above every level get the last type; zero clears the
	 * top tile.
	 */
	private static int goldToTileType( int amount )
	{
		if( amount == 0 ) return TILE_CLEAR;
		for( int i = 0; i < GameTables.VEIN_GOLD_AMOUNTS.length; ++i ) {
			if( amount <= GameTables.VEIN_GOLD_AMOUNTS[i] ) {
				return (31 + i);
			}
		}
		return 31 + GameTables.VEIN_GOLD_AMOUNTS.length - 1;
	}

	public final FogMap getFogLayer() {
		return mFog;
	}

	public final int getProgress() { return mProgress; }
	/**
	 * Stores m - 3 if it beats the current value, so 10 stores 7; progress never decreases.
	 */
	public final void updateProgress( int m )
	{
		m += 1;
		m -= 4;
		if( m > mProgress )
		{ mProgress = m; }
	}

	public final void resetFogAt( int mapIndex ) {
		mFog.resetFog( mapIndex );
	}
	public final void uncoverAt( int mapIndex ) {
		mFog.spreadFog( mapIndex );
	}
	
	/**
	 * Returns the pending kind once and resets it to -1, so a second call sees none.
	 */
	public final int takePendingKind() {
		final int p = mPendingKind;
		mPendingKind = -1;
		return p;
	}
	
	public final boolean isRevealed( int index ) {
		if( mFog.isOpen(index) ) {
			return true;
		}
		return false;
	}

}
