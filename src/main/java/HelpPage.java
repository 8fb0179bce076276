import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The help screen: a few pages of text read from a resource, turned with up and down. The left
 * soft key is left to the caller, which uses it to go back.
 */
public class HelpPage {

    /** The page set built last. draw() shows this one, so callers need not keep a reference. */
    private static HelpPage current;

    /** Each page split into lines; line 0 is the page title. */
    private String[][] pages;
    /** Size of the area drawn, from the top-left corner of the screen. */
    private int width;
    private int height;
    /** Index of the page shown. */
    private int page;

    /**
     * Reads up to maxPages pages from the resource. Each page is one UTF string whose lines end
     * with '@', the convention of the game's other texts. A missing or short file keeps the pages
     * read so far, so no caller needs a try.
     */
    public HelpPage(String name, int width, int height, int maxPages) {
        this.width = width;
        this.height = height;
        page = 0;
        // A name without '/' would be taken relative to the class's package.
        if (name.charAt(0) != '/') {
            name = "/" + name;
        }
        String[][] read = new String[maxPages][];
        int count = 0;
        try {
            InputStream in = getClass().getResourceAsStream(name);
            if (in != null) {
                DataInputStream input = new DataInputStream(in);
                try {
                    for (; count < maxPages; count++) {
                        read[count] = splitLines(input.readUTF());
                    }
                } finally {
                    input.close();
                }
            }
        } catch (Exception e) {
        }
        pages = new String[count][];
        System.arraycopy(read, 0, pages, 0, count);
        current = this;
    }

    /**
     * Draws the current page of the last HelpPage built, after moving a page on up or down. The
     * game's cooldown of 2 keeps a held key from turning more than one page every few frames.
     */
    public static void draw(Graphics g) {
        HelpPage help = current;
        if (help == null) {
            return;
        }
        if (GameScreen.drawCooldown < 0) {
            if (GameScreen.isUpPressed() && help.page > 0) {
                help.page--;
                GameScreen.drawCooldown = 2;
            } else if (GameScreen.isDownPressed() && help.page < help.pages.length - 1) {
                help.page++;
                GameScreen.drawCooldown = 2;
            }
        }

        g.setClip(0, 0, help.width, help.height);
        g.setColor(0x000000);
        g.fillRect(0, 0, help.width, help.height);
        if (help.pages.length > 0) {
            String[] lines = help.pages[help.page];
            g.setFont(GameScreen.smallFont);
            // The title and the page number share the top line, so nothing needs the bottom
            // 16 px, where the soft-key bar is drawn when the area is the whole screen.
            g.setColor(0xFFFF00);
            if (lines.length > 0) {
                g.drawString(lines[0], 4, 4, Graphics.LEFT | Graphics.TOP);
            }
            g.drawString((help.page + 1) + "/" + help.pages.length, help.width - 4, 4,
                    Graphics.RIGHT | Graphics.TOP);
            g.setColor(0xFFFFFF);
            // 18 px lines, as the game's text panels use.
            for (int i = 1; i < lines.length; i++) {
                g.drawString(lines[i], 4, 6 + i * 18, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(0, 0, 128, 160);
    }

    /** Every '@' ends a line; text after the last '@' is not kept. */
    private static String[] splitLines(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '@') {
                count++;
            }
        }
        String[] lines = new String[count];
        int line = 0;
        int lineStart = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '@') {
                lines[line++] = text.substring(lineStart, i);
                lineStart = i + 1;
            }
        }
        return lines;
    }
}
