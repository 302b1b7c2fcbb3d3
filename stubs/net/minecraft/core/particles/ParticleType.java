// Stand-in for Minecraft's ParticleType (game not available here): a particle type, named by its registry path.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
    private final String name;

    protected ParticleType(String name) {
        // The game's types hold no name; here it is stored only for toString.
        this.name = name;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
