// Stand-in for Minecraft's AirBlock (game not available here): empty space.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

public class AirBlock extends Block {
    public AirBlock(String id) {
        super(id, Shapes.empty(), false);
    }

    @Override
    public boolean isAir() {
        return true;
    }
}
