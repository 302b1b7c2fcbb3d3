/*
 * Filters equipment writes on the local player so that ArmorCustomization can keep a customized
 * piece in a slot instead of the incoming stack. Any other living entity keeps the incoming stack.
 */
package dev.altevo.skyme.mixin.customization;

import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.customization.ArmorCustomization;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(LivingEntity.class)
public abstract class CustomizationLivingEntityMixin {

    @ModifyVariable(method = "setItemSlot", at = @At("HEAD"), argsOnly = true)
    private ItemStack skyme$keepCustomizedArmor(ItemStack incoming, @Local(argsOnly = true) EquipmentSlot slot) {
        // Only the client's own player is filtered.
        if (!((Object) this instanceof LocalPlayer localPlayer)) {
            return incoming;
        }

        // No armor check is made here, so hand and body slots also reach keepCustomizedArmor.
        return ArmorCustomization.keepCustomizedArmor(slot, localPlayer.getItemBySlot(slot), incoming);
    }
}
