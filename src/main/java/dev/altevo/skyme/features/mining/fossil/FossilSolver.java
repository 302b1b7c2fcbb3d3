/*
 * Suggests where to dig next in the Fossil Excavator screen. getColors scans the 9x6 grid and
 * collects dirt slots orthogonally next to any uncovered fossil piece. Those slots are highlighted
 * green and kept in suggested. addToTooltip reads that same set, so the tooltip line matches the
 * most recent highlighting, and reset() empties it.
 */
package dev.altevo.skyme.features.mining.fossil;

import dev.altevo.skyme.features.inventory.tooltip.TooltipAdder;
import dev.altevo.skyme.features.mining.MiningUtil;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Fossil Excavator: a fossil is one connected shape hidden under the 9x6 grid of dirt. Once a piece
 * of it is uncovered, the dirt slots next to uncovered pieces are where the rest must continue, so
 * they are highlighted and their tooltips say so.
 */
public final class FossilSolver extends SimpleContainerSolver implements TooltipAdder {
    public static final FossilSolver INSTANCE = new FossilSolver();
    private static final int WIDTH = 9;
    /**
     * 9 columns by 6 rows; slot numbers run row by row from 0.
     */
    private static final int SLOTS = 54;

    /**
     * Replaced as a whole on each getColors call, never modified in place.
     */
    private Set<Integer> suggested = Set.of();

    private FossilSolver() {
        super("^Fossil Excavator$");
    }

    @Override
    public boolean isEnabled() {
        return MiningUtil.config().glacite.fossilSolver;
    }

    static boolean isDirt(@Nullable ItemStack stack) {
        return stack != null && MiscItems.cleanName(stack).equals("Dirt");
    }

    static boolean isFossil(@Nullable ItemStack stack) {
        // Any item whose cleaned name contains "Fossil" counts as an uncovered piece.
        return stack != null && MiscItems.cleanName(stack).contains("Fossil");
    }

    /** Dirt slots orthogonally next to an uncovered fossil piece. */
    static Set<Integer> nextToFossil(Int2ObjectMap<ItemStack> slots) {
        Set<Integer> out = new HashSet<>();
        for (int slot = 0; slot < SLOTS; slot++) {
            // A missing slot gives null, which counts as neither fossil nor dirt.
            if (!isFossil(slots.get(slot))) continue;
            int x = slot % WIDTH;
            // Left and right are guarded by the column so they never wrap to the adjacent row.
            // Slot 9 is column 0, so its left neighbour is -1, not slot 8. Up and down may leave
            // the grid and are filtered on the next check.
            int[] neighbours = {x > 0 ? slot - 1 : -1, x < WIDTH - 1 ? slot + 1 : -1, slot - WIDTH, slot + WIDTH};
            for (int neighbour : neighbours) {
                // Only dirt neighbours are suggested, and the set keeps a slot bordering two
                // pieces only once.
                if (neighbour >= 0 && neighbour < SLOTS && isDirt(slots.get(neighbour))) out.add(neighbour);
            }
        }
        return out;
    }

    @Override
    public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
        suggested = nextToFossil(slots);
        List<ColorHighlight> colors = new ArrayList<>();
        for (int slot : suggested) colors.add(ColorHighlight.green(slot));
        return colors;
    }

    @Override
    public void reset() {
        suggested = Set.of();
    }

    @Override
    public void addToTooltip(@Nullable Slot hovered, ItemStack stack, List<Component> tooltip) {
        // hovered.index is compared against the container slot numbers that nextToFossil produced.
        if (hovered != null && suggested.contains(hovered.index)) {
            tooltip.add(Component.translatable("skyme.mining.fossil.suggested").withStyle(ChatFormatting.GREEN));
        }
    }

    @Override
    public int getPriority() {
        return 0;
    }
}
