/*
 * Draws up to two attribute levels in an item slot's corner, caching the computed texts per stack.
 * The render handler looks texts up in CACHE and builds them through texts only on a miss. texts
 * combines AttributeApi lookups with the overlay settings, so clearCache must run whenever the
 * settings or the good-roll rules change.
 */
package dev.altevo.skyme.features.misc.attribute;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The attribute overlay on item slots: each listed attribute's level in a slot corner (gold for
 * good rolls / good attributes when highlighted), hiding levels under the minimum unless a good
 * roll overrides it. Texts are cached per stack until a setting changes.
 */
public final class AttributeOverlay {
    /** Stack → its two corner texts ("" when nothing shows). */
    private static final Map<ItemStack, String[]> CACHE = new WeakHashMap<>();

    private AttributeOverlay() {}

    /**
     * Called by AttributeApi.reload and on setting changes; without it, stale texts would keep
     * showing.
     */
    public static void clearCache() {
        CACHE.clear();
    }

    /** Item-overlay handler: draws the attribute levels at the slot's top-left and bottom-left. */
    public static void onRenderItemOverlayPost(GuiGraphicsExtractor graphics, @Nullable ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty() || !SkyblockState.skyblockFeaturesActive()) return;
        if (!Attributes.config().attributeOverlay.enabled) return;
        // WeakHashMap drops an entry once its stack is no longer strongly reachable elsewhere, so
        // the cache does not hold stacks alive.
        String[] texts = CACHE.computeIfAbsent(stack, AttributeOverlay::texts);
        var font = Minecraft.getInstance().font;
        if (!texts[0].isEmpty()) graphics.text(font, texts[0], x, y, 0xFFFFFFFF, true);
        // The second level is drawn 9 pixels below the first.
        if (!texts[1].isEmpty()) graphics.text(font, texts[1], x, y + 9, 0xFFFFFFFF, true);
    }

    static String[] texts(ItemStack stack) {
        var config = Attributes.config().attributeOverlay;
        var attributes = AttributeApi.attributes(stack);
        String id = MiscItems.internalName(stack);
        // Blank texts are cached too, so items without attributes or an id are not re-examined
        // every frame.
        if (attributes.isEmpty() || id == null) return new String[]{"", ""};
        // Good rolls are only looked up when highlightGoodRolls is on. With it off, goodRoll stays
        // false, and hideNonGoodRolls then blanks every item.
        boolean goodRoll = config.highlightGoodRolls && AttributeApi.isGoodRoll(id, attributes.keySet());
        if (config.hideNonGoodRolls && !goodRoll) return new String[]{"", ""};
        List<String> shown = new ArrayList<>();
        for (var entry : attributes.entrySet()) {
            var type = entry.getKey();
            int level = entry.getValue();
            // ignoreList shows every attribute type regardless of attributesList.
            boolean listed = config.ignoreList || config.attributesList.contains(type);
            if (!listed) continue;
            // With minimumLevel 5, a level-3 attribute is skipped unless the item is a good roll
            // and goodRollsOverrideLevel is set.
            if (level < config.minimumLevel && !(goodRoll && config.goodRollsOverrideLevel)) continue;
            // && binds tighter than ||, so a level is gold when the whole roll is good, or when
            // highlighting is on and this attribute belongs to some good pair.
            boolean good = goodRoll || config.highlightGoodAttributes && AttributeApi.isGoodAttribute(id, type);
            shown.add((good ? "§6" : "§b") + level);
        }
        // Only the first two shown levels are kept; any further ones are dropped.
        return new String[]{shown.isEmpty() ? "" : shown.get(0), shown.size() > 1 ? shown.get(1) : ""};
    }
}
