/*
 * Injects at the head of the container screen's slot-extraction step and hands the graphics target
 * and the screen itself to the materials features, so anything they draw ends up beneath the slot
 * contents.
 */
package dev.altevo.skyme.mixin.materials;

import dev.altevo.skyme.features.materials.MaterialsFeatures;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets the materials features draw before the container slots. See {@link MaterialsFeatures}.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class MaterialsContainerScreenMixin {

    @Inject(method = "extractSlots", at = @At("HEAD"))
    private void skyme$materials$background(GuiGraphicsExtractor graphics, int mouseX, int mouseY, CallbackInfo info) {
        // The double cast through Object is the usual mixin way to reach the target instance,
        // which at runtime is the AbstractContainerScreen.
        MaterialsFeatures.onBackgroundDrawn(graphics, (AbstractContainerScreen) (Object) this);
    }
}
