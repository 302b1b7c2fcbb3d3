/*
 * Builds the search bounds from the two endpoints and passes the cube around the goal to addGoals.
 * It then runs the WalkSearch with runAll and reads the route for from out of its steps.
 */
package dev.altevo.skyme.util.graph;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;

import org.jspecify.annotations.Nullable;

/**
 * A walking route between two blocks, for hops too short or too far off an island graph. Runs a
 * {@link WalkSearch} backwards from every standable cell within reach of the goal, bounded to the
 * box around both ends plus a margin.
 */
public final class BlockPathfinder {
    /** Extra columns around the two ends that the search may walk through. */
    private static final int MARGIN = 16;
    /** Extra levels below and above the two ends. */
    private static final int LEVELS = 8;

    private BlockPathfinder() {
    }

    /**
     * The cells from {@code from} (its first entry) to one within {@code reach} blocks of
     * {@code goal} (its last), or null when no route is found within {@code maxNodes} settled cells.
     */
    public static @Nullable List<BlockPos> find(BlockGetter level, BlockPos from, BlockPos goal, double reach, int maxNodes) {
        // Example: from (0, 70, 0) to (10, 64, 5), the search may use x -16 to 26, z -16 to 21 and
        // levels 56 to 78.
        int minX = Math.min(from.getX(), goal.getX()) - MARGIN;
        int maxX = Math.max(from.getX(), goal.getX()) + MARGIN;
        int minZ = Math.min(from.getZ(), goal.getZ()) - MARGIN;
        int maxZ = Math.max(from.getZ(), goal.getZ()) + MARGIN;
        WalkSearch.Area area = (x, z) -> x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        WalkSearch search = new WalkSearch(level, area,
                Math.min(from.getY(), goal.getY()) - LEVELS, Math.max(from.getY(), goal.getY()) + LEVELS, maxNodes);
        // Reach is floored and used on every axis, so the goal region is a cube; reach 2.7 gives r
        // 2, a 5 by 5 by 5 box centred on the goal.
        int r = (int) Math.floor(reach);
        search.addGoals(goal.getX() - r, goal.getY() - r, goal.getZ() - r, goal.getX() + r, goal.getY() + r, goal.getZ() + r);
        search.runAll();
        List<BlockPos> path = WalkSearch.path(search.steps(), from);
        // An empty path becomes null, so callers have a single no-route value.
        return path.isEmpty() ? null : path;
    }
}
