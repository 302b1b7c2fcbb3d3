package dev.altevo.skyme.util.container;

import net.minecraft.world.item.ItemStack;

/** A solver that changes how container slots look (not what they hold). */
public interface StackDisplayModifier {
    /** The stack to draw in container slot {@code slot} instead of {@code stack}; an empty stack hides it. */
    ItemStack modifyDisplayStack(int slot, ItemStack stack);
}
