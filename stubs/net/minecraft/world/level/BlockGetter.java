// Stand-in for Minecraft's BlockGetter (game not available here): reads blocks at positions and casts rays through them.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);

    /**
     * This gives null for every position unless overridden, whereas the game's interface leaves
     * this method abstract.
     */
    default BlockEntity getBlockEntity(BlockPos pos) {
        return null;
    }

    /**
     * This is derived from the block state here, whereas the game's interface declares it
     * abstract.
     */
    default FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Walks the blocks along the ray in order and stops at the first block (or fluid) shape it enters. */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int stepX = (int) Math.signum(delta.x), stepY = (int) Math.signum(delta.y), stepZ = (int) Math.signum(delta.z);
        double tDeltaX = stepX == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.x);
        double tDeltaY = stepY == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.y);
        double tDeltaZ = stepZ == 0 ? Double.MAX_VALUE : Math.abs(1.0 / delta.z);
        double tMaxX = stepX == 0 ? Double.MAX_VALUE : tDeltaX * (stepX > 0 ? 1.0 - (from.x - x) : from.x - x);
        double tMaxY = stepY == 0 ? Double.MAX_VALUE : tDeltaY * (stepY > 0 ? 1.0 - (from.y - y) : from.y - y);
        double tMaxZ = stepZ == 0 ? Double.MAX_VALUE : tDeltaZ * (stepZ > 0 ? 1.0 - (from.z - z) : from.z - z);
        // The walk gives up after 4096 cells and falls through to a miss, whereas the game's walk
        // has no such cap and runs to the end of the ray.
        for (int steps = 0; steps < 4096; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipShape(context.getBlockShape(getBlockState(pos), this, pos), pos, from, delta);
            BlockHitResult fluidHit = clipShape(context.getFluidShape(getFluidState(pos), this, pos), pos, from, delta);
            if (fluidHit != null && (hit == null || from.distanceToSqr(fluidHit.getLocation()) < from.distanceToSqr(hit.getLocation()))) {
                hit = fluidHit;
            }
            if (hit != null) return hit;
            if (x == endX && y == endY && z == endZ) break;
            if (tMaxX < tMaxY && tMaxX < tMaxZ) {
                if (tMaxX > 1.0) break;
                x += stepX;
                tMaxX += tDeltaX;
            } else if (tMaxY < tMaxZ) {
                if (tMaxY > 1.0) break;
                y += stepY;
                tMaxY += tDeltaY;
            } else {
                if (tMaxZ > 1.0) break;
                z += stepZ;
                tMaxZ += tDeltaZ;
            }
        }
        Direction facing = Math.abs(delta.x) >= Math.abs(delta.y) && Math.abs(delta.x) >= Math.abs(delta.z)
                ? (delta.x > 0 ? Direction.WEST : Direction.EAST)
                : Math.abs(delta.y) >= Math.abs(delta.z) ? (delta.y > 0 ? Direction.DOWN : Direction.UP)
                : (delta.z > 0 ? Direction.NORTH : Direction.SOUTH);
        return BlockHitResult.miss(to, facing, BlockPos.containing(to));
    }

    private static BlockHitResult clipShape(VoxelShape shape, BlockPos pos, Vec3 from, Vec3 delta) {
        BlockHitResult best = null;
        double bestT = Double.MAX_VALUE;
        for (AABB local : shape.toAabbs()) {
            AABB box = local.move(pos);
            double[] origin = {from.x, from.y, from.z};
            double[] d = {delta.x, delta.y, delta.z};
            double[] min = {box.minX, box.minY, box.minZ};
            double[] max = {box.maxX, box.maxY, box.maxZ};
            double enter = 0.0, exit = 1.0;
            int enterAxis = -1;
            boolean missed = false;
            for (int axis = 0; axis < 3 && !missed; axis++) {
                if (Math.abs(d[axis]) < 1.0E-12) {
                    missed = origin[axis] < min[axis] || origin[axis] > max[axis];
                    continue;
                }
                double t1 = (min[axis] - origin[axis]) / d[axis];
                double t2 = (max[axis] - origin[axis]) / d[axis];
                double near = Math.min(t1, t2);
                if (near > enter) {
                    enter = near;
                    enterAxis = axis;
                }
                exit = Math.min(exit, Math.max(t1, t2));
                missed = enter > exit;
            }
            if (missed || enter >= bestT) continue;
            bestT = enter;
            Direction face = switch (enterAxis) {
                case 0 -> d[0] > 0 ? Direction.WEST : Direction.EAST;
                case 1 -> d[1] > 0 ? Direction.DOWN : Direction.UP;
                case 2 -> d[2] > 0 ? Direction.NORTH : Direction.SOUTH;
                default -> Direction.UP;
            };
            best = new BlockHitResult(from.add(delta.scale(enter)), face, pos, enterAxis == -1);
        }
        return best;
    }
}
