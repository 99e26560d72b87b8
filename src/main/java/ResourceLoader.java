/*
 * The tile set: groups of tiles read from one resource. Format: group count, then per group a
 * tile count and one type byte per tile.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class ResourceLoader
{
	ItemList[] groups;

	public ResourceLoader( int resId, LoadListener listener )
	{
		DataInputStream in = new DataInputStream( new ByteArrayInputStream( Display2.loadBlock( resId ) ) );
		try {
			groups = new ItemList[in.readByte()];
			for( int g = 0; g < groups.length; g++ ) {
				Tile[] tiles = new Tile[in.readUnsignedByte()];
				for( int n = 0; n < tiles.length; n++ ) {
					tiles[n] = new Tile( in.readByte() );
				}
				groups[g] = new ItemList( tiles, tiles.length, 1 );
			}
		} catch( IOException e ) {
			groups = new ItemList[0];
		}
	}
}
