/*
 * Gives ScreenOverlays a drawing hook on every Screen, using the same screen, graphics, mouse
 * position and partial tick that the screen's own render pass received.
 */
package dev.altevo.skyme.mixin.util;

import dev.altevo.skyme.util.render.gui.ScreenOverlays;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws a screen's {@link ScreenOverlays} right after the screen itself, before its tooltips, so
 * a tooltip is never covered by an overlay.
 */
@Mixin(Screen.class)
public abstract class ScreenOverlaysScreenMixin {
    /**
     * Shift AFTER places the call right after extractRenderState returns inside
     * extractRenderStateWithTooltipAndSubtitles. Whatever that method does next is therefore drawn
     * over the overlay. The hook fires once for each frame the screen renders.
     */
    @Inject(
        method = "extractRenderStateWithTooltipAndSubtitles",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/Screen;extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IIF)V",
            shift = At.Shift.AFTER
        )
    )
    private void skyme$overlays$beforeTooltip(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick,
                                              CallbackInfo ci) {
        ScreenOverlays.beforeTooltip((Screen) (Object) this, graphics, mouseX, mouseY, partialTick);
    }
}
