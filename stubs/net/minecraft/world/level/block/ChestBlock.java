// Stand-in for Minecraft's ChestBlock (game not available here): a chest, single or one half of a double chest.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.Shapes;

public class ChestBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<ChestType> TYPE = BlockStateProperties.CHEST_TYPE;

    public ChestBlock(String id) {
        // Facing and type only; Minecraft's chest also has a waterlogged property.
        super(id, Shapes.box(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375), true, FACING, TYPE);
    }

    /** The position of the other half of a double chest: a LEFT half pairs with the block on the clockwise side of its facing, a RIGHT half with the other side. */
    public static BlockPos getConnectedBlockPos(BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        Direction clockwise = switch (facing) {
            case NORTH -> Direction.EAST;
            case EAST -> Direction.SOUTH;
            case SOUTH -> Direction.WEST;
            case WEST -> Direction.NORTH;
            default -> facing;
        };
        Direction side = state.getValue(TYPE) == ChestType.LEFT ? clockwise : clockwise.getOpposite();
        return pos.relative(side);
    }
}
