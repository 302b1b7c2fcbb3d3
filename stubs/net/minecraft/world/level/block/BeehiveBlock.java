// Stand-in for Minecraft's BeehiveBlock (game not available here): a beehive or bee nest with its honey level.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.Shapes;

public class BeehiveBlock extends Block {
    public static final IntegerProperty HONEY_LEVEL = BlockStateProperties.LEVEL_HONEY;

    public BeehiveBlock(String id) {
        // Only the honey level; Minecraft's hive also has a facing property.
        super(id, Shapes.block(), true, HONEY_LEVEL);
    }
}
