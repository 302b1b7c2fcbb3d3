/*
 * Reads how many Pocket Sack-in-a-Sacks were applied from the item's custom data key "sack_pss",
 * which is 0 when absent. The count is drawn on the slot and written into the tooltip, each behind
 * its own setting. A count of zero or less shows nothing; the full three is green and lower counts
 * are aqua.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Sacks show how many Pocket Sack-in-a-Sacks were applied (of three), on the slot and in the lore. */
final class PocketSackInASackDisplay {
	private static final int MAX = 3;

	private PocketSackInASackDisplay() {
	}

	private static int applied(ItemStack stack) {
		return MiscItems.customData(stack).getIntOr("sack_pss", 0);
	}

	static void onRenderItemOverlay(GuiGraphicsExtractor context, Slot slot, ItemStack stack) {
		if (!ShInventory.config().pocketSack.showOverlay) return;
		int applied = applied(stack);
		if (applied <= 0) return;
		ShInventory.drawItemTip(context, slot, (applied == MAX ? "§a" : "§b") + applied, 0, 0, true);
	}

	static void onTooltip(ItemStack stack, List<Component> lines) {
		if (!ShInventory.config().pocketSack.replaceLore) return;
		int applied = applied(stack);
		if (applied <= 0) return;
		// Rewrites the first tooltip line that mentions the upgrade in place; the line is appended
		// at the end only when none exists.
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).getString().contains("Pocket Sack-in-a-Sack")) {
				lines.set(i, Component.literal("§7Applied §ePocket Sack-in-a-Sacks§7: " + (applied == MAX ? "§a" : "§b") + applied + "§7/" + MAX));
				return;
			}
		}
		lines.add(Component.literal("§7Applied §ePocket Sack-in-a-Sacks§7: " + (applied == MAX ? "§a" : "§b") + applied + "§7/" + MAX));
	}
}
