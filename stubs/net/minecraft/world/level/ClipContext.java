// Stand-in for Minecraft's ClipContext (game not available here): a ray cast request: from, to, which block shape and fluids stop it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final Block block;
    private final Fluid fluid;

    public ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }

    public VoxelShape getBlockShape(BlockState state, BlockGetter level, BlockPos pos) {
        return block == Block.COLLIDER ? state.getCollisionShape(level, pos) : state.getShape(level, pos);
    }

    public VoxelShape getFluidShape(FluidState state, BlockGetter level, BlockPos pos) {
        boolean stops = switch (fluid) {
            case NONE -> false;
            // SOURCE_ONLY stops at any non-empty fluid here, the same as ANY, whereas the game's
            // SOURCE_ONLY stops only at source fluids.
            case SOURCE_ONLY, ANY -> !state.isEmpty();
            case WATER -> state.is(net.minecraft.world.level.material.Fluids.WATER);
        };
        return stops ? Shapes.box(0, 0, 0, 1, state.getHeight(level, pos), 1) : Shapes.empty();
    }

    public enum Block { COLLIDER, OUTLINE, VISUAL, FALLDAMAGE_RESETTING }

    public enum Fluid { NONE, SOURCE_ONLY, ANY, WATER }
}
