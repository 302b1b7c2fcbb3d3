/*
 * Wraps every OptionInstance.get() call made while the lightmap updates. Only the gamma option's
 * value is passed through FullBright.gamma.
 */
package dev.altevo.skyme.mixin.visuals;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.altevo.skyme.features.visuals.FullBright;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.renderer.LightTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** The lightmap reads the brightness through {@link FullBright#gamma}; other options it reads pass through. */
@Mixin(LightTexture.class)
public abstract class FullBrightLightTextureMixin {
    @WrapOperation(method = "updateLightTexture", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/OptionInstance;get()Ljava/lang/Object;"))
    private Object skyme$gamma(OptionInstance<?> option, Operation<Object> original) {
        // The original call runs first, so the game's stored value is what FullBright receives.
        Object value = original.call(option);
        // Options are matched by identity against the client's gamma option, so the other options
        // read in updateLightTexture come back untouched. The cast to Double matches the gamma
        // option's value type.
        return option == Minecraft.getInstance().options.gamma() ? (Object) FullBright.gamma((Double) value) : value;
    }
}
