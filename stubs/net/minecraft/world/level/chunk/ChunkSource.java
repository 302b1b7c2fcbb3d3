// Stand-in for Minecraft's ChunkSource (game not available here): tells which chunks of a level are loaded; here every chunk is.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return level != null;
    }
}
