/*
 * Two hooks share data through the render state. Extraction stores an alpha for each entity, and
 * getModelTint reads it back. The state must implement EntityAlphaState, as both casts require. An
 * alpha of -1 means the tint is left as it is.
 */
package dev.altevo.skyme.mixin.slayer;

import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.features.slayer.skyhanni.ActiveBossTransparency;
import dev.altevo.skyme.features.slayer.skyhanni.EntityAlphaState;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Stores {@link ActiveBossTransparency}'s alpha in the render state and tints the model with it. */
@Mixin(LivingEntityRenderer.class)
public abstract class SlayerLivingEntityRendererMixin<T extends LivingEntity, S extends LivingEntityRenderState, M> {
    @Inject(method = "extractRenderState(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;F)V", at = @At("TAIL"))
    private void skyme$storeAlpha(T entity, S state, float partialTick, CallbackInfo ci) {
        // A one-element array lets the lambda write the result. If Slayers.safe catches a failure,
        // -1 remains and the entity is drawn normally.
        int[] alpha = {-1};
        // The alpha is written on every extraction, so no value from an earlier frame is left in
        // the state.
        Slayers.safe("active boss transparency", () -> alpha[0] = ActiveBossTransparency.alphaFor(entity));
        ((EntityAlphaState) state).skyme$setAlpha(alpha[0]);
    }

    @Inject(method = "getModelTint", at = @At("RETURN"), cancellable = true)
    private void skyme$applyAlpha(S state, CallbackInfoReturnable<Integer> cir) {
        // A negative alpha leaves vanilla's tint untouched. Zero and above are passed to
        // applyAlpha together with vanilla's tint.
        int alpha = ((EntityAlphaState) state).skyme$getAlpha();
        // Runs at RETURN, so getReturnValueI supplies vanilla's computed tint as the input.
        if (alpha >= 0) cir.setReturnValue(ActiveBossTransparency.applyAlpha(cir.getReturnValueI(), alpha));
    }
}
