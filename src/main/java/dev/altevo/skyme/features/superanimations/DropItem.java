package dev.altevo.skyme.features.superanimations;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * A headline drop's card: name, rarity color, item stack and price, plus an
 * optional banner, odds text and first-ever scene.
 */
public record DropItem(String name, int rarityColor, ItemStack stack,
                       double price, @Nullable String bannerText,
                       int bannerColor,
                       @Nullable String odds,
                       @Nullable String first) {
    /** Color value meaning a rainbow-rendered name. */
    public static final int RAINBOW = -1;

    /** A plain card with no banner, odds or first-ever scene. */
    public DropItem(String name, int rarityColor, ItemStack stack, double price) {
        // Banner color 0 goes with the null banner. To get a rainbow name, a caller passes RAINBOW
        // as rarityColor.
        this(name, rarityColor, stack, price, null, 0, null, null);
    }
}
