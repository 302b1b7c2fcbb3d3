// Stand-in for the game's DyedItemColor (game not available here): the dye colour of leather armour and similar items.
package net.minecraft.world.item.component;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public record DyedItemColor(int rgb) {
    /** The stack's dye colour as opaque ARGB, or the given default when it has none. */
    public static int getOrDefault(ItemStack stack, int defaultColor) {
        DyedItemColor color = stack.get(DataComponents.DYED_COLOR);
        return color != null ? 0xFF000000 | color.rgb() : defaultColor;
    }
}
