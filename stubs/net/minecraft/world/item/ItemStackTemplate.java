// Stand-in for the game's ItemStackTemplate (game not available here): an item and component changes to make stacks from.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentPatch;

public record ItemStackTemplate(Item item, int count, DataComponentPatch components) {
    public ItemStackTemplate(Item item, DataComponentPatch components) {
        this(item, 1, components);
    }

    public ItemStack create() {
        return new ItemStack(item.builtInRegistryHolder(), count, components);
    }
}
