// Stand-in for Minecraft's Fluid (game not available here): a fluid type named by its id.
package net.minecraft.world.level.material;

import net.minecraft.resources.Identifier;

public class Fluid {
    private final String id;
    private final FluidState defaultState;

    public Fluid(String id, float sourceHeight) {
        this.id = id;
        this.defaultState = new FluidState(this, sourceHeight);
    }

    public FluidState defaultFluidState() {
        return defaultState;
    }

    public Identifier getId() {
        return Identifier.withDefaultNamespace(id);
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }
}
