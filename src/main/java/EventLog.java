/*
 * Per-cell hazards. Sources are added at load: kind 0 (from tile 24) is a harmful spot, hazard 2
 * on its cell; kind 10 (from tile 51) is a gas vent that is quiet (hazard 10 on its cell) and
 * blows for 2 s out of every 4 s: then its cell is harmful (11) and its walkable neighbours hold
 * gas (12), which knocks creatures away and is fatal to a blast. A cell without hazard holds -1.
 */
import javax.microedition.lcdui.Graphics;

public final class EventLog
{
	private static EventLog instance;
	private int[] sources = new int[0];
	private int[] kinds = new int[0];
	private int[] hazards;
	private int columns;
	private int timer;

	public static EventLog getInstance()
	{
		if( instance == null ) {
			instance = new EventLog();
		}
		return instance;
	}

	public final void reset()
	{
		sources = new int[0];
		kinds = new int[0];
		hazards = null;
		timer = 0;
	}

	public final void add( int tile, int kind, int columns )
	{
		int n = sources.length;
		int[] s = new int[n + 1];
		int[] k = new int[n + 1];
		System.arraycopy( sources, 0, s, 0, n );
		System.arraycopy( kinds, 0, k, 0, n );
		s[n] = tile;
		k[n] = kind;
		sources = s;
		kinds = k;
		this.columns = columns;
	}

	public final int getHazard( int tile )
	{
		if( hazards == null || tile < 0 || tile >= hazards.length ) {
			return -1;
		}
		return hazards[tile];
	}

	/** True on any hazard cell; the digger walks slower there. */
	public final boolean isSet( int tile )
	{
		return getHazard( tile ) != -1;
	}

	/** One turn: lays the hazards out again over the map as it now is. */
	public final void refresh( TileMap map )
	{
		boolean blowing = timer % 4000 >= 2000;
		hazards = new int[map.getTileCount()];
		for( int i = hazards.length - 1; i >= 0; i-- ) {
			hazards[i] = -1;
		}
		for( int n = 0; n < sources.length; n++ ) {
			int tile = sources[n];
			if( kinds[n] == 0 ) {
				hazards[tile] = 2;
			} else if( !blowing ) {
				hazards[tile] = 10;
			} else {
				hazards[tile] = 11;
				int x = tile % columns;
				int y = tile / columns;
				if( map.isWalkableAt( x - 1, y ) ) hazards[tile - 1] = 12;
				if( map.isWalkableAt( x + 1, y ) ) hazards[tile + 1] = 12;
				if( map.isWalkableAt( x, y - 1 ) ) hazards[tile - columns] = 12;
				if( map.isWalkableAt( x, y + 1 ) ) hazards[tile + columns] = 12;
			}
		}
	}

	/**
	 * Runs the vents' clock; returns true when a vent started blowing, so creatures in the gas can
	 * be knocked away.
	 */
	public final boolean update( int step, TileMap map, EffectSpawner effects )
	{
		boolean wasBlowing = timer % 4000 >= 2000;
		timer += step;
		boolean blowing = timer % 4000 >= 2000;
		if( hazards == null || wasBlowing != blowing ) {
			refresh( map );
			return blowing;
		}
		return false;
	}

	/** A flat strip over each hazard cell that is in view and not under fog. */
	public final void paint( Graphics g, int viewX, int viewY, TileMap map, FogMap fog )
	{
		if( hazards == null ) {
			return;
		}
		for( int i = hazards.length - 1; i >= 0; i-- ) {
			if( hazards[i] != -1 && !fog.isFogged( i ) ) {
				g.setColor( hazards[i] == 12 ? 0x7FBF3F : hazards[i] == 10 ? 0x607060 : 0xBF3F3F );
				g.fillRect( i % columns * 56 - viewX, i / columns * 56 - viewY + 44, 56, 12 );
			}
		}
	}
}
