// Stand-in for the game's vertex formats (game not available here): position (3 floats) and colour (4 bytes).
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat(16);
}
