// Stand-in for Minecraft's FurnaceMenu (game not available here): the furnace menu: input, fuel and result slots, then the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class FurnaceMenu extends AbstractContainerMenu {
    public FurnaceMenu(MenuType<?> type, int containerId, Inventory playerInventory) {
        super(type, containerId);
        // Unlike the game's, the fuel and result slots here accept anything.
        addContainerSlots(new SimpleContainer(3));
        addStandardInventorySlots(playerInventory, 8, 84);
    }
}
