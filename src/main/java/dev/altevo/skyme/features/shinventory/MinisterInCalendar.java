/*
 * When the calendar opens, finds the item whose name starts with "Mayor " and keeps the next slot
 * if that slot is empty and in the same row. replaceItem then builds a paper there from
 * DungeonsMayor's current minister on every call, so it always shows the minister of that moment.
 * onClose and each new open reset the slot.
 */
package dev.altevo.skyme.features.shinventory;

import dev.altevo.skyme.features.dungeons.score.DungeonsMayor;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;

import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemLore;

import org.jspecify.annotations.Nullable;

/** In the calendar, shows the current minister and their perk in the empty slot beside the mayor. */
final class MinisterInCalendar {
	private static int ministerSlot = -1;

	private MinisterInCalendar() {
	}

	static void onOpened() {
		ministerSlot = -1;
		MiscInventory.Inventory inventory = MiscInventory.current();
		// The slot is reset first, so any other inventory or a disabled setting shows nothing.
		if (inventory == null || !inventory.title.equals("Calendar and Events") || !ShInventory.config().ministerInCalendar) return;
		for (var entry : inventory.items.entrySet()) {
			if (entry.getValue().getHoverName().getString().startsWith("Mayor ")) {
				int next = entry.getKey() + 1;
				// next % 9 != 0 rejects a slot at the start of the following row: a mayor in slot
				// 17 would give 18, which is refused. The search stops at the first mayor even
				// when no slot is taken.
				if (!inventory.items.containsKey(next) && next % 9 != 0) ministerSlot = next;
				return;
			}
		}
	}

	static void onClose() {
		ministerSlot = -1;
	}

	static @Nullable ItemStack replaceItem(Slot slot) {
		if (ministerSlot < 0 || slot.index != ministerSlot || slot.hasItem()) return null;
		DungeonsMayor.Minister minister = DungeonsMayor.getMinister();
		// With no minister known, the empty slot stays empty.
		if (minister == null) return null;
		ItemStack stack = new ItemStack(Items.PAPER);
		stack.set(DataComponents.CUSTOM_NAME, Component.literal("§bMinister " + minister.name()));
		stack.set(DataComponents.LORE, new ItemLore(List.of(
				Component.literal("§e" + minister.perkName()),
				Component.literal("§7" + minister.perkDescription()))));
		return stack;
	}
}
