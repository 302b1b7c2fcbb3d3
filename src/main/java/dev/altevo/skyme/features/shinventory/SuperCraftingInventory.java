/*
 * Compares what a Supercraft's materials cost with buying its result, and refuses the first left
 * click on the Supercraft button when the loss is over the configured limit. wastePercent prices
 * the 3×3 grid and the result slot. onSlotClick picks the limit, sets the warning that renderTitle
 * draws above the menu, and remembers the refused slot. onClose must run when the menu closes, so
 * that the next menu starts with no warning and no remembered slot.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * In a recipe menu, compares what a Supercraft costs in materials with buying the result on the
 * bazaar. When the materials cost more than the waste threshold allows (a lower one applies without
 * a Booster Cookie, and another for bulk crafts), the title shows the loss and the first click on
 * Supercraft is refused.
 */
final class SuperCraftingInventory {
	/**
	 * Chest slots of the 3×3 ingredient grid, three rows of three starting at slot 10, and slot
	 * 25, which holds the result.
	 */
	private static final int[] GRID = {10, 11, 12, 19, 20, 21, 28, 29, 30};
	private static final int RESULT = 25;
	private static final Pattern SUPERCRAFT = Pattern.compile("^Supercraft.*$");
	/**
	 * Text drawn by renderTitle. It stays set between clicks until a click within the limit or
	 * onClose clears it.
	 */
	private static @Nullable String warning;
	/**
	 * Slot whose click was last refused, or -1 for none. A second click on it goes through, but a
	 * click on another over-limit slot is refused again.
	 */
	private static int warnedSlot = -1;

	private SuperCraftingInventory() {
	}

	static void onClose() {
		warning = null;
		warnedSlot = -1;
	}

	/** The loss in percent of supercrafting instead of buying the result, or null when unknown. */
	private static @Nullable Double wastePercent(AbstractContainerScreen<?> screen) {
		var slots = screen.getMenu().slots;
		// A menu too small to have the result slot is not treated as a recipe view.
		if (slots.size() <= RESULT) return null;
		ItemStack result = slots.get(RESULT).getItem();
		String resultId = result.isEmpty() ? null : MiscItems.internalName(result);
		if (resultId == null) return null;
		double materials = 0;
		for (int slot : GRID) {
			ItemStack stack = slots.get(slot).getItem();
			if (stack.isEmpty()) continue;
			String id = MiscItems.internalName(stack);
			// Any ingredient without an id or a price makes the whole estimate unknown, rather
			// than too low.
			if (id == null) return null;
			double price = ShInvUtil.price(id);
			if (price <= 0) return null;
			materials += price * stack.getCount();
		}
		double buy = ShInvUtil.price(resultId) * result.getCount();
		// With no result price, or materials no dearer than buying, the waste is 0. Example:
		// materials of 150,000 against a result of 100,000 give (150,000 − 100,000) / 100,000 ×
		// 100 = 50%.
		if (buy <= 0 || materials <= buy) return 0.0;
		return (materials - buy) / buy * 100;
	}

	static boolean onSlotClick(AbstractContainerScreen<?> screen, int slotId, boolean left) {
		ShInvConfig.SuperCraftingWaste config = ShInventory.config().superCraftingWaste;
		if (!config.enabled || !left) return false;
		var slots = screen.getMenu().slots;
		// Only a left click on a slot whose cleaned name starts with "Supercraft" is checked;
		// every other click is let through.
		if (slotId < 0 || slotId >= slots.size() || !SUPERCRAFT.matcher(MiscItems.cleanName(slots.get(slotId).getItem())).matches()) return false;
		Double waste = wastePercent(screen);
		// An unknown estimate never blocks the click.
		if (waste == null) return false;
		// The Booster Cookie counts as active while its stored expiry time is later than the
		// current time.
		boolean cookie = ShInvStorage.profile().boosterCookieExpiryTime > System.currentTimeMillis();
		// Lore mentioning Shift-Click or x64 marks the craft as bulk, which selects one of the two
		// bulk thresholds.
		boolean bulk = MiscItems.cleanLore(slots.get(slotId).getItem()).stream().anyMatch(line -> line.contains("Shift-Click") || line.contains("x64"));
		double limit = cookie ? (bulk ? config.bulkThreshold : config.threshold)
				: (bulk ? config.withoutCookieBulkThreshold : config.withoutCookieThreshold);
		if (waste <= limit) {
			warning = null;
			return false;
		}
		warning = String.format(java.util.Locale.ROOT, "§cSupercraft wastes %.1f%% over buying", waste);
		// Only the first click is refused; clicking again goes through.
		if (warnedSlot == slotId) return false;
		warnedSlot = slotId;
		ShInventory.chat("This Supercraft costs " + String.format(java.util.Locale.ROOT, "%.1f", waste) + "% more than buying the result. Click again to craft anyway.");
		return true;
	}

	static void renderTitle(GuiGraphicsExtractor context, AbstractContainerScreen<?> gui) {
		String text = warning;
		if (text == null) return;
		var font = Minecraft.getInstance().font;
		// Centres the warning horizontally, 4 pixels from the top of the screen, in white with a
		// shadow.
		context.text(font, text, gui.width / 2 - font.width(text) / 2, 4, 0xFFFFFFFF, true);
	}

}
