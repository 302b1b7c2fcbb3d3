/*
 * Runs a colour-matching puzzle on a three-by-three block of panes: each click cycles a pane
 * through five colours, and the terminal completes once all nine show the same colour. Panes start
 * with a random colour, and the colour is read back from the pane block rather than stored
 * separately.
 */
package dev.altevo.skyme.features.dungeons.termsim;

import dev.altevo.skyme.features.dungeons.f7.TerminalType;

import java.util.List;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.StainedGlassPaneBlock;

public final class RubixSim extends TermSimScreen {
    /**
     * Cycle order for clicks; black border panes are outside it and so cannot be clicked.
     */
    private static final List<DyeColor> ORDER = List.of(DyeColor.ORANGE, DyeColor.YELLOW, DyeColor.GREEN, DyeColor.BLUE, DyeColor.RED);
    /**
     * Rows 1 to 3, columns 3 to 5, as row * 9 + column, matching the block filled in create.
     */
    private static final int[] INDICES = {12, 13, 14, 21, 22, 23, 30, 31, 32};

    public RubixSim() {
        super(TerminalType.RUBIX.termName, TerminalType.RUBIX.windowSize);
    }

    @Override
    protected void create() {
        setSlots(slot -> {
            int row = slot.index / 9;
            int column = slot.index % 9;
            return row >= 1 && row <= 3 && column >= 3 && column <= 5 ? getPane() : blackPane();
        });
    }

    @Override
    protected void slotClick(Slot slot, int button) {
        DyeColor color = slot.getItem().getItem() instanceof BlockItem blockItem && blockItem.getBlock() instanceof StainedGlassPaneBlock paneBlock
            ? paneBlock.getColor()
            : null;
        if (color == null || !ORDER.contains(color)) {
            return;
        }

        // Right click steps backwards through the order, any other click steps forwards.
        int indexOf = ORDER.indexOf(color);
        // A left click on RED (index 4) gives (4 + 1) % 5 = 0, ORANGE, so forward steps wrap too.
        setSlot(slot, button == 1 ? genStack(indexOf - 1) : genStack((indexOf + 1) % ORDER.size()));
        // Each colour is a different pane item, so comparing items is comparing colours.
        Item firstItem = guiInventorySlots().get(INDICES[0]).getItem().getItem();
        boolean matched = true;
        for (int index : INDICES) {
            if (guiInventorySlots().get(index).getItem().getItem() != firstItem) {
                matched = false;
            }
        }
        if (matched) {
            onComplete(TerminalType.RUBIX);
        }
        super.slotClick(slot, button);
    }

    private static ItemStack getPane() {
        double random = Math.random();
        // Each of the five colours gets an equal 20% share.
        if (random <= 0.2) {
            return genStack(0);
        }
        if (random <= 0.4) {
            return genStack(1);
        }
        if (random <= 0.6) {
            return genStack(2);
        }
        if (random <= 0.8) {
            return genStack(3);
        }
        return genStack(4);
    }

    // Out-of-range indices fall back to the last colour, so stepping back from the first wraps around.
    private static ItemStack genStack(int index) {
        return pane(ORDER.get(index >= 0 && index < ORDER.size() ? index : ORDER.size() - 1));
    }
}
