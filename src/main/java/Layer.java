/*
 * One layer of a level: its type (0 objects, 1 map, 3 cave-ins, 6 fog sources, 7 targets,
 * 8 checkpoints) and the record of that type.
 */
public final class Layer
{
	int type;
	Object data;
}
