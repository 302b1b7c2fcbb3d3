// Stand-in for Minecraft's EntityEquipment (game not available here): the items an entity wears or holds, per slot.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.world.item.ItemStack;

public class EntityEquipment {
    private final Map<EquipmentSlot, ItemStack> items = new EnumMap<>(EquipmentSlot.class);

    public ItemStack get(EquipmentSlot slot) {
        return items.getOrDefault(slot, ItemStack.EMPTY);
    }

    public ItemStack set(EquipmentSlot slot, ItemStack stack) {
        ItemStack previous = items.put(slot, stack);
        return previous == null ? ItemStack.EMPTY : previous;
    }
}
