/*
 * When the Power Stones guide has fully opened, records every slot whose lore shows the stone is
 * not learned, together with an item id derived from its name. That map drives the red highlight,
 * the price lines in the tooltip and a bazaar search on click. It is emptied on each open and on
 * close, and stones whose name yields no id are left out of all three.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;

/**
 * In the Power Stones guide, marks the stones not learned yet, shows their price in the tooltip,
 * and clicking one looks it up on the bazaar.
 */
final class PowerStoneGuideFeatures {
	/** Slot to the stone's item id, for the stones not learned yet. */
	private static final Map<Integer, String> MISSING = new HashMap<>();

	private PowerStoneGuideFeatures() {
	}

	static void onFullyOpened(MiscInventory.Inventory inventory) {
		MISSING.clear();
		if (!ShInventory.config().skyblockGuide.powerStone || !inventory.title.startsWith("Power Stones Guide")) return;
		inventory.items.forEach((slot, stack) -> {
			List<String> lore = MiscItems.cleanLore(stack);
			// Either "Learned: No" or a ✖ in any lore line marks the stone as missing.
			if (lore.stream().noneMatch(line -> line.contains("Learned: No") || line.contains("✖"))) return;
			// Colour codes are stripped from the name before the id lookup.
			String id = ShInvUtil.internalNameFromItemName(MiscText.removeColor(stack.getHoverName().getString()));
			if (id != null) MISSING.put(slot, id);
		});
	}

	static void onClose() {
		MISSING.clear();
	}

	static void onBackgroundDrawn(GuiGraphicsExtractor context, AbstractContainerScreen<?> screen) {
		if (MISSING.isEmpty()) return;
		for (Slot slot : screen.getMenu().slots) {
			if (ShInvUtil.isChestSlot(slot) && MISSING.containsKey(slot.index)) ShInvUtil.highlight(context, slot, 0x80FF5555);
		}
	}

	static void onTooltip(@Nullable Slot slot, List<Component> lines) {
		if (slot == null || !ShInvUtil.isChestSlot(slot)) return;
		String id = MISSING.get(slot.index);
		if (id == null) return;
		double price = ShInvUtil.price(id);
		// A price of zero or below is shown as unknown.
		lines.add(Component.literal("§7Price: " + (price > 0 ? "§6" + ShInvUtil.shortCoins(price) : "§cunknown")));
		lines.add(Component.literal("§eClick to search the bazaar"));
	}

	static void onSlotClick(int slotId) {
		// Only slots recorded as missing start a search; other clicks do nothing.
		String id = MISSING.get(slotId);
		if (id != null) BazaarPurchaseHelper.searchForBazaarItemId(id, null);
	}
}
