package dev.altevo.skyme.util.graph;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Searches backwards from a set of goal cells, cheapest-first, so that every
 * cell it reaches has a next step towards a goal.
 * <p>
 * A cell is a position a player can stand in. A player may step up one block
 * or drop down up to {@value #MAX_DROP} blocks; diagonal steps stay on the
 * same level and need both corner columns clear.
 */
public final class WalkSearch {
    // Step costs, relative to one another
    private static final int STRAIGHT_COST = 10;
    private static final int DIAGONAL_COST = 14;
    private static final int CLIMB_COST = 4;
    private static final int STEP_UP = 1;
    private static final int MAX_DROP = 4;
    private static final int NODES_PER_CHECK = 64;
    /**
     * The tallest collision shape a cell's own block may have while the cell still counts as standable.
     */
    private static final double LOW_BLOCK = 0.6;
    /**
     * Small lift of rendered path points above the floor surface.
     */
    private static final double FLOOR_LIFT = 0.07;
    /**
     * The cap on the number of steps followed when building a path.
     */
    private static final int MAX_STEPS = 1000;

    public static final long NOT_FOUND = Long.MIN_VALUE;

    private final BlockGetter level;
    private final Area area;
    private final int minY, maxY;
    private final int maxNodes;
    /**
     * Holds 1 for standable and 0 for not, while absent keys read as -1. Entries are kept for the
     * whole search, so block changes after the first lookup are not seen.
     */
    private final Long2ByteOpenHashMap standable = new Long2ByteOpenHashMap();
    private final Long2IntOpenHashMap costs = new Long2IntOpenHashMap();
    private final Long2LongOpenHashMap next = new Long2LongOpenHashMap();
    /**
     * Entries are {cost, packed position}, cheapest first.
     */
    private final PriorityQueue<long[]> queue = new PriorityQueue<>((a, b) -> Long.compare(a[0], b[0]));
    /**
     * Shared by every block lookup, so a state is read before the cursor is moved again.
     */
    private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
    private int visited;

    public WalkSearch(final BlockGetter level, final Area area, final int minY, final int maxY, final int maxNodes) {
        this.level = level;
        this.area = area;
        this.minY = minY;
        this.maxY = maxY;
        this.maxNodes = maxNodes;
        // Unreached cells read as the maximum, so any real cost beats them.
        this.costs.defaultReturnValue(Integer.MAX_VALUE);
    }

    /**
     * Adds every standable cell in the inclusive box as a goal with zero cost.
     */
    public void addGoals(final int minX, final int minY, final int minZ,
                         final int maxX, final int maxY, final int maxZ) {
        for (int x = minX; x <= maxX; ++x) {
            for (int z = minZ; z <= maxZ; ++z) {
                if (!this.area.contains(x, z)) continue;
                for (int y = minY; y <= maxY; ++y) {
                    if (!this.standable(x, y, z)) continue;
                    final long node = BlockPos.asLong(x, y, z);
                    this.costs.put(node, 0);
                    // A goal points to itself, which is how path() knows it has arrived.
                    this.next.put(node, node);
                    this.queue.add(new long[]{0, node});
                }
            }
        }
    }

    /**
     * True once the queue is empty or the node budget is spent.
     */
    public boolean finished() {
        return this.queue.isEmpty() || this.visited >= this.maxNodes;
    }

    /**
     * The deadline is checked only between batches of NODES_PER_CHECK, so a call can overrun by
     * one batch.
     */
    public void runFor(final long nanos) {
        final long deadline = System.nanoTime() + nanos;
        while (!this.finished() && System.nanoTime() < deadline) this.run(NODES_PER_CHECK);
    }

    public void runAll() {
        while (!this.finished()) this.run(NODES_PER_CHECK);
    }

    /**
     * This is the live map and keeps changing while the search runs.
     */
    public Long2LongOpenHashMap steps() {
        return this.next;
    }

    private void run(final int budget) {
        for (int i = 0; i < budget && !this.finished(); ++i) {
            final long[] top = this.queue.poll();
            final long nodePos = top[1];
            // Entries are never removed when a cell gets cheaper, so older, costlier copies are
            // skipped here. Only settled cells count towards maxNodes.
            if (top[0] > this.costs.get(nodePos)) continue; // superseded by a cheaper visit
            ++this.visited;

            final int x = BlockPos.getX(nodePos), y = BlockPos.getY(nodePos), z = BlockPos.getZ(nodePos);
            for (int dx = -1; dx <= 1; ++dx) {
                for (int dz = -1; dz <= 1; ++dz) {
                    if (dx == 0 && dz == 0) continue;
                    // Only the column is limited by the area, and heights are bounded by minY and
                    // maxY.
                    if (!this.area.contains(x + dx, z + dz)) continue; // outside active area
                    // Costs are stored as ints, so narrowing the queued cost loses nothing.
                    this.reachFrom(x + dx, z + dz, x, y, z, nodePos, (int) top[0]); // relax neighbour
                }
            }
        }
    }

    /**
     * Relaxes one column reached across a horizontal edge, trying every vertical offset that can stand there.
     */
    private void reachFrom(final int x, final int z, final int fromX, final int fromY, final int fromZ, final long fromLong, final int fromCost) {
        final boolean diagonal = x != fromX && z != fromZ;
        // Searching backwards, a neighbour one level lower is a step up into the current cell, and
        // one up to MAX_DROP levels higher is a drop into it.
        for (int y = fromY - 1; y <= fromY + MAX_DROP; ++y) {
            if (y < this.minY || y > this.maxY) continue;
            if (diagonal && y != fromY) continue; // never cut a corner with a hop
            if (!this.standable(x, y, z) || !this.canWalk(x, y, z, fromX, fromY, fromZ)) continue;
            // Level straight steps cost 10, level diagonals 14, and straight steps with a climb or
            // drop 14. For example, a cell one below a goal gets 0 + 10 + 4 = 14.
            final int cost = fromCost + (diagonal ? DIAGONAL_COST : STRAIGHT_COST) + (y == fromY ? 0 : CLIMB_COST);
            final long toLong = BlockPos.asLong(x, y, z);
            // Strictly lower only, so on a tie the first step recorded stays.
            if (cost < this.costs.get(toLong)) {
                this.costs.put(toLong, cost);
                this.next.put(toLong, fromLong);
                this.queue.add(new long[]{cost, toLong});
            }
        }
    }

    /**
     * True if a player can move from the given column to the horizontally adjacent "from" column.
     */
    private boolean canWalk(final int x, final int y, final int z, final int fromX, final int fromY, final int fromZ) {
        if (y < fromY) return this.clear(x, y + 2, z); // stepping up needs headroom
        if (y > fromY) {                            // dropping down needs the landing column clear
            // A drop of 3 checks five blocks of the lower column, from fromY up to the head height
            // at the top of the fall.
            for (int cy = fromY; cy <= y + 1; ++cy) {
                if (!this.clear(fromX, cy, fromZ)) return false;
            }
            return true;
        }                                                   // diagonal moves need both corner columns clear
        // Level straight moves need no further check, because both cells already have room for
        // feet and head.
        return x == fromX || z == fromZ || (this.clear(x, fromY, fromZ) && this.clear(x, fromY + 1, fromZ)
                && this.clear(fromX, fromY, z) && this.clear(fromX, fromY + 1, z));
    }

    private boolean standable(final int x, final int y, final int z) {
        final long key = BlockPos.asLong(x, y, z);
        final byte cached = this.standable.getOrDefault(key, (byte) -1);
        if (cached >= 0) return cached == 1;

        final boolean v = this.checkStandable(x, y, z);
        this.standable.put(key, (byte) (v ? 1 : 0));
        return v;
    }

    private boolean checkStandable(final int x, final int y, final int z) {
        if (!this.clear(x, y + 1, z)) return false; // head room
        BlockState state = this.level.getBlockState(this.cursor.set(x, y, z));
        if (state.getFluidState().is(FluidTags.LAVA)) return false; // never rest in lava
        VoxelShape collision = state.getCollisionShape(this.level, this.cursor);
        // A low block stands in for the floor, and the block below it is not looked at.
        if (!collision.isEmpty()) return collision.max(Direction.Axis.Y) <= LOW_BLOCK; // low block such as a slab
        state = this.level.getBlockState(this.cursor.set(x, y - 1, z));
        if (state.getFluidState().is(FluidTags.LAVA)) return false; // lava floor can't support
        collision = state.getCollisionShape(this.level, this.cursor);
        // A floor taller than one block, such as a fence at 1.5, is rejected.
        return !collision.isEmpty() && collision.max(Direction.Axis.Y) <= 1.0; // solid floor no taller than a full block
    }

    private boolean clear(final int x, final int y, final int z) {
        return this.level.getBlockState(this.cursor.set(x, y, z)).getCollisionShape(this.level, this.cursor).isEmpty();
    }

    /**
     * Follows the steps from the given position to a goal; an empty list if no start cell is found.
     */
    public static List<BlockPos> path(final Long2LongOpenHashMap next, final BlockPos from) {
        long cur = startNode(next, from);
        final List<BlockPos> path = new ArrayList<>();
        if (cur == NOT_FOUND) return path;
        // At most MAX_STEPS positions are returned, even if no goal has been reached by then.
        for (int i = 0; i < MAX_STEPS; ++i) {
            path.add(BlockPos.of(cur));
            final long to = next.get(cur);
            if (to == cur) break;
            cur = to;
        }
        return path;
    }

    /**
     * The reached cell to start from: the position or one below it, then a cell in a horizontally adjacent column.
     */
    private static long startNode(final Long2LongOpenHashMap next, final BlockPos from) {
        // Looks at the position and up to MAX_DROP blocks below it, so a player in the air over a
        // reached cell still finds it.
        for (int d = 0; d <= MAX_DROP; ++d) {
            final long nodePos = BlockPos.asLong(from.getX(), from.getY() - d, from.getZ());
            if (next.containsKey(nodePos)) return nodePos;
        }
        for (final Direction dir : Direction.Plane.HORIZONTAL) {
            final BlockPos drop = from.relative(dir);
            // The higher cell is tried first.
            for (int d = 1; d >= -1; --d) { // one above down to one below
                final long nodePos = BlockPos.asLong(drop.getX(), drop.getY() + d, drop.getZ());
                if (next.containsKey(nodePos)) return nodePos;
            }
        }
        return NOT_FOUND;
    }

    public static Vec3[] toPoints(final BlockGetter level, final List<BlockPos> path) {
        final List<Vec3> points = new ArrayList<>();
        for (int i = 0; i < path.size(); ++i) {
            final BlockPos pos = path.get(i);
            // Middle points of straight level runs are dropped, while the first and last points
            // are always kept.
            if (i > 0 && i + 1 < path.size() && straight(path.get(i - 1), pos, path.get(i + 1))) continue;
            VoxelShape collision = level.getBlockState(pos).getCollisionShape(level, pos);
            // A slab cell at y 64 has height 0.5, which puts the point at y 64.57.
            final double height = collision.isEmpty() ? 0 : collision.max(Direction.Axis.Y);
            points.add(new Vec3(pos.getX() + 0.5, pos.getY() + height + FLOOR_LIFT, pos.getZ() + 0.5));
        }
        return points.toArray(Vec3[]::new);
    }

    /**
     * True if the three positions lie on one level line with equal horizontal steps, so the middle one can be skipped.
     */
    private static boolean straight(final BlockPos a, final BlockPos b, final BlockPos c) {
        return b.getX() - a.getX() == c.getX() - b.getX() && b.getZ() - a.getZ() == c.getZ() - b.getZ()
                && a.getY() == b.getY() && b.getY() == c.getY();
    }

    /**
     * The two-dimensional footprint a search may walk within.
     */
    @FunctionalInterface
    public interface Area {
        boolean contains(int x, int z);
    }
}
