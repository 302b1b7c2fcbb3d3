// Stand-in for the game's render target (game not available here): colour and depth textures of a frame; nothing is drawn into them.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderTarget {
    public int width;
    public int height;
    private final GpuTexture colorTexture;
    private final GpuTextureView colorTextureView;
    private final GpuTexture depthTexture;
    private final GpuTextureView depthTextureView;

    /**
     * Both textures are made here at once. The game's render target makes them when its buffers
     * are created or resized, and may have no depth texture.
     */
    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        this.colorTexture = new GpuTexture(width, height);
        this.colorTextureView = new GpuTextureView(colorTexture);
        this.depthTexture = new GpuTexture(width, height);
        this.depthTextureView = new GpuTextureView(depthTexture);
    }

    public GpuTexture getColorTexture() {
        return colorTexture;
    }

    public GpuTextureView getColorTextureView() {
        return colorTextureView;
    }

    public GpuTexture getDepthTexture() {
        return depthTexture;
    }

    public GpuTextureView getDepthTextureView() {
        return depthTextureView;
    }
}
