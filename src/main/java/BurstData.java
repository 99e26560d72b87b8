/*
 * Position {x,y} of a glitter of kind B.
 */
public final class BurstData
{
	byte[] data;
}
