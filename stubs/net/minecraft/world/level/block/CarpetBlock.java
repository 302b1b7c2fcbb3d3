// Stand-in for Minecraft's CarpetBlock (game not available here): a carpet, one sixteenth of a block high.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

public class CarpetBlock extends Block {
    public CarpetBlock(String id) {
        super(id, Shapes.box(0, 0, 0, 1, 1.0 / 16.0, 1), true);
    }
}
