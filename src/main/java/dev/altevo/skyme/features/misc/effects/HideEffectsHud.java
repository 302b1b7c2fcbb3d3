package dev.altevo.skyme.features.misc.effects;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.SkyblockState;

/**
 * Hides Minecraft's built-in active-effect HUD on Skyblock when enabled.
 * The computed value is cached until the next update.
 */
public final class HideEffectsHud {
    /**
     * Starts true, so the vanilla HUD renders until the first update runs.
     */
    private static boolean renderEffectsHud = true;

    private HideEffectsHud() {
    }

    /** Recomputes the cached value and returns it. */
    public static boolean updateRenderEffectsHud() {
        boolean onSkyblockWithFeatures =
                SkyblockState.isOnSkyblock() && SkyblockState.skyblockFeaturesActive();
        // False only when on Skyblock, features are active and the hide option is on.
        renderEffectsHud =
                !onSkyblockWithFeatures || !SkyMeConfigManager.get().misc.hideEffectsHud.enabled;
        return renderEffectsHud;
    }

    public static boolean renderEffectsHud() {
        return renderEffectsHud;
    }
}
