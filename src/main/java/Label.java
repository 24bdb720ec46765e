import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font. No font sheet ships, so texts are drawn with the system font in color, outlined in
 * outlineColor unless that is -1; the glyph fields, which MenuItem and LevelScreen read only when a
 * sheet image is there, stay empty.
 */
public class Label {
    public Image image;
    public Font systemFont;
    public int color;
    public int outlineColor;
    public boolean outlined;
    public int baseline;
    public int spacing;
    public byte[] advances;
    public byte[] glyphOffsets;
    public byte[] glyphHeights;
    public byte[] glyphX;
    public byte[] glyphY;

    public Label(Image sheet, String charMap, Font fallback, int color, int outlineColor) {
        this.systemFont = fallback;
        this.color = color;
        this.outlineColor = outlineColor;
        this.outlined = outlineColor != -1;
    }

    /** The glyph of c; without a sheet every char takes the first. */
    public int indexOf(char c) {
        return 0;
    }

    public int getHeight() {
        return systemFont.getHeight() + (outlined ? 2 : 0);
    }

    public int stringWidth(String s) {
        return systemFont.stringWidth(s) + (outlined ? 2 : 0);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        g.setFont(systemFont);
        if (outlined) {
            x++;
            y++;
            g.setColor(outlineColor);
            g.drawString(s, x, y - 1, 20);
            g.drawString(s, x - 1, y, 20);
            g.drawString(s, x + 1, y, 20);
            g.drawString(s, x, y + 1, 20);
        }
        g.setColor(color);
        g.drawString(s, x, y, 20);
    }
}
