/*
 * Adds two drawing hooks that the manager tries before its own fill and label code. Both default
 * to false, so a solver can override just one of them.
 */
package dev.altevo.skyme.util.container;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.inventory.Slot;

/**
 * A solver that draws its own highlights and slot labels. Each hook returns true when it drew
 * them, and false to leave the plain drawing to the {@link ContainerSolverManager}. Slot positions
 * are relative to the container's top-left corner, as while slots are drawn.
 */
public interface StyledSolver extends ContainerSolver {
    /**
     * Receives every menu slot and the cached highlights, whose indices have not been
     * range-checked yet.
     */
    default boolean extractStyledHighlights(GuiGraphicsExtractor graphics, Font font, List<Slot> slots,
                                            List<ColorHighlight> highlights) {
        return false;
    }

    default boolean extractStyledSlotText(GuiGraphicsExtractor graphics, Font font, Slot slot, List<SlotText> text) {
        return false;
    }
}
