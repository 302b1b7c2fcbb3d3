/*
 * Solves Chronomatron with a two-state cycle driven by the status slot. While that slot is not a
 * clock, the state is REMEMBER and glowing board items are recorded. When it becomes a clock, the
 * state is SHOW and the next item to click is highlighted. The pattern list persists across rounds
 * and grows by one item a round. shown counts the items replayed so far, so only a new one gets
 * appended, and clicked counts correct clicks. start and reset clear the pattern and both
 * counters.
 */
package dev.altevo.skyme.features.containers.experiment;

import dev.altevo.skyme.config.ContainersConfig;
import dev.altevo.skyme.util.container.ColorHighlight;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Chronomatron: the game lights up one more coloured block each round (it glows), then the player
 * repeats the whole sequence. The solver records the sequence while it is shown and marks the block
 * to click next while the clock says it is the player's turn.
 */
public final class ChronomatronSolver extends ExperimentSolver {
	/** The status item under the board: a clock on the player's turn, glowstone while the pattern shows. */
	private static final int STATUS_SLOT = 49;
	/**
	 * Passed to patternShown as the largest pattern a game can reach.
	 */
	private static final int MAX_PATTERN = 15;

	/**
	 * Pattern items in the order the game showed them, kept from round to round.
	 */
	private final List<Item> pattern = new ArrayList<>();
	/** How many of the sequence were shown (replayed) this round. */
	private int shown = 0;
	/** How many of the sequence the player clicked this round. */
	private int clicked = 0;
	/** The glowing item seen on the previous tick, so a block that keeps glowing counts once. */
	private Item lastGlowing = Items.AIR;

	public ChronomatronSolver() {
		super("^Chronomatron \\(\\w+\\)$");
	}

	@Override
	protected boolean isEnabled(ContainersConfig.Experiments experiments) {
		return experiments.enableChronomatronSolver;
	}

	@Override
	public void start(AbstractContainerScreen<?> screen) {
		super.start(screen);
		pattern.clear();
		shown = 0;
		clicked = 0;
		lastGlowing = Items.AIR;
	}

	@Override
	protected void tick(AbstractContainerScreen<?> screen) {
		var slots = screen.getMenu().slots;
		// Skips menus too small to have the status slot.
		if (slots.size() <= STATUS_SLOT) return;
		boolean playerTurn = slots.get(STATUS_SLOT).getItem().is(Items.CLOCK);
		// When the player's turn begins, the click count restarts and the rest of the tick is
		// skipped.
		if (playerTurn && getState() == State.REMEMBER) {
			setState(State.SHOW);
			clicked = 0;
			return;
		}
		// When the player's turn ends, a new replay begins and is counted from zero.
		if (!playerTurn && getState() == State.SHOW) {
			setState(State.REMEMBER);
			shown = 0;
		}
		if (getState() != State.REMEMBER) return;
		Item glowing = Items.AIR;
		// Only board slots before the status slot are checked, and the first foil item found wins.
		for (int i = 0; i < STATUS_SLOT; i++) {
			ItemStack stack = slots.get(i).getItem();
			if (stack.hasFoil()) {
				glowing = stack.getItem();
				break;
			}
		}
		// A change of glowing item counts as one showing. For example, with pattern [A, B] a round
		// shows A, B, C: A and B only advance shown, and C is appended when shown has reached 2.
		if (glowing != Items.AIR && glowing != lastGlowing) {
			if (shown >= pattern.size()) {
				pattern.add(glowing);
				patternShown(pattern.size(), MAX_PATTERN);
			}
			shown++;
		}
		lastGlowing = glowing;
	}

	@Override
	public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
		// Nothing is marked outside the player's turn, or once every item of the pattern has been
		// clicked.
		if (getState() != State.SHOW || clicked >= pattern.size()) return List.of();
		Item next = pattern.get(clicked);
		List<ColorHighlight> highlights = new ArrayList<>();
		for (Int2ObjectMap.Entry<ItemStack> entry : slots.int2ObjectEntrySet()) {
			if (entry.getIntKey() < STATUS_SLOT && entry.getValue().is(next)) highlights.add(ColorHighlight.green(entry.getIntKey()));
		}
		return highlights;
	}

	@Override
	public boolean onClickSlot(int slot, ItemStack stack, int screenId, int button) {
		if (getState() != State.SHOW || clicked >= pattern.size() || slot >= STATUS_SLOT) return false;
		// A wrong item does not advance clicked. shouldBlockIncorrectClicks decides whether the
		// click is refused.
		if (!stack.is(pattern.get(clicked))) return shouldBlockIncorrectClicks();
		clicked++;
		return false;
	}

	@Override
	public void reset() {
		super.reset();
		pattern.clear();
		shown = 0;
		clicked = 0;
	}
}
