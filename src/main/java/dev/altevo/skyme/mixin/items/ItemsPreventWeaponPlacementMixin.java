/*
 * Stops block items from being placed on the client when PreventWeaponPlacement flags the item in
 * hand.
 */
package dev.altevo.skyme.mixin.items;

import dev.altevo.skyme.features.items.protection.PreventWeaponPlacement;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockItem.class)
public abstract class ItemsPreventWeaponPlacementMixin {

    @Inject(method = "useOn", at = @At("HEAD"), cancellable = true)
    private void skyme$preventWeaponPlacement(UseOnContext context, CallbackInfoReturnable<InteractionResult> cir) {
        // Limited to the client-side level, so only the local placement attempt is affected.
        if (
            context.getLevel().isClientSide()
                && PreventWeaponPlacement.shouldPrevent(context.getItemInHand())
        ) {
            // PASS returns before vanilla placement runs, so the block is neither placed nor
            // predicted.
            cir.setReturnValue(InteractionResult.PASS);
        }
    }

}
