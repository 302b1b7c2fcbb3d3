/*
 * Adds three client hooks to the game's main class. The first cancels item use when the slot lock
 * objects. The second gives item protection a look at the client before keybinds are processed.
 * The third notifies the slot lock when keybind handling changes the selected hotbar slot. Each
 * hook logs and swallows exceptions, so a failing feature check does not break the surrounding
 * game method.
 */
package dev.altevo.skyme.mixin.items;

import dev.altevo.skyme.features.items.ItemsErrors;
import dev.altevo.skyme.features.items.protection.ItemProtection;
import dev.altevo.skyme.features.items.protection.LockSlots;

import net.minecraft.client.Minecraft;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class ItemsProtectionMinecraftMixin {
    /**
     * The injection point is the write to rightClickDelay inside startUseItem, so the check runs
     * at that assignment and cancelling there returns before the rest of the method.
     */
    @Inject(
            method = "startUseItem",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/minecraft/client/Minecraft;rightClickDelay:I",
                    opcode = Opcodes.PUTFIELD
            ),
            cancellable = true
    )
    private void skyme$items$rightClickMouse(CallbackInfo ci) {
        try {
            if (LockSlots.shouldCancelUseItem()) {
                ci.cancel();
            }
        } catch (Exception exception) {
            ItemsErrors.log("Lock slots item frame check", exception);
        }
    }

    /**
     * Runs at the start of keybind handling, so item protection sees the client before any key
     * press in this pass is acted on.
     */
    @Inject(
            method = "handleKeybinds",
            at = @At("HEAD")
    )
    private void skyme$items$protectHeldItem(CallbackInfo ci) {
        try {
            ItemProtection.onHandleKeybinds((Minecraft) (Object) this);
        } catch (Exception exception) {
            ItemsErrors.log("Item protection key", exception);
        }
    }

    /**
     * Fires just before handleKeybinds calls setSelectedSlot; the Inventory mixin's HEAD hook on
     * setSelectedSlot also calls onUpdateSelectedItem, so one hotbar key change reaches the slot
     * lock twice.
     */
    @Inject(
            method = "handleKeybinds",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Inventory;setSelectedSlot(I)V"
            )
    )
    private void skyme$items$updateCurrentItem(CallbackInfo ci) {
        try {
            LockSlots.onUpdateSelectedItem();
        } catch (Exception exception) {
            ItemsErrors.log("Lock slots selected slot", exception);
        }
    }
}
