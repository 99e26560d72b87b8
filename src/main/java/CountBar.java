/*
 * Draws a bar that rises from the bottom of the screen, showing a row of count icons centred on a
 * cursor slot with a text label, and keeps those counts. update moves phase from -1 to 0, then up
 * to 300, calling Screen.finishCount once at 300; paint scales the bar height by phase. reset
 * clears the counts and sets ready, which both update and paint require.
 */
import javax.microedition.lcdui.Graphics;

public final class CountBar
{
    public CountBar()
    {
        initLabels();
    }

    public final void initLabels()
    {
        labels = new String[1];
        labels[0] = Screen.getText(76);
    }

    public final void paint(Graphics g)
    {
        if(isEmpty() && !isStarted())
            return;
        if(!ready)
            return;
        int x1 = Screen.getWidth();
        int y1 = Screen.getHeight();
        // Bar height grows with phase up to a fifth of the screen: height 320 at phase 150 gives
        // 150*64/300 = 32 pixels, reaching 64 at phase 300.
        int h = (phase * (Screen.getHeight() / 5)) / 300;
        background.draw(g, 0, y1 - h);
        if(phase == -1)
            return;
        g.setColor(0x6a2f1f);
        g.fillRect(0, y1 - h, x1, h);
        int n = countPositive();
        if(n == 0)
            return;
        int x = x1 >> 1;
        int y2 = 0;
        y2 = (Screen.getHeight() - icons[y2].getHeight());
        // Sliding offset of the row: selected 150 gives 150*5/300 = 2, and the unflipped branch
        // turns it into 5-2 = 3.
        int i = selected == -1 ? 0 : (selected * 5) / 300;
        int fst = 0;
        int lst = cursor;
        if(selected >= 0)
        {
            if(flipped)
            {
                fst++;
                lst = anchor;
            } else
            {
                i = -i;
                i += 5;
                fst++;
            }
        }
        // Splits n icons around the centre one: n=1 gives r=0, l=0, and n=2 gives r=0, l=1.
        int r = (n - 1) / 2;
        int l = (n & 1) != 1 ? r + 1 : r;
        int x2 = x + i;
        int s1 = 0;
        // icons left of the centre; only non-empty slots count as drawn
        while(s1 < r + fst)
        {
            lst--;
            // The index stops at 0 rather than wrapping.
            if(lst < 0)
                lst++;
            if(counts[lst] > 0)
            {
                x2 -= 5;
                drawIcon(g, x2, y2, lst);
                s1++;
            }
        }

        x2 = x + i;
        // The centre icon is the cursor slot, or the anchor slot while a flipped selection is in
        // progress.
        lst = selected < 0 || !flipped ? cursor : anchor;
        drawIcon(g, x2, y2, lst);
        s1 = 0;
        while(s1 < l)
        {
            lst = 0;
            if(counts[lst] <= 0)
                continue;
            x2 += 5;
            drawIcon(g, x2, y2, lst);
            s1++;
        }

        g.setClip(0, 0, x1, y1);
        Fonts.small.drawString(g, labels[cursor], x, y1 - h, 33);
    }

    private void drawIcon(Graphics g, int x, int y, int n)
    {
        // Slots 5 and 6 show only their number, with no sprite.
        if(n != 6 && n != 5)
            icons[n].draw(g, x, y + 2);
        Fonts.small.drawString(g, "" + counts[n], x - 3, (y + 5) - 1, 40);
    }

    public final void addCount(int n, int a)
    {
        counts[n] += a;
    }

    public final void decrementCount(int n)
    {
        // Slot 6 is never decremented here.
        if(n == 6)
            return;
        counts[n]--;
    }

    public final void reset()
    {
        for(int i = 0; i < 1; i++)
            counts[i] = 0;

        selected = -1;
        ready = true;
    }

    public final void update(int delta)
    {
        if(!ready)
            return;
        if(phase == -1)
        {
            // The first update after reset only starts the run and chooses the cursor; time counts
            // from the next call.
            phase = 0;
            active = true;
            cursor = 0;
            if(!isEmpty())
                do
                    cursor = 0;
                while(counts[cursor] == 0);
            anchor = cursor;
            return;
        }
        // Clamped so phase 290 plus delta 30 stops at 300.
        phase = Math.min(300, phase + delta);
        // Clearing active afterwards keeps finishCount to one call per run.
        if(phase == 300 && active)
        {
            Screen.finishCount();
            active = false;
        }
    }

    public final boolean isStarted()
    {
        if(phase != -1)
            return true;
        return false;
    }

    public final boolean isFinished()
    {
        if(phase == 300)
            return true;
        return false;
    }

    public final boolean isEmpty()
    {
        for(int i = 0; i < 1; i++)
            if(counts[i] != 0)
                return false;

        return true;
    }

    public final int countPositive()
    {
        int i = 0;
        for(int s = 0; s < 1; s++)
            if(counts[s] > 0)
                i++;

        return i;
    }

    /**
     * -1 means not started; 0 to 300 is progress.
     */
    int phase;
    int counts[] = new int[1];
    static Sprite icons[];
    private Sprite background;
    int cursor;
    int anchor;
    int selected;
    boolean ready;
    boolean active;
    boolean flipped;
    private String labels[];

    
    {
        // counts is already allocated by its declaration above, which runs before this block.
        reset();
        icons = new Sprite[1];
        icons[0] = SpriteFactory.load(65583);
        background = SpriteFactory.load(65584);
        phase = -1;
        active = false;
    }
}
