import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** One animation of a sprite: frameCount frames of width x height, frameMs each, side by side in one image. */
public class Frame {
    public int width;
    public int height;
    int frameCount;
    int frameMs;
    int rgb;
    Image image;
    private Image dimmed;

    Frame(int frameCount, int width, int height, int frameMs, int rgb) {
        this.frameCount = frameCount;
        this.width = width;
        this.height = height;
        this.frameMs = frameMs;
        this.rgb = rgb;
        image = strip(rgb);
    }

    Image dimmedImage() {
        if (dimmed == null) {
            dimmed = strip(rgb >> 1 & 0x7F7F7F);
        }
        return dimmed;
    }

    /** The placeholder art: every frame a flat box of one colour. */
    private Image strip(int color) {
        if (width * height * frameCount == 0) {
            return null;
        }
        Image img = Image.createImage(width * frameCount, height);
        Graphics g = img.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width * frameCount, height);
        return img;
    }
}
