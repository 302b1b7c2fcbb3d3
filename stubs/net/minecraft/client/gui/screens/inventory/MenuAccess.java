// Stand-in for the game's MenuAccess (game not available here): a screen showing a container menu: gives its menu.
package net.minecraft.client.gui.screens.inventory;

public interface MenuAccess<T extends net.minecraft.world.inventory.AbstractContainerMenu> {
    T getMenu();
}
