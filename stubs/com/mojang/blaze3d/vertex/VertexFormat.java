// Stand-in for the game's vertex format (game not available here): the size in bytes of one vertex.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final int vertexSize;

    public VertexFormat(int vertexSize) {
        this.vertexSize = vertexSize;
    }

    public int getVertexSize() {
        return vertexSize;
    }
}
