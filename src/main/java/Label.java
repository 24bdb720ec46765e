import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font: glyphs cut from a sheet image as its char map says, or, without a sheet, the system
 * font in color, outlined in outlineColor unless that is -1. Char map text: a line "height baseline
 * spacing", then per glyph a line "<char> x y advance top height" (top = rows above the baseline).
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
    private String chars;
    private int height;

    public Label(Image sheet, String charMap, Font fallback, int color, int outlineColor) {
        this.systemFont = fallback;
        this.color = color;
        this.outlineColor = outlineColor;
        this.outlined = outlineColor != -1;
        if (sheet != null && charMap != null) {
            this.image = sheet;
            int[] head = numbers(charMap.substring(0, charMap.indexOf('\n')));
            height = head[0];
            baseline = head[1];
            spacing = head[2];
            StringBuffer cs = new StringBuffer();
            int n = 0;
            int at = charMap.indexOf('\n') + 1;
            byte[][] m = new byte[5][charMap.length() / 10 + 1];
            while (at < charMap.length()) {
                int end = charMap.indexOf('\n', at);
                if (end < 0) {
                    end = charMap.length();
                }
                if (end - at > 2) {
                    cs.append(charMap.charAt(at));
                    int[] v = numbers(charMap.substring(at + 2, end));
                    for (int k = 0; k < 5; k++) {
                        m[k][n] = (byte) v[k];
                    }
                    n++;
                }
                at = end + 1;
            }
            chars = cs.toString();
            glyphX = m[0];
            glyphY = m[1];
            advances = m[2];
            glyphOffsets = m[3];
            glyphHeights = m[4];
        }
    }

    /** The space-separated integers of a line. */
    private static int[] numbers(String line) {
        int[] v = new int[5];
        int n = 0;
        int at = 0;
        line = line.trim() + " ";
        while (n < 5 && at < line.length()) {
            int end = line.indexOf(' ', at);
            if (end > at) {
                v[n++] = Integer.parseInt(line.substring(at, end));
            }
            at = end + 1;
        }
        return v;
    }

    /** The glyph of c; a char the font lacks takes the first glyph. */
    public int indexOf(char c) {
        return Math.max(0, chars.indexOf(c));
    }

    public int getHeight() {
        return image != null ? height : systemFont.getHeight() + (outlined ? 2 : 0);
    }

    public int stringWidth(String s) {
        if (image == null) {
            return systemFont.stringWidth(s) + (outlined ? 2 : 0);
        }
        int sum = 0;
        for (int i = s.length() - 1; i >= 0; i--) {
            sum += advances[indexOf(s.charAt(i))] + spacing;
        }
        if (spacing < 0) {
            sum -= spacing;
        }
        return sum;
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if (image == null) {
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
            return;
        }
        int baseY = y + baseline;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        for (int i = 0; i < s.length(); i++) {
            int k = indexOf(s.charAt(i));
            if (s.charAt(i) != ' ') {
                int left = Math.max(cx, x);
                int top = Math.max(cy, baseY - glyphOffsets[k]);
                g.setClip(left, top, Math.max(left, Math.min(cx + cw, x + advances[k])) - left,
                        Math.max(top, Math.min(cy + ch, baseY - glyphOffsets[k] + glyphHeights[k])) - top);
                g.drawImage(image, x - glyphX[k], baseY - glyphY[k] - glyphOffsets[k], 20);
            }
            x += advances[k] + spacing;
        }
        g.setClip(cx, cy, cw, ch);
    }
}
