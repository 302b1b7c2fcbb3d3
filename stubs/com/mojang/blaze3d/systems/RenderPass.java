// Stand-in for the game's render pass (game not available here): pipeline, buffers and draws that do nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderPass implements AutoCloseable {
    public void setPipeline(RenderPipeline pipeline) {
    }

    public void setUniform(String name, GpuBufferSlice slice) {
    }

    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
    }

    public void setVertexBuffer(int slot, GpuBufferSlice slice) {
    }

    public void setIndexBuffer(GpuBuffer buffer, IndexType type) {
    }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
    }

    @Override
    public void close() {
    }
}
