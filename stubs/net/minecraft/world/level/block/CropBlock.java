// Stand-in for Minecraft's CropBlock (game not available here): a growing crop.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

public class CropBlock extends Block {
    public CropBlock(String id) {
        // Full-cube shape; Minecraft's crop height follows its age.
        super(id, Shapes.block(), false);
    }
}
