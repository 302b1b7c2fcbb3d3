package dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Item loader whose flattened result is split into pages. */
public interface PagedItemLoader {
    List<PageInfo> pages();

    /**
     * start and size index into the flattened list from the last loadItems call.
     */
    record PageInfo(int start, int size, int rows, @Nullable Component title) {}
}
