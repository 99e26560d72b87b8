public final class ItemList
{

    public ItemList(Tile tiles[], int xMax, int yMax)
    {
        // Keeps the caller's array itself; later element changes show through tiles.
        this.tiles = tiles;
    }

    final Tile tiles[];
}
