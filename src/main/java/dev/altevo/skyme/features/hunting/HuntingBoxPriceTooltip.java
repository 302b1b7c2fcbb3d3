/*
 * Adds a bazaar sell-price line to item tooltips in containers whose title matches the hunting box
 * pattern. The item's custom name is turned into a shard id, its bazaar sell price is multiplied
 * by the stack count read from the hunting box item, and the total is appended to the tooltip.
 */
package dev.altevo.skyme.features.hunting;

import dev.altevo.skyme.features.foraging.ForagingUtil;
import dev.altevo.skyme.features.inventory.InvItemUtils;
import dev.altevo.skyme.features.inventory.tooltip.SimpleTooltipAdder;
import dev.altevo.skyme.features.items.tooltip.PriceTooltips;
import dev.altevo.skyme.util.item.ItemsItemUtils;
import dev.altevo.skyme.util.price.PriceService;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public class HuntingBoxPriceTooltip extends SimpleTooltipAdder {

    public HuntingBoxPriceTooltip(int priority) {
        super(HuntingBoxHelper.HUNTING_BOX_TITLE_PATTERN, priority);
    }

    @Override
    public void addToTooltip(@Nullable Slot slot, ItemStack itemStack, List<Component> tooltip) {
        // A null slot or any slot index above 53 gets no price line.
        if (slot == null || slot.index > 53) return;

        // The shard id comes from the custom name text (empty when absent), with a flag saying
        // whether a custom name exists.
        String shard = ItemsItemUtils.shardApiIdFromItemName(itemStack.getOrDefault(DataComponents.CUSTOM_NAME, Component.empty()).getString(),
                itemStack.has(DataComponents.CUSTOM_NAME));
        if (shard != null && PriceService.hasOrNullWarning(PriceService.Source.BAZAAR, shard)) {
            // Falls back to 1 when no count can be read, so the line shows a single-shard price.
            int stackSize = InvItemUtils.getItemCountInHuntingBox(itemStack).orElse(1);
            PriceService.BazaarProduct productApi = PriceService.bazaar(shard);

            boolean isShiftDown = Minecraft.getInstance().hasShiftDown();
            String shardString = (stackSize > 1) ? "Shards" : "Shard";
            // Example: a sell price of 2.5 with 4 shards shows 10; holding shift passes 4 instead
            // of 1 as the second argument.
            tooltip.add(Component.empty()
                    .append(Component.literal(shardString + " Sell Price:").withStyle(ChatFormatting.GOLD)).append(" ")
                    .append(productApi != null && !productApi.sellPrice().isEmpty() ?
                            PriceTooltips.getCoinsMessage(productApi.sellPrice().getAsDouble() * stackSize, isShiftDown ? stackSize : 1, true) :
                            Component.literal("No data").withStyle(ChatFormatting.RED)));
        }
    }

    @Override
    public boolean isEnabled() {
        return ForagingUtil.hunting().huntingBox.enabled;
    }
}
