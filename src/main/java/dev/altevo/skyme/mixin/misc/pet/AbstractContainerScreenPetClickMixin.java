/*
 * Runs at the head of every container screen slot click and forwards clicks made in chest menus to
 * PetManager, leaving vanilla click handling unchanged.
 */
package dev.altevo.skyme.mixin.misc.pet;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.pet.PetManager;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Passes slot clicks in chest menus to the pet tracker. Cancels nothing; failures are only logged.
 */
@Mixin(AbstractContainerScreen.class)
public class AbstractContainerScreenPetClickMixin
{
    @Inject(method = "slotClicked", at = @At("HEAD"))
    private void skyme$recordPetClick(Slot slot, int slotId, int button, ContainerInput containerInput, CallbackInfo ci)
    {
        try
        {
            // The cast through Object reaches the screen this mixin is applied to; clicks in any
            // menu that is not a ChestMenu are skipped.
            if (((AbstractContainerScreen<?>) (Object) this).getMenu() instanceof ChestMenu)
                PetManager.onSlotClicked(slot, slotId, button);
        }
        catch (Exception exception)
        {
            // Catching here keeps an error in pet tracking from interrupting the click itself.
            SkyMe.LOGGER.error("[SkyMe] Pet tracking (click) failed", exception);
        }
    }
}
