/*
 * In Superpairs, tints each chest slot with the colour of its recorded state, taken from
 * ExperimentationSuperpairApi by slot index.
 */
package dev.altevo.skyme.features.shinventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

/** In Superpairs, colours each known slot: collected, matched (pair known), power-up, or seen once. */
final class SuperpairHighlight {
	private SuperpairHighlight() {
	}

	static void onBackgroundDrawn(GuiGraphicsExtractor context, AbstractContainerScreen<?> screen) {
		ShInvConfig.Superpairs config = ShInventory.config().superpairs;
		if (!config.highlightPairs || !ExperimentationSuperpairApi.inSuperpairs()) return;
		for (Slot slot : screen.getMenu().slots) {
			if (!ShInvUtil.isChestSlot(slot)) continue;
			int index = slot.index;
			// Checks run in priority order, so each slot gets at most one colour: collected first,
			// then power-up, then matched, then seen once.
			if (ExperimentationSuperpairApi.collected(index)) ShInvUtil.highlight(context, slot, config.collectedColor);
			else if (ExperimentationSuperpairApi.powerup(index)) ShInvUtil.highlight(context, slot, config.powerupColor);
			else if (ExperimentationSuperpairApi.matched(index)) ShInvUtil.highlight(context, slot, config.matchedColor);
			else if (ExperimentationSuperpairApi.seen(index) != null) ShInvUtil.highlight(context, slot, config.seenColor);
		}
	}
}
