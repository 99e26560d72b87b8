/*
 * Cave-in settings of a level, passed to Spawner: the cells where cave-ins may start (x,y pairs,
 * or null for any tunnel cell) and their timing.
 */
public final class SpawnLayer
{
	byte[] cells;
	int rate;
	int maxCount;
	int minDepth;
	int maxDepth;
	int speed;
	int strength;
}
