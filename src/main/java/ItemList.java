public final class ItemList
{

    public ItemList(Tile tiles[], int xMax, int yMax)
    {
        // Keeps the caller's array itself; later element changes show through items.
        items = tiles;
    }

    final Tile items[];
}
