/*
 * Runs a timing puzzle in which a lime pane sweeps across columns 1 to 5 of the active row. The
 * player must click the column-7 terracotta while the lime pane lines up with the magenta column
 * marked in rows 0 and 4. Every slot's stack is derived from the position fields by
 * generateItemStack, so each handler changes fields and then redraws only the affected rows.
 * Clearing row 3 completes the terminal.
 */
package dev.altevo.skyme.features.dungeons.termsim;

import dev.altevo.skyme.features.dungeons.f7.TerminalType;

import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class MelodySim extends TermSimScreen {
    private int magentaColumn = 1;
    private int limeColumn = 2;
    private int currentRow = 1;
    private int limeDirection = 1;
    /**
     * Starts at zero, so the first tick already moves the pane; later moves come every tenth tick.
     */
    private int counter = 0;

    public MelodySim() {
        super(TerminalType.MELODY.termName, TerminalType.MELODY.windowSize);
    }

    private static ItemStack named(ItemStack stack) {
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(""));
        return stack;
    }

    @Override
    protected void create() {
        this.currentRow = 1;
        this.magentaColumn = 1 + ThreadLocalRandom.current().nextInt(5);
        this.limeColumn = 1;
        this.limeDirection = 1;
        setSlots(this::generateItemStack);
    }

    @Override
    protected void containerTick() {
        // The lime pane moves every 10 ticks, bouncing between columns 1 and 5.
        if (this.counter++ % 10 != 0) {
            return;
        }
        // From column 1 moving right, the pane visits 2, 3, 4 and 5, reverses, then visits 4, 3, 2
        // and 1 and reverses again.
        this.limeColumn += this.limeDirection;
        if (this.limeColumn == 1 || this.limeColumn == 5) {
            this.limeDirection *= -1;
        }
        updateRow(this.currentRow);
        super.containerTick();
    }

    @Override
    protected void slotClick(Slot slot, int button) {
        // Ignored unless the click is on column 7 of the active row while the lime and magenta
        // columns are equal.
        if (slot.index % 9 != 7 || this.limeColumn != this.magentaColumn || slot.index / 9 != this.currentRow) {
            return;
        }

        int previousRow = this.currentRow;
        this.magentaColumn = 1 + ThreadLocalRandom.current().nextInt(5);
        this.currentRow++;
        // Rows 0 and 4 are redrawn to show the new magenta column.
        updateRow(0);
        updateRow(4);
        // Redrawn after currentRow has advanced, so its panes turn white and its terracotta red.
        updateRow(previousRow);
        if (this.currentRow <= 3) {
            updateRow(this.currentRow);
        }
        if (this.currentRow > 3) {
            onComplete(TerminalType.MELODY);
        }
        super.slotClick(slot, button);
    }

    private void updateRow(int row) {
        for (int column = 0; column <= 8; column++) {
            Slot slot = guiInventorySlots().get(row * 9 + column);
            setSlot(slot, generateItemStack(slot));
        }
    }

    /**
     * Checks run in priority order, so the magenta markers win first and the lime pane overrides
     * the red panes of its own row.
     */
    private ItemStack generateItemStack(Slot slot) {
        int row = slot.index / 9;
        int column = slot.index % 9;
        if (column == this.magentaColumn && (row == 0 || row == 4)) {
            return pane(DyeColor.MAGENTA);
        }
        if (column == this.limeColumn && row == this.currentRow) {
            return pane(DyeColor.LIME);
        }
        if (column >= 1 && column <= 5 && row == this.currentRow) {
            return pane(DyeColor.RED);
        }
        if (column == 7 && row == this.currentRow) {
            return named(new ItemStack(Items.DYED_TERRACOTTA.pick(DyeColor.LIME)));
        }
        if (column == 7 && row >= 1 && row <= 3) {
            return named(new ItemStack(Items.DYED_TERRACOTTA.pick(DyeColor.RED)));
        }
        if (column >= 1 && column <= 5 && row >= 1 && row <= 3) {
            return pane(DyeColor.WHITE);
        }
        return blackPane();
    }

    public int[] stateForTesting() {
        return new int[]{this.magentaColumn, this.limeColumn, this.currentRow};
    }

    /**
     * Makes the next click on the active button succeed.
     */
    public void alignForTesting() {
        this.limeColumn = this.magentaColumn;
    }
}
