package dev.altevo.skyme.features.auction;

import dev.altevo.skyme.mixin.auction.AuctionSlotAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;

/**
 * Rebuilds the auction house menu so the framing slots drop out of the slot grid
 * and the remaining auction slots are packed into a compact block.
 */
public class AuctionHouseScreenHandler extends ChestMenu {

    public AuctionHouseScreenHandler(MenuType<?> type, int syncId, Inventory playerInventory,
                                     Container inventory, int rows, boolean useRegularPlayerInventory) {
        super((MenuType<ChestMenu>) type, syncId, playerInventory, inventory, rows);

        // Shift the player inventory to sit under the compacted grid.
        int gridY = 2 - (rows - 4) * 18;
        for (int i = rows * 9; i < slots.size(); i++) {
            Slot item = slots.get(i);
            ((AuctionSlotAccessor) item).skyme$setY(item.y + gridY);
        }

        for (int i = 0; i < rows * 9; ++i) {
            int x = i % 9;
            Slot slot = slots.get(i);

            // When the flag is true, every chest slot is hidden. Otherwise only columns 2 to 7 of
            // the inner rows stay active, six slots per row.
            if (useRegularPlayerInventory || i <= 9
                    || i >= (rows - 1) * 9 || x <= 1 || x >= 8) {
                // Lock out the framing areas (top row, bottom row, side columns).
                this.slots.set(i, new Slot(slot.container, slot.getContainerSlot(), slot.x, slot.y) {
                    @Override
                    public boolean isActive() {
                        return false;
                    }
                });
                continue;
            }

            // Remap the remaining auction slots onto a compact 8-wide block.
            int inner = (x - 2) + ((i / 9 - 1) * 6);
            int newX = 8 + (inner % 8) * 18;
            int newY = 18 + ((inner / 8) * 18);

            AuctionSlotAccessor accessor = (AuctionSlotAccessor) slot;
            accessor.skyme$setX(newX);
            accessor.skyme$setY(newY);
        }
    }

    public static AuctionHouseScreenHandler of(ChestMenu handler, boolean invert) {
        // The assert is only checked when assertions are enabled; without it a missing player
        // fails on the next line.
        assert Minecraft.getInstance().player != null;
        return new AuctionHouseScreenHandler(handler.getType(), handler.containerId,
                Minecraft.getInstance().player.getInventory(), handler.getContainer(), handler.getRowCount(), invert);
    }
}
