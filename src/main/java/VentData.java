/*
 * Position {x,y} of a glitter of kind A.
 */
public final class VentData
{
	byte[] data;
}
