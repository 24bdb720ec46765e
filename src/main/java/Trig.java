/** Sine and cosine in Q15 (32768 = 1.0) for angles of 65536 per turn, from MathUtil.sinTable. */
public class Trig {
    public static int sin(int a) {
        return MathUtil.sinTable[(a >> 7) & 511] << 1;
    }

    public static int cos(int a) {
        return sin(a + 16384);
    }
}
