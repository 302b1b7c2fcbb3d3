// Stand-in for Minecraft's WebBlock (game not available here): cobweb.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

public class WebBlock extends Block {
    public WebBlock(String id) {
        super(id, Shapes.block(), false);
    }
}
