/*
 * Tags toast text as HUD text: ToastManager's render-state extraction runs between
 * FontPlace.push(FontPlace.HUD) and a pop in finally. Toasts share the HUD place instead of having
 * one of their own.
 */
package dev.altevo.skyme.mixin.fonts;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.altevo.skyme.features.fonts.FontPlace;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.ToastManager;

import org.spongepowered.asm.mixin.Mixin;

/** Opens a {@link dev.altevo.skyme.features.fonts.FontPlace} scope around toast rendering. */
@Mixin(ToastManager.class)
public abstract class FontsToastManagerMixin {

    @WrapMethod(method = "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;)V")
    private void skyme$fontsExtractRenderState(GuiGraphicsExtractor graphics, Operation<Void> original) {
        FontPlace.push(FontPlace.HUD);
        try {
            original.call(graphics);
        } finally {
            FontPlace.pop();
        }
    }
}
