// Stand-in for the game's GPU command encoder (game not available here): writes, copies and render passes that do nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.function.Supplier;
import org.jspecify.annotations.Nullable;

public class CommandEncoder {
    /**
     * The data is dropped, so nothing written to a buffer can be read back.
     */
    public void writeToBuffer(GpuBufferSlice slice, ByteBuffer data) {
    }

    public void copyTextureToTexture(GpuTexture source, GpuTexture destination, int mipLevel, int destX, int destY, int sourceX, int sourceY,
            int width, int height) {
    }

    public RenderPass createRenderPass(Supplier<String> label, GpuTextureView colorTexture, Optional<?> clearColor,
            @Nullable GpuTextureView depthTexture, OptionalDouble clearDepth) {
        return new RenderPass();
    }
}
