/*
 * Decides for each living entity whether it is drawn faded while your own slayer boss is alive.
 * alphaFor returns an alpha or -1, and applyAlpha merges that into a render tint.
 */
package dev.altevo.skyme.features.slayer.skyhanni;

import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.core.SlayerManager;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

/**
 * While your own slayer boss is up, the mobs around it (and players, if chosen) are drawn see-through
 * at the configured level so the boss stays in view. The renderer stores the alpha picked here in the
 * entity's render state ({@link EntityAlphaState}) and tints the model with it.
 */
public final class ActiveBossTransparency {
    private static final double RANGE = 12.0;

    private ActiveBossTransparency() {
    }

    public static void init() {
    }

    /** The alpha (0-255) to draw {@code entity} with, or -1 to draw it as usual. */
    public static int alphaFor(LivingEntity entity) {
        var config = Slayers.config().skyhanni.activeBossTransparency;
        if (!config.enabled || !Slayers.active() || entity instanceof ArmorStand) return -1;
        SlayerManager.BossFight fight = SlayerManager.getBossFight();
        // Only fights marked as the player's own count, and the boss itself is never faded.
        if (fight == null || !fight.playerBoss || fight.boss == entity || !fight.boss.isAlive()) return -1;
        if (entity instanceof Player && !config.applyToPlayers) return -1;
        // Squared distances avoid a square root: a range of 12 blocks becomes 144.
        if (entity.distanceToSqr(fight.boss) > RANGE * RANGE) return -1;
        // The config value is a percentage: 40 gives round(40 × 255 / 100) = 102.
        return Math.clamp(Math.round(config.transparencyLevel * 255 / 100f), 0, 255);
    }

    /** {@code tint} with its alpha replaced by {@code alpha}, or unchanged for -1. */
    public static int applyAlpha(int tint, int alpha) {
        // Example: tint 0xFF112233 with alpha 102 (0x66) becomes 0x66112233.
        return alpha < 0 ? tint : (tint & 0x00FFFFFF) | (alpha << 24);
    }
}
