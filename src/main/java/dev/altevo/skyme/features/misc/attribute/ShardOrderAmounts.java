package dev.altevo.skyme.features.misc.attribute;

import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * The plain (non-rendering) math behind ordering attribute shards: given a shard, the order amounts that
 * bring it to its next tier and to its max, counting shards already held in the hunting box and inventory.
 */
public final class ShardOrderAmounts {

    /** The shard-order plan: {@code name} is the rarity-colored shard label, {@code known} false when there
     * is no stored data, {@code syphoned} the syphoned amount, {@code owned} the shards held in the hunting
     * box and inventory, {@code total} the shards needed to max from nothing; {@code amounts} the amounts to
     * order. */
    public record Plan(String name, boolean known, int syphoned, int owned, int total, List<Amount> amounts) {
        /**
         * An unknown plan never counts as maxed.
         */
        public boolean maxed() { return known && syphoned >= total; }
    }
    /** One suggested order: how many to place, the tier it reaches, and whether that is the max. */
    public record Amount(int amount, int level, boolean max) {}

    private ShardOrderAmounts() {}

    /** The order plan for a shard, or {@code null} when it has no table entry. */
    public static @Nullable Plan plan(String skyblockName) {
        var info = AttributeShardsData.shardInfo(skyblockName);
        int total = AttributeShardsData.amountToMax(skyblockName);
        if (info == null || total <= 0) return null;
        var coloredName = MiscItems.rarityColor(info.rarity()) + info.displayName() + " Shard";
        var stored = AttributeShardsData.storedData(skyblockName);
        // Without stored data the plan reports zero syphoned and owned, and has no amounts.
        if (stored == null) return new Plan(coloredName, false, 0, 0, total, List.of());

        // shards already held: the hunting box plus the player's inventory
        int owned = stored.amountInBox + inInventory(skyblockName);
        var tierAndAmount = AttributeShardsData.findTierAndAmountUntilNext(skyblockName, stored.amountSyphoned + owned);

        // Two steps: buy up to the next tier, then up to the max.
        var orders = new ArrayList<Amount>();
        // Index 2 is what remains to max; at 0 nothing is ordered and the list stays empty.
        if (tierAndAmount[2] > 0) {
            // The next-tier order is listed only when it falls short of the max order. For
            // example, 40 to next and 40 to max give a single max entry.
            if (tierAndAmount[1] < tierAndAmount[2]) {
                orders.add(new Amount(tierAndAmount[1], tierAndAmount[0] + 1, false));
            }
            orders.add(new Amount(tierAndAmount[2], AttributeShardsData.maxTier(skyblockName), true));
        }
        return new Plan(coloredName, true, stored.amountSyphoned, owned, total, orders);
    }

    /** Shards of this kind in the player's inventory right now (0 with no player), matched the same way the
     * tooltip identifies shards ({@link ShardMaxTooltip#shardOf}). */
    private static int inInventory(String skyblockName) {
        var player = Minecraft.getInstance().player;
        // With no player nothing is held, so the count is 0.
        if (player == null) return 0;
        int total = 0;
        // Only non-equipment slots are scanned, and full stack counts are summed.
        for (var stack : player.getInventory().getNonEquipmentItems()) {
            // An empty inventory name is passed, so matching relies on the id or the display name
            // alone.
            if (skyblockName.equals(ShardMaxTooltip.shardOf(stack, ""))) total += stack.getCount();
        }
        return total;
    }
}
