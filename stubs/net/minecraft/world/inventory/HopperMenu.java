// Stand-in for Minecraft's HopperMenu (game not available here): the hopper menu: five slots, then the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class HopperMenu extends AbstractContainerMenu {
    public HopperMenu(MenuType<?> type, int containerId, Inventory playerInventory) {
        super(type, containerId);
        addContainerSlots(new SimpleContainer(5));
        addStandardInventorySlots(playerInventory, 8, 84);
    }
}
