// Stand-in for the game's effect list beside the inventory (game not available here): draws nothing.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;

public class EffectsInInventory {
    private final AbstractContainerScreen<?> screen;

    public EffectsInInventory(AbstractContainerScreen<?> screen) {
        this.screen = screen;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
    }
}
