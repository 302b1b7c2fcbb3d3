// Stand-in for the game's vertex buffer builder (game not available here): counts the vertices written; build() gives their mesh, or null when none were written.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;
import org.jspecify.annotations.Nullable;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder buffer, PrimitiveTopology topology, VertexFormat format) {
        this.buffer = buffer;
        this.topology = topology;
        this.format = format;
    }

    public @Nullable MeshData build() {
        if (vertices == 0) return null;
        int indexCount = topology == PrimitiveTopology.QUADS ? vertices / 4 * 6 : vertices;
        // The mesh bytes here are a zeroed heap buffer, and the attribute setters below store
        // nothing. The game's builder writes every vertex and attribute into its byte buffer.
        return new MeshData(java.nio.ByteBuffer.allocate(vertices * format.getVertexSize()), new MeshData.DrawState(format, vertices, indexCount));
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertices++;
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        return this;
    }

    @Override
    public VertexConsumer setLineWidth(float width) {
        return this;
    }
}
