/*
 * Models one dungeon room as the union of its grid tiles and converts positions between world
 * coordinates and a room-relative frame. The constructor fixes the block bounds from the tiles.
 * match then stores the name and rotation, and from them the physical corner that serves as the
 * relative origin. relativeToActual and actualToRelative turn offsets from that corner with turn,
 * each the inverse of the other, in block and continuous versions. Secret counts passed to
 * setSecrets can raise the clear state to green.
 */
package dev.altevo.skyme.features.dungeons.secrets;

import java.util.Collection;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector2ic;
import org.jspecify.annotations.Nullable;

/**
 * One dungeon room: the 32-block grid tiles it covers, its name once the blocks inside were read, and
 * the orientation those blocks were read in. Room-relative coordinates count from the physical corner,
 * turned by the room's quarter turns, so a position saved in one run lands on the same block of the
 * same room however the room is rotated in another run.
 */
public final class Room {
    /** The room's check mark: none yet, white (mobs cleared), or green (every secret found). */
    public enum ClearState {
        UNCLEARED, WHITE_CHECKED, GREEN_CHECKED
    }

    /** Size of one room tile; the tile covers {@link #TILE_BLOCKS} blocks, the last row is the wall/door gap. */
    static final int TILE_SIZE = 32;
    /**
     * The per-tile maximum is the tile corner plus TILE_BLOCKS minus 1, so one tile at x = 0 spans
     * blocks 0 to 30, which is 31 blocks wide.
     */
    static final int TILE_BLOCKS = 31;

    private final List<Vector2ic> segments;
    private final int minX;
    private final int minZ;
    private final int maxX;
    private final int maxZ;

    private @Nullable String name;
    private @Nullable BlockPos physicalCornerPos;
    /** Quarter turns (clockwise, seen from above) from room-relative to actual coordinates. */
    private int rotation;

    public ClearState clearState = ClearState.UNCLEARED;
    /**
     * Stays -1 until setSecrets is called, so areAllSecretsFound is false before any count
     * arrives.
     */
    private int secretsFound = -1;
    private int maxSecrets = 0;

    Room(List<Vector2ic> segments) {
        // List.copyOf keeps the segments unchangeable after construction and throws on a null
        // element. With an empty list the minimums below stay at Integer.MAX_VALUE and the
        // maximums at Integer.MIN_VALUE.
        this.segments = List.copyOf(segments);
        int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (Vector2ic tile : segments) {
            x0 = Math.min(x0, tile.x());
            z0 = Math.min(z0, tile.y());
            x1 = Math.max(x1, tile.x() + TILE_BLOCKS - 1);
            z1 = Math.max(z1, tile.y() + TILE_BLOCKS - 1);
        }
        minX = x0;
        minZ = z0;
        maxX = x1;
        maxZ = z1;
    }

    /** The world corners (x, z) of the grid tiles this room covers. */
    public Collection<Vector2ic> getSegments() {
        return segments;
    }

    public @Nullable String getName() {
        return name;
    }

    /** Whether the room's blocks were read and it got a name and orientation. */
    public boolean isMatched() {
        return name != null && physicalCornerPos != null;
    }

    /** The corner that is room-relative (0, 0, 0), or null until matched. */
    public @Nullable BlockPos getPhysicalCornerPos() {
        return physicalCornerPos;
    }

    int getRotation() {
        return rotation;
    }

    /** Whether every secret counted on the action bar while in this room was found. */
    public boolean areAllSecretsFound() {
        // Both checks matter: a room whose max is 0 never counts as done, and a found count above
        // max still counts.
        return maxSecrets > 0 && secretsFound >= maxSecrets;
    }

    void setSecrets(int found, int max) {
        secretsFound = found;
        maxSecrets = max;
        // This only ever raises the state to green; a later, lower count does not undo it.
        if (areAllSecretsFound()) clearState = ClearState.GREEN_CHECKED;
    }

    void match(String name, int rotation) {
        // Rotation is normalised to 0-3 here, the only place it is set, so the plain switch in
        // continuousCorner always sees 0 to 3. For example, -1 becomes 3.
        this.rotation = Math.floorMod(rotation, 4);
        // The corner is set before the name, and isMatched needs both.
        this.physicalCornerPos = cornerFor(this.rotation);
        this.name = name;
    }

    /** The bounding corner that relative (0, 0) maps to under {@code rotation} quarter turns. */
    BlockPos cornerFor(int rotation) {
        return switch (Math.floorMod(rotation, 4)) {
            // Case 1 puts the origin at (maxX, minZ). Since turn(x, z, 1) = (-z, x), relative +x
            // runs along world +z and relative +z along world -x, which keeps every non-negative
            // offset inside the bounds.
            case 1 -> new BlockPos(maxX, 0, minZ);
            case 2 -> new BlockPos(maxX, 0, maxZ);
            case 3 -> new BlockPos(minX, 0, maxZ);
            default -> new BlockPos(minX, 0, minZ);
        };
    }

    /** Width (x) and depth (z) of the room in its relative frame under {@code rotation}. */
    int[] relativeSize(int rotation) {
        int width = maxX - minX + 1;
        int depth = maxZ - minZ + 1;
        // Odd rotations swap width and depth, because a quarter turn swaps the axes.
        return rotation % 2 == 0 ? new int[]{width, depth} : new int[]{depth, width};
    }

    /** The world column of relative (x, z) if the room were turned {@code rotation} quarter turns. */
    int[] actualColumn(int x, int z, int rotation) {
        BlockPos corner = cornerFor(rotation);
        int[] turned = turn(x, z, rotation);
        // Example: one tile at (0, 0), rotation 1, relative (2, 5). turn gives (-5, 2), the corner
        // is (30, 0), and the result is (25, 2).
        return new int[]{corner.getX() + turned[0], corner.getZ() + turned[1]};
    }

    /** Whether the column (x, z) lies on one of this room's tiles. */
    public boolean contains(double x, double z) {
        for (Vector2ic tile : segments) {
            // Each tile is tested half-open and TILE_SIZE wide, so the gap column past TILE_BLOCKS
            // counts as inside, unlike in bounds.
            if (x >= tile.x() && x < tile.x() + TILE_SIZE && z >= tile.y() && z < tile.y() + TILE_SIZE) return true;
        }
        return false;
    }

    /** The room's full box, from the bottom to the top of the world. */
    AABB bounds(double minY, double maxY) {
        // The max side gets +1 because AABB edges are continuous and maxX is the last block, not
        // its far edge.
        return new AABB(minX, minY, minZ, maxX + 1, maxY, maxZ + 1);
    }

    public BlockPos relativeToActual(BlockPos relative) {
        BlockPos corner = corner();
        int[] turned = turn(relative.getX(), relative.getZ(), rotation);
        return new BlockPos(corner.getX() + turned[0], relative.getY(), corner.getZ() + turned[1]);
    }

    public BlockPos actualToRelative(BlockPos actual) {
        BlockPos corner = corner();
        // Turning by 4 - rotation undoes the forward turn. Continuing the example: (25, 2) minus
        // corner (30, 0) is (-5, 2), and turning by 3 gives (2, 5) again.
        int[] turned = turn(actual.getX() - corner.getX(), actual.getZ() - corner.getZ(), 4 - rotation);
        return new BlockPos(turned[0], actual.getY(), turned[1]);
    }

    public Vec3 relativeToActual(Vec3 relative) {
        double[] corner = continuousCorner();
        double[] turned = turn(relative.x, relative.z, rotation);
        return new Vec3(corner[0] + turned[0], relative.y, corner[1] + turned[1]);
    }

    public Vec3 actualToRelative(Vec3 actual) {
        double[] corner = continuousCorner();
        double[] turned = turn(actual.x - corner[0], actual.z - corner[1], 4 - rotation);
        return new Vec3(turned[0], actual.y, turned[1]);
    }

    /**
     * The corner point (not block) of the relative origin: for a turned room it is the far edge of the
     * corner block, so the block at relative (0, 0) covers the corner block exactly.
     */
    private double[] continuousCorner() {
        BlockPos corner = corner();
        // Example with rotation 1: relative (0.5, 0.5) turns to (-0.5, 0.5). Added to (maxX + 1,
        // minZ), it lands at the centre of block (maxX, minZ).
        return switch (rotation) {
            case 1 -> new double[]{corner.getX() + 1, corner.getZ()};
            case 2 -> new double[]{corner.getX() + 1, corner.getZ() + 1};
            case 3 -> new double[]{corner.getX(), corner.getZ() + 1};
            default -> new double[]{corner.getX(), corner.getZ()};
        };
    }

    private BlockPos corner() {
        // Before match, the corner comes from the current rotation, which is 0 until matched,
        // giving (minX, minZ).
        return physicalCornerPos != null ? physicalCornerPos : cornerFor(rotation);
    }

    /** (x, z) turned clockwise {@code turns} quarter turns: one turn maps (x, z) to (-z, x). */
    static int[] turn(int x, int z, int turns) {
        return switch (Math.floorMod(turns, 4)) {
            case 1 -> new int[]{-z, x};
            case 2 -> new int[]{-x, -z};
            case 3 -> new int[]{z, -x};
            default -> new int[]{x, z};
        };
    }

    /**
     * Applies the same mapping to doubles, for Vec3 positions.
     */
    static double[] turn(double x, double z, int turns) {
        return switch (Math.floorMod(turns, 4)) {
            case 1 -> new double[]{-z, x};
            case 2 -> new double[]{-x, -z};
            case 3 -> new double[]{z, -x};
            default -> new double[]{x, z};
        };
    }

    @Override
    public String toString() {
        return "Room[" + name + ", segments=" + segments.size() + ", rotation=" + rotation + "]";
    }
}
