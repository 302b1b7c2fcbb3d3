// Stand-in for Minecraft's SimpleParticleType (game not available here): a particle type that needs no settings and is its own options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    protected SimpleParticleType(String name) {
        super(name);
    }

    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
