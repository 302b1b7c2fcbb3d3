/*
 * Feeds the value returned by Camera.position through the Smooth AOTE helpers. The allowed() gate
 * covers both modes, and a null from the chosen helper falls back to the vanilla position.
 */
package dev.altevo.skyme.mixin.visuals;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.visuals.teleport.PredictiveSmoothAOTE;
import dev.altevo.skyme.features.visuals.teleport.ResponsiveSmoothAOTE;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Overrides the camera position when Smooth AOTE is allowed.
 * Picks the predictive or responsive route based on {@link SkyMeConfigManager#get()}.
 */
@Mixin(Camera.class)
public class SmoothAoteCameraMixin {

    @ModifyReturnValue(method = "position", at = @At("RETURN"))
    private Vec3 skyme$onCameraUpdate(Vec3 original) {
        if (!PredictiveSmoothAOTE.allowed())
            return original;

        if (SkyMeConfigManager.get().smoothAote.predictive) {
            Vec3 interpolated = PredictiveSmoothAOTE.getInterpolatedPos();
            if (interpolated != null) return interpolated;
        } else {
            // Only the responsive route is given the vanilla position to work from; the predictive
            // one takes no input.
            Vec3 interpolated = ResponsiveSmoothAOTE.getInterpolatedPos(original);
            if (interpolated != null) return interpolated;
        }

        return original;
    }
}
