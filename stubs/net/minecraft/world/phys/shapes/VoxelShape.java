// Stand-in for Minecraft's VoxelShape (game not available here): a block's shape as a list of boxes in block-local coordinates.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    /** The smallest box holding every part of the shape. */
    public AABB bounds() {
        if (boxes.isEmpty()) {
            throw new UnsupportedOperationException("No bounds for empty shape.");
        }
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (AABB box : boxes) {
            minX = Math.min(minX, box.minX);
            minY = Math.min(minY, box.minY);
            minZ = Math.min(minZ, box.minZ);
            maxX = Math.max(maxX, box.maxX);
            maxY = Math.max(maxY, box.maxY);
            maxZ = Math.max(maxZ, box.maxZ);
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public VoxelShape singleEncompassing() {
        return isEmpty() ? this : new VoxelShape(List.of(bounds()));
    }

    public double max(Direction.Axis axis) {
        if (isEmpty()) return Double.NEGATIVE_INFINITY;
        AABB bounds = bounds();
        return switch (axis) {
            case X -> bounds.maxX;
            case Y -> bounds.maxY;
            case Z -> bounds.maxZ;
        };
    }

    /** Calls the consumer with the twelve edges of every box. */
    public void forAllEdges(DoubleLineConsumer consumer) {
        // Edges shared by touching boxes come out once per box; Minecraft's merged shape reports
        // each edge once.
        for (AABB b : boxes) {
            double[] xs = {b.minX, b.maxX}, ys = {b.minY, b.maxY}, zs = {b.minZ, b.maxZ};
            for (double y : ys) for (double z : zs) consumer.consume(b.minX, y, z, b.maxX, y, z);
            for (double x : xs) for (double z : zs) consumer.consume(x, b.minY, z, x, b.maxY, z);
            for (double x : xs) for (double y : ys) consumer.consume(x, y, b.minZ, x, y, b.maxZ);
        }
    }

    @FunctionalInterface
    public interface DoubleLineConsumer {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
