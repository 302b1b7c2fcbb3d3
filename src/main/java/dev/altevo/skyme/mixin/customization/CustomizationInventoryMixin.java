/*
 * Filters inventory writes for the local player so that an armor slot can keep a customized piece
 * when setItem stores a new stack. Other players' inventories and indices that are not armor keep
 * the incoming stack.
 */
package dev.altevo.skyme.mixin.customization;

import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.customization.ArmorCustomization;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Inventory.class)
public abstract class CustomizationInventoryMixin {

    @Shadow
    @Final
    public Player player;

    /**
     * Replaces the stack argument at the start of setItem, before anything is stored.
     */
    @ModifyVariable(method = "setItem", at = @At("HEAD"), argsOnly = true)
    private ItemStack skyme$keepWornArmor(ItemStack incoming, @Local(argsOnly = true) int slotIndex) {
        if (!(player instanceof LocalPlayer localPlayer)) {
            return incoming;
        }

        // The mapping covers only equipment indices, so main grid and hotbar indices yield null
        // and pass through, and the offhand fails isArmor.
        EquipmentSlot slot = Inventory.EQUIPMENT_SLOT_MAPPING.get(slotIndex);
        if (slot == null || !slot.isArmor()) {
            return incoming;
        }

        // The current piece is read from the player rather than the inventory array, and
        // ArmorCustomization picks which stack is stored.
        return ArmorCustomization.keepCustomizedArmor(slot, localPlayer.getItemBySlot(slot), incoming);
    }
}
