/*
 * Whenever the window's GUI scale is set, recomputes the fancy status bar positions at the end of
 * that call, so the bars follow the new scaled screen size.
 */
package dev.altevo.skyme.mixin.fancybars;

import com.mojang.blaze3d.platform.Window;

import dev.altevo.skyme.features.fancybars.FancyStatusBars;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Window.class)
public class StatusBarsWindowMixin {
    @Inject(method = "setGuiScale", at = @At("TAIL"))
    public void skyme$onScaleFactorChange(CallbackInfo callbackInfo) {
        FancyStatusBars.INSTANCE.updatePositions(false);
    }
}
