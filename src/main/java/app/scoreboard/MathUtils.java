/*
 * Static helpers shared by the other classes: a time-seeded random source, integer percentages,
 * clamping, range and bit tests, and float interpolation.
 */
package app.scoreboard;

import java.util.Random;

/**
 * Small shared helpers used by the focused subsystem classes.
 */
public final class MathUtils {

    private static Random random = new Random(System.currentTimeMillis());

    private MathUtils() {
    }

    /**
     * Both bounds are inclusive and may come in either order. randomInt(5, 2) reduces the raw
     * value modulo 4 and adds 2, giving 2 to 5.
     */
    public static int randomInt(int a, int b) {
        return Math.abs(random.nextInt()) % (Math.max(a, b) - Math.min(a, b) + 1)
                + Math.min(a, b);
    }

    public static int percentOf(int value, int total) {
        // Integer division truncates, so percentOf(1, 3) is 33. A total of 0 throws
        // ArithmeticException.
        return value * 100 / total;
    }

    public static int clampInt(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static float clampFloat(float value, float min, float max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    public static long clampLong(long value, long min, long max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * True if any bit of flag is set in value, not only when all of them are.
     */
    public static boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }

    public static boolean inRangeInt(int value, int min, int max) {
        return value >= min && value <= max;
    }

    public static boolean inRangeLong(long value, long min, long max) {
        return value >= min && value <= max;
    }

    public static float sinDegrees(int angle) {
        return (float)Math.sin(angle * Math.PI / 180.0);
    }

    public static float lerp(float t, float start, float end) {
        return start + (end - start) * t;
    }

    /**
     * remap(5, 0, 10, 100, 200) gives t = 0.5 and returns 150. t is not clamped, and a start equal
     * to end yields infinity or NaN.
     */
    public static float remap(float value, float start, float end, float newStart, float newEnd) {
        float t = (value - start) / (end - start);
        return lerp(t, newStart, newEnd);
    }
}
