// Stand-in for Minecraft's Inventory (game not available here): the player's 36 storage slots plus the worn equipment (slots 36-40) and the selected hotbar slot.
package net.minecraft.world.entity.player;

import it.unimi.dsi.fastutil.ints.Int2ObjectArrayMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container, Iterable<ItemStack> {
    public static final int INVENTORY_SIZE = 36;
    public static final Int2ObjectMap<EquipmentSlot> EQUIPMENT_SLOT_MAPPING = new Int2ObjectArrayMap<>(
            new int[] {36, 37, 38, 39, 40},
            new EquipmentSlot[] {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD, EquipmentSlot.OFFHAND});

    public final Player player;
    private final EntityEquipment equipment;
    private final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player, EntityEquipment equipment) {
        this.player = player;
        this.equipment = equipment;
    }

    public Component getDisplayName() {
        return Component.translatable("container.inventory");
    }

    /** Every slot in order: the 36 storage slots, then the worn armor and the off hand. */
    @Override
    public Iterator<ItemStack> iterator() {
        List<ItemStack> all = new ArrayList<>(getContainerSize());
        for (int slot = 0; slot < getContainerSize(); slot++) {
            all.add(getItem(slot));
        }
        return all.iterator();
    }

    public NonNullList<ItemStack> getNonEquipmentItems() {
        return items;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot >= 9) {
            throw new IllegalArgumentException("Invalid selected slot");
        }
        this.selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    @Override
    public int getContainerSize() {
        return items.size() + EQUIPMENT_SLOT_MAPPING.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        if (slot >= 0 && slot < items.size()) {
            return items.get(slot);
        }
        EquipmentSlot equipmentSlot = EQUIPMENT_SLOT_MAPPING.get(slot);
        return equipmentSlot != null ? equipment.get(equipmentSlot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < items.size()) {
            items.set(slot, stack);
        }
        EquipmentSlot equipmentSlot = EQUIPMENT_SLOT_MAPPING.get(slot);
        if (equipmentSlot != null) {
            equipment.set(equipmentSlot, stack);
        }
    }
}
