// Stand-in for Minecraft's BeaconMenu (game not available here): the beacon menu: one payment slot, then the player's inventory.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class BeaconMenu extends AbstractContainerMenu {
    public BeaconMenu(MenuType<?> type, int containerId, Inventory playerInventory) {
        super(type, containerId);
        // Unlike the game's, this payment slot accepts any item.
        addContainerSlots(new SimpleContainer(1));
        addStandardInventorySlots(playerInventory, 8, 84);
    }
}
