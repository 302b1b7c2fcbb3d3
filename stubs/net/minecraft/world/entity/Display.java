// Stand-in for Minecraft's Display (game not available here): display entities; the item display keeps its item.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Display extends Entity {
    private int posRotInterpolationDuration;

    public Display(EntityType<?> type, Level level) {
        super(type, level);
    }

    public int getPosRotInterpolationDuration() {
        return posRotInterpolationDuration;
    }

    public void setPosRotInterpolationDuration(int ticks) {
        this.posRotInterpolationDuration = ticks;
    }

    public static class ItemDisplay extends Display {
        private ItemStack itemStack = ItemStack.EMPTY;

        public ItemDisplay(EntityType<?> type, Level level) {
            super(type, level);
        }

        public ItemStack getItemStack() {
            return itemStack;
        }

        public void setItemStack(ItemStack itemStack) {
            this.itemStack = itemStack;
        }
    }
}
