// Stand-in for the game's player inventory screen (game not available here): a container screen over the player's inventory menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;

public class InventoryScreen extends AbstractContainerScreen<InventoryMenu> {
    private final EffectsInInventory effects;

    public InventoryScreen(Player player) {
        super(player.inventoryMenu, player.getInventory(), Component.translatable("container.crafting"));
        this.effects = new EffectsInInventory(this);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (showsActiveEffects()) effects.extractRenderState(graphics, mouseX, mouseY);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    protected boolean showsActiveEffects() {
        return true;
    }

    /**
     * Does nothing here; the game's button toggles the recipe book.
     */
    private void onRecipeBookButtonClick() {
    }

    /**
     * Draws nothing here; the game draws the entity turned toward the mouse inside the given box.
     */
    public static void extractEntityInInventoryFollowsMouse(GuiGraphicsExtractor graphics, int x0, int y0, int x1, int y1, int size,
            float offsetY, float mouseX, float mouseY, LivingEntity entity) {
    }

    private static EntityRenderState extractRenderState(LivingEntity entity) {
        return new EntityRenderState();
    }
}
