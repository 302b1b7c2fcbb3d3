// Stand-in for the game's ArrowItem (game not available here): an arrow item.
package net.minecraft.world.item;

public class ArrowItem extends Item {
    public ArrowItem(Properties properties) {
        super(properties);
    }
}
