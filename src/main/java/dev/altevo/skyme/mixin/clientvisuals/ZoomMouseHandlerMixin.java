/*
 * Intercepts scroll events at their start and lets Zoom take them while no screen is open.
 */
package dev.altevo.skyme.mixin.clientvisuals;

import dev.altevo.skyme.features.clientvisuals.Zoom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** While zooming in game, the scroll wheel changes the zoom instead of the hotbar slot. */
@Mixin(MouseHandler.class)
public abstract class ZoomMouseHandlerMixin {
    @Inject(method = "onScroll", at = @At("HEAD"), cancellable = true)
    private void skyme$zoomScroll(long window, double horizontal, double vertical, CallbackInfo ci) {
        // Only the vertical amount reaches Zoom; a true return cancels vanilla handling entirely,
        // so the hotbar slot does not change. With a screen open, Zoom never sees the scroll.
        if (Minecraft.getInstance().gui.screen() == null && Zoom.onScroll(vertical)) {
            ci.cancel();
        }
    }
}
