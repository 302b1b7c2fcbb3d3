// Stand-in for Minecraft's MushroomBlock (game not available here): a small mushroom.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

public class MushroomBlock extends Block {
    public MushroomBlock(String id) {
        // Full-cube shape; Minecraft's mushroom is small.
        super(id, Shapes.block(), false);
    }
}
