// Stand-in for the game's fluid models (game not available here): the model of each fluid, baked once.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public class FluidStateModelSet {
    private final Map<Fluid, FluidModel> models = bake();

    private static Map<Fluid, FluidModel> bake() {
        Map<Fluid, FluidModel> models = new HashMap<>();
        // Both fluids get the water still sprite for all materials here, unlike the game's own
        // lava sprites.
        SpriteId blocks = new SpriteId(Identifier.withDefaultNamespace("textures/atlas/blocks.png"), Identifier.withDefaultNamespace("block/water_still"));
        models.put(Fluids.WATER, new FluidModel(ChunkSectionLayer.TRANSLUCENT, blocks, blocks, null, null));
        models.put(Fluids.LAVA, new FluidModel(ChunkSectionLayer.SOLID, blocks, blocks, null, null));
        return models;
    }

    public FluidModel get(FluidState state) {
        return models.get(state.getType());
    }
}
