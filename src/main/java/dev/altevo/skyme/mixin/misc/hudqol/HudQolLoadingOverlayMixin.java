/*
 * Trims the resource-reload loading overlay according to two Annoyances options. disableReloadFade
 * replaces the 2.0 float constant in extractRenderState with 1.0 and makes isReadyToFadeOut answer
 * true at once. disableReloadScreen, while fadeIn is set, drops the background fill and the logo
 * blit and makes isPausing return false. Every hook reads the config on each call, so a changed
 * option applies on the next frame.
 */
package dev.altevo.skyme.mixin.misc.hudqol;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.pipeline.RenderPipeline;

import dev.altevo.skyme.features.misc.hudqol.Annoyances;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LoadingOverlay.class)
public abstract class HudQolLoadingOverlayMixin extends Overlay {
    /**
     * Final flag set when the overlay was created; all three disableReloadScreen checks take
     * effect only when it is true.
     */
    @Shadow @Final private boolean fadeIn;

    /** Replace the fade constant with 1.0 when the reload fade is disabled. */
    @ModifyConstant(method = "extractRenderState", constant = @Constant(floatValue = 2.0F))
    private float skyme$hudQolDisableFade(float fadeSpeed) {
        // Without an ordinal, the constant matcher rewrites every 2.0F literal in
        // extractRenderState, not just the first.
        return Annoyances.config().disableReloadFade ? 1.0F : fadeSpeed;
    }

    /** Report ready to fade out right away when the reload fade is disabled. */
    @Inject(method = "isReadyToFadeOut", at = @At("HEAD"), cancellable = true)
    private void skyme$hudQolNoFadeWait(CallbackInfoReturnable<Boolean> cir) {
        // Setting the return value at HEAD cancels the vanilla check, so it reports true whatever
        // state the overlay is in.
        if (Annoyances.config().disableReloadFade) cir.setReturnValue(true);
    }

    /** Keep the loading screen non-pausing when it won't render anything. */
    public boolean isPausing() {
        // Overrides Overlay.isPausing and returns false only when disableReloadScreen is on and
        // fadeIn is true. For example, option on with fadeIn true gives false, and option on with
        // fadeIn false gives true.
        return !Annoyances.config().disableReloadScreen || !fadeIn;
    }

    /** Remove the screen's background fill. */
    @WrapOperation(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;fill(IIIII)V"))
    private void skyme$hudQolNoBackground(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int color, Operation<Void> original) {
        // Every fill call in extractRenderState passes through this wrapper. Skipping
        // original.call means the fill is never issued, and otherwise it runs with its arguments
        // unchanged.
        if (!Annoyances.config().disableReloadScreen || !fadeIn)
            original.call(graphics, x0, y0, x1, y1, color);
    }

    /** Remove the screen's central logo. */
    @WrapOperation(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blit(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIFFIIIIIII)V"))
    private void skyme$hudQolNoLogo(GuiGraphicsExtractor graphics, RenderPipeline pipeline, Identifier sprite, int x, int y, float u, float v, int width, int height, int regionWidth, int regionHeight, int texW, int texH, int color, Operation<Void> original) {
        // Uses the same condition as the fill wrapper, so the logo and background are hidden or
        // shown together.
        if (!Annoyances.config().disableReloadScreen || !fadeIn)
            original.call(graphics, pipeline, sprite, x, y, u, v, width, height, regionWidth, regionHeight, texW, texH, color);
    }
}
