/*
 * Marks in green every slot whose lore has a line containing "Click to claim", in any menu whose
 * title contains "Raffle Rewards"; nothing else is highlighted.
 */
package dev.altevo.skyme.features.inventory.menus;

import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** In the Century Raffle reward menu, marks the rewards that can be claimed. */
public final class RaffleRewardHighlight extends SimpleContainerSolver {
	public RaffleRewardHighlight() {
		super("^.*Raffle Rewards.*$");
	}

	@Override
	public boolean isEnabled() {
		return InventoryFeatures.config().raffleRewardHighlight;
	}

	@Override
	public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
		List<ColorHighlight> highlights = new ArrayList<>();
		for (Int2ObjectMap.Entry<ItemStack> entry : slots.int2ObjectEntrySet()) {
			// Each lore line is checked in turn and the first match is enough; an item with no
			// lore lines is never marked.
			if (ItemsItemUtils.getLoreStrings(entry.getValue()).stream().anyMatch(line -> line.contains("Click to claim"))) {
				highlights.add(ColorHighlight.green(entry.getIntKey()));
			}
		}
		return highlights;
	}
}
