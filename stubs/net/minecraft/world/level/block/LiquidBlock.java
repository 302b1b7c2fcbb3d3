// Stand-in for Minecraft's LiquidBlock (game not available here): a water or lava block holding its fluid.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;

public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(String id, Fluid fluid) {
        // No level property, unlike Minecraft's liquid block.
        super(id, Shapes.empty(), false);
        this.fluid = fluid;
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        return fluid.defaultFluidState();
    }
}
