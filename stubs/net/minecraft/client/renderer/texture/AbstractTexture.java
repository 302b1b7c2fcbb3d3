// Stand-in for the game's texture base (game not available here): a texture with a (non-drawing) GPU view and sampler.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public abstract class AbstractTexture implements AutoCloseable {
    /**
     * Starts as a 1 by 1 texture here, while the game's base texture holds none until a subclass
     * creates one.
     */
    protected GpuTexture texture = new GpuTexture(1, 1);
    protected GpuTextureView textureView = new GpuTextureView(texture);
    protected GpuSampler sampler = new GpuSampler();

    public GpuTexture getTexture() {
        return texture;
    }

    public GpuTextureView getTextureView() {
        return textureView;
    }

    public GpuSampler getSampler() {
        return sampler;
    }

    @Override
    public void close() {
        texture.close();
        textureView.close();
    }
}
