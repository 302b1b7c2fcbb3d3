// Stand-in for Minecraft's Slot (game not available here): one slot of a menu, showing a container slot at a screen position; it also implements the mod's accessors, as the applied mixin would.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class Slot implements dev.altevo.skyme.mixin.auction.AuctionSlotAccessor {
    private final int slot;
    public final Container container;
    public int index;
    public int x;
    public int y;

    public Slot(Container container, int slot, int x, int y) {
        this.container = container;
        this.slot = slot;
        this.x = x;
        this.y = y;
    }

    public ItemStack getItem() {
        return container.getItem(slot);
    }

    public boolean hasItem() {
        return !getItem().isEmpty();
    }

    public void set(ItemStack stack) {
        container.setItem(slot, stack);
    }

    public int getContainerSlot() {
        return slot;
    }

    public boolean isActive() {
        return true;
    }

    public boolean mayPlace(ItemStack stack) {
        return true;
    }

    public boolean mayPickup(Player player) {
        return true;
    }

    // The mod's accessor mixin, which the game's mixin loader would apply.

    @Override
    public void skyme$setX(int x) {
        this.x = x;
    }

    @Override
    public void skyme$setY(int y) {
        this.y = y;
    }
}
