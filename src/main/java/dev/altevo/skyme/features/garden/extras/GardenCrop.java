/*
 * Resolves Garden crops from three kinds of input: a free-text name (byName), a held tool id
 * (byTool) or a world block state (byBlock). Each lookup returns null when nothing matches. Every
 * constant carries three accepted names, a base drop count, a lazily resolved icon item and an
 * optional tool id prefix.
 */
package dev.altevo.skyme.features.garden.extras;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A farmable Garden crop: its display, simple and enchant names, base drops, icon item and the
 * id prefix of its farming tool.
 */
public enum GardenCrop {
    /**
     * Arguments are display name, simple name, enchant name, base drops, icon supplier and tool id
     * prefix. The supplier defers the Items lookup until icon() is called.
     */
    WHEAT("Wheat", "wheat", "wheat", 1, () -> Items.WHEAT, "THEORETICAL_HOE_WHEAT"),
    CARROT("Carrot", "carrot", "carrot", 3, () -> Items.CARROT, "THEORETICAL_HOE_CARROT"),
    POTATO("Potato", "potato", "potato", 3, () -> Items.POTATO, "THEORETICAL_HOE_POTATO"),
    /**
     * Base drops are a double so fractional values such as 2.5 fit.
     */
    NETHER_WART("Nether Wart", "wart", "warts", 2.5, () -> Items.NETHER_WART, "THEORETICAL_HOE_WARTS"),
    PUMPKIN("Pumpkin", "pumpkin", "pumpkin", 1, () -> Items.CARVED_PUMPKIN, "PUMPKIN_DICER"),
    MELON("Melon Slice", "melon", "melon slice", 5, () -> Items.MELON_SLICE, "MELON_DICER"),
    COCOA_BEANS("Cocoa Beans", "cocoa", "coco", 3, () -> Items.COCOA_BEANS, "COCO_CHOPPER"),
    SUGAR_CANE("Sugar Cane", "cane", "cane", 2, () -> Items.SUGAR_CANE, "THEORETICAL_HOE_CANE"),
    CACTUS("Cactus", "cactus", "cactus", 2, () -> Items.CACTUS, "CACTUS_KNIFE"),
    MUSHROOM("Mushroom", "mushroom", "mushrooms", 1, () -> Items.RED_MUSHROOM_BLOCK, "FUNGI_CUTTER"),
    SUNFLOWER("Sunflower", "sunflower", "sunflower", 2, () -> Items.SUNFLOWER, "THEORETICAL_HOE_SUNFLOWER"),
    /**
     * With a null tool prefix, byTool can never return MOONFLOWER, and byBlock has no branch that
     * returns it.
     */
    MOONFLOWER("Moonflower", "moonflower", "moonflower", 2, () -> Items.BLUE_ORCHID, null),
    WILD_ROSE("Wild Rose", "rose", "wild rose", 2, () -> Items.ROSE_BUSH, "THEORETICAL_HOE_WILD_ROSE");

    public final String cropName;
    public final String simpleName;
    public final String enchantName;
    public final double baseDrops;
    private final Supplier<Item> icon;
    private final @Nullable String toolName;

    GardenCrop(final String cropName, final String simpleName, final String enchantName, final double baseDrops, final Supplier<Item> icon, final @Nullable String toolName) {
        this.cropName = cropName;
        this.simpleName = simpleName;
        this.enchantName = enchantName;
        this.baseDrops = baseDrops;
        this.icon = icon;
        this.toolName = toolName;
    }

    /** A new stack of the crop's icon item. */
    public ItemStack icon() {
        // A fresh stack is built on each call, so a caller can change its count or components
        // without touching any other caller's copy.
        return new ItemStack(this.icon.get());
    }

    public static @Nullable GardenCrop byName(final String input) {
        final String trimmed = input.trim();
        // These aliases are checked before the general loop. The mushroom and seed aliases are
        // case-sensitive, while "Melon" matches in any case.
        if (trimmed.equals("Red Mushroom") || trimmed.equals("Brown Mushroom")) {
            return MUSHROOM;
        }
        if (trimmed.equals("Seeds")) {
            // Seeds count as wheat
            return WHEAT;
        }
        if (trimmed.equalsIgnoreCase("Melon")) {
            // "Melon" is not one of the crop's own names
            return MELON;
        }
        // The loop takes the first constant in declaration order whose display, simple or enchant
        // name, or enum name, matches ignoring case. For example, "nether wart" misses every name
        // but becomes "nether_wart" and matches NETHER_WART.
        for (final GardenCrop crop : values()) {
            if (crop.cropName.equalsIgnoreCase(trimmed)
                    || crop.simpleName.equalsIgnoreCase(trimmed)
                    || crop.enchantName.equalsIgnoreCase(trimmed)
                    || crop.name().equalsIgnoreCase(trimmed.replace(' ', '_'))) {
                return crop;
            }
        }
        return null;
    }

    /** Maps a held tool id to its crop by the tool id prefix. */
    public static @Nullable GardenCrop byTool(final String name) {
        // An empty id returns null at once.
        if (name.isEmpty()) {
            return null;
        }
        for (final GardenCrop crop : values()) {
            // This is a prefix match, so ids that extend a prefix still resolve; for example,
            // "MELON_DICER_3" gives MELON. The first match in declaration order wins.
            if (crop.toolName != null && name.startsWith(crop.toolName)) {
                return crop;
            }
        }
        return null;
    }

    /**
     * The block is compared by identity against the vanilla block constants. Any other block,
     * including age or facing variants of an unlisted block, returns null.
     */
    public static @Nullable GardenCrop byBlock(final BlockState state) {
        final Block block = state.getBlock();
        if (block == Blocks.WHEAT) {
            return WHEAT;
        }
        if (block == Blocks.CARROTS) {
            return CARROT;
        }
        if (block == Blocks.POTATOES) {
            return POTATO;
        }
        if (block == Blocks.NETHER_WART) {
            return NETHER_WART;
        }
        if (block == Blocks.PUMPKIN) {
            return PUMPKIN;
        }
        if (block == Blocks.MELON) {
            return MELON;
        }
        if (block == Blocks.COCOA) {
            return COCOA_BEANS;
        }
        if (block == Blocks.SUGAR_CANE) {
            return SUGAR_CANE;
        }
        if (block == Blocks.CACTUS) {
            return CACTUS;
        }
        // Both small mushrooms and both mushroom blocks map to the single MUSHROOM crop.
        if (block == Blocks.RED_MUSHROOM || block == Blocks.BROWN_MUSHROOM
                || block == Blocks.RED_MUSHROOM_BLOCK || block == Blocks.BROWN_MUSHROOM_BLOCK) {
            return MUSHROOM;
        }
        if (block == Blocks.SUNFLOWER) {
            return SUNFLOWER;
        }
        if (block == Blocks.ROSE_BUSH) {
            return WILD_ROSE;
        }
        return null;
    }

    @Override
    public String toString() {
        // Printing gives the display name, so MELON prints as "Melon Slice". name() and valueOf
        // still use "MELON".
        return this.cropName;
    }

    public String lowerName() {
        // Locale.ROOT keeps the result stable under locales with special case rules, such as
        // Turkish dotted i. For example, NETHER_WART gives "nether_wart".
        return this.name().toLowerCase(Locale.ROOT);
    }
}
