/*
 * Solves the same-colour terminal in getColors. It tries each of the five cycle colours as the
 * target, adds up every pane's shortest click distance to it, keeps the cheapest, then stores each
 * pane's signed click count in clicks. getText and onClickSlot only read clicks, so labels and
 * blocking follow the last getColors run; reset empties the map.
 */
package dev.altevo.skyme.features.containers.terminal;

import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;
import dev.altevo.skyme.util.container.SlotText;
import dev.altevo.skyme.util.container.SlotTextAdder;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * "Change all to same color!": a left click moves a pane one step along red, orange, yellow, green,
 * blue (and back to red), a right click one step back. Each pane is labelled with the clicks it
 * needs toward the colour that takes the fewest clicks in total: a positive number of left clicks
 * or a negative number of right clicks.
 */
public final class SameColorTerminal extends SimpleContainerSolver implements TerminalSolver, SlotTextAdder {
	/**
	 * Order matters: a left click moves one index forward, and steps wraps around the size of
	 * five.
	 */
	private static final List<DyeColor> CYCLE = List.of(DyeColor.RED, DyeColor.ORANGE, DyeColor.YELLOW, DyeColor.GREEN, DyeColor.BLUE);
	/** Clicks per slot for the best target, recomputed with the marks. */
	private final Int2IntMap clicks = new Int2IntOpenHashMap();

	public SameColorTerminal() {
		super("^Change all to same color!$");
	}

	@Override
	public boolean isEnabled() {
		return TerminalSolver.config().solveSameColor;
	}

	@Override
	public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
		// Cleared first so that panes which have reached the target lose their label.
		clicks.clear();
		int best = -1;
		int bestTotal = Integer.MAX_VALUE;
		for (int target = 0; target < CYCLE.size(); target++) {
			int total = 0;
			for (ItemStack stack : slots.values()) {
				int index = index(stack);
				if (index >= 0) total += Math.abs(steps(index, target));
			}
			// Strict less-than keeps the earliest colour in the cycle on a tie, so red wins over
			// later colours at equal cost.
			if (total < bestTotal) {
				bestTotal = total;
				best = target;
			}
		}
		for (Int2ObjectMap.Entry<ItemStack> entry : slots.int2ObjectEntrySet()) {
			int index = index(entry.getValue());
			// Slots holding anything other than a cycle pane get no entry.
			if (index < 0) continue;
			int steps = steps(index, best);
			if (steps != 0) clicks.put(entry.getIntKey(), steps);
		}
		// No slot is highlighted; the result is shown only through getText.
		return List.of();
	}

	/** Left clicks (positive) or right clicks (negative) from one colour to another, whichever is fewer. */
	private static int steps(int from, int to) {
		int forward = Math.floorMod(to - from, CYCLE.size());
		// With five colours, forward steps of 0 to 2 stay positive and 3 or 4 become -2 or -1.
		// E.g. red (0) to blue (4) is forward 4, returned as -1: one right click.
		return forward <= CYCLE.size() / 2 ? forward : forward - CYCLE.size();
	}

	private static int index(ItemStack stack) {
		for (int i = 0; i < CYCLE.size(); i++) {
			if (stack.is(Items.STAINED_GLASS_PANE.pick(CYCLE.get(i)))) return i;
		}
		return -1;
	}

	@Override
	public List<SlotText> getText(@Nullable Slot slot, ItemStack stack, int slotId) {
		// A slot missing from clicks reads as the map's default of 0, so it gets no label.
		int count = clicks.get(slotId);
		return count == 0 ? List.of() : SlotText.topLeftList(Component.literal(String.valueOf(count)));
	}

	/** A click the wrong way, or on a pane already done, is refused when blocking is on. */
	@Override
	public boolean onClickSlot(int slot, ItemStack stack, int screenId, int button) {
		if (!shouldBlockIncorrectClicks()) return false;
		int count = clicks.get(slot);
		// Button 0 is a left click: a positive count demands it and a negative count demands any
		// other button. A count of 0 blocks every click.
		return count == 0 || (count > 0) != (button == 0);
	}

	@Override
	public void reset() {
		clicks.clear();
	}
}
