/*
 * Intercepts every SimpleContainer item lookup and lets the Deep Caverns guide substitute a stack
 * for the requested slot index.
 */
package dev.altevo.skyme.mixin.mining;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.mining.skyhanni.DeepCavernsGuide;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Lets the Deep Caverns guide replace container items by slot (see {@link DeepCavernsGuide}). */
@Mixin(SimpleContainer.class)
public abstract class ShMiningSimpleContainerMixin {

    @ModifyReturnValue(method = "getItem", at = @At("RETURN"))
    private ItemStack skyme$shMiningReplaceItem(ItemStack original, int slot) {
        // The guide is asked by slot index alone. A null answer means no override, so the stored
        // stack is returned unchanged.
        ItemStack replacement = DeepCavernsGuide.replaceItem(slot);
        return replacement != null ? replacement : original;
    }
}
