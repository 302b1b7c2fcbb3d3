/*
 * Turns one profile member's museum JSON into a per-category model of catalog slots, summary stats
 * and specials, pricing items as it goes. parse first splits the payload's items into catalog
 * donations and specials, then marks undonated lower tiers of donated items as covered, then
 * builds each category's slots with donated and covered ones ahead of missing ones. Missing slots
 * are priced from lowest BIN and a recursive recipe cost (craftCost and ingredientPrice), which
 * share one cache per parse. stats aggregates any slot list, while value gives a quick worth
 * straight from the JSON without building the model.
 */
package dev.altevo.skyme.features.misc.profileviewer.modern.museum;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.util.UndashedUuid;

import dev.altevo.skyme.features.misc.profileviewer.inventory.itemLoaders.ItemLoader;
import dev.altevo.skyme.util.price.ItemsNetworth;
import dev.altevo.skyme.util.price.PriceService;
import dev.altevo.skyme.util.repo.CraftCost;
import dev.altevo.skyme.util.repo.NeuRepoManager;

import io.github.moulberry.repo.data.NEUIngredient;
import io.github.moulberry.repo.data.NEURecipe;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Builds museum profile model from Hypixel payload. */
public final class MuseumData {
    /**
     * True when parse received a non-null member, which lets callers tell "no data" apart from an
     * empty museum.
     */
    final boolean hasMember;

    /**
     * DONATED slots have their own payload entry, COVERED ones have a donated higher tier standing
     * in for them, and MISSING ones have neither.
     */
    enum State { DONATED, COVERED, MISSING }

    /**
     * One catalog entry resolved for this member. The meaning of value depends on state: it is the
     * summed stack worth for a donation (0 when borrowing), 0 when covered, and the per-piece
     * cheaper-of-BIN-or-craft sum when missing. lowestBin and craftCost are only filled in for
     * missing slots.
     */
    static final class Slot {
        final MuseumCatalog.Entry entry;
        final State state;
        final List<ItemStack> stacks;
        final long donatedTime;
        final boolean borrowing;
        final @Nullable String coveredBy;
        final double value;
        final double lowestBin;
        final double craftCost;
        final List<String> covers;

        Slot(MuseumCatalog.Entry entry, State state, List<ItemStack> stacks, long donatedTime,
             boolean borrowing, @Nullable String coveredBy, double value, double lowestBin,
             double craftCost, List<String> covers) {
            this.entry = entry;
            this.state = state;
            this.stacks = stacks;
            this.donatedTime = donatedTime;
            this.borrowing = borrowing;
            this.coveredBy = coveredBy;
            this.value = value;
            this.lowestBin = lowestBin;
            this.craftCost = craftCost;
            this.covers = covers;
        }

        boolean missing() {
            return state == State.MISSING;
        }
    }

    /**
     * listed is true for entries from the special array and false for payload items that are
     * neither catalog entries nor pieces.
     */
    record Special(ItemStack stack, long donatedTime, double value, boolean listed) {}

    /**
     * donated counts every slot that is not missing, so covered slots are included. value sums
     * those slots, cost sums the estimates for missing slots, and cheapest holds the missing slots
     * in sorted order.
     */
    record Stats(int total, int donated, int covered, int xpDonated, int xpTotal, double value,
                 double cost, int borrowed, List<Slot> cheapest) {
        int missing() { return total - donated; }
        /**
         * For example, 30 donated of 120 gives 0.25; an empty slot list yields 0 instead of
         * dividing by zero.
         */
        double fraction() { return total == 0 ? 0.0 : (double) donated / (double) total; }
        /**
         * Counts missing slots without a positive price; stats sorts these to the end of cheapest.
         */
        int unpriced() {
            int count = 0;
            for (Slot slot : cheapest) {
                if (slot.value <= 0.0) count++;
            }
            return count;
        }
    }

    /**
     * Keyed in MuseumCatalog.CATEGORIES order and filled by parse after construction.
     */
    final Map<String, List<Slot>> slots = new LinkedHashMap<>();
    final Map<String, Stats> stats = new LinkedHashMap<>();
    final Stats all;
    final List<Special> special = new ArrayList<>();
    final double specialValue;
    /** Hypixel's own appraisal flag, null when the payload doesn't carry it. */
    final @Nullable Boolean appraisal;
    /** Hypixel's own total value, -1 when absent. */
    final double hypixelValue;

    private MuseumData(boolean hasMember, Stats all, double specialValue, @Nullable Boolean appraisal,
                       double hypixelValue) {
        this.hasMember = hasMember;
        this.all = all;
        this.specialValue = specialValue;
        this.appraisal = appraisal;
        this.hypixelValue = hypixelValue;
    }

    /**
     * Strips dashes and ignores case on each member key, so both dashed and undashed UUID keys
     * match. Returns null when the profile, its members object or a matching object member is
     * absent.
     */
    public static @Nullable JsonObject member(@Nullable JsonObject profile, UUID uuid) {
        if (profile == null || !(profile.get("members") instanceof JsonObject members)) return null;
        String compact = UndashedUuid.toString(uuid);
        for (String member : members.keySet()) {
            if (member.replace("-", "").equalsIgnoreCase(compact)
                    && members.get(member) instanceof JsonObject object) {
                return object;
            }
        }
        return null;
    }

    /**
     * A null member still yields every catalog slot, all marked missing, with hasMember false.
     */
    static MuseumData parse(@Nullable JsonObject member, MuseumCatalog catalog) {
        Map<String, JsonObject> items = new LinkedHashMap<>();
        List<Special> unlisted = new ArrayList<>();
        JsonObject museum = member == null ? null : member.get("items") instanceof JsonObject object ? object : null;
        if (museum != null) {
            for (Map.Entry<String, JsonElement> entry : museum.entrySet()) {
                if (!(entry.getValue() instanceof JsonObject object)) continue;
                String id = catalog.canonical(entry.getKey());
                // Catalog entries are mapped by id; armor pieces are skipped,
                // everything else is a museum special.
                if (catalog.entry(id) != null) {
                    // Several raw keys can canonicalize to one id; putIfAbsent keeps the first
                    // payload seen.
                    items.putIfAbsent(id, object);
                } else if (!catalog.isPiece(id)) {
                    for (ItemStack stack : stacks(object)) {
                        unlisted.add(new Special(stack, time(object),
                                bool(object, "borrowing") ? 0.0 : worth(stack), false));
                    }
                }
            }
        }

        // Maps each undonated lower tier to the first donated id, in payload order, that covers
        // it. Tiers that are donated themselves never appear here.
        Map<String, String> coveredBy = new HashMap<>();
        for (String donated : items.keySet()) {
            for (String lower : catalog.lowerTiers(donated)) {
                if (!items.containsKey(lower)) coveredBy.putIfAbsent(lower, donated);
            }
        }

        // Craft costs are cached per parse.
        Map<String, Double> craftCache = new HashMap<>();
        List<Slot> ordered = new ArrayList<>();
        Map<String, List<Slot>> grouped = new LinkedHashMap<>();
        for (String category : MuseumCatalog.CATEGORIES) {
            List<Slot> donated = new ArrayList<>();
            List<Slot> missing = new ArrayList<>();
            for (MuseumCatalog.Entry entry : catalog.category(category)) {
                JsonObject data = items.get(entry.id());
                Slot slot;
                if (data != null) {
                    List<ItemStack> stacks = stacks(data);
                    boolean borrowing = bool(data, "borrowing");
                    double value = 0.0;
                    if (!borrowing) {
                        for (ItemStack stack : stacks) value += worth(stack);
                    }
                    // Lists lower tiers that are covered rather than donated, even when the first
                    // covering donor recorded for them is a different item.
                    List<String> covers = catalog.lowerTiers(entry.id()).stream()
                            .filter(coveredBy::containsKey).toList();
                    slot = new Slot(entry, State.DONATED, stacks, time(data), borrowing, null,
                            value, 0.0, 0.0, covers);
                } else if (coveredBy.containsKey(entry.id())) {
                    String donatedId = coveredBy.get(entry.id());
                    // A covered slot takes its donation time from the covering item's payload.
                    slot = new Slot(entry, State.COVERED, List.of(), time(items.get(donatedId)), false, donatedId,
                            0.0, 0.0, 0.0, List.of());
                } else {
                    double lowest = 0.0;
                    double crafted = 0.0;
                    double value = 0.0;
                    for (String id : entry.pieces()) {
                        double bin = PriceService.getItemPrice(id).orElse(0.0);
                        // craftCost returns -1 when no price can be found, and that is clamped to
                        // 0 here.
                        double craft = Math.max(0.0, craftCost(id, 0, craftCache));
                        lowest += bin;
                        crafted += craft;
                        // Each piece uses the cheaper of the two when both are positive, otherwise
                        // whichever is set. BIN 1000 with craft 800 gives 800, BIN 0 with craft
                        // 500 gives 500, and both 0 gives 0.
                        value += bin > 0.0 && craft > 0.0 ? Math.min(bin, craft) : Math.max(bin, craft);
                    }
                    slot = new Slot(entry, State.MISSING, List.of(), 0, false, null,
                            value, lowest, crafted, List.of());
                }
                (slot.missing() ? missing : donated).add(slot);
            }
            // Missing slots go after donated and covered ones, and each group keeps catalog order.
            donated.addAll(missing);
            grouped.put(category, List.copyOf(donated));
            ordered.addAll(donated);
        }

        double specValue = 0.0;
        List<Special> spec = new ArrayList<>();
        if (member != null && member.get("special") instanceof JsonArray array) {
            for (JsonElement element : array) {
                if (!(element instanceof JsonObject object)) continue;
                for (ItemStack stack : stacks(object)) {
                    double worth = worth(stack);
                    specValue += worth;
                    spec.add(new Special(stack, time(object), worth, true));
                }
            }
        }
        // Only listed specials are sorted, newest first. Unlisted ones are appended after them in
        // payload order and add to specValue as well.
        spec.sort(Comparator.comparingLong(Special::donatedTime).reversed());
        for (Special entry : unlisted) specValue += entry.value();
        spec.addAll(unlisted);
        // Hypixel's own read of the museum; null/-1 when absent.
        Boolean appraisal = member != null && member.get("appraisal") instanceof JsonElement value
                && value.isJsonPrimitive() ? value.getAsBoolean() : null;
        // Only a numeric primitive is accepted; anything else leaves the -1 marker.
        double hypixelValue = member != null && member.get("value") instanceof JsonElement value
                && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                ? value.getAsDouble() : -1.0;
        // The overall stats span every category's slots together.
        MuseumData data = new MuseumData(member != null, stats(ordered), specValue, appraisal, hypixelValue);
        data.slots.putAll(grouped);
        for (Map.Entry<String, List<Slot>> category : grouped.entrySet()) {
            data.stats.put(category.getKey(), stats(category.getValue()));
        }
        data.special.addAll(spec);
        return data;
    }

    /** Craft cost per output unit, or -1 when it can't be priced. */
    static double craftCost(String id) {
        return craftCost(id, 0, new HashMap<>());
    }

    /**
     * Memoized recursion. Before recursing, -1 is stored for this id, so a recipe cycle that
     * reaches it again reads -1 rather than looping. Past depth 12 it returns -1 without caching.
     * Only the first valid recipe is used. For example, inputs costing 4 × 25 = 100 that produce 2
     * units give 50 per unit.
     */
    private static double craftCost(String id, int depth, Map<String, Double> cache) {
        Double cached = cache.get(id);
        if (cached != null) return cached;
        if (depth >= 12) return -1.0;
        cache.put(id, -1.0);
        Set<NEURecipe> results = NeuRepoManager.getRecipes().get(id);
        NEURecipe recipe = results == null ? null
                : results.stream().filter(CraftCost::isValidRecipe).findFirst().orElse(null);
        // The amount of this id among the recipe's outputs; zero or no match means the item is
        // unpriceable.
        double produced = recipe == null ? 0.0 : recipe.getAllOutputs().stream()
                .filter(output -> output.getItemId().equals(id))
                .mapToDouble(NEUIngredient::getAmount)
                .findFirst().orElse(0.0);
        if (recipe == null || produced <= 0.0) {
            cache.put(id, -1.0);
            return -1.0;
        }
        double cost = 0.0;
        for (NEUIngredient ingredient : recipe.getAllInputs()) {
            double piece = ingredientPrice(ingredient.getItemId(), depth, cache);
            // One unpriceable ingredient makes the whole recipe unpriceable.
            if (piece < 0.0) {
                cost = -1.0;
                break;
            }
            cost += piece * ingredient.getAmount();
        }
        // A total of 0, for example from inputs that are only empty sentinels, also counts as
        // unpriceable.
        double output = cost > 0.0 ? cost / produced : -1.0;
        cache.put(id, output);
        return output;
    }

    /**
     * Coins cost 1 each and the empty sentinel is free. A bazaar product uses its sell price, and
     * any other item uses its lowest BIN. The craft cost is computed one level deeper and the
     * cheaper positive value wins: market 120 with craft 90 gives 90. When neither is positive the
     * result is -1.
     */
    private static double ingredientPrice(String id, int depth, Map<String, Double> cache) {
        if ("SKYBLOCK_COIN".equals(id)) return 1.0;
        if ("NEU_SENTINEL_EMPTY".equals(id)) return 0.0;
        PriceService.BazaarProduct product = PriceService.bazaar(id);
        double market = product != null
                ? product.sellPrice().orElse(0.0)
                : PriceService.lowestBin(id).orElse(0.0);
        double craft = craftCost(id, depth + 1, cache);
        if (market > 0.0 && craft > 0.0) return Math.min(market, craft);
        return market > 0.0 ? market : craft > 0.0 ? craft : -1.0;
    }

    private static Stats stats(List<Slot> slots) {
        int donated = 0;
        int covered = 0;
        int xpDonated = 0;
        int xpTotal = 0;
        int borrowed = 0;
        double value = 0.0;
        double cost = 0.0;
        List<Slot> missing = new ArrayList<>();
        for (Slot slot : slots) {
            xpTotal += slot.entry.xp();
            // A missing slot adds to xpTotal only, never to xpDonated.
            if (slot.missing()) {
                cost += slot.value;
                missing.add(slot);
                continue;
            }
            donated++;
            xpDonated += slot.entry.xp();
            value += slot.value;
            // Covered slots were already counted in donated above, so covered is a subset of that
            // count.
            if (slot.state == State.COVERED) covered++;
            if (slot.borrowing) borrowed++;
        }
        // Cheapest first; unpriced ones last.
        missing.sort(Comparator.comparingDouble((Slot slot) ->
                slot.value > 0.0 ? slot.value : Double.MAX_VALUE).thenComparing(slot -> slot.entry.id()));
        // Ties on price are broken by catalog id, so the order is deterministic.
        return new Stats(slots.size(), donated, covered, xpDonated, xpTotal, value, cost,
                borrowed, List.copyOf(missing));
    }

    /** Museum worth from donated items (borrowed ones excluded) and specials. */
    public static double value(@Nullable JsonObject member) {
        // Does not consult the catalog: every non-borrowed entry under items is counted, including
        // ids that parse would skip as pieces.
        if (member == null) return 0.0;
        double value = 0.0;
        if (member.get("items") instanceof JsonObject items) {
            for (JsonElement element : items.asMap().values()) {
                if (!(element instanceof JsonObject data) || bool(data, "borrowing")) continue;
                for (ItemStack stack : stacks(data)) value += worth(stack);
            }
        }
        if (member.get("special") instanceof JsonArray array) {
            for (JsonElement element : array) {
                if (!(element instanceof JsonObject data)) continue;
                for (ItemStack stack : stacks(data)) value += worth(stack);
            }
        }
        return value;
    }

    /**
     * Empty stacks are dropped and the result is immutable; a fresh ItemLoader decodes each entry.
     */
    private static List<ItemStack> stacks(JsonObject data) {
        if (!(data.get("items") instanceof JsonObject encoded)) return List.of();
        // Decoded with the profile inventory item loader.
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack stack : new ItemLoader().loadItems(encoded)) {
            if (!stack.isEmpty()) out.add(stack);
        }
        return List.copyOf(out);
    }

    /**
     * Negative prices clamp to 0, and any pricing exception counts as 0, so one bad item cannot
     * abort a whole parse.
     */
    private static double worth(ItemStack stack) {
        try { return Math.max(0.0, ItemsNetworth.getItemNetworth(stack).price()); }
        catch (Exception ignored) { return 0.0; }
    }

    /**
     * Returns 0 for a null object or a missing or non-primitive donated_time.
     */
    private static long time(@Nullable JsonObject data) {
        return data != null && data.get("donated_time") instanceof JsonElement value && value.isJsonPrimitive()
                ? value.getAsLong() : 0L;
    }

    private static boolean bool(JsonObject data, String key) {
        // False unless the key holds a primitive that reads as true.
        return data.get(key) instanceof JsonElement value && value.isJsonPrimitive() && value.getAsBoolean();
    }

    /**
     * Splits on runs of underscores and skips empty words, so "ENCHANTED__IRON_BLOCK" becomes
     * "Enchanted Iron Block".
     */
    static String pretty(String id) {
        StringBuilder out = new StringBuilder();
        for (String word : id.toLowerCase(Locale.ROOT).split("_+")) {
            if (word.isEmpty()) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }
}
