// Stand-in for Minecraft's SugarCaneBlock (game not available here): sugar cane.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

public class SugarCaneBlock extends Block {
    public SugarCaneBlock(String id) {
        super(id, Shapes.block(), false);
    }
}
