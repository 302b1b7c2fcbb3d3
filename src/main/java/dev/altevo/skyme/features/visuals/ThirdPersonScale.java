package dev.altevo.skyme.features.visuals;

import dev.altevo.skyme.config.SkyMeConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;

import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.jspecify.annotations.Nullable;

/**
 * Player scale in third person: scales the avatar and its shadow uniformly.
 * Other players and NPCs have their own scale settings.
 */
public final class ThirdPersonScale {

    public static final float MIN = 0.1F;
    public static final float MAX = 2.0F;

    private ThirdPersonScale() {
    }

    private static SkyMeConfig.ThirdPersonScale config() {
        return SkyMeConfigManager.get().visuals.thirdPersonScale;
    }

    /**
     * Scale a rendered avatar: the local player by the self setting, anyone
     * else by {@link #othersFactor}.
     */
    public static void apply(@Nullable UUID uuid, AvatarRenderState state) {
        Minecraft client = Minecraft.getInstance();
        if (client.player == null) {
            return;
        }
        SkyMeConfig.ThirdPersonScale cfg = config();
        float factor;
        // Self is recognised by entity id; the uuid argument is only used for others.
        if (state.id == client.player.getId()) {
            // Self scaling is skipped while the camera is on another entity.
            if (client.getCameraEntity() != client.player) {
                return; // camera is on another entity
            }
            factor = factor(cfg.enabled, cfg.scale, client.options.getCameraType(), true, cfg.frontView);
        } else {
            factor = othersFactor(cfg, uuid);
        }
        // A factor of exactly 1 leaves both scale and shadow untouched.
        if (factor == 1.0F) {
            return;
        }
        state.scale *= factor;
        // The shadow is scaled by the same factor so it stays matched to the body.
        state.shadowRadius *= factor;
    }

    /** The scale factor to apply to an avatar, or 1.0 when no scaling applies. */
    public static float factor(boolean enabled, float scale, CameraType type, boolean forSelf, boolean frontViewEnabled) {
        // First person never scales, and the front view scales only when frontViewEnabled is set.
        if (!enabled || !forSelf) {
            return 1.0F;
        }
        boolean thirdPerson = type == CameraType.THIRD_PERSON_BACK
                || (frontViewEnabled && type == CameraType.THIRD_PERSON_FRONT);
        if (!thirdPerson) {
            return 1.0F;
        }
        // A scale of 5.0 clamps to 2.0, and 0.0 clamps to 0.1.
        return Math.clamp(scale, MIN, MAX);
    }

    /** The scale factor to apply to an avatar with the front-view setting off. */
    public static float factor(boolean enabled, float scale, CameraType type, boolean forSelf) {
        // Keeps the front view unscaled.
        return factor(enabled, scale, type, forSelf, false);
    }

    /**
     * Scale factor for a non-self avatar: players (version-4 UUID) use the
     * others setting, anything else the NPC setting, clamped like the self
     * factor; 1.0 when that kind of scaling is off.
     */
    public static float othersFactor(SkyMeConfig.ThirdPersonScale cfg, @Nullable UUID uuid) {
        // A null uuid counts as an NPC.
        boolean player = uuid != null && uuid.version() == 4;
        if (player) {
            return cfg.others ? Math.clamp(cfg.othersScale, MIN, MAX) : 1.0F;
        }
        return cfg.npcs ? Math.clamp(cfg.npcScale, MIN, MAX) : 1.0F;
    }
}
