/*
 * Top tiles of a level (gold, rock, chests and the like), row-major: the same shape as MapLayer.
 */
public final class ObjectLayer extends MapLayer
{
}
