/*
 * Notifies CustomizeScreen each time the inventory's recipe book button is clicked, after the
 * vanilla handler has finished.
 */
package dev.altevo.skyme.mixin.customization;

import dev.altevo.skyme.features.customization.screen.CustomizeScreen;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InventoryScreen.class)
public abstract class CustomizationInventoryScreenMixin {

    /**
     * Lets {@link CustomizeScreen} reposition its button after the recipe book is toggled.
     */
    @Inject(method = "onRecipeBookButtonClick", at = @At("TAIL"))
    private void skyme$moveCustomizeButton(CallbackInfo ci) {
        // The cast through Object is required because the mixin class is not an InventoryScreen at
        // compile time; at runtime this is always the inventory screen.
        CustomizeScreen.onRecipeBookToggled((InventoryScreen) (Object) this);
    }
}
