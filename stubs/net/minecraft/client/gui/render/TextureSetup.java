// Stand-in for the game's texture bindings of a GUI draw (game not available here): up to one texture and its sampler.
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import org.jspecify.annotations.Nullable;

/**
 * Holds one texture slot only, while the game's record holds three.
 */
public record TextureSetup(@Nullable GpuTextureView texture0, @Nullable GpuSampler sampler0) {
    private static final TextureSetup NO_TEXTURE = new TextureSetup(null, null);

    public static TextureSetup noTexture() {
        return NO_TEXTURE;
    }

    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(texture, sampler);
    }
}
