/*
 * Runs a toggle puzzle on rows 1 to 3, columns 2 to 6, where each pane starts lime about a quarter
 * of the time and red otherwise. A click swaps red to lime and lime to red, and the terminal
 * completes once no red pane remains.
 */
package dev.altevo.skyme.features.dungeons.termsim;

import dev.altevo.skyme.features.dungeons.f7.TerminalType;

import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Items;

public final class PanesSim extends TermSimScreen {
    public PanesSim() {
        super(TerminalType.PANES.termName, TerminalType.PANES.windowSize);
    }

    @Override
    protected void create() {
        setSlots(slot -> {
            int row = slot.index / 9;
            int column = slot.index % 9;
            if (row >= 1 && row <= 3 && column >= 2 && column <= 6) {
                // Math.random() is in [0, 1), so lime has a 25% chance.
                return Math.random() > 0.75 ? pane(DyeColor.LIME) : pane(DyeColor.RED);
            }
            return blackPane();
        });
    }

    @Override
    protected void slotClick(Slot slot, int button) {
        setSlot(slot, slot.getItem().is(Items.STAINED_GLASS_PANE.pick(DyeColor.RED))
            ? pane(DyeColor.LIME)
            : pane(DyeColor.RED));
        if (guiInventorySlots().stream().noneMatch(candidate -> candidate.getItem().is(Items.STAINED_GLASS_PANE.pick(DyeColor.RED)))) {
            onComplete(TerminalType.PANES);
        }
        super.slotClick(slot, button);
    }
}
