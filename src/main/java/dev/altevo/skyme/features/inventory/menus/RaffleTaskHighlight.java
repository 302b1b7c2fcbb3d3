/*
 * Colours the tasks in any menu whose title contains "Raffle Tasks", judged from their lore text.
 * Claimable tasks are green, and tasks with a progress line that isn't complete are yellow.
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

/** In the Century Raffle task list, marks tasks ready to claim green and unfinished ones yellow. */
public final class RaffleTaskHighlight extends SimpleContainerSolver {
	public RaffleTaskHighlight() {
		super("^.*Raffle Tasks.*$");
	}

	@Override
	public boolean isEnabled() {
		return InventoryFeatures.config().raffleTaskHighlight;
	}

	@Override
	public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
		List<ColorHighlight> highlights = new ArrayList<>();
		for (Int2ObjectMap.Entry<ItemStack> entry : slots.int2ObjectEntrySet()) {
			List<String> lore = ItemsItemUtils.getLoreStrings(entry.getValue());
			// The claim check comes first, so a task showing both a claim line and an unfinished
			// progress line is green.
			if (lore.stream().anyMatch(line -> line.contains("Click to claim"))) {
				highlights.add(ColorHighlight.green(entry.getIntKey()));
			} else if (lore.stream().anyMatch(line -> line.contains("Progress:") && !line.contains("COMPLETE"))) {
				highlights.add(ColorHighlight.yellow(entry.getIntKey()));
			}
		}
		return highlights;
	}
}
