/*
 * Pushes FontPlace.HUD around two Hud entry points: the main render-state extraction and the debug
 * overlay extraction. Each pops in finally after the vanilla call, so the place is restored even
 * when extraction throws.
 */
package dev.altevo.skyme.mixin.fonts;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.altevo.skyme.features.fonts.FontPlace;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;

/** Opens a {@link dev.altevo.skyme.features.fonts.FontPlace} scope around HUD rendering. */
@Mixin(Hud.class)
public abstract class FontsHudMixin {

    @WrapMethod(method = "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;Lnet/minecraft/client/DeltaTracker;)V")
    private void skyme$fontsExtractRenderState(
            GuiGraphicsExtractor graphics, DeltaTracker deltaTracker, Operation<Void> original
    ) {
        FontPlace.push(FontPlace.HUD);
        try {
            original.call(graphics, deltaTracker);
        } finally {
            FontPlace.pop();
        }
    }

    /**
     * If the debug overlay is extracted from inside the wrapped extractRenderState, HUD is pushed
     * twice and popped twice. The place that code sees is HUD either way.
     */
    @WrapMethod(method = "extractDebugOverlay")
    private void skyme$fontsExtractDebugOverlay(GuiGraphicsExtractor graphics, Operation<Void> original) {
        FontPlace.push(FontPlace.HUD);
        try {
            original.call(graphics);
        } finally {
            FontPlace.pop();
        }
    }
}
