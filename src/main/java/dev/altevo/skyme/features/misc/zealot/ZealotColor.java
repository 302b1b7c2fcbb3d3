/*
 * Supplies an enderman tint colour and a blank enderman texture, but only while the zealot colour
 * option is enabled, the player is on Skyblock with its features active, and the current location
 * is one of the two zealot spawn areas. Otherwise both getters return null, so a caller can treat
 * null as "leave the enderman as it is".
 */
package dev.altevo.skyme.features.misc.zealot;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.MiscConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.misc.SbaLocation;
import dev.altevo.skyme.util.SkyblockState;

import java.util.Set;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public final class ZealotColor {

    private static final Identifier BLANK_ENDERMAN_TEXTURE = SkyMe.id("textures/entity/blankenderman.png");
    private static final Set<String> ZEALOT_SPAWN_LOCATIONS = Set.of("Dragon's Nest", "Zealot Bruiser Hideout");

    private ZealotColor() {}

    private static MiscConfig.ZealotColor config() {
        return SkyMeConfigManager.get().misc.zealotColor;
    }

    /** Active only when enabled, on Skyblock with its features active, and on a zealot spawn location. */
    public static boolean isActive() {
        return config().enabled
                && SkyblockState.isOnSkyblock()
                && SkyblockState.skyblockFeaturesActive()
                && isOnZealotSpawnLocation();
    }

    public static boolean isOnZealotSpawnLocation() {
        // The location must match one of the two names exactly, including case and the apostrophe.
        return ZEALOT_SPAWN_LOCATIONS.contains(SbaLocation.location());
    }

    /**
     * The colour is boxed so that null can mean "inactive", and it is read from the config on
     * every call, so a changed setting applies at once.
     */
    public static @Nullable Integer getEndermanColor() {
        return isActive() ? config().color : null;
    }

    public static net.minecraft.resources.@Nullable Identifier getEndermanTexture() {
        return isActive() ? BLANK_ENDERMAN_TEXTURE : null;
    }
}
