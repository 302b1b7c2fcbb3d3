/*
 * On every background draw of a museum main page, either the player's own or another player's, it
 * reads each chest item's "Items Donated: done/total" lore line. Any category with done below
 * total is highlighted red. Nothing is stored between frames.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

/** On the museum's main page, marks the categories with items left to donate. */
final class MuseumCategoryHighlighter {
	/**
	 * Matches "Your Museum" or a name of 1 to 16 word characters followed by "'s Museum".
	 */
	private static final Pattern MUSEUM = Pattern.compile("^(?:Your|\\w{1,16}'s) Museum$");
	private static final Pattern DONATED = Pattern.compile("^Items Donated: (?<done>[\\d,]+)/(?<total>[\\d,]+).*$");

	private MuseumCategoryHighlighter() {
	}

	static void onBackgroundDrawn(GuiGraphicsExtractor context, AbstractContainerScreen<?> screen) {
		if (!ShInventory.config().museumCategoryHighlight || !MUSEUM.matcher(screen.getTitle().getString()).matches()) return;
		for (Slot slot : screen.getMenu().slots) {
			if (!ShInvUtil.isChestSlot(slot) || !slot.hasItem()) continue;
			Matcher matcher = ShInvUtil.firstMatcher(DONATED, MiscItems.cleanLore(slot.getItem()));
			if (matcher == null) continue;
			// Thousands separators are removed before parsing, so "1,234" reads as 1234.
			int done = Integer.parseInt(matcher.group("done").replace(",", ""));
			int total = Integer.parseInt(matcher.group("total").replace(",", ""));
			if (done < total) ShInvUtil.highlight(context, slot, 0x80FF5555);
		}
	}
}
