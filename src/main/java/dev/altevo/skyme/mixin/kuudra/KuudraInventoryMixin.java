/*
 * After a selected-slot change completes, passes the newly selected slot index to the arrow poison
 * warning, but only when the changed inventory is the local player's own.
 */
package dev.altevo.skyme.mixin.kuudra;

import dev.altevo.skyme.features.kuudra.warning.ArrowPoisonWarning;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Inventory;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Inventory.class)
public class KuudraInventoryMixin {
    @Inject(
            method = "setSelectedSlot",
            at = @At("TAIL")
    )
    private void skyme$onHotbarScroll(int selectedSlot, CallbackInfo ci) {
        Minecraft client = Minecraft.getInstance();
        // With no client player, for example outside a world, there is no inventory to compare
        // against.
        if (client.player == null) return;
        // The identity check limits the warning to the client player's inventory, and running at
        // TAIL means the new slot is already applied when tryWarn runs.
        if (client.player.getInventory() != (Inventory) (Object) this) return;

        ArrowPoisonWarning.tryWarn(selectedSlot);
    }
}
