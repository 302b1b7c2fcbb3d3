// Stand-in for the game's block entity render state (game not available here): which block entity at which place, its light and breaking progress; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import org.jspecify.annotations.Nullable;

public class BlockEntityRenderState implements dev.altevo.skyme.mixin.dungeons.BlockEntityRenderStateAccessor {
    public BlockPos blockPos = BlockPos.ZERO;
    public @Nullable BlockState blockState;
    public @Nullable BlockEntityType<?> blockEntityType;
    public int lightCoords;
    public ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress;

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public void skyme$setBlockState(BlockState blockState) {
        this.blockState = blockState;
    }
}
