package dev.altevo.skyme.features.clientvisuals;

import dev.altevo.skyme.config.ClientVisualsConfig;

import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

/**
 * Shared colour sampling for the client-visuals renderers, so they all animate on one time base.
 */
public final class ClientColours {
    /**
     * Captured once at class load, so every effect measures from the same instant.
     */
    private static final long START = System.nanoTime();

    private ClientColours() {}

    /** Seconds since class load; the single time base shared by every animated colour effect. */
    public static double seconds() {
        // nanoTime is monotonic, so changing the wall clock does not jump the animations.
        return (System.nanoTime() - START) / 1_000_000_000.0;
    }

    /** Resolves one sample of the current colour for the given mode; phase offsets a flowing gradient. */
    public static int sample(ClientVisualsConfig.ColourMode mode, int colour, int gradientColour, float speed, double phase) {
        double time = seconds() * speed;
        return switch (mode) {
            case SOLID -> colour;
            // The sine period in phase+time is 2. At speed 1 the blend goes from one colour to the
            // other and back every 2 seconds.
            case GRADIENT -> lerp(colour, gradientColour, (float) (0.5 + 0.5 * Math.sin((phase + time) * Math.PI)));
            case CHROMA -> {
                // % keeps the sign, so a negative remainder is shifted back into 0..1.
                float hue = (float) ((phase * 0.15 + time * 0.25) % 1.0);
                if (hue < 0.0F) hue += 1.0F;
                // Chroma replaces only the RGB; the configured colour's alpha is kept.
                yield ARGB.color(ARGB.alpha(colour), Mth.hsvToRgb(hue, 0.85F, 1.0F));
            }
        };
    }

    /** Blends two colours in sRGB space, with t clamped to 0..1. */
    public static int lerp(int from, int to, float t) {
        return ARGB.srgbLerp(Mth.clamp(t, 0.0F, 1.0F), from, to);
    }

    /** Scales a colour's alpha by a 0..1 factor, leaving its RGB intact. */
    public static int fade(int colour, float factor) {
        // For example, alpha 200 with factor 0.5 gives 100.
        return ARGB.color(Math.round(ARGB.alpha(colour) * Mth.clamp(factor, 0.0F, 1.0F)), colour & 0x00FFFFFF);
    }
}
