// Stand-in for the game's particle engine (game not available here): particles are not simulated or drawn.
package net.minecraft.client.particle;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.entity.Entity;

public class ParticleEngine {
    /**
     * This does nothing. The game adds an emitter that spawns the particle around the entity for
     * the given lifetime.
     */
    public void createTrackingEmitter(Entity entity, ParticleOptions particle, int lifetime) {
    }
}
