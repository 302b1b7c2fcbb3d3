/*
 * Picks a new dungeon waypoint's default flags by reading the block at its position in the
 * client's loaded level.
 */
package dev.altevo.skyme.features.waypointer.dungeon;

import dev.altevo.skyme.features.waypointer.core.Waypoint;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** How a new dungeon waypoint is passed by default, from the block it is placed on. */
public final class DungeonWaypointSkipRules {
    private DungeonWaypointSkipRules() {}

    /**
     * A chest, lever or head (wither essence) is passed by interacting with it and counts as a
     * secret where it holds one; anything else is passed by standing at it.
     */
    public static int defaultFlagsAt(int x, int y, int z) {
        Minecraft client = Minecraft.getInstance();
        // Without a loaded level no block can be read, so standing to pass is the fallback.
        if (client.level == null) return Waypoint.FLAG_STAND_TO_SKIP;
        Block block = client.level.getBlockState(new BlockPos(x, y, z)).getBlock();
        if (block == Blocks.CHEST || block == Blocks.TRAPPED_CHEST || block == Blocks.PLAYER_HEAD) {
            // applyExclusive clears every other type bit and marks the waypoint as a secret. A
            // lever below gets the interact flag but no type.
            return DungeonWaypointType.SECRET.applyExclusive(Waypoint.FLAG_INTERACT_TO_SKIP);
        }
        if (block == Blocks.LEVER) return Waypoint.FLAG_INTERACT_TO_SKIP;
        return Waypoint.FLAG_STAND_TO_SKIP;
    }
}
