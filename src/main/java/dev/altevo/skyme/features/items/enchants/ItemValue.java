/*
 * Exposes the networth calculator's price for a stack and loads the upgrade item data used
 * alongside it.
 */
package dev.altevo.skyme.features.items.enchants;

import dev.altevo.skyme.util.price.ItemsNetworth;

import net.minecraft.world.item.ItemStack;

/**
 * The estimated value of an item with its upgrades, from the networth calculator, for the
 * estimated value tooltip line.
 */
public final class ItemValue {
	private ItemValue() {
	}

	/** Loads the item upgrade data the value lines read along with the networth data. */
	public static void init() {
		UpgradeItemData.init();
	}

	/** The stack's estimated value in coins; 0 when unknown. */
	public static double estimate(ItemStack stack) {
		// Nothing is cached here; each call asks ItemsNetworth.
		return ItemsNetworth.getItemNetworth(stack).price();
	}
}
