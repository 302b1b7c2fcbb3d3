/*
 * Reports every mouse button event to HudKitStats.
 */
package dev.altevo.skyme.mixin.hudkit;

import dev.altevo.skyme.features.hudkit.HudKitStats;

import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Counts mouse presses for the HUD Kit clicks-per-second readout. */
@Mixin(MouseHandler.class)
public abstract class HudKitMouseHandlerMixin {
    /**
     * HEAD runs before vanilla handles the button, so events are reported even when a screen
     * ignores them. Releases are passed too, with the flag false, and HudKitStats decides what
     * counts.
     */
    @Inject(method = "onButton", at = @At("HEAD"))
    private void skyme$countClick(long window, MouseButtonInfo buttonInfo, int action, CallbackInfo ci) {
        HudKitStats.onMouseButton(buttonInfo.button(), action == GLFW.GLFW_PRESS);
    }
}
