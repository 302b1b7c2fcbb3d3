// Stand-in for the game's UseOnContext (game not available here): who used which item, in which level.
package net.minecraft.world.item.context;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class UseOnContext {
    private final Level level;
    private final Player player;
    private final ItemStack itemStack;

    public UseOnContext(Level level, Player player, ItemStack itemStack) {
        this.level = level;
        this.player = player;
        this.itemStack = itemStack;
    }

    public Level getLevel() {
        return level;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItemInHand() {
        return itemStack;
    }
}
