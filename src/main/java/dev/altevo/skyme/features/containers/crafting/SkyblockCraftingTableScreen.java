/*
 * Draws a crafting-table-looking screen over SkyblockCraftingTableScreenHandler, whose slots have
 * already been moved to the table's places. shouldReplace decides from the config and the menu
 * title whether this screen is used at all. Closing it also closes the container through the
 * player, before the screen's own close runs.
 */
package dev.altevo.skyme.features.containers.crafting;

import dev.altevo.skyme.config.SkyMeConfigManager;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/** The SkyBlock crafting menu drawn as the game's crafting table. */
public class SkyblockCraftingTableScreen extends AbstractContainerScreen<SkyblockCraftingTableScreenHandler> {
	private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/gui/container/crafting_table.png");

	public SkyblockCraftingTableScreen(SkyblockCraftingTableScreenHandler menu, Inventory playerInventory, Component title) {
		super(menu, playerInventory, title);
		this.titleLabelX = 29;
	}

	/** Whether a menu with this title gets the crafting table look. */
	public static boolean shouldReplace(String title) {
		// Both conditions are required: the fancyCraftingTable flag, and a title that is exactly
		// "Craft Item" once surrounding spaces are trimmed.
		return SkyMeConfigManager.get().containers.fancyCraftingTable && title.trim().equals("Craft Item");
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// Draws the crafting table texture from the top-left of its 256x256 sheet, imageWidth by
		// imageHeight pixels, at the screen's left and top position.
		graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, leftPos, topPos, 0, 0, imageWidth, imageHeight, 256, 256);
	}

	@Override
	public void onClose() {
		// The player's closeContainer closes the open menu for the game as well. Without it,
		// closing would only drop this screen.
		if (minecraft.player != null) minecraft.player.closeContainer();
		super.onClose();
	}
}
