// Stand-in for the game's ChunkSectionLayer (game not available here): the render layers of chunk sections.
package net.minecraft.client.renderer.chunk;

public enum ChunkSectionLayer {
    SOLID, CUTOUT, TRANSLUCENT;
}
