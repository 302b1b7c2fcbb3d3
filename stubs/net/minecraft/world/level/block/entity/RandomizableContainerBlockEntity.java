// Stand-in for Minecraft's RandomizableContainerBlockEntity (game not available here): a block entity holding a container (chests, barrels).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class RandomizableContainerBlockEntity extends BlockEntity {
    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
