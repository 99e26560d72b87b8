/*
 * Loading context of one level load, handed to the tile set, the level data and each tile; it
 * carries nothing.
 */
public final class LoadListener
{
}
