package dev.altevo.skyme.features.visuals;

import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.fishing.FishingHudLocation;
import dev.altevo.skyme.util.SkyblockState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Sky Ocean visual tweaks: hide entity fire and lightning, hide clouds on
 * chosen islands, and make player armour semi-transparent.
 */
public final class SkyOceanVisuals {

    /** Alpha for the armour currently being drawn; {@code null} when none. */
    private static @Nullable Integer armourAlpha = null;

    private SkyOceanVisuals() {
    }

    private static SkyMeConfig.Visuals config() {
        return SkyMeConfigManager.get().visuals;
    }

    /** Whether entity fire should be suppressed. */
    public static boolean hideEntityFire() {
        return config().hideEntityFire;
    }

    /** Whether lightning bolts should not render. */
    public static boolean hideLightning() {
        return config().hideLightning;
    }

    /** Whether clouds should be hidden on the current SkyBlock island. */
    public static boolean hideClouds() {
        // Off SkyBlock, clouds always show, whatever islands are listed.
        if (!SkyblockState.isOnSkyblock()) {
            return false;
        }
        return config().hideCloudsIslands.contains(FishingHudLocation.current());
    }

    /* ------------------------------- armour alpha ------------------------------- */

    /**
     * Alpha byte to draw the given avatar's armour at, or {@code null} when no
     * override applies. The local player uses the self setting; other players
     * count only with a version-4 UUID and use the others setting.
     */
    public static @Nullable Integer armourAlphaFor(Object entityState) {
        if (!(entityState instanceof AvatarRenderState avatar)) {
            return null;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return null;
        }
        // Looked up by the render state's entity id; an avatar with no matching entity in the
        // level gets no override.
        Entity entity = client.level.getEntity(avatar.id);
        if (!(entity instanceof Player player)) {
            return null;
        }
        // NPCs don't carry version-4 UUIDs, so they are left alone
        boolean isSelf = player == client.player;
        // The local player skips the UUID check.
        if (!isSelf && player.getUUID().version() != 4) {
            return null;
        }
        return alpha(isSelf ? config().transparentArmorSelf : config().transparentArmorOthers);
    }

    /** Byte alpha for a 0–100% opacity, or {@code null} at full opacity. */
    public static @Nullable Integer alpha(int percent) {
        // 100% or more means no override at all, rather than an alpha of 255.
        if (percent >= 100) {
            return null;
        }
        // Values below 0 clamp to 0, which is fully transparent; 40% gives round(102.0) = 102.
        return (int) Math.round(2.55 * Math.clamp(percent, 0, 100));
    }

    /** The alpha for the armour currently being drawn, or {@code null}. */
    public static @Nullable Integer currentArmourAlpha() {
        return armourAlpha;
    }

    /** Install or clear the live armour alpha. */
    public static void setCurrentArmourAlpha(@Nullable Integer alpha) {
        // One shared slot: a value left set here is read by whichever armour draw comes next.
        armourAlpha = alpha;
    }
}
