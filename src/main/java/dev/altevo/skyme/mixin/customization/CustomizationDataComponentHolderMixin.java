/*
 * Post-processes the result of every DataComponentHolder.get so that, when the holder is an
 * ItemStack, the trim, profile, glint override and tooltip style can be swapped by
 * ArmorCustomization or Larper. Any other component, or a holder that is not an ItemStack, gets
 * back the stored value unchanged.
 */
package dev.altevo.skyme.mixin.customization;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.customization.ArmorCustomization;
import dev.altevo.skyme.features.customization.Larper;

import net.minecraft.core.component.DataComponentHolder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.equipment.trim.ArmorTrim;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(DataComponentHolder.class)
public interface CustomizationDataComponentHolderMixin {

    /**
     * The unchecked casts hold only as long as each helper returns the same type as the component
     * its branch handles.
     */
    @SuppressWarnings("unchecked")
    @ModifyReturnValue(method = "get", at = @At("RETURN"))
    private <T> T skyme$customComponents(T value, DataComponentType<? extends T> component) {
        // Components are compared by identity, which works because DataComponents entries are
        // single registered instances.
        if (component == DataComponents.TRIM) {
            if ((Object) this instanceof ItemStack stack) {
                return (T) ArmorCustomization.trim(stack, (ArmorTrim) value);
            }
        } else if (component == DataComponents.PROFILE) {
            if ((Object) this instanceof ItemStack stack) {
                return (T) ArmorCustomization.profile(stack, (ResolvableProfile) value);
            }
        } else if (component == DataComponents.ENCHANTMENT_GLINT_OVERRIDE) {
            if ((Object) this instanceof ItemStack stack) {
                return (T) ArmorCustomization.glint(stack, (Boolean) value);
            }
        } else if (component == DataComponents.TOOLTIP_STYLE) {
            // Unlike the other three branches, a missing tooltip style stays null and never
            // reaches Larper, so Larper only restyles stacks that already carry one.
            if (value != null && (Object) this instanceof ItemStack stack) {
                return (T) Larper.tooltipStyle(stack, (Identifier) value);
            }
        }

        return value;
    }
}
