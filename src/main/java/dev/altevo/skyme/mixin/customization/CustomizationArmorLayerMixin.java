/*
 * In renderArmorPiece, the equipment asset key that vanilla unwraps with Optional.orElseThrow goes
 * to ArmorCustomization.armorModel together with the armour stack, and the key it returns is the
 * one rendered.
 */
package dev.altevo.skyme.mixin.customization;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.customization.ArmorCustomization;

import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.EquipmentAsset;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A worn armour piece is drawn with its custom armour model, when it has one. */
@Mixin(HumanoidArmorLayer.class)
public abstract class CustomizationArmorLayerMixin {
    @SuppressWarnings("unchecked")
    @ModifyExpressionValue(method = "renderArmorPiece", at = @At(value = "INVOKE", target = "Ljava/util/Optional;orElseThrow()Ljava/lang/Object;"))
    private Object skyme$armorModel(Object asset, @Local(argsOnly = true) ItemStack stack) {
        // The unchecked cast relies on the wrapped value being the unwrapped asset key; the stack
        // is renderArmorPiece's own argument.
        return ArmorCustomization.armorModel(stack, (ResourceKey<EquipmentAsset>) asset);
    }
}
