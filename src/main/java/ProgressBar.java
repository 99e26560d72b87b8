/*
 * Shows a message box that grows out of the screen centre, stays up until dismissed, then shrinks
 * away. advance moves progress from 0 to 300 and back through FILLING, DISPLAYING, EMPTYING and
 * DONE. paint scales a tiled frame by progress and shows the message Menu only while DISPLAYING.
 * Input reaches the menu only in that state, and a select or close event starts the shrink.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBar
{

    /**
     * Centres the box vertically. Types 0 and 1 load eight frame tiles each; type 2 has no frame.
     */
    private ProgressBar( int width, int height, int type )
    {
        this.width = width;
        this.height = height;
        this.type = type;
        top = ( Display2.getHeight() >> 1 ) - ( height >> 1 );
        progress = 0;
        state = STATE_FILLING;
        content = null;
        if ( this.type != 2 )
        {
            tiles = new Animation[tileIds[type].length];
            for ( int i = 0; i < tiles.length; i++ )
                tiles[i] = AnimationCache.getAnimation( tileIds[type][i] );

        }
    }

    // the width argument is ignored; this variant always uses a width of 252
    ProgressBar( int width, int height, int top, int msgId )
    {
        this( 252, height, 0, top, -1, msgId );
    }

    /**
     * A top of -1 keeps the centred position. The message is msgId1 followed by msgId2, or
     * whichever of the two is not -1.
     */
    ProgressBar( int width, int height, int type, int top, int msgId1, int msgId2 )
    {
        this( width, height, type );
        if ( top != -1 )
            this.top = top;
        content = new Menu();
        content.setLayout(1, 4, 3);
        content.setFonts( GameScreen.titleFont, GameScreen.bannerFont, GameScreen.textFont );
        content.setStyle( 2 );
        content.setFonts(GameScreen.textFont, GameScreen.textFont, null);
        if ( msgId1 != -1 )
            if ( msgId2 != -1 )
                content.addItem( 0, 1, new StringBuffer().append( Display2.getText(msgId1) ).append( Display2.getText(msgId2) ).toString(), (Image [])null, -1 );
            else
            content.addItem( 0, 1, Display2.getText(msgId1), (Image [])null, -1 );
        else
            content.addItem( 0, 1, Display2.getText(msgId2), (Image [])null, -1 );
        // A height of -1 sizes the box to the menu's measured height for this width, passing 90
        // percent of the screen height, e.g. 576 on a 640-pixel screen.
        if ( height == -1 )
        {
            int h = content.measureHeight( width, ( Display2.getHeight() * 90 ) / 100 );
            content.setSize( width, h );
            this.height = h;
        } else
        {
            content.setSize( width, height );
        }
        content.show();
    }

    public final int getProgress()
    {
        return progress;
    }

    public final void paint( Graphics g )
    {
        // Nothing is drawn below a quarter of full progress.
        if ( progress < 75 )
            return;
        if ( type != 2 )
        {
            int screenHeight = Display2.getHeight();
            // The frame grows in proportion to progress, so at 150 of 300 it is half the full
            // width and height. x centres it on the 360-pixel screen.
            int w = Math.min( width, ( width * Math.abs( progress ) ) / 300 );
            int h = Math.min( height, ( height * Math.abs( progress ) ) / 300 );
            int x = 180 - ( w >> 1 );
            int y = top;
            g.setColor( colors[type] );
            g.fillRect( x, y, w, h );
            // Each edge loop is clipped to the frame so the last tile cannot overrun a corner.
            // Tiles 0 and 4 are the top and bottom edges, 2 and 6 the right and left edges, and 1,
            // 3, 5 and 7 the corners.
            g.setClip( x, 0, w, screenHeight );
            for ( int l = x; l < x + w; l += tiles[0].getWidth() )
            {
                tiles[0].draw( g, l, y );
                tiles[4].draw( g, l, y + h );

            }

            g.setClip( 0, y, 360, h );
            for ( int i1 = y; i1 < y + h; i1 += tiles[2].getHeight() )
            {
                tiles[2].draw( g, x + w, i1 );
                tiles[6].draw( g, x, i1 );

            }

            // Resets the clip to the full screen, not to the caller's clip.
            g.setClip( 0, 0, 360, screenHeight );
            tiles[1].draw( g, x + w, y );
            tiles[3].draw( g, x + w, y + h );
            tiles[5].draw( g, x, y + h );
            tiles[7].draw( g, x, y );
        }
        if ( content != null )
        {
            if ( state == STATE_DISPLAYING )
                content.paint( g, 180 - width / 2, top );
        }
    }

    /**
     * Filling and emptying move progress by t, clamped to 0 through 300, and reaching a limit
     * changes state. DONE ignores time.
     */
    public final void advance( int t )
    {
        switch ( state )
        {
            case STATE_FILLING:
                progress = Math.min( progress + t, 300 );
                if ( progress == 300 )
                {
                    setState( STATE_DISPLAYING );
                    return;
                }
                break;

            case STATE_DISPLAYING:
                elapsed += t;
                if ( content != null )
                    content.update( t );
                break;

            case STATE_EMPTYING:
                progress = Math.max( progress - t, 0 );
                if ( progress == 0 )
                {
                    setState( STATE_DONE );
                    return;
                }
                break;
        }
    }

    /**
     * Event types 0 and 1 go to the menu, except game action 53 on type 0, which starts the
     * shrink. Type 3 with code 1 also starts the shrink.
     */
    public final void handleKey( int c, int i )
    {
        if ( state == STATE_DISPLAYING )
        {
            switch ( i )
            {
                case 0:
                case 1:
                    switch ( Display2.getGameAction( c ) )
                    {
                        case 53: // '5'
                            if ( i == 0 )
                                setState( STATE_EMPTYING );
                            break;

                        default:
                            if ( content != null )
                                content.keyEvent( c, i );
                    }
                    break;

                case 3:
                    if ( c == 1 )
                        setState( STATE_EMPTYING );
                    break;
            }
            return;
        }
    }

    public final void handlePointer( int x, int y, int i )
    {
        if ( state == STATE_DISPLAYING )
        {
            if ( ( i == 0 || i == 1 ) && content != null )
                content.pointerEvent( x, y, i );
            return;
        }
    }

    public final void close()
    {
        setState( STATE_EMPTYING );
    }

    /**
     * Entering DISPLAYING forces full progress so the frame is complete even when the state is set
     * directly.
     */
    private void setState( int state )
    {
        if ( state == STATE_DISPLAYING )
            progress = 300;
        this.state = state;
    }

    public final int getState() {
        return state;
    }

    public final void refresh() {
        content.addCommand(1, 0);
        content.show();
    }

    public static final int STATE_FILLING = 1;
    public static final int STATE_DISPLAYING = 2;
    public static final int STATE_EMPTYING = 3;
    public static final int STATE_DONE = 0;
    private int width;
    private int height;
    private int top;
    private int state;
    private int progress;
    private int elapsed;
    private int type;
    private Menu content;
    /**
     * Fill colour per type. tileIds has rows only for types 0 and 1, which paint needs whenever
     * the type is not 2.
     */
    private static final int colors[] = { 0xffffff, 0x904c23, 0xffffff };
    private static int tileIds[][] = {
        {
            0x1002b, 0x1002c, 0x1002d, 0x1002e, 0x1002f, 0x10030, 0x10031, 0x10032
        }, {
            0x10033, 0x10034, 0x10035, 0x10036, 0x10037, 0x10038, 0x10039, 0x1003a
        }
    };
    private Animation tiles[];

}
