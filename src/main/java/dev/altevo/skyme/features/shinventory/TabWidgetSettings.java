/*
 * Highlights chest slots in the tab widget settings menu by the state named in their lore.
 * onFullyOpened decides from the menu title whether the menu is the widgets menu, onClose resets
 * that, and onBackgroundDrawn draws only while the flag is set.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

/** In the tab list widget settings, marks enabled widgets green and disabled ones red. */
final class TabWidgetSettings {
	/**
	 * Kept between calls, so the lore scan runs only in a menu whose title contains "Widgets".
	 */
	private static boolean inWidgetMenu = false;

	private TabWidgetSettings() {
	}

	static void onFullyOpened(MiscInventory.Inventory inventory) {
		inWidgetMenu = inventory.title.contains("Widgets");
	}

	static void onClose() {
		inWidgetMenu = false;
	}

	static void onBackgroundDrawn(GuiGraphicsExtractor context, AbstractContainerScreen<?> screen) {
		if (!inWidgetMenu || !ShInventory.config().highlightWidgets) return;
		for (Slot slot : screen.getMenu().slots) {
			if (!ShInvUtil.isChestSlot(slot) || !slot.hasItem()) continue;
			// The first lore line that names a state decides the colour, and the loop stops there.
			for (String line : MiscItems.cleanLore(slot.getItem())) {
				if (line.contains("ENABLED") || line.equals("Enabled")) {
					// Translucent green and red, both with alpha 0x80, so the item stays visible.
					ShInvUtil.highlight(context, slot, 0x8055FF55);
					break;
				}
				if (line.contains("DISABLED") || line.equals("Disabled")) {
					ShInvUtil.highlight(context, slot, 0x80FF5555);
					break;
				}
			}
		}
	}
}
