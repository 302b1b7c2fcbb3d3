// Stand-in for Minecraft's StemBlock (game not available here): a melon or pumpkin stem.
package net.minecraft.world.level.block;

import net.minecraft.world.phys.shapes.Shapes;

public class StemBlock extends Block {
    public StemBlock(String id) {
        super(id, Shapes.block(), false);
    }
}
