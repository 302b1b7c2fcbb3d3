/*
 * While the background of the player's auction screens is drawn, scans each occupied chest slot's
 * cleaned lore for an exact sold or expired status line. A slot with such a line is highlighted in
 * the colour configured for that status.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

/** In the player's own auctions, marks sold auctions and expired ones in their colours. */
final class AuctionsHighlighter {
	private AuctionsHighlighter() {
	}

	static void onBackgroundDrawn(GuiGraphicsExtractor context, AbstractContainerScreen<?> screen) {
		ShInvConfig.Auctions config = ShInventory.config().auctions;
		String title = screen.getTitle().getString();
		// The title must equal one of the two names exactly.
		if (!config.highlightAuctions || !(title.equals("Manage Auctions") || title.equals("Your Auctions"))) return;
		for (Slot slot : screen.getMenu().slots) {
			if (!ShInvUtil.isChestSlot(slot) || !slot.hasItem()) continue;
			for (String line : MiscItems.cleanLore(slot.getItem())) {
				if (line.equals("Status: Sold!")) {
					ShInvUtil.highlight(context, slot, config.soldColor);
					// Stops at the first status line found, so a slot is highlighted only once.
					break;
				}
				if (line.equals("Status: Expired!")) {
					ShInvUtil.highlight(context, slot, config.expiredColor);
					break;
				}
			}
		}
	}
}
