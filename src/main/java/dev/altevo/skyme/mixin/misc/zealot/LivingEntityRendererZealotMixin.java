/*
 * Replaces the model tint of enderman render states with a color from ZealotColor when it supplies
 * one. Every other entity, and endermen whenever the color is null, keeps the vanilla tint.
 */
package dev.altevo.skyme.mixin.misc.zealot;

import dev.altevo.skyme.features.misc.zealot.ZealotColor;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.EndermanRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntityRenderer.class)
public class LivingEntityRendererZealotMixin {

    /**
     * Overrides the model tint of endermen whenever a Zealot color is provided.
     */
    @Inject(method = "getModelTint", at = @At("HEAD"), cancellable = true)
    private void skyme$zealotTint(LivingEntityRenderState state, CallbackInfoReturnable<Integer> cir) {
        if (state instanceof EndermanRenderState) {
            // The color lookup takes no arguments, so one color applies to every enderman drawn
            // rather than to a particular entity.
            Integer color = ZealotColor.getEndermanColor();
            if (color != null) {
                cir.setReturnValue(color);
            }
        }
    }

}
