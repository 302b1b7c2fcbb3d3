/*
 * Solves Ultrasequencer through the status slot at index 49. While that slot is not a clock, the
 * state is REMEMBER and every non-pane item above it is copied into the slot map. When it becomes
 * a clock and something was remembered, the state is SHOW and next tracks the number to click.
 * Each item's stack count is its place in the order. getColors marks the remembered slot whose
 * count equals next, and a correct click advances next.
 */
package dev.altevo.skyme.features.containers.experiment;

import dev.altevo.skyme.config.ContainersConfig;
import dev.altevo.skyme.util.container.ColorHighlight;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Ultrasequencer: numbered items (their stack size is the order) are shown, then hidden. The solver
 * remembers them, shows them again in place while the player clicks, and marks the next number.
 */
public final class UltrasequencerSolver extends ExperimentSolver {
	private static final int STATUS_SLOT = 49;
	/**
	 * Passed to patternShown as the most numbers a round can have.
	 */
	private static final int MAX_PATTERN = 20;
	/** The number to click next, from 1. */
	private int next = 1;

	public UltrasequencerSolver() {
		super("^Ultrasequencer \\(\\w+\\)$");
	}

	@Override
	protected boolean isEnabled(ContainersConfig.Experiments experiments) {
		return experiments.enableUltrasequencerSolver;
	}

	@Override
	protected void tick(AbstractContainerScreen<?> screen) {
		var slots = screen.getMenu().slots;
		if (slots.size() <= STATUS_SLOT) return;
		boolean playerTurn = slots.get(STATUS_SLOT).getItem().is(Items.CLOCK);
		if (!playerTurn) {
			// The previous round's items are cleared once, on entering REMEMBER, not on every tick
			// of it.
			if (getState() != State.REMEMBER) {
				setState(State.REMEMBER);
				getSlots().clear();
			}
			// The numbered items are visible now; glass panes fill the rest.
			for (int i = 0; i < STATUS_SLOT; i++) {
				ItemStack stack = slots.get(i).getItem();
				if (!stack.isEmpty() && !isPane(stack)) {
					getSlots().put(i, stack.copy());
				}
			}
		} else if (getState() == State.REMEMBER && !getSlots().isEmpty()) {
			setState(State.SHOW);
			next = 1;
			patternShown(getSlots().size(), MAX_PATTERN);
		}
	}

	private static boolean isPane(ItemStack stack) {
		for (var color : net.minecraft.world.item.DyeColor.values()) {
			if (stack.is(Items.STAINED_GLASS_PANE.pick(color))) return true;
		}
		return false;
	}

	@Override
	public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
		if (getState() != State.SHOW) return List.of();
		for (Int2ObjectMap.Entry<ItemStack> entry : getSlots().int2ObjectEntrySet()) {
			// For example, next = 3 marks the slot whose remembered stack has count 3; if several
			// slots match, only the first found is returned.
			if (entry.getValue().getCount() == next) return List.of(ColorHighlight.green(entry.getIntKey()));
		}
		return List.of();
	}

	@Override
	public boolean onClickSlot(int slot, ItemStack stack, int screenId, int button) {
		if (getState() != State.SHOW) return false;
		ItemStack remembered = getSlots().get(slot);
		// A slot that isn't remembered, or holds the wrong number, does not advance next.
		if (remembered == null || remembered.getCount() != next) return shouldBlockIncorrectClicks();
		next++;
		return false;
	}

	@Override
	public void reset() {
		super.reset();
		next = 1;
	}
}
