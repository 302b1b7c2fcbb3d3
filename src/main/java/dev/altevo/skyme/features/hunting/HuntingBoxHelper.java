/*
 * Colours the slots of a Hunting Box menu by the bazaar value of the shard in each one. getColors
 * walks the slots, turns each named item in the box grid into a shard id and looks up its bazaar
 * product. It gives red to slots with no sell price and yellow to priced ones, and tracks the
 * highest value, sell price times count. At the end, the single best slot's yellow is swapped for
 * green.
 */
package dev.altevo.skyme.features.hunting;

import dev.altevo.skyme.features.foraging.ForagingUtil;
import dev.altevo.skyme.features.inventory.InvItemUtils;
import dev.altevo.skyme.util.container.ColorHighlight;
import dev.altevo.skyme.util.container.SimpleContainerSolver;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Hunting Box: the shard stack worth the most at the bazaar (sell price × count) is marked green,
 * every other priced stack yellow, and stacks the bazaar has no sell price for red.
 */
public class HuntingBoxHelper extends SimpleContainerSolver {
    /**
     * The optional "(n/m) " prefix lets both "Hunting Box" and "(2/3) Hunting Box" match.
     */
    public static final Pattern HUNTING_BOX_TITLE_PATTERN = Pattern.compile("(?:\\(\\d+/\\d+\\) )?Hunting Box");

    public HuntingBoxHelper() {
        super(HUNTING_BOX_TITLE_PATTERN);
    }

    @Override
    public boolean isEnabled() {
        return ForagingUtil.hunting().huntingBox.enabled;
    }

    @Override
    public List<ColorHighlight> getColors(Int2ObjectMap<ItemStack> slots) {
        List<ColorHighlight> highlights = new ArrayList<>();
        int best = -1;
        double bestValue = 0;
        for (Int2ObjectMap.Entry<ItemStack> entry : slots.int2ObjectEntrySet()) {
            int slot = entry.getIntKey();
            ItemStack stack = entry.getValue();
            // Only the first 54 slots (six rows of nine) are scanned, and items without a custom
            // name are skipped, since the shard is identified by that name.
            if (slot > 53 || !stack.has(DataComponents.CUSTOM_NAME)) continue;
            String shard = ItemsItemUtils.shardApiIdFromItemName(stack.getOrDefault(DataComponents.CUSTOM_NAME, Component.empty()).getString(), true);
            if (shard == null) continue;
            PriceService.BazaarProduct product = PriceService.bazaar(shard);
            if (product == null || product.sellPrice().isEmpty()) {
                highlights.add(ColorHighlight.red(slot));
                continue;
            }
            // A stack whose count cannot be read counts as 1; e.g. a sell price of 1,200 and a
            // count of 5 give 6,000.
            double value = product.sellPrice().getAsDouble() * InvItemUtils.getItemCountInHuntingBox(stack).orElse(1);
            highlights.add(ColorHighlight.yellow(slot));
            // The comparison is strict and bestValue starts at 0, so a tie keeps the slot seen
            // first, and a stack worth 0 never becomes the best.
            if (value > bestValue) {
                bestValue = value;
                best = slot;
            }
        }
        if (best >= 0) {
            int bestSlot = best;
            // The slot's yellow entry is removed before green is added, so each slot ends with
            // exactly one highlight.
            highlights.removeIf(highlight -> highlight.slot() == bestSlot);
            highlights.add(ColorHighlight.green(best));
        }
        return highlights;
    }
}
