/*
 * Lets the warp map feature take over rendering of any screen. WarpMapHook gets the screen,
 * graphics and pointer state first, and a true result cancels the normal render, including its
 * tooltips and subtitles.
 */
package dev.altevo.skyme.mixin.misc.warpmenu;

import dev.altevo.skyme.features.misc.warpmenu.WarpMapHook;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Screen.class)
public class WarpMenuScreenMixin {
    @Inject(method = "extractRenderStateWithTooltipAndSubtitles", at = @At("HEAD"), cancellable = true)
    private void skyme$warpMenu$render(
            GuiGraphicsExtractor graphics,
            int mouseX,
            int mouseY,
            float partialTick,
            CallbackInfo ci
    ) {
        // The double cast is needed because the mixin class is not a Screen at compile time.
        if (WarpMapHook.drawScreenIslands((Screen) (Object) this, graphics, mouseX, mouseY, partialTick)) {
            ci.cancel();
        }
    }
}
