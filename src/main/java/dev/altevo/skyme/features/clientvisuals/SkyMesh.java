/*
 * Builds sky geometry from a caller's fill callback, uploads it into a GPU vertex buffer kept per
 * draw name, then draws it in one render pass on the main render target. The two pipelines share
 * the position-colour shaders and differ only in blending. The buffer map is shared by every call,
 * so each distinct mesh needs its own name or calls will overwrite one another's buffer.
 */
package dev.altevo.skyme.features.clientvisuals;

import com.mojang.blaze3d.IndexType;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;

import dev.altevo.skyme.SkyMe;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Streams a {@link BufferBuilder} into a reusable GPU buffer per name and draws
 * it in one indexed call, so the GPU buffer is only reallocated when it has to grow.
 */
final class SkyMesh {

    /** Translucent solid-colour fills. */
    static final RenderPipeline BLEND = pipeline("pipeline/client_sky", BlendFunction.TRANSLUCENT);
    /** Additive blending for glows, so overlapping layers brighten. */
    static final RenderPipeline GLOW = pipeline("pipeline/client_sky_glow", BlendFunction.LIGHTNING);

    /**
     * One vertex buffer per name, reused across calls; it is replaced only when it is closed or
     * too small for the next upload.
     */
    private static final Map<String, GpuBuffer> BUFFERS = new HashMap<>();

    private SkyMesh() {
    }

    private static RenderPipeline pipeline(String location, BlendFunction blend) {
        return RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                .withBindGroupLayout(BindGroupLayouts.MATRICES_PROJECTION)
                .withLocation(SkyMe.id(location))
                .withVertexShader("core/position_color")
                .withFragmentShader("core/position_color")
                .withColorTargetState(new ColorTargetState(blend))
                .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                // Sky geometry is seen from inside, so nothing is culled.
                .withCull(false)
                .build();
    }

    static void draw(String name, RenderPipeline pipeline, Consumer<BufferBuilder> fill) {
        GpuDevice device = RenderSystem.getDevice();

        GpuBuffer buffer;
        int indexCount;
        GpuBuffer indices;
        IndexType indexType;

        // The starting CPU capacity fits 512 quads of four position-colour vertices.
        try (ByteBufferBuilder bytes = new ByteBufferBuilder(DefaultVertexFormat.POSITION_COLOR.getVertexSize() * 4 * 512)) {
            BufferBuilder builder = new BufferBuilder(bytes, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION_COLOR);
            fill.accept(builder);

            // The index count and buffers are copied out inside this block because the mesh data
            // is closed when the block ends.
            try (MeshData data = builder.build()) {
                // A null result means the callback added no vertices, so nothing is uploaded or
                // drawn.
                if (data == null) {
                    return;
                }

                ByteBuffer vertices = data.vertexBuffer();
                buffer = BUFFERS.get(name);
                if (buffer == null || buffer.isClosed() || buffer.size() < vertices.remaining()) {
                    if (buffer != null && !buffer.isClosed()) {
                        buffer.close();
                    }
                    // The new buffer is twice the larger of the upload and 4096 bytes, which
                    // leaves room to grow. For example, a 10000-byte upload gets 20000 bytes, and
                    // a 300-byte upload gets 8192.
                    long size = Math.max(vertices.remaining(), 4096) * 2L;
                    // 40: buffer usage flags
                    buffer = device.createBuffer(() -> "SkyMe sky " + name, 40, size);
                    BUFFERS.put(name, buffer);
                }

                // Only this mesh's bytes are written, at the front of the buffer. Older bytes past
                // them stay in place but lie outside the index count.
                device.createCommandEncoder().writeToBuffer(buffer.slice(0L, vertices.remaining()), vertices);

                indexCount = data.drawState().indexCount();
                // Quad indices come from the shared sequential buffer, so no mesh keeps an index
                // buffer of its own.
                RenderSystem.AutoStorageIndexBuffer sequential = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
                indices = sequential.getBuffer(indexCount);
                indexType = sequential.type();
            }
        }

        RenderTarget target = Minecraft.getInstance().gameRenderer.mainRenderTarget();
        // The transform is a copy of the current model-view matrix, paired with a white colour
        // factor.
        GpuBufferSlice uniforms = RenderSystem.getDynamicUniforms().writeTransform(
                new Matrix4f(RenderSystem.getModelViewStack()), new Vector4f(1.0F, 1.0F, 1.0F, 1.0F));

        // The empty clear options leave the existing colour and depth in place, so the sky is
        // drawn over what the frame already holds.
        try (RenderPass pass = device.createCommandEncoder().createRenderPass(
                () -> "SkyMe sky " + name,
                target.getColorTextureView(), Optional.empty(),
                target.getDepthTextureView(), OptionalDouble.empty())) {
            pass.setPipeline(pipeline);
            RenderSystem.bindDefaultUniforms(pass);
            pass.setUniform("DynamicTransforms", uniforms);
            pass.setVertexBuffer(0, buffer.slice());
            pass.setIndexBuffer(indices, indexType);
            // One indexed draw covers every quad as a single instance, from index zero with no
            // vertex offset.
            pass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }
}
