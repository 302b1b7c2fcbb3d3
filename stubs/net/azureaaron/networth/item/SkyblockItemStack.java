// Stand-in for the networth library (library not available here): an item to price (id, count, extra attributes, metadata).
package net.azureaaron.networth.item;

import com.mojang.serialization.Dynamic;

public record SkyblockItemStack(String itemId, int count, Dynamic<?> extraAttributes, ItemMetadataRetriever metadataRetriever) {
    public static SkyblockItemStack of(String itemId, int count, Dynamic<?> extraAttributes, ItemMetadataRetriever metadataRetriever) {
        return new SkyblockItemStack(itemId, count, extraAttributes, metadataRetriever);
    }
}
