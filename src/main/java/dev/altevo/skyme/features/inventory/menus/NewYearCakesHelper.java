/*
 * Keeps, for each profile id, a set of cake years that only grows. Each New Year Cake Bag view
 * adds the years found in it, and auction house views are coloured against the current profile's
 * set. start, which resume also runs, records from the title which of the two menus is open.
 */
package dev.altevo.skyme.features.inventory.menus;

import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.features.items.ItemsChatState;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.ItemStack;

/**
 * Remembers the cake years seen in the New Year Cake Bag of each profile, and in the auction house
 * marks the cakes on offer that the bag lacks (green) or already holds (red).
 */
public final class NewYearCakesHelper extends SimpleContainerSolver {
	public static final NewYearCakesHelper INSTANCE = new NewYearCakesHelper();
	private final Map<String, IntSet> owned = new HashMap<>();
	private boolean bag = false;

	private NewYearCakesHelper() {
		super("^(?:New Year Cake Bag|Auctions Browser|Auctions: \".*\")$");
	}

	@Override
	public boolean isEnabled() {
		return InventoryFeatures.config().newYearCakesHelper;
	}

	@Override
	public void start(AbstractContainerScreen<?> screen) {
		bag = screen.getTitle().getString().equals("New Year Cake Bag");
	}

	@Override
	public void resume(AbstractContainerScreen<?> screen) {
		start(screen);
	}

	@Override
	public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
		// computeIfAbsent gives each profile its own set on first use, so years seen on one
		// profile never mark cakes for another.
		IntSet years = owned.computeIfAbsent(ItemsChatState.profileId(), k -> new IntOpenHashSet());
		if (bag) {
			for (ItemStack stack : slots.values()) {
				int year = NewYearCakeBagHelper.cakeYear(stack);
				if (year >= 0) years.add(year);
			}
			// The bag view only records years and marks nothing.
			return List.of();
		}
		// Until a bag has been seen on this profile, auction cakes are left unmarked rather than
		// all shown green.
		if (years.isEmpty()) return List.of();
		List<ColorHighlight> highlights = new ArrayList<>();
		for (Int2ObjectMap.Entry<ItemStack> entry : slots.int2ObjectEntrySet()) {
			int year = NewYearCakeBagHelper.cakeYear(entry.getValue());
			if (year < 0) continue;
			highlights.add(years.contains(year) ? ColorHighlight.red(entry.getIntKey()) : ColorHighlight.green(entry.getIntKey()));
		}
		return highlights;
	}
}
