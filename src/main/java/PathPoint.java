/*
 * One checkpoint; info is its PathPointInfo.
 */
public final class PathPoint
{
	Object info;
}
