/*
 * One tile of the tile set: its type and its image. No tile art ships, so resolve gives a blank
 * 56 x 56 placeholder, a flat rectangle whose colour follows the type.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tile
{
	int type;
	Image image;

	public Tile( int type )
	{
		this.type = type;
	}

	public final void resolve( LoadListener listener )
	{
		image = Image.createImage( 56, 56 );
		Graphics g = image.getGraphics();
		g.setColor( (type * 0x2F4F6B + 0x404040) & 0xFFFFFF );
		g.fillRect( 0, 0, 56, 56 );
	}
}
