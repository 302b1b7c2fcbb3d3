// Stand-in for the game's block tints (game not available here): every block is untinted (white).
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

public class BlockColors {
    public int getColor(BlockState state, @Nullable BlockGetter level, @Nullable BlockPos pos, int tintIndex) {
        // Always -1; the game asks the tint provider registered for the block, as for grass,
        // leaves or water, and gives -1 only when none is registered.
        return -1;
    }
}
