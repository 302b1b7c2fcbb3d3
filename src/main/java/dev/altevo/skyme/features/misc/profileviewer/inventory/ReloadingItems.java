/*
 * Holds an item list loaded from profile JSON through an `ItemLoader`: it loads once when
 * constructed, and `get` reloads only when the repo state differs from the one last seen and the
 * loader still reports unresolved pets.
 */
package dev.altevo.skyme.features.misc.profileviewer.inventory;

import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.ItemLoader;
import dev.altevo.skyme.util.repo.NeuItemStacks;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * Items loaded from profile data that are rebuilt when the repo state changes while
 * the loader still has unresolved pets.
 *
 * <p>The rebuild is best-effort: a rebuilt list that does not line up with the
 * first-load size is discarded.
 */
public final class ReloadingItems {

    private final ItemLoader loader;
    private final JsonObject data;
    private List<ItemStack> items;
    private long repoState;

    public ReloadingItems(ItemLoader loader, JsonObject data) {
        this.loader = loader;
        this.data = data;
        this.repoState = repoState();
        this.items = loader.load(data);
    }

    private static long repoState() {
        // Packs the generation and the loaded flag into one number, so a change in either one
        // changes the value: generation 3 gives 7 when loaded and 6 when not.
        return NeuItemStacks.generation() * 2L + (NeuRepoManager.isLoaded() ? 1 : 0);
    }

    public List<ItemStack> get() {
        long state = repoState();
        if (state != repoState && loader.hasUnresolvedPets()) {
            // The new state is recorded before the reload, so a discarded rebuild is not tried
            // again until the state changes once more.
            repoState = state;
            List<ItemStack> rebuilt = loader.load(data);
            // A rebuilt list of a different size is dropped, and the earlier list stays in use.
            if (rebuilt.size() == items.size()) {
                items = rebuilt;
            }
        }
        return items;
    }

    /**
     * The loader behind these items.
     */
    public ItemLoader loader() {
        return loader;
    }
}
