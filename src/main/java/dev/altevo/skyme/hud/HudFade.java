package dev.altevo.skyme.hud;

/**
 * A draw-time transparency for SkyMe's HUD elements.
 *
 * <p>While a fade is {@link #active()}, colors routed through {@link #apply} get their alpha channel scaled by the
 * fade level.</p>
 */
public final class HudFade {

    static float alpha = 1f;
    static int faded = 0;

    private HudFade() {}

    /** Colors transformed so far - a counter tests assert against. */
    public static int fadedForTesting() {
        return faded;
    }

    public static boolean active() {
        return alpha < 1f;
    }

    /** Multiply {@code argb}'s alpha channel by the fade level. A no-op at full opacity. */
    public static int apply(final int argb) {
        if (alpha >= 1f) {
            return argb;
        }
        faded++;
        // The unsigned shift keeps the alpha byte in 0-255. For example, 0x80FF0000 at alpha 0.5
        // gives 0x40FF0000 with RGB unchanged.
        return Math.round((argb >>> 24) * alpha) << 24 | argb & 0x00ffffff;
    }
}
