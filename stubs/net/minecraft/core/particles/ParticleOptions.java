// Stand-in for Minecraft's ParticleOptions (game not available here): a particle to spawn, with its type and settings.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
