// Stand-in for Minecraft's InventoryMenu (game not available here): the player's own inventory menu (crafting grid left out).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        addStandardInventorySlots(inventory, 8, 84);
    }
}
