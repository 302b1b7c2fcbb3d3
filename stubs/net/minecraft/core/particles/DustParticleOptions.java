// Stand-in for Minecraft's DustParticleOptions (game not available here): a coloured dust particle with its size.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustParticleOptions implements ParticleOptions {
    private final int rgb;
    private final float scale;

    public DustParticleOptions(int rgb, float scale) {
        this.rgb = rgb;
        // Scale is kept as given here; the game clamps it to 0.01 through 4.
        this.scale = scale;
    }

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return ParticleTypes.DUST;
    }

    /** The colour as red, green and blue from 0 to 1. */
    public Vector3f getColor() {
        return new Vector3f(((rgb >> 16) & 0xFF) / 255.0F, ((rgb >> 8) & 0xFF) / 255.0F, (rgb & 0xFF) / 255.0F);
    }

    public float getScale() {
        return scale;
    }
}
