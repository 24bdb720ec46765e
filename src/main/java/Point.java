/** A 2-D vector in 20.12 fixed point: positions, velocities (px/s << 12) and sizes of the paddle game's bodies. */
public class Point {
    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void set(Point p) {
        x = p.x;
        y = p.y;
    }

    public void add(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public void add(Point p) {
        x += p.x;
        y += p.y;
    }

    /** Multiplies by a 20.12 factor. */
    public void scale(int f) {
        x = (int) ((long) x * f >> 12);
        y = (int) ((long) y * f >> 12);
    }

    /** To length 4096 (1.0); a zero vector stays zero. */
    public void normalize() {
        int len = length();
        if (len != 0) {
            x = (int) (((long) x << 12) / len);
            y = (int) (((long) y << 12) / len);
        }
    }

    public int length() {
        return (int) MathUtil.distance(x, y);
    }
}
