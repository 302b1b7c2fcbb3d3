/*
 * Lets ArmorCustomization override the colour of a dyed item: the vanilla getOrDefault result,
 * either the stored dye or defaultColor, is passed with the stack, and whatever ArmorCustomization
 * returns replaces it.
 */
package dev.altevo.skyme.mixin.customization;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.customization.ArmorCustomization;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(DyedItemColor.class)
public class CustomizationDyedItemColorMixin {

    @ModifyReturnValue(method = "getOrDefault", at = @At("RETURN"))
    private static int skyme$customDyeColor(int dyeColor, ItemStack stack, int defaultColor) {
        return ArmorCustomization.dyeColor(stack, dyeColor);
    }
}
