/*
 * Searches a walk over the Ice Fill floor on a cycle of 5 passed to DungeonsUtil.scheduleCyclic,
 * and keeps it in path for the render callback. Each scan reads a 17×17 layer around the block
 * under the player, marking cells that are still plain ice. It then calls walk from the player's
 * cell. walk copies the grid, has reachable count the ice to cover, and lets extend search
 * depth-first with backtracking. The static steps counter caps that search at SEARCH_LIMIT, and
 * walk resets it before each search.
 */
package dev.altevo.skyme.features.dungeons.puzzle;

import dev.altevo.skyme.features.dungeons.core.DungeonsUtil;
import dev.altevo.skyme.util.render.WorldRender;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The Ice Fill puzzle: every ice block of the floor must be walked over once (a walked block turns
 * to packed ice, which may not be stepped on again). From the block the player stands on, a walk
 * over every ice block left is searched and drawn as a line.
 */
final class IceFill {
    /**
     * Half-width of the floor grid; the player's cell sits at index (RANGE, RANGE).
     */
    private static final int RANGE = 8;
    /** Search steps before giving up on a floor with no walk. */
    private static final int SEARCH_LIMIT = 200_000;
    private static final float[] GREEN = {0.2F, 1.0F, 0.2F};
    /**
     * Replaced as a whole and never changed in place, so the renderer always sees a complete walk
     * or an empty one.
     */
    private static Vec3[] path = new Vec3[0];
    /**
     * Counts extend calls in the current search; walk resets it before each one.
     */
    private static int steps;

    private IceFill() {
    }

    static void init() {
        DungeonsUtil.scheduleCyclic("ice fill", IceFill::scan, 5);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> path = new Vec3[0]);
        WorldRender.register(render -> {
            if (DungeonsUtil.config().puzzleSolvers.solveIceFill) render.submitLinesFromPoints(path, GREEN, 1.0F, 3.0F, true);
        });
    }

    private static void scan() {
        // Reset first, so a skipped or failed scan draws no stale walk.
        path = new Vec3[0];
        Minecraft client = Minecraft.getInstance();
        if (!DungeonsUtil.isInDungeons() || !DungeonsUtil.config().puzzleSolvers.solveIceFill || client.level == null || client.player == null) return;
        BlockPos floor = client.player.blockPosition().below();
        BlockState under = client.level.getBlockState(floor);
        // The player may stand on a block already walked, which is packed ice, so both kinds start
        // a scan; elsewhere only plain ice counts as left to walk.
        if (!under.is(Blocks.ICE) && !under.is(Blocks.PACKED_ICE)) return;
        // 2 × 8 + 1 = 17 cells per side.
        int size = RANGE * 2 + 1;
        boolean[][] ice = new boolean[size][size];
        for (int x = 0; x < size; x++) {
            for (int z = 0; z < size; z++) {
                ice[x][z] = client.level.getBlockState(floor.offset(x - RANGE, 0, z - RANGE)).is(Blocks.ICE);
            }
        }
        List<int[]> walk = walk(ice, RANGE, RANGE);
        if (walk == null) return;
        Vec3[] points = new Vec3[walk.size()];
        // Grid index i maps back to offset i − RANGE; the centre of the block above the floor,
        // lowered by 0.4, puts each point 0.1 above the floor's top face.
        for (int i = 0; i < points.length; i++) points[i] = Vec3.atCenterOf(floor.offset(walk.get(i)[0] - RANGE, 1, walk.get(i)[1] - RANGE)).add(0, -0.4, 0);
        path = points;
    }

    /**
     * A walk from (x, z) in single steps over every ice cell reachable from there, each once; the
     * start cell itself need not be ice. Null when there is none.
     */
    static @Nullable List<int[]> walk(boolean[][] ice, int x, int z) {
        boolean[][] left = new boolean[ice.length][];
        // Cloned row by row, so the search can mark cells without changing the caller's grid.
        for (int i = 0; i < ice.length; i++) left[i] = ice[i].clone();
        // The start is marked used, so it is neither counted as left nor stepped back onto.
        left[x][z] = false;
        // Only ice connected to the start must be covered, so a cut-off patch elsewhere in the
        // grid does not make the search fail.
        int total = reachable(left, x, z);
        List<int[]> walk = new ArrayList<>();
        walk.add(new int[]{x, z});
        // steps is static and shared, so each search starts its budget from zero here.
        steps = 0;
        return extend(left, walk, total) ? walk : null;
    }

    private static boolean extend(boolean[][] left, List<int[]> walk, int remaining) {
        // Done once every counted cell is on the walk.
        if (remaining == 0) return true;
        // Once the budget is spent, every branch returns false and the search unwinds to null
        // instead of running on for a large floor.
        if (++steps > SEARCH_LIMIT) return false;
        int[] at = walk.getLast();
        // The move order decides which walk is found when several exist: +x, then −x, +z, −z.
        int[][] moves = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] move : moves) {
            int nx = at[0] + move[0];
            int nz = at[1] + move[1];
            if (!open(left, nx, nz)) continue;
            left[nx][nz] = false;
            walk.add(new int[]{nx, nz});
            if (extend(left, walk, remaining - 1)) return true;
            // Both the walk and the cell's mark are undone before the next direction, so sibling
            // branches see the same state.
            walk.removeLast();
            left[nx][nz] = true;
        }
        return false;
    }

    /** How many ice cells are reachable from (x, z) through ice. */
    private static int reachable(boolean[][] ice, int x, int z) {
        boolean[][] seen = new boolean[ice.length][ice[0].length];
        // Used as a stack through removeLast, a depth-first flood fill; the order does not change
        // the count.
        List<int[]> queue = new ArrayList<>(List.of(new int[]{x, z}));
        int count = 0;
        while (!queue.isEmpty()) {
            int[] at = queue.removeLast();
            int[][] moves = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
            for (int[] move : moves) {
                int nx = at[0] + move[0];
                int nz = at[1] + move[1];
                // The start cell is already false in the grid walk passes, so it is never counted:
                // ice at (x+1, z) and (x+2, z) alone gives 2.
                if (!open(ice, nx, nz) || seen[nx][nz]) continue;
                seen[nx][nz] = true;
                count++;
                queue.add(new int[]{nx, nz});
            }
        }
        return count;
    }

    private static boolean open(boolean[][] cells, int x, int z) {
        // Bounds come first, so neighbours off the grid are never indexed.
        return x >= 0 && z >= 0 && x < cells.length && z < cells[x].length && cells[x][z];
    }
}
