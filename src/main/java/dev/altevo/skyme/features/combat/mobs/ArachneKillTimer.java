/*
 * Times Arachne from her spawn to her death using the SkyblockMobs spawn and despawn events. A
 * spawn named Arachne stores that mob's spawnTime, but only while CombatUtils.inSpidersDen()
 * holds. A later despawn turns it into elapsed milliseconds and, if the arachneKillTimer flag is
 * set, reports it in chat. The stored time is cleared before the death check, so an Arachne that
 * only leaves view discards the timing.
 */
package dev.altevo.skyme.features.combat.mobs;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.combat.Combat;
import dev.altevo.skyme.features.combat.CombatUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** Times Arachne from the moment she appears until she dies and reports it in chat. */
public final class ArachneKillTimer {
    /**
     * Epoch millis of the tracked Arachne's spawn, or -1 when none is being timed. A second
     * Arachne spawning overwrites the first one's time.
     */
    private static long spawnedAt = -1;

    private ArachneKillTimer() {
    }

    public static void init() {
        SkyblockMobs.onSpawn(mob -> {
            if (mob.name.equals("Arachne") && CombatUtils.inSpidersDen()) spawnedAt = mob.spawnTime;
        });
        SkyblockMobs.onDespawn(mob -> {
            if (!mob.name.equals("Arachne") || spawnedAt < 0) return;
            long millis = System.currentTimeMillis() - spawnedAt;
            spawnedAt = -1;
            // A boss that merely left the view (still alive) is not a kill.
            if (mob.baseEntity.isAlive() && !mob.baseEntity.isDeadOrDying()) return;
            if (Combat.config().mobs.arachneKillTimer) {
                SkyMe.message(Component.literal("Arachne killed in " + CombatUtils.formatDuration(millis, true)).withStyle(ChatFormatting.AQUA));
            }
        });
    }
}
