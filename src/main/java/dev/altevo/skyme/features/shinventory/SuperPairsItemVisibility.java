/*
 * In Superpairs, when a chest slot shows a cover, returns the card recorded for that slot index in
 * its place; null leaves the drawn stack unchanged.
 */
package dev.altevo.skyme.features.shinventory;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** In Superpairs, covered slots keep showing the card they revealed when clicked. */
final class SuperPairsItemVisibility {
	private SuperPairsItemVisibility() {
	}

	static @Nullable ItemStack replaceItem(Slot slot, ItemStack stack) {
		if (!ShInventory.config().superpairs.clickedItemsVisible || !ExperimentationSuperpairApi.inSuperpairs()
				|| !ShInvUtil.isChestSlot(slot) || !ExperimentationSuperpairApi.isCover(stack)) return null;
		return ExperimentationSuperpairApi.seen(slot.index);
	}
}
