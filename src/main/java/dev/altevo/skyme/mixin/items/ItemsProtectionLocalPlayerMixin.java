/*
 * Intercepts the local player's drop call before it runs and makes it return false without
 * dropping when either the held-item protection or the slot lock objects. The main-hand item is
 * checked first, and the slot lock is only consulted if that check allows the drop. If either
 * check throws an exception, it is logged and the drop proceeds unchanged.
 */
package dev.altevo.skyme.mixin.items;

import dev.altevo.skyme.features.items.ItemsErrors;
import dev.altevo.skyme.features.items.protection.ItemProtection;
import dev.altevo.skyme.features.items.protection.LockSlots;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LocalPlayer.class)
public abstract class ItemsProtectionLocalPlayerMixin {
    @Inject(
            method = "drop(Z)Z",
            at = @At("HEAD"),
            cancellable = true
    )
    private void skyme$items$drop(boolean bl, CallbackInfoReturnable<Boolean> cir) {
        try {
            // Casting through Object is how a mixin reaches the instance it is merged into; here
            // that is the player performing the drop.
            LocalPlayer player = (LocalPlayer) (Object) this;
            ItemStack heldItem = player.getMainHandItem();
            if (ItemProtection.shouldCancelDrop(heldItem)) {
                cir.setReturnValue(false);
                // The return value is already set, which cancels the call, so the slot-lock check
                // is skipped.
                return;
            }
            if (LockSlots.shouldCancelDrop()) {
                cir.setReturnValue(false);
            }
        } catch (Exception exception) {
            ItemsErrors.log("Item protection drop check", exception);
        }
    }
}
