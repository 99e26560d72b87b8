/*
 * Short-lived effects over the map: floating numbers (kinds 12 gold, 13 energy, 16 seconds,
 * 17 items), flying debris, gold flying to a screen target (kind 15), and one-spot flashes. No
 * effect art ships, so each is drawn as a flat rectangle or as text. Positions are map pixels;
 * the target of kind 15 is in screen pixels.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectSpawner
{
	private static final int MAX = 64;
	// Per effect: kind (-1 free), mode (0 number, 1 debris, 2 flying to a target, 3 flash), x, y,
	// a, b, value, age, life
	private final int[][] effects = new int[MAX][9];

	public EffectSpawner( int unused )
	{
		reset();
	}

	public final void reset()
	{
		for( int i = 0; i < MAX; i++ ) {
			effects[i][0] = -1;
		}
	}

	private void add( int kind, int mode, int x, int y, int a, int b, int value, int life )
	{
		for( int i = 0; i < MAX; i++ ) {
			int[] e = effects[i];
			if( e[0] == -1 ) {
				e[0] = kind; e[1] = mode; e[2] = x; e[3] = y; e[4] = a; e[5] = b; e[6] = value; e[7] = 0; e[8] = life;
				return;
			}
		}
	}

	/** A floating number, value signed. */
	public final void spawn( int kind, int x, int y, int value )
	{
		add( kind, 0, x, y, 0, 0, value, 1000 );
	}

	/**
	 * marker Integer.MIN_VALUE: a moving effect, debris with speed (a, b) in pixels per second,
	 * or for kind 15 gold flying to the screen point (a, b); Integer.MAX_VALUE: a flash at (x, y).
	 */
	public final void spawn( int kind, int x, int y, int a, int marker, int b )
	{
		if( marker == Integer.MAX_VALUE ) {
			add( kind, 3, x, y, 0, 0, 0, 300 );
		} else if( kind == 15 ) {
			add( kind, 2, x, y, a, b, 0, 500 );
		} else {
			add( kind, 1, x, y, a, b, 0, 1000 );
		}
	}

	public final void spawnDust( int x, int y )
	{
		for( int i = 0; i < 4; i++ ) {
			add( i, 1, x, y, MathUtil.nextRandom() % 160 - 80, -100 - MathUtil.nextRandom() % 100, 0, 1000 );
		}
	}

	public final void spawnBlast( int x, int y )
	{
		add( 9, 3, x, y, 0, 0, 0, 300 );
	}

	public final void spawnCollapse( int x, int y )
	{
		add( 10, 3, x, y, 0, 0, 0, 300 );
	}

	/**
	 * Ages every effect; returns 15 when gold flying to its target arrived in this step, else 0.
	 */
	public final int update( int step, boolean nearTop )
	{
		int result = 0;
		for( int i = 0; i < MAX; i++ ) {
			int[] e = effects[i];
			if( e[0] != -1 ) {
				e[7] += step;
				if( e[7] >= e[8] ) {
					if( e[0] == 15 && e[1] == 2 ) {
						result = 15;
					}
					e[0] = -1;
				}
			}
		}
		return result;
	}

	public final void paint( Graphics g, int viewX, int viewY )
	{
		for( int i = 0; i < MAX; i++ ) {
			int[] e = effects[i];
			if( e[0] == -1 ) {
				continue;
			}
			int t = e[7];
			int x = e[2] - viewX;
			int y = e[3] - viewY;
			switch( e[1] ) {
			case 0:
				GameScreen.smallFont.drawString( g, (e[6] > 0 ? "+" : "") + e[6], x, y - t * 30 / 1000, Graphics.HCENTER | Graphics.BOTTOM );
				break;
			case 1:
				g.setColor( 0x6B4A2B );
				g.fillRect( x + e[4] * t / 1000 - 2, y + e[5] * t / 1000 + 200 * t / 1000 * t / 1000 - 2, 4, 4 );
				break;
			case 2:
				g.setColor( 0xFFD700 );
				g.fillRect( x + (e[4] - x) * t / e[8] - 4, y + (e[5] - y) * t / e[8] - 4, 8, 8 );
				break;
			default:
				g.setColor( 0xFFFFFF );
				g.fillRect( x - 8, y - 8, 16, 16 );
				break;
			}
		}
	}
}
