// Stand-in for the game's fluid model (game not available here): the layer, the still/flowing/overlay materials and the tint.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.sprite.SpriteId;
import org.jspecify.annotations.Nullable;

public record FluidModel(ChunkSectionLayer layer, SpriteId stillMaterial, SpriteId flowingMaterial, @Nullable SpriteId overlayMaterial,
        @Nullable Object tintSource) {
}
