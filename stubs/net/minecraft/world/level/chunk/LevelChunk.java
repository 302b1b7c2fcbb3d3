// Stand-in for Minecraft's LevelChunk (game not available here): a 16-wide column of a level, split into 16-high sections.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public class LevelChunk {
    private final Level level;
    private final int chunkX;
    private final int chunkZ;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    public LevelChunkSection getSection(int index) {
        // Builds a new section per call, unlike Minecraft's stored array.
        return new LevelChunkSection(level, chunkX, level.getMinSectionY() + index, chunkZ);
    }
}
