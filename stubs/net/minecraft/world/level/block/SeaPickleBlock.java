// Stand-in for Minecraft's SeaPickleBlock (game not available here): one to four sea pickles in a block.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.Shapes;

public class SeaPickleBlock extends Block {
    public static final IntegerProperty PICKLES = BlockStateProperties.PICKLES;

    public SeaPickleBlock(String id) {
        // One pickle's shape for any count, unlike Minecraft.
        super(id, Shapes.box(0.375, 0, 0.375, 0.625, 0.375, 0.625), true, PICKLES);
    }
}
