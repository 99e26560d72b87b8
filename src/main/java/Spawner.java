/*
 * Cave-ins. A cave-in starts in a tunnel cell near the digger (one of the level's listed cells, or
 * any tunnel cell when none are listed) and ages: GameScreen counts its age up to 20 with the
 * digger's moves, then update counts it on to 30 every speed ms; one step after 30 the cell
 * fills with dirt. Up to 20 cave-ins run at once; a free slot holds tile -1.
 */
import javax.microedition.lcdui.Graphics;

public final class Spawner
{
	public int[] tiles = new int[20];
	public int[] ages = new int[20];
	private int[] timers = new int[20];
	private byte[] cells;
	private int rate, maxCount, minDepth, maxDepth, speed, strength, offset;

	/**
	 * cells holds x,y pairs (x before widening, shifted by xOffset); rate is the chance in percent
	 * that a move starts a cave-in; strength is the largest distance in tiles from the digger;
	 * minDepth and maxDepth bound the rows.
	 */
	public Spawner( int mapWidth, byte[] cells, int rate, int maxCount, int minDepth, int maxDepth, int speed, int strength, int xOffset )
	{
		this.cells = cells;
		this.rate = rate;
		this.maxCount = Math.min( maxCount, 20 );
		this.minDepth = minDepth;
		this.maxDepth = maxDepth;
		this.speed = speed;
		this.strength = strength;
		this.offset = xOffset;
		for( int n = 0; n < 20; n++ ) {
			tiles[n] = -1;
		}
	}

	/**
	 * Maybe starts one cave-in near (px, py); extra raises the chance in percent. Nothing starts
	 * while shielded.
	 */
	public final void spawnAround( TileMap map, int extra, int px, int py, boolean shielded )
	{
		if( shielded || MathUtil.nextRandom() % 100 >= rate + extra ) {
			return;
		}
		int free = -1;
		int count = 0;
		for( int n = 19; n >= 0; n-- ) {
			if( tiles[n] == -1 ) {
				free = n;
			} else {
				count++;
			}
		}
		if( free == -1 || count >= maxCount ) {
			return;
		}
		for( int attempt = 0; attempt < 10; attempt++ ) {
			int x, y;
			if( cells != null ) {
				int pair = MathUtil.nextRandom() % (cells.length / 2);
				x = cells[pair * 2] + offset;
				y = cells[pair * 2 + 1];
			} else {
				x = px - strength + MathUtil.nextRandom() % (strength * 2 + 1);
				y = py - strength + MathUtil.nextRandom() % (strength * 2 + 1);
			}
			int tile = x + y * map.getMapWidth();
			if( Math.abs( x - px ) <= strength && Math.abs( y - py ) <= strength && y >= minDepth && y <= maxDepth
					&& map.isWalkableAt( x, y ) && BuildingManager.getInstance().getType( tile ) != 0 && !isActive( tile ) ) {
				tiles[free] = tile;
				ages[free] = 0;
				timers[free] = 0;
				return;
			}
		}
	}

	private boolean isActive( int tile )
	{
		for( int n = 0; n < 20; n++ ) {
			if( tiles[n] == tile ) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ages cave-ins of age 20 and more; returns true when one filled its cell.
	 */
	public final boolean update( int step, TileMap map, EventLog log )
	{
		boolean changed = false;
		for( int n = 0; n < 20; n++ ) {
			if( tiles[n] != -1 && ages[n] >= 20 ) {
				timers[n] += step;
				if( timers[n] >= speed ) {
					timers[n] = 0;
					ages[n]++;
					if( ages[n] > 30 ) {
						map.placeTile( tiles[n], 30, -98 );
						tiles[n] = -1;
						changed = true;
					}
				}
			}
		}
		return changed;
	}

	public final void remove( int tile )
	{
		for( int n = 0; n < 20; n++ ) {
			if( tiles[n] == tile ) {
				tiles[n] = -1;
			}
		}
	}

	/** Cracks over each cave-in in view, growing with its age. */
	public final void paint( Graphics g, TileMap map )
	{
		g.setColor( 0x3A2A1A );
		for( int n = 0; n < 20; n++ ) {
			if( tiles[n] != -1 && map.isRevealed( tiles[n] ) ) {
				int x = tiles[n] % map.getMapWidth() * 56 - map.getScrollX();
				int y = tiles[n] / map.getMapWidth() * 56 - map.getScrollY();
				g.fillRect( x, y, 56, Math.min( ages[n], 30 ) * 56 / 60 );
			}
		}
	}
}
