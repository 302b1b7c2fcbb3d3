/*
 * Finds the fewest slides for the Ice Path silverfish on a cycle of 5 passed to
 * DungeonsUtil.scheduleCyclic. Each scan takes the first silverfish near the player and builds a
 * 21×21 grid around its block, marking each cell BLOCKED, ICE or GOAL. It then asks slides for the
 * stops. slides is a breadth-first search whose edges are whole slides rather than single steps,
 * so the first goal taken from the queue is reached with the fewest slides. The stops become
 * points in path, which is replaced on each scan and cleared on level change.
 */
package dev.altevo.skyme.features.dungeons.puzzle;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The silverfish (Ice Path) puzzle: a hit silverfish slides over the ice until a block stops it, and
 * must be brought off the ice onto the solid floor at the path's end. The fewest slides there are
 * searched from where the silverfish is and drawn as a line through the stops.
 */
final class IcePath {
    /**
     * Cell kinds in the grid given to slides: BLOCKED stops a slide before it, ICE lets it go on,
     * GOAL ends it on that cell.
     */
    static final int BLOCKED = 0;
    static final int ICE = 1;
    static final int GOAL = 2;
    /**
     * Half-width of the grid around the silverfish; the silverfish search box around the player
     * uses twice this.
     */
    private static final int RANGE = 10;
    private static final float[] GREEN = {0.2F, 1.0F, 0.2F};
    private static Vec3[] path = new Vec3[0];

    private IcePath() {
    }

    static void init() {
        DungeonsUtil.scheduleCyclic("ice path", IcePath::scan, 5);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> path = new Vec3[0]);
        WorldRender.register(render -> {
            if (DungeonsUtil.config().puzzleSolvers.solveSilverfish) render.submitLinesFromPoints(path, GREEN, 1.0F, 3.0F, true);
        });
    }

    private static void scan() {
        // Reset first, so a skipped scan or an unsolvable grid draws nothing.
        path = new Vec3[0];
        Minecraft client = Minecraft.getInstance();
        ClientLevel level = client.level;
        if (!DungeonsUtil.isInDungeons() || !DungeonsUtil.config().puzzleSolvers.solveSilverfish || level == null || client.player == null) return;
        List<Silverfish> found = level.getEntitiesOfClass(Silverfish.class, client.player.getBoundingBox().inflate(RANGE * 2), fish -> true);
        if (found.isEmpty()) return;
        // The grid is centred on this block, so the silverfish is at (RANGE, RANGE).
        BlockPos start = found.getFirst().blockPosition();
        int size = RANGE * 2 + 1;
        int[][] grid = new int[size][size];
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                BlockPos pos = start.offset(x - RANGE, 0, z - RANGE);
                BlockState floor = level.getBlockState(pos.below());
                // A cell is blocked when its own block is not air or it has air beneath; any other
                // floor that is not ice counts as the goal.
                if (!level.getBlockState(pos).isAir() || floor.isAir()) grid[x][z] = BLOCKED;
                else grid[x][z] = floor.is(Blocks.ICE) || floor.is(Blocks.PACKED_ICE) ? ICE : GOAL;
            }
        }
        List<int[]> stops = slides(grid, RANGE, RANGE);
        if (stops == null) return;
        Vec3[] points = new Vec3[stops.size()];
        // The bottom centre raised by 0.5 puts each point half a block above the floor, in the
        // middle of its cell.
        for (int i = 0; i < points.length; i++) points[i] = Vec3.atBottomCenterOf(start.offset(stops.get(i)[0] - RANGE, 0, stops.get(i)[1] - RANGE)).add(0, 0.5, 0);
        path = points;
    }

    /**
     * The fewest slides from (x, z) to a {@link #GOAL} cell, as the stops (the start first); a slide
     * goes on while the next cell is open and ends on a goal cell or before a blocked one. Null when
     * no goal can be reached.
     */
    static @Nullable List<int[]> slides(int[][] grid, int x, int z) {
        int width = grid.length;
        int depth = grid[0].length;
        // Doubles as the visited set: -2 unvisited, -1 the start, otherwise the cell the slide
        // came from; cells are flattened as x * depth + z, so with depth 21, (3, 5) is 68.
        int[] previous = new int[width * depth];
        Arrays.fill(previous, -2);
        previous[x * depth + z] = -1;
        ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(x * depth + z));
        int[][] moves = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        while (!queue.isEmpty()) {
            int at = queue.poll();
            int ax = at / depth;
            int az = at % depth;
            // The start is excluded, so a silverfish already on a goal cell must still slide to
            // another.
            if (grid[ax][az] == GOAL && at != x * depth + z) {
                List<int[]> stops = new ArrayList<>();
                // Follows previous back from the goal to the start's -1 mark; the reverse then
                // puts the start first.
                for (int cell = at; cell != -1; cell = previous[cell]) stops.add(new int[]{cell / depth, cell % depth});
                Collections.reverse(stops);
                return stops;
            }
            for (int[] move : moves) {
                int nx = ax;
                int nz = az;
                // The slide advances while the next cell is inside the grid and not blocked, so
                // the grid's edge stops it like a blocked cell.
                while (inside(grid, nx + move[0], nz + move[1]) && grid[nx + move[0]][nz + move[1]] != BLOCKED) {
                    nx += move[0];
                    nz += move[1];
                    // Stopping on the first goal reached means no slide ever crosses a goal cell.
                    if (grid[nx][nz] == GOAL) break;
                }
                int next = nx * depth + nz;
                // A slide that cannot move lands on the current cell, already visited, and is
                // skipped like any revisit.
                if (previous[next] != -2) continue;
                previous[next] = at;
                // The FIFO queue handles every stop k slides away before any k + 1 away.
                queue.add(next);
            }
        }
        return null;
    }

    private static boolean inside(int[][] grid, int x, int z) {
        return x >= 0 && z >= 0 && x < grid.length && z < grid[x].length;
    }
}
