/*
 * Colours Croesus menu slots from their item lore for ContainerSolverManager. The first lore line
 * containing "No more Chests to open!" marks the slot red, and the first containing "Opened
 * Chest:" marks it yellow. Slots with neither get no highlight. The solver runs only while the
 * croesusHelper config flag is set.
 */
package dev.altevo.skyme.features.containers;

import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * The Croesus menu: runs with no chest left to open are marked red, runs where a chest was already
 * opened yellow, so the unclaimed ones stand out.
 */
public final class CroesusHelper extends SimpleContainerSolver {
	public CroesusHelper() {
		super("^Croesus$");
	}

	@Override
	public boolean isEnabled() {
		return SkyMeConfigManager.get().containers.croesusHelper;
	}

	@Override
	public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
		List<ColorHighlight> highlights = new ArrayList<>();
		for (Int2ObjectMap.Entry<ItemStack> entry : slots.int2ObjectEntrySet()) {
			for (String line : ItemsItemUtils.getLoreStrings(entry.getValue())) {
				// The first matching line decides, and the break gives each slot at most one
				// highlight. If a slot's lore has both phrases, the colour comes from whichever
				// line is earlier.
				if (line.contains("No more Chests to open!")) {
					highlights.add(ColorHighlight.red(entry.getIntKey()));
					break;
				}
				if (line.contains("Opened Chest:")) {
					highlights.add(ColorHighlight.yellow(entry.getIntKey()));
					break;
				}
			}
		}
		return highlights;
	}
}
