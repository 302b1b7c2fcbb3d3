// Stand-in for the game's BlockItem (game not available here): an item that places a block; its block is the one registered under the item's id.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    public BlockItem(Properties properties) {
        super(properties);
    }

    public Block getBlock() {
        return BuiltInRegistries.BLOCK.getOptional(BuiltInRegistries.ITEM.getKey(this)).orElse(null);
    }

    /** Placing a block is the game world's work; this stand-in places nothing. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }
}
