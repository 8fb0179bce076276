import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The 120x120 play area inside the screen's 4 px border. It holds the off-screen image the battle
 * scenes are drawn into, and the map's tile layer with the view onto it.
 */
public class BattleBackground {

    // Off-screen battle image
    Image image;
    Graphics graphics;
    /** Size of the image, which is also the size of the map view. */
    int width;
    int height;

    // Tile map, filled by loadMap
    /** Tile sheet (image 8). Null during battles, when nothing is drawn from it. */
    Image tileImage;
    byte columns;
    byte rows;
    /** Tile numbers, tiles[row][column]. Negative numbers are left empty. */
    short[][] tiles;
    /** Tiles per row of the sheet. */
    int sheetWidth;
    /** Side of a square tile in pixels. */
    int tileSize;
    /** Map size in pixels. */
    int pixelWidth;
    int pixelHeight;

    // View
    /** Map pixel shown at the top-left of the play area. */
    int scrollX;
    int scrollY;

    public BattleBackground(int width, int height) {
        this.width = width;
        this.height = height;
        image = Image.createImage(width, height);
        graphics = image.getGraphics();
    }

    /**
     * Centres the view on the 16 px town sprite whose top-left is at map pixel (x, y), kept inside
     * the map. A map smaller than the view stays at 0.
     */
    public void scrollTo(int x, int y) {
        scrollX = clamp(x + 8 - width / 2, pixelWidth - width);
        scrollY = clamp(y + 8 - height / 2, pixelHeight - height);
    }

    private static int clamp(int value, int max) {
        if (value > max) {
            value = max;
        }
        if (value < 0) {
            value = 0;
        }
        return value;
    }

    /**
     * Draws the visible part of the map into the play area (4, 4, width, height), moved by (x, y)
     * and clipped to the area. The area is cleared first, so a map smaller than the view leaves
     * black. Tiles that lie outside the sheet are skipped rather than thrown on.
     */
    public void draw(Graphics g, int x, int y) {
        g.setClip(4, 4, width, height);
        g.setColor(0);
        g.fillRect(4, 4, width, height);
        if (tileImage == null || tiles == null) {
            g.setClip(0, 0, 128, 160);
            return;
        }
        int sheetRows = tileImage.getHeight() / tileSize;
        int sheetColumns = tileImage.getWidth() / tileSize;
        // Map pixel at the area's top-left. Only the tiles the area overlaps are drawn, e.g. left
        // 20 with 8 px tiles starts at column 2.
        int left = scrollX - x;
        int top = scrollY - y;
        int firstColumn = Math.max(0, left / tileSize);
        int firstRow = Math.max(0, top / tileSize);
        int lastColumn = Math.min(columns - 1, (left + width - 1) / tileSize);
        int lastRow = Math.min(rows - 1, (top + height - 1) / tileSize);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int column = firstColumn; column <= lastColumn; column++) {
                int tile = tiles[row][column];
                if (tile < 0 || tile % sheetWidth >= sheetColumns || tile / sheetWidth >= sheetRows) {
                    continue;
                }
                g.drawRegion(tileImage, tile % sheetWidth * tileSize, tile / sheetWidth * tileSize,
                        tileSize, tileSize, Sprite.TRANS_NONE, 4 + column * tileSize - left, 4 + row * tileSize - top,
                        Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(0, 0, 128, 160);
    }
}
