/*
 * Turns a confirmed shard fusion into Hunting Box deductions. When a menu whose title matches
 * CONFIRM_FUSION is fully open, every attribute shard in it is summed by shard name into PENDING.
 * A later non-overlay chat line starting with "FUSION!" spends those amounts and empties the map.
 * The menu must be seen before the message arrives, and each new confirm menu replaces what the
 * last one recorded.
 */
package dev.altevo.skyme.features.misc.attribute;

import dev.altevo.skyme.features.misc.skyhannidata.MiscInventory;
import dev.altevo.skyme.features.misc.skyhannidata.MiscItems;
import dev.altevo.skyme.features.misc.skyhannidata.MiscText;

import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.minecraft.world.item.ItemStack;

/**
 * Shard fusion bookkeeping: the "Confirm Fusion" menu shows the input shards of a fusion; once the
 * game confirms it, those inputs are taken off the Hunting Box counts.
 */
public final class FusionData {
    /**
     * Shard name to total count from the last confirm menu; two stacks of 3 and 5 of the same
     * shard are merged into 8.
     */
    private static final Map<String, Integer> PENDING = new LinkedHashMap<>();

    private FusionData() {}

    public static void init() {
        MiscInventory.onFullyOpened(inventory -> {
            if (!MiscInventory.CONFIRM_FUSION.matcher(inventory.title).matches()) return;
            PENDING.clear();
            for (ItemStack stack : inventory.items().values()) {
                String id = MiscItems.internalNameInInventory(stack, inventory.title);
                // Items without an internal name, and items that are not attribute shards, are
                // skipped.
                if (id == null || !AttributeShardsData.isAttributeShard(id)) continue;
                PENDING.merge(AttributeShardsData.shardInternalNameToShardName(id), stack.getCount(), Integer::sum);
            }
        });
        ClientReceiveMessageEvents.GAME.register((message, overlay) -> {
            if (!overlay && MiscText.removeColor(message.getString()).trim().startsWith("FUSION!")) onFused();
        });
    }

    static void onFused() {
        // The map is cleared after spending so that a second "FUSION!" line with no new menu
        // spends nothing.
        PENDING.forEach(AttributeShardsData::spend);
        PENDING.clear();
    }
}
