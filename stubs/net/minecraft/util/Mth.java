// Stand-in for the game's Mth (game not available here): the maths helpers the mod calls.
package net.minecraft.util;

public final class Mth {
    public static final float PI = (float) Math.PI;
    public static final float HALF_PI = (float) (Math.PI / 2);
    public static final float TWO_PI = (float) (Math.PI * 2);
    public static final float DEG_TO_RAD = (float) (Math.PI / 180);

    private Mth() {
    }

    /**
     * Exact Math.sin here, unlike the game's Mth.sin, which reads a lookup table and so can differ
     * slightly.
     */
    public static float sin(double value) {
        return (float) Math.sin(value);
    }

    /**
     * Exact as well; the game's cos reads the same table.
     */
    public static float cos(double value) {
        return (float) Math.cos(value);
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static long clamp(long value, long min, long max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float lerp(float t, float from, float to) {
        return from + t * (to - from);
    }

    public static double lerp(double t, double from, double to) {
        return from + t * (to - from);
    }

    public static boolean equal(float first, float second) {
        return Math.abs(second - first) < 1.0E-5F;
    }

    public static boolean equal(double first, double second) {
        return Math.abs(second - first) < 1.0E-5F;
    }

    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    public static double wrapDegrees(double degrees) {
        double wrapped = degrees % 360.0;
        if (wrapped >= 180.0) {
            wrapped -= 360.0;
        }
        if (wrapped < -180.0) {
            wrapped += 360.0;
        }
        return wrapped;
    }

    public static int positiveCeilDiv(int value, int divisor) {
        return -Math.floorDiv(-value, divisor);
    }

    public static double lengthSquared(double x, double y) {
        return x * x + y * y;
    }

    public static double lengthSquared(double x, double y, double z) {
        return x * x + y * y + z * z;
    }

    /** Hue, saturation and value in 0-1 to an opaque 0xFFRRGGBB colour. */
    public static int hsvToRgb(float hue, float saturation, float value) {
        return 0xFF000000 | java.awt.Color.HSBtoRGB(hue, saturation, value) & 0xFFFFFF;
    }
}
