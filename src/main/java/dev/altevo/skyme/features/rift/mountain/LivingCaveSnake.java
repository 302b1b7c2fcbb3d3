/*
 * Holds one snake's blocks with the head first, its state and the time it last changed. touches
 * tells whether a position lies on the chain or directly beside it.
 */
package dev.altevo.skyme.features.rift.mountain;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/** One Living Cave snake: its blocks from head (first) to tail, and whether it is still moving. */
final class LivingCaveSnake {
    enum State { ACTIVE, CALM, DEAD }

    State state = State.ACTIVE;
    final List<BlockPos> blocks = new ArrayList<>();
    long lastUpdate = System.currentTimeMillis();

    LivingCaveSnake(BlockPos head) {
        blocks.add(head);
    }

    boolean touches(BlockPos pos) {
        for (BlockPos block : blocks) {
            // A Manhattan distance of at most 1 means the same block or a face neighbour. For
            // example, (0,0,0) and (1,0,0) give 1, but the diagonal (1,1,0) gives 2 and does not
            // count.
            if (Math.abs(block.getX() - pos.getX()) + Math.abs(block.getY() - pos.getY()) + Math.abs(block.getZ() - pos.getZ()) <= 1) return true;
        }
        return false;
    }
}
