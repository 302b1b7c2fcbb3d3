package dev.altevo.skyme.mixin.mining;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.mining.skyhanni.DeepCavernsGuide;
import dev.altevo.skyme.features.mining.skyhanni.TunnelsMaps;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies the SkyHanni mining slot-click rules (see {@link TunnelsMaps} and
 * {@link DeepCavernsGuide}). Runs on the HEAD of {@code slotClicked} so the guide can cancel the
 * stock click.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class ShMiningContainerScreenMixin {

    @Inject(method = "slotClicked", at = @At("HEAD"), cancellable = true)
    private void skyme$shMiningSlotClicked(@Nullable Slot slot, int slotId, int buttonId, ContainerInput containerInput, CallbackInfo info) {
        try {
            // Tunnels maps runs first and sees every click, including ones the guide then cancels.
            TunnelsMaps.onSlotClick(slotId, buttonId);
            // If tunnels maps throws, the guide is skipped and the click is not cancelled.
            if (DeepCavernsGuide.onSlotClick(slotId)) {
                info.cancel(); // The guide handled the click; skip the stock handling.
            }
        } catch (Exception e) {
            SkyMe.LOGGER.error("[SkyMe] SkyHanni mining slot click failed", e);
        }
    }
}
