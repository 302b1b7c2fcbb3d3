// Stand-in for Fabric API's item tooltip callback (library not available here): listeners edit the tooltip lines of a stack in phase order.
package net.fabricmc.fabric.api.client.item.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

@FunctionalInterface
public interface ItemTooltipCallback {
    Event<ItemTooltipCallback> EVENT = EventFactory.createArrayBacked(ItemTooltipCallback.class, listeners -> (stack, context, type, lines) -> {
        for (ItemTooltipCallback listener : listeners) listener.getTooltip(stack, context, type, lines);
    });

    void getTooltip(ItemStack stack, Item.TooltipContext context, TooltipFlag type, List<Component> lines);
}
