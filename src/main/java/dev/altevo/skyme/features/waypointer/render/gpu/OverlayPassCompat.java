/*
 * Hands a render pass one texture's view and sampler under a sampler name, in a single call. The
 * class only holds this static helper.
 */
package dev.altevo.skyme.features.waypointer.render.gpu;

import com.mojang.blaze3d.systems.RenderPass;

import net.minecraft.client.renderer.texture.AbstractTexture;

/** Binds a texture to a render pass sampler the way the current client does. */
final class OverlayPassCompat {
    private OverlayPassCompat() {}

    static void bindTextureUniform(RenderPass pass, String name, AbstractTexture texture) {
        pass.bindTexture(name, texture.getTextureView(), texture.getSampler());
    }
}
