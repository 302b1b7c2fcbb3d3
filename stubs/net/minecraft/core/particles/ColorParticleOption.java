// Stand-in for Minecraft's ColorParticleOption (game not available here): a particle tinted with an ARGB colour.
package net.minecraft.core.particles;

public class ColorParticleOption implements ParticleOptions {
    private final ParticleType<ColorParticleOption> type;
    private final int argb;

    private ColorParticleOption(ParticleType<ColorParticleOption> type, int argb) {
        this.type = type;
        this.argb = argb;
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, int argb) {
        return new ColorParticleOption(type, argb);
    }

    @Override
    public ParticleType<ColorParticleOption> getType() {
        return type;
    }

    public int getColor() {
        return argb;
    }
}
