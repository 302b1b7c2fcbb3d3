package dev.altevo.skyme.features.misc.profileviewer.modern.collections;

import dev.altevo.skyme.features.auction.SkyblockItemIndex;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvSkulls;
import dev.altevo.skyme.util.repo.NeuItemStacks;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

/**
 * Item icons for collection entries, looked up from the NEU repo item stacks and
 * then the item index, with skull and vanilla item fallbacks.
 */
final class CollIcons {

    /**
     * Only found stacks are cached. A miss is looked up again on every call.
     */
    private static final Map<String, ItemStack> CACHE = new ConcurrentHashMap<>();
    /** Repo generation the cache was filled under; a repo swap must flush icons. */
    private static volatile int generation = -1;
    static final ItemStack BARRIER = new ItemStack(Items.BARRIER);

    private CollIcons() {}

    /**
     * Icon for a repo item id; the caller's fallback is used when neither the
     * repo nor the item index has a stack for it.
     */
    static ItemStack item(@Nullable String repoId, Item fallback) {
        ItemStack icon = find(repoId);
        if (icon != null) return icon;
        // Each vanilla fallback item maps to one shared stack.
        return repoId != null && !repoId.isEmpty() ? fallbackStack(repoId, fallback)
                : FALLBACKS.computeIfAbsent(fallback, ItemStack::new);
    }
    /**
     * These fallbacks do not depend on the repo, so a generation change does not clear them.
     */
    private static final Map<Item, ItemStack> FALLBACKS = new ConcurrentHashMap<>();
    /**
     * Dungeon boss heads and Kuudra get their skull textures; every other id
     * uses the caller's vanilla item.
     */
    private static ItemStack fallbackStack(String id, Item fallback) {
        return switch (id) {
            case "GOLD_BONZO_HEAD" -> PvSkulls.BONZO;
            case "GOLD_SCARF_HEAD" -> PvSkulls.SCARF;
            case "GOLD_PROFESSOR_HEAD" -> PvSkulls.PROFESSOR;
            case "GOLD_THORN_HEAD" -> PvSkulls.THORN;
            case "GOLD_LIVID_HEAD" -> PvSkulls.LIVID;
            case "GOLD_SADAN_HEAD" -> PvSkulls.SADAN;
            case "GOLD_NECRON_HEAD" -> PvSkulls.NECRON;
            // Only this exact id gets the Kuudra skull. Other Kuudra ids use the vanilla fallback.
            case "KUUDRA;4" -> PvSkulls.KUUDRA;
            default -> FALLBACKS.computeIfAbsent(fallback, ItemStack::new);
        };
    }

    /** The resolved stack for an id, or null when none is found. */
    static @Nullable ItemStack find(@Nullable String repoId) {
        if (repoId == null || repoId.isEmpty()) return null;
        int gen = NeuItemStacks.generation();
        // A changed repo generation discards every cached icon before the lookup.
        if (gen != generation) {
            generation = gen;
            CACHE.clear();
        }
        ItemStack cached = CACHE.get(repoId);
        if (cached != null) return cached;
        // Repo stack first; the item index takes the id with ':' in place of '-'.
        ItemStack icon = NeuItemStacks.getItemStack(repoId);
        if (icon == null || icon.isEmpty())
            icon = SkyblockItemIndex.icon(repoId.replace('-', ':'));
        if (icon == null || icon.isEmpty()) return null;
        CACHE.put(repoId, icon);
        return icon;
    }
}
