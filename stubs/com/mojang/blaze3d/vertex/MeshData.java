// Stand-in for the game's built mesh (game not available here): the vertex bytes and how many vertices and indices to draw.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer;
    }

    public DrawState drawState() {
        return drawState;
    }

    /**
     * Releases nothing here, while the game's mesh frees the memory behind its buffers.
     */
    @Override
    public void close() {
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount) {
    }
}
