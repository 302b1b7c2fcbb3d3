/*
 * Gathers which minion tiers a profile's members have crafted, plus the community minion-slot
 * upgrade tier, and joins them with repo data into a name-sorted list of minions with tier caps
 * and categories. The constructor reads the profile JSON once, and build() rebuilds the list
 * whenever the repo generation changes. Each rebuild clears the per-tier cost cache and bumps
 * version, so callers can tell that something changed. Costs are computed lazily and cached by
 * type and tier, and the cache is also dropped when bazaar price data appears or disappears.
 * Readers take a snapshot of the volatile minions field, which stays null until a build succeeds.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.collections;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.altevo.skyme.features.misc.minion.MinionItems;
import dev.altevo.skyme.features.misc.profileviewer.ProfileViewerScreen;
import dev.altevo.skyme.features.misc.profileviewer.extra.PvJson;
import dev.altevo.skyme.features.misc.profileviewer.modern.PvContext;
import dev.altevo.skyme.features.misc.profileviewer.utils.Collection;
import dev.altevo.skyme.util.price.PriceService;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.NEURepoFile;
import io.github.moulberry.repo.data.NEUItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;

final class MinionData {
    /**
     * category() returns "OTHER" for any value not in this list, so a collection category outside
     * it never reaches a Minion.
     */
    static final List<String> CATEGORIES = List.of(
        "FARMING",
        "MINING",
        "COMBAT",
        "FORAGING",
        "FISHING",
        "RIFT",
        "OTHER"
    );

    /**
     * category() checks these before looking at any recipe, so these types never depend on recipe
     * data or collection lookups.
     */
    private static final Map<String, String> CATEGORY_OVERRIDES = Map.of(
        "COW_GENERATOR", "FARMING",
        "MUSHROOM_GENERATOR", "FARMING",
        "SNOW_GENERATOR", "MINING",
        "FLOWER_GENERATOR", "FORAGING",
        "LILY_PAD_GENERATOR", "FISHING",
        "REVENANT_GENERATOR", "COMBAT",
        "TARANTULA_GENERATOR", "COMBAT",
        "VOIDLING_GENERATOR", "COMBAT",
        "INFERNO_GENERATOR", "COMBAT"
    );

    /**
     * Ascending unique-tier thresholds; slots() adds one slot per threshold reached. For example,
     * 60 unique tiers pass 5, 15, 30 and 50, giving 5 + 4 = 9 slots; reaching all 21 gives 26.
     */
    private static final int[] SLOT_STEPS = {
        5, 15, 30, 50, 75, 100, 125, 150, 175, 200, 225, 250,
        275, 300, 350, 400, 450, 500, 550, 600, 650
    };
    private static final int BASE_SLOTS = 5;

    /**
     * The crafted set holds tier numbers and cap is the highest tier counted for the type.
     */
    record Minion(String type, String name, String category, int cap, Set<Integer> crafted) {
        int maxCrafted() {
            int max = 0;
            for (Integer tier : crafted) max = Math.max(max, tier);
            return max;
        }

        /**
         * Only the highest crafted tier is compared, so crafted {11} with cap 11 counts as maxed
         * even though tiers 1 to 10 are absent; a cap of 0 never counts.
         */
        boolean maxed() {
            return cap > 0 && maxCrafted() >= cap;
        }

        /**
         * Tier is clamped to at least 1, so tier 0 yields the tier-1 id.
         */
        String iconId(int tier) {
            return type + "_" + Math.max(1, tier);
        }
    }

    /**
     * coins sums priced ingredients and any coin ingredient, so it is a lower bound while unpriced
     * is non-empty; noRecipe marks an empty recipe with zero coins.
     */
    record TierCost(
        int tier, double coins, Map<String, Integer> ingredients, List<String> unpriced, boolean noRecipe
    ) {
        boolean complete() {
            return !noRecipe && unpriced.isEmpty();
        }
    }

    record NextTier(Minion minion, TierCost cost) {
    }

    /**
     * Keys are uppercase and end in _GENERATOR, and each value is a sorted set merged across all
     * members.
     */
    final Map<String, Set<Integer>> crafted;
    /**
     * Count of distinct type and tier pairs, so a tier crafted by two members counts once.
     */
    final int unique;
    final int bonusSlots;
    /**
     * True when any member has the crafted field at all, even if it is empty.
     */
    final boolean hasData;

    private volatile @Nullable List<Minion> minions;
    private volatile boolean repoMissing;
    /**
     * Starts at -1 so needsBuild() reports true once the repo loads.
     */
    private volatile int builtGeneration = -1;
    private volatile int version;
    private final Map<String, TierCost> costs = new ConcurrentHashMap<>();
    private boolean pricedWithBazaar;

    MinionData(PvContext c) {
        Map<String, Set<Integer>> tiers = new HashMap<>();
        boolean any = false;
        JsonObject members = PvJson.object(c.hypixelProfile(), "members");
        if (members != null) {
            for (Map.Entry<String, JsonElement> e : members.entrySet()) {
                if (!(e.getValue() instanceof JsonObject member)) continue;
                JsonArray list = PvJson.array(member, "player_data.crafted_generators");
                // Falls back to the top-level field only when the nested list is empty or absent.
                if (list.isEmpty()) list = PvJson.array(member, "crafted_generators");
                if (PvJson.has(member, "player_data.crafted_generators")
                    || member.has("crafted_generators")) any = true;

                for (JsonElement el : list) {
                    if (!el.isJsonPrimitive()) continue;
                    // For example "wheat_generator_11" splits at its last underscore into type
                    // WHEAT_GENERATOR and tier 11; "COW_3" becomes COW_GENERATOR with tier 3.
                    String raw = el.getAsString().trim().toUpperCase(Locale.ROOT);
                    int us = raw.lastIndexOf('_');
                    // Skips entries with no underscore or only a leading one, since no type would
                    // remain.
                    if (us <= 0) continue;
                    int tier;
                    try {
                        tier = Integer.parseInt(raw.substring(us + 1));
                    } catch (NumberFormatException ex) {
                        continue;
                    }
                    if (tier <= 0) continue;

                    String type = raw.substring(0, us);
                    if (!type.endsWith("_GENERATOR")) type = type + "_GENERATOR";

                    tiers.computeIfAbsent(type, k -> new TreeSet<>()).add(tier);
                }
            }
        }

        int uniqueCount = 0;
        for (Set<Integer> set : tiers.values()) uniqueCount += set.size();
        this.crafted = tiers;
        this.unique = uniqueCount;
        this.hasData = any;

        int bonus = 0;
        for (JsonElement el : PvJson.array(c.hypixelProfile(), "community_upgrades.upgrade_states")) {
            if (!(el instanceof JsonObject up)) continue;
            if ("minion_slots".equals(PvJson.getString(up, "upgrade"))) {
                // Keeps the highest tier among minion_slots entries; a missing tier reads as 0.
                bonus = Math.max(bonus, (int) PvJson.getLong(up, "tier", 0L));
            }
        }
        this.bonusSlots = bonus;

        // If the repo is not loaded yet, the list stays null until a caller sees needsBuild() and
        // calls build().
        if (NeuRepoManager.isLoaded()) build();
    }

    boolean needsBuild() {
        return NeuRepoManager.isLoaded() && builtGeneration != NeuRepoManager.generation();
    }

    int version() {
        return version;
    }

    /**
     * Synchronized so concurrent callers build once per generation.
     */
    synchronized void build() {
        int gen = NeuRepoManager.generation();
        if (gen == builtGeneration || !NeuRepoManager.isLoaded()) return;
        try {
            buildList();
        } finally {
            // Runs even when buildList fails, so a failed generation is not retried until the
            // generation changes, and cached costs from the older repo data are dropped.
            builtGeneration = gen;
            costs.clear();
            version++;
        }
    }

    private void buildList() {
        try {
            JsonObject minionJson = null;
            NEURepoFile misc = NeuRepoManager.file("constants/misc.json");
            JsonObject root = misc != null ? misc.json(JsonObject.class) : null;
            // A missing file or missing minions object leaves an empty cap map, so only crafted
            // types can appear.
            if (root != null && root.get("minions") instanceof JsonObject m) minionJson = m;
            if (minionJson == null) minionJson = new JsonObject();

            Map<String, String> categoryByCollection = new HashMap<>();
            for (Map.Entry<String, List<Collection>> e : ProfileViewerScreen.getCollections().entrySet()) {
                for (Collection collection : e.getValue()) {
                    // Keys are uppercased collection ids so recipe ingredient ids can be looked up
                    // directly.
                    categoryByCollection.put(collection.id().toUpperCase(Locale.ROOT), e.getKey());
                }
            }

            Map<String, Integer> caps = new LinkedHashMap<>();
            for (Map.Entry<String, ?> e : minionJson.entrySet()) {
                try {
                    // Entries whose value is not a number are skipped silently.
                    caps.put(e.getKey().toUpperCase(Locale.ROOT), ((JsonElement) e.getValue()).getAsInt());
                } catch (Exception ignored) {
                }
            }

            // Crafted types missing from constants/misc.json still get shown; their
            // cap is the larger of the tier items found in the repo (up to 15) and
            // the highest crafted tier.
            for (String type : crafted.keySet()) {
                if (caps.containsKey(type)) continue;
                int probed = 0;
                // Counts consecutive tier items from 1. If items 1 to 4 exist but tier 5 does not,
                // probed is 4; a crafted tier 6 then raises the cap to 6.
                while (probed < 15 && NeuRepoManager.getItemByNeuId(type + "_" + (probed + 1)) != null) {
                    probed++;
                }
                caps.put(type, Math.max(
                    probed,
                    crafted.get(type).stream().max(Integer::compare).orElse(0)
                ));
            }

            if (caps.isEmpty()) {
                // The previous list, if any, is left in place.
                repoMissing = true;
                return;
            }

            List<Minion> out = new ArrayList<>();
            for (Map.Entry<String, Integer> e : caps.entrySet()) {
                String type = e.getKey();
                out.add(new Minion(
                    type,
                    name(type),
                    category(type, categoryByCollection),
                    e.getValue(),
                    Set.copyOf(crafted.getOrDefault(type, Set.of()))
                ));
            }
            // Sorted by display name ignoring case, so file order from the cap map is not kept.
            out.sort(Comparator.comparing(Minion::name, String.CASE_INSENSITIVE_ORDER));
            // Published as one immutable list through the volatile write, so readers never see a
            // partly built list.
            minions = List.copyOf(out);
            repoMissing = false;
        } catch (Exception e) {
            // Any failure marks the repo as missing and keeps the previous list.
            repoMissing = true;
        }
    }

    @Nullable List<Minion> minions() {
        return minions;
    }

    boolean repoMissing() {
        return repoMissing;
    }

    List<Minion> category(String category) {
        List<Minion> list = minions;
        // Empty rather than null before a successful build.
        if (list == null) return List.of();
        return list.stream().filter(m -> m.category().equals(category)).toList();
    }

    /**
     * bonusSlots is not added here; only crafted tiers count.
     */
    int slots() {
        int slots = BASE_SLOTS;
        for (int step : SLOT_STEPS) if (unique >= step) slots++;
        return slots;
    }

    /**
     * The unique crafted tier count at which the next slot unlocks, or -1 when
     * none remain.
     */
    int nextSlotAt() {
        // For example, 60 unique tiers returns 75.
        for (int step : SLOT_STEPS) if (unique < step) return step;
        return -1;
    }

    int craftedTiers() {
        return unique;
    }

    int totalTiers() {
        int total = 0;
        List<Minion> list = minions;
        // Sum of caps over all listed minions, or 0 before a build.
        if (list != null) for (Minion m : list) total += m.cap();
        return total;
    }

    int maxedCount() {
        int count = 0;
        List<Minion> list = minions;
        if (list != null) for (Minion m : list) if (m.maxed()) count++;
        return count;
    }

    /**
     * Uses the tier-1 item's cleaned display name with a trailing roman numeral stripped, so "Foo
     * Minion I" becomes "Foo Minion". Otherwise SNOW_GENERATOR becomes "Snow Minion".
     */
    private static String name(String type) {
        NEUItem item = NeuRepoManager.getItemByNeuId(type + "_1");
        if (item != null && item.getDisplayName() != null) {
            String d = CollectionRewards.clean(item.getDisplayName())
                .replaceAll(" [IVXL]+$", "");
            if (!d.isEmpty()) return d;
        }
        StringBuilder sb = new StringBuilder();
        for (String part : type.replace("_GENERATOR", "").toLowerCase(Locale.ROOT).split("_")) {
            if (part.isEmpty()) continue;
            sb.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1)).append(' ');
        }
        return sb.append("Minion").toString();
    }

    private static String category(String type, Map<String, String> categoryByCollection) {
        String override = CATEGORY_OVERRIDES.get(type);
        if (override != null) return override;

        // Use the collection category of the ingredient needed in the largest
        // amount by the tier-1 recipe.
        Map<String, Integer> recipe = ingredients(type, 1);
        String topId = null;
        int topAmount = 0;
        // Strict greater-than keeps the first ingredient seen on a tie; a recipe of {A: 64, B: 8}
        // picks A.
        for (Map.Entry<String, Integer> e : recipe.entrySet()) {
            if (e.getValue() > topAmount) {
                topAmount = e.getValue();
                topId = e.getKey();
            }
        }
        // Recipe ids use '-' where collection ids use ':', hence the replacement before lookup.
        String coll = topId == null ? null : categoryByCollection.get(topId.replace('-', ':'));
        return coll != null && CATEGORIES.contains(coll) ? coll : "OTHER";
    }

    static Map<String, Integer> ingredients(String type, int tier) {
        return MinionItems.tierIngredients(type, tier);
    }

    TierCost cost(Minion minion, int tier) {
        // pricedWithBazaar is not volatile; the cache is cleared when bazaar availability changes,
        // so costs priced without bazaar data are not kept afterwards.
        boolean bazaar = PriceService.hasData(PriceService.Source.BAZAAR);
        if (bazaar != pricedWithBazaar) {
            costs.clear();
            pricedWithBazaar = bazaar;
        }
        return costs.computeIfAbsent(minion.type() + "_" + tier, k -> computeCost(minion.type(), tier));
    }

    private static TierCost computeCost(String type, int tier) {
        Map<String, Integer> recipe = ingredients(type, tier);
        if (recipe.isEmpty()) return new TierCost(tier, 0, Map.of(), List.of(), true);

        double coins = 0;
        List<String> unpriced = new ArrayList<>();
        for (Map.Entry<String, Integer> e : recipe.entrySet()) {
            // Coin ingredients add their amount directly instead of being priced as items.
            if (e.getKey().equals("SKYBLOCK_COIN")) {
                coins += e.getValue();
                continue;
            }
            OptionalDouble price = price(e.getKey());
            // Absent or non-positive prices leave the item unpriced. For example {SKYBLOCK_COIN:
            // 1000, X: 32} with X at 5.0 gives 1160 coins.
            if (price.isPresent() && price.getAsDouble() > 0) {
                coins += price.getAsDouble() * e.getValue();
            } else {
                unpriced.add(e.getKey());
            }
        }
        return new TierCost(tier, coins, Map.copyOf(recipe), List.copyOf(unpriced), false);
    }

    /** Looks the id up with '-' turned into ':', falling back to the id as given. */
    static OptionalDouble price(String itemId) {
        // The colon form is tried first; the dashed form is tried only when that fails and the id
        // contains '-'.
        OptionalDouble price = PriceService.getItemPrice(itemId.replace('-', ':'), true, true);
        if (price.isEmpty() && itemId.contains("-")) {
            price = PriceService.getItemPrice(itemId, true, true);
        }
        return price;
    }

    /**
     * Every uncrafted tier of this minion, with cost.
     */
    List<TierCost> missing(Minion minion) {
        // Tiers are returned in ascending order from 1 to cap; each cost comes from the shared
        // cache.
        List<TierCost> tiers = new ArrayList<>();
        for (int tier = 1; tier <= minion.cap(); tier++) {
            if (!minion.crafted().contains(tier)) {
                tiers.add(cost(minion, tier));
            }
        }
        return tiers;
    }

    /**
     * Every uncrafted tier whose previous tier is crafted (or tier 1): fully
     * priced recipes first, then partly priced, then those without a recipe,
     * cheapest first within each group.
     */
    List<NextTier> cheapestNext() {
        List<Minion> list = minions;
        List<NextTier> result = new ArrayList<>();
        if (list == null) return result;
        for (Minion m : list) {
            // A minion can give several entries when its crafted tiers have gaps: crafted {1, 2,
            // 5} with cap 7 yields tiers 3 and 6.
            for (int tier = 1; tier <= m.cap(); tier++) {
                if (!m.crafted().contains(tier) && (tier == 1 || m.crafted().contains(tier - 1))) {
                    result.add(new NextTier(m, cost(m, tier)));
                }
            }
        }
        // Group 0 is fully priced, 1 is partly priced, 2 has no recipe; name and then tier break
        // equal-coin ties so the order is stable.
        result.sort(Comparator
            .comparingInt((NextTier t) -> t.cost().noRecipe() ? 2 : t.cost().complete() ? 0 : 1)
            .thenComparingDouble(t -> t.cost().coins())
            .thenComparing(t -> t.minion().name())
            .thenComparingInt(t -> t.cost().tier()));
        return result;
    }
}
