// Stand-in for the game's ItemAttributeModifiers (game not available here): attribute changes an item gives; held as an opaque value.
package net.minecraft.world.item.component;

/**
 * This record holds no modifier entries, so every value equals EMPTY, whereas the game's record
 * carries a list of attribute modifier entries.
 */
public record ItemAttributeModifiers() {
    public static final ItemAttributeModifiers EMPTY = new ItemAttributeModifiers();
}
