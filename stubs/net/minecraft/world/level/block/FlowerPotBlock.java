// Stand-in for Minecraft's FlowerPotBlock (game not available here): a flower pot.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

public class FlowerPotBlock extends Block {
    public FlowerPotBlock(String id) {
        super(id, Shapes.box(0.3125, 0, 0.3125, 0.6875, 0.375, 0.6875), true);
    }
}
