/*
 * Blends colours by converting both ends from sRGB to OkLab, interpolating the three components
 * linearly and converting back. Alpha is blended separately in plain 0-255 units.
 */
package dev.altevo.skyme.features.customization;

/** Colour blending in the OkLab space, which keeps the middle of a fade as bright as its ends. */
public final class OkLabColor {
    private OkLabColor() {
    }

    /** Blends two ARGB colours by {@code t} (0 gives {@code from}, 1 gives {@code to}); alpha blends linearly. */
    public static int interpolate(int from, int to, float t) {
        // t is clamped first, so values outside 0 to 1 give the end colours.
        t = Math.max(0F, Math.min(1F, t));
        float[] a = toOkLab(from);
        float[] b = toOkLab(to);
        float alpha = ((from >>> 24) & 0xFF) + (((to >>> 24) & 0xFF) - ((from >>> 24) & 0xFF)) * t;
        int rgb = fromOkLab(a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t);
        // Alpha is rounded and shifted into the top byte. fromOkLab returns only the low 24 RGB
        // bits, so the two do not overlap.
        return (Math.round(alpha) << 24) | rgb;
    }

    private static float toLinear(int channel) {
        float c = channel / 255F;
        // sRGB decoding: a linear segment for dark values, and a 2.4 power curve above it.
        return c <= 0.04045F ? c / 12.92F : (float) Math.pow((c + 0.055F) / 1.055F, 2.4F);
    }

    private static int fromLinear(float c) {
        float s = c <= 0.0031308F ? c * 12.92F : (float) (1.055F * Math.pow(c, 1 / 2.4F) - 0.055F);
        // A blend can land outside the sRGB range, so each channel is clamped to 0-255.
        return Math.max(0, Math.min(255, Math.round(s * 255F)));
    }

    static float[] toOkLab(int argb) {
        // Alpha is ignored here; each channel is masked to 8 bits, so the signed shift still
        // extracts it correctly.
        float r = toLinear((argb >> 16) & 0xFF);
        float g = toLinear((argb >> 8) & 0xFF);
        float b = toLinear(argb & 0xFF);
        float l = (float) Math.cbrt(0.4122214708F * r + 0.5363325363F * g + 0.0514459929F * b);
        float m = (float) Math.cbrt(0.2119034982F * r + 0.6806995451F * g + 0.1073969566F * b);
        float s = (float) Math.cbrt(0.0883024619F * r + 0.2817188376F * g + 0.6299787005F * b);
        return new float[] {
                0.2104542553F * l + 0.7936177850F * m - 0.0040720468F * s,
                1.9779984951F * l - 2.4285922050F * m + 0.4505937099F * s,
                0.0259040371F * l + 0.7827717662F * m - 0.8086757660F * s};
    }

    static int fromOkLab(float lightness, float a, float b) {
        float l = lightness + 0.3963377774F * a + 0.2158037573F * b;
        float m = lightness - 0.1055613458F * a - 0.0638541728F * b;
        float s = lightness - 0.0894841775F * a - 1.2914855480F * b;
        // Cubing undoes the cube roots taken in toOkLab, before the matrix back to linear RGB.
        l = l * l * l;
        m = m * m * m;
        s = s * s * s;
        int red = fromLinear(4.0767416621F * l - 3.3077115913F * m + 0.2309699292F * s);
        int green = fromLinear(-1.2684380046F * l + 2.6097574011F * m - 0.3413193965F * s);
        int blue = fromLinear(-0.0041960863F * l - 0.7034186147F * m + 1.7076147010F * s);
        return (red << 16) | (green << 8) | blue;
    }
}
