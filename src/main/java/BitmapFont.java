/*
 * Renders text from a glyph atlas image whose per-character metrics are read from a stream, or
 * falls back to a system Font with an optional one-pixel outline. A non-null image, set once by
 * the constructor, selects atlas mode for every method. Characters map to glyph indices through an
 * open-addressed hash table of packed ints. A static clock advanced by tick drives
 * drawScrollingString's pan of text that is too wide.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{

    /**
     * Atlas mode reads a glyph count, three metric bytes and then runs of glyphs totalling that
     * count, and ignores the other arguments. Font mode reads nothing from the stream, and a
     * shadow of -1 means no outline.
     */
    public BitmapFont( Image image, DataInputStream dis, Font font, int color, int shadow )
        throws IOException
    {
        if ( image != null )
        {
            this.image = image;
            int countChars = dis.readShort();
            // Metrics are stored at half size and doubled, so every length is even.
            spacing = dis.readByte() << 1;
            ascent = dis.readByte() << 1;
            descent = dis.readByte() << 1;
            int size = 1;
            // Table size is the smallest power of two not below four thirds of the glyph count, so
            // 96 glyphs give 128 slots and a bit mask can act as modulus.
            for ( ; size < ( countChars << 2 ) / 3; size <<= 1 );
            chars = new int[size];
            basePosX = new byte[countChars];
            basePosY = new short[countChars];
            advance = new byte[countChars];
            height = new byte[countChars];
            top = new byte[countChars];
            while ( countChars > 0 )
            {
                // each run holds a count and the first character; following glyphs use consecutive characters
                int n = dis.read();
                char c = dis.readChar();
                for ( ; n-- > 0; c++ )
                {
                    // Indices are filled from the end backwards, so the first glyph read gets
                    // index count-1.
                    countChars--;
                    basePosX[countChars] = (byte)(dis.readByte() << 1);
                    basePosY[countChars] = (short)(dis.readShort() << 1);
                    advance[countChars] = (byte)(dis.readByte() << 1);
                    height[countChars] = (byte)(dis.readByte() << 1);
                    top[countChars] = (byte)(dis.readByte() << 1);
                    insert(c, (short)countChars);
                }

            }
        } else
        {
            this.font = font;
            this.color = color;
            shadowColor = shadow;
            hasShadow = shadowColor != -1;
        }
    }

    /**
     * Past 4000 the clock restarts at 0, giving a repeating cycle.
     */
    public static void tick( int t )
    {
        if ( ( scrollOffset += t ) > 4000 )
            scrollOffset = 0;
    }

    /**
     * Missing characters use the space glyph, and the result is -1 if space is missing too.
     */
    final int glyphIndex( char c )
    {
        int index = find( c );
        if ( index == -1 )
            index = find(' ');
        return index;
    }

    /**
     * Sums advance plus spacing per character. Negative spacing is taken back once for the last
     * glyph: three glyphs of advance 10 at spacing -2 give 24, then 26. Font mode adds two pixels
     * for the outline.
     */
    public final int stringWidth( String str )
    {
        if ( image != null )
        {
            int width = 0;
            for ( int i = 0; i < str.length(); i++ )
            {
                int gi = glyphIndex( str.charAt(i) );
                width += advance[gi] + spacing;
            }

            if ( spacing < 0 )
                width -= spacing;
            return width;
        } else
        {
            return font.stringWidth(str) + (hasShadow ? 2 : 0);
        }
    }

    public final int getHeight()
    {
        if ( image != null )
            return ascent + descent;
        else
            return font.getHeight() + (hasShadow ? 2 : 0);
    }

    public final void drawString( Graphics g, String str, int x, int y, int anchor )
    {
        if ( image != null )
        {
            // Anchor bits are as in Graphics: 1 centres and 8 right-aligns. 16 (top) turns y into
            // the baseline by adding the ascent, and 32 (bottom) subtracts the descent.
            if ( ( anchor & 1) != 0 )
                x -= stringWidth(str) >> 1;
            else
            if ( ( anchor & 8) != 0 )
                x -= stringWidth(str);
            if ( ( anchor & 0x10) != 0 )
                y += ascent;
            else
            if ( ( anchor & 0x20) != 0 )
                y -= descent;
            if ( ( anchor & 2) != 0 )
                return;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            for ( int i = 0; i < str.length(); i++ )
            {
                char c = str.charAt( i );
                int idx = glyphIndex( c);
                byte w = advance[idx];
                if ( c != ' ')
                {
                    byte t = top[idx];
                    byte h = height[idx];
                    int cr = clipX + clipW;
                    int cb = clipY + clipH;
                    int cl = Math.max( clipX, x);
                    int ct = Math.max( clipY, y - t);
                    // Clips to this glyph's cell intersected with the saved clip, with Math.max
                    // keeping sizes at zero rather than negative. It then draws the whole atlas
                    // shifted so the glyph lands in the cell.
                    g.setClip( cl, ct, Math.max( cl, Math.min( cr, x + w)) - cl, Math.max( ct, Math.min( cb, (y - t) + h)) - ct);
                    g.drawImage(image, x - (basePosX[idx] & 0xff), y - basePosY[idx] - t, 20);
                }
                x += w + spacing;
            }

            g.setClip( clipX, clipY, clipW, clipH);
            return;
        } else
        {
            g.setFont(font);
            int oldColor = g.getColor();
            if ( hasShadow )
            {
                // Shifts edge-anchored text one pixel inward so the outline fits within the two
                // extra pixels that stringWidth and getHeight report.
                if ( ( anchor & 4) != 0 )
                    x++;
                else
                if ( ( anchor & 8) != 0 )
                    x--;
                if ( ( anchor & 0x10) != 0 )
                    y++;
                else
                if ( ( anchor & 0x20) != 0 )
                    y--;
                g.setColor(shadowColor);
                g.drawString(str, x, y - 1, anchor);
                g.drawString(str, x - 1, y, anchor);
                g.drawString(str, x + 1, y, anchor);
                g.drawString(str, x, y + 1, anchor);
            }
            g.setColor(color);
            g.drawString(str, x, y, anchor);
            g.setColor(oldColor);
            return;
        }
    }

    public final void drawScrollingString( Graphics g, String str, int x, int y, int anchor, int maxWidth )
    {
        int strnWidth = stringWidth(str);
        if ( strnWidth <= maxWidth )
        {
            drawString( g, str, x, y, anchor);
            return;
        }
        if ( ( anchor & 1) != 0 )
            x -= maxWidth >> 1;
        else
        if ( ( anchor & 8) != 0 )
            x -= maxWidth;
        if ( ( anchor & 0x20) != 0 )
            y -= getHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Keeps the caller's vertical clip; the full clip is restored afterwards.
        g.setClip( x, clipY, maxWidth, clipH);
        int currentPos = scrollOffset % 4000;
        int dx = strnWidth - maxWidth;
        int xx = 0;
        // Holds at the start until 1000, pans to the end by 2000, holds until 3000, then pans
        // back. Text 150 wide in a 100 box gives dx 50, and at 1500 a shift of 25.
        if ( currentPos > 1000 && currentPos <= 2000 )
            xx = (dx * (currentPos - 1000)) / 1000;
        else
        if ( currentPos > 2000 && currentPos <= 3000 )
            xx = dx;
        else
        if ( currentPos > 3000 )
            xx = dx - (dx * (currentPos - 3000)) / 1000;
        drawString(g, str, x - xx, y, 20);
        g.setClip( clipX, clipY, clipW, clipH);
    }
    
    /**
     * Uses linear probing. An entry packs the character above the glyph index, 16 bits each, and
     * zero marks a free slot. The mask keeps even a negative, overflowed hash in range.
     */
    private void insert( char chr, short glyph )
    {
        int hash = hash( chr);
        for ( int i = 0; i < chars.length; i++ )
            if ( chars[ hash & chars.length - 1] == 0 )
            {
                chars[ hash & chars.length - 1] = chr << 16 | glyph & 0xffff;
                return;
            }
            else
                hash++;

    }

    /**
     * Stops at a free slot or after one full pass.
     */
    private int find( char chr)
    {
        int hash = hash( chr);
        for ( int record, i = 0; i < chars.length && ( record = chars[ hash & chars.length - 1]) != 0; i++ )
        {
            if ( record >>> 16 == chr)
                return record & 0xffff;
            hash++;
        }

        return -1;
    }

    private static int hash( char chr)
    {
        return ( chr + 4660) * ( chr + 17185);
    }

    Image image;
    Font font;
    private int color;
    private int shadowColor;
    boolean hasShadow;
    int spacing;
    private int ascent;
    private int descent;
    private byte basePosX[];
    private short basePosY[];
    byte advance[];
    private byte height[];
    private byte top[];
    private static int scrollOffset;
    private int chars[];
}
