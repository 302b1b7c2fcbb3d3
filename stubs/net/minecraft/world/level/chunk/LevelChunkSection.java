// Stand-in for Minecraft's LevelChunkSection (game not available here): a 16x16x16 cube of a level's blocks.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final int originX;
    private final int originY;
    private final int originZ;

    public LevelChunkSection(Level level, int sectionX, int sectionY, int sectionZ) {
        this.level = level;
        this.originX = sectionX << 4;
        this.originY = sectionY << 4;
        this.originZ = sectionZ << 4;
    }

    public BlockState getBlockState(int x, int y, int z) {
        return level.getBlockState(new BlockPos(originX + x, originY + y, originZ + z));
    }

    public boolean hasOnlyAir() {
        return !maybeHas(state -> !state.isAir());
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        // Checks all 4096 blocks exactly; Minecraft only checks the palette, which may still list
        // removed states.
        for (int x = 0; x < 16; x++) {
            for (int y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    if (predicate.test(getBlockState(x, y, z))) return true;
                }
            }
        }
        return false;
    }
}
