// Stand-in for the game's recipe book panel (game not available here): where the panel starts beside the inventory.
package net.minecraft.client.gui.screens.recipebook;

public abstract class RecipeBookComponent {
    protected int width;
    protected int xOffset;

    protected int getXOrigin() {
        return (width - 147) / 2 - xOffset;
    }
}
