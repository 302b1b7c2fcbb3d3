/*
 * Shifts the recipe book's horizontal origin 23 pixels left whenever
 * SkyblockEquipment.equipmentsInInventory is true; for example, an origin of 100 becomes 77.
 * Otherwise the vanilla value passes through unchanged.
 */
package dev.altevo.skyme.mixin.misc.equipment;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.misc.equipment.SkyblockEquipment;

import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(RecipeBookComponent.class)
public class EquipmentRecipeBookComponentMixin {
    @ModifyReturnValue(method = "getXOrigin", at = @At("RETURN"))
    private int skyme$getXOrigin(int original) {
        return original - (SkyblockEquipment.equipmentsInInventory() ? 23 : 0);
    }
}
