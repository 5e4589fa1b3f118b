package game;

import java.util.Random;

/**
 * Integer maths: random ranges, sine and cosine of degrees scaled by 1024, angles and distances.
 */
public final class MathUtil {
    private static final Random rnd = new Random();

    /** A random int in [lo, hi). */
    public static int random(int lo, int hi) {
        return hi > lo ? lo + rnd.nextInt(hi - lo) : lo;
    }

    public static int sin(int deg) {
        return (int) (Math.sin(Math.toRadians(deg % 360)) * 1024);
    }

    public static int cos(int deg) {
        return sin(deg + 90);
    }

    /**
     * atan2(dy, dx) in radians scaled by 1024, found without atan2 (CLDC 1.1 has none): the largest angle
     * from the x axis, in steps of 1/1024, whose cosine is still above dx / r.
     */
    public static int angle(int dx, int dy) {
        double r = Math.sqrt((double) dx * dx + (double) dy * dy);
        int a = 0;
        for (int step = 2048; step > 0; step >>= 1) {
            if (a + step < 3217 && Math.cos((a + step) / 1024.0) * r > dx) {
                a += step;
            }
        }
        return dy < 0 ? -a : a;
    }

    public static int distance(int x1, int y1, int x2, int y2) {
        long dx = x2 - x1;
        long dy = y2 - y1;
        return (int) Math.sqrt(dx * dx + dy * dy);
    }
}
