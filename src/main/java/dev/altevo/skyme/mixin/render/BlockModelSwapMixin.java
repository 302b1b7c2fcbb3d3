/*
 * Passes every block state looked up in the model set through BlockModelSwap.apply before the
 * lookup runs. The returned model can therefore belong to a different state than the one
 * requested.
 */
package dev.altevo.skyme.mixin.render;

import dev.altevo.skyme.util.render.BlockModelSwap;

import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(BlockStateModelSet.class)
public class BlockModelSwapMixin {

    @ModifyVariable(method = "get", at = @At("HEAD"), argsOnly = true)
    private BlockState skyme$swapModel(BlockState state) {
        return BlockModelSwap.apply(state);
    }
}
