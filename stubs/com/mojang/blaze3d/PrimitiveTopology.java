// Stand-in for the game's PrimitiveTopology (game not available here): how vertices form shapes.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    LINES, TRIANGLES, QUADS;
}
