import java.util.Random;

/** Integer maths: sine table, Q12 trigonometry, random numbers, distances and hit tests (20.12 fixed point). */
public class MathUtil {
    /** One turn in 512 steps, amplitude 16384. */
    public static final int[] sinTable = new int[512];
    private static Random rnd = new Random();

    static {
        for (int i = 0; i < 512; i++) {
            sinTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 256) * 16384 + 0.5);
        }
    }

    /** Angle 65536 per turn, result 4096 = 1.0. */
    public static int sin(int a) {
        return sinTable[(a >> 7) & 511] >> 2;
    }

    public static int cos(int a) {
        return sin(a + 16384);
    }

    /** Display scale, 4096 = 1.0: the screen's width against the 240 that the level data is made for. */
    public static int scale() {
        return (Screen.getWidth() << 12) / 240;
    }

    /** Seeds the random numbers, from the clock when timed. */
    public static void initRandom(int seed, boolean timed) {
        rnd = new Random(timed ? System.currentTimeMillis() + seed : seed);
    }

    /** Uniform in [0, n). */
    public static int random(int n) {
        return (rnd.nextInt() >>> 1) % n;
    }

    /** Euclidean length of (dx, dy), by integer square root. */
    public static long distance(long dx, long dy) {
        long v = dx * dx + dy * dy;
        long r = (long) Math.sqrt(v);
        while (r * r > v) r--;
        while ((r + 1) * (r + 1) <= v) r++;
        return r;
    }

    /** Circles of the given diameters at the two points touch. */
    public static boolean overlaps(long x1, long y1, long diameter1, long x2, long y2, long diameter2) {
        return distance(x2 - x1, y2 - y1) < (diameter1 + diameter2) / 2;
    }

    /** The point lies in the screen grown by m on every side. */
    public static boolean withinRange(int x, int y, int m) {
        return inRect(x, y, m, m);
    }

    /** The point lies in the screen grown by mx left and right and my above and below. */
    public static boolean inRect(int x, int y, int mx, int my) {
        return x >= -mx && x < Screen.getWidth() + mx && y >= -my && y < Screen.getHeight() + my;
    }

    /** a to b as t goes 0..4096. */
    public static int lerp(int a, int b, int t) {
        return a + ((b - a) * t >> 12);
    }

    public static boolean segmentHit(int minX, int minY, int maxX, int maxY, int x, int y) {
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    /** (vx, vy) mirrored on the line with normal (nx, ny). */
    public static int[] reflect(int vx, int vy, long nx, long ny) {
        long dot = vx * nx + vy * ny;
        long nn = nx * nx + ny * ny;
        return new int[] { (int) (vx - 2 * dot * nx / nn), (int) (vy - 2 * dot * ny / nn) };
    }
}
