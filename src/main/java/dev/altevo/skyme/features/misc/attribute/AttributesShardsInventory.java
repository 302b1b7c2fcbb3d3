package dev.altevo.skyme.features.misc.attribute;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Attribute-shard (Attribute Menu) quality-of-life: each shard renders its tier number in the
 * bottom-right corner of its slot. Slots whose stack isn't an attribute shard are skipped. */
public final class AttributesShardsInventory {
    private AttributesShardsInventory() {}

    /**
     * The tier text is computed once per stack and kept until the stack is collected.
     */
    private static final Map<ItemStack, String> TIP_CACHE = new WeakHashMap<>();
    /**
     * This is never reset, so only the first failure of the session is logged.
     */
    private static boolean errorLogged = false;

    /** Item-overlay handler. Draws the shard tier right-aligned at the slot's bottom edge. The stack may be
     * empty or {@code null}, so this guards first. Only the first failure is logged. */
    public static void onRenderItemOverlayPost(
            GuiGraphicsExtractor graphics,
            @Nullable ItemStack item,
            int x,
            int y
    ) {
        // The cheap checks run before any cache lookup or name parsing.
        if (item == null || item.isEmpty()) return;
        if (!SkyblockState.skyblockFeaturesActive()) return;
        if (!Attributes.config().attributeShards.tierAsStackSize) return;
        if (!MiscInventory.isInside(MiscInventory.ATTRIBUTE_MENU)) return;
        try {
            // stack → cached tier text ("" for non-shards); the WeakHashMap lets entries go with their stacks.
            var toRender = TIP_CACHE.computeIfAbsent(item, AttributesShardsInventory::stackTip);
            // An empty string marks a non-shard, so nothing is drawn.
            if (toRender.isEmpty()) return;
            var font = Minecraft.getInstance().font;
            int w = font.width(toRender);
            // The text is right-aligned 17 px from the slot's left edge on the lower row. For
            // example, a width of 6 gives x + 11. The white base colour is overridden by the §
            // colour code at the start of the text.
            graphics.text(font, toRender, x + 17 - w, y + 9, 0xFFFFFFFF, true);
        } catch (Exception e) {
            if (!errorLogged) {
                errorLogged = true;
                SkyMe.LOGGER.error("[SkyMe] Attribute shard tier display failed", e);
            }
        }
    }

    public static String stackTipForTesting(ItemStack stack) {
        return stackTip(stack);
    }

    static String stackTip(ItemStack stack) {
        var skyblockId = MiscItems.internalNameInInventory(stack, MiscInventory.openInventoryName());
        if (skyblockId == null || !AttributeShardsData.isAttributeShard(skyblockId)) return "";
        var matcher = AttributeShardsData.ATTRIBUTE_SHARD_NAME.matcher(MiscItems.cleanName(stack));
        if (!matcher.matches()) return "";

        var tierRoman = matcher.group("tier");
        // A name without a tier group counts as tier 0.
        int tier = tierRoman != null ? MiscText.romanToDecimal(tierRoman) : 0;
        // Tier 0 is red, 1–5 yellow, 6–9 green and 10 gold; anything else is white. For example,
        // tier 7 gives "§a7".
        var color = tier == 0 ? "§c" : (tier >= 1 && tier <= 5) ? "§e" : (tier >= 6 && tier <= 9) ? "§a" : tier == 10 ? "§6" : "§f";
        return color + tier;
    }
}
