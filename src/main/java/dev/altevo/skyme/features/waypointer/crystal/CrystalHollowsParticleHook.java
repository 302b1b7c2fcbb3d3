/*
 * Passes happy-villager particle packets to a single static listener, which setListener replaces;
 * all other particle types are ignored, and nothing happens while no listener is set.
 */
package dev.altevo.skyme.features.waypointer.crystal;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.ParticleTypes;

/** Forwards happy-villager particle packets to the registered listener. */
public final class CrystalHollowsParticleHook {
    private static volatile Listener listener;

    private CrystalHollowsParticleHook() {}

    public static void setListener(Listener newListener) { listener = newListener; }

    public static void onParticlePacket(ParticleType<?> type, double x, double y, double z, int count) {
        if (type != ParticleTypes.HAPPY_VILLAGER) return;
        // Reading the volatile field once means a concurrent setListener cannot clear it between
        // the null check and the call.
        Listener active = listener;
        if (active != null) active.onHappyVillagerParticle(x, y, z, count);
    }

    @FunctionalInterface
    public interface Listener { void onHappyVillagerParticle(double x, double y, double z, int count); }
}
