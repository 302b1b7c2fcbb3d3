/*
 * Hooks Camera.getMaxZoom twice at its head. The requested distance argument is rewritten by
 * CameraTweaks.distance, and when CameraTweaks.clip() is false the method returns the incoming
 * distance straight away, so the block checks in its body never run.
 */
package dev.altevo.skyme.mixin.visuals;

import dev.altevo.skyme.features.visuals.CameraTweaks;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * The third-person camera distance goes through {@link CameraTweaks#distance}; with clipping off
 * the camera keeps that distance instead of stopping at blocks.
 */
@Mixin(Camera.class)
public abstract class CameraTweaksDistanceMixin {
    /**
     * argsOnly selects the float parameter, so every caller's requested distance is replaced
     * before the method body reads it.
     */
    @ModifyVariable(method = "getMaxZoom", at = @At("HEAD"), argsOnly = true)
    private float skyme$distance(float maxZoom) {
        return CameraTweaks.distance(maxZoom);
    }

    /**
     * Setting a return value on a cancellable callback ends getMaxZoom here, so the camera is not
     * pulled in front of blocks.
     */
    @Inject(method = "getMaxZoom", at = @At("HEAD"), cancellable = true)
    private void skyme$noClip(float maxZoom, CallbackInfoReturnable<Float> cir) {
        if (!CameraTweaks.clip()) {
            cir.setReturnValue(maxZoom);
        }
    }
}
