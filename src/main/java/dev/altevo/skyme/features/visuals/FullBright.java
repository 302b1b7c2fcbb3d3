/*
 * Static pass-through filters for the lighting and underwater-vision values. Each call reads the
 * current visuals config, so a toggle takes effect on the next call. The result is either a fixed
 * override or the value that was passed in, unchanged.
 */
package dev.altevo.skyme.features.visuals;

import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

/**
 * The lighting options: full bright lights the world at {@link SkyMeConfig.Visuals#FULL_BRIGHT_LEVEL}
 * instead of the game's brightness setting, and clear underwater gives the fully adapted view under
 * water at once.
 */
public final class FullBright {

    private FullBright() {
    }

    private static SkyMeConfig.Visuals config() {
        return SkyMeConfigManager.get().visuals;
    }

    /** The brightness (gamma) the lightmap uses. */
    public static double gamma(double gamma) {
        // With full bright off, the caller's gamma comes back untouched, so the game's own
        // brightness setting still applies.
        return config().fullBright ? SkyMeConfig.Visuals.FULL_BRIGHT_LEVEL : gamma;
    }

    /** How clear the view under water is, 0 to 1. */
    public static float waterVision(float vision) {
        // 1.0 is the upper end of the 0-to-1 range, meaning full clarity.
        return config().clearUnderwater ? 1.0F : vision;
    }
}
