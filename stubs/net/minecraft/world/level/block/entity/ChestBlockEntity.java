// Stand-in for Minecraft's ChestBlockEntity (game not available here): a chest's block entity, counting its viewers from block events.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    private int openCount;

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityTypes.CHEST, pos, state);
    }

    /** Event 1 carries the number of players viewing the chest. */
    @Override
    public boolean triggerEvent(int id, int param) {
        if (id == 1) {
            // Only stored here; Minecraft opens or shuts the lid with it.
            openCount = param;
            return true;
        }
        return super.triggerEvent(id, param);
    }
}
