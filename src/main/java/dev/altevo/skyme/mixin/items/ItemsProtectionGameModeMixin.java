/*
 * Checks every container click the client game mode is about to send and drops it when LockSlots
 * says so.
 */
package dev.altevo.skyme.mixin.items;

import dev.altevo.skyme.features.items.ItemsErrors;
import dev.altevo.skyme.features.items.protection.LockSlots;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiPlayerGameMode.class)
public abstract class ItemsProtectionGameModeMixin {

    /**
     * Runs at HEAD, so a cancelled click is never applied locally or sent to the server.
     */
    @Inject(method = "handleContainerInput", at = @At("HEAD"), cancellable = true)
    private void skyme$items$handleContainerInput(
        int containerId,
        int slotId,
        int buttonNum,
        ContainerInput containerInput,
        Player player,
        CallbackInfo ci
    ) {
        try {
            // On an exception nothing is cancelled, so the click goes through.
            if (LockSlots.shouldCancelContainerInput(slotId, buttonNum, containerInput, player)) {
                ci.cancel();
            }
        } catch (Exception error) {
            ItemsErrors.log("Lock slots click check", error);
        }
    }

}
