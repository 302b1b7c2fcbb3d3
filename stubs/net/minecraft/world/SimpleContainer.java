// Stand-in for Minecraft's SimpleContainer (game not available here): a container holding a fixed-size list of items.
package net.minecraft.world;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public class SimpleContainer implements Container {
    private final int size;
    private final NonNullList<ItemStack> items;

    public SimpleContainer(int size) {
        this.size = size;
        this.items = NonNullList.withSize(size, ItemStack.EMPTY);
    }

    public SimpleContainer(ItemStack... items) {
        this(items.length);
        for (int i = 0; i < items.length; i++) {
            this.items.set(i, items[i]);
        }
    }

    @Override
    public int getContainerSize() {
        return size;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        // Only stores the stack; the game's version also caps its count and calls setChanged.
        items.set(slot, stack);
    }

    public NonNullList<ItemStack> getItems() {
        return items;
    }
}
