// Stand-in for the game's ARGB (game not available here): packing and unpacking of 0xAARRGGBB colours.
package net.minecraft.util;

public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int color) {
        return color >>> 24;
    }

    public static int red(int color) {
        return color >> 16 & 0xFF;
    }

    public static int green(int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static float alphaFloat(int color) {
        return alpha(color) / 255.0F;
    }

    public static float redFloat(int color) {
        return red(color) / 255.0F;
    }

    public static float greenFloat(int color) {
        return green(color) / 255.0F;
    }

    public static float blueFloat(int color) {
        return blue(color) / 255.0F;
    }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    public static int color(int red, int green, int blue) {
        return color(255, red, green, blue);
    }

    /** The rgb part of the colour with the given alpha (0-255). */
    public static int color(int alpha, int rgb) {
        return (alpha & 0xFF) << 24 | rgb & 0xFFFFFF;
    }

    /** The rgb part of the colour with the given alpha (0-1). */
    public static int color(float alpha, int rgb) {
        return color(as8BitChannel(alpha), rgb);
    }

    public static int as8BitChannel(float value) {
        // Clamps to 0-1 and rounds, where the game floors the value times 255 with no clamp: 0.5
        // gives 128 here and 127 in the game.
        return Math.round(Math.clamp(value, 0.0F, 1.0F) * 255.0F);
    }

    public static int colorFromFloat(float alpha, float red, float green, float blue) {
        return color(as8BitChannel(alpha), as8BitChannel(red), as8BitChannel(green), as8BitChannel(blue));
    }

    public static int opaque(int color) {
        return color | 0xFF000000;
    }

    public static int white(float alpha) {
        return color(alpha, 0xFFFFFF);
    }

    public static int black(float alpha) {
        return color(alpha, 0x000000);
    }

    public static int multiplyAlpha(int color, float factor) {
        return color(Math.round(alpha(color) * Math.clamp(factor, 0.0F, 1.0F)), color);
    }

    /** Each channel multiplied channel-wise, as 0-255 values. */
    public static int multiply(int first, int second) {
        return color(alpha(first) * alpha(second) / 255, red(first) * red(second) / 255,
                green(first) * green(second) / 255, blue(first) * blue(second) / 255);
    }

    /** The red, green and blue channels scaled by the factor; alpha kept. */
    public static int scaleRGB(int color, float factor) {
        return color(alpha(color), Math.clamp((int) (red(color) * factor), 0, 255),
                Math.clamp((int) (green(color) * factor), 0, 255), Math.clamp((int) (blue(color) * factor), 0, 255));
    }

    /** Straight interpolation of each channel between the two colours. */
    public static int srgbLerp(float t, int from, int to) {
        return color(lerpChannel(t, alpha(from), alpha(to)), lerpChannel(t, red(from), red(to)),
                lerpChannel(t, green(from), green(to)), lerpChannel(t, blue(from), blue(to)));
    }

    private static int lerpChannel(float t, int from, int to) {
        // Rounds, where the game's lerpInt floors t times the difference: t 0.5 from 0 to 255
        // gives 128 here and 127 in the game.
        return Math.round(from + t * (to - from));
    }
}
