/*
 * Holds a page's title, slot texts, image rows and two command codes, wraps them into positioned
 * lines, paints them and turns keys and taps into one-shot events. layout rebuilds the lines
 * vector, which paint, pointerEvent and the scroll clamp in keyEvent all read. Most setters only
 * store values, so they take effect at the next layout, show, setSize or measureHeight. Calls go
 * setLayout, then addItem and addCommand, then show when the page becomes current, then paint each
 * frame and update to collect an event. pointerEvent hit-tests against where the last paint put
 * the menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The text widget: a page or box with a title, item slots (text and images) and up to two
 * commands. Mode 0 is a full-screen page; other modes are boxes whose frame the caller draws.
 * A page with more than one text item is a list: the selected item is chosen with fire, the
 * first command or a tap. update returns null or an event {selected item, command code}.
 */
public final class Menu {

    /**
     * Built together on the first getSystemFont call and shared by every Menu.
     */
    private static BitmapFont systemFont;
    private static BitmapFont systemTitleFont;

    private int mode;
    private String title;
    private Image titleImage;
    String[] texts = new String[0];
    private Image[][] images = new Image[0][];
    private int[] commands = {-1, -1};
    private int width = 360;
    private int height = 640;
    /**
     * Default gap around the content: a screen height of 640 gives 35 pixels.
     */
    private int spacing = Display2.getHeight() / 18;
    private BitmapFont titleFont;
    private BitmapFont itemFont;
    private BitmapFont textFont;
    /**
     * Rebuilt by layout; its y values are offsets from the menu's top before scroll is subtracted.
     */
    private Vector lines = new Vector();
    private int contentHeight;
    private int scroll;
    private int selected;
    /**
     * A pending {selected slot, command code}, held until update hands it out once.
     */
    private int[] event;
    /**
     * Where the last paint put the menu; taps before the first paint are tested against (0, 0).
     */
    private int paintX;
    private int paintY;

    /** A BitmapFont over the system's proportional font, with a black shadow. */
    static BitmapFont systemFont(int style, int size, int color) {
        try {
            return new BitmapFont(null, null, Font.getFont(Font.FACE_PROPORTIONAL, style, size), color, 0);
        } catch (java.io.IOException e) {
            return null; // a font over the system font reads nothing
        }
    }

    static BitmapFont getSystemFont(boolean title) {
        // Only systemFont is checked, so if building it failed, both fonts are rebuilt on the next
        // call.
        if (systemFont == null) {
            systemFont = systemFont(Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0xFFFFFF);
            systemTitleFont = systemFont(Font.STYLE_BOLD, Font.SIZE_LARGE, 0xFFE060);
        }
        return title ? systemTitleFont : systemFont;
    }

    /**
     * Replaces all slots with empty ones and drops earlier items; later addItem slots must lie
     * below slots or an ArrayIndexOutOfBoundsException is thrown.
     */
    public void setLayout(int columns, int slots, int mode) {
        this.mode = mode;
        texts = new String[slots];
        images = new Image[slots][];
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTitle(String text, Image image, int flags) {
        title = text;
        titleImage = image;
    }

    /**
     * A slot may carry both an image row and text; layout puts the image row above the text.
     */
    public void addItem(int slot, int kind, String text, Image[] row, int flags) {
        texts[slot] = text;
        images[slot] = row;
    }

    /**
     * position is 0 or 1; a code of -1 leaves that position without a command.
     */
    public void addCommand(int code, int position) {
        commands[position] = code;
    }

    public void setFonts(BitmapFont title, BitmapFont item, BitmapFont text) {
        titleFont = title;
        itemFont = item;
        textFont = text;
    }

    public void setFont(BitmapFont font) {
        textFont = font;
    }

    public void setStyle(int spacing) {
        this.spacing = spacing;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        layout();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Keeps the new width for later paints; for example contentHeight 500 with maxHeight 300
     * returns 300.
     */
    public int measureHeight(int width, int maxHeight) {
        this.width = width;
        layout();
        return Math.min(contentHeight, maxHeight);
    }

    /**
     * Body text prefers textFont over itemFont; a missing font falls back to the shared system
     * font for that role.
     */
    private BitmapFont font(boolean forTitle) {
        BitmapFont font = forTitle ? titleFont : (textFont != null ? textFont : itemFont);
        return font != null ? font : getSystemFont(forTitle);
    }

    /**
     * Counts only text slots, so image-only slots never make a page a list; it is recounted on
     * every call.
     */
    private boolean isList() {
        int count = 0;
        for (int i = 0; i < texts.length; i++) {
            if (texts[i] != null) {
                count++;
            }
        }
        return count > 1;
    }

    /** Wraps the items to the width; each line is {item, text or image row, y}. */
    public void layout() {
        lines.removeAllElements();
        // The top spacing is a margin; contentHeight adds the same at the bottom.
        int y = spacing;
        // Only mode 0 reserves room for the title: paint's band is the taller of font and image
        // plus 4, so the extra 8 leaves 4 pixels below it.
        if (mode == 0 && (title != null || titleImage != null)) {
            y += Math.max(font(true).getHeight(), titleImage == null ? 0 : titleImage.getHeight()) + 8;
        }
        BitmapFont font = font(false);
        for (int i = 0; i < texts.length; i++) {
            if (images[i] != null) {
                int rowHeight = 0;
                for (int k = 0; k < images[i].length; k++) {
                    rowHeight = Math.max(rowHeight, images[i][k] == null ? 0 : images[i][k].getHeight());
                }
                // The image row takes the height of its tallest image; null images count as 0.
                lines.addElement(new Object[] {new Integer(i), images[i], new Integer(y)});
                y += rowHeight;
            }
            if (texts[i] == null) {
                continue;
            }
            String text = texts[i];
            int start = 0;
            // Splits on a real newline or the two-character backslash-n sequence, whichever comes
            // first. With the four characters A, backslash, n, B, the escape at 1 gives paragraph
            // A and start 3; no separator is left, so end 4 gives B and next 5 ends the loop. The
            // <= makes an empty text, or one ending in a separator, yield a blank line.
            while (start <= text.length()) {
                int end = text.indexOf('\n', start);
                int escaped = text.indexOf("\\n", start);
                int next;
                if (escaped != -1 && (end == -1 || escaped < end)) {
                    end = escaped;
                    next = escaped + 2;
                } else if (end == -1) {
                    end = text.length();
                    next = end + 1;
                } else {
                    next = end + 1;
                }
                y = wrap(text.substring(start, end), i, y, font);
                start = next;
            }
        }
        contentHeight = y + spacing;
    }

    private int wrap(String paragraph, int item, int y, BitmapFont font) {
        // Width minus the inset paint uses on both sides: width 360 and spacing 35 leave 360 - 78
        // = 282 pixels.
        int room = width - 2 * (spacing + 4);
        String line = "";
        int at = 0;
        while (at < paragraph.length()) {
            int space = paragraph.indexOf(' ', at);
            String word = space == -1 ? paragraph.substring(at) : paragraph.substring(at, space);
            at = space == -1 ? paragraph.length() : space + 1;
            String longer = line.length() == 0 ? word : line + " " + word;
            // Greedy: a word that would overflow starts a new line, but a first word wider than
            // room stays alone and unbroken. Runs of spaces yield empty words, kept as extra
            // spaces.
            if (line.length() > 0 && font.stringWidth(longer) > room) {
                lines.addElement(new Object[] {new Integer(item), line, new Integer(y)});
                y += font.getHeight();
                line = word;
            } else {
                line = longer;
            }
        }
        // The last line is always added, so an empty paragraph still takes one line of height.
        lines.addElement(new Object[] {new Integer(item), line, new Integer(y)});
        return y + font.getHeight();
    }

    /** Makes the page current: resets scrolling and selection and puts its commands on the soft keys. */
    public void show() {
        layout();
        scroll = 0;
        event = null;
        // Starts on the first text slot; with no text it stops on the last slot, or stays 0 when
        // there are no slots.
        selected = 0;
        while (selected < texts.length - 1 && texts[selected] == null) {
            selected++;
        }
        // The soft keys are left as they were when the page has no commands.
        if (commands[0] != -1 || commands[1] != -1) {
            Display2.clearSoftKeys();
            for (int i = 0; i < 2; i++) {
                if (commands[i] != -1) {
                    Display2.setSoftKey(commands[i], 0);
                }
            }
        }
    }

    /**
     * Each event is returned once; later calls give null until another choice is made.
     */
    public int[] update(int dt) {
        int[] result = event;
        event = null;
        return result;
    }

    private void choose(int code) {
        // -1 means no command, so firing on a page without commands gives no event.
        if (code != -1) {
            event = new int[] {selected, code};
        }
    }

    public void keyEvent(int keyCode, int type) {
        // Type 3 sends the command whose code equals the key code, with the current selection;
        // types other than 3 and 0 are ignored.
        if (type == 3) {
            if (keyCode == commands[0] || keyCode == commands[1]) {
                choose(keyCode);
            }
            return;
        }
        if (type != 0) {
            return;
        }
        int action = Display2.getGameAction(keyCode);
        // Action 50 steps back and 56 forward; 53 fires the first command, or the second when the
        // first is unset.
        int step = action == 50 ? -1 : action == 56 ? 1 : 0;
        if (action == 53) {
            choose(commands[0] != -1 ? commands[0] : commands[1]);
        } else if (step != 0 && isList()) {
            // Moves to the nearest text slot in that direction; when there is none, the selection
            // stays.
            for (int i = selected + step; i >= 0 && i < texts.length; i += step) {
                if (texts[i] != null) {
                    selected = i;
                    break;
                }
            }
        } else if (step != 0) {
            // Non-list pages scroll by one text line, clamped to 0..contentHeight - height: 800
            // high in 640 with 20-pixel lines stops at 160, and content shorter than the page
            // never scrolls.
            scroll = Math.max(0, Math.min(scroll + step * font(false).getHeight(), contentHeight - height));
        }
    }

    public void pointerEvent(int x, int y, int type) {
        if (type != 0 || !isList()) {
            return;
        }
        for (int i = 0; i < lines.size(); i++) {
            Object[] line = (Object[]) lines.elementAt(i);
            // Same placement as paint, using the origin and scroll of the last paint.
            int top = paintY - scroll + ((Integer) line[2]).intValue();
            int item = ((Integer) line[0]).intValue();
            // Every line, image rows too, is tested as one font-height band; lines of slots
            // without text are skipped, and the first hit selects and fires at once.
            if (y >= top && y < top + font(false).getHeight() && x >= paintX && x < paintX + width && texts[item] != null) {
                selected = item;
                choose(commands[0] != -1 ? commands[0] : commands[1]);
                return;
            }
        }
    }

    public void paint(Graphics g, int x, int y) {
        paintX = x;
        paintY = y;
        // The caller's clip is saved so clipRect can narrow it to the menu and the last line can
        // restore it.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, width, height);
        // Modes 0 and 3 centre the content; other modes start it at the same inset that wrap
        // subtracts.
        boolean centered = mode == 0 || mode == 3;
        int anchor = Graphics.TOP | (centered ? Graphics.HCENTER : Graphics.LEFT);
        int textX = centered ? x + width / 2 : x + spacing + 4;
        if (mode == 0) {
            g.setColor(0x202040);
            g.fillRect(x, y, width, height);
            if (title != null || titleImage != null) {
                // The band is 4 pixels shorter than the room layout reserves for the title.
                int titleHeight = Math.max(font(true).getHeight(), titleImage == null ? 0 : titleImage.getHeight());
                g.setColor(0x404080);
                g.fillRect(x, y, width, titleHeight + 4);
                if (titleImage != null) {
                    g.drawImage(titleImage, x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
                }
                if (title != null) {
                    font(true).drawString(g, title, x + width / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        boolean list = isList();
        BitmapFont font = font(false);
        for (int i = 0; i < lines.size(); i++) {
            Object[] line = (Object[]) lines.elementAt(i);
            int item = ((Integer) line[0]).intValue();
            int lineY = y - scroll + ((Integer) line[2]).intValue();
            if (line[1] instanceof String) {
                // Every wrapped line of the selected slot is highlighted, but only when the page
                // is a list.
                if (list && item == selected) {
                    g.setColor(0x6060C0);
                    g.fillRect(x + 2, lineY, width - 4, font.getHeight());
                }
                font.drawString(g, (String) line[1], textX, lineY, anchor);
            } else {
                Image[] row = (Image[]) line[1];
                int rowX = x + spacing + 4;
                // In left mode images sit side by side, each moving rowX on by its width.
                for (int k = 0; k < row.length; k++) {
                    if (row[k] != null) {
                        g.drawImage(row[k], centered ? x + width / 2 : rowX, lineY, Graphics.TOP | (centered ? Graphics.HCENTER : Graphics.LEFT));
                        rowX += row[k].getWidth();
                    }
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
