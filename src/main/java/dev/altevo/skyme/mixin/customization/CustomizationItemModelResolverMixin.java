/*
 * When updateForTopItem reads a data component from the stack, the value goes to
 * ArmorCustomization.itemModel with the stack, and whatever it returns is used instead.
 */
package dev.altevo.skyme.mixin.customization;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.sugar.Local;

import dev.altevo.skyme.features.customization.ArmorCustomization;

import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** The item model a stack renders with goes through the item customization (helmet skin, custom model, "Item As"). */
@Mixin(ItemModelResolver.class)
public abstract class CustomizationItemModelResolverMixin {
    @ModifyExpressionValue(method = "updateForTopItem", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/item/ItemStack;get(Lnet/minecraft/core/component/DataComponentType;)Ljava/lang/Object;"))
    private Object skyme$customModel(Object model, @Local(argsOnly = true) ItemStack stack) {
        // With no ordinal, the target matches every ItemStack.get call in updateForTopItem, so
        // each component read there passes through itemModel as a plain Object.
        return ArmorCustomization.itemModel(stack, model);
    }
}
