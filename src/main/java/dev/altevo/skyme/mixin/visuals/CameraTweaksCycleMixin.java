package dev.altevo.skyme.mixin.visuals;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.visuals.CameraTweaks;

import net.minecraft.client.CameraType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Passes the result of the F5 camera cycle through {@link CameraTweaks}, which can skip the
 * front-view camera.
 */
@Mixin(CameraType.class)
public class CameraTweaksCycleMixin {
    /** Lets {@link CameraTweaks#cycle} replace the camera type the cycle returns. */
    @ModifyReturnValue(method = "cycle", at = @At("RETURN"))
    private CameraType skyme$noFrontCamera(CameraType type) {
        // Runs at every return of cycle, so each F5 step goes through CameraTweaks and its result
        // becomes the next camera type.
        return CameraTweaks.cycle(type);
    }
}
