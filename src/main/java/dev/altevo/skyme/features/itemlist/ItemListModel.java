/*
 * Holds the built item-list entries and the latest search results as static state. all() rebuilds
 * the entries when the repo generation changes, but only on the Minecraft client thread, and then
 * refreshes the saved search. Until repo data exists, it starts loading and returns an empty list.
 * search() snapshots the entries and config settings on the calling thread, cancels the previous
 * task and submits a new one to a single daemon thread. That thread filters, ranks with
 * ItemSearch, optionally groups families, and publishes through volatile fields.
 */
package dev.altevo.skyme.features.itemlist;

import dev.altevo.skyme.SkyMe;
import dev.altevo.skyme.config.ItemListConfig;
import dev.altevo.skyme.config.SkyMeConfigManager;
import dev.altevo.skyme.features.itemlist.data.ItemListRepo;
import dev.altevo.skyme.features.itemlist.data.RepoData;
import dev.altevo.skyme.features.itemlist.npc.ItemListNpcs;
import dev.altevo.skyme.features.itemlist.npc.NpcTarget;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

/**
 * The item list's accumulated state: the built entry list and the current results. Build runs on
 * the client thread once per repo generation; search runs off-thread per query change and
 * publishes into {@link #results()}. A single-thread executor cancels superseded searches instead
 * of racing them.
 */
public final class ItemListModel {

    /**
     * With one thread, searches run one at a time in submission order. The daemon flag keeps this
     * thread from holding the JVM open at exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SkyMe Item List");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Replaced as a whole, never mutated, so a search task keeps working on the list it captured.
     */
    private static List<ItemListEntry> all = List.of();
    /**
     * The repo generation last built, compared with ItemListRepo.generation() on each all() call.
     */
    private static int builtGeneration = -1;
    private static @Nullable Future<?> running;

    private static volatile List<ItemListEntries.Slot> results = List.of();
    /**
     * Incremented only inside the search task, which runs on the single executor thread, so the
     * non-atomic ++ has one writer.
     */
    private static volatile int resultsVersion;
    private static volatile boolean noResults;

    private ItemListModel() {
    }

    static ItemListConfig config() {
        return SkyMeConfigManager.get().itemList;
    }

    /**
     * The built entries, rebuilding when the repo generation moves. Before the repo is here it
     * asks for it and answers empty.
     */
    public static List<ItemListEntry> all() {
        RepoData data = ItemListRepo.data();
        if (data == null) {
            ItemListRepo.ensureLoading();
            return List.of();
        }
        // Callers off the client thread get the existing list without a rebuild. Building and
        // refreshing therefore happen only on the client thread.
        if (builtGeneration != ItemListRepo.generation() && Minecraft.getInstance().isSameThread()) {
            // Recorded before building, so a build that throws is not retried on every call for
            // the same generation.
            builtGeneration = ItemListRepo.generation();
            try {
                all = ItemListEntries.build(data, ItemListNpcs.build(data));
            } catch (RuntimeException e) {
                SkyMe.LOGGER.error("[SkyMe] Could not build the item list", e);
                all = ItemListEntries.build(data, List.of());
            }
            // Reruns the saved search so the results cover the new entries.
            refresh();
        }
        return all;
    }

    /** Where a mob is found: prefer one already inside the island, then one that can be warped to. */
    public static @Nullable NpcTarget npcTarget(String mobKey) {
        // For example, with matching NPCs A (not on the island, no warp), B (not on the island,
        // has a warp) and C (on the island): A is taken first, then B replaces it because it has a
        // warp, and C returns at once. Without C, B is returned.
        NpcTarget warped = null;
        for (ItemListEntry entry : all()) {
            NpcTarget npc = entry.npc;
            if (npc == null || !mobKey.equals(npc.mobKey())) {
                continue;
            }
            if (ItemListNpcs.isOnIsland(npc)) {
                return npc;
            }
            if (warped == null || (warped.warp() == null && npc.warp() != null)) {
                warped = npc;
            }
        }
        return warped;
    }

    public static List<ItemListEntries.Slot> results() {
        return results;
    }

    /** Bumps when the results change. */
    public static int resultsVersion() {
        return resultsVersion;
    }

    public static boolean noResults() {
        return noResults;
    }

    /** ALL resolves to every category, a custom filter to its category members, the rest to themselves. */
    public static Set<ItemListCategoryFilter> categories(ItemListCategoryFilter filter) {
        if (filter == ItemListCategoryFilter.ALL) {
            // A fresh copy, so the caller may change it.
            return EnumSet.copyOf(ItemListCategoryFilter.CATEGORIES);
        }
        if (filter == ItemListCategoryFilter.CUSTOM) {
            Set<ItemListCategoryFilter> categories = EnumSet.noneOf(ItemListCategoryFilter.class);
            for (ItemListCategoryFilter custom : config().mainList.customFilters) {
                // Entries that are not categories are dropped. If none qualify, the set is empty
                // and the search matches nothing.
                if (custom.isCategory()) {
                    categories.add(custom);
                }
            }
            return categories;
        }
        return EnumSet.of(filter);
    }

    /** Re-publishes the results for the configured search box and filter. */
    public static void refresh() {
        ItemListConfig config = config();
        String text = config.mainList.lastSearch;
        // A calculator expression in the box is not used as a search. The list is filtered as for
        // an empty query.
        if (ItemListCalculator.isExpression(text, config.calculator)) {
            text = "";
        }
        search(text, config.mainList.lastFilter);
    }

    /**
     * Synchronized so the cancel of running and the submit of the new task happen together across
     * callers. Settings are read here, on the caller's thread, so the task uses one consistent
     * snapshot.
     */
    public static synchronized void search(String text, ItemListCategoryFilter filter) {
        List<ItemListEntry> entries = all;
        RepoData data = ItemListRepo.data();
        ItemListConfig config = config();
        boolean fuzzy = config.mainList.fuzzySearch;
        boolean prefix = config.mainList.prioritizePrefixMatches;
        boolean hideVanilla = config.mainList.hideVanillaItems;
        boolean families = config.mainList.groupFamilies;
        ItemSearch.Query query = ItemSearch.parse(text);
        // A category written in the query overrides the filter argument.
        Set<ItemListCategoryFilter> categories = categories(query.category() != null ? query.category() : filter);

        if (running != null) {
            // cancel(true) interrupts a running task, and a task that has not started never runs.
            // The task checks the interrupt flag between family slots and before publishing, so a
            // superseded search stops without overwriting newer results.
            running.cancel(true);
        }
        running = EXECUTOR.submit(() -> {
            try {
                List<ItemListEntries.Slot> result;
                List<ItemListEntry> eligible = new ArrayList<>();
                for (ItemListEntry entry : entries) {
                    if (!categories.contains(entry.category)) {
                        continue;
                    }
                    if (hideVanilla && entry.vanilla) {
                        continue;
                    }
                    eligible.add(entry);
                }
                // Grouping needs repo data. Without it, the search falls back to one slot per
                // entry.
                if (families && data != null) {
                    List<ItemListEntries.Slot> slots = ItemListEntries.families(data, eligible);
                    List<ItemListEntries.Slot> grouped = new ArrayList<>();
                    List<ItemListEntry> mains = new ArrayList<>();
                    for (ItemListEntries.Slot slot : slots) {
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        // A query matches a family by any member, not only the main stack.
                        List<ItemListEntry> ranked = ItemSearch.search(query, slot.members(), fuzzy, false);
                        if (ranked.isEmpty()) {
                            continue;
                        }
                        // The slot keeps its own main stack if that stack matched. Otherwise the
                        // best-ranked matching member becomes the main stack.
                        ItemListEntry main = ranked.contains(slot.main()) ? slot.main() : ranked.getFirst();
                        mains.add(main);
                        grouped.add(new ItemListEntries.Slot(main, ranked));
                    }
                    if (query.sort() != null) {
                        // An explicit sort replaces the prefix ranking.
                        result = ItemFilters.sortSlots(grouped, query.sort());
                    } else if (prefix && !query.empty()) {
                        // Rank the slots by the stacks ranking picked; anything it left out
                        // stays after the ranked ones, in slot order.
                        Map<ItemListEntry, ItemListEntries.Slot> byMain = new IdentityHashMap<>();
                        for (ItemListEntries.Slot slot : grouped) {
                            byMain.put(slot.main(), slot);
                        }
                        result = new ArrayList<>(grouped.size());
                        for (ItemListEntry main : ItemSearch.search(query, mains, fuzzy, true)) {
                            // Removing from the map adds each slot once and leaves only unranked
                            // slots behind. For example, with slots S1, S2, S3 and a ranking of
                            // m3, m1, the result is S3, S1, then S2 appended by the next loop.
                            ItemListEntries.Slot slot = byMain.remove(main);
                            if (slot != null) {
                                result.add(slot);
                            }
                        }
                        for (ItemListEntries.Slot slot : grouped) {
                            if (byMain.containsKey(slot.main())) {
                                result.add(slot);
                            }
                        }
                    } else {
                        result = grouped;
                    }
                } else {
                    // Each matching entry becomes its own slot, with prefix ranking applied
                    // directly.
                    result = ItemListEntries.single(ItemSearch.search(query, eligible, fuzzy, prefix));
                }

                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                results = List.copyOf(result);
                // An empty query with no results is not flagged. So noResults marks a query that
                // matched nothing.
                noResults = result.isEmpty() && !query.empty();
                resultsVersion++;
            } catch (RuntimeException e) {
                // Only logged, and the previously published results stay in place.
                SkyMe.LOGGER.error("[SkyMe] Item list search failed", e);
            }
        });
    }

    /** Tests: run a search synchronously and hand back the settled results. */
    public static List<ItemListEntries.Slot> searchNowForTesting(String text, ItemListCategoryFilter filter) {
        search(text, filter);
        try {
            // Blocks until this search ends. Exceptions from get are ignored, so a cancelled
            // search returns whatever results were published last.
            running.get();
        } catch (Exception ignored) {
        }
        return results;
    }
}
