// Stand-in for the game's DyeItem (game not available here): a dye item of one colour.
package net.minecraft.world.item;

public class DyeItem extends Item {
    public DyeItem(Properties properties) {
        super(properties);
    }
}
