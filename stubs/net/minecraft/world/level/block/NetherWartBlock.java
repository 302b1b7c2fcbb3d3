// Stand-in for Minecraft's NetherWartBlock (game not available here): nether wart.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

public class NetherWartBlock extends Block {
    public NetherWartBlock(String id) {
        // Full-cube shape; Minecraft's wart height follows its age.
        super(id, Shapes.block(), false);
    }
}
