/*
 * Runs an ordering puzzle: ten red panes carrying the counts 1 to 10 in shuffled positions must be
 * clicked from the lowest count upwards. Each correct click turns its pane lime, and clearing
 * every red pane completes the terminal.
 */
package dev.altevo.skyme.features.dungeons.termsim;

import dev.altevo.skyme.features.dungeons.f7.TerminalType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class NumbersSim extends TermSimScreen {
    public NumbersSim() {
        super(TerminalType.NUMBERS.termName, TerminalType.NUMBERS.windowSize);
    }

    @Override
    protected void create() {
        List<Integer> numbers = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            numbers.add(i);
        }
        Collections.shuffle(numbers);
        setSlots(slot -> {
            int row = slot.index / 9;
            int column = slot.index % 9;
            // Rows 1 and 2, columns 2 to 6 give exactly ten slots, one per number; the isEmpty
            // check keeps removeFirst from running on an empty list.
            if (row < 1 || row > 2 || column < 2 || column > 6 || numbers.isEmpty()) {
                return blackPane();
            }
            int number = numbers.removeFirst();
            ItemStack stack = new ItemStack(Items.STAINED_GLASS_PANE.pick(DyeColor.RED), number);
            stack.set(DataComponents.CUSTOM_NAME, Component.literal("§a" + number));
            return stack;
        });
    }

    @Override
    protected void slotClick(Slot slot, int button) {
        // Only the red pane with the lowest count may be clicked next.
        Slot best = null;
        int bestCount = Integer.MAX_VALUE;
        for (Slot candidate : guiInventorySlots()) {
            // Non-red stacks score 1000, above any count, and strict less-than keeps the first
            // slot on a tie; with panes 1 and 2 already lime, the red pane of count 3 wins.
            int count = candidate.getItem().is(Items.STAINED_GLASS_PANE.pick(DyeColor.RED))
                ? candidate.getItem().getCount()
                : 1000;
            if (count < bestCount) {
                bestCount = count;
                best = candidate;
            }
        }
        // Compared by identity, so only that exact slot is accepted.
        if (best != slot) {
            return;
        }

        // The lime pane keeps the count, so solved numbers stay visible as stack sizes.
        ItemStack lime = new ItemStack(Items.STAINED_GLASS_PANE.pick(DyeColor.LIME), slot.getItem().getCount());
        lime.set(DataComponents.CUSTOM_NAME, Component.literal(""));
        setSlot(slot, lime);
        if (guiInventorySlots().stream().noneMatch(candidate -> candidate.getItem().is(Items.STAINED_GLASS_PANE.pick(DyeColor.RED)))) {
            onComplete(TerminalType.NUMBERS);
        }
        super.slotClick(slot, button);
    }
}
