/*
 * While the New Year Cake Bag is open, compares the cakes in the bag with those in the player's
 * inventory. start and resume keep the open screen and reset drops it, because getColors reads the
 * player slots from that screen's menu. Every slot in the map getColors receives is treated as bag
 * content. The constructor also hooks every item tooltip to append the bag progress lines whenever
 * the feature is on and the player is on SkyBlock.
 */
package dev.altevo.skyme.features.inventory.menus;

import dev.altevo.skyme.features.inventory.InventoryFeatures;
import dev.altevo.skyme.features.items.enchants.CakeBagProgress;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;
import dev.altevo.skyme.util.item.ItemsItemUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * In the New Year Cake Bag, marks the cakes in the player's inventory that the bag lacks (green) and
 * those it already holds (red). The bag's own tooltip gets the set progress lines.
 */
public final class NewYearCakeBagHelper extends SimpleContainerSolver {
	private @Nullable AbstractContainerScreen<?> screen;

	public NewYearCakeBagHelper() {
		super("^New Year Cake Bag$");
		ItemTooltipCallback.EVENT.register((stack, context, type, lines) -> {
			if (isEnabled() && InventoryFeatures.onSkyblock()) lines.addAll(CakeBagProgress.lines(stack));
		});
	}

	@Override
	public boolean isEnabled() {
		return InventoryFeatures.config().newYearCakesHelper;
	}

	@Override
	public void start(AbstractContainerScreen<?> screen) {
		this.screen = screen;
	}

	@Override
	public void resume(AbstractContainerScreen<?> screen) {
		this.screen = screen;
	}

	@Override
	public void reset() {
		screen = null;
	}

	/** The cake year of a New Year Cake, or -1. */
	static int cakeYear(ItemStack stack) {
		if (!"NEW_YEAR_CAKE".equals(ItemsItemUtils.getItemId(stack))) return -1;
		return ItemsItemUtils.getCustomData(stack).getIntOr("new_years_cake", -1);
	}

	@Override
	public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
		AbstractContainerScreen<?> open = screen;
		// Before start or after reset there is no menu to read, so nothing is marked.
		if (open == null) return List.of();
		IntSet inBag = new IntOpenHashSet();
		for (ItemStack stack : slots.values()) {
			int year = cakeYear(stack);
			if (year >= 0) inBag.add(year);
		}
		List<ColorHighlight> highlights = new ArrayList<>();
		List<Slot> all = open.getMenu().slots;
		// Walks the last 36 menu slots, which are the player inventory, and highlights menu index
		// i: red for a year the bag already holds, green for one it lacks.
		for (int i = Math.max(0, all.size() - 36); i < all.size(); i++) {
			int year = cakeYear(all.get(i).getItem());
			if (year < 0) continue;
			highlights.add(inBag.contains(year) ? ColorHighlight.red(i) : ColorHighlight.green(i));
		}
		return highlights;
	}
}
