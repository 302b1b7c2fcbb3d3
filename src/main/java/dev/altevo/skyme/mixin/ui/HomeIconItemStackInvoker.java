package dev.altevo.skyme.mixin.ui;

import net.minecraft.core.Holder;
import net.minecraft.core.component.PatchedDataComponentMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Exposes the {@link ItemStack} constructor that takes an already-patched
 * component map, used to build the home card icons.
 */
@Mixin(ItemStack.class)
public interface HomeIconItemStackInvoker {
    /**
     * Mixin swaps this body for a call to the ItemStack constructor, so the throw runs only if the
     * invoker was never applied.
     */
    @Invoker("<init>")
    static ItemStack skyme$create(Holder<Item> item, int count, PatchedDataComponentMap components) {
        throw new AssertionError();
    }
}
