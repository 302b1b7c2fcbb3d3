// Stand-in for Minecraft's InventoryMenu (game not available here): the player's own inventory menu in the game's layout: 0 crafting result and 1-4 crafting grid (a plain container), 5-8 armour (head to feet), 9-35 storage, 36-44 hotbar, 45 off hand.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(null, 0);
        SimpleContainer crafting = new SimpleContainer(5);
        addSlot(new Slot(crafting, 0, 154, 28));
        for (int i = 0; i < 4; i++) {
            addSlot(new Slot(crafting, i + 1, 98 + (i % 2) * 18, 18 + (i / 2) * 18));
        }
        // The inventory holds the armour feet (36) to head (39); the menu shows it head first.
        for (int i = 0; i < 4; i++) {
            // Unlike the game's, these armour slots accept any item, not only equipment for that
            // slot.
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18));
        }
        addStandardInventorySlots(inventory, 8, 84);
        addSlot(new Slot(inventory, 40, 77, 62));
    }
}
