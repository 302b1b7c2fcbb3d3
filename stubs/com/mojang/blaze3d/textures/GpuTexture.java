// Stand-in for the game's GPU texture (game not available here): keeps its size and format; nothing is on a GPU.
package com.mojang.blaze3d.textures;

public class GpuTexture implements AutoCloseable {
    private final int width;
    private final int height;
    private boolean closed;

    public GpuTexture(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth(int mipLevel) {
        return width >> mipLevel;
    }

    public int getHeight(int mipLevel) {
        return height >> mipLevel;
    }

    /**
     * Always RGBA8, whichever format createTexture was given.
     */
    public TextureFormat getFormat() {
        return TextureFormat.RGBA8;
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }
}
