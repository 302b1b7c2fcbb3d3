// Stand-in for the game's GPU texture view (game not available here): a view of a texture; draws nothing.
package com.mojang.blaze3d.textures;

public class GpuTextureView implements AutoCloseable {
    private final GpuTexture texture;
    private boolean closed;

    public GpuTextureView(GpuTexture texture) {
        this.texture = texture;
    }

    public GpuTexture texture() {
        return texture;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
