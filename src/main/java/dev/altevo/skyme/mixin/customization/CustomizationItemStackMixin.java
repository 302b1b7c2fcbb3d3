/*
 * Routes every ItemStack display name through ArmorCustomization: the vanilla hover name is
 * computed first, and the stack is passed on together with that result, which ArmorCustomization
 * may keep or replace.
 */
package dev.altevo.skyme.mixin.customization;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.customization.ArmorCustomization;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ItemStack.class)
public abstract class CustomizationItemStackMixin {

    @ModifyReturnValue(method = "getHoverName", at = @At("RETURN"))
    private Component skyme$customItemNames(Component hoverName) {
        return ArmorCustomization.hoverName((ItemStack) (Object) this, hoverName);
    }
}
