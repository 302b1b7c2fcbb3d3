/*
 * Turns two portal sound names into on-screen titles while the player is fishing on SkyBlock. init
 * only sets a flag. onPlaySound receives sound names and checks the flag, the config toggle, the
 * SkyBlock state and ShFishingApi.isFishing(false) before it compares names.
 */
package dev.altevo.skyme.features.fishing.skyhanni;

import dev.altevo.skyme.config.ShFishingCrimsonConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.title.Title;
import dev.altevo.skyme.title.TitleContainer;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.network.chat.Component;

/**
 * Wormholes while fishing: the portal sound of one opening nearby raises a title; when departure
 * alerts are on, the travel sound of it closing raises another.
 */
public final class WormholeFinder {
    static final String OPEN = "block.portal.trigger";
    static final String DEPART = "block.portal.travel";

    private static boolean initialized = false;

    private WormholeFinder() {
    }

    static ShFishingCrimsonConfig.WormholeFinder config() {
        return SkyMeConfigManager.get().shFishingCrimson.wormholeFinder;
    }

    public static void init() {
        initialized = true;
    }

    public static void onPlaySound(String name, float pitch) {
        // Passing false to isFishing skips the held-rod test, so only a live bobber or a cast
        // within the last 10 s qualifies.
        if (!initialized || !config().enabled || !SkyblockState.skyblockFeaturesActive() || !ShFishingApi.isFishing(false)) return;
        if (name.equals(OPEN)) {
            TitleContainer.addTitle(new Title(Component.literal("§5Wormhole nearby!")), 40);
        } else if (name.equals(DEPART) && config().departureAlert) {
            TitleContainer.addTitle(new Title(Component.literal("§dWormhole departing!")), 40);
        }
    }
}
