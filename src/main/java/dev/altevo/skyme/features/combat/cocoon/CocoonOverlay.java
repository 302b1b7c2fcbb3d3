/*
 * Draws labels at each visible cocoon on every world render: the contained mob's name and a
 * countdown to hatching whose color shifts from red toward green. init wraps each frame in
 * Combat.safe. Drawing happens only while combat is active and at least one of the two overlay
 * options is on.
 */
package dev.altevo.skyme.features.combat.cocoon;

import dev.altevo.skyme.config.CombatConfig;
import dev.altevo.skyme.features.combat.Combat;
import dev.altevo.skyme.features.combat.CombatUtils;
import dev.altevo.skyme.util.render.WorldRender;

import net.minecraft.network.chat.Component;

public final class CocoonOverlay {
    private static final int GREEN = 0x55FF55;
    private static final int RED = 0xFF5555;

    private CocoonOverlay() {
    }

    public static void init() {
        WorldRender.register(render -> Combat.safe("cocoon overlay", () -> onRenderWorld(render)));
    }

    private static CombatConfig.CocoonOverlay config() {
        return Combat.config().cocoonOverlay;
    }

    static boolean isEnabled() {
        return config().showCocoonContainedMobName || config().showCocoonTimerTillHatch;
    }

    private static void onRenderWorld(WorldRender render) {
        if (!Combat.active() || !isEnabled()) {
            return;
        }

        for (CocoonApi.CocoonMob mob : CocoonApi.getVisible()) {
            if (config().showCocoonContainedMobName) {
                CombatUtils.drawDynamicText(render, mob.coordinates, mob.mob.name, 2.0, 0.0f, mob.hasBeenSeen);
            }

            if (config().showCocoonTimerTillHatch) {
                // Hatching is taken as 6.4 seconds after spawnTime, and progress is the remaining
                // fraction, clamped to 0..1 once past due.
                long hatchMillis = 6400L;
                long remainingMillis = hatchMillis - (System.currentTimeMillis() - mob.spawnTime);
                double progress = Math.clamp((double) remainingMillis / hatchMillis, 0.0, 1.0);
                // Progress 1 (just spawned) gives RED and progress 0 gives GREEN; at 0.5 each
                // channel is the midpoint, giving 0xAAAA55.
                int color = blendRgb(GREEN, RED, progress);
                String seconds = CombatUtils.formatDuration(remainingMillis, true);
                Component label = Component.literal(seconds).withColor(color);
                CombatUtils.drawDynamicText(render, mob.coordinates, label, 2.0, -10.0f, mob.hasBeenSeen);
            }
        }
    }

    /**
     * Linearly interpolates each 8-bit channel separately and truncates to int.
     */
    static int blendRgb(int from, int to, double progress) {
        return ((int) (((from >> 16) & 0xFF) * (1.0 - progress) + ((to >> 16) & 0xFF) * progress) << 16
                | (int) (((from >> 8) & 0xFF) * (1.0 - progress) + ((to >> 8) & 0xFF) * progress) << 8
                | (int) ((from & 0xFF) * (1.0 - progress) + (to & 0xFF) * progress));
    }
}
