import javax.microedition.lcdui.Graphics;

/** Drawing calls on the Graphics of the frame being painted (Screen.getBatch). */
public class Batch {
    Graphics g;

    public Graphics getGraphics() {
        return g;
    }

    public void setClip(int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public void setColor(int rgb) {
        g.setColor(rgb);
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }
}
