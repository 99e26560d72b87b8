/*
 * Builds one info menu per configured outbound link, plus help and exit menus, and opens a chosen
 * link. init reads a packed table of text and image ids, and loadLinks parses a delimited link
 * attribute with per-index overrides. buildMenus keeps only menus whose link is not null,
 * compacting links and menus into parallel arrays of linkCount entries. The menus, links and arrow
 * images stay in static fields.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class MenuScreen
    implements Runnable
{

    /**
     * Opens pendingUrl, which must be set first, and sets status to -1 if that fails.
     */
    public final void run()
    {
        boolean opened = GameMidlet.openUrl( pendingUrl );
        if ( !opened )
            status = -1;
    }

    /**
     * Returns one entry per segment of attribute 5 split on "!.!". Null drops the menu, "nolink"
     * keeps it without a link, and anything else is a URL. Without the attribute it returns a
     * single "none".
     */
    private static String[] loadLinks()
    {
        String rawLinks = Display2.getAttribute(5);
        if ( rawLinks == null )
            return new String[] {
                "none"
            };
        String sep = "!.!";
        int s = 0;
        int e = 0;
        int links_count = 0;
        // Counts segments: "a!.!b" gives 2, but a trailing separator adds none, so "a!.!" gives 1
        // and an empty string gives 0.
        for ( int i = e; i < rawLinks.length(); i = e + sep.length() )
        {
            links_count++;
            e = rawLinks.indexOf( sep, i );
            if ( e == -1 )
                break;
        }

        String contentLinks[] = new String[links_count];
        s = 0;
        String language = Display2.getText(449);
        for ( int i = 0; i < links_count; i++ )
        {
            e = rawLinks.indexOf( sep, s );
            if ( e == -1 )
                e = rawLinks.length();
            // Adjacent separators give an empty segment, which is treated as "nolink".
            if ( s < e )
            {
                String url = rawLinks.substring( s, e );
                if ( "none".equals( url ) )
                {
                    contentLinks[i] = null;
                } else
                if ( "nolink".equals( url ) )
                {
                    contentLinks[i] = "nolink";
                } else
                {
                    // Each query parameter the URL lacks is appended with a leading &.
                    if ( url.indexOf( "aid=" ) == -1 )
                        url = new StringBuffer().append( url ).append( "&aid=" ).append(4).toString();
                    if ( url.indexOf( "clk=" ) == -1 )
                        url = new StringBuffer().append( url ).append( "&clk=" ).append(0).toString();
                    if ( url.indexOf( "car=" ) == -1 )
                        url = new StringBuffer().append( url ).append( "&car=" ).append( Display2.getAttribute(2) ).toString();
                    if ( url.indexOf( "lng" ) == -1 )
                        url = new StringBuffer().append( url ).append( "&lng=" ).append(language).toString();
                    contentLinks[i] = url;
                }
            } else
            {
                contentLinks[i] = "nolink";
            }
            // A non-empty setting for this index replaces the parsed entry after trimming. "none",
            // or a value equal to attribute 25, becomes null and drops the menu.
            String goto_outlink_option = Display2.getSetting( new StringBuffer().append( "DCHOC-GMG-" ).append( i ).toString() );
            if ( goto_outlink_option != null && !goto_outlink_option.equals( "" ) )
            {
                goto_outlink_option = goto_outlink_option.trim();
                if ( goto_outlink_option.equals( "none" ) || goto_outlink_option.equals( Display2.getAttribute(25) ) )
                    goto_outlink_option = null;
                contentLinks[i] = goto_outlink_option;
            }
            s = e + sep.length();
        }

        return contentLinks;
    }

    /**
     * Reads a count byte and then four ints per menu. They are stored column-wise, so menuData[j]
     * holds field j for every menu. An IOException ends reading silently.
     */
    public static void init()
    {
        byte data[] = Display2.loadBlock(0x10010);
        ByteArrayInputStream bais = new ByteArrayInputStream( data );
        DataInputStream dis = new DataInputStream( bais );
        try
        {
            byte num_menus = dis.readByte();
            menuData = new int[4][num_menus];
            for ( int i = 0; i < num_menus; i++ )
            {
                for ( int j = 0; j < 4; j++ )
                    menuData[j][i] = dis.readInt();

            }

            dis.close();
            bais.close();
        }
        catch ( IOException e )
        {
        }
        Display2.setSoftKey( 34, 448, 0 );
        String contentLinks[] = loadLinks();
        // Block field order: 0 body text id, 1 title text id, 2 icon image id, 3 title image id.
        buildMenus(menuData[1], menuData[3], menuData[0], menuData[2], contentLinks, 34, 5);
    }

    private static void buildMenus(int menu_text[], int img_id[], int body_text[], int img2_id[], String contentLinks[],
        int scr_offset, int hmargin)
    {
        int menus_count = menu_text.length;
        String names[] = new String[menus_count];
        Image files[] = new Image[menus_count];
        String descriptions[] = new String[menus_count];
        Image files2[] = new Image[menus_count];
        for ( int i = 0; i < menus_count; i++ )
        {
            names[i] = Display2.getText(menu_text[i]);
            files[i] = Animation.loadImage(img_id[i]);
            descriptions[i] = Display2.getText(body_text[i]);
            files2[i] = Animation.loadImage(img2_id[i]);

        }

        // From here the link list, not the menu table, sets the iteration count, so it must be no
        // longer than the menu table.
        String links[] = contentLinks;
        menus_count = links.length;
        MenuScreen.links = links;
        linkCount = 0;
        for ( int i = 0; i < links.length; i++ )
            if ( links[i] != null )
                linkCount++;

        scrY = scr_offset;
        int scrl_width = 0;
        // Arrows load only when more than one menu survives. Their widths plus 5 pixels on each
        // side come off the 360-pixel menu width: two 12-pixel arrows leave 326.
        if ( linkCount > 1 )
        {
            leftArrow = Animation.loadImage(0x1000e);
            rightArrow = Animation.loadImage(0x1000f);
            scrl_width = leftArrow.getWidth() + rightArrow.getWidth() + 5 * 2;
        }
        MenuScreen.links = new String[linkCount];
        menus = new Menu[linkCount];
        int new_j = 0;
        int j;
        for ( int i = 0; i < menus_count; i++ )
        {
            // Null links skip their menu. new_j is the compacted index shared by links and menus.
            if ( links[i] == null )
                continue;
            j = new_j;
            MenuScreen.links[new_j] = links[i];
            int largeItems = 0;
            Image img = null;
            if ( files[i] != null )
                img = files[i];
            String text = null;
            if ( names[i] != null )
                text = names[i];
            Image icon = null;
            // A second image switches to large items and puts the icon first, which moves the
            // description to item 1.
            if ( files2[i] != null )
            {
                icon = files2[i];
                largeItems = 1;
            }
            String desc = null;
            if ( descriptions[i] != null )
                desc = new StringBuffer().append( descriptions[i] ).append( Display2.getAttribute(2) ).toString();
            Menu mainMenu = new Menu();
            mainMenu.setLayout(1, 2, largeItems);
            mainMenu.setTitle(text, img, 1);
            if ( icon != null )
            {
                mainMenu.addItem( 0, 1, null, new Image[] {
                    icon
                }, 0);
                mainMenu.addItem( 1, 1, desc, null, 0);
            } else
            {
                mainMenu.addItem( 0, 1, desc, null, 0);
            }
            mainMenu.addCommand( 34, 0);
            mainMenu.addCommand(5, 1);
            mainMenu.setSize(360 - scrl_width, Display2.getHeight());
            menus[j] = mainMenu;
            new_j = j + 1;
        }

        // Help and exit share title 47 and a single command, and both span the full 360 width.
        String title = Display2.getText(47);
        helpMenu = new Menu();
        helpMenu.setLayout(1, 1, 0);
        helpMenu.setTitle(title, null, 1);
        helpMenu.addItem( 0, 1, Display2.getText(450), null, 0);
        helpMenu.addCommand(1, 0);
        helpMenu.setSize(360, Display2.getHeight());
        exitMenu = new Menu();
        exitMenu.setLayout(1, 1, 0);
        exitMenu.setTitle(title, null, 1);
        exitMenu.addItem( 0, 1, Display2.getText(451), null, 0);
        exitMenu.addCommand(1, 0);
        exitMenu.setSize(360, Display2.getHeight());
    }

    public MenuScreen()
    {
    }

    static Menu mainMenu;
    static Menu menus[];
    static String pendingUrl;
    static int page;
    static int status;
    static int mode;
    public static int level;
    static String links[];
    static Menu exitMenu;
    static Menu helpMenu;
    static Image leftArrow;
    static Image rightArrow;
    static int scrY;
    private static int menuData[][];
    static int linkCount;
}
