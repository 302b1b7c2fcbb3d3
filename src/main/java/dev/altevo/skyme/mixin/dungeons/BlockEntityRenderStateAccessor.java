/*
 * Adds a Mixin-generated setter that overwrites the block state held in a block entity render
 * state, which is otherwise a private field.
 */
package dev.altevo.skyme.mixin.dungeons;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BlockEntityRenderState.class)
public interface BlockEntityRenderStateAccessor {
    @Accessor("blockState")
    void skyme$setBlockState(BlockState blockState);
}
