/*
 * Top tiles of a level (gold, rock, chests and the like), row-major.
 */
public final class ObjectLayer
{
	int width;
	int height;
	Tile[] tiles;
}
