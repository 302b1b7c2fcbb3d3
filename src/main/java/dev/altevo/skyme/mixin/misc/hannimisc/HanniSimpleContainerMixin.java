/*
 * Lets LimboPlaytime override what any SimpleContainer reports for a slot. Each getItem result is
 * passed, with the container and slot index, to LimboPlaytime.replaceItem. A non-null replacement
 * is returned instead of the stored stack, and null keeps the original.
 */
package dev.altevo.skyme.mixin.misc.hannimisc;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.altevo.skyme.features.misc.hannimisc.LimboPlaytime;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SimpleContainer.class)
public abstract class HanniSimpleContainerMixin {
    @ModifyReturnValue(method = "getItem", at = @At("RETURN"))
    private ItemStack skyme$hanniReplaceItem(ItemStack original, int slot) {
        ItemStack replacement = LimboPlaytime.replaceItem((SimpleContainer) (Object) this, slot);
        return replacement != null ? replacement : original;
    }
}
