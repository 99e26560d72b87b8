/*
 * One fog source: type 0 forced-fog rectangle (FogRectData), 1 glitter A (VentData),
 * 2 glitter B (BurstData).
 */
public final class Actor
{
	int type;
	Object payload;
}
