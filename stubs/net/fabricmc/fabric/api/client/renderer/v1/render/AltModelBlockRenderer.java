// Stand-in for Fabric API's block model renderer (library not available here): no block models are loaded here, so tesselating emits no quads.
package net.fabricmc.fabric.api.client.renderer.v1.render;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadEmitter;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public final class AltModelBlockRenderer {
    private final boolean ambientOcclusion;
    private final boolean cull;
    private final BlockColors blockColors;

    public AltModelBlockRenderer(boolean ambientOcclusion, boolean cull, BlockColors blockColors) {
        this.ambientOcclusion = ambientOcclusion;
        this.cull = cull;
        this.blockColors = blockColors;
    }

    /**
     * The body is empty, so the emitter never receives a quad; Fabric API's renderer tessellates
     * the model's quads into the emitter.
     */
    public void tesselateBlock(QuadEmitter emitter, float x, float y, float z, ClientLevel level, BlockPos pos, BlockState state,
            BlockStateModel model, long seed) {
    }
}
