/*
 * Hook called for each cell a blast reaches; no blast sound or effect ships, so it does nothing.
 */
public final class ExplosionTracker
{
	private static ExplosionTracker instance;

	public static ExplosionTracker getInstance()
	{
		if( instance == null ) {
			instance = new ExplosionTracker();
		}
		return instance;
	}

	public final void onExplode( int mapIndex )
	{
	}
}
