/*
 * Rebuilds a chest menu over the same menu type, container id, container and player inventory,
 * then changes its slots in place. The nine grid slots and slot 23 get crafting table coordinates.
 * Every other chest slot is replaced by an inactive slot over the same container index. The player
 * slots that follow the chest slots are moved under the grid. Coordinates are written through the
 * AuctionSlotAccessor setters.
 */
package dev.altevo.skyme.features.containers.crafting;

import dev.altevo.skyme.mixin.auction.AuctionSlotAccessor;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;

/**
 * The SkyBlock "Craft Item" chest laid out like a crafting table: its 3x3 grid (chest slots 10-12,
 * 19-21, 28-30) and result (slot 23) move to the table's places, the rest of the chest is hidden,
 * and the player's inventory moves up under them.
 */
public class SkyblockCraftingTableScreenHandler extends ChestMenu {
	static final int[] GRID = {10, 11, 12, 19, 20, 21, 28, 29, 30};
	static final int RESULT = 23;

	@SuppressWarnings("unchecked")
	public SkyblockCraftingTableScreenHandler(ChestMenu chest, Inventory playerInventory) {
		super((MenuType<ChestMenu>) chest.getType(), chest.containerId, playerInventory, chest.getContainer(), chest.getRowCount());
		int chestSize = chest.getRowCount() * 9;
		for (int i = 0; i < chestSize; i++) {
			Slot slot = slots.get(i);
			int grid = indexOf(i);
			if (grid >= 0) {
				// Maps a grid index to a row and column. For example, slot 21 is index 5, which is
				// column 2 and row 1, so x = 30 + 36 = 66 and y = 17 + 18 = 35.
				move(slot, 30 + grid % 3 * 18, 17 + grid / 3 * 18);
			} else if (i == RESULT) {
				move(slot, 124, 35);
			} else {
				// The replacement keeps the container and slot index but reports itself inactive,
				// so the screen neither draws it nor lets it be clicked.
				slots.set(i, new Slot(slot.container, slot.getContainerSlot(), slot.x, slot.y) {
					@Override
					public boolean isActive() {
						return false;
					}
				});
			}
		}
		for (int i = chestSize; i < slots.size(); i++) {
			// Indices 0 to 26 fill the three rows at y 84, 102 and 120. Indices 27 to 35 are the
			// hotbar at y 142, with x starting again from 8 because index % 9 wraps.
			int index = i - chestSize;
			Slot slot = slots.get(i);
			// Three inventory rows, then the hotbar, as in the crafting table.
			move(slot, 8 + index % 9 * 18, index < 27 ? 84 + index / 9 * 18 : 142);
		}
	}

	private static int indexOf(int slot) {
		for (int i = 0; i < GRID.length; i++) {
			if (GRID[i] == slot) return i;
		}
		return -1;
	}

	/**
	 * Slot x and y are final fields in the game, so they are set through the accessor.
	 */
	private static void move(Slot slot, int x, int y) {
		((AuctionSlotAccessor) slot).skyme$setX(x);
		((AuctionSlotAccessor) slot).skyme$setY(y);
	}
}
