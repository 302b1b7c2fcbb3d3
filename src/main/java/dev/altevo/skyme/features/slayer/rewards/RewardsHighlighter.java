/*
 * Marks claimable slayer level rewards. One instance is registered on init and is active only
 * while the config flag is set. For each item map it receives, it returns a green highlight keyed
 * by the map's slot index for every item whose lore ends in the claim prompt.
 */
package dev.altevo.skyme.features.slayer.rewards;

import dev.altevo.skyme.features.slayer.Slayers;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.ContainerSolverManager;
import dev.altevo.skyme.util.container.SimpleContainerSolver;
import dev.altevo.skyme.util.item.ItemUtils;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

/**
 * In the {@code Slayer LVL Rewards} screen, highlights green every slot whose last lore line reads
 * "Click to claim rewards!".
 */
public class RewardsHighlighter extends SimpleContainerSolver {

    public RewardsHighlighter() {
        super(".*Slayer LVL Rewards$");
    }

    public static void init() {
        ContainerSolverManager.registerSolver(new RewardsHighlighter());
    }

    @Override
    public boolean isEnabled() {
        return Slayers.config().highlightUnclaimedRewards;
    }

    @Override
    public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> items) {
        List<ColorHighlight> highlights = new ArrayList<>();
        for (Int2ObjectMap.Entry<ItemStack> entry : items.int2ObjectEntrySet()) {
            ItemStack stack = entry.getValue();
            // Items without a lore component are skipped before any lore strings are built.
            if (!stack.has(DataComponents.LORE))
                continue;

            List<String> lore = ItemUtils.getLoreStrings(stack);
            // Guards getLast, which throws on an empty list.
            if (lore.isEmpty())
                continue;

            String lastLine = lore.getLast();
            // The comparison is exact and case-sensitive. Extra text on the final line, or the
            // prompt on an earlier line, leaves the slot unhighlighted.
            if (lastLine.equals("Click to claim rewards!")) {
                highlights.add(ColorHighlight.green(entry.getIntKey()));
            }
        }
        return highlights;
    }
}
