/*
 * Contract for tooltip adders: screen matching comes from ContainerMatcher, addToTooltip appends
 * lines, and the priority sets both the phase and the order.
 */
package dev.altevo.skyme.features.inventory.tooltip;

import dev.altevo.skyme.util.container.ContainerMatcher;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public interface TooltipAdder extends ContainerMatcher {

    void addToTooltip(@Nullable Slot hovered, ItemStack stack, List<Component> tooltip);

    int getPriority();
}
