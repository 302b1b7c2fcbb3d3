/*
 * Solves the colour terminal: start reads the wanted dye from the screen title, getColors marks
 * each slot whose item has that dye, and onClickSlot refuses clicks on anything else when blocking
 * is on. start must run before the marks mean anything, because wanted stays null until then and a
 * null wanted matches nothing; resume just repeats start. The item-to-dye table is static and
 * shared by all instances.
 */
package dev.altevo.skyme.features.containers.terminal;

import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.ColorSet;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/** "Select all the RED items!": marks every unpicked item of the named colour. */
public final class ColorTerminal extends SimpleContainerSolver implements TerminalSolver {
	/**
	 * Built on the first colorOf call and kept for the life of the class; keys are compared by
	 * Item reference through an IdentityHashMap.
	 */
	private static @Nullable Map<Item, DyeColor> colors;
	private @Nullable DyeColor wanted;

	public ColorTerminal() {
		super("^Select all the ([A-Z ]+) items!$");
	}

	@Override
	public boolean isEnabled() {
		return TerminalSolver.config().solveColor;
	}

	@Override
	public void start(AbstractContainerScreen<?> screen) {
		var matcher = getTitlePattern().matcher(screen.getTitle().getString());
		// A title that doesn't match, or that names no known dye, leaves wanted null. Then no slot
		// is marked, and with blocking on every click is refused.
		wanted = matcher.matches() ? dyeByName(matcher.group(1)) : null;
	}

	@Override
	public void resume(AbstractContainerScreen<?> screen) {
		start(screen);
	}

	@Override
	public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
		List<ColorHighlight> highlights = new ArrayList<>();
		for (Int2ObjectMap.Entry<ItemStack> entry : slots.int2ObjectEntrySet()) {
			if (isWanted(entry.getValue())) highlights.add(ColorHighlight.green(entry.getIntKey()));
		}
		return highlights;
	}

	@Override
	public boolean onClickSlot(int slot, ItemStack stack, int screenId, int button) {
		return shouldBlockIncorrectClicks() && !isWanted(stack);
	}

	private boolean isWanted(ItemStack stack) {
		// Stacks with a foil glint count as already picked, and empty slots never qualify.
		if (wanted == null || stack.isEmpty() || stack.hasFoil()) return false;
		DyeColor color = colorOf(stack);
		return color == wanted;
	}

	/** The dye colour of a coloured block, pane or dye; null for anything else. */
	static @Nullable DyeColor colorOf(ItemStack stack) {
		if (colors == null) {
			Map<Item, DyeColor> map = new IdentityHashMap<>();
			// Each of the five families gives one item per dye through pick, so the table maps
			// every coloured pane, wool, dye, concrete and terracotta item to its DyeColor.
			for (ColorSet<Item> set : List.of(Items.STAINED_GLASS_PANE, Items.WOOL, Items.DYE, Items.CONCRETE, Items.DYED_TERRACOTTA)) {
				for (DyeColor color : DyeColor.values()) map.put(set.pick(color), color);
			}
			colors = map;
		}
		return colors.get(stack.getItem());
	}

	/** The dye named in a title, with "silver" as light gray, or null. */
	static @Nullable DyeColor dyeByName(String name) {
		// Title words become the dye's lowercase underscore name, e.g. "LIGHT BLUE" becomes
		// "light_blue"; an unknown name falls through the loop to null.
		String key = name.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
		if (key.equals("silver")) return DyeColor.LIGHT_GRAY;
		for (DyeColor color : DyeColor.values()) {
			if (color.getName().equals(key)) return color;
		}
		return null;
	}
}
