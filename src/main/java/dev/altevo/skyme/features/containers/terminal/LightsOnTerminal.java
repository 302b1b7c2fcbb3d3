/*
 * Solves the pane terminal by treating every red stained glass pane as one still to click.
 * getColors marks each of them green, and when blocking is on onClickSlot refuses clicks on any
 * slot that is not a red pane. Both methods test the stack directly, so no state is kept between
 * calls.
 */
package dev.altevo.skyme.features.containers.terminal;

import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** "Correct all the panes!": marks the red panes that still need a click. */
public final class LightsOnTerminal extends SimpleContainerSolver implements TerminalSolver {
	public LightsOnTerminal() {
		super("^Correct all the panes!$");
	}

	/** Has no switch of its own; it follows the Simple UI, which draws the board it marks. */
	@Override
	public boolean isEnabled() {
		return TerminalSolver.config().simpleUi;
	}

	@Override
	public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
		List<ColorHighlight> highlights = new ArrayList<>();
		for (Int2ObjectMap.Entry<ItemStack> entry : slots.int2ObjectEntrySet()) {
			if (entry.getValue().is(Items.STAINED_GLASS_PANE.red())) highlights.add(ColorHighlight.green(entry.getIntKey()));
		}
		return highlights;
	}

	@Override
	public boolean onClickSlot(int slot, ItemStack stack, int screenId, int button) {
		// This tests the clicked stack itself rather than any stored marks, so it works even
		// before getColors has run.
		return shouldBlockIncorrectClicks() && !stack.is(Items.STAINED_GLASS_PANE.red());
	}
}
