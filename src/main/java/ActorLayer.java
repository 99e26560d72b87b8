/*
 * Fog sources of a level: forced-fog rectangles and glitters, read by FogMap.
 */
public final class ActorLayer
{
	Actor[] actors;
}
