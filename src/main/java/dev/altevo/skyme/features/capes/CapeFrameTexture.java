/*
 * Wraps one decoded cape frame in a dynamic texture named by the given label, and sends its pixels
 * to the GPU as soon as it is built.
 */
package dev.altevo.skyme.features.capes;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;

/** One frame of a cape as a texture; it owns its pixels and frees them when released. */
public class CapeFrameTexture extends DynamicTexture {
    public CapeFrameTexture(String label, NativeImage pixels) {
        super(() -> label, pixels);
        upload();
    }
}
