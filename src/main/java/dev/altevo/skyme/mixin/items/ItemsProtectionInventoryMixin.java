/*
 * Hooks the start of every inventory selected-slot change so the slot-lock feature can react
 * before the new slot is stored. An exception from that feature is logged instead of propagated,
 * and the hook cannot cancel, so the slot change still goes ahead.
 */
package dev.altevo.skyme.mixin.items;

import dev.altevo.skyme.features.items.ItemsErrors;
import dev.altevo.skyme.features.items.protection.LockSlots;

import net.minecraft.world.entity.player.Inventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Inventory.class)
public abstract class ItemsProtectionInventoryMixin {
    @Inject(
            method = "setSelectedSlot",
            at = @At("HEAD")
    )
    private void skyme$items$onSelectedChange(int i, CallbackInfo ci) {
        try {
            LockSlots.onUpdateSelectedItem();
        } catch (Exception exception) {
            ItemsErrors.log("Lock slots selected slot", exception);
        }
    }
}
