/*
 * Rectangle {x,y,w,h} of forced fog.
 */
public final class FogRectData
{
	byte[] data;
}
