/*
 * Lets the player tick off relay slots while working through the sound puzzle. onSlotClick adds or
 * removes the clicked slot id in a shared set while a menu whose title contains "Relay" is open.
 * onRenderItemTip draws a green tick over marked chest slots. onSecondPassed empties the set once
 * no such menu is open.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * In a relay's maintenance menu, marks the slots already tried with a tick (a right click takes the
 * mark off again), so the sound-matching puzzle can be worked through slot by slot. The marks are
 * dropped once the menu is no longer open.
 */
final class TiaRelayHelper {
	/**
	 * Slot indices marked as tried. They are shared by all calls and cleared only by
	 * onSecondPassed.
	 */
	private static final Set<Integer> TRIED = new HashSet<>();

	private TiaRelayHelper() {
	}

	static boolean inRelayMenu() {
		MiscInventory.Inventory inventory = MiscInventory.current();
		return inventory != null && inventory.title.contains("Relay");
	}

	static void onSlotClick(int slotId, boolean right) {
		// Negative slot ids are ignored. Adding and removing from a set are idempotent, so
		// repeating either click changes nothing.
		if (!ShInventory.config().tiaRelay.soundHelper || !inRelayMenu() || slotId < 0) return;
		if (right) TRIED.remove(slotId);
		else TRIED.add(slotId);
	}

	static void onRenderItemTip(GuiGraphicsExtractor context, Slot slot, ItemStack stack) {
		// The isEmpty check skips the set lookup for every slot while nothing is marked.
		if (TRIED.isEmpty() || !ShInvUtil.isChestSlot(slot) || !TRIED.contains(slot.index)) return;
		ShInventory.drawItemTip(context, slot, "§a✔", 0, 0, true);
	}

	static void onSecondPassed() {
		// Clearing only once the title no longer contains "Relay" keeps the marks while the menu
		// stays open.
		if (!TRIED.isEmpty() && !inRelayMenu()) TRIED.clear();
	}
}
