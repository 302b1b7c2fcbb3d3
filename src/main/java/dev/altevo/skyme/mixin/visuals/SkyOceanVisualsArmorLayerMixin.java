/*
 * Brackets HumanoidArmorLayer.submit with a shared alpha value held in SkyOceanVisuals. The value
 * is set from the render state at the head and reset to null at the return, so it is present only
 * while this layer submits one avatar's armour.
 */
package dev.altevo.skyme.mixin.visuals;

import dev.altevo.skyme.features.visuals.SkyOceanVisuals;

import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import com.llamalad7.mixinextras.sugar.Local;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;

/**
 * Sets the transparent-armour alpha for the avatar whose armour is being drawn (read by the armour
 * and skull drawing), and clears it afterwards.
 */
@Mixin(HumanoidArmorLayer.class)
public abstract class SkyOceanVisualsArmorLayerMixin {
    /**
     * The render state comes from the method's arguments, and armourAlphaFor derives the alpha for
     * that avatar alone.
     */
    @Inject(method = "submit", at = @At("HEAD"))
    private void skyme$setArmourAlpha(CallbackInfo ci, @Local(argsOnly = true) HumanoidRenderState state) {
        SkyOceanVisuals.setCurrentArmourAlpha(SkyOceanVisuals.armourAlphaFor(state));
    }

    /**
     * Resetting to null stops one avatar's alpha from carrying over to the next entity, or to any
     * other drawing that reads the shared value.
     */
    @Inject(method = "submit", at = @At("RETURN"))
    private void skyme$clearArmourAlpha(CallbackInfo ci) {
        SkyOceanVisuals.setCurrentArmourAlpha(null);
    }
}
