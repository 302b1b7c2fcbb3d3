// Stand-in for the game's render system (game not available here): the device (drawing nothing), the model-view stack, uniforms and samplers.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Vector4fc;

public class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice() {
        @Override
        public CommandEncoder createCommandEncoder() {
            return new CommandEncoder();
        }

        @Override
        public GpuBuffer createBuffer(Supplier<String> label, int usage, long size) {
            return new GpuBuffer(usage, size);
        }

        @Override
        public GpuTexture createTexture(Supplier<String> label, int usage, TextureFormat format, int width, int height, int depthOrLayers,
                int mipLevels) {
            return new GpuTexture(width, height);
        }

        @Override
        public GpuTextureView createTextureView(GpuTexture texture) {
            return new GpuTextureView(texture);
        }
    };
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    /** The client thread is the render thread here. */
    public static boolean isOnRenderThread() {
        return Minecraft.getInstance().isSameThread();
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    /**
     * Ignores the topology and makes a new object on each call; the game shares one index buffer
     * per topology.
     */
    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return new AutoStorageIndexBuffer();
    }

    public static void bindDefaultUniforms(RenderPass pass) {
    }

    /** The shared index buffer for sequential quads. */
    public static final class AutoStorageIndexBuffer {
        public GpuBuffer getBuffer(int indexCount) {
            return new GpuBuffer(0, indexCount * 4L);
        }

        /**
         * Always INT here; the game picks the smallest index size that covers the indices it
         * needs.
         */
        public IndexType type() {
            return IndexType.INT;
        }
    }

    /** Per-draw transform uniforms. */
    public static final class DynamicUniforms {
        public GpuBufferSlice writeTransform(Matrix4f modelView, Vector4fc colorModulator) {
            // Gives a fresh empty 64-byte slice; the matrix and colour are not stored.
            return new GpuBuffer(0, 64L).slice();
        }
    }

    /** Samplers by filtering mode. */
    public static final class SamplerCache {
        public GpuSampler getClampToEdge(FilterMode filter) {
            return new GpuSampler();
        }
    }
}
