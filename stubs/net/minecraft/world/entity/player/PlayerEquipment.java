// Stand-in for Minecraft's PlayerEquipment (game not available here): a player's equipment; the main hand is the selected hotbar item.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityEquipment;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class PlayerEquipment extends EntityEquipment {
    private final Player player;

    public PlayerEquipment(Player player) {
        this.player = player;
    }

    @Override
    public ItemStack get(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? player.getInventory().getSelectedItem() : super.get(slot);
    }

    @Override
    public ItemStack set(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            Inventory inventory = player.getInventory();
            ItemStack previous = inventory.getSelectedItem();
            inventory.setItem(inventory.getSelectedSlot(), stack);
            return previous;
        }
        return super.set(slot, stack);
    }
}
