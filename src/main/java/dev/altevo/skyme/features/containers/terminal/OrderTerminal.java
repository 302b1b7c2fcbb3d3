/*
 * Solves the ordering terminal: pending collects the red panes sorted by stack size, and getColors
 * marks the first three and records the lowest number in lowest. onClickSlot compares each click
 * with that field, so it relies on getColors having run for the current board. reset returns
 * lowest to -1, which lifts all blocking.
 */
package dev.altevo.skyme.features.containers.terminal;

import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * "Click in order!": the red panes are numbered by their stack size. The next three get a green
 * mark whose alpha falls with each step (0xE0, 0xA0, 0x60), which the terminal style reads back as
 * the rank.
 */
public final class OrderTerminal extends SimpleContainerSolver implements TerminalSolver {
	private static final int[] ALPHAS = {0xE0, 0xA0, 0x60};

	public OrderTerminal() {
		super("^Click in order!$");
	}

	@Override
	public boolean isEnabled() {
		return TerminalSolver.config().solveOrder;
	}

	/** The number of the next pane to click, or -1 before the marks are first computed. */
	private int lowest = -1;

	@Override
	public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
		List<Int2ObjectMap.Entry<ItemStack>> pending = pending(slots);
		// When no red pane is left, lowest drops to -1 and clicks are no longer blocked.
		lowest = pending.isEmpty() ? -1 : pending.getFirst().getValue().getCount();
		List<ColorHighlight> highlights = new ArrayList<>();
		for (int i = 0; i < Math.min(ALPHAS.length, pending.size()); i++) {
			// The alpha goes in the top byte over pure green, e.g. 0xE0 << 24 | 0x00FF00 gives
			// 0xE000FF00 for the first pane. With fewer than three panes there are fewer marks.
			highlights.add(new ColorHighlight(pending.get(i).getIntKey(), ALPHAS[i] << 24 | 0x00FF00));
		}
		return highlights;
	}

	/** The unclicked (red) panes, lowest number first. */
	private static List<Int2ObjectMap.Entry<ItemStack>> pending(Int2ObjectMap<ItemStack> slots) {
		List<Int2ObjectMap.Entry<ItemStack>> pending = new ArrayList<>();
		for (Int2ObjectMap.Entry<ItemStack> entry : slots.int2ObjectEntrySet()) {
			if (entry.getValue().is(Items.STAINED_GLASS_PANE.red())) pending.add(entry);
		}
		// List.sort is stable, so panes with the same count keep the map's iteration order.
		pending.sort(Comparator.comparingInt(entry -> entry.getValue().getCount()));
		return pending;
	}

	/** Only the red pane with the lowest number may be clicked. */
	@Override
	public boolean onClickSlot(int slot, ItemStack stack, int screenId, int button) {
		// With lowest 4, a red pane of count 4 is let through, while a red pane of count 5 or any
		// other item is blocked.
		return shouldBlockIncorrectClicks() && lowest >= 0 && (!stack.is(Items.STAINED_GLASS_PANE.red()) || stack.getCount() != lowest);
	}

	@Override
	public void reset() {
		lowest = -1;
	}
}
