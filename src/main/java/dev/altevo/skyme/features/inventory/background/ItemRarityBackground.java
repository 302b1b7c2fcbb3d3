package dev.altevo.skyme.features.inventory.background;

import dev.altevo.skyme.features.customization.Larper;
import dev.altevo.skyme.features.inventory.InventoryFeatures;

import it.unimi.dsi.fastutil.ints.Int2ReferenceOpenHashMap;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.util.ARGB;
import net.minecraft.world.item.ItemStack;

/**
 * Draws a colored background behind items based on their Skyblock rarity.
 * If the rarity cannot be determined, no background is drawn.
 */
public class ItemRarityBackground extends ColoredItemBackground<SkyblockItemRarity> {

    /**
     * Used instead of EPIC.color, and only when legacy colours are off.
     */
    public static final int EPIC_COLOR = 0x7B1FE0;
    public static final float EPIC_OPACITY_BOOST = 1.35f;

    @Override
    public boolean isEnabled() {
        return InventoryFeatures.config().itemBackgrounds.rarityBackgrounds;
    }

    /**
     * Determines the {@link SkyblockItemRarity} of the given item.
     * Uses the rarity shown by {@link Larper} if there is one,
     * otherwise the rarity computed from the item itself.
     *
     * @param stack The item to check.
     * @return The determined {@link SkyblockItemRarity}, {@link SkyblockItemRarity#UNKNOWN} if not found.
     */
    @Override
    protected SkyblockItemRarity getColorKey(ItemStack stack, Int2ReferenceOpenHashMap<SkyblockItemRarity> cache) {
        // A rarity from Larper takes priority. Otherwise the result comes from
        // SkyblockItemRarity's own cache, not the cache passed in.
        SkyblockItemRarity shown = Larper.shownRarity(stack);
        if (shown != null) return shown;
        return SkyblockItemRarity.of(stack);
    }

    @Override
    protected void extract(GuiGraphicsExtractor graphics, int x, int y, SkyblockItemRarity rarity) {
        // Neither branch of getColorKey yields null, so this check is what suppresses drawing for
        // unknown items.
        if (rarity == SkyblockItemRarity.UNKNOWN) {
            return;
        }
        boolean legacyColors = InventoryFeatures.config().itemBackgrounds.rarityLegacyColors;
        // The 16x16 size matches an item icon drawn at the slot position.
        graphics.blitSprite(
                RenderPipelines.GUI_TEXTURED,
                getSprite(),
                x,
                y,
                16,
                16,
                color(rarity, legacyColors, InventoryFeatures.config().itemBackgrounds.opacity)
        );
    }

    /**
     * Opacity is used as the alpha fraction. For EPIC without legacy colours it is boosted and
     * capped at 1: 0.5 becomes 0.675, and 0.8 would be 1.08, so it becomes 1.
     */
    public static int color(SkyblockItemRarity rarity, boolean legacyColors, float opacity) {
        if (legacyColors) {
            return ARGB.color(opacity, rarity.legacyColor);
        }
        if (rarity == SkyblockItemRarity.EPIC) {
            return ARGB.color(Math.min(1f, opacity * EPIC_OPACITY_BOOST), EPIC_COLOR);
        }
        return ARGB.color(opacity, rarity.color);
    }

}
