/*
 * Base tiles of a level, row-major; its size is the level's size.
 */
public class MapLayer
{
	int width;
	int height;
	Tile[] tiles;
}
