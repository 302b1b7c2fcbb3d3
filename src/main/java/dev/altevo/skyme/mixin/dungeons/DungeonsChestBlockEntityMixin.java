/*
 * Hooks the start of a chest block entity's block-event handler and, when the event shows the
 * chest as open, passes the chest's position to the dungeon manager as an opened chest secret. The
 * call goes through the safe helper under the "chest secret" label.
 */
package dev.altevo.skyme.mixin.dungeons;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.features.dungeons.secrets.DungeonManager;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ChestBlockEntity.class)
public abstract class DungeonsChestBlockEntityMixin extends RandomizableContainerBlockEntity {
    protected DungeonsChestBlockEntityMixin(BlockEntityType<?> blockEntityType, BlockPos blockPos, BlockState blockState) {
        super(blockEntityType, blockPos, blockState);
    }

    @Inject(at = @At("HEAD"), method = "triggerEvent(II)Z")
    private void skyme$onSyncedBlockEvent(int blockEventId, int viewerCount, CallbackInfoReturnable<Boolean> ci) {
        // In vanilla chest logic, event id 1 carries the current viewer count, so a count of 0
        // (chest closing) is skipped; a second viewer opening an already open chest sends 2 and is
        // reported again.
        if (blockEventId == 1 && viewerCount > 0) DungeonsUtil.safe("chest secret", () -> DungeonManager.onChestOpened(worldPosition));
    }
}
