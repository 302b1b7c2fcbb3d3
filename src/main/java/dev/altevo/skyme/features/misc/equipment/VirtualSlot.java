/*
 * Base for display-only slots. The index is set to -1 after the super constructor, and placing or
 * picking up items is always refused.
 */
package dev.altevo.skyme.features.misc.equipment;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public abstract class VirtualSlot extends Slot {

	protected VirtualSlot(Container container, int slot, int x, int y) {
		super(container, slot, x, y);
		index = -1;
	}

	@Override
	public boolean mayPlace(ItemStack stack) {
		return false;
	}

	@Override
	public boolean mayPickup(Player player) {
		return false;
	}

}
