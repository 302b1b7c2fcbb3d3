// Stand-in for the game's FishingRodItem (game not available here): the fishing rod item.
package net.minecraft.world.item;

public class FishingRodItem extends Item {
    public FishingRodItem(Properties properties) {
        super(properties);
    }
}
