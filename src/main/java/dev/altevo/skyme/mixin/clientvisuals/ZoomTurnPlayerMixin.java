/*
 * Adjusts two values that turnPlayer reads: the first OptionInstance value it fetches is scaled by
 * Zoom.sensitivity(), and the smooth camera flag can be forced on.
 */
package dev.altevo.skyme.mixin.clientvisuals;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.altevo.skyme.features.clientvisuals.Zoom;

import net.minecraft.client.MouseHandler;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** While zoomed, mouse looking slows with the zoom and may run through the smooth camera. */
@Mixin(MouseHandler.class)
public abstract class ZoomTurnPlayerMixin {
    @ModifyExpressionValue(method = "turnPlayer", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/OptionInstance;get()Ljava/lang/Object;", ordinal = 0))
    private Object skyme$sensitivity(Object sensitivity) {
        // Non-Double values pass through untouched; for example, 0.5 with a factor of 0.25 becomes
        // 0.125.
        return sensitivity instanceof Double value ? value * Zoom.sensitivity() : sensitivity;
    }

    @ModifyExpressionValue(method = "turnPlayer", at = @At(value = "FIELD", target = "Lnet/minecraft/client/Options;smoothCamera:Z"))
    private boolean skyme$smoothCamera(boolean smooth) {
        // Zoom can only switch smoothing on, so a player's own smooth camera setting is always
        // kept.
        return smooth || Zoom.smoothCamera();
    }
}
