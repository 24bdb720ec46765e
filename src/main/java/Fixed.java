/** 20.12 fixed-point arithmetic (4096 = 1.0). */
public class Fixed {
    public static int mul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    /** n / d as a 20.12 value. */
    public static int ratio(int n, int d) {
        return (n << 12) / d;
    }
}
