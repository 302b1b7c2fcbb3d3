/*
 * Replaces the auction browser menu with a taller custom screen. Its background is a dark panel
 * plus a framed square for every active slot of the menu, so slots the handler switches off get no
 * frame. Closing the screen also closes the player's container.
 */
package dev.altevo.skyme.features.auction;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/**
 * The fancy auction house: the auction browser's listings packed into a compact grid (the framing
 * slots and buttons of the menu hidden by {@link AuctionHouseScreenHandler}) and drawn in the
 * auction style; the deal highlights come from the container screen hook.
 */
public class AuctionBrowserScreen extends AbstractContainerScreen<AuctionHouseScreenHandler> {
	public AuctionBrowserScreen(AuctionHouseScreenHandler menu, Inventory playerInventory, Component title) {
		super(menu, playerInventory, title);
		// The screen is 204 pixels tall. The inventory label sits 94 above the bottom edge, which
		// here is y = 110.
		this.imageHeight = 204;
		this.inventoryLabelY = this.imageHeight - 94;
	}

	/** Whether a menu title is the auction browser this screen replaces. */
	public static boolean isBrowserTitle(String title) {
		// Matches the exact browser title, or any title that begins with "Auctions: ".
		return title.equals("Auctions Browser") || title.startsWith("Auctions: ");
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		// A single fill covers the whole panel from leftPos/topPos across imageWidth by
		// imageHeight.
		graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xF0202024);
		for (Slot slot : menu.slots) {
			// The frame is drawn one pixel up and left of the slot position so that it surrounds
			// the item. Inactive slots are skipped.
			if (slot.isActive()) AuctionStyle.slot(graphics, leftPos + slot.x - 1, topPos + slot.y - 1);
		}
	}

	@Override
	public void onClose() {
		// The player's container is closed before the screen's own close, so the menu ends along
		// with the screen. The null check covers a close that happens when no player exists.
		if (minecraft.player != null) minecraft.player.closeContainer();
		super.onClose();
	}
}
