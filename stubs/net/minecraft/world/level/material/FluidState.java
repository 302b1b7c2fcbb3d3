// Stand-in for Minecraft's FluidState (game not available here): the fluid in a block and its surface height.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;

public class FluidState {
    private final Fluid type;
    private final float height;

    FluidState(Fluid type, float height) {
        this.type = type;
        this.height = height;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tag.contains(type.getId());
    }

    public float getHeight(BlockGetter level, BlockPos pos) {
        // Fixed per fluid here; Minecraft gives 1.0 when the same fluid lies above.
        return height;
    }
}
