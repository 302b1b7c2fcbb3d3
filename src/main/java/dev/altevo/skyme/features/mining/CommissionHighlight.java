/*
 * Marks finished commissions in a menu whose title is exactly "Commissions". getColors walks the
 * chest items and records a green highlight for each slot whose lore has a line containing
 * "COMPLETED". extractStyledHighlights then draws a 16-pixel highlight at each recorded slot's
 * position. It uses a fixed opaque green for every highlight.
 */
package dev.altevo.skyme.features.mining;

import dev.altevo.skyme.ui.SkyMeUi;
import dev.altevo.skyme.util.item.ItemUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Highlights completed commissions green in the Commissions menu.
 */
public class CommissionHighlight extends dev.altevo.skyme.util.container.SimpleContainerSolver
        implements dev.altevo.skyme.util.container.StyledSolver {
    public CommissionHighlight() {
        // The pattern is anchored at both ends, so a title that only contains the word does not
        // match.
        super("^Commissions$");
    }

    @Override
    public boolean isEnabled() {
        return MiningUtil.config().commissionHighlight;
    }

    @Override
    public java.util.List<dev.altevo.skyme.util.container.ColorHighlight> getColors(
            Int2ObjectMap<ItemStack> chestItems) {
        java.util.List<dev.altevo.skyme.util.container.ColorHighlight> result =
                new java.util.ArrayList<>();
        for (Int2ObjectMap.Entry<ItemStack> entry : chestItems.int2ObjectEntrySet()) {
            ItemStack stack = entry.getValue();
            // Items without a lore component are skipped before the lore lookup, as are null
            // entries.
            if (stack == null || !stack.has(DataComponents.LORE)) continue;
            // The match is a case-sensitive substring test, so a line reading "Completed" would
            // not count. A non-null result means at least one line matched.
            if (ItemUtils.getLoreLineIf(stack, line -> line.contains("COMPLETED")) != null) {
                result.add(dev.altevo.skyme.util.container.ColorHighlight.green(
                        entry.getIntKey()));
            }
        }
        return result;
    }

    @Override
    public boolean extractStyledHighlights(GuiGraphicsExtractor graphics, Font font,
            java.util.List<Slot> slots,
            java.util.List<dev.altevo.skyme.util.container.ColorHighlight> colors) {
        for (dev.altevo.skyme.util.container.ColorHighlight color : colors) {
            // The recorded slot key is used as an index into the slot list, so keys outside that
            // list are skipped rather than throwing.
            if (color.slot() < 0 || color.slot() >= slots.size()) continue;
            Slot slot = slots.get(color.slot());
            SkyMeUi.slotHighlight(graphics, slot.x, slot.y, 16, 0xFF5BE38A);
        }
        return true;
    }
}
