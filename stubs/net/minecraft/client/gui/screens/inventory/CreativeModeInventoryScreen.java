// Stand-in for the game's creative inventory (game not available here): a container screen over the item picker menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.CommonComponents;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class CreativeModeInventoryScreen extends AbstractContainerScreen<CreativeModeInventoryScreen.ItemPickerMenu> {
    public CreativeModeInventoryScreen(Player player) {
        super(new ItemPickerMenu(), player.getInventory(), CommonComponents.EMPTY);
    }

    /** The menu of the creative inventory. */
    public static class ItemPickerMenu extends AbstractContainerMenu {
        public ItemPickerMenu() {
            // Holds no slots here; the game's picker menu adds the item grid and hotbar slots.
            super(null, 0);
        }
    }
}
