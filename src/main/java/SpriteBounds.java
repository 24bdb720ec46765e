/** The size a sprite takes on screen (Sprite2.getBounds). */
public class SpriteBounds {
    public int width;

    SpriteBounds(int width) {
        this.width = width;
    }
}
