/*
 * Zoom receives the value at RETURN, after all of calculateFov's own work, so whatever
 * Zoom.applyFov returns is the field of view the camera ends up using.
 */
package dev.altevo.skyme.mixin.clientvisuals;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.clientvisuals.Zoom;

import net.minecraft.client.Camera;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

// Client-local zoom: the camera's calculated FOV is passed through Zoom.
@Mixin(Camera.class)
public class ZoomCameraMixin {

    @ModifyReturnValue(method = "calculateFov", at = @At("RETURN"))
    private float skyme$zoomFov(float fov) {
        return Zoom.applyFov(fov);
    }
}
