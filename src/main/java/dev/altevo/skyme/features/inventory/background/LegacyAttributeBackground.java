/*
 * Marks items whose custom data holds an "attributes" entry with an opaque red tint of the
 * configured sprite, skipping null, empty and attribute shard stacks. Answers are stored per stack
 * identity in the base class cache, negatives included, until the manager clears it.
 */
package dev.altevo.skyme.features.inventory.background;

import dev.altevo.skyme.features.inventory.InvItemUtils;
import dev.altevo.skyme.features.inventory.InventoryFeatures;

import it.unimi.dsi.fastutil.ints.Int2ReferenceOpenHashMap;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.world.item.ItemStack;

/**
 * Draws a red background behind items that contain attributes
 * and are not excluded item types.
 */
public class LegacyAttributeBackground extends ColoredItemBackground<Integer> {

    /**
     * Full alpha is built in and passed straight as the tint, so the configured background opacity
     * does not apply here.
     */
    private static final int COLOR = 0xFFFF0000;

    @Override
    public boolean isEnabled() {
        return InventoryFeatures.config().itemBackgrounds.legacyAttributeBackgrounds;
    }

    @Override
    protected Integer getColorKey(ItemStack stack, Int2ReferenceOpenHashMap<Integer> cache) {
        if (stack == null || stack.isEmpty() || InvItemUtils.getItemId(stack).equals("ATTRIBUTE_SHARD")) {
            return null;
        }
        // Keyed by object identity, not contents, so an equal but separate stack is checked on its
        // own.
        int code = System.identityHashCode(stack);
        // The containsKey check is needed because a stored null marks "no attributes"; get alone
        // would treat that like a missing entry.
        if (cache.containsKey(code)) {
            return cache.get(code);
        }
        boolean has = InvItemUtils.getCustomData(stack).contains("attributes");
        cache.put(code, has ? COLOR : null);
        return has ? COLOR : null;
    }

    @Override
    protected void extract(GuiGraphicsExtractor graphics, int x, int y, Integer color) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, getSprite(), x, y, 16, 16, color);
    }
}
