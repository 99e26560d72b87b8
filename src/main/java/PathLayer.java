/*
 * Checkpoints of a level, in the order they are reached.
 */
public final class PathLayer
{
	PathPoint[] points;
}
