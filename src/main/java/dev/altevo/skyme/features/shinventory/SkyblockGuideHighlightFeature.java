/*
 * When a guide page fully opens, sets the shared active flag from the master switch and from the
 * page's own switch, which is chosen by its title. While the flag is set, chest slots whose lore
 * has a ✖ are highlighted red and get a tooltip line. A click on a chest slot clears the flag
 * until the next full open, and onClose clears it too.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;

import org.jspecify.annotations.Nullable;

/**
 * In the SkyBlock Guide and its task pages, marks the tasks not done yet (their lore carries a ✖)
 * and says so in their tooltip. Each guide page has its own switch.
 */
final class SkyblockGuideHighlightFeature {
	private static boolean active = false;

	private SkyblockGuideHighlightFeature() {
	}

	static void onFullyOpened(MiscInventory.Inventory inventory) {
		active = ShInventory.config().skyblockGuide.missingTasks && enabledFor(inventory.title);
	}

	private static boolean enabledFor(String title) {
		ShInvConfig.SkyblockGuide config = ShInventory.config().skyblockGuide;
		// The first matching title wins, so a "Tasks" page whose title also contains "Collection"
		// uses menuGuide; titles that match none of these are off.
		if (title.equals("SkyBlock Guide") || title.startsWith("Tasks")) return config.menuGuide;
		if (title.contains("Collection")) return config.collectionGuide;
		if (title.contains("Abiphone")) return config.abiphoneGuide;
		if (title.contains("Minion")) return config.minionGuide;
		if (title.contains("Essence")) return config.essenceGuide;
		if (title.contains("Consumable")) return config.consumableGuide;
		if (title.contains("Jacob")) return config.jacobGuide;
		if (title.contains("Story")) return config.storyGuide;
		if (title.contains("One-Time") || title.contains("One Time")) return config.oneTimeCompletion;
		return false;
	}

	static void onClose() {
		active = false;
	}

	private static boolean missing(Slot slot) {
		// Empty slots and player-inventory slots never count as missing.
		if (!slot.hasItem() || !ShInvUtil.isChestSlot(slot)) return false;
		for (String line : MiscItems.cleanLore(slot.getItem())) {
			if (line.contains("✖")) return true;
		}
		return false;
	}

	static void onBackgroundDrawn(GuiGraphicsExtractor context, AbstractContainerScreen<?> screen) {
		if (!active) return;
		for (Slot slot : screen.getMenu().slots) {
			if (missing(slot)) ShInvUtil.highlight(context, slot, 0x80FF5555);
		}
	}

	static void onSlotClick(@Nullable Slot slot, int slotId) {
		// A click opens another page, whose contents are read again when it has fully opened.
		if (slot != null && ShInvUtil.isChestSlot(slot)) active = false;
	}

	static void onTooltip(@Nullable Slot slot, List<Component> lines) {
		if (active && slot != null && missing(slot)) lines.add(Component.literal("§cNot completed yet"));
	}
}
