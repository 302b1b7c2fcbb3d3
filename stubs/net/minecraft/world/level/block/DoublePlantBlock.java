// Stand-in for Minecraft's DoublePlantBlock (game not available here): a two-block tall plant.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

public class DoublePlantBlock extends Block {
    public DoublePlantBlock(String id) {
        super(id, Shapes.block(), false);
    }
}
