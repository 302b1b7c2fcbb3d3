/*
 * Reports each server-verified block change on the client as an old and new state pair. One
 * injection captures the block state just before setBlock is called, and a second at method return
 * fires the block-state-update event with the position, that captured state and the incoming
 * state. The two handlers share the old state through a MixinExtras shared local, so it lives only
 * for a single call of the method.
 */
package dev.altevo.skyme.mixin.dungeons;

import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.core.DungeonsWorldEvents;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ClientLevel.class)
public abstract class DungeonsClientLevelMixin implements BlockGetter {
    @Inject(method = "setServerVerifiedBlockState", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z"))
    private void skyme$beforeBlockUpdate(BlockPos pos, BlockState state, int i, CallbackInfo callbackInfo, @Share("old") LocalRef<BlockState> oldState) {
        // Read before setBlock runs, because afterwards the position would already hold the new
        // state.
        oldState.set(getBlockState(pos));
    }

    @Inject(method = "setServerVerifiedBlockState", at = @At("RETURN"))
    private void skyme$afterBlockUpdate(BlockPos pos, BlockState state, int i, CallbackInfo callbackInfo, @Share("old") LocalRef<BlockState> oldState) {
        // The old state here is whatever the first injection stored in this same call, not a fresh
        // read of the level.
        DungeonsUtil.safe("block state update", () -> DungeonsWorldEvents.BLOCK_STATE_UPDATE.invoker().onBlockStateUpdate(pos, oldState.get(), state));
    }
}
