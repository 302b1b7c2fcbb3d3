/*
 * Follows a Superpairs game from inventory updates. Every uncovered card in the upper slots is
 * remembered per slot, and a slot that later empties after showing a card is marked collected;
 * clicks record the last slot clicked. The maps grow across updates and are only emptied by
 * onClose, so a new game starts clean only after that call. Other code asks seen, matched,
 * collected and powerup what to draw.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * The state of an open Superpairs game: the card each clicked slot showed, which cards were matched
 * (both halves uncovered) and which slots are already cleared.
 */
final class ExperimentationSuperpairApi {
	private static final Pattern SUPERPAIRS = Pattern.compile("^Superpairs \\(\\w+\\)$");
	private static boolean inSuperpairs = false;
	/** Slot to the card it showed when last uncovered. */
	private static final Map<Integer, ItemStack> SEEN = new HashMap<>();
	/** Slots whose pair was found and taken. */
	private static final Set<Integer> COLLECTED = new HashSet<>();
	private static int lastClicked = -1;

	private ExperimentationSuperpairApi() {
	}

	static boolean inSuperpairs() {
		return inSuperpairs;
	}

	static void onInventoryUpdated(MiscInventory.Inventory inventory) {
		inSuperpairs = SUPERPAIRS.matcher(inventory.title).matches();
		if (!inSuperpairs) return;
		// The last nine slots, the menu's bottom row, are not game cards.
		for (int slot = 0; slot < inventory.slotCount - 9; slot++) {
			ItemStack stack = inventory.items.get(slot);
			if (stack == null || stack.isEmpty()) {
				// An emptied slot held a card whose pair was taken.
				if (SEEN.containsKey(slot)) COLLECTED.add(slot);
				continue;
			}
			// A copy is stored so later changes to the live stack cannot alter it; cover panes are
			// not stored, so a re-covered slot keeps its last card.
			if (!isCover(stack)) SEEN.put(slot, stack.copy());
		}
	}

	static void onSlotClick(int slotId) {
		// Clicks outside a game are ignored.
		if (inSuperpairs) lastClicked = slotId;
	}

	static void onClose() {
		inSuperpairs = false;
		SEEN.clear();
		COLLECTED.clear();
		lastClicked = -1;
	}

	static boolean isCover(ItemStack stack) {
		for (DyeColor color : DyeColor.values()) {
			// Any of the dye colours of stained glass pane counts as a cover.
			if (stack.is(Items.STAINED_GLASS_PANE.pick(color))) return true;
		}
		return false;
	}

	/** The card this slot showed, or null when it was never uncovered. */
	static @Nullable ItemStack seen(int slot) {
		return SEEN.get(slot);
	}

	static boolean collected(int slot) {
		return COLLECTED.contains(slot);
	}

	/** Whether another uncovered slot showed the same card. */
	static boolean matched(int slot) {
		ItemStack card = SEEN.get(slot);
		if (card == null) return false;
		for (Map.Entry<Integer, ItemStack> other : SEEN.entrySet()) {
			// Compares item and components, so cards of the same item with different names do not
			// match; the slot itself is excluded.
			if (other.getKey() != slot && ItemStack.isSameItemSameComponents(other.getValue(), card)) return true;
		}
		return false;
	}

	/** Power-up cards (extra clicks, instant find) have no pair. */
	static boolean powerup(int slot) {
		ItemStack card = SEEN.get(slot);
		if (card == null) return false;
		String name = card.getHoverName().getString();
		// Recognised only by these substrings in the card's hover name.
		return name.contains("Instant Find") || name.contains("Clicks") || name.contains("Powerup");
	}

	static int lastClicked() {
		return lastClicked;
	}
}
