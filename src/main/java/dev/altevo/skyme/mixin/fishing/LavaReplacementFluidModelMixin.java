/*
 * Lets the lava-replacement feature swap fluid models. After the fluid model set is baked, the
 * resulting fluid-to-model map is handed to the feature, and every later model lookup returns
 * whatever the feature gives for that fluid state, with vanilla's chosen model passed in alongside
 * it.
 */
package dev.altevo.skyme.mixin.fishing;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.fishing.LavaReplacement;

import java.util.Map;

import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FluidStateModelSet.class)
public class LavaReplacementFluidModelMixin {
    @Inject(method = "bake", at = @At("RETURN"))
    private static void skyme$bakeOpaqueWater(CallbackInfoReturnable<Map<Fluid, FluidModel>> callback) {
        // The bake method is static, so the injector is static too; it sees the finished map after
        // vanilla built it.
        LavaReplacement.onModelsBaked(callback.getReturnValue());
    }

    @ModifyReturnValue(method = "get", at = @At("RETURN"))
    private FluidModel skyme$replaceLava(FluidModel original, FluidState state) {
        // Runs on every get call, after vanilla has already picked its model for the state.
        return LavaReplacement.getReplacementModel(state, original);
    }
}
