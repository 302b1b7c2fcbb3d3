package dev.altevo.skyme.features.misc.attribute;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;
import dev.altevo.skyme.util.SkyblockState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Adds the "amount to max" block to a hovered attribute-shard item's tooltip — the shard's rarity, how
 * many shards max it from nothing, the syphoned total, what's still needed, and how much of it is in the
 * hunting box. The shard is identified by its internal id, with a display-name fallback.
 *
 * <p>Fed by:</p>
 * <ul>
 *   <li>the shard table ({@link AttributeShardsData}) — rarity and amount to max,</li>
 *   <li>the stored per-shard data — syphoned amount and hunting-box amount.</li>
 * </ul>
 *
 * <p>Registered through Fabric API's {@code ItemTooltipCallback}.</p> */
public final class ShardMaxTooltip {
    private ShardMaxTooltip() {}

    /** {@code %,d} with a fixed English locale. */
    private static String fmt(int n) { return String.format(Locale.ENGLISH, "%,d", n); }

    public static void init() {
        // Failures are logged on every tooltip build, not just once.
        ItemTooltipCallback.EVENT.register((stack, tooltipContext, tooltipType, lines) -> {
            try {
                if (!Attributes.config().attributeShards.maxTooltip) return;
                if (!SkyblockState.skyblockFeaturesActive()) return;
                // The lines are appended after the tooltip's existing lines.
                lines.addAll(lines(stack, MiscInventory.openInventoryName()));
            } catch (Exception e) {
                SkyMe.LOGGER.error("[SkyMe] Shard max tooltip failed", e);
            }
        });
    }

    /** The full appended-line list, separated from the event hook for testing. Empty for any item that
     * isn't an attribute shard or has no table entry. {@code inventoryName} is the open container's
     * title, used to recognize shard items by id. */
    public static List<Component> lines(ItemStack stack, @Nullable String inventoryName) {
        // A null title is treated as an empty one.
        var shardName = shardOf(stack, inventoryName == null ? "" : inventoryName);
        if (shardName == null) return List.of();
        var info = AttributeShardsData.shardInfo(shardName);
        int total = AttributeShardsData.amountToMax(shardName);
        // A missing table entry or a non-positive total both give no lines at all.
        if (info == null || total <= 0) return List.of();

        var lines = new ArrayList<Component>();
        // A blank line separates this block from the lines above.
        lines.add(Component.empty());
        lines.add(Component.literal("§7Rarity: " + MiscItems.rarityColor(info.rarity()) + info.rarity()));
        lines.add(Component.literal("§7Shards to max: §b" + fmt(total) + " §7(from nothing)"));

        var stored = AttributeShardsData.storedData(shardName);
        if (stored == null) {
            // Without stored data only the rarity, the total and this hint are shown.
            lines.add(Component.literal("§8Open every page of your Attribute Menu to see how many you still need."));
            return lines;
        }

        // This is clamped at 0, so syphoning past the total reads as MAXED. For example, total
        // 1,000 and syphoned 1,200 give 0.
        int lack = Math.max(0, total - stored.amountSyphoned);
        // Index 0 is the tier reached with the syphoned amount.
        int[] tierAndAmount = AttributeShardsData.findTierAndAmountUntilNext(shardName, stored.amountSyphoned);
        lines.add(Component.literal("§7Syphoned: §b" + fmt(stored.amountSyphoned)
                + "§7/" + fmt(total) + " §8(tier " + tierAndAmount[0] + ")"));

        if (lack == 0) {
            lines.add(Component.literal("§a§lMAXED"));
            return lines;
        }

        lines.add(Component.literal("§7Still needed: §e" + fmt(lack)));
        if (stored.amountInBox > 0) {
            // For example, 300 still needed with 120 in the box leaves 180. A box of 500 leaves 0,
            // which is shown in green.
            int left = Math.max(0, lack - stored.amountInBox);
            lines.add(Component.literal("§7In your Hunting Box: §b" + fmt(stored.amountInBox)
                    + " §7→ left to get: " + (left == 0 ? "§a0" : "§e" + fmt(left))));
        }
        return lines;
    }

    /** The shard name for a stack, or {@code null} if it isn't a shard this build has data for. */
    static @Nullable String shardOf(ItemStack stack, String inventoryName) {
        if (stack == null || stack.isEmpty()) return null;
        var skyblockId = MiscItems.internalNameInInventory(stack, inventoryName);
        // Colour codes are stripped and the name trimmed before the " Shard" suffix match.
        var displayName = MiscText.removeColor(stack.getHoverName().getString()).trim();
        return shardNamed(skyblockId, displayName);
    }

    /**
     * Same resolution as {@link #shardOf}, but over the two stack facets directly — the internal id and the
     * color-stripped display name.
     *
     * <p>{@code null} if the id is a shard without a known name, or if the id isn't a shard and the name
     * carries no ' Shard' suffix or names no known shard.</p> */
    public static @Nullable String shardNamed(@Nullable String skyblockId, String cleanedName) {
        // A shard id takes precedence; the display name is then not consulted.
        if (skyblockId != null && AttributeShardsData.isAttributeShard(skyblockId)) {
            // a shard id without a known name mapping contributes no tooltip
            try {
                return AttributeShardsData.shardInternalNameToShardName(skyblockId);
            } catch (IllegalStateException ignored) {
                return null;
            }
        }
        // fallback when the internal name isn't a shard id
        var matcher = SHARD_ITEM_NAME.matcher(cleanedName);
        // matches() requires the whole name to end in " Shard", e.g. "Tiger Shard" → "Tiger".
        return matcher.matches() ? AttributeShardsData.shardByDisplayName(matcher.group("name")) : null;
    }

    /** Display-name fallback: captures the body of a {@code "<Name> Shard"} item name. */
    private static final Pattern SHARD_ITEM_NAME = Pattern.compile("(?<name>.+) Shard");
}
