/*
 * Passes the value getWaterVision computes for the local player through FullBright.waterVision
 * before any caller sees it.
 */
package dev.altevo.skyme.mixin.visuals;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.visuals.FullBright;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** The view under water is as clear as {@link FullBright#waterVision} says. */
@Mixin(LocalPlayer.class)
public abstract class FullBrightWaterVisionMixin {
    /**
     * Applies at every return point of getWaterVision, so every path's result goes through
     * FullBright.
     */
    @ModifyReturnValue(method = "getWaterVision", at = @At("RETURN"))
    private float skyme$waterVision(float vision) {
        return FullBright.waterVision(vision);
    }
}
