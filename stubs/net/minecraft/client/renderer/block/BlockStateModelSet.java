// Stand-in for the game's block-state models (game not available here): one plain model for every state.
package net.minecraft.client.renderer.block;

import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockStateModelSet {
    private static final BlockStateModel MODEL = new BlockStateModel() {
    };

    public BlockStateModel get(BlockState state) {
        // Every state gets this one empty model here.
        return MODEL;
    }
}
