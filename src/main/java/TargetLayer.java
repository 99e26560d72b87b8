/*
 * Targets of a level; each holds its {x,y} position.
 */
public final class TargetLayer
{
	Target[] targets;
}
