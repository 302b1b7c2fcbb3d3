/*
 * Replaces the enderman renderer's texture lookup at its head whenever ZealotColor returns a
 * texture.
 */
package dev.altevo.skyme.mixin.misc.zealot;

import dev.altevo.skyme.features.misc.zealot.ZealotColor;

import net.minecraft.client.renderer.entity.EndermanRenderer;
import net.minecraft.client.renderer.entity.state.EndermanRenderState;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Swaps the enderman skin for the blank one while the zealot colour is active, so the tint from
 * {@link LivingEntityRendererZealotMixin} shows as a solid colour.
 */
@Mixin(EndermanRenderer.class)
public class EndermanRendererZealotMixin {
    @Inject(method = "getTextureLocation", at = @At("HEAD"), cancellable = true)
    private void skyme$zealotTexture(EndermanRenderState state, CallbackInfoReturnable<Identifier> cir) {
        // A null texture means the swap is off and vanilla's texture is used. The render state is
        // never consulted, so a non-null texture applies to every enderman drawn.
        Identifier texture = ZealotColor.getEndermanTexture();
        if (texture != null) cir.setReturnValue(texture);
    }
}
