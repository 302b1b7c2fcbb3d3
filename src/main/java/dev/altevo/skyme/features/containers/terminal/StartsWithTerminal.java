/*
 * Solves the letter terminal: start takes the letter from the title into prefix, getColors marks
 * each slot whose item name begins with it, and onClickSlot blocks the rest when blocking is on.
 * resume repeats start, so the letter is read again.
 */
package dev.altevo.skyme.features.containers.terminal;

import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** "What starts with: 'A'?": marks every unpicked item whose name starts with the letter. */
public final class StartsWithTerminal extends SimpleContainerSolver implements TerminalSolver {
	/**
	 * Empty until start sees a matching title; while it is empty, no item counts as wanted.
	 */
	private String prefix = "";

	public StartsWithTerminal() {
		super("^What starts with: '(\\w)'\\?$");
	}

	@Override
	public boolean isEnabled() {
		return TerminalSolver.config().solveStartsWith;
	}

	@Override
	public void start(AbstractContainerScreen<?> screen) {
		var matcher = getTitlePattern().matcher(screen.getTitle().getString());
		// The title pattern captures a single word character, stored in lower case so the test
		// ignores case.
		prefix = matcher.matches() ? matcher.group(1).toLowerCase(Locale.ROOT) : "";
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
		// Stacks with a glint count as already picked, and black panes are never wanted.
		if (prefix.isEmpty() || stack.isEmpty() || stack.hasFoil() || stack.is(Items.STAINED_GLASS_PANE.black())) return false;
		String name = ChatFormatting.stripFormatting(stack.getHoverName().getString());
		// Formatting codes and outer spaces are removed first, so e.g. " Apple" with colour codes
		// still matches the prefix "a".
		return name != null && name.strip().toLowerCase(Locale.ROOT).startsWith(prefix);
	}
}
