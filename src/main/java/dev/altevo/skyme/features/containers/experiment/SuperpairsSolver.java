/*
 * Solves Superpairs by keeping the solver's slot map filled from each tick's view of the chest.
 * Any slot showing a non-cover item is copied in, so an uncovered card stays known after it turns
 * back over. getColors marks remembered slots that are covered now: green when another remembered
 * slot holds an equal stack, yellow otherwise. onClickSlot can refuse a click on a remembered card
 * that has no equal partner. The state is set to SHOW at start and never changed here.
 */
package dev.altevo.skyme.features.containers.experiment;

import dev.altevo.skyme.config.ContainersConfig;
import dev.altevo.skyme.config.SafetySwitch;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.util.container.ColorHighlight;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Superpairs: every item a click uncovers is remembered and drawn in place of its cover. Slots whose
 * item matches another uncovered one are marked green (a pair to take), the rest yellow.
 */
public final class SuperpairsSolver extends ExperimentSolver {
	public SuperpairsSolver() {
		super("^Superpairs \\(\\w+\\)$");
	}

	@Override
	protected boolean isEnabled(ContainersConfig.Experiments experiments) {
		return experiments.enableSuperpairsSolver;
	}

	@Override
	public void start(AbstractContainerScreen<?> screen) {
		super.start(screen);
		setState(State.SHOW);
	}

	@Override
	protected void tick(AbstractContainerScreen<?> screen) {
		var slots = screen.getMenu().slots;
		// The last 36 slots are the player's inventory, so only chest slots are read. Menus with
		// fewer slots than that read none.
		int size = Math.max(0, slots.size() - 36);
		for (int i = 0; i < size; i++) {
			ItemStack stack = slots.get(i).getItem();
			// A later view overwrites an earlier one, and entries are never removed. Cards that
			// have been taken stay in the map.
			if (!stack.isEmpty() && !isCover(stack)) getSlots().put(i, stack.copy());
		}
	}

	/** The glass covering an unknown card. */
	private static boolean isCover(ItemStack stack) {
		// The clock counts as a cover too, so it never enters the map.
		if (stack.is(Items.CLOCK)) return true;
		for (DyeColor color : DyeColor.values()) {
			if (stack.is(Items.STAINED_GLASS_PANE.pick(color))) return true;
		}
		return false;
	}

	@Override
	public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
		List<ColorHighlight> highlights = new ArrayList<>();
		for (Int2ObjectMap.Entry<ItemStack> entry : getSlots().int2ObjectEntrySet()) {
			ItemStack current = slots.get(entry.getIntKey());
			// Cards already taken (no longer covered nor shown) get no mark.
			if (current == null || !isCover(current)) continue;
			boolean paired = false;
			// Equal means the same item with the same components; stack count is ignored.
			for (Int2ObjectMap.Entry<ItemStack> other : getSlots().int2ObjectEntrySet()) {
				if (other.getIntKey() != entry.getIntKey()
						&& ItemStack.isSameItemSameComponents(other.getValue(), entry.getValue())) {
					paired = true;
					break;
				}
			}
			highlights.add(paired ? ColorHighlight.green(entry.getIntKey()) : ColorHighlight.yellow(entry.getIntKey()));
		}
		return highlights;
	}

	/** With blocking on, a click on a card already known to have no pair yet is refused. */
	@Override
	public boolean onClickSlot(int slot, ItemStack stack, int screenId, int button) {
		// When the switch doesn't allow blocking, every click goes through.
		if (!SafetySwitch.allowed(SkyMeConfigManager.get().containers.experiments.blockIncorrectSuperpairsClicks)) return false;
		ItemStack known = getSlots().get(slot);
		// Unknown cards are never blocked.
		if (known == null) return false;
		for (Int2ObjectMap.Entry<ItemStack> other : getSlots().int2ObjectEntrySet()) {
			if (other.getIntKey() != slot && ItemStack.isSameItemSameComponents(other.getValue(), known)) return false;
		}
		// A true result blocks the click, because the card is known and no other known card
		// matches it.
		return true;
	}
}
